package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;

/**
 * Screen, input, loading and game state are almost all held in static fields. The constructor
 * stores the newest object in instance, so the static code always refers to whichever GameScreen
 * was built last.
 */
public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener
{
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int soundVolume;
    private static int musicVolume;
    public static boolean gameRunning;
    private static byte[] soundBuffer;
    private static short[] textOffsets;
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
    private static TouchMenu hud;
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
    private static Surface[] layerImages;
    public static Font[] fontSprites;
    private static String levelName;
    private static boolean needsSetup;
    static int stateTimer;
    private static long lastTime;
    private static int elapsedTime;
    private static int frameTime;
    static GameScreen instance;
    private static byte[] readBuffer;
    private static byte[] packBuffer;
    private static int packOffset;
    private static Hashtable cacheMap;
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
    private static AppDescriptor appDescriptor;
    public static int frameCounter2;
    static boolean pointerDown;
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
    private static int packEntryCount;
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
    private static Surface backBuffer;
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
    public static ImageData primaryImage = null;
    private static ImageData secondaryImage = null;
    private static ImageData overlayImage = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int frameDelay = 66;
    private static int pendingScreen = -1;
    private static Surface screenSurface = null;
    private static ImageData bufferImage = null;
    private static boolean firstFrame = true;
    private static int lastTriggerId = -9999;
    private static int lineHeight = 24;
    private static int maxCacheSize = 256;
    static final int angleSteps;
    static final int angle90;
    static final int angle180;
    static final int angle270;
    static final int angle360;
    private static int stringCount;
    private static int loadedStringCount;
    private static boolean effectsEnabled;
    static final boolean vibrationSupported;
    private static boolean vibrating;
    static int vibrationTimer;
    static int[][] effectTable;
    private static Surface effectSurface;
    private static ImageData effectImage;
    static Surface overlaySurface;
    private static int effectX;
    private static int effectY;
    private static int effectId;
    private static int effectFrame;
    private static boolean effectLooping;
    private static int effectOwner;
    private static int[] effectParams;
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] emptyMenuItems;
    public static final int[] optionsMenuItems;
    private static String[] packPaths;
    private static int[] inGameMenuItems;
    private static int[] menuItemTypes;
    private static byte[] menuFlags;
    private static byte[] menuPairs;
    private static int selectedItem;
    static int selectedOption;
    private static int previousMenu;
    private static int menuReturn;
    private static int menuId;
    private static String[] menuLabels;
    private static String[] menuHints;
    private static String[] menuValues;
    private static int[] gameFlags;
    private static int[] bonusItemIds;
    private static int[] weaponIds;
    private static int[] keyItemIds;
    private static int[] armorIds;
    private static int[] potionIds;
    private static int[] questItemIds;
    private static int[] spellIds;
    private static int[] ringIds;
    private static int[] relicIds;
    private static int[] scrollIds;
    private static int[] gemIds;
    private static int[] statValues;
    private static int[] statBonuses;
    private static int maxItemId;
    public static int[] equipment;
    public static int heroLevel;
    public static int companionLevel;
    public static boolean levelUpPending;
    public static boolean skillUpPending;
    private static byte[] skillLevels;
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
    private static int activeFrame;
    static int activeLayer;
    private static int activeTile;
    private static boolean hasLayers;
    private static int[][] channelTable;
    private static int[] channelCounts;
    private static int bankIndex;
    private static boolean pendingFlag;
    private static int pendingIndex;
    private static boolean rewardPending;
    static boolean shouldSkip;
    private static boolean choicePending;
    private static int[] choiceIds;
    private static int[] choiceOffsets;
    private static int[] directionFrames;
    private static int[] walkFrames;
    private static int[] reverseWalkFrames;
    private static int[] idleFrames;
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
    static int loadSlot;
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
    static int cheatTarget;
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
    private static int maxLives;
    private static int maxContinues;
    private static int maxRetries;
    private static boolean retrying;
    public static boolean continueOffered;
    private static int retryCount;
    private static boolean tutorialActive;
    public static boolean tutorialDone;
    private static int tutorialStep;
    private static String[] logMessages;
    private static int[] logTimers;
    private static int[] logColors;
    private static int[] splitOffsets;
    private static int[] splitSizes;
    private static int[] enemyStats;
    private static boolean showEnemies;
    private static boolean hasChoice;
    private static boolean languageSupported;
    private static int[][] pageTable2;
    private static int activePage;
    private static int engineCapacity;
    private static GameEngine[] engines;
    private static int[] engineIds;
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
    public static int checksumSeed;
    private static short[][] resourceGroups;
    private static byte[][] resourceCache;
    private long lastFrameTime;

    static {
        // Angles use 256 steps per full turn instead of 360 degrees, so one turn fits a byte and
        // wraps with a mask.
        angleSteps = 256;
        // Multiply before dividing so the integer result stays exact: 256 * 90 = 23040, and 23040
        // / 360 = 64. Dividing first would give 90 / 360 = 0. The same order gives 128, 192 and
        // 256 on the next lines.
        angle90 = angleSteps * 90 / 360;
        angle180 = angleSteps * 180 / 360;
        angle270 = angleSteps * 270 / 360;
        // This always equals angleSteps (256), so a value compared against it has already made a
        // full turn.
        angle360 = angleSteps * 360 / 360;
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
        effectId = -1;
        effectFrame = -1;
        effectLooping = false;
        effectOwner = -1;
        effectParams = null;
        mainMenuItems = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 40, 7, 41, 0, 39, 141, 34};
        pauseMenuItems = new int[]{90, 55, 52, 48, 49, 50, 0, 2, 46, 42, 0, 205, 6, 53, 140, 0, 206, 6, 140, 0, 207, 6, 140, 0,
                208, 6, 140, 0, 8, 54, 0, 51, 47};
        emptyMenuItems = new int[0];
        // These seven ids are also inside inGameMenuItems: the first four (23, 22, 21, 20) come
        // right after 90, 55 there.
        optionsMenuItems = new int[]{23, 22, 21, 20, 7, 41, 0};
        packPaths = new String[]{"/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/22"};
        // This is pauseMenuItems with 23, 22, 21, 20 inserted after 90, 55. An edit to the shared
        // part of one array does not carry over to the other.
        inGameMenuItems = new int[]{90, 55, 23, 22, 21, 20, 52, 48, 49, 50, 0, 2, 46, 42, 0, 205, 6, 53, 140, 0, 206, 6, 140, 0, 207,
                6, 140, 0, 208, 6, 140, 0, 8, 54, 0, 51, 47};
        // Eleven entries, while menuFlags below holds 44 and menuPairs holds 22. Code that indexes
        // them together must keep within the shortest.
        menuItemTypes = new int[]{0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0};
        menuFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        menuPairs = new byte[]{37, 0, 37, 1, 37, 6, 27, 3, 37, 2, 73, 4, 37, 6, 74, 5, 27, 3, 37, 0, 37, 0};
        // The selection and menu fields start at -1, which no array index can equal, so "nothing
        // chosen" cannot be mistaken for item 0.
        selectedItem = -1;
        selectedOption = -1;
        previousMenu = -1;
        menuReturn = -1;
        menuId = -1;
        menuLabels = null;
        menuHints = null;
        menuValues = null;
        // All 76 flags start at 0, as the language does for a new int array.
        gameFlags = new int[76];
        bonusItemIds = new int[]{93, 52, 53, 160, 39, 135, 100, 55, 56, 58};
        weaponIds = new int[]{25, 26, 27};
        keyItemIds = new int[]{117, 57};
        armorIds = new int[]{40, 41, 42, 43, 44, 45, 46, 47, 48};
        potionIds = new int[]{70, 11, 56, 71, 38, 60};
        questItemIds = new int[]{128, 129};
        spellIds = new int[]{13, 14};
        ringIds = new int[]{6, 7};
        relicIds = new int[]{11, 61, 173};
        scrollIds = new int[]{163, 164, 12, 14};
        gemIds = new int[]{174, 175, 176, 177, 178, 179};
        statValues = new int[18];
        statBonuses = new int[20];
        // maxItemId is 147, yet gemIds, relicIds, scrollIds and bonusItemIds hold values from 160
        // to 179. Any range check against it rejects those ids.
        maxItemId = 147;
        equipment = new int[3];
        heroLevel = 1;
        companionLevel = 1;
        levelUpPending = false;
        skillUpPending = false;
        skillLevels = new byte[81];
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
        channelTable = (int[][]) Array.newInstance(int.class, channelTableSize);
        channelCounts = new int[]{15, 15, 15};
        bankIndex = -1;
        pendingFlag = false;
        pendingIndex = -1;
        rewardPending = false;
        shouldSkip = false;
        choicePending = false;
        choiceIds = new int[]{31, 1, 1, 35, 1, 1};
        choiceOffsets = new int[]{8, 14, 13, 14, 9, 9};
        directionFrames = new int[]{15, 13, 7, 9, 16};
        // walkFrames and reverseWalkFrames hold the same four values in opposite order. Change
        // both together to keep one the reverse of the other.
        walkFrames = new int[]{7, 9, 13, 15};
        reverseWalkFrames = new int[]{15, 13, 9, 7};
        // idleFrames and directionFrames both have five entries, one more than the walk tables.
        idleFrames = new int[]{11, 11, 11, 17, 17};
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
        loadSlot = -1;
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
        cheatTarget = -1;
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
        maxLives = 7;
        maxContinues = 7;
        maxRetries = 3;
        retrying = false;
        continueOffered = false;
        retryCount = 0;
        tutorialActive = false;
        tutorialDone = false;
        tutorialStep = 0;
        // logMessages, logTimers and logColors share the length 15. An index valid for one is
        // valid for all three only while the lengths stay equal.
        logMessages = new String[15];
        logTimers = new int[15];
        logColors = new int[15];
        splitOffsets = new int[2];
        splitSizes = new int[2];
        enemyStats = new int[]{20, 1, 30, 180, 0, 12, 2, 70, 510, 0, 20, 0, 56, 260, 0, 12, 2, 130, 540, 1, 20, 3, 170, 510, 1,
                22, 7, 30, 510, 1, 22, 1, 33, 300, 0, 15, 3, 180, 540, 1, 22, 2, 68, 660, 2};
        showEnemies = true;
        hasChoice = true;
        languageSupported = true;
        int[] pageTableSize = {20, 9};
        // Array.newInstance yields a zero-filled int[20][9].
        pageTable2 = (int[][]) Array.newInstance(int.class, pageTableSize);
        activePage = -1;
        engineCapacity = 32;
        // Both arrays have 32 slots, but engines takes the literal 32 while engineIds takes
        // engineCapacity. Changing engineCapacity alone resizes only engineIds.
        engines = new GameEngine[32];
        engineIds = new int[engineCapacity];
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
        checksumSeed = -86065491;
        // Each row holds exactly four shorts, and rows may repeat. Code walking this table must
        // not treat a repeated row as unique.
        resourceGroups = new short[][]{{23, 0, 0, -1}, {23, 2, 2, -1}, {23, 6, 6, -1}, {23, 19, 19, -1}, {23, 20, 20, -1},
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
        // Set before anything else, so static code reached from initEngine and drawAt below
        // already finds this object in instance.
        GameScreen.instance = this;
        GameScreen.lastKey = -1;
        // inTick stays true for the whole constructor.
        GameScreen.inTick = true;
        // A casting failure here throws ClassCastException before any key map is built. The caller
        // must pass an AppDescriptor and a SceneManager.
        GameScreen.appDescriptor = (AppDescriptor)appObject;
        GameScreen.listener = (SceneManager)managerObject;
        // cacheMap and keyMapAlt are assigned only after initEngine returns. On first construction
        // both are still null while it runs.
        this.initEngine();
        GameScreen.keyMapAlt = new Hashtable();
        // key codes mapped to game actions
        (GameScreen.cacheMap = new Hashtable()).put(new Integer(48), new Integer(6));
        // The keys 48 to 57, 35 and 42 are the character codes of '0' to '9', '#' and '*'.
        // Hashtable stores objects, so keys are boxed as Integer. A lookup must also pass an
        // Integer, which matches by value. Putting a key twice would replace its earlier action.
        GameScreen.cacheMap.put(new Integer(49), new Integer(7));
        GameScreen.cacheMap.put(new Integer(50), new Integer(1));
        GameScreen.cacheMap.put(new Integer(51), new Integer(9));
        GameScreen.cacheMap.put(new Integer(52), new Integer(3));
        GameScreen.cacheMap.put(new Integer(53), new Integer(5));
        GameScreen.cacheMap.put(new Integer(54), new Integer(4));
        GameScreen.cacheMap.put(new Integer(55), new Integer(13));
        GameScreen.cacheMap.put(new Integer(56), new Integer(2));
        GameScreen.cacheMap.put(new Integer(57), new Integer(15));
        GameScreen.cacheMap.put(new Integer(35), new Integer(17));
        GameScreen.cacheMap.put(new Integer(42), new Integer(16));
        GameScreen.cacheMap.put(new Integer(-6), new Integer(18));
        GameScreen.cacheMap.put(new Integer(-7), new Integer(19));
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
        this.drawAt(false, 19, 8);
        this.drawAt(false, 21, 10);
        this.drawAt(false, 22, 12);
        this.drawAt(false, 20, 14);
        this.drawAt(false, 23, 11);
        // These assignments run after the drawAt calls, so those calls still see the values the
        // fields held before, not these.
        GameScreen.screenId = 1;
        // -1 for both scene fields means no scene is active or queued yet.
        GameScreen.sceneId = -1;
        GameScreen.pendingScene = -1;
        GameScreen.paused = false;
        // needsSetup makes the first update run setup before any scene logic.
        GameScreen.needsSetup = true;
        GameScreen.frameCounter2 = 0;
        GameScreen.frameCounter = 0;
        // The HUD is fetched last, after every field above is set, so whatever getInstance reads
        // from this object is already initialised.
        GameScreen.hud = TouchMenu.getInstance(this);
    }
    
    /**
     * Requires actors to be allocated with every slot filled. A null array or a null entry throws
     * NullPointerException and stops the loop partway, leaving later actors unrefreshed.
     */
    private static void refreshActors() {
        // Walks actors.length, not actorCount, so every slot is refreshed, including any past the
        // count.
        for (int i = 0; i < GameScreen.actors.length; i++) {
            GameScreen.actors[i].refresh();
        }
    }
}
