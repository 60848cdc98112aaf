/*
 * Renders ARGB pixel blocks through one of several per-draw effects, selected by the bits of
 * activeMask and configured by the matching rows of colorTable. renderTransformed is the entry
 * point. It may flip or rotate the source, then sends the pixels either to a scaling path that
 * draws straight to the Graphics and returns null, or to one of the buffer routines that fill a
 * work array and return it. Every routine that returns an array records its shape and transparency
 * in the shared statics imageWidth, height and hasAlpha, so read those right after the call. The
 * class also loads a raw data block from a resource and fills the spriteSheets slots with widgets.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
  public static int areaWidth;
  public static int areaHeight;
  public static int areaX;
  public static int[] areaPixels;
  /**
   * imageWidth, height and hasAlpha describe the array that the last render routine returned; each
   * routine overwrites them.
   */
  static int imageWidth;
  static int height;
  static boolean hasAlpha;
  private static int stateValue;
  /**
   * Effect selector bits: 0x2000 scale, 0x1000 alpha, 0x200 tint, 0x400 wave, 0x20/0x40 blend,
   * 0x4000 fill, checked in that priority order by renderTransformed.
   */
  static int activeMask;
  /**
   * Rows are indexed by the bit position of the effect in activeMask, so 0x2000 (bit 13) reads row
   * 13, 0x200 (bit 9) reads row 9 and 0x4000 (bit 14) reads row 14.
   */
  static int[][] colorTable;
  public static int areaY;
  /**
   * Holds the bytes read by loadDataBuffer, or a zero-filled 264-byte array when the resource is
   * absent.
   */
  public static byte[] dataBuffer;
  /**
   * Slots are filled by initImageSlots; it writes indices up to 11, so the array must already
   * exist with at least 12 entries.
   */
  static Sprite[] spriteSheets;

  /**
   * Draws src at (x, y) using the first effect whose bit is set in activeMask. It returns null
   * when nothing is left to draw by the caller. Otherwise it returns a processed buffer whose size
   * is left in imageWidth and height.
   */
  static final int[] renderTransformed(Graphics graphics, int[] src, int x, int y, int w, int h, int flipMask,
      boolean withAlpha, boolean smooth) {
    hasAlpha = withAlpha;
    imageWidth = w;
    height = h;
    int[] pixels;
    // Under the alpha, tint, wave or fill effects, the flip or rotation is applied up front; flip
    // bit 4 rotates, so width and height swap before the transform.
    if ((activeMask & 0x5600) != 0) {
      if ((flipMask & 4) != 0) {
        imageWidth = h;
        height = w;
        w = imageWidth;
        h = height;
      }
      pixels = Sprite.transformPixels(src, w, h, flipMask, null);
    } else {
      pixels = src;
    }
    int[] work = Sprite.resizeBuffer(pixels, w, h);
    int[] result;
    // Scaling path: samples the source into work in row blocks and blits each block itself, so it
    // never returns a buffer.
    if ((activeMask & 0x2000) != 0) {
      int mode = colorTable[13][0];
      if (mode == 1) {
        smooth = false;
      } else if (mode == 2) {
        smooth = true;
      }
      int scaleX = scalePercentX();
      int scaleY = scalePercentY();
      int alpha = colorTable[13][2];
      // Without rotation, the horizontal-mirror bit 1 is removed from the transform and kept in
      // mirror, so the sampling loops can mirror by walking the source backwards instead.
      int noMirror = flipMask & ~1;
      int mirror;
      if ((flipMask & 4) != 0) {
        mirror = 0;
      } else {
        mirror = flipMask;
        flipMask = noMirror;
      }
      if (flipMask != 0) {
        if ((flipMask & 4) != 0) {
          imageWidth = h;
          height = w;
          w = imageWidth;
          h = height;
        }
        int[] transformed;
        pixels = transformed = Sprite.transformPixels(pixels, w, h, flipMask, null);
        work = Sprite.resizeBuffer(transformed, w, h);
      }
      // Destination size rounds up. For example, w = 33 at 150% gives 4950 / 100 = 49 with a
      // remainder, so dstW = 50 and stepX = (33 << 8) / 50 = 168.
      int scaledW = w * scaleX / 100;
      int dstW = (scaleX * w % 100 != 0 ? 1 : 0) + scaledW;
      int scaledH = h * scaleY / 100;
      int dstH = (scaleY * h % 100 != 0 ? 1 : 0) + scaledH;
      if (dstW > 0 && dstH > 0) {
        // 8.8 fixed-point source steps per destination pixel
        int stepX = (w << 8) / dstW;
        int stepY = (h << 8) / dstH;
        int screenW = Sprite.screenWidth;
        int screenH = Sprite.screenHeight;
        // Clips against Sprite.screenWidth/screenHeight rather than the Graphics clip; any fully
        // off-screen case breaks out without drawing.
        clip: {
          int skipX;
          int visibleW;
          if (x < 0) {
            visibleW = dstW + x;
            if (visibleW <= 0) {
              break clip;
            }
            skipX = -x;
            x = 0;
          } else {
            visibleW = dstW;
            skipX = 0;
          }
          int skipY;
          if (y < 0) {
            dstH += y;
            if (dstH <= 0) {
              break clip;
            }
            skipY = -y;
            y = 0;
          } else {
            skipY = 0;
          }
          int endX;
          // endX is one past the last visible destination column, so endX - skipX always equals
          // visibleW.
          if (x + visibleW > screenW) {
            visibleW = screenW - x;
            if (visibleW <= 0) {
              break clip;
            }
            endX = skipX + visibleW;
          } else {
            endX = dstW;
          }
          // The second test runs only when the bottom overflows; it trims dstH to the screen and
          // skips drawing if nothing remains.
          if (y + dstH <= screenH || (dstH = screenH - y) > 0) {
            // rows drawn per call, as many as fit in the work buffer
            int rowsPerBlit = work.length / visibleW;
            if (rowsPerBlit > 0) {
              // A negative alpha means no alpha override: pixels keep their own alpha and are
              // drawn with the caller's withAlpha flag.
              if (alpha < 0) {
                int blockSize = rowsPerBlit * visibleW;
                int srcX;
                // The inner loop writes columns right to left. Mirroring therefore starts at the
                // leftmost visible source column and steps forward, while normal output starts at
                // endX - 1 and steps back.
                if ((mirror & 1) != 0) {
                  srcX = (dstW - endX) * stepX;
                } else {
                  srcX = (endX - 1) * stepX;
                  stepX = -stepX;
                }
                // The leftover rows form the bottom block, which is filled and drawn first, so
                // every later block is full. For example, dstH = 10 and rowsPerBlit = 4 blit 2
                // rows at y + 8, then 4 at y + 4, then 4 at y.
                int blockRows = dstH - dstH / rowsPerBlit * rowsPerBlit;
                if (blockRows == 0) {
                  blockRows = rowsPerBlit;
                }
                int outIdx = blockRows * visibleW;
                int blitY = y + dstH - blockRows;
                int rowsLeft = blockRows;
                // Starts one row past the last visible row because srcY is decremented before each
                // row is sampled.
                int srcY = (skipY + dstH) * stepY;
                // filled bottom-up, back to front
                while (true) {
                  dstH--;
                  if (dstH < 0) {
                    break;
                  }
                  srcY -= stepY;
                  // Combines the row offset and the column into one 8.8 position, so srcPos >> 8
                  // indexes pixels directly.
                  int srcPos = ((srcY >> 8) * w << 8) + srcX;
                  int col = endX;
                  while (true) {
                    col--;
                    if (col < skipX) {
                      break;
                    }
                    outIdx--;
                    work[outIdx] = pixels[srcPos >> 8];
                    srcPos += stepX;
                  }
                  // Once a block is full, it is drawn, and the next block starts at the end of the
                  // buffer because filling runs backwards.
                  if (--rowsLeft == 0) {
                    drawPixelsSimple(graphics, work, 0, visibleW, x, blitY, visibleW, blockRows, withAlpha);
                    blitY -= rowsPerBlit;
                    blockRows = rowsPerBlit;
                    outIdx = blockSize;
                    rowsLeft = rowsPerBlit;
                  }
                }
              } else {
                int srcX;
                // Top-down fill: columns go left to right, so mirroring starts at the last visible
                // column with a negative step.
                if ((mirror & 1) != 0) {
                  srcX = (dstW - skipX - 1) * stepX;
                  stepX = -stepX;
                } else {
                  srcX = skipX * stepX;
                }
                int rowsLeft;
                // Every pixel's own alpha is replaced by the low byte of alpha, and blocks are
                // always drawn with alpha enabled.
                if (!smooth && !withAlpha) {
                  int alphaBits = (alpha & 0xff) << 24;
                  int outIdx = 0;
                  int srcY = skipY * stepY;
                  rowsLeft = rowsPerBlit;
                  for (int row = 0; row < dstH; row++) {
                    int rowStart = (srcY >> 8) * w;
                    int col = 0;
                    int srcPos = srcX;
                    while (col < visibleW) {
                      work[outIdx] = pixels[(srcPos >> 8) + rowStart] & 0xffffff | alphaBits;
                      col++;
                      srcPos += stepX;
                      outIdx++;
                    }
                    if (--rowsLeft == 0) {
                      drawPixelsSimple(graphics, work, 0, visibleW, x, y, visibleW, rowsPerBlit, true);
                      y += rowsPerBlit;
                      outIdx = 0;
                      rowsLeft = rowsPerBlit;
                    }
                    srcY += stepY;
                  }
                } else if (!smooth && withAlpha) {
                  int alphaBits = (alpha & 0xff) << 24;
                  int outIdx = 0;
                  int srcY = skipY * stepY;
                  rowsLeft = rowsPerBlit;
                  for (int row = 0; row < dstH; row++) {
                    int rowStart = (srcY >> 8) * w;
                    int col = 0;
                    int srcPos = srcX;
                    while (col < visibleW) {
                      int rgb = pixels[(srcPos >> 8) + rowStart] & 0xffffff;
                      // magenta is the transparent key color
                      if (rgb != 16711935) {
                        work[outIdx] = rgb | alphaBits;
                        outIdx++;
                      } else {
                        work[outIdx] = 0;
                        outIdx++;
                      }
                      col++;
                      srcPos += stepX;
                    }
                    if (--rowsLeft == 0) {
                      drawPixelsSimple(graphics, work, 0, visibleW, x, y, visibleW, rowsPerBlit, true);
                      y += rowsPerBlit;
                      outIdx = 0;
                      rowsLeft = rowsPerBlit;
                    }
                    srcY += stepY;
                  }
                } else {
                  int srcY = skipY * stepY;
                  int outIdx = 0;
                  rowsLeft = rowsPerBlit;
                  for (int row = 0; row < dstH; row++) {
                    int rowStart = (srcY >> 8) * w;
                    int col = 0;
                    int srcPos = srcX;
                    while (col < visibleW) {
                      int srcIdx = (srcPos >> 8) + rowStart;
                      int alphaBits = ((pixels[srcIdx] >>> 24) * alpha >> 8 & 0xff & 0xff) << 24;
                      work[outIdx] = pixels[srcIdx] & 0xffffff | alphaBits;
                      col++;
                      srcPos += stepX;
                      outIdx++;
                    }
                    if (--rowsLeft == 0) {
                      drawPixelsSimple(graphics, work, 0, visibleW, x, y, visibleW, rowsPerBlit, true);
                      y += rowsPerBlit;
                      outIdx = 0;
                      rowsLeft = rowsPerBlit;
                    }
                    srcY += stepY;
                  }
                }
                // Flushes the final partial block; rowsPerBlit - rowsLeft is the number of rows
                // filled since the last blit.
                if (rowsLeft != rowsPerBlit) {
                  drawPixelsSimple(graphics, work, 0, visibleW, x, y, visibleW, rowsPerBlit - rowsLeft, true);
                }
              }
            }
          }
        }
        result = null;
      } else {
        result = null;
      }
    } else if ((activeMask & 0x1000) != 0) {
      int mode = colorTable[12][0];
      // Mode 1 forces blending off, mode 2 forces it on, and any other value keeps the caller's
      // smooth flag.
      boolean blend = mode == 1 ? false : mode == 2 ? true : smooth;
      result = applyAlpha(pixels, work, w * h, colorTable[12][1], withAlpha, blend);
    } else if ((activeMask & 0x200) != 0) {
      int mode = colorTable[9][0];
      boolean blend = mode == 1 ? false : mode == 2 ? true : smooth;
      result = tintPixels(pixels, work, w * h, colorTable[9][2], colorTable[9][1], withAlpha, blend);
    } else if ((activeMask & 0x400) != 0) {
      int mode = colorTable[10][0];
      result = renderWave(graphics, pixels, work, x, y, w, h, mode == 1 ? false : mode == 2 ? true : smooth);
    } else {
      // The 0x20 and 0x40 effects pass the remaining blend bits 0x20–0x100 together, so several
      // blends may run in one call; fill runs only when neither 0x80 nor 0x100 is set.
      result = (activeMask & 0x20) != 0
          ? applyEffects(graphics, pixels, work, x, y, w, h, flipMask, activeMask & 0x1e0, colorTable[5][0], 0, true)
          : (activeMask & 0x40) != 0
              ? applyEffects(graphics, pixels, work, x, y, w, h, flipMask, activeMask & 0x1e0, colorTable[6][0], 0, true)
              : (activeMask & 0x80) == 0 && (activeMask & 0x100) == 0 && (activeMask & 0x4000) != 0
                  ? fillColor(pixels, work, w * h, colorTable[14][0])
                  : null;
    }
    return result;
  }

  // outWidth is the incoming height; it becomes the output width once rotation is taken into account
  static final int[] applyEffects(Graphics graphics, int[] src, int[] buffer, int x, int y, int srcWidth,
      int outWidth, int flipMask, int effects, int alpha, int extra, boolean useMask) {
    // Clipping here uses the Graphics clip rectangle, unlike the screen bounds used by the scaling
    // path.
    int clipX = getClipX(graphics);
    int clipY = getClipY(graphics);
    int clipW = getClipWidth(graphics);
    int clipH = getClipHeight(graphics);
    // With rotation (bit 4) the output is srcWidth tall and as wide as the incoming height;
    // otherwise the output keeps the source shape.
    int outHeight;
    if ((flipMask & 4) != 0) {
      outHeight = srcWidth;
    } else {
      outHeight = outWidth;
      outWidth = srcWidth;
    }
    int visibleH;
    if (y + outHeight > clipH + clipY) {
      visibleH = clipH + clipY - y;
    } else {
      visibleH = outHeight;
    }
    int visibleW;
    if (x + outWidth > clipW + clipX) {
      visibleW = clipW + clipX - x;
    } else {
      visibleW = outWidth;
    }
    int skipX;
    if (x < clipX) {
      skipX = clipX - x;
      x += skipX;
      visibleW -= skipX;
    } else {
      skipX = 0;
    }
    int skipY;
    if (y < clipY) {
      skipY = clipY - y;
      visibleH -= skipY;
      y += skipY;
    } else {
      skipY = 0;
    }
    int[] result;
    // When nothing falls inside the clip, src is returned and the shared shape statics keep their
    // previous values.
    if (outWidth > 0 && visibleW > 0) {
      if (outHeight > 0 && visibleH > 0) {
        // The mask is applied to the compact visibleW-wide rows at the clipped screen position,
        // before they are spread out.
        if (useMask && Sprite.maskTable != null) {
          Sprite.applyMask(Sprite.maskTable, Sprite.maskX, Sprite.maskY, buffer, 0, visibleW, x, y, visibleW,
              visibleH);
        }
        // spread the clipped rows out to the full output stride
        if (visibleW != outWidth || visibleH != outHeight) {
          // Runs from the last row up, because each row moves to a higher index and copying upward
          // first would overwrite rows not yet moved.
          for (int row = visibleH - 1; row >= 0; row--) {
            System.arraycopy(buffer, row * visibleW, buffer, (row + skipY) * outWidth + skipX, visibleW);
          }
        }
        // The rotated walk moves one output column per step (colStep = ±outHeight). Flip bit 1
        // reverses the row order and bit 2 reverses the column order.
        if ((flipMask & 4) != 0) {
          int step;
          int start;
          int end;
          if ((flipMask & 1) != 0) {
            step = -1;
            start = outHeight - 1;
            end = -1;
          } else {
            step = 1;
            start = 0;
            end = outHeight;
          }
          int lastCol = outWidth - 1;
          int colStep = -outHeight;
          int srcStart = (outWidth - 1) * outHeight;
          if ((flipMask & 2) != 0) {
            colStep = outHeight;
            srcStart = 0;
          }
          if ((effects & 0x20) != 0) {
            blendAdditive(src, start, srcStart, step, buffer, start, step, end, lastCol, colStep, alpha);
          }
          if ((effects & 0x40) != 0) {
            blendPixels(src, start, srcStart, step, buffer, start, step, end, lastCol, colStep, alpha);
          }
          if ((effects & 0x80) != 0) {
            blendModulate(src, start, srcStart, step, buffer, start, step, end, lastCol, colStep, alpha, extra);
          }
          if ((effects & 0x100) != 0) {
            blendPixels2(src, start, srcStart, step, buffer, start, step, end, lastCol, colStep, alpha);
          }
        } else {
          int end;
          int step;
          int start;
          if ((flipMask & 2) != 0) {
            end = -1;
            step = -1;
            start = outHeight - 1;
          } else {
            end = outHeight;
            step = 1;
            start = 0;
          }
          int lastCol = outWidth - 1;
          int colStep;
          int colStart;
          if ((flipMask & 1) != 0) {
            colStep = -1;
            colStart = outWidth - 1;
          } else {
            colStep = 1;
            colStart = 0;
          }
          // Source rows are srcWidth apart, so the row start and the row step are scaled by it.
          int srcRowStep = step * srcWidth;
          int srcStart = start * srcWidth;
          if ((effects & 0x20) != 0) {
            blendAdditive(src, srcStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, alpha);
          }
          if ((effects & 0x40) != 0) {
            blendPixels(src, srcStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, alpha);
          }
          if ((effects & 0x80) != 0) {
            blendModulate(src, srcStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, alpha,
                extra);
          }
          if ((effects & 0x100) != 0) {
            blendPixels2(src, srcStart, colStart, srcRowStep, buffer, start, step, end, lastCol, colStep, alpha);
          }
        }
        // hasAlpha is derived only from the blend strength; 255 counts as opaque.
        imageWidth = outWidth;
        height = outHeight;
        hasAlpha = alpha < 255;
        result = buffer;
      } else {
        result = src;
      }
    } else {
      result = src;
    }
    return result;
  }

  /**
   * The height parameter shadows the static field of the same name. The routine draws buffer as
   * is, then returns a single-colour overlay in work whose alpha peaks at the centre of a
   * horizontal band and falls to zero at its edges.
   */
  private static final int[] renderWave(Graphics g, int[] buffer, int[] work, int x, int y, int width,
      int height, boolean useAlpha) {
    int waveX = colorTable[10][1];
    int waveW = colorTable[10][2];
    int color = colorTable[10][3] & 0xFFFFFF;
    int shift = colorTable[10][5];
    // shift sets the peak alpha. For example, shift 8 gives maxVal 255.
    int maxVal = (1 << shift) - 1;
    // When row 10 slot 4 is non-zero, the band is positioned relative to the draw x and centred on
    // waveX.
    if (colorTable[10][4] != 0) {
      waveX -= x;
      waveX -= waveW >> 1;
    }
    drawPixelsSimple(g, buffer, 0, width, x, y, width, height, true);
    int idx = 0;
    if (!useAlpha) {
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
          int val = 0;
          // Only pixels strictly inside the band that have non-zero alpha get a value. For
          // example, waveW = 40 with waveX = 0 gives 255 at col 20, and at col 30 (10 << 8) - 1 =
          // 2559, / 20 = 127, so the alpha is 128.
          if (col > waveX && col < waveX + waveW && (buffer[idx] & 0xFF000000) != 0) {
            val = maxVal - ((((col - (waveW >> 1) - waveX) < 0 ? (-(col - (waveW >> 1) - waveX))
                : (col - (waveW >> 1) - waveX)) << shift) - 1) / (waveW >> 1);
          }
          work[idx] = color & 0xFFFFFF | (val & 0xFF) << 24;
          idx++;
        }
      }
    } else {
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
          int wave = 0;
          // Same falloff without the -1, then scaled by the source alpha. With waveW = 40, col 30
          // gives 255 - 128 = 127 before scaling.
          if (col > waveX && col < waveX + waveW && (buffer[idx] & 0xFF000000) != 0) {
            wave = maxVal - (((col - (waveW >> 1) - waveX) < 0 ? (-(col - (waveW >> 1) - waveX))
                : (col - (waveW >> 1) - waveX)) << shift) / (waveW >> 1);
          }
          work[idx] = (wave * (buffer[idx] >>> 24) >> 8 & 255) << 24 | color & 0xFFFFFF;
          idx++;
        }
      }
    }
    hasAlpha = true;
    return work;
  }

  /**
   * Maps each unsigned index byte through palette into the array returned by
   * Sprite.cloneArray(baseBuffer); that array must have at least indexData.length entries, and any
   * entries past that keep their base values.
   */
  private static final int[] applyPalette(byte[] indexData, int[] palette, int[] baseBuffer) {
    int[] buffer = Sprite.cloneArray(baseBuffer);
    int idx = indexData.length;
    while (--idx >= 0) {
      buffer[idx] = palette[indexData[idx] & 255];
    }
    return buffer;
  }

  /**
   * Replaces every pixel with non-zero alpha by color and copies fully transparent pixels
   * unchanged, scanning from n - 1 down to 0.
   */
  private static final int[] fillColor(int[] src, int[] dst, int n, int color) {
    while (n > 0) {
      n--;
      if ((src[n] & 0xFF000000) != 0) {
        dst[n] = color;
      } else {
        dst[n] = src[n];
      }
    }
    // -16777216 is 0xFF000000, so any fill colour that is not fully opaque marks the result as
    // translucent.
    if ((color & 0xFF000000) != -16777216) {
      hasAlpha = true;
    }
    return dst;
  }

  /**
   * Builds grey or desaturated pixels from the red channel. saturation and alpha come from row 9
   * slots 2 and 1, and a negative alpha keeps each pixel's own alpha.
   */
  private static final int[] tintPixels(int[] src, int[] dst, int n, int saturation, int alpha, boolean partial,
      boolean blend) {
    if (alpha < 0) {
      // Green and blue are overwritten with red, while alpha and red are kept.
      if (saturation <= 0) {
        while (n != 0) {
          n--;
          int pixel = src[n];
          int val = (pixel >> 16 & 255) & 255;
          dst[n] = (pixel & 0xFFFF0000) | (val << 8) | val;
        }
      } else if (saturation >= 255) {
        // Full saturation returns src itself and leaves dst untouched.
        return src;
      } else {
        int r = saturation;
        while (n != 0) {
          n--;
          int pixel = src[n];
          int red = (pixel >> 16 & 255) & 255;
          dst[n] = pixel & 0xFFFF0000;
          // Green and blue are moved toward red by saturation / 256. For example, red 200, green
          // 100 and saturation 128 give ((100 - 200) * 128 >> 8) + 200 = 150.
          dst[n] |= (((((pixel >> 8 & 255) & 255) - red) * r >> 8) + red & 255) << 8;
          dst[n] |= (((pixel & 255) - red) * r >> 8) + red & 255;
        }
      }
    } else {
      hasAlpha = true;
      // Each output alpha is the source alpha scaled by alpha / 256, with all three channels set
      // to the red value.
      if (blend) {
        while (n != 0) {
          n--;
          int red = (src[n] >> 16 & 255) & 255;
          int srcAlpha = src[n] >>> 24;
          dst[n] = (srcAlpha * alpha >> 8 & 255) << 24 | red << 16 | red << 8 | red;
        }
      } else if (partial) {
        int alphaBits = alpha << 24;
        while (n != 0) {
          n--;
          int pixel = src[n];
          // Pixels whose red and blue are both 255 (mask 0xFF00FF, any green) become fully
          // transparent; all others become grey with a fixed alpha.
          if ((pixel & 16711935) != 16711935) {
            int v = (pixel >> 16 & 255) & 255;
            dst[n] = v | alphaBits | v << 16 | v << 8;
          } else {
            dst[n] = 0;
          }
        }
      } else {
        int alphaBits = alpha << 24;
        while (n != 0) {
          n--;
          int red = (src[n] >> 16 & 255) & 255;
          dst[n] = red | alphaBits | red << 16 | red << 8;
        }
      }
    }
    return dst;
  }

  /**
   * Rewrites the alpha channel of n pixels from src into dst and always marks the result
   * translucent.
   */
  private static final int[] applyAlpha(int[] src, int[] dst, int n, int alpha, boolean partial,
      boolean blend) {
    // Clamps alpha to 0–255 so the shifts below cannot spill into the colour bits.
    alpha = (alpha < 0) ? 0 : (alpha > 255) ? 255 : alpha;
    alpha &= 255;
    // Blend scales each pixel's own alpha. For example, 200 * 64 >> 8 = 50; fully transparent
    // pixels stay zero.
    if (blend) {
      while (n >= 1) {
        n--;
        int srcAlpha = src[n] >>> 24;
        if (srcAlpha != 0) {
          dst[n] = (srcAlpha * alpha >> 8 & 255) << 24 | src[n] & 0xFFFFFF;
        } else {
          dst[n] = 0;
        }
      }
    } else if (partial) {
      int alphaBit = alpha << 24;
      while (n > 0) {
        n--;
        if ((src[n] & 0xFF000000) != 0) {
          dst[n] = src[n] & 0xFFFFFF | alphaBit;
        } else {
          dst[n] = 0;
        }
      }
    } else {
      int alphaBit = alpha << 24;
      while (n > 0) {
        n--;
        dst[n] = src[n] & 0xFFFFFF | alphaBit;
      }
    }
    hasAlpha = true;
    return dst;
  }

  /**
   * The array length is mapItemType(205) + 5, and indices up to 17 are written, so that count must
   * be at least 13; template must hold at least 11 entries, because slots 5–10 are copied from it.
   */
  private static short[] buildSpriteHeader(int type, int flags, int width, int height, short[] template) {
    int paramCount = mapItemType(205);
    short[] data = new short[paramCount + 5];
    data[0] = 205;
    data[1] = (short) type;
    data[2] = (short) width;
    data[3] = (short) height;
    data[4] = (short) paramCount;
    data[5] = template[5];
    data[6] = template[6];
    data[7] = template[7];
    data[8] = template[8];
    data[9] = template[9];
    data[10] = template[10];
    data[11] = 1;
    data[12] = 0;
    data[13] = 0;
    data[14] = 0;
    data[15] = 0;
    data[16] = 0;
    data[17] = (short) flags;
    return data;
  }

  private static void loadDataBuffer() {
    // Clearing the field first means the previous array is no longer referenced while the resource
    // is read.
    dataBuffer = null;
    dataBuffer = readResourceBytes("AC3_GUILD");
    if (dataBuffer == null) {
      // A missing resource falls back to a zero-filled array of fixed size, so dataBuffer is never
      // null afterwards.
      dataBuffer = new byte[264];
    }
  }

  /**
   * Creates a fresh widget in each slot, except slots 1 and 9, which are reused when already
   * present. Slot 1 has its area reset, and slot 9 is left as it is.
   */
  private static void initImageSlots() {
    spriteSheets[10] = createWidget(10, 1, true, true);
    if (spriteSheets[1] == null) {
      spriteSheets[1] = createWidget(1, 1, true, false);
    } else {
      spriteSheets[1].setArea(0, 0, -1, -1);
    }
    spriteSheets[2] = createWidget(2, 1, true, true);
    spriteSheets[3] = createWidget(3, 1, true, true);
    spriteSheets[4] = createWidget(4, 1, true, true);
    spriteSheets[5] = createWidget(5, 1, true, true);
    spriteSheets[11] = createWidget(11, 1, true, true);
    if (spriteSheets[9] == null) {
      spriteSheets[9] = createWidget(9, 1, false, false);
    }
    spriteSheets[7] = createWidget(7, 1, false, false);
    // Slot 7 gets frames 0 through 18 assigned one to one before its area is set, so it must be
    // created first.
    for (int frame = 0; frame <= 18; frame++) {
      spriteSheets[7].setFrame(0, frame, frame, false);
    }
    spriteSheets[7].setArea(0, 1, 18, -1);
    // Slot 6 is created with 3 as its second argument and has frame 0 assigned right away.
    spriteSheets[6] = createWidget(6, 3, true, true);
    spriteSheets[6].setFrame(0, 0, 0, false);
    spriteSheets[8] = createWidget(8, 1, true, true);
  }

}
