import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Game modes 137 item 68 opens training 131, whose item 78 opens 621; its first item
 * starts the tutorial (gameMode 6, variant 0, eventKind 2). The scripted tutorial waits on each
 * step for what its message asks: step 2 (message 366) for the player to run in four directions,
 * step 4 (message 367) for a pass. RSK, or the end, leads back to 131; 621's second item starts
 * the second part (variant 1), whose steps wait until fire answers their message, and 131's item
 * 80 a training match (gameMode 2), Free Play, which has no pre-match sequence. The
 * first part runs on past step 37 (the opponent stops in front of the user's player) to its end.
 */
public class TrainingTutorialTest {

    /** From the start (or a restart): main menu item 5, the game modes 137, item 3: training 131. */
    @Before
    public void startAtTraining() throws Exception {
        Emulator.startAtMainMenu();
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(137, 5000);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(131, 5000);
    }

    private static int step() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "stageId")).intValue();
    }

    private static int message() throws Exception {
        return ((Number) Emulator.get("BattleEngine", "messageIndex")).intValue();
    }

    private static void waitForStep(final int step, long millis) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return step() == step;
            }
        }, millis);
    }

    /** Answers a pending step message with 0 (so no fire reaches the steps that read it). */
    private static boolean answerMessage() throws Exception {
        if (!(Boolean) Emulator.get("BattleEngine", "stepChanged")) {
            return false;
        }
        Emulator.press(Emulator.ZERO);
        return true;
    }

    /** Answers each step message until the step. */
    private static void answerUntil(final int step, long millis) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (step() == step) {
                    return true;
                }
                answerMessage();
                return false;
            }
        }, millis);
    }

    /**
     * Step 4 counts the frames in which the ball is on its way to the user's player, so the two
     * players of the scene (units 9 and 10) pass to each other until step 7 comes.
     */
    private static void passUntilStep7() throws Exception {
        Object[] units = (Object[]) Emulator.type("BattleEngine").getField("units").get(Emulator.get("BattleEngine", "currentArmy"));
        for (int i = 0; i < 60 && step() == 4; i++) {
            if (answerMessage()) {
                continue;
            }
            Object player = Emulator.get("Unit", "controlled");
            Object holder = Emulator.get("Unit", "holder");
            if (player == null || holder != null && holder != player || Emulator.get("Unit", "passTarget") != null) {
                Thread.sleep(200);
                continue;
            }
            // With the ball the user's player faces his team-mate and passes; without it he runs
            // to the ball.
            Object to = holder == null ? Emulator.get("Car", "playerCar") : units[player == units[10] ? 9 : 10];
            int dx = to.getClass().getField("worldX").getInt(to) - player.getClass().getField("worldX").getInt(player);
            int dy = to.getClass().getField("worldY").getInt(to) - player.getClass().getField("worldY").getInt(player);
            Emulator.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : (dy > 0 ? Emulator.DOWN : Emulator.UP), holder == null ? 200 : 120);
            if (holder != null) {
                Emulator.press(Emulator.FIRE);
            }
        }
    }

    /** From team pick 103: the match loader, the prompt of state 10, and the match (state 4). */
    private static void play() throws Exception {
        Emulator.reachScreen(103, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(10, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 5000);
    }

    /**
     * Free Play's kick-off waits for fire; then open play runs on for 500 frames, past the point
     * where the replay ring (8600 shorts) is first full and drops its oldest packets.
     */
    private static void openPlayRuns() throws Exception {
        assertEquals(2, Emulator.state("gameMode"));
        for (int i = 0; i < 40 && ((Number) Emulator.get("BattleEngine", "phase")).intValue() != 0; i++) {
            Emulator.press(Emulator.FIRE);
            Thread.sleep(500);
        }
        final int frames = Emulator.state("score") + 500;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.state("score") >= frames;
            }
        }, 60000);
    }

    @Test
    public void freePlayIsTheFirstMatch() throws Exception {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        play();
        openPlayRuns();
    }

    @Test
    public void tutorialStepsWaitForTheirKeys() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(621, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(103, 5000);
        assertEquals(6, Emulator.state("gameMode"));
        assertEquals(0, ((Number) Emulator.get("BattleEngine", "variant")).intValue());
        assertEquals(2, ((Number) Emulator.get("BattleEngine", "eventKind")).intValue());
        play();

        // The script opens with its greeting (step -2, message 365) and moves on to step 2.
        waitForStep(2, 5000);
        assertEquals(366, message());
        // Fire answers the message, which holds the match; it does not end step 2.
        Emulator.press(Emulator.FIRE);
        Thread.sleep(1000);
        assertEquals(2, step());
        // Running in four directions ends step 2; step 4 follows. Only running without the ball
        // counts, so a player who has the ball again passes it on first.
        int[] directions = {Emulator.UP, Emulator.LEFT, Emulator.DOWN, 55, 49};
        for (int i = 0; i < 20 && step() == 2; i++) {
            Object controlled = Emulator.get("Unit", "controlled");
            if (controlled != null && controlled == Emulator.get("Unit", "holder")) {
                Emulator.press(Emulator.FIRE);
            }
            Emulator.hold(directions[i % directions.length], 500);
        }
        waitForStep(4, 2000);
        assertEquals(367, message());
        // Step 4 waits for a pass: running does not end it.
        Emulator.hold(Emulator.LEFT, 800);
        Emulator.hold(Emulator.UP, 800);
        Thread.sleep(500);
        assertEquals(4, step());
        assertEquals(367, message());
        assertEquals(4, Emulator.state("gameState"));

        // Passes end step 4; steps 7, 11, 9, 19, 11 and 12 follow, and step 12 restarts play for
        // the scene of steps 33 to 38. Step 35 (message 371) waits for fire; the opponent then
        // comes to stand in front of the user's player (step 37), step 38 (message 373) and step
        // 41 (message 381) follow, and the tutorial begun from training ends back on 131.
        passUntilStep7();
        // Step 9 (message 374) waits until the user's player faces the way his side plays (right).
        answerUntil(9, 20000);
        for (int i = 0; i < 20 && step() == 9; i++) {
            answerMessage();
            Emulator.hold(Emulator.RIGHT, 300);
        }
        answerUntil(35, 20000);
        assertEquals(371, message());
        Emulator.press(Emulator.ZERO);
        Thread.sleep(500);
        assertEquals(35, step());
        Emulator.press(Emulator.FIRE);
        answerUntil(38, 20000);
        assertEquals(373, message());
        answerUntil(41, 10000);
        assertEquals(381, message());
        Emulator.reachScreen(131, 30000);
        Emulator.press(Emulator.FIRE);
        Emulator.reachScreen(621, 5000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        play();
        // Step 23 (message 378) holds until fire; step 14 follows. RSK leads back to 131.
        waitForStep(23, 5000);
        assertEquals(378, message());
        Thread.sleep(1000);
        assertEquals(23, step());
        Emulator.press(Emulator.FIRE);
        waitForStep(14, 2000);
        Emulator.press(Emulator.RSK);
        Emulator.reachScreen(131, 30000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        play();
        openPlayRuns();
    }
}
