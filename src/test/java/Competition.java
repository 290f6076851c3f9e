import java.lang.reflect.Field;

/**
 * Steps shared by the competition tests (cups, leagues, the 121-match mode): from a competition's
 * next-match screens into the match, and the end of the match through the loader that returns
 * to the menus (state 5, which opens nextScreen).
 */
final class Competition {

    private Competition() {
    }

    /** From main menu 101: the tournament menu (item 2) 1101, its entry 'item', and the competition's screen 110. */
    static void toScreen110(int item) throws Exception {
        Emulator.toRow(2);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(1101, 3000);
        for (int i = 0; i < item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(110, 3000);
    }

    static int screen() throws Exception {
        return Emulator.state("screenId");
    }

    /**
     * New on 110: OK through the description 123 and the rules 102 to the draw on 103, where the
     * cursor moves right and back so that the team under it is loaded; returns that team.
     */
    static int newToDraw() throws Exception {
        int[] screens = {123, 102, 103};
        for (int i = 0; i < screens.length; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(screens[i], 3000);
        }
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        return ((int[]) Emulator.get("GameState2", "gridCounts"))[0];
    }

    /** Presses OK until the line-up 51, then the left soft key, and waits for the match (state 4). */
    static void playToMatch() throws Exception {
        for (int i = 0; i < 6 && screen() != 51; i++) {
            Emulator.press(Emulator.FIRE);
            Thread.sleep(300);
        }
        Emulator.waitForScreen(51, 3000);
        Thread.sleep(500);
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(10, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 5000);
    }

    /**
     * Ends the running match with the given score: the goals of both teams, then the loader
     * that follows a match (state 5), which opens the result screen 106 from nextScreen, as at full
     * time (QuickMatchTest plays a match to its end). painting is cleared so that a frame stopped
     * by an exception does not hold the loader back.
     */
    static void finishMatch(int home, int away) throws Exception {
        Thread.sleep(500);
        Object[] teams = {Emulator.get("BattleEngine", "currentArmy"), Emulator.get("BattleEngine", "active")};
        int[] goals = {home, away};
        for (int i = 0; i < 2; i++) {
            Field f = teams[i].getClass().getField("actionCount");
            f.setInt(teams[i], goals[i]);
        }
        Emulator.set("GameState2", "nextScreen", 106);
        Emulator.call("GameScreens", "setState", 5);
        Emulator.set("GameState2", "painting", false);
        Emulator.reachScreen(106, 30000);
    }

    /** Row slot of the competition table: {rating, points, won, drawn, lost, -, goal difference, goals}. */
    static byte[] row(int slot) throws Exception {
        return ((byte[][]) Emulator.get("GameState2", "cardTiles"))[slot];
    }
}
