/*
 * Screen drawing and level-loading helpers, all static and sharing one set of fields. Most drawing
 * methods test GameLayout.activeList: when it is set, output goes into the layout's pixel and clip
 * state, and when it is null, it goes straight to the Graphics object. Labels are laid out by
 * drawText using sprites[80], and drawSpriteLabel feeds it geometry read at fixed positions of a
 * frameData description. prepareBuffers parses packed actor records, registers them with Actor,
 * and sizes saveBuffer from per-type flag bits. The last methods draw a grid of slot frames and
 * blend pixel arrays additively or with an overlay formula.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.util.Hashtable;

/**
 * Holds the shared static state that the helpers below read and update.
 */
public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int activeId;
    public static int currentScreen;
    public static int frameCounter;
    public static boolean paused;
    public static int[] activeLevelTable;
    public static int levelIndex2;
    /**
     * Allocated only once, by prepareBuffers, sized from the actor records of the level parsed at
     * that time.
     */
    public static byte[] saveBuffer;
    private static int phase;
    private static int delay;
    /**
     * Only element 0 is used here; drawSpriteFrames moves it onto the selected slot as a cursor.
     */
    private static Audio[] menuItems;
    /**
     * Read at index slot*4 in drawSpriteFrames; a zero there in mode 0 selects highlight frame
     * 108.
     */
    private static int[] flags;
    private static int listIndex;
    public static GameLayout[] sprites;
    private static Resource player;
    /**
     * Integer-keyed map updated by putOverride; it must be non-null before that call.
     */
    private static Hashtable byteCache;
    private static int[] indexTable;
    private static int[] logTable;
    public static Graphics graphics = null;
    private static int[] levelTableA;
    private static int[] levelTableB;
    /**
     * Frame descriptions indexed [group][row]; the code reads fixed positions, such as 2 and 3 for
     * the pivot, 5 and 6 for the drawn frame, 12 to 14 for slide offsets and 18 for the highlight
     * frame.
     */
    static short[][][] frameData;
    static GameLayout[] spriteSheets;
    /**
     * Ids already passed to setSlot during one collectFromLayout pass; animFrame2 counts the
     * filled entries and is zeroed before and after each pass.
     */
    private static int[] seenIds;
    private static int animFrame2;
    private static short[][] clipTableB;
    static int cursorIndex3;
    static int cellY;
    static int baseOffset;
    /**
     * When nonzero, the selected slot keeps its normal frame and gets a marker sprite shifted
     * right by this many pixels.
     */
    private static byte bonusValue;
    /**
     * With barProgress, makes the progress bar blink in drawSpriteFrames when this equals 4 and
     * barProgress differs from the stored level value.
     */
    private static byte phaseType;
    private static int barProgress;

    /**
     * With no active layout list, fills the rectangle directly; otherwise it only narrows the
     * layout clip to its intersection with the given rectangle.
     */
    static final void accumulateClip(Graphics g, int x, int y, int w, int h) {
        if(GameLayout.activeList == null) {
            g.fillRectPrimitive(x, y, w, h);
        } else {
            // Intersect the current clip rectangle with the given one
            GameLayout.clipWidth += GameLayout.clipX;
            GameLayout.clipHeight += GameLayout.clipY;
            // The two clip sizes now hold right and bottom edges, so a max of the left and top
            // edges and a min of the right and bottom edges gives the overlap.
            int x_w = x + w;
            int y_h = y + h;
            // Example: clip (0,0,100,100) and rectangle (50,20,80,30) give edges 100,100 against
            // 130,50, so the new clip is (50,20,50,30). Rectangles that do not overlap leave a
            // zero or negative size.
            GameLayout.clipX = GameLayout.clipX > x ? GameLayout.clipX : x;
            GameLayout.clipY = GameLayout.clipY > y ? GameLayout.clipY : y;
            GameLayout.clipWidth = GameLayout.clipWidth < x_w ? GameLayout.clipWidth : x_w;
            GameLayout.clipHeight = GameLayout.clipHeight < y_h ? GameLayout.clipHeight : y_h;
            GameLayout.clipWidth -= GameLayout.clipX;
            GameLayout.clipHeight -= GameLayout.clipY;
        }

    }

    /**
     * Splits ARGB into the top alpha byte and the low 24 colour bits, then draws four edges: top,
     * left, right going upward, and bottom going leftward. The same alpha goes to both trailing
     * drawLine arguments.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        int alpha = color >>> 24;
        int rgb = color & 0x00FFFFFF;
        drawLine(g, x + 1, y, x + w, y, rgb, alpha, alpha);
        drawLine(g, x, y, x, y + h, rgb, alpha, alpha);
        drawLine(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
        drawLine(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
    }

    /**
     * Forwards all arguments unchanged to drawRectOutline.
     */
    static final void fillRect(Graphics g, int x, int y, int width, int height, int color, int count) {
        g.drawRectOutline(x, y, width, height, color, count);
    }

    /**
     * Direction 4 runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom; any
     * other value draws nothing. Each step fills one column or one row in a single colour.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h,
                                    int startColor, int endColor, int direction) {
        int startR = (startColor >> 16) & 0xFF;
        int startG = (startColor >> 8) & 0xFF;
        int startB = startColor & 0xFF;

        // These hold the per-channel differences from the start colour, not the end colours
        // themselves.
        int endR = ((endColor >> 16) & 0xFF) - startR;
        int endG = ((endColor >> 8) & 0xFF) - startG;
        int endB = (endColor & 0xFF) - startB;

        int right = x + w - 1;
        int bottom = y + h - 1;

        // 16.16 fixed-point colour channels
        int fpR = startR << 16;
        // Keeping 16 fractional bits lets small per-stripe increments build up without rounding
        // each stripe.
        int fpG = startG << 16;
        int fpB = startB << 16;

        int pixel;
        if (direction == 4) {
            int colorWidth = right - x;
            // The step divides the difference by span w-1, so the first stripe is the start colour
            // and the last reaches the end colour. Example: red 0 to 255 over w=256 gives a step
            // of 65536, one level per column. A span of zero (w or h equal to 1) makes this
            // integer division throw ArithmeticException.
            int fpRStep = (endR << 16) / colorWidth;
            int fpGStep = (endG << 16) / colorWidth;
            int fpBStep = (endB << 16) / colorWidth;
            for (int i = right; i >= x; --i) {
                // Shifting right by 16 drops the fraction; the three integer channels are packed
                // back into 0xRRGGBB.
                pixel = (fpR >> 16) << 16 | (fpG >> 16) << 8 | (fpB >> 16);
                g.setColor(pixel);
                fillRectColored(g, i, y, i, bottom);
                fpR += fpRStep;
                fpG += fpGStep;
                fpB += fpBStep;
            }
        } else if (direction == 8) {
            int colorWidth = right - x;
            int fpRStep = (endR << 16) / colorWidth;
            int fpGStep = (endG << 16) / colorWidth;
            int fpBStep = (endB << 16) / colorWidth;
            for (int i = x; i <= right; ++i) {
                pixel = (fpR >> 16) << 16 | (fpG >> 16) << 8 | (fpB >> 16);
                g.setColor(pixel);
                fillRectColored(g, i, y, i, bottom);
                fpR += fpRStep;
                fpG += fpGStep;
                fpB += fpBStep;
            }
        } else if (direction == 16) {
            int colorHeight = bottom - y;
            int fpRStep = (endR << 16) / colorHeight;
            int fpGStep = (endG << 16) / colorHeight;
            int fpBStep = (endB << 16) / colorHeight;
            for (int i = bottom; i >= y; --i) {
                pixel = (fpR >> 16) << 16 | (fpG >> 16) << 8 | (fpB >> 16);
                g.setColor(pixel);
                fillRectColored(g, x, i, right, i);
                fpR += fpRStep;
                fpG += fpGStep;
                fpB += fpBStep;
            }
        } else if (direction == 32) {
            int colorHeight = bottom - y;
            int fpRStep = (endR << 16) / colorHeight;
            int fpGStep = (endG << 16) / colorHeight;
            int fpBStep = (endB << 16) / colorHeight;
            for (int i = y; i <= bottom; ++i) {
                pixel = (fpR >> 16) << 16 | (fpG >> 16) << 8 | (fpB >> 16);
                g.setColor(pixel);
                fillRectColored(g, x, i, right, i);
                fpR += fpRStep;
                fpG += fpGStep;
                fpB += fpBStep;
            }
        }
    }

    /**
     * Anchor bit 8 moves the image left by its width and bit 1 by half its width; bit 0x20 moves
     * it up by its height and bit 2 by half its height. Example: w=40, anchor 1, x=100 gives
     * offsetX 80.
     */
    static final void drawImageAligned(Graphics g, ImageResource image, int x, int y, int anchor, boolean flag) {
        if(GameLayout.activeList != null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int offsetX = (anchor & 8) == 8 ? x - w : (anchor & 1) == 1 ? x - (w >> 1) : x;
            int offsetY = (anchor & 0x20) == 32 ? y - h : (anchor & 2) == 2 ? y - (h >> 1) : y;
            // The shared buffer holds buffer.length/w whole rows. The image is copied in bands of
            // that many rows, and a buffer shorter than one row draws nothing.
            int[] buffer = GameLayout.allocBuffer(null);
            int maxHeight = buffer.length / w;
            int processed = 0;
            // Copy the image in horizontal bands that fit into the shared buffer
            while(maxHeight != 0) {
                // The last band is clamped to the rows that remain. Once every row has been
                // processed the clamp yields zero, which ends the loop.
                if(maxHeight >= h - processed) {
                    maxHeight = h - processed;
                }
                drawRegion(image, buffer, 0, w, 0, processed, w, maxHeight);
                drawPixels(g, buffer, 0, w, offsetX, offsetY + processed, w, maxHeight, false, true, 0, -1, true);
                processed += maxHeight;
            }
        } else {
            try {
                // On the direct path, any exception from drawImage is swallowed so drawing carries
                // on.
                g.drawImage(image, x, y, anchor);
            } catch (Exception ignored) {
            }
        }
    }

    private static final void drawPixelsSimple(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // Always reads from index 0 of pixels, with no transform and the processing flags fixed to
        // true.
        drawPixels(g, pixels, 0, scanlength, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    static final void drawPixels(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean manualTranslate, int transform, int dither, boolean processColors) {
        if(GameLayout.activeList != null) {
            // The alpha flags reach renderPixels as one mode: 2 when processAlpha and
            // manualTranslate are both set, 1 when only processAlpha is set, and 0 otherwise.
            GameLayout.renderPixels(GameLayout.activeList, GameLayout.mode, GameLayout.channelCount, GameLayout.activeChannel, x, y, pixels, width, height, processAlpha ? (manualTranslate ? 2 : 1) : 0, transform, -1);
        } else {
            int drawHeight;
            int srcWidth;
            int[] dstPixels;

            // From here on, height holds the drawn width
            if(transform != 0) {
                // Transforms with bit 4 swap the axes. The drawn width becomes the source height
                // and the drawn height the source width, and the scan length is set to the source
                // height.
                if((transform & 4) != 0) {
                    srcWidth = height;
                    drawHeight = width;
                } else {
                    // Other transforms keep the orientation; scanlength briefly holds the original
                    // height so it can be copied to drawHeight after the buffer is transformed.
                    srcWidth = scanlength;
                    drawHeight = 0;
                    scanlength = height;
                    height = width;
                }

                dstPixels = GameLayout.transformBuffer(pixels, height, scanlength, transform, null);

                if((transform & 4) == 0) {
                    drawHeight = scanlength;
                }
            } else {
                drawHeight = height;
                height = width;
                srcWidth = scanlength;
                dstPixels = pixels;
            }

            // The current translation is removed around drawRgb and added into x and y, so the
            // pixels land at the same absolute position. It is restored afterwards so later draws
            // still see it.
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);

            g.drawRgb(dstPixels, offset, srcWidth, x + translateX, y + translateY, height, drawHeight, processAlpha);

            g.translate(translateX, translateY);
        }
    }

    public static final void drawRegion(ImageResource img, int[] pixels, int offset, int scanLength, int x, int y, int width, int height) {
        img.renderRegion(pixels, offset, scanLength, x, y, width, height);
    }

    /**
     * Registers each entry of the given layout row with setSlot, but only the first time an id
     * appears within the current pass. A limit at or above bannerX does nothing.
     */
    private static void collectIds(GameLayout layout, int index, int limit) {
        if(limit >= layout.bannerX || limit >= layout.bannerX) {
            return;
        }
        int count = layout.countEntries(index);
        for(int i = 0; i < count; ++i) {
            int id = layout.entryAt(index, i);
            boolean unique = true;
            // Linear search over the ids recorded so far; seenIds must have room for every
            // distinct id in a pass.
            for(int j = 0; j < animFrame2; ++j) {
                if(seenIds[j] != id) {
                    continue;
                }
                unique = false;
                break;
            }
            if(unique == true) {
                layout.setSlot(limit, id, id, false);
                seenIds[animFrame2] = id;
                ++animFrame2;
            }
        }
    }

    /**
     * Runs only when the active level table is one of the two known tables, and walks every row
     * listed for the current level index.
     */
    private static void collectFromLayout(GameLayout layout, short[][] table, int limit) {
        if(limit >= layout.bannerX) {
            return;
        }
        animFrame2 = 0;
        if(activeLevelTable == levelTableA || activeLevelTable == levelTableB) {
            for(int i = 0; i < table[levelIndex2].length; ++i) {
                // For clipTableB the layout mode is set before each row: mode 2 on levels 3 and 7,
                // mode 1 on all other levels.
                if(table == clipTableB) {
                    if(levelIndex2 == 3 || levelIndex2 == 7) {
                        layout.setMode(2);
                    } else {
                        layout.setMode(1);
                    }
                }
                collectIds(layout, table[levelIndex2][i], limit);
            }
        }
        // Clearing the counter again means the next pass starts with no ids recorded.
        animFrame2 = 0;
    }

    /**
     * loadDataFile must come first, because the objects at indices 1 and 0 are read from the file
     * it loads. The level is reset only after both tables are in place.
     */
    private static void loadResources(String fileName, int x, int y) {
        loadDataFile(fileName);
        indexTable = (int[])loadObject(1);
        logTable = (int[])loadObject(0);
        resetLevel();
    }

    private static void drawTextSimple(String text, int x, int y, int width, int height) {
        // Position, box and alignment come from description frameData[1][1]; a palette of -1 keeps
        // the description's own palette.
        drawSpriteLabel(text, frameData[1][1], 0, 0, -1);
    }

    /**
     * verticalAlign 0, 1 and 2 set top, middle and bottom with flags 16, 2 and 32. horizontalAlign
     * 0, 1 and 2 set left, centre and right with flags 4, 1 and 8. Other values move that
     * coordinate to 0.
     */
    private static void drawText(String text, int x, int y, int width, int height, int verticalAlign, int horizontalAlign, int current) {
        int flags;

        switch(verticalAlign) {
            case 0:
                flags = 16;
                break;
            case 1:
                // Middle alignment moves y to the centre of the box; for example, y=100 with
                // height 40 becomes 120 with flag 2.
                y += height >> 1;
                flags = 2;
                break;
            case 2:
                y += height;
                flags = 32;
                break;
            default:
                y = 0;
                flags = 0;
                break;
        }

        switch(horizontalAlign) {
            case 0:
                flags |= 4;
                break;
            case 1:
                x += width >> 1;
                flags |= 1;
                break;
            case 2:
                x += width;
                flags |= 8;
                break;
            default:
                x = 0;
                break;
        }

        // The font's current setting is saved here and restored at the end, so a non-negative
        // current changes it for this label only.
        int savedIndex = sprites[80].countFlagged();
        if(current >= 0) {
            sprites[80].setCurrent(current);
        }

        short[] data = sprites[80].buildLabel(text, width, false);
        if(text == null) {
            // A null text draws a red box over the label area instead of a label.
            graphics.setColor(0xFF0000);
            fillScreenRect(graphics, x, y, width, height);
        } else if(currentScreen == 6 && text == getString(38)
                || currentScreen == 13 && text == getString(56)
                || currentScreen == 10 && text == getString(55)
                || currentScreen == 12 && (text == getString(11) || text == getString(170))
                || currentScreen == 11 && text == getString(173)
                || currentScreen == 8 && text == getString(29)
                || currentScreen == 7 && text == getString(39)) {
            // These checks compare references with ==, so they match only when the caller passes
            // the very String instance that getString returned. A match moves the label 410 right
            // and 40 down.
            sprites[80].drawLabel(graphics, text, data, x + 410, y + 4 * 10, 0, -1, flags, -1);
        } else if(currentScreen == 6 || currentScreen == 13 || currentScreen == 10 || currentScreen == 11 || currentScreen == 12
                || currentScreen == 7 || currentScreen == 8 || currentScreen == 20 || currentScreen == 22
                || currentScreen == 23 || currentScreen == 17) {
            // On the listed screens the label moves left by 8 while paused and by 13 otherwise.
            if(paused) {
                sprites[80].drawLabel(graphics, text, data, x - 8, y, 0, -1, flags, -1);
            } else {
                sprites[80].drawLabel(graphics, text, data, x - 13, y, 0, -1, flags, -1);
            }
        } else if(text.startsWith(getString(149)) || text.startsWith(getString(150)) || text.startsWith(getString(151))) {
            // Text starting with strings 149, 150 or 151 is drawn 70 pixels lower.
            sprites[80].drawLabel(graphics, text, data, x, y + 7 * 10, 0, -1, flags, -1);
        } else {
            sprites[80].drawLabel(graphics, text, data, x, y, 0, -1, flags, -1);
        }

        sprites[80].setCurrent(savedIndex);
    }

    /**
     * If the opened resource already has content, the data goes through writeData with 1 as the
     * first argument; otherwise it is written raw. A ResourceException is ignored, and closeMenu
     * runs in both cases.
     */
    private static void saveRecord(String fileName, byte[] data) {
        int length = data.length;

        try {
            openResource(fileName);
            if(player.getLength() > 0) {
                player.writeData(1, data, 0, length);
            } else {
                player.writeRaw(data, 0, length);
            }
        } catch(ResourceException ignored) {
        }

        closeMenu();
    }

    /**
     * data[12] shifts the timing, and data[13] and data[14] are the horizontal and vertical slide
     * distances. The slide is applied only while phase is 0 or 2, or while delay is 0.
     */
    private static void drawSpriteLabel(String text, short[] data, int x, int y, int palette) {
        short offsetX = data[12];
        short offsetY = data[13];
        short offsetD = data[14];

        if(phase == 0 || phase == 2 || delay == 0) {
            // step is (600 - delay - data[12]) / 20, and its sign chooses between the approach and
            // the slide.
            int remaining = 6000 / 10 - delay - offsetX;
            int shiftX = -(offsetY * 5) / 100;
            int shiftY = -(offsetD * 5) / 100;
            int step = remaining * 50 / 1000;
            int partial;
            int total;
            int k;
            if(step >= 0) {
                partial = 0;
                total = 0;

                // total is 1+…+30 = 465, and total-partial is 1+…+(step-1), so the label eases
                // toward its full offset as step grows. Example: data[13]=200 gives shiftX -10,
                // and step 10 gives 45*200/465 - 10 = 9. From step 31 onward the offset is full.
                for(k = 1; k <= 30; ++k) {
                    total += k;
                    if(k >= step) {
                        partial += k;
                    }
                }

                x += (total - partial) * offsetY / total + shiftX;
                y += (total - partial) * offsetD / total + shiftY;
            } else {
                partial = 0;
                total = 0;

                // With a negative step, total is 15 and partial grows from 0 at step -6 or less to
                // 15 at step -1. Example: step -5 applies 5/15 of the -5% shift.
                for(k = 1; k <= 5; ++k) {
                    total += k;
                    if(k >= -step) {
                        partial += k;
                    }
                }

                x += shiftX * partial / total;
                y += shiftY * partial / total;
            }
        }

        short flagsTmp = data[9];
        String text1 = text;
        // Box origin data[2],data[3], size data[5],data[6], vertical alignment data[10],
        // horizontal alignment data[9] and palette data[8] are taken from the description.
        int x1 = x + data[2];
        int y1 = y + data[3];
        short width = data[5];
        short height = data[6];
        int flags = data[10];
        int flags1 = flagsTmp;
        int textPalette = palette < 0 ? data[8] : palette;
        drawText(text1, x1, y1, width, height, flags, flags1, textPalette);
    }

    /**
     * Boxes key and value as Integer objects; any earlier value for the key is removed before the
     * new one is stored.
     */
    private static void putOverride(boolean flag, int key, int value) {
        Integer pKey = new Integer(key);
        Hashtable table = byteCache;
        if(table.get(pKey) != null) {
            table.remove(pKey);
        }
        table.put(pKey, new Integer(value));
    }

    /**
     * Each record is one type byte, x, y and direction as 2-byte values, a count byte, then that
     * many 2-byte arguments. byteCount starts at 147 and grows by a width for each registered
     * actor.
     */
    private static void prepareBuffers(byte[] data) {
        int byteCount = 147;
        int pos = 0;

        Actor.reset();
        while(pos < data.length) {
            int type = data[pos] & 255;
            ++pos;
            // The mask makes x unsigned, 0 to 65535, while y stays signed.
            int x = readShort(data, pos) & '\uffff';
            pos += 2;
            int y = readShort(data, pos);
            pos += 2;
            int direction;
            if(levelIndex2 != 6) {
                direction = readShort(data, pos);
            } else {
                direction = readShort(data, pos);
                // On level 6 only, a negative direction is moved into 0 to 65535.
                if(direction < 0) {
                    direction += 65536;
                }
            }
            pos += 2;
            int argCount = data[pos] & 255;
            ++pos;
            // values always has at least 6 slots; slots past the stored arguments stay zero.
            int size = argCount + 3 < 6 ? 6 : argCount + 3;
            int[] values = new int[size];
            values[0] = x;
            values[1] = y;
            values[2] = direction;
            for(int k = 3; k < argCount + 3; ++k) {
                values[k] = readShort(data, pos);
                pos += 2;
            }

            // Types 87 and 88 are read past but neither registered nor counted. Type 86 is skipped
            // when its first argument is zero.
            if(type < 87 || type > 88) {
                if(type == 86) {
                    if(values[3] == 0) {
                        continue;
                    }
                }

                Actor.setActor(type, values);
                // Flag bits add bytes to this actor's width: bit 2 adds 4, 16 adds 8, 32 adds 12,
                // 4 adds 8, 64 adds 8, 256 adds 2 and 128 adds 1. Bit 8 adds 4 per unit of the
                // actor's value 17 when that value is positive. Example: flags 2|16|128 give 13.
                short flags = Paintable.flagTable[type];
                int actorWidth = 0;
                if((flags & 2) != 0) {
                    actorWidth = 0 + 4;
                }

                if((flags & 16) != 0) {
                    actorWidth += 4 * 2;
                }

                if((flags & 32) != 0) {
                    actorWidth += 4 * 3;
                }

                if((flags & 4) != 0) {
                    actorWidth += 4 * 2;
                }

                if((flags & 8) != 0 && Actor.getActorValue(type, 17) > 0) {
                    actorWidth += Actor.getActorValue(type, 17) << 2;
                }

                if((flags & 64) != 0) {
                    actorWidth += 4 * 2;
                }

                if((flags & 256) != 0) {
                    actorWidth += 2;
                }

                if((flags & 128) != 0) {
                    ++actorWidth;
                }

                byteCount += actorWidth;
            }
        }

        Actor.finishLoad(0);
        // The buffer is created only while saveBuffer is null, so later calls keep the size from
        // the first call.
        if(saveBuffer == null) {
            saveBuffer = new byte[byteCount];
        }
    }

    /**
     * slots holds four ints per slot: [0] is the state (the sign bit marks a highlight frame when
     * not highlighting), [1] the frame number, [2] the value passed to findSegment, and a nonzero
     * [3] adds marker sprite 21. Columns start at columnStart, wrap modulo the slot count, and
     * stop at columnLimit.
     */
    private static void drawSpriteFrames(int[] slots, int group, int palIdx, int selected, int columnStart, int columnLimit, boolean highlight, boolean showEmpty, boolean withCursor, int mode) {
        int loop = slots.length / 4;
        final int columnsToDraw = loop < columnLimit ? loop : columnLimit;

        for(int column = 0; column < columnsToDraw; ++column) {
            int slot = (columnStart + column) % loop;
            short playerFrame = -1;

            // Work on a copy of the frame description
            int row = column + palIdx;
            // Fields 5 and 6 of the description are overwritten below, so a copy is edited to
            // leave frameData unchanged for later frames.
            int len = frameData[group][row].length;
            short[] frame = new short[len];
            for(int k = 0; k < len; ++k) {
                frame[k] = frameData[group][row][k];
            }

            int pivotX = frame[2];
            int pivotY = frame[3];

            // The selected slot gets frame 108 in mode 0 when its flags entry is zero, and its
            // description's frame 18 otherwise, unless a bonus is showing together with the
            // cursor.
            if(highlight && selected == slot && (bonusValue == 0 || !withCursor)) {
                if((mode == 0) && (flags[slot << 2] == 0)) {
                    playerFrame = 108;
                } else {
                    playerFrame = frame[18];
                }
            }

            if(!highlight && (slots[slot << 2] & -2147483648) == Integer.MIN_VALUE) {
                playerFrame = frame[18];
            }

            if(playerFrame > -1) {
                frame[6] = playerFrame;
            }

            short frameIndex = frame[14];
            short deltaX = frame[15];
            short deltaY = frame[16];
            // computeOffset turns description fields 14 to 16 into an extra offset (i, j) that is
            // added to the pivot of every sprite drawn for this slot.
            final int[] alignCoord = computeOffset(frameIndex, deltaX, deltaY, 0, 0);

            final int i = alignCoord[0];
            final int j = alignCoord[1];

            // The background is always drawn, except in mode 2 when the slot is empty.
            if(mode != 2 || slots[slot << 2] != 0) {
                drawFrameObject(frame, 0, 0);
            }

            // The cursor moves to the selected slot only when withCursor is set and no bonus is
            // showing.
            if(highlight && selected == slot && (bonusValue == 0) && withCursor) {
                Audio audio = menuItems[0];
                audio.menuX = pivotX + i;
                audio.menuY = pivotY + j;
                menuItems[0].refresh();
            }

            // The short cast keeps only the low 16 bits, so bit 30 never reaches the frame number;
            // it only adds one. Example: 0x40000005 draws frame 6. Empty slots use frame 0.
            short shownFrame = (short)(slots[slot << 2] == 0 ? 0 : slots[(slot << 2) + 1]);

            if(slots[slot << 2] != 0 || showEmpty) {
                frame[6] = (short)((slots[(slot << 2) + 1] & 1073741824) == 1073741824 ? shownFrame + 1 : shownFrame);
                frame[5] = 2;
                drawFrameObject(frame, 0, 0);
                if(slots[(slot << 2) + 3] != 0) {
                    spriteSheets[2].drawSprite(graphics, 21, pivotX + i, pivotY + j, 0, 0, 0);
                }
            }

            if(showEmpty || mode == 2) {
                if(slots[slot << 2] != 0) {
                    // findSegment supplies the sprite index offset and the two numbers whose ratio
                    // sets the bar fill. Example: values 10 and 4 fill 4*74/10 = 29 of the bar's
                    // 74 pixels.
                    int[] frameInfo = findSegment(slots[(slot << 2) + 2]);
                    int frameX = pivotX + 108 - 85 + i;
                    int frameY = pivotY + 108 - 50 + j;
                    spriteSheets[1].drawSprite(graphics, frameInfo[0] + 83, frameX, frameY, 0, 0, 0);
                    if(mode == 2) {
                        int barX = pivotX + 12 + i;
                        int barY = pivotY + 81 + j;
                        spriteSheets[1].drawSprite(graphics, 88, barX, barY, 0, 0, 0);
                        int fillWidth = frameInfo[2] * 74 / frameInfo[1];
                        // The clip is narrowed to the filled part while the bar overlay is drawn,
                        // then reset to origin and the Display2 offsets.
                        drawClipRect(graphics, barX, barY, fillWidth, 20);
                        // frameCounter % 6 picks sprite 89 for three frames and 88 for the next
                        // three, which makes the bar blink; otherwise 89 is always drawn.
                        final int tmpSpriteIndex = phaseType == 4 && barProgress != GameData.levelFlags[cursorIndex3][(cellY << 2) + 2] ? frameCounter % 6 : 0;
                        spriteSheets[1].drawSprite(graphics, tmpSpriteIndex < 3 ? 89 : 88, barX, barY, 0, 0, 0);
                        drawClipRect(graphics, 0, 0, Display2.offsetX, Display2.offsetY);
                    }
                }
            }

            // With a bonus showing on the selected slot, sprite 90 is drawn in mode 0 and sprite
            // 95 in mode 1, each only with the cursor and shifted right by bonusValue.
            if(bonusValue != 0 && highlight && selected == slot) {
                if(!withCursor || mode != 0) {
                    if(withCursor && mode == 1) {
                        spriteSheets[1].drawSprite(graphics, 95, bonusValue + pivotX + i, pivotY + j, 0, 0, 0);
                    }
                } else {
                    spriteSheets[1].drawSprite(graphics, 90, bonusValue + pivotX + i, pivotY + j, 0, 0, 0);
                }
            }
        }
    }

    private static void drawSpriteFramesSimple(int[] slots, int group, int palIdx, int selected, boolean highlight, boolean showEmpty, boolean withCursor, int mode) {
        // A column limit of slots.length/3 is never below the slot count slots.length/4, so every
        // slot is drawn from column 0 with highlighting on.
        drawSpriteFrames(slots, group, palIdx, selected, 0, slots.length / 3, true, false, withCursor, mode);
    }

    /**
     * Adds each channel and caps it at 255, then writes the low byte of alpha as the result's
     * alpha. Example: red 0xC0 plus 0x80 gives 0x140, which is capped to 0xFF.
     */
    private static final void blendAdditive(int[] src, int offsetDst, int offsetSrc, int dstWidth, int[] dst, int width, int currentY, int height, int processedWidth, int heightIncrement, int alpha) {
        int alphaShifted = (alpha & 255) << 24;
        int dstIndex = 0;
        // Rows continue until width equals height, stepping width by currentY. Each row handles
        // processedWidth+1 pixels, and the dst index runs on across rows.
        while(width != height) {
            int totalX = offsetDst + offsetSrc;
            for(int rightEdge = processedWidth; rightEdge >= 0; --rightEdge) {
                int sampleSrcRGB = src[totalX];
                int destRGB = dst[dstIndex];
                int srcGreen = sampleSrcRGB & '\uff00';
                int srcBlue = sampleSrcRGB & 255;
                int destGreen = destRGB & '\uff00';
                int destBlue = destRGB & 255;
                // The channels are added in place without shifting; a sum above the channel's mask
                // is capped to the mask.
                int sumRed = (sampleSrcRGB & 16711680) + (destRGB & 16711680);
                if(sumRed > 16711680) {
                    sumRed = 16711680;
                }

                int sumGreen = srcGreen + destGreen;
                if(sumGreen > '\uff00') {
                    sumGreen = '\uff00';
                }

                int sumBlue = srcBlue + destBlue;
                if(sumBlue > 255) {
                    sumBlue = 255;
                }

                dst[dstIndex] = sumBlue | (alphaShifted | sumRed | sumGreen);
                // The source index steps by heightIncrement per pixel and its row base by dstWidth
                // per row.
                totalX += heightIncrement;
                ++dstIndex;
            }

            width += currentY;
            offsetDst += dstWidth;
        }
    }

    private static final void blendModulate(int[] src, int srcX, int srcY, int srcW, int[] dst, int dstX, int dstY, int dstW, int w, int h, int alpha, int channelMask) {
        // Overlay blend; channelMask selects which image decides between multiply and screen
        if(channelMask == 0) {
            // When a is the channel not deciding and b the deciding one, a deciding value under
            // 128 gives a*b>>7, and otherwise 255-((255-a)*(255-b)>>7). Both stay within 0 to 255,
            // so no cap is needed. Example: dst 100 with src 64 gives 50, and with src 200 gives
            // 189.
            int totalY = 0;
            // Rows continue until dstX equals dstW, stepping dstX by dstY and srcX by srcW. Each
            // row handles w+1 pixels, the source index steps by h, and the dst index runs on
            // across rows.
            while(dstX != dstW) {
                int totalX = srcX + srcY;
                for(int rightEdge = w; rightEdge >= 0; --rightEdge) {
                    int dstPixel = dst[totalY];
                    int srcPixel = src[totalX];
                    int dstRed = dstPixel >> 16 & 255;
                    int dstGreen = dstPixel >> 8 & 255;
                    int dstBlue = dstPixel & 255;
                    int srcRed = srcPixel >> 16 & 255;
                    int srcGreen = srcPixel >> 8 & 255;
                    int srcBlue = srcPixel & 255;
                    // alpha is shifted unmasked into the top byte, so only its low 8 bits remain.
                    dst[totalY] = (srcBlue < 128 ? dstBlue * srcBlue >> 7 : 255 - ((255 - dstBlue) * (255 - srcBlue) >> 7)) | (alpha << 24
                            | (srcRed < 128 ? dstRed * srcRed >> 7 : 255 - ((255 - dstRed) * (255 - srcRed) >> 7)) << 16
                            | (srcGreen < 128 ? dstGreen * srcGreen >> 7 : 255 - ((255 - dstGreen) * (255 - srcGreen) >> 7)) << 8);
                    totalX += h;
                    ++totalY;
                }
                dstX += dstY;
                srcX += srcW;
            }

        } else {
            // Same loop and formula, but the existing dst channel now decides between the multiply
            // and screen branches.
            int totalY = 0;
            while(dstX != dstW) {
                int totalX = srcX + srcY;
                for(int rightEdge = w; rightEdge >= 0; --rightEdge) {
                    int srcPixel = src[totalX];
                    int dstPixel = dst[totalY];
                    int srcRed = srcPixel >> 16 & 255;
                    int srcGreen = srcPixel >> 8 & 255;
                    int srcBlue = srcPixel & 255;
                    int dstRed = dstPixel >> 16 & 255;
                    int dstGreen = dstPixel >> 8 & 255;
                    int dstBlue = dstPixel & 255;
                    dst[totalY] = (dstBlue < 128 ? srcBlue * dstBlue >> 7 : 255 - ((255 - srcBlue) * (255 - dstBlue) >> 7)) | (alpha << 24
                            | (dstRed < 128 ? srcRed * dstRed >> 7 : 255 - ((255 - srcRed) * (255 - dstRed) >> 7)) << 16
                            | (dstGreen < 128 ? srcGreen * dstGreen >> 7 : 255 - ((255 - srcGreen) * (255 - dstGreen) >> 7)) << 8);
                    totalX += h;
                    ++totalY;
                }
                dstX += dstY;
                srcX += srcW;
            }
        }
    }
}
