/**
 * Menu opener: GameState2 opens the first menu after "press key" and the pause menu 3 of a match
 * with it, after GameScreens.setState(2).
 */
public final class Menu {

    public static void open(int n) {
        GameFlow.openMenu(n);
    }
}
