package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.InputStream;

public final class GameScreen extends BaseCanvas implements Screen, Updatable, Drawable, Pausable, Runnable, LevelData, ActorTable, CommandListener {

	public static int screenId;
	private static int phase;
	private static int phaseTimer;
	private static int slotCount;
	private static int tickCount;
	private static int pendingAction;
	public static boolean soundEnabled;
	private static int[] valueTable;
	private static int valueIndex;
	public static int subState;
	private static boolean enabled;
	private static int menuState;
	private static int actionStep;
	public static boolean needsRedraw;
	private static short[][] frameTable;
	public static boolean needsUpdate;
	static int frameDelta;
	static boolean effectUseAlpha;
	static int srcWidth;
	static int srcHeight;
	private static InputStream resourceStream;
	private static int packChunk;
	private static int bytesLoaded;
	public static int[] actionArgs;
	public static int actionTarget;
	public static Graphics graphics = null;
	static int dirtyMask;
	static int[][] fadeTable;
	private static int[] indexTable;
	static short[][][] tileMap;
	static Font[] sprites;
	private static Actor[] actorSlots;
	static boolean highlightHidden;
	private static int storedValue;

	// Overlay blend of two pixel buffers; mode selects which buffer drives the blend
	private static final void mixColorsEx(int[] src, int srcBase, int srcOffset, int srcStride, int[] dst, int dstIdx, int dstStride, int rowEnd, int innerEnd, int innerStep, int alpha, int mode) {
		// di starts at 0 and is not reset per row, so dst is written as one packed block of rows
		// of innerEnd+1 pixels. dstIdx only counts rows and must reach rowEnd exactly in dstStride
		// steps, or the loop never ends. A driving channel under 128 multiplies (200 and 64 give
		// 100); otherwise it screens (100 and 192 give 255-(155*63>>7)=179). alpha must fit 0..255
		// because it is shifted straight into the top byte.
		if (mode == 0) {
			int di = 0;
			while (dstIdx != rowEnd) {
				int si = srcBase + srcOffset;
				for (int j = innerEnd; j >= 0; j--) {
					int dp = dst[di];
					int sp = src[si];
					int dR = (dp >> 16) & 0xFF;
					int dG = (dp >> 8) & 0xFF;
					int dB = dp & 0xFF;
					int sR = (sp >> 16) & 0xFF;
					int sG = (sp >> 8) & 0xFF;
					int sB = sp & 0xFF;
					int cB = sB < 128 ? (dB * sB >> 7) : (255 - ((255 - dB) * (255 - sB) >> 7));
					int cG = sG < 128 ? (dG * sG >> 7) : (255 - ((255 - dG) * (255 - sG) >> 7));
					int cR = sR < 128 ? (dR * sR >> 7) : (255 - ((255 - dR) * (255 - sR) >> 7));
					dst[di] = cB | ((alpha << 24) | (cR << 16) | (cG << 8));
					di++;
					si += innerStep;
				}
				dstIdx += dstStride;
				srcBase += srcStride;
			}
		} else {
			int di = 0;
			while (dstIdx != rowEnd) {
				int si = srcBase + srcOffset;
				for (int j = innerEnd; j >= 0; j--) {
					int sp = src[si];
					int dp = dst[di];
					int sR = (sp >> 16) & 0xFF;
					int sG = (sp >> 8) & 0xFF;
					int sB = sp & 0xFF;
					int dR = (dp >> 16) & 0xFF;
					int dG = (dp >> 8) & 0xFF;
					int dB = dp & 0xFF;
					int cB = dB < 128 ? (sB * dB >> 7) : (255 - ((255 - sB) * (255 - dB) >> 7));
					int cG = dG < 128 ? (sG * dG >> 7) : (255 - ((255 - sG) * (255 - dG) >> 7));
					int cR = dR < 128 ? (sR * dR >> 7) : (255 - ((255 - sR) * (255 - dR) >> 7));
					dst[di] = cB | ((alpha << 24) | (cR << 16) | (cG << 8));
					di++;
					si += innerStep;
				}
				dstIdx += dstStride;
				srcBase += srcStride;
			}
		}
	}

