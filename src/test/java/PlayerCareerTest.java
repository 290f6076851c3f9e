import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player career (1102 item 71) from the MIDlet's start: name entry's case key, a
 * club with a kit colour of 2 or more, his club's matches and their result 106 (one without him,
 * which is not his, and one with his goal, which his history counts), the attributes screen 356
 * after a match, points spent and saved with LSK, and points spent and undone with Back and Yes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerCareerTest {

    private static byte[] record() throws Exception {
        return (byte[]) Emulator.get("GameState2", "mData");
    }

    private static int history(int field) throws Exception {
        return ((byte[]) Emulator.get("GameState2", "historyBytes"))[5 * Emulator.state("hFlag") + field];
    }

    /** Hub 500: Play next (row 0) until a stage gives the player's club a match (kits 104). */
    private static void toNextMatch() throws Exception {
        for (int i = 0; i < 12 && Emulator.state("screenId") != 104; i++) {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return Emulator.state("adjustValue") >= 320;
                }
            }, 10000);
            Emulator.press(Emulator.FIRE);
            Thread.sleep(500);
        }
        Emulator.reachScreen(104, 3000);
    }

    /** 104, 105, line-up 51 (OK on its message, LSK), the loader and the match. */
    private static void playToMatch() throws Exception {
        for (int i = 0; i < 4 && Emulator.state("screenId") != 51; i++) {
            Emulator.press(Emulator.FIRE);
            Thread.sleep(300);
        }
        Emulator.reachScreen(51, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LSK);
        Emulator.waitForState(10, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 5000);
    }

    @Test
    public void a_aNamedPlayerJoinsAClubWithAColouredKit() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        int[] screens = {137, 1102, 110, 123, 102, 367, 350};
        for (int i = 0; i < screens.length; i++) {
            Emulator.reachScreen(screens[i], 5000);
            Emulator.press(Emulator.FIRE);
        }
        // Fire inserted the highlighted letter; # switches its case once a press, however long held.
        String first = Emulator.get("GameState2", "inputBuffer").toString();
        assertEquals(1, first.length());
        Emulator.hold(Emulator.POUND, 300);
        String other = Emulator.get("GameState2", "inputBuffer").toString();
        assertTrue(first + " " + other, !first.equals(other) && first.equalsIgnoreCase(other));
        Emulator.hold(Emulator.POUND, 200);
        assertEquals(first, Emulator.get("GameState2", "inputBuffer").toString());
        Emulator.press(Emulator.LSK);
        Emulator.reachScreen(351, 3000);
        for (int screen = 352; screen <= 355; screen++) {
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(screen, 3000);
        }
        // 355: the first offered club whose home kit colour (the high nibble) is 2 or more. The
        // two or three offers are drawn at random; Back to 354 and fire draw them again.
        int row = -1;
        int[] offers = null;
        for (int tries = 0; row < 0; tries++) {
            assertTrue("an offer with a coloured kit", tries < 20);
            offers = (int[]) Emulator.get("GameState2", "cardIdList");
            for (int i = offers.length - 1; i >= 0; i--) {
                if (((Integer) Emulator.call("GameActions", "getCellNibble", offers[i], 0)) >= 2) {
                    row = i;
                }
            }
            if (row < 0) {
                Emulator.press(Emulator.RSK);
                Emulator.reachScreen(354, 3000);
                Emulator.press(Emulator.FIRE);
                Emulator.reachScreen(355, 3000);
            }
        }
        Emulator.toRow(row);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(508, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(500, 3000);
        assertEquals(offers[row], record()[22] & 255);
    }

    @Test
    public void b_hisGoalCountsAndTheResultLeadsTo356() throws Exception {
        // A new career's match leaves him on the bench: it is not one of his matches (356, LSK, 500).
        toNextMatch();
        int played = history(3);
        playToMatch();
        assertEquals(-1, ((Number) Emulator.get("Unit", "trackedIndex")).intValue());
        Competition.finishMatch(0, 0);
        for (int i = 0; i < 3 && Emulator.state("screenId") != 356; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.reachScreen(356, 3000);
        assertEquals(played, history(3));
        Emulator.press(Emulator.LSK);
        Emulator.reachScreen(500, 3000);

        toNextMatch();
        // He starts for his club: a continued career's match (isSaving) puts a player rated 70 or
        // more in the eleven at once.
        Field levels = Emulator.type("GameRenderer").getDeclaredField("aiLevels");
        levels.setAccessible(true);
        ((int[]) levels.get(null))[0] = 70;
        Emulator.set("GameState2", "isSaving", Boolean.TRUE);
        playToMatch();
        int slot = ((Number) Emulator.get("Unit", "trackedIndex")).intValue();
        assertTrue("he is in the eleven", slot > 0 && slot < 11);

        // Put with the ball in front of the goal, he takes it and shoots with 0.
        Field x = Emulator.type("Car").getDeclaredField("worldX");
        Field y = Emulator.type("Car").getDeclaredField("worldY");
        x.setAccessible(true);
        y.setAccessible(true);
        Object home = Emulator.get("BattleEngine", "currentArmy");
        Field goals = home.getClass().getField("actionCount");
        for (int shot = 0; goals.getInt(home) == 0; shot++) {
            assertTrue("a goal within 8 shots", shot < 8);
            QuickMatchTest.playUntil("open play", QuickMatchTest.OPEN_PLAY, 30000);
            Object player = ((Object[]) home.getClass().getField("units").get(home))[slot];
            Emulator.set("Unit", "holder", null);
            x.setInt(player, 480 << 8);
            y.setInt(player, 0);
            Emulator.call("Car", "resetPosition", 482 << 8, 0);
            Thread.sleep(200);
            if (Emulator.get("Unit", "holder") == player) {
                Emulator.press(Emulator.ZERO);
            }
            Thread.sleep(2000);
        }
        assertEquals(1, ((int[]) Emulator.get("GameState2", "scoreBuffer"))[0]);
        Competition.finishMatch(1, 0);
        for (int i = 0; i < 3 && Emulator.state("screenId") != 356; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.reachScreen(356, 3000);
        assertEquals(played + 1, history(3));
        assertEquals(1, history(4));
    }

    @Test
    public void c_pointsSavedWithLskAndUndoneWithBackAndYes() throws Exception {
        Emulator.set("GameState2", "editCountUp", 3);
        byte before = record()[0];
        // Two points on the first attribute, LSK keeps them (the box that follows, OK).
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LSK);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(500, 3000);
        assertEquals(before + 2, record()[0]);
        assertEquals(1, Emulator.state("editCountUp"));
        // 359 row 2 opens 356 again: a point spent, then Back and Yes give it back.
        Emulator.toRow(2);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(359, 3000);
        Emulator.toRow(2);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(356, 3000);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RSK);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(359, 3000);
        assertEquals(before + 2, record()[0]);
        assertEquals(before + 2, ((byte[]) Emulator.get("GameState2", "editRecord"))[0]);
        assertEquals(1, Emulator.state("editCountUp"));
    }

    /**
     * The career as an existing player (367 row 1): a club on 103 opens its roster 301,
     * Back on 368 returns to 301, and row 0 of 368 (he stays at his club) reaches the hub 500 with
     * him in his club's squad once.
     */
    @Test
    public void d_anExistingPlayerStaysAtHisClub() throws Exception {
        Emulator.startAtMainMenu();
        CareerTest.openCareer(0);
        Emulator.press(Emulator.FIRE);
        if (Emulator.get("GameState2", "errorMessage") != null) {
            // New over the first test's career: Yes.
            Emulator.press(Emulator.LEFT);
            Emulator.press(Emulator.FIRE);
        }
        int[] screens = {123, 102, 367};
        for (int i = 0; i < screens.length; i++) {
            Emulator.reachScreen(screens[i], 5000);
            if (i == 2) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
        }
        Emulator.reachScreen(103, 3000);
        Emulator.press(Emulator.RIGHT);
        int club = ((int[]) Emulator.get("GameState2", "gridCounts"))[0];
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 2; i++) {
            // Row 1, a field player (a keeper can't be picked).
            Emulator.reachScreen(301, 3000);
            Emulator.toRow(1);
            Emulator.press(Emulator.FIRE);
            Emulator.reachScreen(368, 3000);
            Emulator.press(i == 0 ? Emulator.RSK : Emulator.FIRE);
        }
        Emulator.reachScreen(350, 3000);
        String name = Emulator.get("GameState2", "inputBuffer").toString();
        Emulator.press(Emulator.LSK);
        for (int screen : new int[] {351, 353, 508}) {
            Emulator.reachScreen(screen, 3000);
            Emulator.press(Emulator.FIRE);
        }
        Emulator.reachScreen(500, 3000);
        assertEquals(club, record()[22] & 255);
        int found = 0;
        for (String player : ((String[][]) Emulator.get("GameState2", "nameTable"))[0]) {
            found += name.equals(player) ? 1 : 0;
        }
        assertEquals(1, found);
    }
}
