/*
 * Declares the program's shared game state on a Canvas subclass that also implements Runnable, so
 * an instance can be shown as an MIDP screen and handed to a Thread. Nearly every field is static,
 * so all instances and every class that can reach them read and write one shared copy. Only
 * suspended and resumeSound belong to each object. Fields without an initializer start as zero,
 * false or null until something assigns them. Each blank static final must receive exactly one value during class initialization and
 * keeps that reference for the rest of the run.
 *
 * Holds the game's shared state as static fields on a Canvas subclass that also implements
 * Runnable, and fills most of them in a static initializer that sizes buffers, sets counters and
 * flags, and stores fixed lookup tables. Every field is static, so all code in the program reads
 * and writes one copy, whatever the instance or thread. Java runs the field initializers and then
 * the static block in textual order, once, on first active use of the class. Any value a later
 * line derives from an earlier one therefore depends on that order.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas is abstract in MIDP, so a concrete subclass has to supply paint(Graphics), and Runnable
 * requires a public run() method. Static initializers and field initializers below run once, in
 * textual order, when the class is first initialized.
 *
 * Because the state is static rather than per instance, creating a second GameState2 does not
 * reset anything. Values change only when code assigns them or when the class is loaded again.
 */
public class GameState2 extends Canvas implements Runnable {
    public static int blinkTimer;
    public static int frameCounter;
    /**
     * Starts true at class initialization. Because it is one static flag rather than a per-Canvas
     * field, a write from any class or thread goes to the same variable that every other reader of
     * GameState2.running sees.
     */
    public static boolean running = true;
    /**
     * Both elapsed counters start at 0L. A long reaches about 9.2e18, so sums that would overflow
     * an int past 2147483647 still fit here.
     */
    public static long elapsedTime = 0L;
    public static long elapsedTime2 = 0L;
    public static long startTime;
    /**
     * Private, so only GameState2 itself can read or change these two timestamps. Like the public
     * longs above, they start at 0L because they have no initializer.
     */
    private static long lastUpdateTime;
    private static long lastDrawTime;
    /**
     * Starts at 20 rather than the int default of 0. It is public and not final, so unlike the
     * final tables further down, any class can reassign it at runtime, and the new value is seen
     * everywhere.
     */
    public static int frameDelay = 20;
    /**
     * Starts at 1, not 0, so code that tests this value at startup sees a non-zero state before
     * anything else has assigned it.
     */
    public static int gameState = 1;
    public static int score = 0;
    /**
     * Explicitly true at class initialization, the opposite of a boolean's default, so the first
     * reader sees true until something clears it.
     */
    public static boolean firstRun = true;
    /**
     * Null until assigned. Dereferencing it before then throws NullPointerException.
     */
    public static Graphics screenGraphics;
    public static boolean inUpdate;
    private static boolean painting;
    /**
     * The explicit false here matches the boolean default. It still runs in textual order during
     * static initialization, after the fields declared above it.
     */
    private static boolean hudVisible = false;
    /**
     * Package-private: classes in the same package can read and write it, but code in other
     * packages cannot.
     */
    static boolean fastForward = false;
    public static boolean needsRepaint = false;
    /**
     * Starts at 1 rather than 0, so a reader that advances a counter by this step moves forward
     * from the first use.
     */
    public static int frameStep = 1;
    public static int tickAccumulator;
    public static int frameIndex;
    public static int accumulatedFrames;
    /**
     * paused and paused2 are separate variables that both start false. Setting one never changes
     * the other, so code that needs both cleared must assign each one.
     */
    public static boolean paused = false;
    public static long elapsedTotal = 0L;
    public static boolean paused2 = false;
    static int drawCounter;
    public static boolean menuOpen = false;
    /**
     * Starts true, unlike most of the boolean flags here, which begin false by default.
     */
    public static boolean soundReady = true;
    public static int playerLevel = 0;
    /**
     * A byte[][] is an array of separate row arrays, so rows may differ in length or be null on
     * their own. Both levels stay null until allocated.
     */
    static byte[][] cupData;
    static int[][] cupPixels;
    /**
     * cupWidths and cupDepths are independent arrays. Nothing here ties their lengths together, so
     * code that indexes them with the same index must keep the lengths consistent itself.
     */
    static int[] cupWidths;
    static int[] cupDepths;
    public static Car currentMenu;
    /**
     * Thirteen entries, indexed 0 to 12. For example, cursorFrames[0] is 4, cursorFrames[6] is 2
     * and cursorFrames[12] is 15, while index 13 throws ArrayIndexOutOfBoundsException. final
     * fixes only the array reference, so elements can still be overwritten.
     */
    public static final byte[] cursorFrames = {4, 9, 5, 6, 7, 8, 2, 1, 11, 12, 13, 14, 15};
    /**
     * Sixteen entries, indexed 0 to 15, holding only 0, 2 or 3. For example, flagTable[2] is 2,
     * flagTable[11] is 0, and flagTable[12] through flagTable[15] are all 3. Because the length is
     * 16, any int masked with & 15 stays in range: 18 & 15 gives index 2, which reads 2.
     */
    public static final byte[] flagTable = {0, 0, 2, 0, 0, 2, 2, 2, 2, 2, 2, 0, 3, 3, 3, 3};
    static int[][] boardCells;
    static int menuCount;
    static int nodeCount;
    public static int pixelCount;
    public static int[] itemIds;
    public static byte[] stringData;
    /**
     * Elements are signed shorts from -32768 to 32767. Reading one into an int sign-extends it, so
     * a value stored as (short)40000 reads back as -25536.
     */
    public static short[][] tileMap;
    /**
     * Final: after its initializer the reference can never change, although its elements remain
     * writable.
     *
     * The 52 entries are a permutation of 0 to 51: each value appears exactly once, so the mapping
     * can be inverted without collisions. Being final only fixes the array reference; any class
     * can still overwrite individual elements.
     */
    public static final short[] frameTable = new short[]{
            11, 49, 1, 4, 6, 22, 21, 23, 50, 51, 10, 7, 24, 13, 25, 26, 27, 15, 29, 18, 28, 30, 32, 31,
            0, 8, 16, 33, 34, 35, 36, 9, 19, 20, 2, 38, 37, 39, 3, 12, 42, 14, 43, 41,
            40, 17, 44, 5, 46, 47, 45, 48
    };
    /**
     * The 32 entries are not a permutation and reach values as high as 72. A result looked up here
     * can therefore exceed this table's own length and must not be used to index it again.
     */
    public static final short[] sourceTable = new short[]{
            67, 52, 55, 10, 51, 68, 39, 15, 2, 53, 72, 32, 0, 37, 4, 64,
            5, 14, 38, 69, 7, 50, 47, 27, 54, 44, 62, 6, 12, 11, 58, 59
    };
    /** The step of the loaders of states 1, 5 and 6 (GameScreens.setState puts it back to 0). */
    public static int loadStep;
    /**
     * cameraX2 and cameraY2 are distinct variables from the protected cameraX and cameraY declared
     * further down. Writing one pair does not move the other.
     */
    public static int cameraX2;
    public static int cursorCol;
    public static int scrollRow;
    public static int firstRow;
    public static int minCol;
    public static int cameraY2;
    public static int[] savedCursor = new int[4];
    public static boolean switchPending = false;
    /**
     * Bytes are signed in Java, so a stored value above 127 reads back negative. For example,
     * (byte)200 reads as -56, and -56 & 0xFF restores 200. Pause menu 3 takes the screen of each
     * entry of its full list from here: resume (state 4), 465 the line-up 51 for substitutions,
     * 466 tactics 105, 464 the replay 107, options 120 and the two quit questions 124.
     */
    public static byte[] levelKeys = {4, 51, 105, 107, 120, 124, 124};
    public static byte[] tileData;
    private static byte[] hintBytes = {4, 120, 124, 124};
    public static boolean exitRequested3 = false;
    public static int screenId;
    public static int nextScreen = 101;
    public static boolean hasKeyboard;
    public static boolean hasPointer;
    public static boolean loadingLevel;
    public static int scrollX;
    public static boolean musicOn;
    public static int scrollY;
    private static int lastSoundId;
    public static int scrollOffset2 = 0;
    /**
     * Every Image field starts null and stays null until an image is created or loaded into it.
     * Drawing a null Image through Graphics.drawImage throws NullPointerException.
     */
    public static Image backgroundImage;
    public static Image bgImage;
    public static Image bannerImage;
    public static Car currentBank;
    public static Car nextScene;
    public static Image portraitImage;
    public static Image checkImage;
    public static SpriteSheet settings;
    /**
     * Allocating this array does not create any images: each element stays null until it is
     * assigned individually.
     *
     * Both arrays start with seven null slots. MIDP's Graphics.drawImage throws
     * NullPointerException for a null image, so each slot must be loaded before it is drawn.
     */
    public static Image[] effectImages = new Image[7];
    public static Image buttonImage;
    public static Image panelImage;
    public static Image buttonImage2;
    public static Image normalIcon;
    public static Image bankPalette;
    public static Image hoverImage;
    public static Image shadowImage;
    public static Image skinImage;
    public static Image[] hudImages = new Image[7];
    public static Image logoImage;
    /**
     * Package-private, unlike the public screenGraphics. Only classes in the same package can
     * reach this Graphics reference.
     */
    static Graphics bufferGraphics;
    public static int currentScreen;
    public static int blinkState = 0;
    public static int savedScrollOffset = 0;
    public static boolean soundPending = true;
    public static boolean musicPending = false;
    public static int lastScreen = 101;
    static int exitCode = -1;
    public static byte[] paletteData = new byte[15];
    /**
     * Static final. It is not a compile-time constant, so other classes read the current
     * array reference at runtime rather than having a value copied into their own code.
     */
    static final byte[] digitWidths = {1, 3, 4, 5, 6, 8, 9, 11, 12};
    public static int gridFlags = 0;
    public static int stageTick = 0;
    /**
     * colorTable and colorTable2 are separate final references. Each is fixed after class
     * initialization, but their elements can still be changed by any class, because the fields are
     * public.
     */
    public static final int[] colorTable = {16772608, 4052227, 685011, 16714244};
    public static final int[] colorTable2 = {1649895, 0, 16714244, 16715520, 16776704, 4052227};
    public static int hoverIndex = 0;
    public static boolean selectedItem = false;
    public static int pressedCount;
    public static int rowCount;
    public static int columnCount = 0;
    public static int levelIndex = 0;
    public static boolean isLoading = false;
    public static int dirtyFlags = 0;
    public static int scoreValue = -1;
    public static int[] rowOffsets = {-1, -1};
    public static int outcome = -1;
    public static boolean confirmPending = false;
    public static byte[] waveData;
    public static byte[] itemIndices;
    public static byte[] headerBytes;
    public static byte[] itemCounts = {3, 3};
    public static byte[] itemLimits = {3, 3};
    public static int pageCount;
    public static byte[] musicData = new byte[6];
    public static byte[] sfxData;
    /**
     * This object is built while GameState2 itself is initializing. If Unit's constructor reads
     * GameState2 fields declared below this line, it sees their defaults (0, false or null) rather
     * than their initial values.
     */
    public static Unit mapData = new Unit();
    /**
     * Allocating only the outer array leaves both rows null. A row must be assigned before it is
     * indexed, or a NullPointerException follows. The same holds for cardSlots, shapeRows,
     * cardFaces and cardData.
     */
    public static byte[][] scriptBytes = new byte[2][];
    public static byte[][] cardSlots = new byte[2][];
    /**
     * Unlike scriptBytes, both dimensions are allocated here, so all six rows exist at once and
     * every byte starts at 0.
     */
    public static byte[][] bankData = new byte[6][15];
    public static int queuedScreen = 0;
    public static int recordIndex = 0;
    public static int speedLevel = 1;
    public static int selectedSlot = 0;
    public static boolean autoRepeat = false;
    public static String playerName;
    public static int lastMenu = -1;
    public static int clipWidth;
    public static int clipHeight;
    static boolean isBusy = false;
    public static int pixelX = 13;
    public static int pixelY = -1;
    public static String statusText;
    public static boolean clipEnabled = false;
    static int clipLeft;
    static int clipRight;
    public static int maxPages = 0;
    public static int actionCode;
    /**
     * Protected and static: visible to subclasses and to every class in the same package, and
     * still a single shared value rather than one per subclass instance.
     */
    protected static String statusText2;
    public static boolean useCache;
    public static int adjustValue = 320;
    public static int cursorPixel = 0;
    public static boolean dirty = true;
    public static boolean needsRefresh2 = false;
    static byte[][][] shapeData;
    public static int[] palette = new int[1];
    public static int sliderValue = 690;
    public static int selectedFile = 0;
    public static int anchorX = 0;
    public static int anchorY = 0;
    public static int activeSlot;
    public static boolean tutorialShown = false;
    public static int arrowPhase = 0;
    private static int lastInputTick = 0;
    public static int[][] polyX = new int[3][6];
    public static int[][] polyY = new int[3][6];
    /**
     * A byte field. Arithmetic on it is promoted to int, so storing a result back needs an
     * explicit (byte) cast, which keeps only the low 8 bits. For example, (byte)(127 + 1) is -128.
     */
    public static byte lastCode = 0;
    public static int altPage = 128;
    public static int amount = 222;
    static int animTick = 0;
    static int animStep = 0;
    public static int bgOffset = 5;
    public static int zoomLevel;
    /**
     * Static final byte array. The same signed-byte rule applies to it: entries outside
     * 0..127 must be masked with & 0xFF to read them as unsigned.
     */
    public static final byte[] pointTable = {4, 1, 2, 3, 9, 5, 6, 7, 8, 4, 4};
    private static int hitCount = -1;
    public static boolean busyFlag = false;
    private static int scrollSpeed = 0;
    public static boolean exitRequested = false;
    public static boolean sfxEnabled;
    public static boolean hudShown;
    public static boolean isDemo;
    public static int scrollDelay = 0;
    public static int fadeLevel;
    public static int actionTicks = 0;
    public static boolean cameraLocked = false;
    public static int animTick2;
    public static int activeIndex;
    private static int textOffset;
    public static int animPhase;
    public static int animStep2;
    public static int animationStep;
    public static int touchCount;
    public static int hitX;
    public static int difficultyIndex = 1;
    public static int selectedSlotOffset = 0;
    public static int[] gridCounts = new int[2];
    public static int detailIndex = 0;
    public static int lastRow = 0;
    public static int pendingAction = -1;
    public static int lineCount = 6;
    public static int maxLines = 13;
    public static int tickWindow = 66;
    private static int bannerTick = 3;
    private static int bannerPos = 0;
    private static int bannerLen = 0;
    private static int bannerSpeed = 0;
    public static int cursorX;
    public static boolean bonusAvailable;
    /**
     * StringBuffer is mutable, so every holder of this static reference sees appends and deletions
     * made through any other holder. It is null until created.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    public static int keyCount = 0;
    public static int lastTextWidth = 0;
    public static boolean redrawAll = false;
    static boolean confirmFlag = false;
    public static int lastStep = 0;
    public static int vibrateSetting = 1;
    public static int cellIndex;
    public static int[] slotLimitsA = {2, 2};
    public static int[] slotLimitsB = {5, 5};
    public static int[] slotLimitsC = {5, 5};
    public static String[] labelTexts = new String[2];
    public static boolean exitRequested2 = false;
    public static boolean advanceFlag = false;
    public static int menuPhase = 0;
    public static int[] levelScores = {0, 0};
    public static boolean changed = false;
    private static int cursorRow = 0;
    public static int[] menuItems;
    private static int[] tableIndices = {50, 51, 52, 53, 54, 55, 56, 57, 58};
    private static int xOffset = 30;
    public static int bonusCount = 14;
    public static int lockCount = 45;
    private static int dragStart = 270;
    private static int dragEnd = 144;
    public static int loadProgress = 4;
    public static int cursorStep = 0;
    public static int cursorDir = 4;
    public static byte[] dialogBytes = null;
    public static boolean isDrawn = false;
    public static byte[] stageBytes;
    public static byte[] tileBytes;
    public static Unit playerSecond;
    public static Unit playerThird;
    public static boolean isCharging = false;
    public static int difficulty;
    /**
     * long, starting at 0L. Subtracting two longs stays in long, whereas mixing one with an int
     * widens the int first.
     */
    public static long sessionTime;
    public static long idleDeadline;
    public static int cursorAnim;
    public static int comboCount;
    public static int panelTop;
    public static int panelLeft;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelGap;
    public static boolean isDouble = false;
    public static boolean isRotated;
    public static int mapWidth = 0;
    public static int mapHeight = 2;
    /**
     * Protected, so subclasses and package classes can reach these coordinates. They are not the
     * same variables as the public cameraX2 and cameraY2.
     */
    protected static int cameraX;
    protected static int cameraY;
    public static int hitIndex;
    public static int drawCount;
    public static int scrollMode;
    public static boolean isFlipped;
    public static boolean isWaiting;
    public static Car deadlineTime;
    public static int tickCounter;
    public static boolean dialogOpen;
    public static int targetX;
    public static int targetY;
    public static int velocityX;
    public static int velocityY;
    public static int scrollPhase;
    public static int startX;
    public static int startY;
    public static boolean isSelected;
    public static int buttonState;
    public static boolean isHeld;
    public static boolean isEditing;
    public static int selectedButton;
    public static int buttonCount;
    /**
     * Only a mutable Image, such as one made with Image.createImage(width, height), returns a
     * Graphics from getGraphics(); an immutable image throws IllegalStateException there.
     * offscreenGraphics therefore has to come from a mutable image.
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    public static int stepCount;
    public static int stepLimit;
    public static int insertIndex;
    public static int lineIndex;
    static boolean hasFocus = false;
    public static String bannerText;
    /**
     * Holding the stream in a static field keeps the stream object reachable until the field is
     * reassigned or set to null. Closing it is separate from dropping the reference.
     */
    public static InputStream resourceStream;
    public static int cursorIndex;
    public static short shortValue;
    public static int[] colorIndices;
    public static short shortOffset;
    public static short[] shortList;
    public static int keyIndex;
    static boolean isLocked;
    public static byte[] frameBytes;
    public static byte[][] shapeRows = new byte[4][];
    public static byte[][] cardFaces = new byte[4][];
    public static int[] paletteIndices = new int[4];
    public static Image[] frameImages = new Image[4];
    static byte[] tempBytes = {0, 0, 7, 0, 2, 1, 1, 1, 6, 2, 5, 2, 5, 0};
    static byte[] tempBytes2 = {1, 1, 1, 0, 1, 4, 5, 3, 3, 5, 3, 1};
    /**
     * These String arrays are final references, but each element is an ordinary slot that can be
     * replaced at runtime.
     *
     * These seven-entry name arrays run in parallel with widthTable, heightTable, offsetTable
     * and scaleTable, and match the seven slots of effectImages and hudImages. An entry added to
     * one must be added to all of them to keep the indexes aligned.
     */
    public static final String[] labelNames = {"/1", "/4", "/6", "/1", "/4", "/1", "/1"};
    public static final String[] menuLabels = {"/1", "/1", "/1", "/1", "/1", "/1", "/1"};
    public static final String[] helpLines = {"/1", "/1", "/1", "/1", "/1", "/1", "/1"};
    public static final String[] hintLines = {"/1", "/1", "/1", "/1", "/1", "/1", "/1"};
    /**
     * Four static final int arrays, each set by its initializer. They are independent arrays, so nothing here makes their lengths match.
     */
    public static final int[] widthTable = {0, 0, 0, 0, 0, 0, 0};
    public static final int[] heightTable = {3, 3, 3, 3, 3, 3, 3};
    public static final int[] offsetTable = {9, 9, 9, 9, 9, 9, 9};
    public static final int[] scaleTable = {6, 6, 6, 6, 6, 6, 6};
    public static boolean isReady = false;
    public static int cursorLimit = 10;
    public static byte[] vertexBytes;
    /**
     * Package-private byte[][]. It is a separate field from cardImages, cardTiles and the
     * cardTilesA to cardTilesD fields declared later.
     */
    static byte[][] cardData = new byte[8][];
    static int bankIndex = 0;
    static int activeBank = 0;
    static int bankState = 8;
    static int mapCols;
    static int mapRows;
    /**
     * The four tile arrays share the length 4784, so an index valid in one is valid in all.
     * Changing one size without the others breaks that.
     */
    static byte[] paddingBytes = new byte[4784];
    private static byte[] tileMaskB = new byte[4784];
    private static short[] tileLookupA = new short[4784];
    private static short[] tileLookupB = new short[4784];
    private static int levelTick;
    private static int lookupCountB;
    static Image[] imageSlots = new Image[8];
    static int[] slotTimes;
    static int[] slotValues;
    static int highScore = 0;
    static int saveSlot = 2;
    static int modeIndex = 6;
    static boolean isSpecial = false;
    static boolean isAnimated = false;
    static byte[] xData = {0, 0, 0, 0, 0, 0, 0};
    static int optionB = 0;
    static int tempSlot = 4;
    static int lastPage = 0;
    static int lineStart = 0;
    /**
     * lineEnd has to stay above the arrays sized from it. Java rejects a simple-name forward
     * reference to a static field inside a static initializer.
     */
    static int lineEnd = 60;
    /**
     * This array uses the literal 60 while its neighbours use lineEnd. If lineEnd
     * changes, this line has to change with it, or the parallel card arrays will differ in length.
     */
    static short[] cardValues = new short[60];
    static short[] cardSuits = new short[lineEnd];
    static short[] cardRanks = new short[lineEnd];
    static short[] deckOrder = new short[lineEnd];
    static byte[] wordBytes = new byte[lineEnd];
    static byte[] rowBytes = new byte[lineEnd];
    static int scrollIndex;
    static int scrollCount;
    static int[] widthValues = new int[lineEnd];
    public static boolean isVisible = false;
    public static int[] xCoords = {37, 800, 1561, 301, 2708, 631, 1068, 1290};
    static boolean repaintNeeded;
    static int rowStart;
    static int rowEnd;
    static int rowIndex;
    public static int gridCount = 0;
    static boolean isTransparent;
    public static int limitValue;
    public static int[] yCoords = new int[22];
    public static int[] spriteSlots = new int[50];
    public static int stepIndex;
    public static boolean isRepeating = false;
    public static boolean isDragging = false;
    public static boolean isZoomed = true;
    public static String headerText = null;
    public static int[] bufferValues;
    public static int gridX = 10;
    public static int gridY = 197;
    public static int gridDepth = 0;
    public static StringBuffer logBuffer = new StringBuffer();
    public static int cellX = 0;
    public static int cellZ = 3;
    public static int cellCount;
    public static long bestTime = 0L;
    public static boolean isFinished = false;
    public static boolean isPlayable = false;
    public static int[] pickCells = new int[11];
    public static int cellMask;
    public static boolean isBlinking = true;
    public static boolean vibrateFlag = true;
    public static final int[] cTable = {4, 4, 4, 4, 16};
    public static int cfCount = 0;
    public static long lastEventTime = 0L;
    public static boolean showExtras = true;
    public static boolean helpFlag = true;
    static String buttonLabel = null;
    static int cgValue;
    private static int tickDelta = 48;
    private static int tickLimit = 36;
    private static int lastScreenState = 0;
    private static int repeatCount;
    public static int chCount;
    public static int ciIndex = 0;
    public static int cjIndex = 0;
    public static int ckCount;
    public static int clCount;
    public static int cmCount;
    public static int cnCount;
    public static int coCount;
    public static int textColor;
    public static int textOutline;
    public static int textFlags;
    public static int csCount;
    public static int ctCount;
    public static int cuCount;
    public static boolean isDisabled = true;
    public static int cvCount = 7;
    public static int cwCount = 187;
    public static int cxCount;
    public static boolean isInverted = false;
    public static int cyCount = 0;
    public static int czCount = 0;
    public static int cACount = 67584;
    public static int cBCount;
    public static int cCCount;
    public static int cDCount;
    public static int cECount;
    public static int cFCount;
    public static boolean isSwapped;
    public static boolean isOpen;
    /**
     * Static final ints without an initializer are blank finals, not constant variables. Unlike a
     * literal-initialized constant, their values are not inlined into other classes and are read
     * at runtime. They are still fixed after class initialization.
     */
    static final int maxSlots;
    static final int maxRows;
    static final int maxCols;
    private static int menuTick;
    /**
     * Blank static final byte array that is package-private, so only classes in the same package
     * can read it or change its elements.
     */
    static final byte[] keyTable;
    static byte[] bitmapBytes;
    static byte[] pixelBytes;
    public static boolean isFull;
    public static int cJIndex;
    public static int cKIndex;
    public static int cLIndex;
    public static short[] hitTable;
    public static int minTick;
    public static int maxTick;
    public static int currentTick;
    public static boolean isStopped;
    public static short[] iTable;
    public static int cPIndex;
    public static boolean isClosing;
    public static boolean isOpening;
    public static boolean isActive;
    public static int cQIndex;
    /**
     * long arrays, so each element starts at 0L once allocated. The array fields themselves are
     * null until then.
     */
    public static long[] keyTimes;
    public static long[] frameTimes;
    public static int cRIndex;
    public static int[] flagsPrimary;
    public static int[] flagsSecondary;
    public static int[] flagsTertiary;
    static int[] gFlags;
    static int[] hFlags;
    static int[] flagsQuaternary;
    static int cSIndex;
    public static int[] jValues;
    public static long[] cTimes;
    /**
     * Single signed bytes from -128 to 127. Comparing one to an int literal such as 200 is always
     * false, because the byte is widened to an int in the range -128..127 before the comparison.
     */
    public static byte bFlag;
    public static byte cFlag;
    public static int cTIndex;
    public static int counterU;
    public static int gameMode;
    public static int prevModeCode;
    public static int counterX;
    public static int counterY;
    public static int counterZ;
    public static int counterA;
    public static int counterB;
    public static int counterC;
    public static int counterD;
    public static int counterE;
    public static int counterF;
    public static int counterG;
    public static int counterH;
    public static int counterI;
    public static int counterJ;
    public static int[] kTable;
    public static int[] lTable;
    public static int counterK;
    public static int counterL;
    public static int counterM;
    public static int counterN;
    public static int counterO;
    public static int counterP;
    public static int[] mTable;
    public static boolean isEnabled;
    public static Image cursorImage;
    /**
     * Null until a Random is created. After that, nextInt(n) returns 0 to n-1, so nextInt(6)
     * yields 0 through 5, and a bound of zero or less throws IllegalArgumentException.
     */
    public static Random random;
    public static int counterQ;
    public static byte[] dataBytes;
    public static short[][] statTable;
    public static int visibleCardCount;
    public static byte[] goalLog;
    static byte[] dataBlob;
    static short cardShort;
    public static byte[] gridBytes;
    /**
     * Once allocated, a boolean array starts with every element false, so only true entries ever
     * need to be set explicitly.
     */
    public static boolean[] flagArray;
    public static int[] cardCounts;
    public static byte[] dbPageTable;
    public static byte[] dbFontTable;
    public static short[] jTable;
    public static short[] nameIds;
    public static int counterS;
    public static byte[] jData;
    public static byte[] kData;
    public static String[] unitNames;
    public static String[] gLabels;
    public static String[] hLabels;
    static String[] labelArray;
    public static String[][] nameTable;
    public static String[] jLabels;
    public static byte[][] cardImages;
    public static byte[] lData;
    /**
     * Seven blank static final int arrays. Each reference is set once during class initialization.
     * Public access means any class can still rewrite their elements.
     */
    public static final int[] oTable;
    public static final int[] pTable;
    public static final int[] qTable;
    public static final int[] rTable;
    public static final int[] sTable;
    public static final int[] tTable;
    public static final int[] uTable;
    public static int diffBit;
    /**
     * final on an int[][] fixes only the outer reference. Rows can be replaced, can have different
     * lengths, and their contents can change.
     */
    public static final int[][] eTable;
    public static int commitState;
    public static boolean isAvailable;
    public static int counterV;
    public static int counterW;
    public static boolean isEnabled2;
    public static int bonusTimer;
    public static byte[] mData;
    public static byte[] editRecord;
    public static int editCodeA;
    public static int editCodeB;
    public static int editCountUp;
    public static int editCountDown;
    public static int editScroll;
    public static String infoText;
    public static String detailText;
    public static int matchValue;
    public static byte[] tempBuffer;
    public static short[] lValues;
    public static int recordTicks;
    public static int recordLimit;
    public static int[] cardIdList;
    public static String[] rankNames;
    public static boolean isReset;
    public static int[] wIndices;
    public static int recordOffset;
    public static int recordStep;
    public static int[] pointList;
    public static int[] yValues;
    public static int selectedCard;
    public static int selectedKind;
    public static int selectedCount;
    public static int[] scoreBuffer;
    public static boolean isLooping;
    public static boolean newRecordFlag;
    public static int lastScore;
    public static byte[] pData;
    static int dMIndex;
    public static boolean isHeavy;
    private static int[] axTable;
    private static int[] ayTable;
    public static final int[] aaTable;
    public static boolean blinkOn;
    public static boolean isRotating;
    private static char[][] charRows;
    private static int titleTick;
    private static boolean hasOverlay;
    public static int pickIndex;
    public static boolean isSoundOn;
    public static int[] itemLevels;
    public static int dOIndex;
    public static String keyName;
    public static boolean isGrabbed;
    public static boolean isFixed;
    public static byte[] qData;
    public static byte[] rData;
    public static byte[] sData;
    public static byte[] dbMaterialTable;
    /**
     * A second shared StringBuffer, distinct from textBuffer and logBuffer, so text appended to
     * one never appears in the others.
     */
    public static StringBuffer inputBuffer;
    public static String serverName;
    public static int cursorPos;
    public static boolean hasPendingItem;
    public static int pendingAction2;
    public static String errorMessage;
    public static int dRIndex;
    public static boolean confirmEnabled;
    public static boolean isAwake;
    public static int dSIndex;
    public static int dTIndex;
    public static int dUIndex;
    public static Image overlayImage;
    public static int[] pixelBuffer;
    public static String dialogMessage;
    public static int[] adValues;
    public static boolean isRunning;
    public static boolean isSaving;
    public static boolean autoPlay;
    public static int soundType;
    public static SoundEngine features;
    public static boolean isMuted;
    public static long lastKeyTime;
    public static int recordCount;
    public static byte[] uData;
    public static int timeLimitMs;
    public static boolean isDone;
    public static boolean isWon;
    /**
     * Blank static final byte array. Like the other final tables, its reference cannot change
     * after class initialization.
     */
    public static final byte[] vData;
    public static byte[][] cardTiles;
    public static byte[] scoreBytes;
    public static int[] aeValues;
    public static byte[][] jRows;
    public static short[] mShorts;
    public static short[] nShorts;
    public static short[] shortTableC;
    public static byte[] xBytes2;
    static short[] pShorts;
    public static short[] qShorts;
    public static short[] activeCards;
    public static byte[][] statTable2;
    /**
     * Three-level short arrays. Each level is a separate object that may be null or jagged, so
     * layerA[i][j][k] can throw NullPointerException at whichever level has not been allocated.
     */
    public static short[][][] layerA;
    public static short[][][] layerB;
    public static short[][][] layerC;
    public static short[][][] layerD;
    public static short[][][] layerE;
    /**
     * Three independent short[][] fields. Allocating one does not allocate the others.
     */
    public static short[][] winTable;
    public static short[][] lossTable;
    public static short[][] drawTable;
    public static short[] sShorts;
    public static short[] tShorts;
    public static short[] uShorts;
    public static short[][] fShorts;
    public static short[][] gShorts;
    public static short[] vShorts;
    public static short[] wShorts;
    public static byte dFlag;
    public static byte eFlag;
    public static int dYIndex;
    public static int menuChoice;
    public static int eaIndex;
    public static int activeBase;
    public static int ecIndex;
    public static short[] xShorts;
    public static int edIndex;
    public static byte fFlag;
    public static boolean fastMode;
    public static boolean flagOneDone;
    public static boolean flagTwoDone;
    public static boolean flagThreeDone;
    public static int pageSize;
    public static int efIndex;
    public static int gameMode2;
    public static int level;
    public static boolean isMovable;
    public static boolean isBlocked;
    public static boolean drawSplit;
    public static boolean drawLines;
    public static boolean overflowFlag;
    public static boolean saveSucceeded;
    public static boolean isSaved;
    public static boolean saveEnabled;
    public static boolean isLoaded;
    public static int eiIndex;
    public static int ejIndex;
    public static int ekIndex;
    public static int modeSubtype;
    public static int emIndex;
    public static int selectedMode;
    public static int editMode;
    public static int epIndex;
    public static int lastAction;
    public static boolean needsRefresh;
    public static boolean forceRedraw;
    public static int alternateCard;
    public static int alternatePage;
    public static int etIndex;
    public static final int[] afValues;
    public static boolean inputReset;
    public static final short[] yShorts;
    /**
     * A javax.microedition.rms RecordStore reference, null until opened. RMS record IDs start at
     * 1, not 0, and a store opened several times stays open until closeRecordStore has been called
     * as many times.
     */
    static RecordStore recordStore;
    public static byte[] yData;
    public static boolean previewFlag;
    public static boolean isActivated;
    public static int euIndex;
    public static int evIndex;
    public static byte[][] lRows;
    public static byte[] playerCards;
    public static int rowOffset;
    public static int cardSelection;
    public static int[] agValues;
    public static int eyIndex;
    public static String[] playerNames;
    public static boolean isStarted;
    public static boolean isEnded;
    public static int ezIndex;
    public static byte[] resultCounts;
    public static byte[] abData;
    public static int eAIndex;
    public static byte[] slotColumns;
    public static int eBIndex;
    public static boolean extendedMode;
    public static boolean cheatFlag;
    public static boolean inputLocked;
    public static int[] ahValues;
    public static int[] aiValues;
    static int eCIndex;
    public static int eDIndex;
    public static boolean isFailed;
    public static boolean isCompleted;
    public static int eEIndex;
    static boolean hasSelection;
    /**
     * One of the only two instance fields. Each GameState2 object gets its own copy, initialized
     * to false when that object is constructed, while every static field stays shared across
     * instances.
     */
    private boolean suspended = false;
    /**
     * Also per-instance, starting at 0 for each new object. Unlike the static state above, a
     * second GameState2 instance would not see this value.
     */
    private int resumeSound;
    /**
     * Private and static: one Dialog reference shared by all instances, reachable only from
     * GameState2 itself, and null until assigned.
     */
    private static Dialog dialog;
    public static boolean isOver;
    private static int pendingScreen;
    public static boolean isInfo;
    /**
     * Private ints starting at 0. Together with the private booleans below, they are reachable
     * only from within this class.
     */
    private static int hitTime;
    private static int releaseTime;
    private static boolean isMouseDown;
    private static boolean isKeyDown;
    private static boolean isTouch;
    public static byte[] adData;
    public static byte[] aeData;
    public static int eFIndex;
    public static final int[] ajValues;
    public static byte[] afData;
    public static byte[] agData;
    public static int eGIndex;
    public static int eHIndex;
    private static int fSOffset;
    public static boolean isAnimating;
    public static int eIIndex;
    public static int eJIndex;
    public static boolean isPressed;
    public static boolean isReleased;
    public static long jTimer;
    public static long totalTime;
    public static boolean isDirty;
    public static byte[] ahData;
    public static StringBuffer logText;
    public static final int[] akValues;
    public static String mLabel;
    public static long lastKeyTime2;
    /**
     * Allocating this array gives slots only: each StringBuffer element is null until a buffer is
     * created and stored in it.
     */
    public static StringBuffer[] bufferArray;
    private static int fTOffset;
    public static int eKIndex;
    static boolean insertDone;
    private static int fUOffset;
    public static String levelName;
    public static short dShort;
    public static String musicName;
    public static String nameB;
    public static String creditsText;
    public static int eMIndex;
    /**
     * char is unsigned, from 0 to 65535, so unlike the byte tables these entries never read back
     * negative. Both arrays are blank finals.
     */
    static final char[] alphabet;
    static final char[] symbolTable;
    static String[] menuTexts;
    public static byte[][] cardTilesA;
    public static byte[][] cardTilesB;
    public static byte[][] cardTilesC;
    public static byte[][] cardTilesD;
    public static byte[][] qRows;
    public static short[] zShorts;
    /**
     * Blank static final byte array, public, so any class can overwrite its elements even though
     * the reference stays fixed.
     */
    public static final byte[] aiBytes;
    public static boolean isBrief;
    public static boolean isFirst;
    public static boolean isSecond;
    public static boolean hasCharm;
    private static boolean isSpecialMode;
    public static boolean isBonus;
    public static boolean isFinal;
    public static boolean isGhost;
    public static int damageScale;
    public static byte priceStep;
    public static int selectedCardIndex;
    public static int lifeCount;
    public static String cardName;
    public static String cardDescription;
    public static int selectedCardValue;
    public static int selectedCardId;
    public static int[][] fGrid;
    public static short[] aShorts;
    /**
     * defaultTable and akBytes are separate blank finals. Each must be assigned exactly once
     * during class initialization.
     */
    public static final byte[] defaultTable;
    public static final byte[] akBytes;
    public static byte[] alBytes;
    public static boolean isFilled;
    public static short[] bShorts;
    public static short[] cShorts;
    public static short[] dShorts;
    public static short[] eShorts;
    public static short[] fShortsB;
    public static short eShort;
    public static short fShort;
    public static short gShort;
    public static short hShort;
    public static int eSIndex;
    public static int eTIndex;
    public static int eUIndex;
    public static int eVIndex;
    public static int eWIndex;
    public static byte[] amBytes;
    /**
     * anBytes and aoBytes are final, unlike the non-final amBytes just above, which can be
     * replaced with a different array at any time.
     */
    public static final byte[] anBytes;
    public static final byte[] aoBytes;
    public static int[] alValues;
    public static int eXIndex;
    public static int eYIndex;
    public static int eZIndex;
    public static int faIndex;
    public static int fbIndex;
    public static int[] stepSizes;
    public static boolean isShown;
    public static boolean isHint;
    public static int fcIndex;
    public static int fdIndex;
    public static short[] gTable;
    public static byte[][] statBytes;
    public static byte hFlag;
    public static int feIndex;
    public static int ffIndex;
    public static byte[] historyBytes;
    public static byte[] aqData;
    /**
     * A boolean array whose elements default to false when it is allocated. The field itself is
     * null until that happens.
     */
    public static boolean[] keyPressed;
    public static int fgIndex;
    public static int fhIndex;
    public static short[][] gridIds;
    public static int[] anValues;
    public static byte[] arData;
    public static byte[] asData;
    public static byte[] atData;
    public static int fiIndex;
    /**
     * Three blank final int tables, each assigned once during class initialization and independent
     * in length.
     */
    public static final int[] aoTable;
    public static final int[] apTable;
    public static final int[] aqTable;
    public static String versionText;
    public static int fjIndex;
    public static final int[] arTable;
    public static final int[] asTable;
    public static final int[] atTable;
    public static final int[] auTable;
    /**
     * Four final int[][] grids. Only each outer reference is fixed; their rows and cells remain
     * writable.
     */
    public static final int[][] gGrid;
    public static final int[][] hGrid;
    public static final int[][] iGrid;
    public static final int[][] jGrid;
    /**
     * Six separate signed byte fields, each starting at 0. Arithmetic on them is done in int and
     * needs a cast to store the result back.
     */
    public static byte iFlag;
    public static byte jFlag;
    public static byte kFlag;
    public static byte lFlag;
    public static byte mFlag;
    public static byte nFlag;
    public static boolean isAuto;
    public static boolean isCleared;
    public static boolean isBuilt;
    public static int[][] kGrid;
    public static int[][] lGrid;
    public static boolean isGathering;
    public static boolean isDrawn2;
    public static byte[] auData;
    public static byte[] avData;
    public static byte[] awData;
    public static byte[] axData;
    public static int formationType;
    public static byte oFlag;
    public static boolean isDefeated;
    public static int flIndex;
    public static int cursorMode;
    public static int cursorCount;
    public static int rowLimit;
    public static int colLimit;
    public static int pageNumber;
    public static boolean isGood;
    public static boolean isBad;
    public static boolean isOld;
    public static boolean isNew;
    public static int lastFrameRate;
    public static int speedStep;
    /**
     * Null until allocated. Once created with new int[n], every element starts at 0, and index n
     * or above throws ArrayIndexOutOfBoundsException.
     */
    public static int[] avValues;
    public static int pulseOffset;
    /**
     * Fields that the match code, the screens and the DB editor read or write and that no
     * declaration above holds. Link and multiplayer state (broadcasting, broadcastPending) belongs
     * to the link component, which is not shipped: with no second device nothing sets it.
     */
    public static int heat;
    public static int posA;
    public static int posB;
    public static int queueSaved;
    public static boolean rebuildPending;
    public static boolean selectionActive;
    public static boolean quickRestart;
    public static boolean broadcasting;
    public static boolean broadcastPending;
    public static boolean leftAttacking;
    public static int stateFlags;
    public static int roundScoreA;
    public static int roundScoreB;
    public static int roundScoreC;
    public static boolean showTopFlag;
    public static boolean showBottomFlag;
    public static boolean inAction;
    public static boolean firstSideOnly;
    public static boolean challengeEnabled;
    public static boolean challengeReceived;
    public static boolean challengePending;
    public static int challengerTeam;
    public static boolean scoreOnly;
    public static boolean longHelp;
    public static boolean pagedHelp;
    public static boolean exitHidden;
    public static int helpTopic;
    public static int thirdProgress;
    public static int fourthProgress;
    public static byte flagBits;
    public static int keyState;
    public static String customHint;
    /**
     * The last static field. It starts false by default, and its initialization order comes after
     * every field declared above it.
     */
    public static boolean isSolid;