	/**
	 * Alpha is restored at the end so the item[9] override does not carry over to other draws.
	 * Frame 255 draws nothing, and a negative item[17] means a plain frame instead of an actor.
	 */
	private static void drawSpriteParts(short[] item, int x, int y) {
		short animId = item[5];
		short frameIdx = item[6];
		short actorIdx = item[17];
		short delay = item[14];
		short oX = item[15];
		short oY = item[16];
		Font s = sprites[animId];
		if (s == null) {
			return;
		}
		if (phase == 0 || phase == 2 || phaseTimer == 0) {
			int timer = 600 - phaseTimer - delay;
			int totalTime = timer;
			int txDir = -(oX * 5) / 100;
			int tyDir = -(oY * 5) / 100;
			// eased slide-in; a negative time eases the overshoot back
			if ((totalTime * 50 / 1000) >= 0) {
				int sumAll = 0;
				int sumProc = 0;
				for (int i = 1; i <= 30; i++) {
					sumAll += i;
					if (i >= (totalTime * 50 / 1000)) {
						sumProc += i;
					}
				}
				x += txDir + (sumAll - sumProc) * oX / sumAll;
				y += tyDir + (sumAll - sumProc) * oY / sumAll;
			} else {
				int sumAll = 0;
				int sumProc = 0;
				for (int i = 1; i <= 5; i++) {
					sumAll += i;
					if (i >= (-totalTime * 50 / 1000)) {
						sumProc += i;
					}
				}
				x += txDir * sumProc / sumAll;
				y += tyDir * sumProc / sumAll;
			}
		}
		int savedAlpha = s.getPalette();
		if (item[9] == 1) {
			s.setPalette(item[8]);
		}
		// For actions 28 and 29, 2, 3 or 4 active slots lift the actor by 90, 60 or 30 pixels; any
		// other count leaves it in place. Active slots are those without the sign bit.
		if (actorIdx >= 0 && actorSlots[actorIdx].currentAnim >= 0) {
			if (actorSlots[actorIdx].currentAnim == 28 || actorSlots[actorIdx].currentAnim == 29) {
				int activeCount = slotCount;
				for (int j = 0; j < slotCount; j++) {
					if ((indexTable[j] & 0x80000000) == Integer.MIN_VALUE) {
						activeCount--;
					}
				}
				Actor actor = actorSlots[actorIdx];
				if (activeCount == 2) {
					actor.posX = x + item[2];
					actor.posY = item[3] + y - 90;
				} else if (activeCount == 3) {
					actor.posX = x + item[2];
					actor.posY = item[3] + y - 60;
				} else if (activeCount == 4) {
					actor.posX = x + item[2];
					actor.posY = item[3] + y - 30;
				} else {
					actor.posX = x + item[2];
					actor.posY = item[3] + y;
				}
			} else {
				Actor actor = actorSlots[actorIdx];
				actor.posX = x + item[2];
				actor.posY = item[3] + y;
			}
			actorSlots[actorIdx].paint();
		} else if (frameIdx != 255) {
			s.drawFrame(graphics, frameIdx, item[2] + x, item[3] + y, 0, 0, 0);
		}
		s.setPalette(savedAlpha);
	}

