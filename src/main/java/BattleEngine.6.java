/**
 * Holds one army's units and formation state. The static fields are shared by both armies, and
 * instances is indexed by side.
 */
public final class BattleEngine {
  public static BattleEngine[] instances;
  public static BattleEngine currentArmy;
  public static BattleEngine active;
  public boolean facingLeft;
  public static int enemyArmy = 0;
  public static int playerArmy = 1;
  /**
   * Slot 0 is skipped by layout and move selection; slots 1 to 10 are placed on the field.
   */
  public Unit[] units = new Unit[11];
  public Unit anchor;
  public int side;
  public int controlType;
  public int idleDirection = -1;
  public int facingDir;
  public int layoutOffset;
  public int layoutBack;
  public int selectedSlot = -1;
  public static int tickCount;
  private static final int[] directionOffsets = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
  private byte[] formationData = new byte[693];
  private static byte[] sharedBuffer = new byte[21];
  private byte[] slotData = new byte[44];
  public static int savedX;
  public static int savedY;
  public static int savedDir;
  public boolean[] unitFlags = new boolean[11];
  private static int[][] zoneTable = new int[5][4];
  private boolean locked;
  private static int[][] pathTable = new int[10][3];
  private static int roundIndex = 0;
  private int aggression = 5;
  private int cursorX;
  public static long frameTime;
  private static boolean hasFlag;
  public static int aimPixelX;
  public static int aimPixelY;
  static Unit focusUnit;
  protected int[] cellMap = new int[176];
  private int[] attackFlags = new int[11];
  private static boolean sideChanged;
  private static int lastHolderX;
  private static int lastHolderY;
  private static int lastCamX;
  private static int lastCamY;
  private static boolean isDirty;
  private static int idleTicks;
  private static int holderSide = 2;
  private static int prevHolderSide = 2;
  public int leftFlank;
  public int maxRange;
  public static int phase = -1;
  public static int lastPhase = -1;
  private static boolean isBusy;
  public static int actionSide;
  private static BattleEngine actionSideRef;
  protected static Unit activeUnit;
  private static int actionX;
  private static int actionY;
  public static int aiLevel;
  private static int defaultDifficulty = aiLevel;
  private static int fallbackDifficulty = aiLevel;
  public static int phaseTimer;
  private static boolean alertMode;
  private static boolean aimLeft;
  private static boolean aimRight;
  public static int bonusA;
  public static int maxYSmart;
  public static boolean cameraLocked;
  public static boolean allOut;
  public static int actionCounter;
  public static int aimAngle;
  public static long phaseStartTime;
  private static boolean hasSelection = false;
  private static Unit aiTarget = null;
  public static boolean animating = false;
  public static int animFrame = 0;
  public static boolean autoMove;
  public static Unit primaryTarget = null;
  public static Unit leftPiece = null;
  public static int stageId;
  public static long stageStartTime;
  private static int stageTimer;
  public static boolean alertRaised;
  private static boolean comboTriggered = false;
  public static byte eventKind;
  public static boolean comboA = false;
  public static boolean comboB = false;
  public static boolean comboC = false;
  private static int comboTimer;
  static boolean comboD;

