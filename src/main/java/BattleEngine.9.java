/**
 * Each instance is one side of a match. Static fields hold state shared by both sides and the
 * scripted tutorial, so the instances in sides, firstSide and secondSide read and write the same
 * phase, selection and tutorial values.
 */
public final class BattleEngine {
    public static BattleEngine[] sides;
    public static BattleEngine firstSide;
    public static BattleEngine secondSide;
    private BattleEngine opponent;
    public static int actionParam;
    public boolean mirrored;
    public static int firstId = 0;
    public static int secondId = 1;
    public Unit[] units = new Unit[11];
    public Unit anchor;
    public int side;
    public int selectedIndex = -1;
    public int mode;
    public int score;
    public int tally;
    public int bonus;
    public int targetIndex = -1;
    private int storedX;
    private int storedY;
    private byte[] grid = new byte[693];
    private static byte[] markerBytes = new byte[21];
    public static int outValue;
    // outX/outY receive the point computed by clampToRange
    public static int outX;
    public static int outY;
    public boolean[] animChanged = new boolean[11];
    private boolean arranged;
    private boolean placed;
    public static int tick;
    public static int messageTimer = -1;
    private int[] unitTimers = new int[11];
    private static int[][] zones = new int[5][4];
    private boolean moved;
    private boolean locked;
    private static int[][] slots = new int[10][3];
    private static int counter = 0;
    private int limit = 5;
    private int step;
    private int offset = 0;
    public static long startTime;
    protected int[] buffer = new int[176];
    private int[] unitScores = new int[11];
    public static int currentPhase = -1;
    public static int targetPhase = -1;
    public static int attackingSide;
    private static BattleEngine activeSide;
    public static int selectedUnit;
    protected static Unit currentUnit;
    public static int eventId;
    public static int phaseCounter;
    public static boolean paused;
    public static boolean specialKick;
    public static long lastTime;
    private static boolean selectionMade = false;
    private static Unit selection = null;
    public static int totalCount = 0;
    public static int currentStep;
    public static boolean restartPending;
    private int stateFlag = 0;
    private int delay = 0;
    public static Unit hoveredUnit = null;
    public static Unit markedUnit = null;
    public static int tutorialStep;
    public static boolean stepChanged;
    public static long bestTime = 0L;
    public static long stepStartTime;
    private static int waitTicks;
    public static int messageIndex;
    private static int dragCount;
    private static int directionMask;
    public static int tutorialMode = 1;
    public static boolean stepDone;
    public static boolean hintVisible;
    public static byte scenario;
    public static boolean freePlay;
    public static boolean keyPressed;
    public static boolean showHint = true;
    public static boolean showArrow = false;
    public static boolean showPrompt = false;
    private static int pendingCount;
    static boolean tutorialActive;
    private static int nextStep;
    private static int nextMessage;
    public static boolean intercepted;
    public static boolean chasing;
    public static boolean inRange;

    /**
     * eventId is recorded before the switch, so phases with no case below still update it.
     */
    private static void triggerEvent(int phase) {
        eventId = phase;
        switch (phase) {
            case 7:
                Engine.moveCamera(false, currentUnit.screenX, currentUnit.screenY, 48, currentUnit.aimDir);
                break;
            case 8:
                if (activeSide.mirrored)
                    Engine.moveCamera(false, 1817, 185, 24, -1);
                else
                    Engine.moveCamera(false, 535, 603, 24, -1);
                break;
            case 9:
                Unit.phase = 3;
                Unit.subPhase = 0;
                restartPending = true;
                break;
            case 10:
                // subPhase changes only when Unit.phase is 2 or 3. Any other phase leaves it
                // untouched.
                if (Unit.phase == 2) {
                    Unit.subPhase = 4;
                } else if (Unit.phase == 3) {
                    Unit.subPhase = 1;
                }
                break;
            case 11:
                Engine.lockInput(true);
                Engine.lockCamera(true);
                break;
        }
    }

