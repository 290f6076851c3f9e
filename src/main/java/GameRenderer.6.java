import java.io.DataInputStream;

public final class GameRenderer extends GameState2
{
	 public static int distance(final int n, final int n2) {
	        int i = n;
	        int j = n2;
	        if (i < 0) {
	            i = -i;
	        }
	        if (j < 0) {
	            j = -j;
	        }
	        // (i >> 8) * i keeps the squared value in 8.8 scale so that fixedSqrt returns a length
	        // in the same scale as its inputs. Squaring the full values would overflow for
	        // coordinates around 46341 and up. Values below 256 lose their whole term to the
	        // shift.
	        return fixedSqrt((i >> 8) * i + (j >> 8) * j);
	    }
	    
	    public static int perspectiveDistance(final int n, final int n2) {
	        // The two arguments are fixed linear mixes of the inputs. The second argument's common
	        // term t is summed as t + t/2 + t/4, which scales it by about 1.75 by shifts. Integer
	        // division truncates each product separately, so small inputs can map to 0.
	        return approxDistance((n2 * 817 / 672 + n * 1345 / 1056), n2 * 271 / 672 + n * -449 / 1056 + (n2 * 271 / 672 + n * -449 / 1056 >> 1) + (n2 * 271 / 672 + n * -449 / 1056 >> 2));
	    }
	    
	    // Distance from point (n, n2) to the line through (n3, n4) and (n5, n6)
	    public static int distanceToLine(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
	        final int n7 = n6 - n4;
	        final int n8 = n3 - n5;
	        final int n9 = n5 * n4 - n3 * n6;
	        // When the two line points coincide there is no direction, and approxDistance(n7, n8)
	        // would be zero in the divisor, so the point-to-point distance is used instead.
	        if (n7 == 0 && n8 == 0) {
	            return approxDistance(n3 - n, n4 - n2);
	        }
	        // |a*x + b*y + c| divided by the length of (a, b) is the point-to-line distance.
	        // Integer division truncates, and the products can overflow for large coordinates.
	        return Math.abs(n7 * n + n8 * n2 + n9) / approxDistance(n7, n8);
	    }
	    
	    // True if the projection of (n, n2) falls between the segment ends (n3, n4) and (n5, n6)
	    public static boolean projectsOntoSegment(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
	        final int n7 = n3 - n5;
	        final int n8 = n4 - n6;
	        // n9 collects the dot-product terms that involve the point, so each side of the XOR
	        // below is the dot product of the segment direction with the vector from the point to
	        // one endpoint. The signs differ only when the foot of the perpendicular lies strictly
	        // between the ends.
	        final int n9 = n5 * n - n3 * n + n6 * n2 - n4 * n2;
	        // Endpoints that project exactly onto the point give 0, which counts as not > 0, so a
	        // point whose projection lands on an end is handled as outside unless the other sign
	        // differs.
	        return n7 * n3 + n8 * n4 + n9 > 0 ^ n7 * n5 + n8 * n6 + n9 > 0;
	    }
	    
	    public static boolean isNearSegment(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
	        // A point equal to either endpoint counts as near straight away. This also skips the
	        // projection test, which returns false at an exact endpoint.
	        if ((n != n3 || n2 != n4) && (n != n5 || n2 != n6)) {
	            final int n8 = n3 - n5;
	            final int n9 = n4 - n6;
	            final int n10 = n5 * n - n3 * n + n6 * n2 - n4 * n2;
	            if (n8 * n3 + n9 * n4 + n10 > 0 ^ n8 * n5 + n9 * n6 + n10 > 0) {
	                // The distance is compared as |cross| <= n7 * length to avoid a division. n7
	                // is the allowed distance in the same units as the coordinates.
	                if (Math.abs(-n9 * n + n8 * n2 + n5 * n4 - n3 * n6) <= n7 * approxDistance(n8, n9)) {
	                    return true;
	                }
	            }
	            return false;
	        }
	        return true;
	    }
	    
