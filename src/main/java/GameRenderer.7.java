public final class GameRenderer extends GameState2 {

    // Builds the seven-byte base stat block of every species from the packed
    // nibbles of its 30 pool entries; byte 0 is the average of the other six.
    private static void loadBaseStats() {
        GameState2.baseStats = new byte[1428];
        for (int species = 0; species < 204; species++) {
            int[] aX0 = new int[30];
            int[] aY0 = new int[30];
            int[] dX0 = new int[30];
            int[] dY0 = new int[30];
            int[] hpX0 = new int[30];
            int[] hpY0 = new int[30];
            for (int slot = 0; slot < 30; slot++) {
                // Each species owns 30 pool entries of two big-endian bytes; entry ids are
                // 1-based, so record offset is 2654 + 14 * (entry - 1). Entry 1 reads at 2654.
                int entry = ((GameState2.speciesPool[species * 30 + slot << 1] & 0xff) << 8
                        | GameState2.speciesPool[(species * 30 + slot << 1) + 1] & 0xff) & 0xffff;
                byte attack = GameState2.romData[2654 + 14 * (entry - 1) + 8];
                // Each nibble maps 0..15 onto 50..95 in steps of 3, e.g. a high nibble of 0xA
                // gives 10 * 3 + 50 = 80; the result always fits a signed byte.
                aX0[slot] = (byte) (((attack & 0xf0) >> 4) * 3 + 50);
                aY0[slot] = (byte) ((attack & 0xf) * 3 + 50);
                byte defence = GameState2.romData[2654 + 14 * (entry - 1) + 9];
                dX0[slot] = (byte) (((defence & 0xf0) >> 4) * 3 + 50);
                dY0[slot] = (byte) ((defence & 0xf) * 3 + 50);
                byte health = GameState2.romData[2654 + 14 * (entry - 1) + 10];
                hpX0[slot] = (byte) (((health & 0xf0) >> 4) * 3 + 50);
                hpY0[slot] = (byte) ((health & 0xf) * 3 + 50);
            }
            // The averaged values fill bytes 1..6 in the order attack pair, health pair, defence
            // pair, which is why the health pair lands at 3 and 4 and the defence pair at 5 and 6.
            GameState2.baseStats[species * 7 + 1] = GameActions.averageIconBytes(aX0);
            GameState2.baseStats[species * 7 + 2] = GameActions.averageIconBytes(aY0);
            GameState2.baseStats[species * 7 + 5] = GameActions.averageIconBytes(dX0);
            GameState2.baseStats[species * 7 + 6] = GameActions.averageIconBytes(dY0);
            GameState2.baseStats[species * 7 + 3] = GameActions.averageIconBytes(hpX0);
            GameState2.baseStats[species * 7 + 4] = GameActions.averageIconBytes(hpY0);
            // Byte 0 is the integer mean of bytes 1..6; six values of 80, 80, 70, 70, 90 and 90
            // give 480 / 6 = 80.
            GameState2.baseStats[species * 7] = (byte) ((GameState2.baseStats[species * 7 + 1]
                    + GameState2.baseStats[species * 7 + 2] + GameState2.baseStats[species * 7 + 5]
                    + GameState2.baseStats[species * 7 + 6] + GameState2.baseStats[species * 7 + 3]
                    + GameState2.baseStats[species * 7 + 4]) / 6);
        }
    }

    public static void loadSpeciesNames() {
        if (GameState2.speciesNames == null) {
            // The array has 205 slots but only indices 0..203 are filled here; index 204 stays
            // null.
            GameState2.speciesNames = new String[205];
        }
        for (int species = 0; species < 204; species++) {
            // The fallback name is three bytes read from offset 3 inside the species' 12-byte
            // record, decoded with the platform default charset.
            int offset = 206 + species * 12 + 3;
            String code;
            // A non-empty code from readCode takes priority over the stored three-byte name.
            if ((code = readCode(species)).length() == 0) {
                GameState2.speciesNames[species] = new String(GameState2.romData, offset, 3);
            } else {
                GameState2.speciesNames[species] = code;
            }
        }
    }

    public static void loadDisplayNames() {
        if (GameState2.displayNames == null) {
            // With exactly 56 slots the array gets two extra entries, and the loop below walks the
            // same widened range, so both expressions must stay in step.
            GameState2.displayNames = new String[GameState2.slotCount == 56
                    ? GameState2.slotCount + 2
                    : GameState2.slotCount];
        }
        for (int slot = 0; slot < (GameState2.slotCount == 56 ? GameState2.slotCount + 2 : GameState2.slotCount);
                slot++) {
            // Slots holding -1 are empty and keep whatever name they already had.
            if (GameState2.slotSpecies[slot] != -1) {
                int offset = 206 + 12 * GameState2.slotSpecies[slot];
                short nameId = readShortBE(GameState2.romData, offset);
                offset += 2;
                byte nameVariant = GameState2.romData[offset];
                // Species 204 gets no name here; its slot entry is left untouched.
                if (GameState2.slotSpecies[slot] != 204) {
                    String text = readText(GameState2.slotSpecies[slot]);
                    GameState2.displayNames[slot] = text.length() == 0
                            ? GameActions.buildName(nameId, nameVariant)
                            : text;
                }
            }
        }
    }

    public static void loadFirstStats() {
        // Initialises config and game data on first use, so baseStats is in place before it is
        // read below.
        if (GameState2.romData == null) {
            ConfigFlags.init();
            initGame();
        }
        // The range widens by two only when slotMode is 4, which is a different test from the
        // slotCount == 56 used by loadDisplayNames.
        for (int slot = 0; slot < (GameState2.slotMode == 4 ? GameState2.slotCount + 2 : GameState2.slotCount);
                slot++) {
            if (GameState2.slotSpecies[slot] == -1) {
                // An empty slot gets -1 as its first icon value instead of reading baseStats with
                // a negative index.
                GameState2.slotIcons[slot][0] = -1;
            } else {
                GameState2.slotIcons[slot][0] = GameState2.baseStats[GameState2.slotSpecies[slot] * 7];
            }
        }
    }

    static int tierForLevel(int level, int generation) {
        int tier = 0;
        // Generation 6 maps levels 0..3 to 0, 4..6 to 1, 7..10 to 2 and 11 and up to 3; generation
        // 7 uses level / 5, so level 12 gives 2. Any other generation returns 0.
        if (generation == 6) {
            if (level < 7) {
                tier = level > 3 ? 1 : 0;
            } else {
                tier = level > 10 ? 3 : 2;
            }
        } else if (generation == 7) {
            tier = level / 5;
        }
        return tier;
    }

    static int averageStatScore(int battleVeteranFlag) {
        // Takes the mean of the first six stats, scales 70..84 onto 0..100 and clamps to 10..100;
        // a mean of 77 gives (77 - 70) * 100 / 14 = 50.
        return clamp(((GameState2.slotStats[battleVeteranFlag][0] + GameState2.slotStats[battleVeteranFlag][1]
                + GameState2.slotStats[battleVeteranFlag][2] + GameState2.slotStats[battleVeteranFlag][3]
                + GameState2.slotStats[battleVeteranFlag][4] + GameState2.slotStats[battleVeteranFlag][5]) / 6
                - 70) * 100 / 14, 10, 100);
    }

    static byte rankForValue(int value) {
        // Ranks values in bands six wide starting at 56: 55 gives 0, 60 gives 1, and 92 and above
        // give 7.
        if (value < 56) {
            return 0;
        }
        if (value >= 56 && value < 62) {
            return 1;
        }
        if (value >= 62 && value < 68) {
            return 2;
        }
        if (value >= 68 && value < 74) {
            return 3;
        }
        if (value >= 74 && value < 80) {
            return 4;
        }
        if (value >= 80 && value < 86) {
            return 5;
        }
        if (value >= 86 && value < 92) {
            return 6;
        }
        return 7;
    }

    static byte gradeForValue(int value) {
        // Grades use uneven bands: below 70 is 0, 70..73 is 1, 74..77 is 2, 78..79 is 3, 80..81 is
        // 4, 82..84 is 5, 85..86 is 6, and 87 and above is 7.
        if (value < 70) {
            return 0;
        }
        if (value >= 70 && value < 74) {
            return 1;
        }
        if (value >= 74 && value < 78) {
            return 2;
        }
        if (value >= 78 && value < 80) {
            return 3;
        }
        if (value >= 80 && value < 82) {
            return 4;
        }
        if (value >= 82 && value < 85) {
            return 5;
        }
        if (value >= 85 && value < 87) {
            return 6;
        }
        return 7;
    }

    static int sumBaseStats(int species) {
        int sum = 0;
        for (int stat = 0; stat < 6; stat++) {
            // Includes byte 0, the average, along with the first five individual stats, but not
            // byte 6.
            sum += GameState2.baseStats[species * 7 + stat];
        }
        return sum;
    }

    private static void loadPartyMember(int sectionIndex, int partyIndex) {
        GameState2.slotNames[sectionIndex] = GameActions.nextSeed();
        GameState2.slotEntryCounts[sectionIndex] = GameActions.nextCount();
        // The count from the first nextCount call is overwritten; the second call also advances
        // the generator and its result is kept within 0..30.
        GameState2.slotEntryCounts[sectionIndex] = clamp(GameActions.nextCount(), 0, 30);
        // Bytes 24..27 each pack two 4-bit values; partyIndex 0 uses the high nibbles and any
        // other value uses the low ones.
        int packedPrimary = GameState2.rawSlotBytes[24] & 0xff;
        int primaryHigh = packedPrimary >> 4;
        int primaryLow = packedPrimary & 0xf;
        int packedSecondary = GameState2.rawSlotBytes[25] & 0xff;
        int secondaryHigh = packedSecondary >> 4;
        int secondaryLow = packedSecondary & 0xf;
        int packedTertiary = GameState2.rawSlotBytes[26] & 0xff;
        int tertiaryHigh = packedTertiary >> 4;
        int tertiaryLow = packedTertiary & 0xf;
        int packedAccent = GameState2.rawSlotBytes[27] & 0xff;
        int accentHigh = packedAccent >> 4;
        int accentLow = packedAccent & 0xf;
        if (sectionIndex == 0) {
            GameState2.slotTypes[0] = GameState2.rawSlotBytes[30];
            GameState.player1.setIndex(GameState2.slotTypes[0]);
        } else {
            GameState2.slotTypes[1] = GameState2.rawSlotBytes[30];
            GameState.player2.setIndex(GameState2.slotTypes[1]);
        }
        if (partyIndex == 0) {
            GameState2.slotFlags[sectionIndex] = (byte) primaryHigh;
            Glyphs.drawCell(sectionIndex, 19, primaryHigh, secondaryHigh, tertiaryHigh, 19, 19, false,
                    GameState2.pageFlag == 1, accentHigh, 0);
        } else {
            GameState2.slotFlags[sectionIndex] = (byte) primaryLow;
            Glyphs.drawCell(sectionIndex, 19, primaryLow, secondaryLow, tertiaryLow, 19, 19, false,
                    GameState2.pageFlag == 1, accentLow, 0);
        }
        // Only section 1 records both primary nibbles into slotPairs.
        if (sectionIndex == 1) {
            GameState2.slotPairs[0] = (byte) primaryHigh;
            GameState2.slotPairs[1] = (byte) primaryLow;
        }
        loadEntries(sectionIndex);
        // Each stat is drawn uniformly below a different bound, 3 to 8, while stats 6 and 7 both
        // copy byte 28.
        GameState2.slotStats[sectionIndex][0] = (byte) GameActions.randomBelow(3);
        GameState2.slotStats[sectionIndex][1] = (byte) GameActions.randomBelow(4);
        GameState2.slotStats[sectionIndex][2] = (byte) GameActions.randomBelow(8);
        GameState2.slotStats[sectionIndex][3] = (byte) GameActions.randomBelow(5);
        GameState2.slotStats[sectionIndex][4] = (byte) GameActions.randomBelow(6);
        GameState2.slotStats[sectionIndex][5] = (byte) GameActions.randomBelow(7);
        GameState2.slotStats[sectionIndex][6] = GameState2.rawSlotBytes[28];
        GameState2.slotStats[sectionIndex][7] = GameState2.rawSlotBytes[28];
        int uniqueCount = 0;
        // Each distinct look (colours, status, style) is drawn once; entries sharing it reuse its cell.
        byte[][] seen = new byte[30][4];
        for (int entry = 0; entry < 30; entry++) {
            // Each section holds 30 entries of 35 bytes, so section 1 starts at offset 1050.
            int entryOffset = sectionIndex * 1050 + entry * 35;
            int flags = GameState2.entryData[entryOffset + 33] & 0xff;
            byte style = (byte) (flags >> 2 & 3);
            // Colour A falls in 12..15 from bits 6..7 and colour B in 15..18 from bits 4..5; style
            // 2 uses colour A for both.
            byte colorA = (byte) ((flags >> 6 & 3) + 12);
            byte colorB = (byte) ((flags >> 4 & 3) + 15);
            if (style == 2) {
                colorB = colorA;
            }
            int status = getStatusType(entryOffset);
            if (entry == 0) {
                int shade = 6;
                // The first entry also draws a preview cell at index sectionIndex + 2, with a
                // shade of 4 instead of 6 when the chosen primary nibble is 6.
                if (6 == (partyIndex == 0 ? primaryHigh : primaryLow)) {
                    shade = 4;
                }
                Glyphs.drawCell(sectionIndex + 2, shade, shade, shade, shade, colorA, colorB, style == 1,
                        GameState2.pageFlag == 1, accentHigh, status);
            }
            boolean found = false;
            // The search starts at 1, so the look stored at index 0 is never reused and a later
            // entry with the same look draws its own cell.
            for (int previous = 1; previous < uniqueCount; previous++) {
                if (seen[previous][0] == colorB && seen[previous][1] == colorA && seen[previous][2] == status
                        && seen[previous][3] == style) {
                    found = true;
                    // Byte 33 is rewritten from packed flags into a cell index, 6 + sectionIndex *
                    // 30 + unique index; the section's cells therefore run from 6 to 35 or 36 to
                    // 65, and after this pass the byte no longer holds the colour flags.
                    GameState2.entryData[entryOffset + 33] = (byte) (6 + sectionIndex * 30 + previous);
                    break;
                }
            }
            if (!found) {
                seen[uniqueCount][0] = colorB;
                seen[uniqueCount][1] = colorA;
                seen[uniqueCount][2] = (byte) status;
                seen[uniqueCount][3] = style;
                boolean bl = GameState2.pageFlag == 1;
                if (partyIndex == 0) {
                    Glyphs.drawCell(6 + sectionIndex * 30 + uniqueCount, 19, primaryHigh, secondaryHigh,
                            tertiaryHigh, colorA, colorB, style == 1, bl, accentHigh, status);
                } else {
                    Glyphs.drawCell(6 + sectionIndex * 30 + uniqueCount, 19, primaryLow, secondaryLow,
                            tertiaryLow, colorA, colorB, style == 1, bl, accentLow, status);
                }
                GameState2.entryData[entryOffset + 33] = (byte) (6 + sectionIndex * 30 + uniqueCount);
                uniqueCount++;
            }
        }
    }

    public static void initSlotArrays(int sectionIndex) {
        // The count must already be set by countEntries or loadPartyMember, because both order
        // arrays are sized from it.
        int count = GameState2.slotEntryCounts[sectionIndex];
        GameState2.slotOrderA[sectionIndex] = new byte[count];
        GameState2.slotOrderB[sectionIndex] = new byte[count];
        for (byte i = 0; i < count; i++) {
            GameState2.slotOrderA[sectionIndex][i] = i;
            GameState2.slotOrderB[sectionIndex][i] = i;
        }
        if (GameState2.slotLinks == null) {
            GameState2.slotLinks = new byte[12];
        }
        // Each of the two sections owns six link entries; -1 marks each entry as unlinked.
        for (byte i = 0; i < 6; i++) {
            GameState2.slotLinks[i + sectionIndex * 6] = -1;
        }
        byte[] bArray = GameState2.slotStates;
        GameState2.slotCounts[sectionIndex] = 3;
        bArray[sectionIndex] = 3;
    }

    private static int getStatusType(int entryOffset) {
        int type = 0;
        int setBits = 0;
        // Three or more of the low five status bits set always gives type 1, ahead of the
        // single-bit checks.
        for (int bit = 0; bit < 5; bit++) {
            if ((GameState2.entryData[entryOffset + 32] >> bit & 1) != 0) {
                setBits++;
            }
        }
        if (setBits >= 3) {
            return 1;
        }
        // With fewer than three bits set, the checks go in the order 0x02, 0x10, 0x04, 0x20; bit
        // 0x20 is tested here although the count above only covers bits 0..4.
        if ((GameState2.entryData[entryOffset + 32] & 2) != 0) {
            type = 3;
        } else if ((GameState2.entryData[entryOffset + 32] & 0x10) != 0) {
            type = 4;
        } else if ((GameState2.entryData[entryOffset + 32] & 4) != 0) {
            type = 2;
        } else if ((GameState2.entryData[entryOffset + 32] & 0x20) != 0) {
            type = 5;
        }
        return type;
    }

    static String getSpeciesName(int speciesIndex) {
        int offset = 206 + speciesIndex * 12;
        short nameId = readShortBE(GameState2.romData, offset);
        offset += 2;
        byte nameVariant = GameState2.romData[offset];
        String text = readText(speciesIndex);
        return text.length() == 0 ? GameActions.buildName(nameId, nameVariant) : text;
    }

    static void mChain(int slotIndex, int speciesIndex, int partyIndex) {
        // Species 204 takes its data from rawSlotBytes, and -1 only reloads the pending page when
        // one exists.
        if (speciesIndex == 204) {
            loadPartyMember(slotIndex, partyIndex);
            return;
        }
        if (speciesIndex == -1) {
            if (GameState2.pendingList != null && GameState2.pendingList.length != 0) {
                loadPage(GameState2.currentSlot);
            }
            return;
        }
        // countEntries has to run before initSlotArrays, which sizes its arrays from the entry
        // count.
        countEntries(slotIndex, speciesIndex);
        initSlotArrays(slotIndex);
        // Species records are 12 bytes each, starting at offset 206.
        int offset = 206 + speciesIndex * 12;
        short nameId = readShortBE(GameState2.romData, offset);
        offset += 2;
        byte nameVariant = GameState2.romData[offset++];
        String text = readText(speciesIndex);
        GameState2.slotNames[slotIndex] = text.length() == 0 ? GameActions.buildName(nameId, nameVariant) : text;
        // This skips the three name bytes at record offsets 3..5; the packed nibbles are at 6..9,
        // the type at 10 and skill bits at 11.
        offset += 3;
        int packedPrimary = GameState2.romData[offset++] & 0xff;
        int primaryHigh = packedPrimary >> 4;
        int primaryLow = packedPrimary & 0xf;
        int packedSecondary = GameState2.romData[offset++] & 0xff;
        int secondaryHigh = packedSecondary >> 4;
        int secondaryLow = packedSecondary & 0xf;
        int packedTertiary = GameState2.romData[offset++] & 0xff;
        int tertiaryHigh = packedTertiary >> 4;
        int tertiaryLow = packedTertiary & 0xf;
        int packedAccent = GameState2.romData[offset++] & 0xff;
        int accentHigh = packedAccent >> 4;
        int accentLow = packedAccent & 0xf;
        if (slotIndex == 0 && partyIndex == 0) {
            GameState2.activeSide = primaryHigh;
        }
        int typeIndex = getTypeAt(speciesIndex);
        if (slotIndex == 0) {
            // A type of 255 from getTypeAt means the type byte in the species record is used
            // instead.
            GameState2.slotTypes[0] = typeIndex == 255 ? (int) GameState2.romData[offset] : typeIndex;
            GameState.player1.setIndex(GameState2.slotTypes[0]);
        } else {
            GameState2.slotTypes[1] = typeIndex == 255 ? (int) GameState2.romData[offset] : typeIndex;
            GameState.player2.setIndex(GameState2.slotTypes[1]);
        }
        offset++;
        int baseColor = 19;
        // Bits 3 and up of extraMask pick a base colour rule, and a few listed species are exempt
        // from it.
        if (GameState2.extraMask >> 3 == 2) {
            baseColor = speciesIndex != 53 && speciesIndex != 51 ? 13 : 19;
        } else if (GameState2.extraMask >> 3 == 3) {
            baseColor = speciesIndex == 37 ? 19 : 13;
        } else if (GameState2.extraMask >> 3 == 4) {
            baseColor = speciesIndex != 66 && speciesIndex != 70 && speciesIndex != 71 && speciesIndex != 72 ? 14 : 13;
        }
        if (partyIndex == 0) {
            GameState2.slotFlags[slotIndex] = (byte) primaryHigh;
            Glyphs.drawCell(slotIndex, 19, primaryHigh, secondaryHigh, tertiaryHigh, baseColor, 19, false,
                    GameState2.pageFlag == 1, accentHigh, 0);
        } else {
            GameState2.slotFlags[slotIndex] = (byte) primaryLow;
            Glyphs.drawCell(slotIndex, 19, primaryLow, secondaryLow, tertiaryLow, baseColor, 19, false,
                    GameState2.pageFlag == 1, accentLow, 0);
        }
        if (slotIndex == 1) {
            GameState2.slotPairs[0] = (byte) primaryHigh;
            GameState2.slotPairs[1] = (byte) primaryLow;
        }
        GameState2.assignSlot(slotIndex, speciesIndex);
        byte skillBits = GameState2.romData[offset];
        GameState2.slotStats[slotIndex][0] = GameState2.baseStats[speciesIndex * 7 + 1];
        GameState2.slotStats[slotIndex][1] = GameState2.baseStats[speciesIndex * 7 + 2];
        GameState2.slotStats[slotIndex][2] = GameState2.baseStats[speciesIndex * 7 + 3];
        GameState2.slotStats[slotIndex][3] = GameState2.baseStats[speciesIndex * 7 + 4];
        GameState2.slotStats[slotIndex][4] = GameState2.baseStats[speciesIndex * 7 + 5];
        GameState2.slotStats[slotIndex][5] = GameState2.baseStats[speciesIndex * 7 + 6];
        // The skill byte splits into two 4-bit stats, e.g. 0x5A gives 5 and 10.
        GameState2.slotStats[slotIndex][6] = (byte) (skillBits >> 4 & 0xf);
        GameState2.slotStats[slotIndex][7] = (byte) (skillBits & 0xf);
        int uniqueCount = 0;
        byte[][] seen = new byte[30][4];
        for (int entry = 0; entry < GameState2.slotEntryCounts[slotIndex]; entry++) {
            int entryOffset = slotIndex * 1050 + entry * 35;
            int recordId = readRecordValue(speciesIndex, entry);
            int flags = GameState2.entryData[entryOffset + 33] & 0xff;
            byte style = (byte) (flags >> 2 & 3);
            byte colorA = (byte) ((flags >> 6 & 3) + 12);
            byte colorB = (byte) ((flags >> 4 & 3) + 15);
            if (style == 2) {
                colorB = colorA;
            }
            int status;
            // An entry whose record id equals targetRecord takes its status from lookupTable[29]
            // instead of its own bits.
            if (recordId == GameState2.targetRecord) {
                status = GameState2.lookupTable[29];
            } else {
                status = getStatusType(entryOffset);
            }
            if (entry == 0) {
                int shade = 6;
                if (6 == (partyIndex == 0 ? primaryHigh : primaryLow)) {
                    shade = 4;
                }
                Glyphs.drawCell(slotIndex + 2, shade, shade, shade, shade, colorA, colorB, style == 1,
                        GameState2.pageFlag == 1, accentHigh, status);
            }
            boolean found = false;
            for (int previous = 1; previous < uniqueCount; previous++) {
                if (seen[previous][0] == colorB && seen[previous][1] == colorA && seen[previous][2] == status
                        && seen[previous][3] == style) {
                    found = true;
                    GameState2.entryData[entryOffset + 33] = (byte) (6 + slotIndex * 30 + previous);
                    break;
                }
            }
            if (!found) {
                seen[uniqueCount][0] = colorB;
                seen[uniqueCount][1] = colorA;
                seen[uniqueCount][2] = (byte) status;
                seen[uniqueCount][3] = style;
                boolean bl = GameState2.pageFlag == 1;
                if (partyIndex == 0) {
                    Glyphs.drawCell(6 + slotIndex * 30 + uniqueCount, 19, primaryHigh, secondaryHigh,
                            tertiaryHigh, colorA, colorB, style == 1, bl, accentHigh, status);
                } else {
                    Glyphs.drawCell(6 + slotIndex * 30 + uniqueCount, 19, primaryLow, secondaryLow,
                            tertiaryLow, colorA, colorB, style == 1, bl, accentLow, status);
                }
                GameState2.entryData[entryOffset + 33] = (byte) (6 + slotIndex * 30 + uniqueCount);
                uniqueCount++;
            }
        }
    }

    static String getSlotLabel(int sectionIndex, int entryIndex) {
        int nameIndex;
        if (sectionIndex == -1) {
            // Section -1 reads from baseNameIds for the current page of ten; the ids are 1-based,
            // hence the - 1.
            nameIndex = adjustDelta(GameState2.baseNameIds[GameState2.currentSlot * 10 + entryIndex] - 1,
                    GameState2.recordCache);
        } else {
            if (sectionIndex == 204) {
                return GameActions.getSpecialName(entryIndex);
            }
            nameIndex = adjustDelta(readRecordValue(sectionIndex, entryIndex), GameState2.recordCache);
        }
        // A cached name, anything other than -1, is used before a name is built from the record.
        if (nameIndex != -1) {
            return readName(nameIndex);
        }
        // Entry records are 14 bytes each, starting at offset 2654.
        int offset;
        if (sectionIndex == -1) {
            // This branch indexes baseNameIds without the currentSlot * 10 page offset used above.
            offset = 2654 + (GameState2.baseNameIds[entryIndex] - 1) * 14;
        } else {
            offset = 2654 + (readRecordValue(sectionIndex, entryIndex) - 1) * 14;
        }
        int nameId = readShortBE(GameState2.romData, offset) & 0xffff;
        offset += 2;
        int packed = GameState2.romData[offset] & 0xff;
        int variant = packed >> 4;
        int owner;
        if (sectionIndex == -1) {
            owner = (GameState2.romData[2654 + 14 * (GameState2.baseNameIds[entryIndex] - 1) + 5] & 0xff) + 83;
        } else if (sectionIndex >= 83) {
            owner = (GameState2.romData[2654 + 14 * (readRecordValue(sectionIndex, entryIndex) - 1) + 5] & 0xff)
                    + 83;
        } else {
            owner = sectionIndex;
        }
        // An owner at or below 203 without its valid flag adds the high nibble to nameId and
        // switches to the low nibble as the variant.
        if (owner < 204 && !GameState2.validFlags[owner]) {
            nameId += variant;
            variant = packed & 0xf;
        }
        return GameActions.buildName(nameId, variant);
    }

    static int findLearnLevel(int sectionIndex) {
        if (GameState2.skillLoaded < 15 && GameState2.pickupEmpty > 5) {
            // The sectionIndex adjustment only happens when skillLoaded is below 15 and
            // pickupEmpty is above 5.
            sectionIndex = sectionIndex + (sectionIndex + 1) / 8 - 1;
        }
        for (int level = 10; level >= 0; level--) {
            // Each section spans 21 records of 14 bytes; the flag nibble read is at byte 4 of each
            // record.
            int offset = 2654 + (sectionIndex * 21 + level) * 14;
            offset += 2;
            offset += 2;
            if ((byte) (GameState2.romData[offset] & 0xf) == 4) {
                return level;
            }
        }
        // When no level from 10 down to 0 has the flag value 4, 8 is returned.
        return 8;
    }
}