  /**
   * Hands control to a unit of this side. With isCar, the nearest eligible unit always takes it.
   */
  public final void issueMoves(boolean isCar)
  {
    if (allOut || Game.mode == 99) {
      return;
    }

    if (isCar) {
      hasFlag = false;
    }

    boolean flag = false;
    int defminX = 0, defminY = 0;
    if (Unit.holder == null || Unit.selected == null) {
      defminX = Match.playerCar.targetX;
      defminY = Match.playerCar.targetY;
      if (Unit.challenger != null && Unit.challenger.team.side == side) {
        Unit.challenger.takeControl();
        hasFlag = true;
      }
      else if (Unit.markers[side] != null && (Unit.selected == null || Unit.selected != Unit.passTarget)) {
        Unit.markers[side].takeControl();
        hasFlag = true;
      }
      else if (hasFlag) {
        flag = true;
      }
    }
    else {
      if (idleDirection == -1) {
        byte ADJUST = 6;
        // directionOffsets only holds -1, 0 and 1, so the point sits 8192 units left of, on, or
        // right of the holder.
        defminX = Unit.holder.worldX
            + (directionOffsets[rotateDirection(ADJUST)] << 13);
        defminY = Unit.holder.worldY;
        if (phase == 0 && hasFlag) {
          int gap = Game.magnitude(Unit.selected.worldX - defminX, Unit.selected.worldY - defminY) >> 8;
          if (gap > 88) {
            flag = true;
          }

        }
      }
    }

    // Outside the isCar path a change happens only when hasFlag and flag are both set.
    if (!isCar && (!hasFlag || !flag))
      return;

    if (isCar || Unit.selected == null || Unit.selected != Unit.passTarget) {
      int bestDist = 334848;
      // If every slot is skipped, slot 1 is still used.
      int bestSlot = 1;
      for (int slot = 1; slot < 11; slot++) {
        Unit unit = units[slot];
        if (unit.action == 11 || unit.nextAction == 11 || unit.status != 0
            || (isCar && unit.excluded)) {
          continue;
        }
        int dist = Game.distance(unit.worldX - defminX, unit.worldY - defminY);
        if (bestDist > dist) {
          bestDist = dist;
          bestSlot = slot;
          // Breaks on the first unit under 24576 rather than the nearest one.
          if (hasFlag && flag && bestDist < 24576) {
            break;
          }
        }
      }

      if (isCar) {
        units[bestSlot].takeControl();
        frameTime = Game.frameCount;
        if (phase == 0) {
          if (Unit.holder != null) {
            units[bestSlot].follow(Unit.holder.number);
          }
          else if (Unit.challenger != null) {
            units[bestSlot].follow(Unit.challenger.number);
          }
          else {
            units[bestSlot].mode = 1;
          }
        }
      }
      else if (hasFlag && (Unit.selected == null
          || (flag && bestDist < 24576))) {
        units[bestSlot].takeControl();
      }
    }
  }

  private boolean findNearestTarget(
      Unit unit, int actionClass, int maxRadius, int InitialMinDist, int initialBestTarget)
  {
    int originX = unit.worldX;
    int originY = unit.worldY;
    int minDist = 334848;
    int bestTarget = 0;
    int maxDelta = maxRadius >> 1;
    int offsetX = 0, offsetY = 0;
    // search the directions on both sides of actionClass, nearest first
    for (int step = 0; step <= maxDelta; step++) {
      int dist;
      // The sum is masked to 0..7, so actionClass 7 with step 2 probes direction 1.
      if (unit.probe(actionClass + step & 7, InitialMinDist)
          && (dist = Game.distance(Unit.foundX - originX, Unit.foundY - originY)) < minDist) {
        minDist = dist;
        bestTarget = Unit.foundIndex;
        offsetX = Unit.foundX;
        offsetY = Unit.foundY;
        // Stops at the first hit closer than initialBestTarget, so a nearer hit in a later
        // direction is not sought.
        if (minDist < initialBestTarget) {
          break;
        }
      }
      // Step 0 is probed only once, since both sides would name the same direction.
      if (step == 0
          || !unit.probe(actionClass - step + 8 & 7, InitialMinDist)
          || (dist = Game.distance(Unit.foundX - originX, Unit.foundY - originY)) >= minDist) {
        continue;
      }
      minDist = dist;
      bestTarget = Unit.foundIndex;
      offsetX = Unit.foundX;
      offsetY = Unit.foundY;
      if (minDist < initialBestTarget)
      {
        break;
      }
    }

    // 334848 means no hit; focusUnit and the aim point then keep their old values.
    if (minDist < 334848) {
      focusUnit = this.units[bestTarget];
      aimPixelX = offsetX;
      aimPixelY = offsetY;
    }

    return minDist < 334848;
  }

  private void clearQueues() {
    for (int i = 0; i < 11; i++) {
      attackFlags[i] = 0;
    }
    // 11 blocks of 16 cover all 176 entries of cellMap.
    for (int i = 0; i < 11 * 16; i++) {
      cellMap[i] = 0;
    }
  }