	    // Integer square root in 8.8 fixed point
	    public static int fixedSqrt(final int n) {
	        // Zero and negative input return 0 right away; this also keeps the division by i in
	        // the loop away from zero.
	        if (n <= 0) {
	            return 0;
	        }
	        int i = n;
	        int n3 = 0;
	        while (true) {
	            // Newton step for sqrt in 8.8 fixed point: the next estimate is (i + (n << 8) / i)
	            // / 2, with n / i shifted after dividing so that n << 8 cannot overflow. Example:
	            // n = 4 << 8 (4.0) converges near 512 (2.0).
	            final int n4 = (i + (n / i << 8) >> 1);
	            int n5 = i - n4;
	            if (i < n4) {
	                n5 = n4 - i;
	            }
	            // The loop stops once two estimates differ by less than 256, one whole unit in
	            // 8.8, so the result is only accurate to about one unit and not exact to the last
	            // fraction bit.
	            if (n5 < 256) {
	                break;
	            }
	            i = n4;
	        }
	        return i;
	    }
	    
	    public static void loadF7Table() {
	        try {
	            final DataInputStream inputStream = new DataInputStream("/f7".getClass().getResourceAsStream("/f7"));
	            // The first byte of the resource is the record count, and each record is 67 bytes.
	            // The count is a signed byte, so a value over 127 gives a negative size and
	            // throws; any failure is silently dropped, which leaves the fields as they were
	            // before.
	            GameState2.f7Data = new byte[67 * (GameState2.f7Count = inputStream.readByte())];
	            inputStream.readFully(GameState2.f7Data);
	            inputStream.close();
	        }
	        catch (Exception ex) {}
	    }
	    
	    public static void incrementCounter(final int n, final int n2) {
	        ++GameState2.counters[n][n2];
	    }
	    
	    public static void recordGoal(final int n) {
	        ++GameState2.goalEventCount;
	        Player scorer;
	        // Period 99 (the shootout) credits the active player. Otherwise an explicit scorer
	        // comes first. If the last touch came from slot 0, it goes to the previous toucher
	        // when that player is on side n; if not, the last toucher gets it.
	        if (GameState2.period == 99) {
	            scorer = Match.activePlayer;
	        }
	        else if (Player.goalScorer != null) {
	            scorer = Player.goalScorer;
	        }
	        else if (Player.lastToucher != null && Player.lastToucher.slot == 0 && Player.previousToucher != null && Player.previousToucher.team.side == n) {
	            scorer = Player.previousToucher;
	        }
	        else {
	            scorer = Player.lastToucher;
	        }
	        // The index is the zero-based number of the goal. It relies on the score having been
	        // bumped before this call, so the first goal writes entry 0. Only 100 entries of 6
	        // bytes are kept; later goals are not logged, but goalEventCount still counts them.
	        final int n2 = Match.homeTeam.score + Match.awayTeam.score - 1;
	        if (n2 >= 100) {
	            return;
	        }
	        // Entry layout: [0] = credited side n, [1] = scorer id, [2] = scorer's side, [3] =
	        // minute or shootout marker, [4] = second, [5] = assist id or -1.
	        GameState2.goalLog[6 * n2] = (byte)n;
	        GameState2.goalLog[6 * n2 + 2] = (byte)scorer.team.side;
	        if (GameState2.period == 3 || GameState2.period == 4) {
	            // Periods 3 and 4 are extra time, so their minute is stored offset by 90. For
	            // example, minute 5 of period 3 is stored as 95.
	            GameState2.goalLog[6 * n2 + 3] = (byte)(GameState2.minute + 90);
	        }
	        else if (GameState2.period == 99) {
	            if (GameState2.shootoutScored) {
	                // Shootout goals store -2 or -1 in place of a minute. The checks below use
	                // these markers to keep shootout goals out of player goal tallies.
	                GameState2.goalLog[6 * n2 + 3] = -2;
	            }
	            else {
	                GameState2.goalLog[6 * n2 + 3] = -1;
	            }
	        }
	        else {
	            GameState2.goalLog[6 * n2 + 3] = (byte)GameState2.minute;
	        }
	        GameState2.goalLog[6 * n2 + 4] = (byte)GameState2.second;
	        final int[] array = { 45, 90, 15, 30 };
	        // A goal at or past the nominal end of periods 1 to 4 (45, 90, 15, 30) is logged at
	        // that end minute with second 0. For example, minute 47 of period 1 is logged as
	        // 45:00, and minute 16 of period 3 as 105:00.
	        if (GameState2.period > 0 && GameState2.period <= 4 && GameState2.minute >= array[GameState2.period - 1]) {
	            GameState2.goalLog[6 * n2 + 3] = (byte)(array[GameState2.period - 1] + ((GameState2.period >= 3) ? 90 : 0));
	            GameState2.goalLog[6 * n2 + 4] = 0;
	        }
	        if (scorer.team.side == 0) {
	            GameState2.goalLog[6 * n2 + 5] = -1;
	            // Side 0 players are matched to the 21-entry squad by String reference (==), not
	            // by equals, so only the same String object matches. The id comes from byte 30 of
	            // that squad member's 35-byte record.
	            for (int index = 0; index < 21; ++index) {
	                if (GameState2.lineupNames[scorer.slot] == GameState2.squadNames[0][index]) {
	                    GameState2.goalLog[6 * n2 + 1] = GameState2.playerData[index * 35 + 0 + 30];
	                    // The goal counts for the player only outside the shootout and only when
	                    // the credited side is the scorer's own side, so own goals are not
	                    // counted.
	                    if (GameState2.goalLog[6 * n2 + 3] != -1 && GameState2.goalLog[6 * n2 + 3] != -2 && GameState2.goalLog[6 * n2] == GameState2.goalLog[6 * n2 + 2]) {
	                        ++scorer.goals;
	                    }
	                }
	                // An assist is counted only when the provider is not the scorer. If the scorer
	                // and provider are the same, slot 5 stays -1.
	                if (Player.assistProvider != null && GameState2.lineupNames[Player.assistProvider.slot] == GameState2.squadNames[0][index] && Player.assistProvider != scorer) {
	                    GameState2.goalLog[6 * n2 + 5] = GameState2.playerData[index * 35 + 0 + 30];
	                    ++Player.assistProvider.assists;
	                }
	            }
	            if (Match.gameMode == 8) {
	                ++GameState2.bonusGoalCount;
	            }
	        }
	        else {
	            GameState2.goalLog[6 * n2 + 1] = MatchActions.getPlayerRole(scorer);
	            if (GameState2.goalLog[6 * n2 + 3] != -1 && GameState2.goalLog[6 * n2 + 3] != -2 && GameState2.goalLog[6 * n2] == GameState2.goalLog[6 * n2 + 2]) {
	                ++scorer.goals;
	            }
	        }
	        // 2 = scorer's side leads, 1 = level, 0 = behind
	        Match.resultCode = ((scorer.team.side == 0) ? Match.homeTeam.score : Match.awayTeam.score) - ((scorer.team.side == 0) ? Match.awayTeam.score : Match.homeTeam.score) > 0 ? 2
	                : ((scorer.team.side == 0) ? Match.homeTeam.score : Match.awayTeam.score) - ((scorer.team.side == 0) ? Match.awayTeam.score : Match.homeTeam.score) == 0 ? 1 : 0;
	    }
	    
