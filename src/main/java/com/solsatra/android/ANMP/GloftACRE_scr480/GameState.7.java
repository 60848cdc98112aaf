/*
 * Runs a step-by-step loading and teardown script and keeps some per-frame game bookkeeping, all
 * through static fields shared by every method. Each call to runScript runs the step named by
 * activeList[levelIndex], then moves to the next step, unless the step set listScrollable to ask
 * for another pass; listDone is set once the list is finished. Load steps open packed data through
 * loadMutableString and readResource and build palettes, widgets and actors into shared arrays
 * such as sprites. Teardown steps and the unload helpers null those arrays again.
 * updateEffectPlayback advances timed effects bound to a script trigger, and removeActor takes an
 * entry out of the packed active-actor list and restores its saved position.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.io.InputStream;
import java.util.Hashtable;

public final class GameState extends BaseCanvas implements GameEventSink, MenuView, Input, Mark, InteractionSink, Resources, Runnable, GameConstants {
    private static boolean[] stateFlags;
    public static int nextState;
    public static int levelIndex;
    public static int stateParam;
    public static int stateTimer;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static boolean hasBlood;
    public static int[] activeList;
    public static int frameWidth;
    public static int currentTrigger;
    /**
     * Stage index used by the per-stage tables: spriteIds and spriteSlotIdx hold four entries per
     * stage, and levelFlags and labelStrings hold one.
     */
    public static int stageIndex;
    /**
     * Number of steps in activeList; runScript sets listDone when levelIndex reaches this value.
     */
    private static int listLength;
    private static int idleFrames;
    private static short[] codes;
    private static byte[] entryFlags;
    private static int requestCount;
    /**
     * Set by runScript once the last step has run; after that it no longer counts passes or moves
     * levelIndex.
     */
    private static boolean listDone;
    /**
     * True while the current step (140 or 141) still has requests to handle; runScript then stays
     * on the same step and counts idleFrames instead of advancing.
     */
    private static boolean listScrollable;
    private static byte[] resourceBuf;
    private static byte[] levelData;
    private static short[] cooldowns;
    private static byte[] cachedBytes;
    private static ImageResource[] imageSet;
    private static Audio[] menuItems;
    private static byte[][] buffers;
    private static byte[][][] scriptData;
    private static int[] flags;
    private static Audio menuLayer;
    private static AppContext appContext;
    private static int[][] blockOffsets;
    private static int effectIndex;
    private static boolean busyFlag;
    private static int activeCount2;
    private static int languageId;
    private static boolean audioDefaulted;
    public static Sprite[] sprites;
    private static SoundPlayer player;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewOffset;
    static GameState instance;
    private static Hashtable byteCache;
    private static Hashtable fallbackByteCache;
    private static InputStream dataStream;
    private static String dataPath;
    private static int[] entRecords;
    private static InputStream inputStream;
    private static int loadMode;
    static int screenWidth = 480;
    static int screenHeight = 320;
    private static boolean gameLoaded;
    /**
     * Reset to 0 by initTables, together with the view size taken from screenWidth and
     * screenHeight.
     */
    static int dirtyFlags;
    /**
     * Sixteen rows of defaults, built by initTables and filled by setDefaultKeys; rows 2, 3, 4, 7,
     * 8 and 15 are never allocated here and stay null.
     */
    static int[][] colorTable;
    private static ImageResource soundBank;
    private static Surface mainMap;
    private static int scrollResetFlag;
    public static final int[] defaultColors;
    private static String[] labelStrings;
    private static int[] stageParams;
    private static int[] levelFlags;
    private static byte[] spriteSlotIdx;
    private static byte[] spriteIds;
    /**
     * Holds the sprite id plus palette shifted left by 8 for the banner sprite last built in step
     * 53, or -1 once unloadSprite has run.
     */
    private static int loadedSlot;
    static int bannerX;
    private static int[] stageCounts;
    public static int scoreValue;
    public static int bonusValue;
    public static int comboValue;
    public static byte[] dataBuffer;
    static Sprite[] spriteSheets;
    private static Audio[] cellSprites;
    private static short[][] clipTableA;
    private static short[][] clipTableB;
    private static boolean exitRequested;
    static int areaWidth;
    static int areaX;
    static int areaZ;
    private static boolean pausedFlag;
    public static boolean paused2;
    /**
     * Twenty effect records read by updateEffectPlayback: column 0 is an id (-1 means unused), 1
     * the type, 2 the effect id and flag bit, 3 the duration in frames (-1 means unlimited), 4 the
     * mode, 5 and 6 offsets or an anchor id, 7 the start frame and 8 the trigger id.
     */
    private static int[][] activeEffects;
    private static int actorCursor;
    private static int actorSlotCount;
    /**
     * Parallel to activeIndices: entries 0 to activeCount2-1 are packed, so entry i is the actor
     * whose id is activeIndices[i].
     */
    private static Actor[] activeSprites;
    private static int[] activeIndices;
    private static Actor focusActor;
    private static int bannerOffset;
    private static int hudY;
    private static int hudWidth;

    /**
     * Scans the effect slots bound to triggerId and stops at the first one that completes. Only in
     * that case does it fire the trigger's event. The scan then ends, so later slots are not
     * updated on that call.
     */
    private static void updateEffectPlayback(int triggerId) {
        boolean triggered = false;
        int slot = 0;
        for (; slot < 20; slot++) {
            if (activeEffects[slot][8] == triggerId && activeEffects[slot][0] != -1) {
                // An effect is running while fewer frames have passed than its duration, or
                // forever when the duration is -1. Example: start frame 100 and duration 30 give
                // running at frameCount 129 (29 < 30) and stopped at 130.
                boolean running = Actor.frameCount - activeEffects[slot][7] < activeEffects[slot][3] | activeEffects[slot][3] == -1;
                int mode = activeEffects[slot][4];
                switch (activeEffects[slot][1]) {
                    case 0:
                        Actor actor = Actor.player;
                        if (running) {
                            // On the start frame, modes 0, 3 and 4 give the player a new effect
                            // and any other mode clears it. On later frames the existing effect is
                            // repositioned and updated.
                            if (activeEffects[slot][7] == Actor.frameCount) {
                                int duration = activeEffects[slot][3] == -1 ? -1 : activeEffects[slot][3];
                                if (mode != 0 && mode != 3 && mode != 4) {
                                    actor.setEffect(null);
                                } else {
                                    actor.setEffect(actor.createEffect(activeEffects[slot][2], duration));
                                    if (mode == 3) {
                                        // Mode 3 keeps the effect at a fixed offset from the
                                        // player, using columns 5 and 6 as x and y offsets.
                                        actor.getEffect().setPosition(actor.posX + activeEffects[slot][5], actor.posY + activeEffects[slot][6]);
                                    } else if (mode == 4) {
                                        // Mode 4 follows another actor whose id is in column 5,
                                        // taking its x and adding column 6 to its y.
                                        Actor anchor = Actor.findById(activeEffects[slot][5]);
                                        actor.getEffect().setPosition(anchor.posX, anchor.posY + activeEffects[slot][6]);
                                    }
                                }
                            } else {
                                // While busyFlag is set, the effect is reset before every update,
                                // so it restarts each frame.
                                if (busyFlag && actor.getEffect() != null) {
                                    actor.getEffect().reset();
                                }
                                if (mode == 3) {
                                    actor.getEffect().setPosition(actor.posX + activeEffects[slot][5], actor.posY + activeEffects[slot][6]);
                                } else if (mode == 4) {
                                    Actor anchor = Actor.findById(activeEffects[slot][5]);
                                    actor.getEffect().setPosition(anchor.posX, anchor.posY + activeEffects[slot][6]);
                                }
                                actor.updateEffect();
                            }
                            // Completion for type 0 is signalled by the actor flag bit chosen by
                            // column 2. For example, effect id 3 tests mask 8.
                            if (Actor.checkFlags(1 << activeEffects[slot][2], false)) {
                                if (actor.getEffect() != null) {
                                    actor.finishEffect();
                                }
                                triggered = true;
                            }
                        } else {
                            // When the duration has run out, the player's effect is stopped, but
                            // the slot does not count as triggered.
                            if (actor.getEffect() != null) {
                                actor.stopEffect();
                            }

                        }
                        break;
                    case 2:
                        // Type 2 has no visual part and completes only when its duration expires.
                        if (!running) {
                            triggered = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (triggered) {
                break;
            }
        }
        // The triggered check also guards the reads below. Without a trigger the loop leaves slot
        // at 20, which is past the last record.
        if (triggered) {
            effectIndex = indexOf(activeEffects[slot][0]);
            // Both index 0 and a negative result become -1.
            if (effectIndex <= 0) {
                effectIndex = -1;
            }
            triggerEvent(activeEffects[slot][8], false);
            if (actorCursor > 0) {
                actorCursor = -1;
            }
            // In mode 1, queued script input is run at once for as long as the same trigger stays
            // current.
            if (Actor.isMode(1)) {
                while (hasPendingInput() && currentTrigger == triggerId) {
                    updateScript();
                }

            }
        }
    }

    /**
     * Closes the data stream and drops both stream references. Failures during close are ignored,
     * and both fields are still set to null. Nothing happens when dataStream is already null.
     */
    private static void closeStream() {
        try {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Throwable ignored) {

                }
                dataStream = null;
                inputStream = null;
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Removes the entry with the given id from the active list, clears flag 65536 on its actor,
     * and drops the selection if that actor was selected. The actor is put back at its saved
     * position when one exists; otherwise the player may be lifted out of states 65536 or 131072.
     * If no entry matches the id, nothing changes.
     */
    private static void removeActor(int id) {
        for (int index = 0; index < activeCount2; index++) {
            if (activeIndices[index] == id) {
                activeSprites[index].clearFlag(65536);
                if (activeSprites[index] == Actor.selectedActor) {
                    Actor.clearSelection();
                }
                // Any value other than this constant is a saved position. Its upper 16 bits
                // (masked with -65536 and not shifted) and lower 16 bits are passed to moveTo as
                // two separate coordinates. For example, 0x00030005 gives 196608 and 5.
                if (activeSprites[index].savedPos != -86065491) {
                    boolean flagged = activeSprites[index].hasFlag(4194304);
                    activeSprites[index].moveTo(activeSprites[index].getLayer(), activeSprites[index].savedPos & -65536, activeSprites[index].savedPos & 65535);
                    if (activeSprites[index] == Actor.player) {
                        // The flag is read before moveTo, so the player's pre-move state decides
                        // whether it is raised by its own height and shown on its last animation
                        // frame.
                        if (flagged) {
                            activeSprites[index].setAction(-1);
                            int height = activeSprites[index].getHeight();
                            activeSprites[index].setPosY(activeSprites[index].posY - height);
                            activeSprites[index].updateBounds();
                            activeSprites[index].animation.setFrame(activeSprites[index].animation.getFrameCount() - 1);
                        }
                        activeSprites[index].resetPhysics();
                        if (Actor.player.state != 65536 && Actor.player.state != 131072) {
                        } else {
                            activeSprites[index].setState(65536, 0);
                        }

                    }
                } else if (activeSprites[index] == Actor.player && (Actor.player.state == 65536 || Actor.player.state == 131072) && cameraY != 34) {
                    activeSprites[index].setAction(-1);
                    int height = activeSprites[index].getHeight();
                    activeSprites[index].setPosY(activeSprites[index].posY - height);
                    activeSprites[index].updateBounds();
                    if (Actor.player.state == 65536) {
                        activeSprites[index].setState(65536, 0);
                    } else {
                        activeSprites[index].setState(131072, 204);
                        activeSprites[index].setVelocity(0, 1280);
                    }
                } else if (activeSprites[index] == Actor.player && Actor.player.state == 589824) {
                    Actor.player.onEvent(901);
                }

                int shift;
                // Shifts the later entries down one place to close the gap. When it reaches the
                // last slot of the capacity, it clears that slot instead of reading past the end
                // of the arrays.
                for (shift = index; shift < activeCount2; shift++) {
                    if (shift == actorSlotCount - 1) {
                        activeSprites[shift] = null;
                        activeIndices[shift] = 0;

                        break;
                    }
                    activeSprites[shift] = activeSprites[shift + 1];
                    activeIndices[shift] = activeIndices[shift + 1];
                }

                // The count is reduced and the now-unused last slot is cleared, so only the first
                // activeCount2 entries are ever non-null.
                activeCount2--;
                activeSprites[activeCount2] = null;
                return;
            }
        }
    }

    /**
     * Looks up key first in byteCache and then in fallbackByteCache, and returns 0 when neither
     * holds it or when byteCache is null. byteValue keeps only the low 8 bits, so a stored 300
     * comes back as 44.
     */
    private static byte lookupByte(int key) {
        Integer fallback;
        if (byteCache == null) {
            return 0;
        } else {
            Integer boxedKey = new Integer(key);
            Integer cached = (Integer) byteCache.get(boxedKey);
            if (cached != null) {
                return cached.byteValue();
            } else {
                fallback = (Integer) fallbackByteCache.get(boxedKey);
                if (fallback != null) {
                    return fallback.byteValue();
                } else {
                    return 0;
                }
            }
        }

    }

    /**
     * Clears the data path and record table as well as the stream, so later readResource calls no
     * longer read from the previously opened data.
     */
    private static void resetStream() {
        closeStream();
        dataPath = null;
        entRecords = null;
    }

    /**
     * Reads entry index from whichever data set loadMutableString last opened, so it must come
     * after that call and before the next resetLevel.
     */
    static final byte[] readResource(int index) {
        return readEntryBytes(dataPath, index, false);
    }

    /**
     * Decodes buffers[index] as UTF-8. It returns an empty string when the index is past the end
     * of buffers or when decoding throws.
     */
    static String readString(int index) {
        String text;
        if (index >= buffers.length) {
            text = "";
        } else {
            text = "";
            try {
                text = new String(buffers[index], "UTF-8");
            } catch (Exception ignored) {
            }
        }
        return text;
    }

    /**
     * Besides closing the stream, the byte cache is also dropped, but only in load mode 3.
     */
    private static void resetLevel() {
        resetStream();
        if (loadMode == 3) {
            cachedBytes = null;
        }

    }

    /**
     * Writes the default values for one colorTable row. The row must already be allocated with
     * enough columns. Indices without a case are left unchanged; for example, row 11 has 20
     * columns, and only the first 15 are set here.
     */
    private static void setDefaultKeys(int index) {
        switch (index) {
            case 0:
                colorTable[0][4] = 250;
                break;
            case 1:
                colorTable[1][3] = 250;
                break;
            case 5:
                colorTable[5][0] = 255;
                break;
            case 6:
                colorTable[6][0] = 255;
                break;
            case 9:
                colorTable[9][1] = -1;
                colorTable[9][0] = -1;
                colorTable[9][2] = 0;
                break;
            case 10:
                colorTable[10][1] = 0;
                colorTable[10][2] = 40;
                colorTable[10][3] = 16777215;
                colorTable[10][4] = 0;
                colorTable[10][5] = 8;
                colorTable[10][0] = -1;
                break;
            case 11:
                colorTable[11][0] = 172;
                colorTable[11][1] = 104;
                colorTable[11][2] = 2;
                colorTable[11][3] = 0;
                colorTable[11][4] = 0;
                colorTable[11][5] = 0;
                colorTable[11][6] = 256;
                colorTable[11][7] = 512;
                colorTable[11][8] = 4;
                colorTable[11][9] = 4;
                colorTable[11][10] = 16;
                colorTable[11][11] = 112;
                colorTable[11][12] = 64;
                colorTable[11][13] = 72;
                colorTable[11][14] = 3;
                break;
            case 12:
                colorTable[12][1] = 255;
                colorTable[12][0] = -1;
                break;
            case 13:
                colorTable[13][1] = 100;
                colorTable[13][2] = -1;
                colorTable[13][0] = -1;
                colorTable[13][3] = 100;
                colorTable[13][4] = 100;
                break;
            case 14:
                colorTable[14][0] = -16777216;
                break;
        }
    }

    private static void closeMenu() {
        if (player != null) {
            try {
                player.close();
            } catch (ResourceException ignored) {

            }

            player = null;
        }
    }

    /**
     * Allocates each colorTable row just before filling it, because setDefaultKeys writes into
     * existing arrays. It also sets gameLoaded, which makes step 52 skip the rebuild until step 20
     * clears the tables.
     */
    private static void initTables() {
        dirtyFlags = 0;
        viewOffset = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        colorTable = new int[16][];
        colorTable[0] = new int[5];
        setDefaultKeys(0);
        colorTable[1] = new int[6];
        setDefaultKeys(1);
        colorTable[9] = new int[3];
        setDefaultKeys(9);
        colorTable[10] = new int[6];
        setDefaultKeys(10);
        colorTable[11] = new int[20];
        setDefaultKeys(11);
        colorTable[12] = new int[2];
        setDefaultKeys(12);
        colorTable[13] = new int[5];
        setDefaultKeys(13);
        colorTable[14] = new int[1];
        setDefaultKeys(14);
        colorTable[5] = new int[1];
        setDefaultKeys(5);
        colorTable[6] = new int[1];
        setDefaultKeys(6);
        scrollResetFlag = 0;
        gameLoaded = true;
    }

    // Runs the current step of the loading script, then advances to the next one.
    private static void runScript() {
        // Set on every pass, whichever step runs.
        exitRequested = true;
        try {
            // Each case is one step. Any exception thrown by a step is caught below, and the step
            // still counts as done and the list moves on.
            switch (activeList[levelIndex]) {
                case 0:
                    resetLevel();
                    break;
                case 1:
                    loadMutableString("/2");
                    break;
                case 2:
                    loadMutableString(labelStrings[stageIndex]);
                    break;
                case 6:
                    loadMutableString("/8");
                    // Widget 41 is created only if missing, so running this step again keeps the
                    // existing instance.
                    if (sprites[41] == null) {
                        sprites[41] = createWidget(41, 1, true, false);
                    }
                    break;
                case 7:
                    loadMutableString("/9");
                    break;
                case 8:
                    loadMutableString("/21");
                    break;
                case 20:
                    paused2 = false;
                    pausedFlag = false;
                    initEntryFlags();
                    releaseActors();
                    // The tables are released only when initTables built them. Clearing gameLoaded
                    // here lets step 52 rebuild them later.
                    if (gameLoaded) {
                        soundBank = null;
                        mainMap = null;
                        for (int row = 0; row < 16; row++) {
                            colorTable[row] = null;
                        }
                        colorTable = null;
                        gameLoaded = false;
                    }
                    break;
                case 21:
                    Audio.release(0);
                    Audio.release(2);
                    Audio.release(1);
                    Audio.release(3);
                    Audio.release(4);
                    unloadSpriteBank();
                    resourceBuf = null;
                    break;
                case 22:
                    Actor.releaseAll();
                    Actor.player = null;
                    Actor.partner = null;
                    Actor.cameraTarget = null;
                    // Clears every slot in the actor, enemy and item pools as well as the
                    // references above, so none of these arrays keeps an actor from the previous
                    // level.
                    for (int i = 0; i < Actor.actorPool.length; i++) {
                        Actor.actorPool[i] = null;
                    }
                    for (int i = 0; i < Actor.enemyPool.length; i++) {
                        Actor.enemyPool[i] = null;
                    }
                    for (int i = 0; i < Actor.itemPool.length; i++) {
                        Actor.itemPool[i] = null;
                    }
                    scriptData = null;
                    codes = null;
                    cooldowns = null;
                    blockOffsets = null;
                    for (int i = 0; i < activeSprites.length; i++) {
                        activeSprites[i] = null;
                    }
                    if (Actor.pathCache != null) {
                        Actor.pathCache = null;
                    }
                    if (Actor.actorGrid != null) {
                        for (int i = 0; i < Actor.actorGrid.length; i++) {
                            if (Actor.actorGrid[i] != null) {
                                for (int j = 0; j < Actor.actorGrid[i].length; j++) {
                                    Actor.actorGrid[i][j] = null;
                                }
                            }
                        }
                    }
                    if (Actor.spawnData != null) {
                        Actor.spawnData = null;
                    }
                    break;
                case 23:
                    unloadSprite();
                    break;
                case 30: {
                    String suffix = localeSuffix(languageId);
                    loadMenuStrings(suffix, 0);
                    loadGuildStrings(suffix, 10);
                    break;
                }
                case 31:
                    sprites[80] = createWidgetEx(0, 127, 0, 0, true, false, false, false, true);
                    break;
                case 32: {
                    short[] colors = (short[]) loadObject(1);
                    sprites[80].setColorTable(colors);
                    break;
                }
                case 33:
                    resetLevel();
                    break;
                case 34: {
                    loadMutableString("/6");
                    // Entry 0 of the data opened from "/6" becomes image 0. The stream is then
                    // reset before the painter is set up at screen size.
                    byte[] imageData = readResource(0);
                    imageSet[0] = ImageResource.createImage(imageData, 0, imageData.length);
                    resetLevel();
                    Painter.init(ResourceIds.displayId, instance, screenWidth, screenHeight);
                    break;
                }
                case 35: {
                    String bloodSetting = appContext.getProperty("HAS-BLOOD");
                    if (bloodSetting != null) {
                        // Blood is enabled only when the property is exactly "0". A value of "1"
                        // or a missing property both turn it off.
                        hasBlood = bloodSetting.compareTo("0") == 0;
                    } else {
                        hasBlood = false;
                    }
                    break;
                }
                case 36:
                    if (audioDefaulted) {
                        nextState = 11;
                    } else {
                        nextState = 5;
                        nextState = 3;
                    }
                    break;
                case 37:
                    loadResources("/1", 1, 0);
                    Actor.initTypes();
                    Actor.initAnimations();
                    break;
                case 38:
                    loadConfig();
                    loadDataBuffer();
                    loadScore();
                    break;
                case 39:
                    loadResourceBlocks("/0");
                    Audio.allocate(47);
                    Audio.setVolume(100);
                    // Every one of the 47 sound slots allocated above gets its initial setup.
                    for (int sound = 0; sound < 47; sound++) {
                        initSoundSlot(sound, 0);
                    }
                    break;
                case 40:
                    loadSpriteData(0, true);
                    loadSpriteData(1, true);
                    loadSpriteData(2, true);
                    loadSpriteData(4, true);
                    loadSpriteData(3, true);
                    loadSpriteData(5, true);
                    loadSpriteData(6, true);
                    loadSpriteData(7, true);
                    loadSpriteData(8, true);
                    loadSpriteData(9, true);
                    loadSpriteData(10, true);
                    loadSpriteData(11, true);
                    loadSpriteData(12, true);
                    loadSpriteData(23, true);
                    loadSpriteData(24, true);
                    loadSpriteData(13, true);
                    loadSpriteData(14, true);
                    loadSpriteData(15, true);
                    loadSpriteData(16, true);
                    loadSpriteData(17, true);
                    loadSpriteData(18, true);
                    loadSpriteData(19, true);
                    loadSpriteData(20, true);
                    loadSpriteData(21, true);
                    loadSpriteData(22, true);
                    loadSpriteData(25, true);
                    loadSpriteData(26, true);
                    break;
                case 41:
                    initImageSlots();
                    break;
                case 42: {
                    int stage = stageIndex;
                    byte[] stageData = readResource(1);
                    byte[] stringData = readResource(0);
                    // Stage data must be stored in levelData before buildItemFlags runs, and step
                    // 47 later passes the same array to prepareBuffers. Stage strings use stage +
                    // 1, so stage 0 loads set 1.
                    levelData = stageData;
                    buildItemFlags();
                    parseStringBlocks(stringData);
                    loadStageStrings(localeSuffix(languageId), stage + 1);
                    break;
                }
                case 46:
                    initStage();
                    break;
                case 47: {
                    // One parameter array is shared by all six spawns, so each spawn gets
                    // identical values.
                    int[] spawnParams = new int[] {-10, 0, 0, -1, 768, 0};
                    Actor.spawn(506, spawnParams);
                    Actor.spawn(501, spawnParams);
                    Actor.spawn(502, spawnParams);
                    Actor.spawn(505, spawnParams);
                    Actor.spawn(504, spawnParams);
                    Actor.spawn(500, spawnParams);
                    // Stages with level flag 2 also get actor 520 as the special actor. That flag
                    // is checked again in steps 53 and 54.
                    if (levelFlags[stageIndex] == 2) {
                        Actor.specialActor = Actor.spawn(520, spawnParams);
                        Actor.specialStage = true;
                    } else {
                        Actor.specialStage = false;
                    }
                    prepareBuffers(levelData);
                    break;
                }
                case 49:
                    loadMutableString("/11");
                    break;
                case 50: {
                    // Each stage owns four entries in spriteIds and spriteSlotIdx, so stage 3 uses
                    // indices 12 to 15. Entries 1 and 2 feed sprites 84 and 85. Each palette index
                    // becomes a one-bit mask, so palette 2 gives 4.
                    byte palette = spriteSlotIdx[(stageIndex << 2) + 1];
                    sprites[84] = createWidget(spriteIds[(stageIndex << 2) + 1], 1 << palette, true, true);
                    sprites[84].selectPalette(palette);
                    byte palette2 = spriteSlotIdx[(stageIndex << 2) + 2];
                    sprites[85] = createWidget(spriteIds[(stageIndex << 2) + 2], 1 << palette2, true, true);
                    sprites[85].selectPalette(palette2);
                    // Entry 3 is optional; -1 means the stage has no sprite 86.
                    if (spriteIds[(stageIndex << 2) + 3] != -1) {
                        sprites[86] = createWidget(spriteIds[(stageIndex << 2) + 3], 1, true, true);
                    }

                    break;
                }
                case 51: {
                    loadMutableString("/8");
                    if (sprites[54] == null) {
                        sprites[54] = createWidgetEx(54, 1, 0, 0, true, false, false, false, true);
                    }
                    if (sprites[24] == null) {
                        sprites[24] = createWidgetEx(24, 1, 0, 0, true, false, false, false, true);
                    }
                    sprites[21] = null;
                    // Sprite slot 21 gets a different widget for each language id from 0 to 5. For
                    // any other id it stays null.
                    switch (languageId) {
                        case 0:
                            sprites[21] = createWidgetEx(21, 1, 0, 0, true, false, false, false, true);
                            break;
                        case 1:
                            sprites[21] = createWidgetEx(19, 1, 0, 0, true, false, false, false, true);
                            break;
                        case 2:
                            sprites[21] = createWidgetEx(13, 1, 0, 0, true, false, false, false, true);
                            break;
                        case 3:
                            sprites[21] = createWidgetEx(10, 1, 0, 0, true, false, false, false, true);
                            break;
                        case 4:
                            sprites[21] = createWidgetEx(11, 1, 0, 0, true, false, false, false, true);
                            break;
                        case 5:
                            sprites[21] = createWidgetEx(12, 1, 0, 0, true, false, false, false, true);
                            break;
                    }
                    resetLevel();
                    menuLayer = new Audio(sprites[24], 0, 0);
                    menuLayer.setAnimation(22, -1);
                    // rectBuffer is shared, so bannerOffset has to be read from it before the
                    // second call overwrites it.
                    sprites[24].getFrameRect(Actor.rectBuffer, 51, 0, 0, 0, 0);
                    bannerOffset = Actor.rectBuffer[0];
                    int lastModule = sprites[24].getModuleCount(26) - 1;
                    sprites[24].getModuleRect(Actor.rectBuffer, 26, lastModule, 0, 0, 0);
                    // hudWidth is the midpoint of rect values 1 and 3 minus 5; values 10 and 30
                    // give 20 - 5 = 15.
                    hudY = Actor.rectBuffer[2] + 5;
                    hudWidth = (Actor.rectBuffer[1] + Actor.rectBuffer[3] >> 1) - 5;
                    break;
                }
                case 52:
                    if (gameLoaded) {
                        break;
                    }
                    initTables();
                    Sprite.apply(Sprite.defaults);
                    break;
                case 53: {
                    if (levelFlags[stageIndex] == 2) {
                        break;
                    }
                    // Entry 0 of the stage's four-entry block names the banner sprite and its
                    // palette.
                    byte palette = spriteSlotIdx[stageIndex << 2];
                    bannerX = spriteIds[stageIndex << 2];
                    // The banner is rebuilt only when the same sprite id and palette were not the
                    // last ones built and the sprite is missing. Sprite 5 with palette 2 is stored
                    // as 5 + (2 << 8) = 517.
                    boolean alreadyLoaded = loadedSlot != -1 && sprites[bannerX] != null && loadedSlot == bannerX + (palette << 8);
                    if (!alreadyLoaded) {
                        sprites[bannerX] = createWidget(bannerX, 1 << palette, true, true);
                        sprites[bannerX].selectPalette(palette);
                        loadedSlot = (palette << 8) + bannerX;
                    }
                    int[] rect = new int[4];
                    sprites[bannerX].getFrameRect(rect, 0, 0, 0, 0, 0);
                    frameWidth = rect[2];
                    break;
                }
                case 54: {
                    if (sprites[9] != null) {
                        // Sprite 9's palettes come from resources 8 to 10 when blood is on and
                        // from 5 to 7 when it is off. Stages 0, 1, 4 and 9 load all three
                        // palettes; palette 3 always comes from resource 11.
                        byte[] paletteData = hasBlood ? readResource(8) : readResource(5);
                        sprites[9].loadPalette(0, paletteData);
                        if (stageIndex == 0 || stageIndex == 1 || stageIndex == 4 || stageIndex == 9) {
                            byte[] paletteData1 = hasBlood ? readResource(9) : readResource(6);
                            sprites[9].loadPalette(1, paletteData1);
                            byte[] paletteData2 = hasBlood ? readResource(10) : readResource(7);
                            sprites[9].loadPalette(2, paletteData2);
                        }
                        byte[] paletteData3 = readResource(11);
                        sprites[9].loadPalette(3, paletteData3);
                    }
                    byte[] basePalette = readResource(0);
                    sprites[0].loadPalette(0, basePalette);
                    if (hasBlood) {
                        byte[] palette1 = readResource(3);
                        sprites[0].loadPalette(1, palette1);
                        byte[] palette2 = readResource(4);
                        sprites[0].loadPalette(2, palette2);
                    } else {
                        byte[] palette1 = readResource(1);
                        sprites[0].loadPalette(1, palette1);
                        byte[] palette2 = readResource(2);
                        sprites[0].loadPalette(2, palette2);
                    }
                    collectFromLayout(sprites[0], clipTableA, 0);
                    // Stages 3 and 7 and the special stage fill clipTableB from layout 0; all
                    // other stages use layout 2.
                    if (stageIndex == 3 || stageIndex == 7 || Actor.specialStage) {
                        collectFromLayout(sprites[0], clipTableB, 0);
                    } else {
                        collectFromLayout(sprites[0], clipTableB, 2);
                    }

                    break;
                }
                case 55:
                    // Layers 1 to 6 are processed; layer 0 is skipped.
                    for (int layer = 0; layer < 7; layer++) {
                        if (layer != 0) {
                            sprites[80].buildCache(layer);
                        }
                    }

                    break;
                case 56:
                    for (int layer = 0; layer < 7; layer++) {
                        if (layer != 0) {
                            sprites[80].buildImages(layer, 0, -1, -1);
                        }
                    }

                    break;
                case 90:
                    // Every stage except 9 drops the cell and menu item sprites and the sheets
                    // other than 1, 6, 7 and 11. Sheet 1 is kept, but its cache is freed.
                    if (stageIndex != 9) {
                        cellSprites = null;
                        menuItems = null;
                        for (int sheet = 0; sheet < 12; sheet++) {
                            if (sheet != 1 && sheet != 11 && sheet != 6 && sheet != 7) {
                                spriteSheets[sheet] = null;
                            }
                        }
                        spriteSheets[1].freeCache(0, -1);
                    }
                    break;
                case 140:
                    // On the first pass the pending requests are counted, from bit 0 of the 89
                    // entry flags. Later passes repeat this step for as long as scanForMatch
                    // returns true.
                    if (!listScrollable) {
                        listScrollable = true;
                        int flaggedCount = 0;
                        for (int entry = 0; entry < 89; entry++) {
                            if ((entryFlags[entry] & 1) != 0) {
                                flaggedCount++;
                            }
                        }
                        requestCount = flaggedCount;
                        new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    listScrollable = scanForMatch();
                    break;
                case 141:
                    // Works like step 140, but the requests are counted by countFlagged and
                    // handled by processSoundRequests.
                    if (!listScrollable) {
                        listScrollable = true;
                        requestCount = countFlagged();
                        new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SOUND REQUESTS");
                    }
                    listScrollable = processSoundRequests();
                    break;
                case 205:
                    drawItemSlots(0);
                    break;
                case 206:
                    drawItemSlots(1);
                    break;
                case 207:
                    drawItemSlots(2);
                    break;
                case 208:
                    drawItemSlots(3);
                    break;
            }
        } catch (Exception ignored) {
        }
        // A step that left listScrollable true keeps levelIndex where it is, so it runs again on
        // the next call. Otherwise the index advances, and listDone is set once it reaches
        // listLength.
        if (!listDone) {
            if (listScrollable) {
                idleFrames++;
            } else {
                levelIndex++;
                idleFrames = 0;
                if (levelIndex >= listLength) {
                    listDone = true;
                }

            }
        }

    }

    private static void unloadSprite() {
        // A negative bannerX means no banner slot is held, so none is cleared. loadedSlot is reset
        // in either case, so the next step 53 builds the banner again.
        if (bannerX >= 0) {
            sprites[bannerX] = null;
        }
        loadedSlot = -1;
        System.gc();
    }

    /**
     * Releases the per-stage sprites in slots 84 to 88; step 50 fills slots 84 to 86.
     */
    private static void unloadSpriteBank() {
        sprites[84] = null;
        sprites[85] = null;
        sprites[86] = null;
        sprites[87] = null;
        sprites[88] = null;
        System.gc();
    }

    /**
     * Calls updateResource for each id that findNextFlagged returns, starting from 0, until it
     * returns -1. Each call searches onward from the previous id.
     */
    private static void releaseActors() {
        for (int id = findNextFlagged(0); id != -1; id = findNextFlagged(id)) {
            updateResource(id);
        }
    }

    /**
     * For each group of four ints in flags, uses element 0 as a key and element 2 as a value. It
     * then scans dataBuffer in 8-byte steps for an int equal to the key.
     */
    private static void patchData() {
        int flagCount = flags.length;
        int bufferLength = dataBuffer.length;
        int flagIndex = 0;
        for (; flagIndex < flagCount; flagIndex += 4) {
            int offset = 0;
            // Scanning stops 24 bytes before the end of the buffer, so a buffer of 24 bytes or
            // fewer is not searched at all.
            while (offset < bufferLength - 24) {
                if (flags[flagIndex] == readInt(dataBuffer, offset)) {
                    // Only the first match for each key is patched. A match at offset 16 gets the
                    // value written as a short at 21 and the byte 1 written at 23.
                    writeShort(dataBuffer, offset + 5, (short) flags[flagIndex + 2]);
                    offset += 7;
                    writeByte(dataBuffer, offset, (byte) 1);
                    break;
                }
                offset += 8;
            }
        }
    }
}
