package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.util.Hashtable;

public final class GameScreen extends BaseCanvas
  implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener
{
  public static int count;
  public static int selectedIndex;
  private static int[] activeIds;
  private static int gameMode;
  public static int screenId;
  private static int mapWidth;
  private static byte[] keyDownCounts;
  private static byte[] keyHeldState;
  private static Hashtable cacheMap;
  private static Hashtable keyMapAlt;
  static boolean suspended;
  private static SceneManager listener;
  static boolean hasAlpha;
  static int lastWidth;
  static int lastHeight;
  private static int keyBufferSize = 24;
  static int dirtyMask;
  static int[][] fadeTable;
  private static int[] colOffsets;
  private static int[] menuItemsA;
  private static int[] indexMap;
  private static int[] columnHeights;
  private static int[] indexTable;
  static Font[] sprites;
  private static int idleLimit;
  private static int cachedHeight;
  private static boolean cachedX;
  public static int cachedY;

  /**
   * Applies at most one effect, chosen from dirtyMask bits in a fixed priority order, and records
   * the result size and alpha use in lastWidth, lastHeight and hasAlpha. Returns null when the
   * scaled image was drawn here or no effect applies.
   */
  static final int[] drawScaled(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean alpha, boolean keepAlpha)
  {
    hasAlpha = alpha;
    lastWidth = width;
    lastHeight = height;
    int[] src;
    // 0x5600 is the fill, alpha, wave and tint bits (0x4000, 0x1000, 0x400, 0x200). Those effects
    // work on pixels that are already transformed.
    if ((dirtyMask & 0x5600) != 0)
    {
      // a rotated image swaps its width and height
      if ((transform & 0x4) != 0)
      {
        lastWidth = height;
        lastHeight = width;
        width = lastWidth;
        height = lastHeight;
      }
      src = Font.transformPixels(pixels, width, height, transform, null);
    }
    else
    {
      src = pixels;
    }
    int[] buffer = Font.getPixelBuffer(src, width, height);
    int[] result;
    if ((dirtyMask & 0x2000) != 0)
    {
      // Mode 1 forces keepAlpha off and mode 2 forces it on. Any other value keeps the argument.
      int mode = fadeTable[13][0];
      if (mode == 1) keepAlpha = false;
      else if (mode == 2) keepAlpha = true;
      int scaleX = getMenuSelection();
      int scaleY = getMenuCursor();
      int opacity = fadeTable[13][2];
      // Without rotation the X flip bit is kept out of transformPixels and applied while sampling,
      // by walking the source backwards.
      int withoutFlipX = transform & ~1;
      int flip;
      if ((transform & 0x4) != 0)
      {
        flip = 0;
      }
      else
      {
        flip = transform;
        transform = withoutFlipX;
      }
      if (transform != 0)
      {
        if ((transform & 0x4) != 0)
        {
          lastWidth = height;
          lastHeight = width;
          width = lastWidth;
          height = lastHeight;
        }
        src = Font.transformPixels(src, width, height, transform, null);
        buffer = Font.getPixelBuffer(src, width, height);
      }
      // scale factors are percentages, rounded up
      int scaledWidth = (scaleX * width % 100 != 0 ? 1 : 0) + width * scaleX / 100;
      // Example for the width: 10 pixels at 33 percent gives 330 / 100 = 3, plus 1 for the
      // remainder, so 4.
      int scaledHeight = (scaleY * height % 100 != 0 ? 1 : 0) + height * scaleY / 100;
      if ((scaledWidth > 0) && (scaledHeight > 0))
      {
        // 8.8 fixed point steps through the source image
        int stepX = (width << 8) / scaledWidth;
        // Example: width 30 scaled to 45 gives stepX 7680 / 45 = 170, about two thirds of a source
        // pixel per output pixel.
        int stepY = (height << 8) / scaledHeight;
        int screenW = Font.clipLimitX;
        int screenH = Font.clipLimitY;
        clip:
        {
          int skipX;
          int drawWidth;
          if (x < 0)
          {
            drawWidth = scaledWidth + x;
            if (drawWidth <= 0) break clip;
            skipX = -x;
            x = 0;
          }
          else
          {
            drawWidth = scaledWidth;
            skipX = 0;
          }
          int skipY;
          if (y < 0)
          {
            // From here on scaledHeight counts visible rows only, and skipY holds the rows cut
            // from the top.
            scaledHeight += y;
            if (scaledHeight <= 0) break clip;
            skipY = -y;
            y = 0;
          }
          else
          {
            skipY = 0;
          }
          // endX is the exclusive end column in scaled space, so endX - skipX always equals
          // drawWidth.
          int endX;
          if (x + drawWidth > screenW)
          {
            drawWidth = screenW - x;
            if (drawWidth <= 0) break clip;
            endX = skipX + drawWidth;
          }
          else
          {
            endX = scaledWidth;
          }
          // When the bottom is clipped, scaledHeight is cut to the rows left on screen inside the
          // condition itself.
          if ((y + scaledHeight <= screenH) || ((scaledHeight = screenH - y) > 0))
          {
            // The buffer holds whole rows only and is flushed every rowsPerBlock rows. If it
            // cannot hold one visible row, nothing is drawn.
            int rowsPerBlock = buffer.length / drawWidth;
            if (rowsPerBlock > 0)
            {
              if (opacity < 0)
              {
                // rows are filled bottom up, the first block takes the remainder
                int fullBlock = rowsPerBlock * drawWidth;
                int srcX;
                if ((flip & 0x1) != 0)
                {
                  // The buffer is filled from its end, so without a flip the source is walked
                  // right to left, and with a flip left to right.
                  srcX = (scaledWidth - endX) * stepX;
                }
                else
                {
                  srcX = (endX - 1) * stepX;
                  stepX = -stepX;
                }
                // The bottom block is drawn first and takes the leftover rows, so every later
                // block is full. Example: 10 rows with 4 per block draws 2 rows at y+8, then 4 at
                // y+4 and 4 at y.
                int blockRows = scaledHeight - scaledHeight / rowsPerBlock * rowsPerBlock;
                if (blockRows == 0) blockRows = rowsPerBlock;
                int out = blockRows * drawWidth;
                int blockY = y + scaledHeight - blockRows;
                int rowsLeft = blockRows;
                // srcY starts one row below the last visible row and is stepped back before each
                // sample.
                int srcY = (skipY + scaledHeight) * stepY;
                while (true)
                {
                  scaledHeight--;
                  if (scaledHeight < 0) break;
                  srcY -= stepY;
                  // srcPos keeps 8 fractional bits, so the row offset is shifted up to match srcX.
                  int srcPos = ((srcY >> 8) * width << 8) + srcX;
                  int col = endX;
                  while (true)
                  {
                    col--;
                    if (col < skipX) break;
                    out--;
                    buffer[out] = src[srcPos >> 8];
                    srcPos += stepX;
                  }
                  if (--rowsLeft == 0)
                  {
                    drawPixelBlock(g, buffer, 0, drawWidth, x, blockY, drawWidth, blockRows, alpha);
                    blockY -= rowsPerBlock;
                    blockRows = rowsPerBlock;
                    // After the first block every block is full, so writing restarts at the end of
                    // a full block.
                    out = fullBlock;
                    rowsLeft = rowsPerBlock;
                  }
                }
              }
              else
              {
                int srcStartX;
                if ((flip & 0x1) != 0)
                {
                  srcStartX = (scaledWidth - skipX - 1) * stepX;
                  stepX = -stepX;
                }
                else
                {
                  srcStartX = skipX * stepX;
                }
                int rowsLeft;
                // Non-negative opacity replaces pixel alpha. It is applied uniformly here,
                // uniformly with magenta cut out in the next branch, and scaled per pixel in the
                // last.
                if (!keepAlpha && !alpha)
                {
                  int alphaBits = (opacity & 0xFF) << 24;
                  int out = 0;
                  int srcY = skipY * stepY;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcPos = srcStartX;
                    while (col < drawWidth)
                    {
                      buffer[out] = src[(srcPos >> 8) + rowStart] & 0xFFFFFF | alphaBits;
                      col++;
                      srcPos += stepX;
                      out++;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      out = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    srcY += stepY;
                  }
                }
                else if (!keepAlpha && alpha)
                {
                  int alphaBits = (opacity & 0xFF) << 24;
                  int out = 0;
                  int srcY = skipY * stepY;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcPos = srcStartX;
                    while (col < drawWidth)
                    {
                      int color = src[(srcPos >> 8) + rowStart] & 0xFFFFFF;
                      // magenta is the transparent key colour
                      if (color != 16711935)
                      {
                        buffer[out] = color | alphaBits;
                        out++;
                      }
                      else
                      {
                        buffer[out] = 0;
                        out++;
                      }
                      col++;
                      srcPos += stepX;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      out = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    srcY += stepY;
                  }
                }
                else
                {
                  int srcY = skipY * stepY;
                  int out = 0;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcPos = srcStartX;
                    while (col < drawWidth)
                    {
                      int index = (srcPos >> 8) + rowStart;
                      // Alpha is scaled by opacity / 256, so a pixel alpha of 255 with opacity 255
                      // gives 254.
                      int alphaBits = ((src[index] >>> 24) * opacity >> 8 & 0xFF & 0xFF) << 24;
                      buffer[out] = src[index] & 0xFFFFFF | alphaBits;
                      col++;
                      srcPos += stepX;
                      out++;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      out = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    srcY += stepY;
                  }
                }
                // Flushes a partly filled last block. Example: 10 rows with 4 per block leaves
                // rowsLeft at 2, so 2 rows are drawn.
                if (rowsLeft != rowsPerBlock)
                {
                  drawPixelBlock(g, buffer, 0, drawWidth, x, y, drawWidth, rowsPerBlock - rowsLeft, true);
                }
              }
            }
          }
        }
      }
      // The scaled image was drawn here, so the caller gets no pixels to draw.
      result = null;
    }
    else if ((dirtyMask & 0x1000) != 0)
    {
      int mode = fadeTable[12][0];
      boolean useAlpha = mode == 1 ? false : mode == 2 ? true : keepAlpha;
      result = applyAlphaPixels(src, buffer, width * height, fadeTable[12][1], alpha, useAlpha);
    }
    else if ((dirtyMask & 0x200) != 0)
    {
      int mode = fadeTable[9][0];
      boolean useAlpha = mode == 1 ? false : mode == 2 ? true : keepAlpha;
      result = applyTint(src, buffer, width * height, fadeTable[9][2], fadeTable[9][1], alpha, useAlpha);
    }
    else if ((dirtyMask & 0x400) != 0)
    {
      int mode = fadeTable[10][0];
      result = drawWave(g, src, buffer, x, y, width, height, mode == 1 ? false : mode == 2 ? true : keepAlpha);
    }
    else if ((dirtyMask & 0x20) != 0)
    {
      // The whole 0x1E0 mask is passed, so every set blend bit is applied. Only the level comes
      // from row 5 here and from row 6 in the next branch.
      result = drawBlended(g, src, buffer, x, y, width, height, transform, dirtyMask & 0x1E0, fadeTable[5][0], 0, true);
    }
    else if ((dirtyMask & 0x40) != 0)
    {
      result = drawBlended(g, src, buffer, x, y, width, height, transform, dirtyMask & 0x1E0, fadeTable[6][0], 0, true);
    }
    else if (((dirtyMask & 0x80) == 0) && ((dirtyMask & 0x100) == 0) && ((dirtyMask & 0x4000) != 0))
    {
      result = applyFill(src, buffer, width * height, fadeTable[14][0]);
    }
    else
    {
      result = null;
    }
    return result;
  }

