/*
 * Stand-in for the per-frame hooks of an outside component: the canvas lets it update on every
 * menu frame, and hands it the screen at the end of every paint, in every game state, so that it
 * can draw over the game. It is
 * probably the drawing side of the component the MIDlet starts with the canvas (stubs/d.java).
 * The real component is shipped with the game and is not rebuilt here; with nothing of it to
 * show, this one keeps no state and draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public class Overlay {
    public static void update() {
    }

    public static void draw(Graphics g) {
    }
}
