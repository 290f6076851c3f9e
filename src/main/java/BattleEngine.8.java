/**
 * One instance per army, each with 11 units. The statics hold the shared battle state that
 * updateBattle advances once per frame.
 */
public final class BattleEngine {

    public static BattleEngine[] instances;

    public static BattleEngine currentArmy;

    public static BattleEngine active;

    private BattleEngine battleState;

    public static int activeSide;

    public boolean facingLeft;

    public static int globalCounter = 0;

    public int actionCount;

    public Unit[] units = new Unit[11];

    public Unit anchor;

    public int side;

    public int controlMode;

    public int facing = -1;

    public int executedStep;

    public int pendingTargetX;

    public int pendingTargetY;

    public int targetIndex = -1;

    public int autoTarget;

    public static int activeSide2;

    public int formationIndex;

    private static final int[] dirOffsetX = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};

    private int offsetX;

    private int offsetY;

    private byte[] boardData = new byte[693];
    private byte[] costBuffer = new byte[44];

    public static int aimPixelX;
    public static int aimPixelY;

    // Position computed by enqueueCommand
    public static int placeX;
    public static int placeY;

    public boolean[] canAct = new boolean[11];
    private boolean hasMoved;
    private int[] unitTimers = new int[11];

    private static int[][] actionScores = new int[5][4];
    private static int[][] attackTable = new int[10][3];
    private static int[][] defenseTable = new int[8][3];

    private int cooldown = 5;
    public static long frameTime;

    private static boolean idle;

    public static int battleTick;
    public static int battleStep;
    static Unit focusUnit;

    public static int cameraMode;
    protected int[] cellMap = new int[176];
    private int[] attackFlags = new int[11];

    private static boolean canPlace;
    private static boolean endingTurn;
    public static int phase = -1;
    public static int gameMode = -1;
    private static boolean isBusy;

    public static int actionSide;

    private static BattleEngine actionSideRef;

    public static int activeIndex;

    protected static Unit activeUnit;
    private static int actionX;
    private static int actionY;

    public static int subPhase;
    /**
     * A static field read through a null-typed expression never dereferences it, so this only
     * copies subPhase's starting value, 0. subPhase is declared above, so it is already
     * initialised here.
     */
    private static int lastSubPhase = ((BattleEngine) null).subPhase;

    public static int phaseCounter;

    private static boolean fireEnabled;
    private static boolean passEnabled;
    private static boolean lobEnabled;

    public static int cursorX;
    public static int cursorY;
    private static int aimX;
    private static int aimY;

    public static boolean CameraOnGrid;
    public static boolean allOut;

    public static int extraCount;
    public static int roundIndex;
    /**
     * Results of ten rounds, indexed by roundIndex % 10.
     */
    public static boolean[] moveHistory = new boolean[10];
    public static boolean isRetrying;
    public static long resumeTime;
    private static boolean hasSelection = false;
    public static boolean animating = false;
    public static int stepCount = 0;
    public static int wallSize;
    public static boolean autoMove;
    public static boolean aborted;
    public static Unit primaryTarget = null;
    public static Unit retreatUnit = null;
    public static int stageId;
    public static long timestamp = 0L;
    private static int reserveCount;
    public static int variant = 1;
    public static boolean briefingDone;
    public static boolean alertRaised;
    private static boolean isDirty = false;
    public static byte scenario;
    public static boolean hasFlag;
    public static boolean messageShown;
    public static boolean allowInput = true;
    public static boolean isShowingHelp = false;
    public static boolean replayMode = false;
    public static boolean skipIntro = false;
    private static int actionCount2;
    static boolean comboD;
    private static int bonusCounter;
    public static boolean finished;

    /**
     * Advances the battle by one frame, driven by phase and subPhase. Inside phases 1 to 8 it
     * returns true only after sub-phase 4 does its setup or shows its screen, in sub-phases 7 and
     * 10, and in unlisted sub-phases. Every other path returns false.
     */
    public static boolean updateBattle() {
        // Mark a change when the battle phase or its sub-phase differs
        // from what was seen last frame, then count this phase's frames.
        isBusy = gameMode != phase || lastSubPhase != subPhase;
        gameMode = phase;
        lastSubPhase = subPhase;
        phaseCounter++;

        switch (phase) {
            case 0:
                if (Engine.stateCode == 99 && Engine.nowTime > resumeTime) {
                    Car.startReached = false;
                    if (isRetrying) {
                        // roundIndex parity picks the army that is credited, so instances must
                        // hold entries 0 and 1.
                        instances[roundIndex % 2].actionCount++;
                        Engine.recordResult(activeSide);
                    }
                    moveHistory[roundIndex % 10] = isRetrying;

                    // 2 = no side decided yet
                    int decidedSide = 2;
                    // In the first ten rounds, the rounds not yet played are filled with
                    // alternating results, starting with a copy of this one. For example,
                    // roundIndex 3 with isRetrying true fills entries 4 to 9 with T, F, T, F, T,
                    // F. Entries whose index parity equals actionSide count as own hits.
                    if (roundIndex < 10) {
                        boolean assumed = isRetrying;
                        for (int j = roundIndex + 1; j < 10; j++) {
                            moveHistory[j] = assumed;
                            assumed = !assumed;
                        }
                        int ownHits = 0;
                        int otherHits = 0;
                        for (int k = 0; k < 10; k++) {
                            if (moveHistory[k]) {
                                if (k % 2 == actionSide) {
                                    ownHits++;
                                } else {
                                    otherHits++;
                                }
                            }
                        }
                        // A retry decides for actionSide only when own hits exceed other hits. A
                        // miss decides for the other side only when own hits are fewer. Ties and
                        // all other cases stay at 2.
                        if (isRetrying) {
                            if (ownHits > otherHits) {
                                decidedSide = actionSide;
                            }
                        } else if (ownHits < otherHits) {
                            decidedSide = 1 - actionSide;
                        }
                    } else if (roundIndex % 2 == 1 && moveHistory[roundIndex % 10] != moveHistory[roundIndex % 10 - 1]) {
                        if (isRetrying) {
                            decidedSide = actionSide;
                        } else {
                            decidedSide = 1 - actionSide;
                        }
                    }

                    // While undecided, the sides swap, both armies flip facing and the round
                    // advances. A decided result instead raises heat, which never goes past 255.
                    if (decidedSide == 2) {
                        activeSide = 1 - activeSide;
                        currentArmy.facingLeft = !currentArmy.facingLeft;
                        active.facingLeft = !active.facingLeft;
                        handleAction(8, activeSide, 103680, 256);
                        roundIndex++;
                    } else {
                        handleAction(9, activeSide, Car.playerCar.posX, Car.playerCar.posY);
                        Engine.soundId = 106;
                        if (Engine.heat < 255) {
                            Engine.heat++;
                        }
                    }
                }
                return false;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Runs every frame of phases 1 to 8, before the sub-phase dispatch, so
                // actionSideRef must be set by then.
                actionSideRef.activeArmyUpdate();

                switch (subPhase) {
                    case 0:
                        if (Engine.currentMode == 6 && phase == 1) {
                            if (isDirty && (stageId == 11 || alertRaised && stageId == 29 && comboD)) {
                                if (phaseCounter == 19) {
                                    briefingDone = true;
                                    isDirty = false;
                                    if (stageId == 29) {
                                        comboD = false;
                                    }
                                }
                            } else if (stageId != 33 && stageId != 41 && stageId != 9 && allowInput) {
                                if (phaseCounter == 20) {
                                    allowInput = true;
                                }
                                phase = 2;
                                phaseCounter = 200;
                            } else if (!allowInput) {
                                isDirty = false;
                                isShowingHelp = false;
                                alertRaised = false;
                                phase = 2;
                                phaseCounter = 200;
                            }
                        } else if (Engine.currentMode == 2 && phase == 1 && phaseCounter == 20) {
                            phase = 2;
                            phaseCounter = 200;
                        }

                        if (phase != 7 && phase != 6) {
                            // Phase 8 waits 50 frames. Phase 1 outside mode 6 can be skipped by
                            // input after 10 frames and ends at 150 when nothing is selected.
                            // Other phases wait 25 frames, and phases 6 and 7 wait 50.
                            if (phase == 8 && Engine.stateCode != 99) {
                                if (phaseCounter >= 50) {
                                    phaseCounter = 200;
                                    if (retreatUnit != null) {
                                        retreatUnit = null;
                                    }
                                }
                            } else if (phase == 8 && Engine.stateCode == 99 && roundIndex != 0) {
                                if (phaseCounter >= 50) {
                                    phaseCounter = 200;
                                }
                            } else if (phase == 1 && Engine.currentMode != 6) {
                                if (phaseCounter >= 10 && Engine.isPressed(8448)) {
                                    phaseCounter = 200;
                                } else if (phaseCounter >= 150 && !hasSelection) {
                                    phaseCounter = 200;
                                }
                            } else if (phase != 1 && phaseCounter >= 25) {
                                phaseCounter = 200;
                            }
                        } else if (phaseCounter >= 50) {
                            phaseCounter = 200;
                        }

                        // On frame 5 of phase 1, outside modes 6 and 2, stage 2 is set once.
                        if (phase == 1 && phaseCounter == 5 && Engine.currentMode != 6 && Engine.currentMode != 2) {
                            Engine.setStage(2);
                        }

                        // Every wait above sets phaseCounter to 200 to mark it done. The sub-phase
                        // then moves to 3 or 4, or an animation starts, and the counter restarts
                        // at 0.
                        if (phaseCounter == 200 && !animating) {
                            if (phase != 7 && phase != 6 && (phase != 8 || Engine.stateCode == 99)) {
                                if (phase != 2 && phase != 1 && (phase != 8 || !Engine.quickRestart)) {
                                    subPhase = 3;
                                } else {
                                    subPhase = 4;
                                }
                            } else {
                                startAnimation(1);
                            }
                            phaseCounter = 0;
                            if (phase == 7 || phase == 6) {
                                Engine.spawnAt(false, Engine.posA, Engine.posB, 0, 0);
                            }
                        }

                        // After 5 frames the chaser is removed, unless stateCode is 99 or the path
                        // is done.
                        if (phaseCounter >= 5 && Unit.chaser != null && Engine.stateCode != 99 && !Car.pathDone) {
                            Unit.chaser.despawn();
                            Car.resetPosition(Car.playerCar.posX, Car.playerCar.posY);
                        }
                        return false;

                    case 1:
                        if (animating) {
                            if (phaseCounter == 9) {
                                if (primaryTarget != null) {
                                    if (primaryTarget.cardCount > 1) {
                                        primaryTarget.hp = 1;
                                        if (primaryTarget.owner.side == 0) {
                                            currentArmy.issueMoves(true);
                                        }
                                    }
                                    Engine.spawnUnit(true, primaryTarget, false);
                                } else {
                                    Engine.focusAt(actionX, actionY, 0);
                                    Engine.spawnAt(true, Engine.cursorX, Engine.cursorY, -1, -1);
                                }
                                Engine.clearAll(true);
                                buildLabel(phase);
                            }

                            if (phase <= 9 && Engine.rebuildPending) {
                                // Queued moves are replayed before every unit of currentArmy is
                                // reset. Then the head is saved and rolled back to the tail.
                                // Clearing rebuildPending keeps this from running a second time.
                                // The same steps run in sub-phase 4.
                                for (int i = 0; i < Engine.queueHead - Engine.queueTail; i++) {
                                    Engine.moveQueued(Engine.historyBuf[i + 6 - Engine.queueHead], Engine.historyBuf[i + 3 - Engine.queueHead]);
                                }
                                for (int i = 0; i < 11; i++) {
                                    currentArmy.units[i].resetUnit();
                                }
                                Engine.queueSaved = Engine.queueHead;
                                Engine.queueHead = Engine.queueTail;
                                Engine.rebuildPending = false;
                            }

                            // More than four flagged units on one side sets the scores to 0 and 3.
                            if (phaseCounter == 16 && primaryTarget != null && primaryTarget.cardCount > 1) {
                                int teamSide = primaryTarget.owner.side;
                                int flaggedCount = 0;
                                for (int j = 0; j < 11; j++) {
                                    // Counts the units on that side whose hp is not 0.
                                    if (instances[teamSide].units[j].hp != 0) {
                                        flaggedCount++;
                                    }
                                }
                                if (flaggedCount > 4) {
                                    instances[teamSide].actionCount = 0;
                                    instances[1 - teamSide].actionCount = 3;
                                    Engine.stateCode = 100;
                                    handleAction(9, activeSide, primaryTarget.posX, primaryTarget.posY);
                                    currentArmy.issueMoves(true);
                                    primaryTarget.holdTimer = 0;
                                }
                            }
                        } else {
                            if (Engine.isPressed(8448)) {
                                phaseCounter = 37;
                                Engine.resetInput();
                            }
                            if (phaseCounter == 37) {
                                startAnimation(4);
                            }
                        }
                        return false;

                    case 3:
                        // Phase 8 with stateCode 99 skips the 50-frame wait.
                        if (phase == 8 && Engine.stateCode == 99) {
                            phaseCounter = 50;
                        }
                        if (phaseCounter == 50) {
                            subPhase = 4;
                            phaseCounter = 0;
                        }
                        return false;

                    case 4:
                        // Setup runs unless this is phase 1, or phase 4 with needsReset, outside
                        // mode 2 and without autoMove. Those cases skip to the banner or menu
                        // below. autoMove and needsReset take effect once and are cleared here.
                        if (phase != 1 && (phase != 4 || !Engine.needsReset) || Engine.currentMode == 2 || autoMove) {
                            autoMove = false;
                            Engine.needsReset = false;
                            Engine.scrollX = 0;
                            Engine.scrollY = 0;
                            Engine.flagSet = false;
                            Car.startReached = false;

                            if (phase <= 9 && Engine.rebuildPending) {
                                for (int i = 0; i < Engine.queueHead - Engine.queueTail; i++) {
                                    Engine.moveQueued(Engine.historyBuf[i + 6 - Engine.queueHead], Engine.historyBuf[i + 3 - Engine.queueHead]);
                                }
                                for (int i = 0; i < 11; i++) {
                                    currentArmy.units[i].resetUnit();
                                }
                                Engine.queueSaved = Engine.queueHead;
                                Engine.queueHead = Engine.queueTail;
                                Engine.rebuildPending = false;
                            }

                            currentArmy.issueMoves(true);

                            if (phase != 3 && phase != 4 && phase != 5) {
                                if (phase == 6 || phase == 7 || phase == 8) {
                                    resetPiecePositions(0);
                                }
                            } else {
                                resetPiecePositions(40);
                            }

                            Car.resetPosition(actionX, actionY);

                            if (phase != 1 && phase != 2) {
                                if (phase == 3) {
                                    // The player car is lifted to height 30 (7680), and all its
                                    // velocities are zeroed.
                                    activeIndex = findEmptyIndex(actionSide, Engine.randomRange(6, 8), 1, -1);
                                    activeUnit = actionSideRef.units[activeIndex];
                                    activeUnit.posX = actionX;
                                    activeUnit.posY = actionY;
                                    activeUnit.facing = actionY < 0 ? 4 : 0;
                                    Car.playerCar.posZ = 30 * 256;
                                    Car.playerCar.velX = 0;
                                    Car.playerCar.velY = 0;
                                    Car.playerCar.velZ = 0;
                                    Car.raceWon = true;
                                } else if (phase == 4) {
                                    activeIndex = 0;
                                    activeUnit = actionSideRef.units[activeIndex];
                                    // The unit stands 20 units (5120) behind the spot along x. The
                                    // sign and the facing, 2 or 6, depend on whether actionSide is
                                    // activeSide.
                                    activeUnit.posX = actionX + (actionSide == activeSide ? -20 : 20) * 256;
                                    activeUnit.posY = actionY;
                                    activeUnit.facing = actionSide == activeSide ? 2 : 6;
                                } else if (phase == 5) {
                                    activeIndex = findEmptyIndex(actionSide, Engine.randomRange(0, 1) == 0 ? 6 : 8, 0, -1);
                                    activeUnit = actionSideRef.units[activeIndex];
                                    activeUnit.posX = actionX;
                                    activeUnit.posY = actionY + (actionY < 0 ? -20 : 20) * 256;
                                    activeUnit.facing = actionY < 0 ? 4 : 0;
                                } else if (phase != 6 && phase != 7) {
                                    if (phase == 8) {
                                        if (Engine.stateCode == 99) {
                                            for (int i = 0; i < 11; i++) {
                                                if (i != 0 || currentArmy == actionSideRef) {
                                                    currentArmy.units[i].posX = -5 * 512;
                                                    // Shift binds looser than + and *, so this is (-50 +
                                                    // i * 10) << 8. Slot 0 goes to -12800, slot 10 to
                                                    // 12800, 2560 apart. Slot 0 of an army moves only
                                                    // when that army is actionSideRef.
                                                    currentArmy.units[i].posY = -50 + i * 10 << 8;
                                                    currentArmy.units[i].facing = 2;
                                                    currentArmy.units[i].refresh(true);
                                                }
                                                if (i != 0 || active == actionSideRef) {
                                                    active.units[i].posX = 5 * 512;
                                                    active.units[i].posY = -50 + i * 10 << 8;
                                                    active.units[i].facing = 2;
                                                    active.units[i].refresh(true);
                                                }
                                            }
                                            activeIndex = nthActiveSlot(actionSide);
                                        } else {
                                            for (int s = 0; s < 2; s++) {
                                                for (int j = 1; j < 11; j++) {
                                                    Unit unit;
                                                    if ((unit = instances[s].units[j]).hp == 0) {
                                                        if (actionSide == activeSide) {
                                                            // The bounds 135168 and 76800 are 528 and 300
                                                            // shifted left by 8. Only units from slot 1 up with
                                                            // hp 0 are clamped and turned, and the range is
                                                            // mirrored by whether actionSide is activeSide.
                                                            unit.posX = Engine.clampRange(unit.posX, -135168, 76800);
                                                            unit.facing = Unit.angleTo(135168, 0);
                                                        } else {
                                                            unit.posX = Engine.clampRange(unit.posX, -76800, 135168);
                                                            unit.facing = Unit.angleTo(-135168, 0);
                                                        }
                                                        unit.refresh(true);
                                                    }
                                                }
                                            }
                                            activeIndex = findEmptyIndex(actionSide, 10, 0, -1);
                                        }
                                        activeUnit = actionSideRef.units[activeIndex];
                                        activeUnit.posX = actionX + (actionSide == activeSide ? -20 : 20) * 256;
                                        activeUnit.posY = actionY;
                                        activeUnit.facing = actionSide == activeSide ? 2 : 6;
                                    }
                                } else {
                                    // goalX is in whole units and is shifted left by 8 before it
                                    // is compared with actionX. It is -520 when the opposing side
                                    // is activeSide, otherwise 520.
                                    int goalX = 1 - actionSide == activeSide ? -520 : 520;
                                    int goalAngle = Unit.angleTo((goalX << 8) - actionX, 0 - actionY);
                                    // + binds tighter than &, so this is (goalAngle + 4) & 7, the
                                    // opposite of goalAngle among 8 directions. For example, 6
                                    // gives 2 and 1 gives 5.
                                    int spawnDir = goalAngle + 4 & 7;

                                    if (phase == 6) {
                                        activeIndex = findEmptyIndex(actionSide, 6, 0, -1);
                                    } else {
                                        // The activeIndex == -1 test keeps the first hp-0 unit
                                        // with role bit 2 without breaking out of the loop. If
                                        // none is found, the first hp-0 unit with role bit 4 is
                                        // used, then findEmptyIndex.
                                        activeIndex = -1;
                                        for (int j = 0; j < 11; j++) {
                                            if (actionSideRef.units[j].hp == 0 && (actionSideRef.units[j].roles & 2) != 0 && activeIndex == -1) {
                                                activeIndex = j;
                                            }
                                        }
                                        if (activeIndex == -1) {
                                            for (int j = 0; j < 11; j++) {
                                                if (actionSideRef.units[j].hp == 0 && (actionSideRef.units[j].roles & 4) != 0) {
                                                    activeIndex = j;
                                                    break;
                                                }
                                            }
                                        }
                                        if (activeIndex == -1) {
                                            activeIndex = findEmptyIndex(actionSide, 8, 0, -1);
                                        }
                                    }
                                    activeUnit = actionSideRef.units[activeIndex];

                                    if (Engine.distanceFrom(actionY) > 76800) {
                                        Unit.turnBy(5120, spawnDir);
                                    } else {
                                        Unit.turnBy(10240, spawnDir);
                                    }

                                    // Direction 5 doubles the offset that turnBy left in Unit.offX
                                    // and Unit.offY before it is added to the action spot.
                                    if (spawnDir == 5) {
                                        Unit.offX <<= 1;
                                        Unit.offY <<= 1;
                                    }

                                    activeUnit.posX = actionX + Unit.offX;
                                    activeUnit.posY = actionY + Unit.offY;
                                    activeUnit.facing = goalAngle;

                                    // A wall is built only when actionX is positive for the active
                                    // side, or negative for the other side. wallSize follows the
                                    // distance shifted right by 8: above 468 gives 0, above 318
                                    // gives 3. Nearer than that, angles 2 and 6 give 5, angles 0
                                    // and 4 give 3, and diagonals give 4.
                                    if (actionSide == activeSide && actionX > 0 || actionSide != activeSide && actionX < 0) {
                                        int goalDistance = Engine.distanceSq((goalX << 8) - actionX, 0 - actionY);
                                        if (goalDistance >> 8 > 468) {
                                            wallSize = 0;
                                        } else {
                                            if (goalDistance >> 8 > 318) {
                                                wallSize = 3;
                                            } else if (goalAngle != 2 && goalAngle != 6) {
                                                if (goalAngle != 0 && goalAngle != 4) {
                                                    wallSize = 4;
                                                } else {
                                                    wallSize = 3;
                                                }
                                            } else {
                                                wallSize = 5;
                                            }
                                            int opposingSide = 1 - actionSide;

                                            // enqueueCommand leaves its result in placeX and
                                            // placeY, which position the first wall unit.
                                            enqueueCommand(92, goalX << 8, 0, actionX, actionY);

                                            int slot = findEmptyIndex(opposingSide, 10, 0, -1);
                                            int firstSlot = slot;
                                            instances[opposingSide].units[slot].posX = placeX;
                                            instances[opposingSide].units[slot].posY = placeY;
                                            instances[opposingSide].units[slot].placed = true;
                                            int offsetStep = 2;
                                            // Line the remaining units up on alternating sides of the first one.
                                            for (int k = 0; k < wallSize - 1; k++) {
                                                // offsetStep flips before each use, so extra units
                                                // alternate between spawnDir - 2 and spawnDir + 2.
                                                // Their distance is 1536 * ((k >> 1) + 1): k 0 and 1
                                                // sit at 1536, and k 2 and 3 at 3072. Each slot
                                                // search starts below the previous slot, and every
                                                // offset is taken from the first unit.
                                                offsetStep = -offsetStep;
                                                slot = findEmptyIndex(opposingSide, slot - 1, 0, -1);
                                                // The direction wraps into 0..7. For example, 1 - 2
                                                // + 8 & 7 gives 7.
                                                Unit.turnBy(1536 * ((k >> 1) + 1), spawnDir + offsetStep + 8 & 7);
                                                instances[opposingSide].units[slot].posX = instances[opposingSide].units[firstSlot].posX + Unit.offX;
                                                instances[opposingSide].units[slot].posY = instances[opposingSide].units[firstSlot].posY + Unit.offY;
                                                instances[opposingSide].units[slot].placed = true;
                                            }
                                        }
                                    } else {
                                        wallSize = 0;
                                    }
                                }
                            } else {
                                resetPlayers();
                                if (Engine.currentMode == 6 && hasFlag) {
                                    if (scenario == 3) {
                                        actionX = currentArmy.units[8].posX;
                                        actionY = currentArmy.units[8].posY;
                                        activeIndex = findEmptyIndex(actionSide, 8, -1, -1);
                                    } else if (scenario == 2) {
                                        actionX = currentArmy.units[9].posX;
                                        actionY = currentArmy.units[9].posY;
                                        activeIndex = findEmptyIndex(actionSide, 9, -1, -1);
                                    } else if (scenario == 4) {
                                        actionX = active.units[9].posX;
                                        actionY = active.units[9].posY;
                                        activeIndex = findEmptyIndex(1, 9, -1, -1);
                                        // Scenario 4 takes slot 9 of active and rebinds
                                        // actionSideRef to active, so every following unit lookup
                                        // uses that army.
                                        actionSideRef = active;
                                    }

                                    Car.resetPosition(actionX, actionY);
                                } else {
                                    activeIndex = findEmptyIndex(actionSide, 10, -1, -1);
                                }

                                activeUnit = actionSideRef.units[activeIndex];

                                if (Engine.currentMode == 6 && scenario < 11) {
                                    activeUnit.posX = actionX + (actionSide == activeSide ? -5 * 256 : 0);
                                    activeUnit.posY = actionY + (actionSide == activeSide ? 0 : -5 * 256);
                                    activeUnit.facing = actionSide == activeSide ? 2 : 4;
                                } else {
                                    activeUnit.posX = actionX;
                                    activeUnit.posY = actionY + (actionSide == activeSide ? 5 * 256 : -5 * 256);
                                    activeUnit.facing = actionSide == activeSide ? 0 : 4;

                                    // The next unit, searched from below activeIndex, is placed at
                                    // x 0 and 27 units (6912) toward its own side.
                                    int downIndex = findEmptyIndex(actionSide, activeIndex - 1, -1, -1);
                                    actionSideRef.units[downIndex].posX = 0;
                                    actionSideRef.units[downIndex].posY = actionSide == activeSide ? -27 * 256 : 27 * 256;
                                    actionSideRef.units[downIndex].facing = actionSide == activeSide ? 4 : 0;

                                    if (actionSideRef.facingLeft && (Engine.currentMode != 6 || stageId > 12)) {
                                        int downIndex2 = findEmptyIndex(1 - actionSide, 10, -1, -1);
                                        instances[1 - actionSide].units[downIndex2].posX = actionSideRef.facingLeft ? 30 * 256 : -30 * 256;
                                        instances[1 - actionSide].units[downIndex2].posY = actionSideRef.facingLeft ? -80 * 256 : 80 * 256;
                                        instances[1 - actionSide].units[downIndex2].facing = instances[1 - actionSide].units[downIndex2].restFacing;
                                        int downIndex3 = findEmptyIndex(1 - actionSide, downIndex2 - 1, -1, -1);
                                        instances[1 - actionSide].units[downIndex3].posX = actionSideRef.facingLeft ? 30 * 256 : -30 * 256;
                                        instances[1 - actionSide].units[downIndex3].posY = actionSideRef.facingLeft ? 80 * 256 : -80 * 256;
                                        instances[1 - actionSide].units[downIndex3].facing = instances[1 - actionSide].units[downIndex3].restFacing;
                                        int downIndex4 = findEmptyIndex(1 - actionSide, downIndex3 - 1, -1, -1);
                                        instances[1 - actionSide].units[downIndex4].posX = actionSideRef.facingLeft ? 100 * 256 : -100 * 256;
                                        Car piece = instances[1 - actionSide].units[downIndex4];
                                        boolean leftSide = actionSideRef.facingLeft;
                                        piece.posY = 0;
                                        instances[1 - actionSide].units[downIndex4].facing = instances[1 - actionSide].units[downIndex4].restFacing;
                                    }
                                    if (Engine.gameMode2 == 4 && Engine.currentMode == 0) {
                                        Engine.setStage(5);
                                    }
                                }
                            }
                            activeUnit.update();
                            refreshPositions();

                            // This applies only to side 1 outside mode 6. An unplaced target
                            // closer than 90 units (23040) is moved to the spot enqueueCommand
                            // computes toward the goal.
                            if (actionSide == 1 && Unit.target != null && Engine.currentMode != 6 && !Unit.target.placed && Unit.target.dist < 90 * 256) {
                                enqueueCommand(100, (1 - actionSide == activeSide ? -520 : 520) << 8, 0, actionX, actionY);
                                Unit.target.posX = placeX;
                                Unit.target.posY = placeY;
                            }
                            // Phases 1 and 2 turn every unit of both armies back to its
                            // restFacing.
                            if (phase == 1 || phase == 2) {
                                for (int i = 0; i < 11; i++) {
                                    currentArmy.units[i].facing = currentArmy.units[i].restFacing;
                                    active.units[i].facing = active.units[i].restFacing;
                                }
                            }
                            updateUnits();

                            Car.pathDone = false;

                            // Mode 3 gives no opening move.
                            if (Engine.currentMode != 3) {
                                if (actionSideRef.controlMode == 0) {
                                    activeUnit.fire();
                                } else if (phase == 8) {
                                    actionSideRef.battleState.anchor.fire();
                                } else {
                                    actionSideRef.battleState.issueMoves(false);
                                }
                            }

                            // When no animation runs, primaryTarget is released with its holdTimer
                            // cleared, and play moves to sub-phase 5.
                            if (!animating) {
                                Engine.refreshView(true);
                                Engine.clearAll(true);
                                // 10000 is the base that sub-phase 5 counts from. 10030 means 30
                                // frames later. The computer-side limits 10045, 10025 and 10055
                                // give 45, 25 and 55 frames for phase 8, phase 3 and the other
                                // phases.
                                phaseCounter = 10000;

                                if (primaryTarget != null) {
                                    primaryTarget.holdTimer = 0;
                                    primaryTarget = null;
                                }

                                subPhase = 5;
                                Engine.resetInput();
                                if (phase == 8 && actionSideRef.controlMode == 1) {
                                    if (actionSideRef.facingLeft) {
                                        Engine.spawnAt(false, 1817, 185, 12, -1);
                                    } else {
                                        Engine.spawnAt(false, 535, 603, 12, -1);
                                    }
                                }
                            }

                            // Show narrative prompts at key progression points
                            if (Engine.currentMode == 6 && actionSide == 0 && stageId == 44) {
                                if (actionCount2 == 2) {
                                    setPhaseWithMessage(actionCount2, variant == 0 ? 366 : 382);
                                } else if (actionCount2 == 4) {
                                    setPhaseWithMessage(actionCount2, 367);
                                } else if (actionCount2 == 7) {
                                    setPhaseWithMessage(6, 368);
                                } else if (actionCount2 == 11) {
                                    if (scenario == 3) {
                                        setPhaseWithMessage(19, 384);
                                    } else {
                                        setPhaseWithMessage(actionCount2, 370);
                                    }
                                } else if (actionCount2 == 14) {
                                    setPhaseWithMessage(actionCount2, 382);
                                } else if (actionCount2 == 16) {
                                    setPhaseWithMessage(actionCount2, 383);
                                } else if (actionCount2 == 19) {
                                    setPhaseWithMessage(actionCount2, 384);
                                } else if (actionCount2 == 9) {
                                    setPhaseWithMessage(actionCount2, 374);
                                }
                            }
                            return true;
                        }

                        // Phase 1 places the view by which side of x 0 the player car is on and
                        // picks a banner text numbered from 328.
                        if (phase == 1) {
                            int ownX;
                            int ownY;
                            int otherX;
                            int otherY;
                            if (Car.playerCar.posX > 0) {
                                ownX = 670;
                                ownY = 35;
                                otherX = 412;
                                otherY = 122;
                            } else {
                                ownX = 412;
                                ownY = 122;
                                otherX = 670;
                                otherY = 35;
                            }
                            Engine.spawnAt(true, ownX, ownY, 0, -1);
                            Engine.clearAll(true);
                            Engine.spawnAt(false, otherX, otherY, 3, -1);
                            if (actionSide == 1) {
                                Engine.setView(0, 2);
                            } else {
                                Engine.setView(2, 2);
                            }
                            Engine.bannerText = null;
                            Engine.textId = 328;
                            Engine.bannerText = Engine.loadText(Engine.textId = 328 + Engine.randomRange(0, 3));
                            Engine.resetInput();
                            Engine.flush();
                            handleAction(16, actionSide, 0, 0);
                        } else {
                            Engine.setMenu(2);
                            Engine.showScreen(107);
                        }
                        return true;

                    case 5:
                        if (actionSideRef.controlMode == 0) {
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    finishSelection(8);
                                } else if (phaseCounter > 10030 || Engine.canAdvance()) {
                                    if (phase == 5 && activeUnit.canTurn(activeUnit.facing, 6)) {
                                        focusUnit = actionSideRef.units[Unit.playerSlot];
                                    } else if (phase == 4) {
                                        focusUnit = actionSideRef.units[findEmptyIndex(actionSide, 3, 11, 1)];
                                    } else if (activeUnit.canTurn(activeUnit.facing, 4)) {
                                        focusUnit = actionSideRef.units[Unit.playerSlot];
                                    } else {
                                        int unitId = actionSideRef.pickNearest(actionX, actionY, true);
                                        focusUnit = actionSideRef.units[unitId];
                                    }

                                    cameraMode = 0;
                                    cursorX = focusUnit.posX;
                                    cursorY = focusUnit.posY;
                                    Engine.focusAt(cursorX, cursorY, 0);
                                    cursorX = Engine.cursorX;
                                    cursorY = Engine.cursorY;
                                    aborted = false;
                                    phaseCounter = 10000;
                                    subPhase = 6;
                                    Engine.spawnAt(false, cursorX, cursorY, 12, -1);
                                }
                            } else {
                                if (Engine.currentMode == 6 && (variant == 0 || variant == 1)) {
                                    phase = 0;
                                    return false;
                                }
                                // The pass target search starts at the slot below the active unit.
                                int passSlot = findEmptyIndex(actionSide, activeUnit.slot - 1, 0, -1);
                                focusUnit = actionSideRef.units[passSlot];
                                if (Engine.isPressed(256)) {
                                    Unit.power = 0;
                                    activeUnit.moveTo(activeUnit.owner.units[passSlot].posX, activeUnit.owner.units[passSlot].posY, -1);
                                }
                            }
                        } else if (phaseCounter <= (phase == 8 ? 10045 : phase == 3 ? 10025 : 10055) && (!Engine.isPressed(256) || phase == 8)
                                && Engine.currentMode != 6) {
                            if (allOut) {
                                if (Engine.isPressed(64)) {
                                    extraCount = -1;
                                } else if (Engine.isPressed(4)) {
                                    extraCount = 1;
                                } else if (Engine.isPressed(1) || Engine.isPressed(16)) {
                                    extraCount = 0;
                                }
                            }
                        } else {
                            finishSelection(11);
                            Engine.selectionActive = false;
                            Engine.queueSaved = Engine.queueHead;
                        }
                        return false;

                    case 6: {
                        int newDir = -1;
                        if (Engine.isPressed(1)) {
                            newDir = 1;
                        }
                        if (Engine.isPressed(16)) {
                            newDir = 5;
                        }
                        if (Engine.isPressed(64)) {
                            newDir = 7;
                        }
                        if (Engine.isPressed(4)) {
                            newDir = 3;
                        }
                        // Later checks override earlier ones. With several inputs pressed, 4 beats
                        // 64, 64 beats 16 and 16 beats 1.
                        if (newDir != -1 && focusUnit.canTurn(newDir, 4)) {
                            focusUnit = actionSideRef.units[Unit.playerSlot];
                        }

                        cursorX = focusUnit.posX;
                        cursorY = focusUnit.posY;
                        Engine.focusAt(cursorX, cursorY, 0);
                        cursorX = Engine.cursorX;
                        cursorY = Engine.cursorY;
                        // The cursor is kept at x of at least 88 and y of at least 102.
                        cursorX = Math.max(88, cursorX);
                        cursorY = Math.max(102, cursorY);
                        Engine.spawnAt(false, cursorX, cursorY, 12, -1);
                        Engine.focusPlayer(cursorX, cursorY);
                        aimX = Engine.cursorX << 8;
                        aimY = Engine.cursorY << 8;

                        if (phase != 3) {
                            Unit.mode = 2;
                            Unit.power = 0;
                            // Cost is distanceSq from the player car to the aim point, divided by
                            // 10240.
                            Unit.cost = Engine.distanceSq(aimX - Car.playerCar.posX, aimY - Car.playerCar.posY) / 10240;
                        }

                        lobEnabled = (phase == 8 || phase == 7) && Unit.chaser != null && Unit.chaser.isReady();

                        if (fireEnabled && Engine.isPressed(256) || passEnabled && Engine.isPressed(512)
                                || passEnabled && activeUnit != null && activeUnit.slot == 0 && Engine.isPressed(1024)
                                || lobEnabled && Engine.isPressed(1024)) {
                            // 256 sets mode 1 and goes to selection 7. 512, or 1024 with the
                            // slot-0 unit active, goes to 10. 1024 alone, with a lob allowed, goes
                            // to 8.
                            if (Engine.isPressed(256)) {
                                Unit.mode = 1;
                                finishSelection(7);
                            } else if (!Engine.isPressed(512) && (activeUnit == null || activeUnit.slot != 0 || !Engine.isPressed(1024))) {
                                if (Engine.isPressed(1024)) {
                                    finishSelection(8);
                                }
                            } else {
                                finishSelection(10);
                            }
                        }
                        return false;
                    }

                    case 7:
                        if (Engine.fireHeld) {
                            finishSelection(11);
                        }
                        return true;

                    case 8:
                        if (Engine.fireHeld) {
                            finishSelection(9);
                        }
                        return false;

                    case 9:
                        if (Engine.isPressed(1024)) {
                            finishSelection(10);
                        }
                        return false;

                    case 10:
                        // Power rises by 2 per frame and is capped at 12, so a full charge from 0
                        // takes 6 frames. Releasing the inputs or reaching 12 ends in selection 7.
                        if (Unit.mode == 2) {
                            if (!Engine.holdButton(512) && (activeUnit == null || activeUnit.slot != 0 || !Engine.holdButton(1024)) || Unit.power >= 12) {
                                finishSelection(7);
                            } else if ((Unit.power += 2) > 12) {
                                Unit.power = 12;
                            }
                        } else if (Unit.mode == 3) {
                            if (Engine.holdButton(1024) && Unit.power < 12) {
                                if ((Unit.power += 2) > 12) {
                                    Unit.power = 12;
                                }
                            } else {
                                aborted = false;
                                finishSelection(7);
                            }
                        }
                        return true;

                    case 11:
                        if (actionSideRef.controlMode == 0) {
                            if (Unit.mode == 1) {
                                if (phase == 3) {
                                    activeUnit.steerTo(aimX, aimY, 0);
                                } else {
                                    // An aim point farther than 66560 is pulled in to the player
                                    // car plus the offset pushAway leaves, shifted left by 8.
                                    if (Engine.distanceSq(aimX - Car.playerCar.posX, aimY - Car.playerCar.posY) > 66560) {
                                        Unit.pushAway(256, aimX - Car.playerCar.posX, aimY - Car.playerCar.posY);
                                        aimX = Car.playerCar.posX + (Unit.offX << 8);
                                        aimY = Car.playerCar.posY + (Unit.offY << 8);
                                    }
                                    activeUnit.moveTo(aimX, aimY, -1);
                                }
                            } else if (Unit.mode == 2) {
                                // The deltas are shifted right by 4 before the call, and strength
                                // grows by 10240 per power step. For example, power 12 gives
                                // 122880.
                                Unit.pushAway(10240 * Unit.power, aimX - Car.playerCar.posX >> 4, aimY - Car.playerCar.posY >> 4);
                                activeUnit.steerTo(Car.playerCar.posX + Unit.offX, Car.playerCar.posY + Unit.offY, 0);
                            } else if (Unit.mode == 3) {
                                // Power from 0 to 12 is scaled to 0 to 11776. For example, 12
                                // gives 11776 and 6 gives 5888.
                                activeUnit.setPower(11776 * Unit.power / 12);
                            }
                            Unit.mode = 0;
                            Unit.cost = 0;
                        } else {
                            BattleEngine team = actionSideRef;
                            int slot = activeUnit.slot;
                            BattleEngine teamRef = team;
                            // This unit's attack flag is cleared before the computer gives it a
                            // new order.
                            team.attackFlags[slot] = 0;
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    actionSideRef.orderUnit(activeUnit.slot, 4, -1, -1, Engine.randomRange(0, 10240));
                                } else if (phase == 5 && Engine.randomRange(0, 10) != 0) {
                                    if (activeUnit.canTurn(activeUnit.facing, 1)) {
                                        actionSideRef.orderUnit(activeUnit.slot, 3, Unit.targetX, Unit.targetY, 5120);
                                    } else {
                                        actionSideRef.orderUnit(activeUnit.slot, 3, actionX > 0 ? 119296 : -119296, 0, 5120);
                                    }
                                } else if (phase == 4) {
                                    if (Engine.randomRange(0, 7) != 0) {
                                        actionSideRef.orderUnit(activeUnit.slot, 3, Engine.randomRange(-100, 100) << 8, Engine.randomRange(-250, 250) << 8, 5120);
                                    } else {
                                        Car receiver = actionSideRef.units[Engine.randomRange(2, 3)];
                                        actionSideRef.orderUnit(activeUnit.slot, 2, receiver.posX, receiver.posY, 0);
                                    }
                                } else if (phase == 3) {
                                    // A left turn is tried first, then a right turn. The straight
                                    // turn is tried only when both fail, since && stops at the
                                    // first success.
                                    if (!activeUnit.canTurn(activeUnit.facing - 1 & 7, 0) && !activeUnit.canTurn(activeUnit.facing + 1 & 7, 0)) {
                                        activeUnit.canTurn(activeUnit.facing, 0);
                                    }
                                    actionSideRef.orderUnit(activeUnit.slot, 3, Unit.targetX, Unit.targetY, 0);
                                } else if (activeUnit.isReady()) {
                                    if (Engine.randomRange(0, 9) <= 5) {
                                        actionSideRef.orderUnit(activeUnit.slot, 4, -1, -1, Engine.randomRange(0, 11776));
                                    } else {
                                        activeUnit.canTurn(activeUnit.facing, 0);
                                        actionSideRef.orderUnit(activeUnit.slot, 2, Unit.targetX, Unit.targetY, 0);
                                    }
                                } else {
                                    activeUnit.canTurn(activeUnit.facing, 1);
                                    actionSideRef.orderUnit(activeUnit.slot, 3, Unit.targetX, Unit.targetY, 5120);
                                }
                            } else {
                                if (Engine.currentMode == 6 && scenario == 4) {
                                    phase = 0;
                                    return false;
                                }
                                activeUnit.stance = 9;
                                // Both coordinates come from the same search, starting below the
                                // active unit's slot.
                                actionSideRef.orderUnit(activeUnit.slot, 2,
                                        activeUnit.owner.units[findEmptyIndex(actionSide, activeUnit.slot - 1, 0, -1)].posX,
                                        activeUnit.owner.units[findEmptyIndex(actionSide, activeUnit.slot - 1, 0, -1)].posY, 0);
                            }
                        }
                        return false;

                    default:
                        return true;
                }

            case 9:
                switch (subPhase) {
                    case 0:
                        if (Car.playerCar.velX == 0 && Car.playerCar.velY == 0 && !hasSelection) {
                            Engine.spawnAt(false, 1011, 352, 3, -1);
                        }
                        if (phaseCounter >= 5 && Unit.chaser != null) {
                            Unit.chaser.despawn();
                            Car.resetPosition(Car.playerCar.posX, Car.playerCar.posY);
                        }
                        if (phaseCounter == 50 && Engine.isReplayAvailable()) {
                            Engine.startReplay();
                            Engine.setStage(7);
                        }
                        // The match ends after 200 frames, or on 256 once 80 frames have passed.
                        if (phaseCounter >= 200 || Engine.isPressed(256) && phaseCounter >= 80) {
                            Engine.endMatch();
                        }
                        return false;
                    default:
                        return false;
                }

            case 10:
                // stageId is copied into actionCount2 before the message is set.
                actionCount2 = stageId;
                setPhaseWithMessage(44, 388);
                break;

            case 11: {
                int skipped = 0;
                if (Engine.isPressed(8448)) {
                    skipped = 1;
                }
                // After a skip or 190 frames, both teams are lined up and brought to rest, and the
                // replay data is dropped.
                if (skipped != 0 || phaseCounter >= 190) {
                    int lineY = -75776;
                    for (int j = 0; j < 11; j++) {
                        Unit unit = instances[activeSide].units[j];
                        // This is (-210 - (11 - slot) * 10) << 8, so slot 0 sits at -81920 and
                        // slot 10 at -56320. Both teams use the same x, and the second team sits
                        // 2560 lower in y than lineY.
                        unit.posX = -210 - (11 - unit.slot) * 10 << 8;
                        unit.posY = lineY;
                        unit.velZ = 0;
                        unit.velY = 0;
                        unit.velX = 0;
                        unit.accZ = 0;
                        unit.accY = 0;
                        unit.accX = 0;
                        Unit otherUnit = instances[1 - activeSide].units[j];
                        otherUnit.posX = -210 - (11 - otherUnit.slot) * 10 << 8;
                        otherUnit.posY = lineY + 2560;
                        otherUnit.velZ = 0;
                        otherUnit.velY = 0;
                        otherUnit.velX = 0;
                        otherUnit.accZ = 0;
                        otherUnit.accY = 0;
                        otherUnit.accX = 0;
                    }
                    handleAction(13, activeSide, 0, 0);
                    Engine.setView(0, 2);
                    phaseCounter = 0;
                    Engine.spawnAt(true, 670, 340, 0, -1);
                    Engine.clearAll(true);
                    Engine.setStage(6);
                    Engine.replayActive = false;
                    Engine.replayBuffer = null;
                    Engine.replayFrames = null;
                }
                return false;
            }

            case 12:
                // Runs after 600 frames or a skip. Before frame 290 it takes action 20; otherwise
                // it resets the players and takes action 2.
                if (phaseCounter >= 600 || Engine.isPressed(8448)) {
                    if (phaseCounter < 290) {
                        handleAction(20, activeSide, 0, 0);
                    } else {
                        resetPlayers();
                        handleAction(2, activeSide, 0, 0);
                    }
                }
                return false;

            case 13:
                if (phaseCounter == 100) {
                    Engine.spawnAt(true, 670, 340, 0, -1);
                    Engine.clearAll(true);
                    Engine.spawnAt(false, 1015, 250, 2, -1);
                }
                if (phaseCounter >= 300 || Engine.isPressed(8448)) {
                    handleAction(19, activeSide, 0, 0);
                    Engine.spawnAt(true, 650, 570, 0, -1);
                    Engine.clearAll(true);
                    Engine.setStage(2);
                }
                return false;

            case 14:
                Engine.spawnAt(false, 1856, 160, 2, -1);
                handleAction(15, activeSide, 0, 0);
                phaseCounter = 0;
                break;

            case 15: {
                int skipped = 0;
                if (Engine.isPressed(8448)) {
                    skipped = 1;
                }
                // Waits for a skip or fireHeld. break leads to the final return false.
                if (skipped == 0 && !Engine.fireHeld) {
                    break;
                }
                handleAction(11, activeSide, 0, 0);
                Engine.spawnAt(true, 640, 5, 0, -1);
                Engine.clearAll(true);
                phaseCounter = 0;
                break;
            }

            case 19:
                if (phaseCounter >= 80) {
                    handleAction(12, activeSide, 0, 0);
                } else if (Engine.isPressed(8448)) {
                    handleAction(20, activeSide, 0, 0);
                }
                return false;

            case 20:
                if (phaseCounter >= 80) {
                    handleAction(12, activeSide, 0, 0);
                    phaseCounter = 287;
                } else if (Engine.isPressed(8448)) {
                    resetPlayers();
                    handleAction(2, activeSide, 0, 0);
                }
                return false;

            default:
                break;
        }
        return false;
    }
}
