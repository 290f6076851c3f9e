/*
 * Declares the program's shared game state on a Canvas subclass that also implements Runnable, so
 * an instance can be shown as an MIDP screen and handed to a Thread. Nearly every field is static,
 * so all instances and every class that can reach them read and write one shared copy. Only
 * suspended and resumeSound belong to each object. Most fields have no initializer, so they start
 * as zero, false or null until something assigns them; a handful get explicit starting values
 * instead. Each blank static final must receive exactly one value during class initialization and
 * keeps that reference for the rest of the run.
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
     */
    public static final short[] frameTable;
    public static final short[] sourceTable;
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
    public static int[] savedCursor;
    public static boolean switchPending;
    /**
     * Bytes are signed in Java, so a stored value above 127 reads back negative. For example,
     * (byte)200 reads as -56, and -56 & 0xFF restores 200.
     */
    public static byte[] levelKeys;
    public static byte[] tileData;
    private static byte[] hintBytes;
    public static boolean exitRequested3;
    public static int screenId;
    public static int nextScreen;
    public static boolean hasKeyboard;
    public static boolean hasPointer;
    public static boolean loadingLevel;
    public static int scrollX;
    public static boolean musicOn;
    public static int scrollY;
    private static int lastSoundId;
    public static int scrollOffset2;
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
     */
    public static Image[] effectImages;
    public static Image buttonImage;
    public static Image panelImage;
    public static Image buttonImage2;
    public static Image normalIcon;
    public static Image bankPalette;
    public static Image hoverImage;
    public static Image shadowImage;
    public static Image skinImage;
    public static Image[] hudImages;
    public static Image logoImage;
    /**
     * Package-private, unlike the public screenGraphics. Only classes in the same package can
     * reach this Graphics reference.
     */
    static Graphics bufferGraphics;
    public static int currentScreen;
    public static int blinkState;
    public static int savedScrollOffset;
    public static boolean soundPending;
    public static boolean musicPending;
    public static int lastScreen;
    static int exitCode;
    public static byte[] paletteData;
    /**
     * Blank static final. It is not a compile-time constant, so other classes read the current
     * array reference at runtime rather than having a value copied into their own code.
     */
    static final byte[] digitWidths;
    public static int gridFlags;
    public static int stageTick;
    /**
     * colorTable and colorTable2 are separate final references. Each is fixed after class
     * initialization, but their elements can still be changed by any class, because the fields are
     * public.
     */
    public static final int[] colorTable;
    public static final int[] colorTable2;
    public static int hoverIndex;
    public static boolean selectedItem;
    public static int pressedCount;
    public static int rowCount;
    public static int columnCount;
    public static int levelIndex;
    public static boolean isLoading;
    public static int dirtyFlags;
    public static int scoreValue;
    public static int[] rowOffsets;
    public static int outcome;
    public static boolean confirmPending;
    public static byte[] waveData;
    public static byte[] itemIndices;
    public static byte[] headerBytes;
    public static byte[] itemCounts;
    public static byte[] itemLimits;
    public static int pageCount;
    public static byte[] musicData;
    public static byte[] sfxData;
    public static Player mapData;
    public static byte[][] scriptBytes;
    public static byte[][] cardSlots;
    public static byte[][] bankData;
    public static int queuedScreen;
    public static int recordIndex;
    public static int speedLevel;
    public static int selectedSlot;
    public static boolean autoRepeat;
    public static String playerName;
    public static int lastMenu;
    public static int clipWidth;
    public static int clipHeight;
    static boolean isBusy;
    public static int pixelX;
    public static int pixelY;
    public static String statusText;
    public static boolean clipEnabled;
    static int clipLeft;
    static int clipRight;
    public static int maxPages;
    public static int actionCode;
    /**
     * Protected and static: visible to subclasses and to every class in the same package, and
     * still a single shared value rather than one per subclass instance.
     */
    protected static String statusText2;
    public static boolean useCache;
    public static int adjustValue;
    public static int cursorPixel;
    public static boolean dirty;
    public static boolean needsRefresh2;
    static byte[][][] shapeData;
    public static int[] palette;
    public static int sliderValue;
    public static int selectedFile;
    public static int anchorX;
    public static int anchorY;
    public static int activeSlot;
    public static boolean tutorialShown;
    public static int arrowPhase;
    private static int lastInputTick;
    public static int[][] polyX;
    public static int[][] polyY;
    /**
     * A byte field. Arithmetic on it is promoted to int, so storing a result back needs an
     * explicit (byte) cast, which keeps only the low 8 bits. For example, (byte)(127 + 1) is -128.
     */
    public static byte lastCode;
    public static int altPage;
    public static int amount;
    static int animTick;
    static int animStep;
    public static int bgOffset;
    public static int zoomLevel;
    /**
     * Blank static final byte array. The same signed-byte rule applies to it: entries outside
     * 0..127 must be masked with & 0xFF to read them as unsigned.
     */
    public static final byte[] pointTable;
    private static int hitCount;
    public static boolean busyFlag;
    private static int scrollSpeed;
    public static boolean exitRequested;
    public static boolean sfxEnabled;
    public static boolean hudShown;
    public static boolean isDemo;
    public static int scrollDelay;
    public static int fadeLevel;
    public static int actionTicks;
    public static boolean cameraLocked;
    public static int animTick2;
    public static int activeIndex;
    private static int textOffset;
    public static int animPhase;
    public static int animStep2;
    public static int animationStep;
    public static int touchCount;
    public static int hitX;
    public static int difficultyIndex;
    public static int selectedSlotOffset;
    public static int[] gridCounts;
    public static int detailIndex;
    public static int lastRow;
    public static int pendingAction;
    public static int lineCount;
    public static int maxLines;
    public static int tickWindow;
    private static int bannerTick;
    private static int bannerPos;
    private static int bannerLen;
    private static int bannerSpeed;
    public static int cursorX;
    public static boolean bonusAvailable;
    /**
     * StringBuffer is mutable, so every holder of this static reference sees appends and deletions
     * made through any other holder. It is null until created.
     */
    public static StringBuffer textBuffer;
    public static int keyCount;
    public static int lastTextWidth;
    public static boolean redrawAll;
    static boolean confirmFlag;
    public static int lastStep;
    public static int vibrateSetting;
    public static int cellIndex;
    public static int[] slotLimitsA;
    public static int[] slotLimitsB;
    public static int[] slotLimitsC;
    public static String[] labelTexts;
    public static boolean exitRequested2;
    public static boolean advanceFlag;
    public static int menuPhase;
    public static int[] levelScores;
    public static boolean changed;
    private static int cursorRow;
    public static int[] menuItems;
    private static int[] tableIndices;
    private static int xOffset;
    public static int bonusCount;
    public static int lockCount;
    private static int dragStart;
    private static int dragEnd;
    public static int loadProgress;
    public static int cursorStep;
    public static int cursorDir;
    public static byte[] dialogBytes;
    public static boolean isDrawn;
    public static byte[] stageBytes;
    public static byte[] tileBytes;
    public static Player playerSecond;
    public static Player playerThird;
    public static boolean isCharging;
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
    public static boolean isDouble;
    public static boolean isRotated;
    public static int mapWidth;
    public static int mapHeight;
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
    static boolean hasFocus;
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
    public static byte[][] shapeRows;
    public static byte[][] cardFaces;
    public static int[] paletteIndices;
    public static Image[] frameImages;
    static byte[] tempBytes;
    static byte[] tempBytes2;
    /**
     * These String arrays are final references, but each element is an ordinary slot that can be
     * replaced at runtime.
     */
    public static final String[] labelNames;
    public static final String[] menuLabels;
    public static final String[] helpLines;
    public static final String[] hintLines;
    /**
     * Four blank static final int arrays. Each gets its one permitted assignment during class
     * initialization. They are independent arrays, so nothing here makes their lengths match.
     */
    public static final int[] widthTable;
    public static final int[] heightTable;
    public static final int[] offsetTable;
    public static final int[] scaleTable;
    public static boolean isReady;
    public static int cursorLimit;
    public static byte[] vertexBytes;
    /**
     * Package-private byte[][]. It is a separate field from cardImages, cardTiles and the
     * cardTilesA to cardTilesD fields declared later.
     */
    static byte[][] cardData;
    static int bankIndex;
    static int activeBank;
    static int bankState;
    static int mapCols;
    static int mapRows;
    static byte[] paddingBytes;
    private static byte[] tileMaskB;
    private static short[] tileLookupA;
    private static short[] tileLookupB;
    private static int levelTick;
    private static int lookupCountB;
    static Image[] imageSlots;
    static int[] slotTimes;
    static int[] slotValues;
    static int highScore;
    static int saveSlot;
    static int modeIndex;
    static boolean isSpecial;
    static boolean isAnimated;
    static byte[] xData;
    static int optionB;
    static int tempSlot;
    static int lastPage;
    static int lineStart;
    static int lineEnd;
    static short[] cardValues;
    static short[] cardSuits;
    static short[] cardRanks;
    static short[] deckOrder;
    static byte[] wordBytes;
    static byte[] rowBytes;
    static int scrollIndex;
    static int scrollCount;
    static int[] widthValues;
    public static boolean isVisible;
    public static int[] xCoords;
    static boolean repaintNeeded;
    static int rowStart;
    static int rowEnd;
    static int rowIndex;
    public static int gridCount;
    static boolean isTransparent;
    public static int limitValue;
    public static int[] yCoords;
    public static int[] spriteSlots;
    public static int stepIndex;
    public static boolean isRepeating;
    public static boolean isDragging;
    public static boolean isZoomed;
    public static String headerText;
    public static int[] bufferValues;
    public static int gridX;
    public static int gridY;
    public static int gridDepth;
    public static StringBuffer logBuffer;
    public static int cellX;
    public static int cellY;
    public static int cellZ;
    public static int cellCount;
    public static long bestTime;
    public static boolean isFinished;
    public static boolean isPlayable;
    public static int[] bIndices;
    public static int cellMask;
    public static boolean isBlinking;
    public static boolean vibrateFlag;
    public static final int[] cTable;
    public static int cfCount;
    public static long lastEventTime;
    public static boolean showExtras;
    public static boolean helpFlag;
    static String buttonLabel;
    static int cgValue;
    private static int tickDelta;
    private static int tickLimit;
    private static int lastScreenState;
    private static int repeatCount;
    public static int chCount;
    public static int ciIndex;
    public static int cjIndex;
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
    public static boolean isDisabled;
    public static int cvCount;
    public static int cwCount;
    public static int cxCount;
    public static boolean isInverted;
    public static int cyCount;
    public static int czCount;
    public static int cACount;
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
}
