import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A friendly match from main menu 101 through the
 * team pick 103 (a locked team refused), kits 104, rules 102 (the shortest duration), venue 145,
 * tactics 105 and line-up 51 (a swap), the loader (6, 10) and the match (state 4): the pre-match
 * sequence, the kick-off, open play with the clock running and the user's player moving with the
 * keys; a goal of the user's player, its replay and the kick-off after it; half time on 106 and
 * the second half; full time, the result screen 106 (stats view, team switch), the stored won,
 * drawn and lost counters, and main menu 101.
 */
public class QuickMatchTest {

    static int phase() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "phase")).intValue();
    }

    static int subPhase() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "subPhase")).intValue();
    }

    /**
     * Lets the match run until done holds: fire skips the scenes (but the first, 15, which ends
     * when the camera has panned) and takes the user's set pieces, Back leaves a replay.
     */
    static void playUntil(String what, Emulator.Condition done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.holds()) {
            assertTrue(what + " within " + millis + " ms", System.currentTimeMillis() < end);
            int p = phase();
            if (Emulator.state("gameState") == 4 && (p >= 11 && p <= 20 && p != 15 || p >= 1 && p <= 8 && subPhase() >= 5
                    && ((Number) Emulator.get("BattleEngine", "actionSide")).intValue() == 0)) {
                Emulator.press(Emulator.FIRE);
            } else if (Emulator.state("gameState") == 2 && Emulator.state("screenId") == 50) {
                Emulator.press(Emulator.RSK);
            }
            Thread.sleep(200);
        }
    }

    static final Emulator.Condition OPEN_PLAY = new Emulator.Condition() {
        public boolean holds() throws Exception {
            return Emulator.state("gameState") == 4 && phase() == 0 && Emulator.get("Unit", "controlled") != null;
        }
    };

    static Emulator.Condition screen(final int id) {
        return new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state("gameState") == 2 && Emulator.state("screenId") == id;
            }
        };
    }

    @Test
    public void friendlyFromTheMainMenuToTheResult() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);

        // 103: the cursor starts on the first nation; OK picks it as home and the cursor moves on
        // to its neighbour, a locked team, which OK refuses.
        int[] grid = (int[]) Emulator.get("GameState2", "gridCounts");
        // Right and back: the preview follows the cursor and loads the squad of the highlighted team.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        // 3 jumps to the next block of eight (its team previewed) and 1 back: the menus go on past column 8.
        Emulator.press(Emulator.THREE);
        assertEquals(((short[][]) Emulator.get("GameState2", "tileMap"))[0][8], grid[0]);
        Emulator.press(Emulator.ONE);
        assertEquals(0, Emulator.state("cursorCol"));
        Emulator.press(Emulator.FIRE);
        assertEquals(103, Emulator.state("screenId"));
        assertEquals(1, Emulator.state("pickIndex"));
        int home = grid[0];
        int locked = grid[1];
        assertEquals(Boolean.TRUE, Emulator.call("GameActions", "isLocked", locked));
        Emulator.press(Emulator.FIRE);
        assertEquals("a locked team is refused", 103, Emulator.state("screenId"));
        assertEquals(1, Emulator.state("pickIndex"));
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
        Emulator.reachScreen(105, 3000);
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
        byte[] record = ((byte[]) Emulator.get("GameState2", "resultCounts")).clone();
        playUntil("open play", OPEN_PLAY, 40000);
        playUntil("the clock", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state("cyCount") >= 3;
            }
        }, 10000);
        assertEquals(1, Emulator.state("difficulty"));
        java.lang.reflect.Field x = Emulator.type("Car").getDeclaredField("worldX");
        java.lang.reflect.Field y = Emulator.type("Car").getDeclaredField("worldY");
        x.setAccessible(true);
        y.setAccessible(true);
        int clock = Emulator.state("cyCount");
        boolean ran = false;
        // A stoppage during the run puts the players back: then again.
        for (int i = 0; i < 3 && !ran; i++) {
            playUntil("open play", OPEN_PLAY, 30000);
            Object player = Emulator.get("Unit", "controlled");
            int before = x.getInt(player);
            Emulator.hold(Emulator.RIGHT, 800);
            ran = x.getInt(player) > before || Emulator.get("Unit", "controlled") != player;
        }
        assertTrue("the user's player ran right", ran);
        assertTrue("the match clock runs", Emulator.state("cyCount") > clock);

        // A goal: the user's player, put with the ball in front of the goal his team attacks (+x),
        // shoots with 0 (the keeper may save: then again). The goal (phase 1), the celebration and
        // the replay (50, left with Back) lead to the other team's kick-off and open play.
        Object homeTeam = Emulator.get("BattleEngine", "currentArmy");
        java.lang.reflect.Field goals = homeTeam.getClass().getField("actionCount");
        for (int shot = 0; goals.getInt(homeTeam) == 0; shot++) {
            assertTrue("a goal within 8 shots", shot < 8);
            playUntil("open play", OPEN_PLAY, 30000);
            Object player = Emulator.get("Unit", "controlled");
            Emulator.set("Unit", "holder", null);
            x.setInt(player, 480 << 8);
            y.setInt(player, 0);
            Emulator.call("Car", "resetPosition", 482 << 8, 0);
            if (shot >= 2) {
                // Saved twice: the keeper is moved to the half-way line for this shot.
                Object opponents = Emulator.get("BattleEngine", "active");
                x.setInt(((Object[]) opponents.getClass().getField("units").get(opponents))[0], 0);
            }
            Thread.sleep(200);
            if (Emulator.get("Unit", "holder") == player) {
                Emulator.press(Emulator.ZERO);
            }
            Thread.sleep(2000);
        }
        playUntil("the replay", screen(50), 20000);
        playUntil("the kick-off after the goal", OPEN_PLAY, 20000);
        assertEquals(1, goals.getInt(homeTeam));
        assertEquals(1, ((Number) Emulator.get("BattleEngine", "actionSide")).intValue());

        // Half time (the clock moved near the 45th minute): 106 switches the ends, and OK starts
        // the second half with the other team's kick-off.
        long limit = Emulator.state("timeLimitMs");
        Emulator.set("GameState2", "sessionTime", Long.valueOf(limit * 44 / 90));
        playUntil("half time", screen(106), 30000);
        assertEquals(Boolean.TRUE, Emulator.get("GameState2", "isRotating"));
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        playUntil("the second half", OPEN_PLAY, 20000);
        assertEquals(2, Emulator.state("difficulty"));
        assertEquals(1, ((Number) Emulator.get("BattleEngine", "activeSide")).intValue());

        // Full time (the clock moved near the 90th minute): the after-match loader (5) opens 106.
        Emulator.set("GameState2", "sessionTime", Long.valueOf(limit * 89 / 90));
        playUntil("full time", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state("gameState") == 5;
            }
        }, 40000);
        Emulator.waitForScreen(106, 10000);
        assertEquals(Boolean.FALSE, Emulator.get("GameState2", "isRotating"));
        Thread.sleep(500);
        // 106: * toggles the stats view, right switches its team; OK records the result, then 101.
        Emulator.press(Emulator.STAR);
        assertEquals(Boolean.TRUE, Emulator.get("GameState2", "drawSplit"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.state("eiIndex"));
        Emulator.press(Emulator.STAR);
        assertEquals(Boolean.FALSE, Emulator.get("GameState2", "drawSplit"));
        int conceded = goals.getInt(Emulator.get("BattleEngine", "active"));
        int result = goals.getInt(homeTeam) > conceded ? 0 : goals.getInt(homeTeam) == conceded ? 1 : 2;
        for (int i = 0; i < 3 && Emulator.state("screenId") != 101; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForScreen(101, 3000);
        record[3 * home + result]++;
        assertArrayEquals(record, (byte[]) Emulator.get("GameState2", "resultCounts"));
        Emulator.restart();
        Emulator.toMainMenu();
        assertArrayEquals("the counters are stored", record, (byte[]) Emulator.get("GameState2", "resultCounts"));
    }

    /**
     * A match started from the line-up 51 with the cursor on a bench row plays through
     * a stoppage (the throw-in shows the line-up panel); after it, a second match opens 103 for a
     * fresh pick, where the first OK picks the home team.
     */
    @Test
    public void benchRowStartAndASecondMatch() throws Exception {
        InMatchTest.startFriendly(14);
        Emulator.press(Emulator.FIRE);
        InMatchTest.playUntil(0, 0);
        InMatchTest.throwInOff(Emulator.get("Unit", "controlled"));
        InMatchTest.playUntil(0, 0);

        InMatchTest.quitToMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        assertEquals(0, Emulator.state("pickIndex"));
        Emulator.press(Emulator.FIRE);
        assertEquals("the first OK picks the home team", 103, Emulator.state("screenId"));
        assertEquals(1, Emulator.state("pickIndex"));
    }

    /**
     * The custom team 204 (alone on the grid's last page, column 88) has no squad while
     * none is saved (isSaved): OK refuses it, as it refuses a locked team.
     */
    @Test
    public void customTeamIsRefusedWhileNoneIsSaved() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.ONE);
        int[] grid = (int[]) Emulator.get("GameState2", "gridCounts");
        assertEquals(204, grid[0]);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(103, Emulator.state("screenId"));
        assertEquals(0, Emulator.state("pickIndex"));
    }
}
