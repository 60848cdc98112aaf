/*
 * Holds nearly all of the game's screen state in static fields that the rest of the program can
 * read and write, with `gamex` recording the instance the constructor last built. The constructor
 * takes a text loader and a scene manager passed in as plain `Object`s and casts them. It builds
 * two lookup tables that map raw key codes to game key indices and seeds frame timing from one
 * clock read. It then registers five key overrides, resets the state-machine fields and only then
 * obtains the touch controller. Because every field but `nextFrameTime` is static, building a
 * second instance overwrites the state the first one left behind.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * Every field below except `nextFrameTime` is static, so all instances share one copy of the game
 * state.
 */
public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {

    private static boolean[] stateFlags;
    public static int mapHeight;
    public static int frameWidth;
    public static int currentTrigger;
    public static int levelIndex;
    public static int selectedIndex;
    public static int activeId;
    public static int animTick;
    public static int frameCounter;
    public static boolean paused;
    public static boolean dialogOpen;
    static int clipHeight;
    static int exitCode;
    public static boolean menuReady;
    public static boolean musicOn;
    public static boolean optionEnabled;
    public static boolean resumeFlag;
    static int idleTicks;
    public static int[] activeList;
    public static Audio currentMenu;
    public static int cameraX;
    public static int cameraY;
    public static int mapWidth;
    public static int mode;
    public static int stageIndex;
    public static int viewOffset;
    static int layerCount;
    private static boolean initPending;
    static int screenOffsetX;
    static int screenOffsetY;
    private static int queuedState;
    private static long stateStartTime;
    private static int nextState;
    private static int menuCursor;
    private static int menuScroll;
    public static boolean needsRedraw;
    public static boolean hasBlood;
    public static boolean inputBlocked;
    static boolean initialized;
    static boolean hasAlpha;
    static int drawOffsetX;
    static int drawOffsetY;
    private static boolean statePending;
    static int currentLevel;
    private static int eventCount;
    private static short[] animShorts;
    private static short[] frameShorts;
    private static byte[] moduleBytes;
    private static byte[] frameBytes;
    private static boolean soundLoaded;
    private static int soundIndex;
    private static boolean soundPlaying;
    private static int soundVolume;
    public static byte[] saveBuffer;
    private static int saveSize;
    private static int[] tileMap;
    private static int tileCount;
    private static int tileCols;
    private static int tileRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static boolean scrollLocked;
    private static int targetX;
    private static int targetY;
    private static boolean targetReached;
    private static int targetTimer;
    private static boolean shakeActive;
    private static byte[] paletteBytes;
    private static byte[] imageBytes;
    private static short imageFormat;
    private static byte[] keyStates;
    private static short[] cooldowns;
    private static short[] textWidths;
    private static byte[] keyCounters;
    private static byte[] flagBits;
    private static ImageResource[] images;
    private static String currentText;
    private static boolean textVisible;
    private static boolean textChanged;
    private static Audio[] sounds;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static byte[][] dataChunks;
    private static byte[][][] frameChunks;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    private static boolean touchActive;
    private static int textLength;
    private static StringBuffer textBuffer;
    private static int textOffset;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int lineCount;
    private static int lineHeight;
    private static int lineWidth;
    private static int[] softKeys;
    /**
     * Filled only as the last step of the constructor, so it stays null until construction reaches
     * that step.
     */
    private static MenuTouchController hud;
    private static int hudState;
    private static Audio music;
    private static boolean musicPaused;
    /**
     * Set from the constructor's second argument through a cast, before `detachListener` runs.
     */
    private static SceneManager sceneManager;
    private static boolean autoPause;
    /**
     * Set from the constructor's first argument through a cast.
     */
    private static TextLoader textLoader;
    private static Audio effectSound;
    private static int effectX;
    private static int effectY;
    private static int effectFrame;
    private static int effectTimer;
    private static int[][] effectData;
    private static int effectCount;
    private static boolean effectActive;
    private static int effectType;
    private static int dialogX;
    private static int dialogY;
    private static boolean dialogVisible;
    private static boolean dialogModal;
    public static Sprite[] sprites;
    private static String dialogText;
    private static int dialogWidth;
    private static int dialogHeight;
    private static boolean dialogClosed;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static Resource resBook;
    private static int resId;
    private static int[] resOffsets;
    private static ImageResource resImage;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyHeld;
    private static int keyLast;
    private static int keyRepeat;
    private static int keyTimer;
    private static int keyCode;
    private static int keyGame;
    private static boolean keyAnyPressed;
    private static boolean keyAnyReleased;
    private static boolean keyBlocked;
    /**
     * Set in the constructor from the same clock read that seeds `nextFrameTime`, so the two start
     * out equal.
     */
    private static long lastUpdate;
    private static int frameTime;
    private static int frameDelta;
    /**
     * Points at the most recently constructed `GameScreen`, assigned as the constructor's first
     * statement.
     */
    static GameScreen gamex;
    private static int keyFlags;
    /**
     * Maps an `Integer` raw key code to an `Integer` game key index. The constructor fills it with
     * 16 entries, covering the digit keys, `'#'`, `'*'`, -6, -7, 22 and 23.
     */
    private static Hashtable byteCache;
    /**
     * Holds the five negative key codes -1 to -5, each mapped to the index with the same absolute
     * value (-3 maps to 3).
     */
    private static Hashtable fallbackByteCache;
    static Random random;
    private static int[] tempInts;
    private static int[] tempIndices;
    private static int[] tempValues;
    private static InputStream resourceStream;
    private static boolean streamOpen;
    private static String streamName;
    private static int streamOffset;
    private static int streamLength;
    private static int[] streamOffsets;
    private static String packName;
    private static InputStream packStream;
    private static int packOffset;
    private static int packCount;
    private static int[] packSizes;
    private static int[] packIndices;
    private static int[] packStarts;
    private static int[] packEnds;
    private static int[] chunkSizes;
    private static int[] chunkOffsets;
    private static int[] chunkIds;
    private static boolean[] chunkLoaded;
    private static boolean[] chunkCached;

    public static Graphics graphics = null;
    private static Graphics savedGraphics = null;
    private static Graphics canvasGraphics = null;
    /**
     * The screen is 480 wide and 320 high, so it is wider than it is tall.
     */
    static int screenWidth = 480;
    static int screenHeight = 320;
    private static int frameInterval = 66;
    private static int listStartIndex = -1;
    private static ImageResource hudImage = null;
    private static Graphics clipGraphics = null;
    private static boolean flagOn = true;
    private static int invalidIndex = -9999;
    private static int rowHeight = 24;
    private static int bufferSize = 256;
    /**
     * A full turn is 256 units here, and the four constants below scale degrees into these units.
     */
    static final int angleFull = 256;
    /**
     * The multiplication runs before the division, so integer arithmetic stays exact: 256 * 90 =
     * 23040, and 23040 / 360 = 64. In the same way `colorMid` is 128, `colorLow` is 192 and
     * `colorLowest` is 256, which equals `angleFull`.
     */
    static final int colorHigh = angleFull * 90 / 360;
    static final int colorMid = angleFull * 180 / 360;
    static final int colorLow = angleFull * 270 / 360;
    static final int colorLowest = angleFull * 360 / 360;
    private static int screenLimit = 804;
    private static int pendingCursor = 0;
    private static boolean inTransition = false;
    static final boolean alwaysOn = true;
    private static boolean gameLoaded = false;
    static int activeMask = 0;
    static int[][] colorTable = null;
    private static ImageResource soundBank = null;
    private static Graphics mainMap = null;
    static ImageResource backImage = null;
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    private static int cursorX = -1;
    private static int cursorY = -1;
    private static boolean cursorVisible = false;
    private static int animTimer = -1;
    private static int[] scratchIds = null;
    /**
     * Same sequence as `levelTableB` without the four values 23, 22, 21, 20 that `levelTableB` has
     * after 90, 55.
     */
    private static int[] levelTableA = {90, 55, 52, 48, 49, 50, 0, 2, 46, 42, 0, 205, 6, 53, 140, 0, 206, 6, 140, 0, 207, 6, 140, 0, 208, 6, 140, 0, 8, 54, 0, 51, 47};
    /**
     * Its first four values, 23, 22, 21, 20, are the same four that `levelTableB` inserts after
     * its opening 90, 55.
     */
    public static final int[] defaultMenu = {23, 22, 21, 20, 7, 41, 0, 56};
    /**
     * Ten path strings, the same count as the rows of `clipTableA` and `clipTableB`, so an index
     * valid for one is valid for all three.
     */
    private static String[] resourcePaths = {"/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/22"};
    /**
     * Thirty-seven values. Apart from the four inserted after 90, 55, it matches `levelTableA`
     * element for element, so an edit to one probably needs the same edit in the other.
     */
    private static int[] levelTableB = {90, 55, 23, 22, 21, 20, 52, 48, 49, 50, 0, 2, 46, 42, 0, 205, 6, 53, 140, 0, 206, 6, 140, 0, 207, 6, 140, 0, 208, 6, 140, 0, 8, 54, 0, 51, 47};
    /**
     * Eleven entries, the same as the number of four-value groups in `spriteIds`. Only indices 2
     * and 6 are nonzero.
     */
    private static int[] levelFlags = {0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0};
    /**
     * Forty-four entries, one per value in `spriteIds`. Only indices 25 and 26 hold 1, and all the
     * others are 0.
     */
    private static byte[] spriteSlotIdxBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Forty-four values in eleven groups of four. Each group opens with 38, 28, 76 or 77, and -1
     * appears only as the last value of a group, in three groups.
     */
    private static byte[] spriteIds = {38, 0, 1, 2, 38, 0, 1, 2, 38, 9, 10, -1, 28, 3, 11, 12, 38, 0, 1, 2, 76, 4, 5, 6, 38, 9, 10, -1, 77, 7, 8, -1, 28, 3, 11, 12, 38, 0, 1, 2, 38, 0, 1, 2};
    private static int loadedSlot = -1;
    static int bannerX = -1;
    private static String[] menuStrings = null;
    private static String[] guildStrings = null;
    private static String[] levelNames = null;
    private static int[] cachedBuffer = new int[79];
    private static int[] keyCodes = {93, 52, 53, 160, 39, 135, 100, 55, 56, 58};
    private static int[] levelIds = {25, 26, 27};
    private static int[] defaultSlots = {117, 57};
    private static int[] levelList = {40, 41, 42, 43, 44, 45, 46, 47, 48};
    private static int[] cursorOffsets = {70, 11, 56, 71, 38, 60};
    private static int[] menuList = {128, 129};
    private static int[] defaultList = {6, 7};
    private static int[] cursorSlots = {11, 61, 173};
    private static int[] colorPalette = {163, 164, 12, 14};
    private static int[] itemIds = {174, 175, 176, 177, 178, 179};
    private static int[] cursorIndex = new int[18];
    private static int[] cellFlags = new int[20];
    private static int actionTimer = 147;
    public static int[] channelLevels = new int[3];
    public static int bonusCount = 1;
    public static int activeChannel = 1;
    public static boolean dataChanged = false;
    public static boolean ended = false;
    private static byte[] scoreBytes = new byte[81];
    public static int animFrame = 0;
    public static int bonusA = 0;
    public static int bonusC = 0;
    public static int bonusD = 0;
    public static int remainder = 0;
    public static int bonusTotal = 0;
    public static boolean bonusShown = false;
    public static byte[] dataBuffer = new byte[264];
    static short[][][] frameData = null;
    private static short[][][] frameCache = null;
    static Sprite[] spriteSheets = null;
    private static short[][] moduleData = null;
    static int[][] cellHits = null;
    private static short[][] frameOffsets = null;
    private static int animStep = 0;
    private static Audio[] cellSprites = null;
    private static int selectedCell = -1;
    static int animOffset = -1;
    private static int tileSetIndex = -1;
    private static boolean gridLayout = false;
    /**
     * Six rows of two `int`s each, all zero until written.
     */
    private static int[][] cellOffsets = new int[6][2];
    /**
     * All three counters start at 15, and the array has the same length as `channelLevels`.
     */
    private static int[] counters = {15, 15, 15};
    private static int pendingKey = -1;
    private static boolean mapLoaded = false;
    private static int cursor = -1;
    private static boolean overlayShown = false;
    static boolean ready = false;
    /**
     * Fixed at 200 slots, with `seenCount` starting at zero beside it.
     */
    private static int[] seenIds = new int[200];
    private static int seenCount = 0;
    private static int[] resourceTable = {0, 1, 0, 2, 1, 1};
    /**
     * Ten rows, where rows 2, 7 and 9 are empty, so a loop over those rows runs zero times. Every
     * non-empty row starts with 354.
     */
    private static short[][] clipTableA = {
            {354, 355, 356},
            {354, 358, 361},
            {},
            {354, 358, 361},
            {354, 358, 361},
            {354, 358, 361},
            {354, 358, 361},
            {},
            {354, 358, 361},
            {}
    };
    /**
     * Ten rows, where rows 2, 6, 7 and 9 are empty. Row 6 is empty here but not in `clipTableA`,
     * so the two tables do not share the same empty rows.
     */
    private static short[][] clipTableB = {
            {3, 5, 93, 97, 99, 100, 101, 102, 103, 104, 0, 45, 154, 238, 244, 248, 249, 250, 251, 27, 26, 29, 28, 70, 116, 266},
            {3, 5, 93, 97, 99, 100, 101, 102, 244, 248, 249, 250, 251, 103, 0, 45, 154, 27, 26, 29, 70},
            {},
            {3, 5, 93, 97, 99, 100, 101, 102, 103, 104, 0, 45, 154, 27, 26, 29, 28, 70, 116, 266},
            {3, 5, 93, 97, 99, 100, 101, 102, 103, 104, 238, 244, 248, 249, 250, 251, 0, 28, 70},
            {3, 5, 93, 97, 99, 100, 101, 102, 103, 104, 0, 45, 154, 27, 26, 29, 28, 70, 116, 266, 58, 59, 60, 153},
            {},
            {},
            {3, 5, 93, 97, 99, 100, 101, 102, 103, 104, 0, 45, 154, 27, 26, 29, 28, 70, 116, 266},
            {}
    };
    private static int[]
            keySeqB = {8, 14, 13, 14, 9, 9};
    private static int[]
            keySeqD = {15, 13, 7, 9, 16};
    private static int[]
            keySeqE = {7, 9, 13, 15};
    /**
     * Holds the values of `keySeqE` in reverse order: 15, 13, 9, 7 against 7, 9, 13, 15.
     */
    private static int[]
            keySeqC = {15, 13, 9, 7};
    /**
     * Five entries, repeating 11 three times and then 17 twice.
     */
    private static int[]
            keySeqA = {11, 11, 11, 17, 17};
    private static boolean flagE = false;
    public static boolean optionFlagB = false;
    public static boolean featureA = false;
    private static boolean autoScroll = true;
    private static boolean exitRequested = true;
    private static boolean canContinue = false;
    private static boolean wasPaused = false;
    private static boolean pendingLoad = false;
    static boolean flagA = false;
    static int baseOffset = 0;
    static int cellY = -1;
    static int comboCount = 0;
    static int inputMask = 0;
    private static boolean transitioning = true;
    private static int fadeLevel = 0;
    static boolean menuChanged = false;
    static boolean inputLocked = false;
    public static boolean featureC = false;
    public static boolean actorLoaded = false;
    public static boolean levelDone = false;
    private static boolean finishing = false;
    static boolean hasLevelStats = false;
    static int listCursor = 0;
    static int listOffset = 0;
    static int cursorIndexAlt = -1;
    static int hoverDepth = 0;
    private static byte bonusValue = 0;
    private static int displayedBonus = 0;
    private static int displayedProgress = 0;
    private static int cooldown = 0;
    private static byte messageCode = 0;
    private static byte phaseType = 0;
    private static int barWidth = 0;
    private static int barProgress = 0;
    private static boolean resultDone = false;
    private static boolean resultShown = false;
    private static int cursorCountB = 7;
    private static int cursorCount = 7;
    private static int scoreCount = 3;
    private static boolean helpShown = false;
    public static boolean helpRequested = false;
    private static int holdCounter = 0;
    private static boolean pausedFlag = false;
    public static boolean dialogPending = false;
    private static int scrollTicks = 0;
    private static String[] lines = new String[15];
    private static int[] lineKeyA = new int[15];
    private static int[] lineKeyB = new int[15];
    private static int[] lineFlagA = new int[2];
    private static int[] lineFlagB = new int[2];
    /**
     * Forty-five values, which split into nine runs of five, the same count as `levelList`. The
     * last value of each run is 0, 1 or 2.
     */
    private static int[] levelTable = {20, 1, 30, 180, 0, 12, 2, 70, 510, 0, 20, 0, 56, 260, 0, 12, 2, 130, 540, 1, 20, 3, 170, 510, 1, 22, 7, 30, 510, 1, 22, 1, 33, 300, 0, 15, 3, 180, 540, 1, 22, 2, 68, 660, 2};
    private static boolean introShown = true;
    private static boolean hasSaveData = true;
    private static boolean loading = true;
    private static int[][] activeEffects = new int[20][9];
    private static int actorCursor = -1;
    /**
     * The actor pool size. `activeIndices` below is sized from this field, while `activeSprites`
     * is sized by its own literal 32.
     */
    private static int actorSlotCount = 32;
    /**
     * Both this array and `activeIndices` hold 32 slots only while the literal here equals
     * `actorSlotCount`.
     */
    private static Actor[] activeSprites = new Actor[32];
    private static int[] activeIndices = new int[actorSlotCount];
    private static boolean hidden = false;
    private static int languageId = 0;
    private static int hudWidth = 4;
    private static int hudY = -8;
    public static int profileFrame = 0;
    /**
     * Thirteen short labels held as `char` arrays, built once when the class loads.
     */
    private static char[][] profileLabels = {"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(), "prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "HeroPnt".toCharArray(), "aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(), "tmp".toCharArray(), "tmp2".toCharArray()};
    /**
     * Derived from the label array's length, so adding or removing a label changes the count
     * automatically. Static initializers run in source order, so this line must stay below
     * `profileLabels`, or the length would be read from a null array.
     */
    private static int profileCount = profileLabels.length;
    public static boolean profileEnabled = false;
    public static boolean profileVisible = false;
    private static Actor focusActor = null;
    private static int scrollBase = 0;
    private static int pendingIndex = 0;
    private static int spawnCount = 0;
    public static boolean spawnPending = false;
    public static int spawnTimer = 0;
    public static String spawnName = null;
    public static boolean messagePending = false;
    public static String messageText = null;
    public static int tickSeed = 0;
    public static int hashSeed = -86065491;
    /**
     * The only instance field. The constructor sets it to the same clock value as `lastUpdate`.
     */
    private long nextFrameTime;

    static {
        int[] keyOrder = {35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 40, 7, 41, 0, 39, 141, 34};
        int[] pairIds = {13, 14};
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }

    /**
     * Callers pass a `TextLoader` and a `SceneManager` typed as `Object`. The casts throw
     * `ClassCastException` for any other type, while null passes both casts unchanged.
     */
    GameScreen(Object localeStrings, Object listener) {
        // Published as the very first step, so until the constructor returns, `gamex` refers to an
        // object whose tables and state fields are not yet filled.
        gamex = this;
        // Starts at -1 each time an instance is built, overwriting any value a previous instance
        // left.
        exitCode = -1;
        autoPause = true;
        textLoader = (TextLoader) localeStrings;
        sceneManager = (SceneManager) listener;
        // Runs only after both the text loader and the scene manager have been stored.
        detachListener();
        // Created before the key tables are filled, because the `put` calls on it below need the
        // table to exist.
        fallbackByteCache = new Hashtable();
        // raw key codes mapped to game key indices
        (byteCache = new Hashtable()).put(new Integer(48), new Integer(6));
        // Codes 48 to 57 are the ASCII digits '0' to '9', 35 is '#' and 42 is '*'. For example,
        // '8' (56) maps to 2, the same index that -2 gets in `fallbackByteCache`. Likewise '2'
        // (50) maps to 1, '4' (52) to 3, '6' (54) to 4 and '5' (53) to 5, so each of these digits
        // shares its index with a negative code.
        byteCache.put(new Integer(49), new Integer(7));
        byteCache.put(new Integer(50), new Integer(1));
        byteCache.put(new Integer(51), new Integer(9));
        byteCache.put(new Integer(52), new Integer(3));
        byteCache.put(new Integer(53), new Integer(5));
        byteCache.put(new Integer(54), new Integer(4));
        byteCache.put(new Integer(55), new Integer(13));
        byteCache.put(new Integer(56), new Integer(2));
        byteCache.put(new Integer(57), new Integer(15));
        // '#' maps to 17 and '*' maps to 16, the two non-digit printable keys in the table.
        byteCache.put(new Integer(35), new Integer(17));
        byteCache.put(new Integer(42), new Integer(16));
        // The two negative codes -6 and -7 map to 18 and 19. They are kept here, not in the
        // fallback table, which holds only -1 to -5.
        byteCache.put(new Integer(-6), new Integer(18));
        byteCache.put(new Integer(-7), new Integer(19));
        // Codes 22 and 23 map to themselves, so for these two keys the raw code and the game index
        // are the same number.
        byteCache.put(new Integer(22), new Integer(22));
        byteCache.put(new Integer(23), new Integer(23));
        // Each of the five negative codes here gives the same index as one digit key above: -5 and
        // '5' both give 5.
        fallbackByteCache.put(new Integer(-5), new Integer(5));
        fallbackByteCache.put(new Integer(-1), new Integer(1));
        fallbackByteCache.put(new Integer(-2), new Integer(2));
        fallbackByteCache.put(new Integer(-3), new Integer(3));
        fallbackByteCache.put(new Integer(-4), new Integer(4));
        // One clock read seeds both timestamps, so the first comparison between them starts from
        // zero difference.
        lastUpdate = System.currentTimeMillis();
        nextFrameTime = lastUpdate;
        // The five calls pass `false` first and use the second indices 19 to 23, which differ from
        // the 8, 10, 12, 14 and 11 passed beside them.
        putOverride(false, 19, 8);// UP
        putOverride(false, 21, 10);// LEFT
        putOverride(false, 22, 12);// RIGHT
        putOverride(false, 20, 14);// DOWN
        putOverride(false, 23, 11);// CENTER
        // These lines reset the state machine: nothing is queued (`queuedState` is -1), nothing is
        // pending, and an init step is marked as due through `initPending`. Since the fields are
        // static, each construction discards whatever state was in progress before.
        animTick = 1;
        activeId = -1;
        queuedState = -1;
        statePending = false;
        initPending = true;
        frameCounter = 0;
        nextState = 0;
        // Done last, so the key tables, timing fields and state fields are all set before the
        // controller receives this instance.
        hud = MenuTouchController.getInstance(this);
    }
}
