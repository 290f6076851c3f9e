import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Inside a quick match (main menu item 0, two teams, OK through 104/102/145/105/51): the
 * pre-match sequence ends in the kick-off, a goal is detected and logged and the other team kicks
 * off, a ball over the touch line gives a throw-in that is taken, and the pause menu 3 opens on
 * LSK and resumes. The ball is placed through its own position and velocity; the detection and
 * the restarts are the match's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchPlayTest {

    @BeforeClass
    public static void toKickOff() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(103, 3000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(104, 3000);
        Competition.playToMatch();
        // The pre-match sequence (phases 14, 15, 11, 13, 19, 12) is skipped with OK, up to the
        // kick-off of team 0, which waits for its taker (sub-phase 5).
        for (int i = 0; i < 60 && !(phase() == 2 && subPhase() == 5); i++) {
            if (phase() >= 11) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(200);
        }
        assertEquals(2, phase());
        assertEquals(5, subPhase());
        assertEquals(0, Emulator.get("BattleEngine", "actionSide"));
    }

    static int phase() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "phase")).intValue();
    }

    static int subPhase() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "subPhase")).intValue();
    }

    static Object member(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int score(String team) throws Exception {
        return (Integer) member(Emulator.get("BattleEngine", team), "actionCount");
    }

    /**
     * Puts the ball loose at (x, y) on the ground, moving at (vx, vy), once a player has it at
     * his feet (a ball in flight follows its path).
     */
    static void placeBall(int x, int y, int vx, int vy) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get("Unit", "holder") != null;
            }
        }, 10000);
        Object ball = Emulator.get("Car", "playerCar");
        Emulator.set("Unit", "holder", null);
        field(ball, "worldX").setInt(ball, x);
        field(ball, "worldY").setInt(ball, y);
        field(ball, "worldZ").setInt(ball, 0);
        field(ball, "velX").setInt(ball, vx);
        field(ball, "velY").setInt(ball, vy);
        field(ball, "velZ").setInt(ball, 0);
    }

    static void waitForPhase(final int phase, long millis) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return phase() == phase;
            }
        }, millis);
    }

    @Test
    public void c_goalIsScoredAndLogged() throws Exception {
        waitForPhase(0, 10000);
        Thread.sleep(500);
        // Into the goal at +x, between the posts: team 0 attacks toward +x.
        placeBall(138000, 0, 500, 0);
        waitForPhase(1, 3000);
        assertEquals(1, score("currentArmy"));
        assertEquals(0, score("active"));
        // The goal log: entry 0 credits side 0 at the minute of the goal (the clock stands still
        // while the goal is celebrated).
        byte[] log = (byte[]) Emulator.get("GameState2", "cardStates");
        assertEquals(0, log[0]);
        assertEquals(Emulator.state("cyCount"), log[3]);
        // The team that conceded has the restart.
        assertEquals(1, Emulator.get("BattleEngine", "actionSide"));
    }

    @Test
    public void a_ballOutOfPlayAndItsRestart() throws Exception {
        // The user's team kicks off with fire.
        Emulator.press(Emulator.FIRE);
        waitForPhase(0, 3000);
        Thread.sleep(500);
        Object toucher = Emulator.get("Unit", "lastToucher");
        assertNotNull(toucher);
        int side = (Integer) member(member(toucher, "team"), "side");
        // Over the bottom touch line, halfway along: a throw-in for the other side.
        placeBall(20000, 87000, 0, 800);
        waitForPhase(3, 3000);
        assertEquals(1 - side, Emulator.get("BattleEngine", "actionSide"));
        assertEquals(87552, Emulator.get("BattleEngine", "actionY"));
        // The throw-in is taken (by the user's fire or the computer) and play goes on.
        for (int i = 0; i < 40 && phase() != 0; i++) {
            if (subPhase() == 5 || subPhase() == 6) {
                Emulator.press(Emulator.FIRE);
            }
            Thread.sleep(250);
        }
        assertEquals(0, phase());
    }

    @Test
    public void a_goalKickIsTaken() throws Exception {
        waitForPhase(0, 10000);
        Thread.sleep(300);
        // Over the goal line at +x, wide of the posts, after a touch of team 0: a goal kick for
        // team 1 from its goal area.
        placeBall(138000, 30000, 500, 0);
        Emulator.set("Unit", "lastToucher", ((Object[]) member(Emulator.get("BattleEngine", "currentArmy"), "units"))[5]);
        waitForPhase(4, 3000);
        assertEquals(1, Emulator.get("BattleEngine", "actionSide"));
        assertEquals(119296, Emulator.get("BattleEngine", "actionX"));
        waitForPhase(0, 15000);
    }

    @Test
    public void b_pauseMenuOpensAndResumes() throws Exception {
        waitForPhase(0, 10000);
        Thread.sleep(300);
        Emulator.press(Emulator.LSK);
        Emulator.waitForScreen(3, 3000);
        Thread.sleep(400);
        int[] items = (int[]) Emulator.get("GameState2", "menuItems");
        assertEquals(463, items[0]);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 3000);
    }
}
