/**
 * Runs a seat-based tournament held entirely in GameState: it unpacks cell records and strings
 * from the save data, places players into seats, and plays each round. Group rounds 0 to 2 pair
 * the four seats of each group in a fixed rotation. Rounds 3 to 6 play knockout pairs read from
 * pairOrder. buildPairings lists a round's pairs and finds pairTarget[0]'s opponent and swapFlag.
 * computePairings clears the list again and plays each pair through resolvePairing, which writes
 * scores into pairList and playerStats. buildMenuData turns playerStats into three value-sorted
 * lists, which drawResultScreen pages through, while drawStandings ranks one group by points and
 * difference.
 */
public final class SwissPairing {
    // Unpacks 16 seven-byte records from the save data into the cell table of one group.
    public static void decodeBlock(final int group, final int row) {
        int gi = group;
        int ri = row;
        // Each iteration turns one 7-byte save record into one 13-byte cell.
        for (int col = 0; col < 16; col++) {
            // Cells are 13 bytes and a group holds 16 of them, so a group spans 208 bytes; group
            // 1, col 2 starts at 208 + 26 = 234.
            int cellBase = gi * 208 + col * 13;
            // Records start at 1380 and each row holds 16; row 1, col 2 is record 18, at 1380 +
            // 126 = 1506.
            int pos = 1380 + 7 * (ri * 16 + col);
            short id = GameState.readShortAt(GameState.saveData, pos);
            pos += 2;
            int flags;
            // The high nibble is the string length passed to readString; the low nibble is kept in
            // flags and stored at cell byte 7 further down.
            int hi = (flags = GameState.saveData[pos] & 0xFF) >> 4;
            pos++;
            GameState.cellNames[gi][col] = readString(id, hi);
            // This byte packs four 2-bit fields, each stored as 3 minus the field: 0b10_01_11_00
            // gives byte 2 = 1, byte 3 = 2, byte 1 = 0, byte 0 = 3. Masking with 3 after the shift
            // removes the sign bits of a negative byte.
            byte packed = GameState.saveData[pos];
            GameState.cellData[cellBase + 2] = (byte) (3 - (packed >> 6 & 3));
            GameState.cellData[cellBase + 3] = (byte) (3 - (packed >> 4 & 3));
            GameState.cellData[cellBase + 1] = (byte) (3 - (packed >> 2 & 3));
            GameState.cellData[cellBase + 0] = (byte) (3 - (packed & 3));
            pos++;
            // The low nibble goes to both byte 12 and byte 5, and the top two 2-bit fields are
            // stored inverted in bytes 10 and 11; bits 2 and 3 are never read.
            byte packed2 = GameState.saveData[pos];
            GameState.cellData[cellBase + 12] = (byte) (packed2 & 15);
            GameState.cellData[cellBase + 10] = (byte) (3 - (packed2 >> 6 & 3));
            GameState.cellData[cellBase + 11] = (byte) (3 - (packed2 >> 4 & 3));
            GameState.cellData[cellBase + 7] = (byte) (flags & 15);
            pos++;
            GameState.cellData[cellBase + 9] = GameState.saveData[pos];
            // Cell byte 4 is written only in these three modes; in any other mode it keeps its
            // earlier value.
            if (GameState.mode == 103 || GameState.mode == 110 || GameState.mode == 104) {
                setRandomSlot(gi, col);
            }
            GameState.cellData[cellBase + 5] = (byte) (packed2 & 15);
            pos++;
            GameState.cellData[cellBase + 6] = GameState.saveData[pos];
            // Byte 8 keeps the column the cell was decoded from, so the cell still knows its
            // position if it is moved later.
            GameState.cellData[cellBase + 8] = (byte) col;
        }
    }

    /**
     * Fills cell byte 4 of one cell with 0, 1 or 2 from a single random roll.
     */
    public static void setRandomSlot(final int group, final int col) {
        int cellBase = group * 208 + col * 13;
        int roll;
        // A roll up to 50 gives 1, 51 to 70 gives 0, and anything higher gives 2; if randomRange
        // includes both ends, the odds are 50, 20 and 30 in 100.
        if ((roll = GameUtils.randomRange(1, 100)) <= 50) {
            GameState.cellData[cellBase + 4] = 1;
            return;
        }
        if (roll <= 70) {
            GameState.cellData[cellBase + 4] = 0;
            return;
        }
        GameState.cellData[cellBase + 4] = 2;
    }

    // Reads a string of single-byte characters from the string table in the save data.
    public static String readString(final int offset, final int length) {
        int off = offset;
        int len = length;
        // The string table begins 11684 bytes into saveData, and each byte becomes one char from 0
        // to 255. A length of 0 returns an empty string, and a negative length throws
        // NegativeArraySizeException here.
        char[] chars = new char[length];
        int n;
        for (n = 0; n < len; n++) {
            chars[n] = (char) (GameState.saveData[off + 11684 + n] & 255);
        }
        String result;
        return result = new String(chars, 0, n);
    }

