package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.InputStream;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    private static int loadingStep;
    private static byte[] byteTable;
    private static short[] glyphWidths;
    private static byte[] itemMarks;
    public static int selectedOption;
    public static int selectedIndex;
    public static int scrollOffset;
    private static int slotCount;
    private static int visibleRows;
    private static int menuTopItem;
    public static int screenId;
    private static int pendingScene;
    public static int frameCounter;
    private static boolean stateChanged;
    private static int textLineCount;
    private static boolean textWrapped;
    private static int[] textScrollOffsets;
    public static int levelIndex;
    private static StateTable hud;
    private static short[] messageTimers;
    public static boolean messageShown;
    private static int lastMessageId;
    public static int currentMessageId;
    private static boolean pauseSoundOnMessage;
    public static int messageDelay;
    public static Font[] sprites2;
    static int intersectX;
    static int intersectY;
    private static InputStream packStream;
    private static boolean packMarkSupported;
    private static String dataName;
    private static int packChunk;
    private static int chunkSize;
    private static int[] dataOffsets;
    private static String packName;
    private static InputStream resourceStream;
    private static byte[] packBuffer;
    private static int packBufferPos;
    private static int streamPos;
    private static short packEntryCount;
    public static int[] activeTable;
    public static int w;
    public static int loadStep;
    private static boolean initialized;
    public static Graphics graphics = null;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean softKeysFlag;
    private static int softKeyState;
    private static int[] mainMenuItems;
    private static int[] itemTable;
    private static int[] emptyMenuItems;
    private static int[] menuSetC;
    private static byte[] menuItemFlags;
    private static int[] menuStack;
    private static int[] columnHeights;
    private static int[] indexTable;
    private static byte[] settingsData;
    public static byte[] levelData;
    private static boolean messageModal;
    private static boolean messageBlocking;
    private static int popupHeight;
    private static int popupWidth;
    private static boolean popupOpen;
    public static int popupResult;
    private static short[][] levelPaletteOverrides;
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
                    drawLabel(getString(leftSoftKey), 19, 3, 0, 0, 0);
                }
            }
            if (rightSoftKey != -1) {
                hud.draw(graphics, 13);
                if (screenId == 28 || screenId == 29) {
                    drawLabel(getString(rightSoftKey), 19, 5, 0, 0, 0);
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
            itemMarks[item] = 1;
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

    private static void setFlag(int spriteId, int palettes, int mode, int flags) {
        if (mode == 0) {
            boolean missingPalettes = (~getLayerMask(spriteId) & palettes) != 0;
            // The low 3 bits of spriteRequestFlags hold the mode bit, and the caller's flags sit
            // above them. A mode 0 request is skipped only if the sprite exists and already has
            // every requested palette and flag.
            boolean missingFlags = (~(byteTable[spriteId] & ~7) & flags) != 0;
            if (sprites2[spriteId] != null && !missingPalettes && !missingFlags) {
                return;
            }
        } else if (mode == 1) {
            // Mode 1 cancels a pending mode 0 request. It records a new request only when the
            // sprite is loaded.
            if ((byteTable[spriteId] & 1) != 0) {
                byteTable[spriteId] = 0;
            }
            if (sprites2[spriteId] == null) {
                return;
            }
        }
        // Replaces any earlier request for this sprite. Palettes are kept as 16 bits.
        byteTable[spriteId] = (byte) (1 << mode | flags);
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
        drawSpriteAt(getString(textId), box, x, y, -1);
    }

    private static void drawItem(int textId, int value, short[] box, int x, int y, boolean scroll) {
        String text = getString(textId);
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
            if (selectedIndex > slotCount) {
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
            messageModal = modal;
            messageBlocking = blocking;
            if (modal || delayed) {
                // Modal and delayed messages wait 30 ticks.
                messageDelay = 30;
            }
            messageTimers[messageId] = 0;
            // Switching to a message other than the last one marks lastMessageId as -2.
            if (lastMessageId >= 0 && messageId != lastMessageId) {
                lastMessageId = -2;
            }
            if (messageModal) {
                setMode(5, -2, false);
            } else if (screenId == 34) {
                setMode(-1, -1, false);
            } else {
                setMode(-1, -2, false);
            }
            currentMessageId = messageId;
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
        if (selection > slotCount) {
            selectedIndex = 0;
        }
        // Scrolls so the selection sits on the last of the 5 visible rows. For example, selection
        // 7 gives scroll 3.
        if (selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
    }
}