    /**
     * On stage 99 only the opponent anchor of activeSide is repositioned, and speed is ignored.
     * Otherwise all 11 units of both sides are handled, so sides must hold two entries of 11 units
     * each.
     */
    private static void resetPositions(int speed) {
        if (Engine.stageKey == 99) {
            Unit anchorUnit = activeSide.opponent.anchor;
            anchorUnit.worldX = 135168;
            anchorUnit.worldY = 0;
            anchorUnit.aimDir = 6;
        } else {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 11; k++) {
                    Car car = sides[j].units[k];
                    // Unit 0, and every unit when speed is 0, snaps straight back to its last safe
                    // point instead of stepping toward it.
                    if (k == 0 || speed == 0) {
                        car.worldX = car.lastSafeX;
                        car.worldY = car.lastSafeY;
                        continue;
                    }
                    clampToRange(speed, car.worldX, car.worldY, car.lastSafeX, car.lastSafeY);
                    // outX and outY are shared statics, so they must be read right after
                    // clampToRange, before any other call can overwrite them.
                    car.worldX = outX;
                    car.worldY = outY;
                }
            }
        }
    }

    private void updateAnimations() {
        // Each call starts from the default layout with targetAnim 19 for every unit. A phase with
        // no case below leaves all units at 19.
        this.arranged = false;
        System.arraycopy(Engine.defaultLayout, 0, this.grid, 0, 693);
        for (int i = 0; i < 11; i++)
            this.units[i].targetAnim = 19;
        switch (currentPhase) {
            case 1:
            case 9:
                if (currentPhase == 9 && !selectionMade) {
                    if (Car.playerCar.speedX == 0 && Car.playerCar.speedY == 0)
                        Engine.moveCamera(false, 1175, 407, 1, -1);
                    for (int i = 0; i < 11; i++) {
                        this.units[i].targetAnim = 24;
                        this.units[i].animDx = -1;
                        this.units[i].animDy = this.mirrored ? -12 : 12;
                    }
                } else if ((1 - attackingSide == this.side && currentPhase == 1) ||
                        ((Engine.isPlayerTurn() && this.side == 0) || (!Engine.isPlayerTurn() && this.side == 1)) &&
                                currentPhase == 9) {
                    int x = 0, y = 0;
                    if (selectionMade) {
                        // The offsets point toward the selection's half. A grid x above 0 gives 8,
                        // otherwise -8. A grid y at or above 0 gives 10, otherwise -10.
                        x = toGridCoord(selection.worldX) > 0 ? 8 : -8;
                        y = toGridCoord(selection.worldY) >= 0 ? 10 : -10;
                    } else {
                        x = 16;
                        y = Engine.randomRange(0, 1) == 0 ? 10 : -10;
                    }
                    boolean hasSelection = selectionMade;
                    this.stateFlag = 2;
                    Unit targetUnit = null;

                    if (selectionMade)
                        targetUnit = selection;
                    else if (Unit.lead != null && Unit.lead.owner.side == 1 - attackingSide)
                        targetUnit = Unit.lead;

                    if (targetUnit != null) {
                        int speed = 3;
                        if (Engine.randomRange(0, 9) < 6) {
                            this.delay = Engine.randomRange(0, 2);
                        } else {
                            this.delay = Engine.randomRange(3, 4);
                            // In the slower branch both offsets shrink toward zero by 3 and 4. For
                            // example, 8 and -10 become 5 and -6, and an x of 16 becomes 13.
                            x -= (x > 0 ? 3 : -3);
                            y -= (y > 0 ? 4 : -4);
                        }
                        Engine.setTargetPoint(Car.playerCar.worldX, Car.playerCar.worldY, 0);

                        Engine.focusUnit(false, targetUnit, Engine.mouseX + 88, Engine.mouseY + 102, speed, 15);
                        targetUnit.targetAnim = 20;
                        tryPlaceUnit(targetUnit.timer, x, y, false);
                    } else {
                        this.delay = 0;
                        Engine.followUnit(false, this.opponent.anchor, false);
                    }

                    for (int i = 0; i < 11; i++) {
                        if (this.units[i].targetAnim == 19) {
                            boolean result = false;
                            // In phase 9 this branch is reached only with selectionMade true,
                            // because phase 9 without a selection takes the first branch. So
                            // selection is set here.
                            if (currentPhase == 9) {
                                if (Engine.stageKey == 99) {
                                    // On stage 99 every third unit joins: indexes 0, 3, 6 and 9.
                                    result = (i % 3 == 0);
                                } else {
                                    // A unit joins only when it and the selection have the same
                                    // sign of worldX. A worldX of exactly 0 on either one never
                                    // matches.
                                    if (selection.worldX > 0 && this.units[i].worldX > 0 || selection.worldX <
                                            0 && this.units[i].worldX < 0)
                                        result = true;
                                    else
                                        result = false;
                                }
                            } else if (toGridCoord(this.units[i].worldX) > 8) {
                                // In phase 1, only units whose grid x is beyond 8 join.
                                result = toGridCoord(this.units[i].worldX) > 8;
                            }
                            if (result) {
                                this.units[i].targetAnim = 21;
                                tryPlaceUnit(i, x, y, false);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < 11; i++)
                        this.units[i].targetAnim = 22;
                }
                break;
            case 6:
                // hoveredUnit must be non-null whenever phase 6 is current.
                if (hoveredUnit.owner.side == this.side)
                    hoveredUnit.targetAnim = 22;
                break;
            case 7:
                if (eventId == 0 && markedUnit != null && markedUnit.owner.side == this.side)
                    markedUnit.targetAnim = 26;
                break;
            case 8:
                if (Engine.stageKey == 99) {
                    if (specialKick) {
                        if (this.side == 1 - attackingSide) {
                            this.delay = 0;
                            this.units[selectedUnit].animDx = 0;
                            this.units[selectedUnit].animDy = 0;
                            this.units[selectedUnit].targetAnim = 31;
                            Engine.setTargetPoint(103936, 0, 0);
                            Engine.moveCamera(true, Engine.cursorPos, Engine.flags, 0, -1);
                        } else {
                            this.anchor.targetAnim = 22;
                        }
                    } else {
                        if (this.side == 1 - attackingSide && selectedUnit != 0) {
                            this.units[selectedUnit].targetAnim = 32;
                            Engine.setTargetPoint(103936, 0, 0);
                            Engine.moveCamera(true, Engine.cursorPos, Engine.flags, 0, -1);
                        }
                    }
                } else if (eventId == 0 && markedUnit != null && markedUnit.owner.side == this.side)
                    markedUnit.targetAnim = 26;
                break;
            case 11:
                for (int i = 0; i < 11; i++)
                    this.units[i].targetAnim = 25;
                Engine.focusUnit(false, Engine.useAltArt ? firstSide.units[4] : secondSide.units[4], 723,
                        261, 3, 10);
                break;
            case 12:
                for (int i = 0; i < 11; i++)
                    this.units[i].targetAnim = 27;
                Engine.moveCamera(false, 1839, 182, 2, -1);
                break;
            case 13:
                for (int i = 0; i < 11; i++)
                    this.units[i].targetAnim = 27;
                break;
        }
        // This loop only ever sets flags to true and never clears them, so a flag stays true until
        // another caller resets it.
        for (int i = 0; i < 11; i++) {
            if (this.units[i].currentAnim != this.units[i].targetAnim)
                this.animChanged[i] = true;
        }
    }

    /**
     * Returns true only if every check below passes. piece is tested for null before its fields
     * are read, and Unit.lead must be non-null whenever the phase is 0.
     */
    public static boolean canPieceMove(Unit piece) {
        if (Engine.gameMode == 2 || Engine.gameMode == 6)
            return false;

        if (currentPhase != 0 || piece == null || Car.state == 2
                || Car.state == 9 || Car.state == 3)
            return false;
        if (Unit.lead.owner.side != piece.owner.side)
            return false;

        // The piece must lead Unit.lead by at least 1024 in its owner's direction. For a mirrored
        // owner that means worldX >= lead.worldX + 1024, otherwise worldX <= lead.worldX - 1024.
        if (piece.owner.mirrored ? piece.worldX < Unit.lead.worldX + 1024
                : piece.worldX > Unit.lead.worldX - 1024)
            return false;

        if (piece.pending != 0)
            return false;

        int j = 1 - piece.owner.side;

        // A mirrored owner needs worldX >= 0 and the other side needs worldX <= 0. The piece must
        // also be level with or beyond every opposing unit 1 to 10 whose pending is 0. Opposing
        // unit 0 is never compared.
        if (piece.owner.mirrored) {
            if (piece.worldX < 0)
                return false;

            for (int k = 1; k < 11; k++) {
                if (sides[j].units[k].pending == 0
                        && piece.worldX < sides[j].units[k].worldX)
                    return false;
            }
        } else {
            if (piece.worldX > 0)
                return false;

            for (int k = 1; k < 11; k++) {
                if (sides[j].units[k].pending == 0
                        && piece.worldX > sides[j].units[k].worldX)
                    return false;
            }
        }
        return true;
    }

    // Advances the scripted tutorial by one tick.
    public static void updatePhase() {
        // For steps 2 to 20, background units are moved every tick. Scenario 2 sends firstSide
        // units 10 down to 0 to one point, except on step 16. Scenario 3 sends units 9 and 8.
        // Unit.current is never moved here.
        if (tutorialStep <= 20 && tutorialStep > 1) {
            if (scenario == 2 && tutorialStep != 16) {
                for (int i = 10; i >= 0; i--) {
                    Unit piece = firstSide.units[i];
                    // Once Unit.current sits exactly at 31232, 0, the remaining units are left
                    // where they are for this tick.
                    if (Unit.current != null && Unit.current.worldX == 31232 && Unit.current.worldY == 0)
                        break;
                    if (Unit.current == null || piece != Unit.current)
                        piece.moveTo(78336, 0, false);
                }
            } else if (scenario == 3) {
                Unit ninth = firstSide.units[9];
                if (Unit.current == null || ninth != Unit.current)
                    ninth.moveTo(106496, 0, false);
                Unit eighth = firstSide.units[8];
                if (Unit.current == null || eighth != Unit.current)
                    eighth.moveTo(111616, 80896, false);
            }
        }
        switch (tutorialStep) {
            case -2:
                tutorialMode = 0;
                setPhaseWithMessage(-1, 365);
                break;
            case -1:
                setPhaseWithMessage(tutorialMode == 0 ? 2 : 23, tutorialMode == 0 ? 366 : 378);
                break;
            case 1:
                if (firstSide.units[9].finished) {
                    dragCount = directionMask = 0;
                    if (tutorialMode == 1) {
                        Unit.subPhase = 0;
                        messageTimer = -1;
                    }
                    setPhaseWithMessage(tutorialMode == 0 ? 2 : 23, tutorialMode == 0 ? 366 : 378);
                }
                break;
            case 2:
                if (Unit.current != null && Unit.current.finished && Unit.current.moveState == 1) {
                    // directionMask keeps one bit per aimDir already seen, so dragCount counts
                    // distinct directions. Java takes the shift distance mod 32, so an aimDir of
                    // 32 would share a bit with 0.
                    if ((1 << Unit.current.aimDir & directionMask) == 0) {
                        dragCount++;
                        directionMask |= 1 << Unit.current.aimDir;
                    }
                    // This needs more than 3, that is four distinct directions, followed by 10
                    // more qualifying ticks before moving on.
                    if (dragCount > 3) {
                        if (waitTicks < 10) {
                            waitTicks++;
                        } else {
                            // Steps 2, 4, 7 and 9 pass through relay step 45 with message 387 and
                            // store the real target in nextStep and nextMessage. Step 45 applies
                            // that target on the next tick.
                            nextStep = 4;
                            nextMessage = 367;
                            setPhaseWithMessage(45, 387);
                        }
                    }
                }
                break;
            case 4:
                if (Unit.current != null) {
                    if (Unit.current == Unit.focus) {
                        // waitTicks grows only on ticks where Unit.current is the focus unit. So
                        // 20 such ticks are needed, not 20 in a row.
                        if (waitTicks < 20) {
                            waitTicks++;
                        } else {
                            nextStep = 6;
                            nextMessage = 368;
                            setPhaseWithMessage(45, 387);
                        }
                    }
                }
                break;
            case 6:
                setPhaseWithMessage(7, 369);
                break;
            case 7:
                if (stepDone) {
                    if (Unit.cameraTarget != null) {
                        Unit.cameraTarget.aimDir = 2;
                        Unit.cameraTarget.aimDirPrev = 2;
                    }
                    scenario = 2;
                    freePlay = true;
                    nextStep = 11;
                    nextMessage = 370;
                    setPhaseWithMessage(45, 387);
                }
                break;
            case 9:
                if (stepDone)
                    freePlay = true;
                if (Car.state == 10 || freePlay)
                    Engine.stepSimulation();
                if (freePlay && Car.playerCar.lift == 0) {
                    if (Unit.current != null && Unit.current.aimDir == Unit.current.aimLimit) {
                        nextStep = 19;
                        nextMessage = 384;
                        setPhaseWithMessage(45, 387);
                    }
                }
                break;
            case 11:
                if (stepDone) {
                    freePlay = false;
                    setPhaseWithMessage(tutorialMode == 1 ? 41 : 12,
                            tutorialMode == 1 ? 381 : scenario == 2 ? 385 : 386);
                }
                break;
            case 12:
                if (scenario == 3) {
                    // Steps 12, 15, 17 and 24 set tutorialStep directly. Unlike
                    // setPhaseWithMessage, they do not reset the counters, stepDone, stepStartTime
                    // or messageIndex.
                    tutorialStep = 33;
                    scenario = 11;
                } else {
                    showHint = false;
                    tutorialStep = 13;
                    if (tutorialMode == 0) {
                        scenario = 3;
                    }
                }
                break;
            case 13:
                showPrompt = false;
                setPhaseWithMessage(9, 374);
                break;
            case 14:
                if (stepDone)
                    setPhaseWithMessage(15, 380);
                break;
            case 15:
                tutorialStep = 16;
                showArrow = false;
                showHint = false;
                handleAction(1, 0, 0, 0);
                setPhaseWithMessage(16, 383);
                break;
            case 16:
                if (stepDone)
                    setPhaseWithMessage(17, 380);
                break;
            case 17:
                tutorialStep = 32;
                showHint = false;
                freePlay = true;
                handleAction(1, 0, 0, 0);
                break;
            case 19:
                setPhaseWithMessage(11, 370);
                break;
            case 22:
                showArrow = false;
                setPhaseWithMessage(16, 383);
                break;
            case 23:
                chasing = true;
                int done = 1;
                for (int i = 10; i > 0; i--) {
                    Unit piece = secondSide.units[i];
                    // Within case 23 this expression always gives 10. So only unit 10 of the
                    // second side chases, units 1 to 9 are stopped, and unit 0 is never touched.
                    if (i != (tutorialStep == 23 ? 10 : tutorialStep == 25 ? 9 : 8)) {
                        piece.stop();
                    } else {
                        int distance = Engine.distance(Car.playerCar.worldX - piece.worldX, Car.
                                playerCar.worldY - piece.worldY);
                        // This counts as in range when the distance is below 4096. For example, a
                        // distance of 4000 gives 3744, which is under 3840.
                        if (distance - 256 < 3840 && !intercepted) {
                            inRange = true;
                            if (Unit.current != null && Unit.current.moveState == 13 && Unit.current.substate == 1) {
                                piece.commit();
                                intercepted = true;
                            } else if (piece.readyToMove) {
                                piece.aimDir = Unit.dirFor(Car.playerCar.worldX -
                                        piece.worldX, Car.playerCar.worldY - piece.worldY);
                                piece.aimDirPrev = piece.aimDir;
                                piece.stop();
                            }
                        } else if (piece.readyToMove && !intercepted) {
                            clampToRange(15, piece.worldX, piece.worldY, Car.playerCar.worldX, Car.playerCar.worldY);
                            piece.moveTo(outX, outY, false);
                        }
                        if (Unit.current != null && Unit.current.readyToMove && intercepted) {
                            piece.stop();
                            // The interception clears once Unit.current is more than 7680 ahead of
                            // the chaser in x. That sets stepDone, and the same tick then moves on
                            // to step 24.
                            if (Unit.current.worldX > piece.worldX + 7680) {
                                inRange = false;
                                intercepted = false;
                                stepDone = true;
                            }
                        }
                    }
                }
                if (stepDone)
                    setPhaseWithMessage(24, 380);
                break;
            case 24:
                chasing = false;
                freePlay = false;
                // Step 31 in turn moves to step 14 on the following tick.
                tutorialStep = 31;
                showHint = false;
                scenario = 2;
                handleAction(1, 0, 0, 0);
                break;
            case 29:
                if (stepDone) {
                    freePlay = false;
                    setPhaseWithMessage(41, 381);
                    hintVisible = false;
                    if (Engine.alertLevel == 1 && !Engine.helpShown) {
                        Engine.helpShown = true;
                        Engine.showHelp(true);
                    }
                }
                break;
            case 31:
                setPhaseWithMessage(14, 382);
                break;
            case 32:
                setPhaseWithMessage(29, 379);
                break;
            case 33:
                if (secondSide.units[9].finished) {
                    secondSide.units[9].setReady(false);
                    setPhaseWithMessage(35, 371);
                }
                break;
            case 35:
                if (Engine.isKeyHeld(256))
                    keyPressed = true;
                // Steps 35 to 38 dereference Unit.current on paths with no null check, so it must
                // be set while these steps run.
                if (Unit.cameraTarget == null)
                    Unit.current.moveTo(Car.playerCar.worldX,
                            Car.playerCar.worldY, false);
                else {
                    if (keyPressed) {
                        if (Unit.cameraTarget == null) {
                            Unit.current.moveTo(Car.playerCar.worldX,
                                    Car.playerCar.worldY, false);
                        } else {
                            int distance = Engine.distance(Car.playerCar.worldX - Unit.current.worldX,
                                    Car.playerCar.worldY - Unit.current.worldY);
                            // Beyond 5120, the unit steps toward the player car through
                            // clampToRange at speed 20. Within 5120, the step completes and the
                            // unit is made ready.
                            if (distance > 5120) {
                                clampToRange(20, Unit.current.worldX,
                                        Unit.current.worldY, Car.playerCar.worldX, Car.playerCar.worldY);
                                Unit.current.moveTo(outX, outY, false);
                            } else {
                                Unit.phase = 0;
                                Unit.current.setReady(true);
                                keyPressed = false;
                                setPhaseWithMessage(36, 372);
                            }
                        }
                    } else {
                        Unit.current.setReady(false);
                    }
                }
                break;
            case 36:
                if (Unit.current != null && Unit.current.finished)
                    tutorialStep = 37;
                else if (Unit.cameraTarget == null)
                    Unit.current.moveTo(Car.playerCar.worldX,
                            Car.playerCar.worldY, false);
                else if (Engine.isKeyHeld(256)) {
                    Unit.current.aimDir = Unit.dirFor(Car.playerCar.worldX - Unit.current.worldX,
                            Car.playerCar.worldY - Unit.current.worldY);
                    Unit.current.aimDirPrev = Unit.current.aimDir;
                    Unit.current.commit();
                }
                break;
            case 37:
                Unit taker = secondSide.units[9];
                if (!taker.finished) {
                    if (Unit.cameraTarget == null)
                        taker.moveTo(Car.playerCar.worldX, Car.playerCar.worldY, false);
                    else {
                        int distance = Engine.distance(Car.
                                playerCar.worldX - taker.worldX, Car.playerCar.worldY - taker.worldY);
                        if (distance > 3840) {
                            taker.moveTo(Car.playerCar.worldX, Car.playerCar.worldY, false);
                        } else {
                            taker.aimDir = Unit.dirFor(Car.playerCar.worldX -
                                    taker.worldX, Car.playerCar.worldY - taker.worldY);
                            taker.aimDirPrev = taker.aimDir;
                            taker.idle();
                        }
                    }
                } else {
                    Unit piece = Unit.current;
                    Unit.setTimer(3072, piece.aimDir);
                    if (taker.worldX == piece.worldX + Unit.offsetX || taker.worldY == piece.worldY + Unit.offsetY)
                        setPhaseWithMessage(38, 373);
                    else
                        taker.moveTo(piece.worldX + Unit.offsetX, piece.worldY + Unit.offsetY, false);
                }
                break;
            case 38:
                Unit.current.setAim(Unit.current.aimLimit);
                if (Engine.isKeyHeld(1024) && Unit.current.moveState == 0) {
                    Unit.current.idle();
                    // bestTime records the clock when key 1024 is held while moveState is 0. The
                    // step advances once the clock is more than 10 past that value.
                    bestTime = Engine.clock;
                }
                if (Unit.current.moveState == 0) {
                    if (Unit.cameraTarget == null
                            || Unit.cameraTarget == Unit.current) {
                        if (Engine.clock - bestTime > 10L) {
                            scenario = 4;
                            showHint = false;
                            freePlay = true;
                            handleAction(1, 0, 0, 0);
                            setPhaseWithMessage(41, 381);
                        }
                    }
                }
                break;
            case 41:
                // Below alert level 2, mode 0 switches to mode 1 and restarts from scenario 1 at
                // step 43. Mode 1 leaves the tutorial for game state 3.
                if (Engine.alertLevel < 2) {
                    if (tutorialMode == 0) {
                        tutorialMode = 1;
                        scenario = 1;
                        activeSide = firstSide;
                        handleAction(1, 0, 0, 0);
                        showHint = false;
                        setPhaseWithMessage(43, 376);
                    } else {
                        Engine.gameMode = 0;
                        Engine.changeState(3);
                    }
                } else {
                    Engine.stopMatch();
                    Engine.phaseTimer = 131;
                }
                break;
            case 43:
                if (phaseCounter > 21)
                    setPhaseWithMessage(23, 378);
                break;
            case 44:
                handleAction(2, actionParam, 0, 0);
                break;
            case 45:
                setPhaseWithMessage(nextStep, nextMessage);
                break;
        }
    }

    /**
     * The parameter shadows the static targetPhase and sets only tutorialStep. The field
     * targetPhase is left unchanged.
     */
    private static void setPhaseWithMessage(int targetPhase, int animIndex) {
        tutorialStep = targetPhase;
        stepChanged = true;
        stepStartTime = Engine.clock;
        if (Unit.current != null && Unit.current != Unit.cameraTarget)
            Unit.current.moveTimer = -1;
        // Resetting these on every step change gives each step fresh counters and a cleared
        // stepDone.
        dragCount = directionMask = 0;
        waitTicks = 0;
        stepDone = false;
        messageIndex = animIndex;
        Engine.refreshHud();
    }

    public final boolean isInsideLeftZone(int x, int y) {
        // x is negated unless mirrored, so both sides test the same zone in their own frame. The
        // result is true only when x2 is below -92160 and y is strictly between -45824 and 45824.
        // For example, an unmirrored x of 100000 gives an x2 of -100000, which is inside when y is
        // 0.
        int x2 = this.mirrored ? x : -x;
        if (x2 < -92160 && y > -45824 && y < 45824)
            return true;
        return false;
    }
}
