/**
 * Per-frame input handling for each game state.
 */
public final class GameController extends GameState2 {

    /**
     * This handles one frame of input for the current state by mutating shared static fields. Each
     * case returns or breaks with the same effect, and states not listed fall through to
     * updateSharedState.
     */
    public static void updateState() {
        switch (state) {
            case 51: {
                // lastOffset is the highest scroll offset of a 10-row window over the list. For 25
                // entries it is 15, so rows 15..24 are the last page. The cursor wraps over
                // lastOffset + 10 entries.
                int lastOffset = menuSizes[0] - 10;
                if (gameMode == 0 && selectedSpecies[0] == 204) {
                    // For species 204 in mode 0, the list length is the option count capped at 30.
                    // 42 options give lastOffset 20 and 12 options give 2.
                    lastOffset = (GameActions.getOptionCount() > 30 ? 30 : GameActions.getOptionCount()) - 10;
                }
                if (isPressed(4096)) {
                    GameFlow.applyState(fromCatalog ? 3 : 105);
                    selectionActive = false;
                    markedSlot = -1;
                    scrollOffset = 0;
                    if (fromCatalog && GameState.featuredSlot <= 9 && GameState.featuredSlot != 0 && catalogIndex != -1
                            && catalogIndex != -1) {
                        pendingFeature = GameState.featuredSlot;
                        featurePending = true;
                    }
                } else if (isPointerInput() && !isPressed(64) && !isPressed(4) && !isPressed(256) && selectionActive
                        && !fromCatalog) {
                    selectionActive = false;
                    cursor = 0;
                    redraw = true;
                    GameScreens.syncSelection();
                } else if (!isPressed(16) && (!isHeld(65552) || repeatTicks % 5 != 0)) {
                    if (!isPressed(1) && (!isHeld(16385) || repeatTicks % 5 != 0)) {
                        if (isPressed(64)) {
                            // Page 0 has three columns. A left move from column 0 leaves to the
                            // previous page, wrapping over 3 pages. Other pages have no column
                            // movement, so leaving them resets columnIndex first. Entering page 0
                            // from the right therefore lands on column 1, and entering it from the
                            // left lands on column 0.
                            if (pageIndex == 0) {
                                if (columnIndex % 3 == 0) {
                                    pageIndex = GameScreens.wrapIndex(--pageIndex, 3);
                                } else {
                                    columnIndex = (3 + --columnIndex) % 3;
                                }
                            } else {
                                columnIndex = 1;
                                pageIndex = GameScreens.wrapIndex(--pageIndex, 3);
                            }
                            redraw = true;
                        } else if (isPressed(4)) {
                            if (pageIndex == 0) {
                                if (columnIndex % 3 == 2) {
                                    pageIndex = GameScreens.wrapIndex(++pageIndex, 3);
                                } else {
                                    columnIndex = ++columnIndex % 3;
                                }
                            } else {
                                columnIndex = 0;
                                pageIndex = GameScreens.wrapIndex(++pageIndex, 3);
                            }
                            redraw = true;
                        }
                    } else {
                        repeatTicks = 0;
                        // Moving up from the top visible row scrolls the window. From the very top
                        // it wraps to the last page. With lastOffset 15, cursor 0 at offset 0
                        // becomes offset 15 and cursor 24.
                        if (cursor == scrollOffset) {
                            if (scrollOffset == 0) {
                                scrollOffset = lastOffset;
                            } else {
                                scrollOffset--;
                            }
                        }
                        cursor = GameScreens.wrapIndex(--cursor, lastOffset + 10);
                        redraw = true;
                    }
                } else {
                    repeatTicks = 0;
                    // This mirrors the up case. At the bottom visible row (offset + 9) the window
                    // scrolls, and on the last page it wraps back to offset 0 together with the
                    // cursor.
                    if (cursor == scrollOffset + 10 - 1) {
                        if (scrollOffset == lastOffset) {
                            scrollOffset = 0;
                        } else {
                            scrollOffset++;
                        }
                    }
                    cursor = GameScreens.wrapIndex(++cursor, lastOffset + 10);
                    redraw = true;
                }
                // Confirm fires on 8192 (not from the catalog) or on 256. In gameMode 7, 256 only
                // counts while a selection is active and not from the catalog.
                if ((isPressed(8192) && !fromCatalog || isPressed(256))
                        && (!isPressed(256) || gameMode != 7 || selectionActive && !fromCatalog)) {
                    // A plain confirm starts the match. 256 during an active selection instead
                    // marks or swaps slots in the list.
                    if (!isPressed(256) || selectionActive && !fromCatalog) {
                        markedSlot = -1;
                        scrollOffset = 0;
                        // For these rounds, columns 5 and 6 of playerStats are zeroed for every
                        // player, in groups of four. teamSize / 4 rounds down, so when teamSize is
                        // not a multiple of 4 the last few players are left untouched.
                        if (subMode == 3 && round >= 3 && !secondLeg || (gameMode == 6 || gameMode == 7)
                                && festivalSchedule[2 * (round - 1)] == 2 && festivalSchedule[2 * (round - 1) + 1] >= 3
                                && !secondLeg) {
                            for (int group = 0; group < teamSize / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    playerStats[(group << 2) + member][5] = 0;
                                    playerStats[(group << 2) + member][6] = 0;
                                }
                            }
                        }
                        // Only the first 11 home flags are checked. If any is set, the match does
                        // not start and state 150 is shown.
                        boolean noneFlagged = true;
                        for (int i = 0; i < 11; i++) {
                            if (GameState.home.playerFlags[i]) {
                                noneFlagged = false;
                                break;
                            }
                        }
                        if (noneFlagged) {
                            // freshStart is raised only on the first start; later starts keep
                            // matchInitialized and skip it.
                            if (!matchInitialized) {
                                freshStart = true;
                                matchInitialized = true;
                            }
                            startMatch = true;
                        } else {
                            GameFlow.applyState(150);
                        }
                    } else {
                        // The first press marks a slot. A second press on another slot swaps the
                        // two and clears the mark. A press on the same slot just clears the mark.
                        if (markedSlot == -1) {
                            markedSlot = cursor;
                        } else if (markedSlot != cursor) {
                            GameScreens.swapSlots(0, markedSlot, cursor);
                            markedSlot = -1;
                        } else if (markedSlot == cursor) {
                            markedSlot = -1;
                            redraw = true;
                        }
                        redraw = true;
                    }
                }
                // This test is markedSlot > 0, so a mark on slot 0 is not cleared by this input.
                if (isPressed(512) && markedSlot > 0) {
                    markedSlot = -1;
                    redraw = true;
                    return;
                }
                break;
            }

            case 103:
                if (gameMode == 1 || gameMode == 2 || gameMode == 4 || gameMode == 8) {
                    if (isPressed(2048) && !altBlitz) {
                        if (subMode != 0 && subMode != 6 && gameMode != 8) {
                            redraw = true;
                            rosterMode = !rosterMode;
                            // 320 is the starting slide offset for the roster panel animation.
                            slideOffset = 320;
                            GameRenderer.loadSpecies(0, speciesGrid[gridRow][gridIndex], 0);
                            if (rosterMode) {
                                swapPending = false;
                                swapSource = -1;
                                // gameMode 4 rosters start with the cursor on column 7, all others
                                // on column 0.
                                cursor = (gameMode == 4) ? 7 : 0;
                                highlightSlot = 0;
                                rowCursor = 0;
                            }
                            GameScreens.syncSelection();
                        }
                    }

                    if (isPressed(8192) || (isPressed(256) && (subMode == 1 && altBlitz || subMode == 0 || subMode == 6 || subMode == 11))) {
                        redraw = true;

                        if (subMode == 0) {
                            GameActions.setupRoster(false, 32);
                            GameFlow.applyState((subMode > 3) ? 122 : 111);
                            return;
                        }

                        if (subMode == 6) {
                            GameActions.setupRoster(false, 56);
                            GameFlow.applyState(((subMode > 3) && (subMode < 6)) ? 122 : 111);
                            return;
                        }

                        if (subMode == 1 && altBlitz) {
                            GameActions.setupRoster(false, 32);
                            GameFlow.applyState((subMode > 3) ? 122 : 111);
                            return;
                        }

                        if (subMode == 11)
                        {
                            round = 0;
                            // Grid indices 0..15 give challenge type 0, 16..23 give 1 and 24..31
                            // give 2. For example, 20 / 8 = 2, minus 1, is 1.
                            challengeType = (gridIndex / 8 == 0) ? 0 : gridIndex / 8 - 1;
                            teamSize = 32;
                            // There is no return here. The following test excludes subMode 11, so
                            // control reaches the else branch, whose switch ignores subMode 11.
                            GameFlow.applyState(760);
                        }

                        if ((autoFillCount != teamSize) && (subMode != 11)) {
                            // place the picked species in a random slot first
                            if (autoFillCount == 0 && (rosterMode && !swapPending)) {
                                int currentMode = subMode;
                                playerSlot = GameRenderer.randomRange(0, teamSize - 1);
                                roster[playerSlot] = (short) swapSource;
                                autoFillCount++;
                            }

                            GameActions.setupRoster(true, teamSize);
                            GameRenderer.loadSpecies(0, roster[playerSlot], 0);
                            swapSource = -1;
                            if (!rosterMode) {
                                rosterMode = true;
                            }
                        } else {
                            // From here on selectedSpecies[0] holds the player's roster slot
                            // index, not a species id.
                            selectedSpecies[0] = playerSlot;
                            switch (subMode) {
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

                // This branch is for any input other than a confirm. Every confirm combination
                // goes to the else branch further down.
                if (!isPressed(256) && !(isPressed(8192) && gameMode == 0)
                        && !(isPressed(8192) && (gameMode == 5 || gameMode == 6 || gameMode == 7 || gameMode == 8 || partyMode == 2 || partyMode == 6)))
                {
                    if (isPressed(4096))
                    {
                        redraw = true;
                        if (gameMode == 5) {
                            teamPage = 0;
                        }

                        if (catalogSelect) {
                            GameFlow.applyState(101);
                        } else if (pickIndex > 0) {
                            pickIndex--;
                            // pickHistory stores one (row, index) pair per pick, at [pick * 2] and
                            // [pick * 2 + 1]. Stepping back restores the previous pick's cell.
                            gridRow = pickHistory[pickIndex << 1];
                            gridIndex = pickHistory[(pickIndex << 1) | 1];
                            GameRenderer.loadSpecies(pickIndex, speciesGrid[gridRow][gridIndex], 0);
                        } else if (fromMainMenu) {
                            GameFlow.applyState(137);
                        } else if (partyMode == 6 || partyMode == 2) {
                            if (partyMode == 6) {
                                GameFlow.applyState(621);
                            } else {
                                GameFlow.applyState(131);
                            }
                        } else if (gameMode == 5 && round != 0) {
                            // All 121 roster entries are scanned. If the species occurs more than
                            // once, the last match wins.
                            for (int i = 0; i < 121; i++) {
                                if (roster[i] == playerSlot) {
                                    selectedSpecies[0] = i;
                                }
                            }
                            GameFlow.applyState(141);
                        } else if (gameMode == 5) {
                            GameFlow.applyState(101);
                        } else if (gameMode == 7) {
                            if (returnState == 364) {
                                GameFlow.applyState(364);
                            } else {
                                GameFlow.applyState(367);
                            }
                        } else {
                            if (editMode) {
                                if (editOpponent) {
                                    markedSlot = -1;
                                    scrollOffset = 0;
                                    editOpponent = false;
                                    GameFlow.applyState(301);
                                    return;
                                } else if (editStep >= 3) {
                                    GameFlow.applyState(303);
                                    return;
                                } else if (subMode == 9) {
                                    GameFlow.applyState(506);
                                    return;
                                } else if (editStep == 2) {
                                    GameFlow.applyState(305);
                                } else {
                                    GameFlow.applyState(300);
                                }
                            } else {
                                GameFlow.applyState((gameMode == 0) ? 101 : 102);
                            }
                        }
                    } else if (isPressed(85))
                    {
                        // On the wild slot (index 88) in edit mode, vertical input does nothing
                        // here.
                        if (!editMode || !hasWildSlot || gridIndex != 88 || !isPressed(17)) {
                            if (gameMode == 0 || subMode == 0) {
                                GameScreens.syncSelection();
                            }

                            if (rosterMode) {
                                if (subMode > 3 && subMode < 6) {
                                    if (subMode == 5) {
                                        if (isPressed(68))
                                        {
                                            cursor = 0;
                                        }

                                        // highlightSlot is the top of a 4-row visible window.
                                        // Moving up past it drags the window up, wrapping to the
                                        // last slot.
                                        if (isPressed(1) && highlightSlot == rowCursor) {
                                            if (--highlightSlot < 0) {
                                                highlightSlot = teamSizes[teamLevel] - 1;
                                            }
                                        } else if (isPressed(16)
                                                && (highlightSlot == rowCursor - 3 || highlightSlot == teamSizes[teamLevel] + rowCursor - 3)
                                                && ++highlightSlot > teamSizes[teamLevel] - 1) {
                                            highlightSlot = 0;
                                        }
                                        // rowCursor wraps over the team size of the current level.
                                        rowCursor = moveCursor(1, 0x0010, rowCursor, teamSizes[teamLevel], true);
                                    } else {
                                        cursor = moveCursor((0x0040), (0x0004), cursor, 2, true);

                                        if (isPressed(68))
                                        {
                                            // Each of the two columns holds teamSize / 2 slots.
                                            // Switching columns keeps the row offset: with
                                            // teamSize 16, top 3 in column 0 becomes 11 in column
                                            // 1.
                                            highlightSlot = cursor * (teamSize >> 1) + (highlightSlot % (teamSize >> 1));
                                        }

                                        if (isPressed(1) && highlightSlot == rowCursor + cursor * (teamSize >> 1)) {
                                            if (--highlightSlot < cursor * (teamSize >> 1)) {
                                                highlightSlot = (cursor + 1) * (teamSize >> 1) - 1;
                                            }
                                        } else if (isPressed(16) && (highlightSlot == rowCursor + cursor * (teamSize >> 1) - 3
                                                || highlightSlot == rowCursor + cursor * (teamSize >> 1) + 13)
                                                && ++highlightSlot > (cursor + 1) * (teamSize >> 1) - 1) {
                                            highlightSlot = cursor * (teamSize >> 1);
                                        }
                                        rowCursor = moveCursor(1, 0x0010, rowCursor, (teamSize >> 1), true);
                                    }
                                } else {
                                    cursor = moveCursor((0x0040), (0x0004), cursor, (subMode >= 6 ? 8 : (teamSize >> 2)), false);

                                    if (cursor == 7 && (subMode >= 6)) {
                                        // With subMode 6 and above, column 7 has 2 rows, column 0
                                        // has 8 and the rest have 7. Below subMode 6, every column
                                        // has 4.
                                        rowCursor = moveCursor(1, 0x0010, rowCursor, 2, true);
                                    } else if (cursor == 0) {
                                        rowCursor = moveCursor(1, 0x0010, rowCursor, (subMode >= 6 ? 8 : 4), true);
                                    } else {
                                        rowCursor = moveCursor(1, 0x0010, rowCursor, (subMode >= 6 ? 7 : 4), true);
                                    }
                                    // highlightSlot = column * row length + how far the 4-row
                                    // window has scrolled. For subMode 6, column 2 and row 5 give
                                    // 16 + 2 = 18.
                                    highlightSlot = cursor * (subMode >= 6 ? 8 : 4) + (rowCursor > 3 ? rowCursor - 3 : 0);
                                }
                            } else if (pickIndex < 2) {
                                redraw = true;
                                int refp;
                                if (isPressed(4)) {
                                    refp = gridRow;
                                    // The index wraps inside [gridStart, gridEnd]. The grid is
                                    // laid out in blocks of 8 cells.
                                    if (++gridIndex > gridEnd) {
                                        gridIndex = gridStart;
                                    }

                                    if (editMode && editStep == 0 && hasWildSlot && gridIndex == 32) {
                                        rowStart = 24;
                                    }

                                    // An empty cell, or crossing into the next block (index % 8 ==
                                    // 0), moves to the start of the next block of 8, wrapping back
                                    // to gridStart.
                                    if ((speciesGrid[gridRow][gridIndex] == -1) || (gridIndex % 8 == 0)) {
                                        rowStart += 8;
                                        if (rowStart > gridEnd) {
                                            rowStart = gridStart;
                                        }
                                        gridIndex = rowStart;
                                        GameFlow.updateTargetPiece();
                                    }

                                    if (editMode && editStep == 0 && hasWildSlot && gridIndex == 88) {
                                        gridRow = 0;
                                    }

                                    // This walks down toward row 0 until a filled cell is found.
                                    // At row 0 it moves on to the next block and restores the
                                    // starting row. The loop only ends once some filled cell is
                                    // reached.
                                    while (speciesGrid[gridRow][gridIndex] == -1) {
                                        if (gridRow == 0) {
                                            rowStart += 8;
                                            if (rowStart > gridEnd) {
                                                rowStart = gridStart;
                                            }
                                            gridRow = refp;
                                        } else {
                                            gridRow--;
                                        }
                                        gridIndex = rowStart;
                                    }
                                } else if (isPressed(0x0040)) {
                                    refp = gridRow;
                                    if (--gridIndex < gridStart) {
                                        gridIndex = gridEnd;
                                    }

                                    if (editMode && editStep == 0 && hasWildSlot && gridIndex == 88) {
                                        rowStart = 88;
                                        gridRow = 0;
                                    }

                                    // (index + 1) % 8 == 0 means the move stepped back into the
                                    // previous block's last column, so the cursor jumps to that
                                    // block's last filled cell.
                                    if ((speciesGrid[gridRow][gridIndex] == -1) || ((gridIndex + 1) % 8 == 0)) {
                                        rowStart -= 8;
                                        if (rowStart < gridStart) {
                                            rowStart = gridEnd - 7;
                                        }
                                        gridIndex = rowStart;
                                        while (speciesGrid[gridRow][gridIndex] == -1) {
                                            if (gridRow == 0) {
                                                rowStart -= 8;
                                                if (rowStart < gridStart) {
                                                    rowStart = gridEnd - 7;
                                                }
                                                gridRow = refp;
                                            } else {
                                                gridRow--;
                                            }
                                            gridIndex = rowStart;
                                        }

                                        int wp = 0;
                                        for (int x1 = 0; x1 < 8; x1++) {
                                            if (speciesGrid[gridRow][rowStart + x1] != -1) {
                                                wp++;
                                            }
                                        }
                                        // This assumes the filled cells sit contiguously from the
                                        // left. With 5 filled cells in the block at 16, the index
                                        // becomes 20.
                                        gridIndex = rowStart + wp - 1;
                                        GameFlow.updateTargetPiece();
                                    }
                                } else if (isPressed(0x0001)) {
                                    // Vertical moves stay within the 4-row group starting at
                                    // columnStart and wrap over its filled rows. With 3 filled
                                    // rows and columnStart 0, moving up from row 0 lands on row 2.
                                    int wp = 0;
                                    for (int x1 = 0; x1 < 4; x1++) {
                                        if (speciesGrid[columnStart + x1][gridIndex] != -1) {
                                            wp++;
                                        }
                                    }

                                    gridRow -= 1;
                                    if (gridRow - columnStart < 0) {
                                        gridRow = columnStart + wp - 1;
                                    }
                                } else if (isPressed(0x0010)) {
                                    int wp = 0;
                                    for (int x1 = 0; x1 < 4; x1++) {
                                        if (speciesGrid[columnStart + x1][gridIndex] != -1) {
                                            wp++;
                                        }
                                    }

                                    gridRow += 1;
                                    if (gridRow - columnStart > wp - 1) {
                                        gridRow = columnStart;
                                    }
                                }

                                // The preview follows the cursor. In edit mode it shows the
                                // opponent (side 1), when picking from the catalog it shows side
                                // 0, and otherwise it shows the current pick.
                                if (editMode && editOpponent) {
                                    GameRenderer.loadSpecies(1, speciesGrid[gridRow][gridIndex], 0);
                                    selectedSpecies[1] = speciesGrid[gridRow][gridIndex];
                                }
                                else if (catalogSelect) {
                                    GameRenderer.loadSpecies(0, speciesGrid[gridRow][gridIndex], 0);
                                    selectedSpecies[0] = speciesGrid[gridRow][gridIndex];
                                }
                                else {
                                    GameRenderer.loadSpecies(pickIndex, speciesGrid[gridRow][gridIndex], pickIndex);
                                    selectedSpecies[pickIndex] = speciesGrid[gridRow][gridIndex];
                                }
                            }

                        }
                    } else if (isPressed(0x0082))
                    {
                        if (gameMode == 0 || subMode == 0) {
                            GameScreens.syncSelection();
                        }

                        if (pickIndex < 2) {
                            // Block jumps only apply when the range spans more than one block of
                            // 8.
                            if (gridEnd - gridStart > 7) {
                                redraw = true;

                                if (isPressed(2)) {
                                    // This jumps to the next block at row 0 and skips blocks whose
                                    // first cell is empty. At least one block must have a filled
                                    // first cell, or the loop never ends.
                                    gridIndex = rowStart + 8;
                                    if (gridIndex > gridEnd) {
                                        gridIndex = gridStart;
                                    }
                                    gridRow = 0;
                                    while (speciesGrid[gridRow][gridIndex] == -1) {
                                        gridIndex += 8;
                                        if (gridIndex > gridEnd) {
                                            gridIndex = gridStart;
                                        }
                                    }
                                } else if (isPressed(128)) {
                                    gridIndex = rowStart - 8;

                                    // In edit step 0 with a wild slot, these jumps go straight to
                                    // indices 88 and 116.
                                    if (editMode && editStep == 0 && hasWildSlot) {
                                        if (gridIndex == 32) {
                                            gridIndex = 88;
                                        } else if (gridIndex == 112) {
                                            gridIndex = 116;
                                        }
                                    }

                                    if (gridIndex < gridStart) {
                                        gridIndex = gridEnd - 7;
                                    }
                                    gridRow = 0;
                                    while (speciesGrid[gridRow][gridIndex] == -1) {
                                        gridIndex -= 8;
                                        if (gridIndex < gridStart) {
                                            gridIndex = gridEnd - 8;
                                        }
                                    }
                                }

                                // The new block origin is stored so later cell moves wrap within
                                // it.
                                columnStart = gridRow;
                                rowStart = gridIndex;
                                GameFlow.updateTargetPiece();

                                if (editOpponent)
                                {
                                    GameRenderer.loadSpecies(1, speciesGrid[gridRow][gridIndex], 0);
                                    selectedSpecies[1] = speciesGrid[gridRow][gridIndex];
                                }
                                else if (catalogSelect) {
                                    GameRenderer.loadSpecies(0, speciesGrid[gridRow][gridIndex], 0);
                                    selectedSpecies[0] = speciesGrid[gridRow][gridIndex];
                                }
                                else {
                                    GameRenderer.loadSpecies(pickIndex, speciesGrid[gridRow][gridIndex], pickIndex);
                                    selectedSpecies[pickIndex] = speciesGrid[gridRow][gridIndex];
                                }
                            }
                        }
                    }
                } else {
                    int rowLength;
                    if (gameMode == 4) {
                        for (int x = 1; x < 7; x++) {
                            // Mode 4 clears roster slots 7 + 8x for x 1..6, that is 15, 23, 31,
                            // 39, 47 and 55.
                            roster[7 + (x << 3)] = -1;
                        }
                    }

                    redraw = true;

                    if (gameMode == 5) {
                        teamPage = 0;
                    }

                    // A catalog quick start resets every match setting to defaults: tactic 2,
                    // biases 5/5, formation 0, 6 periods and zeroed counters.
                    if (catalogSelect && !GameActions.isLocked(speciesGrid[gridRow][gridIndex])) {
                        catalogSelect = true;
                        GameRenderer.updateColors();

                        partyMode = 0;

                        GameRenderer.initSlotArrays(0);
                        GameRenderer.initSlotArrays(1);

                        matchTimer = 0;
                        homeSide = 1;
                        awaySide = 1;

                        homeCounter = 0;
                        awayCounter = 0;
                        showIntro = true;

                        periodCounter = 0;

                        periodCount = 6;
                        homeTally = 0;
                        awayTally = 0;

                        tacticStyle[0] = tacticStyle[1] = 2;
                        attackBias[0] = attackBias[1] = 5;
                        defenseBias[0] = defenseBias[1] = 5;
                        GameState.formation[0] = GameState.formation[1] = 0;

                        GameScreens.setState(6);
                    } else if (gameMode == 1 || gameMode == 2 || gameMode == 4)
                    {
                        // Row length per subMode matches the layouts used by navigation above: 4,
                        // half the team, the team size for the level, or 8.
                        if (subMode <= 3) {
                            rowLength = 4;
                        } else if (subMode < 5) {
                            rowLength = teamSize >> 1;
                        } else if (subMode == 5) {
                            rowLength = teamSizes[teamLevel];
                        } else {
                            rowLength = 8;
                        }

                        if (rosterMode) {
                            // The first confirm records the source slot. The second confirm
                            // assigns the source to the slot under the cursor.
                            if (swapSource == -1) {
                                // A slot index is column * row length + row. For example, row
                                // length 8, column 2 and row 3 give 19.
                                swapSource = cursor * (rowLength) + rowCursor;
                                swapPending = true;
                            } else {
                                GameActions.assignSlot((short) swapSource, (short) (cursor * (rowLength) + rowCursor));
                            }
                        } else {
                            rosterMode = true;
                            swapSource = speciesGrid[gridRow][gridIndex];

                            if (gameMode == 4) {
                                cursor = 7;
                            } else {
                                cursor = 0;
                            }

                            swapPending = false;
                            // find the first empty roster slot
                            int xPos;
                            // This finds the first empty (-1) slot. When there is none, xPos
                            // equals teamSize and nothing is assigned.
                            for (xPos = 0; xPos < teamSize; xPos++) {
                                if (roster[xPos] == -1) {
                                    break;
                                }
                            }

                            if (xPos != teamSize) {
                                GameActions.assignSlot((short) swapSource, (short) xPos);
                                // This converts the slot back to column and row. With a row length
                                // of 11, slot 14 gives column 1 and row 3.
                                cursor = xPos / rowLength;
                                rowCursor = xPos % rowLength;

                                if (rowLength > 4) {
                                    highlightSlot = rowCursor;
                                }
                            }
                        }

                        GameRenderer.refreshTeamView();
                    } else if (editMode && hasWildSlot && gridIndex == 88) {
                        // Only the own side may take the wild slot. For the opponent, text 117 is
                        // shown instead.
                        if (!editOpponent)
                        {
                            selectedSpecies[0] = -1;
                            editPage = 0;
                            GameRenderer.loadPage(0);
                            editRowStart = -1;
                            GameFlow.applyState(301);
                            return;
                        } else {
                            message = getText(117);
                        }
                    } else if (!GameActions.isLocked(speciesGrid[gridRow][gridIndex])) {
                        // The pick is recorded before pickIndex advances, so the back input can
                        // restore it.
                        pickHistory[(pickIndex << 1)] = gridRow;
                        pickHistory[(pickIndex << 1) | 1] = gridIndex;

                        if (editMode && editOpponent) {
                            selectedSpecies[1] = speciesGrid[gridRow][gridIndex];
                        } else {
                            selectedSpecies[pickIndex] = speciesGrid[gridRow][gridIndex];
                        }

                        if (pickIndex == 0) {
                            // After the first pick the cursor moves off that cell. It takes the
                            // right neighbour if it is filled and in the same block. From column 0
                            // it goes to the next block, or up a row. Otherwise it takes the left
                            // neighbour.
                            if (gameMode != 5 && partyMode != 2 && partyMode != 2 && !editMode) {
                                pickIndex++;

                                if (gameMode != 7) {
                                    if ((speciesGrid[gridRow][(gridIndex + 1) % ((gridEnd - gridStart) + 1) + gridStart] != -1) && (gridIndex % 8 != (8) - 1)) {
                                        gridIndex++;
                                    } else if (gridIndex % 8 == 0) {
                                        if (gridRow == 0) {
                                            gridIndex += 8;
                                        } else {
                                            gridIndex += (8) - 1;
                                            gridRow--;
                                        }
                                    } else {
                                        gridIndex--;
                                    }

                                    // These checks keep the moved index inside [gridStart,
                                    // gridEnd].
                                    if (gridIndex > gridEnd) {
                                        gridIndex = gridStart;
                                    }
                                    if (gridIndex < gridStart) {
                                        gridIndex = gridEnd;
                                    }

                                    // rowStart is rounded down to a multiple of 8, so index 21
                                    // gives 16.
                                    rowStart = ((gridIndex / 8) << 3);
                                    // Slots 2 and 3 of pickHistory hold the second pick.
                                    pickHistory[2] = gridRow;
                                    pickHistory[3] = gridIndex;
                                    selectedSpecies[1] = speciesGrid[gridRow][gridIndex];

                                    GameRenderer.loadSpecies(pickIndex, selectedSpecies[1], 1);
                                }
                            }

                            if ((gameMode != 0 && subMode != 0) || partyMode == 2 || partyMode == 6 || editMode)
                            {
                                if (partyMode != 2 && partyMode != 6) {
                                    if (editMode) {
                                        editRowStart = (((gridIndex / 8) << 3));
                                        editRow = gridRow;
                                        editIndex = gridIndex;
                                        if (editStep == 1) {
                                            GameRenderer.cacheRecordIds();
                                            GameFlow.applyState(302);
                                            return;
                                        } else if (editStep == 2) {
                                            GameFlow.applyState(306);
                                            return;
                                        } else if (editStep == 3) {
                                            // Edit step 3 edits name 0, and step 4 edits the name
                                            // of the selected species.
                                            inputBuffer = new StringBuffer(playerNames[0]);
                                            originalName = playerNames[0];
                                            inputLength = inputBuffer.toString().length();
                                            textEntry = true;
                                            editConfirmed = false;
                                            GameRenderer.clearInputArrays();
                                            return;
                                        } else if (editStep == 4) {
                                            inputBuffer = new StringBuffer(playerNames[selectedSpecies[0]]);
                                            originalName = playerNames[selectedSpecies[0]];
                                            inputLength = inputBuffer.toString().length();
                                            textEntry = true;
                                            editConfirmed = false;
                                            GameRenderer.clearInputArrays();
                                            return;
                                        } else if (editStep == 5) {
                                            GameFlow.applyState(301);
                                            editConfirmed = false;
                                            return;
                                        } else if (!editOpponent) {
                                            if (subMode == 9) {
                                                // The team is checked before moving on. If the check
                                                // fails, the invalid-team text is shown and the
                                                // state is kept.
                                                if (GameRenderer.validateInput(2, markedSlot)) {
                                                    GameRenderer.loadSpecies(1, jukeboxSpecies[jukeboxIndex], 0);
                                                    GameFlow.applyState(301);
                                                    return;
                                                }
                                                message = invalidTeamText;
                                                return;
                                            }
                                            GameFlow.applyState(301);
                                        } else {
                                            if (GameRenderer.validateInput(2, markedSlot)) {
                                                confirmText = getText(104);
                                                return;
                                            }

                                            message = invalidTeamText;
                                            return;

                                        }
                                    } else {
                                        if (gameMode == 5) {
                                            if (round != 0) {
                                                playerSlot = speciesGrid[gridRow][gridIndex];

                                                for (int x = 0; x < 121; x++) {
                                                    if (roster[x] == playerSlot) {
                                                        selectedSpecies[0] = x;
                                                    }
                                                }
                                            } else {
                                                GameActions.startTeamSeason();
                                            }

                                            GameActions.saveTeamProgress(true, "cl_sav" + subMode);
                                            GameFlow.applyState(141);
                                        } else if (gameMode == 6) {

                                            if (round != 0) {
                                                playerSlot = speciesGrid[gridRow][gridIndex];

                                                for (int x = 0; x < 121; x++) {
                                                    if (roster[x] == playerSlot) {
                                                        selectedSpecies[0] = x;
                                                    }
                                                }
                                            } else {
                                                festivalRestart = false;
                                                activeSchedule = defaultSchedule;

                                                GameActions.generateFestival();
                                                GameActions.copyFestival();

                                                int score = GameRenderer.averageStatScore(0);
                                                // Starting festival points are 50 per tenth of the
                                                // average stat score, capped at 500. An average of
                                                // 60 gives 60 * 11 / 100 = 6, which is 300 points.
                                                // An average of 91 or more hits the cap of 10.
                                                score = (score * 11) / 100;
                                                if (score > 10) {
                                                    score = 10;
                                                }
                                                festivalPoints = (score * 50);
                                            }
                                            if (autoSave) {
                                                GameActions.saveFestivalProgress(true, "cl_sav" + subMode);
                                            }
                                            GameFlow.applyState(508);
                                        } else if (gameMode == 7) {
                                            pickIndex = 0;
                                            if (jukeboxStage == 1 || jukeboxStage == 2) {
                                                GameRenderer.loadSpecies(0, selectedSpecies[0], 0);
                                                GameFlow.applyState(301);
                                            } else if (selectedSpecies[0] == (jukeboxData[22] & 0xFF)) {
                                                message = getText(120);
                                            }
                                            else {
                                                confirmText = getText(253);
                                            }
                                        }
                                    }
                                } else {
                                    GameRenderer.loadSpecies(0, selectedSpecies[0], 0);
                                    GameRenderer.randomRange(0, 1);
                                    GameScreens.setState(6);
                                    GameRenderer.updateColors();
                                }
                            } else {
                                GameScreens.syncSelection();
                            }
                        } else if (gameMode != 5 && gameMode != 6) {
                            colorVariant = 1;
                            // When both sides share a colour scheme, the variant is forced to 0
                            // and side 1 is reloaded.
                            if (colorSchemes[0] == colorSchemes[1]) {
                                colorVariant = 0;
                                GameRenderer.loadSpecies(1, selectedSpecies[1], 0);
                            }

                            GameRenderer.updateColors();
                            GameFlow.applyState(104);
                        }
                    }
                }
                break;

            case 104:
                if (isPressed(8448)) {
                    GameRenderer.updateColors();
                    if (fromMainMenu) {
                        partyMode = 0;
                        GameRenderer.randomRange(0, 1);
                        GameScreens.setState(6);
                    } else if (gameMode == 0) {
                        GameFlow.applyState(102);
                    } else {
                        tacticStyle[0] = tacticStyle[1] = 2;
                        attackBias[0] = attackBias[1] = 5;
                        defenseBias[0] = defenseBias[1] = 5;
                        GameFlow.applyState(105);
                    }
                    GameState.formation[0] = GameState.formation[1] = 0;
                    GameRenderer.initSlotArrays(0);
                    GameRenderer.initSlotArrays(1);
                    if (gameMode == 7 && jukeboxActive) {
                        GameRenderer.prepareJukeboxRound();
                        GameRenderer.startJukeboxRound();
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    if (gameMode == 0) {
                        opponentCursor = 0;
                        GameFlow.applyState(103);
                        return;
                    }
                    if (gameMode == 5) {
                        // Stepping back from the first round of a nonzero division goes to round
                        // 121 of the division below.
                        if (--round <= 0) {
                            if (division == 0) {
                                round = 0;
                            } else {
                                round = 121;
                                division--;
                            }
                        }
                        GameFlow.applyState(141);
                        return;
                    }
                    GameFlow.applyState(139);
                    return;
                }
                if (isPressed(68)) {
                    int variant;
                    if (isPressed(64)) {
                        variant = colorVariant - 1;
                        colorVariant = variant;
                    } else {
                        variant = colorVariant + 1;
                        colorVariant = variant;
                    }
                    colorVariant = GameScreens.wrapIndex(variant, 4);
                    // colorVariant 0..3 packs two bits: / 2 gives side 0's variant and % 2 gives
                    // side 1's. Variant 3 gives 1 and 1, and variant 2 gives 1 and 0.
                    GameRenderer.loadSpecies(0, gameMode == 0 ? selectedSpecies[0] : (int) roster[selectedSpecies[0]], colorVariant / 2);
                    GameRenderer.loadSpecies(1, gameMode == 0 ? selectedSpecies[1] : (int) roster[selectedSpecies[1]], colorVariant % 2);
                    return;
                }
                break;

            case 105:
                if (isPressed(2048)) {
                    sortEnabled = !sortEnabled;
                }

                GameState homeTeam = GameState.home;

                if (isPressed(12544)) {
                    if (tacticStyle[0] == 2) {
                        homeTeam.lineShift = 0;
                    } else {
                        // lineShift = (attackBias - 5) * 2, which spans -10..10 for biases 0..10.
                        // Style 2 forces 0.
                        homeTeam.lineShift = (attackBias[0] - 5) << 1;
                    }

                    if (isPressed(8448) && !fromCatalog)
                    {
                        if (gameMode == 7) {
                            if (jukeboxWins >= 3) {
                                message = getText(1071);
                            } else {
                                message = getText(1072);
                            }
                        }

                        GameFlow.applyState((fromCatalog) ? 3 : 51);
                        if (!fromCatalog) {
                            selectionActive = true;
                        }
                    } else if (isPressed(0x1000)) {
                        if (fromCatalog)
                        {
                            GameFlow.applyState(3);
                        } else if (gameMode == 0) {
                            GameFlow.applyState(145);
                        } else {
                            GameFlow.applyState(104);
                        }
                    }
                }

                if (cursor == 0) {
                    if (isPressed(68) && gameMode != 7) {
                        if (isPressed(4)) {
                            uniformIndex[0]++;
                        } else {
                            uniformIndex[0]--;
                        }

                        uniformIndex[0] = GameScreens.wrapIndex(uniformIndex[0], uniformCount);
                        homeTeam.setUniform(uniformIndex[0]);
                        redraw = true;
                    }
                } else if (cursor == 1) {
                    // Styles 0..4 map to attack/defence pairs that always sum to 10.
                    tacticStyle[0] = moveCursorQuiet((0x0040), (0x0004), tacticStyle[0], 5, true, false);

                    if (tacticStyle[0] == 4) {
                        attackBias[0] = 0;
                        defenseBias[0] = 10;
                    } else if (tacticStyle[0] == 3) {
                        attackBias[0] = 3;
                        defenseBias[0] = 7;
                    } else if (tacticStyle[0] == 2) {
                        attackBias[0] = 5;
                        defenseBias[0] = 5;
                    } else if (tacticStyle[0] == 1) {
                        attackBias[0] = 7;
                        defenseBias[0] = 3;
                    } else if (tacticStyle[0] == 0) {
                        attackBias[0] = 10;
                        defenseBias[0] = 0;
                    }
                } else if (cursor == 2) {
                    if (isPressed(4) && gameMode != 7) {
                        GameState.formation[0]++;
                    } else if (isPressed(64) && gameMode != 7) {
                        GameState.formation[0]--;
                    }

                    // Formation wraps within 0..4.
                    if (GameState.formation[0] < 0) {
                        GameState.formation[0] = 4;
                    } else if (GameState.formation[0] > 4) {
                        GameState.formation[0] = 0;
                    }
                }

                // In gameMode 7 the cursor row here does not move.
                if (gameMode != 7) {
                    cursor = moveCursorQuiet(1, 0x0010, cursor, 3, true, false);
                    return;
                }
                break;

            case 106:
                if (isPressed(8448)) {
                    showDetails = false;
                    // skipResult consumes exactly one confirm without leaving the screen.
                    if (skipResult) {
                        skipResult = false;
                        return;
                    }
                    statsView = false;
                    statsTeam = 0;

                    // A side switch swaps ends and returns before any result is recorded.
                    if (sideSwitch)
                    {
                        GameState.activeSide = 1 - GameState.activeSide;
                        GameState.home.attacksRight = !GameState.home.attacksRight;
                        GameState.away.attacksRight = !GameState.away.attacksRight;
                        GameScreens.setState(4);
                        GameState.triggerEvent(2, GameState.activeSide, 0, 0);
                        GameActions.swapSides();
                        sideSwitch = false;
                        return;
                    }

                    if (gameMode == 0) {
                        GameFlow.applyState(101);

                        // win, draw and loss counters per species, capped at 255
                        if (GameState.home.score > GameState.away.score && recordTable[3 * selectedSpecies[0]] < 255) {
                            recordTable[3 * selectedSpecies[0]]++;
                        } else if (GameState.home.score == GameState.away.score && recordTable[3 * selectedSpecies[0] + 1] < 255) {
                            recordTable[3 * selectedSpecies[0] + 1]++;
                        } else if (recordTable[3 * selectedSpecies[0] + 2] < 255) {
                            recordTable[3 * selectedSpecies[0] + 2]++;
                        }
                    } else if (gameMode == 5)
                    {
                        if (GameState.home.score > GameState.away.score) {
                            // A win adds (3 + home goals) * 2 * (division + 2). A draw adds (2 +
                            // home goals) * (division + 2). A loss adds nothing. For example, a
                            // 2-goal win in division 1 adds 5 * 2 * 3 = 30, and a 1-goal draw in
                            // division 0 adds 3 * 2 = 6.
                            teamPoints += ((3 + (GameState.home.score)) << 1) * ((division) + 2);
                        } else if (GameState.home.score == GameState.away.score) {
                            teamPoints += ((2 + (GameState.home.score)) * ((division) + 2));
                        }

                        // The total is clamped so repeated seasons cannot push it past 16777000.
                        if (teamPoints > 16777000) {
                            teamPoints = 16777000;
                        }
                    } else {
                        if (GameState.home.score > GameState.away.score) {
                            // Outcome 3 is a win, 2 a draw and 1 a loss. 3 - matchOutcome gives
                            // offsets 0, 1 and 2, matching the win/draw/loss layout of
                            // recordTable.
                            matchOutcome = 3;
                        } else if (GameState.home.score == GameState.away.score) {
                            matchOutcome = 2;
                        } else {
                            matchOutcome = 1;
                        }

                        if (formHistory == null) {
                            formHistory = new byte[4][10];
                        }

                        for (int i = 0; i < 10; i++) {
                            if ((gameMode != 6) && (gameMode != 7)) {
                                if (round == 0) {
                                    // Form values start as -100, 0 or 100, from randomRange(-1, 1)
                                    // times 100. In later rounds they become a running average
                                    // weighted by round: new = (r*100 + old*round) / (round + 1).
                                    // For example, old 100, round 3 and r = -1 give (-100 + 300) /
                                    // 4 = 50, so the result stays within -100..100 and fits a
                                    // byte.
                                    formHistory[0][i] = (byte) (GameRenderer.randomRange(-1, 1) * 100);
                                } else {
                                    byte tmpmod = (byte) (GameRenderer.randomRange(-1, 1));
                                    formHistory[0][i] = (byte) (((((int) tmpmod) * 100) + (((int) formHistory[0][i]) * round)) / (round + 1));
                                }
                            } else {

                                if (!((gameMode == 7) && (activeSchedule[(2 * (round - 1)) + 1] > 6) && (jukeboxRace == 1))) {
                                    byte tmpmod = (byte) (GameRenderer.randomRange(-1, 1));
                                    // In festival modes the form row is the schedule type plus 1.
                                    // The weight is the schedule's second byte instead of round,
                                    // so each schedule type keeps its own running average.
                                    formHistory[activeSchedule[(2 * (round - 1))] + 1][i] = (byte) (((((int) tmpmod) * 100) + (((int) formHistory[activeSchedule[(2 * (round - 1))] + 1][i]) * activeSchedule[(2 * (round - 1)) + 1])) / (activeSchedule[(2 * (round - 1)) + 1] + 1));
                                }
                            }
                        }

                        // Here the record row comes from the species id stored in roster, not from
                        // the slot index, because selectedSpecies holds slot indices in these
                        // modes.
                        if (recordTable[(roster[selectedSpecies[0]] * 3) + (3 - matchOutcome)] < 255) {
                            recordTable[(roster[selectedSpecies[0]] * 3) + (3 - matchOutcome)]++;
                        }

                        if (gameMode == 1) {
                            GameActions.addPrize();

                            lastHomeScore = GameState.home.score;
                            lastAwayScore = GameState.away.score;

                            if (subMode == 3) {
                                // subMode 3 has two legs in its knockout rounds. secondLeg toggles
                                // per leg, and a second leg at round 0 jumps to round 3.
                                if ((round == 0) && (secondLeg)) {
                                    round += 3;
                                    secondLeg = false;
                                } else if ((round == 2) || ((round < 2) && (round >= 0) && (secondLeg))) {
                                    if (secondLeg) {
                                        round--;
                                    }

                                    secondLeg = true;
                                } else if ((round > 2) && (round < 6) && (!secondLeg)) {
                                    secondLeg = true;
                                } else {
                                    round++;
                                    secondLeg = false;
                                }
                            } else {
                                round++;
                            }

                            // When blitzVariant is 1, round 3 is skipped.
                            if ((round == 3) && (blitzVariant == 1)) {
                                round++;
                            }
                        } else if (gameMode == 4) {
                            GameActions.addAdventurePrize();
                            round++;

                        } else if ((gameMode == 6) || (gameMode == 7)) {
                            if (gameMode == 7) {
                                // The first 21 bytes are copied before the round bonus changes
                                // them.
                                jukeboxSnapshot = new byte[21];
                                System.arraycopy(jukeboxData, 0, jukeboxSnapshot, 0, 21);
                                GameRenderer.applyRoundBonus();
                            }

                            if (activeSchedule[((round - 1) << 1)] == 0) {
                                GameActions.collectRound();
                                collectStats = playerStats;

                                if (gameMode == 7) {
                                    if (jukeboxDifficulty == 0) {
                                        GameActions.adjustDifficulty();
                                    }
                                    GameActions.advanceJukebox();
                                    if (round % 2 == 0) {
                                        GameActions.chooseStats();

                                        for (int g = 0; g < chosenStats.length; g++) {
                                            chosenStats[g] = -1;
                                        }

                                        statPicks = 0;
                                        statPoints = 0;
                                    }
                                }
                            } else if (festivalSchedule[((round - 1) << 1)] == 1) {
                                GameActions.eliminateRound();
                                secondLeg = false;
                                eliminationStats = playerStats;
                            } else if (festivalSchedule[((round - 1) << 1)] == 2) {
                                GameActions.buildBracket();
                                unstableBracket = bracket;
                                unstableStats = playerStats;
                                unstableEliminated = eliminated;

                                unstableHomeScore = GameState.home.score;
                                unstableAwayScore = GameState.away.score;
                            } else if (festivalSchedule[((round - 1) << 1)] == 3) {
                                if ((extraRound) && (festivalSchedule[(2 * (round - 1)) + 1] < 7)) {
                                    GameActions.buildBracket();
                                    finalBracket = bracket;
                                    finalStats = playerStats;
                                    finalEliminated = eliminated;
                                } else {
                                    finalEliminated = true;
                                }

                                secondLeg = false;
                            }
                        } else if (gameMode == 8) {
                            // Shift binds looser than minus, so this is ((layout0 / layout1) - 1)
                            // << 1, plus 1. With 16 and 4 that is (4 - 1) << 1 = 6, plus 1 = 7.
                            // Rounds from there on take the prize path, earlier rounds advance the
                            // challenge.
                            if (round >= (challengeLayouts[2 * challengeType] / challengeLayouts[2 * challengeType + 1] - 1 << 1) + 1) {
                                GameActions.addPrize();
                            } else {
                                GameActions.advanceChallenge();
                            }
                            GameActions.removeLoser();
                            if (!eliminated && gameMode == 8 && autoSave
                                    && round - (challengeLayouts[2 * challengeType] / challengeLayouts[2 * challengeType + 1] - 1 << 1) - 2 < 7) {
                                GameActions.saveClubResults(true, "cl_sav" + subMode);
                            }
                        } else {
                            round++;
                            if (subMode == 5) {
                                GameActions.advanceTeamRound();
                            } else {
                                GameActions.advanceClubRound();
                            }
                        }
                    }

                    if ((gameMode == 1) || (gameMode == 4)) {
                        GameFlow.applyState(115);
                    } else if (gameMode == 2) {
                        lastResult = true;
                        GameFlow.applyState(122);
                    } else if (gameMode == 6) {
                        festivalPoints += pendingPoints;
                        pendingPoints = 0;
                        // After points are banked, the delta starts at three times the decay rate,
                        // negative.
                        pointDelta = -decayRate * 3;
                        decayTicks = 0;

                        // Festival points are capped at 65000.
                        if (festivalPoints >= 65000) {
                            festivalPoints = 65000;
                        }

                        GameActions.applyAging();

                        GameRenderer.loadSpecies(0, jukeboxSpecies[jukeboxIndex], 0);

                        if (selectedSpecies[1] != -1) {
                            GameRenderer.loadSpecies(1, roster[selectedSpecies[1]], 0);
                        }

                        if (autoSave && !bG_2) {
                            GameActions.saveFestivalProgress(true, "cl_sav" + subMode);
                        }

                        GameFlow.applyState(500);
                    } else if (gameMode == 7) {
                        // the further ahead of the threshold, the likelier the early result screen
                        if (((int) festivalRanks[activeSchedule[((round - 1) << 1)] + 1][jukeboxData[31]] - (int) jukeboxThreshold) >= 3) {
                            GameFlow.applyState(512);
                        } else if (((int) festivalRanks[activeSchedule[((round - 1) << 1)] + 1][jukeboxData[31]] - (int) jukeboxThreshold) == 2) {
                            if (GameRenderer.randomRange(0, 9) > 4) {
                                GameFlow.applyState(512);
                            } else {
                                GameFlow.applyState(356);
                            }
                        } else if (((int) festivalRanks[activeSchedule[((round - 1) << 1)] + 1][jukeboxData[31]] - (int) jukeboxThreshold) == 1) {
                            if (GameRenderer.randomRange(0, 9) > 8) {
                                GameFlow.applyState(512);
                            } else {
                                GameFlow.applyState(356);
                            }
                        } else {
                            GameFlow.applyState(356);
                        }
                    } else if (gameMode == 5) {
                        teamScores[((round - 1) << 1)] = (byte) GameState.home.score;
                        teamScores[((round - 1) << 1) + 1] = (byte) GameState.away.score;
                        // The bench is whatever remains of 14 places after the squad.
                        benchSize[0] = 14 - squadSize[0];
                        benchSize[1] = 14 - squadSize[1];
                        for (int f = 0; f < 21; f++) {
                            lineupOrder[0][f] = (byte) f;
                            lineupOrder[1][f] = (byte) f;
                        }

                        // Swap Tactics
                        for (int q = 0; q < 3; q++) {
                            if (tacticSwaps[q] != -1) {
                                byte tmp_swap = lineupOrder[0][tacticSwaps[q]];
                                lineupOrder[0][tacticSwaps[q]] = lineupOrder[0][tacticSwaps[q + 3]];
                                lineupOrder[0][tacticSwaps[q + 3]] = tmp_swap;
                            }
                            if (tacticSwaps[q + 6] != -1) {
                                byte tmp_swap = lineupOrder[1][tacticSwaps[q + 6]];
                                lineupOrder[1][tacticSwaps[q + 6]] = lineupOrder[1][tacticSwaps[q + 6 + 3]];
                                lineupOrder[1][tacticSwaps[q + 6 + 3]] = tmp_swap;
                            }
                        }
                        savedSlot = playerSlot;

                        GameActions.saveTeamProgress(true, "cl_sav" + subMode);
                        GameFlow.applyState(141);
                    } else if (gameMode == 8) {
                        if (eliminated) {
                            GameFlow.applyState(112);
                        } else {
                            if (round > (((challengeLayouts[(challengeType << 1)] / challengeLayouts[(challengeType << 1) + 1]) - 1) << 1) + 4 && !challengeReplay) {
                                challengeReplay = true;
                            } else {
                                challengeDone = true;
                            }
                            infoPage = 0;

                            GameFlow.applyState(114);
                        }
                    } else if (gameMode != 0) {
                        GameFlow.applyState(101);
                    }

                    // Records are saved on every confirmed result, whichever branch ran.
                    GameActions.saveRecords(true);
                }

                if (isPressed(2048) && !fromMainMenu && !sideSwitch) {
                    redraw = true;
                    statsView = !statsView;
                    animTicks = 0;
                }

                if (!statsView && detailsAvailable && isPressed(68))
                {
                    showDetails = !showDetails;
                }

                if (statsView) {
                    showDetails = false;
                    statsTeam = moveCursor(0x0004, 0x0004, statsTeam, 2, true);
                    if (isPressed(0x0004)) {
                        animTicks = 0;
                        cursor = 0;
                    }
                    // The stats list has 14 - squad size rows for the viewed team.
                    cursor = moveCursor(1, 0x0010, cursor, 14 - squadSize[statsTeam], true);
                    return;
                }
                break;

            case 110:
                cursor = moveCursor(1, 0x0010, cursor, 2, true);
                if (isPressed(0x1000))
                {
                    if (subMode == 6) {
                        GameFlow.applyState(101);
                    } else if (((subMode == 3) || (subMode == 5)) && (trialMode)) {
                        GameFlow.applyState(144);
                    }
                    else if (subMode == 10) {
                        partyMode = 0;
                        GameFlow.applyState(1102);
                        GameActions.startBooster();
                        GameRenderer.resetState();
                    }
                    else if (subMode == 9) {
                        GameFlow.applyState(1102);
                        GameActions.startBooster();
                    } else if (((subMode == 1) && (altBlitz)) || (subMode == 11)) {
                        GameFlow.applyState(1101);
                    } else {
                        GameFlow.applyState(129);
                    }
                }
                else if (isPressed(8448))
                {
                    if (cursor == 0)
                    {
                        if ((rosterValid) && ((subMode == 9) || (subMode == 10) || ((round >= 0) && (trialMode == false)) || ((trialMode) && (subMode == trialSubMode) && (teamLevel == trialLevel)))) {
                            confirmText = new StringBuffer().append(getText(544)).append(" ").append(getText(550)).toString();
                            return;
                        } else {
                            GameRenderer.setupStage();
                        }
                    } else {
                        if ((rosterValid) && ((subMode == 9) || (subMode == 10) || (subMode == 11))) {
                            if (subMode == 10) {
                                jukeboxActive = true;
                            }
                            if (subMode == 11) {
                                selectedSpecies[0] = roster[playerSlot];
                                GameFlow.applyState(752);
                            } else {
                                GameFlow.applyState(500);
                            }
                            slideX = 320;
                            return;
                        } else if ((rosterValid == true) && ((((round >= 0) && (trialMode == false)) || ((trialMode) && (subMode == trialSubMode) && (teamLevel == trialLevel))))) {
                            GameFlow.applyState(114);
                            GameRenderer.loadSpecies(0, roster[playerSlot], 0);
                            return;
                        }
                    }
                }

                break;

            case 111:
                if (round == 0) {
                    // Round 0 pairs neighbouring slots: 4 plays 5 and 5 plays 4. Round 1 pairs
                    // across the group of four by adding or subtracting 2, so 5 plays 7. Round 2
                    // mirrors within the group: (5 >> 2 << 2) + 3 - 1 = 6.
                    opponentSlot = playerSlot + (((playerSlot % 2) == 0) ? 1 : -1);
                } else if (round == 1) {
                    if (((playerSlot % 4) / 2) == 0) {
                        opponentSlot = (byte) ((playerSlot) + 2);
                    } else {
                        opponentSlot = (byte) ((playerSlot) - 2);
                    }
                } else if (round == 2) {
                    opponentSlot = (byte) (((playerSlot) >> 2 << 2) + 3 - (playerSlot % 4));
                } else {
                    if ((round < 7)) {
                        if ((eliminated) && ((subMode != 3) || ((subMode == 3) && (secondLeg == false)))) {
                            GameFlow.applyState(112);
                            return;
                        }
                        int opponent;

                        // From round 3 the player's position is looked up in that round's bracket
                        // window. The opponent is the other member of the same pair (even index +
                        // 1, odd index - 1).
                        for (opponent = 0; opponent < roundSizes[7 - round]; opponent++) {
                            if (bracket[roundOffsets[round - 3] + opponent] == playerSlot) {
                                break;
                            }
                        }

                        // The player must be present in the window. This reads the neighbour of
                        // whatever index the search loop stopped at.
                        opponentSlot = bracket[roundOffsets[round - 3] + opponent + (((opponent % 2) == 0) ? 1 : -1)];
                    } else if (round == 8) {
                        if (matchOutcome == 1) {
                            GameFlow.applyState(112);
                            return;
                        } else {
                            round = -1;
                            GameFlow.applyState(113);
                            GameActions.awardTrophy();

                            if (trialMode) {
                                GameActions.saveClubResults(true, "cl_sav" + 99);
                            } else if (subMode == 5) {
                                GameActions.saveClubResults(true, "cl_sav" + subMode + teamLevel);
                            } else if ((subMode == 1) && (altBlitz)) {
                                GameActions.saveClubResults(true, "cl_sav" + subMode + "a");
                            } else {
                                GameActions.saveClubResults(true, "cl_sav" + subMode);
                            }

                            GameActions.saveRecords(true);
                            GameActions.saveOptions(true);
                            return;
                        }
                    }
                }

                selectedSpecies[1] = opponentSlot;

                if (roster[selectedSpecies[1]] != -1) {
                    GameRenderer.loadSpecies(1, roster[selectedSpecies[1]], 0);
                }
                GameFlow.applyState(114);
                break;

            case 112:
                if (isPressed(8448)) {
                    GameFlow.applyState(101);
                    return;
                }
                break;

            case 113:
                if (isPressed(17)) {
                    if (isPressed(1)) {
                        if (scrollRow > 0) {
                            scrollRow--;
                        } else {
                            scrollRow = 0;
                        }
                    } else if (isPressed(16)) {
                        if (scrollRow < 7) {
                            scrollRow++;
                        } else {
                            scrollRow = 7;
                        }
                    }
                }

                if (isPressed(8448)) {
                    // It takes two confirms before leaving: the first shows the results, and the
                    // next shows the trophy unless the results were not shown and lastResult is
                    // false.
                    if ((!trophyShown && (lastResult || !resultsShown))) {
                        if (!resultsShown) {
                            resultsShown = true;
                        } else {
                            trophyShown = true;
                        }

                        return;
                    }
                    if (trialMode) {
                        GameActions.saveClubResults(true, "cl_sav" + 99);
                    } else if (subMode == 5) {
                        GameActions.saveClubResults(true, "cl_sav" + subMode + teamLevel);
                    } else if ((subMode == 1) && (altBlitz)) {
                        GameActions.saveClubResults(true, "cl_sav" + subMode + "a");
                    } else {
                        GameActions.saveClubResults(true, "cl_sav" + subMode);
                    }

                    GameFlow.applyState(((subMode > 3) && (subMode < 6)) ? 123 : 101);
                    // The media player is closed and dropped so it is not reused on the next
                    // results screen.
                    if (resultsMedia != null) {
                        resultsMedia.player.close();
                        resultsMedia = null;
                    }
                    trophyShown = false;
                    lastResult = false;
                    resultsShown = false;
                    return;
                }
                break;

            case 114:
            case 126:
            case 751:
                if (gameMode != 6 && gameMode != 7 && gameMode != 8 && isPressed(2048)
                        && (round > 0 && (round != 15 || gameMode != 4) || secondLeg)) {
                    redraw = true;
                    // infoPage cycles through 0..3.
                    infoPage = (++infoPage) % 4;
                    rowCursor = 0;
                }

                if (!isPressed(8192) && (gameMode != 1 && gameMode != 2 && gameMode != 8 || !isPressed(256))) {
                    // The back input only acts in state 114, not in 126 or 751.
                    if (isPressed(4096) && state == 114) {
                        if (gameMode != 6 && gameMode != 7) {
                            if (gameMode == 8) {
                                if (!challengeDone && !challengeReplay
                                        && (round != (challengeLayouts[2 * challengeType] / challengeLayouts[2 * challengeType + 1] - 1 << 1) + 1 || challengeFinal)) {
                                    rowCursor = 0;
                                    cursor = 0;
                                    infoPage = 0;
                                    GameFlow.applyState(753);
                                }
                            } else {
                                GameFlow.applyState(101);
                            }
                        } else {
                            rowCursor = 0;
                            cursor = 0;
                            if (infoPage >= 100) {
                                leagueView = false;
                                rankingView = false;
                                historyView = false;
                                GameFlow.applyState(514);
                            } else {
                                GameFlow.applyState(505);
                            }
                        }

                        for (int ff = 0; ff < GameState.home.playerFlags.length; ff++) {
                            GameState.home.playerFlags[ff] = false;
                        }
                    }
                } else if (state == 114) {
                    if (!challengeDone && !challengeReplay) {
                        if ((gameMode == 1)) {
                            playoffRound = playoffDisplay = (round > 2) && ((subMode != 3) || (secondLeg || round == 6));
                            if (round == 7) {
                                round++;
                                GameFlow.applyState(111);
                            } else {
                                GameFlow.applyState(116);
                                GameActions.pickBlitzOpponent();

                                knockoutStage = round >= 3;
                            }
                        }
                        else if ((gameMode == 4)) {
                            playoffRound = playoffDisplay = (round > 17);
                            if (round == 18) {
                                round++;
                                GameFlow.applyState(111);
                            } else {
                                GameFlow.applyState(116);
                                GameActions.pickAdventureOpponent();

                                knockoutStage = round > 17;
                            }
                        }
                        else if ((gameMode == 6) || (gameMode == 7) || (gameMode == 8)) {
                            if ((round == (((challengeLayouts[(2 * challengeType)] / challengeLayouts[(2 * challengeType) + 1]) - 1) << 1) + 1) && (gameMode == 8) && (!challengeFinal)) {
                                GameActions.clearChallengeTeam();

                                if (eliminated) {
                                    GameFlow.applyState(112);
                                } else {
                                    challengeFinal = true;
                                    GameFlow.applyState(756);
                                }
                            }
                        } else {
                            // This detects the last regular round. teamSize 16 gives round 7. In
                            // subMode 5, a level size of 6 gives (6 - 1) * 2 = 10.
                            if (((round == (teamSize >> 1) - 1) && (subMode != 5)) || ((round == ((teamSizes[teamLevel] - 1) << 1)) && (subMode == 5))) {
                                round++;
                                GameFlow.applyState(122);
                            } else {
                                GameFlow.applyState(116);
                                if (subMode == 5) {
                                    GameActions.pickTeamOpponent();
                                } else {
                                    GameActions.pickClubOpponent();
                                }
                            }
                        }
                    } else if (round == (((challengeLayouts[(challengeType << 1)] / challengeLayouts[(challengeType << 1) + 1]) - 1) << 1) + 4 && !challengeReplay) {
                        challengeReplay = true;
                        challengeDone = false;
                    } else {
                        challengeReplay = false;
                        challengeDone = false;
                        GameFlow.applyState(752);
                    }

                    // The home and away slots follow homeFirst for the next match.
                    GameState.homeSlot = (homeFirst) ? 0 : 1;
                    GameState.awaySlot = (homeFirst) ? 1 : 0;
                } else if (state == 751) {
                    GameActions.removeLoser();

                    if ((gameMode == 8) && (autoSave))
                    {
                        GameActions.saveClubResults(true, "cl_sav" + subMode);
                    }

                    GameFlow.applyState(752);
                } else {
                    if ((gameMode == 4) && ((round == 14) || (round == 18))) {
                        GameActions.pickAdventureOpponent();
                        round++;
                    }
                    infoPage = 0;
                    GameFlow.applyState((eliminated) ? 112 : 111);
                }

                if (infoPage > 0) {
                    if ((infoPage >= 4) && (bonusCounts[0] <= 0)) {
                        break;
                    }
                    int yk = 10;
                    if (infoPage == 100) {
                        yk = 11;
                    }

                    if (isPressed(1)) {
                        rowCursor = (rowCursor <= 0) ? 0 : --rowCursor;
                    }
                    else if (isPressed((0x0010))) {
                        // rowCursor is kept within 0..yk - 8, which is 2, or 3 on info page 100.
                        rowCursor = (rowCursor >= yk - 8) ? yk - 8 : ++rowCursor;
                    }
                } else {
                    if (gameMode == 1) {
                        cursor = moveCursor((0x0040), (0x0004), cursor, teamSize >> 2, false);
                    } else if (gameMode == 2) {
                        int tav = cursor;
                        if (tav != cursor) {
                            GameActions.refreshBracketPage();
                        }

                        if (subMode == 5) {
                            rowCursor = moveCursor(1, 0x0010, rowCursor, teamSizes[teamLevel] - 6, true);
                        } else {
                            if ((rowCursor > 0) && (isPressed(1))) {
                                rowCursor--;
                            }
                            if ((rowCursor < (teamSize >> 1) - 7) && (isPressed(0x0010))) {
                                rowCursor++;
                            }

                            cursor = moveCursor((0x0040), (0x0004), cursor, 2, false);
                            if (tav != cursor) {
                                GameActions.refreshBracketPage();
                            }
                        }
                    } else if (gameMode == 8) {
                        if ((round >= (((challengeLayouts[(challengeType << 1)] / challengeLayouts[(challengeType << 1) + 1]) - 1) << 1) + 1) && (challengeFinal)) {
                            cursor = moveCursorQuiet((0x0040), (0x0004), cursor, 8, false, false);
                        } else {
                            cursor = moveCursorQuiet((0x0040), (0x0004), cursor, challengeLayouts[(challengeType << 1) + 1], false, false);
                        }

                    } else if ((gameMode == 6) || (gameMode == 7)) {
                        if (catchUpScreen) {
                            if ((rowCursor > 0) && (isPressed(1))) {
                                rowCursor--;
                            }
                            if ((rowCursor < ((festivalRestart) ? 13 : 5)) && (isPressed(0x0010))) {
                                rowCursor++;
                            }
                        } else if ((recordPickHome) || (recordPickAway)) {
                            cursor = moveCursor((0x0040), (0x0004), cursor, 7, false);
                        } else if (trainingScreen) {
                            if ((trainingCursor > 0) && (isPressed(1))) {
                                trainingCursor--;
                            }
                            if ((trainingCursor < 6) && (isPressed(0x0010))) {
                                trainingCursor++;
                            }
                        }
                    } else {
                        cursor = moveCursor((0x0040), (0x0004), cursor, (round > 14) ? 4 : 8, false);
                        if (round < 15) {
                            if (cursor == 0) {
                                rowCursor = moveCursor(1, 0x0010, rowCursor, 5, true);
                            } else {
                                rowCursor = moveCursor(1, 0x0010, rowCursor, 4, true);
                            }
                        }
                    }

                    if ((subMode != 5) && (subMode != 9) && (subMode != 10) && ((isPressed((0x0040)) || isPressed(0x0004))))
                    {
                        rowCursor = 0;
                    }
                }
                break;

            case 115:
                if (isPressed(8448)) {
                    cursor = 0;
                    // The round that triggers 126 is 3 + blitzVariant % 2, so it is 3 or 4.
                    if (((round == 3 + blitzVariant % 2) && (gameMode == 1) && !secondLeg) || ((round == 14) || (round == 18)) && (gameMode == 4)) {
                        GameFlow.applyState(126);
                    }
                    else if ((eliminated) && (round > 17) && (round < 22) && (subMode > 5)) {
                        GameFlow.applyState(112);
                    } else if ((round == 22) && (subMode != 5)) {
                        if (matchOutcome == 1) {
                            GameFlow.applyState(112);
                        } else {
                            round = -1;
                            GameFlow.applyState(113);
                            GameActions.awardTrophy();
                            GameActions.saveClubResults(true, "cl_sav" + subMode);
                            GameActions.saveRecords(true);
                            GameActions.saveOptions(true);
                        }
                    } else {
                        lastResult = true;
                        GameFlow.applyState((gameMode == 1) ? 111 : 114);
                    }
                }
                break;

            case 116:

                if (isPressed(0x1000)) {
                    GameFlow.applyState(114);
                }
                else if (isPressed(8448)) {
                    // If either side's roster entry is empty (-1), the match is not played. The
                    // empty side's stats column 1 is set to -1, the outcome is 0 and the round
                    // advances.
                    if ((round < 14) && (subMode > 5) && ((roster[selectedSpecies[1 - GameState.homeSlot]] == -1) || (roster[selectedSpecies[GameState.homeSlot]] == -1))) {
                        if (roster[selectedSpecies[1 - GameState.homeSlot]] == -1) {
                            playerStats[selectedSpecies[1 - GameState.homeSlot]][1] = -1;
                        } else {
                            playerStats[selectedSpecies[GameState.homeSlot]][1] = -1;
                        }

                        matchOutcome = 0;
                        GameActions.addAdventurePrize();
                        round++;
                        GameFlow.applyState(115);
                    } else if ((selectedSpecies[1] == -1) && (subMode == 5)) {
                        matchOutcome = 0;
                        round++;
                        GameActions.advanceTeamRound();
                        GameFlow.applyState(122);
                    } else {
                        GameScreens.drawBanner2();
                        GameFlow.applyState(104);
                    }
                }
                break;

            case 122:
                if ((subMode != 5) && (round == (teamSize >> 1))) {
                    GameActions.finishClubRound();

                    // These four seed positions swap entries 14/17 and 15/16. The player's slot is
                    // then found again by species id.
                    short id1 = roster[seedOrder[14]];
                    short id2 = roster[seedOrder[15]];
                    short pid = roster[playerSlot];

                    roster[seedOrder[14]] = roster[seedOrder[17]];
                    roster[seedOrder[15]] = roster[seedOrder[16]];
                    roster[seedOrder[17]] = id1;
                    roster[seedOrder[16]] = id2;

                    for (int f = 0; f < teamSize; f++) {
                        if (pid == roster[f]) {
                            selectedSpecies[0] = f;
                            playerSlot = f;
                            break;
                        }
                    }

                    GameActions.showChallenger();
                    GameActions.lowerSubstituteStats();

                    round = 0;

                    trophyLevel = 0;
                    promoted = false;
                    relegated = false;

                    if (finalPosition == 0) {
                        trophyLevel = 1;
                        GameFlow.applyState(113);
                        GameActions.awardTrophy();
                        GameActions.saveClubResults(true, "cl_sav" + subMode);
                        GameActions.saveRecords(true);
                        GameActions.saveOptions(true);
                    } else {
                        // Final positions 14 and 15 set trophyLevel to -1, and 16 and 17 set it to
                        // 2. Position 0 takes the trophy branch above.
                        if ((finalPosition == 14) || (finalPosition == 15)) {
                            trophyLevel = -1;
                        }
                        if ((finalPosition == 16) || (finalPosition == 17)) {
                            trophyLevel = 2;
                        }

                        GameFlow.applyState(123);
                    }
                } else if ((subMode == 5) && (round == ((teamSizes[teamLevel] - 1) << 1) + 1)) {
                    GameActions.finishTeamRound();

                    short id1 = roster[playerSlot];
                    for (int f = 0; f < teamSize; f++) {
                        if (id1 == roster[f]) {
                            selectedSpecies[0] = f;
                            playerSlot = f;
                            break;
                        }
                    }

                    GameActions.showChallenger();
                    GameActions.lowerSubstituteStats();

                    round = 0;

                    trophyLevel = 0;
                    promoted = false;
                    relegated = false;

                    if (finalPosition == 0) {
                        trophyLevel = 1;
                        GameFlow.applyState(113);
                        GameActions.awardTrophy();

                        if (trialMode) {
                            GameActions.saveClubResults(true, "cl_sav" + 99);
                        } else {
                            GameActions.saveClubResults(true, "cl_sav" + subMode + "" + teamLevel);
                        }
                        GameActions.saveRecords(true);
                        GameActions.saveOptions(true);
                    } else {
                        GameFlow.applyState(123);
                    }
                } else {
                    if (round == 0) {
                        if (subMode == 5) {
                            GameActions.pickTeamOpponent();
                        } else {
                            GameActions.pickClubOpponent();
                        }

                        GameFlow.applyState(114);
                    } else {
                        if (subMode == 5) {
                            GameActions.finishTeamRound();
                        } else {
                            GameActions.finishClubRound();
                        }

                        GameFlow.applyState(115);
                    }
                }
                break;

            case 124:
                if (isPressed(8448)) {
                    if (cursor == 0) {
                        if (multiplayerLink == 0) {
                            GameActions.returnFromMultiplayer();
                            GameRenderer.initSlotArrays(0);
                            GameRenderer.initSlotArrays(1);
                            nextState = (partyMode == 2) ? 131 : 101;
                            fromCatalog = fromMyTeam = false;
                        } else {
                            GameScreens.releaseResources();
                        }
                    } else {
                        GameFlow.applyState(fromCatalog ? 3 : 101);
                    }
                }
                cursor = moveCursor(1, 0x0010, cursor, 2, true);
                break;

            case 139:
                if (isPressed(8448)) {
                    if (cursor == 0) {
                        if (((subMode == 3) && (round >= 3) && (secondLeg == false)) || ((gameMode == 6) || (gameMode == 7)) && (festivalSchedule[(2 * (round - 1))] == 2) && (festivalSchedule[(2 * (round - 1)) + 1] >= 3) && (!secondLeg)) {
                            for (int tc = 0; tc < teamSize / 4; tc++) {
                                for (int ts = 0; ts < 4; ts++) {
                                    playerStats[(tc << 2) + ts][5] = 0;
                                    playerStats[(tc << 2) + ts][6] = 0;
                                }
                            }
                        }

                        GameActions.resetMatch();

                        for (int ff = 0; ff < GameState.home.playerFlags.length; ff++) {
                            GameState.home.playerFlags[ff] = false;
                        }

                        GameState.home.score = 0;
                        GameState.away.score = 3;

                        kickoffTimer = 99;
                        kickoffStage = 0;
                        GameActions.prepareMatch();
                        GameRenderer.createIcons();

                        GameFlow.applyState(106);
                    } else {
                        GameFlow.applyState(104);
                    }
                }

                cursor = moveCursor(1, 0x0010, cursor, 2, true);
                break;

            case 144:
                cursor = moveCursor(1, 0x0010, cursor, 2, true);
                if (isPressed(0x1000)) {
                    GameFlow.applyState(129);
                    trialMode = false;
                } else if (isPressed(8448)) {
                    if (cursor == 0) {
                        trialMode = true;
                    } else {
                        trialMode = false;
                    }

                    GameFlow.applyState(110);
                }
                break;

            case 150:
                if (isPressed(8448)) {
                    menuReturn = 6;
                    GameFlow.applyState(51);
                }
                break;

            case 364:
                if (isPressed(8448)) {
                    GameActions.resetJukebox();
                    if (cursor == 0) {
                        rosterMode = false;
                        GameFlow.applyState(103);
                    } else {
                        jukeboxActive = true;
                        selectedSpecies[0] = jukeboxData[22] & 0xFF;
                        festivalRestart = true;

                        activeSchedule = festivalSchedule;

                        GameActions.generateFestival();
                        GameActions.copyFestival();

                        GameFlow.applyState(508);
                    }
                }

                cursor = moveCursor(1, 0x0010, cursor, 2, true);
                break;

            case 503: {
                // This is the same scrolling list as state 51, with a 9-row window and the cap at
                // 21.
                int menuStart = menuSizes[0] - 9;
                if ((gameMode == 0) && (selectedSpecies[0] == 204)) {
                    menuStart = (GameActions.getOptionCount() > 21 ? 21 : GameActions.getOptionCount()) - 9;
                }

                if (isPressed(0x1000)) {
                    if (gameMode == 7 && selectedSpecies[0] == jukeboxSpecies[jukeboxIndex]) {
                        GameFlow.applyState(361);
                    } else if (gameMode == 7 && selectedSpecies[0] == jukeboxData[23] && gameMode == 7) {
                        GameFlow.applyState(362);
                    } else {
                        GameFlow.applyState(513);
                    }
                    scrollOffset = 0;
                }

                if (!isPressed(16) && (!isHeld(65552) || repeatTicks % 5 != 0)) {
                    if (!isPressed(1) && (!isHeld(16385) || repeatTicks % 5 != 0)) {
                        break;
                    }
                    repeatTicks = 0;

                    if (cursor == scrollOffset) {
                        if (scrollOffset == 0) {
                            scrollOffset = menuStart;
                        } else {
                            scrollOffset--;
                        }
                    }

                    cursor = GameScreens.wrapIndex(--cursor, menuStart + 9);
                    redraw = true;
                    return;
                }
                repeatTicks = 0;

                if (cursor == scrollOffset + 9 - 1) {
                    if (scrollOffset == menuStart) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset++;
                    }
                }

                cursor = GameScreens.wrapIndex(++cursor, menuStart + 9);
                redraw = true;
                return;
            }

            case 600: {
                int menuStart = GameState.menuIndex;
                // tmpvalid marks the selectable entries among 11. The do-while loops skip invalid
                // ones, so at least one must be valid or they never end.
                boolean[] tmpvalid = new boolean[menuSizes[menuStart]];
                GameFlow.markValidSlots(tmpvalid);

                if (isPressed(0x1000)) {
                    featureMenu = false;
                    if (fromCatalog) {
                        GameScreens.setState(2);
                        if ((featurePending) && (pendingFeature != -1) && (GameState.featureCount < 11)) {
                            GameRenderer.trySpawnEvent();
                            featurePending = false;
                            if (homeSquad[0] != squadSize[0]) {
                                GameState.triggerEvent(20, GameState.menuIndex, GameState.eventX, GameState.eventY);
                            }
                        }
                        GameScreens.setState(4);
                        fromCatalog = false;
                    } else {
                        GameFlow.applyState(103);
                    }
                    selectionActive = false;
                    markedSlot = -1;
                    scrollOffset = 0;
                } else if (!isPressed(16) && (!isHeld(65552) || repeatTicks % 5 != 0)) {
                    if (isPressed(1) || isHeld(16385) && repeatTicks % 5 == 0) {
                        if (cursor == -1) {
                            selectionActive = false;
                            cursor = -1;
                            redraw = true;
                        }

                        do {
                            if (cursor == scrollOffset) {
                                if (scrollOffset == 0) {
                                    scrollOffset = 1;
                                } else {
                                    scrollOffset--;
                                }
                            }
                            // With 11 entries and 10 visible, scrollOffset only moves between 0
                            // and 1.
                            cursor = GameScreens.wrapIndex(--cursor, 11);
                        } while (!tmpvalid[cursor]);

                        redraw = true;
                    }
                } else {
                    if (cursor == -1) {
                        selectionActive = false;
                        cursor = -1;
                        redraw = true;
                        return;
                    }

                    repeatTicks = 0;

                    do {
                        if (cursor == scrollOffset + 10 - 1) {
                            if (scrollOffset == 1) {
                                scrollOffset = 0;
                            } else {
                                scrollOffset++;
                            }
                        }
                        cursor = GameScreens.wrapIndex(++cursor, 11);
                    } while (!tmpvalid[cursor]);
                    redraw = true;
                }

                if (!isPressed(8192) && !isPressed(256)) {
                    break;
                }
                scrollOffset = 0;

                selectionActive = true;

                if (fromCatalog) {
                    GameFlow.switchActivePlayer(true);

                    if ((featurePending) && (pendingFeature != -1) && (GameState.featureCount < 11)) {
                        GameRenderer.trySpawnEvent();
                        featurePending = false;
                        if (homeSquad[0] != squadSize[0]) {
                            GameState.triggerEvent(20, GameState.menuIndex, GameState.eventX, GameState.eventY);
                            return;
                        }
                    }
                }
                break;
            }

            case 756:
                if (isPressed(8448)) {
                    GameFlow.applyState(751);
                    return;
                }
                break;

            case 757:
                if (isPressed(8448)) {
                    GameFlow.applyState(758);
                    return;
                }
                break;

            case 758:
                if (isPressed(8448)) {
                    GameFlow.applyState(101);
                    return;
                }
                break;

            case 759:
                if (isPressed(64)) {
                    if (!onTeamGrid) {
                        if (--pickColumn < 0) {
                            pickColumn = (byte) (pickGrid[0].length - 1);
                        }
                        // Changing column walks the row up until a filled cell is found, so row 0
                        // of every column must be filled.
                        while (pickGrid[pickRow][pickColumn] == -1) {
                            pickRow--;
                        }
                    } else if (--teamRow < 0) {
                        teamRow = (byte) (teamGrid.length - 1);
                    }
                } else if (isPressed(4)) {
                    if (!onTeamGrid) {
                        if (++pickColumn >= pickGrid[0].length) {
                            pickColumn = 0;
                        }
                        while (pickGrid[pickRow][pickColumn] == -1) {
                            pickRow--;
                        }
                    } else if (++teamRow >= teamGrid.length) {
                        teamRow = 0;
                    }
                } else if (isPressed(1)) {
                    if (!onTeamGrid) {
                        if (--pickRow < 0) {
                            onTeamGrid = true;
                            pickRow = 0;
                            // The column snaps to the start of its group of four, so 6 becomes 4.
                            pickColumn = (byte) (((pickColumn / 4)) << 2);
                            teamColumn = (byte) ((challengeType == 2) ? (teamGrid[0].length / 2) - 1 : teamGrid[0].length - 1);
                            teamRow = 0;
                            while (pickGrid[pickRow][pickColumn] == -1) {
                                pickRow--;
                            }
                        }
                    } else {
                        if (--teamColumn < 0) {
                            if (placing) {
                                teamColumn = (byte) (teamGrid[0].length - 1);
                            } else {
                                onTeamGrid = false;
                                pickRow = (byte) (pickGrid.length - 1);
                                pickColumn = (byte) (((pickColumn / 4)) << 2);
                                teamColumn = 0;
                                teamRow = 0;
                            }
                        }
                        while ((placing == false) && (pickGrid[pickRow][pickColumn] == -1)) {
                            pickRow--;
                        }
                    }
                } else if (isPressed(16)) {
                    if (!onTeamGrid) {
                        pickRow++;

                        while ((pickRow < 4) && (pickGrid[pickRow][pickColumn] == -1)) {
                            pickRow++;
                        }

                        if (pickRow >= pickGrid.length) {
                            onTeamGrid = true;
                            pickRow = 0;
                            pickColumn = (byte) (((pickColumn / 4)) << 2);
                            teamColumn = 0;
                            teamRow = 0;
                        }
                    } else if (++teamColumn >= teamGrid[0].length) {
                        if (placing) {
                            teamColumn = 0;
                        } else {
                            onTeamGrid = false;
                            pickRow = 0;
                            pickColumn = (byte) (((pickColumn / 4)) << 2);
                            teamColumn = 0;
                            teamRow = 0;
                        }
                    }
                } else if (isPressed(256)) {
                    if (!onTeamGrid && pickGrid[pickRow][pickColumn] != -1 && !GameActions.isTaken(pickGrid[pickRow][pickColumn]) && !placing) {
                        if (!swapping) {
                            onTeamGrid = true;
                            placing = true;
                            teamColumn = 0;
                            teamRow = 0;
                        } else {
                            // The roster index is row * width + column, with width 3 for challenge
                            // type 2 and 4 otherwise. Row 2, column 1 at width 3 gives 7.
                            roster[swapRow * ((challengeType == 2) ? 3 : 4) + swapColumn] = (short) pickGrid[pickRow][pickColumn];
                            swapping = false;
                        }
                    } else if (onTeamGrid) {
                        if (!swapping) {
                            if (placing) {
                                roster[teamRow * ((challengeType == 2) ? 3 : 4) + teamColumn] = (short) pickGrid[pickRow][pickColumn];
                                placing = false;
                            } else {
                                swapping = true;
                                swapColumn = teamColumn;
                                swapRow = teamRow;
                            }
                        } else {
                            // The two team slots are exchanged through a temporary.
                            short held = roster[teamRow * ((challengeType == 2) ? 3 : 4) + teamColumn];
                            roster[teamRow * ((challengeType == 2) ? 3 : 4) + teamColumn] = roster[swapRow * ((challengeType == 2) ? 3 : 4) + swapColumn];
                            roster[swapRow * ((challengeType == 2) ? 3 : 4) + swapColumn] = (short) held;
                            swapping = false;
                        }
                    }
                } else if (isPressed(8192)) {
                    if (playerSlot != -1) {
                        GameActions.removeLoser();
                        GameFlow.applyState(751);
                    } else {
                        message = getText(278);
                    }
                } else if (isPressed(4096)) {
                    if (!swapping && !placing) {
                        GameFlow.applyState(760);
                    } else {
                        placing = false;
                        swapping = false;
                    }
                }

                // The grids are rebuilt from roster every frame. The layout count must fit the
                // team grid: 32 for 8x4, or 12 for 3x4 and 4x3.
                switch (challengeType) {
                    case 0:
                        pickGrid = tricksterPool;
                        teamGrid = new int[8][4];

                        for (int g = 0; g < challengeLayouts[challengeType * 2]; g++) {
                            teamGrid[g / 4][(g % 4)] = roster[g];
                        }
                        break;

                    case 1:
                        pickGrid = rivalPool;
                        teamGrid = new int[3][4];
                        for (int g = 0; g < challengeLayouts[challengeType * 2]; g++) {
                            teamGrid[g / 4][(g % 4)] = roster[g];
                        }
                        break;

                    case 2:
                        pickGrid = jukeboxPool;
                        teamGrid = new int[4][3];
                        for (int g = 0; g < challengeLayouts[challengeType * 2]; g++) {
                            teamGrid[g / 3][(g % 3)] = roster[g];
                        }
                        break;

                    case 3:
                        pickGrid = clubPool;
                        teamGrid = new int[3][4];
                        for (int g = 0; g < challengeLayouts[challengeType * 2]; g++) {
                            teamGrid[g / 4][(g % 4)] = roster[g];
                        }
                        break;

                    default:
                        break;
                }

                // playerSlot is -1 when the selected species is not in the team. If it appears
                // twice, the later slot wins.
                playerSlot = -1;

                for (int g = 0; g < challengeLayouts[challengeType * 2]; g++) {
                    if (selectedSpecies[0] == roster[g]) {
                        playerSlot = g;
                    }
                }
                break;

            case 760:
                if (isPressed(8448)) {
                    // The challenge roster is cleared before the team is reset.
                    for (int g = 0; g < challengeLayouts[challengeType * 2]; g++) {
                        roster[g] = -1;
                    }
                    GameActions.clearChallengeTeam();
                    GameFlow.applyState(751);
                    return;
                }
                if (isPressed(4096)) {
                    GameFlow.applyState(103);
                    return;
                }
                break;

            default:
                updateSharedState(state);
                break;
        }
    }
}