	    public static byte computeRequirementMask(final byte[] array) {
	        byte b = 0;
	        // Requirements 0 to 6 fill bits 0 to 6. Each row is a list of (stat index, minimum)
	        // pairs, and a bit is set only when every pair is met. An empty row always sets its
	        // bit.
	        for (int i = 0; i <= 6; ++i) {
	            final int length = GameState2.requirements[i].length;
	            boolean b2 = true;
	            for (int j = 0; j < length; j += 2) {
	                if (array[GameState2.requirements[i][j]] < GameState2.requirements[i][j + 1]) {
	                    b2 = false;
	                }
	            }
	            if (b2) {
	                b |= (byte)(1 << i);
	            }
	        }
	        return b;
	    }
	    
	    public static void accumulateProgress() {
	        if (GameState2.difficulty[GameState2.activeSide] >= 80) {
	            GameState2.progressRemainder += 90;
	        }
	        else if (GameState2.difficulty[GameState2.activeSide] >= 75) {
	            GameState2.progressRemainder += 80;
	        }
	        else if (GameState2.difficulty[GameState2.activeSide] >= 70) {
	            GameState2.progressRemainder += 70;
	        }
	        else if (GameState2.difficulty[GameState2.activeSide] >= 65) {
	            GameState2.progressRemainder += 60;
	        }
	        else if (GameState2.difficulty[GameState2.activeSide] >= 60) {
	            GameState2.progressRemainder += 50;
	        }
	        else {
	            GameState2.progressRemainder += 40;
	        }
	        // Side 1 doubles the whole remainder, carry included, not just this step's gain.
	        if (GameState2.activeSide == 1) {
	            GameState2.progressRemainder <<= 1;
	        }
	        // Whole hundreds move into the level and the rest carries over. For example, a
	        // remainder of 40 plus a gain of 90 gives 130, so the level goes up 1 and 30 remains.
	        // At 255 the level is capped and the carry is thrown away.
	        GameState2.progressLevel += GameState2.progressRemainder / 100;
	        GameState2.progressRemainder %= 100;
	        if (GameState2.progressLevel >= 255) {
	            GameState2.progressLevel = 255;
	            GameState2.progressRemainder = 0;
	        }
	        GameState2.progressTicks = 0;
	    }
	    
