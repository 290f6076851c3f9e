public final class BattleEngine {

	public static final int MAX_SQUAD = 11;

	public static BattleEngine[] instances;
	public static BattleEngine homeEngine;
	public static BattleEngine awayEngine;
	private BattleEngine battleState;
	public static int matchState;
	public boolean facingLeft;
	public static int homeSide = 0;
	public static int awaySide = 1;
	public int teamState;
	public Unit[] units = new Unit[11];
	public Unit anchor;
	public int side;
	public int controlMode;
	public int direction = -1;
	public int cursorX;
	public int actionCount2;
	public int destX;
	public int destY;
	public int selectedIndex = -1;
	public int offset;
	public int actionCount3;
	public boolean ready;
	public static int activeSide2;
	public int formationIndex;
	// x steps are read at index + 2, y steps at index, for the 8 directions
	private static final int[] directionOffsets = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
	private int offsetX;
	private int offsetY;
	// 33 x 21 occupancy grid, column-major: (x + 16) * 21 + (y + 10)
	private byte[] boardData = new byte[693];
	private static byte[] boardLayout = new byte[21];
	private byte[] costBuffer = new byte[44];
	private int counter = 0;
	private static int lastIndex;
	private static int nextId;
	public static int aimPixelX;
	public static int aimPixelY;
	public static int endIndex;
	public static int outY;
	public boolean[] canAct = new boolean[11];
	private boolean waiting;
	private boolean attacking;
	public static int turnTimer;
	public static int turnLimit;
	private int moveTicks = 0;
	public static int focusIndex = -1;
	private int[] unitTimers = new int[11];
	private boolean[] unitLocked = new boolean[11];
	private static int[][] zoneTable = new int[5][4];
	private int[] history = new int[20];
	private static int pickCursor = 0;
	private boolean pendingMove;
	private boolean pendingShot;
	private boolean pressing;
	private boolean holding;
	private boolean retreating;
	public int teamColor;
	private int tactic;
	private static int[][] playTableLong = new int[10][3];
	private static int[][] playTableMid = new int[8][3];
	private static int[][] playTableShort = new int[5][3];
	private static int selectedPlay;
	private static int playStep = 0;
	private static int playDelay = 0;
	private int aggression = 5;
	private boolean defending;
	private static int[] playOrder = new int[10];
	private int aimSnapX;
	private boolean attackDone;
	private int attackTicks = 0;
	public static long matchStartTime;
	private static boolean paused;
	public static int homeScore;
	public static int awayScore;
	static Unit carrier;
	public static int carrierSide;
	protected int[] pathBuffer = new int[176];
	private int[] unitOrder = new int[11];
	private static boolean replayMode;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static boolean cameraLocked;
	private static int cameraSpeed;
	private static int zoomX = 2;
	private static int zoomY = 2;
	public int leftFlank;
	public int maxRange;
	private long lastActionTime;
	private static int reachDistance = 25600;
	public static int phase = -1;
	public static int pendingPhase = -1;
	private static boolean phaseChanged;
	public static int phaseTimer;
	private static BattleEngine phaseEngine;
	public static int phaseSide;
	protected static Unit phaseUnit;
	private static int phaseX;
	private static int phaseY;
	public static int subPhase;
	private static int initialSubPhase = ((BattleEngine) null).subPhase;
	private static int savedSubPhase = ((BattleEngine) null).subPhase;
	public static int restartType;
	private static boolean restartPending;
	private static boolean restartLeft;
	private static boolean restartRight;
	public static int restartX;
	public static int restartY;
	private static int wallX;
	private static int wallY;
	public static boolean offsideEnabled;
	public static boolean foulsEnabled;
	public static int matchMinutes;
	public static int difficulty;
	public static boolean[] options = new boolean[10];
	public static boolean soundOn;
	public static long lastTick;
	private static boolean highlightShown = false;
	private static Unit highlightUnit = null;
	public static boolean goalScored = false;
	public static int goalTimer = 0;
	public static int goalSide;
	public static boolean halfTime;
	public static boolean fullTime;
	private int dribbleTicks = 0;
	private int tackleTicks = 0;
	public static Unit passer = null;
	public static Unit receiver = null;
	public static Unit marker = null;
	public static int passType;
	public static boolean passInFlight;
	public static long pauseTime = 0L;
	public static long resumeTime;
	private static int clockTicks;
	public static int clockMinutes;
	private static int clockSeconds;
	private static int clockFrames;
	public static int speedFactor = 1;
	public static boolean demoMode;
	public static boolean tutorialMode;
	private static boolean tutorialShown = false;
	public static byte weather;
	public static boolean penaltyMode;
	public static boolean extraTime;
	public static boolean showNames = true;
	public static boolean showRadar = false;
	public static boolean showArrows = false;
	public static boolean showGrid = false;
	public static boolean showStats = false;
	private static int eventCode;
	static boolean eventPending;
	private static int eventX;
	private static int eventY;
	public static boolean leftAttacking;
	public static boolean rightAttacking;
	public static boolean swapSides;
	public int stanceMode;

	final void planMove(int kind) {
		// lapProgress must be at least 1, since the sample before it seeds the height comparison.
		int highestZ = Car.pathZ[Car.lapProgress - 1];
		stanceMode = 0;
		int step;
		if (kind == 0) {
			step = 8192;
			offset = 3;
		} else if (kind == 4) {
			step = 7168;
			offset = 3;
		} else if (kind == 1) {
			step = 3584;
			offset = 3;
		} else if (kind == 2) {
			step = 5120;
			offset = 2;
			stanceMode = 2;
		} else {
			step = 2560;
			offset = 3;
			stanceMode = 1;
		}
		selectedIndex = Car.lapProgress;
		// Samples are scanned two at a time, stopping at index 100 or once x leaves ±135168 or y
		// leaves ±86016. selectedIndex follows heights that do not fall and ends on the first
		// falling sample at or below step. A falling sample at or below zero ends the scan without
		// being taken.
		for (int index = Car.lapProgress; index < 100 && Math.abs(Car.pathX[index]) <= 135168 && Math.abs(Car.pathY[index]) <= 86016; index += 2) {
			if (Car.pathZ[index] - highestZ < 0) {
				if (Car.pathZ[index] <= 0) {
					break;
				}
				if (Car.pathZ[index] <= step) {
					selectedIndex = index;
					break;
				}
			} else {
				selectedIndex = index;
			}
			highestZ = Car.pathZ[index];
		}
		cursorX = Car.pathX[selectedIndex];
		actionCount2 = Car.pathY[selectedIndex];
		// Made relative so that lapProgress itself counts as 1: lapProgress 10 and sample 14 give
		// 5.
		selectedIndex -= Car.lapProgress - 1;
		destX = cursorX;
		destY = actionCount2;
		if (Unit.anchors[side] != null && side == activeSide2 && stanceMode != 0) {
			int aimDir = rotateDirection(Unit.directionTo(destX - Unit.anchors[side].worldX, destY - Unit.anchors[side].worldY));
			// An aim outside directions 1 to 3 in this side's frame cancels the stance and falls
			// back to kind 1.
			if (aimDir <= 0 || aimDir >= 4) {
				kind = 1;
				stanceMode = 0;
			} else if (kind == 2) {
				// Kinds 2 and 3 pull the cursor back along the aim by 5120 or 6400 through
				// Unit.stepX and Unit.stepY. destX and destY keep the path point.
				Unit.turnToward(5120, aimDir);
				cursorX -= Unit.stepX;
				actionCount2 -= Unit.stepY;
			} else if (kind == 3) {
				Unit.turnToward(6400, aimDir);
				cursorX -= Unit.stepX;
				actionCount2 -= Unit.stepY;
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
			units[index].engine = this;
			units[index].rivalEngine = battleState;
			units[index].slot = index;
		}
		// The formation is loaded last because loadFormation reads anchor, units and side.
		if (side == 0) {
			loadFormation(Engine.formationLeft);
		} else {
			loadFormation(Engine.formationRight);
		}
	}

	// Each formation record is 67 bytes: group sizes as digits, then 6 bytes per unit, then two flank values
	public final void loadFormation(int formationIndex) {
		formationIndex = this.formationIndex = formationIndex;
		// Group sizes are ASCII digits, so 48 is subtracted. count3 is cumulative: units 1 to
		// count2 form group 1, and units up to count3 form group 2.
		int count2 = Engine.formationData[formationIndex * 67 + 1] - 48;
		int count3 = count2 + Engine.formationData[formationIndex * 67 + 2] - 48;
		int base = formationIndex * 67 + 5;
		anchor.slotX = -16;
		anchor.slotY = 0;
		anchor.group = 0;
		for (int index = 1; index < MAX_SQUAD; index++) {
			int copyStart = (index - 1) * 6;
			final Unit unit = units[index];
			unit.slotX = Engine.formationData[base + copyStart];
			unit.slotY = Engine.formationData[base + copyStart + 1];
			// Units 1 to 10 take 6 bytes each, at record offsets 5 to 64: slotX, slotY, then the
			// four reach bytes copied to slot * 4.
			System.arraycopy(Engine.formationData, base + copyStart + 2, costBuffer, index << 2, 4);
			unit.slotEnd = unit.slotX + 4;
			if (index <= count2) {
				// slotMid pulls slotX toward the back edge -16 by 1/2, 2/3 or 3/4 depending on
				// group. For slotX 8 this gives -4, 0 or 2.
				unit.slotMid = (unit.slotX + 16) / 2 - 16;
				unit.group = 1;
			} else if (index <= count3) {
				unit.slotMid = (unit.slotX + 16 << 1) / 3 - 16;
				unit.group = 2;
			} else {
				unit.slotMid = (unit.slotX + 16) * 3 / 4 - 16;
				unit.group = 3;
			}
		}
		leftFlank = Engine.formationData[formationIndex * 67 + 65];
		maxRange = Engine.formationData[formationIndex * 67 + 66];
		byte[] label = new byte[7];
		// The label joins the digits at record offsets 1 to 4 with '-'.
		for (int i = 0; i < label.length; i++) {
			if (((i & 1) == 1) ? Boolean.TRUE : Boolean.FALSE) {
				label[i] = '-';
			} else {
				label[i] = Engine.formationData[67 * this.formationIndex + 1 + i / 2];
			}
		}
		Engine.labels[side] = new String(label);
	}

	public static void swapUnits(Unit first, Unit second) {
		BattleEngine engine = first.engine;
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
		leftX = first.slotEnd;
		first.slotEnd = second.slotEnd;
		second.slotEnd = leftX;
		int selectIndex;
		selectIndex = first.group;
		first.group = second.group;
		second.group = selectIndex;
		int side;
		side = first.slotMid;
		first.slotMid = second.slotMid;
		second.slotMid = side;
		swapX = first.slotX;
		first.slotX = second.slotX;
		second.slotX = swapX;
		side = first.slotMid;
		first.slotMid = second.slotMid;
		second.slotMid = side;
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
		return facingLeft ? (v << 5) + Engine.randomRange(-16, 16) << 8 : -((v << 5) + Engine.randomRange(-16, 16) << 8);
	}

	private void updateUnitGridPositions() {
		for (int index = 0; index < MAX_SQUAD; index++) {
			final Unit unit = units[index];
			// Dead units keep their last cell values.
			if (unit.deadState != 0) {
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
		int y = unit.gridX;
		int yVal = unit.gridY;
		int index = unitIndex << 2;
		int code = Unit.directionTo(offsetX - y, offsetY - yVal);
		int leftY;
		int upY;
		// With direction 1, a unit whose reach box already holds the on-board target goes straight
		// to it.
		if (direction == 1 && isOnBoard(offsetX, offsetY) && isWithinUnitBox(unitIndex, offsetX, offsetY)) {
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
		if (direction == -1) {
			if (offsetX > 4 && leftY < -8) {
				leftY = -8;
			} else if (offsetX > -4 && leftY < -12) {
				leftY = -12;
			}
			if (leftY > unit.gridX) {
				leftY = unit.gridX;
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
		if (phase == 0 && direction == 1 && unit.group != 1 && leftY >= offsetX - 4) {
			if (yVal > 5 && counter == 1) {
				upY = yVal + costBuffer[index + 3];
			} else if (yVal < -5 && counter == 0) {
				upY = yVal - costBuffer[index + 2];
			}
		}
		if ((Car.raceEnded || phase == 4) && direction == -1) {
			// The rival's target column is turned into fixed point through the rival's own
			// mirroring and back through this engine's, so it lands in this side's grid. The unit
			// stays one column short of it.
			if (Engine.engineMode == 6 && leftY >= toGridCoord(battleState.toFixedX(battleState.units[2].targetX))) {
				leftY = toGridCoord(battleState.toFixedX(battleState.units[2].targetX)) - 1;
			} else if (Engine.engineMode != 6 && leftY >= toGridCoord(battleState.toFixedX(battleState.units[findEmptyIndex(1 - side, 2, 10, 1)].targetX))) {
				leftY = toGridCoord(battleState.toFixedX(battleState.units[findEmptyIndex(1 - side, 2, 10, 1)].targetX)) - 1;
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
				lastIndex = Engine.randomRange(11, 12);
			} else {
				lastIndex = Math.min(lastIndex = Engine.randomRange(aimSnapX - 4, offsetX > 8 ? aimSnapX : aimSnapX - 2), 11);
			}
			if (counter == 1) {
				nextId = Engine.randomRange(4, 5);
			} else {
				nextId = Engine.randomRange(-5, -4);
			}
			break;
		case 1:
			final int firstX = aimSnapX >= 13 ? 12 : Math.max(aimSnapX - 4, offsetX);
			int maxX = aimSnapX >= 13 ? 13 : (offsetX > 8 ? aimSnapX : aimSnapX - 2);
			lastIndex = Engine.randomRange(firstX, maxX);
			nextId = Engine.randomRange(-3, 3);
			break;
		case 2:
			Unit shooter = Unit.shooter;
			int index;
			Unit target;
			label:
			{
				index = 1;
				while (index < MAX_SQUAD) {
					target = battleState.units[index];
					// Picks the first live rival unit from index 1 with ammo at most 128 in a lane
					// facing opposite the shooter. If there is none, false is returned.
					if (target.deadState != 0 || (target.ammo > 128) || !Unit.isFacingAt(shooter.facing + 4 & 7, target.lane)) {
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
			Unit.turnToward(2, dir + (Unit.shooter.isInFront(car.worldX, car.worldY, Unit.shooter.facing) ? -2 : 2) + 8 & 7);
			lastIndex += Unit.stepX;
			nextId += Unit.stepY;
			Unit.turnToward(2, dir);
			lastIndex += Unit.stepX;
			nextId += Unit.stepY;
			return isOnBoard(lastIndex, nextId);
		default:
			break;
		}
		return true;
	}

	public final void computeTargetPos(int ownerIdx, int range) {
		if (battleState.units[ownerIdx] == Unit.hoverUnit) {
			aimPixelX = Car.playerCar.lastSafeX;
			aimPixelY = Car.playerCar.lastSafeY;
			// A range of 0 counts as one cell, 32 pixels, shifted into fixed point.
			Unit.turnToward((range == 0 ? 32 : range << 5) << 8,
					Unit.directionTo(aimPixelX - Unit.hoverUnit.worldX, aimPixelY - Unit.hoverUnit.worldY));
			aimPixelX += Unit.stepX;
			aimPixelY += Unit.stepY;
			return;
		}
		aimPixelX = battleState.units[ownerIdx].worldX;
		aimPixelY = battleState.units[ownerIdx].worldY;
		if (range == 0) {
			Unit.turnToward(1280, battleState.units[ownerIdx].facing);
			aimPixelX += Unit.stepX;
			aimPixelY += Unit.stepY;
			return;
		}
		// range is given in cells, and << 5 turns it into pixels.
		clampToRange(range << 5, facingLeft ? -133120 : 133120, 0, aimPixelX, aimPixelY);
		aimPixelX = endIndex;
		aimPixelY = outY;
	}

	public static void clampToRange(int maxDist, int fromX, int fromY, int toX, int toY) {
		int dist;
		if ((dist = Engine.approxDistance(toX - fromX >> 8, toY - fromY >> 8)) <= maxDist) {
			endIndex = toX;
			outY = toY;
			return;
		}
		// Beyond maxDist, the point is moved maxDist pixels from "to" toward "from". Example: from
		// 0 to 25600, with maxDist 40 and a distance of 100, gives 25600 - 10240 = 15360. Results
		// go to the statics endIndex and outY.
		endIndex = toX - (maxDist * (toX - fromX >> 8) / dist << 8);
		outY = toY - (maxDist * (toY - fromY >> 8) / dist << 8);
	}

	private static boolean isInBounds(int x, int y, int maxX, int maxY) {
		return !(x < 0 || y < 0 || x > maxX || y > maxY);
	}

	private boolean isWithinUnitBox(int unitIdx, int x, int y) {
		int unitX = units[unitIdx].gridX;
		int unitY = units[unitIdx].gridY;
		int offsetIdx = unitIdx << 2;
		if (x < unitX - costBuffer[offsetIdx]
				|| x > unitX + costBuffer[offsetIdx + 1]
						|| y < unitY - costBuffer[offsetIdx + 2]
								|| y > unitY + costBuffer[offsetIdx + 3]) {
			return false;
		}
		if (direction == -1) {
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
			placeUnit(unitIdx, units[unitIdx].gridX, units[unitIdx].gridY);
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
						if (direction != -1 || cx < aimSnapX) {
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
			if (unit.deadState != 0 || (unit.mode != 0 && unit.mode != 14 && ((phase == 0) || unit.mode != 12))) {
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
		if (Unit.hoverUnit != null && Unit.hoverUnit.engine.side == side) {
			return Unit.hoverUnit.slot;
		}
		if (Unit.sideTargets[side] != null && Unit.sideTargets[side] != Unit.lastTarget) {
			return Unit.sideTargets[side].slot;
		}
		if (controlMode == 0 && focusIndex != -1) {
			return units[focusIndex].slot;
		}
		return findNearestUnit(offsetX, offsetY, direction != 1 || (Unit.lastTarget != null && Unit.lastTarget.engine.side != side) || offsetX >= -15 || Math.abs(offsetY) >= 4);
	}

	private void placeUnit(int unitIdx, int gridX, int gridY) {
		// In phase 5 with direction -1, y is scaled by 3/4, so 8 gives 6 and -7 gives -6 because
		// >> floors. Group 3 is also pulled toward -16 in x.
		if (phase == 5 && direction == -1) {
			if (units[unitIdx].group == 3) {
				gridX = ((gridX + 16) * 3 >> 2) - 16;
			}
			gridY = gridY * 3 >> 2;
		}
		// A cell past aimSnapX is clamped to it when randomRange(0, 9) gives 0 to 6, but the board
		// is still marked at gridX.
		if (gridX > aimSnapX && Engine.randomRange(0, 9) <= 6) {
			units[unitIdx].targetX = aimSnapX;
		} else {
			units[unitIdx].targetX = gridX;
		}
		units[unitIdx].targetY = gridY;
		// The footprint radius is 0 when subPhase is 0 outside phase 0, 1 with direction -1, and 2
		// otherwise.
		int targetSize = 2;
		if (subPhase == 0 && phase != 0) {
			targetSize = 0;
		} else if (direction == -1) {
			targetSize = 1;
		}
		markOccupied(gridX, gridY, targetSize, side + 1);
	}

	private void updateSelectionFlags(boolean includeAll) {
		for (int index = 1; index < MAX_SQUAD; index++) {
			final Unit unit = units[index];
			if (unit.deadState != 0) {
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
						canAct[index] = unit.costNew != unit.costOld;
						break;
					default:
						canAct[index] = unit.curX != unit.targetX || unit.curY != unit.targetY;
					}
				}
				if (canAct[index]) {
					unitTimers[index] = 0;
				}
			}
		}
	}
}
