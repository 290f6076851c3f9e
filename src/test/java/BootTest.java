import static org.junit.Assert.*;

import org.junit.Test;

/** The program starts: logo and loading, notice, sound question, "press key", main menu 101. */
public class BootTest {

    @Test
    public void bootsToTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitForState(9, 30000);
        // The highlighted answer of the sound question is "no" (row 1); up moves to "yes".
        assertEquals(1, Emulator.state("activeIndex"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.state("activeIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        assertEquals("the answer is kept for the session", Boolean.TRUE, Emulator.get("GameState2", "autoPlay"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(101, 5000);

        int[] items = (int[]) Emulator.get("GameState2", "tableIndices");
        assertArrayEquals(new int[] {50, 51, 52, 53, 54, 55, 56, 57, 58}, items);
        for (int i = 0; i < items.length; i++) {
            assertNotNull(Emulator.call("GameState2", "getStringAt", items[i]));
        }
        // The menu keeps running: its frames go on and it moves with the keys.
        int score = Emulator.state("score");
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.state("activeIndex"));
        assertTrue(Emulator.state("score") > score);
    }
}