	    public static void updateAiLevel() {
	        if (GameState2.difficulty[GameState2.activeSide] < 55) {
	            GameState2.aiSubMode = 1;
	        }
	        else if (GameState2.difficulty[GameState2.activeSide] <= 60) {
	            GameState2.aiSubMode = 2;
	        }
	        else if (GameState2.difficulty[GameState2.activeSide] <= 65) {
	            GameState2.aiSubMode = 3;
	        }
	        else {
	            GameState2.aiSubMode = 4;
	        }
	    }
	    
	    public static void initSubstitutionPlan() {
	        GameState2.aiSubDone = false;
	        Player.subOutSlot = GameState2.createdPlayer[31];
	        switch (GameState2.aiSubMode) {
	            case 0: {
	                GameState2.aiSubChance = -1;
	                return;
	            }
	            case 1: {
	                GameState2.aiSubChance = 50;
	                GameState2.aiSubMinPeriod = 2;
	                return;
	            }
	            case 2: {
	                GameState2.aiSubMinPeriod = 2;
	                GameState2.aiSubChance = 100;
	                return;
	            }
	            case 3: {
	                GameState2.aiSubMinPeriod = 2;
	                GameState2.aiSubChance = 50;
	                // Modes 3 and 4 make the substitution at once, unless the subOutSlot player is
	                // unavailable. Mode 3 may still make one later through
	                // tryTacticalSubstitution.
	                if (!Match.homeTeam.unavailable[Player.subOutSlot]) {
	                    MatchActions.substitute(0, Player.subOutSlot, pickPlayerOfPosition(false, GameState2.createdPlayer[25]));
	                    return;
	                }
	                break;
	            }
	            case 4: {
	                GameState2.aiSubChance = -1;
	                if (!Match.homeTeam.unavailable[Player.subOutSlot]) {
	                    MatchActions.substitute(0, Player.subOutSlot, pickPlayerOfPosition(false, GameState2.createdPlayer[25]));
	                }
	                break;
	            }
	            default: {
	                break;
	            }
	        }
	    }
	    
	    public static void runAiSubstitutions() {
	        // By precedence this reads (cup mode and state 9) or state 8.
	        if (GameUtil.isCupMode() && Match.matchState == 9 || Match.matchState == 8) {
	            return;
	        }
	        int ad = -1;
	        // By default a change is attempted only after minute 30, and only when a roll of 0 to
	        // 99 is over 85. An injured or otherwise flagged away player drops this to after
	        // minute 1 with a roll over 30, and that slot is forced.
	        int n = 85;
	        int n2 = 30;
	        for (int index = 0; index < 11; ++index) {
	            if (MatchActions.needsReplacement(Match.awayTeam.players[index])) {
	                ad = index;
	            }
	        }
	        if (ad != -1) {
	            n = 30;
	            n2 = 1;
	        }
	        if (Match.matchState > 2 && Match.matchState < 8 && GameState2.minute > n2 && randomRange(0, 99) > n) {
	            int slot = randomRange(1, 10);
	            // The roll avoids the active player's slot with only one retry. The test below
	            // then skips the substitution if the slot still matches.
	            if (Match.activePlayer != null && slot == Match.activePlayer.slot) {
	                slot = randomRange(1, 10);
	            }
	            if (ad != -1) {
	                slot = ad;
	            }
	            if (Match.activePlayer == null || slot != Match.activePlayer.slot) {
	                // This must be cleared before findSubstitute, which uses it to stop after one
	                // wrap of its slot search.
	                GameState2.slotSearchWrapped = 0;
	                final int b = findSubstitute(11, Match.homeTeam.players[slot].position - 1, 1, false);
	                if (b != -1) {
	                    MatchActions.substitute(1, slot, b);
	                }
	            }
	        }
	        if (GameState2.lineupResetSide != -1) {
	            if (GameState2.lineupResetSide == 2) {
	                MatchActions.resetLineup(0);
	                MatchActions.resetLineup(1);
	            }
	            else {
	                MatchActions.resetLineup(GameState2.lineupResetSide);
	            }
	        }
	    }
	    
