/**
 * A football player (Car.createCar makes 22 of them plus leadRacer, the referee). Besides the
 * lookup, spacing and direction helpers used during play, it runs the commands BattleEngine's
 * dispatcher pops (isDone tells when the next may start), moves through Car's velX/velY and
 * updatePhysics with an 8-way facing, plays the ball through Car's protected statics, keeps the
 * possession and last-toucher statics that Car.updatePhysics reads to award restarts, and reads
 * the user's keys for the controlled player.
 */
public class Unit extends Car {

	// Output pair of setVelocity and setVelocityTo; each call overwrites it, so it is read at once.
	public static int stepDx;
	public static int stepDy;
	// The unit with the ball at its feet (or in a keeper's hands), and the unit that knocked the
	// ball ahead with a dribble step or a flick and is running after it.
	public static Unit holder;
	public static Unit dribbler;
	// Touch history. Car.updatePhysics gives a restart against holder, else lastToucher;
	// GameRenderer.recordGoal credits goalScorer, lastToucher, previousToucher and assistProvider.
	public static Unit lastToucher;
	public static Unit previousToucher;
	public static Unit ballOwner;
	public static Unit goalScorer;
	public static Unit assistProvider;
	// The user's player and its slot; the career player the radar follows.
	public static Unit controlled;
	public static int controlledIndex;
	public static Unit trackedPlayer;
	public static int trackedIndex = -1;
	// The receiver of the pass in flight, the unit that reaches the loose ball first, and per side
	// the unit contesting the ball and the last kicker.
	public static Unit passTarget;
	public static Unit challenger;
	public static Unit[] selectedUnits = new Unit[2];
	public static Unit[] anchors = new Unit[2];
	// Probe output of tryPass: the point to play the ball to and the receiver's slot.
	public static int passX;
	public static int passY;
	public static int passIndex;
	// Shot window of activePlayer: the goal-line span a shot may end in (the goal mouth is
	// -9472..9472) and a quality from 0 to 10.
	public static Unit activePlayer;
	public static int spreadMin;
	public static int spreadMax;
	public static int rangeStep;
	// Point a keeper dives to on command 100.
	public static int kickX;
	public static int kickY;
	public static int kickZ;
	// Kick input of the user: 0 none, 1 kick now, 2 pass charged with #, 3 shot charged with 0.
	// power runs 0..12 (+2 a frame while the key is held), powerMarker is the suggested power.
	public static int kickState;
	public static int power;
	public static int powerMarker;
	public static int barVisibleUntil;
	// Frames the holder has had the ball, time of the last kick, a roll redrawn every frame.
	public static int holdTicks;
	public static long kickTime;
	public static int roll;
	// While set, the ball does not follow its path (a keeper holds it).
	public static boolean suspended;
	// Frames since the user's player last changed or the last pass was made.
	public static int turnCounter;
	// Alternates while the holder runs, so the ball is drawn one pixel higher every other step.
	public static boolean flip;
	public static int subOutSlot;
	// Direction given by the arrow keys for each user, -1 for none.
	public static int[] arrowDir = {-1, -1};
	public static int markerMinY;
	public static int markerMaxY;
	public static final int keeperRole = 1728;
	private static int startMode;
	private static boolean humanOrder;
	private static final int[] DIR_X = {0, 1, 1, 1, 0, -1, -1, -1};
	private static final int[] DIR_Y = {-1, -1, 0, 1, 1, 1, 0, -1};
	// First animation segment of each action; the 8 segments that follow are the 8 facings.
	private static final int[] ACTION_SEGMENTS = {0, 8, 0, 16, 16, 56, 48, 32, 40, 24, 0, 0, 0, 8, 48, 56};

	public BattleEngine team;
	public BattleEngine rivalEngine;
	public int slot;
	// 0 on the pitch; 1 sent off.
	public int status;
	// Formation line: 0 keeper, 1 defence, 2 midfield, 3 attack.
	public int group;
	public int scale;
	// Formation record cell, and the back and front ends of its blend.
	public int slotX;
	public int slotY;
	public int backX;
	public int frontX;
	// Home cell from the layout, current cell, cell assigned by the layout, cell last acted on.
	public int homeX;
	public int homeY;
	public int screenCol;
	public int screenRow;
	public int formationX;
	public int formationY;
	public int curX;
	public int curY;
	// Role from the layout, last frame's role, and the role the AI ran this frame.
	public int mode;
	public int prevMode;
	public int aiState;
	// Opponent slot assigned to mark, the one being marked, and the slot the mark is held on.
	public int partnerIndex;
	public int markIndex;
	public int markSlot;
	public int busyTicks;
	public int targetIndex;
	public int attackSlot;
	public int idleTime;
	public boolean userControlled;
	public boolean engaged;
	public boolean breakaway;
	// A keeper holding the ball in its hands.
	public boolean canClaim;
	public boolean ballChecked;
	public boolean placed;
	public boolean urgent;
	public boolean readyToMove = true;
	public int ballDistance;
	public int ballDirection;
	// Action: 0 stand, 1 run, 3 pass, 4 kick, 5 stumble, 6 celebrate, 7 keeper dive, 8 keeper
	// holds the ball, 9 slide tackle, 10 block, 11 halted, 13 run with the ball.
	public int action;
	public int substate;
	public int facing;
	public int restFacing;
	public int turnTarget = -1;
	public int turnMode;
	// Keeper dive pose (102 centre, 103 right, 104 left) and parry type (0 = weak).
	public int stance;
	public int variant;
	public int hidden;
	public boolean grounded = true;
	public boolean dirty;
	public boolean redraw;
	// Attributes from the roster.
	public int speed = 768;
	public int sprintSpeed = 1024;
	public int tackleSkill;
	public int kickPower;
	public int flags;
	public int roles;
	public int range = 1280;
	public int fatigue;
	public int rating;
	public int style;
	public int targetSide;
	// Match record.
	public int cardCount;
	public int holdTimer;
	public int goals;
	public int assists;
	public byte[] stats = new byte[15];
	public int pendingTarget = -1;
	public int pendingAction = -1;
	public int frameCounter;
	public int stepCounter;
	public int actionCounter;
	public long nextFire;
	public int moveTimer;
	// Effect slot of this player (GameRenderer.resetStates clears it), -1 for none.
	public int slotState = -1;
	// Frames added while the in-match menu is open (GameState2's frame loop).
	public long playTime;
	private int command;
	private int commandX;
	private int commandY;
	private int commandArg;
	private int commandFrames;
	private int moveSpeed;
	private boolean done = true;
	private boolean loaded;

	public Unit() {
	}

