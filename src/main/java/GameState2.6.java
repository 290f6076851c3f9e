/*
 * Routes key input for the game's menu screens and its in-game hub. handleScreen gets the current
 * screen id, tests held-key masks with isKeyHeld, updates static fields of this class and picks
 * the next screen through GameFlow.applyState. Almost all shared state lives in these static
 * fields, which the renderer and GameActions also read. Several branches assign fields after
 * calling applyState, so those values are set when handleScreen returns, not at the moment of the
 * call. Menus use activeIndex with a scrollOffset2 window, record editing works on the byte arrays
 * mData and editRecord, and progress goes through GameActions.syncRecordStore under
 * "cl_sav" followed by lastAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameState2 extends Canvas implements Runnable {

   // Handles key input for the menu screen with the given id.
   public static void handleScreen(int screen) {
      // Each case tests isKeyHeld masks and either returns after acting or breaks; an id without a
      // case reaches default and does nothing.
      switch(screen) {
         case 15:
            if (isKeyHeld('\u2100')) {
               autoPlay = activeIndex == 0;
               GameFlow.applyState(101);
               return;
            }
            break;
         case 101:
            // Set before any key test, so screens 102 and 145 see 101 as their origin.
            lastScreen = 101;
            // Mask 16 moves down. textOffset counts rows and scrolls a five-row window, while
            // activeIndex counts options, stops at 8 and steps over hidden ones.
            if (isKeyHeld(16)) {
               changed = true;
               // At the last visible row the window scrolls. On the final window both indexes are
               // set to -1, so the increments below bring them to 0 and the list restarts at the
               // top.
               if (textOffset == scrollOffset2 + 5 - 1) {
                  if (scrollOffset2 == cursorRow - 5) {
                     scrollOffset2 = 0;
                     activeIndex = -1;
                     textOffset = -1;
                  } else {
                     ++scrollOffset2;
                  }
               }

               if (textOffset < cursorRow - 1) {
                  textOffset = GameScreens.wrapIndex(++textOffset, cursorRow);
               }

               if (activeIndex < 8) {
                  ++activeIndex;
               }

               // Option 4 depends on soundReady and option 3 on Dialog.isActive(); when
               // hidden, the index steps past them.
               if (!soundReady && activeIndex == 4) {
                  ++activeIndex;
               }

               if (!Dialog.isActive() && activeIndex == 3) {
                  ++activeIndex;
               }

               GameScreens.syncSelection();
               return;
            } else {
               if (isKeyHeld(1)) {
                  changed = true;
                  // Moving up from the top row of the first window jumps to the last window.
                  // activeIndex starts at cursorRow plus one for each hidden option and textOffset at
                  // cursorRow; the decrements below then leave both on the last entry. With
                  // cursorRow 7 and both options hidden, activeIndex goes from 9 to 8.
                  if (textOffset == scrollOffset2) {
                     if (scrollOffset2 == 0) {
                        scrollOffset2 = cursorRow - 5;
                        activeIndex = cursorRow;
                        if (!Dialog.isActive() || !soundReady) {
                           if (!soundReady) {
                              ++activeIndex;
                           }

                           if (!Dialog.isActive()) {
                              ++activeIndex;
                           }
                        }

                        textOffset = cursorRow;
                     } else {
                        --scrollOffset2;
                     }
                  }

                  if (textOffset > 0) {
                     textOffset = GameScreens.wrapIndex(--textOffset, cursorRow);
                  }

                  if (activeIndex > 0) {
                     --activeIndex;
                  }

                  if (!Dialog.isActive() && activeIndex == 3) {
                     --activeIndex;
                  }

                  if (!soundReady && activeIndex == 4) {
                     --activeIndex;
                  }

                  GameScreens.syncSelection();
                  return;
               }

               if (isKeyHeld('\u2100')) {
                  blinkState = activeIndex;
                  savedScrollOffset = scrollOffset2;
                  redrawAll = false;
                  inputReset = true;
                  confirmFlag = false;
                  if (activeIndex != 1) {
                     gameMode = 0;
                  }

                  // Options 0 and 1 both open screen 103 with gameMode2 0. Only option 0 sets
                  // exitRequested3, and option 1 keeps the existing gameMode.
                  if (activeIndex == 0) {
                     exitRequested3 = true;
                     GameFlow.applyState(103);
                     gameMode2 = 0;
                     return;
                  }

                  if (activeIndex == 1) {
                     GameFlow.applyState(103);
                     gameMode2 = 0;
                     return;
                  }

                  if (activeIndex == 2) {
                     GameFlow.applyState(1101);
                     return;
                  }

                  // Option 3 stops sound, requests a garbage collection and waits 30 ms before
                  // state 132 and the dialog with string 687. Any exception there is only printed.
                  if (activeIndex == 3) {
                     try {
                        stopSound();
                        System.gc();
                        Thread.sleep(30L);
                     } catch (Exception ex) {
                        Exception exception = ex;
                        ex.printStackTrace();
                     }

                     GameFlow.applyState(132);
                     Dialog.show(getStringAt(687), 0);
                     return;
                  }

                  // Option 4 sets gameMode2 5, lastAction 8 and pageSize 121 before state 140.
                  if (activeIndex == 4) {
                     gameMode2 = 5;
                     lastAction = 8;
                     pageSize = 121;
                     GameFlow.applyState(140);
                     return;
                  }

                  // Option 6 moves to state 300 and sets switchPending after the call.
                  if (activeIndex == 6) {
                     GameFlow.applyState(300);
                     switchPending = true;
                     return;
                  }

                  if (activeIndex == 5) {
                     GameFlow.applyState(137);
                     return;
                  }

                  if (activeIndex == 7) {
                     GameFlow.applyState(120);
                     return;
                  }

                  if (activeIndex == 8) {
                     menuPhase = 1;
                     GameFlow.applyState(124);
                     return;
                  }
               }
            }
            break;
         case 102:
            if (lastScreen != 120 && isKeyHeld('\u2100') || lastScreen == 120 && isKeyHeld('\u1000')) {
               // Except in gameMode2 5, the record is synced and random choices are resolved:
               // tempSlot 4 becomes a value from randomRange(0, 3) and saveSlot 2 one from
               // randomRange(0, 1).
               if (screen == 102 && gameMode2 != 5) {
                  GameActions.syncSaveRecord(true);
                  if (tempSlot == 4) {
                     tempSlot = GameRenderer.randomRange(0, 3);
                  }

                  if (saveSlot == 2) {
                     saveSlot = GameRenderer.randomRange(0, 1);
                  }
               }

               // When opened from 120, the screen only sets scrollDelay 6, returns there and syncs
               // again; the routing below is skipped.
               if (lastScreen == 120) {
                  scrollDelay = 6;
                  GameFlow.applyState(lastScreen);
                  GameActions.syncSaveRecord(true);
                  return;
               }

               // Next screen: 145 for gameMode2 0, 367 for gameMode 13 in mode 7, an immediate
               // setup when lastAction is 3 or 5 and isSaved is set, and 103 otherwise.
               if (gameMode2 == 0) {
                  GameFlow.applyState(145);
               } else if (gameMode == 13 && gameMode2 == 7) {
                  GameFlow.applyState(367);
               } else if ((lastAction == 3 || lastAction == 5) && isSaved) {
                  // Clears the first pageSize entries of activeCards to -1. It then places 204 in
                  // one slot chosen by randomRange(0, pageSize - 1) and records that slot in
                  // eaIndex and gridCounts[0].
                  for(int slot = 0; slot < pageSize; ++slot) {
                     activeCards[slot] = -1;
                  }

                  int previousMode = lastAction;
                  eaIndex = GameRenderer.randomRange(0, pageSize - 1);
                  activeCards[eaIndex] = 204;
                  gridCounts[0] = eaIndex;
                  // lastAction 5 limits the grid to the eight columns of selectedMode, so
                  // selectedMode 2 gives 48..55; lastAction 3 spans 32..79.
                  if (lastAction == 5) {
                     minCol = cursorCol = 32 + (selectedMode << 3);
                     cameraY2 = cursorCol + 7;
                  } else if (lastAction == 3) {
                     cursorCol = 32;
                     minCol = 32;
                     cameraY2 = 79;
                  }

                  GameActions.setupTable(true, pageSize);
                  GameRenderer.loadSpecies(0, 204, 0);
                  if (lastAction == 3) {
                     GameFlow.applyState(111);
                  } else {
                     GameFlow.applyState(122);
                  }
               } else {
                  GameFlow.applyState(103);
               }

               // Repeated here so that gameMode2 5, which skipped the block above, also leaves with
               // a concrete style.
               if (tempSlot == 4) {
                  tempSlot = GameRenderer.randomRange(0, 3);
               }

               // An entry of 5 gives 5 * 60 * 1000 = 300000.
               timeLimitMs = uData[difficultyIndex] * 60 * 1000;
               if (gameMode2 == 0) {
                  // In gameMode2 0, a setting of 1 turns isDone or isWon off and any other
                  // value turns it on.
                  isDone = lastStep != 1;
                  isWon = vibrateSetting != 1;
               }

               return;
            }

            // Back returns to 120 or 200 when the screen came from there; otherwise it goes to 104
            // in gameMode2 0 or to lastScreen.
            if (isKeyHeld('\u1000')) {
               if (lastScreen == 120) {
                  GameFlow.applyState(lastScreen);
                  return;
               }

               if (lastScreen == 200) {
                  GameFlow.applyState(200);
                  return;
               }

               GameFlow.applyState(gameMode2 == 0 ? 104 : lastScreen);
               return;
            }
            break;
         case 119:
         case 121:
            // Screens 119 and 121 share this code, but only 119 changes speedLevel. While mask 17
            // is held, mask 1 lowers it and 16 raises it, clamped to 1..7.
            if (screen != 121 && isKeyHeld(17)) {
               if (isKeyHeld(1)) {
                  if (speedLevel > 1) {
                     --speedLevel;
                  } else {
                     speedLevel = 1;
                  }
               } else if (isKeyHeld(16)) {
                  if (speedLevel < 7) {
                     ++speedLevel;
                  } else {
                     speedLevel = 7;
                  }
               }
            }

            // Back sets scrollDelay 6 and returns to 502 when that was currentScreen, otherwise to
            // 120.
            if (isKeyHeld('\u1000')) {
               scrollDelay = 6;
               if (currentScreen == 502) {
                  GameFlow.applyState(502);
               } else {
                  GameFlow.applyState(120);
               }
            }

            // On 121, mask 130 toggles activeIndex between 0 and 1 and sets pageCount 187,
            // except that gameMode2 7 pins it to 1 and gameMode2 6 to 0.
            if (isKeyHeld(130) && screen == 121) {
               if (gameMode2 == 7) {
                  activeIndex = 1;
                  return;
               }

               if (gameMode2 == 6) {
                  activeIndex = 0;
                  return;
               }

               activeIndex = ++activeIndex % 2;
               pageCount = 187;
               return;
            }
            break;
         case 120: {
            // Only the last entries of the menu are shown in these modes.
            boolean limitedMenu = gameMode == 2 || gameMode == 6 || confirmFlag;
            // The in-game menu passes 2 or 5 as the bound and the title menu 8; stepValue gets
            // these with masks 1 and 16.
            int maxIndex = exitRequested2 ? (limitedMenu ? 2 : 5) : 8;
            int actualIndex = activeIndex = stepValue(1, 16, activeIndex, maxIndex, true);
            // With the limited menu, the acting index is shifted by 3 so the option numbers below
            // match the full list: activeIndex 2 acts as option 5.
            if (limitedMenu) {
               actualIndex += 3;
            }

            // Mask 68 flips the three toggles at options 0..2 and calls togglePause at option 3.
            if (isKeyHeld(68)) {
               if (actualIndex == 0) {
                  isVisible = !isVisible;
               } else if (actualIndex == 1) {
                  isRepeating = !isRepeating;
               } else if (actualIndex == 2) {
                  isDragging = !isDragging;
               } else if (actualIndex == 3) {
                  GameFlow.togglePause();
               }
            }

            if (isKeyHeld('\u2100')) {
               if (actualIndex > 3) {
                  GameActions.syncSaveRecord(true);
                  if (actualIndex < 4) {
                     GameFlow.applyState(exitRequested2 ? 3 : 101);
                  } else if (actualIndex == 4) {
                     GameFlow.applyState(121);
                     speedLevel = 4;
                  } else if (actualIndex == 5) {
                     GameFlow.applyState(125);
                  } else if (actualIndex == 6) {
                     GameFlow.applyState(102);
                     lastScreen = 120;
                  } else if (actualIndex == 7) {
                     GameFlow.applyState(119);
                     speedLevel = 4;
                  }
               }
            }

            // Back syncs the record and goes to 3 from the in-game menu, or to 101 otherwise.
            if (isKeyHeld('\u1000')) {
               GameActions.syncSaveRecord(true);
               if (exitRequested2) {
                  GameFlow.applyState(3);
                  return;
               }

               GameFlow.applyState(101);
               if (firstRun) {
                  playSound(11);
                  firstRun = false;
                  return;
               }
            }
            break;
         }
         case 125:
            // Leaving 125 with back releases the sprite of currentMenu and drops the reference
            // after the state change.
            if (isKeyHeld('\u1000')) {
               scrollDelay = 6;
               GameFlow.applyState(120);
               if (currentMenu != null) {
                  currentMenu.sprite.release();
                  currentMenu = null;
                  return;
               }
            }
            break;
         case 129:
            lastScreen = 129;
            // Screen 129 lists menuItems; lastSoundId decides how activeIndex maps to gameMode2,
            // lastAction and modeSubtype.
            activeIndex = stepValue(1, 16, activeIndex, menuItems.length, true);
            if (isKeyHeld('\u2100')) {
               dYIndex = 0;
               // Group 0: gameMode2 1 and lastAction = activeIndex + 1, with modeSubtype 1 only when
               // lastAction is 2.
               if (lastSoundId == 0) {
                  gameMode2 = 1;
                  if ((lastAction = activeIndex + 1) == 2) {
                     modeSubtype = 1;
                  } else {
                     modeSubtype = 0;
                  }
               } else if (lastSoundId == 1) {
                  modeSubtype = 0;
                  lastAction = activeIndex + 4;
                  gameMode2 = 2;
                  pageSize = 32;
                  rowOffset = 0;
                  if (lastAction != 5) {
                     GameActions.allocateBuffers();
                  }
               } else if (lastSoundId == 9) {
                  gameMode2 = 4;
                  lastAction = activeIndex + 6;
                  modeSubtype = 1;
               }

               previewFlag = false;
               // lastAction 5 first picks a mode on 138, lastAction 3 goes to 144 when
               // saveSucceeded is set, and the rest go to 110.
               if (lastAction == 5) {
                  GameFlow.applyState(138);
               } else if (saveSucceeded && lastAction == 3) {
                  GameFlow.applyState(144);
               } else {
                  GameFlow.applyState(110);
               }
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(lastSoundId == 9 ? 101 : 137);
               return;
            }
            break;
         case 131:
            // Confirming runs loadSpecies(1, 10, 1). Option 0 opens 621; any other option sets
            // gameMode 2 and opens 103.
            if (isKeyHeld('\u2100')) {
               GameRenderer.loadSpecies(1, 10, 1);
               if (activeIndex == 0) {
                  GameFlow.applyState(621);
                  return;
               } else {
                  gameMode = 2;
                  GameFlow.applyState(103);
                  return;
               }
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(137);
               return;
            }
            break;
         case 137:
            // Screen 137 acts on options 0..4. Wrapping with a count of 6 can produce 5, which the
            // checks below turn into 0 going down and into 4 going up.
            if (isKeyHeld(16)) {
               if (activeIndex == scrollOffset2 + 6 - 1) {
                  if (scrollOffset2 == 0) {
                     scrollOffset2 = 0;
                     activeIndex = -1;
                  } else {
                     ++scrollOffset2;
                  }
               }

               if (activeIndex < 5) {
                  activeIndex = GameScreens.wrapIndex(++activeIndex, 6);
               }

               if (activeIndex == 5) {
                  activeIndex = 0;
               }

               GameScreens.syncSelection();
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (activeIndex > 0) {
                  if (activeIndex == scrollOffset2 && scrollOffset2 > 0) {
                     --scrollOffset2;
                  }

                  activeIndex = GameScreens.wrapIndex(--activeIndex, 6);
               } else {
                  scrollOffset2 = 0;
                  activeIndex = 5;
               }

               if (activeIndex == 5) {
                  activeIndex = 4;
               }

               GameScreens.syncSelection();
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               confirmFlag = false;
               redrawAll = false;
               inputReset = true;
               gameMode = 0;
               // Option 0 moves to 1102 without returning; the later tests then fail and the
               // branch ends at the break below.
               if (activeIndex == 0) {
                  GameFlow.applyState(1102);
               }

               if (activeIndex == 3) {
                  GameFlow.applyState(131);
                  return;
               }

               if (activeIndex == 1) {
                  lastSoundId = 0;
                  GameFlow.applyState(129);
                  return;
               }

               // Option 2 presets gameMode2 2 and clears isDone and isWon before screen 129
               // builds the mode from lastSoundId 1.
               if (activeIndex == 2) {
                  dYIndex = 0;
                  gameMode2 = 2;
                  isDone = false;
                  isWon = false;
                  lastSoundId = 1;
                  GameFlow.applyState(129);
                  return;
               }

               // Option 4 sets confirmFlag, gameMode2 0, the first time limit and both flags, then
               // opens 103 directly.
               if (activeIndex == 4) {
                  confirmFlag = true;
                  gameMode2 = 0;
                  timeLimitMs = uData[0] * 60 * 1000;
                  isDone = true;
                  isWon = true;
                  GameFlow.applyState(103);
                  return;
               }
               break;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(101);
               return;
            }
            break;
         case 138:
            // Stores one of five modes in selectedMode and allocates buffers for it; 144 follows
            // when saveSucceeded is set, 110 otherwise.
            activeIndex = stepValue(1, 16, activeIndex, 5, true);
            if (isKeyHeld('\u2100')) {
               selectedMode = activeIndex;
               rowOffset = 0;
               GameActions.allocateBuffers();
               if (saveSucceeded) {
                  GameFlow.applyState(144);
               } else {
                  GameFlow.applyState(110);
               }
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(129);
               return;
            }
            break;
         case 141:
            // Only three rows are visible, so scrollOffset2 takes size - 2 positions, for example
            // 0..2 when the size is 5.
            if (dYIndex == 0) {
               scrollSpeed = 3;
            } else if (dYIndex % 5 != 0) {
               scrollSpeed = 4;
            } else {
               scrollSpeed = 5;
            }

            if (isKeyHeld(16)) {
               // Moving down from the third visible row scrolls, and the modulo wraps the window
               // back to the top.
               if (activeIndex == scrollOffset2 + 2) {
                  scrollOffset2 = ++scrollOffset2 % (scrollSpeed - 3 + 1);
               }

               activeIndex = GameScreens.wrapIndex(++activeIndex, scrollSpeed);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (activeIndex == scrollOffset2) {
                  // Adds the number of windows before the modulo, so moving up from 0 gives the
                  // last window instead of a negative value.
                  scrollOffset2 = (--scrollOffset2 + (scrollSpeed - 3 + 1)) % (scrollSpeed - 3 + 1);
               }

               activeIndex = GameScreens.wrapIndex(--activeIndex, scrollSpeed);
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               confirmFlag = false;
               redrawAll = false;
               inputReset = true;
               // Option 0 advances the stage. After 121 it wraps, so 122 becomes 1, and recordCount
               // rises, capped at 5.
               if (activeIndex == 0) {
                  if (++dYIndex > 121) {
                     dYIndex -= 121;
                     ++recordCount;
                     if (recordCount > 5) {
                        recordCount = 5;
                     }
                  }

                  // The zero-based stage, one below dYIndex.
                  gridCounts[1] = dYIndex - 1;
                  inputReset = true;
                  GameScreens.randomizeSettings();
                  GameFlow.applyState(104);
                  return;
               }

               if (activeIndex == 1) {
                  GameFlow.applyState(142);
                  return;
               }

               // Option 3 stores the stage in the slot BattleEngine.cursorSlot and loads both
               // renderer slots. The two cursor frames come from scoreBytes, which keeps two
               // entries per stage at 2 * (dYIndex - 1).
               if (activeIndex == 3) {
                  gridCounts[BattleEngine.cursorSlot] = dYIndex - 1;
                  GameRenderer.loadSpecies(0, activeBase, 0);
                  GameRenderer.loadSpecies(1, activeCards[gridCounts[BattleEngine.cursorSlot]], 0);
                  BattleEngine.cursorSpriteA.frame = scoreBytes[2 * (dYIndex - 1)];
                  BattleEngine.cursorSpriteB.frame = scoreBytes[2 * (dYIndex - 1) + 1];
                  GameRenderer.createIcons();
                  GameFlow.applyState(143);
                  return;
               }

               if (activeIndex == 4) {
                  GameFlow.applyState(103);
                  return;
               }

               // Option 2 continues to 400 only when levelName and musicName are both empty;
               // otherwise errorMessage is set to string 1013 and the screen stays.
               if (activeIndex == 2) {
                  if (levelName.equals("") && musicName.equals("")) {
                     GameFlow.applyState(400);
                  } else {
                     errorMessage = getStringAt(1013);
                  }

                  return;
               }
               break;
            }

            // Back resets ConfigFlags and renderer state, then passes the three records to
            // accessRecord with false under "db_pt", "db_ft" and "db_tf", keeping the returned
            // arrays, before 101.
            if (isKeyHeld('\u1000')) {
               ConfigFlags.reset();
               GameRenderer.resetState();
               GameRenderer.resetArrays(1);
               dbPageTable = accessRecord(false, dbPageTable, "db_pt");
               dbFontTable = accessRecord(false, dbFontTable, "db_ft");
               dbMaterialTable = accessRecord(false, dbMaterialTable, "db_tf");
               GameFlow.applyState(101);
               return;
            }
            break;
         case 142:
            if (isKeyHeld(4)) {
               activeIndex = GameScreens.wrapIndex(++activeIndex, 25);
               changed = true;
               return;
            }

            if (isKeyHeld(64)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, 25);
               changed = true;
               return;
            }

            if (!isKeyHeld('\u2100') && isKeyHeld('\u1000')) {
               GameFlow.applyState(141);
               activeIndex = 0;
               scrollOffset2 = 0;
               return;
            }
            break;
         case 143:
            // Back does not return from the method, so the view keys below are still read in the
            // same call.
            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(141);
               scrollOffset2 = 0;
            }

            // Outside the detail view, mask 68 toggles drawLines when overflowFlag is set.
            if (!drawSplit && overflowFlag && isKeyHeld(68)) {
               drawLines = !drawLines;
            }

            // In the detail view, mask 4 steps eiIndex between two rows and also resets
            // actionTicks and activeIndex, so the list restarts whenever the row changes.
            if (drawSplit) {
               eiIndex = stepValue(4, 4, eiIndex, 2, true);
               if (isKeyHeld(4)) {
                  actionTicks = 0;
                  activeIndex = 0;
               }

               activeIndex = stepValue(1, 16, activeIndex, 14 - itemCounts[eiIndex], true);
               return;
            }
            break;
         case 145:
            // Row 0 steps modeIndex over 7 values, row 1 highScore over 4 and row 2
            // optionB over 2, each through masks 64 and 4.
            if ((activeIndex = stepValue(1, 16, activeIndex, 3, true)) == 0) {
               modeIndex = stepValue(64, 4, modeIndex, 7, false);
            } else if (activeIndex == 1) {
               highScore = stepValue(64, 4, highScore, 4, true);
            } else if (activeIndex == 2) {
               optionB = stepValue(64, 4, optionB, 2, false);
            }

            if (isKeyHeld('\u2100')) {
               // highScore 3 is resolved on confirm. Before three plays it becomes 0; afterwards
               // a roll from randomRange(0, 9) of 1 gives 1, a roll of 5 gives 2 and any other
               // roll 0.
               if (highScore == 3) {
                  int randomRule;
                  if (playerLevel >= 3) {
                     int roll;
                     if ((roll = GameRenderer.randomRange(0, 9)) == 1) {
                        randomRule = 1;
                     } else if (roll == 5) {
                        randomRule = 2;
                     } else {
                        randomRule = 0;
                     }
                  } else {
                     randomRule = 0;
                  }

                  highScore = randomRule;
               }

               // When opened from 200, board 6 stands for a random board: isSpecial records this
               // and modeIndex becomes a value from randomRange(0, 5) before 201.
               if (lastScreen == 200) {
                  isSpecial = modeIndex == 6;
                  if (modeIndex == 6) {
                     modeIndex = GameRenderer.randomRange(0, 5);
                  }

                  GameFlow.applyState(201);
               } else if (gameMode2 == 0) {
                  slotLimitsA[0] = slotLimitsA[1] = 2;
                  slotLimitsC[0] = slotLimitsC[1] = 5;
                  slotLimitsB[0] = slotLimitsB[1] = 5;
                  GameActions.syncSaveRecord(true);
                  GameFlow.applyState(105);
               }

               // Both renderer slots are reloaded with palettes taken from cellIndex: / 2 for
               // slot 0 and % 2 for slot 1. A choice of 3 gives 1 and 1, a choice of 2 gives 1 and
               // 0.
               if (lastScreen != 200 && gameMode != 13 && lastAction != 9 && gridCounts[1] != -1) {
                  GameRenderer.loadSpecies(0, gridCounts[0], cellIndex / 2);
                  GameRenderer.loadSpecies(1, gridCounts[1], cellIndex % 2);
               }
               break;
            }

            // Back syncs the record and returns to 102.
            if (isKeyHeld('\u1000')) {
               GameActions.syncSaveRecord(true);
               GameFlow.applyState(102);
            }
            break;
         case 350:
            // Name entry edits inputBuffer with the caret at cursorPos; mask 8192 accepts the
            // name.
            if (isKeyHeld(8192)) {
               insertDone = false;
               blinkOn = true;
               int length;
               // An empty buffer only sets error string 113 and stays on the screen.
               if ((length = inputBuffer.length()) <= 0) {
                  dialogMessage = getStringAt(113);
                  return;
               }

               infoText = inputBuffer.toString();
               cursorPos = length;
               // When editing (editMode not 0), the record is rebuilt as its 32-byte header
               // followed by one byte per name character, each char cast to byte. A 4-character
               // name gives 36 bytes.
               if (editMode != 0) {
                  byte[] header = mData;
                  mData = new byte[cursorPos + 32];

                  for(int i = 0; i < infoText.length(); ++i) {
                     mData[i + 32] = (byte)infoText.charAt(i);
                  }

                  System.arraycopy(header, 0, mData, 0, 32);
               }

               GameFlow.applyState(351);
               return;
            }

            // Back returns to 367 for a new record, with the caret at the end, or to 368 when
            // editing.
            if (isKeyHeld('\u1000')) {
               if (editMode == 0) {
                  insertDone = false;
                  blinkOn = true;
                  cursorPos = inputBuffer.length();
                  GameFlow.applyState(367);
               } else {
                  GameFlow.applyState(368);
               }

               return;
            }

            // Deletes the character before the caret: cursorPos is decremented first, then the
            // character now at it is removed. For "ABC" with the caret at 3, cursorPos becomes 2
            // and the buffer is cut to "AB"; with the caret at 1, it becomes 0 and "BC" remains.
            if (isKeyHeld('\u0800')) {
               if (cursorPos > 0) {
                  --cursorPos;
               }

               blinkOn = true;
               insertDone = false;
               // Checked after moving the caret, so an empty buffer is never cut.
               if (inputBuffer.length() == 0) {
                  return;
               }

               if (cursorPos == inputBuffer.length() - 1) {
                  inputBuffer.setLength(inputBuffer.length() - 1);
               } else {
                  inputBuffer.delete(cursorPos, cursorPos + 1);
               }

               return;
            }
            break;
         case 351:
            // Grid picker over gridIds, where -1 marks an empty cell. Navigation runs while
            // neither 256 nor 8192 is held; holding either commits the current cell further below.
            if (!isKeyHeld(256) && !isKeyHeld(8192)) {
               // Back restores renderer state. editMode 0 calls resetState2, and modes 1 and 2
               // reload the id kept in byte 22, read unsigned with & 255.
               if (isKeyHeld('\u1000')) {
                  if (editMode == 0) {
                     GameRenderer.resetState2();
                  }

                  if (editMode == 1 || editMode == 2) {
                     gridCounts[0] = mData[22] & 255;
                     GameRenderer.loadSpecies(0, mData[22] & 255, 0);
                  }

                  changed = true;
                  cursorPos = infoText.length();
                  GameFlow.applyState(350);
                  return;
               }

               // Mask 85 covers the four direction masks tested inside. Each move ends by loading
               // the cell's id into renderer slot 0 and gridCounts[0].
               if (isKeyHeld(85)) {
                  changed = true;
                  if (isKeyHeld(4)) {
                     // Moving right wraps from cameraY2 to minCol. Entering an empty cell or a
                     // column that is a multiple of 6 advances scrollRow by one group of six,
                     // wrapping to minCol, and goes back to row 0.
                     if (++cursorCol > cameraY2) {
                        cursorCol = minCol;
                     }

                     if (gridIds[cameraX2][cursorCol] == -1 || cursorCol % 6 == 0) {
                        if ((scrollRow += 6) > cameraY2) {
                           scrollRow = minCol;
                        }

                        cameraX2 = 0;
                     }
                  } else if (isKeyHeld(64)) {
                     // Moving left wraps to cameraY2 and sets scrollRow to the start of the last
                     // group, so cameraY2 55 gives 54. Crossing a group boundary moves scrollRow
                     // back by six.
                     if (--cursorCol < minCol) {
                        cursorCol = cameraY2;
                        scrollRow = cameraY2 / 6 * 6;
                     }

                     if (gridIds[cameraX2][cursorCol] == -1 || (cursorCol + 1) % 6 == 0) {
                        if ((scrollRow -= 6) < minCol) {
                           scrollRow = cameraY2;
                        }

                        cameraX2 = 0;
                     }
                  } else if (isKeyHeld(1)) {
                     // Counts the filled cells in the six rows from firstRow in this column, so
                     // the row cursor cycles only among filled cells. With 3 filled and firstRow
                     // 0, moving up from row 0 goes to row 2.
                     int filled = 0;

                     for(int i = 0; i < 6; ++i) {
                        if (gridIds[firstRow + i][cursorCol] != -1) {
                           ++filled;
                        }
                     }

                     if (--cameraX2 - firstRow < 0) {
                        cameraX2 = firstRow + filled - 1;
                     }
                  } else if (isKeyHeld(16)) {
                     int filled = 0;

                     for(int i = 0; i < 6; ++i) {
                        if (gridIds[firstRow + i][cursorCol] != -1) {
                           ++filled;
                        }
                     }

                     // Moving down from the last filled row returns to firstRow; with 3 filled,
                     // row 2 goes back to 0.
                     if (++cameraX2 - firstRow > filled - 1) {
                        cameraX2 = firstRow;
                     }
                  }

                  GameRenderer.loadSpecies(0, gridIds[cameraX2][cursorCol], 0);
                  gridCounts[0] = gridIds[cameraX2][cursorCol];
                  return;
               }

               // Mask 130 jumps a whole group of six columns, but only when the range holds more
               // than one group. The loop keeps stepping by six until row 0 of the column holds an
               // id, so the range needs at least one such column.
               if (isKeyHeld(130)) {
                  changed = true;
                  if (cameraY2 - minCol > 5) {
                     if (isKeyHeld(2)) {
                        if ((cursorCol = scrollRow + 6) > cameraY2) {
                           cursorCol = minCol;
                        }

                        cameraX2 = 0;

                        while(gridIds[cameraX2][cursorCol] == -1) {
                           if ((cursorCol += 6) > cameraY2) {
                              cursorCol = minCol;
                           }
                        }
                     } else if (isKeyHeld(128)) {
                        if ((cursorCol = scrollRow - 6) < minCol) {
                           cursorCol = cameraY2 - 1;
                        }

                        cameraX2 = 0;

                        while(gridIds[cameraX2][cursorCol] == -1) {
                           if ((cursorCol -= 6) < minCol) {
                              cursorCol = cameraY2 - 6;
                           }
                        }
                     }

                     // firstRow and scrollRow follow the jump, so later row and group moves start
                     // from it.
                     firstRow = cameraX2;
                     scrollRow = cursorCol;
                  }

                  GameRenderer.loadSpecies(0, gridIds[cameraX2][cursorCol], 0);
                  gridCounts[0] = gridIds[cameraX2][cursorCol];
                  return;
               }
               break;
            }

            changed = true;
            // Commit path: when hasKeyInput returns false for the id, the cell is stored in
            // savedCursor for selectedSlotOffset and detailText is reset to labelArray[0].
            if (!GameActions.hasKeyInput(gridIds[cameraX2][cursorCol])) {
               savedCursor[selectedSlotOffset << 1] = cameraX2;
               savedCursor[(selectedSlotOffset << 1) + 1] = cursorCol;
               gridCounts[0] = gridIds[cameraX2][cursorCol];
               detailText = labelArray[0];
               // A new record (editMode 0) gets 32 + name-length bytes, matching the
               // header-plus-name layout, with the picked id in byte 23. The first two bytes of
               // tempBuffer and all of historyBytes are zeroed before appearance screen 352.
               if (editMode == 0) {
                  SpriteSheet.drawGlyph(0, 19, 2, 2, 2, 0, 0, false, false, 0, 0);
                  mData = new byte[31 + inputBuffer.length() + 1];
                  mData[23] = (byte)gridCounts[0];
                  tempBuffer[0] = 0;
                  tempBuffer[1] = 0;

                  for(int i = 0; i < historyBytes.length; ++i) {
                     historyBytes[i] = 0;
                  }

                  GameFlow.applyState(352);
                  return;
               }

               // Editing keeps the existing record: byte 23 takes the new id, and editMode 1
               // reloads the id in byte 22. The glyph is redrawn from the stored settings before
               // 353.
               mData[23] = (byte)gridCounts[0];
               if (editMode == 1) {
                  gridCounts[0] = mData[22] & 255;
                  GameRenderer.loadSpecies(0, gridCounts[0], 0);
               }

               // Glyph size comes from the record: width is byte 28 plus 12 and height is byte 27
               // plus 15, or equal to width when byte 26 is 2. Bytes 28 = 2 and 27 = 1 give 14 by
               // 16. Byte 26 equal to 1 sets the eighth drawGlyph argument.
               int width = mData[28] + 12;
               int height = mData[27] + 15;
               if (mData[26] == 2) {
                  height = width;
               }

               SpriteSheet.drawGlyph(0, 19, 2, 2, 2, width, height, mData[26] == 1, false, 0, mData[29]);
               GameFlow.applyState(353);
               return;
            }
            break;
         case 352:
            // Appearance editor: activeIndex 0..4 selects header bytes 25..29, which take 3, 3, 4, 3
            // and 6 values. Each change redraws the glyph with the same size rule as screen 351.
            activeIndex = stepValue(1, 16, activeIndex, 5, true);
            if (isKeyHeld(68)) {
               if (activeIndex == 0) {
                  mData[25] = (byte)stepValue(64, 4, mData[25], 3, true);
               } else if (activeIndex == 1) {
                  mData[26] = (byte)stepValue(64, 4, mData[26], 3, true);
               } else if (activeIndex == 2) {
                  mData[27] = (byte)stepValue(64, 4, mData[27], 4, true);
               } else if (activeIndex == 3) {
                  mData[28] = (byte)stepValue(64, 4, mData[28], 3, true);
               } else if (activeIndex == 4) {
                  mData[29] = (byte)stepValue(64, 4, mData[29], 6, true);
               }

               int width = mData[28] + 12;
               int height = mData[27] + 15;
               if (mData[26] == 2) {
                  height = width;
               }

               SpriteSheet.drawGlyph(0, 19, 2, 2, 2, width, height, mData[26] == 1, false, 0, mData[29]);
               return;
            }

            // Confirm runs computeStats and stores computeFlagMask of the record in byte 21;
            // screen 356 later compares against this mask.
            if (isKeyHeld('\u2100')) {
               GameRenderer.computeStats();
               mData[21] = GameRenderer.computeFlagMask(mData);
               GameFlow.applyState(353);
               return;
            }

            // Back discards the new record and returns to the grid picker.
            if (isKeyHeld('\u1000')) {
               mData = null;
               GameFlow.applyState(351);
               return;
            }
            break;
         case 353:
         case 358:
            // On 353, editMode 1 removes the old entry for byte 22 and exitCode, reloads slot 0,
            // sets isFilled and defaultTable, refills the deck and deals before 508. Other modes
            // go on to 354, and screen 358 goes to 359.
            if (isKeyHeld('\u2100')) {
               if (screen == 353) {
                  if (editMode == 1) {
                     if ((mData[22] & 255) != -1) {
                        GameRenderer.removeEntry(mData[22] & 255, exitCode);
                     }

                     GameRenderer.setStartPosition(0);
                     GameRenderer.loadSpecies(0, gridCounts[0], 0);
                     isReset = true;
                     isFilled = true;
                     alBytes = defaultTable;
                     GameActions.fillDeckFromPattern();
                     GameActions.dealNewGame();
                     GameFlow.applyState(508);
                  } else {
                     GameFlow.applyState(354);
                  }
               } else {
                  GameFlow.applyState(359);
               }

               return;
            }
            break;
         case 354: {
            // Until 256 or 8192 is held, back redraws the plain glyph and returns to 353, and mask
            // 17 picks one of five options.
            if (!isKeyHeld(256) && !isKeyHeld(8192)) {
               if (isKeyHeld('\u1000')) {
                  int width = mData[28] + 12;
                  int height = mData[27] + 15;
                  if (mData[26] == 2) {
                     height = width;
                  }

                  SpriteSheet.drawGlyph(0, 19, 2, 2, 2, width, height, mData[26] == 1, false, 0, mData[29]);
                  GameFlow.applyState(353);
                  return;
               }

               if (isKeyHeld(17)) {
                  activeIndex = stepValue(1, 16, activeIndex, 5, true);
                  return;
               }
               break;
            }

            // Holding 256 or 8192 stores the option in byte 30, fills cardIdList with
            // generateChoices and previews the first choice. Its four getCellNibble parts go into
            // the third to fifth and the tenth drawGlyph arguments.
            changed = true;
            mData[30] = (byte)activeIndex;
            GameRenderer.generateChoices();
            int width = mData[28] + 12;
            int height = mData[27] + 15;
            if (mData[26] == 2) {
               height = width;
            }

            commitState = 1;
            GameRenderer.loadSpecies(0, cardIdList[0], 0);
            SpriteSheet.drawGlyph(0, 19, GameActions.getCellNibble(cardIdList[0], 0), GameActions.getCellNibble(cardIdList[0], 1), GameActions.getCellNibble(cardIdList[0], 2), width, height, mData[26] == 1, false, GameActions.getCellNibble(cardIdList[0], 3), mData[29]);
            GameFlow.applyState(355);
            return;
         }
         case 355:
            // Holding 256 or 8192 accepts cardIdList[activeIndex] as byte 22 and deals a new game
            // with defaultTable, the same setup screen 353 runs for editMode 1.
            if (isKeyHeld(256) || isKeyHeld(8192)) {
               gridCounts[0] = cardIdList[activeIndex];
               mData[22] = (byte)gridCounts[0];
               GameRenderer.setStartPosition(0);
               GameRenderer.loadSpecies(0, gridCounts[0], 0);
               isReset = true;
               isFilled = true;
               alBytes = defaultTable;
               GameActions.fillDeckFromPattern();
               GameActions.dealNewGame();
               GameFlow.applyState(508);
               return;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(354);
               return;
            }

            // Mask 17 cycles through every choice, reloading slot 0 and redrawing the preview for
            // each one.
            if (isKeyHeld(17)) {
               changed = true;
               activeIndex = stepValue(1, 16, activeIndex, cardIdList.length, true);
               GameRenderer.loadSpecies(0, cardIdList[activeIndex], 0);
               int width = mData[28] + 12;
               int height = mData[27] + 15;
               if (mData[26] == 2) {
                  height = width;
               }

               SpriteSheet.drawGlyph(0, 19, GameActions.getCellNibble(cardIdList[activeIndex], 0), GameActions.getCellNibble(cardIdList[activeIndex], 1), GameActions.getCellNibble(cardIdList[activeIndex], 2), width, height, mData[26] == 1, false, GameActions.getCellNibble(cardIdList[activeIndex], 3), mData[29]);
               return;
            }
            break;
         case 356:
            // Holding 8192 writes the 21 edited bytes back and recomputes their flag mask.
            if (isKeyHeld(8192)) {
               System.arraycopy(editRecord, 0, mData, 0, 21);
               byte flagMask = GameRenderer.computeFlagMask(editRecord);
               // When the stored mask in byte 21 differs, the lowest differing bit among 0..6 is
               // set in byte 21 and recorded in diffBit. It is reported with string 255 and
               // string 507 + bit, and editCountDown returns to 0.
               if (mData[21] != flagMask) {
                  for(int bit = 0; bit <= 6; ++bit) {
                     if ((mData[21] >> bit & 1) != (flagMask >> bit & 1)) {
                        dialogMessage = (new StringBuffer()).append(getStringAt(255)).append(" ").append(getStringAt(bit + 507)).toString();
                        mData[21] = (byte)(mData[21] | 1 << bit);
                        diffBit = bit;
                        break;
                     }
                  }

                  editCountDown = 0;
               } else if (editCountDown == 0) {
                  GameRenderer.loadSpecies(0, gridCounts[0], 0);
                  selectedSlotOffset = 1;
                  isReset = true;
                  if (currentScreen == 512 || currentScreen == 106) {
                     if (isShown) {
                        GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
                     }

                     if (scoreBuffer[2] > 0 && lastScore != scoreBuffer[2]) {
                        newRecordFlag = true;
                     } else {
                        newRecordFlag = false;
                     }

                     GameFlow.applyState(500);
                  } else {
                     GameFlow.applyState(359);
                  }

                  gameMode = 13;
               } else {
                  // Equal masks with points still spent give error string 254 and reset
                  // editCountDown.
                  dialogMessage = getStringAt(254);
                  editCountDown = 0;
               }
            } else if (isKeyHeld('\u1000')) {
               errorMessage = getStringAt(102);
            } else if (isKeyHeld(17)) {
               changed = true;
               activeIndex = stepValue(1, 16, activeIndex, editRecord.length, true);
               if (isKeyHeld(1)) {
                  if (activeIndex < editScroll) {
                     editScroll = activeIndex;
                  } else if (activeIndex == editRecord.length - 1) {
                     editScroll = editRecord.length - 12;
                  }
               } else if (isKeyHeld(16)) {
                  if (activeIndex - editScroll > 11) {
                     editScroll = activeIndex - 12 + 1;
                  } else if (activeIndex == 0) {
                     editScroll = 0;
                  }
               }
            }

            // Mask 64 lowers a value only while points are spent and never below the committed
            // value in mData; each step returns a point to editCountUp. editCodeA and
            // editCodeB record the outcome.
            if (editCountDown > 0 && isKeyHeld(64)) {
               if (editRecord[activeIndex] > mData[activeIndex]) {
                  editCodeA = 42;
                  editCodeB = 44;
                  editRecord[activeIndex] = (byte)(editRecord[activeIndex] - 1);
                  ++editCountUp;
                  --editCountDown;
                  return;
               }

               if (editRecord[activeIndex] == mData[activeIndex]) {
                  editCodeA = 40;
                  return;
               }
               break;
            }

            // Mask 4 raises a value up to 99 while free points remain; at 99 only editCodeB
            // changes.
            if (editCountUp > 0 && isKeyHeld(4)) {
               if (editRecord[activeIndex] < 99) {
                  editCodeB = 45;
                  editCodeA = 41;
                  editRecord[activeIndex] = (byte)(editRecord[activeIndex] + 1);
                  --editCountUp;
                  ++editCountDown;
                  return;
               }

               editCodeB = 43;
               return;
            }

            // When no step was taken, the codes are refreshed from whether the row differs from
            // its committed value and whether it can still be raised.
            if (editRecord[activeIndex] == mData[activeIndex]) {
               editCodeA = 40;
            } else {
               editCodeA = 41;
            }

            if (editRecord[activeIndex] < 99 && editCountUp != 0) {
               editCodeB = 44;
               return;
            }

            editCodeB = 43;
            return;
         case 359:
            // Three-option menu. Option 0 previews the glyph for byte 22 and opens 358. Option 1
            // shows history on 366 with byte 31 set to cardCounts[0] - 1. Option 2 copies bytes
            // 0..20 into a new editRecord for 356.
            if (isKeyHeld(16)) {
               activeIndex = GameScreens.wrapIndex(++activeIndex, 3);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, 3);
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (activeIndex == 0) {
                  int width = mData[28] + 12;
                  int height = mData[27] + 15;
                  if (mData[26] == 2) {
                     height = width;
                  }

                  SpriteSheet.drawGlyph(0, 19, GameActions.getCellNibble(mData[22] & 255, 0), GameActions.getCellNibble(mData[22] & 255, 1), GameActions.getCellNibble(mData[22] & 255, 2), width, height, mData[26] == 1, false, GameActions.getCellNibble(mData[22] & 255, 3), mData[29]);
                  GameFlow.applyState(358);
                  return;
               }

               if (activeIndex == 1) {
                  gridCounts[0] = bShorts[eShort];
                  GameRenderer.loadSpecies(0, gridCounts[0], 0);
                  mData[31] = (byte)(cardCounts[0] - 1);
                  GameFlow.applyState(366);
                  return;
               }

               if (activeIndex == 2) {
                  editRecord = new byte[21];
                  System.arraycopy(mData, 0, editRecord, 0, 21);
                  GameFlow.applyState(356);
                  return;
               }
               break;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(500);
               return;
            }
            break;
         case 360:
         case 361:
         case 362:
            // Screens 360, 361 and 362 share a two-entry menu. 360 chooses 361, or 362 when
            // fourthUnlocked is set; the other two pick a source before 503 or 363.
            if (isKeyHeld(16)) {
               activeIndex = GameScreens.wrapIndex(++activeIndex, 2);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, 2);
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (screen == 360) {
                  if (activeIndex == 0) {
                     GameFlow.applyState(361);
                     return;
                  }

                  if (activeIndex == 1) {
                     if (fourthUnlocked) {
                        GameFlow.applyState(362);
                     } else {
                        dialogMessage = getStringAt(183);
                     }

                     return;
                  }
                  break;
               }

               // 361 uses the player's id with recordTicks 0, and 362 the id in byte 23 with
               // recordTicks 1; recordTicks also gates the statTable2 update on screen 500.
               if (screen == 361) {
                  GameRenderer.loadSpecies(0, bShorts[eShort], 0);
                  gridCounts[0] = bShorts[eShort];
                  recordTicks = 0;
               } else {
                  GameRenderer.loadSpecies(0, mData[23], 0);
                  gridCounts[0] = mData[23];
                  recordTicks = 1;
               }

               if (activeIndex == 0) {
                  GameFlow.applyState(503);
                  return;
               }

               if (activeIndex == 1) {
                  GameFlow.applyState(363);
                  return;
               }
               break;
            }

            if (isKeyHeld('\u1000')) {
               if (screen != 361 && screen != 362) {
                  GameFlow.applyState(500);
               } else {
                  GameFlow.applyState(360);
               }

               return;
            }
            break;
         case 363:
            if (isKeyHeld('\u1000')) {
               // Returns to whichever of 361 or 362 supplied gridCounts[0].
               if (gridCounts[0] == bShorts[eShort]) {
                  GameFlow.applyState(361);
               } else {
                  GameFlow.applyState(362);
               }

               return;
            }
            break;
         case 365:
            if (isKeyHeld('\u2100')) {
               GameFlow.applyState(508);
               return;
            }
            break;
         case 366: {
            int pageCount;
            // The history has hFlag - 4 pages, at least 1; hFlag 7 gives 3 pages.
            if ((pageCount = hFlag - 4) <= 0) {
               pageCount = 1;
            }

            if (isKeyHeld(16)) {
               cursorX = GameScreens.wrapIndex(++cursorX, pageCount);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               cursorX = GameScreens.wrapIndex(--cursorX, pageCount);
               changed = true;
               return;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(359);
               return;
            }
            break;
         }
         case 367:
            if (isKeyHeld('\u2100')) {
               // activeIndex becomes editMode; 0 starts an empty name on 350 and 1 opens 103. The
               // index is stepped after the keys are handled, on every call.
               editMode = activeIndex;
               if (activeIndex == 0) {
                  inputBuffer = new StringBuffer("");
                  cursorPos = 0;
                  GameFlow.applyState(350);
               } else {
                  GameFlow.applyState(103);
               }
            } else if (isKeyHeld('\u1000')) {
               GameFlow.applyState(102);
            }

            activeIndex = stepValue(1, 16, activeIndex, 2, true);
            return;
         case 368:
            if (isKeyHeld('\u2100')) {
               // A positive editMode becomes 1 or 2 from the option. Byte 30 takes cursorCol / 8
               // - 5, so column 48 gives 1, and byte 22 takes the selected id before the name
               // screen.
               if (editMode > 0) {
                  editMode = activeIndex == 0 ? 1 : 2;
               }

               mData[30] = (byte)(cursorCol / 8 - 5);
               mData[22] = (byte)gridCounts[0];
               GameFlow.applyState(350);
            } else if (isKeyHeld('\u1000')) {
               // Back sets exitCode to -1 and leaves for 301.
               exitCode = -1;
               GameFlow.applyState(301);
            }

            activeIndex = stepValue(1, 16, activeIndex, 2, true);
            return;
         case 500:
            // Counts filled slots: amBytes keeps 12 bytes for each of 10 slots, and byte 2
            // equal to -1 marks an empty slot.
            filledCount = 0;

            for(int i = 0; i < 10; ++i) {
               if (amBytes[i * 12 + 2] != -1) {
                  ++filledCount;
               }
            }

            if (isKeyHeld(16)) {
               // In deleteMode the keys only scroll a five-row window over the filled slots,
               // wrapping at both ends; with 7 filled, scrollOffset2 runs 0..2.
               if (deleteMode) {
                  if (filledCount > 5) {
                     if (scrollOffset2 == filledCount - 5) {
                        scrollOffset2 = 0;
                        return;
                     }

                     ++scrollOffset2;
                     return;
                  }
                  break;
               }

               // Option 0 in modes 6 and 7 ignores movement while adjustValue is in 0..319,
               // the span that follows its reset when a stage starts.
               if ((activeIndex == 0 && gameMode2 == 6 || activeIndex == 0 && gameMode2 == 7) && adjustValue >= 0 && adjustValue < 320) {
                  break;
               }

               // Outside deleteMode, six options cycle in a four-row window, and the window
               // returns to the top at option 0.
               if ((activeIndex = GameScreens.wrapIndex(++activeIndex, 6)) == scrollOffset2 + 4 && scrollOffset2 < 3) {
                  ++scrollOffset2;
               }

               if (activeIndex == 0) {
                  scrollOffset2 = 0;
               }

               GameScreens.syncSelection();
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (deleteMode) {
                  if (filledCount > 5) {
                     if (scrollOffset2 == 0) {
                        scrollOffset2 = filledCount - 5;
                        return;
                     }

                     --scrollOffset2;
                     return;
                  }
                  break;
               }

               if ((activeIndex == 0 && gameMode2 == 6 || activeIndex == 0 && gameMode2 == 7) && adjustValue >= 0 && adjustValue < 320) {
                  break;
               }

               if (activeIndex == scrollOffset2 && scrollOffset2 > 0) {
                  --scrollOffset2;
               }

               // Moving up from option 0 wraps to the end and shows the last window, at
               // menuItems.length - 4.
               if (activeIndex == 0) {
                  scrollOffset2 = menuItems.length - 4;
               }

               activeIndex = GameScreens.wrapIndex(--activeIndex, 6);
               GameScreens.syncSelection();
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (deleteMode) {
                  if (isKeyHeld(256)) {
                     scrollOffset2 = 0;
                     int kept = 0;

                     // Compact the kept records to the front and clear the rest.
                     for(int slot = 0; slot < 10; ++slot) {
                        // With slots 0 and 2 kept, slot 0 stays, slot 2 is copied to 1 and then
                        // cleared, and every other slot is set to -1.
                        if (amBytes[slot * 12 + 8] == 1) {
                           if (slot != kept) {
                              System.arraycopy(amBytes, slot * 12, amBytes, kept * 12, 12);

                              for(int i = 0; i < 12; ++i) {
                                 amBytes[slot * 12 + i] = -1;
                              }
                           }

                           ++kept;
                        } else {
                           for(int i = 0; i < 12; ++i) {
                              amBytes[slot * 12 + i] = -1;
                           }
                        }
                     }

                     // alValues is cleared and deleteMode ends; the result is synced under
                     // "cl_sav" plus lastAction when isShown is on.
                     for(int i = 0; i < 10; ++i) {
                        alValues[i] = 0;
                     }

                     deleteMode = false;
                     if (isShown) {
                        GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
                        return;
                     }
                  }
                  break;
               }

               confirmFlag = false;
               redrawAll = false;
               inputReset = true;
               if (activeIndex == 0 && gameMode2 == 6 || activeIndex == 0 && gameMode2 == 7) {
                  if (adjustValue >= 0 && adjustValue < 320) {
                     break;
                  }

                  // Option 0 in modes 6 and 7 starts the next stage; mode 7 clears scoreBuffer
                  // before loadMapEntries.
                  ++dYIndex;
                  if (gameMode2 == 7) {
                     scoreBuffer[0] = 0;
                     scoreBuffer[1] = 0;
                     scoreBuffer[2] = 0;
                  }

                  GameFlow.loadMapEntries();
                  isEnded = false;
                  // alBytes holds a (type, value) byte pair per stage. Stages up to 103 are
                  // played, and with cheatFlag only the first 4.
                  if (dYIndex <= 103 && (!cheatFlag || dYIndex <= 4)) {
                     GameActions.enterStage(alBytes[dYIndex - 1 << 1], alBytes[(dYIndex - 1 << 1) + 1]);
                     GameScreens.randomizeSettings();
                     // With gridCounts[1] at -1, the stage is resolved here and the screen stays
                     // on 500; otherwise it goes to 104.
                     if (gridCounts[1] == -1) {
                        if (alBytes[dYIndex - 1 << 1] != 6 && (gameMode2 != 6 || alBytes[dYIndex - 1 << 1] != 3)) {
                           if (statTable2 == null) {
                              statTable2 = new byte[4][10];
                           }

                           // Skipped for stage types 6, and 3 in mode 6; inside, mode 7 also skips
                           // stage values above 6 when recordTicks is 1.
                           for(int i = 0; i < 10; ++i) {
                              if (gameMode2 != 7 || alBytes[2 * (dYIndex - 1) + 1] <= 6 || recordTicks != 1) {
                                 byte change = (byte)GameRenderer.randomRange(-1, 1);
                                 // Row type + 1 moves toward a random offset: new = (change * 100
                                 // + old * value) / (value + 1), with change from randomRange(-1,
                                 // 1). Old 50, value 3 and change 1 give (100 + 150) / 4 = 62.
                                 statTable2[alBytes[2 * (dYIndex - 1)] + 1][i] = (byte)((change * 100 + statTable2[alBytes[2 * (dYIndex - 1)] + 1][i] * alBytes[2 * (dYIndex - 1) + 1]) / (alBytes[2 * (dYIndex - 1) + 1] + 1));
                              }
                           }
                        }

                        // The stage type picks the scoring call, and its results are kept per type
                        // in cardTilesA..D, nShorts or C and flagTwoDone or flagThreeDone.
                        // Type 3 without fourthUnlocked, or with a value of 7 or more, sets
                        // flagThreeDone directly.
                        if (alBytes[dYIndex - 1 << 1] == 0) {
                           GameActions.tallyScores();
                           cardTilesA = cardTiles;
                        } else if (defaultTable[dYIndex - 1 << 1] == 1) {
                           GameActions.resolveTrick();
                           needsRefresh = false;
                           cardTilesB = cardTiles;
                        } else if (defaultTable[dYIndex - 1 << 1] == 2) {
                           GameActions.scoreHand();
                           alternateCard = pendingCard;
                           alternatePage = pendingPage;
                           nShorts = mShorts;
                           cardTilesC = cardTiles;
                           flagTwoDone = fastMode;
                        } else if (defaultTable[dYIndex - 1 << 1] == 3) {
                           if (fourthUnlocked && defaultTable[2 * (dYIndex - 1) + 1] < 7) {
                              GameActions.scoreHand();
                              shortTableC = mShorts;
                              cardTilesD = cardTiles;
                              flagThreeDone = fastMode;
                           } else {
                              flagThreeDone = true;
                           }

                           needsRefresh = false;
                        }

                        // Afterwards the display is updated, the slots reloaded and progress
                        // synced. The six aqData entries of the new stage are set to -1 and
                        // adjustValue restarts at 0.
                        GameActions.updateDisplay();
                        GameRenderer.loadSpecies(0, bShorts[eShort], 0);
                        if (gridCounts[1] != -1) {
                           GameRenderer.loadSpecies(1, activeCards[gridCounts[1]], 0);
                        }

                        if (isShown && !deleteMode) {
                           GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
                        }

                        aqData[6 * dYIndex] = -1;
                        aqData[6 * dYIndex + 1] = -1;
                        aqData[6 * dYIndex + 2] = -1;
                        aqData[6 * dYIndex + 3] = -1;
                        aqData[6 * dYIndex + 4] = -1;
                        aqData[6 * dYIndex + 5] = -1;
                        GameFlow.applyState(500);
                        adjustValue = 0;
                        return;
                     }

                     GameFlow.applyState(104);
                     return;
                  }

                  // Past the last stage the run ends: the stage and round scores reset and the
                  // pending keyPressed entries are worked out.
                  dYIndex = 0;
                  roundScoreA = 0;
                  roundScoreB = 0;
                  roundScoreC = 0;
                  if (gameMode2 == 7) {
                     // Mode 7 uses eight entries, each also setting a bit of stateFlags. For entry
                     // 0 the bit is 11 - rankTable[6], so a value of 2 sets bit 9 (512).
                     GameActions.sortByRank();
                     keyPressed = new boolean[8];
                     isEnded = isStarted;

                     for(int i = 0; i < keyPressed.length; ++i) {
                        keyPressed[i] = false;
                     }

                     if (playerCards[0] == eShort) {
                        keyPressed[0] = true;
                        stateFlags |= 1 << 11 - rankTable[6];
                     }

                     keyPressed[1] = !flagOneDone;
                     if (keyPressed[1]) {
                        stateFlags |= 64;
                     }

                     keyPressed[2] = !flagTwoDone;
                     if (keyPressed[2]) {
                        stateFlags |= 32;
                     }

                     keyPressed[3] = !flagThreeDone;
                     if (keyPressed[3]) {
                        stateFlags |= 4096;
                     }

                     // checkColor and checkTally read the active side from globals. activeCards,
                     // cardTiles, eaIndex, stepLimit and isBrief or isSecond are pointed at
                     // the player's side, then at the third side, before each check, and the flags
                     // are cleared afterwards.
                     activeCards = bShorts;
                     isBrief = true;
                     stepLimit = isFilled ? 20 : 12;
                     cardTiles = cardTilesA;
                     eaIndex = eShort;
                     keyPressed[6] = GameActions.checkColor(0);
                     if (keyPressed[6]) {
                        stateFlags |= 4;
                     }

                     keyPressed[4] = GameActions.checkColor(1);
                     if (keyPressed[4]) {
                        stateFlags |= 16;
                     }

                     isBrief = false;
                     activeCards = eShorts;
                     isSecond = true;
                     stepLimit = 4;
                     cardTiles = cardTilesC;
                     eaIndex = gShort;
                     keyPressed[7] = GameActions.checkColor(0);
                     if (keyPressed[7]) {
                        stateFlags |= 2;
                     }

                     isSecond = false;
                     keyPressed[5] = GameActions.checkTally();
                     if (keyPressed[5]) {
                        stateFlags |= 8;
                     }

                     // cheatFlag marks every entry pending.
                     if (cheatFlag) {
                        for(int i = 0; i < keyPressed.length; ++i) {
                           keyPressed[i] = true;
                        }
                     }

                     gridCounts[0] = bShorts[eShort];

                     // Any pending entry opens 509, which consumes them one at a time. With none,
                     // the keys are shuffled and the next round starts at 364 with hFlag and
                     // byte 24 incremented.
                     for(int i = 0; i < keyPressed.length; ++i) {
                        if (keyPressed[i]) {
                           GameFlow.applyState(509);
                           return;
                        }
                     }

                     GameActions.shuffleKeys();
                     GameActions.resetTempFlags();
                     ++hFlag;
                     ++mData[24];
                     GameFlow.applyState(364);
                     return;
                  }

                  // Mode 6 uses three entries: the player in playerCards[0], and flags one and two
                  // not yet done.
                  GameActions.sortByRank();
                  keyPressed = new boolean[3];

                  for(int i = 0; i < keyPressed.length; ++i) {
                     keyPressed[i] = false;
                  }

                  if (playerCards[0] == eShort) {
                     keyPressed[0] = true;
                  }

                  keyPressed[1] = !flagOneDone;
                  keyPressed[2] = !flagTwoDone;
                  gridCounts[0] = bShorts[eShort];
                  if (cheatFlag) {
                     keyPressed[0] = true;
                     keyPressed[1] = true;
                     keyPressed[2] = true;
                  }

                  for(int i = 0; i < keyPressed.length; ++i) {
                     if (keyPressed[i]) {
                        GameFlow.applyState(509);
                        return;
                     }
                  }

                  // With none pending, a game without isFilled where the player is in
                  // playerCards[10] or [11] ends at 511; otherwise starting codes are chosen on
                  // 510.
                  if (!isFilled && (playerCards[10] == eShort || playerCards[11] == eShort)) {
                     GameFlow.applyState(511);
                     return;
                  }

                  GameActions.selectStartingCodes();
                  GameFlow.applyState(510);
                  return;
               }

               // The other options map per mode: 1 to 501; 3 in mode 6 or 4 in mode 7 to 504; 5 to
               // 502; 2 to 513 in mode 6 or 359 in mode 7; 3 in mode 7 to 360.
               if (activeIndex == 1 && gameMode2 == 6 || activeIndex == 1 && gameMode2 == 7) {
                  GameFlow.applyState(501);
                  return;
               }

               if (activeIndex == 3 && gameMode2 == 6 || activeIndex == 4 && gameMode2 == 7) {
                  GameFlow.applyState(504);
                  return;
               }

               if (activeIndex == 5 && gameMode2 == 6 || activeIndex == 5 && gameMode2 == 7) {
                  GameFlow.applyState(502);
                  return;
               }

               if (activeIndex == 2 && gameMode2 == 6) {
                  GameRenderer.loadSpecies(0, bShorts[eShort], 0);
                  gridCounts[0] = bShorts[eShort];
                  GameFlow.applyState(513);
                  return;
               }

               if (activeIndex == 3 && gameMode2 == 7) {
                  GameFlow.applyState(360);
                  return;
               }

               if (activeIndex == 2 && gameMode2 == 7) {
                  GameFlow.applyState(359);
                  return;
               }

               // Option 4 in modes other than 7 opens 506 on a special stage and shows error 256
               // otherwise.
               if (activeIndex == 4) {
                  if (GameFlow.isSpecialStage()) {
                     GameFlow.applyState(506);
                  } else {
                     dialogMessage = getStringAt(256);
                  }

                  return;
               }
               break;
            }

            // Back, outside deleteMode, sets confirmation string 250 instead of leaving.
            if (isKeyHeld('\u1000') && !deleteMode) {
               errorMessage = getStringAt(250);
               return;
            }
            break;
         case 501:
            // Three independent cursors: masks 4 and 64 over 2 positions in cursorSlotA, 16 and 1
            // over 4 in cursorSlotB, and 2 and 128 over 13 in activeIndex.
            if (isKeyHeld(4)) {
               cursorSlotA = GameScreens.wrapIndex(++cursorSlotA, 2);
               changed = true;
               return;
            }

            if (isKeyHeld(64)) {
               cursorSlotA = GameScreens.wrapIndex(--cursorSlotA, 2);
               changed = true;
               return;
            }

            if (isKeyHeld(16)) {
               cursorSlotB = GameScreens.wrapIndex(++cursorSlotB, 4);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               cursorSlotB = GameScreens.wrapIndex(--cursorSlotB, 4);
               changed = true;
               return;
            }

            if (isKeyHeld(2)) {
               activeIndex = GameScreens.wrapIndex(++activeIndex, 13);
               changed = true;
               return;
            }

            if (isKeyHeld(128)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, 13);
               changed = true;
               return;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(500);
               return;
            }
            break;
         case 502:
            // Options 0 and 2 are toggles changed with mask 68 (togglePause and isShown); the
            // other keys are read only when that toggle does not act.
            if (activeIndex != 1 && activeIndex != 3 && isKeyHeld(68)) {
               if (activeIndex == 0) {
                  GameFlow.togglePause();
               }

               if (activeIndex == 2) {
                  isShown = !isShown;
               }
            } else {
               if (isKeyHeld(16)) {
                  activeIndex = GameScreens.wrapIndex(++activeIndex, 4);
                  changed = true;
                  GameScreens.syncSelection();
                  return;
               }

               if (isKeyHeld(1)) {
                  activeIndex = GameScreens.wrapIndex(--activeIndex, 4);
                  changed = true;
                  GameScreens.syncSelection();
                  return;
               }

               if (isKeyHeld('\u2100')) {
                  if (activeIndex == 1) {
                     GameFlow.applyState(121);
                     speedLevel = 4;
                  } else if (activeIndex == 3) {
                     errorMessage = getStringAt(251);
                  }

                  return;
               }

               if (isKeyHeld('\u1000')) {
                  // Back returns to 752, except for lastAction 9 and 10, the modes that use screen
                  // 500.
                  if (lastAction != 9 && lastAction != 10) {
                     GameFlow.applyState(752);
                  } else {
                     GameFlow.applyState(500);
                  }

                  return;
               }
            }
            break;
         case 504:
            if (isKeyHeld(16)) {
               // Picks a side: three sides in mode 6, four otherwise.
               activeIndex = GameScreens.wrapIndex(++activeIndex, gameMode2 == 6 ? 3 : 4);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, gameMode2 == 6 ? 3 : 4);
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               // Each side points the active globals at its own arrays, runs buildEntries on its
               // layer through layerA and keeps whatever layerA holds afterwards, then
               // opens 505. Mode 7 also loads the side's card and stores cardCounts[0] - 1 in byte
               // 31.
               if (activeIndex == 0) {
                  eaIndex = eShort;
                  gridCounts[0] = eaIndex;
                  activeCards = bShorts;
                  isBrief = true;
                  stepLimit = isFilled ? 20 : 12;
                  cardTiles = cardTilesA;
                  if (gameMode2 == 7) {
                     GameRenderer.loadSpecies(0, bShorts[gridCounts[0]], 0);
                     mData[31] = (byte)(cardCounts[0] - 1);
                  }

                  layerA = layerB;
                  GameActions.buildEntries();
                  layerB = layerA;
                  GameFlow.applyState(505);
                  return;
               }

               if (activeIndex == 1) {
                  eaIndex = fShort;
                  gridCounts[0] = eaIndex;
                  activeCards = dShorts;
                  isFirst = true;
                  cardTiles = cardTilesB;
                  if (gameMode2 == 7) {
                     GameRenderer.loadSpecies(0, dShorts[gridCounts[0]], 0);
                     mData[31] = (byte)(cardCounts[0] - 1);
                  }

                  layerA = layerC;
                  GameActions.buildEntries();
                  layerC = layerA;
                  GameFlow.applyState(505);
                  return;
               }

               if (activeIndex == 2) {
                  eaIndex = gShort;
                  gridCounts[0] = eaIndex;
                  activeCards = eShorts;
                  isSecond = true;
                  stepLimit = 4;
                  cardTiles = cardTilesC;
                  // The third side loads its card only when gridCounts[0] is not -1, and passes
                  // nShorts on through mShorts.
                  if (gameMode2 == 7 && gridCounts[0] != -1) {
                     GameRenderer.loadSpecies(0, eShorts[gridCounts[0]], 0);
                     mData[31] = (byte)(cardCounts[0] - 1);
                  }

                  layerA = layerD;
                  GameActions.buildEntries();
                  layerD = layerA;
                  mShorts = nShorts;
                  GameFlow.applyState(505);
                  return;
               }

               // The fourth side needs fourthUnlocked, else error 183 is shown; it stores
               // cardCounts[0] in byte 31 without subtracting 1.
               if (activeIndex == 3) {
                  if (fourthUnlocked) {
                     eaIndex = hShort;
                     gridCounts[0] = eaIndex;
                     activeCards = fShortsB;
                     hasCharm = true;
                     stepLimit = 4;
                     cardTiles = cardTilesD;
                     GameRenderer.loadSpecies(0, fShortsB[gridCounts[0]], 0);
                     mData[31] = (byte)cardCounts[0];
                     layerA = layerE;
                     GameActions.buildEntries();
                     layerE = layerA;
                     mShorts = shortTableC;
                     GameFlow.applyState(505);
                     return;
                  }

                  dialogMessage = getStringAt(183);
                  return;
               }
            } else if (isKeyHeld('\u1000')) {
               // Back clears all four side flags set above.
               isBrief = false;
               isFirst = false;
               isSecond = false;
               hasCharm = false;
               GameFlow.applyState(500);
               return;
            }
            break;
         case 505:
         case 753:
            if (isKeyHeld(16)) {
               // Action list of a side: five entries in mode 7 with isBrief set, four otherwise.
               activeIndex = GameScreens.wrapIndex(++activeIndex, gameMode2 == 7 && isBrief ? 5 : 4);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, gameMode2 == 7 && isBrief ? 5 : 4);
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               // Entry 4 sets isSpecialMode and opens the confirm menu 514; the others open 114.
               // menuChoice is set and hitCount reset first.
               menuChoice = activeIndex;
               hitCount = 0;
               if (activeIndex == 4) {
                  isSpecialMode = true;
                  GameFlow.applyState(514);
               } else {
                  GameFlow.applyState(114);
               }

               return;
            }

            if (isKeyHeld('\u1000')) {
               // Back clears the side flags and isSpecialMode and returns to 752 from 753 or to 504
               // from 505.
               isBrief = false;
               isFirst = false;
               isSecond = false;
               hasCharm = false;
               isSpecialMode = false;
               if (screen == 753) {
                  GameFlow.applyState(752);
               } else {
                  GameFlow.applyState(504);
               }

               return;
            }
            break;
         case 506:
            if (isKeyHeld(16)) {
               activeIndex = GameScreens.wrapIndex(++activeIndex, 3);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, 3);
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               // Option 0 sets switchPending and level 0 and makes the player's card the second
               // selection before 103; option 1 does the same for both slots and loads slot 0
               // before 301.
               if (activeIndex == 0) {
                  switchPending = true;
                  level = 0;
                  gridCounts[1] = bShorts[eShort];
                  GameFlow.applyState(103);
                  return;
               }

               if (activeIndex == 1) {
                  switchPending = true;
                  level = 0;
                  GameRenderer.loadSpecies(0, bShorts[eShort], 0);
                  gridCounts[0] = gridCounts[1] = bShorts[eShort];
                  GameFlow.applyState(301);
                  return;
               }

               if (activeIndex == 2) {
                  GameFlow.applyState(507);
                  scrollOffset2 = 0;
                  return;
               }
               break;
            }

            if (isKeyHeld('\u1000')) {
               // Back restores gameMode2 6 and level -1 before returning to 500.
               switchPending = false;
               gameMode2 = 6;
               level = -1;
               GameFlow.applyState(500);
               return;
            }
            break;
         case 507:
            // Uses the same filled count as screen 500; every key except back needs at least one
            // filled slot.
            filledCount = 0;

            for(int i = 0; i < 10; ++i) {
               if (amBytes[i * 12 + 2] != -1) {
                  ++filledCount;
               }
            }

            if (isKeyHeld('\u2100') && filledCount != 0) {
               // Price of slot activeIndex: the short read at byte 9 unless it is -1, then the one
               // read at byte 3.
               if (GameRenderer.readShortBE(amBytes, 12 * activeIndex + 9) == -1) {
                  damageScale = GameRenderer.readShortBE(amBytes, 12 * activeIndex + 3);
               } else {
                  damageScale = GameRenderer.readShortBE(amBytes, 12 * activeIndex + 9);
               }

               selectedCardIndex = activeIndex;
               lifeCount = amBytes[12 * activeIndex + 11];
               cardName = getStringAt(502 + lifeCount);
               selectedCardValue = damageScale;
               // Bytes 5 and 6 form a 16-bit value with the high byte first, minus 1, as the label
               // index; bytes 1 and 2 give 257.
               cardDescription = GameActions.getItemLabel(((amBytes[12 * activeIndex + 5] << 8 & '\uff00') | amBytes[12 * activeIndex + 6] & 255) - 1);
               // Byte 1 equal to -1 means the slot has no card, and the id is -1.
               if (amBytes[12 * activeIndex + 1] == -1) {
                  selectedCardId = -1;
               } else {
                  selectedCardId = GameRenderer.readShortBE(amBytes, 12 * activeIndex);
               }

               GameRenderer.loadSpecies(0, selectedCardId, 0);
               GameFlow.applyState(515);
               return;
            }

            if (isKeyHeld(16) && filledCount != 0) {
               // With more than five filled, the window follows the cursor and returns to the top
               // when the cursor wraps from the last slot; with five or fewer it stays at 0.
               if (filledCount > 5) {
                  if (activeIndex == scrollOffset2 + 5 - 1) {
                     ++scrollOffset2;
                  }

                  if (activeIndex == filledCount - 1) {
                     scrollOffset2 = 0;
                  }
               } else {
                  scrollOffset2 = 0;
               }

               activeIndex = GameScreens.wrapIndex(++activeIndex, filledCount);
               changed = true;
               return;
            }

            if (isKeyHeld(1) && filledCount != 0) {
               if (filledCount > 5) {
                  if (activeIndex == 0) {
                     scrollOffset2 = filledCount - 5;
                  } else if (activeIndex == scrollOffset2) {
                     --scrollOffset2;
                  }
               } else {
                  scrollOffset2 = 0;
               }

               activeIndex = GameScreens.wrapIndex(--activeIndex, filledCount);
               changed = true;
               return;
            }

            if (isKeyHeld('\u0800') && filledCount != 0) {
               errorMessage = getStringAt(252);
               return;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(506);
               return;
            }
            break;
         case 508:
            if (isKeyHeld('\u2100')) {
               // In mode 7 with isShown on, progress is synced and notice string 1016 set. The
               // notice is dropped when the history entry for the last round, 5 bytes per round
               // read at offset 1, equals byte 22; hFlag 3 reads offset 11.
               if (gameMode2 == 7 && isShown) {
                  GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
                  cameraLocked = true;
                  dialogMessage = getStringAt(1016);
                  if (historyBytes != null && hFlag > 0 && GameRenderer.readShortBE(historyBytes, 5 * (hFlag - 1) + 1) == (mData[22] & 255)) {
                     cameraLocked = false;
                     dialogMessage = null;
                  }
               }

               GameFlow.applyState(500);
               return;
            }
            break;
         case 509:
            // Each press consumes the lowest pending entry; in mode 6 its amount is added to
            // eSIndex, capped at 65000.
            if (isKeyHeld('\u2100')) {
               // Bonus amounts for the first three awards.
               int[] scores = new int[]{400, 200, 500, 0, 0, 0, 0, 0};

               for(int i = 0; i < keyPressed.length; ++i) {
                  if (keyPressed[i]) {
                     keyPressed[i] = false;
                     if (gameMode2 == 6 && gameMode2 == 6 && (eSIndex += scores[i]) >= 65000) {
                        eSIndex = 65000;
                     }
                     break;
                  }
               }
            }

            // While any entry remains pending, the screen waits for the next press.
            for(int i = 0; i < keyPressed.length; ++i) {
               if (keyPressed[i]) {
                  return;
               }
            }

            // With none left, mode 6 ends at 511 for a game without isFilled where the player is
            // in playerCards[10] or [11], or when eSIndex is negative; mode 7 ends at round
            // 19.
            if ((!isFilled && (playerCards[10] == eShort || playerCards[11] == eShort) || eSIndex < 0) && gameMode2 == 6 || gameMode2 == 7 && hFlag == 19) {
               GameFlow.applyState(511);
               return;
            }

            // Otherwise mode 6 picks codes on 510, and mode 7 starts the next round at 364.
            if (gameMode2 == 6) {
               GameActions.selectStartingCodes();
               GameFlow.applyState(510);
               return;
            }

            GameActions.shuffleKeys();
            GameActions.resetTempFlags();
            ++hFlag;
            ++mData[24];
            GameFlow.applyState(364);
            return;
         case 510:
            // Applies the chosen codes and deals. It then uses defaultTable with isFilled or
            // akBytes without it, syncs when isShown is on, and opens 508.
            if (isKeyHeld('\u2100')) {
               GameActions.swapSelectedCodes();
               gridCounts[0] = bShorts[eShort];
               GameActions.dealNewGame();
               if (isFilled) {
                  alBytes = defaultTable;
               } else {
                  alBytes = akBytes;
               }

               if (isShown) {
                  GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
               }

               GameFlow.applyState(508);
               return;
            }
            break;
         case 511:
            if (isKeyHeld('\u2100')) {
               GameFlow.applyState(101);
               return;
            }
            break;
         case 512:
            if (isKeyHeld('\u2100')) {
               GameFlow.applyState(356);
               return;
            }
            break;
         case 513:
         case 755:
            // Two entries: 0 loads gridCounts[0] and opens 503, 1 opens 305.
            if (isKeyHeld(16)) {
               activeIndex = GameScreens.wrapIndex(++activeIndex, 2);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, 2);
               changed = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (activeIndex == 0) {
                  GameRenderer.loadSpecies(0, gridCounts[0], 0);
                  GameFlow.applyState(503);
                  return;
               }

               if (activeIndex == 1) {
                  GameFlow.applyState(305);
                  return;
               }
            } else if (isKeyHeld('\u1000')) {
               switchPending = false;
               level = -1;
               if (gameMode2 == 8) {
                  gameMode2 = 8;
                  GameFlow.applyState(752);
               } else {
                  gameMode2 = 6;
                  GameFlow.applyState(500);
               }

               return;
            }
            break;
         case 514:
            if (isKeyHeld(16)) {
               activeIndex = GameScreens.wrapIndex(++activeIndex, 3);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               activeIndex = GameScreens.wrapIndex(--activeIndex, 3);
               changed = true;
               return;
            }

            // Back returns to 505 with animPhase and activeIndex at 0.
            if (isKeyHeld('\u1000')) {
               animPhase = 0;
               activeIndex = 0;
               GameFlow.applyState(505);
               return;
            }

            // Confirm sets one of isBonus..boostC and menuChoice to 100 + option. For option 1
            // without a selectedCard, it first loads slot 0 from the pointList pair at 2 *
            // cardSelection.
            if (isKeyHeld('\u2100')) {
               if (activeIndex == 0) {
                  isBonus = true;
               } else if (activeIndex == 1) {
                  isFinal = true;
               } else if (activeIndex == 2) {
                  isGhost = true;
               }

               menuChoice = 100 + activeIndex;
               if (activeIndex == 1 && selectedCard == -1) {
                  loadItem(0, pointList[cardSelection << 1], pointList[(cardSelection << 1) + 1]);
               }

               GameFlow.applyState(114);
               return;
            }
            break;
         case 515:
            // Steps the digit of the price selected by priceStep.
            if (isKeyHeld(1)) {
               // With u = powerOfTen(10, 2 - priceStep) and v = powerOfTen(10, 3 - priceStep),
               // mask 1 adds u unless damageScale % v is already at least 9 * u; then it subtracts
               // 9 * u instead, so the place cycles without carrying. With u 10 and v 100, 195
               // becomes 105.
               if (damageScale % GameRenderer.powerOfTen(10, 3 - priceStep) >= 9 * GameRenderer.powerOfTen(10, 2 - priceStep)) {
                  damageScale -= 9 * GameRenderer.powerOfTen(10, 2 - priceStep);
               } else {
                  damageScale += 1 * GameRenderer.powerOfTen(10, 2 - priceStep);
               }
            } else if (isKeyHeld(16)) {
               // Mask 16 works the other way: below one unit it adds 9 * u, so 105 becomes 195 in
               // the same case; otherwise it subtracts u.
               if (damageScale % GameRenderer.powerOfTen(10, 3 - priceStep) < 1 * GameRenderer.powerOfTen(10, 2 - priceStep)) {
                  damageScale += 9 * GameRenderer.powerOfTen(10, 2 - priceStep);
               } else {
                  damageScale -= 1 * GameRenderer.powerOfTen(10, 2 - priceStep);
               }
            }

            // Masks 64 and 4 select which of the three places changes.
            priceStep = (byte)stepValue(64, 4, priceStep, 3, true);
            // Confirm only sets a confirmation message: string 258 when coming from the slot list
            // 507, 1082 otherwise.
            if (isKeyHeld('\u2100')) {
               if (currentScreen == 507) {
                  errorMessage = getStringAt(258);
               } else {
                  errorMessage = getStringAt(1082);
               }
            }

            // Back disables confirmation and returns to currentScreen.
            if (isKeyHeld('\u1000')) {
               confirmEnabled = false;
               selectedCardIndex = activeIndex;
               GameFlow.applyState(currentScreen);
               return;
            }
            break;
         case 621:
            // Sets gameMode 6 and stores the choice in BattleEngine; choice 0 gives sideMode 2 and
            // any other choice 1.
            if (isKeyHeld('\u2100')) {
               gameMode = 6;
               BattleEngine.selectedFile = activeIndex;
               if (activeIndex == 0) {
                  BattleEngine.sideMode = 2;
               } else {
                  BattleEngine.sideMode = 1;
               }

               GameFlow.applyState(103);
               return;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(131);
               return;
            }
            break;
         case 752:
            // Option 0 advances the stage. With d the quotient of the two atTable entries
            // for formationType, the limit is L = (d - 1) * 2.
            if (isKeyHeld('\u2100')) {
               if (activeIndex == 0) {
                  ++dYIndex;
                  // Stage L + 1 builds entries with stepLimit d and opens 114. From stage L + 9
                  // on, the slot is stored and the run ends at 113; other stages enter stage type
                  // 7. With entries 12 and 3, d is 4 and L is 6, so stage 7 builds entries and
                  // stage 15 ends the run.
                  if (dYIndex == (atTable[2 * formationType] / atTable[2 * formationType + 1] - 1 << 1) + 1) {
                     gridCounts[0] = eaIndex;
                     stepLimit = atTable[2 * formationType] / atTable[2 * formationType + 1];
                     GameActions.buildEntries();
                     menuChoice = 0;
                     GameFlow.applyState(114);
                  } else if (dYIndex >= (atTable[formationType << 1] / atTable[(formationType << 1) + 1] - 1 << 1) + 9) {
                     GameFlow.applyState(113);
                     gridCounts[0] = eaIndex;
                     GameActions.storeSelectedSlot();
                  } else {
                     GameActions.enterStage(7, dYIndex);
                     GameScreens.randomizeSettings();
                     GameFlow.applyState(104);
                  }
               } else if (activeIndex == 1) {
                  GameFlow.applyState(754);
               } else if (activeIndex == 2) {
                  gridCounts[0] = activeCards[eaIndex];
                  GameFlow.applyState(513);
               } else if (activeIndex == 3) {
                  gridCounts[0] = eaIndex;
                  stepLimit = atTable[2 * formationType] / atTable[2 * formationType + 1];
                  GameActions.buildEntries();
                  GameFlow.applyState(753);
               } else if (activeIndex == 4) {
                  GameFlow.applyState(502);
               }
            } else if (isKeyHeld('\u1000') && !deleteMode) {
               errorMessage = getStringAt(250);
            }

            // The index is stepped after the keys are handled on every call, so a confirm acts on
            // the entry shown before this call's movement.
            activeIndex = stepValue(1, 16, activeIndex, 5, true);
            return;
         case 754: {
            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(752);
            }

            // Same limit L as screen 752.
            int stageLimit = atTable[formationType << 1] / atTable[(formationType << 1) + 1] - 1 << 1;
            // Up to L, formationType 2 allows a two-way choice with masks 64 and 4.
            if (dYIndex <= stageLimit && formationType == 2) {
               activeIndex = stepValue(64, 4, activeIndex, 2, true);
            }

            // Past L, six options use masks 1 and 16. tuning has 3 values for the next three
            // stages, then one more per stage up to 7: with L 6, stage 11 allows 5.
            if (dYIndex > stageLimit) {
               activeIndex = stepValue(1, 16, activeIndex, 6, true);
               if (dYIndex <= stageLimit + 3) {
                  tuning = (byte)stepValue(64, 4, tuning, 3, true);
               }
            }

            if (dYIndex >= stageLimit + 4) {
               tuning = (byte)stepValue(64, 4, tuning, dYIndex >= stageLimit + 7 ? 7 : dYIndex - stageLimit, true);
            }
            break;
         }
         case 1101:
         case 1102:
            // Two-entry menus; the scroll check never fires with only two entries.
            if (isKeyHeld(16)) {
               if ((activeIndex = GameScreens.wrapIndex(++activeIndex, 2)) >= 6) {
                  ++scrollOffset2;
               }

               GameScreens.syncSelection();
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (activeIndex == scrollOffset2 && scrollOffset2 > 0) {
                  --scrollOffset2;
               }

               activeIndex = GameScreens.wrapIndex(--activeIndex, 2);
               GameScreens.syncSelection();
               changed = true;
               return;
            }

            // On 1102, option 0 sets gameMode 13, mode 7 and lastAction 10, and option 1 mode 6
            // and lastAction 9. On 1101, option 0 sets mode 8 and lastAction 11, and option 1 mode
            // 1, lastAction 1 and saveEnabled. All go to 110, and only the last leaves isDone
            // and isWon unchanged.
            if (isKeyHeld('\u2100')) {
               confirmFlag = false;
               redrawAll = false;
               inputReset = true;
               gameMode = 0;
               dYIndex = 0;
               if (screen == 1102) {
                  if (activeIndex == 0) {
                     gameMode = 13;
                     gameMode2 = 7;
                     lastAction = 10;
                     isDone = false;
                     isWon = false;
                  } else if (activeIndex == 1) {
                     gameMode2 = 6;
                     lastAction = 9;
                     isDone = false;
                     isWon = false;
                  }
               } else if (activeIndex == 0) {
                  dYIndex = 0;
                  gameMode2 = 8;
                  lastAction = 11;
                  isDone = false;
                  isWon = false;
               } else if (activeIndex == 1) {
                  lastSoundId = 0;
                  gameMode2 = 1;
                  lastAction = 1;
                  saveEnabled = true;
                  modeSubtype = 0;
               }

               GameFlow.applyState(110);
               return;
            }

            // Back goes to 137 from 1102 and to 101 from 1101.
            if (isKeyHeld('\u1000')) {
               if (screen == 1102) {
                  GameFlow.applyState(137);
               } else {
                  GameFlow.applyState(101);
               }

               return;
            }
            break;
         default:
            break;
      }

   }

}