	/**
	 * Draws min(entries.length, maxVisible) rows, so an empty array draws nothing. The entry index
	 * wraps by scroll, while the layout row is always firstItem + i.
	 */
	private static void drawRow(short[] entries, int layer, int firstItem, int selected, int scroll, int maxVisible, boolean hasSelection, int selectionActor) {
		int length = entries.length;
		for (int i = 0; i < (length < maxVisible ? length : maxVisible); i++) {
			int index = (scroll + i) % length;
			short highlightFrame = -1;
			int itemId = i + firstItem;
			int itemLength = tileMap[8][itemId].length;
			// Working on a copy keeps the frame and actor overrides out of tileMap.
			short[] item = new short[itemLength];
			for (int k = 0; k < itemLength; k++) {
				item[k] = tileMap[8][itemId][k];
			}
			short moveX = item[15];
			short moveY = item[16];
			int[] offset = getSlideOffset(item[14], moveX, moveY, 0, 0);
			int offsetX = offset[0];
			int offsetY = offset[1];
			if (hasSelection && selected == index) {
				highlightFrame = item[18];
				if (item[7] != -1) {
					item[17] = (short) selectionActor;
				}
			}
			// Without a selection, entries with the sign bit set are highlighted instead.
			if (!hasSelection && (entries[index] & 0x80000000) == Integer.MIN_VALUE) {
				highlightFrame = item[18];
			}
			if (highlightFrame > -1) {
				item[6] = highlightFrame;
			}
			drawTile(item, 0, 0);
			// The shared cursor at particleTable[2] follows the selected row only when no per-item
			// actor was given and highlightHidden is clear.
			if (hasSelection && selected == index && selectionActor == 0 && !highlightHidden) {
				Actor cursor = actorSlots[2];
				cursor.posX = item[2] + offsetX;
				cursor.posY = offsetY + item[3];
				actorSlots[2].paint();
			}
		}
	}

	/**
	 * Events act at once here: 4 switches to the target and clears it, 1 switches to state 4, and
	 * 2 and 3 show or hide the overlay and start a fade-in. Only state switches return true.
	 * pendingEvent is cleared before returning, so updateFade does not replay it.
	 */
	private static boolean applyState(int event, int target, int[] args) {
		actionArgs = args;
		actionTarget = target;
		pendingAction = event;
		boolean handled;
		// Events 1 and 4 need a non-negative target, while 2 and 3 run regardless.
		if (event != 0 && actionTarget >= 0 || pendingAction == 2 || pendingAction == 3) {
			if (event == 4) {
				switchState(actionTarget);
				actionTarget = -1;
				handled = true;
			} else if (event == 1) {
				switchState(4);
				handled = true;
			} else if (pendingAction == 2) {
				soundEnabled = true;
				menuState = 1;
				handled = false;
			} else {
				if (pendingAction == 3) {
					soundEnabled = false;
					menuState = 1;
				}
				handled = false;
			}
		} else {
			handled = false;
		}
		pendingAction = 0;
		return handled;
	}

	/**
	 * fadeProgress stays within 0..300 and moves by frameDelta. A pending event starts a fade-out
	 * only when no fade is running, and the event fires when progress reaches 0. Returns true only
	 * on the frame a fade finishes.
	 */
	private static boolean updateScene(boolean force) {
		if (pendingAction != 0 && menuState == 0) {
			menuState = -1;
		}
		if (menuState > 0) {
			actionStep += frameDelta;
			needsRedraw = true;
			if (actionStep > 300) {
				actionStep = 300;
				menuState = 0;
				return true;
			}
		} else if (menuState < 0) {
			actionStep -= frameDelta;
			needsRedraw = true;
			if (actionStep <= 0) {
				actionStep = 0;
				menuState = 0;
				// run the pending event once the fade-out is done
				if (pendingAction == 4) {
					switchState(actionTarget);
				} else if (pendingAction == 1) {
					switchState(4);
				} else if (pendingAction == 2) {
					soundEnabled = true;
					menuState = 1;
				} else if (pendingAction == 3) {
					soundEnabled = false;
					menuState = 1;
				}
				pendingAction = 0;
				return true;
			}
		}
		return false;
	}

