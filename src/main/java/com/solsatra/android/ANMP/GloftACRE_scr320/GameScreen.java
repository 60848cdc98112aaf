package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;
import java.io.ByteArrayInputStream;
import java.io.IOException;


/**
 * Screen, input, loading and game state are almost all held in static fields. The constructor
 * stores the newest object in instance, so the static code always refers to whichever GameScreen
 * was built last.
 */
public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener
{
    public static boolean modalDialogOpen;
    private static boolean musicEnabled;
    private static int soundVolume;
    private static int musicVolume;
    public static boolean gameRunning;
    private static byte[] soundBuffer;
    private static int[] textOffsets;
    private static byte[] textData;
    public static int sceneId;
    private static int cameraX;
    private static int cameraY;
    public static int viewportX;
    public static int viewportY;
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    public static boolean scrollLocked;
    private static boolean shakeActive;
    private static boolean fadeActive;
    private static int[] fadeColors;
    private static int fadeStep;
    private static int fadeDuration;
    private static String currentMessage;
    public static int messageTimer;
    private static boolean messageVisible;
    private static int messageLine;
    public static boolean dialogOpen;
    private static boolean dialogClosing;
    public static byte[] saveData;
    public static int screenId;
    private static int menuSelection;
    private static StringBuffer textBuffer;
    private static int textCursor;
    private static int[] menuItemIds;
    private static int[] menuItemStates;
    private static Actor[] actors;
    private static boolean actorsLoaded;
    private static int actorCount;
    public static boolean heroControllable;
    private static boolean heroMoving;
    private static boolean heroAttacking;
    private static int heroX;
    private static int heroY;
    private static int heroTargetX;
    private static int heroTargetY;
    public static boolean heroVisible;
    private static int pendingScene;
    public static boolean cutsceneActive;
    private static int cutsceneStep;
    private static int cutsceneTimer;
    public static Actor hero;
    private static int heroIndex;
    private static Actor companion;
    private static int companionIndex;
    static int selectedActor;
    private static int targetIndex;
    public static int scoreValue;
    public static int goldAmount;
    private static int displayedGold;
    private static int displayedScore;
    private static byte[] inventoryItems;
    private static int inventoryCount;
    private static int inventoryCursor;
    private static int inventoryScroll;
    private static int questIndex;
    private static int questStep;
    private static int questTimer;
    private static boolean paused;
    private static int loadStep;
    private static int loadTotal;
    private static short[] loadQueue;
    public static boolean loading;
    private static boolean loadFailed;
    private static int[] resourceIds;
    public static int resourceCount;
    private static StateTable hud;
    private static boolean hudVisible;
    private static int hudMode;
    private static Actor focusedActor;
    private static byte[] mapData;
    private static byte[][][] mapLayers;
    private static short[] collisionData;
    private static short[] triggerData;
    private static int[][] triggerAreas;
    public static boolean triggersEnabled;
    public static boolean mapLoaded;
    private static int mapWidth;
    public static int mapHeight;
    private static boolean mapWraps;
    public static int tileSize;
    private static int tileCount;
    private static int spawnX;
    private static int spawnY;
    private static boolean spawnPending;
    private static boolean exitPending;
    private static Image[] layerImages;
    public static Font[] fontSprites;
    private static String levelName;
    private static boolean needsInit;
    static int stateTimer;
    private static long lastTime;
    private static int elapsedTime;
    private static int frameTime;
    static GameScreen instance;
    private static byte[] readBuffer;
    private static byte[] packBuffer;
    private static int packOffset;
    private static Hashtable keyMap;
    private static Hashtable keyMapAlt;
    static Random random;
    static int randomSeed;
    static int randomValue;
    private static int[] keyStates;
    private static int[] keyPressed;
    private static int[] keyReleased;
    static int keyCode;
    static boolean keyHeld;
    static int lastKey;
    private static long lastKeyTime;
    private static boolean repeatEnabled;
    private static SceneManager listener;
    private static boolean inTick;
    private static BaseActivity appDescriptor;
    public static int frameCounter2;
    static boolean[] pointerDown;
    static int pointerX;
    static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    private static int swipeDirection;
    private static int swipeTimer;
    private static boolean dragging;
    private static boolean tapped;
    private static boolean longPress;
    private static int touchZoneCount;
    private static int[] touchZoneX;
    private static int[] touchZoneY;
    private static int[] touchZoneW;
    private static int[] touchZoneH;
    private static int[] touchZoneKeys;
    private static int[] touchZoneStates;
    private static InputStream packStream;
    private static boolean packOpen;
    private static String packName;
    private static int packSize;
    private static short packEntryCount;
    private static int[] packEntryOffsets;
    private static String currentPackName;
    private static InputStream dataStream;
    private static int dataPosition;
    private static byte[] dataBuffer;
    private static int dataLength;
    private static int dataIndex;
    private static short dataVersion;
    static int currentLanguage;
    private static boolean stringsLoaded;
    private static byte[][] stringTables;
    private static SoundManager soundManager;
    private static int currentSound;
    private static int[] soundQueue;
    private static Image backBuffer;
    private static int frameCounter;
    private static int[] touchZoneTimers;
    private static boolean[] zonePressed;
    private static boolean[] zoneReleased;
    private static boolean[] zoneEnabled;
    public static int[] paletteColors;
    public static int displayWidth;
    public static int displayHeight;
    private static int clipX;
    private static boolean clipEnabled;
    public static Image primaryImage = null;
    private static Image secondaryImage = null;
    private static Image overlayImage = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int frameLimitMs = 66;
    private static int lastKey2 = -1;
    private static Image screenSurface = null;
    private static Image bufferImage = null;
    private static boolean firstFrame = true;
    private static int lastTriggerId = -9999;
    private static int keyBufferSize = 24;
    private static int maxCacheSize = 256;
    static final int angleSteps;
    static final int ANGLE_QUARTER;
    static final int ANGLE_HALF;
    static final int ANGLE_THREE_QUARTERS;
    static final int ANGLE_FULL;
    private static int stringCount;
    private static int loadedStringCount;
    private static boolean effectsEnabled;
    static final boolean vibrationSupported;
    private static boolean vibrating;
    static int vibrationTimer;
    static int[][] effectTable;
    private static Image effectSurface;
    private static Image effectImage;
    static Image overlaySurface;
    private static int effectX;
    private static int effectY;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean effectLooping;
    private static int bgmTrack;
    private static int[] effectParams;
    private static int[] mainMenuItems;
    private static int[] itemTable;
    private static int[] emptyMenuItems;
    public static final int[] colorPalette;
    private static String[] labels;
    private static int[] menuSetC;
    private static int[] colOffsets;
    private static byte[] frameData2;
    private static byte[] bitmapData;
    private static int selectedItem;
    static int selectedOption;
    private static int previousMenu;
    private static int loadedSpriteKey;
    private static int menuId;
    private static String[] menuLabels;
    private static String[] menuHints;
    private static String[] menuValues;
    private static int[] levelOrder;
    private static int[] menuItemsB;
    private static int[] menuIds;
    private static int[] slotD;
    private static int[] hintIndex;
    private static int[] hintSlots;
    private static int[] menuIds2;
    private static int[] vibrationMenuItems;
    private static int[] dialogKeys;
    private static int[] optionsMenuItems;
    private static int[] menuItemsA;
    private static int[] indexMap;
    private static int[] columnHeights;
    private static int[] indexTable;
    private static int maxItemId;
    public static int[] ac3Levels;
    public static int ac3Mode;
    public static int ac3Channel;
    public static boolean levelUpPending;
    public static boolean skillUpPending;
    private static byte[] progressData;
    public static int experience;
    public static int nextLevelExp;
    public static int attackPower;
    public static int defensePower;
    public static int magicPower;
    public static int speedValue;
    public static boolean statsDirty;
    public static byte[] levelData;
    static short[][][] tileMap;
    private static short[][][] overlayMap;
    static Font[] sprites;
    private static short[][] labelRows;
    static int[][] tileOffsets;
    private static short[][] animationRows;
    private static int animFrame;
    private static Actor[] actorSlots;
    static int activeFrame;
    static int activeLayer;
    private static int activeTile;
    private static boolean hasLayers;
    private static int[][] scrollBounds;
    private static int[] channelLimits;
    private static int bankIndex;
    private static boolean pendingFlag;
    private static int loopingMusicId;
    private static boolean rewardPending;
    static boolean shouldSkip;
    private static boolean choicePending;
    private static int[] spriteOverrides;
    private static int[] keySeqA;
    private static int[] keySeqB;
    private static int[] bankTable;
    private static int[] keySeqD;
    private static int[] keySeqE;
    private static boolean inputLocked;
    public static boolean inputBlocked;
    public static boolean skipRequested;
    private static int skipDelay;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static boolean subtitlesOn;
    static boolean autoSave;
    static int saveSlot;
    static int levelCol;
    static int saveProgress;
    static int saveTotal;
    private static boolean canSave;
    private static int saveTimer;
    static boolean saveRequested;
    static boolean loadRequested;
    public static boolean gameOver;
    public static boolean gameWon;
    public static boolean gameStarted;
    private static boolean demoMode;
    static boolean cheatsEnabled;
    static int cheatCode;
    static int cheatStep;
    static int bonusC;
    static int cheatTimer;
    private static byte weatherType;
    private static int weatherTimer;
    private static int weatherIntensity;
    private static int weatherWind;
    private static byte timeOfDay;
    private static byte dayCount;
    private static int clockMinutes;
    private static int clockSeconds;
    private static boolean clockRunning;
    private static boolean clockVisible;
    private static int alarmTime;
    private static int slotTotal;
    private static int slotCount2;
    private static int scrollOffset2;
    private static boolean retrying;
    public static boolean continueOffered;
    private static int retryCount;
    private static boolean tutorialActive;
    public static boolean tutorialDone;
    private static int tutorialStep;
    private static String[] levelNames;
    private static int[] glyphSizes;
    private static int[] glyphCodes;
    private static int[] choiceCounts;
    private static int[] choiceIndexes;
    private static int[] difficultyThresholds;
    private static boolean showEnemies;
    private static boolean hasChoice;
    private static boolean languageSupported;
    private static int[][] waitEntries;
    private static int activePage;
    private static int count;
    private static GameEngine[] trackedActors;
    private static int[] hintColumns;
    private static boolean profilerEnabled;
    private static int profilerIndex;
    private static int profilerColumns;
    private static int profilerOffset;
    private static boolean profilerVisible;
    public static int profilerFrame;
    private static char[][] profilerLabels;
    private static int profilerLabelCount;
    public static boolean debugMode;
    public static boolean debugOverlay;
    private static GameEngine activeEngine;
    private static int debugX;
    private static int debugY;
    private static int debugPage;
    public static boolean debugLogging;
    public static int errorCode;
    public static String errorMessage;
    public static boolean hasError;
    public static String errorDetail;
    public static int checksum;
    public static int flashColor;
    private static short[][] levelPaletteOverrides;
    private static byte[][] resourceCache;
    private long lastFrameTime;

    static {
        // Angles use 256 steps per full turn instead of 360 degrees, so one turn fits a byte and
        // wraps with a mask.
        angleSteps = 256;
        // Multiply before dividing so the integer result stays exact: 256 * 90 = 23040, and 23040
        // / 360 = 64. Dividing first would give 90 / 360 = 0. The same order gives 128, 192 and
        // 256 on the next lines.
        ANGLE_QUARTER = angleSteps * 90 / 360;
        ANGLE_HALF = angleSteps * 180 / 360;
        ANGLE_THREE_QUARTERS = angleSteps * 270 / 360;
        // This always equals angleSteps (256), so a value compared against it has already made a
        // full turn.
        ANGLE_FULL = angleSteps * 360 / 360;
        // No strings are counted as loaded yet, so loadedStringCount starts at 0 against a total
        // of 804.
        stringCount = 804;
        loadedStringCount = 0;
        effectsEnabled = false;
        vibrationSupported = true;
        vibrating = false;
        vibrationTimer = 0;
        effectTable = null;
        effectSurface = null;
        effectImage = null;
        overlaySurface = null;
        effectX = 0;
        effectY = 0;
        // The effect slots use -1 to mean nothing is assigned, unlike the 0 defaults of the
        // position fields.
        leftSoftKey = -1;
        rightSoftKey = -1;
        effectLooping = false;
        bgmTrack = -1;
        effectParams = null;
        mainMenuItems = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 40, 7, 41, 0, 39, 141, 34};
        itemTable = new int[]{90, 55, 52, 48, 49, 50, 0, 2, 46, 42, 0, 205, 6, 53, 140, 0, 206, 6, 140, 0, 207, 6, 140, 0,
                208, 6, 140, 0, 8, 54, 0, 51, 47};
        emptyMenuItems = new int[0];
        // These seven ids are also inside inGameMenuItems: the first four (23, 22, 21, 20) come
        // right after 90, 55 there.
        colorPalette = new int[]{23, 22, 21, 20, 7, 41, 0};
        labels = new String[]{"/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/22"};
        // This is pauseMenuItems with 23, 22, 21, 20 inserted after 90, 55. An edit to the shared
        // part of one array does not carry over to the other.
        menuSetC = new int[]{90, 55, 23, 22, 21, 20, 52, 48, 49, 50, 0, 2, 46, 42, 0, 205, 6, 53, 140, 0, 206, 6, 140, 0, 207,
                6, 140, 0, 208, 6, 140, 0, 8, 54, 0, 51, 47};
        // Eleven entries, while menuFlags below holds 44 and menuPairs holds 22. Code that indexes
        // them together must keep within the shortest.
        colOffsets = new int[]{0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0};
        frameData2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        bitmapData = new byte[]{37, 0, 37, 1, 37, 6, 27, 3, 37, 2, 73, 4, 37, 6, 74, 5, 27, 3, 37, 0, 37, 0};
        // The selection and menu fields start at -1, which no array index can equal, so "nothing
        // chosen" cannot be mistaken for item 0.
        selectedItem = -1;
        selectedOption = -1;
        previousMenu = -1;
        loadedSpriteKey = -1;
        menuId = -1;
        menuLabels = null;
        menuHints = null;
        menuValues = null;
        // All 76 flags start at 0, as the language does for a new int array.
        levelOrder = new int[76];
        menuItemsB = new int[]{93, 52, 53, 160, 39, 135, 100, 55, 56, 58};
        menuIds = new int[]{25, 26, 27};
        slotD = new int[]{117, 57};
        hintIndex = new int[]{40, 41, 42, 43, 44, 45, 46, 47, 48};
        hintSlots = new int[]{70, 11, 56, 71, 38, 60};
        menuIds2 = new int[]{128, 129};
        vibrationMenuItems = new int[]{13, 14};
        dialogKeys = new int[]{6, 7};
        optionsMenuItems = new int[]{11, 61, 173};
        menuItemsA = new int[]{163, 164, 12, 14};
        indexMap = new int[]{174, 175, 176, 177, 178, 179};
        columnHeights = new int[18];
        indexTable = new int[20];
        // maxItemId is 147, yet gemIds, relicIds, scrollIds and bonusItemIds hold values from 160
        // to 179. Any range check against it rejects those ids.
        maxItemId = 147;
        ac3Levels = new int[3];
        ac3Mode = 1;
        ac3Channel = 1;
        levelUpPending = false;
        skillUpPending = false;
        progressData = new byte[81];
        experience = 0;
        nextLevelExp = 0;
        attackPower = 0;
        defensePower = 0;
        magicPower = 0;
        speedValue = 0;
        statsDirty = false;
        // The array is allocated at a fixed 264 bytes, all zero, before any level content is
        // copied in.
        levelData = new byte[264];
        tileMap = null;
        overlayMap = null;
        sprites = null;
        labelRows = null;
        tileOffsets = null;
        animationRows = null;
        animFrame = 0;
        actorSlots = null;
        activeFrame = -1;
        activeLayer = -1;
        activeTile = -1;
        hasLayers = false;
        int[] channelTableSize = {6, 2};
        // Array.newInstance with dimensions {6, 2} builds the same zero-filled int[6][2] as new
        // int[6][2].
        scrollBounds = (int[][]) Array.newInstance(int.class, channelTableSize);
        channelLimits = new int[]{15, 15, 15};
        bankIndex = -1;
        pendingFlag = false;
        loopingMusicId = -1;
        rewardPending = false;
        shouldSkip = false;
        choicePending = false;
        spriteOverrides = new int[]{31, 1, 1, 35, 1, 1};
        keySeqA = new int[]{8, 14, 13, 14, 9, 9};
        keySeqB = new int[]{15, 13, 7, 9, 16};
        // walkFrames and reverseWalkFrames hold the same four values in opposite order. Change
        // both together to keep one the reverse of the other.
        bankTable = new int[]{7, 9, 13, 15};
        keySeqD = new int[]{15, 13, 9, 7};
        // idleFrames and directionFrames both have five entries, one more than the walk tables.
        keySeqE = new int[]{11, 11, 11, 17, 17};
        inputLocked = false;
        inputBlocked = false;
        skipRequested = false;
        // skipDelay counts down from 40 before a skip is accepted. Its unit is whatever the caller
        // decrements it by.
        skipDelay = 40;
        soundOn = true;
        musicOn = true;
        vibrationOn = false;
        hintsOn = false;
        subtitlesOn = false;
        autoSave = false;
        saveSlot = 0;
        // loadSlot starts at -1, so no load is pending at startup while saveSlot already points at
        // slot 0.
        levelCol = -1;
        saveProgress = 0;
        saveTotal = 0;
        canSave = true;
        saveTimer = 0;
        saveRequested = false;
        loadRequested = false;
        gameOver = false;
        gameWon = false;
        gameStarted = false;
        demoMode = false;
        cheatsEnabled = false;
        cheatCode = 0;
        cheatStep = 0;
        bonusC = -1;
        cheatTimer = 0;
        weatherType = 0;
        weatherTimer = 0;
        weatherIntensity = 0;
        weatherWind = 0;
        timeOfDay = 0;
        dayCount = 0;
        clockMinutes = 0;
        clockSeconds = 0;
        clockRunning = false;
        clockVisible = false;
        alarmTime = -1;
        slotTotal = 7;
        slotCount2 = 7;
        scrollOffset2 = 3;
        retrying = false;
        continueOffered = false;
        retryCount = 0;
        tutorialActive = false;
        tutorialDone = false;
        tutorialStep = 0;
        // logMessages, logTimers and logColors share the length 15. An index valid for one is
        // valid for all three only while the lengths stay equal.
        levelNames = new String[15];
        glyphSizes = new int[15];
        glyphCodes = new int[15];
        choiceCounts = new int[2];
        choiceIndexes = new int[2];
        difficultyThresholds = new int[]{20, 1, 30, 180, 0, 12, 2, 70, 510, 0, 20, 0, 56, 260, 0, 12, 2, 130, 540, 1, 20, 3, 170, 510, 1,
                22, 7, 30, 510, 1, 22, 1, 33, 300, 0, 15, 3, 180, 540, 1, 22, 2, 68, 660, 2};
        showEnemies = true;
        hasChoice = true;
        languageSupported = true;
        int[] pageTableSize = {20, 9};
        // Array.newInstance yields a zero-filled int[20][9].
        waitEntries = (int[][]) Array.newInstance(int.class, pageTableSize);
        activePage = -1;
        count = 32;
        // Both arrays have 32 slots, but engines takes the literal 32 while engineIds takes
        // engineCapacity. Changing engineCapacity alone resizes only engineIds.
        trackedActors = new GameEngine[32];
        hintColumns = new int[count];
        profilerEnabled = false;
        profilerIndex = 0;
        profilerColumns = 4;
        profilerOffset = -8;
        profilerVisible = false;
        profilerFrame = 0;
        profilerLabels = new char[][]{"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(), "prept".toCharArray(),
                "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "HeroPnt".toCharArray(), "aerPnt".toCharArray(),
                "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(), "tmp".toCharArray(),
                "tmp2".toCharArray()};
        // This counts the 13 labels above. Derive it from the array rather than a constant so that
        // adding a label cannot leave it stale.
        profilerLabelCount = profilerLabels.length;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        debugMode = false;
        debugOverlay = false;
        activeEngine = null;
        debugX = 0;
        debugY = 0;
        debugPage = 0;
        debugLogging = false;
        errorCode = 0;
        errorMessage = null;
        hasError = false;
        errorDetail = null;
        checksum = 0;
        flashColor = -86065491;
        // Each row holds exactly four shorts, and rows may repeat. Code walking this table must
        // not treat a repeated row as unique.
        levelPaletteOverrides = new short[][]{{23, 0, 0, -1}, {23, 2, 2, -1}, {23, 6, 6, -1}, {23, 19, 19, -1}, {23, 20, 20, -1},
                {23, 21, 21, -1}, {23, 31, 31, -1}, {23, 40, 40, -1}, {23, 49, 49, -1}, {23, 38, 38, -1},
                {22, 12, 12, -1}, {22, 8, 8, -1}, {5, 194, 194, 0}, {5, 193, 193, 0}, {5, 155, 155, 0},
                {5, 111, 111, 0}, {5, 131, 131, 0}, {5, 135, 135, 0}, {5, 126, 126, 0}, {31, 46, 46, 0}, {31, 5, 5, 0},
                {25, 1, 1, 0}, {25, 2, 2, 0}, {25, 6, 6, 0}, {25, 7, 7, 0}, {25, 7, 8, 0}, {25, 7, 9, 0},
                {28, 38, 38, 0}, {31, 5, 5, 1}, {31, 6, 7, 1}, {31, 32, 32, 1}, {31, 0, 0, 1}, {39, 45, 45, 1},
                {4, 9, 9, 1}, {23, 27, 27, 1}, {23, 28, 28, 1}, {23, 50, 50, 1}, {23, 23, 26, 4}, {25, 1, 1, 1},
                {25, 2, 2, 1}, {48, 1, 1, 2}, {48, 2, 2, 2}, {47, 0, 0, 2}, {23, 3, 6, 2}, {23, 48, 48, 2},
                {25, 2, 2, 2}, {5, 0, 0, 3}, {5, 29, 34, 3}, {5, 196, 196, 3}, {5, 131, 131, 3}, {5, 109, 109, 3},
                {5, 125, 126, 3}, {5, 157, 157, 3}, {5, 155, 155, 3}, {5, 195, 195, 3}, {31, 39, 39, 3},
                {31, 12, 12, 3}, {31, 31, 31, 3}, {31, 32, 32, 3}, {31, 17, 17, 3}, {31, 25, 25, 3}, {31, 19, 19, 3},
                {31, 24, 24, 3}, {39, 45, 45, 3}, {24, 30, 30, 3}, {4, 49, 49, 3}, {4, 7, 7, 3}, {25, 0, 0, 3},
                {25, 2, 2, 3}, {25, 3, 3, 3}, {23, 27, 27, 3}, {23, 28, 28, 3}, {23, 50, 50, 3}, {23, 37, 37, 3},
                {23, 36, 36, 3}, {5, 108, 108, 4}, {5, 112, 112, 4}, {5, 131, 131, 4}, {5, 126, 126, 4}, {5, 0, 0, 4},
                {5, 140, 140, 4}, {5, 196, 196, 4}, {5, 155, 155, 4}, {5, 111, 111, 4}, {5, 203, 203, 4},
                {31, 46, 46, 4}, {31, 28, 28, 4}, {25, 1, 1, 4}, {25, 2, 2, 4}, {4, 9, 9, 4}, {23, 23, 26, 4},
                {23, 28, 28, 4}, {23, 50, 50, 4}, {23, 27, 27, 4}, {23, 27, 27, 5}, {23, 28, 28, 5}, {23, 23, 27, 5},
                {23, 32, 36, 5}, {23, 42, 46, 5}, {25, 2, 2, 5}, {48, 1, 1, 6}, {48, 2, 2, 6}, {47, 0, 0, 6},
                {23, 3, 6, 6}, {23, 48, 48, 6}, {25, 2, 2, 6}, {23, 27, 27, 7}, {23, 28, 28, 7}, {23, 50, 50, 7},
                {39, 45, 45, 7}, {5, 155, 155, 7}, {5, 111, 111, 7}, {5, 131, 131, 7}, {5, 152, 152, 7}, {5, 0, 0, 7},
                {5, 191, 191, 7}, {5, 173, 173, 7}, {5, 184, 184, 7}, {5, 151, 151, 7}, {31, 10, 10, 7},
                {31, 11, 11, 7}, {31, 21, 21, 7}, {31, 32, 32, 7}, {31, 5, 5, 7}, {35, 24, 24, 7}, {25, 0, 0, 7},
                {25, 2, 2, 7}, {25, 7, 7, 7}, {36, 4, 4, 7}, {4, 0, 0, 7}, {4, 15, 15, 7}, {4, 17, 17, 7},
                {5, 131, 131, 8}, {5, 0, 0, 8}, {5, 126, 126, 8}, {5, 140, 140, 8}, {5, 29, 35, 8}, {5, 110, 112, 8},
                {5, 130, 131, 8}, {31, 16, 16, 8}, {31, 46, 46, 8}, {31, 14, 14, 8}, {31, 15, 15, 8}, {31, 19, 19, 8},
                {31, 24, 24, 8}, {31, 0, 2, 8}, {39, 45, 45, 8}, {25, 2, 2, 8}, {25, 8, 8, 8}, {25, 9, 9, 8},
                {23, 27, 27, 8}, {23, 28, 28, 8}, {23, 50, 50, 8}, {23, 37, 37, 8}, {23, 36, 36, 8}, {23, 23, 27, 8},
                {4, 6, 7, 8}, {4, 0, 1, 8}, {4, 9, 9, 8}, {4, 27, 27, 8}, {4, 53, 53, 8}, {25, 8, 8, 8}, {25, 9, 9, 8},
                {58, 0, -1, 8}};
        // The array starts empty rather than null, so a loop over resourceCache runs zero times
        // instead of dereferencing null.
        resourceCache = new byte[0][];
    }
    
    GameScreen(final Object appObject, final Object managerObject) {
        // Set before anything else, so static code reached from initEngine and mapKey below
        // already finds this object in instance.
        GameScreen.instance = this;
        GameScreen.exitCode = -1;
        // inTick stays true for the whole constructor.
        GameScreen.inTick = true;
        // A casting failure here throws ClassCastException before any key map is built. The caller
        // must pass an AppDescriptor and a SceneManager.
        GameScreen.appDescriptor = (BaseActivity)appObject;
        GameScreen.listener = (SceneManager)managerObject;
        // keyMap and keyMapAlt are assigned only after initEngine returns. On first construction
        // both are still null while it runs.
        this.initEngine();
        GameScreen.keyMapAlt = new Hashtable();
        // key codes mapped to game actions
        (GameScreen.keyMap = new Hashtable()).put(new Integer(48), new Integer(6));
        // The keys 48 to 57, 35 and 42 are the character codes of '0' to '9', '#' and '*'.
        // Hashtable stores objects, so keys are boxed as Integer. A lookup must also pass an
        // Integer, which matches by value. Putting a key twice would replace its earlier action.
        GameScreen.keyMap.put(new Integer(49), new Integer(7));
        GameScreen.keyMap.put(new Integer(50), new Integer(1));
        GameScreen.keyMap.put(new Integer(51), new Integer(9));
        GameScreen.keyMap.put(new Integer(52), new Integer(3));
        GameScreen.keyMap.put(new Integer(53), new Integer(5));
        GameScreen.keyMap.put(new Integer(54), new Integer(4));
        GameScreen.keyMap.put(new Integer(55), new Integer(13));
        GameScreen.keyMap.put(new Integer(56), new Integer(2));
        GameScreen.keyMap.put(new Integer(57), new Integer(15));
        GameScreen.keyMap.put(new Integer(35), new Integer(17));
        GameScreen.keyMap.put(new Integer(42), new Integer(16));
        GameScreen.keyMap.put(new Integer(-6), new Integer(18));
        GameScreen.keyMap.put(new Integer(-7), new Integer(19));
        // The negative codes map to the same actions as some digit keys: -5 and '5' both give 5,
        // and -1 to -4 give 1 to 4, the same as '2', '8', '4' and '6'. Either key then triggers
        // the same action.
        GameScreen.keyMapAlt.put(new Integer(-5), new Integer(5));
        GameScreen.keyMapAlt.put(new Integer(-1), new Integer(1));
        GameScreen.keyMapAlt.put(new Integer(-2), new Integer(2));
        GameScreen.keyMapAlt.put(new Integer(-3), new Integer(3));
        GameScreen.keyMapAlt.put(new Integer(-4), new Integer(4));
        // Both time fields take one reading, so the first frame measures elapsed time from
        // construction, not from 0. Starting from 0 would give a huge first delta.
        GameScreen.lastTime = System.currentTimeMillis();
        this.lastFrameTime = GameScreen.lastTime;
        this.mapKey(false, 19, 8);
        this.mapKey(false, 21, 10);
        this.mapKey(false, 22, 12);
        this.mapKey(false, 20, 14);
        this.mapKey(false, 23, 11);
        // These assignments run after the mapKey calls, so those calls still see the values the
        // fields held before, not these.
        GameScreen.screenId = 1;
        // -1 for both scene fields means no scene is active or queued yet.
        GameScreen.sceneId = -1;
        GameScreen.pendingScene = -1;
        GameScreen.stateChanged = false;
        // needsSetup makes the first update run setup before any scene logic.
        GameScreen.needsInit = true;
        GameScreen.frameCounter2 = 0;
        GameScreen.frameCounter = 0;
        // The HUD is fetched last, after every field above is set, so whatever getInstance reads
        // from this object is already initialised.
        GameScreen.hud = StateTable.getInstance(this);
    }
    
    /**
     * Paints the two list arrows. Requires actorSlots2 to be allocated with every slot filled. A
     * null array or a null entry throws NullPointerException and stops the loop partway.
     */
    private static void redrawScreen() {
        for (int i = 0; i < GameScreen.actorSlots2.length; i++) {
            GameScreen.actorSlots2[i].paint();
        }
    }
	private static boolean		keyLock;
	private static boolean		menuLock;
	private static int			menuTimer;
	private static int			menuCounter;
	private static int			phase;
	private static int			phaseTimer;
	public static int			selectedIndex;
	public static int			scrollOffset;
	private static int			slotCount;
	private static int			visibleRows;
	private static int			pendingAction;
	private static boolean		blinkDisabled;
	private static int[]		levelFlags;
	private static Actor[]		actorSlots2;
	private static int			currentIndex;
	private static int			goalProgress;
	public static Actor			creditsFont;
	private static int			selectedSlot;
	private static int			selectedIndex2;
	private static boolean		loadPending;
	private static int			actionStep;
	public static boolean		needsRedraw;
	private static boolean		hasPendingHit;
	private static int[]		scoreTable;
	private static int			cursorX;
	private static Image[]	imageArray;
	public static Font[]	sprites2;
	static int					frameDelta;
	private static boolean		hasOverlay;
	public static int			animTick2;
	private static int			elapsedTicks;
	public static int[]			activeTable;
	public static int			activeCount;
	public static int			sceneParam;
	public static Graphics	graphics = null;
	private static String[]		textLines;
	private static int			frameStartIndex;
	private static String[]		titleLabels;
	private static String[]		hintLabels;
	private static int			actorCursor;
	private static int			cursorIndex;
	private static int			currentRow;
	static boolean				flipped;
	static int					levelRow;
	public static boolean		rankDialogShown;
	private static boolean		fillDone;
	private static byte			level;
	private static byte			resultState;
	private static int			barValue;
	private static int			barAccum;
	private static boolean		busy;
	private static int			idleLimit = -7;

	/**
	 * Returns {band, band width, offset in band}: band is the last threshold index not above
	 * slotInfo (0 if none), e.g. thresholds {0,10,25} and 14 give {1,15,4}; the last band has no
	 * upper edge, so both sizes are fixed at 18.
	 */
	private static int[] computeSlotInfo(int slotInfo)
	{
		int slotBits[] = new int[3];

		int count = LevelData.thresholds.length;

		int value = 0;
		for (int i = 0; i < count; i++)
		{
			if (slotInfo >= LevelData.thresholds[i])
				value = i;
		}
		slotBits[0] = value;

		if (value < count - 1)
		{
			slotBits[1] = LevelData.thresholds[value + 1] - LevelData.thresholds[value];
			slotBits[2] = slotInfo - LevelData.thresholds[value];
		}
		else
		{
			slotBits[2] = 18;
			slotBits[1] = 18;
		}
		return slotBits;
	}

	private static void drawSprites()
	{
		if (hasLayers)
		{
			int i, j, y, h, k;
			short[] data;
			short b0, b1, b2;

			final int[] iT = indexTable;
			final int frame = activeFrame;

			final int ss = selectedIndex;

			final int sc = slotCount;
			final int vr = visibleRows;

			// With sc zero the loop never runs, so the modulo below is never reached; rows wrap
			// around the list from scrollOffset.
			for (h = 0; h < (sc < vr ? sc : vr); h++)
			{
				y = (scrollOffset + h) % sc;
				j = (h << 1);
				i = (h << 1) + 1;

				// In layered mode each visible row h owns two label entries: 2h for the background
				// and 2h+1 for the text.
				if (labelRows[j] != null)
				{
					k = (h << 1) + 1;
					b0 = -1;
					b1 = -1;
					b2 = -1;
					short[] ind = labelRows[j];
					if (ss == y)
					{
						b0 = tileMap[frame][k][10];
						b1 = tileMap[frame][k][15];
						b2 = tileMap[frame][k][13];
					}
					else if ((iT[y] & 0x80000000) == 0x80000000)
					{
						b0 = tileMap[frame][k][11];
						b1 = tileMap[frame][k][16];
						b2 = -1;
					}
					else
						b1 = tileMap[frame][k][14];

					if ((iT[y] & 0x40000000) == 0x40000000 || (iT[y] & 0x20000000) == 0x20000000)
					{
						b1 = tileMap[frame][k][17];
					}

					// The shared row data is cloned before its frame fields are replaced, so the
					// overrides last only for this draw.
					data = (short[]) ind.clone();
					if (b0 > -1)
						data[8] = b0;

					drawSpriteParts(data, -0, -0);

					if (cursorIndex != h)
					{
						data = (short[]) (labelRows[i].clone());
						if (b1 > -1)
							data[8] = b1;
						if (b2 > -1)
							data[7] = b2;

						// The top four bits are state flags; only the low 28 bits are passed on as
						// the label index.
						drawLabel(iT[y] & 0x0fffffff, frame, data, -0, -0);
					}

					if ((iT[y] & 0x40000000) == 0x40000000)
					{
						dirtyFlagSet = Graphics2.checkHit(graphics, imageArray[0], ind[2] + ind[15] - 3, ind[3] + ind[16] + 4, 24);
					}
				}
			}
		}
		else
		{
			int i, y, h, cy, k;

			final int[] iT = indexTable;
			final int frame = activeFrame;
			final int cr = currentRow;
			final int ss = selectedIndex;
			final int sc = slotCount;
			final int so = scrollOffset;
			final int vr = visibleRows;

			short b2 = -1;
			short ystart = -1;

			ystart = tileMap[frame][cr][9];
			b2 = tileMap[frame][cr][10];
			for (h = 0; h < (sc < vr ? sc : vr); h++)
			{
				y = (so + h) % sc;
				// The whole list shifts up by scrollOffset rows of height ystart + b2, so cy is
				// the same for every row.
				cy = -((ystart + b2) * so);

				// labelRows holds six blocks of sc entries: backgrounds for normal, selected and
				// flagged rows, then texts in the same order, e.g. sc 4 and selected row 2 use 6
				// and 18.
				if (ss == y)
				{
					k = y + sc;
					i = y + (sc << 2);
				}
				else if ((iT[y] & 0x80000000) == 0x80000000)
				{
					k = y + (sc << 1);
					i = y + sc * 5;
				}
				else
				{
					k = y + 0;
					i = y + sc * 3;
				}

				drawSpriteParts(labelRows[k], -0, cy);

				if (cursorIndex != y)
					drawLabel(iT[y] & 0x0fffffff, frame, labelRows[i], -0, cy);
			}
		}
	}

	private static void drawSpriteLayer()
	{
		final int[] iT = indexTable;
		final int frame = activeFrame;
		final int ss = selectedIndex;
		final int sc = slotCount;
		final int so = scrollOffset;
		final int vr = visibleRows;

		if (tileOffsets == null)
			return;

		int h, y;

		int maxRows = vr;
		// Screen 10 draws one extra row; rows without tile offsets are skipped below.
		if (screenId == 10)
			maxRows++;

		for (h = 0; h < maxRows; h++)
		{
			// Unlike drawSprites, this loop runs even when sc is zero, so sc must be positive
			// here.
			y = (so + h) % sc;

			int i = -1, k, u = 0;

			if (ss == y)
			{
				k = y + sc;
				i = y + (sc << 2);
				u = 1;
			}
			else
			{
				k = y + 0;
				i = y + (sc << 2);
			}

			if (h >= tileOffsets.length || tileOffsets[h] == null) // safe check
				continue;

			final int halfW1 = tileOffsets[h][2] / 2;
			final int halfH1 = tileOffsets[h][3] / 2;

			final int textOffsetX1 = tileOffsets[h][0] - labelRows[k][2] + halfW1;
			final int textOffsetY1 = tileOffsets[h][1] - labelRows[k][3] + halfH1;

			final short[] labelData = labelRows[k];
			final int[] tileOffset = tileOffsets[h];
			final int scrollX = scrollBounds[h][0];
			final int scrollY = scrollBounds[h][1];

			final short fontIdx = labelData[5];
			final short spriteFrame = labelData[6];
			final short startFrame = labelData[8];
			final short customPal = labelData[9];

			final int tileX = tileOffset[0];
			final int tileY = tileOffset[1];
			final int tileW = tileOffset[2];
			final int tileH = tileOffset[3];

			final int centerX = tileX + tileW / 2;
			final int centerY = tileY + tileH / 2;

			Font font = sprites[fontIdx];
			if (font != null)
			{
				final int oldPalette = font.getPalette();
				if (customPal >= 0)
					font.setPalette(customPal);
				int len = -1;

				// The animation frame is clamped to the last frame of startFrame's animation.
				if (startFrame > -1)
					len = font.getFrameCount(startFrame) - 1;
				if ((cursorIndex > -1) && u != 0 && startFrame > -1)
					font.drawAnimationFrame(graphics, startFrame, (animFrame > len ? len : animFrame), centerX + scrollX, centerY + scrollY, 0, 0, 0);
				else if (spriteFrame > -1)
					font.drawFrame(graphics, spriteFrame, centerX + scrollX, centerY + scrollY, 0, 0, 0);
				// The sheet is shared, so its palette is restored after every draw.
				font.setPalette(oldPalette);
			}

			int textX = textOffsetX1 + scrollX;
			int textY = textOffsetY1 + scrollY;

			int savedPalette = Integer.MIN_VALUE;
			// labelRows is not cloned here, so the overridden field is written back after drawing.
			if (((iT[y] & 0x40000000) == 0x40000000) || ((iT[y] & 0x20000000) == 0x20000000))
			{
				savedPalette = labelRows[i][8];
				labelRows[i][8] = 4;
			}

			drawLabel(iT[y] & 0x0fffffff, frame, labelRows[i], textX, textY);

			if (savedPalette != Integer.MIN_VALUE)
				labelRows[i][8] = (short) savedPalette;

			if ((blinkDisabled == false) && ((iT[y] & 0x40000000) == 0x40000000))
			{
				final int blink = 0x200;
				// Bit 9 of the clock makes the icon show for 512 ms and hide for 512 ms.
				if ((System.currentTimeMillis() & blink) != 0)
					drawImageSafe(graphics, imageArray[0], textX + labelRows[i][2], textY + labelRows[i][3] + 4, 24, true);
			}
		}

		// animFrame advances once per draw while a cursor row is set.
		if (cursorIndex > -1)
			animFrame++;
	}

	private static void updateState(int msg)
	{
		final int showFuelSlot = 53;
		final int poleSlot = 23;

		if (msg == 0)
		{

			setMode(-1, -1, true);

			loadTextSet("/9");

			if (sprites[4] == null)
				sprites[4] = createSimpleSprite(4, 1, true, true);

			if (sprites[5] == null)
				sprites[5] = createSimpleSprite(5, 1, true, true);

			finishLoad();

			resetScroll();

			fillDone = false;

			busy = false;

			if (!rankDialogShown)
			{
				loadTextSet("/8");

				if (sprites2[showFuelSlot] == null)
					sprites2[showFuelSlot] = createSprite(showFuelSlot, 1, 0, 0, true, false, false, false, true);

				if (sprites2[poleSlot] == null)
					sprites2[poleSlot] = createSprite(poleSlot, 1, 0, 0, true, false, false, false, true);

				finishLoad();
			}
		}

		if (msg == 3)
		{

			sprites[4] = null;
			sprites[5] = null;

			resultState = 0;
			barValue = 0;
			barAccum = 0;

			syncLevelFlags();

			saveGuild();

			creditsFont = null;
		}

		if (msg == 1)
		{
			int action = findNegativeIndex();

			if (fillDone == true)
			{
				setMode(-1, 1, true);

				if (isStateActive(11) || isStateActive(18) || isStateActive(5))
				{
					queueEvent(24);

					advanceLevelCursor();
				}

				if (currentIndex == goalProgress)
				{
					fillDone = false;
					setMode(2, -1, true);
				}

				needsRedraw = true;
				return;
			}
			int ticks = elapsedTicks;

			// Progress counts in steps of 50 ticks after the first 700, e.g. elapsedTicks 5700
			// gives 100; while it is at most 100 it is stored in level.
			int progress = ticks - 700;
			progress /= 50;

			if ((action == 19 || cursorX == idleLimit) && progress > 100)
			{
				final int cmd = 45;
				queueEvent(cmd);
				flipped = false;
				pendingAction = 4;
				activeCount = 24;
				if (pendingAction == 2)
					phase = 3;
				else
				{
					phase = 2;
					phaseTimer = 700;
				}
			}
			if (progress <= 100)
				level = (byte) progress;
			else if (level != 110 && level != 105)
			{
				if (getOffset(0, 100) <= 100 - computeCompletionPercent())
				{
					final int animActor = 53;
					queueEvent(animActor << 0);
					level = 110;
				}
				else
				{
					final int exitSlot = 32;
					queueEvent(exitSlot << 0);
					level = 105;
					phase = 2;
					phaseTimer = 700;
					// Marks this level cell in a table of 8 columns per row starting at offset
					// 240, e.g. row 2 col 3 writes index 259.
					levelData[(levelRow << 3) + 240 + levelCol] = 1;
				}
				setMode(2, -1, true);
			}

			if (resultState == 1)
			{
				final int barStep = 30;
				barValue += barStep;
				final int barMax = 210;
				if (barValue > barMax)
				{
					barValue = barMax;
					if (animTick2 > 20)
					{
						resultState = 2;
						phase = 2;
						phaseTimer = 700;
					}
				}
			}
			if (resultState == 3 && phaseTimer == 700)
			{
				resultState = 4;
				animTick2 = 0;
			}
			if (resultState == 4)
			{
				final int step = 5;
				short target = LevelData.levelTable[levelRow][(levelCol << 2) + 2];

				// Each call adds 5 to every active 4-int record (nonzero first int) in turn until
				// barAccum reaches the target; the overshooting step is clipped, e.g. target 12
				// and barAccum 10 add 5 to 15, so the record gets 12 - 15 + 5 = 2.
				for (int i = 0; i < levelFlags.length; i += 4)
				{
					if (levelFlags[i] == 0)
						continue;
					barAccum += step;
					if (barAccum >= target)
					{
						levelFlags[i + 2] += target - barAccum + step;
						barAccum = target;
						break;
					}
					levelFlags[i + 2] += step;
				}

				// busy makes the save and the rank sum run once per result, not on every later
				// tick.
				if (barAccum >= LevelData.levelTable[levelRow][(levelCol << 2) + 2] && busy == false)
				{
					syncLevelFlags();
					saveGuild();
					int sum = 0;

					// Sums a rank for every used 8-byte record except the last 24 bytes; the rank
					// is how many thresholds the record's short value meets, assuming ascending
					// thresholds.
					for (int i = 0; i < levelData.length - 24; i += 8)
					{
						if (read(levelData, (i + 0x0)) != 0x0)
						{
							final short value = (short) readShort(levelData, i + 0x5);
							int rank = 0;
							for (int m = 0; m < thresholds.length; m++)
							{
								if (value >= thresholds[m])
									rank = m + 1;
							}
							sum += rank;
						}
					}

					final int tutScore = 50;
					// A total of 50 unlocks rankDialogShown once and saves it, so the fill popup appears
					// only the first time.
					if (sum >= tutScore && rankDialogShown == false && fillDone == false)
					{
						rankDialogShown = true;
						saveCommonSettings();
						fillDone = true;
						final int specialFrame = 157;
						loadTextRangeLocal(0x0, (specialFrame << 0), (specialFrame << 0));

						if (hud != null)
							hud.setRegionBounds(5, 0, 0, screenWidth, screenHeight, 0);
					}

					busy = true;
				}
			}

			// The phase is read before the dialog and scene updates so the two checks below can
			// see it leave 2 during this tick.
			final int phase1 = phase;
			boolean dialogDone = updateDialogTimer(frameDelta);

			updateScene(true);
			if (dialogDone)
			{
				needsRedraw = true;
				if (phase == 3)
					applyState(pendingAction, activeCount, activeTable);
			}

			// resultState runs 0→1 (bar grows) →2 (bar full, phase 2 again) →3 →4 (points handed
			// out); the first check here sets 1, so the second cannot also fire in the same tick.
			if (phase1 == 2 && phase != 2)
			{
				if (resultState == 0)
				{
					resultState = 1;
					animTick2 = 0;
				}
			}
			if (phase1 == 2 && phase != 2)
			{
				if (resultState == 2)
				{
					resultState = 3;
					phase = 0x0;
					phaseTimer = 0x0;
				}
			}
			needsRedraw = true;
		}
		if (msg == 2)
		{
			// phase and phaseTimer are set to 3 and 700 just for these draws, then put back so the
			// update state is unchanged.
			int mFrame = phase;
			int dx = phaseTimer;

			phase = 3;
			phaseTimer = 700;

			drawFrame(1, 8, 0, 0);
			drawFrame(2, 9, 22, 0);
			drawFrame(4, 9, 1);
			drawFrame(LevelData.levelTable[levelRow][levelCol << 2], 9, 7, 0);
			drawFrame(1, 11, 0);
			drawFrame(1, 11, 6, 0);
			if (level == 105)
				drawFrame(1, 11, 6, 2);

			phase = mFrame;
			phaseTimer = dx;

			short barX = tileMap[11][6][2];
			short barY = tileMap[11][6][3];

			if (resultState != 2)
			{
				mFrame = phase;
				dx = phaseTimer;

				phase = 3;
				phaseTimer = 700;
			}
			if (level <= 100)
			{
				// Bar width scales 0..100 to 0..210, e.g. level 50 gives 105.
				int barWidth = (int) level * 210 / 100;
				setClip(graphics, barX, barY, barWidth, 20);
				drawFrame(1, 11, 6, 1);
				setClip(graphics, 0, 0, screenWidth, screenHeight);
			}
			else if (level == 110)
			{
				drawFrame(1, 11, 6, 3);
				drawFrame(1, 11, 8, 0);
			}
			else if (level == 105 && resultState != 0)
			{
				if (resultState == 3 || resultState == 4)
					phaseTimer = 0;

				// Centres the growing bar, whose width steps by 30 up to 210, on centerX.
				int originX = centerX - barValue / 2;
				setClip(graphics, originX, 0, barValue, screenHeight);
				drawFrame(1, 11, 7, 0);
				setClip(graphics, 0, 0, screenWidth, screenHeight);
			}
			phase = mFrame;
			phaseTimer = dx;

			if ((level != 105 || ((resultState == 0 && phaseTimer != 0) || resultState == 3 || resultState == 4)) && level != 110)
				drawPanel(levelFlags, 11, 1, -1, true, false, false, 2);
			if (fillDone == true)
				drawLevelList();

			needsRedraw = false;
		}

	}

	private static void updateMenuState(int msg)
	{
		final int spriteSlot = 23;

		if (msg == 0)
		{
			setMode(2, -1, false);
			menuState = 1;
			actionStep = 0;
			selectedSlot = 0;
			needsRedraw = true;
			actorSlots2[ 0] = new Actor(sprites[1], 0, 0);

			actorSlots2[ 0].setAnimation(35, -1);

			actorSlots2[ 1] = new Actor(sprites[1], 0, 0);

			actorSlots2[ 1].setAnimation(36, -1);
		}
		if (msg == 1)
		{
			int action = findNegativeIndex();

			// While the exit action is pending, input is ignored and cursorX cleared.
			if (pendingAction == 4)
			{
				cursorX = 0;
				action = -1;
			}

			if (action == 4 || action == 12)
			{
				queueEvent(23);
				selectedSlot++;
				// The selection wraps inside 0..menuItemCount-1.
				if (selectedSlot > slotTotal - 1)
					selectedSlot = 0;
			}
			else if (action == 3 || action == 10)
			{
				queueEvent(23);
				selectedSlot--;

				if (selectedSlot < 0)
					selectedSlot = slotTotal - 1;
			}

			else if (action == 19 || cursorX == idleLimit)
			{
				final int cmd = 45;
				queueEvent(cmd);

				pendingAction = 4;
				activeCount = 13;

			}

			updateScene(true);
			needsRedraw = true;
		}
		if (msg != 2 || (needsRedraw == false && hasOverlay == false))
			return;

		sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);

		applySetting(spriteSlot);

		drawLayoutFrame(117, spriteSlot, tileMap[spriteSlot][6], 0, 0);

		// Slots 5 and 6 use their own frames; the rest use 109 plus the slot.
		if (selectedSlot == 5)
			drawLayoutFrame(121, spriteSlot, tileMap[spriteSlot][5], 0, 0);
		else if (selectedSlot == 6)
			drawLayoutFrame(125, spriteSlot, tileMap[spriteSlot][5], 0, 0);
		else
			drawLayoutFrame(109 + selectedSlot, spriteSlot, tileMap[spriteSlot][5], 0, 0);

		// The shown number is 1-based.
		drawString(new StringBuffer().append("").append(selectedSlot + 1).toString(), tileMap[spriteSlot][8], 0, 0, -1);

		hud.draw(graphics, 4);
		hud.draw(graphics, 6);

		needsRedraw = true;
	}

	private static void updateSlotMenu(int msg)
	{
		int slotNumber;

		final int layoutId = 23;
		if (msg == 0)
		{
			setMode(2, -1, false);
			menuState = 1;
			actionStep = 0;
			selectedIndex2 = 0;
			needsRedraw = true;

			actorSlots2[ 0] = new Actor(sprites[1], 0, 0);

			actorSlots2[ 0].setAnimation(35, -1);

			actorSlots2[ 1] = new Actor(sprites[1], 0, 0);
			actorSlots2[ 1].setAnimation(36, -1);
		}

		if (msg == 1)
		{
			int action = findNegativeIndex();

			if (pendingAction == 4)
			{
				cursorX = 0;
				action = -1;
			}

			if (action == 4 || action == 12)
			{
				queueEvent(23);
				++selectedIndex2;

				// The selection wraps inside 0..slotCount2-1.
				if (selectedIndex2 > slotCount2 - 1)
					selectedIndex2 = 0;
			}
			else if (action == 3 || action == 10)
			{
				queueEvent(23);
				--selectedIndex2;

				if (selectedIndex2 < 0)
					selectedIndex2 = slotCount2 - 1;
			}
			else if (action == 19 || cursorX == idleLimit)
			{
				final int cmd = 45;
				queueEvent(cmd);

				pendingAction = 4;
				activeCount = 13;

			}

			updateScene(true);
			needsRedraw = true;
		}

		if (msg == 2 && (needsRedraw || hasOverlay))
		{

			sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);

			applySetting(layoutId);

			drawLayoutFrame(57, layoutId, tileMap[layoutId][6], 0, 0);

			if (selectedIndex2 == 6)
				drawLayoutFrame(119, layoutId, tileMap[layoutId][5], 0, 0);
			else
				drawLayoutFrame(102 + selectedIndex2, layoutId, tileMap[layoutId][5], 0, 0);

			slotNumber = selectedIndex2 + 1;

			drawString(new StringBuffer().append("").append(slotNumber).toString(), tileMap[layoutId][8], 0, 0, -1);
			hud.draw(graphics, 4);
			hud.draw(graphics, 6);

			needsRedraw = true;
		}
	}

	private static void initSlots()
	{
		stopChannel(0x0);
		stopChannel(0x1);
		stopChannel(0x2);
	}
    public static boolean modeFlag;
    public static int currentOption;
    public static int resultValue;
    private static int seqPos4;
    private static boolean ac3Bonus;
    private static boolean readyFlag;
    private static int scriptPos;
    private static int seqPos2;
    private static int seqPos3;
    private static int seqPos1;
    public static boolean quitRequested;
    static int overlayAlpha;
    private static int loadIndex;
    private static int optionIndex;
    private static boolean loadedFlag;
    private static int menuState;
    private static int[] valueTable;
    public static int levelIndex;
    private static Actor currentSprite;
    public static boolean inGame;
    public static boolean skipScripts;
    private static int pendingAction2;
    public static int fadeTimer;
    private static int fadeAlpha;
    // Height of the cut-scene bars, eased toward fadeTimer.
    private static int letterboxHeight;
    private static int trackedCount;
    private static int animTick;
    static int animOffset;
    private static String[] stringTable;
    private static byte[] byteBuffer;
    private static int scrollIndex;
    static int gameMode;
    private static int listTop;
    private static int listIndex;
    private static String[] labelTable;
    private static int[] actionTable;
    private static int[] flagTable;
    private static int[] offsetTable;
    private static int[] indexStack;
    private static int progressValue;
    public static int choiceMode;
    public static boolean ac3Active;
    public static boolean optionFlag;
    public static int elapsed;
    public static int comboCount;
    public static int deathCount;
    public static int bonusA;
    public static int bonusB;
    static int[][] rectTable;
    private static boolean skipIntro;
    public static boolean bloodEnabled;
    public static boolean sequenceDone;
    static int levelBonus;
    public static boolean hideMenu;
    private static boolean autoScroll;
    public static boolean menuOpen;
    private static int textTimer;
    private static boolean timerHeld;
    private static int lastLevel;
    private static int cachedHeight = -6;
    private static GameEngine popup;
    private static int healthClipX;
    private static int counterX;
    private static int counterY;
    public static boolean exitRequested2;
    public static int toastTimer;
    public static String toastText;
    public static boolean hasBanner;
    public static String bannerText;
    public static int flashTimer;

    private void drawGame() {
        int width = screenWidth;
        int height = screenHeight;
        setClip(graphics, 0, 0, width, height);
        GameEngine.redraw(0);

        if (GameEngine.player.state == 458752) {
            // The overlay value goes into the alpha byte of the ARGB colour. Starting from 0, it
            // steps 85, 170, 255, so scene 32 is requested on the third frame.
            int rgb2 = overlayAlpha << 24;
            fillGradient(0, 0, Screen.screenWidth, Screen.screenHeight, rgb2, rgb2, 16);
            int i = overlayAlpha + 85;
            overlayAlpha = i;
            if (i >= 255) {
                overlayAlpha = 255;
                switchState(32);
            }
        }

        // The popup is drawn for a single frame and is always cleared after rendering. It has to
        // be set again every frame to stay visible.
        GameEngine shownPopup = popup;
        if (shownPopup != null) {
            if (shownPopup.hasFlag(32) || shownPopup.hasFlag(4096)) {
                popup = null;
            }
            shownPopup.render(14, -1, -1);
            popup = null;
        }
        // The font palette is saved so that every palette change below can be undone.
        int originalColor = sprites2[77].getPalette();
        // The HUD is hidden during a banner, a fade, or a frame with exitRequested2 set. That flag
        // is cleared below, so it hides the HUD for one frame only.
        if (!hasBanner && fadeTimer <= 0 && !exitRequested2) {
            int offsetY = 0;
            int offsetX = 0;
            // Shake the HUD while the screen shake is running
            if (GameEngine.shakeTimer > 0 && screenId == 27 && !inGame) {
                offsetY = getOffset(-3, 4);
                offsetX = getOffset(-3, 4);
            }

            currentSprite.paint();
            // While shaking, odd shakeTimer values swap in frame 108, which makes the HUD blink.
            if (GameEngine.shakeTimer <= 0 || (GameEngine.shakeTimer & 1) == 0 || screenId != 27 || inGame) {
                sprites2[23].drawFrame(graphics, 109, offsetX, offsetY, 0, 0, 0);
                if (levelIndex != 3 && levelIndex != 7) {
                    sprites2[22].drawFrame(graphics, 3, offsetX, offsetY, 0, 0, 0);
                } else {
                    sprites2[22].drawFrame(graphics, 2, offsetX, offsetY, 0, 0, 0);
                }
            } else {
                sprites2[23].drawFrame(graphics, 108, offsetX, offsetY, 0, 0, 0);
            }
            // Health is counted in units of 64, and each drawn bar segment covers two units. A max
            // health of 640 is 10 units, which is 5 segments, so 4 is passed.
            sprites2[23].drawAnimationFrame(graphics, 49, (GameEngine.player.getMaxHealth() / 64 >> 1) - 1, offsetX, offsetY, 0, 0, 0);
            int healthUnits = GameEngine.player.hitPoints / 64;
            if (healthUnits > 0) {
                if ((healthUnits & 1) == 0) {
                    sprites2[23].drawAnimationFrame(graphics, 21, (healthUnits >> 1) - 1, offsetX, offsetY, 0, 0, 0);
                } else {
                    // An odd unit count clips the last bar segment to half its width
                    int clipX = healthClipX + offsetX;
                    // Segments are 11 px apart. The clip keeps half of the extra segment drawn
                    // below. For 5 units the width is 2 * 11 + 6 = 28, plus the shake offset.
                    int clipWidth = healthUnits / 2 * 11 + 5 + 1 + offsetX;
                    int clipHeight = Screen.screenHeight;
                    setClip(graphics, clipX, 0, clipWidth, clipHeight);
                    sprites2[23].drawAnimationFrame(graphics, 21, healthUnits >> 1, offsetX, offsetY, 0, 0, 0);
                    // The full view clip is restored so that later HUD drawing is not cut off.
                    setClip(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                }
            }

            sprites2[77].setPalette(5);
            sprites2[77].drawNumber(graphics, GameEngine.player.stats[1], 10, 0, counterX, counterY, 0, true);
            sprites2[77].setPalette(originalColor);
            if ((GameEngine.hudFlags & 2048) != 0 && GameEngine.player.isReady() && GameEngine.player.stats[6] > 0 && hasUnlockedLevel()) {
                if (screenId != 28) {
                    GameEngine.drawEffect(23, 31, GameEngine.cameraX + 270, GameEngine.cameraY + 180, 0, -1);
                }
                if ((GameEngine.hudFlags & 4096) == 0) {
                    GameEngine.drawEffect(20, 135, GameEngine.player.x, GameEngine.player.y - 110, 0, -1);
                }
                sprites2[77].setPalette(2);
                sprites2[77].drawNumber(graphics, GameEngine.player.stats[6], 10, 0, Screen.screenWidth - 40, Screen.screenHeight - 40, 0, true);
                sprites2[77].setPalette(originalColor);
            }

            GameEngine.player.render(14, -1, -1);
            // The remaining count, 2 - deathCount, is drawn at the four diagonal 1-px offsets
            // around (59, 41) in palette 2. It is then drawn at the centre in the original
            // palette, which gives an outlined number.
            if (ac3Channel == 2) {
                sprites2[77].setPalette(2);
                sprites2[77].drawString(graphics, "X", 44, 41, 0);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 60, 42, 0, true);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 60, 40, 0, true);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 58, 42, 0, true);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 58, 40, 0, true);
                sprites2[77].setPalette(originalColor);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 59, 41, 0, true);
            }
        }
        if (colOffsets[levelIndex] == 2) {
            int timeRemaining = GameEngine.player.stats[7];
            if (timeRemaining > 0 && timeRemaining != 999) {
                if (timeRemaining < 150) {
                    Font timerFont = sprites2[23];
                    timerFont.drawModule(graphics, timerFont.getFrameModule(5, animTick % sprites2[23].getFrameCount(5)), 12, 142, 0, animOffset);
                } else {
                    Font timerFont2 = sprites2[23];
                    timerFont2.drawModule(graphics, timerFont2.getFrameModule(3, 0), 12, 142, 0, animOffset);
                }
                // The gauge y follows the remaining value. 600 gives 52, 300 gives 97 and 0 gives
                // 142. Below 150 the icon animates, and 999 hides the timer.
                sprites2[23].drawModule(graphics, sprites2[23].getFrameModule(4, 0), 7, (600 - timeRemaining) * 90 / 600 + 52, 0, animOffset);
            }
            if (GameEngine.player.stats[25] > 0) {
                GameEngine.drawEffect(23, 46, GameEngine.cameraX, GameEngine.cameraY, 0, -1);
            }
        }
        exitRequested2 = false;
        if (menuOpen) {
            drawLevelList();
        }
        if (toastTimer > 0 && toastText != null && GameEngine.player.actionId != 13) {
            try {
                sprites2[77].prepareText(toastText, null);
                // The slide distance is the text width plus 10.
                int lineHeight = Font.lastTextWidth + 10;
                int headerY = 260;
                // The toast slides in, stays, then slides out
                if (toastTimer >= 3300) {
                    // toastTimer counts down by frameDelta. From 3600 to 3300 the text slides in
                    // from x = -distance to 0. It stays still down to 300, then slides back out
                    // while the background drops.
                    fillGradient(0, headerY, Screen.screenWidth, Screen.gapSize, 0, -16777216, 32);
                    int toastX = -((toastTimer - 3300) * lineHeight / 300);
                    sprites2[77].drawString(graphics, toastText, toastX + 20, 280, 0);
                    graphics.setColor(16777215);
                    int lineWidth = Font.lastTextWidth + 20 + 10;
                    fillRect(graphics, toastX, 295, lineWidth, 2);
                } else if (toastTimer >= 300) {
                    fillGradient(0, headerY, Screen.screenWidth, Screen.gapSize, 0, -16777216, 32);
                    sprites2[77].drawString(graphics, toastText, 20, 280, 0);
                    graphics.setColor(16777215);
                    int lineWidth2 = Font.lastTextWidth + 20 + 10;
                    fillRect(graphics, 0, 295, lineWidth2, 2);
                } else {
                    fillGradient(0, Screen.gapSize * (300 - toastTimer) / 300 + headerY, Screen.screenWidth, Screen.gapSize, 0, -16777216, 32);
                    // For example, at toastTimer 150 the text sits half the distance off screen.
                    int toastX2 = -lineHeight * (300 - toastTimer) / 300;
                    sprites2[77].drawString(graphics, toastText, toastX2 + 20, 280, 0);
                    graphics.setColor(16777215);
                    int lineWidth3 = Font.lastTextWidth + 20 + 10;
                    fillRect(graphics, toastX2, 295, lineWidth3, 2);
                }
                toastTimer -= frameDelta;
            } catch (Exception e) {
            }
        }

        // The banner is cleared before it is drawn, so it shows for one frame unless it is set
        // again. The text wraps at 220 px.
        if (hasBanner) {
            hasBanner = false;
            try {
                Font font2 = sprites2[77];
                short[] param = font2.wrapText(bannerText, 220, true);
                fillGradient(0, 0, Screen.screenWidth, 110, -16777216, 0, 32);
                font2.drawString(graphics, bannerText, param, 10, 10, 0, 999, 20, -1);
            } catch (Exception e2) {
            }
        }
        if (fadeTimer > 0) {
            // letterboxHeight moves toward fadeTimer by at most 20 per frame, and a gap under 20
            // snaps to the target. Going from 0 to 100 takes 5 frames.
            if (fadeTimer != letterboxHeight) {
                int diff = fadeTimer - letterboxHeight;
                if (diff <= -20 || diff >= 20) {
                    letterboxHeight += diff > 0 ? 20 : -20;
                } else {
                    letterboxHeight = fadeTimer;
                }
            }
            int width2 = Screen.screenWidth;
            int height2 = Screen.screenHeight;
            setClip(graphics, 0, 0, width2, height2);
            if (letterboxHeight > 0) {
                graphics.setColor(0);
                int barWidth = Screen.screenWidth;
                int offset = letterboxHeight;
                // Black bars of height letterboxHeight cover the top and bottom. An edge line is
                // added only while the bars are no taller than half the view.
                fillRect(graphics, 0, 0, barWidth, offset);
                fillRect(graphics, 0, Screen.screenHeight - letterboxHeight, Screen.screenWidth, letterboxHeight);
                if (letterboxHeight <= (Screen.screenHeight >> 1)) {
                    graphics.setColor(9221549);
                    fillRect(graphics, 0, letterboxHeight, Screen.screenWidth, 1);
                    fillRect(graphics, 0, Screen.screenHeight - letterboxHeight, Screen.screenWidth, 1);
                }
            }
        }

        if (StateTable.dragActive) {
            int pressed = StateTable.getHoverKey();
            if (!menuOpen) {
                if (pressed != -1) {
                    // The pressed frame number is offset by 49. -1 means nothing is pressed, and
                    // frame 4 is shown instead.
                    sprites[7].drawFrame(graphics, pressed - 49, 60, StateTable.menuBaseY, 0, 0, 0);
                } else {
                    sprites[7].drawFrame(graphics, 4, 60, StateTable.menuBaseY, 0, 0, 0);
                }
            }
            if (screenId == 27 && (levelIndex == 2 || levelIndex == 6)) {
                hud.bindKeys(5, 13);
            } else {
                hud.bindKeys(5, 9);
                hud.bindKeys(14, 15);
            }
            hud.draw(graphics, 14);
            hud.draw(graphics, 5);
        }

        hud.draw(graphics, 0);
        // flashColor acts as a moving counter: it advances 7 per frame until it reaches the view
        // width. Then it takes the value checked above, which stops this block.
        if (flashColor != -86065491 && flashTimer > 0) {
            // The label is hidden on ticks divisible by 5, which makes it flicker.
            if (animTick2 % 5 != 0) {
                int test = sprites2[77].getPalette();
                sprites2[77].setPalette(4);
                sprites2[77].drawString(graphics, getLabel(94), Screen.centerX, 60, 17);
                sprites2[77].setPalette(test);
            }
            int test2 = flashColor + 7;
            flashColor = test2;
            if (test2 >= Screen.screenWidth) {
                flashColor = -86065491;
            }
            flashTimer -= frameDelta;
        }
        // The list keeps drawing until currentIndex reaches goalProgress.
        if ((autoScroll || screenId == 28) && currentIndex != goalProgress) {
            drawLevelList();
        }
    }

    /**
     * screen selects the phase: 0 sets up, 1 handles input, 2 draws. The other menu screens follow
     * the same pattern.
     */
    private static void runMenuScreen(int screen) {

        if (screen == 0) {
            setMode(2, -1, false);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;

            selectedIndex2 = 0;
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(35, -1);

            actorSlots2[1] = new Actor(sprites[1], 0, 0);

            actorSlots2[1].setAnimation(36, -1);
        }

        if (screen == 1) {
            // Once pendingAction is 4, input is ignored and cursorX is reset, so a confirmed
            // choice is not processed twice.
            int key = findNegativeIndex();
            if (pendingAction == 4) {
                key = -1;
                cursorX = 0;
            }

            // Keys 3/10 move back and keys 4/12 move forward, both wrapping around the page count.
            if (key == 3 || key == 10) {
                queueEvent(23);
                selectedIndex2--;
                if (selectedIndex2 < 0) {
                    selectedIndex2 = scrollOffset2 - 1;
                }
            } else if (key == 4 || key == 12) {
                queueEvent(23);
                selectedIndex2++;
                if (selectedIndex2 > scrollOffset2 - 1) {
                    selectedIndex2 = 0;
                }
            } else if (key == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 6;
            }

            updateScene(true);
            needsRedraw = true;
        }

        if (screen == 2 && (needsRedraw || hasOverlay)) {
            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
            applySetting(24);
            drawLayoutFrame(selectedIndex2 + 25, 24, tileMap[24][5], 0, 0);

            drawLayoutFrame(120, 24, tileMap[24][8], 0, 0);
            drawLayoutFrame(101, 24, tileMap[24][9], 0, 0);
            drawLayoutFrame(82, 24, tileMap[24][10], 0, 0);

            short scoreX = tileMap[24][9][2];
            short rankX = tileMap[24][10][2];
            short scoreWidth = tileMap[24][9][5];
            short scoreHeight = tileMap[24][9][6];
            short rankWidth = tileMap[24][10][5];
            short rankHeight = tileMap[24][10][6];
            short verticalAlign = tileMap[24][11][10];
            short horizontalAlign = tileMap[24][11][9];
            short palette = tileMap[24][11][8];

            // Each page holds 9 records of 3 bytes: a score and a rank
            int pageOffset = selectedIndex2 * 27;
            for (int i = 0; i < 9; i++) {
                drawLayoutFrame(40 + i, 24, tileMap[24][11 + i], 0, 0);
                short rowY = tileMap[24][11 + i][3];
                short highValue = readShort(progressData, pageOffset + (i * 3));
                byte highLevel = progressData[pageOffset + (i * 3) + 2];
                // -1 in either field marks an empty record, which is shown as "-".
                if (highValue == -1 || highLevel == -1) {
                    drawLayoutText("-", scoreX, rowY, scoreWidth, scoreHeight, verticalAlign, horizontalAlign, palette);
                    drawLayoutText("-", rankX, rowY, rankWidth, rankHeight, verticalAlign, horizontalAlign, palette);
                } else {
                    String scoreText = "" + ((int) highValue);
                    if (highValue >= 1000 && getLabel(122) != null) {
                        // The separator label goes after the first digit, so 1234 becomes "1" +
                        // separator + "234".
                        scoreText = scoreText.substring(0, 1) + getLabel(122) + scoreText.substring(1, 4);
                    }
                    drawLayoutText(scoreText, scoreX, rowY, scoreWidth, scoreHeight, verticalAlign, horizontalAlign, palette);
                    // Rank 5 shows "S". Any other rank counts back from 'E': 0 gives E, 1 gives D,
                    // 4 gives A.
                    drawLayoutText(highLevel == 5 ? "S" : "" + ((char) (69 - ((int) highLevel))), rankX, rowY, rankWidth, rankHeight, verticalAlign, horizontalAlign, palette);
                }
            }
            hud.draw(graphics, 4);
            hud.draw(graphics, 6);
            // Leaving needsRedraw set makes this page redraw every frame.
            needsRedraw = true;
        }
    }

    // Starts the pending level event: the script with that id.
    private static void startEvent(int id) {
        showMessage(findLevelIndex(id), false, false, true);
    }

    // Leaving the in-game dialogue lets the world run again.
    private static void stopAnimation() {
        paused = false;
    }

    private void updateFrame() {
        GameEngine.beginFrame();
        // Key sequences are checked every frame, before the world updates.
        checkCheatCode();
        GameEngine.frameCount++;
        if (hasActiveLevels()) {
            updateScripts();
        } else if (!paused && lastLevel > 0) {
            paused = true;
            startEvent(lastLevel);
            if (pendingAction2 >= 0) {
                showMessage(pendingAction2, false, false, true);
                pendingAction2 = -1;
            }
        }
        // quitRequested forces the pause and stops time every frame while it is set.
        if (quitRequested) {
            paused = true;
            GameEngine.setTimeScale(0);
        }
        if (!paused) {
            GameEngine.updateWorld();
            currentSprite.update(frameDelta);
        } else {
            GameEngine.setTimeScale(0);
            GameEngine.updatePaused();
        }
        // skipScripts drains every pending event within this frame, then clears itself.
        if (skipScripts) {
            while (hasActiveLevels() && skipScripts) {
                updateScripts();
            }
            skipScripts = false;
        }
    }

    private static void runOptionsScreen(int screen) {
        if (screen == 0) {
            setMode(2, -1, false);
            menuState = 1;
            actionStep = 0;
            optionIndex = 0;
            needsRedraw = true;
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(35, -1);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);

            actorSlots2[1].setAnimation(36, -1);
        }
        if (screen == 1) {
            int key = findNegativeIndex();
            if (pendingAction == 4) {
                cursorX = 0;
                key = -1;
            }
            if (key == 4 || key == 12) {
                queueEvent(23);
                optionIndex++;
                if (optionIndex > slotCount2 - 1) {
                    optionIndex = 0;
                }
            } else if (key == 3 || key == 10) {
                queueEvent(23);
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = slotCount2 - 1;
                }
            } else if (key == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 17;
            }
            updateScene(true);
            needsRedraw = true;
        }
        if (screen == 2 && (needsRedraw || hasOverlay)) {
            applySetting(23);
            drawLayoutFrame(57, 23, tileMap[23][6], 0, 0);
            // Option 6 uses frame 119 instead of following the 102 + index run.
            if (optionIndex == 6) {
                drawLayoutFrame(119, 23, tileMap[23][5], 0, 0);
            } else {
                drawLayoutFrame(optionIndex + 102, 23, tileMap[23][5], 0, 0);
            }

            // The number is shown 1-based.
            drawString("" + (optionIndex + 1), tileMap[23][8], 0, 0, -1);

            hud.draw(graphics, 4);
            hud.draw(graphics, 6);
            needsRedraw = true;
        }
    }

    private static void runSlotScreen(int screen) {
        if (screen == 0) {
            setMode(2, -1, false);
            menuState = 1;
            actionStep = 0;
            selectedSlot = 0;
            needsRedraw = true;
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(35, -1);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);

            actorSlots2[1].setAnimation(36, -1);
        }
        if (screen == 1) {
            int key = findNegativeIndex();
            if (pendingAction == 4) {
                cursorX = 0;
                key = -1;
            }
            if (key == 4 || key == 12) {
                queueEvent(23);
                selectedSlot++;
                if (selectedSlot > slotTotal - 1) {
                    selectedSlot = 0;
                }
            } else if (key == 3 || key == 10) {
                queueEvent(23);
                selectedSlot--;
                if (selectedSlot < 0) {
                    selectedSlot = slotTotal - 1;
                }
            } else if (key == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 17;
            }
            updateScene(true);
            needsRedraw = true;
        }
        if (screen == 2 && (needsRedraw || hasOverlay)) {
            applySetting(23);
            drawLayoutFrame(117, 23, tileMap[23][6], 0, 0);
            // Slots 5 and 6 use frames 121 and 125 instead of following the 109 + index run.
            if (selectedSlot == 5) {
                drawLayoutFrame(121, 23, tileMap[23][5], 0, 0);
            } else if (selectedSlot == 6) {
                drawLayoutFrame(125, 23, tileMap[23][5], 0, 0);
            } else {
                drawLayoutFrame(selectedSlot + 109, 23, tileMap[23][5], 0, 0);
            }

            drawString("" + (selectedSlot + 1), tileMap[23][8], 0, 0, -1);

            hud.draw(graphics, 4);
            hud.draw(graphics, 6);
            needsRedraw = true;
        }
    }

    // Matches the pressed key against the cheat key sequences
    private static boolean checkCheatCode() {
        int key = findNegativeIndex();

        // Each sequence keeps its own position. A matching key advances it, and any other key
        // resets it to 0. A key that breaks a sequence is not counted as a fresh start, even if it
        // equals that sequence's first key. No key (-1) keeps the progress.
        if (key == keySeqE[seqPos4]) {
            seqPos4++;
            // Only one sequence can complete per call because each completion returns. A key that
            // completes one sequence is not checked against the later ones.
            if (seqPos4 == keySeqE.length) {
                seqPos4 = 0;
                sequenceDone = true;
                return true;
            }
        } else if (key != -1) {
            seqPos4 = 0;
        }

        if (key == keySeqA[scriptPos]) {
            scriptPos++;
            if (scriptPos == keySeqA.length) {
                scriptPos = 0;
                pendingAction = 2;
                loadScene(getLabel(65));
                skipIntro = !skipIntro;
                return true;
            }
        } else if (key != -1) {
            scriptPos = 0;
        }

        if (key == keySeqB[seqPos2]) {
            seqPos2++;
            if (seqPos2 == keySeqB.length) {
                seqPos2 = 0;
                quitRequested = !quitRequested;
                return true;
            }
        } else if (key != -1) {
            seqPos2 = 0;
        }

        if (key == bankTable[seqPos3]) {
            seqPos3++;
            if (seqPos3 == bankTable.length) {
                seqPos3 = 0;

                if (levelIndex < 8) {
                    for (int i = 0; i < GameEngine.records.length; i++) {
                        GameEngine.records[i] = 0;
                    }
                    saveRecords();
                }

                // This raises the unlocked level for ac3Channel to levelIndex + 1, capped at 8.
                // For example, levelIndex 3 gives 4, and levelIndex 8 stays 8. A value already
                // above levelIndex is left as it is.
                if (ac3Levels[ac3Channel] <= levelIndex) {
                    ac3Levels[ac3Channel] = levelIndex + 1 <= 8 ? levelIndex + 1 : 8;
                }

                ac3Active = true;
                saveProgress(levelIndex < 8 ? levelIndex + 1 : 8);
                activeTable = colorPalette;
                activeCount = 33;
                saveData = null;

                // levelData is read as 8-byte records, leaving out the last 24 bytes. Byte 7 of a
                // record is cleared only when its count is non-zero and the byte is set.
                for (int i = 0; i < levelData.length - 24; i += 8) {
                    int count = read(levelData, i);
                    boolean flagged = levelData[i + 7] != 0;
                    if (count != 0 && flagged) {
                        writeByte(levelData, i + 7, (byte) 0);
                    }
                }
                saveGuild();
                switchState(4);
                return true;
            }
        } else if (key != -1) {
            seqPos3 = 0;
        }

        if (key == keySeqD[seqPos1]) {
            seqPos1++;
            if (seqPos1 == keySeqD.length) {
                seqPos1 = 0;
                bloodEnabled = !bloodEnabled;
                return true;
            }
        } else if (key != -1) {
            seqPos1 = 0;
        }

        return false;
    }

    private static void initActors() {
        Actor actor2;
        actorSlots = null;
        actorSlots = new Actor[5];

        int length = actorSlots.length;
        for (int i = 0; i < length; i++) {
            // Slots 0 to 2 use sprite set 3, and slots 3 and 4 use set 1.
            if (i < 3) {
                actor2 = new Actor(sprites[3], 0, 0);
            } else {
                actor2 = new Actor(sprites[1], 0, 0);
            }
            actorSlots[i] = actor2;
        }
        if (!flipped) {
            actorSlots[0].setAnimation(0, -1);
        } else {
            actorSlots[0].setAnimation(2, -1);
        }
        actorSlots[1].setAnimation(13, -1);
        actorSlots[2].setAnimation(levelRow + 5, -1);
        actorSlots[3].setAnimation(40, -1);
        actorSlots[4].setAnimation(42, -1);

        // These two layout cells in set 8 are overwritten every time the actors are built.
        tileMap[8][24][17] = 3;
        tileMap[8][25][17] = 4;
    }

    private void runGameScreen(int state) {
        if (state == 0) {
            setMode(-1, -2, false);
            // Scene 4 is a fresh start: fonts, counters, the fade and the saved sound index are
            // all reset.
            if (sceneId == 4) {
                sprites[10] = null;

                clearActors();
                int length = trackedActors.length;
                for (int i = 0; i < length; i++) {
                    trackedActors[i] = null;
                }
                trackedCount = 0;
                elapsed = 0;
                comboCount = 0;
                deathCount = 0;
                bonusA = 0;
                bonusB = 0;
                fadeTimer = 0;
                bankIndex = -1;
                pendingFlag = false;
                setMusicTrack(ActorTable.codes[levelIndex], colOffsets[levelIndex] == 2);

                updateStates();
            }
            activeTable = null;
            if (continueSelected) {
                byte[] savedRecords = readFileBytes("AC3_RECORD");
                GameEngine.records = savedRecords;
                boolean canLoop = false;
                // A missing record file, or one whose first short is 0, starts fresh with 64 empty
                // bytes. Otherwise the saved actor data is loaded and the scene loop is run.
                // continueSelected ends false on both paths.
                if (savedRecords == null || readShort(savedRecords, 0) == 0) {
                    GameEngine.records = new byte[64];
                } else {
                    saveData = readFileBytes("AC3_ACTOR");
                    runSceneLoop(true);
                }
                continueSelected = canLoop;
            } else if (sceneId == 4) {
                GameEngine.records = new byte[64];
                saveRecords();
                saveProgress();
            }
            hideMenu = false;
            // bankIndex is taken from the playing sound when leaving for scene 20. Here it resumes
            // that sound once and is then reset. A fresh start (sceneId 4) sets it to -1 first, so
            // nothing resumes.
            if (bankIndex >= 0) {
                playMusicTrack(bankIndex, pendingFlag ? 0 : 1);
                bankIndex = -1;
                pendingFlag = false;
            }
        }
        if (state == 1) {
            // elapsed stops only while levels are active and timerHeld is set.
            if (!hasActiveLevels() || !timerHeld) {
                elapsed += frameDelta;
            }
            updateFrame();
            if (menuOpen) {
                Font messageFont = sprites2[77];
                String pageText = levelNames[currentIndex];
                int heightValue = glyphSizes[currentIndex];
                int linesPerPage = 3;
                // Texts with glyph size 6 show 8 lines per page, and all others show 3.
                if (heightValue == 6) {
                    linesPerPage = 8;
                }
                if (pageText != null) {
                    short[] pageHeightData = messageFont.wrapText(pageText, 220, false);
                    int totalHeight = pageHeightData[0];
                    // wrapText returns the line count in slot 0, then three shorts per line; the
                    // second short of a line is the target for the reveal counter. The target is
                    // the last line on the page, or the last line of the text when the page is the
                    // final one.
                    int targetHeight = totalHeight > choiceCounts[0] + linesPerPage ? pageHeightData[((linesPerPage + choiceCounts[0]) - 1) * 3 + 1] : pageHeightData[(totalHeight - 1) * 3 + 1];
                    // The text is revealed 3 units per frame. Once the page is fully shown, it
                    // waits until textTimer passes 20, which takes 21 frames, before turning the
                    // page.
                    if (choiceIndexes[0] < targetHeight) {
                        choiceIndexes[0] = choiceIndexes[0] + 3;
                    } else if (++textTimer > 20) {
                        // Turn to the next page of the text, or to the next text
                        if (choiceCounts[0] < totalHeight - linesPerPage) {
                            choiceCounts[0] = choiceCounts[0] + linesPerPage;
                            choiceIndexes[0] = 0;
                        } else {
                            choiceIndexes[0] = 0;
                            choiceCounts[0] = 0;
                            currentIndex++;
                        }
                        // The list closes once currentIndex reaches goalProgress. levelNames is
                        // never read past that point.
                        if (currentIndex >= goalProgress) {
                            menuOpen = false;
                        }
                        textTimer = 0;
                    }
                }
            }
            int key = findNegativeIndex();
            // These triggers open scene 20: key 18, an overlay tap while input is unlocked, or
            // cursorX matching idleLimit or cachedHeight. inputLocked blocks repeats until state 4
            // clears it.
            if (!hideMenu && (key == 18 || (hasOverlay && !inputLocked) || cursorX == idleLimit || cursorX == cachedHeight)) {
                inputLocked = true;
                try {
                    if (ac3Bonus && SoundManager.isChannelPlaying(0)) {
                        bankIndex = SoundManager.getCurrentSound(0);
                    }
                } catch (Exception e) {
                }
                queueEvent(24);
                switchState(20);
            }
        }
        if (state == 2) {
            // For the first two frames the view is filled black instead of the game.
            if (GameEngine.frameCount > 2) {
                drawGame();
            } else {
                graphics.setColor(0);
                int width = Screen.screenWidth;
                int height = Screen.screenHeight;
                fillRect(graphics, 0, 0, width, height);
            }
        }
        if (state == 4) {
            inputLocked = false;
        }
        if (state == 5) {
            inputLocked = true;
        }
    }
    private static byte[] mapTiles;
    private static short[] shortBuffer;
    private static boolean actionPending;
    private static boolean canSelect;
    public static boolean featureEnabled;
    private static int bonusCount;
    private static Actor resultPanel;
    private static int exitRequested;
    private static byte[] frameData;
    private static boolean bonusActive;
    private static short[] textWidths;
    private static int[] itemCount;
    private static boolean isVibrationOn;
    public static boolean optionToggled;
    private static int cachedDepth;
    private static boolean firstLaunch;
    private static String currentText;
    private static boolean forceRedraw;
    public static int textScrollY;
    private static int lastIndex;
    static int baseWidth = 320;
    static int baseHeight = 240;
    static int[][] fadeTable;
    private static int commandLimit;
    private static int languageIndex;
    private static String[] helpLabels;
    private static String[] hudLabels;
    private static String[] highTextTable;
    private static int holdCounter;
    private static short[][] frameTable;
    private static int dataOffset;

    // Percentage of the level's collectable goal reached, capped at 100.
    private static int computeCompletionPercent() {
        int collected = 0;
        // levelFlags is read in records of four ints: a positive first int marks the record as
        // collected, and the third holds the item id.
        for (int i = 0; i < levelFlags.length; i += 4) {
            if (levelFlags[i] > 0) {
                collected += computeSlotInfo(levelFlags[i + 2])[0] + 1;
            }
        }
        // Each counted flag adds its item's first info value plus one, and the goal is the first
        // target entry times 5 plus the fourth. With entries 4 and 10 the goal is 30, so 15
        // collected gives 50. Both entries must not be zero, or the division throws
        // ArithmeticException.
        int percent = collected * 100 / (LevelData.levelTable[levelRow][levelCol << 2] * 5 + LevelData.levelTable[levelRow][(levelCol << 2) + 3]);
        return percent > 100 ? 100 : percent;
    }

    private void updateInfoScreen(int cmd) {

        if (cmd == 0) {
            setMode(-1, 4, false);
            needsRedraw = true;
            creditsFont = new Actor(sprites2[53], 0, 0);
            creditsFont.setAnimation(0, 1);
            queueEvent(32);
            currentText = sprites2[77].wrapText(getLabel(152), 168);
        }

        if (cmd == 1) {
            int state = findNegativeIndex();
            boolean confirmed = (state == 18 || state == 5 || state == 11);

            // Animation 0 plays once, 1 loops until a confirm key, and 2 plays once before moving
            // to screen 27.
            if (creditsFont.currentAnim == 0 && creditsFont.isAnimationDone()) {
                creditsFont.setAnimation(1, -1);
            } else if (creditsFont.currentAnim == 1 && confirmed) {
                creditsFont.setAnimation(2, 1);
            } else if (creditsFont.currentAnim == 2 && creditsFont.isAnimationDone()) {
                switchState(27);
            }

            needsRedraw = true;
        }

        if (cmd == 2) {
            GameEngine.updateLayers(0);
            drawGame();

            if (creditsFont != null) {
                creditsFont.paint();
                sprites2[23].drawAnimationFrame(graphics, creditsFont.currentAnim + 39, creditsFont.animFrame, 0, 66, 0, 0, 0);
                creditsFont.update(frameDelta);

                if (creditsFont.currentAnim == 1) {
                    // blink the prompt
                    if ((System.currentTimeMillis() & 0x200L) != 0) {
                        // The palette is saved and restored, so later text in font 77 keeps its
                        // own colours.
                        int save = sprites2[77].getPalette();
                        sprites2[77].setPalette(4);
                        sprites2[77].drawString(graphics, getLabel(83), Screen.screenWidth >> 1, 150, 1);
                        sprites2[77].setPalette(save);
                    }
                    short[] lines = sprites2[77].wrapText(getLabel(152), 161, true);
                    sprites2[77].drawString(graphics, getLabel(152), lines, 184, 80, 0, 3, 17, -1);
                }
            }
        }

        if (cmd == 3) {
            creditsFont = null;
        }

    }

    private static void updateCreditsScreen(int action) {

        if (action == 0) {
            setMode(-1, 5, false);
            textScrollY = baseHeight - 32;
            exitRequested = 0;
            // the level that leads here freed the menu sprites: the credits' image is loaded again
            if (sprites[5] == null) {
                loadTextSet("/9");
                sprites[5] = createSimpleSprite(5, 1, true, true);
                finishLoad();
            }
        }

        if (action == 1) {
            int x;

            // Key 18 skips straight to the next stage, or leaves from the last one.
            if (findNegativeIndex() == 18) {
                if (exitRequested == 0) {
                    currentText = getLabel(156);
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    textScrollY = baseHeight - 32;
                    exitRequested = 1;
                    queueEvent(24);
                } else if (exitRequested == 1) {
                    // The version shown is the descriptor's MIDlet-Version property, put into
                    // label 74.
                    currentText = formatString(currentText = getLabel(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    textScrollY = baseHeight - 32;
                    exitRequested = 2;
                    queueEvent(24);
                } else {
                    switchState(33);
                    queueEvent(24);
                }
            }

            // Holding key 11 or 5 doubles the scroll speed from 2 to 4 pixels per frame.
            if (isKeyDown(11) || isKeyDown(5)) {
                x = 4;
            } else {
                x = 2;
            }

            // Credits run in three stages. Stage 0 ends at y 60, stage 1 at -260, stage 2 once the
            // text has scrolled 23 pixels per wrapped line. Each stage restarts at baseHeight -
            // 32.
            if ((exitRequested == 1 && textScrollY <= -260) || (exitRequested == 0 && textScrollY <= 60) || (exitRequested == 2 && textScrollY <= -23 * textWidths[0])) {
                if (exitRequested == 0) {
                    currentText = getLabel(156);
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    textScrollY = baseHeight - 32;
                    exitRequested = 1;
                } else if (exitRequested == 1) {
                    currentText = formatString(currentText = getLabel(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    textScrollY = baseHeight - 32;
                    exitRequested = 2;
                } else {
                    switchState(33);
                }
            } else {
                textScrollY -= x;
            }
        }

        if (action == 2) {
            int maxX = Screen.screenWidth;
            int maxY = Screen.screenHeight;

            setClip(graphics, 0, 0, maxX, maxY);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, baseWidth, baseHeight);

            if (exitRequested == 0) {
                // Below 103 the stage 0 image stays fixed at y 103, and only the counter keeps
                // moving.
                sprites[5].drawFrame(graphics, 0, 97, textScrollY < 103 ? 103 : textScrollY, 0, 0, 0);
            } else {
                int save = sprites2[77].getPalette();
                sprites2[77].setPalette(1);
                sprites2[77].lineSpacing = 10;
                sprites2[77].drawString(graphics, currentText, textWidths, baseWidth >> 1, textScrollY, 0, 999, 17, -1);
                sprites2[77].resetLineSpacing();
                sprites2[77].setPalette(save);
            }

            // The gradients darken the bottom half and the top eighth (30 pixels at 240 high) over
            // the scrolling text.
            fillGradient(0, baseHeight >> 1, baseWidth, baseHeight >> 1, 0xff000000, 0x00000000, 16);
            fillGradient(0, 0, baseWidth, baseHeight >> 3, 0xff000000, 0x00000000, 32);

        }
    }

    private static void drawLevelList() {

        Graphics gr = graphics;
        Font font = sprites2[77];
        String text = levelNames[currentIndex];

        if (text != null) {
            int levelType = glyphSizes[currentIndex];

            if (levelType == 6) {
                setFillColor(-1358954496);
                drawFilled2(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                int frameCount = sprites2[53].getFrameCount(3);
                int frame = animTick2 % frameCount;
                sprites2[53].drawAnimationFrame(graphics, 3, frame, 0, 0, 0, 0, 0);
                sprites2[53].drawAnimationFrame(graphics, 3, frame, 0, 195, 0, 0, 0);
                int overlayFrameCount = sprites2[23].getFrameCount(51);
                int overlayFrame = animTick2 % overlayFrameCount;
                sprites2[23].drawAnimationFrame(graphics, 51, overlayFrame, 0, 0, 0, 0, 0);
                if (screenId == 26) {
                    sprites2[77].drawString(graphics, getLabel(162), 135, 68, 0);
                } else {
                    sprites2[77].drawString(graphics, getLabel(161), 135, 68, 0);
                }
            } else if (currentIndex > 0 && ((levelType < 2 && glyphSizes[currentIndex - 1] >= 2) || (levelType >= 2 && glyphSizes[currentIndex - 1] < 2)) && levelType < 4) {
                // the speaker changed: keep the previous entry on screen as well
                Graphics prevGr = graphics;
                Font prevFont = sprites2[77];
                String prevText = levelNames[currentIndex - 1];
                if (prevText != null) {
                    short[] prevLines = prevFont.wrapText(prevText, 220, false);
                    int prevAnim = glyphCodes[currentIndex - 1];
                    int prevType = glyphSizes[currentIndex - 1];
                    int portraitX;
                    int textX;
                    // Even types put the portrait on the left and the text on its right. Odd types
                    // mirror this.
                    if (prevType % 2 == 0) {
                        portraitX = 45;
                        textX = 92;
                    } else {
                        portraitX = 275;
                        textX = 10;
                    }

                    int portraitY;
                    int textY;
                    int line;
                    if (prevType < 2) {
                        portraitY = 110;
                        sprites2[22].drawFrame(graphics, 1, 0, 45, 0, 0, 0);
                        textY = 50;
                        line = 0;
                    } else {
                        portraitY = 196;
                        sprites2[22].drawFrame(graphics, 1, 0, 130, 0, 0, 0);
                        textY = 110;
                        line = 0;
                    }
                    // skip to the last page of three lines
                    for (; line < prevLines[0] - 3; line += 3) {
                    }
                    prevFont.drawString(prevGr, prevText, prevLines, textX, textY + 30, line, 3, 20, -1);
                    prevFont.resetLineSpacing();
                    prevFont.endText();
                    sprites2[25].drawAnimationFrame(graphics, prevAnim, animTick2 % sprites2[25].getFrameCount(prevAnim), portraitX, portraitY, 0, 0, 0);
                }
            }

            int wrapWidth = 220;
            int linesPerPage;
            if (levelType == 6) {
                wrapWidth = 270;
                linesPerPage = 8;
            } else if (levelType >= 4) {
                wrapWidth = 300;
                linesPerPage = 3;
            } else {
                linesPerPage = 3;
            }

            short[] lines = font.wrapText(text, wrapWidth, false);

            short lineCount = lines[0];
            // lines[0] is the line count, and each line takes three shorts from index 1. The
            // reveal counter stops at the entry kept at k*3+1 for the last visible line k of the
            // page.
            short pageEnd = lineCount > choiceCounts[0] + linesPerPage ? lines[(choiceCounts[0] + linesPerPage - 1) * 3 + 1] : lines[(lineCount - 1) * 3 + 1];
            // The reveal counter grows by one per drawn frame, on screens 24 to 28 only.
            if ((screenId == 28 || screenId == 27 || screenId == 24 || screenId == 25 || screenId == 26) && choiceIndexes[0] < pageEnd) {
                choiceIndexes[0]++;
            }

            int anim = glyphCodes[currentIndex];
            int portraitX;
            int textX;
            if (levelType == 6) {
                portraitX = 0;
                textX = 25;
            } else if (levelType != 4 && levelType != 5) {
                if (levelType % 2 == 0) {
                    portraitX = 45;
                    textX = 92;
                } else {
                    portraitX = 275;
                    textX = 10;
                }
            } else {
                textX = Screen.screenWidth >> 1;
                portraitX = 0;
            }

            int portraitY;
            int textY;
            if (levelType == 6) {
                portraitY = 0;
                textY = 70;
            } else if (levelType >= 2 && levelType != 4) {
                textY = levelType == 5 ? 156 : 110;
                sprites2[22].drawFrame(graphics, 1, 0, 130, 0, 0, 0);
                portraitY = 196;
            } else {
                textY = levelType == 4 ? 80 : 50;
                sprites2[22].drawFrame(graphics, 1, 0, 45, 0, 0, 0);
                portraitY = 110;
            }

            if ((screenId == 28 || screenId == 24 || screenId == 25) && (System.currentTimeMillis() & 0x200L) != 0) {
                if (levelType >= 2 && levelType != 4) {
                    font.drawString(graphics, getLabel(83), Screen.screenWidth >> 1, 217, 1);
                } else {
                    font.drawString(graphics, getLabel(83), Screen.screenWidth >> 1, 217, 1);
                }
            }
            if (levelType >= 4 && levelType != 6) {
                if (levelType == 6) {
                    font.drawString(gr, text, lines, textX, textY - 30, choiceCounts[0], linesPerPage, 20, choiceIndexes[0]);
                } else {
                    font.drawString(gr, text, lines, textX, textY, choiceCounts[0], linesPerPage, 3, choiceIndexes[0]);
                }
            } else {
                font.drawString(gr, text, lines, textX, textY + 30, choiceCounts[0], linesPerPage, 20, choiceIndexes[0]);
            }
            font.resetLineSpacing();
            font.endText();
            // Types 4 to 6 draw no portrait.
            if (levelType < 4) {
                sprites2[25].drawAnimationFrame(graphics, anim, animTick2 % sprites2[25].getFrameCount(anim), portraitX, portraitY, 0, 0, 0);
            }
        }

    }

    private static void advanceLevelCursor() {

        Font font = sprites2[77];
        String text = levelNames[currentIndex];
        int levelType = glyphSizes[currentIndex];
        int wrapWidth = 220;
        int linesPerPage;
        if (levelType == 6) {
            wrapWidth = 270;
            linesPerPage = 8;
        } else if (levelType >= 4) {
            wrapWidth = 300;
            linesPerPage = 3;
        } else {
            linesPerPage = 3;
        }
        short[] lines = font.wrapText(text, wrapWidth, false);
        short lineCount = lines[0];
        int pageLength;
        if (lineCount > choiceCounts[0] + linesPerPage) {
            pageLength = lines[(choiceCounts[0] + linesPerPage - 1) * 3 + 1] - (choiceCounts[0] < linesPerPage ? 0 : lines[(choiceCounts[0] - 1) * 3 + 1]);
        } else if (lineCount <= linesPerPage) {
            pageLength = lines[(lineCount - 1) * 3 + 1];
        } else {
            pageLength = lines[(lineCount - 1) * 3 + 1] - (lineCount % linesPerPage == 0 ? lines[(lineCount - linesPerPage - 1) * 3 + 1] : lines[(lineCount / linesPerPage * linesPerPage - 1) * 3 + 1]);
        }
        // The first press reveals the whole page. The next press turns the page, or on the last
        // page moves to the next entry.
        if (choiceCounts[0] < lineCount - linesPerPage) {
            if (choiceIndexes[0] >= pageLength) {
                choiceCounts[0] = choiceCounts[0] + linesPerPage;
                choiceIndexes[0] = 0;
            } else {
                choiceIndexes[0] = pageLength;
            }
        } else if (choiceIndexes[0] >= pageLength) {
            // This resets the page start and reveal counter, so the next entry opens at its first
            // line, hidden.
            currentIndex++;
            choiceCounts[0] = 0;
            choiceIndexes[0] = 0;
        } else {
            choiceIndexes[0] = pageLength;
        }

    }

    private static void advanceStage() {
        // Level 8 is the last. After it the menu table depends on Graphics2 support (37 entries,
        // else 6). Otherwise the next level index is set before returning to screen 4.
        if (levelIndex == 8) {
            activeTable = colorPalette;
            if (Graphics2.isAvailable()) {
                activeCount = 37;
            } else {
                activeCount = 6;
            }
            saveData = null;
            switchState(4);
        } else {
            activeTable = menuSetC;
            activeCount = 27;

            ++levelIndex;
            saveData = null;
            switchState(4);
        }
    }


    private static void syncLevelFlags() {
        int capacity = levelFlags.length;
        int len = levelData.length;

        for (int i = 0; i < capacity; i += 4) {
            // levelData holds 8-byte records whose first field is an id, and the last 24 bytes are
            // never scanned. Only the first record matching each flag id is written: the flag's
            // third int at offset 5 and 1 at offset 7.
            for (int j = 0; j < (len - 24); j += 8) {
                if (levelFlags[i] == (read(levelData, j))) {
                    writeShort(levelData, j + 5, (short) levelFlags[i + 2]);
                    writeByte(levelData, j + 7, (byte) 1);
                    break;
                }
            }
        }
    }

    private void updateLevelSelect(int count) {
        if (count == 0) {
            setList(3, optionsMenuItems, 5);
            removeListEntry(61, true);
            setMode(2, 0, false);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            initAnimation(13, 3);
        }
        if (count == 3) {
            columnHeights[3] = selectedIndex;
        }
        if (count == 1) {
            updateCursor();
            int state = findNegativeIndex();
            // Once an action is queued, further confirm keys are ignored until the screen changes.
            if (pendingAction == 4) {
                state = -1;
            }
            if (state == 18 || state == 5 || state == 11) {
                queueEvent(24);

                // Only the low 28 bits of the entry identify the item. The top four bits are
                // masked off.
                if ((indexTable[selectedIndex] & 0xfffffff) == 11) {
                    pendingAction = 4;
                    activeCount = 23;
                    actorCursor = 1;
                } else if ((indexTable[selectedIndex] & 0xfffffff) == 12) {
                    pendingAction = 4;
                    activeCount = 23;
                    actorCursor = 4;
                } else if ((indexTable[selectedIndex] & 0xfffffff) == 62) {
                    pendingAction = 4;
                    activeCount = 23;
                    actorCursor = 2;
                }
            } else if (state == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 20;
            }

            updateScene(true);
            GameEngine.updateLayers(0);

            needsRedraw = true;
        }

        if (count == 2) {
            if (needsRedraw || forceRedraw) {
                drawProgress(55);
                needsRedraw = false;
            }
        }
    }

    private static void prepareStartScreen(int cmd) {
        if (cmd == 0) {
            setMode(-1, -1, false);
            menuState = 1;
            actionStep = 0;
        }

        if (cmd == 1) {
            if (actionPending) {
                actionPending = false;
                if (lastKey == 10) {
                    if (choiceMode == 1) {
                        featureEnabled = true;
                        ac3Bonus = true;
                    } else {
                        featureEnabled = false;
                        ac3Bonus = false;
                    }
                }
            }

            featureEnabled = true;
            ac3Bonus = true;
            pendingAction = 1;
            activeCount = 34;
            activeTable = itemTable;
            switchState(4);

            levelIndex = 9;
        }
        if (cmd == 2) {
            drawTile(tileMap[0][0], 0, 0);
        }
        if (cmd == 4) {
            inputLocked = false;
            if (modalDialogOpen && gameMode == 1) {
                choiceMode = 1;
            }
        }
    }

    private void updateSplashScreen(int step) {

        if (step == 0) {
            setMode(-1, -1, false);
            if (firstLaunch) {
                isVibrationOn = true;
                featureEnabled = true;
                ac3Bonus = true;
                saveCommonSettings();
            } else {
                loadCommonSettings();
                isVibrationOn = true;
            }

            menuState = 1;
            actionStep = 0;
            exitRequested = 0;

            loadTextSet("/9");
            // Sprite 9 must be loaded inside the pack open/finish pair. Step 2 draws it during the
            // last fade.
            sprites[9] = createSimpleSprite(9, 1, true, true);
            finishLoad();
        }

        if (step == 1) {
            if (exitRequested == 0) {
                updateFrame();
                fadeAlpha = 255;
            } else if (exitRequested == 1) {
                // At 17 per frame the first fade lasts 15 frames from 255. The second, at 34,
                // lasts 8.
                if ((fadeAlpha -= 17) <= 0) {
                    setMusicTrack(0, true);
                    exitRequested = 2;
                    fadeAlpha = 255;
                }
            } else if (exitRequested == 2 && (fadeAlpha -= 34) <= 0) {
                // Teardown runs only once the second fade ends. The screen switch comes first,
                // then every engine layer and slot is dropped, and the assets are released.
                fadeAlpha = 0;
                switchState(5);
                releaseLevelSprites();
                GameEngine.resetLevel();
                GameEngine.player = null;
                GameEngine.partner = null;
                GameEngine.cameraTarget = null;
                for (int i = 0; i < GameEngine.objectLayers.length; i++) {
                    GameEngine.objectLayers[i] = null;
                }
                for (int i = 0; i < GameEngine.frontLayers.length; i++) {
                    GameEngine.frontLayers[i] = null;
                }
                for (int i = 0; i < GameEngine.backLayers.length; i++) {
                    GameEngine.backLayers[i] = null;
                }
                TileLayer.releaseType(0);
                TileLayer.releaseType(1);
                releaseExtraSprites();
                frameData = null;
                updateActionPending();
                flushSprites();
            }
            setMode(-1, -1, false);
        }

        if (step == 2) {
            int scrX = baseWidth;
            int scrY = baseHeight;
            setClip(graphics, 0, 0, scrX, scrY);
            if (exitRequested == 0) {
                GameEngine.redraw(0);
            } else if (exitRequested == 1) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                enableEffect(13, true);
                fadeTable[13][2] = fadeAlpha;
                GameEngine.player.render(1,-1,-1);
                disableEffect(13, true);
            } else if (exitRequested == 2) {
                sprites[9].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                // White overlay whose alpha follows fadeAlpha, so the splash frame fades in from
                // white.
                int color = (fadeAlpha << 24) | 0xffffff;
                fillGradient(0, 0, Screen.screenWidth, Screen.screenHeight, color, color, 16);
            }
            // While the engine has not passed load stage 2, the frame is covered in black.
            if (GameEngine.frameCount <= 2) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            }
        }
    }

    private static void updateResultScreen(int step) {
        if (step == 0) {
            setMode(-1, 4, false);
            setMusicTrack(7, false);
            activeTable = null;
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            cursorIndex = -1;

            actorSlots2 = new Actor[2];
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(32, -1);

            actorSlots2[1] = new Actor(sprites[1], 0, 0);
            actorSlots2[1].setAnimation(36, -1);
            initActors();
            resetScroll();
            // Each death below six adds 500 points and each one above six takes 500 away, floored
            // at -2500 (eleven or more deaths). Example: 2 deaths, 10 combos, bonusB 3, bonusA 20
            // and 120 s give 2000 + 1000 + 300 + 300 - 120 = 3480.
            int bonus = 6 - deathCount;
            bonus *= 500;
            if (bonus < -2500) {
                bonus = -2500;
            }
            int seconds = elapsed / 1000;
            // The time penalty is one point per second, capped at 1000.
            int penalty = seconds > 1000 ? 1000 : seconds;
            int score = bonus + (100 * comboCount + 100 * bonusB + 15 * bonusA - penalty);

            // The stored score always lies in 1000..9999, so it fits the short written below.
            if (score < 1000) {
                score = 1000;
            } else if (score > 9999) {
                score = 9999;
            }

            bonusCount = 0;

            // Each level owns five thresholds: combos, exact bonusB, bonusA, seconds and deaths.
            // Each criterion met adds one to the rating, up to five.
            int comboTarget = difficultyThresholds[levelIndex * 5];
            int bonusBTarget = difficultyThresholds[levelIndex * 5 + 1];
            int bonusATarget = difficultyThresholds[levelIndex * 5 + 2];
            int secondsTarget = difficultyThresholds[levelIndex * 5 + 3];
            int deathTarget = difficultyThresholds[levelIndex * 5 + 4];

            if (comboCount > comboTarget) {
                ++bonusCount;
            }
            if (bonusB == bonusBTarget) {
                ++bonusCount;
            }
            if (bonusA > bonusATarget) {
                ++bonusCount;
            }
            if ((elapsed / 1000) < secondsTarget) {
                ++bonusCount;
            }
            // Only the exact death target adds a point. Up to 3 deaths away, the rating is capped
            // at 3; up to 6 away, at 2; up to 9 away, at 1; beyond that it is 0. Fewer deaths than
            // the target also fall under the cap of 3.
            if (deathCount == deathTarget) {
                ++bonusCount;
            } else if (deathCount <= deathTarget + 3) {
                if (bonusCount > 3) {
                    bonusCount = 3;
                }
            } else if (deathCount <= deathTarget + 6) {
                if (bonusCount > 2) {
                    bonusCount = 2;
                }
            } else if (deathCount <= deathTarget + 9) {
                if (bonusCount > 1) {
                    bonusCount = 1;
                }
            } else {
                bonusCount = 0;
            }

            resultPanel = new Actor(sprites[1], 0, 0);
            // The panel animation is chosen from this run's rating before the stored best is
            // merged in. The frame drawn at step 2 uses the merged value.
            resultPanel.setAnimation(53 - bonusCount, 1);
            resultPanel.posX = 0;
            resultPanel.posY = 0;

            // keep the best score and rating stored for this level
            short oldPts = readShort(progressData, ac3Channel * 27 + levelIndex * 3);
            byte oldBonus = progressData[ac3Channel * 27 + levelIndex * 3 + 2];
            if (oldPts > score) {
                bonusCount = oldBonus;
                score = oldPts;
            } else if (oldPts == score && oldBonus > bonusCount) {
                bonusCount = oldBonus;
            }
            writeShort(progressData, ac3Channel * 27 + levelIndex * 3, (short) score);
            writeByte(progressData, ac3Channel * 27 + levelIndex * 3 + 2, (byte) bonusCount);
            saveScore();
            saveData = null;
            loadTextSet("/8");
            // Each sprite is created only if an earlier screen has not already loaded it.
            if (sprites2[53] == null) {
                sprites2[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
            }
            if (sprites2[23] == null) {
                sprites2[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
            }
            finishLoad();
        }

        if (step == 3) {
            resultPanel = null;
        }

        if (step == 1) {

            if (actionPending) {
                actionPending = false;
                if (gameMode == 0) {
                    advanceStage();
                    return;
                } else if (choiceMode == 1) {
                    switchState(24);
                    return;
                } else if (choiceMode == 0 || canSelect) {
                    advanceStage();
                    canSelect = false;
                    return;
                }
            }
            int state = findNegativeIndex();
            // Confirm is ignored for the first 700 units of screen time, so a held key cannot skip
            // the result.
            if (elapsedTicks >= 700 && (state == 11 || state == 18 || state == 5)) {
                queueEvent(24);
                // On screen 35 with channel 1 a scene is loaded instead of moving on.
                if (screenId == 35) {
                    if (ac3Channel == 1) {
                        loadScene(getLabel(96));
                        modalDialogOpen = true;
                    } else {
                        advanceStage();
                    }
                } else if (!hasUnlockedLevel()) {
                    advanceStage();
                } else {
                    openMenu(136, 1, false);
                }
            }

            actorSlots2[0].update(frameDelta);
            actorSlots2[1].update(frameDelta);
            boolean changed = updateDialogTimer(frameDelta);
            updateScene(true);

            if (changed) {
                needsRedraw = true;
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }

            needsRedraw = true;
        }

        if (step == 2) {
            int maxX = Screen.screenWidth;
            int maxY = Screen.screenHeight;
            setClip(graphics, 0, 0, maxX, maxY);
            drawFrame(2, 12, 0, 0);
            drawFrame(6, 12, 2, 0);
            drawFrame(13, 12, 8);
            try {
                sprites[1].drawFrame(graphics, bonusCount + 126, 100, 210, 0, 0, 0);
            } catch (Exception e) {
            }
        }

        if (step == 4) {
            inputLocked = false;
            if (modalDialogOpen && gameMode == 1) {
                choiceMode = 1;
            }
        }

    }

    static boolean hasUnlockedLevel() {
        boolean levelunlocked = false;
        // Same 8-byte record layout as syncLevelFlags. Any record whose count field is non-zero is
        // enough.
        for (int i = 0; i < levelData.length - 24; i += 8) {
            if (read(levelData, i) != 0) {
                levelunlocked = true;
                break;
            }
        }
        return levelunlocked;
    }

    /**
     * Returns null when the property is absent or reading it throws.
     */
    private static String getLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception ex) {
        }
        return locale;
    }
  private static short[] glyphWidths;
  private static byte[] spriteRequestFlags;
  private static int dataCursor;
  private static int frameTimer;
  public static int cachedData;
  public static int clockTicks;
  private static short[] text_widths;
  private static byte[][][] levelTiles;
  private static short[] levelIds;
  private static short[] keyTimers;
  private static int[][] levelTileCounts;
  private static int activePointer;
  private static int arrowKeyId;
  static int viewWidth = 320;
  static int viewHeight = 240;
  private static int[] pageCounts;
  private static int[] pageNumbers;
  private static int[] pageLimits;
  public static int frameIndex;
  static int[][] bss_solved;
  private static boolean holdMode;
  private static int currentSlot;
  public static String statusText;

  private void updateIntroStep(int cmd)
  {
    if (cmd == 0)
    {
      setList(-1, this.menuItemsA, 5);
      setMode(2, 0, false);
      this.menuState = 1;
      this.actionStep = 0;
      this.needsRedraw = true;
      initAnimation(21, this.indexTable.length);
      // The preselected entry follows the current flags: both on gives 0, ac3Bonus only gives 2,
      // soundOn only gives 1, neither gives 3.
      if ((this.soundOn) && (this.ac3Bonus))
        this.selectedIndex = 0;
      else if (this.ac3Bonus)
        this.selectedIndex = 2;
      else if (this.soundOn)
        this.selectedIndex = 1;
      else
        this.selectedIndex = 3;
    }
    if (cmd == 1)
    {
      updateCursor();
      int action = findNegativeIndex();
      // While action 4 is pending, input is treated as no key, so one selection cannot fire twice.
      if (this.pendingAction == 4)
        action = -1;
      // Keys 18, 5 and 11 confirm. Key 19, or the cursor reaching the idle limit, backs out.
      if ((action == 18) || (action == 5) || (action == 11))
      {
        // The low 28 bits of a menu entry hold its string id
        if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 163)
        {
          this.soundOn = true;
          this.ac3Bonus = true;
          queueEvent(24);
          saveCommonSettings();
        }
        else if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 164)
        {
          stopChannel(0);
          this.ac3Bonus = false;
          this.soundOn = true;
          saveCommonSettings();
          queueEvent(24);
        }
        else if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 12)
        {
          stopChannel(1);
          stopChannel(2);
          this.ac3Bonus = true;
          // soundOn is true only while event 24 is queued and is cleared before saving, so the
          // stored setting is off.
          this.soundOn = true;
          queueEvent(24);
          this.soundOn = false;
          saveCommonSettings();
        }
        else if ((0xFFFFFFF & this.indexTable[this.selectedIndex]) == 14)
        {
          stopChannel(1);
          stopChannel(2);
          this.soundOn = false;
          stopChannel(0);
          this.ac3Bonus = false;
          saveCommonSettings();
        }

        this.pendingAction = 4;
        this.activeCount = 20;
      }
      else if ((action == 19) || (this.cursorX == this.idleLimit))
      {
        queueEvent(45);
        this.pendingAction = 4;
        this.activeCount = 20;
        this.cursorX = 0;
      }
      updateScene(true);
      GameEngine.resetInput(0);
      this.needsRedraw = true;
    }
    if ((cmd == 2) && ((this.needsRedraw) || (this.forceRedraw)))
    {
      drawProgress(11);
      this.needsRedraw = false;
    }
  }

  private static void loadMapResources()
  {
    TileLayer.setViewport(viewWidth, viewHeight, 20, 20);
    // Levels 2 and 6 load layer 0 through the mode variant. All other levels use the plain loader.
    if ((levelIndex != 2) && (levelIndex != 6))
      TileLayer.loadLayer(0, loadBytes(4), loadBytes(2), null, sprites2[81], false, 16, 0, 0);
    else
      TileLayer.loadLayer(0, loadBytes(4), loadBytes(2), null, sprites2[81], false, 16, 0, 0);
    byte[] mapHeader = loadBytes(7);
    // The map header holds width at byte 0 and height at byte 2, counted in tiles.
    mapWidth = readShort(mapHeader, 0);
    mapHeight = readShort(mapHeader, 2);
    // Tiles are 20 pixels, so a 40-tile-wide map gives 800.
    cachedData = (mapWidth * 20);
    clockTicks = (mapHeight * 20);
    mapTiles = loadBytes(5);
    // Tile value -1 is stored as 0 so later lookups never see a negative index.
    for (int i = 0; i < mapTiles.length; i++)
      if (mapTiles[i] == -1)
        mapTiles[i] = 0;
  }

  private static void updateLanguageMenuStep(int cmd)
  {
    if (cmd == 0)
    {
      setList(4, indexMap, 5);
      setMode(2, 0, false);
      menuState = 1;
      actionStep = 0;
      needsRedraw = true;
      levelIndex = 0;
      resetScroll();
      initAnimation(10, 6);
      selectedIndex = languageIndex;
    }
    // Step 3 stores the highlighted row in level_map[3].
    if (cmd == 3)
      columnHeights[3] = selectedIndex;
    if (cmd == 1)
    {
      updateCursor();
      int action = findNegativeIndex();
      if (pendingAction == 4)
        action = -1;
      if ((action == 18) || (action == 5) || (action == 11))
      {
        queueEvent(24);
        bgmTrack = 47;
        // Ids 174 to 179 give languages 0 to 5; any other id leaves languageIndex unchanged.
        if ((0xFFFFFFF & indexTable[selectedIndex]) == 174)
          languageIndex = 0;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 175)
          languageIndex = 1;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 177)
          languageIndex = 3;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 176)
          languageIndex = 2;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 178)
          languageIndex = 4;
        else if ((0xFFFFFFF & indexTable[selectedIndex]) == 179)
          languageIndex = 5;
        saveCommonSettings();
        // Scene 3 is requested only from scene 2 while ctrl is held. Scene 2 also ignores back.
        if ((firstLaunch) && (sceneId == 2))
          switchState(3);
        // Strings are reloaded only after the new languageIndex is saved.
        String suffix = getLanguageSuffix(languageIndex);
        loadMenuStrings(suffix, 0);
        loadStrings(suffix, 10);
        pendingAction = 4;
        activeCount = 10;
      }
      else if (((action == 19) || (cursorX == idleLimit)) && (sceneId != 2))
      {
        bss_solved = null;
        queueEvent(45);
        pendingAction = 4;
        activeCount = 10;
        cursorX = 0;
      }
      updateScene(true);
      needsRedraw = true;
    }
    if ((cmd == 2) && ((needsRedraw) || (forceRedraw)))
    {
      applySetting(1);
      drawTextCentered(getLabel(173), 1, 1, 0, 0);
      if (!modalDialogOpen)
        drawSoftKeys();
      needsRedraw = false;
    }
  }

  protected static int Pointer_GetNumPointers()
  {
    // The pointer count is fixed at 5.
    return 5;
  }

  protected static void Pointer_SetCurrentPointer(int pointer)
  {
    activePointer = pointer;
  }

  private static String getLanguageSuffix(int languageId)
  {
    String suffix;
    // Any id outside 0 to 5 falls back to "/EN".
    switch (languageId)
    {
    case 0:
      suffix = "/EN";
      break;
    case 1:
      suffix = "/FR";
      break;
    case 2:
      suffix = "/DE";
      break;
    case 3:
      suffix = "/ES";
      break;
    case 4:
      suffix = "/IT";
      break;
    case 5:
      suffix = "/BR";
      break;
    default:
      suffix = "/EN";
      break;
    }
    return suffix;
  }

  public static void requestScriptSkip()
  {
    skipScripts = true;
  }

  private static void resetTables()
  {
    inGame = false;
    nextScript = -1;
    fadeTimer = 0;
    if (keyTimers != null)
      for (int i = 0; i < keyTimers.length; i++)
        keyTimers[i] = -1;
    if (levelIds != null)
    {
      for (int i = 0; i < levelIds.length; i++)
      {
        byte[][] entries = levelTiles[i];
        for (int j = 0; j < entries.length; j++)
        {
          byte[] entry = entries[j];
          int[] counts = levelTileCounts[i];
          // Little-endian count kept in the last two bytes of each entry
          int lowByte = 0xFF & entry[(entry.length - 2)];
          counts[j] = (((entry[(entry.length - 1)] & 0xFF) << 8) + lowByte);
        }
      }
    }

    currentSlot = -1;
    // All 20 slots are cleared by setting fields 0 and 8 to -1, so each slot needs at least 9
    // ints.
    for (int i = 0; i < 20; i++)
    {
      int[] waitEntry = waitEntries[i];
      waitEntry[0] = -1;
      waitEntry[8] = -1;
    }
  }

  private static void updateDialogStep(int cmd)
  {
    if (cmd == 0)
    {
      setMode(-1, -1, false);
      initSlots();
      if (isHelpOpen)
      {
        isHelpOpen = false;
        Graphics2.showPending();
      }
      else
      {
        Graphics2.showText(getLabel(167), languageIndex);
      }
    }
    if (cmd == 1)
    {
      // Inputs are translated to dialog key codes. Unlisted inputs become 0.
      int dialogKey;
      switch (findNegativeIndex())
      {
      case 6:
      case 7:
      case 9:
      case 13:
      case 15:
      case 16:
      case 17:
      default:
        dialogKey = 0;
        break;
      case 1:
        dialogKey = 21;
        break;
      case 2:
        dialogKey = 32;
        break;
      case 3:
        dialogKey = 23;
        break;
      case 4:
        dialogKey = 24;
        break;
      case 18:
        dialogKey = 25;
        break;
      case 19:
        dialogKey = 26;
        break;
      case 5:
        dialogKey = 25;
        break;
      case 8:
        dialogKey = 21;
        break;
      case 10:
        dialogKey = 23;
        break;
      case 11:
        dialogKey = 25;
        break;
      case 12:
        dialogKey = 24;
        break;
      case 14:
        dialogKey = 32;
      }
      if (Graphics2.handleKey(dialogKey))
      {
        switchState(6);
      }
      else
      {
        // Reaching the idle limit leaves the dialog as if it were answered.
        if (cursorX == idleLimit)
          switchState(6);
      }
    }
    if (cmd == 2)
      Graphics2.paint(graphics);
    // Step 4 disables the dialog, and steps 3 and 5 enable it again. Step 3 also restarts music
    // track 0 when ac3Bonus is set.
    if (cmd == 4)
      Graphics2.setEnabled(false);
    if (cmd == 5)
      Graphics2.setEnabled(true);
    if (cmd == 3)
      Graphics2.setEnabled(true);
    if (cmd == 3)
    {
      Graphics2.setEnabled(true);
      if (ac3Bonus)
        setMusicTrack(0, true);
    }
  }

  public static void enableTransition()
  {
    inGame = true;
  }

  private static void updateTextScreenStep(int cmd)
  {
    if (cmd == 0)
    {
      setMode(-1, 1, true);
      currentText = getLabel(124);
      // The text is wrapped 20 pixels narrower than the screen to leave a margin.
      text_widths = sprites2[77].wrapText(currentText, Screen.screenWidth - 20, false);
      needsRedraw = true;
    }
    if ((cmd == 1) && (findNegativeIndex() == 18))
    {
      // If no item is 53, level_map[0] keeps its old value.
      for (int i = 0; i < menuItemsB.length; i++)
        if (menuItemsB[i] == 53)
        {
          columnHeights[0] = i;
          break;
        }
      // Without an unlocked level, the selection steps back one entry.
      if (!hasUnlockedLevel())
        columnHeights[0] -= 1;
      switchState(36);
      queueEvent(24);
    }
    if ((cmd == 2) && ((needsRedraw) || (forceRedraw)))
    {
      if (forceRedraw)
        needsRedraw = true;
      graphics.setColor(0);
      int width = Screen.screenWidth;
      int height = Screen.screenHeight;
      fillRect(graphics, 0, 0, width, height);
      sprites2[77].setPalette(0);
      sprites2[77].drawString(graphics, currentText, text_widths, Screen.centerX, Screen.centerY, 0, -1, 3, -1);
    }
  }

  public static void disableTransition()
  {
    inGame = false;
  }

  public static void closeLevel(int script)
  {
    // Timer states: -2 marks this level as closed, -1 as idle, and 0 or more as still running.
    keyTimers[script] = -2;
    int noneRunning = 1;
    for (int k = 0; k < keyTimers.length; k++)
      if (keyTimers[k] >= 0)
        noneRunning = 0;
    // The fade timer is reset only when no level still has a running timer.
    if (noneRunning != 0)
      fadeTimer = 0;
    clearTimers(script, true);
    while (trackedCount > 0)
      releaseTrack(hintColumns[(trackedCount - 1)]);
    trackedCount = 0;
    // In hold mode the level keeps its -2 mark and its tile counts stay as they are. Otherwise the
    // counts are restored from the trailing bytes of each entry.
    if (!holdMode)
    {
      keyTimers[script] = -1;
      byte[][] entries = levelTiles[script];
      for (int j = 0; j < entries.length; j++)
      {
        byte[] entry = entries[j];
        int[] counts = levelTileCounts[script];
        int lowByte = 0xFF & entry[(entry.length - 2)];
        counts[j] = (((entry[(entry.length - 1)] & 0xFF) << 8) + lowByte);
      }
    }
    setMode(-1, -2, false);
    activeScript = -1;
    GameEngine.setCameraMode(1);
    // Screen 34 also requests an exit and recenters layer 0 on the player.
    if (screenId == 34)
    {
      exitRequested = 1;
      TileLayer.centerOn(0, GameEngine.player.x, GameEngine.player.y);
    }
  }

  public static int findLevelIndex(int scriptId)
  {
    // Returns -1 when the id is absent.
    for (int i = 0; i < levelIds.length; i++)
      if (levelIds[i] == scriptId)
        return i;
    return -1;
  }

  public static boolean hasActiveLevels()
  {
    if (inGame)
    {
      skipScripts = false;
      return true;
    }
    // The drain flag skipScripts is kept only when a level timer is running and the game is not in
    // a transition. Every other return clears it.
    if (keyTimers != null)
      for (int i = 0; i < keyTimers.length; i++)
        if (keyTimers[i] >= 0)
          return true;
    skipScripts = false;
    return false;
  }

    private static int storedValue;
    public static boolean palInverted;
    private static boolean flagEnabled;
    public static boolean skipping;
    /**
     * -1 means no script to chain; -2 blocks chaining requests from opcode 101.
     */
    private static int nextScript;
    public static int activeScript;
    private static int[] sizeTable;
    private static int[] countTable;
    private static int[] orderTable;
    private static int[] stateTable;
    private static int[] timerTable;
    public static int counterValue;
    public static int indexValue;
    public static int offsetValue;
    public static byte[] sharedBytes;
    private static int[] slotTable;
    private static int cachedValue;
    private static int game_id;

    private static void updateScripts() {
        GameEngine.cameraVX = 0;
        GameEngine.cameraVY = 0;
        GameEngine pendingActor = null;
        if (skipRequested && isKeyDown(19)) {
            skipping = true;
            updateStates();
        }
        for (int script = 0; script < levelIds.length; script++) {
            if (keyTimers[script] >= 0) {
                byte[][] tracks = levelTiles[script];
                short frame = keyTimers[script];
                if (!inGame) {
                    // Post-increment: this frame acts on the counter value before the step, so a
                    // script starting at 0 processes frame 0 first. While inGame the
                    // counter holds still.
                    frame = keyTimers[script]++;
                }
                // Stays 1 only if every track has reached its end; a paused script, or any track
                // with records left, clears it. A type 2 track whose actor is not found is skipped
                // and does not hold the script open.
                int finished = 1;
                for (int track = 0; track < tracks.length; track++) {
                    GameEngine actor = null;
                    byte[] data = tracks[track];
                    // The last two bytes of each track hold its restart offset, so a read offset
                    // at or past length - 2 means the track is exhausted. Its bound actor is
                    // released instead of being run.
                    if (levelTileCounts[script][track] >= data.length - 2) {
                        releaseTrack(track);
                    } else {
                        // first byte tells what the track drives: 1 camera, 2 actor by id, 3 actor bound to this track
                        byte target = data[0];
                        resolveActor: switch (target) {
                            case 2:
                                actor = GameEngine.findActor((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                                if (actor == null) {
                                    // Skips the whole track for this frame without advancing its
                                    // offset, so it resumes once the actor can be found.
                                    continue;
                                }
                                break;
                            case 3:
                                {
                                    // The key packs the signed 16-bit id into the upper half, then
                                    // script and track in one byte each. E.g. id 5, script 2,
                                    // track 1 gives 327680 + 512 + 1 = 328193. Script or track
                                    // indexes above 255 would spill into the neighbouring field.
                                    int key = ((short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8)) << 16) + (script << 8) + track;
                                    for (int slot = 0; slot < trackedCount; slot++) {
                                        if (trackedActors[slot] != null && trackedActors[slot].trackKey == key) {
                                            actor = trackedActors[slot];
                                            break resolveActor;
                                        }
                                    }
                                    actor = null;
                                    break;
                                }
                            default:
                                break;
                        }
                        // Each resolved actor is put under script control every frame but entered
                        // in trackedActors only once. hintColumns keeps the track index at the
                        // same slot so releaseTrack can find it. When all count slots are full the
                        // actor stays controlled but untracked.
                        register: {
                            if (actor != null) {
                                actor.setControlled(true);
                                actor.setFlag(65536);
                                for (int slot = 0; slot < trackedCount; slot++) {
                                    if (trackedActors[slot] == actor) {
                                        break register;
                                    }
                                }
                                if (trackedCount < count) {
                                    hintColumns[trackedCount] = track;
                                    trackedActors[trackedCount++] = actor;
                                }
                            }
                        }
                        // A paused script keeps its actors and offsets untouched and counts as
                        // unfinished, so it is never torn down while paused.
                        if (inGame) {
                            finished = 0;
                        } else {
                            int offset = levelTileCounts[script][track];
                            short zoomEnd = -1;
                            // Record layout at the read offset: a 16-bit little-endian key frame,
                            // one command-count byte, then that many commands, each an opcode byte
                            // followed by its arguments.
                            short keyFrame = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                            int countPos = offset + 2;
                            byte commandCount = data[countPos];
                            short zoomTarget = 0;
                            int targetY = 0;
                            int targetX = 0;
                            int pos = countPos + 1;
                            short moveEnd = -1;
                            for (int command = 0; command < commandCount; command++) {
                                int argPos = pos + 1;
                                byte opcode = data[pos];
                                // Opcodes from 100 up are one-shot events. Their argument length
                                // comes from the size table and they fire only on the exact key
                                // frame, yet pos always moves past them so later commands stay
                                // aligned.
                                if (opcode >= 100) {
                                    int argSize = getArgumentSize(opcode);
                                    if (frame == keyFrame) {
                                        switch (opcode) {
                                            case 101:
                                                {
                                                    short scriptId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    // A nextScript of -2 blocks chaining: the request
                                                    // becomes -1 instead of a script index.
                                                    if (nextScript != -2) {
                                                        nextScript = findLevelIndex(scriptId);
                                                        break;
                                                    }
                                                    nextScript = -1;
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    int sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int paramPos = argPos + 2;
                                                    int low = data[paramPos] & 0xff;
                                                    short param = (short) (((data[paramPos + 1] & 0xff) << 8) + low);
                                                    // Raw sound ids above 10 are shifted down by two:
                                                    // raw 13 becomes 11 and plays as a sound, raw 14
                                                    // becomes 12 and plays as music. Negative ids are
                                                    // control codes for channels 0 and 1 and event 41.
                                                    if (sound > 10) {
                                                        sound -= 2;
                                                    }
                                                    if (sound < 0) {
                                                        if (sound == -1) {
                                                            stopChannel(0);
                                                            break;
                                                        }
                                                        if (sound == -2) {
                                                            stopChannel(1);
                                                            break;
                                                        }
                                                        if (sound == -3) {
                                                            queueEvent(41);
                                                        }
                                                        break;
                                                    }
                                                    if (sound > 11) {
                                                        // Music changes are suppressed while skipping; plain
                                                        // sound effects still play.
                                                        if (!skipping) {
                                                            playEffect(sound);
                                                        }
                                                        break;
                                                    }
                                                    playMusicTrack(sound, param);
                                                    break;
                                                }
                                            case 103:
                                                initSlots();
                                                break;
                                            case 104:
                                                {
                                                    short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int secondPos = argPos + 2;
                                                    short second = (short) ((data[secondPos] & 0xff) + ((data[secondPos + 1] & 0xff) << 8));
                                                    int flagPos = secondPos + 2;
                                                    if (!skipping) {
                                                        // The event state flag is true when the fifth
                                                        // argument byte is 0.
                                                        GameEngine.setEventState(first, second, (data[flagPos] & 0xff) == 0);
                                                    }
                                                    break;
                                                }
                                            case 105:
                                                {
                                                    short mode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    palInverted = false;
                                                    // Only mode 2 inverts the palette; every other mode
                                                    // resets it to normal.
                                                    if (mode != 1 && mode == 2) {
                                                        palInverted = true;
                                                    }
                                                    int firstPos = argPos + 2;
                                                    short first = (short) ((data[firstPos] & 0xff) + ((data[firstPos + 1] & 0xff) << 8));
                                                    int lastPos = firstPos + 2;
                                                    int low = data[lastPos] & 0xff;
                                                    short last = (short) (((data[lastPos + 1] & 0xff) << 8) + low);
                                                    // Text loads only when not skipping, and the scene
                                                    // is requested only if loadTextRange reports
                                                    // success.
                                                    if (!skipping && loadChoicesFromTable(0, levelIndex + 1, first, last)) {
                                                        switchState(28);
                                                    }
                                                    break;
                                                }
                                            case 106:
                                                {
                                                    short arg1 = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int arg2Pos = argPos + 2;
                                                    short arg2 = (short) ((data[arg2Pos] & 0xff) + ((data[arg2Pos + 1] & 0xff) << 8));
                                                    int arg3Pos = arg2Pos + 2;
                                                    short arg3 = (short) ((data[arg3Pos] & 0xff) + ((data[arg3Pos + 1] & 0xff) << 8));
                                                    int arg4Pos = arg3Pos + 2;
                                                    int low = data[arg4Pos] & 0xff;
                                                    // Relies on the track having resolved an actor, that
                                                    // is, a type 2 or 3 track.
                                                    actor.startPath(arg1, arg2, arg3, (short) (((data[arg4Pos + 1] & 0xff) << 8) + low), actor);
                                                    break;
                                                }
                                            case 107:
                                                {
                                                    // queue a wait entry checked by updateDialogWaits
                                                    short waitScriptId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int typePos = argPos + 2;
                                                    short waitType = (short) ((data[typePos] & 0xff) + ((data[typePos + 1] & 0xff) << 8));
                                                    int keyPos = typePos + 2;
                                                    int keyIndex = (data[keyPos] & 0xff) + ((data[keyPos + 1] & 0xff) << 8)
                                                            + ((data[keyPos + 2] & 0xff) << 16)
                                                            + ((data[keyPos + 3] & 0xff) << 24);
                                                    int durationPos = keyPos + 4;
                                                    short duration = (short) ((data[durationPos] & 0xff) + ((data[durationPos + 1] & 0xff) << 8));
                                                    int modePos = durationPos + 2;
                                                    int promptMode = (data[modePos] & 0xff) + ((data[modePos + 1] & 0xff) << 8)
                                                            + ((data[modePos + 2] & 0xff) << 16)
                                                            + ((data[modePos + 3] & 0xff) << 24);
                                                    int offsetXPos = modePos + 4;
                                                    int promptOffsetX = (data[offsetXPos] & 0xff) + ((data[offsetXPos + 1] & 0xff) << 8)
                                                            + ((data[offsetXPos + 2] & 0xff) << 16)
                                                            + ((data[offsetXPos + 3] & 0xff) << 24);
                                                    int offsetYPos = offsetXPos + 4;
                                                    int lowBytes = (data[offsetYPos] & 0xff) + ((data[offsetYPos + 1] & 0xff) << 8)
                                                            + ((data[offsetYPos + 2] & 0xff) << 16);
                                                    int promptOffsetY = ((data[offsetYPos + 3] & 0xff) << 24) + lowBytes;
                                                    // Takes the first free slot of the 20, free meaning
                                                    // field 0 is -1; with no slot free the wait is
                                                    // dropped. Fields: 0 script to chain, 1 wait type, 2
                                                    // key index, 3 duration, 4 prompt mode, 5 and 6
                                                    // prompt offsets, 7 start frame, 8 owning script.
                                                    for (int entry = 0; entry < 20; entry++) {
                                                        if (waitEntries[entry][0] == -1) {
                                                            waitEntries[entry][0] = waitScriptId;
                                                            waitEntries[entry][1] = waitType;
                                                            waitEntries[entry][2] = keyIndex;
                                                            waitEntries[entry][3] = duration;
                                                            waitEntries[entry][4] = promptMode;
                                                            waitEntries[entry][5] = promptOffsetX;
                                                            waitEntries[entry][6] = promptOffsetY;
                                                            waitEntries[entry][7] = GameEngine.frameCount;
                                                            waitEntries[entry][8] = script;
                                                            // A duration of -1 never times out; its owning
                                                            // script is kept in game_id.
                                                            if (duration == -1) {
                                                                game_id = script;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 110:
                                                {
                                                    short targetId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int param1Pos = argPos + 2;
                                                    short param1 = (short) ((data[param1Pos] & 0xff) + ((data[param1Pos + 1] & 0xff) << 8));
                                                    int param2Pos = param1Pos + 2;
                                                    short param2 = (short) ((data[param2Pos] & 0xff) + ((data[param2Pos + 1] & 0xff) << 8));
                                                    int param3Pos = param2Pos + 2;
                                                    short param3 = (short) ((data[param3Pos] & 0xff) + ((data[param3Pos + 1] & 0xff) << 8));
                                                    int param4 = data[param3Pos + 2] & 0xff;
                                                    GameEngine spawned = GameEngine.spawn(-8, GameEngine.cameraX, GameEngine.cameraY);
                                                    // The spawned actor's params are widened to ten
                                                    // entries, keeping the existing ones and putting the
                                                    // four arguments in 6 to 9. arraycopy throws if the
                                                    // spawned params hold more than ten.
                                                    int[] params = new int[10];
                                                    System.arraycopy(spawned.params, 0, params, 0, spawned.params.length);
                                                    params[6] = param1;
                                                    params[7] = param2;
                                                    params[8] = param3;
                                                    params[9] = param4;
                                                    spawned.params = params;
                                                    spawned.targets = new GameEngine[1];
                                                    spawned.targets[0] = GameEngine.findActor(targetId);
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short removeId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    GameEngine removed;
                                                    // Ids of zero or below are ignored rather than
                                                    // looked up.
                                                    if (removeId > 0) {
                                                        removed = GameEngine.findActor(removeId);
                                                    } else {
                                                        removed = null;
                                                    }
                                                    if (removed != null) {
                                                        removed.destroy();
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    pos = argPos + argSize;
                                } else {
                                    switch (opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            {
                                                short argX = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                int yPos = argPos + 2;
                                                short argY = (short) ((data[yPos] & 0xff) + ((data[yPos + 1] & 0xff) << 8));
                                                pos = yPos + 2;
                                                // The position target is taken only up to and
                                                // including the key frame; after that the record is
                                                // left behind.
                                                if (frame <= keyFrame) {
                                                    if (opcode == 21) {
                                                        // For opcode 21 a negative coordinate keeps the
                                                        // actor's current value on that axis.
                                                        if (argX < 0) {
                                                            targetX = actor.x;
                                                        } else {
                                                            targetX = argX;
                                                        }
                                                        if (argY < 0) {
                                                            targetY = actor.y;
                                                        } else {
                                                            targetY = argY;
                                                        }
                                                    } else {
                                                        targetY = argY;
                                                        targetX = argX;
                                                    }
                                                    if (opcode == 12) {
                                                        // Opcode 12 coordinates are shifted by the screen
                                                        // offset before use.
                                                        targetX -= Screen.halfDoubleWidth;
                                                        targetY -= Screen.halfDoubleHeight;
                                                    }
                                                    if (opcode == 11 || opcode == 12) {
                                                        if (frame == keyFrame) {
                                                            GameEngine.clearCameraTarget();
                                                        }
                                                        // Camera moves are clamped so the view stays inside
                                                        // the map: x within 0 to mapWidth - VIEW_WIDTH, y
                                                        // within 0 to clockTicks - VIEW_HEIGHT.
                                                        if (targetX < 0) {
                                                            targetX = 0;
                                                        } else if (targetX > cachedData - Screen.screenWidth) {
                                                            targetX = cachedData - Screen.screenWidth;
                                                        }
                                                        if (targetY < 0) {
                                                            targetY = 0;
                                                        } else if (targetY > clockTicks - Screen.screenHeight) {
                                                            targetY = clockTicks - Screen.screenHeight;
                                                        }
                                                    }
                                                    moveEnd = keyFrame;
                                                }
                                                // On a type 3 track, a record at key frame 0 places
                                                // the actor at once on the first frame instead of
                                                // moving it.
                                                if (target == 3 && frame == 0 && keyFrame == 0) {
                                                    actor.setPosition(argX, argY);
                                                    actor.syncPosition();
                                                }
                                                break;
                                            }
                                        case 22:
                                        case 32:
                                        case 42:
                                            if (keyFrame <= frame) {
                                                int animation = data[argPos];
                                                if (opcode == 22) {
                                                    animation = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                }
                                                // One-byte animation ids are read signed, so adding
                                                // 256 maps e.g. -56 back to 200.
                                                if (animation < 0) {
                                                    animation += 256;
                                                }
                                                actor.setAnim(animation);
                                            }
                                            if (opcode == 22) {
                                                pos = argPos + 2;
                                                break;
                                            }
                                            pos = argPos + 1;
                                            break;
                                        case 23:
                                        case 43:
                                            // Flags for 23/43 and 24/44 are a 32-bit little-endian
                                            // mask. The offset advances once the key frame is
                                            // reached, so each mask is applied once.
                                            if (keyFrame <= frame) {
                                                actor.setFlag((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)
                                                        + ((data[argPos + 2] & 0xff) << 16) + ((data[argPos + 3] & 0xff) << 24));
                                            }
                                            pos = argPos + 4;
                                            break;
                                        case 24:
                                        case 44:
                                            if (keyFrame <= frame) {
                                                actor.clearFlags((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)
                                                        + ((data[argPos + 2] & 0xff) << 16) + ((data[argPos + 3] & 0xff) << 24));
                                            }
                                            pos = argPos + 4;
                                            break;
                                        case 25:
                                            {
                                                short zoom = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                pos = argPos + 2;
                                                if (frame <= keyFrame) {
                                                    zoomTarget = zoom;
                                                    zoomEnd = keyFrame;
                                                }
                                                break;
                                            }
                                        case 34:
                                        case 35:
                                        case 36:
                                            pendingActor = GameEngine.findActor((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            // falls through
                                        case 37:
                                        case 38:
                                        case 39:
                                            {
                                                // Argument count cycles 1, 2, 3: 34 and 37 take one
                                                // 16-bit value, 35 and 38 two, 36 and 39 three. 34
                                                // to 36 also read a leading actor id first, so 36
                                                // spans 8 argument bytes.
                                                int argCount = (opcode - 34) % 3 + 1;
                                                if (argCount >= 1) {
                                                    argPos += 2;
                                                }
                                                if (argCount >= 2) {
                                                    argPos += 2;
                                                }
                                                if (argCount >= 3) {
                                                    pos = argPos + 2;
                                                } else {
                                                    pos = argPos;
                                                }
                                                if (pendingActor != null) {
                                                    // Only on the key frame, and only for an actor of
                                                    // type 35, is action 1 set. The reference is dropped
                                                    // afterwards so it never carries over to the next
                                                    // command.
                                                    if (keyFrame == frame && pendingActor.typeId == 35) {
                                                        pendingActor.setAction(1);
                                                    }
                                                    pendingActor = null;
                                                }
                                                break;
                                            }
                                        case 99:
                                            {
                                                short linkId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                int arg1Pos = argPos + 2;
                                                short arg1 = (short) ((data[arg1Pos] & 0xff) + ((data[arg1Pos + 1] & 0xff) << 8));
                                                int arg2Pos = arg1Pos + 2;
                                                short arg2 = (short) ((data[arg2Pos] & 0xff) + ((data[arg2Pos + 1] & 0xff) << 8));
                                                int arg3Pos = arg2Pos + 2;
                                                short arg3 = (short) ((data[arg3Pos] & 0xff) + ((data[arg3Pos + 1] & 0xff) << 8));
                                                pos = arg3Pos + 2;
                                                GameEngine linked = GameEngine.findActor(linkId);
                                                if (frame == keyFrame) {
                                                    GameEngine.linkActor(linked, arg1, arg2, arg3);
                                                }
                                                break;
                                            }
                                        default:
                                            // An opcode below 100 not listed here is taken to have
                                            // no arguments, so only its opcode byte is skipped.
                                            pos = argPos;
                                            break;
                                    }
                                }
                            }
                            // The offset moves to the next record once the key frame is reached or
                            // passed. Before that, the same record is read again next frame, which
                            // is what lets movement and zoom interpolate over several frames.
                            if (keyFrame == frame) {
                                levelTileCounts[script][track] = pos;
                            } else if (keyFrame < frame) {
                                levelTileCounts[script][track] = pos;
                            }
                            finished = levelTileCounts[script][track] < data.length - 2 ? 0 : finished;
                            if (moveEnd >= 0) {
                                if (target == 1) {
                                    // Each frame covers an equal share of the remaining distance.
                                    // On the key frame the divisor is 1, so the target is hit
                                    // exactly. E.g. camera x 100, target 160, moveEnd 10, frame 7:
                                    // 60/4 = 15, then 15 again on frames 8, 9 and 10, ending at
                                    // 160.
                                    GameEngine.cameraVX = (targetX - GameEngine.cameraX) / (moveEnd - frame + 1);
                                    GameEngine.cameraX += GameEngine.cameraVX;
                                    GameEngine.cameraVY = (targetY - GameEngine.cameraY) / (moveEnd - frame + 1);
                                    GameEngine.cameraY += GameEngine.cameraVY;
                                    // Camera velocity is reset to 0 at the start of every call, so
                                    // it holds only this frame's step.
                                    GameEngine.updateCamera(GameEngine.cameraX, GameEngine.cameraY, 0, 3);
                                } else if (actor != null) {
                                    actor.setPosition(actor.x + (targetX - actor.x) / (moveEnd - frame + 1), actor.y + (targetY - actor.y) / (moveEnd - frame + 1));
                                }
                            }
                            if (zoomEnd >= 0 && actor != null) {
                                // Zoom eases the same way and lands on zoomTarget at zoomEnd.
                                actor.setZoom(actor.getZoom() + (zoomTarget - actor.getZoom()) / (zoomEnd - frame + 1));
                            }
                        }
                    }
                }
                if (finished != 0) {
                    // fadeTimer is saved before closeLevel clears it and put back after the chained
                    // start only if it was non-zero, so the bars stay open across the chain.
                    int savedAction = fadeTimer;
                    closeLevel(script);
                    // A finished script chains only when nextScript is set and not skipping. Its
                    // tracks are then rewound so the script can run again.
                    if (nextScript >= 0 && !skipping) {
                        showMessage(nextScript, false, false, true);
                        if (savedAction != 0) {
                            fadeTimer = savedAction;
                        }
                        // rewind every track to the start offset stored in its last two bytes
                        byte[][] restartTracks = levelTiles[script];
                        for (int track = 0; track < restartTracks.length; track++) {
                            byte[] data = restartTracks[track];
                            int[] offsets = levelTileCounts[script];
                            int low = data[data.length - 2] & 0xff;
                            // The restart offset is 16-bit little-endian, with the high byte last.
                            offsets[track] = ((data[data.length - 1] & 0xff) << 8) + low;
                        }
                        nextScript = -1;
                    }
                }
                // Waits are checked every frame, including the frame a script finishes.
                updateDialogWaits(script);
            }
        }
    }

    /**
     * Checks the waits owned by script and acts on the first one that completes in this call.
     * Other completed entries are handled on a later frame.
     */
    private static void updateDialogWaits(int script) {
        int entry = 0;
        int done = 0;
        for (; entry < 20; entry++) {
            if (waitEntries[entry][8] == script && waitEntries[entry][0] != -1) {
                // Active while fewer than duration frames have passed since the start frame, or
                // forever when duration is -1. E.g. start 100, duration 30: active on frames 100
                // to 129.
                int active = (GameEngine.frameCount - waitEntries[entry][7] < waitEntries[entry][3] ? 1 : 0) | (waitEntries[entry][3] == -1 ? 1 : 0);
                int promptMode = waitEntries[entry][4];
                switch (waitEntries[entry][1]) {
                    case 0:
                        {
                            GameEngine player = GameEngine.player;
                            if (active != 0) {
                                // The prompt is built only on the frame the wait was queued.
                                // Prompt modes 0, 3 and 4 show one; any other mode clears it. Mode
                                // 3 places it at the player plus the stored offsets. Mode 4 places
                                // it at the actor whose id is in field 5, shifted down by field 6.
                                if (waitEntries[entry][7] == GameEngine.frameCount) {
                                    int duration = waitEntries[entry][3];
                                    if (duration == -1) {
                                        duration = -1;
                                    }
                                    if (promptMode != 0 && 3 != promptMode && 4 != promptMode) {
                                        player.setPrompt(null);
                                    } else {
                                        player.setPrompt(player.createPrompt(waitEntries[entry][2], duration));
                                        if (3 == promptMode) {
                                            player.getPrompt().setPosition(player.x + waitEntries[entry][5], player.y + waitEntries[entry][6]);
                                        } else if (4 == promptMode) {
                                            GameEngine anchor = GameEngine.findActor(waitEntries[entry][5]);
                                            player.getPrompt().setPosition(anchor.x, anchor.y + waitEntries[entry][6]);
                                        }
                                    }
                                } else {
                                    if (skipScripts && player.getPrompt() != null) {
                                        player.getPrompt().rewind();
                                    }
                                    if (3 == promptMode) {
                                        player.getPrompt().setPosition(player.x + waitEntries[entry][5], player.y + waitEntries[entry][6]);
                                    } else if (4 == promptMode) {
                                        GameEngine anchor = GameEngine.findActor(waitEntries[entry][5]);
                                        player.getPrompt().setPosition(anchor.x, anchor.y + waitEntries[entry][6]);
                                    }
                                    player.updatePrompt();
                                }
                                // Field 2 is a bit index into the key mask; e.g. 4 tests mask 16.
                                if (GameEngine.isKeyPressed(1 << waitEntries[entry][2], false)) {
                                    if (player.getPrompt() != null) {
                                        player.confirmPrompt();
                                        done = 1;
                                        break;
                                    }
                                    done = 1;
                                }
                                break;
                            }
                            // Once the wait expires the prompt is hidden but the wait does not
                            // complete; a type 0 wait only completes by key press.
                            if (player.getPrompt() != null) {
                                player.hidePrompt();
                            }
                            break;
                        }
                    case 2:
                        // Type 2 is a plain timer that completes when its duration runs out; other
                        // types never complete here.
                        if (active == 0) {
                            done = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (done != 0) {
                break;
            }
        }
        if (done != 0) {
            // Indexes of 0 or below count as no chain, so level index 0 can never be started from
            // a wait.
            if ((nextScript = findLevelIndex(waitEntries[entry][0])) <= 0) {
                nextScript = -1;
            }
            clearTimers(waitEntries[entry][8], false);
            if (game_id > 0) {
                game_id = -1;
            }
            // With flag 1 set, scripts run again at once inside this call while levels are active
            // and level still equals script; this re-enters updateScripts.
            if (GameEngine.checkFlag(1)) {
                while (hasActiveLevels() && activeScript == script) {
                    updateScripts();
                }
            }
        }
    }

    /**
     * Valid only for opcodes 100 and above; 101 reads entry 1 of the table.
     */
    private static int getArgumentSize(int opcode) {
        return Drawable.sequence[opcode - 100];
    }

    /**
     * Releases the first tracked actor bound to this track index. Slots are matched by track index
     * only, not by script, and at most one actor is released per call.
     */
    private static void releaseTrack(int track) {
        for (int slot = 0; slot < trackedCount; slot++) {
            if (hintColumns[slot] == track) {
                // Clears the flag set when the actor was registered.
                trackedActors[slot].clearFlags(65536);
                if (trackedActors[slot] == GameEngine.cameraTarget) {
                    GameEngine.clearCameraTarget();
                }
                // -86065491 marks an actor without a saved state
                if (trackedActors[slot].animState != -86065491) {
                    boolean hadFlag = trackedActors[slot].hasFlag(4194304);
                    // The saved state carries mode data in its upper 16 bits and a value in its
                    // lower 16, passed separately.
                    trackedActors[slot].setAnimState(trackedActors[slot].getAnim(), trackedActors[slot].animState & ~0xffff, trackedActors[slot].animState & 0xffff);
                    if (trackedActors[slot] == GameEngine.player) {
                        // If the player held flag 4194304 before the restore, it is taken off its
                        // platform and raised by its foot offset, and its counter drops by one.
                        if (hadFlag) {
                            trackedActors[slot].setPlatform(-1);
                            int footOffset = trackedActors[slot].getFootOffset();
                            trackedActors[slot].setY(trackedActors[slot].y - footOffset);
                            trackedActors[slot].syncPosition();
                            trackedActors[slot].sprite.setFrame(trackedActors[slot].sprite.animFrame - 1);
                        }
                        trackedActors[slot].resetState();
                        if (GameEngine.player.state == 65536 || GameEngine.player.state == 131072) {
                            trackedActors[slot].changeState(65536, 0);
                        }
                    }
                } else if (trackedActors[slot] == GameEngine.player && (GameEngine.player.state == 65536 || GameEngine.player.state == 131072) && screenId != 34) {
                    trackedActors[slot].setPlatform(-1);
                    int footOffset = trackedActors[slot].getFootOffset();
                    trackedActors[slot].setY(trackedActors[slot].y - footOffset);
                    trackedActors[slot].syncPosition();
                    if (GameEngine.player.state == 65536) {
                        trackedActors[slot].changeState(65536, 0);
                    } else {
                        trackedActors[slot].changeState(131072, 204);
                        trackedActors[slot].setVelocity(0, 1024);
                    }
                } else if (trackedActors[slot] == GameEngine.player && GameEngine.player.state == 589824) {
                    GameEngine.player.setAction(901);
                }
                // close the gap left by the released entry
                for (; slot < trackedCount; slot++) {
                    // At count - 1, the last array slot, there is no next entry to copy, so the
                    // slot is nulled instead.
                    if (slot == count - 1) {
                        trackedActors[slot] = null;
                        hintColumns[slot] = 0;
                        break;
                    }
                    trackedActors[slot] = trackedActors[slot + 1];
                    hintColumns[slot] = hintColumns[slot + 1];
                }
                trackedCount--;
                // Exactly one entry is removed; the vacated end slot is nulled.
                trackedActors[trackedCount] = null;
                return;
            }
        }
    }
    private static int loadingStep;
    private static byte[] itemMarks;
    private static int menuTopItem;
    private static boolean stateChanged;
    private static int textLineCount;
    private static boolean textWrapped;
    private static int[] textScrollOffsets;
    private static short[] messageTimers;
    public static boolean messageShown;
    private static boolean pauseSoundOnMessage;
    static int intersectX;
    static int intersectY;
    private static boolean packMarkSupported;
    private static String dataName;
    private static int packChunk;
    private static int chunkSize;
    private static int[] dataOffsets;
    private static InputStream resourceStream;
    private static int packBufferPos;
    private static int streamPos;
    public static int w;
    private static boolean initialized;
    private static boolean softKeysFlag;
    private static int softKeyState;
    private static byte[] menuItemFlags;
    private static int[] menuStack;
    private static byte[] settingsData;
    private static int popupHeight;
    private static int popupWidth;
    private static boolean popupOpen;
    public static int popupResult;
    private static byte[][] paletteOverrides;

    private static void drawSoftKeys() {
        int width = Screen.screenWidth;
        int height = Screen.screenHeight;
        // The full-screen clip is set before the layout elements. Screen contents are drawn last
        // so they appear above the background.
        setClip(graphics, 0, 0, width, height);
        hud.draw(graphics, 2);
        hud.draw(graphics, 8);
        drawSpriteLayer();
    }

    static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    // Intersects segment (ax, ay)-(bx, by) with segment (cx, cy)-(dx, dy).
    // Returns 1 and stores the point in intersectX/intersectY, 0 if they do not meet, -1 if parallel.
    static int segmentIntersection(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        // dcX is C minus D, the reverse of abX, so both numerators and the denominator below come
        // out with consistent signs.
        long abX = bx - ax;
        long dcX = cx - dx;
        int minX;
        // Bounding-box rejection on x before any products. After the swap, minX and bx hold the
        // low and high x of AB.
        if (abX < 0L) {
            minX = bx;
            bx = ax;
        } else {
            minX = ax;
        }
        if (dcX > 0L) {
            if (bx < dx || cx < minX) {
                return 0;
            }
        } else if (bx < cx || dx < minX) {
            return 0;
        }
        long abY = by - ay;
        long dcY = cy - dy;
        int maxY;
        // Same on y: maxY ends as the high y of AB and by as the low y.
        if (abY < 0L) {
            maxY = ay;
        } else {
            maxY = by;
            by = ay;
        }
        if (dcY > 0L) {
            if (maxY < dy || cy < by) {
                return 0;
            }
        } else if (maxY < cy || dy < by) {
            return 0;
        }
        long acX = ax - cx;
        long acY = ay - cy;
        // numeratorA / denominator is the parameter t along AB, with 0 at A and 1 at B. numeratorB
        // / denominator is the matching parameter along CD, with 0 at C. Long arithmetic keeps the
        // products of int differences from overflowing.
        long numeratorA = dcY * acX - dcX * acY;
        long denominator = dcX * abY - dcY * abX;
        // Tests 0 <= t <= 1 without dividing. When the denominator is negative the comparisons
        // flip. Touching endpoints count as a hit.
        if (denominator > 0L) {
            if (numeratorA < 0L || numeratorA > denominator) {
                return 0;
            }
        } else if (numeratorA > 0L || numeratorA < denominator) {
            return 0;
        }
        long numeratorB = acY * abX - acX * abY;
        if (denominator > 0L) {
            if (numeratorB < 0L || numeratorB > denominator) {
                return 0;
            }
        } else if (numeratorB > 0L || numeratorB < denominator) {
            return 0;
        }
        int result;
        // With a zero denominator the range checks above already returned 0 unless both numerators
        // are 0. So -1 is reached only for collinear segments whose bounding boxes overlap.
        if (denominator == 0L) {
            result = -1;
        } else {
            // rounded division
            long offsetX = numeratorA * abX;
            long startX = ax;
            // Adds half the denominator with the sign of the quotient, so the division rounds half
            // away from zero. For example, 7/2 gives 4 and -7/2 gives -4. The result is A + t * (B
            // - A).
            intersectX = (int) ((offsetX + ((offsetX ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator + startX);
            long offsetY = numeratorA * abY;
            intersectY = (int) (ay + (offsetY + ((offsetY ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
            result = 1;
        }
        return result;
    }

    private static int readStream(InputStream stream, byte[] buffer, int offset, int length) {
        // An exception returns -1, the same as end of stream.
        int count = -1;
        try {
            count = stream.read(buffer, offset, length);
        } catch (Exception e) {}
        return count;
    }

    static int writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
        return offset + 1;
    }

    private static int readBlock(byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = resourceStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
                continue;
            } catch (Exception e) {}
            break;
        }
        streamPos += length;
        return length;
    }

    static int writeShort(byte[] data, int offset, short value) {
        int next = offset + 1;
        // Little-endian: the low byte comes first. For example, 0x1234 is stored as 34 12. Returns
        // the offset just past the value.
        data[offset] = (byte) value;
        data[next] = (byte) (value >>> 8);
        return next + 1;
    }

    // Reads one entry: a byte, three shorts and a byte.
    private static int readHeader(byte[] data, int offset, short[] entry) {
        // The first and last bytes are read unsigned (0..255). The entry takes 8 bytes and needs
        // at least 5 slots.
        entry[0] = (short) (data[offset] & 0xff);
        int position = offset + 1;
        entry[1] = readShort(data, position);
        position += 2;
        entry[2] = readShort(data, position);
        position += 2;
        entry[3] = readShort(data, position);
        position += 2;
        entry[4] = (short) (data[position] & 0xff);
        return position + 1;
    }

    private static Font createSprite(int spriteId, int paletteMask, int extraX, int extraY, boolean buildPalettes,
                                     boolean cacheImages, boolean grayscale, boolean highlighted, boolean shadowOnly) {
        boolean hasOverride;
        // Chooses which override table applies from the current menu and its selected item. In
        // levelPaletteOverrides, column 3 holds the level, and -1 matches every level.
        findOverride: {
            if (activeTable != itemTable && activeTable != menuSetC) {
                if (activeTable == mainMenuItems && activeTable[loadStep] == 41) {
                    for (int k = 0; k < paletteOverrides.length; k++) {
                        if (paletteOverrides[k][0] == spriteId) {
                            hasOverride = true;
                            break findOverride;
                        }
                    }
                }
            } else {
                if (activeTable[loadStep] == 140 || activeTable[loadStep] == 53) {
                    for (int k = 0; k < levelPaletteOverrides.length; k++) {
                        if (levelPaletteOverrides[k][3] == -1 && levelPaletteOverrides[k][0] == spriteId) {
                            hasOverride = true;
                            break findOverride;
                        }
                        if (levelPaletteOverrides[k][3] == levelIndex && levelPaletteOverrides[k][0] == spriteId) {
                            hasOverride = true;
                            break findOverride;
                        }
                    }
                }
                if (activeTable[loadStep] == 48) {
                    for (int k = 0; k < paletteOverrides.length; k++) {
                        if (paletteOverrides[k][0] == spriteId) {
                            hasOverride = true;
                            break findOverride;
                        }
                    }
                }
            }
            hasOverride = false;
        }
        boolean recolor;
        // Shadow-only sprites are never recoloured. A recolour always forces image caching.
        if (hasOverride && !shadowOnly) {
            recolor = true;
            cacheImages = true;
        } else {
            recolor = false;
        }
        Font sprite = new Font();
        sprite.load(loadBytes(spriteId), 0);
        if (grayscale) {
            sprite.setGrayscale(true);
        } else if (highlighted) {
            sprite.setHighlighted(true);
        }
        // Visits each set bit of paletteMask and stops once no higher bits remain. For example,
        // mask 5 builds palettes 0 and 2, and mask 0 builds none.
        for (int pal = 0; paletteMask >> pal != 0; pal++) {
            if ((paletteMask >> pal & 1) != 0) {
                if (recolor) {
                    if (activeTable == itemTable || activeTable == menuSetC || activeTable == emptyMenuItems) {
                        if (activeTable[loadStep] == 140 || activeTable[loadStep] == 53) {
                            for (int k = 0; k < levelPaletteOverrides.length; k++) {
                                // Rows for all levels are skipped on level 9. Every matching row
                                // rebuilds the same palette index, so the last match wins.
                                if (levelPaletteOverrides[k][3] == -1 && levelPaletteOverrides[k][0] == spriteId && levelIndex != 9) {
                                    short from = levelPaletteOverrides[k][1];
                                    short to = levelPaletteOverrides[k][2];
                                    if (from == to) {
                                        sprite.createPalette(pal, from, from, -1);
                                    } else {
                                        sprite.createPalette(pal, from, to, -1);
                                    }
                                } else if (levelPaletteOverrides[k][3] == levelIndex && levelPaletteOverrides[k][0] == spriteId) {
                                    short from = levelPaletteOverrides[k][1];
                                    short to = levelPaletteOverrides[k][2];
                                    if (from == to) {
                                        sprite.createPalette(pal, from, from, -1);
                                    } else {
                                        sprite.createPalette(pal, from, to, -1);
                                    }
                                }
                            }
                        }
                        if (activeTable[loadStep] == 48) {
                            for (int k = 0; k < paletteOverrides.length; k++) {
                                if (paletteOverrides[k][0] == spriteId) {
                                    short from = (short) paletteOverrides[k][1];
                                    short to = (short) paletteOverrides[k][2];
                                    if (from == to) {
                                        sprite.createPalette(pal, from, from, -1);
                                    } else {
                                        sprite.createPalette(pal, from, to, -1);
                                    }
                                }
                            }
                        }
                    }
                } else if (buildPalettes) {
                    // Sprites 37 and 73 in the pause or in-game menu copy palette 0 instead of
                    // getting a default palette.
                    if (spriteId != 37 && spriteId != 73 || activeTable != itemTable && activeTable != menuSetC) {
                        sprite.createPalette(pal, 0, -1, -1);
                    } else {
                        sprite.cacheFrames(pal, 0, 0, false);
                    }
                }
            }
        }
        // Sprite 6 is never cached.
        if ((buildPalettes || recolor) && cacheImages && spriteId != 6) {
            sprite.setCacheImages(true);
        }
        if (shadowOnly) {
            // keep only the alpha channel of each palette color
            int[] palette = (int[]) sprite.getPalette(0);
            int[] shadow = new int[palette.length];
            for (int k = 0; k < palette.length; k++) {
                shadow[k] = palette[k] & ~0xffffff;
            }
            // The black shadow palette replaces palette 3 for sprite 0 and palette 1 for every
            // other sprite. Palette 0 must already exist.
            if (spriteId == 0) {
                sprite.setPalette(3, shadow);
            } else {
                sprite.setPalette(1, shadow);
            }
        }
        return sprite;
    }

    private static Font createSimpleSprite(int spriteId, int paletteMask, boolean buildPalettes, boolean cacheImages) {
        return createSprite(spriteId, paletteMask, 0, 0, buildPalettes, cacheImages, false, false, false);
    }

    private static Font createFullSprite(int spriteId, int paletteMask, boolean buildPalettes, boolean cacheImages,
                                     boolean grayscale, boolean highlighted, boolean shadowOnly) {
        return createSprite(spriteId, paletteMask, 0, 0, buildPalettes, cacheImages, grayscale, highlighted, shadowOnly);
    }

    public static final InputStream getResourceAsStream(Class clazz, String name) {
        return Resources.getResourceAsStream(name);
    }

    // Opens a pack file (or one of its numbered chunks) and reads its offset table.
    private static InputStream openDataFile(String name, int chunk, byte[] buffer, int offset) {
        packName = name;
        packBuffer = null;
        packBufferPos = 0;
        // The same file and chunk reuse the open stream. The same file with another chunk closes
        // only the chunk. Any other name closes the pack.
        if (packStream != null) {
            if (name != null && name.compareTo(dataName) == 0) {
                if (packChunk == chunk) {
                    return packStream;
                }
                closeStream();
            } else {
                clearStreamState();
            }
        }
        if (packStream == null) {
            try {
                String fileName;
                if (chunk > 0) {
                    // Chunk N > 0 lives in the file "name.N". It has no header and is read from
                    // position 0.
                    fileName = new StringBuffer().append(name).append(".").append(chunk).toString();
                } else {
                    fileName = name;
                }
                InputStream stream = openStream(fileName);
                packChunk = chunk;
                packMarkSupported = stream.markSupported();
                if (chunk == 0) {
                    dataName = fileName;
                    // Taken before the header is read, so this is the whole file as available()
                    // reports it.
                    chunkSize = stream.available();
                    // The chunk 0 header is a little-endian 16-bit entry count followed by that
                    // many little-endian 32-bit offsets. For example, the bytes 03 00 mean three
                    // offsets follow.
                    int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    packEntryCount = (short) count;
                    stream.available();
                    dataOffsets = new int[count];
                    for (int k = 0; k < count; k++) {
                        int entryOffset = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                                + ((stream.read() & 0xff) << 24);
                        dataOffsets[k] = entryOffset;
                    }
                    streamPos = dataOffsets[0];
                } else {
                    streamPos = 0;
                }
                // Assigned only after the header is read, so a failure while opening returns null.
                packStream = stream;
            } catch (Throwable e) {}
        }
        return packStream;
    }

    // Header byte: high nibble is the element size, bit 3 selects a 16-bit length,
    // low bits select byte/short/int arrays; higher types are nested arrays.
    private static Object readArray(InputStream stream) {
        Object result;
        try {
            int header = readStreamByte(stream);
            int elementSize = header >> 4;
            int type = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = readStreamShort(stream);
            } else {
                length = readStreamByte(stream);
            }
            switch (type) {
                case 0:
                    {
                        byte[] bytes = new byte[length];
                        result = bytes;
                        for (int k = 0; k < length; k++) {
                            bytes[k] = (byte) readStreamByte(stream);
                        }
                        break;
                    }
                case 1:
                    {
                        short[] shorts = new short[length];
                        result = shorts;
                        // An elementSize of 0 stores signed bytes widened to the array type. For
                        // ints, 1 means signed shorts and anything larger means 4-byte
                        // little-endian values.
                        if (elementSize == 0) {
                            for (int k = 0; k < length; k++) {
                                shorts[k] = (byte) readStreamByte(stream);
                            }
                            break;
                        }
                        for (int k = 0; k < length; k++) {
                            shorts[k] = (short) readStreamShort(stream);
                        }
                        break;
                    }
                case 2:
                    {
                        int[] ints = new int[length];
                        result = ints;
                        if (elementSize == 0) {
                            for (int k = 0; k < length; k++) {
                                ints[k] = (byte) readStreamByte(stream);
                            }
                            break;
                        }
                        if (elementSize == 1) {
                            for (int k = 0; k < length; k++) {
                                ints[k] = (short) readStreamShort(stream);
                            }
                            break;
                        }
                        for (int k = 0; k < length; k++) {
                            ints[k] = readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
                                    | ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
                        }
                        break;
                    }
                default:
                    {
                        Object[] nested;
                        // type & 3 picks bytes (0), shorts (1) or ints (otherwise). An elementSize
                        // of 2 gives one level of nesting, any other value gives two. Each element
                        // is read recursively with its own header.
                        switch (type & 3) {
                            case 0:
                                if (elementSize == 2) {
                                    nested = new byte[length][];
                                    result = nested;
                                    break;
                                }
                                nested = new byte[length][][];
                                result = nested;
                                break;
                            case 1:
                                if (elementSize == 2) {
                                    nested = new short[length][];
                                    result = nested;
                                    break;
                                }
                                nested = new short[length][][];
                                result = nested;
                                break;
                            default:
                                if (elementSize == 2) {
                                    nested = new int[length][];
                                    result = nested;
                                    break;
                                }
                                nested = new int[length][][];
                                result = nested;
                                break;
                        }
                        for (int k = 0; k < length; k++) {
                            nested[k] = readArray(stream);
                        }
                        break;
                    }
            }
        } catch (Exception e) {
            // Any read failure discards the whole array, including partly read nested ones.
            result = null;
        }
        return result;
    }

    // Replaces each "%sN" (N a digit) in the format with args[N].
    private static String formatString(String format, String[] args) {
        int index = 0;
        String result = "";
        // A format with no '%' is returned unchanged.
        if (format.indexOf('%') < 0) {
            result = format;
        } else {
            int copyFrom = 0;
            do {
                index = format.indexOf('%', index);
                // A '%' in last position ends the scan, and the rest is copied literally.
                if (index >= 0 && index != format.length() - 1) {
                    if (format.charAt(index + 1) == 's') {
                        int argIndex;
                        if (index + 2 < format.length()) {
                            argIndex = format.charAt(index + 2) - '0';
                        } else {
                            argIndex = -1;
                        }
                        // Only a single digit is read. For example, "Score %s0!" with {"12"} gives
                        // "Score 12!". "%s" followed by a non-digit, or at the end, stays literal.
                        // args must have an entry for every digit used.
                        if (argIndex >= 0 && argIndex <= 9) {
                            String head = new StringBuffer().append(result).append(format.substring(copyFrom, index)).toString();
                            result = new StringBuffer().append(head).append(args[argIndex]).toString();
                            // Skips the three characters "%sN".
                            copyFrom = index + 3;
                            index = copyFrom;
                        } else {
                            index++;
                        }
                    } else {
                        index++;
                    }
                } else {
                    result = new StringBuffer().append(result).append(format.substring(copyFrom)).toString();
                    index = -1;
                }
            } while (index >= 0);
        }
        return result;
    }

    private static void drawScreen() {
        // Nothing is drawn until sprite 77 is loaded. A key of -1 is hidden. Labels appear only in
        // states 28 and 29, and the left label only for a non-negative id.
        if (sprites2 != null && sprites2[77] != null) {
            if (leftSoftKey != -1) {
                hud.draw(graphics, 12);
                if (leftSoftKey >= 0 && (screenId == 28 || screenId == 29)) {
                    drawLabel(getLabel(leftSoftKey), 19, 3, 0, 0, 0);
                }
            }
            if (rightSoftKey != -1) {
                hud.draw(graphics, 13);
                if (screenId == 28 || screenId == 29) {
                    drawLabel(getLabel(rightSoftKey), 19, 5, 0, 0, 0);
                }
            }
        }
    }

    public static void switchState(int state) {
        // While 32 is pending, later requests are ignored.
        if (pendingScene != 32) {
            pendingScene = state;
            stateChanged = true;
        }
    }

    private static void markVisited(int item, int value) {
        if (!SoundManager.isLoaded(item)) {
            byteTableQ[item] = 1;
        }
    }

    // Records are 8 bytes: int key, byte type, short value, byte flag.
    public static void addRecord(int id, int value, int type) {
        // The level sits above bit 10 and the id in the low 10 bits. For example, level 3 with id
        // 5 gives 3 * 1024 + 5 = 3077. Keys stay distinct across levels only while id is below
        // 1024.
        int key = (levelIndex << 10) + id;
        boolean found = false;
        int freeSlot = -1;
        // Scans 8-byte slots, excluding the last 24 bytes of the table. A key of 0 marks a free
        // slot, and the first free one is kept.
        for (int position = 0; position < levelData.length - 24; position += 8) {
            int existing = read(levelData, position);
            if (existing == 0 && freeSlot == -1) {
                freeSlot = position;
            }
            if (existing == key) {
                found = true;
            }
        }
        // An existing key is left untouched. With no free slot, the record is dropped silently.
        if (!found && freeSlot != -1) {
            writeInt(levelData, freeSlot, key);
            int position = freeSlot + 4;
            writeByte(levelData, position, (byte) type);
            int valuePosition = position + 1;
            // The value is truncated to 16 bits and the type to 8 bits.
            writeShort(levelData, valuePosition, (short) value);
            writeByte(levelData, valuePosition + 2, (byte) 0);
        }
    }

    private static void requestSprite(int spriteId, int palettes, int mode, int flags) {
        if (mode == 0) {
            boolean missingPalettes = (~getLayerMask(spriteId) & palettes) != 0;
            // The low 3 bits of spriteRequestFlags hold the mode bit, and the caller's flags sit
            // above them. A mode 0 request is skipped only if the sprite exists and already has
            // every requested palette and flag.
            boolean missingFlags = (~(spriteRequestFlags[spriteId] & ~7) & flags) != 0;
            if (sprites2[spriteId] != null && !missingPalettes && !missingFlags) {
                return;
            }
        } else if (mode == 1) {
            // Mode 1 cancels a pending mode 0 request. It records a new request only when the
            // sprite is loaded.
            if ((spriteRequestFlags[spriteId] & 1) != 0) {
                spriteRequestFlags[spriteId] = 0;
            }
            if (sprites2[spriteId] == null) {
                return;
            }
        }
        // Replaces any earlier request for this sprite. Palettes are kept as 16 bits.
        spriteRequestFlags[spriteId] = (byte) (1 << mode | flags);
        glyphWidths[spriteId] = (short) palettes;
    }

    public static void fillGradient(int x, int y, int width, int height, int color1, int color2, int direction) {
        int steps;
        int extent;
        // Directions 4 and 8 vary the colour along x, while 16 and 32 vary it along y. Directions
        // 4 and 16 run from color2 to color1; 8 and 32 swap the two.
        if (direction != 16 && direction != 32) {
            extent = height;
            steps = width;
        } else {
            extent = width;
            steps = height;
        }
        if (direction != 4 && direction != 16) {
            int swap = color2;
            color2 = color1;
            color1 = swap;
        }
        int[] buffer = Font.getPixelBuffer(null);
        int rows;
        // The temp buffer holds steps * rows pixels, so the area is drawn in repeated bands of at
        // most buffer.length / steps lines. For example, a 4096-pixel buffer with width 100 gives
        // bands of 40.
        if (extent < buffer.length / steps) {
            rows = extent;
        } else {
            rows = buffer.length / steps;
        }
        int startAlpha = color2 >>> 24;
        int startRed = color2 >> 16 & 0xff;
        int startGreen = color2 >> 8 & 0xff;
        int startBlue = color2 & 0xff;
        int endRed = color1 >> 16 & 0xff;
        int endGreen = color1 >> 8 & 0xff;
        int endBlue = color1 & 0xff;
        // With count = steps + 1 colours over steps intervals, the last colour lands on the end
        // colour. The gradient length must be at least 2, because the increments divide by this
        // value.
        steps--;
        // 16.16 fixed-point increments per step
        int alphaStep = ((color1 >>> 24) - startAlpha << 16) / steps;
        int redStep = (endRed - startRed << 16) / steps;
        int greenStep = (endGreen - startGreen << 16) / steps;
        int blueStep = (endBlue - startBlue << 16) / steps;
        int count = steps + 1;
        int alpha = startAlpha << 16;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        int lineSkip;
        int stride;
        if (direction != 4 && direction != 8) {
            stride = 1;
            lineSkip = 0;
        } else {
            // After writing a column of rows pixels at stride width, this moves back to the top of
            // the next column.
            lineSkip = -(width * rows) + 1;
            stride = width;
        }
        int position = 0;
        int step = 0;
        while (step < count) {
            int remaining = rows;
            while (--remaining >= 0) {
                buffer[position] = color2;
                position += stride;
            }
            alpha += alphaStep;
            red += redStep;
            green += greenStep;
            blue += blueStep;
            step++;
            // Repacks the integer parts of the 16.16 values. Alpha shifts into bits 24-31, red is
            // masked in place, and green and blue shift down. The first line keeps the exact start
            // colour.
            color2 = alpha << 8 & ~0xffffff | 0xff0000 & red | green >> 8 & 0xff00 | blue >> 16 & 0xff;
            position += lineSkip;
        }
        if (direction != 4 && direction != 8) {
            if (direction == 16 || direction == 32) {
                while (extent > 0) {
                    drawRgb(graphics, buffer, 0, rows, x, y, rows < extent ? rows : extent, height, true, true, 0, -1, true);
                    extent -= rows;
                    x += rows;
                }
            }
        } else {
            while (extent > 0) {
                drawRgb(graphics, buffer, 0, width, x, y, width, rows < extent ? rows : extent, true, true, 0, -1, true);
                extent -= rows;
                y += rows;
            }
        }
    }

    private static void setMode(int right, int left, boolean flag) {
        leftSoftKey = left;
        rightSoftKey = right;
        softKeysFlag = flag;
        if (softKeyState != -1 && softKeyState == -1) {}
    }

    private static void drawLabel(int textId, int value, short[] box, int x, int y) {
        drawSpriteAt(getLabel(textId), box, x, y, -1);
    }

    private static void drawItem(int textId, int value, short[] box, int x, int y, boolean scroll) {
        String text = getLabel(textId);
        short scrollSlot = box[1];
        short boxWidth = box[5];
        short boxHeight = box[6];
        short palette = box[8];
        int[] anchor = getSlideOffset(box[12], box[13], box[14], 0, 0);
        int anchorX = anchor[0];
        int anchorY = anchor[1];
        int left = anchorX + box[2];
        int top = anchorY + box[3];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int lineHeight = sprites2[77].getGlyphWidth() + sprites2[77].getGlyphHeight();
        // Clips to one line of the box so scrolling text is cut at its edges. The caller's clip is
        // restored at the end.
        setClip(graphics, left, top, boxWidth, lineHeight);
        sprites2[77].prepareText(text, null);
        short textWidth = (short) Font.lastTextWidth;
        if (scroll) {
            // scroll text that does not fit, wrapping around once it has fully left the box
            if (textWidth > box[5]) {
                // Moves 2 pixels left per call and restarts once the whole text has passed the
                // left edge.
                textScrollOffsets[scrollSlot] -= 2;
                if (textScrollOffsets[scrollSlot] < -textWidth) {
                    textScrollOffsets[scrollSlot] = 0;
                }
            }
        } else {
            textScrollOffsets[scrollSlot] = 0;
        }
        int textY = top + boxHeight / 2;
        int textX = left + textScrollOffsets[scrollSlot];
        int savedPalette = sprites2[77].getPalette();
        if (palette >= 0) {
            sprites2[77].setPalette(palette);
        }
        sprites2[77].drawString(graphics, text, textX, textY, 6);
        // Restores the font palette so a per-box palette does not leak into later text.
        sprites2[77].setPalette(savedPalette);
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    private static void removeListEntry(int item, boolean flag) {
        boolean removed = false;
        for (int k = 0; k < slotCount; k++) {
            if (indexTable[k] == item) {
                indexTable[k] |= 0x80000000;
                removed = true;
            }
            if (removed) {
                indexTable[k] = indexTable[k + 1];
            }
        }
        if (removed) {
            slotCount--;
            if (selectedIndex >= slotCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleRows - 1) {
                scrollOffset = selectedIndex - (visibleRows - 1);
            }
        }
    }

    public static void showMessage(int messageId, boolean modal, boolean delayed, boolean blocking) {
        // Negative ids are ignored.
        if (messageId >= 0) {
            GameEngine.messageTicks = 0;
            skipRequested = modal;
            holdMode = blocking;
            if (modal || delayed) {
                // Modal and delayed scripts open the 30-pixel cut-scene bars.
                fadeTimer = 30;
            }
            keyTimers[messageId] = 0;
            // Starting a script other than the one to chain marks nextScript as -2.
            if (nextScript >= 0 && messageId != nextScript) {
                nextScript = -2;
            }
            if (skipRequested) {
                setMode(5, -2, false);
            } else if (screenId == 34) {
                setMode(-1, -1, false);
            } else {
                setMode(-1, -2, false);
            }
            activeScript = messageId;
        }
    }

    private static void setList(int menuId, int[] items, int value) {
        slotCount = items.length;
        // menuItems must be at least as long as items.
        for (int k = 0; k < slotCount; k++) {
            indexTable[k] = items[k];
        }
        scrollOffset = 0;
        visibleRows = 5;
        int selection;
        if (menuId < 0) {
            selection = 0;
        } else {
            // Non-negative menu ids restore their saved selection, falling back to 0 when it lies
            // beyond the item count.
            selection = columnHeights[menuId];
        }
        selectedIndex = selection;
        if (selection >= slotCount) {
            selectedIndex = 0;
        }
        // Scrolls so the selection sits on the last of the 5 visible rows. For example, selection
        // 7 gives scroll 3.
        if (selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
    }

    private static int cursorY;

    private static String currentScene;

    public static Actor cursorActor;

    private static boolean loaded;

    private static int[] tempValues;

    public static boolean menuVisible;

    private static int[] indexTable1;

    private static int[] indexTable2;

    private static MusicPlayer dataFile;

    private static boolean active;

    private static Graphics currentGraphics = null;

    private static byte highlightSlot;

    private static int pendingKey;

    private static int cachedWidth;

    private static int cachedOffset;

    private static boolean cachedValid;

    public static int menuIndex;

    /**
     * layout[5] picks the sprite and layout[7] the starting animation; a negative animation skips
     * setAnim. The actor starts at 0,0 until something moves it.
     */
    private static void initSprite(int slot, short[] layout)
    {
        actorSlots[slot] = new Actor(sprites[layout[5]], 0, 0);
        if (layout[7] > -1)
            actorSlots[slot].setAnimation(layout[7], -1);
    }

    static final void setClip(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    static void drawBorder(Graphics g, int x, int y, int width, int height, int color)
    {
        // The top byte of color carries alpha and is stripped before drawing, so 0x80FF0000 draws
        // color 0xFF0000 with alpha 128 at both ends of every edge.
        int alpha = color >>> 24;
        color &= 16777215;
        drawLineClipped(g, x + 1, y, x + width, y, color, alpha, alpha);
        drawLineClipped(g, x, y, x, y + height, color, alpha, alpha);
        drawLineClipped(g, x + width, y + height, x + width, y, color, alpha, alpha);
        drawLineClipped(g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Colors step in 16.16 fixed point so fractional per-line steps add up without drift.
     * Direction 4 starts at the right edge, 8 at the left, 16 at the bottom and 32 at the top,
     * each with startColor; any other direction draws nothing.
     */
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction)
    {
        int red = startColor >> 16 & 255;
        int green = startColor >> 8 & 255;
        int blue = startColor & 255;
        int redRange = (endColor >> 16 & 255) - red;
        int greenRange = (endColor >> 8 & 255) - green;
        int blueRange = (endColor & 255) - blue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int redFixed = red << 16;
        int greenFixed = green << 16;
        int blueFixed = blue << 16;
        int steps;
        int redStep;
        int greenStep;
        int blueStep;
        if (direction == 4)
        {
            // steps is width - 1, so the last line ends at or just under endColor; width must be
            // at least 2 for the division. Red 0 to 255 across 256 columns gives redStep 65536,
            // one level per column.
            steps = right - x;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (right >= x)
            {
                // Shifting each channel right by 16 drops the fraction before repacking into
                // 0xRRGGBB.
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, right, y, right, bottom);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                --right;
            }
            return;
        }
        if (direction == 8)
        {
            steps = right - x;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (x <= right)
            {
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, x, y, x, bottom);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                ++x;
            }
            return;
        }
        if (direction == 16)
        {
            // Vertical runs divide by height - 1, so height must be at least 2.
            steps = bottom - y;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (bottom >= y)
            {
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, x, bottom, right, bottom);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                --bottom;
            }
            return;
        }
        if (direction == 32)
        {
            steps = bottom - y;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (y <= bottom)
            {
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, x, y, right, y);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                ++y;
            }
        }
    }

    /**
     * Translation is removed for the draw and restored afterwards, so clipping works in absolute
     * coordinates.
     */
    private static void drawPixelsClipped(Graphics g, int clipWidth, int clipHeight, int[] pixels, int scanLength, int srcX, int srcY, int x, int y, int width, int height, boolean processAlpha)
    {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        int destX = x + translateX;
        int destY = y + translateY;
        int offset = srcX + srcY * scanLength;
        // Only the screen graphics is clipped here; any other target gets the rectangle unchanged.
        if (g == currentGraphics)
        {
            if (destX >= clipWidth || destX + width <= 0 || destY >= clipHeight || destY + height <= 0)
                return;
            // Cropping the left edge advances the source offset by the hidden columns: destX -5
            // with width 20 gives offset +5, width 15, destX 0.
            if (destX <= 0)
            {
                offset -= destX;
                width += destX;
                destX = 0;
            }
            if (destX + width >= clipWidth)
                width = clipWidth - destX;
            // The bottom is cropped before the top so both cuts use the original destY: destY -5,
            // height 300, clipHeight 240 gives 245, then 240.
            if (destY + height >= clipHeight)
                height = clipHeight - destY;
            // Cropping the top skips whole source rows of scanLength elements each.
            if (destY <= 0)
            {
                height += destY;
                offset -= destY * scanLength;
                destY = 0;
            }
        }
        g.drawRGB(pixels, offset, scanLength, destX, destY, width, height, processAlpha);
        g.translate(translateX, translateY);
    }

    /**
     * Any exception from drawImage is swallowed, so a bad image leaves its area undrawn instead of
     * ending the frame.
     */
    static final void drawImageSafe(Graphics g, Image image, int x, int y, int anchor, boolean flag)
    {
        try
        {
            g.drawImage(image, x, y, anchor);
        }
        catch (Exception e)
        {
        }
    }

    private static final void drawPixelBlock(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
    {
        drawRgb(g, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    static final void drawRgb(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean unusedFlag, int transform, int unusedValue, boolean unusedFlag2)
    {
        int outWidth;
        int outHeight;
        int outScan;
        int[] source;
        if (transform != 0)
        {
            // bit 4 of the transform swaps the output width and height
            if ((transform & 4) != 0)
            {
                outScan = height;
                outWidth = height;
                outHeight = width;
                source = Font.transformPixels(pixels, height, scanLength, transform, null);
            }
            else
            {
                outScan = scanLength;
                outWidth = width;
                outHeight = height;
                source = Font.transformPixels(pixels, width, height, transform, null);
            }
        }
        else
        {
            outWidth = width;
            outHeight = height;
            outScan = scanLength;
            source = pixels;
        }
        if (g == currentGraphics)
        {
            // The flat offset is split into source column and row, which the clipper recombines:
            // offset 130 with scan 64 gives column 2, row 2.
            int srcX = offset % outScan;
            int srcY = offset / outScan;
            drawPixelsClipped(g, screenWidth, screenHeight, source, outScan, srcX, srcY, x, y, outWidth, outHeight, processAlpha);
        }
        else
        {
            drawPixelsClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), source, outScan, offset % outScan, offset / outScan, x, y, outWidth, outHeight, processAlpha);
        }
    }

    public static final void drawArray(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height)
    {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    /**
     * Preloads every frame of the given animation into the sprite's cache; a sprite with no
     * modules is left alone.
     */
    private static void cacheAnimationFrames(Font sprite, int animation, int unusedValue)
    {
        if (sprite.moduleCount > 0 && 0 < sprite.moduleCount)
        {
            int frameCount = sprite.getFrameCount(animation);
            for (int index = 0; index < frameCount; ++index)
            {
                int frameId = sprite.getFrameId(animation, index);
                sprite.cacheFrames(0, frameId, frameId, false);
            }
        }
    }

    private static void loadScene(String text)
    {
        gameMode = 0;
        lastKey = -1;
        currentScene = text;
        // Text is wrapped 20 pixels narrower than the display, using font 77.
        currentText = sprites2[77].wrapText(currentScene, Screen.screenWidth - 20);
        sprites2[77].prepareText(currentText, null);
        // textLineCount is read only after layoutText has run on the new text, so frameTimer gets
        // this scene's line count.
        frameTimer = Font.textLineCount;
        needsRedraw = true;
    }

    /**
     * Data layout: one byte read and discarded, an int count, count int end offsets, then UTF-8
     * bytes as long as the last offset. String i spans offsets[i-1] up to offsets[i]; offsets {5,
     * 12} give bytes 0-4 and 5-11. count must be at least 1.
     */
    private static void loadMenuStrings(String name, int unusedValue)
    {
        loadTextSet(name);
        availableBytes(0);
        readByte();
        int count = readInt();
        hudLabels = new String[count];
        int[] offsets = new int[count];
        for (int index = 0; index < count; ++index)
            offsets[index] = readInt();
        int total = offsets[count - 1];
        byte[] text = new byte[total];
        readBlock(text, 0, total);
        // The stream is released before decoding; text already holds every byte needed.
        finishLoad();
        // A decoding failure stops the loop, leaving that label and all later ones null.
        try
        {
            for (int index = 0; index < count; ++index)
            {
                if (index == 0)
                    hudLabels[index] = new String(text, 0, offsets[index], "UTF-8");
                else
                    hudLabels[index] = new String(text, offsets[index - 1], offsets[index] - offsets[index - 1], "UTF-8");
            }
        }
        catch (Exception e)
        {
        }
    }

    private static void loadIndexTables(String name, int unusedValue, int unusedValue2)
    {
        loadTextSet(name);
        indexTable1 = (int[]) readObject(1);
        indexTable2 = (int[]) readObject(0);
        finishLoad();
    }

    private static void drawTextCentered(String text, int x, int y, int width, int height)
    {
        short[] layout = tileMap[1][1];
        drawSpriteAt(text, layout, 0, 0, -1);
    }

    private static void drawLabel(String text, int x, int row, int y, int width, int height)
    {
        short[] layout = tileMap[19][row];
        drawSpriteAt(text, layout, 0, 0, 0);
    }

    /**
     * Alignments 0, 1 and 2 move the point to the start, middle or end of the box and set the
     * matching anchor bit; any other value resets that coordinate to 0.
     */
    private static void drawLayoutText(String text, int x, int y, int width, int height, int verticalAlign, int horizontalAlign, int palette)
    {
        int anchor;
        switch (verticalAlign)
        {
            case 0:
                anchor = 16;
                break;
            case 1:
                y += height >> 1;
                anchor = 2;
                break;
            case 2:
                y += height;
                anchor = 32;
                break;
            default:
                y = 0;
                anchor = 0;
                break;
        }
        switch (horizontalAlign)
        {
            case 0:
                anchor |= 4;
                break;
            case 1:
                x += width >> 1;
                anchor |= 1;
                break;
            case 2:
                x += width;
                anchor |= 8;
                break;
            default:
                x = 0;
                break;
        }
        // The font palette is saved and restored at the end so a one-off palette does not carry
        // into later text.
        int previousPalette = sprites2[77].getPalette();
        if (palette >= 0)
            sprites2[77].setPalette(palette);
        short[] lines = sprites2[77].wrapText(text, width, false);
        // A null text draws a filled red box instead of text.
        if (text == null)
        {
            graphics.setColor(16711680);
            fillRect(graphics, x, y, width, height);
        }
        else if (pendingKey == 170 && languageIndex == 0 && screenId == 12)
        {
            sprites2[77].drawString(graphics, text, lines, x + 15, y, 0, -1, anchor, -1);
            pendingKey = -1;
        }
        else if (getLabel(38) == text && screenId == 6)
        {
            if (languageIndex == 2)
                sprites2[77].drawString(graphics, text, lines, x + 15, y, 0, -1, anchor, -1);
            else if (languageIndex == 4)
                sprites2[77].drawString(graphics, text, lines, x + 10, y, 0, -1, anchor, -1);
            else
                sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        else if (getLabel(39) == text && screenId == 7)
        {
            if (languageIndex == 3)
                sprites2[77].drawString(graphics, text, lines, x + 15, y, 0, -1, anchor, -1);
            else if (languageIndex == 5)
                sprites2[77].drawString(graphics, text, lines, x + 20, y + 5, 0, -1, anchor, -1);
            else
                sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        else if (getLabel(29) == text && screenId == 8)
        {
            if (languageIndex == 1)
                sprites2[77].drawString(graphics, text, lines, x + 3, y, 0, -1, anchor, -1);
            else if (languageIndex == 3)
                sprites2[77].drawString(graphics, text, lines, x + 5, y, 0, -1, anchor, -1);
            else if (languageIndex == 4)
                sprites2[77].drawString(graphics, text, lines, x + 7, y, 0, -1, anchor, -1);
            else if (languageIndex == 5)
                sprites2[77].drawString(graphics, text, lines, x + 10, y, 0, -1, anchor, -1);
            else
                sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        else
            sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        sprites2[77].setPalette(previousPalette);
    }

    private static void drawSpriteAt(String text, short[] layout, int offsetX, int offsetY, int palette)
    {
        short startTime = layout[12];
        short moveX = layout[13];
        short moveY = layout[14];
        // eased offset taken from the layout's motion values while the phase runs
        if (phase == 0 || phase == 2 || phaseTimer == 0)
        {
            // elapsed grows as phaseTimer falls, counted from the layout's start time; step is
            // elapsed / 20.
            int elapsed = 600 - phaseTimer - startTime;
            // The settle offset is 5 percent of the move in the opposite direction: moveX 100
            // gives settleX -5.
            int settleX = -(moveX * 5) / 100;
            int settleY = -(moveY * 5) / 100;
            int step = elapsed * 50 / 1000;
            // From step 0 the offset runs from settleX to moveX + settleX, weighted by 1 + ... +
            // (step - 1) out of 465. With moveX 100, step 10 gives 45 * 100 / 465 - 5 = 4, and
            // from step 31 on it holds at 95.
            if (step >= 0)
            {
                int remaining = 0;
                int total = 0;
                for (int k = 1; k <= 30; ++k)
                {
                    total += k;
                    if (k >= step)
                        remaining += k;
                }
                offsetX += (total - remaining) * moveX / total + settleX;
                offsetY += (total - remaining) * moveY / total + settleY;
            }
            else
            {
                // Before the start the offset eases from 0 to settleX over five steps: step -3
                // counts 3 + 4 + 5 = 12 of 15, giving -4 for moveX 100; step -6 and earlier give
                // 0.
                int done = 0;
                int total = 0;
                for (int k = 1; k <= 5; ++k)
                {
                    total += k;
                    if (k >= -step)
                        done += k;
                }
                offsetX += settleX * done / total;
                offsetY += settleY * done / total;
            }
        }
        short horizontalAlign = layout[9];
        // A negative palette falls back to the layout's own palette in layout[8].
        drawLayoutText(text, layout[2] + offsetX, layout[3] + offsetY, layout[5], layout[6], layout[10], horizontalAlign, palette < 0 ? (int) layout[8] : palette);
    }

    private static void saveData(String name, byte[] data)
    {
        int length = data.length;
        try
        {
            // Record 1 is overwritten when the store already holds a record, otherwise one is
            // added. PlayerException is swallowed, and releaseBuffer runs whether or not the write
            // succeeded.
            loadResource(name);
            if (dataFile.size() > 0)
                dataFile.write(1, data, 0, length);
            else
                dataFile.add(data, 0, length);
        }
        catch (PlayerException e)
        {
        }
        releaseBuffer();
    }

    /**
     * One entry per key; a later value replaces the earlier one.
     */
    private static void mapKey(boolean unusedFlag, int key, int value)
    {
        Integer integer = new Integer(key);
        Hashtable hashtable = keyMap;
        if ((Integer) hashtable.get(integer) != null)
            hashtable.remove(integer);
        hashtable.put(integer, new Integer(value));
    }

    /**
     * Each record is one type byte, an unsigned 16-bit id, signed 16-bit x and y, a count byte,
     * then that many 16-bit params, read in that order.
     */
    private static void parseLevelData(byte[] data)
    {
        // 147 bytes are reserved before any object adds its own share.
        int bufferSize = 147;
        int pos = 0;
        GameEngine.resetObjects();
        while (pos < data.length)
        {
            int type = data[pos] & 255;
            pos++;
            int id = readShort(data, pos) & 65535;
            pos += 2;
            short x = readShort(data, pos);
            pos += 2;
            short y = readShort(data, pos);
            pos += 2;
            int paramCount = data[pos] & 255;
            pos++;
            // params holds id, x, y, then the record's params, and is at least 6 long so missing
            // entries read as 0: one param leaves params[4] and params[5] at 0.
            int length = paramCount + 3;
            if (length < 6)
                length = 6;
            int[] params = new int[length];
            params[0] = id;
            params[1] = x;
            params[2] = y;
            for (int k = 3; k < paramCount + 3; k++)
            {
                params[k] = readShort(data, pos);
                pos += 2;
            }
            // Types 87 and 88, and type 86 with a zero first param, are neither created nor given
            // space in saveData.
            if (type >= 87 && type <= 88 || type == 86 && params[3] == 0)
                continue;
            GameEngine.createObject(type, params);
            // every created object reserves room in saveData according to its type flags
            short flags = CommandListener.saveMasks[type];
            // Flags 2 and 16 alone reserve 12 bytes; flag 128 on top makes 13.
            int extra = (flags & 2) != 0 ? 0 + 4 : 0;
            if ((flags & 16) != 0)
                extra += 8;
            if ((flags & 32) != 0)
                extra += 12;
            if ((flags & 4) != 0)
                extra += 8;
            // Flag 8 reserves 4 bytes per unit of type param 17, only when that param is positive.
            if ((flags & 8) != 0 && GameEngine.getTypeParam(type, 17) > 0)
                extra = (GameEngine.getTypeParam(type, 17) << 2) + extra;
            if ((flags & 64) != 0)
                extra += 8;
            if ((flags & 256) != 0)
                extra += 2;
            bufferSize += (flags & 128) != 0 ? extra + 1 : extra;
        }
        GameEngine.commitObjects(0);
        // saveData is sized by the first level parsed; later calls keep the existing array
        // whatever they compute.
        if (saveData == null)
            saveData = new byte[bufferSize];
    }

    /**
     * slots holds four ints per slot: item id, item info, the value for computeSlotInfo, and a
     * marker drawn as frame 21 when nonzero. Rows drawn are the smaller of slot count and count,
     * starting at start and wrapping: 5 slots from start 3 visit 3, 4, 0, 1, 2.
     */
    private static void drawCharacters(int[] slots, int group, int firstRow, int selected, int start, int count, boolean showCursor, boolean showAll, boolean focused, int mode)
    {
        int slotCount = slots.length / 4;
        for (int row = 0; row < ((slotCount < count) ? slotCount : count); ++row)
        {
            int slot = (start + row) % slotCount;
            short frame = -1;
            int layoutIndex = row + firstRow;
            int length = tileMap[group][layoutIndex].length;
            // The layout row is copied so the frame and sprite changes below leave tileMap
            // untouched.
            short[] layout = new short[length];
            for (int k = 0; k < length; ++k)
                layout[k] = tileMap[group][layoutIndex][k];
            short x = layout[2];
            short y = layout[3];
            if (showCursor && selected == slot && (highlightSlot == 0 || !focused))
            {
                if (mode == 0 && levelFlags[slot << 2] == 0)
                    frame = 108;
                else
                    frame = layout[18];
            }
            if (!showCursor && (slots[slot] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
                frame = layout[18];
            if (frame > -1)
                layout[6] = frame;
            short anchorX = layout[15];
            short anchorY = layout[16];
            int[] offset = getSlideOffset(layout[14], anchorX, anchorY, 0, 0);
            int offsetX = offset[0];
            int offsetY = offset[1];
            if (mode != 2 || slots[slot << 2] != 0)
                drawTile(layout, 0, 0);
            if (showCursor && selected == slot && highlightSlot == 0 && focused)
            {
                Actor cursor = actorSlots2[0];
                cursor.posX = x + offsetX;
                cursor.posY = y + offsetY;
                actorSlots2[0].paint();
            }
            int itemId = slots[slot << 2];
            int itemInfo = slots[(slot << 2) + 1];
            short itemFrame;
            if (itemId == 0)
                itemFrame = 0;
            else
                itemFrame = (short) itemInfo;
            if (itemId != 0 || showAll)
            {
                // Bit 30 of the item info selects the item's next frame.
                layout[6] = (itemInfo & 1073741824) == 1073741824 ? (short) (itemFrame + 1) : itemFrame;
                layout[5] = 2;
                drawTile(layout, 0, 0);
                if (slots[(slot << 2) + 3] != 0)
                    sprites[2].drawFrame(graphics, 21, x + offsetX, y + offsetY, 0, 0, 0);
            }
            if ((showAll || mode == 2) && itemId != 0)
            {
                int[] info = computeSlotInfo(slots[(slot << 2) + 2]);
                sprites[1].drawFrame(graphics, info[0] + 83, x + 27 - 11 + offsetX, y + 29 - 7 + offsetY, 0, 0, 0);
                if (mode == 2)
                {
                    sprites[1].drawFrame(graphics, 88, x + 4 + offsetX, y + 32 + offsetY, 0, 0, 0);
                    // The bar scales info[2] against info[1] into 18 pixels: 5 of 10 gives 9.
                    // info[1] must be nonzero.
                    int barWidth = info[2] * 18 / info[1];
                    setClip(graphics, x + 4 + offsetX, y + 32 + offsetY, barWidth, 5);
                    // In that bar state the frame blinks on a six-tick cycle, three ticks on 89
                    // and three on 88; otherwise it stays on 89.
                    int blink = resultState == 4 && barAccum != LevelData.levelTable[levelRow][(levelCol << 2) + 2] ? animTick2 % 6 : 0;
                    sprites[1].drawFrame(graphics, blink < 3 ? 89 : 88, x + 4 + offsetX, y + 32 + offsetY, 0, 0, 0);
                    int fullWidth = Screen.screenWidth;
                    int fullHeight = Screen.screenHeight;
                    setClip(graphics, 0, 0, fullWidth, fullHeight);
                }
            }
            // highlightSlot is both the flag and the x shift of the highlight frame.
            if (highlightSlot != 0 && showCursor && selected == slot)
            {
                if (focused && mode == 0)
                    sprites[1].drawFrame(graphics, 90, highlightSlot + x + offsetX, y + offsetY, 0, 0, 0);
                else if (focused && mode == 1)
                    sprites[1].drawFrame(graphics, 95, highlightSlot + x + offsetX, y + offsetY, 0, 0, 0);
            }
        }
    }

    private static void drawPanel(int[] slots, int group, int firstRow, int selected, boolean showCursor, boolean showAll, boolean focused, int mode)
    {
        // Rows are capped at slots.length / 4 inside drawCharacters, so this larger count still
        // draws each slot once.
        drawCharacters(slots, group, firstRow, selected, 0, slots.length / 3, true, false, focused, mode);
    }

    /**
     * Source is read every pixelStep elements from sourceOffset + sourceX, each line moving
     * sourceOffset by sourceStride, while dest fills contiguously across lines. The loop ends only
     * when line equals lineEnd exactly, so their difference must be a multiple of lineStep.
     */
    private static final void mixColors(int[] source, int sourceOffset, int sourceX, int sourceStride, int[] dest, int line, int lineStep, int lineEnd, int width, int pixelStep, int alpha)
    {
        int alphaBits = (alpha & 255) << 24;
        int destIndex = 0;
        // additive blend, each channel saturates at its maximum
        while (line != lineEnd)
        {
            int sourceIndex = sourceOffset + sourceX;
            // Each line covers width + 1 pixels, since k runs from width down to 0.
            for (int k = width; k >= 0; k--)
            {
                int sourcePixel = source[sourceIndex];
                int destPixel = dest[destIndex];
                int sourceGreen = 65280 & sourcePixel;
                int sourceBlue = sourcePixel & 255;
                int destGreen = 65280 & destPixel;
                int destBlue = destPixel & 255;
                // Channels are summed in place and clamped so carry never spills into the next
                // channel: red 0xC0 plus 0x80 gives 0xFF.
                int red = (16711680 & sourcePixel) + (16711680 & destPixel);
                if (red > 16711680)
                    red = 16711680;
                int green = sourceGreen + destGreen;
                if (green > 65280)
                    green = 65280;
                int blue = sourceBlue + destBlue;
                if (blue > 255)
                    blue = 255;
                // Output alpha is always the alpha argument, whatever alpha the source or
                // destination held.
                dest[destIndex] = blue | (alphaBits | red | green);
                sourceIndex += pixelStep;
                destIndex++;
            }
            line += lineStep;
            sourceOffset += sourceStride;
        }
    }
	private static int tickCount;
	private static int valueIndex;
	public static int subState;
	private static boolean enabled;
	public static boolean needsUpdate;
	static boolean effectUseAlpha;
	static int srcWidth;
	static int srcHeight;
	private static int bytesLoaded;
	public static int[] actionArgs;
	static int effectFlags;
	static boolean highlightHidden;

	// Overlay blend of two pixel buffers; mode selects which buffer drives the blend
	private static final void mixColorsEx(int[] src, int srcBase, int srcOffset, int srcStride, int[] dst, int dstIdx, int dstStride, int rowEnd, int innerEnd, int innerStep, int alpha, int mode) {
		// di starts at 0 and is not reset per row, so dst is written as one packed block of rows
		// of innerEnd+1 pixels. dstIdx only counts rows and must reach rowEnd exactly in dstStride
		// steps, or the loop never ends. A driving channel under 128 multiplies (200 and 64 give
		// 100); otherwise it screens (100 and 192 give 255-(155*63>>7)=179). alpha must fit 0..255
		// because it is shifted straight into the top byte.
		if (mode == 0) {
			int di = 0;
			while (dstIdx != rowEnd) {
				int si = srcBase + srcOffset;
				for (int j = innerEnd; j >= 0; j--) {
					int dp = dst[di];
					int sp = src[si];
					int dR = (dp >> 16) & 0xFF;
					int dG = (dp >> 8) & 0xFF;
					int dB = dp & 0xFF;
					int sR = (sp >> 16) & 0xFF;
					int sG = (sp >> 8) & 0xFF;
					int sB = sp & 0xFF;
					int cB = sB < 128 ? (dB * sB >> 7) : (255 - ((255 - dB) * (255 - sB) >> 7));
					int cG = sG < 128 ? (dG * sG >> 7) : (255 - ((255 - dG) * (255 - sG) >> 7));
					int cR = sR < 128 ? (dR * sR >> 7) : (255 - ((255 - dR) * (255 - sR) >> 7));
					dst[di] = cB | ((alpha << 24) | (cR << 16) | (cG << 8));
					di++;
					si += innerStep;
				}
				dstIdx += dstStride;
				srcBase += srcStride;
			}
		} else {
			int di = 0;
			while (dstIdx != rowEnd) {
				int si = srcBase + srcOffset;
				for (int j = innerEnd; j >= 0; j--) {
					int sp = src[si];
					int dp = dst[di];
					int sR = (sp >> 16) & 0xFF;
					int sG = (sp >> 8) & 0xFF;
					int sB = sp & 0xFF;
					int dR = (dp >> 16) & 0xFF;
					int dG = (dp >> 8) & 0xFF;
					int dB = dp & 0xFF;
					int cB = dB < 128 ? (sB * dB >> 7) : (255 - ((255 - sB) * (255 - dB) >> 7));
					int cG = dG < 128 ? (sG * dG >> 7) : (255 - ((255 - sG) * (255 - dG) >> 7));
					int cR = dR < 128 ? (sR * dR >> 7) : (255 - ((255 - sR) * (255 - dR) >> 7));
					dst[di] = cB | ((alpha << 24) | (cR << 16) | (cG << 8));
					di++;
					si += innerStep;
				}
				dstIdx += dstStride;
				srcBase += srcStride;
			}
		}
	}

	/**
	 * Alpha is restored at the end so the item[9] override does not carry over to other draws.
	 * Frame 255 draws nothing, and a negative item[17] means a plain frame instead of an actor.
	 */
	private static void drawSpriteParts(short[] item, int x, int y) {
		short animId = item[5];
		short frameIdx = item[6];
		short actorIdx = item[17];
		short delay = item[14];
		short oX = item[15];
		short oY = item[16];
		Font s = sprites[animId];
		if (s == null) {
			return;
		}
		if (phase == 0 || phase == 2 || phaseTimer == 0) {
			int timer = 600 - phaseTimer - delay;
			int totalTime = timer;
			int txDir = -(oX * 5) / 100;
			int tyDir = -(oY * 5) / 100;
			// eased slide-in; a negative time eases the overshoot back
			if ((totalTime * 50 / 1000) >= 0) {
				int sumAll = 0;
				int sumProc = 0;
				for (int i = 1; i <= 30; i++) {
					sumAll += i;
					if (i >= (totalTime * 50 / 1000)) {
						sumProc += i;
					}
				}
				x += txDir + (sumAll - sumProc) * oX / sumAll;
				y += tyDir + (sumAll - sumProc) * oY / sumAll;
			} else {
				int sumAll = 0;
				int sumProc = 0;
				for (int i = 1; i <= 5; i++) {
					sumAll += i;
					if (i >= (-totalTime * 50 / 1000)) {
						sumProc += i;
					}
				}
				x += txDir * sumProc / sumAll;
				y += tyDir * sumProc / sumAll;
			}
		}
		int savedAlpha = s.getPalette();
		if (item[9] == 1) {
			s.setPalette(item[8]);
		}
		// For actions 28 and 29, 2, 3 or 4 active slots lift the actor by 90, 60 or 30 pixels; any
		// other count leaves it in place. Active slots are those without the sign bit.
		if (actorIdx >= 0 && actorSlots[actorIdx].currentAnim >= 0) {
			if (actorSlots[actorIdx].currentAnim == 28 || actorSlots[actorIdx].currentAnim == 29) {
				int activeCount = slotCount;
				for (int j = 0; j < slotCount; j++) {
					if ((indexTable[j] & 0x80000000) == Integer.MIN_VALUE) {
						activeCount--;
					}
				}
				Actor actor = actorSlots[actorIdx];
				if (activeCount == 2) {
					actor.posX = x + item[2];
					actor.posY = item[3] + y - 90;
				} else if (activeCount == 3) {
					actor.posX = x + item[2];
					actor.posY = item[3] + y - 60;
				} else if (activeCount == 4) {
					actor.posX = x + item[2];
					actor.posY = item[3] + y - 30;
				} else {
					actor.posX = x + item[2];
					actor.posY = item[3] + y;
				}
			} else {
				Actor actor = actorSlots[actorIdx];
				actor.posX = x + item[2];
				actor.posY = item[3] + y;
			}
			actorSlots[actorIdx].paint();
		} else if (frameIdx != 255) {
			s.drawFrame(graphics, frameIdx, item[2] + x, item[3] + y, 0, 0, 0);
		}
		s.setPalette(savedAlpha);
	}

	/**
	 * Draws min(entries.length, maxVisible) rows, so an empty array draws nothing. The entry index
	 * wraps by scroll, while the layout row is always firstItem + i.
	 */
	private static void drawRow(short[] entries, int layer, int firstItem, int selected, int scroll, int maxVisible, boolean hasSelection, int selectionActor) {
		int length = entries.length;
		for (int i = 0; i < (length < maxVisible ? length : maxVisible); i++) {
			int index = (scroll + i) % length;
			short highlightFrame = -1;
			int itemId = i + firstItem;
			int itemLength = tileMap[8][itemId].length;
			// Working on a copy keeps the frame and actor overrides out of tileMap.
			short[] item = new short[itemLength];
			for (int k = 0; k < itemLength; k++) {
				item[k] = tileMap[8][itemId][k];
			}
			short moveX = item[15];
			short moveY = item[16];
			int[] offset = getSlideOffset(item[14], moveX, moveY, 0, 0);
			int offsetX = offset[0];
			int offsetY = offset[1];
			if (hasSelection && selected == index) {
				highlightFrame = item[18];
				if (item[7] != -1) {
					item[17] = (short) selectionActor;
				}
			}
			// Without a selection, entries with the sign bit set are highlighted instead.
			if (!hasSelection && (entries[index] & 0x80000000) == Integer.MIN_VALUE) {
				highlightFrame = item[18];
			}
			if (highlightFrame > -1) {
				item[6] = highlightFrame;
			}
			drawTile(item, 0, 0);
			// The shared cursor at particleTable[2] follows the selected row only when no per-item
			// actor was given and highlightHidden is clear.
			if (hasSelection && selected == index && selectionActor == 0 && !highlightHidden) {
				Actor cursor = actorSlots[2];
				cursor.posX = item[2] + offsetX;
				cursor.posY = offsetY + item[3];
				actorSlots[2].paint();
			}
		}
	}

	/**
	 * Events act at once here: 4 switches to the target and clears it, 1 switches to state 4, and
	 * 2 and 3 show or hide the overlay and start a fade-in. Only state switches return true.
	 * pendingEvent is cleared before returning, so updateFade does not replay it.
	 */
	private static boolean applyState(int event, int target, int[] args) {
		actionArgs = args;
		activeCount = target;
		pendingAction = event;
		boolean handled;
		// Events 1 and 4 need a non-negative target, while 2 and 3 run regardless.
		if (event != 0 && activeCount >= 0 || pendingAction == 2 || pendingAction == 3) {
			if (event == 4) {
				switchState(activeCount);
				activeCount = -1;
				handled = true;
			} else if (event == 1) {
				switchState(4);
				handled = true;
			} else if (pendingAction == 2) {
				modalDialogOpen = true;
				menuState = 1;
				handled = false;
			} else {
				if (pendingAction == 3) {
					modalDialogOpen = false;
					menuState = 1;
				}
				handled = false;
			}
		} else {
			handled = false;
		}
		pendingAction = 0;
		return handled;
	}

	/**
	 * fadeProgress stays within 0..300 and moves by frameDelta. A pending event starts a fade-out
	 * only when no fade is running, and the event fires when progress reaches 0. Returns true only
	 * on the frame a fade finishes.
	 */
	private static boolean updateScene(boolean force) {
		if (pendingAction != 0 && menuState == 0) {
			menuState = -1;
		}
		if (menuState > 0) {
			actionStep += frameDelta;
			needsRedraw = true;
			if (actionStep > 300) {
				actionStep = 300;
				menuState = 0;
				return true;
			}
		} else if (menuState < 0) {
			actionStep -= frameDelta;
			needsRedraw = true;
			if (actionStep <= 0) {
				actionStep = 0;
				menuState = 0;
				// run the pending event once the fade-out is done
				if (pendingAction == 4) {
					switchState(activeCount);
				} else if (pendingAction == 1) {
					switchState(4);
				} else if (pendingAction == 2) {
					modalDialogOpen = true;
					menuState = 1;
				} else if (pendingAction == 3) {
					modalDialogOpen = false;
					menuState = 1;
				}
				pendingAction = 0;
				return true;
			}
		}
		return false;
	}

	// rect holds {left, top, right, bottom}
	static final boolean overlaps(int[] rect, int left, int top, int right, int bottom) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		return rect[2] < left ? false : rect[0] > right ? false : rect[3] < top ? false : rect[1] <= bottom;
	}

	/**
	 * Returns null if the entry cannot be located; otherwise an array of the entry's size, filled
	 * as far as reading got.
	 */
	private static byte[] readResource(String packName, int entry, boolean flag) {
		loadTextSet(packName);
		int remaining;
		int offset;
		int available;
		InputStream stream;
		byte[] data;
		try {
			remaining = seekEntry(entry);
			stream = packStream;
			available = stream.available();
			data = new byte[remaining];
			offset = 0;
		} catch (Throwable e) {
			return null;
		}
		while (remaining > 0) {
			try {
				int read = readStream(stream, data, offset, Math.min(remaining, available));
				offset += read;
				streamPos += read;
				remaining -= read;
				// A short read means the entry runs on into the next pack part. Any exception ends
				// the loop with the bytes read so far.
				if (remaining != 0 && read != -1) {
					// the entry continues in the next part of the pack
					stream = openDataFile(packName, packChunk + 1, null, 0);
					available = stream.available();
					continue;
				}
			} catch (Throwable e) {}
			break;
		}
		return data;
	}

	/**
	 * Returns {x, y} shifted by the slide-in offset, so passing 0, 0 yields the offset alone. Lane
	 * 0 adds the delay to the time, and lane 2 subtracts it for the step only.
	 */
	private static int[] getSlideOffset(int delay, int moveX, int moveY, int x, int y) {
		if (phase == 0 || phase == 2 || phaseTimer == 0) {
			int time = 700 - phaseTimer;
			if (phase == 0) {
				time += delay;
			}
			// The step is time/20, and the offset is the share of 1..35 below it. Time 400 gives
			// step 20, which is 190 of 630 of the move; step 36 or more gives the full move, and a
			// negative step adds nothing.
			int step = (phase == 2 ? time - delay : time) * 50 / 1000;
			if (step >= 0) {
				int partial = 0;
				int total = 0;
				for (int i = 1; i <= 35; i++) {
					total += i;
					if (i >= step) {
						partial += i;
					}
				}
				x = (total - partial) * moveX / total + x;
				y = (total - partial) * moveY / total + y;
			}
		}
		return new int[]{x, y};
	}

	/**
	 * Flags are tested in a fixed priority and only the first match runs. The result is null when
	 * the image was drawn directly here or no flag matched; otherwise it is what the chosen filter
	 * returns.
	 */
	static final int[] renderEffect(Graphics g, byte[] indices, int[] palette, int x, int y, int width, int height,
			int transform, boolean useAlpha, boolean blend) {
		effectUseAlpha = useAlpha;
		srcWidth = width;
		srcHeight = height;
		byte[] pixels;
		// These four effects need transformed pixels up front; the 0x2000 scale path transforms
		// them itself below.
		if ((effectFlags & 0x5600) != 0) {
			if ((transform & 4) != 0) {
				// rotated image: width and height swap
				srcWidth = height;
				srcHeight = width;
				width = srcWidth;
				height = srcHeight;
			}
			pixels = Font.transformPixels(indices, width, height, transform, null);
		} else {
			pixels = indices;
		}
		int[] buffer = Font.getPixelBuffer(null, width, height);
		int[] result;
		if ((effectFlags & 0x2000) != 0) {
			int blendMode = fadeTable[13][0];
			// Mode 1 forces no blending and 2 forces it; any other value keeps the caller's
			// choice.
			if (blendMode == 1) {
				blend = false;
			} else if (blendMode == 2) {
				blend = true;
			}
			int scaleX = getMenuSelection();
			int scaleY = getMenuCursor();
			int alpha = fadeTable[13][2];
			// A horizontal flip is applied while sampling, not by transformPixels. Rotated images
			// are the exception: flip stays 0 and the whole transform runs up front.
			int withoutFlip = transform & ~1;
			int flip;
			if ((transform & 4) != 0) {
				flip = 0;
			} else {
				flip = transform;
				transform = withoutFlip;
			}
			if (transform != 0) {
				if ((transform & 4) != 0) {
					srcWidth = height;
					srcHeight = width;
					width = srcWidth;
					height = srcHeight;
				}
				pixels = Font.transformPixels(pixels, width, height, transform, null);
				buffer = Font.getPixelBuffer(null, width, height);
			}
			// Sizes round up so a partial pixel is still drawn. Width 10 at 155% gives 15 with a
			// remainder, so 16; stepX is then 2560/16 = 160, or 0.625 source pixels per output
			// pixel.
			int scaledW = width * scaleX / 100;
			int dstW = (scaleX * width % 100 != 0 ? 1 : 0) + scaledW;
			int scaledH = height * scaleY / 100;
			int dstH = (scaleY * height % 100 != 0 ? 1 : 0) + scaledH;
			if (dstW > 0 && dstH > 0) {
				// 8.8 fixed-point source steps
				int stepX = (width << 8) / dstW;
				int stepY = (height << 8) / dstH;
				int limitX = Font.clipLimitX;
				int limitY = Font.clipLimitY;
				clip: {
					int visibleW;
					int skipX;
					if (x < 0) {
						visibleW = dstW + x;
						if (visibleW <= 0) {
							break clip;
						}
						skipX = -x;
						x = 0;
					} else {
						visibleW = dstW;
						skipX = 0;
					}
					int skipY;
					if (y < 0) {
						dstH += y;
						if (dstH <= 0) {
							break clip;
						}
						skipY = -y;
						y = 0;
					} else {
						skipY = 0;
					}
					int endX;
					if (x + visibleW > limitX) {
						visibleW = limitX - x;
						if (visibleW <= 0) {
							break clip;
						}
						endX = skipX + visibleW;
					} else {
						endX = dstW;
					}
					if (y + dstH <= limitY || (dstH = limitY - y) > 0) {
						// If the buffer cannot hold one visible row, nothing is drawn.
						int rowsPerChunk = buffer.length / visibleW;
						if (rowsPerChunk > 0) {
							if (alpha < 0) {
								// filled from the bottom up, one buffer chunk at a time
								int chunkSize = rowsPerChunk * visibleW;
								int srcX;
								if ((flip & 1) != 0) {
									srcX = (dstW - endX) * stepX;
								} else {
									srcX = (endX - 1) * stepX;
									stepX = -stepX;
								}
								// The first chunk drawn is the remainder at the bottom, so all
								// later chunks are full. For example, 25 rows at 10 per chunk draw
								// 5 rows at y+20, then 10 at y+10, then 10 at y.
								int chunkRows = dstH - dstH / rowsPerChunk * rowsPerChunk;
								if (chunkRows == 0) {
									chunkRows = rowsPerChunk;
								}
								int pos = chunkRows * visibleW;
								int chunkY = y + dstH - chunkRows;
								int rowsLeft = chunkRows;
								int srcY = (skipY + dstH) * stepY;
								while (true) {
									dstH--;
									if (dstH < 0) {
										break;
									}
									srcY -= stepY;
									int src = ((srcY >> 8) * width << 8) + srcX;
									int col = endX;
									while (true) {
										col--;
										if (col < skipX) {
											break;
										}
										pos--;
										buffer[pos] = palette[pixels[src >> 8] & 0xff];
										src += stepX;
									}
									if (--rowsLeft == 0) {
										drawPixelBlock(g, buffer, 0, visibleW, x, chunkY, visibleW, chunkRows, useAlpha);
										chunkY -= rowsPerChunk;
										chunkRows = rowsPerChunk;
										pos = chunkSize;
										rowsLeft = rowsPerChunk;
									}
								}
							} else {
								int srcStartX;
								if ((flip & 1) != 0) {
									srcStartX = (dstW - skipX - 1) * stepX;
									stepX = -stepX;
								} else {
									srcStartX = skipX * stepX;
								}
								int rowsLeft;
								if (!blend && !useAlpha) {
									int alphaBits = (alpha & 0xff) << 24;
									int pos = 0;
									int srcY = skipY * stepY;
									rowsLeft = rowsPerChunk;
									for (int row = 0; row < dstH; row++) {
										int rowStart = (srcY >> 8) * width;
										int col = 0;
										int srcX = srcStartX;
										while (col < visibleW) {
											buffer[pos] = palette[pixels[(srcX >> 8) + rowStart] & 0xff] & 0xffffff | alphaBits;
											col++;
											srcX += stepX;
											pos++;
										}
										if (--rowsLeft == 0) {
											drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk, true);
											y += rowsPerChunk;
											pos = 0;
											rowsLeft = rowsPerChunk;
										}
										srcY += stepY;
									}
								} else if (!blend && useAlpha) {
									int alphaBits = (alpha & 0xff) << 24;
									int pos = 0;
									int srcY = skipY * stepY;
									rowsLeft = rowsPerChunk;
									for (int row = 0; row < dstH; row++) {
										int rowStart = (srcY >> 8) * width;
										int col = 0;
										int srcX = srcStartX;
										while (col < visibleW) {
											int color = palette[pixels[(srcX >> 8) + rowStart] & 0xff] & 0xffffff;
											// magenta is the transparent color key
											if (color != 0xff00ff) {
												buffer[pos] = color | alphaBits;
												pos++;
											} else {
												buffer[pos] = 0;
												pos++;
											}
											col++;
											srcX += stepX;
										}
										if (--rowsLeft == 0) {
											drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk, true);
											y += rowsPerChunk;
											pos = 0;
											rowsLeft = rowsPerChunk;
										}
										srcY += stepY;
									}
								} else {
									int srcY = skipY * stepY;
									int pos = 0;
									rowsLeft = rowsPerChunk;
									for (int row = 0; row < dstH; row++) {
										int rowStart = (srcY >> 8) * width;
										int col = 0;
										int srcX = srcStartX;
										while (col < visibleW) {
											int index = (srcX >> 8) + rowStart;
											// Palette alpha is scaled by alpha/256, so alpha 128
											// on an opaque entry gives 127.
											int scaledAlpha = ((palette[pixels[index] & 0xff] >>> 24) * alpha >> 8 & 0xff) << 24;
											buffer[pos] = palette[pixels[index] & 0xff] & 0xffffff | scaledAlpha;
											col++;
											srcX += stepX;
											pos++;
										}
										if (--rowsLeft == 0) {
											drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk, true);
											y += rowsPerChunk;
											pos = 0;
											rowsLeft = rowsPerChunk;
										}
										srcY += stepY;
									}
								}
								// This flushes the rows left over when dstH is not a multiple of
								// rowsPerChunk.
								if (rowsLeft != rowsPerChunk) {
									drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk - rowsLeft, true);
								}
							}
						}
					}
				}
				result = null;
			} else {
				result = null;
			}
		} else if ((effectFlags & 0x1000) != 0) {
			int blendMode = fadeTable[12][0];
			boolean doBlend = blendMode == 1 ? false : blendMode == 2 ? true : blend;
			int count = width * height;
			int level = fadeTable[12][1];
			result = applyAlphaPixels(indexedToRgb(pixels, palette, buffer), buffer, count, level, useAlpha, doBlend);
		} else if ((effectFlags & 0x200) != 0) {
			int blendMode = fadeTable[9][0];
			boolean doBlend = blendMode == 1 ? false : blendMode == 2 ? true : blend;
			int count = width * height;
			int amount = fadeTable[9][2];
			int color = fadeTable[9][1];
			result = applyTint(indexedToRgb(pixels, palette, buffer), buffer, count, amount, color, useAlpha, doBlend);
		} else if ((effectFlags & 0x400) != 0) {
			int blendMode = fadeTable[10][0];
			boolean doBlend = blendMode == 1 ? false : blendMode == 2 ? true : blend;
			result = drawWave(g, indexedToRgb(pixels, palette, buffer), buffer, x, y, width, height, doBlend);
		} else if ((effectFlags & 0x20) != 0) {
			result = drawIndexedEffect(g, pixels, palette, buffer, x, y, width, height, transform, effectFlags & 0x1e0, fadeTable[5][0], 0, true);
		} else if ((effectFlags & 0x40) != 0) {
			result = drawIndexedEffect(g, pixels, palette, buffer, x, y, width, height, transform, effectFlags & 0x1e0, fadeTable[6][0], 0, true);
		} else if ((effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0 && (effectFlags & 0x4000) != 0) {
			int level = fadeTable[14][0];
			result = applyFill(indexedToRgb(pixels, palette, buffer), buffer, width * height, level);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * extra and flag are not forwarded, since the call always passes 0 and true.
	 */
	private static int[] drawIndexedEffect(Graphics g, byte[] indices, int[] palette, int[] buffer, int x, int y, int width, int height, int transform, int mode,
			int param, int extra, boolean flag) {
		return drawBlended(g, indexedToRgb(indices, palette, buffer), buffer, x, y, width, height, transform, mode, param, 0, true);
	}
  private static int[] activeIds;
  private static byte[] keyDownCounts;
  private static byte[] keyHeldState;
  static boolean suspended;
  static boolean hasAlpha;
  static int lastWidth;
  static int lastHeight;
  private static boolean cachedX;
  public static int cachedY;

  /**
   * Applies at most one effect, chosen from effectFlags bits in a fixed priority order, and records
   * the result size and alpha use in lastWidth, lastHeight and hasAlpha. Returns null when the
   * scaled image was drawn here or no effect applies.
   */
  static final int[] drawScaled(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean alpha, boolean keepAlpha)
  {
    hasAlpha = alpha;
    lastWidth = width;
    lastHeight = height;
    int[] src;
    // 0x5600 is the fill, alpha, wave and tint bits (0x4000, 0x1000, 0x400, 0x200). Those effects
    // work on pixels that are already transformed.
    if ((effectFlags & 0x5600) != 0)
    {
      // a rotated image swaps its width and height
      if ((transform & 0x4) != 0)
      {
        lastWidth = height;
        lastHeight = width;
        width = lastWidth;
        height = lastHeight;
      }
      src = Font.transformPixels(pixels, width, height, transform, null);
    }
    else
    {
      src = pixels;
    }
    int[] buffer = Font.getPixelBuffer(src, width, height);
    int[] result;
    if ((effectFlags & 0x2000) != 0)
    {
      // Mode 1 forces keepAlpha off and mode 2 forces it on. Any other value keeps the argument.
      int mode = fadeTable[13][0];
      if (mode == 1) keepAlpha = false;
      else if (mode == 2) keepAlpha = true;
      int scaleX = getMenuSelection();
      int scaleY = getMenuCursor();
      int opacity = fadeTable[13][2];
      // Without rotation the X flip bit is kept out of transformPixels and applied while sampling,
      // by walking the source backwards.
      int withoutFlipX = transform & ~1;
      int flip;
      if ((transform & 0x4) != 0)
      {
        flip = 0;
      }
      else
      {
        flip = transform;
        transform = withoutFlipX;
      }
      if (transform != 0)
      {
        if ((transform & 0x4) != 0)
        {
          lastWidth = height;
          lastHeight = width;
          width = lastWidth;
          height = lastHeight;
        }
        src = Font.transformPixels(src, width, height, transform, null);
        buffer = Font.getPixelBuffer(src, width, height);
      }
      // scale factors are percentages, rounded up
      int scaledWidth = (scaleX * width % 100 != 0 ? 1 : 0) + width * scaleX / 100;
      // Example for the width: 10 pixels at 33 percent gives 330 / 100 = 3, plus 1 for the
      // remainder, so 4.
      int scaledHeight = (scaleY * height % 100 != 0 ? 1 : 0) + height * scaleY / 100;
      if ((scaledWidth > 0) && (scaledHeight > 0))
      {
        // 8.8 fixed point steps through the source image
        int stepX = (width << 8) / scaledWidth;
        // Example: width 30 scaled to 45 gives stepX 7680 / 45 = 170, about two thirds of a source
        // pixel per output pixel.
        int stepY = (height << 8) / scaledHeight;
        int screenW = Font.clipLimitX;
        int screenH = Font.clipLimitY;
        clip:
        {
          int skipX;
          int drawWidth;
          if (x < 0)
          {
            drawWidth = scaledWidth + x;
            if (drawWidth <= 0) break clip;
            skipX = -x;
            x = 0;
          }
          else
          {
            drawWidth = scaledWidth;
            skipX = 0;
          }
          int skipY;
          if (y < 0)
          {
            // From here on scaledHeight counts visible rows only, and skipY holds the rows cut
            // from the top.
            scaledHeight += y;
            if (scaledHeight <= 0) break clip;
            skipY = -y;
            y = 0;
          }
          else
          {
            skipY = 0;
          }
          // endX is the exclusive end column in scaled space, so endX - skipX always equals
          // drawWidth.
          int endX;
          if (x + drawWidth > screenW)
          {
            drawWidth = screenW - x;
            if (drawWidth <= 0) break clip;
            endX = skipX + drawWidth;
          }
          else
          {
            endX = scaledWidth;
          }
          // When the bottom is clipped, scaledHeight is cut to the rows left on screen inside the
          // condition itself.
          if ((y + scaledHeight <= screenH) || ((scaledHeight = screenH - y) > 0))
          {
            // The buffer holds whole rows only and is flushed every rowsPerBlock rows. If it
            // cannot hold one visible row, nothing is drawn.
            int rowsPerBlock = buffer.length / drawWidth;
            if (rowsPerBlock > 0)
            {
              if (opacity < 0)
              {
                // rows are filled bottom up, the first block takes the remainder
                int fullBlock = rowsPerBlock * drawWidth;
                int srcX;
                if ((flip & 0x1) != 0)
                {
                  // The buffer is filled from its end, so without a flip the source is walked
                  // right to left, and with a flip left to right.
                  srcX = (scaledWidth - endX) * stepX;
                }
                else
                {
                  srcX = (endX - 1) * stepX;
                  stepX = -stepX;
                }
                // The bottom block is drawn first and takes the leftover rows, so every later
                // block is full. Example: 10 rows with 4 per block draws 2 rows at y+8, then 4 at
                // y+4 and 4 at y.
                int blockRows = scaledHeight - scaledHeight / rowsPerBlock * rowsPerBlock;
                if (blockRows == 0) blockRows = rowsPerBlock;
                int out = blockRows * drawWidth;
                int blockY = y + scaledHeight - blockRows;
                int rowsLeft = blockRows;
                // srcY starts one row below the last visible row and is stepped back before each
                // sample.
                int srcY = (skipY + scaledHeight) * stepY;
                while (true)
                {
                  scaledHeight--;
                  if (scaledHeight < 0) break;
                  srcY -= stepY;
                  // srcPos keeps 8 fractional bits, so the row offset is shifted up to match srcX.
                  int srcPos = ((srcY >> 8) * width << 8) + srcX;
                  int col = endX;
                  while (true)
                  {
                    col--;
                    if (col < skipX) break;
                    out--;
                    buffer[out] = src[srcPos >> 8];
                    srcPos += stepX;
                  }
                  if (--rowsLeft == 0)
                  {
                    drawPixelBlock(g, buffer, 0, drawWidth, x, blockY, drawWidth, blockRows, alpha);
                    blockY -= rowsPerBlock;
                    blockRows = rowsPerBlock;
                    // After the first block every block is full, so writing restarts at the end of
                    // a full block.
                    out = fullBlock;
                    rowsLeft = rowsPerBlock;
                  }
                }
              }
              else
              {
                int srcStartX;
                if ((flip & 0x1) != 0)
                {
                  srcStartX = (scaledWidth - skipX - 1) * stepX;
                  stepX = -stepX;
                }
                else
                {
                  srcStartX = skipX * stepX;
                }
                int rowsLeft;
                // Non-negative opacity replaces pixel alpha. It is applied uniformly here,
                // uniformly with magenta cut out in the next branch, and scaled per pixel in the
                // last.
                if (!keepAlpha && !alpha)
                {
                  int alphaBits = (opacity & 0xFF) << 24;
                  int out = 0;
                  int srcY = skipY * stepY;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcPos = srcStartX;
                    while (col < drawWidth)
                    {
                      buffer[out] = src[(srcPos >> 8) + rowStart] & 0xFFFFFF | alphaBits;
                      col++;
                      srcPos += stepX;
                      out++;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      out = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    srcY += stepY;
                  }
                }
                else if (!keepAlpha && alpha)
                {
                  int alphaBits = (opacity & 0xFF) << 24;
                  int out = 0;
                  int srcY = skipY * stepY;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcPos = srcStartX;
                    while (col < drawWidth)
                    {
                      int color = src[(srcPos >> 8) + rowStart] & 0xFFFFFF;
                      // magenta is the transparent key colour
                      if (color != 16711935)
                      {
                        buffer[out] = color | alphaBits;
                        out++;
                      }
                      else
                      {
                        buffer[out] = 0;
                        out++;
                      }
                      col++;
                      srcPos += stepX;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      out = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    srcY += stepY;
                  }
                }
                else
                {
                  int srcY = skipY * stepY;
                  int out = 0;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcPos = srcStartX;
                    while (col < drawWidth)
                    {
                      int index = (srcPos >> 8) + rowStart;
                      // Alpha is scaled by opacity / 256, so a pixel alpha of 255 with opacity 255
                      // gives 254.
                      int alphaBits = ((src[index] >>> 24) * opacity >> 8 & 0xFF & 0xFF) << 24;
                      buffer[out] = src[index] & 0xFFFFFF | alphaBits;
                      col++;
                      srcPos += stepX;
                      out++;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      out = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    srcY += stepY;
                  }
                }
                // Flushes a partly filled last block. Example: 10 rows with 4 per block leaves
                // rowsLeft at 2, so 2 rows are drawn.
                if (rowsLeft != rowsPerBlock)
                {
                  drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock - rowsLeft, true);
                }
              }
            }
          }
        }
      }
      // The scaled image was drawn here, so the caller gets no pixels to draw.
      result = null;
    }
    else if ((effectFlags & 0x1000) != 0)
    {
      int mode = fadeTable[12][0];
      boolean useAlpha = mode == 1 ? false : mode == 2 ? true : keepAlpha;
      result = applyAlphaPixels(src, buffer, width * height, fadeTable[12][1], alpha, useAlpha);
    }
    else if ((effectFlags & 0x200) != 0)
    {
      int mode = fadeTable[9][0];
      boolean useAlpha = mode == 1 ? false : mode == 2 ? true : keepAlpha;
      result = applyTint(src, buffer, width * height, fadeTable[9][2], fadeTable[9][1], alpha, useAlpha);
    }
    else if ((effectFlags & 0x400) != 0)
    {
      int mode = fadeTable[10][0];
      result = drawWave(g, src, buffer, x, y, width, height, mode == 1 ? false : mode == 2 ? true : keepAlpha);
    }
    else if ((effectFlags & 0x20) != 0)
    {
      // The whole 0x1E0 mask is passed, so every set blend bit is applied. Only the level comes
      // from row 5 here and from row 6 in the next branch.
      result = drawBlended(g, src, buffer, x, y, width, height, transform, effectFlags & 0x1E0, fadeTable[5][0], 0, true);
    }
    else if ((effectFlags & 0x40) != 0)
    {
      result = drawBlended(g, src, buffer, x, y, width, height, transform, effectFlags & 0x1E0, fadeTable[6][0], 0, true);
    }
    else if (((effectFlags & 0x80) == 0) && ((effectFlags & 0x100) == 0) && ((effectFlags & 0x4000) != 0))
    {
      result = applyFill(src, buffer, width * height, fadeTable[14][0]);
    }
    else
    {
      result = null;
    }
    return result;
  }

  // cols holds the height on entry and becomes the column count after rotation is taken into account
  static final int[] drawBlended(Graphics g, int[] src, int[] buffer, int x, int y, int width, int cols, int transform, int effects, int level, int extra, boolean flag)
  {
    // Clips to the graphics clip, with buffer holding the visible rows packed on entry. Returns
    // src unchanged when nothing is visible.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int rows;
    if ((transform & 0x4) != 0)
    {
      rows = width;
    }
    else
    {
      rows = cols;
      cols = width;
    }
    int visibleRows;
    if (y + rows > clipHeight + clipY)
    {
      visibleRows = clipHeight + clipY - y;
    }
    else
    {
      visibleRows = rows;
    }
    int visibleCols;
    if (x + cols > clipWidth + clipX)
    {
      visibleCols = clipWidth + clipX - x;
    }
    else
    {
      visibleCols = cols;
    }
    int skipCols;
    if (x < clipX)
    {
      skipCols = clipX - x;
      int clippedX = x + skipCols;
      visibleCols -= skipCols;
    }
    else
    {
      skipCols = 0;
    }
    int skipRows;
    if (y < clipY)
    {
      skipRows = clipY - y;
      visibleRows -= skipRows;
      int clippedY = y + skipRows;
    }
    else
    {
      skipRows = 0;
    }
    int[] result;
    if ((cols > 0) && (visibleCols > 0))
    {
      if ((rows > 0) && (visibleRows > 0))
      {
        // spread the packed visible rows to their place inside the full block
        if ((visibleCols != cols) || (visibleRows != rows))
        {
          // Rows are moved from the last one back because each target index is at or past its
          // source index (cols >= visibleCols). Copying forward would overwrite packed rows not
          // yet moved.
          for (int row = visibleRows - 1; row >= 0; row--)
          {
            System.arraycopy(buffer, row * visibleCols, buffer, (row + skipRows) * cols + skipCols, visibleCols);
          }
        }
        if ((transform & 0x4) != 0)
        {
          int step;
          int start;
          int end;
          if ((transform & 0x1) != 0)
          {
            step = -1;
            start = rows - 1;
            end = -1;
          }
          else
          {
            step = 1;
            start = 0;
            end = rows;
          }
          int lastCol = cols - 1;
          int rowStep = -rows;
          int rowStart = (cols - 1) * rows;
          if ((transform & 0x2) != 0)
          {
            rowStep = rows;
            rowStart = 0;
          }
          // Set effect bits are applied one after another in the order 0x20, 0x40, 0x80, 0x100,
          // all writing into buffer.
          if ((effects & 0x20) != 0)
            mixColors(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level);
          if ((effects & 0x40) != 0)
            blendPixels(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level);
          if ((effects & 0x80) != 0)
            mixColorsEx(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level, extra);
          if ((effects & 0x100) != 0)
            blendPixels2(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level);
        }
        else
        {
          int end;
          int step;
          int start;
          if ((transform & 0x2) != 0)
          {
            end = -1;
            step = -1;
            start = rows - 1;
          }
          else
          {
            end = rows;
            step = 1;
            start = 0;
          }
          int lastCol = cols - 1;
          int colStep;
          int colStart;
          if ((transform & 0x1) != 0)
          {
            colStep = -1;
            colStart = cols - 1;
          }
          else
          {
            colStep = 1;
            colStart = 0;
          }
          int srcRowStep = step * width;
          int srcRowStart = start * width;
          if ((effects & 0x20) != 0)
            mixColors(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level);
          if ((effects & 0x40) != 0)
            blendPixels(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level);
          if ((effects & 0x80) != 0)
            mixColorsEx(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level, extra);
          if ((effects & 0x100) != 0)
            blendPixels2(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level);
        }
        lastWidth = cols;
        lastHeight = rows;
        // hasAlpha is set only when level is below 255.
        hasAlpha = level < 255;
        result = buffer;
      }
      else
      {
        result = src;
      }
    }
    else
    {
      result = src;
    }
    return result;
  }

  private static final int[] drawWave(Graphics g, int[] src, int[] buffer, int x, int y, int width, int height, boolean keepAlpha)
  {
    int waveX = fadeTable[10][1];
    int waveWidth = fadeTable[10][2];
    int color = fadeTable[10][3] & 0xFFFFFF;
    int shift = fadeTable[10][5];
    int maxAlpha = (1 << shift) - 1;
    // A non-zero flag makes waveX relative to the sprite's x and puts it at the band centre.
    if (fadeTable[10][4] != 0)
      waveX = waveX - x - (waveWidth >> 1);
    // The sprite is drawn unchanged first. The returned buffer holds only the coloured band to be
    // drawn over it.
    drawPixelBlock(g, src, 0, width, x, y, width, height, true);
    if (!keepAlpha)
    {
      int index = 0;
      for (int row = 0; row < height; row++)
      {
        for (int col = 0; col < width; col++)
        {
          int alpha = 0;
          if ((col > waveX) && (col < waveX + waveWidth) && ((src[index] & ~0xFFFFFF) != 0))
          {
            int offset = col - ((waveWidth >> 1) + waveX);
            // Alpha falls linearly from the band centre to its edges. Example: waveWidth 20, shift
            // 8 and offset 5 give 255 - 1279 / 10 = 128. At the centre, -1 / 10 truncates to 0,
            // giving 255.
            alpha = maxAlpha - (((offset < 0 ? -offset : offset) << shift) - 1) / (waveWidth >> 1);
          }
          buffer[index] = (alpha & 0xFF) << 24 | color;
          index++;
        }
      }
    }
    else
    {
      int index = 0;
      for (int row = 0; row < height; row++)
      {
        for (int col = 0; col < width; col++)
        {
          int alpha = 0;
          if ((col > waveX) && (col < waveX + waveWidth) && ((src[index] & ~0xFFFFFF) != 0))
          {
            int offset = col - ((waveWidth >> 1) + waveX);
            alpha = maxAlpha - ((offset < 0 ? -offset : offset) << shift) / (waveWidth >> 1);
          }
          buffer[index] = (alpha * (src[index] >>> 24) >> 8 & 0xFF) << 24 | color;
          index++;
        }
      }
    }
    hasAlpha = true;
    return buffer;
  }

  private static final int[] indexedToRgb(byte[] indices, int[] palette, int[] target)
  {
    int[] result = Font.getPixelBuffer(target);
    int i = indices.length;

    while (--i >= 0)
    {
      // Index bytes are read unsigned, 0..255, so the palette must cover every index used. The
      // result must be at least indices.length long.
      result[i] = palette[(indices[i] & 0xFF)];
    }

    return result;
  }

  private static final int[] applyFill(int[] src, int[] dst, int count, int color)
  {
    while (count > 0)
    {
      count--;
      // Only pixels with a non-zero alpha byte take the colour. Transparent ones are copied.
      if ((src[count] & ~0xFFFFFF) != 0)
      {
        dst[count] = color;
      }
      else
      {
        dst[count] = src[count];
      }
    }
    // -16777216 is 0xFF000000, so hasAlpha is left untouched only for a fully opaque fill colour.
    if ((color & ~0xFFFFFF) != -16777216)
    {
      hasAlpha = true;
    }
    return dst;
  }

  private static final int[] applyTint(int[] src, int[] dst, int count, int mix, int alphaLevel, boolean alpha, boolean keepAlpha)
  {
    if (alphaLevel < 0)
    {
      if (mix <= 0)
      {
        // A mix at or below 0 copies red into green and blue, keeping alpha and red.
        while (count != 0)
        {
          count--;
          int pixel = src[count];
          int red = pixel >> 16 & 0xFF & 0xFF;
          dst[count] = pixel & ~0xFFFF | red << 8 | red;
        }
      }
      else
      {
        // Returns src itself, not dst.
        if (mix >= 255)
          return src;
        // Green and blue move from red towards their own value by mix / 256. Example: red 200,
        // green 100 and mix 128 give -100 * 128 >> 8 = -50, so green becomes 150.
        while (count != 0)
        {
          count--;
          int pixel = src[count];
          int red = pixel >> 16 & 0xFF & 0xFF;
          dst[count] = pixel & ~0xFFFF;
          dst[count] = ((((pixel >> 8 & 0xFF & 0xFF) - red) * mix >> 8) + red & 0xFF) << 8 | dst[count];
          dst[count] = (((pixel & 0xFF) - red) * mix >> 8) + red & 0xFF | dst[count];
        }
      }
    }
    else
    {
      // A non-negative alphaLevel gives a grey made from red, with alpha set from alphaLevel.
      hasAlpha = true;
      if (keepAlpha)
      {
        while (count != 0)
        {
          count--;
          int red = src[count] >> 16 & 0xFF & 0xFF;
          dst[count] = red | (((src[count] >>> 24) * alphaLevel >> 8 & 0xFF) << 24 | red << 16 | red << 8);
        }
      }
      else if (alpha)
      {
        int alphaBits = alphaLevel << 24;
        while (count != 0)
        {
          count--;
          // Only red and blue are compared, so a pixel with any green value counts as the key.
          int pixel = src[count];
          // magenta is the transparent key colour
          if ((pixel & 0xFF00FF) != 16711935)
          {
            int red = pixel >> 16 & 0xFF & 0xFF;
            dst[count] = red | (red << 16 | alphaBits | red << 8);
          }
          else
          {
            dst[count] = 0;
          }
        }
      }
      else
      {
        int alphaBits = alphaLevel << 24;
        while (count != 0)
        {
          count--;
          int red = src[count] >> 16 & 0xFF & 0xFF;
          dst[count] = red | (red << 16 | alphaBits | red << 8);
        }
      }
    }
    return dst;
  }

  private static final int[] applyAlphaPixels(int[] src, int[] dst, int count, int level, boolean alpha, boolean keepAlpha)
  {
    // level is clamped to 0..255, so 300 gives 255 and -5 gives 0.
    int clamped = 255;
    if (level < 0) clamped = 0;
    else if (level <= 255) clamped = level;
    int opacity = clamped & 0xFF;
    if (keepAlpha)
    {
      while (count > 0)
      {
        count--;
        int pixelAlpha = src[count] >>> 24;
        if (pixelAlpha != 0)
        {
          dst[count] = (pixelAlpha * opacity >> 8 & 0xFF) << 24 | src[count] & 0xFFFFFF;
        }
        else
        {
          // Fully transparent pixels are cleared to 0, colour included.
          dst[count] = 0;
        }
      }
    }
    else if (alpha)
    {
      int alphaBits = opacity << 24;
      while (count > 0)
      {
        count--;
        if ((src[count] & ~0xFFFFFF) != 0)
        {
          dst[count] = src[count] & 0xFFFFFF | alphaBits;
        }
        else
        {
          dst[count] = 0;
        }
      }
    }
    else
    {
      int alphaBits = opacity << 24;
      while (count > 0)
      {
        count--;
        dst[count] = src[count] & 0xFFFFFF | alphaBits;
      }
    }
    hasAlpha = true;
    return dst;
  }

  /**
   * Returns x, y, width and height for the command's sprite (entry 5) and frame (entry 6) at the
   * position in entries 2 and 3.
   */
  private static int[] buildSpriteBounds(short[] command)
  {
    int[] bounds = new int[4];
    short spriteId = command[5];
    short frame = command[6];
    short posX = command[2];
    short posY = command[3];
    Font sprite = sprites[spriteId];
    if (sprite.getFrameRectCount(frame) > 0)
    {
      int[] rect = new int[4];
      sprite.getFrameRect(frame, 0, rect, 0);
      bounds[0] = (rect[0] + posX);
      // The rect from getFrameRect is offset by the command's position.
      bounds[1] = (rect[1] + posY);
      bounds[2] = rect[2];
      bounds[3] = rect[3];
    }
    else
    {
      int[] rect = new int[4];
      sprite.getFrameBounds(rect, frame, posX, posY, 0, false);
      bounds[0] = rect[0];
      bounds[1] = rect[1];
      // getFrameBounds gives two corners, turned here into width and height. Its origin is used as
      // is, since posX and posY were passed in.
      bounds[2] = (rect[2] - rect[0]);
      bounds[3] = (rect[3] - rect[1]);
    }
    return bounds;
  }

  /**
   * Builds a 205 command holding id, position, argument count, entries 5..10 copied from source,
   * entry 11 set to 1, entries 12..16 zeroed and value at entry 17.
   */
  private static short[] buildSpriteData(int id, int value, int posX, int posY, short[] source)
  {
    // Entry 17 is written, so getArgCount(205) must be at least 13 and source needs at least 11
    // entries. Every value is narrowed to short.
    int argCount = getArgCount(205);
    short[] command = new short[argCount + 5];

    command[0] = 205;
    command[1] = ((short)id);
    command[2] = ((short)posX);
    command[3] = ((short)posY);
    command[4] = ((short)argCount);
    command[5] = source[5];
    command[6] = source[6];
    command[7] = source[7];
    command[8] = source[8];
    command[9] = source[9];
    command[10] = source[10];
    command[11] = 1;
    command[12] = 0;
    command[13] = 0;
    command[14] = 0;
    command[15] = 0;
    command[16] = 0;
    command[17] = ((short)value);

    return command;
  }

  private static byte keyToIndex(int key)
  {
    Integer keyObject = new Integer(key);
    byte value;
    // Returns 0 when no map exists or the key is in neither map. The fallback is consulted only on
    // a miss in keyMap.
    if (keyMap == null) {
      value = 0;
    }
    else {
      Integer cached = (Integer)keyMap.get(keyObject);
      if (cached != null)
      {
        // Stored values are narrowed to byte, so a stored 200 reads as -56.
        value = cached.byteValue();
      }
      else
      {
        Integer fallback = (Integer)keyMapAlt.get(keyObject);
        value = fallback != null ? fallback.byteValue() : (byte) 0;
      }
    }
    return value;
  }

  protected static void initOnce()
  {
    // Actor.initialize runs only while suspended is false, so repeated calls do nothing until it
    // is cleared.
    if (!suspended)
    {
      suspended = true;

      SoundManager.initialize();
    }
  }

  public static boolean isKeyDown(int key) {
    // key must be a valid index into keyDownCounts. Any positive count means down, while
    // isStateActive needs exactly 1 and isStateReady a negative count.
    return keyDownCounts[key] > 0;
  }

  private void initEngine() {
    setFullScreenMode(true);
    // The screen is made current only when it is not already.
    if ((listener != null) && (listener.getCurrent() != this))
      listener.setCurrent(this);
  }

  public static boolean isStateActive(int key)
  {
    return keyDownCounts[key] == 1;
  }

  public static void updateStates() {
    // Does nothing before the key arrays exist, and clears only the first keyBufferSize entries.
    if ((keyDownCounts == null) || (keyHeldState == null)) {
      return;
    }
    for (int i = 0; i < keyBufferSize; i++) {
      keyDownCounts[i] = 0;
      keyHeldState[i] = 0;
    }
  }

  public static boolean isStateReady(int key) {
    return keyDownCounts[key] < 0;
  }

  public static int findPressedKey() {
    int i = keyBufferSize;
    while (--i >= 0) {
      // Returns the highest index whose count is exactly 1, or -1 when there is none.
      if (keyDownCounts[i] == 1) {
        return i;
      }
    }
    return -1;
  }
    // Quarter, half, three-quarter and full turn of the angle table.
    static final int colorMax = 256;
    static final int colorMid = 512;
    static final int colorMin = 768;
    static final int colorLow = 1024;

    private static int keyDownCount;
    private static int bytesRead;
    private static boolean isReconnecting;
    private static boolean needsSync;
    private static boolean requestsPending;
    static int currentSpriteId;
    private static int animFrame2;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean soundReady;
    private static boolean running;
    private static boolean dialogShown;
    private static int[] levelScores;
    private static int idleTimer;
    private static byte[] levelBytes;
    public static boolean isBackground;

    // Sine lookup over a quarter-wave table, mirrored for the other quadrants.
    static int getSin(int angle) {
        // Negative angles are folded to their magnitude before wrapping, so getSin(-a) equals
        // getSin(a); the mask keeps the index in 0..1023.
        int index = (angle < 0 ? -angle : angle) & (colorLow - 1);
        // This range reads the table directly, and index 256 itself is read here, so indexTable1
        // needs at least 257 entries.
        if (index <= colorMax) {
            return indexTable1[index];
        }
        // Example: index 300 reads indexTable1[212] and negates it.
        if (index < colorMid) {
            return -indexTable1[colorMid - index];
        }
        // Example: index 700 reads indexTable1[188] and negates it.
        if (index <= colorMin) {
            return -indexTable1[index - colorMid];
        }
        // Example: index 900 reads indexTable1[124] unchanged.
        return indexTable1[colorLow - index];
    }

    /**
     * Returns the value a quarter turn away divided by the sine, scaled by 256. A zero sine gives
     * Integer.MAX_VALUE instead of a division by zero.
     */
    static int offsetAt(int angle) {
        int sinValue = getSin(angle);
        if (sinValue == 0) {
            return Integer.MAX_VALUE;
        }
        return (getSin(colorMax - angle) << 8) / sinValue;
    }

    // Table lookup on a shifted input, with the result shifted back by half the input shift.
    static int fixedScale(int value) {
        // Every branch at or above 256 shifts the input so the table index lands in 64..255, so
        // indexTable2 needs 256 entries. Example: 100000 takes the ">> 10" branch, reads index 97
        // and shifts the result left by 1.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return indexTable2[value >> 24] << 8;
                    }
                    return indexTable2[value >> 22] << 7;
                }
                if (value >= 67108864) {
                    return indexTable2[value >> 20] << 6;
                }
                return indexTable2[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return indexTable2[value >> 16] << 4;
                }
                return indexTable2[value >> 14] << 3;
            }
            if (value >= 262144) {
                return indexTable2[value >> 12] << 2;
            }
            return indexTable2[value >> 10] << 1;
        }
        if (value < 256) {
            if (value >= 0) {
                return indexTable2[value] >> 4;
            }
            // Negative input always returns 0.
            return 0;
        }
        if (value < 4096) {
            if (value < 1024) {
                return indexTable2[value >> 2] >> 3;
            }
            return indexTable2[value >> 4] >> 2;
        }
        if (value < 16384) {
            return indexTable2[value >> 6] >> 1;
        }
        return indexTable2[value >> 8];
    }
    private static int dataSource;
    static int peekByte;
    private static boolean flagBit;

    private static void closeStream() {
        try {
            if (packStream != null) {
                try {
                    packStream.close();
                } catch (Throwable e) {
                    // ignore
                }
                resourceStream = null;
                packStream = null;
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * An entry spans dataOffsets[entry] to dataOffsets[entry + 1], so entry + 1 must be a valid
     * index. The first byte is read as peekByte, which is why the returned length is one less than
     * the span.
     */
    private static int seekEntry(int entry) {
        int offset = dataOffsets[entry];
        int length = (dataOffsets[entry + 1] - offset) - 1;
        int block = 0;
        try {
            // This splits a global offset into a block number and an offset within it. Example:
            // chunkSize 1000 and offset 2500 give block 2 and offset 500. An offset equal to
            // chunkSize stays in the earlier block because the test is strict.
            while (offset > chunkSize) {
                offset -= chunkSize;
                block++;
            }
            InputStream s = openDataFile(dataName, block, null, 0);
            s.available();
            // The stream can only skip forward, so a target behind the current position reopens
            // the block from its start.
            if (streamPos > offset) {
                closeStream();
                s = openDataFile(dataName, block, null, 0);
            }
            s.skip(offset - streamPos);
            // The byte cast sign-extends, so peekByte ends up in -128..127.
            peekByte = (byte) s.read();
            if (peekByte >= 127) {
                peekByte -= 127;
                flagBit = true;
            } else {
                flagBit = false;
            }
            // One byte past the offset has been consumed by the peek.
            streamPos = offset + 1;
        } catch (Throwable e) {
            // ignore
        }
        // Read errors are swallowed, so the length is returned even when the seek failed.
        return length;
    }

    private static void clearStreamState() {
        closeStream();
        dataName = null;
        dataOffsets = null;
    }

    /**
     * Returns the entry length, capped at what the stream reports as available. A failing
     * available() counts as 0.
     */
    private static int availableBytes(int entry) {
        int length = seekEntry(entry);
        int available = 0;
        resourceStream = packStream;
        try {
            available = packStream.available();
        } catch (Throwable e) {
            // ignore
        }
        return length > available ? available : length;
    }

    private static void finishLoad() {
        clearStreamState();
        // Only source 3 drops the cached bytes; other sources keep them.
        if (dataSource == 3) {
            packBuffer = null;
        }
        System.gc();
    }

    private static int readByte() {
        int result = 0;
        try {
            // If reading fails, 0 is returned but streamPos still advances, so the position tracks
            // bytes requested rather than bytes received. At the end of the stream the -1 from
            // read() is passed through.
            result = resourceStream.read();
        } catch (Exception e) {
            // ignore
        }
        streamPos++;
        return result;
    }

    private static Object readObject(int entry) {
        return readArray(new ByteArrayInputStream(loadBytes(entry)));
    }

    private static int readInt() {
        // This is little-endian. Java evaluates the operands left to right, so the first byte read
        // is the lowest. Example: bytes 01 02 00 00 give 513.
        return (readByte() & 255) | ((readByte() & 255) << 8)
                | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }

    static final byte[] loadBytes(int index) {
        return readResource(dataName, index, false);
    }

    private static byte[][] dataList;

    static String getString(int index) {
        String s;
        // An index past the end, or a failed UTF-8 decode, yields an empty string. A negative
        // index is not guarded.
        if (index >= dataList.length) {
            s = "";
        } else {
            s = "";
            try {
                s = new String(dataList[index], "UTF-8");
            } catch (Exception e) {
                // ignore
            }
        }
        return s;
    }

    private static void releaseBuffer() {
        if (dataFile != null) {
            try {
                if (false) {
                    throw (ReleaseException) null;
                }
                dataFile.close();
            } catch (ReleaseException e) {
                // ignore
            }
            // The reference is cleared even when release throws, so the buffer is never released
            // twice.
            dataFile = null;
        }
    }
    private static int viewOffsetY;
    private static Image cachedImage;
    private static Graphics cachedSprite;

    /**
     * Only slots 0, 1, 5, 6 and 9..14 are allocated and the others stay null. Each slot must exist
     * before initDefaults writes into it.
     */
    private static void initTables() {
        effectFlags = 0;
        viewOffsetY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        fadeTable = new int[16][];
        fadeTable[0] = new int[5];
        initDefaults(0);
        fadeTable[1] = new int[6];
        initDefaults(1);
        fadeTable[9] = new int[3];
        initDefaults(9);
        fadeTable[10] = new int[6];
        initDefaults(10);
        fadeTable[11] = new int[20];
        initDefaults(11);
        fadeTable[12] = new int[2];
        initDefaults(12);
        fadeTable[13] = new int[5];
        initDefaults(13);
        fadeTable[14] = new int[1];
        initDefaults(14);
        fadeTable[5] = new int[1];
        initDefaults(5);
        fadeTable[6] = new int[1];
        initDefaults(6);
        animFrame2 = 0;
        // Once this is set, loading step 52 skips the rebuild until step 20 clears it.
        initialized = true;
    }

    private static int[] paletteBuffer;
    private static int paletteIndex;
    private static Image paletteImage;

    public static void setFillColor(int color) {
        // The image is rebuilt only when the color changes or no image exists yet.
        if (color != paletteIndex || paletteImage == null) {
            paletteIndex = color;
            // Font.sharedPixels is reused as scratch and overwritten here. If it is non-null it
            // must hold at least 256 ints, since 16 x 16 = 256 pixels are written.
            paletteBuffer = Font.sharedPixels;
            if (paletteBuffer == null) {
                paletteBuffer = new int[256];
            }
            for (int i = 256; i > 0; ) {
                paletteBuffer[--i] = color;
            }
            paletteImage = Image.createRGBImage(paletteBuffer, 16, 16, true);
        }
    }

    static final int getMenuSelection() {
        int result = fadeTable[13][1];
        // 100 marks slot 1 as unset (initDefaults puts 100 into slots 1, 3 and 4), so the value
        // falls back to slot 3.
        if (result == 100) {
            result = fadeTable[13][3];
        }
        return result;
    }

    static final int swapColorBytes(int color) {
        // Alpha and the 0xFF0000 byte are kept, and that byte is copied into both lower bytes.
        // Example: 0x12345678 gives 0x12343434.
        return ((color & 16711680) >> 16 & 255 & 255) | (color & -65536)
                | (((color & 16711680) >> 16 & 255) << 8);
    }

    static final int getMenuCursor() {
        int result = fadeTable[13][1];
        // As in getMenuSelection, 100 in slot 1 falls back to a separate slot, here slot 4.
        if (result == 100) {
            result = fadeTable[13][4];
        }
        return result;
    }

    private static void initDefaults(int index) {
        switch (index) {
            case 0:
                fadeTable[0][4] = 250;
                break;
            case 1:
                fadeTable[1][3] = 250;
                break;

            case 5:
                fadeTable[5][0] = 255;
                break;

            case 6:
                fadeTable[6][0] = 255;
                break;

            case 9:
                fadeTable[9][1] = -1;
                fadeTable[9][0] = -1;
                fadeTable[9][2] = 0;
                break;

            case 10:
                fadeTable[10][1] = 0;
                fadeTable[10][2] = 40;
                fadeTable[10][3] = 16777215;
                fadeTable[10][4] = 0;
                fadeTable[10][5] = 8;
                fadeTable[10][0] = -1;
                break;

            case 11:
                fadeTable[11][0] = 172;
                fadeTable[11][1] = 104;
                fadeTable[11][2] = 2;
                fadeTable[11][3] = 0;
                fadeTable[11][4] = 0;
                fadeTable[11][5] = 0;
                fadeTable[11][6] = 256;
                fadeTable[11][7] = 512;
                fadeTable[11][8] = 4;
                fadeTable[11][9] = 4;
                fadeTable[11][10] = 16;
                fadeTable[11][11] = 112;
                fadeTable[11][12] = 64;
                fadeTable[11][13] = 72;
                fadeTable[11][14] = 3;
                break;

            case 12:
                fadeTable[12][1] = 255;
                fadeTable[12][0] = -1;
                break;

            case 13:
                fadeTable[13][1] = 100;
                fadeTable[13][2] = -1;
                fadeTable[13][0] = -1;
                fadeTable[13][3] = 100;
                fadeTable[13][4] = 100;
                break;

            case 14:
                fadeTable[14][0] = -16777216;
                break;
        }
    }

    static final void setTextColor(int color) {
        // Writing all three slots makes getMenuSelection and getMenuCursor both return this color.
        fadeTable[13][1] = color;
        fadeTable[13][3] = color;
        fadeTable[13][4] = color;
    }

    static final int getClipFlags(Graphics graphics) {
        return graphics.getClipX();
    }

    private static int readStreamByte(InputStream stream) throws IOException {
        int b = stream.read();
        // End of stream (-1) is returned but not counted.
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    // Writes value as four little-endian bytes and returns the offset after them.
    static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static short readShort(byte[] buffer, int offset) {
        // The bytes are read little-endian and the short cast restores the sign. Example: 00 80
        // gives -32768 and FF 7F gives 32767.
        return (short) (((buffer[offset] & 255) << 0) | ((buffer[offset + 1] & 255) << 8));
    }

    // Runs the current step of the loading sequence in activeTable.
    private static void runLoadStep() {
        // Each call runs one step, the one at activeTable[loadStep]. Any exception in a step
        // is swallowed, and the step counter advances, also past a repeating step.
        isReconnecting = true;
        try {
            switch (activeTable[loadStep]) {
                case 20:
                    isBackground = false;
                    autoScroll = false;

                    updateActionPending();
                    flushSprites();
                    if (initialized) {
                        cachedImage = null;
                        cachedSprite = null;
                        for (int i = 0; i < 16; i++) {
                            // The slots are cleared before the table itself, and initialized is
                            // reset so step 52 rebuilds the tables.
                            fadeTable[i] = null;
                        }
                        fadeTable = null;
                        initialized = false;
                    }
                    break;
                case 21:
                    TileLayer.releaseType(0);
                    TileLayer.releaseType(1);
                    releaseExtraSprites();
                    mapTiles = null;
                    break;
                case 22:
                    GameEngine.resetLevel();
                    GameEngine.player = null;
                    GameEngine.partner = null;
                    GameEngine.cameraTarget = null;
                    for (int i = 0; i < GameEngine.backLayers.length; i++) {
                        GameEngine.backLayers[i] = null;
                    }
                    for (int i = 0; i < GameEngine.frontLayers.length; i++) {
                        GameEngine.frontLayers[i] = null;
                    }
                    for (int i = 0; i < GameEngine.objectLayers.length; i++) {
                        GameEngine.objectLayers[i] = null;
                    }
                    levelTiles = null;
                    keyTimers = null;
                    levelIds = null;
                    levelTileCounts = null;
                    for (int i = 0; i < trackedActors.length; i++) {
                        trackedActors[i] = null;
                    }
                    break;
                case 23:
                    releaseLevelSprites();
                    break;
                case 33:
                    finishLoad();
                    break;
                case 34:
                    loadTextSet("/6");
                    {
                        // This must run before finishLoad, because finishLoad clears dataName and
                        // loadBytes reads through it.
                        byte[] imgData = loadBytes(0);
                        imageArray[0] = Image.createImage(imgData, 0, imgData.length);
                    }
                    finishLoad();
                    Graphics2.attach(GameActivity.instance,
                            instance, screenWidth, screenHeight);
                    break;
                case 35: {
                    String s = appDescriptor
                            .getAppProperty("HAS-BLOOD");
                    if (s != null) {
                        // bloodEnabled is true only when the property is exactly "0". A missing
                        // property leaves it false.
                        bloodEnabled = s.compareTo("0") == 0;
                        break;
                    }
                    bloodEnabled = false;
                    break;
                }
                case 36:
                    activeCount = 5;
                    activeCount = 3;
                    break;
                case 37:
                    loadIndexTables("/1", 1, 0);
                    GameEngine.initLayers();
                    GameEngine.resetLayers();
                    break;
                case 38:
                    loadCommonSettings();
                    loadGuild();
                    loadScore();
                    break;
                case 40:
                    setSlotEnabled(0, true);
                    setSlotEnabled(1, true);
                    setSlotEnabled(2, true);
                    setSlotEnabled(4, true);
                    setSlotEnabled(3, true);
                    setSlotEnabled(5, true);
                    setSlotEnabled(6, true);
                    setSlotEnabled(7, true);
                    setSlotEnabled(8, true);
                    setSlotEnabled(9, true);
                    setSlotEnabled(10, true);
                    setSlotEnabled(11, true);
                    setSlotEnabled(12, true);
                    setSlotEnabled(23, true);
                    setSlotEnabled(24, true);
                    setSlotEnabled(13, true);
                    setSlotEnabled(14, true);
                    setSlotEnabled(15, true);
                    setSlotEnabled(16, true);
                    setSlotEnabled(17, true);
                    setSlotEnabled(18, true);
                    setSlotEnabled(19, true);
                    setSlotEnabled(20, true);
                    setSlotEnabled(21, true);
                    setSlotEnabled(22, true);
                    setSlotEnabled(25, true);
                    break;
                case 42: {
                    int saved = levelIndex;
                    byte[] levelData2 = loadBytes(1);
                    byte[] spriteData = loadBytes(0);
                    // Step 47 parses levelBytes, so this step has to run earlier in the sequence.
                    levelBytes = levelData2;
                    parseLevelData();
                    parseSpriteData(spriteData);
                    loadLevelStrings(getLanguageSuffix(languageIndex),
                            (saved + 1));
                    break;
                }
                case 47: {
                    // The same array is handed to every addElement call below.
                    int[] particles = {-10, 0, 0, -1, 768, 0};
                    GameEngine.spawn(503, particles);
                    GameEngine.spawn(501, particles);
                    GameEngine.spawn(500, particles);
                    // Level type 2 adds element 520 as the special element; every other type
                    // clears the flag.
                    if (colOffsets[levelIndex] == 2) {
                        GameEngine.partner = GameEngine.spawn(520, particles);
                        GameEngine.hasPartner = true;
                    } else {
                        GameEngine.hasPartner = false;
                    }
                    parseLevelData(levelBytes);
                    break;
                }
                case 49:
                    loadTextSet("/11");
                    break;
                case 52:
                    if (!initialized) {
                        initTables();
                        Font.fillBuffer(Font.sharedPixels);
                    }
                    break;
                case 53:
                    if (colOffsets[levelIndex] != 2) {
                        // frameData2 and bitmapData hold two entries per level. This step uses the
                        // even one and step 50 the odd one.
                        byte scale = frameData2[(levelIndex << 1)];
                        currentSpriteId = bitmapData[(levelIndex << 1)];
                        int spriteKey = currentSpriteId + (scale << 8);
                        boolean needLoad = (loadedSpriteKey == -1
                                || sprites2[currentSpriteId] == null || loadedSpriteKey != spriteKey);
                        if (needLoad) {
                            sprites2[currentSpriteId] = createSimpleSprite(currentSpriteId,
                                    1 << scale, true, true);
                            sprites2[currentSpriteId].setPalette(scale);
                            // The key packs the scale above the low 8 bits and the sprite id
                            // below. Example: sprite 5 at scale 2 gives 517. A change in either
                            // part forces a reload.
                            loadedSpriteKey = (scale << 8) + currentSpriteId;
                        }
                        int data[] = new int[4];
                        sprites2[currentSpriteId].getAnimRect(data, 0, 0,
                                0, 0, 0);
                    }
                    break;
                case 54: {
                    if (sprites2[8] != null) {
                        byte[] sgbuff = null;
                        // With blood on, entries 8, 9 and 10 are used instead of 5, 6 and 7; entry
                        // 11 is used either way.
                        sgbuff = bloodEnabled ? loadBytes(8)
                                : loadBytes(5);
                        sprites2[8].loadPalette(0, sgbuff);
                        // Only levels 0, 1, 4 and 9 load palettes 1 and 2 of sprite 8.
                        if (levelIndex == 0 || levelIndex == 1
                                || levelIndex == 4 || levelIndex == 9) {
                            sgbuff = bloodEnabled ? loadBytes(9)
                                    : loadBytes(6);
                            sprites2[8].loadPalette(1, sgbuff);
                            sgbuff = bloodEnabled ? loadBytes(10)
                                    : loadBytes(7);
                            sprites2[8].loadPalette(2, sgbuff);
                        }
                        sgbuff = loadBytes(11);
                        sprites2[8].loadPalette(3, sgbuff);
                    }
                    byte[] sgbuff_5 = loadBytes(0);
                    sprites2[0].loadPalette(0, sgbuff_5);

                    if (bloodEnabled) {
                        sgbuff_5 = loadBytes(3);
                        sprites2[0].loadPalette(1, sgbuff_5);
                        sgbuff_5 = loadBytes(4);
                        sprites2[0].loadPalette(2, sgbuff_5);
                    } else {
                        sgbuff_5 = loadBytes(1);
                        sprites2[0].loadPalette(1, sgbuff_5);
                        sgbuff_5 = loadBytes(2);
                        sprites2[0].loadPalette(2, sgbuff_5);
                    }
                }
                break;
                case 90:
                    // Level 9 keeps every sprite. Other levels keep sprites 1, 6, 7 and 10 and
                    // trim the frames of sprite 1.
                    if (levelIndex != 9) {
                        actorSlots = null;
                        actorSlots2 = null;
                        for (int i = 0; i < 12; i++) {
                            if (i != 1 && i != 10 && i != 6
                                    && i != 7) {
                                sprites[i] = null;
                            }
                        }
                        sprites[1].unloadPalette(0, -1);
                    }
                    break;
                case 205:
                    setupSlot(0);
                    break;
                case 206:
                    setupSlot(1);
                    break;
                case 207:
                    setupSlot(2);
                    break;
                case 208:
                    setupSlot(3);
                    break;
                case 140:
                    if (!requestsPending) {
                        requestsPending = true;
                        int execNr = 0;
                        // Counts the entries among the first 83 whose low bit is set, so
                        // waterFilter needs at least 83 entries.
                        for (int i = 0; i < 83; i++) {
                            if ((spriteRequestFlags[i] & 1) != 0) {
                                execNr++;
                            }
                        }
                        frameCounter2 = execNr;
                    }
                    // While requests remain, requestsPending stays true and the same step repeats on
                    // the next call.
                    requestsPending = updatePendingSprites();
                    break;
                case 141:
                    if (!requestsPending) {
                        requestsPending = true;
                        frameCounter2 = countUnlocked();
                    }
                    // As in step 140, the step repeats while hasValidRecord reports true.
                    requestsPending = hasValidRecord();
                    break;
                case 0:
                    finishLoad();
                    break;
                case 1:
                    loadTextSet("/2");
                    break;
                case 2:
                    loadTextSet(labels[levelIndex]);
                    break;
                case 30: {
                    String langFile = getLanguageSuffix(languageIndex);
                    loadMenuStrings(langFile, 0);
                    loadStrings(langFile, 10);
                    break;
                }
                case 31:
                    sprites2[77] = createSprite(0, 127, 0, 0, true, false, false,
                            false, true);
                    break;
                case 32: {
                    short[] remap = (short[]) readObject(1);
                    sprites2[77].setFrames(remap);
                    break;
                }
                case 6:
                    loadTextSet("/8");
                    if (sprites2[40] == null) {
                        sprites2[40] = createSimpleSprite(40, 1, true, false);
                    }
                    break;
                case 7:
                    loadTextSet("/9");
                    break;
                case 8:
                    loadTextSet("/21");
                    break;

                case 39:
                    loadDataBlocks("/0");
                    SoundManager.allocatePool(47);
                    SoundManager.setVolumeLevel(100);
                    // All 47 pool entries are marked with 0.
                    for (int i = 0; i < 47; i++) {
                        markVisited(i, 0);
                    }
                    break;
                case 41:
                    loadSprites();
                    break;
                case 46:
                    loadMapResources();
                    break;
                case 50: {
                    int idx = (levelIndex << 1) + 1;
                    byte scale = frameData2[idx];
                    sprites2[81] = createSimpleSprite(
                            bitmapData[idx], 1 << scale, true, true);
                    sprites2[81].setPalette(scale);
                    break;
                }
                case 51: {
                    loadTextSet("/8");
                    if (sprites2[53] == null) {
                        sprites2[53] = createSprite(53, 1, 0, 0, true, false,
                                false, false, true);
                    }
                    if (sprites2[23] == null) {
                        sprites2[23] = createSprite(23, 1, 0, 0, true, false,
                                false, false, true);
                    }
                    finishLoad();
                    currentSprite = new Actor(sprites2[23], 0, 0);
                    currentSprite.setAnimation(20, -1);
                    sprites2[23].getAnimRect(GameEngine.rectBuffer, 49, 0, 0, 0, 0);
                    healthClipX = GameEngine.rectBuffer[0];
                    int cols = sprites2[23].getFrameCount(32) - 1;
                    sprites2[23].getAnimRect(GameEngine.rectBuffer, 32, cols, 0, 0, 0);
                    // counterX is the width of the last frame of animation 32 plus 5.
                    counterX = GameEngine.rectBuffer[2] + 5;
                    int bottom = GameEngine.rectBuffer[1] + GameEngine.rectBuffer[3];
                    // Example: a top of 10 and a height of 30 give a bottom of 40 and a counterY of
                    // 15.
                    counterY = (bottom >> 1) - 5;
                    if (levelIndex != 0 && levelIndex != 1 && levelIndex != 4 && levelIndex == 5) {
                    }
                    break;
                }
                case 55:
                    for (int i = 0; i < 7; i++) {
                        if (i != 0) {
                            // Palette 0 is left as loaded; only 1..6 are cached.
                            sprites2[77].cachePalette(i);
                        }
                    }
                    sprites2[77].cacheFrames(5, 2, 11, false);
                    break;
                case 56:
                    for (int i = 0; i < 7; i++) {
                        if (i != 0) {
                            sprites2[77].createPalette(i, 0, -1, -1);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            requestsPending = false;
        }
        // A repeating step only bumps frameCounter. Otherwise the index advances, and reaching
        // commandLimit sets bonusActive, after which the index no longer moves.
        if (!needsSync) {
            if (requestsPending) {
                frameCounter++;
            } else {
                loadStep++;
                frameCounter = 0;
                if (loadStep >= commandLimit) {
                    needsSync = true;
                }
            }
        }
    }

    private static short[][] keyBitmasks;
    public static boolean commandActive;
    private static int dialogId;
    private static int animFrame3;

    private static int findNegativeIndex() {
        // The scan runs from the top down, so the highest index with a negative count wins; -1
        // means there is none.
        for (int i = keyBufferSize; --i >= 0; ) {
            if (keyDownCounts[i] < 0)
                return i;
        }
        return -1;
    }

    private static int mapId;
    private static byte[] byteTableQ;
    public static boolean stayOnScreen;
    private static boolean bonusActive2;
    private static StringBuffer scrollText;
    private static int textOffset;
    private static boolean canSelect2;
    private static int screenStep;
    private static int savedLanguage;
    private static boolean stateFlag;
    private static boolean dirtyFlagSet;
    private static int[] auxTable;
    public static int optionValue;
    private static int auxValue;
    private static boolean isInited;
    static int pendingEntry;
    private static boolean dirty;
    private static int[] indexList;
    private static int counter;
    static int stateValue;
    private static int timerValue;
    private static int limitValue;
    private static String[] itemLabels;
    private static int[] layoutTable;
    private static int[] lookupTable;
    public static boolean newGameSelected;
    public static int bonusValue;
    public static boolean continueSelected;
    private static short[][][] rawLayouts;
    static int[][] menuLayout;
    private static short[][] frameTableAlt;
    private static int waitCounter;
    private static boolean hasData;
    private static int textureSize = 128;
    private static boolean menuLocked;
    private static boolean forceLayout;
    private static boolean skipNextUpdate;
    private static int bgmPos;
    private static boolean menuActive;
    private static int queueSize;
    private static GameEngine[] engines;
    private static boolean isHelpOpen;
    private static int drawCount;
    public static int effectLevel;

    // Drives the current screen state: message 0 enters it, 1 updates it, 2 draws it and 3 leaves it.
    private void handleMessage(int msg) {
        // Any exception thrown by a state handler is swallowed here. The message is then lost, and
        // for message 0 the cursor and menuLocked bookkeeping at the end of the method is skipped.
        try {
            switch (screenId) {
                case 1:
                    if (msg == 0) {
                        // 83 font slots with matching flag and descriptor arrays, plus 47 slot
                        // flags for the 47-actor pool set up later.
                        imageArray = new Image[2];
                        sprites2 = new Font[83];
                        spriteRequestFlags = new byte[83];
                        glyphWidths = new short[83];
                        byteTableQ = new byte[47];
                        soundOn = false;
                        isVibrationOn = false;
                        isInited = false;
                    }
                    // State 1 only allocates the shared tables and hands over to state 2 on its
                    // first update.
                    if (msg == 1) {
                        switchState(2);
                    }
                    // Messages 4 and 5 only toggle isInited here, cleared by 4 and set by 5.
                    if (msg == 4) {
                        isInited = false;
                    }
                    if (msg == 5) {
                        isInited = true;
                    }
                    break;
                case 2:
                    if (msg == 0) {
                        loadTextSet("/5");
                        if (sprites2[76] == null) {
                            sprites2[76] = createSimpleSprite(0, 1, true, true);
                        }
                        finishLoad();
                        tileMap = new short[40][][];
                        rawLayouts = new short[40][][];
                        for (int i = 0; i < 40; i++) {
                            tileMap[i] = null;
                            rawLayouts[i] = null;
                        }
                        sprites = new Font[12];
                        for (int i = 0; i < 12; i++) {
                            sprites[i] = null;
                        }
                        frameTable = null;
                        frameTableAlt = null;
                        actorSlots2 = null;
                        hasData = false;
                        // One textureSize by textureSize buffer is reused, and it is refilled
                        // before each of the three fillPixels calls. A textureSize of 64 allocates
                        // 4096 ints.
                        int[] pixels = new int[textureSize * textureSize];
                        for (int i = 0; i < textureSize * textureSize; i++) {
                            pixels[i] = 1342177280;
                        }
                        Image.createRGBImage(pixels, textureSize, textureSize, true);
                        for (int i = 0; i < textureSize * textureSize; i++) {
                            pixels[i] = -1778384896;
                        }
                        Image.createRGBImage(pixels, textureSize, textureSize, true);
                        for (int i = 0; i < textureSize * textureSize; i++) {
                            pixels[i] = -301989888;
                        }
                        Image.createRGBImage(pixels, textureSize, textureSize, true);
                        needsRedraw = true;
                    }
                    if (msg == 1) {
                        // Each timed block is guarded by a resource still being null, so it runs
                        // once even though this update repeats every frame. The blocks are tested
                        // in the order 4000, 6100, 1000, not by time.
                        if (elapsedTicks > 4000 && tileMap[0] == null) {
                            String flag = appDescriptor.getAppProperty("HAS-BLOOD");
                            if (flag != null) {
                                // bloodEnabled is true only when the attribute is exactly "0". A
                                // missing attribute leaves it false.
                                bloodEnabled = flag.compareTo("0") == 0;
                            } else {
                                bloodEnabled = false;
                            }
                            loadCommonSettings();
                            loadGuild();
                            loadScore();
                            loadIndexTables("/1", 1, 0);
                            GameEngine.initLayers();
                            GameEngine.resetLayers();
                            loadTextSet("/10");
                            // Slots 0 to 25 are each disabled exactly once. The call order is not
                            // numeric, and it is kept as it stands.
                            setSlotEnabled(0, false);
                            setSlotEnabled(1, false);
                            setSlotEnabled(2, false);
                            setSlotEnabled(4, false);
                            setSlotEnabled(3, false);
                            setSlotEnabled(5, false);
                            setSlotEnabled(6, false);
                            setSlotEnabled(7, false);
                            setSlotEnabled(8, false);
                            setSlotEnabled(9, false);
                            setSlotEnabled(10, false);
                            setSlotEnabled(11, false);
                            setSlotEnabled(12, false);
                            setSlotEnabled(23, false);
                            setSlotEnabled(24, false);
                            setSlotEnabled(13, false);
                            setSlotEnabled(14, false);
                            setSlotEnabled(15, false);
                            setSlotEnabled(16, false);
                            setSlotEnabled(17, false);
                            setSlotEnabled(18, false);
                            setSlotEnabled(19, false);
                            setSlotEnabled(20, false);
                            setSlotEnabled(21, false);
                            setSlotEnabled(22, false);
                            setSlotEnabled(25, false);
                            finishLoad();
                        }
                        if (elapsedTicks > 6100 && sprites[10] == null) {
                            loadTextSet("/9");
                            loadSprites();
                            finishLoad();
                            loadDataBlocks("/0");
                            SoundManager.allocatePool(47);
                            SoundManager.setVolumeLevel(100);
                            // The bound 47 must match the pool size set just above and the 47
                            // entries of slotFlags.
                            for (int i = 0; i < 47; i++) {
                                markVisited(i, 0);
                                checkLoad(i);
                            }
                            loadTextSet("/6");
                            byte[] data = loadBytes(0);
                            // imageArray[0] is decoded from the raw bytes of entry 0 of resource
                            // "/6". The resource is closed afterwards by finishLoad.
                            imageArray[0] = Image.createImage(data, 0, data.length);
                            finishLoad();
                            Graphics2.attach(GameActivity.instance, instance, screenWidth, screenHeight);
                        }
                        // This block fills sprites[1], which the loading and menu screens draw
                        // from. It also loads the strings for the current languageIndex before any
                        // locale check.
                        if (elapsedTicks > 1000 && sprites[1] == null) {
                            loadTextSet("/9");
                            if (sprites2[1] == null) {
                                sprites[1] = createSimpleSprite(1, 1, true, false);
                            }
                            finishLoad();
                            bgmTrack = 46;
                            loadTextSet("/2");
                            if (sprites2[77] == null) {
                                sprites2[77] = createSprite(0, 127, 0, 0, true, false, false, false, true);
                            }
                            short[] frames = (short[]) readObject(1);
                            sprites2[77].setFrames(frames);
                            finishLoad();
                            loadCommonSettings();
                            String text = getLanguageSuffix(languageIndex);
                            loadMenuStrings(text, 0);
                            loadStrings(text, 10);
                            // The locale is only checked on first launch. Later launches keep the
                            // saved languageIndex.
                            if (firstLaunch) {
                                // Only the first two letters of the locale are compared, in upper
                                // case. A locale shorter than two characters throws here and the
                                // outer catch ends this update.
                                String lang = getLocale().substring(0, 2).toUpperCase();
                                if (lang.compareTo("EN") == 0) {
                                    languageIndex = 0;
                                } else if (lang.compareTo("FR") == 0) {
                                    languageIndex = 1;
                                } else if (lang.compareTo("DE") == 0) {
                                    languageIndex = 2;
                                } else if (lang.compareTo("ES") == 0) {
                                    languageIndex = 3;
                                } else if (lang.compareTo("IT") == 0) {
                                    languageIndex = 4;
                                } else if (lang.compareTo("BR") == 0) {
                                    languageIndex = 5;
                                } else if (lang.compareTo("PT") == 0) {
                                    languageIndex = 5;
                                } else {
                                    // For an unmatched locale languageIndex stays as it was, and
                                    // savedLanguage below copies that value.
                                    languageSupported = false;
                                }
                                savedLanguage = languageIndex;
                            }
                        }
                        // The largest threshold is tested first, so only the latest stage applies.
                        // The text stages are 3000 for label 165 and 6000 for label 166, and the
                        // screen leaves after 11000. Text is rewrapped on every update inside each
                        // window.
                        if (elapsedTicks > 11000) {
                            // An unsupported locale on first launch goes to state 11 instead of
                            // the main flow, and nothing is saved.
                            if (firstLaunch && !languageSupported) {
                                switchState(11);
                            } else if (firstLaunch && languageSupported) {
                                // Strings were loaded earlier with the old languageIndex, so they
                                // are reloaded for savedLanguage before the choice is stored.
                                String text = getLanguageSuffix(savedLanguage);
                                loadMenuStrings(text, 0);
                                loadStrings(text, 10);
                                languageIndex = savedLanguage;
                                saveCommonSettings();
                                switchState(3);
                            } else {
                                switchState(3);
                            }
                        } else if (elapsedTicks > 6000) {
                            screenStep = 2;
                            currentText = getLabel(166);
                            textWidths = sprites2[77].wrapText(currentText, screenWidth - 20, false);
                        } else if (elapsedTicks > 3000) {
                            screenStep = 1;
                            currentText = getLabel(165);
                            textWidths = sprites2[77].wrapText(currentText, screenWidth - 20, false);
                        }
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        graphics.setColor(-16777216);
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        fillRect(graphics, 0, 0, viewW, viewH);
                        if (screenStep == 0) {
                            // Drawn at the screen centre, which is (160, 120) at the default
                            // 320x240.
                            sprites2[76].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        } else if (screenStep == 1) {
                            sprites2[76].drawFrame(graphics, 1, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            // The text sits at two-thirds of the canvas height, which is 160 for a
                            // height of 240.
                            sprites2[77].drawString(graphics, currentText, textWidths, Screen.centerX, (Screen.screenHeight << 1) / 3, 0, 999, 17, -1);
                        } else if (screenStep == 2) {
                            sprites2[77].drawString(graphics, currentText, textWidths, Screen.centerX, Screen.centerY, 0, 999, 3, -1);
                        }
                    }
                    if (msg == 3) {
                        // The splash sprite is only needed by state 2 and is released when that
                        // state is left.
                        sprites2[76] = null;
                    }
                    break;
                case 3:
                    prepareStartScreen(msg);
                    break;
                case 4:
                    if (msg == 0) {
                        setMode(-1, -1, false);
                        needsSync = false;
                        dirty = true;
                        loadStep = 0;
                        // activeTable must not be empty. commandLimit is its length and is divided
                        // by when the progress bar is drawn.
                        commandLimit = activeTable.length;
                        requestsPending = false;
                        initSlots();
                        lastKey2 = 1;
                        // The scrolling description only appears when the load target is not state
                        // 34 and the table is itemTable or menuSetC. These same three checks guard
                        // the update and draw below.
                        if (activeCount != 34 && (activeTable == itemTable || activeTable == menuSetC)) {
                            currentText = getLabel(levelIndex + 84);
                            textWidths = sprites2[77].wrapText(currentText, 272, false);
                            scrollText = new StringBuffer();
                            textOffset = 0;
                            Actor actor = new Actor(sprites[10], 0, 0);
                            creditsFont = actor;
                            actor.posX = Screen.screenWidth >> 1;
                            actor.posY = 50;
                            creditsFont.setAnimation(0, -1);
                            Font font = sprites2[77];
                            // textWidths[0] holds the line count from wrapText. The block height
                            // is line count times glyph width plus (count - 1) times glyph height.
                            // For example 8 lines, width 10 and height 4 give 80 + 28 = 108, which
                            // fits the 110-pixel box.
                            short lineCount = textWidths[0];
                            int span = font.getGlyphWidth() * lineCount;
                            // Text taller than the 110-pixel box starts just below it and scrolls
                            // up.
                            if (font.getGlyphHeight() * (lineCount - 1) + span > 110) {
                                textOffset = 110;
                            }
                        }
                    }
                    if (msg == 3) {
                        lastKey2 = -1;
                        activeTable = null;
                        textOffset = 0;
                        scrollText = null;
                        creditsFont = null;
                    }
                    if (msg == 1) {
                        if (activeCount != 34 && (activeTable == itemTable || activeTable == menuSetC)) {
                            Font font = sprites2[77];
                            short lineCount = textWidths[0];
                            int span = font.getGlyphWidth() * lineCount;
                            int total = font.getGlyphHeight() * (lineCount - 1) + span;
                            if (total > 110) {
                                // Moving 2 pixels per update, the text wraps back to 110 once its
                                // whole height has passed the top. A 150-pixel block restarts
                                // after offset -150.
                                if (textOffset <= -total) {
                                    textOffset = 110;
                                } else {
                                    textOffset -= 2;
                                }
                            }
                            creditsFont.update(frameDelta);
                        }
                        if (!needsSync) {
                            runLoadStep();
                        }
                        if (needsSync) {
                            int action = findNegativeIndex();
                            // For the description screens the load waits for a confirm key (5 or
                            // 11). Other tables, and target 34, switch as soon as loading is
                            // synced.
                            if ((activeTable != itemTable && activeTable != menuSetC || action == 5 || action == 11 || activeCount == 34) && dirty && needsSync) {
                                switchState(activeCount);
                                // dirty and activeCount = -1 make the switch happen only once.
                                dirty = false;
                                activeCount = -1;
                            }
                            if (creditsFont != null && (activeTable == itemTable || activeTable == menuSetC) && creditsFont.currentAnim == 0) {
                                creditsFont.setAnimation(1, -1);
                            }
                        }
                    }
                    if (msg == 2) {
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        setClip(graphics, 0, 0, viewW, viewH);
                        sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                        if (scrollText != null && activeCount != 34 && (activeTable == itemTable || activeTable == menuSetC) && currentText != null && textWidths != null) {
                            setClip(graphics, 25, 80, 272, 110);
                            int savedColor = sprites2[77].getPalette();
                            sprites2[77].setPalette(2);
                            sprites2[77].drawString(graphics, currentText, textWidths, 161, textOffset + 80, 0, 999, 17, -1);
                            String text;
                            if (needsSync) {
                                text = getLabel(83);
                            } else {
                                text = getLabel(115);
                            }
                            int length = text.length();
                            // The one character at animTick2 % length is wrapped between "\\0" and
                            // "\\2", so the marked character walks along the label. An empty label
                            // makes the modulo throw.
                            int pos = animTick2 % length;
                            int canvasW = Screen.screenWidth;
                            int canvasH = Screen.screenHeight;
                            setClip(graphics, 0, 0, canvasW, canvasH);
                            scrollText.delete(0, scrollText.length());
                            // With a five-character label "abcde" and animTick2 12, pos is 2 and
                            // the string is "ab" + "\\0" + "c" + "\\2" + "de".
                            scrollText.append(text.substring(0, pos)).append("\\0").append(text.substring(pos, pos + 1)).append("\\2")
                                    .append(text.substring(pos + 1));
                            sprites2[77].drawString(graphics, scrollText.toString(), Screen.screenWidth >> 1, 220, 33);
                            sprites2[77].setPalette(savedColor);
                            creditsFont.paint();
                        }
                        if (!needsSync) {
                            int menuX = Screen.buttonX;
                            int menuY = Pausable.bottomHeight;
                            if (sprites[1] != null) {
                                sprites[1].drawFrame(graphics, 67, menuX, menuY, 0, 0, 0);
                            }
                            int barWidth;
                            // The bar is 215 pixels long. While frame steps run it grows from step
                            // loadStep+1 toward the next step. With commandLimit 10,
                            // loadStep 3, frameCounter 4 and frameCounter2 1: start 86, target
                            // 107, step 5, width 96.
                            if (requestsPending && frameCounter > 0) {
                                int end = loadStep + 2 < commandLimit ? loadStep + 2 : commandLimit;
                                int start = (loadStep + 1) * 215 / commandLimit;
                                barWidth = end * 215 / commandLimit;
                                int step = (barWidth - start) / frameCounter;
                                int base = (loadStep + 1) * 215 / commandLimit;
                                int pos = step * (frameCounter2 + 1) + base;
                                if (pos <= barWidth) {
                                    barWidth = pos;
                                }
                            } else {
                                barWidth = (loadStep + 1) * 215 / commandLimit;
                            }
                            // The width is capped at 215, because the last step can still produce
                            // a larger value.
                            if (barWidth > 215) {
                                barWidth = 215;
                            }
                            graphics.setColor(16777215);
                            fillRect(graphics, menuX + 1, menuY + 1, barWidth - 2, 2);
                            if (sprites[1] != null) {
                                sprites[1].drawFrame(graphics, 68, menuX + (barWidth - 10), menuY, 0, 0, 0);
                            }
                        }
                    }
                    break;
                case 5:
                    if (msg == 0) {
                        firstLaunch = false;
                        setMode(-1, -1, false);
                        menuState = 1;
                        actionStep = 0;
                        screenStep = 0;
                        setMusicTrack(0, true);
                    }
                    if (msg == 1) {
                        int action = findNegativeIndex();
                        // Confirm or action 18 skips the whole fade and goes straight to the main
                        // menu.
                        if (action == 18 || action == 5 || action == 11) {
                            switchState(6);
                        }
                        if (screenStep == 0) {
                            int action2 = findNegativeIndex();
                            if (action2 == 5 || action2 == 11) {
                                screenStep = 1;
                                fadeAlpha = 0;
                            }
                        } else if (screenStep == 1) {
                            // fadeAlpha rises by 34 per update and passes 255 after 8 updates (34
                            // × 8 = 272).
                            if ((fadeAlpha += 34) >= 255) {
                                fadeAlpha = 0;
                                screenStep = 2;
                            }
                        } else if (screenStep == 2) {
                            if ((fadeAlpha += 34) >= 255) {
                                screenStep = 4;
                                fadeAlpha = 0;
                            }
                        } else if (screenStep == 3) {
                            switchState(6);
                        } else if (screenStep == 4 && (fadeAlpha += 34) >= 255) {
                            screenStep = 3;
                            fadeAlpha = 0;
                        }
                    }
                    if (msg == 2) {
                        if (screenStep == 0) {
                            sprites[9].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                            // Bit 0x200 of the millisecond clock flips every 512 ms, which makes
                            // the prompt blink.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawSpriteAt(getLabel(83), tileMap[0][1], 0, 0, -1);
                            }
                        } else if (screenStep == 1) {
                            sprites[9].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                            // fadeAlpha goes in the top byte as alpha over white. A value of 136
                            // gives 0x88FFFFFF.
                            int color = fadeAlpha << 24 | 0xffffff;
                            fillGradient(0, 0, Screen.screenWidth, Screen.screenHeight, color, color, 16);
                        } else if (screenStep == 2) {
                            graphics.setColor(16777215);
                            int canvasW = Screen.screenWidth;
                            int canvasH = Screen.screenHeight;
                            fillRect(graphics, 0, 0, canvasW, canvasH);
                            enableEffect(13, true);
                            int fade = fadeAlpha;
                            fadeTable[13][2] = fade;
                            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            disableEffect(13, true);
                        } else if (screenStep == 3) {
                            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            enableEffect(13, true);
                            int fade = fadeAlpha;
                            fadeTable[13][2] = fade;
                            disableEffect(13, true);
                        } else if (screenStep == 4) {
                            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            enableEffect(13, true);
                            int fade = fadeAlpha;
                            fadeTable[13][2] = fade;
                            disableEffect(13, true);
                        }
                        // At engine stage 2 or below the whole canvas is filled over everything
                        // drawn above.
                        if (GameEngine.frameCount <= 2) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        }
                    }
                    if (msg == 3) {
                        // The title image is only needed by this state. The main menu clears it as
                        // well on entry.
                        sprites[9] = null;
                    }
                    break;
                case 6:
                    if (msg == 0) {
                        setList(0, menuItemsB, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        levelIndex = 0;
                        saveData = null;
                        hasChoice = false;
                        newGameSelected = false;
                        continueSelected = false;
                        if (forceLayout) {
                            setMusicTrack(0, true);
                            forceLayout = false;
                        }
                        switch (Graphics2.isAvailable() ? 0 : -1) {
                            case -1:
                                removeListEntry(53, true);
                                break;
                            default:
                                // 1610612789 leaves 53 in its low 28 bits, so the 0xfffffff masks
                                // below still match entry 53. Likewise 536871072 leaves 160. Only
                                // the upper four bits differ from a plain entry.
                                replaceListEntry(53, 1610612789);
                                break;
                        }
                        if (!Graphics2.isEnabled()) {
                            removeListEntry(160, true);
                        } else {
                            replaceListEntry(160, 536871072);
                        }
                        if (ac3Active) {
                            replaceListEntry(93, 69);
                        }
                        sprites[9] = null;
                        hasPendingHit = true;
                        loadTextSet("/8");
                        if (sprites2[53] == null) {
                            sprites2[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
                        }
                        if (sprites2[23] == null) {
                            sprites2[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
                        }
                        finishLoad();
                        if (!hasUnlockedLevel()) {
                            removeListEntry(135, true);
                        }
                        addPoints(6, 4);
                        initAnimation(6, 4);
                    }
                    if (msg == 3) {
                        // Each menu keeps its cursor in its own columnHeights slot: state 6 in
                        // slot 0, 10 in 3, 13 in 16, 17 in 17 and 20 in 4.
                        columnHeights[0] = selectedIndex;
                    }
                    if (msg == 1) {
                        // skipNextUpdate is set when dialog 72 opens from state 20. It delays the
                        // cursor restore by one update, and the flag is cleared instead.
                        if (!skipNextUpdate) {
                            if (hasPendingHit) {
                                // The condition reduces to: the cursor is still 0 and a nonzero
                                // cursor was saved on leaving. The assignment inside restores that
                                // cursor. With four visible rows, a saved index of 6 gives
                                // scrollOffset 3, so rows 3 to 6 are shown and the cursor sits on
                                // the last one.
                                if ((selectedIndex == 0 || columnHeights[0] == 0) && columnHeights[0] != 0 && (selectedIndex = columnHeights[0]) > 3) {
                                    scrollOffset = selectedIndex - 4 + 1;
                                }
                                hasPendingHit = false;
                            }
                        } else {
                            skipNextUpdate = false;
                        }
                        if (actionPending) {
                            actionPending = false;
                            actionStep = 0;
                            menuState = 1;
                            if (lastKey != 18 || choiceMode != 1) {
                                initAnimation(6, 4);
                            }
                        } else {
                            updateScrollCounters(4);
                            if (checkCheatCode() && pendingAction == 2) {
                                phase = 3;
                            }
                            updateCursor();
                            int action = findNegativeIndex();
                            // pendingAction 4 means a transition is already counting down.
                            // Dropping input here stops a second selection from overwriting
                            // activeCount during the 700 delay.
                            if (pendingAction == 4) {
                                action = -1;
                            }
                            // Confirming clears menuLocked, so the quit branch below cannot fire
                            // in the same update or later in this state.
                            if ((action == 18 || action == 5 || action == 11) && canSelect2) {
                                menuLocked = false;
                                queueEvent(24);
                                bgmTrack = 47;
                                // Entries are compared on their low 28 bits only, so any flag bits
                                // set through replaceListEntry never change which entry matches.
                                if ((indexTable[selectedIndex] & 0xfffffff) == 52) {
                                    pendingAction = 4;
                                    activeCount = 8;
                                    // Zeroing slot 15 makes the next screen open with its cursor
                                    // at the top.
                                    columnHeights[15] = 0;
                                    hasChoice = true;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 93) {
                                    hasChoice = true;
                                    newGameSelected = true;
                                    pendingAction = 1;
                                    activeCount = 27;
                                    activeTable = itemTable;
                                    levelIndex = 0;
                                    // New game starts from a fresh 64-byte save buffer in
                                    // channel 0. Any stored record is left untouched.
                                    GameEngine.records = new byte[64];
                                    ac3Channel = 0;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 69) {
                                    pendingAction = 1;
                                    activeCount = 27;
                                    activeTable = itemTable;
                                    byte[] ac3Data = readFileBytes("AC3_COMMON");
                                    byte level;
                                    // The record is accepted only if it has at least 18 bytes and
                                    // byte 0 is 1. The channel is read from byte 13 and the level
                                    // from byte 6. A missing, short or mismatched record is
                                    // handled as a first launch with a reset score, channel 0 and
                                    // level 0.
                                    if (ac3Data != null && ac3Data.length >= 18 && ac3Data[0] == 1) {
                                        ac3Channel = ac3Data[13];
                                        level = ac3Data[6];
                                    } else {
                                        firstLaunch = true;
                                        resetScoreData();
                                        ac3Channel = 0;
                                        level = 0;
                                    }
                                    levelIndex = level;
                                    continueSelected = true;
                                    columnHeights[2] = 0;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 39) {
                                    pendingAction = 4;
                                    activeCount = 8;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) != 53 && (indexTable[selectedIndex] & 0xfffffff) != 54
                                        && (indexTable[selectedIndex] & 0xfffffff) != 159) {
                                    if ((indexTable[selectedIndex] & 0xfffffff) == 160) {
                                        isHelpOpen = true;
                                        pendingAction = 4;
                                        activeCount = 36;
                                        bonusActive2 = true;
                                        saveCommonSettings();
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 55) {
                                        pendingAction = 4;
                                        activeCount = 10;
                                        // Slot 3 is where state 10 saves its cursor, so the
                                        // options menu always opens at the top from here.
                                        columnHeights[3] = 0;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 135) {
                                        pendingAction = 4;
                                        activeCount = 24;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 100) {
                                        pendingAction = 4;
                                        activeCount = 16;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 56) {
                                        pendingAction = 4;
                                        activeCount = 13;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 58) {
                                        pendingAction = 4;
                                        activeCount = 31;
                                    }
                                } else {
                                    isHelpOpen = false;
                                    pendingAction = 4;
                                    activeCount = 36;
                                    bonusActive2 = true;
                                    saveCommonSettings();
                                }
                                // A dialog choice (pendingAction 2) goes to phase 3 at once. Every
                                // other choice stores the cursor and waits 700 time units in phase
                                // 2 before leaving.
                                if (pendingAction == 2) {
                                    phase = 3;
                                } else {
                                    saveCursor();
                                    phase = 2;
                                    phaseTimer = 700;
                                }
                            }
                            // Either back (action 19, when canSelect2 is set) or cursorX reaching
                            // idleLimit opens dialog 18. Both only work while menuLocked is still
                            // set. cursorX is zeroed so the match is used once.
                            if ((cursorX == idleLimit || action == 19 && canSelect2) && menuLocked) {
                                menuLocked = true;
                                openMenu(18, 0, true);
                                cursorX = 0;
                                phase = 3;
                            }
                        }
                        // The switch only happens once the dialog timer reports a change and phase
                        // has reached 3. enterState then receives the pendingAction, activeCount
                        // and activeTable set above.
                        if (updateDialogTimer(frameDelta)) {
                            needsRedraw = true;
                            if (phase == 3) {
                                applyState(pendingAction, activeCount, activeTable);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (msg == 2) {
                        if (dirtyFlagSet) {
                            needsRedraw = true;
                            dirtyFlagSet = false;
                        }
                        if (!needsRedraw && !forceRedraw) {
                            break;
                        }
                        applySetting(1);
                        drawTextCentered(getLabel(38), 1, 1, 0, 0);
                        redrawScreen();
                        if (!modalDialogOpen) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 7:
                    updateShop(msg);
                    break;
                case 8:
                    updateMenu(msg);
                    break;
                case 10:
                    if (msg == 0) {
                        setList(3, optionsMenuItems, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        levelIndex = 0;
                        resetScroll();
                        // At most four rows are animated, even when the options list is longer.
                        initAnimation(25, optionsMenuItems.length > 4 ? 4 : optionsMenuItems.length);
                    }
                    if (msg == 3) {
                        columnHeights[3] = selectedIndex;
                    }
                    if (msg == 1) {
                        if (actionPending) {
                            actionPending = false;
                            actionStep = 0;
                            menuState = 1;
                            // Only a confirmed dialog 63 resets everything. Any other answer just
                            // restarts the row animation.
                            if (lastKey == 63 && choiceMode == 1) {
                                resetAll();
                                saveCommonSettings();
                                initAnimation(25, optionsMenuItems.length > 4 ? 4 : optionsMenuItems.length);
                            } else {
                                stayOnScreen = false;
                                initAnimation(25, optionsMenuItems.length > 4 ? 4 : optionsMenuItems.length);
                            }
                        } else {
                            updateCursor();
                            int action = findNegativeIndex();
                            if (pendingAction == 4) {
                                action = -1;
                                cursorX = 0;
                            }
                            if (action != 18 && action != 5 && action != 11) {
                                // Back, or cursorX reaching idleLimit, returns to the main menu
                                // unless a dialog is open.
                                if ((action == 19 || cursorX == idleLimit) && !modalDialogOpen) {
                                    menuLayout = null;
                                    queueEvent(45);
                                    pendingAction = 4;
                                    activeCount = 6;
                                }
                            } else {
                                queueEvent(24);
                                bgmTrack = 47;
                                if ((indexTable[selectedIndex] & 0xfffffff) == 61) {
                                    pendingAction = 2;
                                    openMenu(63, 0, true);
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 11) {
                                    // actorCursor chooses the list and title for state 12: 1 for
                                    // sound, 4 for music and 2 for vibration.
                                    pendingAction = 4;
                                    activeCount = 12;
                                    actorCursor = 1;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 12) {
                                    pendingAction = 4;
                                    activeCount = 12;
                                    actorCursor = 4;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 62) {
                                    pendingAction = 4;
                                    activeCount = 12;
                                    actorCursor = 2;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 173) {
                                    pendingAction = 4;
                                    activeCount = 11;
                                }
                                if (pendingAction == 2) {
                                    phase = 3;
                                } else {
                                    saveCursor();
                                    phase = 2;
                                    phaseTimer = 700;
                                }
                            }
                        }
                        updateScene(true);
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        applySetting(1);
                        drawTextCentered(getLabel(55), 1, 1, 0, 0);
                        redrawScreen();
                        if (!modalDialogOpen) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 11:
                    updateLanguageMenuStep(msg);
                    break;
                case 12:
                    if (msg == 0) {
                        if (actorCursor == 2) {
                            setList(-1, vibrationMenuItems, 5);
                        } else {
                            setList(-1, menuItemsA, 5);
                        }
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        initAnimation(21, indexTable.length);
                        resetScroll();
                        // The cursor starts on the row that matches the current setting. Both on
                        // gives 0, sound only 1, music only 2 and neither 3. For vibration, on
                        // gives 0 and off gives 1.
                        if (actorCursor == 1) {
                            if (soundOn && ac3Bonus) {
                                selectedIndex = 0;
                            } else if (ac3Bonus) {
                                selectedIndex = 2;
                            } else if (soundOn) {
                                selectedIndex = 1;
                            } else {
                                selectedIndex = 3;
                            }
                        } else if (actorCursor == 2) {
                            if (!isVibrationOn) {
                                selectedIndex = 1;
                            } else if (isVibrationOn) {
                                selectedIndex = 0;
                            }
                        }
                    }
                    if (msg == 1) {
                        updateCursor();
                        int action = findNegativeIndex();
                        if (pendingAction == 4) {
                            action = -1;
                        }
                        if (action != 18 && action != 5 && action != 11) {
                            if (action == 19 || cursorX == idleLimit) {
                                queueEvent(45);
                                phase = 2;
                                phaseTimer = 700;
                                pendingAction = 4;
                                activeCount = 10;
                                cursorX = 0;
                            }
                        } else {
                            // In the vibration list entry 14 means vibration off. This test must
                            // come before the plain entry 14 below, which mutes all sound.
                            if ((indexTable[selectedIndex] & 0xfffffff) == 14 && actorCursor == 2) {
                                isVibrationOn = false;
                                saveCommonSettings();
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 13 && actorCursor == 2) {
                                isVibrationOn = true;
                                saveCommonSettings();
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 163) {
                                soundOn = true;
                                queueEvent(24);
                                ac3Bonus = true;
                                saveCommonSettings();
                                setMusicTrack(0, true);
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 164) {
                                stopChannel(0);
                                ac3Bonus = false;
                                soundOn = true;
                                saveCommonSettings();
                                queueEvent(24);
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 12) {
                                stopChannel(1);
                                soundOn = false;
                                ac3Bonus = true;
                                if (1 != 0) {
                                    setMusicTrack(0, true);
                                }
                                saveCommonSettings();
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 14) {
                                stopChannel(1);
                                stopChannel(2);
                                soundOn = false;
                                stopChannel(0);
                                ac3Bonus = false;
                                saveCommonSettings();
                            }
                            // Every confirm, including one that matches no entry, returns to
                            // options (state 10) after the 700 delay.
                            pendingAction = 4;
                            activeCount = 10;
                            saveCursor();
                            phase = 2;
                            phaseTimer = 700;
                        }
                        if (updateDialogTimer(frameDelta)) {
                            needsRedraw = true;
                            if (phase == 3) {
                                applyState(pendingAction, activeCount, activeTable);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        int cmd = -1;
                        switch (actorCursor) {
                            case 1:
                                {
                                    cmd = 11;
                                    break;
                                }
                            case 2:
                                {
                                    cmd = 62;
                                    break;
                                }
                            case 4:
                                {
                                    cmd = 12;
                                    break;
                                }
                            default:
                                break;
                        }
                        pendingKey = cmd;
                        applySetting(1);
                        drawTextCentered(getLabel(11), 1, 1, 0, 0);
                        redrawScreen();
                        if (!modalDialogOpen) {
                            drawSoftKeys();
                        }
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        setClip(graphics, 0, 0, viewW, viewH);
                        needsRedraw = false;
                    }
                    break;
                case 13:
                    if (msg == 0) {
                        setList(16, slotD, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        initAnimation(22, slotD.length);
                        resetScroll();
                    }
                    if (msg == 3) {
                        columnHeights[16] = selectedIndex;
                    }
                    if (msg == 1) {
                        updateCursor();
                        int action = findNegativeIndex();
                        if (pendingAction == 4) {
                            action = -1;
                            cursorX = 0;
                        }
                        if (action != 18 && action != 5 && action != 11) {
                            if (action == 19 || cursorX == idleLimit) {
                                queueEvent(45);
                                pendingAction = 4;
                                activeCount = 6;
                            }
                        } else {
                            queueEvent(24);
                            bgmTrack = 47;
                            // Entries 117 and 57 are separate tests. An entry can only match one
                            // of them.
                            if ((indexTable[selectedIndex] & 0xfffffff) == 117) {
                                pendingAction = 4;
                                activeCount = 14;
                            }
                            if ((indexTable[selectedIndex] & 0xfffffff) == 57) {
                                pendingAction = 4;
                                activeCount = 15;
                            }
                        }
                        updateScene(true);
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        applySetting(1);
                        drawTextCentered(getLabel(56), 1, 1, 0, 0);
                        redrawScreen();
                        if (!modalDialogOpen) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 14:
                    updateMenuState(msg);
                    break;
                case 15:
                    updateSlotMenu(msg);
                    break;
                case 16:
                    runMenuScreen(msg);
                    break;
                case 17:
                    if (msg == 0) {
                        setList(16, slotD, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        initAnimation(22, slotD.length);
                    }
                    if (msg == 3) {
                        columnHeights[17] = selectedIndex;
                    }
                    if (msg == 1) {
                        updateCursor();
                        int action = findNegativeIndex();
                        if (pendingAction == 4) {
                            action = -1;
                            cursorX = 0;
                        }
                        if (action != 18 && action != 5 && action != 11) {
                            // This copy of the menu is reached from the pause flow, so back
                            // returns to state 20 and not the main menu.
                            if (action == 19 || cursorX == idleLimit) {
                                queueEvent(45);
                                pendingAction = 4;
                                activeCount = 20;
                            }
                        } else {
                            queueEvent(24);
                            bgmTrack = 47;
                            if ((indexTable[selectedIndex] & 0xfffffff) == 117) {
                                pendingAction = 4;
                                activeCount = 18;
                            }
                            if ((indexTable[selectedIndex] & 0xfffffff) == 57) {
                                pendingAction = 4;
                                activeCount = 19;
                            }
                        }
                        updateScene(true);
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        GameEngine.resetInput(0);
                        drawProgress(56);
                        needsRedraw = false;
                    }
                    break;
                case 18:
                    runSlotScreen(msg);
                    break;
                case 19:
                    runOptionsScreen(msg);
                    break;
                case 20:
                    if (msg == 0) {
                        setList(4, hintSlots, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        needsRedraw = true;
                        addPoints(20, 6);
                        initAnimation(10, 6);
                        // For scenes 27 and 28 the pause menu stops sound 0 instead of calling
                        // initSlots.
                        if (sceneId != 27 && sceneId != 28) {
                            initSlots();
                        } else {
                            stopChannel(0);
                        }
                        drawGame();
                    }
                    if (msg == 3) {
                        columnHeights[4] = selectedIndex;
                    }
                    if (msg == 1) {
                        if (actionPending) {
                            actionPending = false;
                            actionStep = 0;
                            menuState = 1;
                            // These dialog results break out of the case. That skips needsRedraw
                            // and the row animation for this update.
                            if (lastKey == 72 && choiceMode == 1) {
                                // Confirming dialog 72 goes through the loading state toward the
                                // main menu with menuReturnTable.
                                activeTable = colorPalette;
                                activeCount = 6;
                                menuLayout = null;
                                switchState(4);
                                break;
                            }
                            if (lastKey == 18 && choiceMode == 1) {
                                pendingEntry = -1;
                                menuLayout = null;
                                break;
                            }
                            if (lastKey == 73 && choiceMode == 1) {
                                menuLayout = null;
                                elapsed = 0;
                                runSceneLoop(false);
                                break;
                            }
                            initAnimation(10, 6);
                        } else {
                            updateScrollCounters(6);
                            updateCursor();
                            int action = findNegativeIndex();
                            if (pendingAction == 4) {
                                action = -1;
                            }
                            // Confirm is ignored while canSelect2 is false, but back (19) still
                            // works.
                            if (action != 18 && action != 5 && action != 11 || !canSelect2) {
                                if (action == 19) {
                                    queueEvent(45);
                                    pendingAction = 4;
                                    // autoScroll records whether pausing came from state 28, so
                                    // resuming goes back to 28 instead of 27.
                                    if (autoScroll) {
                                        activeCount = 28;
                                    } else {
                                        activeCount = 27;
                                    }
                                }
                            } else {
                                queueEvent(24);
                                bgmTrack = 47;
                                if ((indexTable[selectedIndex] & 0xfffffff) == 70) {
                                    pendingAction = 4;
                                    if (autoScroll) {
                                        activeCount = 28;
                                    } else {
                                        activeCount = 27;
                                    }
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 11) {
                                    pendingAction = 4;
                                    activeCount = 23;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 56) {
                                    pendingAction = 4;
                                    activeCount = 17;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 38) {
                                    pendingAction = 2;
                                    openMenu(72, 0, true);
                                    skipNextUpdate = true;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 60) {
                                    pendingAction = 2;
                                    openMenu(18, 0, true);
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 71) {
                                    pendingAction = 4;
                                    activeCount = 22;
                                }
                            }
                            // cursorX equal to idleLimit opens dialog 72 like entry 38. Equal to
                            // cachedHeight it resumes like entry 70. It is then zeroed so each
                            // match acts once.
                            if (canSelect2) {
                                if (cursorX == idleLimit) {
                                    pendingAction = 2;
                                    openMenu(72, 0, true);
                                } else if (cursorX == cachedHeight) {
                                    pendingAction = 4;
                                    if (autoScroll) {
                                        activeCount = 28;
                                    } else {
                                        activeCount = 27;
                                    }
                                }
                                cursorX = 0;
                            }
                            updateScene(true);
                        }
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        GameEngine.resetInput(0);
                        int viewW = Screen.screenWidth;
                        int viewH = Screen.screenHeight;
                        setClip(graphics, 0, 0, viewW, viewH);
                        drawProgress(67);
                        needsRedraw = false;
                    }
                    break;
                case 21:
                    updateLevelSelect(msg);
                    break;
                case 22:
                    handleUiState(msg);
                    break;
                case 23:
                    updateIntroStep(msg);
                    break;
                case 24:
                    updateLevelSelect2(msg);
                    break;
                case 25:
                    itemSelectScreen(msg);
                    break;
                case 26:
                    updateState(msg);
                    break;
                case 27:
                    runGameScreen(msg);
                    break;
                case 28:
                    if (msg == 0) {
                        // A keyCode of 458752 on entry skips this state. currentIndex is set to
                        // goalProgress and the state goes on to 32.
                        if (GameEngine.player.state == 458752) {
                            currentIndex = goalProgress;
                            switchState(32);
                            break;
                        }
                        setMode(5, -2, false);
                        needsRedraw = true;
                        GameEngine.lastAction = 0;
                        autoScroll = false;
                        // A sound bank held over from pausing is played once on return and then
                        // cleared. pendingFlag selects the second argument.
                        if (bankIndex >= 0) {
                            playMusicTrack(bankIndex, pendingFlag ? 0 : 1);
                            bankIndex = -1;
                            pendingFlag = false;
                        }
                    }
                    if (msg == 3) {
                        bgmPos = 0;
                        needsRedraw = false;
                        stopAnimation();
                        // autoScroll survives leaving only when the next scene is the pause menu.
                        if (pendingScene != 20) {
                            autoScroll = false;
                        }
                    }
                    // Message 4 pauses into state 20 with autoScroll set, so resuming comes back
                    // here.
                    if (msg == 4) {
                        bgmPos = 10;
                        autoScroll = true;
                        switchState(20);
                    }
                    if (msg == 5) {
                        bgmPos = 10;
                    }
                    if (msg == 1) {
                        // Item 18, or cursorX matching either hotspot, pauses. Otherwise items 11
                        // or 5 advance the current line.
                        if (!isStateReady(18) && cursorX != idleLimit && cursorX != cachedHeight) {
                            if (isStateReady(11) || isStateReady(5)) {
                                queueEvent(24);
                                advanceLevelCursor();
                            }
                        } else {
                            // A pending sound is saved so it can be replayed on resume. Failures
                            // are ignored so pausing still goes ahead.
                            try {
                                if (ac3Bonus && SoundManager.isChannelPlaying(0)) {
                                    bankIndex = SoundManager.getCurrentSound(0);
                                }
                            } catch (Exception err) {
                            }
                            autoScroll = true;
                            queueEvent(24);
                            switchState(20);
                        }
                        // Item 19 skips to the end: currentIndex jumps to goalProgress and play
                        // moves to state 27.
                        if (isStateReady(19)) {
                            currentIndex = goalProgress;
                            switchState(27);
                            stopAnimation();
                            break;
                        }
                        // Once the lines reach goalProgress, play continues in state 27.
                        if (currentIndex == goalProgress) {
                            switchState(27);
                        }
                    }
                    if (msg == 2) {
                        needsRedraw = true;
                        if (1 == 0 && !forceRedraw) {
                            break;
                        }
                        GameEngine.resetInput(0);
                        drawGame();
                    }
                    break;
                case 29:
                    updateInfoScreen(msg);
                    break;
                case 31:
                    if (msg == 0) {
                        setMode(2, -1, false);
                        // The text scrolls up from 32 pixels above the bottom (208 at a height of
                        // 240).
                        textScrollY = screenHeight - 32;
                    }
                    if (msg == 1) {
                        if (findNegativeIndex() == 19 || cursorX == idleLimit) {
                            queueEvent(45);
                            switchState(6);
                        }
                        // Holding key 11 or 5 doubles the scroll speed from 2 to 4 pixels per
                        // update.
                        int step = !isKeyDown(11) && !isKeyDown(5) ? 2 : 4;
                        int height = sprites2[77].getGlyphWidth() + sprites2[77].getGlyphHeight() + 1;
                        // A line is glyph width plus glyph height plus 1 pixel tall. Scrolling
                        // restarts once the whole block is above the top. With 20 lines of 15
                        // pixels that happens below -300.
                        if (textScrollY > -height * textWidths[0]) {
                            textScrollY -= step;
                        } else {
                            textScrollY = screenHeight - 32;
                        }
                    }
                    if (msg == 2) {
                        graphics.setColor(0);
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        fillRect(graphics, 0, 0, viewW, viewH);
                        // The version from the application descriptor is put into label 74, and
                        // the text is rewrapped on every draw.
                        currentText = formatString(currentText = getLabel(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                        textWidths = sprites2[77].wrapText(currentText, screenWidth - 20, false);
                        int savedColor = sprites2[77].getPalette();
                        sprites2[77].setPalette(1);
                        sprites2[77].drawString(graphics, currentText, textWidths, screenWidth >> 1, textScrollY, 0, 999, 17, -1);
                        sprites2[77].setPalette(savedColor);
                        fillGradient(0, screenHeight >> 1, screenWidth, screenHeight >> 1, -16777216, 0, 16);
                        fillGradient(0, 0, screenWidth, screenHeight / 3, 0, -16777216, 16);
                    }
                    break;
                case 32:
                    handleScreenState(msg);
                    break;
                case 33:
                    updateResultScreen(msg);
                    break;
                case 34:
                    updateSplashScreen(msg);
                    break;
                case 35:
                    updateCreditsScreen(msg);
                    break;
                case 36:
                    updateDialogStep(msg);
                    break;
                case 37:
                    updateTextScreenStep(msg);
                    break;
                // An unknown state does nothing for any message.
                default:
                    {
                        break;
                    }
            }
            // This runs after the case body, so any selectedIndex a state sets while entering is
            // overwritten, except in the states exempted below. Case 6 puts its saved cursor back
            // on its first update for this reason, not while entering.
            if (msg == 0) {
                // States 12, 11 and 23 choose their own cursor on entry. Case 12 picks the row
                // that matches the current sound or vibration setting, and resetting it here would
                // undo that.
                if (screenId != 12 && screenId != 11 && screenId != 23) {
                    selectedIndex = 0;
                }
                // Entering any state other than 6 sets menuLocked again. Inside state 6 only a
                // confirm changes it, clearing it, so there the quit prompt is reachable only
                // before the first confirm.
                if (screenId != 6) {
                    menuLocked = true;
                }
            }
        } catch (Exception err) {
        }
    }
    private static boolean isActive;
    private static int menuCount;
    private static boolean dialogFlag;
    private static int[] cooldowns;
    private static boolean needsRefresh;
    private static int dialogScroll;
    private static short[][] buttonLayouts;
    private static boolean dialogActive;
    static boolean altLabel;
    static boolean cursorOnSlot;
    private static int barCurrent;
    private static int barTarget;
    private static boolean loadInProgress;

    /**
     * Changes only the first match among the first slotCount ids. If there is no match, nothing
     * changes.
     */
    private static void replaceListEntry(int fromId, int toId) {
        for (int index = 0; index < slotCount; index++) {
            if (indexTable[index] == fromId) {
                indexTable[index] = toId;
                break;
            }
        }
    }

    /**
     * Draws count elements of one layout, starting at start. Field 18 of each element is a string
     * id, or a negative code for a value built here.
     */
    private static void drawFrame(int count, int layoutId, int start) {
        for (int index = 0; index < count; index++) {
            int element = index + start;
            short palette = -1;
            short textId = tileMap[layoutId][element][18];
            String text = "";
            if (textId > -1) {
                text = getLabel(textId);
                palette = -1;
            } else {
                // negative ids stand for values filled in at runtime
                switch (textId) {
                    case -14:
                        {
                            // Finishing place is worth 500 points per place above sixth, so place
                            // 2 gives 2000 and place 6 gives 0. Places past eleventh are clamped
                            // at -2500.
                            int positionBonus = (6 - deathCount) * 500;
                            if (positionBonus < -2500) {
                                positionBonus = -2500;
                            }
                            // One point is taken off per whole second of race time, capped at
                            // 1000. For example, 95500 ms costs 95.
                            int timePenalty = elapsed / 1000;
                            if (timePenalty > 1000) {
                                timePenalty = 1000;
                            }
                            // Place 2 with 3 bonuses, 1 trick and 20 points in 95500 ms scores
                            // 2000 + 300 + 100 + 300 - 95 = 2605.
                            int score = positionBonus + (comboCount * 100 + bonusB * 100 + bonusA * 15 - timePenalty);
                            // The clamp keeps the score at exactly four digits, which the
                            // substring(1, 4) below depends on.
                            if (score < 1000) {
                                score = 1000;
                            } else if (score > 9999) {
                                score = 9999;
                            }
                            text = new StringBuffer().append(score).append("").toString();
                            // insert the thousands separator
                            if (getLabel(122) != null && score >= 1000) {
                                // The first digit, the separator string, then the last three
                                // digits, so 2605 becomes "2" + separator + "605".
                                text = new StringBuffer().append(text.substring(0, 1)).append(getLabel(122))
                                        .append(text.substring(1, 4)).toString();
                                palette = -1;
                                break;
                            }
                            palette = -1;
                            break;
                        }
                    case -13:
                        {
                            // For example, 125400 ms gives minutes 2 and seconds 5, shown as
                            // "02:05". Minutes past 99 print with three digits.
                            int minutes = elapsed / 60 / 1000;
                            int seconds = elapsed / 1000 % 60;
                            text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":")
                                    .append(seconds < 10 ? "0" : "").append(seconds).toString();
                            palette = -1;
                            break;
                        }
                    case -12:
                        text = new StringBuffer().append(bonusA).append("").toString();
                        palette = -1;
                        break;
                    case -11:
                        text = new StringBuffer().append(comboCount).append("").toString();
                        palette = -1;
                        break;
                    case -10:
                        text = new StringBuffer().append(deathCount).append("").toString();
                        palette = -1;
                        break;
                    case -9:
                        text = new StringBuffer().append(bonusB).append("").toString();
                        palette = -1;
                        break;
                    case -8:
                        // A byte status from 0 to 100 is a percentage and marks loading as
                        // running. 105 and 110 end it with different texts. Any other value leaves
                        // the text empty and loadInProgress unchanged.
                        if (level >= 0 && level <= 100) {
                            loadInProgress = true;
                            text = new StringBuffer().append(getLabel(149)).append(" ").append(level).append(getLabel(141)).toString();
                            palette = -1;
                            break;
                        }
                        if (level == 105) {
                            loadInProgress = false;
                            text = getLabel(150);
                            palette = -1;
                            break;
                        }
                        if (level == 110) {
                            loadInProgress = false;
                            text = getLabel(151);
                            palette = -1;
                        }
                        break;
                    case -7:
                        // EVENT_PARAMS keeps four ints per event, and slot 2 of the current event
                        // minus eventProgress is the count still needed.
                        text = new StringBuffer().append(LevelData.levelTable[levelRow][(levelCol << 2) + 2] - barAccum).append(" ").append(getLabel(139))
                                .toString();
                        palette = -1;
                        break;
                    case -6:
                        {
                            // blinking palette cycle
                            int abs = Math.abs(animTick2 % 23 / 4);
                            palette = (short) (new byte[]{0, 5, 6, 1, 5, 6})[abs];
                            // On any screen other than 24 or 25 only the palette changes and the
                            // text stays empty.
                            if (screenId == 24) {
                                text = !altLabel ? getLabel(145) : getLabel(146);
                            }
                            if (screenId == 25) {
                                text = getLabel(147);
                            }
                            break;
                        }
                    case -5:
                        text = getLabel(LevelData.resourceIdGroups[levelRow][levelCol]);
                        palette = -1;
                        break;
                    case -4:
                        // profileData holds four ints per profile. Slot 0 must be nonzero for the
                        // profile to count, and slot 2 is its xp. If any check fails, the text
                        // stays empty.
                        if (cursorOnSlot && cooldowns != null && cooldowns[bonusC << 2] != 0) {
                            int xp = cooldowns[(bonusC << 2) + 2];
                            int[] levelInfo = computeSlotInfo(xp);
                            // At the last level there is no next threshold, so string 144 is shown
                            // instead of an xp gap.
                            if (levelInfo[0] < LevelData.thresholds.length - 1) {
                                // levelInfo[1] must be nonzero here. When the percentage rounds
                                // down to 0, the scaled form would divide by zero, so the plain
                                // gap is shown.
                                if (levelInfo[2] * 100 / levelInfo[1] != 0) {
                                    // The gap is scaled by xpRate over the percentage. For
                                    // example, a gap of 1000 with xpRate 50 and 25 percent gives
                                    // 50*100/25 = 200, and 1000*200/100 = 2000. levelInfo[0] + 2
                                    // is the next level's index plus one.
                                    text = new StringBuffer()
                                            .append((LevelData.thresholds[levelInfo[0] + 1] - xp) * (barTarget * 100 / (levelInfo[2] * 100 / levelInfo[1])) / 100)
                                            .append(getLabel(142)).append(levelInfo[0] + 2).toString();
                                    palette = -1;
                                    break;
                                }
                                text = new StringBuffer().append(LevelData.thresholds[levelInfo[0] + 1] - xp).append(getLabel(142)).append(levelInfo[0] + 2)
                                        .toString();
                                palette = -1;
                                break;
                            }
                            text = getLabel(144);
                            palette = -1;
                        }
                        break;
                    case -3:
                        text = new StringBuffer().append(barCurrent).append(getLabel(141)).toString();
                        palette = -1;
                        break;
                    case -2:
                        text = getLabel(LevelData.resourceIds[levelRow] + 1);
                        palette = -1;
                        break;
                    case -1:
                        text = getLabel(LevelData.resourceIds[levelRow]);
                        palette = -1;
                        break;
                    default:
                        break;
                }
            }
            // cursorIndex is compared with the position within this call, not with the element
            // index, so -1 skips nothing.
            if (cursorIndex != index) {
                int length = tileMap[layoutId][element].length;
                // Works on a copy so the palette override never writes into the stored layout.
                short[] entry = new short[length];
                for (int field = 0; field < length; field++) {
                    entry[field] = tileMap[layoutId][element][field];
                }
                if (palette > -1) {
                    entry[8] = palette;
                }
                // Code -1 draws the series animation centred on the element's box instead of text.
                // Field 5 is the width and field 6 the height.
                if (textId == -1) {
                    // draw the animated series icon centred in the element
                    int anim = levelRow + 0;
                    int x = entry[2] + entry[5] / 2;
                    int y = entry[3] + entry[6] / 2;
                    int frameCount = sprites[11].getFrameCount(anim);
                    if (frameCount != 0) {
                        int frame = animTick2 % frameCount;
                        sprites[11].drawAnimationFrame(graphics, anim, frame, x, y, 0, 0, 0);
                    }
                } else {
                    drawString(text, entry, 0, 0, entry[8]);
                }
            }
        }
    }

    /**
     * Copies each element so the extra height applies to this draw only and never builds up in the
     * stored layout.
     */
    private static void drawFrame(int count, int layoutId, int start, int extraHeight) {
        for (int index = 0; index < count; index++) {
            int element = index + start;
            int length = tileMap[layoutId][element].length;
            short[] entry = new short[length];
            for (int field = 0; field < length; field++) {
                entry[field] = tileMap[layoutId][element][field];
            }
            if (extraHeight != 0) {
                entry[6] += extraHeight;
            }
            drawTile(entry, 0, 0);
        }
    }

    /**
     * The text is wrapped to the screen width minus 20 before it is measured. lastTextHeight is a
     * shared static, so it must be read right after prepareText.
     */
    private static void openMenu(int textId, int type, boolean flag) {
        gameMode = 1;
        dialogFlag = flag;
        lastKey = textId;
        currentScene = getLabel(textId);
        choiceMode = type;
        currentText = sprites2[77].wrapText(currentScene, Screen.screenWidth - 20);
        sprites2[77].prepareText(currentText, null);
        frameTimer = Font.lastTextHeight;
        needsRedraw = true;
        dialogScroll = 0;
        int[] keys = dialogKeys;
        cursorIndex = -1;
        dialogActive = true;
        activeFrame = 7;
        activeIds = keys;
        tileOffsets = new int[2][];
        int[] ids = indexTable;
        int length = ids.length;
        // The size is twice idMap.length. Slots up to 9 are written below, so idMap must hold at
        // least five ids.
        buttonLayouts = new short[ids.length + length][];
        for (int button = 0; button < 2; button++) {
            // Buttons come from rows 1 and 3 of layout 7. The row after each is stored at slot
            // button + 8, and the pressed variant at button + 2.
            int row = (button << 1) + 1;
            // A missing row stops the loop, leaving that button's slots and rect null.
            if (row >= tileMap[7].length || tileMap[7][row] == null) {
                break;
            }
            short savedField6 = tileMap[7][row][6];
            short altField6 = tileMap[7][row][7];
            short savedField9 = tileMap[7][row][9];
            short altField9 = tileMap[7][row][10];
            short x = tileMap[7][row][2];
            short y = tileMap[7][row][3];
            short[] normal = buildSpriteData(7, button, x, y, tileMap[7][row]);
            buttonLayouts[button] = normal;
            tileOffsets[button] = buildSpriteBounds(normal);
            short[] next = tileMap[7][row + 1];
            buttonLayouts[button + 8] = next;
            int pressedIndex = button + 2;
            // build the pressed variant from the alternate fields, then restore them
            tileMap[7][row][6] = altField6;
            tileMap[7][row][9] = altField9;
            short[] pressed = buildSpriteData(7, pressedIndex, x, y, tileMap[7][row]);
            buttonLayouts[pressedIndex] = pressed;
            tileMap[7][row][6] = savedField6;
            tileMap[7][row][9] = savedField9;
        }
        // Set only after every button layout and rect exists.
        modalDialogOpen = true;
    }

    private static void drawLayoutFrame(int textId, int unusedA, short[] entry, int unusedB, int unusedC) {
        drawString(getLabel(textId), entry, 0, 0, -1);
    }

    /**
     * A cached layout is only re-initialised. Otherwise the resource is parsed into rawLayouts and
     * the loading screen, if asked for, covers the parse.
     */
    private static void setSlotEnabled(int layoutId, boolean showLoading) {
        if (tileMap[layoutId] != null) {
            initLayout(layoutId);
        } else {
            if (showLoading) {
                loadTextSet("/10");
            }
            byte[] data = loadBytes(layoutId);
            // first pass: count the elements; each has an 8-byte header and a body sized by its type
            int count = 0;
            int bodySize;
            for (int offset = 0; offset < data.length; offset += bodySize) {
                count++;
                int type = data[offset] & 0xff;
                offset += 8;
                switch (type) {
                    case 201:
                        bodySize = 9;
                        break;
                    case 202:
                        bodySize = 10;
                        break;
                    case 203:
                        bodySize = 14;
                        break;
                    case 204:
                        bodySize = 15;
                        break;
                    case 205:
                        bodySize = 18;
                        break;
                    case 206:
                        bodySize = 12;
                        break;
                    case 207:
                        bodySize = 13;
                        break;
                    case 208:
                        bodySize = 1;
                        break;
                    case 209:
                        bodySize = 20;
                        break;
                    case 210:
                        bodySize = 20;
                        break;
                    default:
                        bodySize = 0;
                        break;
                }
            }
            rawLayouts[layoutId] = new short[count][];
            // Only the outer array is made here, and its rows stay null.
            tileMap[layoutId] = new short[count][];
            int offset = 0;
            for (int index = 0; index < count; index++) {
                int type = data[offset] & 0xff;
                // Each row is the five header fields plus the type's field count. getFieldCount
                // must cover the highest index written for that type, such as 18 for 209 and 210.
                int size = getArgCount(type) + 5;
                rawLayouts[layoutId][index] = new short[size];
                switch (type) {
                    case 201:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            // Plain bytes are read as unsigned, 0..255.
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 202:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 203:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[14] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[15] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[16] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 204:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = readShort(data, pos);
                            pos += 2;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    case 205:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[6] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            entry[15] = readShort(data, pos);
                            pos += 2;
                            entry[16] = readShort(data, pos);
                            // Field 17 has no bytes in the data and is always -1.
                            entry[17] = -1;
                            // the last two bytes of the body are skipped
                            offset = pos + 2 + 2;
                            break;
                        }
                    case 206:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = readShort(data, pos);
                            pos += 2;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[14] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 207:
                        {
                            // signed bytes
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            // These are sign-extended, -128..127, unlike the other types.
                            entry[5] = (short) data[pos];
                            pos++;
                            entry[6] = (short) data[pos];
                            pos++;
                            entry[7] = (short) data[pos];
                            pos++;
                            entry[8] = (short) data[pos];
                            pos++;
                            entry[9] = (short) data[pos];
                            pos++;
                            entry[10] = (short) data[pos];
                            pos++;
                            entry[11] = (short) data[pos];
                            pos++;
                            entry[12] = (short) data[pos];
                            pos++;
                            entry[13] = (short) data[pos];
                            pos++;
                            entry[14] = (short) data[pos];
                            pos++;
                            entry[15] = (short) data[pos];
                            pos++;
                            entry[16] = (short) data[pos];
                            pos++;
                            entry[17] = (short) data[pos];
                            offset = pos + 1;
                            break;
                        }
                    case 208:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 209:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = readShort(data, pos);
                            pos += 2;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            // fields 15 to 18 are read one byte apart
                            entry[15] = readShort(data, pos);
                            // Each read takes two bytes but advances one, so fields 15 to 18
                            // overlap and together use five bytes.
                            pos++;
                            entry[16] = readShort(data, pos);
                            pos++;
                            entry[17] = readShort(data, pos);
                            pos++;
                            entry[18] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    case 210:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[6] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            entry[15] = readShort(data, pos);
                            pos += 2;
                            entry[16] = readShort(data, pos);
                            entry[17] = -1;
                            // Two bytes are skipped before field 18.
                            pos += 2 + 2;
                            entry[18] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    default:
                        break;
                }
            }
            // Runs on both paths, and only after every row is parsed.
            initLayout(layoutId);
            if (showLoading) {
                finishLoad();
            }
        }
    }
    private static int                stepCount;
    private static int                loadProgress;
    public static boolean             isLoading;
    private static boolean            needsRepaint;
    public static int                 prevGameState;
    private static boolean            isPaused;
    private static int[]              colorTable;
    private static boolean            soundLoaded;
    private static byte[]             tempBuffer;
    private static int                spriteSlotB;
    private static int                spriteSlotC;
    private static int                spriteSlotD;
    private static int[]              rowValues;
    private static int[]              columnValues;
    public static int                 displayMode;
    public static int                 keyState;
    private static short[][]          layoutRows;
    private static boolean            rowsReady;
    private static boolean            scrollAmount;
    private static boolean            cursorVisible;
    private static int                transitionStep;

    // Draws an anti-aliased line with interpolated alpha, clipped to the context's clip rectangle.
    private static void drawLineClipped(Graphics g, int x1, int y1, int x2, int y2,
                                        int colorBase, int colorStart, int colorEnd) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps one pixel at a time along the longer axis and spreads coverage over the two
        // neighbouring pixels across the shorter one.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            int endAlpha;
            int startX;
            int endY;
            // Normalises the endpoints so iteration runs toward larger coordinates. Afterwards
            // startX, y2 and colorEnd describe the start, and x1, endY and endAlpha describe the
            // end. As passed in, colorStart is the alpha at (x1, y1) and colorEnd the alpha at
            // (x2, y2).
            if (x2 < x1) {
                endAlpha = colorStart;
                startX = x2;
                endY = y1;
            } else {
                startX = x1;
                endAlpha = colorEnd;
                x1 = x2;
                endY = y2;
                colorEnd = colorStart;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int slope;
            if (spanX != 0) {
                // This is 16.16 fixed point: spanY 3 over spanX 10 gives 196608 / 10 = 19660,
                // about 0.3 pixels per step. With a zero span the loop draws nothing, so the zero
                // slope only avoids dividing by zero.
                slope = (spanY << 16) / spanX;
            } else {
                slope = 0;
            }
            // The start position already includes one slope step.
            int fixedStart = (y2 << 16) + 0 + slope;
            int alphaStep;
            if (spanX != 0) {
                alphaStep = (endAlpha - colorEnd << 16) / spanX;
            } else {
                alphaStep = 0;
            }
            int[] pixels = Font.getPixelBuffer(null);
            int startAlpha = colorEnd << 16;
            int x;
            // Clips to the horizontal clip range. Pixels skipped on the left still advance
            // position and alpha, so the visible part keeps the same course and fade.
            if (startX > g.getClipX()) {
                x = startX;
            } else {
                x = g.getClipX();
            }
            if (x1 >= g.getClipX() + g.getClipWidth()) {
                x1 = g.getClipX() + g.getClipWidth();
            }
            int skipped = x - startX;
            int fixedPos = fixedStart + slope * skipped;
            int alpha = startAlpha + skipped * alphaStep;
            int clipEnd = g.getClipY() + g.getClipHeight();
            int clipStart = g.getClipY();
            int drawn = 0;
            for (; x < x1; x++) {
                int pos = fixedPos >> 16;
                if (pos >= clipStart && pos < clipEnd) {
                    drawn = 1;
                    int frac = 0xffff & fixedPos;
                    // Coverage (0 to 255, from the fractional position) times the 16.16 alpha
                    // leaves the blended alpha in the top byte. Coverage 255 and alpha 255 give
                    // 65025 << 16, whose top byte is 254. colorBase is ORed in unmasked.
                    pixels[0] = (65535 - frac >> 8) * alpha & ~0xffffff | colorBase;
                    pixels[1] = (frac >> 8) * alpha & ~0xffffff | colorBase;
                    // The two weighted pixels are painted one above the other at column x.
                    drawRgb(g, pixels, 0, 1, x, pos, 1, 2, true, true, 0, -1, true);
                    fixedPos += slope;
                    alpha += alphaStep;
                } else {
                    fixedPos += slope;
                    alpha += alphaStep;
                    // The cross-axis position moves monotonically. Once the line has been inside
                    // the clip range and leaves it, no later pixel can be visible.
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        } else {
            int endAlpha;
            int startX;
            int endY;
            if (y2 < y1) {
                endAlpha = colorStart;
                startX = x2;
                endY = y1;
            } else {
                startX = x1;
                endAlpha = colorEnd;
                x1 = x2;
                endY = y2;
                colorEnd = colorStart;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int slope;
            if (spanY != 0) {
                slope = (spanX << 16) / spanY;
            } else {
                slope = 0;
            }
            int fixedStart = (startX << 16) + 0 + slope;
            int alphaStep;
            if (spanY != 0) {
                alphaStep = (endAlpha - colorEnd << 16) / spanY;
            } else {
                alphaStep = 0;
            }
            int startAlpha = colorEnd << 16;
            int[] pixels = Font.sharedPixels;
            int y;
            if (y2 > g.getClipY()) {
                y = y2;
            } else {
                y = g.getClipY();
            }
            if (endY >= g.getClipY() + g.getClipHeight()) {
                endY = g.getClipY() + g.getClipHeight();
            }
            int skipped = y - y2;
            int fixedPos = fixedStart + slope * skipped;
            int alpha = startAlpha + skipped * alphaStep;
            int clipEnd = g.getClipX() + g.getClipWidth();
            int clipStart = g.getClipX();
            int drawn = 0;
            for (; y < endY; y++) {
                int pos = fixedPos >> 16;
                if (pos >= clipStart && pos < clipEnd) {
                    drawn = 1;
                    int frac = 0xffff & fixedPos;
                    pixels[0] = (65535 - frac >> 8) * alpha & ~0xffffff | colorBase;
                    pixels[1] = (frac >> 8) * alpha & ~0xffffff | colorBase;
                    // Here the weighted pair lies side by side on row y.
                    drawRgb(g, pixels, 0, 2, pos, y, 2, 1, true, true, 0, -1, true);
                    fixedPos += slope;
                    alpha += alphaStep;
                } else {
                    fixedPos += slope;
                    alpha += alphaStep;
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        }
    }

    public static void writeObjectState(GameEngine obj) {
        // The player, objects flagged 8192 or 2097152, and objects with a negative typeId get no
        // record. actorCursor is not bounds-checked, so a record running past saveData throws
        // ArrayIndexOutOfBoundsException.
        if (!obj.hasFlag(8192) && !obj.hasFlag(2097152) && obj != GameEngine.player && obj.typeId >= 0) {
            short mask = CommandListener.saveMasks[obj.typeId];
            // Record fields follow the mask bits in the order 2, 0x10, 4, 8, 0x40, 0x100, 0x20,
            // 0x80, not in ascending order. runSceneLoop reads them back in exactly this order and
            // with the same widths.
            if ((mask & 2) != 0) {
                writeShort(saveData, actorCursor, (short) obj.x);
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) obj.y);
                actorCursor += 2;
            }
            if ((mask & 0x10) != 0) {
                writeInt(saveData, actorCursor, obj.stateFlags);
                actorCursor += 4;
                writeInt(saveData, actorCursor, obj.stateFlags2);
                actorCursor += 4;
            }
            if ((mask & 4) != 0) {
                // Bounds are stored shifted right by 8 and shifted back on load, so their low 8
                // bits are lost. For example, 0x1234 is saved as 0x12 and restored as 0x1200.
                writeShort(saveData, actorCursor, (short) (obj.boundX1 >> 8));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) (obj.boundY1 >> 8));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) (obj.boundX2 >> 8));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) (obj.boundY2 >> 8));
                actorCursor += 2;
            }
            // The params count is not written, so the reader relies on the object having the same
            // params length when it restores them.
            if ((mask & 8) != 0 && obj.params != null) {
                for (int i = 0; i < obj.params.length; i++) {
                    writeInt(saveData, actorCursor, obj.params[i]);
                    actorCursor += 4;
                }
            }
            if ((mask & 0x40) != 0) {
                writeShort(saveData, actorCursor, (short) obj.getAnim());
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) obj.sprite.animFrame);
                actorCursor += 2;
                writeInt(saveData, actorCursor, obj.animState);
                actorCursor += 4;
            }
            if ((mask & 0x100) != 0) {
                writeShort(saveData, actorCursor, (short) obj.getAnim());
                actorCursor += 2;
            }
            if ((mask & 0x20) != 0) {
                // Only the part of moveX above bit 16 is kept. moveTimer and moveDuration are
                // truncated to short but still take four bytes each.
                writeShort(saveData, actorCursor, (short) (obj.moveX >> 16));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) obj.moveY);
                actorCursor += 2;
                writeInt(saveData, actorCursor, (short) obj.moveTimer);
                actorCursor += 4;
                writeInt(saveData, actorCursor, (short) obj.moveDuration);
                actorCursor += 4;
            }
            if ((mask & 0x80) != 0) {
                saveData[actorCursor++] = obj.isDisabled() ? (byte) 1 : (byte) 0;
            }
        }
    }

    private static void loadTextSet(String name) {
        // The data file is reopened only when no stream is open, when the name is null, or when it
        // differs from the one already open.
        if (packStream == null || name == null || name.compareTo(dataName) != 0) {
            dataSource = 1;
            openDataFile(name, 0, null, 0);
        }
    }

    private static void loadStrings(String name, int index) {
        loadTextSet(name);
        availableBytes(10);
        readByte();
        int count = readInt();
        highTextTable = new String[count];
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = readInt();
        }
        // The last offset is the total text size. A count of 0 makes this index -1 and throws.
        int size = offsets[count - 1];
        byte[] bytes = new byte[size];
        readBlock(bytes, 0, size);
        finishLoad();
        // Offsets are cumulative end positions of each string; stop at the first decoding failure.
        int textIndex = 0;
        // For example, offsets {3, 8} give string 0 from bytes 0 to 3 and string 1 from bytes 3 to
        // 8 (5 bytes). Entries after a failed conversion stay null.
        while (textIndex < count) {
            try {
                if (textIndex == 0) {
                    highTextTable[textIndex] = new String(bytes, 0, offsets[textIndex], "UTF-8");
                } else {
                    highTextTable[textIndex] = new String(bytes, offsets[textIndex - 1], offsets[textIndex] - offsets[textIndex - 1], "UTF-8");
                }
                textIndex++;
                continue;
            } catch (Exception e) {}
            break;
        }
    }

    private static void drawString(String text, short[] frame, int x, int y, int color) {
        int[] offset = getSlideOffset(frame[12], frame[13], frame[14], x, y);
        int offsetX = offset[0];
        int offsetY = offset[1];
        short align = frame[9];
        // A negative color selects the frame's own colour at index 8.
        drawLayoutText(text, offsetX + frame[2], frame[3] + offsetY, frame[5], frame[6], frame[10], align, color < 0 ? (int) frame[8] : color);
    }

    private static void runSceneLoop(boolean restore) {
        // Runs at most twice. A restore request without a saved hero (the first short of
        // heroSaveData is 0) falls back to a fresh start on the second pass.
        while (true) {
            GameEngine.clearAll();
            resetTables();
            GameEngine.resetAll();
            menuOpen = false;
            scrollAmount = false;
            if (!restore) {
                GameEngine.resetLevel();
                // The same argument array is passed to every spawn call below.
                int[] spawnArgs = {-10, 0, 0, -1, 768, 0};
                GameEngine.spawn(503, spawnArgs);
                GameEngine.spawn(501, spawnArgs);
                GameEngine.spawn(500, spawnArgs);
                if (colOffsets[levelIndex] == 2) {
                    GameEngine.partner = GameEngine.spawn(520, spawnArgs);
                    GameEngine.hasPartner = true;
                } else {
                    GameEngine.hasPartner = false;
                }
                parseLevelData(levelBytes);
                switchState(27);
                initSlots();
                setMusicTrack(ActorTable.codes[levelIndex], false);
                return;
            }
            if (readShort(GameEngine.records, 0) != 0) {
                break;
            }
            restore = false;
        }
        GameEngine.player.x = readShort(GameEngine.records, 2);
        GameEngine.player.y = readShort(GameEngine.records, 4);
        GameEngine.player.posZ = readShort(GameEngine.records, 6);
        GameEngine.player.setFlipped(readShort(GameEngine.records, 10) == 1);
        GameEngine obj = GameEngine.objectLists[0];
        // Object records in saveData start at byte 147.
        actorCursor = 147;
        // Sound is off while objects are re-stated, and its previous setting is restored
        // afterwards.
        boolean savedSoundOn = soundOn;
        soundOn = false;
        while (obj != null) {
            if (obj.hasFlag(2097152)) {
                obj.refresh();
                obj = obj.next;
                continue;
            }
            if ((obj.hitPoints > 0 && obj != GameEngine.player || obj == GameEngine.player) && !obj.hasFlag(8192) && obj != GameEngine.player && obj.typeId >= 0) {
                // Fields must be read in the order and widths writeObjectState writes them. A
                // mismatch shifts the data for every later object in saveData.
                short mask = CommandListener.saveMasks[obj.typeId];
                if ((mask & 2) != 0) {
                    obj.setX(readShort(saveData, actorCursor));
                    actorCursor += 2;
                    obj.setY(readShort(saveData, actorCursor));
                    actorCursor += 2;
                } else {
                    obj.setX(obj.spawnData[1]);
                    obj.setY(obj.spawnData[2]);
                }
                if ((mask & 0x10) != 0) {
                    obj.stateFlags = read(saveData, actorCursor);
                    actorCursor += 4;
                    obj.stateFlags2 = read(saveData, actorCursor);
                    actorCursor += 4;
                } else {
                    // Bits 0x8300 of the current flags survive the reset to the spawn defaults.
                    int keptFlags = obj.stateFlags & 0x8300;
                    obj.stateFlags = obj.spawnData[4];
                    obj.stateFlags = keptFlags | obj.stateFlags;
                    obj.stateFlags2 = obj.spawnData[5];
                }
                if ((mask & 4) != 0) {
                    obj.boundX1 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                    obj.boundY1 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                    obj.boundX2 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                    obj.boundY2 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                } else {
                    obj.resetBounds();
                }
                if ((mask & 8) != 0 && obj.params != null) {
                    for (int i = 0; i < obj.params.length; i++) {
                        obj.params[i] = read(saveData, actorCursor);
                        actorCursor += 4;
                    }
                }
                if ((mask & 0x40) != 0) {
                    short anim = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    short frame = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    int state = read(saveData, actorCursor);
                    actorCursor += 4;
                    // The saved state is split into its upper and lower 16 bits for setAnimState.
                    int stateHigh = ~0xffff & state;
                    int stateLow = 0xffff & state;
                    // -86065491 marks an object without a saved animation state
                    if (state != -86065491) {
                        obj.animState = state;
                        obj.clearFlags(4194304);
                        obj.setAnimState(anim, stateHigh, stateLow);
                        obj.sprite.setFrame(frame);
                    } else {
                        obj.animState = state;
                        obj.setFlag(4194304);
                        obj.setAnim(anim);
                        obj.sprite.setFrame(frame);
                    }
                } else {
                    if (obj.sprite != null) {
                        obj.setAnim(obj.spawnData[3]);
                    }
                    obj.animState = -86065491;
                }
                if ((mask & 0x100) != 0) {
                    short anim = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    obj.setFlag(4194304);
                    obj.setAnim(anim);
                } else if (obj.sprite != null && (mask & 0x40) == 0) {
                    obj.setAnim(obj.spawnData[3]);
                }
                obj.animState = -86065491;
                // Motion is cleared first, so objects without a saved move start out still.
                obj.moveX = 0;
                obj.moveY = 0;
                obj.moveZ = 0;
                obj.moveTimer = 0;
                obj.moveDuration = 0;
                if ((mask & 0x20) != 0) {
                    int moveX = readShort(saveData, actorCursor) << 16;
                    actorCursor += 2;
                    short moveY = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    int moveTimer = read(saveData, actorCursor);
                    actorCursor += 4;
                    int moveDuration = read(saveData, actorCursor);
                    actorCursor += 4;
                    // The four movement fields are consumed even when flag 4096 skips the restart,
                    // so the cursor stays aligned with the next field.
                    if (!obj.hasFlag(4096)) {
                        obj.startMove(moveX, moveY);
                        obj.moveTimer = moveTimer;
                        obj.moveDuration = moveDuration;
                    }
                }
                // The disabled byte is consumed only when mask bit 0x80 is set. A nonzero value
                // sets flag 4096, which selects state -3 instead of -2 below.
                if ((mask & 0x80) != 0 && saveData[actorCursor++] != 0) {
                    obj.setFlag(4096);
                }
                if (!obj.hasFlag(4096)) {
                    obj.setState(-2, 0, 0);
                } else {
                    obj.setState(-3, 0, 0);
                }
            }
            obj = obj.next;
        }
        soundOn = savedSoundOn;
        loadGuild();
        GameEngine.setCameraMode(3);
        GameEngine.centerCamera(GameEngine.player.x, GameEngine.player.y, 28, 3);
        GameEngine.player.setState(-2, -1, -1);
        // A partner exists only in levels whose mode is 2.
        if (colOffsets[levelIndex] == 2) {
            GameEngine.partner.setState(-2, -1, -1);
        }
        switchState(27);
    }

    // Splits the packed data into one byte block per entry, each followed by its header length.
    private static void parseSpriteData(byte[] data) {
        if (data != null) {
            // The count is a signed byte. Values above 127 become negative, and the array
            // allocation then throws NegativeArraySizeException.
            short count = (short) data[0];
            levelTiles = new byte[count][][];
            levelIds = new short[count];
            levelTileCounts = new int[count][];
            int pos = 0 + 1;
            for (int level = 0; level < count; level++) {
                levelIds[level] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                byte entryCount = data[pos];
                levelTiles[level] = new byte[entryCount][];
                levelTileCounts[level] = new int[entryCount];
                // Skips the entry-count byte and two further bytes.
                pos = pos + 1 + 2;
                int entry = 0;
                while (entry < entryCount) {
                    byte kind = data[pos];
                    // An entry header is a kind byte and one more byte, plus 2 bytes for kinds 2
                    // and 3, then a 16-bit little-endian frame count. That makes 6 bytes for kinds
                    // 2 and 3 and 4 bytes otherwise.
                    int bodyStart = pos + 1 + 1;
                    switch (kind) {
                        case 2:
                            bodyStart += 2;
                            break;
                        case 3:
                            bodyStart += 2;
                            break;
                        default:
                            break;
                    }
                    short frameCount = (short) ((data[bodyStart] & 0xff) + ((data[bodyStart + 1] & 0xff) << 8));
                    bodyStart += 2;
                    int end = bodyStart;
                    for (int frame = 0; frame < frameCount; frame++) {
                        // Each frame has 2 leading bytes and an op-count byte before its ops.
                        end += 2;
                        byte opCount = data[end];
                        end++;
                        for (int op = 0; op < opCount; op++) {
                            int next = end + 1;
                            byte opcode = data[end];
                            // Opcodes from 100 up get their operand size from opcodeSize. The
                            // switch gives operand bytes for the rest, and codes it does not list
                            // have none.
                            if (opcode >= 100) {
                                end = getArgumentSize(opcode) + next;
                            } else {
                                switch (opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        end = next + 2 + 2;
                                        break;
                                    case 22:
                                        end = next + 2;
                                        break;
                                    case 23:
                                    case 24:
                                    case 43:
                                    case 44:
                                        end = next + 4;
                                        break;
                                    case 25:
                                        end = next + 2;
                                        break;
                                    case 32:
                                    case 42:
                                        end = next + 1;
                                        break;
                                    case 34:
                                    case 35:
                                    case 36:
                                        // Opcodes 34, 35 and 36 take 4, 6 and 8 operand bytes.
                                        end = ((opcode - 34) % 3 + 1 << 1) + 2 + next;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        // Opcodes 37, 38 and 39 take 2, 4 and 6 operand bytes.
                                        end = ((opcode - 34) % 3 + 1 << 1) + next;
                                        break;
                                    case 99:
                                        end = next + 8;
                                        break;
                                    default:
                                        end = next;
                                        break;
                                }
                            }
                        }
                    }
                    int length = end - pos;
                    levelTiles[level][entry] = new byte[length + 2];
                    // The header length, for example 6 for kind 2, goes little-endian into the two
                    // extra bytes at the end of the copy.
                    levelTileCounts[level][entry] = bodyStart - pos;
                    System.arraycopy(data, pos, levelTiles[level][entry], 0, length);
                    levelTiles[level][entry][length] = (byte) levelTileCounts[level][entry];
                    levelTiles[level][entry][length + 1] = (byte) (levelTileCounts[level][entry] >> 8);
                    entry++;
                    pos = end;
                }
            }
            keyTimers = new short[count];
            resetTables();
        }
    }

    // Brightens the destination pixels by the source pixels' channels and sets the given alpha.
    private static final void blendPixels(int[] src, int srcRow, int srcOffset, int srcStride, int[] dst, int row, int rowStep, int rowEnd, int width, int srcStep,
            int alpha) {
        int alphaBits = (alpha & 0xff) << 24;
        int dstIndex = 0;
        // Loops until row equals rowEnd exactly, so repeated rowSteps must land on rowEnd.
        while (row != rowEnd) {
            int srcIndex = srcRow + srcOffset;
            // Handles width + 1 pixels per row. dstIndex is never reset, so dst is filled as one
            // contiguous run across all rows.
            for (int remaining = width; remaining >= 0; remaining--) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int dstRed = dstPixel >> 16 & 0xff;
                int dstGreen = dstPixel >> 8 & 0xff;
                int dstBlue = dstPixel & 0xff;
                // Each channel becomes dst + src * dst / 64, capped at 255. Source 64 on
                // destination 100 gives 200, and source 128 on 100 gives 300, which is capped to
                // 255.
                int red = ((srcPixel >> 16 & 0xff) * dstRed >> 6) + dstRed;
                if (red > 255) {
                    red = 255;
                }
                int green = (srcGreen * dstGreen >> 6) + dstGreen;
                if (green > 255) {
                    green = 255;
                }
                int blue = (srcBlue * dstBlue >> 6) + dstBlue;
                if (blue > 255) {
                    blue = 255;
                }
                // The source alpha is ignored, and the destination alpha is replaced by the given
                // value.
                dst[dstIndex] = blue | (red << 16 | alphaBits | green << 8);
                srcIndex += srcStep;
                dstIndex++;
            }
            row += rowStep;
            srcRow += srcStride;
        }
    }

    private static void drawTile(short[] tile, int x, int y) {
        short spriteIndex = tile[5];
        short frame = tile[6];
        short actorIndex = tile[17];
        short anchorX = tile[14];
        short anchorY = tile[15];
        short anchor = tile[16];
        Font sprite = sprites[spriteIndex];
        if (sprite != null) {
            int[] offset = getSlideOffset(anchorX, anchorY, anchor, 0, 0);
            int offsetX = offset[0];
            int offsetY = offset[1];
            int savedPalette = sprite.getPalette();
            // The palette override lasts only while this tile is drawn, and the saved palette is
            // restored below.
            if (tile[9] == 1) {
                sprite.setPalette(tile[8]);
            }
            // An actor slot whose animId is non-negative draws at the tile position instead of the
            // frame. Otherwise frame 255 means nothing is painted.
            if (actorIndex >= 0 && actorSlots[actorIndex].currentAnim >= 0) {
                Actor actor = actorSlots[actorIndex];
                int drawX = tile[2] + offsetX;
                int drawY = tile[3] + offsetY;
                actor.posX = drawX;
                actor.posY = drawY;
                actorSlots[actorIndex].paint();
            } else if (frame != 255) {
                sprite.drawFrame(graphics, frame, tile[2] + offsetX, tile[3] + offsetY, 0, 0, 0);
            }
            sprite.setPalette(savedPalette);
        }
    }

    static final int getClipLeft(Graphics g) {
        // Returns the y origin of the clip rectangle.
        return g.getClipY();
    }

    private static int readStreamShort(InputStream stream) throws IOException {
        // This is an unsigned 16-bit little-endian length from 0 to 65535. Java evaluates operands
        // left to right, so the first byte read is the low byte.
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    // Reads a little-endian 32-bit value.
    static int read(byte[] data, int offset) {
        // Reads data[offset] through data[offset + 3]. For example, the bytes 0x01, 0x02, 0, 0
        // give 513.
        int pos = offset + 1;
        int lowByte = data[offset] & 0xff;
        int pos2 = pos + 1;
        return (data[pos] & 0xff) << 8 | lowByte | (data[pos2] & 0xff) << 16 | (data[pos2 + 1] & 0xff) << 24;
    }

    private static void releaseLevelSprites() {
        if (currentSpriteId >= 0) {
            sprites2[currentSpriteId] = null;
        }
        if (spriteSlotB > 0) {
            sprites2[spriteSlotB] = null;
            spriteSlotB = -1;
        }
        if (spriteSlotC > 0) {
            sprites2[spriteSlotC] = null;
            spriteSlotC = -1;
        }
        if (spriteSlotD > 0) {
            sprites2[spriteSlotD] = null;
            spriteSlotD = -1;
        }
        loadedSpriteKey = -1;
        // Requests a collection after the sprite references are dropped.
        System.gc();
    }

    private static void initAnimation(int frameIndex, int rows) {
        cursorIndex = -1;
        animFrame = 0;
        rowsReady = true;
        activeFrame = frameIndex;
        visibleRows = rows;
        // The two highlight actors are created once and reused by later calls.
        if (actorSlots2 == null) {
            (actorSlots2 = new Actor[2])[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);
        }
        int rowCount;
        // Only min(visibleRows, tileCount) rows get freshly built data.
        if (visibleRows > slotCount) {
            rowCount = slotCount;
        } else {
            rowCount = visibleRows;
        }
        tileOffsets = new int[rowCount][];
        int[] indices = indexTable;
        int actorCount = indices.length << 2;
        // labelRows holds 8 slots per indexTable entry, and actorSlots holds 4.
        int labelCount = (indices.length << 2) + actorCount;
        actorSlots = new Actor[actorCount];
        labelRows = new short[labelCount][];
        // Each row keeps a normal entry, a selected entry and an extra entry in labelRows.
        for (int row = 0; row < rowCount; row++) {
            // Row r uses tileMap entries 2r+1 (the label) and 2r+2 (its extra data). A missing
            // entry ends the loop early.
            int entry = (row << 1) + 1;
            if (entry >= tileMap[frameIndex].length || tileMap[frameIndex][entry] == null) {
                break;
            }
            short normalFrame = tileMap[frameIndex][entry][6];
            short selectedFrame = tileMap[frameIndex][entry][7];
            short normalPalette = tileMap[frameIndex][entry][9];
            short selectedPalette = tileMap[frameIndex][entry][10];
            short posX = tileMap[frameIndex][entry][2];
            short posY = tileMap[frameIndex][entry][3];
            int tileTotal = slotCount;
            int normalSlot = row + 0;
            // Slot layout: normal at row, selected at tileCount + row, extra at 4 * tileCount +
            // row. With tileCount 5, row 2 uses slots 2, 7 and 22, so labelRows must reach the
            // last of these.
            int extraSlot = (slotCount << 2) + row;
            short[] normalData = buildSpriteData(frameIndex, normalSlot, posX, posY, tileMap[frameIndex][entry]);
            labelRows[normalSlot] = normalData;
            tileOffsets[row] = buildSpriteBounds(normalData);
            short[] extraData = tileMap[frameIndex][entry + 1];
            labelRows[extraSlot] = extraData;
            int selectedSlot = slotCount + row;
            // The selected variant is built by briefly writing the selected frame and palette into
            // the shared tileMap entry. Both must be put back afterwards, or later builds would
            // see the selected values.
            tileMap[frameIndex][entry][6] = selectedFrame;
            tileMap[frameIndex][entry][9] = selectedPalette;
            short[] selectedData = buildSpriteData(frameIndex, selectedSlot, posX, posY, tileMap[frameIndex][entry]);
            labelRows[selectedSlot] = selectedData;
            tileMap[frameIndex][entry][6] = normalFrame;
            tileMap[frameIndex][entry][9] = normalPalette;
            if (row == selectedIndex) {
                // For selectedIndex 1 this plays animations 5 and 4.
                actorSlots2[0].setAnimation(selectedIndex * 3 + 2, 1);
                actorSlots2[1].setAnimation(selectedIndex * 3 + 1, 1);
            }
        }
        // Rows past the visible ones copy the previous row's slots. When tileCount is larger than
        // visibleRows, visibleRows must therefore be at least 1.
        for (int row = visibleRows; row < slotCount; row++) {
            int tileTotal = slotCount;
            int normalSlot = row + 0;
            int extraSlot = (slotCount << 2) + row;
            int selectedSlot = slotCount + row;
            labelRows[normalSlot] = labelRows[normalSlot - 1];
            labelRows[extraSlot] = labelRows[extraSlot - 1];
            labelRows[selectedSlot] = labelRows[selectedSlot - 1];
        }
    }
    private static int activeTrack;
    private static int scrollMode;
    static int soundFormat;
    private static byte[][] dataBlocks;
    private static Image fillTile;
    private static boolean guildActive;
    private static int pendingParam;
    private static GameEngine engine;

    // A loop mode of 0 repeats the sound, 1 plays it once.
    public static void playSound(int channel, int soundIndex, boolean loop) {
        // soundTable holds three ints per sound: a track id, negative when there is none, and at
        // offset 2 a value passed to play and kept in channelLimits.
        if (ActorTable.transitionTable[soundIndex * 3] >= 0) {
            try {
                if (soundOn) {
                    if (channel == 1) {
                        guildActive = true;
                    }
                    SoundManager.play(channel, ActorTable.transitionTable[soundIndex * 3], loop ? 0 : 1, 100, ActorTable.transitionTable[soundIndex * 3 + 2]);
                    channelLimits[channel] = ActorTable.transitionTable[soundIndex * 3 + 2];
                }
            } catch (Exception e) {
                // On failure the track is loaded from pack "/4" but not played in this call.
                try {
                    SoundManager.load("/4", ActorTable.transitionTable[soundIndex * 3], true);
                    finishLoad();
                } catch (Exception e2) {
                }
            }
        }
    }

    private static void setMusicTrack(int musicIndex, boolean loop) {
        int loopMode = 0;
        if (!loop) {
            loopMode = 1;
        }
        if (ActorTable.transitionTable[musicIndex * 3] >= 0) {
            try {
                if (ac3Bonus) {
                    SoundManager.play(0, ActorTable.transitionTable[musicIndex * 3], loopMode, 100, ActorTable.transitionTable[musicIndex * 3 + 2]);
                }
            } catch (Exception e) {
            }
        }
        // The request is recorded even when music is off or the track is missing.
        loopingMusicId = loop ? musicIndex : -1;
        pendingFlag = loop;
    }

    static final void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void setEngine(GameEngine newEngine) {
        engine = newEngine;
    }

    static final void loadPack(String name) {
        loadTextSet(name);
    }

    private static void loadLevelStrings(String packName, int entry) {
        loadTextSet(packName);
        availableBytes(entry);
        helpLabels = null;
        // Layout: one skipped byte, a count, count cumulative end offsets, then the text bytes.
        // Ends {3, 7} give labels from bytes 0–2 and 3–6.
        readByte();
        int textCount = readInt();
        helpLabels = new String[textCount];
        int[] ends = new int[textCount];
        for (int i = 0; i < textCount; i++) {
            ends[i] = readInt();
        }
        // textCount must be at least 1.
        int size = ends[textCount - 1];
        byte[] data = new byte[size];
        readBlock(data, 0, size);
        finishLoad();
        int index = 0;
        while (index < textCount) {
            try {
                if (index == 0) {
                    helpLabels[index] = new String(data, 0, ends[index], "UTF-8");
                } else {
                    helpLabels[index] = new String(data, ends[index - 1], ends[index] - ends[index - 1], "UTF-8");
                }
                index++;
                continue;
            } catch (Exception e) {
            }
            // A label that fails to decode stops the loop, leaving it and all later labels null.
            break;
        }
    }

    // Colour-dodge blend of the base pixels into the given pixels, with a fixed alpha.
    private static final void blendPixels2(int[] base, int lineStart, int offset, int lineStep, int[] pixels, int row, int rowStep, int rowEnd,
            int lastColumn, int pixelStep, int alpha) {
        int out = 0;
        // row only counts rows, so rowStep must reach rowEnd exactly. pixels is packed with
        // lastColumn + 1 entries per row, because out never resets between rows.
        while (row != rowEnd) {
            int src = lineStart + offset;
            for (int column = lastColumn; column >= 0; column--) {
                int top = pixels[out];
                int bottom = base[src];
                int topRed = top >> 16 & 0xff;
                int topGreen = top >> 8 & 0xff;
                int topBlue = top & 0xff;
                int bottomRed = bottom >> 16 & 0xff;
                int bottomGreen = bottom >> 8 & 0xff;
                int bottomBlue = bottom & 0xff;
                int red;
                if (bottomRed == 255) {
                    red = 255;
                } else {
                    // Colour dodge: top 100 over bottom 155 gives 25600 / 100 = 256, clamped to
                    // 255. A bottom of 255 is handled above so the divisor is never zero.
                    red = (topRed << 8) / (255 - bottomRed);
                    if (red > 255) {
                        red = 255;
                    }
                }
                int green;
                if (bottomGreen == 255) {
                    green = 255;
                } else {
                    green = (topGreen << 8) / (255 - bottomGreen);
                    if (green > 255) {
                        green = 255;
                    }
                }
                int blue;
                if (bottomBlue == 255) {
                    blue = 255;
                } else {
                    blue = (topBlue << 8) / (255 - bottomBlue);
                    if (blue > 255) {
                        blue = 255;
                    }
                }
                // alpha goes straight into the top byte, so it must be 0–255.
                pixels[out] = blue | (alpha << 24 | red << 16 | green << 8);
                src += pixelStep;
                out++;
            }
            row += rowStep;
            lineStart += lineStep;
        }
    }

    private static boolean loadSprite(int id) {
        if ((spriteRequestFlags[id] & 1) != 0) {
            // Sprite 40 is never created here and its request bit is never cleared.
            if (id == 40) {
                return true;
            }
            if (sprites2[id] == null) {
                boolean withBit8 = (spriteRequestFlags[id] & 8) != 0;
                boolean withBit16 = (spriteRequestFlags[id] & 0x10) != 0;
                boolean cachePalettes;
                if ((spriteRequestFlags[id] & 0x20) != 0) {
                    cachePalettes = true;
                } else {
                    cachePalettes = false;
                }
                boolean withBit128;
                if ((spriteRequestFlags[id] & 0x80) != 0) {
                    withBit128 = true;
                } else {
                    withBit128 = false;
                }
                boolean isMainSprite;
                if (id != 0 && id != 8 && id != 69 && id != 41) {
                    isMainSprite = false;
                } else {
                    isMainSprite = true;
                }
                if (id == 8) {
                    glyphWidths[id] = 3;
                }
                if (id == 0) {
                    glyphWidths[id] = 7;
                }
                int override = 0;
                while (true) {
                    // spriteOverrides holds triples of id, bit 8 flag and bit 16 flag; override is
                    // -1 when the id has no triple.
                    if (override >= spriteOverrides.length / 3) {
                        override = -1;
                        break;
                    }
                    if (spriteOverrides[override * 3] == id) {
                        break;
                    }
                    override++;
                }
                if (override > -1) {
                    withBit8 = spriteOverrides[override * 3 + 1] == 1;
                    withBit16 = spriteOverrides[override * 3 + 2] == 1;
                }
                // Sprite 20 is built from another sprite id chosen by languageIndex but keeps the
                // glyphWidths and flags of entry 20.
                if (id == 20 && languageIndex != 0) {
                    int source;
                    switch (languageIndex) {
                        case 1:
                            source = 18;
                            break;
                        case 2:
                            source = 12;
                            break;
                        case 3:
                            source = 9;
                            break;
                        case 4:
                            source = 10;
                            break;
                        case 5:
                            source = 11;
                            break;
                        default:
                            source = id;
                            break;
                    }
                    sprites2[id] = createFullSprite(source, glyphWidths[id], withBit8, withBit16, cachePalettes, withBit128, isMainSprite);
                } else {
                    sprites2[id] = createFullSprite(id, glyphWidths[id], withBit8, withBit16, cachePalettes, withBit128, isMainSprite);
                }
                // Clears the load, unload and bit 4 requests only after the sprite exists, so a
                // failed create leaves the request pending.
                spriteRequestFlags[id] &= ~7;
                if (override > -1) {
                    switch (id) {
                        case 31:
                            if (levelIndex == 0) {
                                cacheAnimationFrames(sprites2[31], 5, 0);
                            }
                            if (levelIndex == 1) {
                                cacheAnimationFrames(sprites2[31], 7, 0);
                                return false;
                            }
                            break;
                        case 35:
                            sprites2[35].cacheFrames(0, 13, 14, false);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            }
        } else {
            if ((spriteRequestFlags[id] & 2) != 0) {
                // 65535 in glyphWidths means release the whole sprite. Any other value is a mask
                // of palettes to unload, limited to the ones actually loaded.
                if ((glyphWidths[id] & 0xffff) == 65535) {
                    sprites2[id].release();
                    sprites2[id] = null;
                    spriteRequestFlags[id] = 0;
                } else {
                    int layerMask = getLayerMask(id);
                    for (int palette = 0; palette < 16; palette++) {
                        if ((glyphWidths[id] & layerMask & 1 << palette) != 0) {
                            sprites2[id].unloadPalette(palette, -1);
                        }
                    }
                    spriteRequestFlags[id] &= ~2;
                }
                glyphWidths[id] = 0;
                return true;
            }
            if ((spriteRequestFlags[id] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    // Each entry starts with two digits followed by its text.
    private static boolean loadTextRangeLocal(int type, int first, int last) {
        boolean loaded;
        if (first == -1) {
            loaded = false;
        } else {
            // last below first still loads one entry. choiceTexts and its sibling arrays must hold
            // choiceCount entries.
            goalProgress = (last < first ? first : last) - first + 1;
            for (int i = 0; i < goalProgress; i++) {
                String text = getLabel(first + i);
                // Each label must have at least two characters; the first two must be digits to
                // give 0–9. "12Yes" gives type 1, target 2 and text "Yes".
                glyphSizes[i] = text.charAt(0) - 48;
                glyphCodes[i] = text.charAt(1) - 48;
                levelNames[i] = text.substring(2, text.length()).trim();
            }
            currentIndex = 0;
            for (int i = 0; i < 2; i++) {
                choiceCounts[i] = 0;
                choiceIndexes[i] = 0;
            }
            loaded = true;
        }
        return loaded;
    }

    public static boolean loadChoicesFromTable(int type, int table, int first, int last) {
        boolean loaded;
        if (first == -1) {
            loaded = false;
        } else {
            goalProgress = (last < first ? first : last) - first + 1;
            for (int i = 0; i < goalProgress; i++) {
                String text = getLabelInTable(table, first + i);
                glyphSizes[i] = text.charAt(0) - 48;
                glyphCodes[i] = text.charAt(1) - 48;
                levelNames[i] = text.substring(2, text.length()).trim();
            }
            currentIndex = 0;
            for (int i = 0; i < 2; i++) {
                choiceCounts[i] = 0;
                choiceIndexes[i] = 0;
            }
            loaded = true;
        }
        return loaded;
    }

    private static int nextPendingSprite(int from) {
        for (; from < 83; from++) {
            if ((spriteRequestFlags[from] & 3) != 0) {
                return from;
            }
        }
        from = -1;
        return from;
    }

    static final int clipWidthOf(Graphics g) {
        return g.getClipWidth();
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        // Source 3 reads the shared buffer from resourceOffset and source 1 a class resource; any
        // other source yields null.
        if (dataSource == 3) {
            stream = new ByteArrayInputStream(packBuffer, packBufferPos, packBuffer.length - packBufferPos);
        } else if (dataSource != 2 && dataSource == 1) {
            stream = getResourceAsStream("".getClass(), name);
        }
        return stream;
    }

    private static void releaseExtraSprites() {
        sprites2[81] = null;
        sprites2[82] = null;
        // Only the references are dropped; the gc call is a hint.
        System.gc();
    }

    private static void addPoints(int type, int count) {
        canSelect2 = false;
        for (int i = 0; i < 6; i++) {
            scrollBounds[i][0] = 0;
            scrollBounds[i][1] = 0;
        }
        switch (type) {
            case 6:
                scrollMode = 3;
                for (int i = 0; i < count; i++) {
                    // Type 6 spreads x offsets: 350, 400, 450…
                    scrollBounds[i][0] = ((i << 1) + 14) * 25;
                }
                break;
            case 20:
                scrollMode = 2;
                for (int i = 0; i < count; i++) {
                    // Type 20 stacks y offsets upward; with count 3 they are -350, -300, -250.
                    // count must not exceed 6.
                    scrollBounds[i][1] = ((count - i << 1) + 8) * -1 * 25;
                }
                break;
            default:
                break;
        }
    }

    public static void setMapCell(int x, int y, int value) {
        int cell = mapWidth * y + x;
        // Only the flat index is bounded, so x must stay below mapWidth to land on row y.
        if (cell < mapTiles.length && x >= 0 && y >= 0) {
            mapTiles[cell] = (byte) value;
        }
    }

    private static void clearTimers(int owner, boolean update) {
        // Slots are freed only while game_id (a wait that never times out) is 0 or below.
        if (game_id <= 0) {
            for (int i = 0; i < 20; i++) {
                if (waitEntries[i][8] == owner) {
                    // nextScript is only written for type 2 entries when update is set; a
                    // lookup result of 0 or below becomes -1.
                    if (waitEntries[i][1] == 2 && update && (nextScript = findLevelIndex(waitEntries[i][0])) <= 0) {
                        nextScript = -1;
                    }
                    waitEntries[i][0] = -1;
                    waitEntries[i][8] = -1;
                }
            }
        }
    }

    static final void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    // Bit mask of the palettes the sprite has loaded.
    private static int getLayerMask(int id) {
        int mask = 0;
        if (sprites2[id] == null) {
            mask = 0;
        } else {
            // A cached palette counts only when bit 0x20 of the sprite entry is set.
            for (int palette = 0; palette < 16; palette++) {
                if (sprites2[id].hasPalette(palette) || (spriteRequestFlags[id] & 0x20) != 0 && sprites2[id].hasCachedPalette(palette)) {
                    mask |= 1 << palette;
                }
            }
        }
        return mask;
    }

    // Binary search for the last index whose offset does not exceed the value.
    private static int interpolate(int low, int high, int value) {
        while (low + 1 < high) {
            int middle = low + high >> 1;
            if (value > offsetAt(middle)) {
                low = middle;
                continue;
            }
            high = middle;
        }
        return value < offsetAt(high) ? low : high;
    }

    static final int clipHeightOf(Graphics g) {
        return g.getClipHeight();
    }

    private static void playMusicTrack(int track, int loopMode) {
        try {
            if (ac3Bonus) {
                // Loop mode 0 repeats the track, so only that mode counts as looping.
                pendingFlag = loopMode == 0;
                SoundManager.play(0, track, loopMode, 100, 0);
                channelLimits[0] = 0;
            }
        } catch (Exception e) {
            try {
                SoundManager.load("/4", track, true);
                finishLoad();
            } catch (Exception e2) {
            }
        }
    }

    static final void enableEffect(int id, boolean flag) {
        effectFlags |= 1 << id;
        if ((1 << id & 2559) != 0) {
            // -2560 is ~2559, the mask of bits 0–8 and 11, so for those ids that whole group is
            // cleared.
            effectFlags &= -2560;
        }
        // Ids 0–4 are mirrored in animFrame2. id must be below 32.
        if ((1 << id & 31) != 0) {
            animFrame2 |= 1 << id;
        }
        if (flag) {
            initDefaults(id);
        }
    }

    static final void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    private static void loadDataBlocks(String name) {
        if (dataBlocks == null) {
            // readByte reads from resourceStream, so it is swapped for the new stream and restored
            // afterwards. The blocks are read only once.
            InputStream previous = resourceStream;
            resourceStream = openStream(name);
            int count = readByte();
            dataBlocks = new byte[count][];
            for (int i = 0; i < count; i++) {
                int size = readByte();
                dataBlocks[i] = new byte[size];
                readBlock(dataBlocks[i], 0, size);
            }
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = previous;
        }
    }

    // Handles pending sprite loads one at a time until one of them is not finished.
    private static boolean updatePendingSprites() {
        int id = nextPendingSprite(0);
        boolean done = id == -1;
        while (!done) {
            // loadSprite returns false after it has created a sprite and true after an unload or a
            // skipped entry, so unloads are all handled in one call but at most one sprite is
            // created. The result is true when some sprite is still pending.
            boolean stop = !loadSprite(id);
            id++;
            id = nextPendingSprite(id);
            if (!stop && id != -1) {
                done = false;
                continue;
            }
            done = true;
        }
        return id >= 0;
    }

    private static void flushSprites() {
        // nextPendingSprite(id) starts at id itself, so this loop only moves on because loadSprite
        // clears bits 1 and 2 of that entry. An entry that keeps them set is returned again.
        for (int id = nextPendingSprite(0); id != -1; id = nextPendingSprite(id)) {
            loadSprite(id);
        }
    }

    // Requests the needed sprites of one quarter of the sprite table.
    private static void setupSlot(int quarter) {
        // 76 / 4 is 19, so the quarters cover ids 0–18, 19–37, 38–56 and 57–75.
        for (int i = quarter * 76 / 4; i < (quarter == 3 ? 76 : (quarter + 1) * 76 / 4); i++) {
            if (levelOrder[i] != 0) {
                switch (i) {
                    case 0:
                    case 8:
                    case 17:
                    case 38:
                    case 41:
                    case 42:
                    case 44:
                    case 46:
                    case 51:
                    case 68:
                    case 69:
                        if (i == 0 && levelIndex != 3 && levelIndex != 7) {
                            requestSprite(i, 4, 0, 136);
                            break;
                        }
                        if (i == 41 && levelIndex == 5) {
                            requestSprite(i, 4, 0, 136);
                            break;
                        }
                        requestSprite(i, 1, 0, 136);
                        break;
                    case 48:
                        if (levelIndex == 6) {
                            requestSprite(i, 2, 0, 24);
                            break;
                        }
                        requestSprite(i, 1, 0, 24);
                        break;
                    default:
                        requestSprite(i, 1, 0, 24);
                        break;
                }
            }
        }
    }

    static final void disableEffect(int id, boolean flag) {
        // Bit 0 is not cleared while fadeTable[0][3] is below 3; that state is raised to at least
        // 2 instead.
        if (id == 0 && fadeTable[0][3] != 3) {
            if (fadeTable[0][3] < 2) {
                fadeTable[0][3] = 2;
            }
        } else {
            effectFlags &= ~(1 << id);
            if ((1 << id & 31) != 0) {
                animFrame2 &= ~(1 << id);
            }
        }
        if (flag) {
            initDefaults(id);
        }
    }

    // Tiles the fill image over the part of the rectangle inside the current clip.
    public static void drawFilled2(Graphics g, int x, int y, int width, int height) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int left;
        if (x > clipX) {
            left = x;
        } else {
            left = clipX;
        }
        int top;
        if (y > clipY) {
            top = y;
        } else {
            top = clipY;
        }
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        // A rectangle wholly outside the clip draws nothing and leaves the clip unchanged.
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClip(g, left, top, visibleWidth, visibleHeight);
            int right = visibleWidth + left;
            int bottom = visibleHeight + top;
            // Tiles are 16 pixels and start at the visible corner. The clip is narrowed so edge
            // tiles are cut, then restored.
            for (; left < right; left += 16) {
                for (int tileY = top; tileY < bottom; tileY += 16) {
                    drawImageSafe(g, paletteImage, left, tileY, 20, true);
                }
            }
            setClip(g, clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void loadResource(String name) throws PlayerException {
        dataFile = MusicPlayer.open(name, true);
    }

    private static void updateActionPending() {
        for (int i = 0; i < 76; i++) {
            // 68 is bits 4 and 0x40; entries with neither are released.
            if ((spriteRequestFlags[i] & 68) == 0) {
                requestSprite(i, 65535, 1, 0);
            }
        }
    }

    // Returns true once the sound is in the requested state.
    private static boolean checkLoad(int id) {
        boolean ready;
        // byteTableQ bits 1 and 4 request a load, bits 2 and 8 an unload. After a load is started
        // the result is false, so the caller polls again; a thrown load is retried the same way.
        if (byteTableQ[id] == 0) {
            ready = true;
        } else if ((byteTableQ[id] & 5) != 0) {
            if (SoundManager.isLoaded(id)) {
                ready = true;
            } else {
                try {
                    if (id == 19) {
                        // Sound 19 also loads entry 46 from its bytes and clears the load request
                        // for 46.
                        loadTextSet("/4");
                        SoundManager.loadFromBytes(loadBytes(19), soundFormat, 46, false);
                        byteTableQ[46] &= ~1;
                    }
                    SoundManager.load("/4", id, true);
                    // Only bit 1 is cleared, so a bit 4 request keeps being checked until the
                    // sound reports as loaded.
                    byteTableQ[id] &= ~1;
                } catch (Exception e) {
                }
                ready = false;
            }
        } else if ((byteTableQ[id] & 0xa) != 0) {
            if (!SoundManager.isLoaded(id)) {
                ready = true;
            } else {
                try {
                    SoundManager.unload(id);
                } catch (Exception e) {
                }
                ready = true;
            }
        } else {
            ready = false;
        }
        return ready;
    }

    private static byte[] loadAsset(String name) {
        return readFileBytes(name);
    }

    private static int findNextLoaded(int from) {
        for (; from < 47; from++) {
            if (byteTableQ[from] != 0) {
                return from;
            }
        }
        from = -1;
        return from;
    }

    // Marks the sprites needed by the objects of the level data.
    private static void parseLevelData() {
        for (int i = 0; i < 76; i++) {
            levelOrder[i] = 0;
        }
        int pos = 0;
        while (pos < levelBytes.length) {
            int type = levelBytes[pos] & 0xff;
            pos++;
            // Record layout: a type byte, three shorts, a count byte, then count shorts.
            // Parameters are numbered from 3 to count the leading shorts, so parameter 6 is the
            // fourth short after the count byte.
            int countPos = pos + 2 + 2 + 2;
            int paramCount = levelBytes[countPos] & 0xff;
            short pickupVariant = 0;
            short amount = 0;
            // -1 marks "no variant read", so props without parameter 6 add no sprite.
            short propVariant = -1;
            pos = countPos + 1;
            short mode = 0;
            short enemyVariant = 0;
            for (int param = 3; param < paramCount + 3; param++) {
                if (type != 40 || param != 13) {
                    if (type == 26 && param == 6) {
                        propVariant = readShort(levelBytes, pos);
                    } else if (type == 38 && param == 11) {
                        amount = readShort(levelBytes, pos);
                    } else if (type == 55 && param == 6) {
                        pickupVariant = readShort(levelBytes, pos);
                    } else if (type == 85 && param == 6) {
                        enemyVariant = readShort(levelBytes, pos);
                    } else if (type == 59 && param == 7) {
                        mode = readShort(levelBytes, pos);
                    }
                }
                pos += 2;
            }
            if (type == 26 && propVariant >= 0) {
                levelOrder[GameEngine.propSprites[propVariant]] = 1;
                continue;
            }
            if (type == 55 && pickupVariant >= 0) {
                levelOrder[GameEngine.pickupSprites[pickupVariant]] = 1;
                continue;
            }
            if (type == 38 && amount > 0) {
                levelOrder[5] = 1;
                continue;
            }
            if (type == 85) {
                levelOrder[GameEngine.enemySprites[enemyVariant]] = 1;
                continue;
            }
            if (type == 59) {
                if (mode == 0) {
                    levelOrder[CommandListener.spriteForType[type]] = 1;
                    continue;
                }
                levelOrder[72] = 1;
                continue;
            }
            if (type < CommandListener.spriteForType.length && CommandListener.spriteForType[type] != -1) {
                levelOrder[CommandListener.spriteForType[type]] = 1;
                if (type == 48) {
                    levelOrder[44] = 1;
                    continue;
                }
                if (type == 83) {
                    levelOrder[44] = 1;
                    levelOrder[70] = 1;
                    continue;
                }
                if (type == 81) {
                    levelOrder[60] = 1;
                    continue;
                }
                if (type == 50 || type == 44) {
                    levelOrder[66] = 1;
                }
            }
        }
        // Loaded sprites no object needs are flagged for release. Sprites added only by the fixed
        // list below are not marked yet, so they are flagged here too if loaded.
        for (int i = 0; i < 76; i++) {
            if (levelOrder[i] == 0 && sprites2[i] != null) {
                requestSprite(i, 65535, 1, 0);
            }
        }
        levelOrder[20] = 1;
        levelOrder[6] = 1;
        levelOrder[45] = 1;
        levelOrder[28] = 1;
        levelOrder[21] = 1;
        levelOrder[5] = 1;
        levelOrder[21] = 1;
        levelOrder[22] = 1;
        levelOrder[23] = 1;
        levelOrder[25] = 1;
        levelOrder[75] = 1;
        levelOrder[33] = 1;
        levelOrder[32] = levelOrder[33];
        levelOrder[53] = 1;
        levelOrder[59] = 1;
        if (colOffsets[levelIndex] == 2) {
            levelOrder[43] = 1;
            levelOrder[38] = 1;
            levelOrder[50] = 1;
        }
        flushSprites();
        // After the flush, levelOrder keeps only sprites that are still missing and must be
        // loaded.
        for (int i = 0; i < 76; i++) {
            if (levelOrder[i] == 1 && sprites2[i] != null) {
                levelOrder[i] = 0;
            }
        }
    }

    private static byte[] readFileBytes(String name) {
        byte[] data = null;
        try {
            loadResource(name);
            data = dataFile.size() > 0 ? dataFile.read(1) : null;
        } catch (PlayerException e) {
        }
        // Runs on both paths; data is null when the pack throws or has no entries.
        releaseBuffer();
        return data;
    }

    static String getLabelInTable(int table, int index) {
        // index must be below 1024 or it spills into the table bits; table 2, index 5 gives 2053.
        return getLabel(table << 10 | index);
    }

    private void drawProgress(int labelId) {
        drawGame();
        setFillColor(-805306368);
        drawFilled2(graphics, 0, 0, screenWidth, screenHeight);
        if (labelId > -1) {
            setFillColor(-1996554240);
            drawFilled2(graphics, 0, 0, screenWidth, 30);
            // The palette of sprite 77 is restored after drawing so other callers see it
            // unchanged.
            int palette = sprites2[77].getPalette();
            sprites2[77].setPalette(0);
            sprites2[77].drawString(graphics, getLabel(labelId), screenWidth >> 1, 15, 3);
            sprites2[77].setPalette(palette);
        }
        // In game mode 0 the screen is always refreshed unless a modal dialog is open.
        if (gameMode == 0) {
            overlaySuppressed = false;
        }
        if (!modalDialogOpen && !overlaySuppressed) {
            drawSoftKeys();
        }
    }
    private static boolean overlaySuppressed;
    private static boolean holdActive;
    private static int holdTimer;
    public static int focusIndex;
    private static boolean overlayVisible;
    private static boolean ac3Loop;
    private static boolean drawPending;
    private static int[] angleTable;
    private static int fadeLevel;
    private static int[] pointerIds;
    static boolean inSubmenu;
    public static boolean challengeIntroSeen;
    public static boolean itemSelectIntroSeen;

    /**
     * Walks the loaded indices through findNextLoaded. It stops at the first index whose checkLoad
     * fails, or when findNextLoaded returns -1. The result is true only if the index reached after
     * the stop is non-negative.
     */
    private static boolean hasValidRecord() {
        int i = findNextLoaded(0);
        boolean valid = i == -1;
        while (!valid) {
            boolean failed = valid || !checkLoad(i);
            i++;
            i = findNextLoaded(i);
            valid = failed || i == -1;
        }
        return i >= 0;
    }

    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 47; i++) {
            // Only bit 0 of the first 47 flags counts as unlocked.
            if ((byteTableQ[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Coordinates outside the map return 20 instead of reading the array. Rows are mapWidth long,
     * so with width 10, (3, 2) reads index 23.
     */
    public static int getIndex(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 20;
        }
        return mapTiles[(mapWidth * y) + x];
    }

    // Ids below 181 are common texts, ids from 10240 on are high texts, the rest are offset by the current level.
    public static String getLabel(int textId) {
        if (textId < 181) {
            return hudLabels[textId];
        }
        if (textId >= 10240) {
            return highTextTable[textId - 10240];
        }
        String[] levelLabels = helpLabels;
        int levelOffset = 0;
        // For example, with levelIndex 2, id 3080 maps to helpLabels[8]. A level outside 0..8
        // leaves the offset at 0.
        switch (levelIndex) {
            case 0:
                levelOffset = 1024;
                break;
            case 1:
                levelOffset = 2048;
                break;
            case 2:
                levelOffset = 3072;
                break;
            case 3:
                levelOffset = 4096;
                break;
            case 4:
                levelOffset = 5120;
                break;
            case 5:
                levelOffset = 6144;
                break;
            case 6:
                levelOffset = 7168;
                break;
            case 7:
                levelOffset = 8192;
                break;
            case 8:
                levelOffset = 9216;
                break;
        }
        return levelLabels[textId - levelOffset];
    }

    /**
     * Settings are written first so that AC3_COMMON exists with header byte 1 before callers
     * reread it. The 81 bytes form 27 three-byte records (a short then a byte), and -1 marks a
     * record as empty.
     */
    private static void resetScoreData() {
        saveCommonSettings();
        progressData = null;
        progressData = new byte[81];
        for (int i = 0; i < progressData.length; i += 3) {
            writeShort(progressData, i, (short) -1);
            writeByte(progressData, i + 2, (byte) -1);
        }
        saveScore();
    }

    /**
     * Layout of AC3_COMMON: 0 header (1), 1 language, 2 sound, 3 volume, 4 ac3Loop, 5 music, 6
     * level, 7 to 9 per-channel level, 10 mode, 11 active, 12 bonus, 13 channel, 14 to 16 flags,
     * 17 blinkDisabled. A missing, short or wrongly headed file is rebuilt by resetScoreData before the
     * reread.
     */
    public static void saveProgress(int level) {
        byte[] settings = readFileBytes("AC3_COMMON");
        if (settings == null || settings.length < 18 || settings[0] != (byte) 1) {
            firstLaunch = true;
            resetScoreData();
            settings = readFileBytes("AC3_COMMON");
        }
        settings[6] = (byte) level;
        if (settings[6] > (byte) 8) {
            settings[6] = (byte) 8;
        }
        if (ac3Active) {
            // Bytes 7, 8 and 9 hold channels 0 to 2, so ac3Channel must stay within 0..2. Each
            // stored level is capped at 8.
            settings[ac3Channel + 7] = (byte) ac3Levels[ac3Channel];
        } else {
            settings[ac3Channel + 7] = (byte) 0;
        }
        if (settings[ac3Channel + 7] > (byte) 8) {
            settings[ac3Channel + 7] = (byte) 8;
        }
        settings[13] = (byte) ac3Channel;
        settings[10] = (byte) ac3Mode;
        saveData("AC3_COMMON", settings);
    }

    /**
     * When the bounds differ, the result falls in [min, max). For example, (3, 7) yields 3 to 6.
     * Equal bounds return that bound without drawing a number.
     */
    static int getOffset(int min, int max) {
        if (max != min) {
            int nextInt = random.nextInt();
            if (nextInt < 0) {
                nextInt = -nextInt;
            }
            max = (nextInt % (max - min)) + min;
        }
        return max;
    }

    private static void saveCommonSettings() {
        byte[] settings = readFileBytes("AC3_COMMON");
        if (settings == null || settings.length < 18) {
            settings = new byte[18];
            settings[7] = (byte) 0;
            settings[8] = (byte) 0;
            settings[9] = (byte) 0;
            settings[6] = (byte) 0;
            settings[10] = (byte) 1;
        } else {
            settings[7] = (byte) ac3Levels[0];
            settings[8] = (byte) ac3Levels[1];
            settings[9] = (byte) ac3Levels[2];
            settings[10] = (byte) ac3Mode;
        }
        settings[0] = (byte) 1;
        settings[1] = (byte) languageIndex;
        settings[5] = (byte) (isVibrationOn ? 1 : 0);
        settings[12] = (byte) (ac3Bonus ? 1 : 0);
        settings[2] = (byte) (soundOn ? 1 : 0);
        settings[3] = (byte) SoundManager.volumeLevel;
        settings[17] = (byte) (blinkDisabled ? 1 : 0);
        settings[4] = (byte) (ac3Loop ? 1 : 0);
        settings[11] = ac3Active ? (byte) 1 : (byte) 0;
        settings[14] = (byte) (challengeIntroSeen ? 1 : 0);
        settings[15] = (byte) (itemSelectIntroSeen ? 1 : 0);
        settings[16] = (byte) (rankDialogShown ? 1 : 0);
        saveData("AC3_COMMON", settings);
    }

    /**
     * Copies every command row of page layoutId, last to first, keeping five leading shorts plus the
     * opcode's argument count. For example, opcode 203 keeps 17 shorts, and an unknown opcode
     * keeps 5. The source rows must be at least that long.
     */
    private static void initLayout(int layoutId) {
        for (int length = rawLayouts[layoutId].length - 1; length >= 0; length--) {
            int argCount = getArgCount(rawLayouts[layoutId][length][0]) + 5;
            tileMap[layoutId][length] = new short[argCount];
            for (int i2 = argCount - 1; i2 >= 0; i2--) {
                tileMap[layoutId][length][i2] = rawLayouts[layoutId][length][i2];
            }
        }
    }

    private static int getArgCount(int opcode) {
        switch (opcode) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
            case 206:
                return 10;
            case 205:
                return 13;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 14;
            case 210:
                return 14;
            default:
                return 0;
        }
    }

    // Returns the direction of (dx, dy) as an angle, using a lookup table filled on first use.
    static int angleOf(int dx, int dy) {
        if (angleTable == null) {
            angleTable = new int[(angleSteps + 1)];
            for (int slot = 0; slot < angleSteps + 1; slot++) {
                // With angleSteps at 256, only this branch runs, and (angleSteps * slot) /
                // angleSteps is just slot. The table holds 257 entries because a ratio of exactly 1
                // indexes slot 256.
                if (angleSteps > 0) {
                    angleTable[slot] = slot > 0 ? interpolate(0, ANGLE_QUARTER, (angleSteps * slot) / angleSteps) : slot == 0 ? 0 : interpolate(ANGLE_THREE_QUARTERS, ANGLE_FULL, (angleSteps * slot) / angleSteps);
                } else if (angleSteps == 0) {
                    angleTable[slot] = slot > 0 ? ANGLE_QUARTER : slot == 0 ? 0 : ANGLE_THREE_QUARTERS;
                } else {
                    angleTable[slot] = slot > 0 ? interpolate(ANGLE_QUARTER, ANGLE_HALF, (angleSteps * slot) / angleSteps) : slot == 0 ? ANGLE_HALF : interpolate(ANGLE_HALF, ANGLE_THREE_QUARTERS, (angleSteps * slot) / angleSteps);
                }
            }
        }
        int angle;
        if (dx == 0) {
            angle = dy > 0 ? ANGLE_QUARTER : dy == 0 ? 0 : ANGLE_THREE_QUARTERS;
        } else if (dx > 0) {
            if (dy >= 0) {
                angle = dx >= dy ? angleTable[(angleSteps * dy) / dx] : ANGLE_QUARTER - angleTable[(angleSteps * dx) / dy];
            } else {
                dy = -dy;
                angle = dx >= dy ? ANGLE_FULL - angleTable[(dy * angleSteps) / dx] : ANGLE_THREE_QUARTERS + angleTable[(angleSteps * dx) / dy];
            }
        } else {
            dx = -dx;
            if (dy >= 0) {
                angle = dx >= dy ? ANGLE_HALF - angleTable[(angleSteps * dy) / dx] : ANGLE_QUARTER + angleTable[(dx * angleSteps) / dy];
            } else {
                dy = -dy;
                angle = dx >= dy ? ANGLE_HALF + angleTable[(dy * angleSteps) / dx] : ANGLE_THREE_QUARTERS - angleTable[(dx * angleSteps) / dy];
            }
        }
        return angle;
    }

    private static void loadCommonSettings() {
        byte[] settings = readFileBytes("AC3_COMMON");
        // A missing, short or wrongly headed file writes fresh defaults and returns, so the fields
        // keep their current values. The channel byte 13 is not read back here.
        if (settings == null || settings.length < 18 || settings[0] != (byte) 1) {
            firstLaunch = true;
            resetScoreData();
            return;
        }
        languageIndex = settings[1];
        isVibrationOn = settings[5] == (byte) 1;
        soundOn = settings[2] == (byte) 1;
        ac3Bonus = settings[12] == (byte) 1;
        blinkDisabled = settings[17] == (byte) 1;
        ac3Loop = settings[4] == (byte) 1;
        ac3Active = settings[11] > (byte) 0;
        ac3Levels[0] = settings[7];
        ac3Levels[1] = settings[8];
        ac3Levels[2] = settings[9];
        ac3Mode = settings[10];
        challengeIntroSeen = settings[14] == (byte) 1;
        itemSelectIntroSeen = settings[15] == (byte) 1;
        rankDialogShown = settings[16] == (byte) 1;
        // A volume the sound layer rejects is ignored so the rest of the settings still apply.
        try {
            SoundManager.setVolumeLevel(settings[3]);
        } catch (Exception e) {
        }
    }

    /**
     * Same as saveProgress(int) but uses the current level and also writes the active byte 11.
     */
    public static void saveProgress() {
        byte[] settings = readFileBytes("AC3_COMMON");
        if (settings == null || settings.length < 18 || settings[0] != (byte) 1) {
            firstLaunch = true;
            resetScoreData();
            settings = readFileBytes("AC3_COMMON");
        }
        settings[6] = (byte) levelIndex;
        if (settings[6] > (byte) 8) {
            settings[6] = (byte) 8;
        }
        if (ac3Active) {
            settings[ac3Channel + 7] = (byte) ac3Levels[ac3Channel];
        } else {
            settings[ac3Channel + 7] = (byte) 0;
        }
        if (settings[ac3Channel + 7] > (byte) 8) {
            settings[ac3Channel + 7] = (byte) 8;
        }
        settings[13] = (byte) ac3Channel;
        settings[10] = (byte) ac3Mode;
        settings[11] = ac3Active ? (byte) 1 : (byte) 0;
        saveData("AC3_COMMON", settings);
    }

    private static void applySetting(int layoutId) {
        for (int row = 0; row < tileMap[layoutId].length; row++) {
            if (tileMap[layoutId][row] != null) {
                short[] command = tileMap[layoutId][row];
                switch (command[0]) {
                    case 201:
                        // Shorts 7, 8 and 9 are red, green and blue. For example, 255, 128, 0
                        // gives 0xFF8000.
                        graphics.setColor((command[9] & 0xff) | (((command[7] & 0xff) << 16) | ((command[8] & 0xff) << 8)));
                        fillRect(graphics, command[2], command[3], command[5], command[6]);
                        break;
                    case 202:
                        // Alpha 0 draws nothing, alpha 255 draws an opaque border, and any other
                        // value uses a translucent fill.
                        int alpha = command[7] & 0xff;
                        int color = ((command[8] & 0xff) << 16) | (alpha << 24) | ((command[9] & 0xff) << 8) | (command[10] & 0xff);
                        if (alpha != 0) {
                            if (alpha == 255) {
                                graphics.setColor(color);
                                fillRect(graphics, command[2], command[3], command[5], command[6]);
                                break;
                            }
                            setFillColor(color);
                            drawFilled2(graphics, command[2], command[3], command[5], command[6]);
                        }
                        break;
                    case 205:
                        drawSpriteParts(command, 0, 0);
                        break;
                    case 206:
                    case 208:
                        drawSprites();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void applyPair(int pointer, int touchState) {
        pointerIds[pointer] = touchState;
        // Slot 0 also drives the fade level.
        if (pointer == 0) {
            fadeLevel = touchState;
        }
    }

    /**
     * Level and channel are reset before saveRecords and saveProgress, so the stored progress
     * points at level 0, channel 0.
     */
    private static void resetAll() {
        ac3Active = false;
        ac3Levels[0] = 0;
        ac3Levels[1] = 0;
        ac3Levels[2] = 0;
        ac3Mode = 1;
        challengeIntroSeen = false;
        itemSelectIntroSeen = false;
        rankDialogShown = false;
        for (int i = 0; i < progressData.length; i += 3) {
            writeShort(progressData, i, (short) -1);
            writeByte(progressData, i + 2, (byte) -1);
        }
        for (int i2 = 0; i2 < levelData.length; i2++) {
            levelData[i2] = (byte) 0;
        }
        saveScore();
        saveCommonSettings();
        saveGuild();
        levelIndex = 0;
        ac3Channel = 0;
        for (int i3 = 0; i3 < GameEngine.records.length; i3++) {
            GameEngine.records[i3] = 0;
        }
        saveRecords();
        saveProgress();
    }

    /**
     * Phase 0 counts up by delta to 700 and then enters phase 1; phase 2 counts down to 0 and then
     * enters phase 3. The method returns false only in phase 1 or any other unlisted phase.
     */
    private static boolean updateDialogTimer(int delta) {
        if (phase == 0) {
            phaseTimer += delta;
            if (phaseTimer >= 700) {
                phaseTimer = 700;
                phase = 1;
            }
            return true;
        } else if (phase != 2) {
            return phase == 3;
        } else {
            phaseTimer -= delta;
            if (phaseTimer <= 0) {
                phaseTimer = 0;
                phase = 3;
            }
            return true;
        }
    }

    public static void saveRecords() {
        saveData("AC3_RECORD", GameEngine.records);
    }

    /**
     * The argument is the number of rows to move. Mode 2 raises negative offsets in column 1 by 25
     * toward 0, and mode 3 lowers positive offsets in column 0 by 25. For example, -60 becomes
     * -35, then -10, then 0.
     */
    private static boolean updateScrollCounters(int rowCount) {
        if (canSelect2) {
            return true;
        }
        boolean zero;
        switch (scrollMode) {
            case 2:
                zero = false;
                for (int i2 = 0; i2 < rowCount; i2++) {
                    if (scrollBounds[i2][1] < 0) {
                        int[] rowBounds = scrollBounds[i2];
                        rowBounds[1] = rowBounds[1] + 25;
                        if (scrollBounds[i2][1] > 0) {
                            scrollBounds[i2][1] = 0;
                        }
                        zero = true;
                    }
                }
                break;
            case 3:
                zero = false;
                for (int i3 = 0; i3 < rowCount; i3++) {
                    if (scrollBounds[i3][0] > 0) {
                        int[] rowBounds = scrollBounds[i3];
                        rowBounds[0] = rowBounds[0] - 25;
                        if (scrollBounds[i3][0] < 0) {
                            scrollBounds[i3][0] = 0;
                        }
                        zero = true;
                    }
                }
                break;
            default:
                zero = false;
                break;
        }
        // canSelect2 latches once nothing moved, and later calls return true at once until it is
        // cleared elsewhere.
        if (!zero) {
            canSelect2 = true;
        }
        return canSelect2;
    }

    public static void saveActors() {
        saveData("AC3_ACTOR", saveData);
    }

    public static void queueEvent(int eventId) {
        // soundInfo holds three entries per event: a negative first entry disables the event, the
        // second is the channel, and the third is compared against channelLimits. Screen 4 plays
        // no events.
        if (ActorTable.transitionTable[eventId * 3] < 0 || screenId == 4) {
            return;
        }
        int channel = ActorTable.transitionTable[(eventId * 3) + 1];
        try {
            // Channel 1 is moved to channel 2 while the guild flag is set or channel 1 is already
            // busy.
            if (channel == 1) {
                if (guildActive || SoundManager.isChannelPlaying(channel)) {
                    channel = 2;
                }
            }
            // An event plays when its channel is idle, or when its third entry is below that
            // channel's limit.
            if (!SoundManager.isChannelPlaying(channel) || ActorTable.transitionTable[(eventId * 3) + 2] < channelLimits[channel]) {
                playSound(channel, eventId, false);
            }
        } catch (Exception e) {
        }
    }

    private static void saveScore() {
        saveData("AC3_SCORE", progressData);
    }

    public static void playEffect(int soundId) {
        try {
            if (soundId < 46 && soundOn) {
                SoundManager.play(1, soundId, 1, 100, 2);
                // A limit of 0 means queueEvent cuts into this channel only for events with a
                // negative third entry.
                channelLimits[1] = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing file yields 27 empty records in memory only; nothing is written until saveScore.
     */
    private static void loadScore() {
        progressData = null;
        progressData = readFileBytes("AC3_SCORE");
        if (progressData == null) {
            progressData = new byte[81];
            for (int i = 0; i < progressData.length; i += 3) {
                writeShort(progressData, i, (short) -1);
                writeByte(progressData, i + 2, (byte) -1);
            }
        }
    }

    public static void stopChannel(int channel) {
        try {
            // Channels 1 and 2 stop only while sound is on, and channel 0 only while ac3Bonus is
            // set. Stopping channel 0 also clears the active track to -1.
            if ((soundOn && (channel == 1 || channel == 2)) || (ac3Bonus && channel == 0)) {
                if (channel == 0) {
                    activeTrack = -1;
                }
                SoundManager.stopSound(channel);
            }
        } catch (Exception e) {
        }
    }

    public static void saveGuild() {
        saveData("AC3_GUILD", levelData);
    }

    public static boolean isSoundPlaying(int i) {
        try {
            if (soundOn) {
                // Checks channel 1 against soundInfo[162], the first of event 54's three entries.
                return SoundManager.isChannelPlaying(1) && SoundManager.getCurrentSound(1) == ActorTable.transitionTable[162];
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static void loadGuild() {
        levelData = null;
        levelData = readFileBytes("AC3_GUILD");
        if (levelData == null) {
            // Without a stored file the guild data starts as 264 zero bytes.
            levelData = new byte[264];
        }
    }

    private static void handleScreenState(int cmd) {
        if (cmd == 0) {
            pendingAction = 2;
            // On channel 2 after two or more deaths, label 19 is shown as text instead of a menu.
            // It is wrapped 20 pixels narrower than the screen.
            if (ac3Channel == 2 && deathCount >= 2) {
                gameMode = 0;
                lastKey = 19;
                currentScene = getLabel(19);
                currentText = sprites2[77].wrapText(currentScene, Screen.screenWidth - 20);
                sprites2[77].prepareText(currentText, null);
                frameTimer = Font.textLineCount;
                needsRedraw = true;
            } else if (inSubmenu) {
                openMenu(134, 1, false);
            } else {
                openMenu(73, 1, false);
            }
            menuState = 0;
            bankIndex = -1;
            pendingFlag = false;
            setMusicTrack(6, false);
        }
        if (cmd == 1) {
            if (actionPending) {
                actionPending = false;
                // Choices 0 and 2 on menu 73 or 134 go to scene 4 with the default table. Choice 1
                // counts one more death and reruns the scene loop.
                if ((lastKey == 73 || lastKey == 134) && (choiceMode == 0 || choiceMode == 2)) {
                    activeTable = colorPalette;
                    activeCount = 6;
                    switchState(4);
                    return;
                } else if ((lastKey == 73 || lastKey == 134) && choiceMode == 1) {
                    rewardPending = true;
                    deathCount++;
                    runSceneLoop(true);
                }
                if (lastKey == 19) {
                    activeTable = colorPalette;
                    activeCount = 6;
                    switchState(4);
                    return;
                }
            } else {
                updateScene(true);
            }
        }
        if (cmd == 2 && (needsRedraw || forceRedraw)) {
            GameEngine.redraw(0);
        }
        if (cmd == 3) {
            inSubmenu = false;
            initSlots();
            bankIndex = -1;
            pendingFlag = false;
            if (rewardPending) {
                rewardPending = false;
                if (levelIndex == 2 || levelIndex == 6) {
                    setMusicTrack(4, true);
                }
            }
        }
        if (cmd == 4) {
            inputLocked = false;
            if (modalDialogOpen && gameMode == 1) {
                choiceMode = 1;
            }
        }
        if (cmd == 5) {
            inputLocked = true;
        }
    }

    /**
     * Besides zeroing the data, this sets the write cursor back to 147.
     */
    static void clearActors() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = (byte) 0;
        }
        actorCursor = 147;
    }

    private void handleUiState(int cmd) {
        if (cmd == 0) {
            setList(5, menuIds2, 5);
            setMode(2, 0, false);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            initAnimation(20, 2);
        }
        if (cmd == 3) {
            columnHeights[3] = selectedIndex;
        }
        if (cmd == 1) {
            if (actionPending) {
                actionPending = false;
                actionStep = 0;
                menuState = 1;
                if (lastKey == 130 && choiceMode == 1) {
                    tileOffsets = null;
                    runSceneLoop(true);
                    return;
                } else if (lastKey != 131 || choiceMode != 1) {
                    selectedIndex = -1;
                    initAnimation(20, 2);
                } else {
                    // Confirming menu 131 wipes the records. deathCount is cleared only after
                    // runSceneLoop returns.
                    for (int i2 = 0; i2 < GameEngine.records.length; i2++) {
                        GameEngine.records[i2] = 0;
                    }
                    runSceneLoop(false);
                    deathCount = 0;
                    return;
                }
            } else {
                updateCursor();
                int result = findNegativeIndex();
                if (result == 18 || result == 5 || result == 11) {
                    queueEvent(24);
                    // Only the low 28 bits of the entry are compared, so flags in the top bits do
                    // not change which menu opens.
                    if ((indexTable[selectedIndex] & 0xfffffff) == 128) {
                        pendingAction = 2;
                        openMenu(130, 0, true);
                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 129) {
                        pendingAction = 2;
                        openMenu(131, 0, true);
                    }
                } else if (result == 19 || cursorX == idleLimit) {
                    queueEvent(45);
                    pendingAction = 4;
                    activeCount = 20;
                    cursorX = 0;
                }
            }
            updateScene(true);
            needsRedraw = true;
        }
        if (cmd == 2 && (needsRedraw || forceRedraw)) {
            GameEngine.redraw(0);
            drawProgress(132);
            needsRedraw = false;
        }
    }

    private static void loadSprites() {
        // Sprites 9, 7, 6 and 8 are rebuilt on every call. The others are built only when missing,
        // and sprite 1 is rewound instead.
        sprites[9] = createSimpleSprite(9, 1, true, true);
        if (sprites[1] == null) {
            sprites[1] = createSimpleSprite(1, 1, true, false);
        } else {
            sprites[1].createPalette(0, 0, -1, -1);
        }
        if (sprites[2] == null) {
            sprites[2] = createSimpleSprite(2, 1, true, true);
        }
        if (sprites[3] == null) {
            sprites[3] = createSimpleSprite(3, 1, true, true);
        }
        if (sprites[4] == null) {
            sprites[4] = createSimpleSprite(4, 1, true, true);
        }
        if (sprites[5] == null) {
            sprites[5] = createSimpleSprite(5, 1, true, true);
        }
        if (sprites[10] == null) {
            sprites[10] = createSimpleSprite(10, 1, true, true);
        }
        if (sprites[11] == null) {
            sprites[11] = createSimpleSprite(11, 1, false, false);
        }
        sprites[7] = createSimpleSprite(7, 1, true, true);
        sprites[6] = createSimpleSprite(6, 3, true, true);
        sprites[8] = createSimpleSprite(8, 1, true, true);
    }
    private static boolean drawFlag;
    static int exitCode;
    public static int screenX;
    private static int screenY;
    private static boolean layoutFlag;
    private static int textIndex;
    private static int[] defaultIds;
    private static boolean canAdvance;
    private static boolean seenTutorial;
    static int listOffset;
    static int bestLevel;
    private static boolean choiceMade;
    private static int fillLevel;
    static boolean scrolling;
    static boolean introDone;
    static int bonusA2;
    static int bonusB2;
    static int bonusD;

    /**
     * Handles one step for this screen: cmd 0 sets it up, 1 runs input and timers, 2 paints, and 3
     * stores selectedIndex into columnHeights[15]. The checks are independent ifs, so each call
     * runs only the branch matching cmd.
     */
    private static void updateMenu(int cmd) {
        if (cmd == 0) {
            setList(15, menuIds, 5);
            setMode(2, 0, true);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            levelIndex = 0;
            resetScroll();
            if (!skipIntro) {
                int i = 0;
                // Entries after index ac3Mode are removed, so with ac3Mode 2 only entries 0 to 2
                // remain and slotCount becomes 3.
                while (i < menuIds.length) {
                    if (i > ac3Mode) {
                        removeListEntry(menuIds[i], true);
                    }
                    i++;
                }
                slotCount = ac3Mode + 1;
            }
            initAnimation(22, 3);
        }
        if (cmd == 3) {
            columnHeights[15] = selectedIndex;
        }
        if (cmd == 1) {
            if (actionPending) {
                actionPending = false;
                actionStep = 0;
                menuState = 1;
                // 123 and 127 are the two layers that showLayer may open below; a confirmed answer
                // to either starts scene 4 on the selected channel.
                if ((lastKey == 123 || lastKey == 127) && choiceMode == 1) {
                    activeCount = 27;
                    activeTable = itemTable;
                    levelIndex = 0;
                    GameEngine.records = new byte[64];
                    ac3Channel = selectedIndex;
                    modalDialogOpen = false;
                    // Only key 123 clears the channel's level and the scratch bytes and saves them
                    // before the scene change; 127 keeps the saved progress.
                    if (lastKey == 123) {
                        ac3Levels[ac3Channel] = 0;
                        levelIndex = 0;
                        saveProgress();
                        int j = 0;
                        while (j < GameEngine.records.length) {
                            GameEngine.records[j] = 0;
                            j++;
                        }
                        saveRecords();
                        saveCommonSettings();
                    }
                    switchState(4);
                    return;
                }
                selectedIndex = -1;
                initAnimation(22, 3);
            } else {
                checkCheatCode();
                updateCursor();
                int action = findNegativeIndex();
                // While pendingAction is 4, input is ignored. Resetting cursorX stops the idle
                // check below from firing during that wait.
                if (pendingAction == 4) {
                    action = -1;
                    cursorX = 0;
                }
                // Actions 18, 5 and 11 confirm the selection; 19, or cursorX reaching idleLimit,
                // leaves the screen.
                if (action == 18 || action == 5 || action == 11) {
                    queueEvent(24);
                    bgmTrack = 47;
                    if (hasChoice) {
                        if (ac3Active) {
                            pendingAction = 2;
                            openMenu(levelIndex >= 0 ? 123 : 127, 0, true);
                        } else {
                            pendingAction = 1;
                            activeCount = 27;
                            activeTable = itemTable;
                            levelIndex = 0;
                            GameEngine.records = new byte[64];
                            ac3Channel = selectedIndex;
                        }
                    } else {
                        pendingAction = 4;
                        activeCount = 7;
                        ac3Channel = selectedIndex;
                    }
                    // pendingAction 2 goes straight to phase 3; any other value waits in phase 2
                    // with a timer of 700 first.
                    if (pendingAction == 2) {
                        phase = 3;
                    } else {
                        cursorIndex = selectedIndex;
                        phase = 2;
                        phaseTimer = 700;
                    }
                } else if (action == 19 || cursorX == idleLimit) {
                    queueEvent(45);
                    switchState(6);
                }
            }
            if (updateDialogTimer(frameDelta)) {
                needsRedraw = true;
                // applyState runs only once the dialog timer reports a change while in phase 3.
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            // This is set on every update, so cmd 2 repaints every frame whether or not anything
            // changed.
            needsRedraw = true;
        }
        if (cmd == 2 && (needsRedraw || forceRedraw)) {
            int screenWid = Screen.screenWidth;
            int screenHei = Screen.screenHeight;
            setClip(graphics, 0, 0, screenWid, screenHei);
            applySetting(1);
            drawTextCentered(getLabel(29), 1, 1, 0, 0);
            redrawScreen();
            if (!modalDialogOpen) {
                drawSoftKeys();
            }
            needsRedraw = false;
        }
    }

    /**
     * Returns phase and phaseTimer to 0, so no dialog step is left running.
     */
    private static void resetScroll() {
        phaseTimer = 0;
        phase = 0;
    }

    private static void updateShop(int cmd) {
        if (cmd == 0) {
            setList(1, hintIndex, 5);
            setMode(2, 0, true);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            levelIndex = 0;
            resetScroll();
            if (!skipIntro) {
                int i = 0;
                while (i < hintIndex.length) {
                    // Entries after the current channel's level are removed, so only levels up to
                    // ac3Levels[ac3Channel] stay selectable.
                    if (i > ac3Levels[ac3Channel]) {
                        removeListEntry(hintIndex[i], true);
                    }
                    i++;
                }
            }
            initAnimation(6, 4);
        }
        if (cmd == 3) {
            columnHeights[1] = 0;
        }
        if (cmd == 1) {
            if (actionPending) {
                actionPending = false;
                actionStep = 0;
                menuState = 1;
                if (lastKey == 18 && choiceMode == 1) {
                    exitCode = -1;
                    return;
                }
            } else {
                checkCheatCode();
                updateCursor();
                int action = findNegativeIndex();
                if (pendingAction == 4) {
                    action = -1;
                }
                if (action == 18 || action == 5 || action == 11) {
                    queueEvent(24);
                    bgmTrack = 47;
                    pendingAction = 1;
                    activeCount = 27;
                    activeTable = itemTable;
                    // The level number is the entry value minus 40, so an entry of 43 gives
                    // levelIndex 3.
                    levelIndex = indexTable[selectedIndex] - 40;
                    GameEngine.records = new byte[64];
                    if (pendingAction == 2) {
                        phase = 3;
                    } else {
                        cursorIndex = selectedIndex;
                        phase = 2;
                        phaseTimer = 700;
                    }
                } else if (action == 19 || cursorX == idleLimit) {
                    queueEvent(45);
                    switchState(8);
                }
            }
            if (updateDialogTimer(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            needsRedraw = true;
        }
        if (cmd == 2) {
            // A dirty flag from elsewhere turns into one forced repaint and is then cleared.
            if (dirty) {
                needsRedraw = true;
                dirty = false;
            }
            if (needsRedraw || forceRedraw) {
                applySetting(1);
                drawTextCentered(getLabel(39), 1, 1, 0, 0);
                redrawScreen();
                if (!modalDialogOpen) {
                    drawSoftKeys();
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Moves the selection in the plain list and advances the row actors. Navigation runs only
     * while cursorIndex is negative; saveCursor locks it.
     */
    private static void updateCursor() {
        int prevIndex = selectedIndex;
        if (cursorIndex < 0) {
            int action = findNegativeIndex();
            if (action == 1 || action == 8) {
                queueEvent(23);
                // entries with the high bit set are disabled and skipped
                do {
                    // At least one entry must lack the high bit, or these do-while loops never
                    // end.
                    selectedIndex--;
                    if (selectedIndex < scrollOffset) {
                        scrollOffset--;
                    }
                    if (selectedIndex < 0) {
                        // Wrapping to the last entry scrolls so that it is on the last visible
                        // row. With slotCount 7 and visibleRows 5, scrollOffset becomes 2; with
                        // fewer entries than rows it stays 0.
                        selectedIndex = slotCount - 1;
                        scrollOffset = slotCount - visibleRows < 0 ? 0 : slotCount - visibleRows;
                    }
                } while ((indexTable[selectedIndex] & 0x80000000) == 0x80000000);
                needsRedraw = true;
            }
            if (action == 2 || action == 14) {
                queueEvent(23);
                do {
                    selectedIndex++;
                    if (selectedIndex > scrollOffset + visibleRows - 1) {
                        scrollOffset++;
                    }
                    // Moving past the last entry wraps to the top and resets the scroll.
                    if (selectedIndex == slotCount) {
                        selectedIndex = 0;
                        scrollOffset = 0;
                    }
                } while ((indexTable[selectedIndex] & 0x80000000) == 0x80000000);
                needsRedraw = true;
            }
        }
        if (hasLayers) {
            int count = slotCount;
            int curIndex = selectedIndex;
            int row = 0;
            // The number of drawn rows is the smaller of slotCount and visibleRows.
            while (row < (count < visibleRows ? count : visibleRows)) {
                // Actor 0 plays anim row*3+2 on the row being left and actor 1 plays row*3+1 on
                // the row entered. For row 2 these are anims 8 and 7.
                if (row == prevIndex - scrollOffset) {
                    actorSlots2[0].setAnimation(row * 3 + 2, 1);
                    actorSlots2[0].animFrame = 0;
                    actorSlots2[0].animStep = 0;
                }
                if (row == curIndex - scrollOffset) {
                    actorSlots2[1].setAnimation(row * 3 + 1, 1);
                    actorSlots2[1].animFrame = 0;
                    actorSlots2[1].animStep = 0;
                }
                actorSlots2[0].update(frameDelta);
                actorSlots2[1].update(frameDelta);
                // Layered rows use every other actor slot: row 0 uses slot 0, row 1 slot 2, and so
                // on.
                int actorIndex = row << 1;
                if (actorSlots[actorIndex] != null) {
                    if (prevIndex != curIndex && (row == prevIndex || row == curIndex)) {
                        initSprite(actorIndex, labelRows[actorIndex]);
                    }
                    actorSlots[actorIndex].update(frameDelta);
                }
                row++;
            }
        } else {
            int[] table = indexTable;
            int count = slotCount;
            int visible = visibleRows;
            int scroll = scrollOffset;
            int curIndex = selectedIndex;
            int row = 0;
            while (row < (count < visible ? count : visible)) {
                // Positions wrap modulo count, so the window can run past the end of the list.
                int pos = (scroll + row) % count;
                // selected entries use the second block of actors, disabled ones the third
                int actorIndex;
                // The selected check comes first, so a selected entry never uses the disabled
                // block. With count 5 and pos 3, the slots are 3 (normal), 8 (selected) and 13
                // (disabled).
                if (curIndex == pos) {
                    actorIndex = pos + count;
                } else if ((table[pos] & 0x80000000) == 0x80000000) {
                    actorIndex = (count << 1) + pos;
                } else {
                    actorIndex = pos + 0;
                }
                if (actorSlots[actorIndex] != null) {
                    if (prevIndex != curIndex && (pos == prevIndex || pos == curIndex)) {
                        initSprite(actorIndex, labelRows[actorIndex]);
                    }
                    actorSlots[actorIndex].update(frameDelta);
                }
                row++;
            }
        }
    }

    /**
     * Runs the two-level list. The menu row shows 3 entries, and confirming opens the item row of
     * that entry with 5 visible entries. A fill band opens and closes around the list as the view
     * changes.
     */
    private static void updateLevelSelect2(int cmd) {
        if (cmd == 0) {
            introDone = false;
            setMode(2, 1, true);
            if (sceneId == 33 && !seenTutorial) {
                seenTutorial = true;
            }
            menuState = 1;
            actionStep = 0;
            cursorIndex = -1;
            initActors();
            resetScroll();
            // Scene 25 drops the cooldown, flag and actor arrays and empties the bar before
            // entering.
            if (sceneId == 25) {
                cooldowns = null;
                levelFlags = null;
                actorSlots2 = null;
                barCurrent = 0;
                barTarget = 0;
            }
            bonusA2 = 0;
            bonusB2 = 0;
            bonusC = -1;
            bonusD = 0;
            textScrollOffsets = new int[50];
            fillDone = false;
            // Entered from a level's results, the menu sprites that the level freed (the series
            // icons of sprite 11 among them) are loaded again, as the way back to the menu does.
            if (sprites[11] == null) {
                loadTextSet("/9");
                loadSprites();
                finishLoad();
            }
            if (sprites2[53] == null || sprites2[23] == null) {
                // Sprites 53 and 23 are loaded only when missing and when challengeIntroSeen and itemSelectIntroSeen
                // are not both set.
                if (!challengeIntroSeen || !itemSelectIntroSeen) {
                    loadTextSet("/8");
                    if (sprites2[53] == null) {
                        sprites2[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
                    }
                    if (sprites2[23] == null) {
                        sprites2[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
                    }
                    finishLoad();
                }
            }
        }
        if (cmd == 3) {
            fillLevel = 0;
            fillDone = false;
        }
        if (cmd == 1) {
            int action = findNegativeIndex();
            if (pendingAction == 4) {
                action = -1;
                cursorX = 0;
            }
            // Input is handled only once the fill band is fully open.
            if (fillLevel >= 100) {
                if (!challengeIntroSeen) {
                    setMode(-1, 1, true);
                    if (isStateActive(11) || isStateActive(18) || isStateActive(5)) {
                        queueEvent(24);
                        bgmTrack = 47;
                        advanceLevelCursor();
                    }
                    // The intro part ends when currentIndex reaches goalProgress; challengeIntroSeen is then
                    // set and saved so it is not shown again.
                    if (currentIndex == goalProgress) {
                        challengeIntroSeen = true;
                        introDone = false;
                        setMode(2, 1, true);
                        saveCommonSettings();
                    }
                } else {
                    boolean isFlipped = flipped;
                    int navAction = findNegativeIndex();
                    int span;
                    short[] row;
                    int rowLength;
                    int scroll;
                    int cursor;
                    // flipped selects the item row, moved with actions 1/8 and 2/14. Otherwise the
                    // menu row is used, moved with 3/10 and 4/12.
                    if (isFlipped) {
                        cursor = levelCol;
                        scroll = bestLevel;
                        span = 5;
                        rowLength = LevelData.resourceIdGroups[levelRow].length;
                        row = LevelData.resourceIdGroups[levelRow];
                    } else {
                        cursor = levelRow;
                        scroll = listOffset;
                        span = 3;
                        rowLength = LevelData.resourceIds.length;
                        row = LevelData.resourceIds;
                    }
                    if ((isFlipped && (navAction == 1 || navAction == 8))
                            || (!isFlipped && (navAction == 3 || navAction == 10))) {
                        queueEvent(23);
                        if (!isFlipped) {
                            scrolling = true;
                        }
                        // The row holds shorts, which widen with sign, so the high-bit test is
                        // true exactly for negative entries.
                        do {
                            cursor--;
                            if (cursor < scroll) {
                                scroll--;
                            }
                            // Unlike the plain list, this row clamps at its ends instead of
                            // wrapping. The first and last entries must not be negative, or the
                            // loop repeats on them forever.
                            if (cursor < 0) {
                                cursor = 0;
                                scroll = 0;
                            }
                        } while ((row[cursor] & 0x80000000) == 0x80000000);
                        needsRedraw = true;
                    }
                    if ((isFlipped && (navAction == 2 || navAction == 14))
                            || (!isFlipped && (navAction == 4 || navAction == 12))) {
                        queueEvent(23);
                        if (!isFlipped) {
                            scrolling = true;
                        }
                        do {
                            cursor++;
                            if (cursor > scroll + span - 1) {
                                scroll++;
                            }
                            if (cursor == rowLength) {
                                cursor = rowLength - 1;
                                // At the end, the scroll shows the last span entries: 8 entries
                                // with span 5 give a scroll of 3.
                                scroll = rowLength - span < 0 ? 0 : rowLength - span;
                            }
                        } while ((row[cursor] & 0x80000000) == 0x80000000);
                        needsRedraw = true;
                    }
                    if (isFlipped) {
                        levelCol = cursor;
                        bestLevel = scroll;
                    } else {
                        levelRow = cursor;
                        listOffset = scroll;
                    }
                    if (scrolling && !isFlipped) {
                        actorSlots[2].setAnimation(levelRow + 5, -1);
                    }
                    if (action == 19 || cursorX == idleLimit) {
                        queueEvent(45);
                        cursorX = 0;
                        // Backing out of the item row returns to the menu row and restarts the
                        // fill. Backing out of the menu row leaves the screen.
                        if (flipped) {
                            flipped = false;
                            introDone = false;
                            cursorX = 0;
                            levelCol = -1;
                            phaseTimer = 700;
                            phase = 2;
                            choiceMade = false;
                            fillLevel = 0;
                            actorSlots[0].setAnimation(0, -1);
                        } else {
                            if (seenTutorial) {
                                seenTutorial = false;
                                if (canAdvance) {
                                    advanceStage();
                                } else {
                                    pendingAction = 1;
                                    activeTable = colorPalette;
                                    activeCount = 6;
                                    saveData = null;
                                }
                            } else if (canAdvance) {
                                advanceStage();
                            } else {
                                pendingAction = 4;
                                activeCount = 6;
                            }
                            if (pendingAction == 2) {
                                phase = 3;
                            } else {
                                phase = 2;
                                phaseTimer = 700;
                            }
                            choiceMade = true;
                        }
                    } else if (action == 18 || action == 5 || action == 11) {
                        queueEvent(24);
                        bgmTrack = 47;
                        if (flipped) {
                            pendingAction = 4;
                            activeCount = 25;
                            choiceMade = true;
                            if (pendingAction == 2) {
                                phase = 3;
                            } else {
                                phase = 2;
                                phaseTimer = 700;
                            }
                        } else {
                            // Confirming in the menu row opens its item row with the cursor on the
                            // first visible column. Setting scrolling closes the band first.
                            phaseTimer = 0;
                            phase = 0;
                            flipped = true;
                            introDone = false;
                            levelCol = bestLevel;
                            choiceMade = false;
                            actorSlots[0].setAnimation(1, -1);
                            scrolling = true;
                        }
                    }
                }
            }
            // The band closes by 30 per update while scrolling. Otherwise it opens by 30 unless
            // phase is 2: 0, 30, 60, 90, then 120, which is clamped to 100.
            if (scrolling) {
                fillLevel -= 30;
                if (fillLevel < 0) {
                    fillLevel = 0;
                    scrolling = false;
                }
            } else if (fillLevel <= 100 && phase != 2) {
                fillLevel += 30;
                if (fillLevel > 100) {
                    bgmTrack = 46;
                    fillLevel = 100;
                    // At 100 the open branch still runs every update and clamps again; fillDone
                    // keeps the effect to one play per opening.
                    if (!fillDone) {
                        loadTextRangeLocal(0, 10297, 10297);
                        fillDone = true;
                    }
                }
            }
            if (!flipped) {
                actorSlots[2].update(frameDelta);
            } else {
                actorSlots[1].update(frameDelta);
            }
            if (flipped && phaseTimer == 700 && actorSlots[0].currentAnim == 1) {
                actorSlots[0].setAnimation(2, -1);
            }
            actorSlots[0].update(frameDelta);
            updateScene(true);
            if (updateDialogTimer(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            needsRedraw = true;
        }
        if (cmd == 2) {
            // The draw calls read phase and phaseTimer, so they are forced to 3 and 700 until a
            // choice is made, then restored so update logic sees the real values.
            int savedPhase = phase;
            int savedPhaseTimer = phaseTimer;
            if (!choiceMade) {
                phase = 3;
                phaseTimer = 700;
            }
            drawFrame(1, 8, 0, 0);
            if (!flipped) {
                sprites[1].drawFrame(graphics, 132, 0, 0, 0, 0, 0);
                drawRow(LevelData.resourceIds, 8, 4, levelRow, listOffset, 3, true, 0);
            }
            if (flipped) {
                drawTile(tileMap[8][22], 0, 0);
                drawFrame(1, 8, 2);
            } else {
                drawFrame(2, 8, 22, 0);
                drawFrame(2, 8, 1);
            }
            phase = savedPhase;
            phaseTimer = savedPhaseTimer;
            if ((!flipped && phase != 2) || activeCount == 6 || scrolling) {
                // The band is centred on y 185: its top is 135 + (100 - fillLevel) / 2. A
                // fillLevel of 60 spans 155 to 215; 100 spans 135 to 235.
                setClip(graphics, 0, (100 - fillLevel >> 1) + 135, screenWidth, fillLevel + 1);
                graphics.setColor(0);
                drawLine(graphics, 0, (100 - fillLevel >> 1) + 135, screenWidth, (100 - fillLevel >> 1) + 135);
                drawLine(graphics, 0, (fillLevel + 100 >> 1) + 135, screenWidth, (fillLevel + 100 >> 1) + 135);
                setFillColor(1342177280);
                drawFilled2(graphics, 0, (100 - fillLevel >> 1) + 135, screenWidth, fillLevel);
                if (!scrolling) {
                    drawFrame(1, 8, 3);
                }
                setClip(graphics, 0, 0, screenWidth, screenHeight);
                if ((flipped || phase == 2) && activeCount != 6 && scrolling) {
                    phaseTimer = 0;
                }
                if (fillLevel >= 100 && !challengeIntroSeen) {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    drawLevelList();
                }
            } else {
                if (!flipped) {
                    drawFrame(1, 8, 0, 0);
                }
                drawRow(LevelData.resourceIdGroups[levelRow], 8, 7, levelCol, bestLevel, 5, true, 1);
                short[] row = LevelData.resourceIdGroups[levelRow];
                int cursor = levelCol;
                int scroll = bestLevel;
                int rowLength = row.length;
                int i = 0;
                // Up to 5 item columns are drawn, with indices wrapping modulo the row length.
                while (i < (rowLength < 5 ? rowLength : 5)) {
                    int index = (scroll + i) % rowLength;
                    int frame = i + 12;
                    short bright;
                    short selected;
                    if (cursor == index) {
                        // Only the cursor column takes the highlight values from the frame; -1
                        // means no override, and a bright value of 255 is also left alone.
                        bright = tileMap[8][frame][17];
                        selected = tileMap[8][frame][15];
                    } else {
                        selected = -1;
                        bright = -1;
                    }
                    // The column equal to cursorIndex is not drawn here.
                    if (cursorIndex != index) {
                        // The frame is copied so the highlight overrides never change tileMap.
                        short[] frameData = new short[tileMap[8][frame].length];
                        int k = 0;
                        while (k < frameData.length) {
                            frameData[k] = tileMap[8][frame][k];
                            k++;
                        }
                        if (selected > -1) {
                            frameData[8] = selected;
                        }
                        if (bright > -1 && bright != 255) {
                            frameData[7] = bright;
                        }
                        sprites2[77].prepareText(getLabel(row[index] & 0xfffffff), null);
                        if ((short) Font.lastTextWidth < frameData[5]) {
                            drawLayoutFrame(row[index] & 0xfffffff, 8, frameData, 0, 0);
                        } else if (cursor == index) {
                            drawItem(row[index] & 0xfffffff, 8, frameData, 0, 0, true);
                        } else {
                            drawItem(row[index] & 0xfffffff, 8, frameData, 0, 0, false);
                        }
                    }
                    i++;
                }
                drawRow(LevelData.resourceIdGroups[levelRow], 8, 17, levelCol, bestLevel, 5, false, -1);
                // Region 2 is painted unless the cursor is on the first column; region 8 is
                // painted while levelCol is below 7.
                if (levelCol > 0) {
                    hud.draw(graphics, 2);
                }
                if (levelCol < 7) {
                    hud.draw(graphics, 8);
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * A non-negative cursorIndex stops navigation in updateCursor and keeps the matching item
     * column from being drawn.
     */
    private static void saveCursor() {
        cursorIndex = selectedIndex;
    }
    public static int selectionValue;
    public static int selectionCount;
    private static int savedFocus;
    private static int lastCursorIdx;
    private static int savedScroll;
    public static boolean paintPending;
    private static int[] pointerX2;
    private static int[] pointerY2;
    private static int[] pointerPressX;
    private static int[] pointerPressY;
    private static int[] pointerReleaseTime;
    private static int[] pointerLastTime;
    private static boolean[] pointerMoved;
    private static boolean[] draggedFlags;
    private static boolean inputEnabled;

    // cmd: 0 = init, 1 = update, 2 = draw, 3 = release
    private static void itemSelectScreen(int cmd) {
        if (cmd == 0) {
            introDone = false;
            setMode(2, -1, true);
            menuState = 1;
            actionStep = 0;
            lastHighlight = -1;

            loadGuild();

            actorSlots2 = new Actor[2];
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(32, -1);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);
            actorSlots2[1].setAnimation(36, -1);

            // Each item pair gets four words: [0] id, [1] byte at record offset 4 plus the placed
            // bit, [2] short at offset 5, [3] byte at offset 7. A row with id 0 is absent. A row
            // is free when its id is non-zero and word 3 is 0. For example, 44 table entries give
            // 22 rows and 88 ints.
            cooldowns = new int[LevelData.itemTable.length / 2 << 2];
            // Five slots of four words each, in the same layout as a cooldowns row.
            levelFlags = new int[20];

            {
                int itemCount = LevelData.itemTable.length;
                int recordOffset = 0;
                // levelData is read as 8-byte records, leaving its last 24 bytes out. A record
                // matches a pair when its id equals first + ((second - 1) << 10). Pair (5, 3)
                // gives 5 + 2048 = 2053. Only the first matching pair takes the record.
                while (recordOffset < levelData.length - 24) {
                    int entryId = read(levelData, recordOffset);
                    if (entryId != 0) {
                        for (int tableIndex = 0; tableIndex < itemCount; tableIndex += 2) {
                            if (entryId == LevelData.itemTable[tableIndex] + ((LevelData.itemTable[tableIndex + 1] - 1) << 10)) {
                                cooldowns[(tableIndex / 2) << 2] = read(levelData, recordOffset);
                                cooldowns[((tableIndex / 2) << 2) + 1] = levelData[recordOffset + 4];
                                cooldowns[((tableIndex / 2) << 2) + 2] = readShort(levelData, recordOffset + 5);
                                cooldowns[((tableIndex / 2) << 2) + 3] = levelData[recordOffset + 7];
                                break;
                            }
                        }
                    }
                    recordOffset += 8;
                }
            }


            if (sprites[2] == null) {
                sprites[2] = createSimpleSprite(2, 1, true, true);
            }
            resetScroll();
            initTables();
            cursorOnSlot = false;
            savedFocus = 0;
            bonusC = -1;
            lastCursorIdx = 0;
            savedScroll = 0;
            lastCursorIdx = 0;
        }
        if (cmd == 3) {
            if (actorSlots2 != null) {
                actorSlots2 = null;
            }
            barCurrent = 0;
            barTarget = 0;
        }
        if (cmd == 1) {
            boolean introRunning = false;
            // The first ten ticks count as an intro, and input handling below is skipped. The text
            // range loads once, at tick 10, if the intro has not been seen.
            if (animTick2 <= 10) {
                needsRedraw = true;
                if (animTick2 == 10 && !itemSelectIntroSeen) {
                    loadTextRangeLocal(0, 10298, 10298);
                    fillDone = true;
                }
                introRunning = true;
            }
            int[] items = cooldowns;
            int itemRow = (items.length / 4) - 1;
            boolean hasFreeItem = false;
            while (true) {
                if (itemRow < 0) {
                    hasFreeItem = false;
                    break;
                }
                // An item is free when its id is non-zero and word 3 is 0.
                if (items[itemRow << 2] != 0 && items[(itemRow << 2) + 3] == 0) {
                    hasFreeItem = true;
                    break;
                }
                itemRow--;
            }
            int resetValue = 0;
            // While loading, the frame returns here, so no cursor or selection handling runs until
            // currentIndex reaches goalProgress.
            if (fillDone && !itemSelectIntroSeen) {
                setMode(-1, 1, true);
                if (isStateActive(11) || isStateActive(18) || isStateActive(5)) {
                    queueEvent(24);
                    advanceLevelCursor();
                }
                if (currentIndex == goalProgress) {
                    itemSelectIntroSeen = true;
                    introDone = false;
                    setMode(2, -1, true);
                    saveCommonSettings();
                }
                needsRedraw = true;
                return;
            }

            int prevCursor = 0;
            if (!cursorOnSlot) {
                prevCursor = bonusA2;
            } else {
                prevCursor = bonusC;
            }
            int selectionState = findPressedKey();
            boolean onSlot = cursorOnSlot;
            int actionCode = findNegativeIndex();
            int lastFree = -1;
            int firstFree = -1;
            int oldCursor = -1;
            int scroll;
            int rowCount;
            if (onSlot) {
                oldCursor = bonusC;
                scroll = bonusD;
                rowCount = cooldowns.length / 4;
            } else {
                oldCursor = bonusA2;
                scroll = bonusB2;
                rowCount = levelFlags.length / 4;
            }

            // lastFree and firstFree stay -1 when no row is free. They are read only when the
            // cursor is in the cooldowns list (onSlot).
            for (int row = rowCount - 1; row >= 0; row--) {
                if (cooldowns[row << 2] != 0 && cooldowns[(row << 2) + 3] == 0) {
                    lastFree = row;
                    break;
                }
            }
            for (int row = 0; row < rowCount; row++) {
                if (cooldowns[row << 2] != 0 && cooldowns[(row << 2) + 3] == 0) {
                    firstFree = row;
                    break;
                }
            }
            int newCursor;
            if (actionCode == 3 || actionCode == 10) { // move cursor up
                queueEvent(23);
                newCursor = oldCursor;
                while (true) {
                    --newCursor;
                    // The window shows 5 rows and scroll follows the cursor. At the top the cursor
                    // clamps to firstFree instead of wrapping. In the cooldowns list only free
                    // rows stop it.
                    if (newCursor < scroll) {
                        scroll--;
                    }
                    if (newCursor < 0) {
                        if (onSlot) {
                            scroll = firstFree;
                            newCursor = firstFree;
                        } else {
                            newCursor = 0;
                            scroll = 0;
                        }
                    }
                    if (!onSlot || cooldowns[newCursor << 2] != 0 && cooldowns[(newCursor << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            } else {
                newCursor = oldCursor;
            }

            if (actionCode == 4 || actionCode == 12) { // move cursor down
                queueEvent(23);
                while (true) {
                    ++newCursor;
                    if (newCursor > scroll + 5 - 1) {
                        scroll++;
                    }
                    // Past the end, the cursor clamps to lastFree, with scroll putting it on the
                    // bottom row: lastFree 21 gives scroll 17. The five-slot panel clamps to row 4
                    // with scroll 0.
                    if (newCursor == rowCount) {
                        if (onSlot) {
                            if (lastFree - 5 < 0) {
                                scroll = 0;
                            } else {
                                scroll = lastFree - 5 + 1;
                            }
                            newCursor = lastFree;
                        } else {
                            newCursor = rowCount - 1;
                            if (rowCount - 5 < 0) {
                                scroll = 0;
                            } else {
                                scroll = rowCount - 5;
                            }
                        }
                    }
                    if (!onSlot || cooldowns[newCursor << 2] != 0 && cooldowns[(newCursor << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            }

            if (oldCursor != newCursor) {
                if ((!onSlot && newCursor == scroll) || (onSlot && newCursor == firstFree)) {
                    actorSlots2[1].setAnimation(36, -1);
                } else if ((onSlot || newCursor != rowCount - 1) && (!onSlot || newCursor != lastFree)) {
                    actorSlots2[1].setAnimation(37, -1);
                } else {
                    actorSlots2[1].setAnimation(35, -1);
                }
            }
            if (onSlot) {
                bonusC = newCursor;
                bonusD = scroll;
            } else {
                bonusA2 = newCursor;
                bonusB2 = scroll;
            }
            // Word 0 of each slot is its id, and any non-zero id means something is equipped.
            int emptyValue = 0;
            int hasEquipped = 0;
            int slot = 0;
            int slotLength = levelFlags.length;
            while (true) {
                if (slot >= slotLength) {
                    hasEquipped = emptyValue;
                    break;
                }
                if (levelFlags[slot] != 0) {
                    hasEquipped = 1;
                    break;
                }
                slot += 4;
            }
            int nextAction = findNegativeIndex();
            if (!introRunning && nextAction == 18 && hasFreeItem && hasEquipped != 0) {
                queueEvent(24);
                openMenu(148, resetValue, false);
                modalDialogOpen = true;
                introDone = false;
                menuState = 1;
                actionStep = resetValue;
            }
            if (actionPending) {
                actionPending = false;
                if (choiceMode == 1) {
                    if (hasEquipped != 0) {
                        pendingAction = 4;
                        activeCount = 26;
                        if (pendingAction == 2) {
                            phase = 3;
                        } else {
                            phase = 2;
                            phaseTimer = 700;
                        }
                    }
                } else {
                    introDone = false;
                }
            }
            // A cursor move sets an offset of ±27, negative when moving down. It shrinks by 9 each
            // frame, including this one, so it reads -18, -9, 0.
            if (cursorOnSlot || prevCursor == bonusA2) {
                if (cursorOnSlot && prevCursor != bonusC) {
                    if (prevCursor < bonusC) {
                        highlightSlot = -27;
                    } else {
                        highlightSlot = 27;
                    }
                }
            } else if (prevCursor < bonusA2) {
                highlightSlot = -27;
            } else {
                highlightSlot = 27;
            }
            if (highlightSlot < 0) {
                highlightSlot += 9;
            } else if (highlightSlot > 0) {
                highlightSlot -= 9;
            }

            if (!introRunning) {
                // selectionState 19 or the idleLimit key acts as back. From the list it returns
                // the cursor to the slots. From the slots it leaves for screen 24 and resets both
                // cursors.
                if (selectionState != 19 && cursorX != idleLimit) {
                    if (selectionState == 5 || selectionState == 11) {
                        if (cursorOnSlot) {
                            // cooldown 10 blocks a new placement until the effect finishes.
                            if (cooldown == 0) {
                                cooldown = 10;
                                int itemOffset = bonusC << 2;
                                int slotOffset = bonusA2 << 2;
                                int slotItem = levelFlags[slotOffset];
                                // 0x40000000 marks an item that is already placed in a slot
                                if (cooldowns[itemOffset] != 0 && cooldowns[itemOffset + 3] == 0 && (cooldowns[itemOffset + 1] & 1073741824) != 1073741824) {
                                    if (slotItem != 0) {
                                        // The item being replaced is found by its id and its
                                        // placed bit is cleared, so it can be placed again.
                                        for (int k = 0; k < cooldowns.length; k += 4) {
                                            if (slotItem == cooldowns[k]) {
                                                cooldowns[k + 1] &= -1073741825;
                                            }
                                        }
                                    }

                                    // Word 1 is copied into the slot before it gets the placed
                                    // bit, so the slot's copy never carries the bit. Swapping the
                                    // two steps would put the flag into levelFlags.
                                    for (int k = 0; k < 4; ++k) {
                                        levelFlags[slotOffset + k] = cooldowns[itemOffset + k];
                                        if (k == 1) {
                                            cooldowns[itemOffset + k] |= 1073741824;
                                        }
                                    }
                                }
                                // Focus and scroll are saved so re-entering the list starts where
                                // it was left.
                                savedFocus = bonusC;
                                savedScroll = bonusD;
                                bonusC = -1;
                                actorSlots2[0].setAnimation(32, -1);
                                cursorOnSlot = false;
                                introDone = false;
                                if (lastCursorIdx == 4) {
                                    actorSlots2[1].setAnimation(35, -1);
                                } else if (lastCursorIdx == 0) {
                                    actorSlots2[1].setAnimation(36, -1);
                                } else {
                                    actorSlots2[1].setAnimation(37, -1);
                                }
                                setMode(2, 1, true);
                                queueEvent(24);
                            }
                        } else {
                            if (hasFreeItem) {
                                cooldown = 10;
                                bonusC = bonusD;
                                actorSlots2[0].setAnimation(33, -1);
                                cursorOnSlot = true;
                                queueEvent(24);
                                lastCursorIdx = bonusA2;
                                int next = savedFocus;
                                // skip to the next item that exists and is free
                                if (cooldowns[next << 2] == 0 || cooldowns[(next << 2) + 3] != 0) {
                                    do {
                                        if (++next == 22) {
                                            next = 0;
                                        }
                                    } while (cooldowns[next << 2] == 0 || cooldowns[(next << 2) + 3] != 0);
                                }
                                int candidate = next;
                                bonusC = candidate;
                                // When the new focus is within one page of 5 rows of the saved
                                // focus, the old scroll is kept. Otherwise the scroll pages to
                                // show it: focus 12 gives scroll 10, and anything above 16 pins
                                // scroll at 17, so rows 17..21 fill the last page.
                                if (Math.abs(candidate - savedFocus) < 5) {
                                    bonusD = savedScroll;
                                } else if (bonusC < 5) {
                                    bonusD = 0;
                                } else if (bonusC > 16) {
                                    bonusD = 17;
                                } else {
                                    bonusD = candidate / 5 * 5;
                                }
                                // The free rows after bonusC, wrapping round, decide the arrow
                                // animation. It is 30 when bonusC is the only free row and 35 when
                                // the next free row wraps to an earlier index.
                                do {
                                    if (++candidate == 22) {
                                        candidate = 0;
                                    }
                                } while (cooldowns[candidate << 2] == 0 || cooldowns[(candidate << 2) + 3] != 0);
                                if (bonusC == candidate) {
                                    actorSlots2[1].setAnimation(30, -1);
                                } else {
                                    if (bonusC > candidate) {
                                        actorSlots2[1].setAnimation(35, -1);
                                    } else {
                                        do {
                                            if (++candidate == 22) {
                                                candidate = 0;
                                            }
                                        } while (cooldowns[candidate << 2] == 0 || cooldowns[(candidate << 2) + 3] != 0);
                                        if (bonusC > candidate) {
                                            actorSlots2[1].setAnimation(37, -1);
                                        } else {
                                            actorSlots2[1].setAnimation(36, -1);
                                        }
                                    }
                                }
                            }
                            introDone = false;
                        }
                    }
                } else {
                    queueEvent(45);
                    if (!cursorOnSlot) {
                        pendingAction = 4;
                        activeCount = 24;
                        bonusA2 = 0;
                        bonusB2 = 0;
                        bonusC = -1;
                        bonusD = 0;
                        barCurrent = 0;
                        barTarget = 0;
                        if (pendingAction == 2) {
                            phase = 3;
                        } else {
                            phase = 2;
                            phaseTimer = 700;
                        }
                    } else {
                        cooldown = 10;
                        savedFocus = bonusC;
                        savedScroll = bonusD;
                        cursorOnSlot = false;
                        introDone = false;
                        bonusC = -1;
                        actorSlots2[0].setAnimation(32, -1);
                        if (lastCursorIdx == 4) {
                            actorSlots2[1].setAnimation(35, -1);
                        } else if (lastCursorIdx == 0) {
                            actorSlots2[1].setAnimation(36, -1);
                        } else {
                            actorSlots2[1].setAnimation(37, -1);
                        }
                    }
                    // Clearing cursorX consumes the key so the next frame does not act on it
                    // again.
                    cursorX = 0;
                }
            }

            if (cooldown > 0) {
                --cooldown;
            }

            int percent = computeCompletionPercent();
            // The bar eases toward the completion percent by 3 per frame. For a target of 10 it
            // goes 3, 6, 9, 10. barTarget below steps by 5.
            if (barCurrent < percent) {
                barCurrent += 3;
                if (barCurrent > percent) {
                    barCurrent = percent;
                }
            } else if (barCurrent > percent) {
                barCurrent -= 3;
                if (barCurrent < percent) {
                    barCurrent = percent;
                }
            }

            int itemIndex = 0;
            // bonusC is -1 outside the list, and row 0 is used then.
            if (bonusC > 0) {
                itemIndex = bonusC;
            }
            int[] info = computeSlotInfo(cooldowns[(itemIndex << 2) + 2]);
            int ratio = 0;
            // ratio is the percentage of info[2] over info[1]: 10 of 40 gives 25.
            if (info[2] != 0) {
                ratio = info[2] * 100 / info[1];
            }
            if (barTarget < ratio) {
                barTarget += 5;
                if (barTarget > ratio) {
                    barTarget = ratio;
                }
            } else if (barTarget > ratio) {
                barTarget -= 5;
                if (barTarget < ratio) {
                    barTarget = ratio;
                }
            }

            actorSlots2[0].update(frameDelta);
            actorSlots2[1].update(frameDelta);
            boolean dialogDone = updateDialogTimer(frameDelta);
            updateScene(true);
            if (dialogDone) {
                needsRedraw = true;
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            needsRedraw = true;
        }
        if (cmd == 2) {  // draw
            int width = Screen.screenWidth;
            int height = Screen.screenHeight;
            setClip(graphics, 0, 0, width, height);
            drawFrame(1, 9, 0, 0);
            drawFrame(3, 9, 22, 0);
            drawFrame(6, 9, 1);
            drawFrame(LevelData.levelTable[levelRow][levelCol << 2], 9, 7, 0);
            drawPanel(levelFlags, 9, 12, bonusA2, true, false, cursorOnSlot == false, 0);
            drawCharacters(cooldowns, 9, 17, bonusC, bonusD, 5, true, true, cursorOnSlot, 1);
            // phaseTimer 700 gives alpha 255 and 350 gives 127. Below 255 the labels are
            // drawn with fade entry 12 set.
            int alpha = phaseTimer * 255 / 700;
            if (alpha < 255) {
                enableEffect(12, false);
                fadeTable[12][1] = alpha;
            }
            // The font palette is saved and restored so later draws with this font keep their
            // colours.
            int palette = sprites2[77].getPalette();
            sprites2[77].setPalette(tileMap[9][26][8]);
            sprites2[77].drawString(graphics, getLabel(tileMap[9][26][18]), tileMap[9][26][2], tileMap[9][26][3], 20);
            sprites2[77].setPalette(tileMap[9][27][8]);
            sprites2[77].drawString(graphics, getLabel(tileMap[9][27][18]), tileMap[9][27][2], tileMap[9][27][3], 20);
            sprites2[77].setPalette(palette);
            if (alpha < 255) {
                disableEffect(12, false);
            }
            // cooldown counts the 10 frames of the move effect. Scale runs 100, 120 .. 180 for
            // cooldown 10..6, peaks at 200 at 5, then falls to 120 at 1. Fade runs 255 at 10, 0 at
            // 5 and 204 at 1.
            if (cooldown > 0) {
                int scale = 0;
                if (cooldown > 5) {
                    scale = Math.abs(10 - cooldown) * 100 / 5 + 100;
                } else {
                    scale = Math.abs(cooldown) * 100 / 5 + 100;
                }
                enableEffect(13, false);
                fadeTable[13][1] = scale;
                int fade = Math.abs(5 - cooldown) * 255 / 5;
                fadeTable[13][2] = fade;
                int targetRow = 0;
                int sourceRow = 0;

                if (cursorOnSlot) {
                    sourceRow = bonusA2 + 12;
                    // List rows sit at tileMap row 17 + (index - scroll) and slots at 12 + slot.
                    // Item 8 with scroll 5 is row 20.
                    targetRow = bonusC + 17 - bonusD;
                } else {
                    targetRow = bonusA2 + 12;
                    sourceRow = savedFocus + 17 - savedScroll;
                }

                {
                    short sourceX = tileMap[9][sourceRow][2];
                    // Shifting by half the growth of a 27x29 frame keeps it centred. At scale 200
                    // the shift is 27 >> 1 = 13.
                    int sourceLeft = sourceX - ((scale - 100) * 27 / 100 >> 1);
                    short sourceY = tileMap[9][sourceRow][3];
                    int sourceTop = sourceY - ((scale - 100) * 29 / 100 >> 1);
                    short targetX = tileMap[9][targetRow][2];
                    int targetLeft = targetX - ((scale - 100) * 27 / 100 >> 1);
                    short targetY = tileMap[9][targetRow][3];
                    int targetTop = targetY - ((scale - 100) * 29 / 100 >> 1);
                    // The frame is drawn at the source row for the first half of the effect and at
                    // the target row from cooldown 5 down.
                    if (cooldown > 5) {
                        sprites[1].drawFrame(graphics, 90, sourceLeft, sourceTop, 0, 0, 0);
                    } else {
                        sprites[1].drawFrame(graphics, 90, targetLeft, targetTop, 0, 0, 0);
                    }
                }
                disableEffect(13, false);
            }

            graphics.setColor(16777215);  // 111111111111111111111111
            {
                // barCurrent 0..100 maps to 210 pixels, so 50 gives 105. The cap frame sits one
                // pixel past the bar's end.
                int barWidth = barCurrent * 210 / 100;
                fillRect(graphics, 1, 77, barWidth, 5);
            }
            if (barCurrent != 0) {
                sprites[1].drawFrame(graphics, 100, barCurrent * 210 / 100 + 1, 77, 0, 0, 0);
            }
            if (cursorOnSlot && cooldowns[bonusC << 2] != 0) {
                drawFrame(1, 9, 25, 0);
                {
                    // barTarget 0..100 maps to 195 pixels.
                    int slotBarWidth = barTarget * 195 / 100;
                    fillRect(graphics, 23, 280, slotBarWidth, 6);
                }
            }
            if (cursorOnSlot) {
                hud.draw(graphics, 4);
                hud.draw(graphics, 6);
            }
            if (fillDone && !itemSelectIntroSeen) {
                graphics.setColor(0);
                int fullWidth = screenWidth;
                int fullHeight = screenHeight;
                fillRect(graphics, 0, 0, fullWidth, fullHeight);
                drawLevelList();
            }
            needsRedraw = false;

        }
    }

    @Override
    public final void pauseGame() {
        // A failure while reading actor state is swallowed so suspension always runs.
        try {
            if (ac3Bonus && SoundManager.isChannelPlaying(0)) {
                bankIndex = SoundManager.getCurrentSound(0);
            }
        } catch (Exception e) {}
        initOnce();
        handleMessage(5);
    }

    @Override
    public final void resumeGame() {
        resume();
        isInited = true;
        // Screen 27 is not resumed directly; screen 20 is shown instead.
        if (screenId == 27) {
            switchState(20);
        }
        if (modalDialogOpen && gameMode == 1) {
            choiceMode = 0;
        }
        handleMessage(4);
        if (loopingMusicId >= 0) {
            setMusicTrack(loopingMusicId, true);
        }
    }

    @Override
    protected final void keyPressed(int key) {
        // cachedX latches while idleLimit or cachedHeight is down, so no presses are recorded
        // until that key is released.
        if (!cachedX) {
            if (key == idleLimit || key == cachedHeight) {
                cachedX = true;
            }
            byte index = keyToIndex(key);
            // keyHeldState is positive while a key is held and negated on release. A press counts
            // only when the key is not already held, so repeats do not raise it. A leftover
            // negative value is cleared first.
            if (keyHeldState != null && keyHeldState[index] <= 0) {
                if (keyHeldState[index] < 0) {
                    keyHeldState[index] = 0;
                }
                if (keyHeldState[index] < 126) {
                    ++keyHeldState[index];
                }
            }
        }
    }

    @Override
    protected final void keyReleased(int key) {
        if (key == idleLimit || key == cachedHeight) {
            cachedX = false;
        }
        // This returns before the state is negated, so on this screen in mode 0 the key stays
        // marked as held.
        if (screenId == 36 && Graphics2.getMode() == 0) {
            return;
        }

        cursorX = key;
        // && binds tighter than ||, so firstLaunch applies only to screen 11.
        if (screenId == 2 || screenId == 34 || screenId == 5
                || screenId == 11 && firstLaunch) {
            if (cursorX == idleLimit) {
                GameActivity.instance.handleKey();
            }
        }

        byte keyIndex = keyToIndex(key);
        if (keyHeldState != null && keyHeldState[keyIndex] > 0) {
            keyHeldState[keyIndex] = (byte) -keyHeldState[keyIndex];
        }
    }
    private static int currentLevel;
    private static String[] messages;
    private static int[] rowOffsets;
    private static int[] itemCosts;
    private static int[] itemValues;
    private static int[] itemOrder;
    private static int lastHighlight;
    private static int cooldown;

    protected final void start2() {
        // exitCode2 is set to 0 before the thread starts, so later calls do not start a second
        // thread.
        if (exitCode < 0) {
            screenWidth = 320;
            screenHeight = 240;
            int size = keyBufferSize;
            keyDownCounts = new byte[size];
            keyHeldState = new byte[size];
            fadeLevel = 0;
            // Arrays for 5 touch points are allocated only once, but ids are reset on every start.
            if (pointerDown == null) {
                pointerX2 = new int[5];
                pointerY2 = new int[5];
                pointerPressX = new int[5];
                pointerPressY = new int[5];
                pointerReleaseTime = new int[5];
                pointerLastTime = new int[5];
                pointerIds = new int[5];
                pointerDown = new boolean[5];
                pointerMoved = new boolean[5];
                draggedFlags = new boolean[5];
            }

            for (int p = 0; p < 5; ++p) {
                pointerIds[p] = 0;
            }
            long now = System.currentTimeMillis();
            // The generator is reseeded with the clock on each start.
            if (random == null) {
                random = new Random(now);
            } else {
                random.setSeed(now);
            }
            exitCode = 0;
            new Thread(this).start();
        }
    }
    private static int frameDrawCount;
    private static boolean inputGate;
    private static int[] tileIndices;
    private static int totalTime;
    private static int timeLeft;
    private static long currentTime;
    private static int lastPointerX;
    private static int lastPointerY;
    private static boolean pressPending;
    private static boolean releasePending;
    private static boolean dragPending;
    private static Graphics paintGraphics = null;
    private static boolean inputConsumed;
    private static boolean confirmed;

    @Override
    public final void renderFrame(Graphics target) {
        // Kept only while this frame runs and reset to null at the end, so it is non-null only
        // inside a tick.
        paintGraphics = target;
        // The inTick guard stops a second call from re-entering while a frame is still in
        // progress. A suspended screen skips the whole frame, including the input bookkeeping.
        if (!suspended && !inTick) {
            inTick = true;
            // Advance the per-key hold counters; keys from index 18 on are flipped negative
            int index;
            for(index = 0; index < keyBufferSize; ++index) {
                // keyDownCounts gets the value from before this frame's advance. For index 20 held
                // at 1, it sees 1, then -2, then 0. Counts stop at 126 so the byte cannot wrap
                // past 127.
                keyDownCounts[index] = keyHeldState[index];
                if (keyHeldState[index] != 0) {
                    if (keyHeldState[index] < 0) {
                        keyHeldState[index] = 0;
                    } else if (keyHeldState[index] < 126) {
                        ++keyHeldState[index];
                        if (index >= 18) {
                            keyHeldState[index] = (byte)(-keyHeldState[index]);
                        }
                    }
                }
            }
            if (timeLeft > 0) {
                // Integer.MAX_VALUE marks a timer that never counts down, but updateStates still
                // runs every frame.
                if (timeLeft != Integer.MAX_VALUE) {
                    timeLeft -= frameDelta;
                }

                updateStates();
            }

            switch (fadeLevel) {
                case 1:
                    applyPair(0, 4);
                    break;
                case 2:
                    applyPair(0, 0);
                    break;
            }

            for(index = 0; index < 5; ++index) {
                switch (pointerIds[index]) {
                    case 1:
                        applyPair(index, 4);
                        break;
                    case 2:
                        applyPair(index, 0);
                }

                // This copy must run before the second pointer loop overwrites pointerReleaseTime.
                // pointerPressX/Y therefore hold the position from one frame earlier.
                pointerPressX[index] = pointerReleaseTime[index];
                pointerPressY[index] = pointerLastTime[index];
            }

            // Pointer 0 reports at most one event per frame, in the order press, then release,
            // then drag. A release also drops any pending drag.
            if (pressPending) {
                applyPair(0, 1);
                pressPending = false;
            } else if (releasePending) {
                applyPair(0, 2);
                releasePending = false;
                dragPending = false;
            } else if (dragPending) {
                applyPair(0, 3);
                dragPending = false;
            }

            lastPointerX = pointerX;
            lastPointerY = pointerY;

            int pointer;
            // Only slots 0–4 are drained, so pointer callbacks must write to indices in that
            // range.
            for(pointer = 0; pointer < 5; ++pointer) {
                if (pointerDown[pointer]) {
                    applyPair(pointer, 1);
                    pointerDown[pointer] = false;
                } else if (pointerMoved[pointer]) {
                    applyPair(pointer, 2);
                    pointerMoved[pointer] = false;
                    draggedFlags[pointer] = false;
                } else if (draggedFlags[pointer]) {
                    applyPair(pointer, 3);
                    draggedFlags[pointer] = false;
                }

                pointerReleaseTime[pointer] = pointerX2[pointer];
                pointerLastTime[pointer] = pointerY2[pointer];
            }

            currentTime = System.currentTimeMillis();
            // The delta is clamped to 0..1000 ms so a clock going backwards or a long stall cannot
            // jump the timers. A 5 s stall counts as 1000.
            frameDelta = (int)(currentTime - lastTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            lastTime = currentTime;
            totalTime += frameDelta;
            ++animTick;

            try {
                currentGraphics = target;
                graphics = target;
                // The scene swap runs before init. sceneId receives the outgoing screenId, and
                // setting needsInit makes handleMessage(0) run in this same frame.
                if (stateChanged) {
                    handleMessage(3);
                    stateChanged = false;
                    needsInit = true;
                    sceneId = screenId;
                    screenId = pendingScene;
                    pendingScene = -1;
                }

                if (needsInit) {
                    needsInit = false;
                    animTick2 = 0;
                    elapsedTicks = 0;
                    tileOffsets = null;
                    cursorX = 0;
                    handleMessage(0);
                }

                if (hud != null) {
                    hud.update();
                }

                if (modalDialogOpen) {
                    int key = findNegativeIndex();
                    // In mode 1 these keys flip choiceMode between 0 and 1.
                    if (gameMode == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                        choiceMode = (choiceMode + 1) % 2;
                        needsRedraw = true;
                        queueEvent(23);
                    }

                    // Breaking out after setting exitCode skips updateScene. The run loop then
                    // ends once exitCode is negative.
                    selection: {
                        if (key == 18 || key == 5 || key == 11) {
                            if (lastKey != 10) {
                                queueEvent(24);
                            }

                            if (lastKey == 18 && choiceMode == 1) {
                                exitCode = -1;
                                break selection;
                            }

                            bgmTrack = 47;
                            pendingAction = 3;
                            actionPending = true;
                        }

                        if (cursorX == idleLimit) {
                            if (lastKey == 18) {
                                exitCode = -1;
                                break selection;
                            }

                            if (lastKey == 72) {
                                choiceMode = 1;
                                pendingAction = 3;
                                actionPending = true;
                            } else if (lastKey == 136) {
                                choiceMode = 2;
                                pendingAction = 3;
                                actionPending = true;
                                canSelect = true;
                            } else {
                                choiceMode = 2;
                                pendingAction = 3;
                                actionPending = true;
                            }

                            cursorX = 0;
                        }

                        if (gameMode == 1 && dialogFlag && key == 19) {
                            queueEvent(45);
                            actionPending = true;
                            pendingAction = 3;
                            choiceMode = 2;
                        }

                        updateScene(true);
                    }

                    // modalDialogOpen was true on entry, so this runs only if a call above cleared it
                    // during this frame.
                    if (!modalDialogOpen) {
                        updateStates();
                        handleMessage(1);
                    }
                } else {
                    handleMessage(1);
                }

                ++animTick2;
                elapsedTicks += frameDelta;
                inputConsumed = false;
                SoundManager.onFrame();
                if (needsRedraw || forceRedraw) {
                    graphics.setColor(0);
                    int width = screenWidth;
                    int height = screenHeight;
                    fillRect(graphics, 0, 0, width, height);
                }

                if (modalDialogOpen) {
                    if (needsRedraw || forceRedraw) {
                        handleMessage(2);
                        // The bar is centred horizontally, and the shift applies to the whole
                        // difference. With actionStep 150 at width 320, barWidth is 160 and barX
                        // is (320 - 160) / 2 = 80.
                        int barWidth = actionStep * screenWidth / 300;
                        int barX = screenWidth - barWidth >> 1;
                        int height = screenHeight;
                        fillRect(graphics, barX, 0, barWidth, height);
                        int textY = Updatable.halfHeight;
                        int blockHeight = frameTimer + 32;
                        if (gameMode == 0) {
                            applySetting(7);
                            int palette = sprites2[77].getPalette();
                            sprites2[77].setPalette(0);
                            sprites2[77].drawSubstring(graphics, currentText, screenWidth >> 1, textY, 3, 0, currentText.length());
                            sprites2[77].setPalette(palette);
                            // Bit 9 of the clock flips every 512 ms, which makes the hint blink.
                            if (ac3Channel == 2 && deathCount >= 2 && (System.currentTimeMillis() & 512L) != 0L) {
                                sprites2[77].drawString(graphics, getLabel(83), Screen.screenWidth >> 1, textY + (sprites2[77].getGlyphWidth() << 1), 1);
                            }
                        } else if (gameMode == 1) {
                            blockHeight += 96;
                            applySetting(7);
                            int textTop = textY - (blockHeight >> 1) + 16 + (frameTimer >> 1);
                            sprites2[77].setPalette(0);
                            sprites2[77].drawSubstring(graphics, currentText, screenWidth >> 1, textTop + 15, 3, 0, currentText.length());
                            int[] ids = activeIds;
                            int frame = activeFrame;
                            // choiceMode 0 highlights slot 1, and choiceMode 1 or 2 highlights
                            // slot 0 or 1 respectively.
                            int highlighted = (choiceMode + 1) % 2;

                            for(int slot = 0; slot < 2; ++slot) {
                                int labelRow;
                                int iconRow;
                                if (highlighted == slot) {
                                    labelRow = slot + 8;
                                    iconRow = slot + 2;
                                } else {
                                    labelRow = slot + 8;
                                    iconRow = slot;
                                }

                                // In a frameData row, index 5 is the sprite, 6 the frame and 9 the
                                // palette, with 2 and 3 used as the draw position. A frame of -1
                                // draws nothing, and a negative palette keeps the sprite's current
                                // one.
                                short[] row = buttonLayouts[iconRow];
                                short spriteIndex = row[5];
                                short frameIndex = row[6];
                                short spritePalette = row[9];
                                Font sprite = sprites[spriteIndex];
                                if (sprite != null) {
                                    int savedPalette = sprite.getPalette();
                                    if (spritePalette >= 0) {
                                        sprite.setPalette(spritePalette);
                                    }

                                    if (frameIndex > -1) {
                                        sprite.drawFrame(graphics, frameIndex, row[2], row[3], 0, 0, 0);
                                    }

                                    // The palette is restored so later draws with the same sprite
                                    // are unaffected.
                                    sprite.setPalette(savedPalette);
                                }

                                if (highlighted == slot) {
                                    sprites[1].drawFrame(graphics, 125, buttonLayouts[iconRow][2] - 40, buttonLayouts[iconRow][3], 0, 0, 0);
                                }

                                // The mask keeps the low 28 bits of the id.
                                drawLabel(ids[slot] & 268435455, frame, buttonLayouts[labelRow], 0, 0);
                            }
                        }

                        // These are captured before the temporary drawItem calls and passed back
                        // afterwards, so the overlay does not leave its own settings behind.
                        int savedMenu = leftSoftKey;
                        int savedSub = rightSoftKey;
                        boolean savedFlag = softKeysFlag;
                        if (gameMode == 1) {
                            if (dialogFlag) {
                                setMode(2, 0, true);
                            } else {
                                setMode(-1, 0, true);
                            }
                        } else {
                            setMode(-1, 1, true);
                        }

                        drawScreen();
                        setMode(savedSub, savedMenu, savedFlag);
                        needsRedraw = true;
                    }
                } else {
                    handleMessage(2);
                    if (!confirmed) {
                        drawScreen();
                    }
                }
            } catch (Exception e) {
                // Any failure while drawing ends the game loop rather than retrying the frame.
                exitCode = -1;
            }

            inTick = false;
            paintGraphics = null;
        }
    }

    @Override
    public final void handleEvent(GameEvent event) {
        // This event selects which pointer slot the following pointer callbacks write to.
        if (event.getLabel() == "GLSetPointer") {
            activePointer = event.getId();
        } else {
            super.handleEvent(event);
        }
    }

    protected final void resume() {
        if (suspended) {
            // All timestamps are reset so the first frame after resuming sees a delta near zero
            // rather than the time spent suspended.
            currentTime = lastTime = lastFrameTime = System.currentTimeMillis();
            suspended = false;
            initEngine();
            forceRedraw = true;
            // tickClock is skipped when a frame is already in progress.
            if (!inTick) {
                tickClock();
            }

            updateStates();
        }
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        // While inputBlocked is set, pointer events are dropped rather than queued.
        if (!inputBlocked) {
            int pointer = activePointer;
            // Pointer 0 is also mirrored into the single-pointer fields and flags that renderFrame
            // handles first.
            if (pointer == 0) {
                pointerX = x;
                pointerY = y;
            }

            pointerX2[pointer] = x;
            pointerY2[pointer] = y;
            // In the next frame, pointerMoved produces applyPair(pointer, 2) and cancels any
            // pending drag for this slot.
            pointerMoved[pointer] = true;
            if (pointer == 0) {
                releasePending = true;
            }

            hud.onPointerPressed(x, y);
        }
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        if (!inputBlocked) {
            int pointer = activePointer;
            if (pointer == 0) {
                pointerX = x;
                pointerY = y;
            }

            pointerX2[pointer] = x;
            pointerY2[pointer] = y;
            // In the next frame, pointerDown produces applyPair(pointer, 1).
            pointerDown[pointer] = true;
            if (pointer == 0) {
                pressPending = true;
            }

            hud.onPointerDragged(x, y);
        }
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        if (!inputBlocked) {
            int pointer = activePointer;
            if (pointer == 0) {
                pointerX = x;
                pointerY = y;
            }

            pointerX2[pointer] = x;
            pointerY2[pointer] = y;
            // In the next frame this produces applyPair(pointer, 3), unless a down or move flag
            // for the slot takes precedence.
            draggedFlags[pointer] = true;
            if (pointer == 0) {
                dragPending = true;
            }

            hud.onPointerDrag(x, y);
        }
    }

    @Override
    public final void keyReleased(int keyCode, int gameAction) {
    }

    @Override
    public final void run() {
        try {
            initEngine();
            inTick = false;

            // The loop runs until something sets exitCode negative, either an exception or an exit
            // chosen in renderFrame.
            while(exitCode >= 0) {
                if (!suspended) {
                    tickClock();
                    tickInput();
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Clamping lastFrameTime to now keeps a clock that went backwards from
                    // producing a huge sleep.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    // A fixed sleep overrides the frame limit; zero only yields
                    if (lastKey2 >= 0) {
                        if (lastKey2 == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastKey2);
                        }
                    } else {
                        // The sleep is the frame budget minus the time since the last frame ended,
                        // but at least 1 ms. A 20 ms frame sleeps 66 - 20 = 46 ms.
                        Thread.sleep(Math.max(1L, (long)frameLimitMs - (now - lastFrameTime)));
                    }

                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While suspended, the loop polls every millisecond and keeps lastFrameTime
                    // from lying in the future.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            exitCode = -1;
        }

        // Cleanup runs once, after the loop ends for any reason, before the application is shut
        // down.
        keyDownCounts = null;
        keyHeldState = null;
        dataBlocks = null;
        System.gc();
        appDescriptor.shutdown();
    }
}
