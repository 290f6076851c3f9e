import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 121-match mode (main menu item 4 → 140 → 103 → hub 141): a match adds its points by the
 * code's formula; name entry 400 refuses empty names, keeps typed ones, and only while both names
 * are empty; the season (cl_sav8) comes back after a restart of the MIDlet through 140.
 */
public class MatchModeTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    private static void toMenuItem(int item) throws Exception {
        Emulator.toRow(item);
        Emulator.press(Emulator.FIRE);
    }

    private static String string(int id) throws Exception {
        return (String) Emulator.call("GameState2", "getStringAt", id);
    }

    @Test
    public void matchNamesAndContinue() throws Exception {
        toMenuItem(4);
        Emulator.waitForScreen(103, 3000);
        assertEquals(5, Emulator.state("gameMode2"));
        assertEquals(8, Emulator.state("lastAction"));
        Thread.sleep(300);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        int team = ((int[]) Emulator.get("GameState2", "gridCounts"))[0];
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(141, 3000);
        assertEquals(team, Emulator.state("activeBase"));
        assertEquals(0, Emulator.state("dYIndex"));

        // Option 0: the first opponent, won 2-0: (3 + 2) * 2 * (division 0 + 2) = 20 points.
        Thread.sleep(300);
        toMenuItem(0);
        Emulator.waitForScreen(104, 3000);
        Competition.playToMatch();
        Competition.finishMatch(2, 0);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(141, 5000);
        assertEquals(1, Emulator.state("dYIndex"));
        assertEquals(20, Emulator.state("efIndex"));
        byte[] scores = (byte[]) Emulator.get("GameState2", "scoreBytes");
        assertEquals(2, scores[0]);
        assertEquals(0, scores[1]);

        // Option 2: name entry. LSK with empty names is refused with message 1013.
        Thread.sleep(300);
        toMenuItem(2);
        Emulator.reachScreen(400, 3000);
        Emulator.press(Emulator.LSK);
        assertEquals(string(1013), Emulator.get("GameState2", "dialogMessage"));
        assertEquals(400, Competition.screen());
        assertEquals("", Emulator.get("GameState2", "musicName"));
        Emulator.set("GameState2", "dialogMessage", null);
        // A character in each field (right cycles it, fire inserts, down switches field).
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Object[] buffers = (Object[]) Emulator.get("GameState2", "bufferArray");
        String first = buffers[0].toString();
        String second = buffers[1].toString();
        assertEquals(1, first.length());
        assertEquals(1, second.length());
        // LSK asks, left picks Yes, fire accepts; OK on 401 keeps the names with the season.
        Emulator.press(Emulator.LSK);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(401, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(141, 3000);

        // After a restart, 140 continues the saved season on 141.
        Emulator.restart();
        Emulator.toMainMenu();
        toMenuItem(4);
        Emulator.waitForScreen(141, 5000);
        assertEquals(first, Emulator.get("GameState2", "musicName"));
        assertEquals(second, Emulator.get("GameState2", "nameB"));
        assertEquals(team, Emulator.state("activeBase"));
        assertEquals(1, Emulator.state("dYIndex"));
        assertEquals(20, Emulator.state("efIndex"));
        // With names set, option 2 only shows message 1013.
        Thread.sleep(300);
        toMenuItem(2);
        Thread.sleep(300);
        assertEquals(141, Competition.screen());
        assertEquals(string(1013), Emulator.get("GameState2", "errorMessage"));
    }
}
