/**
 * The match step. GameState2 calls prepareMatch once when a match starts (state 3), then every
 * logic pass of the match (state 4) updatePlayers, updateBall and updateCamera before it draws.
 * The teams and their rules are BattleEngine's, the ball and the players are Car and Unit, and
 * all state lives in GameState2's static fields: the period in difficulty (1 and 2 the halves, 3
 * and 4 extra time, 99 the shoot-out, 100 a forfeit), the milliseconds of play of the period pair
 * in sessionTime, the clock's minute and second in cyCount and czCount, and the side switch that
 * screen 106 carries out in isRotating. The camera follows the stoppage scrolls that
 * GameState2.startScroll and setDialog set up, and in open play the ball and the focus that
 * BattleEngine.refreshPieces sets.
 */
public final class GameLogic {

    /**
     * The minute at which each period ends: 45 and 90 for the halves, 15 and 30 for the two halves
     * of extra time, whose clock starts again at 0.
     */
    private static final int[] PERIOD_END = {45, 90, 15, 30};

    /**
     * Sets up the match once the loading steps of state 6 are done: Car.initLevel has built the
     * ball, the 22 players and both teams with their formations, and the kits, the weather and the
     * stadium are loaded. Left to do here are the clock, the ends and who controls each team, the
     * players' skills, the kick-off and the camera.
     */
    public static void prepareMatch() {
        BattleEngine home = BattleEngine.currentArmy;
        BattleEngine away = BattleEngine.active;
        // First half, 00:00, no side switch pending.
        GameState2.difficulty = 1;
        GameState2.sessionTime = 0L;
        GameState2.cyCount = 0;
        GameState2.czCount = 0;
        GameState2.isRotating = false;
        // The line-up panel of the stoppages highlights row activeIndex of the list, which the
        // last menu left (51 starts the match from any of its rows): the match starts on row 0.
        GameState2.activeIndex = 0;
        // The replay ring starts empty, as the initialiser leaves it, in the iTable that loader
        // step 17 has made anew.
        GameState2.minTick = 0;
        GameState2.maxTick = 0;
        GameState2.isFull = false;
        // Team 0 starts with its goal at -x and attacks toward +x (activeSide). The user plays team
        // 0, except in the CPU VS CPU mode 3, where both teams play themselves.
        BattleEngine.activeSide = 0;
        home.facingLeft = true;
        away.facingLeft = false;
        home.controlMode = GameState2.gameMode == 3 ? 1 : 0;
        away.controlMode = 1;
        // The names of the home players by slot, which recordGoal matches (by reference) against
        // the squad's names to credit a goal or an assist to a player: the squad's own, which
        // substitutions keep in slot order.
        GameState2.jLabels = GameState2.nameTable[0];
        // Each player takes the skills of the line-up record in his slot.
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < BattleEngine.MAX_SQUAD; slot++) {
                BattleEngine.instances[side].units[slot].refresh();
            }
        }
        // The pre-match sequence (phases 14, 15, 11, 13, 19, 12) ends in the kick-off for team 0;
        // it runs in the modes whose loader (step 19) loads its banks, the others start at the
        // kick-off. resetAll gives every player his kick-off spot, and the players are put
        // straight on it; the ball rests on the centre spot.
        BattleEngine.handleAction(GameScreens.loadsMatchBanks() ? 14 : 2, BattleEngine.activeSide, 0, 0);
        BattleEngine.resetAll();
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < BattleEngine.MAX_SQUAD; slot++) {
                Unit unit = BattleEngine.instances[side].units[slot];
                unit.worldX = unit.lastSafeX;
                unit.worldY = unit.lastSafeY;
            }
        }
        Car.resetPosition(0, 0);
        // The tutorial (mode 6) starts its script: the whole course from its first message
        // (variant 0), the second part (variant 1) from step 1, which opens it.
        if (GameState2.gameMode == 6) {
            BattleEngine.stageId = BattleEngine.variant == 0 ? -2 : 1;
        }
        // The camera's range over the stadium map, which is 144 tiles of 16 pixels wide, and a
        // full redraw of the view at the kick-off.
        GameState2.mapWidth = (144 << 4) - 320;
        GameState2.mapHeight = (GameState2.shapeRows[0].length / 144 << 4) - 224;
        GameState2.scrollMode = 0;
        GameState2.isWaiting = false;
        GameState2.hasFocus = true;
        updateCamera(true);
    }

    /**
     * One pass of the match for the teams: the clock, then BattleEngine's stoppages, set pieces and
     * shoot-out, the holder side, both teams' layout, AI and commands, the wipe animation (the
     * tutorial step runs from GameState2's state 4), the separation of the two players nearest the ball, and every player's own
     * update, move and animation step, then the referee's.
     */
    public static void updatePlayers() {
        int period = GameState2.difficulty;
        // The clock runs in the periods of a match, not in training (mode 2) or the tutorial (mode
        // 6), while the ball is in play and during throw-ins, goal kicks, corners, free kicks and
        // penalties. timeLimitMs is the time of the 90 minutes, so one pass adds its milliseconds
        // scaled to 5400 seconds.
        if (period >= 1 && period <= 4 && GameState2.gameMode != 2 && GameState2.gameMode != 6
                && (BattleEngine.phase == 0 || BattleEngine.phase >= 3 && BattleEngine.phase <= 7)) {
            GameState2.sessionTime += GameState2.startTime;
            int seconds = (int) (GameState2.sessionTime * 5400L / GameState2.timeLimitMs);
            GameState2.cyCount = seconds / 60;
            GameState2.czCount = seconds % 60;
            // At the end minute of the period the referee whistles, also while a set piece waits
            // to be taken. Phase 9 shows the result and then calls endMatch.
            if (GameState2.cyCount >= PERIOD_END[period - 1]) {
                BattleEngine.handleAction(9, BattleEngine.activeSide, Car.playerCar.worldX, Car.playerCar.worldY);
            }
        }
        BattleEngine.updateBattle();
        BattleEngine.refreshSides();
        BattleEngine.currentArmy.refreshPieces();
        BattleEngine.active.refreshPieces();
        if (BattleEngine.animating) {
            BattleEngine.advanceAnimation();
        }
        Unit.runAiTurn();
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < BattleEngine.MAX_SQUAD; slot++) {
                Unit unit = BattleEngine.instances[side].units[slot];
                unit.update();
                unit.updatePhysics();
                unit.advance();
            }
        }
        // The referee follows the ball.
        Car.leadRacer.update();
        Car.leadRacer.updatePhysics();
        Car.leadRacer.advance();
    }

    /**
     * One pass of the ball: updateState follows the precomputed path or rolls it out and bounces
     * it off the goal frame, updatePhysics moves it and awards goals, throw-ins, goal kicks and
     * corners, and advance steps its animation.
     */
    public static void updateBall() {
        Car.playerCar.updateState();
        Car.playerCar.updatePhysics();
        Car.playerCar.advance();
    }

    /**
     * Moves the view (cameraX, cameraY: the top-left of the 320x224 screen in map pixels). Scroll
     * mode 2 runs the scroll startScroll set up, at its 8.8 velocity from startX/startY until it
     * reaches targetX/targetY, then follows deadlineTime when openMenu asked for it (isFlipped).
     * Mode 1 follows the actor in deadlineTime. Mode 0, open play, follows the ball, and the point
     * halfway to the focus ahead of the ball while the user's team has it. Open play outside the
     * tutorial always returns to mode 0. A pending scroll (isWaiting), or snap, puts the camera
     * straight on its goal; otherwise modes 0 and 1 close a quarter of the distance per pass.
     */
    public static void updateCamera(boolean snap) {
        if (BattleEngine.phase == 0 && GameState2.gameMode != 6) {
            GameState2.scrollMode = 0;
        }
        if (GameState2.isWaiting) {
            GameState2.isWaiting = false;
            snap = true;
        }
        if (GameState2.scrollMode == 2) {
            if (snap) {
                GameState2.cameraX = GameState2.targetX;
                GameState2.cameraY = GameState2.targetY;
                GameState2.scrollPhase = 0;
            } else if (GameState2.scrollPhase != 0) {
                int x = GameState2.startX + (GameState2.velocityX * GameState2.scrollPhase >> 8);
                int y = GameState2.startY + (GameState2.velocityY * GameState2.scrollPhase >> 8);
                // An axis with no velocity stays where it started; an axis that reaches or passes
                // its target stops on it.
                boolean doneX = GameState2.velocityX == 0 || (GameState2.velocityX > 0 ? x >= GameState2.targetX : x <= GameState2.targetX);
                boolean doneY = GameState2.velocityY == 0 || (GameState2.velocityY > 0 ? y >= GameState2.targetY : y <= GameState2.targetY);
                if (doneX && GameState2.velocityX != 0) {
                    x = GameState2.targetX;
                }
                if (doneY && GameState2.velocityY != 0) {
                    y = GameState2.targetY;
                }
                GameState2.cameraX = x;
                GameState2.cameraY = y;
                GameState2.scrollPhase++;
                if (doneX && doneY) {
                    GameState2.scrollPhase = 0;
                }
            }
            // The scroll has arrived: phase 15 and the set-piece kicks (sub-phases 7, 8) wait for it.
            GameState2.dialogOpen = GameState2.scrollPhase == 0;
            if (GameState2.scrollPhase == 0 && GameState2.isFlipped && GameState2.deadlineTime != null) {
                GameState2.isFlipped = false;
                GameState2.scrollMode = 1;
            }
            return;
        }
        int goalX;
        int goalY;
        Car actor = GameState2.deadlineTime;
        if (GameState2.scrollMode == 1 && actor != null) {
            // Sprites off layer 0 keep the screen position they were given.
            if (actor.layer == 0) {
                GameScreens.projectPoint(actor.worldX, actor.worldY, actor.worldZ);
                goalX = GameState2.cuCount;
                goalY = GameState2.cxCount;
            } else {
                goalX = actor.screenX;
                goalY = actor.screenY;
            }
        } else {
            GameScreens.projectPoint(Car.playerCar.worldX, Car.playerCar.worldY, 0);
            goalX = GameState2.cuCount;
            goalY = GameState2.cxCount;
            // refreshPieces puts the focus ahead of the user's ball holder every pass of open play
            // in which the user's team has the ball (idleDirection 1).
            for (int side = 0; side < 2; side++) {
                BattleEngine team = BattleEngine.instances[side];
                if (BattleEngine.phase == 0 && team.controlMode == 0 && team.idleDirection == 1) {
                    GameScreens.projectPoint(BattleEngine.focusX, BattleEngine.focusY, 0);
                    goalX = goalX + GameState2.cuCount >> 1;
                    goalY = goalY + GameState2.cxCount >> 1;
                }
            }
        }
        // The goal point is put at the centre of the screen, within the map.
        goalX = GameRenderer.clamp(goalX - 160, 0, GameState2.mapWidth);
        goalY = GameRenderer.clamp(goalY - 112, 0, GameState2.mapHeight);
        if (snap) {
            GameState2.cameraX = goalX;
            GameState2.cameraY = goalY;
            return;
        }
        // A quarter of the distance per pass; the last 3 pixels are closed at once.
        int stepX = (goalX - GameState2.cameraX) / 4;
        int stepY = (goalY - GameState2.cameraY) / 4;
        GameState2.cameraX = stepX == 0 ? goalX : GameState2.cameraX + stepX;
        GameState2.cameraY = stepY == 0 ? goalY : GameState2.cameraY + stepY;
    }

    /**
     * Ends a period once phase 9 has shown its result (BattleEngine.updateBattle, after 200 frames
     * or a confirm). After the first half of the match or of extra time, the next half starts on
     * the minute the last one ended, and screen 106 shows the score and switches the ends
     * (isRotating) before the kick-off. A draw after 90 minutes goes to extra time when the rules
     * (cFCount) have bit 1, and a draw after 90 or 120 minutes to a shoot-out when they have bit
     * 2, or always in a cup's deciding knock-out match (isOld and isNew, set together by screen
     * 114), where a second leg (lastAction 3 before the final) adds the first leg's goals
     * (counterK/counterL, kept by screen 106); the shoot-out starts at once with the first penalty
     * of activeSide, on the spot at +x.
     * Otherwise the match is over: the after-match loader (state 5) opens the result screen 106.
     */
    public static void endMatch() {
        int period = GameState2.difficulty;
        boolean decider = GameState2.isOld && (GameState2.gameMode2 == 1 || GameState2.gameMode2 == 4);
        int firstLeg = decider && GameState2.lastAction == 3 && GameState2.dYIndex < 6 ? GameState2.counterK - GameState2.counterL : 0;
        boolean level = BattleEngine.currentArmy.actionCount + firstLeg == BattleEngine.active.actionCount;
        if (period == 1 || period == 3) {
            GameState2.difficulty = period + 1;
            GameState2.sessionTime = (long) GameState2.timeLimitMs * PERIOD_END[period - 1] / 90;
            GameState2.isRotating = true;
        } else if (period == 2 && level && (GameState2.cFCount & 1) != 0) {
            GameState2.difficulty = 3;
            GameState2.sessionTime = 0L;
            GameState2.isRotating = true;
        } else if ((period == 2 || period == 4) && level && ((GameState2.cFCount & 2) != 0 || decider)) {
            GameState2.difficulty = 99;
            BattleEngine.roundIndex = 0;
            BattleEngine.isRetrying = false;
            BattleEngine.handleAction(8, BattleEngine.activeSide, 103680, 256);
            return;
        } else {
            // Full time: the loader that follows a match (state 5) brings the menus back and
            // opens nextScreen. A manager career's match earns the money that 106 counts up and
            // banks (ejIndex), by the 121-match mode's rule (GameController 106) in its first
            // division: a win (3 + goals) * 4, a draw (2 + goals) * 2, a loss nothing.
            if (GameState2.gameMode2 == 6) {
                int goals = BattleEngine.currentArmy.actionCount;
                int against = BattleEngine.active.actionCount;
                GameState2.ejIndex = goals > against ? (3 + goals) * 4 : goals == against ? (2 + goals) * 2 : 0;
            }
            GameState2.nextScreen = 106;
            GameScreens.setState(5);
            return;
        }
        GameScreens.setState(2);
        GameFlow.openMenu(106);
    }

    /**
     * After a goal (Car.updatePhysics has set phase 1, added the goal and logged it): the crowd
     * cheers. Sound 0 is the crowd, which playSound repeats 5 times in phase 1.
     */
    public static void endRound() {
        GameState2.playSound(0);
        // Player career: the created player's goals of the match (recordGoal counts them on the
        // unit in his slot, Unit.trackedIndex, while he is on the pitch).
        if (GameState2.gameMode2 == 7 && Unit.trackedIndex >= 0 && Unit.trackedIndex < 11) {
            GameState2.scoreBuffer[0] = BattleEngine.currentArmy.units[Unit.trackedIndex].goals;
        }
    }

    /**
     * After the ball comes off a post or the bar (Car.updateState): the crowd's reaction, sound
     * sound (0, the crowd).
     */
    public static void resetSpin(int sound) {
        GameState2.playSound(sound);
    }

    /**
     * One step of the loader of state 5 (GameScreens.loadPhase, which works on the odd steps and
     * collects garbage on the even ones); GameScreens.setState puts the step back to 0.
     */
    public static void loadMatch() {
        GameState2.loadStep++;
    }

    /**
     * Leaving a tutorial begun from the training menu (its end or RSK): the loader of state 5
     * takes the game back to the menus, at nextScreen (131), as GameState2's state 4 expects.
     */
    public static void startNextMatch() {
        GameScreens.setState(5);
    }

    /**
     * Debug mode in a match: * stops or restarts the match (isActivated, which makes state 4 skip
     * its passes).
     */
    public static void updateDebug() {
        if (GameState2.isKeyHeld(2048)) {
            GameState2.isActivated = !GameState2.isActivated;
        }
    }

    /**
     * Runs once per paint, after the logic passes. The match has no work left for this point: the
     * clock, the teams and the ball move with each pass, and the input is read at the start of
     * each pass.
     */
    public static void endFrame() {
    }
}
