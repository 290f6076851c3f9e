import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 16 (and the match step, issues 11 and 6): a friendly match from main menu 101 through the
 * team pick 103 (a locked team refused), kits 104, rules 102 (the shortest duration), venue 145,
 * tactics 105 and line-up 51 (a swap), the loader (6, 10) and the match (state 4): the pre-match
 * sequence, the kick-off, open play with the clock running and the user's player moving with the
 * keys.
 */
public class QuickMatchTest {

    static int phase() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "phase")).intValue();
    }

    static int subPhase() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "subPhase")).intValue();
    }

    @Test
    public void friendlyFromTheMainMenuToTheResult() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(103, 3000);
        Thread.sleep(300);

        // 103: the cursor starts on the first nation; OK picks it as home and the cursor moves on
        // to its neighbour, a locked team, which OK refuses.
        int[] grid = (int[]) Emulator.get("GameState2", "gridCounts");
        // Right and back: the preview follows the cursor and loads the squad of the highlighted team.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals(103, Emulator.state("screenId"));
        assertEquals(1, Emulator.state("dNIndex"));
        int home = grid[0];
        int locked = grid[1];
        assertEquals(Boolean.TRUE, Emulator.call("GameActions", "isLocked", locked));
        Emulator.press(Emulator.FIRE);
        assertEquals("a locked team is refused", 103, Emulator.state("screenId"));
        assertEquals(1, Emulator.state("dNIndex"));
        Emulator.press(Emulator.RIGHT);
        int away = grid[1];
        assertNotEquals(locked, away);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(104, 3000);
        assertEquals(home, grid[0]);
        assertEquals(away, grid[1]);
        assertNotNull("the home squad is loaded", ((String[][]) Emulator.get("GameState2", "nameTable"))[0][0]);

        // 104: right cycles the kit.
        Thread.sleep(300);
        int kit = Emulator.state("cellIndex");
        Emulator.press(Emulator.RIGHT);
        assertNotEquals(kit, Emulator.state("cellIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(102, 3000);

        // 102: the duration (row 0) goes to the shortest offered, and the difficulty (row 1)
        // changes.
        Thread.sleep(300);
        assertEquals(0, Emulator.state("activeIndex"));
        while (Emulator.state("difficultyIndex") != 0) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.DOWN);
        int level = Emulator.state("columnCount");
        Emulator.press(Emulator.RIGHT);
        assertEquals((level + 1) % 6, Emulator.state("columnCount"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(145, 3000);
        byte[] durations = (byte[]) Emulator.get("GameState2", "uData");
        assertEquals(durations[0] * 60000L, ((Number) Emulator.get("GameState2", "timeLimitMs")).longValue());

        // 145 venue, 105 tactics.
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(105, 3000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(51, 3000);

        // 51: fire marks row 1, fire on row 2 swaps the two players; LSK starts the match.
        Thread.sleep(300);
        String[] names = ((String[][]) Emulator.get("GameState2", "nameTable"))[0];
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        int marked = Emulator.state("euIndex");
        assertEquals(Emulator.state("activeIndex"), marked);
        Emulator.press(Emulator.DOWN);
        int other = Emulator.state("activeIndex");
        assertNotEquals(marked, other);
        String first = names[marked];
        String second = names[other];
        assertNotEquals(first, second);
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, Emulator.state("euIndex"));
        assertEquals(second, names[marked]);
        assertEquals(first, names[other]);
        Emulator.press(Emulator.LSK);

        // Loading (6), "continue" (10), the match (3 then 4).
        Emulator.waitForState(6, 3000);
        Emulator.waitForState(10, 20000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 3000);

        // The match runs: the pre-match sequence, the kick-off, then open play with the clock
        // going; with a direction held, the user's player runs.
        long end = System.currentTimeMillis() + 40000;
        while (!(phase() == 0 && Emulator.state("cyCount") >= 3 && Emulator.get("Unit", "controlled") != null)) {
            assertTrue("open play within 40 s", System.currentTimeMillis() < end);
            int p = phase();
            if (p >= 11 && p <= 20 || p >= 1 && p <= 7 && subPhase() >= 5
                    && ((Number) Emulator.get("BattleEngine", "actionSide")).intValue() == 0) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(200);
        }
        assertEquals(4, Emulator.state("gameState"));
        assertEquals(1, Emulator.state("difficulty"));
        Object player = Emulator.get("Unit", "controlled");
        java.lang.reflect.Field x = Emulator.type("Car").getDeclaredField("worldX");
        x.setAccessible(true);
        int before = x.getInt(player);
        int clock = Emulator.state("cyCount");
        Emulator.hold(Emulator.RIGHT, 800);
        assertTrue("the user's player ran right", x.getInt(Emulator.get("Unit", "controlled")) > before
                || Emulator.get("Unit", "controlled") != player);
        assertTrue("the match clock runs", Emulator.state("cyCount") > clock);
    }
}
