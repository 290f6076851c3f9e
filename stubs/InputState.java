/*
 * Stand-in for the outside link component that screens 204-206 (and the replay exit) poll for a
 * second device's keys, that GameScreens tells about line-up swaps, that the line-up screens (51,
 * 503, 600, 301) poll for requests, and that the match asks whether a second device plays and
 * hands its stoppage messages to. The real component is shipped with the game and is not rebuilt
 * here. No second device is ever connected: no key of it is held, its key states stay 0 and it
 * counts no pressed keys, no request is pending (-1), this device is the host, and messages go
 * nowhere; the calls that hand it state keep what they are given.
 */
import javax.microedition.lcdui.Graphics;

public class InputState {
    public static int step;
    public static int stepArg;
    public static int swapFirst = -1;
    public static int swapSecond = -1;
    public static int pending = -1;
    public static int request = -1;
    public static int requestArg;
    public static String lastMessage;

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

    public static boolean isConnected() {
        return false;
    }

    public static boolean isHost() {
        return true;
    }

    public static void send(String message) {
        lastMessage = message;
    }

    public static void poll() {
    }

    public static void setPending(int req, int arg) {
        request = req;
        requestArg = arg;
    }
}