    static {

        // The static block starts here and runs after all field initializers above. That is why it
        // can read bonusCount (already 14) when it computes counterY.
        final int[][] OLD_TYPE_REMAP = new int[][]{
                {5, 6, 0, 12, 2, 83, 103, 123, 164, 84},
                {7, 10, 54, 51, 62, 104, 124, 85, 105, 86}
        };
        int[] orderTable = {5, 6, 4, 3, 2, 0, 1, 9, 13, 21, 12, 11, 7, 8, 10};
        int[] levelSpeeds = {60, 65, 70, 75, 80, 85, 90, 95};
        int[] indexOrder = {13, 31, 18, 15, 28, 23, 8, 20, 16, 11, 24, 4, 0};

        // Positions of '0', 'A' and one past 'Z' in the font's character set
        maxSlots = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .indexOf(48);
        // In this character string 'A' sits at index 0 and the digits run 0 to 9 consecutively
        // from index 52, after 26 upper-case and 26 lower-case letters. Digit d is therefore at
        // maxSlots + d. All three strings must stay identical, or the three indexes will
        // describe different glyph orders.
        maxRows = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .indexOf(65);
        // 'Z' is at index 25, so this yields 26, and indexes from maxRows up to but not
        // including maxCols cover the 26 capitals. If 'Z' were missing, indexOf would return
        // -1 and the +1 would produce 0, leaving that range empty.
        maxCols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e\u00ba\u00b0\u00a5\u0130&"
                .indexOf(90) + 1;
        // bitmapBytes and pixelBytes below are given the same length of three.
        keyTable = new byte[]{-1, 0, 1};
        bitmapBytes = new byte[3];
        pixelBytes = new byte[3];
        isFull = false;
        hitTable = new short[284];
        isStopped = true;
        isClosing = false;
        cQIndex = 0;
        keyTimes = new long[18];
        frameTimes = new long[18];
        // cRIndex has to be assigned before the arrays sized from it. Any earlier use would see
        // the previous value, which is 0 if nothing else set it first.
        cRIndex = 2;
        // flagsPrimary, cardCounts, hLabels and similar arrays use the literal 2 instead of
        // cRIndex. Changing cRIndex alone would resize only teamPos, teamTarget and
        // flagsQuaternary.
        flagsPrimary = new int[2];
        flagsSecondary = new int[cRIndex];
        flagsTertiary = new int[cRIndex];
        gFlags = new int[cRIndex];
        hFlags = new int[cRIndex];
        flagsQuaternary = new int[cRIndex];
        jValues = new int[6];
        cTimes = new long[6];
        bFlag = -1;
        cFlag = 8;
        // counterX must be set before the six divisions that follow. Changing it rescales all
        // of them together.
        counterX = 6;
        // With bonusCount at 14 this evaluates to 130 + 14 + 140 = 284.
        counterY = 130 + bonusCount + 140;
        counterZ = 155;
        // Integer division gives 528 / 6 = 88 and 336 / 6 = 56. Below that, 1056 / 6 = 176 and 672
        // / 6 = 112.
        counterA = 528 / counterX;
        counterB = 336 / counterX;
        counterC = 1056 / counterX;
        counterD = 672 / counterX;
        counterE = 168 / counterX;
        // 356 / 6 truncates to 59 (the exact quotient is about 59.33). Box heights come out about
        // a third of a pixel short after scaling.
        counterF = 356 / counterX;
        counterG = 0;
        counterH = 0;
        counterI = 0;
        counterJ = 0;
        kTable = new int[2];
        lTable = new int[]{0, 3149709, 11184810, 15450368, 8585216, 5035773, 1644825, 6824739, 15070309, 4473935,
                11272322, 8727810};
        counterK = 0;
        counterL = 0;
        counterM = 0;
        counterN = 0;
        counterO = 0;
        counterP = 0;
        mTable = new int[44];
        // Random() seeds itself from the platform, so sequences differ from run to run. Code that
        // needs a repeatable sequence has to call setSeed on this shared instance first.
        random = new Random();
        counterQ = 0;
        statTable = new short[2][13];
        goalLog = new byte[600];
        flagArray = new boolean[204];
        cardCounts = new int[2];
        hLabels = new String[2];
        labelArray = new String[2];
        nameTable = new String[2][30];
        jLabels = new String[11];
        cardImages = new byte[2][8];
        lData = new byte[2100];
        // In each of these six-value arrays, every even-indexed entry is no larger than the value
        // after it; for oTable the pairs are 45–65, 55–75 and 65–75. Any code that draws a
        // value between a pair relies on that order.
        oTable = new int[]{45, 65, 55, 75, 65, 75};
        pTable = new int[]{60, 75, 55, 75, 30, 40};
        qTable = new int[]{65, 80, 70, 80, 65, 80};
        rTable = new int[]{65, 80, 60, 80, 60, 80};
        sTable = new int[]{60, 75, 60, 80, 65, 80};
        tTable = new int[]{70, 75, 75, 80, 70, 80};
        // The sixteen values likewise form eight ascending pairs, for example 123 to 142 and 83 to
        // 102. The pairs are not sorted relative to one another.
        uTable = new int[]{123, 142, 83, 102, 103, 122, 143, 162, 163, 180, 181, 196, 197, 216, 217, 236};
        // The rows have different even lengths: four, six or eight entries. A reader must use each
        // row's own length rather than a fixed width, or it will overrun the fourth row and skip
        // the end of the sixth.
        eTable = new int[][]{{0, 85, 9, 75, 2, 80}, {0, 75, 10, 80, 2, 85}, {0, 80, 10, 85, 2, 75},
                {2, 85, 13, 85}, {12, 75, 7, 85, 2, 80}, {1, 80, 9, 75, 12, 75, 10, 80}, {12, 85, 7, 75, 13, 75}};
        commitState = 0;
        isAvailable = false;
        counterV = 0;
        counterW = 0;
        editCodeA = 40;
        editCodeB = 43;
        editCountUp = 0;
        editCountDown = 0;
        editScroll = 0;
        matchValue = 0;
        tempBuffer = new byte[]{0, 0};
        lValues = new short[]{0, 0, 0, 0};
        recordTicks = 0;
        isReset = false;
        // All ten slots start at -1, a value that differs from every non-negative index, while
        // recordOffset and recordStep start at 0.
        wIndices = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        recordOffset = 0;
        recordStep = 0;
        pointList = new int[22];
        yValues = new int[30];
        selectedCard = -1;
        selectedKind = 0;
        selectedCount = 0;
        scoreBuffer = new int[]{0, 0, 0};
        isLooping = false;
        newRecordFlag = false;
        lastScore = -1;
        pData = new byte[2];
        isHeavy = false;
        axTable = new int[]{10, 3, 10, 6};
        ayTable = new int[]{50, 35, 50, 50};
        aaTable = new int[]{1, 3, 1, 1};
        blinkOn = true;
        isRotating = false;
        // Row 0 holds a space and row 1 a period and an apostrophe. The lower-case alphabet
        // follows in rows of six, ending with y and z in row 6, and each row has its own length.
        charRows = new char[][]{{' '}, {'.', '\''}, {'a', 'b', 'c', 'd', 'e', 'f'},
                {'g', 'h', 'i', 'j', 'k', 'l'}, {'m', 'n', 'o', 'p', 'q', 'r'}, {'s', 't', 'u', 'v', 'w', 'x'},
                {'y', 'z'}};
        titleTick = 2;
        hasOverlay = false;
        pickIndex = 0;
        isSoundOn = false;
        itemLevels = new int[10];
        dOIndex = -1;
        isGrabbed = false;
        isFixed = false;
        cursorPos = 0;
        hasPendingItem = false;
        pendingAction2 = 1;
        dRIndex = 0;
        confirmEnabled = false;
        isAwake = false;
        dSIndex = 0;
        dTIndex = 0;
        dUIndex = 0;
        isRunning = false;
        isSaving = false;
        int[] popupSizes = {4, 4, 3, 4, 6, 4, 4, 6, 2, 2, 2, -1, -1, -1, -1, -1};
        soundType = -1;
        features = null;
        isMuted = true;
        lastKeyTime = 0L;
        timeLimitMs = 300000;
        vData = new byte[693];
        // cardTiles has 58 rows of eight bytes, while cardTilesA, cardTilesB, cardTilesC and
        // cardTilesD further down have 32 rows. An index valid here may be out of range there.
        cardTiles = new byte[58][8];
        scoreBytes = new byte[242];
        aeValues = new int[2];
        jRows = new byte[2][30];
        // mShorts, nShorts and shortTableC are parallel 32-entry arrays. A club index
        // must be below 32 in all three.
        mShorts = new short[32];
        nShorts = new short[32];
        shortTableC = new short[32];
        pShorts = new short[16];
        qShorts = new short[121];
        // Each group array has five rows shaped like the single-row arrays after it: 30 entries
        // per fixture row, 11 per table row. A group's row can therefore be copied to or from
        // sShorts, tShorts, vShorts, wShorts or uShorts entry for entry.
        statTable2 = new byte[5][10];
        winTable = new short[5][30];
        lossTable = new short[5][30];
        drawTable = new short[5][11];
        sShorts = new short[30];
        tShorts = new short[30];
        uShorts = new short[11];
        fShorts = new short[5][30];
        gShorts = new short[5][30];
        vShorts = new short[30];
        wShorts = new short[30];
        dFlag = 0;
        eFlag = 0;
        dYIndex = 0;
        menuChoice = 0;
        eaIndex = 0;
        xShorts = new short[128];
        edIndex = 0;
        fFlag = 0;
        pageSize = 0;
        efIndex = 0;
        gameMode2 = 0;
        level = -1;
        isMovable = false;
        isBlocked = false;
        drawSplit = false;
        drawLines = false;
        overflowFlag = false;
        saveSucceeded = false;
        isSaved = false;
        saveEnabled = false;
        isLoaded = false;
        ejIndex = 0;
        ekIndex = 6;
        emIndex = 0;
        epIndex = 0;
        // 511 is nine one-bits, so ANDing a value with etIndex keeps only 0 to 511. For
        // example, 600 becomes 88.
        etIndex = 511;
        afValues = new int[]{20, 20, 20, 20, 18};
        inputReset = true;
        yShorts = new short[]{123, 83, 103, 143, 163, 124, 84, 104, 144, 164, 125, 85, 105, 145, 172, 126, 86,
                106, 148, 167, 127, 92, 112, 170};
        int[] rosterWeights = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        recordStore = null;
        euIndex = -1;
        evIndex = 0;
        rowOffset = 0;
        // The fifteen values form five triples. The first two values bound intervals that run
        // downward without gaps (90–100, 80–89, 70–79, 60–69, 45–59), and the third values sum to
        // 100 (5 + 10 + 30 + 30 + 25). Values below 45 fall in no band.
        agValues = new int[]{90, 100, 5, 80, 89, 10, 70, 79, 30, 60, 69, 30, 45, 59, 25};
        eyIndex = 0;
        playerNames = new String[]{"Toivo", "Gato", "Serafeno", "Jakobsen", "Lukakula", "Gelvan", "Del Anello",
                "Shevey", "Heezard", "De Gealy", "Tuya", "Mchedzevic", "Romo", "Daudy", "Deleph", "Morek", "Churchez",
                "Lendowsky", "Bellaid", "Kresko"};
        isStarted = false;
        isEnded = false;
        ezIndex = 0;
        // abData has the same 617-byte length as resultCounts, so a full copy between them fits
        // exactly.
        resultCounts = new byte[617];
        abData = new byte[617];
        eAIndex = 0;
        slotColumns = new byte[33];
        ahValues = new int[]{1, 64, 64, 4, 1};
        aiValues = new int[]{1, 64, 4, 16};
        eCIndex = 0;
        isFailed = false;
        eEIndex = 0;
        String[] debugLabels = {"run speed", "debug defend", "FPS", "tackle fool time", "shoot", "short pass",
                "long pass", "cross pass", "wild shoot"};
        (new int[1])[0] = 1;
        dialog = null;
        pendingScreen = 101;
        isInfo = false;
        hitTime = 0;
        releaseTime = 1;
        isMouseDown = true;
        isKeyDown = false;
        isTouch = false;
        adData = new byte[5];
        aeData = new byte[5];
        eFIndex = 0;
        // The 35 offsets rise strictly from 0 to 746. Each consecutive pair can therefore mark a
        // non-empty span, for example 79 to 108.
        ajValues = new int[]{0, 5, 9, 13, 17, 18, 19, 20, 21, 22, 23, 27, 31, 33, 34, 36, 40, 44, 48, 53, 63, 66,
                69, 72, 76, 79, 108, 109, 118, 127, 131, 198, 251, 274, 746};
        eGIndex = -1;
        eHIndex = 0;
        fSOffset = 0;
        isAnimating = false;
        isPressed = false;
        isReleased = false;
        jTimer = 60L;
        totalTime = 0L;
        isDirty = false;
        ahData = new byte[1310];
        logText = new StringBuffer();
        akValues = new int[]{55, 80, 105};
        mLabel = "";
        // This records the time the class was initialized, that is, its first active use. That can
        // be later than when the application itself started.
        lastKeyTime2 = System.currentTimeMillis();
        // Three separate buffers, each starting empty. They are distinct objects, so appending to
        // one leaves the others unchanged.
        bufferArray = new StringBuffer[]{new StringBuffer(""), new StringBuffer(""), new StringBuffer("")};
        fTOffset = 0;
        eKIndex = 0;
        insertDone = false;
        fUOffset = 0;
        dShort = 0;
        musicName = "";
        nameB = "";
        creditsText = "";
        // The 63 characters are the 26 capitals, the 26 lower-case letters, the ten digits and a
        // comma, each appearing once.
        alphabet = new char[]{'X', 'K', 'Y', 'I', 'J', 'Z', 'Q', 'V', 'D', 'E', 'B', 'P', 'W', 'R', 'S', 'L',
                'G', 'N', 'O', 'T', 'U', 'H', 'M', 'A', 'C', 'F', 'x', 'k', 'y', 'i', 'j', 'z', 'q', 'v', 'd', 'e', 'b',
                'p', 'w', 'r', 's', 'l', 'g', 'n', 'o', 't', 'u', 'h', 'm', 'a', 'c', 'f', '8', '3', '6', '1', '9', '7',
                '2', '5', '0', '4', ','};
        // This array holds the same 63 symbols as alphabet in a different order, again each
        // appearing once. A character's position in one array therefore picks exactly one
        // character in the other.
        symbolTable = new char[]{'V', 'D', 'E', 'B', 'P', 'W', 'R', 'X', 'K', 'Y', 'I', 'J', 'Z', 'Q', 'H', 'M',
                'A', 'C', 'F', 'x', 'k', 'S', 'L', 'G', 'N', 'O', 'U', 'T', 'e', 'b', 'p', 'w', 'r', 's', '1', 'y', 'i',
                'j', 'z', 'q', 'v', 'd', 'a', 'c', 'f', '8', '3', '6', 'm', 'g', 'n', 'o', 't', 'u', 'h', ',', '9', '7',
                '2', '5', '0', '4', 'l'};
        menuTexts = new String[123];
        // The row index equals the keypad digit. Rows 2 to 9 list the capitals, then the same
        // letters in lower case, then the digit itself; for example, row 7 holds P Q R S p q r s
        // 7.
        char[][] keypadChars = {{'0'}, {'1'}, {'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'},
                {'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'},
                {'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
                {'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}};
        cardTilesA = new byte[32][8];
        cardTilesB = new byte[32][8];
        cardTilesC = new byte[32][8];
        cardTilesD = new byte[32][8];
        zShorts = new short[64];
        // Entry n has n bits set, counting down from bit 5. For example, entry 3 is 32 + 16 + 8 =
        // 56 and entry 5 is 62.
        aiBytes = new byte[]{0, 32, 48, 56, 60, 62};
        isBrief = false;
        isFirst = false;
        isSecond = false;
        hasCharm = false;
        isSpecialMode = false;
        isBonus = false;
        isFinal = false;
        isGhost = false;
        damageScale = 0;
        priceStep = 0;
        selectedCardIndex = 0;
        lifeCount = 0;
        cardName = "";
        cardDescription = "";
        fGrid = new int[2][20];
        aShorts = new short[2];
        defaultTable = new byte[]{6, 0, 6, 0, 6, 0, 0, 0, 6, 0, 0, 1, 1, 0, 0, 2, 6, 0, 0, 3, 6, 0, 6, 0, 3, 7, 3,
                8, 6, 0, 0, 4, 2, 0, 0, 5, 2, 1, 0, 6, 6, 0, 6, 0, 3, 9, 3, 10, 6, 0, 0, 7, 2, 2, 0, 8, 6, 0, 0, 9, 2, 2,
                0, 10, 6, 0, 0, 11, 2, 1, 0, 12, 2, 0, 0, 13, 6, 0, 0, 14, 6, 0, 0, 15, 6, 0, 0, 16, 6, 0, 0, 17, 6, 0,
                0, 18, 6, 0, 6, 0, 6, 0, 0, 19, 0, 20, 0, 21, 0, 22, 0, 23, 6, 0, 0, 24, 1, 1, 0, 25, 6, 0, 6, 0, 3, 11,
                3, 12, 6, 0, 0, 26, 2, 3, 0, 27, 2, 3, 0, 28, 6, 0, 0, 29, 1, 2, 0, 30, 6, 0, 0, 31, 2, 4, 0, 32, 2, 4,
                0, 33, 1, 3, 0, 34, 2, 5, 0, 35, 2, 5, 0, 36, 1, 4, 0, 37, 6, 0, 2, 6, 6, 0, 3, 13, 6, 0, 3, 14, 6, 0, 6,
                0, 3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3, 6, 6, 0};
        akBytes = new byte[]{6, 0, 6, 0, 6, 0, 0, 0, 6, 0, 0, 1, 1, 0, 6, 0, 6, 0, 0, 2, 6, 0, 6, 0, 3, 7, 3,
                8, 6, 0, 0, 3, 2, 0, 6, 0, 2, 1, 0, 4, 6, 0, 6, 0, 3, 9, 3, 10, 6, 0, 0, 5, 2, 2, 0, 6, 6, 0, 6, 0, 2, 2,
                0, 7, 6, 0, 0, 8, 2, 1, 6, 0, 2, 0, 0, 9, 6, 0, 0, 10, 6, 0, 6, 0, 6, 0, 0, 11, 6, 0, 6, 0, 6, 0, 0, 12,
                6, 0, 6, 0, 6, 0, 0, 13, 6, 0, 0, 14, 6, 0, 6, 0, 6, 0, 0, 15, 1, 1, 0, 16, 6, 0, 6, 0, 3, 11, 3, 12, 6,
                0, 6, 0, 2, 3, 0, 17, 2, 3, 6, 0, 6, 0, 0, 18, 1, 2, 0, 19, 6, 0, 6, 0, 2, 4, 0, 20, 2, 4, 6, 0, 1, 3,
                6, 0, 2, 5, 0, 21, 2, 5, 6, 0, 1, 4, 6, 0, 6, 0, 2, 6, 6, 0, 3, 13, 6, 0, 3, 14, 6, 0, 6, 0, 3, 0, 3, 1,
                3, 2, 3, 3, 3, 4, 3, 5, 3, 6, 6, 0};
        // The four per-item arrays share 32 entries and must be indexed together. cShorts is
        // a separate array of 20.
        bShorts = new short[32];
        cShorts = new short[20];
        dShorts = new short[32];
        eShorts = new short[32];
        fShortsB = new short[32];
        eShort = 0;
        fShort = 0;
        gShort = 0;
        hShort = 0;
        eSIndex = 0;
        // Selection, previous selection, hover and pressed all start at -1. That value can never
        // equal a valid index into the 32 menu item slots.
        eTIndex = -1;
        eUIndex = -1;
        eVIndex = -1;
        eWIndex = -1;
        amBytes = new byte[120];
        for (int i = 0; i < 120; i++) {
            amBytes[i] = -1;
        }
        anBytes = new byte[]{12, 80, 3, 20, 50, 20, 30, 25, 40, 10, 1, 85, 0, 0, 100};
        aoBytes = new byte[]{90, 55, 25};
        alValues = new int[10];
        eXIndex = 0;
        eYIndex = 0;
        eZIndex = 0;
        faIndex = 0;
        fbIndex = 0;
        stepSizes = new int[]{0, 0, 0, 0, 0, 0, 0};
        isShown = false;
        byte[] trainingModifiers = {-5, 0, 3, 4, 5, -10, 0, 3, 4, 5, -15, -10, 0, 5, 8, -20, -15, 0, 5, 10, -25, -20,
                -10, 0, 10};
        gTable = new short[9];
        statBytes = new byte[2][5];
        hFlag = 0;
        feIndex = 0;
        ffIndex = 0;
        historyBytes = new byte[100];
        aqData = new byte[624];
        fgIndex = 0;
        fhIndex = 0;
        // The six rows hold the ids 0 to 73 exactly once between them. Row 0 has 14 ids and the
        // others 12, and each row is padded with -1 to 18 entries, so a reader must stop at or
        // skip the -1 values.
        gridIds = new short[][]{{0, 1, 2, 3, 4, 5, 36, 37, 38, 39, 40, 41, 72, 73, -1, -1, -1, -1},
                {6, 7, 8, 9, 10, 11, 42, 43, 44, 45, 46, 47, -1, -1, -1, -1, -1, -1},
                {12, 13, 14, 15, 16, 17, 48, 49, 50, 51, 52, 53, -1, -1, -1, -1, -1, -1},
                {18, 19, 20, 21, 22, 23, 54, 55, 56, 57, 58, 59, -1, -1, -1, -1, -1, -1},
                {24, 25, 26, 27, 28, 29, 60, 61, 62, 63, 64, 65, -1, -1, -1, -1, -1, -1},
                {30, 31, 32, 33, 34, 35, 66, 67, 68, 69, 70, 71, -1, -1, -1, -1, -1, -1}};
        anValues = new int[]{20, 20, 20, 20, 18, 16, 20, 20};
        // Java bytes range from -128 to 127, so entries such as -113 equal 143 only when read
        // unsigned (value & 0xFF). Reading them as signed values yields negatives.
        arData = new byte[]{83, 84, 85, 86, 87, 88, 89, 90, 103, 104, 105, 106, 107, 108, 109, 110, -113, -112,
                -111, -110, -109, -108, -107, -106, 123, 124, 125, 126, 127, -128, -127, -126, -93, -92, -91, -90, -89,
                -88, -87, -86};
        asData = new byte[]{0, 18, 22, 26, 31};
        atData = new byte[]{3, 0, 1, 2, 4};
        fiIndex = 0;
        // The fifteen values fall steadily from 500 to 5, so a lower index always gives a larger
        // value.
        aoTable = new int[]{500, 400, 300, 200, 100, 70, 60, 55, 50, 30, 25, 20, 15, 10, 5};
        apTable = new int[]{0, 3, 0, 2, 2, 3, 1, 2, 1, 2, 2, 2, 2, 1, 3, 2, 1, 1, 3, 0, 2, 2, 1, 2};
        aqTable = new int[]{200, 200, 400, 400, 400, 400, 200, 400};
        versionText = "";
        fjIndex = 0;
        // Together, arTable (16 entries) and the lockedIds list below (58 entries) cover every
        // id from 0 to 73 exactly once. Moving an id from one list to the other keeps that split.
        arTable = new int[]{0, 2, 5, 6, 7, 9, 10, 12, 51, 52, 54, 37, 38, 67, 68, 69};
        int[] lockedIds = {1, 3, 4, 8, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                32, 33, 34, 35, 48, 49, 50, 53, 55, 56, 57, 58, 59, 60, 61, 36, 39, 40, 41, 42, 43, 44, 45, 46, 47, 62,
                63, 64, 65, 66, 70, 71, 72, 73};
        asTable = new int[]{4, 15, 5, 12, 13, 8, 9, 2, 10, 11, 6, 17, 7, 18, 19, 14, 24, 21, 25, 26, 20, 22, 30, 27,
                16, 23, 28, 33, 32, 31, 29, 35, 36, 37, 34, 38, 67, 63, 64, 65, 66, 71, 73, 68, 72, 69, 70, 74, 49, 40,
                41, 3, 47, 48, 1, 39, 42, 43, 50, 44, 45, 46, 51, 61, 52, 59, 58, 60, 53, 54, 55, 56, 57, 62};
        atTable = new int[]{32, 8, 12, 3, 12, 2, 12, 3, 32, 8};
        auTable = new int[]{0, 35, 48, 61, 36, 47, 62, 73};
        // Row 0 holds twelve ids, and the other rows hold eight followed by four -1 entries. All
        // rows have a width of 12, matching the largest row.
        gGrid = new int[][]{{7, 10, 0, 5, 12, 6, 8, 3, 32, 33, 34, 35},
                {9, 15, 18, 17, 20, 11, 1, 31, -1, -1, -1, -1}, {2, 13, 14, 4, 23, 30, 24, 16, -1, -1, -1, -1},
                {19, 22, 29, 26, 27, 21, 25, 28, -1, -1, -1, -1}};
        // As in gGrid, -1 pads rows that have fewer than four ids. The second, first and
        // third id tables begin at 48, 36 and 62 respectively, the same values found in
        // auTable.
        hGrid = new int[][]{{48, 49, 50, 51}, {52, 53, 54, 55}, {56, 57, 58, 59}, {60, 61, -1, -1}};
        iGrid = new int[][]{{36, 37, 38, 39}, {40, 41, 42, 43}, {44, 45, 46, 47}, {-1, -1, -1, -1}};
        jGrid = new int[][]{{62, 63, 64, 65}, {66, 67, 68, 69}, {70, 71, 72, 73}, {-1, -1, -1, -1}};
        iFlag = 0;
        jFlag = 0;
        kFlag = 0;
        lFlag = 0;
        mFlag = 0;
        nFlag = 0;
        isAuto = false;
        // The cup flags all start false and the cup counters start at zero. Because they are
        // static, they keep whatever values later code assigns until that code resets them.
        isCleared = false;
        isBuilt = false;
        isGathering = false;
        isDrawn2 = false;
        auData = new byte[292];
        avData = new byte[]{0, 3, 1, 2, 2, 0, 3, 1, 0, 1, 2, 3, 1, 0, 3, 2, 0, 2, 1, 3, 3, 0, 2, 1};
        awData = new byte[]{0, 5, 1, 4, 2, 3, 4, 0, 3, 1, 5, 2, 2, 0, 1, 5, 3, 4, 0, 3, 1, 2, 4, 5, 1, 0, 2, 4, 5,
                3, 0, 1, 4, 2, 3, 5, 3, 0, 2, 1, 5, 4, 0, 2, 5, 1, 4, 3, 0, 4, 1, 3, 2, 5, 5, 0, 4, 1, 3, 2};
        formationType = 0;
        byte[] halvingSteps = {16, 16, 16, 8, 4, 2, 1};
        oFlag = 0;
        isDefeated = false;
        flIndex = 0;
        cursorMode = 0;
        cursorCount = 0;
        rowLimit = 0;
        colLimit = 0;
        pageNumber = 0;
        isGood = false;
        isBad = false;
        isOld = false;
        isNew = false;
        lastFrameRate = 0;
        speedStep = 0;
        // Like aoTable, this table has fifteen entries. pulseOffset starts at 0 and
        // isSolid at false, and these are the last assignments the initializer makes.
        avValues = new int[]{8, 0, 0, 8, 2, 5, 0, 0, 10, 0, 5, 15, 11, 5, 20};
        pulseOffset = 0;
        isSolid = false;
    }

    /*
     * Runs the game's main loop and per-frame state machine on a full-screen canvas. run() paces
     * repaints about 47 ms apart, and paint() turns each repaint into one or more logic passes, each
     * calling Car.tick and then updateAndDraw. updateAndDraw switches on the static gameState
     * through the logo, menu, loading, match, yes/no, continue and notice screens. Almost all state is
     * static and shared with GameScreens, GameLogic, GameRenderer and BattleEngine, which move gameState
     * on through GameScreens.setState. score goes up once per updateAndDraw and times
     * blinking, delays and first-frame setup. A taller-than-wide screen halts the game behind a rotate
     * warning.
     */

  /**
   * Full-screen mode lets the fixed 320x224 layout used by the screens below cover the whole
   * display.
   */
  public GameState2() {
    this.setFullScreenMode(true);
    // The sound thread (features), which loads the sounds of /s first.
    (features = new SoundEngine()).start();
    SoundEngine.requestLoad(0, 0);
  }

  public void run() {
    while (running) {
      if (hasSelection) {
        Thread.yield();
        continue;
      }
      // Collects garbage whenever the low four bits of elapsedTime2 are zero, which is every 16
      // iterations if Car.ticksElapsed is 1.
      if ((elapsedTime2 & 0xfL) == 0L) {
        System.gc();
      }
      Thread.yield();
      // sleep so that each frame takes about 47 ms
      long cur = System.currentTimeMillis();
      // If the clock reads earlier than the last frame end, the min keeps the elapsed time at zero
      // instead of going negative, so the sleep stays at the full 47 ms.
      lastDrawTime = Math.min(lastDrawTime, cur);
      try {
        // Sleeps for 47 ms minus the time already spent, but never less than 1 ms. For example, 20
        // ms of work gives a 27 ms sleep, and 60 ms of work gives a 1 ms sleep.
        Thread.sleep(Math.max(1L, 47L - (cur - lastDrawTime)));
      } catch (Exception e) {
      }

      lastDrawTime = System.currentTimeMillis();
      this.repaint();
      // serviceRepaints blocks until paint has finished, so logic never overlaps the next sleep.
      this.serviceRepaints();
      if (levelName != null) {
        GameScreens.releaseResources();
        try {
          GloftRF11.instance.platformRequest(levelName);
        } catch (Exception e) {
        }
      }

      elapsedTime2 += (long) Car.ticksElapsed;
    }

    // Reached only after running turns false. The MIDlet is destroyed and its static instance
    // cleared.
    GloftRF11.instance.destroyApp(true);
    GloftRF11.instance = null;
  }

  /**
   * Drawing entry point.
   */
  protected void paint(Graphics graphics) {
    if (painting) {
      return;
    }
    painting = true;
    long currentTimeMillis = System.currentTimeMillis();
    // After a 250 ms stall, startTime becomes 100, which bounds how far Car.tick can move
    // things in one pass.
    if ((startTime = currentTimeMillis - lastUpdateTime) > 100L) {
      startTime = 100L;
    }
    lastUpdateTime = currentTimeMillis;
    long loopTime = 0L;
    // Each fast-forward paint raises the target by frameStep. If the target gets more than 40
    // frames ahead of what was rendered, it drops back to tickAccumulator so the game stops trying
    // to catch up.
    if (fastForward && (frameIndex += frameStep) - tickAccumulator > 40) {
      frameIndex = tickAccumulator;
    }
    int pass = 0;
    // in fast-forward several logic frames run per paint while time allows
    for (; (pass < frameStep || tickAccumulator < frameIndex) && (pass == 0 || loopTime < 46L && 4 == gameState && fastForward);
        loopTime = System.currentTimeMillis() - currentTimeMillis, pass++) {
      Car.tick((int) startTime);
      this.updateAndDraw(graphics);
      if (paused) {
        addElapsed(startTime);
      }
    }
    // Runs once per paint, after all the logic passes.
    GameLogic.endFrame();
    painting = false;
  }

  private static void addElapsed(long elapsed) {
    elapsedTotal += elapsed;
  }

  /**
   * hitTime and isTouch are private to the canvas and nothing else writes them, so the mode only
   * changes here: isTouch records that a mode other than 0 is in force, and updateAndDraw puts it
   * back to 0 outside the match state.
   */
  private static void applyDisplayMode(int mode) {
    hitTime = mode;
    isTouch = mode != 0;
  }

  /**
   * Blanks the full new area through the shared static screenGraphics. A portrait size shows the warning
   * and calls hideNotify, and a landscape size calls showNotify.
   */
  public void sizeChanged(int width, int height) {
    // The host reports the size when the canvas is first shown, before the first paint has
    // handed over the screen's Graphics.
    if (screenGraphics != null) {
      screenGraphics.setColor(0);
      screenGraphics.setClip(0, 0, width, height);
      screenGraphics.fillRect(0, 0, width, height);
    }
    if (width < height) {
      this.drawRotateWarning(screenGraphics);
      this.hideNotify();
      return;
    }
    this.showNotify();
  }

  /**
   * Draws eight white lines (16777215 is 0xFFFFFF) spaced 20 px apart, from 70 px above to 70 px
   * below the centre. Anchor 17 is HCENTER|TOP.
   */
  private void drawRotateWarning(Graphics g) {
    try {
      g.setColor(0);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      int centerX = this.getWidth() >> 1;
      int centerY = this.getHeight() >> 1;
      g.drawString("THIS GAME", centerX, centerY - 70, 17);
      g.drawString("CANNOT RUN IN", centerX, centerY - 50, 17);
      g.drawString("PORTRAIT MODE.", centerX, centerY - 30, 17);
      g.drawString("PLEASE SWITCH", centerX, centerY - 10, 17);
      g.drawString("YOUR SCREEN", centerX, centerY + 10, 17);
      g.drawString("BACK TO", centerX, centerY + 30, 17);
      g.drawString("LANDSCAPE", centerX, centerY + 50, 17);
      g.drawString("MODE.", centerX, centerY + 70, 17);

    } catch (Exception e) {
    }
  }

  private void updateAndDraw(Graphics g) {
    int width = this.getWidth();
    int height = this.getHeight();
    // A portrait canvas runs no game logic at all this pass.
    if (height > width) {
      this.drawRotateWarning(g);
      this.hideNotify();
      return;
    }
    // On the first frame of a state, a hidden game is made visible again.
    if (score == 0 && hasSelection) {
      this.showNotify();
    }

    tickAccumulator++;
    // In fast-forward during a match, only every frameStep-th pass draws the world in full. With
    // frameStep 4, passes whose tickAccumulator is 5, 6 or 7 reuse the cached frame and pass 8
    // draws.
    needsRepaint = fastForward && 4 == gameState && tickAccumulator % frameStep != 0;
    applyDisplayMode(hitTime);
    GameState2.screenGraphics = g;
    GameRenderer.updateKeyState();
    switch (gameState) {
      case 1:
        GameScreens.clearScreen(0);
        // The first frame of the logo state loads the logo image and the animated menu sprite,
        // then draws the logo centred vertically on the 224-pixel height. Any load failure just
        // ends this frame.
        if (score == 0) {
          try {
            bgImage = Image.createImage("/l1");
            screenGraphics.drawImage(bgImage, 160, (224 - bgImage.getHeight()) / 2, 17);
            (currentBank = Car.newPlayer()).model.loadResource("/ml");
            currentBank.setSegment(0, true);
            System.gc();
            break;
          } catch (Exception e) {
            break;
          }
        }
        screenGraphics.drawImage(bgImage, 160, (224 - bgImage.getHeight()) / 2, 17);
        currentBank.advance();
        currentBank.model.drawWithPalette(screenGraphics, 290, 194, false, false, currentBank.frameIndex, 0);
        // One step of the boot loader per frame; the step it works on is loadStep (setState puts
        // it back to 0).
        loadStep++;
        GameScreens.loadResources();
        GameRenderer.resetCounter(10);
        break;
      case 2:
        Overlay.update();
        // ScreenPainter.render runs only while loadStep is 0 or 3.
        if (loadStep != 0 && loadStep != 3) {
          break;
        }
        ScreenPainter.render();
        break;
      case 3:
        // Prepares the match and moves straight on to state 4, all within one frame. isSelected
        // marks the match running for the menus opened over it (loadPhase clears it).
        GameLogic.prepareMatch();
        isSelected = true;
        GameScreens.setState(4);
        GameScreens.clearScreen(0);
        break;
      case 4:
        elapsedTime += 1L;
        if (previewFlag) {
          GameLogic.updateDebug();
          if (isActivated) {
            break;
          }
        }
        // In gameMode 6 this key ends the tutorial. Below gridFlags 2, gameMode is reset and the
        // game goes back to state 3 to prepare a match. Otherwise (begun from training menu 621)
        // the loader takes the game back to 131, the frames until then only redrawing.
        if (gameMode == 6) {
          if (hasFlag(4096)) {
            BattleEngine.cutsceneActive = false;
            BattleEngine.endCutscene();
            if (gridFlags < 2) {
              gameMode = 0;
              GameScreens.setState(3);
              return;
            }
            GameLogic.startNextMatch();
            nextScreen = 131;
            BattleEngine.cutsceneActive = true;
            painting = false;
            return;
          }
        } else if (hasFlag(8192) && BattleEngine.phase != 12 && BattleEngine.phase != 13
            && BattleEngine.phase != 14 && BattleEngine.phase != 15 && BattleEngine.phase != 16
            && BattleEngine.phase != 17 && BattleEngine.phase != 18 && BattleEngine.phase != 9
            && (BattleEngine.phase != 1 || BattleEngine.subPhase != 0) && BattleEngine.subPhase != 1
            && BattleEngine.phase != 19) {
          try {
            GameActions.syncSaveRecord(true);
          } catch (Exception e) {
            e.printStackTrace();
          }
          GameScreens.setState(2);
          Menu.open(3);
          advanceFlag = false;
        } else if (testFlagFor(4352, 2) && BattleEngine.phase == 19) {
          if (gameMode2 == 7) {
            gameMode = 13;
          }
          BattleEngine.handleAction(2, BattleEngine.activeSide, 0, 0);
          BattleEngine.messageIndex = -1;
          BattleEngine.menuState = 15;
          if (Car.primary != null && Car.primary.model != null) {
            Car.primary.model.release();
          }
          if (Car.secondary != null && Car.secondary.model != null) {
            Car.secondary.model.release();
          }
          System.gc();
        }
        // Speed keys are active only in gameMode 13 on stages 0, 1, 3 to 10, 18 and above 19, and
        // only when there is no controlled player or its state is non-zero. The result is also
        // stored for drawMatch's indicator.
        if (hudVisible = gameMode == 13 && BattleEngine.phase != 19
            && (BattleEngine.phase < 11 || BattleEngine.phase > 17) && BattleEngine.phase >= 0
            && BattleEngine.phase != 2 && (Unit.controlled == null || Unit.controlled.status != 0)) {
          if (hasFlag(131136)) {
            // Halves or doubles the speed, clamped with bounds 1 and 8. For example, 4 becomes 2
            // or 8, 1 halved stays 1, and 8 doubled stays 8.
            GameScreens.changeMode(GameRenderer.clamp(frameStep >> 1, 1, 8));
          }
          if (hasFlag(32772)) {
            GameScreens.changeMode(GameRenderer.clamp(frameStep << 1, 1, 8));
          }
        } else {
          // Leaving the speed-control conditions always drops fast-forward back to normal speed.
          if (fastForward) {
            GameScreens.changeMode(1);
          }
          if (paused) {
            GameScreens.resetTimer();
          }
        }
        if (gameMode == 6 && hasFlag(8192) && BattleEngine.phase == 0) {
          // Clears bit 0x2000, the same bit tested by hasFlag(8192), during the stage-0
          // cutscene so the press does not also trigger later handling.
          flagsPrimary[0] &= ~0x2000;
        }
        if (gameMode == 6 && (BattleEngine.phase == 0 || BattleEngine.phase == 2 && BattleEngine.subPhase == 5
            || BattleEngine.phase == 1 || BattleEngine.phase == 10)) {
          BattleEngine.updatePhase();
          // updatePhase may switch to state 5. If it does, this frame stops here and clears the
          // paint guard itself.
          if (gameState == 5) {
            painting = false;
            return;
          }
        }
        // Full match logic runs only when no cutscene is pending or active, or when the state has
        // just become 5. Otherwise the else path below only redraws the world.
        if (!BattleEngine.stepChanged && !BattleEngine.cutsceneActive || gameState == 5) {
          GameLogic.updatePlayers();
          GameLogic.updateBall();
          GameLogic.updateCamera(false);
          this.drawMatch();
          GameRenderer.tryTacticalSubstitution();
          if (gameMode == 6) {
            GameRenderer.drawStatusLine();
          }
          if (BattleEngine.phase == 0 && score % 100 == 0 && GameRenderer.randomRange(0, 1) == 0
              && (gameMode == 0 || gameMode == 13) && difficulty != 99) {
            isMuted = false;
            playSound(-1);
          }
          // Every 60th frame on stage 0, rolls randomRange(0, 3) when the away team has control 1
          // and the ball is more than 8 cells into its attacking half. It is skipped when the home
          // team also meets the matching test in gameMode 0 or 7.
          if ((BattleEngine.phase != 0 || BattleEngine.currentArmy.controlMode != 1
              || BattleEngine.currentArmy.toGridCoord(Car.playerCar.worldX) <= 0 || difficulty == 99 || score % 60 != 0
              || gameMode != 0 && gameMode != 7) && BattleEngine.phase == 0 && BattleEngine.active.controlMode == 1
              && BattleEngine.active.toGridCoord(Car.playerCar.worldX) > 8 && difficulty != 99 && score % 60 == 0) {
            GameRenderer.randomRange(0, 3);
          }
          // Message 1001 is restarted every frame on stages up to 9 and 11 to 16, but only in
          // matchModes 0, 7 and 13.
          if (BattleEngine.phase > 9 && BattleEngine.phase != 16
              && (BattleEngine.phase < 11 || BattleEngine.phase > 15)
              || gameMode != 0 && gameMode != 7 && gameMode != 13) {
            break;
          }
          isMuted = false;
          playSound(1001);
          break;
        }
        // A tutorial step's message holds the match until fire or 0 answers it, after the frame the
        // step began on; the step's wait (briefingDone) is then over.
        if (elapsedTime > BattleEngine.stageStartTime && BattleEngine.stageId >= 0 && isKeyHeld(1280)) {
          BattleEngine.stepChanged = false;
          BattleEngine.briefingDone = true;
        }
        GameRenderer.redrawView(cameraX, cameraY);
        GameRenderer.renderScene();
        GameRenderer.updateHint();
        if (lastPage == 1) {
          GameRenderer.drawReplayTop();
        } else if (lastPage == 2) {
          GameRenderer.drawReplayBottom();
        }
        GameRenderer.drawStatusLine();
        break;
      case 5:
        GameLogic.loadMatch();
        GameScreens.loadPhase();
        GameScreens.drawLoadingScreen();
        break;
      case 6:
        // One step of the match loader per frame, as in state 1.
        loadStep++;
        GameScreens.updatePhase();
        GameScreens.drawMatchScreen();
        currentBank.model.drawWithPalette(screenGraphics, 153, 160, false, false, currentBank.frameIndex, 0);
        currentBank.advance();
        drawText(screenGraphics, getStringAt(770), 166, 180, 2, 2, 0);
        break;
      case 8: {
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        screenGraphics.setClip(0, 0, 320, 224);
        // Places a 14-pixel black bar near the bottom using font row 2's padding and offset. The
        // prompt inside it is shown for 5 of every 10 frames.
        int barY = 224 - bitmapBytes[2] - 14 + pixelBytes[2] - 9;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, barY, 320, 14);
        int textY = barY + 2;
        if (score % 10 < 5) {
          drawText(screenGraphics, getStringAt(794), 160, textY, 2, 2, 0);
        }
        // On this key, the menu held in nextScreen opens, scrollDelay is preset to 6 and the
        // loading image is released.
        if (hasFlag(256)) {
          GameScreens.setState(2);
          scrollDelay = 6;
          Menu.open(nextScreen);
          backgroundImage = null;
          GameRenderer.freeLoading();
        }
        adjustValue = 320;
        break;
      }
      case 9:
      case 13:
        if (exitRequested2) {
          GameScreens.clearScreen(Integer.MAX_VALUE);
        } else {
          GameScreens.clearScreen(5133);
        }
        GameScreens.drawMainMenu();
        if (!exitRequested) {
          if (hasFlag(17)) {
            // Toggles the choice between 0 and 1.
            activeIndex = 1 - activeIndex;
            changed = true;
          }
          if (hasFlag(8448) && !exitRequested) {
            exitRequested = true;
          }
          break;
        }
        // After confirmation, about six more frames pass, with the timer going from 0 to 6, before
        // the choice is applied. This keeps the same key press from carrying over.
        if (exitRequested && scrollDelay <= 5) {
          scrollDelay++;
          break;
        }
        if (scrollDelay > 0) {
          exitRequested = false;
          scrollDelay = 0;
          changed = true;
          if (gameState == 9) {
            // Choice 0 means sound on.
            autoPlay = activeIndex == 0;
            // When a backup is enabled and either its record is missing or GameScreens reports a
            // change, the save record is overwritten with 767 zero bytes. Record 1 is written only
            // if the store already holds records, and the store is always closed in the finally
            // block.
            if (isWon && !GameActions.openStore("DataForRFBeckup", false)
                || isWon && GameActions.openStore("DataForRFBeckup", false) && GameScreens.hasRecordChanged()) {
              GameActions.openStore("DataForRF", false);
              GameActions.openStore("DataForRFBeckup", true);
              yData = new byte[767];

              for (int index = 0; index < yData.length; index++) {
                yData[index] = 0;
              }

              try {
                if ((recordStore = RecordStore.openRecordStore("cl_sav11", true)).getNumRecords() > 0) {
                  recordStore.setRecord(1, yData, 0, yData.length);
                }
                yData = null;
              } catch (Exception e) {
                e.printStackTrace();
              } finally {
                try {
                  recordStore.closeRecordStore();
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              GameActions.openStore("DataForRFBeckup", false);
              isDone = true;
            } else if (isWon && GameActions.openStore("DataForRFBeckup", false) && !GameScreens.hasRecordChanged()) {
              GameActions.openStore("DataForRF", false);
              GameActions.openStore("DataForRFBeckup", true);
              isDone = true;
            } else {
              isDone = false;
            }
            // Every path through this confirmation ends on state 8 with message 11, and
            // firstRun is cleared.
            GameScreens.setState(8);
            isMuted = false;
            playSound(11);
            firstRun = false;
          }
        }
        break;
      case 10: {
        if (hasFlag(256)) {
          fSOffset = 1;
          screenGraphics.setColor(5133);
          screenGraphics.fillRect(0, 203, 320, 224);
          BattleEngine.briefingDone = false;
        }
        eHIndex = 1;
        if (previewFlag) {
          if (hasFlag(128)) {
            // In debug mode these keys step sliderValue through 690 to 765, wrapping at both ends.
            if (--sliderValue < 690) {
              sliderValue = 765;
            }
          } else if (hasFlag(2) && ++sliderValue > 765) {
            sliderValue = 690;
          }
        }
        changed = true;
        if (true != false) {
          changed = false;
          GameScreens.drawMatchScreen();
        }
        String prompt = fSOffset == 1 ? getStringAt(951) : getStringAt(794);
        drawScrollingMessage("");
        // The prompt is visible for 18 of every 20 ticks.
        if (elapsedTime2 % 20L < 18L) {
          drawText(screenGraphics, prompt, 160, 211, 2, 2, 8);
        }
        // eHIndex was just set to 1, so the key press alone moves on to state 3 in the same
        // frame.
        if (fSOffset == 1 && eHIndex == 1) {
          shapeData = null;
          GameScreens.setState(3);
          fSOffset = 0;
          eHIndex = 0;
          jTimer = 60L;
        }
        break;
      }
      case 12:
        GameScreens.clearScreen(0);
        // The wrapped notice shows for frames 0 to 72, then the game switches to state 9. The text
        // block is centred near y 100. For example, with a padding of 12 and 3 lines, top is 82
        // and the second line is drawn at 82 + 12 * 4 = 130.
        if (score <= 72) {
          String wrapped = wrapText(getStringAt(945), 286);
          int lineCount = GameRenderer.countLines(wrapped);
          int top = 100 - bitmapBytes[2] * lineCount / 2;
          drawWrappedText(wrapped, 160, top, 8, 1, 2, 0, -1);
          int linkY = top + bitmapBytes[2] * (lineCount + 1);
          drawText(screenGraphics, "www.game-site.example", 160, linkY, 2, 2, 0);
          break;
        }
        if (score > 72) {
          GameScreens.setState(9);
        }
        break;
      default:
        break;
    }
    if (gameState == 3) {
      GameScreens.clearScreen(0);
    }
    score++;
    Overlay.draw(screenGraphics);
    // In special mode, every frame adds 1 to the play time of all 11 players on both teams, except
    // on stages 15 and 17.
    if (exitRequested2 && BattleEngine.phase != 15 && BattleEngine.phase != 17) {
      for (int index = 0; index < 11; index++) {
        BattleEngine.currentArmy.units[index].playTime += 1L;
        BattleEngine.active.units[index].playTime += 1L;
      }
    }
    // A changed display mode is reset to 0 outside the match state.
    if (isTouch && gameState != 4) {
      applyDisplayMode(0);
    }
    // Cleared here as well, because some paths above return before reaching paint()'s own reset.
    painting = false;
  }

  private void drawMatch() {
    // On skipped fast-forward passes, the cached image of the field is drawn instead of redrawing
    // the world. inUpdate brackets both kinds of drawing.
    if (needsRepaint) {
      inUpdate = true;
      GameRenderer.drawCachedFrame();
      inUpdate = false;
      return;
    }
    GameRenderer.redrawView(cameraX, cameraY);
    inUpdate = true;
    GameRenderer.renderScene();
    GameRenderer.updateHint();
    inUpdate = false;
    // The radar appears outside gameMode 6 and difficulty 99 on stages 1 to 7, on stage 0 unless
    // gameMode is 5, and on stage 8 at subStage 9.
    if (difficulty != 99 && (BattleEngine.phase == 0 && gameMode != 5 || BattleEngine.phase <= 7 && BattleEngine.phase > 0
        || BattleEngine.phase == 8 && BattleEngine.subPhase == 9) && gameMode != 6) {
      GameRenderer.drawRadar();
    }
    if (hudVisible) {
      GameScreens.drawStatusIcons();
    }
    GameRenderer.refreshOverlay();
    // The cursor, and the optional second marker, sit 1 px left of and 10 px above the camera
    // point.
    if (BattleEngine.phase == 0 || BattleEngine.phase == 1 || BattleEngine.phase == 2 || BattleEngine.subPhase > 5
        || BattleEngine.phaseCounter >= 10010) {
      Car.startSprite.steerTowards(screenGraphics, cameraX - 1, cameraY - 10, Unit.controlled);
      if (vibrateFlag && BattleEngine.phase != 8 && BattleEngine.phase != 5) {
        Car.finishLine.steerTowards(screenGraphics, cameraX - 1, cameraY - 10, BattleEngine.marker);
      }
    }
    GameRenderer.drawSquareGrid();
    GameRenderer.drawProgressBar();
    GameRenderer.runFrame();
    if (hudVisible) {
      GameScreens.drawStatusIcons();
    }
  }

  public static void drawAnim(int id, int frame) {
    drawAnimAt(id, 160, 96, frame);
  }

  private static void drawAnimAt(int id, int x, int y, int frame) {
    // Frame 0 means the default frame from flagTable for this id, so id must be between 0
    // and 15.
    if (frame == 0) {
      frame = flagTable[id];
    }

    currentMenu.setSegment(id, false);
    currentMenu.model.drawWithPalette(screenGraphics, 160, 96, false, false, currentMenu.frameIndex, frame);
    currentMenu.advance();
  }

  public static Image loadImage(String name, int flags) {
    return loadImage(name, 0, false);
  }

    /*
     * Static helpers for a 320×224 Canvas screen. They decode paletted, run-length-packed image
     * resources into RGB Images, read strings from a packed UTF-8 table, step menu values with held
     * keys, and draw text, menus, frames, star ratings and hexagon charts onto the shared
     * screenGraphics. Image loading keeps its palettes in boardCells, and "cup" resources instead
     * leave raw palettes and index bytes in the cup arrays for later use. Text routines treat '^' as a
     * line break: wrapping inserts it, measuring finds the widest segment, and drawing emits one line
     * per segment. screenGraphics, the Car sprites, the font tables and the string table must be set
     * before the drawing methods run.
     */

    /**
     * Reads a header (8 skipped bytes, width, height, 10 skipped bytes, palette count, color
     * count), then palettes of little-endian ARGB ints, then an index encoding type and length,
     * then pixel indices that are mapped through palette aPalette into an int array. Returns the
     * RGB image and records its size in menuCount/nodeCount. For cup resources it returns null
     * and leaves the raw data in the cup arrays. aPalette must be below the palette count.
     */
    public static Image loadImage(String aResource, final int aPalette, final boolean aFlag) {
        try {
            int colors = 0, rawW, bpp;
            // The name is resolved through String's class, so it must start with '/' to be taken
            // as an absolute resource path.
            final DataInputStream d = new DataInputStream(aResource.getClass().getResourceAsStream(aResource));

            d.skipBytes(8);

            final int w = GameScreens.readUShort(d);
            final int h = GameScreens.readUShort(d);

            d.skipBytes(10);

            rawW = h * w;

            final int[] nesto = new int[rawW];

            final int broj = d.readUnsignedByte(); // number of palettes

            colors = d.readUnsignedByte();

            // A stored count of 0 means 256, which does not fit in a byte.
            colors = colors == 0 ? 256 : colors;

            int offset = 1;

            // provera broja bita
            {
                // Counts the bits needed to index colors-1 while doubling offset; for 16 colors cc
                // goes 15→0 in 4 shifts, giving bpp 4 and offset 16, which becomes mask 15 below.
                // For 256 colors bpp is 8 and the mask 255; for 1 color both are 0.
                int cc = colors - 1;
                bpp = 0;

                while (cc != 0) {
                    cc >>= 1;
                    bpp++;
                    offset <<= 1;
                }
            }

            offset--;

            // In state 5 the existing boardCells rows are overwritten in place, so they must
            // already be at least as many and as long as this resource needs.
            if (gameState != 5) {
                boardCells = new int[broj][];
            }

            // A cup resource is recognised by a 13-character name with "cup" at positions 1–3; the
            // digit at position 4 minus '1' picks the slot, so '1'→0 and '3'→2. The cup arrays
            // must already be long enough for that slot.
            if (aResource.length() == 13) {
                if (aResource.substring(1, 4).equals("cup")) {
                    final int ix = (aResource.charAt(4)) - 49;
                    cupPixels[ix] = new int[broj * colors];
                    cupWidths[ix] = colors;
                }
            }

            // boje
            for (int i = 0; i < broj; i++) {

                if (gameState != 5) {
                    boardCells[i] = new int[colors];
                }

                for (int j = 0; j < colors; j++) {
                    int c = readLittleEndianInt(d);
                    c = (c & 0xFF000000) == 0x0 ? 0x0 : c; // fully transparent becomes 0

                    // Cup palettes are stored flattened: palette i, entry j goes to i*colors+j, so
                    // with 16 colors palette 2, entry 3 lands at 35.
                    boardCells[i][j] = c;

                    if (aResource.length() == 13) {
                        if (aResource.substring(1, 4).equals("cup")) {
                            cupPixels[(aResource.charAt(4)) - 49][i * colors + j] = c;
                        }
                    }
                }
            }

            final int idxType = GameScreens.readUShort(d); // tip indeksa
            final int len = GameScreens.readUShort(d);

            // Cup resources stop here and keep bpp plus the undecoded index bytes. The early
            // return also skips the clearing of boardCells below.
            if (aResource.length() == 13) {
                if (aResource.substring(1, 4).equals("cup")) {
                    final int ix = (aResource.charAt(4)) - 49;
                    cupDepths[ix] = bpp;
                    cupData[ix] = new byte[len];
                    d.readFully(cupData[ix]); // idx
                    d.close();

                    return null;
                }
            }

            // An unrecognised type fills nothing, so every pixel stays 0.
            switch (idxType) {
                case 0x64F0: {
                    // low bits hold the color index, high bits the run length
                    int counter = 0;
                    final int mainLen = h * w;
                    int temar = 0;

                    while (counter < mainLen) {
                        int param = d.readUnsignedByte() & 0xFF;
                        final int c = boardCells[aPalette][param & offset];
                        // The run count is stored one less than the pixels written. With bpp 4,
                        // byte 0x35 gives index 5 and temar 3, and the loop writes 4 pixels.
                        temar = param >> bpp;
                        while (temar >= 0) {
                            --temar;
                            nesto[counter++] = c;
                        }
                    }
                }

                break;

                case 0x27F1: {
                    int counter = 0;
                    final int mainLen = h * w;

                    while (counter < mainLen) {
                        int param = d.readUnsignedByte() & 0xFF; // idx

                        // A byte above 127 starts a run: the next byte is the index and the run
                        // has param-128 pixels, so 0x83 followed by 7 writes three pixels of color
                        // 7. Smaller bytes are one pixel each.
                        if (param > 127) {
                            final int idx = d.readUnsignedByte() & 0xFF;
                            final int c = boardCells[aPalette][idx];

                            for (int temar = param - 128; temar > 0; --temar) {
                                nesto[counter++] = c;
                            }
                        } else {
                            nesto[counter++] = boardCells[aPalette][param];
                        }
                    }
                }

                break;

                case 0x56F2: {
                    int counter = 0;
                    final int mainLen = h * w;
                    int temar = 0;

                    while (counter < mainLen) {
                        temar = d.readUnsignedByte() & 0xFF; // length

                        // Here the high bit marks a literal block of temar-128 index bytes (0x82,
                        // 4, 9 writes colors 4 and 9). Otherwise temar copies of the next index
                        // follow (0x05, 3 writes five pixels of color 3).
                        if (temar > 127) {
                            temar -= 128; // length

                            while (temar > 0) {
                                final int idx = d.readUnsignedByte() & 0xFF;

                                nesto[counter++] = boardCells[aPalette][idx];
                                --temar;
                            }
                        } else {
                            final int idx = d.readUnsignedByte() & 0xFF;
                            final int c = boardCells[aPalette][idx];

                            while (temar > 0) {
                                --temar;
                                nesto[counter++] = c;
                            }
                        }
                    }
                }

                break;

                // Unpacked form: one index byte per pixel.
                case 0x5602:
                    int z = h * w;

                    for (int i = 0; i < z; i++) {
                        final int idx = (d.readUnsignedByte() & 0xFF);
                        nesto[i] = boardCells[aPalette][idx];
                    }
                    break;
            }

            // States 5 and 6 keep the palettes alive; in state 5 the next load reuses them.
            if (gameState != 5 && gameState != 6) {
                boardCells = null;
            }

            d.close();

            menuCount = w;
            nodeCount = h;

            // Alpha processing is on, so palette entries with zero alpha come out transparent.
            final Image retVal = Image.createRGBImage(nesto, w, h, true);

            System.gc();

            return retVal;

        } catch (final Throwable thrown) {
            // Any failure, such as a missing resource or truncated data, leaves the method as the
            // throwable returned by rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * itemIds holds byte offsets into stringData, one more entry than there are strings. Each
     * record is 2 leading bytes followed by UTF-8 text, so offsets 10 and 17 give 5 bytes of text
     * from 12. A bare 2-byte record, or any exception such as a bad index, yields null.
     */
    static String getStringAt(final int aIndex) {
        try {
            final int j = itemIds[aIndex + 1] - itemIds[aIndex];

            if ((j - 2) == 0) {
                return null;
            }

            return new String(stringData, itemIds[aIndex] + 2, j - 2, "UTF-8");

        } catch (final Exception e) {
        }

        return null;

    }

    /**
     * Assembles the bytes least significant first, so 0x78 0x56 0x34 0x12 gives 0x12345678. Each
     * mask stops sign extension from the signed readByte.
     */
    static int readLittleEndianInt(final DataInputStream aStream) {
        try {
            return aStream.readByte() & 0xFF | (aStream.readByte() & 0xFF) << 8 | (aStream.readByte() & 0xFF) << 16 | (aStream.readByte() & 0xFF) << 24;
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Lets callers write "throw rethrow(t)": an unchecked throwable is thrown on as it is, and a
     * checked one (an IOException from a missing or short resource) becomes a RuntimeException
     * carrying its text.
     */
    static RuntimeException rethrow(final Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    public static int stepValue(final int aDecKey, final int aIncKey, final int aValue, final int aCount, final boolean aMarkChanged) {
        return stepValueAndUpdate(aDecKey, aIncKey, aValue, aCount, aMarkChanged, true);
    }

    /**
     * If both keys are held, the decrease key wins. The new value goes through
     * GameScreens.wrapIndex with aCount. changed is only ever set here, never cleared, and nothing
     * changes when neither key is held.
     */
    public static int stepValueAndUpdate(final int aDecKey, final int aIncKey, final int aValue, final int aCount, final boolean aMarkChanged, final boolean aSync) {
        int val = aValue;

        if (isKeyHeld(aDecKey) || isKeyHeld(aIncKey)) {
            if (isKeyHeld(aDecKey)) {
                val = aValue - 1;
            } else {
                val = aValue + 1;
            }

            val = GameScreens.wrapIndex(val, aCount);

            changed |= aMarkChanged;

            if (aSync) {
                GameScreens.syncSelection();
            }
        }

        return val;
    }

    public static void drawIcon(final int x, final int y, final int aType) {
        // The clip is one icon's size at (x, y), so only that area of the image is drawn; aType 1
        // picks buttonImage2.
        screenGraphics.setClip(x, y, clipWidth, clipHeight);

        if (aType == 1) {
            screenGraphics.drawImage(buttonImage2, x, y, 0);
        } else {
            screenGraphics.drawImage(normalIcon, x, y, 0);
        }
    }

    /**
     * Draws 124 one-pixel lines from y 42 down to 165, forming a widening trapezoid. At the top a
     * line runs from x 89 for 139 px, and at the bottom from x 73 for 173 px. The color runs from
     * (32,33,37) to (3,72,232), since the integer divisions truncate.
     */
    static void drawGradientBar(final Graphics g, final int r1, final int g1, final int b1, final int r2, final int g2, final int b2, final int aDirection, final int aSteps) {
        int y = 0;
        int right;
        int xo;

        for (int i = y; i < y + 124; i++) {
            int v2 = i - y;
            xo = 17 - ((v2 * 17) / 124) + 72;

            int k = 34 * (124 - v2) / 124;

            right = 173 - k;
            final int r = 32 + (v2 * -30 / 124);
            final int gr = 33 + (v2 * 40 / 124);
            final int b = 37 + (v2 * 197 / 124);

            g.setColor(r, gr, b);

            for (int j = 0; j <= 0; j++) {
                g.drawLine(xo, 42 + i + j, xo + right, 42 + i + j);
            }
        }
    }

    /**
     * Three full-width strips: a 1 px line at aStartY, a band aOffset tall below it, and another 1
     * px line, for a total height of aOffset+2.
     */
    static void drawDivider(final Graphics g, final int aStartX, final int aStartY, final int aEndX, final int aEndY, final int aOffset, final int aColor) {
        GameRenderer.fillColorRect(g, 0xAAFFFFFF, 0, aStartY, 320, 1);
        GameRenderer.fillColorRect(g, 0xA23A2, 0, aStartY + 1, 320, aOffset);
        GameRenderer.fillColorRect(g, 0xAAFFFFFF, 0, aStartY + 1 + aOffset, 320, 1);
    }

    protected static void drawScrollingMessage(final String aMessage) {
        drawScrollingMessageAt(aMessage, 0, 208, 320, 16);
    }

    /**
     * Redraws the bottom bar and draws the message at x = maxPages, moving it 2 px left per call.
     * With text 100 px wide, the position restarts at clipRight (318) once maxPages drops below
     * -100. A null message draws nothing and does not move the text.
     */
    protected static void drawScrollingMessageAt(final String aMessage, final int aX, final int aY, final int aWidth, final int aHeight) {
        if (aMessage == null) {
            return;
        }

        screenGraphics.setClip(0, 0, 320, 224);
        screenGraphics.setColor(3482694);
        screenGraphics.fillRect(0, 206, 320, 2);
        screenGraphics.setColor(5257064);
        screenGraphics.drawLine(0, 206, 320, 206);
        clipLeft = 0;
        clipRight = 318;
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 208, 320, 16);
        lastTextWidth = drawText(screenGraphics, aMessage, maxPages, 216, 2, 17, 8);
        maxPages -= 2;

        if (maxPages + lastTextWidth < 0) {
            maxPages = clipRight;
        }
    }

    public static int drawWrappedText(final String aText, final int x, final int y, final int aLineSpacing, final int aClipX2, final int aAnchor, final int aRightX, final int aMaxLines) {
        return drawWrappedTextFull(aText, x, y, aLineSpacing, aAnchor, aRightX, aMaxLines, false, false);
    }

    public static int drawWrappedTextFull(final String aText, final int x, final int y, final int aLineSpacing, final int aAnchor, final int aRightX, final int aMaxLines, final boolean aBlankSeparation, final boolean aUniformSpacing) {

        final int width = measureTextWidth(aText);

        int anchor = x;

        // Bit 0x4 right-aligns and bit 0x2 centers on x, clamped to 17 at the left; centering 100
        // px of text on 160 gives 110.
        if ((aAnchor & 0x4) != 0) {
            anchor = x - width;
        } else if ((aAnchor & 0x2) != 0) {
            anchor = x - (width >> 1);
        }

        if (anchor < 17) {
            anchor = 17;
        }

        final String text;

        if (!aText.equals(getStringAt(686))) {
            text = GameScreens.truncateText(aText, anchor, 303); // right margin
        } else {
            text = aText;
        }

        // Unless uniform spacing is asked for, spacing is scaled by 4/3, so 12 becomes 16.
        final int lineSpacing = aUniformSpacing ? aLineSpacing : (aLineSpacing << 2) / 3;

        // A null from truncation draws nothing and reports 0 lines.
        if (text == null) {
            return 0;
        }

        final int len = text.length();

        int currentStartOffset = 0;
        int endOffset = 0;
        int lineCount = 0;
        int descLine = 0;
        int leftIndent = 0;

        int currentX = x;
        int currentY = y;

        // Each segment up to the next '^' (or space when aBlankSeparation is set) is one line, and
        // two separators in a row give an empty line. lineCount counts every segment, even those
        // not drawn.
        while (currentStartOffset < len) {
            endOffset = text.indexOf(aBlankSeparation ? 32 : 94, currentStartOffset);
            endOffset = endOffset == -1 ? len : endOffset;

            // Only lines with y strictly between 0 and 224 are drawn.
            if (currentY > 0) {
                if (currentY < 224) {
                    String subText = text.substring(currentStartOffset, endOffset);

                    if ((screenId == 119) || (screenId == 121) || (screenId == 113) || (screenId == -1)) {
                        // descLine counts the dash lines before this one, so this adds the
                        // application property keyed by string 999 to the second dash line of a
                        // text longer than 300 characters, on every description screen except 121.
                        if (descLine == 1 && screenId != 121) {
                            if (text.length() > 300 && subText != null && !subText.equals("") && (subText.trim().charAt(0) == '-')) {
                                final StringBuffer sb = new StringBuffer();

                                sb.append(subText).append(" ").append(GloftRF11.instance.getAppProperty(getStringAt(999)));
                                subText = sb.toString();
                            }
                        }

                        leftIndent = 0;

                        // lines starting with '-' are drawn indented
                        if (subText.length() != 0 && subText.charAt(0) == '-') {
                            leftIndent = 8;
                            subText = subText.substring(1, subText.length());
                        }
                    }

                    if ((screenId == 119) || (screenId == 121) || (screenId == 113) || (screenId == -1)) {
                        // Description screens draw only between y 63 and 187 minus twice
                        // bitmapBytes[2].
                        if (currentY >= 63 && currentY <= 187 - (bitmapBytes[2] << 1)) {

                            if ((screenId == 113) || (screenId == 119) || (screenId == 121)) {
                                drawText(screenGraphics, subText, currentX, currentY, 2, screenId == 121 ? 1 : 2, leftIndent);
                            } else {
                                drawText(screenGraphics, subText, currentX, currentY, 2, 1, 0);
                            }
                        }
                    } else {
                        int color = 2;
                        if (!hasKeyboard || !hasPointer) {
                            if (screenId == 113) {
                                color = 1;
                            }
                        }
                        // With a line limit, only lines from cursorPixel to cursorPixel +
                        // spacing*(aMaxLines-1) are drawn: for 50, 16 and 3 that is y 50 to 82. -1
                        // means no limit.
                        if (aMaxLines != -1) {
                            if (currentY >= cursorPixel && currentY <= cursorPixel + (lineSpacing * (aMaxLines - 1))) {
                                drawText(screenGraphics, subText, currentX, currentY, color, aAnchor, aRightX);
                            }
                        } else {
                            drawText(screenGraphics, subText, currentX, currentY, color, aAnchor, aRightX);
                        }
                    }
                }
            }

            // Counted after the line is drawn, so a line sees only the dash lines above it.
            if ((screenId == 119) || (screenId == 121) || (screenId == 113) || (screenId == -1)) {
                final String subText = text.substring(currentStartOffset, endOffset);

                if (subText != null && !subText.equals("") && (subText.trim().charAt(0) == '-')) {
                    descLine++;
                }
            }

            currentY += lineSpacing;
            currentStartOffset = endOffset + 1;
            lineCount++;
        }

        return lineCount;
    }

    static int measureTextWidth(String aText) {
        return measureMaxLineWidth(aText, 2);
    }

    /**
     * Without '^' this is one measureText call; with it, the result is the widest measured segment
     * between the marks.
     */
    static int measureMaxLineWidth(final String aText, final int aOption) {
        final int text_length = aText.length();
        int startOffset = 0;
        int testWidth = 0;
        String tmp;

        if (aText.indexOf('^') != -1) {
            for (int i = 0; i < text_length; i++) {
                if (aText.charAt(i) == '^' || i == text_length - 1) {
                    tmp = "";
                    final int end = aText.charAt(i) == '^' ? i : i + 1;

                    if (startOffset < end) {
                        tmp = aText.substring(startOffset, end);
                    }

                    int lineLen = GameRenderer.measureText(tmp, aOption);

                    if (testWidth < lineLen) {
                        testWidth = lineLen;
                    }

                    startOffset = i + 1;
                }
            }

            return testWidth;
        } else {
            return GameRenderer.measureText(aText, aOption);
        }
    }

    static String wrapText(final String aText, final int aLineWidth) {
        return insertLineBreaks(aText, aLineWidth, 2);

    }

    /**
     * The first pass normalises '^' marks and leaves doubled '^^' alone, since each of the pair is
     * skipped by one of the neighbour checks. The second pass grows each line until its measured
     * width reaches aMaxWidth or it meets an existing '^', backs up to a space, and appends the
     * line plus '^'.
     */
    private static String insertLineBreaks(String aText, final int aMaxWidth, final int aCharSet) {
        int currentStart = 0;
        int currentEnd = 1;

        String result = "";
        String previousSubText;
        String remainder;

        int i = 0;

        // a single '^' next to a space is removed, one between two words is kept
        while (i < aText.length()) {
            if (i != 0 && i != (aText.length() - 1)) {
                if (aText.charAt(i - 1) != '^') {
                    if (aText.charAt(i) == '^') {
                        if (aText.charAt(i + 1) != '^') {
                            final String str = aText.substring(0, i);
                            remainder = aText.substring(i + 1, aText.length());
                            previousSubText = "";

                            if (aText.charAt(i - 1) != ' ' && aText.charAt(i + 1) != ' ') {
                                previousSubText = "^";
                                i++;
                            }

                            aText = str + previousSubText + remainder;
                            continue;
                        }
                    }
                }
            }

            i++;
        }

        int textWidth;

        do {
            textWidth = GameRenderer.measureText(aText.substring(currentStart, currentEnd), aCharSet);

            if (textWidth < aMaxWidth && aText.charAt(currentEnd) != '^') {
                currentEnd++;
            } else {
                if (aText.charAt(currentEnd) != '^') {
                    if (aText.charAt(currentEnd) == ' ') {
                        --currentEnd;
                    }

                    // step back to the last space of the line
                    while (currentEnd >= 0 && aText.charAt(currentEnd) != ' ' && aText.substring(currentStart, currentEnd).indexOf(' ') != -1) {
                        --currentEnd;
                    }
                }

                result += aText.substring(currentStart, currentEnd) + "^";

                // The next line starts after the break character, so the space or '^' found there
                // is not repeated.
                currentStart = currentEnd + 1;
                currentEnd = currentStart + 1;
            }
        } while (currentEnd < aText.length());

        final int vLen = aText.length();

        remainder = aText.substring(currentStart, vLen);

        aText = result + remainder;

        return aText;
    }

    public static void drawCaption(final int aOption, int aColor, final String aType, final int aWidth, final int aHeight, final int aStyle) {
        screenGraphics.setClip(0, 0, 320, 224);
        // The second argument is used as the caption's y position, moved down 5 px; the text is
        // drawn at x 160.
        aColor += 5;

        drawText(screenGraphics, aType, 160, aColor, 1, 2, 0);
    }

    public static void drawOptionsPanel(final int aIndex, final int aSelection) {
        drawOptionList(aIndex, aSelection, 183);
    }

    public static void drawOptionList(final int aIndex, final int aSelection, final int aY) {
        try {
            int y0 = 0;

            drawBorderedFrame(aIndex, 85, aY - 25);

            screenGraphics.setColor(13421772);
            int v1;

            // The row count is itemLimits minus itemCounts for the list. Names come through
            // itemIndices with 6 slots per list, offset by aSelection.
            for (int y = y0; y < itemLimits[aIndex] - itemCounts[aIndex]; y++) {
                screenGraphics.setClip(85, aY - 40, 235, activeSlot + 5);
                y0 = itemLimits[aIndex] - itemCounts[aIndex];

                // Centers the rows 13 px apart around aY-23: with 2 rows, row 0 is 6 px above and
                // row 1 is 6 px below.
                v1 = (aY - 20 - 3) + 13 * ((y << 1) - y0 + 1) / 2;

                drawText(screenGraphics, nameTable[aIndex][itemIndices[aIndex * 6 + y + aSelection + 3 - itemLimits[aIndex]]], 110, v1 + 10 + pixelBytes[2], 2, 9, 1);
            }

            // Frame 36 marks selection 3; any other selection shows frame 35.
            Car.menuActor.model.drawPaletted(screenGraphics, aSelection == 3 ? 36 : 35, 0, 193, 159, 0, 0);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawMenuItems(final Graphics g, final int x, int y,
        final int len, final int aSelectedIndex, final int[] aItems, final int aOffset) {
        // Rows are 30 px apart for two items and 29 px otherwise.
        final int ySpacing = len == 2 ? 4 : 3;
        g.setClip(0, 0, 320, 224);

        int i = 0;

        // These screens start at scrollOffset2, so the first rows are skipped, although y still
        // starts at the given value.
        final boolean is_tip = (screenId == 101 || screenId == 3 || screenId == 500 || screenId == 137 || screenId == 141) ? true : false;

        if (is_tip) {
            i += scrollOffset2;
        }

        for (; i < len; i++) {
            // On screen 101, item 4 is hidden without a second item and item 3 while no dialog is
            // open. A skipped row does not advance y.
            if (!soundReady && screenId == 101 && i == 4) {
                continue;
            } else if (!Dialog.isEnabled() && screenId == 101 && i == 3) {
                continue;
            }

            if (animStep2 != aSelectedIndex) {
                animStep2 = aSelectedIndex;
            }

            if (soundReady && screenId == 101 && i == 4) {
                Car.badgeActor.model.drawWithPalette(g, 230, y, false, false, Car.badgeActor.frameIndex, 0);
                Car.badgeActor.advance();
            }

            if (i == aSelectedIndex) {
                // Selected row: frame 98 while an action is pending on screen 101, frame 97 on
                // screen 3 or screen 124 in currentScreen 3, and the animated cursor otherwise. Unselected
                // rows use frame 12.
                if (screenId == 101 && pendingAction != -1) {
                    Car.menuActor.model.drawPaletted(g, 98, 0, 94, y, 0, 0);

                } else {
                    if (screenId != 3 && (screenId != 124 || currentScreen != 3)) {
                        Car.cursorActor.model.drawWithPalette(g, 94, y, false, false, Car.cursorActor.frameIndex, 0);
                    } else {
                        Car.menuActor.model.drawPaletted(g, 97, 0, 94, y, 0, 0);
                    }
                }
            } else {
                Car.menuActor.model.drawPaletted(g, 12, 0, 94, y, 0, 0);
            }

            final int textY = y + bitmapBytes[1] / 2;

            final boolean checked = (screenId == 101 && i == 3);
            final String text = getStringAt(aItems[i]);

            // Selected text is shifted 2 px left, and item 3 on screen 101 gets an extra 3 in the
            // last drawText argument to make room for the check image.
            drawText(g, text, aSelectedIndex == i ? aOffset + x - 2 : aOffset + x, textY, 1, 2, checked ? 3 : 0);

            if (checked) {
                Dialog.drawImage(g, checkImage, 65 + x, textY, 0);
            }

            y += ySpacing + 26;
        }

        // The cursor animation advances once per call, not once per row; any pending action runs
        // after drawing.
        Car.cursorActor.advance();

        GameFlow.processPendingAction();
    }

    public static void drawBox(final int x1, final int y1, final int x2, final int y2) {
        // The last two arguments are width and height, not corner coordinates.
        drawFramedBox(x1, y1, x2, y2, 0x352446, 0x503768);
    }

    private static void drawFramedBox(int x, int y, int width, int height, int aSelectedBorderColor, int aUnselectedBorderColor) {
        screenGraphics.setColor(0x352446);

        screenGraphics.fillRect(x, y, width, 3);
        screenGraphics.fillRect(x, y, 3, height);
        screenGraphics.fillRect(x, y + height - 3, width, 3);
        screenGraphics.fillRect(x + width - 3, y, 3, height);

        x++;
        y++;
        // Turns width and height into right and bottom coordinates of an inner line inset by 1.
        // For x 10 and width 50, the outer border spans 10–59 and the inner line runs from 11 to
        // 58.
        width += x - 3;
        height += y - 3;
        screenGraphics.setColor(0x503768);

        screenGraphics.drawLine(x, y, width, y);
        screenGraphics.drawLine(x, y, x, height);
        screenGraphics.drawLine(width, y, width, height);
        screenGraphics.drawLine(x, height, width, height);
    }

    protected static void drawRatingBar(final int x, final int y, final int aValue, final int aUnselectedColor) {
        drawStars(x, y, aValue, 5, false);
    }

    /**
     * aNumber is a percentage converted to half-star steps from 0 to 2*aMax+1. For 50 of 5 stars,
     * 550/100 = 5: stars 0–1 are full (frame 18), star 2 is half (19) and stars 3–4 are empty
     * (20). 100 gives 11, so all are full. Stars are 11 px apart.
     */
    private static void drawStars(final int x, int y, final int aNumber, final int aMax, final boolean aLeftToRight) {
        y -= 1;

        // number of half stars for a percentage value
        final int idx = (aNumber * ((aMax << 1) + 1)) / 100;

        for (int i = 0; i < aMax; i++) {
            if (idx <= (i << 1)) {
                Car.menuActor.model.drawWithPalette(screenGraphics, x + i * 11, y, false, false, 20, 0);
            } else if (idx >= ((i + 1) << 1)) {
                Car.menuActor.model.drawWithPalette(screenGraphics, x + i * 11, y, false, false, 18, 0);
            } else {
                Car.menuActor.model.drawWithPalette(screenGraphics, x + i * 11, y, false, false, 19, 0);
            }
        }
    }

    public static void drawShape(final int aPaletteIndex, final int aControlIndex, final int x, final byte[] y, final int width, final int aStride, final int aMode) {
        // x becomes aPaletteIndex, y becomes aControlIndex, the byte array is the values, the slot
        // is aStride and the color is aMode.
        drawShapeInternal(aPaletteIndex, aControlIndex, 2, y, 0, aStride, aMode, 2147445772);
    }

    private static void drawShapeInternal(final int x, final int y, final int aScale, final byte[] aValues, final int aOffset, final int aSlot, final int aColor, final int aFlags) {
        drawHexagon(x, y, aValues, aOffset, aSlot, aColor);
    }

    public static void drawHexagon(final int x, final int y, final byte[] aValues, final int aOffset, final int aSlot, final int aColor) {
        int topLevel;
        int bottomLevel;
        int upperLeftLevel;
        int upperRightLevel;
        int lowerRightLevel;
        int lowerLeftLevel;

        // The two cardImages arrays are matched by identity and read through dataBytes with
        // gradeForValue; any other array uses kData with rankForValue. Each level is 7
        // minus the bracket.
        if (aValues == cardImages[0] || aValues == cardImages[1]) {
            final byte[] indices = dataBytes;

            topLevel = 7 - GameRenderer.gradeForValue(aValues[aOffset + indices[0]]);
            bottomLevel = 7 - GameRenderer.gradeForValue(aValues[aOffset + indices[1]]);
            upperLeftLevel = 7 - GameRenderer.gradeForValue(aValues[aOffset + indices[2]]);
            upperRightLevel = 7 - GameRenderer.gradeForValue(aValues[aOffset + indices[3]]);
            lowerRightLevel = 7 - GameRenderer.gradeForValue(aValues[aOffset + indices[4]]);
            lowerLeftLevel = 7 - GameRenderer.gradeForValue(aValues[aOffset + indices[5]]);
        } else {
            final byte[] indices = kData;

            topLevel = 7 - GameRenderer.rankForValue(aValues[aOffset + indices[0]]);
            bottomLevel = 7 - GameRenderer.rankForValue(aValues[aOffset + indices[1]]);
            upperLeftLevel = 7 - GameRenderer.rankForValue(aValues[aOffset + indices[2]]);
            upperRightLevel = 7 - GameRenderer.rankForValue(aValues[aOffset + indices[3]]);
            lowerRightLevel = 7 - GameRenderer.rankForValue(aValues[aOffset + indices[4]]);
            lowerLeftLevel = 7 - GameRenderer.rankForValue(aValues[aOffset + indices[5]]);
        }

        polyX[aSlot][0] = x;
        // Each vertex lies (9-level)*7/4 px from the center, and the four slanted ones are scaled
        // by amount and altPage over 256. A level of 4 gives 8 px, and with amount 222 the x
        // offset is 8*222>>8 = 6.
        polyY[aSlot][0] = y - (9 - topLevel) * 7 / 4;
        polyX[aSlot][1] = x + ((9 - upperRightLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][1] = y - ((9 - upperRightLevel) * 7 / 4 * altPage >> 8);
        polyX[aSlot][2] = x + ((9 - lowerRightLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][2] = y + ((9 - lowerRightLevel) * 7 / 4 * altPage >> 8);
        polyX[aSlot][3] = x;
        polyY[aSlot][3] = y + (9 - bottomLevel) * 7 / 4;
        polyX[aSlot][4] = x - ((9 - lowerLeftLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][4] = y + ((9 - lowerLeftLevel) * 7 / 4 * altPage >> 8);
        polyX[aSlot][5] = x - ((9 - upperLeftLevel) * 7 / 4 * amount >> 8);
        polyY[aSlot][5] = y - ((9 - upperLeftLevel) * 7 / 4 * altPage >> 8);

        screenGraphics.setColor(aColor);

        // The modulo joins the last vertex back to the first, closing the hexagon.
        for (int i = 0; i < polyX[0].length; i++) {
            screenGraphics.drawLine(
                    polyX[aSlot][i % polyX[0].length],
                    polyY[aSlot][i % polyX[0].length],
                    polyX[aSlot][(i + 1) % polyX[0].length],
                    polyY[aSlot][(i + 1) % polyX[0].length]
                );
        }
    }

    /*
     * Holds the shared static state of a 320x224 Canvas game, together with the drawing and input
     * helpers built on it. startScroll turns a target point into a bounded camera target and a
     * per-axis 8.8 fixed-point velocity, and openMenu and setDialog set the same scroll fields. Tile
     * banks in cardData are paired four apart; selectBank writes a pair into two tile layers through
     * drawTileMaps, after setMapSizeFromBytes has read the map size from the tail of the array.
     * drawTextRun measures, anchors and draws glyphs with optional horizontal clipping, and the menu
     * and soft-key helpers pick an Car, set its animation and draw its sprite. keyPressed gathers
     * key bits into cSIndex and timestamps them, while the flag tests read the per-player flag arrays.
     */

  /**
   * Scrolls toward (x, y) at speed 3 with direction -1, which matches no case in startScroll, so
   * the point is not shifted. isFlipped is set after the call because startScroll clears it.
   */
  public static void openMenu(boolean pending, Car actor, int x, int y, int speed, int direction)
  {
    deadlineTime = actor;
    buttonState = 15;
    startScroll(false, x, y, 3, -1);
    isFlipped = true;
  }

  /**
   * Uses scrollMode 1 rather than the 2 set by startScroll, and closes any open dialog.
   */
  public static void setDialog(boolean newDialog, Car next, boolean ignored)
  {
    scrollMode = 1;
    isWaiting = newDialog;
    deadlineTime = next;
    dialogOpen = false;
  }

  public static void startScroll(boolean pending, int targetPixelX, int targetPixelY, int speedNorm, int direction)
  {
    // shift the target a little in the given facing direction
    switch(direction)
    {
    case 0: // '\0'
      targetPixelX -= 40;
      targetPixelY -= 20;
      break;

    case 1: // '\001'
      targetPixelY -= 20;
      break;

    case 2: // '\002'
      targetPixelX += 40;
      targetPixelY -= 20;
      break;

    case 3: // '\003'
      targetPixelX += 40;
      break;

    case 4: // '\004'
      targetPixelX += 40;
      targetPixelY += 20;
      break;

    case 5: // '\005'
      targetPixelY += 20;
      break;

    case 6: // '\006'
      targetPixelX -= 40;
      targetPixelY += 20;
      break;

    case 7: // '\007'
      targetPixelX -= 40;
      break;
    }
    // These are set even when the early return below fires.
    scrollMode = 2;
    isWaiting = pending;
    isFlipped = false;
    // nothing to do when already heading for this target
    if (targetX == targetPixelX - 160 && targetY == targetPixelY - 112) {
        return;
    }
    // Points left of x 700 pull the camera a further 85 pixels left. Subtracting 160 and 112, half
    // of 320x224, centres the point on screen.
    if (targetPixelX < 700)
        targetX = targetPixelX - 160 - 85;
    else
        targetX = targetPixelX - 160;
    targetY = targetPixelY - 112;
    // Keeps the target within 0 to mapWidth and 0 to mapHeight.
    targetX = GameRenderer.clamp(targetX, 0, mapWidth);
    targetY = GameRenderer.clamp(targetY, 0, mapHeight);
    int deltaX = Math.abs(targetX - cameraX);
    int deltaY = Math.abs(targetY - cameraY);
    // If either axis has no distance, each axis gets the speed capped at its own distance, so a
    // (0, 0) move yields zero velocity. Otherwise the longer axis takes the speed and the shorter
    // one scales down so both arrive together. For example, deltaX 100, deltaY 50 and speed 3 give
    // velocityX 768 and velocityY 768*50/100 = 384.
    if (deltaX == 0 || deltaY == 0)
    {
      velocityX = GameRenderer.clamp(speedNorm, 0, deltaX) << 8;
      velocityY = GameRenderer.clamp(speedNorm, 0, deltaY) << 8;
    } else
    if (deltaX > deltaY)
    {
      velocityX = GameRenderer.clamp(speedNorm, 0, deltaX) << 8;
      velocityY = (velocityX * deltaY) / deltaX;
    } else
    {
      velocityY = GameRenderer.clamp(speedNorm, 0, deltaY) << 8;
      velocityX = (velocityY * deltaX) / deltaY;
    }
    // The magnitudes came from Math.abs, so the direction is restored here.
    if (targetX < cameraX)
      velocityX = -velocityX;
    if (targetY < cameraY)
      velocityY = -velocityY;
    // The scroll starts in phase 1 and keeps the camera position it began from.
    scrollPhase = 1;
    startX = cameraX;
    startY = cameraY;
  }

  /**
   * The value for the AI difficulty (columnCount, the rules screen's difficulty row): easy for 0,
   * normal for 1 and hard for 2 and above.
   */
  static int pickRandom(int easy, int normal, int hard)
  {
    if (columnCount <= 0)
      return easy;
    if (columnCount == 1)
      return normal;
    return hard;
  }

  /**
   * True while a second device plays the other team over the link. The link component is not
   * shipped (InputState stands in for it), so no second device is ever connected.
   */
  static boolean isMultiplayer()
  {
    return InputState.isConnected();
  }

  /**
   * True on the device that plays team 0 of a linked match. With no second device this device is
   * the host.
   */
  static boolean isHost()
  {
    return InputState.isHost();
  }

  /**
   * Hands the stoppage message in headerText to the link, which sends it to the second device;
   * the pending mark is then consumed.
   */
  static void broadcast()
  {
    InputState.send(headerText);
    broadcastPending = false;
  }

  /**
   * True when the replay ring (iTable, written by GameRenderer's recorder between minTick and
   * maxTick) holds a recording.
   */
  static boolean isReplayAvailable()
  {
    return iTable != null && minTick != maxTick;
  }

  /**
   * Starts the recording from its oldest packet. isClosing makes GameRenderer.receivePacket step
   * forward on its own until it reaches maxTick, where it clears isClosing again.
   */
  static void startReplay()
  {
    currentTick = minTick;
    isClosing = true;
  }

  /**
   * Asks GameRenderer.redrawView for a full redraw of the tiles on its next call, as after a jump
   * of the camera.
   */
  static void refreshView(boolean full)
  {
    if (full)
      hasFocus = true;
  }

  /**
   * The tutorial's free-play step (BattleEngine step 9). What it ran is not in the code that
   * survives; the players and the ball already move in GameLogic's match pass, so it does
   * nothing here.
   */
  static void stepSimulation()
  {
  }

  /**
   * Called with true when a set piece is taken (BattleEngine sub-phase 11). What it locked is not
   * in the code that survives, and nothing reads a lock, so it does nothing here.
   */
  static void lockInput(boolean on)
  {
  }

  /**
   * Called with lockInput when a set piece is taken. As for lockInput, nothing reads a lock.
   */
  static void lockCamera(boolean on)
  {
  }

  /**
   * Called when a tutorial step changes its message. The step message is drawn from BattleEngine's
   * state every frame, so nothing is left to refresh here.
   */
  static void refreshHud()
  {
  }

  /**
   * Called once in the tutorial, at alert level 1 (gridFlags; isPressed keeps it to once). What
   * help it showed is not in the code that survives, so it does nothing here.
   */
  static void showHelp(boolean on)
  {
  }

  /**
   * Returns a new array from loadTileData, or null when the block is absent.
   */
  public static byte[] loadBytes(int fileId)
  {
    return loadTileData(fileId);
  }

  public static byte[] loadBytesCopy(int fileId)
  {
    return loadTileData(fileId);
  }

  /**
   * A negative length from GameRenderer.seekBlock means no such block, and null is returned.
   * Otherwise exactly that many bytes are read into a new array.
   */
  static byte[] loadTileData(int fileId)
  {
    int len = 0;
    if((len = GameRenderer.seekBlock(fileId)) < 0)
      return null;
    byte out[] = new byte[len];
    GameRenderer.readFully(out, 0, out.length);
    return out;
  }

  /**
   * Shrinks or stretches the grid to a fixed width of 26 by nearest-neighbour sampling. The result
   * keeps the same tail layout as the source: width, height and the source's last int.
   */
  static int[] resampleTiles(int src[], int scale)
  {
    setMapSizeFromInts(src);
    // factor is source columns per output column in 8.8 fixed point. With mapCols 52, factor =
    // 52*256/26 = 512 (2.0), and mapRows 40 gives dstH = 40*256/512 = 20.
    int factor = (mapCols << 8) / 26;
    int dstH = (mapRows << 8) / factor;
    // The three extra ints hold the tail: width, height and the carried last value.
    int dst[] = new int[26 * dstH + 3];
    dst[26 * dstH] = 26;
    dst[26 * dstH + 1] = dstH;
    dst[26 * dstH + 2] = src[src.length - 1];
    for(int y = 0; y < dstH; y++)
    {
      for(int x = 0; x < 26; x++)
        dst[x + y * 26] = src[(y * factor >> 8) * mapCols + (x * factor >> 8)];

    }

    return dst;
  }

  /**
   * Fills the whole 92x52 grid of both layers. Cells beyond the current map get -1, so a smaller
   * map leaves no old tiles behind.
   */
  private static void drawTileMaps(byte low[], byte high[])
  {
    // This must run first because it sets mapCols and mapRows from low's tail. Both arrays are
    // then indexed with low's width.
    setMapSizeFromBytes(low);
    for(int y = 0; y < 52; y++)
    {
      for(int x = 0; x < 92; x++)
        if(x < mapCols && y < mapRows)
        {
          GameRenderer.setTileValue(x, y, low[x + y * mapCols], paddingBytes);
          GameRenderer.setTileValue(x, y, high[x + y * mapCols], tileMaskB);
        } else
        {
          GameRenderer.setTileValue(x, y, -1, paddingBytes);
          GameRenderer.setTileValue(x, y, -1, tileMaskB);
        }

    }

  }

  /**
   * Loads bank newBank into the first layer and its partner four slots away into the second layer.
   */
  static void selectBank(int newBank, int mode)
  {
    activeBank = newBank;
    bankState = 2;
    bankIndex = activeBank;
    drawTileMaps(cardData[bankIndex], cardData[bankIndex + 4 >= 8 ? bankIndex - 4 : bankIndex + 4]);
  }

  /**
   * The size sits third and second from the end; the last element is not part of it.
   */
  static void setMapSizeFromInts(int ints[])
  {
    mapCols = ints[ints.length - 3];
    mapRows = ints[ints.length - 2];
  }

  private static void setMapSizeFromBytes(byte tile[])
  {
    mapCols = tile[tile.length - 3];
    mapRows = tile[tile.length - 2];
    // Also rebuilds both lookup tables, for the bank given by GameRenderer.nextLevel() and its
    // partner. Each table covers the larger of that bank's size and the current map size, and a
    // null bank leaves its table unchanged.
    int level = GameRenderer.nextLevel();
    byte src[] = cardData[level];
    int w;
    int h;
    if(src != null)
    {
      w = src[src.length - 3];
      h = src[src.length - 2];
      if(w < mapCols)
        w = mapCols;
      if(h < mapRows)
        h = mapRows;
      levelTick = h * w;
      for(int i = 0; i < levelTick; i++)
        tileLookupA[i] = (short)((i / w & 0xff) | (i % w) << 8);

    }
    src = cardData[level + 4 >= 8 ? level - 4 : level + 4];
    if(src != null)
    {
      w = src[src.length - 3];
      h = src[src.length - 2];
      if(w < mapCols)
        w = mapCols;
      if(h < mapRows)
        h = mapRows;
      lookupCountB = h * w;
      for(int i = 0; i < lookupCountB; i++)
        tileLookupB[i] = (short)((i / w & 0xff) | (i % w) << 8);

    }
  }

  /**
   * Draws and advances the ten effect slots using sprite entry 13. n is the frame count taken from
   * the first data byte.
   */
  private static void updateSprites()
  {
    SpriteSheet sprite;
    int n;
    sprite = SpriteSheet.sheets[13];
    n = sprite.sequenceIds[0] & 0xff;
    for(int i = 0; i < 10; i++)
    {
      int j = i * 5;
      if(spriteSlots[j] >= 0)
      {
        int cx = spriteSlots[j + 2] - cameraX;
        int cy = spriteSlots[j + 3] - cameraY;
        boolean active = true;
        // A slot more than 20 pixels outside the 320x224 screen is not drawn but still advances.
        if(cx + 20 < 0 || cx - 20 > 320 || cy + 20 < 0 || cy - 20 > 224)
          active = false;
        // Bits 6-7 hold the direction and bits 0-5 the animation, so 0x85 gives direction 2 and
        // animation 5.
        int dir = (spriteSlots[j] & 0xc0) >> 6;
        int anim = spriteSlots[j] & 0x3f;
        if(spriteSlots[j + 1] < n && active)
          sprite.drawSequence(screenGraphics, anim, spriteSlots[j + 1], cx, cy, dir, 0, 0);
        // Frames below 4 advance on every call while the countdown stays at 200. Otherwise the
        // countdown runs down to 0, then resets to 200 and the frame advances. A slot whose frame
        // reaches n is freed with -1.
        if(spriteSlots[j + 1] >= 4 || spriteSlots[j + 4] != 200)
          if(spriteSlots[j + 1] >= n)
            spriteSlots[j] = -1;
          else
          if(spriteSlots[j + 4] > 0)
            spriteSlots[j + 4]--;
          else
          {
            spriteSlots[j + 4] = 200;
            spriteSlots[j + 1]++;
          }
        else
          spriteSlots[j + 1]++;
      }
    }

  }

  public static void drawRgbClipped(Graphics g, int imageData[], int imageOffset, int scanlengthParam, int xParam, int yParam, int widthParam, 
      int heightParam, boolean processAlpha)
  {
    int x = xParam,
    y = yParam,
    width = widthParam,
    height = heightParam;
    try
    {
      if(imageOffset !=0 || imageOffset != width)
      {
        g.drawRGB(imageData, imageOffset, scanlengthParam, xParam, yParam, widthParam, heightParam, processAlpha);
        return;
      }
      // Trims the part that lies off-screen to the left or above, shrinking the size by the same
      // amount.
      if(xParam < 0)
      {
        width += xParam;
        x = 0;
      }
      if(yParam < 0)
      {
        height += yParam;
        y = 0;
      }
      // Cuts the width so the span ends before x 319. For example, x 300 with width 40 becomes
      // width 19.
      if(x + width >= 320)
        width -= (x - 320) + width + 1;
      if(y + height >= 224)
        height -= (y - 224) + height + 1;
      if(width <= 0 || height <= 0)
        return;
      // Skips the trimmed source columns and rows, using the original width as the scanline
      // length.
      int _imageOffset = (x - xParam) + (y - yParam) * widthParam;
      g.drawRGB(imageData, _imageOffset, widthParam, x, y, width, height, processAlpha);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.out.println("Device.drawRGB Exception");
    }
  }

  public static void drawIcon(Graphics g, int id, int x, int y)
  {
    drawIconFramed(g, id, x, y, true);
  }

  /**
   * Draws a 14x11 outline around a 13x10 cell, clips to the cell, and shifts the icon image up by
   * cgValue*10. Only one 10-pixel row of a vertical strip shows through the clip.
   */
  public static void drawIconFramed(Graphics g, int id, int x, int y, boolean drawFrame)
  {
    if(drawFrame)
    {
      g.setClip(0, 0, 320, 224);
      g.setColor(0x503768);
      g.drawRect(x - 1, y - 1, 14, 11);
    }
    g.setClip(x, y, 13, 10);
    Image img = GameRenderer.getIcon(id, true);
    if(img != null)
      g.drawImage(img, x, y - cgValue * 10, 0);
  }

  /**
   * Draws a black bottom line and a 2-pixel right edge inside a 15x11 box raised 5 pixels.
   */
  public static void drawCursor(Graphics g, int x, int y, int id, int flags)
  {
    y -= 5;
    g.setClip(x, y, 15, 11);
    g.setColor(0);
    g.drawLine(x + 1, y + 10, x + 13, y + 10);
    g.fillRect(x + 13, y + 1, 2, 10);
  }

  /**
   * Clips to a 9x7 cell at the left edge and shows row cgValue of a strip of 7-pixel rows.
   */
  public static void drawSmallIcon(Graphics g, int id, int x, int y, boolean drawFrame)
  {
    g.setClip(0, y, 9, 7);
    Image img = GameRenderer.getIcon(id, false);
    if(img != null)
      g.drawImage(img, 0, y - cgValue * 7, 0);
  }

  public static void drawBorderedFrame(int id, int x, int y)
  {
    drawFramedImage(id, x, y, 0, 0x503768);
  }

  public static void drawFrame(int id, int x, int y, int style)
  {
    drawFramedImage(id, x, y, style, 0);
  }

  /**
   * buttonImage is a vertical strip of 10-pixel cells, and id picks the cell. Style bit 0x10
   * raises the cell 5 pixels, and a color of -1 skips the outline.
   */
  private static void drawFramedImage(int id, int x, int y, int style, int color)
  {
    if((style & 0x10) != 0)
      y -= 5;
    if(color != -1)
    {
      screenGraphics.setColor(color);
      screenGraphics.setClip(0, 0, 320, 224);
      screenGraphics.drawRect(x - 1, y - 1, 14, 11);
    }
    screenGraphics.setClip(x, y, 13, 10);
    screenGraphics.drawImage(buttonImage, x, y - id * 10, 0);
  }

  protected static void drawMenuItem(int x, int y, int offset, int kind, int state)
  {
    drawMenuItemFull(x, y, offset, kind, state, true);
  }

  protected static void drawMenuItemFull(int x, int y, int offset, int kind, int state, boolean updateFrame)
  {
    Car currentActor;
    // count how many items were already drawn in the current frame
    if(tickDelta != score)
    {
      repeatCount = 0;
      tickDelta = score;
    } else {
        repeatCount++;
    }
    // The nth item drawn under one score value uses the nth shared actor, and the fourth and later
    // items share Car.fourth. Callers must therefore draw items in the same order every frame to
    // keep each actor's animation.
    if(repeatCount == 0)
      currentActor = Car.first;
    else
    if(repeatCount == 1)
      currentActor = Car.second;
    else
    if(repeatCount == 2)
      currentActor = Car.third;
    else
      currentActor = Car.fourth;
    if(state == 0)
    {
      switch(kind)
      {
      case 0: // '\0'
      case 5: // '\005'
      case 6: // '\006'
        currentActor.setSegment(1, false);
        break;
      }
    } else
    if(state == 1)
    {
      switch(kind)
      {
      default:
        break;

      case 0: // '\0'
      case 5: // '\005'
      case 6: // '\006'
        currentActor.setSegment(7, false);
        break;

      case 1: // '\001'
      case 3: // '\003'
      case 4: // '\004'
        currentActor.setSegment(3, false);
        break;

      case 10: // '\n'
        currentActor.setSegment(69, false);
        break;

      case 7: // '\007'
      case 8: // '\b'
      case 9: // '\t'
        currentActor.setSegment(5, false);
        break;

      case 11: // '\013'
        currentActor.setSegment(86, false);
        break;
      }
    } else
    {
      switch(kind)
      {
      case 1: // '\001'
      case 3: // '\003'
      case 4: // '\004'
        currentActor.setSegment(9, false);
        break;
      }
    }
    // Only a refresh advances the animation, so passing false freezes the item on its current
    // frame.
    if(updateFrame)
    {
      currentActor.advance();
    }
    // Kinds 0 and 5 draw a vertical pair: the normal sprite at y+offset and the flipped one at
    // y-offset. Kind 6 draws only the first and kind 5 only the second. Kinds 1, 3 and 4 do the
    // same horizontally.
    switch(kind)
    {
    case 0: // '\0'
    case 6: // '\006'
      currentActor.model.drawWithPalette(screenGraphics, x, y + offset, false, false, currentActor.frameIndex, 0);
      if(kind == 6)
        break;
      // falls through

    case 5: // '\005'
      currentActor.model.drawPaletted(screenGraphics, currentActor.segment - 1, currentActor.pathIndex, x, y - offset, 0, 0);
      break;

    case 1: // '\001'
    case 4: // '\004'
      currentActor.model.drawWithPalette(screenGraphics, x + offset, y, false, false, currentActor.frameIndex, 0);
      if(kind == 4)
        break;
      // falls through

    case 3: // '\003'
      currentActor.model.drawPaletted(screenGraphics, currentActor.segment - 1, currentActor.pathIndex, x - offset, y, 0, 0);
      break;

    case 7: // '\007'
    case 10: // '\n'
    case 11: // '\013'
      currentActor.model.drawWithPalette(screenGraphics, x + offset, y, false, false, currentActor.frameIndex, 0);
      currentActor.model.drawPaletted(screenGraphics, currentActor.segment - 1, currentActor.pathIndex, x - offset, y, 0, 0);
      break;
    }
  }

  public static void drawMenuItemSimple(int x, int y, int offset, int kind)
  {
    drawMenuItem(x, y, offset, kind, 1);
  }

  /**
   * In gameState 2 the soft key uses Car.secondItem with animation mode+18, or mode+22 on
   * screens 105 and 306. In other states each mode has a selected and an unselected animation on
   * the default actor.
   */
  public static void drawSoftKey(int x, int y, int mode, boolean selected)
  {
    Car currentActor = Car.defaultActor;
    if(gameState == 2)
    {
      currentActor = Car.secondItem;
      if(screenId != 105 && screenId != 306)
        currentActor.setSegment(mode + 18, true);
      else
        currentActor.setSegment(mode + 22, true);
    } else
    if(mode == 0)
      currentActor.setSegment(selected ? 1 : 6, false);
    else
    if(mode == 1)
      currentActor.setSegment(selected ? 4 : 9, false);
    else
    if(mode == 2)
      currentActor.setSegment(selected ? 3 : 8, false);
    else
      currentActor.setSegment(selected ? 2 : 7, false);
    // Only a selected key animates. In gameState 2 this happens only on screens 51, 301 and 302,
    // and only when animTick2 % 4 is 2 or 3, which gives a blink.
    if(selected && (gameState != 2 || animTick2 % 4 > 1 && (screenId == 51 || screenId == 301 || screenId == 302)))
      currentActor.advance();
    currentActor.model.drawWithPalette(screenGraphics, x, y, false, false, currentActor.frameIndex, 0);
  }

  /**
   * An unselected button draws Car.plain with id as its palette argument. A selected one uses
   * Car.highlight, which is given animation id+4 when animate is set.
   */
  public static void drawButton(int x, int y, int id, boolean selected, boolean animate)
  {
    Car currentActor = Car.defaultActor;
    if(selected)
    {
      currentActor = Car.highlight;
      if(animate)
        currentActor.setSegment(id + 4, true);
    } else
    {
      Car.plain.model.drawWithPalette(screenGraphics, x, y, false, false, id, 0);
    }
    if(selected)
    {
      currentActor.advance();
      currentActor.model.drawWithPalette(screenGraphics, x, y, false, false, currentActor.frameIndex, 0);
    }
  }

  public static int drawText(Graphics g, String text, int x, int y)
  {
    return drawText(g, text, x, y, textColor, textOutline, textFlags, false);
  }

  /**
   * The global textColor goes into the font slot and textOutline into the anchor slot, while color
   * becomes the glyph frame.
   */
  public static int drawText(Graphics g, String text, int x, int y, int color)
  {
    return drawText(g, text, x, y, textColor, textOutline, color, false);
  }

  public static int drawText(Graphics g, String text, int x, int y, int font, int anchor, int color)
  {
    return drawText(g, text, x, y, font, anchor, color, false);
  }

  public static int drawText(Graphics g, String text, int x, int y, int font, int anchor, int color, boolean altGlyphs)
  {
    // A null string draws nothing and reports width 0.
    if(text == null)
      return 0;
    else
      return drawTextRun(g, text, 0, text.length(), x, y, anchor, font, color, false);
  }

  public static void drawTopBar(int id, boolean filled)
  {
    drawBars(id, filled, true, true);
  }

  /**
   * In gameState 9 no bars are drawn, only the label.
   */
  public static void drawBars(int id, boolean showCurrency, boolean topBar, boolean dim)
  {
    int width = 320;
    int height = 224;
    screenGraphics.setClip(0, 0, width, height);
    screenGraphics.setColor(0);
    if(gameState != 9)
    {
      if(topBar)
      {
        screenGraphics.fillRect(0, 0, width, 15);
        screenGraphics.setColor(0x503768);
        screenGraphics.drawLine(0, 15, width, 15);
        screenGraphics.setColor(0x352446);
        screenGraphics.drawLine(0, 14, width, 14);
      }
      screenGraphics.setColor(0);
      // The bottom bar is always drawn and the top bar only when asked. Each bar is 15 pixels high
      // with two edge lines in 0x503768 and 0x352446.
      screenGraphics.fillRect(0, height - 15, width, 15);
      screenGraphics.setColor(0x503768);
      screenGraphics.drawLine(0, height - 15, width, height - 15);
      screenGraphics.setColor(0x352446);
      screenGraphics.drawLine(0, height - 14, width, height - 14);
    }
    if(id != -1)
    {
      // Ids 334, 335 and 500 are right-aligned 8 pixels from the right edge with anchor 12 (right
      // plus ascent). All others start 8 pixels from the left with anchor 9.
      if(id == 334 || id == 335 || id == 500)
      {
        drawText(screenGraphics, getStringAt(id), width - 8, 224, 2, 12, 0);
        return;
      }
      drawText(screenGraphics, getStringAt(id), 8, 224, 2, 9, 0);
    }
  }

  private static int drawTextRun(Graphics g, String text, int start, int count, int x, int y, int anchor, int font, int outlineColorIndex, boolean useFont2)
  {
    SpriteSheet sprite = SpriteSheet.sheets[font + 20];
    int height;
    int spaceW = 4;
    int padding = 10;
    // The clip resets to the full screen unless loading, or unless in gameState 6 or 10 with
    // exitRequested3 unset.
    if(!isLoading && (gameState != 10 && gameState != 6 || exitRequested3))
      g.setClip(0, 0, 320, 224);
    sprite.setFrameIndex(outlineColorIndex);
    int ascent = bitmapBytes[font];
    height = bitmapBytes[font] - pixelBytes[font];
    menuTick = GameRenderer.measureText(text, font);
    // Anchor bit 4 right-aligns and bit 2 centres. Text 60 wide with bit 2 at x 160 starts at 130.
    if((anchor & 4) != 0)
      x -= menuTick;
    else
    if((anchor & 2) != 0)
      x -= menuTick >> 1;
    // Bit 8 raises the text by the ascent. Bit 0x10 centres it vertically on ascent minus offset.
    if((anchor & 8) != 0)
      y -= ascent;
    else
    if((anchor & 0x10) != 0)
      y -= height >> 1;
    for(int i = 0; i < count; i++)
    {
      char c = text.charAt(i);
      // '~', '$' and '|' are drawn as markers instead of glyphs
      if(c == '~' || c == '$' || c == '|')
      {
        // Markers are drawn with the full-screen clip, which stays in place for the glyphs after
        // them.
        g.setClip(0, 0, 320, 224);
        if(c == '|')
        {
          // The cross is 6 pixels wide and drawn only if it fits fully inside the clip bounds.
          // Markers do not advance x.
          if(!clipEnabled || x - 3 > clipLeft && (x - 3) + 6 < clipRight)
            GameScreens.drawCrossMarker(x - 4, y + 3, 0xffa400, 0xff7100);
        } else
        if(c == '~')
          Car.cursor.model.drawSequence(g, 13, 0, x + 3, y + 9, 0, 0, 0);
        else
          Car.secondItem.model.drawWithPalette(g, x, y - 2, false, false, 126, 0);
        continue;
      }
      int idx = GameRenderer.charToGlyphIndex(c);
      // Characters with no glyph advance like a space: 10 pixels for font 0 and 4 for other fonts,
      // plus the font's spacing.
      if(idx == -1)
      {
        if(font == 0)
          x += padding + keyTable[font];
        else
          x += spaceW + keyTable[font];
        continue;
      }
      // The alternate glyphs sit 177 entries further along in the same sprite.
      if(useFont2)
        idx += 177;
      int glyphAdvance = GameRenderer.getGlyphWidth(sprite, idx) + keyTable[font];
      // A glyph outside the clip bounds is skipped, but x still advances so later glyphs keep
      // their place.
      if(!clipEnabled || x > clipLeft && x + glyphAdvance < clipRight)
        sprite.drawFrame(g, idx, x, y, 0, 0, 0);
      x += glyphAdvance;
    }

    // Returns the width from GameRenderer.measureText, not the advanced x.
    return menuTick;
  }

  static boolean hasFlag(int flag)
  {
    return hasFlagIn(flag, 0);
  }

  /**
   * On screen 50 in gameState 2, bits 1, 4, 0x10 and 0x40 also match 0x4000, 0x8000, 0x10000 and
   * 0x20000, so flag 4 tests 0x8004. Player -1 reads slot 0.
   */
  static boolean hasFlagIn(int flag, int param)
  {
    if(param == -1)
      param = 0;
    if(gameState == 2 && screenId == 50)
    {
      if((flag & 1) != 0)
        flag |= 0x4000;
      if((flag & 4) != 0)
        flag |= 0x8000;
      if((flag & 0x10) != 0)
        flag |= 0x10000;
      if((flag & 0x40) != 0)
        flag |= 0x20000;
    }
    if(param != -1 && (flagsPrimary[param] & flag) != 0)
      return true;
    return false;
  }

  static boolean hasAnyFlag()
  {
    return hasFlagSet(0);
  }

  /**
   * True if any bit is set for that player; -1 reads slot 0.
   */
  static boolean hasFlagSet(int p)
  {
    if(p == -1)
      p = 0;
    if(flagsSecondary[p] != 0)
      return true;
    return false;
  }

  static boolean hasBit(int mask, int param)
  {
    if(param == -1)
      param = 0;
    if((gFlags[param] & mask) != 0)
      return true;
    return false;
  }

  static boolean isKeyHeld(int mask)
  {
    return testFlagFor(mask, ecIndex != -1 ? ecIndex : 0);
  }

  static boolean testFlagFor(int flag, int priority)
  {
    if(priority == -1)
      priority = 0;
    // Priority 2 means either player, so it tests slots 0 and 1.
    if(priority == 2)
      return testFlagFor(flag, 0) || testFlagFor(flag, 1);
    // The bit aliasing shown in hasFlagIn applies everywhere except gameState 4 with
    // BattleEngine.phase 0.
    if(gameState != 4 || BattleEngine.phase != 0)
    {
      if((flag & 1) != 0)
        flag |= 0x4000;
      if((flag & 4) != 0)
        flag |= 0x8000;
      if((flag & 0x10) != 0)
        flag |= 0x10000;
      if((flag & 0x40) != 0)
        flag |= 0x20000;
    }
    // In gameState 2 or 10, a match while bit 0x2000 or 0x100 is also held clears isMuted. It
    // plays sound 8 except on screens 120 and 502, and screen 105 in gameState 2, unless isBusy is
    // set.
    if((gameState == 2 || gameState == 10) && (flagsSecondary[priority] & flag) != 0 && (flagsSecondary[priority] & 0x2100) != 0)
    {
      isMuted = false;
      if((screenId != 120) && (screenId != 502) && (gameState != 2 || screenId != 105) || isBusy)
        playSound(8);
    }
    if((flagsSecondary[priority] & flag) != 0)
      return true;
    return false;
  }

  static boolean testFlagLevel(int flag, int priority)
  {
    if(priority == -1)
      priority = 0;
    // Applies the same aliasing as testFlagFor, but against flagsTertiary.
    if(gameState != 4 || BattleEngine.phase != 0)
    {
      if((flag & 1) != 0)
        flag |= 0x4000;
      if((flag & 4) != 0)
        flag |= 0x8000;
      if((flag & 0x10) != 0)
        flag |= 0x10000;
      if((flag & 0x40) != 0)
        flag |= 0x20000;
    }
    if(priority != -1 && (flagsTertiary[priority] & flag) != 0)
      return true;
    return false;
  }

  protected void keyPressed(int key)
  {
    // Keys are dropped until score exceeds 3.
    if(score <= 3)
      return;
    int val = GameRenderer.keyCodeToMask(key);
    // Bits gather here; nothing in this method clears them.
    cSIndex |= val;
    if(flagsPrimary[0] == 0)
    {
      // While player 0 has no primary flags, a press with none of bits 0x4000 to 0x20000 held
      // resets Unit.arrowDir[0]. The whole mask is then pushed as an event.
      if(Unit.arrowDir[0] != -1 && (cSIndex & 0x3c000) == 0)
        Unit.arrowDir[0] = -1;
      GameRenderer.pushKeyEvent(cSIndex);
      int idx = GameRenderer.floorLog2(cSIndex);
      keyTimes[idx] = elapsedTime;
      cTIndex = idx;
    } else
    {
      int idx = GameRenderer.floorLog2(cSIndex);
      keyTimes[idx] = elapsedTime;
      cTIndex = idx;
    }
  }

    /*
     * Serves as the MIDP canvas and as a shared static state holder that other classes read and write:
     * key state, screen and menu indices, sound status, text-entry buffers and decoded item tables.
     * Text entry is driven once per frame: the character at the cursor cycles through a grouped
     * character table, and a confirm key appends a new one behind a repeat gate. Item names and stats
     * are unpacked from fixed offsets in the dataBlob byte array into nameTable and lData. Saves
     * use one length-prefixed record per RecordStore. The hide and show callbacks stop and resume
     * music and reset menu selection, and numbers are formatted with language-specific thousands
     * separators.
     */

    protected void keyReleased(int keyCode) {
        // The compound assignment updates the field first, so GameRenderer receives the mask with the
        // released bit already cleared.
        GameRenderer.pushKeyEvent(cSIndex &= ~GameRenderer.keyCodeToMask(keyCode));
    }

    /**
     * True when flagsPrimary[0] is non-zero.
     */
    public static boolean anyKeyDown() {
        return hasKeyState(0);
    }

    private static boolean hasKeyState(int index) {
        if (flagsPrimary[0] != 0) {
            return true;
        }
        return false;
    }

    // Reads a little-endian 32-bit integer.
    public static int readIntLE(byte[] bs, int offset) {
        // Masking each byte with 0xff stops negative bytes from sign-extending; for example the
        // bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        return (bs[offset + 3] & 0xff) << 24 | (bs[offset + 2] & 0xff) << 16 | (bs[offset + 1] & 0xff) << 8 | bs[offset] & 0xff;
    }

    /**
     * Name records are 12 bytes each starting at 206, so index 2 reads its two-byte name id at 230
     * and its variant at 232. A non-empty custom name wins over the generated one. A negative
     * index gives an empty string, except in special mode with level 0, where text 125 is
     * returned.
     */
    public static String getName(int index) {
        String empty = "";
        if (switchPending && level == 0 && index < 0) {
            return getStringAt(125);
        }
        if (index < 0) {
            return empty;
        }
        int offset = 206 + index * 12;
        short nameId = GameRenderer.readShortBE(dataBlob, offset);
        offset += 2;
        byte variant = dataBlob[offset];
        String name;
        if ((name = GameRenderer.readText(index)).length() == 0) {
            name = GameActions.buildName(nameId, variant);
        }
        return name;
    }

    // Returns the character at the given position, upper-cased when shift is on.
    private static char getChar(int group, int index) {
        // Only a to z are shifted, by subtracting 32 (for example 'b' becomes 'B'); digits and
        // symbols come back unchanged.
        char c;
        if (hasOverlay) {
            if (charRows[group][index] >= 'a' && charRows[group][index] <= 'z') {
                c = (char) (charRows[group][index] - 32);
            } else {
                c = charRows[group][index];
            }
        } else {
            c = charRows[group][index];
        }
        return c;
    }

    /**
     * Called once per frame while editing a text buffer. The limit is 10 characters on screen 400
     * and otherwise comes from axTable.
     */
    public static void editTextBuffer() {
        int lengthIndex = level - 3;
        if (gameMode == 13 && gameMode2 == 7) {
            lengthIndex = 3;
        }
        int maxLength;
        if (screenId == 400) {
            maxLength = 10;
        } else {
            maxLength = axTable[lengthIndex];
        }
        int key = flagsPrimary[0];
        // The gate opens when 1200 ms have passed since the last accepted key, or when a non-zero
        // key differs from the previous frame's key; because a ready flag is cleared on the next
        // call, holding a key inserts at most once per gate opening.
        if (!blinkOn && (System.currentTimeMillis() - lastKeyTime2 > 1200L || key != 0 && key != fTOffset)) {
            blinkOn = true;
            lastKeyTime2 = System.currentTimeMillis();
        } else {
            blinkOn = false;
        }
        fTOffset = key;
        if (key != 0) {
            // Cycling rewrites the character before the cursor, so it is skipped on an empty
            // buffer where cursorPos - 1 would not exist.
            if (bufferArray[eKIndex].length() != 0) {
                if (key == 64 || key == 131072) {
                    // Stepping back from index 0 moves to the last character of the previous
                    // group, and from group 0 it wraps to the last group.
                    fUOffset--;
                    if (fUOffset < 0) {
                        if (--titleTick < 0) {
                            titleTick = charRows.length - 1;
                        }
                        fUOffset = charRows[titleTick].length - 1;
                    }
                    insertDone = false;
                    bufferArray[eKIndex].setCharAt(cursorPos - 1, getChar(titleTick, fUOffset));
                }
                if (key == 4 || key == 32768) {
                    // Stepping forward past the end of a group moves to index 0 of the next group,
                    // wrapping from the last group back to group 0.
                    fUOffset++;
                    if (fUOffset >= charRows[titleTick].length) {
                        fUOffset = 0;
                        if (++titleTick >= charRows.length) {
                            titleTick = 0;
                        }
                    }
                    insertDone = false;
                    bufferArray[eKIndex].setCharAt(cursorPos - 1, getChar(titleTick, fUOffset));
                }
                // Toggling shift immediately rewrites the character before the cursor in the new
                // case.
                if (isKeyHeld(512)) {
                    hasOverlay = !hasOverlay;
                    bufferArray[eKIndex].setCharAt(cursorPos - 1, getChar(titleTick, fUOffset));
                }
            }
            // Inserts a copy of the currently selected character at the cursor and advances the
            // cursor, then returns. At the limit, the key is consumed and insertDone is set
            // instead.
            if (key == 256 && blinkOn) {
                insertDone = false;
                if (bufferArray[eKIndex].length() < maxLength && !insertDone) {
                    bufferArray[eKIndex].insert(cursorPos, getChar(titleTick, fUOffset));
                    cursorPos++;
                    return;
                }
                blinkOn = false;
                insertDone = true;
            }
        }
    }

    /**
     * Same cycling, shift and insert logic as editTextBuffer, but on inputBuffer, always limited by
     * axTable, and with two more key values each for stepping back and forward.
     */
    public static void editName() {
        int lengthIndex = level - 3;
        if (gameMode == 13 && gameMode2 == 7) {
            lengthIndex = 3;
        }
        int key = flagsPrimary[0];
        if (!blinkOn && (System.currentTimeMillis() - lastKeyTime2 > 1200L || key != 0 && key != fTOffset)) {
            blinkOn = true;
            lastKeyTime2 = System.currentTimeMillis();
        } else {
            blinkOn = false;
        }
        fTOffset = key;
        if (key != 0) {
            if (inputBuffer.length() != 0) {
                if (key == 64 || key == 131072 || key == 1 || key == 16384) {
                    fUOffset--;
                    if (fUOffset < 0) {
                        if (--titleTick < 0) {
                            titleTick = charRows.length - 1;
                        }
                        fUOffset = charRows[titleTick].length - 1;
                    }
                    insertDone = false;
                    inputBuffer.setCharAt(cursorPos - 1, getChar(titleTick, fUOffset));
                }
                if (key == 4 || key == 32768 || key == 16 || key == 65536) {
                    fUOffset++;
                    if (fUOffset >= charRows[titleTick].length) {
                        fUOffset = 0;
                        if (++titleTick >= charRows.length) {
                            titleTick = 0;
                        }
                    }
                    insertDone = false;
                    inputBuffer.setCharAt(cursorPos - 1, getChar(titleTick, fUOffset));
                }
                if (isKeyHeld(512)) {
                    hasOverlay = !hasOverlay;
                    inputBuffer.setCharAt(cursorPos - 1, getChar(titleTick, fUOffset));
                }
            }
            if (key == 256 && blinkOn) {
                insertDone = false;
                if (inputBuffer.length() < axTable[lengthIndex] && !insertDone) {
                    inputBuffer.insert(cursorPos, getChar(titleTick, fUOffset));
                    cursorPos++;
                    return;
                }
                blinkOn = false;
                insertDone = true;
            }
        }
    }

    /**
     * Stores a 16-bit id big-endian at the slot given by cardCounts[1]; with source -1 the id
     * comes from itemLevels. For example, list 2 with a count of 5 writes bytes 130 and 131.
     * Returns false once that count reaches 30.
     */
    public static boolean setListEntry(int source, int index, int list) {
        int count;
        if ((count = cardCounts[1]) >= 30) {
            return false;
        }
        int id = source == -1 ? itemLevels[index] : GameRenderer.readRecordValue(source, index);
        dbPageTable[(list * 30 << 1) + (count << 1)] = (byte) (id >> 8);
        dbPageTable[(list * 30 << 1) + (count << 1) + 1] = (byte) id;
        return true;
    }

    /**
     * Appends using the same layout at position cardCounts[0], then increments that count. Fails
     * without writing when 30 entries are already present.
     */
    public static boolean addListEntry(int list, int id) {
        int count;
        if ((count = cardCounts[0]) >= 30) {
            return false;
        }
        dbPageTable[(list * 30 << 1) + (count << 1)] = (byte) (id >> 8);
        dbPageTable[(list * 30 << 1) + (count << 1) + 1] = (byte) id;
        cardCounts[0]++;
        return true;
    }

    public static boolean noSaveData() {
        // True only when all six stores read back as null. Reading a store with no records creates
        // a zero-length record in it, so this check leaves each store non-empty.
        if (accessRecord(false, null, "db_pt") == null && accessRecord(false, null, "db_ft") == null && accessRecord(false, null, "db_tn") == null
                && accessRecord(false, null, "db_sn") == null && accessRecord(false, null, "db_pn") == null && accessRecord(false, null, "db_tf") == null) {
            return true;
        }
        return false;
    }

    public static byte[] accessRecord(boolean write, byte[] data, String name) {
        // An extra of -1 writes and reads records without the four-byte extra field.
        return accessRecord(write, data, name, -1);
    }

    // Writes or reads the first record of the named store. Records start with a 3-byte length,
    // optionally followed by a 4-byte extra value.
    public static byte[] accessRecord(boolean write, byte[] data, String name, int extra) {
        try {
            // The store is created if absent, and its handle is kept in the static recordStore
            // field so the finally block can close it.
            recordStore = RecordStore.openRecordStore(name, true);
            if (write) {
                if (data != null) {
                    int length = data.length;
                    byte[] record;
                    if (extra == -1) {
                        // The length is stored big-endian in three bytes, so data must stay under
                        // 16 MiB; for example a length of 300 is written as 0x00, 0x01, 0x2C.
                        record = new byte[length + 3];
                        record[0] = (byte) (length >> 16);
                        record[1] = (byte) (length >> 8);
                        record[2] = (byte) length;
                        System.arraycopy(data, 0, record, 3, length);
                    } else {
                        record = new byte[length + 7];
                        record[0] = (byte) (length >> 16);
                        record[1] = (byte) (length >> 8);
                        record[2] = (byte) length;
                        // The extra value is stored big-endian in bytes 3 to 6, ahead of the
                        // payload.
                        record[3] = (byte) (extra >>> 24);
                        record[4] = (byte) (extra >> 16);
                        record[5] = (byte) (extra >> 8);
                        record[6] = (byte) extra;
                        System.arraycopy(data, 0, record, 7, length);
                    }
                    // Only record id 1 is ever used; it is overwritten when present and added
                    // otherwise.
                    if (recordStore.getNumRecords() > 0) {
                        recordStore.setRecord(1, record, 0, record.length);
                    } else {
                        recordStore.addRecord(record, 0, record.length);
                    }
                } else {
                    // Null data writes three zero bytes, a zero length that later reads return as
                    // no data.
                    byte[] record = new byte[3];
                    if (recordStore.getNumRecords() > 0) {
                        recordStore.setRecord(1, record, 0, record.length);
                    } else {
                        recordStore.addRecord(record, 0, record.length);
                    }
                }
            } else if (recordStore.getNumRecords() > 0) {
                byte[] record = recordStore.getRecord(1);
                // The final & 0xffffff keeps only the 24-bit length.
                int length = ((record[0] & 0xff) << 16) + ((record[1] & 0xff) << 8)
                        + (record[2] & 0xff) & 0xffffff;
                // With a zero length the data argument is returned as passed, which is null for
                // the callers in this class.
                if (length > 0) {
                    data = new byte[length];
                    // Only -2 reads the four bytes after the length into animStep;
                    // records written with an extra must be read with -2, or their payload would
                    // be taken from offset 3.
                    if (extra == -2) {
                        animStep = ((record[3] & 0xff) << 24) + ((record[4] & 0xff) << 16)
                                + ((record[5] & 0xff) << 8) + (record[6] & 0xff);
                        System.arraycopy(record, 7, data, 0, length);
                    } else {
                        System.arraycopy(record, 3, data, 0, length);
                    }
                }
            } else {
                // An empty store gets a zero-length record so that later reads and writes find
                // record 1.
                byte[] record = new byte[3];
                recordStore.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
            // Failures are only printed, so the caller receives the data argument unchanged, null
            // for a read.
            e.printStackTrace();
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Fills nameTable[list][index] and the stats block at list * 1050 + index * 35 for every entry
     * counted in the list. The entry whose id equals selectedCard is copied from the player's item
     * instead of being decoded.
     */
    static void loadItems(int list, int source) {
        for (int index = 0; index < cardCounts[list]; index++) {
            int base = list * 1050 + index * 35;
            int entryId;
            if (source != -1 && (entryId = GameRenderer.readRecordValue(source, index)) == selectedCard) {
                GameRenderer.saveUnitRecord(list, index, base);
            } else {
                int entry = 0;
                int offset;
                if (source == -1) {
                    // Item records are 14 bytes from 2654 and ids are 1-based, so id 3 starts at
                    // 2654 + 28 = 2682.
                    offset = 2654 + 14 * (itemLevels[index] - 1);
                } else {
                    // Reads the big-endian id of entry index from the source list in dbPageTable.
                    entry = ((dbPageTable[source * 30 + index << 1] & 0xff) << 8 | dbPageTable[(source * 30 + index << 1) + 1] & 0xff) & 0xffff;
                    offset = 2654 + 14 * (entry - 1);
                }
                int nameId = GameRenderer.readShortBE(dataBlob, offset) & 0xffff;
                offset += 2;
                int packed;
                // The high nibble of the third record byte is the variant by default.
                int variant = (packed = dataBlob[offset++] & 0xff) >> 4;
                int group;
                // The group comes from byte 5 of the item record plus 83 for default or
                // high-numbered sources; a lower source number is itself the group.
                if (source == -1) {
                    group = (dataBlob[2654 + 14 * (itemLevels[index] - 1) + 5] & 0xff) + 83;
                } else if (source >= 83) {
                    group = (dataBlob[2654 + 14 * (entry - 1) + 5] & 0xff) + 83;
                } else {
                    group = source;
                }
                // For a locked group below 204, the high nibble is added to the name id and the
                // low nibble becomes the variant; for example a packed 0x35 gives nameId + 3 and
                // variant 5.
                if (group < 204 && !flagArray[group]) {
                    nameId += variant;
                    variant = packed & 0xf;
                }
                int itemId;
                if (source == -1) {
                    itemId = itemLevels[index] - 1;
                } else {
                    itemId = entry;
                }
                int custom;
                if ((custom = GameRenderer.indexOfShort(itemId, jTable)) != -1) {
                    nameTable[list][index] = GameRenderer.readName(custom);
                } else {
                    nameTable[list][index] = GameActions.buildName(nameId, variant);
                }
                // Skips bytes 3 to 6 of the record, so the stat bytes start at record offset 7.
                offset += 4;
                lData[base + 34] = (byte) (dataBlob[offset++] & 0xf);
                byte stats1 = dataBlob[offset++];
                // Each nibble from 0 to 15 maps to 50 to 95 in steps of 3; for example 0xA gives
                // 80.
                lData[base] = (byte) (((stats1 & 0xf0) >> 4) * 3 + 50);
                lData[base + 1] = (byte) ((stats1 & 0xf) * 3 + 50);
                byte stats2 = dataBlob[offset++];
                lData[base + 2] = (byte) (((stats2 & 0xf0) >> 4) * 3 + 50);
                lData[base + 7] = (byte) ((stats2 & 0xf) * 3 + 50);
                byte stats3 = dataBlob[offset++];
                lData[base + 12] = (byte) (((stats3 & 0xf0) >> 4) * 3 + 50);
                lData[base + 10] = (byte) ((stats3 & 0xf) * 3 + 50);
                byte stats4 = dataBlob[offset++];
                lData[base + 29] = (byte) (stats4 & 7);
                lData[base + 33] = dataBlob[offset++];
                // On these screens the adjustment runs before slots 32 and 30 are written and
                // before the bonus is applied.
                if (screenId == 103 || screenId == 110 || screenId == 104) {
                    GameActions.adjustPlayer(list, index);
                }
                lData[base + 32] = dataBlob[offset];
                lData[base + 30] = (byte) index;
                // The bonus is applied last, on top of the decoded and adjusted values.
                GameRenderer.computeRow(base, GameActions.playerModifier(list, index));
            }
        }
    }

    /**
     * Decodes entry slot of the source list into block 0 of list 0, using the same record layout
     * as loadItems. The lock test indexes flagArray directly by source, and slot 30 records the
     * slot rather than the index.
     */
    private static void loadItem(int list, int source, int slot) {
        for (int index = 0; index <= 0; index++) {
            int base = 0 + index * 35;
            int entryId;
            if (source != -1 && (entryId = GameRenderer.readRecordValue(source, slot)) == selectedCard) {
                GameRenderer.saveUnitRecord(0, index, base);
            } else {
                int entry = ((dbPageTable[source * 30 + slot << 1] & 0xff) << 8 | dbPageTable[(source * 30 + slot << 1) + 1] & 0xff) & 0xffff;
                int offset;
                if (source == -1) {
                    offset = 2654 + 14 * (itemLevels[index] - 1);
                } else {
                    offset = 2654 + 14 * (entry - 1);
                }
                int nameId = GameRenderer.readShortBE(dataBlob, offset) & 0xffff;
                offset += 2;
                int packed;
                int variant = (packed = dataBlob[offset++] & 0xff) >> 4;
                if (!flagArray[source]) {
                    nameId += variant;
                    variant = packed & 0xf;
                }
                int itemId;
                if (source == -1) {
                    itemId = itemLevels[index] - 1;
                } else {
                    itemId = entry;
                }
                int custom;
                if ((custom = GameRenderer.indexOfShort(itemId, jTable)) != -1) {
                    nameTable[0][index] = GameRenderer.readName(custom);
                } else {
                    nameTable[0][index] = GameActions.buildName(nameId, variant);
                }
                offset += 4;
                lData[base + 34] = (byte) (dataBlob[offset++] & 0xf);
                byte stats1 = dataBlob[offset++];
                lData[base] = (byte) (((stats1 & 0xf0) >> 4) * 3 + 50);
                lData[base + 1] = (byte) ((stats1 & 0xf) * 3 + 50);
                byte stats2 = dataBlob[offset++];
                lData[base + 2] = (byte) (((stats2 & 0xf0) >> 4) * 3 + 50);
                lData[base + 7] = (byte) ((stats2 & 0xf) * 3 + 50);
                byte stats3 = dataBlob[offset++];
                lData[base + 12] = (byte) (((stats3 & 0xf0) >> 4) * 3 + 50);
                lData[base + 10] = (byte) ((stats3 & 0xf) * 3 + 50);
                byte stats4 = dataBlob[offset++];
                lData[base + 29] = (byte) (stats4 & 7);
                lData[base + 33] = dataBlob[offset++];
                if (screenId == 103 || screenId == 110 || screenId == 104) {
                    GameActions.adjustPlayer(0, index);
                }
                lData[base + 32] = dataBlob[offset];
                lData[base + 30] = (byte) slot;
                GameRenderer.computeRow(base, GameActions.playerModifier(0, slot));
            }
        }
    }

    public static void playSound(int soundId) {
        playSound(soundId, -1);
    }

    /**
     * isMuted is set before any early return, even when sound is off. Id 1001 and negative
     * ids never play. When fastForward is set, only id 8 plays.
     */
    public static void playSound(int soundId, int loops) {
        isMuted = true;
        if (!autoPlay) {
            return;
        }
        if (soundId < 0) {
            return;
        }
        if (soundId == 1001) {
            return;
        }
        if (fastForward && soundId != 8) {
            return;
        }
        // Playback starts when the requested id differs from the current one, or nothing is
        // current, or the current sound has stopped. A request for 8 while 11 is still playing, or
        // for the sound already playing, is ignored.
        if (soundType != soundId && (soundId != 8 || soundType != 11) || soundType == -1 || !SoundEngine.isPlaying(soundType)) {
            soundType = soundId;
            int count = loops;
            // With the default loop request, sound 0 ends up with a count of 3, sound 11 with 1,
            // and all others with 1.
            if (loops == -1) {
                count = 1;
                if (soundType == 0 && BattleEngine.phase != 0 && BattleEngine.phase != 4 && BattleEngine.phase != 5 && BattleEngine.phase != 7 && BattleEngine.phase != 8) {
                    count = 5;
                }
                if (soundType == 0) {
                    count = 3;
                } else if (soundType == -1) {
                    count = GameRenderer.randomRange(2, 3);
                } else if (soundType == 11) {
                    count = 1;
                }
            }
            String type = "audio/x-wav";
            // Ids of 9 and above are played as MIDI, lower ids as WAV.
            if (soundId >= 9) {
                type = "audio/midi";
            }
            SoundEngine.requestPlay(soundId, count, type);
            return;
        }
    }

    /**
     * Called by the sound thread once it has stopped a sound: no sound is current any more.
     */
    static void resetAudioType() {
        soundType = -1;
    }

    public static void stopSound() {
        // In state 2 the menu click (sound 8) is left to end by itself. Otherwise soundType
        // becomes -1 before the player stops, so a following playSound of any id starts afresh.
        if (gameState == 2 && soundType == 8) {
            return;
        }
        soundType = -1;
        SoundEngine.requestStop();
    }

    protected void hideNotify() {
        hasSelection = true;
        flagsPrimary[0] = 0;
        flagsPrimary[1] = 0;
        // The state counts as modal when gameMode is 6, when BattleEngine is in one of the listed
        // phases or subphases, or on screen 50 of state 2.
        boolean modal = !(gameMode != 6 && BattleEngine.phase != 12 && BattleEngine.phase != 13 && BattleEngine.phase != 14 && BattleEngine.phase != 15 && BattleEngine.phase != 16 && BattleEngine.phase != 17
                && BattleEngine.phase != 18 && BattleEngine.phase != 9 && (BattleEngine.phase != 1 || BattleEngine.subPhase != 0) && BattleEngine.subPhase != 1 && BattleEngine.phase != 19
                && (gameState != 2 || screenId != 50));
        if (gameState == 2 && screenId == 120) {
            GameActions.syncSaveRecord(true);
        }
        // In state 4, or on screen 50 of state 2, a non-modal state switches GameScreens to state 2
        // and opens menu 3, and exitRequested2 records that this happened.
        if ((gameState == 4 || gameState == 2 && screenId == 50) && !modal) {
            GameScreens.setState(2);
            Menu.open(3);
            exitRequested2 = true;
        }
        if (screenId == 102 && gameMode2 != 5) {
            GameActions.syncSaveRecord(true);
        }
        try {
            // Remember looping music so it can resume when shown again.
            if (soundType == 11 || soundType == 0 || soundType == 9) {
                suspended = true;
                resumeSound = soundType;
            }
            // Screen 101 of state 2 saves whatever sound is current, even one outside the looping
            // set.
            if (gameState == 2 && screenId == 101) {
                suspended = true;
                resumeSound = soundType;
            }
            // Stopping comes after the capture because stopSound resets soundType to -1.
            stopSound();
            GameActions.closeRecords();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    protected void showNotify() {
        hasSelection = false;
        // Input is reset and a full repaint is requested, since keys and the screen may have
        // changed while the canvas was hidden.
        GameRenderer.resetAllInput();
        changed = true;
        if (gameState == 5 && !dirty) {
            needsRefresh2 = true;
        }
        pendingAction2 = 1;
        // Menu selection resets to 0 unless tutorialShown is set or a special-mode dialog, input,
        // message or title is pending.
        if ((!switchPending || lastAction != 9 && !hasPendingItem && errorMessage == null && dialogMessage == null) && !tutorialShown) {
            activeIndex = 0;
            animPhase = 0;
        }
        if (screenId == 101) {
            scrollOffset2 = 0;
            textOffset = 0;
        }
        if (screenId == 137 || screenId == 500 || screenId == 138) {
            scrollOffset2 = 0;
        }
        if (screenId == 50) {
            isOpening = true;
        }
        // These states and screens then force the selection to 1, overriding the reset above.
        if (gameState == 1 || gameState == 12 || gameState == 5 || gameMode2 == 7 && screenId == 121) {
            activeIndex = 1;
        }
        if (gameState == 2 && (screenId == 124 || screenId == 139 || screenId == 53) && activeIndex == 0 || gameState == 9) {
            activeIndex = 1;
        }
        // Of the saved sounds, only 11 resumes, and not in state 6 or on screen 3; the resume flag
        // is cleared either way.
        if (autoPlay && suspended) {
            if (resumeSound == 11 && gameState != 6 && screenId != 3) {
                playSound(resumeSound);
            }
            suspended = false;
        }
        if (autoPlay && gameState == 2 && screenId == 50) {
            // Id 1001 only sets isMuted, so the map screen requests sound without starting
            // any.
            playSound(1001);
        }
    }

    private static void idle(int value) {}

    // Formats a number with a thousands separator chosen by the language index.
    private static String formatNumber(int value, int language, String space) {
        // Every value below 1000, including all negative values, is returned without separators.
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        String separator = "";
        // Languages 2, 4, 6 and 10 use the space only from 10000, and 11 and 14 use a dot only
        // from 10000, so their four-digit values print with an empty separator; unknown languages
        // get no grouping.
        switch (language) {
            case 0:
            case 7:
            case 8:
            case 9:
                separator = ",";
                break;
            case 1:
            case 5:
                separator = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                if (value >= 10000) {
                    separator = space;
                }
                break;
            case 3:
            case 12:
            case 13:
                separator = space;
                break;
            case 11:
            case 14:
                if (value >= 10000) {
                    separator = ".";
                }
                break;
            default:
                return new StringBuffer().append("").append(value).toString();
        }
        String result = "";
        // Takes the lowest three digits; each pass of the loop prepends one group of three.
        int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
        int rest = value / 1000;
        while (group != 0 || rest != 0) {
            // Inner groups are zero-padded to three digits; for example a group of 5 becomes
            // "005".
            if (group < 10) {
                result = new StringBuffer().append("00").append(group < 0 ? -group : group).append(result).toString();
            } else if (group < 100) {
                result = new StringBuffer().append("0").append(group < 0 ? -group : group).append(result).toString();
            } else {
                result = new StringBuffer().append(group < 0 ? -group : group).append(result).toString();
            }
            group = rest % 1000;
            // If more thousands remain, the separator is prepended and the loop continues;
            // otherwise the leading group is added unpadded along with its separator. For example,
            // 1234567 in language 0 builds "567", then "234,567", then "1,234,567".
            if ((rest /= 1000) != 0) {
                result = new StringBuffer().append(separator).append(result).toString();
                continue;
            }
            if (group != 0) {
                result = new StringBuffer().append(group).append(separator).append(result).toString();
                group = 0;
            }
        }
        return result;
    }

    static String formatNumber(int value, int language) {
        // Uses a plain space as the separator for the languages that group with a space.
        return formatNumber(value, language, " ");
    }

    /*
     * Runs one frame of a menu-driven game screen. drawScreen takes a screen id, draws that screen
     * into the shared screenGraphics and reads keys to move the highlighted row or switch to another
     * screen. State kept between frames lives in public static fields that the cases read and write:
     * activeIndex and scrollOffset2 hold the highlighted and first visible row, menuItems holds the
     * current id list, and changed asks for a full redraw of background, panels and dialog and is
     * cleared once that is done. Cases that end with break fall through to one shared
     * GameController.updateState call, and the others return, some after calling it themselves.
     */
    /**
     * Extends Canvas and implements Runnable, but drawScreen works only through static fields, so
     * every value it keeps between frames lives in the fields below rather than in an instance.
     */

	/**
	 * Draws screen i and handles its input for one frame. Ids with no case return at once without
	 * updating the controller.
	 */
	public static void drawScreen(int i) {

		switch (i) {

		case 3: {
			// Any exception from pollWorker or stopSound is only printed, so the menu still draws
			// this frame.
			try {
				GameActions.pollWorker();
				stopSound();
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			// The flags choose which menu to show and are checked in the order flag20, flag14,
			// flag17, flag11, flag13, then the seven-entry default. flag13 requires !flag11 and
			// flag14 requires !flag13, so those three never compete.
			boolean flag9 = difficulty == 99;
			boolean flag11 = !confirmFlag
					&& (flag9
							|| BattleEngine.phase != 0
							|| (BattleEngine.phase == 9 && GameActions
									.shouldSwapTurn()))
					&& gameMode != 2;
			boolean flag13 = (gameMode == 2 || gameMode == 6)
					&& !flag11;
			boolean flag14 = (BattleEngine.phase == 7
					|| BattleEngine.phase == 5
					|| (BattleEngine.phase == 8 && !confirmFlag && difficulty != 99)
					|| BattleEngine.phase == 3 || BattleEngine.phase == 6)
					&& (BattleEngine.actionSide == 0 || -1 == BattleEngine.actionSide)
					&& (BattleEngine.subPhase == 5
							|| BattleEngine.subPhase == 6) && !flag13;
			boolean flag17 = flag11
					&& (BattleEngine.subPhase == 12
							|| BattleEngine.subPhase == 7
							|| BattleEngine.subPhase == 11
							|| BattleEngine.subPhase == 17
							|| BattleEngine.subPhase == 15
							|| BattleEngine.subPhase == 0
							|| BattleEngine.subPhase == 3
							|| ((BattleEngine.phase == 4 || BattleEngine.stageId == 5
							|| BattleEngine.phase == 7 || BattleEngine.phase == 6)
									&& BattleEngine.actionSideRef != null && BattleEngine.actionSideRef.controlMode != 0))
					|| (BattleEngine.phase == 7 && BattleEngine.activeUnit != null && BattleEngine.activeUnit.group == 2);
			boolean flag20 = flag9 || confirmFlag;
			// On a full redraw the game view is rebuilt first, so the menu and dialog drawn below
			// sit on top of it.
			if (changed) {
				GameRenderer.redrawView(cameraX, cameraY);
				GameRenderer.renderScene();
				GameRenderer.updateHint();
				GameScreens.drawBackground(true, true);
			}
			if (flag20) {
				menuItems = (new int[] { 463, 467, 468, 469 });
			} else if (flag14) {
				menuItems = (new int[] { 463, 465, 466, 470, 467, 468,
						469 });
			} else if (flag17) {
				menuItems = (new int[] { 463, 466, 467, 468, 469 });
			} else if (flag11) {
				menuItems = (new int[] { 463, 465, 466, 467, 468, 469 });
			} else if (flag13) {
				if (extendedMode) {
					menuItems = (new int[] { 463, 464, 467, 474, 469 });
				} else {
					menuItems = (new int[] { 463, 467, 474, 469 });
				}
			} else {
				menuItems = (new int[] { 463, 465, 466, 464, 467, 468,
						469 });
			}
			// At most four rows show at once. With the seven-entry default list, k is 7 and l is
			// 4, and the end row passed to drawMenuItems is capped at k.
			int k = menuItems.length;
			int l = k <= 4 ? k : 4;
			Car.sound.setSegment(97, true);
			drawMenuItems(screenGraphics, 160, 44,
					scrollOffset2 + l <= k ? scrollOffset2 + l : k,
					activeIndex, menuItems, 0);
			int j1;
			// Maps the highlighted id to a caption string id. Ids with no mapping, such as 470 and
			// 474, give -1, so the caption shows only the score line.
			switch (menuItems[activeIndex]) {
			default:
				j1 = -1;
				break;

			case 463:
				j1 = 611;
				break;

			case 464:
				j1 = 614;
				break;

			case 465:
				j1 = 612;
				break;

			case 466:
				j1 = 613;
				break;

			case 467:
				j1 = 615;
				break;

			case 468:
				j1 = 616;
				break;

			case 469:
				j1 = 617;
				break;
			}
			// Score line: first label, score of playerA, the separator string 931, score of
			// playerB, then the second label.
			String s6 = (new StringBuffer()).append(labelArray[0])
					.append(" ").append(BattleEngine.currentArmy.actionCount)
					.append(getStringAt(931))
					.append(BattleEngine.active.actionCount).append(" ")
					.append(labelArray[1]).toString();
			if (gameMode == 0) {
				String s8 = s6;
				if (j1 > 0)
					s8 = (new StringBuffer()).append(getStringAt(j1))
							.append(" - ").append(s6).toString();
				drawScrollingMessageAt(s8, 0, 208, 320, 16);
			}
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(534), true, true);
			}
			// When the list scrolls, an indicator is drawn around the middle of the visible rows.
			// With l 4 it is at y 41 + (116 - 3) / 2 = 97 with size 58.
			if (k > 4)
				drawMenuItem(160, 41 + ((l * 29 - 3) / 2), l * 29 / 2,
						0, 0);
			// Wraps around the ends. Mask 1 on row 0 jumps to the last row and scrolls it to the
			// bottom: k 7 and l 4 give activeIndex 6 and scrollOffset2 3. Mask 16 on the last row
			// returns to the top. Any other move goes through stepValue.
			if (activeIndex == 0 && isKeyHeld(1) || activeIndex == k - 1
					&& isKeyHeld(16)) {
				if (activeIndex == 0 && isKeyHeld(1)) {
					activeIndex = k - 1;
					scrollOffset2 = activeIndex - l + 1;
				} else {
					activeIndex = 0;
					scrollOffset2 = 0;
				}
			} else {
				activeIndex = stepValue(1, 16, activeIndex, k, true);
			}
			// Keeps the highlighted row visible. Moving below the window puts it on the bottom
			// row, and moving above it shifts the window up by one.
			if (activeIndex > ((scrollOffset2 + l) - 1))
				scrollOffset2 = activeIndex - l + 1;
			else if (activeIndex < scrollOffset2)
				scrollOffset2--;
			// map the visible row to the full option index
			int l1 = activeIndex;
			// The shift is l1 + 2 for flag17 rows after the first, l1 + 1 for flag11 rows past 2,
			// and l1 + 2 (extendedMode) or l1 + 3 for flag13 rows 1 to 5. For example, flag11 row
			// 3 becomes 4, and non-extended flag13 row 2 becomes 5.
			if (flag14 || flag20) {
				;
			} else if (flag17) {
				if (l1 > 0)
					l1 += 2;
			} else if (flag11) {
				if (l1 > 2)
					l1++;
			} else if (flag13 && l1 != 0 && l1 < 6)
				if (extendedMode) {
					l1 += 2;
				} else {
					l1 += 3;
				}
			if (isKeyHeld(0x2100)) {
				// Option 0 goes to state 4 and every other option to state 2 before the option's
				// own state id is applied.
				GameScreens.setState(l1 == 0 ? 4 : 2);
				if (l1 == 0) {
					exitRequested2 = false;
					// Leaving through option 0 settles a pending event: trySpawnEvent runs once,
					// confirmPending is cleared, and phase 20 is set when itemCounts[0] differs
					// from itemLimits[0] in a stoppage (in open play the change goes on at the
					// next one). The mask 4096 path below repeats this block, so both must stay
					// in step.
					if (confirmPending
							&& outcome != -1
							&& BattleEngine.subPhase < 11) {
						GameRenderer.runAiSubstitutions();
						confirmPending = false;
						if (itemLimits[0] != itemCounts[0] && BattleEngine.phase != 0)
							BattleEngine.handleAction(20,
									BattleEngine.actionSide,
									BattleEngine.actionX,
									BattleEngine.actionY);
					}
					return;
				}
				int i2;
				// The state id comes from hintBytes for the short list and from levelKeys
				// otherwise. Option 3 is overridden to 600 (also setting busyFlag) under flag14,
				// or to 105 under flag17.
				if (flag20) {
					i2 = hintBytes[l1];
				} else {
					i2 = levelKeys[l1];
				}
				if (flag14 && l1 == 3) {
					busyFlag = true;
					i2 = 600;
				}
				if (flag17 && l1 == 3) {
					i2 = 105;
				}
				GameFlow.applyState(i2);
				// hitCount is reset whenever an option is taken.
				hitCount = 0;
				// Options 5 and 6 set menuPhase to 0 and 1. Under flag20 menuPhase is l1 - 2
				// instead, which replaces any value set just above.
				if (l1 == 5 || l1 == 6)
					menuPhase = l1 - 5;
				if (flag20)
					menuPhase = l1 - 2;
				return;
			}
			// Mask 4096 leaves like option 0, but also stops isMuted and plays sound 1001 first.
			if (isKeyHeld(4096)) {
				isMuted = false;
				playSound(1001);
				GameScreens.setState(4);
				exitRequested2 = false;
				if (confirmPending && outcome != -1
						&& BattleEngine.subPhase < 11) {
					GameRenderer.runAiSubstitutions();
					confirmPending = false;
					if (itemLimits[0] != itemCounts[0] && BattleEngine.phase != 0)
						BattleEngine.handleAction(20, BattleEngine.actionSide,
								BattleEngine.actionX, BattleEngine.actionY);
				}
			}
			return;
		}

		case 50: {
			// receivePacket(0) runs every frame this screen is shown, before any drawing.
			GameRenderer.receivePacket(0);
			// repaintNeeded makes initParticles run once and is then cleared.
			if (repaintNeeded) {
				GameRenderer.initParticles();
				repaintNeeded = false;
			}
			if (highScore == 2) {
				GameRenderer.drawRain();
			} else if (highScore == 1) {
				GameRenderer.updateRain();
			}
			// Mask 0x100 flips isStopped, which chooses between the two-bar and triangle marker
			// drawn below.
			if (isKeyHeld(0x100))
				isStopped = !isStopped;

			// The tick values are copied here and written back at the end of the drawing branch,
			// so calls made while drawing cannot leave them changed. The local maxTick hides the
			// field, which is why the field is written as GameState2.maxTick.
			int curTick = currentTick;
			int minTck = minTick;
			int maxTick = GameState2.maxTick;
			// Leaves the screen on mask 0x1000, on mask 0x100 once currentTick has reached
			// maxTick, or when InputState key 7 is held with state 4.
			if (isKeyHeld(0x1000) || curTick == maxTick && isKeyHeld(0x100) || InputState.isHeld(7, 0) && InputState.keyState(7) == 4) {
				exitRequested = false;
				isStopped = true;
				hasFocus = true;
				exitRequested2 = false;
				BattleEngine.autoMove = true;
				// With gameMode2 0, lastStep 2 and a score change, the turn is finished and
				// nextScreen is set to 106, returning before state 4 is set.
				if (gameMode2 == 0 && lastStep == 2
						&& GameActions.hasScoreChange()) {
					GameActions.finishTurn();
					nextScreen = 106;
					return;
				}
				GameScreens.setState(4);
				hitCount = -1;
			} else {
				// k3 is the top of the bar row, one font height plus one pixel above the bottom
				// edge at 224.
				int k3 = 224 - bitmapBytes[2] - 1;
				drawTopBar(500, false);
				Car.uiSprites.model.drawPaletted(screenGraphics, 83, 0, 280, 5, 0, 0);
				if (animTick2 % 10 < 5)
					drawText(screenGraphics, getStringAt(918), 5, 7, 0, 17, 0);
				// Draws the two arrow buttons: l4 0 labelled "4" and l4 1 labelled "6". An arrow
				// turns yellow while its mask (0x40 or 4) is held or flagged, and lighting it also
				// clears isStopped.
				for (int l4 = 0; l4 < 2; l4++) {
					if ((!isKeyHeld(0x40) && !hasFlag(0x40) || l4 != 0)
							&& (!isKeyHeld(4) && !hasFlag(4) || l4 != 1)) {
						screenGraphics.setColor(0xffffff);
					} else {
						screenGraphics.setColor(251, 207, 2);
						isStopped = false;
					}
					drawText(screenGraphics, l4 == 0 ? "4" : "6", (l4 == 0 ? 3 : 75) + xOffset, 214, 2, 1, 0);
					screenGraphics.setClip(0, 0, 320, 224);
					screenGraphics.fillRect((l4 == 0 ? 21 : 62) + xOffset, k3, 2, 8);
					screenGraphics.fillTriangle((l4 == 0 ? 21 : 64) + xOffset, k3, (l4 == 0 ? 13 : 72) + xOffset, k3 + 4, (l4 == 0 ? 22 : 62) + xOffset, k3 + 4 + 4);
				}

				screenGraphics.setColor(0xffffff);
				screenGraphics.drawRect(24 + xOffset, k3 + 1, 36, 5);
				screenGraphics.setColor(228, 140, 6);
				// Fill width is elapsed over total, scaled to 35 pixels, with both spans unwrapped
				// through 8600. For example, minTick 8500, currentTick 100 and maxTick 300 give i5
				// 200 and j5 400, so the fill is 17 pixels. j5 is never 0 after the second check.
				int i5 = currentTick - minTick;
				int j5 = GameState2.maxTick - minTick;
				if (i5 < 0)
					i5 = currentTick + 8600 - minTick;
				if (j5 <= 0)
					j5 = GameState2.maxTick + 8600 - minTick;
				screenGraphics.fillRect(25 + xOffset, k3 + 2, (i5 * 35) / j5, 4);
				screenGraphics.setColor(0xff0000);

				// At maxTick a solid square is drawn. Otherwise a marker blinks on for five of
				// every ten animTick2 values, showing two bars when isStopped is set and a triangle
				// when it is not.
				if (currentTick == GameState2.maxTick) {
					screenGraphics.fillRect(90 + xOffset, k3 + 1, 8, 8);
				} else if (animTick2 % 10 < 5) {
					if (isStopped) {
						screenGraphics.fillRect(90 + xOffset, k3 + 1, 4, 8);
						screenGraphics.fillRect(96 + xOffset, k3 + 1, 4, 8);
					} else {
						screenGraphics.fillTriangle(91 + xOffset, k3, 99 + xOffset, k3 + 4, 91 + xOffset, k3 + 4 + 4);
					}
				}
				drawText(screenGraphics, "5", 105 + xOffset, 214, 2, 1, 0);
				currentTick = curTick;
				GameState2.minTick = minTck;
				GameState2.maxTick = maxTick;
			}
			return;
		}

		case 101: {
			// Consumes the flag set by case 205, so input cleared on leaving that screen stays
			// cleared on the first frame back here.
			if (isMouseDown) {
				isMouseDown = false;
				inputLocked = false;
				InputState.clearInput();
			}
			// On the first frame, sound 11 is played. firstRun is cleared only when autoPlay is
			// on, so without it the sound repeats each time animTick2 is 1.
			if (animTick2 == 1 && firstRun) {
				isMuted = false;
				playSound(11);
				if (autoPlay)
					firstRun = false;
			}
			// A full redraw repaints the whole screen, skipping the loading background while
			// exitRequested2 is set. Other frames redraw only the 160 by 68 region at 160,140.
			if (changed) {
				GameScreens.drawBackground(true, false);
				if (!exitRequested2) {
					screenGraphics.setClip(0, 0, 320, 224);
					GameScreens.drawLoadingBackground();
				}
			} else {
				screenGraphics.setClip(160, 140, 160, 68);
				GameScreens.drawLoadingBackground();
			}
			// count the entries that are shown
			cursorRow = 0;
			// cursorRow is rebuilt from scratch each frame, so it follows the current
			// Dialog.isEnabled and soundReady.
			for (int j = 0; j < tableIndices.length; j++) {
				if ((Dialog.isEnabled() || j != 3) && (soundReady || j != 4))
					cursorRow++;
			}
			// rows counts raw entries from scrollOffset2 until five visible ones are found. With
			// scrollOffset2 0 and entries 3 and 4 both hidden, indexes 0, 1, 2, 5 and 6 are shown,
			// so rows is 7. The loop always ends because entries past 4 always count. The end
			// index passed to drawMenuItems is capped at 9.
			int rows = 0;
			int shown = 0;
			int index = 0;
			while (shown < 5) {
				if ((Dialog.isEnabled() || index + scrollOffset2 != 3)
						&& (soundReady || index + scrollOffset2 != 4))
					shown++;
				rows++;
				index++;
			}
			drawMenuItems(screenGraphics, 160, 44,
					scrollOffset2 + rows > 9 ? 9 : rows + scrollOffset2,
					activeIndex, tableIndices, 0);
			GameScreens.setCameraBoundsUnused(9, rows);
			drawScrollingMessageAt(getStringAt(588 + activeIndex), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(0), false, true);
			}
			// In extendedMode, mask 512 cycles gameMode 0 to 3 to 13 to 0 and copies it to
			// prevModeCode, while other modes stay unchanged. Mask 2048 cycles Unit.trackedIndex
			// through 1 to 10, so 10 becomes 1 and 3 becomes 4. The mode and count are then
			// printed in red.
			if (extendedMode) {
				String mode = "other";
				if (isKeyHeld(512)) {
					switch (gameMode) {
					case 0:
						gameMode = 3;
						break;

					case 3:
						gameMode = 13;
						break;

					case 13:
						gameMode = 0;
						break;

					default:
						break;
					}
					prevModeCode = gameMode;
				} else if (isKeyHeld(2048)) {
					Unit.trackedIndex = Unit.trackedIndex % 10 + 1;
				}
				switch (gameMode) {
				case 0:
					mode = "NORMAL";
					break;

				case 3:
					mode = "CPU VS CPU";
					break;

				case 13:
					mode = "LEGEND";
					break;

				default:
					break;
				}
				screenGraphics.setClip(0, 0, 320, 224);
				screenGraphics.setColor(0xff0000);
				screenGraphics.drawString((new StringBuffer()).append("mode:").append(mode).toString(), 20, 30, 0);
				screenGraphics.drawString((new StringBuffer()).append("num:").append(Unit.trackedIndex).toString(), 20, 40, 0);
			}
			// This case returns after its own updateState call, so it also runs updateTitleMenu
			// each frame.
			GameController.updateState();
			GameActions.updateTitleMenu();
			return;
		}

		case 107:
			hasFocus = true;
			// Rewinds currentTick to minTick and switches to screen 50. Either side menu whose
			// openFlag is nonzero is set back to frame 0.
			currentTick = minTick;
			InputState.render(screenGraphics);
			GameFlow.applyState(50);
			if (Car.menuLeft.segment != 0)
				Car.menuLeft.setSegment(0, false);
			if (Car.menuRight.segment != 0)
				Car.menuRight.setSegment(0, false);
			return;

		case 125: {
			int i1 = 0;
			// i1 equals detailIndex for 0 to 3, 12 and 13, and detailIndex + 3 for 4 to 11. Any
			// other value leaves it at 0.
			switch (detailIndex) {
			case 0:
				i1 = detailIndex;
				break;

			case 1:
				i1 = detailIndex;
				break;

			case 2:
				i1 = detailIndex;
				break;

			case 3:
				i1 = detailIndex;
				break;

			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				i1 = detailIndex + 3;
				break;

			case 12:
				i1 = 12;
				break;

			case 13:
				i1 = 13;
				break;
			}
			int i2;
			// Picks the title string. Indexes 9 and 10 are fixed; otherwise i1 above 6 maps to 901
			// + i1 - 7 and the rest to i1 + 73. For example, detailIndex 5 gives i1 8 and string
			// 902, and detailIndex 2 gives string 75.
			if (detailIndex == 10)
				i2 = 60;
			else if (detailIndex == 9)
				i2 = 61;
			else if (i1 > 6)
				i2 = 901 + (i1 - 7);
			else
				i2 = i1 + 73;
			screenGraphics.setClip(0, 0, 320, 224);
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
				GameScreens.drawBorderBox(27, 46, 262, 144);
				Car.uiSprites.model.drawPaletted(screenGraphics, 100, 0,
						21, 46, 0, 0);
				drawText(screenGraphics, getStringAt(i2), 160, 51, 2,
						2, 0);
				drawMenuItem(160, 50, 94, 1, 0);
			}
			recordIndex = 66;
			// j2 is 1 unless the flag byte equals 1. k2 joins bytes 1 and 2 little-endian: bytes
			// 0x34 and 0x12 give 0x1234. The & 0xff keeps a negative low byte from spreading its
			// sign into the high bits.
			int j2 = slotColumns[detailIndex * 3] != 1 ? 1 : 0;
			int k2 = (slotColumns[detailIndex * 3 + 1] & 0xff)
					| ((slotColumns[detailIndex * 3 + 2] << 8) & 0xff00);
			// Only on a full redraw: j2 1 shows the wrapped string 538, otherwise the species k2
			// is loaded and its icon and label are drawn.
			if (changed)
				if (j2 == 1) {
					screenGraphics.setColor(0xffffff);
					String s;
					drawWrappedText(s = wrapText(getStringAt(538), 250),
							160, 154, 10, 1, 2, 5, -1);
				} else {
					GameRenderer.mChain(0, k2, 0);
					String s1 = (new StringBuffer()).append(
							labelArray[0]).append(" ").append(
							getStringAt(336)).toString();
					drawIcon(screenGraphics, k2, 153, 154);
					drawText(screenGraphics, s1, 160, 167, 1, 2, 0);
				}
			drawAnim(pointTable[detailIndex], j2 != 0 ? 1
					: flagTable[pointTable[detailIndex]]);
			drawScrollingMessage("");
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(304), true, false);
			}
			// Masks 0x40 and 4 step detailIndex through stepValue with count 11 and wrapping
			// enabled, and set changed so the next frame redraws the page for the new index.
			if (isKeyHeld(0x40) || isKeyHeld(4)) {
				changed = true;
				detailIndex = stepValue(64, 4, detailIndex, 11, true);
			}
			break;
		}

		case 129:
			// Unlike most menus, changed is cleared before drawing, and the dialog header is drawn
			// on every frame.
			switch (lastSoundId) {
			case 0:
				menuItems = (new int[] { 73, 74, 75 });
				break;

			case 1:
				menuItems = (new int[] { 76, 77 });
				break;

			case 9:
				menuItems = (new int[] { 82, 83 });
				break;
			}
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
			}
			changed = false;
			drawMenuItems(screenGraphics, 100, 74, menuItems.length,
					activeIndex, menuItems, 62);
			drawScrollingMessageAt(getStringAt(39), 0, 208, 320, 16);
			GameScreens.drawDialog(getStringAt(64 + lastSoundId), true,
					true);
			break;

		case 132: {
			Dialog.draw(screenGraphics);
			// Maps the first matching key mask to a dialog code, checked in this order. When
			// Dialog.handleKey returns true the screen switches to 101, and either way no
			// updateState follows.
			int DlgCode = 0;
			if (isKeyHeld(0x2100))
				DlgCode = 25;
			else if (isKeyHeld(1))
				DlgCode = 21;
			else if (isKeyHeld(16))
				DlgCode = 32;
			else if (isKeyHeld(64))
				DlgCode = 23;
			else if (isKeyHeld(4))
				DlgCode = 24;
			else if (isKeyHeld(4096))
				DlgCode = 26;
			if (Dialog.handleKey(DlgCode)) {
				GameFlow.applyState(101);
				return;
			}
			return;
		}

		case 137: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
			}
			// Fixed five-entry list with up to six rows visible from scrollOffset2.
			menuItems = (new int[] { 62, 64, 65, 68, 69 });
			drawMenuItems(screenGraphics, 88, 31,
					scrollOffset2 + 6 > menuItems.length ? menuItems.length
							: scrollOffset2 + 6, activeIndex,
					menuItems, 73);
			if (6 < menuItems.length)
				GameScreens.setCameraBoundsUnused(menuItems.length, 6);
			changed = false;
			int l2 = 619 + activeIndex;
			if (activeIndex == 2)
				l2 = 640;
			else if (activeIndex == 3)
				l2 = 626;
			// For indexes 0 to 4 the value set here is the one used; 619 + activeIndex is kept
			// only for any other index.
			switch (activeIndex) {
			default:
				break;

			case 0:
				l2 = 619;
				break;

			case 1:
				l2 = 621;
				break;

			case 2:
				l2 = 622;
				break;

			case 3:
				l2 = 625;
				break;

			case 4:
				l2 = 626;
				break;
			}
			drawScrollingMessageAt((new StringBuffer()).append(
					getStringAt(l2)).append(" - ")
					.append(getStringAt(39)).toString(), 0, 208, 320, 16);
			GameScreens.drawDialog(getStringAt(55), true, true);
			break;
		}

		case 138:
			// The list is drawn only on a full redraw, and the dialog header on every frame.
			menuItems = (new int[] { 901, 902, 903, 904, 905 });
			if (changed) {
				GameScreens.drawBackground(true, false);
				if (!exitRequested2) {
					screenGraphics.setClip(0, 0, 320, 224);
					GameScreens.drawLoadingBackground();
				}
				drawMenuItems(screenGraphics, 160, 47,
						scrollOffset2 + 5, activeIndex, menuItems, 0);
			}
			GameScreens.drawDialog(getStringAt(77), true, true);
			break;

		case 140:
			GameController.updateState();
			return;

		case 141:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// The list grows with dYIndex: 0 gives three entries, a count not divisible by 5
			// gives four, and a nonzero multiple of 5 gives five. For example, 7 gives four and 10
			// gives five.
			if (dYIndex == 0) {
				menuItems = (new int[] { 195, 196, 199 });
			} else if (dYIndex % 5 != 0) {
				menuItems = (new int[] { 195, 196, 199, 197 });
			} else {
				menuItems = (new int[] { 195, 196, 199, 197, 198 });
			}
			drawMenuItems(screenGraphics, 160, 42, scrollOffset2 + 3,
					activeIndex, menuItems, 0);
			if (menuItems.length > 3)
				drawMenuItem(160, 83, 50, 0, 0);
			GameScreens.drawBorderBox(21, 160, 278, 30);
			// The description string follows the highlighted row, starting at 968.
			drawWrappedText(getStringAt(968 + activeIndex), 160, 172, 8,
					1, 18, 0, -1);

			drawScrollingMessageAt(getStringAt(570), 0, 208, 320, 16);

			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(54), true, true);
			}
			// updateMainMenu returning true ends the frame here. Otherwise break leads to the
			// shared updateState.
			if (!GameRenderer.updateMainMenu())
				break;
			return;

		case 142:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
				GameScreens.drawBorderBox(80, 25, 160, 155);
				Car.uiSprites.model.drawPaletted(screenGraphics, 89, 0, 74, 25, 0, 0);
				// Shows page activeIndex, five rows at a time, with row n = activeIndex * 5 + k4,
				// stopping before 121. Scores come from scoreBytes[2n] and [2n+1] and appear only
				// for rows already dealt; row n equal to dYIndex uses style 2. For example,
				// page 2 row 3 is n 13, reading bytes 26 and 27.
				for (int k4 = 0; k4 < 5; k4++) {
					if (activeIndex * 5 + k4 >= 121)
						break;
					if (activeIndex * 5 + k4 < dYIndex) {
						drawText(screenGraphics, (new StringBuffer()).append("").append(scoreBytes[((activeIndex << 1) * 5) + k4 * 2]).toString(), 147, 54 + k4 * 26, 2, 4, 0);
						drawText(screenGraphics, (new StringBuffer()).append("").append(scoreBytes[(activeIndex << 1) * 5 + k4 * 2 + 1]).toString(), 167, 54 + k4 * 26, 2, 1, 0);
					}
					drawText(screenGraphics, (new StringBuffer()).append(getStringAt(974)).append(" ").append(activeIndex * 5 + k4 + 1).toString(), 91, 54 + k4 * 26, 2, 1, activeIndex * 5 + k4 != dYIndex ? 0 : 2);
					drawText(screenGraphics, getStringAt(929), 151, 54 + k4 * 26, 2, 1, activeIndex * 5 + k4 != dYIndex ? 0 : 2);
					GameRenderer.drawSpriteClipped(screenGraphics,
							activeCards[activeIndex * 5 + k4], 192,
							54 + k4 * 26 - 3);
					drawText(screenGraphics, unitNames[activeCards[activeIndex * 5 + k4]], 212, 54 + k4 * 26, 2, 1, 0);
				}

			}
			drawMenuItem(160, 28, 64, 7, 1);
			drawText(screenGraphics, getStringAt(973), 160, 30, 2, 2, 0);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(196), true, false);
			}
			GameController.updateState();
			return;

		case 143:
			// actionCode is -1 while confirmFlag is set, and 659 otherwise.
			actionCode = -1;
			if (changed) {
				GameScreens.drawBackground(true, false);
				changed = false;
			}
			if (!exitRequested2)
				screenGraphics.setClip(0, 0, 320, 224);
			GameScreens.drawLoadingBackground();
			screenGraphics.setClip(0, 0, 320, 224);
			if (!confirmFlag)
				actionCode = 659;
			if (drawSplit) {
				GameScreens.drawSquadEditor();
			} else {
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.fillRectColor(25, 25, 270, 173, 0x060612, true);
				screenGraphics.setColor(0x120625);
				screenGraphics.fillRect(28, 28, 264, 52);
				GameScreens.drawShadowBox(25, 53, 292, 53);
				GameScreens.drawShadowBox(25, 83, 292, 83);
				// The left header shows activeBase, and the right header shows the card chosen by
				// gridCounts for BattleEngine.awaySide.
				int j3 = activeBase;
				drawIcon(screenGraphics, j3, 54, 32);
				drawText(screenGraphics, unitNames[j3], 62, 44 + pixelBytes[1] - 1, 1, 2, 0);
				short word2 = activeCards[gridCounts[BattleEngine.awaySide]];
				drawIcon(screenGraphics, word2, 252, 32);
				drawText(screenGraphics, unitNames[word2], 256, 44 + pixelBytes[1] - 1, 1, 2, 0);
				// inputReset swaps which score is printed first.
				drawText(
					screenGraphics,
					(new StringBuffer())
						.append("")
						.append(inputReset ? BattleEngine.currentArmy.actionCount
							: BattleEngine.active.actionCount)
						.append(" ").append(getStringAt(931))
						.append(" ").append(
							inputReset ? BattleEngine.active.actionCount
								: BattleEngine.currentArmy.actionCount)
						.toString(), 150,
					34 + pixelBytes[0] + 1, 0, 2, 0);

				// Loop bound: difficulty 100 gives 10, a combined score above 100 gives 110,
				// otherwise 10 + visibleCardCount. confirmFlag removes 10. Iterations below
				// visibleCardCount are skipped and rank = l6 - miny, so miny 3 with a bound of 13
				// draws ranks 0 to 9.
				int k5;
				if (difficulty == 100)
					k5 = 10;
				else if (BattleEngine.currentArmy.actionCount
						+ BattleEngine.active.actionCount > 100)
					k5 = 110;
				else
					k5 = 10 + visibleCardCount;
				if (confirmFlag)
					k5 -= 10;
				int miny = visibleCardCount;
				actionTicks++;
				recordIndex = 89;
				for (int l6 = 0; l6 < k5; l6++) {
					int rank = l6 - miny;
					if (l6 < miny)
						continue;
					String s5 = getStringAt(rank + 552);
					int l7 = statTable[BattleEngine.idleState][rank];
					int j8 = statTable[BattleEngine.awaySide][rank];
					// Rank 9 is shown as 100 * rank 9 / rank 11, or 0 when rank 11 is 0. For
					// example, 7 and 20 give 35.
					if (rank == 9) {
						l7 = statTable[BattleEngine.idleState][rank + 2] != 0 ? (100 * statTable[BattleEngine.idleState][rank])
								/ statTable[BattleEngine.idleState][rank + 2]
								: 0;
						j8 = statTable[BattleEngine.awaySide][rank + 2] != 0 ? (100 * statTable[BattleEngine.awaySide][rank])
								/ statTable[BattleEngine.awaySide][rank + 2]
								: 0;
					}
					// The lower value gets colour 4 and the higher colour 7, reversed for ranks 4
					// to 7. The two sides use opposite choices, and equal values use colour 0.
					// Ranks above 7 get a % suffix.
					int k8 = l7 < j8 ? 4 : 7;
					if (rank == 4 || rank == 5 || rank == 6 || rank == 7)
						k8 = l7 > j8 ? 4 : 7;
					drawText(screenGraphics, (new StringBuffer()).append("").append(l7).append(rank <= 7 ? " " : "%").toString(), 40, recordIndex + rank * 10, 2, 1, l7 != j8 ? k8 : 0);
					int j12 = l7 > j8 ? 4 : 7;
					if (rank == 4 || rank == 5 || rank == 6 || rank == 7)
						j12 = l7 < j8 ? 4 : 7;
					drawText(screenGraphics, (new StringBuffer()).append("").append(j8).append(rank <= 7 ? " " : "%").toString(), 280, recordIndex + rank * 10, 2, 4, l7 != j8 ? j12 : 0);
					drawText(screenGraphics, s5, 160, recordIndex + rank * 10, 2, 2, 0);
				}

				// ai holds (side, entry) pairs, at most one per event.
				int ai[] = new int[miny << 1];

				// collect each scorer once
				int i9 = 0;
				// For event l10, byte 2 selects the side and byte 1 is matched against byte 30 of
				// each entry in that side's lData block. Each matching entry is added to ai
				// once.
				for (int l10 = 0; l10 < miny; l10++) {
					byte byte0 = goalLog[l10 * 6 + 2];
					for (int i11 = 0; i11 < cardCounts[byte0]; i11++)
						if (goalLog[l10 * 6 + 1] == lData[byte0
								* 1050 + i11 * 35 + 30]) {
							boolean flag7 = false;
							for (int k13 = 0; k13 < i9 >> 1; k13++) {
								if (ai[(k13 << 1) + 1] != i11
										|| ai[k13 * 2] != byte0)
									continue;
								flag7 = true;
								break;
							}

							if (!flag7) {
								ai[i9] = byte0;
								ai[i9 + 1] = i11;
								i9 += 2;
							}
						}

				}

				// l11 and i12 are the text origin. When lines are drawn, the origin moves to 32,62
				// over a larger panel split by a line at x 160.
				int l11 = 80;
				int i12 = 65;
				overflowFlag = false;
				if (i9 > 0 && !confirmFlag
						&& drawLines) {
					l11 = 32;
					i12 = 62;
					screenGraphics.setClip(0, 0, 320, 224);
					GameRenderer.drawRating();
					GameScreens.fillRectColor(22, 52, 276, 138, 0x060612, true);
					screenGraphics.setColor(0x503768);
					screenGraphics.drawLine(160, 57, 160, 185);
				}
				int ai2[] = { 0, 0 };
				if (!confirmFlag) {
					// For each collected entry, a list of its events is built by walking from the
					// last event to the first and prepending, so the text reads in event order.
					// Byte 3 adds a value with an apostrophe unless it is -1 or -2, those two add
					// string 1081, and byte 0 differing from byte 2 adds string 889 in brackets.
					for (int j13 = 0; j13 < i9 >> 1; j13++) {
						StringBuffer stringbuffer = new StringBuffer();
						for (int j10 = miny - 1; j10 >= 0; j10--) {
							if (goalLog[j10 * 6 + 2] != ai[j13 << 1] || goalLog[j10 * 6 + 1] != lData[ai[j13 << 1] * 1050 + ai[(j13 << 1) + 1] * 35 + 30])
								continue;
							String s2 = "";
							if (goalLog[j10 * 6 + 3] != -2) {
								if (goalLog[j10 * 6 + 3] == -1) {
									s2 = (new StringBuffer()).append(
											s2).append("").toString();
								} else {
									s2 = (new StringBuffer()).append(
											s2).append(
											goalLog[j10 * 6 + 3])
											.append("'").toString();
								}
							}
							if (goalLog[j10 * 6 + 3] == -2
									|| goalLog[j10 * 6 + 3] == -1) {
								s2 = (new StringBuffer())
										.append(s2)
										.append(getStringAt(1081))
										.toString();
							}
							if (goalLog[j10 * 6] != goalLog[j10 * 6 + 2]) {
								s2 = (new StringBuffer()).append(s2)
										.append("(")
										.append(getStringAt(889))
										.append(")").toString();
							}
							// Once the next part no longer fits, "..." is prepended and the older
							// events are dropped.
							if (!GameFlow.fitsWithin(
									stringbuffer,
									s2,
									2)) {
								stringbuffer.insert(0, "...");
								break;
							}
							stringbuffer.insert(0, s2);
						}

						String s = nameTable[ai[j13 << 1]][ai[(j13 << 1) + 1]];
						String s3 = GameFlow.truncateText(
								s, 2);
						// Each side keeps its own row counter ai2, and the other side is drawn 244
						// pixels to the right. Without drawLines only rows 0 and 1 of a side are
						// drawn, since (row + 1) * 10 must be at most 20. From row 2 on,
						// overflowFlag is set.
						if (i12 + (ai2[ai[j13 << 1]] + 1) * 10 <= i12 + 30 - 10
								|| drawLines) {
							drawText(
									screenGraphics,
									(new StringBuffer())
											.append(s3)
											.append(" (")
											.append(stringbuffer
													.toString())
											.append(")")
											.toString(),
									l11
											+ (ai[j13 << 1] == BattleEngine.awaySide ? 244
													: 0),
									i12 + ai2[ai[j13 << 1]] * 10,
									2,
									ai[j13 << 1] == BattleEngine.awaySide ? 4
											: 1, 0);
						}
						if (i12 + (ai2[ai[j13 << 1]] + 1) * 10 > i12 + 30 - 6)
							overflowFlag = true;
						ai2[ai[j13 << 1]]++;
					}

				}
			}
			// The overflow indicator is drawn only in the stat view, never over the roster.
			if (!drawSplit && overflowFlag)
				drawMenuItem(160, 112, 108, 1, 1);
			drawScrollingMessageAt("", 0, 208, 320, 16);
			GameScreens.drawDialog(getStringAt(13), true, false);
			break;

		case 204:
			try {
				GameActions.pollWorker();
				stopSound();
			} catch (Exception exception2) {
				exception2.printStackTrace();
			}
			GameActions.doNothing(204);
			InputState.resetKeys();
			// Key 7 state 1 returns to state 4 and plays sound 1001. State 3 finishes the turn,
			// resets the slot arrays of both sides, sets nextScreen to 103 and moves to screen
			// 206. Every path returns without updateState.
			if (InputState.isHeld(7, 0)) {
				int k6;
				if ((k6 = InputState.keyState(7)) == 1) {
					GameScreens.setState(4);
					exitRequested2 = false;
					exitRequested = false;
					BattleEngine.isDirty = true;
					isMuted = false;
					playSound(1001);
					return;
				}
				if (k6 == 3) {
					GameActions.finishTurn();
					GameRenderer.initSlotArrays(0);
					GameRenderer.initSlotArrays(1);
					nextScreen = 103;
					exitRequested2 = false;
					advanceFlag = false;
					GameFlow.applyState(206);
					return;
				}
				if (k6 == 7)
					return;
			}
			return;

		case 205:
			// isMouseDown makes the next screen-101 frame clear input again. The pending screen is
			// either 208, which releases resources, or is applied with scrollDelay set to 6.
			// gameMode is reset to 0 on both paths.
			isMouseDown = true;
			inputLocked = false;
			InputState.clearInput();
			if (pendingScreen == 208)
				GameScreens.releaseResources();
			else {
				GameFlow.applyState(pendingScreen);
				scrollDelay = 6;
			}
			gameMode = 0;
			return;

		case 206: {
			GameActions.doNothing(206);
			int i6 = InputState.countPressed();
			boolean flag8 = InputState.isHeld(19, 0);
			boolean flag10 = InputState.isHeld(10, 0);
			boolean flag12 = InputState.isHeld(12, 0);
			// eFIndex 3 moves to 1 only while keys 19, 10 and 12 are all held. In state 1 with
			// eGIndex 51, exactly one pressed key sets state 6. updateStep gets the current values
			// every frame.
			switch (eFIndex) {
			default:
				break;

			case 1:
				if (eGIndex == 51 && i6 == 1)
					GameScreens.setState(6);
				break;

			case 3:
				if (flag10 && flag8 && flag12)
					eFIndex = 1;
				break;
			}
			InputState.updateStep(eFIndex, eGIndex);
			return;
		}

		case 350: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameScreens.drawBorderBox(27, 73, 267, 91);
			Car.uiSprites.model.drawPaletted(screenGraphics, 100, 0, 24, 73, 0, 0);
			GameScreens.drawShadowBox(29, 109, 289, 109);
			String s3;
			drawWrappedText(s3 = wrapText(getStringAt(131), 259), 160, 78, 8, 1, 2, 0, -1);
			String s4;
			// Centres string 92 vertically on y 133. Three lines, for example, start at 133 - 12 =
			// 121.
			int l8 = 133 - ((GameRenderer.countLines(s4 = getStringAt(92)) * 8) >> 1);
			drawWrappedText(s4, 160, l8, 8, 1, 2, 5, -1);
			GameRenderer.drawText(inputBuffer.toString(), cursorPos, 160, 100, 2, 0, 18);
			drawScrollingMessage(getStringAt(92));
			if (changed) {
				GameScreens.drawDialog(getStringAt(981), true, true);
				changed = false;
			}
			// When neither the main menu nor the dialog takes the frame, the text input is updated
			// and break leads to updateState.
			if (!GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()) {
				editName();
				break;
			}
			return;
		}

		case 351:
			actionCode = -1;
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			screenGraphics.setClip(0, 0, 320, 224);
			if (changed) {
				drawMenuItem(160, 100, 147, 11, 1);
				GameScreens.drawBorderBox(35, 35, 251, 147);
				Car.uiSprites.model.drawPaletted(screenGraphics, 100, 0, 24, 35, 0, 0);
				drawText(screenGraphics, infoText, 160, 41, 2, 2, 0);
				GameScreens.drawShadowBox(37, 74, 281, 74);
				// Shows the page of six columns containing cursorCol. For example, cursorCol 8
				// shows columns 6 to 11 with the cursor in column 2, and cameraX2 gives the cursor
				// row. All of this is drawn only on a full redraw.
				for (int i7 = 0; i7 < 6; i7++) {
					for (int l9 = 0; l9 < 6; l9++)
						if (gridIds[i7][cursorCol / 6 * 6 + l9] != -1) {
							drawIcon(
									screenGraphics,
									gridIds[i7][cursorCol / 6 * 6 + l9],
									44 + l9 * 44, 83 + i7 * 15);
							GameRenderer.drawSelectionFrame(screenGraphics, 44 + l9 * 44, 83 + i7 * 15);
						}

				}

				int i5 = Car.uiSprites.model.getSequenceId(37);
				Car.uiSprites.model.drawPaletted(screenGraphics, 37, animTick2 % i5, 42 + (cursorCol % 6) * 44, 80 + cameraX2 * 15, 0, 0);
				drawIcon(screenGraphics, gridCounts[0], 46, 58);
				GameRenderer.drawSelectionFrame(screenGraphics, 46, 58);
				drawText(screenGraphics, labelArray[0], 66, 60, 2, 1, 0);
			}
			drawScrollingMessage((new StringBuffer()).append(
					getStringAt(635)).append(" - ")
					.append(getStringAt(571)).toString());
			if (changed) {
				GameScreens.drawDialog(getStringAt(159), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 352: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameScreens.drawBorderBox(17, 32, 287, 155);
			Car.uiSprites.model.drawPaletted(screenGraphics, 61, 0, 7, 27, 0, 0);
			drawText(screenGraphics, inputBuffer.toString(), 160, 32, 2, 2, 0);
			drawIcon(screenGraphics, gridCounts[0], 72, 60);
			drawText(screenGraphics, labelArray[0], 72, 82, 2, 17, 0);
			String s2 = "";
			// Rows 0 to 4 show mData bytes 25 to 29, each as an offset into its own string
			// range starting at 138, 141, 144, 148 and 151. The highlighted row also gets a marker
			// at x 239.
			for (int k7 = 0; k7 < 5; k7++) {
				int k9 = 102 + k7 * 15;
				if (k7 == activeIndex) {
					Car.uiSprites.model.drawPaletted(screenGraphics, 101, 0, 20, k9, 0, 0);
					drawMenuItem(239, (k9 + 1), 34, 7, 1);
				}
				switch (k7) {
				case 0:
					s2 = getStringAt(138 + mData[25]);
					break;

				case 1:
					s2 = getStringAt(141 + mData[26]);
					break;

				case 2:
					s2 = getStringAt(144 + mData[27]);
					break;

				case 3:
					s2 = getStringAt(148 + mData[28]);
					break;

				case 4:
					s2 = getStringAt(151 + mData[29]);
					break;
				}
				int l9 = k9 + (bitmapBytes[1] / 2 - 3);
				drawText(screenGraphics, s2, 240, l9, 2, 2, 0);
				drawText(screenGraphics, getStringAt(k7 + 133), 65, l9, 2, 1, 0);
			}
			screenGraphics.drawImage(portraitImage, 211 - (portraitImage.getWidth() >> 1), 77, 6);
			screenGraphics.setClip(0, 0, 320, 224);
			// The model is marked dirty and rebuilt before setFrame(293) so the mirrored draw uses
			// current data. BattleEngine.idleState decides the mirroring.
			Car.actorB.loop = true;
			Car.actorB.advance();
			Car.actorB.setSegment(293, false);
			Car.actorB.model.drawWithPalette(screenGraphics, 211, 77,
					Car.actorB.flipX, Car.actorB.flipY,
					Car.actorB.frameIndex, BattleEngine.idleState);
			String s7 = getStringAt(38);
			if (activeIndex == 0)
				s7 = (new StringBuffer()).append(getStringAt(636))
						.append(" - ").append(s7).toString();
			drawScrollingMessage(s7);
			if (changed) {
				GameScreens.drawDialog(getStringAt(167), true, true);
				changed = false;
			}
			GameController.updateState();
			return;
		}

		case 353:
		case 358:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameActions.drawStatsScreen();
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				GameScreens.drawDialog(getStringAt(161), false, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 354:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			screenGraphics.setClip(0, 0, 320, 224);
			if (changed) {
				GameScreens.drawBorderBox(18, 42, 284, 149);
				Car.uiSprites.model.drawPaletted(screenGraphics, 61, 0, 7, 37, 0, 0);
				drawText(screenGraphics, getStringAt(65), 160, 42, 2, 2, 0);
			}
			screenGraphics.setColor(0xff0004f4);
			// The highlight bar at 63 + activeIndex * 25 lines up with the rows drawn at 62 + j7 *
			// 25.
			screenGraphics.fillRect(21, 63 + activeIndex * 25, 278, 18);
			for (int j7 = 0; j7 < 5; j7++) {
				int i10 = 62 + j7 * 25;
				drawText(
					screenGraphics,
					getStringAt(j7 + 901),
					160,
					i10 + 9,
					2,
					18, 0
					);
			}

			drawScrollingMessage((new StringBuffer()).append(
					getStringAt(637)).append(" - ")
					.append(getStringAt(570)).toString());
			if (changed) {
				GameScreens.drawDialog(getStringAt(160), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 355:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
				GameScreens.drawBorderBox(15, 42, 290, 150);
				GameScreens.drawShadowBox(156, 42, 156, 187);
				Car.uiSprites.model.drawPaletted(screenGraphics, 61, 0, 7, 39, 0, 0);
				drawText(screenGraphics, infoText, 160, 44, 2, 2, 0);
				drawWrappedText((new StringBuffer()).append(
						getStringAt(498)).append("^")
						.append(labelTexts[0]).toString(), 228, 110, 8,
						1, 18, 0, -1);
				// One row per entry of cardIdList, 18 pixels apart from y 128. rankNames must be
				// at least as long as cardIdList. The highlighted row gets sprite 78 drawn twice.
				for (int j9 = 0; j9 < cardIdList.length; j9++) {
					int j10 = 128 + j9 * 18;
					if (j9 == activeIndex) {
						Car.uiSprites.model.drawPaletted(screenGraphics, 78, 0, 18, j10 - 10 + 2, 0, 0);
						Car.uiSprites.model.drawPaletted(screenGraphics, 78, 0, 21, j10 - 10 + 2, 0, 0);
					}
					drawText(screenGraphics, rankNames[j9], 48, j10 - 2, 2, 17, 0);
					drawIcon(screenGraphics, cardIdList[j9], 32, j10 - 7);
					GameRenderer.drawSelectionFrame(screenGraphics, 32, j10 - 7);
				}

				GameScreens.drawCrossMarkerOrDiagram(228, 160, 18);
				drawShape(228, 160, 2, cardImages[0], 0, 1, 0x0303ff);
			}
			// Record bytes 23, 24 and 25 are redrawn on every frame, outside the full-redraw
			// block.
			drawIcon(screenGraphics, mData[23], 32, 67);
			GameRenderer.drawSelectionFrame(screenGraphics, 32, 67);
			drawText(screenGraphics, detailText, 48, 73, 2, 17, 0);
			drawText(
				screenGraphics,
				(new StringBuffer())
					.append(getStringAt(128))
					.append(" ")
					.append(
						getStringAt(138 + mData[25]))
					.toString(), 32, 91, 2, 17, 0);
			drawText(
				screenGraphics,
				(new StringBuffer())
					.append(getStringAt(129))
					.append(" ")
					.append(mData[24])
					.toString(), 32, 106, 2, 17, 0
				);
			screenGraphics.drawImage(portraitImage, 228 - (portraitImage.getWidth() >> 1), 85, 6);
			screenGraphics.setClip(0, 0, 320, 224);
			Car.actorB.loop = true;
			Car.actorB.advance();
			Car.actorB.setSegment(293, false);
			Car.actorB.model.drawWithPalette(screenGraphics, 228, 85,
					Car.actorB.flipX, Car.actorB.flipY,
					Car.actorB.frameIndex, BattleEngine.idleState);
			drawScrollingMessage((new StringBuffer()).append(
					getStringAt(638)).append(" - ")
					.append(getStringAt(570)).toString());
			if (changed) {
				GameScreens.drawDialog(getStringAt(171), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 356:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameActions.drawScrollList();

			// The caption is drawn only while editCountUp is positive.
			if (editCountUp > 0)
				drawScrollingMessage(getStringAt(639));
			if (changed) {
				GameScreens.drawDialog(getStringAt(164), true, true);
				changed = false;
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;

		case 359:
		case 360:
		case 361:
		case 362:
		case 500:
		case 504:
		case 505:
		case 506:
		case 513:
		case 514:
		case 752:
		case 753: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// The list depends on the screen id. The final else covers 505: with gameMode2 7 it
			// has a fifth entry when isBrief is set, and otherwise four.
			if (i == 500) {
				if (gameMode2 == 6)
					menuItems = (new int[] { 195, 196, 204, 206, 207, 209 });
				else
					menuItems = (new int[] { 195, 196, 157, 158, 206, 209 });
			} else if (i == 504) {
				if (gameMode2 == 6) {
					menuItems = (new int[] { 200, 201, 202 });
				} else {
					menuItems = (new int[] { 200, 201, 202, 170 });
				}
			} else if (i == 506) {
				menuItems = (new int[] { 210, 211, 214 });
			} else if (i == 359) {
				menuItems = (new int[] { 161, 215, 164 });
			} else if (i == 360) {
				menuItems = (new int[] { 165, 166 });
			} else if (i == 361) {
				menuItems = (new int[] { 168, 169 });
			} else if (i == 362) {
				menuItems = (new int[] { 168, 169 });
			} else if (i == 513) {
				menuItems = (new int[] { 205, 87 });
			} else if (i == 514) {
				menuItems = (new int[] { 239, 240, 238 });
			} else if (i == 752) {
				menuItems = (new int[] { 195, 196, 204, 206, 209 });
			} else if (i == 753 || gameMode2 != 7) {
				menuItems = (new int[] { 233, 234, 235, 236 });
			} else {
				if (isBrief) {
					menuItems = (new int[] { 233, 234, 235, 236, 237 });
				} else {
					menuItems = (new int[] { 233, 234, 235, 236 });
				}
			}
			// Up to five rows are visible, or four on screen 500.
			int j6 = menuItems.length <= 5 ? menuItems.length : 5;
			if (i == 500)
				j6 = menuItems.length > 4 ? 4 : menuItems.length;
			if (i == 500) {
				Car.sprites2.model.drawWithPalette(screenGraphics, 14, 21, false, false, Car.sprites2.frameIndex, 0);
				// Screen 500 shows two counters derived from dYIndex, dYIndex / 2 + 1 and
				// dYIndex % 2 + 1. For example, 5 gives 3 and 2.
				drawText(screenGraphics, (new StringBuffer()).append(getStringAt(974)).append(" ").append(dYIndex / 2 + 1).toString(), 14, 43 - (bitmapBytes[2] >> 1), 2, 1, 0);
				drawText(screenGraphics, (new StringBuffer()).append(getStringAt(247)).append(" ").append(dYIndex % 2 + 1).toString(), 14, 43 + (bitmapBytes[2] >> 1) + 2, 2, 1, 0);
				if (gameMode2 == 6) {
					Car.uiSprites.model.drawPaletted(screenGraphics, 50, 0, 70, 21, 0, 0);
					drawText(screenGraphics, GameActions.portraitLabel(eSIndex), 70, 39, 2, 1, 0);
					if (GameFlow.isSpecialStage()) {
						Car.uiSprites.model.drawPaletted(screenGraphics, 51, 0, 127, 21, 0, 0);
						drawText(screenGraphics, getStringAt(210), 127, 39, 2, 1, 0);
					}
				}
				GameScreens.drawLoadingBar(0, 199);
			}
			drawScrollingMessageAt(getStringAt(570), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				// Header string: 513 and 360 use 27, and 505 takes the first set flag in the order
				// isBrief, isFirst, isSecond, hasCharm, isSpecialMode. When nothing is chosen,
				// 504 uses 206, 506 uses 207 and the rest use 208.
				int l5 = 0;
				if (i == 513 || i == 360)
					l5 = 27;
				else if (i == 505) {
					if (isBrief)
						l5 = 12;
					else if (isFirst)
						l5 = 11;
					else if (isSecond)
						l5 = 202;
					else if (hasCharm)
						l5 = 170;
					else if (isSpecialMode)
						l5 = 237;
				} else if (i == 361) {
					l5 = 165;
				} else if (i == 362) {
					l5 = 166;
				} else if (i == 359) {
					l5 = 157;
				} else if (i == 514) {
					l5 = 237;
				} else if (i == 752) {
					l5 = 267;
				}
				if (l5 != 0)
					GameScreens.drawDialog(getStringAt(l5), true, true);
				else
					GameScreens.drawDialog(getStringAt((i == 504) ? 206 : ((i == 506) ? 207 : 208)), true, true);
			}
			if (isEnabled2 && adjustValue >= 320) {
				// translucent overlay, drawn in four strips of 56 rows
				if (pixelBuffer == null) {
					pixelBuffer = new int[17920];
					for (int i4 = 0; i4 < 17920; i4++)
						pixelBuffer[i4] = 0x80000000;
				}
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 0, 320, 56, true);
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 56, 320, 56, true);
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 56 * 2, 320, 56, true);
				drawRgbClipped(screenGraphics, pixelBuffer, 0, 320, 0, 56 * 3, 320, 56, true);
				GameActions.flushRecords();
				Car.uiSprites.model.drawPaletted(screenGraphics, 94, 0, 143, 139, 0, 0);
				drawText(screenGraphics, getStringAt(887), 160, 145, 2, 2, 0);
			} else {
				// Centres the visible rows vertically, subtracting before the shift: j6 5 gives
				// (224 - 145) >> 1 = 39, then 15 is added on screen 500 and 5 elsewhere.
				int i3 = 224 - j6 * 29 >> 1;
				drawMenuItems(screenGraphics, 88, i3 + ((i != 500) ? 5 : 15), j6 + scrollOffset2 <= menuItems.length ? j6 + scrollOffset2 : menuItems.length, activeIndex, menuItems, 73);
				if (menuItems.length > 5)
					GameScreens.setCameraBoundsUnused(menuItems.length, i == 500 ? 4 : 5);
			}
			// Screens other than 500 and 504 always update. Those two update only when neither the
			// main menu nor the dialog took the frame.
			if (!GameRenderer.updateMainMenu() && !GameRenderer.updateDialog()
					|| i != 500 && i != 504)
				GameController.updateState();
			if (i == 500) {
				GameActions.updateMlCheatMode();
			}
			return;
		}

		case 363: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			String s4[] = { getStringAt(174), getStringAt(175),
					getStringAt(176), getStringAt(177),
					getStringAt(178), getStringAt(179) };
			GameScreens.drawBorderBox(30, 55, 260, 118);
			Car.uiSprites.model.drawPaletted(screenGraphics, 100, 0, 24, 50, 0, 0);
			drawIcon(screenGraphics, gridCounts[0], 42, 54);
			GameRenderer.drawSelectionFrame(screenGraphics, 42, 54);
			drawText(screenGraphics, labelArray[0], 62, 56, 2, 1, 0);
			for (int i8 = 0; i8 < 6; i8++) {
				drawText(screenGraphics, s4[i8], 56 + i8 * 41, 77, 1, 2, 0);
				// Values are read as unsigned bytes. Column 5 is byte 3 minus byte 4.
				if (i8 == 5) {
					drawText(screenGraphics, (new StringBuffer()).append("").append((statBytes[recordTicks][3] & 0xff) - (statBytes[recordTicks][4] & 0xff)).toString(), 56 + i8 * 41, 93, 1, 2, 0);
				} else {
					drawText(screenGraphics, (new StringBuffer()).append("").append(statBytes[recordTicks][i8] & 0xff).toString(), 56 + i8 * 41, 93, 1, 2, 0);
				}
			}
			screenGraphics.setClip(0, 0, 320, 224);
			screenGraphics.setColor(0x503768);
			screenGraphics.drawRect(32, 106, 256, 1);
			drawText(screenGraphics, getStringAt(185), 41, 114, 1, 1, 0);
			String s5 = getStringAt(925);
			String s7;
			// With no results, 0 is printed followed by the separator string 925 and 00.
			if ((statBytes[recordTicks][0] & 0xff)
					+ (statBytes[recordTicks][1] & 0xff)
					+ (statBytes[recordTicks][2] & 0xff) == 0) {
				s7 = (new StringBuffer()).append("0").append(s5)
						.append("00").toString();
			} else {
				// win rate in hundredths of a percent
				int l7 = ((statBytes[recordTicks][0] & 0xff) * 10000)
						/ ((statBytes[recordTicks][0] & 0xff)
								+ (statBytes[recordTicks][1] & 0xff) + (statBytes[recordTicks][2] & 0xff));
				// l7 is the share of byte 0 in hundredths of a percent, and remainders under 10
				// get a leading zero. For example, 3 of 8 gives 3750 and prints 37, separator, 50.
				// 1 of 11 gives 909 and prints 9, separator, 09.
				if (l7 % 100 < 10) {
					s7 = (new StringBuffer()).append(l7 / 100)
							.append(s5).append("0").append(l7 % 100)
							.toString();
				} else {
					s7 = (new StringBuffer()).append(l7 / 100)
							.append(s5).append(l7 % 100).toString();
				}
			}
			drawText(screenGraphics, (new StringBuffer()).append(s7).append("%").toString(), 281, 114, 1, 4, 0);
			drawScrollingMessage("");
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(169), true, false);
			}
			GameController.updateState();
			return;
		}

		case 365:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawBorderBox(13, 84, 294, 72);
			if (GameActions.hasSpecialEntry()) {
				drawWrappedText(wrapText(
						(new StringBuffer()).append(
								getStringAt(172)).append(
								labelArray[0]).toString(), 274), 160,
						120, 8, 1, 2, 0,
						-1);
			} else {
				drawWrappedText(wrapText(getStringAt(173), 274), 160,
						120, 8, 1, 2, 0,
						-1);
			}
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(210), false, true);
			}
			GameController.updateState();
			return;

		case 366: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawBorderBox(5, 32, 311, 157);
			Car.uiSprites.model.drawPaletted(screenGraphics, 61, 0, 7, 28, 0, 0);
			drawIcon(screenGraphics, gridCounts[0], 18, 32);
			drawText(screenGraphics, labelArray[0], 36, 34, 1, 1, 0);
			drawText(screenGraphics, getStringAt(532), 16, 60, 2, 1, 0);
			drawText(screenGraphics, getStringAt(531), 126, 60, 2, 2, 0);
			drawText(screenGraphics, getStringAt(234), 195, 60, 2, 2, 0);
			drawText(screenGraphics, getStringAt(235), 265, 60, 2, 2, 0);
			int i7 = 80;
			// Shows four rows starting at cursorX. Rows before hFlag come from historyBytes,
			// the row at hFlag sums columns 1 to 3 of winTable and lossTable at
			// mData[31], and later rows are skipped without moving i7.
			for (int j8 = cursorX; j8 < cursorX + 4; j8++) {
				String s6;
				int i9;
				int k9;
				int l9;
				if (j8 == hFlag) {
					s6 = (new StringBuffer()).append(2010 + hFlag).append(" - ").append(2011 + hFlag).toString();
					i9 = gridCounts[0];
					k9 = winTable[1][mData[31]] + winTable[2][mData[31]] + winTable[3][mData[31]];
					l9 = lossTable[1][mData[31]] + lossTable[2][mData[31]] + lossTable[3][mData[31]];
				} else if (j8 < hFlag) {
					s6 = (new StringBuffer()).append(2010 + historyBytes[j8 * 5]).append(" - ").append(2011 + historyBytes[j8 * 5]).toString();
					i9 = GameRenderer.readShortBE(historyBytes, j8 * 5 + 1);
					k9 = historyBytes[j8 * 5 + 3] & 0xff;
					l9 = historyBytes[j8 * 5 + 4] & 0xff;
				} else {
					continue;
				}
				screenGraphics.setClip(0, 0, 320, 224);
				screenGraphics.setColor(0x4e2c83);
				screenGraphics.drawRect(7, i7 - 10, 306, 18);
				drawText(screenGraphics, s6, 16, i7 - 1, 2, 1, 0);
				drawIcon(screenGraphics, i9, 120, i7 - 4);
				drawText(screenGraphics, (new StringBuffer()).append("").append(k9).toString(), 195, i7 - 1, 2, 2, 0);
				drawText(screenGraphics, (new StringBuffer()).append("").append(l9).toString(), 265, i7 - 1, 2, 2, 0);
				i7 += 18;
			}

			int sumwin = 0;
			int sumloss = 0;
			// Totals always cover the first 19 history records plus the live row, whatever cursorX
			// is, so historyBytes needs at least 95 bytes.
			for (int sum = 0; sum < 19; sum++) {
				sumwin += historyBytes[sum * 5 + 3] & 0xff;
				sumloss += historyBytes[sum * 5 + 4] & 0xff;
			}

			sumwin += winTable[1][mData[31]] + winTable[2][mData[31]] + winTable[3][mData[31]];
			sumloss += lossTable[1][mData[31]] + lossTable[2][mData[31]] + lossTable[3][mData[31]];

			drawText(screenGraphics, getStringAt(180), 60, 176, 2, 1, 0);
			drawText(screenGraphics, (new StringBuffer()).append("").append(sumwin).toString(), 195, 176, 2, 2, 0);
			drawText(screenGraphics, (new StringBuffer()).append("").append(sumloss).toString(), 265, 176, 2, 2, 0);

			int k10;
			// The indicator appears only when hFlag is above 5.
			if ((k10 = hFlag - 4) <= 0)
				k10 = 1;
			if (k10 > 1)
				drawMenuItemSimple(24, 117, 63, 0);
			drawScrollingMessage("");
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(215), true, false);
			}
			GameController.updateState();
			return;
		}

