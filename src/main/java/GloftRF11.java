/*
 * MIDlet entry point: the first startApp builds one GameState2, passes it with 240 and 320 to d.a,
 * shows it, copies two application properties into GameState2 statics, then runs the game on its
 * own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF11 extends MIDlet {
    public static long launchCount = 1161981756646125696L;
    public static GloftRF11 instance;
    public static GameState2 game;

    public GloftRF11() {
        GloftRF11.instance = this;
        ++GloftRF11.launchCount;
    }

    @Override
    public void startApp() {
        // startApp can run again after a pause; a non-null game skips setup, so no second thread
        // starts.
        if (GloftRF11.game == null) {
            GloftRF11.game = new GameState2();
            d.a(this, GloftRF11.game, 240, 320);
            Display.getDisplay(this).setCurrent(GloftRF11.game);
            try {
                final String s;
                // League URL is only used when it is an http:// address
                if ((s = GloftRF11.instance.getAppProperty("GAME-RFLEAGUE").trim()).length() > 6 && s.substring(0, 7).equals("http://")) {
                    GameState2.keyName = s;
                    GameState2.isGrabbed = true;
                } else {
                    GameState2.isGrabbed = false;
                }
                // A missing property makes trim throw; the empty catch then skips the remaining
                // flag assignments, but the thread still starts.
                GameState2.isFixed = GloftRF11.instance.getAppProperty("GL-BRAND").trim().equals("1");
            }
            catch (Exception ex) {}
            new Thread(GloftRF11.game).start();
        }
    }

    @Override
    public void pauseApp() {
        this.notifyPaused();
    }

    @Override
    public void destroyApp(final boolean b) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
        // Clearing game lets a later startApp build a fresh one.
        GloftRF11.game = null;
    }
}
