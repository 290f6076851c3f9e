public final class GameRenderer extends GameState2
{

    public static boolean applyMove(int y, int x1, int x2)
    {
        // A move whose first and last arguments are equal is refused before isValidMove is
        // consulted, so it always returns false.
        if(y != x2 && GameState2.isValidMove(y, x1, x2))
        {
            // A y of -1 selects removeName on x1 alone; any other y removes the entry at (y, x1).
            if(y == -1)
                removeName(x1);
            else
                removeEntry(y, x1);
            return true;
        } else
        {
            return false;
        }
    }

    // Derives the dependent stats of one row from its base stats; mode 0 scales some of them down.
    public static void computeRow(int offset, int mode)
    {
        byte stat0 = GameState2.stats[offset];
        byte stat1 = GameState2.stats[offset + 1];
        byte stat2 = GameState2.stats[offset + 2];
        byte stat7 = GameState2.stats[offset + 7];
        byte stat12 = GameState2.stats[offset + 12];
        byte stat10 = GameState2.stats[offset + 10];
        // When stat0 and stat1 are equal this is false, so ties take the second branch of stat4,
        // stat14 and stat17.
        boolean stat0Higher = stat0 > stat1;
        // stat9 is computed first because stat3, stat8, stat17, stat18, stat19, stat20 and stat21
        // all read it.
        int stat9 = StatFormulas.computeStat9(stat7, stat0, stat1, mode);
        int stat3 = StatFormulas.computeStat3(stat2, stat0, stat9);
        int stat5 = StatFormulas.computeStat5(stat0, stat2, stat10, mode);
        int stat11 = StatFormulas.computeStat11(stat10, stat12, mode);
        int stat13 = StatFormulas.computeStat13(stat12, stat10, stat7, mode);
        int stat8 = StatFormulas.computeStat8(stat7, stat9, mode);
        int stat15 = (stat10 * 2) / 3 + stat7 / 3;
        int stat16 = mode == 0 ? (((stat1 * 2) / 3 + stat7 / 3) / 2) : (2 * stat1) / 3 + stat7 / 3;
        int stat18 = mode == 0 ? (stat1 / 2 + stat7 / 3 + stat9 / 6) / 2 : stat1 / 2 + stat7 / 3 + stat9 / 6;
        // The +5 before dividing by 10 rounds to nearest for non-negative sums; for example a sum
        // of 47 becomes 52 and then 5.
        int stat4 = stat0Higher ? stat2 * 8 + stat12 + stat13 * 5 - 2 * stat0 - 2 * stat7 + 5 : stat0 * 6 + stat2 * 6 + stat12 * 4 - stat10 - stat7 * 5 + 5;
        stat4 /= 10;
        // This reads stat4 after its division, so stat4 must be scaled before this line.
        int stat14 = stat0Higher ? stat4 * 5 + stat7 * 6 + stat13 * 3 + stat10 * 4 - stat0 * 8 + 5 : stat4 * 5 + stat7 * 6 + stat13 * 3 - 2 * stat10 - 2 * stat1 + 5;
        stat14 /= 10;
        int stat6 = mode == 0 ? (stat15 * 14 - stat2 - 3 * stat7 + 5) / 20 : (stat15 * 7 + stat10 * 6 + stat2 - stat7 * 4 + 5) / 10;
        int stat17 = stat0Higher ? (stat5 * 2 + stat3 * 4 + stat4 * 8 - stat13 * 4 + 5) / 10 : mode == 0 ? (stat13 + stat7 * 6 + stat9 * 3 + 5) / 10 : (stat13 * 10 + stat1 * 4 + stat10 * 4 - stat7 * 8 + 5) / 10;
        int stat21 = stat10 * 4 + stat9 * 6 + 5;
        int stat19 = stat1 * 6 + stat9 * 6 - stat7 * 2 + 5;
        int stat20 = stat0 * 2 + stat9 * 4 + stat7 * 4 + 5;
        // Mode 0 divides by 10 and other modes by 20, so for equal inputs a non-zero mode yields
        // about half.
        if(mode == 0)
        {
            stat21 /= 10;
            stat19 /= 10;
            stat20 /= 10;
        } else
        {
            stat21 /= 20;
            stat19 /= 20;
            stat20 /= 20;
        }
        GameState2.stats[offset + 8] = clampStat(stat8);
        GameState2.stats[offset + 3] = clampStat(stat3);
        GameState2.stats[offset + 5] = clampStat(stat5);
        GameState2.stats[offset + 9] = clampStat(stat9);
        GameState2.stats[offset + 11] = clampStat(stat11);
        GameState2.stats[offset + 13] = clampStat(stat13);
        GameState2.stats[offset + 4] = clampStat(stat4);
        GameState2.stats[offset + 6] = clampStat(stat6);
        GameState2.stats[offset + 21] = clampStat(stat21);
        GameState2.stats[offset + 15] = clampStat(stat15);
        GameState2.stats[offset + 18] = clampStat(stat18);
        GameState2.stats[offset + 16] = clampStat(stat16);
        GameState2.stats[offset + 14] = clampStat(stat14);
        GameState2.stats[offset + 17] = clampStat(stat17);
        // Writing offset + 21 a second time stores the same value again.
        GameState2.stats[offset + 21] = clampStat(stat21);
        GameState2.stats[offset + 19] = clampStat(stat19);
        GameState2.stats[offset + 20] = clampStat(stat20);
    }

    // Caps a stat at 99 and narrows it to a byte.
    private static byte clampStat(int value)
    {
        // Only the upper bound is applied: values below zero pass through unchanged, and the byte
        // cast keeps only the low eight bits.
        return (byte)(value > 99 ? 99 : value);
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
