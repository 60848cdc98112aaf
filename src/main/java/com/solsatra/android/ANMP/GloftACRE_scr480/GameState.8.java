/*
 * Shared static state and helpers for the game canvas: a modal message box, a scrolling list,
 * actor save serialization, per-level event records and layout tables parsed from resource data.
 * openMessage needs layout 7 already present in layouts, since it builds the box's button shapes
 * and bounds from entries of that layout. saveActor appends to saveBuffer at the shared saveOffset
 * cursor, and addEventRecord fills 8-byte slots in eventRecords keyed by currentLevel, so both
 * depend on state set elsewhere. The fill, draw and clip helpers use Sprite's pixel buffer
 * whenever Sprite.renderBuffer is non-null and the platform graphics object otherwise.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class GameState extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int gameState;
    public static int listSelection;
    public static int listScroll;
    public static int messageAction;
    public static int frameCounter;
    public static boolean messageReady;
    public static int currentLevel;
    public static boolean messageVisible;
    /**
     * Per-entry flag bytes; resetEntries checks bits 0x04 and 0x40 of the first 79 of them.
     */
    private static byte[] entryFlags;
    /**
     * Output of saveActor, written at saveOffset with no bounds check, so it must be sized for
     * every actor saved before the cursor is reset.
     */
    public static byte[] saveBuffer;
    private static int[] activeButtons;
    /**
     * Number of live entries at the front of listItems; removeListItem shrinks it by one per
     * removal.
     */
    private static int listCount;
    private static int listVisibleRows;
    private static int messageStep;
    private static int messageTextId;
    private static int messageOffset;
    private static String messageText;
    private static boolean messageFlag;
    /**
     * Reset to 0 each time openMessage shows a new box.
     */
    private static int messageTimer;
    private static int pendingIndex;
    public static Sprite[] sprites;
    /**
     * Result of wrapping messageText to the screen width minus 20 pixels.
     */
    private static String messageLines;
    private static String[] guildStrings;
    private static int[] workBuffer;
    private static int[] defaultButtons;
    private static int[] listItems;
    /**
     * Write cursor into saveBuffer, advanced by every field saveActor writes.
     */
    private static int saveOffset;
    public static int viewX;
    public static int viewY;
    /**
     * 8-byte records: int key at +0, type byte at +4, short value at +5, zero byte at +7; a key of
     * 0 marks a free slot.
     */
    public static byte[] eventRecords;
    /**
     * A non-null layouts[id] marks that layout as already loaded, so loadLayout only calls
     * finishLayout for it.
     */
    static short[][][] layouts;
    /**
     * Field arrays decoded by loadLayout; slots 0 to 4 come from readLayoutHeader and the rest
     * from the type-specific body.
     */
    private static short[][][] parsedLayouts;
    /**
     * Hit rectangles for the message box buttons, one per button that openMessage finds in layout
     * 7.
     */
    static int[][] buttonBounds;
    /**
     * Indexed by purpose: 0 and 1 normal button shapes, 2 and 3 pressed shapes, 8 and 9 the label
     * entries that follow each button.
     */
    private static short[][] buttonShapes;
    private static int messageSelection;
    static int activeLayoutId;
    private static boolean messageDirty;
    private static Actor currentObject;

    private static void openMessage(int textId, int action, boolean flag) {
        // Sets the text, wrap and button state, and sets messageReady only at the end, once the
        // button shapes exist.
        messageStep = 1;
        messageFlag = flag;
        messageTextId = textId;
        messageText = getString(textId);
        messageAction = action;
        // Wraps to 20 pixels less than the screen width, leaving room for the box's margins.
        messageLines = sprites[80].wrapText(messageText, GameEventSink.SCREEN_WIDTH - 20);
        sprites[80].prepareText(messageLines, null);
        // Captured right after prepareText has run on the wrapped lines.
        messageOffset = Sprite.defaultOffset;
        messageVisible = true;
        messageTimer = 0;
        int[] buttons = defaultButtons;
        // -1 means no button is selected yet.
        messageSelection = -1;
        messageDirty = true;
        activeLayoutId = 7;
        activeButtons = buttons;
        buttonBounds = new int[2][];
        int[] items = listItems;
        int itemCount = items.length;
        buttonShapes = new short[items.length + itemCount][];
        // Button n uses entry 2n+1 of layout 7 (entries 1 and 3), and its label is entry 2n+2; the
        // loop stops at the first missing entry, so a layout with one button yields one shape.
        for (int button = 0; button < 2; button++) {
            int entry = (button << 1) + 1;
            if (entry >= layouts[7].length || layouts[7][entry] == null) {
                break;
            }
            // Slots 6 and 9 hold the normal values and slots 7 and 10 their pressed alternatives.
            short savedA = layouts[7][entry][6];
            short altA = layouts[7][entry][7];
            short savedB = layouts[7][entry][9];
            short altB = layouts[7][entry][10];
            short x = layouts[7][entry][2];
            short y = layouts[7][entry][3];
            short[] shape = buildShape(7, button, x, y, layouts[7][entry]);
            buttonShapes[button] = shape;
            buttonBounds[button] = computeBounds(shape);
            short[] label = layouts[7][entry + 1];
            buttonShapes[button + 8] = label;
            int pressed = button + 2;
            // build the pressed look with the alternate values, then restore them
            layouts[7][entry][6] = altA;
            layouts[7][entry][9] = altB;
            short[] pressedShape = buildShape(7, pressed, x, y, layouts[7][entry]);
            buttonShapes[pressed] = pressedShape;
            layouts[7][entry][6] = savedA;
            layouts[7][entry][9] = savedB;
        }
        messageReady = true;
    }

    private static void removeListItem(int item, boolean flag) {
        // Once the item is found, each later slot takes the value of the one after it. For
        // example, list 5, 7, 9 with 7 removed leaves 5, 9 in the first two slots. Slot i+1 is
        // read for i up to listCount-1, so listItems needs a slot past listCount.
        int found = 0;
        for (int i = 0; i < listCount; i++) {
            if (listItems[i] == item) {
                // Sets the top bit on the matched slot, which the shift then overwrites with the
                // next value.
                listItems[i] |= 0x80000000;
                found = 1;
            }
            if (found != 0) {
                listItems[i] = listItems[i + 1];
            }
        }
        if (found != 0) {
            listCount--;
            // A selection left past the shortened list jumps back to the first row instead of
            // moving to the new last row.
            if (listSelection >= listCount) {
                listSelection = 0;
            }
            // Keeps the selected row on screen: with 4 visible rows and selection 6, listScroll
            // becomes 3.
            if (listSelection > listVisibleRows - 1) {
                listScroll = listSelection - (listVisibleRows - 1);
            }
        }
    }

    static final void fillRect(GameGraphics graphics, int x, int y, int width, int height) {
        // The buffer path ORs 0xff000000 into the current color, so the rectangle is always fully
        // opaque whatever alpha the color had.
        if (Sprite.renderBuffer != null) {
            Sprite.fillRectInBuffer(Sprite.renderBuffer, Sprite.bufferWidth, Sprite.bufferHeight, Sprite.bufferOffset, x, y, width, height, 0xff000000 | graphics.getColor());
        } else {
            graphics.fillRect(x, y, width, height);
        }
    }

    static final void fillTriangle(GameGraphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Unlike fillRect and drawRect, this draws through graphics even when Sprite.renderBuffer
        // is set.
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void saveActor(Actor actor) {
        // Actors with flag 8192 or 2097152 set, the player, and actors with a negative typeIndex
        // write nothing and leave saveOffset unchanged.
        if (!actor.hasFlag(8192) && !actor.hasFlag(2097152) && actor != Actor.player && actor.typeIndex >= 0) {
            // the type's mask selects which parts of the actor are written
            short mask = Paintable.saveMasks[actor.typeIndex];
            // Fields go out in a fixed bit order (2, 0x10, 4, 8, 0x40, 0x100, 0x20, 0x80), so
            // whatever reads them back must follow the same order and mask. For example, mask 0x12
            // writes 4 bytes of position and then 8 bytes of world position, 12 bytes in total.
            if ((mask & 2) != 0) {
                writeShort(saveBuffer, saveOffset, (short) actor.posX);
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short) actor.posY);
                saveOffset += 2;
            }
            if ((mask & 0x10) != 0) {
                writeInt(saveBuffer, saveOffset, actor.worldX);
                saveOffset += 4;
                writeInt(saveBuffer, saveOffset, actor.worldY);
                saveOffset += 4;
            }
            if ((mask & 4) != 0) {
                // Each value is shifted right 8 bits before the short cast, so its low 8 bits are
                // not saved.
                writeShort(saveBuffer, saveOffset, (short) (actor.horizontalVelocity >> 8));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short) (actor.verticalVelocity >> 8));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short) (actor.anchorX >> 8));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short) (actor.anchorY >> 8));
                saveOffset += 2;
            }
            // Writes 4 bytes per parameter, so the record length depends on the actor's params
            // length as well as its mask.
            if ((mask & 8) != 0 && actor.params != null) {
                for (int i = 0; i < actor.params.length; i++) {
                    writeInt(saveBuffer, saveOffset, actor.params[i]);
                    saveOffset += 4;
                }
            }
            if ((mask & 0x40) != 0) {
                writeShort(saveBuffer, saveOffset, (short) actor.getAnimation());
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short) actor.animSet.id);
                saveOffset += 2;
                writeInt(saveBuffer, saveOffset, actor.animFrameTime);
                saveOffset += 4;
            }
            if ((mask & 0x100) != 0) {
                writeShort(saveBuffer, saveOffset, (short) actor.getAnimation());
                saveOffset += 2;
            }
            if ((mask & 0x20) != 0) {
                // Only the upper 16 bits of fixedTimer are kept.
                writeShort(saveBuffer, saveOffset, (short) (actor.fixedTimer >> 16));
                saveOffset += 2;
                writeShort(saveBuffer, saveOffset, (short) actor.stepCount);
                saveOffset += 2;
                writeInt(saveBuffer, saveOffset, (short) actor.targetX);
                saveOffset += 4;
                writeInt(saveBuffer, saveOffset, (short) actor.targetY);
                saveOffset += 4;
            }
            if ((mask & 0x80) != 0) {
                // One byte, 1 when flipped and 0 otherwise.
                saveBuffer[saveOffset++] = actor.isFlipped() ? (byte) 1 : (byte) 0;
            }
        }
    }

    private static void loadGuildStrings(String path, int flag) {
        // Stream layout: 10 skipped bytes, one value read and discarded, a word count, then count
        // cumulative end offsets followed by the UTF-8 text.
        openResource(path);
        skipStream(10);
        readStreamValue();
        int count = readStreamWord();
        new StringBuffer().append("LoadGuildString textCount=").append(count);
        guildStrings = new String[count];
        int[] ends = new int[count];
        for (int i = 0; i < count; i++) {
            ends[i] = readStreamWord();
        }
        // The last end offset is the total text size, so count must be at least 1.
        int size = ends[count - 1];
        byte[] data = new byte[size];
        readFully(data, 0, size);
        closeResource();
        int index = 0;
        // String i spans from the previous end to its own end. For example, ends 3 and 8 give
        // bytes 0 to 2 and 3 to 7. A decoding exception ends the loop, leaving that entry and all
        // later ones null.
        while (index < count) {
            try {
                if (index == 0) {
                    guildStrings[index] = new String(data, 0, ends[index], "UTF-8");
                } else {
                    guildStrings[index] = new String(data, ends[index - 1], ends[index] - ends[index - 1], "UTF-8");
                }
                index++;
                continue;
            } catch (Exception e) {}
            break;
        }
    }

    // color dodge: each channel of the blend pixel is divided by the inverted base channel
    private static final void colorDodge(int[] base, int baseOffset, int baseColumn, int baseRowStride, int[] blend, int row, int rowStep, int rowEnd, int lastColumn, int baseStep,
            int alpha) {
        // Writes the result into blend in place. outIndex runs on across rows, so blend holds rows
        // of lastColumn+1 pixels packed back to back, while base is walked with baseStep per pixel
        // and baseRowStride per row. The loop ends only when row equals rowEnd exactly, so the row
        // span must be a multiple of rowStep.
        int outIndex = 0;
        while (row != rowEnd) {
            int baseIndex = baseOffset + baseColumn;
            for (int column = lastColumn; column >= 0; column--) {
                int blendPixel = blend[outIndex];
                int basePixel = base[baseIndex];
                int blendRed = blendPixel >> 16 & 0xff;
                int blendGreen = blendPixel >> 8 & 0xff;
                int blendBlue = blendPixel & 0xff;
                int baseRed = basePixel >> 16 & 0xff;
                int baseGreen = basePixel >> 8 & 0xff;
                int baseBlue = basePixel & 0xff;
                int red;
                // A base channel of 255 would divide by zero, so it yields 255 directly.
                if (baseRed == 255) {
                    red = 255;
                } else {
                    // Shifting by 8 scales the quotient to the 0 to 255 range. For example, blend
                    // 64 on base 127 gives 16384/128 = 128, while blend 100 on base 155 gives
                    // 25600/100 = 256, clamped to 255.
                    red = (blendRed << 8) / (255 - baseRed);
                    if (red > 255) {
                        red = 255;
                    }
                }
                int green;
                if (baseGreen == 255) {
                    green = 255;
                } else {
                    green = (blendGreen << 8) / (255 - baseGreen);
                    if (green > 255) {
                        green = 255;
                    }
                }
                int blue;
                if (baseBlue == 255) {
                    blue = 255;
                } else {
                    blue = (blendBlue << 8) / (255 - baseBlue);
                    if (blue > 255) {
                        blue = 255;
                    }
                }
                // The source alpha is dropped and the caller's alpha is used for every pixel.
                blend[outIndex] = blue | (alpha << 24 | red << 16 | green << 8);
                baseIndex += baseStep;
                outIndex++;
            }
            row += rowStep;
            baseOffset += baseRowStride;
        }
    }

    private static void resetEntries() {
        for (int i = 0; i < 79; i++) {
            // Only entries with neither bit 0x04 nor bit 0x40 set are passed to setEntryFlags.
            if ((entryFlags[i] & 0x44) == 0) {
                setEntryFlags(i, 65535, 1, 0);
            }
        }
    }

    private static String getLocale() {
        String locale = null;
        try {
            // A Java ME system property; if reading it throws, the method returns null.
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {}
        new StringBuffer().append("lang.................").append(locale).toString();
        return locale;
    }

    static final int getClipHeight(GameGraphics graphics) {
        // With a render buffer active, the buffer's clip height is used instead of the graphics
        // clip.
        return Sprite.renderBuffer != null ? Sprite.bufferClipHeight : graphics.getClipHeight();
    }

    // little-endian 32-bit read
    static int readInt(byte[] data, int offset) {
        // Masking each byte with 0xff stops sign extension. For example, bytes 0x01, 0x02, 0x00,
        // 0x00 give 0x0201 = 513.
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    // little-endian 32-bit write; returns the offset after the value
    static int writeInt(byte[] data, int offset, int value) {
        // The casts keep only the low 8 bits of each shifted value, and >>> shifts in zeros for
        // negative values.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
        return offset + 4;
    }

    // records are 8 bytes: int key, byte type, short value, byte 0
    public static void addEventRecord(int id, int value, int type) {
        // Shifting the level by 10 keeps ids 0 to 1023 distinct across levels; for example, level
        // 2 and id 5 give key 2053.
        int key = (currentLevel << 10) + id;
        int exists = 0;
        int freeSlot = -1;
        // The scan stops 24 bytes short of the end, so the last three slots are never examined or
        // filled.
        for (int pos = 0; pos < eventRecords.length - 24; pos += 8) {
            int stored = readInt(eventRecords, pos);
            // Remembers only the first free slot, so new records fill the array from the front.
            if (stored == 0 && freeSlot == -1) {
                freeSlot = pos;
            }
            if (stored == key) {
                exists = 1;
            }
        }
        // An existing key is left untouched, so its value is not updated, and a record with no
        // free slot is dropped without notice.
        if (exists == 0 && freeSlot != -1) {
            writeInt(eventRecords, freeSlot, key);
            int pos = freeSlot + 4;
            writeByte(eventRecords, pos, (byte) type);
            int next = pos + 1;
            writeShort(eventRecords, next, (short) value);
            writeByte(eventRecords, next + 2, (byte) 0);
        }
    }

    private static void loadLayout(int id, boolean openFile) {
        // Already-loaded layouts skip parsing and are only finished again.
        if (layouts[id] != null) {
            finishLayout(id);
        } else {
            if (openFile) {
                // When openFile is false, the caller must already have this resource open; in that
                // case it is also not closed here.
                openResource("/10");
            }
            byte[] data = loadResourceData(id);
            int count = 0;
            int size;
            // first pass: count the entries
            for (int offset = 0; offset < data.length; offset += size) {
                count++;
                int type = data[offset] & 0xff;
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
                    default:
                        size = 0;
                        break;
                }
            }
            parsedLayouts[id] = new short[count][];
            // Allocated with empty slots only; parsedLayouts receives the decoded fields, and
            // finishLayout runs after both passes.
            layouts[id] = new short[count][];
            int offset = 0;
            for (int n = 0; n < count; n++) {
                int type = data[offset] & 0xff;
                // Each entry gets 5 header slots plus the type's field count.
                int length = getLayoutFieldCount(type) + 5;
                parsedLayouts[id][n] = new short[length];
                switch (type) {
                    case 201:
                        {
                            short[] entry = parsedLayouts[id][n];
                            // The body fields are read starting at the position readLayoutHeader
                            // returns.
                            int pos = readLayoutHeader(data, offset, entry);
                            // Two shorts and five unsigned bytes, 9 bytes, matching the size table
                            // for 201.
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 202:
                        {
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[12] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 203:
                        {
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            // Two shorts and ten unsigned bytes, 14 bytes in all.
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[13] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[14] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[15] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[16] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 204:
                        {
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            // Two shorts, five bytes and three shorts, 15 bytes.
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos += 1;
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
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            // Eight bytes then four shorts make 16 bytes. The final offset skips 2
                            // more to reach the table's 18, and slot 17 is set to -1 rather than
                            // read.
                            entry[5] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[6] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            entry[15] = readShort(data, pos);
                            pos += 2;
                            entry[16] = readShort(data, pos);
                            entry[17] = -1;
                            offset = pos + 2 + 2;
                            break;
                        }
                    case 206:
                        {
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            // One byte, two shorts and seven bytes, 12 bytes in all.
                            entry[5] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = readShort(data, pos);
                            pos += 2;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[13] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[14] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 207:
                        {
                            // signed bytes
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            // These casts keep the sign, so values range from -128 to 127, unlike
                            // the & 0xff reads of the other types; 13 bytes in all.
                            entry[5] = (short) data[pos];
                            pos += 1;
                            entry[6] = (short) data[pos];
                            pos += 1;
                            entry[7] = (short) data[pos];
                            pos += 1;
                            entry[8] = (short) data[pos];
                            pos += 1;
                            entry[9] = (short) data[pos];
                            pos += 1;
                            entry[10] = (short) data[pos];
                            pos += 1;
                            entry[11] = (short) data[pos];
                            pos += 1;
                            entry[12] = (short) data[pos];
                            pos += 1;
                            entry[13] = (short) data[pos];
                            pos += 1;
                            entry[14] = (short) data[pos];
                            pos += 1;
                            entry[15] = (short) data[pos];
                            pos += 1;
                            entry[16] = (short) data[pos];
                            pos += 1;
                            entry[17] = (short) data[pos];
                            offset = pos + 1;
                            break;
                        }
                    case 208:
                        {
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            // A single unsigned byte body.
                            entry[5] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 209:
                        {
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[12] = readShort(data, pos);
                            pos += 2;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            entry[15] = readShort(data, pos);
                            pos += 1;
                            entry[16] = readShort(data, pos);
                            pos += 1;
                            entry[17] = readShort(data, pos);
                            pos += 1;
                            entry[18] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    case 210:
                        {
                            short[] entry = parsedLayouts[id][n];
                            int pos = readLayoutHeader(data, offset, entry);
                            // Same 16-byte start as type 205, then 2 bytes skipped and one more
                            // short read, for 20 bytes in total.
                            entry[5] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[6] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos += 1;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            entry[15] = readShort(data, pos);
                            pos += 2;
                            entry[16] = readShort(data, pos);
                            entry[17] = -1;
                            pos += 2 + 2;
                            entry[18] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    default:
                        break;
                }
            }
            // Runs only on the fresh-parse path after both passes, mirroring the cached path
            // above.
            finishLayout(id);
            if (openFile) {
                closeResource();
            }
        }
    }

    static final void drawRect(GameGraphics graphics, int x, int y, int width, int height) {
        // Same routing as fillRect, with the color forced opaque on the buffer path.
        if (Sprite.renderBuffer != null) {
            Sprite.drawRectInBuffer(Sprite.renderBuffer, Sprite.bufferWidth, Sprite.bufferHeight, Sprite.bufferOffset, x, y, width, height, 0xff000000 | graphics.getColor());
        } else {
            graphics.drawRect(x, y, width, height);
        }
    }

    public static void setCurrentObject(Actor actor) {
        // Stores the actor reference as is; passing null clears it.
        currentObject = actor;
    }
}
