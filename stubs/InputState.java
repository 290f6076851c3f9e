/*
 * Stand-in for the outside link component that screens 204-206 (and the replay exit) poll for a
 * second device's keys, and that GameScreens tells about line-up swaps. The real component is
 * shipped with the game and is not rebuilt here. No second device is ever connected: no key of it
 * is held, its key states stay 0 and it counts no pressed keys; the calls that hand it state keep
 * what they are given.
 */
import javax.microedition.lcdui.Graphics;

public class InputState {
    public static int step;
    public static int stepArg;
    public static int swapFirst = -1;
    public static int swapSecond = -1;

    public static boolean isHeld(int key, int device) {
        return false;
    }

    public static int keyState(int key) {
        return 0;
    }

    public static int countPressed() {
        return 0;
    }

    public static void clearInput() {
    }

    public static void resetKeys() {
    }

    public static void render(Graphics g) {
    }

    public static void updateStep(int s, int arg) {
        step = s;
        stepArg = arg;
    }

    public static void onSwap(int first, int second) {
        swapFirst = first;
        swapSecond = second;
    }
}
