package com.solsatra.android.ANMP.GloftACRE_scr320;
import java.util.Hashtable;

/**
 * All fields and helpers here are static, so every caller shares one set of screen state and
 * nothing is kept per instance.
 */
public final class GameScreen extends BaseCanvas implements Screen, Drawable, Updatable, Pausable, Runnable, ActorTable, LevelData, CommandListener {
    private static boolean bonusActive;

    public static int screenId;

    private static int phase;

    private static int phaseTimer;

    private static int cursorX;

    private static int cursorY;

    public static boolean inputLocked;

    private static boolean actionPending;

    private static int gameMode;

    private static int lastKey;

    private static String currentScene;

    public static int choiceMode;

    private static int frameTimer;

    private static boolean busy;

    public static byte[] saveData;

    public static int screenId;

    private static int[] levelFlags;

    private static Actor[] actorSlots2;

    public static Actor cursorActor;

    private static boolean loaded;

    public static boolean needsRedraw;

    private static int[] tempValues;

    private static int cachedDepth;

    public static boolean menuVisible;

    private static int languageIndex;

    public static Font[] sprites2;

    private static String currentText;

    private static Hashtable cacheMap;

    private static int[] indexTable1;

    private static int[] indexTable2;

    public static int animTick2;

    private static MusicPlayer dataFile;

    private static boolean active;

    public static Graphics graphics = null;

    private static Graphics currentGraphics = null;

    static int screenWidth = 320;

    static int screenHeight = 240;

    private static int[] valueTable;

    private static String[] hudLabels;

    private static int dataCursor;

    public static int selectedIndex;

    static short[][][] tileMap;

    static Font[] sprites;

    private static Actor[] actorSlots;

    static int levelRow;

    static int levelCol;

    private static byte highlightSlot;

    private static byte resultState;

    private static int barAccum;

    private static int pendingKey;

    private static int cachedHeight;

    private static int cachedWidth;

    private static int cachedOffset;

    private static boolean cachedValid;

    public static int menuIndex;

    private static int pendingAction;

    /**
     * layout[5] picks the sprite and layout[7] the starting animation; a negative animation skips
     * setAnim. The actor starts at 0,0 until something moves it.
     */
    private static void initSprite(int slot, short[] layout)
    {
        actorSlots[slot] = new Actor(sprites[layout[5]], 0, 0);
        if (layout[7] > -1)
            actorSlots[slot].setAnimation(layout[7], -1);
    }

