/*
 * Holds the game's shared state as static fields on a Canvas subclass that also implements
 * Runnable, and fills most of them in a static initializer that sizes buffers, sets counters and
 * flags, and stores fixed lookup tables. Every field is static, so all code in the program reads
 * and writes one copy, whatever the instance or thread. Java runs the field initializers and then
 * the static block in textual order, once, on first active use of the class. Any value a later
 * line derives from an earlier one therefore depends on that order.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Because the state is static rather than per instance, creating a second GameState2 does not
 * reset anything. Values change only when code assigns them or when the class is loaded again.
 */
public class GameState2 extends Canvas implements Runnable {

    /**
     * The 52 entries are a permutation of 0 to 51: each value appears exactly once, so the mapping
     * can be inverted without collisions. Being final only fixes the array reference; any class
     * can still overwrite individual elements.
     */
    public static final short[] SPRITE_ID_REMAP = new short[]{
            11, 49, 1, 4, 6, 22, 21, 23, 50, 51, 10, 7, 24, 13, 25, 26, 27, 15, 29, 18, 28, 30, 32, 31,
            0, 8, 16, 33, 34, 35, 36, 9, 19, 20, 2, 38, 37, 39, 3, 12, 42, 14, 43, 41,
            40, 17, 44, 5, 46, 47, 45, 48
    };
    /**
     * The 32 entries are not a permutation and reach values as high as 72. A result looked up here
     * can therefore exceed this table's own length and must not be used to index it again.
     */
    public static final short[] SPRITE_ANIM_REMAP = new short[]{
            67, 52, 55, 10, 51, 68, 39, 15, 2, 53, 72, 32, 0, 37, 4, 64,
            5, 14, 38, 69, 7, 50, 47, 27, 54, 44, 62, 6, 12, 11, 58, 59
    };
    public static int[] quadBuffer = new int[4];
    public static boolean switchPending = false;
    private static byte[] hintBytes = {4, 120, 124, 124};
    public static boolean exitRequested3 = false;
    public static int nextScreen = 101;
    public static int scrollOffset2 = 0;
    /**
     * Both arrays start with seven null slots. MIDP's Graphics.drawImage throws
     * NullPointerException for a null image, so each slot must be loaded before it is drawn.
     */
    public static Image[] effectImages = new Image[7];
    public static Image[] hudImages = new Image[7];
    public static int blinkState = 0;
    public static int savedScrollOffset = 0;
    public static boolean showCursor = true;
    public static boolean flashOn = false;
    public static int lastScreen = 101;
    static int exitCode = -1;
    public static byte[] slotBytes = new byte[15];
    static final byte[] stepTable = {1, 3, 4, 5, 6, 8, 9, 11, 12};
    public static int pendingCount = 0;
    public static int moveCount = 0;

    public static final int[] colorTable = {16772608, 4052227, 685011, 16714244};
    public static final int[] colorTable2 = {1649895, 0, 16714244, 16715520, 16776704, 4052227};
    public static int hoverIndex = 0;

    public static boolean paused = false;
    public static int columnCount = 0;
    public static int levelIndex = 0;
    public static boolean menuOpen = false;
    public static int dirtyFlags = 0;
    public static int scoreValue = -1;
    public static int[] levelSizes = {-1, -1};
    public static int outcome = -1;
    public static boolean debugOn = false;
    public static byte[] slotCounts = {3, 3};
    public static byte[] itemLimits = {3, 3};
    public static byte[] spareBytes = new byte[6];

    /**
     * This object is built while GameState2 itself is initializing. If Player's constructor reads
     * GameState2 fields declared below this line, it sees their defaults (0, false or null) rather
     * than their initial values.
     */
    public static Player player = new Player();
    /**
     * Allocating only the outer array leaves both rows null. A row must be assigned before it is
     * indexed, or a NullPointerException follows. The same holds for cardSlots, cardTypes,
     * cardFaces and cardData.
     */
    public static byte[][] rowTables = new byte[2][];
    public static byte[][] cardSlots = new byte[2][];
    /**
     * Unlike rowTables, both dimensions are allocated here, so all six rows exist at once and
     * every byte starts at 0.
     */
    public static byte[][] slotRecords = new byte[6][15];
    public static int queuedScreen = 0;
    public static int prevState = 0;

    public static int speedLevel = 1;
    public static int selectedSlot = 0;
    public static boolean hasMenu = false;
    public static int lastMenu = -1;

    static boolean isBusy = false;
    public static int pixelX = 13;

    public static int pixelY = -1;
    public static boolean clipEnabled = false;
    public static int maxPages = 0;

    public static int adjustValue = 320;
    public static int cursorPixel = 0;

    public static boolean canDraw = true;
    public static boolean needsRefresh2 = false;
    public static int[] lookupTable = new int[1];
    public static int sliderValue = 690;
    public static int selectedFile = 0;
    public static int anchorX = 0;
    public static int anchorY = 0;

    public static boolean wasPressed = false;
    public static int arrowPhase = 0;

    private static int tickCounter = 0;
    public static int[][] polyX = new int[3][6];
    public static int[][] polyY = new int[3][6];
    public static byte menuIndex = 0;
    public static int altPage = 128;
    public static int amount = 222;
    static int animTick = 0;
    static int animStep = 0;

