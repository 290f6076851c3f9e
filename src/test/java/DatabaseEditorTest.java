import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The database editor, main menu item 6 → 300: moving a player between squads (301 and team pick
 * 103) and swapping two rows (302), both kept after a restart, renaming a team (303 → name
 * entry, db_tn), changing a formation (305 → 306, db_tf) and the minimum length of the
 * three-letter code (db_sn). Each test starts the MIDlet again; the record
 * stores are kept from one start to the next.
 */
public class DatabaseEditorTest {

    @Before
    public void startAtMainMenu() throws Exception {
        Emulator.startAtMainMenu();
    }

    /** One step on a list screen: a press released before the next frame (held keys repeat there). */
    private static void tap(int code) throws Exception {
        Emulator.hold(code, 10);
    }

    private static void press(int code) throws Exception {
        Emulator.press(code);
    }

    /** Waits for a menu screen and lets its first frames pass. */
    private static void screen(int id) throws Exception {
        try {
            Emulator.reachScreen(id, 3000);
        } catch (AssertionError e) {
            throw new AssertionError("screen " + id + " not reached: screen " + Emulator.state("screenId") + ", message "
                    + message("dialogMessage") + ", question " + message("errorMessage"));
        }
    }

    private static int[] ints(String field) throws Exception {
        return (int[]) Emulator.get("GameState2", field);
    }

    private static Object message(String field) throws Exception {
        return Emulator.get("GameState2", field);
    }

    private static String text(int id) throws Exception {
        return (String) Emulator.call("GameState2", "getStringAt", id);
    }

    private static byte[] record(String store) throws Exception {
        return (byte[]) Emulator.call("GameState2", "accessRecord", false, null, store);
    }

    /** Main menu 101, item 6 → editor 300, then the editor item given. */
    private static void openEditor(int item, int screen) throws Exception {
        for (int i = 0; i < 6; i++) {
            press(Emulator.DOWN);
        }
        press(Emulator.FIRE);
        screen(300);
        for (int i = 0; i < item; i++) {
            press(Emulator.DOWN);
        }
        press(Emulator.FIRE);
        screen(screen);
    }

    /** On team pick 103: moves down the grid until the given side shows the team. */
    private static void pickTeam(int team, int side) throws Exception {
        for (int i = 0; i < 8; i++) {
            press(Emulator.DOWN);
            if (ints("gridCounts")[side] == team) {
                return;
            }
        }
        fail("team " + team + " not found on the team pick");
    }

    /** Answers the yes/no box (515/516) with yes. */
    private static void answerYes() throws Exception {
        assertNotNull("a yes/no box is open", message("errorMessage"));
        press(Emulator.LEFT);
        press(Emulator.FIRE);
    }

    /** Player id in place i of a team's squad (db_pt layout: 30 big-endian ids a team). */
    private static int squadEntry(byte[] squads, int team, int i) {
        return (squads[(team * 30 + i) * 2] & 0xff) << 8 | squads[(team * 30 + i) * 2 + 1] & 0xff;
    }

