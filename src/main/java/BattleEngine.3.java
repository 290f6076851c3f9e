public final class BattleEngine {
    public static BattleEngine[] instances;
    public static BattleEngine mainTeam;
    private BattleEngine battleState;
    public boolean facingLeft;
    public static int idleState = 0;
    public static int activeState = 1;
    public int actionCount;
    /**
     * Slot 0 is handled apart from slots 1 to 10. canAct, unitTimers, holdPosition and attackFlags
     * are indexed by the same slot numbers.
     */
    public Unit[] units = new Unit[11];
    public Unit anchor;
    public int side;
    public int controlMode;
    public int direction = -1;
    public int runX;
    public int runY;
    public int faceX;
    public int faceY;
    public int runBudget = -1;
    public int runCostBias;
    public boolean running;
    public static int attackingSide;
    /**
     * For a direction d from 0 to 7, the Y step is directionOffsets[d] and the X step is
     * directionOffsets[d + 2]. The two extra entries let d + 2 reach 9. Examples: d = 0 gives (0,
     * -1), d = 2 gives (1, 0), d = 4 gives (0, 1) and d = 6 gives (-1, 0).
     */
    private static final int[] directionOffsets = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int offsetX;
    private int offsetY;
    private byte[] zoneMap = new byte[693];
    private static byte[] scratchBytes = new byte[21];
    private byte[] unitBytes = new byte[44];
    private static int pickCounter;
    public static int aimPixelX;
    public static int aimPixelY;
    public static int aimPixelZ;
    /**
     * One pending request per slot. updateUnits clears it when the request is carried out, or
     * drops it in the send-home branch.
     */
    public boolean[] canAct = new boolean[11];
    private boolean moveLocked;
    private boolean turnLocked;
    public static int frameCount;
    private int attackCooldown = 0;
    public static int focusIndex = -1;
    private int[] unitTimers = new int[11];
    private boolean[] holdPosition = new boolean[11];
    /**
     * Each row is one candidate action. Column [0] holds the kind (1, 3, 4, 5 or 10000 in
     * updateUnits), and [2] and [3] hold the target X and Y.
     */
    private static int[][] actionScores = new int[5][4];
    private static int scoreCursor = 0;
    private boolean defending;
    private boolean pressing;
    private boolean retreating;
    public int passTarget;
    private int reserveSlot;
    private static int[][] candidates = new int[10][3];
    private static int candidateCount;
    private static int roundCount = 0;
    private static int roundIndex = 0;
    private int patience = 5;
    private int aimSnapX;
    private int stepCount = 0;
    public static long lastTick;
    private static boolean setupDone;
    static Unit focusUnit;
    /**
     * 176 = 11 * 16: one block of 16 entries for each of the 11 slots, addressed as cellMap[i <<
     * 4].
     */
    protected int[] cellMap = new int[176];
    private int[] attackFlags = new int[11];
    private static boolean replayActive;
    private static int savedX;
    private static int savedY;
    private static int savedDir;
    private static boolean savedValid;
    private long accumulatedTime;
    /**
     * Intercepts are considered only for a ball beyond this X magnitude (100 after >> 8).
     */
    private static int edgeLimit = 25600;
    public static int phase = -1;
    public static int nextPhase = -1;
    public static int phaseTimer;
    private static BattleEngine actionSideRef;
    public static int subPhase;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    public static boolean kickoffPending;
    public static boolean allOut;
    public static int extraCount;
    public static int extraValue;
    public static int eventCount = 0;
    public static int eventType;
    private int aiChoice = 0;
    private int aiDelay = 0;
    public static int stageId;
    public static long stageStartTime;
    private static int stageFlags;
    public static int speedFactor = 1;
    public static boolean autoPlay = false;
    private static int lastEvent;
    public int runStep;

    /**
     * Sets each live unit's aiState and queues its commands. Slot 0 has its own state handling (14
     * to 18) in phase 0 or a nonzero subPhase.
     */
    private void updateUnits() {
        // The carrier takes priority over the dribbler; ballUnit is null when neither is set.
        Unit ballUnit = null;
        if (Unit.carrier != null) {
            ballUnit = Unit.carrier;
        } else if (Unit.dribbler != null) {
            ballUnit = Unit.dribbler;
        }
        // Slots run from 10 down to 0, so slot 0 is handled last. When several slots take the
        // branch that sets focusIndex, it ends at the lowest of them.
        for (int i = 10; i >= 0; i--) {
            Unit unit;
            // Units with a nonzero status are skipped entirely. Their canAct request is neither
            // carried out nor cleared, and their targets are not clamped.
            if ((unit = units[i]).status == 0) {
                // User-controlled units get no AI. Under allOut this holds only for the
                // actionSideRef team; on the other team such a unit falls through to the AI
                // branches.
                if (unit.userControlled && (!allOut || this == actionSideRef)) {
                    unit.aiState = -1;
                    // Outside phase 0, the target is pulled back to the unit's grid cell on every
                    // call.
                    if (phase != 0) {
                        unit.targetX = toFixedY(unit.gridX);
                        unit.targetY = toFixedY(unit.gridY);
                    }
                } else if (i != 0 && (Car.raceEnded || phase == 4) && Engine.gameMode != 99) {
                    // A pending request is discarded once, with the queue, instead of being
                    // carried out. Slot 0 never takes this branch.
                    if (this.canAct[i]) {
                        clearQueue(i);
                        this.canAct[i] = false;
                    }
                    // Here and below, commands are queued only while attackFlags[i] is 0.
                    // Otherwise the branch leaves the slot's queue alone.
                    if (attackFlags[i] == 0) {
                        unit.targetX = toFixedY(unit.homeX);
                        unit.targetY = toFixedY(unit.homeY);
                        unit.aiState = unit.baseState;
                        enqueueCommand(i, 1, unit.targetX, unit.targetY, 1);
                        enqueueCommand(i, 6, -1, -1, unit.homeDirection);
                        enqueueCommand(i, 12, -1, -1, Engine.randomRange(5, 15));
                    }
                } else if (controlMode == 0 && Unit.matchState == 5 && Unit.matchSubState == 3
                        && (focusUnit != null && focusUnit.index == i || Engine.matchType == 6 && stageId == 9)) {
                    // This branch can be taken by slot 0 too. It moves one column past aimSnapX,
                    // keeping focusUnit's Y.
                    clearQueue(i);
                    focusIndex = i;
                    enqueueCommand(i, 1, toFixedY(this.aimSnapX + 1), focusUnit.posY, 1);
                } else {
                    // Under direction 1 the mark is kept. A pending breakaway is consumed (move to
                    // column 16, state 4), and the rest of this unit's update, including the
                    // clamp, is skipped. A slot with attackFlags set is also skipped. In every
                    // other case the mark is released.
                    if (Unit.markedUnits[side] != null && Unit.markedUnits[side] == unit && !unit.engaged) {
                        if (direction == 1) {
                            if (unit.breakaway) {
                                clearQueue(i);
                                enqueueCommand(i, 1, toFixedY(16), unit.posY, 1);
                                unit.breakaway = false;
                                unit.aiState = 4;
                                continue;
                            }
                            if (attackFlags[i] != 0) {
                                continue;
                            }
                        }
                        Unit.markedUnits[side] = null;
                    }
                    boolean execute = false;
                    // Slot 0's request is carried out in phase 0 or any nonzero subPhase, after
                    // resetting aiState to baseState.
                    if (i == 0 && this.canAct[i] && (phase == 0 || subPhase != 0)) {
                        execute = true;
                        unit.aiState = unit.baseState;
                        this.canAct[i] = false;
                    } else if (unit.baseState != 5 && unit.baseState != 1 && unit.baseState != 3 && unit.baseState != 2
                            && unit.baseState != 4 && unit.baseState != 7 && unit.baseState != 8 && phase == 0) {
                        if (this.canAct[i]) {
                            // A unit still in one of these states, or in -1, loses its queue and
                            // returns to baseState before the move test.
                            if (unit.aiState == 5 || unit.aiState == 1 || unit.aiState == 7 || unit.aiState == 8
                                    || unit.aiState == -1 || unit.aiState == 3 || unit.aiState == 2 || unit.aiState == 4) {
                                clearQueue(i);
                                unit.aiState = unit.baseState;
                            }
                            // decide whether the unit may return to its formation slot
                            int unitIndex = i;
                            BattleEngine team = this;
                            Unit current = units[unitIndex];
                            boolean canMove;
                            // A nonzero unitTimers count blocks the move and drops by one per
                            // call, so a value of 3 blocks three calls.
                            if (team.unitTimers[unitIndex] != 0) {
                                team.unitTimers[unitIndex]--;
                                canMove = false;
                            } else if (team.holdPosition[unitIndex] && Engine.frame % 20L == 0L) {
                                // A held unit stays held only on calls where Engine.frame is a
                                // multiple of 20. On every other call the hold is dropped and
                                // tested afresh below.
                                canMove = false;
                            } else {
                                team.holdPosition[unitIndex] = false;
                                int ballDist;
                                // The hold test applies only within 96 (after >> 8) of the ball's
                                // target point or of the ball itself. Farther away, the unit may
                                // always return to its slot.
                                if ((ballDist = Engine.distance(Car.playerCar.targetX - current.posX,
                                        Car.playerCar.targetY - current.posY)) >> 8 <= 96 || current.ballDistance >> 8 <= 96) {
                                    int unitCol = team.toGridCoord(current.posX);
                                    int ballCol = team.toGridCoord(Car.playerCar.posX);
                                    int slotX = team.toFixedX(current.formationX);
                                    int slotY = team.toFixedX(current.formationY);
                                    int slotDir = team.rotateDirection(Unit.directionTo(slotX - current.posX, slotY - current.posY));
                                    // The slot direction blocks the return when it lies in 5 to 7
                                    // for direction 1, or in 1 to 3 for direction -1. In addition,
                                    // either the unit's column must be less than the ball's
                                    // (direction 1) or greater (direction -1), or the ball must
                                    // lie between the unit and its slot.
                                    if ((team.direction == 1 && slotDir <= 7 && slotDir >= 5
                                            || team.direction == -1 && slotDir <= 3 && slotDir >= 1)
                                            && (team.direction == 1 && unitCol < ballCol || team.direction == -1 && unitCol > ballCol
                                            || Engine.isBetween(Car.playerCar.posX, Car.playerCar.posY, current.posX,
                                            current.posY, slotX, slotY))) {
                                        team.holdPosition[unitIndex] = true;
                                        canMove = false;
                                    } else {
                                        int facingDir;
                                        int turn = Unit.directionDelta(facingDir = team.rotateDirection(current.facing), slotDir);
                                        // While attackFlags is set, a return needing a turn of two
                                        // or more direction steps is held back.
                                        if (team.attackFlags[unitIndex] != 0 && (turn >= 2 || turn <= -2)) {
                                            team.holdPosition[unitIndex] = true;
                                            canMove = false;
                                        } else {
                                            canMove = true;
                                        }
                                    }
                                } else {
                                    canMove = true;
                                }
                            }
                            if (canMove) {
                                unit.aiState = unit.baseState;
                                unit.gridX = unit.formationX;
                                unit.gridY = unit.formationY;
                                unit.targetX = toFixedY(unit.gridX);
                                unit.targetY = toFixedY(unit.gridY);
                                execute = true;
                            }
                        }
                    } else {
                        // In this branch aiState is forced back to baseState on every call, not
                        // only when a request is carried out. baseState 1 keeps its current
                        // target, and baseState 8 copies partnerIndex into markIndex.
                        unit.aiState = unit.baseState;
                        if (this.canAct[i]) {
                            execute = true;
                            if (unit.baseState != 1) {
                                unit.gridX = unit.formationX;
                                unit.gridY = unit.formationY;
                                unit.targetX = toFixedY(unit.gridX);
                                unit.targetY = toFixedY(unit.gridY);
                            }
                            if (unit.baseState == 8) {
                                unit.markIndex = unit.partnerIndex;
                            }
                        }
                    }
                    // canAct is cleared only when the request is carried out. A slot blocked by
                    // unitTimers or holdPosition keeps its request and is tested again on the next
                    // call.
                    if (execute) {
                        this.canAct[i] = false;
                    }
                    // Targets are clamped to X within ±135168 and Y within ±86016 (±528 and ±336
                    // after >> 8). User-controlled units, the send-home and focus branches, and
                    // skipped marked units bypass this.
                    unit.targetX = Engine.clamp(unit.targetX, -135168, 135168);
                    unit.targetY = Engine.clamp(unit.targetY, -86016, 86016);
                    // Slot 0 uses the states below only in phase 0 or a nonzero subPhase.
                    // Otherwise it goes through the shared switch like the other slots.
                    if (i == 0 && (phase == 0 || subPhase != 0)) {
                        // goalkeeper logic
                        int keeperBallDist = unit.ballDistance;
                        Unit keeper = unit;
                        BattleEngine team = this;
                        // Under gameMode 99, slot 0 gets this logic only while allOut is set.
                        if (Engine.gameMode != 99 || allOut) {
                            boolean inLine = false;
                            int absBallX = Math.abs(Car.playerCar.posX);
                            int interceptX = 0;
                            int interceptY = 0;
                            // inCurve means three things hold. The ball is past slot 0's X on its
                            // facing side (smaller X when facingLeft, larger otherwise). |Y| is
                            // below 9472. Car.state is none of 0, 1, 2, 9 and 10.
                            boolean inCurve = (team.facingLeft ? Car.playerCar.posX < keeper.posX : Car.playerCar.posX > keeper.posX)
                                    && Math.abs(Car.playerCar.posY) < 9472
                                    && Car.state != 0 && Car.state != 1 && Car.state != 2 && Car.state != 10 && Car.state != 9;
                            // interceptX and interceptY are computed only while nobody carries or
                            // dribbles. Otherwise both stay 0 and inLine stays false.
                            if (Unit.carrier == null && Unit.dribbler == null) {
                                interceptX = team.facingLeft ? -133120 : 133120;
                                // This branch leaves inLine false. So a ball whose target lies
                                // within ±edgeLimit, or that is not moving toward the facing side
                                // (velX >= 0 when facingLeft, <= 0 otherwise), never starts state
                                // 17.
                                if (Car.playerCar.targetX < edgeLimit && Car.playerCar.targetX > -edgeLimit
                                        || (team.facingLeft ? Car.playerCar.velX >= 0 : Car.playerCar.velX <= 0)) {
                                    interceptY = Car.playerCar.targetY;
                                } else {
                                    // The ternary tests targetX against 135168, or against -135168
                                    // when Car.state is 2 or 9 and facingLeft is set. The targetX
                                    // == posX alternative also keeps the interpolation below from
                                    // dividing by zero.
                                    if ((Car.state != 2 && Car.state != 9 || !team.facingLeft ? Car.playerCar.targetX == 135168
                                            : Car.playerCar.targetX == -135168)
                                            || Car.playerCar.targetX == Car.playerCar.posX) {
                                        interceptY = Car.playerCar.targetY;
                                    } else {
                                        // where the ball's path crosses the keeper's line
                                        interceptY = Car.playerCar.posY
                                                + (int) ((long) (Car.playerCar.targetY - Car.playerCar.posY) * (interceptX - Car.playerCar.posX)
                                                / (Car.playerCar.targetX - Car.playerCar.posX));
                                    }
                                    // inLine takes the result of the Y-window test alone, before
                                    // the rest of the condition runs. The remaining tests only
                                    // decide whether the intercept point becomes the ball's
                                    // current position. The window is ±9728, widened to the open
                                    // range ±21760 while Car.state is 2 or 9.
                                    if ((inLine = interceptY <= 9728 && interceptY >= -9728
                                            || (Car.state == 2 || Car.state == 9) && interceptY > -21760 && interceptY < 21760)
                                            && Car.trackDone && Car.state != 1 && Car.state != 2 && Car.state != 10 && Car.state != 9
                                            && absBallX > 119296) {
                                        interceptX = Car.playerCar.posX;
                                        interceptY = Car.playerCar.posY;
                                    }
                                }
                            }
                            // State 17 starts only under these conditions: the ball is inLine and
                            // owned by the other side, |X| lies strictly between edgeLimit and
                            // 135168, and it is phase 0 or a subPhase other than 0 and 3. Without
                            // allOut, it also needs a changed intercept point and slot 0 facing
                            // its homeDirection.
                            if (inLine && keeper.aiState != 17 && Unit.ballOwner.team.side != team.side && absBallX < 135168
                                    && absBallX > edgeLimit && (phase == 0 || subPhase != 0 && subPhase != 3)
                                    && (allOut || (keeper.targetX != interceptX || keeper.targetY != interceptY)
                                    && Unit.isFacing(keeper.facing, keeper.homeDirection))) {
                                keeper.aiState = 17;
                                keeper.targetX = interceptX;
                                keeper.targetY = interceptY;
                                team.clearQueue(0);
                            }
                            Unit nearest;
                            // Slot 0 switches to state 15 only under these conditions: it is its
                            // side's closest unit, the ball was not last touched by its own side,
                            // the ball's Y is within ±22912, and matchType is not 6. closestUnit
                            // is called only once the earlier tests pass.
                            if (!allOut && team.direction == -1 && keeper.aiState != 17 && Unit.carrier == null && Unit.dribbler == null
                                    && (Unit.lastToucher == null || Unit.lastToucher.team.side != team.side) && Car.state != 2
                                    && Car.state != 9 && (nearest = Unit.closestUnit(team.side, true)).index == 0
                                    && Car.playerCar.posY < 22912 && Car.playerCar.posY > -22912 && Engine.matchType != 6) {
                                Car rival = Unit.closestUnit(1 - team.side, false);
                                // The test point is the ball itself once Car.trackDone is set,
                                // else its target point. Slot 0 must be nearer to it than the
                                // closest rival by more than 3072: with slot 0 at 8000, the rival
                                // must be farther than 11072.
                                int refX = Car.trackDone ? Car.playerCar.posX : Car.playerCar.targetX;
                                int refY = Car.trackDone ? Car.playerCar.posY : Car.playerCar.targetY;
                                if (team.isInsideLeftZone(refX, refY)
                                        && Engine.distance(keeper.posX - refX, keeper.posY - refY) + 3072
                                        < Engine.distance(rival.posX - refX, rival.posY - refY)) {
                                    team.clearQueue(0);
                                    keeper.aiState = 15;
                                }
                            }
                            switch (keeper.aiState) {
                                case 14:
                                    if (Unit.carrier == null && Unit.dribbler == null) {
                                        if ((team.direction == -1 && team.isInsideLeftZone(Car.playerCar.posX, Car.playerCar.posY)
                                                && keeperBallDist < 17920 && team.isOnGround() || inCurve) && Engine.matchType != 6) {
                                            team.clearQueue(0);
                                            keeper.aiState = 15;
                                            break;
                                        }
                                    } else {
                                        if (Unit.carrier != null && keeper.canClaim) {
                                            team.clearQueue(0);
                                            Unit.carrier.aiState = 16;
                                            break;
                                        }
                                        if (team.direction == -1) {
                                            // goalDist is the ball's distance to (-135168, 0) when
                                            // facingLeft, else to (135168, 0). The limit scales
                                            // with speed: speed 512 gives 12288.
                                            int goalDist = Engine.distance(Car.playerCar.posX + (team.facingLeft ? 135168 : -135168),
                                                    Car.playerCar.posY);
                                            if (team.isInsideLeftZone(Car.playerCar.posX, Car.playerCar.posY)
                                                    && (keeperBallDist < 10240 || inCurve || goalDist < 24 * keeper.speed)
                                                    && Engine.matchType != 6) {
                                                team.clearQueue(0);
                                                keeper.aiState = 15;
                                                break;
                                            }
                                        }
                                    }
                                    // accumulatedTime is post-incremented before the test, so the
                                    // sixth call after a reset is the first that can re-queue.
                                    // moveTowardTarget is consulted only from then on, and the
                                    // count keeps rising while it returns false.
                                    if (team.accumulatedTime++ > 4L && team.moveTowardTarget() && Engine.matchType != 6) {
                                        team.clearQueue(0);
                                        team.enqueueCommand(0, 1, keeper.targetX, keeper.targetY, -1);
                                        team.enqueueCommand(0, 6, -1, -1, -1);
                                        team.accumulatedTime = 0L;
                                    }
                                    break;
                                case 15:
                                    if (Unit.carrier == null && Unit.dribbler == null) {
                                        // Slot 0 heads for the ball's current position when within
                                        // 10240 of it or when the ball's speed is below 2048.
                                        // Otherwise it heads for the ball's target point.
                                        boolean useBallPosition = keeper.ballDistance < 10240
                                                || Engine.distance(Car.playerCar.velX, Car.playerCar.velY) < 2048;
                                        int destX = Car.playerCar.targetX;
                                        int destY = Car.playerCar.targetY;
                                        if (useBallPosition) {
                                            destX = Car.playerCar.posX;
                                            destY = Car.playerCar.posY;
                                        }
                                        // Only the facing side is capped, at ±134912 (256 inside
                                        // ±135168). An X on the other side passes unchanged.
                                        if (team.facingLeft) {
                                            if (destX < -134912) {
                                                destX = -134912;
                                            }
                                        } else if (destX > 134912) {
                                            destX = 134912;
                                        }
                                        // While the ball is loose, the queue is cleared and the
                                        // move re-queued on every call, so the destination follows
                                        // the ball.
                                        team.clearQueue(0);
                                        team.enqueueCommand(0, 1, destX, destY, -1);
                                        break;
                                    }
                                    if (Unit.carrier != null && keeper.canClaim) {
                                        team.clearQueue(0);
                                        keeper.aiState = 16;
                                        break;
                                    }
                                    if (team.direction == -1) {
                                        team.clearQueue(0);
                                        int goalX = team.facingLeft ? -135168 : 135168;
                                        Unit attacker;
                                        // attackDir points from (goalX, 0) toward whichever unit
                                        // holds the ball. The loose-ball break above guarantees
                                        // carrier or dribbler is set here.
                                        int attackDir = Unit.directionTo((attacker = Unit.carrier != null ? Unit.carrier : Unit.dribbler).posX - goalX,
                                                attacker.posY);
                                        // An attacker facing exactly attackDir faces straight away
                                        // from (goalX, 0), and slot 0 falls back to state 14.
                                        if (attacker.facing == attackDir) {
                                            keeper.aiState = 14;
                                            team.accumulatedTime = 0L;
                                            break;
                                        }
                                        // In matchType 6, slot 0 moves only while mainTeam's slot
                                        // 0 is within 20480 of its spot.
                                        if (keeperBallDist >= 3072 && (Engine.matchType != 6
                                                || Engine.distance(team.toFixedX(mainTeam.units[0].spotX) - mainTeam.units[0].posX,
                                                team.toFixedX(mainTeam.units[0].spotY) - mainTeam.units[0].posY) <= 20480)) {
                                            if (keeperBallDist >= 10240 && !inCurve) {
                                                // (attackDir + 4) & 7 is the reverse of attackDir,
                                                // so the point lies 5120 from the ball toward
                                                // (goalX, 0).
                                                Unit.polarOffset(5120, attackDir + 4 & 7);
                                                team.enqueueCommand(0, 1, Car.playerCar.posX + Unit.offsetX,
                                                        Car.playerCar.posY + Unit.offsetY, -1);
                                                break;
                                            }
                                            team.enqueueCommand(0, 1, Car.playerCar.posX, Car.playerCar.posY, -1);
                                            break;
                                        }
                                        // Closer than 3072, slot 0 queues command 12 in matchType
                                        // 6 and command 7 otherwise.
                                        if (Engine.matchType == 6) {
                                            team.enqueueCommand(0, 12, -1, -1, -1);
                                            break;
                                        }
                                        team.enqueueCommand(0, 7, -1, -1, -1);
                                        break;
                                    }
                                    keeper.aiState = 14;
                                    team.accumulatedTime = 0L;
                                    break;
                                case 16:
                                    if (team.controlMode == 0 && keeper.userControlled) {
                                        break;
                                    }
                                    // && binds tighter than ||. While the race runs, slot 0 acts
                                    // on even holdTicks; from 48 holdTicks on, it acts on every
                                    // call, race over or not.
                                    if (!Car.raceEnded && (Unit.holdTicks & 1) == 0 || Unit.holdTicks >= 48) {
                                        team.clearQueue(0);
                                        int goalDir = team.facingLeft ? 2 : 6;
                                        if (Engine.matchType != 6 && Engine.matchType != 2) {
                                            boolean passed = false;
                                            // goalDir is 2 or 6, so goalDir - 1 to goalDir + 1
                                            // stays within 1 to 7 and needs no & 7 wrap. Mode 9 is
                                            // tried in all three directions before mode 6 straight
                                            // at goalDir.
                                            for (int dir = goalDir - 1; dir <= goalDir + 1; dir++) {
                                                if (keeper.tryPass(dir, 9)) {
                                                    passed = true;
                                                    break;
                                                }
                                            }
                                            if (!passed) {
                                                passed = keeper.tryPass(goalDir, 6);
                                            }
                                            // With no pass found, the receiver is the slot from
                                            // findEmptyIndex and the pass point is that slot's
                                            // current target.
                                            if (!passed) {
                                                Unit.passIndex = findEmptyIndex(team.side, 1, 10, 1);
                                                Unit.passX = team.units[Unit.passIndex].targetX;
                                                Unit.passY = team.units[Unit.passIndex].targetY;
                                            }
                                            // The receiver's queue is replaced with command 12 in
                                            // either case. After a successful tryPass, this uses
                                            // whatever Unit.passIndex then holds.
                                            team.clearQueue(Unit.passIndex);
                                            team.enqueueCommand(Unit.passIndex, 12, -1, -1, 1);
                                        } else {
                                            keeper.tryPass(goalDir, 3);
                                        }
                                        // Slot 0 turns to goalDir first only when it is more than
                                        // one direction step away.
                                        if (Math.abs(Unit.directionDelta(goalDir, keeper.facing)) > 1) {
                                            team.enqueueCommand(0, 6, -1, -1, goalDir);
                                        }
                                        team.enqueueCommand(0, 3, Unit.passX, Unit.passY, 5120);
                                    }
                                    if (Unit.carrier == null) {
                                        keeper.aiState = 14;
                                        team.accumulatedTime = 0L;
                                    }
                                    break;
                                case 17:
                                    if (keeper.action != 7) {
                                        boolean redirect = false;
                                        if (allOut) {
                                            redirect = true;
                                            Unit.kickX = team.facingLeft ? -135168 : 135168;
                                            // extraCount is static and is redrawn from -1 to 1
                                            // only in controlMode 1. Otherwise the value it
                                            // already holds picks the kick's Y: -10239, 10239 or
                                            // 0.
                                            if (team.controlMode == 1) {
                                                extraCount = Engine.randomRange(-1, 1);
                                            }
                                            if (extraCount == -1) {
                                                Unit.kickY = -10239;
                                            } else if (extraCount == 1) {
                                                Unit.kickY = 10239;
                                            } else {
                                                Unit.kickY = 0;
                                            }
                                            // In controlMode 1, kickZ is a random whole value from
                                            // 0 to 40 shifted left by 8. Otherwise it is 0 for a
                                            // ball below height 6144 and 10240 above.
                                            if (team.controlMode == 1) {
                                                Unit.kickZ = Engine.randomRange(0, 40) << 8;
                                            } else {
                                                Unit.kickZ = Car.playerCar.height < 6144 ? 0 : 10240;
                                            }
                                        } else {
                                            int pathIndex = -1;
                                            // Path samples are used only while the ball moves
                                            // toward the facing side.
                                            if (team.facingLeft ? Car.playerCar.velX < 0 : Car.playerCar.velX > 0) {
                                                // At most three samples from lapProgress are
                                                // scanned, never index 100 or beyond: lapProgress 98
                                                // scans 98 and 99 only. The first sample at or
                                                // beyond slot 0's X or ±135168, on the facing side,
                                                // becomes the kick point.
                                                int end = Math.min(100, Car.lapProgress + 3);
                                                for (int step = Car.lapProgress; step < end; step++) {
                                                    if (inLine && (team.facingLeft ? Car.pathX[step] <= -135168 || Car.pathX[step] <= keeper.posX
                                                            : Car.pathX[step] >= 135168 || Car.pathX[step] >= keeper.posX)) {
                                                        pathIndex = step;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (pathIndex >= 0) {
                                                if (pathIndex > 100) {
                                                    pathIndex = 100;
                                                }
                                                Unit.kickX = Car.pathX[pathIndex];
                                                Unit.kickY = Car.pathY[pathIndex];
                                                Unit.kickZ = Car.pathZ[pathIndex];
                                                redirect = true;
                                            }
                                        }
                                        // A kick point set above always ends in command 100 after
                                        // the queue is cleared.
                                        if (redirect) {
                                            team.clearQueue(0);
                                            team.enqueueCommand(0, 100, -1, -1, -1);
                                            break;
                                        }
                                        if (Unit.carrier != null) {
                                            if (keeper.canClaim) {
                                                team.clearQueue(0);
                                                keeper.aiState = 16;
                                                break;
                                            }
                                            keeper.aiState = 14;
                                            team.accumulatedTime = 0L;
                                            break;
                                        }
                                        // With attackFlags[0] clear and the ball inLine, slot 0
                                        // goes to a ball slower than 1800 inside the left zone.
                                        // Otherwise it goes back to its intercept point and queues
                                        // command 6. When not inLine, it returns to state 14.
                                        if (team.attackFlags[0] == 0) {
                                            if (inLine) {
                                                if (team.isInsideLeftZone(Car.playerCar.posX, Car.playerCar.posY)
                                                        && Engine.distance(Car.playerCar.velX, Car.playerCar.velY) < 1800) {
                                                    team.enqueueCommand(0, 1, Car.playerCar.posX, Car.playerCar.posY, -1);
                                                    break;
                                                }
                                                team.enqueueCommand(0, 1, keeper.targetX, keeper.targetY, -1);
                                                team.enqueueCommand(0, 6, -1, -1, -1);
                                                break;
                                            }
                                            keeper.aiState = 14;
                                            team.accumulatedTime = 0L;
                                            break;
                                        }
                                        // While attackFlags[0] is set, slot 0 goes for the ball
                                        // only if it touched it last, the ball's Y is within ±85
                                        // and its |X| is above 103936.
                                        if (Unit.lastToucher == keeper && Math.abs(Car.playerCar.posY) < 85 && absBallX > 103936) {
                                            team.clearQueue(0);
                                            team.enqueueCommand(0, 1, Car.playerCar.posX, Car.playerCar.posY, -1);
                                        }
                                    }
                                    break;
                                case 18:
                                    // In phase 4 up to subPhase 5, the queue is only cleared on
                                    // each call.
                                    if (phase == 4 && subPhase <= 5) {
                                        team.clearQueue(0);
                                        break;
                                    }
                                    if (team.attackFlags[0] == 0) {
                                        team.enqueueCommand(0, 1, keeper.targetX, keeper.targetY, -1);
                                        team.enqueueCommand(0, 6, -1, -1, -1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        switch (unit.aiState) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                            case 10:
                                // In phase 8, these states only have their queue emptied on each
                                // call.
                                if (phase == 8) {
                                    clearQueue(i);
                                    break;
                                }
                                // engageUnit runs only for direction -1 outside phase 3; a true
                                // result ends the case.
                                if (direction == -1 && phase != 3 && engageUnit(i)) {
                                    break;
                                }
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 1, unit.targetX, unit.targetY, -1);
                                    enqueueCommand(i, 6, -1, -1, -1);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    if (ballUnit != null) {
                                        if (direction == 1) {
                                            // These checks run only when Engine.frame is a
                                            // multiple of 8. A unit past column aimSnapX steps
                                            // back to column aimSnapX - 1 in its own row, and the
                                            // case ends even when that cell is off the board.
                                            if (toGridCoord(unit.posX) > this.aimSnapX && (Engine.frame & 7L) == 0L) {
                                                // unit is past the holding line: step back onto it
                                                if (isOnBoard(this.aimSnapX - 1, toGridCoord(unit.posY))) {
                                                    enqueueCommand(i, 1, toFixedY(this.aimSnapX - 1), toFixedY(toGridCoord(unit.posY)), -1);
                                                    enqueueCommand(i, 6, -1, -1, -1);
                                                }
                                                break;
                                            }
                                            if (unit.ballDistance <= 16384 && (Engine.frame & 7L) == 0L) {
                                                boolean leftSide = ballUnit.isOnLeftSide(unit.posX, unit.posY, ballUnit.facing);
                                                // Within 16384 of the ball, the unit shifts one cell
                                                // sideways from the holder's rotated facing. The
                                                // shift is +2 direction steps when isOnLeftSide is
                                                // true and -2 otherwise, wrapped with & 7.
                                                int sideDir = rotateDirection(ballUnit.facing) + (leftSide ? 2 : -2) & 7;
                                                if (isOnBoard(toGridCoord(unit.posX) + directionOffsets[sideDir + 2],
                                                        toGridCoord(unit.posY) + directionOffsets[sideDir])) {
                                                    enqueueCommand(i, 1, toFixedY(toGridCoord(unit.posX) + directionOffsets[sideDir + 2]),
                                                            toFixedY(toGridCoord(unit.posY) + directionOffsets[sideDir]), -1);
                                                    enqueueCommand(i, 6, -1, -1, -1);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // With the ball loose, only command 6 is queued.
                                    enqueueCommand(i, 6, -1, -1, -1);
                                }
                                break;
                            case 1:
                                // Under controlMode 0, case 1 queues nothing.
                                if (controlMode != 0) {
                                    // This branch always ends the case, whether or not
                                    // attackFlags[i] allows new commands.
                                    if (!running && (unit.isInMode(4) || unit.isFree())) {
                                        if (attackFlags[i] == 0) {
                                            // patience is set to 10, except while Car.state is 1
                                            // or 10, where it is 5.
                                            if (Car.state != 1 && Car.state != 10) {
                                                patience = 10;
                                            } else {
                                                patience = 5;
                                            }
                                            int choice = pickAction(unit);
                                            int actionDist = Engine.distance(actionScores[choice][2] - unit.posX,
                                                    actionScores[choice][3] - unit.posY);
                                            clearQueue(i);
                                            int style = 0;
                                            if (actionScores[choice][0] != 1) {
                                                // The roll runs from 0 to 9. Rolls 0 to 4 give style
                                                // 0; 5 to 7 give 0 when already facing the target,
                                                // else 1; 8 and 9 give style 2. Kind 1 skips the
                                                // roll and keeps style 0.
                                                int roll = Engine.randomRange(0, 9);
                                                // While Car.state is 1 or 10 and the last toucher is
                                                // not slot 0, the roll is forced to 9. That gives
                                                // style 2 unless it is downgraded below.
                                                if ((Car.state == 1 || Car.state == 10) && Unit.lastToucher != null
                                                        && Unit.lastToucher.index != 0) {
                                                    roll = 9;
                                                }
                                                if (roll <= 4) {
                                                    style = 0;
                                                } else if (roll <= 7) {
                                                    if (Unit.directionTo(actionScores[choice][2] - unit.posX,
                                                            actionScores[choice][3] - unit.posY) == unit.facing) {
                                                        style = 0;
                                                    } else {
                                                        style = 1;
                                                    }
                                                } else {
                                                    style = 2;
                                                    // Style 2 becomes style 1 for kind 5 always. For
                                                    // kinds 3, 4 and 10000 it does so when the target is
                                                    // more than 65536 away (256 after >> 8).
                                                    if (actionScores[choice][0] == 5 || (actionScores[choice][0] == 4
                                                            || actionScores[choice][0] == 3 || actionScores[choice][0] == 10000)
                                                            && actionDist > 65536) {
                                                        style = 1;
                                                    }
                                                }
                                            }
                                            // Style 1 queues command 9 before the action. For kind
                                            // 10000, command 9 aims at X 135168 when facingLeft,
                                            // else -135168, with Y 0. Style 2 queues command 13
                                            // after command 10 or 11 instead of before.
                                            if (style == 1) {
                                                if (actionScores[choice][0] == 10000) {
                                                    enqueueCommand(i, 9, facingLeft ? 135168 : -135168, 0, -1);
                                                } else {
                                                    enqueueCommand(i, 9, actionScores[choice][2], actionScores[choice][3], -1);
                                                }
                                            }
                                            if (style != 2) {
                                                enqueueCommand(i, 13, -1, -1, -1);
                                            }
                                            switch (actionScores[choice][0]) {
                                                // Kind 1 empties the queue again, removing the
                                                // command 13 queued just above.
                                                case 1:
                                                    clearQueue(i);
                                                    break;
                                                case 3:
                                                    if (style != 2) {
                                                        enqueueCommand(i, 3, actionScores[choice][2], actionScores[choice][3], -1);
                                                        break;
                                                    }
                                                    enqueueCommand(i, 10, actionScores[choice][2], actionScores[choice][3], -1);
                                                    enqueueCommand(i, 13, -1, -1, -1);
                                                    break;
                                                case 4:
                                                    if (style != 2) {
                                                        enqueueCommand(i, 2, actionScores[choice][2], actionScores[choice][3], -1);
                                                        break;
                                                    }
                                                    enqueueCommand(i, 10, actionScores[choice][2], actionScores[choice][3], -1);
                                                    enqueueCommand(i, 13, -1, -1, -1);
                                                    break;
                                                case 5:
                                                    enqueueCommand(i, 1, actionScores[choice][2], actionScores[choice][3], -1);
                                                    break;
                                                case 10000:
                                                    if (style != 2) {
                                                        enqueueCommand(i, 4, -1, -1, Engine.randomRange(0, 11776));
                                                        break;
                                                    }
                                                    enqueueCommand(i, 11, -1, -1, -1);
                                                    enqueueCommand(i, 13, -1, -1, -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                    // Without a run, the unit may first queue command 12 with
                                    // power times Engine.pickWeighted(4, 2, 1). It then moves with
                                    // speed argument 1 above difficulty 0, or -1 at difficulty 0.
                                    // During a run it only turns toward (faceX, faceY), and only
                                    // when not already facing it.
                                    if (execute) {
                                        clearQueue(i);
                                        if (!running) {
                                            if (direction == -1 && Engine.difficulty < 4 && unit.engaged && Unit.dribbler == null
                                                    && Unit.lastToucher != null && (unit.flags & 0x20) == 0
                                                    && (Car.state == 0 || Unit.lastToucher.index == 0)) {
                                                enqueueCommand(i, 12, -1, -1, unit.power * Engine.pickWeighted(4, 2, 1));
                                            }
                                            enqueueCommand(i, 1, unit.targetX, unit.targetY, Engine.difficulty > 0 ? 1 : -1);
                                            break;
                                        }
                                        int faceDir = Unit.directionTo(faceX - unit.posX, faceY - unit.posY);
                                        if (Unit.directionDelta(unit.facing, faceDir) != 0) {
                                            enqueueCommand(i, 6, -1, -1, faceDir);
                                        }
                                        break;
                                    }
                                    // A run is first costed at normal speed plus runCostBias. If
                                    // that exceeds runBudget, sprintSpeed is used and speedMode
                                    // becomes 0. A cost below the budget means wait, a cost equal
                                    // to runBudget starts the run, and a cost still above it
                                    // abandons the run.
                                    if (running && attackFlags[i] == 0) {
                                        int speedMode = -1;
                                        int cost;
                                        if ((cost = Unit.travelCost(unit.speed, unit.posX, unit.posY, runX, this.runY) + runCostBias) > runBudget) {
                                            cost = Unit.travelCost(unit.sprintSpeed, unit.posX, unit.posY, runX, this.runY) + runCostBias;
                                            speedMode = 0;
                                        }
                                        // Waiting takes one off runBudget and sets attackFlags[i].
                                        // Later calls then reach the running-only branch below,
                                        // which also lowers the budget by one per call. Example:
                                        // cost 18 against budget 20 lowers the budget to 19 here.
                                        if (cost < runBudget) {
                                            runBudget--;
                                            // cellMap holds one block of 16 ints per slot, and i
                                            // << 4 is the first entry of slot i's block. For
                                            // example, slot 3 writes cellMap[48].
                                            this.cellMap[i << 4] = -1;
                                            attackFlags[i] = 1;
                                            break;
                                        }
                                        clearQueue(i);
                                        if (cost == runBudget) {
                                            enqueueCommand(i, 1, runX, this.runY, speedMode);
                                        } else {
                                            // Even at sprintSpeed the run point cannot be met
                                            // within the budget, so the run is dropped. The unit
                                            // heads for the ball's target, and running and runStep
                                            // are reset.
                                            enqueueCommand(i, 1, Car.playerCar.targetX, Car.playerCar.targetY, 1);
                                            running = false;
                                            runStep = 0;
                                        }
                                        // When this side is attackingSide and the unit stands in
                                        // the other instance's left zone, command 11 is queued.
                                        // Otherwise the unit tries a pass in direction 2
                                        // (facingLeft) or 6, and command 10 goes to Unit.passX,
                                        // Unit.passY.
                                        if (side == attackingSide && instances[1 - side].isInsideLeftZone(unit.posX, unit.posY)) {
                                            enqueueCommand(i, 11, -1, -1, -1);
                                        } else {
                                            // passMode is 3 when the ball was last touched by the
                                            // other side, else 0.
                                            int passMode = 0;
                                            if (Unit.lastToucher != null && Unit.lastToucher.team.side != side) {
                                                passMode = 3;
                                            }
                                            unit.tryPass(facingLeft ? 2 : 6, passMode);
                                            enqueueCommand(i, 10, Unit.passX, Unit.passY, -1);
                                        }
                                        enqueueCommand(i, 13, -1, -1, -1);
                                        break;
                                    }
                                    // While a run waits with attackFlags[i] set, each call lowers
                                    // runBudget by one.
                                    if (running) {
                                        runBudget--;
                                        break;
                                    }
                                    // When not running, the unit keeps its current orders in one
                                    // situation: the ball is moving, the track is not done, and
                                    // the unit is not the dribbler while no opponent dribbles.
                                    // Otherwise it heads straight for the ball.
                                    if (Unit.dribbler != unit && (Unit.dribbler == null || Unit.dribbler.team.side == side)
                                            && (Car.playerCar.velX != 0 || Car.playerCar.velY != 0) && !Car.trackDone) {
                                        break;
                                    }
                                    clearQueue(i);
                                    enqueueCommand(i, 1, Car.playerCar.posX, Car.playerCar.posY, Engine.difficulty > 0 ? 1 : -1);
                                }
                                break;
                            case 5:
                                // A new action is picked only outside controlMode 0.
                                // attackFlags[i] must be 0, or 1 with the first entry of the
                                // slot's cellMap block at 1 and the unit settled.
                                if (controlMode != 0 && (attackFlags[i] == 0
                                        || attackFlags[i] == 1 && this.cellMap[i << 4] == 1 && unit.isSettled())) {
                                    int choice = pickAction(unit);
                                    // patience drops only when three things hold: the pick is kind
                                    // 5, the unit's column is below aimSnapX - 1, and patience is
                                    // at most 5. Any other pick resets it to 5, so a 10 set in
                                    // case 1 becomes 5 here. Kind 1 then adds one.
                                    if (actionScores[choice][0] == 5 && toGridCoord(unit.posX) < this.aimSnapX - 1 && patience <= 5) {
                                        patience--;
                                    } else {
                                        patience = 5;
                                    }
                                    if (actionScores[choice][0] == 1) {
                                        patience++;
                                    }
                                    switch (actionScores[choice][0]) {
                                        case 1:
                                            enqueueCommand(i, 12, -1, -1, 5);
                                            break;
                                        case 3:
                                            enqueueCommand(i, 3, actionScores[choice][2], actionScores[choice][3], -1);
                                            break;
                                        case 4:
                                            enqueueCommand(i, 2, actionScores[choice][2], actionScores[choice][3], -1);
                                            break;
                                        case 5:
                                            // Kind 5 queues command 5 to passTarget when one is
                                            // set (not -1) and the unit's action is 0 or 1.
                                            // Otherwise it moves to the chosen point.
                                            if (passTarget != -1 && (unit.action == 1 || unit.action == 0)) {
                                                enqueueCommand(i, 5, -1, -1, passTarget);
                                                break;
                                            }
                                            enqueueCommand(i, 1, actionScores[choice][2], actionScores[choice][3], -1);
                                            break;
                                        case 10000:
                                            enqueueCommand(i, 4, -1, -1, Engine.randomRange(0, 11776));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 7:
                                // Case 7 runs only in phase 0; under direction -1, only when
                                // engageUnit does not take the unit.
                                if (phase == 0 && (direction != -1 || !engageUnit(i))) {
                                    // attackCooldown is one field for the whole team. It is reset
                                    // by any carried-out request and by a holder inside the left
                                    // zone, and counts up on other calls.
                                    if (execute) {
                                        clearQueue(i);
                                        attackCooldown = 0;
                                    } else {
                                        attackCooldown++;
                                    }
                                    // Beyond 100 (after >> 8), the unit approaches via
                                    // computeTargetPos mode 1. Closer in, it uses mode 0 or a
                                    // chase. The chase needs difficulty above 0, nonzero
                                    // tackleSkill and a moving holder.
                                    int distance = unit.ballDistance >> 8;
                                    if (attackFlags[i] == 0) {
                                        if (distance > 100) {
                                            computeTargetPos(ballUnit.index, 1);
                                            enqueueCommand(i, 1, aimPixelX, aimPixelY, -1);
                                            enqueueCommand(i, 6, -1, -1, -1);
                                            break;
                                        }
                                        if (Engine.difficulty > 0 && unit.tackleSkill != 0 && (ballUnit.velX != 0 || ballUnit.velY != 0)) {
                                            unit.chase(ballUnit.index);
                                        } else {
                                            computeTargetPos(ballUnit.index, 0);
                                            enqueueCommand(i, 1, aimPixelX, aimPixelY, -1);
                                        }
                                        if (isInsideLeftZone(ballUnit.posX, ballUnit.posY)) {
                                            attackCooldown = 0;
                                            if (ballUnit.action == 4) {
                                                if (distance <= 7680) {
                                                    enqueueCommand(i, 6, -1, -1, -1);
                                                    enqueueCommand(i, 8, -1, -1, -1);
                                                    break;
                                                }
                                                aimUnit(i);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 8:
                                // Case 8 is left alone in two situations: engageUnit takes the
                                // unit under direction -1, or the ball is loose and the other side
                                // has no marked unit.
                                if (direction == -1 && engageUnit(i) || ballUnit == null && Unit.markedUnits[1 - side] == null) {
                                    break;
                                }
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 1, unit.targetX, unit.targetY, -1);
                                    enqueueCommand(i, 6, -1, -1, -1);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    // markIndex indexes battleState.units. Marking the holder
                                    // gives mode 0 once its column is below -5, else mode 1.
                                    // Another marked unit gets mode 1 at column -11 or less with
                                    // |row| below 5, else mode 2.
                                    if (ballUnit != null && unit.markIndex == ballUnit.index) {
                                        if (toGridCoord(ballUnit.posX) < -5) {
                                            computeTargetPos(unit.markIndex, 0);
                                        } else {
                                            computeTargetPos(unit.markIndex, 1);
                                        }
                                    } else if (toGridCoord(battleState.units[unit.markIndex].posX) <= -11
                                            && Math.abs(toGridCoord(battleState.units[unit.markIndex].posY)) < 5) {
                                        computeTargetPos(unit.markIndex, 1);
                                    } else {
                                        computeTargetPos(unit.markIndex, 2);
                                    }
                                    // Speed argument 1 is used when the holder is the dribbler,
                                    // else -1.
                                    enqueueCommand(i, 1, aimPixelX, aimPixelY, ballUnit == Unit.dribbler ? 1 : -1);
                                    enqueueCommand(i, 6, -1, -1, -1);
                                }
                                break;
                            case 9:
                                if (execute) {
                                    clearQueue(i);
                                }
                                break;
                            case 11:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 6, -1, -1, -1);
                                }
                                break;
                            case 12:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 12, -1, -1, Engine.randomRange(15, 25));
                                    enqueueCommand(i, 1, unit.targetX, unit.targetY, -1);
                                }
                                break;
                            case 13:
                                if (execute) {
                                    clearQueue(i);
                                    Unit partner = battleState.units[unit.partnerIndex];
                                    // (partner.facing + 4) & 7 is the reverse of the partner's
                                    // facing, so the point lies 6144 behind the partner.
                                    Unit.polarOffset(6144, partner.facing + 4 & 7);
                                    enqueueCommand(i, 1, partner.posX + Unit.offsetX, partner.posY + Unit.offsetY, 0);
                                    enqueueCommand(i, 6, -1, -1, unit.homeDirection);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    Unit partner;
                                    int oldCol = (partner = battleState.units[unit.partnerIndex]).formationX;
                                    int oldRow = partner.formationY;
                                    int oldTargetX = partner.targetX;
                                    int oldTargetY = partner.targetY;
                                    // tryPlaceUnit may move the partner to another formation cell.
                                    // The partner's canAct in battleState is raised when its cell
                                    // changed. It is also raised when the cell is unchanged but
                                    // the recomputed target lies more than 7680 from the old one.
                                    tryPlaceUnit(partner.index, partner.gridX, partner.gridY, false);
                                    if (partner.formationX == oldCol && partner.formationY == oldRow) {
                                        partner.targetX = toFixedX(oldCol);
                                        partner.targetY = toFixedX(oldRow);
                                        if (Engine.distance(oldTargetX - partner.targetX, oldTargetY - partner.targetY) > 7680) {
                                            battleState.canAct[partner.index] = true;
                                        }
                                    } else {
                                        battleState.canAct[partner.index] = true;
                                    }
                                    // The unit re-follows only once it has drifted more than 3840
                                    // from the partner.
                                    if (Engine.distance(unit.posX - partner.posX, unit.posY - partner.posY) > 3840) {
                                        Unit.polarOffset(6144, partner.facing + 4 & 7);
                                        enqueueCommand(i, 1, partner.posX + Unit.offsetX, partner.posY + Unit.offsetY, 0);
                                        enqueueCommand(i, 6, -1, -1, unit.homeDirection);
                                    }
                                }
                                break;
                            case 19:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 6, -1, -1, -1);
                                }
                                // setPose(0) is applied on every call in state 19, not only when a
                                // request is carried out.
                                unit.setPose(0);
                                break;
                            case 20:
                                if (execute) {
                                    clearQueue(i);
                                    // A unit beyond X ±135168 first walks back to that X at its
                                    // own Y with speed argument 0. Inside that range it queues
                                    // command 12 instead.
                                    if (unit.posX > 135168) {
                                        enqueueCommand(i, 1, 135168, unit.posY, 0);
                                    } else if (unit.posX < -135168) {
                                        enqueueCommand(i, 1, -135168, unit.posY, 0);
                                    } else {
                                        enqueueCommand(i, 12, -1, -1, Engine.randomRange(10, 20));
                                    }
                                    // A target with |Y >> 8| below 160 is replaced by row 8 or -8,
                                    // chosen at random.
                                    if (Math.abs(unit.targetY >> 8) < 160) {
                                        unit.targetY = toFixedY(Engine.randomRange(0, 1) == 0 ? 8 : -8);
                                    }
                                    // aiDelay 5 sends command 200 with the target point, and 0
                                    // sends a plain move. Any other value sends a move followed by
                                    // command 200 with 2.
                                    if (aiDelay == 5) {
                                        enqueueCommand(i, 200, unit.targetX, unit.targetY, 1);
                                    } else if (aiDelay == 0) {
                                        enqueueCommand(i, 1, unit.targetX, unit.targetY, 1);
                                    } else {
                                        enqueueCommand(i, 1, unit.targetX, unit.targetY, 1);
                                        enqueueCommand(i, 200, -1, -1, 2);
                                    }
                                    // Slot 0 in action 8 is switched to 11 at once, in both action
                                    // and nextAction.
                                    if (i == 0 && unit.action == 8) {
                                        unit.nextAction = 11;
                                        unit.action = 11;
                                    }
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    enqueueCommand(i, 200, -1, -1, aiChoice);
                                }
                                break;
                            case 21:
                                if (execute) {
                                    clearQueue(i);
                                    if (unit.posX > 135168) {
                                        enqueueCommand(i, 1, 135168, unit.posY, 0);
                                    } else if (unit.posX < -135168) {
                                        enqueueCommand(i, 1, -135168, unit.posY, 0);
                                    } else {
                                        enqueueCommand(i, 12, -1, -1, Engine.randomRange(10, 20));
                                    }
                                    enqueueCommand(i, 1, unit.targetX, unit.targetY, -1);
                                    enqueueCommand(i, 200, -1, -1, 2);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    // The look direction follows the last toucher only when it is
                                    // on this side.
                                    if (Unit.lastToucher != null && Unit.lastToucher.team.side == side) {
                                        unit.lookDirection = Unit.directionTo(Unit.lastToucher.posX - unit.posX,
                                                Unit.lastToucher.posY - unit.posY);
                                    }
                                    enqueueCommand(i, 200, -1, -1, 2);
                                }
                                break;
                            case 22:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 12, -1, -1, Engine.randomRange(15, 35));
                                    int roll;
                                    // Rolls 0 to 4 queue command 200 with 5; rolls 5 to 9 queue it
                                    // with 6.
                                    if ((roll = Engine.randomRange(0, 9)) < 5) {
                                        enqueueCommand(i, 200, -1, -1, 5);
                                    } else {
                                        enqueueCommand(i, 200, -1, -1, 6);
                                    }
                                    // In phase 1, slot 0 moves to its target only when
                                    // moveTowardTarget returns true. Other slots walk to their
                                    // laneX column, keeping their current Y.
                                    if (phase == 1) {
                                        if (i == 0) {
                                            if (moveTowardTarget()) {
                                                enqueueCommand(i, 1, unit.targetX, unit.targetY, -1);
                                            }
                                            break;
                                        }
                                        enqueueCommand(i, 1, toFixedX(unit.laneX), unit.posY, -1);
                                    }
                                }
                                break;
                            case 24:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 12, -1, -1, Engine.randomRange(15, 45));
                                    if (Engine.randomBool()) {
                                        // On a random half of requests, command 200 is queued
                                        // based on actionCount against battleState's. Higher
                                        // queues it with 2; lower queues it with 5 or 6 at random;
                                        // equal queues nothing.
                                        if (actionCount > battleState.actionCount) {
                                            enqueueCommand(i, 200, -1, -1, 2);
                                        } else if (actionCount < battleState.actionCount) {
                                            if (Engine.randomRange(0, 1) == 0) {
                                                enqueueCommand(i, 200, -1, -1, 6);
                                            } else {
                                                enqueueCommand(i, 200, -1, -1, 5);
                                            }
                                        }
                                    }
                                    enqueueCommand(i, 1, unit.targetX, unit.targetY, -1);
                                }
                                break;
                            case 25:
                                if (execute) {
                                    clearQueue(i);
                                    // Lower slots wait longer. Slot 10 gets 1 * (6 or 7) + 107 =
                                    // 113 or 114; slot 1 gets 10 * (6 or 7) + 107 = 167 or 177.
                                    enqueueCommand(i, 12, -1, -1, (11 - i) * Engine.randomRange(6, 7) + 107);
                                    int ownSide = side;
                                    int idle = idleState;
                                    // Both points are whole values shifted left by 8; for example,
                                    // -518 << 8 = -132608. The Y depends on whether side equals
                                    // idleState.
                                    enqueueCommand(i, 1, -518 << 8, (side == idleState ? -331 : -321) << 8, -1);
                                    // The shift applies to the whole product, so X is ±2560 (10 <<
                                    // 8), negative when side equals idleState. -75776 is -296 <<
                                    // 8.
                                    enqueueCommand(i, 1, 10 * (side == idleState ? -1 : 1) << 8, -75776, -1);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    // X is ((12 - index) * 10) << 8 with its sign set by side.
                                    // Index 1 gives 28160 and index 10 gives 5120, both negated
                                    // when side equals idleState.
                                    enqueueCommand(i, 1, (12 - unit.index) * 10 * (side == idleState ? -1 : 1) << 8, -75776, -1);
                                    enqueueCommand(i, 6, -1, -1, Unit.directionTo(computeTargetLevel(unit) - unit.posX,
                                            toFixedX(unit.spotY) - unit.posY));
                                    enqueueCommand(i, 200, -1, 500, 18);
                                }
                                break;
                            case 26:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 200, -1, -1, 11);
                                }
                                break;
                            case 27:
                                if (execute) {
                                    clearQueue(i);
                                    int lineY = -75776;
                                    if (side == idleState) {
                                        enqueueCommand(i, 1, (unit.index - 12) * 10 << 8, lineY, -1);
                                    } else {
                                        // The non-idle side first passes through (0, lineY + 2560)
                                        // = (0, -73216). Its X is (12 - index) * 10 << 8, the
                                        // mirror of the idle side's (index - 12) * 10 << 8.
                                        enqueueCommand(i, 1, 0, lineY + 2560, -1);
                                        enqueueCommand(i, 1, (12 - unit.index) * 10 << 8, lineY, -1);
                                    }
                                    enqueueCommand(i, 200, -1, 250 + Engine.randomRange(-10, 10), 18);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    int spotX = computeTargetLevel(unit);
                                    int spotY = toFixedX(unit.spotY);
                                    // Realignment is queued only when the unit is more than 1024
                                    // from its spot: face the spot, walk there, then face (0, 0).
                                    if (Engine.distance(spotX - unit.posX, spotY - unit.posY) > 1024) {
                                        enqueueCommand(i, 6, -1, -1, Unit.directionTo(spotX - unit.posX, spotY - unit.posY));
                                        enqueueCommand(i, 1, spotX, spotY, -1);
                                        enqueueCommand(i, 6, -1, -1, Unit.directionTo(0 - unit.posX, 0 - unit.posY));
                                    }
                                }
                                break;
                            case 31:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 12, -1, -1, 3);
                                    enqueueCommand(i, 200, -1, -1, 2);
                                    enqueueCommand(i, 1, 0, 0, -1);
                                }
                                break;
                            case 32:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 12, -1, -1, 3);
                                    if (Engine.randomRange(0, 9) < 5) {
                                        enqueueCommand(i, 200, -1, -1, 5);
                                        break;
                                    }
                                    enqueueCommand(i, 200, -1, -1, 6);
                                }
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
