import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cup of the tournament menu (101 item 2 → 1101 item 1 → 110): Back makes no save; New draws
 * the 32 teams into groups of four, the user's group match is played, the table counts it and the
 * other matches of the round, and the next round pairs the next group opponent; Continue after a
 * restart brings that round back; the trophy goes into the cabinet (options 120 → 125), which
 * showed no winner before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CupTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    /** From 101, the trophy cabinet's entry 9 (special cup): its trophy's palette, 1 when not won. */
    private static int cabinetPalette() throws Exception {
        Emulator.toRow(7);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(120, 3000);
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(125, 3000);
        for (int i = 0; i < 11 && Emulator.state("detailIndex") != 9; i++) {
            Emulator.press(Emulator.LEFT);
        }
        Thread.sleep(300);
        Object trophy = Emulator.get("GameState2", "currentMenu");
        Object sheet = trophy.getClass().getField("model").get(trophy);
        int palette = sheet.getClass().getField("currentPalette").getInt(sheet);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(120, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(101, 3000);
        return palette;
    }

    /**
     * Whether the fixtures 115/116 are laid out under "Group" headers (and the group stage's
     * title): a frame moves cECount from scrollY by 15 a row and 28 a header, then scrollY by one.
     */
    private static boolean groupHeaders() throws Exception {
        final int[] extra = new int[1];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                int rows = Emulator.state("rowCount");
                extra[0] = Emulator.state("cECount") - Emulator.state("scrollY") - 1 - 15 * rows;
                return extra[0] == 0 || extra[0] == 28 * ((rows + 1) / 2);
            }
        }, 3000);
        return extra[0] != 0;
    }

    @Test
    public void cupFromTheStart() throws Exception {
        assertEquals("the cabinet shows no winner yet", 1, cabinetPalette());
        Competition.toScreen110(1);
        assertEquals(1, Emulator.state("lastAction"));
        assertEquals(1, Emulator.state("gameMode2"));
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(1101, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(101, 3000);
        Competition.toScreen110(1);
        assertFalse("Back on 110 created no save", ((Boolean) Emulator.get("GameState2", "isBlocked")).booleanValue());
        // Continue with no save stays on 110.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(110, Competition.screen());
        Emulator.press(Emulator.UP);

        // New: the description 123, the rules 102, the draw on 103.
        int team = Competition.newToDraw();
        assertEquals(32, Emulator.state("pageSize"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 5000);

        short[] cards = (short[]) Emulator.get("GameState2", "activeCards");
        int mine = Emulator.state("eaIndex");
        assertEquals("the picked team is drawn into a slot", team, cards[mine]);
        for (int i = 0; i < 32; i++) {
            assertTrue(cards[i] >= 0);
            for (int j = 0; j < i; j++) {
                assertTrue("each team once", cards[i] != cards[j]);
            }
        }
        // Round 0 of the group of four pairs neighbouring slots.
        int opponent = ((int[]) Emulator.get("GameState2", "gridCounts"))[1];
        assertEquals(mine ^ 1, opponent);
        assertEquals(0, Emulator.state("dYIndex"));

        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(116, 3000);
        Competition.playToMatch();
        Competition.finishMatch(2, 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(115, 5000);

        assertEquals(1, Emulator.state("dYIndex"));
        assertEquals("3 points for the win", 3, Competition.row(mine)[1]);
        assertEquals(1, Competition.row(mine)[2]);
        assertEquals("goal difference +1", 1, Competition.row(mine)[6]);
        assertEquals(0, Competition.row(opponent)[1]);
        assertEquals(1, Competition.row(opponent)[4]);
        // The other matches of the round are computed: every team has played once.
        for (int i = 0; i < 32; i++) {
            byte[] r = Competition.row(i);
            assertEquals("slot " + i, 1, r[2] + r[3] + r[4]);
        }

        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 5000);
        // Round 1 pairs across the group of four (slot ± 2).
        int next = ((int[]) Emulator.get("GameState2", "gridCounts"))[1];
        assertEquals(((mine % 4) / 2 == 0) ? mine + 2 : mine - 2, next);

        // Back to the menus; after a restart, Continue on 110 brings back the same round.
        Thread.sleep(300);
        Emulator.press(Emulator.RSK);
        Emulator.waitForScreen(101, 3000);
        Emulator.restart();
        Emulator.toMainMenu();
        Competition.toScreen110(1);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 3000);
        assertEquals(1, Emulator.state("dYIndex"));
        assertEquals(mine, Emulator.state("eaIndex"));
        assertEquals(next, ((int[]) Emulator.get("GameState2", "gridCounts"))[1]);

        // The last two group rounds and the four knock-out rounds (from the bracket, 126 after
        // the groups), all won 5-0, end on the trophy 113, which goes into the cabinet
        // (entry 9, the special cup) with the player's team.
        for (int match = 0; match < 6 && Competition.screen() == 114; match++) {
            Thread.sleep(300);
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(116, 3000);
            // The knock-out rounds' fixtures have the round's title and no group headers.
            assertEquals(match < 2, groupHeaders());
            Competition.playToMatch();
            if (match == 2) {
                // The first knock-out, still 0-0 with the second half's clock moved to minute 90:
                // the program ends it and, drawn, it goes to the shoot-out (then it is won 5-0).
                Emulator.set("GameState2", "difficulty", 2);
                Emulator.set("GameState2", "sessionTime", Long.valueOf(Emulator.state("timeLimitMs")));
                QuickMatchTest.playUntil("full time", new Emulator.Condition() {
                    public boolean holds() throws Exception {
                        return Emulator.state("difficulty") == 99 || Emulator.state("gameState") == 5;
                    }
                }, 40000);
                assertEquals("the drawn knock-out goes to the shoot-out", 99, Emulator.state("difficulty"));
            }
            Competition.finishMatch(5, 0);
            for (int i = 0; i < 4 && Competition.screen() != 114 && Competition.screen() != 113; i++) {
                Emulator.press(Emulator.FIRE);
                Thread.sleep(400);
            }
            if (match == 1) {
                assertEquals("the knock-outs start after three group rounds", 3, Emulator.state("dYIndex"));
                short[] bracket = (short[]) Emulator.get("GameState2", "mShorts");
                boolean in = false;
                for (int i = 0; i < 16; i++) {
                    in |= bracket[i] == mine;
                }
                assertTrue("the group winner is in the bracket", in);
            }
        }
        // After the final, OK on 114 ends the cup.
        assertEquals(7, Emulator.state("dYIndex"));
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(113, 3000);
        byte[] cabinet = (byte[]) Emulator.get("GameState2", "slotColumns");
        assertEquals(1, cabinet[27]);
        assertEquals(team, (cabinet[28] & 0xff) | (cabinet[29] << 8));
        // The trophy screen draws and OK leaves it; the cabinet is kept over a restart and shows
        // the winner (the trophy in its own palette, flagTable[pointTable[9]] = 0).
        for (int i = 0; i < 3 && Competition.screen() != 101; i++) {
            Thread.sleep(300);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForScreen(101, 3000);
        Emulator.restart();
        Emulator.toMainMenu();
        assertEquals(0, cabinetPalette());
    }

    /**
     * The two-leg cup (101 item 5 → 137 item 1 → 129 item 2, lastAction 3), the first cup after a
     * start: New draws 32 distinct clubs; the group legs run 0, 1, 2, 2r, 1r, 0r (here from 2r
     * on), and the knock-out is drawn after the last leg, from the final group tables.
     */
    @Test
    public void twoLegCupAfterAStart() throws Exception {
        Emulator.restart();
        Emulator.toMainMenu();
        Emulator.toRow(5);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(137, 3000);
        Emulator.toRow(1);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(129, 3000);
        Emulator.toRow(2);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(110, 3000);
        assertEquals(3, Emulator.state("lastAction"));
        int team = Competition.newToDraw();
        // OK places the team in the first empty slot; the left soft key draws the others, then starts.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LSK);
        Emulator.press(Emulator.LSK);
        Emulator.waitForScreen(114, 5000);
        short[] cards = (short[]) Emulator.get("GameState2", "activeCards");
        assertEquals(team, cards[Emulator.state("eaIndex")]);
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < i; j++) {
                assertTrue("each team once", cards[i] != cards[j]);
            }
            // The club cup holds the clubs of the grid's columns 32..79 (83..196).
            assertTrue("a club", cards[i] >= 83 && cards[i] <= 196);
        }
        Emulator.set("GameState2", "dYIndex", 2);
        Emulator.set("GameState2", "needsRefresh", true);
        for (int leg = 0; leg < 3; leg++) {
            Thread.sleep(300);
            Emulator.press(Emulator.FIRE);
            Emulator.waitForScreen(116, 3000);
            Competition.playToMatch();
            Competition.finishMatch(5, 0);
            for (int i = 0; i < 4 && Competition.screen() != 114; i++) {
                Emulator.press(Emulator.FIRE);
                Thread.sleep(400);
            }
            short[] bracket = (short[]) Emulator.get("GameState2", "mShorts");
            if (leg == 0) {
                assertEquals("no knock-out draw after leg 2r", -1, bracket[0]);
            }
        }
        assertEquals(3, Emulator.state("dYIndex"));
        short[] bracket = (short[]) Emulator.get("GameState2", "mShorts");
        for (int g = 0; g < 8; g++) {
            int[] order = (int[]) Emulator.call("GameActions", "rankSlots", g * 4, 4);
            int found = 0;
            for (int i = 0; i < 16; i++) {
                found += bracket[i] == order[0] || bracket[i] == order[1] ? 1 : 0;
            }
            assertEquals("group " + g + "'s top two are drawn", 2, found);
        }
    }
}