	/**
	 * Returns the living unit of that side with the smallest priority below 334848; ties keep the
	 * earlier slot because the test is strict. True starts the scan at slot 0 and false at slot 1.
	 * Returns null when no slot qualifies.
	 */
	public static Unit findClosestUnit(int side, boolean withKeeper) {
		Unit result = null;
		int best = 334848;

		// In game state 6 with period 9, side 0 always gets team 0 slot 8, dead or not.
		if (GameState2.gameMode == 6 && side == 0 && BattleEngine.stageId == 9) {
			return BattleEngine.instances[0].units[8];
		}

		for (int i = withKeeper ? 0 : 1; i < 10; i++) {
			Unit unit = BattleEngine.instances[side].units[i];
			if (unit.status == 0 && unit.ballDistance < best) {
				best = unit.ballDistance;
				result = unit;
			}
		}

		return result;
	}

	/**
	 * Keeps an attacker and a defender apart during phase 0. It picks the pair and skips excluded
	 * kinds and types and pairs more than 2048 apart. It then moves the defender, and sometimes
	 * the attacker, so they end at least 1536 apart. Each setVelocity call overwrites Unit.stepDx
	 * and Unit.stepDy, so they are read at once.
	 */
	public static void runAiTurn() {
		updateControl();
		if (GameState2.gameMode == 2 || GameState2.gameMode == 6) {
			return;
		}

		if (BattleEngine.phase != 0) {
			return;
		}

		Unit attacker = null;
		Unit defender = null;

		// Each side's candidate is its selected unit or else its closest unit. The turn owner's
		// side supplies the defender, and the swap means the attacker never has lower initiative.
		if (Unit.challenger == null) {
			Unit a;
			if (Unit.selectedUnits[0] == null) {
				a = findClosestUnit(0, true);
			} else {
				a = Unit.selectedUnits[0];
			}

			Unit b;
			if (Unit.selectedUnits[1] == null) {
				b = findClosestUnit(1, true);
			} else {
				b = Unit.selectedUnits[1];
			}

			if (Unit.holder == null) {
				attacker = a;
				defender = b;
			} else {
				attacker = Unit.holder.team.side == 0 ? b : a;
				defender = Unit.holder.team.side == 0 ? a : b;
			}

			if (attacker != null && defender != null && attacker.speed < defender.speed) {
				Unit tmp = attacker;
				attacker = defender;
				defender = tmp;
			}
		} else {
			attacker = Unit.challenger;
			// Team mode 1 takes the first living class-7 unit of the current unit's own team;
			// otherwise it takes the pending unit. The opposite side's closest unit fills any gap.
			if (Unit.challenger.team.controlMode == 1) {
				for (int i = 0; i < 11; i++) {
					Unit candidate = Unit.challenger.team.units[i];
					if (candidate.status == 0 && candidate.mode == 7) {
						defender = candidate;
						break;
					}
				}
			} else {
				defender = Unit.passTarget;
			}

			if (defender == null) {
				defender = findClosestUnit(1 - attacker.team.side, true);
			}
		}

		if (attacker == null || defender == null || attacker == defender) {
			return;
		}

		if (attacker.kind == 9 || attacker.aiState == 15 || attacker.aiState == 17 || attacker.aiState == 31 || defender.kind == 9 || defender.aiState == 15 || defender.aiState == 17 || defender.aiState == 31 || !defender.grounded) {
			return;
		}

		if (GameRenderer.distance(attacker.worldX - defender.worldX, attacker.worldY - defender.worldY) > 2048) {
			return;
		}

		boolean needSync = false;
		int angleToAttacker = Unit.directionTo(defender.worldX - attacker.worldX, defender.worldY - attacker.worldY);
		int defenderHome = GameRenderer.approxDistance(defender.homeX, defender.homeY);

		// If the defender faces within one octant of the attacker and its home vector is the
		// longer, it is placed exactly 1536 from the attacker, one octant round from the line
		// between them.
		if (attacker.isFacing(defender.worldX, defender.worldY)) {
			int angleToDefender = Unit.directionTo(attacker.worldX - defender.worldX, attacker.worldY - defender.worldY);
			if (isAdjacentDir(defender.facing, angleToDefender) && defenderHome > GameRenderer.approxDistance(attacker.homeX, attacker.homeY)) {
				int dir2 = defender.isClockwise(attacker.worldX, attacker.worldY, defender.facing) ? angleToAttacker + 1 & 7 : angleToAttacker - 1 & 7;
				Unit.setVelocity(1536, dir2);
				defender.worldX = attacker.worldX + Unit.stepDx;
				defender.worldY = attacker.worldY + Unit.stepDy;
				defender.dirty = true;
				defender.redraw = true;
			}
		} else {
			// The defender moves 512 along the octant beside the attacker's facing, on its own
			// side. If it sat straight ahead, the attacker also steps 512 the other way. The
			// defender then keeps stepping until it is 1536 away.
			int order;
			if (attacker.isClockwise(defender.worldX, defender.worldY, attacker.facing)) {
				order = attacker.facing + 1 & 7;
				int escape = angleToAttacker == attacker.facing ? attacker.facing - 1 & 7 : order;
				Unit.setVelocity(512, order);
				defender.worldX = defender.worldX + Unit.stepDx;
				defender.worldY = defender.worldY + Unit.stepDy;
				needSync = true;
				if (angleToAttacker == attacker.facing) {
					Unit.setVelocity(512, escape);
					attacker.worldX = attacker.worldX + Unit.stepDx;
					attacker.worldY = attacker.worldY + Unit.stepDy;
					attacker.dirty = true;
					attacker.redraw = true;
				}

				int closeGap;
				while ((closeGap = GameRenderer.approxDistance(attacker.worldX - defender.worldX, attacker.worldY - defender.worldY)) < 1536) {
					Unit.setVelocity(512, order);
					defender.worldX = defender.worldX + Unit.stepDx;
					defender.worldY = defender.worldY + Unit.stepDy;
				}
			} else {
				order = attacker.facing - 1 & 7;
				int escape = angleToAttacker == attacker.facing ? attacker.facing + 1 & 7 : order;
				Unit.setVelocity(512, order);
				defender.worldX = defender.worldX + Unit.stepDx;
				defender.worldY = defender.worldY + Unit.stepDy;
				needSync = true;
				if (angleToAttacker == attacker.facing) {
					Unit.setVelocity(512, escape);
					attacker.worldX = attacker.worldX + Unit.stepDx;
					attacker.worldY = attacker.worldY + Unit.stepDy;
					attacker.dirty = true;
					attacker.redraw = true;
				}

				int closeGap;
				while ((closeGap = GameRenderer.approxDistance(attacker.worldX - defender.worldX, attacker.worldY - defender.worldY)) < 1536) {
					Unit.setVelocity(512, order);
					defender.worldX = defender.worldX + Unit.stepDx;
					defender.worldY = defender.worldY + Unit.stepDy;
				}
			}
		}

		// If lineHitsCircle holds for the defender-to-target segment at radius 1536 round the
		// attacker, the defender is moved 1536 out along the octant beside the attacker's facing.
		if (GameRenderer.isNearSegment(defender.worldX, defender.worldY, attacker.lastSafeX, attacker.lastSafeY, attacker.worldX, attacker.worldY, 1536)) {
			int escape = attacker.isClockwise(defender.worldX, defender.worldY, attacker.facing) ? attacker.facing + 1 & 7 : attacker.facing - 1 & 7;
			Unit.setVelocity(1536, escape);
			defender.worldX = attacker.worldX + Unit.stepDx;
			defender.worldY = attacker.worldY + Unit.stepDy;
			needSync = true;
		}

		// Any defender still inside 1536 is pushed straight out to 1536.
		if (GameRenderer.approxDistance(defender.worldX - attacker.worldX, defender.worldY - attacker.worldY) < 1536) {
			Unit.setVelocityTo(1536, defender.worldX - attacker.worldX, defender.worldY - attacker.worldY);
			defender.worldX = attacker.worldX + Unit.stepDx;
			defender.worldY = attacker.worldY + Unit.stepDy;
			needSync = true;
		}

		// Only a leader with kind 1 and subKind 7 skips the redraw and action 5.
		if (needSync && (!defender.engaged || defender.kind != 1 || defender.action != 7)) {
			defender.dirty = true;
			defender.redraw = true;
			if (defender.facing != defender.restFacing) {
				defender.turnTarget = defender.restFacing;
			}
			defender.setAction(5);
		}
	}

