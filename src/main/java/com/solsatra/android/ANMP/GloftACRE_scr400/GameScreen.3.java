/*
 * Draws a sprite through one of several effects chosen by bits of the shared dirtyFlags field,
 * with each effect's settings read from a row of configTable. The sprite is given either as
 * palette-index bytes with a colour table or as packed ARGB ints. Both entry points store
 * mirrored, width and height in static fields, pre-transform the source with PixelTransform when a
 * bit in 0x5600 is set, and take a working int buffer from PixelTransform.getBuffer. The 0x2000
 * bit runs an inline nearest-neighbour scaler that writes strips of output rows into that buffer,
 * sends each strip to renderRow and returns null. Other bits pass the pixels to applyAlpha,
 * tintPixels, applyVignette, blitPixels or fillOpaquePixels and return that method's array.
 * blitPixels overwrites the same static fields with its output state, so each call replaces the
 * values left by the previous one.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public final class GameScreen extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
    public static int nextState;
    public static int selectedIndex;
    public static int scrollOffset;
    /**
     * Set from the mirrored_ argument at the start of each render call, and reset by blitPixels to
     * whether its alpha is below 255.
     */
    static boolean mirrored;
    static int cropHeight;
    /**
     * Width and height of the last rendered image: stored unrotated on entry, swapped when the 4
     * bit of mode exchanges the axes, and replaced by blitPixels with its output size.
     */
    static int width;
    static int height;
    /**
     * Effect selector, tested in a fixed order (0x2000, 0x1000, 0x200, 0x400, 0x20, 0x40,
     * 0x80/0x100, 0x4000), so when several bits are set only the first match in that order runs.
     */
    static int dirtyFlags;
    /**
     * Per-effect settings by row: 13 for the scaler, 12 for applyAlpha, 9 for tintPixels, 10 for
     * applyVignette, 5 and 6 for the blit alpha, 14 for fillOpaquePixels. In rows 9, 10, 12 and
     * 13, column 0 equal to 1 clears force and 2 sets it.
     */
    static int[][] configTable;
    private static int actionIndex;
    public static int cropWidth;
    public static int cropX;
    public static int cropY;

    /**
     * Renders palette-indexed bytes, where each byte is masked to 0..255 and used as an index into
     * colors. Returns null from the scaled path and from bits with no handler, and otherwise
     * returns whatever array the chosen effect returns.
     */
    static final int[] renderBytes(Graphics graphics, byte[] data, int[] colors, int x, int y, int width_, int height_, int mode, boolean mirrored_, boolean force) {
        // The call's shape goes into the static fields before any swap, so callers see the
        // unrotated size unless a swap branch below overwrites it.
        mirrored = mirrored_;
        width = width_;
        height = height_;
        byte[] pixels;
        // 0x5600 is the union of 0x4000, 0x1000, 0x400 and 0x200, which are the effects that take
        // a pre-transformed source; the other effects read data as given.
        if ((dirtyFlags & 0x5600) != 0) {
            // The 4 bit of mode exchanges the axes, so the dimensions handed to the transform and
            // to every later step are swapped, and the static fields follow.
            if ((mode & 4) != 0) {
                GameScreen.width = height_;
                GameScreen.height = width_;
                width_ = GameScreen.width;
                height_ = GameScreen.height;
            }
            pixels = PixelTransform.transformIndexed(data, width_, height_, mode, null);
        } else {
            pixels = data;
        }
        // Its length decides how many output rows fit into one strip in the scaled path.
        int[] transformBuf = PixelTransform.getBuffer(null, width_, height_);
        int[] result = null;
        if ((dirtyFlags & 0x2000) != 0) {
            // Scaled draw, streamed to the screen in strips of bufW lines
            int quality = configTable[13][0];
            // Row 13, column 0 overrides the caller's force: 1 clears it, 2 sets it, and any other
            // value leaves it unchanged.
            if (quality == 1) force = false;
            else if (quality == 2) force = true;
            // Horizontal and vertical scale percentages; 100 keeps the source size in that axis.
            int scaleX = getMinLevel();
            int scaleY = getMaxLevel();
            // A negative opacity selects the opaque bottom-up copy; any other value is applied per
            // pixel in one of the three blended loops.
            int opacity = configTable[13][2];
            // mode with its 1 bit cleared; that bit reverses the column walk.
            int rotation = mode & ~1;
            int flipMode;
            // When the axes swap, the whole mode goes to the transform and the scaler does no
            // flip. Otherwise the 1 bit is kept in flipMode for the scaler, and only the remaining
            // bits are pre-applied.
            if ((mode & 4) != 0) {
                flipMode = 0;
            } else {
                flipMode = mode;
                mode = rotation;
            }
            // Nothing is left to pre-apply when mode was just 1: it becomes 0 here, and the flip
            // is done by stepping backwards through the source instead.
            if (mode != 0) {
                if ((mode & 4) != 0) {
                    GameScreen.width = height_;
                    GameScreen.height = width_;
                    width_ = GameScreen.width;
                    height_ = GameScreen.height;
                }
                pixels = PixelTransform.transformIndexed(pixels, width_, height_, mode, null);
                // The buffer is fetched again so that it matches the transformed dimensions.
                transformBuf = PixelTransform.getBuffer(null, width_, height_);
            }
            // Scaled sizes round up: width_ 10 at 75% gives 750 / 100 = 7 with remainder 50, so 8
            // columns.
            int scaledW = (width_ * scaleX / 100 + (width_ * scaleX % 100 != 0 ? 1 : 0));
            int scaledH = (height_ * scaleY / 100 + (height_ * scaleY % 100 != 0 ? 1 : 0));
            if (scaledW <= 0 || scaledH <= 0) {
                return null;
            }
            // Source step per output pixel in 8.8 fixed point: 10 source columns over 8 output
            // columns gives (10 << 8) / 8 = 320, i.e. 1.25 source pixels per step.
            int invScaleX = (width_ << 8) / scaledW;
            int invScaleY = (height_ << 8) / scaledH;
            // The scaled output is clipped to the PixelTransform canvas, not to the Graphics clip.
            int maxW = PixelTransform.canvasWidth;
            int maxH = PixelTransform.canvasHeight;
            int clipX = 0, clipY = 0, drawW = 0, drawH = 0;
            // A negative x trims the left edge: clipX counts the skipped scaled columns and
            // drawing starts at x = 0. For example, x = -3 with scaledW 8 draws 5 columns,
            // starting from scaled column 3.
            if (x < 0) {
                drawW = scaledW + x;
                if (drawW <= 0) return null;
                clipX = -x;
                x = 0;
            } else {
                drawW = scaledW;
                clipX = 0;
            }
            // The top edge is trimmed the same way, with clipY counting the skipped scaled rows.
            if (y < 0) {
                drawH = scaledH + y;
                if (drawH <= 0) return null;
                clipY = -y;
                y = 0;
            } else {
                drawH = scaledH;
                clipY = 0;
            }
            // rightClip is one past the last scaled column drawn; it shrinks only when the right
            // edge passes maxW.
            int rightClip = scaledW;
            if (x + drawW > maxW) {
                drawW = maxW - x;
                if (drawW <= 0) return null;
                rightClip = clipX + drawW;
            }
            // Rows below the canvas are dropped; a y at or beyond maxH leaves drawH at zero or
            // below, and the check that follows returns.
            if (y + drawH > maxH) {
                drawH = maxH - y;
            }
            if (drawH <= 0) return null;
            // Strip height in rows: the number of drawW-wide rows the buffer holds. Zero means not
            // even one row fits, and nothing is drawn.
            int bufW = transformBuf.length / drawW;
            if (bufW <= 0) return null;

            if (opacity < 0) {
                // Opaque copy, filled from the bottom row upwards
                int xEnd, stepX;
                // Both branches fill the output right to left. With the 1 bit set, the source is
                // read forwards, which mirrors the row; without it, reading starts at source
                // column rightClip - 1 and steps back, so the row comes out unflipped.
                if ((flipMode & 1) != 0) {
                    xEnd = (scaledW - rightClip) * invScaleX;
                    stepX = invScaleX;
                } else {
                    xEnd = (rightClip - 1) * invScaleX;
                    stepX = -invScaleX;
                }
                // The bottom strip is filled first and holds the leftover rows, so every later
                // strip is full. For drawH 10 and bufW 4 the strips go to y+8 (2 rows), then y+4
                // and y+0.
                int linesRemaining = drawH - (drawH / bufW) * bufW;
                if (linesRemaining == 0) linesRemaining = bufW;
                // bufIdx starts one past the strip's last pixel and is decremented before each
                // write, so each strip is filled from its end back to index 0.
                int bufIdx = linesRemaining * drawW;
                int dstY = y + drawH - linesRemaining;
                int lineRepeat = linesRemaining;
                // yPos starts one row below the last scaled row drawn and moves up by one step
                // before each use.
                int yPos = (clipY + drawH) * invScaleY;
                for (int row = drawH - 1; row >= 0; row--) {
                    yPos -= invScaleY;
                    // The source row offset is folded into the 8.8 position, so xPos >> 8 indexes
                    // the flat pixel array directly.
                    int srcIdx = (yPos >> 8) * width_;
                    int xPos = (srcIdx << 8) + xEnd;
                    for (int px = rightClip - 1; px >= clipX; px--) {
                        // Masking with 0xFF makes bytes above 127 index colors at 128..255 instead
                        // of going negative.
                        transformBuf[--bufIdx] = colors[pixels[xPos >> 8] & 0xFF];
                        xPos += stepX;
                    }
                    // A full strip goes to renderRow with the caller's mirrored_ flag. The strips
                    // after it are bufW rows tall and move up by bufW each time.
                    if (--lineRepeat == 0) {
                        renderRow(graphics, transformBuf, 0, drawW, x, dstY, drawW, linesRemaining, mirrored_);
                        dstY -= bufW;
                        linesRemaining = bufW;
                        bufIdx = bufW * drawW;
                        lineRepeat = bufW;
                    }
                }
            } else {
                // The blended paths walk forwards; with the 1 bit set, they start at the mirrored
                // column scaledW - clipX - 1 and step back.
                int xStart, stepX;
                if ((flipMode & 1) != 0) {
                    xStart = (scaledW - clipX - 1) * invScaleX;
                    stepX = -invScaleX;
                } else {
                    xStart = clipX * invScaleX;
                    stepX = invScaleX;
                }
                int lineRepeat;
                // Three per-pixel rules apply. Without force or mirrored_, opacity replaces each
                // colour's alpha. With mirrored_ but no force, magenta pixels become 0, fully
                // transparent. With force, the colour's own alpha is scaled by opacity.
                if (!force && !mirrored_) {
                    // The low byte of opacity becomes the alpha of every pixel; the 0xFFFFFF mask
                    // drops the palette colour's own alpha.
                    int alphaByte = (opacity & 255) << 24;
                    int bufIdx = 0;
                    int yPos = clipY * invScaleY;
                    lineRepeat = bufW;
                    for (int row = 0; row < drawH; row++) {
                        int srcIdx = (yPos >> 8) * width_;
                        int xPos = xStart;
                        for (int px = 0; px < drawW; px++) {
                            transformBuf[bufIdx++] = 0xFFFFFF & colors[pixels[(xPos >> 8) + srcIdx] & 0xFF] | alphaByte;
                            xPos += stepX;
                        }
                        // Strips go out top-down here, always with true as the last renderRow
                        // argument, and y moves down by the strip height.
                        if (--lineRepeat == 0) {
                            renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW, true);
                            y += bufW;
                            bufIdx = 0;
                            lineRepeat = bufW;
                        }
                        yPos += invScaleY;
                    }
                } else if (!force && mirrored_) {
                    int alphaByte = (opacity & 255) << 24;
                    int bufIdx = 0;
                    int yPos = clipY * invScaleY;
                    lineRepeat = bufW;
                    for (int row = 0; row < drawH; row++) {
                        int srcIdx = (yPos >> 8) * width_;
                        int xPos = xStart;
                        for (int px = 0; px < drawW; px++) {
                            int pixel = colors[pixels[(xPos >> 8) + srcIdx] & 0xFF] & 0xFFFFFF;
                            // magenta is the transparent key colour
                            if (pixel != 0xFF00FF) {
                                transformBuf[bufIdx++] = pixel | alphaByte;
                            } else {
                                transformBuf[bufIdx++] = 0;
                            }
                            xPos += stepX;
                        }
                        if (--lineRepeat == 0) {
                            renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW, true);
                            y += bufW;
                            bufIdx = 0;
                            lineRepeat = bufW;
                        }
                        yPos += invScaleY;
                    }
                } else {
                    int yPos = clipY * invScaleY;
                    int bufIdx = 0;
                    lineRepeat = bufW;
                    for (int row = 0; row < drawH; row++) {
                        int srcIdx = (yPos >> 8) * width_;
                        int xPos = xStart;
                        for (int px = 0; px < drawW; px++) {
                            int idx = (xPos >> 8) + srcIdx;
                            int colorIdx = pixels[idx] & 0xFF;
                            // The colour's alpha is scaled by opacity / 256: alpha 255 with
                            // opacity 128 gives 255 * 128 >> 8 = 127.
                            int srcAlpha = (colors[colorIdx] >>> 24) * opacity >> 8;
                            int alpha = (srcAlpha & 0xFF & 0xFF) << 24;
                            transformBuf[bufIdx++] = colors[pixels[idx] & 0xFF] & 0xFFFFFF | alpha;
                            xPos += stepX;
                        }
                        if (--lineRepeat == 0) {
                            renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW, true);
                            y += bufW;
                            bufIdx = 0;
                            lineRepeat = bufW;
                        }
                        yPos += invScaleY;
                    }
                }
                // flush the last partial strip
                if (lineRepeat != bufW) {
                    // lineRepeat counts the rows still free in the current strip, so bufW -
                    // lineRepeat rows are pending. For drawH 10 and bufW 4, rows 8 and 9 leave
                    // lineRepeat at 2, so 2 rows are flushed.
                    renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW - lineRepeat, true);
                }
            }
            // The scaled path draws directly and has no array to return.
            return null;
        } else if ((dirtyFlags & 0x1000) != 0) {
            // Same 1/2 override of force as the scaler, read from row 12.
            int mode_ = configTable[12][0];
            if (mode_ == 1) force = false;
            else if (mode_ == 2) force = true;
            // The bytes are first passed through remapPixels with colors into transformBuf; width_
            // * height_ is the pixel count, unchanged by an axis swap.
            return applyAlpha(remapPixels(pixels, colors, transformBuf), transformBuf, width_ * height_, configTable[12][1], mirrored_, force);
        } else if ((dirtyFlags & 0x200) != 0) {
            int mode_ = configTable[9][0];
            if (mode_ == 1) force = false;
            else if (mode_ == 2) force = true;
            // Row 9 supplies column 2 and then column 1 as tintPixels' two settings, in that
            // order.
            return tintPixels(remapPixels(pixels, colors, transformBuf), transformBuf, width_ * height_, configTable[9][2], configTable[9][1], mirrored_, force);
        } else if ((dirtyFlags & 0x400) != 0) {
            int mode_ = configTable[10][0];
            if (mode_ == 1) force = false;
            else if (mode_ == 2) force = true;
            // applyVignette gets the draw position and the possibly swapped dimensions instead of
            // a pixel count.
            return applyVignette(graphics, remapPixels(pixels, colors, transformBuf), transformBuf, x, y, width_, height_, force);
        } else if ((dirtyFlags & 0x20) != 0) {
            // Only the 0x1E0 bits of dirtyFlags are passed on as blend flags; row 5, column 0
            // gives the alpha.
            return renderPalettedTile(graphics, pixels, colors, transformBuf, x, y, width_, height_, mode, dirtyFlags & 0x1E0, configTable[5][0], 0, true);
        } else if ((dirtyFlags & 0x40) != 0) {
            return renderPalettedTile(graphics, pixels, colors, transformBuf, x, y, width_, height_, mode, dirtyFlags & 0x1E0, configTable[6][0], 0, true);
        } else if ((dirtyFlags & 0x80) != 0 || (dirtyFlags & 0x100) != 0) {
            return result;
        } else if ((dirtyFlags & 0x4000) != 0) {
            // Row 14, column 0 is the single setting handed to fillOpaquePixels.
            return fillOpaquePixels(remapPixels(pixels, colors, transformBuf), transformBuf, width_ * height_, configTable[14][0]);
        } else {
            return result;
        }
    }

    /**
     * Turns the bytes into ints with remapPixels into buf, then blits them. blitPixels always
     * receives offset 0 and force true, whatever this method was given.
     */
    private static int[] renderPalettedTile(Graphics graphics, byte[] data, int[] colors, int[] buf, int x, int y, int width_, int height_, int mode, int flags, int alpha, int offset, boolean force) {
        int[] indexed = remapPixels(data, colors, buf);
        return blitPixels(graphics, indexed, buf, x, y, width_, height_, mode, flags, alpha, 0, true);
    }

    /**
     * Same pipeline as renderBytes for packed ARGB ints: pixels are read directly instead of
     * through a palette, and transformPixels takes the place of transformIndexed.
     */
    static final int[] renderIntPixels(Graphics graphics, int[] data, int x, int y, int width_, int height_, int mode, boolean mirrored_, boolean force) {
        mirrored = mirrored_;
        width = width_;
        height = height_;
        int[] pixels;
        if ((dirtyFlags & 0x5600) != 0) {
            if ((mode & 4) != 0) {
                GameScreen.width = height_;
                GameScreen.height = width_;
                width_ = GameScreen.width;
                height_ = GameScreen.height;
            }
            pixels = PixelTransform.transformPixels(data, width_, height_, mode, null);
        } else {
            pixels = data;
        }
        // Unlike the byte path, getBuffer is given the pixel array here.
        int[] transformBuf = PixelTransform.getBuffer(pixels, width_, height_);
        if ((dirtyFlags & 0x2000) != 0) {
            // Scaled draw, streamed to the screen in strips of bufW lines
            int quality = configTable[13][0];
            if (quality == 1) force = false;
            else if (quality == 2) force = true;
            int scaleX = getMinLevel();
            int scaleY = getMaxLevel();
            int opacity = configTable[13][2];
            // flipBit holds mode with the 1 bit cleared, used exactly as in the byte path.
            int flipBit = mode & ~1;
            int flipMode;
            if ((mode & 4) != 0) {
                flipMode = 0;
            } else {
                flipMode = mode;
                mode = flipBit;
            }
            if (mode != 0) {
                if ((mode & 4) != 0) {
                    GameScreen.width = height_;
                    GameScreen.height = width_;
                    width_ = GameScreen.width;
                    height_ = GameScreen.height;
                }
                pixels = PixelTransform.transformPixels(pixels, width_, height_, mode, null);
                transformBuf = PixelTransform.getBuffer(pixels, width_, height_);
            }
            int scaledW = (width_ * scaleX / 100 + (width_ * scaleX % 100 != 0 ? 1 : 0));
            int scaledH = (height_ * scaleY / 100 + (height_ * scaleY % 100 != 0 ? 1 : 0));
            if (scaledW <= 0 || scaledH <= 0) return null;
            // Same 8.8 fixed-point source steps as in the byte path.
            int invScaleX = (width_ << 8) / scaledW;
            int invScaleY = (height_ << 8) / scaledH;
            int maxW = PixelTransform.canvasWidth;
            int maxH = PixelTransform.canvasHeight;
            int clipX = 0, clipY = 0, drawW = 0, drawH = 0;
            if (x < 0) {
                drawW = scaledW + x;
                if (drawW <= 0) return null;
                clipX = -x;
                x = 0;
            } else {
                drawW = scaledW;
                clipX = 0;
            }
            if (y < 0) {
                drawH = scaledH + y;
                if (drawH <= 0) return null;
                clipY = -y;
                y = 0;
            } else {
                drawH = scaledH;
                clipY = 0;
            }
            int rightClip = scaledW;
            if (x + drawW > maxW) {
                drawW = maxW - x;
                if (drawW <= 0) return null;
                rightClip = clipX + drawW;
            }
            if (y + drawH > maxH) {
                drawH = maxH - y;
            }
            if (drawH <= 0) return null;
            // The strip height again comes from the buffer length divided by the visible width.
            int bufW = transformBuf.length / drawW;
            if (bufW <= 0) return null;
            if (opacity < 0) {
                // Opaque copy, filled from the bottom row upwards
                int xEnd, stepX;
                if ((flipMode & 1) != 0) {
                    xEnd = (scaledW - rightClip) * invScaleX;
                    stepX = invScaleX;
                } else {
                    xEnd = (rightClip - 1) * invScaleX;
                    stepX = -invScaleX;
                }
                int linesRemaining = drawH - (drawH / bufW) * bufW;
                if (linesRemaining == 0) linesRemaining = bufW;
                int bufIdx = linesRemaining * drawW;
                int dstY = y + drawH - linesRemaining;
                int lineRepeat = linesRemaining;
                int yPos = (clipY + drawH) * invScaleY;
                for (int row = drawH - 1; row >= 0; row--) {
                    yPos -= invScaleY;
                    int srcIdx = (yPos >> 8) * width_;
                    int xPos = (srcIdx << 8) + xEnd;
                    for (int px = rightClip - 1; px >= clipX; px--) {
                        // Source ints are copied as they are, keeping their own alpha.
                        transformBuf[--bufIdx] = pixels[xPos >> 8];
                        xPos += stepX;
                    }
                    if (--lineRepeat == 0) {
                        renderRow(graphics, transformBuf, 0, drawW, x, dstY, drawW, linesRemaining, mirrored_);
                        dstY -= bufW;
                        linesRemaining = bufW;
                        bufIdx = bufW * drawW;
                        lineRepeat = bufW;
                    }
                }
            } else {
                int xStart, stepX;
                if ((flipMode & 1) != 0) {
                    xStart = (scaledW - clipX - 1) * invScaleX;
                    stepX = -invScaleX;
                } else {
                    xStart = clipX * invScaleX;
                    stepX = invScaleX;
                }
                int lineRepeat;
                if (!force && !mirrored_) {
                    int alphaByte = (opacity & 255) << 24;
                    int bufIdx = 0;
                    int yPos = clipY * invScaleY;
                    lineRepeat = bufW;
                    for (int row = 0; row < drawH; row++) {
                        int srcIdx = (yPos >> 8) * width_;
                        int xPos = xStart;
                        for (int px = 0; px < drawW; px++) {
                            // Each pixel's alpha is replaced by the opacity byte.
                            transformBuf[bufIdx++] = 0xFFFFFF & pixels[(xPos >> 8) + srcIdx] | alphaByte;
                            xPos += stepX;
                        }
                        if (--lineRepeat == 0) {
                            renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW, true);
                            y += bufW;
                            bufIdx = 0;
                            lineRepeat = bufW;
                        }
                        yPos += invScaleY;
                    }
                } else if (!force && mirrored_) {
                    int alphaByte = (opacity & 255) << 24;
                    int bufIdx = 0;
                    int yPos = clipY * invScaleY;
                    lineRepeat = bufW;
                    for (int row = 0; row < drawH; row++) {
                        int srcIdx = (yPos >> 8) * width_;
                        int xPos = xStart;
                        for (int px = 0; px < drawW; px++) {
                            // The alpha is masked off before the magenta test, so a magenta pixel
                            // with any alpha becomes 0.
                            int pixel = pixels[(xPos >> 8) + srcIdx] & 0xFFFFFF;
                            // magenta is the transparent key colour
                            if (pixel != 0xFF00FF) {
                                transformBuf[bufIdx++] = pixel | alphaByte;
                            } else {
                                transformBuf[bufIdx++] = 0;
                            }
                            xPos += stepX;
                        }
                        if (--lineRepeat == 0) {
                            renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW, true);
                            y += bufW;
                            bufIdx = 0;
                            lineRepeat = bufW;
                        }
                        yPos += invScaleY;
                    }
                } else {
                    int yPos = clipY * invScaleY;
                    int bufIdx = 0;
                    lineRepeat = bufW;
                    for (int row = 0; row < drawH; row++) {
                        int srcIdx = (yPos >> 8) * width_;
                        int xPos = xStart;
                        for (int px = 0; px < drawW; px++) {
                            int idx = (xPos >> 8) + srcIdx;
                            // For example, alpha 200 at opacity 64 gives 200 * 64 >> 8 = 50.
                            int srcAlpha = (pixels[idx] >>> 24) * opacity >> 8;
                            int alpha = (srcAlpha & 255 & 255) << 24;
                            transformBuf[bufIdx++] = pixels[idx] & 0xFFFFFF | alpha;
                            xPos += stepX;
                        }
                        if (--lineRepeat == 0) {
                            renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW, true);
                            y += bufW;
                            bufIdx = 0;
                            lineRepeat = bufW;
                        }
                        yPos += invScaleY;
                    }
                }
                // flush the last partial strip
                if (lineRepeat != bufW) {
                    renderRow(graphics, transformBuf, 0, drawW, x, y, drawW, bufW - lineRepeat, true);
                }
            }
            return null;
        } else if ((dirtyFlags & 0x1000) != 0) {
            int mode_ = configTable[12][0];
            if (mode_ == 1) force = false;
            else if (mode_ == 2) force = true;
            // There is no palette step: the ARGB source goes straight to the effect.
            return applyAlpha(pixels, transformBuf, width_ * height_, configTable[12][1], mirrored_, force);
        } else if ((dirtyFlags & 0x200) != 0) {
            int mode_ = configTable[9][0];
            if (mode_ == 1) force = false;
            else if (mode_ == 2) force = true;
            return tintPixels(pixels, transformBuf, width_ * height_, configTable[9][2], configTable[9][1], mirrored_, force);
        } else if ((dirtyFlags & 0x400) != 0) {
            int mode_ = configTable[10][0];
            if (mode_ == 1) force = false;
            else if (mode_ == 2) force = true;
            return applyVignette(graphics, pixels, transformBuf, x, y, width_, height_, force);
        } else if ((dirtyFlags & 0x20) != 0) {
            // The 0x1E0 bits select blend routines, as in the byte path; row 5 supplies the alpha.
            return blitPixels(graphics, pixels, transformBuf, x, y, width_, height_, mode, dirtyFlags & 0x1E0, configTable[5][0], 0, true);
        } else if ((dirtyFlags & 0x40) != 0) {
            return blitPixels(graphics, pixels, transformBuf, x, y, width_, height_, mode, dirtyFlags & 0x1E0, configTable[6][0], 0, true);
        } else if ((dirtyFlags & 0x80) != 0) {
            // 0x80 and 0x100 return null without drawing.
            return null;
        } else if ((dirtyFlags & 0x100) != 0) {
            return null;
        } else if ((dirtyFlags & 0x4000) != 0) {
            return fillOpaquePixels(pixels, transformBuf, width_ * height_, configTable[14][0]);
        } else {
            return null;
        }
    }

    /**
     * Clips the rectangle to the Graphics clip, spreads the packed rows in buf out to the full
     * output stride, then runs each blend routine whose flag bit is set. Returns pixels untouched
     * when nothing is visible, and buf otherwise.
     */
    static final int[] blitPixels(Graphics graphics, int[] pixels, int[] buf, int x, int y, int width_, int height_, int mode, int flags, int alpha, int offset, boolean force) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // bit 4 of mode swaps the output's width and height
        int outputW, outputH;
        if ((mode & 4) != 0) {
            outputH = width_;
            outputW = height_;
        } else {
            outputH = height_;
            outputW = width_;
        }
        // The right and bottom overhangs are trimmed first, then the left and top. For example, x
        // = -5 with a clip starting at 0 and outputW 20 gives clampedLeft 5 and drawW 15.
        int drawW = outputW;
        int drawH = outputH;
        if (x + drawW > clipX + clipW) drawW = clipX + clipW - x;
        if (y + drawH > clipY + clipH) drawH = clipY + clipH - y;
        int clampedLeft = 0, clampedTop = 0;
        if (x < clipX) {
            clampedLeft = clipX - x;
            x += clampedLeft;
            drawW -= clampedLeft;
        }
        if (y < clipY) {
            clampedTop = clipY - y;
            y += clampedTop;
            drawH -= clampedTop;
        }
        // When nothing is visible, the input array is returned without touching buf or the static
        // fields.
        if (outputW <= 0 || drawW <= 0 || outputH <= 0 || drawH <= 0) return pixels;
        // spread the clipped rows out to full output stride
        if (drawW != outputW || drawH != outputH) {
            // Rows are moved from last to first because each target (i + clampedTop) * outputW +
            // clampedLeft is at least i * drawW, so no packed row is overwritten before it has
            // been moved.
            for (int i = drawH - 1; i >= 0; i--) {
                System.arraycopy(buf, i * drawW, buf, (i + clampedTop) * outputW + clampedLeft, drawW);
            }
        }
        // With the axes swapped, the 1 bit reverses the walk over 0..outputH-1. The 2 bit switches
        // the second walk from starting at (outputW - 1) * outputH and stepping -outputH to
        // starting at 0 and stepping +outputH.
        if ((mode & 4) != 0) {
            int stepX, startX, endX;
            if ((mode & 1) != 0) {
                stepX = -1;
                startX = outputH - 1;
                endX = -1;
            } else {
                stepX = 1;
                startX = 0;
                endX = outputH;
            }
            int lastCol = outputW - 1;
            int stepY = -outputH;
            int startY = (outputW - 1) * outputH;
            if ((mode & 2) != 0) {
                stepY = outputH;
                startY = 0;
            }
            // The flag tests are independent, so combined flags run their routines one after
            // another over the same buf.
            if ((flags & 0x20) != 0) {
                blendAdditive(pixels, startX, startY, stepX, buf, startX, stepX, endX, lastCol, stepY, alpha);
            }
            if ((flags & 0x40) != 0) {
                blendPixels(pixels, startX, startY, stepX, buf, startX, stepX, endX, lastCol, stepY, alpha);
            }
            if ((flags & 0x80) != 0) {
                blendAlpha(pixels, startX, startY, stepX, buf, startX, stepX, endX, lastCol, stepY, alpha, offset);
            }
            if ((flags & 0x100) != 0) {
                blendPixels2(pixels, startX, startY, stepX, buf, startX, stepX, endX, lastCol, stepY, alpha);
            }
        } else {
            // Without a swap, the 2 bit walks rows bottom-up and the 1 bit walks columns right to
            // left.
            int rowEnd, rowStep, rowStart;
            if ((mode & 2) != 0) {
                rowEnd = -1;
                rowStep = -1;
                rowStart = outputH - 1;
            } else {
                rowEnd = outputH;
                rowStep = 1;
                rowStart = 0;
            }
            int lastCol = outputW - 1;
            int colStep, colStart;
            if ((mode & 1) != 0) {
                colStep = -1;
                colStart = outputW - 1;
            } else {
                colStep = 1;
                colStart = 0;
            }
            // The row start and step are multiplied by width_ so they index the flat pixels array:
            // the 2 bit with height 4 and width 10 starts at 30 and steps -10.
            int srcRowStep = rowStep * width_;
            int srcRowStart = rowStart * width_;
            if ((flags & 0x20) != 0) {
                blendAdditive(pixels, srcRowStart, colStart, srcRowStep, buf, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
            }
            if ((flags & 0x40) != 0) {
                blendPixels(pixels, srcRowStart, colStart, srcRowStep, buf, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
            }
            if ((flags & 0x80) != 0) {
                blendAlpha(pixels, srcRowStart, colStart, srcRowStep, buf, rowStart, rowStep, rowEnd, lastCol, colStep, alpha, offset);
            }
            if ((flags & 0x100) != 0) {
                blendPixels2(pixels, srcRowStart, colStart, srcRowStep, buf, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
            }
        }
        // Replaces the size the render entry point stored with the output size, and marks mirrored
        // whenever alpha is below 255.
        width = outputW;
        height = outputH;
        mirrored = alpha < 255;
        return buf;
    }

}
