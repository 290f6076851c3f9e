import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Manager career (1102 item 72, hub 500) and player career (1102 item 71), from the MIDlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    /** Kept from the careers for the restart: the manager's team, the seller, bought player and stage, the created player's club and name. */
    private static int ownTeam, seller, bought, stage, club;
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
    static void openCareer(int row) throws Exception {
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

    /**
     * On 301, fire on a row (a refusal shows its message and stays there) and, on 515, the price:
     * the key given (UP or DOWN, none for 0) on price digit 'step' (0 hundreds, 1 tens), then Yes.
     */
    private static void bid(int row, int step, int key) throws Exception {
        Emulator.toRow(row);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        if (Emulator.state("screenId") == 515) {
            while (Emulator.state("priceStep") != step) {
                Emulator.press(Emulator.RIGHT);
            }
            if (key != 0) {
                Emulator.press(key);
            }
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.LEFT);
            Emulator.press(Emulator.FIRE);
        }
    }

    private static void assertMessage(int string) throws Exception {
        assertEquals(Emulator.call("GameState2", "getStringAt", string), Emulator.get("GameState2", "dialogMessage"));
        Emulator.press(Emulator.FIRE);
    }

    /** Player id of row 'row' of the squad loaded in slot 0. */
    private static int idAt(int team, int row) throws Exception {
        return ((Number) Emulator.call("GameRenderer", "readRecordValue", team, row)).intValue();
    }

    /**
     * A career's league (its first 'size' places) holds the clubs of the uTable range
     * (first and last team) that holds the player's club, the cup and the third competition clubs.
     */
    private static void assertClubCompetitions(int size) throws Exception {
        short[] league = (short[]) Emulator.get("GameState2", "bShorts");
        int club = league[((Number) Emulator.get("GameState2", "eShort")).intValue()];
        int[] ranges = (int[]) Emulator.get("GameState2", "uTable");
        int k = 0;
        while (club < ranges[k] || club > ranges[k + 1]) {
            k += 2;
        }
        for (int i = 0; i < size; i++) {
            assertTrue("league club " + league[i], league[i] >= ranges[k] && league[i] <= ranges[k + 1]);
        }
        for (String list : new String[] {"dShorts", "eShorts"}) {
            for (short team : (short[]) Emulator.get("GameState2", list)) {
                assertTrue(list + " holds clubs", team == -1 || team >= 83);
            }
        }
    }

    @Test
    public void a_managerBidsInATransferWindowBuysWhenAnsweredAndIsRefusedOutsideIt() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        newCareer(1);
        Emulator.reachScreen(103, 5000);
        // 103 walks the clubs only, from the first league's page (the fifth): the third club of its first column.
        assertEquals(32, Emulator.state("minCol"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(508, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(500, 5000);
        assertEquals(6, Emulator.state("gameMode2"));
        assertEquals(9, Emulator.state("lastAction"));
        assertClubCompetitions(12);

        // The season opens in a transfer window: the market (row 4) opens 506 with buy, sell, offers.
        assertEquals(Boolean.TRUE, Emulator.call("GameFlow", "isSpecialStage"));
        Emulator.toRow(4);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(506, 3000);

        // Buy: the next team on 103, its players on 301. A player the money can't pay is refused with its reason.
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        ownTeam = ((int[]) Emulator.get("GameState2", "gridCounts"))[1];
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(301, 3000);
        seller = ((int[]) Emulator.get("GameState2", "gridCounts"))[0];
        Emulator.set("GameState2", "eSIndex", 0);
        bid(1, 0, 0);
        assertMessage(249);
        // Bids on 515: the second at the asking price, the fourth with its tens digit down, and the
        // third a hundred over it, more than the money less the two bids: refused with its message.
        // Nobody moves yet.
        int first = (Integer) Emulator.call("GameActions", "playerValue", 0, 1) * 75 / 100;
        int asking = (Integer) Emulator.call("GameActions", "playerValue", 0, 3) * 75 / 100;
        int money = first + asking + 95;
        Emulator.set("GameState2", "eSIndex", money);
        bought = idAt(seller, 1);
        int second = idAt(seller, 3);
        bid(1, 0, 0);
        assertMessage(223);
        bid(3, 1, Emulator.DOWN);
        assertMessage(223);
        bid(2, 0, Emulator.UP);
        assertMessage(224);
        byte[] offers = (byte[]) Emulator.get("GameState2", "amBytes");
        assertEquals(-1, offers[26]);
        assertTrue(inSquad(seller, bought) && inSquad(seller, second));
        assertEquals(money, Emulator.state("eSIndex"));
        int offer = ((Number) Emulator.call("GameRenderer", "readShortBE", offers, 15)).intValue();
        Emulator.reachScreen(301, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(506, 3000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(500, 3000);

        // The next stage brings the club's answers to the hub: both sold, a bid under the asking price at that price.
        playNext();
        assertEquals(Boolean.TRUE, Emulator.get("GameState2", "isEnabled2"));
        assertEquals(1, offers[8]);
        assertEquals(1, offers[20]);
        assertEquals(offer < asking ? asking : -1, ((Number) Emulator.call("GameRenderer", "readShortBE", offers, 21)).intValue());
        Emulator.press(Emulator.FIRE);
        assertEquals(Boolean.FALSE, Emulator.get("GameState2", "isEnabled2"));

        // Offers 507: each taken on 515 with Yes joins the own squad and is paid once.
        Emulator.toRow(4);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(506, 3000);
        Emulator.toRow(2);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(507, 3000);
        for (int i = 0; i < 2; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(515, 3000);
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.LEFT);
            Emulator.press(Emulator.FIRE);
            assertMessage(259);
            Emulator.reachScreen(507, 3000);
        }
        assertTrue(inSquad(ownTeam, bought) && inSquad(ownTeam, second));
        assertFalse(inSquad(seller, bought) || inSquad(seller, second));
        assertEquals(money - first - Math.max(offer, asking), Emulator.state("eSIndex"));
        assertEquals(-1, offers[2]);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(506, 3000);

        // A full own squad (30 players: its free rows are filled in for the check) is refused on 103.
        byte[] lists = (byte[]) Emulator.get("GameState2", "dbPageTable");
        byte[] kept = lists.clone();
        for (int i = ownTeam * 60 + 1; i < ownTeam * 60 + 60; i += 2) {
            lists[i] |= lists[i - 1] == 0 && lists[i] == 0 ? 1 : 0;
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(103, Emulator.state("screenId"));
        assertMessage(121);
        System.arraycopy(kept, 0, lists, 0, lists.length);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(506, 3000);

        // Sell the first of the own squad, Yes: he joins the free agents, and letting him go costs half his value.
        Emulator.toRow(1);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(301, 3000);
        int sold = idAt(ownTeam, 0);
        Emulator.set("GameState2", "eSIndex", 1000);
        money = 1000 - ((Integer) Emulator.call("GameActions", "playerValue", 0, 0)) / 2;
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
    public void a_managerSeesEachCompetitionRow() throws Exception {
        Emulator.press(Emulator.FIRE);
        // Competitions 504: every row of league, cup and the third opens 114, and Back closes it.
        Emulator.toRow(3);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(504, 3000);
        for (int competition = 0; competition < 3; competition++) {
            Emulator.toRow(competition);
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(505, 3000);
            for (int row = 0; row < 4; row++) {
                Emulator.toRow(row);
                Emulator.press(Emulator.FIRE);
                Emulator.reachScreen(114, 3000);
                Emulator.press(Emulator.RSK);
                Emulator.reachScreen(505, 3000);
            }
            Emulator.press(Emulator.RSK);
            Emulator.reachScreen(504, 3000);
        }
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(500, 3000);
    }

    @Test
    public void a_managerTakesTheBoughtPlayersIntoAMatchAndEarnsFromIt() throws Exception {
        // In the same run: the league match of the stage after the window, won 2-0. 106 shows what it earns and banks it.
        int money = Emulator.state("eSIndex");
        Emulator.toRow(0);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(104, 5000);
        Competition.playToMatch();
        // Full time of the second half, through the match's own end.
        Object[] teams = {Emulator.get("BattleEngine", "currentArmy"), Emulator.get("BattleEngine", "active")};
        teams[0].getClass().getField("actionCount").setInt(teams[0], 2);
        teams[1].getClass().getField("actionCount").setInt(teams[1], 0);
        Emulator.set("GameState2", "difficulty", 2);
        Emulator.call("GameLogic", "endMatch");
        Emulator.set("GameState2", "painting", false);
        Emulator.reachScreen(106, 30000);
        assertEquals(20, Emulator.state("ejIndex"));
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(500, 5000);
        assertEquals(money + 20, Emulator.state("eSIndex"));
        // The after-match loader keeps the career's squads: the bought player is still in the own squad only.
        assertTrue(inSquad(ownTeam, bought));
        assertFalse(inSquad(seller, bought));
        stage = Emulator.state("dYIndex");
        // Quitting the career (Back, Yes) leaves /d's squads to the menus.
        Emulator.press(Emulator.RSK);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(101, 3000);
        assertTrue(inSquad(seller, bought) && !inSquad(ownTeam, bought));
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
        // 351: left from the first nation wraps to the last one of the grid (gridIds, ids 0..73).
        Emulator.press(Emulator.LEFT);
        assertEquals(73, ((int[]) Emulator.get("GameState2", "gridCounts"))[0]);
        for (int screen = 352; screen <= 355; screen++) {
            for (int i = 0; screen == 355 && i < 3; i++) {
                Emulator.press(Emulator.DOWN);   // 354: the fourth league
            }
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(screen, 3000);
        }
        // The clubs offered are the last ten of the league's range (uTable pair 3), clubs that can be taken.
        int end = ((int[]) Emulator.get("GameState2", "uTable"))[7];
        for (int id = end - 9; id <= end; id++) {
            assertTrue(id >= 83 && !((Boolean) Emulator.call("GameActions", "isLocked", id)).booleanValue());
        }
        for (int id : (int[]) Emulator.get("GameState2", "cardIdList")) {
            assertTrue(id >= end - 9 && id <= end);
        }
        club = ((int[]) Emulator.get("GameState2", "cardIdList"))[0];
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(508, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(500, 3000);
        assertClubCompetitions(20);

        // The player record: 21 stats, the chosen club in byte 22, then the name.
        byte[] record = (byte[]) Emulator.get("GameState2", "mData");
        assertEquals(club, record[22] & 255);
        assertEquals(73, record[23]);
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