	    public static void tryTacticalSubstitution() {
	        if (GameState2.aiSubMode != 4 && GameState2.aiSubMode != 0) {
	            boolean b = false;
	            if (Match.matchState > 2 && Match.matchState < 8 && GameState2.matchEvent == 13 && GameState2.playStopped && GameState2.period >= GameState2.aiSubMinPeriod) {
	                b = true;
	            }
	            if (b) {
	                int n = GameState2.aiSubChance;
	                final byte b2 = GameState2.createdPlayer[25];
	                // The base chance gains 25 when the score is level, when home leads and the
	                // position is 0 or 1, or when home trails and the position is 1 or 2.
	                if (Match.homeTeam.score == Match.awayTeam.score) {
	                    n += 25;
	                }
	                else if (Match.homeTeam.score > Match.awayTeam.score) {
	                    if (b2 == 0 || b2 == 1) {
	                        n += 25;
	                    }
	                }
	                else if (Match.homeTeam.score < Match.awayTeam.score && (b2 == 2 || b2 == 1)) {
	                    n += 25;
	                }
	                GameState2.slotSearchWrapped = 0;
	                if (GameState2.forceSubstitution) {
	                    n = 100;
	                }
	                if (n > randomRange(0, 99)) {
	                    int n2;
	                    if (GameState2.aiSubMode == 3) {
	                        n2 = findSubstitute(11, b2, 0, true);
	                    }
	                    else {
	                        n2 = pickPlayerOfPosition(true, GameState2.createdPlayer[25]);
	                        MatchActions.changeMode(1);
	                        GameState2.aiModeChanged = true;
	                    }
	                    if (n2 != -1) {
	                        GameState2.aiSubDone = true;
	                        MatchActions.substitute(0, Player.subOutSlot, n2);
	                        GameState2.substitutionMade = true;
	                        if (GameState2.lineupResetSide == 0 || GameState2.lineupResetSide == 2) {
	                            MatchActions.resetLineup(0);
	                            GameState2.aiSubMode = 4;
	                        }
	                    }
	                }
	            }
	        }
	    }
	    
	    private static int pickPlayerOfPosition(final boolean b, final int n) {
	        // Only 10 outfield slots (1 to 10) fit. If none match, n2 stays -1 and randomRange(0,
	        // -1) decides the index.
	        final int[] array = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	        int n2 = -1;
	        for (int i = 1; i < 11; ++i) {
	            if (Match.homeTeam.players[i].position - 1 == n && (!b || Match.homeTeam.players[i].status == 0)) {
	                array[n2 + 1] = i;
	                ++n2;
	            }
	        }
	        return array[randomRange(0, n2)];
	    }
	    
	    private static int findSubstitute(final int n, final int n2, final int n3, final boolean b) {
	        int n4 = 0;
	        if (b) {
	            countEntries(0, n3);
	        }
	        else {
	            n4 = n3;
	        }
	        // The search walks upward from slot n until it reaches the reserved bound. The first
	        // time it does, it searches a fallback position from 11 (2 or 0 fall back to 1, and 1
	        // falls back to 0), discards that result, sets the wrapped flag and goes on. On a
	        // second arrival it returns -1.
	        if (n == GameState2.reservedSlots[n4]) {
	            if (GameState2.slotSearchWrapped > 0) {
	                return -1;
	            }
	            if (n2 == 2 || n2 == 0) {
	                findSubstitute(11, 1, n3, b);
	            }
	            else if (n2 == 1) {
	                findSubstitute(11, 0, n3, b);
	            }
	            GameState2.slotSearchWrapped = 1;
	        }
	        final byte b2 = GameState2.playerData[0 + n * 35 + 34];
	        // Byte 34 of a player record is a bitmask of the positions that player can play. It
	        // must contain bit n2, and the player must be available.
	        if (!Match.teams[n3].unavailable[n] && (b2 & 1 << n2) != 0x0) {
	            return n;
	        }
	        return findSubstitute(n + 1, n2, n3, b);
	    }
	    