  /**
   * Each unit owns a block of 16 entries; the first entry holds -1 and commands follow in groups of four.
   */
  private void enqueueCommand(int unitIndex, int commandType, int param1, int param2,
                                int param3) {
    int commandCount = attackFlags[unitIndex];
    if (commandCount == 0) {
      cellMap[unitIndex * 16] = -1;
      commandCount = 1;
    }
    attackFlags[unitIndex] = commandCount + 1;
    // The header sits at entry 0, so the first command lands at +4; unit 2's first command fills
    // cellMap[36..39]. A block of 16 leaves room for three commands.
    int commandOffset = unitIndex * 16 + (commandCount << 2);
    cellMap[commandOffset] = commandType;
    cellMap[commandOffset + 1] = param1;
    cellMap[commandOffset + 2] = param2;
    cellMap[commandOffset + 3] = param3;
  }

  private void clearQueue(int unitIndex) {
    // Only the count is reset. The header is rewritten on the next enqueue and old entries get
    // overwritten.
    attackFlags[unitIndex] = 0;
  }

  public static void refreshSides() {
    if (Unit.holder == null) {
      // 2 stands for no holder, so a change to or from no holder also counts as a side change.
      holderSide = 2;
    }
    else {
      holderSide = Unit.holder.team.side;
    }
    // 记录上一次的所属阵营
    sideChanged = holderSide != prevHolderSide;
    prevHolderSide = holderSide;

    if (sideChanged
        || (stageId == 40 && Game.scenario == 6)) {
      if (holderSide == 2) {
        lastCamX = Match.playerCar.targetX;
        lastCamY = Match.playerCar.targetY;
      }
      else {
        Game.leftAttacking = holderSide == 0;
        // The holding side switches to the attacking layout (idleDirection 1) and the other side
        // to the defending one.
        instances[holderSide].idleDirection = 1;
        instances[1 - holderSide].idleDirection = -1;
        lastHolderX = Unit.holder.worldX;
        lastHolderY = Unit.holder.worldY;
      }
    }

    if (phase != 0) {
      // Outside phase 0 the acting side decides the layouts instead of the holder.
      instances[actionSide].idleDirection = 1;
      instances[1 - actionSide].idleDirection = -1;
    }

    // 每 8 帧重新摆阵
    if ((Game.frameCount & 7L) == 0L) {
      if (!Match.raceEnded && phase != 4) {
        currentArmy.layoutUnits(currentArmy.toGridCoord(Match.playerCar.worldX));
        active.layoutUnits(active.toGridCoord(Match.playerCar.worldX));
      }
      else {
        currentArmy.layoutUnits(0);
        active.layoutUnits(0);
      }
    }

    isDirty = false;
    // A refresh is forced when the holding side changes, while busy, or once every 60 frames in
    // phase 0 with nobody holding.
    if (!sideChanged
        && !isBusy
        && (holderSide != 2 || phase != 0
            || Game.frameCount % 60L != 0L)) {
      if (phase == 0) {
        if (Unit.holder != null) {
          // Only a move of 128 or more after the shift, on either axis, counts. The reference
          // point is updated only then.
          int moveX = Unit.holder.worldX - lastHolderX >> 8;
          int moveY = Unit.holder.worldY - lastHolderY >> 8;
          moveX = moveX < 0 ? -moveX : moveX;
          moveY = moveY < 0 ? -moveY : moveY;
          if (isDirty = moveX >= 128 || moveY >= 128) {
            lastHolderX = Unit.holder.worldX;
            lastHolderY = Unit.holder.worldY;
          }
        }
        else if (lastCamX != Match.playerCar.targetX
            || lastCamY != Match.playerCar.targetY) {
          isDirty = true;
          lastCamX = Match.playerCar.targetX;
          lastCamY = Match.playerCar.targetY;
        }
      }
    }
    else {
      isDirty = true;
    }

    // The idle limit is 30 ticks in phase 0 and 120 elsewhere; outside phase 0 it applies only
    // while aiLevel is not 0.
    if (phase != 4 && idleTicks > (phase == 0 ? 30 : 120)
        && (phase == 0 || aiLevel != 0)) {
      // 空闲时间过长，更新我方阵势。
      isDirty = true;
    }

    idleTicks = isDirty ? 0 : idleTicks + 1;
    int lineX = Match.playerCar.worldX;
    for (int teamIndex = 0; teamIndex < 2; teamIndex++) {

      BattleEngine obj = instances[teamIndex];
      for (int slot = 0; slot < 11; slot++) {
        Unit unit1 = obj.units[slot];
        if (unit1.status == 0) {
          if (slot != 0) {
            int unitX = unit1.worldX;
            // lineX ends at the unit furthest toward the side named by the opposing army's
            // facingLeft. Slot 0 is left out.
            if (instances[1 - teamIndex].facingLeft ? unitX > lineX : unitX < lineX) {
              lineX = unitX;
            }
          }
          int dx = Match.playerCar.worldX - unit1.worldX;
          int dy = Match.playerCar.worldY - unit1.worldY;
          unit1.ballDirection = Unit.directionTo(dx, dy);
          unit1.ballDistance = Game.distance(dx, dy);
          unit1.ballChecked = false;
        }
      }

      // Each army's cursor comes from the other army's extreme unit.
      instances[1 - teamIndex].cursorX = instances[1 - teamIndex]
          .toGridCoord(lineX);
    }
  }

