/**
 * AI controller for the units of one side of a battle. The other side's
 * controller is reached through {@link #instances}.
 */
/** One side of the match: lays its units out on a coarse occupancy board,
 *  picks their actions and plays out their queued commands every frame. */
/**
 * Holds one army's units and formation state. The static fields are shared by both armies, and
 * instances is indexed by side.
 */
/**
 * One instance per army, each with 11 units. The statics hold the shared battle state that
 * updateBattle advances once per frame.
 */
/**
 * Each instance is one side of a match. Static fields hold state shared by both sides and the
 * scripted tutorial, so the instances in instances, currentArmy and active read and write the same
 * phase, selection and tutorial values.
 */
public final class BattleEngine {

	public static final int MAX_SQUAD = 11;

	public static BattleEngine[] instances;
	public static BattleEngine currentArmy;
	public static BattleEngine active;
	private BattleEngine battleState;
	public static int activeSide;
	public boolean facingLeft;
	public static int idleState = 0;
	public static int awaySide = 1;
	public int actionCount;
	/**
	 * Slot 0 is handled apart from slots 1 to 10. canAct, unitTimers, holdPosition and attackFlags
	 * are indexed by the same slot numbers.
	 */
	/**
	 * Slot 0 is skipped by layout and move selection; slots 1 to 10 are placed on the field.
	 */
	public Unit[] units = new Unit[11];
	public Unit anchor;
	public int side;
	public int controlMode;
	public int idleDirection = -1;
	public int runX;
	public int runY;
	public int faceX;
	public int faceY;
	public int runBudget = -1;
	public int runCostBias;
	public int actionCount3;
	public boolean running;
	public static int activeSide2;
	public int formationIndex;
	// x steps are read at index + 2, y steps at index, for the 8 directions
	/**
	 * For a direction d from 0 to 7, the Y step is directionOffsets[d] and the X step is
	 * directionOffsets[d + 2]. The two extra entries let d + 2 reach 9. Examples: d = 0 gives (0,
	 * -1), d = 2 gives (1, 0), d = 4 gives (0, 1) and d = 6 gives (-1, 0).
	 */
	/**
	 * Index d gives the y step and d + 2 the x step, so d must stay in 0..7. For example, d = 2
	 * reads 1 and 0, a step along +x.
	 */
	/**
	 * Entry i is the y step and entry i + 2 is the x step for direction i in 0..7. The two extra
	 * entries keep i + 2 in range. Example: i = 0 gives (0, -1) and i = 2 gives (1, 0).
	 */
	private static final int[] directionOffsets = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
	private int offsetX;
	private int offsetY;
	// 33 x 21 occupancy grid, column-major: (x + 16) * 21 + (y + 10)
	/**
	 * Board grid of 33 x 21 cells, indexed as (X + 16) * 21 + (Y + 10), so X must be in -16..16
	 * and Y in -10..10.
	 */
	/** Occupancy board: 33 columns of 21 cells each. */
	private byte[] boardData = new byte[693];
	private static byte[] boardLayout = new byte[21];
	private byte[] costBuffer = new byte[44];
	private int counter = 0;
	private static int lastIndex;
	private static int nextId;
	public static int aimPixelX;
	public static int aimPixelY;
	// Position computed by clampToRange
	// placeX/placeY receive the point computed by clampToRange
	public static int placeX;
	public static int placeY;
	/**
	 * One pending request per slot. updateUnits clears it when the request is carried out, or
	 * drops it in the send-home branch.
	 */
	public boolean[] canAct = new boolean[11];
	private boolean isBlocked;
	private boolean engaged;
	public static int turnTimer;
	public static int turnLimit;
	private int attackCooldown = 0;
	public static int focusIndex = -1;
	private int[] unitTimers = new int[11];
	private boolean[] holdPosition = new boolean[11];
	/**
	 * Each row is one candidate action. Column [0] holds the kind (1, 3, 4, 5 or 10000 in
	 * updateUnits), and [2] and [3] hold the target X and Y.
	 */
	// One row per action: id, score, target x, target y.
	private static int[][] actionScores = new int[5][4];
	// Pairs of (direction, distance) to each active opponent.
	private int[] pathBuffer = new int[20];
	private static int pathCount = 0;
	private boolean awaitingInput;
	private boolean combat;
	private boolean isDefending;
	private boolean flankLeft;
	private boolean flankRight;
	public int evasion;
	private int lastAction;
	// Candidate tables: x, y and weight (-1 marks a rejected candidate).
	private static int[][] attackTable = new int[10][3];
	private static int[][] defenseTable = new int[8][3];
	private static int[][] moveTable = new int[5][3];
	private static int directionAngle;
	private static int bestX = 0;
	private static int bestY = 0;
	private int cooldown = 5;
	private boolean hasAttackPlan;
	private static int[] damageTable = new int[10];
	private int aimSnapX;
	private boolean setupDone;
	private int setupTicks = 0;
	public static long frameTime;
	private static boolean hasFlag;
	// target point written by computeTarget()
	public static int focusX;
	public static int focusY;
	static Unit focusUnit;
	public static int cameraMode;
	// 16 entries per unit
	/**
	 * 176 = 11 * 16: one block of 16 entries for each of the 11 slots, addressed as cellMap[i <<
	 * 4].
	 */
	/** Queued commands, four per unit, each stored as type, x, y and argument. */
	protected int[] cellMap = new int[176];
	/** Number of commands still queued for each unit. */
	private int[] attackFlags = new int[11];
	private static boolean sideChanged;
	private static int lastHolderX;
	private static int lastHolderY;
	private static int lastCamX;
	private static int lastCamY;
	public static boolean isDirty;
	private static int idleTicks;
	private static int holderSide = 2;
	private static int prevHolderSide = 2;
	public int leftFlank;
	public int maxRange;
	private long accumulatedTime;
	/**
	 * Intercepts are considered only for a ball beyond this X magnitude (100 after >> 8).
	 */
	private static int edgeLimit = 25600;
	public static int phase = -1;
	public static int lastPhase = -1;
	private static boolean isBusy;
	public static int actionSide;
	public static BattleEngine actionSideRef;
	public static int activeIndex;
	protected static Unit activeUnit;
	public static int actionX;
	public static int actionY;
	public static int subPhase;
	/**
	 * A static field read through a null-typed expression never dereferences it, so this only
	 * copies subPhase's starting value, 0. subPhase is declared above, so it is already
	 * initialised here.
	 */
	private static int lastSubPhase = ((BattleEngine) null).subPhase;
	private static int savedSubPhase = ((BattleEngine) null).subPhase;
	public static int phaseCounter;
	private static boolean fireEnabled;
	private static boolean passEnabled;
	public static boolean lobEnabled;
	public static int cursorX;
	public static int cursorY;
	private static int aimX;
	private static int aimY;
	public static boolean cameraLocked;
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
	private static Unit aiTarget = null;
	public static boolean animating = false;
	public static int animFrame = 0;
	public static int wallSize;
	public static boolean autoMove;
	public static boolean aborted;
	private int aiChoice = 0;
	private int aiDelay = 0;
	public static Unit primaryTarget = null;
	public static Unit retreatUnit = null;
	public static Unit marker = null;
	public static int stageId;
	public static boolean stepChanged;
	public static long timestamp = 0L;
	public static long stageStartTime;
	private static int waitTicks;
	public static int messageIndex;
	private static int dragCount;
	private static int directionMask;
	public static int variant = 1;
	public static boolean briefingDone;
	public static boolean alertRaised;
	private static boolean comboTriggered = false;
	public static byte eventKind;
	public static boolean freePlay;
	public static boolean keyPressed;
	public static boolean allowInput = true;
	public static boolean comboA = false;
	public static boolean comboB = false;
	public static boolean comboC = false;
	public static boolean showStats = false;
	private static int actionCount2;
	static boolean comboD;
	private static int nextStep;
	private static int nextMessage;
	public static boolean intercepted;
	public static boolean chasing;
	public static boolean inRange;
	public int stanceMode;
	/**
	 * Squad tables indexed by line-up slot (a team has up to 30 roster records of 35 bytes, see
	 * GameState2.lData): the roster record of the player in each slot, the fatigue of each roster
	 * record, and the players who cannot play (the line-up screen marks them and the match does
	 * not start with one of them in the first 11). GameScreens.swapPlayers swaps the entries of
	 * two slots. Each slot starts on its own record.
	 */
	public int[] rosterIds = new int[30];
	public int[] fatigue = new int[30];
	public boolean[] sidelined = new boolean[30];
	{
		for (int i = 0; i < rosterIds.length; i++) {
			rosterIds[i] = i;
		}
	}
	// Kit colour, copied to GameState2.kTable by the loader step that calls applyKit.
	public int kitColor;
	// Line shift of the attack/defence style chosen on screen 105: (bias - 5) * 2, -10..10.
	public int lineShift;
	// Fill of the team's HUD bar, 0..110; GameRenderer flashes it above 107 and then empties it.
	public int barFill;
	// Tactic of each side, 0..4 (strings 33..37), chosen on screen 105.
	public static int[] strategies = new int[2];
	// The distance circle GameRenderer draws around the ball while showDistance() holds. A
	// negative radius is reset to 174 by the renderer; the angle is its turning highlight.
	public static int arcRadius = -1;
	public static int arcAngle;
	public static boolean showArc;
	// While set, the set-piece panels are not drawn; resume() clears it.
	public static boolean holdInput;
	// Tutorial HUD: without a coach the status line shows string 861 instead of the step message.
	public static boolean hasCoach = true;
	public static boolean showBench;
	// Set when the tutorial is left for the next match, so the frame only redraws.
	public static boolean cutsceneActive;
	public static int menuState;
	// Result after the last goal, seen from the scorer's side: 2 ahead, 1 level, 0 behind.
	public static int resultCode;

	final void planMove(int kind) {
		// lapProgress must be at least 1, since the sample before it seeds the height comparison.
		int highestZ = Car.pathZ[Car.lapProgress - 1];
		stanceMode = 0;
		int step;
		if (kind == 0) {
			step = 8192;
			runCostBias = 3;
		} else if (kind == 4) {
			step = 7168;
			runCostBias = 3;
		} else if (kind == 1) {
			step = 3584;
			runCostBias = 3;
		} else if (kind == 2) {
			step = 5120;
			runCostBias = 2;
			stanceMode = 2;
		} else {
			step = 2560;
			runCostBias = 3;
			stanceMode = 1;
		}
		runBudget = Car.lapProgress;
		// Samples are scanned two at a time, stopping at index 100 or once x leaves ±135168 or y
		// leaves ±86016. runBudget follows heights that do not fall and ends on the first
		// falling sample at or below step. A falling sample at or below zero ends the scan without
		// being taken.
		for (int index = Car.lapProgress; index < 100 && Math.abs(Car.pathX[index]) <= 135168 && Math.abs(Car.pathY[index]) <= 86016; index += 2) {
			if (Car.pathZ[index] - highestZ < 0) {
				if (Car.pathZ[index] <= 0) {
					break;
				}
				if (Car.pathZ[index] <= step) {
					runBudget = index;
					break;
				}
			} else {
				runBudget = index;
			}
			highestZ = Car.pathZ[index];
		}
		runX = Car.pathX[runBudget];
		runY = Car.pathY[runBudget];
		// Made relative so that lapProgress itself counts as 1: lapProgress 10 and sample 14 give
		// 5.
		runBudget -= Car.lapProgress - 1;
		faceX = runX;
		faceY = runY;
		if (Unit.anchors[side] != null && side == activeSide2 && stanceMode != 0) {
			int aimDir = rotateDirection(Unit.directionTo(faceX - Unit.anchors[side].worldX, faceY - Unit.anchors[side].worldY));
			// An aim outside directions 1 to 3 in this side's frame cancels the stance and falls
			// back to kind 1.
			if (aimDir <= 0 || aimDir >= 4) {
				kind = 1;
				stanceMode = 0;
			} else if (kind == 2) {
				// Kinds 2 and 3 pull the cursor back along the aim by 5120 or 6400 through
				// Unit.stepX and Unit.stepY. faceX and faceY keep the path point.
				Unit.setVelocity(5120, aimDir);
				runX -= Unit.stepDx;
				runY -= Unit.stepDy;
			} else if (kind == 3) {
				Unit.setVelocity(6400, aimDir);
				runX -= Unit.stepDx;
				runY -= Unit.stepDy;
			}
		}
		actionCount3 = kind;
	}

	public final void assignSide(int sideId) {
		side = sideId;
		// sideId must be 0 or 1 and both instances must exist, since the rival is the other
		// instance.
		battleState = instances[1 - sideId];
		anchor = units[0];
		anchor.mode = 14;
		anchor.scale = 1728;
		for (int index = 0; index < MAX_SQUAD; index++) {
			units[index].team = this;
			units[index].rivalEngine = battleState;
			units[index].slot = index;
		}
		// The formation is loaded last because loadFormation reads anchor, units and side.
		if (side == 0) {
			loadFormation(GameState2.aeValues[0]);
		} else {
			loadFormation(GameState2.aeValues[1]);
		}
	}

	// Each formation record is 67 bytes: group sizes as digits, then 6 bytes per unit, then two flank values
	public final void loadFormation(int formationIndex) {
		formationIndex = this.formationIndex = formationIndex;
		// Group sizes are ASCII digits, so 48 is subtracted. count3 is cumulative: units 1 to
		// count2 form group 1, and units up to count3 form group 2.
		int count2 = GameState2.vertexBytes[formationIndex * 67 + 1] - 48;
		int count3 = count2 + GameState2.vertexBytes[formationIndex * 67 + 2] - 48;
		int base = formationIndex * 67 + 5;
		anchor.slotX = -16;
		anchor.slotY = 0;
		anchor.group = 0;
		for (int index = 1; index < MAX_SQUAD; index++) {
			int copyStart = (index - 1) * 6;
			final Unit unit = units[index];
			unit.slotX = GameState2.vertexBytes[base + copyStart];
			unit.slotY = GameState2.vertexBytes[base + copyStart + 1];
			// Units 1 to 10 take 6 bytes each, at record offsets 5 to 64: slotX, slotY, then the
			// four reach bytes copied to slot * 4.
			System.arraycopy(GameState2.vertexBytes, base + copyStart + 2, costBuffer, index << 2, 4);
			unit.frontX = unit.slotX + 4;
			if (index <= count2) {
				// slotMid pulls slotX toward the back edge -16 by 1/2, 2/3 or 3/4 depending on
				// group. For slotX 8 this gives -4, 0 or 2.
				unit.backX = (unit.slotX + 16) / 2 - 16;
				unit.group = 1;
			} else if (index <= count3) {
				unit.backX = (unit.slotX + 16 << 1) / 3 - 16;
				unit.group = 2;
			} else {
				unit.backX = (unit.slotX + 16) * 3 / 4 - 16;
				unit.group = 3;
			}
		}
		leftFlank = GameState2.vertexBytes[formationIndex * 67 + 65];
		maxRange = GameState2.vertexBytes[formationIndex * 67 + 66];
		byte[] label = new byte[7];
		// The label joins the digits at record offsets 1 to 4 with '-'.
		for (int i = 0; i < label.length; i++) {
			if ((i & 1) == 1) {
				label[i] = '-';
			} else {
				label[i] = GameState2.vertexBytes[67 * this.formationIndex + 1 + i / 2];
			}
		}
		GameState2.labelTexts[side] = new String(label);
	}

	public final void applyKit(int kit) {
		kitColor = kit;
	}

	public static void swapUnits(Unit first, Unit second) {
		BattleEngine engine = first.team;
		int swapX;
		swapX = first.slotX;
		first.slotX = second.slotX;
		second.slotX = swapX;
		int swapY;
		swapY = first.slotY;
		first.slotY = second.slotY;
		second.slotY = swapY;
		swapX = first.slotX;
		first.slotX = second.slotX;
		second.slotX = swapX;
		for (int i = 0; i < 4; i++) {
			byte tmp;
			tmp = engine.costBuffer[(first.slot << 2) + i];
			engine.costBuffer[(first.slot << 2) + i] = engine.costBuffer[(second.slot << 2) + i];
			engine.costBuffer[(second.slot << 2) + i] = tmp;
		}
		int leftX;
		leftX = first.frontX;
		first.frontX = second.frontX;
		second.frontX = leftX;
		int selectIndex;
		selectIndex = first.group;
		first.group = second.group;
		second.group = selectIndex;
		int side;
		side = first.backX;
		first.backX = second.backX;
		second.backX = side;
		swapX = first.slotX;
		first.slotX = second.slotX;
		second.slotX = swapX;
	}

	public final int mirrorX(int v) {
		return facingLeft ? v : -v;
	}

	public final int rotateDirection(int dir) {
		// When facingLeft is false, an 8-way direction is turned half round, so 1 becomes 5 and 6
		// becomes 2.
		return facingLeft ? dir : dir + 4 & 7;
	}

	/**
	 * Mirrors the value so this side always works toward +x, drops the 8 fraction bits, then
	 * rounds to 32-pixel cells: 40960 >> 8 = 160, and (160 + 16) >> 5 = 5.
	 */
	public final int toGridCoord(int v) {
		v = facingLeft ? v : -v;
		v = (v >> 8) + 16 >> 5;
		return v;
	}

	private int toFixedX(int v) {
		// Turns a cell back into fixed point: cell 5 gives 5 << 13 = 40960.
		return facingLeft ? v << 13 : -(v << 13);
	}

	private int toFixedY(int v) {
		// Adds a random spread of -16 to 16 pixels before scaling to fixed point.
		return facingLeft ? (v << 5) + GameRenderer.randomRange(-16, 16) << 8 : -((v << 5) + GameRenderer.randomRange(-16, 16) << 8);
	}

	private void updateUnitGridPositions() {
		for (int index = 0; index < MAX_SQUAD; index++) {
			final Unit unit = units[index];
			// Dead units keep their last cell values.
			if (unit.status != 0) {
				continue;
			}
			unit.screenCol = ((facingLeft ? unit.worldX : -unit.worldX) >> 8) + 16 >> 5;
			unit.screenRow = ((facingLeft ? unit.worldY : -unit.worldY) >> 8) + 16 >> 5;
		}
	}

	// Fills a square of the given radius around (x, y), clipped to the board, with the type value
	private void markOccupied(int x, int y, int range, int type) {
		int minX = -range;
		int minY = -range;
		int maxX = range;
		int maxY = range;
		final int LevelLeft  = -16 - x;
		final int LevelRight = 16 - x;
		final int LevelUp    = -10 - y;
		final int LevelDown  = 10 - y;
		// The bounds are clipped so the square never leaves the 33 by 21 board. A range of 2 marks
		// up to 5 by 5 cells.
		if (minX < LevelLeft) {
			minX = LevelLeft;
		} else if (minX > LevelRight) {
			minX = LevelRight;
		}
		if (maxX < LevelLeft) {
			maxX = LevelLeft;
		} else if (maxX > LevelRight) {
			maxX = LevelRight;
		}
		if (minY < LevelUp) {
			minY = LevelUp;
		} else if (minY > LevelDown) {
			minY = LevelDown;
		}
		if (maxY < LevelUp) {
			maxY = LevelUp;
		} else if (maxY > LevelDown) {
			maxY = LevelDown;
		}
		// boardLayout holds one clipped column of type values, built once and copied into each
		// column, and +21 steps to the next column. It is static, so every engine shares it.
		int posIndex = (x + minX + 16) * 21 + (minY + y + 10);
		int width = maxY - minY + 1;
		for (int kX = minX; kX <= maxX; kX++) {
			if (kX == minX) {
				for (int kY = minY; kY <= maxY; kY++) {
					boardLayout[kY - minY] = (byte) type;
				}
			}
			System.arraycopy(boardLayout, 0x0, boardData, posIndex, width);
			posIndex += 21;
		}
	}

	private void moveUnit(int unitIndex) {
		final Unit unit = units[unitIndex];
		int y = unit.homeX;
		int yVal = unit.homeY;
		int index = unitIndex << 2;
		int code = Unit.directionTo(offsetX - y, offsetY - yVal);
		int leftY;
		int upY;
		// With direction 1, a unit whose reach box already holds the on-board target goes straight
		// to it.
		if (idleDirection == 1 && isOnBoard(offsetX, offsetY) && isWithinUnitBox(unitIndex, offsetX, offsetY)) {
			leftY = y;
			upY = yVal;
		} else {
			// Each unit has four reach bytes at slot * 4: toward -x, toward +x, toward -y and
			// toward +y. The step uses the pair matching the signs of the direction, so code 1
			// moves +x by byte 1 and -y by byte 2.
			int leftOffset = code > 3 ? costBuffer[index] : costBuffer[index + 1];
			int upOffset = code < 2 || code > 6 ? costBuffer[index + 2] : costBuffer[index + 3];
			leftY = y + directionOffsets[code + 2] * leftOffset;
			upY = yVal + directionOffsets[code] * upOffset;
		}
		if (idleDirection == -1) {
			if (offsetX > 4 && leftY < -8) {
				leftY = -8;
			} else if (offsetX > -4 && leftY < -12) {
				leftY = -12;
			}
			if (leftY > unit.homeX) {
				leftY = unit.homeX;
			}
			if (unit.group == 2 && leftY > 0) {
				upY = upY * 3 >> 2;
			}
		} else {
			if (offsetX < -4 && leftY > 8) {
				leftY = 8;
			} else if (offsetX < 4 && leftY > 12) {
				leftY = 12;
			}
		}
		if (phase == 0 && idleDirection == 1 && unit.group != 1 && leftY >= offsetX - 4) {
			if (yVal > 5 && counter == 1) {
				upY = yVal + costBuffer[index + 3];
			} else if (yVal < -5 && counter == 0) {
				upY = yVal - costBuffer[index + 2];
			}
		}
		if ((Car.raceEnded || phase == 4) && idleDirection == -1) {
			// The rival's target column is turned into fixed point through the rival's own
			// mirroring and back through this engine's, so it lands in this side's grid. The unit
			// stays one column short of it.
			if (GameState2.gameMode == 6 && leftY >= toGridCoord(battleState.toFixedX(battleState.units[2].formationX))) {
				leftY = toGridCoord(battleState.toFixedX(battleState.units[2].formationX)) - 1;
			} else if (GameState2.gameMode != 6 && leftY >= toGridCoord(battleState.toFixedX(battleState.units[findEmptyIndex(1 - side, 2, 10, 1)].formationX))) {
				leftY = toGridCoord(battleState.toFixedX(battleState.units[findEmptyIndex(1 - side, 2, 10, 1)].formationX)) - 1;
			}
		}
		// The first try keeps the unit inside its reach box. Outside phase 0, a failed try is
		// repeated without the box.
		if (!tryPlaceUnit(unitIndex, leftY, upY, true) && phase != 0) {
			tryPlaceUnit(unitIndex, leftY, upY, false);
		}
	}

	private boolean performAiAction(int state) {
		switch (state) {
		case 0:
			if (aimSnapX >= 13) {
				lastIndex = GameRenderer.randomRange(11, 12);
			} else {
				lastIndex = Math.min(lastIndex = GameRenderer.randomRange(aimSnapX - 4, offsetX > 8 ? aimSnapX : aimSnapX - 2), 11);
			}
			if (counter == 1) {
				nextId = GameRenderer.randomRange(4, 5);
			} else {
				nextId = GameRenderer.randomRange(-5, -4);
			}
			break;
		case 1:
			final int firstX = aimSnapX >= 13 ? 12 : Math.max(aimSnapX - 4, offsetX);
			int maxX = aimSnapX >= 13 ? 13 : (offsetX > 8 ? aimSnapX : aimSnapX - 2);
			lastIndex = GameRenderer.randomRange(firstX, maxX);
			nextId = GameRenderer.randomRange(-3, 3);
			break;
		case 2:
			Unit shooter = Unit.holder;
			int index;
			Unit target;
			label:
			{
				index = 1;
				while (index < MAX_SQUAD) {
					target = battleState.units[index];
					// Picks the first live rival unit from index 1 with ammo at most 128 in a lane
					// facing opposite the shooter. If there is none, false is returned.
					if (target.status != 0 || (target.fatigue > 128) || !Unit.isFarDir(shooter.facing + 4 & 7, target.ballDirection)) {
						++index;
						continue;
					}
					break label;
				}
				return false;
			}
			Car car = battleState.units[index];
			int dir = rotateDirection(shooter.facing);
			lastIndex = toGridCoord(car.worldX);
			nextId = toGridCoord(car.worldY);
			// The cell is offset by a sideways step, with the side chosen by isInFront, then by a
			// step along the shooter's direction. Results go to the statics lastIndex and nextId.
			Unit.setVelocity(2, dir + (Unit.holder.isClockwise(car.worldX, car.worldY, Unit.holder.facing) ? -2 : 2) + 8 & 7);
			lastIndex += Unit.stepDx;
			nextId += Unit.stepDy;
			Unit.setVelocity(2, dir);
			lastIndex += Unit.stepDx;
			nextId += Unit.stepDy;
			return isOnBoard(lastIndex, nextId);
		default:
			break;
		}
		return true;
	}

	public final void computeTargetPos(int ownerIdx, int range) {
		if (battleState.units[ownerIdx] == Unit.passTarget) {
			aimPixelX = Car.playerCar.lastSafeX;
			aimPixelY = Car.playerCar.lastSafeY;
			// A range of 0 counts as one cell, 32 pixels, shifted into fixed point.
			Unit.setVelocity((range == 0 ? 32 : range << 5) << 8,
					Unit.directionTo(aimPixelX - Unit.passTarget.worldX, aimPixelY - Unit.passTarget.worldY));
			aimPixelX += Unit.stepDx;
			aimPixelY += Unit.stepDy;
			return;
		}
		aimPixelX = battleState.units[ownerIdx].worldX;
		aimPixelY = battleState.units[ownerIdx].worldY;
		if (range == 0) {
			Unit.setVelocity(1280, battleState.units[ownerIdx].facing);
			aimPixelX += Unit.stepDx;
			aimPixelY += Unit.stepDy;
			return;
		}
		// range is given in cells, and << 5 turns it into pixels.
		clampToRange(range << 5, facingLeft ? -133120 : 133120, 0, aimPixelX, aimPixelY);
		aimPixelX = placeX;
		aimPixelY = placeY;
	}

	public static void clampToRange(int maxDist, int fromX, int fromY, int toX, int toY) {
		int dist;
		if ((dist = GameRenderer.approxDistance(toX - fromX >> 8, toY - fromY >> 8)) <= maxDist) {
			placeX = toX;
			placeY = toY;
			return;
		}
		// Beyond maxDist, the point is moved maxDist pixels from "to" toward "from". Example: from
		// 0 to 25600, with maxDist 40 and a distance of 100, gives 25600 - 10240 = 15360. Results
		// go to the statics placeX and placeY.
		placeX = toX - (maxDist * (toX - fromX >> 8) / dist << 8);
		placeY = toY - (maxDist * (toY - fromY >> 8) / dist << 8);
	}

