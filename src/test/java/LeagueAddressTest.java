import static org.junit.Assert.*;

import org.junit.Test;

/** A GAME-RFLEAGUE value that is not an http:// address leaves the league unavailable. */
public class LeagueAddressTest {

    @Test
    public void addressWithoutHttpIsRefused() throws Exception {
        Emulator.startWithLeague("ftp://x");
        // Boot step 36 reads the property again before the menus.
        Emulator.toMainMenu();
        assertEquals(Boolean.FALSE, Emulator.get("GameState2", "isGrabbed"));
        assertNull("no league address stored", Emulator.get("GameState2", "keyName"));
        assertEquals("GL-BRAND 0: plain sheets", Boolean.FALSE, Emulator.get("GameState2", "isFixed"));
    }
}