  /**
   * Sets homeX and homeY for slots 1 to 10 from the cursor, using the attacking layout when
   * idleDirection is 1.
   */
  private void layoutUnits(int targetCursorX) {
    // Shift binds looser than plus, so this is (skillLevel - 2) >> 1; skillLevel 7 gives 2.
    int forwardShift = controlType == 0 ? 3 + (Game.skillLevel - 5) >> 1 : 3;
    int backShift = controlType == 0 ? 5 - Game.difficulty >> 1 : 0;
    int adjust = 0;
    for (int index = 1; index < 11; index++) {
      Unit unit = this.units[index];
      if (unit.status != 0) {
        continue;
      }

      if (this.idleDirection == 1) {
        // Clamping keeps the blend at or below frontX, and the clamped cursor stays in force for
        // the remaining slots.
        if (targetCursorX > leftFlank) {
          targetCursorX = leftFlank;
        }

        // Linear blend from backX at cursor -16 to frontX at cursor leftFlank. With backX 0,
        // frontX 20, leftFlank 16 and cursor 0 the result is 20 * 16 / 32 = 10. leftFlank must not
        // be -16.
        unit.homeX = unit.backX + (unit.frontX - unit.backX)
            * (targetCursorX - -16) / (leftFlank - -16);
        if (Match.raceEnded || phase == 4) {
          if (unit.role == 2) {
            unit.homeX -= 5;
          }
          else if (unit.role == 1) {
            unit.homeX -= 3;
          }
          else if (unit.role == 3) {
            unit.homeX -= 7;
          }
        }
        else {
          unit.homeX += forwardShift;
        }
        unit.homeY = units[index].baseY;
      }
      else {
        if (unit.role == 1 && targetCursorX <= unit.backX + 3
            && targetCursorX < -8) {
          unit.homeX = targetCursorX < -13 ? targetCursorX : targetCursorX - 3;
          // adjust only ever decreases and carries over to later slots, so units placed after a
          // pulled-back role-1 unit are shifted back by the same amount.
          adjust = adjust > targetCursorX - unit.backX - 3 ? targetCursorX - unit.backX - 3 : adjust;
        }
        else {
          if (targetCursorX < -8) {
            if (targetCursorX < maxRange) {
              targetCursorX = maxRange;
            }
          }
          else if (targetCursorX < maxRange + 1) {
            targetCursorX = maxRange + 1;
          }
          // Blend from backX at cursor maxRange up to frontX at cursor 16, plus adjust. maxRange
          // must stay below 16.
          unit.homeX = unit.frontX
              - (unit.frontX - unit.backX) * (16 - targetCursorX) / (16 - maxRange)
              + adjust;
        }

        unit.homeX += backShift;
        if (unit.role == 3 && unit.homeX > 0) {
          unit.homeX >>= 1;
        }

        if (unit.role == 3) {
          unit.homeY = unit.baseY;
        }
        else if (unit.role == 1) {
          unit.homeY = targetCursorX < -8 ? (unit.baseY << 1) / 3
              : unit.baseY * 3 >> 2;
        }
        else {
          unit.homeY = unit.baseY * 3 >> 2;
        }
      }
    }

  }

  public final boolean isOnGround() {
    return Unit.getPlayer(this.side, true).number == 0
        && Match.playerCar.worldY < 22912 && Match.playerCar.worldY > -22912;
  }

