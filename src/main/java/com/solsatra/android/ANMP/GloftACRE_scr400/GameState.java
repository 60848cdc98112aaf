/*
 * Holds the game's shared state as static fields of one final canvas class and sets their starting
 * values in two phases. The static initializer runs once when the class loads and fills constants,
 * lookup tables, zeroed buffers and counters. The constructor then runs per instance: it stores
 * itself in instance, keeps the descriptor and scene manager, calls loadAssets, builds two
 * key-code hashtables, records the start time, adds five entries through putCacheEntry, resets
 * some flags and creates the Hud last. setLayerValues writes into layerTable, which stays null
 * until something assigns it, so it must not run before that.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Random;

/**
 * Extends BaseCanvas and implements eight callback interfaces, so one object serves all of those
 * roles. It is final and cannot be subclassed. Apart from startMs, every field is static, so all
 * instances share it and a newer instance overwrites what an older one set.
 */
public final class GameState
        extends BaseCanvas
        implements Listener, Updatable, FrameHandler, Renderable, Input, Runnable, EffectHandler, CommandHandler {

    public static int currentStage;
    public static int currentState;
    public static int animTick;
    public static boolean gamePaused;
    static int selectedItem;
    public static int[] scoreTable;
    public static DrawSurface mainSurface;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int frameCounter;
    private static boolean[] keyStates;
    public static int cursorX;
    public static int cursorY;
    public static int touchX;
    public static int touchY;
    public static int touchState;
    public static boolean touchActive;
    static int menuIndex;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    static boolean levelLoaded;
    static int raceLap;
    static int racePosition;
    static boolean raceFinished;
    public static boolean showHud;
    static int menuScroll;
    static int loopState;
    public static boolean inputLocked;
    public static boolean demoMode;
    public static boolean gameOver;
    public static boolean resumePending;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyHeld;
    private static int lastKey;
    private static int keyRepeat;
    private static int keyTimer;
    private static int messageTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static boolean fading;
    private static boolean loadingDone;
    private static int loadingStep;
    static int trackIndex;
    static int carIndex;
    private static boolean spriteFlag;
    static int difficulty;
    private static int currentBackgroundAnim;
    private static boolean triggerFlag;
    private static int intAmth;
    private static long pauseTime;
    private static int elapsedTime;
    private static int bestTime;
    private static int lapTime;
    private static byte[] saveData;
    private static byte[] optionsData;
    private static short checksum;
    private static byte[] trackData;
    private static byte[] carData;
    private static byte[] aiData;
    private static short[] pathX;
    private static short[] pathY;
    private static int pathLength;
    private static int[] pathOffsets;
    private static short[] nodeX;
    private static short[] nodeY;
    private static byte[] nodeFlags;
    private static byte[] nodeTypes;
    private static boolean pathReady;
    private static int pathCursor;
    private static boolean reverseTrack;
    private static int checkpointCount;
    public static byte[] actorData;
    private static int actorCount;
    private static byte[][][] spriteFrameData;
    private static SpriteSheet[] spriteSheets;
    private static boolean textDirty;
    private static String currentLabel;
    private static boolean textWrapped;
    private static boolean textCentered;
    private static DrawSurface[] surfaces;
    private static int scrollX;
    private static int scrollY;
    private static int hudTimer;
    private static int hudBlink;
    private static int hudFlash;
    private static boolean hudVisible;
    private static boolean mapVisible;
    private static boolean timerVisible;
    private static int textLength;
    private static StringBuffer textBuffer;
    private static int textOffset;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int lineCount;
    private static String statusText;
    private static int statusX;
    private static int statusY;
    private static boolean statusShown;
    private static int[] statusColors;
    private static Hud hud;
    private static int hudMode;
    private static DrawSurface backSurface;
    private static boolean backBufferReady;
    private static int loadCursor;
    private static int loadTotal;
    private static int loadPercent;
    private static DrawSurface loadSurface;
    private static int spawnIndex;
    private static int spawnCount;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int[][] spawnPoints;
    private static int spawnMax;
    private static boolean spawning;
    private static int opponentCount;
    private static int opponentIndex;
    private static int opponentTimer;
    private static boolean opponentsReady;
    private static boolean opponentsActive;
    public static GameActor[] actors;
    private static String resourceName;
    private static int resourceOffset;
    private static int resourceLength;
    private static int[] chunkIndex;
    private static String resourceBase;
    private static InputStream resourceStream;
    private static int bufferPos;
    private static int bufferSize;
    private static int loadStage;
    private static boolean resourceMarkable;
    private static byte[][] resourceChunks;
    private static DataFile archive;
    private static int trackCount;
    private static int[] trackOffsets;
    private static SpriteSheet fontSheet;
    private static int fontColor;
    private static int fontHeight;
    private static SceneManager owner;
    private static boolean loaded;
    private static AppDescriptor appDescriptor;
    private static long lastUpdateMs;
    private static int frameTime;
    private static int frameDelta;
    /**
     * Points at the most recently constructed GameState, because the constructor assigns it before
     * doing anything else.
     */
    static GameState instance;
    private static int sleepTime;
    /**
     * Raw Hashtable mapping Integer key codes to Integer indices. Integer compares by value, so a
     * lookup with a freshly boxed code finds the stored entry.
     */
    private static Hashtable codeMapB;
    private static Hashtable cacheMap;
    static Random random;
    private static int[] sineTable;
    private static int[] cosineTable;
    private static int[] sqrtTable;
    private static InputStream currentStream;
    private static boolean streamOpen;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyState;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static boolean pointerDown;
    private static boolean pointerDragged;
    private static boolean pointerReleased;
    private static int pointerCount;
    private static int[] buttonX;
    private static int[] buttonY;
    private static int[] buttonWidth;
    private static int[] buttonHeight;
    private static int[] buttonAction;
    private static int[] buttonState;
    private static int[] buttonTimer;
    private static boolean[] buttonEnabled;
    private static boolean[] buttonPressed;
    public static GameImage screenImage = null;
    private static GameImage bufferImage = null;
    private static GameImage overlayImage = null;
    /**
     * Starts at 400 by 240. Only the static initializer and these declarations set them in the
     * code shown.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static int frameDelay = 66;
    private static int pendingState = -1;
    private static SpriteSheet loadingSheet = null;
    private static GameImage loadingImage = null;
    private static boolean firstFrame = true;
    private static int invalidPos = -9999;
    private static int lineHeight = 24;
    private static int tableSize = 256;
    /**
     * Blank static finals. Java requires the static block below to assign each exactly once, and
     * it does.
     */
    static final int TRIG_SCALE;
    static final int TRIG_QUARTER;
    static final int TRIG_HALF;
    static final int TRIG_THREE_QUARTER;
    static final int TRIG_FULL;
    private static int bufferLimit;
    private static int bufferUsed;
    private static boolean hasError;
    /**
     * A blank final assigned in the static block rather than at its declaration, so Java does not
     * treat it as a compile-time constant.
     */
    static final boolean DOUBLE_BUFFERED;
    private static boolean pauseGuard;
    static int dirtyFlags;
    static int[][] layerTable;
    private static SpriteSheet hudSheet;
    private static GameImage hudImage;
    static SpriteSheet tileSheet;
    private static int dirtyMask;
    private static int stepCount;
    private static int hudLeftId;
    private static int hudRightId;
    private static boolean forceRedraw;
    private static int hudCenterId;
    private static int[] tempTable;
    private static int[] scriptTable;
    private static int[] baseModeFlags;
    private static int[] codeTableB;
    /**
     * The final modifier fixes only the array reference. The seven entries can still be
     * overwritten through this public field.
     */
    public static final int[] layerRemapB;
    private static String[] layerKeysB;
    private static int[] codeTableC;
    private static int[] gridSizeTable;
    private static byte[] flagTable;
    private static byte[] menuPairs;
    private static int selectedTrack;
    static int selectedCar;
    private static int selectedMode;
    private static int selectedCup;
    private static int selectedOption;
    private static String[] menuStrings;
    private static String[] helpStrings;
    private static String[] creditStrings;
    private static int[] usedSlots;
    private static int[] actionTableA;
    private static int[] dataA;
    private static int[] dataB;
    private static int[] actionTableB;
    private static int[] dataC;
    private static int[] dataD;
    private static int[] actionTableC;
    private static int[] actionTableD;
    private static int[] actionTableE;
    private static int[] actionTableF;
    private static int[] statValues;
    private static int[] rankValues;
    private static int scriptIndex;
    public static int[] resultTimes;
    public static int playerCount;
    public static int playerLevel;
    public static boolean unlockAll;
    public static boolean cheatsEnabled;
    private static byte[] unlockData;
    public static int money;
    public static int points;
    public static int wins;
    public static int races;
    public static int crashes;
    public static int trophies;
    public static boolean saveDirty;
    public static byte[] recordData;
    static short[][][] frameTables;
    private static short[][][] moduleTables;
    static GameActor[] templateActors;
    private static short[][] collisionData;
    static int[][] objectTable;
    private static short[][] hitBoxes;
    private static int objectCount;
    private static DrawSurface[] layerSurfaces;
    private static int targetIndex;
    static int focusIndex;
    private static int hoverIndex;
    private static boolean layersReady;
    private static int[][] anchorPoints;
    private static int[] colorLevels;
    private static int effectId;
    private static boolean effectActive;
    private static int soundId;
    private static boolean soundPlaying;
    static boolean soundFlag;
    private static boolean musicLoaded;
    private static int[] effectBases;
    private static int[] effectLengths;
    private static int[] iconFrames;
    private static int[] leftFrames;
    private static int[] rightFrames;
    private static int[] markerFrames;
    private static boolean hintShown;
    public static boolean replayMode;
    public static boolean ghostMode;
    private static boolean musicOn;
    private static boolean sfxOn;
    private static boolean vibrateOn;
    private static boolean hintsOn;
    private static boolean autoAccel;
    static boolean mirrored;
    static int raceMode;
    static int nextRaceMode;
    static int countdown;
    static int countdownTimer;
    private static boolean showCountdown;
    private static int finishTimer;
    static boolean boostActive;
    static boolean nitroActive;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean brakePressed;
    private static boolean accelPressed;
    static boolean menuOpen;
    static int camX;
    static int camY;
    static int camTarget;
    static int camAngle;
    private static byte gearIndex;
    private static int speed;
    private static int maxSpeed;
    private static int acceleration;
    private static byte steerDirection;
    private static byte driftDirection;
    private static int driftTimer;
    private static int boostTimer;
    private static boolean drifting;
    private static boolean crashed;
    private static int speedLevels;
    private static int handlingLevels;
    private static int boostLevels;
    private static boolean upgradeDirty;
    public static boolean upgradeUnlocked;
    private static int upgradeIndex;
    private static boolean upgradeShown;
    public static boolean shopOpen;
    private static int shopIndex;
    private static String[] shopNames;
    private static int[] shopPrices;
    private static int[] shopLevels;
    private static int[] softKeyLabels;
    private static int[] softKeyActions;
    private static int[] opponentParams;
    private static boolean showMinimap;
    private static boolean showSpeed;
    private static boolean showPosition;
    private static int[][] opponentStates;
    private static int leaderIndex;
    private static int maxParticles;
    private static Particle[] particles;
    private static int[] particleTimers;
    private static boolean shaking;
    private static boolean flashing;
    private static int shakeTimer;
    private static int shakeAmplitude;
    private static int shakeOffset;
    private static boolean profiling;
    public static int profileMode;
    private static char[][] profileLabels;
    private static int profileLabelCount;
    public static boolean profileVisible;
    public static boolean memoryVisible;
    private static Particle lastParticle;
    public static boolean fpsVisible;
    private static int fpsCounter;
    private static int fpsValue;
    private static int fpsTimer;
    public static boolean serviceEnabled;
    public static int serviceState;
    public static String serviceText;
    public static boolean servicePending;
    public static String serviceMessage;
    public static int serviceResult;
    public static int serviceCode;
    private static short[][] collisionBoxes;
    private static byte[][] tileData;
    /**
     * The only instance field. Each GameState keeps its own start time, while lastUpdateMs is
     * shared.
     */
    private long startMs;

    static {
        // Every TRIG value is derived from this one scale, so changing 256 rescales all four of
        // the others at once.
        TRIG_SCALE = 256;
        // Multiplies before dividing so integer division does not truncate early: 256*90/360 is
        // 23040/360 = 64. Written as 90/360 first it would be 0. The same order gives HALF 128,
        // THREE_QUARTER 192 and FULL 256.
        TRIG_QUARTER = TRIG_SCALE * 90 / 360;
        TRIG_HALF = TRIG_SCALE * 180 / 360;
        TRIG_THREE_QUARTER = TRIG_SCALE * 270 / 360;
        TRIG_FULL = TRIG_SCALE * 360 / 360;
        bufferLimit = 804;
        bufferUsed = 0;
        hasError = false;
        DOUBLE_BUFFERED = true;
        pauseGuard = false;
        dirtyFlags = 0;
        layerTable = null;
        hudSheet = null;
        hudImage = null;
        tileSheet = null;
        dirtyMask = 0;
        stepCount = 0;
        hudLeftId = -1;
        hudRightId = -1;
        forceRedraw = false;
        hudCenterId = -1;
        tempTable = null;
        // Seventeen entries, fixed at class load.
        scriptTable = new int[]{
                0x23, 0x26, 0x25, 0x1E, 1, 0x1F, 32, 0, 0x21, 0x24, 0x28, 7, 0x29, 0, 39, 141, 0x22
        };
        // Thirty-three entries. codeTableC below holds the same sequence with four values inserted
        // after the second entry.
        baseModeFlags = new int[]{
                90, 0x37, 0x34, 0x30, 0x31, 0x32, 0, 2, 0x2E, 0x2A, 0, 0xCD, 6, 0x35, 0x8C, 0, 0xCE, 6, 0x8C, 0,
                0xCF, 6, 0x8C, 0, 0xD0, 6, 0x8C, 0, 8, 0x36, 0, 0x33, 0x2F
        };
        // An empty array, not null. Its length is 0, so a loop over it does nothing, but any index
        // access throws ArrayIndexOutOfBoundsException.
        codeTableB = new int[0];
        layerRemapB = new int[]{
                0x17, 0x16, 21, 20, 7, 41, 0
        };
        // Ten string keys running "/12" through "/20" and then "/22". "/21" is not among them.
        layerKeysB = new String[]{
                "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/22"
        };
        // Equals baseModeFlags with 0x17, 0x16, 21 and 20 inserted after 90, 0x37. Those four are
        // also the first four entries of layerRemapB. The result has 37 entries against
        // baseModeFlags' 33.
        codeTableC = new int[]{
                90, 0x37, 0x17, 0x16, 21, 20, 0x34, 0x30, 0x31, 0x32, 0, 2, 0x2E, 0x2A, 0, 0xCD, 6, 0x35,
                0x8C, 0, 0xCE, 6, 0x8C, 0, 0xCF, 6, 0x8C, 0, 0xD0, 6, 0x8C, 0, 8, 0x36, 0, 0x33, 0x2F
        };
        gridSizeTable = new int[]{
                0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 0
        };
        // Forty-four bytes, all zero except indices 25 and 26, which are 1.
        flagTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        menuPairs = new byte[]{37, 0, 37, 1, 37, 6, 27, 3, 37, 2, 73, 4, 37, 6, 74, 5, 27, 3, 37, 0, 37, 0};
        selectedTrack = -1;
        selectedCar = -1;
        selectedMode = -1;
        selectedCup = -1;
        selectedOption = -1;
        menuStrings = null;
        helpStrings = null;
        creditStrings = null;
        // Java zero-fills new int and byte arrays. usedSlots, statValues, rankValues, resultTimes,
        // unlockData and recordData therefore all start at zero with the lengths given here.
        usedSlots = new int[76];
        actionTableA = new int[]{
                93, 52, 53, 160, 39, 135, 100, 55, 56, 58
        };
        dataA = new int[]{
                25, 26, 27
        };
        dataB = new int[]{
                0x75, 57
        };
        actionTableB = new int[]{
                40, 41, 42, 43, 44, 45, 46, 47, 48
        };
        dataC = new int[]{
                70, 11, 56, 71, 38, 60
        };
        dataD = new int[]{
                128, 129
        };
        int[] spareIds = {13, 14};
        actionTableC = new int[]{
                6, 7
        };
        actionTableD = new int[]{
                11, 173, 61
        };
        actionTableE = new int[]{
                163, 164, 12, 14
        };
        actionTableF = new int[]{
                174, 175, 176, 177, 178, 179
        };
        statValues = new int[18];
        rankValues = new int[20];
        scriptIndex = 147;
        resultTimes = new int[3];
        playerCount = 1;
        playerLevel = 1;
        unlockAll = false;
        cheatsEnabled = false;
        unlockData = new byte[81];
        money = 0;
        points = 0;
        wins = 0;
        races = 0;
        crashes = 0;
        trophies = 0;
        saveDirty = false;
        recordData = new byte[264];
        frameTables = null;
        moduleTables = null;
        templateActors = null;
        collisionData = null;
        objectTable = null;
        hitBoxes = null;
        objectCount = 0;
        layerSurfaces = null;
        targetIndex = -1;
        focusIndex = -1;
        hoverIndex = -1;
        layersReady = false;
        int[] anchorDims = {6, 2};
        // Array.newInstance with dimensions {6, 2} builds a rectangular int[6][2] of zeros. It
        // returns Object, hence the cast.
        anchorPoints = (int[][]) Array.newInstance(int.class, anchorDims);
        colorLevels = new int[]{15, 15, 15};
        effectId = -1;
        effectActive = false;
        soundId = -1;
        soundPlaying = false;
        soundFlag = false;
        musicLoaded = false;
        // effectBases and effectLengths each hold six entries.
        effectBases = new int[]{31, 1, 1, 35, 1, 1};
        effectLengths = new int[]{8, 14, 13, 14, 9, 9};
        iconFrames = new int[]{15, 13, 7, 9, 16};
        // rightFrames holds leftFrames' four values in reverse order.
        leftFrames = new int[]{7, 9, 13, 15};
        rightFrames = new int[]{15, 13, 9, 7};
        markerFrames = new int[]{11, 11, 11, 17, 17};
        hintShown = false;
        replayMode = false;
        ghostMode = false;
        musicOn = true;
        sfxOn = true;
        vibrateOn = false;
        hintsOn = false;
        autoAccel = false;
        mirrored = false;
        raceMode = 0;
        nextRaceMode = -1;
        countdown = 0;
        countdownTimer = 0;
        showCountdown = true;
        finishTimer = 0;
        boostActive = false;
        nitroActive = false;
        leftPressed = false;
        rightPressed = false;
        brakePressed = false;
        accelPressed = false;
        menuOpen = false;
        camX = 0;
        camY = 0;
        camTarget = -1;
        camAngle = 0;
        gearIndex = 0;
        speed = 0;
        maxSpeed = 0;
        acceleration = 0;
        steerDirection = 0;
        driftDirection = 0;
        driftTimer = 0;
        boostTimer = 0;
        drifting = false;
        crashed = false;
        speedLevels = 7;
        handlingLevels = 7;
        boostLevels = 3;
        upgradeDirty = false;
        upgradeUnlocked = false;
        upgradeIndex = 0;
        upgradeShown = false;
        shopOpen = false;
        shopIndex = 0;
        // shopNames, shopPrices and shopLevels all have 15 slots. The names start null and the
        // other two start at zero.
        shopNames = new String[15];
        shopPrices = new int[15];
        shopLevels = new int[15];
        softKeyLabels = new int[2];
        softKeyActions = new int[2];
        // Forty-five values, fixed at class load.
        opponentParams = new int[]{20, 1, 30, 180, 0, 12, 2, 70, 510, 0, 20, 0, 56, 260, 0, 12, 2, 130, 540, 1, 20, 3,
                170, 510, 1, 22, 7, 30, 510, 1, 22, 1, 33, 300, 0, 15, 3, 180, 540, 1, 22, 2, 68, 660, 2};
        showMinimap = true;
        showSpeed = true;
        showPosition = true;
        int[] opponentDims = {20, 9};
        // Built the same way as anchorPoints: a zero-filled int[20][9].
        opponentStates = (int[][]) Array.newInstance(int.class, opponentDims);
        leaderIndex = -1;
        // particles is sized with the literal 32, while particleTimers uses maxParticles. Both
        // arrays are 32 long only while maxParticles stays 32, so changing one size means changing
        // the other to keep them the same length.
        maxParticles = 32;
        particles = new Particle[32];
        particleTimers = new int[maxParticles];
        shaking = false;
        flashing = false;
        shakeTimer = 0;
        shakeAmplitude = 4;
        shakeOffset = -8;
        profiling = false;
        profileMode = 0;
        // Thirteen short labels, each stored as a char array.
        profileLabels = new char[][]{"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(),
                "prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "HeroPnt".toCharArray(),
                "aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(),
                "tmp".toCharArray(), "tmp2".toCharArray()};
        // Taken from the array's length, so it is 13 and follows any label added to or removed
        // from the list above.
        profileLabelCount = profileLabels.length;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        profileVisible = false;
        memoryVisible = false;
        lastParticle = null;
        fpsVisible = false;
        fpsCounter = 0;
        fpsValue = 0;
        fpsTimer = 0;
        serviceEnabled = false;
        serviceState = 0;
        serviceText = null;
        servicePending = false;
        serviceMessage = null;
        serviceResult = 0;
        serviceCode = -86065491;
        collisionBoxes = new short[][]{
                {0x17, 0x0, 0x0, -1},
                {0x17, 0x2, 0x2, -1},
                {0x17, 0x6, 0x6, -1},
                {0x17, 0x13, 0x13, -1},
                {0x17, 0x14, 0x14, -1},
                {0x17, 0x15, 0x15, -1},
                {0x17, 0x1F, 0x1F, -1},
                {0x17, 0x28, 0x28, -1},
                {0x17, 0x31, 0x31, -1},
                {0x17, 0x26, 0x26, -1},
                {0x16, 0xC, 0xC, -1},
                {0x16, 0x8, 0x8, -1},
                {5, 194, 194, 0},
                {5, 193, 193, 0},
                {5, 155, 155, 0},
                {5, 111, 111, 0},
                {5, 131, 131, 0},
                {5, 135, 135, 0},
                {5, 126, 126, 0},
                {5, 130, 130, 0},
                {5, 169, 169, 0},
                {31, 46, 46, 0},
                {31, 5, 5, 0},
                {25, 1, 1, 0},
                {25, 2, 2, 0},
                {25, 6, 6, 0},
                {28, 38, 38, 0},
                {4, 54, 54, 0},
                {4, 56, 56, 0},
                {4, 27, 27, 0},
                {36, 0, -1, 0},
                {31, 5, 5, 1},
                {31, 6, 7, 1},
                {31, 32, 32, 1},
                {31, 0, 0, 1},
                {39, 45, 45, 1},
                {4, 9, 9, 1},
                {23, 27, 27, 1},
                {23, 28, 28, 1},
                {23, 50, 50, 1},
                {23, 23, 26, 4},
                {25, 1, 1, 1},
                {25, 2, 2, 1},
                {48, 1, 1, 2},
                {48, 2, 2, 2},
                {47, 0, 0, 2},
                {23, 3, 6, 2},
                {23, 48, 48, 2},
                {25, 2, 2, 2},
                {5, 0, 0, 3},
                {5, 29, 34, 3},
                {5, 196, 196, 3},
                {5, 131, 131, 3},
                {5, 109, 109, 3},
                {5, 125, 126, 3},
                {5, 157, 157, 3},
                {5, 155, 155, 3},
                {5, 195, 195, 3},
                {31, 39, 39, 3},
                {31, 12, 12, 3},
                {31, 31, 31, 3},
                {31, 32, 32, 3},
                {31, 17, 17, 3},
                {31, 25, 25, 3},
                {31, 19, 19, 3},
                {31, 24, 24, 3},
                {31, 26, 26, 3},
                {31, 5, 5, 3},
                {5, 110, 110, 3},
                {5, 130, 130, 3},
                {39, 45, 45, 3},
                {24, 30, 30, 3},
                {4, 49, 49, 3},
                {4, 7, 7, 3},
                {25, 0, 0, 3},
                {25, 2, 2, 3},
                {25, 3, 3, 3},
                {23, 27, 27, 3},
                {23, 28, 28, 3},
                {23, 50, 50, 3},
                {23, 37, 37, 3},
                {23, 36, 36, 3},
                {35, 25, 25, 3},
                {5, 108, 108, 4},
                {5, 112, 112, 4},
                {5, 131, 131, 4},
                {5, 126, 126, 4},
                {5, 0, 0, 4},
                {5, 140, 140, 4},
                {5, 196, 196, 4},
                {5, 155, 155, 4},
                {5, 111, 111, 4},
                {5, 203, 203, 4},
                {31, 46, 46, 4},
                {31, 28, 28, 4},
                {5, 130, 130, 4},
                {25, 1, 1, 4},
                {25, 2, 2, 4},
                {4, 9, 9, 4},
                {23, 23, 26, 4},
                {23, 28, 28, 4},
                {23, 50, 50, 4},
                {23, 27, 27, 4},
                {23, 27, 27, 5},
                {23, 28, 28, 5},
                {23, 23, 27, 5},
                {23, 32, 36, 5},
                {23, 42, 46, 5},
                {25, 2, 2, 5},
                {25, 0, 0, 5},
                {48, 1, 1, 6},
                {48, 2, 2, 6},
                {47, 0, 0, 6},
                {23, 3, 6, 6},
                {23, 48, 48, 6},
                {25, 2, 2, 6},
                {23, 27, 27, 7},
                {23, 28, 28, 7},
                {23, 50, 50, 7},
                {39, 45, 45, 7},
                {5, 155, 155, 7},
                {5, 111, 111, 7},
                {5, 131, 131, 7},
                {5, 152, 152, 7},
                {5, 0, 0, 7},
                {5, 191, 191, 7},
                {5, 173, 173, 7},
                {5, 184, 184, 7},
                {5, 151, 151, 7},
                {5, 206, 206, 7},
                {31, 10, 10, 7},
                {31, 11, 11, 7},
                {31, 21, 21, 7},
                {31, 32, 32, 7},
                {31, 5, 5, 7},
                {35, 24, 24, 7},
                {25, 0, 0, 7},
                {25, 2, 2, 7},
                {25, 7, 7, 7},
                {36, 4, 4, 7},
                {4, 0, 0, 7},
                {4, 15, 15, 7},
                {4, 17, 17, 7},
                {5, 131, 131, 8},
                {5, 0, 0, 8},
                {5, 126, 126, 8},
                {5, 140, 140, 8},
                {5, 29, 35, 8},
                {5, 110, 112, 8},
                {5, 130, 131, 8},
                {31, 16, 16, 8},
                {31, 17, 17, 8},
                {31, 46, 46, 8},
                {31, 14, 14, 8},
                {31, 15, 15, 8},
                {31, 19, 19, 8},
                {31, 24, 24, 8},
                {31, 0, 2, 8},
                {39, 45, 45, 8},
                {25, 2, 2, 8},
                {25, 8, 8, 8},
                {25, 9, 9, 8},
                {23, 27, 27, 8},
                {23, 28, 28, 8},
                {23, 50, 50, 8},
                {23, 37, 37, 8},
                {23, 36, 36, 8},
                {23, 23, 27, 8},
                {4, 6, 7, 8},
                {4, 0, 1, 8},
                {4, 9, 9, 8},
                {4, 27, 27, 8},
                {4, 53, 53, 8},
                {35, 25, 25, 8},
                {25, 8, 8, 8},
                {25, 9, 9, 8},
                {58, 0, -1, 8},
                {2, 22, 22, 8}
        };
        // An empty outer array with no rows. Any index into it throws until the field is given a
        // new array.
        tileData = new byte[0][];
    }

    /**
     * Both parameters are typed Object and cast below. Passing anything other than an
     * AppDescriptor and a SceneManager throws ClassCastException before the assets load.
     */
    GameState(Object descriptor, Object scene) {
        // Assigned first, so GameState.instance already refers to this object while loadAssets and
        // Hud.create run later in the constructor.
        instance = this;
        loopState = -1;
        loaded = true;
        appDescriptor = (AppDescriptor) descriptor;
        owner = (SceneManager) scene;

        // Runs before either key table is built, so the tables are still unset or left over from
        // an earlier instance during this call.
        loadAssets();

        // Recreated on every construction, which drops any entries an earlier instance stored.
        cacheMap = new Hashtable();

        // Numeric and soft key codes to internal key indices
        codeMapB = new Hashtable();
        // Keys 48 to 57 are the character codes of '0' to '9', and 35 and 42 are '#' and '*'. For
        // example, '2' (50) maps to 1, '8' (56) to 2, '4' (52) to 3, '6' (54) to 4 and '5' (53) to
        // 5.
        codeMapB.put(new Integer(48), new Integer(6));
        codeMapB.put(new Integer(49), new Integer(7));
        codeMapB.put(new Integer(50), new Integer(1));
        codeMapB.put(new Integer(51), new Integer(9));
        codeMapB.put(new Integer(52), new Integer(3));
        codeMapB.put(new Integer(53), new Integer(5));
        codeMapB.put(new Integer(54), new Integer(4));
        codeMapB.put(new Integer(0x37), new Integer(13));
        codeMapB.put(new Integer(56), new Integer(2));
        codeMapB.put(new Integer(57), new Integer(15));
        codeMapB.put(new Integer(35), new Integer(17));
        codeMapB.put(new Integer(42), new Integer(16));
        // The negative codes -6 and -7 take indices 18 and 19, past every digit's index.
        codeMapB.put(new Integer(-6), new Integer(18));
        codeMapB.put(new Integer(-7), new Integer(19));

        // Navigation key codes to internal key indices
        cacheMap.put(new Integer(-5), new Integer(5));
        cacheMap.put(new Integer(-1), new Integer(1));
        cacheMap.put(new Integer(-2), new Integer(2));
        cacheMap.put(new Integer(-3), new Integer(3));
        cacheMap.put(new Integer(-4), new Integer(4));

        // lastUpdateMs and startMs get the same reading, so time measured from either one starts
        // at zero.
        lastUpdateMs = System.currentTimeMillis();
        startMs = lastUpdateMs;

        // The second arguments 50, 52, 54, 56 and 53 are the digit codes mapped above. Each third
        // argument is that code minus 42, for example 50 - 42 = 8 and 53 - 42 = 11.
        putCacheEntry(false, 50, 8);
        putCacheEntry(false, 52, 10);
        putCacheEntry(false, 54, 12);
        putCacheEntry(false, 56, 14);
        putCacheEntry(false, 53, 11);
        // These are set only here, not in the static block. Before the first construction they
        // hold Java's default 0.
        currentState = 1;
        currentStage = -1;

        // Like currentState above, these are reset on every construction. Values set only in the
        // static block keep whatever a previous instance left in them.
        currentBackgroundAnim = -1;
        spriteFlag = false;
        triggerFlag = true;
        animTick = 0;
        intAmth = 0;
        // Created last, after every field above has been set, and handed this object.
        hud = Hud.create(this);
    }

    /**
     * Writes value into columns 1, 3 and 4 of row 13 and leaves the other columns as they are. For
     * example, with 7 row 13 becomes {x, 7, y, 7, 7, ...}. layerTable is null after the static
     * block, so this throws NullPointerException until the table is assigned. Row 13 must also
     * have at least five entries.
     */
    static final void setLayerValues(int value) {
        layerTable[13][1] = value;
        layerTable[13][3] = value;
        layerTable[13][4] = value;
    }
}
