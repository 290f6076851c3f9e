import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The team pick 103 of a competition walks only named teams (the custom team 204 has no
 * name in the names table), and a competition's pick leaves nothing behind for the next pick.
 * Quick Play's pick returns to its menu 137, and its kits 104 start the match.
 */
public class TeamPickTest {

    /** The team under the cursor of 103. */
    private static int cell() throws Exception {
        return ((short[][]) Emulator.get("GameState2", "tileMap"))[Emulator.state("cameraX2")][Emulator.state("cursorCol")];
    }

    /** The cup's draw (101 → 1101 item 1 → 110 New → 123 → 102 → 103): left from the first column wraps to a named team and the pick goes on. */
    @Test
    public void cupPickWrapsToANamedTeam() throws Exception {
        Emulator.startAtMainMenu();
        Competition.toScreen110(1);
        Competition.newToDraw();
        Emulator.press(Emulator.LEFT);
        assertTrue("a team of the names table", cell() >= 0 && cell() < 204);
        int column = Emulator.state("cursorCol");
        Emulator.press(Emulator.RIGHT);
        assertEquals("the pick still takes keys", 0, Emulator.state("cursorCol"));
        Emulator.press(Emulator.LEFT);
        assertEquals(column, Emulator.state("cursorCol"));
        assertEquals(103, Emulator.state("screenId"));
    }

    /** A league level set up, Back to 101, then a quick match: its pick moves and takes the two teams chosen. */
    @Test
    public void quickMatchAfterALeagueLevelPicksBothTeams() throws Exception {
        Emulator.startAtMainMenu();
        LeagueTest.toLeague(1);
        Emulator.reachScreen(138, 3000);
        Emulator.toRow(1);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(110, 3000);
        Competition.newToDraw();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LSK);
        Emulator.press(Emulator.LSK);
        Emulator.reachScreen(114, 5000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(101, 3000);

        Emulator.toRow(0);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.DOWN);
        assertEquals("down moves the cursor", 1, Emulator.state("cameraX2"));
        int home = cell();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        int away = cell();
        assertNotEquals(home, away);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(104, 3000);
        int[] picked = (int[]) Emulator.get("GameState2", "gridCounts");
        assertEquals(home, picked[0]);
        assertEquals(away, picked[1]);
    }

    /** 101 → 137 item 4: Back on 103 returns to 137; the two teams picked, OK on 104 goes to the loader (6, then 10) with no rules 102. */
    @Test
    public void quickPlayGoesFromTheKitsToTheMatch() throws Exception {
        Emulator.startAtMainMenu();
        Emulator.toRow(5);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 2; i++) {
            Emulator.reachScreen(137, 3000);
            Emulator.toRow(4);
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(103, 3000);
            Emulator.press(i == 0 ? Emulator.RSK : Emulator.FIRE);
        }
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(104, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(10, 30000);
        assertEquals(0, Emulator.state("gameMode"));
    }

    /** A team whose squad leaves slots empty (id 0): its strength is the mean of its own players' stats alone. */
    @Test
    public void aTeamWithEmptySlotsAveragesItsPlayersAlone() throws Exception {
        Emulator.startAtMainMenu();
        byte[] table = (byte[]) Emulator.get("GameState2", "dbPageTable");
        java.util.Arrays.fill(table, 2, 60, (byte) 0);
        int entry = (table[0] & 0xff) << 8 | table[1] & 0xff;
        Emulator.call("GameRenderer", "loadBaseStats");
        byte[] data = (byte[]) Emulator.get("GameState2", "dataBlob");
        byte[] stats = (byte[]) Emulator.get("GameRenderer", "baseStats");
        int attack = data[2654 + 14 * (entry - 1) + 8];
        assertEquals(((attack & 0xf0) >> 4) * 3 + 50, stats[1]);
        assertEquals((attack & 0xf) * 3 + 50, stats[2]);
    }
}