    /**
     * Plays one pair and returns the result from seatA's side: 3 is a seatA win, 2 a draw and 1 a
     * loss. It also updates both seats' playerStats bytes 5 to 7 and appends the pair to pairList.
     * The caller must leave pairCount pointing at a free entry.
     */
    public static byte resolvePairing(final int seatA, final int seatB) {
        int sa = seatA;
        int sb = seatB;
        // A simulated score is used only when neither seat is the selected player; otherwise the
        // branch at the end reads the played score from PlayerState.
        if (sa != GameState.selectedIndex && sb != GameState.selectedIndex) {
            int[] ratings;
            (ratings = new int[2])[0] = GameState.playerStats[sa][0];
            ratings[1] = GameState.playerStats[sb][0];
            int avg = (ratings[0] + ratings[1]) / 2;
            // On equal ratings, side 0 (seatA) counts as the stronger side.
            int hiSide = ratings[0] >= ratings[1] ? 0 : 1;
            int diff;
            int delta;
            // Ratings 80 and 60 give avg 70 and delta (80 - 70) / 3 = 3; ratings 61 and 60 give 0,
            // which is raised to 1, so the stronger side always has a small edge.
            if ((delta = ((diff = ratings[hiSide]) - avg) / 3) == 0) {
                delta = 1;
            }
            int rollA;
            // rollA is the stronger side's score: delta plus or minus up to 2, never below 0.
            if ((rollA = delta + GameUtils.randomRange(-2, 2)) < 0) {
                rollA = 0;
            }
            // The weaker side's score is 0 to 2 and does not depend on the ratings.
            int rollB = GameUtils.randomRange(0, 2);
            // From round 3 on, a simulated tie is broken for the stronger side, so knockout
            // matches get a winner.
            if (GameState.round > 2 && rollB == rollA) {
                rollA++;
            }
            // Bytes 5 and 6 of a seat hold a running score difference as a short. It is written
            // back below with the high byte at 5 and the low byte at 6, and sums outside the short
            // range wrap.
            short scoreA = GameState.readShortAt(GameState.playerStats[sa], 5);
            int newScoreA;
            if (hiSide == 0) {
                newScoreA = scoreA + (rollA - rollB);
            } else {
                newScoreA = scoreA + (rollB - rollA);
            }
            GameState.playerStats[sa][5] = (byte) ((newScoreA & 65280) >> 8);
            GameState.playerStats[sa][6] = (byte) (newScoreA & 255);
            // Byte 7 adds up the points each seat scored, so the stronger side adds rollA and the
            // weaker adds rollB.
            GameState.playerStats[sa][7] += hiSide == 0 ? rollA : rollB;
            short scoreB = GameState.readShortAt(GameState.playerStats[sb], 5);
            int newScoreB;
            if (hiSide == 0) {
                newScoreB = scoreB + (rollB - rollA);
            } else {
                newScoreB = scoreB + (rollA - rollB);
            }
            GameState.playerStats[sb][5] = (byte) ((newScoreB & 65280) >> 8);
            GameState.playerStats[sb][6] = (byte) (newScoreB & 255);
            GameState.playerStats[sb][7] += hiSide == 0 ? rollB : rollA;
            // The comparison is worked out first and then XORed with swapFlag, because > binds
            // tighter than ^. It reads the score bytes of the entry at pairCount before this pair
            // overwrites them.
            boolean exceedsPrevious = GameState.pairList[GameState.pairCount * 4 + 2] + GameState.pairList[GameState.pairCount * 4 + 3] > (byte) rollA + (byte) rollB ^ GameState.swapFlag;
            GameState.pairList[GameState.pairCount * 4] = (byte) sa;
            GameState.pairList[GameState.pairCount * 4 + 1] = (byte) sb;
            // Byte 2 of each entry is seatA's own score and byte 3 is seatB's, whichever side was
            // stronger.
            GameState.pairList[GameState.pairCount * 4 + 2] = (byte) (hiSide == 0 ? rollA : rollB);
            GameState.pairList[GameState.pairCount * 4 + 3] = (byte) (hiSide == 0 ? rollB : rollA);
            GameState.pairCount++;
            // In groupMode 2 knockout rounds with colorFlag set, the result comes from seatA's
            // running difference rather than this match. Above 0 is a win, below 0 a loss, and
            // exactly 0 is a win only when exceedsPrevious is true.
            if (GameState.groupMode == 2 && GameState.round >= 3 && GameState.colorFlag) {
                if (GameState.readShortAt(GameState.playerStats[sa], 5) <= 0 && (GameState.readShortAt(GameState.playerStats[sa], 5) != 0 || !exceedsPrevious)) {
                    return 1;
                }
                return 3;
            }
            // If rollA is higher, the stronger side won, which is seatA only when hiSide is 0.
            if (rollA > rollB) {
                return (byte) (hiSide == 0 ? 3 : 1);
            }
            if (rollA == rollB) {
                return 2;
            }
            return (byte) (hiSide == 0 ? 1 : 3);
        }
        // The selected player's pair takes its score from PlayerState, and playerA is the selected
        // player's side.
        GameState.pairList[GameState.pairCount * 4] = (byte) sa;
        GameState.pairList[GameState.pairCount * 4 + 1] = (byte) sb;
        short scoreA = GameState.readShortAt(GameState.playerStats[sa], 5);
        int newScoreA;
        if (sa == GameState.selectedIndex) {
            // Bytes 2 and 3 keep the seatA/seatB order, so playerA's score goes in byte 2 only
            // when seatA is the selected player.
            GameState.pairList[GameState.pairCount * 4 + 2] = (byte) PlayerState.playerA.score;
            GameState.pairList[GameState.pairCount * 4 + 3] = (byte) PlayerState.playerB.score;
            newScoreA = scoreA + (PlayerState.playerA.score - PlayerState.playerB.score);
        } else {
            GameState.pairList[GameState.pairCount * 4 + 3] = (byte) PlayerState.playerA.score;
            GameState.pairList[GameState.pairCount * 4 + 2] = (byte) PlayerState.playerB.score;
            newScoreA = scoreA + (PlayerState.playerB.score - PlayerState.playerA.score);
        }
        GameState.playerStats[sa][5] = (byte) ((newScoreA & 65280) >> 8);
        GameState.playerStats[sa][6] = (byte) (newScoreA & 255);
        // Byte 7 here adds winScore to the selected player's seat and lossScore to the opponent,
        // not the match scores.
        GameState.playerStats[sa][7] += sa == GameState.selectedIndex ? GameState.winScore : GameState.lossScore;
        short scoreB = GameState.readShortAt(GameState.playerStats[sb], 5);
        int newScoreB;
        if (sa == GameState.selectedIndex) {
            newScoreB = scoreB + (PlayerState.playerB.score - PlayerState.playerA.score);
        } else {
            newScoreB = scoreB + (PlayerState.playerA.score - PlayerState.playerB.score);
        }
        GameState.playerStats[sb][5] = (byte) ((newScoreB & 65280) >> 8);
        GameState.playerStats[sb][6] = (byte) (newScoreB & 255);
        GameState.playerStats[sb][7] += sa == GameState.selectedIndex ? GameState.lossScore : GameState.winScore;
        GameState.pairCount++;
        // The same knockout rule as above, except a running difference of exactly 0 counts as a
        // seatA win.
        if (GameState.groupMode == 2 && GameState.round >= 3 && GameState.colorFlag) {
            if (GameState.readShortAt(GameState.playerStats[sa], 5) >= 0) {
                return 3;
            }
            return 1;
        }
        // selfScore is taken from the selected player's side, and 4 minus it turns that into
        // seatA's view when seatA is the opponent: 3 and 1 swap and 2 stays 2.
        return (byte) (sa == GameState.selectedIndex ? (int) GameState.selfScore : 4 - GameState.selfScore);
    }