  /**
   * Moves the anchor's target along the line from its home point toward playerCar;
   * returns whether the target changed.
   */
  private boolean moveTowardTarget()
  {
    // The home point lies on the line at ±134912, on the side given by facingLeft.
    int tgtX = facingLeft ? -134912 : 134912;
    int oldL = anchor.targetX;
    int oldM = anchor.targetY;
    int atkX, atkY;
    // In states 1, 2, 9 and 10 the car's target point is followed instead of its position.
    if (Match.state != 1 && Match.state != 2
        && Match.state != 10 && Match.state != 9) {
      atkX = Match.playerCar.worldX;
      atkY = Match.playerCar.worldY;
    }
    else {
      atkX = Match.playerCar.targetX;
      atkY = Match.playerCar.targetY;
    }
    int dx = atkX - tgtX;
    int dy = atkY;
    int absDx = Math.abs(dx);
    Math.abs(dy);
    int dist = Game.distance(dx, dy);
    int speed;
    if (isInsideLeftZone(Match.playerCar.worldX, Match.playerCar.worldY)
        && isOnGround()) {
      absDx = Game.clamp(absDx, 24576, 33792);
      // Speed runs from 50 to 70 over the clamped range; absDx 29184 gives 50 + 4608 * 20 / 9216 =
      // 60.
      speed = 50 + ((absDx - 24576) * 20 / 9216);
    }
    else {
      absDx = Game.clamp(absDx, 16384, 196608);
      // Speed runs from 32 to 64; absDx 106496 gives 32 + (90112 << 5) / 180224 = 48.
      speed = 32 + ((absDx - 16384) << 5) / 180224;
    }

    // Scales the direction from the home point to the attack point by speed. dist is zero only
    // when the attack point is exactly (tgtX, 0), which would divide by zero.
    int offsetX = (speed * dx) / dist;
    int offsetY = (speed * dy) / dist;
    // The offset is shifted left by 8 to match world units.
    anchor.targetX = tgtX + (offsetX << 8);
    anchor.targetY = 0 + (offsetY << 8);
    if (facingLeft) {
      // Keeps the target 1792 units inside the line at tgtX.
      if (anchor.targetX < -133120) {
        anchor.targetX = -133120;
      }
    }
    else {
      if (anchor.targetX > 133120) {
        anchor.targetX = 133120;
      }
    }
    if (anchor.targetY < -7424) {
      anchor.targetY = -7424;
    }
    if (anchor.targetY > 7424) {
      anchor.targetY = 7424;
    }

    return anchor.targetX != oldL || anchor.targetY != oldM;
  }

  /**
   * Starts the animation that switches aiLevel to the given value.
   */
  private static void startAnimation(int nextPhase) {
    // Keeps the old level in defaultDifficulty. aiLevel itself changes only when advanceAnimation
    // reaches frame 8.
    defaultDifficulty = aiLevel;
    fallbackDifficulty = nextPhase;
    animFrame = 0;
    animating = true;
  }

  /**
   * Advances the animation; the new aiLevel applies at frame 8 and the animation ends at frame 16.
   */
  public static void advanceAnimation() {
    if (animFrame == 8)
      aiLevel = fallbackDifficulty;
    if (animFrame == 16) {
      phaseTimer = 0;
      animating = false;
    }
    animFrame++;
  }

  /**
   * Returns the slot of the active unit of the given team picked by aimAngle.
   */
  private static int nthActiveSlot(int actionClass) {
    int nthActive = 0;
    for (int slot = 0; slot < 11; slot++) {
      if (instances[actionClass].units[slot].status == 0) {
        nthActive++;
      }
    }

    // Counts back from the last active unit by aimAngle / 2. Adding nthActive keeps the dividend
    // non-negative while aimAngle / 2 stays below the count. With 11 active units, aimAngle 0
    // gives index 10 and aimAngle 2 gives 9. At least one unit must be active, or the modulo
    // throws.
    nthActive = (nthActive - 1 - (aimAngle >> 1) + nthActive) % nthActive;
    int counter = 0;
    int slot;
    for (slot = 0; slot < 11; slot++) {
      if (instances[actionClass].units[slot].status == 0) {
        if (nthActive == counter) {
          return slot;
        }

        counter++;
      }
    }

    return slot;
  }

