/*
 * Static helpers for the game canvas that draw text and sprites from layout rows in frameData,
 * blend pixel buffers, save a record, size the actor buffer from packed header data and route menu
 * results. Text and sprite drawing share one easing calculation, driven by transitionTimer and a
 * per-row delay, which slides each element into place. Drawing state lives in the static fields,
 * so callers must set frameData, the sprite arrays, the slot tables and screenGraphics before any
 * draw helper runs. handleInput stores its arguments in the static menu fields, acts on them, then
 * resets menuState to 0.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import java.util.Hashtable;

public final class GameState extends BaseCanvas implements Listener, Updatable, FrameConfig, DrawTable,
        Input, Runnable, Effect, CommandTable {

    public static int camX;
    public static int camY;
    /**
     * Animation tick counter; drawUnitRows takes it modulo 6 to make the progress bar blink.
     */
    public static int animTick;
    public static int[] activeTable;
    /**
     * Target of a pending action; handleInput sets it from its argument and resets it to -1 once
     * menu code 4 has passed it to requestAction.
     */
    public static int nextState;
    public static int bestScore;
    /**
     * Set to true by menu code 2 and to false by menu code 3, both of which also set subState to
     * 1.
     */
    public static boolean exitRequested;
    /**
     * Number of leading slotFlags entries that drawActorPart counts when placing animations 28 and
     * 29.
     */
    private static int listSize;
    private static int menuState;
    private static int difficulty;
    /**
     * Input to the easing in drawSpriteAt and drawActorPart; at 0 the easing runs whatever the
     * difficulty.
     */
    private static int transitionTimer;
    /**
     * Allocated once by parseHeaderSizes with the total size computed from the header records;
     * later calls keep the first buffer.
     */
    public static byte[] actorData;
    private static AnimPlayer[] cursorSprites;
    /**
     * Read with a stride of four ints per actor; only the first int of each group is tested, in
     * drawUnitRows.
     */
    private static int[] entityTable;
    private static int subState;
    public static GameSprite[] sprites;
    private static RecordStorage archive;
    /**
     * Maps Integer keys to Integer values; putCacheEntry removes any old mapping for a key before
     * storing the new one.
     */
    private static Hashtable cacheMap;
    private static int[] headerTable;
    private static int[] footerTable;
    public static GameGraphics screenGraphics = null;
    private static GameGraphics clipGraphics = null;
    /**
     * Right edge of the clip area used when drawTransformedTile draws to clipGraphics;
     * screenHeight is the bottom edge.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static int[] slotFlags;
    public static int displayIndex;
    /**
     * Layout rows indexed by table, then row, then parameter; the draw helpers copy or read
     * positions, sizes, frames, palettes and easing inputs from fixed slots of a row.
     */
    static short[][][] frameData;
    static GameSprite[] spriteSheets;
    private static AnimPlayer[] actorSprites;
    static boolean hardMode;
    static int currentGroup;
    static int animStep;
    /**
     * When nonzero, the cursor is drawn as a fixed frame shifted right by this many pixels instead
     * of as the animated cursor sprite.
     */
    private static byte cursorOffset;
    private static byte modeCode;
    private static int lastIndex;
    private static int pendingIndex;

    /**
     * Builds the pixel source for one tile and hands it to drawClipped, applying the transform
     * first when mode is nonzero. The scalar arguments are reassigned per branch to pick the
     * source row length and the output height. idx is a linear pixel index that is split into a
     * column and a row of the source.
     */
    static final void drawTransformedTile(
            GameGraphics g, int[] pixels, int idx,
            int tileW, int tileH, int scaledW, int scaledH, int totalW,
            boolean inverted, boolean flipH, int mode, int flag, boolean filter) {
        int outHeight;
        int rowLength;
        int[] source;
        // A nonzero mode makes transformPixels produce a new buffer; mode 0 draws straight from
        // the caller's pixels.
        if (mode != 0) {
            // Bit 4 of the transform swaps the width and height of the tile
            if ((mode & 4) != 0) {
                rowLength = totalW;
                outHeight = scaledH;
            } else {
                rowLength = tileW;
                outHeight = 0;
                tileW = totalW;
                totalW = scaledH;
            }
            // In the non-swapped branch tileW now holds the old totalW and totalW holds scaledH,
            // so the dimensions passed differ from the swapped branch.
            source = GameSprite.transformPixels(pixels, totalW, tileW, mode, null);
            if ((mode & 4) == 0) {
                outHeight = tileW;
            }
        } else {
            outHeight = totalW;
            totalW = scaledH;
            rowLength = tileW;
            source = pixels;
        }
        // Drawing to clipGraphics clips to the fixed screen size; any other target clips to the
        // right and bottom edges of its own clip rectangle.
        if (g == clipGraphics) {
            // With rowLength 16 and idx 35, drawing starts at column 3 of row 2.
            int col = idx % rowLength;
            int row = idx / rowLength;
            drawClipped(g, screenWidth, screenHeight, source, rowLength, col, row,
                    tileH, scaledW, totalW, outHeight, inverted);
        } else {
            drawClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), source, rowLength,
                    idx % rowLength, idx / rowLength, tileH, scaledW, totalW, outHeight, inverted);
        }
    }

    public static final void drawPixelsTo(ImageBuilder img, int[] pixels, int x, int y, int w, int h, int transform, int alpha) {
        img.drawPixels(pixels, x, y, w, h, transform, alpha);
    }

    /**
     * For each module of the given layer, caches that module as a one-entry range, starting at 0.
     * Nothing happens when the sprite has no palettes.
     */
    private static void clearLayerEntries(GameSprite spr, int layer, int baseValue) {
        if (spr.paletteCount > 0 && 0 < spr.paletteCount) {
            int count = spr.getModuleCount(layer);
            for (int i = 0; i < count; i++) {
                int v = spr.getModule(layer, i);
                spr.cacheModules(0, v, v, false);
            }
        }
    }

    /**
     * Reads two int tables from one resource; the resource must be opened before the reads and is
     * released right after, so the order of these calls matters.
     */
    private static void loadScene(String path, int x, int y) {
        openResource(path);
        headerTable = (int[]) readObjectResource(1);
        footerTable = (int[]) readObjectResource(0);
        releaseResources();
    }

    /**
     * Draws text with the layout of row 1 of table 1; the flags argument of -1 makes drawSpriteAt
     * take the colour from that row.
     */
    private static void drawLabel(String text, int x, int y, int w, int h) {
        drawSpriteAt(text, frameData[1][1], 0, 0, -1);
    }

    /**
     * Lays text out in the box (x, y, w, h) by moving the anchor point and building anchor flags,
     * then wraps and draws it with font sprite 77. vAlign 0 keeps y at the top with flag 16, 1
     * moves y to the middle with flag 2, and 2 moves it to the bottom with flag 32. Any other
     * value sets y to 0 with no flags. For example, y 100, h 40 and vAlign 1 give y 120.
     */
    private static void drawAlignedText(String text, int x, int y, int w, int h, int vAlign, int hAlign, int color) {
        int alignFlags;
        switch (vAlign) {
            case 0:
                alignFlags = 16;
                break;
            case 1:
                y += h >> 1;
                alignFlags = 2;
                break;
            case 2:
                y += h;
                alignFlags = 32;
                break;
            default:
                y = 0;
                alignFlags = 0;
                break;
        }
        // In these states text is always centred horizontally
        switch (camY != 6
                && camY != 7
                && camY != 8
                && camY != 10
                && camY != 11
                && camY != 12
                && camY != 13 ? hAlign : 1) {
            // Horizontal flags are ORed into the vertical ones: 4 for left, 1 for centre (x plus
            // half of w) and 8 for right (x plus w). Any other value sets x to 0 and adds no flag.
            case 0:
                alignFlags |= 4;
                break;
            case 1:
                x += w >> 1;
                alignFlags |= 1;
                break;
            case 2:
                x += w;
                alignFlags |= 8;
                break;
            default:
                x = 0;
                break;
        }
        // The font palette is saved here and restored at the end, so a colour of 0 or more affects
        // only this text; a negative colour keeps the current palette.
        int savedPalette = sprites[77].getCurrentPalette();
        if (color >= 0) {
            sprites[77].setCurrentPalette(color);
        }
        short[] lines = sprites[77].wrapText(text, w, false);
        // A null text draws a solid 16711680 (0xFF0000, red) rectangle over the box instead of
        // text.
        if (text == null) {
            screenGraphics.setColor(16711680);
            fillClip(screenGraphics, x, y, w, h);
        } else {
            sprites[77].drawWrappedText(screenGraphics, text, lines, x, y, 0, -1, alignFlags, -1);
        }
        sprites[77].setCurrentPalette(savedPalette);
    }

    /**
     * Writes data as the archive's single record: record 1 is overwritten when the archive already
     * holds a record, and a new record is added otherwise. releaseMedia runs after the try block,
     * so it is called whether or not the save succeeded.
     */
    private static void saveRecord(String name, byte[] data) {
        int len = data.length;
        try {
            loadArchive(name);
            if (archive.getRecordCount() > 0) {
                archive.setRecord(1, data, 0, len);
            } else {
                archive.addRecord(data, 0, len);
            }
        } catch (ResourceException e) {
            // a failed save is ignored
        }

        releaseMedia();
    }

    /**
     * Draws text with the box, alignment and colour from a layout row after adding an eased
     * offset. The offset comes from the same calculation as in drawActorPart: params[12] delays
     * the start, and params[13] and params[14] give the travel distance on x and y. A negative
     * flags value takes the colour from params[8]; any other value is used as the colour.
     */
    private static void drawSpriteAt(String text, short[] params, int x, int y, int flags) {
        short dX = params[12];
        short dY = params[13];
        short dZ = params[14];
        int dx2 = 0;
        int dy2 = 0;
        // Eased offset driven by the transition timer
        if (difficulty == 0 || difficulty == 2 || transitionTimer == 0) {
            // The delay is subtracted from the elapsed time (600 minus the timer), and q counts
            // 20-unit steps of it; 600 minus a timer of 0 with no delay gives q 30.
            int time = 600 - transitionTimer - dX;
            int dx1 = -(dY * 5) / 100;
            int dy1 = -(dZ * 5) / 100;
            int q = time * 50 / 1000;
            if (q >= 0) {
                int partSum = 0;
                int totalSum = 0;
                // From q 0 onward, the offset grows by the sum of steps 1 to q-1 out of 465, the
                // sum of 1 to 30. It starts at dx1, which is minus 5% of the distance, and reaches
                // the distance plus dx1 once q passes 30. With dY 100 and q 11, (465 - 410) * 100
                // / 465 gives 11, minus 5, so the offset is 6.
                for (int step = 1; step <= 30; step++) {
                    totalSum += step;
                    if (step >= q) {
                        partSum += step;
                    }
                }

                dx2 = (totalSum - partSum) * dY / totalSum + dx1;
                dy2 = (totalSum - partSum) * dZ / totalSum + dy1;
            } else {
                int partSum = 0;
                int totalSum = 0;
                // Before the start (q below 0), the offset eases back from 0 toward dx1 using
                // steps 1 to 5, which sum to 15. q of -3 gives 12/15 of dx1, and q of -6 or less
                // gives no offset.
                for (int step = 1; step <= 5; step++) {
                    totalSum += step;
                    if (step >= -q) {
                        partSum += step;
                    }
                }

                dx2 = dx1 * partSum / totalSum;
                dy2 = dy1 * partSum / totalSum;
            }
        }

        x += dx2;
        y += dy2;
        short hAlign = params[9];
        int color = flags < 0 ? (int) params[8] : flags;
        drawAlignedText(text, params[2] + x, params[3] + y, params[5], params[6], params[10], hAlign, color);
    }

    /**
     * Stores value under key, boxing both as Integer; the flag is not read.
     */
    private static void putCacheEntry(boolean flag, int key, int value) {
        Integer kObj = new Integer(key);
        Hashtable table = cacheMap;
        Object obj = table.get(kObj);
        if (obj != null) {
            table.remove(kObj);
        }

        obj = new Integer(value);
        table.put(kObj, obj);
    }

    /**
     * Walks packed records of the form: one unsigned id byte, an unsigned short, two signed
     * shorts, a count byte, then that many shorts. Each kept record is registered with Data, and
     * the sum of 147 plus every kept record's byte size is used to allocate actorData. Data.init
     * must run before the records are registered and Data.finish(0) after all of them.
     */
    private static void parseHeaderSizes(byte[] data) {
        int totalSize = 147;
        int offset = 0;
        Data.init();
        while (offset < data.length) {
            int worldId = data[offset] & 255;
            offset++;
            int a = readShortAt(data, offset) & 0xffff;
            int idx = offset + 2;
            short b = readShortAt(data, idx);
            idx += 2;
            short c = readShortAt(data, idx);
            idx += 2;
            int numCounts = data[idx] & 255;
            offset = idx + 1;
            // The counts array holds at least 6 ints, so slot 3 reads as 0 for a record with no
            // extra shorts.
            int countsLen = numCounts + 3;
            if (countsLen < 6) {
                countsLen = 6;
            }

            int[] counts = new int[countsLen];
            counts[0] = a;
            counts[1] = b;
            counts[2] = c;

            for (int p = 3; p < numCounts + 3; ++p) {
                counts[p] = readShortAt(data, offset);
                offset += 2;
            }

            // Records with id 87 or 88, and id 86 with a zero first count, are skipped; the offset
            // has already moved past them, so the walk continues with the next record.
            if (worldId >= 87 && worldId <= 88 || worldId == 86 && counts[3] == 0) {
                continue;
            }

            Data.setEntry(worldId, counts);
            short entryFlags = DrawTable.entryFlags[worldId];
            int entrySize;
            // Size per record comes from the flag bits of the id: 2 adds 4, 16 adds 8, 32 adds 12,
            // 4 adds 8, 8 adds four bytes per unit of field 17 when it is positive, 64 adds 8, 256
            // adds 2 and 128 adds 1. For example, flags 2, 16 and 128 give 4 + 8 + 1 = 13.
            if ((entryFlags & 2) != 0) {
                entrySize = 0 + 4;
            } else {
                entrySize = 0;
            }

            if ((entryFlags & 16) != 0) {
                entrySize += 8;
            }

            if ((entryFlags & 32) != 0) {
                entrySize += 12;
            }

            if ((entryFlags & 4) != 0) {
                entrySize += 8;
            }

            if ((entryFlags & 8) != 0 && Data.getField(worldId, 17) > 0) {
                entrySize = (Data.getField(worldId, 17) << 2) + entrySize;
            }

            if ((entryFlags & 64) != 0) {
                entrySize += 8;
            }

            if ((entryFlags & 256) != 0) {
                entrySize += 2;
            }

            totalSize += (entryFlags & 128) != 0 ? entrySize + 1 : entrySize;
        }

        Data.finish(0);
        if (actorData == null) {
            actorData = new byte[totalSize];
        }
    }

    /**
     * Draws up to actorAmount rows of a unit list, one layout row per entry; selectionRow holds
     * four ints per entry. The first int is the level (bit 31 also marks a highlight), the second
     * is the level frame (bit 30 adds 1), the third is passed to getLevelBounds, and the fourth
     * shows a marker frame when it is nonzero. Entries start at startOffset and wrap: with 5 rows
     * and offset 3, the entries drawn are 3, 4, 0, 1, 2.
     */
    private static void drawUnitRows(int[] selectionRow, int actorIndex, int selectedActor, int cursorActor, int startOffset, int actorAmount, boolean drawSprite, boolean selectActors, boolean drawActorSprites, int opt) {
        int rowCount = selectionRow.length / 4;
        for (int actor = 0; actor < (rowCount < actorAmount ? rowCount : actorAmount); actor++) {
            int actorPos = (startOffset + actor) % rowCount;
            short animIndex = -1;
            int rowPointer = actor + selectedActor;
            int rowSize = frameData[actorIndex][rowPointer].length;
            // The layout row is copied so that the frame and sheet changes below do not alter the
            // shared frameData table.
            short[] params = new short[rowSize];
            for (int p = 0; p < rowSize; p++) {
                params[p] = frameData[actorIndex][rowPointer][p];
            }

            short spriteHorizontal = params[2];
            short spriteVertical = params[3];
            // The entry under the cursor uses its highlight frame from params[18]. In mode 0, an
            // actor whose first entityTable value is 0 uses frame 108 instead.
            if (drawSprite && cursorActor == actorPos && (cursorOffset == 0 || !drawActorSprites)) {
                if (opt == 0 && entityTable[actorPos << 2] == 0) {
                    animIndex = 108;
                } else {
                    animIndex = params[18];
                }
            }

            if (!drawSprite && (selectionRow[actorPos << 2] & 0x80000000) == Integer.MIN_VALUE) {
                animIndex = params[18];
            }

            if (animIndex > -1) {
                params[6] = animIndex;
            }

            short offsetY = params[15];
            short offsetZ = params[16];
            int[] anchorPoint = getParallaxOffset(params[14], offsetY, offsetZ, 0, 0);
            int anchorX = anchorPoint[0];
            int anchorY = anchorPoint[1];
            // Mode 2 skips the base sprite for entries whose level is 0.
            if (opt != 2 || selectionRow[actorPos << 2] != 0) {
                drawActorSprites(params, 0, 0);
            }

            if (drawSprite && cursorActor == actorPos && cursorOffset == 0 && drawActorSprites) {
                AnimPlayer cursor = cursorSprites[0];
                cursor.posX = spriteHorizontal + anchorX;
                cursor.posY = spriteVertical + anchorY;
                cursorSprites[0].render();
            }

            int level = selectionRow[actorPos << 2];
            int levelAnim = selectionRow[(actorPos << 2) + 1];
            short animLength;
            if (level == 0) {
                animLength = 0;
            } else {
                animLength = (short) levelAnim;
            }

            if (level != 0 || selectActors) {
                // The short cast keeps only the low 16 bits of the level frame, so bit 30 is
                // tested on the full int before the cast.
                params[6] = (levelAnim & 0x40000000) == 1073741824 ? (short) (animLength + 1) : animLength;
                params[5] = 2;
                drawActorSprites(params, 0, 0);
                if (selectionRow[(actorPos << 2) + 3] != 0) {
                    spriteSheets[2].drawFrame(screenGraphics, 21, spriteHorizontal + anchorX, spriteVertical + anchorY, 0, 0, 0);
                }
            }

            if ((selectActors || opt == 2) && level != 0) {
                int[] bounds = getLevelBounds(selectionRow[(actorPos << 2) + 2]);
                // The level icon is frame bounds[0] + 83, drawn 16 pixels right of and 22 pixels
                // below the row anchor.
                spriteSheets[1].drawFrame(screenGraphics, bounds[0] + 83, spriteHorizontal + 27 - 11 + anchorX, spriteVertical + 29 - 7 + anchorY, 0, 0, 0);
                if (opt == 2) {
                    spriteSheets[1].drawFrame(screenGraphics, 88, spriteHorizontal + 4 + anchorX, spriteVertical + 32 + anchorY, 0, 0, 0);
                    // The bar is 18 pixels at full value: bounds[2] of 5 out of bounds[1] of 10
                    // gives 9 pixels.
                    int barWidth = bounds[2] * 18 / bounds[1];
                    fillCanvasRect(screenGraphics, spriteHorizontal + 4, spriteVertical + 32, barWidth, 5);
                    // While the mode is 4 and lastIndex differs from the current step entry, frame
                    // 89 shows for ticks 0 to 2 of every 6 and frame 88 for ticks 3 to 5;
                    // otherwise frame 89 is shown.
                    int blink = modeCode == 4 && lastIndex != CommandTable.stepTable[currentGroup][(animStep << 2) + 2] ? animTick % 6 : 0;
                    spriteSheets[1].drawFrame(screenGraphics, blink < 3 ? 89 : 88, spriteHorizontal + 4 + anchorX, spriteVertical + 32 + anchorY, 0, 0, 0);
                    int fullWidth = FrameConfig.fullWidth;
                    int fullHeight = FrameConfig.fullHeight;
                    fillCanvasRect(screenGraphics, 0, 0, fullWidth, fullHeight);
                }
            }

            // With a cursor offset, the cursor becomes frame 90 in mode 0 or frame 95 in mode 1,
            // shifted right by the offset.
            if (cursorOffset != 0 && drawSprite && cursorActor == actorPos) {
                if (drawActorSprites && opt == 0) {
                    spriteSheets[1].drawFrame(screenGraphics, 90, cursorOffset + spriteHorizontal + anchorX, spriteVertical + anchorY, 0, 0, 0);
                } else if (drawActorSprites && opt == 1) {
                    spriteSheets[1].drawFrame(screenGraphics, 95, cursorOffset + spriteHorizontal + anchorX, spriteVertical + anchorY, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Draws every entry from offset 0 with the cursor enabled. Passing a third of the array length
     * as the limit never cuts the list, because the row count is a quarter of the length: 12 ints
     * give 3 rows against a limit of 4.
     */
    private static void drawUnitRowsSimple(int[] selectionRow, int actorIndex, int selectedActor, int cursorActor, boolean selectCursor, boolean selectActor2, boolean drawActorSprites, int opt) {
        drawUnitRows(selectionRow, actorIndex, selectedActor, cursorActor, 0, selectionRow.length / 3, true, false, drawActorSprites, opt);
    }

    /**
     * Adds each source pixel to the destination channel by channel and replaces the destination
     * alpha with the low byte of alpha. lastColumn + 1 pixels are processed per row. The
     * destination index keeps running across rows, so dst is a packed block with no stride. The
     * source index starts at srcOffset + srcBase for each row and moves by srcStep per pixel; a
     * negative step reads the row backwards. row must reach rowEnd exactly in steps of rowStep for
     * the loop to end.
     */
    private static final void blendAdditive(int[] src, int srcOffset, int srcBase, int srcRowStep,
                                            int[] dst, int row, int rowStep, int rowEnd,
                                            int lastColumn, int srcStep, int alpha) {
        int alphaBits = (alpha & 0xff) << 24;
        int dstIndex = 0;
        while (row != rowEnd) {
            int srcIndex = srcOffset + srcBase;
            for (int col = lastColumn; col >= 0; col--) {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                int srcGreen = 0xff00 & srcPixel;
                int srcBlue = srcPixel & 0xff;
                int dstGreen = 0xff00 & dstPixel;
                int dstBlue = dstPixel & 0xff;
                // Per-channel sum, clamped to the channel maximum
                int red = (0xff0000 & srcPixel) + (0xff0000 & dstPixel);
                // Channels stay at their bit positions, so each clamp compares with the shifted
                // maximum: 0xC00000 + 0x800000 is clamped to 0xFF0000.
                if (red > 16711680) {
                    red = 16711680;
                }
                int green = srcGreen + dstGreen;
                if (green > 65280) {
                    green = 65280;
                }
                int blue = srcBlue + dstBlue;
                if (blue > 255) {
                    blue = 255;
                }
                dst[dstIndex] = blue | (alphaBits | red | green);
                srcIndex += srcStep;
                dstIndex++;
            }
            row += rowStep;
            srcOffset += srcRowStep;
        }
    }

    /**
     * Combines buffers with the overlay formula per channel and sets the destination alpha to
     * alpha, shifted unmasked, so alpha must lie within 0 to 255. It walks the rows and columns
     * the same way as blendAdditive.
     */
    private static final void blendAlpha(int[] src, int srcOffset, int srcBase, int srcRowStep,
                                         int[] dst, int row, int rowStep, int rowEnd,
                                         int lastColumn, int srcStep, int alpha, int order) {
        // Overlay blend; order selects which buffer acts as the base layer
        if (order == 0) {
            int dstIndex = 0;
            while (row != rowEnd) {
                int srcIndex = srcOffset + srcBase;
                for (int col = lastColumn; col >= 0; col--) {
                    int base = dst[dstIndex];
                    int blend = src[srcIndex];
                    int baseR = base >> 16 & 0xff;
                    int baseG = base >> 8 & 0xff;
                    int baseB = base & 0xff;
                    int blendR = blend >> 16 & 0xff;
                    int blendG = blend >> 8 & 0xff;
                    int blendB = blend & 0xff;
                    // A blend channel below 128 gives base * blend / 128, so base 200 and blend 64
                    // give 100. Otherwise the result is 255 - (255 - base) * (255 - blend) / 128,
                    // so base 100 and blend 200 give 255 - 66 = 189.
                    dst[dstIndex] = (blendB < 128 ? baseB * blendB >> 7 : 255 - ((255 - baseB) * (255 - blendB) >> 7)) | (alpha << 24
                            | (blendR < 128 ? baseR * blendR >> 7 : 255 - ((255 - baseR) * (255 - blendR) >> 7)) << 16
                            | (blendG < 128 ? baseG * blendG >> 7 : 255 - ((255 - baseG) * (255 - blendG) >> 7)) << 8);
                    srcIndex += srcStep;
                    dstIndex++;
                }
                row += rowStep;
                srcOffset += srcRowStep;
            }
        } else {
            // Here the source is the base and the destination supplies the blend values, so the
            // result for the same pixels differs from order 0.
            int dstIndex = 0;
            while (row != rowEnd) {
                int srcIndex = srcOffset + srcBase;
                for (int col = lastColumn; col >= 0; col--) {
                    int base = src[srcIndex];
                    int blend = dst[dstIndex];
                    int baseR = base >> 16 & 0xff;
                    int baseG = base >> 8 & 0xff;
                    int baseB = base & 0xff;
                    int blendR = blend >> 16 & 0xff;
                    int blendG = blend >> 8 & 0xff;
                    int blendB = blend & 0xff;
                    dst[dstIndex] = (blendB < 128 ? baseB * blendB >> 7 : 255 - ((255 - baseB) * (255 - blendB) >> 7)) | (alpha << 24
                            | (blendR < 128 ? baseR * blendR >> 7 : 255 - ((255 - baseR) * (255 - blendR) >> 7)) << 16
                            | (blendG < 128 ? baseG * blendG >> 7 : 255 - ((255 - baseG) * (255 - blendG) >> 7)) << 8);
                    srcIndex += srcStep;
                    dstIndex++;
                }
                row += rowStep;
                srcOffset += srcRowStep;
            }
        }
    }

    /**
     * Draws one part of an actor from a layout row: params[5] picks the sheet, params[6] the frame
     * and params[17] an animation player. The eased offset is the same as in drawSpriteAt, with
     * the delay in params[14] and the travel distances in params[15] and params[16]. Nothing is
     * drawn when the sheet slot is null.
     */
    private static void drawActorPart(short[] params, int x, int y) {
        short imageindex = params[5];
        short imageFrame = params[6];
        short teardropX = params[17];
        short dX = params[14];
        short dY = params[15];
        short dZ = params[16];
        GameSprite sprite = spriteSheets[imageindex];
        if (sprite != null) {
            int dx2 = 0;
            int dy2 = 0;
            // Eased offset driven by the transition timer
            if (difficulty == 0 || difficulty == 2 || transitionTimer == 0) {
                int time = 600 - transitionTimer - dX;
                int dx1 = -(dY * 5) / 100;
                int dy1 = -(dZ * 5) / 100;
                int q = time * 50 / 1000;
                if (q >= 0) {
                    int partSum = 0;
                    int totalSum = 0;
                    for (int step = 1; step <= 30; step++) {
                        totalSum += step;
                        if (step >= q) {
                            partSum += step;
                        }
                    }

                    dx2 = (totalSum - partSum) * dY / totalSum + dx1;
                    dy2 = (totalSum - partSum) * dZ / totalSum + dy1;
                } else {
                    int partSum = 0;
                    int totalSum = 0;
                    for (int step = 1; step <= 5; step++) {
                        totalSum += step;
                        if (step >= -q) {
                            partSum += step;
                        }
                    }

                    dx2 = dx1 * partSum / totalSum;
                    dy2 = dy1 * partSum / totalSum;
                }
            }

            x += dx2;
            y += dy2;
            int savedPalette = sprite.getCurrentPalette();
            // Only a params[9] of 1 switches to the palette in params[8]; the palette is restored
            // after drawing.
            if (params[9] == 1) {
                sprite.setCurrentPalette(params[8]);
            }

            // A row linked to an active animation player moves and renders that player in place of
            // the static frame.
            if (teardropX >= 0 && actorSprites[teardropX].animId >= 0) {
                if (actorSprites[teardropX].animId == 28 || actorSprites[teardropX].animId == 29) {
                    int total = listSize;

                    // Counts the slots whose flag does not have bit 31 set. Animations 28 and 29
                    // are then raised 90, 60 or 30 pixels for counts of 2, 3 or 4.
                    for (int i = 0; i < listSize; ++i) {
                        if ((slotFlags[i] & 0x80000000) == Integer.MIN_VALUE) {
                            --total;
                        }
                    }

                    if (total == 2) {
                        actorSprites[teardropX].posX = x + params[2];
                        actorSprites[teardropX].posY = params[3] + y - 90;
                    } else if (total == 3) {
                        actorSprites[teardropX].posX = x + params[2];
                        actorSprites[teardropX].posY = params[3] + y - 60;
                    } else if (total == 4) {
                        actorSprites[teardropX].posX = x + params[2];
                        actorSprites[teardropX].posY = params[3] + y - 30;
                    } else {
                        actorSprites[teardropX].posX = x + params[2];
                        actorSprites[teardropX].posY = params[3] + y;
                    }
                } else {
                    actorSprites[teardropX].posX = x + params[2];
                    actorSprites[teardropX].posY = params[3] + y;
                }

                actorSprites[teardropX].render();
            } else if (imageFrame != 255) {
                sprite.drawFrame(screenGraphics, imageFrame, params[2] + x, params[3] + y, 0, 0, 0);
            }

            sprite.setCurrentPalette(savedPalette);
        }
    }

    /**
     * Draws one slot per entry of tileFlagsRow, up to maxCount, using layout rows from table 8 and
     * starting at startOffset with wrap-around. The selected slot shows its highlight frame and,
     * when its params[7] is not -1, is linked to animation player cursorMode. The animated cursor
     * (player 2) is drawn only for cursor mode 0 outside hard mode.
     */
    private static void drawActorSlots(short[] tileFlagsRow, int group, int rowOffset, int selected, int startOffset, int maxCount, boolean highlight, int cursorMode) {
        int length = tileFlagsRow.length;
        for (int actor = 0; actor < (length < maxCount ? length : maxCount); ++actor) {
            int actorPos = (startOffset + actor) % length;
            short frame = -1;
            int rowPointer = actor + rowOffset;
            int rowSize = frameData[8][rowPointer].length;
            short[] params = new short[rowSize];
            for (int p = 0; p < rowSize; ++p) {
                params[p] = frameData[8][rowPointer][p];
            }

            short offsetY = params[15];
            short offsetZ = params[16];
            int[] anchorPoint = getParallaxOffset(params[14], offsetY, offsetZ, 0, 0);
            int anchorX = anchorPoint[0];
            int anchorY = anchorPoint[1];
            if (highlight && selected == actorPos) {
                frame = params[18];
                if (params[7] != -1) {
                    params[17] = (short) cursorMode;
                }
            }

            // The short is sign-extended before masking, so this test is true exactly when the
            // slot's entry is negative.
            if (!highlight && (tileFlagsRow[actorPos] & 0x80000000) == Integer.MIN_VALUE) {
                frame = params[18];
            }

            if (frame > -1) {
                params[6] = frame;
            }

            drawActorSprites(params, 0, 0);
            if (highlight && selected == actorPos && cursorMode == 0 && !hardMode) {
                AnimPlayer cursor = actorSprites[2];
                cursor.posX = params[2] + anchorX;
                cursor.posY = anchorY + params[3];
                actorSprites[2].render();
            }
        }
    }

    /**
     * Stores its arguments in the static menu fields and acts on the menu code: 4 requests
     * nextState and clears it to -1, 1 requests action 4, and both return true. Code 2 sets
     * exitRequested and code 3 clears it, and both set subState to 1. Codes 1 and 4 act only when
     * nextState is 0 or more; any other case returns false.
     */
    private static boolean handleInput(int menuCode, int nextStateCode, int[] activeTableData) {
        GameState.activeTable = activeTableData;
        GameState.nextState = nextStateCode;
        GameState.menuState = menuCode;
        boolean retval;
        if (menuCode != 0 && GameState.nextState >= 0
                || GameState.menuState == 2
                || GameState.menuState == 3) {
            if (menuCode == 4) {
                requestAction(GameState.nextState);
                GameState.nextState = -1;
                retval = true;
            } else if (menuCode == 1) {
                requestAction(4);
                retval = true;
            } else if (GameState.menuState == 2) {
                exitRequested = true;
                subState = 1;
                retval = false;
            } else {
                if (GameState.menuState == 3) {
                    exitRequested = false;
                    subState = 1;
                }
                retval = false;
            }
        } else {
            retval = false;
        }

        // menuState is cleared on every path, so each code is handled once per call.
        GameState.menuState = 0;
        return retval;
    }
}