    /**
     * Plays every pair of the current round and applies the results. In rounds 0 to 2 results go
     * into group stats, and a group ranking may then seed pairOrder. In rounds 3 to 6 each winner
     * is copied into the next round's part of pairOrder. For rounds of 7 or more it only clears
     * the pair list.
     */
    public static void computePairings() {
        GameState.pairCount = 0;
        // pairList holds 16 entries of 4 bytes: seatA, seatB, seatA's score and seatB's score.
        for (int i = 0; i < 64; i++) {
            GameState.pairList[i] = -1;
        }
        if (GameState.round < 3) {
            // Group i covers seats 4i to 4i+3. Round 0 pairs (0,1) and (2,3), round 1 pairs (0,2)
            // and (1,3), and round 2 pairs (0,3) and (1,2), so over the three rounds each seat
            // meets each other seat once.
            for (int i = 0; i < GameState.numPlayers / 4; i++) {
                byte res = resolvePairing(i * 4, i * 4 + GameState.round + 1);
                // With result r from seatA's side, seatA's byte 5-r and seatB's byte 1+r go up. A
                // seatA win (3) adds to seatA's byte 2 and seatB's byte 4, and a draw adds to byte
                // 3 of both, so bytes 2, 3 and 4 count wins, draws and losses.
                GameState.playerStats[i * 4][5 - res]++;
                GameState.playerStats[i * 4 + GameState.round + 1][1 + res]++;
                // Byte 1 holds points: 3 for a win and 1 each for a draw.
                if (res == 3) {
                    GameState.playerStats[i * 4][1] += 3;
                } else if (res == 2) {
                    GameState.playerStats[i * 4][1]++;
                    GameState.playerStats[i * 4 + GameState.round + 1][1]++;
                } else {
                    GameState.playerStats[i * 4 + GameState.round + 1][1] += 3;
                }
                byte res2 = resolvePairing(i * 4 + (4 - GameState.round) / 2, i * 4 + 3 - GameState.round / 2);
                GameState.playerStats[i * 4 + (4 - GameState.round) / 2][5 - res2]++;
                GameState.playerStats[i * 4 + 3 - GameState.round / 2][1 + res2]++;
                if (res2 == 3) {
                    GameState.playerStats[i * 4 + (4 - GameState.round) / 2][1] += 3;
                } else if (res2 == 2) {
                    GameState.playerStats[i * 4 + (4 - GameState.round) / 2][1]++;
                    GameState.playerStats[i * 4 + 3 - GameState.round / 2][1]++;
                } else {
                    GameState.playerStats[i * 4 + 3 - GameState.round / 2][1] += 3;
                }
            }
            // Groups are ranked after round 2, or already after round 0 in groupMode 2 with
            // colorFlag set.
            if (GameState.round == 2 && GameState.groupMode != 2 || GameState.round == 0 && GameState.groupMode == 2 && GameState.colorFlag) {
                for (int i = 0; i < GameState.numPlayers / 4; i++) {
                    byte[] keys = new byte[4];
                    short[] scores = new short[4];
                    for (int p = 0; p < 4; p++) {
                        keys[p] = GameState.playerStats[i * 4 + p][1];
                        scores[p] = GameState.readShortAt(GameState.playerStats[i * 4 + p], 5);
                    }
                    // Exchange sort by points (byte 1) and then running difference, both from
                    // highest down. order keeps the seats within the group, and keys and scores
                    // are swapped in step with it so the comparisons stay correct.
                    byte[] order = {0, 1, 2, 3};
                    for (int p = 0; p < 4; p++) {
                        for (int q = p + 1; q < 4; q++) {
                            if (keys[p] < keys[q] || keys[p] == keys[q] && scores[p] < scores[q]) {
                                byte tmpKey = keys[p];
                                keys[p] = keys[q];
                                keys[q] = tmpKey;
                                byte tmpOrder = order[p];
                                order[p] = order[q];
                                order[q] = tmpOrder;
                                short tmpScore = scores[p];
                                scores[p] = scores[q];
                                scores[q] = tmpScore;
                            }
                        }
                    }
                    // The selected player's group also sets byeFlag from where that player
                    // finished.
                    if (i * 4 <= GameState.selectedIndex && GameState.selectedIndex <= i * 4 + 3) {
                        // On a tie with second place, the selected player moves up to second.
                        if (order[3] + i * 4 == GameState.selectedIndex) {
                            if (keys[3] == keys[1] && scores[3] == scores[1]) {
                                byte swap = order[3];
                                order[3] = order[1];
                                order[1] = swap;
                            }
                        } else if (order[2] + i * 4 == GameState.selectedIndex && keys[2] == keys[1] && scores[2] == scores[1]) {
                            byte swap = order[2];
                            order[2] = order[1];
                            order[1] = swap;
                        }
                        // byeFlag ends up true when the selected player finished outside the top
                        // two of the group.
                        if (order[0] + i * 4 != GameState.selectedIndex && order[1] + i * 4 != GameState.selectedIndex) {
                            GameState.byeFlag = true;
                        } else {
                            GameState.byeFlag = false;
                        }
                    }
                    // Each group writes its winner and runner-up as a pair into one of two 16-byte
                    // pages, picked by whether pageIndex is even or odd.
                    GameState.pairOrder[GameState.pageIndex % 2 * 16 + i * 2] = (byte) (order[0] + i * 4);
                    GameState.pairOrder[GameState.pageIndex % 2 * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
                }
                // Swaps seats across the page to cross the groups: with 16 players (groups A to D)
                // the pairs wA rA wB rB wC rC wD rD become (wA,wC), (wB,wD), (rA,rC), (rB,rD).
                for (int i = 0; i < GameState.numPlayers / 8; i++) {
                    byte swap = GameState.pairOrder[GameState.pageIndex % 2 * 16 + i * 2 + 1];
                    GameState.pairOrder[GameState.pageIndex % 2 * 16 + i * 2 + 1] = GameState.pairOrder[GameState.pageIndex % 2 * 16 + i * 2 + GameState.numPlayers / 4];
                    GameState.pairOrder[GameState.pageIndex % 2 * 16 + i * 2 + GameState.numPlayers / 4] = swap;
                }
            }
        } else if (GameState.round < 7) {
            // byeFlag starts true and is cleared only if pairTarget[0] goes through to the next
            // round.
            GameState.byeFlag = true;
            // Round 3 plays 8 pairs, round 4 plays 4, round 5 plays 2 and round 6 plays 1. Pairs
            // are read from the groupOffset[round-3] part of pairOrder, and winners are written
            // one per pair to the groupOffset[round-2] part.
            for (int i = 0; i < GameUtils.intPow(2, 6 - GameState.round); i++) {
                // Only result 3 sends seatA through; any other result code sends seatB through.
                if (resolvePairing(GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2], GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2 + 1]) == 3) {
                    GameState.pairOrder[GameState.groupOffset[GameState.round - 2] + i] = GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2];
                    if (GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2] == GameState.pairTarget[0]) {
                        GameState.byeFlag = false;
                    }
                } else {
                    GameState.pairOrder[GameState.groupOffset[GameState.round - 2] + i] = GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2 + 1];
                    if (GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2 + 1] == GameState.pairTarget[0]) {
                        GameState.byeFlag = false;
                    }
                }
            }
        }
    }

    /**
     * Fills pairList with the current round's seats, using the same schedule as computePairings
     * but without scores. It finds pairTarget[0]'s opponent and stores it in pairTarget[1]. It
     * sets swapFlag, which resolvePairing later reads.
     */
    public static void buildPairings() {
        GameState.pairCount = 0;
        for (int i = 0; i < 64; i++) {
            GameState.pairList[i] = -1;
        }
        if (GameState.round < 3) {
            // numPlayers >> 2 groups of 4 seats, each giving two pairs per round.
            for (int i = 0; i < GameState.numPlayers >> 2; i++) {
                GameState.pairList[GameState.pairCount * 4] = (byte) (i * 4);
                GameState.pairList[GameState.pairCount * 4 + 1] = (byte) (i * 4 + GameState.round + 1);
                GameState.pairCount++;
                GameState.pairList[GameState.pairCount * 4] = (byte) (i * 4 + (4 - GameState.round) / 2);
                GameState.pairList[GameState.pairCount * 4 + 1] = (byte) (i * 4 + 3 - GameState.round / 2);
                GameState.pairCount++;
            }
            // Stops at the first pair holding pairTarget[0]; if no pair holds it, pairTarget[1]
            // and swapFlag keep their old values.
            for (int i = 0; i < GameState.numPlayers >> 1; i++) {
                if (GameState.pairList[i << 2] == GameState.pairTarget[0]) {
                    GameState.pairTarget[1] = GameState.pairList[(i << 2) + 1];
                    // swapFlag is colorFlag inverted when the target is seatA, and colorFlag
                    // itself when it is seatB.
                    GameState.swapFlag = !GameState.colorFlag;
                    return;
                }
                if (GameState.pairList[(i << 2) + 1] == GameState.pairTarget[0]) {
                    GameState.pairTarget[1] = GameState.pairList[i << 2];
                    GameState.swapFlag = GameState.colorFlag;
                    return;
                }
            }
        } else if (GameState.round < 7) {
            // Knockout pairs are copied from pairOrder without an early return, so every pair of
            // the round is listed even after the target is found.
            for (int i = 0; i < GameUtils.intPow(2, 6 - GameState.round); i++) {
                GameState.pairList[GameState.pairCount * 4] = GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2];
                GameState.pairList[GameState.pairCount * 4 + 1] = GameState.pairOrder[GameState.groupOffset[GameState.round - 3] + i * 2 + 1];
                if (GameState.pairList[GameState.pairCount * 4] == GameState.pairTarget[0]) {
                    GameState.pairTarget[1] = GameState.pairList[GameState.pairCount * 4 + 1];
                    GameState.swapFlag = !GameState.colorFlag;
                } else if (GameState.pairList[GameState.pairCount * 4 + 1] == GameState.pairTarget[0]) {
                    GameState.pairTarget[1] = GameState.pairList[GameState.pairCount * 4];
                    GameState.swapFlag = GameState.colorFlag;
                }
                GameState.pairCount++;
            }
        }
    }

    /**
     * Moves players between seats. In swapMode, slotA and slotB are both seats and their players
     * are exchanged. Otherwise slotA is a player id: that player is placed in seat slotB, and any
     * seat already holding them is emptied. A value of -1 in slotPlayer marks an empty seat.
     */
    public static void swapSlots(final byte slotA, final byte slotB) {
        byte a = slotA;
        byte b = slotB;
        int i = 0;
        byte tmp = GameState.slotPlayer[b];
        if (GameState.swapMode) {
            // Swapping two empty seats would change nothing, so it returns before lastChoice is
            // reset.
            if (GameState.slotPlayer[b] == -1 && GameState.slotPlayer[a] == -1) {
                return;
            }
            GameState.slotPlayer[b] = GameState.slotPlayer[a];
            GameState.slotPlayer[a] = tmp;
            if (GameState.slotPlayer[a] != -1) {
                // Byte 0 of a seat's stats is that player's rating, copied from saveData using the
                // player id as index.
                GameState.playerStats[a][0] = GameState.saveData[GameState.slotPlayer[a]];
            }
            // The selection follows the player who moved, so it stays on the same player.
            if (GameState.selectedIndex == a || GameState.selectedIndex == b) {
                GameState.selectedIndex = GameState.selectedIndex == a ? (int) b : (int) a;
            }
        } else {
            for (int slot = 0; slot < GameState.numPlayers; slot++) {
                if (GameState.slotPlayer[slot] == a) {
                    GameState.slotPlayer[slot] = -1;
                    // tmp set to 0 records that the player was already seated, so the count is not
                    // raised at the end.
                    tmp = 0;
                    if (slot == GameState.selectedIndex) {
                        GameState.selectedIndex = b;
                    }
                    // This is checked after clearing the old seat. Moving a player into the seat
                    // they already hold then sees -1 and leaves filledCount unchanged; moving out
                    // of one seat onto an occupied one lowers it by 1.
                    if (GameState.slotPlayer[b] != -1) {
                        GameState.filledCount--;
                    }
                }
            }
            GameState.slotPlayer[b] = a;
            // filledCount is still 0 only when the very first player is being placed, so the
            // selection starts on that seat.
            if (GameState.filledCount == 0) {
                GameState.selectedIndex = b;
            }
            // tmp is still -1 only if seat slotB was empty and the player was not seated anywhere
            // before, so one more seat is now filled.
            if (tmp == -1) {
                GameState.filledCount++;
            }
        }
        // Applies in both modes, so the seat that received a player always gets that player's
        // rating.
        if (GameState.slotPlayer[b] != -1) {
            GameState.playerStats[b][0] = GameState.saveData[GameState.slotPlayer[b]];
        }
        // Clears lastChoice after every change.
        GameState.lastChoice = -1;
    }

    /**
     * Builds three lists of {value, tag} rows for drawResultScreen, each sorted from highest value
     * down. Each tag packs the seat in its high byte and a code in its low byte. When the selected
     * player is in the shown group, their usual rows are replaced by extra rows from extraA,
     * extraB and extraC.
     */
    public static void buildMenuData() {
        // In groupMode 1 or 2 all seats form one list with offset 0; above 2 the seats split into
        // two halves, and groupIndex picks which half is shown.
        int size = GameState.groupMode <= 2 ? GameState.numPlayers : GameState.numPlayers >> 1;
        int offset = GameState.groupMode <= 2 ? 0 : GameState.numPlayers >> 1;
        int sel = GameState.selectedIndex;
        int hasSel = 1;
        // With halves, sel becomes the selected player's position within the half, and hasSel is 1
        // only if that half is the one shown.
        if (offset != 0) {
            sel = GameState.selectedIndex % offset;
            hasSel = GameState.groupIndex == GameState.selectedIndex / offset ? 1 : 0;
        }
        // When hasSel is set, lists 0 and 1 gain 16 extra rows each (the selected player's own
        // rows are dropped), and list 2 gains 11.
        int[] sizes;
        (sizes = new int[3])[0] = (size << 1) + (hasSel != 0 ? 14 : 0);
        sizes[1] = size + (hasSel != 0 ? 15 : 0);
        sizes[2] = 10 + (hasSel != 0 ? 11 : 0);
        GameState.menuData = new short[3][][];
        GameState.menuData[0] = new short[sizes[0]][2];
        GameState.menuData[1] = new short[sizes[1]][2];
        GameState.menuData[2] = new short[sizes[2]][2];
        // List 0 has two rows per seat, both worked out from byte 7: the even row has tag code 10
        // and the odd row code 9.
        for (int row = 0; row < sizes[0]; row++) {
            // From the selected seat's rows on, every row is taken from the next seat, so the
            // selected seat gets no row here. With size 8 and sel 3, rows 6 to 13 belong to seats
            // 4 to 7, and rows 14 to 29 hold extraA[0..15].
            if (row >> 1 >= sel && hasSel != 0) {
                if (row >> 1 >= sel && row < (size << 1) - 2) {
                    if (row % 2 == 0) {
                        // A byte 7 value of 7 gives 7/3 + 7%3 = 3 in the even row and 7/3 = 2 in
                        // the odd row.
                        GameState.menuData[0][row][0] = (short) (GameState.playerStats[GameState.groupIndex * offset + (row + 2 >> 1)][7] / 3 + GameState.playerStats[GameState.groupIndex * offset + (row + 2 >> 1)][7] % 3);
                        GameState.menuData[0][row][1] = 10;
                    } else {
                        GameState.menuData[0][row][0] = (short) (GameState.playerStats[GameState.groupIndex * offset + (row + 2 >> 1)][7] / 3);
                        GameState.menuData[0][row][1] = 9;
                    }
                    // Stores the seat in the high byte next to the code in the low byte; the later
                    // skip and drawResultScreen read the seat back with & 0xFF00 >> 8.
                    GameState.menuData[0][row][1] |= row + 2 >> 1 << 8;
                } else if (row >= (size << 1) - 2) {
                    GameState.menuData[0][row][1] = (short) (row - ((size << 1) - 2));
                    GameState.menuData[0][row][1] |= sel << 8;
                    GameState.menuData[0][row][0] = GameState.extraA[row - (size << 1) + 2];
                }
            } else {
                if (row % 2 == 0) {
                    GameState.menuData[0][row][0] = (short) (GameState.playerStats[GameState.groupIndex * offset + (row >> 1)][7] / 3 + GameState.playerStats[GameState.groupIndex * offset + (row >> 1)][7] % 3);
                    GameState.menuData[0][row][1] = 10;
                } else {
                    GameState.menuData[0][row][0] = (short) (GameState.playerStats[GameState.groupIndex * offset + (row >> 1)][7] / 3);
                    GameState.menuData[0][row][1] = 9;
                }
                GameState.menuData[0][row][1] |= row >> 1 << 8;
            }
        }
        // List 1 has one row per seat, skips the selected seat in the same way, and ends with 16
        // extraB rows.
        for (byte k = 0; k < sizes[1]; k++) {
            if (k >= sel && hasSel != 0) {
                if (k >= sel && k < size - 1) {
                    GameState.menuData[1][k][1] = (short) GameUtils.findRowWithFlag(k + 1);
                    GameState.menuData[1][k][1] |= k + 1 << 8;
                    // List 0 has not been sorted yet, so row 2k is still the even row of the same
                    // seat. Its value is halved and rounded up: 3 gives 2.
                    GameState.menuData[1][k][0] = (short) (GameState.menuData[0][k << 1][0] / 2 + GameState.menuData[0][k << 1][0] % 2);
                } else if (k >= size - 1) {
                    GameState.menuData[1][k][1] = (short) (k - (size - 1));
                    GameState.menuData[1][k][1] |= sel << 8;
                    GameState.menuData[1][k][0] = GameState.extraB[k - (size - 1)];
                }
            } else {
                GameState.menuData[1][k][1] = (short) GameUtils.findRowWithFlag(k);
                GameState.menuData[1][k][1] |= k << 8;
                GameState.menuData[1][k][0] = (short) (GameState.menuData[0][k << 1][0] / 2 + GameState.menuData[0][k << 1][0] % 2);
            }
        }
        // List 2 is filled only after lists 0 and 1 have been sorted in earlier passes, so it
        // takes their top rows.
        for (int list = 0; list < 3; list++) {
            if (list == 2) {
                int src = 0;
                for (byte k = 0; k < sizes[2]; k++) {
                    if (k < 10) {
                        // Each of the first 10 rows has a value of menuCodes[k] + 800 and takes
                        // its tag from list 0 for k below 5 and from list 1 from k = 5 on. src
                        // restarts at 0 when it switches lists.
                        GameState.menuData[2][k][0] = (short) (GameState.menuCodes[k] + 800);
                        if (k == 5) {
                            src = 0;
                        }
                        // Skip entries belonging to the selected player.
                        for (; (GameState.menuData[k < 5 ? 0 : 1][src][1] & 0xFF00) >> 8 == sel; src++) {
                        }
                        // After the skip, src points at the next row whose seat is not sel, so
                        // list 2 holds the first five such tags of each sorted list.
                        GameState.menuData[2][k][1] = GameState.menuData[k < 5 ? 0 : 1][src][1];
                        src++;
                    } else {
                        // The last 11 rows carry extraC values, tagged with the selected seat and
                        // their extraC index.
                        GameState.menuData[2][k][1] = (short) (k - 10);
                        GameState.menuData[2][k][1] |= sel << 8;
                        GameState.menuData[2][k][0] = GameState.extraC[k - 10];
                    }
                }
            }
            // Exchange sort from highest value down. Whole {value, tag} rows are swapped, so tags
            // stay with their values.
            for (int p = 0; p < sizes[list]; p++) {
                for (int q = p + 1; q < sizes[list]; q++) {
                    if (GameState.menuData[list][p][0] < GameState.menuData[list][q][0]) {
                        short[] tmp = GameState.menuData[list][p];
                        GameState.menuData[list][p] = GameState.menuData[list][q];
                        GameState.menuData[list][q] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Draws eight rows of the menuData list picked by tab (1 to 3), starting at scrollOffset:
     * rank, player icon and name, a string found from seat and code, and the value. buildMenuData
     * must have built the lists, and each list needs at least scrollOffset + 8 rows.
     */
    public static void drawResultScreen() {
        int size = GameState.groupMode <= 2 ? GameState.numPlayers : GameState.numPlayers >> 1;
        int offset = GameState.groupMode <= 2 ? 0 : GameState.numPlayers >> 1;
        BoxPainter.drawBox(17, 41, 210, 218);
        Engine.icons.sheet.drawTile(GameState.g, 54, 0, 0, 31, 0, 0);
        // The last argument depends on scrollOffset: 6 for 0 or less, 11 for 1 to 5, and 5 for 6
        // and up.
        Drawing.drawUnitIconDefault(120, 156, 85, GameState.scrollOffset > 0 && GameState.scrollOffset < 6 ? 11 : (GameState.scrollOffset <= 0 ? 6 : 5));
        String[] labels = {Text.getText(238), Text.getText(240), Text.getText(244 + GameState.tab - 1)};
        GameState.drawLimit = 299;
        for (int row = 0; row < 3; row++) {
            GameState.drawText(GameState.g, labels[row], 95 + row * 49, 37, 1, 2, 0);
        }
        for (int row = 0; row < 8; row++) {
            int y = 80 + row * 21;
            // The seat comes from the tag's high byte; with offset 0 it is already a seat index,
            // otherwise it is moved into the shown half.
            int slot = (GameState.menuData[GameState.tab - 1][row + GameState.scrollOffset][1] & 0xFF00) >> 8;
            // The selected player's icon and name are drawn only while blinkTick % 10 is below 5,
            // so they blink at a steady rate.
            if (GameState.groupIndex * offset + slot != GameState.selectedIndex || GameState.blinkTick % 10 < 5) {
                GameState.drawPlayerIcon(GameState.g, GameState.slotPlayer[GameState.groupIndex * offset + slot], 30, 75 + row * 21 + 0);
                GameState.drawText(GameState.g, GameState.playerNames[GameState.slotPlayer[GameState.groupIndex * offset + slot]], 56, 78 + row * 21 + 0, 2, 1, 0);
            }
            GameState.drawText(GameState.g, new StringBuffer().append("").append(row + 1 + GameState.scrollOffset).toString(), 85, y - 2, 2, 2, 0);
            byte idx = GameState.slotPlayer[GameState.groupIndex * offset + slot];
            // The tag's low byte is the code from buildMenuData and is passed with the player id
            // to readStringAt.
            int code = GameState.menuData[GameState.tab - 1][row + GameState.scrollOffset][1] & 255;
            GameState.drawText(GameState.g, new StringBuffer().append("").append(GameUtils.readStringAt(idx, code)).toString(), 142, y - 2, 2, 2, 0);
            String s = String.valueOf(GameState.menuData[GameState.tab - 1][row + GameState.scrollOffset][0]);
            // On tab 3 the value is shown in hundredths with two decimals: 1205 becomes 12.05 and
            // 1200 becomes 12.00.
            if (GameState.tab == 3) {
                int rem = GameState.menuData[GameState.tab - 1][row + GameState.scrollOffset][0] % 100;
                s = String.valueOf(new StringBuffer().append(GameState.menuData[GameState.tab - 1][row + GameState.scrollOffset][0] / 100).append(".").append(rem / 10 == 0 ? "0" : "").append(rem).toString());
            }
            GameState.drawText(GameState.g, s, 204, y - 2, 2, 2, 0);
        }
    }

    /**
     * Shows four rows of one group's table, ranked by points and then running difference. Each row
     * has rank, icon, name, stat bytes 1 to 4 and the difference. viewMode 1 shows a group of 4
     * seats, and other modes show half of all seats.
     */
    public static void drawStandings() {
        int n;
        // Group groupIndex covers seats groupIndex*n to groupIndex*n + n - 1.
        byte[] order = new byte[n = GameState.viewMode == 1 ? 4 : GameState.numPlayers >> 1];
        for (int p = 0; p < n; p++) {
            order[p] = (byte) p;
        }
        byte[] keys = new byte[n];
        short[] scores = new short[n];
        for (int p = 0; p < n; p++) {
            keys[p] = GameState.playerStats[GameState.groupIndex * n + p][1];
            scores[p] = GameState.readShortAt(GameState.playerStats[GameState.groupIndex * n + p], 5);
        }
        // Same exchange sort as the group ranking in computePairings, so both use the same order.
        for (int p = 0; p < n; p++) {
            for (int q = p + 1; q < n; q++) {
                if (keys[p] < keys[q] || keys[p] == keys[q] && scores[p] < scores[q]) {
                    byte tmpKey = keys[p];
                    keys[p] = keys[q];
                    keys[q] = tmpKey;
                    byte tmpOrder = order[p];
                    order[p] = order[q];
                    order[q] = tmpOrder;
                    short tmpScore = scores[p];
                    scores[p] = scores[q];
                    scores[q] = tmpScore;
                }
            }
        }
        GameState.g.setClip(0, 0, 240, 320);
        // A group of 4 gets a shorter box placed lower; other sizes start higher and run taller.
        BoxPainter.drawBox(5, n == 4 ? 96 : 61, 230, n == 4 ? 118 : 170);
        GameState.g.setColor(1846243);
        GameState.g.fillRect(5, n == 4 ? 79 : 44, 230, 18);
        if (GameState.round > 0) {
            GameState.drawLimit = 299;
        }
        int frameCount = Engine.sprites.sheet.getFrame(16);
        Engine.sprites.sheet.drawTile(GameState.g, 16, GameState.animFrame % frameCount, 4, 196, 0, 0);
        Engine.sprites.sheet.drawTile(GameState.g, 13, 0, 58, 198, 0, 0);
        // The group letter is 'A' plus groupIndex, so group 0 is A and group 2 is C.
        GameState.drawText(GameState.g, new StringBuffer().append(Text.getText(GameState.groupMode > 2 ? 29 : 203)).append(" ").append((char) (65 + GameState.groupIndex)).toString(), 120, n == 4 ? 84 : 51, 2, 2, 0);
        Drawing.drawUnitIcon(120, n == 4 ? 83 : 48, 57, 1, 1);
        GameState.g.setColor(0);
        for (int p = 0; p < 6; p++) {
            GameState.drawText(GameState.g, Text.getText(197 + p), 98 + p * 24, 69 + (n == 4 ? 32 : 0), 2, 2, 0);
        }
        // On tick 1 of viewMode 2, the view scrolls to the selected player's rank, limited to n -
        // 4 so four rows still fit.
        if (GameState.viewMode == 2 && GameState.blinkTick == 1) {
            for (int p = 0; p < n; p++) {
                if (GameState.selectedIndex == GameState.groupIndex * n + order[p]) {
                    GameState.scrollOffset = p;
                    break;
                }
            }
            if (GameState.scrollOffset > n - 4) {
                GameState.scrollOffset = n - 4;
            }
        }
        // Only four rows are drawn, so scrollOffset + 3 must stay below n.
        for (int p = 0; p < 4; p++) {
            int y = 88 + p * 21 + 3 + (n == 4 ? 32 : 21);
            if (GameState.groupIndex * n + order[p + GameState.scrollOffset] != GameState.selectedIndex || GameState.blinkTick % 10 < 5) {
                GameState.drawPlayerIcon(GameState.g, GameState.slotPlayer[GameState.groupIndex * n + order[p + GameState.scrollOffset]], 21, y - 4);
            }
            if ((GameState.round <= 14 || GameState.groupMode <= 4) && (GameState.groupIndex * n + order[p + GameState.scrollOffset] != GameState.selectedIndex || GameState.blinkTick % 10 < 5)) {
                GameState.drawPlayerIcon(GameState.g, GameState.slotPlayer[GameState.groupIndex * n + order[p + GameState.scrollOffset]], 21, y - 4);
                GameState.drawText(GameState.g, GameState.playerNames[GameState.slotPlayer[GameState.groupIndex * n + order[p + GameState.scrollOffset]]], 47, y - 2, 2, 1, 0);
            }
            GameState.drawText(GameState.g, new StringBuffer().append("").append(p + 1 + GameState.scrollOffset).toString(), 103, y - 2, 2, 2, 0);
            // Columns 1 to 4 show bytes 1 to 4: points and the win, draw and loss counts that
            // computePairings keeps.
            for (int col = 1; col < 5; col++) {
                GameState.drawText(GameState.g, new StringBuffer().append("").append(GameState.playerStats[GameState.groupIndex * n + order[p + GameState.scrollOffset]][col]).toString(), 120 + (col - 1) * 24, y - 2, 2, 2, 0);
            }
            // The last column is the running difference from bytes 5 and 6.
            short score = GameState.readShortAt(GameState.playerStats[GameState.groupIndex * n + order[p + GameState.scrollOffset]], 5);
            GameState.drawText(GameState.g, new StringBuffer().append("").append(score).toString(), 216, y - 2, 2, 2, 0);
        }
        if (n > 8 || GameState.groupMode == 4) {
            Drawing.drawUnitIconDefault(31, 147, 46, 0);
        }
    }
}