	// rect holds {left, top, right, bottom}
	static final boolean overlaps(int[] rect, int left, int top, int right, int bottom) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		return rect[2] < left ? false : rect[0] > right ? false : rect[3] < top ? false : rect[1] <= bottom;
	}

	/**
	 * Returns null if the entry cannot be located; otherwise an array of the entry's size, filled
	 * as far as reading got.
	 */
	private static byte[] readResource(String packName, int entry, boolean flag) {
		loadTextSet(packName);
		int remaining;
		int offset;
		int available;
		InputStream stream;
		byte[] data;
		try {
			remaining = seekEntry(entry);
			stream = resourceStream;
			available = stream.available();
			data = new byte[remaining];
			offset = 0;
		} catch (Throwable e) {
			return null;
		}
		while (remaining > 0) {
			try {
				int read = readStream(stream, data, offset, Math.min(remaining, available));
				offset += read;
				bytesLoaded += read;
				remaining -= read;
				// A short read means the entry runs on into the next pack part. Any exception ends
				// the loop with the bytes read so far.
				if (remaining != 0 && read != -1) {
					// the entry continues in the next part of the pack
					stream = openDataFile(packName, packChunk + 1, null, 0);
					available = stream.available();
					continue;
				}
			} catch (Throwable e) {}
			break;
		}
		return data;
	}

	/**
	 * Returns {x, y} shifted by the slide-in offset, so passing 0, 0 yields the offset alone. Lane
	 * 0 adds the delay to the time, and lane 2 subtracts it for the step only.
	 */
	private static int[] getSlideOffset(int delay, int moveX, int moveY, int x, int y) {
		if (phase == 0 || phase == 2 || phaseTimer == 0) {
			int time = 700 - phaseTimer;
			if (phase == 0) {
				time += delay;
			}
			// The step is time/20, and the offset is the share of 1..35 below it. Time 400 gives
			// step 20, which is 190 of 630 of the move; step 36 or more gives the full move, and a
			// negative step adds nothing.
			int step = (phase == 2 ? time - delay : time) * 50 / 1000;
			if (step >= 0) {
				int partial = 0;
				int total = 0;
				for (int i = 1; i <= 35; i++) {
					total += i;
					if (i >= step) {
						partial += i;
					}
				}
				x = (total - partial) * moveX / total + x;
				y = (total - partial) * moveY / total + y;
			}
		}
		return new int[]{x, y};
	}

	/**
	 * Flags are tested in a fixed priority and only the first match runs. The result is null when
	 * the image was drawn directly here or no flag matched; otherwise it is what the chosen filter
	 * returns.
	 */
	static final int[] renderEffect(Graphics g, byte[] indices, int[] palette, int x, int y, int width, int height,
			int transform, boolean useAlpha, boolean blend) {
		effectUseAlpha = useAlpha;
		srcWidth = width;
		srcHeight = height;
		byte[] pixels;
		// These four effects need transformed pixels up front; the 0x2000 scale path transforms
		// them itself below.
		if ((dirtyMask & 0x5600) != 0) {
			if ((transform & 4) != 0) {
				// rotated image: width and height swap
				srcWidth = height;
				srcHeight = width;
				width = srcWidth;
				height = srcHeight;
			}
			pixels = Font.transformPixels(indices, width, height, transform, null);
		} else {
			pixels = indices;
		}
		int[] buffer = Font.getPixelBuffer(null, width, height);
		int[] result;
		if ((dirtyMask & 0x2000) != 0) {
			int blendMode = fadeTable[13][0];
			// Mode 1 forces no blending and 2 forces it; any other value keeps the caller's
			// choice.
			if (blendMode == 1) {
				blend = false;
			} else if (blendMode == 2) {
				blend = true;
			}
			int scaleX = getMenuSelection();
			int scaleY = getMenuCursor();
			int alpha = fadeTable[13][2];
			// A horizontal flip is applied while sampling, not by transformPixels. Rotated images
			// are the exception: flip stays 0 and the whole transform runs up front.
			int withoutFlip = transform & ~1;
			int flip;
			if ((transform & 4) != 0) {
				flip = 0;
			} else {
				flip = transform;
				transform = withoutFlip;
			}
			if (transform != 0) {
				if ((transform & 4) != 0) {
					srcWidth = height;
					srcHeight = width;
					width = srcWidth;
					height = srcHeight;
				}
				pixels = Font.transformPixels(pixels, width, height, transform, null);
				buffer = Font.getPixelBuffer(null, width, height);
			}
			// Sizes round up so a partial pixel is still drawn. Width 10 at 155% gives 15 with a
			// remainder, so 16; stepX is then 2560/16 = 160, or 0.625 source pixels per output
			// pixel.
			int scaledW = width * scaleX / 100;
			int dstW = (scaleX * width % 100 != 0 ? 1 : 0) + scaledW;
			int scaledH = height * scaleY / 100;
			int dstH = (scaleY * height % 100 != 0 ? 1 : 0) + scaledH;
			if (dstW > 0 && dstH > 0) {
				// 8.8 fixed-point source steps
				int stepX = (width << 8) / dstW;
				int stepY = (height << 8) / dstH;
				int limitX = Font.clipLimitX;
				int limitY = Font.clipLimitY;
				clip: {
					int visibleW;
					int skipX;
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
					if (x + visibleW > limitX) {
						visibleW = limitX - x;
						if (visibleW <= 0) {
							break clip;
						}
						endX = skipX + visibleW;
					} else {
						endX = dstW;
					}
					if (y + dstH <= limitY || (dstH = limitY - y) > 0) {
						// If the buffer cannot hold one visible row, nothing is drawn.
						int rowsPerChunk = buffer.length / visibleW;
						if (rowsPerChunk > 0) {
							if (alpha < 0) {
								// filled from the bottom up, one buffer chunk at a time
								int chunkSize = rowsPerChunk * visibleW;
								int srcX;
								if ((flip & 1) != 0) {
									srcX = (dstW - endX) * stepX;
								} else {
									srcX = (endX - 1) * stepX;
									stepX = -stepX;
								}
								// The first chunk drawn is the remainder at the bottom, so all
								// later chunks are full. For example, 25 rows at 10 per chunk draw
								// 5 rows at y+20, then 10 at y+10, then 10 at y.
								int chunkRows = dstH - dstH / rowsPerChunk * rowsPerChunk;
								if (chunkRows == 0) {
									chunkRows = rowsPerChunk;
								}
								int pos = chunkRows * visibleW;
								int chunkY = y + dstH - chunkRows;
								int rowsLeft = chunkRows;
								int srcY = (skipY + dstH) * stepY;
								while (true) {
									dstH--;
									if (dstH < 0) {
										break;
									}
									srcY -= stepY;
									int src = ((srcY >> 8) * width << 8) + srcX;
									int col = endX;
									while (true) {
										col--;
										if (col < skipX) {
											break;
										}
										pos--;
										buffer[pos] = palette[pixels[src >> 8] & 0xff];
										src += stepX;
									}
									if (--rowsLeft == 0) {
										drawPixelBlock(g, buffer, 0, visibleW, x, chunkY, visibleW, chunkRows, useAlpha);
										chunkY -= rowsPerChunk;
										chunkRows = rowsPerChunk;
										pos = chunkSize;
										rowsLeft = rowsPerChunk;
									}
								}
							} else {
								int srcStartX;
								if ((flip & 1) != 0) {
									srcStartX = (dstW - skipX - 1) * stepX;
									stepX = -stepX;
								} else {
									srcStartX = skipX * stepX;
								}
								int rowsLeft;
								if (!blend && !useAlpha) {
									int alphaBits = (alpha & 0xff) << 24;
									int pos = 0;
									int srcY = skipY * stepY;
									rowsLeft = rowsPerChunk;
									for (int row = 0; row < dstH; row++) {
										int rowStart = (srcY >> 8) * width;
										int col = 0;
										int srcX = srcStartX;
										while (col < visibleW) {
											buffer[pos] = palette[pixels[(srcX >> 8) + rowStart] & 0xff] & 0xffffff | alphaBits;
											col++;
											srcX += stepX;
											pos++;
										}
										if (--rowsLeft == 0) {
											drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk, true);
											y += rowsPerChunk;
											pos = 0;
											rowsLeft = rowsPerChunk;
										}
										srcY += stepY;
									}
								} else if (!blend && useAlpha) {
									int alphaBits = (alpha & 0xff) << 24;
									int pos = 0;
									int srcY = skipY * stepY;
									rowsLeft = rowsPerChunk;
									for (int row = 0; row < dstH; row++) {
										int rowStart = (srcY >> 8) * width;
										int col = 0;
										int srcX = srcStartX;
										while (col < visibleW) {
											int color = palette[pixels[(srcX >> 8) + rowStart] & 0xff] & 0xffffff;
											// magenta is the transparent color key
											if (color != 0xff00ff) {
												buffer[pos] = color | alphaBits;
												pos++;
											} else {
												buffer[pos] = 0;
												pos++;
											}
											col++;
											srcX += stepX;
										}
										if (--rowsLeft == 0) {
											drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk, true);
											y += rowsPerChunk;
											pos = 0;
											rowsLeft = rowsPerChunk;
										}
										srcY += stepY;
									}
								} else {
									int srcY = skipY * stepY;
									int pos = 0;
									rowsLeft = rowsPerChunk;
									for (int row = 0; row < dstH; row++) {
										int rowStart = (srcY >> 8) * width;
										int col = 0;
										int srcX = srcStartX;
										while (col < visibleW) {
											int index = (srcX >> 8) + rowStart;
											// Palette alpha is scaled by alpha/256, so alpha 128
											// on an opaque entry gives 127.
											int scaledAlpha = ((palette[pixels[index] & 0xff] >>> 24) * alpha >> 8 & 0xff) << 24;
											buffer[pos] = palette[pixels[index] & 0xff] & 0xffffff | scaledAlpha;
											col++;
											srcX += stepX;
											pos++;
										}
										if (--rowsLeft == 0) {
											drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk, true);
											y += rowsPerChunk;
											pos = 0;
											rowsLeft = rowsPerChunk;
										}
										srcY += stepY;
									}
								}
								// This flushes the rows left over when dstH is not a multiple of
								// rowsPerChunk.
								if (rowsLeft != rowsPerChunk) {
									drawPixelBlock(g, buffer, 0, visibleW, x, y, visibleW, rowsPerChunk - rowsLeft, true);
								}
							}
						}
					}
				}
				result = null;
			} else {
				result = null;
			}
		} else if ((dirtyMask & 0x1000) != 0) {
			int blendMode = fadeTable[12][0];
			boolean doBlend = blendMode == 1 ? false : blendMode == 2 ? true : blend;
			int count = width * height;
			int level = fadeTable[12][1];
			result = applyAlphaPixels(indexedToRgb(pixels, palette, buffer), buffer, count, level, useAlpha, doBlend);
		} else if ((dirtyMask & 0x200) != 0) {
			int blendMode = fadeTable[9][0];
			boolean doBlend = blendMode == 1 ? false : blendMode == 2 ? true : blend;
			int count = width * height;
			int amount = fadeTable[9][2];
			int color = fadeTable[9][1];
			result = applyTint(indexedToRgb(pixels, palette, buffer), buffer, count, amount, color, useAlpha, doBlend);
		} else if ((dirtyMask & 0x400) != 0) {
			int blendMode = fadeTable[10][0];
			boolean doBlend = blendMode == 1 ? false : blendMode == 2 ? true : blend;
			result = drawWave(g, indexedToRgb(pixels, palette, buffer), buffer, x, y, width, height, doBlend);
		} else if ((dirtyMask & 0x20) != 0) {
			result = drawIndexedEffect(g, pixels, palette, buffer, x, y, width, height, transform, dirtyMask & 0x1e0, fadeTable[5][0], 0, true);
		} else if ((dirtyMask & 0x40) != 0) {
			result = drawIndexedEffect(g, pixels, palette, buffer, x, y, width, height, transform, dirtyMask & 0x1e0, fadeTable[6][0], 0, true);
		} else if ((dirtyMask & 0x80) == 0 && (dirtyMask & 0x100) == 0 && (dirtyMask & 0x4000) != 0) {
			int level = fadeTable[14][0];
			result = applyFill(indexedToRgb(pixels, palette, buffer), buffer, width * height, level);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * extra and flag are not forwarded, since the call always passes 0 and true.
	 */
	private static int[] drawIndexedEffect(Graphics g, byte[] indices, int[] palette, int[] buffer, int x, int y, int width, int height, int transform, int mode,
			int param, int extra, boolean flag) {
		return drawBlended(g, indexedToRgb(indices, palette, buffer), buffer, x, y, width, height, transform, mode, param, 0, true);
	}
}
