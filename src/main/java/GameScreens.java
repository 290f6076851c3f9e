import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreens extends GameState2
{
    // Isometric projection from world coordinates to screen coordinates.
    public static void projectPoint(final int x, final int y, final int z) {
        // Fixed-point projection: world coordinates are scaled by 256 (the final >> 8). The
        // per-axis factors are 256ths, e.g. 311/256 ≈ 1.21 along y. (1175, 728) is the screen
        // point for world origin. Height z lowers screen Y one-for-one before scaling back.
        GameState2.pointX = 1175 + ((y * 311 >> 8) + (x * 326 >> 8) >> 8);
        GameState2.pointY = 728 + ((y * 103 >> 8) + (x * -108 >> 8) - z >> 8);
    }

    // Inverse of projectPoint for points on the ground plane.
    public static void unprojectPoint(final int screenX, final int screenY) {
        // -67166 is the determinant of the projection matrix, 326*103 - (-108)*311 = 33578 + 33588
        // = 67166, negated to match the order of the products. The << 8 restores world scale, so
        // this is only exact for z = 0.
        GameState2.pointX = ((screenY - 728) * 311 - (screenX - 1175) * 103 << 8) / -67166;
        GameState2.pointY = ((screenX - 1175) * -108 - (screenY - 728) * 326 << 8) / -67166;
    }

    /**
     * Each step runs even if an earlier one fails only when it throws an Exception. A failure
     * skips the remaining steps of the try, but resourcesLoaded is still cleared afterwards.
     */
    public static void releaseResources() {
        try {
            GameState2.stopSounds();
            GameActions.closeRecords();
            if (GameState2.backgroundTask != null) {
                GameState2.backgroundTask.stop();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameState2.resourcesLoaded = false;
    }

    public static void setState(final int state) {
        // Every state change restarts the per-state frame, tick and load-step counters. Loader
        // code that is driven by loadStep therefore restarts from its first case.
        GameState2.stateFrame = 0;
        GameState2.gameState = state;
        GameState2.stateTicks = 0;
        GameState2.loadStep = 0;
        // State 4 drops the loading image reference so the heap can reclaim it.
        // drawLoadingBackground reloads it on demand.
        if (state == 4 && GameState2.loadingImage != null) {
            GameState2.loadingImage = null;
        }
        if (state == 6) {
            // Picks a hint string id in [690, 765]. drawMatchScreen derives the hint title from
            // the same range.
            GameState2.hintId = GameRenderer.randomRange(690, 765);
            // Runs once and always writes randomIds[0]. The loop rerolls until the pick is not 13,
            // so 13 is never chosen.
            for (int slot = 0; slot <= 0; ++slot) {
                int pick;
                while ((pick = GameRenderer.randomRange(0, 21)) == 13) {}
                GameState2.randomIds[0] = pick;
            }
            syncSelection();
            return;
        }
        if (state == 13) {
            GameState2.menuIndex = 0;
            GameState2.fullRedraw = true;
            return;
        }
        if (state == 9) {
            Actor.menuIcons.setAnim(93, true);
            Actor.menuIcons.update();
        }
    }

    /**
     * Full-screen fill. The clip is reset first so an earlier narrower clip cannot leave part of
     * the 320x224 screen undrawn.
     */
    public static final void clearScreen(final int color) {
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.graphics.setColor(color);
        GameState2.graphics.fillRect(0, 0, 320, 224);
    }

    /**
     * Ignored when the mode is unchanged or input is locked. Otherwise the previous mode is
     * remembered, which lets drawStatusIcons show the direction of the change. fastForward is set
     * for any mode other than 1.
     */
    public static void changeMode(final int mode) {
        if (mode != GameState2.speedMode && !GameState2.inputLocked) {
            GameState2.previousSpeedMode = GameState2.speedMode;
            GameState2.fastForward = (mode != 1);
            GameState2.speedMode = mode;
            // -1 restarts the speed counters so the mode-change icon is shown again from the
            // start.
            GameState2.speedTimer = -1;
            GameState2.speedCounter = -1;
            startTimer();
        }
    }

    /**
     * Freezes the clock. The first freeze captures the wall time. Later freezes keep the already
     * frozen value, because getTimestamp returns frozenTime while frozen, so time does not jump
     * forward.
     */
    private static void startTimer() {
        GameState2.timerFrozen = true;
        GameState2.frozenTime = ((GameState2.frozenTime == 0L) ? System.currentTimeMillis() : getTimestamp());
    }

    /**
     * Returns the frozen time while frozen, otherwise the live clock in milliseconds.
     */
    public static long getTimestamp() {
        if (!GameState2.timerFrozen) {
            return System.currentTimeMillis();
        }
        return GameState2.frozenTime;
    }

    /**
     * Unfreezes the clock. Clearing frozenTime to 0 makes the next startTimer capture fresh wall
     * time.
     */
    public static void resetTimer() {
        GameState2.timerFrozen = false;
        GameState2.frozenTime = 0L;
    }

    public static void drawStatusIcons() {
        GameState2.graphics.setClip(0, 0, 320, 224);
        int frame = 82;
        // The mode-change frame is shown for 15 ticks per speed unit, e.g. 120 ticks at mode 8.
        // Frame 84 means speed increased and 83 means it decreased; afterwards frame 82 is shown.
        if (GameState2.speedTimer < 15 * GameState2.speedMode) {
            frame = ((GameState2.speedMode > GameState2.previousSpeedMode) ? 84 : 83);
        }
        Glyphs.sprites[4].paintFrame(GameState2.graphics, frame, 0, 5, 177, 0, 0, 0);
        // Modes 8, 4 and 2 have their own icon. Every other mode, including 1, uses frame 88.
        final int speedFrame = (GameState2.speedMode == 8) ? 87 : ((GameState2.speedMode == 4) ? 86 : ((GameState2.speedMode == 2) ? 85 : 88));
        Glyphs.sprites[4].paintFrame(GameState2.graphics, speedFrame, 0, 31, 180, 0, 0, 0);
    }

    /**
     * Compares the signatures of the primary store and its backup. The order matters: the first
     * signature must be read before the second store is opened. Returns true when they differ.
     */
    public static boolean hasRecordChanged() {
        GameActions.openStore("DataForRF", false);
        final String signature = GameActions.storeSignature();
        GameActions.openStore("DataForRFBeckup", true);
        return !signature.equals(GameActions.storeSignature());
    }

    public static boolean isRestricted() {
        // Matches are restricted in any competition, in match types 2 and 6, and in online play
        // with a non-zero league mode.
        return GameState2.competitionType != 0 || GameState2.matchType == 2 || GameState2.matchType == 6 || (GameState2.onlineMode && GameState2.leagueMode != 0);
    }

    private static boolean checkBrand() {
        // True only when the GL-BRAND application property is "1" after trimming. A missing
        // property makes trim() throw. The caller in loadResources catches that and leaves branded
        // unchanged.
        return ((MIDlet)GloftRF11.instance).getAppProperty("GL-BRAND").trim().equals("1");
    }

    /**
     * Incremental loader: one call does the work for the current loadStep, so loading spreads
     * across frames. Steps without a case only collect garbage and pause 10 ms. An exception is
     * printed and the step is still treated as done by the caller.
     */
    public static void loadResources() {
        try {
            switch (GameState2.loadStep) {
                case 1: {
                    // The string index must be loaded before any getString call below, including
                    // the data file name on the next line.
                    loadIndexTable();
                    GameState2.dataFileName = GameState2.getString(1092);
                    GameRenderer.loadDataFile();
                    GameActions.loadStrings();
                    return;
                }
                case 2: {
                    try {
                        // A missing brand property must not stop loading, so the failure is
                        // swallowed here.
                        GameState2.branded = checkBrand();
                    }
                    catch (Exception ex) {}
                    GameState2.titleImage = GameState2.loadImageEx(GameState2.getString(1148), 0, false);
                    GameState2.loadingImage = GameState2.loadImageEx(GameState2.getString(1149), 0, false);
                    return;
                }
                case 3: {
                    GameRenderer.resetArrays(0);
                    // Each table call receives its current array and assigns the result back.
                    // Presumably the existing array can be reused.
                    GameState2.dbPt = GameState2.loadTable(false, GameState2.dbPt, "db_pt");
                    GameState2.dbFt = GameState2.loadTable(false, GameState2.dbFt, "db_ft");
                    GameState2.dbTn = GameState2.loadTable(false, GameState2.dbTn, "db_tn");
                    GameState2.dbSn = GameState2.loadTable(false, GameState2.dbSn, "db_sn");
                    GameState2.dbPn = GameState2.loadTable(false, GameState2.dbPn, "db_pn");
                    GameState2.dbTf = GameState2.loadTable(false, GameState2.dbTf, "db_tf");
                    return;
                }
                case 5: {
                    Actor.resetAll();
                    return;
                }
                case 7: {
                    // Loads one of 25 sprites per call. Decrementing loadStep first cancels the
                    // caller's advance, so this step repeats until all 25 are done.
                    if (GameState2.spriteLoadIndex < 25) {
                        --GameState2.loadStep;
                        loadSprite(GameState2.spriteLoadIndex++);
                        return;
                    }
                    // Actors get their sprite references only after every sprite is loaded. The
                    // jump to 30 then skips the unused steps in between.
                    initEntities();
                    GameState2.spriteLoadIndex = 0;
                    GameState2.loadStep = 30;
                    return;
                }
                case 32: {
                    // Sections 2 to 8 of resource /a hold the tactic, formation, duration, skill,
                    // AI, stamina and points tables. Sections 0 and 1 are loaded later, in
                    // loadPhase.
                    final byte[] data = new byte[1783];
                    GameActions.readResource("/a", data);
                    parseSection(data, 2);
                    parseSection(data, 3);
                    parseSection(data, 4);
                    parseSection(data, 5);
                    parseSection(data, 6);
                    parseSection(data, 7);
                    parseSection(data, 8);
                    GameState2.lineupOrder = new byte[42];
                    GameState2.savedLineupOrder = new byte[42];
                    GameState2.substitutions = new byte[12];
                    GameState2.pendingSubs = new byte[12];
                    // Both halves (team 0 at 0..20, team 1 at 21..41) start in identity order,
                    // index i maps to player i.
                    for (byte index = 0; index < 21; ++index) {
                        GameState2.lineupOrder[index] = index;
                        GameState2.savedLineupOrder[index] = index;
                        GameState2.savedLineupOrder[index + 21] = index;
                        GameState2.lineupOrder[index + 21] = index;
                    }
                    // Each team has 6 substitution slots, and -1 marks a slot as empty.
                    for (byte index = 0; index < 6; ++index) {
                        GameState2.substitutions[index] = -1;
                        GameState2.substitutions[index + 6] = -1;
                        GameState2.pendingSubs[index + 6] = (GameState2.pendingSubs[index] = -1);
                    }
                    GameActions.initLeague();
                    return;
                }
                case 34: {
                    // The defaults are applied both before loading options and after resetting
                    // progress. The options saved afterwards therefore always hold the reset
                    // defaults.
                    resetSettings();
                    GameActions.loadOptions(false);
                    GameActions.resetProgress();
                    resetSettings();
                    GameActions.saveOptions(false);
                    return;
                }
                case 36: {
                    try {
                        // A missing or malformed league property leaves leagueAvailable unchanged,
                        // because the exception only ends the step.
                        GameState2.leagueAvailable = readLeagueUrl();
                        return;
                    }
                    catch (Exception ex) {
                        return;
                    }
                }
                case 40: {
                    // setState resets loadStep to 0, and menuIndex is set after it so the value is
                    // kept.
                    setState(5);
                    GameState2.menuIndex = 1;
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

    private static boolean readLeagueUrl() {
        final String trim = ((MIDlet)GloftRF11.instance).getAppProperty("GAME-RFLEAGUE").trim();
        if (trim.length() > 6 && trim.substring(0, 7).equals("http://")) {
            GameState2.leagueUrl = trim;
            return true;
        }
        return false;
    }

    public static void resetSettings() {
        // Stadium 6 and crowd 4 are values that updatePhase later replaces with a random choice, 0
        // to 5 and 0 to 3 respectively.
        GameState2.durationIndex = 1;
        GameState2.difficultyIndex = 0;
        GameState2.rulesIndex = 0;
        GameState2.cardsIndex = 0;
        GameState2.stadiumIndex = 6;
        GameState2.weatherType = 0;
        GameState2.ballPalette = 0;
        GameState2.nightMatch = 0;
        GameState2.groundState = 2;
        GameState2.crowdIndex = 4;
    }

    public static void randomizeSettings() {
        GameState2.crowdIndex = GameRenderer.randomRange(0, 3);
        GameState2.stadiumIndex = GameRenderer.randomRange(0, 5);
        GameState2.nightMatch = GameRenderer.randomRange(0, 1);
        final int roll = GameRenderer.randomRange(0, 9);
        // Of the rolls 0..9, 1 gives weather 1 and 5 gives weather 2, each 10% of the time. The
        // other 80% give weather 0.
        GameState2.weatherType = ((roll == 1) ? 1 : ((roll == 5) ? 2 : 0));
        GameState2.groundState = (GameState2.ballPalette = 0);
        // Weather 1 forces ground state 1 and ball palette 3. updatePhase applies the same
        // pairing.
        if (GameState2.weatherType == 1) {
            GameState2.groundState = 1;
            GameState2.ballPalette = 3;
        }
    }

    /**
     * Per-step loader for returning from a match to the menus. The odd cases do work; the even and
     * unlisted steps fall to the default, which only collects garbage.
     */
    public static void loadPhase() {
        try {
            GameState2.matchRunning = false;
            switch (GameState2.loadStep) {
                case 1: {
                    releaseAssets();
                    // Resets the stadium to the random marker 6, so the next match picks a new
                    // random stadium.
                    if (GameState2.randomStadium) {
                        GameState2.stadiumIndex = 6;
                        return;
                    }
                    break;
                }
                case 3: {
                    GameState2.palettes = new int[4][256];
                    GameState2.layerBytes = new byte[7][];
                    GameState2.layerInts = new int[7][];
                    GameState2.layerWidths = new int[7];
                    GameState2.layerHeights = new int[7];
                    return;
                }
                case 5: {
                    if (!GameState2.showingSplash) {
                        Glyphs.sprites[6].load(GameState2.getString(1100));
                        Glyphs.sprites[14].load(GameState2.getString(1108));
                        Glyphs.sprites[9].load(GameState2.getString(1103));
                    }
                    if (GameState2.gameMode == 8 && GameState2.returnMenu != 101) {
                        // Mode 8 loads the 92000-byte resource /d instead of initialising a game.
                        // That path skips ConfigFlags.apply and initGame, unless returnMenu is
                        // 101.
                        GameState2.matchData = new byte[92000];
                        GameActions.readResource("/d", GameState2.matchData);
                        GameRenderer.loadSpeciesNames();
                        return;
                    }
                    ConfigFlags.apply();
                    GameRenderer.initGame();
                    return;
                }
                case 7: {
                    GameState2.saveStore = GameActions.openStore("DataForRF", false);
                    // Slot 204 is always given the fixed name "RFM".
                    GameState2.teamNames[204] = "RFM";
                    return;
                }
                case 9: {
                    GameRenderer.buildNames();
                    GameRenderer.buildIndex();
                    return;
                }
                case 11: {
                    for (int index = 0; index < 7; ++index) {
                        GameState2.flagImages[index] = GameState2.loadImage(GameState2.getString(index + 1127), 0);
                        GameState2.badgeImages[index] = GameState2.loadImage(GameState2.getString(index + 1140), 0);
                    }
                    break;
                }
                case 13: {
                    if (!GameState2.showingSplash) {
                        // Drops the dynamic actors by truncating the count back to the static
                        // ones. This is skipped while the splash is shown.
                        Actor.count = Actor.staticCount;
                        return;
                    }
                    break;
                }
                case 15:
                case 19: {
                    return;
                }
                case 21: {
                    GameState2.pitchImage = GameState2.loadImage(GameState2.getString(1136), 0);
                    return;
                }
                case 23: {
                    GameState2.statusIcons = GameState2.loadImage(GameState2.getString(1139), 0);
                    return;
                }
                case 25: {
                    GameState2.stadiumImage = GameState2.loadImage(GameState2.getString(1117), 0);
                    // The palettes allocated in step 3 are released once the last paletted image
                    // has been decoded.
                    GameState2.palettes = null;
                    return;
                }
                case 27: {
                    final byte[] data = new byte[1783];
                    GameActions.readResource("/a", data);
                    parseSection(data, 0);
                    parseSection(data, 1);
                    return;
                }
                case 29: {
                    if (GameState2.gameMode == 10) {
                        GameState2.matchType = 13;
                    }
                    else {
                        GameState2.matchType = 0;
                    }
                    GameState.matchPhase = 11;
                    GameState.goalScored = false;
                    GameState.ballOut = false;
                    GameState.kickoffPending = true;
                    GameState.replayRequested = false;
                    GameState.matchOver = false;
                    return;
                }
                case 31: {
                    GameState2.matchRunning = false;
                    if (GameState2.showingSplash) {
                        setState(12);
                        GameState2.showingSplash = false;
                        GameState2.splashPicture = null;
                        System.gc();
                        return;
                    }
                    // Clears sent-off flags for both teams' first 11 players, but only when both
                    // teams and their first players exist.
                    if (GameState.homeTeam != null && GameState.homeTeam.players[0] != null && GameState.awayTeam != null && GameState.awayTeam.players[0] != null) {
                        for (int index = 0; index < 11; ++index) {
                            final Player player = GameState.homeTeam.players[index];
                            GameState.awayTeam.players[index].sentOff = 0;
                            player.sentOff = 0;
                        }
                    }
                    GameState2.transitionMode = 6;
                    GameState2.listOffset = 0;
                    setState(2);
                    // setState(2) resets loadStep, which ends this loader before the menu opens.
                    GameFlow.openMenu(GameState2.returnMenu);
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
     * Drops every match-only image, sprite and buffer, then requests collection. Unloading is
     * guarded for sprites that may not exist. calibrationActor is unloaded and then cleared.
     */
    private static void releaseAssets() {
        try {
            GameState2.stadiumImage = null;
            GameState2.pitchImage = null;
            GameState2.layerBytes = null;
            GameState2.layerInts = null;
            GameState2.layerHeights = null;
            GameState2.layerWidths = null;
            if (Glyphs.sprites[1] != null) {
                Glyphs.sprites[1].unload();
            }
            if (Glyphs.sprites[3] != null) {
                Glyphs.sprites[3].unload();
            }
            if (Glyphs.sprites[15] != null) {
                Glyphs.sprites[15].unload();
            }
            if (Glyphs.sprites[16] != null) {
                Glyphs.sprites[16].unload();
            }
            if (Glyphs.sprites[17] != null) {
                Glyphs.sprites[17].unload();
            }
            if (GameState2.hudSprite != null) {
                GameState2.hudSprite.unload();
            }
            if (GameState2.calibrationActor != null) {
                GameState2.calibrationActor.sprite.unload();
                GameState2.calibrationActor = null;
            }
            Glyphs.sharedColors = null;
            GameState2.tileCache = null;
            GameState2.routeTable = null;
            GameState2.scanlineImage = null;
            GameState2.statusIcons = null;
            GameState2.bannerImage = null;
            GameState2.scoreImage = null;
            GameState2.fieldImage = null;
            for (int index = 0; index < 7; ++index) {
                GameState2.flagImages[index] = null;
                GameState2.badgeImages[index] = null;
            }
            GameState2.replayBuffer = null;
            GameState2.shadowImage = null;
            GameState2.crowdImage = null;
            GameState2.matchData = null;
            GameState2.trailBuffer = null;
            GameState2.awayScorerName = null;
            GameState2.commentText = null;
            GameState2.tickerText = null;
            for (int index = 0; index < 8; ++index) {
                GameState2.kitImages[index] = null;
            }
            if (Glyphs.sprites[13] != null) {
                Glyphs.sprites[13].unload();
            }
            if (Glyphs.sprites[23] != null) {
                Glyphs.sprites[23].unload();
            }
            GameState2.playerSheets = null;
            GameState2.goalImage = null;
            GameState2.netImage = null;
            GameState2.sheetFrames = null;
            GameState2.arrowImage = null;
            System.gc();
            Thread.sleep(10L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Per-step loader that prepares a match. Sounds are stopped on every step. A failure there is
     * only printed, so asset loading continues.
     */
    public static void updatePhase() {
        try {
            GameState2.stopSounds();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            GameRenderer.resetTouchState();
            switch (GameState2.loadStep) {
                case 1: {
                    ++GameState2.matchesPlayed;
                    Player.controlledIndex = 0;
                    GameState2.matchStartTime = 0L;
                    GameState2.replayActive = false;
                    GameState2.cursorHidden = false;
                    if (!GameState2.randomStadium) {
                        // Once set, randomStadium stays true, so stadium 6 keeps meaning "random"
                        // for later matches.
                        GameState2.randomStadium = GameState2.stadiumIndex == 6;
                    }
                    if (GameState2.stadiumIndex == 6) {
                        GameState2.stadiumIndex = GameRenderer.randomRange(0, 5);
                    }
                    int weather;
                    // Match type 2 and training force clear weather (0) and default kits.
                    // Otherwise weather 3 means random, and random weather is only allowed from
                    // the fourth match on.
                    if (GameState2.matchType != 2 && !GameState2.trainingMode) {
                        if (GameState2.weatherType == 3) {
                            if (GameState2.matchesPlayed >= 4) {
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
                            GameState2.weatherType = weather;
                        }
                    }
                    else {
                        GameState2.defaultKits = true;
                        weather = 0;
                        GameState2.weatherType = weather;
                    }
                    if (GameState2.weatherType == 1) {
                        GameState2.ballPalette = 3;
                        GameState2.groundState = 1;
                    }
                    // The ball palette must be remapped and selected before sharedColors[74] is
                    // read from it in step 17.
                    Glyphs.sprites[2].remapColors(GameState2.ballPalette, 0, 7, -1);
                    Glyphs.sprites[2].selectPalette(GameState2.ballPalette);
                    Player.setAllStates(45);
                    GameRenderer.updateCamera2();
                    if (GameState2.competitionType == 0) {
                        GameState2.matchTeamNames[0] = GameState2.teamNames[GameState2.selectedTeams[0]];
                        GameState2.matchTeamNames[1] = GameState2.teamNames[GameState2.selectedTeams[1]];
                    }
                    else {
                        GameState2.matchTeamNames[0] = GameState2.teamNames[GameState2.teamIds[GameState2.selectedTeams[0]]];
                        GameState2.matchTeamNames[1] = GameState2.teamNames[GameState2.teamIds[GameState2.selectedTeams[1]]];
                    }
                    GameState2.windStrength = GameRenderer.randomRange(1, 5);
                    // Value ranges by weather: weather 0 gives 20..30, weather 1 gives 0..5,
                    // weather 2 gives 6..19.
                    GameState2.rainAmount = ((GameState2.weatherType == 0) ? GameRenderer.randomRange(20, 30) : ((GameState2.weatherType == 1) ? GameRenderer.randomRange(0, 5) : GameRenderer.randomRange(6, 19)));
                    // Team names are cleared here to free memory. loadPhase step 9 rebuilds them
                    // after the match.
                    for (int index = 0; index < GameState2.teamNames.length; ++index) {
                        GameState2.teamNames[index] = null;
                    }
                    releaseAssets();
                    GameRenderer.initStars();
                    GameState2.loadingImage = null;
                    return;
                }
                case 3: {
                    GameRenderer.initBackBuffer();
                    GameRenderer.initTileArrays();
                    return;
                }
                case 5: {
                    GameRenderer.setScrollOffset(0);
                    try {
                        Actor.loadActors();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Actor sprite references are reattached after each loadActors call, because
                    // loading replaces the dynamic actors.
                    Glyphs.sprites[24].loadFrom("/9", 7);
                    for (int index = Actor.firstDynamic; index < Actor.count; ++index) {
                        Actor.actors[index].sprite = Glyphs.sprites[Actor.actors[index].spriteId];
                    }
                    if (GameState2.matchType != 6 && !GameState2.defaultKits) {
                        GameRenderer.setScrollOffset(1);
                        try {
                            Actor.loadActors();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Glyphs.sprites[23].loadFrom("/9", GameState2.branded ? 6 : 5);
                        for (int index = Actor.firstDynamic; index < Actor.count; ++index) {
                            Actor.actors[index].sprite = Glyphs.sprites[Actor.actors[index].spriteId];
                        }
                    }
                    // Sheet choice: weather 1 uses sheet 18; otherwise night matches use
                    // stadium+12, clear day uses the stadium index, other weather uses stadium+6.
                    // Example: stadium 2 at night gives sheet 14. Default kits always use sheet 0.
                    int sheet = (GameState2.weatherType == 1) ? 18 : ((GameState2.nightMatch == 1) ? (GameState2.stadiumIndex + 12) : ((GameState2.weatherType == 0) ? GameState2.stadiumIndex : (GameState2.stadiumIndex + 6)));
                    if (GameState2.defaultKits) {
                        sheet = 0;
                    }
                    GameState2.playerSheets[0] = GameRenderer.loadImageAsset("/9", 0, sheet);
                    // Each player sheet holds 16 equal-width frames, so the frame width is the
                    // image width / 16.
                    GameState2.sheetFrames[0] = GameState2.playerSheets[0].getWidth() / 16;
                    return;
                }
                case 6: {
                    GameState2.playerSheets[1] = GameRenderer.loadImageAsset("/9", 1, GameState2.defaultKits ? 0 : GameState2.awayKit);
                    GameState2.sheetFrames[1] = GameState2.playerSheets[1].getWidth() / 16;
                    return;
                }
                case 7: {
                    int sheet = (GameState2.weatherType == 1) ? 18 : ((GameState2.nightMatch == 1) ? (GameState2.stadiumIndex + 12) : ((GameState2.weatherType == 0) ? GameState2.stadiumIndex : (GameState2.stadiumIndex + 6)));
                    if (GameState2.defaultKits) {
                        sheet = 0;
                    }
                    GameState2.playerSheets[3] = GameRenderer.loadImageAsset("/9", GameState2.branded ? 4 : 2, sheet);
                    GameState2.sheetFrames[3] = GameState2.playerSheets[3].getWidth() / 16;
                    return;
                }
                case 9: {
                    final int[] sheetIds = { 3, 3, 3, 3, 3, 3, 3 };
                    int stadium = GameState2.stadiumIndex;
                    if (GameState2.defaultKits) {
                        stadium = 6;
                    }
                    // With default kits, stadium 6 selects the last entry. The kit index comes
                    // from the odd entries of stadiumKits (stadium*2 + 1). For stadium 6 that is
                    // entry 13.
                    GameState2.playerSheets[2] = GameRenderer.loadImageAsset("/9", sheetIds[stadium], GameState2.stadiumKits[(stadium << 1) + 1]);
                    GameState2.sheetFrames[2] = GameState2.playerSheets[2].getWidth() / 16;
                    return;
                }
                case 10: {
                    GameState2.windDirection = ((GameRenderer.randomRange(0, 9) < 5) ? -1 : 1);
                    GameState2.windTarget = GameRenderer.randomRange(40, GameState2.windMax);
                    // Wind blowing in direction -1 starts at speed 2. Direction 1 starts directly
                    // at the target speed.
                    GameState2.windSpeed = ((GameState2.windDirection == -1) ? 2 : GameState2.windTarget);
                    return;
                }
                case 11: {
                    GameRenderer.setTimedFlagHelper(GameState2.defaultKits ? 6 : GameState2.stadiumIndex);
                    // defaultKits is used for this one match only and is cleared after the last
                    // step that reads it.
                    GameState2.defaultKits = false;
                    return;
                }
                case 13: {
                    Glyphs.sprites[1].load(GameState2.getString(1095));
                    if (GameState2.crowdIndex == 4) {
                        GameState2.crowdIndex = GameRenderer.randomRange(0, 3);
                    }
                    Glyphs.sprites[3].load(GameState2.getString(1097));
                    Actor.weatherFront.setAnim(1 + (GameState2.weatherType << 2), true);
                    Actor.weatherBack.setAnim(0 + (GameState2.weatherType << 2), true);
                    GameState2.crowdPalette = 0;
                    // Crowd palette is 2 when either team has style 8, and 1 if style 4 is also
                    // present. Otherwise it is 0.
                    if (GameState2.teamStyles[0] == 8 || GameState2.teamStyles[1] == 8) {
                        GameState2.crowdPalette = 2;
                        if (GameState2.teamStyles[0] == 4 || GameState2.teamStyles[1] == 4) {
                            GameState2.crowdPalette = 1;
                        }
                    }
                    Glyphs.sprites[15].setPalette(GameState2.crowdPalette);
                    Glyphs.sprites[15].load(GameState2.getString(1109));
                    Glyphs.sprites[16].load(GameState2.getString(1110));
                    Glyphs.sprites[17].load(GameState2.getString(1111));
                    // Same selection pattern as the player sheets, but it reads the palette
                    // indices from stadiumPalettes. Weather 1 gives palette 6.
                    final int palette = (GameState2.weatherType == 1) ? 6 : ((GameState2.nightMatch == 1) ? ((int)GameState2.stadiumPalettes[GameState2.stadiumIndex + 6]) : ((GameState2.weatherType == 0) ? GameState2.stadiumIndex : ((int)GameState2.stadiumPalettes[GameState2.stadiumIndex])));
                    Glyphs.sprites[13].setPalette(palette);
                    Glyphs.sprites[13].load(GameState2.getString(1107));
                    // Restarts the animations of actors whose sprites were just reloaded.
                    // initEntities skipped these ids while the sprites were not yet loaded.
                    for (int index = 0; index < Actor.count; ++index) {
                        if (Actor.actors[index].spriteId == 3 || Actor.actors[index].spriteId == 1 || Actor.actors[index].spriteId == 15 || Actor.actors[index].spriteId == 16 || Actor.actors[index].spriteId == 14) {
                            Actor.actors[index].setAnim(Actor.actors[index].anim, true);
                        }
                    }
                    break;
                }
                case 15: {
                    if (GameState2.hudSprite == null) {
                        GameState2.hudSprite = new Glyphs();
                    }
                    GameState2.hudSprite.id = 50;
                    GameState2.hudSprite.load(GameState2.getString(1134));
                    return;
                }
                case 17: {
                    GameState2.trailBuffer = new short[8600];
                    Glyphs.sprites[1].buildCache();
                    Glyphs.sharedColors[74] = Glyphs.sprites[2].palettes[GameState2.ballPalette][0];
                    return;
                }
                case 19: {
                    // Only match types 0, 3, 6, 7, 8 and 13 load the paletted image and icons.
                    // Other types fall through to the default step.
                    if (GameState2.matchType != 0 && GameState2.matchType != 3 && GameState2.matchType != 6 && GameState2.matchType != 7 && GameState2.matchType != 8 && GameState2.matchType != 13) {
                        break;
                    }
                    GameRenderer.loadPalettedImage("/t");
                    GameRenderer.loadIconImages();
                    return;
                }
                case 21: {
                    GameState2.fieldImage = GameState2.loadImage(GameState2.getString(1124), 0);
                    (GameState2.fieldActor = new Actor()).sprite = new Glyphs();
                    GameState2.fieldActor.sprite.id = 19;
                    GameState2.fieldActor.sprite.load(GameState2.getString(1113));
                    return;
                }
                case 23: {
                    GameState2.scanlineImage = GameState2.loadImage(GameState2.getString(1135), 0);
                    GameState2.arrowImage = copyImage(GameState2.loadImage(GameState2.getString(1138), 0));
                    return;
                }
                case 25:
                case 31:
                case 37: {
                    return;
                }
                case 27: {
                    GameState2.scoreImage = copyImage(GameState2.loadImage(GameState2.getString(1137), 0));
                    GameState2.scoreOffsetX = GameState2.defaultOffsetX;
                    GameState2.scoreOffsetY = GameState2.defaultOffsetY;
                    return;
                }
                case 29: {
                    GameState2.bannerImage = copyImage(GameState2.loadImage(GameState2.getString(1123), 0));
                    return;
                }
                case 35: {
                    GameState2.statusIcons = GameState2.loadImage(GameState2.getString(1139), 0);
                    return;
                }
                case 39: {
                    GameState2.kitColors[0] = GameState.homeTeam.kitColor;
                    GameState2.kitColors[1] = GameState.awayTeam.kitColor;
                    GameState.homeTeam.applyKit(GameState2.kitColors[0]);
                    GameState.awayTeam.applyKit(GameState2.kitColors[1]);
                    // In round 1 or earlier, when the leg index is 1 and the match type is 0, the
                    // match is switched to type 6 with phase 2.
                    if (GameState2.roundNumber <= 1 && GameState2.legIndex == 1 && GameState2.matchType == 0) {
                        GameState.matchPhase = 2;
                        GameState2.matchType = 6;
                        GameState.lastRound = GameState2.roundNumber;
                    }
                    if (GameState2.matchIntro) {
                        GameState2.matchType = 0;
                        setState(3);
                    }
                    else {
                        setState(10);
                    }
                    // Sets loadStep after setState, which reset it to 0. The value 38 is
                    // presumably advanced to 39 by the caller.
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

    private static Image copyImage(final Image image) {
        return image;
    }

    public static void loadCalibration() {
        (GameState2.calibrationActor = new Actor()).spriteId = 18;
        GameState2.calibrationActor.sprite = new Glyphs();
        GameState2.calibrationActor.sprite.id = 18;
        GameState2.calibrationActor.sprite.load("/cal");
    }

    /**
     * Decodes a paletted image into an ARGB image. Layout read here: 8 skipped bytes, then
     * little-endian width and height, 10 more skipped bytes, a palette count, a colour count (0
     * means 256), the palettes, a 16-bit encoding id and one ignored 16-bit word, then the pixel
     * data.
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
            if ((colorCount = stream.readUnsignedByte()) == 0) {
                colorCount = 256;
            }
            // shift is the number of bits needed for a colour index, and mask keeps those bits.
            // Example: 16 colours gives shift 4 and mask 0x0F.
            int bits = colorCount - 1;
            int mask = 1;
            int shift = 0;
            while (bits != 0) {
                bits >>= 1;
                mask <<= 1;
                ++shift;
            }
            --mask;
            // In state 5 the existing palettes are overwritten in place and no new arrays are
            // allocated, so they must already be big enough.
            if (GameState2.gameState != 5) {
                GameState2.palettes = new int[paletteCount][];
            }
            for (int set = 0; set < paletteCount; ++set) {
                if (GameState2.gameState != 5) {
                    GameState2.palettes[set] = new int[colorCount];
                }
                for (int entry = 0; entry < colorCount; ++entry) {
                    int color;
                    // Any colour with a zero alpha byte becomes 0, which gives one value for fully
                    // transparent pixels.
                    if (((color = GameState2.readColor(stream)) & ~0xFFFFFF) == 0) {
                        color = 0;
                    }
                    GameState2.palettes[set][entry] = color;
                }
            }
            final int encoding = readUShort(stream);
            readUShort(stream);
            int pos = 0;
            final int total = width * height;
            if (encoding == 25840) {
                // Run-length data: low bits hold the color index, high bits the extra repeat count.
                while (pos < total) {
                    final int value = stream.readUnsignedByte() & 0xFF;
                    final int color = GameState2.palettes[palette][value & mask];
                    int run = value >> shift;
                    // A run value of n writes n+1 pixels. Example: byte 0x35 with shift 4 writes
                    // colour index 5 four times.
                    while (run-- >= 0) {
                        pixels[pos++] = color;
                    }
                }
            }
            else {
                for (; pos < total; ++pos) {
                    final int value = stream.readUnsignedByte() & 0xFF;
                    pixels[pos] = GameState2.palettes[palette][value];
                }
            }
            // The palettes are kept only in states 5 and 6, where later decodes reuse them.
            if (GameState2.gameState != 5 && GameState2.gameState != 6) {
                GameState2.palettes = null;
            }
            stream.close();
            final Image image = Image.createRGBImage(pixels, width, height, true);
            System.gc();
            return image;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void loadIndexTable() throws IOException {
        // Index layout: a count of 4-byte entries to skip, a string count, then that many end
        // offsets. stringOffsets[0] stays 0, so string i spans offsets[i]..offsets[i+1]. The final
        // offset is the size of the data block.
        final DataInputStream stream = new DataInputStream("/o".getClass().getResourceAsStream("/o"));
        stream.skipBytes(stream.readUnsignedShort() << 2);
        GameState2.stringOffsets = new int[(GameState2.stringCount = stream.readUnsignedShort()) + 1];
        for (int index = 1; index < GameState2.stringCount + 1; ++index) {
            GameState2.stringOffsets[index] = stream.readInt();
        }
        GameState2.stringData = new byte[GameState2.stringOffsets[GameState2.stringCount]];
        stream.read(GameState2.stringData, 0, GameState2.stringData.length);
        stream.close();
    }

    private static void loadSprite(final int index) {
        if (Glyphs.sprites == null) {
            Glyphs.sprites = new Glyphs[25];
        }
        Glyphs.sprites[index] = new Glyphs();
        Glyphs.sprites[index].id = index;
        // Sprites at string ids 1095, 1097, 1107, 1109 and 1110, which are sprite indices 1, 3,
        // 13, 15 and 16, are loaded later in updatePhase. Indices 23 and 24 are never loaded here.
        if (index + 1094 != 1097 && index + 1094 != 1095 && index + 1094 != 1109 && index + 1094 != 1110 && index + 1094 != 1107 && index < 23) {
            Glyphs.sprites[index].load(GameState2.getString(index + 1094));
            if (index >= 20 && index < 25) {
                // Only indices 20 to 22 reach this line, and they write font slots 0 to 2. The
                // height is 4/3 of the first frame height, and the descent is the extra part.
                // Example: frame height 9 gives height 12 and descent 3.
                GameState2.fontHeights[index - 23 + 3] = (byte)((Glyphs.sprites[index].frameHeights[0] << 2) / 3);
                GameState2.fontDescents[index - 23 + 3] = (byte)(GameState2.fontHeights[index - 23 + 3] - Glyphs.sprites[index].frameHeights[0]);
            }
        }
    }

    private static void initEntities() {
        GameState2.bannerHeight = GameState2.fontHeights[2] * 3 + 6;
        for (int index = 0; index < Actor.count; ++index) {
            Actor.actors[index].sprite = Glyphs.sprites[Actor.actors[index].spriteId];
            // Skips actors whose sprites are loaded later. Their animations are started in
            // updatePhase step 13.
            if (Actor.actors[index].spriteId != 3 && Actor.actors[index].spriteId != 1 && Actor.actors[index].spriteId != 15 && Actor.actors[index].spriteId != 16 && Actor.actors[index].spriteId != 17 && Actor.actors[index].spriteId != 14 && Actor.actors[index].spriteId != 13) {
                Actor.actors[index].setAnim(Actor.actors[index].anim, true);
            }
        }
    }

    private static void parseSection(final byte[] data, final int section) {
        // The header is a big-endian entry count followed by that many offsets. Each section's
        // data starts after the header plus the offset of the previous section. Section 0 starts
        // right after the header.
        int offset = 2 + (GameRenderer.readShortBE(data, 0) << 1);
        if (section != 0) {
            offset += GameRenderer.readShortBE(data, 2 + (section - 1 << 1));
        }
        if (section == 0) {
            // Counts are signed bytes, so values above 127 would be negative.
            final byte count = data[offset++];
            GameState2.animTable = new byte[count][][];
            for (int i = 0; i < count; ++i) {
                final byte frames = data[offset++];
                GameState2.animTable[i] = new byte[frames][];
                for (int j = 0; j < frames; ++j) {
                    GameState2.animTable[i][j] = new byte[8];
                    System.arraycopy(data, offset, GameState2.animTable[i][j], 0, 8);
                    offset += 8;
                }
            }
        }
        else if (section == 1) {
            final byte count = data[offset++];
            GameState2.routeTable = new short[count][];
            for (int i = 0; i < count; ++i) {
                final short length = GameRenderer.readShortBE(data, offset);
                offset += 2;
                GameState2.routeTable[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    GameState2.routeTable[i][j] = GameRenderer.readShortBE(data, offset);
                    offset += 2;
                }
            }
        }
        else if (section >= 2 && section <= 7) {
            final byte length = data[offset++];
            final byte[] values = new byte[length];
            System.arraycopy(data, offset, values, 0, length);
            if (section == 2) {
                GameState2.tacticTable = values;
            }
            else if (section == 3) {
                GameState2.formationTable = values;
            }
            else if (section == 4) {
                GameState2.durationValues = values;
            }
            else if (section == 5) {
                GameState2.skillTable = values;
            }
            else if (section == 6) {
                GameState2.aiTable = values;
            }
            else if (section == 7) {
                GameState2.staminaTable = values;
            }
        }
        else if (section == 8) {
            final byte count = data[offset++];
            GameState2.pointsTable = new short[count];
            for (int i = 0; i < count; ++i) {
                GameState2.pointsTable[i] = GameRenderer.readShortBE(data, offset);
                offset += 2;
            }
        }
    }

    // Little-endian unsigned 16-bit value.
    static int readUShort(final DataInputStream stream) {
        try {
            return (stream.readByte() & 0xFF) | (stream.readByte() & 0xFF) << 8;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static int wrapIndex(final int index, final int size) {
        // Wraps an index of at least -size into [0, size). Example: index -1 with size 5 gives 4.
        return (index + size) % size;
    }

    public static void drawTextPage(final String text) {
        GameState2.graphics.setClip(0, 0, 320, 224);
        if (GameState2.currentMenu != 113) {
            if (GameState2.currentMenu == 121) {
                drawButton(10, 36, 301, 147, 0, 61);
                GameState2.drawText(GameState2.graphics, (GameState2.menuIndex == 0) ? GameState2.getString(303) : GameState2.getString(799), 160, 33, 2, 2, 0);
                if (GameState2.competitionType != 7 && GameState2.competitionType != 6) {
                    GameState2.drawTitleBar(160, 30, 107, 10, 1);
                }
            }
            else {
                drawBorderBox(10, 57, 301, 126);
            }
        }
        GameState2.graphics.setClip(10, 67, 301, 104);
        GameState2.graphics.setColor(Integer.MAX_VALUE);
        final String wrapped = GameState2.wrapText(text, 312);
        final int lines = GameState2.drawWrappedText(wrapped, (GameState2.currentMenu != 121) ? 160 : 25, GameState2.scrollY, 12, (GameState2.currentMenu != 121) ? 2 : 1, 0, -1, false, true);
        // Scroll speeds 1 to 4 move one pixel every 5, 3, 2 or 1 frames. Speeds 5 to 7 move 2, 3
        // or 4 pixels every frame.
        final int[] speeds = { 0, 5, 3, 2, 1, 2, 3, 4 };
        if (GameState2.scrollSpeed != 0) {
            if (GameState2.scrollSpeed < 5) {
                if (GameState2.frameCount % speeds[GameState2.scrollSpeed] == 0) {
                    --GameState2.scrollY;
                }
            }
            else if (GameState2.scrollSpeed >= 5) {
                GameState2.scrollY -= speeds[GameState2.scrollSpeed];
            }
        }
        // Once the last line has scrolled above y 51, the text restarts from y 187.
        if (GameState2.scrollY + lines * 12 < 51) {
            GameState2.scrollY = 187;
        }
    }

    public static void drawDialogText(final String text, final int x, final int y, final int height, final int lineHeight, final int align, final int color, final int style, final boolean wrap, final boolean scroll) {
        GameState2.dialogY = y + 5;
        GameState2.scrollY = 69;
        GameState2.drawWrappedText(text, 18, GameState2.scrollY, lineHeight, 1, 0, height / lineHeight, false, true);
    }

    /**
     * Ratings of 90 and above get style 4, 80 to 89 get style 5, 70 to 79 get style 7, and lower
     * ratings get 0. tierFromRating uses the same thresholds.
     */
    private static int getSkillTier(final int offset) {
        if (GameState2.playerData[offset] >= 90) {
            return 4;
        }
        if (GameState2.playerData[offset] >= 80) {
            return 5;
        }
        if (GameState2.playerData[offset] >= 70) {
            return 7;
        }
        return 0;
    }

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

    public static void drawSquadEditor() {
        int rowY = 55;
        final int team = GameState2.viewTeam;
        drawBorderBox(-3, 26, 325, 176);
        drawShadowBox(172, 26, 172, 199);
        Actor.menuIcons.sprite.paintModule(GameState2.graphics, 64, 0, 1, 20, 0, 0);
        if (GameState2.badgeSheet != null) {
            GameState2.drawTeamBadge(team, 10, 23);
        }
        GameState2.drawText(GameState2.graphics, GameState2.squadNames[team].toUpperCase(), 29, 24, 1, 1, 0);
        GameState2.drawTitleBar(92, 23, 70, 4, 1);
        GameState2.graphics.setColor(15132394);
        // The number of rows shown grows with each substitution used, from 11 up to 14.
        final int listed = 14 - GameState2.subsLeft[team];
        final byte[] order = new byte[GameState2.squadSizes[team]];
        for (int index = 0; index < GameState2.squadSizes[team]; ++index) {
            order[index] = (byte)index;
        }
        // Applies up to three recorded swaps (slot i with slot i+3) to the display order.
        for (int index = 0; index < 3; ++index) {
            if (GameState2.substitutions[team * 6 + index] != -1) {
                final byte swap = order[GameState2.substitutions[team * 6 + index]];
                order[GameState2.substitutions[team * 6 + index]] = order[GameState2.substitutions[team * 6 + index + 3]];
                order[GameState2.substitutions[team * 6 + index + 3]] = swap;
            }
        }
        int best = 0;
        int bestRating = 0;
        int leadingTeam;
        if (GameState.homeTeam.goals >= GameState.awayTeam.goals) {
            leadingTeam = 0;
        }
        else {
            leadingTeam = 1;
        }
        // Marks the best-rated player of the team that is leading or level. Bench players use
        // benchRating*10. On a tie the later index wins.
        for (int index = 0; index < listed; ++index) {
            if (((index < 11) ? GameState.teams[leadingTeam].players[index].rating : (GameState2.benchRating * 10)) >= bestRating) {
                bestRating = ((index < 11) ? GameState.teams[leadingTeam].players[index].rating : (GameState2.benchRating * 10));
                best = index;
            }
        }
        GameState2.drawText(GameState2.graphics, GameState2.getString(8), 168, 41, 2, 4, 0);
        final int percentWidth = GameRenderer.measureWidth("99%", 2);
        int rows = 10;
        if (GameState2.selectedTeams[0] == -1) {
            rows = GameState2.squadSizes[0];
        }
        final int first = (GameState2.menuIndex > 9) ? (GameState2.menuIndex - 9) : 0;
        for (int row = first; row < first + rows; ++row) {
            GameState2.graphics.setClip(0, 0, 320, 224);
            if (row > 10) {
                GameState2.graphics.setColor(2695209);
                GameState2.graphics.fillRect(-1, rowY - 1, 175, 12);
            }
            int highlight = 0;
            if (row == GameState2.menuIndex) {
                highlight = 15566336;
            }
            if (15566336 == highlight) {
                Actor.menuIcons.sprite.paintModule(GameState2.graphics, 76, 0, -9, rowY - 1, 0, 0);
            }
            String positionName = "";
            int position = 0;
            if (row >= 11 || GameState2.selectedTeams[0] == -1) {
                for (int bit = 0; bit < 4; ++bit) {
                    final byte player = GameState2.substitutions[GameState2.viewTeam * 6 + row - 11];
                    // Player record byte 34 holds position bits. When the low three bits are all
                    // clear the player is a goalkeeper (position 0); otherwise bit b-1 gives
                    // position b.
                    if ((GameState2.playerData[team * 1050 + player * 35 + 34] & 0x7) == 0x0 && bit == 0) {
                        positionName = GameState2.getString(502);
                        position = 0;
                        break;
                    }
                    if ((GameState2.playerData[team * 1050 + player * 35 + 34] & 1 << bit - 1) != 0x0) {
                        positionName = GameState2.getString(bit + 502);
                        position = bit;
                        break;
                    }
                }
            }
            else {
                positionName = GameState2.getString(502 + GameState.teams[team].players[row].position);
                position = GameState.teams[team].players[row].position;
            }
            drawStatBar(6, rowY + 1, position);
            GameState2.drawText(GameState2.graphics, positionName, 11, rowY + 1, 2, 1, 2);
            final int starX = 173 - percentWidth - 6 - 11 + 2;
            if (row == best && leadingTeam == team) {
                Actor.menuIcons.sprite.paintModule(GameState2.graphics, 52, 0, starX - 1, rowY, 0, 0);
            }
            if (row == GameState2.menuIndex && GameRenderer.measureWidth(GameState2.playerNames[GameState2.viewTeam][(row < 11) ? row : ((int)GameState2.substitutions[GameState2.viewTeam * 6 + row - 11])], 2) > 75) {
                GameState2.textClipped = true;
                GameState2.clipLeft = 34;
                GameState2.clipRight = 108;
                GameState2.textWidth = GameState2.drawText(GameState2.graphics, GameState2.playerNames[GameState2.viewTeam][(row < 11) ? row : ((int)GameState2.substitutions[GameState2.viewTeam * 6 + row - 11])], GameState2.marqueeX, rowY + 1, 2, 1, 0);
                GameState2.marqueeX -= 2;
                GameState2.textClipped = false;
                if (GameState2.marqueeX + GameState2.textWidth < 35) {
                    GameState2.marqueeX = GameState2.clipRight;
                }
            }
            else {
                GameState2.textClipped = true;
                GameState2.clipLeft = 28;
                GameState2.clipRight = 108;
                GameState2.drawText(GameState2.graphics, GameState2.playerNames[GameState2.viewTeam][(row < 11) ? row : ((int)GameState2.substitutions[GameState2.viewTeam * 6 + row - 11])], 34, rowY + 1, 2, 1, 0);
                GameState2.textClipped = false;
            }
            final int rating = (row < 11) ? GameState.teams[GameState2.viewTeam].players[row].rating : (GameState2.benchRating * 10);
            // Ratings are stored in tenths and shown as whole part, separator string, decimal
            // part. Example: 87 is shown as 8, separator, 7.
            GameState2.drawText(GameState2.graphics, new StringBuffer().append(rating / 10).append(GameState2.getString(925)).append(rating % 10).toString(), 165, rowY + 1, 2, 4, 0);
            rowY += 13;
        }
        GameState2.drawText(GameState2.graphics, GameState2.getString(14).toUpperCase(), 250, 24, 1, 2, 0);
        drawPlayerStats(GameState2.menuIndex);
        GameState2.drawListArrows(82, 118, 70, 0);
    }

    private static void drawPlayerStats(final int row) {
        final String name = GameState2.playerNames[GameState2.viewTeam][(row < 11) ? row : ((int)GameState2.substitutions[GameState2.viewTeam * 6 + row - 11])];
        byte[] stats;
        if (row < 11) {
            final Player player = GameState.teams[GameState2.viewTeam].players[row];
            player.syncStats(GameState2.statBuffer);
            stats = GameState2.statBuffer;
        }
        else {
            // Each team has 3 bench stat blocks, indexed by team*3 + (row - 11).
            stats = GameState2.benchStats[GameState2.viewTeam * 3 + row - 11];
        }
        GameState2.drawText(GameState2.graphics, new StringBuffer().append(name).append(":").toString(), 178, 43, 2, 1, 0);
        GameState2.graphics.setColor(5257064);
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.graphics.drawLine(175, 63, 324, 63);
        GameState2.drawText(GameState2.graphics, GameState2.getString(15), 178, 67, 2, 1, 0);
        GameState2.drawText(GameState2.graphics, new StringBuffer().append(stats[0]).append(" ").append(GameState2.getString(337)).toString(), 254, 67, 2, 4, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(16), 178, 77, 2, 1, 0);
        final int heightValue = stats[1] & 0xFF;
        GameState2.drawText(GameState2.graphics, new StringBuffer().append(heightValue / 10).append(GameState2.getString(925)).append(heightValue % 10).append(" ").append(GameState2.getString(25)).toString(), 254, 77, 2, 4, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(17), 178, 87, 2, 1, 0);
        GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(stats[2]).toString(), 254, 87, 2, 4, 0);
        GameState2.graphics.setColor(5257064);
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.graphics.drawLine(175, 99, 324, 99);
        GameState2.drawText(GameState2.graphics, GameState2.getString(18), 178, 103, 2, 1, 0);
        GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(stats[3]).toString(), 254, 103, 2, 4, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(19), 178, 113, 2, 1, 0);
        final byte firstTotal = stats[4];
        final byte firstCount = stats[5];
        GameState2.drawText(GameState2.graphics, new StringBuffer().append(firstCount).append("/").append(firstTotal).toString(), 254, 113, 2, 4, 0);
        GameState2.graphics.setColor(5257064);
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.graphics.drawLine(175, 125, 324, 125);
        GameState2.drawText(GameState2.graphics, GameState2.getString(20), 178, 129, 2, 1, 0);
        final byte secondTotal = stats[6];
        final byte secondCount = stats[7];
        GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(secondCount).append("/").append(secondTotal).toString(), 254, 129, 2, 4, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(21), 178, 139, 2, 1, 0);
        GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(stats[8]).toString(), 254, 139, 2, 4, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(22), 178, 149, 2, 1, 0);
        GameState2.drawText(GameState2.graphics, new StringBuffer().append(stats[9]).append("/").append(stats[10]).toString(), 254, 149, 2, 4, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(23), 178, 159, 2, 1, 0);
        GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(stats[11]).toString(), 254, 159, 2, 4, 0);
        GameState2.graphics.setColor(5257064);
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.drawText(GameState2.graphics, GameState2.getString(24), 178, 181, 2, 1, 0);
        GameState2.drawText(GameState2.graphics, new StringBuffer().append(stats[12]).append("/").append(stats[13]).toString(), 254, 181, 2, 4, 0);
    }

    public static void drawSquadList() {
        int rowY = 55;
        int statY = 43;
        if (GameState2.fullRedraw) {
            drawBorderBox(-2, 30, 324, 173);
            drawShadowBox(172, 26, 172, 199);
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 64, 0, 1, 20, 0, 0);
            if (GameState2.flagImages[0] != null) {
                GameState2.drawFlag(GameState2.graphics, (GameState2.competitionType != 0 && GameState2.leagueMode != 0 && GameState2.leagueMode != 1) ? ((int)GameState2.teamIds[GameState2.selectedTeams[0]]) : GameState2.selectedTeams[0], 18, 23);
            }
            else {
                GameState2.drawTeamBadge(0, 18, 23);
            }
            GameState2.drawText(GameState2.graphics, GameState2.squadNames[0], 38, 25, 1, 1, 0);
            int rows = 10;
            if (GameState2.selectedTeams[0] == -1) {
                rows = GameState2.squadSizes[0];
            }
            for (int row = GameState2.listTop; row < GameState2.listTop + rows; ++row) {
                GameState2.graphics.setClip(0, 0, 320, 224);
                if (row > 10 || GameState.homeTeam.players[row].sentOff == 1) {
                    GameState2.graphics.setColor(2132877601);
                    GameState2.graphics.fillRect(0, rowY - 1, 172, 12);
                }
                if (row == GameState2.menuIndex) {
                    Actor.menuIcons.sprite.paintModule(GameState2.graphics, 76, 0, -9, rowY - 1, 0, 0);
                }
                // The squad order can hold values of squadSize or more for players who were
                // substituted. The modulo maps them back to a player record.
                final int playerIndex = GameState2.squadOrder[0][row] % GameState2.squadSizes[0];
                String positionName = "";
                int position = 0;
                if (row >= 11 || GameState2.selectedTeams[0] == -1) {
                    for (int bit = 0; bit < 4; ++bit) {
                        if ((GameState2.playerData[0 + row * 35 + 34] & 0x7) == 0x0 && bit == 0) {
                            positionName = GameState2.getString(502);
                            position = 0;
                            break;
                        }
                        if ((GameState2.playerData[0 + row * 35 + 34] & 1 << bit - 1) != 0x0) {
                            positionName = GameState2.getString(bit + 502);
                            position = bit;
                            break;
                        }
                    }
                }
                else {
                    positionName = GameState2.getString(502 + GameState.teams[0].players[row].position);
                    position = GameState.teams[0].players[row].position;
                }
                drawStatBar(6, rowY + 1, position);
                GameState2.drawText(GameState2.graphics, positionName, 12, rowY + 1, 2, 1, 2);
                int skills = 0;
                for (int bit = 0; bit < 8; ++bit) {
                    // Record byte 32 is a skill bit set. The icon shows how many bits are set,
                    // capped at 3.
                    if ((GameState2.playerData[0 + GameState2.squadOrder[0][row] % GameState2.squadSizes[0] * 35 + 32] & 1 << bit) != 0x0) {
                        ++skills;
                    }
                }
                if (skills > 3) {
                    skills = 3;
                }
                if (skills != 0) {
                    Actor.menuIcons.sprite.paintModule(GameState2.graphics, 54 - (skills - 1), 0, 141, rowY + 1, 0, 0);
                }
                if (row == GameState2.menuIndex && (!GameState2.cursorHidden || GameState2.matchRunning || GameState2.leagueMode != -1) && GameRenderer.measureWidth(GameState2.playerNames[0][playerIndex], 2) > 75) {
                    GameState2.clipLeft = 32;
                    GameState2.clipRight = 111;
                    GameState2.textClipped = true;
                    GameState2.textWidth = GameState2.drawText(GameState2.graphics, GameState2.playerNames[0][playerIndex], GameState2.marqueeX, rowY + 1, 2, 1, 0);
                    GameState2.marqueeX -= 2;
                    GameState2.textClipped = false;
                    if (GameState2.marqueeX + GameState2.textWidth < 35) {
                        GameState2.marqueeX = GameState2.clipRight;
                    }
                }
                else {
                    GameState2.clipLeft = 28;
                    GameState2.clipRight = 108;
                    GameState2.textClipped = true;
                    GameState2.drawText(GameState2.graphics, GameState2.playerNames[0][playerIndex], 31, rowY + 1, 2, 1, 0);
                    GameState2.textClipped = false;
                }
                GameState2.textBuffer.delete(0, GameState2.textBuffer.length());
                rowY += 13;
            }
            GameState2.drawListArrows(82, 119, 69, 0);
        }
        GameState2.drawText(GameState2.graphics, GameState2.getString(447), 250, 25, 1, 2, 0);
        final int selected = (GameState2.menuIndex == -1) ? GameState2.defaultSelection : GameState2.menuIndex;
        final int base = 0 + GameState2.squadOrder[0][selected] % GameState2.squadSizes[0] * 35;
        for (int index = 0; index < GameState2.statOrder.length; ++index) {
            final byte stat = GameState2.statOrder[index];
            if (selected != -1) {
                GameState2.drawText(GameState2.graphics, GameState2.getString(stat + 414), 196, statY, 2, 1, 0);
                GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(GameState2.playerData[base + stat - 1]).toString(), 282, statY, 2, 1, getSkillTier(base + stat - 1));
            }
            statY += 12;
        }
        statY += 5;
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.graphics.setColor(3482694);
        GameState2.graphics.drawRect(175, statY - 7, 154, 0);
        int shown = 0;
        statY += 2;
        for (int bit = 0; bit < 8; ++bit) {
            if ((GameState2.playerData[base + 32] & 1 << bit) != 0x0) {
                ++shown;
                GameState2.drawText(GameState2.graphics, GameState2.getString(bit + 507), 172 + ((shown % 2 == 0) ? 84 : 12), statY - 3, 2, 1, 0);
                statY += (shown % 2 == 0) ? 13 : 0;
            }
        }
    }

    protected static void drawHeaderBar(final int x, final int y, final int width, final int height) {
        GameState2.graphics.setColor(731736);
        GameState2.graphics.fillRect(37, y, 246, 15);
    }

    public static boolean isInjured(final Player player) {
        final int team = player.team.teamIndex;
        final int index = player.slot % GameState2.squadSizes[team];
        return GameState2.playerData[team * 1050 + index * 35 + 31] == 3;
    }

    public static byte getPlayerRole(final Player player) {
        final int team = player.team.teamIndex;
        final int index = GameState2.squadOrder[team][player.slot] % GameState2.squadSizes[team];
        return GameState2.playerData[team * 1050 + index * 35 + 30];
    }

    public static void drawCursor(int x, final int y) {
        if (GameState.playState == 0) {
            final int top = y - 40;
            x -= 5;
            GameState2.graphics.setClip(x, top, 11, 11);
            GameState2.graphics.setColor(0);
            GameState2.graphics.fillRect(x, top, 11, 11);
            GameState2.graphics.drawImage(GameState2.statusIcons, x, top - 33, 20);
        }
    }

    public static void drawTeamScreen() {
        int rowY = 55;
        if (GameState2.fullRedraw) {
            drawBorderBox(-3, 26, 325, 176);
            drawShadowBox(172, 26, 172, 199);
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 64, 0, 1, 21, 0, 0);
            if (GameState2.leagueMode == 0 && GameState2.selectedTeams[0] == -1) {
                GameState2.drawFlag(GameState2.graphics, 205, 10, 25);
            }
            else if (GameState2.flagImages[0] != null) {
                GameState2.drawFlag(GameState2.graphics, (GameState2.competitionType != 0 && GameState2.leagueMode != 0 && GameState2.leagueMode != 1 && (GameState2.competitionType != 7 || !GameState2.customTeamName.equals(""))) ? ((int)GameState2.teamIds[GameState2.selectedTeams[0]]) : GameState2.selectedTeams[0], 10, 25);
            }
            else {
                GameState2.drawTeamBadge(0, 10, 25);
            }
            GameState2.drawText(GameState2.graphics, GameState2.squadNames[0], 29, 26, 1, 1, 0);
            GameState2.graphics.setColor(15132394);
            int rows = 10;
            if (GameState2.selectedTeams[0] == -1) {
                rows = GameState2.squadSizes[0];
            }
            for (int row = GameState2.listTop; row < GameState2.listTop + rows; ++row) {
                GameState2.graphics.setClip(0, 0, 320, 224);
                if (row > 10) {
                    GameState2.graphics.setColor(2695209);
                    GameState2.graphics.fillRect(-1, rowY - 1, 173, 12);
                    if (GameState2.squadOrder[0][row] > GameState2.squadSizes[0]) {
                        Actor.menuIcons.sprite.paintModule(GameState2.graphics, 80, 0, -9, rowY - 1, 0, 0);
                    }
                }
                else if (GameState.homeTeam.players[row].sentOff == 1) {
                    Actor.menuIcons.sprite.paintModule(GameState2.graphics, 80, 0, -9, rowY - 1, 0, 0);
                }
                if (GameState2.currentMenu != 51 && GameState2.currentMenu != 302) {
                    if (GameState2.currentMenu == 301 && row == GameState2.menuIndex) {
                        Actor.menuIcons.sprite.paintModule(GameState2.graphics, 76, 0, -12, rowY - 1, 0, 0);
                    }
                }
                else {
                    int frame = 0;
                    if (row == GameState2.markedIndex) {
                        frame = 79;
                    }
                    else if (row == GameState2.menuIndex && (!GameState2.cursorHidden || GameState2.matchRunning || GameState2.currentMenu == 302)) {
                        frame = 76;
                    }
                    if (frame != 0) {
                        Actor.menuIcons.sprite.paintModule(GameState2.graphics, frame, 0, -9, rowY - 1, 0, 0);
                    }
                }
                final int playerIndex = GameState2.squadOrder[0][row] % GameState2.squadSizes[0];
                String positionName = "";
                int position = 0;
                if (row >= 11 || GameState2.selectedTeams[0] == -1) {
                    for (int bit = 0; bit < 4; ++bit) {
                        if ((GameState2.playerData[0 + playerIndex * 35 + 34] & 0x7) == 0x0 && bit == 0) {
                            positionName = GameState2.getString(502);
                            position = 0;
                            break;
                        }
                        if ((GameState2.playerData[0 + playerIndex * 35 + 34] & 1 << bit - 1) != 0x0) {
                            positionName = GameState2.getString(bit + 502);
                            position = bit;
                            break;
                        }
                    }
                }
                else {
                    positionName = GameState2.getString(502 + GameState.teams[0].players[row].position);
                    position = GameState.teams[0].players[row].position;
                }
                drawStatBar(6, rowY + 1, position);
                GameState2.drawText(GameState2.graphics, positionName, 11, rowY + 1, 2, 1, 2);
                int skills = 0;
                for (int bit = 0; bit < 8; ++bit) {
                    if ((GameState2.playerData[0 + GameState2.squadOrder[0][row] % GameState2.squadSizes[0] * 35 + 32] & 1 << bit) != 0x0) {
                        ++skills;
                    }
                }
                if (skills > 3) {
                    skills = 3;
                }
                if (skills != 0) {
                    Actor.menuIcons.sprite.paintModule(GameState2.graphics, 54 - (skills - 1), 0, 136, rowY + 1, 0, 0);
                }
                if (row == GameState2.menuIndex && (!GameState2.cursorHidden || GameState2.matchRunning || GameState2.leagueMode != -1) && GameRenderer.measureWidth(GameState2.playerNames[0][playerIndex], 2) > 75) {
                    GameState2.clipLeft = 32;
                    GameState2.clipRight = 111;
                    GameState2.textClipped = true;
                    GameState2.textWidth = GameState2.drawText(GameState2.graphics, GameState2.playerNames[0][playerIndex], GameState2.marqueeX, rowY + 1, 2, 1, 0);
                    GameState2.marqueeX -= 2;
                    GameState2.textClipped = false;
                    if (GameState2.marqueeX + GameState2.textWidth < 35) {
                        GameState2.marqueeX = GameState2.clipRight;
                    }
                }
                else {
                    GameState2.clipLeft = 28;
                    GameState2.clipRight = 108;
                    GameState2.textClipped = true;
                    GameState2.drawText(GameState2.graphics, GameState2.playerNames[0][playerIndex], 31, rowY + 1, 2, 1, 0);
                    GameState2.textClipped = false;
                }
                GameState2.textBuffer.delete(0, GameState2.textBuffer.length());
                int fitness;
                // Fitness is 99 minus fatigue, clamped to at most 99, and anything below 10 is
                // shown as 0.
                if ((fitness = 99 - GameState.homeTeam.fatigue[GameState.homeTeam.rosterIds[GameState2.squadOrder[0][row] % GameState2.squadSizes[0]]]) > 99) {
                    fitness = 99;
                }
                if (fitness < 10) {
                    fitness = 0;
                }
                drawRatingBar(159, rowY - 1, fitness);
                --rowY;
                GameState2.graphics.setClip(149, rowY + 1, 9, 9);
                final byte status = GameState2.playerData[0 + playerIndex * 35 + 31];
                final GameState home = GameState.homeTeam;
                // Card icons take priority over the sidelined icon, which in turn comes before the
                // status icons 0 to 3. Each icon is 11 pixels further up the statusIcons strip.
                if (row < 11 && GameState2.squadOrder[0][row] < 11 && home.players[row].cards > 0) {
                    GameState2.graphics.drawImage(GameState2.statusIcons, 148, rowY - 11 * ((home.players[row].cards > 1) ? 5 : 4), 20);
                }
                else if (home.sidelined[row]) {
                    GameState2.graphics.drawImage(GameState2.statusIcons, 148, rowY - 55, 20);
                }
                else if (status == 0) {
                    GameState2.graphics.drawImage(GameState2.statusIcons, 148, rowY, 20);
                }
                else if (status == 1) {
                    GameState2.graphics.drawImage(GameState2.statusIcons, 148, rowY - 11, 20);
                }
                else if (status == 2) {
                    GameState2.graphics.drawImage(GameState2.statusIcons, 148, rowY - 22, 20);
                }
                else {
                    GameState2.graphics.drawImage(GameState2.statusIcons, 148, rowY - 33, 20);
                }
                ++rowY;
                rowY += 13;
            }
            GameState2.drawListArrows(82, 119, 67, 0);
            setViewport(227, 162, 61, 39, false);
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 16, 0, 211, 148, 0, 0);
        }
        GameState2.drawListArrows(250, 25, 54, 7);
        GameState2.drawText(GameState2.graphics, GameState2.getString(447 + GameState2.detailPage), 250, 26, 1, 2, 0);
        if (GameState2.fullRedraw) {
            drawPlayerDetail();
        }
        for (int index = 0; index < 11; ++index) {
            if (GameState2.fullRedraw || index == GameState2.menuIndex) {
                final GameState home = GameState.homeTeam;
                final Player player = home.players[index];
                final int position = player.position;
                if (position != 1 && position != 0) {
                    setCameraTarget(player.fieldX - 5, player.fieldY, false);
                }
                else {
                    setCameraTarget(player.fieldX + 2, player.fieldY, false);
                }
                if (home.players[index].sentOff == 0) {
                    GameState2.drawPlayerMarker(GameState2.markerX - 14, GameState2.markerY - 11, position, index == GameState2.menuIndex && (!GameState2.cursorHidden || GameState2.currentMenu == 301 || GameState2.currentMenu == 302));
                }
            }
        }
    }

    public static void drawStatBar(final int x, final int y, final int position) {
        final int color = GameState2.positionColors[position];
        GameState2.graphics.setColor(color);
        GameState2.graphics.fillRect(x, y, 2, 8);
    }

    private static void drawRatingBar(final int x, final int y, final int value) {
        final int[] heights = { 0, 2, 5, 7, 10 };
        // value/20 selects one of five levels. Inputs are at most 99, so the level is 4 at most.
        // Example: 65 gives level 3, a bar filled 7 pixels high.
        final int level = value / 20;
        GameState2.graphics.setColor(GameState2.ratingColors[level + 1]);
        GameState2.graphics.fillRect(160, y + 1, 3, 10);
        GameState2.graphics.setColor(GameState2.ratingColors[1]);
        GameState2.graphics.fillRect(160, y + 1, 3, 10 - heights[level]);
    }

    protected static void drawPlayerDetail() {
        int y = 49;
        final int base = 0 + GameState2.squadOrder[0][GameState2.menuIndex] % GameState2.squadSizes[0] * 35;
        if (GameState2.detailPage == 1) {
            final int offset = GameState2.compactLayout ? 34 : 40;
            GameState2.drawText(GameState2.graphics, GameState2.getString(446), offset + 176, 49, 2, 1, 0);
            y += 20;
            for (int bit = 0; bit < 8; ++bit) {
                if ((GameState2.playerData[base + 32] & 1 << bit) != 0x0) {
                    GameState2.drawText(GameState2.graphics, GameState2.getString(bit + 507), offset + 176, y, 2, 1, 0);
                    y += 12;
                }
            }
        }
        else if (GameState2.detailPage == 2) {
            final byte foot = GameState2.playerData[base + 29];
            GameState2.drawText(GameState2.graphics, new StringBuffer().append(GameState2.getString(447)).append(":").toString(), 193, 58, 2, 1, 0);
            GameState2.drawText(GameState2.graphics, GameState2.getString(foot + 348), 244, 58, 2, 1, 0);
            String positions = "";
            for (int bit = 0; bit < 4; ++bit) {
                if ((GameState2.playerData[base + 34] & 0x7) == 0x0 && bit == 0) {
                    positions = new StringBuffer().append(positions).append(GameState2.getString(502)).toString();
                }
                else if ((GameState2.playerData[base + 34] & 1 << bit - 1) != 0x0) {
                    if (positions != GameState2.getString(936)) {
                        positions = new StringBuffer().append(positions).append(' ').toString();
                    }
                    positions = new StringBuffer().append(positions).append(GameState2.getString(bit + 502)).toString();
                }
            }
            GameState2.drawText(GameState2.graphics, new StringBuffer().append(GameState2.getString(501)).append(":").toString(), 193, 76, 2, 1, 0);
            GameState2.drawText(GameState2.graphics, positions, 216, 76, 2, 1, 0);
            drawCrossMarkerOrDiagram(245, 120, 18);
            if (GameState2.markedIndex != -1) {
                final int markedBase = 0 + GameState2.markedIndex * 35;
                GameState2.drawStatRadar(245, 120, GameState2.playerData, markedBase, 2, 197631);
            }
            GameState2.drawStatRadar(245, 120, GameState2.playerData, base, 1, (GameState2.markedIndex != -1) ? 2145452068 : 197631);
        }
        else {
            final int offset = GameState2.compactLayout ? 1 : 3;
            int compareBase = base;
            if (GameState2.markedIndex != -1) {
                compareBase = 0 + GameState2.squadOrder[0][GameState2.markedIndex] % GameState2.squadSizes[0] * 35;
            }
            final boolean keeper = (GameState2.playerData[base + 34] & 0x7) == 0x0;
            final boolean compareKeeper = (GameState2.playerData[compareBase + 34] & 0x7) == 0x0;
            GameRenderer.resetState(2);
            GameRenderer.selectFont(1);
            // Stats are paged 8 per page. Page 2 shows 21-16 = 5, for 21 stats in all.
            int stat = GameState2.statPage << 3;
            int count = 8;
            if (GameState2.statPage == 2) {
                count = 21 - (GameState2.statPage << 3);
            }
            for (final int end = stat + count; stat < end; ++stat) {
                GameState2.labelWidth = 84;
                final int index = stat;
                if (stat == -1) {
                    return;
                }
                if (GameState2.markedIndex != -1 && GameState2.currentMenu != 301) {
                    GameState2.labelWidth = 66;
                    byte value = GameState2.playerData[compareBase + index];
                    // For goalkeepers, stat 0 is replaced by record byte 21.
                    if (compareKeeper && index == 0) {
                        value = GameState2.playerData[compareBase + 21];
                    }
                    GameState2.drawValue(GameState2.graphics, new StringBuffer().append("").append(value).toString(), offset + 264, y, tierFromRating(value));
                }
                byte value = GameState2.playerData[base + index];
                if (keeper && index == 0) {
                    value = GameState2.playerData[base + 21];
                }
                GameState2.drawValue(GameState2.graphics, new StringBuffer().append("").append(value).toString(), offset + 282, y, tierFromRating(value));
                String label = GameState2.getString(index + 414 + 1);
                if (keeper && compareKeeper && stat == 0) {
                    label = GameState2.getString(414);
                }
                GameState2.labelX = offset + 198;
                GameState2.graphics.setClip(GameState2.labelX, y, GameState2.labelWidth, GameState2.fontHeights[2]);
                if ((GameState2.labelTextWidth = GameRenderer.measureWidth(label, 2)) > GameState2.labelWidth) {
                    // Labels wider than their box scroll left 2 pixels per frame and wrap once
                    // fully off.
                    GameState2.labelOffset = GameState2.labelScroll -= 2;
                    GameState2.labelScrolling = true;
                    if (GameState2.labelTextWidth + GameState2.labelScroll < 0) {
                        GameState2.labelScroll = GameState2.labelTextWidth;
                    }
                }
                else {
                    GameState2.labelOffset = 0;
                }
                GameState2.drawValue(GameState2.graphics, label, GameState2.labelX + GameState2.labelOffset, y, 0);
                GameState2.graphics.setClip(0, 0, 320, 224);
                y += 12;
            }
        }
    }

    static void swapPlayers(final int team, final int first, final int second) {
        // Records are 35 bytes and there are 30 per team, so each team block is 1050 bytes.
        final int firstBase = team * 1050 + first * 35;
        final int secondBase = team * 1050 + second * 35;
        // Each player record is 35 bytes; a team holds 30 records.
        for (int index = 0; index < 35; ++index) {
            final byte swap = GameState2.playerData[firstBase + index];
            GameState2.playerData[firstBase + index] = GameState2.playerData[secondBase + index];
            GameState2.playerData[secondBase + index] = swap;
        }
        final String name = GameState2.playerNames[team][first];
        GameState2.playerNames[team][first] = GameState2.playerNames[team][second];
        GameState2.playerNames[team][second] = name;
        if (GameState2.leagueMode == 1) {
            final int value = GameState2.playerValues[first];
            GameState2.playerValues[first] = GameState2.playerValues[second];
            GameState2.playerValues[second] = value;
        }
        if (first < 11) {
            final Player player = GameState.teams[team].players[first];
            if (second < 11) {
                final Player other = GameState.teams[team].players[second];
                GameState2.swapTemp = new Player();
                GameState2.swapTemp = other;
                GameState.teams[team].players[second] = player;
                GameState.teams[team].players[first] = GameState2.swapTemp;
                GameState.teams[team].players[second].slot = second;
                GameState.teams[team].players[first].slot = first;
                // Swaps two on-field players. When slot 0 is involved, the new occupant becomes
                // the keeper with keeper sprite 1 and the other player gets outfield sprite 0.
                GameState.swapAssignments(player, other);
                if (first == 0) {
                    GameState.teams[team].keeper = GameState.teams[team].players[0];
                    GameState.teams[team].keeper.state = 14;
                    GameState.teams[team].keeper.role = Player.keeperRole;
                    GameState.teams[team].players[first].spriteId = 1;
                    GameState.teams[team].players[first].sprite = Glyphs.sprites[1];
                    GameState.teams[team].players[second].spriteId = 0;
                    GameState.teams[team].players[second].sprite = Glyphs.sprites[0];
                }
                if (GameState2.matchRunning) {
                    byte firstPos = -1;
                    byte secondPos = -1;
                    for (byte index = 0; index < GameState2.squadSizes[team]; ++index) {
                        if (GameState2.rosterOrder[team][index] == first) {
                            firstPos = index;
                        }
                        if (GameState2.rosterOrder[team][index] == second) {
                            secondPos = index;
                        }
                    }
                    final byte swap = GameState2.rosterOrder[team][firstPos];
                    GameState2.rosterOrder[team][firstPos] = GameState2.rosterOrder[team][secondPos];
                    GameState2.rosterOrder[team][secondPos] = swap;
                }
            }
            else {
                byte firstPos = -1;
                byte secondPos = -1;
                if (GameState2.gameState != 2 || GameState2.matchRunning) {
                    for (byte index = 0; index < GameState2.squadSizes[team]; ++index) {
                        if (GameState2.rosterOrder[team][index] == first) {
                            firstPos = index;
                        }
                        if (GameState2.rosterOrder[team][index] == second) {
                            secondPos = index;
                        }
                    }
                    final byte swap = GameState2.rosterOrder[team][firstPos];
                    GameState2.rosterOrder[team][firstPos] = GameState2.rosterOrder[team][secondPos];
                    GameState2.rosterOrder[team][secondPos] = swap;
                    player.cards = 0;
                    // For an incoming substitute while subs remain, the player takes the matching
                    // bench stat block and gets a random style.
                    if (GameState2.subsLeft[team] < 3) {
                        int remaining;
                        int statIndex;
                        if ((remaining = GameState2.subsAllowed[team] - GameState2.subsLeft[team]) > 1) {
                            statIndex = 3 - GameState2.subsAllowed[team] + GameState2.benchCursor + team * 3;
                        }
                        else {
                            statIndex = 3 - GameState2.subsLeft[team] + team * 3 - 1;
                        }
                        player.syncStats(GameState2.benchStats[statIndex]);
                        player.refresh();
                        player.style = GameActions.randomStyle();
                    }
                }
            }
            if (GameState2.competitionType == 7 && GameRenderer.readRecordValue(GameState2.teamIds[GameState2.selectedTeams[0]], second) == GameState2.trackedPlayerId) {
                Player.trackedIndex = first;
                Player.trackedPlayer = GameState.homeTeam.players[Player.trackedIndex];
            }
            else if (GameState2.competitionType == 7 && team == 0 && Player.trackedIndex == first) {
                Player.trackedIndex = second;
                Player.trackedPlayer = null;
            }
        }
        if (first < 11) {
            final Player player = GameState.teams[team].players[first];
            // Each player takes on the fatigue of the slot they move into. This is done before
            // rosterIds are swapped.
            player.applyFatigue(GameState.teams[team].fatigue[second]);
        }
        if (second < 11) {
            final Player player = GameState.teams[team].players[second];
            player.applyFatigue(GameState.teams[team].fatigue[first]);
        }
        final int roster = GameState.teams[team].rosterIds[first];
        GameState.teams[team].rosterIds[first] = GameState.teams[team].rosterIds[second];
        GameState.teams[team].rosterIds[second] = roster;
        if (!GameState2.matchRunning) {
            final boolean sidelined = GameState.teams[team].sidelined[first];
            GameState.teams[team].sidelined[first] = GameState.teams[team].sidelined[second];
            GameState.teams[team].sidelined[second] = sidelined;
        }
    }

    private static void recordSelection(final int team) {
        // Records which team changed. When both teams have changed it becomes 2.
        if (GameState2.changedTeam == -1) {
            GameState2.changedTeam = team;
        }
        else if (GameState2.changedTeam != team) {
            GameState2.changedTeam = 2;
        }
    }

    public static boolean hasLineupChanged() {
        return GameState2.subsAllowed[0] != GameState2.subsLeft[0] || GameState2.subsAllowed[1] != GameState2.subsLeft[1];
    }

    static void movePlayer(final int team, int first, int second) {
        // Ignored when both slots are on the bench or both are the same slot. The slots are
        // ordered so that first is the smaller one.
        if (first != second && (first < 11 || second < 11)) {
            if (first > second) {
                final int swap = first;
                first = second;
                second = swap;
            }
            final int squadSize = GameState2.squadSizes[team];
            // Bench moves are refused when no substitutions are left, when the bench player has
            // already been used, or when the on-field player was sent off.
            if (second >= 11 && (GameState2.subsLeft[team] == 0 || GameState2.squadOrder[team][second] >= squadSize || GameState2.squadOrder[team][second] < 11 && GameState2.squadOrder[team][second] != first || GameState.teams[team].players[first].sentOff != 0)) {
                return;
            }
            if (team != 1 && !GameState2.matchRunning && !GameState2.freeSwap) {
                if (team == 0 && second >= 11 && GameState.homeTeam.sidelined[second]) {
                    return;
                }
                swapPlayers(team, first, second);
            }
            else {
                int firstIsKeeper;
                if (first < 11) {
                    firstIsKeeper = ((GameState.teams[team].players[first].position == 0) ? 1 : 0);
                }
                else {
                    firstIsKeeper = (((GameState2.playerData[team * 1050 + GameState.teams[team].rosterIds[first] * 35 + 34] & 0x7) == 0x0) ? 1 : 0);
                }
                int secondNotKeeper = 1;
                if (firstIsKeeper != 0 && second >= 11) {
                    secondNotKeeper = (((GameState2.playerData[team * 1050 + GameState.teams[team].rosterIds[second] * 35 + 34] & 0x7) != 0x0) ? 1 : 0);
                }
                // A goalkeeper can only be swapped for another goalkeeper from the bench.
                if (firstIsKeeper != 0 && secondNotKeeper != 0) {
                    return;
                }
                if (team == 1 || second >= 11 || GameState2.freeSwap) {
                    byte used = 0;
                    // Counts bench slots already used. Three or more means no new player can come
                    // on.
                    for (int index = 11; index < squadSize; ++index) {
                        if (GameState2.squadOrder[team][index] < 11 || GameState2.squadOrder[team][index] >= squadSize) {
                            ++used;
                        }
                        if (used > 2) {
                            break;
                        }
                    }
                    final int slot = 3 - used;
                    if (used > 2 && GameState2.squadOrder[team][first] < 11 && GameState2.squadOrder[team][second] >= 11) {
                        return;
                    }
                    if (team == 0 && second >= 11 && GameState.homeTeam.sidelined[second]) {
                        return;
                    }
                    byte current;
                    if ((current = GameState2.squadOrder[team][first]) >= 11 && current != second) {
                        GameState2.squadOrder[team][first] = GameState2.squadOrder[team][current];
                        GameState2.squadOrder[team][current] = current;
                    }
                    if (GameState2.squadOrder[team][second] < 11 && current != second) {
                        swapPlayers(team, GameState2.squadOrder[team][first], GameState2.squadOrder[team][second]);
                    }
                    else {
                        GameState2.pendingSubs[team * 6 + 3 - slot] = GameState2.squadOrder[team][first];
                        GameState2.pendingSubs[team * 6 + 6 - slot] = GameState2.squadOrder[team][second];
                        final byte swap = GameState2.squadOrder[team][first];
                        GameState2.squadOrder[team][first] = GameState2.squadOrder[team][second];
                        GameState2.squadOrder[team][second] = swap;
                    }
                    recordSelection(team);
                }
                else {
                    final byte firstEntry = GameState2.squadOrder[team][first];
                    final byte secondEntry = GameState2.squadOrder[team][second];
                    if (first == GameState.captainIndex) {
                        GameState.captainIndex = second;
                    }
                    else if (second == GameState.captainIndex) {
                        GameState.captainIndex = first;
                    }
                    swapPlayers(0, first, second);
                    if ((GameState.teams[0].players[first] == GameState.ballCarrier || GameState.teams[0].players[second] == GameState.ballCarrier) && Actor.activeMode == 6 && GameState.playState != 0) {
                        GameFlow.updateSelection(false);
                    }
                    if (firstEntry >= 11) {
                        GameState2.squadOrder[team][firstEntry] = (byte)second;
                        GameState2.squadOrder[team][second] = firstEntry;
                        GameState2.squadOrder[team][first] = (secondEntry >= 11) ? secondEntry : ((byte)first);
                    }
                    if (secondEntry >= 11) {
                        GameState2.squadOrder[team][secondEntry] = (byte)first;
                        GameState2.squadOrder[team][first] = secondEntry;
                        GameState2.squadOrder[team][second] = (firstEntry >= 11) ? firstEntry : ((byte)second);
                    }
                    GameState.teams[0].players[first].resetPosition(GameState2.matchRunning);
                    GameState.teams[0].players[second].resetPosition(GameState2.matchRunning);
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
        // player with action 2, that swap is rolled back instead.
        int remaining = GameState2.subsLeft[team];
        final int squadSize = GameState2.squadSizes[team];
        for (int index = 11; index < squadSize; ++index) {
            if (GameState2.squadOrder[team][index] < 11) {
                if (GameState.activePlayer != null && GameState.activePlayer.action == 2 && team == GameState.activePlayer.team.teamIndex && GameState.activePlayer.slot == GameState2.squadOrder[team][index]) {
                    final byte outgoing = GameState2.pendingSubs[team * 6 + 3 - GameState2.subsLeft[team]];
                    final byte incoming = GameState2.pendingSubs[team * 6 + 6 - GameState2.subsLeft[team]];
                    GameState2.pendingSubs[team * 6 + 3 - GameState2.subsLeft[team]] = -1;
                    GameState2.pendingSubs[team * 6 + 6 - GameState2.subsLeft[team]] = -1;
                    GameState2.squadOrder[team][incoming] = incoming;
                    GameState2.squadOrder[team][outgoing] = outgoing;
                }
                else {
                    GameState2.substitutedPlayers[team * 3 + 3 - GameState2.subsLeft[team]] = GameState2.squadOrder[team][index];
                    GameState2.substitutions[team * 6 + 6 - GameState2.subsLeft[team]] = GameState2.squadOrder[team][index];
                    --GameState2.subsLeft[team];
                    GameState2.squadOrder[team][index] = (byte)(squadSize + index);
                }
            }
            else if (GameState2.squadOrder[team][index] < squadSize) {
                GameState2.squadOrder[team][index] = (byte)index;
            }
        }
        for (int index = 0; index < 11; ++index) {
            if (GameState2.squadOrder[team][index] > 10) {
                GameState2.substitutions[team * 6 + 3 - remaining] = GameState2.squadOrder[team][index];
                --remaining;
            }
            GameState2.squadOrder[team][index] = (byte)index;
        }
    }

    public static void drawFlagsPlaceholder() {
        GameState2.graphics.setClip(0, 0, 320, 224);
        drawBorderBox(38, 53, 244, 104);
        Actor.menuIcons.sprite.paintModule(GameState2.graphics, 91, 0, 38, 40, 0, 0);
        String title;
        if (GameState2.competitionType == 1) {
            int offset;
            if (GameState2.currentMenu == 115 && (GameState2.gameMode != 3 || !GameState2.secondLeg)) {
                offset = 4;
            }
            else {
                offset = 3;
            }
            if (!GameState2.groupsDone) {
                title = GameState2.getString(486);
            }
            else {
                title = GameState2.getString(487 + GameState2.roundIndex - offset);
            }
        }
        else {
            title = GameState2.getString(65);
        }
        GameState2.drawText(GameState2.graphics, title, 160, 42, 2, 2, 0);
        // Counts fixtures: 4 bytes each, up to teamCount/2, stopping at the first -1.
        for (GameState2.rowCount = 0; GameState2.rowCount < GameState2.teamCount >> 1 && GameState2.fixtures[GameState2.rowCount << 2] != -1; ++GameState2.rowCount) {}
        GameState2.rowY = GameState2.scrollY;
        for (int index = 0; index < GameState2.rowCount; ++index) {
            if (index % 2 == 0 && !GameState2.groupsDone && GameState2.competitionType == 1) {
                if ((GameState2.rowY += 24) > 56 + GameState2.fontHeights[2] && GameState2.rowY < 140 - GameState2.fontHeights[2]) {
                    GameState2.drawText(GameState2.graphics, new StringBuffer().append(GameState2.getString(485)).append(" ").append((char)(65 + (index >> 1))).toString(), 45, GameState2.rowY + 3, 2, 1, 0);
                }
                GameState2.rowY += 4;
            }
            if ((GameState2.rowY += 15) > 68 && GameState2.rowY < 140) {
                int side = 0;
                if (GameState2.gameMode == 3) {
                    if (GameState2.currentMenu == 115) {
                        side = (((GameState2.secondLeg && GameState2.roundIndex >= 3) || (GameState2.roundIndex == 1 && !GameState2.secondLeg) || GameState2.roundIndex == 2 || GameState2.roundIndex == 7) ? 0 : 1);
                    }
                    else {
                        side = ((GameState2.secondLeg && GameState2.roundIndex < 6) ? 1 : 0);
                    }
                }
                if (GameState2.fixtures[(index << 2) + side] != GameState2.selectedTeams[0] || GameState2.frameCount % 10 < 5) {
                    GameState2.drawFlag(GameState2.graphics, GameState2.teamIds[GameState2.fixtures[(index << 2) + side]], 45, GameState2.rowY);
                    GameRenderer.drawSelectionFrame(GameState2.graphics, 45, GameState2.rowY);
                }
                GameState2.drawText(GameState2.graphics, GameState2.teamNames[GameState2.teamIds[GameState2.fixtures[(index << 2) + side]]], 80, GameState2.rowY + 2, 2, 1, 0);
                if (GameState2.fixtures[(index << 2) + (1 - side)] != GameState2.selectedTeams[0] || GameState2.frameCount % 10 < 5) {
                    GameState2.drawFlag(GameState2.graphics, GameState2.teamIds[GameState2.fixtures[(index << 2) + (1 - side)]], 262, GameState2.rowY);
                    GameRenderer.drawSelectionFrame(GameState2.graphics, 262, GameState2.rowY);
                }
                GameState2.drawText(GameState2.graphics, GameState2.teamNames[GameState2.teamIds[GameState2.fixtures[(index << 2) + (1 - side)]]], 240, GameState2.rowY + 2, 2, 4, 0);
                if (GameState2.currentMenu == 115) {
                    GameState2.drawText(GameState2.graphics, new StringBuffer().append(GameState2.fixtures[(index << 2) + 2 + side]).append(GameState2.getString(932)).append(GameState2.fixtures[(index << 2) + 3 - side]).toString(), 161, GameState2.rowY + 2, 2, 2, 0);
                }
                else {
                    GameState2.drawText(GameState2.graphics, GameState2.getString(933), 160, GameState2.rowY + 2, 2, 2, 0);
                }
            }
        }
        // Restarts the scroll once all rows have passed above the list area.
        if (--GameState2.scrollY + GameState2.rowCount * ((!GameState2.groupsDone && GameState2.competitionType == 1) ? 3 : 2) * 18 / 2 < 32) {
            GameState2.scrollY = 112;
        }
    }

    public static void drawExtendedRoster() {
        short lastTeam = -1;
        GameState2.graphics.setClip(0, 0, 320, 224);
        drawBorderBox(38, 53, 244, 104);
        if (GameState2.competitionType == 4) {
            int offset;
            if (GameState2.currentMenu == 115 && (GameState2.gameMode != 3 || !GameState2.secondLeg)) {
                offset = 4;
            }
            else {
                offset = 3;
            }
            if (!GameState2.groupsDone) {
                GameState2.drawHeading(5, 40, GameState2.getString(486), 1, 0, 2);
            }
            else {
                GameState2.drawHeading(5, 40, GameState2.getString(487 + GameState2.roundIndex - 15 - offset), 1, 0, 2);
            }
        }
        GameState2.rowCount = 0;
        if (GameState2.roundIndex <= 14) {
            GameState2.rowCount = 28;
        }
        else if (GameState2.roundIndex <= 18) {
            GameState2.rowCount = 8;
        }
        else {
            while (GameState2.rowCount < 4 && GameState2.fixtures[GameState2.rowCount << 2] != -1) {
                ++GameState2.rowCount;
            }
        }
        GameState2.rowY = GameState2.scrollY;
        for (int index = 0; index < GameState2.rowCount; ++index) {
            if (index % ((GameState2.roundIndex > 14) ? 2 : 4) == 0 && !GameState2.groupsDone && (GameState2.competitionType == 1 || GameState2.competitionType == 4)) {
                if ((GameState2.rowY += 24) > 56 + GameState2.fontHeights[2] && GameState2.rowY < 140 - GameState2.fontHeights[2]) {
                    GameState2.drawText(GameState2.graphics, new StringBuffer().append(GameState2.getString(485)).append(" ").append((char)(65 + (index >> ((GameState2.roundIndex > 14) ? 1 : 2)))).toString(), 45, GameState2.rowY + 3, 2, 1, 0);
                }
                GameState2.rowY += 4;
            }
            if ((GameState2.rowY += 15) > 68 && GameState2.rowY < 140) {
                if (GameState2.teamIds[GameState2.fixtures[(index << 2) + 1]] == -1 || GameState2.teamIds[GameState2.fixtures[index << 2]] == -1) {
                    lastTeam = ((GameState2.teamIds[GameState2.fixtures[(index << 2) + 1]] == -1) ? GameState2.teamIds[GameState2.fixtures[index << 2]] : GameState2.teamIds[GameState2.fixtures[(index << 2) + 1]]);
                }
                if (index % 4 == 3 && lastTeam != -1 && GameState2.roundIndex < 15) {
                    if ((GameState2.fixtures[(index << 2) + 1] != GameState2.selectedTeams[0] && GameState2.fixtures[index << 2] != GameState2.selectedTeams[0]) || GameState2.frameCount % 10 < 5) {
                        GameState2.drawFlag(GameState2.graphics, lastTeam, 45, GameState2.rowY);
                        GameRenderer.drawSelectionFrame(GameState2.graphics, 45, GameState2.rowY);
                    }
                    GameState2.drawText(GameState2.graphics, GameState2.getString(891), 80, GameState2.rowY + 3, 2, 1, 0);
                    lastTeam = -1;
                }
                else {
                    if (GameState2.fixtures[index << 2] != GameState2.selectedTeams[0] || GameState2.frameCount % 10 < 5) {
                        GameState2.drawFlag(GameState2.graphics, GameState2.teamIds[GameState2.fixtures[index << 2]], 45, GameState2.rowY);
                        GameRenderer.drawSelectionFrame(GameState2.graphics, 45, GameState2.rowY);
                    }
                    GameState2.drawText(GameState2.graphics, GameState2.teamNames[GameState2.teamIds[GameState2.fixtures[index << 2]]], 80, GameState2.rowY + 3, 2, 1, 0);
                    if (GameState2.fixtures[(index << 2) + 1] != GameState2.selectedTeams[0] || GameState2.frameCount % 10 < 5) {
                        GameState2.drawFlag(GameState2.graphics, GameState2.teamIds[GameState2.fixtures[(index << 2) + 1]], 262, GameState2.rowY);
                        GameRenderer.drawSelectionFrame(GameState2.graphics, 262, GameState2.rowY);
                    }
                    GameState2.drawText(GameState2.graphics, GameState2.teamNames[GameState2.teamIds[GameState2.fixtures[(index << 2) + 1]]], 240, GameState2.rowY + 3, 2, 4, 0);
                    if (GameState2.currentMenu == 115) {
                        GameState2.drawText(GameState2.graphics, new StringBuffer().append(GameState2.fixtures[(index << 2) + 2]).append(GameState2.getString(932)).append(GameState2.fixtures[(index << 2) + 3]).toString(), 161, GameState2.rowY + 3, 2, 2, 0);
                    }
                    else {
                        GameState2.drawText(GameState2.graphics, GameState2.getString(933), 160, GameState2.rowY + 3, 2, 2, 0);
                    }
                }
            }
        }
        if (--GameState2.scrollY + GameState2.rowCount * ((!GameState2.groupsDone && GameState2.competitionType == 4) ? 3 : 2) * 18 / 2 < ((GameState2.roundIndex > 14) ? 56 : 300)) {
            GameState2.scrollY = 102;
        }
    }

    public static void updateStatusText() {
        int goal;
        // Goal numbers start at 0 and are capped at 99. Each goal event is 6 bytes: team, player,
        // a second team byte, minute. A mismatch between the two team bytes appends an extra
        // suffix, and the scorer comes from the second team byte.
        if ((goal = GameState.homeTeam.goals + GameState.awayTeam.goals - 1) > 99) {
            goal = 99;
        }
        if (GameState2.goalEvents[goal * 6] != GameState2.goalEvents[goal * 6 + 2]) {
            if (GameState2.goalEvents[goal * 6 + 2] == 0) {
                GameState2.scorerTeam = 0;
                GameState2.scorerText = findPlayerName(goal, GameState2.scorerTeam);
            }
            else {
                GameState2.scorerTeam = 1;
                GameState2.scorerText = GameState2.playerNames[1][GameState2.goalEvents[goal * 6 + 1]];
            }
            GameState2.scorerText = new StringBuffer().append(GameState2.scorerText).append(" ").append(GameState2.getString(889)).toString();
        }
        else if (GameState2.goalEvents[goal * 6] == 0) {
            GameState2.scorerTeam = 0;
            GameState2.scorerText = findPlayerName(goal, GameState2.scorerTeam);
        }
        else {
            GameState2.scorerTeam = 1;
            GameState2.scorerText = GameState2.playerNames[1][GameState2.goalEvents[goal * 6 + 1]];
        }
        GameState2.scorerText = new StringBuffer().append(GameState2.scorerText).append(" ").append(GameState2.goalEvents[goal * 6 + 3]).append("'").toString();
    }

    public static String findPlayerName(final int goal, final int team) {
        for (int index = 0; index < 21; ++index) {
            // Matches on the player id stored in record byte 30. Returns "" when no player
            // matches.
            if (GameState2.goalEvents[goal * 6 + 1] == GameState2.playerData[0 + index * 35 + 30]) {
                if (team != GameState.homeTeam.teamIndex) {
                    return GameState2.awayScorerName;
                }
                return new StringBuffer().append(GameState2.playerNames[team][index]).append(" ").toString();
            }
        }
        return "";
    }

    public static void drawBackground(final boolean skipScene, final boolean scanlines) {
        GameState2.graphics.setClip(0, 0, 320, 224);
        if (!skipScene && GameState2.matchRunning) {
            GameRenderer.redrawView(GameState2.cameraX, GameState2.cameraY);
            GameRenderer.renderScene();
        }
        if (scanlines && GameState2.scanlineImage != null) {
            GameState2.graphics.setClip(0, 0, 320, 224);
            for (int y = 0; y < 224; y += 2) {
                GameState2.graphics.drawImage(GameState2.scanlineImage, 0, y, 0);
            }
        }
    }

    public static void drawDialog(final String text, final boolean showRight, final boolean showLeft) {
        GameState2.leftSoftkey = showLeft;
        clearFrame(0, 0);
        resetClip();
        final String trimmed = text.trim();
        GameState2.drawText(GameState2.graphics, trimmed, 2, 5, 0, 1, 0);
        if (GameState2.matchRunning) {
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 82, 0, 290, 3, 0, 0);
        }
        if (showRight) {
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 15, 0, 320, 224, 0, 0);
        }
        if (showLeft) {
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 14, 0, 0, 224, 0, 0);
        }
    }

    private static void clearFrame(final int x, final int y) {
        Actor.menuIcons.sprite.paintModule(GameState2.graphics, 10, 0, 0, 0, 0, 0);
    }

    public static void drawScrollText() {
        GameState2.graphics.setClip(301, 3, GameState2.hudSprite.frameWidths[8] + 1, GameState2.hudSprite.frameHeights[8] + 10);
        GameState2.hudSprite.paintChar(GameState2.graphics, 8, 302 - Math.max(0, GameState2.hudSlide), 4, 0);
        GameState2.hudSprite.paintChar(GameState2.graphics, 8 + GameState2.hudIcon - 1, 302 - Math.max(0, GameState2.hudSlide) + 1, 5, 0);
        if ((GameState2.hudSlide += GameState2.hudSlideSpeed) < 0) {
            GameState2.hudSlideSpeed = 0;
        }
        GameState2.graphics.setClip(0, 0, 320, 224);
    }

    public static void drawTicker() {
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.drawStripe(GameState2.graphics, 0, 20, 320, 1, 13, 1);
        GameState2.graphics.setClip(0, 21, 320, 15);
        GameState2.tickerWidth = GameState2.drawText(GameState2.graphics, GameState2.tickerText, GameState2.tickerX, 28, 2, 17, 0);
        if ((GameState2.tickerX -= 2) + GameState2.tickerWidth < 0) {
            GameState2.tickerX = 320;
        }
        GameState2.graphics.setClip(0, 0, 320, 224);
    }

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
            // Linear interpolation of each channel across the width. It only works when the top
            // byte of fromColor is 0, because the red channel is not masked. width 0 would divide
            // by zero.
            g.setColor(fromRed + redDelta * step / width, fromGreen + greenDelta * step / width, fromBlue + blueDelta * step / width);
            g.drawLine(column, y, column, y + 4);
        }
    }

    private static void fillBackground(final Graphics g, final int x, final int y, final int width, final int height, final int style) {
        g.setColor(664482);
        g.fillRect(0, y, 320, height);
    }

    private static void drawTiledStrip(final Graphics g, final int x, final int y, final int width, final int height, final int split, final int color) {
        final int clamped = GameRenderer.clamp(split, 0, 320);
        GameRenderer.fillColorRect(g, color, 0, y, clamped, 1);
        GameRenderer.fillColorRect(g, color, clamped + 0, y, 320 - clamped, 1);
    }

    protected static void syncSelection() {
        GameState2.savedClipRight = GameState2.clipRight;
    }

    protected static void drawLoadingBar(final int x, final int y) {
        if (GameState2.loadingProgress >= 320) {
            GameState2.loadingProgress = 320;
        }
        else {
            GameState2.graphics.setClip(0, 0, 320, 224);
            drawGradientBar(GameState2.graphics, 0, 197, GameState2.loadingProgress, 4, 69500, 162285);
            GameState2.loadingProgress += 10;
            Actor.loadingSpinner.sprite.paintAnimFrame(GameState2.graphics, GameState2.loadingProgress, 199, false, false, Actor.loadingSpinner.frame, 0);
            Actor.loadingSpinner.update();
        }
    }

    public static int drawTextLines(final String text, final int x, int y, final int lineHeight, final int align, final int color, final int style) {
        final int width = GameState2.measureText(text, 1);
        int left;
        // Centres the text on x 160, but never further left than x 17.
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
            // 94 is the character '^'.
            if ((end = fitted.indexOf(94, start)) == -1) {
                end = length;
            }
            // Lines off screen are skipped but still counted and advance y.
            if (y > 0 && y < 224) {
                final String line = fitted.substring(start, end);
                GameState2.drawText(GameState2.graphics, line, 160, y, 1, 2, 0);
            }
            y += lineHeight;
            start = end + 1;
            ++lines;
        }
        return lines;
    }

    public static void drawLoadingScreen() {
        if (GameState2.loadStep == 0) {
            return;
        }
        GameState2.graphics.setClip(0, 0, 320, 224);
        if (GameState2.showingSplash) {
            clearScreen(0);
            GameState2.graphics.drawImage(GameState2.splashPicture, 160, (224 - GameState2.splashPicture.getHeight()) / 2, 17);
            GameState2.splashActor.update();
            GameState2.splashActor.sprite.paintAnimFrame(GameState2.graphics, 290, 194, false, false, GameState2.splashActor.frame, 0);
            return;
        }
        if (GameState2.clearBackground) {
            clearScreen(29238);
            GameState2.clearBackground = false;
        }
        drawBorderBox(19, 91, 282, 42);
        GameState2.drawText(GameState2.graphics, GameState2.getString(687), 160, 106, 2, 18, 0);
        if (GameState2.loadStep != 0) {
            drawProgressBar(87, 120, 146, GameState2.loadStep, 30);
        }
    }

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
        drawPanel(x, y, 320 - (x << 1), height, -1391262683, true);
        String title;
        if (GameState2.gameState == 13) {
            title = GameState2.getString(854);
            GameState2.drawText(GameState2.graphics, GameState2.getString(543), 160, textY + GameState2.fontHeights[1] + 23, 2, 2, 0);
            GameState2.drawParagraph(GameState2.wrapText(GameState2.getString(547), 320 - x * 2 - 20), 160, textY + GameState2.fontHeights[1] + 40, 8, 1, 2, 0, -1);
        }
        else {
            title = GameState2.getString(855 + ((GameState2.currentMenu == 16) ? 1 : 0));
        }
        GameState2.drawText(GameState2.graphics, title, 160, 68, 1, 2, 0);
        if (GameState2.menuIndex == 0) {
            Actor.menuCursor.sprite.paintAnimFrame(GameState2.graphics, 114, 100, false, false, Actor.menuCursor.frame, 0);
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 63, 0, 114, 130, 0, 0);
        }
        else {
            Actor.menuCursor.sprite.paintAnimFrame(GameState2.graphics, 114, 130, false, false, Actor.menuCursor.frame, 0);
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 63, 0, 114, 100, 0, 0);
        }
        Actor.menuCursor.update();
        GameState2.graphics.setColor(16777215);
        GameState2.labelIds = new int[] { 515, 516 };
        GameState2.drawText(GameState2.graphics, GameState2.getString(515).toUpperCase(), 160, 106, 2, 2, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(516).toUpperCase(), 160, 136, 2, 2, 0);
        GameState2.drawSoftkeys(44, false);
    }

    static String truncateText(String text, final int x, final int limit) {
        if (x + GameState2.stringWidth(text) > 303) {
            text = GameState2.wrapText(text, 303 - x);
        }
        return text;
    }

    public static void drawMatchScreen() {
        if (GameState2.loadStep == 0) {
            return;
        }
        drawLoadingBackground();
        if (GameState2.matchIntro) {
            drawBorderBox(27, 25, 265, 170);
            drawShadowBox(30, 65, 289, 65);
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, 27, 0, 160, 40, 0, 0);
            GameState2.drawTeamBadge(0, 100, 34);
            GameState2.drawTeamBadge(1, 205, 34);
            GameState2.drawText(GameState2.graphics, GameState2.matchTeamNames[0], 99, 49, 1, 1, 0);
            GameState2.drawText(GameState2.graphics, GameState2.matchTeamNames[1], 205, 49, 1, 1, 0);
            GameState2.labelIds = new int[] { 353, 354, 355, 363, 356, 357, 358 };
            for (int index = 0; index < GameState2.labelIds.length; ++index) {
                final int rowY = 80 + index * 15;
                GameState2.drawText(GameState2.graphics, GameState2.getString(GameState2.labelIds[index]), 85, rowY, 2, 17, 0);
                String value = "";
                switch (index) {
                    case 0: {
                        value = new StringBuffer().append(GameState2.durationValues[GameState2.durationIndex]).append(" ").append(GameState2.getString(337)).toString();
                        break;
                    }
                    case 1: {
                        value = GameState2.getString(376 + GameState2.difficultyIndex);
                        break;
                    }
                    case 2: {
                        value = GameState2.getString(393 + GameState2.rulesIndex);
                        break;
                    }
                    case 3: {
                        value = GameState2.getString(391 + GameState2.cardsIndex);
                        break;
                    }
                    case 4: {
                        value = GameState2.getString((GameState2.stadiumIndex == 6) ? 365 : (367 + GameState2.stadiumIndex));
                        break;
                    }
                    case 5: {
                        Actor.weatherIcons.sprite.paintModule(GameState2.graphics, 1 + GameState2.weatherType, 0, 225, rowY - 6, 0, 0);
                        break;
                    }
                    case 6: {
                        Actor.menuIcons.sprite.paintModule(GameState2.graphics, 74 + GameState2.nightMatch, 0, 225, rowY - 4, 0, 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (index < 5) {
                    GameState2.drawText(GameState2.graphics, value, 225, rowY, 2, 18, 0);
                }
            }
            drawDialog(GameState2.getString(687), false, false);
            GameRenderer.drawInfoBar();
            return;
        }
        drawBorderBox(27, 28, 265, 173);
        int titleId = 766;
        if (GameState2.hintId >= 704) {
            ++titleId;
        }
        if (GameState2.hintId >= 729) {
            ++titleId;
        }
        if (GameState2.hintId >= 739) {
            ++titleId;
        }
        GameState2.drawText(GameState2.graphics, GameState2.getString(titleId), 160, 41, 1, 2, 0);
        final String hint = GameState2.wrapText(GameState2.getString(GameState2.hintId), 237);
        GameState2.drawParagraph(hint, 41, 102 + (-GameRenderer.countLines(hint) << 3) / 2, 8, 1, 1, 0, -1);
        drawDialog(GameState2.getString(689), false, false);
        if (GameState2.gameState != 10) {
            GameRenderer.drawInfoBar();
        }
    }

    private static void drawProgressBar(final int x, final int y, final int width, int progress, final int max) {
        GameState2.graphics.setClip(0, 0, 320, 224);
        if (GameState2.showingSplash) {
            GameState2.graphics.setColor(1515606);
            GameState2.graphics.fillRect(87, 122, 146, 1 + (GameState2.showingSplash ? 1 : 0));
            GameState2.graphics.setColor(16742144);
            if (progress > 30) {
                progress = 30;
            }
            // Progress is clamped to 30 steps across 146 pixels, e.g. step 15 fills 73 pixels.
            GameState2.graphics.fillRect(87, 122, progress * 146 / 30, 1 + (GameState2.showingSplash ? 1 : 0));
            GameState2.graphics.setColor(13421772);
            GameState2.graphics.drawRect(85, 120, 149, 4 + (GameState2.showingSplash ? 1 : 0));
            return;
        }
        GameState2.graphics.setColor(7253259);
        GameState2.graphics.drawLine(86, 121, 86, 123);
        GameState2.graphics.setColor(7253259);
        GameState2.graphics.drawLine(233, 121, 233, 123);
        GameState2.graphics.setColor(7253259);
        GameState2.graphics.fillRect(87, 120, 146, 5);
        GameState2.graphics.setColor(0);
        GameState2.graphics.fillRect(87, 121, 146, 3);
        if (progress > 30) {
            progress = 30;
        }
        GameState2.graphics.setClip(87, 121, progress * 146 / 30, 3);
        drawGradientBar(GameState2.graphics, 87, 120, 146, 4, 14818828, 8523013);
    }

    public static void drawTextPageSlide(final String text) {
        GameState2.graphics.setClip(0, 34, 320, 35);
        if (GameState2.bannerFrame < 46) {
            fillBackground(GameState2.graphics, 0, 38 + GameState2.bannerInset, 320, 28 - (GameState2.bannerInset << 1), 0);
            drawTiledStrip(GameState2.graphics, 0, 66 - GameState2.bannerInset, 320, 1, GameState2.bannerFrame * 84, 16774432);
        }
        else {
            GameState2.graphics.setColor(10289013);
            GameState2.graphics.drawLine(GameState2.bannerLineX, 37 + GameState2.bannerInset, 320, 37 + GameState2.bannerInset);
        }
        if (GameState2.bannerFrame > 3) {
            if (GameState.eventType == 0 && GameState.playState >= 3 && GameState.playState <= 8 && GameState2.lastEvent != 99 && GameState2.bannerFrame == 4) {
                GameState2.eventShown = false;
                GameState2.triggerEvent(6);
            }
            GameState2.drawStripe(GameState2.graphics, 0, 38 + GameState2.bannerInset, 320, 1, 28 - (GameState2.bannerInset << 1), 1);
            GameState2.graphics.setClip(0, 18, 320, 224);
            final int left = 288 - GameState2.bannerImage.getWidth();
            if (GameState2.bannerFrame < 40) {
                GameState2.graphics.drawImage(GameState2.bannerImage, left, 29, 0);
            }
            if (GameState2.bannerFrame < 41) {
                GameState2.drawText(GameState2.graphics, text, left >> 1, 52, 0, 18, 0);
            }
            if (GameState2.bannerFrame > 40 && GameState2.bannerFrame < 46) {
                GameState2.bannerInset += 4;
            }
            if (GameState2.bannerFrame > 45) {
                GameState2.bannerLineX += 160;
            }
        }
        ++GameState2.bannerFrame;
    }

    public static void updateStarsView() {
        if (GameState.playState != 1) {
            GameState2.bannerHeight = GameState2.bannerHeight * 3 / 4;
        }
        if (GameState2.matchType == 2) {
            return;
        }
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.bannerFromLeft = true;
        drawTimedBanner(137, GameState2.bannerHeight, 50);
        GameState2.bannerFromLeft = false;
        if (GameState2.bannerFrame > 3 && GameState2.bannerFrame < 45) {
            final int rowY = 138 + (GameState2.bannerHeight >> 1) - ((GameState.playState == 1) ? 6 : 0);
            GameState2.drawTeamBadgeSized(GameState.leftSide, 83, rowY, 16);
            GameState2.drawBadgeFrame(GameState2.graphics, 83, rowY, 0, 16);
            GameState2.drawTeamBadgeSized(GameState.rightSide, 224, rowY, 16);
            GameState2.drawBadgeFrame(GameState2.graphics, 224, rowY, 0, 16);
            GameState2.drawText(GameState2.graphics, GameState2.matchTeamNames[GameState.leftSide], 70, rowY, 0, 20, 1);
            GameState2.drawText(GameState2.graphics, GameState2.matchTeamNames[GameState.rightSide], 250, rowY, 0, 17, 1);
            if (GameState.playState != 1 || GameState.scoringSide == GameState.leftSide || GameState.blinkTimer % 6 < 3) {
                final GameState team = GameState2.homeOnLeft ? GameState.homeTeam : GameState.awayTeam;
                GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(team.goals).toString(), 152, rowY, 0, 20, 1);
            }
            if (GameState.playState != 1 || GameState.scoringSide == GameState.rightSide || GameState.blinkTimer % 6 < 3) {
                final GameState team = GameState2.homeOnLeft ? GameState.awayTeam : GameState.homeTeam;
                GameState2.drawText(GameState2.graphics, new StringBuffer().append("").append(team.goals).toString(), 169, rowY, 0, 17, 1);
            }
            GameState2.drawText(GameState2.graphics, "-", 160, rowY, 0, 18, 1);
            if (GameState.playState == 1) {
                final int scorerY = rowY + GameState2.fontHeights[1];
                GameState2.drawText(GameState2.graphics, GameState2.scorerText, 160, scorerY, 2, 2, 1);
            }
        }
        GameState2.bannerHeight = GameState2.fontHeights[2] * 3 + 6;
    }

    public static void drawScoreboard() {
        GameRenderer.drawTileGridPlaceholder();
        int lines;
        if (GameState.eventType != 3 && GameState2.commentText != null && (lines = GameRenderer.countLines(GameState2.commentText = truncateText(GameState2.commentText, 85, 303))) > 3) {
            GameState2.bannerHeight = GameState2.fontHeights[2] * lines + 6;
        }
        if (GameState2.subsAllowed[0] != GameState2.subsLeft[0] && GameState2.subsAllowed[1] != GameState2.subsLeft[1] && GameState.eventType == 12) {
            drawTimedBanner(132, GameState2.bannerHeight + 39 + 8, 90);
        }
        else {
            drawTimedBanner(142, GameState2.bannerHeight + 8, 90);
        }
        if (GameState2.bannerFrame > 3 && GameState2.bannerFrame < 85) {
            if (GameState2.changedTeam != -1 && hasLineupChanged() && GameState.eventType == 12) {
                if (GameState2.subsAllowed[0] != GameState2.subsLeft[0] && GameState2.subsAllowed[1] != GameState2.subsLeft[1]) {
                    GameState2.drawSubsPanel(0, (GameState2.bannerFrame < 45) ? 3 : 0, 175);
                    GameState2.drawSubsPanel(1, (GameState2.bannerFrame < 45) ? 3 : 0, 215);
                }
                else {
                    GameState2.drawSubsSummary(GameState2.changedTeam, (GameState2.bannerFrame < 45) ? 3 : 0);
                }
                if (GameState2.inputLocked && GameState2.bannerFrame > 45) {
                    setState(2);
                    GameFlow.openMenu(369);
                    GameState2.statusMessage = GameState2.getString(193);
                }
            }
            else {
                GameState2.drawParagraph(GameState2.commentText, 85, 145, 8, 1, 1, 1, -1);
            }
            if (GameState.eventType == 2) {
                GameState2.drawScrollArrow(35, 138 + GameState2.bannerHeight - GameState2.scoreOffsetY, 1);
            }
            else {
                GameState2.drawScrollArrow(35, 142 + GameState2.bannerInset - 17, 0);
            }
        }
        GameState2.bannerHeight = GameState2.fontHeights[2] * 3 + 6;
    }

    private static void resetClip() {
        GameState2.graphics.setClip(0, 0, 320, 224);
    }

    public static void drawPanel(final int x, final int y, final int width, final int height, final int color, final boolean filled) {
        GameRenderer.fillColorRect(GameState2.graphics, color, x, y, width, height);
        GameState2.markDirty(x, y, width, height);
    }

    public static void fillRectColor(final int x, final int y, final int width, final int height, final int color, final boolean filled) {
        GameState2.graphics.setClip(0, 0, 320, 224);
        GameState2.graphics.setColor(color);
        GameState2.graphics.fillRect(x, y, width, height);
        GameState2.markDirty(x, y, width, height);
    }

    public static void drawShadowBox(final int x1, final int y1, final int x2, final int y2) {
        GameState2.graphics.setColor(3482694);
        GameState2.graphics.fillRect(x1, y1, x2 - x1 + 3, y2 - y1 + 3);
        GameState2.graphics.setColor(5257064);
        GameState2.graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }

    public static void drawBorderBox(final int x, final int y, final int width, final int height) {
        drawPanel(x, y, width, height, 0, true);
    }

    public static void drawButton(final int x, final int y, final int width, final int height, final int lineOffset, final int icon) {
        drawPanel(x, y, width, height, 0, true);
        if (lineOffset != 0) {
            drawShadowBox(x, y + lineOffset - 3, x + width - 3, y + lineOffset - 3);
        }
        if (icon == 100) {
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, icon, 0, 23, y + lineOffset - 9, 0, 0);
        }
        else {
            Actor.menuIcons.sprite.paintModule(GameState2.graphics, icon, 0, 7, y + lineOffset - 9, 0, 0);
        }
    }

    public static void setCameraBoundsUnused(final int total, final int visible) {
        final int y = 112 + ((GameState2.currentMenu == 500) ? 12 : 1);
        int arrows = 0;
        if (GameState2.currentMenu != 101 && GameState2.currentMenu != 137 && GameState2.currentMenu != 500) {
            if (GameState2.listOffset == 0) {
                arrows = 6;
            }
            else if (GameState2.listOffset == total - visible) {
                arrows = 5;
            }
        }
        GameState2.drawTitleBar(160, y, ((GameState2.currentMenu == 500) ? 4 : 5) * 29 / 2 + 2, arrows, 0);
    }

    public static void drawCrossMarkerOrDiagram(final int x, final int y, final int radius) {
        Actor.menuIcons.sprite.paintModule(GameState2.graphics, 11, 0, x, y, 0, 0);
        final int[] xs = GameState2.radarX[0];
        GameState2.radarX[0][3] = x;
        xs[0] = x;
        GameState2.radarY[0][0] = y - radius;
        GameState2.radarX[0][1] = (GameState2.radarX[0][2] = x + (radius * GameState2.hexWidth >> 8));
        GameState2.radarY[0][1] = (GameState2.radarY[0][5] = y - (radius * GameState2.hexHeight >> 8));
        GameState2.radarY[0][2] = (GameState2.radarY[0][4] = y + (radius * GameState2.hexHeight >> 8));
        GameState2.radarY[0][3] = y + radius;
        GameState2.radarX[0][4] = (GameState2.radarX[0][5] = x - (radius * GameState2.hexWidth >> 8));
        GameState2.drawText(GameState2.graphics, GameState2.getString(410), GameState2.radarX[0][0], GameState2.radarY[0][0] - GameState2.fontHeights[2] + GameState2.fontDescents[2], 2, 2, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(915), GameState2.radarX[0][0] + 21, GameState2.radarY[0][4] + (GameState2.fontHeights[2] >> 1) - GameState2.fontDescents[2], 2, 1, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(408), GameState2.radarX[0][0] + 21, GameState2.radarY[0][5] - GameState2.fontHeights[2] + GameState2.fontDescents[2], 2, 1, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(411), GameState2.radarX[0][3], GameState2.radarY[0][3] + GameState2.fontDescents[2], 2, 2, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(916), GameState2.radarX[0][0] - 21 + 2, GameState2.radarY[0][4] + (GameState2.fontHeights[2] >> 1) - GameState2.fontDescents[2], 2, 4, 0);
        GameState2.drawText(GameState2.graphics, GameState2.getString(413), GameState2.radarX[0][0] - 21 + 2, GameState2.radarY[0][5] - GameState2.fontHeights[2] + GameState2.fontDescents[2], 2, 4, 0);
    }

    public static void drawCrossMarker(final int x, final int y, final int width, final int height) {
        GameState2.graphics.setColor(16753664);
        GameState2.graphics.fillRect(x, y, 3, 3);
        GameState2.graphics.setColor(16740608);
        GameState2.graphics.drawLine(x - 1, y, x - 1, y + 2);
        GameState2.graphics.drawLine(x + 3, y, x + 3, y + 2);
        GameState2.graphics.drawLine(x, y - 1, x + 2, y - 1);
        GameState2.graphics.drawLine(x, y + 3, x + 2, y + 3);
    }

    public static int absValue(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static void drawTimedBanner(final int top, final int height, final int duration) {
        if (GameState2.bannerFrame > duration + 20) {
            return;
        }
        // The inset grows by an eighth of the height each frame during the closing frames.
        final int step = (height >> 1) / 4;
        GameState2.graphics.setClip(0, top - 3, 320, height + 5);
        GameState2.graphics.setColor(-1426063361);
        if (GameState2.bannerFrame < duration) {
            if (GameState2.bannerFromLeft) {
                drawTiledStrip(GameState2.graphics, 0, top + GameState2.bannerInset, 320, 1, GameState2.bannerFrame * 84, -1426063361);
                GameRenderer.fillColorRect(GameState2.graphics, 664482, 0, top + 1 + GameState2.bannerInset, 320, height - 1 - (GameState2.bannerInset << 1));
                drawTiledStrip(GameState2.graphics, 0, top + height - GameState2.bannerInset, 320, 1, GameState2.bannerFrame * 84, -1426063361);
            }
            else {
                drawTiledStrip(GameState2.graphics, 0, top + GameState2.bannerInset, 320, 1, 320 - GameState2.bannerFrame * 84, -1426063361);
                GameRenderer.fillColorRect(GameState2.graphics, 664482, 0, top + 1 + GameState2.bannerInset, 320, height - 1 - (GameState2.bannerInset << 1));
                drawTiledStrip(GameState2.graphics, 0, top + height - GameState2.bannerInset, 320, 1, 320 - GameState2.bannerFrame * 84, -1426063361);
            }
        }
        else {
            GameState2.graphics.drawLine(GameState2.bannerLineX, top + height / 2, 320, top + height / 2);
        }
        if (GameState2.bannerFrame > 3) {
            GameRenderer.fillColorRect(GameState2.graphics, 664482, 0, top + 1 + GameState2.bannerInset, 320, height - 1 - (GameState2.bannerInset << 1));
            if (GameState2.bannerFrame > duration - 6 && GameState2.bannerFrame < duration) {
                GameState2.bannerInset += step;
            }
            if (GameState2.bannerFrame > duration) {
                GameState2.bannerLineX += 160;
            }
        }
        ++GameState2.bannerFrame;
    }

    public static void setCameraBounds(final int x, final int y, final int width, final int height) {
        GameState2.viewX = x;
        GameState2.viewY = 58;
        GameState2.viewWidth = width;
        GameState2.viewHeight = 128;
        GameState2.perspectiveTop = GameState2.viewY;
        GameState2.topWidth = GameState2.viewWidth - 60;
        GameState2.perspectiveBottom = GameState2.viewY + GameState2.viewHeight - 5;
        GameState2.bottomWidth = GameState2.viewWidth;
    }

    // Maps a field position to the perspective mini-pitch.
    public static void updateCamera(final int x, final int y) {
        final int fieldX = (GameState2.gameState != 4) ? x : (528 - x);
        // The field is 1056 units long. Depth is scaled so the field maps across twice the
        // perspective span. State 4 mirrors x about 528.
        final int depth = (fieldX * (GameState2.perspectiveBottom - GameState2.perspectiveTop) << 1) / 1056;
        // The row width is interpolated from the top width to the bottom width by depth. y is
        // scaled to that width over the 672-unit field height.
        final int offset = (-y * ((GameState2.bottomWidth * depth + GameState2.topWidth * (GameState2.perspectiveBottom - GameState2.perspectiveTop - depth)) / (GameState2.perspectiveBottom - GameState2.perspectiveTop)) << 1) / 672;
        GameState2.markerX = (offset >> 1) + (GameState2.viewWidth >> 1) + GameState2.viewX;
        GameState2.markerY = GameState2.perspectiveTop + depth;
    }

    public static void setViewport(final int x, final int y, final int width, final int height, final boolean rotated) {
        if (rotated) {
            GameState2.viewX = y + height;
            GameState2.viewY = x;
            GameState2.viewHeight = width;
            GameState2.viewWidth = height;
        }
        else {
            GameState2.viewX = x;
            GameState2.viewY = y;
            GameState2.viewWidth = width;
            GameState2.viewHeight = height;
        }
    }

    public static void setCameraTarget(final int x, final int y, final boolean rotated) {
        // Positions are scaled by 32 into field units, then mapped onto the 1056x672 field within
        // the viewport, centred on it.
        final int scaledX = x << 5;
        final int scaledY = y << 5;
        if (rotated) {
            GameState2.markerX = scaledY * GameState2.viewWidth / 1056 + (GameState2.viewHeight >> 1) + GameState2.viewY;
            GameState2.markerY = -scaledX * GameState2.viewHeight / 672 - (GameState2.viewWidth >> 1) + GameState2.viewX;
        }
        else {
            GameState2.markerX = scaledX * GameState2.viewWidth / 1056 + (GameState2.viewWidth >> 1) + GameState2.viewX;
            GameState2.markerY = scaledY * GameState2.viewHeight / 672 + (GameState2.viewHeight >> 1) + GameState2.viewY;
        }
    }

    public static void drawLoadingBackground() {
        try {
            if (GameState2.loadingImage == null) {
                GameState2.loadingImage = GameState2.loadImageEx(GameState2.getString(1149), 0, false);
            }
            GameState2.graphics.drawImage(GameState2.loadingImage, 0, 0, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int getMenuIndex() {
        int index = 0;
        switch (GameState2.gameMode) {
            case 0: {
                index = GameState2.gameMode;
                break;
            }
            case 1: {
                if (GameState2.quickPlay) {
                    index = 9;
                    break;
                }
                index = 0;
                break;
            }
            case 2:
            case 3:
            case 4: {
                index = GameState2.gameMode - 1;
                break;
            }
            case 5: {
                index = GameState2.gameMode + GameState2.cupIndex - 1;
                break;
            }
            case 6:
            case 7: {
                index = GameState2.gameMode + 4;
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

    public static int getPageIndex() {
        int index = 0;
        switch (GameState2.gameMode) {
            case 0: {
                index = GameState2.gameMode;
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                index = GameState2.gameMode - 1;
                break;
            }
            case 5: {
                index = GameState2.gameMode + GameState2.cupIndex - 1;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                index = GameState2.gameMode + 4;
                break;
            }
            default: {
                break;
            }
        }
        return index;
    }

    public static void drawTrainingPanel() {
        final byte[] wobble = { 0, 1, 2, 1, 0, -1, -2, -1 };
        drawBorderBox(10, 47, 303, 136);
        if (!GameState2.showHelp) {
            GameState2.drawModeIcon(GameState2.modeIcons[getMenuIndex()], GameState2.iconPalettes[GameState2.modeIcons[getMenuIndex()]]);
            final String suffix = GameState2.getString(942);
            String title;
            if (GameState2.gameMode == 5) {
                title = GameState2.getString(901 + GameState2.cupIndex);
            }
            else if (GameState2.gameMode == 1 && GameState2.quickPlay) {
                title = GameState2.getString(61);
            }
            else if (GameState2.gameMode <= 4) {
                title = GameState2.getString(73 + GameState2.gameMode - 1);
            }
            else if (GameState2.gameMode == 11) {
                title = GameState2.getString(60);
            }
            else {
                title = GameState2.getString(73 + GameState2.gameMode);
            }
            final String line = new StringBuffer().append(title).append(suffix).toString();
            GameState2.drawWrappedText(line, 160 + wobble[GameState2.wobbleFrame / 2 % 8], 63, GameState2.fontHeights[1], 2, 0, -1, false, true);
        }
        if (GameState2.showHelp) {
            drawTextPage(GameState2.getString(686));
            GameState2.drawFooter(GameState2.getString(657), 0, 208, 320, 16);
        }
        ++GameState2.wobbleFrame;
    }

    public static void resetAnimation() {
        GameState2.bannerFrame = 0;
        GameState2.bannerLineX = 0;
        GameState2.bannerInset = 0;
    }

    public static String replaceChar(final String text, final char target, final String replacement) {
        final StringBuffer buffer = new StringBuffer(text);
        int index;
        // Replaces only the first occurrence of target. Returns text unchanged when target is
        // absent.
        if ((index = text.indexOf(target)) != -1) {
            buffer.deleteCharAt(index);
            return buffer.insert(index, replacement).toString();
        }
        return text;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable is rethrown unchanged. The return
        // type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
