/*
 * Stand-in for the outside menu component that main-menu item 3 opens on screen 132. The real
 * component is shipped with the game and puts up its own screen; it is not rebuilt here. This one
 * is enabled, remembers the text it is shown with, paints it on a plain panel and closes on OK or
 * back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dialog {
    /** Key codes the canvas passes to handleKey. */
    public static final int KEY_OK = 25;
    public static final int KEY_BACK = 26;

    public static String text;
    public static int mode;
    public static boolean open;

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isActive() {
        return isEnabled();
    }

    public static boolean isOpen() {
        return isEnabled();
    }

    public static void show(String s, int m) {
        text = s;
        mode = m;
        open = true;
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x202040);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        if (text != null) {
            g.drawString(text, 160, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static boolean handleKey(int code) {
        if (open && (code == KEY_OK || code == KEY_BACK)) {
            open = false;
            return true;
        }
        return false;
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