		case 367:
		case 368:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			if (i == 367)
				menuItems = (new int[] { 188, 189 });
			else
				menuItems = (new int[] { 190, 191 });
			GameScreens.drawBorderBox(13, 114, 294, 83);
			// Row 0 of screen 368 also shows the selected icon, the label and string 1019. The
			// wrapped text is centred on y 134 by moving up four pixels per line.
			if (activeIndex == 0) {
				String s5 = wrapText(
						i == 367 ? getStringAt(1020)
								: getStringAt(1018), 294);
				if (i != 367) {
					drawWrappedText(
							s5,
							110,
							(134 + (-GameRenderer.countLines(s5) * 8) / 2),
							8, 1, 1, 0, -1);
					drawIcon(screenGraphics, gridCounts[0], 138,
							144);
					drawText(screenGraphics, labelArray[0], 159,
							144, 1, 1, 0);
					drawWrappedText(getStringAt(1019), 110, 164, 8, 1,
							1, 0, -1);
				} else {
					drawWrappedText(
							s5,
							23,
							(134 + (-GameRenderer.countLines(s5) * 8) / 2),
							8, 1, 1, 0, -1);
				}
			} else {
				String s6 = wrapText(i == 367 ? getStringAt(1021) : getStringAt(1017), 294);
				drawWrappedText(s6, 20, (134 + (-GameRenderer.countLines(s6) * 8) / 2), 8, 1, 1, 0, -1);
			}
			drawMenuItems(screenGraphics, 160, 55, 2, activeIndex, menuItems, 0);
			if (changed) {
				if (i == 367)
					GameScreens.drawDialog(getStringAt(186), true, true);
				else
					GameScreens.drawDialog(getStringAt(187), true, true);
				changed = false;
			}
			GameController.updateState();
			return;

