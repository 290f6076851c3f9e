/*
 * Drives the game's loading and squad screens through static state inherited from GameBase. Three
 * staged loaders each do one step per call, picked by loadStage: runStage at start-up,
 * runLoadStage before a match, and runStageUpdate for the match itself. setState zeroes loadStage
 * whenever the game changes state. Loaded resources live in shared static fields and in the
 * Effects.sprites slots, and clearCaches and releaseResources drop them again. The squad, lineup
 * and fixture screens read the flat playerStats table (35 bytes per player, 1050 per team)
 * together with the lineup, madeSubs and pendingSubs arrays, which movePlayer, swapPlayers and
 * resetSubstitutes edit.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// In-game screen management: loading stages, squad screens and fixture lists.
public final class GameScreen extends GameBase {

    /**
     * Projects an isometric position to the screen using 8.8 fixed-point weights. The results go
     * into the shared convertedX and convertedY fields, not a return value. The iso inputs pass
     * through two >>8 shifts, but height is subtracted after only the first, so one unit of height
     * moves the point 256 times further than one iso unit. Example: isoX 65536, isoY 0, height 0
     * gives 1392 + 384 = 1776 and 879 - 128 = 751.
     */
    public static void isoToScreen(int isoX, int isoY, int height) {
        convertedX = 1392 + ((isoY * 420 >> 8) + (isoX * 384 >> 8) >> 8);
        convertedY = 879 + ((isoY * 139 >> 8) + (isoX * -128 >> 8) - height >> 8);
    }

    /**
     * Solves the linear part of isoToScreen backwards by Cramer's rule, dividing by minus the
     * determinant 384*139 + 420*128 = 107136; height is ignored. The numerator is shifted by only
     * 8, so results come back 256 times smaller than isoToScreen's inputs. Example: (1776, 751)
     * gives dx 384 and dy -128, so convertedX = (-53760 - 53376) * 256 / -107136 = 256 (from isoX
     * 65536) and convertedY = 0. Integer division truncates toward zero.
     */
    public static void screenToIso(int x, int y) {
        convertedX = ((y - 879) * 420 - (x - 1392) * 139 << 8) / -107136;
        convertedY = ((x - 1392) * -128 - (y - 879) * 384 << 8) / -107136;
    }

    /**
     * Drops nearly everything the loaders built: BlockActions data (a failure here is only
     * printed), the caches cleared by clearCaches, the loading image, sprite slots 6 and 20 to 22,
     * the string table and the shared sprite data. Those four slots are unloaded and their array
     * entries nulled, unlike clearCaches, which keeps the entries. Afterwards texts is null, so
     * any code that reads strings needs loadStringTable to run again before use.
     */
    public static void releaseResources() {
        try {
            BlockActions.releaseData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Clear all game resources
        clearCaches();
        loadingImage = null;

        if (Effects.sprites[20] != null) {
            Effects.sprites[20].unload();
            Effects.sprites[20] = null;
        }
        if (Effects.sprites[21] != null) {
            Effects.sprites[21].unload();
            Effects.sprites[21] = null;
        }
        if (Effects.sprites[22] != null) {
            Effects.sprites[22].unload();
            Effects.sprites[22] = null;
        }

        if (Effects.sprites[6] != null) {
            Effects.sprites[6].unload();
            Effects.sprites[6] = null;
        }

        // Clear the string table
        if (texts != null) {
            for (int index = 0; index < texts.length; ++index) {
                texts[index] = null;
            }
            texts = null;
        }

        SpriteSheet.sharedData = null;

        // Requests a collection of the freed objects, then sleeps 100 ms before marking resources
        // as unloaded; an interrupted sleep is ignored.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }

        resourcesLoaded = false;
    }

    // Set game state with state-specific initialization.
    public static void setState(int newState) {
        // The tick counter, step counter and loadStage are zeroed on every change, so any staged
        // loader restarts at stage 0. Callers that need another stage must set loadStage after
        // calling setState, as runStageUpdate does in stage 39.
        stateTicks = 0;
        state = newState;
        stateStep = 0;
        loadStage = 0;

        if (newState == 4 && loadingImage != null) {
            loadingImage = null;
        }

        if (newState == 6) {
            // State 6 draws a random offset between 755 and 830 and one random team between 0 and
            // 21, drawing again whenever 13 comes up. The loop body runs exactly once, because
            // index only takes the value 0.
            randomOffset = Commands.random(755, 830);
            for (int index = 0; index <= 0; ++index) {
                int team;
                while ((team = Commands.random(0, 21)) == 13) {
                }
                randomTeams[0] = team;
            }
            GameFlow.prepareScreen();
        } else if (newState == 13) {
            // State 13 moves the cursor to the top and forces the next draw to repaint everything.
            cursor = 0;
            fullRedraw = true;
        } else if (newState == 9) {
            // State 9 starts HUD animation 94, looping from its first frame.
            SpriteSheet.hud.setAnimation(67 + 27, true);
            SpriteSheet.hud.resetAnimation();
        }
    }

    // Fill screen with solid color.
    public static final void fillScreen(int color) {
        // The clip is reset to the full 240 by 320 screen first, so a clip left by earlier drawing
        // cannot limit the fill.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    // Change game speed and start transition timer.
    public static void setScreen(int speed) {
        // Does nothing when the speed is unchanged or speedLocked is set. Otherwise it remembers
        // the old speed for drawSpeedIcons, sets fastMode for any speed other than 1, sets both
        // speed animation counters to -1 and starts the timer.
        if (speed != gameSpeed && !speedLocked) {
            previousSpeed = gameSpeed;
            fastMode = speed != 1;
            gameSpeed = speed;
            speedAnimTime = -1;
            speedAnimFrame = -1;
            startTimer();
        }
    }

    // Start or resume transition timer.
    private static void startTimer() {
        // timerRunning is set first, so getTimerValue returns the stored value. A nonzero
        // timerValue is therefore kept as it is, and only a zero one is replaced by the current
        // time. resetTimer must run before the timer can take a fresh start time.
        timerRunning = true;
        timerValue = timerValue == 0L ? System.currentTimeMillis() : getTimerValue();
    }

    // Get timer value: if timer running return stored value, else current time.
    public static long getTimerValue() {
        // While the timer runs, the stored start time is returned unchanged; while it is stopped,
        // the live clock is returned.
        return timerRunning ? timerValue : System.currentTimeMillis();
    }

    // Reset timer to stopped state.
    public static void resetTimer() {
        // Zero is the marker startTimer checks before taking a new start time.
        timerRunning = false;
        timerValue = 0L;
    }

    // Draw speed indicator icons.
    public static void drawSpeedIcons() {
        graphics.setClip(0, 0, 240, 320);

        int frame = 82;
        // For the first 15 * gameSpeed ticks of speedAnimTime after a change, the frame shows
        // which way the speed moved: 84 when speeding up, 83 when slowing down. After that the
        // resting frame 82 shows. Example: gameSpeed 4 after 2 with speedAnimTime 30, which is
        // below 60, shows frame 84.
        if (speedAnimTime < 15 * gameSpeed) {
            frame = gameSpeed > previousSpeed ? 82 + 2 : 82 + 1;
        }

        Effects.sprites[4].drawFrame(graphics, frame, 0, 10, 265, 0, 0, 0);

        // Speeds 8, 4 and 2 map to frames 87, 86 and 85; any other speed, including 1, shows frame
        // 88.
        int speedFrame = gameSpeed == 8 ? 87 : (gameSpeed == 4 ? 86 : (gameSpeed == 2 ? 85 : 88));
        Effects.sprites[4].drawFrame(graphics, speedFrame, 0, 45, 268, 0, 0, 0);
    }

    // Check if save data differs from its backup.
    public static boolean hasDataChanged() {
        // Loads the main record and takes its signature, then loads the backup record and compares
        // the two signatures. The order matters: the main signature must be taken before the
        // backup load replaces the loaded data.
        BlockActions.loadRecord("DataForRF", false);
        String signature = Menu.dataSignature();
        BlockActions.loadRecord("DataForRFBeckup", true);
        return !signature.equals(Menu.dataSignature());
    }

    public static boolean isLocked() {
        // Returns true when gameMode is nonzero, when matchType is 2 or 6, or when a custom league
        // is active with a nonzero subMode. It returns false only in game mode 0 with any other
        // match type and no such league.
        return gameMode != 0 || matchType == 2 || matchType == 6 || (customLeague && subMode != 0);
    }

    // Brand check: compare GL-BRAND property.
    private static boolean checkBrand() {
        // Reads the GL-BRAND application property. If the property is absent, trim throws;
        // runStage catches that and leaves brandFlag as it was. brandFlag later chooses pack 6
        // over 5 and pack 4 over 2 in runStageUpdate.
        return GloftRF11.instance.getAppProperty("GL-BRAND").trim().equals("1");
    }

    // Run current loading stage (selected by loadStage).
    public static void runStage() {
        // Start-up loader: each call performs only the step named by loadStage and returns, and
        // stage numbers without a case do nothing. An exception inside a step is printed and
        // swallowed, so a failed step does not stop later calls from running their steps.
        try {
            switch (loadStage) {
                case 1:
                    loadStringTable();
                    // The language code is itself an entry of the string table, so the table must
                    // be loaded first in this same step.
                    languageCode = texts[1253];
                    initLanguage();
                    applyLanguage();
                    Sound.languageCode = languageCode;
                    // Language 4 uses the sound code SP instead of its text code, and the database
                    // name is built from the sound code.
                    if (language == 4) {
                        Sound.languageCode = "SP";
                    }
                    Sound.databaseName = "RF2011_DB_K800_600K_" + Sound.languageCode;
                    Commands.initDatabase();
                    BlockActions.initStorage();
                    break;
                case 2:
                    try {
                        // A missing property makes checkBrand throw, and the empty catch keeps the
                        // previous brandFlag.
                        brandFlag = checkBrand();
                    } catch (Exception ex) {
                    }
                    titleImage = loadImageOptional(texts[1322], 0, false);
                    loadingImage = loadImageOptional(texts[1323], 0, false);
                    break;
                case 3:
                    // Load player DB files
                    Commands.openDatabase(0);
                    // Database 0 is opened before the six tables are read; each loadTable call
                    // receives the current array, and its result replaces that array.
                    dbPt = loadTable(false, dbPt, "db_pt");
                    dbFt = loadTable(false, dbFt, "db_ft");
                    dbTn = loadTable(false, dbTn, "db_tn");
                    dbSn = loadTable(false, dbSn, "db_sn");
                    dbPn = loadTable(false, dbPn, "db_pn");
                    dbTf = loadTable(false, dbTf, "db_tf");
                    break;
                case 4:
                    // Only when a saved match is being resumed are the flow, command and match
                    // states restored here; otherwise the step does nothing.
                    if (resumePending) {
                        GameFlow.resumeFlow();
                        Commands.resumeCommands();
                        MatchLogic.resumeMatch();
                        break;
                    }
                    return;
                case 5:
                    SpriteSheet.createAll();
                    break;
                case 7:
                    // Loads one sprite slot per call until all 25 are done
                    if (spriteLoadIndex < 25) {
                        --loadStage;
                        loadSprite(spriteLoadIndex++);
                    } else {
                        refreshPlayers();
                        spriteLoadIndex = 0;
                        loadStage = 30;
                    }
                    break;
                case 32: {
                    // The /a resource is a fixed 1783-byte pack. This step takes sections 2 to 8,
                    // and runLoadStage stage 27 takes sections 0 and 1 from the same pack.
                    byte[] data = new byte[1783];
                    BlockActions.readResource("/a", data);
                    loadPackedData(data, 2);
                    loadPackedData(data, 3);
                    loadPackedData(data, 4);
                    loadPackedData(data, 5);
                    loadPackedData(data, 6);
                    loadPackedData(data, 7);
                    loadPackedData(data, 8);

                    teamOrder = new byte[42];
                    teamOrderCopy = new byte[42];
                    madeSubs = new byte[12];
                    pendingSubs = new byte[12];
                    // Both halves of each 42-entry order array hold the identity 0 to 20, one half
                    // per team. For example, teamOrder[5] and teamOrder[26] are both 5.
                    byte index = 0;
                    while (index < 21) {
                        teamOrder[index] = index;
                        teamOrderCopy[index] = index;
                        teamOrderCopy[index + 21] = index;
                        teamOrder[index + 21] = index;
                        ++index;
                    }
                    // madeSubs and pendingSubs keep six entries per team: three in the first half
                    // of each pair and three at +3. A value of -1 marks an empty pair.
                    index = 0;
                    while (index < 6) {
                        madeSubs[index] = -1;
                        madeSubs[index + 6] = -1;
                        pendingSubs[index + 6] = pendingSubs[index] = -1;
                        ++index;
                    }
                    BlockActions.loadDefaults();
                    break;
                }
                case 34:
                    // Defaults are restored before each load, so the settings load and the
                    // progress load both start from the same baseline rather than from values left
                    // by the other load.
                    resetGameState();
                    BlockActions.loadSettings(false);
                    BlockActions.applySettings();
                    resetGameState();
                    BlockActions.loadProgress(false);
                    break;
                case 36:
                    try {
                        leagueAvailable = loadLeagueUrl();
                    } catch (Exception ex) {
                    }
                    break;
                case 40:
                    // Moving to state 5 zeroes loadStage, which ends this loader; cursor is set
                    // afterwards.
                    setState(5);
                    cursor = 1;
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Load league URL from app properties.
    private static boolean loadLeagueUrl() {
        String url = GloftRF11.instance.getAppProperty("GAME-RFLEAGUE").trim();
        if (url.length() > 6 && url.substring(0, 7).equals("http://")) {
            leagueUrl = url;
            return true;
        } else {
            return false;
        }
    }

    // Reset match setup variables to their defaults.
    public static void resetGameState() {
        // stadium 6 and crowdType 4 act as random markers. runStageUpdate replaces them with a
        // random stadium from 0 to 5 and a random crowd from 0 to 3 when the match loads.
        matchSetting = 1;
        setupFlag = 0;
        eventCount = 0;
        eventIndex = 0;
        stadium = 6;
        weather = 0;
        paletteIndex = 0;
        timeOfDay = 0;
        pitchCondition = 2;
        crowdType = 4;
    }

    // Randomize stadium, weather and crowd settings.
    public static void randomizeSettings() {
        // Weather comes from a roll between 0 and 9: a roll of 1 gives weather 1, a roll of 5
        // gives weather 2, and anything else gives weather 0. Weather 1 also forces pitch
        // condition 1 and palette 3, the same pairing runStageUpdate applies.
        crowdType = Commands.random(0, 3);
        stadium = Commands.random(0, 5);
        timeOfDay = Commands.random(0, 1);
        int roll;
        weather = (roll = Commands.random(0, 9)) == 1 ? 1 : (roll == 5 ? 2 : 0);
        paletteIndex = 0;
        pitchCondition = 0;
        if (weather == 1) {
            pitchCondition = 1;
            paletteIndex = 3;
        }
    }

    // Run current loading stage (selected by loadStage).
    public static void runLoadStage() {
        // Pre-match loader that runs one stage per call, like runStage. matchRunning is cleared on
        // every call, and only the listed stages do any work. Exceptions are printed and
        // swallowed.
        try {
            matchRunning = false;
            switch (loadStage) {
                case 1:
                    clearCaches();
                    // Stage 1 frees the caches. If the stadium was originally picked at random, it
                    // is put back to the marker 6 so that the next match draws a new one.
                    if (!randomStadium) {
                        return;
                    }
                    stadium = 6;
                    break;
                default:
                    return;
                case 3:
                    // Fresh palette storage: four rows of 256 colours, which decodePalettedImage
                    // writes into instead of allocating while state is 5, plus seven slots each
                    // for raw data, colours, offsets and sizes.
                    palettes = new int[4][256];
                    paletteData = new byte[7][];
                    paletteColors = new int[7][];
                    paletteOffsets = new int[7];
                    paletteSizes = new int[7];
                    break;
                case 5:
                    // When resuming, sprite slots 6, 14 and 9 are not reloaded. Competition 8,
                    // unless the selected event is 101, reads the 92000-byte /d event pack instead
                    // of loading sounds and default data.
                    if (!resumePending) {
                        Effects.sprites[6].load(texts[1274]);
                        Effects.sprites[14].load(texts[1282]);
                        Effects.sprites[9].load(texts[1277]);
                    }
                    if (competition == 8 && selectedEvent != 101) {
                        eventData = new byte[92000];
                        BlockActions.readResource("/d", eventData);
                        Commands.parseEventData();
                        break;
                    }
                    Sound.loadSounds();
                    Commands.loadDefaultData();
                    break;
                case 7:
                    savedData = BlockActions.loadRecord("DataForRF", false);
                    // Entry 204 of teamNames gets a fixed name after the saved record is loaded.
                    teamNames[204] = "RFM";
                    break;
                case 9:
                    Commands.loadTeams();
                    Commands.loadPlayers();
                    break;
                case 11:
                    // Seven full-size and seven small logos come from consecutive string entries,
                    // starting at 1301 and 1314.
                    for (int index = 0; index < 7; ++index) {
                        teamLogos[index] = loadImage(texts[index + 1301], 0);
                        teamLogosSmall[index] = loadImage(texts[index + 1314], 0);
                    }
                    return;
                case 13:
                    if (resumePending) {
                        return;
                    }
                    // Outside a resume, the object count is cut back to its base value, which
                    // drops any objects added after the base set.
                    SpriteSheet.count = SpriteSheet.baseCount;
                    break;
                case 15:
                case 19:
                    break;
                case 21:
                    pitchImage = loadImage(texts[1310], 0);
                    // The goal image is kept across loads here: it is loaded only while null,
                    // whereas runStageUpdate stage 23 always reloads it.
                    if (goalImage == null) {
                        goalImage = decodeImage(loadImage(texts[1312], 0));
                    }
                    viewX = originX;
                    viewY = originY;
                    break;
                case 23:
                    statusIcons = loadImage(texts[1313], 0);
                    break;
                case 25:
                    scoreboardImage = loadImage(texts[1291], 0);
                    // The palettes are released once this loader's last images are in.
                    palettes = null;
                    break;
                case 27: {
                    byte[] data = new byte[1783];
                    BlockActions.readResource("/a", data);
                    // Sections 0 and 1 of /a hold the formations and the path table, and loading
                    // section 1 also rebuilds the index.
                    loadPackedData(data, 0);
                    loadPackedData(data, 1);
                    break;
                }
                case 29:
                    // Competition 10 plays as match type 13 and everything else as type 0. The
                    // Player flags are reset so the match starts at kickoff with no pause, replay,
                    // goal or end pending, and then the state is saved.
                    if (competition == 10) {
                        matchType = 13;
                    } else {
                        matchType = 0;
                    }

                    Player.aiMode = 11;
                    Player.pauseRequested = false;
                    Player.replayActive = false;
                    Player.kickoffPending = true;
                    Player.goalScored = false;
                    Player.matchEnded = false;
                    BlockActions.saveState();
                    break;
                case 31:
                    matchRunning = false;
                    // A resumed match goes straight to state 12 and drops the resume data.
                    if (resumePending) {
                        setState(12);
                        resumePending = false;
                        resumeData = null;
                        break;
                    }

                    // The sent-off flags of both starting elevens are cleared, but only when both
                    // teams have their first member set; the loop then reads all 11 members of
                    // each team.
                    if (Player.home != null && Player.home.members[0] != null && Player.away != null && Player.away.members[0] != null) {
                        int index = 0;
                        while (index < 11) {
                            PlayerEntity member = Player.home.members[index];
                            member.sentOff = Player.away.members[index].sentOff = 0;
                            ++index;
                        }
                    }

                    // setState(2) zeroes loadStage before the event handler runs for the selected
                    // event.
                    introStep = 6;
                    eventTimer = 0;
                    setState(2);
                    GameFlow.handleEvent(selectedEvent);
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Clear all game caches and resources.
    public static void clearCaches() {
        // Drops match and menu images and tables. Sprite slots 1, 3, 13, 15, 16, 17 and 23 and the
        // extra sprite are only unloaded, so their Effects objects stay in place and can be loaded
        // again, while the calibration sheet is discarded entirely. An exception stops the
        // clearing at that point and is printed.
        try {
            scoreboardImage = null;
            pitchImage = null;
            paletteData = null;
            paletteColors = null;
            paletteSizes = null;
            paletteOffsets = null;
            if (Effects.sprites[1] != null) {
                Effects.sprites[1].unload();
            }

            if (Effects.sprites[3] != null) {
                Effects.sprites[3].unload();
            }

            if (Effects.sprites[15] != null) {
                Effects.sprites[15].unload();
            }

            if (Effects.sprites[16] != null) {
                Effects.sprites[16].unload();
            }

            if (Effects.sprites[17] != null) {
                Effects.sprites[17].unload();
            }

            if (extraSprite != null) {
                extraSprite.unload();
            }

            if (calibrationSheet != null) {
                calibrationSheet.sprite.unload();
                calibrationSheet = null;
            }

            Effects.sharedFrames = null;
            bannerImage = null;
            flagImages[0] = null;
            flagImages[1] = null;
            pathTable = null;
            radarImage = null;
            statusIcons = null;
            arrowImage = null;
            overlayImage = null;
            netImage = null;

            int index;
            for (index = 0; index < 7; ++index) {
                teamLogos[index] = null;
                teamLogosSmall[index] = null;
            }

            replayData = null;
            replayFrames = null;
            highlightData = null;
            eventData = null;
            pathBuffer = null;
            crowdData = null;
            commentData = null;
            statsData = null;

            for (index = 0; index < 8; ++index) {
                cachedImages[index] = null;
            }

            if (Effects.sprites[13] != null) {
                Effects.sprites[13].unload();
            }

            if (Effects.sprites[23] != null) {
                Effects.sprites[23].unload();
            }

            kitImages = null;
            kitColors = null;
            kitPalettes = null;
            kitFrameWidths = null;
            goalImage = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Draw shadow under player sprite (translucent ellipse).
    public static void drawShadow(int x, int y, int width, int height) {
        // The shadow bitmap is built on the first call and reused, so the size passed on that
        // first call is the size of the bitmap. A black ellipse is filled on a new mutable image,
        // which MIDP fills with white. Pixels still reading -1 (opaque white) become fully
        // transparent, and the rest keep their RGB with alpha 0x38, about 22 percent opacity.
        if (shadowPixels == null) {
            shadowPixels = new int[width * height];
            shadowCanvas = Image.createImage(width, height);
            shadowGraphics = shadowCanvas.getGraphics();
            shadowGraphics.setColor(0);
            shadowGraphics.fillArc(0, 0, width, height, 0, 360);
            shadowCanvas.getRGB(shadowPixels, 0, width, 0, 0, width, height);
            int index = 0;

            while (index < shadowPixels.length) {
                if (shadowPixels[index] == -1) {
                    shadowPixels[index] = 0;
                } else {
                    shadowPixels[index] &= 16777215;
                    shadowPixels[index] |= 939524096;
                }
                ++index;
            }
        }

        drawRgb(graphics, shadowPixels, 0, width, x, y, width, height, true);
    }

    // Run match loading stage (selected by loadStage).
    public static void runStageUpdate() {
        // Match loader: on every call it repaints through refreshDisplay and updates the loading
        // display, then performs the step for loadStage. Separate try blocks keep a repaint
        // failure from skipping the step, and step failures are printed and swallowed.
        try {
            refreshDisplay();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            Commands.updateLoading();
            switch (loadStage) {
                case 1: {
                    ++matchesPlayed;
                    PlayerEntity.activeCount = 0;
                    matchTime = 0L;
                    replayMode = false;
                    swapSelecting = false;
                    // randomStadium latches: once a match had stadium 6 it stays true, and
                    // runLoadStage stage 1 uses it to restore the marker for the next match.
                    if (!randomStadium) {
                        randomStadium = stadium == 6;
                    }

                    if (stadium == 6) {
                        stadium = Commands.random(0, 5);
                    }

                    // Match type 2 and training use the basic scene with clear weather. Weather 3
                    // means random, but only from the fourth match on, since matchesPlayed already
                    // counts this one; earlier matches get weather 0. A roll of 1 gives weather 1
                    // and a roll of 5 gives weather 2.
                    if (matchType == 2 || trainingMode) {
                        basicScene = true;
                        weather = 0;
                    } else if (weather == 3) {
                        int newWeather;
                        if (matchesPlayed >= 4) {
                            int roll;
                            if ((roll = Commands.random(0, 9)) == 1) {
                                newWeather = 1;
                            } else if (roll == 5) {
                                newWeather = 2;
                            } else {
                                newWeather = 0;
                            }
                        } else {
                            newWeather = 0;
                        }

                        weather = newWeather;
                    }

                    // Weather 1 forces palette 3 and pitch condition 1, and the palette is applied
                    // to sprite slot 2 before the players are set up.
                    if (weather == 1) {
                        paletteIndex = 3;
                        pitchCondition = 1;
                    }

                    Effects.sprites[2].selectPalette(paletteIndex);
                    PlayerEntity.setupAll(45);
                    Commands.setupTeams();

                    // In game mode 0, team ids index teamNames directly; other modes go through
                    // teamMap.
                    if (gameMode == 0) {
                        matchTeamNames[0] = teamNames[selectedTeams[0]];
                        matchTeamNames[1] = teamNames[selectedTeams[1]];
                    } else {
                        matchTeamNames[0] = teamNames[teamMap[selectedTeams[0]]];
                        matchTeamNames[1] = teamNames[teamMap[selectedTeams[1]]];
                    }

                    windSpeed = Commands.random(1, 5);
                    // Temperature depends on the weather: 20 to 30 for weather 0, 0 to 5 for
                    // weather 1, and 6 to 19 otherwise.
                    temperature = weather == 0 ? Commands.random(20, 30) : (weather == 1 ? Commands.random(0, 5) : Commands.random(6, 19));
                    int index = 0;
                    // teamNames is cleared only after the two match names have been copied out, so
                    // later code must use matchTeamNames until the names are loaded again.
                    while (index < teamNames.length) {
                        teamNames[index] = null;
                        ++index;
                    }

                    clearCaches();
                    BlockActions.releaseMenu();

                    // HUD frames 73 to 97 have their references dropped before the match data
                    // loads.
                    for (int frame = 73; frame <= 97; ++frame) {
                        SpriteSheet.hud.sprite.frames[0][frame] = null;
                    }

                    Commands.prepareMatch();
                    loadingImage = null;
                    break;
                }
                case 3:
                    Commands.loadMatchData();
                    Commands.loadTactics();
                    break;
                case 5: {
                    // Objects for team resource set 0 are loaded, and each object from
                    // firstDynamic on is linked to the sprite slot named by its spriteId. Sprite
                    // 24 comes from pack /9, entry 7.
                    Commands.selectTeamResources(0);

                    try {
                        SpriteSheet.loadObjects();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Effects.sprites[24].loadFrom("/9", 7, 0);

                    for (int index = SpriteSheet.firstDynamic; index < SpriteSheet.count; ++index) {
                        SpriteSheet.objects[index].sprite = Effects.sprites[SpriteSheet.objects[index].spriteId];
                    }

                    // A second object set, with its sprite from pack 6 or 5 depending on
                    // brandFlag, is loaded only when the match type is not 6 and the scene is not
                    // basic.
                    if (matchType != 6 && !basicScene) {
                        Commands.selectTeamResources(1);

                        try {
                            SpriteSheet.loadObjects();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Effects.sprites[23].loadFrom("/9", brandFlag ? 6 : 5, 0);

                        for (int index = SpriteSheet.firstDynamic; index < SpriteSheet.count; ++index) {
                            SpriteSheet.objects[index].sprite = Effects.sprites[SpriteSheet.objects[index].spriteId];
                        }
                    }

                    // Variant index: weather 1 uses 18, night (timeOfDay 1) uses stadium + 12, a
                    // clear day uses the stadium itself, other weather uses stadium + 6, and the
                    // basic scene always uses 0. Example: stadium 3 by day in weather 2 gives 9.
                    // The frame width is taken as one sixteenth of the image width.
                    int variant = weather == 1 ? 18 : (timeOfDay == 1 ? stadium + 12 : (weather == 0 ? stadium : stadium + 6));
                    variant = basicScene ? 0 : variant;
                    kitImages[0] = Commands.loadPackImage("/9", 0, variant);
                    kitFrameWidths[0] = kitImages[0].getWidth() / 16;
                    break;
                }
                case 6:
                    // The second kit image uses kitVariant unless the scene is basic.
                    kitImages[1] = Commands.loadPackImage("/9", 1, basicScene ? 0 : kitVariant);
                    kitFrameWidths[1] = kitImages[1].getWidth() / 16;
                    break;
                case 7: {
                    int variant = weather == 1 ? 18 : (timeOfDay == 1 ? stadium + 12 : (weather == 0 ? stadium : stadium + 6));
                    variant = basicScene ? 0 : variant;
                    // Uses the same variant rule as stage 5, with brandFlag choosing pack 4 over
                    // pack 2.
                    kitImages[3] = Commands.loadPackImage("/9", brandFlag ? 4 : 2, variant);
                    kitFrameWidths[3] = kitImages[3].getWidth() / 16;
                    break;
                }
                case 9: {
                    // Every stadium maps to pack 3, and the basic scene uses stadium index 6. The
                    // variant is the odd entry of the stadium's pair in stadiumKits; for example,
                    // index 2 reads stadiumKits[5].
                    int[] packs = new int[]{3, 3, 3, 3, 3, 3, 3};
                    int stadiumIndex = stadium;
                    stadiumIndex = basicScene ? 6 : stadiumIndex;
                    kitImages[2] = Commands.loadPackImage("/9", packs[stadiumIndex], stadiumKits[(stadiumIndex << 1) + 1]);
                    kitFrameWidths[2] = kitImages[2].getWidth() / 16;
                    break;
                }
                case 10:
                    // Clouds move left (-1) on rolls 0 to 4 and right otherwise. A leftward drift
                    // starts at 2, and a rightward one starts at its random position.
                    cloudDirection = Commands.random(0, 9) < 5 ? -1 : 1;
                    cloudPosition = Commands.random(40, cloudRange);
                    cloudStart = cloudDirection == -1 ? 2 : cloudPosition;
                    break;
                case 11:
                    // basicScene is cleared after the stadium loads, so stages 5 to 9 must run
                    // before this one while the flag still holds.
                    Commands.loadStadium(basicScene ? 6 : stadium);
                    basicScene = false;
                    break;
                case 13: {
                    Effects.sprites[1].load(texts[1269]);
                    // crowdType 4 is the random marker set by resetGameState.
                    if (crowdType == 4) {
                        crowdType = Commands.random(0, 3);
                    }

                    Effects.sprites[3].load(texts[1271]);
                    // Each weather has four animation entries: entry 4 * weather + 1 goes on layer
                    // A and entry 4 * weather on layer B.
                    SpriteSheet.weatherLayerA.setAnimation(1 + (weather << 2), true);
                    SpriteSheet.weatherLayerB.setAnimation(0 + (weather << 2), true);
                    // crowdStyle is 2 when either team has style 8, and 1 when, in addition,
                    // either team has style 4; otherwise it is 0.
                    crowdStyle = 0;
                    if (teamStyles[0] == 8 || teamStyles[1] == 8) {
                        crowdStyle = 2;
                        if (teamStyles[0] == 4 || teamStyles[1] == 4) {
                            crowdStyle = 1;
                        }
                    }

                    Effects.sprites[15].setPalette(crowdStyle);
                    Effects.sprites[15].load(texts[1283]);
                    Effects.sprites[16].load(texts[1284]);
                    Effects.sprites[17].load(texts[1285]);
                    // Palette for slot 13: 6 in weather 1, stadiumPalettes[stadium + 6] at night,
                    // the stadium index in clear weather, and stadiumPalettes[stadium] in other
                    // weather.
                    int palette = weather == 1 ? 6 : (timeOfDay == 1 ? (int) stadiumPalettes[stadium + 6] : (weather == 0 ? stadium : (int) stadiumPalettes[stadium]));
                    Effects.sprites[13].setPalette(palette);
                    Effects.sprites[13].load(texts[1281]);

                    // Objects on sprite ids 1, 3, 14, 15 and 16 restart their animations now that
                    // those slots are loaded; refreshPlayers skips these ids.
                    for (int index = 0; index < SpriteSheet.count; ++index) {
                        if (SpriteSheet.objects[index].spriteId == 3 || SpriteSheet.objects[index].spriteId == 1 || SpriteSheet.objects[index].spriteId == 15 || SpriteSheet.objects[index].spriteId == 16 || SpriteSheet.objects[index].spriteId == 14) {
                            SpriteSheet.objects[index].setAnimation(SpriteSheet.objects[index].animation, true);
                        }
                    }
                    return;
                }
                case 15:
                    // The extra sprite object is created once and reused; only its id and data are
                    // set again.
                    if (extraSprite == null) {
                        extraSprite = new Effects();
                    }

                    extraSprite.id = 50;
                    extraSprite.load(texts[1308]);
                    break;
                case 17:
                    // Allocates an 8600-entry path buffer. After slot 1's frames are cached,
                    // shared frame 74 points at the first frame of sprite slot 2 in the current
                    // palette.
                    pathBuffer = new short[8600];
                    Effects.sprites[1].cacheFrames();
                    Effects.sharedFrames[72 + 2] = Effects.sprites[2].frames[paletteIndex][0];
                    break;
                case 19:
                    // Commentary text loads only for match types 0, 3, 6, 7, 8 and 13.
                    if (matchType != 0 && matchType != 3 && matchType != 6 && matchType != 7 && matchType != 8 && matchType != 13) {
                        return;
                    }
                    Commands.loadTextPack("/t");
                    Commands.initCommentary();
                    initCommentaryText();
                    break;
                case 21:
                    netImage = loadImage(texts[1298], 0);
                    // The ball gets its own sheet and its own sprite with id 19, separate from the
                    // Effects.sprites slots.
                    ballSheet = new SpriteSheet();
                    ballSheet.sprite = new Effects();
                    ballSheet.sprite.id = 19;
                    ballSheet.sprite.load(texts[1287]);
                    break;
                case 23:
                    radarImage = loadImage(texts[1309], 0);
                    goalImage = decodeImage(loadImage(texts[1312], 0));
                    break;
                case 25:
                case 31:
                case 37:
                    break;
                case 27:
                    overlayImage = decodeImage(loadImage(texts[1311], 0));
                    viewX = originX;
                    viewY = originY;
                    break;
                case 29:
                    arrowImage = decodeImage(loadImage(texts[1297], 0));
                    break;
                case 35:
                    statusIcons = loadImage(texts[1313], 0);
                    break;
                case 39:
                    // The kit ids are copied before being applied to both teams.
                    kitIndices[0] = Player.home.kitId;
                    kitIndices[1] = Player.away.kitId;
                    Player.home.applyKit(kitIndices[0]);
                    Player.away.applyKit(kitIndices[1]);
                    // At difficulty 0 or 1, in match stage 1 of a type-0 match, the match becomes
                    // type 6 with AI mode 2 and a start level equal to the difficulty.
                    if (difficulty <= 1 && matchStage == 1 && matchType == 0) {
                        Player.aiMode = 2;
                        matchType = 6;
                        Player.startLevel = difficulty;
                    }

                    // skipIntro overrides this: the match type returns to 0 and the game enters
                    // state 3 instead of state 10.
                    if (skipIntro) {
                        matchType = 0;
                        setState(3);
                    } else {
                        setState(10);
                    }

                    // setState has just zeroed loadStage, so 38 is set afterwards and is the value
                    // that remains.
                    loadStage = 38;
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the image unchanged; the loaders still pass images through it.
     */
    private static Image decodeImage(Image image) {
        return image;
    }

    /**
     * Creates a fresh calibration sheet whose sprite, with id 18, loads /cal; clearCaches unloads
     * and drops it.
     */
    public static void loadCalibrationSheet() {
        (calibrationSheet = new SpriteSheet()).spriteId = 18;
        calibrationSheet.sprite = new Effects();
        calibrationSheet.sprite.id = 18;
        calibrationSheet.sprite.load("/cal");
    }

    // Decode a paletted image; pixel data uses one of three run-length formats.
    public static Image decodePalettedImage(byte[] data, int paletteIndex) {
        // Header layout: 8 skipped bytes, then little-endian width and height, 10 more skipped
        // bytes, then the palette count and the colour count, where a colour count of 0 means 256.
        try {
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(data))).skipBytes(8);
            int width = readShortLE(stream);
            int height = readShortLE(stream);
            stream.skipBytes(10);
            int[] pixels = new int[width * height];
            int paletteCount = stream.readUnsignedByte();
            int colorCount;
            if ((colorCount = stream.readUnsignedByte()) == 0) {
                colorCount = 256;
            }

            // shift ends as the number of bits needed for a colour index, and mask has that many
            // low bits set. Example: 16 colours gives bits 15, four loop turns, mask 15 and shift
            // 4; 256 colours gives mask 255 and shift 8.
            int bits = colorCount - 1;
            int mask = 1;
            int shift = 0;
            while (bits != 0) {
                bits >>= 1;
                mask <<= 1;
                shift++;
            }
            mask--;

            // In state 5 the existing palettes array is filled instead of a new one. It must
            // therefore already hold paletteCount rows of at least colorCount entries;
            // runLoadStage stage 3 allocates 4 rows of 256.
            if (state != 5) {
                palettes = new int[paletteCount][];
            }

            for (int palette = 0; palette < paletteCount; palette++) {
                if (state != 5) {
                    palettes[palette] = new int[colorCount];
                }

                for (int color = 0; color < colorCount; color++) {
                    int value;
                    // A colour whose top (alpha) byte is zero is stored as 0, a fully transparent
                    // pixel.
                    if (((value = readColor(stream)) & ~0xffffff) == 0) {
                        value = 0;
                    }

                    palettes[palette][color] = value;
                }
            }

            // The format word picks one of three run-length encodings, and any other value leaves
            // every pixel at 0. The following word is read and ignored. All lookups use the
            // palette chosen by the paletteIndex parameter, not the field of the same name.
            int format = readShortLE(stream);
            readShortLE(stream);
            int position = 0;
            int total = width * height;
            // Format 25840: each byte packs a colour index in its low shift bits and a count above
            // them, giving count + 1 pixels. Example with 16 colours: byte 0x35 gives colour 5 for
            // 4 pixels. With 256 colours the count is always 0, so each byte is one pixel.
            if (format == 25840) {
                while (position < total) {
                    int packed = stream.readUnsignedByte() & 0xff;
                    int color = palettes[paletteIndex][packed & mask];
                    int run = packed >> shift;
                    while (run-- >= 0) {
                        pixels[position++] = color;
                    }
                }
            } else if (format == 10225) {
                // Format 10225: a byte above 127 is followed by a colour index that repeats byte -
                // 128 times, so 0x83 0x07 gives three pixels of colour 7. A byte of 127 or less is
                // itself the index of one pixel.
                while (position < total) {
                    int value;
                    if ((value = stream.readUnsignedByte() & 0xff) > 127) {
                        int colorIndex = stream.readUnsignedByte() & 0xff;
                        int color = palettes[paletteIndex][colorIndex];
                        int run = value - 128;
                        while (run-- > 0) {
                            pixels[position++] = color;
                        }
                        continue;
                    }

                    pixels[position++] = palettes[paletteIndex][value];
                }
            } else if (format == 22258) {
                // Format 22258: a byte above 127 is followed by byte - 128 literal indices, while
                // a byte of 127 or less is a repeat count followed by one colour index. Example:
                // 0x82 0x01 0x02 gives colours 1 then 2, and 0x04 0x09 gives four pixels of colour
                // 9.
                while (position < total) {
                    int value;
                    if ((value = stream.readUnsignedByte() & 0xff) > 127) {
                        value -= 128;
                        while (value-- > 0) {
                            pixels[position++] = palettes[paletteIndex][stream.readUnsignedByte() & 0xff];
                        }
                        continue;
                    }

                    int color = palettes[paletteIndex][stream.readUnsignedByte() & 0xff];
                    while (value-- > 0) {
                        pixels[position++] = color;
                    }
                }
            }

            // The palettes are kept in states 5 and 6 for further images and released otherwise.
            if (state != 5 && state != 6) {
                palettes = null;
            }

            stream.close();
            // Alpha is honoured, so zero entries show as transparent.
            return Image.createRGBImage(pixels, width, height, true);
        } catch (Throwable thrown) {
            // Any failure, including a truncated stream or a run that overruns the pixel array, is
            // rethrown unchanged without a checked-exception declaration.
            throw sneakyThrow(thrown);
        }
    }

    // Load string table from /o resource.
    private static void loadStringTable() throws IOException {
        DataInputStream stream;
        // Layout of /o: a count N whose N four-byte entries are skipped, then the string count and
        // its four-byte entries, also skipped, then the strings themselves, read in order as
        // modified-UTF-8. A missing resource gives a null stream, so the first read throws.
        int skip = (stream = new DataInputStream("/o".getClass().getResourceAsStream("/o"))).readUnsignedShort() << 2;
        stream.skipBytes(skip);
        int count = stream.readUnsignedShort();
        stream.skipBytes(count << 2);
        texts = null;
        texts = new String[count];

        for (int index = 0; index < count; ++index) {
            texts[index] = stream.readUTF();
        }

        stream.close();
    }

    // Load a single sprite slot into the Effects array.
    private static void loadSprite(int id) {
        // The slot array is created on the first call, with room for 25 slots.
        if (Effects.sprites == null) {
            Effects.sprites = new Effects[25];
        }

        Effects.sprites[id] = new Effects();
        Effects.sprites[id].id = id;
        // Every slot gets an Effects object with its id, but data loads only for ids below 23
        // other than 1, 3, 13, 15 and 16. Because 1268 is added on both sides, each comparison
        // reduces to a plain check such as id != 3. Ids 1, 3, 13, 15 and 16 are loaded per match
        // in runStageUpdate stage 13.
        if (id + 1268 != 1268 + 3 && id + 1268 != 1268 + 1 && id + 1268 != 1268 + 15 && id + 1268 != 1268 + 16 && id + 1268 != 1268 + 13 && id < 23) {
            Effects.sprites[id].load(texts[id + 1268]);
            // Slots 20 to 22 also set text metrics at index id - 20. The line height is 4/3 of the
            // sprite's first height plus 2, and the offset is what that adds over the height.
            // Example: height 12 gives 16 + 2 = 18 and offset 6. Ids 23 and 24 never reach this
            // point.
            if (id >= 20 && id < 25) {
                lineHeights[id - 23 + 3] = (byte)((Effects.sprites[id].heights[0] << 2) / 3 + 2);
                lineOffsets[id - 23 + 3] = (byte)(lineHeights[id - 23 + 3] - Effects.sprites[id].heights[0]);
            }
        }
    }

    // Refresh sprite objects after loading sprite slots.
    private static void refreshPlayers() {
        // Row height is three lines of slot 22's metrics plus 6, for example 6 + 3 * 18 = 60.
        // Every object is relinked to its sprite slot, but animations restart only for ids other
        // than 1, 3, 13, 14, 15, 16 and 17. runStageUpdate stage 13 restarts ids 1, 3, 14, 15 and
        // 16.
        rowHeight = 6 + lineHeights[2] * 3;

        for (int index = 0; index < SpriteSheet.count; ++index) {
            SpriteSheet.objects[index].sprite = Effects.sprites[SpriteSheet.objects[index].spriteId];
            if (SpriteSheet.objects[index].spriteId != 3 && SpriteSheet.objects[index].spriteId != 1 && SpriteSheet.objects[index].spriteId != 15 && SpriteSheet.objects[index].spriteId != 16 && SpriteSheet.objects[index].spriteId != 17 && SpriteSheet.objects[index].spriteId != 14 && SpriteSheet.objects[index].spriteId != 13) {
                SpriteSheet.objects[index].setAnimation(SpriteSheet.objects[index].animation, true);
            }
        }
    }

    // Load one section of the packed data array by index.
    private static void loadPackedData(byte[] data, int section) {
        // Pack layout: a short count N, then N offset shorts, then the data starting at 2 + 2N.
        // Section 0 begins at the data start, and section s adds table entry s - 1. Example: N = 9
        // puts the data at 20, and section 3 starts at 20 plus the short at byte 6. Counts are
        // signed bytes, so a section holds at most 127 entries.
        int offset = 2 + (Commands.readShort(data, 0) << 1);
        if (section != 0) {
            offset += Commands.readShort(data, 2 + (section - 1 << 1));
        }

        byte count;
        int index;
        if (section == 0) {
            // Section 0 holds the formations: each is a count of entries followed by that many
            // 8-byte records, copied out of the pack.
            formations = new byte[count = data[offset++]][][];

            for (index = 0; index < count; ++index) {
                byte entries = data[offset++];
                formations[index] = new byte[entries][];

                for (int entry = 0; entry < entries; ++entry) {
                    formations[index][entry] = new byte[8];
                    System.arraycopy(data, offset, formations[index][entry], 0, 8);
                    offset += 8;
                }
            }
        } else if (section == 1) {
            // Section 1 holds the path table: short arrays, each preceded by its length. The index
            // is rebuilt once the table is complete.
            pathTable = new short[count = data[offset++]][];

            for (index = 0; index < count; ++index) {
                short length = Commands.readShort(data, offset);
                offset += 2;
                pathTable[index] = new short[length];

                for (int entry = 0; entry < length; ++entry) {
                    pathTable[index][entry] = Commands.readShort(data, offset);
                    offset += 2;
                }
            }

            buildIndex();
        } else if (section >= 2 && section <= 7) {
            // Sections 2 to 7 share one layout, a count followed by that many bytes, and differ
            // only in the field they fill.
            byte[] table = new byte[count = data[offset++]];
            System.arraycopy(data, offset, table, 0, count);
            if (section == 2) {
                positionsX = table;
            } else if (section == 3) {
                positionsY = table;
            } else if (section == 4) {
                roleTable = table;
            } else if (section == 5) {
                skillTable = table;
            } else if (section == 6) {
                zoneTable = table;
            } else if (section == 7) {
                zoneWeights = table;
            }
        } else if (section == 8) {
            // Section 8 is a count followed by that many shorts; any other section number loads
            // nothing.
            markerTable = new short[count = data[offset++]];

            for (index = 0; index < count; ++index) {
                markerTable[index] = Commands.readShort(data, offset);
                offset += 2;
            }
        }
    }

    // Read unsigned short little-endian from stream.
    static int readShortLE(DataInputStream stream) {
        try {
            // Reads the low byte first, so bytes 0x34 then 0x12 give 0x1234, and results range
            // from 0 to 65535. The end of the stream throws EOFException, which is rethrown
            // unchecked.
            return stream.readByte() & 255 | (stream.readByte() & 255) << 8;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Wrap an index into the range of the given size.
    public static int wrapIndex(int index, int size) {
        // Adding size once before the modulo brings indices from -size upward into the range 0 to
        // size - 1. Examples: (-1, 7) gives 6 and (8, 7) gives 1, but -8 with size 7 still gives
        // -1.
        return (index + size) % size;
    }

    // Draw scrolling message text.
    public static void drawMessage(String message) {
        // Screen 113 draws the text with no frame, screen 121 uses a framed box whose title
        // depends on the cursor, and other screens use a plain frame.
        graphics.setClip(0, 0, 240, 320);
        if (screenId != 113) {
            if (screenId == 121) {
                GameFlow.drawFramedBox(22, 62, 196, 201, 0, 62);
                drawText(graphics, cursor == 0 ? texts[368] : texts[864], 120, 60 - 4, 2, 2, 0);
                if (gameMode != 7 && gameMode != 6) {
                }
            } else {
                GameFlow.drawFrame(22, 83, 196, 180);
            }
        }

        // The text is clipped to the box and drawn from scrollY at 12 pixels per line; the call
        // returns the number of lines.
        graphics.setClip(22, 93, 196, 158);
        graphics.setColor(16777215);
        int lines = drawWrappedText(message, screenId == 121 ? 30 : 60 * 2, scrollY, 12, screenId == 121 ? 1 : 2, 0, -1, false, true);
        // Speeds 1 to 4 move the text up one pixel every 5, 3, 2 or 1 frames, speeds 5 to 7 move
        // it 2, 3 or 4 pixels per frame, and speed 0 holds it still. Example: speed 2 moves one
        // pixel on every third frame.
        int[] speeds = new int[]{0, 5, 3, 2, 1, 2, 3, 4};
        if (scrollSpeed != 0) {
            if (scrollSpeed < 5) {
                if (frameCount % speeds[scrollSpeed] == 0) {
                    --scrollY;
                }
            } else if (scrollSpeed >= 5) {
                scrollY -= speeds[scrollSpeed];
            }
        }

        // Once the last line has scrolled above y 77, the text restarts from y 267, below the box.
        if (scrollY + lines * 12 < 77) {
            scrollY = 267;
        }
    }

    // Get color tier for the stat at the given index.
    private static int getRatingTierAt(int index) {
        // Returns a tier used as the text colour: 90 and above gives 4, 80 to 89 gives 5, 70 to 79
        // gives 7, and anything lower gives 0. Example: 85 gives 5.
        return playerStats[index] >= 90 ? 4 : (playerStats[index] >= 80 ? 5 : (playerStats[index] >= 70 ? 7 : 0));
    }

    // Get color tier for a stat value.
    public static int getRatingTier(int value) {
        // Applies the same thresholds as getRatingTierAt to a value that has already been read.
        return value >= 90 ? 4 : (value >= 80 ? 5 : (value >= 70 ? 7 : 0));
    }

    // Draw team selection screen.
    public static void drawTeamSelect() {
        // Draws the squad of viewedTeam, marks the best-rated eligible player of the leading team,
        // lists up to nine rows from scrollTop, and shows the info panel for the cursor row.
        int lineY = 77;
        int team = viewedTeam;
        GameFlow.drawFrame(-3, 43, 247, 247);
        GameFlow.drawBox(136, 43, 136, 287);
        SpriteSheet.hud.sprite.drawModule(graphics, 65, 0, 0, 30, 0, 0);
        if (logoCache != null) {
            drawTeamBadge(team, 9, 34);
        }

        drawText(graphics, teamTitles[team].toUpperCase(), 34, 37, 1, 1, 0);
        drawArrows(88, 36, 51, 4, 1);
        graphics.setColor(15132394);
        // The candidates run from 0 to 14 - subsLeft: subsLeft 3 gives 11 candidates, and subsLeft
        // 1 gives 13.
        int candidates = 14 - subsLeft[team];
        byte[] order = new byte[squadSizes[team]];

        for (int index = 0; index < squadSizes[team]; ++index) {
            order[index] = (byte)index;
        }

        for (int index = 0; index < 3; ++index) {
            if (madeSubs[team * 6 + index] != -1) {
                byte swap = order[madeSubs[team * 6 + index]];
                order[madeSubs[team * 6 + index]] = order[madeSubs[team * 6 + index + 3]];
                order[madeSubs[team * 6 + index + 3]] = swap;
            }
        }

        // The home team counts as leading on a draw. Among the candidates the highest rating wins,
        // with bench slots counting as benchRating * 10, and the >= test lets a later slot win a
        // tie.
        int bestSlot = 0;
        int bestRating = 0;
        int leadingTeam;
        if (Player.home.goals >= Player.away.goals) {
            leadingTeam = 0;
        } else {
            leadingTeam = 1;
        }

        for (int index = 0; index < candidates; ++index) {
            if ((index < 11 ? Player.teams[leadingTeam].members[index].rating : benchRating * 10) >= bestRating) {
                bestRating = index < 11 ? Player.teams[leadingTeam].members[index].rating : benchRating * 10;
                bestSlot = index;
            }
        }

        drawText(graphics, texts[8], 129, 61, 2, 4, 0);
        int percentWidth = Commands.textWidth("99%", 2);
        int rows = 9;
        // Nine rows fit on screen; with no selected team, the whole squad is listed instead.
        if (selectedTeams[0] == -1) {
            rows = squadSizes[0];
        }

        for (int row = scrollTop; row < scrollTop + rows; row++) {
            graphics.setClip(0, 0, 240, 320);
            // Rows past 10 are bench rows and get a darker background.
            if (row > 10) {
                graphics.setColor(2695209);
                graphics.fillRect(0, lineY - 4, 136, 21);
            }

            int highlight = 0;
            if (row == cursor) {
                highlight = 15566336;
            }

            if (15566336 == highlight) {
                SpriteSheet.hud.sprite.drawModule(graphics, 77, 0, -2, lineY - 4, 0, 0);
            }

            String positionName = "";
            int position = 0;
            // Bench rows, and every row when no team is selected, take the position from byte 34
            // of the player's record. If the low three bits are all clear the position is 0;
            // otherwise the first set bit among them gives position 1 to 3. Starters take their
            // member's position.
            if (row >= 11 || selectedTeams[0] == -1) {
                for (int bit = 0; bit < 4; bit++) {
                    byte benchIndex = madeSubs[viewedTeam * 6 + row - 11];
                    if ((playerStats[team * 1050 + benchIndex * 35 + 34] & 7) == 0 && bit == 0) {
                        positionName = texts[567];
                        position = 0;
                        break;
                    }

                    if ((playerStats[team * 1050 + benchIndex * 35 + 34] & 1 << bit - 1) != 0) {
                        positionName = texts[bit + 567];
                        position = bit;
                        break;
                    }
                }
            } else {
                positionName = texts[567 + Player.teams[team].members[row].position];
                position = Player.teams[team].members[row].position;
            }

            drawBar(7, lineY + 1, position);
            drawText(graphics, positionName, 12, lineY + 1, 2, 1, 2);
            // The best-player icon sits left of the rating column, whose width is measured using
            // 99%.
            int iconX = 135 - percentWidth - 6 - 12;
            if (row == bestSlot && leadingTeam == team) {
                SpriteSheet.hud.sprite.drawModule(graphics, 53, 0, iconX + 1, lineY - 1, 0, 0);
            }

            try {
                drawText(graphics, playerNames[viewedTeam][row < 11 ? row : (int) madeSubs[viewedTeam * 6 + row - 11]], 32, lineY + 1, 2, 1, 0);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }

            // Ratings are kept in tenths and shown as the whole part, a separator string and the
            // tenth, so 75 shows as 7, separator, 5.
            int rating = row < 11 ? Player.teams[viewedTeam].members[row].rating : benchRating * 10;
            drawText(graphics, rating / 10 + texts[990] + rating % 10, 128, lineY + 1, 2, 4, 0);
            lineY += 22;
        }

        drawText(graphics, texts[14].toUpperCase(), 190, 37, 1, 2, 0);
        drawPlayerInfo(cursor);
        drawDecoration(63, 170, 103, 0);
    }

    // Draw the info panel of the player at the given slot.
    private static void drawPlayerInfo(int slot) {
        // Starters' stats are copied from their member into statBuffer. Bench slots use one of
        // three stored rows per team, benchStats[team * 3 + slot - 11]; for example, slot 12 of
        // team 1 reads row 4.
        String name = playerNames[viewedTeam][slot < 11 ? slot : (int) madeSubs[viewedTeam * 6 + slot - 11]];
        byte[] stats;
        if (slot < 11) {
            PlayerEntity member;
            (member = Player.teams[viewedTeam].members[slot]).copyStats(statBuffer);
            stats = statBuffer;
        } else {
            stats = benchStats[viewedTeam * 3 + slot - 11];
        }

        drawText(graphics, name + ":", 142, 68, 2, 1, 0);
        graphics.setColor(5257064);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawLine(142, 94, 249, 94);
        drawText(graphics, texts[15], 142, 104, 2, 1, 0);
        drawText(graphics, stats[0] + " " + texts[402], 234, 104, 2, 4, 0);
        drawText(graphics, texts[16], 142, 117, 2, 1, 0);
        // Byte 1 is read unsigned as tenths and printed as whole part, separator, tenth, then a
        // unit string; for example, 183 shows 18, separator, 3.
        int tenths = stats[1] & 255;
        drawText(graphics, tenths / 10 + texts[990] + tenths % 10 + " " + texts[25], 234, 117, 2, 4, 0);
        drawText(graphics, texts[17], 142, 130, 2, 1, 0);
        drawText(graphics, "" + stats[2], 234, 130, 2, 4, 0);
        graphics.setColor(5257064);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawLine(142, 148, 249, 148);
        drawText(graphics, texts[18], 142, 158, 2, 1, 0);
        drawText(graphics, "" + stats[3], 234, 158, 2, 4, 0);
        drawText(graphics, texts[19], 142, 171, 2, 1, 0);
        // Each pair is stored total first, then part, and shown as part/total.
        byte firstTotal = stats[4];
        byte firstPart = stats[5];
        drawText(graphics, firstPart + "/" + firstTotal, 234, 171, 2, 4, 0);
        graphics.setColor(5257064);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawLine(142, 189, 249, 189);
        drawText(graphics, texts[20], 142, 199, 2, 1, 0);
        byte secondTotal = stats[6];
        byte secondPart = stats[7];
        drawText(graphics, "" + secondPart + "/" + secondTotal, 234, 199, 2, 4, 0);
        drawText(graphics, texts[21], 142, 212, 2, 1, 0);
        drawText(graphics, "" + stats[8], 234, 212, 2, 4, 0);
        drawText(graphics, texts[22], 142, 225, 2, 1, 0);
        drawText(graphics, stats[9] + "/" + stats[10], 234, 225, 2, 4, 0);
        drawText(graphics, texts[23], 142, 238, 2, 1, 0);
        drawText(graphics, "" + stats[11], 234, 238, 2, 4, 0);
        graphics.setColor(5257064);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawLine(142, 256, 249, 256);
        drawText(graphics, texts[24], 142, 266, 2, 1, 0);
        drawText(graphics, stats[12] + "/" + stats[13], 234, 266, 2, 4, 0);
    }

    // Draw squad list with the selected player's key stats.
    public static void drawSquadList() {
        // The static part, including the list, is drawn only on a full redraw; the stat column for
        // the selected row is drawn on every call.
        int lineY = 77;
        int statY = 60;
        if (fullRedraw) {
            GameFlow.drawFrame(-2, 43, 244, 247);
            GameFlow.drawBox(136, 43, 136, 287);
            SpriteSheet.hud.sprite.drawModule(graphics, 65, 0, 0, 33, 0, 0);
            if (teamLogos[0] != null) {
                // Outside game mode 0, with subMode other than 0 or 1, the logo id goes through
                // teamMap.
                drawLogo(graphics, gameMode != 0 && subMode != 0 && subMode != 1 ? (int) teamMap[selectedTeams[0]] : selectedTeams[0], 13, 37);
            } else {
                drawTeamBadge(0, 13, 37);
            }

            drawText(graphics, teamTitles[0], 41, 40, 1, 1, 0);
            int rows = 9;
            if (selectedTeams[0] == -1) {
                rows = squadSizes[0];
            }

            for (int row = scrollTop; row < scrollTop + rows; row++) {
                graphics.setClip(0, 0, 240, 320);
                // Bench rows and sent-off starters are shaded.
                if (row > 10 || Player.home.members[row].sentOff == 1) {
                    graphics.setColor(2171169);
                    graphics.fillRect(0, lineY - 5, 136, 17);
                }

                if (row == cursor) {
                    SpriteSheet.hud.sprite.drawModule(graphics, 77, 0, -2, lineY - 5, 0, 0);
                }

                // Once a substitution is committed, a lineup entry is offset by squadSize, because
                // resetSubstitutes stores squadSize + slot. The modulo recovers the player index:
                // 30 with a squad of 18 gives 12. Team 0's records start at offset 0.
                int playerIndex = lineup[0][row] % squadSizes[0];
                String positionName = "";
                int position = 0;
                if (row >= 11 || selectedTeams[0] == -1) {
                    for (int bit = 0; bit < 4; bit++) {
                        if ((playerStats[0 + playerIndex * 35 + 34] & 7) == 0 && bit == 0) {
                            positionName = texts[567];
                            position = 0;
                            break;
                        }

                        if ((playerStats[0 + playerIndex * 35 + 34] & 1 << bit - 1) != 0) {
                            positionName = texts[bit + 567];
                            position = bit;
                            break;
                        }
                    }
                } else {
                    positionName = texts[567 + Player.teams[0].members[row].position];
                    position = Player.teams[0].members[row].position;
                }

                drawBar(7, lineY + 1, position);
                drawText(graphics, positionName, 13, lineY + 1, 2, 1, 2);
                int traits = 0;

                // Trait bits in byte 32 are counted and capped at three; one, two and three traits
                // show modules 55, 54 and 53.
                for (int bit = 0; bit < 8; ++bit) {
                    if ((playerStats[0 + lineup[0][row] % squadSizes[0] * 35 + 32] & 1 << bit) != 0) {
                        ++traits;
                    }
                }

                if (traits > 3) {
                    traits = 3;
                }

                if (traits != 0) {
                    SpriteSheet.hud.sprite.drawModule(graphics, 55 - (traits - 1), 0, 105, lineY - 2, 0, 0);
                }

                // A cursor-row name wider than 55 pixels is drawn clipped to x 33 to 92 and moves
                // 2 pixels left each frame. When its right end passes x 36, it restarts at the
                // right clip edge. Other names are clipped to x 29 to 89 and do not move.
                if (row == cursor && (!swapSelecting || matchRunning || subMode != -1) && Commands.textWidth(playerNames[0][playerIndex], 2) > 55) {
                    clipLeft = 33;
                    clipRight = 92;
                    clipText = true;
                    scrollTextWidth = drawText(graphics, playerNames[0][playerIndex], scrollTextX, lineY + 1, 2, 1, 0);
                    scrollTextX -= 2;
                    clipText = false;
                    if (scrollTextX + scrollTextWidth < 36) {
                        scrollTextX = clipRight;
                    }
                } else {
                    clipLeft = 29;
                    clipRight = 89;
                    clipText = true;
                    drawText(graphics, playerNames[0][playerIndex], 32, lineY + 1, 2, 1, 0);
                    clipText = false;
                }

                // The shared text buffer is emptied after each row.
                textBuffer.delete(0, textBuffer.length());
                lineY += 22;
            }

            drawDecoration(63, 170, 101, 0);
        }

        drawText(graphics, texts[512], 190, 40, 1, 2, 0);
        // With no cursor, the stats of the last cursor row stay on show.
        int selected = cursor == -1 ? lastCursor : cursor;
        int base = 0 + lineup[0][selected] % squadSizes[0] * 35;
        // statOrder holds 1-based stat numbers: stat s is read at record offset s - 1 and labelled
        // with string 479 + s.
        for (int index = 0; index < statOrder.length; index++) {
            byte stat = statOrder[index];
            if (selected != -1) {
                drawText(graphics, texts[stat + 479], 143, statY, 2, 1, 0);
                drawText(graphics, "" + playerStats[base + stat - 1], 221, statY, 2, 1, getRatingTierAt(base + stat - 1));
            }
            statY += 12;
        }

        statY += 12;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3482694);
        graphics.drawRect(139, statY - 8, 115, 0);
        // Below a divider, each set trait bit of byte 32 adds one line showing string 572 + bit.
        for (int bit = 0; bit < 8; bit++) {
            if ((playerStats[base + 32] & 1 << bit) != 0) {
                drawText(graphics, texts[bit + 572], 143, statY, 2, 1, 0);
                statY += 12;
            }
        }
    }

    /**
     * Only y is used: the bar always spans x 25 to 215 and is 19 pixels high.
     */
    protected static void drawHighlightBar(int x, int y, int width, int height) {
        graphics.setColor(731736);
        graphics.fillRect(25, y, 190, 19);
    }

    /**
     * Returns true when byte 31 of the member's record equals 3. The record is found from
     * member.slot reduced by the squad size, without the lineup mapping that getStatusByte uses.
     */
    public static boolean hasMaxStatus(PlayerEntity member) {
        int teamIndex = member.team.teamIndex;
        int slot;
        int playerIndex = (slot = member.slot) % squadSizes[teamIndex];
        if (playerStats[teamIndex * 1050 + playerIndex * 35 + 31] == 3) {
            return true;
        }
        return false;
    }

    /**
     * Returns byte 30 of the record that the member's lineup slot points to, inside the member's
     * own 1050-byte team block.
     */
    public static byte getStatusByte(PlayerEntity member) {
        int teamIndex = member.team.teamIndex;
        int playerIndex = lineup[teamIndex][member.slot] % squadSizes[teamIndex];
        return playerStats[teamIndex * 1050 + playerIndex * 35 + 30];
    }

    /**
     * Skipped unless overlayMode is 0. A 12 by 12 black square is drawn 48 pixels above baseY,
     * centred on centerX. The icon strip is then drawn 36 pixels higher so that its fourth
     * 12-pixel cell falls inside the clip.
     */
    public static void drawStatusIcon(int centerX, int baseY) {
        if (Player.overlayMode == 0) {
            int top = baseY - 48;
            centerX -= 6;
            graphics.setClip(centerX, top, 12, 12);
            graphics.setColor(0);
            graphics.fillRect(centerX, top, 12, 12);
            graphics.drawImage(statusIcons, centerX, top - 36, 20);
        }
    }

    // Draw lineup screen with fitness bars and status icons.
    public static void drawLineup() {
        // As in drawSquadList, the list and pitch are drawn only on a full redraw, while the page
        // title and the cursor row's role marker are redrawn on every call.
        int lineY = 77;
        if (fullRedraw) {
            GameFlow.drawFrame(-3, 43, 247, 247);
            GameFlow.drawBox(136, 43, 136, 287);
            SpriteSheet.hud.sprite.drawModule(graphics, 65, 0, 0, 30, 0, 0);
            // With subMode 0 and no selected team, logo 205 is drawn. Otherwise the logo id goes
            // through teamMap in the same cases as drawSquadList, except that game mode 7 with an
            // empty custom name uses the raw id.
            if (subMode == 0 && selectedTeams[0] == -1) {
                drawLogo(graphics, 205, 9, 34);
            } else if (teamLogos[0] != null) {
                drawLogo(graphics, gameMode != 0 && subMode != 0 && subMode != 1 && (gameMode != 7 || !customTeamName.equals("")) ? (int) teamMap[selectedTeams[0]] : selectedTeams[0], 9, 34);
            } else {
                drawTeamBadge(0, 9, 34);
            }

            drawText(graphics, teamTitles[0], 34, 37, 1, 1, 0);
            graphics.setColor(15132394);
            int rows = 9;
            if (selectedTeams[0] == -1) {
                rows = squadSizes[0];
            }

            for (int row = scrollTop; row < scrollTop + rows; row++) {
                graphics.setClip(0, 0, 240, 320);
                if (row > 10) {
                    graphics.setColor(2695209);
                    graphics.fillRect(0, lineY - 4, 136, 21);
                    // A bench slot whose entry is above squadSize was used by a committed
                    // substitution and gets module 81, the same as a sent-off starter.
                    if (lineup[0][row] > squadSizes[0]) {
                        SpriteSheet.hud.sprite.drawModule(graphics, 81, 0, -2, lineY - 4, 0, 0);
                    }
                } else if (Player.home.members[row].sentOff == 1) {
                    SpriteSheet.hud.sprite.drawModule(graphics, 81, 0, -2, lineY - 4, 0, 0);
                }

                // Screens 51 and 302 mark the swap source with module 80 and otherwise the cursor;
                // screen 301 marks only the cursor, and other screens mark nothing.
                if (screenId != 51 && screenId != 302) {
                    if (screenId == 301 && row == cursor) {
                        SpriteSheet.hud.sprite.drawModule(graphics, 77, 0, -2, lineY - 4, 0, 0);
                    }
                } else {
                    int module = 0;
                    if (row == swapSource) {
                        module = 80;
                    } else if (row == cursor && (!swapSelecting || matchRunning || screenId == 302)) {
                        module = 77;
                    }
                    if (module != 0) {
                        SpriteSheet.hud.sprite.drawModule(graphics, module, 0, -2, lineY - 4, 0, 0);
                    }
                }

                int playerIndex = lineup[0][row] % squadSizes[0];
                String positionName = "";
                int position = 0;
                if (row >= 11 || selectedTeams[0] == -1) {
                    for (int bit = 0; bit < 4; bit++) {
                        if ((playerStats[0 + playerIndex * 35 + 34] & 7) == 0 && bit == 0) {
                            positionName = texts[567];
                            position = 0;
                            break;
                        }

                        if ((playerStats[0 + playerIndex * 35 + 34] & 1 << bit - 1) != 0) {
                            positionName = texts[bit + 567];
                            position = bit;
                            break;
                        }
                    }
                } else {
                    positionName = texts[567 + Player.teams[0].members[row].position];
                    position = Player.teams[0].members[row].position;
                }

                drawBar(7, lineY + 1, position);
                drawText(graphics, positionName, 12, lineY + 1, 2, 1, 2);
                int traits = 0;

                for (int bit = 0; bit < 8; ++bit) {
                    if ((playerStats[0 + lineup[0][row] % squadSizes[0] * 35 + 32] & 1 << bit) != 0) {
                        ++traits;
                    }
                }

                if (traits > 3) {
                    traits = 3;
                }

                if (traits != 0) {
                    SpriteSheet.hud.sprite.drawModule(graphics, 55 - (traits - 1), 0, 103, lineY - 1, 0, 0);
                }

                if (row == cursor && (!swapSelecting || matchRunning || subMode != -1) && Commands.textWidth(playerNames[0][playerIndex], 2) > 55) {
                    clipLeft = 33;
                    clipRight = 92;
                    clipText = true;
                    scrollTextWidth = drawText(graphics, playerNames[0][playerIndex], scrollTextX, lineY + 1, 2, 1, 0);
                    scrollTextX -= 2;
                    clipText = false;
                    if (scrollTextX + scrollTextWidth < 36) {
                        scrollTextX = clipRight;
                    }
                } else {
                    clipLeft = 29;
                    clipRight = 89;
                    clipText = true;
                    drawText(graphics, playerNames[0][playerIndex], 32, lineY + 1, 2, 1, 0);
                    clipText = false;
                }

                textBuffer.delete(0, textBuffer.length());
                int fitness;
                // Fitness is 99 minus the fatigue held for the player's slot, capped at 99 and
                // shown as 0 below 10. Example: fatigue 30 gives 69.
                if ((fitness = 99 - Player.home.fatigue[Player.home.slotMap[lineup[0][row] % squadSizes[0]]]) > 99) {
                    fitness = 99;
                }

                if (fitness < 10) {
                    fitness = 0;
                }

                drawStatBar(128, lineY - 1, fitness);
                // The icon row sits one pixel higher, and lineY is restored afterwards.
                lineY--;
                graphics.setClip(116, lineY + 1, 10, 10);
                // statusIcons is a vertical strip of 12-pixel cells, and a cell is chosen by
                // drawing the strip shifted up. A starter with one card shows cell 4, and one with
                // two or more shows cell 5. An unavailable player shows cell 5. Otherwise status
                // byte 31 picks cell 0, 1 or 2, and any other value picks cell 3.
                byte status = playerStats[0 + playerIndex * 35 + 31];
                Player home = Player.home;
                if (row < 11 && lineup[0][row] < 11 && home.members[row].cards > 0) {
                    graphics.drawImage(statusIcons, 115, lineY - 12 * (home.members[row].cards > 1 ? 5 : 4), 20);
                } else if (home.unavailable[row]) {
                    graphics.drawImage(statusIcons, 115, lineY - 60, 20);
                } else if (status == 0) {
                    graphics.drawImage(statusIcons, 115, lineY, 20);
                } else if (status == 1) {
                    graphics.drawImage(statusIcons, 115, lineY - 12, 20);
                } else if (status == 2) {
                    graphics.drawImage(statusIcons, 115, lineY - 24, 20);
                } else {
                    graphics.drawImage(statusIcons, 115, lineY - 36, 20);
                }

                lineY++;
                lineY += 22;
            }

            drawDecoration(68, 170, 103, 0);
            // After the list, the camera rectangle is set and module 16 is drawn before the role
            // markers below.
            GameFlow.setCameraRect(165, 210, 55, 70, false);
            SpriteSheet.hud.sprite.drawModule(graphics, 16, 0, 145, 224, 0, 0);
        }

        drawDecoration(190, 36, 35, 7);
        drawText(graphics, texts[512 + statsPage], 190, 37, 1, 2, 0);
        if (fullRedraw) {
            drawPlayerStats();
        }

        // Role markers for the eleven starters are all drawn on a full redraw, otherwise only the
        // cursor's. Position 1 players are placed two tiles further along x, and sent-off players
        // get no marker. The cursor's marker is highlighted unless a swap is being picked outside
        // screens 301 and 302.
        for (int slot = 0; slot < 11; ++slot) {
            if (fullRedraw || slot == cursor) {
                Player home;
                PlayerEntity member;
                int position;
                if ((position = (member = (home = Player.home).members[slot]).position) == 1) {
                    GameFlow.setCameraFromTile(member.tileX + 2, member.tileY, false);
                } else {
                    GameFlow.setCameraFromTile(member.tileX, member.tileY, false);
                }

                if (home.members[slot].sentOff == 0) {
                    drawRoleMarker(markerX - 12, markerY + 7, position, slot == cursor && (!swapSelecting || screenId == 301 || screenId == 302));
                }
            }
        }
    }

    // Draw position color bar.
    public static void drawBar(int x, int y, int position) {
        int color = roleColors[position];
        graphics.setColor(color);
        graphics.fillRect(x, y, 2, 8);
    }

    // Draw fitness bar.
    private static void drawStatBar(int x, int y, int value) {
        // x is ignored and the bar is fixed at 128. value / 20 picks a tier from 0 to 4 and its
        // colour, then the top of the fill is covered with barColors[1], leaving heights[tier]
        // pixels. Example: 65 gives tier 3, colour barColors[4] and 7 pixels; 99 gives all 10.
        // value must stay below 100, as heights has five entries; drawLineup caps fitness at 99.
        graphics.setColor(barColors[0]);
        graphics.fillRect(128, y, 5, 12);
        int[] heights = new int[]{0, 2, 5, 7, 10};
        int tier = value / 20;
        graphics.setColor(barColors[tier + 1]);
        graphics.fillRect(129, y + 1, 3, 10);
        graphics.setColor(barColors[1]);
        graphics.fillRect(129, y + 1, 3, 10 - heights[tier]);
    }

    // Draw player stats panel for the current stats page.
    protected static void drawPlayerStats() {
        // Page 1 lists traits, page 2 shows nationality, positions and a position map, and any
        // other page shows 14 stats. The player shown is the one in the cursor's lineup entry.
        int lineY = 57;
        int base = 0 + lineup[0][cursor] % squadSizes[0] * 35;
        if (statsPage != 1) {
            if (statsPage == 2) {
                byte nationality = playerStats[base + 29];
                // Language 2 puts spaces around the colon.
                drawText(graphics, texts[512] + (language == 2 ? " : " : ":"), 140, 65, 2, 1, 0);
                drawText(graphics, texts[nationality + 413], 226, 77, 2, 4, 0);
                String positions = "";

                // Positions are joined with spaces: position 0 when the low three bits of byte 34
                // are clear, otherwise one name for each bit that passes the test.
                for (int bit = 0; bit < 4; ++bit) {
                    if ((playerStats[base + 34] & 7) == 0 && bit == 0) {
                        positions = positions + texts[567];
                    } else if ((playerStats[base + 34] & 1 << bit - 1) != 0) {
                        if (positions.length() != 0) {
                            positions = positions + ' ';
                        }

                        positions = positions + texts[bit + 567];
                    }
                }

                drawText(graphics, texts[566] + (language == 2 ? " : " : ":"), 140, 101, 2, 1, 0);
                drawText(graphics, positions, 193, 113, 2, 4, 0);
                GameFlow.drawHandles(192, 180, 23);
                // While a swap is being picked, the source player's map is drawn first in one
                // colour and the current player's map in a second colour. Without a swap, the
                // current map uses the first colour.
                if (swapSource != -1) {
                    int sourceBase = 0 + swapSource * 35;
                    drawPositionMap(192, 180, 2, playerStats, sourceBase, 2, 197631);
                }

                drawPositionMap(192, 180, 2, playerStats, base, 1, swapSource != -1 ? 14745636 : 197631);
                return;
            }

            // When there is a swap source, compareBase points at its record, so its values appear
            // in a second column for comparison, except on screen 301.
            int compareBase = base;
            if (swapSource != -1) {
                compareBase = 0 + lineup[0][swapSource] % squadSizes[0] * 35;
            }

            // A record whose low three bits of byte 34 are clear counts as position 0, and for
            // such a record stat 0 shows byte 21 instead. The label switches to string 479 only
            // when both compared records are position 0; otherwise it is string 480 + index.
            int ownIsKeeper = (playerStats[base + 34] & 7) == 0 ? 1 : 0;
            int otherIsKeeper = (playerStats[compareBase + 34] & 7) == 0 ? 1 : 0;
            Commands.setTextAlign(2);
            Commands.setTextStyle(1);

            for (int stat = 0; stat < 14; ++stat) {
                int index = stat;
                if (stat == -1) {
                    return;
                }

                if (swapSource != -1 && screenId != 301) {
                    byte otherValue = playerStats[compareBase + index];
                    if (otherIsKeeper != 0 && index == 0) {
                        otherValue = playerStats[compareBase + 21];
                    }

                    drawSmallText(graphics, "" + otherValue, 203, lineY, getRatingTier(otherValue));
                }

                byte value = playerStats[base + index];
                if (ownIsKeeper != 0 && index == 0) {
                    value = playerStats[base + 21];
                }

                drawSmallText(graphics, "" + value, 219, lineY, getRatingTier(value));
                String label = texts[index + 479 + 1];
                if (ownIsKeeper != 0 && otherIsKeeper != 0 && stat == 0) {
                    label = texts[479];
                }

                drawSmallText(graphics, label, 144, lineY, 0);
                lineY += 12;
            }
            return;
        }

        // Page 1 shows a heading, then one line for each set trait bit in byte 32.
        drawText(graphics, texts[511], 140, 57, 2, 1, 0);
        lineY += 20;

        for (int bit = 0; bit < 8; ++bit) {
            if ((playerStats[base + 32] & 1 << bit) != 0) {
                drawText(graphics, texts[bit + 572], 140, lineY, 2, 1, 0);
                lineY += 12;
            }
        }
    }

    // Swap two players between positions.
    static void swapPlayers(int team, int first, int second) {
        // Exchanges two players of one team everywhere they are stored: their 35-byte records,
        // their names, their values in subMode 1, the member objects, the squad order, fatigue,
        // the slot map and availability. first and second are indices inside the team's block.
        int firstBase = team * 1050 + first * 35;
        int secondBase = team * 1050 + second * 35;

        for (int index = 0; index < 35; ++index) {
            byte swap = playerStats[firstBase + index];
            playerStats[firstBase + index] = playerStats[secondBase + index];
            playerStats[secondBase + index] = swap;
        }

        String name = playerNames[team][first];
        playerNames[team][first] = playerNames[team][second];
        playerNames[team][second] = name;

        if (subMode == 1) {
            int value = playerValues[first];
            playerValues[first] = playerValues[second];
            playerValues[second] = value;
        }

        // When both first and second are starters, the member objects trade slots and slot
        // numbers, and MatchLogic swaps their states.
        if (first < 11) {
            PlayerEntity firstPlayer = Player.teams[team].members[first];
            if (second < 11) {
                PlayerEntity secondPlayer = Player.teams[team].members[second];
                tempPlayer = new PlayerEntity();
                tempPlayer = secondPlayer;
                Player.teams[team].members[second] = firstPlayer;
                Player.teams[team].members[first] = tempPlayer;
                Player.teams[team].members[second].slot = second;
                Player.teams[team].members[first].slot = first;
                MatchLogic.swapStates(firstPlayer, secondPlayer);
                // The new member 0 becomes the keeper, taking that animation data and sprite slot
                // 1, while the member moved to second switches to sprite slot 0.
                if (first == 0) {
                    Player.teams[team].keeper = Player.teams[team].members[0];
                    Player.teams[team].keeper.animState = 12 + 2;
                    Player.teams[team].keeper.animData = PlayerEntity.keeperAnim;
                    Player.teams[team].members[first].spriteId = 1;
                    Player.teams[team].members[first].sprite = Effects.sprites[1];
                    Player.teams[team].members[second].spriteId = 0;
                    Player.teams[team].members[second].sprite = Effects.sprites[0];
                }

                // During a match, the two positions are also exchanged in squadOrder, so both must
                // be present there.
                if (matchRunning) {
                    byte firstIndex = -1;
                    byte secondIndex = -1;

                    for (byte index = 0; index < squadSizes[team]; index++) {
                        if (squadOrder[team][index] == first) {
                            firstIndex = index;
                        }

                        if (squadOrder[team][index] == second) {
                            secondIndex = index;
                        }
                    }

                    byte swap = squadOrder[team][firstIndex];
                    squadOrder[team][firstIndex] = squadOrder[team][secondIndex];
                    squadOrder[team][secondIndex] = swap;
                }
            } else {
                byte firstIndex = -1;
                byte secondIndex = -1;
                // When a starter is swapped with a bench index, outside state 2 or during a match,
                // squadOrder is swapped and the starter's cards are cleared.
                if (state != 2 || matchRunning) {
                    for (byte index = 0; index < squadSizes[team]; index++) {
                        if (squadOrder[team][index] == first) {
                            firstIndex = index;
                        }

                        if (squadOrder[team][index] == second) {
                            secondIndex = index;
                        }
                    }

                    byte swap = squadOrder[team][firstIndex];
                    squadOrder[team][firstIndex] = squadOrder[team][secondIndex];
                    squadOrder[team][secondIndex] = swap;
                    firstPlayer.cards = 0;
                    // Once a substitution has been used, the member in the starter slot takes the
                    // stats of a stored bench row, a fresh state and a random stamina. With at
                    // most one sub used, the row is team * 3 + 2 - subsLeft, so subsLeft 2 gives
                    // team * 3. With more used, it is subsBase + team * 3 + 3 - subsAllowed.
                    if (subsLeft[team] < 3) {
                        int used;
                        int statsIndex;
                        if ((used = subsAllowed[team] - subsLeft[team]) > 1) {
                            statsIndex = 3 - subsAllowed[team] + subsBase + team * 3;
                        } else {
                            statsIndex = 3 - subsLeft[team] + team * 3 - 1;
                        }

                        firstPlayer.copyStats(benchStats[statsIndex]);
                        firstPlayer.resetState();
                        firstPlayer.stamina = Menu.randomStamina();
                    }
                }
            }

            // In game mode 7, if the player id at index second of the selected team equals the
            // star's id, starSlot moves to first and starPlayer is set. Otherwise, if team 0's
            // star was at first, starSlot moves to second and starPlayer is cleared.
            if (gameMode == 7 && Commands.getPlayerId(teamMap[selectedTeams[0]], second) == starPlayerId) {
                PlayerEntity.starSlot = first;
                PlayerEntity.starPlayer = Player.home.members[PlayerEntity.starSlot];
            } else if (gameMode == 7 && team == 0 && PlayerEntity.starSlot == first) {
                PlayerEntity.starSlot = second;
                PlayerEntity.starPlayer = null;
            }
        }

        // The fatigue array itself does not change; each starter slot takes the value stored for
        // the other index.
        if (first < 11) {
            PlayerEntity member;
            (member = Player.teams[team].members[first]).setFatigue(Player.teams[team].fatigue[second]);
        }

        if (second < 11) {
            PlayerEntity member;
            (member = Player.teams[team].members[second]).setFatigue(Player.teams[team].fatigue[first]);
        }

        // The slot map always swaps, but the availability flags swap only outside a match.
        int slotValue = Player.teams[team].slotMap[first];
        Player.teams[team].slotMap[first] = Player.teams[team].slotMap[second];
        Player.teams[team].slotMap[second] = slotValue;
        if (!matchRunning) {
            boolean flag = Player.teams[team].unavailable[first];
            Player.teams[team].unavailable[first] = Player.teams[team].unavailable[second];
            Player.teams[team].unavailable[second] = flag;
        }
    }

    // Record which team changed its lineup (2 when both did).
    private static void recordChoice(int team) {
        // changedTeam is -1 until a lineup changes, then holds that team's index; a change by the
        // other team makes it 2.
        if (changedTeam == -1) {
            changedTeam = team;
        } else {
            if (changedTeam != team) {
                changedTeam = 2;
            }
        }
    }

    // Check if roster has been modified.
    public static boolean isTeamChanged() {
        // Returns true once either team has used a substitution, meaning subsLeft is below
        // subsAllowed.
        return !(subsAllowed[0] == subsLeft[0] && subsAllowed[1] == subsLeft[1]);
    }

    // Move player between starting XI and substitutes.
    static void movePlayer(int team, int first, int second) {
        // Nothing happens for equal indices or for two bench indices. The pair is then ordered so
        // that first is always a starter.
        if (first != second && (first < 11 || second < 11)) {
            if (first > second) {
                int swap = first;
                first = second;
                second = swap;
            }

            int squadSize = squadSizes[team];
            // A bench move is refused when no subs are left, when the bench slot's entry is
            // already used (squadSize or more), when the entry is linked to a starter other than
            // first, or when first was sent off.
            if (second >= 11 && (subsLeft[team] == 0 || lineup[team][second] >= squadSize || lineup[team][second] < 11 && lineup[team][second] != first || Player.teams[team].members[first].sentOff != 0)) {
                return;
            }

            // Team 1, a running match and free swapping all go through substitution handling. Team
            // 0 before a match without free swapping swaps the records directly at the end.
            if (team == 1 || matchRunning || freeSwap) {
                // A position-0 starter may only be exchanged with a bench player whose record has
                // the low three bits of byte 34 clear. Pairing it with another starter is refused.
                int firstIsKeeper;
                if (first < 11) {
                    firstIsKeeper = Player.teams[team].members[first].position == 0 ? 1 : 0;
                } else {
                    firstIsKeeper = (playerStats[team * 1050 + Player.teams[team].slotMap[first] * 35 + 34] & 7) == 0 ? 1 : 0;
                }

                int secondNotKeeper = 1;
                if (firstIsKeeper != 0 && second >= 11) {
                    secondNotKeeper = (playerStats[team * 1050 + Player.teams[team].slotMap[second] * 35 + 34] & 7) != 0 ? 1 : 0;
                }

                if (firstIsKeeper != 0 && secondNotKeeper != 0) {
                    return;
                }

                // For two starters of team 0 in a match, the positions swap at once. The focus
                // slot follows its player, and a pending pair naming either entry is rewritten to
                // name the other entry.
                if (team != 1 && second < 11 && !freeSwap) {
                    byte firstEntry = lineup[team][first];
                    byte secondEntry = lineup[team][second];
                    if (first == Player.focusSlot) {
                        Player.focusSlot = second;
                    } else if (second == Player.focusSlot) {
                        Player.focusSlot = first;
                    }

                    for (int pair = 0; pair < 3; ++pair) {
                        if (pendingSubs[team * 6 + pair] == lineup[team][first]) {
                            pendingSubs[team * 6 + pair + 3] = lineup[team][second];
                            break;
                        }

                        if (pendingSubs[team * 6 + pair] == lineup[team][second]) {
                            pendingSubs[team * 6 + pair + 3] = lineup[team][first];
                            break;
                        }

                        if (pendingSubs[team * 6 + pair + 3] == lineup[team][first]) {
                            pendingSubs[team * 6 + pair] = lineup[team][second];
                            break;
                        }

                        if (pendingSubs[team * 6 + pair + 3] == lineup[team][second]) {
                            pendingSubs[team * 6 + pair] = lineup[team][first];
                            break;
                        }
                    }

                    swapPlayers(0, first, second);
                    // If the selected player took part, the match is in phase 6 and an overlay is
                    // open, the overlay closes.
                    if ((Player.teams[0].members[first] == Player.selectedPlayer || Player.teams[0].members[second] == Player.selectedPlayer) && SpriteSheet.matchPhase == 6 && Player.overlayMode != 0) {
                        GameFlow.closeOverlay(false);
                    }

                    // Entries of 11 and above link a starter slot to a bench slot. After the swap,
                    // these links are re-pointed so that each bench slot names the starter slot
                    // its partner now occupies.
                    if (firstEntry >= 11) {
                        lineup[team][firstEntry] = (byte)second;
                        lineup[team][second] = firstEntry;
                        lineup[team][first] = secondEntry >= 11 ? secondEntry : (byte)first;
                    }

                    if (secondEntry >= 11) {
                        lineup[team][secondEntry] = (byte)first;
                        lineup[team][first] = secondEntry;
                        lineup[team][second] = firstEntry >= 11 ? firstEntry : (byte)second;
                    }

                    Player.teams[0].members[first].refreshRole(matchRunning);
                    Player.teams[0].members[second].refreshRole(matchRunning);
                } else {
                    // Bench slots that already hold a starter or are used count toward the three
                    // allowed, and counting stops at three. With all three taken, bringing a fresh
                    // bench entry onto a starter is refused.
                    byte benchOut = 0;
                    for (int slot = 11; slot < squadSize; slot++) {
                        if (lineup[team][slot] < 11 || lineup[team][slot] >= squadSize) {
                            benchOut++;
                        }
                        if (benchOut > 2) {
                            break;
                        }
                    }

                    int remaining = 3 - benchOut;
                    if (benchOut > 2 && lineup[team][first] < 11 && lineup[team][second] >= 11) {
                        return;
                    }

                    // Team 0 cannot bring on a bench player who is marked unavailable.
                    if (team == 0 && second >= 11 && Player.home.unavailable[second]) {
                        return;
                    }

                    byte current;
                    // If first is already paired with a different bench slot, that pairing is
                    // undone first: the bench slot gets its own index back, and first takes the
                    // bench slot's entry.
                    if ((current = lineup[team][first]) >= 11 && current != second) {
                        lineup[team][first] = lineup[team][current];
                        lineup[team][current] = current;
                    }

                    // When second holds a bench entry, the move is recorded as a pending pair and
                    // the two entries swap. The pair that already names either entry is updated;
                    // otherwise pair slot benchOut is written. In all other cases the underlying
                    // records swap through swapPlayers.
                    if (lineup[team][second] >= 11 || current == second) {
                        for (int pair = 0; pair < 3 - remaining; pair++) {
                            if (pendingSubs[team * 6 + pair] == lineup[team][first]) {
                                pendingSubs[team * 6 + pair + 3] = lineup[team][second];
                                break;
                            }

                            if (pendingSubs[team * 6 + pair] == lineup[team][second]) {
                                pendingSubs[team * 6 + pair + 3] = lineup[team][first];
                                break;
                            }

                            pendingSubs[team * 6 + 3 - remaining] = lineup[team][first];
                            pendingSubs[team * 6 + 6 - remaining] = lineup[team][second];
                        }

                        if (remaining == 3) {
                            pendingSubs[team * 6 + 3 - remaining] = lineup[team][first];
                            pendingSubs[team * 6 + 6 - remaining] = lineup[team][second];
                        }

                        byte swap = lineup[team][first];
                        lineup[team][first] = lineup[team][second];
                        lineup[team][second] = swap;
                    } else {
                        swapPlayers(team, lineup[team][first], lineup[team][second]);
                    }

                    recordChoice(team);
                }
            } else {
                if (team == 0 && second >= 11 && Player.home.unavailable[second]) {
                    return;
                }

                swapPlayers(team, first, second);
            }

            if (-1 == team) {
                LineupSync.notifySwap(first, second);
            }
        }
    }

    // Commit substitutions and reset the bench order.
    public static void resetSubstitutes(int team) {
        // Turns pending pairs into committed substitutions and puts the lineup back to identity. A
        // bench slot whose entry is below 11 holds a starter index: its pair is found, the removed
        // player and madeSubs[pair + 3] are recorded, one sub is spent, and the slot is marked
        // used as squadSize + slot (for example 18 + 12 = 30).
        int squadSize = squadSizes[team];

        for (int slot = 11; slot < squadSize; ++slot) {
            if (lineup[team][slot] < 11) {
                // The exception is a starter who is the active player with action 2: that pending
                // pair, the one at 3 - subsLeft, is dropped instead, and both entries are
                // restored.
                if (Player.activePlayer == null || Player.activePlayer.action != 2 || team != Player.activePlayer.team.teamIndex || Player.activePlayer.slot != lineup[team][slot]) {
                    int pair = 0;

                    for (int index = 0; index < 3; ++index) {
                        byte outgoing = pendingSubs[team * 6 + index];
                        byte incoming = pendingSubs[team * 6 + index + 3];
                        if (outgoing == lineup[team][slot] || incoming == lineup[team][slot]) {
                            pair = index;
                            break;
                        }
                    }

                    removedPlayers[team * 3 + pair] = lineup[team][slot];
                    madeSubs[team * 6 + pair + 3] = lineup[team][slot];
                    --subsLeft[team];
                    lineup[team][slot] = (byte)(squadSize + slot);
                    continue;
                }

                byte outgoing = pendingSubs[team * 6 + 3 - subsLeft[team]];
                byte incoming = pendingSubs[team * 6 + 6 - subsLeft[team]];
                pendingSubs[team * 6 + 3 - subsLeft[team]] = -1;
                pendingSubs[team * 6 + 6 - subsLeft[team]] = -1;
                lineup[team][incoming] = incoming;
                lineup[team][outgoing] = outgoing;
            } else if (lineup[team][slot] < squadSize) {
                lineup[team][slot] = (byte)slot;
            }
        }

        // A starter slot holding a bench index records that player in the first half of its pair
        // in madeSubs. Every starter slot then returns to identity, and all pending pairs are
        // cleared.
        for (int slot = 0; slot < 11; ++slot) {
            if (lineup[team][slot] > 10) {
                int pair = 0;

                for (int index = 0; index < 3; ++index) {
                    byte outgoing = pendingSubs[team * 6 + index];
                    byte incoming = pendingSubs[team * 6 + index + 3];
                    if (outgoing == lineup[team][slot] || incoming == lineup[team][slot]) {
                        pair = index;
                        break;
                    }
                }

                madeSubs[team * 6 + pair] = lineup[team][slot];
            }

            lineup[team][slot] = (byte)slot;
        }

        for (int index = 0; index < 3; ++index) {
            pendingSubs[team * 6 + index] = pendingSubs[team * 6 + index + 3] = -1;
        }
    }

    // Draw the scrolling fixture list.
    public static void drawRoster() {
        // Draws the current round's fixture list, scrolling up one pixel per call and restarting
        // from the bottom.
        graphics.setClip(0, 0, 240, 320);
        GameFlow.drawFrame(21, 70, 197, 155);
        SpriteSheet.hud.sprite.drawModule(graphics, 92, 0, 21, 55, 0, 0);
        String title;
        // In game mode 1, the title is the group heading until the groups are done, then round
        // name 552 + roundIndex - offset. offset is 4 on screen 115, which also shows scores,
        // except in the second leg of competition 3; otherwise it is 3.
        if (gameMode == 1) {
            int offset;
            if (screenId == 115 && (competition != 3 || !secondLeg)) {
                offset = 4;
            } else {
                offset = 3;
            }
            if (!groupsDone) {
                title = texts[551];
            } else {
                title = texts[552 + roundIndex - offset];
            }
        } else {
            title = texts[65];
        }

        drawText(graphics, title, 120, 59, 2, 2, 0);
        // Each fixture takes four bytes: two team ids and their two scores. Counting stops at
        // teamCount / 2 fixtures or at a first team of -1.
        fixtureCount = 0;

        while (fixtureCount < teamCount >> 1 && fixtures[fixtureCount << 2] != -1) {
            ++fixtureCount;
        }

        rowY = scrollY;

        for (int match = 0; match < fixtureCount; ++match) {
            // During group play in mode 1, every second fixture is preceded by a 32-pixel gap
            // holding the group heading and a letter: fixtures 0 and 1 are group A, and 2 and 3
            // are group B.
            if (match % 2 == 0 && !groupsDone && gameMode == 1) {
                if ((rowY += 32) > 80 + lineHeights[2] && rowY < 199 - lineHeights[2]) {
                    drawText(graphics, texts[550] + " " + (char)(65 + (match >> 1)), 34, rowY + 3, 2, 1, 0);
                }

                rowY += 4;
            }

            // Each fixture row takes 23 pixels and is drawn only between y 92 and 199.
            if ((rowY += 23) > 92 && rowY < 199) {
                int side = 0;
                // In competition 3, side picks which team appears on the left (0 or 1), and the
                // scores are read in the same order.
                if (competition == 3) {
                    if (screenId == 115) {
                        side = secondLeg && roundIndex >= 3 || roundIndex == 1 && !secondLeg || roundIndex == 2 || roundIndex == 7 ? 0 : 1;
                    } else {
                        side = secondLeg && roundIndex < 6 ? 1 : 0;
                    }
                }

                // The selected team's logo blinks, showing for 5 of every 10 frames.
                if (fixtures[(match << 2) + side] != selectedTeams[0] || frameCount % 10 < 5) {
                    drawLogo(graphics, teamMap[fixtures[(match << 2) + side]], 34, rowY);
                    Commands.drawLogoFrame(graphics, 34, rowY);
                }

                drawText(graphics, teamNames[teamMap[fixtures[(match << 2) + side]]], 60, rowY + 3, 2, 1, 0);
                if (fixtures[(match << 2) + (1 - side)] != selectedTeams[0] || frameCount % 10 < 5) {
                    drawLogo(graphics, teamMap[fixtures[(match << 2) + (1 - side)]], 185, rowY);
                    Commands.drawLogoFrame(graphics, 185, rowY);
                }

                drawText(graphics, teamNames[teamMap[fixtures[(match << 2) + (1 - side)]]], 180, rowY + 3, 2, 4, 0);
                if (screenId == 115) {
                    drawText(graphics, "" + fixtures[(match << 2) + 2 + side] + texts[997] + fixtures[(match << 2) + 3 - side], 121, rowY + 3, 2, 2, 0);
                } else {
                    drawText(graphics, texts[998], 120, rowY + 3, 2, 2, 0);
                }
            }
        }

        // The list restarts at y 187 once its estimated height has moved above y 56. That height
        // is 26 pixels per fixture, times 3/2 with group headings or 1 without. Example: 8
        // fixtures with headings give 8 * 3 * 26 / 2 = 312, so the reset comes when scrollY falls
        // below -256.
        if (--scrollY + fixtureCount * (!groupsDone && gameMode == 1 ? 3 : 2) * 26 / 2 < 56) {
            scrollY = 187;
        }
    }

    // Draw the scrolling knockout fixture list.
    public static void drawRosterPage() {
        // Variant of drawRoster with a title only in game mode 4. pendingLogo carries a team whose
        // fixture partner maps to -1.
        short pendingLogo = -1;
        graphics.setClip(0, 0, 240, 320);
        GameFlow.drawFrame(21, 70, 197, 155);
        if (gameMode == 4) {
            int offset;
            if (screenId == 115 && (competition != 3 || !secondLeg)) {
                offset = 4;
            } else {
                offset = 3;
            }
            if (!groupsDone) {
                drawTitle(4, 64, texts[551], 1, 0, 2);
            } else {
                drawTitle(4, 64, texts[552 + roundIndex - 15 - offset], 1, 0, 2);
            }
        }

        // Rounds up to 14 list 28 fixtures and rounds 15 to 18 list 8; later rounds list up to 4,
        // stopping at a -1 team.
        fixtureCount = 0;
        if (roundIndex <= 14) {
            fixtureCount = 28;
        } else if (roundIndex <= 18) {
            fixtureCount = 8;
        } else {
            while (fixtureCount < 4 && fixtures[fixtureCount << 2] != -1) {
                ++fixtureCount;
            }
        }

        rowY = scrollY;

        for (int match = 0; match < fixtureCount; ++match) {
            // Group headings come every 4 fixtures up to round 14 and every 2 fixtures afterwards.
            if (match % (roundIndex > 14 ? 2 : 4) == 0 && !groupsDone && (gameMode == 1 || gameMode == 4)) {
                if ((rowY += 32) > 80 + lineHeights[2] && rowY < 199 - lineHeights[2]) {
                    drawText(graphics, texts[550] + " " + (char)(65 + (match >> (roundIndex > 14 ? 1 : 2))), 34, rowY + 3, 2, 1, 0);
                }

                rowY += 4;
            }

            if ((rowY += 23) > 92 && rowY < 199) {
                // A fixture with one unmapped side remembers the other team. Before round 15,
                // every fourth fixture shows that remembered team alone with string 956 in place
                // of the normal row.
                if (teamMap[fixtures[(match << 2) + 1]] == -1 || teamMap[fixtures[match << 2]] == -1) {
                    pendingLogo = teamMap[fixtures[(match << 2) + 1]] == -1 ? teamMap[fixtures[match << 2]] : teamMap[fixtures[(match << 2) + 1]];
                }

                if (match % 4 == 3 && pendingLogo != -1 && roundIndex < 15) {
                    if (fixtures[(match << 2) + 1] != selectedTeams[0] && fixtures[match << 2] != selectedTeams[0] || frameCount % 10 < 5) {
                        drawLogo(graphics, pendingLogo, 34, rowY);
                        Commands.drawLogoFrame(graphics, 34, rowY);
                    }

                    drawText(graphics, texts[956], 60, rowY + 3, 2, 1, 0);
                    pendingLogo = -1;
                } else {
                    if (fixtures[match << 2] != selectedTeams[0] || frameCount % 10 < 5) {
                        drawLogo(graphics, teamMap[fixtures[match << 2]], 34, rowY);
                        Commands.drawLogoFrame(graphics, 34, rowY);
                    }

                    drawText(graphics, teamNames[teamMap[fixtures[match << 2]]], 60, rowY + 3, 2, 1, 0);
                    if (fixtures[(match << 2) + 1] != selectedTeams[0] || frameCount % 10 < 5) {
                        drawLogo(graphics, teamMap[fixtures[(match << 2) + 1]], 185, rowY);
                        Commands.drawLogoFrame(graphics, 185, rowY);
                    }

                    drawText(graphics, teamNames[teamMap[fixtures[(match << 2) + 1]]], 180, rowY + 3, 2, 4, 0);
                    if (screenId == 115) {
                        drawText(graphics, "" + fixtures[(match << 2) + 2] + texts[997] + fixtures[(match << 2) + 3], 121, rowY + 3, 2, 2, 0);
                    } else {
                        drawText(graphics, texts[998], 120, rowY + 3, 2, 2, 0);
                    }
                }
            }
        }

        // The list resets to y 161 once the estimated height passes y 300 up to round 14, or y 80
        // afterwards.
        if (--scrollY + fixtureCount * (!groupsDone && gameMode == 4 ? 3 : 2) * 26 / 2 < (roundIndex > 14 ? 80 : 300)) {
            scrollY = 161;
        }
    }

    // Build the goal event text for the current score.
    public static void updateStatusText() {
        // goalEvents keeps six bytes per goal, and the latest goal is at total goals - 1, capped
        // at 99, so at least one goal must have been scored.
        int goalIndex;
        if ((goalIndex = Player.home.goals + Player.away.goals - 1) > 99) {
            goalIndex = 99;
        }

        // When bytes 0 and 2 differ, byte 2 picks the credited team and string 954 is appended
        // after the name; otherwise byte 0 picks the team. Team 0 names come from
        // GameFlow.getScorerName, and team 1 names come from playerNames, indexed by byte 1.
        if (goalEvents[goalIndex * 6] != goalEvents[goalIndex * 6 + 2]) {
            if (goalEvents[goalIndex * 6 + 2] == 0) {
                scorerTeam = 0;
                statusText = GameFlow.getScorerName(goalIndex, scorerTeam);
            } else {
                scorerTeam = 1;
                statusText = playerNames[1][goalEvents[goalIndex * 6 + 1]];
            }

            statusText = statusText + " " + texts[485 + 469];
        } else if (goalEvents[goalIndex * 6] == 0) {
            scorerTeam = 0;
            statusText = GameFlow.getScorerName(goalIndex, scorerTeam);
        } else {
            scorerTeam = 1;
            statusText = playerNames[1][goalEvents[goalIndex * 6 + 1]];
        }

        // The minute from byte 3 follows the name: languages 1 and 6 add a period, language 2 adds
        // a space and an apostrophe, and the others add an apostrophe. Example: minute 23 in
        // language 0 appends a space, 23 and an apostrophe.
        if (language != 1 && language != 6) {
            if (language == 2) {
                statusText = statusText + " " + goalEvents[goalIndex * 6 + 3] + " '";
            } else {
                statusText = statusText + " " + goalEvents[goalIndex * 6 + 3] + "'";
            }
        } else {
            statusText = statusText + " " + goalEvents[goalIndex * 6 + 3] + ".";
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so the original throwable is
        // thrown as it is. The RuntimeException return type lets callers write throw
        // sneakyThrow(t), which ends their method without needing a return.
        throw (T) thrown;
    }
}
