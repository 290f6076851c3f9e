/**
 * Per-frame input handling for each game state.
 */
public final class GameController extends GameState2 {

    /**
     * Handles one update for the current screenId. Each case reads inputs through isKeyHeld and
     * hasFlag and changes the static cursor, selection and progress fields shared through
     * GameState2. Most cases then move to another screen with GameFlow.applyState or
     * GameScreens.setState. Setting changed marks the screen for redraw. No code follows the
     * switch, so a return inside a case and the case's closing break both end the call; a return
     * only matters when it skips later steps of the same case.
     */
    public static void updateState() {
        // Every case tests its inputs in a fixed order, so when several inputs are held in one
        // update, the earliest test in the case decides what happens.
        switch (screenId) {
            case 51: {
                // lastOffset is the largest value evIndex, the first visible row of a 10-row
                // window, can take. With cardCounts[0] = 18 it is 8, so the last window shows rows
                // 8..17, and activeIndex wraps over lastOffset + 10 = 18 entries.
                int lastOffset = cardCounts[0] - 10;
                // With gameMode2 0 and gridCounts[0] 204, the entry count comes from
                // GameActions.getOptionCount(), capped at 30. For example, 45 options give
                // lastOffset 30 - 10 = 20, and 25 options give 15.
                if (gameMode2 == 0 && gridCounts[0] == 204) {
                    lastOffset = (GameActions.getOptionCount() > 30 ? 30 : GameActions.getOptionCount()) - 10;
                }
                // Input 4096 leaves the list: to state 3 while busyFlag is set, otherwise to 105.
                // The mark euIndex and the window top evIndex are reset, so the next visit starts
                // unmarked and at the top.
                if (isKeyHeld(4096)) {
                    GameFlow.applyState(busyFlag ? 3 : 105);
                    musicOn = false;
                    euIndex = -1;
                    evIndex = 0;
                    // A change left in open play (phase 0) is confirmed too: the match puts it on
                    // at the next stoppage.
                    if (busyFlag && BattleEngine.phase <= 9 && scoreValue != -1
                            && scoreValue != -1) {
                        // outcome keeps the phase at which the change was confirmed. Together with
                        // confirmPending it is read on screen 600, which runs the AI substitutions
                        // while BattleEngine.subPhase is below 11.
                        outcome = BattleEngine.phase;
                        confirmPending = true;
                    }
                } else if (hasAnyFlag() && !isKeyHeld(64) && !isKeyHeld(4) && !isKeyHeld(256) && musicOn
                        && !busyFlag) {
                    // Screen 105 sets musicOn when it opens this list with input 8448. This branch
                    // clears it on the first update that has some flag and none of inputs 64, 4 or
                    // 256. It also puts the cursor back on row 0 before syncing the selection.
                    musicOn = false;
                    activeIndex = 0;
                    changed = true;
                    GameScreens.syncSelection();
                } else if (!isKeyHeld(16) && (!hasFlag(65552) || tickCounter % 5 != 0)) {
                    // Down fires when input 16 is held, or when flag 65552 is set on an update
                    // where tickCounter is a multiple of 5; up fires the same way with inputs 1
                    // and 16385. Each step resets tickCounter to 0, so while only the flag is held
                    // the next step waits for the counter to come round to a multiple of 5 again.
                    if (!isKeyHeld(1) && (!hasFlag(16385) || tickCounter % 5 != 0)) {
                        // Horizontal moves only change counterS and hitIndex. They never touch the
                        // list cursor activeIndex or the window top evIndex.
                        if (isKeyHeld(64)) {
                            // Page 0 has three columns. A left move from column 0 leaves to the
                            // previous page, wrapping over 3 pages. Other pages have no column
                            // movement, so leaving them resets counterS first. Entering page 0
                            // from the right therefore lands on column 1, and entering it from the
                            // left lands on column 0.
                            if (hitIndex == 0) {
                                // From page 0, column 2, three left presses give column 1, then
                                // column 0, then page 2 with counterS still 0. A further left on
                                // page 2 sets counterS to 1 and moves to page 1.
                                if (counterS % 3 == 0) {
                                    hitIndex = GameScreens.wrapIndex(--hitIndex, 3);
                                } else {
                                    // Adding 3 before the modulo keeps the result in 0..2. The
                                    // decrement has already run, so column 1 gives (3 + 0) % 3 =
                                    // 0.
                                    counterS = (3 + --counterS) % 3;
                                }
                            } else {
                                counterS = 1;
                                hitIndex = GameScreens.wrapIndex(--hitIndex, 3);
                            }
                            changed = true;
                        } else if (isKeyHeld(4)) {
                            if (hitIndex == 0) {
                                // Right mirrors left. Column 2 (counterS % 3 == 2) leaves to the
                                // next page; any other column moves one to the right, so column 1
                                // becomes 2.
                                if (counterS % 3 == 2) {
                                    hitIndex = GameScreens.wrapIndex(++hitIndex, 3);
                                } else {
                                    counterS = ++counterS % 3;
                                }
                            } else {
                                counterS = 0;
                                hitIndex = GameScreens.wrapIndex(++hitIndex, 3);
                            }
                            changed = true;
                        }
                    } else {
                        // Up step. When the cursor sits on the top visible row, the window scrolls
                        // up by one. From the very top the window jumps to lastOffset, matching
                        // the cursor's wrap to the last entry: with 18 entries, cursor 0 and
                        // evIndex 0 become cursor 17 and evIndex 8.
                        tickCounter = 0;
                        if (activeIndex == evIndex) {
                            if (evIndex == 0) {
                                evIndex = lastOffset;
                            } else {
                                evIndex--;
                            }
                        }
                        activeIndex = GameScreens.wrapIndex(--activeIndex, lastOffset + 10);
                        changed = true;
                    }
                } else {
                    // Down step. When the cursor sits on the bottom visible row evIndex + 9, the
                    // window scrolls down, and from lastOffset it wraps to 0. With 18 entries and
                    // evIndex 8, cursor 17 becomes 0 and evIndex becomes 0.
                    tickCounter = 0;
                    if (activeIndex == evIndex + 10 - 1) {
                        if (evIndex == lastOffset) {
                            evIndex = 0;
                        } else {
                            evIndex++;
                        }
                    }
                    activeIndex = GameScreens.wrapIndex(++activeIndex, lastOffset + 10);
                    changed = true;
                }
                // Confirm fires on 8192 (not from the catalog) or on 256. In gameMode2 7, 256 only
                // counts while a selection is active and not from the catalog.
                if ((isKeyHeld(8192) && !busyFlag || isKeyHeld(256))
                        && (!isKeyHeld(256) || gameMode2 != 7 || musicOn && !busyFlag)) {
                    // The start path runs when input 256 is not held (so 8192 fired), or when 256
                    // is held with a selection active outside the catalog. Otherwise input 256
                    // works the mark-and-move steps of the else branch.
                    if (!isKeyHeld(256) || musicOn && !busyFlag) {
                        euIndex = -1;
                        evIndex = 0;
                        // For these rounds, columns 5 and 6 of cardTiles are zeroed for every
                        // player, in groups of four. pageSize / 4 rounds down, so when pageSize is
                        // not a multiple of 4 the last few players are left untouched.
                        if (lastAction == 3 && dYIndex >= 3 && !needsRefresh || (gameMode2 == 6 || gameMode2 == 7)
                                && defaultTable[2 * (dYIndex - 1)] == 2 && defaultTable[2 * (dYIndex - 1) + 1] >= 3
                                && !needsRefresh) {
                            // The index (group << 2) + member visits rows 0 .. 4 * (pageSize / 4)
                            // - 1. With pageSize 18 that is rows 0..15, and rows 16 and 17 keep
                            // their values.
                            for (int group = 0; group < pageSize / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    cardTiles[(group << 2) + member][5] = 0;
                                    cardTiles[(group << 2) + member][6] = 0;
                                }
                            }
                        }
                        // All 11 sidelined entries of the current army are checked. If any is
                        // true, the match does not start and screen 150 opens; input 8448 there
                        // returns to this list.
                        boolean noneFlagged = true;
                        for (int i = 0; i < 11; i++) {
                            if (BattleEngine.currentArmy.sidelined[i]) {
                                noneFlagged = false;
                                break;
                            }
                        }
                        if (noneFlagged) {
                            // isFinished is raised only on the first start; later starts keep
                            // isPlayable and skip it.
                            if (!isPlayable) {
                                isFinished = true;
                                isPlayable = true;
                            }
                            // exitRequested is set on every start that gets past the sidelined
                            // check. This method never reads it.
                            exitRequested = true;
                        } else {
                            GameFlow.applyState(150);
                        }
                    } else {
                        // The first press stores activeIndex in euIndex. A press on a different
                        // row calls movePlayer(0, marked, current) and clears the mark, so marking
                        // row 3 and then pressing on row 7 passes 3 and 7. A press on the marked
                        // row just clears the mark.
                        if (euIndex == -1) {
                            euIndex = activeIndex;
                        } else if (euIndex != activeIndex) {
                            GameScreens.movePlayer(0, euIndex, activeIndex);
                            euIndex = -1;
                        } else if (euIndex == activeIndex) {
                            euIndex = -1;
                            changed = true;
                        }
                        changed = true;
                    }
                }
                // This test is euIndex > 0, so a mark on slot 0 is not cleared by this input.
                if (isKeyHeld(512) && euIndex > 0) {
                    euIndex = -1;
                    changed = true;
                    return;
                }
                break;
            }

            case 103:
                // This block only runs for gameMode2 1, 2, 4 and 8, the modes with a roster to
                // fill. The later block handles leaving the screen, grid movement and the pick
                // itself.
                if (gameMode2 == 1 || gameMode2 == 2 || gameMode2 == 4 || gameMode2 == 8) {
                    // Input 2048 works only when saveEnabled is off, lastAction is neither 0 nor
                    // 6, and gameMode2 is not 8. It toggles inAction between browsing the species
                    // grid and editing the roster, sets scrollPhase to 320, and previews the grid
                    // species on side 0.
                    if (isKeyHeld(2048) && !saveEnabled) {
                        if (lastAction != 0 && lastAction != 6 && gameMode2 != 8) {
                            changed = true;
                            inAction = !inAction;
                            scrollPhase = 320;
                            GameRenderer.mChain(0, tileMap[cameraX2][cursorCol], 0);
                            // Entering roster editing drops any held slot (dOIndex -1, isOver
                            // false) and resets the list window (cursorMode and cursorCount 0).
                            if (inAction) {
                                isOver = false;
                                dOIndex = -1;
                                // gameMode2 4 rosters start with the cursor on column 7, all others
                                // on column 0.
                                activeIndex = (gameMode2 == 4) ? 7 : 0;
                                cursorMode = 0;
                                cursorCount = 0;
                            }
                            GameScreens.syncSelection();
                        }
                    }

                    // Confirm is 8192, or 256 for lastAction 0, 6 and 11, or 256 for lastAction 1
                    // with saveEnabled. Those four lastAction cases settle the screen first. Every
                    // other value goes on to placing the team.
                    if (isKeyHeld(8192) || (isKeyHeld(256) && (lastAction == 1 && saveEnabled || lastAction == 0 || lastAction == 6 || lastAction == 11))) {
                        changed = true;

                        if (lastAction == 0) {
                            // lastAction is 0 on this path, so the test lastAction > 3 is false
                            // and the state is always 111. The roster is set up with 32 slots.
                            GameActions.setupRoster(false, 32);
                            GameFlow.applyState((lastAction > 3) ? 122 : 111);
                            return;
                        }

                        if (lastAction == 6) {
                            // The roster has 56 slots. Because lastAction is 6, the test
                            // lastAction > 3 && lastAction < 6 is false and the state is always
                            // 111.
                            GameActions.setupRoster(false, 56);
                            GameFlow.applyState(((lastAction > 3) && (lastAction < 6)) ? 122 : 111);
                            return;
                        }

                        if (lastAction == 1 && saveEnabled) {
                            // The roster is filled with 32 slots and side 0 is reloaded from the
                            // player's slot eaIndex. Because 1 is not above 3, the state is 111.
                            GameActions.setupRoster(false, 32);
                            GameRenderer.mChain(0, activeCards[eaIndex], 0);
                            GameFlow.applyState((lastAction > 3) ? 122 : 111);
                            return;
                        }

                        if (lastAction == 11)
                        {
                            // formationType comes from the grid column's block of 8. Columns 0..15
                            // give 0, 24 gives 3 - 1 = 2, and 40 gives 4. The round is reset to 0
                            // and pageSize is fixed at 32 before state 760.
                            dYIndex = 0;
                            formationType = (cursorCol / 8 == 0) ? 0 : cursorCol / 8 - 1;
                            pageSize = 32;
                            // There is no return here. The following test excludes lastAction 11, so
                            // control reaches the else branch, whose switch ignores lastAction 11.
                            GameFlow.applyState(760);
                        }

                        // While lastRow differs from pageSize, this confirm places the team
                        // through setupRoster(true, pageSize). Once they are equal, the else
                        // branch publishes the player's slot and opens the mode's schedule screen.
                        if ((lastRow != pageSize) && (lastAction != 11)) {
                            // place the picked species in a random slot first
                            if (lastRow == 0 && (inAction && !isOver)) {
                                int currentMode = lastAction;
                                // randomRange(0, pageSize - 1) picks the slot. That slot becomes
                                // the player's eaIndex and holds the held species dOIndex, and
                                // lastRow moves from 0 to 1.
                                eaIndex = GameRenderer.randomRange(0, pageSize - 1);
                                activeCards[eaIndex] = (short) dOIndex;
                                lastRow++;
                            }

                            GameActions.setupRoster(true, pageSize);
                            // Side 0 is reloaded from the player's slot and the held slot is
                            // cleared. inAction is set on, so the next update works in roster
                            // view.
                            GameRenderer.mChain(0, activeCards[eaIndex], 0);
                            dOIndex = -1;
                            if (!inAction) {
                                inAction = true;
                            }
                        } else {
                            // From here on gridCounts[0] holds the player's roster slot
                            // index, not a species id.
                            gridCounts[0] = eaIndex;
                            // lastAction 0..3, 6 and 7 go to 111, and 4 and 5 go to 122. Any other
                            // value, 11 among them, leaves the state as it is.
                            switch (lastAction) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    GameFlow.applyState(111);
                                    break;
                                case 4:
                                case 5:
                                    GameFlow.applyState(122);
                                    break;
                                case 6:
                                case 7:
                                    GameFlow.applyState(111);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // This block runs unless input 256 is held, or 8192 is held in gameMode2 0 or 5..8
                // or in gameMode 2 or 6. Those confirms are handled by the final else, which
                // places the pick.
                if (!isKeyHeld(256) && !(isKeyHeld(8192) && gameMode2 == 0)
                        && !(isKeyHeld(8192) && (gameMode2 == 5 || gameMode2 == 6 || gameMode2 == 7 || gameMode2 == 8 || gameMode == 2 || gameMode == 6)))
                {
                    // Input 4096 backs out. The first matching test in the chain below decides
                    // where the screen returns to.
                    if (isKeyHeld(4096))
                    {
                        changed = true;
                        if (gameMode2 == 5) {
                            pageNumber = 0;
                        }

                        if (firstSideOnly) {
                            GameFlow.applyState(101);
                        } else if (pickIndex > 0) {
                            pickIndex--;
                            // pickCells stores one (row, index) pair per pick, at [pick * 2] and
                            // [pick * 2 + 1]. Stepping back restores the previous pick's cell.
                            cameraX2 = pickCells[pickIndex << 1];
                            cursorCol = pickCells[(pickIndex << 1) | 1];
                            GameRenderer.mChain(pickIndex, tileMap[cameraX2][cursorCol], 0);
                        } else if (confirmFlag) {
                            GameFlow.applyState(137);
                        } else if (gameMode == 6 || gameMode == 2) {
                            if (gameMode == 6) {
                                GameFlow.applyState(621);
                            } else {
                                GameFlow.applyState(131);
                            }
                        } else if (gameMode2 == 5 && dYIndex != 0) {
                            // The scan covers all 121 slots, so when the species appears twice the
                            // later slot is kept. If it is not found, gridCounts[0] keeps its old
                            // value.
                            for (int i = 0; i < 121; i++) {
                                if (activeCards[i] == eaIndex) {
                                    gridCounts[0] = i;
                                }
                            }
                            GameFlow.applyState(141);
                        } else if (gameMode2 == 5) {
                            GameFlow.applyState(101);
                        } else if (gameMode2 == 7) {
                            // cellZ 364 returns to screen 364. Any other value returns to 367.
                            if (cellZ == 364) {
                                GameFlow.applyState(364);
                            } else {
                                GameFlow.applyState(367);
                            }
                        } else {
                            // With switchPending the target is chosen in this order: isCompleted
                            // goes to 301 after clearing the list mark, level 3 or more to 303,
                            // lastAction 9 to 506, level 2 to 305, and anything else to 300.
                            if (switchPending) {
                                if (isCompleted) {
                                    euIndex = -1;
                                    evIndex = 0;
                                    isCompleted = false;
                                    GameFlow.applyState(301);
                                    return;
                                } else if (level >= 3) {
                                    GameFlow.applyState(303);
                                    return;
                                } else if (lastAction == 9) {
                                    GameFlow.applyState(506);
                                    return;
                                } else if (level == 2) {
                                    GameFlow.applyState(305);
                                } else {
                                    GameFlow.applyState(300);
                                }
                            } else {
                                // Without switchPending, gameMode2 0 returns to 101 and every
                                // other mode to 102.
                                GameFlow.applyState((gameMode2 == 0) ? 101 : 102);
                            }
                        }
                    } else if (isKeyHeld(85))
                    {
                        // The whole navigation branch is skipped when switchPending, isHint,
                        // cursor column 88 and input 17 all hold at once.
                        if (!switchPending || !isHint || cursorCol != 88 || !isKeyHeld(17)) {
                            if (gameMode2 == 0 || lastAction == 0) {
                                GameScreens.syncSelection();
                            }

                            // With inAction the cursor moves over the roster layout chosen by
                            // lastAction. Without it, the cursor moves over the species grid
                            // tileMap.
                            if (inAction) {
                                // lastAction 4 and 5 use scrolling lists with a 4-row window. The
                                // other values use fixed columns of rows.
                                if (lastAction > 3 && lastAction < 6) {
                                    if (lastAction == 5) {
                                        // For lastAction 5, input 68 keeps activeIndex at 0. The
                                        // slot index activeIndex * rowLength + cursorCount
                                        // computed on confirm then equals cursorCount.
                                        if (isKeyHeld(68))
                                        {
                                            activeIndex = 0;
                                        }

                                        // cursorMode is the top of a 4-row visible window.
                                        // Moving up past it drags the window up, wrapping to the
                                        // last slot.
                                        if (isKeyHeld(1) && cursorMode == cursorCount) {
                                            // With a team of 6, pressing up on row 0 while the
                                            // window top is 0 moves the top to 5. The visible rows
                                            // then wrap round as 5, 0, 1, 2.
                                            if (--cursorMode < 0) {
                                                cursorMode = afValues[selectedMode] - 1;
                                            }
                                        } else if (isKeyHeld(16)
                                                && (cursorMode == cursorCount - 3 || cursorMode == afValues[selectedMode] + cursorCount - 3)
                                                && ++cursorMode > afValues[selectedMode] - 1) {
                                            // The window top follows the cursor down when the
                                            // cursor is on the last visible row, either directly
                                            // (top 2, row 5) or wrapped (top 5 in a team of 6, row
                                            // 2, since 6 + 2 - 3 = 5). Past the last slot the top
                                            // returns to 0.
                                            cursorMode = 0;
                                        }
                                        // cursorCount wraps over the team size of the current level.
                                        cursorCount = stepValue(1, 0x0010, cursorCount, afValues[selectedMode], true);
                                    } else {
                                        // lastAction 4 has two columns, and inputs 64 and 4 switch
                                        // activeIndex between 0 and 1.
                                        activeIndex = stepValue((0x0040), (0x0004), activeIndex, 2, true);

                                        if (isKeyHeld(68))
                                        {
                                            // Each of the two columns holds pageSize / 2 slots.
                                            // Switching columns keeps the row offset: with
                                            // pageSize 16, top 3 in column 0 becomes 11 in column
                                            // 1.
                                            cursorMode = activeIndex * (pageSize >> 1) + (cursorMode % (pageSize >> 1));
                                        }

                                        // This is the window drag used for lastAction 5, with
                                        // every value shifted by the column start activeIndex *
                                        // (pageSize / 2). With pageSize 16, column 1 covers 8..15,
                                        // and moving up past 8 sets cursorMode to 15.
                                        if (isKeyHeld(1) && cursorMode == cursorCount + activeIndex * (pageSize >> 1)) {
                                            if (--cursorMode < activeIndex * (pageSize >> 1)) {
                                                cursorMode = (activeIndex + 1) * (pageSize >> 1) - 1;
                                            }
                                        } else if (isKeyHeld(16) && (cursorMode == cursorCount + activeIndex * (pageSize >> 1) - 3
                                                || cursorMode == cursorCount + activeIndex * (pageSize >> 1) + 13)
                                                && ++cursorMode > (activeIndex + 1) * (pageSize >> 1) - 1) {
                                            cursorMode = activeIndex * (pageSize >> 1);
                                        }
                                        // The row wraps over pageSize / 2, so 16 slots give rows
                                        // 0..7 in each column.
                                        cursorCount = stepValue(1, 0x0010, cursorCount, (pageSize >> 1), true);
                                    }
                                } else {
                                    // The column count is 8 for lastAction 6 and above, and
                                    // pageSize / 4 otherwise. With 32 slots that gives 8 columns
                                    // of 4 rows. Unlike the row steps, this call passes false as
                                    // its last argument.
                                    activeIndex = stepValue((0x0040), (0x0004), activeIndex, (lastAction >= 6 ? 8 : (pageSize >> 2)), false);

                                    if (activeIndex == 7 && (lastAction >= 6)) {
                                        // With lastAction 6 and above, column 7 has 2 rows, column 0
                                        // has 8 and the rest have 7. Below lastAction 6, every column
                                        // has 4.
                                        cursorCount = stepValue(1, 0x0010, cursorCount, 2, true);
                                    } else if (activeIndex == 0) {
                                        cursorCount = stepValue(1, 0x0010, cursorCount, (lastAction >= 6 ? 8 : 4), true);
                                    } else {
                                        cursorCount = stepValue(1, 0x0010, cursorCount, (lastAction >= 6 ? 7 : 4), true);
                                    }
                                    // cursorMode = column * row length + how far the 4-row
                                    // window has scrolled. For lastAction 6, column 2 and row 5 give
                                    // 16 + 2 = 18.
                                    cursorMode = activeIndex * (lastAction >= 6 ? 8 : 4) + (cursorCount > 3 ? cursorCount - 3 : 0);
                                }
                            } else if (pickIndex < 2) {
                                // Grid browsing only runs for pickIndex 0 and 1. refp keeps the
                                // starting row so the empty-cell search can return to it.
                                changed = true;
                                int refp;
                                if (isKeyHeld(4)) {
                                    refp = cameraX2;
                                    // The index wraps inside [minCol, cameraY2]. The grid is
                                    // laid out in blocks of 8 cells.
                                    if (++cursorCol > cameraY2) {
                                        cursorCol = minCol;
                                    }

                                    // On level 0 of a hint switch, landing on 32 sets scrollRow to
                                    // 24. Since 32 % 8 == 0, the block jump below adds 8 and puts
                                    // the cursor back on 32.
                                    if (switchPending && level == 0 && isHint && cursorCol == 32) {
                                        scrollRow = 24;
                                    }

                                    // An empty cell, or crossing into the next block (index % 8 ==
                                    // 0), moves to the start of the next block of 8, wrapping back
                                    // to minCol.
                                    if ((tileMap[cameraX2][cursorCol] == -1) || (cursorCol % 8 == 0)) {
                                        // With minCol 0, cameraY2 31 and scrollRow 24, the jump
                                        // gives 32, which is past 31, so both scrollRow and the
                                        // cursor go back to 0.
                                        scrollRow += 8;
                                        if (scrollRow > cameraY2) {
                                            scrollRow = minCol;
                                        }
                                        cursorCol = scrollRow;
                                        GameFlow.updateTargetPiece();
                                    }

                                    // In the hint walkthrough, column 88 is always entered on row
                                    // 0.
                                    if (switchPending && level == 0 && isHint && cursorCol == 88) {
                                        cameraX2 = 0;
                                    }

                                    // While the cell is empty on this row, the search climbs
                                    // toward row 0. At row 0 it moves on to the next block of 8,
                                    // restores row refp, and tries again from that block's start.
                                    while (tileMap[cameraX2][cursorCol] == -1) {
                                        if (cameraX2 == 0) {
                                            scrollRow += 8;
                                            if (scrollRow > cameraY2) {
                                                scrollRow = minCol;
                                            }
                                            cameraX2 = refp;
                                        } else {
                                            cameraX2--;
                                        }
                                        cursorCol = scrollRow;
                                    }
                                } else if (isKeyHeld(0x0040)) {
                                    // The left step wraps from minCol to cameraY2.
                                    refp = cameraX2;
                                    if (--cursorCol < minCol) {
                                        cursorCol = cameraY2;
                                    }

                                    // In the hint walkthrough, column 88 is entered on row 0 with
                                    // its block start set to 88.
                                    if (switchPending && level == 0 && isHint && cursorCol == 88) {
                                        scrollRow = 88;
                                        cameraX2 = 0;
                                    }

                                    // Moving left out of a block (the new index ends in 7 modulo
                                    // 8), or onto an empty cell, goes to the previous block. Below
                                    // minCol it wraps to the last block, which starts at cameraY2
                                    // - 7; with 0..31 that is 24.
                                    if ((tileMap[cameraX2][cursorCol] == -1) || ((cursorCol + 1) % 8 == 0)) {
                                        scrollRow -= 8;
                                        if (scrollRow < minCol) {
                                            scrollRow = cameraY2 - 7;
                                        }
                                        cursorCol = scrollRow;
                                        while (tileMap[cameraX2][cursorCol] == -1) {
                                            if (cameraX2 == 0) {
                                                scrollRow -= 8;
                                                if (scrollRow < minCol) {
                                                    scrollRow = cameraY2 - 7;
                                                }
                                                cameraX2 = refp;
                                            } else {
                                                cameraX2--;
                                            }
                                            cursorCol = scrollRow;
                                        }

                                        // The cursor then goes to the last filled cell of the
                                        // block. wp counts the filled cells in
                                        // scrollRow..scrollRow + 7 on this row, so five filled
                                        // cells from 24 put the cursor on 28.
                                        int wp = 0;
                                        for (int x1 = 0; x1 < 8; x1++) {
                                            if (tileMap[cameraX2][scrollRow + x1] != -1) {
                                                wp++;
                                            }
                                        }
                                        cursorCol = scrollRow + wp - 1;
                                        GameFlow.updateTargetPiece();
                                    }
                                } else if (isKeyHeld(0x0001)) {
                                    // Vertical moves stay within the 4-row group starting at
                                    // firstRow and wrap over its filled rows. With 3 filled
                                    // rows and firstRow 0, moving up from row 0 lands on row 2.
                                    int wp = 0;
                                    for (int x1 = 0; x1 < 4; x1++) {
                                        if (tileMap[firstRow + x1][cursorCol] != -1) {
                                            wp++;
                                        }
                                    }

                                    // Moving up from firstRow wraps to the last filled row of the
                                    // 4-row group, firstRow + wp - 1.
                                    cameraX2 -= 1;
                                    if (cameraX2 - firstRow < 0) {
                                        cameraX2 = firstRow + wp - 1;
                                    }
                                } else if (isKeyHeld(0x0010)) {
                                    int wp = 0;
                                    for (int x1 = 0; x1 < 4; x1++) {
                                        if (tileMap[firstRow + x1][cursorCol] != -1) {
                                            wp++;
                                        }
                                    }

                                    // Moving down past the last filled row, firstRow + wp - 1,
                                    // wraps back to firstRow.
                                    cameraX2 += 1;
                                    if (cameraX2 - firstRow > wp - 1) {
                                        cameraX2 = firstRow;
                                    }
                                }

                                // Every grid move previews and records the species under the
                                // cursor. It goes on side 1 during the second pick of a completed
                                // switch, on side 0 when only side 0 picks, and otherwise on side
                                // pickIndex, which is also passed as the third argument.
                                if (switchPending && isCompleted) {
                                    GameRenderer.mChain(1, tileMap[cameraX2][cursorCol], 0);
                                    gridCounts[1] = tileMap[cameraX2][cursorCol];
                                }
                                else if (firstSideOnly) {
                                    GameRenderer.mChain(0, tileMap[cameraX2][cursorCol], 0);
                                    gridCounts[0] = tileMap[cameraX2][cursorCol];
                                }
                                else {
                                    GameRenderer.mChain(pickIndex, tileMap[cameraX2][cursorCol], pickIndex);
                                    gridCounts[pickIndex] = tileMap[cameraX2][cursorCol];
                                }
                            }

                        }
                    } else if (isKeyHeld(0x0082))
                    {
                        // Input 0x0082 pages by blocks of 8 and needs more than one block, since
                        // cameraY2 - minCol must exceed 7. A range of 0..7 leaves the cursor where
                        // it is.
                        if (gameMode2 == 0 || lastAction == 0) {
                            GameScreens.syncSelection();
                        }

                        if (pickIndex < 2) {
                            if (cameraY2 - minCol > 7) {
                                changed = true;

                                // Input 2 goes to the next block on row 0, skipping any block
                                // whose row-0 cell is empty and wrapping to minCol.
                                if (isKeyHeld(2)) {
                                    cursorCol = scrollRow + 8;
                                    if (cursorCol > cameraY2) {
                                        cursorCol = minCol;
                                    }
                                    cameraX2 = 0;
                                    while (tileMap[cameraX2][cursorCol] == -1) {
                                        cursorCol += 8;
                                        if (cursorCol > cameraY2) {
                                            cursorCol = minCol;
                                        }
                                    }
                                } else if (isKeyHeld(128)) {
                                    // Input 128 goes to the previous block. On level 0 of a hint
                                    // switch it first remaps 32 to 88 and 112 to 116, then it
                                    // wraps below minCol and skips back over blocks that are empty
                                    // on row 0.
                                    cursorCol = scrollRow - 8;

                                    if (switchPending && level == 0 && isHint) {
                                        if (cursorCol == 32) {
                                            cursorCol = 88;
                                        } else if (cursorCol == 112) {
                                            cursorCol = 116;
                                        }
                                    }

                                    if (cursorCol < minCol) {
                                        cursorCol = cameraY2 - 7;
                                    }
                                    cameraX2 = 0;
                                    while (tileMap[cameraX2][cursorCol] == -1) {
                                        cursorCol -= 8;
                                        if (cursorCol < minCol) {
                                            cursorCol = cameraY2 - 7;
                                        }
                                    }
                                }

                                // The new block start and row become scrollRow and firstRow, which
                                // the single-step moves above use as their block and vertical
                                // group.
                                firstRow = cameraX2;
                                scrollRow = cursorCol;
                                GameFlow.updateTargetPiece();

                                // The preview works as after a single step, except that side 1 is
                                // chosen on isCompleted alone, without switchPending.
                                if (isCompleted)
                                {
                                    GameRenderer.mChain(1, tileMap[cameraX2][cursorCol], 0);
                                    gridCounts[1] = tileMap[cameraX2][cursorCol];
                                }
                                else if (firstSideOnly) {
                                    GameRenderer.mChain(0, tileMap[cameraX2][cursorCol], 0);
                                    gridCounts[0] = tileMap[cameraX2][cursorCol];
                                }
                                else {
                                    GameRenderer.mChain(pickIndex, tileMap[cameraX2][cursorCol], pickIndex);
                                    gridCounts[pickIndex] = tileMap[cameraX2][cursorCol];
                                }
                            }
                        }
                    }
                } else {
                    // This is the pick branch, reached by input 256 or by the 8192 cases listed in
                    // the test above.
                    int rowLength;
                    // For x from 1 to 6 this empties slots 15, 23, 31, 39, 47 and 55: index 7 of
                    // each group of 8 from the second group on.
                    if (gameMode2 == 4) {
                        for (int x = 1; x < 7; x++) {
                            activeCards[7 + (x << 3)] = -1;
                        }
                    }

                    changed = true;

                    if (gameMode2 == 5) {
                        pageNumber = 0;
                    }

                    // When only side 0 picks and isLocked is false for the species under the
                    // cursor, a quick match is set up straight away: default slot limits (style 2,
                    // biases 5 and 5), strategies 0, counters reset, then state 6.
                    if (firstSideOnly && !GameActions.isLocked(tileMap[cameraX2][cursorCol])) {
                        firstSideOnly = true;
                        GameRenderer.updateColors();

                        gameMode = 0;

                        GameRenderer.initSlotArrays(0);
                        GameRenderer.initSlotArrays(1);

                        counterM = 0;
                        counterN = 1;
                        counterO = 1;

                        counterP = 0;
                        counterV = 0;
                        isReady = true;

                        selectedKind = 0;

                        lineCount = 6;
                        matchValue = 0;
                        recordStep = 0;

                        slotLimitsA[0] = slotLimitsA[1] = 2;
                        slotLimitsC[0] = slotLimitsC[1] = 5;
                        slotLimitsB[0] = slotLimitsB[1] = 5;
                        BattleEngine.strategies[0] = BattleEngine.strategies[1] = 0;

                        GameScreens.setState(6);
                    } else if (gameMode2 == 1 || gameMode2 == 2 || gameMode2 == 4)
                    {
                        // Row length per lastAction matches the layouts used by navigation above: 4,
                        // half the team, the team size for the level, or 8.
                        if (lastAction <= 3) {
                            rowLength = 4;
                        } else if (lastAction < 5) {
                            rowLength = pageSize >> 1;
                        } else if (lastAction == 5) {
                            rowLength = afValues[selectedMode];
                        } else {
                            rowLength = 8;
                        }

                        if (inAction) {
                            // In roster editing, the first confirm holds the slot under the cursor
                            // in dOIndex. The next confirm passes that slot's species and the
                            // target slot to assignSlot. Column 2, row 1 with rowLength 4 is slot
                            // 2 * 4 + 1 = 9.
                            if (dOIndex == -1) {
                                dOIndex = activeIndex * (rowLength) + cursorCount;
                                isOver = true;
                            } else {
                                GameActions.assignSlot(activeCards[dOIndex], (short) (activeIndex * (rowLength) + cursorCount));
                            }
                        } else {
                            // From the grid, confirm switches into roster editing. The species
                            // under the cursor is held in dOIndex and assigned to the first empty
                            // slot.
                            inAction = true;
                            dOIndex = tileMap[cameraX2][cursorCol];

                            if (gameMode2 == 4) {
                                activeIndex = 7;
                            } else {
                                activeIndex = 0;
                            }

                            isOver = false;
                            // find the first empty roster slot
                            int xPos;
                            // This finds the first empty (-1) slot. When there is none, xPos
                            // equals pageSize and nothing is assigned.
                            for (xPos = 0; xPos < pageSize; xPos++) {
                                if (activeCards[xPos] == -1) {
                                    break;
                                }
                            }

                            if (xPos != pageSize) {
                                GameActions.assignSlot((short) dOIndex, (short) xPos);
                                // The roster cursor follows the placed slot: slot 9 with rowLength
                                // 4 gives column 2, row 1. For rows longer than 4 the window top
                                // moves to that row as well.
                                activeIndex = xPos / rowLength;
                                cursorCount = xPos % rowLength;

                                if (rowLength > 4) {
                                    cursorMode = cursorCount;
                                }
                            }
                        }

                        GameRenderer.loadDisplayNames();
                    } else if (switchPending && isHint && cursorCol == 88) {
                        // At hint cell 88 in a switch, a pick before completion clears side 0's
                        // pick and goes to 301. After completion it only shows string 117.
                        if (!isCompleted)
                        {
                            gridCounts[0] = -1;
                            pulseOffset = 0;
                            GameRenderer.loadPage(0);
                            dTIndex = -1;
                            GameFlow.applyState(301);
                            return;
                        } else {
                            dialogMessage = getStringAt(117);
                        }
                    } else if (!GameActions.isLocked(tileMap[cameraX2][cursorCol])) {
                        // The chosen cell is stored in this pick's pair of pickCells, so backing
                        // out with 4096 can return the cursor to it.
                        pickCells[(pickIndex << 1)] = cameraX2;
                        pickCells[(pickIndex << 1) | 1] = cursorCol;

                        if (switchPending && isCompleted) {
                            gridCounts[1] = tileMap[cameraX2][cursorCol];
                        } else {
                            gridCounts[pickIndex] = tileMap[cameraX2][cursorCol];
                        }

                        if (pickIndex == 0) {
                            // A cursor move loads the squad it lands on; a team picked where the
                            // cursor started is loaded here (the editor's second pick is side 1).
                            if (gameMode != 2 && gameMode != 6 && (switchPending ? !isCompleted : gameMode2 != 5)) {
                                GameRenderer.mChain(0, gridCounts[0], 0);
                            }
                            // In plain two-side play (gameMode2 not 5, gameMode not 2 or 6, no
                            // switch), the first pick moves straight on to the second, and outside
                            // gameMode2 7 the cursor is placed on a neighbouring cell.
                            if (gameMode2 != 5 && gameMode != 2 && gameMode != 6 && !switchPending) {
                                pickIndex++;

                                // The neighbour is the next cell if that cell is filled and the
                                // cursor is not on the last index of its block. Otherwise, from a
                                // block start it goes to the next block on row 0, or to the last
                                // cell of the block one row up; in any other case it goes one cell
                                // left. At 16 on row 2 with 17 empty, the cursor goes to 23 on row
                                // 1.
                                if (gameMode2 != 7) {
                                    if ((tileMap[cameraX2][(cursorCol + 1) % ((cameraY2 - minCol) + 1) + minCol] != -1) && (cursorCol % 8 != (8) - 1)) {
                                        cursorCol++;
                                    } else if (cursorCol % 8 == 0) {
                                        if (cameraX2 == 0) {
                                            cursorCol += 8;
                                        } else {
                                            cursorCol += (8) - 1;
                                            cameraX2--;
                                        }
                                    } else {
                                        cursorCol--;
                                    }

                                    // These checks keep the moved index inside [minCol,
                                    // cameraY2].
                                    if (cursorCol > cameraY2) {
                                        cursorCol = minCol;
                                    }
                                    if (cursorCol < minCol) {
                                        cursorCol = cameraY2;
                                    }

                                    // scrollRow is rounded down to a multiple of 8, so index 21
                                    // gives 16.
                                    scrollRow = ((cursorCol / 8) << 3);
                                    // Slots 2 and 3 of pickCells hold the second pick.
                                    pickCells[2] = cameraX2;
                                    pickCells[3] = cursorCol;
                                    gridCounts[1] = tileMap[cameraX2][cursorCol];

                                    GameRenderer.mChain(pickIndex, gridCounts[1], 1);
                                }
                            }

                            // These modes finish on the first pick instead of taking a second: a
                            // non-zero gameMode2 with lastAction other than 0, gameMode 2 or 6, or
                            // a pending switch.
                            if ((gameMode2 != 0 && lastAction != 0) || gameMode == 2 || gameMode == 6 || switchPending)
                            {
                                if (gameMode != 2 && gameMode != 6) {
                                    if (switchPending) {
                                        // dTIndex keeps the block start of the chosen cell, which
                                        // is 16 for column 21. dUIndex and edIndex keep its row
                                        // and column.
                                        dTIndex = (((cursorCol / 8) << 3));
                                        dUIndex = cameraX2;
                                        edIndex = cursorCol;
                                        // The switch level chooses the follow-up: level 1 caches
                                        // the record ids before 302, and level 2 goes to 306.
                                        if (level == 1) {
                                            GameRenderer.cacheRecordIds();
                                            GameFlow.applyState(302);
                                            return;
                                        } else if (level == 2) {
                                            GameFlow.applyState(306);
                                            return;
                                        } else if (level == 3) {
                                            // Levels 3 and 4 open name editing. The buffer is
                                            // seeded with unitNames[0] or with the picked species'
                                            // name, and cursorPos is placed after its last
                                            // character.
                                            inputBuffer = new StringBuffer(unitNames[0]);
                                            playerName = unitNames[0];
                                            cursorPos = inputBuffer.toString().length();
                                            isDirty = true;
                                            isReleased = false;
                                            GameRenderer.clearInputArrays();
                                            return;
                                        } else if (level == 4) {
                                            inputBuffer = new StringBuffer(unitNames[gridCounts[0]]);
                                            playerName = unitNames[gridCounts[0]];
                                            cursorPos = inputBuffer.toString().length();
                                            isDirty = true;
                                            isReleased = false;
                                            GameRenderer.clearInputArrays();
                                            return;
                                        } else if (level == 5) {
                                            GameFlow.applyState(301);
                                            isReleased = false;
                                            return;
                                        } else if (!isCompleted) {
                                            // lastAction 9 loads side 1 from bShorts[eShort] and
                                            // moves on to 301 only when validateInput(2, euIndex)
                                            // accepts. Otherwise statusText is shown and the
                                            // screen stays.
                                            if (lastAction == 9) {
                                                GameRenderer.mChain(1, bShorts[eShort], 0);
                                                if (GameRenderer.validateInput(2, euIndex)) {
                                                    GameFlow.applyState(301);
                                                    return;
                                                }
                                                dialogMessage = statusText;
                                                return;
                                            }
                                            GameFlow.applyState(301);
                                        } else {
                                            // After completion, an accepted validateInput shows
                                            // string 104 as an error and a rejected one shows
                                            // statusText. In neither case does the screen change.
                                            if (GameRenderer.validateInput(2, euIndex)) {
                                                errorMessage = getStringAt(104);
                                                return;
                                            }

                                            dialogMessage = statusText;
                                            return;

                                        }
                                    } else {
                                        // Past round 0, the picked species is looked up in the
                                        // roster as in the back path, with the last match winning.
                                        // At round 0 a season starts. Progress is then saved under
                                        // cl_sav plus lastAction.
                                        if (gameMode2 == 5) {
                                            if (dYIndex != 0) {
                                                eaIndex = tileMap[cameraX2][cursorCol];

                                                for (int x = 0; x < 121; x++) {
                                                    if (activeCards[x] == eaIndex) {
                                                        gridCounts[0] = x;
                                                    }
                                                }
                                            } else {
                                                GameActions.startTeamSeason();
                                            }

                                            GameActions.saveTeamProgress(true, "cl_sav" + lastAction);
                                            GameFlow.applyState(141);
                                        } else if (gameMode2 == 6) {

                                            if (dYIndex != 0) {
                                                eaIndex = tileMap[cameraX2][cursorCol];

                                                for (int x = 0; x < 121; x++) {
                                                    if (activeCards[x] == eaIndex) {
                                                        gridCounts[0] = x;
                                                    }
                                                }
                                            } else {
                                                // A new festival uses akBytes as its round table.
                                                // The starting eSIndex comes from the side-0 team's
                                                // average stat score.
                                                isFilled = false;
                                                alBytes = akBytes;

                                                GameActions.generateFestival();
                                                GameActions.copyFestival();

                                                // The score is scaled by 11/100 and capped at 10,
                                                // then multiplied by 50. A score of 80 gives 880 /
                                                // 100 = 8 and eSIndex 400; any score of 91 or more
                                                // gives 10 and 500.
                                                int score = GameRenderer.averageStatScore(0);
                                                score = (score * 11) / 100;
                                                if (score > 10) {
                                                    score = 10;
                                                }
                                                eSIndex = (score * 50);
                                            }
                                            if (isShown) {
                                                GameActions.saveFestivalProgress(true, "cl_sav" + lastAction);
                                            }
                                            pickIndex = 0;
                                            GameFlow.applyState(508);
                                        } else if (gameMode2 == 7) {
                                            pickIndex = 0;
                                            // gameMode2 7 only continues in editMode 1 or 2.
                                            // Otherwise it shows string 120 when the pick equals
                                            // mData[22] read as an unsigned byte, and string 253
                                            // when it does not.
                                            if (editMode == 1 || editMode == 2) {
                                                GameRenderer.mChain(0, gridCounts[0], 0);
                                                GameFlow.applyState(301);
                                            } else if (gridCounts[0] == (mData[22] & 0xFF)) {
                                                dialogMessage = getStringAt(120);
                                            }
                                            else {
                                                errorMessage = getStringAt(253);
                                            }
                                        }
                                    }
                                } else {
                                    // gameMode 2 and 6 start at once: side 0 is loaded, then state
                                    // 6 is set and colours are updated.
                                    GameRenderer.mChain(0, gridCounts[0], 0);
                                    GameRenderer.randomRange(0, 1);
                                    GameScreens.setState(6);
                                    GameRenderer.updateColors();
                                }
                            } else {
                                GameScreens.syncSelection();
                            }
                        } else if (gameMode2 != 5 && gameMode2 != 6) {
                            // For the second pick in plain play, cellIndex starts at 1, which
                            // screen 104 reads as variant 0 for side 0 and variant 1 for side 1.
                            // When pData[0] equals pData[1], cellIndex is 0 and side 1 is reloaded
                            // with variant 0.
                            cellIndex = 1;
                            if (pData[0] == pData[1]) {
                                cellIndex = 0;
                                GameRenderer.mChain(1, gridCounts[1], 0);
                            }

                            GameRenderer.updateColors();
                            GameFlow.applyState(104);
                        }
                    }
                }
                break;

            case 104:
                // Input 8448 accepts the match-up. The target depends on confirmFlag and
                // gameMode2, and the strategy and slot resets below apply in every case.
                if (isKeyHeld(8448)) {
                    GameRenderer.updateColors();
                    if (confirmFlag) {
                        gameMode = 0;
                        GameRenderer.randomRange(0, 1);
                        GameScreens.setState(6);
                    } else if (gameMode2 == 0) {
                        GameFlow.applyState(102);
                    } else {
                        // These defaults are the same pair that style 2 selects on screen 105:
                        // biases 5 and 5.
                        slotLimitsA[0] = slotLimitsA[1] = 2;
                        slotLimitsC[0] = slotLimitsC[1] = 5;
                        slotLimitsB[0] = slotLimitsB[1] = 5;
                        GameFlow.applyState(105);
                    }
                    // Both sides' strategies and slot arrays are reset whichever screen comes
                    // next.
                    BattleEngine.strategies[0] = BattleEngine.strategies[1] = 0;
                    GameRenderer.initSlotArrays(0);
                    GameRenderer.initSlotArrays(1);
                    // In gameMode2 7 with isSaving, the AI level and substitution plan are set up
                    // before the next screen.
                    if (gameMode2 == 7 && isSaving) {
                        GameRenderer.updateAiLevel();
                        GameRenderer.initSubstitutionPlan();
                        return;
                    }
                    break;
                }
                if (isKeyHeld(4096)) {
                    // Backing out in gameMode2 0 resets dRIndex and returns to team picking.
                    if (gameMode2 == 0) {
                        dRIndex = 0;
                        GameFlow.applyState(103);
                        return;
                    }
                    if (gameMode2 == 5) {
                        // The round steps back, and at 0 or below it becomes 0 when recordCount is
                        // 0. Otherwise it becomes 121 with one record fewer: round 1 with
                        // recordCount 2 gives 121 and 1.
                        if (--dYIndex <= 0) {
                            if (recordCount == 0) {
                                dYIndex = 0;
                            } else {
                                dYIndex = 121;
                                recordCount--;
                            }
                        }
                        GameFlow.applyState(141);
                        return;
                    }
                    GameFlow.applyState(139);
                    return;
                }
                // Input 68 moves cellIndex down with 64 and up otherwise, wrapped over 0..3. Both
                // sides are then reloaded with their new variants.
                if (isKeyHeld(68)) {
                    int variant;
                    if (isKeyHeld(64)) {
                        variant = cellIndex - 1;
                        cellIndex = variant;
                    } else {
                        variant = cellIndex + 1;
                        cellIndex = variant;
                    }
                    cellIndex = GameScreens.wrapIndex(variant, 4);
                    // cellIndex 0..3 packs two bits: / 2 gives side 0's variant and % 2 gives
                    // side 1's. Variant 3 gives 1 and 1, and variant 2 gives 1 and 0.
                    GameRenderer.mChain(0, gameMode2 == 0 ? gridCounts[0] : (int) activeCards[gridCounts[0]], cellIndex / 2);
                    GameRenderer.mChain(1, gameMode2 == 0 ? gridCounts[1] : (int) activeCards[gridCounts[1]], cellIndex % 2);
                    return;
                }
                break;

            case 105:
                if (isKeyHeld(2048)) {
                    // Input 2048 toggles isAwake. Any other input on the same update is still
                    // handled below.
                    isAwake = !isAwake;
                }

                BattleEngine homeTeam = BattleEngine.currentArmy;

                // Input 12544 leaves the setup screen, first fixing lineShift from the style.
                // Style 2 gives 0. Style 1 sets bias 7, giving (7 - 5) * 2 = 4, and style 4 sets
                // bias 0, giving -10.
                if (isKeyHeld(12544)) {
                    if (slotLimitsA[0] == 2) {
                        homeTeam.lineShift = 0;
                    } else {
                        // lineShift = (slotLimitsC - 5) * 2, which spans -10..10 for biases 0..10.
                        // Style 2 forces 0.
                        homeTeam.lineShift = (slotLimitsC[0] - 5) << 1;
                    }

                    // Input 8448 outside busy play opens list 51 with musicOn set. In gameMode2 7
                    // it also shows string 1071 once fhIndex reaches 3, and string 1072 before
                    // that.
                    if (isKeyHeld(8448) && !busyFlag)
                    {
                        if (gameMode2 == 7) {
                            if (fhIndex >= 3) {
                                dialogMessage = getStringAt(1071);
                            } else {
                                dialogMessage = getStringAt(1072);
                            }
                        }

                        GameFlow.applyState((busyFlag) ? 3 : 51);
                        if (!busyFlag) {
                            musicOn = true;
                        }
                    } else if (isKeyHeld(0x1000)) {
                        // Back returns to 3 during play, to 145 in gameMode2 0, and to 104
                        // otherwise.
                        if (busyFlag)
                        {
                            GameFlow.applyState(3);
                        } else if (gameMode2 == 0) {
                            GameFlow.applyState(145);
                        } else {
                            GameFlow.applyState(104);
                        }
                    }
                }

                // Row 0 chooses the formation. Input 68 steps aeValues[0] (up with 4, down
                // otherwise), wraps it over eWIndex formations, and loads it into the current
                // army. gameMode2 7 keeps the formation fixed.
                if (activeIndex == 0) {
                    if (isKeyHeld(68) && gameMode2 != 7) {
                        if (isKeyHeld(4)) {
                            aeValues[0]++;
                        } else {
                            aeValues[0]--;
                        }

                        aeValues[0] = GameScreens.wrapIndex(aeValues[0], eWIndex);
                        homeTeam.loadFormation(aeValues[0]);
                        changed = true;
                    }
                } else if (activeIndex == 1) {
                    // Row 1 chooses the style 0..4, and each style fixes the two biases so that
                    // they add up to 10: 4 gives 0 and 10, 3 gives 3 and 7, 2 gives 5 and 5, 1
                    // gives 7 and 3, 0 gives 10 and 0.
                    slotLimitsA[0] = stepValueAndUpdate((0x0040), (0x0004), slotLimitsA[0], 5, true, false);

                    if (slotLimitsA[0] == 4) {
                        slotLimitsC[0] = 0;
                        slotLimitsB[0] = 10;
                    } else if (slotLimitsA[0] == 3) {
                        slotLimitsC[0] = 3;
                        slotLimitsB[0] = 7;
                    } else if (slotLimitsA[0] == 2) {
                        slotLimitsC[0] = 5;
                        slotLimitsB[0] = 5;
                    } else if (slotLimitsA[0] == 1) {
                        slotLimitsC[0] = 7;
                        slotLimitsB[0] = 3;
                    } else if (slotLimitsA[0] == 0) {
                        slotLimitsC[0] = 10;
                        slotLimitsB[0] = 0;
                    }
                } else if (activeIndex == 2) {
                    // Row 2 steps strategy 0 by one and wraps over 0..4: up from 4 gives 0 and
                    // down from 0 gives 4. gameMode2 7 ignores inputs 4 and 64 here.
                    if (isKeyHeld(4) && gameMode2 != 7) {
                        BattleEngine.strategies[0]++;
                    } else if (isKeyHeld(64) && gameMode2 != 7) {
                        BattleEngine.strategies[0]--;
                    }

                    if (BattleEngine.strategies[0] < 0) {
                        BattleEngine.strategies[0] = 4;
                    } else if (BattleEngine.strategies[0] > 4) {
                        BattleEngine.strategies[0] = 0;
                    }
                }

                // In gameMode2 7 the cursor row here does not move.
                if (gameMode2 != 7) {
                    // Inputs 1 and 16 move between rows 0..2.
                    activeIndex = stepValueAndUpdate(1, 0x0010, activeIndex, 3, true, false);
                    return;
                }
                break;

            case 106:
                // Input 8448 closes the match result. A set isSoundOn takes this press and leaves
                // the screen as it is.
                if (isKeyHeld(8448)) {
                    drawLines = false;
                    // isSoundOn consumes exactly one confirm without leaving the screen.
                    if (isSoundOn) {
                        isSoundOn = false;
                        return;
                    }
                    drawSplit = false;
                    eiIndex = 0;

                    // isRotating flips the active side and both armies' facing, sets state 4,
                    // passes action 2 to handleAction, and swaps sides. It returns before any
                    // result is recorded.
                    if (isRotating)
                    {
                        BattleEngine.activeSide = 1 - BattleEngine.activeSide;
                        BattleEngine.currentArmy.facingLeft = !BattleEngine.currentArmy.facingLeft;
                        BattleEngine.active.facingLeft = !BattleEngine.active.facingLeft;
                        GameScreens.setState(4);
                        BattleEngine.handleAction(2, BattleEngine.activeSide, 0, 0);
                        GameActions.swapSides();
                        isRotating = false;
                        return;
                    }

                    // In gameMode2 0 the result goes to resultCounts at three bytes per species:
                    // win, draw and loss. The higher actionCount wins.
                    if (gameMode2 == 0) {
                        GameFlow.applyState(101);

                        // win, draw and loss counters per species, capped at 255
                        if (BattleEngine.currentArmy.actionCount > BattleEngine.active.actionCount) {
                            // Masking with 0xFF reads the byte as 0..255, so the count stops at
                            // 255 instead of going past the largest unsigned byte value.
                            if ((resultCounts[3 * gridCounts[0]] & 0xFF) < 255) {
                                resultCounts[3 * gridCounts[0]]++;
                            }
                        } else if (BattleEngine.currentArmy.actionCount == BattleEngine.active.actionCount) {
                            if ((resultCounts[3 * gridCounts[0] + 1] & 0xFF) < 255) {
                                resultCounts[3 * gridCounts[0] + 1]++;
                            }
                        } else if ((resultCounts[3 * gridCounts[0] + 2] & 0xFF) < 255) {
                            resultCounts[3 * gridCounts[0] + 2]++;
                        }
                    } else if (gameMode2 == 5)
                    {
                        // A win adds (3 + own count) * 2 * (recordCount + 2), and a draw adds (2 +
                        // own count) * (recordCount + 2). A 2-1 win with recordCount 0 adds 5 * 2
                        // * 2 = 20. A loss adds nothing.
                        if (BattleEngine.currentArmy.actionCount > BattleEngine.active.actionCount) {
                            efIndex += ((3 + (BattleEngine.currentArmy.actionCount)) << 1) * ((recordCount) + 2);
                        } else if (BattleEngine.currentArmy.actionCount == BattleEngine.active.actionCount) {
                            efIndex += ((2 + (BattleEngine.currentArmy.actionCount)) * ((recordCount) + 2));
                        }

                        // efIndex is capped at 16777000 after each addition.
                        if (efIndex > 16777000) {
                            efIndex = 16777000;
                        }
                    } else {
                        if (BattleEngine.currentArmy.actionCount > BattleEngine.active.actionCount) {
                            // Outcome 3 is a win, 2 a draw and 1 a loss. 3 - eEIndex gives
                            // offsets 0, 1 and 2, matching the win/draw/loss layout of
                            // resultCounts.
                            eEIndex = 3;
                        } else if (BattleEngine.currentArmy.actionCount == BattleEngine.active.actionCount) {
                            eEIndex = 2;
                        } else {
                            eEIndex = 1;
                        }

                        // statTable2 is created on first use as 4 rows of 10.
                        if (statTable2 == null) {
                            statTable2 = new byte[4][10];
                        }

                        for (int i = 0; i < 10; i++) {
                            if ((gameMode2 != 6) && (gameMode2 != 7)) {
                                if (dYIndex == 0) {
                                    // Round 0 sets row 0 to -100, 0 or 100 from randomRange(-1,
                                    // 1). Later rounds keep a running average, (new * 100 + old *
                                    // rounds) / (rounds + 1): old 50, new 100 at round 1 gives
                                    // (100 + 50) / 2 = 75.
                                    statTable2[0][i] = (byte) (GameRenderer.randomRange(-1, 1) * 100);
                                } else {
                                    byte tmpmod = (byte) (GameRenderer.randomRange(-1, 1));
                                    statTable2[0][i] = (byte) (((((int) tmpmod) * 100) + (((int) statTable2[0][i]) * dYIndex)) / (dYIndex + 1));
                                }
                            } else {

                                // Modes 6 and 7 average into row alBytes[2 * (round - 1)] + 1,
                                // weighted by the next byte. The update is skipped in mode 7 when
                                // that weight exceeds 6 and recordTicks is 1.
                                if (!((gameMode2 == 7) && (alBytes[(2 * (dYIndex - 1)) + 1] > 6) && (recordTicks == 1))) {
                                    byte tmpmod = (byte) (GameRenderer.randomRange(-1, 1));
                                    statTable2[alBytes[(2 * (dYIndex - 1))] + 1][i] = (byte) (((((int) tmpmod) * 100) + (((int) statTable2[alBytes[(2 * (dYIndex - 1))] + 1][i]) * alBytes[(2 * (dYIndex - 1)) + 1])) / (alBytes[(2 * (dYIndex - 1)) + 1] + 1));
                                }
                            }
                        }

                        // Here the record row comes from the species id stored in roster, not from
                        // the slot index, because gridCounts holds slot indices in these
                        // modes.
                        if ((resultCounts[(activeCards[gridCounts[0]] * 3) + (3 - eEIndex)] & 0xFF) < 255) {
                            resultCounts[(activeCards[gridCounts[0]] * 3) + (3 - eEIndex)]++;
                        }

                        // gameMode2 1 adds the prize and keeps both match counts in counterK and
                        // counterL before the round advances.
                        if (gameMode2 == 1) {
                            GameActions.addPrize();

                            counterK = BattleEngine.currentArmy.actionCount;
                            counterL = BattleEngine.active.actionCount;

                            if (lastAction == 3) {
                                // lastAction 3 has two legs in its knockout rounds. needsRefresh toggles
                                // per leg, and a second leg at round 0 jumps to round 3.
                                if ((dYIndex == 0) && (needsRefresh)) {
                                    dYIndex += 3;
                                    needsRefresh = false;
                                } else if ((dYIndex == 2) || ((dYIndex < 2) && (dYIndex >= 0) && (needsRefresh))) {
                                    // Legs for lastAction 3: round 2 on a first leg sets
                                    // needsRefresh and keeps round 2. On a second leg it drops to
                                    // 1, then 0, and round 0 on a second leg jumps to 3. Rounds
                                    // 3..5 set needsRefresh on a first leg, and anything else
                                    // steps the round and clears it.
                                    if (needsRefresh) {
                                        dYIndex--;
                                    }

                                    needsRefresh = true;
                                } else if ((dYIndex > 2) && (dYIndex < 6) && (!needsRefresh)) {
                                    needsRefresh = true;
                                } else {
                                    dYIndex++;
                                    needsRefresh = false;
                                }
                            } else {
                                dYIndex++;
                            }

                            // When modeSubtype is 1, round 3 is skipped.
                            if ((dYIndex == 3) && (modeSubtype == 1)) {
                                dYIndex++;
                            }
                        } else if (gameMode2 == 4) {
                            // gameMode2 4 adds its prize and always steps the round by one.
                            GameActions.addAdventurePrize();
                            dYIndex++;

                        } else if ((gameMode2 == 6) || (gameMode2 == 7)) {
                            // Mode 7 keeps a copy of the first 21 bytes of mData in editRecord
                            // before progress is accumulated.
                            if (gameMode2 == 7) {
                                editRecord = new byte[21];
                                System.arraycopy(mData, 0, editRecord, 0, 21);
                                GameRenderer.accumulateProgress();
                            }

                            // The kind of the round just played chooses how results are collected.
                            // Kind 0 is read from alBytes; kinds 1..3 are read from defaultTable.
                            if (alBytes[((dYIndex - 1) << 1)] == 0) {
                                GameActions.collectRound();
                                cardTilesA = cardTiles;

                                if (gameMode2 == 7) {
                                    if (fiIndex == 0) {
                                        GameActions.adjustDifficulty();
                                    }
                                    GameActions.advanceJukebox();
                                    // In mode 7, even rounds re-choose the stats, set every
                                    // wIndices entry to -1, and reset faIndex and fbIndex.
                                    if (dYIndex % 2 == 0) {
                                        GameActions.chooseStats();

                                        for (int g = 0; g < wIndices.length; g++) {
                                            wIndices[g] = -1;
                                        }

                                        faIndex = 0;
                                        fbIndex = 0;
                                    }
                                }
                            } else if (defaultTable[((dYIndex - 1) << 1)] == 1) {
                                GameActions.eliminateRound();
                                needsRefresh = false;
                                cardTilesB = cardTiles;
                            } else if (defaultTable[((dYIndex - 1) << 1)] == 2) {
                                // Kind 2 builds the bracket and keeps its table, the tiles,
                                // fastMode, and both match counts.
                                GameActions.buildBracket();
                                nShorts = mShorts;
                                cardTilesC = cardTiles;
                                flagTwoDone = fastMode;

                                alternateCard = BattleEngine.currentArmy.actionCount;
                                alternatePage = BattleEngine.active.actionCount;
                            } else if (defaultTable[((dYIndex - 1) << 1)] == 3) {
                                // Kind 3 builds a second bracket only with musicPending and a
                                // weight below 7. Otherwise flagThreeDone is set at once. Both
                                // ways clear needsRefresh.
                                if ((musicPending) && (defaultTable[(2 * (dYIndex - 1)) + 1] < 7)) {
                                    GameActions.buildBracket();
                                    shortTableC = mShorts;
                                    cardTilesD = cardTiles;
                                    flagThreeDone = fastMode;
                                } else {
                                    flagThreeDone = true;
                                }

                                needsRefresh = false;
                            }
                        } else if (gameMode2 == 8) {
                            // The first knockout round is ((atTable[2f] / atTable[2f + 1] - 1) <<
                            // 1) + 1, because the shift binds after the subtraction. Values 16 and
                            // 4 give (4 - 1) << 1 = 6, plus 1 is 7. From that round on a prize is
                            // added; before it the challenge advances.
                            if (dYIndex >= (atTable[2 * formationType] / atTable[2 * formationType + 1] - 1 << 1) + 1) {
                                GameActions.addPrize();
                            } else {
                                GameActions.advanceChallenge();
                            }
                            GameActions.removeLoser();
                            // Results are saved only outside fastMode with isShown, while dYIndex
                            // minus the shifted value minus 2 is below 7. With 16 and 4 that is
                            // while dYIndex is below 15.
                            if (!fastMode && gameMode2 == 8 && isShown
                                    && dYIndex - (atTable[2 * formationType] / atTable[2 * formationType + 1] - 1 << 1) - 2 < 7) {
                                GameActions.saveClubResults(true, "cl_sav" + lastAction);
                            }
                        } else {
                            // The remaining modes step the round, then advance the team table for
                            // lastAction 5 and the club table otherwise.
                            dYIndex++;
                            if (lastAction == 5) {
                                GameActions.advanceTeamRound();
                            } else {
                                GameActions.advanceClubRound();
                            }
                        }
                    }

                    // The next screen depends on the mode: 115 for gameMode2 1 and 4, and 122 with
                    // isLooping set for 2.
                    if ((gameMode2 == 1) || (gameMode2 == 4)) {
                        GameFlow.applyState(115);
                    } else if (gameMode2 == 2) {
                        isLooping = true;
                        GameFlow.applyState(122);
                    } else if (gameMode2 == 6) {
                        // The round's points ejIndex are added to eSIndex, capped at 65000, and
                        // the per-round counters are reset. emIndex becomes three times -epIndex.
                        eSIndex += ejIndex;
                        ejIndex = 0;
                        emIndex = -epIndex * 3;
                        eAIndex = 0;

                        if (eSIndex >= 65000) {
                            eSIndex = 65000;
                        }

                        GameActions.applyAging();

                        GameRenderer.mChain(0, bShorts[eShort], 0);

                        if (gridCounts[1] != -1) {
                            GameRenderer.mChain(1, activeCards[gridCounts[1]], 0);
                        }

                        if (isShown && !isEnabled2) {
                            GameActions.saveFestivalProgress(true, "cl_sav" + lastAction);
                        }

                        GameFlow.applyState(500);
                    } else if (gameMode2 == 7) {
                        // the further ahead of the threshold, the likelier the early result screen
                        if (((int) fShorts[alBytes[((dYIndex - 1) << 1)] + 1][mData[31]] - (int) dShort) >= 3) {
                            GameFlow.applyState(512);
                        } else if (((int) fShorts[alBytes[((dYIndex - 1) << 1)] + 1][mData[31]] - (int) dShort) == 2) {
                            if (GameRenderer.randomRange(0, 9) > 4) {
                                GameFlow.applyState(512);
                            } else {
                                GameFlow.applyState(356);
                            }
                        } else if (((int) fShorts[alBytes[((dYIndex - 1) << 1)] + 1][mData[31]] - (int) dShort) == 1) {
                            if (GameRenderer.randomRange(0, 9) > 8) {
                                GameFlow.applyState(512);
                            } else {
                                GameFlow.applyState(356);
                            }
                        } else {
                            GameFlow.applyState(356);
                        }
                    } else if (gameMode2 == 5) {
                        // The two match counts of round dYIndex go to bytes 2 * (dYIndex - 1) and
                        // the next one, so round 3 uses bytes 4 and 5.
                        scoreBytes[((dYIndex - 1) << 1)] = (byte) BattleEngine.currentArmy.actionCount;
                        scoreBytes[((dYIndex - 1) << 1) + 1] = (byte) BattleEngine.active.actionCount;
                        // Each side's row offset is 14 minus its item count. The split view on
                        // this screen also steps rows over 14 minus the item count.
                        rowOffsets[0] = 14 - itemCounts[0];
                        rowOffsets[1] = 14 - itemCounts[1];
                        // Both scripts start as 0..20 in order. Up to three swaps per side follow:
                        // side 0 swaps entries itemIndices[q] and [q + 3], and side 1 swaps [q +
                        // 6] and [q + 9]. A pair is skipped when its first index is -1.
                        for (int f = 0; f < 21; f++) {
                            scriptBytes[0][f] = (byte) f;
                            scriptBytes[1][f] = (byte) f;
                        }

                        // Swap Tactics
                        for (int q = 0; q < 3; q++) {
                            if (itemIndices[q] != -1) {
                                byte tmp_swap = scriptBytes[0][itemIndices[q]];
                                scriptBytes[0][itemIndices[q]] = scriptBytes[0][itemIndices[q + 3]];
                                scriptBytes[0][itemIndices[q + 3]] = tmp_swap;
                            }
                            if (itemIndices[q + 6] != -1) {
                                byte tmp_swap = scriptBytes[1][itemIndices[q + 6]];
                                scriptBytes[1][itemIndices[q + 6]] = scriptBytes[1][itemIndices[q + 6 + 3]];
                                scriptBytes[1][itemIndices[q + 6 + 3]] = tmp_swap;
                            }
                        }
                        eHIndex = eaIndex;

                        GameActions.saveTeamProgress(true, "cl_sav" + lastAction);
                        GameFlow.applyState(141);
                    } else if (gameMode2 == 8) {
                        // fastMode goes straight to 112. Otherwise menuChoice is reset and 114
                        // shows the round.
                        if (fastMode) {
                            GameFlow.applyState(112);
                        } else {
                            // Past mark + 4, which is 10 with atTable 16 and 4, the first pass
                            // sets isGathering. Any other pass sets isCleared.
                            if (dYIndex > (((atTable[(formationType << 1)] / atTable[(formationType << 1) + 1]) - 1) << 1) + 4 && !isGathering) {
                                isGathering = true;
                            } else {
                                isCleared = true;
                            }
                            menuChoice = 0;

                            GameFlow.applyState(114);
                        }
                    } else if (gameMode2 != 0) {
                        GameFlow.applyState(101);
                    }

                    // syncSaveRecord runs after every confirm that gets past the isSoundOn and
                    // isRotating returns.
                    GameActions.syncSaveRecord(true);
                }

                // Input 2048 toggles the split view and restarts actionTicks, except while
                // confirmFlag or isRotating is set.
                if (isKeyHeld(2048) && !confirmFlag && !isRotating) {
                    changed = true;
                    drawSplit = !drawSplit;
                    actionTicks = 0;
                }

                // Input 68 toggles drawLines only when overflowFlag is set and the split view is
                // closed.
                if (!drawSplit && overflowFlag && isKeyHeld(68))
                {
                    drawLines = !drawLines;
                }

                if (drawSplit) {
                    drawLines = false;
                    // In the split view eiIndex picks side 0 or 1. Input 4 also restarts the rows
                    // at 0, and rows step over 14 minus that side's item count. This return skips
                    // nothing that is left in the case.
                    eiIndex = stepValue(0x0004, 0x0004, eiIndex, 2, true);
                    if (isKeyHeld(0x0004)) {
                        actionTicks = 0;
                        activeIndex = 0;
                    }
                    activeIndex = stepValue(1, 0x0010, activeIndex, 14 - itemCounts[eiIndex], true);
                    return;
                }
                break;

            case 110:
                // This is a two-entry menu: entry 0 starts anew and entry 1 continues.
                activeIndex = stepValue(1, 0x0010, activeIndex, 2, true);
                if (isKeyHeld(0x1000))
                {
                    // Back goes to 101 for lastAction 6. lastAction 3 and 5 with isMovable go to
                    // 144. lastAction 10 and 9 start the booster on 1102, and lastAction 1 with
                    // saveEnabled, or 11, goes to 1101. Everything else goes to 129.
                    if (lastAction == 6) {
                        GameFlow.applyState(101);
                    } else if (((lastAction == 3) || (lastAction == 5)) && (isMovable)) {
                        GameFlow.applyState(144);
                    }
                    else if (lastAction == 10) {
                        gameMode = 0;
                        GameFlow.applyState(1102);
                        GameActions.startBooster();
                        GameRenderer.resetState();
                    }
                    else if (lastAction == 9) {
                        GameFlow.applyState(1102);
                        GameActions.startBooster();
                    } else if (((lastAction == 1) && (saveEnabled)) || (lastAction == 11)) {
                        GameFlow.applyState(1101);
                    } else {
                        GameFlow.applyState(129);
                    }
                }
                else if (isKeyHeld(8448))
                {
                    if (activeIndex == 0)
                    {
                        // Starting anew is refused when isBlocked holds together with any of
                        // these: lastAction 9 or 10, a non-negative round without isMovable, or
                        // isMovable on the saved career's lastAction and selectedMode. Strings 544
                        // and 550 are then shown, joined by a space.
                        if ((isBlocked) && ((lastAction == 9) || (lastAction == 10) || ((dYIndex >= 0) && (isMovable == false)) || ((isMovable) && (lastAction == cfCount) && (selectedMode == ciIndex)))) {
                            errorMessage = new StringBuffer().append(getStringAt(544)).append(" ").append(getStringAt(550)).toString();
                            return;
                        } else {
                            GameRenderer.setupStage();
                        }
                    } else {
                        // Continuing with isBlocked loads saved data for lastAction 9, 10 and 11,
                        // and sets cjIndex to 320. Under the same blocked conditions as entry 0,
                        // other careers continue at 114 with the player's species on side 0.
                        if ((isBlocked) && ((lastAction == 9) || (lastAction == 10) || (lastAction == 11))) {
                            if (lastAction == 10) {
                                isSaving = true;
                            }
                            if (lastAction == 11) {
                                gridCounts[0] = activeCards[eaIndex];
                                GameFlow.applyState(752);
                            } else {
                                // The career's squads, stored with its save (ml_pt, bal_pt).
                                dbPageTable = accessRecord(false, dbPageTable, lastAction == 9 ? "ml_pt" : "bal_pt");
                                dbFontTable = accessRecord(false, dbFontTable, lastAction == 9 ? "ml_ft" : "bal_ft");
                                GameFlow.applyState(500);
                            }
                            cjIndex = 320;
                            return;
                        } else if ((isBlocked == true) && ((((dYIndex >= 0) && (isMovable == false)) || ((isMovable) && (lastAction == cfCount) && (selectedMode == ciIndex))))) {
                            GameFlow.applyState(114);
                            GameRenderer.mChain(0, activeCards[eaIndex], 0);
                            return;
                        }
                    }
                }

                break;

            case 111:
                // dSIndex is the player's opponent slot in the current round, derived from
                // eaIndex. Round 0 pairs neighbours, so 4 meets 5 and 5 meets 4.
                if (dYIndex == 0) {
                    dSIndex = eaIndex + (((eaIndex % 2) == 0) ? 1 : -1);
                } else if (dYIndex == 1) {
                    // Round 1 pairs slots two apart within each group of 4: 1 meets 3 and 2 meets
                    // 0.
                    if (((eaIndex % 4) / 2) == 0) {
                        dSIndex = (byte) ((eaIndex) + 2);
                    } else {
                        dSIndex = (byte) ((eaIndex) - 2);
                    }
                } else if (dYIndex == 2) {
                    // Round 2 mirrors within each group of 4: (e / 4) * 4 + 3 - e % 4, so 5 meets
                    // 6 and 4 meets 7.
                    dSIndex = (byte) (((eaIndex) >> 2 << 2) + 3 - (eaIndex % 4));
                } else {
                    if ((dYIndex < 7)) {
                        // In fastMode, knockout rounds 3..6 jump to 112. For lastAction 3 this
                        // only happens once needsRefresh is clear.
                        if ((fastMode) && ((lastAction != 3) || ((lastAction == 3) && (needsRefresh == false)))) {
                            GameFlow.applyState(112);
                            return;
                        }
                        int opponent;

                        // Rounds 3..6 search mShorts from KO_OFFSETS[round - 3] over KO_SIZES[7 -
                        // round] entries for the player's slot. The opponent is the other half of
                        // the same pair: position 2 meets 3.
                        for (opponent = 0; opponent < GameActions.KO_SIZES[7 - dYIndex]; opponent++) {
                            if (mShorts[GameActions.KO_OFFSETS[dYIndex - 3] + opponent] == eaIndex) {
                                break;
                            }
                        }

                        dSIndex = mShorts[GameActions.KO_OFFSETS[dYIndex - 3] + opponent + (((opponent % 2) == 0) ? 1 : -1)];
                    } else if (dYIndex == 8) {
                        // At round 8, eEIndex 1, a loss, ends at 112. Anything else awards the
                        // trophy, resets the round to -1, and saves under the career's key.
                        if (eEIndex == 1) {
                            GameFlow.applyState(112);
                            return;
                        } else {
                            dYIndex = -1;
                            GameFlow.applyState(113);
                            GameActions.awardTrophy();

                            // The key is cl_sav99 when isMovable is set, cl_sav5 followed by
                            // selectedMode for lastAction 5 (selectedMode 2 gives cl_sav52),
                            // cl_sav1a for lastAction 1 with saveEnabled, and cl_sav plus
                            // lastAction otherwise.
                            if (isMovable) {
                                GameActions.saveClubResults(true, "cl_sav" + 99);
                            } else if (lastAction == 5) {
                                GameActions.saveClubResults(true, "cl_sav" + lastAction + selectedMode);
                            } else if ((lastAction == 1) && (saveEnabled)) {
                                GameActions.saveClubResults(true, "cl_sav" + lastAction + "a");
                            } else {
                                GameActions.saveClubResults(true, "cl_sav" + lastAction);
                            }

                            GameActions.syncSaveRecord(true);
                            GameActions.syncSaveRecord(true);
                            return;
                        }
                    }
                }

                // The opponent slot goes to side 1, and an empty slot (-1) is not loaded.
                gridCounts[1] = dSIndex;

                if (activeCards[gridCounts[1]] != -1) {
                    GameRenderer.mChain(1, activeCards[gridCounts[1]], 0);
                }
                // The round reached is kept for Continue on 110.
                GameActions.saveClubResults(true, "cl_sav" + lastAction + (lastAction == 1 && saveEnabled ? "a" : ""));
                GameFlow.applyState(114);
                break;

            case 112:
                // Input 8448 on screen 112 always returns to 101.
                if (isKeyHeld(8448)) {
                    GameFlow.applyState(101);
                    return;
                }
                break;

            case 113:
                // While input 17 is held, input 1 lowers textColor and input 16 raises it, kept
                // within 0..7.
                if (isKeyHeld(17)) {
                    if (isKeyHeld(1)) {
                        if (textColor > 0) {
                            textColor--;
                        } else {
                            textColor = 0;
                        }
                    } else if (isKeyHeld(16)) {
                        if (textColor < 7) {
                            textColor++;
                        } else {
                            textColor = 7;
                        }
                    }
                }

                if (isKeyHeld(8448)) {
                    // It takes two confirms before leaving: the first shows the results, and the
                    // next shows the trophy unless the results were not shown and isLooping is
                    // false.
                    if ((!isGood && (isLooping || !isBad))) {
                        // With isLooping false, the first confirm sets isBad and the second
                        // leaves. With isLooping true, the first sets isBad, the second sets
                        // isGood, and the third leaves.
                        if (!isBad) {
                            isBad = true;
                        } else {
                            isGood = true;
                        }

                        return;
                    }
                    if (isMovable) {
                        GameActions.saveClubResults(true, "cl_sav" + 99);
                    } else if (lastAction == 5) {
                        GameActions.saveClubResults(true, "cl_sav" + lastAction + selectedMode);
                    } else if ((lastAction == 1) && (saveEnabled)) {
                        GameActions.saveClubResults(true, "cl_sav" + lastAction + "a");
                    } else {
                        GameActions.saveClubResults(true, "cl_sav" + lastAction);
                    }

                    // lastAction 4 and 5 go to 123 and all others to 101. The three flags are
                    // cleared so the next trophy screen starts over.
                    GameFlow.applyState(((lastAction > 3) && (lastAction < 6)) ? 123 : 101);
                    // The trophy animation is released and dropped.
                    if (currentMenu != null) {
                        currentMenu.model.release();
                        currentMenu = null;
                    }
                    isGood = false;
                    isLooping = false;
                    isBad = false;
                    return;
                }
                break;

            case 114:
            case 126:
            case 751:
                // Input 2048 steps the info page when gameMode2 is not 6, 7 or 8, and either the
                // round is above 0 (but not round 15 in gameMode2 4) or needsRefresh is set.
                if (gameMode2 != 6 && gameMode2 != 7 && gameMode2 != 8 && isKeyHeld(2048)
                        && (dYIndex > 0 && (dYIndex != 15 || gameMode2 != 4) || needsRefresh)) {
                    changed = true;
                    // menuChoice cycles through 0..3.
                    menuChoice = (++menuChoice) % 4;
                    cursorCount = 0;
                }

                // Input 8192, or 256 in gameMode2 1, 2 and 8, plays on in the chain below. Without
                // them only back is handled, and only on screen 114.
                if (!isKeyHeld(8192) && (gameMode2 != 1 && gameMode2 != 2 && gameMode2 != 8 || !isKeyHeld(256))) {
                    if (isKeyHeld(4096) && screenId == 114) {
                        if (gameMode2 != 6 && gameMode2 != 7) {
                            if (gameMode2 == 8) {
                                // gameMode2 8 opens the team editor 753 unless a result is
                                // pending, or the round is at the knockout mark without isBuilt.
                                if (!isCleared && !isGathering
                                        && (dYIndex != (atTable[2 * formationType] / atTable[2 * formationType + 1] - 1 << 1) + 1 || isBuilt)) {
                                    cursorCount = 0;
                                    activeIndex = 0;
                                    menuChoice = 0;
                                    GameFlow.applyState(753);
                                }
                            } else {
                                GameFlow.applyState(101);
                            }
                        } else {
                            cursorCount = 0;
                            activeIndex = 0;
                            // A menuChoice of 100 or more clears isBonus, isFinal and isGhost and
                            // goes to 514. Lower values go to 505.
                            if (menuChoice >= 100) {
                                isBonus = false;
                                isFinal = false;
                                isGhost = false;
                                GameFlow.applyState(514);
                            } else {
                                GameFlow.applyState(505);
                            }
                        }

                        // Backing out clears every sidelined entry of the current army.
                        for (int ff = 0; ff < BattleEngine.currentArmy.sidelined.length; ff++) {
                            BattleEngine.currentArmy.sidelined[ff] = false;
                        }
                    }
                } else if (screenId == 114) {
                    if (!isCleared && !isGathering) {
                        if ((gameMode2 == 1)) {
                            // isOld and isNew mark knockout matches: rounds above 2, and for
                            // lastAction 3 only second legs or round 6. Round 7 steps to 8 and
                            // opens 111, which ends the cup at round 8.
                            isOld = isNew = (dYIndex > 2) && ((lastAction != 3) || (needsRefresh || dYIndex == 6));
                            if (dYIndex == 7) {
                                dYIndex++;
                                GameFlow.applyState(111);
                            } else {
                                GameFlow.applyState(116);
                                GameActions.pickBlitzOpponent();

                                isSolid = dYIndex >= 3;
                            }
                        }
                        else if ((gameMode2 == 4)) {
                            // gameMode2 4 marks rounds above 17. Round 18 steps to 19 and opens
                            // 111; other rounds pick an opponent for 116.
                            isOld = isNew = (dYIndex > 17);
                            if (dYIndex == 18) {
                                dYIndex++;
                                GameFlow.applyState(111);
                            } else {
                                GameFlow.applyState(116);
                                GameActions.pickAdventureOpponent();

                                isSolid = dYIndex > 17;
                            }
                        }
                        else if ((gameMode2 == 6) || (gameMode2 == 7) || (gameMode2 == 8)) {
                            // In gameMode2 8 at the knockout mark without isBuilt, the challenge
                            // team is cleared. fastMode then goes to 112; otherwise isBuilt is set
                            // and 756 opens.
                            if ((dYIndex == (((atTable[(2 * formationType)] / atTable[(2 * formationType) + 1]) - 1) << 1) + 1) && (gameMode2 == 8) && (!isBuilt)) {
                                GameActions.clearChallengeTeam();

                                if (fastMode) {
                                    GameFlow.applyState(112);
                                } else {
                                    isBuilt = true;
                                    GameFlow.applyState(756);
                                }
                            }
                        } else {
                            // This detects the last regular round. pageSize 16 gives round 7. In
                            // lastAction 5, a level size of 6 gives (6 - 1) * 2 = 10.
                            if (((dYIndex == (pageSize >> 1) - 1) && (lastAction != 5)) || ((dYIndex == ((afValues[selectedMode] - 1) << 1)) && (lastAction == 5))) {
                                dYIndex++;
                                GameFlow.applyState(122);
                            } else {
                                GameFlow.applyState(116);
                                if (lastAction == 5) {
                                    GameActions.pickTeamOpponent();
                                } else {
                                    GameActions.pickClubOpponent();
                                }
                            }
                        }
                    } else if (dYIndex == (((atTable[(formationType << 1)] / atTable[(formationType << 1) + 1]) - 1) << 1) + 4 && !isGathering) {
                        // At mark + 4 with a result pending, the first confirm moves from
                        // isCleared to isGathering. The next confirm clears both and opens 752.
                        isGathering = true;
                        isCleared = false;
                    } else {
                        isGathering = false;
                        isCleared = false;
                        GameFlow.applyState(752);
                    }

                    // The home and away slots follow isHeavy for the next match.
                    BattleEngine.idleState = (isHeavy) ? 0 : 1;
                    BattleEngine.awaySide = (isHeavy) ? 1 : 0;
                } else if (screenId == 751) {
                    // On 751 the loser is removed, gameMode2 8 saves when isShown, and 752 opens.
                    GameActions.removeLoser();

                    if ((gameMode2 == 8) && (isShown))
                    {
                        GameActions.saveClubResults(true, "cl_sav" + lastAction);
                    }

                    GameFlow.applyState(752);
                } else {
                    // Only screen 126 reaches this branch. In gameMode2 4, rounds 14 and 18 pick
                    // the next opponent and step the round. The next screen is then 111, or 112 in
                    // fastMode.
                    if ((gameMode2 == 4) && ((dYIndex == 14) || (dYIndex == 18))) {
                        GameActions.pickAdventureOpponent();
                        dYIndex++;
                    }
                    menuChoice = 0;
                    GameFlow.applyState((fastMode) ? 112 : 111);
                }

                if (menuChoice > 0) {
                    // Pages 4 and above need levelScores[0] above 0, and otherwise ignore input.
                    // The break leaves the switch.
                    if ((menuChoice >= 4) && (levelScores[0] <= 0)) {
                        break;
                    }
                    int yk = 10;
                    if (menuChoice == 100) {
                        yk = 11;
                    }

                    if (isKeyHeld(1)) {
                        cursorCount = (cursorCount <= 0) ? 0 : --cursorCount;
                    }
                    else if (isKeyHeld((0x0010))) {
                        // cursorCount is kept within 0..yk - 8, which is 2, or 3 on info page 100.
                        cursorCount = (cursorCount >= yk - 8) ? yk - 8 : ++cursorCount;
                    }
                } else {
                    // gameMode2 1 steps the bracket column over pageSize / 4.
                    if (gameMode2 == 1) {
                        activeIndex = stepValue((0x0040), (0x0004), activeIndex, pageSize >> 2, false);
                    } else if (gameMode2 == 2) {
                        int tav = activeIndex;
                        if (tav != activeIndex) {
                            GameActions.refreshBracketPage();
                        }

                        // lastAction 5 scrolls over the team size minus 6 rows. Other lastAction
                        // values scroll within pageSize / 2 - 7 rows (16 slots leave one) and
                        // switch between two halves, refreshing the bracket page when the half
                        // changes.
                        if (lastAction == 5) {
                            cursorCount = stepValue(1, 0x0010, cursorCount, afValues[selectedMode] - 6, true);
                        } else {
                            if ((cursorCount > 0) && (isKeyHeld(1))) {
                                cursorCount--;
                            }
                            if ((cursorCount < (pageSize >> 1) - 7) && (isKeyHeld(0x0010))) {
                                cursorCount++;
                            }

                            activeIndex = stepValue((0x0040), (0x0004), activeIndex, 2, false);
                            if (tav != activeIndex) {
                                GameActions.refreshBracketPage();
                            }
                        }
                    } else if (gameMode2 == 8) {
                        // From the knockout mark with isBuilt there are 8 columns. Before that the
                        // column count is atTable[2f + 1].
                        if ((dYIndex >= (((atTable[(formationType << 1)] / atTable[(formationType << 1) + 1]) - 1) << 1) + 1) && (isBuilt)) {
                            activeIndex = stepValueAndUpdate((0x0040), (0x0004), activeIndex, 8, false, false);
                        } else {
                            activeIndex = stepValueAndUpdate((0x0040), (0x0004), activeIndex, atTable[(formationType << 1) + 1], false, false);
                        }

                    } else if ((gameMode2 == 6) || (gameMode2 == 7)) {
                        // In festival modes, isBrief scrolls up to 13 rows when isFilled and 5
                        // when not. isSecond or hasCharm step 7 columns, and isFirst scrolls
                        // ffIndex over 0..6.
                        if (isBrief) {
                            if ((cursorCount > 0) && (isKeyHeld(1))) {
                                cursorCount--;
                            }
                            if ((cursorCount < ((isFilled) ? 13 : 5)) && (isKeyHeld(0x0010))) {
                                cursorCount++;
                            }
                        } else if ((isSecond) || (hasCharm)) {
                            activeIndex = stepValue((0x0040), (0x0004), activeIndex, 7, false);
                        } else if (isFirst) {
                            if ((ffIndex > 0) && (isKeyHeld(1))) {
                                ffIndex--;
                            }
                            if ((ffIndex < 6) && (isKeyHeld(0x0010))) {
                                ffIndex++;
                            }
                        }
                    } else {
                        // The remaining modes use 8 columns up to round 14 and 4 after it. Up to
                        // round 14, column 0 has 5 rows and the other columns 4.
                        activeIndex = stepValue((0x0040), (0x0004), activeIndex, (dYIndex > 14) ? 4 : 8, false);
                        if (dYIndex < 15) {
                            if (activeIndex == 0) {
                                cursorCount = stepValue(1, 0x0010, cursorCount, 5, true);
                            } else {
                                cursorCount = stepValue(1, 0x0010, cursorCount, 4, true);
                            }
                        }
                    }

                    // A column change puts the row back at 0, except for lastAction 5, 9 and 10.
                    if ((lastAction != 5) && (lastAction != 9) && (lastAction != 10) && ((isKeyHeld((0x0040)) || isKeyHeld(0x0004))))
                    {
                        cursorCount = 0;
                    }
                }
                break;

            case 115:
                if (isKeyHeld(8448)) {
                    activeIndex = 0;
                    // The round that triggers 126 is 3 + modeSubtype % 2, so it is 3 or 4.
                    if (((dYIndex == 3 + modeSubtype % 2) && (gameMode2 == 1) && !needsRefresh) || ((dYIndex == 14) || (dYIndex == 18)) && (gameMode2 == 4)) {
                        // Special rounds open 126: round 3 or 4 in gameMode2 1 with needsRefresh
                        // clear, and rounds 14 and 18 in gameMode2 4.
                        GameFlow.applyState(126);
                    }
                    else if ((fastMode) && (dYIndex > 17) && (dYIndex < 22) && (lastAction > 5)) {
                        // In fastMode, rounds 18..21 with lastAction above 5 end at 112.
                        GameFlow.applyState(112);
                    } else if ((dYIndex == 22) && (lastAction != 5)) {
                        // Round 22 outside lastAction 5 ends the cup: a loss (eEIndex 1) goes to
                        // 112, and otherwise the trophy is awarded and the results are saved.
                        if (eEIndex == 1) {
                            GameFlow.applyState(112);
                        } else {
                            dYIndex = -1;
                            GameFlow.applyState(113);
                            GameActions.awardTrophy();
                            GameActions.saveClubResults(true, "cl_sav" + lastAction);
                            GameActions.syncSaveRecord(true);
                            GameActions.syncSaveRecord(true);
                        }
                    } else {
                        // Any other round sets isLooping and continues at 111 for gameMode2 1, or
                        // at 114 otherwise.
                        isLooping = true;
                        GameFlow.applyState((gameMode2 == 1) ? 111 : 114);
                    }
                }
                break;

            case 116:

                // Back returns to the round overview 114.
                if (isKeyHeld(0x1000)) {
                    GameFlow.applyState(114);
                }
                else if (isKeyHeld(8448)) {
                    // Before round 14 with lastAction above 5, a match with an empty side is not
                    // played. The empty side's row has column 1 set to -1, eEIndex becomes 0, the
                    // prize is added, the round steps, and 115 shows.
                    if ((dYIndex < 14) && (lastAction > 5) && ((activeCards[gridCounts[1 - BattleEngine.idleState]] == -1) || (activeCards[gridCounts[BattleEngine.idleState]] == -1))) {
                        if (activeCards[gridCounts[1 - BattleEngine.idleState]] == -1) {
                            cardTiles[gridCounts[1 - BattleEngine.idleState]][1] = -1;
                        } else {
                            cardTiles[gridCounts[BattleEngine.idleState]][1] = -1;
                        }

                        eEIndex = 0;
                        GameActions.addAdventurePrize();
                        dYIndex++;
                        GameFlow.applyState(115);
                    } else if ((gridCounts[1] == -1) && (lastAction == 5)) {
                        // lastAction 5 with no opponent, gridCounts[1] -1, counts as eEIndex 0,
                        // advances the team round, and returns to 122.
                        eEIndex = 0;
                        dYIndex++;
                        GameActions.advanceTeamRound();
                        GameFlow.applyState(122);
                    } else {
                        // Otherwise the match is played: the banner is drawn and the match-up
                        // screen 104 opens.
                        GameRenderer.drawBanner2();
                        GameFlow.applyState(104);
                    }
                }
                break;

            case 122:
                // This test is true after 114 stepped past the last regular round, which is round
                // 8 for pageSize 16. finishClubRound settles the final standings before the swaps.
                if ((lastAction != 5) && (dYIndex == (pageSize >> 1))) {
                    GameActions.finishClubRound();

                    short id1 = activeCards[yCoords[14]];
                    short id2 = activeCards[yCoords[15]];
                    short pid = activeCards[eaIndex];

                    // The roster entries at yCoords[14] and [17] swap, and those at [15] and [16]
                    // swap.
                    activeCards[yCoords[14]] = activeCards[yCoords[17]];
                    activeCards[yCoords[15]] = activeCards[yCoords[16]];
                    activeCards[yCoords[17]] = id1;
                    activeCards[yCoords[16]] = id2;

                    // The player's species pid is found again after the swaps, so gridCounts[0]
                    // and eaIndex point to its new slot.
                    for (int f = 0; f < pageSize; f++) {
                        if (pid == activeCards[f]) {
                            gridCounts[0] = f;
                            eaIndex = f;
                            break;
                        }
                    }

                    GameActions.showChallenger();
                    GameActions.lowerSubstituteStats();

                    dYIndex = 0;

                    ezIndex = 0;
                    isLoaded = false;
                    isFailed = false;

                    // eyIndex 0 takes the trophy with ezIndex 1. Every other position goes to 123.
                    if (eyIndex == 0) {
                        ezIndex = 1;
                        GameFlow.applyState(113);
                        GameActions.awardTrophy();
                        GameActions.saveClubResults(true, "cl_sav" + lastAction);
                        GameActions.syncSaveRecord(true);
                        GameActions.syncSaveRecord(true);
                    } else {
                        // Final positions 14 and 15 set ezIndex to -1, and 16 and 17 set it to
                        // 2. Position 0 takes the trophy branch above.
                        if ((eyIndex == 14) || (eyIndex == 15)) {
                            ezIndex = -1;
                        }
                        if ((eyIndex == 16) || (eyIndex == 17)) {
                            ezIndex = 2;
                        }

                        GameFlow.applyState(123);
                    }
                } else if ((lastAction == 5) && (dYIndex == ((afValues[selectedMode] - 1) << 1) + 1)) {
                    // The team table ends at round (size - 1) * 2 + 1, so 11 for a team of 6. It
                    // then settles like the club table, without the swaps.
                    GameActions.finishTeamRound();

                    short id1 = activeCards[eaIndex];
                    for (int f = 0; f < pageSize; f++) {
                        if (id1 == activeCards[f]) {
                            gridCounts[0] = f;
                            eaIndex = f;
                            break;
                        }
                    }

                    GameActions.showChallenger();
                    GameActions.lowerSubstituteStats();

                    dYIndex = 0;

                    ezIndex = 0;
                    isLoaded = false;
                    isFailed = false;

                    if (eyIndex == 0) {
                        ezIndex = 1;
                        GameFlow.applyState(113);
                        GameActions.awardTrophy();

                        if (isMovable) {
                            GameActions.saveClubResults(true, "cl_sav" + 99);
                        } else {
                            GameActions.saveClubResults(true, "cl_sav" + lastAction + "" + selectedMode);
                        }
                        GameActions.syncSaveRecord(true);
                        GameActions.syncSaveRecord(true);
                    } else {
                        GameFlow.applyState(123);
                    }
                } else {
                    // Round 0 picks the opponent and shows 114. Later rounds finish the round and
                    // show 115. Both paths save afterwards.
                    if (dYIndex == 0) {
                        if (lastAction == 5) {
                            GameActions.pickTeamOpponent();
                        } else {
                            GameActions.pickClubOpponent();
                        }

                        GameFlow.applyState(114);
                    } else {
                        if (lastAction == 5) {
                            GameActions.finishTeamRound();
                        } else {
                            GameActions.finishClubRound();
                        }

                        GameFlow.applyState(115);
                    }
                    // The round reached is kept for Continue on 110 (129, 138 per level).
                    GameActions.saveClubResults(true, "cl_sav" + lastAction + (lastAction == 5 ? "" + selectedMode : ""));
                }
                break;

            case 124:
                if (isKeyHeld(8448)) {
                    // Entry 0 ends multiplayer when menuPhase is 0, resetting the slot arrays and
                    // clearing busyFlag and isDouble. Any other menuPhase releases resources
                    // instead.
                    if (activeIndex == 0) {
                        if (menuPhase == 0) {
                            GameActions.returnFromMultiplayer();
                            GameRenderer.initSlotArrays(0);
                            GameRenderer.initSlotArrays(1);
                            // nextScreen is 131 when gameMode is 2, and 101 otherwise.
                            nextScreen = (gameMode == 2) ? 131 : 101;
                            busyFlag = isDouble = false;
                        } else {
                            GameScreens.releaseResources();
                        }
                    } else {
                        // Entry 1 returns to 3 during play, and to 101 otherwise.
                        GameFlow.applyState(busyFlag ? 3 : 101);
                    }
                }
                activeIndex = stepValue(1, 0x0010, activeIndex, 2, true);
                break;

            case 139:
                if (isKeyHeld(8448)) {
                    if (activeIndex == 0) {
                        // Restarting (entry 0) first clears columns 5 and 6 under the same round
                        // conditions as a start on list 51.
                        if (((lastAction == 3) && (dYIndex >= 3) && (needsRefresh == false)) || ((gameMode2 == 6) || (gameMode2 == 7)) && (defaultTable[(2 * (dYIndex - 1))] == 2) && (defaultTable[(2 * (dYIndex - 1)) + 1] >= 3) && (!needsRefresh)) {
                            for (int tc = 0; tc < pageSize / 4; tc++) {
                                for (int ts = 0; ts < 4; ts++) {
                                    cardTiles[(tc << 2) + ts][5] = 0;
                                    cardTiles[(tc << 2) + ts][6] = 0;
                                }
                            }
                        }

                        GameActions.resetMatch();

                        for (int ff = 0; ff < BattleEngine.currentArmy.sidelined.length; ff++) {
                            BattleEngine.currentArmy.sidelined[ff] = false;
                        }

                        // Before prepareMatch the current army's actionCount is set to 0 and the
                        // other's to 3, difficulty to 99, and counterW to 0. Then 106 opens.
                        BattleEngine.currentArmy.actionCount = 0;
                        BattleEngine.active.actionCount = 3;

                        difficulty = 99;
                        counterW = 0;
                        GameActions.prepareMatch();
                        GameRenderer.createIcons();

                        GameFlow.applyState(106);
                    } else {
                        GameFlow.applyState(104);
                    }
                }

                activeIndex = stepValue(1, 0x0010, activeIndex, 2, true);
                break;

            case 144:
                // Entry 0 sets isMovable and entry 1 clears it, and either way 110 opens. Back
                // clears isMovable and goes to 129.
                activeIndex = stepValue(1, 0x0010, activeIndex, 2, true);
                if (isKeyHeld(0x1000)) {
                    GameFlow.applyState(129);
                    isMovable = false;
                } else if (isKeyHeld(8448)) {
                    if (activeIndex == 0) {
                        isMovable = true;
                    } else {
                        isMovable = false;
                    }

                    GameFlow.applyState(110);
                }
                break;

            case 150:
                if (isKeyHeld(8448)) {
                    // scrollDelay is set to 6 before list 51 opens again.
                    scrollDelay = 6;
                    GameFlow.applyState(51);
                }
                break;

            case 364:
                if (isKeyHeld(8448)) {
                    // Entry 0 returns to grid browsing on 103. Entry 1 picks the saved species
                    // mData[22], builds a festival from defaultTable, and opens 508.
                    GameActions.resetJukebox();
                    if (activeIndex == 0) {
                        inAction = false;
                        GameFlow.applyState(103);
                    } else {
                        isSaving = true;
                        gridCounts[0] = mData[22] & 0xFF;
                        isFilled = true;

                        alBytes = defaultTable;

                        GameActions.generateFestival();
                        GameActions.copyFestival();

                        GameFlow.applyState(508);
                    }
                }

                activeIndex = stepValue(1, 0x0010, activeIndex, 2, true);
                break;

            case 503: {
                // The scrolling works as on list 51 with 9 visible rows. menuStart is
                // cardCounts[0] - 9, or for option list 204 the option count capped at 21, minus
                // 9.
                int menuStart = cardCounts[0] - 9;
                if ((gameMode2 == 0) && (gridCounts[0] == 204)) {
                    menuStart = (GameActions.getOptionCount() > 21 ? 21 : GameActions.getOptionCount()) - 9;
                }

                if (isKeyHeld(0x1000)) {
                    // Back goes to 361 when the pick is the species bShorts[eShort], to 362 when
                    // it equals mData[23], and to 513 otherwise. These first two apply only in
                    // gameMode2 7.
                    if (gameMode2 == 7 && gridCounts[0] == bShorts[eShort]) {
                        GameFlow.applyState(361);
                    } else if (gameMode2 == 7 && gridCounts[0] == mData[23] && gameMode2 == 7) {
                        GameFlow.applyState(362);
                    } else {
                        GameFlow.applyState(513);
                    }
                    evIndex = 0;
                }

                // When neither down nor up fires, the nested tests break out. Up returns after its
                // step; down runs the code after the tests.
                if (!isKeyHeld(16) && (!hasFlag(65552) || tickCounter % 5 != 0)) {
                    if (!isKeyHeld(1) && (!hasFlag(16385) || tickCounter % 5 != 0)) {
                        break;
                    }
                    tickCounter = 0;

                    if (activeIndex == evIndex) {
                        if (evIndex == 0) {
                            evIndex = menuStart;
                        } else {
                            evIndex--;
                        }
                    }

                    activeIndex = GameScreens.wrapIndex(--activeIndex, menuStart + 9);
                    changed = true;
                    return;
                }
                tickCounter = 0;

                // Down step: when the cursor is on the bottom visible row evIndex + 8, the window
                // scrolls down, and from menuStart it wraps to 0.
                if (activeIndex == evIndex + 9 - 1) {
                    if (evIndex == menuStart) {
                        evIndex = 0;
                    } else {
                        evIndex++;
                    }
                }

                activeIndex = GameScreens.wrapIndex(++activeIndex, menuStart + 9);
                changed = true;
                return;
            }

            case 600: {
                // menuStart is the acting side here. tmpvalid holds one flag per card of that
                // side, filled by markValidSlots, and the cursor skips slots whose flag is false.
                int menuStart = BattleEngine.actionSide;
                boolean[] tmpvalid = new boolean[cardCounts[menuStart]];
                GameFlow.markValidSlots(tmpvalid);

                // Back during play sets state 2, runs any pending substitution, then sets state 4
                // and clears busyFlag. Outside play it returns to team picking.
                if (isKeyHeld(0x1000)) {
                    autoRepeat = false;
                    if (busyFlag) {
                        GameScreens.setState(2);
                        // A change confirmed on list 51 (outcome set, confirmPending) is applied
                        // here while subPhase is below 11. When itemLimits[0] then differs from
                        // itemCounts[0], action 20 is passed to handleAction at the current action
                        // position.
                        if ((confirmPending) && (outcome != -1) && (BattleEngine.subPhase < 11)) {
                            GameRenderer.runAiSubstitutions();
                            confirmPending = false;
                            if (itemLimits[0] != itemCounts[0]) {
                                BattleEngine.handleAction(20, BattleEngine.actionSide, BattleEngine.actionX, BattleEngine.actionY);
                            }
                        }
                        GameScreens.setState(4);
                        busyFlag = false;
                    } else {
                        GameFlow.applyState(103);
                    }
                    musicOn = false;
                    euIndex = -1;
                    evIndex = 0;
                } else if (!isKeyHeld(16) && (!hasFlag(65552) || tickCounter % 5 != 0)) {
                    if (isKeyHeld(1) || hasFlag(16385) && tickCounter % 5 == 0) {
                        if (activeIndex == -1) {
                            musicOn = false;
                            activeIndex = -1;
                            changed = true;
                        }

                        // The do-while steps at least once and repeats until tmpvalid holds for
                        // the new slot. From 0 with slot 10 invalid, the cursor goes to 10 and
                        // then on to 9.
                        do {
                            if (activeIndex == evIndex) {
                                if (evIndex == 0) {
                                    evIndex = 1;
                                } else {
                                    evIndex--;
                                }
                            }
                            // With 11 entries and 10 visible, evIndex only moves between 0
                            // and 1.
                            activeIndex = GameScreens.wrapIndex(--activeIndex, 11);
                        } while (!tmpvalid[activeIndex]);

                        changed = true;
                    }
                } else {
                    if (activeIndex == -1) {
                        musicOn = false;
                        activeIndex = -1;
                        changed = true;
                        return;
                    }

                    tickCounter = 0;

                    // Down mirrors up: when the cursor is on the last visible row, evIndex moves
                    // up by one, or back to 0 from 1, and invalid slots are skipped.
                    do {
                        if (activeIndex == evIndex + 10 - 1) {
                            if (evIndex == 1) {
                                evIndex = 0;
                            } else {
                                evIndex++;
                            }
                        }
                        activeIndex = GameScreens.wrapIndex(++activeIndex, 11);
                    } while (!tmpvalid[activeIndex]);
                    changed = true;
                }

                // Confirm is input 8192 or 256. It sets musicOn and resets the window top.
                if (!isKeyHeld(8192) && !isKeyHeld(256)) {
                    break;
                }
                evIndex = 0;

                musicOn = true;

                if (busyFlag) {
                    // During play the current army gets issueMoves(true), then any pending
                    // substitution runs as on back.
                    BattleEngine.currentArmy.issueMoves(true);

                    if ((confirmPending) && (outcome != -1) && (BattleEngine.subPhase < 11)) {
                        GameRenderer.runAiSubstitutions();
                        confirmPending = false;
                        if (itemLimits[0] != itemCounts[0]) {
                            BattleEngine.handleAction(20, BattleEngine.actionSide, BattleEngine.actionX, BattleEngine.actionY);
                            return;
                        }
                    }
                }
                break;
            }

            case 756:
                if (isKeyHeld(8448)) {
                    GameFlow.applyState(751);
                    return;
                }
                break;

            case 757:
                if (isKeyHeld(8448)) {
                    GameFlow.applyState(758);
                    return;
                }
                break;

            case 758:
                if (isKeyHeld(8448)) {
                    GameFlow.applyState(101);
                    return;
                }
                break;

            case 759:
                // There are two cursors. The species grid kGrid uses eYIndex and eZIndex while
                // isInverted is false; the team layout lGrid uses lastFrameRate and speedStep
                // while it is true. Left and right wrap the column, and in the grid the row then
                // climbs until the cell is filled.
                if (isKeyHeld(64)) {
                    if (!isInverted) {
                        if (--eZIndex < 0) {
                            eZIndex = (byte) (kGrid[0].length - 1);
                        }
                        while (kGrid[eYIndex][eZIndex] == -1) {
                            eYIndex--;
                        }
                    } else if (--lastFrameRate < 0) {
                        lastFrameRate = (byte) (lGrid.length - 1);
                    }
                } else if (isKeyHeld(4)) {
                    if (!isInverted) {
                        if (++eZIndex >= kGrid[0].length) {
                            eZIndex = 0;
                        }
                        while (kGrid[eYIndex][eZIndex] == -1) {
                            eYIndex--;
                        }
                    } else if (++lastFrameRate >= lGrid.length) {
                        lastFrameRate = 0;
                    }
                } else if (isKeyHeld(1)) {
                    // Up from grid row 0 moves into the layout. The grid column is rounded down to
                    // a multiple of 4, so 6 becomes 4. speedStep starts at the last index of
                    // lGrid[0], or at lGrid[0].length / 2 - 1 for formationType 2, which is 0 for
                    // 3 columns.
                    if (!isInverted) {
                        if (--eYIndex < 0) {
                            isInverted = true;
                            eYIndex = 0;
                            eZIndex = (byte) (((eZIndex / 4)) << 2);
                            speedStep = (byte) ((formationType == 2) ? (lGrid[0].length / 2) - 1 : lGrid[0].length - 1);
                            lastFrameRate = 0;
                            while (kGrid[eYIndex][eZIndex] == -1) {
                                eYIndex--;
                            }
                        }
                    } else {
                        // Below 0, speedStep wraps while a species is held (tutorialShown).
                        // Without one, the cursor returns to the grid's last row.
                        if (--speedStep < 0) {
                            if (tutorialShown) {
                                speedStep = (byte) (lGrid[0].length - 1);
                            } else {
                                isInverted = false;
                                eYIndex = (byte) (kGrid.length - 1);
                                eZIndex = (byte) (((eZIndex / 4)) << 2);
                                speedStep = 0;
                                lastFrameRate = 0;
                            }
                        }
                        while ((tutorialShown == false) && (kGrid[eYIndex][eZIndex] == -1)) {
                            eYIndex--;
                        }
                    }
                } else if (isKeyHeld(16)) {
                    // Down in the grid skips empty cells only while the row is below 4. Past the
                    // last row the cursor enters the layout at 0, 0.
                    if (!isInverted) {
                        eYIndex++;

                        while ((eYIndex < 4) && (kGrid[eYIndex][eZIndex] == -1)) {
                            eYIndex++;
                        }

                        if (eYIndex >= kGrid.length) {
                            isInverted = true;
                            eYIndex = 0;
                            eZIndex = (byte) (((eZIndex / 4)) << 2);
                            speedStep = 0;
                            lastFrameRate = 0;
                        }
                    } else if (++speedStep >= lGrid[0].length) {
                        if (tutorialShown) {
                            speedStep = 0;
                        } else {
                            isInverted = false;
                            eYIndex = 0;
                            eZIndex = (byte) (((eZIndex / 4)) << 2);
                            speedStep = 0;
                            lastFrameRate = 0;
                        }
                    }
                } else if (isKeyHeld(256)) {
                    // In the grid, a filled species for which isTaken is false, with none held, is
                    // picked up and the cursor jumps into the layout. If a layout slot was already
                    // chosen (needsRefresh2), the species is written there at rowLimit * width +
                    // colLimit, with width 3 for formationType 2 and 4 otherwise.
                    if (!isInverted && kGrid[eYIndex][eZIndex] != -1 && !GameActions.isTaken(kGrid[eYIndex][eZIndex]) && !tutorialShown) {
                        if (!needsRefresh2) {
                            isInverted = true;
                            tutorialShown = true;
                            speedStep = 0;
                            lastFrameRate = 0;
                        } else {
                            activeCards[rowLimit * ((formationType == 2) ? 3 : 4) + colLimit] = (short) kGrid[eYIndex][eZIndex];
                            needsRefresh2 = false;
                        }
                    } else if (isInverted) {
                        // In the layout, a held species is written at the cursor. Without one, the
                        // first press chooses a slot and the second swaps the two slots. Row 2,
                        // column 1 with width 4 is slot 9.
                        if (!needsRefresh2) {
                            if (tutorialShown) {
                                activeCards[lastFrameRate * ((formationType == 2) ? 3 : 4) + speedStep] = (short) kGrid[eYIndex][eZIndex];
                                tutorialShown = false;
                            } else {
                                needsRefresh2 = true;
                                colLimit = speedStep;
                                rowLimit = lastFrameRate;
                            }
                        } else {
                            short held = activeCards[lastFrameRate * ((formationType == 2) ? 3 : 4) + speedStep];
                            activeCards[lastFrameRate * ((formationType == 2) ? 3 : 4) + speedStep] = activeCards[rowLimit * ((formationType == 2) ? 3 : 4) + colLimit];
                            activeCards[rowLimit * ((formationType == 2) ? 3 : 4) + colLimit] = (short) held;
                            needsRefresh2 = false;
                        }
                    }
                } else if (isKeyHeld(8192)) {
                    // The team is accepted only when the selected species is in it. eaIndex was
                    // worked out at the end of the previous update; -1 shows string 278.
                    if (eaIndex != -1) {
                        GameActions.removeLoser();
                        GameFlow.applyState(751);
                    } else {
                        dialogMessage = getStringAt(278);
                    }
                } else if (isKeyHeld(4096)) {
                    // Back opens the confirm screen 760 when nothing is held or chosen. Otherwise
                    // it only drops the held species or the chosen slot.
                    if (!needsRefresh2 && !tutorialShown) {
                        GameFlow.applyState(760);
                    } else {
                        tutorialShown = false;
                        needsRefresh2 = false;
                    }
                }

                // Every update rebuilds kGrid and lGrid for formationType from the first
                // atTable[2f] roster slots, row by row. With rows of 4, slot 7 lands at [1][3];
                // formationType 2 uses rows of 3.
                switch (formationType) {
                    case 0:
                        kGrid = gGrid;
                        lGrid = new int[8][4];

                        for (int g = 0; g < atTable[formationType * 2]; g++) {
                            lGrid[g / 4][(g % 4)] = activeCards[g];
                        }
                        break;

                    case 1:
                        kGrid = hGrid;
                        lGrid = new int[3][4];
                        for (int g = 0; g < atTable[formationType * 2]; g++) {
                            lGrid[g / 4][(g % 4)] = activeCards[g];
                        }
                        break;

                    case 2:
                        kGrid = iGrid;
                        lGrid = new int[4][3];
                        for (int g = 0; g < atTable[formationType * 2]; g++) {
                            lGrid[g / 3][(g % 3)] = activeCards[g];
                        }
                        break;

                    case 3:
                        kGrid = jGrid;
                        lGrid = new int[3][4];
                        for (int g = 0; g < atTable[formationType * 2]; g++) {
                            lGrid[g / 4][(g % 4)] = activeCards[g];
                        }
                        break;

                    default:
                        break;
                }

                // eaIndex is -1 when the selected species is not in the team. If it appears
                // twice, the later slot wins.
                eaIndex = -1;

                for (int g = 0; g < atTable[formationType * 2]; g++) {
                    if (gridCounts[0] == activeCards[g]) {
                        eaIndex = g;
                    }
                }
                break;

            case 760:
                if (isKeyHeld(8448)) {
                    for (int g = 0; g < atTable[formationType * 2]; g++) {
                        activeCards[g] = -1;
                    }
                    GameActions.clearChallengeTeam();
                    GameFlow.applyState(751);
                    return;
                }
                if (isKeyHeld(4096)) {
                    GameFlow.applyState(103);
                    return;
                }
                break;

            default:
                // Any screenId without a case here is passed to handleScreen unchanged.
                handleScreen(screenId);
                break;
        }
    }
}
