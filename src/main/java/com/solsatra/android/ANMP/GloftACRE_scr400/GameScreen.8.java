/*
 * Runs level setup and teardown as a script of numbered steps. On each call, runState reads the
 * step code at position bestScore of activeTable and does that one step: opening a resource pack,
 * building sprites, loading strings, palettes or map data, or releasing them. It then moves
 * bestScore on, unless a queued request is still pending. The steps share many static fields, so a
 * later step relies on earlier ones having filled sprites, initScript, tileLayerBits and similar
 * tables. advanceLevel swaps in the next script, while advanceText, getString and
 * completionPercent serve the running level from the loaded text and objective data.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import java.io.ByteArrayInputStream;

// This file holds one part of the GameScreen class: its level loading state machine, resource release,
// text paging and string lookups.
public final class GameScreen extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
    /**
     * Set by step 35 from the app descriptor; step 54 uses it to choose between two sets of
     * palette resources.
     */
    public static boolean hasBlood;
    static int stageCounter;
    /**
     * The step script being run; each entry is a step code that runState executes, and bestScore
     * is the index into it.
     */
    public static int[] activeTable;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int levelScore;
    public static int progressCount;
    public static int bankId;
    /**
     * Written by step 36 and by advanceLevel to pick the state that follows the current script.
     */
    public static int nextState;
    /**
     * Index in activeTable of the step runState executes; it goes up by one each time a step
     * completes without a pending request.
     */
    public static int bestScore;
    public static int timeLeft;
    public static boolean levelCleared;
    /**
     * Becomes true once bestScore reaches itemCount; after that runState no longer advances
     * bestScore.
     */
    private static boolean finished;
    private static int itemCount;
    /**
     * Counts runState calls made while a request queue is still pending, and is reset to 0 when a
     * step completes.
     */
    private static int idleTicks;
    /**
     * Number of requests counted when step 140 or 141 starts its queue.
     */
    private static int requestTotal;
    private static byte[] saveBuffer2;
    private static byte[] initScript;
    private static byte[] slotStates;
    private static byte[] slotTimers;
    private static short[] actorFlags;
    private static short[] animIndexTable;
    private static byte[] flagsByte;
    /**
     * True while step 140 or 141 still has queued work, which keeps runState on the same step.
     */
    private static boolean requestsPending;
    public static byte[] levelBuffer;
    private static byte[][][] animationData;
    private static ImageBuilder[] audioClips;
    private static Cursor[] cursorSprites;
    private static int[] objectiveData;
    private static Cursor hudSprite;
    private static int textLineIndex;
    private static int mapTilesWide;
    private static int mapTilesHigh;
    private static int[][] chunkOffsets;
    private static int selectedIndex;
    private static int dataVersion;
    private static boolean audioReset;
    public static Sprite[] sprites;
    private static AppDescriptor appDescriptor;
    static GameScreen instance;
    static int screenWidth = 400;
    static int screenHeight = 240;
    /**
     * Number of entries that clearSlots resets in slotStates and slotTimers.
     */
    private static int slotCount = 24;
    private static boolean initialized2;
    static int[][] configTable;
    private static ImageBuilder randomResourceBuffer;
    private static FrameBuffer frontBuffer;
    private static int[] tempValues;
    public static final int[] endingScript;
    private static String[] objectNames;
    private static int[] nextLevelScript;
    private static int[] levelTypes;
    private static byte[] tileLayerBits;
    private static byte[] tileLayerIds;
    /**
     * Identifies the tile sprite kept in sprites as (palette bits << 8) + sprite index, or -1
     * after releaseCaches; step 53 rebuilds the sprite only when this key differs.
     */
    private static int cachedKey;
    static int currentSprite;
    private static int auxSprite1;
    private static int auxSprite2;
    private static int auxSprite3;
    private static String[] baseStrings;
    private static String[] extraStrings;
    private static String[] levelStrings;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    static Sprite[] spriteSheets;
    private static Cursor[] actorSprites;
    private static boolean busy;
    static int chapterIndex;
    static int missionIndex;
    static int depthValue;
    private static boolean paused3;
    public static boolean paused;
    private static String[] textLines;
    private static int[] textStyles;
    /**
     * One-element holders: textPageStart[0] is the first wrapped line of the shown page, and
     * textScroll[0] is the scroll position advanceText compares against the page duration.
     */
    private static int[] textPageStart;
    private static int[] textScroll;
    private static int[][] triggerSlots;
    private static int activeTrigger;
    private static Data[] actors;
    private static Data currentActor;
    private static int hudX;
    private static int hudX2;
    private static int hudOffset;

    /**
     * Sets busy and executes exactly one step of activeTable. Any exception thrown by a step
     * clears requestsPending, so the failing step counts as done and the script moves past it.
     */
    private static void runState() {
        busy = true;
        try {
            // Step codes without a case fall to default and do nothing, yet they still advance
            // bestScore below.
            switch (activeTable[bestScore]) {
                case 0 -> releaseResources();
                case 1 -> openResource("/2");
                case 2 -> openResource(objectNames[bankId]);
                case 6 -> {
                    openResource("/8");
                    // The font sprite is built only when absent, so an instance left from an
                    // earlier pass is reused.
                    if (sprites[40] == null) {
                        sprites[40] = createSimpleSprite(40, 1, true, false);
                    }
                }
                case 7 -> openResource("/9");
                case 8 -> openResource("/21");
                // State 20: Cleanup and dispose level resources
                case 20 -> {
                    paused = false;
                    paused3 = false;
                    clearTileFlags();
                    processSpriteQueue();

                    // initialized2 guards the loop, which reads into configTable; the flag is
                    // cleared so that a second pass skips this block.
                    if (initialized2) {
                        randomResourceBuffer = null;
                        frontBuffer = null;
                        for (int i = 0; i < 16; i++) {
                            configTable[i] = null;
                        }
                        configTable = null;
                        initialized2 = false;
                    }
                }
                // State 21: Cleanup sprite resources
                case 21 -> {
                    Cursor.release(0);
                    Cursor.release(1);
                    releaseSpriteSheets();
                    saveBuffer2 = null;
                }
                // State 22: Cleanup level data structures
                case 22 -> {
                    // Every actor reference and pool entry is dropped so those objects can be
                    // collected before the next level loads.
                    Data.clearAll();
                    Data.activeActor = null;
                    Data.lastActor = null;
                    Data.targetActor = null;

                    for (int i = 0; i < Data.primaryPool.length; i++) {
                        Data.primaryPool[i] = null;
                    }
                    for (int i = 0; i < Data.secondaryPool.length; i++) {
                        Data.secondaryPool[i] = null;
                    }
                    for (int i = 0; i < Data.extraPool.length; i++) {
                        Data.extraPool[i] = null;
                    }

                    animationData = null;
                    animIndexTable = null;
                    actorFlags = null;
                    chunkOffsets = null;

                    for (int i = 0; i < actors.length; i++) {
                        actors[i] = null;
                    }
                }
                // State 23: Cleanup frame cache and sprite data
                case 23 -> releaseCaches();
                case 30 -> // Load localized strings
                {
                    // The language suffix comes from dataVersion; the menu strings and the guild
                    // strings are both loaded with it, under the ids 0 and 10.
                    final String langCode = languageSuffix(dataVersion);
                    loadMenuStrings(langCode, 0);
                    loadGuildStrings(langCode, 10);
                }
                // State 31: Create the text sprite
                case 31 -> sprites[77] = createSprite(0, 127, 0, 0, true, false, false, false, true);
                case 32 -> {
                    // Resource 1 of the open pack is deserialised into a short array that becomes
                    // the character map of sprites[77], so step 31 must have created that sprite.
                    final short[] dialogData = (short[]) readObjectResource(1);
                    sprites[77].setCharMap(dialogData);
                }
                case 33 -> {
                    releaseResources();
                }
                case 34 -> {
                    openResource("/6");
                    // Resource 1 of pack /6 becomes the second entry of audioClips; the pack is
                    // released before Display2 is initialised with the main resource.
                    final byte[] imgData = loadBytes(1);

                    audioClips[1] = ImageBuilder.createImage(imgData, 0, imgData.length);
                    releaseResources();

                    Display2.init(Resources.mainResource, instance, screenWidth, screenHeight);
                }
                // State 35: Read the blood setting from the app descriptor
                case 35 -> {
                    String hasBloodFlag = appDescriptor.getProperty("HAS-BLOOD");
                    if (hasBloodFlag != null) {
                        // hasBlood becomes true only when the property is exactly "0"; any other
                        // value, or a missing property, leaves it false.
                        hasBlood = hasBloodFlag.compareTo("0") == 0;
                    } else {
                        hasBlood = false;
                    }
                }
                // State 36: Route to next state based on audioReset flag
                // If audioReset == true, transitions to state 11; otherwise to state 3
                case 36 -> {
                    if (audioReset) {
                        nextState = 11;
                    } else {
                        nextState = 5;
                        nextState = 3;
                    }
                }
                case 37 -> {
                    loadScene("/1", 1, 0);
                    Data.loadTemplates();
                    Data.initTemplates();
                }
                case 38 -> {
                    loadCommonData();
                    loadGuildTable();
                    loadScoreTable();
                }
                case 39 -> {
                    loadDataTable("/0");
                    // spriteCount both sizes the Cursor allocation and bounds the markLoaded loop,
                    // so the two stay in step when it changes.
                    int spriteCount = 47;
                    Cursor.allocate(spriteCount);
                    Cursor.setPoolSize(100);
                    for (int i = 0; i < spriteCount; i++) {
                        markLoaded(i, 0);
                    }
                }
                // State 40: Load sprite frames
                case 40 -> {
                    // Sets 0 to 26 are all loaded with the same true flag, in the order written: 4
                    // before 3, and 23 and 24 between 12 and 13.
                    loadFrames(0, true);
                    loadFrames(1, true);
                    loadFrames(2, true);
                    loadFrames(4, true);
                    loadFrames(3, true);
                    loadFrames(5, true);
                    loadFrames(6, true);
                    loadFrames(7, true);
                    loadFrames(8, true);
                    loadFrames(9, true);
                    loadFrames(10, true);
                    loadFrames(11, true);
                    loadFrames(12, true);
                    loadFrames(23, true);
                    loadFrames(24, true);
                    loadFrames(13, true);
                    loadFrames(14, true);
                    loadFrames(15, true);
                    loadFrames(16, true);
                    loadFrames(17, true);
                    loadFrames(18, true);
                    loadFrames(19, true);
                    loadFrames(20, true);
                    loadFrames(21, true);
                    loadFrames(22, true);
                    loadFrames(25, true);
                    loadFrames(26, true);
                }
                case 41 -> loadSpriteCache();

                // State 42: Parse level data and load the level's strings
                case 42 -> {
                    // bankId selects the level, and its strings are loaded from bank mode + 1; for
                    // example, bankId 3 loads string bank 4.
                    final int mode = bankId;
                    final byte[] dataBuffer = loadBytes(1);
                    final byte[] levelData = loadBytes(0);

                    // Kept for step 47, which passes it to parseHeaderSizes once the system actors
                    // exist.
                    initScript = dataBuffer;

                    buildUsedSlots();
                    parseSpriteData(levelData);

                    final String langCodeLevel = languageSuffix(dataVersion);
                    loadStrings(langCodeLevel, mode + 1);
                }
                case 46 -> {
                    loadLevelGraphics();
                }
                case 47 -> {
                    // All three system actors, and actor 520 when it spawns, share these spawn
                    // parameters.
                    final int[] spawnParams = {-10, 0, 0, -1, 768, 0};

                    Data.spawn(503, spawnParams);
                    Data.spawn(501, spawnParams);
                    Data.spawn(500, spawnParams);

                    // Actor 520 is only spawned for level type 2
                    if (levelTypes[bankId] == 2) {
                        Data.specialActor = Data.spawn(520, spawnParams);
                        Data.specialMode = true;
                    } else {
                        Data.specialMode = false;
                    }

                    parseHeaderSizes(initScript);
                }

                case 49 -> openResource("/11");
                case 50 -> {
                    // tileLayerBits and tileLayerIds hold two entries per level, the even one for
                    // the main layer used in step 53 and the odd one for this layer. For example,
                    // bankId 3 reads index 7, and a mode of 2 passes 1 << 2 = 4 to
                    // createSimpleSprite and 2 as the palette bits.
                    byte mode = tileLayerBits[(bankId << 1) + 1];
                    sprites[81] = createSimpleSprite(tileLayerIds[(bankId << 1) + 1], 1 << mode, true, true);
                    sprites[81].setPaletteBits(mode);

                }
                case 51 -> {
                    openResource("/8");

                    if (sprites[53] == null) {
                        sprites[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
                    }
                    if (sprites[23] == null) {
                        sprites[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
                    }

                    // sprites[20] is rebuilt for each data version: version 0 uses sheet 20,
                    // versions 1 to 5 use sheets 18, 12, 9, 10 and 11, and any other version
                    // leaves it null.
                    sprites[20] = null;
                    switch (dataVersion) {
                        case 0 -> sprites[20] = createSprite(20, 1, 0, 0, true, false, false, false, true);
                        case 1 -> sprites[20] = createSprite(18, 1, 0, 0, true, false, false, false, true);
                        case 2 -> sprites[20] = createSprite(12, 1, 0, 0, true, false, false, false, true);
                        case 3 -> sprites[20] = createSprite(9, 1, 0, 0, true, false, false, false, true);
                        case 4 -> sprites[20] = createSprite(10, 1, 0, 0, true, false, false, false, true);
                        case 5 -> sprites[20] = createSprite(11, 1, 0, 0, true, false, false, false, true);
                        default -> {
                        }
                    }
                    releaseResources();
                    // Initialize HUD sprite and its layout
                    hudSprite = new Cursor(sprites[23], 0, 0);

                    hudSprite.setAnimation(20, -1);

                    // The HUD layout reads frame rectangles from sprites[23], so it depends on the
                    // creation above. hudX is element 0 of frame 49. hudX2 is element 2 of the
                    // last frame of animation 32 plus 3. hudOffset is the midpoint of elements 1
                    // and 3 minus 5; for example, 10 and 30 give (40 >> 1) - 5 = 15.
                    sprites[23].getFrameRect(Data.rect, 49, 0, 0, 0, 0);
                    hudX = Data.rect[0];
                    int lastFrame = sprites[23].getFrameCount(32) - 1;
                    sprites[23].getAnimFrameRect(Data.rect, 32, lastFrame, 0, 0, 0);
                    hudX2 = Data.rect[2] + 3;
                    hudOffset = ((Data.rect[1] + Data.rect[3]) >> 1) - 5;
                }
                case 52 -> {
                    if (!initialized2) {
                        resetState();

                        Sprite.setup(Sprite.sharedTable);
                    }
                }
                // State 53: Load the level's tile sprite unless it is already cached
                case 53 -> {
                    // Level type 2 gets no tile sprite from this step.
                    if (levelTypes[bankId] != 2) {
                        final int levelIndex = bankId;
                        final byte all = tileLayerBits[levelIndex << 1];
                        currentSprite = tileLayerIds[levelIndex << 1];

                        // The sprite is reused only when both its index and its palette bits
                        // match; for example, index 30 with bits 2 needs a key of 2 * 256 + 30 =
                        // 542.
                        boolean cache = cachedKey != -1 &&
                                sprites[currentSprite] != null &&
                                cachedKey == currentSprite + (all << 8);

                        if (!cache) {
                            sprites[currentSprite] = createSimpleSprite(currentSprite, 1 << all, true, true);
                            sprites[currentSprite].setPaletteBits(all);
                            cachedKey = (all << 8) + currentSprite;
                        }

                        int[] rect = new int[4];
                        sprites[currentSprite].getFrameRect(rect, 0, 0, 0, 0, 0);

                    }
                }
                // State 54: Set palettes depending on the blood setting
                case 54 -> {
                    if (sprites[8] != null) {
                        // Palettes of sprites[8] come from resources 8, 9 and 10 when hasBlood is
                        // set, and from 5, 6 and 7 otherwise; palette 3 is loaded from resource 11
                        // in both cases.
                        byte[] data = hasBlood ? loadBytes(8) : loadBytes(5);
                        sprites[8].setPaletteData(0, data);

                        // Only levels 0, 1, 4 and 9 replace palettes 1 and 2 of sprites[8].
                        if (bankId == 0 || bankId == 1 || bankId == 4 || bankId == 9) {
                            byte[] data2;
                            data2 = hasBlood ? loadBytes(9) : loadBytes(6);
                            sprites[8].setPaletteData(1, data2);
                            data2 = hasBlood ? loadBytes(10) : loadBytes(7);
                            sprites[8].setPaletteData(2, data2);
                        }
                        data = loadBytes(11);

                        sprites[8].setPaletteData(3, data);
                    }
                    // sprites[0] takes palette 0 from resource 0, then palettes 1 and 2 from
                    // resources 3 and 4 with blood, or from 1 and 2 without it.
                    byte[] data = loadBytes(0);
                    sprites[0].setPaletteData(0, data);
                    if (hasBlood) {
                        data = loadBytes(3);
                        sprites[0].setPaletteData(1, data);
                        data = loadBytes(4);
                        sprites[0].setPaletteData(2, data);
                    } else {
                        data = loadBytes(1);
                        sprites[0].setPaletteData(1, data);
                        data = loadBytes(2);
                        sprites[0].setPaletteData(2, data);
                    }
                }
                case 55 -> {
                    // Variant 0 is skipped, so variants 1 to 6 are prepared; remapColor is then
                    // called with 5 and each index from 2 to 11.
                    for (int state = 0; state < 7; state++) {
                        if (state != 0) {
                            sprites[77].prepareVariant(state);
                        }
                    }
                    for (int i = 2; i <= 11; ++i) {
                        sprites[77].remapColor(5, i, -1);
                    }
                }
                case 56 -> {
                    // Step 56 applies the variants 1 to 6 that step 55 prepared, with variant 0
                    // again skipped.
                    for (int state = 0; state < 7; state++) {
                        if (state != 0) {
                            sprites[77].applyVariant(state, 0, -1, -1);
                        }
                    }
                }
                // State 90: Release level sprites except the shared sheets
                case 90 -> {
                    // Level 9 keeps every sheet. Otherwise, of the first twelve sheets only 1, 6,
                    // 7 and 10 are kept, and sheet 1 is reset to animation 0.
                    if (bankId != 9) {
                        actorSprites = null;
                        cursorSprites = null;
                        for (int i = 0; i < 12; i++) {
                            if (i != 1 && i != 10 && i != 6 && i != 7) {
                                spriteSheets[i] = null;
                            }
                        }
                        spriteSheets[1].setAnimation(0, -1);
                    }
                }
                // State 140: Process pending sprite load requests
                case 140 -> {
                    // The first call of this step counts the sprites flagged in bit 0 across 83
                    // entries of flagsByte; later calls only continue the queue.
                    if (!requestsPending) {
                        requestsPending = true;
                        int sprQueue = 0;
                        for (int i = 0; i < 83; i++) {
                            if ((flagsByte[i] & 1) != 0) {
                                sprQueue++;
                            }
                        }
                        requestTotal = sprQueue;
                        new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    // While findNextValid returns true, runState stays on this step and counts
                    // idle ticks.
                    requestsPending = findNextValid();
                }
                // State 141: Process pending sound load requests
                case 141 -> {
                    if (!requestsPending) {
                        requestsPending = true;
                        // As with the sprite queue, the sound request count is taken only on the
                        // first call of the step.
                        requestTotal = countUnlocked();

                        new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SOUND REQUESTS");
                    }
                    requestsPending = processSoundQueue();
                }
                case 205 -> drawSlotRow(0);
                case 206 -> drawSlotRow(1);
                case 207 -> drawSlotRow(2);
                case 208 -> drawSlotRow(3);
                default -> {
                }
            }

        } catch (Exception ignored) {
            // A step that throws is treated as finished, so the script moves on instead of running
            // it again.
            requestsPending = false;
        }

        // bestScore moves on only when no request is pending, and reaching itemCount ends the
        // script. For example, with itemCount 5, the fifth completed step sets bestScore to 5 and
        // finished to true.
        if (!finished) {
            if (requestsPending) {
                idleTicks++;
            } else {
                bestScore++;
                idleTicks = 0;
                if (bestScore >= itemCount) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Writes default values into one row of configTable and leaves rows without a case untouched.
     * The row arrays must already be long enough; row 11, for instance, needs 15 entries.
     */
    private static void initConfig(int index) {
        switch (index) {
            case 0 -> configTable[0][4] = 250;
            case 1 -> configTable[1][3] = 250;
            case 5 -> configTable[5][0] = 255;
            case 6 -> configTable[6][0] = 255;
            case 9 -> {
                configTable[9][1] = -1;
                configTable[9][0] = -1;
                configTable[9][2] = 0;
            }
            case 10 -> {
                configTable[10][1] = 0;
                configTable[10][2] = 40;
                configTable[10][3] = 16777215;
                configTable[10][4] = 0;
                configTable[10][5] = 8;
                configTable[10][0] = -1;
            }
            case 11 -> {
                configTable[11][0] = 172;
                configTable[11][1] = 104;
                configTable[11][2] = 2;
                configTable[11][3] = 0;
                configTable[11][4] = 0;
                configTable[11][5] = 0;
                configTable[11][6] = 256;
                configTable[11][7] = 512;
                configTable[11][8] = 4;
                configTable[11][9] = 4;
                configTable[11][10] = 16;
                configTable[11][11] = 112;
                configTable[11][12] = 64;
                configTable[11][13] = 72;
                configTable[11][14] = 3;
            }
            case 12 -> {
                configTable[12][1] = 255;
                configTable[12][0] = -1;
            }
            case 13 -> {
                configTable[13][1] = 100;
                configTable[13][2] = -1;
                configTable[13][0] = -1;
                configTable[13][3] = 100;
                configTable[13][4] = 100;
            }
            case 14 -> configTable[14][0] = -16777216;
            default -> {
            }
        }
    }

    /**
     * Clears the level tile sprite and up to three auxiliary sprites, then sets cachedKey to -1 so
     * step 53 rebuilds the tile sprite. Auxiliary indices are cleared only when above 0, while
     * currentSprite is cleared from 0 upward.
     */
    private static void releaseCaches() {
        if (currentSprite >= 0) {
            sprites[currentSprite] = null;
        }
        if (auxSprite1 > 0) {
            sprites[auxSprite1] = null;
            auxSprite1 = -1;
        }
        if (auxSprite2 > 0) {
            sprites[auxSprite2] = null;
            auxSprite2 = -1;
        }
        if (auxSprite3 > 0) {
            sprites[auxSprite3] = null;
            auxSprite3 = -1;
        }
        cachedKey = -1;
        System.gc();
    }

    /**
     * Drops the two tile layer sprites at 81 and 82, the first of which step 50 builds, and
     * requests a garbage collection.
     */
    private static void releaseSpriteSheets() {
        sprites[81] = null;
        sprites[82] = null;
        System.gc();
    }

    /**
     * Calls updateSlot for each index findNextFlaggedIndex yields, starting from 0 and passing the
     * last index back in, until it returns -1.
     */
    private static void processSpriteQueue() {
        for (int index = findNextFlaggedIndex(0); index != -1; index = findNextFlaggedIndex(index)) {
            updateSlot(index);
        }
    }

    // Loads queued items until one fails or none is left; true while items remain
    private static boolean processSoundQueue() {
        int index = findNextItemIndex(0);
        boolean done = index == -1;
        while (!done) {
            // A false result from checkResource ends the loop, but the index has already moved to
            // the next item, so the result tells whether work remains. For example, with items at
            // 2 and 5 and a failing check on 2, the index becomes 5 and the method returns true.
            boolean failed = !checkResource(index);
            index++;
            index = findNextItemIndex(index);
            done = failed || index == -1;
        }
        return index >= 0;
    }

    // Pages through the current text line, a few wrapped lines at a time
    private static void advanceText() {
        Sprite font = sprites[77];
        String line = textLines[textLineIndex];
        int style = textStyles[textLineIndex];
        int width;
        int linesPerPage;
        // Style 6 uses a 330 wide box with 8 lines per page; every other style uses 300 and 3
        // lines.
        if (style == 6) {
            width = 330;
            linesPerPage = 8;
        } else if (style >= 4) {
            linesPerPage = 3;
            width = 300;
        } else {
            linesPerPage = 3;
            width = 300;
        }
        // Element 0 holds the line count, followed by three shorts per wrapped line. Element 3k +
        // 1 is read as the running end of line k, so a page duration is the difference of two such
        // ends.
        short[] wrap = font.wrapText(line, width, false);
        short lineCount = wrap[0];
        int duration;
        // Example with 7 lines and 3 per page: from page start 3, since 7 > 6, duration is
        // wrap[16] - wrap[7]. From page start 6, the last branch applies because 7 % 3 is 1,
        // giving wrap[19] - wrap[16].
        if (lineCount > textPageStart[0] + linesPerPage) {
            duration = wrap[(textPageStart[0] + linesPerPage - 1) * 3 + 1] - (textPageStart[0] < linesPerPage ? (short) 0 : wrap[(textPageStart[0] - 1) * 3 + 1]);
        } else if (lineCount <= linesPerPage) {
            duration = wrap[(lineCount - 1) * 3 + 1];
        } else {
            duration = wrap[(lineCount - 1) * 3 + 1] - (lineCount % linesPerPage == 0 ? wrap[(lineCount - linesPerPage - 1) * 3 + 1] : wrap[(lineCount / linesPerPage * linesPerPage - 1) * 3 + 1]);
        }
        // Each page takes two calls: the first sets textScroll to the full page duration, and the
        // next turns the page or, on the last page, moves to the next text line.
        if (textPageStart[0] < lineCount - linesPerPage) {
            if (textScroll[0] >= duration) {
                textPageStart[0] = textPageStart[0] + linesPerPage;
                textScroll[0] = 0;
            } else {
                textScroll[0] = duration;
            }
        } else if (textScroll[0] >= duration) {
            textLineIndex++;
            textPageStart[0] = 0;
            textScroll[0] = 0;
        } else {
            textScroll[0] = duration;
        }
    }

    /**
     * Level 8 is the last: it switches to the ending script with nextState 37 or 6, depending on
     * Display2.isActive. Any other level loads the next-level script, sets nextState 27 and
     * increments bankId. Both paths drop levelBuffer and call requestAction(4).
     */
    private static void advanceLevel() {
        if (bankId == 8) {
            activeTable = endingScript;
            if (Display2.isActive()) {
                nextState = 37;
            } else {
                nextState = 6;
            }
            levelBuffer = null;
            requestAction(4);
        } else {
            activeTable = nextLevelScript;
            nextState = 27;
            bankId++;
            levelBuffer = null;
            requestAction(4);
        }
    }

    private static void loadLevelGraphics() {
        // Levels 2 and 6 pass the integer 0 where the other levels pass false as the sixth
        // argument to initLayer.
        Cursor.setView(screenWidth, screenHeight, 20, 20);
        if (bankId != 2 && bankId != 6) {
            Cursor.initLayer(0, loadBytes(4), loadBytes(2), null, sprites[81], false, 16, 0, 0);
        } else {
            Cursor.initLayer(0, loadBytes(4), loadBytes(2), null, sprites[81], 0, 16, 0, 0);
        }
        byte[] mapSize = loadBytes(7);
        // Resource 7 holds the width and then the height in tiles, as shorts at byte offsets 0 and
        // 2, and tiles are 20 pixels wide. For example, 50 x 12 tiles gives a 1000 x 240 pixel
        // map.
        mapTilesWide = readShortAt(mapSize, 0);
        mapTilesHigh = readShortAt(mapSize, 2);
        mapPixelWidth = mapTilesWide * 20;
        mapPixelHeight = mapTilesHigh * 20;
        saveBuffer2 = loadBytes(5);
        // Every byte equal to -1 (0xFF) in this buffer is replaced with 0.
        for (int i = 0; i < saveBuffer2.length; i++) {
            if (saveBuffer2[i] == -1) {
                saveBuffer2[i] = 0;
            }
        }
    }

    // Completion in percent, capped at 100
    private static int completionPercent() {
        int total = 0;
        // objectiveData is read in groups of four; a group counts only when its first value is
        // positive, and it adds getLevelBounds(third value)[0] + 1.
        for (int i = 0; i < objectiveData.length; i += 4) {
            if (objectiveData[i] > 0) {
                total += getLevelBounds(objectiveData[i + 2])[0] + 1;
            }
        }
        // The divisor is five times the mission's first target plus its fourth target. For
        // example, targets 4 and 10 give 30, so a total of 18 yields 60 percent.
        int percent = total * 100 / (CommandListener.levelTargets[chapterIndex][missionIndex << 2] * 5 + CommandListener.levelTargets[chapterIndex][(missionIndex << 2) + 3]);
        return percent > 100 ? 100 : percent;
    }

    /**
     * Does nothing until both arrays exist, then zeroes the first slotCount entries of each.
     */
    public static void clearSlots() {
        if (slotStates != null && slotTimers != null) {
            for (int i = 0; i < slotCount; i++) {
                slotStates[i] = 0;
                slotTimers[i] = 0;
            }
        }
    }

    /**
     * Resets the per-level progress, actor flags, chunk offsets and trigger slots before a level
     * starts.
     */
    private static void resetLevelState() {
        levelCleared = false;
        selectedIndex = -1;
        progressCount = 0;
        if (actorFlags != null) {
            for (int i = 0; i < actorFlags.length; i++) {
                actorFlags[i] = -1;
            }
        }
        if (animIndexTable != null) {
            for (int i = 0; i < animIndexTable.length; i++) {
                // animationData and chunkOffsets are indexed in parallel with animIndexTable. For
                // example, final bytes 0x34, 0x12 give an offset of 0x1234 = 4660.
                byte[][] frames = animationData[i];
                for (int j = 0; j < frames.length; j++) {
                    byte[] frame = frames[j];
                    int[] offsets = chunkOffsets[i];
                    int low = frame[frame.length - 2] & 0xff;
                    // Last two bytes hold a little-endian offset
                    offsets[j] = ((frame[frame.length - 1] & 0xff) << 8) + low;
                }
            }
        }
        activeTrigger = -1;
        // Only the first 20 trigger slots are reset, with fields 0 and 8 each set to -1.
        for (int i = 0; i < 20; i++) {
            triggerSlots[i][0] = -1;
            triggerSlots[i][8] = -1;
        }
    }

    /**
     * Deserialises the given resource of the open pack from an in-memory stream.
     */
    private static Object readObjectResource(int index) {
        return readObject(new ByteArrayInputStream(loadBytes(index)));
    }

    // Ids below 180 are shared strings, from 10240 extra strings, the rest per level
    public static String getString(int id) {
        String s;
        if (id < 180) {
            s = baseStrings[id];
        } else if (id >= 10240) {
            s = extraStrings[id - 10240];
        } else {
            // Level string ids start at 1024 × (bankId + 1); for example, id 3080 in bank 2 reads
            // levelStrings[8]. For a bankId outside 0 to 8 the offset stays 0.
            int offset = 0;
            switch (bankId) {
                case 0 -> offset = 1024;
                case 1 -> offset = 2048;
                case 2 -> offset = 3072;
                case 3 -> offset = 4096;
                case 4 -> offset = 5120;
                case 5 -> offset = 6144;
                case 6 -> offset = 7168;
                case 7 -> offset = 8192;
                case 8 -> offset = 9216;
                default -> {
                }
            }
            s = levelStrings[id - offset];
        }
        return s;
    }
}
