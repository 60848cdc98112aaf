package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    // Quarter, half, three-quarter and full turn of the angle table.
    static final int colorMax = 256;
    static final int colorMid = 512;
    static final int colorMin = 768;
    static final int colorLow = 1024;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int keyBufferSize = 24;

    private static int keyDownCount;
    private static int bytesRead;
    private static boolean initialized;
    private static boolean isReconnecting;
    private static boolean needsSync;
    private static boolean keyMatches;
    public static boolean bloodEnabled;
    private static byte[] byteTable;
    private static byte[] frameData;
    public static int screenId;
    public static int subState;
    public static int selectedItem;
    public static int selectedOption;
    private static int loadedSpriteKey;
    static int currentSpriteId;
    private static int animFrame2;
    private static int[] colOffsets;
    private static int[] indexTable1;
    private static int[] indexTable2;
    private static byte[] frameData2;
    private static String[] labels;
    private static byte[] bitmapData;
    private static short[] keyTimers;
    private static short[] levelIds;
    private static byte[][][] levelLayers;
    private static int[][] levelGrid;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    private static boolean soundReady;
    private static boolean running;
    private static boolean dialogShown;
    private static int[] keyStates;
    private static int[] levelScores;
    private static int scrollX;
    private static int scrollY;
    private static int idleTimer;
    public static int[] activeTable;
    public static int activeCount;
    public static int loadStep;
    private static int commandLimit;
    public static int levelIndex;
    private static byte[] levelBytes;
    public static Font[] sprites2;
    static Font[] sprites;
    private static Actor[] actorSlots;
    private static Actor[] actorSlots2;
    private static GameEngine[] layoutSlots;
    private static BaseActivity appDescriptor;
    public static boolean isBackground;
    private static boolean autoScroll;
    private static int defaultState;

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

    public static boolean soundOn2;
    private static int animFrame;

    private static InputStream packStream;
    private static String dataName;
    private static int[] dataOffsets;
    private static int chunkSize;
    private static int dataSource;
    private static byte[] packBuffer;
    private static InputStream resourceStream;
    private static int streamPos;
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
            }
            flagBit = false;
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
    private static MusicPlayer dataFile;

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

    static GameScreen instance;
    static int dirtyMask;
    static int[][] fadeTable;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewOffsetY;
    private static Image cachedImage;
    private static Graphics cachedSprite;
    private static Image[] imageArray;

    /**
     * Only slots 0, 1, 5, 6 and 9..14 are allocated and the others stay null. Each slot must exist
     * before initDefaults writes into it.
     */
    private static void initTables() {
        dirtyMask = 0;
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

    private static Actor currentSprite;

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

    private static int dirtyFlag;
    private static int hudTop;
    private static int frameCounter;
    private static int frameCounter2;
    private static byte[] mapTiles;

    // Runs the current step of the loading sequence in activeTable.
    private static void resetGame() {
        // Each call runs one step, the one at activeTable[commandIndex]. Any exception in a step
        // is swallowed and does not stop the step counter from advancing.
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
                    levelLayers = null;
                    keyTimers = null;
                    levelIds = null;
                    levelGrid = null;
                    for (int i = 0; i < layoutSlots.length; i++) {
                        layoutSlots[i] = null;
                    }
                    break;
                case 23:
                    clearFlags();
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
                    clearBuffers2();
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
                        byte i = frameData2[(levelIndex << 1)];
                        currentSpriteId = bitmapData[(levelIndex << 1)];
                        int s = currentSpriteId + (i << 8);
                        boolean needLoad = (loadedSpriteKey == -1
                                || sprites2[currentSpriteId] == null || loadedSpriteKey != s);
                        if (needLoad) {
                            sprites2[currentSpriteId] = createSimpleSprite(currentSpriteId,
                                    1 << i, true, true);
                            sprites2[currentSpriteId].setPalette(i);
                            // The key packs the scale above the low 8 bits and the sprite id
                            // below. Example: sprite 5 at scale 2 gives 517. A change in either
                            // part forces a reload.
                            loadedSpriteKey = (i << 8) + currentSpriteId;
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
                    if (!keyMatches) {
                        keyMatches = true;
                        int execNr = 0;
                        // Counts the entries among the first 83 whose low bit is set, so
                        // waterFilter needs at least 83 entries.
                        for (int i = 0; i < 83; i++) {
                            if ((byteTable[i] & 1) != 0) {
                                execNr++;
                            }
                        }
                        frameCounter2 = execNr;
                        new StringBuffer().append("[0/")
                                .append(frameCounter2)
                                .append("]").append(" - EXECUTE SPRITE REQUESTS");
                    }
                    // While requests remain, keyMatches stays true and the same step repeats on
                    // the next call.
                    keyMatches = updatePendingSprites();
                    break;
                case 141:
                    if (!keyMatches) {
                        keyMatches = true;
                        frameCounter2 = countUnlocked();
                        new StringBuffer().append("[0/").append(frameCounter2)
                                .append("]").append(" - EXECUTE SOUND REQUESTS");
                    }
                    // As in step 140, the step repeats while hasValidRecord reports true.
                    keyMatches = hasValidRecord();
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
                    defaultState = GameEngine.rectBuffer[0];
                    int cols = sprites2[23].getFrameCount(32) - 1;
                    sprites2[23].getAnimRect(GameEngine.rectBuffer, 32, cols, 0, 0, 0);
                    // dirtyFlag is the width of the last frame of animation 32 plus 5.
                    dirtyFlag = GameEngine.rectBuffer[2] + 5;
                    int bottom = GameEngine.rectBuffer[1] + GameEngine.rectBuffer[3];
                    // Example: a top of 10 and a height of 30 give a bottom of 40 and a hudTop of
                    // 15.
                    hudTop = (bottom >> 1) - 5;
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
        }
        // A repeating step only bumps frameCounter. Otherwise the index advances, and reaching
        // commandLimit sets bonusActive, after which the index no longer moves.
        if (!needsSync) {
            if (keyMatches) {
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
    private static int cursorIndex;
    public static boolean commandActive;
    private static int dialogId;
    private static byte[] keyDownCounts;
    private static int animFrame3;
    private static int[] levelOrder;
    private static int languageIndex;
    private static int cachedDepth;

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
}
