/*
 * Drives part of a game's screen-state machine and reads its packed resources. Each state handler
 * takes a step: 0 builds the screen, 1 reads input and advances, 2 draws, and 3 stores or clears
 * what the screen kept. Resource reads go through readEntrySize, which finds an entry through the
 * dataCache offset table, moves to the right chunk stream and consumes the entry's leading byte.
 * readAvailable, readEntryBytes and loadMenuStrings then read the body, while parseStringBlocks
 * splits a script blob into per-entry blocks. Drawing helpers share the static phase and delay
 * through computeOffset to slide objects in, and they draw anti-aliased lines and brightened
 * pixels.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.io.IOException;
import java.io.InputStream;

public final class GameState extends BaseCanvas
        implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int nextState;
    public static int selectedIndex;
    public static int screenParam;
    public static int mode;
    public static int frameCounter;
    public static boolean menuReady;
    public static boolean confirmed;
    public static Audio currentMenu;
    public static int cursorRow;
    static int dataOffset;
    public static boolean dialogOpen;
    public static boolean needsRedraw;
    static boolean audioShutdown;
    static int frameDelta;
    private static short[] codes;
    private static boolean confirmPending;
    private static int menuPhase;
    private static int currentScreen;
    private static int phase;
    private static int delay;
    /**
     * Scanned by findLastFlag from index keyCount - 1 down, so it needs at least keyCount entries.
     */
    private static byte[] keyStates;
    /**
     * One slot per parsed entry, sized by parseStringBlocks; hasPendingInput treats any slot at
     * zero or above as pending.
     */
    private static short[] cooldowns;
    /**
     * Indexed [entry][block]; each block ends with two extra bytes holding its script-table
     * offset.
     */
    private static byte[][][] scriptData;
    private static int idleTicks;
    private static boolean forceRedraw;
    private static int[][] blockOffsets;
    private static boolean busyFlag;
    private static int languageId;
    private static boolean introEnabled;
    public static GameLayout[] spriteLibs;
    private static String labelText;
    private static int menuCursorX;
    private static int menuCursorY;
    private static int readCount;
    private static boolean flagBit;
    private static InputStream dataStream;
    private static String dataPath;
    private static int chunkIndex;
    private static int chunkSize;
    /**
     * Offset table: entry i runs from dataCache[i] to dataCache[i + 1], counted across all chunks.
     */
    private static int[] dataCache;
    private static InputStream inputStream;
    public static Graphics graphics = null;
    /**
     * findLastFlag starts at index 23 with this value.
     */
    private static int keyCount = 24;
    private static int bytesRead;
    static int activeMask;
    static int[][] colorTable;
    private static int dirtyFlags;
    private static int currentTab;
    private static int layerB;
    private static boolean cursorWrap;
    private static int pendingMenuId;
    public static final int[] defaultMenu;
    private static int[] scratchBuffer;
    private static String[] menuStrings;
    private static int[] languageItems;
    private static int[] menuSelections;
    private static int[] languageEntries;
    static short[][][] frameData;
    static GameLayout[] spriteSheets;
    static int[][] layoutCache;
    private static Audio[] cellSprites;
    private static boolean introShown;
    private static int idleLimit = -7;
    private static Actor currentObject;

    // Opcodes from 100 up have their argument sizes in a table
    private static int mapOpcode(int opcode) {
        // Opcode 105 reads Tickable.opcodes[5]; the caller adds the value to the position after
        // the opcode, so it counts argument bytes.
        return Tickable.opcodes[opcode - 100];
    }

    /**
     * Returns the entry length minus its leading byte; for example dataCache[index] = 500 and
     * dataCache[index + 1] = 520 give 19. I/O errors are swallowed and the size is still returned.
     */
    private static int readEntrySize(int index) {
        int offset = dataCache[index];
        int size = dataCache[index + 1] - offset - 1;
        int chunk = 0;
        try {
            // Turns the global offset into a chunk number and an offset inside it; with chunkSize
            // 1000, offset 2500 becomes chunk 2, offset 500. An offset equal to chunkSize stays in
            // the earlier chunk.
            while (offset > chunkSize) {
                offset -= chunkSize;
                chunk++;
            }
            InputStream stream = openDataStream(dataPath, chunk, null, 0);
            stream.available();
            // readCount is how far this stream has already been read; when that is past the entry,
            // the stream is closed and opened again so the skip below moves forward.
            if (readCount > offset) {
                closeStream();
                stream = openDataStream(dataPath, chunk, null, 0);
            }
            stream.skip(offset - readCount);
            // The entry's leading byte is stored in dataOffset as a signed byte, not counted in
            // the returned size.
            if ((dataOffset = (byte) stream.read()) >= 127) {
                dataOffset -= 127;
                flagBit = true;
            }
            flagBit = false;
            // One past the entry start, because the leading byte has just been consumed.
            readCount = offset + 1;
        } catch (Throwable exc) {}
        return size;
    }

    public static void setInputBusy() {
        busyFlag = true;
    }

    /**
     * Caps the entry size at what dataStream reports available: size 19 with 12 available gives
     * 12. If available() throws, remain stays 0 and the result is 0 or the size, whichever is
     * smaller.
     */
    private static int readAvailable(int index) {
        int size = readEntrySize(index);
        int remain = 0;
        inputStream = dataStream;
        try {
            remain = dataStream.available();
        } catch (Throwable exc) {}
        return size > remain ? remain : size;
    }

    /**
     * True while dialogOpen is set, and then busyFlag is cleared. Otherwise true when any cooldown
     * slot is zero or more, leaving busyFlag as it is. If cooldowns is still null, busyFlag is
     * cleared and the result is false.
     */
    public static boolean hasPendingInput() {
        boolean ret;
        if (dialogOpen) {
            busyFlag = false;
            ret = true;
        } else {
            if (cooldowns != null) {
                for (int i = 0; i < cooldowns.length; i++) {
                    if (cooldowns[i] >= 0) {
                        return true;
                    }
                }
            }
            busyFlag = false;
            ret = false;
        }
        return ret;
    }

    public static void setPaused() {
        dialogOpen = true;
    }

    /**
     * Returns the highest index whose state is exactly 1, or -1 when none is.
     */
    public static int findLastFlag() {
        int index = GameState.keyCount;
        while (--index >= 0) {
            if (keyStates[index] == 1) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    /**
     * Title screen. Its currentMenu animation runs state 0 once, then loops state 1 until a
     * confirm key, then plays state 2 once and moves to state 27.
     */
    private void titleState(int step) {
        if (step == 0) {
            setCursor(-1, 4, false);
            needsRedraw = true;
            (currentMenu = new Audio(spriteLibs[54], 0, 0)).setAnim(0, 1);
            playSound(32);
            labelText = spriteLibs[80].wrapText(getString(152), 320);
        }
        if (step == 1) {
            int action = getKeyAction();
            // Actions 18, 5 and 11 all count as confirm.
            int confirm = action != 18 && action != 5 && action != 11 ? 0 : 1;
            // Confirm is honoured only in state 1, so pressing early during the opening animation
            // does nothing.
            if (currentMenu.state == 0 && currentMenu.isAnimDone()) {
                currentMenu.setAnim(1, -1);
            } else if (currentMenu.state == 1 && confirm != 0) {
                currentMenu.setAnim(2, 1);
            } else if (currentMenu.state == 2 && currentMenu.isAnimDone()) {
                setState(27);
            }
            needsRedraw = true;
        }
        if (step == 2) {
            Actor.beginFrame(0);
            drawBackground();
            if (currentMenu != null) {
                currentMenu.update();
                // Animation index is state + 41, so states 0, 1 and 2 draw animations 41, 42 and
                // 43 of sprite library 24.
                spriteLibs[24].drawAnimFrame(graphics, currentMenu.state + 41, currentMenu.frameIndex, 0, 107, 0, 0, 0);
                currentMenu.advance(frameDelta);
                if (currentMenu.state == 1) {
                    // Blinking prompt
                    if ((System.currentTimeMillis() & 0x200L) != 0L) {
                        // Drawn 30 pixels right of the screen centre.
                        spriteLibs[80].drawString(graphics, getString(83), (Display2.SCREEN_WIDTH >> 1) + 30, 150, 1);
                    }
                    spriteLibs[80].drawString(graphics, getString(152), 280, 110, 1);
                }
            }
        }
        if (step == 3) {
            currentMenu = null;
        }
    }

    public static void clearPaused() {
        dialogOpen = false;
    }

    /**
     * The flag makes Audio.releaseAll run at most once, however many times this is called.
     */
    protected static void shutdownAudio() {
        if (!audioShutdown) {
            audioShutdown = true;
            Audio.releaseAll();
        }
    }

    static byte readByteAt(byte[] arr, int idx) {
        return arr[idx];
    }

    /**
     * Only real bytes are counted; the -1 returned at end of stream leaves bytesRead unchanged.
     */
    private static int readByteCounted(InputStream stream) throws IOException {
        int read = stream.read();
        if (read >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static void setCursor(int item, int newState, boolean wrap) {
        GameState.currentTab = newState;
        GameState.layerB = item;
        GameState.cursorWrap = wrap;
        if (pendingMenuId != -1 && pendingMenuId == -1) {}
    }

    private static void drawSpriteText(int textId, short[] object, int format, int x, int align) {
        drawSpriteText(getString(textId), object, 0, 0, -1);
    }

    /**
     * Flag 0 raises colorTable[0][3] to at least 2 unless it already holds 3: 0 or 1 become 2, and
     * 2 stays. For other flags, and for flag 0 when the value is 3, the flag's bit is cleared in
     * activeMask.
     */
    static final void clearFlag(int flag, boolean set) {
        if (flag == 0 && colorTable[0][3] != 3) {
            if (colorTable[0][3] < 2) {
                colorTable[0][3] = 2;
            }
        } else {
            activeMask &= ~(1 << flag);
            // Only flags 0 to 4 also clear dirtyFlags; flag 3 clears bit 0x08 in both masks, while
            // flag 6 clears activeMask only.
            if ((1 << flag & 0x1f) != 0) {
                dirtyFlags &= ~(1 << flag);
            }
        }
    }

    /**
     * With a GameLayout active layer set, the clip is stored in GameLayout's static fields instead
     * of on the Graphics.
     */
    static final void drawClipRect(Graphics g, int x, int y, int w, int h) {
        if (GameLayout.activeLayer != null) {
            GameLayout.animFrame = x;
            GameLayout.bonusA = y;
            GameLayout.livesLeft = w;
            GameLayout.bonusC = h;
        } else {
            g.setClip(x, y, w, h);
        }
    }

    static final void fillRectRaw(Graphics g, int x, int y, int w, int h, int a, int b) {
        g.fillRect(x, y, w, h, a, b);
    }

    // Anti-aliased line: each step draws two pixels whose alpha is split by the sub-pixel position
    private static void drawSmoothLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps along the longer axis so that every step moves one whole pixel, with the other
        // axis kept in 16.16 fixed point.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            int endAlpha;
            int startX;
            int endY;
            // Orders the ends so the walk goes left to right. Afterwards startX, y2 and alpha2
            // describe the left end, and x1, endY and endAlpha the right end.
            if (x2 < x1) {
                endAlpha = alpha1;
                startX = x2;
                endY = y1;
            } else {
                startX = x1;
                endAlpha = alpha2;
                x1 = x2;
                endY = y2;
                alpha2 = alpha1;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int step;
            if (spanX != 0) {
                // Slope in 16.16: spanY 5 over spanX 10 gives 32768, half a pixel per column. A
                // zero span yields 0 instead of dividing by zero.
                step = (spanY << 16) / spanX;
            } else {
                step = 0;
            }
            int start = (y2 << 16) + 0 + step;
            int alphaStep;
            if (spanX != 0) {
                // Alpha changes linearly from one end to the other, also in 16.16 fixed point.
                alphaStep = (endAlpha - alpha2 << 16) / spanX;
            } else {
                alphaStep = 0;
            }
            int[] pixels = GameLayout.getPixelBuffer((int[]) null);
            int startAlpha = alpha2 << 16;
            int pos;
            // Starts at the clip's left edge when the line begins left of it.
            if (startX > g.getClipX()) {
                pos = startX;
            } else {
                pos = g.getClipX();
            }
            if (x1 >= g.getClipX() + g.getClipWidth()) {
                x1 = g.getClipX() + g.getClipWidth();
            }
            // Moves the cross coordinate and alpha on by the columns clipped away; startX 10 with
            // clip x 15 adds 5 steps.
            int skipped = pos - startX;
            int cross = start + step * skipped;
            int alpha = startAlpha + skipped * alphaStep;
            int clipEnd = g.getClipY() + g.getClipHeight();
            int clipStart = g.getClipY();
            int drawn = 0;
            for (; pos < x1; pos++) {
                int crossPos = cross >> 16;
                if (crossPos >= clipStart && crossPos < clipEnd) {
                    drawn = 1;
                    // The sub-pixel fraction splits the weight between the two rows. A fraction of
                    // 0x4000 gives weights 191 and 64.
                    int fraction = 0xffff & cross;
                    // Weight times the 16.16 alpha, masked to the top byte, gives roughly weight *
                    // alpha / 256 as the pixel's alpha. With alpha 255 that is about 190 and 63,
                    // and the colour is ORed in below.
                    pixels[0] = (65535 - fraction >> 8) * alpha & ~0xffffff | color;
                    pixels[1] = (fraction >> 8) * alpha & ~0xffffff | color;
                    drawRgb(g, pixels, 0, 1, pos, crossPos, 1, 2, true, true, 0, -1, true);
                    cross += step;
                    alpha += alphaStep;
                } else {
                    cross += step;
                    alpha += alphaStep;
                    // A straight line cannot re-enter the clip band once it has left it, so the
                    // rest of the walk is skipped.
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        } else {
            int endAlpha;
            int startX;
            int endY;
            // Afterwards startX, y2 and alpha2 describe the top end, and x1, endY and endAlpha the
            // bottom end.
            if (y2 < y1) {
                endAlpha = alpha1;
                startX = x2;
                endY = y1;
            } else {
                startX = x1;
                endAlpha = alpha2;
                x1 = x2;
                endY = y2;
                alpha2 = alpha1;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int step;
            if (spanY != 0) {
                step = (spanX << 16) / spanY;
            } else {
                step = 0;
            }
            int start = (startX << 16) + 0 + step;
            int alphaStep;
            if (spanY != 0) {
                alphaStep = (endAlpha - alpha2 << 16) / spanY;
            } else {
                alphaStep = 0;
            }
            int startAlpha = alpha2 << 16;
            int[] lineBuffer = GameLayout.lineBuffer;
            int pos;
            // Clamps the walk to the clip's top and bottom edges, moving the cross coordinate and
            // alpha on by the skipped rows.
            if (y2 > g.getClipY()) {
                pos = y2;
            } else {
                pos = g.getClipY();
            }
            if (endY >= g.getClipY() + g.getClipHeight()) {
                endY = g.getClipY() + g.getClipHeight();
            }
            int skipped = pos - y2;
            int cross = start + step * skipped;
            int alpha = startAlpha + skipped * alphaStep;
            int clipEnd = g.getClipX() + g.getClipWidth();
            int clipStart = g.getClipX();
            int drawn = 0;
            for (; pos < endY; pos++) {
                int crossPos = cross >> 16;
                if (crossPos >= clipStart && crossPos < clipEnd) {
                    drawn = 1;
                    int fraction = 0xffff & cross;
                    lineBuffer[0] = (65535 - fraction >> 8) * alpha & ~0xffffff | color;
                    lineBuffer[1] = (fraction >> 8) * alpha & ~0xffffff | color;
                    drawRgb(g, lineBuffer, 0, 2, crossPos, pos, 2, 1, true, true, 0, -1, true);
                    cross += step;
                    alpha += alphaStep;
                } else {
                    cross += step;
                    alpha += alphaStep;
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads entry 0 of the selected resource: a header value, a string count, one cumulative end
     * offset per string, then all the UTF-8 text.
     */
    private static void loadMenuStrings(String path, int index) {
        selectResource(path);
        readAvailable(0);
        readHeaderValue();
        int textCount = readStreamInt();
        new StringBuffer().append("LoadMenuString textCount=").append(textCount);
        menuStrings = new String[textCount];
        int[] ends = new int[textCount];
        for (int i = 0; i < textCount; i++) {
            ends[i] = readStreamInt();
        }
        // The last cumulative end is the total text length.
        int total = ends[textCount - 1];
        byte[] text = new byte[total];
        readBytes(text, 0, total);
        finishRead();
        int i = 0;
        // String i spans ends[i - 1] to ends[i]; ends {5, 12} give bytes 0 to 4 and bytes 5 to 11.
        // A decoding error stops the loop and leaves the later strings null.
        while (i < textCount) {
            try {
                if (i == 0) {
                    menuStrings[i] = new String(text, 0, ends[i], "UTF-8");
                } else {
                    menuStrings[i] = new String(text, ends[i - 1], ends[i] - ends[i - 1], "UTF-8");
                }
                i++;
                continue;
            } catch (Exception exc) {}
            break;
        }
    }

    /**
     * The text is drawn with the layout record at frameData[19][index].
     */
    private static void drawTextAt(String text, int slot, int index, int x, int y, int align) {
        drawTextSimple(text, frameData[19][index], 0, 0, 0);
    }

    /**
     * object is a layout record. Elements 2 and 3 give its position, and 12 to 14 give the slide
     * time and offsets for computeOffset. Elements 5, 6, 9 and 10 go to drawText, and element 8 is
     * the mode used when textMode is negative.
     */
    private static void drawSpriteText(String text, short[] object, int x, int y, int textMode) {
        int[] p = computeOffset(object[12], object[13], object[14], x, y);
        int dx = p[0];
        int dy = p[1];
        short type = object[9];
        drawText(text, dx + object[2], object[3] + dy, object[5], object[6], object[10], type,
                textMode < 0 ? (int) object[8] : textMode);
    }

    /**
     * Splits a blob into entries of blocks, recording a code per entry. Every script operation is
     * walked only to find where each block ends. Null data leaves all state unchanged.
     */
    private static void parseStringBlocks(byte[] data) {
        if (data != null) {
            short count = (short) data[0];
            scriptData = new byte[count][][];
            codes = new short[count];
            blockOffsets = new int[count][];
            int pos = 0 + 1;
            for (int entry = 0; entry < count; entry++) {
                // Little-endian 16-bit code: bytes 0x34, 0x12 give 0x1234.
                codes[entry] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                byte blockCount = data[pos];
                scriptData[entry] = new byte[blockCount][];
                blockOffsets[entry] = new int[blockCount];
                // Moves past the block-count byte and two more header bytes that are not read
                // here.
                pos = pos + 1 + 2;
                int block = 0;
                while (block < blockCount) {
                    byte type = data[pos];
                    // A block header is its type byte and one more byte; types 2 and 3 carry two
                    // extra header bytes.
                    int scriptStart = pos + 1 + 1;
                    switch (type) {
                        case 2:
                            scriptStart += 2;
                            break;
                        case 3:
                            scriptStart += 2;
                            break;
                        default:
                            break;
                    }
                    // The script count comes right before the scripts. scriptStart then points at
                    // the first script, and its distance from the block start is what blockOffsets
                    // records.
                    short scriptCount = (short) ((data[scriptStart] & 0xff) + ((data[scriptStart + 1] & 0xff) << 8));
                    scriptStart += 2;
                    int end = scriptStart;
                    for (int script = 0; script < scriptCount; script++) {
                        // Each script has two leading bytes, then an operation count byte, then
                        // that many operations.
                        end += 2;
                        byte opCount = data[end];
                        end++;
                        for (int op = 0; op < opCount; op++) {
                            int next = end + 1;
                            byte opcode = data[end];
                            if (opcode >= 100) {
                                end = mapOpcode(opcode) + next;
                            } else {
                                // Skip the opcode's arguments
                                switch (opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        end = next + 2 + 2;
                                        break;
                                    case 22:
                                        end = next + 2;
                                        break;
                                    case 23:
                                    case 24:
                                    case 43:
                                    case 44:
                                        end = next + 4;
                                        break;
                                    case 25:
                                        end = next + 2;
                                        break;
                                    case 32:
                                    case 42:
                                        end = next + 1;
                                        break;
                                    case 34:
                                    case 35:
                                    case 36:
                                        // Opcode 34 skips 4 argument bytes, 35 skips 6 and 36
                                        // skips 8.
                                        end = ((opcode - 34) % 3 + 1 << 1) + 2 + next;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        // Same pattern without the extra 2: opcode 37 skips 2
                                        // bytes, 38 skips 4 and 39 skips 6.
                                        end = ((opcode - 34) % 3 + 1 << 1) + next;
                                        break;
                                    case 99:
                                        end = next + 8;
                                        break;
                                    default:
                                        // Any other opcode below 100 has no argument bytes.
                                        end = next;
                                        break;
                                }
                            }
                        }
                    }
                    // The block runs from its type byte to the end of its last operation.
                    int blockSize = end - pos;
                    scriptData[entry][block] = new byte[blockSize + 2];
                    blockOffsets[entry][block] = scriptStart - pos;
                    System.arraycopy(data, pos, scriptData[entry][block], 0, blockSize);
                    // The script offset is appended as two little-endian bytes
                    scriptData[entry][block][blockSize] = (byte) blockOffsets[entry][block];
                    scriptData[entry][block][blockSize + 1] = (byte) (blockOffsets[entry][block] >> 8);
                    block++;
                    pos = end;
                }
            }
            cooldowns = new short[count];
            // One cooldown slot per entry, then the slots are reset for the new data.
            resetScriptSlots();
        }
    }

    // Brightens each destination pixel by the matching source pixel and sets its alpha
    private static final void blendPixels(int[] src, int srcOffset, int srcBase, int srcRowStep, int[] dest, int row,
            int rowStep, int rowEnd, int count, int srcStep, int alpha) {
        // The given alpha replaces each destination pixel's alpha.
        int alphaBits = (alpha & 0xff) << 24;
        int destIndex = 0;
        // The row loop ends only when row equals rowEnd exactly, so rowStep must land on rowEnd.
        while (row != rowEnd) {
            int srcIndex = srcOffset + srcBase;
            // Runs count + 1 times per row. destIndex keeps counting across rows, while the source
            // restarts at srcOffset + srcBase each row.
            for (int n = count; n >= 0; n--) {
                int srcPixel = src[srcIndex];
                int destPixel = dest[destIndex];
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int destRed = destPixel >> 16 & 0xff;
                int destGreen = destPixel >> 8 & 0xff;
                int destBlue = destPixel & 0xff;
                // Each channel becomes dest + src * dest / 64, capped at 255. Dest red 100 with
                // source 32 gives 150; with source 255 it gives 498, capped to 255.
                int red = ((srcPixel >> 16 & 0xff) * destRed >> 6) + destRed;
                if (red > 255) {
                    red = 255;
                }
                int green = (srcGreen * destGreen >> 6) + destGreen;
                if (green > 255) {
                    green = 255;
                }
                int blue = (srcBlue * destBlue >> 6) + destBlue;
                if (blue > 255) {
                    blue = 255;
                }
                dest[destIndex] = blue | (red << 16 | alphaBits | green << 8);
                srcIndex += srcStep;
                destIndex++;
            }
            row += rowStep;
            srcOffset += srcRowStep;
        }
    }

    /**
     * Draws one layout record from sprite sheet slot object[5]. A null sheet draws nothing.
     */
    private static void drawFrameObject(short[] object, int x, int y) {
        short slot = object[5];
        short frame = object[6];
        short spriteIndex = object[17];
        short offsetTime = object[14];
        short offsetX = object[15];
        short offsetY = object[16];
        GameLayout sheet = spriteSheets[slot];
        if (sheet != null) {
            int[] offset = computeOffset(offsetTime, offsetX, offsetY, 0, 0);
            int dx = offset[0];
            int dy = offset[1];
            int savedFrame = sheet.getFrame();
            // When object[9] is 1 the sheet is switched to frame object[8], and it is restored
            // after drawing.
            if (object[9] == 1) {
                sheet.setFrame(object[8]);
            }
            // A live cell sprite (state 0 or more) is moved to the object's position and updated
            // instead of drawing a sheet frame.
            if (spriteIndex >= 0 && cellSprites[spriteIndex].state >= 0) {
                Audio sprite = cellSprites[spriteIndex];
                int posX = object[2] + dx;
                int posY = object[3] + dy;
                sprite.posX = posX;
                sprite.posY = posY;
                cellSprites[spriteIndex].update();
            } else if (frame != 255) {
                // Frame 255 draws nothing. Frame 106 is raised 10 pixels, and frames 45 to 48 are
                // lowered 70 pixels.
                if (frame == 106) {
                    sheet.draw(graphics, frame, object[2] + dx, object[3] + dy - 10, 0, 0, 0);
                } else if (frame != 45 && frame != 46 && frame != 47 && frame != 48) {
                    sheet.draw(graphics, frame, object[2] + dx, object[3] + dy, 0, 0, 0);
                } else {
                    sheet.draw(graphics, frame, object[2] + dx, object[3] + dy + 70, 0, 0, 0);
                }
            }
            sheet.setFrame(savedFrame);
        }
    }

    /**
     * box is left, top, right, bottom. Returns true when it overlaps the rectangle (x, y) to (x2,
     * y2), edges included; box {0,0,10,10} touches (10,10)-(20,20) at a corner and returns true.
     */
    static final boolean hitTest(int[] box, int x, int y, int x2, int y2) {
        return box[2] < x ? false : box[0] > x2 ? false : box[3] < y ? false : box[1] <= y2;
    }

    /**
     * Reads one whole entry into a new array, in pieces no larger than the stream reports
     * available. Returns null if setup fails; a read error returns the buffer only partly filled.
     */
    private static byte[] readEntryBytes(String path, int index, boolean flag) {
        selectResource(path);
        int remaining;
        int offset;
        int available;
        InputStream in;
        byte[] buffer;
        try {
            remaining = readEntrySize(index);
            in = GameState.dataStream;
            available = in.available();
            buffer = new byte[remaining];
            offset = 0;
        } catch (Throwable exc) {
            return null;
        }
        while (remaining > 0) {
            try {
                int read = readInto(in, buffer, offset, Math.min(remaining, available));
                offset += read;
                // Keeps readCount in step with the stream so a later readEntrySize knows how far
                // it has gone.
                readCount += read;
                remaining -= read;
                // The entry continues in the next chunk file
                if (remaining != 0 && read != -1) {
                    in = openDataStream(path, chunkIndex + 1, null, 0);
                    available = in.available();
                    continue;
                }
            } catch (Throwable exc) {}
            break;
        }
        return buffer;
    }

    // Eased slide-in offset for the current transition
    private static int[] computeOffset(int time, int dx, int dy, int x, int y) {
        if (phase == 0 || phase == 2 || delay == 0) {
            int elapsed = 700 - delay;
            if (phase == 0) {
                elapsed += time;
            }
            int step = (phase == 2 ? elapsed - time : elapsed) * 50 / 1000;
            if (step >= 0) {
                int remaining = 0;
                int total = 0;
                // total is 1 + 2 + ... + 35 = 630, and total - remaining is the sum of k below
                // step. Step 10 gives 45, so 45/630 of dx is applied and the motion speeds up.
                // Step 36 or more applies all of dx, and step 0 or 1 applies none.
                for (int k = 1; k <= 35; k++) {
                    total += k;
                    if (k >= step) {
                        remaining += k;
                    }
                }
                // With delay 0 in another phase, step is 35, so 595/630 of the offset is applied.
                x = (total - remaining) * dx / total + 0 + x;
                y = (total - remaining) * dy / total + 0 + y;
            }
        }
        return new int[]{x, y};
    }

    /**
     * Returns x, y, width, height. A frame with sub-parts uses sub-box 0 as an offset plus size;
     * otherwise getFrameRect's two corners are turned into a size.
     */
    private static int[] frameBounds(short[] object) {
        int[] result = new int[4];
        short slot = object[5];
        short frame = object[6];
        short x = object[2];
        short y = object[3];
        GameLayout sheet = spriteSheets[slot];
        if (sheet.getSubCount(frame) > 0) {
            int[] rect = new int[4];
            sheet.getFrameBox(frame, 0, rect, 0);
            result[0] = rect[0] + x;
            result[1] = rect[1] + y;
            result[2] = rect[2];
            result[3] = rect[3];
        } else {
            int[] rect = new int[4];
            sheet.getFrameRect(rect, frame, x, y, 0, false);
            result[0] = rect[0];
            result[1] = rect[1];
            result[2] = rect[2] - rect[0];
            result[3] = rect[3] - rect[1];
        }
        return result;
    }

    /**
     * Language menu: step 0 opens menu 4 at the current languageId, step 3 saves the choice in
     * menuSelections[3], step 1 handles keys and step 2 redraws.
     */
    private static void languageMenuState(int step) {
        if (step == 0) {
            openMenu(4, languageItems, 5);
            setCursor(2, 0, false);
            menuCursorX = 1;
            menuCursorY = 0;
            needsRedraw = true;
            cursorRow = 0;
            initMenuList();
            setSoftKeys(10, 6);
            selectedIndex = languageId;
        }
        if (step == 3) {
            menuSelections[3] = selectedIndex;
        }
        if (step == 1) {
            // A pending confirmation commits only on screen 63 with screenParam 1; otherwise
            // confirmed is cleared.
            if (confirmPending) {
                confirmPending = false;
                menuCursorY = 0;
                menuCursorX = 1;
                if (currentScreen == 63 && screenParam == 1) {
                    commitSelection();
                    refreshLayout();
                    showMessage(getString(64));
                    confirmed = true;
                    layoutCache = null;
                    menuReady = true;
                } else {
                    confirmed = false;
                }
            } else {
                updateMenuList();
                int action = getKeyAction();
                // Once leaving has begun (menuPhase 4), input is ignored so no second choice can
                // start.
                if (menuPhase == 4) {
                    action = -1;
                }
                if (action != 5 && action != 11) {
                    // Action 19, or the idle counter reaching idleLimit, leaves for state 10
                    // unless mode is 2.
                    if ((action == 19 || idleTicks == idleLimit) && mode != 2) {
                        layoutCache = null;
                        playSound(45);
                        menuPhase = 4;
                        nextState = 10;
                        idleTicks = 0;
                    }
                } else {
                    playSound(24);
                    pendingMenuId = 47;
                    // The mask drops the top four bits. Values 174 to 179 map to languageId 0, 1,
                    // 3, 2, 4 and 5 and load the matching folder.
                    if ((languageEntries[selectedIndex] & 0xfffffff) == 174) {
                        languageId = 0;
                        loadMenuStrings("/EN", 0);
                        loadTextPack("/EN", 10);
                    } else if ((languageEntries[selectedIndex] & 0xfffffff) == 175) {
                        languageId = 1;
                        loadMenuStrings("/FR", 0);
                        loadTextPack("/FR", 10);
                    } else if ((languageEntries[selectedIndex] & 0xfffffff) == 177) {
                        languageId = 3;
                        loadMenuStrings("/ES", 0);
                        loadTextPack("/ES", 10);
                    } else if ((languageEntries[selectedIndex] & 0xfffffff) == 176) {
                        languageId = 2;
                        loadMenuStrings("/DE", 0);
                        loadTextPack("/DE", 10);
                    } else if ((languageEntries[selectedIndex] & 0xfffffff) == 178) {
                        languageId = 4;
                        loadMenuStrings("/IT", 0);
                        loadTextPack("/IT", 10);
                    } else if ((languageEntries[selectedIndex] & 0xfffffff) == 179) {
                        languageId = 5;
                        loadMenuStrings("/BR", 0);
                        loadTextPack("/BR", 10);
                    }
                    refreshLayout();
                    String folder = getLanguageFolder(languageId);
                    loadMenuStrings(folder, 0);
                    loadTextPack(folder, 10);
                    // The intro (state 3) is entered at most once, because introShown stays set;
                    // otherwise the menu leaves for state 10.
                    if (introEnabled && !introShown) {
                        setState(3);
                        introShown = true;
                    } else {
                        menuPhase = 4;
                        nextState = 10;
                    }
                }
            }
            refreshInput(true);
            needsRedraw = true;
        }
        // Redraws only when something requested it, and skips the menu list once menuReady is set.
        if (step == 2 && (needsRedraw || forceRedraw)) {
            clearBackground(1);
            drawHeader(getString(173), 1, 1, 0, 0);
            if (!menuReady) {
                drawMenu();
            }
            needsRedraw = false;
        }
    }
}