	    public static void generateCandidates() {
	        // About 79 percent of rolls give three candidates, the rest two. The first two are
	        // distinct and drawn from the top five ids of the range. The third comes from the five
	        // ids just below those, so it can never equal the first two.
	        GameState2.candidateIds = new int[(randomRange(0, 99) > 20) ? 3 : 2];
	        GameState2.candidateNames = new String[GameState2.candidateIds.length];
	        final byte b = GameState2.createdPlayer[30];
	        GameState2.candidateIds[0] = randomRange(GameState2.candidateIdRanges[(b << 1) + 1] - 4, GameState2.candidateIdRanges[(b << 1) + 1]);
	        GameState2.candidateIds[1] = randomRange(GameState2.candidateIdRanges[(b << 1) + 1] - 4, GameState2.candidateIdRanges[(b << 1) + 1]);
	        while (GameState2.candidateIds[1] == GameState2.candidateIds[0]) {
	            GameState2.candidateIds[1] = randomRange(GameState2.candidateIdRanges[(b << 1) + 1] - 4, GameState2.candidateIdRanges[(b << 1) + 1]);
	        }
	        GameState2.candidateNames[0] = getCandidateName(GameState2.candidateIds[0]);
	        GameState2.candidateNames[1] = getCandidateName(GameState2.candidateIds[1]);
	        if (GameState2.candidateIds.length == 3) {
	            GameState2.candidateIds[2] = randomRange(GameState2.candidateIdRanges[(b << 1) + 1] - 9, GameState2.candidateIdRanges[(b << 1) + 1] - 5);
	            GameState2.candidateNames[2] = getCandidateName(GameState2.candidateIds[2]);
	        }
	    }
	    
	    private static String getCandidateName(final int n) {
	        // Each candidate record is 12 bytes starting at offset 206. Its first short and next
	        // byte build the default name, and an edited name overrides them when it is non-empty.
	        final int n2 = 206 + n * 12;
	        final short c = readShort(GameState2.database, n2);
	        final byte b = GameState2.database[n2 + 2];
	        final String m = getEditedName(n);
	        if (m.length() == 0) {
	            return GameUtil.buildName(c, b);
	        }
	        return m;
	    }
	    
	    public static void resetCreatedPlayer() {
	        GameState2.createdName = "";
	        GameState2.createdAltName = "";
	        GameState2.createdPlayer = null;
	        GameState2.difficulty[0] = 0;
	        GameState2.difficulty[1] = 0;
	        GameState2.editStep = 0;
	        GameState2.draftStats = new int[22];
	        GameState2.draftExtras = new int[30];
	        GameState2.editCursor = 0;
	    }
	    