  // cols holds the height on entry and becomes the column count after rotation is taken into account
  static final int[] drawBlended(Graphics g, int[] src, int[] buffer, int x, int y, int width, int cols, int transform, int effects, int level, int extra, boolean flag)
  {
    // Clips to the graphics clip, with buffer holding the visible rows packed on entry. Returns
    // src unchanged when nothing is visible.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int rows;
    if ((transform & 0x4) != 0)
    {
      rows = width;
    }
    else
    {
      rows = cols;
      cols = width;
    }
    int visibleRows;
    if (y + rows > clipHeight + clipY)
    {
      visibleRows = clipHeight + clipY - y;
    }
    else
    {
      visibleRows = rows;
    }
    int visibleCols;
    if (x + cols > clipWidth + clipX)
    {
      visibleCols = clipWidth + clipX - x;
    }
    else
    {
      visibleCols = cols;
    }
    int skipCols;
    if (x < clipX)
    {
      skipCols = clipX - x;
      int clippedX = x + skipCols;
      visibleCols -= skipCols;
    }
    else
    {
      skipCols = 0;
    }
    int skipRows;
    if (y < clipY)
    {
      skipRows = clipY - y;
      visibleRows -= skipRows;
      int clippedY = y + skipRows;
    }
    else
    {
      skipRows = 0;
    }
    int[] result;
    if ((cols > 0) && (visibleCols > 0))
    {
      if ((rows > 0) && (visibleRows > 0))
      {
        // spread the packed visible rows to their place inside the full block
        if ((visibleCols != cols) || (visibleRows != rows))
        {
          // Rows are moved from the last one back because each target index is at or past its
          // source index (cols >= visibleCols). Copying forward would overwrite packed rows not
          // yet moved.
          for (int row = visibleRows - 1; row >= 0; row--)
          {
            System.arraycopy(buffer, row * visibleCols, buffer, (row + skipRows) * cols + skipCols, visibleCols);
          }
        }
        if ((transform & 0x4) != 0)
        {
          int step;
          int start;
          int end;
          if ((transform & 0x1) != 0)
          {
            step = -1;
            start = rows - 1;
            end = -1;
          }
          else
          {
            step = 1;
            start = 0;
            end = rows;
          }
          int lastCol = cols - 1;
          int rowStep = -rows;
          int rowStart = (cols - 1) * rows;
          if ((transform & 0x2) != 0)
          {
            rowStep = rows;
            rowStart = 0;
          }
          // Set effect bits are applied one after another in the order 0x20, 0x40, 0x80, 0x100,
          // all writing into buffer.
          if ((effects & 0x20) != 0)
            mixColors(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level);
          if ((effects & 0x40) != 0)
            blendPixels(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level);
          if ((effects & 0x80) != 0)
            mixColorsEx(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level, extra);
          if ((effects & 0x100) != 0)
            blendPixels2(src, start, rowStart, step, buffer, start, step, end, lastCol, rowStep, level);
        }
        else
        {
          int end;
          int step;
          int start;
          if ((transform & 0x2) != 0)
          {
            end = -1;
            step = -1;
            start = rows - 1;
          }
          else
          {
            end = rows;
            step = 1;
            start = 0;
          }
          int lastCol = cols - 1;
          int colStep;
          int colStart;
          if ((transform & 0x1) != 0)
          {
            colStep = -1;
            colStart = cols - 1;
          }
          else
          {
            colStep = 1;
            colStart = 0;
          }
          int srcRowStep = step * width;
          int srcRowStart = start * width;
          if ((effects & 0x20) != 0)
            mixColors(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level);
          if ((effects & 0x40) != 0)
            blendPixels(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level);
          if ((effects & 0x80) != 0)
            mixColorsEx(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level, extra);
          if ((effects & 0x100) != 0)
            blendPixels2(src, srcRowStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, level);
        }
        lastWidth = cols;
        lastHeight = rows;
        // hasAlpha is set only when level is below 255.
        hasAlpha = level < 255;
        result = buffer;
      }
      else
      {
        result = src;
      }
    }
    else
    {
      result = src;
    }
    return result;
  }

