/*
 * Declares the program's shared game state on a Canvas subclass that also implements Runnable, so
 * an instance can be shown as an MIDP screen and handed to a Thread. Nearly every field is static,
 * so all instances and every class that can reach them read and write one shared copy. Only
 * suspended and resumeSound belong to each object. Most fields have no initializer, so they start
 * as zero, false or null until something assigns them; a handful get explicit starting values
 * instead. Each blank static final must receive exactly one value during class initialization and
 * keeps that reference for the rest of the run.
 *
 * Holds the game's shared state as static fields on a Canvas subclass that also implements
 * Runnable, and fills most of them in a static initializer that sizes buffers, sets counters and
 * flags, and stores fixed lookup tables. Every field is static, so all code in the program reads
 * and writes one copy, whatever the instance or thread. Java runs the field initializers and then
 * the static block in textual order, once, on first active use of the class. Any value a later
 * line derives from an earlier one therefore depends on that order.
 */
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
    public static Actor currentMenu;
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
     * A blank final: it has no initializer, so the language requires exactly one assignment during
     * class initialization. After that the reference can never change, although its elements
     * remain writable.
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
     * (byte)200 reads as -56, and -56 & 0xFF restores 200.
     */
    public static byte[] levelKeys;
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
    public static Actor currentBank;
    public static Actor nextScene;
    public static Image portraitImage;
    public static Image checkImage;
    public static Glyphs settings;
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
     * Blank static final. It is not a compile-time constant, so other classes read the current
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
     * This object is built while GameState2 itself is initializing. If Player's constructor reads
     * GameState2 fields declared below this line, it sees their defaults (0, false or null) rather
     * than their initial values.
     */
    public static Player mapData = new Player();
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
     * Blank static final byte array. The same signed-byte rule applies to it: entries outside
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
    public static Player playerSecond;
    public static Player playerThird;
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
    public static Actor deadlineTime;
    public static Actor bgSprites;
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
     * Four blank static final int arrays. Each gets its one permitted assignment during class
     * initialization. They are independent arrays, so nothing here makes their lengths match.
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
    static Image[] imageSlots;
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
    public static int cellY = 0;
    public static int cellZ = 3;
    public static int cellCount;
    public static long bestTime = 0L;
    public static boolean isFinished = false;
    public static boolean isPlayable = false;
    public static int[] bIndices = new int[11];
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
    public static byte[] cardStates;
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
    public static int dNIndex;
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
    public static FeatureFlags features;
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
    public static byte[] aaData;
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
    private static boolean hasSelection;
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
    public static int eLIndex;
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
    public static boolean isBlank;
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
        cardStates = new byte[600];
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
        dNIndex = 0;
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
        // abData has the same 617-byte length as aaData, so a full copy between them fits
        // exactly.
        aaData = new byte[617];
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
        eLIndex = 0;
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
        anBytes = new byte[]{12, 80, 3, 20, 50, 20, 30, 25, 40, 10, 1, 85, 0, 0, 100};
        aoBytes = new byte[]{90, 55, 25};
        alValues = new int[10];
        eXIndex = 0;
        eYIndex = 0;
        eZIndex = 0;
        faIndex = 0;
        fbIndex = 0;
        isBlank = false;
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
}