  /**
   * Switches to a new phase for the given side and sets up the state for it.
   */
  public static void handleAction(int action, int actionClass, int posX, int posY) {
    Game.random(0, 3);
    if (Game.scenario == 2) {
      // In scenario 2, every action except 4 credited to side 1 moves to side 0; for actions 5 and
      // 8 the X position is mirrored too.
      if (actionClass == 1 && action != 4) {
        actionClass = 0;
        if (action == 5 || action == 8) {
          posX = -posX;
        }
      }
    }

    if (Game.scenario == 6 && action != 2) {
      if ((stageId == 11 && (eventKind == 3 && comboA || eventKind == 2) && comboB
          || stageId == 29 && comboB) && actionClass == 1
          && (action == 1 || action == 10 && stageId == 11 && comboD
              || stageId == 29 && comboD && alertRaised)) {
        comboTriggered = true;
        actionClass = 0;
        if (eventKind == 3) {
          actionClass = 1;
        }
        if (stageId != 29)
        {
          comboD = false;
        }
      }
      else {
        actionClass = 0;
        comboD = false;
      }
      comboA = false;
      comboB = false;
      if (stageId == 29) {
        comboTriggered = true;
      }
      // Scenario 6 drops the position and turns every action except 10 into 1. Action 10 also
      // becomes 1 once comboTriggered is set.
      posX = posY = 0;
      if (action == 10 && !comboTriggered) {
        action = 10;
      }
      else {
        action = 1;
      }
    }

    hasSelection = false;
    if (action == 9 && Game.isMultiplayer() && Game.scenario != 3 && Game.isHost()) {
      if (Game.mode == 99) {
        if (aimAngle % 2 == 0) {
          // Even aimAngle picks a unit through nthActiveSlot; odd aimAngle picks the anchor.
          aiTarget = currentArmy.units[nthActiveSlot(0)];
        }
        else {
          aiTarget = currentArmy.anchor;
        }
      }
      else {
        aiTarget = Unit.selected;
      }
      hasSelection = true;
    }

    if (action == 9) {
      Unit.kickTime = 0L;
    }
    if (action == 5) {
      Game.showBanner(actionClass, 2);
    }
    else if (action == 7 || action == 6) {
      if (primaryTarget == null || activeUnit == null
          || primaryTarget.team.side != activeUnit.team.side) {
        Game.showBanner(actionClass, 3);
      }
    }
    phase = action;
    actionSide = actionClass;
    actionSideRef = instances[actionClass];
    actionX = posX;
    actionY = posY;
    if (action == 1) {
      resetCounters();
      autoMove = false;
      Unit.challenger = null;
      focusUnit = null;
    }
    if (action == 7 || action == 6) {
      actionX = Game.clamp(posX, -133888, 133888);
      actionY = Game.clamp(posY, -84736, 84736);
      // The test uses posX before clamping. A position past 103936 toward the facing side is
      // pulled back to that line.
      if (actionSideRef.facingLeft && posX < -103936
          || (!actionSideRef.facingLeft && posX > 103936)) {
        actionX = actionSideRef.facingLeft ? -103936 : 103936;
      }
    }
    if (action == 2) {
      aiLevel = 4;
    }
    else {
      aiLevel = 0;
    }
    phaseTimer = 0;
    alertMode = action != 8;

    aimLeft = action != 1 && action != 2
        && action != 3 && action != 8;
    aimRight = (action == 8 || action == 7) && Unit.holder != null && Unit.holder.canShoot();
    if (Unit.holder != null && (action == 7 || action == 6)) {
      // The holder is released before Unit.resetAll runs.
      Game.release(false, Unit.holder, false);
    }
    Unit.resetAll();
    currentArmy.engaged = false;
    active.engaged = false;
    bonusA = 0;
    maxYSmart = 0;
    cameraLocked = actionSideRef.controlType == 1 && (
        phase == 5
        || phase == 3
        || phase == 6
        || phase == 7
        || phase == 4);
    allOut = phase == 8;
    actionCounter = 0;
    Game.paused = false;
    if (action == 9) {
      if (Game.mode == 1 || Game.mode == 3) {
        Game.playTune(4);
      }
      if (Game.mode == 2 || Game.mode == 4) {
        Game.playTune(3);
      }
    }

    buildLabel(action);
    if (phase <= 9 && Game.broadcasting) {
      // A multiplayer result (phase 9) is not broadcast.
      if (Game.isMultiplayer() && phase == 9) {
        return;
      }
      // 广播消息
      Game.broadcastPending = true;
      Game.broadcast();
    }
  }