  private static final int[] drawWave(Graphics g, int[] src, int[] buffer, int x, int y, int width, int height, boolean keepAlpha)
  {
    int waveX = fadeTable[10][1];
    int waveWidth = fadeTable[10][2];
    int color = fadeTable[10][3] & 0xFFFFFF;
    int shift = fadeTable[10][5];
    int maxAlpha = (1 << shift) - 1;
    // A non-zero flag makes waveX relative to the sprite's x and puts it at the band centre.
    if (fadeTable[10][4] != 0)
      waveX = waveX - x - (waveWidth >> 1);
    // The sprite is drawn unchanged first. The returned buffer holds only the coloured band to be
    // drawn over it.
    drawPixelBlock(g, src, 0, width, x, y, width, height, true);
    if (!keepAlpha)
    {
      int index = 0;
      for (int row = 0; row < height; row++)
      {
        for (int col = 0; col < width; col++)
        {
          int alpha = 0;
          if ((col > waveX) && (col < waveX + waveWidth) && ((src[index] & ~0xFFFFFF) != 0))
          {
            int offset = col - ((waveWidth >> 1) + waveX);
            // Alpha falls linearly from the band centre to its edges. Example: waveWidth 20, shift
            // 8 and offset 5 give 255 - 1279 / 10 = 128. At the centre, -1 / 10 truncates to 0,
            // giving 255.
            alpha = maxAlpha - (((offset < 0 ? -offset : offset) << shift) - 1) / (waveWidth >> 1);
          }
          buffer[index] = (alpha & 0xFF) << 24 | color;
          index++;
        }
      }
    }
    else
    {
      int index = 0;
      for (int row = 0; row < height; row++)
      {
        for (int col = 0; col < width; col++)
        {
          int alpha = 0;
          if ((col > waveX) && (col < waveX + waveWidth) && ((src[index] & ~0xFFFFFF) != 0))
          {
            int offset = col - ((waveWidth >> 1) + waveX);
            alpha = maxAlpha - ((offset < 0 ? -offset : offset) << shift) / (waveWidth >> 1);
          }
          buffer[index] = (alpha * (src[index] >>> 24) >> 8 & 0xFF) << 24 | color;
          index++;
        }
      }
    }
    hasAlpha = true;
    return buffer;
  }

