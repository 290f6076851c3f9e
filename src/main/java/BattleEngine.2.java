/**
 * AI controller for the units of one side of a battle. The other side's
 * controller is reached through {@link #instances}.
 */
public final class BattleEngine {

    public static BattleEngine[] instances;
    public static BattleEngine active;

    public boolean hasMoved;
    public int side;
    public int offset;
    public static int actionSide;
    private int anchorX;
    private int anchorY;
    public static int aimPixelX;
    public static int aimPixelY;
    public static int endIndex;
    public static long frameTime;
    static Unit trackedUnit;

    // target point written by computeTarget()
    public static int offsetX;
    public static int offsetY;

    protected int[] cellMap = new int[176]; // 16 entries per unit

    private int[] attackFlags = new int[11];

    public static int phase = -1;
    public static int activeTeams;
    private static int activeSide2;

    private static int bestScore = 0;

    private static int[][] attackTable = new int[10][3];


    /**
     * Gives unit myIdx its next orders against the current leader. Returns true
     * when an order was issued or when there is no leader at all.
     */
    private boolean engageUnit(int myIdx) {
        Unit me = units[myIdx];
        // Pick the target leader
        Unit enemy;
        if (Unit.leaderA != null)
            enemy = Unit.leaderA;
        else if (Unit.leaderB != null)
            enemy = Unit.leaderB;
        else
            return true;

        // Only in phase 0, against the other side, while the race is running
        if (phase != 0 || enemy.owner.side == me.owner.side || Car.raceEnded) {
            return false;
        }

        // A standing leaderA turns towards this unit when it comes close
        if (Unit.leaderA != null
                && Unit.leaderA.unitIndex != 0
                && me.dist <= 5120
                && Unit.leaderA.velX == 0
                && Unit.leaderA.velY == 0) {
            int relDir = Unit.directionTo(Unit.leaderA.posX - me.posX, Unit.leaderA.posY - me.posY);
            if (Unit.leaderA.unitIndex != 0
                    && Unit.leaderA.typeId == 0
                    && relDir != Unit.leaderA.facing
                    && Engine.clock >= Unit.leaderA.nextFire) {
                // Limits leaderA to one turn every 10 clock ticks.
                Unit.leaderA.nextFire = Engine.clock + 10;
                Unit.leaderA.turnTo(relDir);
            }
        }

        // Standing enemy within reach: move up to it and attack
        if (Unit.turnCount > 10 && me.dist < 7680 && enemy.velX == 0 && enemy.velY == 0) {
            // Each unit owns 16 cellMap entries, so unit 3 reads index 48; a value of 12 there
            // clears its attack flag so a new attack can be ordered.
            if (attackFlags[myIdx] != 0 && cellMap[myIdx << 4] == 12) {
                attackFlags[myIdx] = 0;
            }
            if (attackFlags[myIdx] == 0) {
                computeTarget(myIdx, enemy.unitIndex);
                // The move is queued only beyond 3328; the attack order is queued either way.
                if (me.dist > 3328) {
                    enqueueCommand(myIdx, 1, offsetX, offsetY, 1);
                }
                enqueueCommand(myIdx, 7, -1, -1, -1);
                return true;
            }
        } else {
            // Already in close range?
            if (me.dist <= me.range + 1280 << 1) {
                if (me.mode == 3 && (toGridCoord(me.posX) > maxRange || Unit.isBehind(me.dir, enemy.facing))) {
                    return false;
                }
                if (me.dist <= Math.max(me.range, 6400)) {
                    attackFlags[myIdx] = 0;
                    if (enemy.unitIndex != 0) {
                        enqueueCommand(myIdx, 12, -1, -1, Engine.randomRange(4, 2, 0));
                    }
                    if (toGridCoord(enemy.posX) < Engine.randomRange(-5, -2, 0) || me.state == 7) {
                        aimUnit(myIdx);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void aimUnit(int myIdx) {
        // Aim at chosen enemy, or at the player car's last safe position
        if (Unit.leaderA != null) {
            computeTarget(myIdx, Unit.leaderA.unitIndex);
        } else if (Unit.leaderB != null) {
            computeTarget(myIdx, Unit.leaderB.unitIndex);
        } else {
            offsetX = Car.playerCar.lastSafeX;
            offsetY = Car.playerCar.lastSafeY;
        }
        // Passes -1 instead of 1 when controlMode is nonzero on levels up to 1.
        enqueueCommand(myIdx, 1, offsetX, offsetY,
                controlMode != 0 && Engine.level <= 1 ? -1 : 1);
    }

    /**
     * Puts units within panicRadius of the player car into state 7; on low
     * levels only a limited number of them.
     */
    public final void flagFleeingUnits(int panicRadius) {
        int fleeing = 0;
        // Index 0 is never flagged.
        for (int i = 1; i < 11; i++) {
            Unit u = units[i];
            if (!u.dead && !u.stuck && u.kind != 1) {
                int d = Engine.approxDistance(u.posX - Car.playerCar.worldX, u.posY - Car.playerCar.worldY);
                if (d < panicRadius) {
                    if (u.state != 7) {
                        // On levels up to 2, once the count reaches a random cap, further units
                        // are not flagged; stage 40 always allows at least 3.
                        if (Engine.level <= 2
                                && fleeing >= Engine.randomRange(0, 1, 2)
                                && (stageId != 40 || fleeing >= 3)) {
                            continue;
                        }
                        attackFlags[i] = 0;
                        u.state = 7;
                    }
                    // Units already in state 7 also count towards the cap.
                    fleeing++;
                }
            }
        }
    }

    /** Helper: compute target position relative to unit facing & enemy. */
    public final void computeTarget(int myIdx, int enemyIdx) {
        Unit me = units[myIdx];
        // The enemy comes from the other controller, so side must be 0 or 1.
        Unit enemy = instances[1 - side].units[enemyIdx];
        if (enemy.typeId == 13) {
            Unit.computeOffset(5120, enemy.facing);
            offsetX += enemy.posX + Unit.offsetX;
            offsetY += enemy.posY + Unit.offsetY;
            return;
        }
        // Addition binds tighter than &, so this is (dir + 4) & 7, the opposite of the unit's
        // 8-way direction; dir 6 gives 2.
        int relDir = Unit.angleDelta(me.dir + 4 & 7, enemy.facing);
        int leadSpeed;
        if (-1 <= relDir && relDir <= 1) {
            leadSpeed = 5;
        } else if (-2 <= relDir && relDir <= 2) {
            leadSpeed = 6;
        } else {
            leadSpeed = 7;
        }
        if (Unit.leaderB != null && enemy == Unit.leaderB) {
            leadSpeed <<= 1;
        }
        // The target leads the enemy by its velocity; velX 3 with leadSpeed 6 aims 18 ahead, and
        // 36 ahead for leaderB.
        offsetX = enemy.posX + enemy.velX * leadSpeed;
        offsetY = enemy.posY + enemy.velY * leadSpeed;
        if (Unit.isBehind(me.dir, enemy.facing)) {
            // Take whichever side offset lies closer to this unit
            Unit.computeOffset(3328, enemy.facing + 2 + 8 & 7);
            int px = Unit.offsetX;
            int py = Unit.offsetY;
            Unit.computeOffset(3328, enemy.facing - 2 + 8 & 7);
            // ma measures the (facing - 2) side and mb the (facing + 2) side; on a tie the (facing
            // - 2) side is kept.
            int ma = Math.abs(me.posX - Unit.offsetX - offsetX) + Math.abs(me.posY - Unit.offsetY - offsetY);
            int mb = Math.abs(me.posX - px - offsetX) + Math.abs(me.posY - py - offsetY);
            if (ma > mb) {
                Unit.offsetX = px;
                Unit.offsetY = py;
            }
        } else {
            Unit.computeOffset(1280, enemy.facing);
        }
        offsetX += Unit.offsetX;
        offsetY += Unit.offsetY;
    }

    private int[] pathBuffer = new int[20];
    public Unit[] units = new Unit[11];
    public int maxRange;
    public static int stageId;
    public static boolean cameraLocked;
    public static long bestTime;
    public static int turnCount = 1;



    private int[] unitTimers = new int[1 + 10];

    private static int[/*op*/][/*slot*/] actionScores = new int[5][4];
    private boolean facingLeft;

    public static int activeState = 1;
    public boolean needsRefresh;
    private static int lastWave;
    public int controlMode;

}
