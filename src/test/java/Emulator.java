import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GloftRF11 from its .jad in MicroEmulator's headless runner, on the landscape device, and
 * reaches the game's classes, which the emulator loads with its own MIDlet class loader. A restart
 * destroys the MIDlet and loads it again in fresh classes; the record stores stay.
 */
public final class Emulator {
    /** Key codes of the canvas's key table (GameRenderer.keyCodeToMask). */
    public static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, ONE = 49, THREE = 51,
            ZERO = 48, POUND = 35, STAR = 42, LSK = -6, RSK = -7;

    private static Common emulator;
    private static DeviceEntry device;
    private static String jad;
    private static MIDlet midlet;

    private Emulator() {
    }

    /** Starts the game with the project's .jad (or, with -Dgame.jar, the same .jad over that jar). */
    public static void start() throws Exception {
        if (System.getProperty("game.jar") != null) {
            startWithLeague("http://localhost:8080/league");
        } else {
            start(new File("GloftRF11.jad"));
        }
    }

    /** Starts the game with a copy of the .jad whose GAME-RFLEAGUE property is the given value. */
    public static void startWithLeague(String league) throws Exception {
        File copy = File.createTempFile("league", ".jad");
        copy.deleteOnExit();
        FileWriter out = new FileWriter(copy);
        out.write("MIDlet-1: GloftRF11, , GloftRF11\nMIDlet-Name: GloftRF11\nMIDlet-Vendor: developers\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: " + new File(System.getProperty("game.jar", "target/gloftrf11.jar")).toURI()
                + "\nGAME-RFLEAGUE: " + league + "\nGL-BRAND: 0\n");
        out.close();
        start(copy);
    }

    private static void start(File descriptor) throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        device = new DeviceEntry("Landscape", null, "device/landscape320x240.xml", true, false);
        jad = descriptor.getPath();
        launch(Arrays.asList("--appclassloader", "system", "--rms", "memory", jad));
    }

    private static void launch(List<String> params) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        emulator.initParams(new ArrayList<String>(params), device, J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 100 && (midlet == null || midlet == before); i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("GloftRF11")) {
                midlet = m;
            }
            Thread.sleep(50);
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return get("GloftRF11", "game") != null;
            }
        }, 10000);
    }

    /** Ends the MIDlet as the phone would, and starts it again in fresh classes. */
    public static void restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = null;
        launch(Arrays.asList("--appclassloader", "system", jad));
    }

    public static MIDlet midlet() {
        return midlet;
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(String cls, String name) throws Exception {
        Class<?> c = type(cls);
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    public static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** A static int of the canvas, GameState2. */
    public static int state(String name) throws Exception {
        return ((Number) get("GameState2", name)).intValue();
    }

    public static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** Presses a key, holds it for a few frames and releases it. */
    public static void press(int code) throws Exception {
        hold(code, 150);
    }

    public static void hold(int code, long millis) throws Exception {
        // The device's own key path, as a key of the phone.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a gameState, then lets its first frames pass before keys are pressed. */
    public static void waitForState(final int gameState, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state("gameState") == gameState;
            }
        }, millis);
        // The canvas drops keys until a state's fourth frame (keyPressed tests score).
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state("score") > 4;
            }
        }, millis);
        Thread.sleep(100);
    }

    /** Starts the game, or starts it again where it runs, and goes on to the main menu 101. */
    public static void startAtMainMenu() throws Exception {
        if (midlet == null) {
            start();
        } else {
            restart();
        }
        toMainMenu();
    }

    /** From the start: answers the sound question (the highlighted answer), presses a key, and waits for main menu 101. */
    public static void toMainMenu() throws Exception {
        waitForState(9, 30000);
        press(FIRE);
        waitForState(8, 5000);
        press(FIRE);
        reachScreen(101, 5000);
    }

    /** Moves the highlighted row of a menu list, one press at a time, onto the given row. */
    public static void toRow(int row) throws Exception {
        while (state("activeIndex") != row) {
            press(state("activeIndex") < row ? DOWN : UP);
        }
    }

    /** waitForScreen, then lets the screen's first frames pass before keys are sent to it. */
    public static void reachScreen(int screen, long millis) throws Exception {
        waitForScreen(screen, millis);
        Thread.sleep(300);
    }

    /** Waits until the canvas shows the given menu screen (gameState 2, screenId). */
    public static void waitForScreen(final int screen, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state("gameState") == 2 && state("screenId") == screen;
            }
        }, millis);
    }
}
