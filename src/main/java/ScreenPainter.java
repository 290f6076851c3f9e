/**
 * Draws one frame of whichever menu or match screen screenId selects, then passes that frame's
 * input on to the controller or the menu handlers. While a transition started by exitRequested
 * runs, it draws only the overlay frames; once the transition ends it clears that state and
 * carries on with normal drawing. Most screen cases draw their fixed layout only while the shared
 * changed flag is set, clear that flag, and on later frames repaint just the parts that move,
 * often under a narrower clip. Most cases end with GameController.updateState or the GameRenderer
 * update calls, so input handling comes after drawing in each frame. The counters blinkTimer and
 * tickCounter advance on every call, and animTick2 advances on every non-transition frame to pace
 * blinking and sprite frames.
 */
public final class ScreenPainter extends GameState2 {
   public static void render() {
      // Raised at the start of each call, before the transition test, so transition frames and
      // screen frames alike set it.
      redrawAll = true;
      // Advances on every call, transition frames included, unlike animTick2 at the bottom, which
      // skips them.
      ++blinkTimer;
      // The lists' held-key repeat (every 5th frame) counts menu frames in tickCounter.
      ++tickCounter;
      // During a transition the overlay frames are drawn instead of the screen. Because
      // scrollDelay goes from 0 up to 6 before the test fails, the overlay shows on six
      // calls, and the seventh call ends the transition.
      if (exitRequested && scrollDelay <= 5) {
         ++scrollDelay;
         // Each overlay flag is tested on its own, so a frame can draw frame 14 at x 320, frame 15
         // at x 0, both, or neither, all at y 224.
         if (showTopFlag) {
            Car.uiSprites.model.drawPaletted(screenGraphics, 14, 0, 320, 224, 0, 0);
         }

         if (showBottomFlag) {
            Car.uiSprites.model.drawPaletted(screenGraphics, 15, 0, 0, 224, 0, 0);
         }
      } else {
         if (exitRequested) {
            // Reached with exitRequested still true only on the seventh call, when scrollDelay is
            // 6. Clearing the flag, the counter and both overlay flags lets the next transition
            // count from zero again.
            exitRequested = false;
            scrollDelay = 0;
            showTopFlag = showBottomFlag = false;
            // This leaves render before the switch, so that frame draws no screen and does not
            // advance animTick2.
            if (screenId == 51 && isPlayable) {
               // Clearing isPlayable after the state change makes this happen once: the next time
               // screen 51 ends a transition, it is drawn normally.
               GameScreens.setState(6);
               isPlayable = false;
               return;
            }
         }

         // Shared by several cases: text gathers footer or dialog text, and soft and andFlush
         // become the last two arguments of GameScreens.drawDialog.
         String text;
         boolean soft;
         boolean andFlush;
         // Ids not listed here fall through to drawScreen. Most listed cases draw their fixed
         // layout only while changed is set, then clear it, and redraw only the moving parts on
         // later frames.
         switch(screenId) {
         case 51:
         case 503:
         case 600: {
            // Input is polled before anything else, so the pending value tested next reflects this
            // frame.
            InputState.poll();
            if (screenId == 600 && InputState.pending != -1 && InputState.pending == -2) {
               // On screen 600 a pending value of -2 is replaced by setPending(7, 1) and the case
               // ends at once, so that frame draws nothing and GameController.updateState is not
               // called.
               InputState.setPending(7, 1);
               break;
            }
            if (changed) {
               // The two flags passed are always opposite, both chosen by exitRequested2.
               GameScreens.drawBackground(!exitRequested2, exitRequested2);
               flagBits = 0;
               // With euIndex -1 or on screen 600, no comparison is made and flagBits stays 0.
               if (euIndex != -1 && screenId != 600) {
                  // Each row of stats is 35 entries wide, so row 3 starts at index 105. kData
                  // picks the six compared fields within a row.
                  int cursorBase = 0 + (activeIndex * 35);
                  int selectedBase = 0 + (euIndex * 35);

                  // Each of the six bits is set when the cursor row's value is lower than the
                  // selected row's. With activeIndex 2 and euIndex 3 the bases are 70 and 105; if
                  // lData[70 + kData[0]] is smaller than lData[105 + kData[0]], bit 0 makes
                  // flagBits 1.
                  for(int stat = 0; stat < 6; ++stat) {
                     if (lData[cursorBase + kData[stat]] < lData[selectedBase + kData[stat]]) {
                        flagBits |= (byte)(1 << stat);
                     }
                  }
               }

               // The clip is widened to the full 320 by 224 screen before the loading background
               // is painted over it.
               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
            }

            // Screen 503 draws the bonus view, 600 the squad list and 51 the team screen; these
            // run on every frame, not only after a change.
            if (screenId == 503) {
               GameActions.showBonus();
            } else if (screenId == 600) {
               GameScreens.drawSquadList();
            } else {
               GameScreens.drawTeamScreen();
            }

            if (showExtras && screenId == 51) {
               // With extras on, screen 51 shows strings 609 and 38 in the bottom strip, 16 pixels
               // high from y 208.
               text = getStringAt(609) + " - " + getStringAt(38);
               if (lastAction == 10) {
                  text = getStringAt(38);
               }

               drawScrollingMessageAt(text, 0, 208, 320, 16);
            } else if (screenId == 51) {
               // Without extras, screen 51 shows strings 43 and 570, or an empty message when
               // lastAction is 10.
               drawScrollingMessage(lastAction == 10 ? "" : getStringAt(43) + " - " + getStringAt(570));
            } else if (gameMode2 != 7 && screenId != 503) {
               drawScrollingMessage(getStringAt(570));
            }

            // The dialog is drawn once per change, always with soft true. Screen 503 uses string
            // 205 and never flushes. Screen 600 uses 317 and always flushes. Screen 51 uses 29 and
            // flushes unless exitRequested2 is set.
            if (changed) {
               changed = false;
               soft = true;
               if (screenId == 503) {
                  text = getStringAt(205);
                  andFlush = false;
               } else {
                  text = getStringAt(screenId == 600 ? 317 : 29);
                  andFlush = !exitRequested2 || screenId == 600;
               }

               GameScreens.drawDialog(text, soft, andFlush);
            }

            // In phase 7, GameRenderer.updateDialog runs first and GameController.updateState runs
            // only when it returns false; other phases call updateState directly.
            if (gameMode2 == 7) {
               if (!GameRenderer.updateDialog()) {
                  GameController.updateState();
               }
            } else {
               GameController.updateState();
            }
            break;
         }
         case 102:
         case 145: {
            // hoverIndex is set to -1 on entry and again after the controller runs, so it reads -1
            // on both sides of that call.
            hoverIndex = -1;
            if (changed) {
               GameScreens.drawBackground(true, false);
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
               }

               GameScreens.drawLoadingBackground();
            }

            // rowLimit and rows always change together. Phase 0 shows 8 rows and other phases show
            // 2, phases 6 to 8 add one (giving 3), and lastScreen 120 or screen 145 then overrides
            // the count to 2 or 3.
            int rowLimit = gameMode2 == 0 ? 8 : 2;
            int rows = gameMode2 == 0 ? 8 : 2;
            if (gameMode2 == 6 || gameMode2 == 7 || gameMode2 == 8) {
               ++rowLimit;
               ++rows;
            }

            if (lastScreen == 120) {
               rowLimit = rows = 2;
            }

            if (screenId == 145) {
               rowLimit = rows = 3;
            }

            if (gameMode2 != 6 && gameMode2 != 7 && gameMode2 != 8) {
               // Each row reads its label from menuItems[item]. The lists give 8 labels for phase
               // 0 and 3 for phases 6 to 8 or screen 145, so there are always at least as many
               // labels as rows.
               menuItems = new int[]{353, 354, 355, 363, 359, 360, 361, 362};
            } else {
               menuItems = new int[]{353, 354, 226};
            }

            if (screenId == 145) {
               menuItems = new int[]{356, 357, 358};
            }

            String[] strings;
            if (screenId == 145) {
               strings = new String[3];
               // An option equal to its "off" value (6, 3) maps to the shared label 365. Otherwise
               // the label is an offset from a base: modeIndex 2 gives 369, and highScore 1 gives 383.
               strings[0] = getStringAt(modeIndex == 6 ? 365 : 367 + modeIndex);
               strings[1] = getStringAt(highScore == 3 ? 365 : 382 + highScore);
               // optionB 0 selects string 386; any other value selects 387.
               strings[2] = getStringAt(optionB == 0 ? 386 : 387);
            } else {
               strings = new String[8];
               // Row 0 joins the uData entry for difficultyIndex with the label from string 337.
               strings[0] = uData[difficultyIndex] + " " + getStringAt(337);
               // columnCount takes 6 values below, so this row reads strings 376 to 381.
               strings[1] = getStringAt(376 + columnCount);
               // In phases 6 to 8 the third row shows the on/off toggle isShown through the pair
               // 536/537, in place of cFCount.
               strings[2] = gameMode2 != 6 && gameMode2 != 7 && gameMode2 != 8 ? getStringAt(393 + cFCount) : getStringAt(536 + (isShown ? 0 : 1));
               // hitX takes two values below, giving string 391 or 392.
               strings[3] = getStringAt(391 + hitX);
               // saveSlot takes three values below, giving strings 388 to 390.
               strings[4] = getStringAt(388 + saveSlot);
               // tempSlot 4 uses the shared label 365. Values 0 to 3 map to 397 to 400.
               strings[5] = getStringAt(tempSlot == 4 ? 365 : 397 + tempSlot);
               // Row 6 uses the same on/off pair, 536 and 537, as the row-2 toggle of phases 6 to
               // 8.
               strings[6] = getStringAt(536 + (isVisible ? 0 : 1));
               // pixelCount 3 has its own label 405. Values 0 to 2 map to 401 to 403.
               strings[7] = pixelCount == 3 ? getStringAt(405) : getStringAt(401 + pixelCount);
            }

            // The box is centred on y 91 using one row more than is shown. With 8 rows, top is 91
            // - 9 * 14 / 2 = 28 and the box is 166 high; with 3 rows, top is 63 and the box is 81
            // high.
            int top = 91 - (rows + 1) * 14 / 2;
            if (changed) {
               GameScreens.drawBorderBox(13, top, 294, rows * 17 + 30);
            }

            for(int item = 0; item < rows; ++item) {
               // After a change only the cursor row is repainted; the full list is drawn only
               // while changed is set.
               if (changed || item == activeIndex) {
                  // x is used as a vertical position: rows are 17 pixels apart, starting 12 below
                  // top, so with top 28 row 2 is at 74.
                  int x = top + 12 + item * 17;
                  if (item == activeIndex) {
                     // The cursor bar, sprite frame 61, sits 2 pixels above the row at x 7;
                     // drawMenuItemSimple then adds a marker at the value column, x 237.
                     Car.uiSprites.model.drawPaletted(screenGraphics, 61, 0, 7, x - 2, 0, 0);
                  }

                  if (item == activeIndex) {
                     drawMenuItemSimple(237, x + 2, 37, 7);
                  }

                  // The text line is placed bitmapBytes[1] / 2 + 4 below the row and then drawn 2
                  // pixels higher.
                  int textY = x + (bitmapBytes[1] / 2 + 4);
                  // Labels go at x 58 with style 17 and values at x 237 with style 18, each row
                  // using menuItems[item] and strings[item].
                  drawText(screenGraphics, getStringAt(menuItems[item]), 58, textY - 2, 2, 17, 0);
                  drawText(screenGraphics, strings[item], 237, textY - 2, 2, 18, 0);
               }
            }

            // Each row has its own hint, from string 601 upward; in phases 6 to 8, row 2 uses hint
            // 633, matching the isShown toggle it shows there.
            int hintId = 601 + activeIndex;
            if ((gameMode2 == 6 || gameMode2 == 7 || gameMode2 == 8) && activeIndex == 2) {
               hintId = 633;
            }

            // Screen 102 opened from lastScreen 120 shows only the hint; otherwise string 38 is
            // appended. Screen 145 shows string 610 with 38.
            if (screenId == 102) {
               if (lastScreen == 120) {
                  drawScrollingMessageAt(getStringAt(hintId), 0, 208, 320, 16);
               } else {
                  drawScrollingMessageAt(getStringAt(hintId) + " - " + getStringAt(38), 0, 208, 320, 16);
               }
            } else {
               drawScrollingMessageAt(getStringAt(610) + " - " + getStringAt(38), 0, 208, 320, 16);
            }

            if (gameMode2 == 0 && rows < rowLimit) {
               drawMenuItemSimple(160, top + rows * 17 / 2 + 23, rows * 17 / 2 + 1, 0);
            }

            // Screen 145 titles its dialog with string 7 and always flushes; screen 102 uses
            // string 2 and flushes unless it was opened from lastScreen 120.
            if (changed) {
               changed = false;
               if (screenId == 145) {
                  text = getStringAt(7);
                  soft = true;
                  andFlush = true;
               } else {
                  text = getStringAt(2);
                  soft = true;
                  andFlush = lastScreen != 120;
               }

               GameScreens.drawDialog(text, soft, andFlush);
            }

            // Screen 145 changes no values here; its input goes only through
            // GameController.updateState below.
            if (screenId != 145) {
               // The row count passed is one smaller in phase 5, so the last row there cannot take
               // the cursor: with rowLimit 2, only row 0 is reachable.
               activeIndex = stepValue(1, 16, activeIndex, gameMode2 != 5 ? rowLimit : rowLimit - 1, true);
               if (activeIndex == 0) {
                  // Only the option under the cursor reacts to keys 64 and 4. The last argument of
                  // each call is the number of values, so difficultyIndex cycles through 0..4.
                  difficultyIndex = stepValueAndUpdate(64, 4, difficultyIndex, 5, false, false);
               }

               if (activeIndex == 1) {
                  columnCount = stepValueAndUpdate(64, 4, columnCount, 6, false, false);
               } else if (activeIndex != 2) {
                  if (activeIndex == 3) {
                     hitX = stepValueAndUpdate(64, 4, hitX, 2, false, false);
                  } else if (activeIndex == 4) {
                     saveSlot = stepValueAndUpdate(64, 4, saveSlot, 3, false, false);
                  } else if (activeIndex == 5) {
                     tempSlot = stepValueAndUpdate(64, 4, tempSlot, 5, false, false);
                  } else if (activeIndex == 6) {
                     // This row flips isVisible once for either of the two keys.
                     if (isKeyHeld(64) || isKeyHeld(4)) {
                        isVisible = !isVisible;
                     }
                  } else if (activeIndex == 7) {
                     // pixelCount steps through 0 to 3, matching the four labels chosen for row 7.
                     pixelCount = stepValueAndUpdate(64, 4, pixelCount, 4, false, false);
                  }
               } else if (gameMode2 == 6 || gameMode2 == 7 || gameMode2 == 8) {
                  // In phases 6 to 8, row 2 flips isShown once on key 68 instead of stepping a
                  // value with keys 64 and 4.
                  if (isKeyHeld(68)) {
                     isShown = !isShown;
                  }
               } else {
                  // Variant 200 allows only two values of cFCount, and the other variants allow four.
                  cFCount = stepValueAndUpdate(64, 4, cFCount, lastScreen == 200 ? 2 : 4, false, false);
               }
            }

            // The controller runs after this frame's option changes on both screens.
            GameController.updateState();
            hoverIndex = -1;
            break;
         }
         case 103: {
            hoverIndex = -1;
            // actionCode of -1 means no extra action label. Branches below set it to 660 when that
            // action is offered.
            actionCode = -1;
            // text starts empty so that the attribute summary further down can be appended to it.
            text = "";
            if (changed) {
               GameScreens.drawBackground(true, false);
               flagBits = 0;
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
               }

               // Bit n is set when side 0 rates higher than side 1 in rating dataBytes[n]. This
               // is done only in phase 0, and only once a second side is chosen.
               if (pickIndex > 0 && gameMode2 == 0) {
                  for(int rating = 0; rating < 6; ++rating) {
                     // Each rating sets a different bit, so adding 1 << rating works as setting
                     // that bit: if ratings 0 and 2 are higher, flagBits is 5.
                     if (cardImages[0][dataBytes[rating]] > cardImages[1][dataBytes[rating]]) {
                        flagBits += 1 << rating;
                     }
                  }
               }

               GameScreens.drawLoadingBackground();
            } else if (inAction) {
               screenGraphics.setClip(8, 38, 298, 94);
               GameScreens.drawLoadingBackground();
            }

            if (inAction) {
               // In phase 4, cursor 7 opens a two-line list of 8 slots per group. The other cases
               // open a four-line list whose group size depends on lastAction.
               if (activeIndex == 7 && gameMode2 == 4) {
                  GameScreens.drawBorderBox(37, 48, 246, 94);
                  Car.uiSprites.model.drawPaletted(screenGraphics, 91, 0, 38, 38, 0, 0);
                  drawText(screenGraphics, getStringAt(892), 160, 40, 2, 2, 0);
                  drawMenuItem(160, 42, 80, 1, 0);
                  drawText(screenGraphics, getStringAt(524), 138, 56, 2, 2, 5);
                  drawText(screenGraphics, getStringAt(912), 247, 56, 2, 2, 5);

                  for(int line = cursorMode; line < 2 + cursorMode; ++line) {
                     int slot = line % 8 + 8 * activeIndex;
                     // A slot gets a colour fill when it is the cursor's position within the
                     // group, or when it is dOIndex while isOver is set; the cursor colour wins
                     // when both hold.
                     if (slot % 8 == cursorCount || slot == dOIndex && isOver) {
                        screenGraphics.setColor(slot % 8 == cursorCount ? 5123203 : 2145452068);
                        screenGraphics.fillRect(48, 70 + (line - cursorMode) * 15, 224, 15);
                     }

                     // The slot being edited blinks: its flag is hidden on 5 of every 10 animTick2
                     // ticks.
                     if (slot != eaIndex || animTick2 % 10 < 5) {
                        // Empty slots, marked -1, get a grey 13 by 10 box in place of an icon,
                        // with the clip widened first so the box is not cut off.
                        if (activeCards[slot] != -1) {
                           drawIcon(screenGraphics, activeCards[slot], 48, 73 + (line - cursorMode) * 15);
                        } else {
                           screenGraphics.setClip(0, 0, 320, 224);
                           screenGraphics.setColor(8947848);
                           screenGraphics.fillRect(48, 73 + (line - cursorMode) * 15, 13, 10);
                        }

                        // The frame goes around icons and placeholders alike, and is hidden with
                        // them during the blink.
                        GameRenderer.drawSelectionFrame(screenGraphics, 48, 73 + (line - cursorMode) * 15);
                     }

                     // The name column shows the card's name, or string 938 for an empty slot; the
                     // second column marks the slot being edited with 913 and every other slot
                     // with 914.
                     drawText(screenGraphics, "" + (activeCards[slot] != -1 ? getName(activeCards[slot]) : getStringAt(938)), 138, 75 + (line - cursorMode) * 15, 2, 2, 0);
                     drawText(screenGraphics, "" + (slot == eaIndex ? getStringAt(913) : getStringAt(914)), 247, 75 + (line - cursorMode) * 15, 2, 2, 0);
                  }
               } else {
                  GameScreens.drawBorderBox(37, 48, 246, 96);
                  Car.uiSprites.model.drawPaletted(screenGraphics, 91, 0, 38, 38, 0, 0);
                  if (lastAction != 5) {
                     // The title is string 65 when lastAction is 4 and 485 otherwise, followed by
                     // a group letter counted from A: activeIndex 2 gives C. Action 5 shows no
                     // title.
                     drawText(screenGraphics, getStringAt(lastAction > 3 && lastAction < 6 ? 65 : 485) + " " + (char)(65 + activeIndex), 160, 40, 2, 2, 0);
                  }

                  // This list always offers action 660 in the footer.
                  actionCode = 660;
                  drawText(screenGraphics, getStringAt(524), 138, 56, 2, 2, 2);
                  drawText(screenGraphics, getStringAt(912), 247, 56, 2, 2, 2);
                  int perGroup;
                  // Group size by lastAction: 4 for actions up to 3, half of pageSize for action 4
                  // (pageSize 16 gives 8), afValues[selectedMode] for action 5, and 8 otherwise.
                  if (lastAction <= 3) {
                     perGroup = 4;
                  } else if (lastAction < 5) {
                     perGroup = pageSize >> 1;
                  } else if (lastAction == 5) {
                     perGroup = afValues[selectedMode];
                  } else {
                     perGroup = 8;
                  }

                  for(int line = cursorMode; line < 4 + cursorMode; ++line) {
                     // Four lines starting at cursorMode are shown. With perGroup 8, activeIndex 1
                     // and cursorMode 2, slots 10 to 13 appear.
                     int slot = line % perGroup + perGroup * activeIndex;
                     if (slot % perGroup == cursorCount || slot == dOIndex && isOver) {
                        if (slot % perGroup == cursorCount) {
                           screenGraphics.setColor(5123203);
                           screenGraphics.fillRect(42, 70 + (line - cursorMode) * 15, 236, 15);
                        } else {
                           screenGraphics.setColor(2145452068);
                           screenGraphics.fillRect(42, 70 + (line - cursorMode) * 15, 236, 15);
                        }
                     }

                     if (slot != eaIndex || animTick2 % 10 < 5) {
                        if (activeCards[slot] != -1) {
                           drawIcon(screenGraphics, activeCards[slot], 53, 73 + (line - cursorMode) * 15);
                        } else {
                           screenGraphics.setClip(0, 0, 320, 224);
                           screenGraphics.setColor(8947848);
                           screenGraphics.fillRect(53, 73 + (line - cursorMode) * 15, 13, 10);
                        }

                        GameRenderer.drawSelectionFrame(screenGraphics, 53, 73 + (line - cursorMode) * 15);
                     }

                     drawText(screenGraphics, "" + (activeCards[slot] != -1 ? getName(activeCards[slot]) : getStringAt(938)), 138, 75 + (line - cursorMode) * 15, 2, 2, 0);
                     drawText(screenGraphics, "" + (slot == eaIndex ? getStringAt(913) : getStringAt(914)), 247, 75 + (line - cursorMode) * 15, 2, 2, 0);
                  }

                  // A marker at (58, 99) is drawn whenever perGroup is not 4.
                  if (perGroup != 4 || afValues[selectedMode] != 4 && lastAction == 5) {
                     drawMenuItemSimple(58, 99, 31, 0);
                  }

                  // The top marker at x 160 goes with the title and is also left out for action 5.
                  if (lastAction != 5) {
                     drawMenuItemSimple(160, 40, 80, 7);
                  }
               }
            } else if (GameScreens.isRestricted()) {
               if (!isDirty) {
                  screenGraphics.setClip(0, 0, 320, 224);
                  // Slots are paged eight per page: cursorCol 19 is page 2, column 3. The grid
                  // reads use (page << 3) + column.
                  int page = cursorCol >> 3;
                  if (changed) {
                     GameScreens.drawBorderBox(5, 36, 310, 162);
                     // Shadow lines divide the panel: one across at y 131 above the grid, one down
                     // at x 100, and one across the left part at y 96.
                     GameScreens.drawShadowBox(5, 131, 311, 131);
                     GameScreens.drawShadowBox(100, 36, 100, 131);
                     GameScreens.drawShadowBox(5, 96, 100, 96);
                     Car.uiSprites.model.drawPaletted(screenGraphics, 100, 0, 23, 27, 0, 0);
                     // cursorCol 88 is the special cell shown while an opponent is set and level
                     // is 0. It replaces the rating details with a single icon and label.
                     if (switchPending && level == 0 && cursorCol == 88) {
                        drawIcon(screenGraphics, 205, 47, 61);
                        GameRenderer.drawFocusFrame(screenGraphics, 47, 61, 5257064);
                        drawText(screenGraphics, getStringAt(125), 53, 81, 2, 2, 0);
                     } else {
                        // A locked team is shown with icon -1 in place of its own flag; side 0's
                        // team is gridCounts[0].
                        drawIcon(screenGraphics, GameActions.isLocked(gridCounts[0]) ? -1 : gridCounts[0], 47, 61);
                        GameRenderer.drawFocusFrame(screenGraphics, 47, 61, 5257064);
                        int rating = GameRenderer.averageStatScore(0);
                        // The cell name comes from the cursor cell, tileMap[cameraX2][cursorCol],
                        // while the icon and rating come from side 0's team.
                        String cellText = getName(tileMap[cameraX2][cursorCol]);
                        drawRatingBar(28, 107, rating, 5);
                        screenGraphics.setClip(0, 0, 320, 224);
                        drawText(screenGraphics, cellText, 53, 81, 2, 2, 0);
                        drawText(screenGraphics, labelTexts[0], 55, 121, 2, 2, 0);
                        GameScreens.drawCrossMarkerOrDiagram(206, 86, 18);
                        drawShape(206, 86, 2, cardImages[0], 0, 1, 197631);
                     }
                  }

                  if (switchPending && level == 0 && cursorCol == 88) {
                     drawText(screenGraphics, getStringAt(125), 160, 32, 2, 2, 0);
                  } else if (saveEnabled) {
                     drawText(screenGraphics, getStringAt(485), 160, 32, 2, 2, 0);
                  } else {
                     // Each page of eight slots has a title from string 896 upward, so page 3 uses
                     // 899. Pages above 14 fall back to 896.
                     drawText(screenGraphics, getStringAt(896 + (page > 14 ? 0 : page)), 160, 32, 2, 2, 0);
                  }

                  // The highlight bar appears only once more than 7 time units have passed since
                  // animationStep.
                  if (score - animationStep > 7) {
                     drawMenuItem(160, 30, 107, 10, 1);
                  }

                  if (changed) {
                     if (switchPending && level == 0 && cursorCol == 88) {
                        drawIcon(screenGraphics, 205, 27, 138);
                        GameRenderer.drawFocusFrame(screenGraphics, 27, 138, 5257064);
                     } else {
                        for(int gridRow = 0; gridRow < 4; ++gridRow) {
                           for(int gridCol = 0; gridCol < 8; ++gridCol) {
                              short cell;
                              // Only cells not marked -1 are drawn. Cell (row, col) of page p is
                              // tileMap[row][p * 8 + col], drawn at x 27 + col * 36 and y 138 +
                              // row * 14: page 2, row 1, column 3 reads tileMap[1][19] at (135,
                              // 152).
                              if ((cell = tileMap[gridRow][(page << 3) + gridCol]) != -1) {
                                 drawIcon(screenGraphics, GameActions.isLocked(cell) ? -1 : (int)cell, 27 + gridCol * 36, 138 + gridRow * 14);
                                 GameRenderer.drawFocusFrame(screenGraphics, 27 + gridCol * 36, 138 + gridRow * 14, 5257064);
                              }
                           }
                        }
                     }
                  }

                  // The value is used as the number of frames in sequence 37; animTick2 modulo it
                  // picks the frame.
                  int frames = Car.uiSprites.model.getSequenceId(37);
                  // The cursor blinks: it is hidden on one of every 7 animTick2 ticks. It is not
                  // drawn at all once pickIndex reaches 2.
                  if (pickIndex < 2 && animTick2 % 7 < 6) {
                     // The cursor sprite is placed over the grid cell at column cursorCol % 8 and
                     // row row, 36 by 14 pixels apart, shifted by the sprite's border.
                     Car.uiSprites.model.drawPaletted(screenGraphics, pickIndex == 0 ? 37 : 39, animTick2 % frames, 27 + (cursorCol % 8 * 36) - 2, 136 + (cameraX2 * 14) - 1, 0, 0);
                  }
               }
            } else {
               // The full layout shows the sides in a top panel and the grid from y 144.
               screenGraphics.setClip(0, 0, 320, 224);
               int page = cursorCol >> 3;
               if (changed) {
                  GameScreens.drawBorderBox(5, 19, 310, 97);
                  if (!switchPending || level != 0) {
                     // The centre sprite 27 is left out while an opponent is fixed in level 0.
                     Car.uiSprites.model.drawPaletted(screenGraphics, 27, 0, 159, 36, 0, 0);
                  }

                  if (switchPending && level == 0 && cursorCol == 88) {
                     // Cell 88 replaces both sides with a single icon and string 125, and the
                     // lower box is drawn with last argument 61 rather than the 100 used in the
                     // normal view.
                     GameScreens.drawButton(5, 117, 310, 84, 15, 61);
                     drawIcon(screenGraphics, 205, 54, 26);
                     GameRenderer.drawSelectionFrame(screenGraphics, 54, 26);
                     drawText(screenGraphics, getStringAt(125), 60, 39, 2, 2, 0);
                  } else {
                     // Two sides are drawn only in phase 0, outside game modes 2 and 6, and either
                     // with no opponent or while switching in level 0. Otherwise only side 0 is
                     // drawn.
                     int sides = gameMode2 == 0 && gameMode != 2 && gameMode != 6 && (!switchPending || level == 0 && isCompleted) ? 2 : 1;

                     for(int side = 0; side < sides; ++side) {
                        if (isCompleted) {
                           // While switching, pickIndex is forced to 1 so that side 1 draws as
                           // chosen. It is set back to 0 after each side, so code after this loop
                           // sees pickIndex 0.
                           pickIndex = 1;
                        }

                        // Before the second side is chosen, side 1 shows a black box, an empty
                        // rating bar and strings 939 and 937 in place of its flag, rating and
                        // labels.
                        if (pickIndex == 0 && side == 1) {
                           screenGraphics.setColor(0);
                           screenGraphics.fillRect(253, 26, 13, 10);
                        } else {
                           drawIcon(screenGraphics, GameActions.isLocked(gridCounts[side]) ? -1 : gridCounts[side], side == 0 ? 54 : 253, 26);
                        }

                        GameRenderer.drawFocusFrame(screenGraphics, side == 0 ? 54 : 253, 26, 5257064);
                        // Side 1's rating bar sits 198 pixels to the right of side 0's, at x 233
                        // against 35.
                        drawRatingBar(35 + side * 198, 50, pickIndex == 0 && side == 1 ? 0 : GameRenderer.averageStatScore(side), 5);
                        screenGraphics.setClip(0, 0, 320, 224);
                        drawText(screenGraphics, pickIndex == 0 && side == 1 ? getStringAt(939) : labelArray[side], side == 0 ? 60 : 260, 39, 2, 2, 0);
                        drawText(screenGraphics, pickIndex == 0 && side == 1 ? getStringAt(937) : labelTexts[side], 61 + side * 198, 62, 2, 2, 0);
                        if (isCompleted) {
                           pickIndex = 0;
                        }
                     }

                     GameScreens.drawCrossMarkerOrDiagram(159, 84, 18);
                     // Side 0's stats shape is drawn in one colour, and side 1's is laid over it
                     // in another once a second side exists or while switching in level 0.
                     if (gameMode2 == 0 || switchPending && level == 0 && isCompleted) {
                        drawShape(159, 84, 2, cardImages[0], 0, 1, 197631);
                        if (pickIndex > 0 || switchPending && level == 0 && isCompleted) {
                           drawShape(159, 84, 2, cardImages[1], 0, 2, 2145452068);
                        }
                     }

                     // Because level 0 appears on its own in this test, the later parts of the
                     // condition never change the result.
                     if (gameMode2 == 1 || gameMode2 == 2 || gameMode2 == 4 || gameMode2 == 6 || gameMode2 == 7 || gameMode2 == 5 || level == 0 || level == 0 && cursorCol != 88) {
                        drawShape(159, 84, 2, cardImages[0], 0, 1, 197631);
                     }

                     GameScreens.drawButton(5, 117, 310, 84, 15, 100);
                  }
               }

               // The page title here sits at y 127 or 128, below the top panel, while the
               // restricted layout uses y 32.
               if (switchPending && level == 0 && cursorCol == 88) {
                  drawText(screenGraphics, getStringAt(125), 160, 128, 2, 2, 0);
               } else {
                  drawText(screenGraphics, getStringAt(896 + (page > 14 ? 0 : page)), 160, 127, 2, 2, 0);
               }

               if (score - animationStep > 7) {
                  drawMenuItem(160, 126, 107, 10, 1);
               }

               if (changed) {
                  if (switchPending && level == 0 && cursorCol == 88) {
                     drawIcon(screenGraphics, 205, 27, 144);
                     GameRenderer.drawFocusFrame(screenGraphics, 27, 144, 5257064);
                  } else {
                     // This is the same 4 by 8 page grid as in the restricted layout, 6 pixels
                     // lower, from y 144.
                     for(int gridRow = 0; gridRow < 4; ++gridRow) {
                        for(int gridCol = 0; gridCol < 8; ++gridCol) {
                           short cell;
                           if ((cell = tileMap[gridRow][(page << 3) + gridCol]) != -1) {
                              drawIcon(screenGraphics, GameActions.isLocked(cell) ? -1 : (int)cell, 27 + gridCol * 36, 144 + gridRow * 14);
                              GameRenderer.drawFocusFrame(screenGraphics, 27 + gridCol * 36, 144 + gridRow * 14, 5257064);
                           }
                        }
                     }

                     // The pick outlines below are drawn in black with the clip covering the whole
                     // screen.
                     screenGraphics.setClip(0, 0, 320, 224);
                     screenGraphics.setColor(0);

                     for(int side = 0; side < 2; ++side) {
                        // pickCells holds a (row, column) pair per side: [side*2] is the row and
                        // [side*2+1] is the column. The marks are drawn only when side 0's pick is
                        // on the page being shown.
                        if (pickIndex > side && pickCells[1] / 8 == cursorCol / 8) {
                           // Two nested rectangles, 14 by 11 and 16 by 13, give a two-pixel
                           // outline around the picked cell: row 1, column 19 is outlined from x
                           // 134, y 157.
                           screenGraphics.drawRect(27 + pickCells[(side << 1) + 1] % 8 * 36 - 1, 144 + pickCells[side << 1] % 8 * 14 - 1, 14, 11);
                           screenGraphics.drawRect(27 + pickCells[(side << 1) + 1] % 8 * 36 - 2, 144 + pickCells[side << 1] % 8 * 14 - 2, 16, 13);
                        }
                     }
                  }
               }

               int frames = Car.uiSprites.model.getSequenceId(37);
               if (pickIndex < 2 && animTick2 % 7 < 6) {
                  // The second cursor sprite, 39, is used only while a second pick is under way
                  // and firstSideOnly is false; it sits at y 142 rather than 136.
                  Car.uiSprites.model.drawPaletted(screenGraphics, pickIndex != 0 && !firstSideOnly ? 39 : 37, animTick2 % frames, 27 + (cursorCol % 8 * 36) - 2, 142 + (cameraX2 * 14) - 1, 0, 0);
               }
            }

            // The cursor cell is read with cameraX2 as the row and cursorCol as the column, which
            // is the same cell the cursor sprite is drawn over.
            short selectedCell = tileMap[cameraX2][cursorCol];
            if (gameMode2 == 0 || lastAction == 0) {
               // The summary names the side being picked (side 0 when firstSideOnly is set), then
               // adds each of the three attributes with separator strings 927 and 928 and labels
               // 562 to 564.
               text = text + labelArray[firstSideOnly ? 0 : pickIndex] + ":" + getStringAt(927);

               for(int attr = 0; attr < 3; ++attr) {
                  // resultCounts holds three signed bytes per cell. Adding 256 to negative
                  // values shows them as 0..255, so -56 shows as 200.
                  text = text + (resultCounts[selectedCell * 3 + attr] + (resultCounts[selectedCell * 3 + attr] < 0 ? 256 : 0)) + getStringAt(927) + getStringAt(attr + 562) + getStringAt(928);
               }
            }

            // Phases 1, 2 and 4 offer action 660, except when lastAction is 0 or 6.
            if ((gameMode2 == 1 || gameMode2 == 2 || gameMode2 == 4) && lastAction != 0 && lastAction != 6) {
               actionCode = 660;
            }

            // With keyState 40, a locked team replaces the footer with its name and string 858;
            // otherwise phase 2 leaves out string 581.
            if (keyState == 40) {
               if (GameActions.isLocked(gridCounts[pickIndex])) {
                  text = labelArray[pickIndex] + getStringAt(858) + "    " + getStringAt(581);
               } else {
                  text = (gameMode2 == 2 ? "" : getStringAt(581)) + "   " + (actionCode != -1 ? getStringAt(actionCode) : "") + text;
               }
            } else if (inAction) {
               text = (actionCode != -1 ? getStringAt(actionCode) : "") + text;
            } else if (lastAction != 5 && lastAction != 2) {
               text = getStringAt(581) + "   " + (actionCode != -1 ? getStringAt(actionCode) : "") + text;
            } else {
               // lastAction 5 or 2 drops the attribute summary and shows only string 570.
               text = "   " + getStringAt(570);
            }

            // These rules can replace the text built above: saveEnabled shows only 570, phases 1,
            // 2 and 4 rebuild it from 583, 581 and the action, and phase 8 uses 570, 583 and 581.
            // Other phases keep the earlier text.
            if (saveEnabled) {
               text = getStringAt(570);
            } else if (gameMode2 != 1 && gameMode2 != 2 && gameMode2 != 4) {
               if (gameMode2 == 8) {
                  text = getStringAt(570) + " " + getStringAt(583) + " " + getStringAt(581);
               }
            } else {
               // String 581 is added only outside the popup and once the highlight delay has
               // passed.
               text = getStringAt(583) + " " + (!inAction && score - animationStep > 7 ? getStringAt(581) : "") + " " + (actionCode != -1 ? getStringAt(actionCode) : "");
            }

            if (!isDirty) {
               drawScrollingMessageAt(text, 0, 208, 320, 16);
            }

            if (changed) {
               // The dialog's last argument is false when the cursor cell's team is locked.
               GameScreens.drawDialog(getStringAt(3), true, !GameActions.isLocked(tileMap[cameraX2][cursorCol]));
               changed = false;
            }

            // The handlers run in order and stop at the first that returns true;
            // GameController.updateState runs only when name entry, main menu and dialog all
            // return false.
            if (!GameRenderer.updateNameEntry() && !GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()) {
               GameController.updateState();
            }

            // Runs on every frame, whichever handler took the input.
            GameActions.updateSelection();
            break;
         }
         case 104: {
            hoverIndex = -1;
            if (changed) {
               GameScreens.drawBackground(true, false);
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
                  GameScreens.drawLoadingBackground();
               }

               GameScreens.drawBorderBox(5, 30, 310, 82);
               // The ratings use idleState and awaySide, while the labels use idleState and 1 -
               // idleState.
               int left = BattleEngine.idleState;
               int right = BattleEngine.awaySide;
               drawText(screenGraphics, labelArray[BattleEngine.idleState], 78, 53, 2, 2, 0);
               // BattleEngine.idleState is 0 or 1, so 1 - idleState indexes the other side.
               drawText(screenGraphics, labelArray[1 - BattleEngine.idleState], 240, 53, 2, 2, 0);
               // Phase 0 indexes flags by team directly. Other phases go through activeCards.
               drawIcon(screenGraphics, gameMode2 == 0 ? gridCounts[BattleEngine.idleState] : (int)activeCards[gridCounts[BattleEngine.idleState]], 72, 38);
               drawIcon(screenGraphics, gameMode2 == 0 ? gridCounts[1 - BattleEngine.idleState] : (int)activeCards[gridCounts[1 - BattleEngine.idleState]], 235, 38);
               GameRenderer.drawFocusFrame(screenGraphics, 72, 38, 5257064);
               GameRenderer.drawFocusFrame(screenGraphics, 235, 38, 5257064);
               Car.uiSprites.model.drawPaletted(screenGraphics, 27, 0, 160, 48, 0, 0);
               drawRatingBar(55, 65, GameRenderer.averageStatScore(left), 5);
               drawRatingBar(215, 65, GameRenderer.averageStatScore(right), 5);

               for(int side = 0; side < 2; ++side) {
                  // Side 0's text is centred at x 79 and side 1's at x 241, which is 160 minus or
                  // plus 81.
                  drawText(screenGraphics, getStringAt(339), 160 + (((side << 1) - 1) * 81), 77, 1, 2, 0);
                  // tierForLevel maps value 6 of each side's card data to one of the strings from
                  // 340, and value 7 to one of the strings from 344, which is wrapped to 138
                  // pixels.
                  drawText(screenGraphics, getStringAt(340 + GameRenderer.tierForLevel(cardImages[side][6], 6)), 160 + (((side << 1) - 1) * 81), 87, 2, 2, 0);
                  drawWrappedTextFull(wrapText(getStringAt(344 + GameRenderer.tierForLevel(cardImages[side][7], 7)), 138), 160 + (((side << 1) - 1) * 81), 97, 11, 2, 0, -1, false, true);
               }

               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawButton(5, 122, 310, 71, 15, 100);
            }

            // The parts from here on are drawn on every frame, not only after a change.
            drawMenuItem(160, 132, 118, 7, 1);
            // When sides are swapped, the two digits of cellIndex (/2 and %2) trade columns.
            drawText(screenGraphics, getStringAt(450 + (inputReset ? cellIndex / 2 : cellIndex % 2)), 95, 135, 2, 17, 0);
            // With cellIndex 2 and no swap, the left column shows string 450 and the right one
            // 451; when inputReset is set, they trade places.
            drawText(screenGraphics, getStringAt(450 + (inputReset ? cellIndex % 2 : cellIndex / 2)), 225, 135, 2, 20, 0);
            // The portrait is drawn once normally, left of x 120, and once through drawRegion with
            // transform argument 2 near x 200.
            screenGraphics.drawImage(portraitImage, 120 - (portraitImage.getWidth() >> 1), 168, 6);
            screenGraphics.drawRegion(portraitImage, 0, 0, portraitImage.getWidth(), portraitImage.getHeight(), 2, 200 - (portraitImage.getWidth() >> 1) - 2, 150, 0);
            screenGraphics.setClip(0, 0, 320, 224);
            // The shared animation advances once per frame and is then drawn twice: at x 120 with
            // its own flipX and palette idleState, and at x 200 with flipX reversed and palette
            // awaySide.
            Car.actorB.loop = true;
            Car.actorB.advance();
            Car.actorB.setSegment(293, false);
            Car.actorB.model.drawWithPalette(screenGraphics, 120, 179, Car.actorB.flipX, Car.actorB.flipY, Car.actorB.frameIndex, BattleEngine.idleState);
            Car.actorB.model.drawWithPalette(screenGraphics, 200, 179, !Car.actorB.flipX, Car.actorB.flipY, Car.actorB.frameIndex, BattleEngine.awaySide);
            drawScrollingMessageAt(getStringAt(40) + " - " + getStringAt(38), 0, 208, 320, 16);
            if (changed) {
               changed = false;
               GameScreens.drawDialog(getStringAt(6), true, true);
            }

            GameController.updateState();
            hoverIndex = -1;
            break;
         }
         case 105: {
            hoverIndex = -1;
            // team is the army whose slot limits and units are shown below.
            BattleEngine team = BattleEngine.currentArmy;
            if (changed) {
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
                  GameScreens.drawLoadingBackground();
               }

               GameScreens.drawLoadingBackground();
               GameScreens.drawButton(29, 38, 261, 71, 0, 100);
               int nameWidth = GameRenderer.measureText(labelArray[0], 2);
               drawText(screenGraphics, labelArray[0], 160, 33, 2, 2, 0);
               if (effectImages[0] != null) {
                  // The icon index goes through activeCards only outside phase 0, outside levels 0
                  // and 1, and not in phase 7 when creditsText equals the empty string; otherwise
                  // gridCounts[0] is used directly.
                  drawIcon(screenGraphics, gameMode2 != 0 && level != 0 && level != 1 && (gameMode2 != 7 || !creditsText.equals("")) ? (int)activeCards[gridCounts[0]] : gridCounts[0], 160 - nameWidth - 15, 32);
               } else {
                  // With no effect image, a bordered frame is drawn at the flag's place.
                  drawBorderedFrame(0, 160 - nameWidth - 15, 32);
               }

               int frame;
               // The formation sprite is 3 plus half of (slotLimitsC minus 5): a limit of 9 gives
               // frame 5, while 5 or 6 give 3, which is not drawn. It shows only with the cursor
               // on row 1.
               if ((frame = 3 + (slotLimitsC[team.side] - 5 >> 1)) != 3 && activeIndex == 1) {
                  Car.actorA.model.drawPaletted(screenGraphics, frame, 0, 160, 190, 0, 0);
               }

               // On row 2, a nonzero strategy s shows sprite 54 + s, so strategy 2 shows 56.
               if (activeIndex == 2 && BattleEngine.strategies[0] != 0) {
                  Car.uiSprites.model.drawPaletted(screenGraphics, 55 + BattleEngine.strategies[0] - 1, 0, 160, 122, 0, 0);
               }

               // Sprite 17 is drawn at (160, 149) under the viewport that the unit markers below
               // are placed in.
               Car.uiSprites.model.drawPaletted(screenGraphics, 17, 0, 160, 149, 0, 0);
               GameScreens.setViewport(138, 70, 44, 158, true);

               // All 11 units are placed; only those with status 0 get a marker.
               for(int index = 0; index < 11; ++index) {
                  Unit player;
                  int rank;
                  // Players of rank 1 are plotted two pixels to the right. plotPlayer sets cmCount
                  // and cnCount, which the marker below reads.
                  if ((rank = (player = team.units[index]).group) == 1) {
                     GameScreens.setCameraTarget(player.slotX + 2, player.slotY, true);
                  } else {
                     GameScreens.setCameraTarget(player.slotX, player.slotY, true);
                  }

                  if (team.units[index].status == 0) {
                     drawSoftKey(cmCount, cnCount, rank, false);
                  }
               }
            }