    public static int pageCount = 5;
    public static final byte[] pointTable = {4, 1, 2, 3, 9, 5, 6, 7, 8, 4, 4};
    private static int pendingSelection = -1;
    public static boolean busyFlag = false;
    private static int visibleItemCount = 0;

    public static boolean introDone = false;
    public static int armedIndex = 0;
    public static int actionTicks = 0;
    public static boolean currentStage = false;
    public static int difficultyIndex = 1;

    public static int selectedSlotOffset = 0;
    public static int[] selectedIds = new int[2];

    public static int detailIndex = 0;
    public static int blinkState2 = 0;
    public static int pendingAction = -1;

    public static int sceneLimit = 6;

    public static int colorCount = 13;

    public static int maxTicks = 66;
    private static int dialogA = 3;

    private static int dialogB = 0;
    private static int dialogC = 0;

    private static int dialogD = 0;
    public static StringBuffer textBuffer = new StringBuffer();

    public static int frameCount = 0;
    public static int lastTextWidth = 0;
    public static boolean pressedFlag = false;
    static boolean confirmFlag = false;
    public static int lastStep = 0;

    public static int vibrateSetting = 1;
    public static int[] slotLimitsA = {2, 2};
    public static int[] slotLimitsB = {5, 5};
    public static int[] slotLimitsC = {5, 5};

    public static String[] labelTexts = new String[2];
    public static boolean exitRequested2 = false;
    public static boolean advanceFlag = false;
    public static int menuPhase = 0;

    public static int[] pageIndexes = {0, 0};

    public static boolean changed = false;
    private static int cursorBlink = 0;
    private static int[] dialogItems = {50, 51, 52, 53, 54, 55, 56, 57, 58};
    private static int xOffset = 30;
    public static int lineHeight = 14;
    public static int rowSpacing = 45;
    private static int panelWidth = 270;
    private static int panelHeight = 144;
    public static int textPhase = 4;
    public static int tileSize = 0;
    public static int tileSpan = 4;

    public static byte[] saveBytes = null;
    public static boolean soundOnFlag = false;

    public static boolean soundOnFlag2 = false;
    public static int savedValue;
    public static boolean upperCase = false;
    public static int tickA = 0;
    public static int tickB = 2;

    static boolean soundDirty = false;
    public static byte[][] cardTypes = new byte[4][];
    public static byte[][] cardFaces = new byte[4][];
    public static int[] slotCounts2 = new int[4];

    public static Image[] spriteImages = new Image[4];
    static byte[] hintTableA = {0, 0, 7, 0, 2, 1, 1, 1, 6, 2, 5, 2, 5, 0};
    static byte[] hintTableB = {1, 1, 1, 0, 1, 4, 5, 3, 3, 5, 3, 1};
    /**
     * These seven-entry name arrays run in parallel with spriteFrames, spriteDelays, spriteSizes
     * and spriteWidths, and match the seven slots of effectImages and hudImages. An entry added to
     * one must be added to all of them to keep the indexes aligned.
     */
    public static final String[] spriteNames = {"/1", "/4", "/6", "/1", "/4", "/1", "/1"};
    public static final String[] spriteNames2 = {"/1", "/1", "/1", "/1", "/1", "/1", "/1"};
    public static final String[] spriteNames3 = {"/1", "/1", "/1", "/1", "/1", "/1", "/1"};
    public static final String[] spriteNames4 = {"/1", "/1", "/1", "/1", "/1", "/1", "/1"};
    public static final int[] spriteFrames = {0, 0, 0, 0, 0, 0, 0};
    public static final int[] spriteDelays = {3, 3, 3, 3, 3, 3, 3};
    public static final int[] spriteSizes = {9, 9, 9, 9, 9, 9, 9};
    public static final int[] spriteWidths = {6, 6, 6, 6, 6, 6, 6};
    public static boolean inputLocked = false;
    public static int maxRows = 10;
    static byte[][] cardData = new byte[8][];
    static int bankIndex = 0;
    static int activeBank = 0;
    static int bankState = 8;
    /**
     * The four tile arrays share the length 4784, so an index valid in one is valid in all.
     * Changing one size without the others breaks that.
     */
    static byte[] tileMaskA = new byte[4784];
    private static byte[] tileMaskB = new byte[4784];
    private static short[] tileLookupA = new short[4784];
    private static short[] tileLookupB = new short[4784];
    static int bonusMode = 0;
    static int saveSlot = 2;
    static int optionA = 6;
    static boolean isSpecial = false;
    static boolean isSpecial2 = false;
    static byte[] levelBytes = {0, 0, 0, 0, 0, 0, 0};
    static int cursorStep = 0;
    static int tempSlot = 4;
    static int pendingTotal = 0;
    static int emptySlots = 0;
    /**
     * listCapacity has to stay above the arrays sized from it. Java rejects a simple-name forward
     * reference to a static field inside a static initializer.
     */
    static int listCapacity = 60;
    /**
     * This array uses the literal 60 while its neighbours use listCapacity. If listCapacity
     * changes, this line has to change with it, or the parallel card arrays will differ in length.
     */
    static short[] cardIds = new short[60];
    static short[] cardScores = new short[listCapacity];
    static short[] cardValues = new short[listCapacity];
    static short[] deckOrder = new short[listCapacity];
    static byte[] ranks = new byte[listCapacity];
    static byte[] suits = new byte[listCapacity];
    static int[] cardIndexes = new int[listCapacity];
    public static boolean isDirty2 = false;
    public static int[] pairWeights = {37, 800, 1561, 301, 2708, 631, 1068, 1290};
    public static int scrollBase = 0;
    public static int[] scoreList = new int[22];
    public static int[] moveList = new int[50];
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = true;
    public static String pendingText = null;
    public static int hudX = 10;
    public static int hudY = 197;
    public static int hudZ = 0;
    public static StringBuffer textBuffer2 = new StringBuffer();
    public static int cursorA = 0;
    public static int cursorB = 0;
    public static int cursorC = 3;
    public static long startTime = 0L;
    public static boolean pendingFlag = false;
    public static boolean readyFlag = false;
    public static int[] amounts = new int[11];
    public static boolean enabledFlag = true;
    public static boolean visibleFlag = true;
    public static final int[] stepSizes2 = {4, 4, 4, 4, 16};
    public static int modeTwo = 0;
    public static long elapsedMs = 0L;
    public static boolean activeFlag = true;
    public static boolean allowedFlag = true;
    static String labelText = null;
    private static int mapWidth = 48;
    private static int mapHeight = 36;
    private static int mapDepth = 0;
    public static int stateA;
    public static int stateB = 0;
    public static int stateC = 0;

