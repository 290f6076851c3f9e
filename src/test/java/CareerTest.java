import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 20: manager career (1102 item 72, hub 500) and player career (1102 item 71), from the MIDlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /** From main menu 101: game modes 137, careers 1102 row 'row', New on 110, help 123, rules 102. */
    private static void newCareer(int row) throws Exception {
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(137, 5000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(1102, 5000);
        Thread.sleep(300);
        if (row == 1) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(110, 5000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(123, 5000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(102, 5000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
    }

    /** Play next on hub 500: the stage runs, and the hub takes keys again once its bar has filled. */
    private static void playNext() throws Exception {
        final int stage = Emulator.state("dYIndex");
        Emulator.press(Emulator.FIRE);
        assertEquals(stage + 1, Emulator.state("dYIndex"));
        Emulator.waitForScreen(500, 5000);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state("adjustValue") >= 320;
            }
        }, 10000);
    }

    @Test
    public void a_managerSaleOutsideATransferWindowIsRefused() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        newCareer(1);
        Emulator.waitForScreen(103, 5000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(508, 5000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(500, 5000);
        Thread.sleep(300);
        assertEquals(6, Emulator.state("gameMode2"));
        assertEquals(9, Emulator.state("lastAction"));

        // The season opens in a transfer window: the market (row 4) opens 506 with buy, sell, offers.
        assertEquals(Boolean.TRUE, Emulator.call("GameFlow", "isSpecialStage"));
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(506, 3000);
        Thread.sleep(300);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(301, 3000);
        Thread.sleep(300);
        Emulator.press(Emulator.RSK);
        Emulator.waitForScreen(506, 3000);
        Thread.sleep(300);
        Emulator.press(Emulator.RSK);
        Emulator.waitForScreen(500, 3000);
        Thread.sleep(300);

        // Play on until the next stage is not a window, then ask for the market again.
        for (int i = 0; i < 10 && Boolean.TRUE.equals(Emulator.call("GameFlow", "isSpecialStage")); i++) {
            playNext();
        }
        assertEquals(Boolean.FALSE, Emulator.call("GameFlow", "isSpecialStage"));
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(4, Emulator.state("activeIndex"));
        Emulator.press(Emulator.FIRE);
        Thread.sleep(200);
        assertEquals(500, Emulator.state("screenId"));
        assertEquals(Emulator.call("GameState2", "getStringAt", 256), Emulator.get("GameState2", "dialogMessage"));
    }

    @Test
    public void b_playerCareerCreatesANamedPlayerAtAClub() throws Exception {
        Emulator.restart();
        Emulator.toMainMenu();
        newCareer(0);
        Emulator.waitForScreen(367, 5000);
        Thread.sleep(300);
        assertEquals(13, Emulator.state("gameMode"));
        assertEquals(7, Emulator.state("gameMode2"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(350, 3000);
        Thread.sleep(300);

        // Name entry with the canvas's editor: fire inserts the highlighted character, LSK accepts.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        String name = Emulator.get("GameState2", "inputBuffer").toString();
        assertEquals(3, name.length());
        Emulator.press(Emulator.LSK);
        Emulator.waitForScreen(351, 3000);
        Thread.sleep(300);
        for (int screen = 352; screen <= 355; screen++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitForScreen(screen, 3000);
            Thread.sleep(300);
        }
        int club = ((int[]) Emulator.get("GameState2", "cardIdList"))[0];
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(508, 3000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(500, 3000);

        // The player record: 21 stats, the chosen club in byte 22, then the name.
        byte[] record = (byte[]) Emulator.get("GameState2", "mData");
        assertEquals(club, record[22] & 255);
        assertEquals(name, new String(record, 32, record.length - 32));
        for (int i = 0; i < 21; i++) {
            assertTrue(record[i] > 0 && record[i] <= 99);
        }
    }
}
