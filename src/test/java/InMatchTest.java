import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The pause menu 3 of a friendly match (LSK). Its line-up 51 makes three substitutions,
 * which reach the pitch at the next kick-off, and refuses a fourth; its replay 107/50 steps back
 * with 4; a ball the user's player takes over the touch line gives the other side a throw-in, which
 * it takes; its quit question 124 returns to the main menu.
 */
public class InMatchTest {

    static int roster(int slot) throws Exception {
        Object home = Emulator.get("BattleEngine", "currentArmy");
        Field ids = home.getClass().getDeclaredField("rosterIds");
        ids.setAccessible(true);
        return ((int[]) ids.get(home))[slot];
    }

    /** Moves the highlighted row of a list down, one short press at a time, onto the given row. */
    static void toRow(int row) throws Exception {
        for (int i = 0; i < 40 && Emulator.state("activeIndex") != row; i++) {
            Emulator.hold(Emulator.DOWN, 30);
        }
        assertEquals(row, Emulator.state("activeIndex"));
    }

    /** Confirms the match's sequences and the user's kick-offs until the given phase and sub-phase. */
    static void playUntil(int phase, int subPhase) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!(QuickMatchTest.phase() == phase && QuickMatchTest.subPhase() == subPhase && Emulator.state("gameState") == 4)) {
            assertTrue("phase " + phase + " within 40 s", System.currentTimeMillis() < end);
            int p = QuickMatchTest.phase();
            if (p >= 11 && p <= 20 || phase == 0 && p >= 1 && p <= 7 && QuickMatchTest.subPhase() >= 5) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(100);
        }
    }

    /**
     * A friendly from the (re)started MIDlet: main menu item 0, the first team and the next
     * unlocked one, then OK through kits, rules, venue and tactics; on the line-up 51 the cursor
     * goes to the given row and LSK starts the match, which waits on "continue" (state 10).
     */
    static void startFriendly(int lineupRow) throws Exception {
        Emulator.startAtMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        for (int screen : new int[] {104, 102, 145, 105, 51}) {
            Emulator.reachScreen(screen, 3000);
            if (screen == 51) {
                Emulator.toRow(lineupRow);
            }
            Emulator.press(screen == 51 ? Emulator.LSK : Emulator.FIRE);
        }
        Emulator.waitForState(10, 20000);
    }

    /**
     * In open play, puts the ball over the bottom touch line as last touched by the given player
     * (the holder let go), until the throw-in (phase 3) comes.
     */
    static void throwInOff(Object player) throws Exception {
        for (int i = 0; QuickMatchTest.phase() != 3; i++) {
            assertTrue("a throw-in within 3 tries", i < 3);
            playUntil(0, 0);
            Emulator.set("Unit", "holder", null);
            Emulator.set("Unit", "lastToucher", player);
            Emulator.call("Car", "resetPosition", 0, 96000);
            Thread.sleep(500);
        }
    }

    private static int tacklesTried(int side) throws Exception {
        Object[] teams = (Object[]) Emulator.get("BattleEngine", "instances");
        Field units = teams[side].getClass().getField("units");
        int tries = 0;
        for (Object unit : (Object[]) units.get(teams[side])) {
            tries += ((byte[]) unit.getClass().getField("stats").get(unit))[10];
        }
        return tries;
    }

    @Test
    public void substitutionsReplayAndQuitFromThePauseMenu() throws Exception {
        startFriendly(0);
        Emulator.press(Emulator.FIRE);

        // At the first kick-off, pause, and on the line-up (item 1) send on bench players 11, 12
        // and 13 for 5, 6 and 7; a fourth, 14 for 8, is refused.
        playUntil(2, 5);
        pauseMenuItem(1);
        Emulator.waitForScreen(51, 3000);
        for (int i = 0; i < 4; i++) {
            toRow(5 + i);
            Emulator.press(Emulator.FIRE);
            toRow(11 + i);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.press(Emulator.RSK);
        Emulator.waitForScreen(3, 3000);
        Emulator.press(Emulator.FIRE);
        playUntil(0, 0);
        for (int i = 0; i < 3; i++) {
            assertEquals("the substitute is on the pitch", 11 + i, roster(5 + i));
        }
        assertEquals("a fourth substitution is refused", 8, roster(8));
        assertEquals(0, ((byte[]) Emulator.get("GameState2", "itemCounts"))[0]);

        // Replay (item 3 in open play): 6 steps forward, 4 back, Back returns to the match.
        Emulator.waitFor(QuickMatchTest.OPEN_PLAY, 30000);
        pauseMenuItem(3);
        Emulator.waitForScreen(50, 3000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        int tick = Emulator.state("currentTick");
        Emulator.press(Emulator.LEFT);
        assertTrue("4 steps the replay back", Emulator.state("currentTick") < tick);
        Emulator.press(Emulator.RSK);
        Emulator.waitForState(4, 3000);

        // A ball out of play: the user's player, put with the ball just inside the bottom touch
        // line, runs over it (8). The other side gets the throw-in (phase 3), takes it with no
        // key pressed, and open play goes on with the ball inside.
        Field x = Emulator.type("Car").getDeclaredField("worldX");
        Field y = Emulator.type("Car").getDeclaredField("worldY");
        x.setAccessible(true);
        y.setAccessible(true);
        for (int i = 0; QuickMatchTest.phase() != 3; i++) {
            assertTrue("a throw-in within 3 tries", i < 3);
            playUntil(0, 0);
            Object player = Emulator.get("Unit", "controlled");
            Emulator.set("Unit", "holder", null);
            y.setInt(player, 332 << 8);
            Emulator.call("Car", "resetPosition", x.getInt(player), 334 << 8);
            Thread.sleep(200);
            if (Emulator.get("Unit", "holder") == player) {
                Emulator.hold(Emulator.DOWN, 600);
            }
        }
        assertEquals(1, ((Number) Emulator.get("BattleEngine", "actionSide")).intValue());
        assertEquals(87552, ((Number) Emulator.get("BattleEngine", "actionY")).intValue());
        Object ball = Emulator.get("Car", "playerCar");
        for (int i = 0; i < 200 && (QuickMatchTest.phase() != 0 || y.getInt(ball) >= 86016); i++) {
            Thread.sleep(100);
        }
        assertEquals("the throw-in is taken", 0, QuickMatchTest.phase());
        assertTrue("the ball is back inside", y.getInt(ball) < 86016);

        quitToMainMenu();
    }

    /**
     * The ball trail (options 120, row 1), turned on from the pause menu (item 4) in the
     * first half, is drawn on into the second half, whose kick-off leads to open play.
     */
    @Test
    public void ballTrailOnIntoTheSecondHalf() throws Exception {
        startFriendly(0);
        Emulator.press(Emulator.FIRE);
        playUntil(0, 0);
        pauseMenuItem(4);
        Emulator.reachScreen(120, 3000);
        toRow(1);
        Emulator.press(Emulator.RIGHT);
        assertEquals(Boolean.TRUE, Emulator.get("GameState2", "isRepeating"));
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(3, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.set("GameState2", "sessionTime", Long.valueOf(Emulator.state("timeLimitMs") * 44L / 90));
        QuickMatchTest.playUntil("half time", QuickMatchTest.screen(106), 30000);
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        QuickMatchTest.playUntil("the second half", QuickMatchTest.OPEN_PLAY, 20000);
        startFriendly(0);
        assertEquals(Boolean.TRUE, Emulator.get("GameState2", "isRepeating"));
        Emulator.press(Emulator.FIRE);
        QuickMatchTest.playUntil("the first half, the option saved on", QuickMatchTest.OPEN_PLAY, 30000);
    }

    private static int intField(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /**
     * The team's rules in a match: a player who presses a dribbler (action 13) aims a step ahead of
     * him, and two starters swapped on the line-up take each other's place with its back line.
     */
    @Test
    public void pressingAndLineUpSwap() throws Exception {
        startFriendly(0);
        Emulator.press(Emulator.FIRE);
        playUntil(0, 0);
        Object controlled = Emulator.get("Unit", "controlled");
        int side = intField(controlled.getClass().getField("team").get(controlled), "side");
        Object[] teams = (Object[]) Emulator.get("BattleEngine", "instances");
        Field unitsField = teams[side].getClass().getField("units");

        // Paused (no match frame runs), a press of unit 5 of the other side, who dribbles.
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(2, 3000);
        Object dribbler = ((Object[]) unitsField.get(teams[1 - side]))[5];
        int action = intField(dribbler, "action");
        dribbler.getClass().getField("action").setInt(dribbler, 13);
        Emulator.set("BattleEngine", "focusX", 100000);
        teams[side].getClass().getMethod("computeTarget", int.class, int.class).invoke(teams[side], 3, 5);
        assertEquals("the press aims a step ahead of the dribbler",
                intField(dribbler, "worldX") + ((Number) Emulator.get("Unit", "stepDx")).intValue(),
                ((Number) Emulator.get("BattleEngine", "focusX")).intValue());
        dribbler.getClass().getField("action").setInt(dribbler, action);

        // Line-up (item 1): starters 1 and 10 swap places in open play.
        toRow(1);
        Emulator.press(Emulator.FIRE);
        swapOnLineUp(1, 10);
        Object[] units = (Object[]) unitsField.get(teams[side]);
        for (int slot : new int[] {1, 10}) {
            int slotX = intField(units[slot], "slotX");
            int group = intField(units[slot], "group");
            int backX = group == 1 ? (slotX + 16) / 2 - 16 : group == 2 ? (slotX + 16 << 1) / 3 - 16 : (slotX + 16) * 3 / 4 - 16;
            assertEquals("slot " + slot + " keeps its back line", backX, intField(units[slot], "backX"));
        }
        quitToMainMenu();
    }

    /**
     * The other side's substitute for a forward: with no fit forward, the fit midfielder (the
     * fallback); with nobody fit, none (-1). The user's side's forward is none once each is sent off.
     */
    @Test
    public void substitutesWhenNoneOfThePositionIsFit() throws Exception {
        startFriendly(0);
        Object[] teams = (Object[]) Emulator.get("BattleEngine", "instances");
        boolean[] out = (boolean[]) teams[1].getClass().getField("sidelined").get(teams[1]);
        byte[] records = (byte[]) Emulator.get("GameState2", "lData");
        int midfielder = -1;
        for (int slot = 11; slot < 30; slot++) {
            out[slot] = midfielder != -1 || (records[1050 + slot * 35 + 34] & 2) == 0;
            midfielder = out[slot] ? midfielder : slot;
        }
        Emulator.set("GameRenderer", "slotSearchWrapped", 0);
        assertEquals(midfielder, Emulator.call("GameRenderer", "findSubstitute", 11, 2, 1, false));
        out[midfielder] = true;
        Emulator.set("GameRenderer", "slotSearchWrapped", 0);
        assertEquals(-1, Emulator.call("GameRenderer", "findSubstitute", 11, 2, 1, false));
        for (Object unit : (Object[]) teams[0].getClass().getField("units").get(teams[0])) {
            if (unit.getClass().getField("group").getInt(unit) == 3) {
                unit.getClass().getField("status").setInt(unit, 1);
            }
        }
        assertEquals(-1, Emulator.call("GameRenderer", "pickPlayerOfPosition", true, 2));
    }

    /** On the pause menu's line-up 51, swaps the two rows, then goes back and resumes the match. */
    private static void swapOnLineUp(int first, int second) throws Exception {
        Emulator.waitForScreen(51, 3000);
        toRow(first);
        Emulator.press(Emulator.FIRE);
        toRow(second);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(3, 3000);
        Emulator.press(Emulator.FIRE);
    }

    /** Pauses the match (LSK) and picks an item of the pause menu. */
    private static void pauseMenuItem(int row) throws Exception {
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(2, 3000);
        toRow(row);
        Emulator.press(Emulator.FIRE);
    }

    /** The pause menu's Quit (item 5), Yes on 124: the menus take over on 101. */
    static void quitToMainMenu() throws Exception {
        pauseMenuItem(5);
        Emulator.reachScreen(124, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(101, 10000);
    }

    /**
     * After the user's kick-off, with no key pressed, a computer player tackles the
     * user's player standing with the ball; a substitution made in open play is on the pitch
     * after the next stoppage; a half ends at its minute while the user's throw-in waits.
     */
    @Test
    public void tackleOpenPlaySubstitutionAndClockAtASetPiece() throws Exception {
        // The computer's squad tackles with skill 28 (roster byte 6), read when the match starts.
        startFriendly(0);
        byte[] records = (byte[]) Emulator.get("GameState2", "lData");
        for (int i = 0; i < 30; i++) {
            records[1050 + i * 35 + 6] = 28;
        }
        Emulator.press(Emulator.FIRE);
        // The user's kick-off (fire), then no key: his player stands with the ball.
        playUntil(2, 5);
        Emulator.press(Emulator.FIRE);
        long end = System.currentTimeMillis() + 30000;
        while (tacklesTried(1) == 0) {
            assertTrue("a tackle within 30 s", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }

        // In open play, pause; on the line-up (item 1) bench player 13 for 10; resume. The next
        // stoppage, the other side's throw-in, puts him on.
        playUntil(0, 0);
        pauseMenuItem(1);
        swapOnLineUp(10, 13);
        throwInOff(Emulator.get("Unit", "controlled"));
        playUntil(0, 0);
        assertEquals("the substitute is on after the stoppage", 13, roster(10));

        // The user's throw-in waits; the clock, moved to 44:59, stops the half at 45:00.
        Object[] teams = (Object[]) Emulator.get("BattleEngine", "instances");
        throwInOff(((Object[]) teams[1].getClass().getField("units").get(teams[1]))[5]);
        assertEquals(0, ((Number) Emulator.get("BattleEngine", "actionSide")).intValue());
        Emulator.set("GameState2", "sessionTime", Long.valueOf(Emulator.state("timeLimitMs") * 2699L / 5400));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return QuickMatchTest.phase() == 9;
            }
        }, 20000);
        assertEquals(45, Emulator.state("cyCount"));
    }
}
