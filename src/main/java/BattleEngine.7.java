public final class BattleEngine
{

    public static BattleEngine instances[];
    public static BattleEngine currentArmy;
    public static BattleEngine active;
    public int side;
    public int actionCount2;
    private static int actionScores[][] = new int[5][4];
    public static long frameTime;
    static Unit focusUnit;
    public static int phase = -1;
    public static int actionSide;
    public static int stageId;
    public static byte eventKind;

  // Builds a random status message from the current counts and team statistics.
  private static String formatStatus() {
    String s;
    if (Game.randomInt(0, 1) == 0) {
      // The banter only triggers when the two action counts differ by more than two, in either
      // direction.
      if (currentArmy.actionCount - active.actionCount > 2 || active.actionCount - currentArmy.actionCount > 2) {
        Game.messageId = 351;
        // Message 351 names one side, 352 and 353 name the opposite side, and higher ids are used
        // without substitution.
        if ((Game.messageId = 351 + Game.randomInt(0, 6)) == 351) {
          s = Game.formatMessage(Game.messageId, '*', Game.teamNames[active.actionCount < currentArmy.actionCount ? 1 : 0]);
        } else if (Game.messageId <= 353) {
          s = Game.formatMessage(Game.messageId, '~', Game.teamNames[active.actionCount < currentArmy.actionCount ? 0 : 1]);
        } else {
          s = Game.getMessage(Game.messageId);
        }
      } else {
        Game.messageId = 348;
        if (active.actionCount != currentArmy.actionCount) {
          s = Game.formatMessage(348, '~', Game.teamNames[active.actionCount < currentArmy.actionCount ? 1 : 0]);
        } else {
          // With equal counts, 348 is offset by randomInt(1, 2), so it never shows the message
          // that names a team.
          s = Game.getMessage(Game.messageId += Game.randomInt(1, 2));
        }
      }
    } else {
      Game.messageId = 358;
      String text;
      char token;
      int value;
      // Message 359 is only possible when the counts differ. With equal counts, 358 is always
      // chosen.
      if ((Game.messageId = 358 + (active.actionCount != currentArmy.actionCount ? Game.randomInt(0, 1) : 0)) == 359) {
        text = Game.formatMessage(Game.messageId, '*', Game.teamNames[active.actionCount < currentArmy.actionCount ? 0 : 1]);
        token = '~';
        value = Game.teamStats[active.actionCount < currentArmy.actionCount ? 0 : 1][0];
      } else {
        int team = Game.randomInt(0, 1);
        text = Game.formatMessage(Game.messageId, '~', Game.teamNames[team]);
        token = '*';
        // This is a percentage of stat 8 over stat 10, truncated. For example, 3 and 12 give 25. A
        // zero denominator yields 0 instead of dividing by zero.
        value = Game.teamStats[team][10] == 0 ? 0 : (100 * Game.teamStats[team][8]) / Game.teamStats[team][10];
      }
      s = Game.replaceToken(text, token, "" + value);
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
        if (actionSide == unit.army.side) {
            // Integer division truncates toward zero. For example, on the acting side tileX 4
            // gives 20*4/5-16 = 0, and on the other side 20*2/3-16 = -3.
            v = (unit.tileX + 16) * 4 / 5 - 16;
        } else {
            v = (unit.tileX + 16) * 2 / 3 - 16;
        }
        // A nonzero stance keeps the level at -11 or above.
        if ((unit.stance != 0) && (v < -11)) {
            v = -11;
        }
        // The result never exceeds -1, or -3 when tileY lies in -2..2. For example, 0 from above
        // becomes -3 near the centre row and -1 otherwise.
        if ((v > -3) && (unit.tileY > -3) && (unit.tileY < 3)) {
            v = -3;
        } else if (v > -1) {
            v = -1;
        }

        v = unit.army.toFixedX(v);
        return v;
    }

    public static void resetAll() {
        for (int k = 0; k < 2; k++) {
            for (int j = 0; j < 11; j++) {
                Unit unit = instances[k].units[j];
                if (unit.selected) {
                    unit.selected = false;
                }
                instances[k].canAct[j] = false;
                unit.pendingTarget = -1;
                unit.pendingAction = -1;
                // In mode 2, every side-1 unit except index 0 is homed at the origin instead of
                // its computed spot.
                if ((Game.gameMode == 2) && (k == 1) && (j != 0)) {
                    unit.homeX = 0;
                    unit.homeY = 0;
                    unit.homeZ = 0;
                } else {
                    unit.homeX = computeTargetLevel(unit);
                    unit.homeY = instances[k].toFixedX(unit.tileY);
                    unit.homeZ = 0;
                    // Mode 6 overrides the computed homes only for the units each event names.
                    // Every other unit keeps the value computed just above.
                    if (Game.gameMode == 6) {
                        if (eventKind == 1) {
                            if (((k == 1) && (j != 0) && (j != 10) && (j != 9) && (j != 8)) || ((k == 0) && (j != 10))) {
                                unit.mode = 1;
                            } else {
								unit.mode = 0;
                                if (k == 1) {
                                    if (j == 10) {
                                        unit.homeX = 17920;
                                        unit.homeY = 0;
                                    } else if (j == 9) {
                                        unit.homeX = 46080;
                                        unit.homeY = 0;
                                    } else if (j == 8) {
                                        unit.homeX = 76800;
                                        unit.homeY = 0;
                                    }
                                } else {
                                    unit.homeY = 0;
                                    unit.homeX = 0;
                                }
							}
                        } else if (eventKind == 2) {
                            if (((k == 1) && (j != 0)) || ((k == 0) && ((j != 9) && (j != 10)))) {
                                unit.mode = 1;
                            } else if ((k == 0) && (j == 9)) {
                                unit.mode = 0;

                                if (stageId == 16) {
                                    unit.homeX = 12800;
                                    unit.homeY = -10240;
                                } else if ((stageId == 14) || (stageId == 31)) {
                                    unit.homeX = 28160;
                                    unit.homeY = -10240;
                                } else {
                                    unit.homeX = 103936;
                                    unit.homeY = 7680;
                                }

                            }
                        } else if (eventKind == 3) {
                            if ((k == 0) && (j == 9)) {
                                unit.homeX = 106496;
                                unit.homeY = 0;
                            }
                            if ((k == 0) && (j == 8)) {
                                unit.homeX = 111616;
                                unit.homeY = 80896;
                                unit.mode = 0;
                            }
                        } else if (eventKind == 4) {
                            // Side-1 unit 0 in event 4 keeps its computed home and its mode
                            // unchanged.
                            if ((k == 1) && ((j == 9) || (j == 0))) {
                                if (j == 9) {
								    unit.homeX = 0;
                                    unit.homeY = 0;
                                }
							} else if (k == 0) {
								if (j == 10) {
                                    unit.homeX = 12800;
                                    unit.homeY = -10240;
								} else if (j == 9) {
                                    unit.homeX = 12800;
                                    unit.homeY = 10240;
								} else if (j == 8) {
                                    unit.homeX = -12800;
                                    unit.homeY = -10240;
								}
							} else {
                                unit.mode = 1;
                            }
                        } else {
                            // Any other event kind sets mode 0 for every unit. Stage 33 also moves
                            // all of them to fixed homes.
                            if (stageId == 33) {
                                if ((k == 0) && (j == 9)) {
                                    unit.homeX = -10240;
                                    unit.homeY = 2560;
                                } else {
                                    unit.homeX = 102400;
                                    unit.homeY = 0;
                                }

                            }
                            unit.mode = 0;
                        }
                    }
                }
                // Side 0 faces direction 2 and side 1 faces direction 6.
                unit.direction = k == 0 ? 2 : 6;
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
        Unit.lastTouched = null;
        Unit.clearAll();
        focusUnit = null;
        MatchState.raceWon = false;
    }

	// Returns the first unit index from start towards stop whose mode is 0, or -1.
	private static int findEmptyIndex(int side, int start, int stop, int ic)
    {
    	// The stop index is exclusive, and ic must be a step that reaches stop exactly. Otherwise
    	// the index runs past the unit array.
    	for(int l = start; l != stop; l += ic)
            if(BattleEngine.instances[side].units[l].mode == 0)
                return l;

        return -1;
    }

}
