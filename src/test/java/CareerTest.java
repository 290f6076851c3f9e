import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 20: manager career (1102 item 72, hub 500) and player career (1102 item 71), from the MIDlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /** Kept from the careers for the restart: the manager's team, bought player and stage, the created player's club and name. */
    private static int ownTeam, bought, stage, club;
    private static String name;

    /** Whether the player id is in the team's squad (dbPageTable: 30 big-endian ids a team). */
    private static boolean inSquad(int team, int id) throws Exception {
        for (int i = 0; i < 30; i++) {
            if (((Number) Emulator.call("GameRenderer", "readRecordValue", team, i)).intValue() == id) {
                return true;
            }
        }
        return false;
    }

    /** Restarts the MIDlet and continues the career of 1102 row 'row' from its save: Continue on 110, hub 500. */
    private static void continueCareer(int row) throws Exception {
        Emulator.restart();
        Emulator.toMainMenu();
        openCareer(row);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(500, 5000);
    }

    /** openCareer, then New on 110, help 123, and rules 102 with autosave (row 2) switched on. */
    private static void newCareer(int row) throws Exception {
        openCareer(row);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(123, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(102, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
    }

    /** From main menu 101: game modes 137, careers 1102 row 'row', New or Continue on 110. */
    private static void openCareer(int row) throws Exception {
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(137, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(1102, 5000);
        if (row == 1) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(110, 5000);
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
    public void a_managerBuysInATransferWindowAndIsRefusedOutsideIt() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        newCareer(1);
        Emulator.reachScreen(103, 5000);
        // The third team of the first column: its money pays for the first player of the team beside it.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(508, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(500, 5000);
        assertEquals(6, Emulator.state("gameMode2"));
        assertEquals(9, Emulator.state("lastAction"));

        // The season opens in a transfer window: the market (row 4) opens 506 with buy, sell, offers.
        assertEquals(Boolean.TRUE, Emulator.call("GameFlow", "isSpecialStage"));
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(506, 3000);

        // Buy: the next team on 103, its second player on 301, the offered price on 515, Yes.
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        ownTeam = ((int[]) Emulator.get("GameState2", "gridCounts"))[1];
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(301, 3000);
        int seller = ((int[]) Emulator.get("GameState2", "gridCounts"))[0];
        Emulator.hold(Emulator.DOWN, 10);
        assertEquals(1, Emulator.state("activeIndex"));
        bought = ((Number) Emulator.call("GameRenderer", "readRecordValue", seller, 1)).intValue();
        int money = Emulator.state("eSIndex");
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(515, 3000);
        // Ten less on the tens digit, so that the money left covers the sale below.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals(Emulator.call("GameState2", "getStringAt", 223), Emulator.get("GameState2", "dialogMessage"));
        assertTrue(inSquad(ownTeam, bought));
        assertFalse(inSquad(seller, bought));
        assertEquals(money - Emulator.state("damageScale"), Emulator.state("eSIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(301, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(506, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(301, 3000);
        // Sell the first of the own squad, Yes: he joins the free agents, and letting him go costs half his value.
        int sold = ((Number) Emulator.call("GameRenderer", "readRecordValue", ownTeam, 0)).intValue();
        money = Emulator.state("eSIndex") - ((Integer) Emulator.call("GameActions", "playerValue", 0, 0)) / 2;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertFalse(inSquad(ownTeam, sold));
        assertEquals(money, Emulator.state("eSIndex"));
        Emulator.press(Emulator.FIRE);
        Thread.sleep(500);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(506, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(500, 3000);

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
        stage = Emulator.state("dYIndex");
    }

    @Test
    public void b_playerCareerCreatesANamedPlayerAtAClub() throws Exception {
        Emulator.restart();
        Emulator.toMainMenu();
        newCareer(0);
        Emulator.reachScreen(367, 5000);
        assertEquals(13, Emulator.state("gameMode"));
        assertEquals(7, Emulator.state("gameMode2"));
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(350, 3000);

        // Name entry with the canvas's editor: fire inserts the highlighted character, LSK accepts.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        name = Emulator.get("GameState2", "inputBuffer").toString();
        assertEquals(3, name.length());
        Emulator.press(Emulator.LSK);
        Emulator.reachScreen(351, 3000);
        for (int screen = 352; screen <= 355; screen++) {
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(screen, 3000);
        }
        club = ((int[]) Emulator.get("GameState2", "cardIdList"))[0];
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(508, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(500, 3000);

        // The player record: 21 stats, the chosen club in byte 22, then the name.
        byte[] record = (byte[]) Emulator.get("GameState2", "mData");
        assertEquals(club, record[22] & 255);
        assertEquals(name, new String(record, 32, record.length - 32));
        for (int i = 0; i < 21; i++) {
            assertTrue(record[i] > 0 && record[i] <= 99);
        }
        // He is in his club's squad (loaded in slot 0), under his name.
        assertTrue(inSquad(club, Emulator.state("selectedCard")));
        assertEquals(name, ((String[][]) Emulator.get("GameState2", "nameTable"))[0][record[31]]);
    }

    @Test
    public void c_bothCareersContinueAfterARestart() throws Exception {
        continueCareer(1);
        assertEquals(6, Emulator.state("gameMode2"));
        assertEquals(stage, Emulator.state("dYIndex"));
        assertTrue(inSquad(ownTeam, bought));
        continueCareer(0);
        assertEquals(7, Emulator.state("gameMode2"));
        byte[] record = (byte[]) Emulator.get("GameState2", "mData");
        assertEquals(name, new String(record, 32, record.length - 32));
        assertTrue(inSquad(club, Emulator.state("selectedCard")));
    }
}
