public final class BattleEngine {
	public static BattleEngine[] instances;
	public static BattleEngine active;
	private BattleEngine battleState;
	public boolean facingLeft;
	public static int idleState = 0, activeState = 1;
	public Unit[] units = new Unit[11];
	public Unit anchor;
	public int side;
	public int index;
	public int phase;
	/**
	 * Index d gives the y step and d + 2 the x step, so d must stay in 0..7. For example, d = 2
	 * reads 1 and 0, a step along +x.
	 */
	private static final int[] directionOffsets = new int[] { -1, -1, 0, 1, 1, 1, 0, -1, -1, -1 };
	/**
	 * Board grid of 33 x 21 cells, indexed as (X + 16) * 21 + (Y + 10), so X must be in -16..16
	 * and Y in -10..10.
	 */
	private byte[] boardData = new byte[693];
	private byte[] costBuffer = new byte[44];
	private int counter = 0;
	private static int lastIndex;
	public static int aimPixelX;
	public static int outY;
	public boolean[] canAct = new boolean[11];
	private boolean hasMoved;
	public static int activeTeams;
	// One row per action: id, score, target x, target y.
	private static int[][] actionScores = new int[5][4];
	// Pairs of (direction, distance) to each active opponent.
	private int[] pathBuffer = new int[20];
	private static int pathCount = 0;
	private boolean awaitingInput, combat, isDefending, flankLeft, flankRight;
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
	private int directionToEnemy;
	public static long timer;
	private static boolean paused;
	static Unit focusUnit;
	protected int[] workBuffer = new int[176];
	private static boolean stopped;
	private static boolean endingTurn;
	public static int selectedSlot = -1;
	private static boolean halted;
	public static int turnCounter;
	private static boolean finished;
	public static boolean enabled;
	private static int tickCount;
	public static int speed = 1;
	private static int frameCount;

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
		if (Unit.selected[side] != null && Unit.selected[side] != unit) {
			actionScores[1][0] = 4;
			actionScores[1][2] = Unit.selected[side].worldX;
			actionScores[1][3] = Unit.selected[side].worldY;
			return 1;
		}
		// The grid is rebuilt from the template before marking opponents, and the rebuild is
		// skipped while endingTurn is set.
		if (!endingTurn) {
			System.arraycopy(Engine.boardTemplate, 0, boardData, 0, 693);
			final int oppositeSide = 1 - side;
			for (int i = 0; i < 11; i++) {
				if (battleState.units[i].state == 0) {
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
			if (battleState.units[i].state == 0) {
				final int dist = (Engine.distanceSq(battleState.units[i].worldX - unit.worldX,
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

		unit.gridX = toGridCoord(unit.worldX);
		unit.gridY = toGridCoord(unit.worldY);
		awaitingInput = isInAttackZone(unit.worldX, unit.worldY);
		combat = (lastAction == 4 || (Math.abs(unit.gridY) > 5 && Math.abs(unit.gridY) < 8)
				|| (unit.kind == 3 && unit.gridX >= 8) || (unit.kind == 2 && unit.gridX >= 0));
		isDefending = unit.gridX < -4;
		flankLeft = unit.gridY < -5 && unit.gridX > 4;
		flankRight = unit.gridY > 5 && unit.gridX > 4;

		evasion = -1;
		int gridX = Math.max(16 - Engine.randomBetween(3, 4), unit.gridX + 1);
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
				if ((diff = Unit.directionDelta(rotateDirection(unit.direction),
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

		gridX = Math.max(16 - Engine.randomBetween(2, 3), unit.gridX + 1);
		if (unit.worldY > 0)
			gridY = 10 - Engine.randomBetween(2, 4);
		else
			gridY = -10 + Engine.randomBetween(2, 4);
		if (gridX <= 13 && enemyGridX >= gridX - 6 && enemyGridX <= gridX + 2 && enemyGridY >= gridY - 3
				&& enemyGridY <= gridY + 3) {
			attackTable[1][0] = toFixedY(gridX);
			attackTable[1][1] = toFixedY(gridY);
			if (!combat)
				attackTable[1][2] = -1;
			else if (isThreatenedAt(unit, attackTable[1][0], attackTable[1][1], 128)) {
				final int diff;
				if ((diff = Unit.directionDelta(rotateDirection(unit.direction),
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
			if (i == 1 && Engine.randomBetween(0, 1) == 1) {
				directions[i] = 3;
				directions[i + 1] = 1;
			}
			if (i == 3 && Engine.randomBetween(0, 1) == 1) {
				directions[i] = 4;
				directions[i + 1] = 0;
			}
			if (i == 5 && Engine.randomBetween(0, 1) == 1) {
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
				if (battleState.units[k].state == 0) {
					final int dist = Engine.distanceSq(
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
							evasion = Engine.randomBetween(1, 2);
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
			if (!unit.canReach(i, 0)) {
				defenseTable[candidateIndex][2] = -1;
			} else if (toGridCoord(Unit.targetX) >= directionToEnemy + 1) {
				defenseTable[candidateIndex][2] = -1;
			} else if (toGridCoord(unit.worldX) >= directionToEnemy - 1
					&& (rotateDirection(i) > 3 || rotateDirection(i) < 1)) {
				defenseTable[candidateIndex][2] = -1;
			} else if (rotateDirection(i) > 4 && (unit.gridX < 0 || unit.gridX >= 8 || Engine
					.distanceSq(Unit.targetX - unit.worldX, Unit.targetY - unit.worldY) > 81920)) {
				defenseTable[candidateIndex][2] = -1;
			} else if ((!flankLeft && !flankRight && (rotateDirection(i) == 4 || rotateDirection(i) == 0))
					&& Engine.distanceSq(unit.worldX - Unit.targetX, unit.worldY - Unit.targetY) > 65536) {
				defenseTable[candidateIndex][2] = -1;
			} else {
				defenseTable[candidateIndex][0] = Unit.targetX;
				defenseTable[candidateIndex][1] = Unit.targetY;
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
				} else if (!unit.canReach(i, 1)) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}
				int dir;
				if ((dir = rotateDirection(
						Unit.directionTo(Unit.targetX - unit.worldX, Unit.targetY - unit.worldY))) > 4) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}

				if ((dir == 0 || dir == 4) && Math.abs(toGridCoord(Unit.targetY)) > 7) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}

				if (toGridCoord(Unit.targetX) >= directionToEnemy + 1) {
					moveTable[candidateIndex][2] = -1;
					candidateIndex += 1;
					continue;
				}

				moveTable[candidateIndex][0] = Unit.targetX;
				moveTable[candidateIndex][1] = Unit.targetY;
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
			unit.advanceAnimation();

			// The 10000 hold score is usually cancelled near the edges, past the facing limit, or
			// when the leader's rangeStep is at most 5; the wider the spread, the more likely the
			// cancel.
			if (unit.worldY < -33792 || unit.worldY > 33792
					|| (facingLeft ? unit.worldX < 105728 : unit.worldX > -105728)
					|| Unit.leader != null && Unit.rangeStep <= 5) {
				if (Unit.spreadMin < -45824 || Unit.spreadMax > 45824) {
					if (Engine.randomBetween(0, 19) <= 18)
						actionScores[3][1] = 0;
				} else if (Unit.spreadMin < -21760 || Unit.spreadMax > 21760) {
					if (Engine.randomBetween(0, 9) <= 8)
						actionScores[3][1] = 0;
				} else if ((Unit.spreadMin < -9472 || Unit.spreadMax > 9472)
						&& Engine.randomBetween(0, 9) <= 7) {
					if (unit.gridY < -3 || unit.gridY > 3 || unit.gridX >= 13)
						actionScores[3][1] = 0;
					else if (Engine.randomBetween(0, 9) <= 7 && (unit.flags & 4) != 0)
						actionScores[3][1] = 0;
				}
			}

			// A unit behind its base anchor on the facing side always keeps the hold.
			if (actionScores[3][1] == 0 && ((facingLeft && unit.worldX > unit.base.anchor.worldX)
					|| (!facingLeft && unit.worldX < unit.base.anchor.worldX)))
				actionScores[3][1] = 10000;
		}

		actionScores[4][0] = 0;
		if (rotateDirection(unit.direction) > 4) {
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
						* (Engine.difficulty[side][6] - 8) / 7;
			else if (i == 1)
				actionScores[i][1] += (actionScores[i][1])
						* (7 - Engine.difficulty[side][6]) / 7;
			if (actionScores[i][2] > 0) {
				if (Math.abs(actionScores[i][3]) < 5)
					actionScores[i][1] += (actionScores[i][1])
							* (Engine.difficulty[side][7] - 8) / 7;
				else
					actionScores[i][1] += (actionScores[i][1])
							* (7 - Engine.difficulty[side][7]) / 7;
			}
			if (actionScores[i][1] > 0)
				totalScore += actionScores[i][1];
		}

		// These early returns, and the mode 6 return, leave lastAction unchanged.
		if (totalScore == 0)
			if (unit.gridX > 8)
				return 3;
			else
				return 4;

		if (unit.attackSlot == 1)
			actionScores[0][1] = (actionScores[0][1]) << 1;
		else if (unit.attackSlot == 3)
			actionScores[1][1] = (actionScores[1][1]) << 1;
		else if (unit.attackSlot == 2)
			actionScores[2][1] = (actionScores[2][1]) << 1;

		if (Engine.gameMode == 6)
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
				randScore = Engine.randomBetween(1, totalScore);
		}

		int cumScore = 0;
		for (int i = 0; i < 5; i++) {
			if (actionScores[i][1] > 0)
				cumScore += actionScores[i][1];
			if (cumScore >= randScore) {
				// A move target within squared distance 25600 is turned into a defend action
				// toward the same point.
				if (i == 2) {
					if (Engine.distanceSq(unit.worldX - actionScores[2][2],
							unit.worldY - actionScores[2][3]) < 25600) {
						actionScores[1][2] = actionScores[2][2];
						actionScores[1][3] = actionScores[2][3];
						i = 1;
					}
				} else if (i == 4 && unit == Unit.leader && Unit.rangeStep > 5
						&& (lastAction == 4 || unit.unitType == 0 || unit.unitType == 9)) {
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
			if (toGridCoord(unit.worldX) >= directionToEnemy - 1) {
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
		for (int i = 1; i < 11; i++) {
			final Unit enemy = battleState.units[i];
			if (enemy.state != 0)
				continue;
			int dist = Engine.distanceSq(unit.worldX - x, unit.worldY - y);
			// Returns true as soon as the target is farther than 81920 from the unit, checked at
			// the first live opponent.
			if (dist > 81920)
				return true;
			final int enemyDist = Engine.distanceSq(enemy.worldX - x, enemy.worldY - y);
			final int dir = rotateDirection(
					Unit.directionTo(x - unit.worldX, y - unit.worldY));
			// Reads pathBuffer by unit slot i - 1, while pickAction packs entries only for live
			// units in slot order.
			final int pathDist = pathBuffer[((i - 1) << 1) + 1];
			final int pathDir = pathBuffer[(i - 1) << 1];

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
		if (gridState == 5 && toGridCoord(unit.worldX) < directionToEnemy - 1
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
		final boolean isModeSide = (Engine.randomBetween(0, 5) < 3);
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
						else if ((unit.gridY > 5 && unit.gridX > 12 && result == 0)
								|| (unit.gridY < -5 && unit.gridX > 12 && result == 4))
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
		final int randValue = Engine.randomBetween(1, totalDamage);
		int partialSum = 0;
		for (int i = 0; i < numCandidates; i++) {
			partialSum += damageTable[i];
			if (partialSum >= randValue) {
				if (gridState == 5) {
					int dir;
					if ((dir = rotateDirection(Unit.directionTo(
							candidates[i][0] - unit.worldX, candidates[i][1] - unit.worldY))) > 0
							&& dir < 3 && unit.gridX > 0 && evasion == -1
							&& Engine.randomBetween(0, 2) == 0
							&& !isThreatenedAt(unit, candidates[i][0], candidates[i][1], 128)
							&& Engine.forwardRuns > 0)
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

}
