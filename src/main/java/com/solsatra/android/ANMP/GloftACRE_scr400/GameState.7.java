/*
 * Static game-state routines gathered in one class: a menu step handler run in phases,
 * little-endian readers and writers over byte arrays and the open stream, a keyed record table, a
 * gradient fill, level setup from frameData, list removal, actor serialization, string-table
 * loading, a colour blend and sprite flag bookkeeping. All of them share state through static
 * fields rather than instances, so a call's effect depends on what earlier calls left in fields
 * such as listItems, selectedIndex, packetOffset, bankId and currentStream. Stream readers work
 * only while a resource is open, as loadGuildStrings shows by opening one, reading, and releasing
 * it before decoding.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;
import java.io.IOException;
import java.io.InputStream;

public final class GameState extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
    public static int bankId;
    public static int nextState;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int bannerTimer;
    public static boolean needsRedraw;
    public static boolean exitRequested;
    public static boolean audioReady;
    private static int listSize;
    private static int visibleRows;
    private static int subState;
    private static int menuKind;
    private static int lastKey;
    private static int idleCounter;
    private static int[] currentOrder;
    private static short[] flagsShort;
    private static byte[] flagsByte;
    public static byte[] actorData;
    private static String currentLevelName;
    private static boolean isBonus;
    private static boolean soundEnabled;
    private static String currentLabel;
    private static int menuState;
    private static int subCounter;
    private static int frameCounter;
    private static boolean forceRedraw;
    public static Sprite[] sprites;
    private static InputStream currentStream;
    private static int bytesRead;
    public static Graphics screenGraphics = null;
    static int screenHeight = 240;
    private static String[] stringTable;
    private static int[] defaultOrder;
    private static int[] menuEntries;
    private static int[] listItems;
    private static int packetOffset;
    public static int actionIndex;
    public static int lastDirX;
    public static byte[] tableData;
    static short[][][] frameData;
    static int[][] collisionMap;
    private static short[][] segmentRecords;
    private static int activeSlot;
    static int currentSegment;
    private static boolean gridMode;
    private static int keyPressTimer;
    private static int idleLimit = -7;

    /**
     * Runs one phase of the audio menu per call: 0 builds the list and picks the starting row, 1
     * handles input and ticks the fade, and 2 redraws the title bar when a redraw is pending.
     */
    private void updateState3(int i) {
        if (i == 0) {
            setScrollList(-1, menuEntries, 5);
            // The starting row follows the two flags: both set gives row 0, only soundEnabled
            // gives row 2, only audioReady gives row 1, and neither gives row 3.
            if (audioReady && soundEnabled) {
                selectedIndex = 0;
            } else if (soundEnabled) {
                selectedIndex = 2;
            } else if (audioReady) {
                selectedIndex = 1;
            } else {
                selectedIndex = 3;
            }

            setScrollState(2, 0, false);
            menuState = 1;
            subCounter = 0;
            needsRedraw = true;

            setListLayout(21, listItems.length);
        }

        if (i == 1) {
            scrollAndRender();

            int keyPress = findKeyPress();
            // Once a choice has set subState to 4, later key presses are discarded, so one choice
            // is never applied twice while the menu is leaving.
            if (subState == 4) {
                keyPress = -1;
            }

            if (keyPress == 18 || keyPress == 5 || keyPress == 11) {
                // Masking off the top four bits lets an entry with flag bits set in its high part,
                // such as the top bit removeItem sets, still match its id.
                if ((listItems[selectedIndex] & 268435455) == 163) {
                    audioReady = true;
                    soundEnabled = true;
                    playSound(24);
                    saveCommonData();
                } else if ((listItems[selectedIndex] & 268435455) == 164) {
                    sendPlayEvent(0);
                    soundEnabled = false;
                    audioReady = true;
                    saveCommonData();
                    playSound(24);
                } else if ((listItems[selectedIndex] & 268435455) == 12) {
                    sendPlayEvent(1);
                    sendPlayEvent(2);
                    audioReady = true;
                    soundEnabled = true;
                    // The confirmation sound is requested while both flags are true, and
                    // audioReady is cleared only afterwards, so the saved data holds audioReady
                    // false.
                    playSound(24);
                    audioReady = false;
                    saveCommonData();
                } else if ((listItems[selectedIndex] & 268435455) == 14) {
                    sendPlayEvent(1);
                    sendPlayEvent(2);
                    audioReady = false;
                    sendPlayEvent(0);
                    soundEnabled = false;
                    saveCommonData();
                }

                // Any confirm key leaves the menu, including one whose entry matches none of the
                // four ids, in which case no setting changes.
                subState = 4;
                nextState = 20;
            } else if (keyPress == 19 || frameCounter == idleLimit) {
                playSound(45);
                subState = 4;
                nextState = 20;
                frameCounter = 0;
            }

            updateFade(true);
            Data.tick(0);
            needsRedraw = true;
        }

        // Drawing happens only when a redraw is pending; only needsRedraw is cleared here, so a
        // set forceRedraw keeps it drawing every frame.
        if (i == 2 && (needsRedraw || forceRedraw)) {
            drawTitleBar(11);
            needsRedraw = false;
        }
    }

    static final int getFrameIndex(Graphics g) {
        return g.getFrameIndex();
    }

    /**
     * The first byte is the low half: bytes 0x34 then 0x12 give 0x1234, which is 4660.
     */
    private static int readUnsignedShort(InputStream in) throws IOException {
        return (readCountedByte(in) & 255) | ((readCountedByte(in) & 255) << 8);
    }

    /**
     * Fills b from index 0 through currentStream until length bytes have arrived or a read throws;
     * bytesRead and the return value both advance by the full requested length.
     */
    private static int readFully(byte[] b, int offset, int length) {
        int total = 0;
        int remaining = length;
        while (remaining > 0) {
            try {
                int read = currentStream.read(b, total, remaining);
                total += read;
                remaining -= read;
            } catch (Exception e) {
                break;
            }
        }
        bytesRead += length;
        return length;
    }

    /**
     * Little-endian and signed after the cast: bytes 0xFF, 0xFF give -1.
     */
    static short readShortAt(byte[] buf, int pos) {
        int lo = buf[pos] & 255;
        int hi = buf[pos + 1] & 255;
        return (short) (lo | (hi << 8));
    }

    /**
     * The table is a run of 8-byte records: a 4-byte key, a state byte, a 2-byte value and a zero
     * byte. The stored key is bankId times 1024 plus key, so bank 2, key 5 gives 2053. A key
     * already present is left untouched, and a full table stores nothing.
     */
    public static void storeTableEntry(int key, int value, int state) {
        int bankKey = (bankId << 10) + key;
        boolean found = false;
        int freeSlot = -1;

        // Offsets stop 24 bytes short of the end, so the last three records are never scanned or
        // filled; the first zero key seen becomes the target slot.
        for (int offset = 0; offset < tableData.length - 24; offset += 8) {
            int raw = readIntAt(tableData, offset);
            if (raw == 0 && freeSlot == -1) {
                freeSlot = offset;
            }
            if (raw == bankKey) {
                found = true;
            }
        }

        if (!found && freeSlot != -1) {
            writeIntAt(tableData, freeSlot, bankKey);
            int pos = freeSlot + 4;
            writeByte(tableData, pos, (byte) state);
            pos++;
            writeShort(tableData, pos, (short) value);
            writeByte(tableData, pos + 2, (byte) 0);
        }
    }

    /**
     * Fills the shared pixel buffer with a colour ramp from one colour to the other across tileW
     * steps, then blits it in bands. Modes 16 and 32 take the ramp along the height, and modes 4
     * and 16 swap the two colours. Steps is tileW minus one and is a divisor, so tileW must be at
     * least 2.
     */
    public static void drawScaledImage(int x, int y, int w, int h, int color1, int color2, int vertical) {
        int x2 = x;
        int y2 = y;
        int tileW;
        int seg;
        if ((vertical == 16) || (vertical == 32)) {
            tileW = h;
            seg = w;
        } else {
            seg = h;
            tileW = w;
        }


        int c1 = color2;
        int c2 = color1;
        if (vertical != 4 && vertical != 16) {
            c1 = color1;
            c2 = color2;
        }

        int[] dst = Sprite.getPixelBuffer((int[]) null);
        // Each band holds as many lines as fit in the buffer, so a 1000-entry buffer with tileW
        // 100 gives bands of at most 10 lines.
        int segSize = seg < dst.length / tileW ? seg : dst.length / tileW;

        int a1 = c1 >>> 24;
        int r1 = c1 >> 16 & 255;
        int g1 = c1 >> 8 & 255;
        int b1 = c1 & 255;

        int a2 = c2 >>> 24;
        int r2 = c2 >> 16 & 255;
        int g2 = c2 >> 8 & 255;
        int b2 = c2 & 255;

        int steps = tileW - 1;
        // Per-step deltas are 16.16 fixed point: alpha 0 to 255 over tileW 256 gives (255 << 16) /
        // 255, which is exactly one unit per step.
        int dA = ((a2 - a1) << 16) / steps;
        int dR = ((r2 - r1) << 16) / steps;
        int dG = ((g2 - g1) << 16) / steps;
        int dB = ((b2 - b1) << 16) / steps;

        steps++;

        int accA = a1 << 16;
        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;

        int xStep = 1;
        int yStep = 0;

        // In modes 4 and 8 each colour fills a column: writes move by tileW, and after segSize
        // writes yStep moves back to the top and one to the right.
        if (vertical == 4 || vertical == 8) {
            xStep = tileW;
            yStep = -(tileW * segSize) + 1;
        }

        int count = 0;
        for (int i = 0; i < steps; i++) {
            int j = segSize;
            while (--j >= 0) {
                dst[count] = c1;
                count += xStep;
            }

            accA += dA;
            accR += dR;
            accG += dG;
            accB += dB;

            c1 = (accA << 8) & 255 << 24 |
                    (accR & 255 << 16) |
                    accG >> 8 & 0xff00 |
                    accB >> 16 & 255;
            count += yStep;
        }

        // Blits the same buffer band by band down the area, clipping the last band to the height
        // that remains.
        if (vertical == 4 || vertical == 8) {
            while (h > 0) {
                drawTransformedTile(screenGraphics, dst, 0, tileW, x2, y2, tileW, segSize < h ? segSize : h, true, true, 0, -1, true);
                h -= segSize;
                y2 += segSize;
            }
            return;
        }

        // Same banding across the width for the horizontal modes, shrinking the last band to the
        // remaining width.
        if (vertical == 16 || vertical == 32) {
            while (seg > 0) {
                drawTransformedTile(screenGraphics, dst, 0, segSize, x2, y2, segSize < seg ? segSize : seg, h, true, true, 0, -1, true);
                seg -= segSize;
                x2 += segSize;
            }
        }
    }

    /**
     * Sets up a level banner and its geometry. The name is wrapped to the screen width minus 20
     * with sprite 77, and its line count goes into idleCounter. Up to two segments are read from
     * frameData[7] at indices 1 and 3, each giving a normal record, its bounds, the next frame's
     * data and an alternate record.
     */
    private static void beginLevel(int textId, int mode, boolean bonus) {
        menuKind = 1;
        isBonus = bonus;
        lastKey = textId;
        currentLevelName = getString(textId);

        bannerTimer = mode;

        currentLabel = sprites[77].wrapText(currentLevelName, Listener.SCREEN_WIDTH - 20);
        sprites[77].layoutText(currentLabel, null);
        idleCounter = Sprite.lineCount;
        needsRedraw = true;
        frameCounter = 0;
        int[] order = defaultOrder;
        activeSlot = -1;
        gridMode = true;
        currentSegment = 7;
        currentOrder = order;


        collisionMap = new int[2][];
        // Records go to slots i, i + 2 and i + 8, so listItems needs at least five entries for
        // slot 9 to exist.
        segmentRecords = new short[listItems.length * 2][];

        for (int i = 0; i < 2; i++) {

            int segId = 1 + (i << 1);

            // A missing segment ends setup early and leaves the later collisionMap and
            // segmentRecords slots null.
            if (segId >= frameData[7].length || frameData[7][segId] == null) {
                break;
            }


            short sx = frameData[7][segId][6];
            short sy = frameData[7][segId][7];
            short ex = frameData[7][segId][9];
            short ey = frameData[7][segId][10];
            short cx = frameData[7][segId][2];
            short cy = frameData[7][segId][3];

            short[] normal = createSpriteRecord(7, i, cx, cy, frameData[7][segId]);

            segmentRecords[i] = normal;
            collisionMap[i] = getSpriteBounds(normal);
            segmentRecords[i + 8] = frameData[7][segId + 1];

            // Build the alternate record from the second coordinate pair, then restore the originals
            frameData[7][segId][6] = sy;
            frameData[7][segId][9] = ey;

            short[] alternate = createSpriteRecord(7, i + 2, cx, cy, frameData[7][segId]);

            segmentRecords[i + 2] = alternate;

            // Without restoring, frameData would keep the swapped coordinates, and a later
            // beginLevel would build its normal record from them.
            frameData[7][segId][6] = sx;
            frameData[7][segId][9] = ex;
        }
        exitRequested = true;
    }

    /**
     * Marks each entry equal to mask by setting its top bit, then shifts the later entries down by
     * one so the list stays contiguous.
     */
    private static void removeItem(int mask, boolean bShift) {
        boolean bFound = false;

        for (int i = 0; i < listSize; i++) {
            if (listItems[i] == mask) {
                listItems[i] |= 0x80000000;
                bFound = true;
            }


            if (bFound) {
                listItems[i] = listItems[i + 1];
            }
        }

        // A selection that falls past the new end wraps to row 0; otherwise scrolling keeps it on
        // the last visible row: visibleRows 4 with selectedIndex 5 gives scrollOffset 2.
        if (bFound) {
            listSize--;
            if (selectedIndex >= listSize) {
                selectedIndex = 0;
            }

            if (selectedIndex > visibleRows - 1) {
                scrollOffset = selectedIndex - (visibleRows - 1);
            }
        }
    }

    /**
     * Appends an actor's fields to actorData at packetOffset and advances it. The saveMasks bits
     * of its type choose the fields, always in the order 0x2, 0x10, 0x4, 0x8, 0x40, 0x100, 0x20,
     * 0x80, so reading back needs the same mask and order. Mask 0x6 writes 4 + 8 = 12 bytes. The
     * player, negative types and actors with flag 8192 or 2097152 write nothing.
     */
    public static void saveObjectState(Data obj) {
        if (!obj.hasFlag(8192) && !obj.hasFlag(2097152) && obj != Data.player && obj.typeId >= 0) {
            short i = Drawable.saveMasks[obj.typeId];
            if ((i & 2) != 0) {
                writeShort(actorData, packetOffset, (short) obj.state);
                packetOffset += 2;
                writeShort(actorData, packetOffset, (short) obj.stateTimer);
                packetOffset += 2;
            }

            if ((i & 0x10) != 0) {
                writeIntAt(actorData, packetOffset, obj.timer);
                packetOffset += 4;
                writeIntAt(actorData, packetOffset, obj.delay);
                packetOffset += 4;
            }

            if ((i & 4) != 0) {
                // Positions and velocities lose their low 8 bits and are cut to 16 bits: posX
                // 0x12345 is stored as 0x123, which is 291.
                writeShort(actorData, packetOffset, (short) (obj.posX >> 8));
                packetOffset += 2;
                writeShort(actorData, packetOffset, (short) (obj.posY >> 8));
                packetOffset += 2;
                writeShort(actorData, packetOffset, (short) (obj.velX >> 8));
                packetOffset += 2;
                writeShort(actorData, packetOffset, (short) (obj.velY >> 8));
                packetOffset += 2;
            }

            if ((i & 8) != 0 && obj.params != null) {
                for (int j = 0; j < obj.params.length; j++) {
                    writeIntAt(actorData, packetOffset, obj.params[j]);
                    packetOffset += 4;
                }
            }

            if ((i & 0x40) != 0) {
                writeShort(actorData, packetOffset, (short) obj.getAction());
                packetOffset += 2;
                // Bit 0x40 needs obj.linked to be set, since its id is read here.
                writeShort(actorData, packetOffset, (short) obj.linked.id);
                packetOffset += 2;
                writeIntAt(actorData, packetOffset, obj.linkFlags);
                packetOffset += 4;
            }

            if ((i & 0x100) != 0) {
                writeShort(actorData, packetOffset, (short) obj.getAction());
                packetOffset += 2;
            }

            if ((i & 0x20) != 0) {
                // Only the top 16 bits of angle are kept.
                writeShort(actorData, packetOffset, (short) (obj.angle >> 16));
                packetOffset += 2;
                writeShort(actorData, packetOffset, (short) obj.speed);
                packetOffset += 2;
                // The short cast keeps only the low 16 bits of targetX, sign-extended to fill the
                // 4-byte slot.
                writeIntAt(actorData, packetOffset, (short) obj.targetX);
                packetOffset += 4;
                writeIntAt(actorData, packetOffset, (short) obj.targetY);
                packetOffset += 4;
            }

            if ((i & 0x80) != 0) {
                actorData[packetOffset++] = obj.isVisible() ? (byte) 1 : (byte) 0;
            }
        }
    }

    static final void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static final void drawClipped(Graphics g, int x, int y, int w, int h, int offsetX, int offsetY) {
        g.drawClipped(x, y, w, h, offsetX, offsetY);
    }

    /**
     * Expects one skipped byte, a string count, then that many cumulative end offsets followed by
     * the joined UTF-8 bytes. Offsets [3, 8] give string 0 from bytes 0 to 2 and string 1 from
     * bytes 3 to 7. The count must be at least 1, since the last offset sets the buffer size.
     */
    private static void loadGuildStrings(String file, int offset) {
        openResource(file);

        openChunkStream(10);

        readByte();

        int n = readInt();

        new StringBuffer().append("LoadGuildString textCount=").append(n);

        stringTable = new String[n];

        int[] idx = new int[n];

        for (int i = 0; i < n; i++) {
            idx[i] = readInt();
        }

        int total = idx[n - 1];

        byte[] dataBuffer = new byte[total];

        readFully(dataBuffer, 0, total);
        // The resource is released once the raw bytes are in memory, before any decoding.
        releaseResources();

        for (int i = 0; i < n; i++) {
            try {
                if (i == 0) {
                    stringTable[i] = new String(dataBuffer, 0, idx[i], "UTF-8");
                } else {
                    stringTable[i] = new String(dataBuffer, idx[i - 1], idx[i] - idx[i - 1], "UTF-8");
                }
            } catch (Exception ex) {
                // A decoding failure stops the loop and leaves the rest of stringTable null.
                break;
            }
        }
    }

    /**
     * Colour-dodge blend, writing over each blend pixel: every channel becomes blend * 256 / (255
     * - background), clamped to 255, with a background of 255 giving 255. Red 100 over background
     * 155 gives 25600 / 100 = 256, clamped to 255. Each result gets the given alpha.
     */
    private static final void blendPixels2(int[] pixels, int srcOffset, int pitch1, int step1, int[] blend, int dstOffset, int pitch2, int end, int step2, int pitch3, int alpha) {
        int start1 = 0;

        // dstOffset advances only by pitch2, so it must land exactly on end for the loop to stop;
        // each row handles step2 + 1 pixels.
        while (dstOffset != end) {
            int start2 = srcOffset + pitch1;

            for (int j = step2; j >= 0; j--) {
                int color = blend[start1];
                int bgColor = pixels[start2];

                int red = color >> 16 & 255;
                int green = color >> 8 & 255;
                int blue = color & 255;

                int bgRed = bgColor >> 16 & 255;
                int bgGreen = bgColor >> 8 & 255;
                int bgBlue = bgColor & 255;

                if (bgRed == 255) {
                    bgRed = 255;
                } else {
                    bgRed = (red << 8) / (255 - bgRed);

                    if (bgRed > 255) {
                        bgRed = 255;
                    }
                }

                if (bgGreen == 255) {
                    bgGreen = 255;
                } else {
                    bgGreen = (green << 8) / (255 - bgGreen);

                    if (bgGreen > 255) {
                        bgGreen = 255;
                    }
                }

                if (bgBlue == 255) {
                    bgBlue = 255;
                } else {
                    bgBlue = (blue << 8) / (255 - bgBlue);

                    if (bgBlue > 255) {
                        bgBlue = 255;
                    }
                }

                blend[start1] = bgBlue | (alpha << 24 | bgRed << 16 | bgGreen << 8);

                start2 += pitch3;
                start1++;
            }

            dstOffset += pitch2;
            srcOffset += step1;
        }
    }

    /**
     * Reads the standard MIDP locale property and returns null when it is absent or the read
     * throws.
     */
    private static String getLocale() {
        String lang = null;
        try {
            lang = System.getProperty("microedition.locale");
        } catch (Exception ex) {
        }
        new StringBuffer().append("lang.................").append(lang).toString();
        return lang;
    }

    // Binary search over the value table between the two bounds
    private static int findIndex(int lowerBound, int upperBound, int key) {
        // The upper bound only moves down to indexes whose tangent is at least key, so the tangent
        // table must not decrease between the bounds.
        while (lowerBound + 1 < upperBound) {
            int mid = (lowerBound + upperBound) >> 1;
            if (key > getTangent(mid)) {
                lowerBound = mid;
            } else {
                upperBound = mid;
            }
        }

        // Picks the neighbour nearer the key from below: tangents 0, 10, 20, 30 with key 15 end at
        // bounds 1 and 2 and return 1, while key 20 returns 2.
        return key < getTangent(upperBound) ? lowerBound : upperBound;
    }

    static final int getDrawY(Graphics g) {
        return g.getDrawY();
    }

    /**
     * Little-endian: bytes 1, 0, 0, 0 read as 1.
     */
    static int readIntAt(byte buf[], int pos) {
        int byte0 = buf[pos++] & 0xff;
        int byte1 = buf[pos++] & 0xff;
        int byte2 = buf[pos++] & 0xff;
        int byte3 = buf[pos++] & 0xff;
        return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
    }

    /**
     * Writes the low byte first and returns the index just past the four bytes, so writes can be
     * chained.
     */
    static int writeIntAt(byte buf[], int pos, int value) {

        buf[pos++] = (byte) value;
        value = value >>> 8;

        buf[pos++] = (byte) value;
        value = value >>> 8;

        buf[pos++] = (byte) value;
        value = value >>> 8;

        buf[pos++] = (byte) value;

        return pos;
    }

    /**
     * Records a sprite's wanted flags. With shift 0 it returns early when the sprite is loaded and
     * base and control add no new bits; with shift 1 it clears a byte whose bit 0 is set and
     * returns if the sprite is not loaded. Otherwise control is stored with bit shift set, so
     * control 0x10 with shift 0 stores 0x11.
     */
    private static void setFlags(int index, int base, int shift, int control) {
        if (shift == 0) {
            int curMask = buildSpriteFlagMask(index);
            boolean base_change = (~(curMask) & base) != 0;
            // The stored byte's low three bits are masked off before comparing, so any of bits 0
            // to 2 in control always counts as a change.
            boolean control_change = (~(flagsByte[index] & ~7) & control) != 0;

            if (sprites[index] != null && (!base_change && !control_change)) {
                return;
            }
        } else if (shift == 1) {
            if ((flagsByte[index] & 1) != 0) {
                flagsByte[index] = 0;
            }

            if (sprites[index] == null) {
                return;
            }
        }

        flagsByte[index] = (byte) control;
        flagsByte[index] |= 1 << shift;
        flagsShort[index] = (short) base;
    }
}