	/**
	 * Unselects the pending unit and sets its last target to -1. The turn counter is zeroed even
	 * when nothing was pending.
	 */
	public static void clearSelection() {
		if (Unit.passTarget != null) {
			Unit.passTarget.curY = -1;
			Unit.passTarget.curX = -1;
			Unit.passTarget.breakaway = false;
			Unit.passTarget.engaged = false;
			Unit.passTarget.stand(false);
			Unit.passTarget = null;
		}

		Unit.turnCounter = 0;
	}

	/**
	 * Clears the grip and slot number of each selected unit before emptying its slot.
	 */
	public static void resetSelections() {
		if (Unit.selectedUnits[0] != null) {
			Unit.selectedUnits[0].engaged = false;
			Unit.selectedUnits[0].busyTicks = 0;
			Unit.selectedUnits[0] = null;
		}

		if (Unit.selectedUnits[1] != null) {
			Unit.selectedUnits[1].engaged = false;
			Unit.selectedUnits[1].busyTicks = 0;
			Unit.selectedUnits[1] = null;
		}
	}

	/**
	 * Counts the steps from (x, y) until it is within margin of (tx, ty). Step and margin are
	 * rescaled by scaled/dist. Speed 256 gives margin 384 and scaled 480, so a step of length 240
	 * becomes 480 long and the margin becomes 768.
	 */
	public static int moveTowardCount(int speed, int x, int y, int tx, int ty) {
		int count = 0;
		int margin = 256 + (speed >> 1);
		Unit.setVelocityTo(speed, tx - x, ty - y);
		int dist = GameRenderer.distance(Unit.stepDx, Unit.stepDy);
		if (dist != 0) {
			int scaled = speed * 480 >> 8;
			Unit.stepDx = Unit.stepDx * scaled / dist;
			Unit.stepDy = Unit.stepDy * scaled / dist;
			margin = margin * scaled / dist;
		}

		while (GameRenderer.approxDistance(tx - x, ty - y) > margin) {
			x += Unit.stepDx;
			y += Unit.stepDy;
			count++;
		}

		return count;
	}

	/**
	 * True for equal or neighbouring directions on the 8-way ring, wrap included: 0 and 7 differ
	 * by 7, so the result is true.
	 */
	public static boolean isAdjacentDir(int dirA, int dirB) {
		int diff = dirB - dirA;
		return diff < 2 && diff > -2 || diff == 7 || diff == -7;
	}

	/**
	 * True when directions are at most two octants apart round the ring: 1 and 7 differ by 6, so
	 * true; 0 and 4 give false.
	 */
	public static boolean isFarDir(int dirA, int dirB) {
		int diff = dirB - dirA;
		return diff < 3 && diff > -3 || diff > 5 || diff < -5;
	}

	/**
	 * Sets the step for the angle, rescaled to length speed*480>>8; speed 512 gives about 960.
	 */
	public static void moveStep(int speed, int angle) {
		Unit.setVelocity(speed, angle);
		int scaled = speed * 480 >> 8;
		int dist = GameRenderer.distance(Unit.stepDx, Unit.stepDy);
		if (dist != 0) {
			Unit.stepDx = Unit.stepDx * scaled / dist;
			Unit.stepDy = Unit.stepDy * scaled / dist;
		}
	}

	/**
	 * Works like moveStep through the three-argument setVelocityTo, and returns maxSteps times
	 * scaled over the step length. A ratio of 480 over 240 turns 10 into 20. Returns 0 when
	 * maxSteps or the step length is 0.
	 */
	public static int moveAndCount(int speed, int angle, int dist, int maxSteps) {
		Unit.setVelocityTo(speed, angle, dist);
		int scaled = speed * 480 >> 8;
		int dist2 = GameRenderer.distance(Unit.stepDx, Unit.stepDy);
		if (dist2 != 0) {
			Unit.stepDx = Unit.stepDx * scaled / dist2;
			Unit.stepDy = Unit.stepDy * scaled / dist2;
			if (maxSteps != 0) {
				return maxSteps * scaled / dist2;
			}
		}

		return 0;
	}

	/**
	 * True for type values 2 through 9 inclusive.
	 */
	public static boolean isRangedType(int type) {
		return type >= 2 && type <= 9;
	}