		case 369:
			GameRenderer.updateDialog();
			return;

		case 400:
			GameActions.drawNameEntry();
			return;

		case 401:
			GameActions.drawNameConfirm();
			return;

		case 501:
		case 754:
			if (i == 501) {
				GameActions.drawPlayerPanel();
				if (lastAction == 10) {
					drawScrollingMessageAt(getStringAt(1076), 0, 208, 320, 16);
				} else {
					drawScrollingMessageAt(getStringAt(1075), 0, 208, 320, 16);
				}
			} else {
				GameActions.drawPairList();
				drawScrollingMessageAt(getStringAt(1074), 0, 208, 320, 16);
			}
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(196), true, false);
			}

			GameController.updateState();
			return;

		case 502: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			menuItems = (new int[] { 302, 303, 226, 225 });
			// With four entries, top is 91 - 70 / 2 = 56, and rows are 17 pixels apart.
			int top = 91 - ((menuItems.length + 1) * 14) / 2;
			if (changed)
				GameScreens.drawBorderBox(30, top, 261,
						menuItems.length * 17 + 30);
			for (int i6 = 0; i6 < menuItems.length; i6++) {
				int j7 = top + 12 + i6 * 17;
				if (i6 == activeIndex) {
					Car.uiSprites.model.drawPaletted(screenGraphics, 77, 0, 33, j7 + 2, 0, 0);
					if (i6 != 1 && i6 != 3)
						drawMenuItemSimple(237, (j7 + 3), 37, 7);
				}
				int k8 = j7 + (bitmapBytes[1] / 2 + 4);
				drawText(screenGraphics, getStringAt(menuItems[i6]), 62, k8, 2, 17, 0);
				String s2 = "";
				// Only rows 0 and 2 show a value, taken from autoPlay and isShown as string
				// 536 or 537. Rows 1 and 3 get no value and no side marker.
				switch (i6) {
				case 0:
					s2 = getStringAt(536 + (autoPlay ? 0 : 1));
					break;

				case 2:
					s2 = getStringAt(536 + (isShown ? 0 : 1));
					break;

				}

				drawText(screenGraphics, s2, 237, k8, 2, 18, 0);
			}

			int j7 = 0;
			if (activeIndex == 0)
				j7 = 653;
			if (activeIndex == 1) {
				j7 = 654;
			} else if (activeIndex == 2)
				j7 = 633;
			else if (activeIndex == 3)
				j7 = 634;
			// The " - " and string 38 suffix is left off when gameMode2 is 6 or 7.
			drawScrollingMessageAt(
					(new StringBuffer())
							.append(
									getStringAt(j7))
							.append(
									(gameMode2 != 6 && gameMode2 != 7) ? (new StringBuffer())
											.append(" - ")
											.append(
													getStringAt(38))
											.toString()
											: "")
							.toString(), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(
						getStringAt(305),
						true,
						activeIndex == 1
								|| activeIndex == 3);
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;
		}

		case 507:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameActions.flushRecords();
			drawScrollingMessageAt((new StringBuffer()).append(
					getStringAt(570)).append(" ").append(
					getStringAt(632)).toString(), 0, 208, 320, 16);
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(214), true, false);
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;

		case 508:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// isFilled shows ten pairs in a taller panel, otherwise six.
			GameScreens.drawBorderBox(80, 30, 160, isFilled ? 166 : 105);
			Car.uiSprites.model.drawPaletted(screenGraphics, 89, 0, 74, 30, 0, 0);
			drawText(screenGraphics,
					(new StringBuffer())
							.append(getStringAt(65))
							.append(
									isFilled ? " A" : " B").toString(),
					160, 34, 2, 2, 0);
			for (int j4 = 0; j4 < (isFilled ? 10 : 6); j4++) {
				drawIcon(screenGraphics, cShorts[j4 << 1], 95,
						54 + j4 * 13);
				drawText(screenGraphics, unitNames[cShorts[j4 << 1]],
						112, 54 + j4 * 13 + 3, 2, 1, 0);
				drawIcon(screenGraphics, cShorts[(j4 << 1) + 1],
						180, 54 + j4 * 13);
				drawText(screenGraphics,
						unitNames[cShorts[(j4 << 1) + 1]], 197,
						54 + j4 * 13 + 3, 2, 1, 0);
			}

			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(12), false, true);
			}
			GameController.updateState();
			return;

		case 509: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			// The first pressed key's index selects a pair from the two tables. Only index 0 uses
			// a computed value, stepSizes[6] + 1.
			int ai2[] = { stepSizes[6] + 1, 6, 7, 0, 8, 9, 10, 11 };
			int ai3[] = { 400, 200, 500, 0, 0, 0, 0, 0 };
			for (int l3 = 0; l3 < keyPressed.length; l3++) {
				if (keyPressed[l3]) {
					GameActions.setSelection(ai2[l3], ai3[l3]);
					break;
				}
			}

			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(304), false, true);
			}
			GameController.updateState();
			return;
		}

		case 510:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			// The reset routine runs on every frame this screen is shown, not only on entry. The
			// same holds for screens 511 and 512.
			GameActions.resetBaseline();
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(196), false, true);
			}
			GameController.updateState();
			return;

		case 511:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			GameActions.resetSaved();
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(520), false, true);
			}
			GameController.updateState();
			return;

		case 512:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			}
			GameScreens.drawLoadingBackground();
			GameActions.resetCounters();
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(304), false, true);
			}
			GameController.updateState();
			return;

		case 515:
			if (changed) {
				GameScreens.drawBackground(true, false);
				GameScreens.drawLoadingBackground();
			}
			GameScreens.drawBorderBox(28, 25, 264, 67);
			Car.uiSprites.model.drawPaletted(screenGraphics, 100, 0, 24, 25, 0, 0);
			// Without a loaded effectImages[0], a bordered frame is drawn in place of the icon.
			if (effectImages[0] != null) {
				drawIcon(screenGraphics, selectedCardId, 43, 29);
			} else {
				drawBorderedFrame(0, 43, 29);
			}
			drawText(screenGraphics, getName(selectedCardId),
					70, 31, 1, 1, 0);
			drawText(screenGraphics, getStringAt(257), 258, 50, 2, 2, 0);
			screenGraphics.setColor(5123203);
			screenGraphics.fillRect(31, 64, 258, 22);
			GameScreens.drawStatBar(42, 71, lifeCount);
			drawText(screenGraphics, cardName, 50, 72, 2, 1, 2);
			drawText(screenGraphics, cardDescription, 78, 72, 2, 1, 0);
			Car.uiSprites.model.drawWithPalette(screenGraphics, 235, 72, false, false, 126, 0);
			drawText(screenGraphics,
					GameActions.portraitLabel(selectedCardValue), 252,
					72, 2, 1, 0);
			GameScreens.drawPanel(28, 89, 264, 99, 0xcf082753, true);
			drawText(screenGraphics, getStringAt(132), 160, 99, 1, 2, 2);
			// damageScale is shown times ten, formatted to four characters. The marker below moves
			// 9 pixels for each priceStep.
			drawText(screenGraphics,
					GameActions.formatField((new StringBuffer()).append(
							"").append(damageScale * 10).toString(), 4), 160,
					126, 0, 2, 0);
			drawMenuItemSimple(146 + priceStep * 9, 131, 10, 0);
			screenGraphics.setColor(5123203);
			screenGraphics.drawLine(37, 157, 283, 157);
			drawWrappedText(
					wrapText((new StringBuffer())
							.append(getStringAt(1077))
							.append("^")
							.append(getStringAt(1078))
							.toString(), 264), 160, 166, 8, 1,
					18, 5, -1);
			drawScrollingMessage(getStringAt(260));
			if (changed) {
				GameScreens.drawDialog(getStringAt(257), true, true);
				changed = false;
			}
			if (!GameRenderer.updateMainMenu()
					&& !GameRenderer.updateDialog())
				break;
			return;

		case 751:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			// Layout 0, or any type while isDefeated is set, shows two blocks of four columns
			// by four rows, with activeCards at column * 4 + row and 16 added for the lower block.
			// Types 1 and 3 show three such columns, and type 2 shows two columns of six.
			if (formationType == 0 || isDefeated) {
				GameScreens.drawBorderBox(81, 30, 159, 158);
				Car.uiSprites.model.drawPaletted(screenGraphics, 90,
						0, 80, 30, 0, 0);
				drawText(screenGraphics, "      A        B        C        D      ", 160, 33, 1, 2, 0);
				for (int j2 = 0; j2 < 4; j2++) {
					drawIcon(screenGraphics, activeCards[j2 << 2],
							95 + j2 * 40, 54);
					drawIcon(screenGraphics, activeCards[(j2 << 2)
							+ 1], 95 + j2 * 40, 67);
					drawIcon(screenGraphics, activeCards[(j2 << 2)
							+ 2], 95 + j2 * 40, 80);
					drawIcon(screenGraphics, activeCards[(j2 << 2)
							+ 3], 95 + j2 * 40, 93);
				}

				Car.uiSprites.model.drawPaletted(screenGraphics, 90,
						0, 80, 108, 0, 0);
				drawText(screenGraphics, "      E        F        G        H      ",
					160, 111, 1, 2, 0);
				for (int k4 = 0; k4 < 4; k4++) {
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 16], 95 + k4 * 40, 133);
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 17], 95 + k4 * 40, 146);
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 18], 95 + k4 * 40, 159);
					drawIcon(screenGraphics, activeCards[(k4 << 2) + 19], 95 + k4 * 40, 172);
				}

				// The cursor column is (eaIndex / 4) % 4, the row is eaIndex % 4, and
				// indexes from 16 up move 79 pixels down. For example, 21 gives column 1 and row 1
				// in the lower block, at 133,143, three pixels above its icon.
				int k5 = Car.uiSprites.model.getSequenceId(37);
				Car.uiSprites.model.drawPaletted(screenGraphics, 37,
						animTick2 % k5, 93
								+ ((eaIndex / 4) % 4) * 40, 51
								+ (eaIndex % 4) * 13
								+ ((eaIndex / 4) / 4 > 0 ? 79 : 0),
								0, 0);
			} else if ((formationType == 1 || formationType == 3)) {
				GameScreens.drawBorderBox(85, 70, 150, 79);
				Car.uiSprites.model.drawPaletted(screenGraphics, 78, 0, 85, 70, 0, 0);
				Car.uiSprites.model.drawPaletted(screenGraphics, 78, 0, 100, 70, 0, 0);
				drawText(screenGraphics, "    A        B         C   ", 160, 73, 1, 2, 0);
				for (int k2 = 0; k2 < 3; k2++) {
					drawIcon(screenGraphics, activeCards[k2 << 2], 115 + k2 * 40, 90);
					drawIcon(screenGraphics, activeCards[(k2 << 2) + 1], 115 + k2 * 40, 103);
					drawIcon(screenGraphics, activeCards[(k2 << 2) + 2], 115 + k2 * 40, 116);
					drawIcon(screenGraphics, activeCards[(k2 << 2) + 3], 115 + k2 * 40, 129);
				}

				int l5 = Car.uiSprites.model.getSequenceId(37);
				Car.uiSprites.model.drawPaletted(screenGraphics, 37, animTick2 % l5, 113 + eaIndex / 4 * 40, 87 + (eaIndex % 4) * 13, 0, 0);
			} else if (formationType == 2) {
				GameScreens.drawBorderBox(93, 40, 134, 104);
				Car.uiSprites.model.drawPaletted(screenGraphics, 78, 0, 93, 40, 0, 0);
				drawText(screenGraphics, "      A        B      ", 160, 43, 1, 2, 0);
				for (int l2 = 0; l2 < 2; l2++) {
					drawIcon(screenGraphics, activeCards[l2 * 6], 134 + l2 * 40, 60);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 1], 134 + l2 * 40, 73);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 2], 134 + l2 * 40, 86);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 3], 134 + l2 * 40, 99);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 4], 134 + l2 * 40, 112);
					drawIcon(screenGraphics, activeCards[l2 * 6 + 5], 134 + l2 * 40, 125);
				}

				int i6 = Car.uiSprites.model.getSequenceId(37);
				// In the six-row layout the cursor uses eaIndex / 6 for the column and % 6
				// for the row.
				Car.uiSprites.model.drawPaletted(screenGraphics, 37, animTick2 % i6, 132 + eaIndex / 6 * 40, 57 + (eaIndex % 6) * 13, 0, 0);
			}
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(dYIndex > 0 ? 269 : 266), false, true);
			}
			GameController.updateState();
			return;

		case 756:
		case 760: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawBorderBox(20, 30, 280, 130);
			String s8;
			if (i == 760)
				s8 = getStringAt(265);
			else
				s8 = getStringAt(264);
			// Centres the wrapped text in the 130-pixel panel: y = 30 + (130 - lineHeight * lines)
			// / 2.
			int j7 = GameRenderer.countLines(s8 = insertLineBreaks(s8, 260, 1));
			GameScreens.drawTextLines(s8, 160,
					30 + (130 - bitmapBytes[2] * j7) / 2,
					bitmapBytes[2], 1, 2, 0);

			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				if (i == 760)
					GameScreens.drawDialog(getStringAt(268), true, true);
				else
					GameScreens.drawDialog(getStringAt(268), false, true);
			}
			GameController.updateState();
			return;
		}

		case 757:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawBorderBox(80, 30, 159, 155);
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(12), false, true);
			}
			GameController.updateState();
			return;

		case 758:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameScreens.drawBorderBox(80, 30, 159, 155);
			drawScrollingMessage(getStringAt(38));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(12), true, true);
			}
			GameController.updateState();
			return;

		case 759:
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
			} else {
				screenGraphics.setClip(80, 160, 164, 34);
			}
			GameScreens.drawLoadingBackground();
			GameActions.drawPanel();
			drawScrollingMessage(getStringAt(1073));
			if (changed) {
				changed = false;
				GameScreens.drawDialog(getStringAt(277), true, true);
			}
			// updateState runs only when updateDialog returns false.
			if (!GameRenderer.updateDialog())
				break;
			return;

		case 1101:
		case 1102: {
			if (changed) {
				GameScreens.drawBackground(true, false);
				screenGraphics.setClip(0, 0, 320, 224);
				GameScreens.drawLoadingBackground();
			}
			menuItems = (new int[] { 60, 61 });
			String s7 = getStringAt(52);
			if (i == 1102) {
				menuItems = (new int[] { 71, 72 });
				s7 = getStringAt(62);
			}
			drawMenuItems(screenGraphics, 88, 90, menuItems.length,
					activeIndex, menuItems, 73);
			if (6 < menuItems.length)
				GameScreens.setCameraBoundsUnused(menuItems.length, 6);
			changed = false;
			int k4;
			// The caption follows the highlighted row, starting at string 597 on screen 1102 and
			// 627 on screen 1101.
			if (i == 1102)
				k4 = 597 + activeIndex;
			else
				k4 = 627 + activeIndex;
			drawScrollingMessageAt(getStringAt(k4), 0, 208, 320, 16);
			GameScreens.drawDialog(s7, true, true);
			break;
		}

		default:
			return;
		}
		// Shared tail for every case that ends with break.
		GameController.updateState();
	}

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

                  // Options 0 and 1 both open screen 103 with gameMode2 0, set first, as applyState
                  // takes 103's columns from it. Only option 0 sets exitRequested3, and option 1
                  // keeps the existing gameMode.
                  if (activeIndex == 0) {
                     exitRequested3 = true;
                     gameMode2 = 0;
                     GameFlow.applyState(103);
                     return;
                  }

                  if (activeIndex == 1) {
                     gameMode2 = 0;
                     GameFlow.applyState(103);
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

                  GameActions.setupRoster(true, pageSize);
                  GameRenderer.mChain(0, 204, 0);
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

            // Mask 68 flips the three toggles at options 0..2 and calls toggleSound at option 3.
            if (isKeyHeld(68)) {
               if (actualIndex == 0) {
                  isVisible = !isVisible;
               } else if (actualIndex == 1) {
                  isRepeating = !isRepeating;
               } else if (actualIndex == 2) {
                  isDragging = !isDragging;
               } else if (actualIndex == 3) {
                  GameFlow.toggleSound();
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
                  currentMenu.model.release();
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
               // lastAction is 2. These are not the special cup (1101), which sets saveEnabled.
               if (lastSoundId == 0) {
                  gameMode2 = 1;
                  saveEnabled = false;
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
                  // The save of this competition, if any, is read back for Continue on 110.
                  isBlocked = GameActions.syncRecordStore(false, "cl_sav" + lastAction + (lastAction == 1 && saveEnabled ? "a" : ""));
                  GameFlow.applyState(110);
               }
            }

            if (isKeyHeld('\u1000')) {
               GameFlow.applyState(lastSoundId == 9 ? 101 : 137);
               return;
            }
            break;
         case 131:
            // Confirming runs mChain(1, 10, 1). Option 0 opens 621; any other option sets
            // gameMode 2 and opens 103.
            if (isKeyHeld('\u2100')) {
               GameRenderer.mChain(1, 10, 1);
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
                  // The save of this league level, if any, is read back for Continue on 110.
                  isBlocked = GameActions.syncRecordStore(false, "cl_sav" + lastAction + selectedMode);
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
                  GameRenderer.mChain(1, activeCards[gridCounts[1]], 0);
                  inputReset = true;
                  GameScreens.randomizeSettings();
                  GameFlow.applyState(104);
                  return;
               }

               if (activeIndex == 1) {
                  GameFlow.applyState(142);
                  return;
               }

               // Option 3 stores the stage in the slot BattleEngine.awaySide and loads both
               // renderer slots. The two scores come from scoreBytes, which keeps two
               // entries per stage at 2 * (dYIndex - 1).
               if (activeIndex == 3) {
                  gridCounts[BattleEngine.awaySide] = dYIndex - 1;
                  GameRenderer.mChain(0, activeBase, 0);
                  GameRenderer.mChain(1, activeCards[gridCounts[BattleEngine.awaySide]], 0);
                  BattleEngine.currentArmy.actionCount = scoreBytes[2 * (dYIndex - 1)];
                  BattleEngine.active.actionCount = scoreBytes[2 * (dYIndex - 1) + 1];
                  GameRenderer.createIcons();
                  GameFlow.applyState(143);
                  return;
               }

               if (activeIndex == 4) {
                  GameFlow.applyState(103);
                  return;
               }

               // Option 2 continues to 400 only when musicName and nameB are both empty;
               // otherwise errorMessage is set to string 1013 and the screen stays.
               if (activeIndex == 2) {
                  if (musicName.equals("") && nameB.equals("")) {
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
         case 140:
            GameActions.updateSharedState(140);
            return;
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
                  GameRenderer.mChain(0, gridCounts[0], cellIndex / 2);
                  GameRenderer.mChain(1, gridCounts[1], cellIndex % 2);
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
               // Back restores renderer state. editMode 0 calls resetCreatedPlayer, and modes 1 and 2
               // reload the id kept in byte 22, read unsigned with & 255.
               if (isKeyHeld('\u1000')) {
                  if (editMode == 0) {
                     GameRenderer.resetCreatedPlayer();
                  }

                  if (editMode == 1 || editMode == 2) {
                     gridCounts[0] = mData[22] & 255;
                     GameRenderer.mChain(0, mData[22] & 255, 0);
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

                  GameRenderer.mChain(0, gridIds[cameraX2][cursorCol], 0);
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

                  GameRenderer.mChain(0, gridIds[cameraX2][cursorCol], 0);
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
                  SpriteSheet.build(0, 19, 2, 2, 2, 0, 0, false, false, 0, 0);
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
                  GameRenderer.mChain(0, gridCounts[0], 0);
               }

               // Glyph size comes from the record: width is byte 28 plus 12 and height is byte 27
               // plus 15, or equal to width when byte 26 is 2. Bytes 28 = 2 and 27 = 1 give 14 by
               // 16. Byte 26 equal to 1 sets the eighth build argument.
               int width = mData[28] + 12;
               int height = mData[27] + 15;
               if (mData[26] == 2) {
                  height = width;
               }

               SpriteSheet.build(0, 19, 2, 2, 2, width, height, mData[26] == 1, false, 0, mData[29]);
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

               SpriteSheet.build(0, 19, 2, 2, 2, width, height, mData[26] == 1, false, 0, mData[29]);
               return;
            }

            // Confirm runs rollCreatedPlayerStats and stores computeRequirementMask of the record in byte 21;
            // screen 356 later compares against this mask.
            if (isKeyHeld('\u2100')) {
               GameRenderer.rollCreatedPlayerStats();
               mData[21] = GameRenderer.computeRequirementMask(mData);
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
            // On 353, editMode 1 removes the old entry for byte 22 and euIndex, reloads slot 0,
            // sets isFilled and defaultTable, refills the deck and deals before 508. Other modes
            // go on to 354, and screen 358 goes to 359.
            if (isKeyHeld('\u2100')) {
               if (screen == 353) {
                  if (editMode == 1) {
                     if ((mData[22] & 255) != -1) {
                        GameRenderer.removeEntry(mData[22] & 255, euIndex);
                     }

                     GameRenderer.assignCreatedPlayer(0);
                     GameRenderer.mChain(0, gridCounts[0], 0);
                     isReset = true;
                     isFilled = true;
                     alBytes = defaultTable;
                     GameActions.generateFestival();
                     GameActions.copyFestival();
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

                  SpriteSheet.build(0, 19, 2, 2, 2, width, height, mData[26] == 1, false, 0, mData[29]);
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
            // generateCandidates and previews the first choice. Its four getCellNibble parts go into
            // the third to fifth and the tenth build arguments.
            changed = true;
            mData[30] = (byte)activeIndex;
            GameRenderer.generateCandidates();
            int width = mData[28] + 12;
            int height = mData[27] + 15;
            if (mData[26] == 2) {
               height = width;
            }

            commitState = 1;
            GameRenderer.mChain(0, cardIdList[0], 0);
            SpriteSheet.build(0, 19, GameActions.getCellNibble(cardIdList[0], 0), GameActions.getCellNibble(cardIdList[0], 1), GameActions.getCellNibble(cardIdList[0], 2), width, height, mData[26] == 1, false, GameActions.getCellNibble(cardIdList[0], 3), mData[29]);
            GameFlow.applyState(355);
            return;
         }
         case 355:
            // Holding 256 or 8192 accepts cardIdList[activeIndex] as byte 22 and deals a new game
            // with defaultTable, the same setup screen 353 runs for editMode 1.
            if (isKeyHeld(256) || isKeyHeld(8192)) {
               gridCounts[0] = cardIdList[activeIndex];
               mData[22] = (byte)gridCounts[0];
               GameRenderer.assignCreatedPlayer(0);
               GameRenderer.mChain(0, gridCounts[0], 0);
               isReset = true;
               isFilled = true;
               alBytes = defaultTable;
               GameActions.generateFestival();
               GameActions.copyFestival();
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
               GameRenderer.mChain(0, cardIdList[activeIndex], 0);
               int width = mData[28] + 12;
               int height = mData[27] + 15;
               if (mData[26] == 2) {
                  height = width;
               }

               SpriteSheet.build(0, 19, GameActions.getCellNibble(cardIdList[activeIndex], 0), GameActions.getCellNibble(cardIdList[activeIndex], 1), GameActions.getCellNibble(cardIdList[activeIndex], 2), width, height, mData[26] == 1, false, GameActions.getCellNibble(cardIdList[activeIndex], 3), mData[29]);
               return;
            }
            break;
         case 356:
            // Holding 8192 writes the 21 edited bytes back and recomputes their flag mask.
            if (isKeyHeld(8192)) {
               System.arraycopy(editRecord, 0, mData, 0, 21);
               byte flagMask = GameRenderer.computeRequirementMask(editRecord);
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
                  GameRenderer.mChain(0, gridCounts[0], 0);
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

                  SpriteSheet.build(0, 19, GameActions.getCellNibble(mData[22] & 255, 0), GameActions.getCellNibble(mData[22] & 255, 1), GameActions.getCellNibble(mData[22] & 255, 2), width, height, mData[26] == 1, false, GameActions.getCellNibble(mData[22] & 255, 3), mData[29]);
                  GameFlow.applyState(358);
                  return;
               }

               if (activeIndex == 1) {
                  gridCounts[0] = bShorts[eShort];
                  GameRenderer.mChain(0, gridCounts[0], 0);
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
            // musicPending is set; the other two pick a source before 503 or 363.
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
                     if (musicPending) {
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
                  GameRenderer.mChain(0, bShorts[eShort], 0);
                  gridCounts[0] = bShorts[eShort];
                  recordTicks = 0;
               } else {
                  GameRenderer.mChain(0, mData[23], 0);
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
               // Back sets euIndex to -1 and leaves for 301.
               euIndex = -1;
               GameFlow.applyState(301);
            }

            activeIndex = stepValue(1, 16, activeIndex, 2, true);
            return;
         case 500:
            // Counts filled slots: amBytes keeps 12 bytes for each of 10 slots, and byte 2
            // equal to -1 marks an empty slot.
            chCount = 0;

            for(int i = 0; i < 10; ++i) {
               if (amBytes[i * 12 + 2] != -1) {
                  ++chCount;
               }
            }

            if (isKeyHeld(16)) {
               // In isEnabled2 the keys only scroll a five-row window over the filled slots,
               // wrapping at both ends; with 7 filled, scrollOffset2 runs 0..2.
               if (isEnabled2) {
                  if (chCount > 5) {
                     if (scrollOffset2 == chCount - 5) {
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

               // Outside isEnabled2, six options cycle in a four-row window, and the window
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
               if (isEnabled2) {
                  if (chCount > 5) {
                     if (scrollOffset2 == 0) {
                        scrollOffset2 = chCount - 5;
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
               if (isEnabled2) {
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

                     // alValues is cleared and isEnabled2 ends; the result is synced under
                     // "cl_sav" plus lastAction when isShown is on.
                     for(int i = 0; i < 10; ++i) {
                        alValues[i] = 0;
                     }

                     isEnabled2 = false;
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
                        // Type 3 without musicPending, or with a value of 7 or more, sets
                        // flagThreeDone directly.
                        if (alBytes[dYIndex - 1 << 1] == 0) {
                           GameActions.collectRound();
                           cardTilesA = cardTiles;
                        } else if (defaultTable[dYIndex - 1 << 1] == 1) {
                           GameActions.eliminateRound();
                           needsRefresh = false;
                           cardTilesB = cardTiles;
                        } else if (defaultTable[dYIndex - 1 << 1] == 2) {
                           GameActions.buildBracket();
                           alternateCard = BattleEngine.currentArmy.actionCount;
                           alternatePage = BattleEngine.active.actionCount;
                           nShorts = mShorts;
                           cardTilesC = cardTiles;
                           flagTwoDone = fastMode;
                        } else if (defaultTable[dYIndex - 1 << 1] == 3) {
                           if (musicPending && defaultTable[2 * (dYIndex - 1) + 1] < 7) {
                              GameActions.buildBracket();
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
                        GameRenderer.mChain(0, bShorts[eShort], 0);
                        if (gridCounts[1] != -1) {
                           GameRenderer.mChain(1, activeCards[gridCounts[1]], 0);
                        }

                        if (isShown && !isEnabled2) {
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
                     // 0 the bit is 11 - stepSizes[6], so a value of 2 sets bit 9 (512).
                     GameActions.sortByRank();
                     keyPressed = new boolean[8];
                     isEnded = isStarted;

                     for(int i = 0; i < keyPressed.length; ++i) {
                        keyPressed[i] = false;
                     }

                     if (playerCards[0] == eShort) {
                        keyPressed[0] = true;
                        stateFlags |= 1 << 11 - stepSizes[6];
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
                  GameRenderer.mChain(0, bShorts[eShort], 0);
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

            // Back, outside isEnabled2, sets confirmation string 250 instead of leaving.
            if (isKeyHeld('\u1000') && !isEnabled2) {
               errorMessage = getStringAt(250);
               return;
            }
            break;
         case 501:
            // Three independent cursors: masks 4 and 64 over 2 positions in anchorY, 16 and 1
            // over 4 in lastScreenState, and 2 and 128 over 13 in activeIndex.
            if (isKeyHeld(4)) {
               anchorY = GameScreens.wrapIndex(++anchorY, 2);
               changed = true;
               return;
            }

            if (isKeyHeld(64)) {
               anchorY = GameScreens.wrapIndex(--anchorY, 2);
               changed = true;
               return;
            }

            if (isKeyHeld(16)) {
               lastScreenState = GameScreens.wrapIndex(++lastScreenState, 4);
               changed = true;
               return;
            }

            if (isKeyHeld(1)) {
               lastScreenState = GameScreens.wrapIndex(--lastScreenState, 4);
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
            // Options 0 and 2 are toggles changed with mask 68 (toggleSound and isShown); the
            // other keys are read only when that toggle does not act.
            if (activeIndex != 1 && activeIndex != 3 && isKeyHeld(68)) {
               if (activeIndex == 0) {
                  GameFlow.toggleSound();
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
                     GameRenderer.mChain(0, bShorts[gridCounts[0]], 0);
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
                     GameRenderer.mChain(0, dShorts[gridCounts[0]], 0);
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
                     GameRenderer.mChain(0, eShorts[gridCounts[0]], 0);
                     mData[31] = (byte)(cardCounts[0] - 1);
                  }

                  layerA = layerD;
                  GameActions.buildEntries();
                  layerD = layerA;
                  mShorts = nShorts;
                  GameFlow.applyState(505);
                  return;
               }

               // The fourth side needs musicPending, else error 183 is shown; it stores
               // cardCounts[0] in byte 31 without subtracting 1.
               if (activeIndex == 3) {
                  if (musicPending) {
                     eaIndex = hShort;
                     gridCounts[0] = eaIndex;
                     activeCards = fShortsB;
                     hasCharm = true;
                     stepLimit = 4;
                     cardTiles = cardTilesD;
                     GameRenderer.mChain(0, fShortsB[gridCounts[0]], 0);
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
                  GameRenderer.mChain(0, bShorts[eShort], 0);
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
            chCount = 0;

            for(int i = 0; i < 10; ++i) {
               if (amBytes[i * 12 + 2] != -1) {
                  ++chCount;
               }
            }

            if (isKeyHeld('\u2100') && chCount != 0) {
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

               GameRenderer.mChain(0, selectedCardId, 0);
               GameFlow.applyState(515);
               return;
            }

            if (isKeyHeld(16) && chCount != 0) {
               // With more than five filled, the window follows the cursor and returns to the top
               // when the cursor wraps from the last slot; with five or fewer it stays at 0.
               if (chCount > 5) {
                  if (activeIndex == scrollOffset2 + 5 - 1) {
                     ++scrollOffset2;
                  }

                  if (activeIndex == chCount - 1) {
                     scrollOffset2 = 0;
                  }
               } else {
                  scrollOffset2 = 0;
               }

               activeIndex = GameScreens.wrapIndex(++activeIndex, chCount);
               changed = true;
               return;
            }

            if (isKeyHeld(1) && chCount != 0) {
               if (chCount > 5) {
                  if (activeIndex == 0) {
                     scrollOffset2 = chCount - 5;
                  } else if (activeIndex == scrollOffset2) {
                     --scrollOffset2;
                  }
               } else {
                  scrollOffset2 = 0;
               }

               activeIndex = GameScreens.wrapIndex(--activeIndex, chCount);
               changed = true;
               return;
            }

            if (isKeyHeld('\u0800') && chCount != 0) {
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
                     if (gameMode2 == 6 && (eSIndex += scores[i]) >= 65000) {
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
               GameActions.copyFestival();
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
                  GameRenderer.mChain(0, gridCounts[0], 0);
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
            // Sets gameMode 6 and stores the choice in BattleEngine; choice 0 gives eventKind 2 and
            // any other choice 1. A tutorial begun here is training (isActive: clear weather,
            // default kits), and its end or RSK leads back to 131 (gridFlags 2).
            if (isKeyHeld('\u2100')) {
               gameMode = 6;
               gridFlags = 2;
               isActive = true;
               BattleEngine.variant = activeIndex;
               if (activeIndex == 0) {
                  BattleEngine.eventKind = 2;
               } else {
                  BattleEngine.eventKind = 1;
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
            } else if (isKeyHeld('\u1000') && !isEnabled2) {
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

            // Past L, six options use masks 1 and 16. lastCode has 3 values for the next three
            // stages, then one more per stage up to 7: with L 6, stage 11 allows 5.
            if (dYIndex > stageLimit) {
               activeIndex = stepValue(1, 16, activeIndex, 6, true);
               if (dYIndex <= stageLimit + 3) {
                  lastCode = (byte)stepValue(64, 4, lastCode, 3, true);
               }
            }

            if (dYIndex >= stageLimit + 4) {
               lastCode = (byte)stepValue(64, 4, lastCode, dYIndex >= stageLimit + 7 ? 7 : dYIndex - stageLimit, true);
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

               // The save of the chosen career or cup, if any, is read back for Continue on 110.
               isBlocked = GameActions.syncRecordStore(false, "cl_sav" + lastAction + (lastAction == 1 && saveEnabled ? "a" : ""));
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