	private static boolean isInBounds(int x, int y, int maxX, int maxY) {
		return !(x < 0 || y < 0 || x > maxX || y > maxY);
	}

	private boolean isWithinUnitBox(int unitIdx, int x, int y) {
		int unitX = units[unitIdx].homeX;
		int unitY = units[unitIdx].homeY;
		int offsetIdx = unitIdx << 2;
		if (x < unitX - costBuffer[offsetIdx]
				|| x > unitX + costBuffer[offsetIdx + 1]
						|| y < unitY - costBuffer[offsetIdx + 2]
								|| y > unitY + costBuffer[offsetIdx + 3]) {
			return false;
		}
		if (idleDirection == -1) {
			// With direction -1 only the reach box matters. Otherwise x must also stay within one
			// column past aimSnapX.
			return true;
		}
		if (x > aimSnapX + 1) {
			return false;
		}
		return true;
	}

	public final boolean isInAttackZone(int x, int y) {
		int col = toGridCoord(x);
		int row = toGridCoord(y);
		// True from column 11 forward and for rows -6 to 6, in this side's mirrored frame.
		return col >= 11 && row >= -6 && row <= 6;
	}

	private static boolean isOnBoard(int x, int y) {
		return !(x > 16 || x < -16 || y > 10 || y < -10);
	}

	// Places the unit at the requested cell or, if taken, at the first free cell found on growing square rings
	private boolean tryPlaceUnit(int unitIdx, int gridX, int gridY, boolean checkUnitBox) {
		int boardIndex = (gridX + 16) * 21 + gridY + 10;
		if (!isOnBoard(gridX, gridY)) {
			// Off the board, the unit keeps its current cell and that cell is marked again.
			placeUnit(unitIdx, units[unitIdx].homeX, units[unitIdx].homeY);
			return false;
		}
		if (boardData[boardIndex] != 0 || (checkUnitBox && !isWithinUnitBox(unitIdx, gridX, gridY))) {
			int maxRadius = phase == 0 ? 8 : 16;
			for (int r = 1; r <= maxRadius; r++) {
				int edgeLen = r;
				int dirIdx = 2;
				int cx = gridX;
				int cy = gridY - r;
				int idx = boardIndex - r;
				int dx = 1;
				int dy = 0;
				int stepsInEdge = 0;
				// The ring walk starts r cells above the target and goes r cells in +x, then 2r in
				// +y, 2r in -x, 2r in -y and r in +x back to the start, visiting all 8r border
				// cells. idx tracks the same cell with a stride of 21 per column and 1 per row.
				do {
					// isOnBoard must be tested before boardData[idx], since idx follows cx and cy
					// off the board and can then leave the array or land in a neighbouring column.
					if (isOnBoard(cx, cy) && boardData[idx] == 0 && (!checkUnitBox || isWithinUnitBox(unitIdx, cx, cy))) {
						if (phase != 4) {
							placeUnit(unitIdx, cx, cy);
							return true;
						}
						if (idleDirection != -1 || cx < aimSnapX) {
							placeUnit(unitIdx, cx, cy);
							return true;
						}
					}
					if (stepsInEdge == edgeLen) {
						dirIdx = dirIdx + 2 & 7;
						dx = directionOffsets[dirIdx + 2];
						dy = directionOffsets[dirIdx];
						stepsInEdge = 0;
						edgeLen = r << 1;
					}
					cx += dx;
					cy += dy;
					if (dirIdx == 0) {
						idx--;
					} else if (dirIdx == 4) {
						idx++;
					} else if (dirIdx == 2) {
						idx += 21;
					} else if (dirIdx == 6) {
						idx -= 21;
					}
					stepsInEdge++;
				} while (cx != gridX || cy != gridY - r);
			}
			// With no free cell within maxRadius, the unit still takes the requested cell,
			// overlapping whoever holds it, and false is returned.
			placeUnit(unitIdx, gridX, gridY);
			return false;
		}
		placeUnit(unitIdx, gridX, gridY);
		return true;
	}