            for(int line = 0; line < 3; ++line) {
               // Rows are 17 pixels apart from y 58, so they sit at 58, 75 and 92.
               int y = 58 + (line * 17);
               text = "";
               switch(line) {
               case 0:
                  text = getStringAt(498);
                  break;
               case 1:
                  text = getStringAt(30);
                  break;
               case 2:
                  text = getStringAt(31);
               }

               // Phase 7 shows the rows without the cursor bar or the value markers.
               if (line == activeIndex && gameMode2 != 7) {
                  Car.uiSprites.model.drawPaletted(screenGraphics, 77, 0, 32, y - 3, 0, 0);
               }

               drawText(screenGraphics, text, 94, y, 2, 2, 0);
               if (gameMode2 != 7) {
                  if (line == activeIndex) {
                     drawMenuItem(214, y - 1, 30, 7, 1);
                  } else {
                     drawMenuItemFull(214, y - 1, 30, 1, 2, false);
                  }
               }

               // Values: row 0 shows labelTexts[0], row 1 string 454 plus slotLimitsA[0], and row
               // 2 string 33 plus the strategy.
               if (line == 0) {
                  text = labelTexts[0];
               } else if (line == 1) {
                  text = getStringAt(454 + slotLimitsA[0]);
               } else if (line == 2) {
                  text = getStringAt(33 + BattleEngine.strategies[0]);
               }

               drawText(screenGraphics, text, 214, y, 2, 2, 0);
            }

