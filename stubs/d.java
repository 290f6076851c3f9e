/*
 * Stand-in for the outside component that the MIDlet starts with the canvas and a screen size
 * (GloftRF11.startApp: d.a(midlet, canvas, 240, 320)). The real component is shipped with the game
 * and is not rebuilt here; this one only keeps what it is given.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class d {
    public static MIDlet midlet;
    public static Canvas canvas;
    public static int width;
    public static int height;

    public static void a(MIDlet m, Canvas c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }
}