	    public static void rollCreatedPlayerStats() {
	        final byte b = GameState2.createdPlayer[25];
	        GameState2.createdPlayer[0] = (byte)randomRange(GameState2.statRange0[b << 1], GameState2.statRange0[(b << 1) + 1]);
	        GameState2.createdPlayer[1] = (byte)randomRange(GameState2.statRange1[b << 1], GameState2.statRange1[(b << 1) + 1]);
	        GameState2.createdPlayer[2] = (byte)randomRange(GameState2.statRange2[b << 1], GameState2.statRange2[(b << 1) + 1]);
	        GameState2.createdPlayer[7] = (byte)randomRange(GameState2.statRange7[b << 1], GameState2.statRange7[(b << 1) + 1]);
	        GameState2.createdPlayer[10] = (byte)randomRange(GameState2.statRange10[b << 1], GameState2.statRange10[(b << 1) + 1]);
	        GameState2.createdPlayer[12] = (byte)randomRange(GameState2.statRange12[b << 1], GameState2.statRange12[(b << 1) + 1]);
	        GameState2.createdPlayer[9] = (byte)GameUtil.calcStat9(GameState2.createdPlayer[7], GameState2.createdPlayer[0], GameState2.createdPlayer[1], GameState2.createdPlayer[25]);
	        GameState2.createdPlayer[4] = (byte)GameUtil.calcStat4(GameState2.createdPlayer[2], GameState2.createdPlayer[0], GameState2.createdPlayer[1]);
	        GameState2.createdPlayer[5] = (byte)GameUtil.calcStat5(GameState2.createdPlayer[0], GameState2.createdPlayer[2], GameState2.createdPlayer[10], GameState2.createdPlayer[25]);
	        GameState2.createdPlayer[6] = (byte)GameUtil.calcStat6(GameState2.createdPlayer[10], GameState2.createdPlayer[0], GameState2.createdPlayer[1], GameState2.createdPlayer[25]);
	        GameState2.createdPlayer[8] = (byte)GameUtil.calcStat8(GameState2.createdPlayer[7], GameState2.createdPlayer[9], GameState2.createdPlayer[25]);
	        GameState2.createdPlayer[13] = (byte)GameUtil.calcStat13(GameState2.createdPlayer[12], GameState2.createdPlayer[10], GameState2.createdPlayer[7], GameState2.createdPlayer[25]);
	        GameState2.createdPlayer[3] = (byte)GameUtil.calcStat3(GameState2.createdPlayer[2], GameState2.createdPlayer[0], GameState2.createdPlayer[9]);
	        GameState2.createdPlayer[11] = (byte)GameUtil.calcStat11(GameState2.createdPlayer[10], GameState2.createdPlayer[12], GameState2.createdPlayer[25]);
	        GameState2.createdPlayer[14] = (byte)GameUtil.calcStat14(GameState2.createdPlayer[0], GameState2.createdPlayer[1], GameState2.createdPlayer[4], GameState2.createdPlayer[7], GameState2.createdPlayer[10], GameState2.createdPlayer[13]);
	        GameState2.createdPlayer[15] = (byte)GameUtil.calcStat15((int)GameState2.createdPlayer[10], (int)GameState2.createdPlayer[7]);
	        GameState2.createdPlayer[16] = (byte)GameUtil.calcStat16(GameState2.createdPlayer[25], GameState2.createdPlayer[1], GameState2.createdPlayer[7]);
	        GameState2.createdPlayer[17] = (byte)GameUtil.calcStat17(GameState2.createdPlayer[0], GameState2.createdPlayer[1], GameState2.createdPlayer[5], GameState2.createdPlayer[3], GameState2.createdPlayer[4], GameState2.createdPlayer[13], GameState2.createdPlayer[10], GameState2.createdPlayer[7]);
	        GameState2.createdPlayer[18] = (byte)GameUtil.calcStat18(GameState2.createdPlayer[1], GameState2.createdPlayer[7], GameState2.createdPlayer[9]);
	        GameState2.createdPlayer[19] = (byte)GameUtil.calcStat19(GameState2.createdPlayer[1], GameState2.createdPlayer[7], GameState2.createdPlayer[9]);
	        GameState2.createdPlayer[20] = (byte)GameUtil.calcStat20(GameState2.createdPlayer[0], GameState2.createdPlayer[7], GameState2.createdPlayer[9]);
	        GameState2.createdPlayer[24] = 16;
	        GameState2.createdPlayer[23] = (byte)GameState2.teamSelection[0];
	        GameState2.createdName = GameState2.nameBuffer.toString();
	        for (int i = 0; i < GameState2.createdName.length(); ++i) {
	            // Name characters are stored from byte 32 onward, one byte each, so any char above
	            // 255 is truncated.
	            GameState2.createdPlayer[i + 32] = (byte)GameState2.createdName.charAt(i);
	        }
	    }
	    
	    public static void assignCreatedPlayer(final int n) {
	        if (n == 0) {
	            GameState2.addPlayerToTeam(GameState2.createdPlayer[22] & 0xFF, GameState2.nextPlayerId);
	        }
	        else {
	            GameState2.addPlayerToTeam(GameState2.createdPlayer[23] & 0xFF, GameState2.nextPlayerId);
	        }
	        GameState2.createdPlayer[31] = (byte)(GameState2.reservedSlots[0] - 1);
	        Player.subOutSlot = GameState2.reservedSlots[0] - 1;
	    }
	    