  private static final int[] indexedToRgb(byte[] indices, int[] palette, int[] target)
  {
    int[] result = Font.getPixelBuffer(target);
    int i = indices.length;

    while (--i >= 0)
    {
      // Index bytes are read unsigned, 0..255, so the palette must cover every index used. The
      // result must be at least indices.length long.
      result[i] = palette[(indices[i] & 0xFF)];
    }

    return result;
  }

  private static final int[] applyFill(int[] src, int[] dst, int count, int color)
  {
    while (count > 0)
    {
      count--;
      // Only pixels with a non-zero alpha byte take the colour. Transparent ones are copied.
      if ((src[count] & ~0xFFFFFF) != 0)
      {
        dst[count] = color;
      }
      else
      {
        dst[count] = src[count];
      }
    }
    // -16777216 is 0xFF000000, so hasAlpha is left untouched only for a fully opaque fill colour.
    if ((color & ~0xFFFFFF) != -16777216)
    {
      hasAlpha = true;
    }
    return dst;
  }

  private static final int[] applyTint(int[] src, int[] dst, int count, int mix, int alphaLevel, boolean alpha, boolean keepAlpha)
  {
    if (alphaLevel < 0)
    {
      if (mix <= 0)
      {
        // A mix at or below 0 copies red into green and blue, keeping alpha and red.
        while (count != 0)
        {
          count--;
          int pixel = src[count];
          int red = pixel >> 16 & 0xFF & 0xFF;
          dst[count] = pixel & ~0xFFFF | red << 8 | red;
        }
      }
      else
      {
        // Returns src itself, not dst.
        if (mix >= 255)
          return src;
        // Green and blue move from red towards their own value by mix / 256. Example: red 200,
        // green 100 and mix 128 give -100 * 128 >> 8 = -50, so green becomes 150.
        while (count != 0)
        {
          count--;
          int pixel = src[count];
          int red = pixel >> 16 & 0xFF & 0xFF;
          dst[count] = pixel & ~0xFFFF;
          dst[count] = ((((pixel >> 8 & 0xFF & 0xFF) - red) * mix >> 8) + red & 0xFF) << 8 | dst[count];
          dst[count] = (((pixel & 0xFF) - red) * mix >> 8) + red & 0xFF | dst[count];
        }
      }
    }
    else
    {
      // A non-negative alphaLevel gives a grey made from red, with alpha set from alphaLevel.
      hasAlpha = true;
      if (keepAlpha)
      {
        while (count != 0)
        {
          count--;
          int red = src[count] >> 16 & 0xFF & 0xFF;
          dst[count] = red | (((src[count] >>> 24) * alphaLevel >> 8 & 0xFF) << 24 | red << 16 | red << 8);
        }
      }
      else if (alpha)
      {
        int alphaBits = alphaLevel << 24;
        while (count != 0)
        {
          count--;
          // Only red and blue are compared, so a pixel with any green value counts as the key.
          int pixel = src[count];
          // magenta is the transparent key colour
          if ((pixel & 0xFF00FF) != 16711935)
          {
            int red = pixel >> 16 & 0xFF & 0xFF;
            dst[count] = red | (red << 16 | alphaBits | red << 8);
          }
          else
          {
            dst[count] = 0;
          }
        }
      }
      else
      {
        int alphaBits = alphaLevel << 24;
        while (count != 0)
        {
          count--;
          int red = src[count] >> 16 & 0xFF & 0xFF;
          dst[count] = red | (red << 16 | alphaBits | red << 8);
        }
      }
    }
    return dst;
  }

