/**
 * Unit lookup, spacing and direction helpers used during play.
 */
public final class Ticker {

	/**
	 * Returns the living unit of that side with the smallest priority below 334848; ties keep the
	 * earlier slot because the test is strict. True starts the scan at slot 0 and false at slot 1.
	 * Returns null when no slot qualifies.
	 */
	public static Unit findClosestUnit(int side, boolean excludeSelected) {
		Unit result = null;
		int best = 334848;

		// In game state 6 with period 9, side 0 always gets team 0 slot 8, dead or not.
		if (GameState.state == 6 && side == 0 && BattleState.period == 9 && BattleState.period == 9) {
			return BattleState.teams[0].units[8];
		}

		for (int i = excludeSelected ? 0 : 1; i < 10; i++) {
			Unit unit = BattleState.teams[side].units[i];
			if (unit.dead == 0 && unit.priority < best) {
				best = unit.priority;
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
		if (GameState.state == 2 || GameState.state == 6) {
			return;
		}

		if (BattleState.phase != 0) {
			return;
		}

		Unit attacker = null;
		Unit defender = null;

		// Each side's candidate is its selected unit or else its closest unit. The turn owner's
		// side supplies the defender, and the swap means the attacker never has lower initiative.
		if (Unit.currentUnit == null) {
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

			if (Unit.turnOwner == null) {
				attacker = a;
				defender = b;
			} else {
				attacker = Unit.turnOwner.owner.side == 0 ? b : a;
				defender = Unit.turnOwner.owner.side == 0 ? a : b;
			}

			if (attacker != null && defender != null && attacker.initiative < defender.initiative) {
				Unit tmp = attacker;
				attacker = defender;
				defender = tmp;
			}
		} else {
			attacker = Unit.currentUnit;
			// Team mode 1 takes the first living class-7 unit of the current unit's own team;
			// otherwise it takes the pending unit. The opposite side's closest unit fills any gap.
			if (Unit.currentUnit.team.teamMode == 1) {
				for (int i = 0; i < 11; i++) {
					Unit candidate = Unit.currentUnit.team.units[i];
					if (candidate.dead == 0 && candidate.classId == 7) {
						defender = candidate;
						break;
					}
				}
			} else {
				defender = Unit.pendingUnit;
			}

			if (defender == null) {
				defender = findClosestUnit(1 - attacker.owner.side, true);
			}
		}

		if (attacker == null || defender == null) {
			return;
		}

		if (attacker.kind == 9 || attacker.type == 15 || attacker.type == 17 || attacker.type == 31 || defender.kind == 9 || defender.type == 15 || defender.type == 17 || defender.type == 31 || defender.flagActive == 0) {
			return;
		}

		if (GameUtils.approxDistance(attacker.posX - defender.posX, attacker.posY - defender.posY) > 2048) {
			return;
		}

		boolean needSync = false;
		int angleToAttacker = Unit.angleTo(defender.posX - attacker.posX, defender.posY - attacker.posY);
		int defenderHome = GameUtils.approxHypot(defender.homeX, defender.homeY);

		// If the defender faces within one octant of the attacker and its home vector is the
		// longer, it is placed exactly 1536 from the attacker, one octant round from the line
		// between them.
		if (attacker.isFacing(defender.posX, defender.posY)) {
			int angleToDefender = Unit.angleTo(attacker.posX - defender.posX, attacker.posY - defender.posY);
			if (isAdjacentDir(defender.facing, angleToDefender) && defenderHome > GameUtils.approxHypot(attacker.homeX, attacker.homeY)) {
				int dir2 = defender.isClockwise(attacker.posX, attacker.posY, defender.facing) ? angleToAttacker + 1 & 7 : angleToAttacker - 1 & 7;
				Unit.setVelocity(1536, dir2);
				defender.posX = attacker.posX + Unit.stepDx;
				defender.posY = attacker.posY + Unit.stepDy;
				defender.dirty = true;
				defender.redraw = true;
			}
		} else {
			// The defender moves 512 along the octant beside the attacker's facing, on its own
			// side. If it sat straight ahead, the attacker also steps 512 the other way. The
			// defender then keeps stepping until it is 1536 away.
			int order;
			if (attacker.isClockwise(defender.posX, defender.posY, attacker.facing)) {
				order = attacker.facing + 1 & 7;
				int escape = angleToAttacker == attacker.facing ? attacker.facing - 1 & 7 : order;
				Unit.setVelocity(512, order);
				defender.posX = defender.posX + Unit.stepDx;
				defender.posY = defender.posY + Unit.stepDy;
				needSync = true;
				if (angleToAttacker == attacker.facing) {
					Unit.setVelocity(512, escape);
					attacker.posX = attacker.posX + Unit.stepDx;
					attacker.posY = attacker.posY + Unit.stepDy;
					attacker.dirty = true;
					attacker.redraw = true;
				}

				int closeGap;
				while ((closeGap = GameUtils.approxHypot(attacker.posX - defender.posX, attacker.posY - defender.posY)) < 1536) {
					Unit.setVelocity(512, order);
					defender.posX = defender.posX + Unit.stepDx;
					defender.posY = defender.posY + Unit.stepDy;
				}
			} else {
				order = attacker.facing - 1 & 7;
				int escape = angleToAttacker == attacker.facing ? attacker.facing + 1 & 7 : order;
				Unit.setVelocity(512, order);
				defender.posX = defender.posX + Unit.stepDx;
				defender.posY = defender.posY + Unit.stepDy;
				needSync = true;
				if (angleToAttacker == attacker.facing) {
					Unit.setVelocity(512, escape);
					attacker.posX = attacker.posX + Unit.stepDx;
					attacker.posY = attacker.posY + Unit.stepDy;
					attacker.dirty = true;
					attacker.redraw = true;
				}

				int closeGap;
				while ((closeGap = GameUtils.approxHypot(attacker.posX - defender.posX, attacker.posY - defender.posY)) < 1536) {
					Unit.setVelocity(512, order);
					defender.posX = defender.posX + Unit.stepDx;
					defender.posY = defender.posY + Unit.stepDy;
				}
			}
		}

		// If lineHitsCircle holds for the defender-to-target segment at radius 1536 round the
		// attacker, the defender is moved 1536 out along the octant beside the attacker's facing.
		if (GameUtils.lineHitsCircle(defender.posX, defender.posY, attacker.targetX, attacker.targetY, attacker.posX, attacker.posY, 1536)) {
			int escape = attacker.isClockwise(defender.posX, defender.posY, attacker.facing) ? attacker.facing + 1 & 7 : attacker.facing - 1 & 7;
			Unit.setVelocity(1536, escape);
			defender.posX = attacker.posX + Unit.stepDx;
			defender.posY = attacker.posY + Unit.stepDy;
			needSync = true;
		}

		// Any defender still inside 1536 is pushed straight out to 1536.
		if (GameUtils.approxHypot(defender.posX - attacker.posX, defender.posY - attacker.posY) < 1536) {
			Unit.setVelocityTo(1536, defender.posX - attacker.posX, defender.posY - attacker.posY);
			defender.posX = attacker.posX + Unit.stepDx;
			defender.posY = attacker.posY + Unit.stepDy;
			needSync = true;
		}

		// Only a leader with kind 1 and subKind 7 skips the redraw and action 5.
		if (needSync && (!defender.isLeader || defender.kind != 1 || defender.subKind != 7)) {
			defender.dirty = true;
			defender.redraw = true;
			if (defender.facing != defender.targetFacing) {
				defender.turnFacing = defender.targetFacing;
			}
			defender.setAction(5);
		}
	}

	/**
	 * Unselects the pending unit and sets its last target to -1. The turn counter is zeroed even
	 * when nothing was pending.
	 */
	public static void clearSelection() {
		if (Unit.pendingUnit != null) {
			Unit.pendingUnit.lastTargetY = -1;
			Unit.pendingUnit.lastTargetX = -1;
			Unit.pendingUnit.movedFlag = false;
			Unit.pendingUnit.isLeader = false;
			Unit.pendingUnit.setSelected(false);
			Unit.pendingUnit = null;
		}

		Unit.turnCounter = 0;
	}

	/**
	 * Clears the grip and slot number of each selected unit before emptying its slot.
	 */
	public static void resetSelections() {
		if (Unit.selectedUnits[0] != null) {
			Unit.selectedUnits[0].hasGrip = false;
			Unit.selectedUnits[0].selectSlot = 0;
			Unit.selectedUnits[0] = null;
		}

		if (Unit.selectedUnits[1] != null) {
			Unit.selectedUnits[1].hasGrip = false;
			Unit.selectedUnits[1].selectSlot = 0;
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
		int dist = GameUtils.approxDistance(Unit.stepDx, Unit.stepDy);
		if (dist != 0) {
			int scaled = speed * 480 >> 8;
			Unit.stepDx = Unit.stepDx * scaled / dist;
			Unit.stepDy = Unit.stepDy * scaled / dist;
			margin = margin * scaled / dist;
		}

		while (GameUtils.approxHypot(tx - x, ty - y) > margin) {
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
		int dist = GameUtils.approxDistance(Unit.stepDx, Unit.stepDy);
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
		int dist2 = GameUtils.approxDistance(Unit.stepDx, Unit.stepDy);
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

}
