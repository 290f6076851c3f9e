/** One side of the match: lays its units out on a coarse occupancy board,
 *  picks their actions and plays out their queued commands every frame. */
public final class BattleEngine {
    public static BattleEngine[] teams;
    public static BattleEngine homeTeam;
    public static BattleEngine awayTeam;
    private BattleEngine opponent;
    public static int stateIndex;
    public boolean facingLeft;
    public static int idleState = 0;
    public static int activeState = 1;
    public Unit[] units = new Unit[11];
    public Unit anchor;
    public int side;
    public int controlMode;
    public int direction = -1;
    public int actionCount2;
    public int destX;
    public int slotIndex;
    public boolean needsRefresh;
    public static int modeIndex;
    public int phaseIndex;
    /**
     * Entry i is the y step and entry i + 2 is the x step for direction i in 0..7. The two extra
     * entries keep i + 2 in range. Example: i = 0 gives (0, -1) and i = 2 gives (1, 0).
     */
    private static final int[] directionOffsets = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int offsetX;
    private int offsetY;

    /** Occupancy board: 33 columns of 21 cells each. */
    private byte[] boardData = new byte[693];
    private static byte[] rowBuffer = new byte[21];
    private int lane = 0;
    private static int lastIndex;
    private static int nextId;
    public static int aimPixelX;
    public static int aimPixelY;
    public static int scratch;
    public boolean[] canAct = new boolean[11];
    private boolean isBlocked;
    private boolean uiFocusDamage;
    public static int globalMode;
    private int[] slotValues = new int[11];
    private static int[][] zoneTable = new int[5][4];
    private int[] history = new int[20];
    private boolean busy;
    private boolean ready;
    private boolean armed;
    private boolean cleared;
    private static int[][] slotTable = new int[10][3];
    private static int cursor;
    private static int cursorStart = 0;
    private static int cursorEnd = 0;
    private int reserve = 5;
    private boolean strictMoves;
    private static int[] queue = new int[10];
    private int fallbackX;
    private boolean setupDone;
    private int setupTicks = 0;
    public static long timestamp;
    public static int focusX;
    public static int focusY;
    static Unit focusUnit;
    public static int hint;

    /** Queued commands, four per unit, each stored as type, x, y and argument. */
    protected int[] commands = new int[176];

    /** Number of commands still queued for each unit. */
    private int[] attackFlags = new int[11];
    private static boolean canPlace;
    private static int spotX;
    private static int spotY;
    private static boolean refreshRequested;
    private static int leaderSlot = 2;
    public int maxRange;
    private long timer;
    public static int phase = -1;
    public static int gameMode = -1;
    public static int actionSide;
    private static BattleEngine battleState;
    protected static Unit activeUnit;
    private static int actionX;
    private static int actionY;
    public static int subPhase;
    public static boolean cameraLocked;
    public static long frameTime;
    public static int tickCount = 0;
    public static int activeSide2;
    public static Unit primaryTarget = null;
    public static int stageId;
    public static long deadline;
    private static int pendingCode;
    public static int roll = 1;
    public static boolean stepMode = false;
    private static int lastCode;

