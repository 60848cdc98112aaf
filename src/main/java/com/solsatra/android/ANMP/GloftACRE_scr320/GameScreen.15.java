package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    private static int currentIndex;
    public static boolean bloodEnabled;
    private static byte[] byteTable;
    private static short[] glyphWidths;
    private static byte[] byteTableQ;
    public static int screenId;
    public static int sceneId;
    private static int goalProgress;
    private static int activeTrack;
    public static boolean soundEnabled;
    private static boolean actionPending;
    private static boolean canSelect;
    private static int frameCounter;
    public static int gameMode;
    private static boolean canSelect2;
    public static int choiceMode;
    private static boolean canSelect2;
    private static int scrollMode;
    public static boolean soundOn;
    private static boolean ac3Bonus;
    private static int currentIndex;
    private static int goalProgress;
    private static int mapWidth;
    private static byte[] mapTiles;
    private static boolean pendingFlag;
    public static int levelIndex;
    private static byte[] levelBytes;
    private static int pendingAction2;
    private static int languageIndex;
    private static Image[] imageArray;
    public static Font[] sprites2;
    private static InputStream resourceStream;
    private static int dataSource;
    private static byte[] packBuffer;
    private static int packBufferPos;
    static int soundFormat;
    private static byte[][] dataBlocks;
    private static MusicPlayer dataFile;
    private static Image fillTile;
    public static Graphics graphics = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    static int dirtyMask;
    static int[][] fadeTable;
    private static int animFrame2;
    private static int[] colOffsets;
    private static String[] helpLabels;
    private static int[] levelOrder;
    private static int[] indexTable;
    private static int[][] scrollBounds;
    private static int[] channelLimits;
    private static int loopingMusicId;
    private static boolean guildActive;
    private static boolean pendingFlag;
    private static int[] spriteOverrides;
    private static boolean skipNextUpdate;
    private static String[] levelNames;
    private static int[] glyphSizes;
    private static int[] glyphCodes;
    private static int[] choiceIndexes;
    private static int[] choiceCounts;
    private static int[][] waitEntries;
    private static int lastLevel;
    private static int pendingAction;
    private static int pendingParam;
    private static boolean busy;
    public static int scrollOffset;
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
                    if (musicIndex == 0) {
                        new StringBuffer().append("huyhuyhuuyhuhuyuhuhuy-----").append(loopMode).toString();
                    }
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
        new StringBuffer().append("LoadLevelString textCount=").append(textCount);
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
        if ((byteTable[id] & 1) != 0) {
            // Sprite 40 is never created here and its request bit is never cleared.
            if (id == 40) {
                return true;
            }
            if (sprites2[id] == null) {
                boolean withBit8 = (byteTable[id] & 8) != 0;
                boolean withBit16 = (byteTable[id] & 0x10) != 0;
                boolean cachePalettes;
                if ((byteTable[id] & 0x20) != 0) {
                    cachePalettes = true;
                } else {
                    cachePalettes = false;
                }
                boolean withBit128;
                if ((byteTable[id] & 0x80) != 0) {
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
                byteTable[id] &= ~7;
                if (override > -1) {
                    switch (id) {
                        case 31:
                            if (levelIndex == 0) {
                                resetItems(sprites2[31], 5, 0);
                            }
                            if (levelIndex == 1) {
                                resetItems(sprites2[31], 7, 0);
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
            if ((byteTable[id] & 2) != 0) {
                // 65535 in glyphWidths means release the whole sprite. Any other value is a mask
                // of palettes to unload, limited to the ones actually loaded.
                if ((glyphWidths[id] & 0xffff) == 65535) {
                    sprites2[id].release();
                    sprites2[id] = null;
                    byteTable[id] = 0;
                } else {
                    int layerMask = getLayerMask(id);
                    for (int palette = 0; palette < 16; palette++) {
                        if ((glyphWidths[id] & layerMask & 1 << palette) != 0) {
                            sprites2[id].unloadPalette(palette, -1);
                        }
                    }
                    byteTable[id] &= ~2;
                }
                glyphWidths[id] = 0;
                return true;
            }
            if ((byteTable[id] & 4) != 0) {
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
            if ((byteTable[from] & 3) != 0) {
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
        // Slots are freed only while lastLevel is 0 or below.
        if (lastLevel <= 0) {
            for (int i = 0; i < 20; i++) {
                if (waitEntries[i][8] == owner) {
                    // pendingAction2 is only written for type 2 entries when update is set; a
                    // lookup result of 0 or below becomes -1.
                    if (waitEntries[i][1] == 2 && update && (pendingAction2 = findLevelIndex(waitEntries[i][0])) <= 0) {
                        pendingAction2 = -1;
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
                if (sprites2[id].hasPalette(palette) || (byteTable[id] & 0x20) != 0 && sprites2[id].hasCachedPalette(palette)) {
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

    static final void setDirtyFlag(int id, boolean flag) {
        dirtyMask |= 1 << id;
        if ((1 << id & 2559) != 0) {
            // -2560 is ~2559, the mask of bits 0–8 and 11, so for those ids that whole group is
            // cleared.
            dirtyMask &= -2560;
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
                            setFlag(i, 4, 0, 136);
                            break;
                        }
                        if (i == 41 && levelIndex == 5) {
                            setFlag(i, 4, 0, 136);
                            break;
                        }
                        setFlag(i, 1, 0, 136);
                        break;
                    case 48:
                        if (levelIndex == 6) {
                            setFlag(i, 2, 0, 24);
                            break;
                        }
                        setFlag(i, 1, 0, 24);
                        break;
                    default:
                        setFlag(i, 1, 0, 24);
                        break;
                }
            }
        }
    }

    static final void clearDirtyFlag(int id, boolean flag) {
        // Bit 0 is not cleared while fadeTable[0][3] is below 3; that state is raised to at least
        // 2 instead.
        if (id == 0 && fadeTable[0][3] != 3) {
            if (fadeTable[0][3] < 2) {
                fadeTable[0][3] = 2;
            }
        } else {
            dirtyMask &= ~(1 << id);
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
                    drawImageSafe(g, fillTile, left, tileY, 20, true);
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
            if ((byteTable[i] & 68) == 0) {
                setFlag(i, 65535, 1, 0);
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
                setFlag(i, 65535, 1, 0);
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
            new StringBuffer().append("aaaaaaaaaaaa").append(labelId).toString();
            new StringBuffer().append("bbbbbbbbbbbb").append(getLabel(labelId)).toString();
            sprites2[77].drawString(graphics, getLabel(labelId), screenWidth >> 1, 15, 3);
            sprites2[77].setPalette(palette);
        }
        // In game mode 0 the screen is always refreshed unless sound is enabled.
        if (gameMode == 0) {
            skipNextUpdate = false;
        }
        if (!soundEnabled && !skipNextUpdate) {
            drawSoftKeys();
        }
    }
}
