/*
 * Draws positioned sprite frames and tile rows, handles game events, and converts palette-indexed
 * image bytes into ARGB pixels for the current effect. drawSprite adds an eased offset driven by
 * the static delay counter, then paints either a linked cell sprite or a sub-frame of a sprite
 * sheet. drawTiles copies per-slot frame records, adjusts them for the focused or flagged entry,
 * and passes them to drawFrame. handleEvent stores its arguments in static fields and switches
 * state or the pause flag. renderImage picks one path from the bits of activeMask, reading
 * parameters from rows of colorTable, and either draws through drawPixelsSimple or returns a
 * buffer built by a helper.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData
{
    public static int nextState;
    public static int viewWidth;
    public static int viewHeight;
    public static int posX;
    public static int posY;
    public static boolean paused;
    /**
     * Set by handleEvent to the array passed with the latest event.
     */
    public static int[] activeList;
    /**
     * imageWidth and height are rewritten on every renderImage call and swapped when rotation has
     * bit 4 set, so after the call they hold the transformed size.
     */
    static int imageWidth;
    static int height;
    static boolean hasAlpha;
    /**
     * Number of leading cellFlags entries that drawSprite scans when it counts unflagged cells.
     */
    private static int activeCount;
    private static int gameState;
    private static int phase;
    /**
     * drawSprite measures elapsed time as 600 minus this value, so it counts down toward zero as
     * an animation runs.
     */
    private static int delay;
    private static int auxCounter;
    private static int currentTab;
    public static Graphics graphics = null;
    /**
     * Each bit tested in renderImage selects one render path; bit 0x2000 is checked first and wins
     * over the others.
     */
    static int activeMask;
    /**
     * renderImage reads rows 5, 6, 9, 10, 12, 13 and 14; column 0 of rows 9, 10, 12 and 13 can
     * force antialiasing off (1) or on (2).
     */
    static int[][] colorTable;
    /**
     * An entry with its sign bit set counts as flagged and is left out of drawSprite's count.
     */
    private static int[] cellFlags;
    /**
     * frameData[8][p] holds the per-slot records copied by drawTiles; drawSprite's parameter of
     * the same name hides this field.
     */
    static short[][][] frameData;
    static Sprite[] spriteSheets;
    /**
     * Indexed by field 17 of a frame record; entry 2 marks the focused tile in drawTiles.
     */
    private static Audio[] cellSprites;
    static boolean flagA;

    /**
     * Record fields used: 2 and 3 are the draw offset, 5 the sheet index, 6 the sub-frame, 8 and 9
     * an optional draw mode, 14 to 16 the start time and travel distance, and 17 the linked cell
     * sprite index, where a negative value means none.
     */
    private static void drawSprite(short[] frameData, int px, int py)
    {
        int spriteApiId = frameData[5];
        short subFrame = frameData[6];
        short s_CmdReg = frameData[17];

        int dx1 = frameData[14];
        int dx2 = frameData[15];
        int dx3 = frameData[16];

        Sprite obSp = spriteSheets[spriteApiId];

        if (obSp != null) {

            // The eased offset applies only in phases 0 and 2, or whenever delay has reached zero.
            if ((phase == 0 || phase == 2) || (delay == 0))
            {
                // Move the frame along its path depending on the elapsed time
                int time = (600 - delay) - dx1;
                int offx = -(dx2 * 5) / 100;
                int offy = -(dx3 * 5) / 100;
                int maxfps = 30;
                // time/20 with integer division, so any time from -19 to 19 gives step 0.
                int tempe = time * 50 / 1000;

                int sumV = 0;
                int sumV1 = 0;

                if (tempe >= 0)
                {
                    // sumV1 ends at 465, the sum of 1 to 30, and sumV keeps the terms from tempe
                    // upward, so the moved fraction grows quickly at first and then slows.
                    // Example: tempe 10 leaves 45 of 465; with dx2 100, px gains 4500/465 = 9 plus
                    // offx -5, so 4. From tempe 31 onward the full dx2 plus offx is added.
                    for (int i = 1; i <= maxfps; i++)
                    {
                        sumV1 += i;
                        if (i >= tempe) sumV += i;
                    }

                    px += (sumV1 - sumV) * dx2 / sumV1 + offx;
                    py += (sumV1 - sumV) * dx3 / sumV1 + offy;

                } else {
                    // Before the start time the offset eases into offx over five steps: tempe -3
                    // keeps 3+4+5 = 12 of 15, tempe -1 gives all of offx, and tempe -6 or lower
                    // gives no offset.
                    for (int i = 1; i <= 5; i++)
                    {
                        sumV1 += i;
                        if (i >= -tempe) sumV += i;
                    }
                    px += offx * sumV / sumV1;
                    py += offy * sumV / sumV1;
                }
            }

            // The sheet's draw mode is saved here and restored after painting, so an override from
            // fields 8 and 9 affects only this frame.
            int tCmd = obSp.getDrawMode();
            if (frameData[9] == 1) {
                obSp.setDrawMode(frameData[8]);
            }
            // A linked cell sprite takes priority; the sheet's own sub-frame is painted only when
            // there is no link, and a sub-frame of 255 draws nothing.
            if ((s_CmdReg >= 0) && (cellSprites[s_CmdReg].animId >= 0)) {
                if (cellSprites[s_CmdReg].animId == 28 || cellSprites[s_CmdReg].animId == 29)
                {
                    // Count the cells that are not flagged
                    int validNumber = activeCount;
                    // Counts down from activeCount for every flagged entry, leaving the number of
                    // unflagged cells.
                    for (int i = 0; i < activeCount; i++)
                    {
                        if ((cellFlags[i] & 0x80000000) == 0x80000000)
                            validNumber--;
                    }

                    // For animations 28 and 29 the sprite is raised by 90, 60 or 30 pixels when 2,
                    // 3 or 4 cells remain, and it stays at the frame's position for any other
                    // count.
                    if (validNumber == 2)
                    {
                        cellSprites[s_CmdReg].posX = px + frameData[2];
                        cellSprites[s_CmdReg].posY = py + frameData[3] - 90;
                    }
                    else if (validNumber == 3)
                    {
                        cellSprites[s_CmdReg].posX = px + frameData[2];
                        cellSprites[s_CmdReg].posY = py + frameData[3] - 60;

                    }
                    else if (validNumber == 4)
                    {
                        cellSprites[s_CmdReg].posX = px + frameData[2];
                        cellSprites[s_CmdReg].posY = py + frameData[3] - 30;

                    }
                    else
                    {
                        cellSprites[s_CmdReg].posX = px + frameData[2];
                        cellSprites[s_CmdReg].posY = py + frameData[3];

                    }
                }
                else
                {
                    cellSprites[s_CmdReg].posX = px + frameData[2];
                    cellSprites[s_CmdReg].posY = py + frameData[3];
                }
                // Uses the posX and posY just set, so the sprite follows the frame's eased
                // position.
                cellSprites[s_CmdReg].paint();
            } else if (subFrame != 255) {
                // Draws at the eased position plus the record's offset.
                obSp.paintFrame(graphics, subFrame, px + frameData[2], py + frameData[3], 0, 0, 0);
            }
            obSp.setDrawMode(tCmd);
        }

    }

    /**
     * Draws up to iVisibleCount slots, reading pool entries from iStartIdx with wrap-around and
     * frame records from frameData[8] starting at iSpriteBase.
     */
    private static void drawTiles(short[] pSpriteIndexPool, int iTileNum, int iSpriteBase,
                                  int iFocusedCardIdx, int iStartIdx, int iVisibleCount,
                                  boolean bIsFocusPile, int iAnimStep)
    {
        int iPoolSize = pSpriteIndexPool.length;
        // Uses the smaller of pool size and visible count, so a short pool never shows the same
        // entry twice.
        int iMaxVisible = (iPoolSize < iVisibleCount ? iPoolSize : iVisibleCount);

        for (int j = 0; j < iMaxVisible; j++)
        {
            // Wraps around the pool: with 5 entries, start 3 and j 3, the entry read is 1.
            int iColorReplaceVal = (iStartIdx + j) % iPoolSize;
            short iAnimCounter = -1;
            int p = iSpriteBase + j;
            // The record is copied so that the changes to fields 6 and 17 below stay local to this
            // draw and frameData[8] is left unchanged.
            int index = frameData[8][p].length;
            short[] fdSrc = new short[index];
            short[] fdTemp = fdSrc;
            for (int i = 0; i < index; i++)
            {
                fdTemp[i] = frameData[8][p][i];
            }

            short p_CoordinateX = fdTemp[15];
            short p_CoordinateY = fdTemp[16];

            // The offset from fields 14 to 16 is used only to place the focus marker.
            int[] InputCord2 = computeOffset(fdTemp[14], p_CoordinateX, p_CoordinateY, 0, 0);
            int offsetX = InputCord2[0];
            int offsetY = InputCord2[1];

            // On the focus pile the focused entry gets sub-frame 18, and field 17 is set to the
            // animation step unless field 7 is -1.
            if (bIsFocusPile && iFocusedCardIdx == iColorReplaceVal) {
                iAnimCounter = fdTemp[18];

                if (fdTemp[7] != -1)
                    fdTemp[17] = (short) (iAnimStep);
            }
            // On other piles, an entry with its sign bit set also gets sub-frame 18.
            if (!bIsFocusPile && (pSpriteIndexPool[iColorReplaceVal] & 0x80000000) == 0x80000000)
                iAnimCounter = fdTemp[18];

            // -1 means no replacement, so field 6 keeps the record's own sub-frame.
            if (iAnimCounter > -1) fdTemp[6] = iAnimCounter;

            drawFrame(fdTemp, 0, 0);

            if (bIsFocusPile && iFocusedCardIdx == iColorReplaceVal)
            {
                // The marker is painted after drawFrame so it sits on top of the tile, and only on
                // step 0 while flagA is false.
                if (iAnimStep == 0 && !flagA) {

                    cellSprites[2].posX = fdTemp[2] + offsetX;
                    cellSprites[2].posY = offsetY + fdTemp[3];
                    cellSprites[2].paint();
                }
            }
        }
    }

    /**
     * The event type, data and target array are written to static fields before the switch, so
     * they remain visible to changeState and other code during the call.
     */
    private static boolean handleEvent(int event_type, int event_data, int[] target_events)
    {
        GameScreen.activeList = target_events;
        GameScreen.nextState = event_data;
        gameState = event_type;
        boolean eventHandled = false;

        // Types 2 and 3 go ahead even when the data is negative; the other types need a nonzero
        // type and data of zero or more.
        if ((event_type != 0x0 && (GameScreen.nextState >= 0)) || (gameState == 2) || (gameState == 3))
        {
            switch (event_type)
            {
                case 4:
                    // Type 4 moves to the state given in event_data, then clears nextState to -1
                    // after the change.
                    changeState(GameScreen.nextState);
                    GameScreen.nextState = -1;
                    eventHandled = true;
                    break;
                case 0x1:
                    // Type 1 always moves to state 4, whatever the data.
                    changeState(4);
                    eventHandled = true;
                    break;
                case 2:
                    // Pause and resume both reset currentTab to 1, but they leave eventHandled
                    // false.
                    paused = true;
                    currentTab = 1;
                    break;
                case 3:
                    paused = false;
                    currentTab = 1;
                    break;
                default:
                    break;
            }
        }
        // gameState holds the event type only for the length of the call.
        gameState = 0;
        return eventHandled;
    }

    /**
     * Returns null when it draws the image itself or when no effect bit is set; otherwise it
     * returns the buffer from the chosen helper.
     */
    static final int[] renderImage(Graphics g, byte[] pixels, int[] paletteIndices, int pixX, int pixY, int pixWidth, int pixHeight, int rotation, boolean hasAlphaChannel, boolean antiAlias)
    {
        byte[] transformBuf;
        int[]  result;
        hasAlpha   = hasAlphaChannel;
        imageWidth = pixWidth;
        height     = pixHeight;
        // If any of bits 0x4000, 0x1000, 0x400 or 0x200 is set, the rotation is applied to the
        // bytes up front, and rotation bit 4 swaps the width and height first.
        if ((activeMask & 0x5600) != 0)
        {
            if ((rotation & 4) != 0)
            {
                imageWidth = pixHeight;
                height     = pixWidth;
                pixWidth   = imageWidth;
                pixHeight  = height;
            }
            transformBuf = Sprite.transform(pixels, pixWidth, pixHeight, rotation, null);
        }
        else
        {
            transformBuf = pixels;
        }

        // The same buffer holds the converted output for each path below.
        int[] transformedPixels = Sprite.getBuffer(null, pixWidth, pixHeight);

        // Scaled path: the image is resized by the X and Y percentages and drawn straight to g, so
        // result is null.
        if ((activeMask & 0x2000) != 0)
        {
            // Scaled drawing, rendered in chunks of rows through the pixel buffer
            int high = colorTable[13][0];
            if (high == 1)
                antiAlias = false;
            else if (high == 2)
                antiAlias = true;

            int scaleX = scalePercentX();
            int scaleY = scalePercentY();
            // A negative alpha selects the opaque copy; any other value blends.
            int alpha  = colorTable[13][2];

            // Without bit 4, the whole rotation value is kept in flipFlags and its low bit is
            // cleared, so mirroring is done by stepping the source column backwards and only the
            // remaining bits are passed to transform.
            int noMirror = rotation & ~1;
            int flipFlags;
            if ((rotation & 4) != 0)
            {
                flipFlags = 0;
            }
            else
            {
                flipFlags = rotation;
                rotation  = noMirror;
            }
            if (rotation != 0)
            {
                if ((rotation & 4) != 0)
                {
                    imageWidth = pixHeight;
                    height     = pixWidth;
                    pixWidth   = imageWidth;
                    pixHeight  = height;
                }
                transformBuf      = Sprite.transform(transformBuf, pixWidth, pixHeight, rotation, null);
                transformedPixels = Sprite.getBuffer(null, pixWidth, pixHeight);
            }

            // Rounds up: 33 pixels at 150 percent gives 4950/100 = 49, and the remainder of 50
            // adds 1 to make 50.
            int uiScaledMaxX = (pixWidth * scaleX / 100);
            uiScaledMaxX += (((scaleX * pixWidth) % 100 != 0) ? 1 : 0);
            int uiScaledMaxY = (pixHeight * scaleY / 100);
            uiScaledMaxY += (((scaleY * pixHeight) % 100 != 0) ? 1 : 0);

            if (uiScaledMaxX > 0 && uiScaledMaxY > 0)
            {
                // Source steps per output pixel in 8.8 fixed point: 33 source pixels over 50
                // outputs gives 8448/50 = 168, about 0.66.
                int iXfInc = (pixWidth << 8) / uiScaledMaxX;
                int iYfInc = (pixHeight << 8) / uiScaledMaxY;
                int clipW  = Sprite.clipWidth;
                int clipH  = Sprite.clipHeight;

                // Leaving this block early skips all drawing for an image that is off screen.
                clip:
                {
                    int visibleW;
                    int iStartX;
                    if (pixX < 0)
                    {
                        // Left clip: output columns before 0 are skipped through iStartX, and the
                        // visible width shrinks by the same amount.
                        visibleW = uiScaledMaxX + pixX;
                        if (visibleW <= 0)
                            break clip;
                        iStartX = -pixX;
                        pixX = 0;
                    }
                    else
                    {
                        visibleW = uiScaledMaxX;
                        iStartX = 0;
                    }

                    int iStartY;
                    if (pixY < 0)
                    {
                        // Top clip shrinks the rows still to draw and starts the source row at
                        // iStartY.
                        uiScaledMaxY += pixY;
                        if (uiScaledMaxY <= 0)
                            break clip;
                        iStartY = -pixY;
                        pixY = 0;
                    }
                    else
                    {
                        iStartY = 0;
                    }

                    int iEndX;
                    // Right clip against Sprite.clipWidth; iEndX becomes the exclusive end column,
                    // otherwise it is the full scaled width.
                    if (pixX + visibleW > clipW)
                    {
                        visibleW = clipW - pixX;
                        if (visibleW <= 0)
                            break clip;
                        iEndX = iStartX + visibleW;
                    }
                    else
                    {
                        iEndX = uiScaledMaxX;
                    }

                    if (pixY + uiScaledMaxY > clipH)
                    {
                        uiScaledMaxY = clipH - pixY;
                        if (uiScaledMaxY <= 0)
                            break clip;
                    }

                    // Number of visibleW-wide rows that fit in the buffer; each chunk of that many
                    // rows is drawn in one call.
                    int iBuffYScale = transformedPixels.length / visibleW;
                    if (iBuffYScale <= 0)
                        break clip;

                    if (alpha < 0)
                    {
                        // Opaque copy, filled from the bottom row upwards
                        int chunkSize = iBuffYScale * visibleW;
                        int iXf;
                        if ((flipFlags & 1) != 0)
                        {
                            // The opaque buffer is filled right to left from bIdx downwards, so an
                            // unmirrored image reads its source backwards from column iEndX-1, and
                            // a mirrored one reads forwards.
                            iXf = (uiScaledMaxX - iEndX) * iXfInc;
                        }
                        else
                        {
                            iXf = (iEndX - 1) * iXfInc;
                            iXfInc = -iXfInc;
                        }
                        // The partial chunk, the rows modulo the chunk height, is filled first at
                        // the bottom so that every later chunk is full: 50 rows in chunks of 16
                        // give 2 rows drawn at pixY+48.
                        int iRemHeight = uiScaledMaxY - uiScaledMaxY / iBuffYScale * iBuffYScale;
                        if (iRemHeight == 0)
                            iRemHeight = iBuffYScale;
                        int bIdx     = iRemHeight * visibleW;
                        int chunkY   = pixY + uiScaledMaxY - iRemHeight;
                        int rowsLeft = iRemHeight;
                        // Starts one step below the last row because it is reduced before each
                        // use.
                        int iYf      = (iStartY + uiScaledMaxY) * iYfInc;
                        while (--uiScaledMaxY >= 0)
                        {
                            iYf -= iYfInc;
                            // Combines the row start and the column into one 8.8 position, so
                            // srcPos >> 8 indexes transformBuf directly.
                            int srcPos = ((iYf >> 8) * pixWidth << 8) + iXf;
                            int col = iEndX;
                            while (--col >= iStartX)
                            {
                                transformedPixels[--bIdx] = paletteIndices[transformBuf[srcPos >> 8] & 0xff];
                                srcPos += iXfInc;
                            }
                            if (--rowsLeft == 0)
                            {
                                // Because the remaining rows are a whole number of chunks, the
                                // last chunk is drawn exactly as the loop ends, and nothing is
                                // left to flush.
                                drawPixelsSimple(g, transformedPixels, 0, visibleW, pixX, chunkY, visibleW, iRemHeight, hasAlphaChannel);
                                chunkY -= iBuffYScale;
                                iRemHeight = iBuffYScale;
                                // The next chunk fills from the end of the buffer downwards again.
                                bIdx = chunkSize;
                                rowsLeft = iBuffYScale;
                            }
                        }
                    }
                    else
                    {
                        int iXfStart;
                        if ((flipFlags & 1) != 0)
                        {
                            // The blended paths fill the buffer left to right, so a mirrored image
                            // starts at its last visible column and steps backwards.
                            iXfStart = (uiScaledMaxX - iStartX - 1) * iXfInc;
                            iXfInc = -iXfInc;
                        }
                        else
                        {
                            iXfStart = iStartX * iXfInc;
                        }

                        int rowsLeft;
                        if (!antiAlias && !hasAlphaChannel)
                        {
                            // Constant alpha on every pixel
                            int alphaBits = (alpha & 0xff) << 24;
                            int bIdx = 0;
                            int iYf  = iStartY * iYfInc;
                            rowsLeft = iBuffYScale;
                            for (int row = 0; row < uiScaledMaxY; row++)
                            {
                                int rowBase = (iYf >> 8) * pixWidth;
                                int x   = 0;
                                int iXf = iXfStart;
                                while (x < visibleW)
                                {
                                    transformedPixels[bIdx] = paletteIndices[transformBuf[(iXf >> 8) + rowBase] & 0xff] & 0xffffff | alphaBits;
                                    x++;
                                    iXf += iXfInc;
                                    bIdx++;
                                }
                                if (--rowsLeft == 0)
                                {
                                    drawPixelsSimple(g, transformedPixels, 0, visibleW, pixX, pixY, visibleW, iBuffYScale, true);
                                    pixY += iBuffYScale;
                                    bIdx = 0;
                                    rowsLeft = iBuffYScale;
                                }
                                iYf += iYfInc;
                            }
                        }
                        else if (!antiAlias && hasAlphaChannel)
                        {
                            // Constant alpha, magenta pixels are transparent
                            int alphaBits = (alpha & 0xff) << 24;
                            int bIdx = 0;
                            int iYf  = iStartY * iYfInc;
                            rowsLeft = iBuffYScale;
                            for (int row = 0; row < uiScaledMaxY; row++)
                            {
                                int rowBase = (iYf >> 8) * pixWidth;
                                int x   = 0;
                                int iXf = iXfStart;
                                while (x < visibleW)
                                {
                                    int col = paletteIndices[transformBuf[(iXf >> 8) + rowBase] & 0xff] & 0xffffff;
                                    // Compared after the alpha byte is masked off; a match is
                                    // stored as 0, so the pixel's alpha is zero as well.
                                    if (col != 0xff00ff)
                                    {
                                        transformedPixels[bIdx] = col | alphaBits;
                                        bIdx++;
                                    }
                                    else
                                    {
                                        transformedPixels[bIdx] = 0;
                                        bIdx++;
                                    }
                                    x++;
                                    iXf += iXfInc;
                                }
                                if (--rowsLeft == 0)
                                {
                                    drawPixelsSimple(g, transformedPixels, 0, visibleW, pixX, pixY, visibleW, iBuffYScale, true);
                                    pixY += iBuffYScale;
                                    bIdx = 0;
                                    rowsLeft = iBuffYScale;
                                }
                                iYf += iYfInc;
                            }
                        }
                        else
                        {
                            // Scale the alpha already present in each pixel
                            int iYf  = iStartY * iYfInc;
                            int bIdx = 0;
                            rowsLeft = iBuffYScale;
                            for (int row = 0; row < uiScaledMaxY; row++)
                            {
                                int rowBase = (iYf >> 8) * pixWidth;
                                int x   = 0;
                                int iXf = iXfStart;
                                while (x < visibleW)
                                {
                                    int srcIdx = (iXf >> 8) + rowBase;
                                    // Multiplies the palette alpha by alpha/256: 255 with alpha
                                    // 128 gives 255*128>>8 = 127.
                                    int alphaBits = (((paletteIndices[transformBuf[srcIdx] & 0xff] >>> 24) * alpha >> 8) & 0xff) << 24;
                                    transformedPixels[bIdx] = paletteIndices[transformBuf[srcIdx] & 0xff] & 0xffffff | alphaBits;
                                    x++;
                                    iXf += iXfInc;
                                    bIdx++;
                                }
                                if (--rowsLeft == 0)
                                {
                                    drawPixelsSimple(g, transformedPixels, 0, visibleW, pixX, pixY, visibleW, iBuffYScale, true);
                                    pixY += iBuffYScale;
                                    bIdx = 0;
                                    rowsLeft = iBuffYScale;
                                }
                                iYf += iYfInc;
                            }
                        }
                        // rowsLeft counts down from the chunk height, so iBuffYScale - rowsLeft
                        // rows are still in the buffer and are drawn here.
                        if (rowsLeft != iBuffYScale)
                        {
                            drawPixelsSimple(g, transformedPixels, 0, visibleW, pixX, pixY, visibleW, iBuffYScale - rowsLeft, true);
                        }
                    }
                }
            }
            result = null;
        }
        else if ((activeMask & 0x1000) != 0)
        {
            int j = 0;

            if (colorTable[12][0] == 1)
                antiAlias = false;
            else if (colorTable[12][0] == 2)
                antiAlias = true;
            // Pixel count handed to applyAlpha together with the level in colorTable[12][1].
            j = (pixWidth * pixHeight);
            result = applyAlpha(renderEffects(transformBuf, paletteIndices, transformedPixels), transformedPixels, j, colorTable[12][1], hasAlphaChannel, antiAlias);
        }
        else if ((activeMask & 0x200) != 0)
        {
            int j = 0;

            if (colorTable[9][0] == 1)
                antiAlias = false;
            else if (colorTable[9][0] == 2)
                antiAlias = true;
            j = (pixWidth * pixHeight);
            // colorTable row 9 supplies the tint level in column 2 and a second parameter in
            // column 1.
            int level = colorTable[9][2];
            int k = colorTable[9][1];
            result = tintPixels(renderEffects(transformBuf, paletteIndices, transformedPixels), transformedPixels, j, level, k, hasAlphaChannel, antiAlias);
        }
        else if ((activeMask & 0x400) != 0)
        {
            if (colorTable[10][0] == 1)
                antiAlias = false;
            else if (colorTable[10][0] == 2)
                antiAlias = true;
            // The wave effect gets the position and size so it can draw at the image's place.
            result = renderWave(g, renderEffects(transformBuf, paletteIndices, transformedPixels), transformedPixels, pixX, pixY, pixWidth, pixHeight, antiAlias);
        }
        else if ((activeMask & 0x20) != 0)
        {
            // Bits 0x20 and 0x40 share applyEffects and differ only in the parameter row, 5 or 6;
            // bits 0x20 to 0x100 of the mask are passed on.
            result = applyEffects(g, transformBuf, paletteIndices, transformedPixels, pixX, pixY, pixWidth, pixHeight, rotation, activeMask & 0x1e0, colorTable[5][0], 0, true);
        }
        else if ((activeMask & 0x40) != 0)
        {
            result = applyEffects(g, transformBuf, paletteIndices, transformedPixels, pixX, pixY, pixWidth, pixHeight, rotation, activeMask & 0x1e0, colorTable[6][0], 0, true);
        }
        else if (((activeMask & 0x80) == 0) && ((activeMask & 0x100) == 0) && ((activeMask & 0x4000) != 0))
        {
            // The fill runs only when 0x4000 is set and both 0x80 and 0x100 are clear, using the
            // value in colorTable[14][0].
            int k = colorTable[14][0];
            result = fillColor(renderEffects(transformBuf, paletteIndices, transformedPixels), transformedPixels, pixWidth * pixHeight, k);
        }
        else
        {
            result = null;
        }
        return result;

    }

    /**
     * Converts the indexed bytes with renderEffects and passes the result, with the position,
     * size, rotation, mask and parameter, to drawEffect, returning whatever it returns.
     */
    private static int[] applyEffects(Graphics g, byte[] pixels, int[] paletteIndices, int[] buffer, int x, int y, int w, int h,
                                      int rotation, int effectMask, int effectParam, int option, boolean enabled)
    {
        return drawEffect(g, renderEffects(pixels, paletteIndices, buffer), buffer, x, y, w, h, rotation, effectMask, effectParam, 0, true);
    }

}
