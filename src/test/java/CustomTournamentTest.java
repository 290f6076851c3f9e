import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The custom tournament (101 item 2 → 1101 item 0, gameMode 8, lastAction 11): New, the team on
 * 103, the entrants drawn on 760, the overview 751 and hub 752; a played match goes into the
 * group table with the other matches of the round; the save of options 502 brings back the same
 * round through Continue on 110 after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomTournamentTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    @Test
    public void tournamentRoundAndContinue() throws Exception {
        Competition.toScreen110(0);
        assertEquals(8, Emulator.state("gameMode2"));
        assertEquals(11, Emulator.state("lastAction"));
        int team = Competition.newToDraw();
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(760, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(751, 3000);
        int count = Emulator.state("pageSize");
        short[] cards = (short[]) Emulator.get("GameState2", "activeCards");
        int mine = Emulator.state("eaIndex");
        assertEquals("the player's team is an entrant", team, cards[mine]);
        for (int i = 0; i < count; i++) {
            assertTrue(cards[i] >= 0);
            for (int j = 0; j < i; j++) {
                assertTrue("each entrant once", cards[i] != cards[j]);
            }
        }
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(752, 3000);

        // Hub option 0 plays the next match: won 3-0.
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(104, 3000);
        int opponent = ((int[]) Emulator.get("GameState2", "gridCounts"))[1];
        int round = Emulator.state("dYIndex");
        Competition.playToMatch();
        Competition.finishMatch(3, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 5000);
        assertEquals(3, Competition.row(mine)[1]);
        assertEquals(3, Competition.row(mine)[6]);
        assertEquals(0, Competition.row(opponent)[1]);
        assertEquals(1, Competition.row(opponent)[4]);
        for (int i = 0; i < count; i++) {
            byte[] r = Competition.row(i);
            assertEquals("entrant " + i + " played once", 1, r[2] + r[3] + r[4]);
        }
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(752, 3000);

        // Options 502, row 3: save (Yes is the left answer).
        Thread.sleep(300);
        Emulator.toRow(4);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(502, 3000);
        Emulator.toRow(3);
        Emulator.press(Emulator.FIRE);
        assertNotNull(Emulator.get("GameState2", "errorMessage"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertNull(Emulator.get("GameState2", "errorMessage"));
        short[] saved = (short[]) ((short[]) Emulator.get("GameState2", "activeCards")).clone();

        // After a restart, Continue on 110 brings back the same round of the same tournament.
        Emulator.restart();
        Emulator.toMainMenu();
        Competition.toScreen110(0);
        assertTrue("a save exists", ((Boolean) Emulator.get("GameState2", "isBlocked")).booleanValue());
        // New over a save asks first (texts 544 and 550); No keeps the save.
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.call("GameState2", "getStringAt", 544) + " " + Emulator.call("GameState2", "getStringAt", 550),
                Emulator.get("GameState2", "errorMessage"));
        Emulator.press(Emulator.FIRE);
        assertNull(Emulator.get("GameState2", "errorMessage"));
        assertEquals(110, Competition.screen());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(752, 3000);
        assertEquals(round, Emulator.state("dYIndex"));
        assertEquals(mine, Emulator.state("eaIndex"));
        short[] back = (short[]) Emulator.get("GameState2", "activeCards");
        for (int i = 0; i < count; i++) {
            assertEquals(saved[i], back[i]);
        }
        assertEquals(3, Competition.row(mine)[1]);
        assertEquals(1, Competition.row(opponent)[4]);

        // The last group stage (6): the last 16 pair each group's winner with another group's runner-up.
        Emulator.set("GameState2", "dYIndex", 5);
        Thread.sleep(300);
        Emulator.toRow(0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(104, 5000);
        Competition.playToMatch();
        Competition.finishMatch(3, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(114, 5000);
        short[] bracket = (short[]) Emulator.get("GameState2", "mShorts");
        for (int i = 0; i < 16; i += 2) {
            assertTrue("pair " + i / 2 + " joins two groups", bracket[i] >= 0 && bracket[i] / 4 != bracket[i + 1] / 4);
        }
    }

    /**
     * Twelve entrants in three groups of four (formationType 1, set on 760): from the last group
     * stage (6) and the bracket stage 7, the quarter-finals and semi-finals (two legs each) and the
     * final are played, all won, and the hub's next Play ends the tournament on the trophy 113.
     */
    @Test
    public void twelveEntrantsToTheTrophy() throws Exception {
        Emulator.restart();
        Emulator.toMainMenu();
        Competition.toScreen110(0);
        Emulator.press(Emulator.FIRE);
        if (Emulator.get("GameState2", "errorMessage") != null) {
            // New over the save of the other test: Yes.
            Emulator.press(Emulator.LEFT);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.reachScreen(123, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(102, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(760, 3000);
        Emulator.set("GameState2", "formationType", 1);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(751, 3000);
        assertEquals(12, Emulator.state("pageSize"));
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(752, 3000);
        Emulator.set("GameState2", "dYIndex", 5);
        int matches = 0;
        for (int i = 0; i < 60 && Competition.screen() != 113; i++) {
            int before = Competition.screen();
            if (before == 752) {
                Emulator.toRow(0);
            }
            Emulator.press(Emulator.FIRE);
            for (int t = 0; t < 40 && Competition.screen() == before; t++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
            if (Competition.screen() == 104) {
                Competition.playToMatch();
                Competition.finishMatch(9, 0);
                matches++;
            }
        }
        assertEquals(113, Competition.screen());
        assertEquals("the last group match, two quarter-final and two semi-final legs, the final", 6, matches);
        for (int i = 0; i < 4 && Competition.screen() != 101; i++) {
            Thread.sleep(300);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForScreen(101, 3000);
    }

    /**
     * 103 walks the first five pages in the custom tournament, the kinds that 760 draws: 1 from the
     * first page wraps to the fifth (column 32, kind 3), whose team and OK on 760 start the tournament.
     */
    @Test
    public void teamOfTheLastPageStartsTheTournament() throws Exception {
        Competition.toScreen110(0);
        Competition.newToDraw();
        Emulator.press(Emulator.ONE);
        assertEquals(32, Emulator.state("cursorCol"));
        int team = ((int[]) Emulator.get("GameState2", "gridCounts"))[0];
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(760, 3000);
        assertEquals(3, Emulator.state("formationType"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(751, 3000);
        assertEquals(team, ((short[]) Emulator.get("GameState2", "activeCards"))[Emulator.state("eaIndex")]);
        Emulator.restart();
        Emulator.toMainMenu();
    }
}