            if (gameMode2 != 7) {
               // The footer is hidden in phase 7; with exitRequested2 set, string 38 is dropped
               // from it.
               drawScrollingMessageAt(getStringAt(42) + (exitRequested2 ? "" : " - " + getStringAt(38)), 0, 208, 320, 16);
            }

            if (changed) {
               changed = false;
               // The dialog flushes unless exitRequested2 is set.
               GameScreens.drawDialog(getStringAt(462), true, !exitRequested2);
            }

            GameController.updateState();
            break;
         }
         case 106: {
            actionCode = -1;
            // Stats are prepared on every frame, before any drawing.
            GameActions.prepareStats();
            if (changed) {
               GameScreens.drawBackground(true, false);
               screenGraphics.setClip(0, 0, 320, 224);
            } else {
               // Without a change, only the centre column, 164 by 177 from (80, 28), is repainted.
               screenGraphics.setClip(80, 28, 164, 177);
            }

            GameScreens.drawLoadingBackground();
            screenGraphics.setClip(0, 0, 320, 224);
            // The panel is rebuilt on every frame: a filled box, a header band 55 high, and shadow
            // lines at y 53 and 83.
            GameScreens.fillRectColor(30, 25, 260, 173, 394770, true);
            screenGraphics.setColor(1181221);
            screenGraphics.fillRect(33, 28, 254, 55);
            GameScreens.drawShadowBox(30, 53, 287, 53);
            GameScreens.drawShadowBox(30, 83, 287, 83);
            // Action 659 is offered only when neither confirmFlag nor isAnimated is set.
            if (!confirmFlag && !isAnimated) {
               actionCode = 659;
            }

            // drawSplit replaces the whole statistics view with the squad editor.
            if (drawSplit) {
               GameScreens.drawSquadEditor();
            } else {
               // In phase 0, gridCounts holds flags directly; other phases look the flag up in
               // activeCards.
               int leftFlag = gameMode2 == 0 ? gridCounts[BattleEngine.idleState] : (int)activeCards[gridCounts[BattleEngine.idleState]];
               if (changed) {
                  // With isAnimated, each side is shown with drawFrame and hLabels; otherwise with
                  // its flag icon and unitNames.
                  if (isAnimated) {
                     drawFrame(BattleEngine.idleState, 54, 32, 8);
                     drawText(screenGraphics, hLabels[BattleEngine.idleState], 62, 44 + pixelBytes[1] - 1, 1, 2, 0);
                  } else {
                     drawIcon(screenGraphics, leftFlag, 54, 30);
                     GameRenderer.drawFocusFrame(screenGraphics, 54, 30, 5257064);
                     drawText(screenGraphics, unitNames[leftFlag], 62, 44 + pixelBytes[1] - 1 - 2, 1, 2, 0);
                  }

                  int rightFlag = gameMode2 == 0 ? gridCounts[BattleEngine.awaySide] : (int)activeCards[gridCounts[BattleEngine.awaySide]];
                  if (isAnimated) {
                     drawFrame(BattleEngine.awaySide, 252, 32, 8);
                     drawText(screenGraphics, hLabels[BattleEngine.awaySide], 258, 44 + pixelBytes[1] - 1, 1, 2, 0);
                  } else {
                     drawIcon(screenGraphics, rightFlag, 252, 30);
                     GameRenderer.drawSelectionFrame(screenGraphics, 252, 30);
                     drawText(screenGraphics, unitNames[rightFlag], 258, 44 + pixelBytes[1] - 1 - 2, 1, 2, 0);
                  }

                  // The score reads left count, string 931, right count; inputReset swaps which
                  // army's count goes on the left.
                  drawText(screenGraphics, "" + (inputReset ? BattleEngine.currentArmy.actionCount : BattleEngine.active.actionCount) + " " + getStringAt(931) + " " + (inputReset ? BattleEngine.active.actionCount : BattleEngine.currentArmy.actionCount), 150, 34 + pixelBytes[0] + 1 - 3, 0, 2, 0);
               }

               // In phase 7 with scoreOnly, only the scoreboard is drawn and the case ends early,
               // after clearing changed and running the controller.
               if (scoreOnly && gameMode2 == 7) {
                  GameActions.drawScoreBoard(0, 80, 39, 160);
                  if (changed) {
                     GameScreens.drawDialog(getStringAt(13), false, true);
                  }

                  changed = false;
                  GameController.updateState();
                  hoverIndex = -1;
                  break;
               }

               int rowCount;
               // difficulty 100 shows the 10 statistic rows only. A goal total above 100 uses 110
               // rows. Otherwise the event rows come first and are skipped.
               if (difficulty == 100) {
                  rowCount = 10;
               } else if (BattleEngine.currentArmy.actionCount + BattleEngine.active.actionCount > 100) {
                  rowCount = 110;
               } else {
                  rowCount = 10 + visibleCardCount;
               }

               // confirmFlag removes ten rows: with eventTotal 3 and 13 rows, only the 3 skipped
               // rows remain, so no statistics are drawn.
               if (confirmFlag) {
                  rowCount -= 10;
               }

               int eventTotal = visibleCardCount;
               // recordIndex is the y of statistic 0; statistic n is drawn at 89 + n * 10.
               recordIndex = 89;

               // the first eventTotal rows are skipped, the rest show one match statistic each
               for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                  // stat counts from 0 at the first row past the events: with 3 events, row 3
                  // shows stat 0 and row 12 shows stat 9.
                  int stat = rowIndex - eventTotal;
                  if (rowIndex >= eventTotal) {
                     // Labels are strings 552 upward, one per statistic.
                     String name = getStringAt(stat + 552);
                     int leftValue = statTable[BattleEngine.idleState][stat];
                     int rightValue = statTable[BattleEngine.awaySide][stat];
                     if (stat == 9) {
                        // Stat 9 is shown as a percentage of stat 11, and as 0 when stat 11 is 0:
                        // 3 against 12 gives 25.
                        leftValue = statTable[BattleEngine.idleState][stat + 2] == 0 ? 0 : 100 * statTable[BattleEngine.idleState][stat] / statTable[BattleEngine.idleState][stat + 2];
                        rightValue = statTable[BattleEngine.awaySide][stat + 2] == 0 ? 0 : 100 * statTable[BattleEngine.awaySide][stat] / statTable[BattleEngine.awaySide][stat + 2];
                     }

                     // The smaller value takes colour 4 and the larger colour 7, and stats 4 to 7
                     // reverse this. Equal values use colour 0 on both sides.
                     int leftColor = leftValue < rightValue ? 4 : 7;
                     if (stat == 4 || stat == 5 || stat == 6 || stat == 7) {
                        leftColor = leftValue > rightValue ? 4 : 7;
                     }

                     // Stats above 7 are percentages. Each stat row is 10 pixels below the one
                     // before, starting at recordIndex.
                     drawText(screenGraphics, "" + leftValue + (stat > 7 ? "%" : " "), 40, recordIndex + (stat * 10), 2, 1, leftValue != rightValue ? leftColor : 0);
                     int rightColor = leftValue > rightValue ? 4 : 7;
                     if (stat == 4 || stat == 5 || stat == 6 || stat == 7) {
                        rightColor = leftValue < rightValue ? 4 : 7;
                     }

                     // Right values are drawn at x 280, with the label centred at x 160.
                     drawText(screenGraphics, "" + rightValue + (stat > 7 ? "%" : " "), 280, recordIndex + (stat * 10), 2, 4, leftValue != rightValue ? rightColor : 0);
                     drawText(screenGraphics, name, 160, recordIndex + (stat * 10), 2, 2, 0);
                  }
               }

               // pairs of (side, player) that took part in at least one event
               int[] scorers = new int[eventTotal << 1];

               int scorerCount = 0;

               for(int event = 0; event < eventTotal; ++event) {
                  // goalLog holds six bytes per event: byte 2 is the side, byte 1 is matched
                  // against a player's field 30, byte 3 sets the number shown, and byte 0 is
                  // compared with the side.
                  byte side = goalLog[event * 6 + 2];

                  for(int index = 0; index < cardCounts[side]; ++index) {
                     // Player data takes 1050 entries per side, 30 blocks of 35, so side 1, player
                     // 2, field 30 is at 1050 + 70 + 30 = 1150.
                     if (goalLog[event * 6 + 1] == lData[side * 1050 + index * 35 + 30]) {
                        boolean found = false;

                        // Pairs already listed are skipped, so a player with several events
                        // appears once.
                        for(int known = 0; known < scorerCount >> 1; ++known) {
                           if (scorers[(known << 1) + 1] == index && scorers[known * 2] == side) {
                              found = true;
                              break;
                           }
                        }

                        if (!found) {
                           scorers[scorerCount] = side;
                           scorers[scorerCount + 1] = index;
                           scorerCount += 2;
                        }
                     }
                  }
               }

               int listX = 38;
               int listY = 61;
               overflowFlag = false;
               // When there are scorers and drawLines is set, the list moves to (40, 62) over a
               // filled box split by a line at x 160.
               if (scorerCount > 0 && !confirmFlag && drawLines) {
                  listX = 40;
                  listY = 62;
                  screenGraphics.setClip(0, 0, 320, 224);
                  GameScreens.fillRectColor(22, 52, 276, 138, 394770, true);
                  screenGraphics.setColor(5257064);
                  screenGraphics.drawLine(160, 55, 160, 187);
               }

               // linesPerSide counts the list lines already used on each side.
               int[] linesPerSide = new int[]{0, 0};
               if (!confirmFlag) {
                  for(int scorer = 0; scorer < scorerCount >> 1; ++scorer) {
                     StringBuffer stringBuffer = new StringBuffer();

                     // Events are walked newest first and each piece is inserted at the front, so
                     // the finished text reads oldest first. When fitsWithin fails, "..." is put
                     // in front and older events are left out.
                     for(int event = eventTotal - 1; event >= 0; --event) {
                        if (goalLog[event * 6 + 2] == scorers[scorer << 1] && goalLog[event * 6 + 1] == lData[scorers[scorer << 1] * 1050 + scorers[(scorer << 1) + 1] * 35 + 30]) {
                           text = "";
                           // Byte 3 of -2 adds no number, -1 adds only the mark, and any other
                           // value is shown before the mark; -2 and -1 also add string 1081.
                           if (goalLog[event * 6 + 3] != -2) {
                              if (goalLog[event * 6 + 3] == -1) {
                                 text = text + "'";
                              } else {
                                 text = text + goalLog[event * 6 + 3] + "'";
                              }
                           }

                           if (goalLog[event * 6 + 3] == -2 || goalLog[event * 6 + 3] == -1) {
                              text = text + getStringAt(1081);
                           }

                           // When byte 0 differs from the side in byte 2, string 889 in brackets
                           // is added.
                           if (goalLog[event * 6] != goalLog[event * 6 + 2]) {
                              text = text + "(" + getStringAt(889) + ")";
                           }

                           if (!GameFlow.fitsWithin(stringBuffer, text, 2)) {
                              stringBuffer.insert(0, "...");
                              break;
                           }

                           stringBuffer.insert(0, text);
                        }
                     }

                     // The player's name is shortened by GameFlow.truncateText before the events
                     // are added in brackets.
                     String shortName = GameFlow.truncateText(nameTable[scorers[scorer << 1]][scorers[(scorer << 1) + 1]], 2);
                     if (listY + (linesPerSide[scorers[scorer << 1]] + 1) * 10 <= listY + 30 - 10 || drawLines) {
                        drawText(screenGraphics, shortName + " (" + stringBuffer.toString() + ")", listX + (scorers[scorer << 1] == BattleEngine.awaySide ? 244 : 0), listY + (linesPerSide[scorers[scorer << 1]] * 10), 2, scorers[scorer << 1] == BattleEngine.awaySide ? 4 : 1, 0);
                     }

                     // The third line on a side (n = 2, ending at 30, which is past 24) sets
                     // overflowFlag, whether or not it is drawn.
                     if (listY + (linesPerSide[scorers[scorer << 1]] + 1) * 10 > listY + 30 - 6) {
                        overflowFlag = true;
                     }

                     ++linesPerSide[scorers[scorer << 1]];
                  }
               }
            }

            // The marker at (160, 112) appears only in the statistics view, when a side ran past
            // two lines.
            if (!drawSplit && overflowFlag) {
               drawMenuItem(160, 112, 145, 1, 1);
            }

            // When an action is offered, its string comes before string 38.
            drawScrollingMessageAt(actionCode != -1 ? getStringAt(actionCode) + " - " + getStringAt(38) : getStringAt(38), 0, 208, 320, 16);
            // Phase 6 adds a money box in the lower right, with a gain that slides down and is
            // counted into the total.
            if (gameMode2 == 6 && !drawSplit) {
               int tickerY;
               // A negative emIndex delays the ticker. After that it slides down one pixel per
               // frame, up to tick 19.
               if (++emIndex < 0) {
                  tickerY = 157;
               } else {
                  tickerY = 157 + emIndex;
               }

               int total;
               // The gain ejIndex is counted in over 50 steps: eSIndex 1000, ejIndex 500 and
               // eAIndex 10 give 1100. The total is capped at 65000.
               if ((total = eSIndex + (ejIndex * eAIndex / 50)) >= 65000) {
                  total = 65000;
               }

               String amount = GameActions.formatMoney(total);
               int amountWidth = GameRenderer.measureText(amount, 2);
               // The box is right-aligned to x 320 with width amount + 26, and the icon sits left
               // of the amount. An amount 40 pixels wide gives a box 66 wide at x 254, with the
               // icon at x 259.
               int iconX = 317 - amountWidth - 3 - 15;
               int boxWidth = amountWidth + 11 + 15;
               GameScreens.drawBorderBox(320 - boxWidth, 190, boxWidth, 15);
               // Once emIndex reaches 19 it is held there and the "+" gain is no longer drawn;
               // before that, the gain shows only while the total is under the cap and the gain is
               // positive.
               if (emIndex >= 19) {
                  emIndex = 19;
               } else if (total < 65000 && ejIndex > 0) {
                  drawText(screenGraphics, "+" + GameActions.formatMoney(ejIndex), 317, tickerY, 2, 4, 4);
               }

               // eAIndex counts only once emIndex is above 0, and it stops at 50, when the whole
               // gain is in the total.
               if (emIndex > 0) {
                  ++eAIndex;
               }

               if (eAIndex >= 50) {
                  eAIndex = 50;
               }

               drawText(screenGraphics, amount, 317, 195, 2, 4, 0);
               Car.uiSprites.model.drawWithPalette(screenGraphics, iconX, 193, false, false, 126, 0);
            }

            if (changed) {
               GameScreens.drawDialog(getStringAt(13), false, true);
            }

            // changed is cleared after the dialog check on every path that reaches this point.
            changed = false;
            GameController.updateState();
            hoverIndex = -1;
            break;
         }
         case 108:
            if (changed) {
               GameScreens.drawBackground(true, false);
               changed = false;
            }

            if (!exitRequested2) {
               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
            }

            // The fourth label is 0; the menu and the dialog are redrawn on every frame.
            menuItems = new int[]{460, 461, 462, 0};
            drawMenuItems(screenGraphics, 164, 55, 4, activeIndex, menuItems, 0);
            GameScreens.drawDialog(getStringAt(28), true, true);
            GameController.updateState();
            break;
         case 109:
            if (changed) {
               GameScreens.drawBackground(true, false);
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
                  GameScreens.drawLoadingBackground();
               }
            }

            // flagBits is cleared on every frame, so the team screen here shows no stat
            // comparison.
            flagBits = 0;
            GameScreens.drawTeamScreen();
            if (changed) {
               GameScreens.drawDialog(getStringAt(27), true, true);
               changed = false;
            }

            GameController.updateState();
            break;
         case 110:
         case 144: {
            if (changed) {
               GameScreens.drawBackground(true, false);
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
                  GameScreens.drawLoadingBackground();
               }

               GameScreens.drawBorderBox(13, 114, 294, 83);
               // Screen 144 shows a fixed text with menu labels 47 and 48; screen 110 shows a
               // result message with labels 477 and 478.
               if (screenId != 110) {
                  drawScrollingMessage(getStringAt(570));
                  GameScreens.drawDialog(getStringAt(81), true, true);
                  menuItems = new int[]{47, 48};
                  drawWrappedText(wrapText(getStringAt(548), 274), 160, 124, 8, 1, 2, 0, -1);
               } else {
                  if (activeIndex == 0) {
                     drawText(screenGraphics, getStringAt(539 + ((lastAction >= 4 && lastAction <= 5 || lastAction == 9 || lastAction == 10 ? 1 : 0) << 1)), 160, 124 + (isMovable ? -5 : 5), 2, 2, 0);
                     drawText(screenGraphics, getStringAt(543), 160, 124 + (isMovable ? -5 : 5) + 13, 2, 2, 0);
                     drawWrappedText(wrapText(isMovable ? getStringAt(549) : getStringAt(544), 274), 160, 124 + (isMovable ? -5 : 5) + 26, 8, 1, 2, 0, -1);
                     drawScrollingMessage(getStringAt(570));
                  } else if (isBlocked && (lastAction == 9 || lastAction == 10)) {
                     // The icon is drawn bitmapBytes[2] - pixelBytes[2] - 10 below the text line
                     // at 133, and mChain is then given the same icon id.
                     drawIcon(screenGraphics, bShorts[eShort], 122, 133 + bitmapBytes[2] - pixelBytes[2] - 10);
                     GameRenderer.mChain(0, bShorts[eShort], 0);
                     drawText(screenGraphics, labelArray[0], 151, 133, 2, 1, 0);
                     drawScrollingMessage(getStringAt(570));
                  } else if (isBlocked && (dYIndex >= 0 && !isMovable || isMovable && lastAction == cfCount && selectedMode == ciIndex)) {
                     drawIcon(screenGraphics, activeCards[gridCounts[0]], 125, 133 + bitmapBytes[2] - pixelBytes[2] - 10);
                     GameRenderer.mChain(0, activeCards[gridCounts[0]], 0);
                     drawText(screenGraphics, labelArray[0], 154, 133, 2, 1, 0);
                     drawScrollingMessage(getStringAt(570));
                  } else {
                     // Otherwise a wrapped string is shown, 540 or 542, chosen by the same action
                     // rule.
                     drawWrappedText(wrapText(getStringAt(540 + ((lastAction >= 4 && lastAction <= 5 || lastAction == 9 || lastAction == 10 ? 1 : 0) << 1)), 274), 160, 134, 8, 1, 2, 0, -1);
                  }

                  menuItems = new int[]{477, 478};
                  int titleId;
                  // Title by lastAction: action 1 with saveEnabled gives 61, and without it falls
                  // through to the rule for 2 and 3, so actions 1 to 3 give 73 to 75. Actions 4
                  // and 5 give 76 and 77, 9 gives 72, 10 gives 71, 11 gives 60, and any other
                  // action gives 478.
                  switch(lastAction) {
                  case 1:
                     if (saveEnabled) {
                        titleId = 61;
                        break;
                     }
                  case 2:
                  case 3:
                     titleId = 73 + lastAction - 1;
                     break;
                  case 4:
                  case 5:
                     titleId = 76 + lastAction - 4;
                     break;
                  case 9:
                     titleId = 72;
                     break;
                  case 10:
                     titleId = 71;
                     break;
                  case 11:
                     titleId = 60;
                     break;
                  default:
                     titleId = 478;
                  }

                  // The soft key is enabled when a winner is set and dYIndex is not -1, or when
                  // the cursor is on row 0.
                  GameScreens.drawDialog(getStringAt(titleId), true, dYIndex != -1 && isBlocked || activeIndex == 0);
               }

               // changed is cleared only inside this block; the menu below is drawn on every
               // frame.
               changed = false;
            }

            // The rows use the menuItems set during the last change.
            drawMenuItems(screenGraphics, 88, 51, 2, activeIndex, menuItems, 73);
            // The controller runs only when GameRenderer.updateMainMenu returns false.
            if (!GameRenderer.updateMainMenu()) {
               GameController.updateState();
            }
            break;
         }
         case 111:
         // These screens draw nothing here and only run the controller.
         case 122:
            GameController.updateState();
            break;
         case 112: {
            if (changed) {
               screenGraphics.setClip(0, 0, 320, 224);
            } else {
               // Later frames repaint only the message box area, 288 by 92 at (18, 68).
               screenGraphics.setClip(18, 68, 288, 92);
            }

            GameScreens.drawLoadingBackground();
            ++animTick;
            // The message sways from side to side: the offset changes every 4 animTick steps over
            // an 8-step cycle, so animTick 20 gives index 5 and a shift of -1.
            byte[] wobble = new byte[]{0, 1, 2, 1, 0, -1, -2, -1};
            text = "";
            // The name in the message depends on the action: 61 with saveEnabled and action 1, 72
            // plus the action for actions below 4 (action 2 gives 74), and 60 for action 11; other
            // actions leave it empty.
            if (saveEnabled && lastAction == 1) {
               text = getStringAt(61);
            } else if (lastAction < 4) {
               text = getStringAt(73 + lastAction - 1);
            } else if (lastAction == 11) {
               text = getStringAt(60);
            }

            if (changed) {
               GameScreens.drawDialog(getStringAt(520), false, true);
            }

            changed = false;
            GameScreens.drawBorderBox(18, 68, 284, 88);
            // The message is strings 940 and 941 around that name, centred at 160 plus the sway
            // offset.
            drawWrappedText(getStringAt(940) + text + getStringAt(941), 160 + wobble[animTick / 4 % 8], 77, 20, 1, 2, 0, -1);
            GameController.updateState();
            break;
         }
         case 113:
            screenGraphics.setClip(0, 0, 320, 224);
            if (changed) {
               GameScreens.drawBackground(true, false);
               changed = false;
            }

            GameScreens.drawLoadingBackground();
            // With a challenge both enabled and received, a framed message and the challenger's
            // name and flag are shown; otherwise the training panel is drawn.
            if (challengeEnabled && challengeReceived) {
               text = wrapText(getStringAt(801), 268);
               GameScreens.drawButton(18, 68, 284, 108, 0, 61);
               drawCaption(5, 59, getStringAt(519), 1, 0, 2);
               // The wrapped text is centred on y 113: 4 lines of 10 pixels start at 93.
               drawWrappedTextFull(text, 160, 113 - GameRenderer.countLines(text) * bitmapBytes[2] / 2, bitmapBytes[2], 2, 0, -1, false, true);
               screenGraphics.setClip(0, 0, 320, 224);
               GameRenderer.mChain(1, challengerTeam, 0);
               // The name and flag are centred as one block 25 pixels wider than the name. A name
               // 75 wide gives a block 100 wide, with the icon at x 114 and the name anchored at x
               // 208.
               int rowWidth = GameRenderer.measureText(labelArray[1], 2) + 13 + 4 + 2 + 6;
               drawText(screenGraphics, labelArray[1], (rowWidth + 320 >> 1) - 2, 158, 2, 20, 0);
               drawIcon(screenGraphics, challengerTeam, (320 - rowWidth >> 1) + 4, 153);
            } else {
               GameScreens.drawTrainingPanel();
            }

            // The dialog title is string 70 while a challenge is pending and 304 otherwise.
            if (challengePending) {
               GameScreens.drawDialog(getStringAt(70), false, true);
            } else {
               GameScreens.drawDialog(getStringAt(304), false, true);
            }

            GameController.updateState();
            break;
         case 114:
         case 126:
         case 1000: {
            if (changed) {
               GameScreens.drawBackground(true, false);
               screenGraphics.setClip(0, 0, 320, 224);
            } else {
               // Later frames repaint only the results area, 302 by 108 from (8, 38).
               screenGraphics.setClip(8, 38, 302, 108);
            }

            GameScreens.drawLoadingBackground();
            actionCode = -1;
            // In phases 6 to 8 with a result code from 1 to 99, the table of the active challenge
            // is chosen before results are drawn. If no challenge flag is set, layerA keeps
            // its earlier value.
            if (!(gameMode2 != 6 && gameMode2 != 7 && gameMode2 != 8 || menuChoice <= 0 || menuChoice >= 100)) {
               if (isBrief) {
                  layerA = layerB;
               } else if (isFirst) {
                  layerA = layerC;
               } else if (isSecond) {
                  layerA = layerD;
               } else if (hasCharm) {
                  layerA = layerE;
               }

               GameActions.drawResults();
            } else if (menuChoice > 0 && (dYIndex > 0 || needsRefresh) && gameMode2 != 6 && gameMode2 != 7) {
               GameActions.drawResults();
            } else if (menuChoice == 100 && gameMode2 == 7) {
               GameActions.drawFinalWin();
            } else if (menuChoice == 101 && gameMode2 == 7) {
               GameActions.drawFinalLoss();
            } else if (menuChoice == 102 && gameMode2 == 7) {
               GameActions.drawFinalDraw();
            } else if (!(dYIndex < 3 && gameMode2 != 6 && gameMode2 != 7 && gameMode2 != 8 || (gameMode2 == 6 || gameMode2 == 7) && isBrief || isSecond && thirdProgress < 3 && dYIndex < 50 || hasCharm && (fourthProgress < 3 || fourthProgress > 6) || gameMode2 == 2 || screenId == 126 || gameMode2 == 4 && dYIndex < 18 || gameMode2 == 8 && dYIndex < ((atTable[formationType << 1] / atTable[(formationType << 1) + 1] - 1) << 1) + 5 && !isCleared || fastMode)) {
               // In phases 6 and 7, isFirst picks the league table; every other case uses the
               // standings.
               if (!(gameMode2 != 6 && gameMode2 != 7) && isFirst) {
                  screenGraphics.setClip(8, 146, 302, 50);
                  GameScreens.drawLoadingBackground();
                  GameActions.drawLeagueResult();
               } else {
                  screenGraphics.setClip(8, 146, 302, 50);
                  GameScreens.drawLoadingBackground();
                  GameActions.drawStandingsResult();
               }
            } else {
               GameActions.drawRoundResult();
               actionCode = -1;
            }

            // Outside phases 6 to 8, action 659 is offered when dYIndex is positive (except 15 in
            // phase 4) or when needsRefresh is set; phases 6 to 8 never offer it.
            if (gameMode2 != 6 && gameMode2 != 7 && gameMode2 != 8) {
               if (dYIndex > 0 && (dYIndex != 15 || gameMode2 != 4) || needsRefresh) {
                  actionCode = 659;
               }
            } else {
               actionCode = -1;
            }

            text = "";
            // The footer shows string 38 only on the listed screens and phases, in fastMode, or
            // once isCleared is set; otherwise it is empty. For phase 8 the matching step is ((a /
            // b - 1) << 1) + 1, so a pair of 8 and 2 gives 7.
            if (screenId == 126 && gameMode2 != 7 || screenId == 114 && gameMode2 != 7 && gameMode2 != 6 && gameMode2 != 8 || gameMode2 == 8 && !isBuilt && dYIndex == ((atTable[2 * formationType] / atTable[2 * formationType + 1] - 1) << 1) + 1 || fastMode || isCleared) {
               text = getStringAt(38) + (actionCode != -1 ? " - " + getStringAt(actionCode) : "");
            }

            drawScrollingMessageAt(text, 0, 208, 320, 16);
            if (changed) {
               // Phases 6 and 7 title the dialog by challenge: 233 plus menuChoice for the first
               // three flags, 170 for hasCharm, and 10 when none is set.
               if (gameMode2 == 6 || gameMode2 == 7) {
                  int titleId = 10;
                  if (isBrief) {
                     titleId = 233 + menuChoice;
                  } else if (isFirst) {
                     titleId = 233 + menuChoice;
                  } else if (isSecond) {
                     titleId = 233 + menuChoice;
                  } else if (hasCharm) {
                     titleId = 170;
                  }

                  // For final results, later flags win: isGhost gives 238 even when isBonus or
                  // isFinal is also set.
                  if (menuChoice >= 100) {
                     if (isBonus) {
                        titleId = 239;
                     }

                     if (isFinal) {
                        titleId = 240;
                     }

                     if (isGhost) {
                        titleId = 238;
                     }
                  }

                  text = getStringAt(titleId);
                  soft = screenId == 114;
                  andFlush = false;
               } else if (!fastMode && !isCleared && (gameMode2 != 8 || dYIndex != ((atTable[2 * formationType] / atTable[2 * formationType + 1] - 1) << 1) + 1 || gameMode2 != 8 || isBuilt)) {
                  // Actions 3 to 5 use title 11 and others 10; soft is set only on screen 114, and
                  // the dialog flushes outside phases 6 to 8.
                  text = getStringAt(10 + (lastAction >= 3 && lastAction <= 5 ? 1 : 0));
                  soft = screenId == 114;
                  andFlush = gameMode2 != 6 && gameMode2 != 7 && gameMode2 != 8;
               } else {
                  // The remaining cases use title 10, without soft, and always flush.
                  text = getStringAt(10);
                  soft = false;
                  andFlush = true;
               }

               GameScreens.drawDialog(text, soft, andFlush);
            }

            changed = false;
            GameController.updateState();
            break;
         }
         case 115:
            if (changed) {
               GameScreens.drawBackground(true, false);
               screenGraphics.setClip(0, 0, 320, 224);
            } else {
               screenGraphics.setClip(8, 38, 302, 108);
            }

            GameScreens.drawLoadingBackground();
            // Phases 1 and 2 show a flag placeholder; other phases show the extended roster.
            if (!(gameMode2 != 1 && gameMode2 != 2)) {
               GameScreens.drawFlagsPlaceholder();
            } else {
               GameScreens.drawExtendedRoster();
            }

            drawScrollingMessageAt(getStringAt(38), 0, 208, 320, 16);
            if (changed) {
               GameScreens.drawDialog(getStringAt(26), false, true);
            }

            changed = false;
            GameController.updateState();
            break;
         case 116:
            if (changed) {
               screenGraphics.setClip(0, 0, 320, 224);
            } else {
               screenGraphics.setClip(8, 38, 302, 108);
            }

            GameScreens.drawLoadingBackground();
            // Unlike screen 115, this screen draws the background on every frame, after the
            // loading background.
            GameScreens.drawBackground(true, false);
            if (!(gameMode2 != 1 && gameMode2 != 2)) {
               GameScreens.drawFlagsPlaceholder();
            } else {
               GameScreens.drawExtendedRoster();
            }

            drawScrollingMessage(getStringAt(38));
            if (changed) {
               // Actions 3 to 5 title the dialog with string 12, and others with 11.
               GameScreens.drawDialog(getStringAt(11 + (lastAction >= 3 && lastAction <= 5 ? 1 : 0)), true, true);
            }

            changed = false;
            GameController.updateState();
            break;
         case 119:
            if (changed) {
               GameScreens.drawBackground(true, false);
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
               }

               GameScreens.drawLoadingBackground();
               drawScrollingMessageAt(getStringAt(657), 0, 208, 320, 16);
               GameScreens.drawDialog(getStringAt(70), true, false);
               changed = false;
            } else {
               // Later frames repaint only the text page area before drawing it again.
               screenGraphics.setClip(10, 57, 306, 131);
               GameScreens.drawLoadingBackground();
            }

            // The text page of string 686 is drawn on every frame.
            GameScreens.drawTextPage(getStringAt(686));
            GameController.updateState();
            break;
         case 120: {
            if (changed) {
               GameScreens.drawBackground(!exitRequested2, exitRequested2);
               // Input is reset each time the screen is freshly drawn.
               GameRenderer.resetAllInput();
               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
            }

            // The reduced list is used in game modes 2 and 6 or when confirmFlag is set. With
            // exitRequested2 the list has 2 rows (5 when not reduced); otherwise it has 8.
            int reduced = gameMode != 2 && gameMode != 6 && !confirmFlag ? 0 : 1;
            int count = 8;
            if (exitRequested2) {
               count = reduced != 0 ? 2 : 5;
            }

            menuItems = new int[count];

            for(int item = 0; item < count; ++item) {
               // Labels start at 299, or at 302 in the reduced list, one per row.
               menuItems[item] = item + 299 + (reduced != 0 ? 3 : 0);
            }

            // The box is centred near y 98: 8 rows give top 30, 5 rows give 56, and 2 rows give
            // 81.
            int top = 98 - (count * 17 / 2);
            if (changed) {
               GameScreens.drawBorderBox(13, top, 294, count * 17 + 30);
            }

            text = getStringAt(570);

            for(int item = 0; item < count; ++item) {
               if (changed || item == activeIndex) {
                  int y = top + 12 + item * 17;
                  if (item == activeIndex) {
                     // The cursor bar uses sprite 61 at x 7, 12 pixels below the row's top.
                     Car.uiSprites.model.drawPaletted(screenGraphics, 61, 0, 7, top + item * 17 + 9 + 3, 0, 0);
                  }

                  // Only the first 4 rows, or the first row when reduced, are toggles; with the
                  // cursor on one of them, a marker is shown and the footer changes to string 572.
                  if (item < (reduced != 0 ? 1 : 4) && item == activeIndex) {
                     drawMenuItem(237, y + 4, 40, 7, 1);
                     text = getStringAt(572);
                  }

                  // Text is drawn 9 pixels below the row position.
                  y += 9;
                  drawText(screenGraphics, getStringAt(menuItems[item]), 60, y, 2, 17, 0);
                  if (item < (reduced != 0 ? 1 : 4)) {
                     // In the reduced list, the single toggle shows autoPlay, not isVisible.
                     boolean enabled = item == 0 && (reduced != 0 ? autoPlay : isVisible) || item == 1 && isRepeating || item == 2 && isDragging || item == 3 && autoPlay;
                     // Each toggle shows string 536 when on and 537 when off.
                     drawText(screenGraphics, getStringAt(536 + (enabled ? 0 : 1)), 237, y, 2, 18, 0);
                  }
               }
            }

            if (changed) {
               changed = false;
            }

            // Rows after the first and before the last two add a help string from 651 upward, so
            // row 2 adds 652.
            if (activeIndex > 0 && activeIndex < count - 2) {
               text = getStringAt(651 + activeIndex - 1) + " - " + text;
            }

            drawScrollingMessage(text);
            // The dialog flushes only when the cursor is past the toggle rows.
            GameScreens.drawDialog(getStringAt(57), true, activeIndex > (reduced != 0 ? 0 : 3));
            GameController.updateState();
            break;
         }
         case 121:
            if (changed) {
               GameScreens.drawBackground(!exitRequested2, exitRequested2);
               changed = false;
               if (!exitRequested2) {
                  screenGraphics.setClip(0, 0, 320, 224);
               }

               GameScreens.drawLoadingBackground();
               GameScreens.drawDialog(getStringAt(303), true, false);
               // The page text is string 798 for row 0 and 800 otherwise, drawn only after a
               // change.
               GameScreens.drawTextPage(activeIndex == 0 ? getStringAt(798) : getStringAt(800));
            }

            GameController.updateState();
            break;
         case 123: {
            screenGraphics.setClip(0, 0, 320, 224);
            if (changed) {
               GameScreens.drawBackground(true, false);
               changed = false;
               GameScreens.drawLoadingBackground();
               // Short help uses a 70-pixel box and long or paged help a 140-pixel one. The box
               // top is (224 - height + 5) >> 1, which is 79 for 70 and 44 for 140.
               int height = !longHelp && !pagedHelp ? 70 : 140;
               GameScreens.drawBorderBox(8, 224 - height + 5 >> 1, 304, height + 5);
               if (!longHelp && !pagedHelp) {
                  int lines = GameRenderer.countLines(getStringAt(666 + helpTopic));
                  // Short text is centred by half its line count in whole lines: 5 lines of 10
                  // pixels start at 85 + 35 - 20 - 18 = 82.
                  int y = 85 + height / 2 - lines / 2 * bitmapBytes[2] - 18;
                  drawWrappedTextFull(getStringAt(666 + helpTopic), 160, y, bitmapBytes[2], 2, 0, -1, false, true);
               } else if (gameMode2 == 5) {
                  // Paged help picks its string from helpTopic plus GameScreens.getPageIndex.
                  GameScreens.drawDialogText(getStringAt(666 + helpTopic + GameScreens.getPageIndex()), 8, 224 - height + 5 >> 1, height, bitmapBytes[2], 1, 1, 0, false, true);
               } else {
                  GameScreens.drawDialogText(getStringAt(666 + helpTopic + GameScreens.getPageIndex()), 8, 224 - height + 5 >> 1, height, bitmapBytes[2], 1, 1, 0, false, true);
               }

               drawScrollingMessage(getStringAt(38));
               GameScreens.drawDialog(getStringAt(663 + (!longHelp && !pagedHelp ? 0 : 1)), true, true);
            }

            // This screen runs no controller: key 8448 applies state 122 for short help or 102 for
            // long help, and key 4096 returns to lastScreen.
            if (isKeyHeld(8448)) {
               GameFlow.applyState(!longHelp && !pagedHelp ? 122 : 102);
            } else if (isKeyHeld(4096)) {
               GameFlow.applyState(lastScreen);
            }
            break;
         }
         case 124:
            if (changed) {
               GameScreens.drawBackground(!exitRequested2, exitRequested2);
               GameRenderer.resetAllInput();
               if (!exitRequested2) {
                  GameScreens.drawLoadingBackground();
               }
            }

            // In game mode 2, menu phases other than 1 use string 1086; otherwise the string is
            // 1084 plus menuPhase.
            if (gameMode == 2 && menuPhase != 1) {
               GameScreens.drawDialog(getStringAt(1086), false, true);
            } else {
               GameScreens.drawDialog(getStringAt(1084 + menuPhase), false, true);
            }

            menuItems = new int[]{515, 516};
            drawMenuItems(screenGraphics, 160, 95, 2, activeIndex, menuItems, 0);
            changed = false;
            GameController.updateState();
            break;
         case 131:
         case 621: {
            // Screen 131 lists labels 78 and 80, and screen 621 labels 308 and 309.
            menuItems = screenId == 131 ? new int[]{78, 80} : new int[]{308, 309};
            if (changed) {
               GameScreens.drawBackground(!exitRequested2, exitRequested2);
               if (!exitRequested2) {
                  GameScreens.drawLoadingBackground();
               }
            }

            int length = menuItems.length;
            // The list is centred vertically: 2 rows of 29 pixels give y (224 - 58) >> 1 = 83.
            drawMenuItems(screenGraphics, 98, 224 - (length * 29) >> 1, length, activeIndex, menuItems, 62);
            changed = false;
            text = "";
            if (screenId == 621) {
               // Screen 621 shows a hint for each row, 640 for row 0 and 642 for row 1, each
               // followed by 570.
               text = getStringAt(640 + activeIndex) + " - " + getStringAt(570);

               if (activeIndex == 1) {
                  text = getStringAt(642) + " - " + getStringAt(570);
               }
            }

            drawScrollingMessage(text);
            // Screen 621 titles its dialog with 78 + 0 = 78, and screen 131 with 68.
            GameScreens.drawDialog(getStringAt(screenId == 131 ? 68 : 78 + screenId - 621), true, true);
            GameController.updateState();
            // Navigation runs after GameController.updateState, so keys act on the row that was showing.
            activeIndex = stepValue(1, 16, activeIndex, length, true);
            break;
         }
         case 139:
         case 364: {
            if (changed) {
               GameScreens.drawBackground(true, false);
               changed = false;
            }

            screenGraphics.setClip(0, 0, 320, 224);
            GameScreens.drawLoadingBackground();
            menuItems = new int[]{515, 516};
            drawMenuItems(screenGraphics, 164, 55, 2, activeIndex, menuItems, -3);
            GameScreens.drawDialog(getStringAt(895), false, true);
            GameScreens.drawBorderBox(15, 130, 290, 65);
            // Screen 139 shows string 893 and screen 364 string 181, wrapped to 270 pixels and
            // centred on y 162 at 10 pixels per line.
            text = wrapText(getStringAt(screenId == 139 ? 893 : 181), 270);
            int y = 162 - (GameRenderer.countLines(text) * 10 / 2);
            drawWrappedText(text, 160, y, 9, 1, 18, 0, -1);
            GameController.updateState();
            break;
         }
         case 150:
            if (changed) {
               GameScreens.drawBackground(true, true);
               changed = false;
            }

            screenGraphics.setClip(0, 0, 320, 224);
            GameScreens.drawLoadingBackground();
            GameScreens.drawDialog(getStringAt(895), false, true);
            GameScreens.drawBorderBox(13, 81, 294, 72);
            drawWrappedText(wrapText(getStringAt(894), 274), 160, 91, 8, 1, 2, 0, -1);
            GameController.updateState();
            break;
         case 300:
            if (changed) {
               GameScreens.drawBackground(true, false);
               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
            }

            if (isGrabbed) {
               // isGrabbed adds label 1007 as the fourth row, and exitHidden drops label 89 from
               // the end.
               if (!exitHidden) {
                  menuItems = new int[]{86, 87, 88, 1007, 89};
               } else {
                  menuItems = new int[]{86, 87, 88, 1007};
               }
            } else if (!exitHidden) {
               menuItems = new int[]{86, 87, 88, 89};
            } else {
               menuItems = new int[]{86, 87, 88};
            }

            drawMenuItems(screenGraphics, 88, 224 - (menuItems.length * 29) >> 1, menuItems.length, activeIndex, menuItems, 73);
            // The hint is 646 plus the row; without isGrabbed, row 3 holds label 89 and skips
            // ahead to hint 650.
            text = getStringAt(646 + activeIndex);
            if (!isGrabbed && activeIndex == 3) {
               text = getStringAt(646 + activeIndex + 1);
            }

            drawScrollingMessageAt(text + " - " + getStringAt(39), 0, 208, 320, 16);
            GameScreens.drawDialog(getStringAt(56), true, true);
            // GameRenderer.updateMenu runs only when the main menu and dialog handlers both return
            // false.
            if (!GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()) {
               GameRenderer.updateMenu();
            }
            break;
         case 301:
            if (changed) {
               GameScreens.drawBackground(!exitRequested2, exitRequested2);
               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
            }

            // While isDirty is set, the team screen is not drawn, but the input handlers below
            // still run.
            if (!isDirty) {
               InputState.poll();
               actionCode = -1;
               if (changed) {
                  flagBits = 0;
                  if (euIndex != -1) {
                     int cursorBase = 0 + (activeIndex * 35);
                     int selectedBase = 0 + (euIndex * 35);

                     for(int stat = 0; stat < 6; ++stat) {
                        if (lData[cursorBase + kData[stat]] < lData[selectedBase + kData[stat]]) {
                           flagBits |= (byte)(1 << stat);
                        }
                     }
                  }
               }

               // With switchPending set and lastAction 9, the cup team list replaces the team
               // screen.
               if (switchPending && lastAction == 9) {
                  GameActions.drawCupTeamList();
               } else {
                  GameScreens.drawTeamScreen();
               }

               // customHint is shown when actionCode is no longer -1 after the list is drawn;
               // otherwise the footer shows strings 43 and 570, plus 106 unless level is 5.
               if (actionCode != -1) {
                  drawScrollingMessage(customHint);
               } else {
                  drawScrollingMessageAt(getStringAt(43) + " - " + getStringAt(570) + (level == 5 ? "" : " - " + getStringAt(106)), 0, 208, 320, 16);
               }

               if (changed) {
                  changed = false;
                  // With lastAction 9, the dialog does not flush when side 0's team is the one at
                  // bShorts[eShort].
                  GameScreens.drawDialog(getStringAt(29), true, lastAction != 9 || gridCounts[0] != bShorts[eShort]);
               }
            }

            if (!GameRenderer.updateNameEntry() && !GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()) {
               GameRenderer.updateMenu();
            }
            break;
         case 302:
            if (changed) {
               GameScreens.drawBackground(!exitRequested2, exitRequested2);
               flagBits = 0;
               // This is the same cursor-against-selection comparison as on screen 51, done only
               // after a change.
               if (euIndex != -1) {
                  int cursorBase = 0 + (activeIndex * 35);
                  int selectedBase = 0 + (euIndex * 35);

                  for(int stat = 0; stat < 6; ++stat) {
                     if (lData[cursorBase + kData[stat]] < lData[selectedBase + kData[stat]]) {
                        flagBits |= (byte)(1 << stat);
                     }
                  }
               }

               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
            }

            GameScreens.drawTeamScreen();
            drawScrollingMessageAt(getStringAt(570), 0, 208, 320, 16);
            if (changed) {
               changed = false;
               GameScreens.drawDialog(getStringAt(95), true, true);
            }

            if (!GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()) {
               GameRenderer.updateMenu();
            }
            break;
         case 303:
            if (changed) {
               GameScreens.drawBackground(true, false);
               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
               drawScrollingMessageAt(getStringAt(39), 0, 208, 320, 16);
               GameScreens.drawDialog(getStringAt(88), true, true);
            }

            // Screen 303 lists three labels, 99 to 101, and screen 305 lists two, 95 and 462; both
            // draw from y 83 at x 88.
            menuItems = new int[]{99, 100, 101};
            drawMenuItems(screenGraphics, 88, 83, menuItems.length, activeIndex, menuItems, 73);
            changed = false;
            GameRenderer.updateMenu();
            break;
         case 305:
            if (changed) {
               GameScreens.drawBackground(true, false);
               screenGraphics.setClip(0, 0, 320, 224);
               GameScreens.drawLoadingBackground();
            }

            menuItems = new int[]{95, 462};
            drawMenuItems(screenGraphics, 88, 83, menuItems.length, activeIndex, menuItems, 73);
            changed = false;
            drawScrollingMessage(getStringAt(570));
            GameScreens.drawDialog(getStringAt(87), true, true);
            GameRenderer.updateMenu();
            break;
         case 306: {
            if (changed) {
               // Units are plotted only after a change, as on screen 105.
               GameScreens.drawLoadingBackground();
               Car.uiSprites.model.drawPaletted(screenGraphics, 17, 0, 160, 149, 0, 0);
               GameScreens.setViewport(138, 70, 44, 158, true);

               for(int index = 0; index < 11; ++index) {
                  Unit player;
                  int rank;
                  if ((rank = (player = BattleEngine.currentArmy.units[index]).group) == 1) {
                     GameScreens.setCameraTarget(player.slotX + 2, player.slotY, true);
                  } else {
                     GameScreens.setCameraTarget(player.slotX, player.slotY, true);
                  }

                  if (BattleEngine.currentArmy.units[index].status == 0) {
                     drawSoftKey(cmCount, cnCount, rank, false);
                  }
               }
            }

            // The name is centred at x 160, with the flag 25 pixels to its left.
            int nameWidth = GameRenderer.measureText(labelArray[0], 2);
            GameScreens.drawButton(29, 63, 261, 50, 0, 100);
            drawText(screenGraphics, labelArray[0], 160, 58, 2, 4, 0);
            drawIcon(screenGraphics, gridCounts[0], 160 - nameWidth - 25, 58);
            GameRenderer.drawFocusFrame(screenGraphics, 160 - nameWidth - 25, 58, 5257064);
            drawRatingBar(168, 58, GameRenderer.averageStatScore(0), 5);
            Car.uiSprites.model.drawPaletted(screenGraphics, 77, 0, 32, 80, 0, 0);
            drawMenuItem(214, 82, 30, 7, 1);
            drawText(screenGraphics, getStringAt(498), 94, 83, 1, 2, 0);
            drawText(screenGraphics, labelTexts[0], 214, 83, 1, 2, 0);
            drawScrollingMessageAt(getStringAt(42), 0, 208, 320, 16);
            if (changed) {
               changed = false;
               GameScreens.drawDialog(getStringAt(462), true, !exitRequested2);
            }

            if (!GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()) {
               GameRenderer.updateMenu();
            }
            break;
         }
         case 307:
            // Screen 307 is drawn entirely by ConfigFlags.render.
            ConfigFlags.render();
            break;
         default:
            // Any other screen id is drawn by drawScreen.
            drawScreen(screenId);
         }

         // animTick2, which drives the blinking and the sprite frames, advances only on frames
         // outside a transition.
         ++animTick2;
      }
   }
}
