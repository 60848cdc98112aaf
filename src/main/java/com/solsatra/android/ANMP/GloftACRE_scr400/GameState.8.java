/*
 * Parses, caches and replays level data for the game canvas, and holds all of it in static fields,
 * so every method here works on one shared level. loadGuildTable reads a table of typed drawing
 * commands in two passes, a count pass and a decode pass, and caches the result per table id in
 * frameBuffer and frameData; copyFrames then draws cached commands with a horizontal shift.
 * restoreState resets the level and then either builds a fresh one or replays each entity's saved
 * values from actorData, using packetOffset as a moving read cursor. loadStrings and loadTextRange
 * turn a string resource into label arrays. The remaining methods draw tiled backgrounds, set grid
 * cells and free slot rows.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public final class GameState extends BaseCanvas implements Listener, Updatable,
        Frame, Drawable, Input, Runnable, Effect, CommandListener {
    public static boolean hasBlood;
    public static int[] activeTable;
    public static Cursor activeMenu;
    public static int bankId;
    public static int nextState;
    public static int bestScore;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int bannerTimer;
    public static boolean audioReady;
    /**
     * One byte per grid cell, stored row by row with gridWidth cells per row, as setTileAt
     * addresses it.
     */
    private static byte[] saveBuffer2;
    private static byte[] initScript;
    private static byte[] itemFlags2;
    /**
     * Saved per-entity values that restoreState reads from byte 147 onward; packetOffset is the
     * read position into this array.
     */
    public static byte[] actorData;
    private static boolean soundEnabled;
    private static int lineIndex;
    private static int lineCount;
    private static int gridWidth;
    private static int activeIndex2;
    private static ImageBuilder tileImage;
    /**
     * Indexed by bankId; a value of 2 makes restoreState create and restore a companion, and makes
     * selectItem pass true.
     */
    private static int[] levelTypes;
    static int currentSprite;
    private static String[] loadedStrings;
    /**
     * Read cursor into actorData. restoreState advances it by exactly the bytes each entity's type
     * flags call for, so every entity's values start where the previous entity's ended.
     */
    private static int packetOffset;
    public static int[] channelVolumes;
    public static int audioChannel;
    public static int audioChannel2;
    public static int elapsedMs;
    public static int choiceIndex;
    public static int bgIndex;
    public static int backgroundType;
    public static int backgroundFlags;
    public static int spanC;
    /**
     * Per table id, an array with one entry per parsed command; a non-null entry makes
     * loadGuildTable skip parsing and go straight to buildFrames.
     */
    static short[][][] frameData;
    /**
     * Per table id, the decoded command arrays that loadGuildTable's second pass fills.
     */
    private static short[][][] frameBuffer;
    static int currentSegment;
    private static int activeIndex;
    private static boolean flagToggle;
    static int currentGroup;
    static int animStep;
    private static boolean paused3;
    public static boolean paused;
    /**
     * labelKeys, labelKinds and labelDigits each get one entry per line loaded by loadTextRange,
     * so each must hold at least lineCount entries.
     */
    private static String[] labelKeys;
    private static int[] labelKinds;
    private static int[] labelDigits;
    private static int[] scrollPos;
    private static int[] charProgress;
    /**
     * Rows scanned by releaseSlot. Column 8 holds a cursor id, column 0 a value passed to
     * indexOfValue, and column 1 a kind where 2 triggers that lookup. Columns 0 and 8 are set to
     * -1 when a row is released.
     */
    private static int[][] slotTable;
    private static int actionIndex;
    private static Data activeGame;

    /**
     * The second argument decides whether this call opens "/10" itself and releases it afterwards.
     * With false, the caller must already have the resource open. Tables that are already cached
     * do no reading at all.
     */
    private static void loadGuildTable(int tableId, boolean openFile) {
        if (frameData[tableId] != null) {
            buildFrames(tableId);
        } else {
            if (openFile) {
                openResource("/10");
            }

            byte[] data = loadFrameBytes(tableId);

            // First pass: count the commands. Each one has an 8-byte header
            // followed by a body whose size depends on its type.
            int count = 0;
            int size;
            // Worked example of the count pass: a type 201 command at offset 0 ends at 8+9=17, and
            // a type 208 command at 17 ends at 17+8+1=26. A 26-byte table therefore gives count 2.
            for (int offset = 0; offset < data.length; offset += size) {
                count++;
                int type = data[offset] & 0xFF;
                // The 8-byte header is skipped before the body size is added, so each size in this
                // switch counts only the body.
                offset += 8;
                switch (type) {
                case 201:
                    size = 9;
                    break;
                case 202:
                    size = 10;
                    break;
                case 203:
                    size = 14;
                    break;
                case 204:
                    size = 15;
                    break;
                case 205:
                    size = 18;
                    break;
                case 206:
                    size = 12;
                    break;
                case 207:
                    size = 13;
                    break;
                case 208:
                    size = 1;
                    break;
                case 209:
                    size = 20;
                    break;
                case 210:
                    size = 20;
                    break;
                // An unknown type counts as a header-only command of 8 bytes, which matches the
                // decode pass's default branch.
                default:
                    size = 0;
                    break;
                }
            }

            // Both arrays get the same length, count. The decode pass below then walks exactly
            // count commands from offset 0.
            frameBuffer[tableId] = new short[count][];
            frameData[tableId] = new short[count][];

            int offset = 0;
            for (int n = 0; n < count; n++) {
                int type = data[offset] & 0xFF;
                // Each array gets getCommandLength(type)+5 entries; the body values are stored
                // from index 5 onward.
                int length = getCommandLength(type) + 5;
                frameBuffer[tableId][n] = new short[length];

                switch (type) {
                case 201: {
                    short[] cmd = frameBuffer[tableId][n];
                    // readCommandHeader returns the position just after the header, and each case
                    // reads its body from there.
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = readShortAt(data, pos);
                    pos += 2;
                    cmd[6] = readShortAt(data, pos);
                    pos += 2;
                    // The & 0xFF masks make these bytes unsigned, so a byte holding 0xC8 is stored
                    // as 200, not -56.
                    cmd[7] = (short) (data[pos++] & 0xFF);
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    offset = pos;
                    break;
                }
                case 202: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = readShortAt(data, pos);
                    pos += 2;
                    cmd[6] = readShortAt(data, pos);
                    pos += 2;
                    cmd[7] = (short) (data[pos++] & 0xFF);
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    cmd[12] = (short) (data[pos++] & 0xFF);
                    offset = pos;
                    break;
                }
                case 203: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = readShortAt(data, pos);
                    pos += 2;
                    cmd[6] = readShortAt(data, pos);
                    pos += 2;
                    cmd[7] = (short) (data[pos++] & 0xFF);
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    cmd[12] = (short) (data[pos++] & 0xFF);
                    cmd[13] = (short) (data[pos++] & 0xFF);
                    cmd[14] = (short) (data[pos++] & 0xFF);
                    cmd[15] = (short) (data[pos++] & 0xFF);
                    cmd[16] = (short) (data[pos++] & 0xFF);
                    offset = pos;
                    break;
                }
                case 204: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = readShortAt(data, pos);
                    pos += 2;
                    cmd[6] = readShortAt(data, pos);
                    pos += 2;
                    cmd[7] = (short) (data[pos++] & 0xFF);
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    cmd[12] = readShortAt(data, pos);
                    pos += 2;
                    cmd[13] = readShortAt(data, pos);
                    pos += 2;
                    cmd[14] = readShortAt(data, pos);
                    pos += 2;
                    offset = pos;
                    break;
                }
                case 205: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = (short) (data[pos++] & 0xFF);
                    cmd[6] = (short) (data[pos++] & 0xFF);
                    cmd[7] = (short) (data[pos++] & 0xFF);
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    cmd[12] = (short) (data[pos++] & 0xFF);
                    cmd[13] = readShortAt(data, pos);
                    pos += 2;
                    cmd[14] = readShortAt(data, pos);
                    pos += 2;
                    cmd[15] = readShortAt(data, pos);
                    pos += 2;
                    cmd[16] = readShortAt(data, pos);
                    pos += 2;
                    // Index 17 is always -1 for this type, whatever the two skipped bytes hold.
                    cmd[17] = -1;
                    pos += 2; // skipped field
                    offset = pos;
                    break;
                }
                case 206: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = (short) (data[pos++] & 0xFF);
                    cmd[6] = readShortAt(data, pos);
                    pos += 2;
                    cmd[7] = readShortAt(data, pos);
                    pos += 2;
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    cmd[12] = (short) (data[pos++] & 0xFF);
                    cmd[13] = (short) (data[pos++] & 0xFF);
                    cmd[14] = (short) (data[pos++] & 0xFF);
                    offset = pos;
                    break;
                }
                case 207: {
                    // signed byte values
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    // No mask here, so a byte holding 0xFD is stored as -3, not 253.
                    cmd[5] = (short) data[pos++];
                    cmd[6] = (short) data[pos++];
                    cmd[7] = (short) data[pos++];
                    cmd[8] = (short) data[pos++];
                    cmd[9] = (short) data[pos++];
                    cmd[10] = (short) data[pos++];
                    cmd[11] = (short) data[pos++];
                    cmd[12] = (short) data[pos++];
                    cmd[13] = (short) data[pos++];
                    cmd[14] = (short) data[pos++];
                    cmd[15] = (short) data[pos++];
                    cmd[16] = (short) data[pos++];
                    cmd[17] = (short) data[pos++];
                    offset = pos;
                    break;
                }
                case 208: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = (short) (data[pos++] & 0xFF);
                    offset = pos;
                    break;
                }
                case 209: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = readShortAt(data, pos);
                    pos += 2;
                    cmd[6] = readShortAt(data, pos);
                    pos += 2;
                    cmd[7] = (short) (data[pos++] & 0xFF);
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    cmd[12] = readShortAt(data, pos);
                    pos += 2;
                    cmd[13] = readShortAt(data, pos);
                    pos += 2;
                    cmd[14] = readShortAt(data, pos);
                    pos += 2;
                    // the last four values are read one byte apart
                    cmd[15] = readShortAt(data, pos);
                    // A one-byte step here means the next value starts at the second byte of the
                    // value just read.
                    pos += 1;
                    cmd[16] = readShortAt(data, pos);
                    pos += 1;
                    cmd[17] = readShortAt(data, pos);
                    pos += 1;
                    cmd[18] = readShortAt(data, pos);
                    pos += 2;
                    offset = pos;
                    break;
                }
                case 210: {
                    short[] cmd = frameBuffer[tableId][n];
                    int pos = readCommandHeader(data, offset, cmd);
                    cmd[5] = (short) (data[pos++] & 0xFF);
                    cmd[6] = (short) (data[pos++] & 0xFF);
                    cmd[7] = (short) (data[pos++] & 0xFF);
                    cmd[8] = (short) (data[pos++] & 0xFF);
                    cmd[9] = (short) (data[pos++] & 0xFF);
                    cmd[10] = (short) (data[pos++] & 0xFF);
                    cmd[11] = (short) (data[pos++] & 0xFF);
                    cmd[12] = (short) (data[pos++] & 0xFF);
                    cmd[13] = readShortAt(data, pos);
                    pos += 2;
                    cmd[14] = readShortAt(data, pos);
                    pos += 2;
                    cmd[15] = readShortAt(data, pos);
                    pos += 2;
                    cmd[16] = readShortAt(data, pos);
                    pos += 2;
                    // Same as type 205: index 17 is always -1, and the value after the two skipped
                    // bytes goes to index 18.
                    cmd[17] = -1;
                    pos += 2; // skipped field
                    cmd[18] = readShortAt(data, pos);
                    pos += 2;
                    offset = pos;
                    break;
                }
                default:
                    // An unknown type in the decode pass gets no fields filled and skips only its
                    // 8-byte header, which keeps it in step with the count pass.
                    offset += 8;
                    break;
                }
            }

            // buildFrames runs on both the cached path and the freshly parsed path, so callers get
            // the same result either way.
            buildFrames(tableId);
            if (openFile) {
                releaseResources();
            }
        }
    }

    public static void setGame(Data game) {
        activeGame = game;
    }

    static final void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * The section starts with one byte that is skipped, then an int count, then count end offsets,
     * then the concatenated UTF-8 bytes. The resource is released as soon as the bytes are read,
     * before any decoding.
     */
    private static void loadStrings(String resourcePath, int sectionOffset) {
        openResource(resourcePath);
        openChunkStream(sectionOffset);

        loadedStrings = null;
        readByte();
        int totalCount = readInt();
        new StringBuffer().append("LoadLevelString textCount=").append(totalCount);
        loadedStrings = new String[totalCount];

        int[] offsets = new int[totalCount];
        for (int i = 0; i < totalCount; i++) {
            offsets[i] = readInt();
        }

        // The last end offset is the total byte length of all strings. A count of 0 makes
        // offsets[-1] throw here.
        byte[] utf8Data = new byte[offsets[totalCount - 1]];
        readFully(utf8Data, 0, utf8Data.length);
        releaseResources();

        // Worked example: end offsets {3, 8} give string 0 from bytes [0,3) and string 1 from
        // bytes [3,8). If decoding throws, that entry and all later ones stay null.
        try {
            for (int i = 0; i < totalCount; i++) {
                if (i == 0) {
                    loadedStrings[i] = new String(utf8Data, 0, offsets[i], "UTF-8");
                } else {
                    loadedStrings[i] = new String(utf8Data, offsets[i - 1], offsets[i] - offsets[i - 1], "UTF-8");
                }
            }
        } catch (Exception e) {
        }
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    /**
     * Worked example: with gridWidth 20, col 3 and row 2 give index 43. A negative index or one at
     * or past the buffer's end writes nothing.
     */
    public static void setTileAt(int col, int row, int value) {
        int idx = gridWidth * row + col;
        if (idx < saveBuffer2.length && col >= 0 && row >= 0) {
            saveBuffer2[idx] = (byte) value;
        }
    }

    static final void fillClip(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Each command is copied into a fresh array, so adding offsetX to index 6 changes only the
     * drawn copy and never the cached frameData entry. The range baseIdx to baseIdx+count-1 must
     * lie inside frameData[srcId].
     */
    private static void copyFrames(int count, int srcId, int baseIdx, int offsetX) {
        for (int i = 0; i < count; i++) {
            int srcIdx = baseIdx + i;
            int cmdLen = frameData[srcId][srcIdx].length;
            short[] cmd = new short[cmdLen];
            for (int j = 0; j < cmdLen; j++) {
                cmd[j] = frameData[srcId][srcIdx][j];
            }
            if (offsetX != 0) {
                cmd[6] += offsetX;
            }
            drawSpriteAt(cmd, 0, 0);
        }
    }

    /**
     * Input.levelInfo holds three ints per index. Slot 0 chooses the tone and must be non-negative
     * for any sound to play; slot 2 is the tone's last argument. Worked example: srcIdx 4 reads
     * levelInfo[12] and levelInfo[14].
     */
    private static void selectItem(int srcIdx, boolean flag) {
        int direction = 0;

        if (!flag) {
            direction = 1;
        }

        // Exceptions from playTone are swallowed here, so a failed tone still leaves activeIndex
        // and flagToggle updated below.
        if (Input.levelInfo[srcIdx * 3] >= 0) {
            try {
                if (soundEnabled) {
                    Cursor.playTone(
                            0,
                            Input.levelInfo[srcIdx * 3],
                            direction,
                            100,
                            Input.levelInfo[srcIdx * 3 + 2]);
                }
            } catch (Exception e) {
            }
        }

        // Worked example: flag true with srcIdx 4 sets activeIndex to 4 and plays with direction
        // 0. Flag false sets it to -1 and plays with direction 1.
        activeIndex = flag ? srcIdx : -1;
        flagToggle = flag;
    }

    public static void drawTiled(Graphics g, int x, int y, int w, int h) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        // The rectangle is intersected with the current clip. Worked example: clip (0,0,240,320)
        // with x=-10, y=300, w=100, h=50 gives start (0,300) and end (90,320), so a 90x20 area.
        int startX = (x > savedClipX) ? x : savedClipX;
        int startY = (y > savedClipY) ? y : savedClipY;

        int endX = (x + w < savedClipX + savedClipW) ? x + w : savedClipX + savedClipW;
        int endY = (y + h < savedClipY + savedClipH) ? y + h : savedClipY + savedClipH;

        int clippedW = endX - startX;
        int clippedH = endY - startY;

        // A rectangle that lies fully outside the clip gives a zero or negative size, and nothing
        // is drawn.
        if (clippedW > 0 && clippedH > 0) {
            fillCanvasRect(g, startX, startY, clippedW, clippedH);

            // Cover the visible part of the rectangle with 16x16 tiles.
            int endTileX = startX + clippedW;
            int endTileY = startY + clippedH;
            int stepX = startX;
            int stepY;

            // Tiles step by 16 from the top-left corner of the clipped area. In the 90x20 example,
            // columns start at 0, 16, ..., 80 and rows at 300 and 316, so 12 tiles are drawn, and
            // the last column and row reach past the area's edge.
            for (; stepX < endTileX; stepX += 16) {
                for (stepY = startY; stepY < endTileY; stepY += 16) {
                    drawImage(g, GameState.tileImage, stepX, stepY, 20, true);
                }
            }

            // The clip rectangle saved at entry is passed here once the tiles are drawn.
            fillCanvasRect(g, savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /**
     * The loop runs its reset steps at least once. If a snapshot is requested but stateBytes
     * starts with 0, the flag is cleared and the loop runs the resets again before building a
     * fresh level. Only the fresh path returns from inside the loop.
     */
    private static void restoreState(boolean restoreFromSnapshot) {
        while (true) {
            Data.reset();
            resetLevelState();
            Data.clearSprites();
            paused = false;
            paused3 = false;

            if (!restoreFromSnapshot) {
                Data.initTable();
                // The same parameter array is passed to all three or four create calls.
                int[] spawnParams = new int[] { -10, 0, 0, -1, 768, 0 };
                Data.create(503, spawnParams);
                Data.create(501, spawnParams);
                Data.create(500, spawnParams);

                // A companion exists only for level type 2; Data.hasCompanion is reset on every
                // fresh build, so a previous level's companion flag does not carry over.
                if (levelTypes[bankId] == 2) {
                    Data.companion = Data.create(520, spawnParams);
                    Data.hasCompanion = true;
                } else {
                    Data.hasCompanion = false;
                }

                parseHeaderSizes(initScript);
                requestAction(27);
                resetLayers();
                selectItem(Input.levelIds[bankId], levelTypes[bankId] == 2);
                return;
            }

            if (readShortAt(Data.stateBytes, 0) != 0) {
                break;
            }
            // Nothing to restore: start the level fresh.
            restoreFromSnapshot = false;
        }

        // The hero's position and visibility come from fixed offsets in stateBytes, not from
        // actorData.
        Data.hero.posX = readShortAt(Data.stateBytes, 2);
        Data.hero.posY = readShortAt(Data.stateBytes, 4);
        Data.hero.posZ = readShortAt(Data.stateBytes, 6);
        Data.hero.setVisible(readShortAt(Data.stateBytes, 10) == 1);

        Data entity = Data.sprites[0];
        int prevAudioState;
        // Per-entity data in actorData starts at byte 147. audioReady is saved and turned off
        // while entities are restored, then put back after the loop.
        packetOffset = 147;
        prevAudioState = GameState.audioReady ? 1 : 0;
        GameState.audioReady = false;

        while (entity != null) {
            int flagBits;

            if (entity.hasFlag(2097152)) {
                // A riding entity is set again from the entity it rides, and the loop goes on from
                // the next entity.
                entity.stop();
                entity = entity.next;
            } else {
                // Only an entity that is alive, is neither the hero nor the player, lacks flag
                // 8192 and has a type index reaches the reads below. Every other entity consumes
                // no bytes of actorData.
                if ((entity.health > 0 && entity != Data.hero) || entity == Data.player) {
                    if (!entity.hasFlag(8192)) {
                        if (entity != Data.player) {
                            if (entity.typeIndex >= 0) {
                                // Each flag bit says which values were saved for this entity type.
                                flagBits = Drawable.typeFlags[entity.typeIndex];

                                // The blocks below must be read in this exact order of flag bits:
                                // 2, 16, 4, 8, 64, 256, 32, 128. They take 4, 8, 8, 4 per extra
                                // value, 8, 2, 12 and 1 bytes. Worked example: flags 18, which is
                                // 2 plus 16, consume 12 bytes, so the next entity starts 12 bytes
                                // further on.
                                if ((flagBits & 2) != 0) {
                                    entity.setX(readShortAt(actorData, packetOffset));
                                    packetOffset += 2;
                                    entity.setY(readShortAt(actorData, packetOffset));
                                    packetOffset += 2;
                                } else {
                                    entity.setX(entity.params[1]);
                                    entity.setY(entity.params[2]);
                                }

                                if ((flagBits & 16) != 0) {
                                    entity.stateFlags = readIntAt(actorData, packetOffset);
                                    packetOffset += 4;
                                    entity.rotation = readIntAt(actorData, packetOffset);
                                    packetOffset += 4;
                                } else {
                                    // 33536 keeps bits 256, 512 and 32768 of the live stateFlags.
                                    // All other bits come from params[4].
                                    int preservedBits = entity.stateFlags & 33536;
                                    entity.stateFlags = entity.params[4];
                                    entity.stateFlags |= preservedBits;
                                    entity.rotation = entity.params[5];
                                }

                                if ((flagBits & 4) != 0) {
                                    // Each saved short is scaled up by 256 (shifted left 8), so a
                                    // saved 5 becomes 1280.
                                    entity.fixX = readShortAt(actorData, packetOffset) << 8;
                                    packetOffset += 2;
                                    entity.fixY = readShortAt(actorData, packetOffset) << 8;
                                    packetOffset += 2;
                                    entity.velX = readShortAt(actorData, packetOffset) << 8;
                                    packetOffset += 2;
                                    entity.velY = readShortAt(actorData, packetOffset) << 8;
                                    packetOffset += 2;
                                } else {
                                    entity.resetMotion();
                                }

                                // An entity with no extra array reads nothing here even when bit 8
                                // is set.
                                if ((flagBits & 8) != 0 && entity.extra != null) {
                                    for (int i = 0; i < entity.extra.length; i++) {
                                        entity.extra[i] = readIntAt(actorData, packetOffset);
                                        packetOffset += 4;
                                    }
                                }

                                if ((flagBits & 64) != 0) {
                                    short frameId = readShortAt(actorData, packetOffset);
                                    packetOffset += 2;
                                    short frameNo = readShortAt(actorData, packetOffset);
                                    packetOffset += 2;
                                    int frameCtx = readIntAt(actorData, packetOffset);
                                    packetOffset += 4;

                                    // The high 16 bits stay in place rather than being shifted
                                    // down. Worked example: 0x00030007 gives frameSrc 0x00030000
                                    // and frameParam 7.
                                    int frameSrc = ~65535 & frameCtx;
                                    int frameParam = frameCtx & 65535;

                                    if (frameCtx != -86065491) {
                                        entity.markerId = frameCtx;
                                        entity.clearFlag(4194304);
                                        entity.setRegion(frameId, frameSrc, frameParam);
                                        entity.renderer.setFrame(frameNo);
                                    } else {
                                        entity.markerId = frameCtx;
                                        entity.setFlag(4194304);
                                        entity.setAnimation(frameId);
                                        entity.renderer.setFrame(frameNo);
                                    }
                                } else {
                                    if (entity.renderer != null) {
                                        entity.setAnimation(entity.params[3]);
                                    }
                                    entity.markerId = -86065491;
                                }

                                // Bit 256 is read after bit 64, so its animation replaces any
                                // region or animation set from the bit 64 block.
                                if ((flagBits & 256) != 0) {
                                    short animId = readShortAt(actorData, packetOffset);
                                    packetOffset += 2;
                                    entity.setFlag(4194304);
                                    entity.setAnimation(animId);
                                } else if (entity.renderer != null && (flagBits & 64) == 0) {
                                    entity.setAnimation(entity.params[3]);
                                }

                                // Whatever the branches above stored in markerId, it ends as this
                                // value, and the tick and index counters are cleared before any
                                // saved animation state is applied.
                                entity.markerId = -86065491;
                                entity.tickA = 0;
                                entity.tickB = 0;
                                entity.tickC = 0;
                                entity.segmentIdx = 0;
                                entity.groupIdx = 0;

                                // All 12 bytes are read even when flag 4096 is set, so
                                // packetOffset stays aligned for later entities. The 4096 check
                                // sees only flags from before this point, because bit 128 can set
                                // it just below.
                                if ((flagBits & 32) != 0) {
                                    int animParam = readShortAt(actorData, packetOffset);
                                    int framesPerRow = animParam << 16;
                                    packetOffset += 2;
                                    int animX = readShortAt(actorData, packetOffset);
                                    packetOffset += 2;
                                    int animY = readIntAt(actorData, packetOffset);
                                    packetOffset += 4;
                                    int animZ = readIntAt(actorData, packetOffset);
                                    packetOffset += 4;

                                    if (!entity.hasFlag(4096)) {
                                        entity.setOffset(framesPerRow, animX);
                                        entity.segmentIdx = animY;
                                        entity.groupIdx = animZ;
                                    }
                                }

                                if ((flagBits & 128) != 0) {
                                    boolean hasSubBg = actorData[packetOffset++] != 0;
                                    if (hasSubBg) {
                                        entity.setFlag(4096);
                                    }
                                }

                                // The action depends on flag 4096, which bit 128 may have just
                                // set.
                                if (!entity.hasFlag(4096)) {
                                    entity.setAction(-2, 0, 0);
                                } else {
                                    entity.setAction(-3, 0, 0);
                                }
                            }
                        }
                    }
                }
                entity = entity.next;
            }
        }

        // Restored here to its value from before the entity loop.
        GameState.audioReady = prevAudioState != 0;
        loadGuildTable();
        Data.setMode(3);
        Data.spawn(Data.player.posX, Data.player.posY, 28, 3);
        Data.hero.setAction(-2, -1, -1);

        if (levelTypes[bankId] == 2) {
            Data.companion.setAction(-2, -1, -1);
        }

        requestAction(27);
    }

    private static boolean loadTextRange(int slotId, int startIdx, int endOffset) {
        boolean succeeded;

        if (startIdx == -1) {
            succeeded = false;
        } else {
            lineCount = endOffset >= startIdx ? endOffset : startIdx;
            lineCount = lineCount - startIdx + 1;
            for (int i = 0; i < lineCount; i++) {
                String line = getString(startIdx + i);
                // Each line must have at least two characters: the first two are digits stored as
                // numbers, and the rest is trimmed. Worked example: "12 Hello " gives kind 1,
                // digit 2 and key "Hello".
                labelKinds[i] = line.charAt(0) - 0x30;
                labelDigits[i] = line.charAt(1) - 0x30;
                labelKeys[i] = line.substring(2, line.length()).trim();
            }
            lineIndex = 0;
            // Only two entries of charProgress and scrollPos are reset, whatever lineCount is.
            for (int i = 0; i < 2; i++) {
                charProgress[i] = 0;
                scrollPos[i] = 0;
            }
            succeeded = true;
        }

        return succeeded;
    }

    /**
     * Marks a cursor id in itemFlags2 only while Cursor.isLoaded reports false; an already loaded
     * cursor leaves its flag as it is.
     */
    private static void markLoaded(int cursorId, int slotId) {
        if (!Cursor.isLoaded(cursorId)) {
            itemFlags2[cursorId] = 1;
        }
    }

    /**
     * Does nothing while actionIndex is positive. All 20 rows are scanned, and every row whose
     * column 8 matches cursorId is released, not just the first.
     */
    private static void releaseSlot(int cursorId, boolean isNewRun) {
        if (actionIndex <= 0) {
            for (int i = 0; i < 20; i++) {
                if (slotTable[i][0x08] == cursorId) {
                    // The short-circuit means indexOfValue runs only for kind 2 rows on a new run.
                    // A result of 0 or below becomes -1, and a positive one stays, so when several
                    // rows match, the last such row sets activeIndex2.
                    if ((slotTable[i][0x01] == 2)
                            && isNewRun
                            && (activeIndex2 = indexOfValue(slotTable[i][0x00])) <= 0) {
                        activeIndex2 = -1;
                    }
                    slotTable[i][0x00] = -1;
                    slotTable[i][0x08] = -1;
                }
            }
        }
    }
}