  /** Builds the message text for the given phase. */
  private static void buildLabel(int action) {
    int outcome = 0;
    Game.clearMessage();
    switch (action) {
      case 3: {
        Game.messageId = 320;
        // Each case draws one id in its range, and the top id of the range is replaced by
        // formatStatus(); here 320 gives the text and 321 the status.
        if ((Game.messageId = 320 + Game.random(0, 1)) == 321) {
          Game.message = formatStatus();
        }
        else {
          Game.message = Game.text(Game.messageId);
        }

        break; }
      case 4: {
        Game.messageId = 319;
        if ((Game.messageId = 319 + Game.random(0, 1)) == 320) {
          Game.message = formatStatus();
        }
        else {
          Game.message = Game.text(Game.messageId);
        }

        break; }
      case 5: {
        Game.messageId = 316;
        if ((Game.messageId = 316 + Game.random(0, 3)) == 319) {
          Game.message = formatStatus();
        }
        else {
          Game.message = Game.text(Game.messageId);
          if (Game.messageId == 317) {
            Game.message = Game.replace(Game.message, '-', Game.teamNames[actionSide]);
          }
        }

        break; }
      case 6: {
        Game.messageId = 321;
        if ((Game.messageId = 321 + Game.random(0, 1)) == 322) {
          Game.message = formatStatus();
        }
        else {
          // leftPiece must be set for action 6.
          Game.message = Game.format(Game.messageId, '~',
              Game.playerNames[leftPiece.team.side][leftPiece.number]);
        }

        break; }
      case 7: {
        Game.messageId = 322;
        if ((Game.messageId = 322 + Game.random(0, 4)) == 326) {
          Game.message = formatStatus();
        }
        else {
          Game.message = Game.text(Game.messageId);
        }

        break; }
      case 9:
        switch (Game.mode) {
          case 1:
            outcome = 0;
            break;
          case 2:
            outcome = Game.isMultiplayer() ? (currentArmy.actionCount != active.actionCount ? 1 : 2) : 3;
            break;
          case 3:
            outcome = 4;
            break;
          case 4:
            outcome = Game.isMultiplayer() ? (currentArmy.actionCount != active.actionCount ? 1 : 2) : 5;
            break;
          case 99:
            outcome = (currentArmy.actionCount != active.actionCount ? 6 : 2);
            break;
          case 100:
            outcome = 7;
            break;
          default:
            break;
        }
        // The final id is 340 + outcome; outcome 6 uses 346.
        Game.messageId = 340;
        if (outcome == 1 || outcome == 6) {
          // Index 0 is used when currentArmy has more actions.
          Game.message = Game.format(
              Game.messageId + outcome,
              '~',
              Game.teamNames[(currentArmy.actionCount > active.actionCount ? 0 : 1)]);
        }
        if (outcome == 0 || outcome == 2) {
          Game.message = Game.replace(Game.replace(
              Game.format(Game.messageId + outcome, '~', Game.teamNames[0]),
              '*', Game.teamNames[1]), '#',
              (new StringBuffer()).append("").append(currentArmy.actionCount).append("-").append(active.actionCount).toString());
        }
        if (outcome == 3 || outcome == 4 || outcome == 5) {
          Game.message = Game.text(Game.messageId + outcome);
        }
        if (outcome == 7) {
          // Here index 0 is used when currentArmy has fewer actions.
          Game.message = Game.format(Game.messageId + outcome,
              '~',
              Game.teamNames[(currentArmy.actionCount < active.actionCount ? 0 : 1)]);
        }
        break;
      case 11:
        if ((Game.messageId = 314 + Game.random(0, 1)) == 314) {
          Game.message = Game.replace(Game.message = Game.replace(Game.message = Game.replaceNumber(Game.message = Game.formatNumber(314,
              '#', 312 + Game.random(0, 1)), '~', 114 + Game.venueIndex),
              '*', Game.teamNames[0]), '*', Game.teamNames[1]);
        }
        else {
          Game.message = Game.replace(315, '-', Game.teamNames[0]);
          Game.message = Game.replace(Game.message, '*', Game.teamNames[1]);
        }
        break;
      default:
        break;
    }
    // Only action 11 keeps its message id; all others end at -1.
    if (action != 11) {
      Game.messageId = -1;
    }
  }

}