	    public static void saveUnitRecord(final int n, final int n2, final int n3) {
	        GameState2.squadNames[n][n2] = GameState2.createdName;
	        // The position is stored as a one-bit mask so that findSubstitute's (mask & 1 <<
	        // position) test matches it.
	        GameState2.playerData[n3 + 34] = (byte)(1 << GameState2.createdPlayer[25]);
	        GameState2.playerData[n3] = GameState2.createdPlayer[0];
	        GameState2.playerData[n3 + 1] = GameState2.createdPlayer[1];
	        GameState2.playerData[n3 + 2] = GameState2.createdPlayer[2];
	        GameState2.playerData[n3 + 7] = GameState2.createdPlayer[7];
	        GameState2.playerData[n3 + 12] = GameState2.createdPlayer[12];
	        GameState2.playerData[n3 + 10] = GameState2.createdPlayer[10];
	        GameState2.playerData[n3 + 29] = 0;
	        // Fields 26, 27 and 28 are packed two bits each into byte 33, at bits 2 to 3, 4 to 5
	        // and 6 to 7.
	        final byte b = (byte)((GameState2.createdPlayer[26] & 0x3) << 2);
	        final byte b2 = (byte)((GameState2.createdPlayer[28] & 0x3) << 6);
	        final byte b3 = (byte)((GameState2.createdPlayer[27] & 0x3) << 4);
	        GameState2.playerData[n3 + 33] = (byte)(b2 | b3 | b);
	        if (GameState2.screenId == 103 || GameState2.screenId == 110 || GameState2.screenId == 104) {
	            GameUtil.updateSquadEntry(n, n2);
	        }
	        // Byte 32 is cleared before updateSquadEntry runs and is then overwritten with field
	        // 21.
	        GameState2.playerData[n3 + 32] = 0;
	        GameState2.playerData[n3 + 30] = (byte)n2;
	        GameState2.playerData[n3 + 9] = GameState2.createdPlayer[9];
	        GameState2.playerData[n3 + 13] = GameState2.createdPlayer[13];
	        GameState2.playerData[n3 + 4] = GameState2.createdPlayer[4];
	        GameState2.playerData[n3 + 6] = GameState2.createdPlayer[6];
	        GameState2.playerData[n3 + 3] = GameState2.createdPlayer[3];
	        GameState2.playerData[n3 + 8] = GameState2.createdPlayer[8];
	        GameState2.playerData[n3 + 11] = GameState2.createdPlayer[11];
	        GameState2.playerData[n3 + 5] = GameState2.createdPlayer[5];
	        GameState2.playerData[n3 + 32] = GameState2.createdPlayer[21];
	        GameState2.playerData[n3 + 14] = GameState2.createdPlayer[14];
	        GameState2.playerData[n3 + 15] = GameState2.createdPlayer[15];
	        GameState2.playerData[n3 + 16] = GameState2.createdPlayer[16];
	        GameState2.playerData[n3 + 17] = GameState2.createdPlayer[17];
	        GameState2.playerData[n3 + 18] = GameState2.createdPlayer[18];
	        GameState2.playerData[n3 + 19] = GameState2.createdPlayer[19];
	        GameState2.playerData[n3 + 20] = GameState2.createdPlayer[20];
	    }
	    
	    static void initGame() {
	        if (GameState2.database == null) {
	            GameState2.database = new byte[92000];
	            GameUtil.readResource("/d", GameState2.database);
	            GameState2.syncRecordStore(true, GameState2.database, "RF10DB", 0);
	        }
	        loadSpeciesNames();
	        if (GameState2.storeState == 0) {
	            buildIndex2();
	        }
	        GameState2.nextPlayerId = GameState2.playerCount + 1;
	    }
	    
	    private static void buildIndex2() {
	        if (GameState2.database == null) {
	            GameState2.database = new byte[92000];
	            GameUtil.readResource("/d", GameState2.database);
	        }
	        GameState2.playerCount = readShort(GameState2.database, 0);
	        for (int i = 0; i < 204; ++i) {
	            GameState2.featureFlags[i] = (GameState2.database[i + 2] == 1);
	        }
	        // Player records are 14 bytes each and start at 2654, after a 2-byte count, 204 flag
	        // bytes and a fixed block. Custom data follows the last record.
	        GameState2.customDataOffset = 2654 + 14 * GameState2.playerCount;
	        for (int j = 0; j < GameState2.playerCount; ++j) {
	            final int n = GameState2.database[2654 + j * 14 + 3] & 0xFF;
	            final int n2 = GameState2.database[2654 + j * 14 + 4] & 0xFF;
	            final int n3 = GameState2.database[2654 + j * 14 + 5] & 0xFF;
	            final int n4 = GameState2.database[2654 + j * 14 + 6] & 0xFF;
	            // 255 marks no entry. Each index cell holds a big-endian id plus one, so 0 means
	            // empty. The second group of entries is offset by 83 rows of 30.
	            if (n != 255) {
	                GameState2.playerIndex[n * 30 + n2 << 1] = (byte)(j + 1 >> 8 & 0xFF);
	                GameState2.playerIndex[(n * 30 + n2 << 1) + 1] = (byte)(j + 1);
	            }
	            if (n3 != 255) {
	                GameState2.playerIndex[(n3 + 83) * 30 + n4 << 1] = (byte)(j + 1 >> 8 & 0xFF);
	                GameState2.playerIndex[((n3 + 83) * 30 + n4 << 1) + 1] = (byte)(j + 1);
	            }
	        }
	        loadBaseStats();
	    }
}
