/*
 * Routes key input for the game's menu screens and its in-game hub. handleScreen gets the current
 * screen id, tests held-key masks with isKeyHeld, updates static fields of this class and picks
 * the next screen through GameFlow.applyState. Almost all shared state lives in these static
 * fields, which the renderer and GameActions also read. Several branches assign fields after
 * calling applyState, so those values are set when handleScreen returns, not at the moment of the
 * call. Menus use menuIndex with a scrollOffset window, record editing works on the byte arrays
 * currentRecord and editRecord, and progress goes through GameActions.syncRecordStore under
 * "cl_sav" followed by lastAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameState2 extends Canvas implements Runnable {
   public static int frameCount;
   public static long elapsedTime = 0L;
   public static long startTime;
   public static int frameDelay = 20;
   public static boolean firstRun = true;
   public static long elapsedTotal = 0L;
   /**
    * When false, screen 101 steps over menu entry 4 in both directions.
    */
   public static boolean extraMenuEnabled = true;
   /**
    * Read by screen 145: while it is below 3, a random rule choice always resolves to rule 0.
    */
   public static int playCount = 0;
   public static Actor currentMenu;
   public static final byte[] menuOrder = {4, 9, 5, 6, 7, 8, 2, 1, 11, 12, 13, 14, 15};
   public static int[] soundTable;
   public static short[][] tileMap;
   /**
    * gridRow, gridColumn, groupStart and groupRow address the gridIds grid on screen 351. Columns
    * move in groups of six starting at groupStart, bounded by gridMin and gridMax, for example
    * 32..79 or the eight columns from 32 + 8 * selectedMode.
    */
   public static int gridRow;
   public static int gridColumn;
   public static int groupStart;
   public static int groupRow;
   public static int gridMin;
   public static int gridMax;
   /**
    * Holds a row and column pair for each cursor: entry 2n is gridRow and entry 2n + 1 is
    * gridColumn for activeCursor n, written when screen 351 commits a cell.
    */
   public static int[] cursorPositions;
   public static boolean switchPending;
   public static boolean newGameFlag;
   public static int viewIndex;
   /**
    * Records which entry opened screen 129. Screen 137 sets 0 for its option 1 and 1 for its
    * option 2, and screen 1101 sets 0. Screen 129 derives gameMode and lastAction from it, and a
    * value of 9 sends its back key to 101.
    */
   private static int lastSoundId;
   /**
    * First visible row of the list on the current screen; the window size depends on the screen,
    * for example five rows on 101 and 507 and three on 141.
    */
   public static int scrollOffset;
   public static Image backgroundImage;
   public static Actor nextScene;
   public static Image[] effectImages;
   public static Image[] hudImages;
   /**
    * Compared with 502, 507, 512 and 106 to choose where a screen goes next; screen 515 returns to
    * it directly.
    */
   public static int previousScreen;
   /**
    * Filled together with savedScroll when an option is opened from screen 101.
    */
   public static int savedMenuIndex;
   public static int savedScroll;
   /**
    * Set to 101, 129 or 120 as a screen is used, and read by 102 and 145 to choose both the
    * confirming mask and the destination; a value of 200 also sends 145 to state 201.
    */
   public static int returnScreen;
   /**
    * Passed to GameRenderer.removeEntry on screen 353 and set to -1 when screen 368 is abandoned.
    */
   static int exitCode;
   public static final int[] layoutTable;
   public static int layoutX;
   public static int layoutY;
   public static int layoutWidth;
   public static int layoutHeight;
   /**
    * Indexed by selectedRow on screen 143; the detail list there has 14 minus that entry as its
    * bound.
    */
   public static byte[] pageItemOffsets;
   public static int soundEffectId;
   /**
    * Kept within 1 to 7 by screen 119 and reset to 4 whenever 119 or 121 is opened from a menu.
    */
   public static int speedLevel;
   public static int cellX;
   public static int cellY;
   public static int cellWidth;
   public static int cellHeight;
   public static int cellGap;
   static int clipLeft;
   static int clipRight;
   public static int maxPages;
   protected static String statusText;
   /**
    * Reset to 0 when screen 500 starts a stage. While it stays in 0..319, option 0 of screen 500
    * ignores movement and confirmation in modes 6 and 7.
    */
   public static int transitionTimer;
   public static int offsetX;
   public static int offsetY;
   public static int offsetStep;
   /**
    * Number of entries on screen 141: 3 at stage 0, 5 on every fifth stage and 4 otherwise.
    */
   private static int stageMenuSize;
   public static int fadeSteps;
   public static int listTop;
   public static boolean saveNoticeShown;
   /**
    * Logical index of the highlighted entry, reused by every screen, so each screen reads whatever
    * value the previous one left unless a route resets it.
    */
   public static int menuIndex;
   /**
    * Row position used only by screen 101. It is kept apart from menuIndex because menuIndex can
    * jump over hidden options while this cursor moves one row at a time.
    */
   private static int menuCursor;
   public static int confirmScroll;
   /**
    * Index into timeLimits; the chosen entry times 60000 becomes timeLimitMs.
    */
   public static int timeLimitIndex;
   public static int activeCursor;
   /**
    * Entries 0 and 1 are loaded into renderer slots 0 and 1 through loadSpecies in most branches;
    * -1 in entry 1 makes screen 500 resolve a stage without a second slot.
    */
   public static int[] selectedIds;
   public static int historyIndex;
   public static StringBuffer textBuffer;
   public static boolean pressedFlag;
   static boolean quickPlay;
   public static int acceptSetting;
   public static int cancelSetting;
   public static int paletteChoice;
   public static int[] slotLimitsA;
   public static int[] slotLimitsB;
   public static int[] slotLimitsC;
   public static boolean inGameMenu;
   public static int helpPage;
   public static boolean needsRepaint;
   private static int menuSize;
   public static int[] modeOptions;
   public static long sessionStartTime;
   public static int buttonState;
   static byte[][] cardData;
   static int ruleSetting;
   static int bonusSetting;
   static int boardSetting;
   static boolean randomBoard;
   static int turnSetting;
   static int styleSetting;
   public static boolean soundOption;
   public static boolean vibrateOption;
   public static boolean hintOption;
   public static int gameType;
   public static int[] cardCounts;
   public static byte[] ptRecord;
   public static byte[] ftRecord;
   static String[] labelArray;
   public static int changedStat;
   public static int choiceStage;
   /**
    * Record being built or edited. Bytes 0..20 are the values edited on screen 356, 21 a flag
    * mask, 22 and 23 ids, 24 a counter raised each round, 25..29 appearance choices, 30 a choice
    * index and 31 a count. The entered name follows from byte 32.
    */
   public static byte[] currentRecord;
   /**
    * Working copy of currentRecord bytes 0..20 while screen 356 runs; it is written back only when
    * 8192 is held.
    */
   public static byte[] editRecord;
   public static int editCodeA;
   public static int editCodeB;
   /**
    * Point budget of screen 356. Raising a value moves one point from freePoints to spentPoints
    * and lowering moves it back, so their sum stays fixed during an edit.
    */
   public static int freePoints;
   public static int spentPoints;
   /**
    * First visible row of the twelve-row list on screen 356.
    */
   public static int editScroll;
   public static String enteredName;
   public static String labelText;
   public static byte[] tempBuffer;
   public static int recordKind;
   public static int[] choiceIds;
   public static boolean recordChanged;
   public static int[] pointList;
   public static int selectedCard;
   /**
    * Entry 2 is compared with lastScore to set newRecordFlag, and all three entries are cleared
    * when a mode 7 stage starts.
    */
   public static int[] scoreBuffer;
   public static boolean newRecordFlag;
   public static int lastScore;
   public static boolean blinkOn;
   public static byte[] tfRecord;
   public static StringBuffer inputBuffer;
   public static int cursorPos;
   public static String confirmMessage;
   public static boolean confirmEnabled;
   public static String errorMessage;
   public static boolean autoPlay;
   public static int cycleCount;
   /**
    * Each entry is multiplied by 60 * 1000 to give timeLimitMs.
    */
   public static byte[] timeLimits;
   public static int timeLimitMs;
   public static boolean canAccept;
   public static boolean canCancel;
   public static byte[][] cardTiles;
   public static byte[] frameTable;
   public static short[] shortTableA;
   public static short[] shortTableB;
   public static short[] shortTableC;
   /**
    * Points at one side's id array (playerIds, secondIds, thirdIds or fourthIds) while that side
    * is handled; screen 102 fills its first pageSize entries with -1.
    */
   public static short[] activeCards;
   public static byte[][] statTable;
   /**
    * The layer buildEntries works on. Screen 504 swaps one of layerA..layerD in before the call
    * and copies activeLayer back afterwards.
    */
   public static short[][][] activeLayer;
   public static short[][][] layerA;
   public static short[][][] layerB;
   public static short[][][] layerC;
   public static short[][][] layerD;
   /**
    * Stage counter starting at 1 on screens 141, 500 and 752; activeTable keeps a byte pair per
    * stage at offset 2 * (stageIndex - 1).
    */
   public static int stageIndex;
   public static int menuChoice;
   public static int activeIndex;
   public static int activeBase;
   public static boolean fastMode;
   public static boolean flagOneDone;
   public static boolean flagTwoDone;
   public static boolean flagThreeDone;
   /**
    * Number of activeCards entries screen 102 clears, set to 121 or 32 by the mode screens.
    */
   public static int pageSize;
   public static int gameMode;
   public static int level;
   public static boolean detailView;
   public static boolean altView;
   public static boolean altViewAvailable;
   public static boolean saveSucceeded;
   public static boolean resumeAllowed;
   public static boolean resumeFlag;
   public static int selectedRow;
   public static int modeSubtype;
   public static int selectedMode;
   public static int editMode;
   public static int lastAction;
   public static boolean needsRefresh;
   public static int alternateCard;
   public static int alternatePage;
   public static boolean inputReset;
   public static boolean previewFlag;
   public static byte[] playerCards;
   public static int rowOffset;
   public static int cardSelection;
   public static boolean keepState;
   public static boolean forceRedraw;
   public static boolean cheatFlag;
   static boolean insertDone;
   public static String playerNameA;
   public static String playerNameB;
   public static byte[][] cardTilesA;
   public static byte[][] cardTilesB;
   public static byte[][] cardTilesC;
   public static byte[][] cardTilesD;
   public static boolean hasBonus;
   public static boolean hasRelic;
   public static boolean hasShield;
   public static boolean hasCharm;
   /**
    * Set when entry 4 of screen 505 opens the confirm menu and cleared when 505 is left with back.
    */
   private static boolean confirmMode;
   public static boolean boostA;
   public static boolean boostB;
   public static boolean boostC;
   public static int priceValue;
   /**
    * Which of the three decimal places of priceValue screen 515 changes, from 0 to 2.
    */
   public static byte priceStep;
   public static int selectedCardIndex;
   public static int entryCategory;
   public static String cardName;
   public static String cardDescription;
   public static int originalPrice;
   public static int selectedCardId;
   public static final byte[] defaultTable;

   // Handles key input for the menu screen with the given id.
   public static void handleScreen(int screen) {
      // Each case tests isKeyHeld masks and either returns after acting or breaks; an id without a
      // case reaches default and does nothing.
      switch(screen) {
         case 15:
            if (isKeyHeld('\u2100')) {
               autoPlay = menuIndex == 0;
               GameFlow.applyState(101);
               return;
            }
            break;
         case 101:
            // Set before any key test, so screens 102 and 145 see 101 as their origin.
            returnScreen = 101;
            // Mask 16 moves down. menuCursor counts rows and scrolls a five-row window, while
            // menuIndex counts options, stops at 8 and steps over hidden ones.
            if (isKeyHeld(16)) {
               needsRepaint = true;
               // At the last visible row the window scrolls. On the final window both indexes are
               // set to -1, so the increments below bring them to 0 and the list restarts at the
               // top.
               if (menuCursor == scrollOffset + 5 - 1) {
                  if (scrollOffset == menuSize - 5) {
                     scrollOffset = 0;
                     menuIndex = -1;
                     menuCursor = -1;
                  } else {
                     ++scrollOffset;
                  }
               }

               if (menuCursor < menuSize - 1) {
                  menuCursor = GameScreens.wrapIndex(++menuCursor, menuSize);
               }

               if (menuIndex < 8) {
                  ++menuIndex;
               }

               // Option 4 depends on extraMenuEnabled and option 3 on Dialog.isActive(); when
               // hidden, the index steps past them.
               if (!extraMenuEnabled && menuIndex == 4) {
                  ++menuIndex;
               }

               if (!Dialog.isActive() && menuIndex == 3) {
                  ++menuIndex;
               }

               GameScreens.syncSelection();
               return;
            } else {
               if (isKeyHeld(1)) {
                  needsRepaint = true;
                  // Moving up from the top row of the first window jumps to the last window.
                  // menuIndex starts at menuSize plus one for each hidden option and menuCursor at
                  // menuSize; the decrements below then leave both on the last entry. With
                  // menuSize 7 and both options hidden, menuIndex goes from 9 to 8.
                  if (menuCursor == scrollOffset) {
                     if (scrollOffset == 0) {
                        scrollOffset = menuSize - 5;
                        menuIndex = menuSize;
                        if (!Dialog.isActive() || !extraMenuEnabled) {
                           if (!extraMenuEnabled) {
                              ++menuIndex;
                           }

                           if (!Dialog.isActive()) {
                              ++menuIndex;
                           }
                        }

                        menuCursor = menuSize;
                     } else {
                        --scrollOffset;
                     }
                  }

                  if (menuCursor > 0) {
                     menuCursor = GameScreens.wrapIndex(--menuCursor, menuSize);
                  }

                  if (menuIndex > 0) {
                     --menuIndex;
                  }

                  if (!Dialog.isActive() && menuIndex == 3) {
                     --menuIndex;
                  }

                  if (!extraMenuEnabled && menuIndex == 4) {
                     --menuIndex;
                  }

                  GameScreens.syncSelection();
                  return;
               }

               if (isKeyHeld('\u2100')) {
                  savedMenuIndex = menuIndex;
                  savedScroll = scrollOffset;
                  pressedFlag = false;
                  inputReset = true;
                  quickPlay = false;
                  if (menuIndex != 1) {
                     gameType = 0;
                  }

                  // Options 0 and 1 both open screen 103 with gameMode 0. Only option 0 sets
                  // newGameFlag, and option 1 keeps the existing gameType.
                  if (menuIndex == 0) {
                     newGameFlag = true;
                     GameFlow.applyState(103);
                     gameMode = 0;
                     return;
                  }

                  if (menuIndex == 1) {
                     GameFlow.applyState(103);
                     gameMode = 0;
                     return;
                  }

                  if (menuIndex == 2) {
                     GameFlow.applyState(1101);
                     return;
                  }

                  // Option 3 stops sound, requests a garbage collection and waits 30 ms before
                  // state 132 and the dialog with string 687. Any exception there is only printed.
                  if (menuIndex == 3) {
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

                  // Option 4 sets gameMode 5, lastAction 8 and pageSize 121 before state 140.
                  if (menuIndex == 4) {
                     gameMode = 5;
                     lastAction = 8;
                     pageSize = 121;
                     GameFlow.applyState(140);
                     return;
                  }

                  // Option 6 moves to state 300 and sets switchPending after the call.
                  if (menuIndex == 6) {
                     GameFlow.applyState(300);
                     switchPending = true;
                     return;
                  }

                  if (menuIndex == 5) {
                     GameFlow.applyState(137);
                     return;
                  }

                  if (menuIndex == 7) {
                     GameFlow.applyState(120);
                     return;
                  }

                  if (menuIndex == 8) {
                     helpPage = 1;
                     GameFlow.applyState(124);
                     return;
                  }
               }
            }
            break;
         case 102:
            if (returnScreen != 120 && isKeyHeld('\u2100') || returnScreen == 120 && isKeyHeld('\u1000')) {
               // Except in gameMode 5, the record is synced and random choices are resolved:
               // styleSetting 4 becomes a value from randomRange(0, 3) and bonusSetting 2 one from
               // randomRange(0, 1).
               if (screen == 102 && gameMode != 5) {
                  GameActions.syncSaveRecord(true);
                  if (styleSetting == 4) {
                     styleSetting = GameRenderer.randomRange(0, 3);
                  }

                  if (bonusSetting == 2) {
                     bonusSetting = GameRenderer.randomRange(0, 1);
                  }
               }

               // When opened from 120, the screen only sets fadeSteps 6, returns there and syncs
               // again; the routing below is skipped.
               if (returnScreen == 120) {
                  fadeSteps = 6;
                  GameFlow.applyState(returnScreen);
                  GameActions.syncSaveRecord(true);
                  return;
               }

               // Next screen: 145 for gameMode 0, 367 for gameType 13 in mode 7, an immediate
               // setup when lastAction is 3 or 5 and resumeAllowed is set, and 103 otherwise.
               if (gameMode == 0) {
                  GameFlow.applyState(145);
               } else if (gameType == 13 && gameMode == 7) {
                  GameFlow.applyState(367);
               } else if ((lastAction == 3 || lastAction == 5) && resumeAllowed) {
                  // Clears the first pageSize entries of activeCards to -1. It then places 204 in
                  // one slot chosen by randomRange(0, pageSize - 1) and records that slot in
                  // activeIndex and selectedIds[0].
                  for(int slot = 0; slot < pageSize; ++slot) {
                     activeCards[slot] = -1;
                  }

                  int previousMode = lastAction;
                  activeIndex = GameRenderer.randomRange(0, pageSize - 1);
                  activeCards[activeIndex] = 204;
                  selectedIds[0] = activeIndex;
                  // lastAction 5 limits the grid to the eight columns of selectedMode, so
                  // selectedMode 2 gives 48..55; lastAction 3 spans 32..79.
                  if (lastAction == 5) {
                     gridMin = gridColumn = 32 + (selectedMode << 3);
                     gridMax = gridColumn + 7;
                  } else if (lastAction == 3) {
                     gridColumn = 32;
                     gridMin = 32;
                     gridMax = 79;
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

               // Repeated here so that gameMode 5, which skipped the block above, also leaves with
               // a concrete style.
               if (styleSetting == 4) {
                  styleSetting = GameRenderer.randomRange(0, 3);
               }

               // An entry of 5 gives 5 * 60 * 1000 = 300000.
               timeLimitMs = timeLimits[timeLimitIndex] * 60 * 1000;
               if (gameMode == 0) {
                  // In gameMode 0, a setting of 1 turns canAccept or canCancel off and any other
                  // value turns it on.
                  canAccept = acceptSetting != 1;
                  canCancel = cancelSetting != 1;
               }

               return;
            }

            // Back returns to 120 or 200 when the screen came from there; otherwise it goes to 104
            // in gameMode 0 or to returnScreen.
            if (isKeyHeld('\u1000')) {
               if (returnScreen == 120) {
                  GameFlow.applyState(returnScreen);
                  return;
               }

               if (returnScreen == 200) {
                  GameFlow.applyState(200);
                  return;
               }

               GameFlow.applyState(gameMode == 0 ? 104 : returnScreen);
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

            // Back sets fadeSteps 6 and returns to 502 when that was previousScreen, otherwise to
            // 120.
            if (isKeyHeld('\u1000')) {
               fadeSteps = 6;
               if (previousScreen == 502) {
                  GameFlow.applyState(502);
               } else {
                  GameFlow.applyState(120);
               }
            }

            // On 121, mask 130 toggles menuIndex between 0 and 1 and sets soundEffectId 187,
            // except that gameMode 7 pins it to 1 and gameMode 6 to 0.
            if (isKeyHeld(130) && screen == 121) {
               if (gameMode == 7) {
                  menuIndex = 1;
                  return;
               }

               if (gameMode == 6) {
                  menuIndex = 0;
                  return;
               }

               menuIndex = ++menuIndex % 2;
               soundEffectId = 187;
               return;
            }
            break;
         case 120: {
            // Only the last entries of the menu are shown in these modes.
            boolean limitedMenu = gameType == 2 || gameType == 6 || quickPlay;
            // The in-game menu passes 2 or 5 as the bound and the title menu 8; stepValue gets
            // these with masks 1 and 16.
            int maxIndex = inGameMenu ? (limitedMenu ? 2 : 5) : 8;
            int actualIndex = menuIndex = stepValue(1, 16, menuIndex, maxIndex, true);
            // With the limited menu, the acting index is shifted by 3 so the option numbers below
            // match the full list: menuIndex 2 acts as option 5.
            if (limitedMenu) {
               actualIndex += 3;
            }

            // Mask 68 flips the three toggles at options 0..2 and calls togglePause at option 3.
            if (isKeyHeld(68)) {
               if (actualIndex == 0) {
                  soundOption = !soundOption;
               } else if (actualIndex == 1) {
                  vibrateOption = !vibrateOption;
               } else if (actualIndex == 2) {
                  hintOption = !hintOption;
               } else if (actualIndex == 3) {
                  GameFlow.togglePause();
               }
            }

            if (isKeyHeld('\u2100')) {
               if (actualIndex > 3) {
                  GameActions.syncSaveRecord(true);
                  if (actualIndex < 4) {
                     GameFlow.applyState(inGameMenu ? 3 : 101);
                  } else if (actualIndex == 4) {
                     GameFlow.applyState(121);
                     speedLevel = 4;
                  } else if (actualIndex == 5) {
                     GameFlow.applyState(125);
                  } else if (actualIndex == 6) {
                     GameFlow.applyState(102);
                     returnScreen = 120;
                  } else if (actualIndex == 7) {
                     GameFlow.applyState(119);
                     speedLevel = 4;
                  }
               }
            }

            // Back syncs the record and goes to 3 from the in-game menu, or to 101 otherwise.
            if (isKeyHeld('\u1000')) {
               GameActions.syncSaveRecord(true);
               if (inGameMenu) {
                  GameFlow.applyState(3);
                  return;
               }

               GameFlow.applyState(101);
               if (firstRun) {
                  playSoundDefault(11);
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
               fadeSteps = 6;
               GameFlow.applyState(120);
               if (currentMenu != null) {
                  currentMenu.sprite.release();
                  currentMenu = null;
                  return;
               }
            }
            break;
         case 129:
            returnScreen = 129;
            // Screen 129 lists modeOptions; lastSoundId decides how menuIndex maps to gameMode,
            // lastAction and modeSubtype.
            menuIndex = stepValue(1, 16, menuIndex, modeOptions.length, true);
            if (isKeyHeld('\u2100')) {
               stageIndex = 0;
               // Group 0: gameMode 1 and lastAction = menuIndex + 1, with modeSubtype 1 only when
               // lastAction is 2.
               if (lastSoundId == 0) {
                  gameMode = 1;
                  if ((lastAction = menuIndex + 1) == 2) {
                     modeSubtype = 1;
                  } else {
                     modeSubtype = 0;
                  }
               } else if (lastSoundId == 1) {
                  modeSubtype = 0;
                  lastAction = menuIndex + 4;
                  gameMode = 2;
                  pageSize = 32;
                  rowOffset = 0;
                  if (lastAction != 5) {
                     GameActions.allocateBuffers();
                  }
               } else if (lastSoundId == 9) {
                  gameMode = 4;
                  lastAction = menuIndex + 6;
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
            // gameType 2 and opens 103.
            if (isKeyHeld('\u2100')) {
               GameRenderer.loadSpecies(1, 10, 1);
               if (menuIndex == 0) {
                  GameFlow.applyState(621);
                  return;
               } else {
                  gameType = 2;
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
               if (menuIndex == scrollOffset + 6 - 1) {
                  if (scrollOffset == 0) {
                     scrollOffset = 0;
                     menuIndex = -1;
                  } else {
                     ++scrollOffset;
                  }
               }

               if (menuIndex < 5) {
                  menuIndex = GameScreens.wrapIndex(++menuIndex, 6);
               }

               if (menuIndex == 5) {
                  menuIndex = 0;
               }

               GameScreens.syncSelection();
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (menuIndex > 0) {
                  if (menuIndex == scrollOffset && scrollOffset > 0) {
                     --scrollOffset;
                  }

                  menuIndex = GameScreens.wrapIndex(--menuIndex, 6);
               } else {
                  scrollOffset = 0;
                  menuIndex = 5;
               }

               if (menuIndex == 5) {
                  menuIndex = 4;
               }

               GameScreens.syncSelection();
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               quickPlay = false;
               pressedFlag = false;
               inputReset = true;
               gameType = 0;
               // Option 0 moves to 1102 without returning; the later tests then fail and the
               // branch ends at the break below.
               if (menuIndex == 0) {
                  GameFlow.applyState(1102);
               }

               if (menuIndex == 3) {
                  GameFlow.applyState(131);
                  return;
               }

               if (menuIndex == 1) {
                  lastSoundId = 0;
                  GameFlow.applyState(129);
                  return;
               }

               // Option 2 presets gameMode 2 and clears canAccept and canCancel before screen 129
               // builds the mode from lastSoundId 1.
               if (menuIndex == 2) {
                  stageIndex = 0;
                  gameMode = 2;
                  canAccept = false;
                  canCancel = false;
                  lastSoundId = 1;
                  GameFlow.applyState(129);
                  return;
               }

               // Option 4 sets quickPlay, gameMode 0, the first time limit and both flags, then
               // opens 103 directly.
               if (menuIndex == 4) {
                  quickPlay = true;
                  gameMode = 0;
                  timeLimitMs = timeLimits[0] * 60 * 1000;
                  canAccept = true;
                  canCancel = true;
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
            menuIndex = stepValue(1, 16, menuIndex, 5, true);
            if (isKeyHeld('\u2100')) {
               selectedMode = menuIndex;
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
            // Only three rows are visible, so scrollOffset takes size - 2 positions, for example
            // 0..2 when the size is 5.
            if (stageIndex == 0) {
               stageMenuSize = 3;
            } else if (stageIndex % 5 != 0) {
               stageMenuSize = 4;
            } else {
               stageMenuSize = 5;
            }

            if (isKeyHeld(16)) {
               // Moving down from the third visible row scrolls, and the modulo wraps the window
               // back to the top.
               if (menuIndex == scrollOffset + 2) {
                  scrollOffset = ++scrollOffset % (stageMenuSize - 3 + 1);
               }

               menuIndex = GameScreens.wrapIndex(++menuIndex, stageMenuSize);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (menuIndex == scrollOffset) {
                  // Adds the number of windows before the modulo, so moving up from 0 gives the
                  // last window instead of a negative value.
                  scrollOffset = (--scrollOffset + (stageMenuSize - 3 + 1)) % (stageMenuSize - 3 + 1);
               }

               menuIndex = GameScreens.wrapIndex(--menuIndex, stageMenuSize);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               quickPlay = false;
               pressedFlag = false;
               inputReset = true;
               // Option 0 advances the stage. After 121 it wraps, so 122 becomes 1, and cycleCount
               // rises, capped at 5.
               if (menuIndex == 0) {
                  if (++stageIndex > 121) {
                     stageIndex -= 121;
                     ++cycleCount;
                     if (cycleCount > 5) {
                        cycleCount = 5;
                     }
                  }

                  // The zero-based stage, one below stageIndex.
                  selectedIds[1] = stageIndex - 1;
                  inputReset = true;
                  GameScreens.randomizeSettings();
                  GameFlow.applyState(104);
                  return;
               }

               if (menuIndex == 1) {
                  GameFlow.applyState(142);
                  return;
               }

               // Option 3 stores the stage in the slot GameState.cursorSlot and loads both
               // renderer slots. The two cursor frames come from frameTable, which keeps two
               // entries per stage at 2 * (stageIndex - 1).
               if (menuIndex == 3) {
                  selectedIds[GameState.cursorSlot] = stageIndex - 1;
                  GameRenderer.loadSpecies(0, activeBase, 0);
                  GameRenderer.loadSpecies(1, activeCards[selectedIds[GameState.cursorSlot]], 0);
                  GameState.cursorSpriteA.frame = frameTable[2 * (stageIndex - 1)];
                  GameState.cursorSpriteB.frame = frameTable[2 * (stageIndex - 1) + 1];
                  GameRenderer.createIcons();
                  GameFlow.applyState(143);
                  return;
               }

               if (menuIndex == 4) {
                  GameFlow.applyState(103);
                  return;
               }

               // Option 2 continues to 400 only when playerNameA and playerNameB are both empty;
               // otherwise confirmMessage is set to string 1013 and the screen stays.
               if (menuIndex == 2) {
                  if (playerNameA.equals("") && playerNameB.equals("")) {
                     GameFlow.applyState(400);
                  } else {
                     confirmMessage = getStringAt(1013);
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
               ptRecord = accessRecord(false, ptRecord, "db_pt");
               ftRecord = accessRecord(false, ftRecord, "db_ft");
               tfRecord = accessRecord(false, tfRecord, "db_tf");
               GameFlow.applyState(101);
               return;
            }
            break;
         case 142:
            if (isKeyHeld(4)) {
               menuIndex = GameScreens.wrapIndex(++menuIndex, 25);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(64)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, 25);
               needsRepaint = true;
               return;
            }

            if (!isKeyHeld('\u2100') && isKeyHeld('\u1000')) {
               GameFlow.applyState(141);
               menuIndex = 0;
               scrollOffset = 0;
               return;
            }
            break;
         case 143:
            // Back does not return from the method, so the view keys below are still read in the
            // same call.
            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(141);
               scrollOffset = 0;
            }

            // Outside the detail view, mask 68 toggles altView when altViewAvailable is set.
            if (!detailView && altViewAvailable && isKeyHeld(68)) {
               altView = !altView;
            }

            // In the detail view, mask 4 steps selectedRow between two rows and also resets
            // listTop and menuIndex, so the list restarts whenever the row changes.
            if (detailView) {
               selectedRow = stepValue(4, 4, selectedRow, 2, true);
               if (isKeyHeld(4)) {
                  listTop = 0;
                  menuIndex = 0;
               }

               menuIndex = stepValue(1, 16, menuIndex, 14 - pageItemOffsets[selectedRow], true);
               return;
            }
            break;
         case 145:
            // Row 0 steps boardSetting over 7 values, row 1 ruleSetting over 4 and row 2
            // turnSetting over 2, each through masks 64 and 4.
            if ((menuIndex = stepValue(1, 16, menuIndex, 3, true)) == 0) {
               boardSetting = stepValue(64, 4, boardSetting, 7, false);
            } else if (menuIndex == 1) {
               ruleSetting = stepValue(64, 4, ruleSetting, 4, true);
            } else if (menuIndex == 2) {
               turnSetting = stepValue(64, 4, turnSetting, 2, false);
            }

            if (isKeyHeld('\u2100')) {
               // ruleSetting 3 is resolved on confirm. Before three plays it becomes 0; afterwards
               // a roll from randomRange(0, 9) of 1 gives 1, a roll of 5 gives 2 and any other
               // roll 0.
               if (ruleSetting == 3) {
                  int randomRule;
                  if (playCount >= 3) {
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

                  ruleSetting = randomRule;
               }

               // When opened from 200, board 6 stands for a random board: randomBoard records this
               // and boardSetting becomes a value from randomRange(0, 5) before 201.
               if (returnScreen == 200) {
                  randomBoard = boardSetting == 6;
                  if (boardSetting == 6) {
                     boardSetting = GameRenderer.randomRange(0, 5);
                  }

                  GameFlow.applyState(201);
               } else if (gameMode == 0) {
                  slotLimitsA[0] = slotLimitsA[1] = 2;
                  slotLimitsC[0] = slotLimitsC[1] = 5;
                  slotLimitsB[0] = slotLimitsB[1] = 5;
                  GameActions.syncSaveRecord(true);
                  GameFlow.applyState(105);
               }

               // Both renderer slots are reloaded with palettes taken from paletteChoice: / 2 for
               // slot 0 and % 2 for slot 1. A choice of 3 gives 1 and 1, a choice of 2 gives 1 and
               // 0.
               if (returnScreen != 200 && gameType != 13 && lastAction != 9 && selectedIds[1] != -1) {
                  GameRenderer.loadSpecies(0, selectedIds[0], paletteChoice / 2);
                  GameRenderer.loadSpecies(1, selectedIds[1], paletteChoice % 2);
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
                  errorMessage = getStringAt(113);
                  return;
               }

               enteredName = inputBuffer.toString();
               cursorPos = length;
               // When editing (editMode not 0), the record is rebuilt as its 32-byte header
               // followed by one byte per name character, each char cast to byte. A 4-character
               // name gives 36 bytes.
               if (editMode != 0) {
                  byte[] header = currentRecord;
                  currentRecord = new byte[cursorPos + 32];

                  for(int i = 0; i < enteredName.length(); ++i) {
                     currentRecord[i + 32] = (byte)enteredName.charAt(i);
                  }

                  System.arraycopy(header, 0, currentRecord, 0, 32);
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
                     selectedIds[0] = currentRecord[22] & 255;
                     GameRenderer.loadSpecies(0, currentRecord[22] & 255, 0);
                  }

                  needsRepaint = true;
                  cursorPos = enteredName.length();
                  GameFlow.applyState(350);
                  return;
               }

               // Mask 85 covers the four direction masks tested inside. Each move ends by loading
               // the cell's id into renderer slot 0 and selectedIds[0].
               if (isKeyHeld(85)) {
                  needsRepaint = true;
                  if (isKeyHeld(4)) {
                     // Moving right wraps from gridMax to gridMin. Entering an empty cell or a
                     // column that is a multiple of 6 advances groupStart by one group of six,
                     // wrapping to gridMin, and goes back to row 0.
                     if (++gridColumn > gridMax) {
                        gridColumn = gridMin;
                     }

                     if (gridIds[gridRow][gridColumn] == -1 || gridColumn % 6 == 0) {
                        if ((groupStart += 6) > gridMax) {
                           groupStart = gridMin;
                        }

                        gridRow = 0;
                     }
                  } else if (isKeyHeld(64)) {
                     // Moving left wraps to gridMax and sets groupStart to the start of the last
                     // group, so gridMax 55 gives 54. Crossing a group boundary moves groupStart
                     // back by six.
                     if (--gridColumn < gridMin) {
                        gridColumn = gridMax;
                        groupStart = gridMax / 6 * 6;
                     }

                     if (gridIds[gridRow][gridColumn] == -1 || (gridColumn + 1) % 6 == 0) {
                        if ((groupStart -= 6) < gridMin) {
                           groupStart = gridMax;
                        }

                        gridRow = 0;
                     }
                  } else if (isKeyHeld(1)) {
                     // Counts the filled cells in the six rows from groupRow in this column, so
                     // the row cursor cycles only among filled cells. With 3 filled and groupRow
                     // 0, moving up from row 0 goes to row 2.
                     int filled = 0;

                     for(int i = 0; i < 6; ++i) {
                        if (gridIds[groupRow + i][gridColumn] != -1) {
                           ++filled;
                        }
                     }

                     if (--gridRow - groupRow < 0) {
                        gridRow = groupRow + filled - 1;
                     }
                  } else if (isKeyHeld(16)) {
                     int filled = 0;

                     for(int i = 0; i < 6; ++i) {
                        if (gridIds[groupRow + i][gridColumn] != -1) {
                           ++filled;
                        }
                     }

                     // Moving down from the last filled row returns to groupRow; with 3 filled,
                     // row 2 goes back to 0.
                     if (++gridRow - groupRow > filled - 1) {
                        gridRow = groupRow;
                     }
                  }

                  GameRenderer.loadSpecies(0, gridIds[gridRow][gridColumn], 0);
                  selectedIds[0] = gridIds[gridRow][gridColumn];
                  return;
               }

               // Mask 130 jumps a whole group of six columns, but only when the range holds more
               // than one group. The loop keeps stepping by six until row 0 of the column holds an
               // id, so the range needs at least one such column.
               if (isKeyHeld(130)) {
                  needsRepaint = true;
                  if (gridMax - gridMin > 5) {
                     if (isKeyHeld(2)) {
                        if ((gridColumn = groupStart + 6) > gridMax) {
                           gridColumn = gridMin;
                        }

                        gridRow = 0;

                        while(gridIds[gridRow][gridColumn] == -1) {
                           if ((gridColumn += 6) > gridMax) {
                              gridColumn = gridMin;
                           }
                        }
                     } else if (isKeyHeld(128)) {
                        if ((gridColumn = groupStart - 6) < gridMin) {
                           gridColumn = gridMax - 1;
                        }

                        gridRow = 0;

                        while(gridIds[gridRow][gridColumn] == -1) {
                           if ((gridColumn -= 6) < gridMin) {
                              gridColumn = gridMax - 6;
                           }
                        }
                     }

                     // groupRow and groupStart follow the jump, so later row and group moves start
                     // from it.
                     groupRow = gridRow;
                     groupStart = gridColumn;
                  }

                  GameRenderer.loadSpecies(0, gridIds[gridRow][gridColumn], 0);
                  selectedIds[0] = gridIds[gridRow][gridColumn];
                  return;
               }
               break;
            }

            needsRepaint = true;
            // Commit path: when hasKeyInput returns false for the id, the cell is stored in
            // cursorPositions for activeCursor and labelText is reset to labelArray[0].
            if (!GameActions.hasKeyInput(gridIds[gridRow][gridColumn])) {
               cursorPositions[activeCursor << 1] = gridRow;
               cursorPositions[(activeCursor << 1) + 1] = gridColumn;
               selectedIds[0] = gridIds[gridRow][gridColumn];
               labelText = labelArray[0];
               // A new record (editMode 0) gets 32 + name-length bytes, matching the
               // header-plus-name layout, with the picked id in byte 23. The first two bytes of
               // tempBuffer and all of historyBytes are zeroed before appearance screen 352.
               if (editMode == 0) {
                  Glyphs.drawGlyph(0, 19, 2, 2, 2, 0, 0, false, false, 0, 0);
                  currentRecord = new byte[31 + inputBuffer.length() + 1];
                  currentRecord[23] = (byte)selectedIds[0];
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
               currentRecord[23] = (byte)selectedIds[0];
               if (editMode == 1) {
                  selectedIds[0] = currentRecord[22] & 255;
                  GameRenderer.loadSpecies(0, selectedIds[0], 0);
               }

               // Glyph size comes from the record: width is byte 28 plus 12 and height is byte 27
               // plus 15, or equal to width when byte 26 is 2. Bytes 28 = 2 and 27 = 1 give 14 by
               // 16. Byte 26 equal to 1 sets the eighth drawGlyph argument.
               int width = currentRecord[28] + 12;
               int height = currentRecord[27] + 15;
               if (currentRecord[26] == 2) {
                  height = width;
               }

               Glyphs.drawGlyph(0, 19, 2, 2, 2, width, height, currentRecord[26] == 1, false, 0, currentRecord[29]);
               GameFlow.applyState(353);
               return;
            }
            break;
         case 352:
            // Appearance editor: menuIndex 0..4 selects header bytes 25..29, which take 3, 3, 4, 3
            // and 6 values. Each change redraws the glyph with the same size rule as screen 351.
            menuIndex = stepValue(1, 16, menuIndex, 5, true);
            if (isKeyHeld(68)) {
               if (menuIndex == 0) {
                  currentRecord[25] = (byte)stepValue(64, 4, currentRecord[25], 3, true);
               } else if (menuIndex == 1) {
                  currentRecord[26] = (byte)stepValue(64, 4, currentRecord[26], 3, true);
               } else if (menuIndex == 2) {
                  currentRecord[27] = (byte)stepValue(64, 4, currentRecord[27], 4, true);
               } else if (menuIndex == 3) {
                  currentRecord[28] = (byte)stepValue(64, 4, currentRecord[28], 3, true);
               } else if (menuIndex == 4) {
                  currentRecord[29] = (byte)stepValue(64, 4, currentRecord[29], 6, true);
               }

               int width = currentRecord[28] + 12;
               int height = currentRecord[27] + 15;
               if (currentRecord[26] == 2) {
                  height = width;
               }

               Glyphs.drawGlyph(0, 19, 2, 2, 2, width, height, currentRecord[26] == 1, false, 0, currentRecord[29]);
               return;
            }

            // Confirm runs computeStats and stores computeFlagMask of the record in byte 21;
            // screen 356 later compares against this mask.
            if (isKeyHeld('\u2100')) {
               GameRenderer.computeStats();
               currentRecord[21] = GameRenderer.computeFlagMask(currentRecord);
               GameFlow.applyState(353);
               return;
            }

            // Back discards the new record and returns to the grid picker.
            if (isKeyHeld('\u1000')) {
               currentRecord = null;
               GameFlow.applyState(351);
               return;
            }
            break;
         case 353:
         case 358:
            // On 353, editMode 1 removes the old entry for byte 22 and exitCode, reloads slot 0,
            // sets fullMode and defaultTable, refills the deck and deals before 508. Other modes
            // go on to 354, and screen 358 goes to 359.
            if (isKeyHeld('\u2100')) {
               if (screen == 353) {
                  if (editMode == 1) {
                     if ((currentRecord[22] & 255) != -1) {
                        GameRenderer.removeEntry(currentRecord[22] & 255, exitCode);
                     }

                     GameRenderer.setStartPosition(0);
                     GameRenderer.loadSpecies(0, selectedIds[0], 0);
                     recordChanged = true;
                     fullMode = true;
                     activeTable = defaultTable;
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
                  int width = currentRecord[28] + 12;
                  int height = currentRecord[27] + 15;
                  if (currentRecord[26] == 2) {
                     height = width;
                  }

                  Glyphs.drawGlyph(0, 19, 2, 2, 2, width, height, currentRecord[26] == 1, false, 0, currentRecord[29]);
                  GameFlow.applyState(353);
                  return;
               }

               if (isKeyHeld(17)) {
                  menuIndex = stepValue(1, 16, menuIndex, 5, true);
                  return;
               }
               break;
            }

            // Holding 256 or 8192 stores the option in byte 30, fills choiceIds with
            // generateChoices and previews the first choice. Its four getCellNibble parts go into
            // the third to fifth and the tenth drawGlyph arguments.
            needsRepaint = true;
            currentRecord[30] = (byte)menuIndex;
            GameRenderer.generateChoices();
            int width = currentRecord[28] + 12;
            int height = currentRecord[27] + 15;
            if (currentRecord[26] == 2) {
               height = width;
            }

            choiceStage = 1;
            GameRenderer.loadSpecies(0, choiceIds[0], 0);
            Glyphs.drawGlyph(0, 19, GameActions.getCellNibble(choiceIds[0], 0), GameActions.getCellNibble(choiceIds[0], 1), GameActions.getCellNibble(choiceIds[0], 2), width, height, currentRecord[26] == 1, false, GameActions.getCellNibble(choiceIds[0], 3), currentRecord[29]);
            GameFlow.applyState(355);
            return;
         }
         case 355:
            // Holding 256 or 8192 accepts choiceIds[menuIndex] as byte 22 and deals a new game
            // with defaultTable, the same setup screen 353 runs for editMode 1.
            if (isKeyHeld(256) || isKeyHeld(8192)) {
               selectedIds[0] = choiceIds[menuIndex];
               currentRecord[22] = (byte)selectedIds[0];
               GameRenderer.setStartPosition(0);
               GameRenderer.loadSpecies(0, selectedIds[0], 0);
               recordChanged = true;
               fullMode = true;
               activeTable = defaultTable;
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
               needsRepaint = true;
               menuIndex = stepValue(1, 16, menuIndex, choiceIds.length, true);
               GameRenderer.loadSpecies(0, choiceIds[menuIndex], 0);
               int width = currentRecord[28] + 12;
               int height = currentRecord[27] + 15;
               if (currentRecord[26] == 2) {
                  height = width;
               }

               Glyphs.drawGlyph(0, 19, GameActions.getCellNibble(choiceIds[menuIndex], 0), GameActions.getCellNibble(choiceIds[menuIndex], 1), GameActions.getCellNibble(choiceIds[menuIndex], 2), width, height, currentRecord[26] == 1, false, GameActions.getCellNibble(choiceIds[menuIndex], 3), currentRecord[29]);
               return;
            }
            break;
         case 356:
            // Holding 8192 writes the 21 edited bytes back and recomputes their flag mask.
            if (isKeyHeld(8192)) {
               System.arraycopy(editRecord, 0, currentRecord, 0, 21);
               byte flagMask = GameRenderer.computeFlagMask(editRecord);
               // When the stored mask in byte 21 differs, the lowest differing bit among 0..6 is
               // set in byte 21 and recorded in changedStat. It is reported with string 255 and
               // string 507 + bit, and spentPoints returns to 0.
               if (currentRecord[21] != flagMask) {
                  for(int bit = 0; bit <= 6; ++bit) {
                     if ((currentRecord[21] >> bit & 1) != (flagMask >> bit & 1)) {
                        errorMessage = (new StringBuffer()).append(getStringAt(255)).append(" ").append(getStringAt(bit + 507)).toString();
                        currentRecord[21] = (byte)(currentRecord[21] | 1 << bit);
                        changedStat = bit;
                        break;
                     }
                  }

                  spentPoints = 0;
               } else if (spentPoints == 0) {
                  GameRenderer.loadSpecies(0, selectedIds[0], 0);
                  activeCursor = 1;
                  recordChanged = true;
                  if (previousScreen == 512 || previousScreen == 106) {
                     if (autoSave) {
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

                  gameType = 13;
               } else {
                  // Equal masks with points still spent give error string 254 and reset
                  // spentPoints.
                  errorMessage = getStringAt(254);
                  spentPoints = 0;
               }
            } else if (isKeyHeld('\u1000')) {
               confirmMessage = getStringAt(102);
            } else if (isKeyHeld(17)) {
               needsRepaint = true;
               menuIndex = stepValue(1, 16, menuIndex, editRecord.length, true);
               if (isKeyHeld(1)) {
                  if (menuIndex < editScroll) {
                     editScroll = menuIndex;
                  } else if (menuIndex == editRecord.length - 1) {
                     editScroll = editRecord.length - 12;
                  }
               } else if (isKeyHeld(16)) {
                  if (menuIndex - editScroll > 11) {
                     editScroll = menuIndex - 12 + 1;
                  } else if (menuIndex == 0) {
                     editScroll = 0;
                  }
               }
            }

            // Mask 64 lowers a value only while points are spent and never below the committed
            // value in currentRecord; each step returns a point to freePoints. editCodeA and
            // editCodeB record the outcome.
            if (spentPoints > 0 && isKeyHeld(64)) {
               if (editRecord[menuIndex] > currentRecord[menuIndex]) {
                  editCodeA = 42;
                  editCodeB = 44;
                  editRecord[menuIndex] = (byte)(editRecord[menuIndex] - 1);
                  ++freePoints;
                  --spentPoints;
                  return;
               }

               if (editRecord[menuIndex] == currentRecord[menuIndex]) {
                  editCodeA = 40;
                  return;
               }
               break;
            }

            // Mask 4 raises a value up to 99 while free points remain; at 99 only editCodeB
            // changes.
            if (freePoints > 0 && isKeyHeld(4)) {
               if (editRecord[menuIndex] < 99) {
                  editCodeB = 45;
                  editCodeA = 41;
                  editRecord[menuIndex] = (byte)(editRecord[menuIndex] + 1);
                  --freePoints;
                  ++spentPoints;
                  return;
               }

               editCodeB = 43;
               return;
            }

            // When no step was taken, the codes are refreshed from whether the row differs from
            // its committed value and whether it can still be raised.
            if (editRecord[menuIndex] == currentRecord[menuIndex]) {
               editCodeA = 40;
            } else {
               editCodeA = 41;
            }

            if (editRecord[menuIndex] < 99 && freePoints != 0) {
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
               menuIndex = GameScreens.wrapIndex(++menuIndex, 3);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, 3);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (menuIndex == 0) {
                  int width = currentRecord[28] + 12;
                  int height = currentRecord[27] + 15;
                  if (currentRecord[26] == 2) {
                     height = width;
                  }

                  Glyphs.drawGlyph(0, 19, GameActions.getCellNibble(currentRecord[22] & 255, 0), GameActions.getCellNibble(currentRecord[22] & 255, 1), GameActions.getCellNibble(currentRecord[22] & 255, 2), width, height, currentRecord[26] == 1, false, GameActions.getCellNibble(currentRecord[22] & 255, 3), currentRecord[29]);
                  GameFlow.applyState(358);
                  return;
               }

               if (menuIndex == 1) {
                  selectedIds[0] = playerIds[playerIndex];
                  GameRenderer.loadSpecies(0, selectedIds[0], 0);
                  currentRecord[31] = (byte)(cardCounts[0] - 1);
                  GameFlow.applyState(366);
                  return;
               }

               if (menuIndex == 2) {
                  editRecord = new byte[21];
                  System.arraycopy(currentRecord, 0, editRecord, 0, 21);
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
               menuIndex = GameScreens.wrapIndex(++menuIndex, 2);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, 2);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (screen == 360) {
                  if (menuIndex == 0) {
                     GameFlow.applyState(361);
                     return;
                  }

                  if (menuIndex == 1) {
                     if (fourthUnlocked) {
                        GameFlow.applyState(362);
                     } else {
                        errorMessage = getStringAt(183);
                     }

                     return;
                  }
                  break;
               }

               // 361 uses the player's id with recordKind 0, and 362 the id in byte 23 with
               // recordKind 1; recordKind also gates the statTable update on screen 500.
               if (screen == 361) {
                  GameRenderer.loadSpecies(0, playerIds[playerIndex], 0);
                  selectedIds[0] = playerIds[playerIndex];
                  recordKind = 0;
               } else {
                  GameRenderer.loadSpecies(0, currentRecord[23], 0);
                  selectedIds[0] = currentRecord[23];
                  recordKind = 1;
               }

               if (menuIndex == 0) {
                  GameFlow.applyState(503);
                  return;
               }

               if (menuIndex == 1) {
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
               // Returns to whichever of 361 or 362 supplied selectedIds[0].
               if (selectedIds[0] == playerIds[playerIndex]) {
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
            // The history has roundNumber - 4 pages, at least 1; roundNumber 7 gives 3 pages.
            if ((pageCount = roundNumber - 4) <= 0) {
               pageCount = 1;
            }

            if (isKeyHeld(16)) {
               historyIndex = GameScreens.wrapIndex(++historyIndex, pageCount);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               historyIndex = GameScreens.wrapIndex(--historyIndex, pageCount);
               needsRepaint = true;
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
               // menuIndex becomes editMode; 0 starts an empty name on 350 and 1 opens 103. The
               // index is stepped after the keys are handled, on every call.
               editMode = menuIndex;
               if (menuIndex == 0) {
                  inputBuffer = new StringBuffer("");
                  cursorPos = 0;
                  GameFlow.applyState(350);
               } else {
                  GameFlow.applyState(103);
               }
            } else if (isKeyHeld('\u1000')) {
               GameFlow.applyState(102);
            }

            menuIndex = stepValue(1, 16, menuIndex, 2, true);
            return;
         case 368:
            if (isKeyHeld('\u2100')) {
               // A positive editMode becomes 1 or 2 from the option. Byte 30 takes gridColumn / 8
               // - 5, so column 48 gives 1, and byte 22 takes the selected id before the name
               // screen.
               if (editMode > 0) {
                  editMode = menuIndex == 0 ? 1 : 2;
               }

               currentRecord[30] = (byte)(gridColumn / 8 - 5);
               currentRecord[22] = (byte)selectedIds[0];
               GameFlow.applyState(350);
            } else if (isKeyHeld('\u1000')) {
               // Back sets exitCode to -1 and leaves for 301.
               exitCode = -1;
               GameFlow.applyState(301);
            }

            menuIndex = stepValue(1, 16, menuIndex, 2, true);
            return;
         case 500:
            // Counts filled slots: slotRecords keeps 12 bytes for each of 10 slots, and byte 2
            // equal to -1 marks an empty slot.
            filledCount = 0;

            for(int i = 0; i < 10; ++i) {
               if (slotRecords[i * 12 + 2] != -1) {
                  ++filledCount;
               }
            }

            if (isKeyHeld(16)) {
               // In deleteMode the keys only scroll a five-row window over the filled slots,
               // wrapping at both ends; with 7 filled, scrollOffset runs 0..2.
               if (deleteMode) {
                  if (filledCount > 5) {
                     if (scrollOffset == filledCount - 5) {
                        scrollOffset = 0;
                        return;
                     }

                     ++scrollOffset;
                     return;
                  }
                  break;
               }

               // Option 0 in modes 6 and 7 ignores movement while transitionTimer is in 0..319,
               // the span that follows its reset when a stage starts.
               if ((menuIndex == 0 && gameMode == 6 || menuIndex == 0 && gameMode == 7) && transitionTimer >= 0 && transitionTimer < 320) {
                  break;
               }

               // Outside deleteMode, six options cycle in a four-row window, and the window
               // returns to the top at option 0.
               if ((menuIndex = GameScreens.wrapIndex(++menuIndex, 6)) == scrollOffset + 4 && scrollOffset < 3) {
                  ++scrollOffset;
               }

               if (menuIndex == 0) {
                  scrollOffset = 0;
               }

               GameScreens.syncSelection();
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (deleteMode) {
                  if (filledCount > 5) {
                     if (scrollOffset == 0) {
                        scrollOffset = filledCount - 5;
                        return;
                     }

                     --scrollOffset;
                     return;
                  }
                  break;
               }

               if ((menuIndex == 0 && gameMode == 6 || menuIndex == 0 && gameMode == 7) && transitionTimer >= 0 && transitionTimer < 320) {
                  break;
               }

               if (menuIndex == scrollOffset && scrollOffset > 0) {
                  --scrollOffset;
               }

               // Moving up from option 0 wraps to the end and shows the last window, at
               // modeOptions.length - 4.
               if (menuIndex == 0) {
                  scrollOffset = modeOptions.length - 4;
               }

               menuIndex = GameScreens.wrapIndex(--menuIndex, 6);
               GameScreens.syncSelection();
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (deleteMode) {
                  if (isKeyHeld(256)) {
                     scrollOffset = 0;
                     int kept = 0;

                     // Compact the kept records to the front and clear the rest.
                     for(int slot = 0; slot < 10; ++slot) {
                        // With slots 0 and 2 kept, slot 0 stays, slot 2 is copied to 1 and then
                        // cleared, and every other slot is set to -1.
                        if (slotRecords[slot * 12 + 8] == 1) {
                           if (slot != kept) {
                              System.arraycopy(slotRecords, slot * 12, slotRecords, kept * 12, 12);

                              for(int i = 0; i < 12; ++i) {
                                 slotRecords[slot * 12 + i] = -1;
                              }
                           }

                           ++kept;
                        } else {
                           for(int i = 0; i < 12; ++i) {
                              slotRecords[slot * 12 + i] = -1;
                           }
                        }
                     }

                     // slotFlags is cleared and deleteMode ends; the result is synced under
                     // "cl_sav" plus lastAction when autoSave is on.
                     for(int i = 0; i < 10; ++i) {
                        slotFlags[i] = 0;
                     }

                     deleteMode = false;
                     if (autoSave) {
                        GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
                        return;
                     }
                  }
                  break;
               }

               quickPlay = false;
               pressedFlag = false;
               inputReset = true;
               if (menuIndex == 0 && gameMode == 6 || menuIndex == 0 && gameMode == 7) {
                  if (transitionTimer >= 0 && transitionTimer < 320) {
                     break;
                  }

                  // Option 0 in modes 6 and 7 starts the next stage; mode 7 clears scoreBuffer
                  // before loadMapEntries.
                  ++stageIndex;
                  if (gameMode == 7) {
                     scoreBuffer[0] = 0;
                     scoreBuffer[1] = 0;
                     scoreBuffer[2] = 0;
                  }

                  GameFlow.loadMapEntries();
                  forceRedraw = false;
                  // activeTable holds a (type, value) byte pair per stage. Stages up to 103 are
                  // played, and with cheatFlag only the first 4.
                  if (stageIndex <= 103 && (!cheatFlag || stageIndex <= 4)) {
                     GameActions.enterStage(activeTable[stageIndex - 1 << 1], activeTable[(stageIndex - 1 << 1) + 1]);
                     GameScreens.randomizeSettings();
                     // With selectedIds[1] at -1, the stage is resolved here and the screen stays
                     // on 500; otherwise it goes to 104.
                     if (selectedIds[1] == -1) {
                        if (activeTable[stageIndex - 1 << 1] != 6 && (gameMode != 6 || activeTable[stageIndex - 1 << 1] != 3)) {
                           if (statTable == null) {
                              statTable = new byte[4][10];
                           }

                           // Skipped for stage types 6, and 3 in mode 6; inside, mode 7 also skips
                           // stage values above 6 when recordKind is 1.
                           for(int i = 0; i < 10; ++i) {
                              if (gameMode != 7 || activeTable[2 * (stageIndex - 1) + 1] <= 6 || recordKind != 1) {
                                 byte change = (byte)GameRenderer.randomRange(-1, 1);
                                 // Row type + 1 moves toward a random offset: new = (change * 100
                                 // + old * value) / (value + 1), with change from randomRange(-1,
                                 // 1). Old 50, value 3 and change 1 give (100 + 150) / 4 = 62.
                                 statTable[activeTable[2 * (stageIndex - 1)] + 1][i] = (byte)((change * 100 + statTable[activeTable[2 * (stageIndex - 1)] + 1][i] * activeTable[2 * (stageIndex - 1) + 1]) / (activeTable[2 * (stageIndex - 1) + 1] + 1));
                              }
                           }
                        }

                        // The stage type picks the scoring call, and its results are kept per type
                        // in cardTilesA..D, shortTableB or C and flagTwoDone or flagThreeDone.
                        // Type 3 without fourthUnlocked, or with a value of 7 or more, sets
                        // flagThreeDone directly.
                        if (activeTable[stageIndex - 1 << 1] == 0) {
                           GameActions.tallyScores();
                           cardTilesA = cardTiles;
                        } else if (defaultTable[stageIndex - 1 << 1] == 1) {
                           GameActions.resolveTrick();
                           needsRefresh = false;
                           cardTilesB = cardTiles;
                        } else if (defaultTable[stageIndex - 1 << 1] == 2) {
                           GameActions.scoreHand();
                           alternateCard = pendingCard;
                           alternatePage = pendingPage;
                           shortTableB = shortTableA;
                           cardTilesC = cardTiles;
                           flagTwoDone = fastMode;
                        } else if (defaultTable[stageIndex - 1 << 1] == 3) {
                           if (fourthUnlocked && defaultTable[2 * (stageIndex - 1) + 1] < 7) {
                              GameActions.scoreHand();
                              shortTableC = shortTableA;
                              cardTilesD = cardTiles;
                              flagThreeDone = fastMode;
                           } else {
                              flagThreeDone = true;
                           }

                           needsRefresh = false;
                        }

                        // Afterwards the display is updated, the slots reloaded and progress
                        // synced. The six cellStates entries of the new stage are set to -1 and
                        // transitionTimer restarts at 0.
                        GameActions.updateDisplay();
                        GameRenderer.loadSpecies(0, playerIds[playerIndex], 0);
                        if (selectedIds[1] != -1) {
                           GameRenderer.loadSpecies(1, activeCards[selectedIds[1]], 0);
                        }

                        if (autoSave && !deleteMode) {
                           GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
                        }

                        cellStates[6 * stageIndex] = -1;
                        cellStates[6 * stageIndex + 1] = -1;
                        cellStates[6 * stageIndex + 2] = -1;
                        cellStates[6 * stageIndex + 3] = -1;
                        cellStates[6 * stageIndex + 4] = -1;
                        cellStates[6 * stageIndex + 5] = -1;
                        GameFlow.applyState(500);
                        transitionTimer = 0;
                        return;
                     }

                     GameFlow.applyState(104);
                     return;
                  }

                  // Past the last stage the run ends: the stage and round scores reset and the
                  // pending keyPressed entries are worked out.
                  stageIndex = 0;
                  roundScoreA = 0;
                  roundScoreB = 0;
                  roundScoreC = 0;
                  if (gameMode == 7) {
                     // Mode 7 uses eight entries, each also setting a bit of stateFlags. For entry
                     // 0 the bit is 11 - rankTable[6], so a value of 2 sets bit 9 (512).
                     GameActions.sortByRank();
                     keyPressed = new boolean[8];
                     forceRedraw = keepState;

                     for(int i = 0; i < keyPressed.length; ++i) {
                        keyPressed[i] = false;
                     }

                     if (playerCards[0] == playerIndex) {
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
                     // cardTiles, activeIndex, stepLimit and hasBonus or hasShield are pointed at
                     // the player's side, then at the third side, before each check, and the flags
                     // are cleared afterwards.
                     activeCards = playerIds;
                     hasBonus = true;
                     stepLimit = fullMode ? 20 : 12;
                     cardTiles = cardTilesA;
                     activeIndex = playerIndex;
                     keyPressed[6] = GameActions.checkColor(0);
                     if (keyPressed[6]) {
                        stateFlags |= 4;
                     }

                     keyPressed[4] = GameActions.checkColor(1);
                     if (keyPressed[4]) {
                        stateFlags |= 16;
                     }

                     hasBonus = false;
                     activeCards = thirdIds;
                     hasShield = true;
                     stepLimit = 4;
                     cardTiles = cardTilesC;
                     activeIndex = thirdPlayerIndex;
                     keyPressed[7] = GameActions.checkColor(0);
                     if (keyPressed[7]) {
                        stateFlags |= 2;
                     }

                     hasShield = false;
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

                     selectedIds[0] = playerIds[playerIndex];

                     // Any pending entry opens 509, which consumes them one at a time. With none,
                     // the keys are shuffled and the next round starts at 364 with roundNumber and
                     // byte 24 incremented.
                     for(int i = 0; i < keyPressed.length; ++i) {
                        if (keyPressed[i]) {
                           GameFlow.applyState(509);
                           return;
                        }
                     }

                     GameActions.shuffleKeys();
                     GameActions.resetTempFlags();
                     ++roundNumber;
                     ++currentRecord[24];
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

                  if (playerCards[0] == playerIndex) {
                     keyPressed[0] = true;
                  }

                  keyPressed[1] = !flagOneDone;
                  keyPressed[2] = !flagTwoDone;
                  selectedIds[0] = playerIds[playerIndex];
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

                  // With none pending, a game without fullMode where the player is in
                  // playerCards[10] or [11] ends at 511; otherwise starting codes are chosen on
                  // 510.
                  if (!fullMode && (playerCards[10] == playerIndex || playerCards[11] == playerIndex)) {
                     GameFlow.applyState(511);
                     return;
                  }

                  GameActions.selectStartingCodes();
                  GameFlow.applyState(510);
                  return;
               }

               // The other options map per mode: 1 to 501; 3 in mode 6 or 4 in mode 7 to 504; 5 to
               // 502; 2 to 513 in mode 6 or 359 in mode 7; 3 in mode 7 to 360.
               if (menuIndex == 1 && gameMode == 6 || menuIndex == 1 && gameMode == 7) {
                  GameFlow.applyState(501);
                  return;
               }

               if (menuIndex == 3 && gameMode == 6 || menuIndex == 4 && gameMode == 7) {
                  GameFlow.applyState(504);
                  return;
               }

               if (menuIndex == 5 && gameMode == 6 || menuIndex == 5 && gameMode == 7) {
                  GameFlow.applyState(502);
                  return;
               }

               if (menuIndex == 2 && gameMode == 6) {
                  GameRenderer.loadSpecies(0, playerIds[playerIndex], 0);
                  selectedIds[0] = playerIds[playerIndex];
                  GameFlow.applyState(513);
                  return;
               }

               if (menuIndex == 3 && gameMode == 7) {
                  GameFlow.applyState(360);
                  return;
               }

               if (menuIndex == 2 && gameMode == 7) {
                  GameFlow.applyState(359);
                  return;
               }

               // Option 4 in modes other than 7 opens 506 on a special stage and shows error 256
               // otherwise.
               if (menuIndex == 4) {
                  if (GameFlow.isSpecialStage()) {
                     GameFlow.applyState(506);
                  } else {
                     errorMessage = getStringAt(256);
                  }

                  return;
               }
               break;
            }

            // Back, outside deleteMode, sets confirmation string 250 instead of leaving.
            if (isKeyHeld('\u1000') && !deleteMode) {
               confirmMessage = getStringAt(250);
               return;
            }
            break;
         case 501:
            // Three independent cursors: masks 4 and 64 over 2 positions in cursorSlotA, 16 and 1
            // over 4 in cursorSlotB, and 2 and 128 over 13 in menuIndex.
            if (isKeyHeld(4)) {
               cursorSlotA = GameScreens.wrapIndex(++cursorSlotA, 2);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(64)) {
               cursorSlotA = GameScreens.wrapIndex(--cursorSlotA, 2);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(16)) {
               cursorSlotB = GameScreens.wrapIndex(++cursorSlotB, 4);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               cursorSlotB = GameScreens.wrapIndex(--cursorSlotB, 4);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(2)) {
               menuIndex = GameScreens.wrapIndex(++menuIndex, 13);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(128)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, 13);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(500);
               return;
            }
            break;
         case 502:
            // Options 0 and 2 are toggles changed with mask 68 (togglePause and autoSave); the
            // other keys are read only when that toggle does not act.
            if (menuIndex != 1 && menuIndex != 3 && isKeyHeld(68)) {
               if (menuIndex == 0) {
                  GameFlow.togglePause();
               }

               if (menuIndex == 2) {
                  autoSave = !autoSave;
               }
            } else {
               if (isKeyHeld(16)) {
                  menuIndex = GameScreens.wrapIndex(++menuIndex, 4);
                  needsRepaint = true;
                  GameScreens.syncSelection();
                  return;
               }

               if (isKeyHeld(1)) {
                  menuIndex = GameScreens.wrapIndex(--menuIndex, 4);
                  needsRepaint = true;
                  GameScreens.syncSelection();
                  return;
               }

               if (isKeyHeld('\u2100')) {
                  if (menuIndex == 1) {
                     GameFlow.applyState(121);
                     speedLevel = 4;
                  } else if (menuIndex == 3) {
                     confirmMessage = getStringAt(251);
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
               menuIndex = GameScreens.wrapIndex(++menuIndex, gameMode == 6 ? 3 : 4);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, gameMode == 6 ? 3 : 4);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               // Each side points the active globals at its own arrays, runs buildEntries on its
               // layer through activeLayer and keeps whatever activeLayer holds afterwards, then
               // opens 505. Mode 7 also loads the side's card and stores cardCounts[0] - 1 in byte
               // 31.
               if (menuIndex == 0) {
                  activeIndex = playerIndex;
                  selectedIds[0] = activeIndex;
                  activeCards = playerIds;
                  hasBonus = true;
                  stepLimit = fullMode ? 20 : 12;
                  cardTiles = cardTilesA;
                  if (gameMode == 7) {
                     GameRenderer.loadSpecies(0, playerIds[selectedIds[0]], 0);
                     currentRecord[31] = (byte)(cardCounts[0] - 1);
                  }

                  activeLayer = layerA;
                  GameActions.buildEntries();
                  layerA = activeLayer;
                  GameFlow.applyState(505);
                  return;
               }

               if (menuIndex == 1) {
                  activeIndex = secondPlayerIndex;
                  selectedIds[0] = activeIndex;
                  activeCards = secondIds;
                  hasRelic = true;
                  cardTiles = cardTilesB;
                  if (gameMode == 7) {
                     GameRenderer.loadSpecies(0, secondIds[selectedIds[0]], 0);
                     currentRecord[31] = (byte)(cardCounts[0] - 1);
                  }

                  activeLayer = layerB;
                  GameActions.buildEntries();
                  layerB = activeLayer;
                  GameFlow.applyState(505);
                  return;
               }

               if (menuIndex == 2) {
                  activeIndex = thirdPlayerIndex;
                  selectedIds[0] = activeIndex;
                  activeCards = thirdIds;
                  hasShield = true;
                  stepLimit = 4;
                  cardTiles = cardTilesC;
                  // The third side loads its card only when selectedIds[0] is not -1, and passes
                  // shortTableB on through shortTableA.
                  if (gameMode == 7 && selectedIds[0] != -1) {
                     GameRenderer.loadSpecies(0, thirdIds[selectedIds[0]], 0);
                     currentRecord[31] = (byte)(cardCounts[0] - 1);
                  }

                  activeLayer = layerC;
                  GameActions.buildEntries();
                  layerC = activeLayer;
                  shortTableA = shortTableB;
                  GameFlow.applyState(505);
                  return;
               }

               // The fourth side needs fourthUnlocked, else error 183 is shown; it stores
               // cardCounts[0] in byte 31 without subtracting 1.
               if (menuIndex == 3) {
                  if (fourthUnlocked) {
                     activeIndex = fourthPlayerIndex;
                     selectedIds[0] = activeIndex;
                     activeCards = fourthIds;
                     hasCharm = true;
                     stepLimit = 4;
                     cardTiles = cardTilesD;
                     GameRenderer.loadSpecies(0, fourthIds[selectedIds[0]], 0);
                     currentRecord[31] = (byte)cardCounts[0];
                     activeLayer = layerD;
                     GameActions.buildEntries();
                     layerD = activeLayer;
                     shortTableA = shortTableC;
                     GameFlow.applyState(505);
                     return;
                  }

                  errorMessage = getStringAt(183);
                  return;
               }
            } else if (isKeyHeld('\u1000')) {
               // Back clears all four side flags set above.
               hasBonus = false;
               hasRelic = false;
               hasShield = false;
               hasCharm = false;
               GameFlow.applyState(500);
               return;
            }
            break;
         case 505:
         case 753:
            if (isKeyHeld(16)) {
               // Action list of a side: five entries in mode 7 with hasBonus set, four otherwise.
               menuIndex = GameScreens.wrapIndex(++menuIndex, gameMode == 7 && hasBonus ? 5 : 4);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, gameMode == 7 && hasBonus ? 5 : 4);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               // Entry 4 sets confirmMode and opens the confirm menu 514; the others open 114.
               // menuChoice is set and pendingSelection reset first.
               menuChoice = menuIndex;
               pendingSelection = 0;
               if (menuIndex == 4) {
                  confirmMode = true;
                  GameFlow.applyState(514);
               } else {
                  GameFlow.applyState(114);
               }

               return;
            }

            if (isKeyHeld('\u1000')) {
               // Back clears the side flags and confirmMode and returns to 752 from 753 or to 504
               // from 505.
               hasBonus = false;
               hasRelic = false;
               hasShield = false;
               hasCharm = false;
               confirmMode = false;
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
               menuIndex = GameScreens.wrapIndex(++menuIndex, 3);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, 3);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               // Option 0 sets switchPending and level 0 and makes the player's card the second
               // selection before 103; option 1 does the same for both slots and loads slot 0
               // before 301.
               if (menuIndex == 0) {
                  switchPending = true;
                  level = 0;
                  selectedIds[1] = playerIds[playerIndex];
                  GameFlow.applyState(103);
                  return;
               }

               if (menuIndex == 1) {
                  switchPending = true;
                  level = 0;
                  GameRenderer.loadSpecies(0, playerIds[playerIndex], 0);
                  selectedIds[0] = selectedIds[1] = playerIds[playerIndex];
                  GameFlow.applyState(301);
                  return;
               }

               if (menuIndex == 2) {
                  GameFlow.applyState(507);
                  scrollOffset = 0;
                  return;
               }
               break;
            }

            if (isKeyHeld('\u1000')) {
               // Back restores gameMode 6 and level -1 before returning to 500.
               switchPending = false;
               gameMode = 6;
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
               if (slotRecords[i * 12 + 2] != -1) {
                  ++filledCount;
               }
            }

            if (isKeyHeld('\u2100') && filledCount != 0) {
               // Price of slot menuIndex: the short read at byte 9 unless it is -1, then the one
               // read at byte 3.
               if (GameRenderer.readShortBE(slotRecords, 12 * menuIndex + 9) == -1) {
                  priceValue = GameRenderer.readShortBE(slotRecords, 12 * menuIndex + 3);
               } else {
                  priceValue = GameRenderer.readShortBE(slotRecords, 12 * menuIndex + 9);
               }

               selectedCardIndex = menuIndex;
               entryCategory = slotRecords[12 * menuIndex + 11];
               cardName = getStringAt(502 + entryCategory);
               originalPrice = priceValue;
               // Bytes 5 and 6 form a 16-bit value with the high byte first, minus 1, as the label
               // index; bytes 1 and 2 give 257.
               cardDescription = GameActions.getItemLabel(((slotRecords[12 * menuIndex + 5] << 8 & '\uff00') | slotRecords[12 * menuIndex + 6] & 255) - 1);
               // Byte 1 equal to -1 means the slot has no card, and the id is -1.
               if (slotRecords[12 * menuIndex + 1] == -1) {
                  selectedCardId = -1;
               } else {
                  selectedCardId = GameRenderer.readShortBE(slotRecords, 12 * menuIndex);
               }

               GameRenderer.loadSpecies(0, selectedCardId, 0);
               GameFlow.applyState(515);
               return;
            }

            if (isKeyHeld(16) && filledCount != 0) {
               // With more than five filled, the window follows the cursor and returns to the top
               // when the cursor wraps from the last slot; with five or fewer it stays at 0.
               if (filledCount > 5) {
                  if (menuIndex == scrollOffset + 5 - 1) {
                     ++scrollOffset;
                  }

                  if (menuIndex == filledCount - 1) {
                     scrollOffset = 0;
                  }
               } else {
                  scrollOffset = 0;
               }

               menuIndex = GameScreens.wrapIndex(++menuIndex, filledCount);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1) && filledCount != 0) {
               if (filledCount > 5) {
                  if (menuIndex == 0) {
                     scrollOffset = filledCount - 5;
                  } else if (menuIndex == scrollOffset) {
                     --scrollOffset;
                  }
               } else {
                  scrollOffset = 0;
               }

               menuIndex = GameScreens.wrapIndex(--menuIndex, filledCount);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u0800') && filledCount != 0) {
               confirmMessage = getStringAt(252);
               return;
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(506);
               return;
            }
            break;
         case 508:
            if (isKeyHeld('\u2100')) {
               // In mode 7 with autoSave on, progress is synced and notice string 1016 set. The
               // notice is dropped when the history entry for the last round, 5 bytes per round
               // read at offset 1, equals byte 22; roundNumber 3 reads offset 11.
               if (gameMode == 7 && autoSave) {
                  GameActions.syncRecordStore(true, (new StringBuffer()).append("cl_sav").append(lastAction).toString());
                  saveNoticeShown = true;
                  errorMessage = getStringAt(1016);
                  if (historyBytes != null && roundNumber > 0 && GameRenderer.readShortBE(historyBytes, 5 * (roundNumber - 1) + 1) == (currentRecord[22] & 255)) {
                     saveNoticeShown = false;
                     errorMessage = null;
                  }
               }

               GameFlow.applyState(500);
               return;
            }
            break;
         case 509:
            // Each press consumes the lowest pending entry; in mode 6 its amount is added to
            // portraitIndex, capped at 65000.
            if (isKeyHeld('\u2100')) {
               // Bonus amounts for the first three awards.
               int[] scores = new int[]{400, 200, 500, 0, 0, 0, 0, 0};

               for(int i = 0; i < keyPressed.length; ++i) {
                  if (keyPressed[i]) {
                     keyPressed[i] = false;
                     if (gameMode == 6 && gameMode == 6 && (portraitIndex += scores[i]) >= 65000) {
                        portraitIndex = 65000;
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

            // With none left, mode 6 ends at 511 for a game without fullMode where the player is
            // in playerCards[10] or [11], or when portraitIndex is negative; mode 7 ends at round
            // 19.
            if ((!fullMode && (playerCards[10] == playerIndex || playerCards[11] == playerIndex) || portraitIndex < 0) && gameMode == 6 || gameMode == 7 && roundNumber == 19) {
               GameFlow.applyState(511);
               return;
            }

            // Otherwise mode 6 picks codes on 510, and mode 7 starts the next round at 364.
            if (gameMode == 6) {
               GameActions.selectStartingCodes();
               GameFlow.applyState(510);
               return;
            }

            GameActions.shuffleKeys();
            GameActions.resetTempFlags();
            ++roundNumber;
            ++currentRecord[24];
            GameFlow.applyState(364);
            return;
         case 510:
            // Applies the chosen codes and deals. It then uses defaultTable with fullMode or
            // alternateTable without it, syncs when autoSave is on, and opens 508.
            if (isKeyHeld('\u2100')) {
               GameActions.swapSelectedCodes();
               selectedIds[0] = playerIds[playerIndex];
               GameActions.dealNewGame();
               if (fullMode) {
                  activeTable = defaultTable;
               } else {
                  activeTable = alternateTable;
               }

               if (autoSave) {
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
            // Two entries: 0 loads selectedIds[0] and opens 503, 1 opens 305.
            if (isKeyHeld(16)) {
               menuIndex = GameScreens.wrapIndex(++menuIndex, 2);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, 2);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld('\u2100')) {
               if (menuIndex == 0) {
                  GameRenderer.loadSpecies(0, selectedIds[0], 0);
                  GameFlow.applyState(503);
                  return;
               }

               if (menuIndex == 1) {
                  GameFlow.applyState(305);
                  return;
               }
            } else if (isKeyHeld('\u1000')) {
               switchPending = false;
               level = -1;
               if (gameMode == 8) {
                  gameMode = 8;
                  GameFlow.applyState(752);
               } else {
                  gameMode = 6;
                  GameFlow.applyState(500);
               }

               return;
            }
            break;
         case 514:
            if (isKeyHeld(16)) {
               menuIndex = GameScreens.wrapIndex(++menuIndex, 3);
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               menuIndex = GameScreens.wrapIndex(--menuIndex, 3);
               needsRepaint = true;
               return;
            }

            // Back returns to 505 with confirmScroll and menuIndex at 0.
            if (isKeyHeld('\u1000')) {
               confirmScroll = 0;
               menuIndex = 0;
               GameFlow.applyState(505);
               return;
            }

            // Confirm sets one of boostA..boostC and menuChoice to 100 + option. For option 1
            // without a selectedCard, it first loads slot 0 from the pointList pair at 2 *
            // cardSelection.
            if (isKeyHeld('\u2100')) {
               if (menuIndex == 0) {
                  boostA = true;
               } else if (menuIndex == 1) {
                  boostB = true;
               } else if (menuIndex == 2) {
                  boostC = true;
               }

               menuChoice = 100 + menuIndex;
               if (menuIndex == 1 && selectedCard == -1) {
                  loadSlot(0, pointList[cardSelection << 1], pointList[(cardSelection << 1) + 1]);
               }

               GameFlow.applyState(114);
               return;
            }
            break;
         case 515:
            // Steps the digit of the price selected by priceStep.
            if (isKeyHeld(1)) {
               // With u = powerOfTen(10, 2 - priceStep) and v = powerOfTen(10, 3 - priceStep),
               // mask 1 adds u unless priceValue % v is already at least 9 * u; then it subtracts
               // 9 * u instead, so the place cycles without carrying. With u 10 and v 100, 195
               // becomes 105.
               if (priceValue % GameRenderer.powerOfTen(10, 3 - priceStep) >= 9 * GameRenderer.powerOfTen(10, 2 - priceStep)) {
                  priceValue -= 9 * GameRenderer.powerOfTen(10, 2 - priceStep);
               } else {
                  priceValue += 1 * GameRenderer.powerOfTen(10, 2 - priceStep);
               }
            } else if (isKeyHeld(16)) {
               // Mask 16 works the other way: below one unit it adds 9 * u, so 105 becomes 195 in
               // the same case; otherwise it subtracts u.
               if (priceValue % GameRenderer.powerOfTen(10, 3 - priceStep) < 1 * GameRenderer.powerOfTen(10, 2 - priceStep)) {
                  priceValue += 9 * GameRenderer.powerOfTen(10, 2 - priceStep);
               } else {
                  priceValue -= 1 * GameRenderer.powerOfTen(10, 2 - priceStep);
               }
            }

            // Masks 64 and 4 select which of the three places changes.
            priceStep = (byte)stepValue(64, 4, priceStep, 3, true);
            // Confirm only sets a confirmation message: string 258 when coming from the slot list
            // 507, 1082 otherwise.
            if (isKeyHeld('\u2100')) {
               if (previousScreen == 507) {
                  confirmMessage = getStringAt(258);
               } else {
                  confirmMessage = getStringAt(1082);
               }
            }

            // Back disables confirmation and returns to previousScreen.
            if (isKeyHeld('\u1000')) {
               confirmEnabled = false;
               selectedCardIndex = menuIndex;
               GameFlow.applyState(previousScreen);
               return;
            }
            break;
         case 621:
            // Sets gameType 6 and stores the choice in GameState; choice 0 gives sideMode 2 and
            // any other choice 1.
            if (isKeyHeld('\u2100')) {
               gameType = 6;
               GameState.selectedFile = menuIndex;
               if (menuIndex == 0) {
                  GameState.sideMode = 2;
               } else {
                  GameState.sideMode = 1;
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
            // Option 0 advances the stage. With d the quotient of the two stageDurations entries
            // for formationType, the limit is L = (d - 1) * 2.
            if (isKeyHeld('\u2100')) {
               if (menuIndex == 0) {
                  ++stageIndex;
                  // Stage L + 1 builds entries with stepLimit d and opens 114. From stage L + 9
                  // on, the slot is stored and the run ends at 113; other stages enter stage type
                  // 7. With entries 12 and 3, d is 4 and L is 6, so stage 7 builds entries and
                  // stage 15 ends the run.
                  if (stageIndex == (stageDurations[2 * formationType] / stageDurations[2 * formationType + 1] - 1 << 1) + 1) {
                     selectedIds[0] = activeIndex;
                     stepLimit = stageDurations[2 * formationType] / stageDurations[2 * formationType + 1];
                     GameActions.buildEntries();
                     menuChoice = 0;
                     GameFlow.applyState(114);
                  } else if (stageIndex >= (stageDurations[formationType << 1] / stageDurations[(formationType << 1) + 1] - 1 << 1) + 9) {
                     GameFlow.applyState(113);
                     selectedIds[0] = activeIndex;
                     GameActions.storeSelectedSlot();
                  } else {
                     GameActions.enterStage(7, stageIndex);
                     GameScreens.randomizeSettings();
                     GameFlow.applyState(104);
                  }
               } else if (menuIndex == 1) {
                  GameFlow.applyState(754);
               } else if (menuIndex == 2) {
                  selectedIds[0] = activeCards[activeIndex];
                  GameFlow.applyState(513);
               } else if (menuIndex == 3) {
                  selectedIds[0] = activeIndex;
                  stepLimit = stageDurations[2 * formationType] / stageDurations[2 * formationType + 1];
                  GameActions.buildEntries();
                  GameFlow.applyState(753);
               } else if (menuIndex == 4) {
                  GameFlow.applyState(502);
               }
            } else if (isKeyHeld('\u1000') && !deleteMode) {
               confirmMessage = getStringAt(250);
            }

            // The index is stepped after the keys are handled on every call, so a confirm acts on
            // the entry shown before this call's movement.
            menuIndex = stepValue(1, 16, menuIndex, 5, true);
            return;
         case 754: {
            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(752);
            }

            // Same limit L as screen 752.
            int stageLimit = stageDurations[formationType << 1] / stageDurations[(formationType << 1) + 1] - 1 << 1;
            // Up to L, formationType 2 allows a two-way choice with masks 64 and 4.
            if (stageIndex <= stageLimit && formationType == 2) {
               menuIndex = stepValue(64, 4, menuIndex, 2, true);
            }

            // Past L, six options use masks 1 and 16. tuning has 3 values for the next three
            // stages, then one more per stage up to 7: with L 6, stage 11 allows 5.
            if (stageIndex > stageLimit) {
               menuIndex = stepValue(1, 16, menuIndex, 6, true);
               if (stageIndex <= stageLimit + 3) {
                  tuning = (byte)stepValue(64, 4, tuning, 3, true);
               }
            }

            if (stageIndex >= stageLimit + 4) {
               tuning = (byte)stepValue(64, 4, tuning, stageIndex >= stageLimit + 7 ? 7 : stageIndex - stageLimit, true);
            }
            break;
         }
         case 1101:
         case 1102:
            // Two-entry menus; the scroll check never fires with only two entries.
            if (isKeyHeld(16)) {
               if ((menuIndex = GameScreens.wrapIndex(++menuIndex, 2)) >= 6) {
                  ++scrollOffset;
               }

               GameScreens.syncSelection();
               needsRepaint = true;
               return;
            }

            if (isKeyHeld(1)) {
               if (menuIndex == scrollOffset && scrollOffset > 0) {
                  --scrollOffset;
               }

               menuIndex = GameScreens.wrapIndex(--menuIndex, 2);
               GameScreens.syncSelection();
               needsRepaint = true;
               return;
            }

            // On 1102, option 0 sets gameType 13, mode 7 and lastAction 10, and option 1 mode 6
            // and lastAction 9. On 1101, option 0 sets mode 8 and lastAction 11, and option 1 mode
            // 1, lastAction 1 and resumeFlag. All go to 110, and only the last leaves canAccept
            // and canCancel unchanged.
            if (isKeyHeld('\u2100')) {
               quickPlay = false;
               pressedFlag = false;
               inputReset = true;
               gameType = 0;
               stageIndex = 0;
               if (screen == 1102) {
                  if (menuIndex == 0) {
                     gameType = 13;
                     gameMode = 7;
                     lastAction = 10;
                     canAccept = false;
                     canCancel = false;
                  } else if (menuIndex == 1) {
                     gameMode = 6;
                     lastAction = 9;
                     canAccept = false;
                     canCancel = false;
                  }
               } else if (menuIndex == 0) {
                  stageIndex = 0;
                  gameMode = 8;
                  lastAction = 11;
                  canAccept = false;
                  canCancel = false;
               } else if (menuIndex == 1) {
                  lastSoundId = 0;
                  gameMode = 1;
                  lastAction = 1;
                  resumeFlag = true;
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
