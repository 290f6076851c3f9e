import static org.junit.Assert.*;

import org.junit.Test;

/** Main-menu item 3 opens screen 132 through the outside component's stand-in, and OK comes back to 101. */
public class OutsideComponentTest {

    @Test
    public void itemThreeOpensTheComponentAndComesBack() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(3, Emulator.state("activeIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(132, 5000);
        assertEquals(Emulator.call("GameState2", "getStringAt", 687), Emulator.get("Dialog", "text"));
        // A key the component does not close on keeps it open.
        Emulator.press(Emulator.DOWN);
        assertEquals(132, Emulator.state("screenId"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(101, 5000);
    }
}
