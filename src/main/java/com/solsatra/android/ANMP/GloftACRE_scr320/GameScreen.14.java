package com.solsatra.android.ANMP.GloftACRE_scr320;
import java.io.IOException;
import java.io.InputStream;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    private static int                tickCount;
    private static int                stepCount;
    public static int                 screenId;
    private static int                subState;
    public static int                 selectedIndex;
    private static int                slotCount;
    private static int                visibleRows;
    private static int                loadProgress;
    private static int                loadTotal;
    public static boolean             isLoading;
    private static boolean            needsRepaint;
    public static byte[]              saveData;
    public static int                 prevGameState;
    private static Actor[]            actorSlots2;
    public static boolean             soundOn;
    private static int                frameLimitMs;
    private static boolean            isPaused;
    private static int[]              colorTable;
    public static int                 levelIndex;
    private static byte[]             levelBytes;
    private static byte[][][]         levelTiles;
    private static short[]            levelIds;
    private static short[]            keyTimers;
    private static int[][]            levelTileCounts;
    public static boolean             inputLocked;
    private static boolean            soundLoaded;
    public static Font[]              sprites2;
    private static InputStream        packStream;
    private static String             dataName;
    private static int                dataSource;
    public  static Graphics           graphics          = null;
    private static int[]              colOffsets;
    private static byte[]             tempBuffer;
    private static int                pendingSlot;
    static int                        spriteSlotA;
    private static int                spriteSlotB;
    private static int                spriteSlotC;
    private static int                spriteSlotD;
    private static String[]           highTextTable;
    private static int[]              rowValues;
    private static int[]              columnValues;
    private static int[]              indexTable;
    private static int                actorCursor;
    public static int                 displayMode;
    public static boolean             menuVisible;
    private static byte[]             packBuffer;
    public static int                 keyState;
    public static int[]                 keyPressed;
    static short[][][]                tileMap;
    static Font[]                     sprites;
    private static short[][]          labelRows;
    static int[][]                    tileOffsets;
    private static short[][]          layoutRows;
    private static int                animFrame;
    private static Actor[]            actorSlots;
    private static int                cursorIndex;
    static int                        activeFrame;
    private static boolean            rowsReady;
    private static int                timerValue;
    private static int[]              scoreTable;
    private static boolean            scrollAmount;
    public static boolean             menuOpen;
    private static int                cursorX;
    private static int                cursorY;
    private static boolean            cursorVisible;
    public static int                 selectedOption;
    private static int                transitionStep;

    // Draws an anti-aliased line with interpolated alpha, clipped to the context's clip rectangle.
    private static void drawLineClipped(Graphics g, int x1, int y1, int x2, int y2,
                                        int colorBase, int colorStart, int colorEnd) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Steps one pixel at a time along the longer axis and spreads coverage over the two
        // neighbouring pixels across the shorter one.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            int endAlpha;
            int startX;
            int endY;
            // Normalises the endpoints so iteration runs toward larger coordinates. Afterwards
            // startX, y2 and colorEnd describe the start, and x1, endY and endAlpha describe the
            // end. As passed in, colorStart is the alpha at (x1, y1) and colorEnd the alpha at
            // (x2, y2).
            if (x2 < x1) {
                endAlpha = colorStart;
                startX = x2;
                endY = y1;
            } else {
                startX = x1;
                endAlpha = colorEnd;
                x1 = x2;
                endY = y2;
                colorEnd = colorStart;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int slope;
            if (spanX != 0) {
                // This is 16.16 fixed point: spanY 3 over spanX 10 gives 196608 / 10 = 19660,
                // about 0.3 pixels per step. With a zero span the loop draws nothing, so the zero
                // slope only avoids dividing by zero.
                slope = (spanY << 16) / spanX;
            } else {
                slope = 0;
            }
            // The start position already includes one slope step.
            int fixedStart = (y2 << 16) + 0 + slope;
            int alphaStep;
            if (spanX != 0) {
                alphaStep = (endAlpha - colorEnd << 16) / spanX;
            } else {
                alphaStep = 0;
            }
            int[] pixels = Font.getPixelBuffer(null);
            int startAlpha = colorEnd << 16;
            int x;
            // Clips to the horizontal clip range. Pixels skipped on the left still advance
            // position and alpha, so the visible part keeps the same course and fade.
            if (startX > g.getClipX()) {
                x = startX;
            } else {
                x = g.getClipX();
            }
            if (x1 >= g.getClipX() + g.getClipWidth()) {
                x1 = g.getClipX() + g.getClipWidth();
            }
            int skipped = x - startX;
            int fixedPos = fixedStart + slope * skipped;
            int alpha = startAlpha + skipped * alphaStep;
            int clipEnd = g.getClipY() + g.getClipHeight();
            int clipStart = g.getClipY();
            int drawn = 0;
            for (; x < x1; x++) {
                int pos = fixedPos >> 16;
                if (pos >= clipStart && pos < clipEnd) {
                    drawn = 1;
                    int frac = 0xffff & fixedPos;
                    // Coverage (0 to 255, from the fractional position) times the 16.16 alpha
                    // leaves the blended alpha in the top byte. Coverage 255 and alpha 255 give
                    // 65025 << 16, whose top byte is 254. colorBase is ORed in unmasked.
                    pixels[0] = (65535 - frac >> 8) * alpha & ~0xffffff | colorBase;
                    pixels[1] = (frac >> 8) * alpha & ~0xffffff | colorBase;
                    // The two weighted pixels are painted one above the other at column x.
                    drawRgb(g, pixels, 0, 1, x, pos, 1, 2, true, true, 0, -1, true);
                    fixedPos += slope;
                    alpha += alphaStep;
                } else {
                    fixedPos += slope;
                    alpha += alphaStep;
                    // The cross-axis position moves monotonically. Once the line has been inside
                    // the clip range and leaves it, no later pixel can be visible.
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        } else {
            int endAlpha;
            int startX;
            int endY;
            if (y2 < y1) {
                endAlpha = colorStart;
                startX = x2;
                endY = y1;
            } else {
                startX = x1;
                endAlpha = colorEnd;
                x1 = x2;
                endY = y2;
                colorEnd = colorStart;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int slope;
            if (spanY != 0) {
                slope = (spanX << 16) / spanY;
            } else {
                slope = 0;
            }
            int fixedStart = (startX << 16) + 0 + slope;
            int alphaStep;
            if (spanY != 0) {
                alphaStep = (endAlpha - colorEnd << 16) / spanY;
            } else {
                alphaStep = 0;
            }
            int startAlpha = colorEnd << 16;
            int[] pixels = Font.sharedPixels;
            int y;
            if (y2 > g.getClipY()) {
                y = y2;
            } else {
                y = g.getClipY();
            }
            if (endY >= g.getClipY() + g.getClipHeight()) {
                endY = g.getClipY() + g.getClipHeight();
            }
            int skipped = y - y2;
            int fixedPos = fixedStart + slope * skipped;
            int alpha = startAlpha + skipped * alphaStep;
            int clipEnd = g.getClipX() + g.getClipWidth();
            int clipStart = g.getClipX();
            int drawn = 0;
            for (; y < endY; y++) {
                int pos = fixedPos >> 16;
                if (pos >= clipStart && pos < clipEnd) {
                    drawn = 1;
                    int frac = 0xffff & fixedPos;
                    pixels[0] = (65535 - frac >> 8) * alpha & ~0xffffff | colorBase;
                    pixels[1] = (frac >> 8) * alpha & ~0xffffff | colorBase;
                    // Here the weighted pair lies side by side on row y.
                    drawRgb(g, pixels, 0, 2, pos, y, 2, 1, true, true, 0, -1, true);
                    fixedPos += slope;
                    alpha += alphaStep;
                } else {
                    fixedPos += slope;
                    alpha += alphaStep;
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        }
    }

    public static void writeObjectState(GameEngine obj) {
        // The player, objects flagged 8192 or 2097152, and objects with a negative typeId get no
        // record. actorCursor is not bounds-checked, so a record running past saveData throws
        // ArrayIndexOutOfBoundsException.
        if (!obj.hasFlag(8192) && !obj.hasFlag(2097152) && obj != GameEngine.player && obj.typeId >= 0) {
            short mask = CommandListener.saveMasks[obj.typeId];
            // Record fields follow the mask bits in the order 2, 0x10, 4, 8, 0x40, 0x100, 0x20,
            // 0x80, not in ascending order. runSceneLoop reads them back in exactly this order and
            // with the same widths.
            if ((mask & 2) != 0) {
                writeShort(saveData, actorCursor, (short) obj.x);
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) obj.y);
                actorCursor += 2;
            }
            if ((mask & 0x10) != 0) {
                writeInt(saveData, actorCursor, obj.stateFlags);
                actorCursor += 4;
                writeInt(saveData, actorCursor, obj.stateFlags2);
                actorCursor += 4;
            }
            if ((mask & 4) != 0) {
                // Bounds are stored shifted right by 8 and shifted back on load, so their low 8
                // bits are lost. For example, 0x1234 is saved as 0x12 and restored as 0x1200.
                writeShort(saveData, actorCursor, (short) (obj.boundX1 >> 8));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) (obj.boundY1 >> 8));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) (obj.boundX2 >> 8));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) (obj.boundY2 >> 8));
                actorCursor += 2;
            }
            // The params count is not written, so the reader relies on the object having the same
            // params length when it restores them.
            if ((mask & 8) != 0 && obj.params != null) {
                for (int i = 0; i < obj.params.length; i++) {
                    writeInt(saveData, actorCursor, obj.params[i]);
                    actorCursor += 4;
                }
            }
            if ((mask & 0x40) != 0) {
                writeShort(saveData, actorCursor, (short) obj.getAnim());
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) obj.sprite.animFrame);
                actorCursor += 2;
                writeInt(saveData, actorCursor, obj.animState);
                actorCursor += 4;
            }
            if ((mask & 0x100) != 0) {
                writeShort(saveData, actorCursor, (short) obj.getAnim());
                actorCursor += 2;
            }
            if ((mask & 0x20) != 0) {
                // Only the part of moveX above bit 16 is kept. moveTimer and moveDuration are
                // truncated to short but still take four bytes each.
                writeShort(saveData, actorCursor, (short) (obj.moveX >> 16));
                actorCursor += 2;
                writeShort(saveData, actorCursor, (short) obj.moveY);
                actorCursor += 2;
                writeInt(saveData, actorCursor, (short) obj.moveTimer);
                actorCursor += 4;
                writeInt(saveData, actorCursor, (short) obj.moveDuration);
                actorCursor += 4;
            }
            if ((mask & 0x80) != 0) {
                saveData[actorCursor++] = obj.isDisabled() ? (byte) 1 : (byte) 0;
            }
        }
    }

    private static void loadTextSet(String name) {
        // The data file is reopened only when no stream is open, when the name is null, or when it
        // differs from the one already open.
        if (packStream == null || name == null || name.compareTo(dataName) != 0) {
            dataSource = 1;
            openDataFile(name, 0, null, 0);
        }
    }

    private static void loadStrings(String name, int index) {
        loadTextSet(name);
        availableBytes(10);
        readByte();
        int count = readInt();
        new StringBuffer().append("LoadGuildString textCount=").append(count);
        highTextTable = new String[count];
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = readInt();
        }
        // The last offset is the total text size. A count of 0 makes this index -1 and throws.
        int size = offsets[count - 1];
        byte[] bytes = new byte[size];
        readBlock(bytes, 0, size);
        finishLoad();
        // Offsets are cumulative end positions of each string; stop at the first decoding failure.
        int textIndex = 0;
        // For example, offsets {3, 8} give string 0 from bytes 0 to 3 and string 1 from bytes 3 to
        // 8 (5 bytes). Entries after a failed conversion stay null.
        while (textIndex < count) {
            try {
                if (textIndex == 0) {
                    highTextTable[textIndex] = new String(bytes, 0, offsets[textIndex], "UTF-8");
                } else {
                    highTextTable[textIndex] = new String(bytes, offsets[textIndex - 1], offsets[textIndex] - offsets[textIndex - 1], "UTF-8");
                }
                textIndex++;
                continue;
            } catch (Exception e) {}
            break;
        }
    }

    private static void drawString(String text, short[] frame, int x, int y, int color) {
        int[] offset = getSlideOffset(frame[12], frame[13], frame[14], x, y);
        int offsetX = offset[0];
        int offsetY = offset[1];
        short align = frame[9];
        // A negative color selects the frame's own colour at index 8.
        drawLayoutText(text, offsetX + frame[2], frame[3] + offsetY, frame[5], frame[6], frame[10], align, color < 0 ? (int) frame[8] : color);
    }

    private static void runSceneLoop(boolean restore) {
        // Runs at most twice. A restore request without a saved hero (the first short of
        // heroSaveData is 0) falls back to a fresh start on the second pass.
        while (true) {
            GameEngine.clearAll();
            resetTables();
            GameEngine.resetAll();
            menuOpen = false;
            scrollAmount = false;
            if (!restore) {
                GameEngine.resetLevel();
                // The same argument array is passed to every spawn call below.
                int[] spawnArgs = {-10, 0, 0, -1, 768, 0};
                GameEngine.spawn(503, spawnArgs);
                GameEngine.spawn(501, spawnArgs);
                GameEngine.spawn(500, spawnArgs);
                if (colOffsets[levelIndex] == 2) {
                    GameEngine.partner = GameEngine.spawn(520, spawnArgs);
                    GameEngine.hasPartner = true;
                } else {
                    GameEngine.hasPartner = false;
                }
                parseLevelData(levelBytes);
                switchState(27);
                initSlots();
                setMusicTrack(ActorTable.codes[levelIndex], false);
                return;
            }
            if (readShort(GameEngine.records, 0) != 0) {
                break;
            }
            restore = false;
        }
        GameEngine.player.x = readShort(GameEngine.records, 2);
        GameEngine.player.y = readShort(GameEngine.records, 4);
        GameEngine.player.posZ = readShort(GameEngine.records, 6);
        GameEngine.player.setFlipped(readShort(GameEngine.records, 10) == 1);
        GameEngine obj = GameEngine.objectLists[0];
        // Object records in saveData start at byte 147.
        actorCursor = 147;
        // Sound is off while objects are re-stated, and its previous setting is restored
        // afterwards.
        boolean savedSoundOn = soundOn;
        soundOn = false;
        while (obj != null) {
            if (obj.hasFlag(2097152)) {
                obj = obj.next;
                obj.attached.refresh();
                continue;
            }
            if ((obj.hitPoints > 0 && obj != GameEngine.player || obj == GameEngine.player) && !obj.hasFlag(8192) && obj != GameEngine.player && obj.typeId >= 0) {
                // Fields must be read in the order and widths writeObjectState writes them. A
                // mismatch shifts the data for every later object in saveData.
                short mask = CommandListener.saveMasks[obj.typeId];
                if ((mask & 2) != 0) {
                    obj.setX(readShort(saveData, actorCursor));
                    actorCursor += 2;
                    obj.setY(readShort(saveData, actorCursor));
                    actorCursor += 2;
                } else {
                    obj.setX(obj.spawnData[1]);
                    obj.setY(obj.spawnData[2]);
                }
                if ((mask & 0x10) != 0) {
                    obj.stateFlags = read(saveData, actorCursor);
                    actorCursor += 4;
                    obj.stateFlags2 = read(saveData, actorCursor);
                    actorCursor += 4;
                } else {
                    // Bits 0x8300 of the current flags survive the reset to the spawn defaults.
                    int keptFlags = obj.stateFlags & 0x8300;
                    obj.stateFlags = obj.spawnData[4];
                    obj.stateFlags = keptFlags | obj.stateFlags;
                    obj.stateFlags2 = obj.spawnData[5];
                }
                if ((mask & 4) != 0) {
                    obj.boundX1 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                    obj.boundY1 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                    obj.boundX2 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                    obj.boundY2 = readShort(saveData, actorCursor) << 8;
                    actorCursor += 2;
                } else {
                    obj.resetBounds();
                }
                if ((mask & 8) != 0 && obj.params != null) {
                    for (int i = 0; i < obj.params.length; i++) {
                        obj.params[i] = read(saveData, actorCursor);
                        actorCursor += 4;
                    }
                }
                if ((mask & 0x40) != 0) {
                    short anim = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    short frame = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    int state = read(saveData, actorCursor);
                    actorCursor += 4;
                    // The saved state is split into its upper and lower 16 bits for setAnimState.
                    int stateHigh = ~0xffff & state;
                    int stateLow = 0xffff & state;
                    // -86065491 marks an object without a saved animation state
                    if (state != -86065491) {
                        obj.animState = state;
                        obj.clearFlags(4194304);
                        obj.setAnimState(anim, stateHigh, stateLow);
                        obj.sprite.setFrame(frame);
                    } else {
                        obj.animState = state;
                        obj.setFlag(4194304);
                        obj.setAnim(anim);
                        obj.sprite.setFrame(frame);
                    }
                } else {
                    if (obj.sprite != null) {
                        obj.setAnim(obj.spawnData[3]);
                    }
                    obj.animState = -86065491;
                }
                if ((mask & 0x100) != 0) {
                    short anim = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    obj.setFlag(4194304);
                    obj.setAnim(anim);
                } else if (obj.sprite != null) {
                    obj.setAnim(obj.spawnData[3]);
                }
                obj.animState = -86065491;
                // Motion is cleared first, so objects without a saved move start out still.
                obj.moveX = 0;
                obj.moveY = 0;
                obj.moveZ = 0;
                obj.moveTimer = 0;
                obj.moveDuration = 0;
                if ((mask & 0x20) != 0) {
                    int moveX = readShort(saveData, actorCursor) << 16;
                    actorCursor += 2;
                    short moveY = readShort(saveData, actorCursor);
                    actorCursor += 2;
                    int moveTimer = read(saveData, actorCursor);
                    actorCursor += 4;
                    int moveDuration = read(saveData, actorCursor);
                    actorCursor += 4;
                    // The four movement fields are consumed even when flag 4096 skips the restart,
                    // so the cursor stays aligned with the next field.
                    if (!obj.hasFlag(4096)) {
                        obj.startMove(moveX, moveY);
                        obj.moveTimer = moveTimer;
                        obj.moveDuration = moveDuration;
                    }
                }
                // The disabled byte is consumed only when mask bit 0x80 is set. A nonzero value
                // sets flag 4096, which selects state -3 instead of -2 below.
                if ((mask & 0x80) != 0 && saveData[actorCursor++] != 0) {
                    obj.setFlag(4096);
                }
                if (!obj.hasFlag(4096)) {
                    obj.setState(-2, 0, 0);
                } else {
                    obj.setState(-3, 0, 0);
                }
            }
            obj = obj.next;
        }
        soundOn = savedSoundOn;
        loadGuild();
        GameEngine.setCameraMode(3);
        GameEngine.centerCamera(GameEngine.player.x, GameEngine.player.y, 28, 3);
        GameEngine.player.setState(-2, -1, -1);
        // A partner exists only in levels whose mode is 2.
        if (colOffsets[levelIndex] == 2) {
            GameEngine.partner.setState(-2, -1, -1);
        }
        switchState(27);
    }

    // Splits the packed data into one byte block per entry, each followed by its header length.
    private static void parseSpriteData(byte[] data) {
        if (data != null) {
            // The count is a signed byte. Values above 127 become negative, and the array
            // allocation then throws NegativeArraySizeException.
            short count = (short) data[0];
            levelTiles = new byte[count][][];
            levelIds = new short[count];
            levelTileCounts = new int[count][];
            int pos = 0 + 1;
            for (int level = 0; level < count; level++) {
                levelIds[level] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                byte entryCount = data[pos];
                levelTiles[level] = new byte[entryCount][];
                levelTileCounts[level] = new int[entryCount];
                // Skips the entry-count byte and two further bytes.
                pos = pos + 1 + 2;
                int entry = 0;
                while (entry < entryCount) {
                    byte kind = data[pos];
                    // An entry header is a kind byte and one more byte, plus 2 bytes for kinds 2
                    // and 3, then a 16-bit little-endian frame count. That makes 6 bytes for kinds
                    // 2 and 3 and 4 bytes otherwise.
                    int bodyStart = pos + 1 + 1;
                    switch (kind) {
                        case 2:
                            bodyStart += 2;
                            break;
                        case 3:
                            bodyStart += 2;
                            break;
                        default:
                            break;
                    }
                    short frameCount = (short) ((data[bodyStart] & 0xff) + ((data[bodyStart + 1] & 0xff) << 8));
                    bodyStart += 2;
                    int end = bodyStart;
                    for (int frame = 0; frame < frameCount; frame++) {
                        // Each frame has 2 leading bytes and an op-count byte before its ops.
                        end += 2;
                        byte opCount = data[end];
                        end++;
                        for (int op = 0; op < opCount; op++) {
                            int next = end + 1;
                            byte opcode = data[end];
                            // Opcodes from 100 up get their operand size from opcodeSize. The
                            // switch gives operand bytes for the rest, and codes it does not list
                            // have none.
                            if (opcode >= 100) {
                                end = getArgumentSize(opcode) + next;
                            } else {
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
                                        // Opcodes 34, 35 and 36 take 4, 6 and 8 operand bytes.
                                        end = ((opcode - 34) % 3 + 1 << 1) + 2 + next;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        // Opcodes 37, 38 and 39 take 2, 4 and 6 operand bytes.
                                        end = ((opcode - 34) % 3 + 1 << 1) + next;
                                        break;
                                    case 99:
                                        end = next + 8;
                                        break;
                                    default:
                                        end = next;
                                        break;
                                }
                            }
                        }
                    }
                    int length = end - pos;
                    levelTiles[level][entry] = new byte[length + 2];
                    // The header length, for example 6 for kind 2, goes little-endian into the two
                    // extra bytes at the end of the copy.
                    levelTileCounts[level][entry] = bodyStart - pos;
                    System.arraycopy(data, pos, levelTiles[level][entry], 0, length);
                    levelTiles[level][entry][length] = (byte) levelTileCounts[level][entry];
                    levelTiles[level][entry][length + 1] = (byte) (levelTileCounts[level][entry] >> 8);
                    entry++;
                    pos = end;
                }
            }
            keyTimers = new short[count];
            resetTables();
        }
    }

    // Brightens the destination pixels by the source pixels' channels and sets the given alpha.
    private static final void blendPixels(int[] src, int srcRow, int srcOffset, int srcStride, int[] dst, int row, int rowStep, int rowEnd, int width, int srcStep,
            int alpha) {
        int alphaBits = (alpha & 0xff) << 24;
        int dstIndex = 0;
        // Loops until row equals rowEnd exactly, so repeated rowSteps must land on rowEnd.
        while (row != rowEnd) {
            int srcIndex = srcRow + srcOffset;
            // Handles width + 1 pixels per row. dstIndex is never reset, so dst is filled as one
            // contiguous run across all rows.
            for (int remaining = width; remaining >= 0; remaining--) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int dstRed = dstPixel >> 16 & 0xff;
                int dstGreen = dstPixel >> 8 & 0xff;
                int dstBlue = dstPixel & 0xff;
                // Each channel becomes dst + src * dst / 64, capped at 255. Source 64 on
                // destination 100 gives 200, and source 128 on 100 gives 300, which is capped to
                // 255.
                int red = ((srcPixel >> 16 & 0xff) * dstRed >> 6) + dstRed;
                if (red > 255) {
                    red = 255;
                }
                int green = (srcGreen * dstGreen >> 6) + dstGreen;
                if (green > 255) {
                    green = 255;
                }
                int blue = (srcBlue * dstBlue >> 6) + dstBlue;
                if (blue > 255) {
                    blue = 255;
                }
                // The source alpha is ignored, and the destination alpha is replaced by the given
                // value.
                dst[dstIndex] = blue | (red << 16 | alphaBits | green << 8);
                srcIndex += srcStep;
                dstIndex++;
            }
            row += rowStep;
            srcRow += srcStride;
        }
    }

    private static void drawTile(short[] tile, int x, int y) {
        short spriteIndex = tile[5];
        short frame = tile[6];
        short actorIndex = tile[17];
        short anchorX = tile[14];
        short anchorY = tile[15];
        short anchor = tile[16];
        Font sprite = sprites[spriteIndex];
        if (sprite != null) {
            int[] offset = getSlideOffset(anchorX, anchorY, anchor, 0, 0);
            int offsetX = offset[0];
            int offsetY = offset[1];
            int savedPalette = sprite.getPalette();
            // The palette override lasts only while this tile is drawn, and the saved palette is
            // restored below.
            if (tile[9] == 1) {
                sprite.setPalette(tile[8]);
            }
            // An actor slot whose animId is non-negative draws at the tile position instead of the
            // frame. Otherwise frame 255 means nothing is painted.
            if (actorIndex >= 0 && actorSlots[actorIndex].currentAnim >= 0) {
                Actor actor = actorSlots[actorIndex];
                int drawX = tile[2] + offsetX;
                int drawY = tile[3] + offsetY;
                actor.posX = drawX;
                actor.posY = drawY;
                actorSlots[actorIndex].paint();
            } else if (frame != 255) {
                sprite.drawFrame(graphics, frame, tile[2] + offsetX, tile[3] + offsetY, 0, 0, 0);
            }
            sprite.setPalette(savedPalette);
        }
    }

    static final int getClipLeft(Graphics g) {
        // Returns the y origin of the clip rectangle.
        return g.getClipY();
    }

    private static int readStreamShort(InputStream stream) throws IOException {
        // This is an unsigned 16-bit little-endian length from 0 to 65535. Java evaluates operands
        // left to right, so the first byte read is the low byte.
        return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
    }

    // Reads a little-endian 32-bit value.
    static int read(byte[] data, int offset) {
        // Reads data[offset] through data[offset + 3]. For example, the bytes 0x01, 0x02, 0, 0
        // give 513.
        int pos = offset + 1;
        int lowByte = data[offset] & 0xff;
        int pos2 = pos + 1;
        return (data[pos] & 0xff) << 8 | lowByte | (data[pos2] & 0xff) << 16 | (data[pos2 + 1] & 0xff) << 24;
    }

    private static void clearFlags() {
        if (spriteSlotA >= 0) {
            sprites2[spriteSlotA] = null;
        }
        if (spriteSlotB > 0) {
            sprites2[spriteSlotB] = null;
            spriteSlotB = -1;
        }
        if (spriteSlotC > 0) {
            sprites2[spriteSlotC] = null;
            spriteSlotC = -1;
        }
        if (spriteSlotD > 0) {
            sprites2[spriteSlotD] = null;
            spriteSlotD = -1;
        }
        pendingSlot = -1;
        // Requests a collection after the sprite references are dropped.
        System.gc();
    }

    private static void initAnimation(int frameIndex, int rows) {
        cursorIndex = -1;
        animFrame = 0;
        rowsReady = true;
        activeFrame = frameIndex;
        visibleRows = rows;
        // The two highlight actors are created once and reused by later calls.
        if (actorSlots2 == null) {
            (actorSlots2 = new Actor[2])[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);
        }
        int rowCount;
        // Only min(visibleRows, tileCount) rows get freshly built data.
        if (visibleRows > slotCount) {
            rowCount = slotCount;
        } else {
            rowCount = visibleRows;
        }
        tileOffsets = new int[rowCount][];
        int[] indices = indexTable;
        int actorCount = indices.length << 2;
        // labelRows holds 8 slots per indexTable entry, and actorSlots holds 4.
        int labelCount = (indices.length << 2) + actorCount;
        actorSlots = new Actor[actorCount];
        labelRows = new short[labelCount][];
        // Each row keeps a normal entry, a selected entry and an extra entry in labelRows.
        for (int row = 0; row < rowCount; row++) {
            // Row r uses tileMap entries 2r+1 (the label) and 2r+2 (its extra data). A missing
            // entry ends the loop early.
            int entry = (row << 1) + 1;
            if (entry >= tileMap[frameIndex].length || tileMap[frameIndex][entry] == null) {
                break;
            }
            short normalFrame = tileMap[frameIndex][entry][6];
            short selectedFrame = tileMap[frameIndex][entry][7];
            short normalPalette = tileMap[frameIndex][entry][9];
            short selectedPalette = tileMap[frameIndex][entry][10];
            short posX = tileMap[frameIndex][entry][2];
            short posY = tileMap[frameIndex][entry][3];
            int tileTotal = slotCount;
            int normalSlot = row + 0;
            // Slot layout: normal at row, selected at tileCount + row, extra at 4 * tileCount +
            // row. With tileCount 5, row 2 uses slots 2, 7 and 22, so labelRows must reach the
            // last of these.
            int extraSlot = (slotCount << 2) + row;
            short[] normalData = buildSpriteData(frameIndex, normalSlot, posX, posY, tileMap[frameIndex][entry]);
            labelRows[normalSlot] = normalData;
            tileOffsets[row] = buildSpriteBounds(normalData);
            short[] extraData = tileMap[frameIndex][entry + 1];
            labelRows[extraSlot] = extraData;
            int selectedSlot = slotCount + row;
            // The selected variant is built by briefly writing the selected frame and palette into
            // the shared tileMap entry. Both must be put back afterwards, or later builds would
            // see the selected values.
            tileMap[frameIndex][entry][6] = selectedFrame;
            tileMap[frameIndex][entry][9] = selectedPalette;
            short[] selectedData = buildSpriteData(frameIndex, selectedSlot, posX, posY, tileMap[frameIndex][entry]);
            labelRows[selectedSlot] = selectedData;
            tileMap[frameIndex][entry][6] = normalFrame;
            tileMap[frameIndex][entry][9] = normalPalette;
            if (row == selectedIndex) {
                // For selectedIndex 1 this plays animations 5 and 4.
                actorSlots2[0].setAnimation(selectedIndex * 3 + 2, 1);
                actorSlots2[1].setAnimation(selectedIndex * 3 + 1, 1);
            }
        }
        // Rows past the visible ones copy the previous row's slots. When tileCount is larger than
        // visibleRows, visibleRows must therefore be at least 1.
        for (int row = visibleRows; row < slotCount; row++) {
            int tileTotal = slotCount;
            int normalSlot = row + 0;
            int extraSlot = (slotCount << 2) + row;
            int selectedSlot = slotCount + row;
            labelRows[normalSlot] = labelRows[normalSlot - 1];
            labelRows[extraSlot] = labelRows[extraSlot - 1];
            labelRows[selectedSlot] = labelRows[selectedSlot - 1];
        }
    }
}
