/*
 * Stand-in for the outside league component behind the database editor's extra item (string 1007
 * on screen 300, shown when the GAME-RFLEAGUE property gave a league address: GameState2.isGrabbed).
 * The real component is shipped with the game and is not rebuilt here: it draws screen 307 itself,
 * keeps its own mode and flags, and is told to set up, apply and reset its data around the
 * editor's. This one reaches no league: init, apply and reset have nothing to do, it keeps the
 * flag and mode it is given, and screen 307 shows a plain panel that Back closes to the editor.
 */
public class ConfigFlags {
    public static int flag;
    public static int currentMode;

    public static void init() {
    }

    public static void apply() {
    }

    public static void reset() {
    }

    public static void setFlag(int f) {
        flag = f;
    }

    public static void setMode(int m) {
        currentMode = m;
    }

    public static void render() {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.screenGraphics.setColor(0x202040);
        GameState2.screenGraphics.fillRect(0, 0, 320, 224);
        if (GameState2.isKeyHeld(4096)) {
            GameFlow.applyState(300);
        }
    }
}