    /**
     * Runs once per frame for this side. It lays the side's units out when a blocked layout is
     * pending, updates the camera focus and hint, then starts the next queued command for each
     * unit whose current one has finished.
     */
    public final void refreshPieces() {
        // In game mode 6 this side does nothing on stages 23..27 and on stage 35 and above. The
        // one exception is the home team on stage 40.
        if (Game.gameMode == 6 && (stageId >= 35 && (stageId != 40 || this != homeTeam) || stageId >= 23 && stageId < 28)) {
            return;
        }
        // needsRefresh is cleared for as long as Track.resetting holds.
        if (needsRefresh && Track.resetting) {
            needsRefresh = false;
        }
        // refreshRequested is static and shared by both sides. Each side starts its own blocked
        // layout, with setupTicks counting from 0.
        if (refreshRequested && !isBlocked) {
            isBlocked = true;
            setupTicks = 0;
        }
        if (isBlocked) {
            switch (phase) {
                case 0:
                    // When direction is 1 the layout runs on the first blocked frame. When it is
                    // -1 it waits until setupTicks reaches 2, the third frame.
                    if (direction == 1 || direction == -1 && setupTicks == 2) {
                        updateUnitGridPositions();
                        isBlocked = false;
                        if (Unit.player != null) {
                            offsetX = toGridCoord(Unit.player.posX);
                            offsetY = toGridCoord(Unit.player.posY);
                        } else {
                            offsetX = toGridCoord(Track.playerCar.goalX);
                            offsetY = toGridCoord(Track.playerCar.goalY);
                        }
                        // The board is rebuilt from the template on every layout, so marks from an
                        // earlier layout never carry over.
                        System.arraycopy(Game.boardTemplate, 0, boardData, 0, 693);
                        canAct[0] = true;
                        // An airborne anchor keeps action 16 without losing its queue if it
                        // already has it. Otherwise its queue is cleared before 16 is set. Action
                        // 17 is kept, and anything else becomes 14 with the timer reset.
                        if (anchor.airborne) {
                            if (anchor.currentAction != 16) {
                                attackFlags[0] = 0;
                                anchor.nextAction = 16;
                            }
                        } else if (anchor.currentAction == 17) {
                            anchor.nextAction = 17;
                        } else {
                            anchor.nextAction = 14;
                            timer = 0L;
                        }
                        // Units 1..10 start with no action so later steps can claim them. Any unit
                        // still at 0 afterwards is handled by moveUnit in the phase 3..8 layout.
                        for (int i = 1; i < 11; i++) {
                            units[i].nextAction = 0;
                            if (canPlace && leaderSlot == 1 - side && direction == -1) {
                                attackFlags[i] = 0;
                            }
                        }
                        setup:
                        {
                            if (!Track.raceEnded) {
                                if (Unit.player == null) {
                                    int idx = findTargetUnit();
                                    Unit unit = units[idx];
                                    if (Game.gameMode == 6 && idx == 0) {
                                        // In game mode 6 an index of 0 skips the rest of this
                                        // setup, including updateSelectionFlags. setupDone is
                                        // still set below.
                                        break setup;
                                    }
                                    if (unit != Unit.placeholder) {
                                        unit.clearPath();
                                    }
                                    // Outside game mode 6 the anchor slot gets action 15. With
                                    // direction -1 a second findTargetUnit call picks the unit
                                    // that gets action 1.
                                    if (unit.slot == 0) {
                                        if (Game.gameMode != 6) {
                                            unit.nextAction = 15;
                                            if (direction == -1) {
                                                int nextIdx = findTargetUnit();
                                                unit = units[nextIdx];
                                                unit.nextAction = 1;
                                            }
                                        }
                                    } else {
                                        unit.nextAction = 1;
                                    }
                                    if (direction == 1) {
                                        int tx = Track.playerCar.goalX;
                                        int ty = Track.playerCar.goalY;
                                        if ((Track.state == 1 || Track.state == 10) && !needsRefresh) {
                                            planMove(1);
                                            tx = actionCount2;
                                            ty = destX;
                                        }
                                        unit.goalX = tx;
                                        unit.goalY = ty;
                                    } else {
                                        int tx = Track.playerCar.goalX;
                                        int ty = Track.playerCar.goalY;
                                        if (Track.state == 0 && Unit.placeholder != null && Unit.placeholder.owner.side != side) {
                                            // take the first path point this unit can reach before it is passed
                                            for (int step = Track.lapProgress; step < Track.lapProgress + 5
                                                    && !Track.collidesAt(Track.playerCar.goalX, Track.playerCar.goalY, step - Track.lapProgress); step++) {
                                                // The search scans at most five path points from
                                                // lapProgress and stops early at the first
                                                // collision. If no point qualifies, the goal stays
                                                // on the car's goal.
                                                if (Unit.timeToReach(unit.speed, unit.posX, unit.posY, Track.pathX[step], Track.pathY[step]) + 4 < step) {
                                                    tx = Track.pathX[step];
                                                    ty = Track.pathY[step];
                                                    break;
                                                }
                                            }
                                        }
                                        if (controlMode == 1 && Game.difficulty == 0) {
                                            // Only control mode 1 at difficulty 0 goes through
                                            // grid coordinates, with a Game.randomRange(-1, 1)
                                            // offset added on each axis.
                                            unit.goalX = toFixedY(toGridCoord(tx) + Game.randomRange(-1, 1));
                                            unit.goalY = toFixedY(toGridCoord(ty) + Game.randomRange(-1, 1));
                                        } else {
                                            unit.goalX = tx;
                                            unit.goalY = ty;
                                        }
                                    }
                                    // Goals are kept within ±135168 in x (528 << 8) and ±86016 in
                                    // y (336 << 8). This also covers a jittered or path-derived
                                    // goal.
                                    unit.goalX = Game.clamp(unit.goalX, -135168, 135168);
                                    unit.goalY = Game.clamp(unit.goalY, -86016, 86016);
                                } else if (direction == 1 && Unit.player.slot != 0) {
                                    Unit.player.nextAction = 5;
                                    if (Unit.player.currentAction != 1 && Unit.player.currentAction != 5) {
                                        attackFlags[Unit.player.slot] = 0;
                                    }
                                }

                                Unit attacker = null;
                                if (Unit.player != null) {
                                    attacker = Unit.player;
                                } else if (Unit.rival != null) {
                                    attacker = Unit.rival;
                                }

                                if (attacker != null && !Track.raceEnded) {
                                    if (direction == 1 && Unit.player != null) {
                                        if (toGridCoord(Unit.player.posY) >= 0) {
                                            lane = 1;
                                        } else {
                                            lane = 0;
                                        }
                                        if (performAiAction(2)) {
                                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                                            if (isInBounds(units[unitIdx].screenX - lastIndex + 6, units[unitIdx].screenY - nextId + 4, 8, 8)) {
                                                units[unitIdx].nextAction = 3;
                                                tryPlaceUnit(unitIdx, lastIndex, nextId, false);
                                            }
                                        }
                                        int wideCount;
                                        int deepCount;
                                        // Example: offsetX 12 with offsetY 8 fails both tests and
                                        // gives 2 wide and 1 deep. offsetX 12 with offsetY 0 gives
                                        // 0 wide and 3 deep.
                                        if (offsetX >= 11 && offsetY >= -6 && offsetY <= 6) {
                                            wideCount = 0;
                                            deepCount = 3;
                                        } else if (offsetY < 7 && offsetY > -7 || offsetX <= 11) {
                                            wideCount = 2;
                                            deepCount = 0;
                                        } else {
                                            wideCount = 2;
                                            deepCount = 1;
                                        }
                                        for (int k = 0; k < wideCount; k++) {
                                            int savedLane = lane;
                                            lane = k == 0 ? 0 : 1;
                                            performAiAction(0);
                                            lane = savedLane;
                                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                                            if ((lane == savedLane || isInBounds(units[unitIdx].screenX - lastIndex + 8, units[unitIdx].screenY - nextId + 3, 16, 6))
                                                    && Unit.player.slot != unitIdx) {
                                                units[unitIdx].nextAction = 2;
                                                tryPlaceUnit(unitIdx, lastIndex, nextId, false);
                                            }
                                        }
                                        for (int k = 0; k < deepCount; k++) {
                                            performAiAction(1);
                                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                                            // If the chosen unit has flag bit 1 set, the x
                                            // coordinate is replaced by fallbackX before the
                                            // bounds test and placement.
                                            if ((units[unitIdx].flags & 1) != 0) {
                                                lastIndex = fallbackX;
                                            }
                                            if (isInBounds(units[unitIdx].screenX - lastIndex + 8, units[unitIdx].screenY - nextId + 2, 9, 4)) {
                                                units[unitIdx].nextAction = 4;
                                                tryPlaceUnit(unitIdx, lastIndex, nextId, false);
                                            }
                                        }
                                    } else {
                                        // Only offsetX below -12 in the lane (|offsetY| < 5) gives
                                        // a block count, and that count is consumed only when
                                        // controlMode is not 0.
                                        boolean inLane = Math.abs(offsetY) < 5;
                                        int coverCount;
                                        int blockCount;
                                        if (offsetX < -12) {
                                            if (inLane) {
                                                coverCount = 2;
                                                blockCount = 1;
                                            } else {
                                                coverCount = 1;
                                                blockCount = 0;
                                            }
                                        } else if (offsetX < -8) {
                                            coverCount = inLane ? 1 : 0;
                                            blockCount = 0;
                                        } else {
                                            coverCount = 1;
                                            blockCount = 0;
                                        }
                                        uiFocusDamage = false;
                                        if (controlMode != 0) {
                                            while (blockCount != 0) {
                                                blockCount--;
                                                int tx = offsetX;
                                                int ty = offsetY;
                                                if (isOnBoard(tx, ty)) {
                                                    int unitIdx = findNearestUnit(tx, ty, true);
                                                    if (tx < units[unitIdx].screenX
                                                            && isInBounds(units[unitIdx].screenX - tx + 6, units[unitIdx].screenY - ty + 6, 8, 12)) {
                                                        units[unitIdx].nextAction = 7;
                                                        tryPlaceUnit(unitIdx, tx, ty, false);
                                                        uiFocusDamage = true;
                                                    }
                                                }
                                            }
                                        }
                                        computeTargetPos(attacker.slot, Game.pickRandom(2, 1, 0));
                                        int tx = toGridCoord(aimPixelX);
                                        int ty = toGridCoord(aimPixelY);
                                        // tx and ty are fixed before the loop, so every pass aims
                                        // at the same cell. A pass is skipped at difficulty 0 or
                                        // below once the attacker is at maxRange or beyond, and
                                        // when the cell is off the board.
                                        while (coverCount != 0) {
                                            coverCount--;
                                            if (Game.difficulty <= 0 && toGridCoord(attacker.posX) >= maxRange || !isOnBoard(tx, ty)) {
                                                continue;
                                            }
                                            int unitIdx = findNearestUnit(tx, ty, true);
                                            if (isInBounds(units[unitIdx].screenX - tx + 2, units[unitIdx].screenY - ty + 4, 8, 8)) {
                                                units[unitIdx].nextAction = 8;
                                                units[unitIdx].target = attacker.slot;
                                                tryPlaceUnit(unitIdx, tx, ty, false);
                                            }
                                        }
                                        // This extra challenge is tried only if the block loop
                                        // placed none. It needs Unit.roll to reach the
                                        // difficulty-picked threshold.
                                        if (controlMode != 0 && !uiFocusDamage && Unit.roll >= Game.pickRandom(15, 10, 5)) {
                                            int unitIdx = findNearestUnit(offsetX, offsetY, true);
                                            units[unitIdx].nextAction = 7;
                                            tryPlaceUnit(unitIdx, offsetX, offsetY, false);
                                            uiFocusDamage = true;
                                        }
                                        for (int i = 1; i < 11; i++) {
                                            Unit target = opponent.units[i];
                                            // Each active opposing unit other than the attacker is
                                            // marked if it is inside the left zone, or if offsetX
                                            // is below -8 and its action is 4.
                                            if (attacker.slot != i && target.status == 0) {
                                                int currentAction = target.currentAction;
                                                if (isInsideLeftZone(target.posX, target.posY) || offsetX < -8 && currentAction == 4) {
                                                    computeTargetPos(i, Game.pickRandom(2, 1, 0));
                                                    int markX = toGridCoord(aimPixelX);
                                                    int markY = toGridCoord(aimPixelY);
                                                    if (isOnBoard(markX, markY)) {
                                                        int unitIdx = findNearestUnit(markX, markY, true);
                                                        if (isInBounds(units[unitIdx].screenX - markX + 6, units[unitIdx].screenY - markY + 6, 8, 12)) {
                                                            units[unitIdx].nextAction = 8;
                                                            units[unitIdx].target = i;
                                                            tryPlaceUnit(unitIdx, markX, markY, false);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // An opposing side leader with action 4 always draws a marker from
                                // this side when the marking cell is on the board.
                                if (Unit.sideLeaders[1 - side] != null && Unit.sideLeaders[1 - side].currentAction == 4) {
                                    int pieceSlot = Unit.sideLeaders[1 - side].slot;
                                    computeTargetPos(pieceSlot, 1);
                                    int tx = toGridCoord(aimPixelX);
                                    int ty = toGridCoord(aimPixelY);
                                    if (isOnBoard(tx, ty)) {
                                        int unitIdx = findNearestUnit(tx, ty, true);
                                        if (isInBounds(units[unitIdx].screenX - tx + 6, units[unitIdx].screenY - ty + 6, 8, 12)) {
                                            units[unitIdx].nextAction = 8;
                                            units[unitIdx].target = pieceSlot;
                                            tryPlaceUnit(unitIdx, tx, ty, false);
                                        }
                                    }
                                }

                                // At cheat level 99 every unit gets action -1 and phase 4.
                                if (Game.cheatLevel == 99) {
                                    for (int i = 0; i < 11; i++) {
                                        units[i].nextAction = -1;
                                        units[i].setPhase(4);
                                    }
                                }

                                updateSelectionFlags(false);
                            }
                        }
                        setupDone = true;
                    }
                    setupTicks++;
                    break;

                case 1:
                case 9:
                case 11:
                case 12:
                case 13:
                    // These phases only hold positions while subPhase is 0 and never rebuild the
                    // layout.
                    if (subPhase == 0) {
                        holdPositions();
                    }
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    // Phases 3..8 hold positions until subPhase leaves 0. After that they lay out
                    // once, because isBlocked is cleared below.
                    if (subPhase == 0) {
                        holdPositions();
                        break;
                    }

                    updateUnitGridPositions();
                    isBlocked = false;
                    offsetX = toGridCoord(actionX);
                    offsetY = toGridCoord(actionY);
                    if (phase != 4) {
                        layoutUnits(toGridCoord(actionX));
                    }
                    canAct[0] = true;

                    if (side == actionSide) {
                        moveTowardTarget();
                        anchor.nextAction = 18;
                    } else {
                        // 528 << 8 is 135168, the same limit goalX is clamped to. Phase 8 uses it
                        // directly, while other phases stop 8 short: 520 << 8 = 133120.
                        int distX = (528 - (phase == 8 ? 0 : 8)) << 8;
                        if (facingLeft) {
                            distX = -distX;
                        }
                        anchor.goalX = distX;
                        anchor.goalY = 0;
                        anchor.nextAction = 18;
                    }

                    System.arraycopy(Game.boardTemplate, 0, boardData, 0, 693);
                    // Phases 6 and 7 mark a radius of 4 around the action point. Phase 8 marks a
                    // fixed six-column band on this side's half, and the others mark a radius of
                    // 1.
                    if (phase != 6 && phase != 7) {
                        if (phase == 8) {
                            int endX1;
                            int endX2;
                            if (actionSide != side) {
                                endX1 = -16;
                                endX2 = -11;
                            } else {
                                endX1 = 11;
                                endX2 = 16;
                            }
                            // mark rows -6..6 of each column in the range
                            int cell = (endX1 + 16) * 21 + 4;
                            for (int x = endX1; x <= endX2; x++) {
                                for (int y = -6; y <= 6; y++) {
                                    boardData[cell++] |= side + 1;
                                }
                                // Writing 13 rows plus skipping 8 moves one full 21-cell column,
                                // back to row -6 of the next column. The last column, 16, ends at
                                // 692, the final cell.
                                cell += 8;
                            }
                        } else {
                            markOccupied(offsetX, offsetY, 1, side + 1);
                        }
                    } else {
                        markOccupied(offsetX, offsetY, 4, side + 1);
                    }

                    for (int i = 1; i < 11; i++) {
                        units[i].nextAction = 0;
                    }

                    if ((phase == 6 || phase == 7) && subPhase >= 5 && direction == -1) {
                        // Slots for the non-acting side are taken from 10 downward, one per
                        // activeSide2, and each gets action 11.
                        int pieceSlot = findEmptyIndex(1 - actionSide, 10, 0, -1);
                        for (int i = 0; i < activeSide2; i++) {
                            Unit unit = units[pieceSlot];
                            pieceSlot = findEmptyIndex(1 - actionSide, pieceSlot - 1, 0, -1);
                            unit.nextAction = 11;
                            markOccupied(toGridCoord(unit.posX), toGridCoord(unit.posY), 2, side + 1);
                            if (unit.fired) {
                                updateMarkers(false);
                            }
                        }
                    }

                    if (subPhase == 1) {
                        // At subPhase 1 only this side's primary target gets action 22, in phase 7
                        // and, outside cheat level 99, in phase 8.
                        if (phase == 7 && primaryTarget != null && primaryTarget.owner.side == side) {
                            primaryTarget.nextAction = 22;
                        }
                        if (phase == 8 && Game.cheatLevel != 99 && primaryTarget != null && primaryTarget.owner.side == side) {
                            primaryTarget.nextAction = 22;
                        }
                    } else {
                        if (side == actionSide) {
                            activeUnit.nextAction = 9;
                        }

                        if (direction == 1 && phase != 8) {
                            int baseDir = rotateDirection(activeUnit.heading);
                            int leftDir = baseDir;
                            // Precedence makes this (baseDir + 1) & 7. The loop below stops before
                            // rightDir, so by default it visits only baseDir.
                            int rightDir = baseDir + 1 & 7;
                            if (phase == 3) {
                                // This evaluates as (baseDir + 6) & 7. In phase 3 the loop
                                // therefore visits baseDir - 2, baseDir - 1 and baseDir. Example:
                                // baseDir 0 visits 6, 7, 0.
                                leftDir = baseDir - 1 + 7 & 7;
                            }

                            for (int i = leftDir; i != rightDir; i = i + 1 & 7) {
                                // Neighbour cells are clamped to x -14..14 and y -8..8, which
                                // keeps them two cells inside the board edges.
                                int tx = Game.clamp(offsetX + directionOffsets[i + 2], -14, 14);
                                int ty = Game.clamp(offsetY + directionOffsets[i], -8, 8);

                                int unitIdx = findNearestUnit(tx, ty, true);
                                units[unitIdx].nextAction = 10;
                                tryPlaceUnit(unitIdx, tx, ty, false);

                                // Up to subPhase 3 the nearest opposing unit mirrors this unit's
                                // step, and it is flagged to act this frame.
                                if (subPhase <= 3) {
                                    int otherIdx = opponent.findNearestUnit(tx, ty, true);
                                    opponent.units[otherIdx].dx = -units[unitIdx].dx;
                                    opponent.units[otherIdx].dy = -units[unitIdx].dy;
                                    opponent.units[otherIdx].nextAction = 10;
                                    opponent.canAct[otherIdx] = true;
                                }
                            }
                        } else {
                            for (int i = 1; i < 11; i++) {
                                Unit unit;
                                if ((unit = opponent.units[i]).status == 0) {
                                    int otherAction = unit.currentAction;
                                    // Opposing units with action 10 or 4, other than the active
                                    // unit, each get a unit of this side with action 13 aimed at
                                    // them.
                                    if (unit != activeUnit && (otherAction == 10 || otherAction == 4)) {
                                        computeTargetPos(i, 0);
                                        int tx = toGridCoord(aimPixelX);
                                        int ty = toGridCoord(aimPixelY);
                                        int unitIdx = findNearestUnit(tx, ty, true);
                                        units[unitIdx].nextAction = 13;
                                        units[unitIdx].target = i;
                                        tryPlaceUnit(unitIdx, tx, ty, false);
                                    }
                                }
                            }
                        }
                    }

                    if ((phase == 5 || phase == 7 && offsetX > 0) && direction == 1) {
                        int stackOf = 3;
                        if (phase == 5 || phase == 7) {
                            stackOf += 2;
                        }

                        for (int i = 0; i < stackOf; i++) {
                            performAiAction(1);
                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                            units[unitIdx].nextAction = 4;
                            // The last unit of the stack goes to a fixed column on row 0 through
                            // placeUnit. The others use the cell left in lastIndex and nextId.
                            int tx = toGridCoord(facingLeft ? 92160 : -92160);
                            if (i == stackOf - 1) {
                                placeUnit(unitIdx, tx, 0);
                            } else {
                                tryPlaceUnit(unitIdx, lastIndex, nextId, false);
                            }
                        }
                    }

                    if (Game.cheatLevel == 99) {
                        for (int i = 0; i < 11; i++) {
                            // At cheat level 99 only the active unit and the opposing anchor keep
                            // their actions.
                            if (units[i] != activeUnit && units[i] != battleState.opponent.anchor) {
                                units[i].nextAction = -1;
                            }
                        }
                    }

                    for (int i = 1; i < 11; i++) {
                        if (units[i].nextAction == 0) {
                            moveUnit(i);
                            if (subPhase == 3 || subPhase == 4) {
                                units[i].nextAction = 12;
                            }
                        }
                        boolean aMotion;
                        // A unit acts this frame if its action changes, or if it keeps the action
                        // with a new dx or dy. Blocking (8) re-acts only on a new target, and
                        // action 11 leaves canAct as it was.
                        if (units[i].currentAction != units[i].nextAction) {
                            aMotion = true;
                        } else {
                            if (units[i].currentAction == 8) {
                                canAct[i] = units[i].lastTarget != units[i].target;
                                continue;
                            }
                            if (units[i].currentAction == 11) {
                                continue;
                            }
                            aMotion = units[i].prevDx != units[i].dx || units[i].prevDy != units[i].dy;
                        }
                        canAct[i] = aMotion;
                    }

                    setupDone = true;
                    break;
                }

                default:
                    break;
            }
        } else if (setupDone) {
            updateUnitGridPositions();
            updateSelectionFlags(true);
            setupDone = false;
        }

        focus:
        {
            // Focus and hints update only with control mode 0 in phase 0, while neither anchor has
            // anim 8.
            if (controlMode == 0 && phase == 0 && units[0].anim != 8 && opponent.units[0].anim != 8) {
                updateMarkers(false);
                if (Unit.sideLeaders[0] != null) {
                    focusX = (focusUnit = Unit.sideLeaders[0]).posX;
                    focusY = focusUnit.posY;
                } else if (Unit.mode == 5 && focusUnit != null) {
                    focusX = focusUnit.posX;
                    focusY = focusUnit.posY;
                } else if (direction == 1) {
                    focusUnit = null;
                    int heading;
                    if (Unit.carrier.anim == 13) {
                        // Precedence makes this ((turnTarget >> 1) + heading) & 7. A turnTarget of
                        // -1 below means no turn, and facing is used.
                        heading = Unit.carrier.turnMode != 2
                                ? Unit.carrier.facing & 7
                                : (Unit.carrier.turnTarget >> 1) + Unit.carrier.heading & 7;
                    } else {
                        heading = Unit.carrier.turnTarget == -1 ? Unit.carrier.facing : Unit.carrier.turnTarget;
                    }
                    // Stage 9 in game mode 6 follows unit 8 unless unit 8 is the carrier. Stages 7
                    // and 14 follow whichever of units 9 and 10 is not the carrier.
                    if (Game.gameMode == 6 && stageId == 9 && units[8] != Unit.carrier || stageId == 7 || stageId == 14) {
                        if (stageId == 9) {
                            focusUnit = units[8];
                            focusX = units[8].posX;
                            focusY = units[8].posY;
                            break focus;
                        }
                        if (stageId == 7 || stageId == 14) {
                            int idx = Unit.carrier == units[10] ? 9 : 10;
                            focusUnit = units[idx];
                            focusX = units[idx].posX;
                            focusY = units[idx].posY;
                            break focus;
                        }
                    } else {
                        // The focus is 25600 ahead of the carrier along its heading. The longer
                        // probe runs only when the shorter one returns false.
                        Unit.computeOffset(25600, heading);
                        focusUnit = null;
                        focusX = Unit.carrier.posX + Unit.offsetX;
                        focusY = Unit.carrier.posY + Unit.offsetY;
                        if (!probeDirection(Unit.carrier, heading, 3, 7, 32768)) {
                            probeDirection(Unit.carrier, heading, 5, 8, 65536);
                        }
                    }
                }
                // Hints update every 15th frame. 3 means covered, 2 means a lower-ranked opponent
                // with the same base heading is within 8192, and 1 means the focus lies past the
                // carrier on the far half. Otherwise the hint is 0.
                if (Game.hintsEnabled && Game.frameCount % 15L == 0L && focusUnit != null) {
                    if (!isCovered(focusUnit)) {
                        for (int i = 0; i < 11; i++) {
                            Unit other;
                            if ((other = opponent.units[i]).baseHeading == focusUnit.baseHeading && other.status == 0
                                    && Game.distance(other.posX - focusX, other.posY - focusY) < 8192
                                    && other.rank < focusUnit.rank) {
                                hint = 2;
                                break focus;
                            }
                        }
                        if (facingLeft && Unit.carrier.posX < focusX && focusX > 0
                                || !facingLeft && Unit.carrier.posX > focusX && focusX < 0) {
                            hint = 1;
                        } else {
                            hint = 0;
                        }
                    } else {
                        hint = 3;
                    }
                }
            }
        }

        if (direction == -1 && Unit.player != null && Unit.player.owner.side != side
                && isInsideLeftZone(Track.playerCar.posX, Track.playerCar.posY)) {
            // Above difficulty 2 the pressure is fixed at 30720. Below that it is one of 3840,
            // 7680 or 15360, each double the last.
            if (Game.difficulty > 2) {
                setPressure(30720);
            } else {
                setPressure(Game.pickRandom(3840, 7680, 15360));
            }
        }

        // AI steps run on odd frames only, except in game mode 6 where they run every frame.
        if ((Game.frameCount & 1L) != 0L || Game.gameMode == 6) {
            stepAi();
        }

        // Units with action -1 or a non-zero status neither stand nor take new commands.
        for (int i = 10; i >= 0; i--) {
            Unit unit;
            if ((unit = units[i]).currentAction != -1 && unit.status == 0) {
                if (attackFlags[i] == 0) {
                    // With an empty queue a unit stands. Phases 11 and 13 use stand(true), and
                    // phases 0 and 12 also turn the unit back to its base heading.
                    if (phase != 11 && phase != 13) {
                        unit.stand(false);
                        if ((phase == 0 || phase == 12) && unit.heading != unit.baseHeading) {
                            unit.face(-1);
                        }
                    } else {
                        unit.stand(true);
                    }
                } else if (unit.isDone() || commands[i << 4] == -1) {
                    // drop the finished command and shift the rest of this unit's queue forward
                    System.arraycopy(commands, (i << 4) + 4, commands, i << 4, 12);
                    // arraycopy moves only the last three entries forward. The final four ints
                    // keep their old values, and only this count marks them as stale.
                    attackFlags[i]--;
                    if (attackFlags[i] != 0) {
                        Unit marked;
                        // The mark is released only when the unit is not busy and the marked
                        // opponent is neither Unit.player nor Unit.rival.
                        if (unit.busyTicks == 0 && (marked = opponent.units[unit.markSlot]) != Unit.player && marked != Unit.rival) {
                            unit.releaseMark();
                        }
                        int command = commands[i << 4];
                        int cx = commands[(i << 4) + 1];
                        int cy = commands[(i << 4) + 2];
                        int arg = commands[(i << 4) + 3];
                        switch (command) {
                            case 1:
                                // The anchor moves with moveTo except in phases 9, 11 and 13. All
                                // other move commands run, and arg -1 turns off the runTo flag
                                // except where a branch overrides it.
                                if (i == 0 && phase != 9 && phase != 11 && phase != 13) {
                                    unit.moveTo(cx, cy);
                                    break;
                                }
                                if (needsRefresh && units[i].currentAction == 1) {
                                    unit.runTo(cx, cy, arg != -1);
                                    break;
                                }
                                if (units[i].currentAction == 5 && strictMoves) {
                                    unit.runTo(cx, cy, true);
                                    break;
                                }
                                if (units[i].currentAction == 1 && units[i] == Unit.rival) {
                                    unit.runTo(cx, cy, units[i].urgent);
                                    break;
                                }
                                unit.runTo(cx, cy, arg != -1);
                                break;
                            case 2:
                                unit.sprintTo(cx, cy, -1);
                                break;
                            case 3:
                                unit.dashTo(cx, cy, 5120);
                                break;
                            case 4:
                                unit.kick(arg);
                                break;
                            case 5:
                                unit.lob(arg);
                                break;
                            case 6:
                                // The face command is skipped when the unit already faces arg, or
                                // its base heading when arg is -1.
                                if (arg == -1 && unit.heading == unit.baseHeading || unit.heading == arg) {
                                    break;
                                }
                                unit.face(arg);
                                break;
                            case 7:
                                // After the race has ended, challenge and block commands become a
                                // plain stand.
                                if (Track.raceEnded) {
                                    unit.stand(false);
                                    break;
                                }
                                unit.challenge();
                                break;
                            case 8:
                                if (Track.raceEnded) {
                                    unit.stand(false);
                                    break;
                                }
                                unit.block();
                                break;
                            case 9:
                                unit.turnTo(Unit.directionTo(cx - unit.posX, cy - unit.posY));
                                break;
                            case 10:
                                unit.stepTo(cx, cy);
                                break;
                            case 11:
                                unit.halt();
                                break;
                            case 12:
                                unit.signal(arg);
                                break;
                            case 100:
                                unit.reset();
                                break;
                            case 200:
                                unit.throwTo(cx, cy, arg);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