  private static final int[] applyAlphaPixels(int[] src, int[] dst, int count, int level, boolean alpha, boolean keepAlpha)
  {
    // level is clamped to 0..255, so 300 gives 255 and -5 gives 0.
    int clamped = 255;
    if (level < 0) clamped = 0;
    else if (level <= 255) clamped = level;
    int opacity = clamped & 0xFF;
    if (keepAlpha)
    {
      while (count > 0)
      {
        count--;
        int pixelAlpha = src[count] >>> 24;
        if (pixelAlpha != 0)
        {
          dst[count] = (pixelAlpha * opacity >> 8 & 0xFF) << 24 | src[count] & 0xFFFFFF;
        }
        else
        {
          // Fully transparent pixels are cleared to 0, colour included.
          dst[count] = 0;
        }
      }
    }
    else if (alpha)
    {
      int alphaBits = opacity << 24;
      while (count > 0)
      {
        count--;
        if ((src[count] & ~0xFFFFFF) != 0)
        {
          dst[count] = src[count] & 0xFFFFFF | alphaBits;
        }
        else
        {
          dst[count] = 0;
        }
      }
    }
    else
    {
      int alphaBits = opacity << 24;
      while (count > 0)
      {
        count--;
        dst[count] = src[count] & 0xFFFFFF | alphaBits;
      }
    }
    hasAlpha = true;
    return dst;
  }