	private int findNearestUnit(int gridX, int gridY, boolean skipAnchor) {
		// Only units closer than 20 in phase 3, or 40 otherwise, qualify. With none, index 0 is
		// returned even when skipAnchor is set.
		int minDistance = phase == 3 ? 20 : 40;
		int nearestIndex = 0;
		int startIndex = skipAnchor ? 1 : 0;
		for (int i = startIndex; i < MAX_SQUAD; i++) {
			Unit unit = units[i];
			if (unit.status != 0 || (unit.mode != 0 && unit.mode != 14 && ((phase == 0) || unit.mode != 12))) {
				continue;
			}
			int dx = gridX - unit.screenCol;
			int dy = gridY - unit.screenRow;
			// Manhattan distance is measured from screenCol and screenRow, so
			// updateUnitGridPositions must have run first. The anchor's distance is halved to
			// favour it.
			int distance = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);
			if (i == 0) {
				distance >>= 1;
			}
			if (minDistance > distance) {
				minDistance = distance;
				nearestIndex = i;
			}
		}
		return nearestIndex;
	}

	private int findTargetUnit() {
		// Priority order: the hovered own unit, this side's target unless it is the last one, the
		// focused unit under control mode 0, then the nearest unit.
		if (Unit.passTarget != null && Unit.passTarget.team.side == side) {
			return Unit.passTarget.slot;
		}
		if (Unit.selectedUnits[side] != null && Unit.selectedUnits[side] != Unit.lastToucher) {
			return Unit.selectedUnits[side].slot;
		}
		if (controlMode == 0 && focusIndex != -1) {
			return units[focusIndex].slot;
		}
		return findNearestUnit(offsetX, offsetY, idleDirection != 1 || (Unit.lastToucher != null && Unit.lastToucher.team.side != side) || offsetX >= -15 || Math.abs(offsetY) >= 4);
	}

	private void placeUnit(int unitIdx, int gridX, int gridY) {
		// In phase 5 with direction -1, y is scaled by 3/4, so 8 gives 6 and -7 gives -6 because
		// >> floors. Group 3 is also pulled toward -16 in x.
		if (phase == 5 && idleDirection == -1) {
			if (units[unitIdx].group == 3) {
				gridX = ((gridX + 16) * 3 >> 2) - 16;
			}
			gridY = gridY * 3 >> 2;
		}
		// A cell past aimSnapX is clamped to it when randomRange(0, 9) gives 0 to 6, but the board
		// is still marked at gridX.
		if (gridX > aimSnapX && GameRenderer.randomRange(0, 9) <= 6) {
			units[unitIdx].formationX = aimSnapX;
		} else {
			units[unitIdx].formationX = gridX;
		}
		units[unitIdx].formationY = gridY;
		// The footprint radius is 0 when subPhase is 0 outside phase 0, 1 with direction -1, and 2
		// otherwise.
		int targetSize = 2;
		if (subPhase == 0 && phase != 0) {
			targetSize = 0;
		} else if (idleDirection == -1) {
			targetSize = 1;
		}
		markOccupied(gridX, gridY, targetSize, side + 1);
	}

	private void updateSelectionFlags(boolean includeAll) {
		for (int index = 1; index < MAX_SQUAD; index++) {
			final Unit unit = units[index];
			if (unit.status != 0) {
				continue;
			}
			// With includeAll true, this handles units in mode 0 in both this and the last frame.
			// With false it handles the rest, moving only those now in mode 0. The anchor at index
			// 0 is skipped.
			if (includeAll == (unit.mode == 0 && unit.prevMode == 0)) {
				if (includeAll || unit.mode == 0) {
					moveUnit(index);
				}
				// A mode change always allows action. On a steady mode, modes 1, 5 and 7 never
				// allow it, mode 8 allows it when the cost changes, and other modes allow it while
				// the unit is off target.
				if (unit.prevMode != unit.mode) {
					canAct[index] = true;
				} else {
					switch (unit.mode) {
					case 5:
					case 1:
					case 7:
						canAct[index] = false;
						break;
					case 8:
						canAct[index] = unit.partnerIndex != unit.markIndex;
						break;
					default:
						canAct[index] = unit.curX != unit.formationX || unit.curY != unit.formationY;
					}
				}
				if (canAct[index]) {
					unitTimers[index] = 0;
				}
			}
		}
	}

    /**
     * Gives unit myIdx its next orders against the current leader. Returns true
     * when an order was issued or when there is no leader at all.
     */
    private boolean engageUnit(int myIdx) {
        Unit me = units[myIdx];
        // Pick the target leader
        Unit enemy;
        if (Unit.holder != null)
            enemy = Unit.holder;
        else if (Unit.dribbler != null)
            enemy = Unit.dribbler;
        else
            return true;

        // Only in phase 0, against the other side, while the race is running
        if (phase != 0 || enemy.team.side == me.team.side || Car.raceEnded) {
            return false;
        }

        // A standing leaderA turns towards this unit when it comes close
        if (Unit.holder != null
                && Unit.holder.slot != 0
                && me.ballDistance <= 5120
                && Unit.holder.velX == 0
                && Unit.holder.velY == 0) {
            int relDir = Unit.directionTo(Unit.holder.worldX - me.worldX, Unit.holder.worldY - me.worldY);
            if (Unit.holder.slot != 0
                    && Unit.holder.action == 0
                    && relDir != Unit.holder.facing
                    && GameState2.elapsedTime >= Unit.holder.nextFire) {
                // Limits leaderA to one turn every 10 clock ticks.
                Unit.holder.nextFire = GameState2.elapsedTime + 10;
                Unit.holder.turnTo(relDir);
            }
        }

        // Standing enemy within reach: move up to it and attack
        if (Unit.holdTicks > 10 && me.ballDistance < 7680 && enemy.velX == 0 && enemy.velY == 0) {
            // Each unit owns 16 cellMap entries, so unit 3 reads index 48; a value of 12 there
            // clears its attack flag so a new attack can be ordered.
            if (attackFlags[myIdx] != 0 && cellMap[myIdx << 4] == 12) {
                attackFlags[myIdx] = 0;
            }
            if (attackFlags[myIdx] == 0) {
                computeTarget(myIdx, enemy.slot);
                // The move is queued only beyond 3328; the attack order is queued either way.
                if (me.ballDistance > 3328) {
                    enqueueCommand(myIdx, 1, focusX, focusY, 1);
                }
                enqueueCommand(myIdx, 7, -1, -1, -1);
                return true;
            }
        } else {
            // Already in close range?
            if (me.ballDistance <= me.range + 1280 << 1) {
                if (me.mode == 3 && (toGridCoord(me.worldX) > maxRange || Unit.isAdjacentDir(me.ballDirection, enemy.facing))) {
                    return false;
                }
                if (me.ballDistance <= Math.max(me.range, 6400)) {
                    attackFlags[myIdx] = 0;
                    if (enemy.slot != 0) {
                        enqueueCommand(myIdx, 12, -1, -1, GameState2.pickRandom(4, 2, 0));
                    }
                    if (toGridCoord(enemy.worldX) < GameState2.pickRandom(-5, -2, 0) || me.aiState == 7) {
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
        if (Unit.holder != null) {
            computeTarget(myIdx, Unit.holder.slot);
        } else if (Unit.dribbler != null) {
            computeTarget(myIdx, Unit.dribbler.slot);
        } else {
            focusX = Car.playerCar.lastSafeX;
            focusY = Car.playerCar.lastSafeY;
        }
        // Passes -1 instead of 1 when controlMode is nonzero on levels up to 1.
        enqueueCommand(myIdx, 1, focusX, focusY,
                controlMode != 0 && GameState2.columnCount <= 1 ? -1 : 1);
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
            if (u.status == 0 && !u.userControlled && u.kind != 1) {
                int d = GameRenderer.approxDistance(u.worldX - Car.playerCar.worldX, u.worldY - Car.playerCar.worldY);
                if (d < panicRadius) {
                    if (u.aiState != 7) {
                        // On levels up to 2, once the count reaches a random cap, further units
                        // are not flagged; stage 40 always allows at least 3.
                        if (GameState2.columnCount <= 2
                                && fleeing >= GameState2.pickRandom(0, 1, 2)
                                && (stageId != 40 || fleeing >= 3)) {
                            continue;
                        }
                        attackFlags[i] = 0;
                        u.aiState = 7;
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
        if (enemy.action == 13) {
            Unit.setVelocity(5120, enemy.facing);
            focusX = enemy.worldX + Unit.stepDx;
            focusY = enemy.worldY + Unit.stepDy;
            return;
        }
        // Addition binds tighter than &, so this is (dir + 4) & 7, the opposite of the unit's
        // 8-way direction; dir 6 gives 2.
        int relDir = Unit.directionDelta(me.ballDirection + 4 & 7, enemy.facing);
        int leadSpeed;
        if (-1 <= relDir && relDir <= 1) {
            leadSpeed = 5;
        } else if (-2 <= relDir && relDir <= 2) {
            leadSpeed = 6;
        } else {
            leadSpeed = 7;
        }
        if (Unit.dribbler != null && enemy == Unit.dribbler) {
            leadSpeed <<= 1;
        }
        // The target leads the enemy by its velocity; velX 3 with leadSpeed 6 aims 18 ahead, and
        // 36 ahead for leaderB.
        focusX = enemy.worldX + enemy.velX * leadSpeed;
        focusY = enemy.worldY + enemy.velY * leadSpeed;
        if (Unit.isAdjacentDir(me.ballDirection, enemy.facing)) {
            // Take whichever side offset lies closer to this unit
            Unit.setVelocity(3328, enemy.facing + 2 + 8 & 7);
            int px = Unit.stepDx;
            int py = Unit.stepDy;
            Unit.setVelocity(3328, enemy.facing - 2 + 8 & 7);
            // ma measures the (facing - 2) side and mb the (facing + 2) side; on a tie the (facing
            // - 2) side is kept.
            int ma = Math.abs(me.worldX - Unit.stepDx - focusX) + Math.abs(me.worldY - Unit.stepDy - focusY);
            int mb = Math.abs(me.worldX - px - focusX) + Math.abs(me.worldY - py - focusY);
            if (ma > mb) {
                Unit.stepDx = px;
                Unit.stepDy = py;
            }
        } else {
            Unit.setVelocity(1280, enemy.facing);
        }
        focusX += Unit.stepDx;
        focusY += Unit.stepDy;
    }

    /**
     * Sets each live unit's aiState and queues its commands. Slot 0 has its own state handling (14
     * to 18) in phase 0 or a nonzero subPhase.
     */
    private void updateUnits() {
        // The carrier takes priority over the dribbler; ballUnit is null when neither is set.
        Unit ballUnit = null;
        if (Unit.holder != null) {
            ballUnit = Unit.holder;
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
                        unit.lastSafeX = toFixedY(unit.curX);
                        unit.lastSafeY = toFixedY(unit.curY);
                    }
                } else if (i != 0 && (Car.raceEnded || phase == 4) && GameState2.difficulty != 99) {
                    // A pending request is discarded once, with the queue, instead of being
                    // carried out. Slot 0 never takes this branch.
                    if (this.canAct[i]) {
                        clearQueue(i);
                        this.canAct[i] = false;
                    }
                    // Here and below, commands are queued only while attackFlags[i] is 0.
                    // Otherwise the branch leaves the slot's queue alone.
                    if (attackFlags[i] == 0) {
                        unit.lastSafeX = toFixedY(unit.homeX);
                        unit.lastSafeY = toFixedY(unit.homeY);
                        unit.aiState = unit.mode;
                        enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, 1);
                        enqueueCommand(i, 6, -1, -1, unit.restFacing);
                        enqueueCommand(i, 12, -1, -1, GameRenderer.randomRange(5, 15));
                    }
                } else if (controlMode == 0 && Unit.kickState == 5 && Unit.power == 3
                        && (focusUnit != null && focusUnit.slot == i || GameState2.gameMode == 6 && stageId == 9)) {
                    // This branch can be taken by slot 0 too. It moves one column past aimSnapX,
                    // keeping focusUnit's Y.
                    clearQueue(i);
                    focusIndex = i;
                    enqueueCommand(i, 1, toFixedY(this.aimSnapX + 1), focusUnit.worldY, 1);
                } else {
                    // Under direction 1 the mark is kept. A pending breakaway is consumed (move to
                    // column 16, state 4), and the rest of this unit's update, including the
                    // clamp, is skipped. A slot with attackFlags set is also skipped. In every
                    // other case the mark is released.
                    if (Unit.selectedUnits[side] != null && Unit.selectedUnits[side] == unit && !unit.engaged) {
                        if (idleDirection == 1) {
                            if (unit.breakaway) {
                                clearQueue(i);
                                enqueueCommand(i, 1, toFixedY(16), unit.worldY, 1);
                                unit.breakaway = false;
                                unit.aiState = 4;
                                continue;
                            }
                            if (attackFlags[i] != 0) {
                                continue;
                            }
                        }
                        Unit.selectedUnits[side] = null;
                    }
                    boolean execute = false;
                    // Slot 0's request is carried out in phase 0 or any nonzero subPhase, after
                    // resetting aiState to baseState.
                    if (i == 0 && this.canAct[i] && (phase == 0 || subPhase != 0)) {
                        execute = true;
                        unit.aiState = unit.mode;
                        this.canAct[i] = false;
                    } else if (unit.mode != 5 && unit.mode != 1 && unit.mode != 3 && unit.mode != 2
                            && unit.mode != 4 && unit.mode != 7 && unit.mode != 8 && phase == 0) {
                        if (this.canAct[i]) {
                            // A unit still in one of these states, or in -1, loses its queue and
                            // returns to baseState before the move test.
                            if (unit.aiState == 5 || unit.aiState == 1 || unit.aiState == 7 || unit.aiState == 8
                                    || unit.aiState == -1 || unit.aiState == 3 || unit.aiState == 2 || unit.aiState == 4) {
                                clearQueue(i);
                                unit.aiState = unit.mode;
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
                            } else if (team.holdPosition[unitIndex] && GameState2.elapsedTime % 20L == 0L) {
                                // A held unit stays held only on calls where GameState2.elapsedTime is a
                                // multiple of 20. On every other call the hold is dropped and
                                // tested afresh below.
                                canMove = false;
                            } else {
                                team.holdPosition[unitIndex] = false;
                                int ballDist;
                                // The hold test applies only within 96 (after >> 8) of the ball's
                                // target point or of the ball itself. Farther away, the unit may
                                // always return to its slot.
                                if ((ballDist = GameRenderer.distance(Car.playerCar.lastSafeX - current.worldX,
                                        Car.playerCar.lastSafeY - current.worldY)) >> 8 <= 96 || current.ballDistance >> 8 <= 96) {
                                    int unitCol = team.toGridCoord(current.worldX);
                                    int ballCol = team.toGridCoord(Car.playerCar.worldX);
                                    int slotX = team.toFixedX(current.formationX);
                                    int slotY = team.toFixedX(current.formationY);
                                    int slotDir = team.rotateDirection(Unit.directionTo(slotX - current.worldX, slotY - current.worldY));
                                    // The slot direction blocks the return when it lies in 5 to 7
                                    // for direction 1, or in 1 to 3 for direction -1. In addition,
                                    // either the unit's column must be less than the ball's
                                    // (direction 1) or greater (direction -1), or the ball must
                                    // lie between the unit and its slot.
                                    if ((team.idleDirection == 1 && slotDir <= 7 && slotDir >= 5
                                            || team.idleDirection == -1 && slotDir <= 3 && slotDir >= 1)
                                            && (team.idleDirection == 1 && unitCol < ballCol || team.idleDirection == -1 && unitCol > ballCol
                                            || GameRenderer.projectsOntoSegment(Car.playerCar.worldX, Car.playerCar.worldY, current.worldX,
                                            current.worldY, slotX, slotY))) {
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
                                unit.aiState = unit.mode;
                                unit.curX = unit.formationX;
                                unit.curY = unit.formationY;
                                unit.lastSafeX = toFixedY(unit.curX);
                                unit.lastSafeY = toFixedY(unit.curY);
                                execute = true;
                            }
                        }
                    } else {
                        // In this branch aiState is forced back to baseState on every call, not
                        // only when a request is carried out. baseState 1 keeps its current
                        // target, and baseState 8 copies partnerIndex into markIndex.
                        unit.aiState = unit.mode;
                        if (this.canAct[i]) {
                            execute = true;
                            if (unit.mode != 1) {
                                unit.curX = unit.formationX;
                                unit.curY = unit.formationY;
                                unit.lastSafeX = toFixedY(unit.curX);
                                unit.lastSafeY = toFixedY(unit.curY);
                            }
                            if (unit.mode == 8) {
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
                    unit.lastSafeX = GameRenderer.clamp(unit.lastSafeX, -135168, 135168);
                    unit.lastSafeY = GameRenderer.clamp(unit.lastSafeY, -86016, 86016);
                    // Slot 0 uses the states below only in phase 0 or a nonzero subPhase.
                    // Otherwise it goes through the shared switch like the other slots.
                    if (i == 0 && (phase == 0 || subPhase != 0)) {
                        // goalkeeper logic
                        int keeperBallDist = unit.ballDistance;
                        Unit keeper = unit;
                        BattleEngine team = this;
                        // Under gameMode 99, slot 0 gets this logic only while allOut is set.
                        if (GameState2.difficulty != 99 || allOut) {
                            boolean inLine = false;
                            int absBallX = Math.abs(Car.playerCar.worldX);
                            int interceptX = 0;
                            int interceptY = 0;
                            // inCurve means three things hold. The ball is past slot 0's X on its
                            // facing side (smaller X when facingLeft, larger otherwise). |Y| is
                            // below 9472. Car.state is none of 0, 1, 2, 9 and 10.
                            boolean inCurve = (team.facingLeft ? Car.playerCar.worldX < keeper.worldX : Car.playerCar.worldX > keeper.worldX)
                                    && Math.abs(Car.playerCar.worldY) < 9472
                                    && Car.state != 0 && Car.state != 1 && Car.state != 2 && Car.state != 10 && Car.state != 9;
                            // interceptX and interceptY are computed only while nobody carries or
                            // dribbles. Otherwise both stay 0 and inLine stays false.
                            if (Unit.holder == null && Unit.dribbler == null) {
                                interceptX = team.facingLeft ? -133120 : 133120;
                                // This branch leaves inLine false. So a ball whose target lies
                                // within ±edgeLimit, or that is not moving toward the facing side
                                // (velX >= 0 when facingLeft, <= 0 otherwise), never starts state
                                // 17.
                                if (Car.playerCar.lastSafeX < edgeLimit && Car.playerCar.lastSafeX > -edgeLimit
                                        || (team.facingLeft ? Car.playerCar.velX >= 0 : Car.playerCar.velX <= 0)) {
                                    interceptY = Car.playerCar.lastSafeY;
                                } else {
                                    // The ternary tests targetX against 135168, or against -135168
                                    // when Car.state is 2 or 9 and facingLeft is set. The targetX
                                    // == posX alternative also keeps the interpolation below from
                                    // dividing by zero.
                                    if ((Car.state != 2 && Car.state != 9 || !team.facingLeft ? Car.playerCar.lastSafeX == 135168
                                            : Car.playerCar.lastSafeX == -135168)
                                            || Car.playerCar.lastSafeX == Car.playerCar.worldX) {
                                        interceptY = Car.playerCar.lastSafeY;
                                    } else {
                                        // where the ball's path crosses the keeper's line
                                        interceptY = Car.playerCar.worldY
                                                + (int) ((long) (Car.playerCar.lastSafeY - Car.playerCar.worldY) * (interceptX - Car.playerCar.worldX)
                                                / (Car.playerCar.lastSafeX - Car.playerCar.worldX));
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
                                        interceptX = Car.playerCar.worldX;
                                        interceptY = Car.playerCar.worldY;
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
                                    && (allOut || (keeper.lastSafeX != interceptX || keeper.lastSafeY != interceptY)
                                    && Unit.isAdjacentDir(keeper.facing, keeper.restFacing))) {
                                keeper.aiState = 17;
                                keeper.lastSafeX = interceptX;
                                keeper.lastSafeY = interceptY;
                                team.clearQueue(0);
                            }
                            Unit nearest;
                            // Slot 0 switches to state 15 only under these conditions: it is its
                            // side's closest unit, the ball was not last touched by its own side,
                            // the ball's Y is within ±22912, and matchType is not 6. closestUnit
                            // is called only once the earlier tests pass.
                            if (!allOut && team.idleDirection == -1 && keeper.aiState != 17 && Unit.holder == null && Unit.dribbler == null
                                    && (Unit.lastToucher == null || Unit.lastToucher.team.side != team.side) && Car.state != 2
                                    && Car.state != 9 && (nearest = Unit.findClosestUnit(team.side, true)).slot == 0
                                    && Car.playerCar.worldY < 22912 && Car.playerCar.worldY > -22912 && GameState2.gameMode != 6) {
                                Car rival = Unit.findClosestUnit(1 - team.side, false);
                                // The test point is the ball itself once Car.trackDone is set,
                                // else its target point. Slot 0 must be nearer to it than the
                                // closest rival by more than 3072: with slot 0 at 8000, the rival
                                // must be farther than 11072.
                                int refX = Car.trackDone ? Car.playerCar.worldX : Car.playerCar.lastSafeX;
                                int refY = Car.trackDone ? Car.playerCar.worldY : Car.playerCar.lastSafeY;
                                if (team.isInsideLeftZone(refX, refY)
                                        && GameRenderer.distance(keeper.worldX - refX, keeper.worldY - refY) + 3072
                                        < GameRenderer.distance(rival.worldX - refX, rival.worldY - refY)) {
                                    team.clearQueue(0);
                                    keeper.aiState = 15;
                                }
                            }
                            switch (keeper.aiState) {
                                case 14:
                                    if (Unit.holder == null && Unit.dribbler == null) {
                                        if ((team.idleDirection == -1 && team.isInsideLeftZone(Car.playerCar.worldX, Car.playerCar.worldY)
                                                && keeperBallDist < 17920 && team.isOnGround() || inCurve) && GameState2.gameMode != 6) {
                                            team.clearQueue(0);
                                            keeper.aiState = 15;
                                            break;
                                        }
                                    } else {
                                        if (Unit.holder != null && keeper.canClaim) {
                                            team.clearQueue(0);
                                            Unit.holder.aiState = 16;
                                            break;
                                        }
                                        if (team.idleDirection == -1) {
                                            // goalDist is the ball's distance to (-135168, 0) when
                                            // facingLeft, else to (135168, 0). The limit scales
                                            // with speed: speed 512 gives 12288.
                                            int goalDist = GameRenderer.distance(Car.playerCar.worldX + (team.facingLeft ? 135168 : -135168),
                                                    Car.playerCar.worldY);
                                            if (team.isInsideLeftZone(Car.playerCar.worldX, Car.playerCar.worldY)
                                                    && (keeperBallDist < 10240 || inCurve || goalDist < 24 * keeper.speed)
                                                    && GameState2.gameMode != 6) {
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
                                    if (team.accumulatedTime++ > 4L && team.moveTowardTarget() && GameState2.gameMode != 6) {
                                        team.clearQueue(0);
                                        team.enqueueCommand(0, 1, keeper.lastSafeX, keeper.lastSafeY, -1);
                                        team.enqueueCommand(0, 6, -1, -1, -1);
                                        team.accumulatedTime = 0L;
                                    }
                                    break;
                                case 15:
                                    if (Unit.holder == null && Unit.dribbler == null) {
                                        // Slot 0 heads for the ball's current position when within
                                        // 10240 of it or when the ball's speed is below 2048.
                                        // Otherwise it heads for the ball's target point.
                                        boolean useBallPosition = keeper.ballDistance < 10240
                                                || GameRenderer.distance(Car.playerCar.velX, Car.playerCar.velY) < 2048;
                                        int destX = Car.playerCar.lastSafeX;
                                        int destY = Car.playerCar.lastSafeY;
                                        if (useBallPosition) {
                                            destX = Car.playerCar.worldX;
                                            destY = Car.playerCar.worldY;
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
                                    if (Unit.holder != null && keeper.canClaim) {
                                        team.clearQueue(0);
                                        keeper.aiState = 16;
                                        break;
                                    }
                                    if (team.idleDirection == -1) {
                                        team.clearQueue(0);
                                        int goalX = team.facingLeft ? -135168 : 135168;
                                        Unit attacker;
                                        // attackDir points from (goalX, 0) toward whichever unit
                                        // holds the ball. The loose-ball break above guarantees
                                        // carrier or dribbler is set here.
                                        int attackDir = Unit.directionTo((attacker = Unit.holder != null ? Unit.holder : Unit.dribbler).worldX - goalX,
                                                attacker.worldY);
                                        // An attacker facing exactly attackDir faces straight away
                                        // from (goalX, 0), and slot 0 falls back to state 14.
                                        if (attacker.facing == attackDir) {
                                            keeper.aiState = 14;
                                            team.accumulatedTime = 0L;
                                            break;
                                        }
                                        // In matchType 6, slot 0 moves only while currentArmy's slot
                                        // 0 is within 20480 of its spot.
                                        if (keeperBallDist >= 3072 && (GameState2.gameMode != 6
                                                || GameRenderer.distance(team.toFixedX(currentArmy.units[0].slotX) - currentArmy.units[0].worldX,
                                                team.toFixedX(currentArmy.units[0].slotY) - currentArmy.units[0].worldY) <= 20480)) {
                                            if (keeperBallDist >= 10240 && !inCurve) {
                                                // (attackDir + 4) & 7 is the reverse of attackDir,
                                                // so the point lies 5120 from the ball toward
                                                // (goalX, 0).
                                                Unit.setVelocity(5120, attackDir + 4 & 7);
                                                team.enqueueCommand(0, 1, Car.playerCar.worldX + Unit.stepDx,
                                                        Car.playerCar.worldY + Unit.stepDy, -1);
                                                break;
                                            }
                                            team.enqueueCommand(0, 1, Car.playerCar.worldX, Car.playerCar.worldY, -1);
                                            break;
                                        }
                                        // Closer than 3072, slot 0 queues command 12 in matchType
                                        // 6 and command 7 otherwise.
                                        if (GameState2.gameMode == 6) {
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
                                        if (GameState2.gameMode != 6 && GameState2.gameMode != 2) {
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
                                                Unit.passX = team.units[Unit.passIndex].lastSafeX;
                                                Unit.passY = team.units[Unit.passIndex].lastSafeY;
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
                                    if (Unit.holder == null) {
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
                                                extraCount = GameRenderer.randomRange(-1, 1);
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
                                                Unit.kickZ = GameRenderer.randomRange(0, 40) << 8;
                                            } else {
                                                Unit.kickZ = Car.playerCar.worldZ < 6144 ? 0 : 10240;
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
                                                    if (inLine && (team.facingLeft ? Car.pathX[step] <= -135168 || Car.pathX[step] <= keeper.worldX
                                                            : Car.pathX[step] >= 135168 || Car.pathX[step] >= keeper.worldX)) {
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
                                        if (Unit.holder != null) {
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
                                                if (team.isInsideLeftZone(Car.playerCar.worldX, Car.playerCar.worldY)
                                                        && GameRenderer.distance(Car.playerCar.velX, Car.playerCar.velY) < 1800) {
                                                    team.enqueueCommand(0, 1, Car.playerCar.worldX, Car.playerCar.worldY, -1);
                                                    break;
                                                }
                                                team.enqueueCommand(0, 1, keeper.lastSafeX, keeper.lastSafeY, -1);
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
                                        if (Unit.lastToucher == keeper && Math.abs(Car.playerCar.worldY) < 85 && absBallX > 103936) {
                                            team.clearQueue(0);
                                            team.enqueueCommand(0, 1, Car.playerCar.worldX, Car.playerCar.worldY, -1);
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
                                        team.enqueueCommand(0, 1, keeper.lastSafeX, keeper.lastSafeY, -1);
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
                                if (idleDirection == -1 && phase != 3 && engageUnit(i)) {
                                    break;
                                }
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, -1);
                                    enqueueCommand(i, 6, -1, -1, -1);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    if (ballUnit != null) {
                                        if (idleDirection == 1) {
                                            // These checks run only when GameState2.elapsedTime is a
                                            // multiple of 8. A unit past column aimSnapX steps
                                            // back to column aimSnapX - 1 in its own row, and the
                                            // case ends even when that cell is off the board.
                                            if (toGridCoord(unit.worldX) > this.aimSnapX && (GameState2.elapsedTime & 7L) == 0L) {
                                                // unit is past the holding line: step back onto it
                                                if (isOnBoard(this.aimSnapX - 1, toGridCoord(unit.worldY))) {
                                                    enqueueCommand(i, 1, toFixedY(this.aimSnapX - 1), toFixedY(toGridCoord(unit.worldY)), -1);
                                                    enqueueCommand(i, 6, -1, -1, -1);
                                                }
                                                break;
                                            }
                                            if (unit.ballDistance <= 16384 && (GameState2.elapsedTime & 7L) == 0L) {
                                                boolean leftSide = ballUnit.isClockwise(unit.worldX, unit.worldY, ballUnit.facing);
                                                // Within 16384 of the ball, the unit shifts one cell
                                                // sideways from the holder's rotated facing. The
                                                // shift is +2 direction steps when isOnLeftSide is
                                                // true and -2 otherwise, wrapped with & 7.
                                                int sideDir = rotateDirection(ballUnit.facing) + (leftSide ? 2 : -2) & 7;
                                                if (isOnBoard(toGridCoord(unit.worldX) + directionOffsets[sideDir + 2],
                                                        toGridCoord(unit.worldY) + directionOffsets[sideDir])) {
                                                    enqueueCommand(i, 1, toFixedY(toGridCoord(unit.worldX) + directionOffsets[sideDir + 2]),
                                                            toFixedY(toGridCoord(unit.worldY) + directionOffsets[sideDir]), -1);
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
                                                cooldown = 10;
                                            } else {
                                                cooldown = 5;
                                            }
                                            int choice = pickAction(unit);
                                            int actionDist = GameRenderer.distance(actionScores[choice][2] - unit.worldX,
                                                    actionScores[choice][3] - unit.worldY);
                                            clearQueue(i);
                                            int style = 0;
                                            if (actionScores[choice][0] != 1) {
                                                // The roll runs from 0 to 9. Rolls 0 to 4 give style
                                                // 0; 5 to 7 give 0 when already facing the target,
                                                // else 1; 8 and 9 give style 2. Kind 1 skips the
                                                // roll and keeps style 0.
                                                int roll = GameRenderer.randomRange(0, 9);
                                                // While Car.state is 1 or 10 and the last toucher is
                                                // not slot 0, the roll is forced to 9. That gives
                                                // style 2 unless it is downgraded below.
                                                if ((Car.state == 1 || Car.state == 10) && Unit.lastToucher != null
                                                        && Unit.lastToucher.slot != 0) {
                                                    roll = 9;
                                                }
                                                if (roll <= 4) {
                                                    style = 0;
                                                } else if (roll <= 7) {
                                                    if (Unit.directionTo(actionScores[choice][2] - unit.worldX,
                                                            actionScores[choice][3] - unit.worldY) == unit.facing) {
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
                                                        enqueueCommand(i, 4, -1, -1, GameRenderer.randomRange(0, 11776));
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
                                    // power times GameState2.pickRandom(4, 2, 1). It then moves with
                                    // speed argument 1 above difficulty 0, or -1 at difficulty 0.
                                    // During a run it only turns toward (faceX, faceY), and only
                                    // when not already facing it.
                                    if (execute) {
                                        clearQueue(i);
                                        if (!running) {
                                            if (idleDirection == -1 && GameState2.columnCount < 4 && unit.engaged && Unit.dribbler == null
                                                    && Unit.lastToucher != null && (unit.flags & 0x20) == 0
                                                    && (Car.state == 0 || Unit.lastToucher.slot == 0)) {
                                                enqueueCommand(i, 12, -1, -1, unit.kickPower * GameState2.pickRandom(4, 2, 1));
                                            }
                                            enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, GameState2.columnCount > 0 ? 1 : -1);
                                            break;
                                        }
                                        int faceDir = Unit.directionTo(faceX - unit.worldX, faceY - unit.worldY);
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
                                        if ((cost = Unit.moveTowardCount(unit.speed, unit.worldX, unit.worldY, runX, this.runY) + runCostBias) > runBudget) {
                                            cost = Unit.moveTowardCount(unit.sprintSpeed, unit.worldX, unit.worldY, runX, this.runY) + runCostBias;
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
                                            // heads for the ball's target, and running and stanceMode
                                            // are reset.
                                            enqueueCommand(i, 1, Car.playerCar.lastSafeX, Car.playerCar.lastSafeY, 1);
                                            running = false;
                                            stanceMode = 0;
                                        }
                                        // When this side is activeSide2 and the unit stands in
                                        // the other instance's left zone, command 11 is queued.
                                        // Otherwise the unit tries a pass in direction 2
                                        // (facingLeft) or 6, and command 10 goes to Unit.passX,
                                        // Unit.passY.
                                        if (side == activeSide2 && instances[1 - side].isInsideLeftZone(unit.worldX, unit.worldY)) {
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
                                    enqueueCommand(i, 1, Car.playerCar.worldX, Car.playerCar.worldY, GameState2.columnCount > 0 ? 1 : -1);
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
                                    if (actionScores[choice][0] == 5 && toGridCoord(unit.worldX) < this.aimSnapX - 1 && cooldown <= 5) {
                                        cooldown--;
                                    } else {
                                        cooldown = 5;
                                    }
                                    if (actionScores[choice][0] == 1) {
                                        cooldown++;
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
                                            // Kind 5 queues command 5 to evasion when one is
                                            // set (not -1) and the unit's action is 0 or 1.
                                            // Otherwise it moves to the chosen point.
                                            if (evasion != -1 && (unit.action == 1 || unit.action == 0)) {
                                                enqueueCommand(i, 5, -1, -1, evasion);
                                                break;
                                            }
                                            enqueueCommand(i, 1, actionScores[choice][2], actionScores[choice][3], -1);
                                            break;
                                        case 10000:
                                            enqueueCommand(i, 4, -1, -1, GameRenderer.randomRange(0, 11776));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 7:
                                // Case 7 runs only in phase 0; under direction -1, only when
                                // engageUnit does not take the unit.
                                if (phase == 0 && (idleDirection != -1 || !engageUnit(i))) {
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
                                            computeTargetPos(ballUnit.slot, 1);
                                            enqueueCommand(i, 1, aimPixelX, aimPixelY, -1);
                                            enqueueCommand(i, 6, -1, -1, -1);
                                            break;
                                        }
                                        if (GameState2.columnCount > 0 && unit.tackleSkill != 0 && (ballUnit.velX != 0 || ballUnit.velY != 0)) {
                                            unit.chase(ballUnit.slot);
                                        } else {
                                            computeTargetPos(ballUnit.slot, 0);
                                            enqueueCommand(i, 1, aimPixelX, aimPixelY, -1);
                                        }
                                        if (isInsideLeftZone(ballUnit.worldX, ballUnit.worldY)) {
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
                                if (idleDirection == -1 && engageUnit(i) || ballUnit == null && Unit.selectedUnits[1 - side] == null) {
                                    break;
                                }
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, -1);
                                    enqueueCommand(i, 6, -1, -1, -1);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    // markIndex indexes battleState.units. Marking the holder
                                    // gives mode 0 once its column is below -5, else mode 1.
                                    // Another marked unit gets mode 1 at column -11 or less with
                                    // |row| below 5, else mode 2.
                                    if (ballUnit != null && unit.markIndex == ballUnit.slot) {
                                        if (toGridCoord(ballUnit.worldX) < -5) {
                                            computeTargetPos(unit.markIndex, 0);
                                        } else {
                                            computeTargetPos(unit.markIndex, 1);
                                        }
                                    } else if (toGridCoord(battleState.units[unit.markIndex].worldX) <= -11
                                            && Math.abs(toGridCoord(battleState.units[unit.markIndex].worldY)) < 5) {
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
                                    enqueueCommand(i, 12, -1, -1, GameRenderer.randomRange(15, 25));
                                    enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, -1);
                                }
                                break;
                            case 13:
                                if (execute) {
                                    clearQueue(i);
                                    Unit partner = battleState.units[unit.partnerIndex];
                                    // (partner.facing + 4) & 7 is the reverse of the partner's
                                    // facing, so the point lies 6144 behind the partner.
                                    Unit.setVelocity(6144, partner.facing + 4 & 7);
                                    enqueueCommand(i, 1, partner.worldX + Unit.stepDx, partner.worldY + Unit.stepDy, 0);
                                    enqueueCommand(i, 6, -1, -1, unit.restFacing);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    Unit partner;
                                    int oldCol = (partner = battleState.units[unit.partnerIndex]).formationX;
                                    int oldRow = partner.formationY;
                                    int oldTargetX = partner.lastSafeX;
                                    int oldTargetY = partner.lastSafeY;
                                    // tryPlaceUnit may move the partner to another formation cell.
                                    // The partner's canAct in battleState is raised when its cell
                                    // changed. It is also raised when the cell is unchanged but
                                    // the recomputed target lies more than 7680 from the old one.
                                    tryPlaceUnit(partner.slot, partner.curX, partner.curY, false);
                                    if (partner.formationX == oldCol && partner.formationY == oldRow) {
                                        partner.lastSafeX = toFixedX(oldCol);
                                        partner.lastSafeY = toFixedX(oldRow);
                                        if (GameRenderer.distance(oldTargetX - partner.lastSafeX, oldTargetY - partner.lastSafeY) > 7680) {
                                            battleState.canAct[partner.slot] = true;
                                        }
                                    } else {
                                        battleState.canAct[partner.slot] = true;
                                    }
                                    // The unit re-follows only once it has drifted more than 3840
                                    // from the partner.
                                    if (GameRenderer.distance(unit.worldX - partner.worldX, unit.worldY - partner.worldY) > 3840) {
                                        Unit.setVelocity(6144, partner.facing + 4 & 7);
                                        enqueueCommand(i, 1, partner.worldX + Unit.stepDx, partner.worldY + Unit.stepDy, 0);
                                        enqueueCommand(i, 6, -1, -1, unit.restFacing);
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
                                unit.setAction(0);
                                break;
                            case 20:
                                if (execute) {
                                    clearQueue(i);
                                    // A unit beyond X ±135168 first walks back to that X at its
                                    // own Y with speed argument 0. Inside that range it queues
                                    // command 12 instead.
                                    if (unit.worldX > 135168) {
                                        enqueueCommand(i, 1, 135168, unit.worldY, 0);
                                    } else if (unit.worldX < -135168) {
                                        enqueueCommand(i, 1, -135168, unit.worldY, 0);
                                    } else {
                                        enqueueCommand(i, 12, -1, -1, GameRenderer.randomRange(10, 20));
                                    }
                                    // A target with |Y >> 8| below 160 is replaced by row 8 or -8,
                                    // chosen at random.
                                    if (Math.abs(unit.lastSafeY >> 8) < 160) {
                                        unit.lastSafeY = toFixedY(GameRenderer.randomRange(0, 1) == 0 ? 8 : -8);
                                    }
                                    // aiDelay 5 sends command 200 with the target point, and 0
                                    // sends a plain move. Any other value sends a move followed by
                                    // command 200 with 2.
                                    if (aiDelay == 5) {
                                        enqueueCommand(i, 200, unit.lastSafeX, unit.lastSafeY, 1);
                                    } else if (aiDelay == 0) {
                                        enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, 1);
                                    } else {
                                        enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, 1);
                                        enqueueCommand(i, 200, -1, -1, 2);
                                    }
                                    // Slot 0 in action 8 is switched to 11 at once, in both action
                                    // and mode.
                                    if (i == 0 && unit.action == 8) {
                                        unit.mode = 11;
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
                                    if (unit.worldX > 135168) {
                                        enqueueCommand(i, 1, 135168, unit.worldY, 0);
                                    } else if (unit.worldX < -135168) {
                                        enqueueCommand(i, 1, -135168, unit.worldY, 0);
                                    } else {
                                        enqueueCommand(i, 12, -1, -1, GameRenderer.randomRange(10, 20));
                                    }
                                    enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, -1);
                                    enqueueCommand(i, 200, -1, -1, 2);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    // The look direction follows the last toucher only when it is
                                    // on this side.
                                    if (Unit.lastToucher != null && Unit.lastToucher.team.side == side) {
                                        unit.turnTarget = Unit.directionTo(Unit.lastToucher.worldX - unit.worldX,
                                                Unit.lastToucher.worldY - unit.worldY);
                                    }
                                    enqueueCommand(i, 200, -1, -1, 2);
                                }
                                break;
                            case 22:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 12, -1, -1, GameRenderer.randomRange(15, 35));
                                    int roll;
                                    // Rolls 0 to 4 queue command 200 with 5; rolls 5 to 9 queue it
                                    // with 6.
                                    if ((roll = GameRenderer.randomRange(0, 9)) < 5) {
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
                                                enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, -1);
                                            }
                                            break;
                                        }
                                        enqueueCommand(i, 1, toFixedX(unit.backX), unit.worldY, -1);
                                    }
                                }
                                break;
                            case 24:
                                if (execute) {
                                    clearQueue(i);
                                    enqueueCommand(i, 12, -1, -1, GameRenderer.randomRange(15, 45));
                                    if (GameRenderer.randomRange(0, 1) == 0) {
                                        // On a random half of requests, command 200 is queued
                                        // based on actionCount against battleState's. Higher
                                        // queues it with 2; lower queues it with 5 or 6 at random;
                                        // equal queues nothing.
                                        if (actionCount > battleState.actionCount) {
                                            enqueueCommand(i, 200, -1, -1, 2);
                                        } else if (actionCount < battleState.actionCount) {
                                            if (GameRenderer.randomRange(0, 1) == 0) {
                                                enqueueCommand(i, 200, -1, -1, 6);
                                            } else {
                                                enqueueCommand(i, 200, -1, -1, 5);
                                            }
                                        }
                                    }
                                    enqueueCommand(i, 1, unit.lastSafeX, unit.lastSafeY, -1);
                                }
                                break;
                            case 25:
                                if (execute) {
                                    clearQueue(i);
                                    // Lower slots wait longer. Slot 10 gets 1 * (6 or 7) + 107 =
                                    // 113 or 114; slot 1 gets 10 * (6 or 7) + 107 = 167 or 177.
                                    enqueueCommand(i, 12, -1, -1, (11 - i) * GameRenderer.randomRange(6, 7) + 107);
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
                                    enqueueCommand(i, 1, (12 - unit.slot) * 10 * (side == idleState ? -1 : 1) << 8, -75776, -1);
                                    enqueueCommand(i, 6, -1, -1, Unit.directionTo(computeTargetLevel(unit) - unit.worldX,
                                            toFixedX(unit.slotY) - unit.worldY));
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
                                        enqueueCommand(i, 1, (unit.slot - 12) * 10 << 8, lineY, -1);
                                    } else {
                                        // The non-idle side first passes through (0, lineY + 2560)
                                        // = (0, -73216). Its X is (12 - index) * 10 << 8, the
                                        // mirror of the idle side's (index - 12) * 10 << 8.
                                        enqueueCommand(i, 1, 0, lineY + 2560, -1);
                                        enqueueCommand(i, 1, (12 - unit.slot) * 10 << 8, lineY, -1);
                                    }
                                    enqueueCommand(i, 200, -1, 250 + GameRenderer.randomRange(-10, 10), 18);
                                    break;
                                }
                                if (attackFlags[i] == 0) {
                                    int spotX = computeTargetLevel(unit);
                                    int spotY = toFixedX(unit.slotY);
                                    // Realignment is queued only when the unit is more than 1024
                                    // from its spot: face the spot, walk there, then face (0, 0).
                                    if (GameRenderer.distance(spotX - unit.worldX, spotY - unit.worldY) > 1024) {
                                        enqueueCommand(i, 6, -1, -1, Unit.directionTo(spotX - unit.worldX, spotY - unit.worldY));
                                        enqueueCommand(i, 1, spotX, spotY, -1);
                                        enqueueCommand(i, 6, -1, -1, Unit.directionTo(0 - unit.worldX, 0 - unit.worldY));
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
                                    if (GameRenderer.randomRange(0, 9) < 5) {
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

	/**
	 * Returns the chosen action index 0..4. Row 0 is attack, 1 defend, 2 move, 3 hold and 4 idle.
	 * The static tables are cleared first because every instance shares them.
	 */
	private int pickAction(final Unit unit) {
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 4; j++)
				actionScores[i][j] = 0;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 10; j++)
				attackTable[j][i] = 0;
			for (int j = 0; j < 8; j++)
				defenseTable[j][i] = 0;
			for (int j = 0; j < 5; j++)
				moveTable[j][i] = 0;
		}

		// Another unit already selected on this side: defend toward its position and skip all
		// scoring.
		if (Unit.selectedUnits[side] != null && Unit.selectedUnits[side] != unit) {
			actionScores[1][0] = 4;
			actionScores[1][2] = Unit.selectedUnits[side].worldX;
			actionScores[1][3] = Unit.selectedUnits[side].worldY;
			return 1;
		}
		// The grid is rebuilt from the template before marking opponents, and the rebuild is
		// skipped while isDirty is set.
		if (!isDirty) {
			System.arraycopy(GameState2.vData, 0, boardData, 0, 693);
			final int oppositeSide = 1 - side;
			for (int i = 0; i < 11; i++) {
				if (battleState.units[i].status == 0) {
					markOccupied(toGridCoord(battleState.units[i].worldX),
							toGridCoord(battleState.units[i].worldY), 1, oppositeSide + 1);
				}
			}
		}

		pathCount = 0;
		final boolean[] checked = new boolean[8];
		int enemyCount = 0;

		// Unit slot 0 is skipped. Each live opponent adds a (direction, distance >> 8) pair; any
		// direction with one under 128 is marked in checked so the sidestep loop below skips it.
		for (int i = 1; i < 11; i++) {
			if (battleState.units[i].status == 0) {
				final int dist = (GameRenderer.distance(battleState.units[i].worldX - unit.worldX,
						battleState.units[i].worldY - unit.worldY)) >> 8;
				pathBuffer[pathCount << 1] = rotateDirection(
						Unit.directionTo(battleState.units[i].worldX - unit.worldX,
								battleState.units[i].worldY - unit.worldY));
				pathBuffer[(pathCount << 1) + 1] = dist;
				if (dist < 128) {
					checked[pathBuffer[pathCount << 1]] = true;
					if (dist < 64 && pathBuffer[pathCount << 1] >= 4) {
						enemyCount += 1;
					}
				}
				pathCount += 1;
			}
		}

		unit.screenCol = toGridCoord(unit.worldX);
		unit.screenRow = toGridCoord(unit.worldY);
		awaitingInput = isInAttackZone(unit.worldX, unit.worldY);
		combat = (lastAction == 4 || (Math.abs(unit.screenRow) > 5 && Math.abs(unit.screenRow) < 8)
				|| (unit.group == 3 && unit.screenCol >= 8) || (unit.group == 2 && unit.screenCol >= 0));
		isDefending = unit.screenCol < -4;
		flankLeft = unit.screenRow < -5 && unit.screenCol > 4;
		flankRight = unit.screenRow > 5 && unit.screenCol > 4;

		evasion = -1;
		int gridX = Math.max(16 - GameRenderer.randomRange(3, 4), unit.screenCol + 1);
		int gridY = toGridCoord(unit.worldY) >> 1;
		final int enemyGridX = toGridCoord(units[unit.targetIndex].worldX),
				enemyGridY = toGridCoord(units[unit.targetIndex].worldY);

		if (gridX <= 13 && enemyGridX >= gridX - 4 && enemyGridX <= gridX + 2 && enemyGridY >= gridY - 3
				&& enemyGridY <= gridY + 3) {
			attackTable[0][0] = toFixedY(gridX);
			attackTable[0][1] = toFixedY(gridY);
			if (!combat)
				attackTable[0][2] = -1;
			else if (isThreatenedAt(unit, attackTable[0][0], attackTable[0][1], 128)) {
				final int diff;
				if ((diff = Unit.directionDelta(rotateDirection(unit.facing),
						directionAngle)) == -1 || diff == 1) {
					evasion = 1;
				}
				if (evasion > -1)
					attackTable[0][2] = 10;
			} else if (instances[1 - side].isOnGround())
				attackTable[0][2] = 10;
			else
				attackTable[0][2] = 1;
		} else
			attackTable[0][2] = -1;

		gridX = Math.max(16 - GameRenderer.randomRange(2, 3), unit.screenCol + 1);
		if (unit.worldY > 0)
			gridY = 10 - GameRenderer.randomRange(2, 4);
		else
			gridY = -10 + GameRenderer.randomRange(2, 4);
		if (gridX <= 13 && enemyGridX >= gridX - 6 && enemyGridX <= gridX + 2 && enemyGridY >= gridY - 3
				&& enemyGridY <= gridY + 3) {
			attackTable[1][0] = toFixedY(gridX);
			attackTable[1][1] = toFixedY(gridY);
			if (!combat)
				attackTable[1][2] = -1;
			else if (isThreatenedAt(unit, attackTable[1][0], attackTable[1][1], 128)) {
				final int diff;
				if ((diff = Unit.directionDelta(rotateDirection(unit.facing),
						directionAngle)) == -1 || diff == 1) {
					evasion = 1;
				}
				if (evasion > -1)
					attackTable[1][2] = 10;
			} else
				attackTable[1][2] = 5;
		} else
			attackTable[1][2] = -1;

		// Sidestep directions in order of preference; each random swap exchanges a neighbouring
		// pair, for example 1 and 3 becoming 3 and 1.
		final int[] directions = new int[] { 2, 1, 3, 0, 4, 7, 5, 6 };
		for (int i = 0; i < 8; i++) {
			if (i == 1 && GameRenderer.randomRange(0, 1) == 1) {
				directions[i] = 3;
				directions[i + 1] = 1;
			}
			if (i == 3 && GameRenderer.randomRange(0, 1) == 1) {
				directions[i] = 4;
				directions[i + 1] = 0;
			}
			if (i == 5 && GameRenderer.randomRange(0, 1) == 1) {
				directions[i] = 5;
				directions[i + 1] = 7;
			}

			if (checked[directions[i]])
				continue;
			// A sidestep moves two grid cells.
			gridX = toGridCoord(unit.worldX) + (directionOffsets[directions[i] + 2] << 1);
			gridY = toGridCoord(unit.worldY) + (directionOffsets[directions[i]] << 1);
			attackTable[2][0] = toFixedX(gridX);
			attackTable[2][1] = toFixedX(gridY);
			attackTable[2][2] = 1;

			if (gridX > 15 || gridY > 9 || gridX < -15 || gridY < -9) {
				attackTable[2][2] = -1;
				continue;
			}
			if (awaitingInput)
				attackTable[2][2] = -1;

			for (int k = 1; k < 11; k++) {
				if (battleState.units[k].status == 0) {
					final int dist = GameRenderer.distance(
							battleState.units[k].worldX - attackTable[2][0],
							battleState.units[k].worldY - attackTable[2][1]) >> 8;
					final int dir = rotateDirection(
							Unit.directionTo(battleState.units[k].worldX - attackTable[2][0],
									battleState.units[k].worldY - attackTable[2][1]));

					if (dist < 64) {
						attackTable[2][2] = -1;
						break;
					} else if (dist < 128 && (unit.flags & 16) != 0) {
						final int diff;
						if ((diff = Unit.directionDelta(directions[i], dir)) == 0) {
							evasion = GameRenderer.randomRange(1, 2);
						} else if (diff == -1 || diff == 1) {
							evasion = 1;
						}
					}
				}
			}

			// Stops at the first sidestep that survives; if none survives, the last row stays at
			// -1 or its last value.
			if (attackTable[2][2] == -1)
				continue;
			break;
		}
		actionScores[0][0] = 5;
		// The action ids 5, 4 and 3 are passed as gridState, which selects the weighting rules in
		// scoreCandidates.
		actionScores[0][1] = scoreCandidates(unit, attackTable, 3, 5);
		actionScores[0][2] = bestX;
		actionScores[0][3] = bestY;
		if (actionScores[0][1] != 0)
			hasAttackPlan = enemyCount > 0;

		int candidateIndex = 0;
		for (int i = 0; i < 8; i++) {
			if (!unit.tryPass(i, 0)) {
				defenseTable[candidateIndex][2] = -1;
			} else if (toGridCoord(Unit.passX) >= aimSnapX + 1) {
				defenseTable[candidateIndex][2] = -1;
			} else if (toGridCoord(unit.worldX) >= aimSnapX - 1
					&& (rotateDirection(i) > 3 || rotateDirection(i) < 1)) {
				defenseTable[candidateIndex][2] = -1;
			} else if (rotateDirection(i) > 4 && (unit.screenCol < 0 || unit.screenCol >= 8 || GameRenderer
					.distance(Unit.passX - unit.worldX, Unit.passY - unit.worldY) > 81920)) {
				defenseTable[candidateIndex][2] = -1;
			} else if ((!flankLeft && !flankRight && (rotateDirection(i) == 4 || rotateDirection(i) == 0))
					&& GameRenderer.distance(unit.worldX - Unit.passX, unit.worldY - Unit.passY) > 65536) {
				defenseTable[candidateIndex][2] = -1;
			} else {
				defenseTable[candidateIndex][0] = Unit.passX;
				defenseTable[candidateIndex][1] = Unit.passY;
				defenseTable[candidateIndex][2] = 1;
			}
			candidateIndex += 1;
		}

		actionScores[1][0] = 4;
		actionScores[1][1] = scoreCandidates(unit, defenseTable, 8, 4);
		// scoreCandidates never returns -1 after a draw, so in practice a defense evaluation
		// always quarters the attack score.
		if (actionScores[1][1] != -1)
			actionScores[0][1] = (actionScores[0][1]) >> 2;
		actionScores[1][2] = bestX;
		actionScores[1][3] = bestY;

		candidateIndex = 0;
		// Only rotated directions 0..4 add rows, which is why moveTable holds 5.
		for (int i = 0; i < 8; i++) {
			if (rotateDirection(i) <= 4) {
				if (isDefending && rotateDirection(i) == 2) {
					moveTable[candidateIndex][2] = 1000;
					candidateIndex += 1;
					continue;
				} else if (lastAction == 2) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				} else if (!unit.tryPass(i, 1)) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}
				int dir;
				if ((dir = rotateDirection(
						Unit.directionTo(Unit.passX - unit.worldX, Unit.passY - unit.worldY))) > 4) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}

				if ((dir == 0 || dir == 4) && Math.abs(toGridCoord(Unit.passY)) > 7) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}

				if (toGridCoord(Unit.passX) >= aimSnapX + 1) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}

				moveTable[candidateIndex][0] = Unit.passX;
				moveTable[candidateIndex][1] = Unit.passY;
				moveTable[candidateIndex][2] = 1;
				candidateIndex += 1;
			}
		}

		actionScores[2][0] = 3;
		actionScores[2][1] = scoreCandidates(unit, moveTable, 5, 3);
		actionScores[2][2] = bestX;
		actionScores[2][3] = bestY;

		actionScores[3][0] = 10000;
		actionScores[3][1] = 0;
		if (awaitingInput && enemyCount > 0) {
			actionScores[3][1] = 10000;
			unit.updateShotWindow();

			// The 10000 hold score is usually cancelled near the edges, past the facing limit, or
			// when the leader's rangeStep is at most 5; the wider the spread, the more likely the
			// cancel.
			if (unit.worldY < -33792 || unit.worldY > 33792
					|| (facingLeft ? unit.worldX < 105728 : unit.worldX > -105728)
					|| Unit.activePlayer != null && Unit.rangeStep <= 5) {
				if (Unit.spreadMin < -45824 || Unit.spreadMax > 45824) {
					if (GameRenderer.randomRange(0, 19) <= 18)
						actionScores[3][1] = 0;
				} else if (Unit.spreadMin < -21760 || Unit.spreadMax > 21760) {
					if (GameRenderer.randomRange(0, 9) <= 8)
						actionScores[3][1] = 0;
				} else if ((Unit.spreadMin < -9472 || Unit.spreadMax > 9472)
						&& GameRenderer.randomRange(0, 9) <= 7) {
					if (unit.screenRow < -3 || unit.screenRow > 3 || unit.screenCol >= 13)
						actionScores[3][1] = 0;
					else if (GameRenderer.randomRange(0, 9) <= 7 && (unit.flags & 4) != 0)
						actionScores[3][1] = 0;
				}
			}

			// A unit behind its base anchor on the facing side always keeps the hold.
			if (actionScores[3][1] == 0 && ((facingLeft && unit.worldX > unit.team.anchor.worldX)
					|| (!facingLeft && unit.worldX < unit.team.anchor.worldX)))
				actionScores[3][1] = 10000;
		}

		actionScores[4][0] = 0;
		if (rotateDirection(unit.facing) > 4) {
			actionScores[4][1] = 1;
		}
		if (unit.idleTime > 100)
			actionScores[4][1] += 3;
		else if (unit.idleTime > 80)
			actionScores[4][1] += 2;
		else if (unit.idleTime > 60)
			actionScores[4][1] += 1;

		int totalScore = 0;
		for (int i = 0; i < 5; i++) {
			// Difficulty slot 6 shifts move against defense: the move score is scaled by (d - 8) /
			// 7 and the defense score by (7 - d) / 7. For example, move score 40 with d = 11
			// becomes 40 + 120 / 7 = 57, and d = 1 drops it to 0.
			if (i == 2)
				actionScores[i][1] += (actionScores[i][1])
						* (GameState2.cardImages[side][6] - 8) / 7;
			else if (i == 1)
				actionScores[i][1] += (actionScores[i][1])
						* (7 - GameState2.cardImages[side][6]) / 7;
			if (actionScores[i][2] > 0) {
				if (Math.abs(actionScores[i][3]) < 5)
					actionScores[i][1] += (actionScores[i][1])
							* (GameState2.cardImages[side][7] - 8) / 7;
				else
					actionScores[i][1] += (actionScores[i][1])
							* (7 - GameState2.cardImages[side][7]) / 7;
			}
			if (actionScores[i][1] > 0)
				totalScore += actionScores[i][1];
		}

		// These early returns, and the mode 6 return, leave lastAction unchanged.
		if (totalScore == 0)
			if (unit.screenCol > 8)
				return 3;
			else
				return 4;

		if (unit.attackSlot == 1)
			actionScores[0][1] = (actionScores[0][1]) << 1;
		else if (unit.attackSlot == 3)
			actionScores[1][1] = (actionScores[1][1]) << 1;
		else if (unit.attackSlot == 2)
			actionScores[2][1] = (actionScores[2][1]) << 1;

		if (GameState2.gameMode == 6)
			return 4;

		// When one action holds over two thirds of the total and more than 20, randScore becomes
		// the running sum of (score - 1) up to it, which makes the next loop pick it. For example,
		// scores 0, 30, 5 give total 35, break at index 1 with randScore -1 + 29 = 28, and the
		// cumulative 30 reaches 28 at index 1. Otherwise the draw is random.
		int randScore = 0;
		for (int i = 0; i < 5; i++) {
			randScore += actionScores[i][1] - 1;
			if (actionScores[i][1] > (totalScore << 1) / 3 && actionScores[i][1] > 20)
				break;
			if (i == 4)
				randScore = GameRenderer.randomRange(1, totalScore);
		}

		int cumScore = 0;
		for (int i = 0; i < 5; i++) {
			if (actionScores[i][1] > 0)
				cumScore += actionScores[i][1];
			if (cumScore >= randScore) {
				// A move target within squared distance 25600 is turned into a defend action
				// toward the same point.
				if (i == 2) {
					if (GameRenderer.distance(unit.worldX - actionScores[2][2],
							unit.worldY - actionScores[2][3]) < 25600) {
						actionScores[1][2] = actionScores[2][2];
						actionScores[1][3] = actionScores[2][3];
						i = 1;
					}
				} else if (i == 4 && unit == Unit.activePlayer && Unit.rangeStep > 5
						&& (lastAction == 4 || unit.action == 0 || unit.action == 9)) {
					i = 0;
					actionScores[0][2] = toFixedX(16);
					actionScores[0][3] = toFixedX(0);
				}
				// lastAction feeds the next call: 4 forces combat, and 2 rejects every move
				// candidate.
				lastAction = i;
				return i;
			}
		}
		return -1;
	}

	/**
	 * On a hit, stores the matched opponent's direction in the static directionAngle, which
	 * callers read right after. Away from the forward zone the accepted direction window is wider.
	 */
	private boolean isThreatenedAt(final Unit unit, final int x, final int y, final int attackRange) {
		final int dir = rotateDirection(Unit.directionTo(x - unit.worldX, y - unit.worldY));
		for (int i = 0; i < pathCount; i++) {
			final int diff = Unit.directionDelta(dir, pathBuffer[i << 1]);
			if (toGridCoord(unit.worldX) >= aimSnapX - 1) {
				if (-1 <= diff && diff <= 1 && pathBuffer[(i << 1) + 1] <= 64
						|| diff == 0 && pathBuffer[(i << 1) + 1] <= 128) {
					directionAngle = pathBuffer[i << 1];
					return true;
				}
			} else {
				if (-2 <= diff && diff <= 2 && pathBuffer[(i << 1) + 1] <= 64
						|| -1 <= diff && diff <= 1 && pathBuffer[(i << 1) + 1] <= 128) {
					directionAngle = pathBuffer[i << 1];
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isExposedAt(final Unit unit, final int x, final int y) {
		int entry = 0;
		for (int i = 1; i < 11; i++) {
			final Unit enemy = battleState.units[i];
			if (enemy.status != 0)
				continue;
			int dist = GameRenderer.distance(unit.worldX - x, unit.worldY - y);
			// Returns true as soon as the target is farther than 81920 from the unit, checked at
			// the first live opponent.
			if (dist > 81920)
				return true;
			final int enemyDist = GameRenderer.distance(enemy.worldX - x, enemy.worldY - y);
			final int dir = rotateDirection(
					Unit.directionTo(x - unit.worldX, y - unit.worldY));
			// Reads pathBuffer in live-unit order, the same order in which pickAction packs its
			// entries.
			final int pathDist = pathBuffer[(entry << 1) + 1];
			final int pathDir = pathBuffer[entry << 1];
			entry++;

			if (enemyDist + (pathDist << 8) <= dist * 3 / 2) {
				if (pathDist < 64 && pathDir != dir)
					continue;
				return true;
			}
		}
		return false;
	}

	/**
	 * Roulette choice over the candidate rows: each non-rejected row gets a weight and one is
	 * drawn in proportion to it. Returns the chosen weight, or 0 when every weight is 0, and
	 * leaves its point in the static bestX/bestY, so callers must read those before the next call
	 * overwrites them.
	 */
	private int scoreCandidates(final Unit unit, final int candidates[][], final int numCandidates,
			final int gridState) {

		final int X = toGridCoord(unit.worldX), Y = toGridCoord(unit.worldY);
		int val = gridState;
		// cooldown is an instance field that only ever decreases here, so repeated non-combat
		// attack scoring lowers the base weight; it is floored at 1.
		if (gridState == 5 && toGridCoord(unit.worldX) < aimSnapX - 1
				&& isOnBoard(X, Y)) {
			if (!combat) {
				if (boardData[(X + 16) * 21 + (Y + 10)] != 0)
					cooldown -= 1;
				if (X < -8)
					cooldown -= 1;
			}
			val = Math.max(cooldown, 1);
		}

		// Flag 1 forces the false branch and flag 16 the true branch; otherwise the side is chosen
		// at random on each call.
		final boolean isModeSide = (GameRenderer.randomRange(0, 5) < 3);
		boolean isSide;
		if ((unit.flags & 1) != 0)
			isSide = false;
		else if ((unit.flags & 16) != 0)
			isSide = true;
		else
			isSide = isModeSide;

		for (int i = 0; i < numCandidates; i++) {
			if (candidates[i][2] == -1)
				damageTable[i] = 0;
			else {
				int result;
				damageTable[i] = val;

				if ((result = rotateDirection(Unit.directionTo(
						candidates[i][0] - unit.worldX, candidates[i][1] - unit.worldY))) == 2)
					damageTable[i] *= 16;
				else if (result == 1 || result == 3)
					damageTable[i] <<= 2;
				else if (result == 0 || result == 4)
					damageTable[i] <<= 1;
				else
					damageTable[i] <<= 0;
				if (gridState == 5) {
					if (Y > 5) {
						if (result == 3 || result == 4)
							damageTable[i] = (damageTable[i] << 1);
						else if (result == 0 || result == 1)
							damageTable[i] = (damageTable[i] >> 1);
					} else if (Y < -5) {
						if (result == 0 || result == 1)
							damageTable[i] = (damageTable[i] << 1);
						else if (result == 3 || result == 4)
							damageTable[i] = (damageTable[i] >> 1);
					} else if (Y > 0) {
						if (result == 1)
							damageTable[i] = (isSide ? (damageTable[i] << 1)
									: (damageTable[i] >> 1));
						else if (result == 3)
							damageTable[i] = (isSide ? (damageTable[i] >> 1)
									: (damageTable[i] << 1));
					} else {
						if (result == 3)
							damageTable[i] = (isSide ? (damageTable[i] << 1)
									: (damageTable[i] >> 1));
						else if (result == 1)
							damageTable[i] = (isSide ? (damageTable[i] >> 1)
									: (damageTable[i] << 1));
					}
				}
				// In combat the first two attack rows drop all direction weighting and take a
				// fixed multiple of val.
				if (gridState == 5 && combat && (i == 0 || i == 1)) {
					if ((unit.flags & 16) != 0)
						damageTable[i] = val << 2;
					else
						damageTable[i] = val << 1;
				} else {
					if (gridState != 5 && !flankLeft && !flankRight) {
						final int X2 = toGridCoord(candidates[i][0]),
								Y2 = toGridCoord(candidates[i][1]);
						// The mask 2 - side matches the oppositeSide + 1 value passed to
						// markOccupied, so this tests cells marked for the opponents. Defense
						// candidates (gridState 4) ignore the mark.
						if (!isOnBoard(X2, Y2)
								|| ((boardData[(X2 + 16) * 21 + (Y2 + 10)]
										& (2 - side)) != 0 && gridState != 4))
							damageTable[i] = 0;
					}

					if (gridState == 3) {
						if (isDefending && result == 2)
							damageTable[i] = damageTable[i] << 8;
						else if ((unit.screenRow > 5 && unit.screenCol > 12 && result == 0)
								|| (unit.screenRow < -5 && unit.screenCol > 12 && result == 4))
							damageTable[i] = damageTable[i] << 8;
						else
							damageTable[i] = damageTable[i] >> 1;
					}

					if (gridState == 4 && ((flankRight && (result == 0 || result == 7))
							|| (flankLeft && (result == 4 || result == 5))))
						damageTable[i] = damageTable[i] << 4;
				}
			}
		}

		int totalDamage = 0;
		for (int i = 0; i < numCandidates; i++)
			totalDamage += damageTable[i];
		if (totalDamage == 0) {
			bestX = 0;
			bestY = 0;
			return 0;
		}
		final int randValue = GameRenderer.randomRange(1, totalDamage);
		int partialSum = 0;
		for (int i = 0; i < numCandidates; i++) {
			partialSum += damageTable[i];
			if (partialSum >= randValue) {
				if (gridState == 5) {
					int dir;
					if ((dir = rotateDirection(Unit.directionTo(
							candidates[i][0] - unit.worldX, candidates[i][1] - unit.worldY))) > 0
							&& dir < 3 && unit.screenCol > 0 && evasion == -1
							&& GameRenderer.randomRange(0, 2) == 0
							&& !isThreatenedAt(unit, candidates[i][0], candidates[i][1], 128)
							&& GameState2.columnCount > 0)
						hasAttackPlan = true;
					else
						hasAttackPlan = false;
				}
				bestX = candidates[i][0];
				bestY = candidates[i][1];
				return damageTable[i];
			}
		}
		return -1;
	}

    /**
     * Runs once per frame for this side. It lays the side's units out when a blocked layout is
     * pending, updates the camera focus and hint, then starts the next queued command for each
     * unit whose current one has finished.
     */
    public final void refreshPieces() {
        // In game mode 6 this side does nothing on stages 23..27 and on stage 35 and above. The
        // one exception is the home team on stage 40.
        if (GameState2.gameMode == 6 && (stageId >= 35 && (stageId != 40 || this != currentArmy) || stageId >= 23 && stageId < 28)) {
            return;
        }
        // running is cleared for as long as Car.resetting holds.
        if (running && Car.resetting) {
            running = false;
        }
        // isDirty is static and shared by both sides. Each side starts its own blocked
        // layout, with setupTicks counting from 0.
        if (isDirty && !isBlocked) {
            isBlocked = true;
            setupTicks = 0;
        }
        if (isBlocked) {
            switch (phase) {
                case 0:
                    // When direction is 1 the layout runs on the first blocked frame. When it is
                    // -1 it waits until setupTicks reaches 2, the third frame.
                    if (idleDirection == 1 || idleDirection == -1 && setupTicks == 2) {
                        updateUnitGridPositions();
                        isBlocked = false;
                        if (Unit.holder != null) {
                            offsetX = toGridCoord(Unit.holder.worldX);
                            offsetY = toGridCoord(Unit.holder.worldY);
                        } else {
                            offsetX = toGridCoord(Car.playerCar.lastSafeX);
                            offsetY = toGridCoord(Car.playerCar.lastSafeY);
                        }
                        // The board is rebuilt from the template on every layout, so marks from an
                        // earlier layout never carry over.
                        System.arraycopy(GameState2.vData, 0, boardData, 0, 693);
                        canAct[0] = true;
                        // An airborne anchor keeps action 16 without losing its queue if it
                        // already has it. Otherwise its queue is cleared before 16 is set. Action
                        // 17 is kept, and anything else becomes 14 with the timer reset.
                        if (anchor.canClaim) {
                            if (anchor.prevMode != 16) {
                                attackFlags[0] = 0;
                                anchor.mode = 16;
                            }
                        } else if (anchor.prevMode == 17) {
                            anchor.mode = 17;
                        } else {
                            anchor.mode = 14;
                            accumulatedTime = 0L;
                        }
                        // Units 1..10 start with no action so later steps can claim them. Any unit
                        // still at 0 afterwards is handled by moveUnit in the phase 3..8 layout.
                        for (int i = 1; i < 11; i++) {
                            units[i].mode = 0;
                            if (sideChanged && holderSide == 1 - side && idleDirection == -1) {
                                attackFlags[i] = 0;
                            }
                        }
                        setup:
                        {
                            if (!Car.raceEnded) {
                                if (Unit.holder == null) {
                                    int idx = findTargetUnit();
                                    Unit unit = units[idx];
                                    if (GameState2.gameMode == 6 && idx == 0) {
                                        // In game mode 6 an index of 0 skips the rest of this
                                        // setup, including updateSelectionFlags. setupDone is
                                        // still set below.
                                        break setup;
                                    }
                                    if (unit != Unit.passTarget) {
                                        unit.clearPath();
                                    }
                                    // Outside game mode 6 the anchor slot gets action 15. With
                                    // direction -1 a second findTargetUnit call picks the unit
                                    // that gets action 1.
                                    if (unit.slot == 0) {
                                        if (GameState2.gameMode != 6) {
                                            unit.mode = 15;
                                            if (idleDirection == -1) {
                                                int nextIdx = findTargetUnit();
                                                unit = units[nextIdx];
                                                unit.mode = 1;
                                            }
                                        }
                                    } else {
                                        unit.mode = 1;
                                    }
                                    if (idleDirection == 1) {
                                        int tx = Car.playerCar.lastSafeX;
                                        int ty = Car.playerCar.lastSafeY;
                                        if ((Car.state == 1 || Car.state == 10) && !running) {
                                            planMove(1);
                                            tx = runX;
                                            ty = runY;
                                        }
                                        unit.lastSafeX = tx;
                                        unit.lastSafeY = ty;
                                    } else {
                                        int tx = Car.playerCar.lastSafeX;
                                        int ty = Car.playerCar.lastSafeY;
                                        if (Car.state == 0 && Unit.passTarget != null && Unit.passTarget.team.side != side) {
                                            // take the first path point this unit can reach before it is passed
                                            for (int step = Car.lapProgress; step < Car.lapProgress + 5
                                                    && !Car.collidesAt(Car.playerCar.lastSafeX, Car.playerCar.lastSafeY, step - Car.lapProgress); step++) {
                                                // The search scans at most five path points from
                                                // lapProgress and stops early at the first
                                                // collision. If no point qualifies, the goal stays
                                                // on the car's goal.
                                                if (Unit.moveTowardCount(unit.speed, unit.worldX, unit.worldY, Car.pathX[step], Car.pathY[step]) + 4 < step) {
                                                    tx = Car.pathX[step];
                                                    ty = Car.pathY[step];
                                                    break;
                                                }
                                            }
                                        }
                                        if (controlMode == 1 && GameState2.columnCount == 0) {
                                            // Only control mode 1 at difficulty 0 goes through
                                            // grid coordinates, with a GameRenderer.randomRange(-1, 1)
                                            // offset added on each axis.
                                            unit.lastSafeX = toFixedY(toGridCoord(tx) + GameRenderer.randomRange(-1, 1));
                                            unit.lastSafeY = toFixedY(toGridCoord(ty) + GameRenderer.randomRange(-1, 1));
                                        } else {
                                            unit.lastSafeX = tx;
                                            unit.lastSafeY = ty;
                                        }
                                    }
                                    // Goals are kept within ±135168 in x (528 << 8) and ±86016 in
                                    // y (336 << 8). This also covers a jittered or path-derived
                                    // goal.
                                    unit.lastSafeX = GameRenderer.clamp(unit.lastSafeX, -135168, 135168);
                                    unit.lastSafeY = GameRenderer.clamp(unit.lastSafeY, -86016, 86016);
                                } else if (idleDirection == 1 && Unit.holder.slot != 0) {
                                    Unit.holder.mode = 5;
                                    if (Unit.holder.prevMode != 1 && Unit.holder.prevMode != 5) {
                                        attackFlags[Unit.holder.slot] = 0;
                                    }
                                }

                                Unit attacker = null;
                                if (Unit.holder != null) {
                                    attacker = Unit.holder;
                                } else if (Unit.dribbler != null) {
                                    attacker = Unit.dribbler;
                                }

                                if (attacker != null && !Car.raceEnded) {
                                    if (idleDirection == 1 && Unit.holder != null) {
                                        if (toGridCoord(Unit.holder.worldY) >= 0) {
                                            counter = 1;
                                        } else {
                                            counter = 0;
                                        }
                                        if (performAiAction(2)) {
                                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                                            if (isInBounds(units[unitIdx].screenCol - lastIndex + 6, units[unitIdx].screenRow - nextId + 4, 8, 8)) {
                                                units[unitIdx].mode = 3;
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
                                            int savedLane = counter;
                                            counter = k == 0 ? 0 : 1;
                                            performAiAction(0);
                                            counter = savedLane;
                                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                                            if (((k == 0 ? 0 : 1) == savedLane || isInBounds(units[unitIdx].screenCol - lastIndex + 8, units[unitIdx].screenRow - nextId + 3, 16, 6))
                                                    && Unit.holder.slot != unitIdx) {
                                                units[unitIdx].mode = 2;
                                                tryPlaceUnit(unitIdx, lastIndex, nextId, false);
                                            }
                                        }
                                        for (int k = 0; k < deepCount; k++) {
                                            performAiAction(1);
                                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                                            // If the chosen unit has flag bit 1 set, the x
                                            // coordinate is replaced by aimSnapX before the
                                            // bounds test and placement.
                                            if ((units[unitIdx].flags & 1) != 0) {
                                                lastIndex = aimSnapX;
                                            }
                                            if (isInBounds(units[unitIdx].screenCol - lastIndex + 8, units[unitIdx].screenRow - nextId + 2, 9, 4)) {
                                                units[unitIdx].mode = 4;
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
                                        engaged = false;
                                        if (controlMode != 0) {
                                            while (blockCount != 0) {
                                                blockCount--;
                                                int tx = offsetX;
                                                int ty = offsetY;
                                                if (isOnBoard(tx, ty)) {
                                                    int unitIdx = findNearestUnit(tx, ty, true);
                                                    if (tx < units[unitIdx].screenCol
                                                            && isInBounds(units[unitIdx].screenCol - tx + 6, units[unitIdx].screenRow - ty + 6, 8, 12)) {
                                                        units[unitIdx].mode = 7;
                                                        tryPlaceUnit(unitIdx, tx, ty, false);
                                                        engaged = true;
                                                    }
                                                }
                                            }
                                        }
                                        computeTargetPos(attacker.slot, GameState2.pickRandom(2, 1, 0));
                                        int tx = toGridCoord(aimPixelX);
                                        int ty = toGridCoord(aimPixelY);
                                        // tx and ty are fixed before the loop, so every pass aims
                                        // at the same cell. A pass is skipped at difficulty 0 or
                                        // below once the attacker is at maxRange or beyond, and
                                        // when the cell is off the board.
                                        while (coverCount != 0) {
                                            coverCount--;
                                            if (GameState2.columnCount <= 0 && toGridCoord(attacker.worldX) >= maxRange || !isOnBoard(tx, ty)) {
                                                continue;
                                            }
                                            int unitIdx = findNearestUnit(tx, ty, true);
                                            if (isInBounds(units[unitIdx].screenCol - tx + 2, units[unitIdx].screenRow - ty + 4, 8, 8)) {
                                                units[unitIdx].mode = 8;
                                                units[unitIdx].partnerIndex = attacker.slot;
                                                tryPlaceUnit(unitIdx, tx, ty, false);
                                            }
                                        }
                                        // This extra challenge is tried only if the block loop
                                        // placed none. It needs Unit.roll to reach the
                                        // difficulty-picked threshold.
                                        if (controlMode != 0 && !engaged && Unit.roll >= GameState2.pickRandom(15, 10, 5)) {
                                            int unitIdx = findNearestUnit(offsetX, offsetY, true);
                                            units[unitIdx].mode = 7;
                                            tryPlaceUnit(unitIdx, offsetX, offsetY, false);
                                            engaged = true;
                                        }
                                        for (int i = 1; i < 11; i++) {
                                            Unit target = battleState.units[i];
                                            // Each active opposing unit other than the attacker is
                                            // marked if it is inside the left zone, or if offsetX
                                            // is below -8 and its action is 4.
                                            if (attacker.slot != i && target.status == 0) {
                                                int currentAction = target.prevMode;
                                                if (isInsideLeftZone(target.worldX, target.worldY) || offsetX < -8 && currentAction == 4) {
                                                    computeTargetPos(i, GameState2.pickRandom(2, 1, 0));
                                                    int markX = toGridCoord(aimPixelX);
                                                    int markY = toGridCoord(aimPixelY);
                                                    if (isOnBoard(markX, markY)) {
                                                        int unitIdx = findNearestUnit(markX, markY, true);
                                                        if (isInBounds(units[unitIdx].screenCol - markX + 6, units[unitIdx].screenRow - markY + 6, 8, 12)) {
                                                            units[unitIdx].mode = 8;
                                                            units[unitIdx].partnerIndex = i;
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
                                if (Unit.selectedUnits[1 - side] != null && Unit.selectedUnits[1 - side].prevMode == 4) {
                                    int pieceSlot = Unit.selectedUnits[1 - side].slot;
                                    computeTargetPos(pieceSlot, 1);
                                    int tx = toGridCoord(aimPixelX);
                                    int ty = toGridCoord(aimPixelY);
                                    if (isOnBoard(tx, ty)) {
                                        int unitIdx = findNearestUnit(tx, ty, true);
                                        if (isInBounds(units[unitIdx].screenCol - tx + 6, units[unitIdx].screenRow - ty + 6, 8, 12)) {
                                            units[unitIdx].mode = 8;
                                            units[unitIdx].partnerIndex = pieceSlot;
                                            tryPlaceUnit(unitIdx, tx, ty, false);
                                        }
                                    }
                                }

                                // At cheat level 99 every unit gets action -1 and phase 4.
                                if (GameState2.difficulty == 99) {
                                    for (int i = 0; i < 11; i++) {
                                        units[i].mode = -1;
                                        units[i].setAction(4);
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
                        updateAnimations();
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
                        updateAnimations();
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
                        anchor.mode = 18;
                    } else {
                        // 528 << 8 is 135168, the same limit goalX is clamped to. Phase 8 uses it
                        // directly, while other phases stop 8 short: 520 << 8 = 133120.
                        int distX = (528 - (phase == 8 ? 0 : 8)) << 8;
                        if (facingLeft) {
                            distX = -distX;
                        }
                        anchor.lastSafeX = distX;
                        anchor.lastSafeY = 0;
                        anchor.mode = 18;
                    }

                    System.arraycopy(GameState2.vData, 0, boardData, 0, 693);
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
                        units[i].mode = 0;
                    }

                    if ((phase == 6 || phase == 7) && subPhase >= 5 && idleDirection == -1) {
                        // Slots for the non-acting side are taken from 10 downward, one per
                        // wallSize, and each gets action 11.
                        int pieceSlot = findEmptyIndex(1 - actionSide, 10, 0, -1);
                        for (int i = 0; i < wallSize; i++) {
                            Unit unit = units[pieceSlot];
                            pieceSlot = findEmptyIndex(1 - actionSide, pieceSlot - 1, 0, -1);
                            unit.mode = 11;
                            markOccupied(toGridCoord(unit.worldX), toGridCoord(unit.worldY), 2, side + 1);
                            if (unit.userControlled) {
                                issueMoves(false);
                            }
                        }
                    }

                    if (subPhase == 1) {
                        // At subPhase 1 only this side's primary target gets action 22, in phase 7
                        // and, outside cheat level 99, in phase 8.
                        if (phase == 7 && primaryTarget != null && primaryTarget.team.side == side) {
                            primaryTarget.mode = 22;
                        }
                        if (phase == 8 && GameState2.difficulty != 99 && primaryTarget != null && primaryTarget.team.side == side) {
                            primaryTarget.mode = 22;
                        }
                    } else {
                        if (side == actionSide) {
                            activeUnit.mode = 9;
                        }

                        if (idleDirection == 1 && phase != 8) {
                            int baseDir = rotateDirection(activeUnit.facing);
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
                                int tx = GameRenderer.clamp(offsetX + directionOffsets[i + 2], -14, 14);
                                int ty = GameRenderer.clamp(offsetY + directionOffsets[i], -8, 8);

                                int unitIdx = findNearestUnit(tx, ty, true);
                                units[unitIdx].mode = 10;
                                tryPlaceUnit(unitIdx, tx, ty, false);

                                // Up to subPhase 3 the nearest opposing unit mirrors this unit's
                                // step, and it is flagged to act this frame.
                                if (subPhase <= 3) {
                                    int otherIdx = battleState.findNearestUnit(tx, ty, true);
                                    battleState.units[otherIdx].formationX = -units[unitIdx].formationX;
                                    battleState.units[otherIdx].formationY = -units[unitIdx].formationY;
                                    battleState.units[otherIdx].mode = 10;
                                    battleState.canAct[otherIdx] = true;
                                }
                            }
                        } else {
                            for (int i = 1; i < 11; i++) {
                                Unit unit;
                                if ((unit = battleState.units[i]).status == 0) {
                                    int otherAction = unit.prevMode;
                                    // Opposing units with action 10 or 4, other than the active
                                    // unit, each get a unit of this side with action 13 aimed at
                                    // them.
                                    if (unit != activeUnit && (otherAction == 10 || otherAction == 4)) {
                                        computeTargetPos(i, 0);
                                        int tx = toGridCoord(aimPixelX);
                                        int ty = toGridCoord(aimPixelY);
                                        int unitIdx = findNearestUnit(tx, ty, true);
                                        units[unitIdx].mode = 13;
                                        units[unitIdx].partnerIndex = i;
                                        tryPlaceUnit(unitIdx, tx, ty, false);
                                    }
                                }
                            }
                        }
                    }

                    if ((phase == 5 || phase == 7 && offsetX > 0) && idleDirection == 1) {
                        int stackOf = 3;
                        if (phase == 5 || phase == 7) {
                            stackOf += 2;
                        }

                        for (int i = 0; i < stackOf; i++) {
                            performAiAction(1);
                            int unitIdx = findNearestUnit(lastIndex, nextId, true);
                            units[unitIdx].mode = 4;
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

                    if (GameState2.difficulty == 99) {
                        for (int i = 0; i < 11; i++) {
                            // At cheat level 99 only the active unit and the opposing anchor keep
                            // their actions.
                            if (units[i] != activeUnit && units[i] != actionSideRef.battleState.anchor) {
                                units[i].mode = -1;
                            }
                        }
                    }

                    for (int i = 1; i < 11; i++) {
                        if (units[i].mode == 0) {
                            moveUnit(i);
                            if (subPhase == 3 || subPhase == 4) {
                                units[i].mode = 12;
                            }
                        }
                        boolean aMotion;
                        // A unit acts this frame if its action changes, or if it keeps the action
                        // with a new dx or dy. Blocking (8) re-acts only on a new target, and
                        // action 11 leaves canAct as it was.
                        if (units[i].prevMode != units[i].mode) {
                            aMotion = true;
                        } else {
                            if (units[i].prevMode == 8) {
                                canAct[i] = units[i].markIndex != units[i].partnerIndex;
                                continue;
                            }
                            if (units[i].prevMode == 11) {
                                continue;
                            }
                            aMotion = units[i].curX != units[i].formationX || units[i].curY != units[i].formationY;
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
            if (controlMode == 0 && phase == 0 && units[0].action != 8 && battleState.units[0].action != 8) {
                issueMoves(false);
                if (Unit.selectedUnits[0] != null) {
                    focusX = (focusUnit = Unit.selectedUnits[0]).worldX;
                    focusY = focusUnit.worldY;
                } else if (Unit.kickState == 5 && focusUnit != null) {
                    focusX = focusUnit.worldX;
                    focusY = focusUnit.worldY;
                } else if (idleDirection == 1) {
                    focusUnit = null;
                    int heading;
                    if (Unit.controlled.action == 13) {
                        // Precedence makes this ((turnTarget >> 1) + heading) & 7. A turnTarget of
                        // -1 below means no turn, and facing is used.
                        heading = Unit.controlled.turnMode != 2
                                ? Unit.controlled.facing & 7
                                : (Unit.controlled.turnTarget >> 1) + Unit.controlled.facing & 7;
                    } else {
                        heading = Unit.controlled.turnTarget == -1 ? Unit.controlled.facing : Unit.controlled.turnTarget;
                    }
                    // Stage 9 in game mode 6 follows unit 8 unless unit 8 is the carrier. Stages 7
                    // and 14 follow whichever of units 9 and 10 is not the carrier.
                    if (GameState2.gameMode == 6 && stageId == 9 && units[8] != Unit.controlled || stageId == 7 || stageId == 14) {
                        if (stageId == 9) {
                            focusUnit = units[8];
                            focusX = units[8].worldX;
                            focusY = units[8].worldY;
                            break focus;
                        }
                        if (stageId == 7 || stageId == 14) {
                            int idx = Unit.controlled == units[10] ? 9 : 10;
                            focusUnit = units[idx];
                            focusX = units[idx].worldX;
                            focusY = units[idx].worldY;
                            break focus;
                        }
                    } else {
                        // The focus is 25600 ahead of the carrier along its heading. The longer
                        // probe runs only when the shorter one returns false.
                        Unit.setVelocity(25600, heading);
                        focusUnit = null;
                        focusX = Unit.controlled.worldX + Unit.stepDx;
                        focusY = Unit.controlled.worldY + Unit.stepDy;
                        if (!findNearestTarget(Unit.controlled, heading, 3, 7, 32768)) {
                            findNearestTarget(Unit.controlled, heading, 5, 8, 65536);
                        }
                    }
                }
                // Hints update every 15th frame. 3 means covered, 2 means a lower-ranked opponent
                // with the same base heading is within 8192, and 1 means the focus lies past the
                // carrier on the far half. Otherwise the hint is 0.
                if (GameState2.vibrateFlag && GameState2.elapsedTime % 15L == 0L && focusUnit != null) {
                    if (!canPieceMove(focusUnit)) {
                        for (int i = 0; i < 11; i++) {
                            Unit other;
                            if ((other = battleState.units[i]).restFacing == focusUnit.restFacing && other.status == 0
                                    && GameRenderer.distance(other.worldX - focusX, other.worldY - focusY) < 8192
                                    && other.group < focusUnit.group) {
                                cameraMode = 2;
                                break focus;
                            }
                        }
                        if (facingLeft && Unit.controlled.worldX < focusX && focusX > 0
                                || !facingLeft && Unit.controlled.worldX > focusX && focusX < 0) {
                            cameraMode = 1;
                        } else {
                            cameraMode = 0;
                        }
                    } else {
                        cameraMode = 3;
                    }
                }
            }
        }

        if (idleDirection == -1 && Unit.holder != null && Unit.holder.team.side != side
                && isInsideLeftZone(Car.playerCar.worldX, Car.playerCar.worldY)) {
            // Above difficulty 2 the pressure is fixed at 30720. Below that it is one of 3840,
            // 7680 or 15360, each double the last.
            if (GameState2.columnCount > 2) {
                flagFleeingUnits(30720);
            } else {
                flagFleeingUnits(GameState2.pickRandom(3840, 7680, 15360));
            }
        }

        // AI steps run on odd frames only, except in game mode 6 where they run every frame.
        if ((GameState2.elapsedTime & 1L) != 0L || GameState2.gameMode == 6) {
            updateUnits();
        }

        // Units with action -1 or a non-zero status neither stand nor take new commands.
        for (int i = 10; i >= 0; i--) {
            Unit unit;
            if ((unit = units[i]).prevMode != -1 && unit.status == 0) {
                if (attackFlags[i] == 0) {
                    // With an empty queue a unit stands. Phases 11 and 13 use stand(true), and
                    // phases 0 and 12 also turn the unit back to its base heading.
                    if (phase != 11 && phase != 13) {
                        unit.stand(false);
                        if ((phase == 0 || phase == 12) && unit.facing != unit.restFacing) {
                            unit.face(-1);
                        }
                    } else {
                        unit.stand(true);
                    }
                } else if (unit.isDone() || cellMap[i << 4] == -1) {
                    // drop the finished command and shift the rest of this unit's queue forward
                    System.arraycopy(cellMap, (i << 4) + 4, cellMap, i << 4, 12);
                    // arraycopy moves only the last three entries forward. The final four ints
                    // keep their old values, and only this count marks them as stale.
                    attackFlags[i]--;
                    if (attackFlags[i] != 0) {
                        Unit marked;
                        // The mark is released only when the unit is not busy and the marked
                        // opponent is neither Unit.player nor Unit.rival.
                        if (unit.busyTicks == 0 && (marked = battleState.units[unit.markSlot]) != Unit.holder && marked != Unit.dribbler) {
                            unit.releaseMark();
                        }
                        int command = cellMap[i << 4];
                        int cx = cellMap[(i << 4) + 1];
                        int cy = cellMap[(i << 4) + 2];
                        int arg = cellMap[(i << 4) + 3];
                        switch (command) {
                            case 1:
                                // The anchor moves with moveTo except in phases 9, 11 and 13. All
                                // other move commands run, and arg -1 turns off the runTo flag
                                // except where a branch overrides it.
                                if (i == 0 && phase != 9 && phase != 11 && phase != 13) {
                                    unit.moveTo(cx, cy);
                                    break;
                                }
                                if (running && units[i].prevMode == 1) {
                                    unit.runTo(cx, cy, arg != -1);
                                    break;
                                }
                                if (units[i].prevMode == 5 && hasAttackPlan) {
                                    unit.runTo(cx, cy, true);
                                    break;
                                }
                                if (units[i].prevMode == 1 && units[i] == Unit.dribbler) {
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
                                if (arg == -1 && unit.facing == unit.restFacing || unit.facing == arg) {
                                    break;
                                }
                                unit.face(arg);
                                break;
                            case 7:
                                // After the race has ended, challenge and block commands become a
                                // plain stand.
                                if (Car.raceEnded) {
                                    unit.stand(false);
                                    break;
                                }
                                unit.challenge();
                                break;
                            case 8:
                                if (Car.raceEnded) {
                                    unit.stand(false);
                                    break;
                                }
                                unit.block();
                                break;
                            case 9:
                                unit.turnTo(Unit.directionTo(cx - unit.worldX, cy - unit.worldY));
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

  /**
   * Hands control to a unit of this side. With isCar, the nearest eligible unit always takes it.
   */
  public final void issueMoves(boolean isCar)
  {
    if (allOut || GameState2.difficulty == 99) {
      return;
    }

    if (isCar) {
      hasFlag = false;
    }

    boolean flag = false;
    int defminX = 0, defminY = 0;
    if (Unit.holder == null || Unit.controlled == null) {
      defminX = Car.playerCar.lastSafeX;
      defminY = Car.playerCar.lastSafeY;
      if (Unit.challenger != null && Unit.challenger.team.side == side) {
        Unit.challenger.takeControl();
        hasFlag = true;
      }
      else if (Unit.selectedUnits[side] != null && (Unit.controlled == null || Unit.controlled != Unit.passTarget)) {
        Unit.selectedUnits[side].takeControl();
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
            + (directionOffsets[rotateDirection(ADJUST) + 2] << 13);
        defminY = Unit.holder.worldY;
        if (phase == 0 && hasFlag) {
          int gap = GameRenderer.distance(Unit.controlled.worldX - defminX, Unit.controlled.worldY - defminY) >> 8;
          if (gap > 88) {
            flag = true;
          }

        }
      }
    }

    // Outside the isCar path a change happens only when hasFlag and flag are both set.
    if (!isCar && (!hasFlag || !flag))
      return;

    if (isCar || Unit.controlled == null || Unit.controlled != Unit.passTarget) {
      int bestDist = 334848;
      // If every slot is skipped, slot 1 is still used.
      int bestSlot = 1;
      for (int slot = 1; slot < 11; slot++) {
        Unit unit = units[slot];
        if (unit.action == 11 || unit.mode == 11 || unit.status != 0
            || (isCar && unit.placed)) {
          continue;
        }
        int dist = GameRenderer.distance(unit.worldX - defminX, unit.worldY - defminY);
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
        frameTime = GameState2.elapsedTime;
        if (phase == 0) {
          if (Unit.holder != null) {
            units[bestSlot].follow(Unit.holder.slot);
          }
          else if (Unit.challenger != null) {
            units[bestSlot].follow(Unit.challenger.slot);
          }
          else {
            units[bestSlot].mode = 1;
          }
        }
      }
      else if (hasFlag && (Unit.controlled == null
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
      if (unit.tryPass(actionClass + step & 7, InitialMinDist)
          && (dist = GameRenderer.distance(Unit.passX - originX, Unit.passY - originY)) < minDist) {
        minDist = dist;
        bestTarget = Unit.passIndex;
        offsetX = Unit.passX;
        offsetY = Unit.passY;
        // Stops at the first hit closer than initialBestTarget, so a nearer hit in a later
        // direction is not sought.
        if (minDist < initialBestTarget) {
          break;
        }
      }
      // Step 0 is probed only once, since both sides would name the same direction.
      if (step == 0
          || !unit.tryPass(actionClass - step + 8 & 7, InitialMinDist)
          || (dist = GameRenderer.distance(Unit.passX - originX, Unit.passY - originY)) >= minDist) {
        continue;
      }
      minDist = dist;
      bestTarget = Unit.passIndex;
      offsetX = Unit.passX;
      offsetY = Unit.passY;
      if (minDist < initialBestTarget)
      {
        break;
      }
    }

    // 334848 means no hit; focusUnit and the aim point then keep their old values.
    if (minDist < 334848) {
      focusUnit = this.units[bestTarget];
      focusX = offsetX;
      focusY = offsetY;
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
        || (stageId == 40 && GameState2.gameMode == 6)) {
      if (holderSide == 2) {
        lastCamX = Car.playerCar.lastSafeX;
        lastCamY = Car.playerCar.lastSafeY;
      }
      else {
        GameState2.leftAttacking = holderSide == 0;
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
    if ((GameState2.elapsedTime & 7L) == 0L) {
      if (!Car.raceEnded && phase != 4) {
        currentArmy.layoutUnits(currentArmy.toGridCoord(Car.playerCar.worldX));
        active.layoutUnits(active.toGridCoord(Car.playerCar.worldX));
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
            || GameState2.elapsedTime % 60L != 0L)) {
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
        else if (lastCamX != Car.playerCar.lastSafeX
            || lastCamY != Car.playerCar.lastSafeY) {
          isDirty = true;
          lastCamX = Car.playerCar.lastSafeX;
          lastCamY = Car.playerCar.lastSafeY;
        }
      }
    }
    else {
      isDirty = true;
    }

    // The idle limit is 30 ticks in phase 0 and 120 elsewhere; outside phase 0 it applies only
    // while subPhase is not 0.
    if (phase != 4 && idleTicks > (phase == 0 ? 30 : 120)
        && (phase == 0 || subPhase != 0)) {
      // 空闲时间过长，更新我方阵势。
      isDirty = true;
    }

    idleTicks = isDirty ? 0 : idleTicks + 1;
    for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
      int lineX = Car.playerCar.worldX;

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
          int dx = Car.playerCar.worldX - unit1.worldX;
          int dy = Car.playerCar.worldY - unit1.worldY;
          unit1.ballDirection = Unit.directionTo(dx, dy);
          unit1.ballDistance = GameRenderer.distance(dx, dy);
          unit1.ballChecked = false;
        }
      }

      // Each army's cursor comes from the other army's extreme unit.
      instances[1 - teamIndex].aimSnapX = instances[1 - teamIndex]
          .toGridCoord(lineX);
    }
  }

  /**
   * Sets homeX and homeY for slots 1 to 10 from the cursor, using the attacking layout when
   * idleDirection is 1.
   */
  private void layoutUnits(int targetCursorX) {
    // Shift binds looser than plus, so this is (skillLevel - 2) >> 1; skillLevel 7 gives 2.
    int forwardShift = controlMode == 0 ? 3 + (GameState2.slotLimitsC[side] - 5) >> 1 : 3;
    int backShift = controlMode == 0 ? 5 - GameState2.slotLimitsB[side] >> 1 : 0;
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
        if (Car.raceEnded || phase == 4) {
          if (unit.group == 2) {
            unit.homeX -= 5;
          }
          else if (unit.group == 1) {
            unit.homeX -= 3;
          }
          else if (unit.group == 3) {
            unit.homeX -= 7;
          }
        }
        else {
          unit.homeX += forwardShift;
        }
        unit.homeY = units[index].slotY;
      }
      else {
        if (unit.group == 1 && targetCursorX <= unit.backX + 3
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
        if (unit.group == 3 && unit.homeX > 0) {
          unit.homeX >>= 1;
        }

        if (unit.group == 3) {
          unit.homeY = unit.slotY;
        }
        else if (unit.group == 1) {
          unit.homeY = targetCursorX < -8 ? (unit.slotY << 1) / 3
              : unit.slotY * 3 >> 2;
        }
        else {
          unit.homeY = unit.slotY * 3 >> 2;
        }
      }
    }

  }

  public final boolean isOnGround() {
    return Unit.findClosestUnit(this.side, true).slot == 0
        && Car.playerCar.worldY < 22912 && Car.playerCar.worldY > -22912;
  }

  /**
   * Moves the anchor's target along the line from its home point toward playerCar;
   * returns whether the target changed.
   */
  private boolean moveTowardTarget()
  {
    // The home point lies on the line at ±134912, on the side given by facingLeft.
    int tgtX = facingLeft ? -134912 : 134912;
    int oldL = anchor.lastSafeX;
    int oldM = anchor.lastSafeY;
    int atkX, atkY;
    // In states 1, 2, 9 and 10 the car's target point is followed instead of its position.
    if (Car.state != 1 && Car.state != 2
        && Car.state != 10 && Car.state != 9) {
      atkX = Car.playerCar.worldX;
      atkY = Car.playerCar.worldY;
    }
    else {
      atkX = Car.playerCar.lastSafeX;
      atkY = Car.playerCar.lastSafeY;
    }
    int dx = atkX - tgtX;
    int dy = atkY;
    int absDx = Math.abs(dx);
    Math.abs(dy);
    int dist = GameRenderer.distance(dx, dy);
    int speed;
    if (isInsideLeftZone(Car.playerCar.worldX, Car.playerCar.worldY)
        && isOnGround()) {
      absDx = GameRenderer.clamp(absDx, 24576, 33792);
      // Speed runs from 50 to 70 over the clamped range; absDx 29184 gives 50 + 4608 * 20 / 9216 =
      // 60.
      speed = 50 + ((absDx - 24576) * 20 / 9216);
    }
    else {
      absDx = GameRenderer.clamp(absDx, 16384, 196608);
      // Speed runs from 32 to 64; absDx 106496 gives 32 + (90112 << 5) / 180224 = 48.
      speed = 32 + ((absDx - 16384) << 5) / 180224;
    }

    // Scales the direction from the home point to the attack point by speed. dist is zero only
    // when the attack point is exactly (tgtX, 0), which would divide by zero.
    int offsetX = (speed * dx) / dist;
    int offsetY = (speed * dy) / dist;
    // The offset is shifted left by 8 to match world units.
    anchor.lastSafeX = tgtX + (offsetX << 8);
    anchor.lastSafeY = 0 + (offsetY << 8);
    if (facingLeft) {
      // Keeps the target 1792 units inside the line at tgtX.
      if (anchor.lastSafeX < -133120) {
        anchor.lastSafeX = -133120;
      }
    }
    else {
      if (anchor.lastSafeX > 133120) {
        anchor.lastSafeX = 133120;
      }
    }
    if (anchor.lastSafeY < -7424) {
      anchor.lastSafeY = -7424;
    }
    if (anchor.lastSafeY > 7424) {
      anchor.lastSafeY = 7424;
    }

    return anchor.lastSafeX != oldL || anchor.lastSafeY != oldM;
  }

  /**
   * Starts the animation that switches subPhase to the given value.
   */
  private static void startAnimation(int nextPhase) {
    // Keeps the old level in lastSubPhase. subPhase itself changes only when advanceAnimation
    // reaches frame 8.
    lastSubPhase = subPhase;
    savedSubPhase = nextPhase;
    animFrame = 0;
    animating = true;
  }

  /**
   * Advances the animation; the new subPhase applies at frame 8 and the animation ends at frame 16.
   */
  public static void advanceAnimation() {
    if (animFrame == 8)
      subPhase = savedSubPhase;
    if (animFrame == 16) {
      phaseCounter = 0;
      animating = false;
    }
    animFrame++;
  }

  /**
   * Returns the slot of the active unit of the given team picked by roundIndex.
   */
  private static int nthActiveSlot(int actionClass) {
    int nthActive = 0;
    for (int slot = 0; slot < 11; slot++) {
      if (instances[actionClass].units[slot].status == 0) {
        nthActive++;
      }
    }

    // Counts back from the last active unit by roundIndex / 2. Adding nthActive keeps the dividend
    // non-negative while roundIndex / 2 stays below the count. With 11 active units, roundIndex 0
    // gives index 10 and roundIndex 2 gives 9. At least one unit must be active, or the modulo
    // throws.
    nthActive = (nthActive - 1 - (roundIndex >> 1) + nthActive) % nthActive;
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
    GameRenderer.randomRange(0, 3);
    if (GameState2.gameMode == 2) {
      // In scenario 2, every action except 4 credited to side 1 moves to side 0; for actions 5 and
      // 8 the X position is mirrored too.
      if (actionClass == 1 && action != 4) {
        actionClass = 0;
        if (action == 5 || action == 8) {
          posX = -posX;
        }
      }
    }

    if (GameState2.gameMode == 6 && action != 2) {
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
    if (action == 9 && GameState2.isMultiplayer() && GameState2.gameMode != 3 && GameState2.isHost()) {
      if (GameState2.difficulty == 99) {
        if (roundIndex % 2 == 0) {
          // Even roundIndex picks a unit through nthActiveSlot; odd roundIndex picks the anchor.
          aiTarget = currentArmy.units[nthActiveSlot(0)];
        }
        else {
          aiTarget = currentArmy.anchor;
        }
      }
      else {
        aiTarget = Unit.controlled;
      }
      hasSelection = true;
    }

    if (action == 9) {
      Unit.kickTime = 0L;
    }
    if (action == 5) {
      GameRenderer.incrementCounter(actionClass, 2);
    }
    else if (action == 7 || action == 6) {
      if (primaryTarget == null || activeUnit == null
          || primaryTarget.team.side != activeUnit.team.side) {
        GameRenderer.incrementCounter(actionClass, 3);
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
      actionX = GameRenderer.clamp(posX, -133888, 133888);
      actionY = GameRenderer.clamp(posY, -84736, 84736);
      // The test uses posX before clamping. A position past 103936 toward the facing side is
      // pulled back to that line.
      if (actionSideRef.facingLeft && posX < -103936
          || (!actionSideRef.facingLeft && posX > 103936)) {
        actionX = actionSideRef.facingLeft ? -103936 : 103936;
      }
    }
    if (action == 2) {
      subPhase = 4;
    }
    else {
      subPhase = 0;
    }
    phaseCounter = 0;
    fireEnabled = action != 8;

    passEnabled = action != 1 && action != 2
        && action != 3 && action != 8;
    lobEnabled = (action == 8 || action == 7) && Unit.holder != null && Unit.holder.canShoot();
    if (Unit.holder != null && (action == 7 || action == 6)) {
      // The holder is released before Unit.resetAll runs.
      GameState2.setDialog(false, Unit.holder, false);
    }
    Unit.clearAll();
    currentArmy.engaged = false;
    active.engaged = false;
    cursorX = 0;
    cursorY = 0;
    cameraLocked = actionSideRef.controlMode == 1 && (
        phase == 5
        || phase == 3
        || phase == 6
        || phase == 7
        || phase == 4);
    allOut = phase == 8;
    extraCount = 0;
    GameState2.paused = false;
    if (action == 9) {
      if (GameState2.difficulty == 1 || GameState2.difficulty == 3) {
        GameState2.playSound(4);
      }
      if (GameState2.difficulty == 2 || GameState2.difficulty == 4) {
        GameState2.playSound(3);
      }
    }

    buildLabel(action);
    if (phase <= 9 && GameState2.broadcasting) {
      // A multiplayer result (phase 9) is not broadcast.
      if (GameState2.isMultiplayer() && phase == 9) {
        return;
      }
      // 广播消息
      GameState2.broadcastPending = true;
      GameState2.broadcast();
    }
  }

  /** Builds the message text for the given phase. */
  private static void buildLabel(int action) {
    int outcome = 0;
    GameScreens.resetAnimation();
    switch (action) {
      case 3: {
        GameState2.cACount = 320;
        // Each case draws one id in its range, and the top id of the range is replaced by
        // formatStatus(); here 320 gives the text and 321 the status.
        if ((GameState2.cACount = 320 + GameRenderer.randomRange(0, 1)) == 321) {
          GameState2.headerText = formatStatus();
        }
        else {
          GameState2.headerText = GameState2.getStringAt(GameState2.cACount);
        }

        break; }
      case 4: {
        GameState2.cACount = 319;
        if ((GameState2.cACount = 319 + GameRenderer.randomRange(0, 1)) == 320) {
          GameState2.headerText = formatStatus();
        }
        else {
          GameState2.headerText = GameState2.getStringAt(GameState2.cACount);
        }

        break; }
      case 5: {
        GameState2.cACount = 316;
        if ((GameState2.cACount = 316 + GameRenderer.randomRange(0, 3)) == 319) {
          GameState2.headerText = formatStatus();
        }
        else {
          GameState2.headerText = GameState2.getStringAt(GameState2.cACount);
          if (GameState2.cACount == 317) {
            GameState2.headerText = GameScreens.replaceChar(GameState2.headerText, '-', GameState2.hLabels[actionSide]);
          }
        }

        break; }
      case 6: {
        GameState2.cACount = 321;
        if ((GameState2.cACount = 321 + GameRenderer.randomRange(0, 1)) == 322) {
          GameState2.headerText = formatStatus();
        }
        else {
          // retreatUnit must be set for action 6.
          GameState2.headerText = GameScreens.replaceChar(GameState2.getStringAt(GameState2.cACount), '~',
              GameState2.nameTable[retreatUnit.team.side][retreatUnit.slot]);
        }

        break; }
      case 7: {
        GameState2.cACount = 322;
        if ((GameState2.cACount = 322 + GameRenderer.randomRange(0, 4)) == 326) {
          GameState2.headerText = formatStatus();
        }
        else {
          GameState2.headerText = GameState2.getStringAt(GameState2.cACount);
        }

        break; }
      case 9:
        switch (GameState2.difficulty) {
          case 1:
            outcome = 0;
            break;
          case 2:
            outcome = GameState2.isMultiplayer() ? (currentArmy.actionCount != active.actionCount ? 1 : 2) : 3;
            break;
          case 3:
            outcome = 4;
            break;
          case 4:
            outcome = GameState2.isMultiplayer() ? (currentArmy.actionCount != active.actionCount ? 1 : 2) : 5;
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
        GameState2.cACount = 340;
        if (outcome == 1 || outcome == 6) {
          // Index 0 is used when currentArmy has more actions.
          GameState2.headerText = GameScreens.replaceChar(GameState2.getStringAt(
              GameState2.cACount + outcome),
              '~',
              GameState2.hLabels[(currentArmy.actionCount > active.actionCount ? 0 : 1)]);
        }
        if (outcome == 0 || outcome == 2) {
          GameState2.headerText = GameScreens.replaceChar(GameScreens.replaceChar(
              GameScreens.replaceChar(GameState2.getStringAt(GameState2.cACount + outcome), '~', GameState2.hLabels[0]),
              '*', GameState2.hLabels[1]), '#',
              (new StringBuffer()).append("").append(currentArmy.actionCount).append("-").append(active.actionCount).toString());
        }
        if (outcome == 3 || outcome == 4 || outcome == 5) {
          GameState2.headerText = GameState2.getStringAt(GameState2.cACount + outcome);
        }
        if (outcome == 7) {
          // Here index 0 is used when currentArmy has fewer actions.
          GameState2.headerText = GameScreens.replaceChar(GameState2.getStringAt(GameState2.cACount + outcome),
              '~',
              GameState2.hLabels[(currentArmy.actionCount < active.actionCount ? 0 : 1)]);
        }
        break;
      case 15:
        if ((GameState2.cACount = 314 + GameRenderer.randomRange(0, 1)) == 314) {
          GameState2.headerText = GameScreens.replaceChar(GameState2.headerText = GameScreens.replaceChar(GameState2.headerText = GameScreens.replaceChar(GameState2.headerText = GameScreens.replaceChar(GameState2.getStringAt(314),
              '#', GameState2.getStringAt(312 + GameRenderer.randomRange(0, 1))), '~', GameState2.getStringAt(114 + GameState2.modeIndex)),
              '*', GameState2.hLabels[0]), '*', GameState2.hLabels[1]);
        }
        else {
          GameState2.headerText = GameScreens.replaceChar(GameState2.getStringAt(315), '-', GameState2.hLabels[0]);
          GameState2.headerText = GameScreens.replaceChar(GameState2.headerText, '*', GameState2.hLabels[1]);
        }
        break;
      default:
        break;
    }
    // Only action 15 keeps its message id; all others end at -1.
    if (action != 15) {
      GameState2.cACount = -1;
    }
  }

  // Builds a random status message from the current counts and team statistics.
  private static String formatStatus() {
    String s;
    if (GameRenderer.randomRange(0, 1) == 0) {
      // The banter only triggers when the two action counts differ by more than two, in either
      // direction.
      if (currentArmy.actionCount - active.actionCount > 2 || active.actionCount - currentArmy.actionCount > 2) {
        GameState2.cACount = 351;
        // Message 351 names one side, 352 and 353 name the opposite side, and higher ids are used
        // without substitution.
        if ((GameState2.cACount = 351 + GameRenderer.randomRange(0, 6)) == 351) {
          s = GameScreens.replaceChar(GameState2.getStringAt(GameState2.cACount), '*', GameState2.hLabels[active.actionCount < currentArmy.actionCount ? 1 : 0]);
        } else if (GameState2.cACount <= 353) {
          s = GameScreens.replaceChar(GameState2.getStringAt(GameState2.cACount), '~', GameState2.hLabels[active.actionCount < currentArmy.actionCount ? 0 : 1]);
        } else {
          s = GameState2.getStringAt(GameState2.cACount);
        }
      } else {
        GameState2.cACount = 348;
        if (active.actionCount != currentArmy.actionCount) {
          s = GameScreens.replaceChar(GameState2.getStringAt(348), '~', GameState2.hLabels[active.actionCount < currentArmy.actionCount ? 1 : 0]);
        } else {
          // With equal counts, 348 is offset by randomInt(1, 2), so it never shows the message
          // that names a team.
          s = GameState2.getStringAt(GameState2.cACount += GameRenderer.randomRange(1, 2));
        }
      }
    } else {
      GameState2.cACount = 358;
      String text;
      char token;
      int value;
      // Message 359 is only possible when the counts differ. With equal counts, 358 is always
      // chosen.
      if ((GameState2.cACount = 358 + (active.actionCount != currentArmy.actionCount ? GameRenderer.randomRange(0, 1) : 0)) == 359) {
        text = GameScreens.replaceChar(GameState2.getStringAt(GameState2.cACount), '*', GameState2.hLabels[active.actionCount < currentArmy.actionCount ? 0 : 1]);
        token = '~';
        value = GameState2.statTable[active.actionCount < currentArmy.actionCount ? 0 : 1][0];
      } else {
        int team = GameRenderer.randomRange(0, 1);
        text = GameScreens.replaceChar(GameState2.getStringAt(GameState2.cACount), '~', GameState2.hLabels[team]);
        token = '*';
        // This is a percentage of stat 8 over stat 10, truncated. For example, 3 and 12 give 25. A
        // zero denominator yields 0 instead of dividing by zero.
        value = GameState2.statTable[team][10] == 0 ? 0 : (100 * GameState2.statTable[team][8]) / GameState2.statTable[team][10];
      }
      s = GameScreens.replaceChar(text, token, "" + value);
    }

    return s;
  }

    private static void resetCounters()
    {
        for(int i = 0; i < 11; i++)
        {
            // During phase 1, unit 0 keeps its state, but its counters below are still zeroed.
            if(i != 0 || phase != 1)
            {
                currentArmy.units[i].resetState(true);
                active.units[i].resetState(true);
            }
            currentArmy.units[i].frameCounter = 0;
            currentArmy.units[i].stepCounter = 0;
            currentArmy.units[i].actionCounter = 0;
            active.units[i].frameCounter = 0;
            active.units[i].stepCounter = 0;
            active.units[i].actionCounter = 0;
        }

    }

    private static int computeTargetLevel(Unit unit) {
        int v = 0;
        if (actionSide == unit.team.side) {
            // Integer division truncates toward zero. For example, on the acting side tileX 4
            // gives 20*4/5-16 = 0, and on the other side 20*2/3-16 = -3.
            v = (unit.slotX + 16) * 4 / 5 - 16;
        } else {
            v = (unit.slotX + 16) * 2 / 3 - 16;
        }
        // A nonzero stance keeps the level at -11 or above.
        if ((unit.stance != 0) && (v < -11)) {
            v = -11;
        }
        // The result never exceeds -1, or -3 when tileY lies in -2..2. For example, 0 from above
        // becomes -3 near the centre row and -1 otherwise.
        if ((v > -3) && (unit.slotY > -3) && (unit.slotY < 3)) {
            v = -3;
        } else if (v > -1) {
            v = -1;
        }

        v = unit.team.toFixedX(v);
        return v;
    }

    public static void resetAll() {
        for (int k = 0; k < 2; k++) {
            for (int j = 0; j < 11; j++) {
                Unit unit = instances[k].units[j];
                if (unit.userControlled) {
                    unit.userControlled = false;
                }
                instances[k].canAct[j] = false;
                unit.pendingTarget = -1;
                unit.pendingAction = -1;
                // In mode 2, every side-1 unit except index 0 is homed at the origin instead of
                // its computed spot.
                if ((GameState2.gameMode == 2) && (k == 1) && (j != 0)) {
                    unit.lastSafeX = 0;
                    unit.lastSafeY = 0;
                    unit.targetZ = 0;
                } else {
                    unit.lastSafeX = computeTargetLevel(unit);
                    unit.lastSafeY = instances[k].toFixedX(unit.slotY);
                    unit.targetZ = 0;
                    // Mode 6 overrides the computed homes only for the units each event names.
                    // Every other unit keeps the value computed just above.
                    if (GameState2.gameMode == 6) {
                        if (eventKind == 1) {
                            if (((k == 1) && (j != 0) && (j != 10) && (j != 9) && (j != 8)) || ((k == 0) && (j != 10))) {
                                unit.status = 1;
                            } else {
								unit.status = 0;
                                if (k == 1) {
                                    if (j == 10) {
                                        unit.lastSafeX = 17920;
                                        unit.lastSafeY = 0;
                                    } else if (j == 9) {
                                        unit.lastSafeX = 46080;
                                        unit.lastSafeY = 0;
                                    } else if (j == 8) {
                                        unit.lastSafeX = 76800;
                                        unit.lastSafeY = 0;
                                    }
                                } else {
                                    unit.lastSafeY = 0;
                                    unit.lastSafeX = 0;
                                }
							}
                        } else if (eventKind == 2) {
                            if (((k == 1) && (j != 0)) || ((k == 0) && ((j != 9) && (j != 10)))) {
                                unit.status = 1;
                            } else if ((k == 0) && (j == 9)) {
                                unit.status = 0;

                                if (stageId == 16) {
                                    unit.lastSafeX = 12800;
                                    unit.lastSafeY = -10240;
                                } else if ((stageId == 14) || (stageId == 31)) {
                                    unit.lastSafeX = 28160;
                                    unit.lastSafeY = -10240;
                                } else {
                                    unit.lastSafeX = 103936;
                                    unit.lastSafeY = 7680;
                                }

                            }
                        } else if (eventKind == 3) {
                            if ((k == 0) && (j == 9)) {
                                unit.lastSafeX = 106496;
                                unit.lastSafeY = 0;
                            }
                            if ((k == 0) && (j == 8)) {
                                unit.lastSafeX = 111616;
                                unit.lastSafeY = 80896;
                                unit.status = 0;
                            }
                        } else if (eventKind == 4) {
                            // Side-1 unit 0 in event 4 keeps its computed home and its mode
                            // unchanged.
                            if ((k == 1) && ((j == 9) || (j == 0))) {
                                if (j == 9) {
								    unit.lastSafeX = 0;
                                    unit.lastSafeY = 0;
                                }
							} else if (k == 0) {
								if (j == 10) {
                                    unit.lastSafeX = 12800;
                                    unit.lastSafeY = -10240;
								} else if (j == 9) {
                                    unit.lastSafeX = 12800;
                                    unit.lastSafeY = 10240;
								} else if (j == 8) {
                                    unit.lastSafeX = -12800;
                                    unit.lastSafeY = -10240;
								}
							} else {
                                unit.status = 1;
                            }
                        } else {
                            // Any other event kind sets mode 0 for every unit. Stage 33 also moves
                            // all of them to fixed homes.
                            if (stageId == 33) {
                                if ((k == 0) && (j == 9)) {
                                    unit.lastSafeX = -10240;
                                    unit.lastSafeY = 2560;
                                } else {
                                    unit.lastSafeX = 102400;
                                    unit.lastSafeY = 0;
                                }

                            }
                            unit.status = 0;
                        }
                    }
                }
                // Side 0 faces direction 2 and side 1 faces direction 6.
                unit.restFacing = k == 0 ? 2 : 6;
            }
        }

        // Counters are cleared after the homes are set, so the next phase starts from zero.
        resetCounters();
        currentArmy.clearQueues();
        active.clearQueues();
        // The controlled unit is released before the touch and unit references are dropped.
        if (Unit.controlled != null) {
            Unit.controlled.release();
        }
        Unit.lastToucher = null;
        Unit.clearAll();
        focusUnit = null;
        Car.raceWon = false;
    }

	// Returns the first unit index from start towards stop whose mode is 0, or -1.
	private static int findEmptyIndex(int side, int start, int stop, int ic)
    {
    	// The stop index is exclusive, and ic must be a step that reaches stop exactly. Otherwise
    	// the index runs past the unit array.
    	for(int l = start; l != stop; l += ic)
            if(BattleEngine.instances[side].units[l].status == 0)
                return l;

        return -1;
    }

    /**
     * True while a free kick with a wall (phases 6 and 7, wallSize set up in sub-phase 4) waits to
     * be taken: GameRenderer then draws the distance circle around the ball and the distance to
     * goal. The kick itself starts phase 0.
     */
    public static boolean showDistance() {
        return (phase == 6 || phase == 7) && subPhase >= 5 && wallSize != 0;
    }

    /**
     * Distance in pixels (about ten to the metre) from the set-piece spot to the centre of the
     * goal the acting side attacks, the same measure the wall set-up uses.
     */
    public static int getDistance() {
        int goalX = 1 - actionSide == activeSide ? -520 : 520;
        return GameRenderer.distance((goalX << 8) - actionX, 0 - actionY) >> 8;
    }

    // Releases the input hold.
    public static void resume() {
        holdInput = false;
    }

    public static boolean isLocked() {
        return holdInput;
    }

    /**
     * Runs every frame of phases 1 to 8 for the acting team (actionSideRef), before updateBattle's
     * sub-phase dispatch. It brings the units' cells up to date, because findNearestUnit, which
     * picks the receiver in sub-phase 5, measures from screenCol and screenRow.
     */
    final void activeArmyUpdate() {
        updateUnitGridPositions();
    }

    /**
     * Called by updateBattle once a stoppage is set up, right after refreshSides: both teams run
     * their per-unit AI (updateUnits) at once, so the units take up the new positions.
     */
    private static void updateAllUnits() {
        currentArmy.updateUnits();
        active.updateUnits();
    }

    /**
     * Advances the battle by one frame, driven by phase and subPhase. Inside phases 1 to 8 it
     * returns true only after sub-phase 4 does its setup or shows its screen, in sub-phases 7 and
     * 10, and in unlisted sub-phases. Every other path returns false.
     */
    public static boolean updateBattle() {
        // Mark a change when the battle phase or its sub-phase differs
        // from what was seen last frame, then count this phase's frames.
        isBusy = lastPhase != phase || lastSubPhase != subPhase;
        lastPhase = phase;
        lastSubPhase = subPhase;
        phaseCounter++;

        switch (phase) {
            case 0:
                if (GameState2.difficulty == 99 && GameState2.elapsedTime > resumeTime) {
                    Car.startReached = false;
                    if (isRetrying) {
                        // roundIndex parity picks the army that is credited, so instances must
                        // hold entries 0 and 1.
                        instances[roundIndex % 2].actionCount++;
                        GameRenderer.recordGoal(activeSide);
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
                        handleAction(9, activeSide, Car.playerCar.worldX, Car.playerCar.worldY);
                        GameState2.nextScreen = 106;
                        if (GameState2.heat < 255) {
                            GameState2.heat++;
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
                        if (GameState2.gameMode == 6 && phase == 1) {
                            if (comboTriggered && (stageId == 11 || alertRaised && stageId == 29 && comboD)) {
                                if (phaseCounter == 19) {
                                    briefingDone = true;
                                    comboTriggered = false;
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
                                comboTriggered = false;
                                comboA = false;
                                alertRaised = false;
                                phase = 2;
                                phaseCounter = 200;
                            }
                        } else if (GameState2.gameMode == 2 && phase == 1 && phaseCounter == 20) {
                            phase = 2;
                            phaseCounter = 200;
                        }

                        if (phase != 7 && phase != 6) {
                            // Phase 8 waits 50 frames. Phase 1 outside mode 6 can be skipped by
                            // input after 10 frames and ends at 150 when nothing is selected.
                            // Other phases wait 25 frames, and phases 6 and 7 wait 50.
                            if (phase == 8 && GameState2.difficulty != 99) {
                                if (phaseCounter >= 50) {
                                    phaseCounter = 200;
                                    if (retreatUnit != null) {
                                        retreatUnit = null;
                                    }
                                }
                            } else if (phase == 8 && GameState2.difficulty == 99 && roundIndex != 0) {
                                if (phaseCounter >= 50) {
                                    phaseCounter = 200;
                                }
                            } else if (phase == 1 && GameState2.gameMode != 6) {
                                if (phaseCounter >= 10 && GameState2.isKeyHeld(8448)) {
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
                        if (phase == 1 && phaseCounter == 5 && GameState2.gameMode != 6 && GameState2.gameMode != 2) {
                            GameState2.playSound(2);
                        }

                        // Every wait above sets phaseCounter to 200 to mark it done. The sub-phase
                        // then moves to 3 or 4, or an animation starts, and the counter restarts
                        // at 0.
                        if (phaseCounter == 200 && !animating) {
                            if (phase != 7 && phase != 6 && (phase != 8 || GameState2.difficulty == 99)) {
                                if (phase != 2 && phase != 1 && (phase != 8 || !GameState2.quickRestart)) {
                                    subPhase = 3;
                                } else {
                                    subPhase = 4;
                                }
                            } else {
                                startAnimation(1);
                            }
                            phaseCounter = 0;
                            if (phase == 7 || phase == 6) {
                                GameState2.startScroll(false, GameState2.posA, GameState2.posB, 0, 0);
                            }
                        }

                        // After 5 frames the chaser is removed, unless stateCode is 99 or the path
                        // is done.
                        if (phaseCounter >= 5 && Unit.holder != null && GameState2.difficulty != 99 && !Car.pathDone) {
                            Unit.holder.dropBall();
                            Car.resetPosition(Car.playerCar.worldX, Car.playerCar.worldY);
                        }
                        return false;

                    case 1:
                        if (animating) {
                            if (phaseCounter == 9) {
                                if (primaryTarget != null) {
                                    if (primaryTarget.cardCount > 1) {
                                        primaryTarget.status = 1;
                                        if (primaryTarget.team.side == 0) {
                                            currentArmy.issueMoves(true);
                                        }
                                    }
                                    GameState2.setDialog(true, primaryTarget, false);
                                } else {
                                    GameScreens.projectPoint(actionX, actionY, 0);
                                    GameState2.startScroll(true, GameState2.cuCount, GameState2.cxCount, -1, -1);
                                }
                                GameLogic.updateCamera(true);
                                buildLabel(phase);
                            }

                            if (phase <= 9 && GameState2.rebuildPending) {
                                // The substitutions committed since the last stoppage (itemLimits
                                // down to itemCounts, pairs in headerBytes) go on the pitch before
                                // every unit of currentArmy is reset; then none is left pending.
                                // Clearing rebuildPending keeps this from running a second time.
                                // The same steps run in sub-phase 4.
                                for (int i = 0; i < GameState2.itemLimits[0] - GameState2.itemCounts[0]; i++) {
                                    GameScreens.swapPlayers(0, GameState2.headerBytes[i + 6 - GameState2.itemLimits[0]], GameState2.headerBytes[i + 3 - GameState2.itemLimits[0]]);
                                }
                                for (int i = 0; i < 11; i++) {
                                    currentArmy.units[i].resetState(true);
                                }
                                GameState2.queueSaved = GameState2.itemLimits[0];
                                GameState2.itemLimits[0] = GameState2.itemCounts[0];
                                GameState2.rebuildPending = false;
                            }

                            // More than four flagged units on one side sets the scores to 0 and 3.
                            if (phaseCounter == 16 && primaryTarget != null && primaryTarget.cardCount > 1) {
                                int teamSide = primaryTarget.team.side;
                                int flaggedCount = 0;
                                for (int j = 0; j < 11; j++) {
                                    // Counts the units on that side whose hp is not 0.
                                    if (instances[teamSide].units[j].status != 0) {
                                        flaggedCount++;
                                    }
                                }
                                if (flaggedCount > 4) {
                                    instances[teamSide].actionCount = 0;
                                    instances[1 - teamSide].actionCount = 3;
                                    GameState2.difficulty = 100;
                                    handleAction(9, activeSide, primaryTarget.worldX, primaryTarget.worldY);
                                    currentArmy.issueMoves(true);
                                    primaryTarget.holdTimer = 0;
                                }
                            }
                        } else {
                            if (GameState2.isKeyHeld(8448)) {
                                phaseCounter = 37;
                                GameRenderer.resetAllInput();
                            }
                            if (phaseCounter == 37) {
                                startAnimation(4);
                            }
                        }
                        return false;

                    case 3:
                        // Phase 8 with stateCode 99 skips the 50-frame wait.
                        if (phase == 8 && GameState2.difficulty == 99) {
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
                        if (phase != 1 && (phase != 4 || !GameState2.isRunning) || GameState2.gameMode == 2 || autoMove) {
                            autoMove = false;
                            GameState2.isRunning = false;
                            GameState2.scrollX = 0;
                            GameState2.zoomLevel = 0;
                            GameState2.paused2 = false;
                            Car.startReached = false;

                            if (phase <= 9 && GameState2.rebuildPending) {
                                for (int i = 0; i < GameState2.itemLimits[0] - GameState2.itemCounts[0]; i++) {
                                    GameScreens.swapPlayers(0, GameState2.headerBytes[i + 6 - GameState2.itemLimits[0]], GameState2.headerBytes[i + 3 - GameState2.itemLimits[0]]);
                                }
                                for (int i = 0; i < 11; i++) {
                                    currentArmy.units[i].resetState(true);
                                }
                                GameState2.queueSaved = GameState2.itemLimits[0];
                                GameState2.itemLimits[0] = GameState2.itemCounts[0];
                                GameState2.rebuildPending = false;
                            }

                            currentArmy.issueMoves(true);

                            if (phase != 3 && phase != 4 && phase != 5) {
                                if (phase == 6 || phase == 7 || phase == 8) {
                                    resetPositions(0);
                                }
                            } else {
                                resetPositions(40);
                            }

                            Car.resetPosition(actionX, actionY);

                            if (phase != 1 && phase != 2) {
                                if (phase == 3) {
                                    // The player car is lifted to height 30 (7680), and all its
                                    // velocities are zeroed.
                                    activeIndex = findEmptyIndex(actionSide, GameRenderer.randomRange(6, 8), 1, -1);
                                    activeUnit = actionSideRef.units[activeIndex];
                                    activeUnit.worldX = actionX;
                                    activeUnit.worldY = actionY;
                                    activeUnit.facing = actionY < 0 ? 4 : 0;
                                    Car.playerCar.worldZ = 30 * 256;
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
                                    activeUnit.worldX = actionX + (actionSide == activeSide ? -20 : 20) * 256;
                                    activeUnit.worldY = actionY;
                                    activeUnit.facing = actionSide == activeSide ? 2 : 6;
                                } else if (phase == 5) {
                                    activeIndex = findEmptyIndex(actionSide, GameRenderer.randomRange(0, 1) == 0 ? 6 : 8, 0, -1);
                                    activeUnit = actionSideRef.units[activeIndex];
                                    activeUnit.worldX = actionX;
                                    activeUnit.worldY = actionY + (actionY < 0 ? -20 : 20) * 256;
                                    activeUnit.facing = actionY < 0 ? 4 : 0;
                                } else if (phase != 6 && phase != 7) {
                                    if (phase == 8) {
                                        if (GameState2.difficulty == 99) {
                                            for (int i = 0; i < 11; i++) {
                                                if (i != 0 || currentArmy == actionSideRef) {
                                                    currentArmy.units[i].worldX = -5 * 512;
                                                    // Shift binds looser than + and *, so this is (-50 +
                                                    // i * 10) << 8. Slot 0 goes to -12800, slot 10 to
                                                    // 12800, 2560 apart. Slot 0 of an army moves only
                                                    // when that army is actionSideRef.
                                                    currentArmy.units[i].worldY = -50 + i * 10 << 8;
                                                    currentArmy.units[i].facing = 2;
                                                    currentArmy.units[i].resetState(true);
                                                }
                                                if (i != 0 || active == actionSideRef) {
                                                    active.units[i].worldX = 5 * 512;
                                                    active.units[i].worldY = -50 + i * 10 << 8;
                                                    active.units[i].facing = 2;
                                                    active.units[i].resetState(true);
                                                }
                                            }
                                            activeIndex = nthActiveSlot(actionSide);
                                        } else {
                                            for (int s = 0; s < 2; s++) {
                                                for (int j = 1; j < 11; j++) {
                                                    Unit unit;
                                                    if ((unit = instances[s].units[j]).status == 0) {
                                                        if (actionSide == activeSide) {
                                                            // The bounds 135168 and 76800 are 528 and 300
                                                            // shifted left by 8. Only units from slot 1 up with
                                                            // hp 0 are clamped and turned, and the range is
                                                            // mirrored by whether actionSide is activeSide.
                                                            unit.worldX = GameRenderer.clamp(unit.worldX, -135168, 76800);
                                                            unit.facing = Unit.directionTo(135168, 0);
                                                        } else {
                                                            unit.worldX = GameRenderer.clamp(unit.worldX, -76800, 135168);
                                                            unit.facing = Unit.directionTo(-135168, 0);
                                                        }
                                                        unit.resetState(true);
                                                    }
                                                }
                                            }
                                            activeIndex = findEmptyIndex(actionSide, 10, 0, -1);
                                        }
                                        activeUnit = actionSideRef.units[activeIndex];
                                        activeUnit.worldX = actionX + (actionSide == activeSide ? -20 : 20) * 256;
                                        activeUnit.worldY = actionY;
                                        activeUnit.facing = actionSide == activeSide ? 2 : 6;
                                    }
                                } else {
                                    // goalX is in whole units and is shifted left by 8 before it
                                    // is compared with actionX. It is -520 when the opposing side
                                    // is activeSide, otherwise 520.
                                    int goalX = 1 - actionSide == activeSide ? -520 : 520;
                                    int goalAngle = Unit.directionTo((goalX << 8) - actionX, 0 - actionY);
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
                                            if (actionSideRef.units[j].status == 0 && (actionSideRef.units[j].roles & 2) != 0 && activeIndex == -1) {
                                                activeIndex = j;
                                            }
                                        }
                                        if (activeIndex == -1) {
                                            for (int j = 0; j < 11; j++) {
                                                if (actionSideRef.units[j].status == 0 && (actionSideRef.units[j].roles & 4) != 0) {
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

                                    if (GameScreens.absValue(actionY) > 76800) {
                                        Unit.setVelocity(5120, spawnDir);
                                    } else {
                                        Unit.setVelocity(10240, spawnDir);
                                    }

                                    // Direction 5 doubles the offset that turnBy left in Unit.offX
                                    // and Unit.offY before it is added to the action spot.
                                    if (spawnDir == 5) {
                                        Unit.stepDx <<= 1;
                                        Unit.stepDy <<= 1;
                                    }

                                    activeUnit.worldX = actionX + Unit.stepDx;
                                    activeUnit.worldY = actionY + Unit.stepDy;
                                    activeUnit.facing = goalAngle;

                                    // A wall is built only when actionX is positive for the active
                                    // side, or negative for the other side. wallSize follows the
                                    // distance shifted right by 8: above 468 gives 0, above 318
                                    // gives 3. Nearer than that, angles 2 and 6 give 5, angles 0
                                    // and 4 give 3, and diagonals give 4.
                                    if (actionSide == activeSide && actionX > 0 || actionSide != activeSide && actionX < 0) {
                                        int goalDistance = GameRenderer.distance((goalX << 8) - actionX, 0 - actionY);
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

                                            // clampToRange leaves its result in placeX and
                                            // placeY, which position the first wall unit.
                                            clampToRange(92, goalX << 8, 0, actionX, actionY);

                                            int slot = findEmptyIndex(opposingSide, 10, 0, -1);
                                            int firstSlot = slot;
                                            instances[opposingSide].units[slot].worldX = placeX;
                                            instances[opposingSide].units[slot].worldY = placeY;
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
                                                Unit.setVelocity(1536 * ((k >> 1) + 1), spawnDir + offsetStep + 8 & 7);
                                                instances[opposingSide].units[slot].worldX = instances[opposingSide].units[firstSlot].worldX + Unit.stepDx;
                                                instances[opposingSide].units[slot].worldY = instances[opposingSide].units[firstSlot].worldY + Unit.stepDy;
                                                instances[opposingSide].units[slot].placed = true;
                                            }
                                        }
                                    } else {
                                        wallSize = 0;
                                    }
                                }
                            } else {
                                resetAll();
                                if (GameState2.gameMode == 6 && freePlay) {
                                    if (eventKind == 3) {
                                        actionX = currentArmy.units[8].worldX;
                                        actionY = currentArmy.units[8].worldY;
                                        activeIndex = findEmptyIndex(actionSide, 8, -1, -1);
                                    } else if (eventKind == 2) {
                                        actionX = currentArmy.units[9].worldX;
                                        actionY = currentArmy.units[9].worldY;
                                        activeIndex = findEmptyIndex(actionSide, 9, -1, -1);
                                    } else if (eventKind == 4) {
                                        actionX = active.units[9].worldX;
                                        actionY = active.units[9].worldY;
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

                                if (GameState2.gameMode == 6 && eventKind < 11) {
                                    activeUnit.worldX = actionX + (actionSide == activeSide ? -5 * 256 : 0);
                                    activeUnit.worldY = actionY + (actionSide == activeSide ? 0 : -5 * 256);
                                    activeUnit.facing = actionSide == activeSide ? 2 : 4;
                                } else {
                                    activeUnit.worldX = actionX;
                                    activeUnit.worldY = actionY + (actionSide == activeSide ? 5 * 256 : -5 * 256);
                                    activeUnit.facing = actionSide == activeSide ? 0 : 4;

                                    // The next unit, searched from below activeIndex, is placed at
                                    // x 0 and 27 units (6912) toward its own side.
                                    int downIndex = findEmptyIndex(actionSide, activeIndex - 1, -1, -1);
                                    actionSideRef.units[downIndex].worldX = 0;
                                    actionSideRef.units[downIndex].worldY = actionSide == activeSide ? -27 * 256 : 27 * 256;
                                    actionSideRef.units[downIndex].facing = actionSide == activeSide ? 4 : 0;

                                    if (actionSideRef.facingLeft && (GameState2.gameMode != 6 || stageId > 12)) {
                                        int downIndex2 = findEmptyIndex(1 - actionSide, 10, -1, -1);
                                        instances[1 - actionSide].units[downIndex2].worldX = actionSideRef.facingLeft ? 30 * 256 : -30 * 256;
                                        instances[1 - actionSide].units[downIndex2].worldY = actionSideRef.facingLeft ? -80 * 256 : 80 * 256;
                                        instances[1 - actionSide].units[downIndex2].facing = instances[1 - actionSide].units[downIndex2].restFacing;
                                        int downIndex3 = findEmptyIndex(1 - actionSide, downIndex2 - 1, -1, -1);
                                        instances[1 - actionSide].units[downIndex3].worldX = actionSideRef.facingLeft ? 30 * 256 : -30 * 256;
                                        instances[1 - actionSide].units[downIndex3].worldY = actionSideRef.facingLeft ? 80 * 256 : -80 * 256;
                                        instances[1 - actionSide].units[downIndex3].facing = instances[1 - actionSide].units[downIndex3].restFacing;
                                        int downIndex4 = findEmptyIndex(1 - actionSide, downIndex3 - 1, -1, -1);
                                        instances[1 - actionSide].units[downIndex4].worldX = actionSideRef.facingLeft ? 100 * 256 : -100 * 256;
                                        Car piece = instances[1 - actionSide].units[downIndex4];
                                        boolean leftSide = actionSideRef.facingLeft;
                                        piece.worldY = 0;
                                        instances[1 - actionSide].units[downIndex4].facing = instances[1 - actionSide].units[downIndex4].restFacing;
                                    }
                                    if (GameState2.gameMode2 == 4 && GameState2.gameMode == 0) {
                                        GameState2.playSound(5);
                                    }
                                }
                            }
                            // The taker, put at the ball, gives up the order he had in open play.
                            activeUnit.resetState(false);
                            activeUnit.update();
                            refreshSides();

                            // This applies only to side 1 outside mode 6. An unplaced target
                            // closer than 90 units (23040) is moved to the spot clampToRange
                            // computes toward the goal.
                            if (actionSide == 1 && Unit.controlled != null && GameState2.gameMode != 6 && !Unit.controlled.placed && Unit.controlled.ballDistance < 90 * 256) {
                                clampToRange(100, (1 - actionSide == activeSide ? -520 : 520) << 8, 0, actionX, actionY);
                                Unit.controlled.worldX = placeX;
                                Unit.controlled.worldY = placeY;
                            }
                            // Phases 1 and 2 turn every unit of both armies back to its
                            // restFacing.
                            if (phase == 1 || phase == 2) {
                                for (int i = 0; i < 11; i++) {
                                    currentArmy.units[i].facing = currentArmy.units[i].restFacing;
                                    active.units[i].facing = active.units[i].restFacing;
                                }
                            }
                            updateAllUnits();

                            Car.pathDone = false;

                            // Mode 3 gives no opening move.
                            if (GameState2.gameMode != 3) {
                                if (actionSideRef.controlMode == 0) {
                                    activeUnit.takeControl();
                                } else if (phase == 8) {
                                    actionSideRef.battleState.anchor.takeControl();
                                } else {
                                    actionSideRef.battleState.issueMoves(false);
                                }
                            }

                            // When no animation runs, primaryTarget is released with its holdTimer
                            // cleared, and play moves to sub-phase 5.
                            if (!animating) {
                                GameState2.refreshView(true);
                                GameLogic.updateCamera(true);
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
                                GameRenderer.resetAllInput();
                                if (phase == 8 && actionSideRef.controlMode == 1) {
                                    if (actionSideRef.facingLeft) {
                                        GameState2.startScroll(false, 1817, 185, 12, -1);
                                    } else {
                                        GameState2.startScroll(false, 535, 603, 12, -1);
                                    }
                                }
                            }

                            // Show narrative prompts at key progression points
                            if (GameState2.gameMode == 6 && actionSide == 0 && stageId == 44) {
                                if (actionCount2 == 2) {
                                    setPhaseWithMessage(actionCount2, variant == 0 ? 366 : 382);
                                } else if (actionCount2 == 4) {
                                    setPhaseWithMessage(actionCount2, 367);
                                } else if (actionCount2 == 7) {
                                    setPhaseWithMessage(6, 368);
                                } else if (actionCount2 == 11) {
                                    if (eventKind == 3) {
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
                            if (Car.playerCar.worldX > 0) {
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
                            GameState2.startScroll(true, ownX, ownY, 0, -1);
                            GameLogic.updateCamera(true);
                            GameState2.startScroll(false, otherX, otherY, 3, -1);
                            if (actionSide == 1) {
                                GameState2.selectBank(0, 2);
                            } else {
                                GameState2.selectBank(2, 2);
                            }
                            GameState2.headerText = null;
                            GameState2.cACount = 328;
                            GameState2.headerText = GameState2.getStringAt(GameState2.cACount = 328 + GameRenderer.randomRange(0, 3));
                            GameRenderer.resetAllInput();
                            GameScreens.resetAnimation();
                            // The goal celebration, phase 18 of GameRenderer.runFrame, which opens
                            // the replay 107 and comes back here to the kick-off (autoMove).
                            handleAction(18, actionSide, 0, 0);
                        } else {
                            GameScreens.setState(2);
                            GameFlow.openMenu(107);
                        }
                        return true;

                    case 5:
                        if (actionSideRef.controlMode == 0) {
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    triggerEvent(8);
                                } else if (phaseCounter > 10030 || GameState2.hasAnyFlag()) {
                                    if (phase == 5 && activeUnit.tryPass(activeUnit.facing, 6)) {
                                        focusUnit = actionSideRef.units[Unit.passIndex];
                                    } else if (phase == 4) {
                                        focusUnit = actionSideRef.units[findEmptyIndex(actionSide, 3, 11, 1)];
                                    } else if (activeUnit.tryPass(activeUnit.facing, 4)) {
                                        focusUnit = actionSideRef.units[Unit.passIndex];
                                    } else {
                                        // findNearestUnit takes grid cells, so the spot is converted in the acting team's frame.
                                        int unitId = actionSideRef.findNearestUnit(actionSideRef.toGridCoord(actionX), actionSideRef.toGridCoord(actionY), true);
                                        focusUnit = actionSideRef.units[unitId];
                                    }

                                    cameraMode = 0;
                                    cursorX = focusUnit.worldX;
                                    cursorY = focusUnit.worldY;
                                    GameScreens.projectPoint(cursorX, cursorY, 0);
                                    cursorX = GameState2.cuCount;
                                    cursorY = GameState2.cxCount;
                                    aborted = false;
                                    phaseCounter = 10000;
                                    subPhase = 6;
                                    GameState2.startScroll(false, cursorX, cursorY, 12, -1);
                                }
                            } else {
                                if (GameState2.gameMode == 6 && (variant == 0 || variant == 1)) {
                                    phase = 0;
                                    return false;
                                }
                                // The pass target search starts at the slot below the active unit.
                                int passSlot = findEmptyIndex(actionSide, activeUnit.slot - 1, 0, -1);
                                focusUnit = actionSideRef.units[passSlot];
                                if (GameState2.isKeyHeld(256)) {
                                    Unit.power = 0;
                                    activeUnit.sprintTo(activeUnit.team.units[passSlot].worldX, activeUnit.team.units[passSlot].worldY, -1);
                                }
                            }
                        } else if (phaseCounter <= (phase == 8 ? 10045 : phase == 3 ? 10025 : 10055) && (!GameState2.isKeyHeld(256) || phase == 8)
                                && GameState2.gameMode != 6) {
                            if (allOut) {
                                if (GameState2.isKeyHeld(64)) {
                                    extraCount = -1;
                                } else if (GameState2.isKeyHeld(4)) {
                                    extraCount = 1;
                                } else if (GameState2.isKeyHeld(1) || GameState2.isKeyHeld(16)) {
                                    extraCount = 0;
                                }
                            }
                        } else {
                            triggerEvent(11);
                            GameState2.selectionActive = false;
                            GameState2.queueSaved = GameState2.itemLimits[0];
                        }
                        return false;

                    case 6: {
                        int newDir = -1;
                        if (GameState2.isKeyHeld(1)) {
                            newDir = 1;
                        }
                        if (GameState2.isKeyHeld(16)) {
                            newDir = 5;
                        }
                        if (GameState2.isKeyHeld(64)) {
                            newDir = 7;
                        }
                        if (GameState2.isKeyHeld(4)) {
                            newDir = 3;
                        }
                        // Later checks override earlier ones. With several inputs pressed, 4 beats
                        // 64, 64 beats 16 and 16 beats 1.
                        if (newDir != -1 && focusUnit.tryPass(newDir, 4)) {
                            focusUnit = actionSideRef.units[Unit.passIndex];
                        }

                        cursorX = focusUnit.worldX;
                        cursorY = focusUnit.worldY;
                        GameScreens.projectPoint(cursorX, cursorY, 0);
                        cursorX = GameState2.cuCount;
                        cursorY = GameState2.cxCount;
                        // The cursor is kept at x of at least 88 and y of at least 102.
                        cursorX = Math.max(88, cursorX);
                        cursorY = Math.max(102, cursorY);
                        GameState2.startScroll(false, cursorX, cursorY, 12, -1);
                        GameScreens.unprojectPoint(cursorX, cursorY);
                        aimX = GameState2.cuCount << 8;
                        aimY = GameState2.cxCount << 8;

                        if (phase != 3) {
                            Unit.kickState = 2;
                            Unit.power = 0;
                            // Cost is distanceSq from the player car to the aim point, divided by
                            // 10240.
                            Unit.powerMarker = GameRenderer.distance(aimX - Car.playerCar.worldX, aimY - Car.playerCar.worldY) / 10240;
                        }

                        lobEnabled = (phase == 8 || phase == 7) && Unit.holder != null && Unit.holder.canShoot();

                        if (fireEnabled && GameState2.isKeyHeld(256) || passEnabled && GameState2.isKeyHeld(512)
                                || passEnabled && activeUnit != null && activeUnit.slot == 0 && GameState2.isKeyHeld(1024)
                                || lobEnabled && GameState2.isKeyHeld(1024)) {
                            // 256 sets mode 1 and goes to selection 7. 512, or 1024 with the
                            // slot-0 unit active, goes to 10. 1024 alone, with a lob allowed, goes
                            // to 8.
                            if (GameState2.isKeyHeld(256)) {
                                Unit.kickState = 1;
                                triggerEvent(7);
                            } else if (!GameState2.isKeyHeld(512) && (activeUnit == null || activeUnit.slot != 0 || !GameState2.isKeyHeld(1024))) {
                                if (GameState2.isKeyHeld(1024)) {
                                    triggerEvent(8);
                                }
                            } else {
                                triggerEvent(10);
                            }
                        }
                        return false;
                    }

                    case 7:
                        if (GameState2.dialogOpen) {
                            triggerEvent(11);
                        }
                        return true;

                    case 8:
                        if (GameState2.dialogOpen) {
                            triggerEvent(9);
                        }
                        return false;

                    case 9:
                        if (GameState2.isKeyHeld(1024)) {
                            triggerEvent(10);
                        }
                        return false;

                    case 10:
                        // Power rises by 2 per frame and is capped at 12, so a full charge from 0
                        // takes 6 frames. Releasing the inputs or reaching 12 ends in selection 7.
                        if (Unit.kickState == 2) {
                            if (!GameState2.hasFlag(512) && (activeUnit == null || activeUnit.slot != 0 || !GameState2.hasFlag(1024)) || Unit.power >= 12) {
                                triggerEvent(7);
                            } else if ((Unit.power += 2) > 12) {
                                Unit.power = 12;
                            }
                        } else if (Unit.kickState == 3) {
                            if (GameState2.hasFlag(1024) && Unit.power < 12) {
                                if ((Unit.power += 2) > 12) {
                                    Unit.power = 12;
                                }
                            } else {
                                aborted = false;
                                triggerEvent(7);
                            }
                        }
                        return true;

                    case 11:
                        if (actionSideRef.controlMode == 0) {
                            if (Unit.kickState == 1) {
                                if (phase == 3) {
                                    activeUnit.dashTo(aimX, aimY, 0);
                                } else {
                                    // An aim point farther than 66560 is pulled in to the player
                                    // car plus the offset pushAway leaves, shifted left by 8.
                                    if (GameRenderer.distance(aimX - Car.playerCar.worldX, aimY - Car.playerCar.worldY) > 66560) {
                                        Unit.setVelocityTo(256, aimX - Car.playerCar.worldX, aimY - Car.playerCar.worldY);
                                        aimX = Car.playerCar.worldX + (Unit.stepDx << 8);
                                        aimY = Car.playerCar.worldY + (Unit.stepDy << 8);
                                    }
                                    activeUnit.sprintTo(aimX, aimY, -1);
                                }
                            } else if (Unit.kickState == 2) {
                                // The deltas are shifted right by 4 before the call, and strength
                                // grows by 10240 per power step. For example, power 12 gives
                                // 122880.
                                Unit.setVelocityTo(10240 * Unit.power, aimX - Car.playerCar.worldX >> 4, aimY - Car.playerCar.worldY >> 4);
                                activeUnit.dashTo(Car.playerCar.worldX + Unit.stepDx, Car.playerCar.worldY + Unit.stepDy, 0);
                            } else if (Unit.kickState == 3) {
                                // Power from 0 to 12 is scaled to 0 to 11776. For example, 12
                                // gives 11776 and 6 gives 5888.
                                activeUnit.kick(11776 * Unit.power / 12);
                            }
                            Unit.kickState = 0;
                            Unit.powerMarker = 0;
                        } else {
                            BattleEngine team = actionSideRef;
                            int slot = activeUnit.slot;
                            BattleEngine teamRef = team;
                            // This unit's attack flag is cleared before the computer gives it a
                            // new order.
                            team.attackFlags[slot] = 0;
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    actionSideRef.enqueueCommand(activeUnit.slot, 4, -1, -1, GameRenderer.randomRange(0, 10240));
                                } else if (phase == 5 && GameRenderer.randomRange(0, 10) != 0) {
                                    if (activeUnit.tryPass(activeUnit.facing, 1)) {
                                        actionSideRef.enqueueCommand(activeUnit.slot, 3, Unit.passX, Unit.passY, 5120);
                                    } else {
                                        actionSideRef.enqueueCommand(activeUnit.slot, 3, actionX > 0 ? 119296 : -119296, 0, 5120);
                                    }
                                } else if (phase == 4) {
                                    if (GameRenderer.randomRange(0, 7) != 0) {
                                        actionSideRef.enqueueCommand(activeUnit.slot, 3, GameRenderer.randomRange(-100, 100) << 8, GameRenderer.randomRange(-250, 250) << 8, 5120);
                                    } else {
                                        Car receiver = actionSideRef.units[GameRenderer.randomRange(2, 3)];
                                        actionSideRef.enqueueCommand(activeUnit.slot, 2, receiver.worldX, receiver.worldY, 0);
                                    }
                                } else if (phase == 3) {
                                    // A left turn is tried first, then a right turn. The straight
                                    // turn is tried only when both fail, since && stops at the
                                    // first success.
                                    if (!activeUnit.tryPass(activeUnit.facing - 1 & 7, 0) && !activeUnit.tryPass(activeUnit.facing + 1 & 7, 0)) {
                                        activeUnit.tryPass(activeUnit.facing, 0);
                                    }
                                    actionSideRef.enqueueCommand(activeUnit.slot, 3, Unit.passX, Unit.passY, 0);
                                } else if (activeUnit.canShoot()) {
                                    if (GameRenderer.randomRange(0, 9) <= 5) {
                                        actionSideRef.enqueueCommand(activeUnit.slot, 4, -1, -1, GameRenderer.randomRange(0, 11776));
                                    } else {
                                        activeUnit.tryPass(activeUnit.facing, 0);
                                        actionSideRef.enqueueCommand(activeUnit.slot, 2, Unit.passX, Unit.passY, 0);
                                    }
                                } else {
                                    activeUnit.tryPass(activeUnit.facing, 1);
                                    actionSideRef.enqueueCommand(activeUnit.slot, 3, Unit.passX, Unit.passY, 5120);
                                }
                            } else {
                                if (GameState2.gameMode == 6 && eventKind == 4) {
                                    phase = 0;
                                    return false;
                                }
                                activeUnit.stance = 9;
                                // Both coordinates come from the same search, starting below the
                                // active unit's slot.
                                actionSideRef.enqueueCommand(activeUnit.slot, 2,
                                        activeUnit.team.units[findEmptyIndex(actionSide, activeUnit.slot - 1, 0, -1)].worldX,
                                        activeUnit.team.units[findEmptyIndex(actionSide, activeUnit.slot - 1, 0, -1)].worldY, 0);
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
                            GameState2.startScroll(false, 1011, 352, 3, -1);
                        }
                        if (phaseCounter >= 5 && Unit.holder != null) {
                            Unit.holder.dropBall();
                            Car.resetPosition(Car.playerCar.worldX, Car.playerCar.worldY);
                        }
                        if (phaseCounter == 50 && GameState2.isReplayAvailable()) {
                            GameState2.startReplay();
                            GameState2.playSound(7);
                        }
                        // The match ends after 200 frames, or on 256 once 80 frames have passed.
                        if (phaseCounter >= 200 || GameState2.isKeyHeld(256) && phaseCounter >= 80) {
                            GameLogic.endMatch();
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
                if (GameState2.isKeyHeld(8448)) {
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
                        unit.worldX = -210 - (11 - unit.slot) * 10 << 8;
                        unit.worldY = lineY;
                        unit.velZ = 0;
                        unit.velY = 0;
                        unit.velX = 0;
                        unit.drag = 0;
                        unit.frictionY = 0;
                        unit.frictionX = 0;
                        Unit otherUnit = instances[1 - activeSide].units[j];
                        otherUnit.worldX = -210 - (11 - otherUnit.slot) * 10 << 8;
                        otherUnit.worldY = lineY + 2560;
                        otherUnit.velZ = 0;
                        otherUnit.velY = 0;
                        otherUnit.velX = 0;
                        otherUnit.drag = 0;
                        otherUnit.frictionY = 0;
                        otherUnit.frictionX = 0;
                    }
                    handleAction(13, activeSide, 0, 0);
                    GameState2.selectBank(0, 2);
                    phaseCounter = 0;
                    GameState2.startScroll(true, 670, 340, 0, -1);
                    GameLogic.updateCamera(true);
                    GameState2.playSound(6);
                    GameState2.isClosing = false;
                    GameState2.tileBytes = null;
                }
                return false;
            }

            case 12:
                // Runs after 600 frames or a skip. Before frame 290 it takes action 20; otherwise
                // it resets the players and takes action 2.
                if (phaseCounter >= 600 || GameState2.isKeyHeld(8448)) {
                    if (phaseCounter < 290) {
                        handleAction(20, activeSide, 0, 0);
                    } else {
                        resetAll();
                        handleAction(2, activeSide, 0, 0);
                    }
                }
                return false;

            case 13:
                if (phaseCounter == 100) {
                    GameState2.startScroll(true, 670, 340, 0, -1);
                    GameLogic.updateCamera(true);
                    GameState2.startScroll(false, 1015, 250, 2, -1);
                }
                if (phaseCounter >= 300 || GameState2.isKeyHeld(8448)) {
                    handleAction(19, activeSide, 0, 0);
                    GameState2.startScroll(true, 650, 570, 0, -1);
                    GameLogic.updateCamera(true);
                    GameState2.playSound(2);
                }
                return false;

            case 14:
                GameState2.startScroll(false, 1856, 160, 2, -1);
                handleAction(15, activeSide, 0, 0);
                phaseCounter = 0;
                break;

            case 15: {
                int skipped = 0;
                if (GameState2.isKeyHeld(8448)) {
                    skipped = 1;
                }
                // Waits for a skip or fireHeld. break leads to the final return false.
                if (skipped == 0 && !GameState2.dialogOpen) {
                    break;
                }
                handleAction(11, activeSide, 0, 0);
                GameState2.startScroll(true, 640, 5, 0, -1);
                GameLogic.updateCamera(true);
                phaseCounter = 0;
                break;
            }

            case 19:
                if (phaseCounter >= 80) {
                    handleAction(12, activeSide, 0, 0);
                } else if (GameState2.isKeyHeld(8448)) {
                    handleAction(20, activeSide, 0, 0);
                }
                return false;

            case 20:
                if (phaseCounter >= 80) {
                    handleAction(12, activeSide, 0, 0);
                    phaseCounter = 287;
                } else if (GameState2.isKeyHeld(8448)) {
                    resetAll();
                    handleAction(2, activeSide, 0, 0);
                }
                return false;

            default:
                break;
        }
        return false;
    }

    /**
     * subPhase is recorded before the switch, so phases with no case below still update it.
     */
    private static void triggerEvent(int phase) {
        subPhase = phase;
        switch (phase) {
            case 7:
                GameState2.startScroll(false, activeUnit.screenX, activeUnit.screenY, 48, activeUnit.facing);
                break;
            case 8:
                if (actionSideRef.facingLeft)
                    GameState2.startScroll(false, 1817, 185, 24, -1);
                else
                    GameState2.startScroll(false, 535, 603, 24, -1);
                break;
            case 9:
                Unit.kickState = 3;
                Unit.power = 0;
                autoMove = true;
                break;
            case 10:
                // subPhase changes only when Unit.phase is 2 or 3. Any other phase leaves it
                // untouched.
                if (Unit.kickState == 2) {
                    Unit.power = 4;
                } else if (Unit.kickState == 3) {
                    Unit.power = 1;
                }
                break;
            case 11:
                GameState2.lockInput(true);
                GameState2.lockCamera(true);
                break;
        }
    }

    /**
     * On stage 99 only the opponent anchor of actionSideRef is repositioned, and speed is ignored.
     * Otherwise all 11 units of both sides are handled, so sides must hold two entries of 11 units
     * each.
     */
    private static void resetPositions(int speed) {
        if (GameState2.difficulty == 99) {
            Unit anchorUnit = actionSideRef.battleState.anchor;
            anchorUnit.worldX = 135168;
            anchorUnit.worldY = 0;
            anchorUnit.facing = 6;
        } else {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 11; k++) {
                    Car car = instances[j].units[k];
                    // Unit 0, and every unit when speed is 0, snaps straight back to its last safe
                    // point instead of stepping toward it.
                    if (k == 0 || speed == 0) {
                        car.worldX = car.lastSafeX;
                        car.worldY = car.lastSafeY;
                        continue;
                    }
                    clampToRange(speed, car.worldX, car.worldY, car.lastSafeX, car.lastSafeY);
                    // placeX and placeY are shared statics, so they must be read right after
                    // clampToRange, before any other call can overwrite them.
                    car.worldX = placeX;
                    car.worldY = placeY;
                }
            }
        }
    }

    private void updateAnimations() {
        // Each call starts from the default layout with targetAnim 19 for every unit. A phase with
        // no case below leaves all units at 19.
        this.isBlocked = false;
        System.arraycopy(GameState2.vData, 0, this.boardData, 0, 693);
        for (int i = 0; i < 11; i++)
            this.units[i].mode = 19;
        switch (phase) {
            case 1:
            case 9:
                if (phase == 9 && !hasSelection) {
                    if (Car.playerCar.velX == 0 && Car.playerCar.velY == 0)
                        GameState2.startScroll(false, 1175, 407, 1, -1);
                    for (int i = 0; i < 11; i++) {
                        this.units[i].mode = 24;
                        this.units[i].formationX = -1;
                        this.units[i].formationY = this.facingLeft ? -12 : 12;
                    }
                } else if ((1 - actionSide == this.side && phase == 1) ||
                        ((GameState2.isHost() && this.side == 0) || (!GameState2.isHost() && this.side == 1)) &&
                                phase == 9) {
                    int x = 0, y = 0;
                    if (hasSelection) {
                        // The offsets point toward the selection's half. A grid x above 0 gives 8,
                        // otherwise -8. A grid y at or above 0 gives 10, otherwise -10.
                        x = toGridCoord(aiTarget.worldX) > 0 ? 8 : -8;
                        y = toGridCoord(aiTarget.worldY) >= 0 ? 10 : -10;
                    } else {
                        x = 16;
                        y = GameRenderer.randomRange(0, 1) == 0 ? 10 : -10;
                    }
                    boolean hasSelection = BattleEngine.hasSelection;
                    this.aiChoice = 2;
                    Unit targetUnit = null;

                    if (hasSelection)
                        targetUnit = aiTarget;
                    else if (Unit.lastToucher != null && Unit.lastToucher.team.side == 1 - actionSide)
                        targetUnit = Unit.lastToucher;

                    if (targetUnit != null) {
                        int speed = 3;
                        if (GameRenderer.randomRange(0, 9) < 6) {
                            this.aiDelay = GameRenderer.randomRange(0, 2);
                        } else {
                            this.aiDelay = GameRenderer.randomRange(3, 4);
                            // In the slower branch both offsets shrink toward zero by 3 and 4. For
                            // example, 8 and -10 become 5 and -6, and an x of 16 becomes 13.
                            x -= (x > 0 ? 3 : -3);
                            y -= (y > 0 ? 4 : -4);
                        }
                        GameScreens.projectPoint(Car.playerCar.worldX, Car.playerCar.worldY, 0);

                        GameState2.openMenu(false, targetUnit, GameState2.cuCount + 88, GameState2.cxCount + 102, speed, 15);
                        targetUnit.mode = 20;
                        tryPlaceUnit(targetUnit.slot, x, y, false);
                    } else {
                        this.aiDelay = 0;
                        GameState2.setDialog(false, this.battleState.anchor, false);
                    }

                    for (int i = 0; i < 11; i++) {
                        if (this.units[i].mode == 19) {
                            boolean result = false;
                            // In phase 9 this branch is reached only with hasSelection true,
                            // because phase 9 without a selection takes the first branch. So
                            // selection is set here.
                            if (phase == 9) {
                                if (GameState2.difficulty == 99) {
                                    // On stage 99 every third unit joins: indexes 0, 3, 6 and 9.
                                    result = (i % 3 == 0);
                                } else {
                                    // A unit joins only when it and the selection have the same
                                    // sign of worldX. A worldX of exactly 0 on either one never
                                    // matches.
                                    if (aiTarget.worldX > 0 && this.units[i].worldX > 0 || aiTarget.worldX <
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
                                this.units[i].mode = 21;
                                tryPlaceUnit(i, x, y, false);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < 11; i++)
                        this.units[i].mode = 22;
                }
                break;
            case 6:
                // primaryTarget must be non-null whenever phase 6 is current.
                if (primaryTarget.team.side == this.side)
                    primaryTarget.mode = 22;
                break;
            case 7:
                if (subPhase == 0 && retreatUnit != null && retreatUnit.team.side == this.side)
                    retreatUnit.mode = 26;
                break;
            case 8:
                if (GameState2.difficulty == 99) {
                    if (allOut) {
                        if (this.side == 1 - actionSide) {
                            this.aiDelay = 0;
                            this.units[activeIndex].formationX = 0;
                            this.units[activeIndex].formationY = 0;
                            this.units[activeIndex].mode = 31;
                            GameScreens.projectPoint(103936, 0, 0);
                            GameState2.startScroll(true, GameState2.cuCount, GameState2.cxCount, 0, -1);
                        } else {
                            this.anchor.mode = 22;
                        }
                    } else {
                        if (this.side == 1 - actionSide && activeIndex != 0) {
                            this.units[activeIndex].mode = 32;
                            GameScreens.projectPoint(103936, 0, 0);
                            GameState2.startScroll(true, GameState2.cuCount, GameState2.cxCount, 0, -1);
                        }
                    }
                } else if (subPhase == 0 && retreatUnit != null && retreatUnit.team.side == this.side)
                    retreatUnit.mode = 26;
                break;
            case 11:
                for (int i = 0; i < 11; i++)
                    this.units[i].mode = 25;
                GameState2.openMenu(false, GameState2.inputReset ? currentArmy.units[4] : active.units[4], 723,
                        261, 3, 10);
                break;
            case 12:
                for (int i = 0; i < 11; i++)
                    this.units[i].mode = 27;
                GameState2.startScroll(false, 1839, 182, 2, -1);
                break;
            case 13:
                for (int i = 0; i < 11; i++)
                    this.units[i].mode = 27;
                break;
        }
        // This loop only ever sets flags to true and never clears them, so a flag stays true until
        // another caller resets it.
        for (int i = 0; i < 11; i++) {
            if (this.units[i].prevMode != this.units[i].mode)
                this.canAct[i] = true;
        }
    }

    /**
     * Returns true only if every check below passes. piece is tested for null before its fields
     * are read, and Unit.lead must be non-null whenever the phase is 0.
     */
    public static boolean canPieceMove(Unit piece) {
        if (GameState2.gameMode == 2 || GameState2.gameMode == 6)
            return false;

        if (phase != 0 || piece == null || Car.state == 2
                || Car.state == 9 || Car.state == 3)
            return false;
        if (Unit.lastToucher.team.side != piece.team.side)
            return false;

        // The piece must lead Unit.lead by at least 1024 in its owner's direction. For a mirrored
        // owner that means worldX >= lead.worldX + 1024, otherwise worldX <= lead.worldX - 1024.
        if (piece.team.facingLeft ? piece.worldX < Unit.lastToucher.worldX + 1024
                : piece.worldX > Unit.lastToucher.worldX - 1024)
            return false;

        if (piece.status != 0)
            return false;

        int j = 1 - piece.team.side;

        // A mirrored owner needs worldX >= 0 and the other side needs worldX <= 0. The piece must
        // also be level with or beyond every opposing unit 1 to 10 whose pending is 0. Opposing
        // unit 0 is never compared.
        if (piece.team.facingLeft) {
            if (piece.worldX < 0)
                return false;

            for (int k = 1; k < 11; k++) {
                if (instances[j].units[k].status == 0
                        && piece.worldX < instances[j].units[k].worldX)
                    return false;
            }
        } else {
            if (piece.worldX > 0)
                return false;

            for (int k = 1; k < 11; k++) {
                if (instances[j].units[k].status == 0
                        && piece.worldX > instances[j].units[k].worldX)
                    return false;
            }
        }
        return true;
    }

    // Advances the scripted tutorial by one tick.
    public static void updatePhase() {
        // For steps 2 to 20, background units are moved every tick. Scenario 2 sends currentArmy
        // units 10 down to 0 to one point, except on step 16. Scenario 3 sends units 9 and 8.
        // Unit.current is never moved here.
        if (stageId <= 20 && stageId > 1) {
            if (eventKind == 2 && stageId != 16) {
                for (int i = 10; i >= 0; i--) {
                    Unit piece = currentArmy.units[i];
                    // Once Unit.current sits exactly at 31232, 0, the remaining units are left
                    // where they are for this tick.
                    if (Unit.controlled != null && Unit.controlled.worldX == 31232 && Unit.controlled.worldY == 0)
                        break;
                    if (Unit.controlled == null || piece != Unit.controlled)
                        piece.runTo(78336, 0, false);
                }
            } else if (eventKind == 3) {
                Unit ninth = currentArmy.units[9];
                if (Unit.controlled == null || ninth != Unit.controlled)
                    ninth.runTo(106496, 0, false);
                Unit eighth = currentArmy.units[8];
                if (Unit.controlled == null || eighth != Unit.controlled)
                    eighth.runTo(111616, 80896, false);
            }
        }
        switch (stageId) {
            case -2:
                variant = 0;
                setPhaseWithMessage(-1, 365);
                break;
            case -1:
                setPhaseWithMessage(variant == 0 ? 2 : 23, variant == 0 ? 366 : 378);
                break;
            case 1:
                if (currentArmy.units[9].isDone()) {
                    dragCount = directionMask = 0;
                    if (variant == 1) {
                        Unit.power = 0;
                        focusIndex = -1;
                    }
                    setPhaseWithMessage(variant == 0 ? 2 : 23, variant == 0 ? 366 : 378);
                }
                break;
            case 2:
                if (Unit.controlled != null && Unit.controlled.isDone() && Unit.controlled.action == 1) {
                    // directionMask keeps one bit per aimDir already seen, so dragCount counts
                    // distinct directions. Java takes the shift distance mod 32, so an aimDir of
                    // 32 would share a bit with 0.
                    if ((1 << Unit.controlled.facing & directionMask) == 0) {
                        dragCount++;
                        directionMask |= 1 << Unit.controlled.facing;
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
                if (Unit.controlled != null) {
                    if (Unit.controlled == Unit.passTarget) {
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
                if (briefingDone) {
                    if (Unit.holder != null) {
                        Unit.holder.facing = 2;
                        Unit.holder.turnTarget = 2;
                    }
                    eventKind = 2;
                    freePlay = true;
                    nextStep = 11;
                    nextMessage = 370;
                    setPhaseWithMessage(45, 387);
                }
                break;
            case 9:
                if (briefingDone)
                    freePlay = true;
                if (Car.state == 10 || freePlay)
                    GameState2.stepSimulation();
                if (freePlay && Car.playerCar.worldZ == 0) {
                    if (Unit.controlled != null && Unit.controlled.facing == Unit.controlled.restFacing) {
                        nextStep = 19;
                        nextMessage = 384;
                        setPhaseWithMessage(45, 387);
                    }
                }
                break;
            case 11:
                if (briefingDone) {
                    freePlay = false;
                    setPhaseWithMessage(variant == 1 ? 41 : 12,
                            variant == 1 ? 381 : eventKind == 2 ? 385 : 386);
                }
                break;
            case 12:
                if (eventKind == 3) {
                    // Steps 12, 15, 17 and 24 set stageId directly. Unlike
                    // setPhaseWithMessage, they do not reset the counters, briefingDone, stageStartTime
                    // or messageIndex.
                    stageId = 33;
                    eventKind = 11;
                    handleAction(1, 0, 0, 0);
                } else {
                    allowInput = false;
                    stageId = 13;
                    if (variant == 0) {
                        eventKind = 3;
                    }
                }
                break;
            case 13:
                comboB = false;
                setPhaseWithMessage(9, 374);
                break;
            case 14:
                if (briefingDone)
                    setPhaseWithMessage(15, 380);
                break;
            case 15:
                stageId = 16;
                comboA = false;
                allowInput = false;
                handleAction(1, 0, 0, 0);
                setPhaseWithMessage(16, 383);
                break;
            case 16:
                if (briefingDone)
                    setPhaseWithMessage(17, 380);
                break;
            case 17:
                stageId = 32;
                allowInput = false;
                freePlay = true;
                handleAction(1, 0, 0, 0);
                break;
            case 19:
                setPhaseWithMessage(11, 370);
                break;
            case 22:
                comboA = false;
                setPhaseWithMessage(16, 383);
                break;
            case 23:
                chasing = true;
                int done = 1;
                for (int i = 10; i > 0; i--) {
                    Unit piece = active.units[i];
                    // Within case 23 this expression always gives 10. So only unit 10 of the
                    // second side chases, units 1 to 9 are stopped, and unit 0 is never touched.
                    if (i != (stageId == 23 ? 10 : stageId == 25 ? 9 : 8)) {
                        piece.stop();
                    } else {
                        int distance = GameRenderer.distance(Car.playerCar.worldX - piece.worldX, Car.
                                playerCar.worldY - piece.worldY);
                        // This counts as in range when the distance is below 4096. For example, a
                        // distance of 4000 gives 3744, which is under 3840.
                        if (distance - 256 < 3840 && !intercepted) {
                            inRange = true;
                            if (Unit.controlled != null && Unit.controlled.action == 13 && Unit.controlled.substate == 1) {
                                piece.commit();
                                intercepted = true;
                            } else if (piece.readyToMove) {
                                piece.facing = Unit.directionTo(Car.playerCar.worldX -
                                        piece.worldX, Car.playerCar.worldY - piece.worldY);
                                piece.turnTarget = piece.facing;
                                piece.stop();
                            }
                        } else if (piece.readyToMove && !intercepted) {
                            clampToRange(15, piece.worldX, piece.worldY, Car.playerCar.worldX, Car.playerCar.worldY);
                            piece.runTo(placeX, placeY, false);
                        }
                        if (Unit.controlled != null && Unit.controlled.readyToMove && intercepted) {
                            piece.stop();
                            // The interception clears once Unit.current is more than 7680 ahead of
                            // the chaser in x. That sets briefingDone, and the same tick then moves on
                            // to step 24.
                            if (Unit.controlled.worldX > piece.worldX + 7680) {
                                inRange = false;
                                intercepted = false;
                                briefingDone = true;
                            }
                        }
                    }
                }
                if (briefingDone)
                    setPhaseWithMessage(24, 380);
                break;
            case 24:
                chasing = false;
                freePlay = false;
                // Step 31 in turn moves to step 14 on the following tick.
                stageId = 31;
                allowInput = false;
                eventKind = 2;
                handleAction(1, 0, 0, 0);
                break;
            case 29:
                if (briefingDone) {
                    freePlay = false;
                    setPhaseWithMessage(41, 381);
                    alertRaised = false;
                    if (GameState2.gridFlags == 1 && !GameState2.isPressed) {
                        GameState2.isPressed = true;
                        GameState2.showHelp(true);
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
                if (active.units[9].isDone()) {
                    active.units[9].setReady(false);
                    setPhaseWithMessage(35, 371);
                }
                break;
            case 35:
                if (GameState2.isKeyHeld(256))
                    keyPressed = true;
                // Steps 35 to 38 dereference Unit.current on paths with no null check, so it must
                // be set while these steps run.
                if (Unit.holder == null)
                    Unit.controlled.runTo(Car.playerCar.worldX,
                            Car.playerCar.worldY, false);
                else {
                    if (keyPressed) {
                        if (Unit.holder == null) {
                            Unit.controlled.runTo(Car.playerCar.worldX,
                                    Car.playerCar.worldY, false);
                        } else {
                            int distance = GameRenderer.distance(Car.playerCar.worldX - Unit.controlled.worldX,
                                    Car.playerCar.worldY - Unit.controlled.worldY);
                            // Beyond 5120, the unit steps toward the player car through
                            // clampToRange at speed 20. Within 5120, the step completes and the
                            // unit is made ready.
                            if (distance > 5120) {
                                clampToRange(20, Unit.controlled.worldX,
                                        Unit.controlled.worldY, Car.playerCar.worldX, Car.playerCar.worldY);
                                Unit.controlled.runTo(placeX, placeY, false);
                            } else {
                                Unit.kickState = 0;
                                Unit.controlled.setReady(true);
                                keyPressed = false;
                                setPhaseWithMessage(36, 372);
                            }
                        }
                    } else {
                        Unit.controlled.setReady(false);
                    }
                }
                break;
            case 36:
                if (Unit.controlled != null && Unit.controlled.isDone())
                    stageId = 37;
                else if (Unit.holder == null)
                    Unit.controlled.runTo(Car.playerCar.worldX,
                            Car.playerCar.worldY, false);
                else if (GameState2.isKeyHeld(256)) {
                    Unit.controlled.facing = Unit.directionTo(Car.playerCar.worldX - Unit.controlled.worldX,
                            Car.playerCar.worldY - Unit.controlled.worldY);
                    Unit.controlled.turnTarget = Unit.controlled.facing;
                    Unit.controlled.commit();
                }
                break;
            case 37:
                Unit taker = active.units[9];
                if (!taker.isDone()) {
                    if (Unit.holder == null)
                        taker.runTo(Car.playerCar.worldX, Car.playerCar.worldY, false);
                    else {
                        int distance = GameRenderer.distance(Car.
                                playerCar.worldX - taker.worldX, Car.playerCar.worldY - taker.worldY);
                        if (distance > 3840) {
                            taker.runTo(Car.playerCar.worldX, Car.playerCar.worldY, false);
                        } else {
                            taker.facing = Unit.directionTo(Car.playerCar.worldX -
                                    taker.worldX, Car.playerCar.worldY - taker.worldY);
                            taker.turnTarget = taker.facing;
                            taker.idle();
                        }
                    }
                } else {
                    Unit piece = Unit.controlled;
                    Unit.setVelocity(3072, piece.facing);
                    if (taker.worldX == piece.worldX + Unit.stepDx && taker.worldY == piece.worldY + Unit.stepDy)
                        setPhaseWithMessage(38, 373);
                    else
                        taker.runTo(piece.worldX + Unit.stepDx, piece.worldY + Unit.stepDy, false);
                }
                break;
            case 38:
                Unit.controlled.turnTo(Unit.controlled.restFacing);
                if (GameState2.isKeyHeld(1024) && Unit.controlled.action == 0) {
                    Unit.controlled.idle();
                    // timestamp records the clock when key 1024 is held while moveState is 0. The
                    // step advances once the clock is more than 10 past that value.
                    timestamp = GameState2.elapsedTime;
                }
                if (Unit.controlled.action == 0) {
                    if (Unit.holder == null
                            || Unit.holder == Unit.controlled) {
                        if (GameState2.elapsedTime - timestamp > 10L) {
                            eventKind = 4;
                            allowInput = false;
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
                if (GameState2.gridFlags < 2) {
                    if (variant == 0) {
                        variant = 1;
                        eventKind = 1;
                        actionSideRef = currentArmy;
                        handleAction(1, 0, 0, 0);
                        allowInput = false;
                        setPhaseWithMessage(43, 376);
                    } else {
                        GameState2.gameMode = 0;
                        GameScreens.setState(3);
                    }
                } else {
                    GameLogic.startNextMatch();
                    GameState2.nextScreen = 131;
                }
                break;
            case 43:
                if (phaseCounter > 21)
                    setPhaseWithMessage(23, 378);
                break;
            case 44:
                handleAction(2, activeSide, 0, 0);
                break;
            case 45:
                setPhaseWithMessage(nextStep, nextMessage);
                break;
        }
    }

    /**
     * The parameter shadows the static targetPhase and sets only stageId. The field
     * targetPhase is left unchanged.
     */
    private static void setPhaseWithMessage(int targetPhase, int animIndex) {
        stageId = targetPhase;
        stepChanged = true;
        stageStartTime = GameState2.elapsedTime;
        if (Unit.controlled != null && Unit.controlled != Unit.holder)
            Unit.controlled.moveTimer = -1;
        // Resetting these on every step change gives each step fresh counters and a cleared
        // briefingDone.
        dragCount = directionMask = 0;
        waitTicks = 0;
        briefingDone = false;
        messageIndex = animIndex;
        GameState2.refreshHud();
    }

    /**
     * Leaving the tutorial: the step message that holds the match is dropped.
     */
    public static void endCutscene() {
        stepChanged = false;
        messageIndex = -1;
    }

    public final boolean isInsideLeftZone(int x, int y) {
        // x is negated unless mirrored, so both sides test the same zone in their own frame. The
        // result is true only when x2 is below -92160 and y is strictly between -45824 and 45824.
        // For example, an unmirrored x of 100000 gives an x2 of -100000, which is inside when y is
        // 0.
        int x2 = this.facingLeft ? x : -x;
        if (x2 < -92160 && y > -45824 && y < 45824)
            return true;
        return false;
    }
}
