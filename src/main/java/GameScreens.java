/*
 * Screen, loading and lineup logic for the game, written as static helpers that share all their
 * state through GameState2 fields. The three loaders loadResources, loadPhase and updatePhase each
 * do the work of the current GameState2.loadStep and return, so they are called again and again
 * while loadStep advances; setState zeroes loadStep and so ends a sequence. Drawing methods paint
 * onto GameState2.screenGraphics in a 320x224 screen, and many advance shared animation counters
 * such as scrollX, panelTop, zoomLevel or coCount on each call. Lineup helpers swap 35-byte player
 * records in lData and keep scriptBytes, cardSlots, rosterIds and the unit arrays in step.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static; the class extends GameState2 but reaches its fields through the
 * GameState2 name.
 */
public final class GameScreens extends GameState2
{
    // Isometric projection from world coordinates to screen coordinates.
    public static void projectPoint(final int x, final int y, final int z) {
        // Results land in cuCount (screen x) and cxCount (screen y), around the origin 1175, 728.
        // Each product is shifted down twice by 8 bits, so a world step of 65536 moves the point
        // by the full coefficients: projectPoint(65536, 0, 0) gives cuCount 1501 and cxCount 620,
        // while (0, 0, 0) gives the origin itself.
        GameState2.cuCount = 1175 + ((y * 311 >> 8) + (x * 326 >> 8) >> 8);
        // Height z is subtracted before the final shift, so it only lifts the point on screen: z =
        // 256 moves it up by one pixel, and it does not change cuCount.
        GameState2.cxCount = 728 + ((y * 103 >> 8) + (x * -108 >> 8) - z >> 8);
    }

    // Inverse of projectPoint for points on the ground plane.
    public static void unprojectPoint(final int screenX, final int screenY) {
        // The divisor -67166 is the negated determinant of the projection matrix (326*103 +
        // 311*108), so this solves the two screen equations for x and y with z taken as 0. Only
        // one factor of 256 is restored, so the results are world coordinates divided by 256:
        // screen (1501, 620) gives cuCount 256 and cxCount 0, the point projectPoint maps from
        // (65536, 0, 0).
        GameState2.cuCount = ((screenY - 728) * 311 - (screenX - 1175) * 103 << 8) / -67166;
        // Integer division truncates toward zero, so a screen point between the images of two
        // 256-unit steps falls to the one nearer zero: screen (1176, 728) gives cuCount 0.
        GameState2.cxCount = ((screenX - 1175) * -108 - (screenY - 728) * 326 << 8) / -67166;
    }