  /**
   * Returns x, y, width and height for the command's sprite (entry 5) and frame (entry 6) at the
   * position in entries 2 and 3.
   */
  private static int[] buildSpriteBounds(short[] command)
  {
    int[] bounds = new int[4];
    short spriteId = command[5];
    short frame = command[6];
    short posX = command[2];
    short posY = command[3];
    Font sprite = sprites[spriteId];
    if (sprite.getFrameRectCount(frame) > 0)
    {
      int[] rect = new int[4];
      sprite.getFrameRect(frame, 0, rect, 0);
      bounds[0] = (rect[0] + posX);
      // The rect from getFrameRect is offset by the command's position.
      bounds[1] = (rect[1] + posY);
      bounds[2] = rect[2];
      bounds[3] = rect[3];
    }
    else
    {
      int[] rect = new int[4];
      sprite.getFrameBounds(rect, frame, posX, posY, 0, false);
      bounds[0] = rect[0];
      bounds[1] = rect[1];
      // getFrameBounds gives two corners, turned here into width and height. Its origin is used as
      // is, since posX and posY were passed in.
      bounds[2] = (rect[2] - rect[0]);
      bounds[3] = (rect[3] - rect[1]);
    }
    return bounds;
  }

  /**
   * Builds a 205 command holding id, position, argument count, entries 5..10 copied from source,
   * entry 11 set to 1, entries 12..16 zeroed and value at entry 17.
   */
  private static short[] buildSpriteData(int id, int value, int posX, int posY, short[] source)
  {
    // Entry 17 is written, so getArgCount(205) must be at least 13 and source needs at least 11
    // entries. Every value is narrowed to short.
    int argCount = getArgCount(205);
    short[] command = new short[argCount + 5];

    command[0] = 205;
    command[1] = ((short)id);
    command[2] = ((short)posX);
    command[3] = ((short)posY);
    command[4] = ((short)argCount);
    command[5] = source[5];
    command[6] = source[6];
    command[7] = source[7];
    command[8] = source[8];
    command[9] = source[9];
    command[10] = source[10];
    command[11] = 1;
    command[12] = 0;
    command[13] = 0;
    command[14] = 0;
    command[15] = 0;
    command[16] = 0;
    command[17] = ((short)value);

    return command;
  }