	/**
	 * 8-way direction of (dx, dy): 0 is -y, 2 is +x, 4 is +y, 6 is -x, odd values the diagonals.
	 * Within 22.5 degrees of an axis the axis wins.
	 */
	public static int directionTo(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ay * 256 < ax * 106) {
			return dx >= 0 ? 2 : 6;
		}
		if (ax * 256 < ay * 106) {
			return dy >= 0 ? 4 : 0;
		}
		if (dx >= 0) {
			return dy < 0 ? 1 : 3;
		}
		return dy < 0 ? 7 : 5;
	}

	/**
	 * Signed turn from direction a to direction b, -3..4.
	 */
	public static int directionDelta(int a, int b) {
		int d = b - a & 7;
		return d > 4 ? d - 8 : d;
	}

	/**
	 * Step of the given length along the 8-way direction into stepDx/stepDy; diagonals keep the
	 * length (181/256 on each axis).
	 */
	public static void setVelocity(int length, int dir) {
		dir &= 7;
		int axis = (dir & 1) != 0 ? length * 181 >> 8 : length;
		stepDx = DIR_X[dir] * axis;
		stepDy = DIR_Y[dir] * axis;
	}

	/**
	 * (dx, dy) scaled to the given length into stepDx/stepDy; a zero vector gives zero.
	 */
	public static void setVelocityTo(int length, int dx, int dy) {
		int dist = GameRenderer.approxDistance(dx, dy);
		if (dist == 0) {
			stepDx = 0;
			stepDy = 0;
			return;
		}
		stepDx = (int) ((long) dx * length / dist);
		stepDy = (int) ((long) dy * length / dist);
	}

	/**
	 * Ball in a keeper's hands: its shadow and gauge are not drawn.
	 */
	public static boolean isBusy() {
		return holder != null && holder.canClaim;
	}

	/**
	 * Drops every reference a phase change ends: the pass receiver, the contester, the dribbler
	 * and the kick input. The holder and the touch history stay (a restart and recordGoal read
	 * them afterwards), and so does each side's nearest unit (selectedUnits, found again every
	 * frame), which takes the user's control at a kick-off of the other side (issueMoves).
	 */
	public static void clearAll() {
		clearSelection();
		challenger = null;
		dribbler = null;
		kickState = 0;
		power = 0;
		powerMarker = 0;
		suspended = false;
	}

	/**
	 * Puts every unit in the given role; units made later start in it too.
	 */
	public static void setAllStates(int state) {
		startMode = state;
		if (Car.sprites == null) {
			return;
		}
		for (int i = 0; i < Car.sprites.length; i++) {
			if (Car.sprites[i] instanceof Unit) {
				Unit unit = (Unit) Car.sprites[i];
				unit.mode = state;
				unit.prevMode = state;
				unit.resetState(true);
			}
		}
	}

	/**
	 * Keeps the span of screen rows the players were drawn on.
	 */
	public static void noteMove(int x, int y) {
		if (y < markerMinY) {
			markerMinY = y;
		}
		if (y > markerMaxY) {
			markerMaxY = y;
		}
	}

	/**
	 * Once a frame, before the players' updates (runAiTurn calls it first): the possession
	 * bookkeeping, the pass timeout, each side's contester of the ball and the shot window of the
	 * user's holder.
	 */
	private static void updateControl() {
		roll = GameRenderer.randomRange(0, 20);
		if (turnCounter < 10000) {
			turnCounter++;
		}
		if (holder != null) {
			holdTicks++;
			if (holder.status != 0) {
				holder.dropBall();
			}
		} else {
			holdTicks = 0;
		}
		// A pass ends when the ball stops or after 80 frames.
		if (passTarget != null && (Car.state == 6 || turnCounter > 80)) {
			clearSelection();
		}
		if (BattleEngine.instances == null) {
			return;
		}
		for (int side = 0; side < 2; side++) {
			if (holder != null && holder.team.side == side) {
				selectedUnits[side] = holder;
			} else if (passTarget != null && passTarget.team.side == side) {
				selectedUnits[side] = passTarget;
			} else {
				selectedUnits[side] = findClosestUnit(side, true);
			}
		}
		if (holder != null) {
			challenger = null;
		} else if (passTarget != null) {
			challenger = passTarget;
		} else if (selectedUnits[0] == null || selectedUnits[1] != null && selectedUnits[1].ballDistance < selectedUnits[0].ballDistance) {
			challenger = selectedUnits[1];
		} else {
			challenger = selectedUnits[0];
		}
		if (BattleEngine.phase == 0) {
			if (holder != null && holder.team.controlMode == 0) {
				holder.updateShotWindow();
			} else {
				activePlayer = null;
			}
		}
	}

	private static boolean held(int mask) {
		return GameState2.hasFlag(mask);
	}

	private static boolean pressed(int mask) {
		return GameState2.isKeyHeld(mask);
	}

	/**
	 * Direction of the held keys: keypad 2 3 6 9 8 7 4 1 (masks 1..128) are directions 0..7,
	 * then the arrows. -1 when none is held.
	 */
	private static int keyDirection() {
		if (GameState2.flagsPrimary == null) {
			return -1;
		}
		int keys = GameState2.flagsPrimary[0];
		for (int dir = 0; dir < 8; dir++) {
			if ((keys & 1 << dir) != 0) {
				return dir;
			}
		}
		int dx = ((keys & 32768) != 0 ? 1 : 0) - ((keys & 131072) != 0 ? 1 : 0);
		int dy = ((keys & 65536) != 0 ? 1 : 0) - ((keys & 16384) != 0 ? 1 : 0);
		arrowDir[0] = dx == 0 && dy == 0 ? -1 : directionTo(dx, dy);
		return arrowDir[0];
	}

	/**
	 * The x of the goal this unit's team attacks.
	 */
	private int attackedGoalX() {
		return team.facingLeft ? 135168 : -135168;
	}

	private boolean isHuman() {
		return this == controlled && team != null && team.controlMode == 0 && BattleEngine.phase == 0;
	}

	// Starts a command; the user's player ignores the AI's orders during play.
	private boolean begin(int code, int x, int y, int arg) {
		if (isHuman() && !humanOrder) {
			done = true;
			return false;
		}
		command = code;
		commandX = x;
		commandY = y;
		commandArg = arg;
		commandFrames = 0;
		substate = 0;
		done = false;
		return true;
	}

	private void finish() {
		command = 0;
		done = true;
		actionCounter++;
	}

	// It faces (x, y) within one octant.
	public boolean isFacing(int x, int y) {
		return isAdjacentDir(facing, directionTo(x - worldX, y - worldY));
	}

	// (x, y) lies clockwise of the line through it along dir.
	public boolean isClockwise(int x, int y, int dir) {
		int dx = x - worldX >> 8;
		int dy = y - worldY >> 8;
		return DIR_X[dir & 7] * dy - DIR_Y[dir & 7] * dx > 0;
	}

	public boolean isDone() {
		return done;
	}

	// Command 1: the keeper's move.
	public void moveTo(int x, int y) {
		runTo(x, y, false);
	}

	// Command 1: move to (x, y), sprinting when asked.
	public void runTo(int x, int y, boolean sprint) {
		if (begin(1, x, y, 0)) {
			lastSafeX = GameRenderer.clamp(x, -143360, 143360);
			lastSafeY = GameRenderer.clamp(y, -94208, 94208);
			moveSpeed = sprint ? sprintSpeed : speed;
		}
	}

	// Command 2: ground pass to (x, y).
	public void sprintTo(int x, int y, int arg) {
		begin(2, x, y, arg);
	}

	// Command 3: lofted pass or cross to (x, y), landing at height z.
	public void dashTo(int x, int y, int z) {
		begin(3, x, y, z);
	}

	// Command 4: shot at goal; z (0..11776) is the height aimed at, over 10240 clears the bar.
	public void kick(int z) {
		begin(4, 0, 0, z);
	}

	// Command 5: flicks the ball over a challenger (style 1 or 2) and runs after it.
	public void lob(int style) {
		begin(5, 0, 0, style);
	}

	// Command 6: turns on the spot to dir, or to restFacing for -1.
	public void face(int dir) {
		if (isHuman()) {
			return;
		}
		if (begin(6, 0, 0, dir)) {
			turnTarget = dir == -1 ? restFacing : dir & 7;
			velX = 0;
			velY = 0;
		}
	}

	// Command 9: turns to dir, with the ball when it has it.
	public void turnTo(int dir) {
		if (begin(9, 0, 0, dir)) {
			turnTarget = dir & 7;
		}
	}

	// Command 7: tackles the opponent with the ball, or goes for a loose ball.
	public void challenge() {
		begin(7, 0, 0, -1);
	}

	// Tackles the opponent in the given slot (the AI's chase).
	public void chase(int index) {
		begin(7, 0, 0, index);
	}

	// Command 8: stands in the way of a kick.
	public void block() {
		if (begin(8, 0, 0, 0)) {
			velX = 0;
			velY = 0;
			turnTarget = ballDirection;
		}
	}

	// Command 10: knocks the ball ahead toward (x, y) and runs after it.
	public void stepTo(int x, int y) {
		begin(10, x, y, 0);
	}

	// Command 11: stops and holds its place.
	public void halt() {
		if (begin(11, 0, 0, 0)) {
			velX = 0;
			velY = 0;
			action = 11;
			finish();
		}
	}

	// Command 12: waits the given number of frames.
	public void signal(int ticks) {
		if (begin(12, 0, 0, ticks)) {
			moveTimer = ticks;
		}
	}

	// Command 100: the keeper dives to kickX, kickY, kickZ.
	public void reset() {
		if (!begin(100, kickX, kickY, kickZ)) {
			return;
		}
		int dy = kickY - worldY;
		if (dy > -2048 && dy < 2048) {
			stance = 102;
		} else {
			stance = dy > 0 == team.facingLeft ? 103 : 104;
		}
		variant = GameRenderer.randomRange(0, 99) < rating ? 1 : 0;
		action = 7;
		grounded = false;
		int dist = GameRenderer.approxDistance(kickX - worldX, kickY - worldY);
		setVelocityTo(Math.min(dist / 4, sprintSpeed * 3), kickX - worldX, kickY - worldY);
		velX = stepDx;
		velY = stepDy;
		turnTarget = directionTo(Car.playerCar.worldX - worldX, Car.playerCar.worldY - worldY);
	}

	// Command 200: a celebration or pose (anim), after walking to (x, y) when given; with x -1
	// a y above 0 is the pose's length.
	public void throwTo(int x, int y, int anim) {
		if (begin(200, x, y, anim)) {
			moveTimer = x == -1 && y > 0 ? y : 40;
		}
	}

	// An empty queue: the unit stops (formal adds no run-out pose of its own).
	public void stand(boolean formal) {
		if (isHuman() || command != 0) {
			return;
		}
		velX = 0;
		velY = 0;
		if (action != 11 && action != 7 && action != 9) {
			action = canClaim ? 8 : 0;
		}
	}

	public void setAction(int newAction) {
		action = newAction;
		substate = 0;
		frameCounter = 0;
	}

	public void setReady(boolean ready) {
		readyToMove = ready;
	}

	// Tutorial: stop where it is.
	public void stop() {
		command = 0;
		done = true;
		velX = 0;
		velY = 0;
		action = 0;
	}

	// Tutorial: stand still, holding the ball if it has it.
	public void idle() {
		stop();
		action = holder == this ? 8 : 0;
	}

	// Tutorial: play the move the user asked for (a tackle without the ball, a shot with it).
	public void commit() {
		humanOrder = true;
		if (holder == this) {
			kick(5888);
		} else {
			challenge();
		}
		humanOrder = false;
	}

	public void releaseMark() {
		markSlot = markIndex;
		busyTicks = 0;
	}

	// Drops the rest of what it was doing so the layout can move it.
	public void clearPath() {
		if (command != 100) {
			command = 0;
			done = true;
		}
	}

	public void takeControl() {
		if (team == null || team.controlMode != 0 || status != 0 || controlled == this) {
			return;
		}
		if (controlled != null) {
			controlled.userControlled = false;
		}
		controlled = this;
		controlledIndex = slot;
		userControlled = true;
		turnCounter = 0;
		kickState = 0;
		power = 0;
		if (command != 0 && command != 100) {
			finish();
		}
	}

	public void release() {
		userControlled = false;
		if (controlled == this) {
			controlled = null;
		}
		kickState = 0;
		power = 0;
	}

	public void follow(int index) {
		partnerIndex = index;
		mode = 1;
	}

	// The ball leaves this unit (a restart, a tackle, stepping off the pitch).
	public void dropBall() {
		if (holder == this) {
			holder = null;
		}
		if (dribbler == this) {
			dribbler = null;
		}
		canClaim = false;
	}

	// Clamped back onto the pitch: it stops there.
	public void settle() {
		velX = 0;
		velY = 0;
		if (command == 1) {
			finish();
		}
	}

	public void resetState(boolean full) {
		command = 0;
		done = true;
		velX = 0;
		velY = 0;
		action = 0;
		substate = 0;
		grounded = true;
		placed = false;
		holdTimer = 0;
		moveTimer = 0;
		if (full) {
			mode = 0;
			stance = 0;
			turnTarget = -1;
			turnMode = 0;
			canClaim = false;
		}
	}

	public boolean isInMode(int ballMode) {
		// Mode 4 is the ball under control at the feet.
		return ballMode == 4 ? holder == this && !canClaim : action == ballMode;
	}

	// A loose ball within reach that it can play first time.
	public boolean isFree() {
		return holder == null && dribbler == null && ballDistance < 2560 && Car.playerCar.worldZ < 2048;
	}

	// It has run its current order long enough to take a new one.
	public boolean isSettled() {
		return done || commandFrames >= 8;
	}

	public boolean canShoot() {
		updateShotWindow();
		return rangeStep > 3;
	}

	/**
	 * The shot window seen from here: the goal-line span a shot may end in grows with distance
	 * and angle and shrinks with shooting skill; rangeStep is its quality, 10 at best.
	 */
	public void updateShotWindow() {
		int dx = Math.abs(attackedGoalX() - worldX) >> 8;
		int dy = Math.abs(worldY) >> 8;
		int error = (dx + (dy >> 1)) * (130 - kickPower) / 250 << 8;
		spreadMin = -9216 - error;
		spreadMax = 9728 + error;
		rangeStep = GameRenderer.clamp(10 - error / 10240, 0, 10);
		activePlayer = this;
	}

	/**
	 * Looks for a team-mate within one octant of dir to play the ball to. Modes 1, 6 and above
	 * reach farther. A rival near the line costs the candidate. Fills passX, passY, passIndex.
	 */
	public boolean tryPass(int dir, int mode) {
		int best = -1;
		int bestScore = Integer.MAX_VALUE;
		int maxDist = mode == 1 || mode >= 6 ? 92160 : 51200;
		for (int i = 0; i < 11; i++) {
			Unit mate = team.units[i];
			if (mate == this || mate.status != 0) {
				continue;
			}
			int dx = mate.worldX - worldX;
			int dy = mate.worldY - worldY;
			int dist = GameRenderer.approxDistance(dx, dy);
			int turn = directionDelta(dir & 7, directionTo(dx, dy));
			if (dist < 3072 || dist > maxDist || turn < -1 || turn > 1) {
				continue;
			}
			int score = dist + Math.abs(turn) * 8192;
			for (int j = 0; j < 11; j++) {
				Unit rival = BattleEngine.instances[1 - team.side].units[j];
				if (rival.status == 0 && GameRenderer.isNearSegment(rival.worldX >> 8, rival.worldY >> 8, worldX >> 8, worldY >> 8, mate.worldX >> 8, mate.worldY >> 8, 8)) {
					score += 40960;
				}
			}
			if (score < bestScore) {
				bestScore = score;
				best = i;
			}
		}
		if (best < 0) {
			return false;
		}
		Unit mate = team.units[best];
		passIndex = best;
		targetIndex = best;
		passX = GameRenderer.clamp(mate.worldX + mate.velX * 4, -133120, 133120);
		passY = GameRenderer.clamp(mate.worldY + mate.velY * 4, -84992, 84992);
		return true;
	}

	/**
	 * Roster stat n of this player (the 35-byte record in GameState2.lData), 50 without one.
	 */
	public int getSkill(int n) {
		int side = team == null ? 0 : team.side;
		int record = slot;
		if (GameState2.scriptBytes != null && GameState2.scriptBytes[side] != null && slot < GameState2.scriptBytes[side].length
				&& GameState2.cardCounts != null && GameState2.cardCounts[side] > 0) {
			record = GameState2.scriptBytes[side][slot] % GameState2.cardCounts[side];
		}
		int index = side * 1050 + record * 35 + n;
		if (GameState2.lData == null || record < 0 || index >= GameState2.lData.length) {
			return 50;
		}
		return GameState2.lData[index];
	}

	/**
	 * Takes the attributes of its roster record: pace (stat 0) gives speed and sprintSpeed,
	 * tackling (6) tackleSkill and reach, shooting (9) kickPower, overall (5) rating, the skill
	 * bits (32) flags and the set-piece bits (29) roles.
	 */
	private void loadAttributes() {
		loaded = true;
		int pace = getSkill(0);
		speed = 640 + pace * 5;
		sprintSpeed = speed + 192 + (pace << 1);
		tackleSkill = getSkill(6);
		// The reach starts at 1536, the distance runAiTurn keeps the holder's nearest opponent at.
		range = 1536 + (tackleSkill << 3);
		kickPower = getSkill(9);
		rating = getSkill(5);
		flags = getSkill(32) & 0xff;
		roles = getSkill(29);
	}

	// The player of this slot has changed: its roster attributes, and a clean record unless
	// keepStats.
	public void resetPosition(boolean keepStats) {
		loadAttributes();
		if (!keepStats) {
			refreshStats();
		}
	}

	// A substitute comes on: its attributes and a clean record.
	public void refresh() {
		loadAttributes();
		refreshStats();
	}

	private void refreshStats() {
		for (int i = 0; i < stats.length; i++) {
			stats[i] = 0;
		}
		goals = 0;
		assists = 0;
		cardCount = 0;
	}

	// Copies the match record (goals, rating, passes, shots, tackles) into dest.
	public void syncStats(byte[] dest) {
		stats[0] = (byte) goals;
		stats[1] = (byte) rating;
		stats[2] = (byte) cardCount;
		System.arraycopy(stats, 0, dest, 0, Math.min(stats.length, dest.length));
	}

	public void applyFatigue(int value) {
		fatigue = value;
	}

	private void touch() {
		if (lastToucher != this) {
			previousToucher = lastToucher;
		}
		lastToucher = this;
	}

	// It takes the ball at its feet (or in its hands, for a keeper in its area).
	private void gainBall() {
		if (holder != null && holder != this) {
			holder.dropBall();
		}
		if (lastToucher != null && lastToucher != this) {
			if (lastToucher.team == team) {
				assistProvider = lastToucher;
				if (lastToucher == anchors[team.side]) {
					lastToucher.stats[5]++;
				}
			} else {
				assistProvider = null;
			}
		}
		touch();
		holder = this;
		ballOwner = this;
		dribbler = null;
		goalScorer = null;
		passTarget = null;
		holdTicks = 0;
		grounded = true;
		setVelocity(1280, facing);
		Car.startTween(worldX + stepDx + velX, worldY + stepDy + velY, 2);
		takeControl();
	}

	// Sets the receiver of a pass to (x, y): the nearest team-mate within 12800 of it.
	private void setPassTarget(int x, int y) {
		passTarget = null;
		int best = 12800;
		for (int i = 0; i < 11; i++) {
			Unit mate = team.units[i];
			int dist;
			if (mate != this && mate.status == 0 && (dist = GameRenderer.approxDistance(mate.worldX - x, mate.worldY - y)) < best) {
				best = dist;
				passTarget = mate;
			}
		}
		turnCounter = 0;
		stats[4]++;
	}

	/**
	 * Runs toward (x, y) at spd; true once there. Velocity is spd * 480 / 256 a tick, the same
	 * step moveTowardCount uses.
	 */
	private boolean runToward(int x, int y, int spd) {
		int dx = x - worldX;
		int dy = y - worldY;
		int dist = GameRenderer.approxDistance(dx, dy);
		int step = spd * 480 >> 8;
		int frameStep = (int) (step * GameState2.startTime / 100L) + 64;
		if (dist <= frameStep) {
			worldX = x;
			worldY = y;
			velX = 0;
			velY = 0;
			return true;
		}
		setVelocityTo(step, dx, dy);
		velX = stepDx;
		velY = stepDy;
		facing = directionTo(dx, dy);
		turnTarget = -1;
		action = holder == this ? 13 : 1;
		stepCounter++;
		return false;
	}

	// Runs to the ball; true once it can play it.
	private boolean reachBall() {
		Car ball = Car.playerCar;
		if (holder == this || GameRenderer.approxDistance(ball.worldX - worldX, ball.worldY - worldY) < 2048 && (ball.worldZ < 4096 || Car.raceWon)) {
			return true;
		}
		runToward(ball.worldX, ball.worldY, sprintSpeed);
		return false;
	}

	/**
	 * Plays the ball for the current command. A set piece taken this way restarts play.
	 */
	private void strike() {
		Car ball = Car.playerCar;
		if (BattleEngine.phase > 0 && BattleEngine.phase <= 8) {
			BattleEngine.handleAction(0, team.side, ball.worldX, ball.worldY);
		}
		Car.raceWon = false;
		dropBall();
		touch();
		ballOwner = this;
		anchors[team.side] = this;
		kickTime = GameState2.elapsedTime2;
		barVisibleUntil = GameState2.blinkTimer + 20;
		velX = 0;
		velY = 0;
		Car.skill = 0;
		switch (command) {
			case 2:
				facing = directionTo(commandX - worldX, commandY - worldY);
				setPassTarget(commandX, commandY);
				Car.startSegment(0, commandX, commandY, 0, -1, -1);
				action = 3;
				break;
			case 3:
				facing = directionTo(commandX - worldX, commandY - worldY);
				setPassTarget(commandX, commandY);
				// Near the attacked goal line it is a cross (state 10), elsewhere a lob (state 1).
				Car.startSegment(Math.abs(attackedGoalX() - commandX) < 40960 ? 10 : 1, commandX, commandY, commandArg, -1, -1);
				// The tutorial's cross exercise (step 11, scenario 3) asks for the user's cross.
				BattleEngine.comboA |= Car.state == 10 && team.controlMode == 0;
				action = 3;
				break;
			case 4: {
				updateShotWindow();
				int y;
				if (this == controlled && team.controlMode == 0) {
					// The tutorial's shooting steps 11 and 29 ask for the user's shot.
					BattleEngine.comboB = true;
					int dir = keyDirection();
					y = dir == 0 || dir == 1 || dir == 7 ? -6144 : dir >= 3 && dir <= 5 ? 6144 : 0;
					int error = spreadMax - spreadMin - 18944 >> 1;
					y += GameRenderer.randomRange(-error, error);
				} else {
					y = GameRenderer.randomRange(spreadMin, spreadMax);
				}
				Car.skill = GameRenderer.clamp((99 - kickPower) / 25, 0, 3);
				facing = directionTo(attackedGoalX() - worldX, y - worldY);
				stats[6]++;
				if (y > -9472 && y < 9472 && commandArg <= 10240) {
					stats[7]++;
				}
				// A ball off the ground is volleyed (state 9); the user's shots bend with the gauge.
				Car.startSegment(ball.worldZ > 2048 ? 9 : 2, attackedGoalX(), y, commandArg, this == controlled ? 150 : -1, 0);
				action = 4;
				break;
			}
			case 5:
				setVelocity(3072 * commandArg + 2048, facing);
				Car.startSegment(4, ball.worldX + stepDx, ball.worldY + stepDy, 0, -1, -1);
				dribbler = this;
				action = 4;
				break;
			default:
				setVelocityTo(4096, commandX - worldX, commandY - worldY);
				Car.startSegment(0, ball.worldX + stepDx, ball.worldY + stepDy, 0, -1, -1);
				dribbler = this;
				action = 13;
				break;
		}
	}

	private void runCommand() {
		commandFrames++;
		Car ball = Car.playerCar;
		switch (command) {
			case 1:
				if (runToward(lastSafeX, lastSafeY, moveSpeed) || commandFrames > 400) {
					action = holder == this ? 8 : 0;
					finish();
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 10:
				if (substate == 0) {
					if (reachBall()) {
						strike();
						substate = 1;
						commandFrames = 0;
						if (command != 5 && command != 10) {
							finish();
						}
					} else if (commandFrames > 60) {
						finish();
					}
				} else if (holder == this || dribbler != this || runToward(ball.worldX, ball.worldY, sprintSpeed) || commandFrames > 40) {
					// After a flick or a dribble step it runs after the ball until it has it again.
					finish();
				}
				break;
			case 6:
			case 9:
				if (turnTarget < 0 || facing == turnTarget || commandFrames > 16) {
					finish();
				}
				break;
			case 7:
				tackleStep();
				break;
			case 8:
				action = 10;
				if (commandFrames >= 12) {
					action = 0;
					finish();
				}
				break;
			case 12:
				velX = 0;
				velY = 0;
				if (--moveTimer <= 0) {
					finish();
				}
				break;
			case 100:
				diveStep();
				break;
			case 200:
				if (commandX != -1 && commandY != -1 && substate == 0) {
					if (runToward(commandX, commandY, speed)) {
						substate = 1;
					}
					break;
				}
				velX = 0;
				velY = 0;
				action = 6;
				if (turnTarget == -1 && lastToucher != null && lastToucher != this) {
					facing = directionTo(lastToucher.worldX - worldX, lastToucher.worldY - worldY);
				}
				if (--moveTimer <= 0) {
					action = 0;
					finish();
				}
				break;
			default:
				break;
		}
	}

	// Command 7: runs at the opponent with the ball, then slides in.
	private void tackleStep() {
		Car ball = Car.playerCar;
		Unit victim = null;
		if (commandArg >= 0) {
			victim = BattleEngine.instances[1 - team.side].units[commandArg];
		} else if (holder != null && holder.team != team) {
			victim = holder;
		} else if (dribbler != null && dribbler.team != team) {
			victim = dribbler;
		}
		if (substate == 0) {
			if (victim == null || victim.status != 0) {
				// A loose ball: it goes for the ball itself.
				if (runToward(ball.worldX, ball.worldY, sprintSpeed) || commandFrames > 30) {
					finish();
				}
				return;
			}
			int dist = GameRenderer.approxDistance(victim.worldX - worldX, victim.worldY - worldY);
			if (dist > range) {
				runToward(victim.worldX + victim.velX * 2, victim.worldY + victim.velY * 2, sprintSpeed);
				if (commandFrames > 45) {
					finish();
				}
				return;
			}
			substate = 1;
			commandFrames = 0;
			action = 9;
			grounded = false;
			facing = directionTo(ball.worldX - worldX, ball.worldY - worldY);
			setVelocity(sprintSpeed * 600 >> 8, facing);
			velX = stepDx;
			velY = stepDy;
			stats[10]++;
			return;
		}
		velX -= velX >> 3;
		velY -= velY >> 3;
		if (substate == 1 && victim != null && victim == holder
				&& GameRenderer.approxDistance(ball.worldX - worldX, ball.worldY - worldY) < 2560) {
			substate = 2;
			if (GameRenderer.randomRange(0, 99) < 45 + (tackleSkill - victim.rating) / 2) {
				victim.dropBall();
				touch();
				Car.recoverFrom(this);
				stats[9]++;
			} else if (isAdjacentDir(facing, victim.facing) && GameRenderer.randomRange(0, 99) < 100 - tackleSkill >> 2) {
				// A miss from behind is a foul: a free kick, and sometimes a card.
				foul(victim);
				return;
			}
		}
		if (commandFrames >= 10) {
			grounded = true;
			action = 0;
			velX = 0;
			velY = 0;
			finish();
		}
	}

	private void foul(Unit victim) {
		grounded = true;
		velX = 0;
		velY = 0;
		action = 0;
		finish();
		BattleEngine.retreatUnit = this;
		if (GameRenderer.randomRange(0, 3) == 0) {
			cardCount++;
			BattleEngine.primaryTarget = this;
		}
		BattleEngine.handleAction(7, victim.team.side, Car.playerCar.worldX, Car.playerCar.worldY);
	}

	// Command 100: the dive; the ball is caught, or parried through Car.placeOnRacer.
	private void diveStep() {
		Car ball = Car.playerCar;
		velX -= velX >> 2;
		velY -= velY >> 2;
		if (substate == 0 && holder == null && ball.worldZ < 9216
				&& GameRenderer.approxDistance(ball.worldX - worldX, ball.worldY - worldY) < scale + 1024) {
			substate = 1;
			if (variant != 0 && GameRenderer.distance(ball.velX, ball.velY) < 2560) {
				gainBall();
				canClaim = true;
			} else {
				touch();
				Car.placeOnRacer(this);
			}
		}
		if (commandFrames > 14) {
			grounded = true;
			action = canClaim ? 8 : 0;
			velX = 0;
			velY = 0;
			finish();
		}
	}

	// Play only: a ball within reach is trapped, headed on, or taken in a keeper's hands.
	private void touchBall() {
		Car ball = Car.playerCar;
		ballChecked = true;
		if (holder == this || lastToucher == this && GameState2.elapsedTime2 - kickTime < 3) {
			return;
		}
		int dx = ball.worldX - worldX;
		int dy = ball.worldY - worldY;
		int reach = kind == 1 ? 2560 : 1536;
		if (dx > reach || dx < -reach || dy > reach || dy < -reach || GameRenderer.approxDistance(dx, dy) > reach) {
			return;
		}
		// A keeper takes the ball in its hands in its own area, but not from a team-mate's pass.
		if (kind == 1 && team.isInsideLeftZone(ball.worldX, ball.worldY) && ball.worldZ < 9216 && (holder == null || holder.team != team)
				&& (lastToucher == null || lastToucher.team != team)) {
			gainBall();
			canClaim = true;
			return;
		}
		if (holder != null || ball.worldZ > 6144) {
			return;
		}
		if (ball.worldZ > 2048 || !grounded || action == 10) {
			// Off the chest or the head, or into a block: a loose touch.
			touch();
			goalScorer = null;
			dribbler = null;
			Car.recoverFrom(this);
			return;
		}
		gainBall();
	}

	// The holder keeps the ball at its feet (Car.launchFrom) or in its hands.
	private void carryBall() {
		Car ball = Car.playerCar;
		if (canClaim) {
			suspended = true;
			Car.resetPosition(worldX, worldY);
			ball.worldZ = 2048;
			return;
		}
		suspended = false;
		Car.launchFrom(this);
		if (velX != 0 || velY != 0) {
			flip = (stepCounter & 2) != 0;
		}
	}

	// The user's keys for the controlled player, in play.
	private void updateHuman() {
		int dir = keyDirection();
		humanOrder = true;
		if (holder == this) {
			int aim = dir < 0 ? facing : dir;
			if (kickState == 0) {
				if (pressed(256)) {
					kickState = 1;
				} else if (pressed(512)) {
					kickState = 2;
					power = 0;
				} else if (pressed(1024)) {
					kickState = 3;
					power = 0;
				}
			}
			if (kickState == 1) {
				// Fire: a ground pass to the team-mate that way, else into space.
				kickState = 0;
				if (tryPass(aim, 0)) {
					sprintTo(passX, passY, -1);
				} else {
					setVelocity(12800, aim);
					sprintTo(worldX + stepDx, worldY + stepDy, -1);
				}
			} else if (kickState == 2) {
				// # held: a lofted pass, longer the longer it is held.
				if (tryPass(aim, 1)) {
					powerMarker = GameRenderer.approxDistance(passX - worldX, passY - worldY) / 10240;
				}
				if (held(512) && power < 12) {
					if ((power += 2) > 12) {
						power = 12;
					}
				} else {
					kickState = 0;
					powerMarker = 0;
					if (power >= 12 || !tryPass(aim, 1)) {
						setVelocity(10240 * (power + 2), aim);
						passX = worldX + stepDx;
						passY = worldY + stepDy;
					}
					dashTo(passX, passY, 1280 * power);
				}
			} else if (kickState == 3) {
				// 0 held: a shot, rising with power.
				if (held(1024) && power < 12) {
					if ((power += 2) > 12) {
						power = 12;
					}
				} else {
					kickState = 0;
					kick(11776 * power / 12);
				}
			}
		} else {
			kickState = 0;
			if (pressed(256)) {
				// Fire without the ball: a tackle.
				challenge();
			} else if (pressed(512) || pressed(1024)) {
				// # or 0 without the ball: control goes to the team-mate best placed.
				team.issueMoves(true);
			}
		}
		humanOrder = false;
		if (command != 0 || controlled != this) {
			return;
		}
		if (dir >= 0) {
			setVelocity((holder == this ? speed : sprintSpeed) * 480 >> 8, dir);
			velX = stepDx;
			velY = stepDy;
			facing = dir;
			turnTarget = -1;
			action = holder == this ? 13 : 1;
			stepCounter++;
		} else {
			velX = 0;
			velY = 0;
			action = holder == this && canClaim ? 8 : 0;
		}
	}

	/**
	 * One frame of this player: its order or the user's keys, the ball, its facing and its
	 * animation segment. Car.updatePhysics and advance follow.
	 */
	public void update() {
		frameCounter++;
		if (team == null) {
			// The referee keeps about 80 pixels below the ball.
			if (!runToward(Car.playerCar.worldX, Car.playerCar.worldY + (Car.playerCar.worldY > 0 ? -20480 : 20480), speed)) {
				return;
			}
			action = 0;
			return;
		}
		if (!loaded) {
			loadAttributes();
		}
		if (status != 0) {
			// Sent off: it walks to the nearer touch line and leaves.
			dropBall();
			if (userControlled) {
				release();
			}
			if (hidden == 0 && runToward(worldX, worldY > 0 ? 94208 : -94208, speed)) {
				hidden = 1;
			}
			animate();
			return;
		}
		hidden = 0;
		if (holdTimer > 0) {
			holdTimer--;
		}
		// Moved from outside (runAiTurn): a dribble step in progress is given up, and the
		// segment is set again below.
		if (dirty) {
			dirty = false;
			if (dribbler == this && command == 0) {
				dribbler = null;
			}
		}
		urgent = false;
		for (int i = 0; i < 11; i++) {
			Unit rival = BattleEngine.instances[1 - team.side].units[i];
			if (rival.status == 0 && GameRenderer.approxDistance(rival.worldX - worldX, rival.worldY - worldY) < 10240) {
				urgent = true;
				break;
			}
		}
		if (holdTimer > 0 || !readyToMove && command == 0) {
			velX = 0;
			velY = 0;
		} else if (command != 0) {
			runCommand();
		} else if (isHuman()) {
			updateHuman();
		} else if (action == 5 && ++substate > 6) {
			action = 0;
		}
		if (BattleEngine.phase == 0) {
			touchBall();
		}
		if (holder == this) {
			carryBall();
		}
		// Turning: one octant every second frame.
		if (turnTarget >= 0 && facing != turnTarget && (frameCounter & 1) == 0) {
			facing = facing + (directionDelta(facing, turnTarget) > 0 ? 1 : -1) & 7;
		}
		if (velX == 0 && velY == 0) {
			idleTime++;
		} else {
			idleTime = 0;
		}
		prevMode = mode;
		animate();
	}

	// Segment of the action for the 8-way facing.
	private void animate() {
		if (model == null || model.sequenceIds == null) {
			return;
		}
		int seg = this == Car.leadRacer ? 68 : ACTION_SEGMENTS[action < 0 || action >= ACTION_SEGMENTS.length ? 0 : action] + (facing & 7);
		if (seg < model.sequenceIds.length) {
			setSegment(seg, redraw);
		}
		redraw = false;
	}
}