    static final void setClip(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    static void drawBorder(Graphics g, int x, int y, int width, int height, int color)
    {
        // The top byte of color carries alpha and is stripped before drawing, so 0x80FF0000 draws
        // color 0xFF0000 with alpha 128 at both ends of every edge.
        int alpha = color >>> 24;
        color &= 16777215;
        drawLineClipped(g, x + 1, y, x + width, y, color, alpha, alpha);
        drawLineClipped(g, x, y, x, y + height, color, alpha, alpha);
        drawLineClipped(g, x + width, y + height, x + width, y, color, alpha, alpha);
        drawLineClipped(g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Colors step in 16.16 fixed point so fractional per-line steps add up without drift.
     * Direction 4 starts at the right edge, 8 at the left, 16 at the bottom and 32 at the top,
     * each with startColor; any other direction draws nothing.
     */
    public static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction)
    {
        int red = startColor >> 16 & 255;
        int green = startColor >> 8 & 255;
        int blue = startColor & 255;
        int redRange = (endColor >> 16 & 255) - red;
        int greenRange = (endColor >> 8 & 255) - green;
        int blueRange = (endColor & 255) - blue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int redFixed = red << 16;
        int greenFixed = green << 16;
        int blueFixed = blue << 16;
        int steps;
        int redStep;
        int greenStep;
        int blueStep;
        if (direction == 4)
        {
            // steps is width - 1, so the last line ends at or just under endColor; width must be
            // at least 2 for the division. Red 0 to 255 across 256 columns gives redStep 65536,
            // one level per column.
            steps = right - x;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (right >= x)
            {
                // Shifting each channel right by 16 drops the fraction before repacking into
                // 0xRRGGBB.
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, right, y, right, bottom);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                --right;
            }
            return;
        }
        if (direction == 8)
        {
            steps = right - x;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (x <= right)
            {
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, x, y, x, bottom);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                ++x;
            }
            return;
        }
        if (direction == 16)
        {
            // Vertical runs divide by height - 1, so height must be at least 2.
            steps = bottom - y;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (bottom >= y)
            {
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, x, bottom, right, bottom);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                --bottom;
            }
            return;
        }
        if (direction == 32)
        {
            steps = bottom - y;
            redStep = (redRange << 16) / steps;
            greenStep = (greenRange << 16) / steps;
            blueStep = (blueRange << 16) / steps;
            while (y <= bottom)
            {
                g.setColor(redFixed >> 16 << 16 | greenFixed >> 16 << 8 | blueFixed >> 16);
                drawLine(g, x, y, right, y);
                redFixed += redStep;
                greenFixed += greenStep;
                blueFixed += blueStep;
                ++y;
            }
        }
    }

    /**
     * Translation is removed for the draw and restored afterwards, so clipping works in absolute
     * coordinates.
     */
    private static void drawPixelsClipped(Graphics g, int clipWidth, int clipHeight, int[] pixels, int scanLength, int srcX, int srcY, int x, int y, int width, int height, boolean processAlpha)
    {
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        int destX = x + translateX;
        int destY = y + translateY;
        int offset = srcX + srcY * scanLength;
        // Only the screen graphics is clipped here; any other target gets the rectangle unchanged.
        if (g == currentGraphics)
        {
            if (destX >= clipWidth || destX + width <= 0 || destY >= clipHeight || destY + height <= 0)
                return;
            // Cropping the left edge advances the source offset by the hidden columns: destX -5
            // with width 20 gives offset +5, width 15, destX 0.
            if (destX <= 0)
            {
                offset -= destX;
                width += destX;
                destX = 0;
            }
            if (destX + width >= clipWidth)
                width = clipWidth - destX;
            // The bottom is cropped before the top so both cuts use the original destY: destY -5,
            // height 300, clipHeight 240 gives 245, then 240.
            if (destY + height >= clipHeight)
                height = clipHeight - destY;
            // Cropping the top skips whole source rows of scanLength elements each.
            if (destY <= 0)
            {
                height += destY;
                offset -= destY * scanLength;
                destY = 0;
            }
        }
        g.drawRGB(pixels, offset, scanLength, destX, destY, width, height, processAlpha);
        g.translate(translateX, translateY);
    }

    /**
     * Any exception from drawImage is swallowed, so a bad image leaves its area undrawn instead of
     * ending the frame.
     */
    static final void drawImageSafe(Graphics g, Image image, int x, int y, int anchor, boolean flag)
    {
        try
        {
            g.drawImage(image, x, y, anchor);
        }
        catch (Exception e)
        {
        }
    }

    private static final void drawPixelBlock(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
    {
        drawRgb(g, pixels, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
    }

    static final void drawRgb(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean unusedFlag, int transform, int unusedValue, boolean unusedFlag2)
    {
        int outWidth;
        int outHeight;
        int outScan;
        int[] source;
        if (transform != 0)
        {
            // bit 4 of the transform swaps the output width and height
            if ((transform & 4) != 0)
            {
                outScan = height;
                outWidth = height;
                outHeight = width;
                source = Font.transformPixels(pixels, height, scanLength, transform, null);
            }
            else
            {
                outScan = scanLength;
                outWidth = width;
                outHeight = height;
                source = Font.transformPixels(pixels, width, height, transform, null);
            }
        }
        else
        {
            outWidth = width;
            outHeight = height;
            outScan = scanLength;
            source = pixels;
        }
        if (g == currentGraphics)
        {
            // The flat offset is split into source column and row, which the clipper recombines:
            // offset 130 with scan 64 gives column 2, row 2.
            int srcX = offset % outScan;
            int srcY = offset / outScan;
            drawPixelsClipped(g, screenWidth, screenHeight, source, outScan, srcX, srcY, x, y, outWidth, outHeight, processAlpha);
        }
        else
        {
            drawPixelsClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), source, outScan, offset % outScan, offset / outScan, x, y, outWidth, outHeight, processAlpha);
        }
    }

    public static final void drawArray(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height)
    {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    /**
     * Preloads every frame of the given animation into the sprite's cache; a sprite with no
     * modules is left alone.
     */
    private static void resetItems(Font sprite, int animation, int unusedValue)
    {
        if (sprite.moduleCount > 0 && 0 < sprite.moduleCount)
        {
            int frameCount = sprite.getFrameCount(animation);
            for (int index = 0; index < frameCount; ++index)
            {
                int frameId = sprite.getFrameId(animation, index);
                sprite.cacheFrames(0, frameId, frameId, false);
            }
        }
    }

    private static void loadScene(String text)
    {
        gameMode = 0;
        lastKey = -1;
        currentScene = text;
        // Text is wrapped 20 pixels narrower than the display, using font 77.
        currentText = sprites2[77].wrapText(currentScene, Screen.screenWidth - 20);
        sprites2[77].prepareText(currentText, null);
        // textLineCount is read only after layoutText has run on the new text, so frameTimer gets
        // this scene's line count.
        frameTimer = Font.textLineCount;
        needsRedraw = true;
    }

    /**
     * Data layout: one byte read and discarded, an int count, count int end offsets, then UTF-8
     * bytes as long as the last offset. String i spans offsets[i-1] up to offsets[i]; offsets {5,
     * 12} give bytes 0-4 and 5-11. count must be at least 1.
     */
    private static void loadMenuStrings(String name, int unusedValue)
    {
        loadTextSet(name);
        availableBytes(0);
        readByte();
        int count = readInt();
        new StringBuffer().append("LoadMenuString textCount=").append(count);
        hudLabels = new String[count];
        int[] offsets = new int[count];
        for (int index = 0; index < count; ++index)
            offsets[index] = readInt();
        int total = offsets[count - 1];
        byte[] text = new byte[total];
        readBlock(text, 0, total);
        // The stream is released before decoding; text already holds every byte needed.
        finishLoad();
        // A decoding failure stops the loop, leaving that label and all later ones null.
        try
        {
            for (int index = 0; index < count; ++index)
            {
                if (index == 0)
                    hudLabels[index] = new String(text, 0, offsets[index], "UTF-8");
                else
                    hudLabels[index] = new String(text, offsets[index - 1], offsets[index] - offsets[index - 1], "UTF-8");
            }
        }
        catch (Exception e)
        {
        }
    }

    private static void loadIndexTables(String name, int unusedValue, int unusedValue2)
    {
        loadTextSet(name);
        indexTable1 = (int[]) readObject(1);
        indexTable2 = (int[]) readObject(0);
        finishLoad();
    }

    private static void drawTextCentered(String text, int x, int y, int width, int height)
    {
        short[] layout = tileMap[1][1];
        drawSpriteAt(text, layout, 0, 0, -1);
    }

    private static void drawLabel(String text, int x, int row, int y, int width, int height)
    {
        short[] layout = tileMap[19][row];
        drawSpriteAt(text, layout, 0, 0, 0);
    }

    /**
     * Alignments 0, 1 and 2 move the point to the start, middle or end of the box and set the
     * matching anchor bit; any other value resets that coordinate to 0.
     */
    private static void drawLayoutText(String text, int x, int y, int width, int height, int verticalAlign, int horizontalAlign, int palette)
    {
        int anchor;
        switch (verticalAlign)
        {
            case 0:
                anchor = 16;
                break;
            case 1:
                y += height >> 1;
                anchor = 2;
                break;
            case 2:
                y += height;
                anchor = 32;
                break;
            default:
                y = 0;
                anchor = 0;
                break;
        }
        switch (horizontalAlign)
        {
            case 0:
                anchor |= 4;
                break;
            case 1:
                x += width >> 1;
                anchor |= 1;
                break;
            case 2:
                x += width;
                anchor |= 8;
                break;
            default:
                x = 0;
                break;
        }
        // The font palette is saved and restored at the end so a one-off palette does not carry
        // into later text.
        int previousPalette = sprites2[77].getPalette();
        if (palette >= 0)
            sprites2[77].setPalette(palette);
        short[] lines = sprites2[77].wrapText(text, width, false);
        // A null text draws a filled red box instead of text.
        if (text == null)
        {
            graphics.setColor(16711680);
            fillRect(graphics, x, y, width, height);
        }
        else if (pendingKey == 170 && languageIndex == 0 && screenId == 12)
        {
            sprites2[77].drawString(graphics, text, lines, x + 15, y, 0, -1, anchor, -1);
            pendingKey = -1;
        }
        else if (getLabel(38) == text && screenId == 6)
        {
            if (languageIndex == 2)
                sprites2[77].drawString(graphics, text, lines, x + 15, y, 0, -1, anchor, -1);
            else if (languageIndex == 4)
                sprites2[77].drawString(graphics, text, lines, x + 10, y, 0, -1, anchor, -1);
            else
                sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        else if (getLabel(39) == text && screenId == 7)
        {
            if (languageIndex == 3)
                sprites2[77].drawString(graphics, text, lines, x + 15, y, 0, -1, anchor, -1);
            else if (languageIndex == 5)
                sprites2[77].drawString(graphics, text, lines, x + 20, y + 5, 0, -1, anchor, -1);
            else
                sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        else if (getLabel(29) == text && screenId == 8)
        {
            if (languageIndex == 1)
                sprites2[77].drawString(graphics, text, lines, x + 3, y, 0, -1, anchor, -1);
            else if (languageIndex == 3)
                sprites2[77].drawString(graphics, text, lines, x + 5, y, 0, -1, anchor, -1);
            else if (languageIndex == 4)
                sprites2[77].drawString(graphics, text, lines, x + 7, y, 0, -1, anchor, -1);
            else if (languageIndex == 5)
                sprites2[77].drawString(graphics, text, lines, x + 10, y, 0, -1, anchor, -1);
            else
                sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        }
        else
            sprites2[77].drawString(graphics, text, lines, x, y, 0, -1, anchor, -1);
        sprites2[77].setPalette(previousPalette);
    }

    private static void drawSpriteAt(String text, short[] layout, int offsetX, int offsetY, int palette)
    {
        short startTime = layout[12];
        short moveX = layout[13];
        short moveY = layout[14];
        // eased offset taken from the layout's motion values while the phase runs
        if (phase == 0 || phase == 2 || phaseTimer == 0)
        {
            // elapsed grows as phaseTimer falls, counted from the layout's start time; step is
            // elapsed / 20.
            int elapsed = 600 - phaseTimer - startTime;
            // The settle offset is 5 percent of the move in the opposite direction: moveX 100
            // gives settleX -5.
            int settleX = -(moveX * 5) / 100;
            int settleY = -(moveY * 5) / 100;
            int step = elapsed * 50 / 1000;
            // From step 0 the offset runs from settleX to moveX + settleX, weighted by 1 + ... +
            // (step - 1) out of 465. With moveX 100, step 10 gives 45 * 100 / 465 - 5 = 4, and
            // from step 31 on it holds at 95.
            if (step >= 0)
            {
                int remaining = 0;
                int total = 0;
                for (int k = 1; k <= 30; ++k)
                {
                    total += k;
                    if (k >= step)
                        remaining += k;
                }
                offsetX += (total - remaining) * moveX / total + settleX;
                offsetY += (total - remaining) * moveY / total + settleY;
            }
            else
            {
                // Before the start the offset eases from 0 to settleX over five steps: step -3
                // counts 3 + 4 + 5 = 12 of 15, giving -4 for moveX 100; step -6 and earlier give
                // 0.
                int done = 0;
                int total = 0;
                for (int k = 1; k <= 5; ++k)
                {
                    total += k;
                    if (k >= -step)
                        done += k;
                }
                offsetX += settleX * done / total;
                offsetY += settleY * done / total;
            }
        }
        short horizontalAlign = layout[9];
        // A negative palette falls back to the layout's own palette in layout[8].
        drawLayoutText(text, layout[2] + offsetX, layout[3] + offsetY, layout[5], layout[6], layout[10], horizontalAlign, palette < 0 ? (int) layout[8] : palette);
    }

    private static void saveData(String name, byte[] data)
    {
        int length = data.length;
        try
        {
            // Record 1 is overwritten when the store already holds a record, otherwise one is
            // added. PlayerException is swallowed, and releaseBuffer runs whether or not the write
            // succeeded.
            loadResource(name);
            if (dataFile.size() > 0)
                dataFile.write(1, data, 0, length);
            else
                dataFile.add(data, 0, length);
        }
        catch (PlayerException e)
        {
        }
        releaseBuffer();
    }

    /**
     * One entry per key; a later value replaces the earlier one.
     */
    private static void drawAt(boolean unusedFlag, int key, int value)
    {
        Integer integer = new Integer(key);
        Hashtable hashtable = cacheMap;
        if ((Integer) hashtable.get(integer) != null)
            hashtable.remove(integer);
        hashtable.put(integer, new Integer(value));
    }

    /**
     * Each record is one type byte, an unsigned 16-bit id, signed 16-bit x and y, a count byte,
     * then that many 16-bit params, read in that order.
     */
    private static void parseLevelData(byte[] data)
    {
        // 147 bytes are reserved before any object adds its own share.
        int bufferSize = 147;
        int pos = 0;
        GameEngine.resetObjects();
        while (pos < data.length)
        {
            int type = data[pos] & 255;
            pos++;
            int id = readShort(data, pos) & 65535;
            pos += 2;
            short x = readShort(data, pos);
            pos += 2;
            short y = readShort(data, pos);
            pos += 2;
            int paramCount = data[pos] & 255;
            pos++;
            // params holds id, x, y, then the record's params, and is at least 6 long so missing
            // entries read as 0: one param leaves params[4] and params[5] at 0.
            int length = paramCount + 3;
            if (length < 6)
                length = 6;
            int[] params = new int[length];
            params[0] = id;
            params[1] = x;
            params[2] = y;
            for (int k = 3; k < paramCount + 3; k++)
            {
                params[k] = readShort(data, pos);
                pos += 2;
            }
            // Types 87 and 88, and type 86 with a zero first param, are neither created nor given
            // space in saveData.
            if (type >= 87 && type <= 88 || type == 86 && params[3] == 0)
                continue;
            GameEngine.createObject(type, params);
            // every created object reserves room in saveData according to its type flags
            short flags = CommandListener.saveMasks[type];
            // Flags 2 and 16 alone reserve 12 bytes; flag 128 on top makes 13.
            int extra = (flags & 2) != 0 ? 0 + 4 : 0;
            if ((flags & 16) != 0)
                extra += 8;
            if ((flags & 32) != 0)
                extra += 12;
            if ((flags & 4) != 0)
                extra += 8;
            // Flag 8 reserves 4 bytes per unit of type param 17, only when that param is positive.
            if ((flags & 8) != 0 && GameEngine.getTypeParam(type, 17) > 0)
                extra = (GameEngine.getTypeParam(type, 17) << 2) + extra;
            if ((flags & 64) != 0)
                extra += 8;
            if ((flags & 256) != 0)
                extra += 2;
            bufferSize += (flags & 128) != 0 ? extra + 1 : extra;
        }
        GameEngine.commitObjects(0);
        // saveData is sized by the first level parsed; later calls keep the existing array
        // whatever they compute.
        if (saveData == null)
            saveData = new byte[bufferSize];
    }

    /**
     * slots holds four ints per slot: item id, item info, the value for computeSlotInfo, and a
     * marker drawn as frame 21 when nonzero. Rows drawn are the smaller of slot count and count,
     * starting at start and wrapping: 5 slots from start 3 visit 3, 4, 0, 1, 2.
     */
    private static void drawCharacters(int[] slots, int group, int firstRow, int selected, int start, int count, boolean showCursor, boolean showAll, boolean focused, int mode)
    {
        int slotCount = slots.length / 4;
        for (int row = 0; row < ((slotCount < count) ? slotCount : count); ++row)
        {
            int slot = (start + row) % slotCount;
            short frame = -1;
            int layoutIndex = row + firstRow;
            int length = tileMap[group][layoutIndex].length;
            // The layout row is copied so the frame and sprite changes below leave tileMap
            // untouched.
            short[] layout = new short[length];
            for (int k = 0; k < length; ++k)
                layout[k] = tileMap[group][layoutIndex][k];
            short x = layout[2];
            short y = layout[3];
            if (showCursor && selected == slot && (highlightSlot == 0 || !focused))
            {
                if (mode == 0 && levelFlags[slot << 2] == 0)
                    frame = 108;
                else
                    frame = layout[18];
            }
            if (!showCursor && (slots[slot] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
                frame = layout[18];
            if (frame > -1)
                layout[6] = frame;
            short anchorX = layout[15];
            short anchorY = layout[16];
            int[] offset = getSlideOffset(layout[14], anchorX, anchorY, 0, 0);
            int offsetX = offset[0];
            int offsetY = offset[1];
            if (mode != 2 || slots[slot << 2] != 0)
                drawTile(layout, 0, 0);
            if (showCursor && selected == slot && highlightSlot == 0 && focused)
            {
                Actor cursor = actorSlots2[0];
                cursor.posX = x + offsetX;
                cursor.posY = y + offsetY;
                actorSlots2[0].paint();
            }
            int itemId = slots[slot << 2];
            int itemInfo = slots[(slot << 2) + 1];
            short itemFrame;
            if (itemId == 0)
                itemFrame = 0;
            else
                itemFrame = (short) itemInfo;
            if (itemId != 0 || showAll)
            {
                // Bit 30 of the item info selects the item's next frame.
                layout[6] = (itemInfo & 1073741824) == 1073741824 ? (short) (itemFrame + 1) : itemFrame;
                layout[5] = 2;
                drawTile(layout, 0, 0);
                if (slots[(slot << 2) + 3] != 0)
                    sprites[2].drawFrame(graphics, 21, x + offsetX, y + offsetY, 0, 0, 0);
            }
            if ((showAll || mode == 2) && itemId != 0)
            {
                int[] info = computeSlotInfo(slots[(slot << 2) + 2]);
                sprites[1].drawFrame(graphics, info[0] + 83, x + 27 - 11 + offsetX, y + 29 - 7 + offsetY, 0, 0, 0);
                if (mode == 2)
                {
                    sprites[1].drawFrame(graphics, 88, x + 4 + offsetX, y + 32 + offsetY, 0, 0, 0);
                    // The bar scales info[2] against info[1] into 18 pixels: 5 of 10 gives 9.
                    // info[1] must be nonzero.
                    int barWidth = info[2] * 18 / info[1];
                    setClip(graphics, x + 4, y + 32, barWidth, 5);
                    // In that bar state the frame blinks on a six-tick cycle, three ticks on 89
                    // and three on 88; otherwise it stays on 89.
                    int blink = resultState == 4 && barAccum != LevelData.levelTable[levelRow][(levelCol << 2) + 2] ? animTick2 % 6 : 0;
                    sprites[1].drawFrame(graphics, blink < 3 ? 89 : 88, x + 4 + offsetX, y + 32 + offsetY, 0, 0, 0);
                    int fullWidth = Screen.screenWidth;
                    int fullHeight = Screen.screenHeight;
                    setClip(graphics, 0, 0, fullWidth, fullHeight);
                }
            }
            // highlightSlot is both the flag and the x shift of the highlight frame.
            if (highlightSlot != 0 && showCursor && selected == slot)
            {
                if (focused && mode == 0)
                    sprites[1].drawFrame(graphics, 90, highlightSlot + x + offsetX, y + offsetY, 0, 0, 0);
                else if (focused && mode == 1)
                    sprites[1].drawFrame(graphics, 95, highlightSlot + x + offsetX, y + offsetY, 0, 0, 0);
            }
        }
    }

    private static void drawPanel(int[] slots, int group, int firstRow, int selected, boolean showCursor, boolean showAll, boolean focused, int mode)
    {
        // Rows are capped at slots.length / 4 inside drawCharacters, so this larger count still
        // draws each slot once.
        drawCharacters(slots, group, firstRow, selected, 0, slots.length / 3, true, false, focused, mode);
    }

    /**
     * Source is read every pixelStep elements from sourceOffset + sourceX, each line moving
     * sourceOffset by sourceStride, while dest fills contiguously across lines. The loop ends only
     * when line equals lineEnd exactly, so their difference must be a multiple of lineStep.
     */
    private static final void mixColors(int[] source, int sourceOffset, int sourceX, int sourceStride, int[] dest, int line, int lineStep, int lineEnd, int width, int pixelStep, int alpha)
    {
        int alphaBits = (alpha & 255) << 24;
        int destIndex = 0;
        // additive blend, each channel saturates at its maximum
        while (line != lineEnd)
        {
            int sourceIndex = sourceOffset + sourceX;
            // Each line covers width + 1 pixels, since k runs from width down to 0.
            for (int k = width; k >= 0; k--)
            {
                int sourcePixel = source[sourceIndex];
                int destPixel = dest[destIndex];
                int sourceGreen = 65280 & sourcePixel;
                int sourceBlue = sourcePixel & 255;
                int destGreen = 65280 & destPixel;
                int destBlue = destPixel & 255;
                // Channels are summed in place and clamped so carry never spills into the next
                // channel: red 0xC0 plus 0x80 gives 0xFF.
                int red = (16711680 & sourcePixel) + (16711680 & destPixel);
                if (red > 16711680)
                    red = 16711680;
                int green = sourceGreen + destGreen;
                if (green > 65280)
                    green = 65280;
                int blue = sourceBlue + destBlue;
                if (blue > 255)
                    blue = 255;
                // Output alpha is always the alpha argument, whatever alpha the source or
                // destination held.
                dest[destIndex] = blue | (alphaBits | red | green);
                sourceIndex += pixelStep;
                destIndex++;
            }
            line += lineStep;
            sourceOffset += sourceStride;
        }
    }

}
