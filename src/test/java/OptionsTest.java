import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Options 120 (toggles and default rules kept in DataForRF, help pages), sound on and off with the sound
 * question, hide and show, and exit through 124. The steps run in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    /** Presses a key through the emulator's display, as the device does. */
    private static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Emulator.midlet()).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    private static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) Emulator.get("GameState2", name)).booleanValue();
    }

    /** From main menu 101, item 7 opens the options. */
    private static void openOptions() throws Exception {
        keys(Emulator.DOWN, 7);
        assertEquals(7, Emulator.state("activeIndex"));
        key(Emulator.FIRE);
        Emulator.reachScreen(120, 3000);
    }

    @Test
    public void a_soundOffStartsNoPlayer() throws Exception {
        Emulator.start();
        Emulator.waitForState(9, 30000);
        assertEquals("the highlighted answer is no", 1, Emulator.state("activeIndex"));
        key(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        key(Emulator.FIRE);
        Emulator.waitForScreen(101, 5000);
        Thread.sleep(500);
        assertFalse(flag("autoPlay"));
        assertEquals("no music requested", -1, Emulator.state("soundType"));
        assertNull(Emulator.get("SoundEngine", "currentPlayer"));
        assertEquals(-1, ((Integer) Emulator.get("SoundEngine", "current")).intValue());
        // The .jad's league address is an http:// one: it is stored and the league is available.
        assertEquals("http://localhost:8080/league", Emulator.get("GameState2", "keyName"));
        assertTrue(flag("isGrabbed"));
    }

    @Test
    public void b_togglesFlipAndHelpPagesSwitch() throws Exception {
        openOptions();
        boolean vibration = flag("isRepeating");
        // Row 1 (vibration) flips with right and back with left, and again with right.
        key(Emulator.DOWN);
        key(Emulator.RIGHT);
        assertEquals(!vibration, flag("isRepeating"));
        key(Emulator.LEFT);
        assertEquals(vibration, flag("isRepeating"));
        key(Emulator.RIGHT);
        assertEquals(!vibration, flag("isRepeating"));
        // Row 3 goes through GameFlow.toggleSound: the sound switch.
        keys(Emulator.DOWN, 2);
        key(Emulator.RIGHT);
        assertTrue(flag("autoPlay"));
        key(Emulator.LEFT);
        assertFalse(flag("autoPlay"));

        // Row 4 opens help 121; 3 and 1 switch its two pages; back returns to 120.
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        Emulator.reachScreen(121, 3000);
        assertEquals(0, Emulator.state("activeIndex"));
        key(Emulator.THREE);
        assertEquals(1, Emulator.state("activeIndex"));
        key(Emulator.ONE);
        assertEquals(0, Emulator.state("activeIndex"));
        key(Emulator.RSK);
        Emulator.reachScreen(120, 3000);
        // Row 6 opens the default rules 102: duration 1 → 2 and level 0 → 1; back stores them.
        Emulator.toRow(6);
        key(Emulator.FIRE);
        Emulator.reachScreen(102, 3000);
        key(Emulator.RIGHT);
        key(Emulator.DOWN);
        key(Emulator.RIGHT);
        assertEquals(2, Emulator.state("difficultyIndex"));
        assertEquals(1, Emulator.state("columnCount"));
        key(Emulator.RSK);
        Emulator.reachScreen(120, 3000);
        // Row 7 opens about 119, whose text scrolls by itself; back returns to 120.
        Emulator.toRow(7);
        key(Emulator.FIRE);
        Emulator.reachScreen(119, 3000);
        int top = Emulator.state("scrollY");
        Thread.sleep(500);
        assertNotEquals(top, Emulator.state("scrollY"));
        key(Emulator.RSK);
        Emulator.reachScreen(120, 3000);
        // Back from the options stores them and returns to the main menu.
        key(Emulator.RSK);
        Emulator.reachScreen(101, 3000);
    }

    @Test
    public void c_toggleKeptAfterRestartAndSoundOnStartsMusic() throws Exception {
        boolean vibration = flag("isRepeating");
        Emulator.restart();
        Emulator.waitForState(9, 30000);
        // This time the answer is yes: sound on.
        key(Emulator.UP);
        assertEquals(0, Emulator.state("activeIndex"));
        key(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        assertEquals("the vibration toggle was read back from DataForRF", vibration, flag("isRepeating"));
        assertEquals("the duration was read back", 2, Emulator.state("difficultyIndex"));
        assertEquals("the level was read back", 1, Emulator.state("columnCount"));
        assertTrue(flag("autoPlay"));
        key(Emulator.FIRE);
        Emulator.waitForScreen(101, 5000);
        Thread.sleep(500);
        assertEquals(vibration, flag("isRepeating"));
        assertEquals("music 11 requested on the main menu", 11, Emulator.state("soundType"));
        assertEquals("the sound thread got the request", 11, ((Integer) Emulator.get("SoundEngine", "toPlay")).intValue());
    }

    @Test
    public void d_hideStopsAndShowResumesTheMusic() throws Exception {
        Object canvas = Emulator.get("GloftRF11", "game");
        java.lang.reflect.Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
        java.lang.reflect.Method show = canvas.getClass().getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(canvas);
        assertTrue("paused", flag("hasSelection"));
        assertEquals("music stopped", -1, Emulator.state("soundType"));
        java.lang.reflect.Field resume = canvas.getClass().getDeclaredField("resumeSound");
        resume.setAccessible(true);
        assertEquals("music 11 kept to resume", 11, resume.getInt(canvas));
        Thread.sleep(200);
        int score = Emulator.state("score");
        Thread.sleep(300);
        assertEquals("no frame runs while hidden", score, Emulator.state("score"));
        show.invoke(canvas);
        assertFalse(flag("hasSelection"));
        assertEquals("music 11 resumed", 11, Emulator.state("soundType"));
        Thread.sleep(300);
        assertTrue("frames run again", Emulator.state("score") > score);

        // The sound toggle (options row 3) turns sound off, and back on. Music 11 has no bytes
        // here and never starts, so the menus' click (8) took its place; in the menus the click
        // is left to end.
        openOptions();
        keys(Emulator.DOWN, 3);
        key(Emulator.RIGHT);
        assertFalse(flag("autoPlay"));
        assertEquals("the click is not cut", 8, Emulator.state("soundType"));
        key(Emulator.RIGHT);
        assertTrue(flag("autoPlay"));
        key(Emulator.RSK);
        Emulator.reachScreen(101, 3000);
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception {
        Emulator.waitForScreen(101, 3000);
        for (int i = 0; i < 9 && Emulator.state("activeIndex") != 8; i++) {
            key(Emulator.DOWN);
        }
        assertEquals(8, Emulator.state("activeIndex"));
        key(Emulator.FIRE);
        Emulator.reachScreen(124, 3000);
        assertEquals("yes is highlighted", 0, Emulator.state("activeIndex"));
        // The MIDlet ends on this press, so no release follows.
        MIDletBridge.getMIDletAccess(Emulator.midlet()).getDisplayAccess().keyPressed(Emulator.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get("GloftRF11", "game") == null;
            }
        }, 5000);
        assertFalse("the main loop ended", flag("running"));
        assertNotSame("the MIDlet is gone", Emulator.midlet(), MIDletBridge.getCurrentMIDlet());
    }
}