    private static int squadSlotOf(byte[] squads, int team, int player) {
        for (int i = 0; i < 30; i++) {
            if (squadEntry(squads, team, i) == player) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] squads() throws Exception {
        return (byte[]) Emulator.get("GameState2", "dbPageTable");
    }

    @Test
    public void aPlayerMovesToAnotherSquad() throws Exception {
        openEditor(0, 103);
        // Team A, picked where the cursor starts: one player is released (*, yes), which leaves
        // a free place in the squad.
        press(Emulator.FIRE);
        screen(301);
        int teamA = ints("gridCounts")[0];
        int sizeA = ints("cardCounts")[0];
        assertTrue("team A's squad is loaded", sizeA > 0);
        int released = squadEntry(squads(), teamA, 0);
        press(Emulator.STAR);
        answerYes();
        assertEquals(text(108), message("dialogMessage"));
        press(Emulator.FIRE);
        assertEquals(sizeA - 1, ints("cardCounts")[0]);
        // The released player is stored in the free-agent list, db_ft.
        byte[] free = record("db_ft");
        boolean kept = false;
        for (int i = 0; free != null && i + 1 < free.length; i += 2) {
            kept |= ((free[i] & 0xff) << 8 | free[i + 1] & 0xff) == released;
        }
        assertTrue("db_ft holds the released player", kept);

        // Team B: its third player is picked on the roster and sent to team A on the team pick.
        press(Emulator.RSK);
        screen(103);
        press(Emulator.DOWN);
        int teamB = ints("gridCounts")[0];
        assertTrue(teamA != teamB);
        press(Emulator.FIRE);
        screen(301);
        tap(Emulator.DOWN);
        tap(Emulator.DOWN);
        assertEquals(2, Emulator.state("activeIndex"));
        int player = squadEntry(squads(), teamB, 2);
        String name = ((String[][]) Emulator.get("GameState2", "nameTable"))[0][2];
        tap(Emulator.FIRE);
        screen(103);
        pickTeam(teamA, 1);
        press(Emulator.FIRE);
        answerYes();
        assertEquals(text(109), message("dialogMessage"));
        press(Emulator.FIRE);
        assertEquals(-1, squadSlotOf(squads(), teamB, player));
        assertTrue(squadSlotOf(squads(), teamA, player) >= 0);
        // The squads are stored: db_pt holds the player in team A's 30 places.
        byte[] stored = record("db_pt");
        assertEquals(-1, squadSlotOf(stored, teamB, player));
        assertTrue("db_pt holds the move", squadSlotOf(stored, teamA, player) >= 0);

        // After a restart the boot applies db_pt: the squads and the editor's roster of team A
        // (loaded as a match loads it) list him.
        Emulator.restart();
        Emulator.toMainMenu();
        assertEquals(-1, squadSlotOf(squads(), teamB, player));
        assertTrue("the move is in the squads", squadSlotOf(squads(), teamA, player) >= 0);
        openEditor(0, 103);
        pickTeam(teamA, 0);
        press(Emulator.FIRE);
        screen(301);
        String[] lineUp = ((String[][]) Emulator.get("GameState2", "nameTable"))[0];
        int count = ints("cardCounts")[0];
        boolean listed = false;
        for (int i = 0; i < count; i++) {
            listed |= name.equals(lineUp[i]);
        }
        assertTrue(name + " is in team A's line-up", listed);
        assertEquals(sizeA, count);
    }

    @Test
    public void aSwapOfRowsIsKeptAfterARestart() throws Exception {
        // 305 item 0 → team pick 103 → 302: rows 0 and 3 swapped, LSK stores db_pt.
        openEditor(1, 305);
        press(Emulator.FIRE);
        screen(103);
        press(Emulator.DOWN);
        int team = ints("gridCounts")[0];
        press(Emulator.FIRE);
        screen(302);
        int first = squadEntry(squads(), team, 0);
        int fourth = squadEntry(squads(), team, 3);
        String name = ((String[][]) Emulator.get("GameState2", "nameTable"))[0][3];
        tap(Emulator.FIRE);
        for (int i = 0; i < 3; i++) {
            tap(Emulator.DOWN);
        }
        tap(Emulator.FIRE);
        press(Emulator.LSK);
        assertEquals(text(107), message("dialogMessage"));
        assertEquals(fourth, squadEntry(record("db_pt"), team, 0));

        Emulator.restart();
        Emulator.toMainMenu();
        assertEquals(fourth, squadEntry(squads(), team, 0));
        assertEquals(first, squadEntry(squads(), team, 3));
        openEditor(1, 305);
        press(Emulator.FIRE);
        screen(103);
        pickTeam(team, 0);
        press(Emulator.FIRE);
        screen(302);
        assertEquals("the editor lists the swapped order", name, ((String[][]) Emulator.get("GameState2", "nameTable"))[0][0]);
    }

    @Test
    public void aRenamedTeamKeepsItsNameAfterARestart() throws Exception {
        openEditor(2, 303);
        press(Emulator.FIRE);
        screen(103);
        press(Emulator.DOWN);
        int team = ints("gridCounts")[0];
        String before = ((String[]) Emulator.get("GameState2", "labelArray"))[0];
        press(Emulator.FIRE);
        assertEquals("name entry is open", Boolean.TRUE, Emulator.get("GameState2", "isDirty"));
        int length = Emulator.get("GameState2", "inputBuffer").toString().length();
        for (int i = 0; i < length; i++) {
            press(Emulator.STAR);
        }
        for (int i = 0; i < 5; i++) {
            press(Emulator.FIRE);
            if (i == 2) {
                press(Emulator.RIGHT);
            }
        }
        String name = Emulator.get("GameState2", "inputBuffer").toString();
        assertEquals(5, name.length());
        assertFalse(name.equals(before));
        press(Emulator.LSK);
        assertEquals(text(107), message("dialogMessage"));
        press(Emulator.FIRE);

        Emulator.restart();
        Emulator.toMainMenu();
        // Main menu item 0, the team pick of a match: the same cell shows the new name.
        press(Emulator.FIRE);
        screen(103);
        pickTeam(team, 0);
        assertEquals(name, ((String[]) Emulator.get("GameState2", "labelArray"))[0]);
    }

    @Test
    public void aFormationChangeIsSavedAndReadBack() throws Exception {
        openEditor(1, 305);
        press(Emulator.DOWN);
        press(Emulator.FIRE);
        screen(103);
        press(Emulator.DOWN);
        int team = ints("gridCounts")[0];
        press(Emulator.FIRE);
        screen(306);
        int formations = Emulator.state("eWIndex");
        int formation = ints("aeValues")[0];
        press(Emulator.RIGHT);
        int changed = (formation + 1) % formations;
        assertEquals(changed, ints("aeValues")[0]);
        press(Emulator.LSK);
        assertEquals(text(107), message("dialogMessage"));
        assertEquals(changed, record("db_tf")[team]);
        press(Emulator.FIRE);

        // The team pick reads the saved formation when the team is loaded again.
        screen(103);
        press(Emulator.FIRE);
        screen(306);
        assertEquals(team, ints("gridCounts")[0]);
        assertEquals(changed, ints("aeValues")[0]);
    }

    @Test
    public void aCodeShorterThanThreeLettersIsRefused() throws Exception {
        openEditor(2, 303);
        press(Emulator.DOWN);
        press(Emulator.FIRE);
        screen(103);
        press(Emulator.DOWN);
        int team = ints("gridCounts")[0];
        press(Emulator.FIRE);
        String code = Emulator.get("GameState2", "inputBuffer").toString();
        assertEquals(3, code.length());
        press(Emulator.STAR);
        assertEquals(2, Emulator.get("GameState2", "inputBuffer").toString().length());
        press(Emulator.LSK);
        assertEquals(text(112), message("dialogMessage"));
        assertEquals(code, ((String[]) Emulator.get("GameState2", "unitNames"))[team]);
        byte[] stored = record("db_sn");
        assertTrue("nothing is stored", stored == null || stored[team * 3] == -1);
    }
}