    public static boolean repaintAll = true;
    public static int footerX = 7;
    public static int footerY = 187;
    public static boolean overlayShown = false;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int packedValue = 67584;

    static {

        // The static block starts here and runs after all field initializers above. That is why it
        // can read lineHeight (already 14) when it computes layoutWidth.
        final int[][] OLD_TYPE_REMAP = new int[][]{
                {5, 6, 0, 12, 2, 83, 103, 123, 164, 84},
                {7, 10, 54, 51, 62, 104, 124, 85, 105, 86}
        };
        int[] orderTable = {5, 6, 4, 3, 2, 0, 1, 9, 13, 21, 12, 11, 7, 8, 10};
        int[] levelSpeeds = {60, 65, 70, 75, 80, 85, 90, 95};
        int[] indexOrder = {13, 31, 18, 15, 28, 23, 8, 20, 16, 11, 24, 4, 0};

        // Positions of '0', 'A' and one past 'Z' in the font's character set
        digitZeroIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .indexOf(48);
        // In this character string 'A' sits at index 0 and the digits run 0 to 9 consecutively
        // from index 52, after 26 upper-case and 26 lower-case letters. Digit d is therefore at
        // digitZeroIndex + d. All three strings must stay identical, or the three indexes will
        // describe different glyph orders.
        upperAIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .indexOf(65);
        // 'Z' is at index 25, so this yields 26, and indexes from upperAIndex up to but not
        // including upperEndIndex cover the 26 capitals. If 'Z' were missing, indexOf would return
        // -1 and the +1 would produce 0, leaving that range empty.
        upperEndIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .indexOf(90) + 1;
        // axisStepsX and axisStepsY below are given the same length of three.
        directionSteps = new byte[]{-1, 0, 1};
        axisStepsX = new byte[3];
        axisStepsY = new byte[3];
        loopFlag = false;
        tileIndices = new short[284];
        firstFrame = true;
        frameSkipped = false;
        timerIndex = 0;
        timerStarts = new long[18];
        timerEnds = new long[18];
        // teamCount has to be assigned before the arrays sized from it. Any earlier use would see
        // the previous value, which is 0 if nothing else set it first.
        teamCount = 2;
        // teamScores, goalCounts, teamNames and similar arrays use the literal 2 instead of
        // teamCount. Changing teamCount alone would resize only teamPos, teamTarget and
        // teamStates.
        teamScores = new int[2];
        teamPosX = new int[teamCount];
        teamPosY = new int[teamCount];
        teamTargetX = new int[teamCount];
        teamTargetY = new int[teamCount];
        teamStates = new int[teamCount];
        periodValues = new int[6];
        periodTimes = new long[6];
        activeTimer = -1;
        maxTimers = 8;
        // scaleDivisor must be set before the six divisions that follow. Changing it rescales all
        // of them together.
        scaleDivisor = 6;
        // With lineHeight at 14 this evaluates to 130 + 14 + 140 = 284.
        layoutWidth = 130 + lineHeight + 140;
        layoutHeight = 155;
        // Integer division gives 528 / 6 = 88 and 336 / 6 = 56. Below that, 1056 / 6 = 176 and 672
        // / 6 = 112.
        scaledFieldWidth = 528 / scaleDivisor;
        scaledFieldHeight = 336 / scaleDivisor;
        scaledPitchWidth = 1056 / scaleDivisor;
        scaledPitchHeight = 672 / scaleDivisor;
        scaledBoxWidth = 168 / scaleDivisor;
        // 356 / 6 truncates to 59 (the exact quotient is about 59.33). Box heights come out about
        // a third of a pixel short after scaling.
        scaledBoxHeight = 356 / scaleDivisor;
        viewX = 0;
        viewY = 0;
        viewTargetX = 0;
        viewTargetY = 0;
        pairBuffer = new int[2];
        kitColors = new int[]{0, 3149709, 11184810, 15450368, 8585216, 5035773, 1644825, 6824739, 15070309, 4473935,
                11272322, 8727810};
        ballX = 0;
        ballY = 0;
        ballZ = 0;
        ballSpeedX = 0;
        ballSpeedY = 0;
        ballSpeedZ = 0;
        playerSlots = new int[44];
        // Random() seeds itself from the platform, so sequences differ from run to run. Code that
        // needs a repeatable sequence has to call setSeed on this shared instance first.
        random = new Random();
        rollCount = 0;
        squadIds = new short[2][13];
        matchBuffer = new byte[600];
        visitedFlags = new boolean[204];
        goalCounts = new int[2];
        teamNames = new String[2];
        teamShortNames = new String[2];
        playerNames = new String[2][30];
        positionNames = new String[11];
        teamStats = new byte[2][8];
        playerData = new byte[2100];
        // In each of these six-value arrays, every even-indexed entry is no larger than the value
        // after it; for speedRanges the pairs are 45–65, 55–75 and 65–75. Any code that draws a
        // value between a pair relies on that order.
        speedRanges = new int[]{45, 65, 55, 75, 65, 75};
        shootRanges = new int[]{60, 75, 55, 75, 30, 40};
        passRanges = new int[]{65, 80, 70, 80, 65, 80};
        tackleRanges = new int[]{65, 80, 60, 80, 60, 80};
        staminaRanges = new int[]{60, 75, 60, 80, 65, 80};
        controlRanges = new int[]{70, 75, 75, 80, 70, 80};
        // The sixteen values likewise form eight ascending pairs, for example 123 to 142 and 83 to
        // 102. The pairs are not sorted relative to one another.
        spriteRanges = new int[]{123, 142, 83, 102, 103, 122, 143, 162, 163, 180, 181, 196, 197, 216, 217, 236};
        // The rows have different even lengths: four, six or eight entries. A reader must use each
        // row's own length rather than a fixed width, or it will overrun the fourth row and skip
        // the end of the sixth.
        formationPairs = new int[][]{{0, 85, 9, 75, 2, 80}, {0, 75, 10, 80, 2, 85}, {0, 80, 10, 85, 2, 75},
                {2, 85, 13, 85}, {12, 75, 7, 85, 2, 80}, {1, 80, 9, 75, 12, 75, 10, 80}, {12, 85, 7, 75, 13, 75}};
        formationIndex = 0;
        formationChanged = false;
        kickoffSide = 0;
        kickoffTimer = 0;
        fieldMarginX = 40;
        fieldMarginY = 43;
        scrollX = 0;
        scrollY = 0;
        scrollTargetX = 0;
        scrollTargetY = 0;
        halfScores = new byte[]{0, 0};
        statCounters = new short[]{0, 0, 0, 0};
        statIndex = 0;
        statsShown = false;
        // All ten slots start at -1, a value that differs from every non-negative index, while
        // eventCount and eventIndex start at 0.
        recentEvents = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        eventCount = 0;
        eventIndex = 0;
        playerOrder = new int[22];
        playerIndexes = new int[30];
        controlledPlayer = -1;
        passTarget = 0;
        passTimer = 0;
        resultCounts = new int[]{0, 0, 0};
        replayActive = false;
        replaySaved = false;
        replayFrame = -1;
        teamSides = new byte[2];
        sidesSwapped = false;
        meterSteps = new int[]{10, 3, 10, 6};
        meterStarts = new int[]{50, 35, 50, 50};
        meterRates = new int[]{1, 3, 1, 1};
        inputReady = true;
        inputHeld = false;
        // Row 0 holds a space and row 1 a period and an apostrophe. The lower-case alphabet
        // follows in rows of six, ending with y and z in row 6, and each row has its own length.
        keypadLetters = new char[][]{{' '}, {'.', '\''}, {'a', 'b', 'c', 'd', 'e', 'f'},
                {'g', 'h', 'i', 'j', 'k', 'l'}, {'m', 'n', 'o', 'p', 'q', 'r'}, {'s', 't', 'u', 'v', 'w', 'x'},
                {'y', 'z'}};
        letterMode = 2;
        textEntryActive = false;
        textCursor = 0;
        textChanged = false;
        keyTimes = new int[10];
        lastKey = -1;
        keyRepeat = false;
        keyLocked = false;
        keyCount = 0;
        menuLocked = false;
        menuDepth = 1;
        menuScroll = 0;
        menuAnimating = false;
        menuClosing = false;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        popupShown = false;
        popupConfirmed = false;
        int[] popupSizes = {4, 4, 3, 4, 6, 4, 4, 6, 2, 2, 2, -1, -1, -1, -1, -1};
        popupResult = -1;
        popupText = null;
        timerEnabled = true;
        timerStart = 0L;
        timerLimit = 300000;
        leagueData = new byte[693];
        // clubStats has 58 rows of eight bytes, while clubRatings, clubForm, clubColors and
        // clubKits further down have 32 rows. An index valid here may be out of range there.
        clubStats = new byte[58][8];
        fixtureData = new byte[242];
        fixtureTeams = new int[2];
        lineupSlots = new byte[2][30];
        // clubPoints, clubGoalsFor and clubGoalsAgainst are parallel 32-entry arrays. A club index
        // must be below 32 in all three.
        clubPoints = new short[32];
        clubGoalsFor = new short[32];
        clubGoalsAgainst = new short[32];
        cupBracket = new short[16];
        scheduleIds = new short[121];
        // Each group array has five rows shaped like the single-row arrays after it: 30 entries
        // per fixture row, 11 per table row. A group's row can therefore be copied to or from
        // homeIds, awayIds, homeGoals, awayGoals or tableRows entry for entry.
        groupTeams = new byte[5][10];
        groupHomeIds = new short[5][30];
        groupAwayIds = new short[5][30];
        groupTables = new short[5][11];
        homeIds = new short[30];
        awayIds = new short[30];
        tableRows = new short[11];
        groupHomeGoals = new short[5][30];
        groupAwayGoals = new short[5][30];
        homeGoals = new short[30];
        awayGoals = new short[30];
        seasonDay = 0;
        seasonWeek = 0;
        seasonRound = 0;
        seasonStage = 0;
        seasonYear = 0;
        historyIds = new short[128];
        historyCount = 0;
        historyIndex = 0;
        careerPoints = 0;
        careerWins = 0;
        careerLosses = 0;
        careerClub = -1;
        careerStarted = false;
        careerSaved = false;
        careerLoaded = false;
        careerOver = false;
        trophyWon = false;
        leagueWon = false;
        cupWon = false;
        promoted = false;
        relegated = false;
        transferIndex = 0;
        transferLimit = 6;
        transferCount = 0;
        transferCost = 0;
        // 511 is nine one-bits, so ANDing a value with budgetMask keeps only 0 to 511. For
        // example, 600 becomes 88.
        budgetMask = 511;
        rosterSizes = new int[]{20, 20, 20, 20, 18};
        rosterDirty = true;
        rosterSprites = new short[]{123, 83, 103, 143, 163, 124, 84, 104, 144, 164, 125, 85, 105, 145, 172, 126, 86,
                106, 148, 167, 127, 92, 112, 170};
        int[] rosterWeights = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        rosterText = null;
        rosterSelection = -1;
        rosterScroll = 0;
        rosterCursor = 0;
        // The fifteen values form five triples. The first two values bound intervals that run
        // downward without gaps (90–100, 80–89, 70–79, 60–69, 45–59), and the third values sum to
        // 100 (5 + 10 + 30 + 30 + 25). Values below 45 fall in no band.
        moraleBands = new int[]{90, 100, 5, 80, 89, 10, 70, 79, 30, 60, 69, 30, 45, 59, 25};
        moraleLevel = 0;
        scorerNames = new String[]{"Toivo", "Gato", "Serafeno", "Jakobsen", "Lukakula", "Gelvan", "Del Anello",
                "Shevey", "Heezard", "De Gealy", "Tuya", "Mchedzevic", "Romo", "Daudy", "Deleph", "Morek", "Churchez",
                "Lendowsky", "Bellaid", "Kresko"};
        scorerShown = false;
        scorerSaved = false;
        scorerIndex = 0;
        // backupData has the same 617-byte length as saveData, so a full copy between them fits
        // exactly.
        saveData = new byte[617];
        backupData = new byte[617];
        saveOffset = 0;
        settingsData = new byte[33];
        bitWeights = new int[]{1, 64, 64, 4, 1};
        fieldWeights = new int[]{1, 64, 4, 16};
        settingIndex = 0;
        settingsChanged = false;
        debugIndex = 0;
        String[] debugLabels = {"run speed", "debug defend", "FPS", "tackle fool time", "shoot", "short pass",
                "long pass", "cross pass", "wild shoot"};
        (new int[1])[0] = 1;
        debugText = null;
        returnScreen = 101;
        debugShown = false;
        debugValue = 0;
        debugStep = 1;
        tutorialOn = true;
        tutorialShown = false;
        tutorialDone = false;
        penaltyHome = new byte[5];
        penaltyAway = new byte[5];
        penaltyRound = 0;
        // The 35 offsets rise strictly from 0 to 746. Each consecutive pair can therefore mark a
        // non-empty span, for example 79 to 108.
        textOffsets = new int[]{0, 5, 9, 13, 17, 18, 19, 20, 21, 22, 23, 27, 31, 33, 34, 36, 40, 44, 48, 53, 63, 66,
                69, 72, 76, 79, 108, 109, 118, 127, 131, 198, 251, 274, 746};
        textSection = -1;
        textLine = 0;
        textLength = 0;
        stepPending = false;
        stepDone = false;
        stepFailed = false;
        frameDelay = 60L;
        lastFrameTime = 0L;
        frameLate = false;
        textData = new byte[1310];
        lineBuffer = new StringBuffer();
        buttonRows = new int[]{55, 80, 105};
        statusText = "";
        // This records the time the class was initialized, that is, its first active use. That can
        // be later than when the application itself started.
        launchTime = System.currentTimeMillis();
        // Three separate buffers, each starting empty. They are distinct objects, so appending to
        // one leaves the others unchanged.
        lineBuffers = new StringBuffer[]{new StringBuffer(""), new StringBuffer(""), new StringBuffer("")};
        lineIndex = 0;
        lineCount = 0;
        linesReady = false;
        codeIndex = 0;
        codeLength = 0;
        codeValue = 0;
        codeText = "";
        codeInput = "";
        codeResult = "";
        // The 63 characters are the 26 capitals, the 26 lower-case letters, the ten digits and a
        // comma, each appearing once.
        encodeAlphabet = new char[]{'X', 'K', 'Y', 'I', 'J', 'Z', 'Q', 'V', 'D', 'E', 'B', 'P', 'W', 'R', 'S', 'L',
                'G', 'N', 'O', 'T', 'U', 'H', 'M', 'A', 'C', 'F', 'x', 'k', 'y', 'i', 'j', 'z', 'q', 'v', 'd', 'e', 'b',
                'p', 'w', 'r', 's', 'l', 'g', 'n', 'o', 't', 'u', 'h', 'm', 'a', 'c', 'f', '8', '3', '6', '1', '9', '7',
                '2', '5', '0', '4', ','};
        // This array holds the same 63 symbols as encodeAlphabet in a different order, again each
        // appearing once. A character's position in one array therefore picks exactly one
        // character in the other.
        decodeAlphabet = new char[]{'V', 'D', 'E', 'B', 'P', 'W', 'R', 'X', 'K', 'Y', 'I', 'J', 'Z', 'Q', 'H', 'M',
                'A', 'C', 'F', 'x', 'k', 'S', 'L', 'G', 'N', 'O', 'U', 'T', 'e', 'b', 'p', 'w', 'r', 's', '1', 'y', 'i',
                'j', 'z', 'q', 'v', 'd', 'a', 'c', 'f', '8', '3', '6', 'm', 'g', 'n', 'o', 't', 'u', 'h', ',', '9', '7',
                '2', '5', '0', '4', 'l'};
        textStrings = new String[123];
        // The row index equals the keypad digit. Rows 2 to 9 list the capitals, then the same
        // letters in lower case, then the digit itself; for example, row 7 holds P Q R S p q r s
        // 7.
        char[][] keypadChars = {{'0'}, {'1'}, {'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'},
                {'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'},
                {'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
                {'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}};
        clubRatings = new byte[32][8];
        clubForm = new byte[32][8];
        clubColors = new byte[32][8];
        clubKits = new byte[32][8];
        clubIds = new short[64];
        // Entry n has n bits set, counting down from bit 5. For example, entry 3 is 32 + 16 + 8 =
        // 56 and entry 5 is 62.
        highBitMasks = new byte[]{0, 32, 48, 56, 60, 62};
        soundLoaded = false;
        musicLoaded = false;
        musicPlaying = false;
        soundPlaying = false;
        vibrating = false;
        soundMuted = false;
        musicMuted = false;
        soundQueued = false;
        soundId = 0;
        musicId = 0;
        soundVolume = 0;
        musicVolume = 0;
        titleText = "";
        subtitleText = "";
        eventTimes = new int[2][20];
        eventTypes = new short[2];
        menuLayoutFull = new byte[]{6, 0, 6, 0, 6, 0, 0, 0, 6, 0, 0, 1, 1, 0, 0, 2, 6, 0, 0, 3, 6, 0, 6, 0, 3, 7, 3,
                8, 6, 0, 0, 4, 2, 0, 0, 5, 2, 1, 0, 6, 6, 0, 6, 0, 3, 9, 3, 10, 6, 0, 0, 7, 2, 2, 0, 8, 6, 0, 0, 9, 2, 2,
                0, 10, 6, 0, 0, 11, 2, 1, 0, 12, 2, 0, 0, 13, 6, 0, 0, 14, 6, 0, 0, 15, 6, 0, 0, 16, 6, 0, 0, 17, 6, 0,
                0, 18, 6, 0, 6, 0, 6, 0, 0, 19, 0, 20, 0, 21, 0, 22, 0, 23, 6, 0, 0, 24, 1, 1, 0, 25, 6, 0, 6, 0, 3, 11,
                3, 12, 6, 0, 0, 26, 2, 3, 0, 27, 2, 3, 0, 28, 6, 0, 0, 29, 1, 2, 0, 30, 6, 0, 0, 31, 2, 4, 0, 32, 2, 4,
                0, 33, 1, 3, 0, 34, 2, 5, 0, 35, 2, 5, 0, 36, 1, 4, 0, 37, 6, 0, 2, 6, 6, 0, 3, 13, 6, 0, 3, 14, 6, 0, 6,
                0, 3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3, 6, 6, 0};
        menuLayoutShort = new byte[]{6, 0, 6, 0, 6, 0, 0, 0, 6, 0, 0, 1, 1, 0, 6, 0, 6, 0, 0, 2, 6, 0, 6, 0, 3, 7, 3,
                8, 6, 0, 0, 3, 2, 0, 6, 0, 2, 1, 0, 4, 6, 0, 6, 0, 3, 9, 3, 10, 6, 0, 0, 5, 2, 2, 0, 6, 6, 0, 6, 0, 2, 2,
                0, 7, 6, 0, 0, 8, 2, 1, 6, 0, 2, 0, 0, 9, 6, 0, 0, 10, 6, 0, 6, 0, 6, 0, 0, 11, 6, 0, 6, 0, 6, 0, 0, 12,
                6, 0, 6, 0, 6, 0, 0, 13, 6, 0, 0, 14, 6, 0, 6, 0, 6, 0, 0, 15, 1, 1, 0, 16, 6, 0, 6, 0, 3, 11, 3, 12, 6,
                0, 6, 0, 2, 3, 0, 17, 2, 3, 6, 0, 6, 0, 0, 18, 1, 2, 0, 19, 6, 0, 6, 0, 2, 4, 0, 20, 2, 4, 6, 0, 1, 3,
                6, 0, 2, 5, 0, 21, 2, 5, 6, 0, 1, 4, 6, 0, 6, 0, 2, 6, 6, 0, 3, 13, 6, 0, 3, 14, 6, 0, 6, 0, 3, 0, 3, 1,
                3, 2, 3, 3, 3, 4, 3, 5, 3, 6, 6, 0};
        // The four per-item arrays share 32 entries and must be indexed together. menuTitleIds is
        // a separate array of 20.
        menuItemIds = new short[32];
        menuTitleIds = new short[20];
        menuItemX = new short[32];
        menuItemY = new short[32];
        menuItemFlags = new short[32];
        menuTop = 0;
        menuBottom = 0;
        menuFirst = 0;
        menuLast = 0;
        menuItemCount = 0;
        // Selection, previous selection, hover and pressed all start at -1. That value can never
        // equal a valid index into the 32 menu item slots.
        menuSelection = -1;
        menuPrevSelection = -1;
        menuHover = -1;
        menuPressed = -1;
        tacticsData = new byte[120];
        tacticsDefaults = new byte[]{12, 80, 3, 20, 50, 20, 30, 25, 40, 10, 1, 85, 0, 0, 100};
        tacticsLevels = new byte[]{90, 55, 25};
        tacticsValues = new int[10];
        tacticsIndex = 0;
        tacticsRow = 0;
        tacticsColumn = 0;
        tacticsPage = 0;
        tacticsMode = 0;
        tacticsChanged = false;
        trainingCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
        trainingDone = false;
        byte[] trainingModifiers = {-5, 0, 3, 4, 5, -10, 0, 3, 4, 5, -15, -10, 0, 5, 8, -20, -15, 0, 5, 10, -25, -20,
                -10, 0, 10};
        trainingIds = new short[9];
        trainingLevels = new byte[2][5];
        trainingIndex = 0;
        trainingTimer = 0;
        trainingStep = 0;
        scoutData = new byte[100];
        marketData = new byte[624];
        marketIndex = 0;
        marketCount = 0;
        // The six rows hold the ids 0 to 73 exactly once between them. Row 0 has 14 ids and the
        // others 12, and each row is padded with -1 to 18 entries, so a reader must stop at or
        // skip the -1 values.
        marketPages = new short[][]{{0, 1, 2, 3, 4, 5, 36, 37, 38, 39, 40, 41, 72, 73, -1, -1, -1, -1},
                {6, 7, 8, 9, 10, 11, 42, 43, 44, 45, 46, 47, -1, -1, -1, -1, -1, -1},
                {12, 13, 14, 15, 16, 17, 48, 49, 50, 51, 52, 53, -1, -1, -1, -1, -1, -1},
                {18, 19, 20, 21, 22, 23, 54, 55, 56, 57, 58, 59, -1, -1, -1, -1, -1, -1},
                {24, 25, 26, 27, 28, 29, 60, 61, 62, 63, 64, 65, -1, -1, -1, -1, -1, -1},
                {30, 31, 32, 33, 34, 35, 66, 67, 68, 69, 70, 71, -1, -1, -1, -1, -1, -1}};
        squadSizes = new int[]{20, 20, 20, 20, 18, 16, 20, 20};
        // Java bytes range from -128 to 127, so entries such as -113 equal 143 only when read
        // unsigned (value & 0xFF). Reading them as signed values yields negatives.
        badgeSprites = new byte[]{83, 84, 85, 86, 87, 88, 89, 90, 103, 104, 105, 106, 107, 108, 109, 110, -113, -112,
                -111, -110, -109, -108, -107, -106, 123, 124, 125, 126, 127, -128, -127, -126, -93, -92, -91, -90, -89,
                -88, -87, -86};
        badgeOffsets = new byte[]{0, 18, 22, 26, 31};
        badgeOrder = new byte[]{3, 0, 1, 2, 4};
        badgeIndex = 0;
        // The fifteen values fall steadily from 500 to 5, so a lower index always gives a larger
        // value.
        prizeValues = new int[]{500, 400, 300, 200, 100, 70, 60, 55, 50, 30, 25, 20, 15, 10, 5};
        groupDraw = new int[]{0, 3, 0, 2, 2, 3, 1, 2, 1, 2, 2, 2, 2, 1, 3, 2, 1, 1, 3, 0, 2, 2, 1, 2};
        stadiumCapacities = new int[]{200, 200, 400, 400, 400, 400, 200, 400};
        stadiumName = "";
        stadiumLevel = 0;
        // Together, unlockedIds (16 entries) and the lockedIds list below (58 entries) cover every
        // id from 0 to 73 exactly once. Moving an id from one list to the other keeps that split.
        unlockedIds = new int[]{0, 2, 5, 6, 7, 9, 10, 12, 51, 52, 54, 37, 38, 67, 68, 69};
        int[] lockedIds = {1, 3, 4, 8, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                32, 33, 34, 35, 48, 49, 50, 53, 55, 56, 57, 58, 59, 60, 61, 36, 39, 40, 41, 42, 43, 44, 45, 46, 47, 62,
                63, 64, 65, 66, 70, 71, 72, 73};
        sortOrder = new int[]{4, 15, 5, 12, 13, 8, 9, 2, 10, 11, 6, 17, 7, 18, 19, 14, 24, 21, 25, 26, 20, 22, 30, 27,
                16, 23, 28, 33, 32, 31, 29, 35, 36, 37, 34, 38, 67, 63, 64, 65, 66, 71, 73, 68, 72, 69, 70, 74, 49, 40,
                41, 3, 47, 48, 1, 39, 42, 43, 50, 44, 45, 46, 51, 61, 52, 59, 58, 60, 53, 54, 55, 56, 57, 62};
        gridSizes = new int[]{32, 8, 12, 3, 12, 2, 12, 3, 32, 8};
        gridStarts = new int[]{0, 35, 48, 61, 36, 47, 62, 73};
        // Row 0 holds twelve ids, and the other rows hold eight followed by four -1 entries. All
        // rows have a width of 12, matching the largest row.
        gridGroups = new int[][]{{7, 10, 0, 5, 12, 6, 8, 3, 32, 33, 34, 35},
                {9, 15, 18, 17, 20, 11, 1, 31, -1, -1, -1, -1}, {2, 13, 14, 4, 23, 30, 24, 16, -1, -1, -1, -1},
                {19, 22, 29, 26, 27, 21, 25, 28, -1, -1, -1, -1}};
        // As in gridGroups, -1 pads rows that have fewer than four ids. The second, first and
        // third id tables begin at 48, 36 and 62 respectively, the same values found in
        // gridStarts.
        groupIdsSecond = new int[][]{{48, 49, 50, 51}, {52, 53, 54, 55}, {56, 57, 58, 59}, {60, 61, -1, -1}};
        groupIdsFirst = new int[][]{{36, 37, 38, 39}, {40, 41, 42, 43}, {44, 45, 46, 47}, {-1, -1, -1, -1}};
        groupIdsThird = new int[][]{{62, 63, 64, 65}, {66, 67, 68, 69}, {70, 71, 72, 73}, {-1, -1, -1, -1}};
        cupRound = 0;
        cupMatch = 0;
        cupHomeScore = 0;
        cupAwayScore = 0;
        cupOpponent = 0;
        cupStage = 0;
        cupActive = false;
        // The cup flags all start false and the cup counters start at zero. Because they are
        // static, they keep whatever values later code assigns until that code resets them.
        cupFinished = false;
        cupEliminated = false;
        cupReplay = false;
        cupSaved = false;
        cupData = new byte[292];
        pairingsFour = new byte[]{0, 3, 1, 2, 2, 0, 3, 1, 0, 1, 2, 3, 1, 0, 3, 2, 0, 2, 1, 3, 3, 0, 2, 1};
        pairingsSix = new byte[]{0, 5, 1, 4, 2, 3, 4, 0, 3, 1, 5, 2, 2, 0, 1, 5, 3, 4, 0, 3, 1, 2, 4, 5, 1, 0, 2, 4, 5,
                3, 0, 1, 4, 2, 3, 5, 3, 0, 2, 1, 5, 4, 0, 2, 5, 1, 4, 3, 0, 4, 1, 3, 2, 5, 5, 0, 4, 1, 3, 2};
        pairingIndex = 0;
        byte[] halvingSteps = {16, 16, 16, 8, 4, 2, 1};
        roundIndex = 0;
        roundDrawn = false;
        drawX = 0;
        drawY = 0;
        drawWidth = 0;
        drawHeight = 0;
        drawFrame = 0;
        drawTimer = 0;
        drawVisible = false;
        drawAnimating = false;
        drawFinished = false;
        drawSkipped = false;
        drawRow = 0;
        drawColumn = 0;
        // Like prizeValues, this table has fifteen entries. rewardIndex starts at 0 and
        // rewardClaimed at false, and these are the last assignments the initializer makes.
        rewardTable = new int[]{8, 0, 0, 8, 2, 5, 0, 0, 10, 0, 5, 15, 11, 5, 20};
        rewardIndex = 0;
        rewardClaimed = false;
    }
}
