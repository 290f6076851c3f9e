import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The league of two divisions (101 item 5 → 137 item 2 → 129 item 0, lastAction 4): the draw on
 * 103, a round whose user match changes the table by its result while the other matches are
 * computed, Continue after a restart, and the season end, where the seed swap moves two teams of
 * division 1 down and two of division 2 up. The level league (129 item 1, lastAction 5) of the
 * 18-team level (138 item 4): its season of 34 rounds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    /** From 101: the leagues' menu 129 and its entry 'item' (0 two divisions, 1 the levels' 138). */
    static void toLeague(int item) throws Exception {
        Emulator.toRow(5);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(137, 3000);
        Emulator.toRow(2);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(129, 3000);
        Emulator.toRow(item);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void leagueRoundContinueAndSeasonEnd() throws Exception {
        toLeague(0);
        Emulator.waitForScreen(110, 3000);
        assertEquals(4, Emulator.state("lastAction"));
        assertEquals(2, Emulator.state("gameMode2"));
        Thread.sleep(300);
        // The draw: the team under the cursor is picked, placed, and the other slots drawn.
        int team = Competition.newToDraw();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LSK);
        Emulator.press(Emulator.LSK);
        Emulator.waitForScreen(114, 5000);
        int mine = Emulator.state("eaIndex");
        short[] cards = (short[]) Emulator.get("GameState2", "activeCards");
        assertEquals(team, cards[mine]);
        for (int i = 0; i < 32; i++) {
            assertTrue(cards[i] >= 0);
            for (int j = 0; j < i; j++) {
                assertTrue("each team once", cards[i] != cards[j]);
            }
        }
        int opponent = ((int[]) Emulator.get("GameState2", "gridCounts"))[1];
        assertTrue("the opponent is in the same division", (opponent < 16) == (mine < 16) && opponent != mine);

        // Round 0: lost 0-2.
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(116, 3000);
        Competition.playToMatch();
        Competition.finishMatch(0, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(115, 5000);
        assertEquals(1, Emulator.state("dYIndex"));
        assertEquals(0, Competition.row(mine)[1]);
        assertEquals(1, Competition.row(mine)[4]);
        assertEquals(-2, Competition.row(mine)[6]);
        assertEquals(3, Competition.row(opponent)[1]);
        assertEquals(2, Competition.row(opponent)[7]);
        for (int i = 0; i < 32; i++) {
            byte[] r = Competition.row(i);
            assertEquals("slot " + i + " played round 0", 1, r[2] + r[3] + r[4]);
        }
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 5000);

        // Back on 114; after a restart (which prints no stack trace), Continue on 110 brings back
        // round 1 with the same table.
        byte[][] table = new byte[32][];
        for (int i = 0; i < 32; i++) {
            table[i] = Competition.row(i).clone();
        }
        Thread.sleep(300);
        Emulator.press(Emulator.RSK);
        Emulator.waitForScreen(101, 3000);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Emulator.restart();
        } finally {
            System.setErr(stderr);
        }
        assertFalse("no stack trace on a restart", err.toString().contains("RecordStoreNotOpenException"));
        Emulator.toMainMenu();
        toLeague(0);
        Emulator.reachScreen(110, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 3000);
        assertEquals(1, Emulator.state("dYIndex"));
        assertEquals(mine, Emulator.state("eaIndex"));
        for (int i = 0; i < 32; i++) {
            assertArrayEquals("slot " + i, table[i], Competition.row(i));
        }

        // Season end: the rounds up to the last are skipped by the round counter; OK on 114 after
        // the last round ranks both divisions and swaps places 14/15 of division 1 with places
        // 16/17 (the top of division 2).
        short[] before = (short[]) ((short[]) Emulator.get("GameState2", "activeCards")).clone();
        Emulator.set("GameState2", "dYIndex", 15);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(123, 5000);
        assertEquals(0, Emulator.state("dYIndex"));
        int[] places = (int[]) Emulator.get("GameState2", "yCoords");
        short[] after = (short[]) Emulator.get("GameState2", "activeCards");
        assertTrue(places[14] < 16 && places[15] < 16 && places[16] >= 16 && places[17] >= 16);
        assertEquals("relegated", before[places[14]], after[places[17]]);
        assertEquals("promoted", before[places[17]], after[places[14]]);
        assertEquals(before[places[15]], after[places[16]]);
        assertEquals(before[places[16]], after[places[15]]);
    }

    /**
     * The 18-team level: its last round is 33 (two legs of 17), whose other matches are played;
     * after it the season ends, the final place is the one of the table (a 20-0 win from an empty
     * table is first: the trophy 113), and the trophy save carries the level (cl_sav54).
     */
    @Test
    public void levelOf18TeamsPlays34Rounds() throws Exception {
        Emulator.restart();
        Emulator.toMainMenu();
        toLeague(1);
        Emulator.reachScreen(138, 3000);
        Emulator.toRow(4);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(110, 3000);
        assertEquals(5, Emulator.state("lastAction"));
        int team = Competition.newToDraw();
        assertEquals(18, Emulator.state("pageSize"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LSK);
        Emulator.press(Emulator.LSK);
        Emulator.waitForScreen(114, 5000);
        int mine = Emulator.state("eaIndex");
        // 103 and the draw hold the level's clubs, the uTable pair of level 4.
        int[] ranges = (int[]) Emulator.get("GameState2", "uTable");
        short[] cards = (short[]) Emulator.get("GameState2", "activeCards");
        assertEquals(team, cards[mine]);
        for (int i = 0; i < 18; i++) {
            assertTrue("a club of the level", cards[i] >= ranges[8] && cards[i] <= ranges[9]);
        }

        Emulator.set("GameState2", "dYIndex", 33);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(116, 3000);
        Competition.playToMatch();
        Competition.finishMatch(20, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(115, 5000);
        assertEquals(34, Emulator.state("dYIndex"));
        assertEquals(3, Competition.row(mine)[1]);
        for (int i = 0; i < 18; i++) {
            byte[] r = Competition.row(i);
            assertEquals("slot " + i + " played round 33", 1, r[2] + r[3] + r[4]);
        }
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 5000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(113, 5000);
        assertEquals(0, Emulator.state("eyIndex"));
        assertEquals(mine, ((int[]) Emulator.get("GameState2", "yCoords"))[0]);
        assertNull("no trophy save under level 0", Emulator.call("GameState2", "accessRecord", false, null, "cl_sav50"));
        assertNotNull(Emulator.call("GameState2", "accessRecord", false, null, "cl_sav54"));
    }
}