    /**
     * Shuts the game down: stops sound, closes the record stores through GameActions and stops the
     * features engine when one exists. A failure in any of these is only printed, and the steps
     * after it in the try block are skipped.
     */
    public static void releaseResources() {
        try {
            GameState2.stopSound();
            GameActions.closeRecords();
            if (GameState2.features != null) {
                GameState2.features.stopEngine();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared outside the try so the running flag goes false even when a shutdown step throws.
        GameState2.running = false;
    }

    /**
     * Switches gameState and zeroes score, bonusTimer and loadStep, so the step-driven loaders
     * restart and drawLoadingScreen and drawMatchScreen, which draw nothing at loadStep 0, go
     * blank until a loader sets a step. States 4, 6, 9 and 13 get extra setup below.
     */
    public static void setState(final int state) {
        GameState2.score = 0;
        GameState2.gameState = state;
        GameState2.bonusTimer = 0;
        GameState2.loadStep = 0;
        // Entering state 4 drops the background image; drawLoadingBackground reloads it from
        // string 1149 the next time it is drawn.
        if (state == 4 && GameState2.backgroundImage != null) {
            GameState2.backgroundImage = null;
        }
        if (state == 6) {
            // State 6 picks a hint: drawMatchScreen shows string sliderValue and picks its title
            // from the thresholds 704, 729 and 739.
            GameState2.sliderValue = GameRenderer.randomRange(690, 765);
            // The loop body runs once, for slot 0.
            for (int slot = 0; slot <= 0; ++slot) {
                int pick;
                // Draws again until the value differs from 13, so the value written here is never
                // 13.
                while ((pick = GameRenderer.randomRange(0, 21)) == 13) {}
                GameState2.palette[0] = pick;
            }
            // syncSelection copies clipRight into maxPages.
            syncSelection();
            return;
        }
        // State 13 puts the cursor on the first row and sets changed, which makes drawSquadList
        // and drawTeamScreen repaint their full panels.
        if (state == 13) {
            GameState2.activeIndex = 0;
            GameState2.changed = true;
            return;
        }
        // State 9 switches the UI sprite to segment 93 and advances it one frame.
        if (state == 9) {
            Car.uiSprites.setSegment(93, true);
            Car.uiSprites.advance();
        }
    }

    /**
     * The clip is reset first so the fill covers the whole 320x224 screen even when earlier
     * drawing left a smaller clip.
     */
    public static final void clearScreen(final int color) {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.screenGraphics.setColor(color);
        GameState2.screenGraphics.fillRect(0, 0, 320, 224);
    }

    /**
     * Changes the game speed to mode, held in frameStep. Nothing happens when mode equals the
     * current step or input is locked. The old step is kept in accumulatedFrames so
     * drawStatusIcons can show whether the speed went up or down, tickAccumulator and frameIndex
     * restart at -1, and startTimer freezes the clock.
     */
    public static void changeMode(final int mode) {
        if (mode != GameState2.frameStep && !GameState2.inputLocked) {
            GameState2.accumulatedFrames = GameState2.frameStep;
            // Any step other than 1 counts as fast forward.
            GameState2.fastForward = (mode != 1);
            GameState2.frameStep = mode;
            GameState2.tickAccumulator = -1;
            GameState2.frameIndex = -1;
            startTimer();
        }
    }

    /**
     * Freezes the clock: paused is set first, so the getTimestamp call below returns the stored
     * elapsedTotal instead of the live time. On the first freeze elapsedTotal is 0 and the current
     * time is captured; on later freezes the stored value is kept as it is.
     */
    private static void startTimer() {
        GameState2.paused = true;
        GameState2.elapsedTotal = ((GameState2.elapsedTotal == 0L) ? System.currentTimeMillis() : getTimestamp());
    }

    /**
     * Returns the live millisecond clock, or the frozen value while paused.
     */
    public static long getTimestamp() {
        if (!GameState2.paused) {
            return System.currentTimeMillis();
        }
        return GameState2.elapsedTotal;
    }

    /**
     * Unfreezes the clock and clears the stored time, so the next startTimer captures a fresh
     * current time.
     */
    public static void resetTimer() {
        GameState2.paused = false;
        GameState2.elapsedTotal = 0L;
    }

    /**
     * Draws the speed indicator at the bottom left. Frame 82 is the resting icon; for the first
     * 15*frameStep ticks after changeMode it shows 84 when the new step is larger than the old one
     * and 83 otherwise. At frameStep 4 that window is 60 ticks.
     */
    public static void drawStatusIcons() {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        int frame = 82;
        if (GameState2.tickAccumulator < 15 * GameState2.frameStep) {
            frame = ((GameState2.frameStep > GameState2.accumulatedFrames) ? 84 : 83);
        }
        SpriteSheet.sheets[4].drawSequence(GameState2.screenGraphics, frame, 0, 5, 177, 0, 0, 0);
        // Speed icon by step: 8 gives 87, 4 gives 86, 2 gives 85, any other step 88.
        final int speedFrame = (GameState2.frameStep == 8) ? 87 : ((GameState2.frameStep == 4) ? 86 : ((GameState2.frameStep == 2) ? 85 : 88));
        SpriteSheet.sheets[4].drawSequence(GameState2.screenGraphics, speedFrame, 0, 31, 180, 0, 0, 0);
    }

    /**
     * Opens the main store with false and takes its signature, then opens the backup store with
     * true and takes its signature too. The result is true when the two signatures differ.
     */
    public static boolean hasRecordChanged() {
        GameActions.openStore("DataForRF", false);
        final String signature = GameActions.storeSignature();
        GameActions.openStore("DataForRFBeckup", true);
        return !signature.equals(GameActions.storeSignature());
    }

    /**
     * True when a second game mode is set, gameMode is 2 or 6, or isHeld is set at a level other
     * than 0.
     */
    public static boolean isRestricted() {
        return GameState2.gameMode2 != 0 || GameState2.gameMode == 2 || GameState2.gameMode == 6 || (GameState2.isHeld && GameState2.level != 0);
    }

    /**
     * Reads the GL-BRAND application property and is true only when its trimmed value is "1".
     * getAppProperty returns null for a missing property, so trim then throws; the caller catches
     * that and leaves isFixed as it was.
     */
    private static boolean checkBrand() {
        return GloftRF11.instance.getAppProperty("GL-BRAND").trim().equals("1");
    }

    /**
     * Start-up loader: each call performs the work of the current loadStep and returns, and steps
     * without a case only collect garbage and sleep. Step 1 must come before any getStringAt call,
     * since loadIndexTable fills the string data it reads. Errors are only printed.
     */
    public static void loadResources() {
        try {
            switch (GameState2.loadStep) {
                case 1: {
                    // Loads the string index and the text that every later getStringAt call
                    // depends on.
                    loadIndexTable();
                    GameState2.versionText = GameState2.getStringAt(1092);
                    GameRenderer.loadF7Table();
                    GameActions.loadStrings();
                    return;
                }
                case 2: {
                    try {
                        GameState2.isFixed = checkBrand();
                    }
                    catch (Exception ex) {}
                    // Logo and background come from strings 1148 and 1149; drawLoadingBackground
                    // reloads the background from the same string after setState(4) drops it.
                    GameState2.logoImage = GameState2.loadImage(GameState2.getStringAt(1148), 0, false);
                    GameState2.backgroundImage = GameState2.loadImage(GameState2.getStringAt(1149), 0, false);
                    return;
                }
                case 3: {
                    // After resetArrays(0), six tables are read from their stores by accessRecord
                    // with false as the first argument, each given its current array and its
                    // record name.
                    GameRenderer.resetArrays(0);
                    GameState2.dbPageTable = GameState2.accessRecord(false, GameState2.dbPageTable, "db_pt");
                    GameState2.dbFontTable = GameState2.accessRecord(false, GameState2.dbFontTable, "db_ft");
                    GameState2.qData = GameState2.accessRecord(false, GameState2.qData, "db_tn");
                    GameState2.rData = GameState2.accessRecord(false, GameState2.rData, "db_sn");
                    GameState2.sData = GameState2.accessRecord(false, GameState2.sData, "db_pn");
                    GameState2.dbMaterialTable = GameState2.accessRecord(false, GameState2.dbMaterialTable, "db_tf");
                    // The squads are built (from /d, then the editor's records): initGame after a
                    // match keeps them; the paths that need /d's squads call resetArrays.
                    GameRenderer.storeState = 1;
                    return;
                }
                case 5: {
                    Car.resetAll();
                    return;
                }
                case 7: {
                    // Loads one of the 25 sprite sheets per call. Lowering loadStep by one,
                    // together with the advance between calls, keeps the loader on this step until
                    // counterU reaches 25.
                    if (GameState2.counterU < 25) {
                        --GameState2.loadStep;
                        loadSprite(GameState2.counterU++);
                        return;
                    }
                    // Actors get their sprite references only after every sprite is loaded. The
                    // jump to 30 then skips the unused steps in between. Cache slot 0 serves the
                    // kind 5 sheet, now loaded.
                    SpriteSheet.initSlotCache(0);
                    // initEntities reads bitmapBytes[2], which loadSprite fills while loading
                    // sheet 22, so it has to follow the sheet loads.
                    initEntities();
                    GameState2.counterU = 0;
                    GameState2.loadStep = 30;
                    return;
                }
                case 32: {
                    // Reads the 1783-byte table file "/a" and parses sections 2 to 8 here;
                    // loadPhase parses sections 0 and 1 from the same file at its step 27.
                    final byte[] data = new byte[1783];
                    GameActions.readResource("/a", data);
                    parseSection(data, 2);
                    parseSection(data, 3);
                    parseSection(data, 4);
                    parseSection(data, 5);
                    parseSection(data, 6);
                    parseSection(data, 7);
                    parseSection(data, 8);
                    // Stage and grid tables hold 42 bytes, two halves of 21 entries, and both
                    // halves start as the identity 0..20.
                    GameState2.stageBytes = new byte[42];
                    GameState2.gridBytes = new byte[42];
                    // itemIndices and headerBytes hold six bytes per team, from team*6 to
                    // team*6+5, and -1 marks an empty substitution entry; resetLineup and
                    // movePlayer fill them.
                    GameState2.itemIndices = new byte[12];
                    GameState2.headerBytes = new byte[12];
                    for (byte index = 0; index < 21; ++index) {
                        GameState2.stageBytes[index] = index;
                        GameState2.gridBytes[index] = index;
                        GameState2.gridBytes[index + 21] = index;
                        GameState2.stageBytes[index + 21] = index;
                    }
                    for (byte index = 0; index < 6; ++index) {
                        GameState2.itemIndices[index] = -1;
                        GameState2.itemIndices[index + 6] = -1;
                        // The chained assignment sets both headerBytes[index] and
                        // headerBytes[index + 6] to -1.
                        GameState2.headerBytes[index + 6] = (GameState2.headerBytes[index] = -1);
                    }
                    GameActions.initLeague();
                    return;
                }
                case 34: {
                    // Settings are reset and saved, progress is reset, then settings are reset and
                    // saved again, so default settings are the last thing written.
                    resetSettings();
                    GameActions.syncSaveRecord(false);
                    GameActions.resetProgress();
                    resetSettings();
                    GameActions.syncSaveRecord(false);
                    return;
                }
                case 36: {
                    try {
                        GameState2.isGrabbed = readLeagueUrl();
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                case 40: {
                    // setState zeroes loadStep, ending this load sequence, and activeIndex is set
                    // to 1 after it for the new state.
                    setState(5);
                    GameState2.activeIndex = 1;
                    return;
                }
                default: {
                    // Steps with no work of their own only run the garbage collector and sleep 10
                    // ms.
                    System.gc();
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the GAME-RFLEAGUE property. The length test guarantees at least seven characters
     * before substring(0, 7) is taken. On a match the whole trimmed value, not just the prefix, is
     * stored in keyName.
     */
    private static boolean readLeagueUrl() {
        final String trim = GloftRF11.instance.getAppProperty("GAME-RFLEAGUE").trim();
        if (trim.length() > 6 && trim.substring(0, 7).equals("http://")) {
            GameState2.keyName = trim;
            return true;
        }
        return false;
    }

    /**
     * Default match settings. modeIndex 6 and tempSlot 4 act as pick-at-random values: updatePhase
     * replaces them with randomRange(0, 5) and randomRange(0, 3) while loading a match.
     */
    public static void resetSettings() {
        GameState2.difficultyIndex = 1;
        GameState2.columnCount = 0;
        GameState2.cFCount = 0;
        GameState2.hitX = 0;
        GameState2.modeIndex = 6;
        GameState2.highScore = 0;
        GameState2.pixelCount = 0;
        GameState2.optionB = 0;
        GameState2.saveSlot = 2;
        GameState2.tempSlot = 4;
    }

    /**
     * Random match settings. Of the weather roll, 1 gives highScore 1, 5 gives 2 and any other
     * value 0.
     */
    public static void randomizeSettings() {
        GameState2.tempSlot = GameRenderer.randomRange(0, 3);
        GameState2.modeIndex = GameRenderer.randomRange(0, 5);
        GameState2.optionB = GameRenderer.randomRange(0, 1);
        final int roll = GameRenderer.randomRange(0, 9);
        GameState2.highScore = ((roll == 1) ? 1 : ((roll == 5) ? 2 : 0));
        // Both saveSlot and pixelCount start at 0 and are set to 1 and 3 for highScore 1, the same
        // pairing updatePhase applies.
        GameState2.saveSlot = (GameState2.pixelCount = 0);
        if (GameState2.highScore == 1) {
            GameState2.saveSlot = 1;
            GameState2.pixelCount = 3;
        }
    }

    /**
     * Loader for leaving a match and returning to the menus; like loadResources it runs one step
     * per call, and unnamed steps collect garbage. isSelected is cleared on every call. Step 31
     * ends the sequence through setState.
     */
    public static void loadPhase() {
        try {
            GameState2.isSelected = false;
            switch (GameState2.loadStep) {
                case 1: {
                    releaseAssets();
                    // isSpecial marks a match whose stadium was picked at random (updatePhase sets
                    // it when modeIndex was 6), so the random choice is restored for the next
                    // match.
                    if (GameState2.isSpecial) {
                        GameState2.modeIndex = 6;
                        return;
                    }
                    break;
                }
                case 3: {
                    // boardCells is allocated here as four 256-entry rows and kept until step 25
                    // drops it; the cup arrays get seven slots each.
                    GameState2.boardCells = new int[4][256];
                    GameState2.cupData = new byte[7][];
                    GameState2.cupPixels = new int[7][];
                    GameState2.cupWidths = new int[7];
                    GameState2.cupDepths = new int[7];
                    return;
                }
                case 5: {
                    // While dirty is set these three sheets are not reloaded; step 31 then leaves
                    // through state 12.
                    if (!GameState2.dirty) {
                        SpriteSheet.sheets[6].loadResource(GameState2.getStringAt(1100));
                        SpriteSheet.sheets[14].loadResource(GameState2.getStringAt(1108));
                        SpriteSheet.sheets[9].loadResource(GameState2.getStringAt(1103));
                    }
                    // Returning with lastAction 8 to any screen but 101 loads the 92000-byte "/d"
                    // file into dataBlob and the species names; other paths apply the config flags
                    // and reinitialise the game instead.
                    if (GameState2.lastAction == 8 && GameState2.nextScreen != 101) {
                        GameState2.dataBlob = new byte[92000];
                        GameActions.readResource("/d", GameState2.dataBlob);
                        GameRenderer.loadSpeciesNames();
                        return;
                    }
                    ConfigFlags.apply();
                    GameRenderer.initGame();
                    return;
                }
                case 7: {
                    GameState2.isTransparent = GameActions.openStore("DataForRF", false);
                    GameState2.unitNames[204] = "RFM";
                    return;
                }
                case 9: {
                    GameRenderer.buildNames();
                    GameRenderer.buildIndex();
                    return;
                }
                case 11: {
                    for (int index = 0; index < 7; ++index) {
                        // Loads seven effect images from strings 1127 to 1133 and seven HUD images
                        // from 1140 to 1146; releaseAssets clears the same slots.
                        GameState2.effectImages[index] = GameState2.loadImage(GameState2.getStringAt(index + 1127), 0);
                        GameState2.hudImages[index] = GameState2.loadImage(GameState2.getStringAt(index + 1140), 0);
                    }
                    break;
                }
                case 13: {
                    if (!GameState2.dirty) {
                        // Outside the dirty path spriteCount falls back to staticCount, so later
                        // loops over Car.sprites stop at the static part.
                        Car.spriteCount = Car.staticCount;
                        return;
                    }
                    break;
                }
                case 15:
                // Steps 15 and 19 return at once, without the garbage collection of the default
                // case.
                case 19: {
                    return;
                }
                case 21: {
                    GameState2.skinImage = GameState2.loadImage(GameState2.getStringAt(1136), 0);
                    return;
                }
                case 23: {
                    GameState2.panelImage = GameState2.loadImage(GameState2.getStringAt(1139), 0);
                    return;
                }
                case 25: {
                    GameState2.portraitImage = GameState2.loadImage(GameState2.getStringAt(1117), 0);
                    // boardCells from step 3 is dropped once the portrait is loaded.
                    GameState2.boardCells = null;
                    return;
                }
                case 27: {
                    final byte[] data = new byte[1783];
                    GameActions.readResource("/a", data);
                    // Sections 0 and 1, the shapes and the tile map, are parsed here; the other
                    // sections are parsed by loadResources step 32.
                    parseSection(data, 0);
                    parseSection(data, 1);
                    return;
                }
                case 29: {
                    // lastAction 10 continues in game mode 13; every other path returns to mode 0.
                    // The BattleEngine flags below are reset for the next match either way.
                    if (GameState2.lastAction == 10) {
                        GameState2.gameMode = 13;
                    }
                    else {
                        GameState2.gameMode = 0;
                    }
                    BattleEngine.eventKind = 11;
                    GameState2.isActive = false;
                    BattleEngine.cutsceneActive = false;
                    BattleEngine.freePlay = false;
                    BattleEngine.keyPressed = false;
                    BattleEngine.allowInput = true;
                    BattleEngine.comboA = false;
                    BattleEngine.comboB = false;
                    return;
                }
                case 31: {
                    GameState2.isSelected = false;
                    // The dirty path goes to state 12 and drops the splash image that
                    // drawLoadingScreen drew; it skips the menu reopening below.
                    if (GameState2.dirty) {
                        setState(12);
                        GameState2.dirty = false;
                        GameState2.bgImage = null;
                        System.gc();
                        return;
                    }
                    // Both armies and their first units must exist before the first 11 units of
                    // each side get status 0.
                    if (BattleEngine.currentArmy != null && BattleEngine.currentArmy.units[0] != null && BattleEngine.active != null && BattleEngine.active.units[0] != null) {
                        for (int index = 0; index < 11; ++index) {
                            final Unit player = BattleEngine.currentArmy.units[index];
                            BattleEngine.active.units[index].status = 0;
                            player.status = 0;
                        }
                    }
                    // Reopens the menu screen stored in nextScreen in state 2 with the scroll
                    // reset; setState zeroes loadStep, which ends this sequence.
                    GameState2.scrollDelay = 6;
                    GameState2.scrollOffset2 = 0;
                    setState(2);
                    GameFlow.openMenu(GameState2.nextScreen);
                    return;
                }
                default: {
                    System.gc();
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops references to match-only images, tables and sheets, then collects garbage. Sheets 1,
     * 3, 13, 15, 16, 17 and 23 are among those updatePhase loads for a match, and each is released
     * only if it exists. Errors are only printed, which skips the remaining releases.
     */
    private static void releaseAssets() {
        try {
            GameState2.portraitImage = null;
            GameState2.skinImage = null;
            GameState2.cupData = null;
            GameState2.cupPixels = null;
            GameState2.cupDepths = null;
            GameState2.cupWidths = null;
            if (SpriteSheet.sheets[1] != null) {
                SpriteSheet.sheets[1].release();
            }
            if (SpriteSheet.sheets[3] != null) {
                SpriteSheet.sheets[3].release();
            }
            if (SpriteSheet.sheets[15] != null) {
                SpriteSheet.sheets[15].release();
            }
            if (SpriteSheet.sheets[16] != null) {
                SpriteSheet.sheets[16].release();
            }
            if (SpriteSheet.sheets[17] != null) {
                SpriteSheet.sheets[17].release();
            }
            // settings is released but kept, and updatePhase step 15 reuses the same object;
            // currentMenu is released and cleared.
            if (GameState2.settings != null) {
                GameState2.settings.release();
            }
            if (GameState2.currentMenu != null) {
                GameState2.currentMenu.model.release();
                GameState2.currentMenu = null;
            }
            SpriteSheet.fullImages = null;
            GameState2.statusText2 = null;
            GameState2.tileMap = null;
            GameState2.bankPalette = null;
            GameState2.panelImage = null;
            GameState2.bannerImage = null;
            GameState2.buttonImage2 = null;
            GameState2.shadowImage = null;
            for (int index = 0; index < 7; ++index) {
                GameState2.effectImages[index] = null;
                GameState2.hudImages[index] = null;
            }
            GameState2.tileBytes = null;
            GameState2.overlayImage = null;
            GameState2.cursorImage = null;
            GameState2.dataBlob = null;
            GameState2.iTable = null;
            GameState2.serverName = null;
            GameState2.headerText = null;
            GameState2.buttonLabel = null;
            // Clears every imageSlots entry; the array itself is kept.
            for (int index = 0; index < GameState2.imageSlots.length; ++index) {
                GameState2.imageSlots[index] = null;
            }
            if (SpriteSheet.sheets[13] != null) {
                SpriteSheet.sheets[13].release();
            }
            if (SpriteSheet.sheets[23] != null) {
                SpriteSheet.sheets[23].release();
            }
            GameState2.frameImages = null;
            GameState2.shapeRows = null;
            GameState2.cardFaces = null;
            GameState2.paletteIndices = null;
            GameState2.normalIcon = null;
            System.gc();
            Thread.sleep(10L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Match types 0, 3, 6, 7, 8 and 13 load the paletted image and icons (loader step 19), which
     * their pre-match sequence draws.
     */
    static boolean loadsMatchBanks() {
        int mode = GameState2.gameMode;
        return mode == 0 || mode == 3 || mode == 6 || mode == 7 || mode == 8 || mode == 13;
    }

    /**
     * Pre-match loader: stops sound and clears input on every call, then runs the current loadStep
     * as the other loaders do. Step 1 settles stadium and weather, steps 5 to 11 load the stadium
     * art, step 13 the match sheets, and step 39 applies kits and enters the match state.
     */
    public static void updatePhase() {
        try {
            GameState2.stopSound();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            GameRenderer.clearInputArrays();
            switch (GameState2.loadStep) {
                case 1: {
                    // playerLevel counts match loads; from the fourth one on a random weather can
                    // come up.
                    ++GameState2.playerLevel;
                    Unit.controlledIndex = 0;
                    GameState2.sessionTime = 0L;
                    GameState2.isClosing = false;
                    GameState2.musicOn = false;
                    // isSpecial latches once modeIndex 6, the random stadium, is seen, so
                    // loadPhase can restore that choice after the match.
                    if (!GameState2.isSpecial) {
                        GameState2.isSpecial = GameState2.modeIndex == 6;
                    }
                    if (GameState2.modeIndex == 6) {
                        GameState2.modeIndex = GameRenderer.randomRange(0, 5);
                    }
                    int weather;
                    // Outside mode 2 and active games, highScore 3 is rerolled: before playerLevel
                    // 4 it becomes 0, later a roll of 1 gives 1, 5 gives 2 and anything else 0. In
                    // mode 2 or an active game useCache is set and highScore forced to 0; other
                    // highScore values pass through unchanged.
                    if (GameState2.gameMode != 2 && !GameState2.isActive) {
                        if (GameState2.highScore == 3) {
                            if (GameState2.playerLevel >= 4) {
                                int roll;
                                if ((roll = GameRenderer.randomRange(0, 9)) == 1) {
                                    weather = 1;
                                }
                                else if (roll == 5) {
                                    weather = 2;
                                }
                                else {
                                    weather = 0;
                                }
                            }
                            else {
                                weather = 0;
                            }
                            GameState2.highScore = weather;
                        }
                    }
                    else {
                        GameState2.useCache = true;
                        weather = 0;
                        GameState2.highScore = weather;
                    }
                    // highScore 1 forces pixelCount 3 and saveSlot 1, as randomizeSettings does.
                    if (GameState2.highScore == 1) {
                        GameState2.pixelCount = 3;
                        GameState2.saveSlot = 1;
                    }
                    // Builds sheet 2's cached images for frame pixelCount; step 17 later reads
                    // cachedImages[pixelCount][0] from them.
                    SpriteSheet.sheets[2].buildImages(GameState2.pixelCount, 0, 7, -1);
                    SpriteSheet.sheets[2].setFrameIndex(GameState2.pixelCount);
                    Unit.setAllStates(45);
                    GameRenderer.updateCamera2();
                    // The two team labels are copied before unitNames is cleared below. With no
                    // second game mode gridCounts index the names directly; otherwise they go
                    // through activeCards first.
                    if (GameState2.gameMode2 == 0) {
                        GameState2.hLabels[0] = GameState2.unitNames[GameState2.gridCounts[0]];
                        GameState2.hLabels[1] = GameState2.unitNames[GameState2.gridCounts[1]];
                    }
                    else {
                        GameState2.hLabels[0] = GameState2.unitNames[GameState2.activeCards[GameState2.gridCounts[0]]];
                        GameState2.hLabels[1] = GameState2.unitNames[GameState2.activeCards[GameState2.gridCounts[1]]];
                    }
                    GameState2.pixelY = GameRenderer.randomRange(1, 5);
                    // cBCount by highScore: 0 gives randomRange(20, 30), 1 gives randomRange(0,
                    // 5), anything else randomRange(6, 19).
                    GameState2.cBCount = ((GameState2.highScore == 0) ? GameRenderer.randomRange(20, 30) : ((GameState2.highScore == 1) ? GameRenderer.randomRange(0, 5) : GameRenderer.randomRange(6, 19)));
                    // Every entry of unitNames is set to null; hLabels already holds the two names
                    // still needed.
                    for (int index = 0; index < GameState2.unitNames.length; ++index) {
                        GameState2.unitNames[index] = null;
                    }
                    releaseAssets();
                    GameRenderer.initStars();
                    GameState2.backgroundImage = null;
                    return;
                }
                case 3: {
                    GameRenderer.initBackBuffer();
                    GameRenderer.initTileArrays();
                    return;
                }
                case 5: {
                    // Two level passes: scroll offset 0 with sheet 24, then offset 1 with sheet 23
                    // unless gameMode is 6 or useCache is set. A failing initLevel is printed and
                    // loading goes on.
                    GameRenderer.setScrollOffset(0);
                    try {
                        Car.initLevel();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    SpriteSheet.sheets[24].loadFrom("/9", 7);
                    // Sprites from firstDynamic to spriteCount get the sheet matching their kind
                    // as model, as initEntities does for all sprites at start-up.
                    for (int index = Car.firstDynamic; index < Car.spriteCount; ++index) {
                        Car.sprites[index].model = SpriteSheet.sheets[Car.sprites[index].kind];
                    }
                    if (GameState2.gameMode != 6 && !GameState2.useCache) {
                        GameRenderer.setScrollOffset(1);
                        try {
                            Car.initLevel();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        SpriteSheet.sheets[23].loadFrom("/9", GameState2.isFixed ? 6 : 5);
                        for (int index = Car.firstDynamic; index < Car.spriteCount; ++index) {
                            Car.sprites[index].model = SpriteSheet.sheets[Car.sprites[index].kind];
                        }
                    }
                    // Stadium art index: highScore 1 gives 18; otherwise optionB 1 gives
                    // modeIndex+12, highScore 0 gives modeIndex and other values modeIndex+6. With
                    // modeIndex 2, highScore 2 and optionB 0 it is 8. useCache overrides it with
                    // 0. Step 7 repeats the same choice.
                    int sheet = (GameState2.highScore == 1) ? 18 : ((GameState2.optionB == 1) ? (GameState2.modeIndex + 12) : ((GameState2.highScore == 0) ? GameState2.modeIndex : (GameState2.modeIndex + 6)));
                    if (GameState2.useCache) {
                        sheet = 0;
                    }
                    GameState2.frameImages[0] = GameRenderer.loadImageAsset("/9", 0, sheet);
                    // paletteIndices counts 16-pixel columns in the loaded image: a 256-pixel-wide
                    // image gives 16.
                    GameState2.paletteIndices[0] = GameState2.frameImages[0].getWidth() / 16;
                    return;
                }
                case 6: {
                    // Image 1 follows drawCounter, or 0 while useCache is set.
                    GameState2.frameImages[1] = GameRenderer.loadImageAsset("/9", 1, GameState2.useCache ? 0 : GameState2.drawCounter);
                    GameState2.paletteIndices[1] = GameState2.frameImages[1].getWidth() / 16;
                    return;
                }
                case 7: {
                    int sheet = (GameState2.highScore == 1) ? 18 : ((GameState2.optionB == 1) ? (GameState2.modeIndex + 12) : ((GameState2.highScore == 0) ? GameState2.modeIndex : (GameState2.modeIndex + 6)));
                    if (GameState2.useCache) {
                        sheet = 0;
                    }
                    // Asset 4 is taken when isFixed is set, asset 2 otherwise.
                    GameState2.frameImages[3] = GameRenderer.loadImageAsset("/9", GameState2.isFixed ? 4 : 2, sheet);
                    GameState2.paletteIndices[3] = GameState2.frameImages[3].getWidth() / 16;
                    return;
                }
                case 9: {
                    // Every stadium uses asset 3; the variant comes from tempBytes[stadium*2 + 1],
                    // so stadium 2 reads tempBytes[5]. useCache uses stadium 6.
                    final int[] sheetIds = { 3, 3, 3, 3, 3, 3, 3 };
                    int stadium = GameState2.modeIndex;
                    if (GameState2.useCache) {
                        stadium = 6;
                    }
                    GameState2.frameImages[2] = GameRenderer.loadImageAsset("/9", sheetIds[stadium], GameState2.tempBytes[(stadium << 1) + 1]);
                    GameState2.paletteIndices[2] = GameState2.frameImages[2].getWidth() / 16;
                    return;
                }
                case 10: {
                    // eMIndex is -1 for a roll below 5 and 1 otherwise. lastMenu is 2 in the first
                    // case and the random stageTick, from 40 to tickWindow, in the second.
                    GameState2.eMIndex = ((GameRenderer.randomRange(0, 9) < 5) ? -1 : 1);
                    GameState2.stageTick = GameRenderer.randomRange(40, GameState2.tickWindow);
                    GameState2.lastMenu = ((GameState2.eMIndex == -1) ? 2 : GameState2.stageTick);
                    return;
                }
                case 11: {
                    // useCache is cleared here, so it affects only steps 5 to 11 of this load.
                    GameRenderer.loadTileSet(GameState2.useCache ? 6 : GameState2.modeIndex);
                    GameState2.useCache = false;
                    return;
                }
                case 13: {
                    // Sheets 1, 3, 13, 15 and 16 are left unloaded by loadSprite; they and sheet
                    // 17 are loaded here for the match and released by releaseAssets afterwards.
                    SpriteSheet.sheets[1].loadResource(GameState2.getStringAt(1095));
                    if (GameState2.tempSlot == 4) {
                        GameState2.tempSlot = GameRenderer.randomRange(0, 3);
                    }
                    SpriteSheet.sheets[3].loadResource(GameState2.getStringAt(1097));
                    // Weather segments come in groups of four per highScore value: highScore 2
                    // gives front segment 9 and back segment 8.
                    Car.weatherFront.setSegment(1 + (GameState2.highScore << 2), true);
                    Car.weatherBack.setSegment(0 + (GameState2.highScore << 2), true);
                    // comboCount is 0 unless a pData entry is 8; then it is 2, or 1 when an entry
                    // is also 4.
                    GameState2.comboCount = 0;
                    if (GameState2.pData[0] == 8 || GameState2.pData[1] == 8) {
                        GameState2.comboCount = 2;
                        if (GameState2.pData[0] == 4 || GameState2.pData[1] == 4) {
                            GameState2.comboCount = 1;
                        }
                    }
                    SpriteSheet.sheets[15].setFrameIndex(GameState2.comboCount);
                    SpriteSheet.sheets[15].loadResource(GameState2.getStringAt(1109));
                    SpriteSheet.sheets[16].loadResource(GameState2.getStringAt(1110));
                    SpriteSheet.sheets[17].loadResource(GameState2.getStringAt(1111));
                    // The palette for sheet 13 follows the same branches as the stadium art:
                    // highScore 1 gives 6, optionB 1 gives tempBytes2[modeIndex+6], highScore 0
                    // gives modeIndex, other values tempBytes2[modeIndex].
                    final int palette = (GameState2.highScore == 1) ? 6 : ((GameState2.optionB == 1) ? ((int)GameState2.tempBytes2[GameState2.modeIndex + 6]) : ((GameState2.highScore == 0) ? GameState2.modeIndex : ((int)GameState2.tempBytes2[GameState2.modeIndex])));
                    SpriteSheet.sheets[13].setFrameIndex(palette);
                    SpriteSheet.sheets[13].loadResource(GameState2.getStringAt(1107));
                    // Sprites of kinds 1, 3, 14, 15 and 16 get their segment set again now that
                    // those sheets are loaded; initEntities skipped these kinds at start-up.
                    for (int index = 0; index < Car.spriteCount; ++index) {
                        if (Car.sprites[index].kind == 3 || Car.sprites[index].kind == 1 || Car.sprites[index].kind == 15 || Car.sprites[index].kind == 16 || Car.sprites[index].kind == 14) {
                            Car.sprites[index].setSegment(Car.sprites[index].segment, true);
                        }
                    }
                    break;
                }
                case 15: {
                    // The settings sheet is created once and reused; releaseAssets only releases
                    // its data.
                    if (GameState2.settings == null) {
                        GameState2.settings = new SpriteSheet();
                    }
                    GameState2.settings.kind = 50;
                    GameState2.settings.loadResource(GameState2.getStringAt(1134));
                    return;
                }
                case 17: {
                    GameState2.iTable = new short[8600];
                    SpriteSheet.sheets[1].allocateImages();
                    // Slot 74 of fullImages takes the first cached image of sheet 2 built in step
                    // 1.
                    SpriteSheet.fullImages[74] = SpriteSheet.sheets[2].cachedImages[GameState2.pixelCount][0];
                    return;
                }
                case 19: {
                    // Only match types chosen by loadsMatchBanks load the icons and the paletted
                    // "/t" image; the others leave the switch here.
                    if (!loadsMatchBanks()) {
                        break;
                    }
                    GameRenderer.createIcons();
                    GameRenderer.loadPalettedImage("/t");
                    GameRenderer.loadIconImages();
                    return;
                }
                case 21: {
                    GameState2.shadowImage = GameState2.loadImage(GameState2.getStringAt(1124), 0);
                    (GameState2.nextScene = new Car()).model = new SpriteSheet();
                    GameState2.nextScene.model.kind = 19;
                    GameState2.nextScene.model.loadResource(GameState2.getStringAt(1113));
                    return;
                }
                case 23: {
                    GameState2.bankPalette = GameState2.loadImage(GameState2.getStringAt(1135), 0);
                    GameState2.normalIcon = copyImage(GameState2.loadImage(GameState2.getStringAt(1138), 0));
                    return;
                }
                case 25:
                case 31:
                case 37: {
                    return;
                }
                case 27: {
                    GameState2.buttonImage2 = copyImage(GameState2.loadImage(GameState2.getStringAt(1137), 0));
                    // Clip width and height are copied from panelLeft and panelWidth.
                    GameState2.clipWidth = GameState2.panelLeft;
                    GameState2.clipHeight = GameState2.panelWidth;
                    return;
                }
                case 29: {
                    GameState2.bannerImage = copyImage(GameState2.loadImage(GameState2.getStringAt(1123), 0));
                    return;
                }
                case 35: {
                    GameState2.panelImage = GameState2.loadImage(GameState2.getStringAt(1139), 0);
                    return;
                }
                case 39: {
                    // Each side's kit colour is stored in kTable and applied to that army.
                    GameState2.kTable[0] = BattleEngine.currentArmy.kitColor;
                    GameState2.kTable[1] = BattleEngine.active.kitColor;
                    BattleEngine.currentArmy.applyKit(GameState2.kTable[0]);
                    BattleEngine.active.applyKit(GameState2.kTable[1]);
                    // In game mode 0, cDCount at most 1 with ckCount 1 switches to game mode 6
                    // with eventKind 2 and variant cDCount.
                    if (GameState2.cDCount <= 1 && GameState2.ckCount == 1 && GameState2.gameMode == 0) {
                        BattleEngine.eventKind = 2;
                        GameState2.gameMode = 6;
                        BattleEngine.variant = GameState2.cDCount;
                    }
                    // isRotated goes to state 3 in game mode 0, otherwise to state 10.
                    if (GameState2.isRotated) {
                        GameState2.gameMode = 0;
                        setState(3);
                    }
                    else {
                        setState(10);
                    }
                    // setState zeroed loadStep; writing 38 afterwards keeps it nonzero, and
                    // drawMatchScreen and drawLoadingScreen draw nothing at loadStep 0.
                    GameState2.loadStep = 38;
                    return;
                }
                default: {
                    System.gc();
                    Thread.sleep(10L);
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns its argument, so callers keep the loaded Image itself.
     */
    private static Image copyImage(final Image image) {
        return image;
    }

    /** The trophy animation of 113 and 125 (sprite kind 18), which drawAnim draws. */
    public static void loadCalibration() {
        (GameState2.currentMenu = new Car()).kind = 18;
        GameState2.currentMenu.model = new SpriteSheet();
        GameState2.currentMenu.model.kind = 18;
        // releaseAssets releases this model and clears currentMenu.
        GameState2.currentMenu.model.loadResource("/cal");
    }

    /**
     * Decodes a paletted image: an 8-byte prefix, little-endian width and height, 10 more header
     * bytes, palette and colour counts, the palettes as little-endian ARGB ints, then pixel data
     * either run-length coded or one byte per pixel. Pixels use palette number palette. The
     * palettes go into GameState2.boardCells, which is dropped afterwards unless gameState is 5 or
     * 6.
     */
    public static Image decodePalettedImage(final byte[] data, final int palette) {
        try {
            final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            stream.skipBytes(8);
            final int width = readUShort(stream);
            final int height = readUShort(stream);
            stream.skipBytes(10);
            final int[] pixels = new int[width * height];
            final int paletteCount = stream.readUnsignedByte();
            int colorCount;
            // A colour count byte of 0 means 256 colours.
            if ((colorCount = stream.readUnsignedByte()) == 0) {
                colorCount = 256;
            }
            int bits = colorCount - 1;
            int mask = 1;
            int shift = 0;
            // shift becomes the number of bits needed to index the colours and mask the matching
            // low-bit mask: 16 colours give shift 4 and mask 15, 256 colours give shift 8 and mask
            // 255.
            while (bits != 0) {
                bits >>= 1;
                mask <<= 1;
                ++shift;
            }
            --mask;
            // Outside gameState 5 fresh arrays are allocated; in state 5 the existing boardCells
            // arrays are overwritten, so they must already hold at least paletteCount rows of
            // colorCount entries.
            if (GameState2.gameState != 5) {
                GameState2.boardCells = new int[paletteCount][];
            }
            for (int set = 0; set < paletteCount; ++set) {
                if (GameState2.gameState != 5) {
                    GameState2.boardCells[set] = new int[colorCount];
                }
                for (int entry = 0; entry < colorCount; ++entry) {
                    int color;
                    // A colour whose top (alpha) byte is 0 is stored as 0.
                    if (((color = GameState2.readLittleEndianInt(stream)) & ~0xFFFFFF) == 0) {
                        color = 0;
                    }
                    GameState2.boardCells[set][entry] = color;
                }
            }
            final int encoding = readUShort(stream);
            readUShort(stream);
            int pos = 0;
            final int total = width * height;
            // Encoding 25840 selects run-length data; any other value means one palette index byte
            // per pixel, used without the mask.
            if (encoding == 25840) {
                // Run-length data: low bits hold the color index, high bits the extra repeat count.
                while (pos < total) {
                    final int value = stream.readUnsignedByte() & 0xFF;
                    final int color = GameState2.boardCells[palette][value & mask];
                    // The repeat count is the number of extra copies: with 16 colours the byte
                    // 0x35 gives colour 5 written four times, run 3 plus one.
                    int run = value >> shift;
                    while (run-- >= 0) {
                        pixels[pos++] = color;
                    }
                }
            }
            else {
                for (; pos < total; ++pos) {
                    final int value = stream.readUnsignedByte() & 0xFF;
                    pixels[pos] = GameState2.boardCells[palette][value];
                }
            }
            if (GameState2.gameState != 5 && GameState2.gameState != 6) {
                GameState2.boardCells = null;
            }
            stream.close();
            // createRGBImage with processAlpha true keeps the per-pixel alpha, so stored zeros are
            // transparent.
            final Image image = Image.createRGBImage(pixels, width, height, true);
            System.gc();
            return image;
        }
        catch (Throwable t) {
            // Any failure is passed to rethrow and its result thrown.
            throw rethrow(t);
        }
    }

    /**
     * Reads the string index resource "/o": a leading count of 4-byte entries that is skipped, the
     * record count, one int per record and then the string bytes. itemIds[0] stays 0 and
     * itemIds[recordLimit] is used as the byte length of stringData: with entries 5, 12 and 20, 20
     * bytes are read.
     */
    private static void loadIndexTable() throws IOException {
        final DataInputStream stream = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
        stream.skipBytes(stream.readUnsignedShort() << 2);
        // recordLimit is assigned inside the expression, and the array gets one extra slot so
        // records run from 1 to recordLimit.
        GameState2.itemIds = new int[(GameState2.recordLimit = stream.readUnsignedShort()) + 1];
        for (int index = 1; index < GameState2.recordLimit + 1; ++index) {
            GameState2.itemIds[index] = stream.readInt();
        }
        GameState2.stringData = new byte[GameState2.itemIds[GameState2.recordLimit]];
        stream.readFully(GameState2.stringData, 0, GameState2.stringData.length);
        stream.close();
    }

    /**
     * Creates sheet index with kind equal to its index; the 25-slot array is made on the first
     * call.
     */
    private static void loadSprite(final int index) {
        if (SpriteSheet.sheets == null) {
            SpriteSheet.sheets = new SpriteSheet[25];
        }
        SpriteSheet.sheets[index] = new SpriteSheet();
        SpriteSheet.sheets[index].kind = index;
        // Sheet index loads from string index+1094, except sheets 1, 3, 13, 15 and 16 (strings
        // 1095, 1097, 1107, 1109 and 1110), which updatePhase loads for a match, and sheets 23 and
        // 24. Sheet 5, for example, loads string 1099.
        if (index + 1094 != 1097 && index + 1094 != 1095 && index + 1094 != 1109 && index + 1094 != 1110 && index + 1094 != 1107 && index < 23) {
            SpriteSheet.sheets[index].loadResource(GameState2.getStringAt(index + 1094));
            // Sheets 20, 21 and 22 set bitmapBytes[index-20] to four thirds of their first frame
            // height and pixelBytes[index-20] to the difference: height 12 gives 16 and 4.
            // drawTrainingPanel uses bitmapBytes[1] as a line height.
            if (index >= 20 && index < 25) {
                GameState2.bitmapBytes[index - 23 + 3] = (byte)((SpriteSheet.sheets[index].frameHeights[0] << 2) / 3);
                GameState2.pixelBytes[index - 23 + 3] = (byte)(GameState2.bitmapBytes[index - 23 + 3] - SpriteSheet.sheets[index].frameHeights[0]);
            }
        }
    }

    /**
     * Sets pressedCount to the three-line banner height, bitmapBytes[2]*3 + 6 (54 for a value of
     * 16), and binds every sprite to the sheet of its kind. Segments are set here for all kinds
     * except 1, 3, 13, 14, 15, 16 and 17; updatePhase step 13 sets kinds 1, 3, 14, 15 and 16 once
     * the match sheets are loaded.
     */
    private static void initEntities() {
        GameState2.pressedCount = GameState2.bitmapBytes[2] * 3 + 6;
        for (int index = 0; index < Car.spriteCount; ++index) {
            Car.sprites[index].model = SpriteSheet.sheets[Car.sprites[index].kind];
            if (Car.sprites[index].kind != 3 && Car.sprites[index].kind != 1 && Car.sprites[index].kind != 15 && Car.sprites[index].kind != 16 && Car.sprites[index].kind != 17 && Car.sprites[index].kind != 14 && Car.sprites[index].kind != 13) {
                Car.sprites[index].setSegment(Car.sprites[index].segment, true);
            }
        }
    }

    /**
     * Finds a section in the "/a" table: the file starts with a big-endian count N and N
     * big-endian offsets. Data begins at 2 + 2N; section 0 starts there and section k that many
     * bytes further on as given by table entry k-1. With N 8 and entry 1 holding 40, section 2
     * starts at 58. Counts are read as signed bytes.
     */
    private static void parseSection(final byte[] data, final int section) {
        int offset = 2 + (GameRenderer.readShortBE(data, 0) << 1);
        if (section != 0) {
            offset += GameRenderer.readShortBE(data, 2 + (section - 1 << 1));
        }
        if (section == 0) {
            // Section 0: shapes, each a frame count followed by eight bytes per frame.
            final byte count = data[offset++];
            GameState2.shapeData = new byte[count][][];
            for (int i = 0; i < count; ++i) {
                final byte frames = data[offset++];
                GameState2.shapeData[i] = new byte[frames][];
                for (int j = 0; j < frames; ++j) {
                    GameState2.shapeData[i][j] = new byte[8];
                    System.arraycopy(data, offset, GameState2.shapeData[i][j], 0, 8);
                    offset += 8;
                }
            }
        }
        else if (section == 1) {
            // Section 1: tile map rows, each a big-endian length and that many big-endian shorts.
            final byte count = data[offset++];
            GameState2.tileMap = new short[count][];
            for (int i = 0; i < count; ++i) {
                final short length = GameRenderer.readShortBE(data, offset);
                offset += 2;
                GameState2.tileMap[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    GameState2.tileMap[i][j] = GameRenderer.readShortBE(data, offset);
                    offset += 2;
                }
            }
            // The team picker 103 moves over the whole grid unless a competition narrows it.
            GameState2.minCol = 0;
            GameState2.cameraY2 = GameState2.tileMap[0].length - 1;
        }
        else if (section >= 2 && section <= 7) {
            // Sections 2 to 7: one length byte and that many bytes, stored in abData, sfxData,
            // uData, kData, dataBytes and xBytes2 in that order.
            final byte length = data[offset++];
            final byte[] values = new byte[length];
            System.arraycopy(data, offset, values, 0, length);
            if (section == 2) {
                GameState2.abData = values;
            }
            else if (section == 3) {
                GameState2.sfxData = values;
            }
            else if (section == 4) {
                GameState2.uData = values;
            }
            else if (section == 5) {
                GameState2.kData = values;
            }
            else if (section == 6) {
                GameState2.dataBytes = values;
            }
            else if (section == 7) {
                GameState2.xBytes2 = values;
            }
        }
        else if (section == 8) {
            // Section 8: a count byte and that many big-endian shorts, stored in lValues.
            final byte count = data[offset++];
            GameState2.lValues = new short[count];
            for (int i = 0; i < count; ++i) {
                GameState2.lValues[i] = GameRenderer.readShortBE(data, offset);
                offset += 2;
            }
        }
    }

    // Little-endian unsigned 16-bit value.
    static int readUShort(final DataInputStream stream) {
        try {
            // Low byte first: bytes 0x40, 0x01 give 320.
            return (stream.readByte() & 0xFF) | (stream.readByte() & 0xFF) << 8;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Wraps an index into 0..size-1 for any index from -size upward: index -1 with size 5 gives 4,
     * index 5 gives 0. Below -size the result is negative.
     */
    public static int wrapIndex(final int index, final int size) {
        return (index + size) % size;
    }

    /**
     * Draws a scrolling text page and advances its scroll. Screen 113 draws no frame, 121 a titled
     * button (string 303 or 799 by activeIndex) and other screens a border box. Text is wrapped at
     * 312 pixels and drawn with a 12-pixel line height in a clip from y 67 to 171, centred at x
     * 160, or left-aligned at 25 on screen 121.
     */
    public static void drawTextPage(final String text) {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        if (GameState2.screenId != 113) {
            if (GameState2.screenId == 121) {
                drawButton(10, 36, 301, 147, 0, 61);
                GameState2.drawText(GameState2.screenGraphics, (GameState2.activeIndex == 0) ? GameState2.getStringAt(303) : GameState2.getStringAt(799), 160, 33, 2, 2, 0);
                if (GameState2.gameMode2 != 7 && GameState2.gameMode2 != 6) {
                    GameState2.drawMenuItem(160, 30, 107, 10, 1);
                }
            }
            else {
                drawBorderBox(10, 57, 301, 126);
            }
        }
        GameState2.screenGraphics.setClip(10, 67, 301, 104);
        GameState2.screenGraphics.setColor(Integer.MAX_VALUE);
        final String wrapped = GameState2.wrapText(text, 312);
        final int lines = GameState2.drawWrappedTextFull(wrapped, (GameState2.screenId != 121) ? 160 : 25, GameState2.scrollY, 12, (GameState2.screenId != 121) ? 2 : 1, 0, -1, false, true);
        // Speed levels 1 to 4 move the text up one pixel every 5, 3, 2 or 1 blinkTimer ticks;
        // levels 5 to 7 move it 2, 3 or 4 pixels per call; level 0 stands still.
        final int[] speeds = { 0, 5, 3, 2, 1, 2, 3, 4 };
        if (GameState2.speedLevel != 0) {
            if (GameState2.speedLevel < 5) {
                if (GameState2.blinkTimer % speeds[GameState2.speedLevel] == 0) {
                    --GameState2.scrollY;
                }
            }
            else if (GameState2.speedLevel >= 5) {
                GameState2.scrollY -= speeds[GameState2.speedLevel];
            }
        }
        // Once the last line is above y 51 the page restarts at 187: five lines, 60 pixels,
        // restart when scrollY drops below -9.
        if (GameState2.scrollY + lines * 12 < 51) {
            GameState2.scrollY = 187;
        }
    }

    /**
     * Fixes scrollY at 69 and draws the text at x 18 with a line limit of height/lineHeight:
     * height 48 and lineHeight 12 allow four lines. drawCount becomes y + 5.
     */
    public static void drawDialogText(final String text, final int x, final int y, final int height, final int lineHeight, final int align, final int color, final int style, final boolean wrap, final boolean scroll) {
        GameState2.drawCount = y + 5;
        GameState2.scrollY = 69;
        GameState2.drawWrappedTextFull(text, 18, GameState2.scrollY, lineHeight, 1, 0, height / lineHeight, false, true);
    }

    /**
     * Colour tier of the rating byte at lData[offset], with the same thresholds as tierFromRating.
     */
    private static int getSkillTier(final int offset) {
        if (GameState2.lData[offset] >= 90) {
            return 4;
        }
        if (GameState2.lData[offset] >= 80) {
            return 5;
        }
        if (GameState2.lData[offset] >= 70) {
            return 7;
        }
        return 0;
    }

    /**
     * Maps a rating to the colour argument for drawText: 90 and above gives 4, 80 to 89 gives 5,
     * 70 to 79 gives 7, anything lower 0. A rating of 85 gives 5.
     */
    public static int tierFromRating(final int rating) {
        if (rating >= 90) {
            return 4;
        }
        if (rating >= 80) {
            return 5;
        }
        if (rating >= 70) {
            return 7;
        }
        return 0;
    }

    /**
     * Draws the squad editor for team eiIndex: up to ten rows on the left with position, name and
     * rating, and the stats of the row under the cursor on the right. The leading side's top rated
     * row gets a star, rows above 10 are bench rows shaded dark, and a long name under the cursor
     * scrolls.
     */
    public static void drawSquadEditor() {
        int rowY = 55;
        final int team = GameState2.eiIndex;
        drawBorderBox(-3, 26, 325, 176);
        drawShadowBox(172, 26, 172, 199);
        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 64, 0, 1, 20, 0, 0);
        if (GameState2.buttonImage != null) {
            GameState2.drawBorderedFrame(team, 10, 23);
        }
        GameState2.drawText(GameState2.screenGraphics, GameState2.labelArray[team].toUpperCase(), 29, 24, 1, 1, 0);
        GameState2.drawMenuItem(92, 23, 70, 4, 1);
        GameState2.screenGraphics.setColor(15132394);
        // listed counts the rows checked for the star: 14 less itemCounts[team].
        final int listed = 14 - GameState2.itemCounts[team];
        final byte[] order = new byte[GameState2.cardCounts[team]];
        for (int index = 0; index < GameState2.cardCounts[team]; ++index) {
            order[index] = (byte)index;
        }
        for (int index = 0; index < 3; ++index) {
            if (GameState2.itemIndices[team * 6 + index] != -1) {
                final byte swap = order[GameState2.itemIndices[team * 6 + index]];
                order[GameState2.itemIndices[team * 6 + index]] = order[GameState2.itemIndices[team * 6 + index + 3]];
                order[GameState2.itemIndices[team * 6 + index + 3]] = swap;
            }
        }
        int best = 0;
        int bestRating = 0;
        int leadingTeam;
        // The side with more actions leads; a tie counts for side 0.
        if (BattleEngine.currentArmy.actionCount >= BattleEngine.active.actionCount) {
            leadingTeam = 0;
        }
        else {
            leadingTeam = 1;
        }
        // Rows 0 to 10 use unit ratings and later rows cursorAnim*10; with >= the last of equal
        // ratings wins.
        for (int index = 0; index < listed; ++index) {
            if (((index < 11) ? BattleEngine.instances[leadingTeam].units[index].rating : (GameState2.cursorAnim * 10)) >= bestRating) {
                bestRating = ((index < 11) ? BattleEngine.instances[leadingTeam].units[index].rating : (GameState2.cursorAnim * 10));
                best = index;
            }
        }
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(8), 168, 41, 2, 4, 0);
        final int percentWidth = GameRenderer.measureText("99%", 2);
        int rows = 10;
        // Ten rows are shown, or the whole squad when gridCounts[0] is -1.
        if (GameState2.gridCounts[0] == -1) {
            rows = GameState2.cardCounts[0];
        }
        // The window scrolls so the cursor stays on the tenth row: activeIndex 12 shows rows 3 to
        // 12.
        final int first = (GameState2.activeIndex > 9) ? (GameState2.activeIndex - 9) : 0;
        for (int row = first; row < first + rows; ++row) {
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            if (row > 10) {
                GameState2.screenGraphics.setColor(2695209);
                GameState2.screenGraphics.fillRect(-1, rowY - 1, 175, 12);
            }
            int highlight = 0;
            if (row == GameState2.activeIndex) {
                highlight = 15566336;
            }
            if (15566336 == highlight) {
                Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 76, 0, -9, rowY - 1, 0, 0);
            }
            String positionName = "";
            int position = 0;
            // Bench rows, or every row when gridCounts[0] is -1, take their position from byte 34
            // of the player's record: zero low three bits give position 0 and string 502,
            // otherwise the first set bit among bits 0 to 2 gives position 1 to 3 and string
            // 502+position. A byte of 6 gives position 2 and string 504. Starters use their unit's
            // group.
            if (row >= 11 || GameState2.gridCounts[0] == -1) {
                for (int bit = 0; bit < 4; ++bit) {
                    // Bench rows index itemIndices from team*6 on, so row 11 reads
                    // itemIndices[team*6].
                    final byte player = GameState2.itemIndices[GameState2.eiIndex * 6 + row - 11];
                    if ((GameState2.lData[team * 1050 + player * 35 + 34] & 0x7) == 0x0 && bit == 0) {
                        positionName = GameState2.getStringAt(502);
                        position = 0;
                        break;
                    }
                    if ((GameState2.lData[team * 1050 + player * 35 + 34] & 1 << bit - 1) != 0x0) {
                        positionName = GameState2.getStringAt(bit + 502);
                        position = bit;
                        break;
                    }
                }
            }
            else {
                positionName = GameState2.getStringAt(502 + BattleEngine.instances[team].units[row].group);
                position = BattleEngine.instances[team].units[row].group;
            }
            drawStatBar(6, rowY + 1, position);
            GameState2.drawText(GameState2.screenGraphics, positionName, 11, rowY + 1, 2, 1, 2);
            // The star sits left of the rating column, at 158 less the width of "99%".
            final int starX = 173 - percentWidth - 6 - 11 + 2;
            if (row == best && leadingTeam == team) {
                Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 52, 0, starX - 1, rowY, 0, 0);
            }
            // A name wider than 75 pixels on the cursor row scrolls left 2 pixels per frame inside
            // the clip 34..108, and restarts at clipRight once coCount plus the width drawText
            // returned (kept in dMIndex) falls below 35.
            if (row == GameState2.activeIndex && GameRenderer.measureText(GameState2.nameTable[GameState2.eiIndex][(row < 11) ? row : ((int)GameState2.itemIndices[GameState2.eiIndex * 6 + row - 11])], 2) > 75) {
                GameState2.clipEnabled = true;
                GameState2.clipLeft = 34;
                GameState2.clipRight = 108;
                GameState2.dMIndex = GameState2.drawText(GameState2.screenGraphics, GameState2.nameTable[GameState2.eiIndex][(row < 11) ? row : ((int)GameState2.itemIndices[GameState2.eiIndex * 6 + row - 11])], GameState2.coCount, rowY + 1, 2, 1, 0);
                GameState2.coCount -= 2;
                GameState2.clipEnabled = false;
                if (GameState2.coCount + GameState2.dMIndex < 35) {
                    GameState2.coCount = GameState2.clipRight;
                }
            }
            else {
                GameState2.clipEnabled = true;
                GameState2.clipLeft = 28;
                GameState2.clipRight = 108;
                GameState2.drawText(GameState2.screenGraphics, GameState2.nameTable[GameState2.eiIndex][(row < 11) ? row : ((int)GameState2.itemIndices[GameState2.eiIndex * 6 + row - 11])], 34, rowY + 1, 2, 1, 0);
                GameState2.clipEnabled = false;
            }
            // Ratings are stored in tenths: 87 shows as 8, separator string 925, then 7.
            final int rating = (row < 11) ? BattleEngine.instances[GameState2.eiIndex].units[row].rating : (GameState2.cursorAnim * 10);
            GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(rating / 10).append(GameState2.getStringAt(925)).append(rating % 10).toString(), 165, rowY + 1, 2, 4, 0);
            rowY += 13;
        }
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(14).toUpperCase(), 250, 24, 1, 2, 0);
        // The stats panel follows the cursor row.
        drawPlayerStats(GameState2.activeIndex);
        GameState2.drawMenuItemSimple(82, 118, 70, 0);
    }

    /**
     * Draws the stat panel for one row. Starters copy their live stats into the shared paletteData
     * buffer first; bench rows read bankData[eiIndex*3 + row - 11]. Pairs are printed as
     * second/first for stats 4-5 and 6-7, and in order for 9-10 and 12-13.
     */
    private static void drawPlayerStats(final int row) {
        final String name = GameState2.nameTable[GameState2.eiIndex][(row < 11) ? row : ((int)GameState2.itemIndices[GameState2.eiIndex * 6 + row - 11])];
        byte[] stats;
        if (row < 11) {
            final Unit player = BattleEngine.instances[GameState2.eiIndex].units[row];
            player.syncStats(GameState2.paletteData);
            stats = GameState2.paletteData;
        }
        else {
            stats = GameState2.bankData[GameState2.eiIndex * 3 + row - 11];
        }
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(name).append(":").toString(), 178, 43, 2, 1, 0);
        GameState2.screenGraphics.setColor(5257064);
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.screenGraphics.drawLine(175, 63, 324, 63);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(15), 178, 67, 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(stats[0]).append(" ").append(GameState2.getStringAt(337)).toString(), 254, 67, 2, 4, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(16), 178, 77, 2, 1, 0);
        // The byte is read unsigned and shown in tenths: a stored -73 reads as 183 and shows 18,
        // separator, 3.
        final int heightValue = stats[1] & 0xFF;
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(heightValue / 10).append(GameState2.getStringAt(925)).append(heightValue % 10).append(" ").append(GameState2.getStringAt(25)).toString(), 254, 77, 2, 4, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(17), 178, 87, 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(stats[2]).toString(), 254, 87, 2, 4, 0);
        GameState2.screenGraphics.setColor(5257064);
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.screenGraphics.drawLine(175, 99, 324, 99);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(18), 178, 103, 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(stats[3]).toString(), 254, 103, 2, 4, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(19), 178, 113, 2, 1, 0);
        final byte firstTotal = stats[4];
        final byte firstCount = stats[5];
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(firstCount).append("/").append(firstTotal).toString(), 254, 113, 2, 4, 0);
        GameState2.screenGraphics.setColor(5257064);
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.screenGraphics.drawLine(175, 125, 324, 125);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(20), 178, 129, 2, 1, 0);
        final byte secondTotal = stats[6];
        final byte secondCount = stats[7];
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(secondCount).append("/").append(secondTotal).toString(), 254, 129, 2, 4, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(21), 178, 139, 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(stats[8]).toString(), 254, 139, 2, 4, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(22), 178, 149, 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(stats[9]).append("/").append(stats[10]).toString(), 254, 149, 2, 4, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(23), 178, 159, 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(stats[11]).toString(), 254, 159, 2, 4, 0);
        GameState2.screenGraphics.setColor(5257064);
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(24), 178, 181, 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(stats[12]).append("/").append(stats[13]).toString(), 254, 181, 2, 4, 0);
    }

    /**
     * Draws the lineup list and the stats panel for the selected player. The list, frame and team
     * icon are repainted only while changed is set; the stats panel on the right is drawn on every
     * call.
     */
    public static void drawSquadList() {
        int rowY = 55;
        int statY = 43;
        if (GameState2.changed) {
            drawBorderBox(-2, 30, 324, 173);
            drawShadowBox(172, 26, 172, 199);
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 64, 0, 1, 20, 0, 0);
            if (GameState2.effectImages[0] != null) {
                GameState2.drawIcon(GameState2.screenGraphics, (GameState2.gameMode2 != 0 && GameState2.level != 0 && GameState2.level != 1) ? ((int)GameState2.activeCards[GameState2.gridCounts[0]]) : GameState2.gridCounts[0], 18, 23);
            }
            else {
                GameState2.drawBorderedFrame(0, 18, 23);
            }
            GameState2.drawText(GameState2.screenGraphics, GameState2.labelArray[0], 38, 25, 1, 1, 0);
            int rows = 10;
            if (GameState2.gridCounts[0] == -1) {
                rows = GameState2.cardCounts[0];
            }
            // Rows start at evIndex, the list's scroll position.
            for (int row = GameState2.evIndex; row < GameState2.evIndex + rows; ++row) {
                GameState2.screenGraphics.setClip(0, 0, 320, 224);
                // Bench rows and starters with status 1 get a shaded background.
                if (row > 10 || BattleEngine.currentArmy.units[row].status == 1) {
                    GameState2.screenGraphics.setColor(2132877601);
                    GameState2.screenGraphics.fillRect(0, rowY - 1, 172, 12);
                }
                if (row == GameState2.activeIndex) {
                    Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 76, 0, -9, rowY - 1, 0, 0);
                }
                // scriptBytes maps the row to a player, and the modulo folds the squadSize+index
                // marker written by resetLineup back to that player: squadSize 20 with marker 34
                // gives 14.
                final int playerIndex = GameState2.scriptBytes[0][row] % GameState2.cardCounts[0];
                String positionName = "";
                int position = 0;
                if (row >= 11 || GameState2.gridCounts[0] == -1) {
                    for (int bit = 0; bit < 4; ++bit) {
                        if ((GameState2.lData[0 + playerIndex * 35 + 34] & 0x7) == 0x0 && bit == 0) {
                            positionName = GameState2.getStringAt(502);
                            position = 0;
                            break;
                        }
                        if ((GameState2.lData[0 + playerIndex * 35 + 34] & 1 << bit - 1) != 0x0) {
                            positionName = GameState2.getStringAt(bit + 502);
                            position = bit;
                            break;
                        }
                    }
                }
                else {
                    positionName = GameState2.getStringAt(502 + BattleEngine.instances[0].units[row].group);
                    position = BattleEngine.instances[0].units[row].group;
                }
                drawStatBar(6, rowY + 1, position);
                GameState2.drawText(GameState2.screenGraphics, positionName, 12, rowY + 1, 2, 1, 2);
                int skills = 0;
                // Counts the set bits of byte 32, and up to three are shown: one, two or three
                // skills pick icons 54, 53 and 52.
                for (int bit = 0; bit < 8; ++bit) {
                    if ((GameState2.lData[0 + GameState2.scriptBytes[0][row] % GameState2.cardCounts[0] * 35 + 32] & 1 << bit) != 0x0) {
                        ++skills;
                    }
                }
                if (skills > 3) {
                    skills = 3;
                }
                if (skills != 0) {
                    Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 54 - (skills - 1), 0, 141, rowY + 1, 0, 0);
                }
                // The same name scrolling as in the squad editor, allowed when music is off,
                // isSelected is set or level is not -1, with the clip 32..111.
                if (row == GameState2.activeIndex && (!GameState2.musicOn || GameState2.isSelected || GameState2.level != -1) && GameRenderer.measureText(GameState2.nameTable[0][playerIndex], 2) > 75) {
                    GameState2.clipLeft = 32;
                    GameState2.clipRight = 111;
                    GameState2.clipEnabled = true;
                    GameState2.dMIndex = GameState2.drawText(GameState2.screenGraphics, GameState2.nameTable[0][playerIndex], GameState2.coCount, rowY + 1, 2, 1, 0);
                    GameState2.coCount -= 2;
                    GameState2.clipEnabled = false;
                    if (GameState2.coCount + GameState2.dMIndex < 35) {
                        GameState2.coCount = GameState2.clipRight;
                    }
                }
                else {
                    GameState2.clipLeft = 28;
                    GameState2.clipRight = 108;
                    GameState2.clipEnabled = true;
                    GameState2.drawText(GameState2.screenGraphics, GameState2.nameTable[0][playerIndex], 31, rowY + 1, 2, 1, 0);
                    GameState2.clipEnabled = false;
                }
                GameState2.textBuffer.delete(0, GameState2.textBuffer.length());
                rowY += 13;
            }
            GameState2.drawMenuItemSimple(82, 119, 69, 0);
        }
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(447), 250, 25, 1, 2, 0);
        // With no cursor (activeIndex -1) the panel shows the player at panelGap.
        final int selected = (GameState2.activeIndex == -1) ? GameState2.panelGap : GameState2.activeIndex;
        final int base = 0 + GameState2.scriptBytes[0][selected] % GameState2.cardCounts[0] * 35;
        // Each entry of digitWidths is a stat number: its label is string stat+414 and its value
        // byte stat-1 of the record, coloured by getSkillTier.
        for (int index = 0; index < GameState2.digitWidths.length; ++index) {
            final byte stat = GameState2.digitWidths[index];
            if (selected != -1) {
                GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(stat + 414), 196, statY, 2, 1, 0);
                GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(GameState2.lData[base + stat - 1]).toString(), 282, statY, 2, 1, getSkillTier(base + stat - 1));
            }
            statY += 12;
        }
        statY += 5;
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.screenGraphics.setColor(3482694);
        GameState2.screenGraphics.drawRect(175, statY - 7, 154, 0);
        int shown = 0;
        statY += 2;
        // Skill labels fill two columns: odd-numbered ones at x 184, even ones at x 256, and the
        // row advances 13 pixels after each pair. Skills in bits 0 and 3 land on one row, at 184
        // and 256.
        for (int bit = 0; bit < 8; ++bit) {
            if ((GameState2.lData[base + 32] & 1 << bit) != 0x0) {
                ++shown;
                GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(bit + 507), 172 + ((shown % 2 == 0) ? 84 : 12), statY - 3, 2, 1, 0);
                statY += (shown % 2 == 0) ? 13 : 0;
            }
        }
    }

    /**
     * Fills a 15-pixel band at y from x 37 to 283.
     */
    protected static void drawHeaderBar(final int x, final int y, final int width, final int height) {
        GameState2.screenGraphics.setColor(731736);
        GameState2.screenGraphics.fillRect(37, y, 246, 15);
    }

    /**
     * True when byte 31 of the player's record equals 3; the record is found from the unit's slot
     * modulo the squad size. drawTeamScreen shows the same byte as a status icon.
     */
    public static boolean isInjured(final Unit player) {
        final int team = player.team.side;
        final int index = player.slot % GameState2.cardCounts[team];
        return GameState2.lData[team * 1050 + index * 35 + 31] == 3;
    }

    /**
     * Returns byte 30 of the player's record, found through scriptBytes for the unit's slot;
     * findPlayerName matches the goal log against the same byte.
     */
    public static byte getPlayerRole(final Unit player) {
        final int team = player.team.side;
        final int index = GameState2.scriptBytes[team][player.slot] % GameState2.cardCounts[team];
        return GameState2.lData[team * 1050 + index * 35 + 30];
    }

    /**
     * In phase 0 draws an 11x11 marker centred on x, 40 pixels above y. panelImage is a strip of
     * 11-pixel cells, so drawing it 33 pixels up shows its fourth cell through the clip; anchor 20
     * is TOP|LEFT.
     */
    public static void drawCursor(int x, final int y) {
        if (BattleEngine.phase == 0) {
            final int top = y - 40;
            x -= 5;
            GameState2.screenGraphics.setClip(x, top, 11, 11);
            GameState2.screenGraphics.setColor(0);
            GameState2.screenGraphics.fillRect(x, top, 11, 11);
            GameState2.screenGraphics.drawImage(GameState2.panelImage, x, top - 33, 20);
        }
    }

    /**
     * Draws the team management screen: the lineup with status icons and fitness bars, a tab
     * header, the detail panel and a mini pitch with one marker per starter. While changed is
     * clear only the header and the marker of the cursor's player are drawn again.
     */
    public static void drawTeamScreen() {
        int rowY = 55;
        if (GameState2.changed) {
            drawBorderBox(-3, 26, 325, 176);
            drawShadowBox(172, 26, 172, 199);
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 64, 0, 1, 21, 0, 0);
            if (GameState2.level == 0 && GameState2.gridCounts[0] == -1) {
                GameState2.drawIcon(GameState2.screenGraphics, 205, 10, 25);
            }
            else if (GameState2.effectImages[0] != null) {
                // The icon goes through activeCards for second game modes outside levels 0 and 1,
                // except in mode 7 with an empty creditsText.
                GameState2.drawIcon(GameState2.screenGraphics, (GameState2.gameMode2 != 0 && GameState2.level != 0 && GameState2.level != 1 && (GameState2.gameMode2 != 7 || !GameState2.creditsText.equals(""))) ? ((int)GameState2.activeCards[GameState2.gridCounts[0]]) : GameState2.gridCounts[0], 10, 25);
            }
            else {
                GameState2.drawBorderedFrame(0, 10, 25);
            }
            GameState2.drawText(GameState2.screenGraphics, GameState2.labelArray[0], 29, 26, 1, 1, 0);
            GameState2.screenGraphics.setColor(15132394);
            int rows = 10;
            if (GameState2.gridCounts[0] == -1) {
                rows = GameState2.cardCounts[0];
            }
            for (int row = GameState2.evIndex; row < GameState2.evIndex + rows; ++row) {
                GameState2.screenGraphics.setClip(0, 0, 320, 224);
                // Bench rows are shaded; a bench row holding a committed marker above the squad
                // size, or a starter with status 1, gets frame 80.
                if (row > 10) {
                    GameState2.screenGraphics.setColor(2695209);
                    GameState2.screenGraphics.fillRect(-1, rowY - 1, 173, 12);
                    if (GameState2.scriptBytes[0][row] > GameState2.cardCounts[0]) {
                        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 80, 0, -9, rowY - 1, 0, 0);
                    }
                }
                else if (BattleEngine.currentArmy.units[row].status == 1) {
                    Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 80, 0, -9, rowY - 1, 0, 0);
                }
                // Screens 51 and 302 mark the euIndex row with frame 79 and the cursor row with
                // 76; screen 301 only marks the cursor row.
                if (GameState2.screenId != 51 && GameState2.screenId != 302) {
                    if (GameState2.screenId == 301 && row == GameState2.activeIndex) {
                        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 76, 0, -12, rowY - 1, 0, 0);
                    }
                }
                else {
                    int frame = 0;
                    if (row == GameState2.euIndex) {
                        frame = 79;
                    }
                    else if (row == GameState2.activeIndex && (!GameState2.musicOn || GameState2.isSelected || GameState2.screenId == 302)) {
                        frame = 76;
                    }
                    if (frame != 0) {
                        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, frame, 0, -9, rowY - 1, 0, 0);
                    }
                }
                final int playerIndex = GameState2.scriptBytes[0][row] % GameState2.cardCounts[0];
                String positionName = "";
                int position = 0;
                if (row >= 11 || GameState2.gridCounts[0] == -1) {
                    for (int bit = 0; bit < 4; ++bit) {
                        if ((GameState2.lData[0 + playerIndex * 35 + 34] & 0x7) == 0x0 && bit == 0) {
                            positionName = GameState2.getStringAt(502);
                            position = 0;
                            break;
                        }
                        if ((GameState2.lData[0 + playerIndex * 35 + 34] & 1 << bit - 1) != 0x0) {
                            positionName = GameState2.getStringAt(bit + 502);
                            position = bit;
                            break;
                        }
                    }
                }
                else {
                    positionName = GameState2.getStringAt(502 + BattleEngine.instances[0].units[row].group);
                    position = BattleEngine.instances[0].units[row].group;
                }
                drawStatBar(6, rowY + 1, position);
                GameState2.drawText(GameState2.screenGraphics, positionName, 11, rowY + 1, 2, 1, 2);
                int skills = 0;
                for (int bit = 0; bit < 8; ++bit) {
                    if ((GameState2.lData[0 + GameState2.scriptBytes[0][row] % GameState2.cardCounts[0] * 35 + 32] & 1 << bit) != 0x0) {
                        ++skills;
                    }
                }
                if (skills > 3) {
                    skills = 3;
                }
                if (skills != 0) {
                    Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 54 - (skills - 1), 0, 136, rowY + 1, 0, 0);
                }
                if (row == GameState2.activeIndex && (!GameState2.musicOn || GameState2.isSelected || GameState2.level != -1) && GameRenderer.measureText(GameState2.nameTable[0][playerIndex], 2) > 75) {
                    GameState2.clipLeft = 32;
                    GameState2.clipRight = 111;
                    GameState2.clipEnabled = true;
                    GameState2.dMIndex = GameState2.drawText(GameState2.screenGraphics, GameState2.nameTable[0][playerIndex], GameState2.coCount, rowY + 1, 2, 1, 0);
                    GameState2.coCount -= 2;
                    GameState2.clipEnabled = false;
                    if (GameState2.coCount + GameState2.dMIndex < 35) {
                        GameState2.coCount = GameState2.clipRight;
                    }
                }
                else {
                    GameState2.clipLeft = 28;
                    GameState2.clipRight = 108;
                    GameState2.clipEnabled = true;
                    GameState2.drawText(GameState2.screenGraphics, GameState2.nameTable[0][playerIndex], 31, rowY + 1, 2, 1, 0);
                    GameState2.clipEnabled = false;
                }
                GameState2.textBuffer.delete(0, GameState2.textBuffer.length());
                int fitness;
                // Fitness is 99 less the player's fatigue, capped at 99, and values under 10 show
                // as 0: fatigue 35 gives 64.
                if ((fitness = 99 - BattleEngine.currentArmy.fatigue[BattleEngine.currentArmy.rosterIds[GameState2.scriptBytes[0][row] % GameState2.cardCounts[0]]]) > 99) {
                    fitness = 99;
                }
                if (fitness < 10) {
                    fitness = 0;
                }
                drawRatingBar(159, rowY - 1, fitness);
                // The status icon is drawn one pixel higher; rowY is restored right after.
                --rowY;
                GameState2.screenGraphics.setClip(149, rowY + 1, 9, 9);
                final byte status = GameState2.lData[0 + playerIndex * 35 + 31];
                final BattleEngine home = BattleEngine.currentArmy;
                // panelImage cells are 11 pixels apart: starters with cards show cell 4 for one
                // and 5 for more, sidelined players cell 5, and record status 0, 1, 2 or any other
                // value cells 0 to 3.
                if (row < 11 && GameState2.scriptBytes[0][row] < 11 && home.units[row].cardCount > 0) {
                    GameState2.screenGraphics.drawImage(GameState2.panelImage, 148, rowY - 11 * ((home.units[row].cardCount > 1) ? 5 : 4), 20);
                }
                else if (home.sidelined[row]) {
                    GameState2.screenGraphics.drawImage(GameState2.panelImage, 148, rowY - 55, 20);
                }
                else if (status == 0) {
                    GameState2.screenGraphics.drawImage(GameState2.panelImage, 148, rowY, 20);
                }
                else if (status == 1) {
                    GameState2.screenGraphics.drawImage(GameState2.panelImage, 148, rowY - 11, 20);
                }
                else if (status == 2) {
                    GameState2.screenGraphics.drawImage(GameState2.panelImage, 148, rowY - 22, 20);
                }
                else {
                    GameState2.screenGraphics.drawImage(GameState2.panelImage, 148, rowY - 33, 20);
                }
                ++rowY;
                rowY += 13;
            }
            GameState2.drawMenuItemSimple(82, 119, 67, 0);
            // The mini pitch covers x 227 to 288 and y 162 to 201; the markers below are placed in
            // it by setCameraTarget.
            setViewport(227, 162, 61, 39, false);
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 16, 0, 211, 148, 0, 0);
        }
        GameState2.drawMenuItemSimple(250, 25, 54, 7);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(447 + GameState2.hitIndex), 250, 26, 1, 2, 0);
        if (GameState2.changed) {
            drawPlayerDetail();
        }
        for (int index = 0; index < 11; ++index) {
            if (GameState2.changed || index == GameState2.activeIndex) {
                final BattleEngine home = BattleEngine.currentArmy;
                final Unit player = home.units[index];
                final int position = player.group;
                // Groups 0 and 1 shift their marker 2 units right, all others 5 units left.
                if (position != 1 && position != 0) {
                    setCameraTarget(player.slotX - 5, player.slotY, false);
                }
                else {
                    setCameraTarget(player.slotX + 2, player.slotY, false);
                }
                // Only starters with status 0 get a marker; it is highlighted on the cursor row
                // when music is off or on screens 301 and 302.
                if (home.units[index].status == 0) {
                    GameState2.drawSoftKey(GameState2.cmCount - 14, GameState2.cnCount - 11, position, index == GameState2.activeIndex && (!GameState2.musicOn || GameState2.screenId == 301 || GameState2.screenId == 302));
                }
            }
        }
    }

    /**
     * A 2x8 bar in the colour for the position.
     */
    public static void drawStatBar(final int x, final int y, final int position) {
        final int color = GameState2.colorTable[position];
        GameState2.screenGraphics.setColor(color);
        GameState2.screenGraphics.fillRect(x, y, 2, 8);
    }

    /**
     * Draws a 10-pixel bar at x 160 with the lower heights[value/20] pixels in the level colour
     * and the rest in colorTable2[1]. Value 64 gives level 3 and 7 coloured pixels. drawTeamScreen
     * keeps values within 0..99, so level stays inside the five-entry table.
     */
    private static void drawRatingBar(final int x, final int y, final int value) {
        final int[] heights = { 0, 2, 5, 7, 10 };
        final int level = value / 20;
        GameState2.screenGraphics.setColor(GameState2.colorTable2[level + 1]);
        GameState2.screenGraphics.fillRect(160, y + 1, 3, 10);
        GameState2.screenGraphics.setColor(GameState2.colorTable2[1]);
        GameState2.screenGraphics.fillRect(160, y + 1, 3, 10 - heights[level]);
    }

    /**
     * Draws one of three detail tabs chosen by hitIndex for the cursor's player: 1 lists skills, 2
     * shows foot, positions and the hexagon chart, any other value a page of numbered stats. The
     * stat page compares against the euIndex player when one is marked.
     */
    protected static void drawPlayerDetail() {
        int y = 49;
        final int base = 0 + GameState2.scriptBytes[0][GameState2.activeIndex] % GameState2.cardCounts[0] * 35;
        if (GameState2.hitIndex == 1) {
            // loadingLevel picks a smaller left margin, 34 instead of 40, and 1 instead of 3 on
            // the stat page.
            final int offset = GameState2.loadingLevel ? 34 : 40;
            GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(446), offset + 176, 49, 2, 1, 0);
            y += 20;
            for (int bit = 0; bit < 8; ++bit) {
                if ((GameState2.lData[base + 32] & 1 << bit) != 0x0) {
                    GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(bit + 507), offset + 176, y, 2, 1, 0);
                    y += 12;
                }
            }
        }
        else if (GameState2.hitIndex == 2) {
            final byte foot = GameState2.lData[base + 29];
            GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(GameState2.getStringAt(447)).append(":").toString(), 193, 58, 2, 1, 0);
            // Foot is byte 29 of the record and names string 348+foot.
            GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(foot + 348), 244, 58, 2, 1, 0);
            String positions = "";
            // All positions are listed, space separated, by the same bit test the lists use.
            for (int bit = 0; bit < 4; ++bit) {
                if ((GameState2.lData[base + 34] & 0x7) == 0x0 && bit == 0) {
                    positions = new StringBuffer().append(positions).append(GameState2.getStringAt(502)).toString();
                }
                else if ((GameState2.lData[base + 34] & 1 << bit - 1) != 0x0) {
                    if (positions.length() != 0) {
                        positions = new StringBuffer().append(positions).append(' ').toString();
                    }
                    positions = new StringBuffer().append(positions).append(GameState2.getStringAt(bit + 502)).toString();
                }
            }
            GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(GameState2.getStringAt(501)).append(":").toString(), 193, 76, 2, 1, 0);
            GameState2.drawText(GameState2.screenGraphics, positions, 216, 76, 2, 1, 0);
            drawCrossMarkerOrDiagram(245, 120, 18);
            // The marked player is drawn first in the base colour, then the cursor's player on
            // top, in another colour when a marked player exists.
            if (GameState2.euIndex != -1) {
                final int markedBase = 0 + GameState2.euIndex * 35;
                GameState2.drawHexagon(245, 120, GameState2.lData, markedBase, 2, 197631);
            }
            GameState2.drawHexagon(245, 120, GameState2.lData, base, 1, (GameState2.euIndex != -1) ? 2145452068 : 197631);
        }
        else {
            final int offset = GameState2.loadingLevel ? 1 : 3;
            int compareBase = base;
            if (GameState2.euIndex != -1) {
                compareBase = 0 + GameState2.scriptBytes[0][GameState2.euIndex] % GameState2.cardCounts[0] * 35;
            }
            final boolean keeper = (GameState2.lData[base + 34] & 0x7) == 0x0;
            final boolean compareKeeper = (GameState2.lData[compareBase + 34] & 0x7) == 0x0;
            GameRenderer.resetState(2);
            GameRenderer.selectFont(1);
            // counterS selects a page of eight stats starting at counterS*8; page 2 holds 21 - 16
            // = 5 stats, 16 to 20.
            int stat = GameState2.counterS << 3;
            int count = 8;
            if (GameState2.counterS == 2) {
                count = 21 - (GameState2.counterS << 3);
            }
            for (final int end = stat + count; stat < end; ++stat) {
                GameState2.limitValue = 84;
                final int index = stat;
                if (stat == -1) {
                    return;
                }
                // With a marked player outside screen 301 the comparison value goes at x 264 and
                // the label clip narrows from 84 to 66 pixels.
                if (GameState2.euIndex != -1 && GameState2.screenId != 301) {
                    GameState2.limitValue = 66;
                    byte value = GameState2.lData[compareBase + index];
                    // For keepers stat 0 shows byte 21 instead.
                    if (compareKeeper && index == 0) {
                        value = GameState2.lData[compareBase + 21];
                    }
                    GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(value).toString(), offset + 264, y, tierFromRating(value));
                }
                byte value = GameState2.lData[base + index];
                if (keeper && index == 0) {
                    value = GameState2.lData[base + 21];
                }
                GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(value).toString(), offset + 282, y, tierFromRating(value));
                String label = GameState2.getStringAt(index + 414 + 1);
                // Stat 0 takes label 414 only when both players are keepers, otherwise 415.
                if (keeper && compareKeeper && stat == 0) {
                    label = GameState2.getStringAt(414);
                }
                GameState2.cCCount = offset + 198;
                GameState2.screenGraphics.setClip(GameState2.cCCount, y, GameState2.limitValue, GameState2.bitmapBytes[2]);
                // A label wider than its clip scrolls: rowEnd moves 2 pixels left per such label
                // drawn and wraps back to the label width once the label has passed fully out of
                // view.
                if ((GameState2.rowIndex = GameRenderer.measureText(label, 2)) > GameState2.limitValue) {
                    GameState2.rowStart = GameState2.rowEnd -= 2;
                    GameState2.isDemo = true;
                    if (GameState2.rowIndex + GameState2.rowEnd < 0) {
                        GameState2.rowEnd = GameState2.rowIndex;
                    }
                }
                else {
                    GameState2.rowStart = 0;
                }
                GameState2.drawText(GameState2.screenGraphics, label, GameState2.cCCount + GameState2.rowStart, y, 0);
                GameState2.screenGraphics.setClip(0, 0, 320, 224);
                y += 12;
            }
        }
    }

    /**
     * Swaps two squad entries of team: their 35-byte records, names, level-1 values, starter Unit
     * objects where both are starters, card slot order, fatigue, roster ids and, outside
     * isSelected, the sidelined flags. The keeper anchor is rebuilt when slot 0 is involved.
     */
    static void swapPlayers(final int team, final int first, final int second) {
        final int firstBase = team * 1050 + first * 35;
        final int secondBase = team * 1050 + second * 35;
        // Each player record is 35 bytes; a team holds 30 records.
        for (int index = 0; index < 35; ++index) {
            final byte swap = GameState2.lData[firstBase + index];
            GameState2.lData[firstBase + index] = GameState2.lData[secondBase + index];
            GameState2.lData[secondBase + index] = swap;
        }
        final String name = GameState2.nameTable[team][first];
        GameState2.nameTable[team][first] = GameState2.nameTable[team][second];
        GameState2.nameTable[team][second] = name;
        if (GameState2.level == 1) {
            final int value = GameState2.adValues[first];
            GameState2.adValues[first] = GameState2.adValues[second];
            GameState2.adValues[second] = value;
        }
        // When both are starters the Unit objects trade places and take their new slot numbers, so
        // each unit moves with its player.
        if (first < 11) {
            final Unit player = BattleEngine.instances[team].units[first];
            if (second < 11) {
                final Unit other = BattleEngine.instances[team].units[second];
                GameState2.mapData = new Unit();
                GameState2.mapData = other;
                BattleEngine.instances[team].units[second] = player;
                BattleEngine.instances[team].units[first] = GameState2.mapData;
                BattleEngine.instances[team].units[second].slot = second;
                BattleEngine.instances[team].units[first].slot = first;
                BattleEngine.swapUnits(player, other);
                // The unit now in slot 0 becomes the team anchor in mode 14 with the keeper scale
                // and sheet 1; the unit moved out takes kind 0 and sheet 0.
                if (first == 0) {
                    BattleEngine.instances[team].anchor = BattleEngine.instances[team].units[0];
                    BattleEngine.instances[team].anchor.mode = 14;
                    BattleEngine.instances[team].anchor.scale = Unit.keeperRole;
                    BattleEngine.instances[team].units[first].kind = 1;
                    BattleEngine.instances[team].units[first].model = SpriteSheet.sheets[1];
                    BattleEngine.instances[team].units[second].kind = 0;
                    BattleEngine.instances[team].units[second].model = SpriteSheet.sheets[0];
                }
                // During isSelected the positions of the two slots in cardSlots are swapped as
                // well.
                if (GameState2.isSelected) {
                    byte firstPos = -1;
                    byte secondPos = -1;
                    for (byte index = 0; index < GameState2.cardCounts[team]; ++index) {
                        if (GameState2.cardSlots[team][index] == first) {
                            firstPos = index;
                        }
                        if (GameState2.cardSlots[team][index] == second) {
                            secondPos = index;
                        }
                    }
                    final byte swap = GameState2.cardSlots[team][firstPos];
                    GameState2.cardSlots[team][firstPos] = GameState2.cardSlots[team][secondPos];
                    GameState2.cardSlots[team][secondPos] = swap;
                }
            }
            else {
                byte firstPos = -1;
                byte secondPos = -1;
                // Starter with a bench entry: outside gameState 2, or during isSelected, the card
                // slots swap, the starter's cardCount is cleared and, while itemCounts is below 3,
                // its stats come from a bankData entry. With itemLimits 3 and itemCounts 2 that is
                // bankData[team*3].
                if (GameState2.gameState != 2 || GameState2.isSelected) {
                    for (byte index = 0; index < GameState2.cardCounts[team]; ++index) {
                        if (GameState2.cardSlots[team][index] == first) {
                            firstPos = index;
                        }
                        if (GameState2.cardSlots[team][index] == second) {
                            secondPos = index;
                        }
                    }
                    final byte swap = GameState2.cardSlots[team][firstPos];
                    GameState2.cardSlots[team][firstPos] = GameState2.cardSlots[team][secondPos];
                    GameState2.cardSlots[team][secondPos] = swap;
                    player.cardCount = 0;
                    if (GameState2.itemCounts[team] < 3) {
                        int remaining;
                        int statIndex;
                        if ((remaining = GameState2.itemLimits[team] - GameState2.itemCounts[team]) > 1) {
                            statIndex = 3 - GameState2.itemLimits[team] + GameState2.fadeLevel + team * 3;
                        }
                        else {
                            statIndex = 3 - GameState2.itemCounts[team] + team * 3 - 1;
                        }
                        player.syncStats(GameState2.bankData[statIndex]);
                        player.refresh();
                        player.style = GameActions.randomStyle();
                    }
                }
            }
            // In game mode 7 the tracked player follows the card: it becomes the first slot when
            // the second slot's record matches selectedCard, and moves to the second slot, with
            // trackedPlayer cleared, when the home team's tracked slot was the first.
            if (GameState2.gameMode2 == 7 && GameRenderer.readRecordValue(GameState2.activeCards[GameState2.gridCounts[0]], second) == GameState2.selectedCard) {
                Unit.trackedIndex = first;
                Unit.trackedPlayer = BattleEngine.currentArmy.units[Unit.trackedIndex];
            }
            else if (GameState2.gameMode2 == 7 && team == 0 && Unit.trackedIndex == first) {
                Unit.trackedIndex = second;
                Unit.trackedPlayer = null;
            }
        }
        // Fatigue stays indexed by slot, so each starter slot's unit takes the fatigue stored at
        // the other slot, where its player came from.
        if (first < 11) {
            final Unit player = BattleEngine.instances[team].units[first];
            player.applyFatigue(BattleEngine.instances[team].fatigue[second]);
        }
        if (second < 11) {
            final Unit player = BattleEngine.instances[team].units[second];
            player.applyFatigue(BattleEngine.instances[team].fatigue[first]);
        }
        final int roster = BattleEngine.instances[team].rosterIds[first];
        BattleEngine.instances[team].rosterIds[first] = BattleEngine.instances[team].rosterIds[second];
        BattleEngine.instances[team].rosterIds[second] = roster;
        if (!GameState2.isSelected) {
            final boolean sidelined = BattleEngine.instances[team].sidelined[first];
            BattleEngine.instances[team].sidelined[first] = BattleEngine.instances[team].sidelined[second];
            BattleEngine.instances[team].sidelined[second] = sidelined;
        }
    }

    /**
     * Records which team made a substitution: the first team seen, or 2 once both teams have. Team
     * 0 then team 1 gives 2.
     */
    private static void recordSelection(final int team) {
        if (GameState2.scoreValue == -1) {
            GameState2.scoreValue = team;
        }
        else if (GameState2.scoreValue != team) {
            GameState2.scoreValue = 2;
        }
    }

    /**
     * True once either team's itemCounts differs from its itemLimits, which happens when
     * resetLineup commits a substitution.
     */
    public static boolean hasLineupChanged() {
        return GameState2.itemLimits[0] != GameState2.itemCounts[0] || GameState2.itemLimits[1] != GameState2.itemCounts[1];
    }

    /**
     * Moves a player between slots first and second of team, ordered so first is lower; at least
     * one must be a starter. Before a match (team 0 without isSelected or isSwapped) it swaps the
     * two at once. Otherwise substitutions are queued in scriptBytes and headerBytes for
     * resetLineup to commit, while starter swaps for the home team during a match happen at once.
     */
    static void movePlayer(final int team, int first, int second) {
        if (first != second && (first < 11 || second < 11)) {
            if (first > second) {
                final int swap = first;
                first = second;
                second = swap;
            }
            final int squadSize = GameState2.cardCounts[team];
            // A bench target is refused when no substitutions are left, its entry already holds a
            // committed marker, it holds another starter's pending move, or the starter's status
            // is not 0.
            if (second >= 11 && (GameState2.itemCounts[team] == 0 || GameState2.scriptBytes[team][second] >= squadSize || GameState2.scriptBytes[team][second] < 11 && GameState2.scriptBytes[team][second] != first || BattleEngine.instances[team].units[first].status != 0)) {
                return;
            }
            if (team != 1 && !GameState2.isSelected && !GameState2.isSwapped) {
                // A sidelined home bench player cannot be moved in.
                if (team == 0 && second >= 11 && BattleEngine.currentArmy.sidelined[second]) {
                    return;
                }
                swapPlayers(team, first, second);
            }
            else {
                // A keeper may move only to a bench slot whose record is also a keeper, with zero
                // low three bits in byte 34; every other move of a keeper is refused.
                int firstIsKeeper;
                if (first < 11) {
                    firstIsKeeper = ((BattleEngine.instances[team].units[first].group == 0) ? 1 : 0);
                }
                else {
                    firstIsKeeper = (((GameState2.lData[team * 1050 + BattleEngine.instances[team].rosterIds[first] * 35 + 34] & 0x7) == 0x0) ? 1 : 0);
                }
                int secondNotKeeper = 1;
                if (firstIsKeeper != 0 && second >= 11) {
                    secondNotKeeper = (((GameState2.lData[team * 1050 + BattleEngine.instances[team].rosterIds[second] * 35 + 34] & 0x7) != 0x0) ? 1 : 0);
                }
                if (firstIsKeeper != 0 && secondNotKeeper != 0) {
                    return;
                }
                if (team == 1 || second >= 11 || GameState2.isSwapped) {
                    // Counts bench entries that hold a starter or a committed marker, stopping
                    // past 2; slot is the number of substitution pairs still free. With three
                    // used, a new bench player cannot be brought in.
                    byte used = 0;
                    for (int index = 11; index < squadSize; ++index) {
                        if (GameState2.scriptBytes[team][index] < 11 || GameState2.scriptBytes[team][index] >= squadSize) {
                            ++used;
                        }
                        if (used > 2) {
                            break;
                        }
                    }
                    final int slot = 3 - used;
                    if (used > 2 && GameState2.scriptBytes[team][first] < 11 && GameState2.scriptBytes[team][second] >= 11) {
                        return;
                    }
                    if (team == 0 && second >= 11 && BattleEngine.currentArmy.sidelined[second]) {
                        return;
                    }
                    byte current;
                    // If first already has a pending bench player other than second, that pairing
                    // is undone before the new one is set.
                    if ((current = GameState2.scriptBytes[team][first]) >= 11 && current != second) {
                        GameState2.scriptBytes[team][first] = GameState2.scriptBytes[team][current];
                        GameState2.scriptBytes[team][current] = current;
                    }
                    if (GameState2.scriptBytes[team][second] < 11 && current != second) {
                        swapPlayers(team, GameState2.scriptBytes[team][first], GameState2.scriptBytes[team][second]);
                    }
                    else {
                        // Queues the pair: the first entry at team*6 + 3 - slot and the second at
                        // team*6 + 6 - slot, the same layout resetLineup reads to roll a pair
                        // back. With nothing used, slot 3 writes entries team*6 and team*6 + 3.
                        GameState2.headerBytes[team * 6 + 3 - slot] = GameState2.scriptBytes[team][first];
                        GameState2.headerBytes[team * 6 + 6 - slot] = GameState2.scriptBytes[team][second];
                        final byte swap = GameState2.scriptBytes[team][first];
                        GameState2.scriptBytes[team][first] = GameState2.scriptBytes[team][second];
                        GameState2.scriptBytes[team][second] = swap;
                    }
                    recordSelection(team);
                }
                else {
                    final byte firstEntry = GameState2.scriptBytes[team][first];
                    final byte secondEntry = GameState2.scriptBytes[team][second];
                    // focusIndex follows its player across the swap.
                    if (first == BattleEngine.focusIndex) {
                        BattleEngine.focusIndex = second;
                    }
                    else if (second == BattleEngine.focusIndex) {
                        BattleEngine.focusIndex = first;
                    }
                    swapPlayers(0, first, second);
                    // If the focused unit took part and Car.state is 6 outside phase 0, the home
                    // army's moves are reissued.
                    if ((BattleEngine.instances[0].units[first] == BattleEngine.focusUnit || BattleEngine.instances[0].units[second] == BattleEngine.focusUnit) && Car.state == 6 && BattleEngine.phase != 0) {
                        BattleEngine.currentArmy.issueMoves(false);
                    }
                    // Pending bench entries follow the swapped starters, so a queued substitution
                    // still points at the right slots.
                    if (firstEntry >= 11) {
                        GameState2.scriptBytes[team][firstEntry] = (byte)second;
                        GameState2.scriptBytes[team][second] = firstEntry;
                        GameState2.scriptBytes[team][first] = (secondEntry >= 11) ? secondEntry : ((byte)first);
                    }
                    if (secondEntry >= 11) {
                        GameState2.scriptBytes[team][secondEntry] = (byte)first;
                        GameState2.scriptBytes[team][first] = secondEntry;
                        GameState2.scriptBytes[team][second] = (firstEntry >= 11) ? firstEntry : ((byte)second);
                    }
                    // Both units return to their positions for the new slots.
                    BattleEngine.instances[0].units[first].resetPosition(GameState2.isSelected);
                    BattleEngine.instances[0].units[second].resetPosition(GameState2.isSelected);
                }
            }
            if (-1 == team) {
                InputState.onSwap(first, second);
            }
        }
    }

    public static void resetLineup(final int team) {
        // Commits pending substitutions. Each bench slot holding a starter uses one substitution
        // and is marked with squadSize+index, so it cannot be reused. If the starter is the active
        // player with action 2, that swap is rolled back instead. BattleEngine puts the committed
        // ones on the pitch at the next stoppage (rebuildPending).
        int remaining = GameState2.itemCounts[team];
        final int squadSize = GameState2.cardCounts[team];
        // With itemCounts 3 and bench slot 14 holding starter 7: musicData[team*3] and
        // itemIndices[team*6+3] get 7, itemCounts drops to 2 and the entry becomes squadSize+14.
        // Bench entries holding a bench index return to identity.
        for (int index = 11; index < squadSize; ++index) {
            if (GameState2.scriptBytes[team][index] < 11) {
                if (BattleEngine.activeUnit != null && BattleEngine.activeUnit.action == 2 && team == BattleEngine.activeUnit.team.side && BattleEngine.activeUnit.slot == GameState2.scriptBytes[team][index]) {
                    final byte outgoing = GameState2.headerBytes[team * 6 + 3 - GameState2.itemCounts[team]];
                    final byte incoming = GameState2.headerBytes[team * 6 + 6 - GameState2.itemCounts[team]];
                    GameState2.headerBytes[team * 6 + 3 - GameState2.itemCounts[team]] = -1;
                    GameState2.headerBytes[team * 6 + 6 - GameState2.itemCounts[team]] = -1;
                    GameState2.scriptBytes[team][incoming] = incoming;
                    GameState2.scriptBytes[team][outgoing] = outgoing;
                }
                else {
                    GameState2.musicData[team * 3 + 3 - GameState2.itemCounts[team]] = GameState2.scriptBytes[team][index];
                    GameState2.itemIndices[team * 6 + 6 - GameState2.itemCounts[team]] = GameState2.scriptBytes[team][index];
                    --GameState2.itemCounts[team];
                    GameState2.rebuildPending = true;
                    GameState2.scriptBytes[team][index] = (byte)(squadSize + index);
                }
            }
            else if (GameState2.scriptBytes[team][index] < squadSize) {
                GameState2.scriptBytes[team][index] = (byte)index;
            }
        }
        // Starter slots that hold a bench player are written to itemIndices[team*6 + 3 -
        // remaining], with remaining counting down from the value before the loop above; in the
        // example starter slot 7 holding 14 fills itemIndices[team*6], pairing with the 7 at +3.
        // All starter entries then return to identity.
        for (int index = 0; index < 11; ++index) {
            if (GameState2.scriptBytes[team][index] > 10) {
                GameState2.itemIndices[team * 6 + 3 - remaining] = GameState2.scriptBytes[team][index];
                --remaining;
            }
            GameState2.scriptBytes[team][index] = (byte)index;
        }
    }

    /**
     * Draws a scrolling fixture list. Each fixture is four qShorts entries: two team indexes and,
     * on screen 115, their two scores. Group-stage lists (game mode 1 before isNew) add a group
     * heading every two fixtures. Rows are drawn only between y 68 and 140, and the player's team
     * blinks.
     */
    public static void drawFlagsPlaceholder() {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        drawBorderBox(38, 53, 244, 104);
        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 91, 0, 38, 40, 0, 0);
        String title;
        if (GameState2.gameMode2 == 1) {
            int offset;
            // The title depends on dYIndex, with offset 4 on screen 115 except after lastAction 3
            // with needsRefresh, which uses 3.
            if (GameState2.screenId == 115 && (GameState2.lastAction != 3 || !GameState2.needsRefresh)) {
                offset = 4;
            }
            else {
                offset = 3;
            }
            if (!GameState2.isNew) {
                title = GameState2.getStringAt(486);
            }
            else {
                title = GameState2.getStringAt(487 + GameState2.dYIndex - offset);
            }
        }
        else {
            title = GameState2.getStringAt(65);
        }
        GameState2.drawText(GameState2.screenGraphics, title, 160, 42, 2, 2, 0);
        // Counts fixtures up to pageSize/2 or up to the first entry of -1.
        for (GameState2.rowCount = 0; GameState2.rowCount < GameState2.pageSize >> 1 && GameState2.qShorts[GameState2.rowCount << 2] != -1; ++GameState2.rowCount) {}
        GameState2.cECount = GameState2.scrollY;
        for (int index = 0; index < GameState2.rowCount; ++index) {
            if (index % 2 == 0 && !GameState2.isNew && GameState2.gameMode2 == 1) {
                if ((GameState2.cECount += 24) > 56 + GameState2.bitmapBytes[2] && GameState2.cECount < 140 - GameState2.bitmapBytes[2]) {
                    // Headings read string 485 and a letter: fixtures 0 and 1 give A, 2 and 3 give
                    // B.
                    GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(GameState2.getStringAt(485)).append(" ").append((char)(65 + (index >> 1))).toString(), 45, GameState2.cECount + 3, 2, 1, 0);
                }
                GameState2.cECount += 4;
            }
            if ((GameState2.cECount += 15) > 68 && GameState2.cECount < 140) {
                // side 1 swaps which team of the fixture is drawn on the left, and the order of
                // the scores, after lastAction 3 in the listed screen, needsRefresh and dYIndex
                // cases.
                int side = 0;
                if (GameState2.lastAction == 3) {
                    if (GameState2.screenId == 115) {
                        side = (((GameState2.needsRefresh && GameState2.dYIndex >= 3) || (GameState2.dYIndex == 1 && !GameState2.needsRefresh) || GameState2.dYIndex == 2 || GameState2.dYIndex == 7) ? 0 : 1);
                    }
                    else {
                        side = ((GameState2.needsRefresh && GameState2.dYIndex < 6) ? 1 : 0);
                    }
                }
                // The player's team (gridCounts[0]) is hidden while blinkTimer % 10 is 5 or more,
                // so it blinks every five ticks.
                if (GameState2.qShorts[(index << 2) + side] != GameState2.gridCounts[0] || GameState2.blinkTimer % 10 < 5) {
                    GameState2.drawIcon(GameState2.screenGraphics, GameState2.activeCards[GameState2.qShorts[(index << 2) + side]], 45, GameState2.cECount);
                    GameRenderer.drawSelectionFrame(GameState2.screenGraphics, 45, GameState2.cECount);
                }
                GameState2.drawText(GameState2.screenGraphics, GameState2.unitNames[GameState2.activeCards[GameState2.qShorts[(index << 2) + side]]], 80, GameState2.cECount + 2, 2, 1, 0);
                if (GameState2.qShorts[(index << 2) + (1 - side)] != GameState2.gridCounts[0] || GameState2.blinkTimer % 10 < 5) {
                    GameState2.drawIcon(GameState2.screenGraphics, GameState2.activeCards[GameState2.qShorts[(index << 2) + (1 - side)]], 262, GameState2.cECount);
                    GameRenderer.drawSelectionFrame(GameState2.screenGraphics, 262, GameState2.cECount);
                }
                GameState2.drawText(GameState2.screenGraphics, GameState2.unitNames[GameState2.activeCards[GameState2.qShorts[(index << 2) + (1 - side)]]], 240, GameState2.cECount + 2, 2, 4, 0);
                if (GameState2.screenId == 115) {
                    GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(GameState2.qShorts[(index << 2) + 2 + side]).append(GameState2.getStringAt(932)).append(GameState2.qShorts[(index << 2) + 3 - side]).toString(), 161, GameState2.cECount + 2, 2, 2, 0);
                }
                else {
                    GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(933), 160, GameState2.cECount + 2, 2, 2, 0);
                }
            }
        }
        // The list scrolls up one pixel per call and restarts at 112 once its estimated bottom
        // passes y 32: four group fixtures count 4*3*18/2 = 108 pixels and restart below scrollY
        // -76.
        if (--GameState2.scrollY + GameState2.rowCount * ((!GameState2.isNew && GameState2.gameMode2 == 1) ? 3 : 2) * 18 / 2 < 32) {
            GameState2.scrollY = 112;
        }
    }

    /**
     * Draws a knockout or league fixture list. Up to dYIndex 14 it shows 28 rows with a heading
     * every four, up to 18 eight rows, and later rounds up to four fixtures. In early rounds a
     * fixture with a missing side (-1) remembers the present team, and every fourth row with a
     * remembered team shows that team with string 891 instead of a fixture.
     */
    public static void drawExtendedRoster() {
        short lastTeam = -1;
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        drawBorderBox(38, 53, 244, 104);
        if (GameState2.gameMode2 == 4) {
            int offset;
            if (GameState2.screenId == 115 && (GameState2.lastAction != 3 || !GameState2.needsRefresh)) {
                offset = 4;
            }
            else {
                offset = 3;
            }
            if (!GameState2.isNew) {
                GameState2.drawCaption(5, 40, GameState2.getStringAt(486), 1, 0, 2);
            }
            else {
                // Round titles are numbered from dYIndex 15 in this mode.
                GameState2.drawCaption(5, 40, GameState2.getStringAt(487 + GameState2.dYIndex - 15 - offset), 1, 0, 2);
            }
        }
        GameState2.rowCount = 0;
        if (GameState2.dYIndex <= 14) {
            GameState2.rowCount = 28;
        }
        else if (GameState2.dYIndex <= 18) {
            GameState2.rowCount = 8;
        }
        else {
            while (GameState2.rowCount < 4 && GameState2.qShorts[GameState2.rowCount << 2] != -1) {
                ++GameState2.rowCount;
            }
        }
        GameState2.cECount = GameState2.scrollY;
        for (int index = 0; index < GameState2.rowCount; ++index) {
            if (index % ((GameState2.dYIndex > 14) ? 2 : 4) == 0 && !GameState2.isNew && (GameState2.gameMode2 == 1 || GameState2.gameMode2 == 4)) {
                if ((GameState2.cECount += 24) > 56 + GameState2.bitmapBytes[2] && GameState2.cECount < 140 - GameState2.bitmapBytes[2]) {
                    // Heading letters count groups of four rows up to dYIndex 14 and groups of two
                    // later.
                    GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(GameState2.getStringAt(485)).append(" ").append((char)(65 + (index >> ((GameState2.dYIndex > 14) ? 1 : 2)))).toString(), 45, GameState2.cECount + 3, 2, 1, 0);
                }
                GameState2.cECount += 4;
            }
            if ((GameState2.cECount += 15) > 68 && GameState2.cECount < 140) {
                if (GameState2.activeCards[GameState2.qShorts[(index << 2) + 1]] == -1 || GameState2.activeCards[GameState2.qShorts[index << 2]] == -1) {
                    lastTeam = ((GameState2.activeCards[GameState2.qShorts[(index << 2) + 1]] == -1) ? GameState2.activeCards[GameState2.qShorts[index << 2]] : GameState2.activeCards[GameState2.qShorts[(index << 2) + 1]]);
                }
                if (index % 4 == 3 && lastTeam != -1 && GameState2.dYIndex < 15) {
                    if ((GameState2.qShorts[(index << 2) + 1] != GameState2.gridCounts[0] && GameState2.qShorts[index << 2] != GameState2.gridCounts[0]) || GameState2.blinkTimer % 10 < 5) {
                        GameState2.drawIcon(GameState2.screenGraphics, lastTeam, 45, GameState2.cECount);
                        GameRenderer.drawSelectionFrame(GameState2.screenGraphics, 45, GameState2.cECount);
                    }
                    GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(891), 80, GameState2.cECount + 3, 2, 1, 0);
                    lastTeam = -1;
                }
                else {
                    if (GameState2.qShorts[index << 2] != GameState2.gridCounts[0] || GameState2.blinkTimer % 10 < 5) {
                        GameState2.drawIcon(GameState2.screenGraphics, GameState2.activeCards[GameState2.qShorts[index << 2]], 45, GameState2.cECount);
                        GameRenderer.drawSelectionFrame(GameState2.screenGraphics, 45, GameState2.cECount);
                    }
                    GameState2.drawText(GameState2.screenGraphics, GameState2.unitNames[GameState2.activeCards[GameState2.qShorts[index << 2]]], 80, GameState2.cECount + 3, 2, 1, 0);
                    if (GameState2.qShorts[(index << 2) + 1] != GameState2.gridCounts[0] || GameState2.blinkTimer % 10 < 5) {
                        GameState2.drawIcon(GameState2.screenGraphics, GameState2.activeCards[GameState2.qShorts[(index << 2) + 1]], 262, GameState2.cECount);
                        GameRenderer.drawSelectionFrame(GameState2.screenGraphics, 262, GameState2.cECount);
                    }
                    GameState2.drawText(GameState2.screenGraphics, GameState2.unitNames[GameState2.activeCards[GameState2.qShorts[(index << 2) + 1]]], 240, GameState2.cECount + 3, 2, 4, 0);
                    if (GameState2.screenId == 115) {
                        GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append(GameState2.qShorts[(index << 2) + 2]).append(GameState2.getStringAt(932)).append(GameState2.qShorts[(index << 2) + 3]).toString(), 161, GameState2.cECount + 3, 2, 2, 0);
                    }
                    else {
                        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(933), 160, GameState2.cECount + 3, 2, 2, 0);
                    }
                }
            }
        }
        // The scroll restarts at 102; the threshold is y 56 for later rounds and 300 up to dYIndex
        // 14.
        if (--GameState2.scrollY + GameState2.rowCount * ((!GameState2.isNew && GameState2.gameMode2 == 4) ? 3 : 2) * 18 / 2 < ((GameState2.dYIndex > 14) ? 56 : 300)) {
            GameState2.scrollY = 102;
        }
    }

    /**
     * Builds mLabel for the latest goal: scorer name, string 889 when goalLog's two side entries
     * differ, then the value at offset 3 and an apostrophe. Entries are six per goal, indexed by
     * the total action count less one, capped at 99; with scores 2 and 1 the third goal reads
     * goalLog[12..17].
     */
    public static void updateStatusText() {
        int goal;
        if ((goal = BattleEngine.currentArmy.actionCount + BattleEngine.active.actionCount - 1) > 99) {
            goal = 99;
        }
        // When entries 0 and 2 differ, entry 2 picks the scorer's side; otherwise entry 0 does.
        // Side 0 names come from findPlayerName, side 1 names straight from nameTable[1] by entry
        // 1.
        if (GameState2.goalLog[goal * 6] != GameState2.goalLog[goal * 6 + 2]) {
            if (GameState2.goalLog[goal * 6 + 2] == 0) {
                GameState2.cJIndex = 0;
                GameState2.mLabel = findPlayerName(goal, GameState2.cJIndex);
            }
            else {
                GameState2.cJIndex = 1;
                GameState2.mLabel = GameState2.nameTable[1][GameState2.goalLog[goal * 6 + 1]];
            }
            GameState2.mLabel = new StringBuffer().append(GameState2.mLabel).append(" ").append(GameState2.getStringAt(889)).toString();
        }
        else if (GameState2.goalLog[goal * 6] == 0) {
            GameState2.cJIndex = 0;
            GameState2.mLabel = findPlayerName(goal, GameState2.cJIndex);
        }
        else {
            GameState2.cJIndex = 1;
            GameState2.mLabel = GameState2.nameTable[1][GameState2.goalLog[goal * 6 + 1]];
        }
        GameState2.mLabel = new StringBuffer().append(GameState2.mLabel).append(" ").append(GameState2.goalLog[goal * 6 + 3]).append("'").toString();
    }

    /**
     * Looks through the first 21 home records for byte 30 equal to the goal's entry 1. A match
     * returns that player's name and a space when team is the current army's side, else
     * serverName; no match returns an empty string.
     */
    public static String findPlayerName(final int goal, final int team) {
        for (int index = 0; index < 21; ++index) {
            if (GameState2.goalLog[goal * 6 + 1] == GameState2.lData[0 + index * 35 + 30]) {
                if (team != BattleEngine.currentArmy.side) {
                    return GameState2.serverName;
                }
                return new StringBuffer().append(GameState2.nameTable[team][index]).append(" ").toString();
            }
        }
        return "";
    }

    /**
     * Redraws the scene behind a screen when skipScene is false and isSelected is set, then
     * optionally lays bankPalette on every second row, 112 times from y 0 to 222.
     */
    public static void drawBackground(final boolean skipScene, final boolean scanlines) {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        if (!skipScene && GameState2.isSelected) {
            GameRenderer.redrawView(GameState2.cameraX, GameState2.cameraY);
            GameRenderer.renderScene();
        }
        if (scanlines && GameState2.bankPalette != null) {
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            for (int y = 0; y < 224; y += 2) {
                GameState2.screenGraphics.drawImage(GameState2.bankPalette, 0, y, 0);
            }
        }
    }

    /**
     * Draws the top bar: frame 10, the trimmed text, icon 82 while isSelected, and the soft key
     * icons at the bottom corners. bonusAvailable records whether the left one is shown.
     */
    public static void drawDialog(final String text, final boolean showRight, final boolean showLeft) {
        GameState2.bonusAvailable = showLeft;
        clearFrame(0, 0);
        resetClip();
        final String trimmed = text.trim();
        GameState2.drawText(GameState2.screenGraphics, trimmed, 2, 5, 0, 1, 0);
        if (GameState2.isSelected) {
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 82, 0, 290, 3, 0, 0);
        }
        if (showRight) {
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 15, 0, 320, 224, 0, 0);
        }
        if (showLeft) {
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 14, 0, 0, 224, 0, 0);
        }
    }

    /**
     * Draws frame 10 at the origin.
     */
    private static void clearFrame(final int x, final int y) {
        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 10, 0, 0, 0, 0, 0);
    }

    /**
     * Slides a button in from the right: both frames are drawn at 302 - max(0, buttonCount), the
     * second one pixel right and lower, then buttonCount moves by scrollCount. Once buttonCount
     * goes below 0 scrollCount is zeroed, so the button rests at x 302.
     */
    public static void drawScrollText() {
        GameState2.screenGraphics.setClip(301, 3, GameState2.settings.frameWidths[8] + 1, GameState2.settings.frameHeights[8] + 10);
        GameState2.settings.drawImage(GameState2.screenGraphics, 8, 302 - Math.max(0, GameState2.buttonCount), 4, 0);
        GameState2.settings.drawImage(GameState2.screenGraphics, 8 + GameState2.selectedButton - 1, 302 - Math.max(0, GameState2.buttonCount) + 1, 5, 0);
        if ((GameState2.buttonCount += GameState2.scrollCount) < 0) {
            GameState2.scrollCount = 0;
        }
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
    }

    /**
     * A ticker: buttonLabel moves left 2 pixels per call inside a 15-pixel band and restarts at x
     * 320 once its right end leaves the screen. cellMask keeps the width drawText returned.
     */
    public static void drawTicker() {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.drawDivider(GameState2.screenGraphics, 0, 20, 320, 1, 13, 1);
        GameState2.screenGraphics.setClip(0, 21, 320, 15);
        GameState2.cellMask = GameState2.drawText(GameState2.screenGraphics, GameState2.buttonLabel, GameState2.queuedScreen, 28, 2, 17, 0);
        if ((GameState2.queuedScreen -= 2) + GameState2.cellMask < 0) {
            GameState2.queuedScreen = 320;
        }
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
    }

    /**
     * Fills a horizontal gradient one column at a time, each column a line from y to y+4,
     * interpolating red, green and blue linearly from fromColor towards toColor. With width 10 and
     * red going from 0 to 100, column 5 gets red 50.
     */
    private static void drawGradientBar(final Graphics g, final int x, final int y, final int width, final int height, final int fromColor, final int toColor) {
        final int fromRed = fromColor >> 16;
        final int fromGreen = fromColor >> 8 & 0xFF;
        final int fromBlue = fromColor & 0xFF;
        final int toRed = toColor >> 16;
        final int toGreen = toColor >> 8 & 0xFF;
        final int toBlue = toColor & 0xFF;
        final int redDelta = toRed - fromRed;
        final int greenDelta = toGreen - fromGreen;
        final int blueDelta = toBlue - fromBlue;
        for (int column = x; column < x + width; ++column) {
            final int step = column - x;
            g.setColor(fromRed + redDelta * step / width, fromGreen + greenDelta * step / width, fromBlue + blueDelta * step / width);
            g.drawLine(column, y, column, y + 4);
        }
    }

    /**
     * Fills a full-width band of the fixed banner colour at y with the given height.
     */
    private static void fillBackground(final Graphics g, final int x, final int y, final int width, final int height, final int style) {
        g.setColor(664482);
        g.fillRect(0, y, 320, height);
    }

    /**
     * Draws a one-pixel line across the screen at y as two pieces split at split, clamped to
     * 0..320.
     */
    private static void drawTiledStrip(final Graphics g, final int x, final int y, final int width, final int height, final int split, final int color) {
        final int clamped = GameRenderer.clamp(split, 0, 320);
        GameRenderer.fillColorRect(g, color, 0, y, clamped, 1);
        GameRenderer.fillColorRect(g, color, clamped + 0, y, 320 - clamped, 1);
    }

    protected static void syncSelection() {
        GameState2.maxPages = GameState2.clipRight;
    }

    /**
     * Draws a growing loading bar at y 197: the gradient widens 10 pixels per call and the spinner
     * rides its end; once adjustValue reaches 320 nothing more is drawn.
     */
    protected static void drawLoadingBar(final int x, final int y) {
        if (GameState2.adjustValue >= 320) {
            GameState2.adjustValue = 320;
        }
        else {
            GameState2.screenGraphics.setClip(0, 0, 320, 224);
            drawGradientBar(GameState2.screenGraphics, 0, 197, GameState2.adjustValue, 4, 69500, 162285);
            GameState2.adjustValue += 10;
            Car.loadingSpinner.model.drawWithPalette(GameState2.screenGraphics, GameState2.adjustValue, 199, false, false, Car.loadingSpinner.frameIndex, 0);
            Car.loadingSpinner.advance();
        }
    }

    /**
     * Draws text centred at x 160, wrapped by truncateText when it would pass x 303, one line per
     * '^' piece, and returns the number of lines. Lines outside 0 < y < 224 are counted but not
     * drawn.
     */
    public static int drawTextLines(final String text, final int x, int y, final int lineHeight, final int align, final int color, final int style) {
        final int width = GameRenderer.measureText(text, 1);
        int left;
        // left is where the centred text would start, at least 17: a 200-pixel text starts at 60.
        if ((left = 160 - (width >> 1)) < 17) {
            left = 17;
        }
        final String fitted;
        if ((fitted = truncateText(text, left, 303)) == null) {
            return 0;
        }
        final int length = fitted.length();
        int start = 0;
        int lines = 0;
        // Lines are separated by '^'.
        while (start < length) {
            int end;
            if ((end = fitted.indexOf(94, start)) == -1) {
                end = length;
            }
            if (y > 0 && y < 224) {
                final String line = fitted.substring(start, end);
                GameState2.drawText(GameState2.screenGraphics, line, 160, y, 1, 2, 0);
            }
            y += lineHeight;
            start = end + 1;
            ++lines;
        }
        return lines;
    }

    /**
     * Draws the loading screen for the current loadStep, and nothing at step 0. The dirty path
     * shows the centred splash image (anchor 17 is HCENTER|TOP) with an animated bank in the
     * corner; otherwise a box with string 687 and a progress bar out of 30 steps. menuOpen asks
     * for one full clear first.
     */
    public static void drawLoadingScreen() {
        if (GameState2.loadStep == 0) {
            return;
        }
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        if (GameState2.dirty) {
            clearScreen(0);
            GameState2.screenGraphics.drawImage(GameState2.bgImage, 160, (224 - GameState2.bgImage.getHeight()) / 2, 17);
            GameState2.currentBank.advance();
            GameState2.currentBank.model.drawWithPalette(GameState2.screenGraphics, 290, 194, false, false, GameState2.currentBank.frameIndex, 0);
            return;
        }
        if (GameState2.menuOpen) {
            clearScreen(29238);
            GameState2.menuOpen = false;
        }
        drawBorderBox(19, 91, 282, 42);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(687), 160, 106, 2, 18, 0);
        if (GameState2.loadStep != 0) {
            drawProgressBar(87, 120, 146, GameState2.loadStep, 30);
        }
    }

    /**
     * Draws a two-choice panel. State 13 uses a wider, taller panel with extra text; other states
     * show title 855, or 856 on screen 16. The animated cursor sits on the row for activeIndex (0
     * at y 100, otherwise 130) and the other row gets sprite 63.
     */
    public static void drawMainMenu() {
        int x;
        int height;
        int y;
        int textY;
        if (GameState2.gameState == 13) {
            x = 8;
            height = 190;
            y = 58;
            textY = 120;
        }
        else {
            x = 22;
            height = 120;
            y = 40;
            textY = 102;
        }
        // The panel is centred: its width is 320 less twice x.
        drawPanel(x, y, 320 - (x << 1), height, -1391262683, true);
        String title;
        if (GameState2.gameState == 13) {
            title = GameState2.getStringAt(854);
            GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(543), 160, textY + GameState2.bitmapBytes[1] + 23, 2, 2, 0);
            GameState2.drawWrappedText(GameState2.wrapText(GameState2.getStringAt(547), 320 - x * 2 - 20), 160, textY + GameState2.bitmapBytes[1] + 40, 8, 1, 2, 0, -1);
        }
        else {
            title = GameState2.getStringAt(855 + ((GameState2.screenId == 16) ? 1 : 0));
        }
        GameState2.drawText(GameState2.screenGraphics, title, 160, 68, 1, 2, 0);
        if (GameState2.activeIndex == 0) {
            Car.menuCursor.model.drawWithPalette(GameState2.screenGraphics, 114, 100, false, false, Car.menuCursor.frameIndex, 0);
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 63, 0, 114, 130, 0, 0);
        }
        else {
            Car.menuCursor.model.drawWithPalette(GameState2.screenGraphics, 114, 130, false, false, Car.menuCursor.frameIndex, 0);
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 63, 0, 114, 100, 0, 0);
        }
        Car.menuCursor.advance();
        GameState2.screenGraphics.setColor(16777215);
        // bufferValues keeps the string ids of the two choices.
        GameState2.bufferValues = new int[] { 515, 516 };
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(515).toUpperCase(), 160, 106, 2, 2, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(516).toUpperCase(), 160, 136, 2, 2, 0);
        GameState2.drawTopBar(44, false);
    }

    /**
     * Wraps text to the space left before x 303 when it would run past it: x 17 leaves 286 pixels.
     * The right edge is fixed at 303.
     */
    static String truncateText(String text, final int x, final int limit) {
        if (x + GameState2.measureTextWidth(text) > 303) {
            text = GameState2.wrapText(text, 303 - x);
        }
        return text;
    }

    /**
     * Draws the pre-match screen, and nothing at loadStep 0. With isRotated it lists the match
     * settings for both teams; otherwise it shows a hint chosen by sliderValue. Both add the top
     * dialog, and the info bar is drawn except on the hint screen in gameState 10.
     */
    public static void drawMatchScreen() {
        if (GameState2.loadStep == 0) {
            return;
        }
        drawLoadingBackground();
        if (GameState2.isRotated) {
            drawBorderBox(27, 25, 265, 170);
            drawShadowBox(30, 65, 289, 65);
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 27, 0, 160, 40, 0, 0);
            GameState2.drawBorderedFrame(0, 100, 34);
            GameState2.drawBorderedFrame(1, 205, 34);
            GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[0], 99, 49, 1, 1, 0);
            GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[1], 205, 49, 1, 1, 0);
            // Seven setting rows 15 pixels apart from y 80. The first five print values, while
            // rows 5 and 6 show the weather and option icons instead.
            GameState2.bufferValues = new int[] { 353, 354, 355, 363, 356, 357, 358 };
            for (int index = 0; index < GameState2.bufferValues.length; ++index) {
                final int rowY = 80 + index * 15;
                GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(GameState2.bufferValues[index]), 85, rowY, 2, 17, 0);
                String value = "";
                switch (index) {
                    case 0: {
                        value = new StringBuffer().append(GameState2.uData[GameState2.difficultyIndex]).append(" ").append(GameState2.getStringAt(337)).toString();
                        break;
                    }
                    case 1: {
                        value = GameState2.getStringAt(376 + GameState2.columnCount);
                        break;
                    }
                    case 2: {
                        value = GameState2.getStringAt(393 + GameState2.cFCount);
                        break;
                    }
                    case 3: {
                        value = GameState2.getStringAt(391 + GameState2.hitX);
                        break;
                    }
                    case 4: {
                        // Stadium 6, the random one, shows string 365, any other 367+modeIndex.
                        value = GameState2.getStringAt((GameState2.modeIndex == 6) ? 365 : (367 + GameState2.modeIndex));
                        break;
                    }
                    case 5: {
                        Car.weatherIcons.model.drawPaletted(GameState2.screenGraphics, 1 + GameState2.highScore, 0, 225, rowY - 6, 0, 0);
                        break;
                    }
                    case 6: {
                        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 74 + GameState2.optionB, 0, 225, rowY - 4, 0, 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (index < 5) {
                    GameState2.drawText(GameState2.screenGraphics, value, 225, rowY, 2, 18, 0);
                }
            }
            drawDialog(GameState2.getStringAt(687), false, false);
            GameRenderer.drawInfoBar();
            return;
        }
        drawBorderBox(27, 28, 265, 173);
        // The title steps up at sliderValue 704, 729 and 739: sliderValue 730 gives 768.
        int titleId = 766;
        if (GameState2.sliderValue >= 704) {
            ++titleId;
        }
        if (GameState2.sliderValue >= 729) {
            ++titleId;
        }
        if (GameState2.sliderValue >= 739) {
            ++titleId;
        }
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(titleId), 160, 41, 1, 2, 0);
        final String hint = GameState2.wrapText(GameState2.getStringAt(GameState2.sliderValue), 237);
        // The hint is centred vertically on y 102 at 8 pixels a line: three lines start at y 90.
        GameState2.drawWrappedText(hint, 41, 102 + (-GameRenderer.countLines(hint) << 3) / 2, 8, 1, 1, 0, -1);
        drawDialog(GameState2.getStringAt(689), false, false);
        if (GameState2.gameState != 10) {
            GameRenderer.drawInfoBar();
        }
    }

    /**
     * Draws the loading progress as progress out of 30 over 146 pixels at a fixed position: step
     * 15 fills 73. The dirty path draws a thin bar with a frame; the other draws a bordered track
     * and clips the gradient to the filled width.
     */
    private static void drawProgressBar(final int x, final int y, final int width, int progress, final int max) {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        if (GameState2.dirty) {
            GameState2.screenGraphics.setColor(1515606);
            GameState2.screenGraphics.fillRect(87, 122, 146, 1 + (GameState2.dirty ? 1 : 0));
            GameState2.screenGraphics.setColor(16742144);
            if (progress > 30) {
                progress = 30;
            }
            GameState2.screenGraphics.fillRect(87, 122, progress * 146 / 30, 1 + (GameState2.dirty ? 1 : 0));
            GameState2.screenGraphics.setColor(13421772);
            GameState2.screenGraphics.drawRect(85, 120, 149, 4 + (GameState2.dirty ? 1 : 0));
            return;
        }
        GameState2.screenGraphics.setColor(7253259);
        GameState2.screenGraphics.drawLine(86, 121, 86, 123);
        GameState2.screenGraphics.setColor(7253259);
        GameState2.screenGraphics.drawLine(233, 121, 233, 123);
        GameState2.screenGraphics.setColor(7253259);
        GameState2.screenGraphics.fillRect(87, 120, 146, 5);
        GameState2.screenGraphics.setColor(0);
        GameState2.screenGraphics.fillRect(87, 121, 146, 3);
        if (progress > 30) {
            progress = 30;
        }
        GameState2.screenGraphics.setClip(87, 121, progress * 146 / 30, 3);
        drawGradientBar(GameState2.screenGraphics, 87, 120, 146, 4, 14818828, 8523013);
    }

    /**
     * Plays a banner slide driven by scrollX, one frame per call; resetAnimation zeroes scrollX,
     * zoomLevel and panelTop before it starts. Up to frame 45 the band and its edge line are
     * drawn, from frame 4 the banner image (to 39) and text (to 40) appear, frames 41 to 45 close
     * the band 4 pixels a side per frame, and from frame 46 a line shrinks from the left by 160
     * pixels a frame.
     */
    public static void drawTextPageSlide(final String text) {
        GameState2.screenGraphics.setClip(0, 34, 320, 35);
        if (GameState2.scrollX < 46) {
            fillBackground(GameState2.screenGraphics, 0, 38 + GameState2.panelTop, 320, 28 - (GameState2.panelTop << 1), 0);
            drawTiledStrip(GameState2.screenGraphics, 0, 66 - GameState2.panelTop, 320, 1, GameState2.scrollX * 84, 16774432);
        }
        else {
            GameState2.screenGraphics.setColor(10289013);
            GameState2.screenGraphics.drawLine(GameState2.zoomLevel, 37 + GameState2.panelTop, 320, 37 + GameState2.panelTop);
        }
        if (GameState2.scrollX > 3) {
            // Sound 6 plays at frame 4 only, in BattleEngine phases 3 to 8 with subPhase 0, unless
            // cellCount is 99.
            if (BattleEngine.subPhase == 0 && BattleEngine.phase >= 3 && BattleEngine.phase <= 8 && GameState2.cellCount != 99 && GameState2.scrollX == 4) {
                GameState2.sfxEnabled = false;
                GameState2.playSound(6);
            }
            GameState2.drawDivider(GameState2.screenGraphics, 0, 38 + GameState2.panelTop, 320, 1, 28 - (GameState2.panelTop << 1), 1);
            GameState2.screenGraphics.setClip(0, 18, 320, 224);
            final int left = 288 - GameState2.bannerImage.getWidth();
            if (GameState2.scrollX < 40) {
                GameState2.screenGraphics.drawImage(GameState2.bannerImage, left, 29, 0);
            }
            if (GameState2.scrollX < 41) {
                GameState2.drawText(GameState2.screenGraphics, text, left >> 1, 52, 0, 18, 0);
            }
            if (GameState2.scrollX > 40 && GameState2.scrollX < 46) {
                GameState2.panelTop += 4;
            }
            if (GameState2.scrollX > 45) {
                GameState2.zoomLevel += 160;
            }
        }
        ++GameState2.scrollX;
    }

    /**
     * Draws the score banner. pressedCount is shrunk to three quarters outside phase 1 (54 becomes
     * 40) for this call only, since it is reset to the three-line height at the end. Mode 2 draws
     * nothing. From banner frame 4 to 44 both sides' flags, names and scores are shown, plus the
     * scorer line mLabel in phase 1.
     */
    public static void updateStarsView() {
        if (BattleEngine.phase != 1) {
            GameState2.pressedCount = GameState2.pressedCount * 3 / 4;
        }
        if (GameState2.gameMode == 2) {
            return;
        }
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.paused2 = true;
        drawTimedBanner(137, GameState2.pressedCount, 50);
        GameState2.paused2 = false;
        if (GameState2.scrollX > 3 && GameState2.scrollX < 45) {
            final int rowY = 138 + (GameState2.pressedCount >> 1) - ((BattleEngine.phase == 1) ? 6 : 0);
            GameState2.drawFrame(BattleEngine.idleState, 83, rowY, 16);
            GameState2.drawCursor(GameState2.screenGraphics, 83, rowY, 0, 16);
            GameState2.drawFrame(BattleEngine.awaySide, 224, rowY, 16);
            GameState2.drawCursor(GameState2.screenGraphics, 224, rowY, 0, 16);
            GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[BattleEngine.idleState], 70, rowY, 0, 20, 1);
            GameState2.drawText(GameState2.screenGraphics, GameState2.hLabels[BattleEngine.awaySide], 250, rowY, 0, 17, 1);
            // In phase 1 each score stays lit when actionSide is that side and otherwise shows for
            // three ticks of every six; inputReset swaps which army's count goes left.
            if (BattleEngine.phase != 1 || BattleEngine.actionSide == BattleEngine.idleState || BattleEngine.phaseCounter % 6 < 3) {
                final BattleEngine team = GameState2.inputReset ? BattleEngine.currentArmy : BattleEngine.active;
                GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(team.actionCount).toString(), 152, rowY, 0, 20, 1);
            }
            if (BattleEngine.phase != 1 || BattleEngine.actionSide == BattleEngine.awaySide || BattleEngine.phaseCounter % 6 < 3) {
                final BattleEngine team = GameState2.inputReset ? BattleEngine.active : BattleEngine.currentArmy;
                GameState2.drawText(GameState2.screenGraphics, new StringBuffer().append("").append(team.actionCount).toString(), 169, rowY, 0, 17, 1);
            }
            GameState2.drawText(GameState2.screenGraphics, "-", 160, rowY, 0, 18, 1);
            if (BattleEngine.phase == 1) {
                final int scorerY = rowY + GameState2.bitmapBytes[1];
                GameState2.drawText(GameState2.screenGraphics, GameState2.mLabel, 160, scorerY, 2, 2, 1);
            }
        }
        GameState2.pressedCount = GameState2.bitmapBytes[2] * 3 + 6;
    }

    /**
     * Draws the in-match message banner. A header longer than three lines grows the banner to
     * bitmapBytes[2] per line plus 6; with both teams having used substitutions in subPhase 12 it
     * grows 39 more and starts higher. The banner shows the substitution lists when one has been
     * recorded, else the header text. pressedCount is reset to the three-line height on the way
     * out.
     */
    public static void drawScoreboard() {
        GameRenderer.drawTileGridPlaceholder();
        int lines;
        if (BattleEngine.subPhase != 3 && GameState2.headerText != null && (lines = GameRenderer.countLines(GameState2.headerText = truncateText(GameState2.headerText, 85, 303))) > 3) {
            GameState2.pressedCount = GameState2.bitmapBytes[2] * lines + 6;
        }
        if (GameState2.itemLimits[0] != GameState2.itemCounts[0] && GameState2.itemLimits[1] != GameState2.itemCounts[1] && BattleEngine.subPhase == 12) {
            drawTimedBanner(132, GameState2.pressedCount + 39 + 8, 90);
        }
        else {
            drawTimedBanner(142, GameState2.pressedCount + 8, 90);
        }
        if (GameState2.scrollX > 3 && GameState2.scrollX < 85) {
            if (GameState2.scoreValue != -1 && hasLineupChanged() && BattleEngine.subPhase == 12) {
                if (GameState2.itemLimits[0] != GameState2.itemCounts[0] && GameState2.itemLimits[1] != GameState2.itemCounts[1]) {
                    GameState2.drawOptionList(0, (GameState2.scrollX < 45) ? 3 : 0, 175);
                    GameState2.drawOptionList(1, (GameState2.scrollX < 45) ? 3 : 0, 215);
                }
                else {
                    GameState2.drawOptionsPanel(GameState2.scoreValue, (GameState2.scrollX < 45) ? 3 : 0);
                }
                // With input locked, once the banner passes frame 45 it switches to state 2, opens
                // menu 369 and sets message 193.
                if (GameState2.inputLocked && GameState2.scrollX > 45) {
                    setState(2);
                    GameFlow.openMenu(369);
                    GameState2.dialogMessage = GameState2.getStringAt(193);
                }
            }
            else {
                GameState2.drawWrappedText(GameState2.headerText, 85, 145, 8, 1, 1, 1, -1);
            }
            // The side icon is placed from the banner height in subPhase 2, otherwise from
            // panelTop.
            if (BattleEngine.subPhase == 2) {
                GameState2.drawIcon(35, 138 + GameState2.pressedCount - GameState2.clipHeight, 1);
            }
            else {
                GameState2.drawIcon(35, 142 + GameState2.panelTop - 17, 0);
            }
        }
        GameState2.pressedCount = GameState2.bitmapBytes[2] * 3 + 6;
    }

    private static void resetClip() {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
    }

    /**
     * Fills the rectangle with color through GameRenderer and outlines it with drawBox.
     */
    public static void drawPanel(final int x, final int y, final int width, final int height, final int color, final boolean filled) {
        GameRenderer.fillColorRect(GameState2.screenGraphics, color, x, y, width, height);
        GameState2.drawBox(x, y, width, height);
    }

    /**
     * Like drawPanel, but through setColor and fillRect with the clip reset first.
     */
    public static void fillRectColor(final int x, final int y, final int width, final int height, final int color, final boolean filled) {
        GameState2.screenGraphics.setClip(0, 0, 320, 224);
        GameState2.screenGraphics.setColor(color);
        GameState2.screenGraphics.fillRect(x, y, width, height);
        GameState2.drawBox(x, y, width, height);
    }

    /**
     * Used with x1 = x2 or y1 = y2 as a 3-pixel divider with a lighter line inside: (172, 26, 172,
     * 199) fills x 172..174 from y 26 to 201 and draws the line at x 173.
     */
    public static void drawShadowBox(final int x1, final int y1, final int x2, final int y2) {
        GameState2.screenGraphics.setColor(3482694);
        GameState2.screenGraphics.fillRect(x1, y1, x2 - x1 + 3, y2 - y1 + 3);
        GameState2.screenGraphics.setColor(5257064);
        GameState2.screenGraphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    /**
     * A black panel with a border.
     */
    public static void drawBorderBox(final int x, final int y, final int width, final int height) {
        drawPanel(x, y, width, height, 0, true);
    }

    /**
     * A panel with an optional divider lineOffset pixels down and an icon 9 pixels above it; icon
     * 100 sits at x 23, others at x 7.
     */
    public static void drawButton(final int x, final int y, final int width, final int height, final int lineOffset, final int icon) {
        drawPanel(x, y, width, height, 0, true);
        if (lineOffset != 0) {
            drawShadowBox(x, y + lineOffset - 3, x + width - 3, y + lineOffset - 3);
        }
        if (icon == 100) {
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, icon, 0, 23, y + lineOffset - 9, 0, 0);
        }
        else {
            Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, icon, 0, 7, y + lineOffset - 9, 0, 0);
        }
    }

    /**
     * Draws the list scroll arrows centred at x 160: arrows 6 at the top of the list, 5 at its
     * end, none in between or on screens 101, 137 and 500. The width is 74, or 60 on screen 500,
     * which also sits 11 pixels lower.
     */
    public static void setCameraBoundsUnused(final int total, final int visible) {
        final int y = 112 + ((GameState2.screenId == 500) ? 12 : 1);
        int arrows = 0;
        if (GameState2.screenId != 101 && GameState2.screenId != 137 && GameState2.screenId != 500) {
            if (GameState2.scrollOffset2 == 0) {
                arrows = 6;
            }
            else if (GameState2.scrollOffset2 == total - visible) {
                arrows = 5;
            }
        }
        GameState2.drawMenuItem(160, y, ((GameState2.screenId == 500) ? 4 : 5) * 29 / 2 + 2, arrows, 0);
    }

    /**
     * Draws the chart background sprite and builds a hexagon around (x, y) in polyX[0] and
     * polyY[0]: vertices run top, upper right, lower right, bottom, lower left, upper left, with
     * horizontal reach radius*amount/256 and vertical reach radius*altPage/256. Radius 18 with
     * amount 222 reaches 15 pixels sideways. Six labels are placed at the vertices.
     */
    public static void drawCrossMarkerOrDiagram(final int x, final int y, final int radius) {
        Car.uiSprites.model.drawPaletted(GameState2.screenGraphics, 11, 0, x, y, 0, 0);
        final int[] xs = GameState2.polyX[0];
        GameState2.polyX[0][3] = x;
        xs[0] = x;
        GameState2.polyY[0][0] = y - radius;
        GameState2.polyX[0][1] = (GameState2.polyX[0][2] = x + (radius * GameState2.amount >> 8));
        GameState2.polyY[0][1] = (GameState2.polyY[0][5] = y - (radius * GameState2.altPage >> 8));
        GameState2.polyY[0][2] = (GameState2.polyY[0][4] = y + (radius * GameState2.altPage >> 8));
        GameState2.polyY[0][3] = y + radius;
        GameState2.polyX[0][4] = (GameState2.polyX[0][5] = x - (radius * GameState2.amount >> 8));
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(410), GameState2.polyX[0][0], GameState2.polyY[0][0] - GameState2.bitmapBytes[2] + GameState2.pixelBytes[2], 2, 2, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(915), GameState2.polyX[0][0] + 21, GameState2.polyY[0][4] + (GameState2.bitmapBytes[2] >> 1) - GameState2.pixelBytes[2], 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(408), GameState2.polyX[0][0] + 21, GameState2.polyY[0][5] - GameState2.bitmapBytes[2] + GameState2.pixelBytes[2], 2, 1, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(411), GameState2.polyX[0][3], GameState2.polyY[0][3] + GameState2.pixelBytes[2], 2, 2, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(916), GameState2.polyX[0][0] - 21 + 2, GameState2.polyY[0][4] + (GameState2.bitmapBytes[2] >> 1) - GameState2.pixelBytes[2], 2, 4, 0);
        GameState2.drawText(GameState2.screenGraphics, GameState2.getStringAt(413), GameState2.polyX[0][0] - 21 + 2, GameState2.polyY[0][5] - GameState2.bitmapBytes[2] + GameState2.pixelBytes[2], 2, 4, 0);
    }

    /**
     * A 3x3 square ringed by four 3-pixel lines, giving a 5x5 marker without corners.
     */
    public static void drawCrossMarker(final int x, final int y, final int width, final int height) {
        GameState2.screenGraphics.setColor(16753664);
        GameState2.screenGraphics.fillRect(x, y, 3, 3);
        GameState2.screenGraphics.setColor(16740608);
        GameState2.screenGraphics.drawLine(x - 1, y, x - 1, y + 2);
        GameState2.screenGraphics.drawLine(x + 3, y, x + 3, y + 2);
        GameState2.screenGraphics.drawLine(x, y - 1, x + 2, y - 1);
        GameState2.screenGraphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    public static int absValue(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Animates a banner band of the given height at top for duration frames, one frame per call
     * through scrollX, and does nothing after duration+20. Before duration the band is filled with
     * edge lines, and paused2 chooses the side their split point moves from. In the last five
     * frames before duration panelTop grows by height/8, and afterwards a centre line shrinks from
     * the left by 160 pixels a frame, gone in two frames.
     */
    public static void drawTimedBanner(final int top, final int height, final int duration) {
        if (GameState2.scrollX > duration + 20) {
            return;
        }
        final int step = (height >> 1) / 4;
        GameState2.screenGraphics.setClip(0, top - 3, 320, height + 5);
        GameState2.screenGraphics.setColor(-1426063361);
        if (GameState2.scrollX < duration) {
            if (GameState2.paused2) {
                drawTiledStrip(GameState2.screenGraphics, 0, top + GameState2.panelTop, 320, 1, GameState2.scrollX * 84, -1426063361);
                GameRenderer.fillColorRect(GameState2.screenGraphics, 664482, 0, top + 1 + GameState2.panelTop, 320, height - 1 - (GameState2.panelTop << 1));
                drawTiledStrip(GameState2.screenGraphics, 0, top + height - GameState2.panelTop, 320, 1, GameState2.scrollX * 84, -1426063361);
            }
            else {
                drawTiledStrip(GameState2.screenGraphics, 0, top + GameState2.panelTop, 320, 1, 320 - GameState2.scrollX * 84, -1426063361);
                GameRenderer.fillColorRect(GameState2.screenGraphics, 664482, 0, top + 1 + GameState2.panelTop, 320, height - 1 - (GameState2.panelTop << 1));
                drawTiledStrip(GameState2.screenGraphics, 0, top + height - GameState2.panelTop, 320, 1, 320 - GameState2.scrollX * 84, -1426063361);
            }
        }
        else {
            GameState2.screenGraphics.drawLine(GameState2.zoomLevel, top + height / 2, 320, top + height / 2);
        }
        if (GameState2.scrollX > 3) {
            GameRenderer.fillColorRect(GameState2.screenGraphics, 664482, 0, top + 1 + GameState2.panelTop, 320, height - 1 - (GameState2.panelTop << 1));
            if (GameState2.scrollX > duration - 6 && GameState2.scrollX < duration) {
                GameState2.panelTop += step;
            }
            if (GameState2.scrollX > duration) {
                GameState2.zoomLevel += 160;
            }
        }
        ++GameState2.scrollX;
    }

    /**
     * Sets the perspective pitch box: left at x, a fixed top of 58 and height of 128, width as
     * given. ctCount and csCount are the top and bottom rows (58 and 181), and the drawn width
     * runs from width-60 at the top to the full width at the bottom.
     */
    public static void setCameraBounds(final int x, final int y, final int width, final int height) {
        GameState2.counterG = x;
        GameState2.counterH = 58;
        GameState2.counterI = width;
        GameState2.counterJ = 128;
        GameState2.ctCount = GameState2.counterH;
        GameState2.eDIndex = GameState2.counterI - 60;
        GameState2.csCount = GameState2.counterH + GameState2.counterJ - 5;
        GameState2.touchCount = GameState2.counterI;
    }

    // Maps a field position to the perspective mini-pitch.
    public static void updateCamera(final int x, final int y) {
        // In gameState 4 the field is mirrored across 528.
        final int fieldX = (GameState2.gameState != 4) ? x : (528 - x);
        // depth maps fieldX 0..528 onto the box height: with ctCount 58 and csCount 181, fieldX
        // 264 gives 61 and 528 gives 123.
        final int depth = (fieldX * (GameState2.csCount - GameState2.ctCount) << 1) / 1056;
        // The sideways offset scales -y by the row width interpolated between the top width
        // eDIndex and the bottom width touchCount at that depth, so after the halving below the
        // point moves -y*width/672 from the centre and |y| = 336 reaches half a row width.
        final int offset = (-y * ((GameState2.touchCount * depth + GameState2.eDIndex * (GameState2.csCount - GameState2.ctCount - depth)) / (GameState2.csCount - GameState2.ctCount)) << 1) / 672;
        GameState2.cmCount = (offset >> 1) + (GameState2.counterI >> 1) + GameState2.counterG;
        GameState2.cnCount = GameState2.ctCount + depth;
    }

    /**
     * Stores the screen box for setCameraTarget; rotated swaps the axes, so x and width become the
     * vertical ones and the horizontal origin is y + height.
     */
    public static void setViewport(final int x, final int y, final int width, final int height, final boolean rotated) {
        if (rotated) {
            GameState2.counterG = y + height;
            GameState2.counterH = x;
            GameState2.counterJ = width;
            GameState2.counterI = height;
        }
        else {
            GameState2.counterG = x;
            GameState2.counterH = y;
            GameState2.counterI = width;
            GameState2.counterJ = height;
        }
    }

    /**
     * Maps slot coordinates, scaled by 32, onto the box around its centre: 1056 scaled units span
     * its width and 672 its height. In drawTeamScreen's box (227, 162, 61, 39) point (0, 0) lands
     * at (257, 181) and x 16 at 286.
     */
    public static void setCameraTarget(final int x, final int y, final boolean rotated) {
        final int scaledX = x << 5;
        final int scaledY = y << 5;
        if (rotated) {
            GameState2.cmCount = scaledY * GameState2.counterI / 1056 + (GameState2.counterJ >> 1) + GameState2.counterH;
            GameState2.cnCount = -scaledX * GameState2.counterJ / 672 - (GameState2.counterI >> 1) + GameState2.counterG;
        }
        else {
            GameState2.cmCount = scaledX * GameState2.counterI / 1056 + (GameState2.counterI >> 1) + GameState2.counterG;
            GameState2.cnCount = scaledY * GameState2.counterJ / 672 + (GameState2.counterJ >> 1) + GameState2.counterH;
        }
    }

    /**
     * Draws the full-screen background, reloading it from string 1149 when setState(4) has dropped
     * it. Errors are only printed.
     */
    public static void drawLoadingBackground() {
        try {
            if (GameState2.backgroundImage == null) {
                GameState2.backgroundImage = GameState2.loadImage(GameState2.getStringAt(1149), 0, false);
            }
            GameState2.screenGraphics.drawImage(GameState2.backgroundImage, 0, 0, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps lastAction to the index into pointTable for drawTrainingPanel: 0 stays 0, 1 gives 9
     * with saving enabled and 0 otherwise, 2 to 4 give 1 to 3, 5 gives 4+eShort, 6 and 7 give 10
     * and 11, 11 gives 10, anything else 0.
     */
    private static int getMenuIndex() {
        int index = 0;
        switch (GameState2.lastAction) {
            case 0: {
                index = GameState2.lastAction;
                break;
            }
            case 1: {
                if (GameState2.saveEnabled) {
                    index = 9;
                    break;
                }
                index = 0;
                break;
            }
            case 2:
            case 3:
            case 4: {
                index = GameState2.lastAction - 1;
                break;
            }
            case 5: {
                index = GameState2.lastAction + GameState2.eShort - 1;
                break;
            }
            case 6:
            case 7: {
                index = GameState2.lastAction + 4;
                break;
            }
            case 11: {
                index = 10;
                break;
            }
            default: {
                break;
            }
        }
        return index;
    }

    /**
     * Like getMenuIndex without the save and 11 cases: 1 to 4 give 0 to 3, 5 gives 4+eShort, 6 to
     * 12 give 10 to 16, others 0.
     */
    public static int getPageIndex() {
        int index = 0;
        switch (GameState2.lastAction) {
            case 0: {
                index = GameState2.lastAction;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                index = GameState2.lastAction - 1;
                break;
            }
            case 5: {
                index = GameState2.lastAction + GameState2.eShort - 1;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                index = GameState2.lastAction + 4;
                break;
            }
            default: {
                break;
            }
        }
        return index;
    }

    /**
     * Draws the training panel. While closed it plays the animation for the current action and a
     * title that wobbles sideways through the offsets 0, 1, 2, 1, 0, -1, -2, -1, changing every
     * second call; once open it shows text page 686 and a scrolling message. eJIndex advances on
     * every call.
     */
    public static void drawTrainingPanel() {
        final byte[] wobble = { 0, 1, 2, 1, 0, -1, -2, -1 };
        drawBorderBox(10, 47, 303, 136);
        if (!GameState2.isOpen) {
            GameState2.drawAnim(GameState2.pointTable[getMenuIndex()], GameState2.flagTable[GameState2.pointTable[getMenuIndex()]]);
            final String suffix = GameState2.getStringAt(942);
            String title;
            // Title: 901+eShort for action 5, string 61 for action 1 with saving, 72+action for
            // actions 1 to 4, 60 for 11, else 73+action.
            if (GameState2.lastAction == 5) {
                title = GameState2.getStringAt(901 + GameState2.eShort);
            }
            else if (GameState2.lastAction == 1 && GameState2.saveEnabled) {
                title = GameState2.getStringAt(61);
            }
            else if (GameState2.lastAction <= 4) {
                title = GameState2.getStringAt(73 + GameState2.lastAction - 1);
            }
            else if (GameState2.lastAction == 11) {
                title = GameState2.getStringAt(60);
            }
            else {
                title = GameState2.getStringAt(73 + GameState2.lastAction);
            }
            final String line = new StringBuffer().append(title).append(suffix).toString();
            GameState2.drawWrappedTextFull(line, 160 + wobble[GameState2.eJIndex / 2 % 8], 63, GameState2.bitmapBytes[1], 2, 0, -1, false, true);
        }
        if (GameState2.isOpen) {
            drawTextPage(GameState2.getStringAt(686));
            GameState2.drawScrollingMessageAt(GameState2.getStringAt(657), 0, 208, 320, 16);
        }
        ++GameState2.eJIndex;
    }

    /**
     * Zeroes the counters that drawTimedBanner and drawTextPageSlide advance, so the next banner
     * starts from its first frame.
     */
    public static void resetAnimation() {
        GameState2.scrollX = 0;
        GameState2.zoomLevel = 0;
        GameState2.panelTop = 0;
    }

    /**
     * Replaces the first occurrence of target only: ("a^b^c", '^', "--") gives "a--b^c". Text
     * without target is returned unchanged.
     */
    public static String replaceChar(final String text, final char target, final String replacement) {
        final StringBuffer buffer = new StringBuffer(text);
        int index;
        if ((index = text.indexOf(target)) != -1) {
            buffer.deleteCharAt(index);
            return buffer.insert(index, replacement).toString();
        }
        return text;
    }

}