  private static byte keyToIndex(int key)
  {
    Integer keyObject = new Integer(key);
    byte value;
    // Returns 0 when no map exists or the key is in neither map. The fallback is consulted only on
    // a miss in cacheMap.
    if (cacheMap == null) {
      value = 0;
    }
    else {
      Integer cached = (Integer)cacheMap.get(keyObject);
      if (cached != null)
      {
        // Stored values are narrowed to byte, so a stored 200 reads as -56.
        value = cached.byteValue();
      }
      else
      {
        Integer fallback = (Integer)keyMapAlt.get(keyObject);
        value = fallback != null ? fallback.byteValue() : (byte) 0;
      }
    }
    return value;
  }

  protected static void initOnce()
  {
    // Actor.initialize runs only while suspended is false, so repeated calls do nothing until it
    // is cleared.
    if (!suspended)
    {
      suspended = true;

      SoundManager.initialize();
    }
  }

  public static boolean isKeyDown(int key) {
    // key must be a valid index into keyDownCounts. Any positive count means down, while
    // isStateActive needs exactly 1 and isStateReady a negative count.
    return keyDownCounts[key] > 0;
  }

  private void initEngine() {
    setFullScreenMode(true);
    // The screen is made current only when it is not already.
    if ((listener != null) && (listener.getCurrent() != this))
      listener.setCurrent(this);
  }

  public static boolean isStateActive(int key)
  {
    return keyDownCounts[key] == 1;
  }

  public static void updateStates() {
    // Does nothing before the key arrays exist, and clears only the first keyBufferSize entries.
    if ((keyDownCounts == null) || (keyHeldState == null)) {
      return;
    }
    for (int i = 0; i < keyBufferSize; i++) {
      keyDownCounts[i] = 0;
      keyHeldState[i] = 0;
    }
  }

  public static boolean isStateReady(int key) {
    return keyDownCounts[key] < 0;
  }

  public static int findPressedKey() {
    int i = keyBufferSize;
    while (--i >= 0) {
      // Returns the highest index whose count is exactly 1, or -1 when there is none.
      if (keyDownCounts[i] == 1) {
        return i;
      }
    }
    return -1;
  }
}
