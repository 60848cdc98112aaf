/*
 * Handles part of a game screen that keeps all of its state in shared static fields. It loads a
 * level's string table from a data stream, restores actors and the player from a saved byte
 * buffer, and runs fades between game states. It also builds the cell images for a selectable grid
 * and plays sounds through Audio. Drawing goes through frame command lists (filled and translucent
 * rectangles, sprites, tiles), which go to an off-screen pixel buffer when Sprite.targetBuffer is
 * set and to Graphics otherwise. Restoring and state changes end in setNextState, which a later
 * step reads through statePending.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class GameScreen extends BaseCanvas 
		implements GameEventSink, Drawable, Display2, Input, Paintable,
		Tickable, Runnable, GameData { 

	
	public static Graphics graphics = null;
	
	public static int arrowDy;
	public static int lineCount;
	public static int cellB;
	public static boolean isScrolling;
	public static int nextState;
	public static int levelIndex;
	public static int menuItemCount;
	public static int selectedIndex;
	public static boolean paused;
	public static boolean musicOn;
	public static int[] activeList;
	public static Audio currentMenu;
	public static int levelIndex2;
	private static int nextState2;
	public static boolean needsRedraw;
	static int frameDelta;
	private static boolean statePending;
	private static short[] resourceFlags;
	private static byte[] entryFlags;
	private static byte[] flagBits;
	public static byte[] saveBuffer;
	private static int activeCount;
	private static int visibleCount;
	private static int gameState;
	private static int gameMode;
	private static int keyCode;
	private static int offsetY;
	private static int scrollMode;
	private static byte[] resourceBuf;
	private static byte[] levelData;
	private static byte[] cachedBytes;
	private static String levelName;
	private static Audio[] menuItems;
	private static boolean inputAccepted;
	private static boolean autoSave;
	private static int currentCount;
	private static int lineCount2;
	private static int mapWidth;
	private static int pendingIndex;
	private static int languageId;
	public static Sprite[] sprites;
	private static String labelText;
	private static int currentTab;
	private static int layerB;
	private static int readOffset;
	private static ImageResource pixelImage;
	private static int pendingKeyA;
	private static InputStream dataStream;
	private static String dataPath;
	private static int loadMode;
	private static int[] pointerState;
	private static int[] levelFlags;
	static int bannerX;
	private static String[] stringTable;
	private static int[] cellFlags;
	private static int saveOffset;
	public static int[] channelLevels;
	public static int bonusCount;
	public static int activeChannel;
	public static int animFrame;
	public static int bonusA;
	public static int livesLeft;
	public static int bonusC;
	public static int bonusD;
	public static int bonusB;
	static short[][][] frameData;
	private static short[][][] spriteDataCopy;
	static Sprite[] spriteSheets;
	private static short[][] cellImages;
	static int[][] cellHits;
	private static int animTick;
	private static Audio[] cellSprites;
	private static int actionTimer;
	static int animOffset;
	private static boolean gridLayout;
	private static int[][] cellOffsets;
	private static int[] counters;
	private static int pendingKey;
	private static boolean choiceFlag;
	static int baseOffset;
	static int cellY;
	static int cursorIndex3;
	static int offsetY2;
	static int cursorIndexAlt;
	private static boolean pausedFlag;
	public static boolean paused2;
	private static String[] lines;
	private static int[] lineKeyA;
	private static int[] lineKeyB;
	private static int[] lineFlagA;
	private static int[] lineFlagB;
	private static int[][] activeEffects;
	private static int actorCursor;
	private static Actor currentObject;
	/**
	 * Reads one byte, which is discarded, then a little-endian count, then count end offsets, then
	 * one UTF-8 block whose size is the last offset. String i spans offsets[i-1] up to offsets[i]:
	 * with offsets {3, 5}, string 0 is bytes 0..2 and string 1 is bytes 3..4. Precondition: count
	 * is at least one, because the block size is taken from offsets[count - 1].
	 */
	private static void loadLevelStrings(String path, int index) {
	    // Reopens the stream only when there is none yet or the path differs from the one last
	    // opened.
	    prepareResource(path);
	    readAvailable(index);

	    // Cleared first, so stringTable stays null if reading fails before the new array is
	    // assigned.
	    stringTable = null;

	    readByte();

	    int count = readLittleEndianInt();

	    new StringBuffer()
	        .append("LoadLevelString textCount=")
	        .append(count);

	    stringTable = new String[count];

	    // read string end offsets
	    int[] offsets = new int[count];
	    for (int i = 0; i < count; i++) {
	        offsets[i] = readLittleEndianInt();
	    }

	    // read raw string data block
	    int totalSize = offsets[count - 1];
	    byte[] dataBuf = new byte[totalSize];
	    readBytes(dataBuf, 0, totalSize);

	    resetLevel();

	    // parse strings
	    for (int i = 0; i < count; i++) {
	        try {
	            if (i == 0) {
	                stringTable[i] = new String(dataBuf, 0,
	                        offsets[i], "UTF-8");
	            } else {
	                stringTable[i] = new String(dataBuf,
	                        offsets[i - 1],
	                        offsets[i] - offsets[i - 1],
	                        "UTF-8");
	            }
	        } catch (Exception ex) {
	            // A decoding failure stops parsing, and every later entry of stringTable stays
	            // null.
	            break;
	        }
	    }
	}
	
	// binary search over computeRatio values
	private static int searchIndex(int low, int high, int key) {
	    // Assumes computeRatio never decreases over low..high, and returns the index with the
	    // largest ratio not above key, or low. With ratios 0,10,20,30,40 at 0..4 and key 25, low
	    // moves to 2 and high to 3, and since 25 < 30 the result is 2.
	    while (low + 1 < high) {

	        int mid = (low + high) >> 1;

	        if (key > computeRatio(mid)) {
	            low = mid;
	        } else {
	            high = mid;
	        }
	    }

	    return key >= computeRatio(high) ? high : low;
	}
	
	/**
	 * In off-screen buffer mode the clip width comes from Sprite, because Graphics' clip does not
	 * apply to that buffer.
	 */
	static final int getClipExtentX(Graphics g) {
		return Sprite.targetBuffer != null ? Sprite.targetClipWidth : g.getClipWidth();
	}

	/**
	 * Passes label text arg1 and the command at frameData[arg2][1] to drawSpriteLabel, with zero
	 * offsets and -1 as the last argument.
	 */
	private static void drawNamedSprite(int arg1, int arg2, int arg3, int arg4, int arg5){
		drawSpriteLabel(getLabelText(arg1), frameData[arg2][1], 0, 0, -0x1);
	}
	
	/**
	 * In buffer mode the colour is ORed with 0xFF000000, so the fill is fully opaque whatever the
	 * top byte of g.getColor() holds.
	 */
	static final void fillClipRect(Graphics g, int x, int y, int w, int h) {
		if (Sprite.targetBuffer != null) {
			Sprite.fillRectInBuffer(Sprite.targetBuffer, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x, y, w, h,
					0xFF000000 | g.getColor());
		} else
			g.fillRect(x, y, w, h);
	}

	
	static final int getClipExtentY(Graphics g) {
		return Sprite.targetBuffer != null ? Sprite.targetClipHeight : g.getClipHeight();
	}
	
		
	/**
	 * Row-major index: with mapWidth 10, x 3 and y 2 the byte at 23 is written. Writes are dropped
	 * when the index is past the buffer or either coordinate is negative.
	 */
	public static void setResourceByte(int x, int y, int value) {
	    int index = mapWidth * y + x;

	    if (index < resourceBuf.length) {
	        if (x >= 0 && y >= 0) {
	            resourceBuf[index] = (byte) value;
	        }
	    }
	}
	
	/**
	 * SOUND_INFO holds three values per slot. The first is the sound id, where a negative value
	 * means the slot has no sound, and the third is passed as the last play argument. A true flag
	 * plays with code 0 and a false flag with code 1.
	 */
	private static void setChoice(int slot, boolean flag) {
	    int code = flag ? 0 : 1;

	    int base = slot * 3;

	    if (Input.SOUND_INFO[base] >= 0) {
	        // Sound plays only while autoSave is set, and any playback exception is swallowed, so
	        // pendingKey and choiceFlag are still updated.
	        try {
	            if (autoSave) {
	                Audio.play(
	                    0,
	                    Input.SOUND_INFO[slot * 3],
	                    code,
	                    100,
	                    Input.SOUND_INFO[slot * 3 + 2]
	                );
	            }
	        } catch (Exception ignored) {}
	    }

	    // Remembers the slot only when the flag is true, and -1 otherwise.
	    pendingKey = flag ? slot : -1;
	    choiceFlag = flag;
	}
	
	

	/**
	 * Intersects the rectangle with the current clip. With clip 0,0,240x320 and rectangle x -10, y
	 * 5, w 50, h 20, drawing starts at 0,5 with size 40x20. Nothing is drawn when the intersection
	 * is empty.
	 */
	public static void drawClipped(Graphics g, int x, int y, int w, int h) {
	    int startX = getClipX(g);
	    int startY = getClipY(g);
	    int clipW = getClipExtentX(g);
	    int clipH = getClipExtentY(g);
	    
	    int drawX = x > startX ? x : startX;
	    int drawY = y > startY ? y : startY;
	    int drawW = (x + w < startX + clipW) ? (x + w - drawX) : (startX + clipW - drawX);
	    int drawH = (y + h < startY + clipH) ? (y + h - drawY) : (startY + clipH - drawY);

	    if (drawW > 0 && drawH > 0) {
	    	
	        // Narrows the clip to the intersection, so tiles that overhang it are cut off.
	        drawClipRect(g, drawX, drawY, drawW, drawH);
	        
	        // tile the pixel image over the visible part of the rectangle
	        int localX = drawX;
	        int localY = drawY;
	        int maxX = drawX + drawW;
	        int maxY = drawY + drawH;
	        // Steps 128 pixels in each direction, with one image draw per step covering the area
	        // row by row and column by column.
	        for (; localX < maxX; localX += 128) {
	        	
	        	for (int curY = localY; curY < maxY; curY += 128) {
	        		drawImageAligned(g, pixelImage, localX, curY, 20, true);
	        	}
	        }
	        
	        // Puts back the clip read on entry, so later drawing is not confined to this
	        // rectangle.
	        drawClipRect(g, startX, startY, clipW, clipH);
	    }
	}
	
	

	/**
	 * With flag false the level starts fresh: it spawns the fixed actors, sets buffers and state
	 * 27, and returns. With flag true, a zero first short in saveHeader turns the flag off and the
	 * loop runs once more as a fresh start. Otherwise the loop breaks and state is read from the
	 * save data. The loop body therefore runs at most twice.
	 */
	private static void restoreState(boolean flag) {
		while (true) {
			Actor.removeAll();
			resetFrameState();
			Actor.prepareAll();
			paused2 = false;
			pausedFlag = false;
			if (!flag) {
				Actor.resetLevelActors();
				// One parameter array is shared by all the spawn calls below.
				int[] spawnParams = { -10, 0, 0, -1, 768, 0 };
				Actor.spawn(506, spawnParams);
				Actor.spawn(501, spawnParams);
				Actor.spawn(502, spawnParams);
				Actor.spawn(505, spawnParams);
				Actor.spawn(504, spawnParams);
				Actor.spawn(500, spawnParams);
				// Levels whose levelFlags entry is 2 get one more actor, kept in Actor.extraActor.
				if (levelFlags[levelIndex2] == 2) {
					Actor.extraActor = Actor.spawn(520, spawnParams);
					Actor.hasExtraActor = true;
				} else {
					Actor.hasExtraActor = false;
				}
				prepareBuffers(levelData);
				setNextState(27);
				resetLayers();
				setChoice(Input.LEVEL_SOUNDS[levelIndex2], false);
				return;
			}
			// an empty save header starts the level fresh
			if (readShortAt(Actor.saveHeader, 0) != 0) {
				break;
			}
			flag = false;
		}
		// Header layout: shorts at bytes 2, 4 and 6 are the player's position, and a short at byte
		// 10 equal to 1 sets the facing.
		Actor.player.posX = readShortAt(Actor.saveHeader, 2);
		if (levelIndex2 != 6) {
			Actor.player.posY = readShortAt(Actor.saveHeader, 4);
		} else {
			short rawY = readShortAt(Actor.saveHeader, 4);
			// On level 6 the Y short is read as unsigned, so a raw -1 becomes 65535.
			if (rawY < 0)
				Actor.player.posY = rawY + 0x10000;
			else
				Actor.player.posY = rawY;
		}
		Actor.player.posZ = readShortAt(Actor.saveHeader, 6);
		Actor.player.setFacing(readShortAt(Actor.saveHeader, 10) == 1);
		Actor actor = Actor.actorLists[0];
		// Actor records start at byte 147 of saveBuffer and are read in actorLists order. Each
		// field appears only when its bit is set in SAVE_FLAGS for that type, so the read order
		// below must match the layout of the data.
		saveOffset = 147;
		boolean wasMusicOn = musicOn;
		// Held false while actors are restored and put back after the loop, so any check of
		// musicOn made during the restore sees it off.
		musicOn = false;
		while (actor != null) {
			// A riding actor is not restored. It is set again from the actor it rides, and the
			// loop then handles the next actor in its own pass.
			if (actor.hasFlag(2097152)) {
				actor.restore();
				actor = actor.next;
				continue;
			}
			// Actors that fail this test consume no bytes of saveBuffer, and saveOffset is left
			// unchanged for them.
			if ((actor.life > 0 && actor != Actor.player || actor == Actor.cameraTarget)
					&& !actor.hasFlag(8192) && actor != Actor.cameraTarget && actor.typeId >= 0) {
				// Bits: 2 is position (two shorts), 0x10 is both flag words (two ints), 4 is
				// bounds (four shorts), 8 is one int per var, 0x40 is animation (short, short,
				// int), 0x100 is an animation id short, 0x20 is movement (short, short, int, int)
				// and 0x80 is one byte.
				short saveFlags = Paintable.SAVE_FLAGS[actor.typeId];
				if ((saveFlags & 2) != 0) {
					actor.setPosX(readShortAt(saveBuffer, saveOffset));
					saveOffset += 2;
					actor.setPosY(readShortAt(saveBuffer, saveOffset));
					saveOffset += 2;
				} else {
					actor.setPosX(actor.initialParams[1]);
					actor.setPosY(actor.initialParams[2]);
				}
				if ((saveFlags & 0x10) != 0) {
					actor.flags = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					actor.flags2 = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
				} else {
					// Without saved flags, the bits in 0x8300 are kept from the current flags and
					// the rest come from initialParams[4].
					int keptFlags = actor.flags & 0x8300;
					actor.flags = actor.initialParams[4];
					actor.flags = keptFlags | actor.flags;
					actor.flags2 = actor.initialParams[5];
				}
				if ((saveFlags & 4) != 0) {
					// Bounds are stored shifted right by 8 and scaled back here, so a stored 5
					// becomes 1280.
					actor.boundLeft = readShortAt(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
					actor.boundTop = readShortAt(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
					actor.boundRight = readShortAt(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
					actor.boundBottom = readShortAt(saveBuffer, saveOffset) << 8;
					saveOffset += 2;
				} else {
					actor.resetBounds();
				}
				// An actor with no vars array reads nothing even when bit 8 is set.
				if ((saveFlags & 8) != 0 && actor.vars != null) {
					for (int i = 0; i < actor.vars.length; i++) {
						actor.vars[i] = readInt(saveBuffer, saveOffset);
						saveOffset += 4;
					}
				}
				if ((saveFlags & 0x40) != 0) {
					short animId = readShortAt(saveBuffer, saveOffset);
					saveOffset += 2;
					short frame = readShortAt(saveBuffer, saveOffset);
					saveOffset += 2;
					int state = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					// The state word splits into its top and bottom 16 bits. For 0x00030005 that
					// gives 0x30000 and 5. The value -86065491 is the same one written to
					// animState when no state is restored.
					int stateHigh = ~0xFFFF & state;
					int stateLow = 0xFFFF & state;
					if (state != -86065491) {
						actor.animState = state;
						actor.clearFlag(4194304);
						actor.setAnimationAt(animId, stateHigh, stateLow);
						actor.anim.setFrame(frame);
					} else {
						actor.animState = state;
						actor.setFlag(4194304);
						actor.setAnimation(animId);
						actor.anim.setFrame(frame);
					}
				} else {
					if (actor.anim != null)
						actor.setAnimation(actor.initialParams[3]);
					actor.animState = -86065491;
				}
				if ((saveFlags & 0x100) != 0) {
					short animId = readShortAt(saveBuffer, saveOffset);
					saveOffset += 2;
					actor.setFlag(4194304);
					actor.setAnimation(animId);
				} else if (actor.anim != null && (saveFlags & 0x40) == 0) {
					actor.setAnimation(actor.initialParams[3]);
				}
				// Whatever was read above, animState is left at that marker value, and movement is
				// zeroed before any saved movement is applied.
				actor.animState = -86065491;
				actor.moveTime = 0;
				actor.moveTick = 0;
				actor.moveFrame = 0;
				actor.moveSpeedX = 0;
				actor.moveSpeedY = 0;
				if ((saveFlags & 0x20) != 0) {
					// All twelve movement bytes are consumed even when flag 4096 keeps them from
					// being applied, which keeps saveOffset aligned for the next field.
					int moveTarget = readShortAt(saveBuffer, saveOffset) << 16;
					saveOffset += 2;
					short moveParam = readShortAt(saveBuffer, saveOffset);
					saveOffset += 2;
					int speedX = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					int speedY = readInt(saveBuffer, saveOffset);
					saveOffset += 4;
					if (!actor.hasFlag(4096)) {
						actor.startMove(moveTarget, moveParam);
						actor.moveSpeedX = speedX;
						actor.moveSpeedY = speedY;
					}
				}
				// Through short-circuit evaluation, the byte is read and saveOffset advanced only
				// when bit 0x80 is set.
				if ((saveFlags & 0x80) != 0 && saveBuffer[saveOffset++] != 0) {
					actor.setFlag(4096);
				}
				// Each restored actor gets event -2, or -3 when flag 4096 is set.
				if (!actor.hasFlag(4096))
					actor.sendEvent(-2, 0, 0);
				else
					actor.sendEvent(-3, 0, 0);
			}
			actor = actor.next;
		}
		musicOn = wasMusicOn;
		// Runs after every record is read and musicOn is back, before the camera is centred on
		// cameraTarget.
		loadDataBuffer();
		Actor.update(3);
		Actor.centerCamera(Actor.cameraTarget.posX, Actor.cameraTarget.posY, 39, 3);
		Actor.player.sendEvent(-2, -1, -1);
		// On these levels Actor.extraActor must already exist, because the save path does not
		// spawn it.
		if (levelFlags[levelIndex2] == 2) {
			Actor.extraActor.sendEvent(-2, -1, -1);
		}
		setNextState(27);
	}

	
	/**
	 * Sets flagBits[index] to 1 only when Audio reports the index not loaded, and leaves loaded
	 * entries as they are.
	 */
	private static void setFlagIfAbsent(int index, int value) {
	    boolean exists = Audio.isLoaded(index);

	    if (!exists) {
	        flagBits[index] = 1;
	    }
	}
	
	
	private static void releaseEntries(int id, boolean reset) {
	    // Does nothing while actorCursor is above zero. Otherwise every one of the 20 effect rows
	    // whose column 8 equals id is cleared.
	    if (actorCursor <= 0) {
	        for (int i = 0; i < 20; i++) {
	            if (activeEffects[i][8] == id) {
	                // For rows of kind 2 with reset, pendingIndex takes the position of the row's
	                // column 0 value, and any result of zero or below becomes -1.
	                if (activeEffects[i][1] == 2 && reset) {
	                    pendingIndex = indexOf(activeEffects[i][0]);
	                    if (pendingIndex <= 0)
	                        pendingIndex = -1;
	                }

	                activeEffects[i][0] = -1;
	                activeEffects[i][8] = -1;
	            }
	        }
	    }
	}
	
	
	private static boolean loadTextRange(int index, int start, int end) {

	    if (start == -1)
	        return false;

	    // compute line count (at least one line)
	    lineCount2 = (end >= start ? end : start) - start + 1;

	    for (int i = 0; i < lineCount2; i++) {

	        String text = getLabelText(start + i);

	        // first two chars are numeric flags
	        lineKeyA[i] = text.charAt(0) - '0';
	        lineKeyB[i] = text.charAt(1) - '0';

	        // remaining string
	        lines[i] = text.substring(2, text.length()).trim();
	    }

	    currentCount = 0;

	    for (int i = 0; i < 2; i++) {
	        lineFlagB[i] = 0;
	        lineFlagA[i] = 0;
	    }

	    return true;
	}

	
	/**
	 * Fills three regions of cellImages, at offsets 0, activeCount and 4 * activeCount, for each
	 * of the first min(visibleCount, activeCount) cells. Their source commands sit at the odd
	 * indices 1, 3, 5 and so on of frameData[levelId], and building stops at the first missing
	 * one.
	 */
	private static void initLevel(int levelId, int count) {

		actionTimer = -1;
		animTick = 0;
		gridLayout = true;

		animOffset = levelId;
		visibleCount = count;

		if (menuItems == null) {
			menuItems = new Audio[2];
			menuItems[0] = new Audio(spriteSheets[1], 0, 0);
			menuItems[1] = new Audio(spriteSheets[1], 0, 0);
		}

		int limit = visibleCount > activeCount ? activeCount : visibleCount;

		int totalEntries = 4 * cellFlags.length;

		cellHits = new int[limit][];
		cellSprites = new Audio[totalEntries];
		cellImages = new short[totalEntries + totalEntries][];

		for (int i = 0; i < limit; i++) {

			int base = levelId;

			
			int idxA = i + 0;
			int idxB = i + activeCount;
			int idxC = i + 4 * activeCount;

			int idx = (i << 1) + 1;

			if (idx >= frameData[base].length || frameData[base][idx] == null)
				break;

			
			short origA = frameData[base][idx][6];
			short origB = frameData[base][idx][7];
			short origC = frameData[base][idx][9];
			short origD = frameData[base][idx][10];

			short w = frameData[base][idx][2];
			short h = frameData[base][idx][3];

		
			cellImages[idxA] = buildFrameBuffer(base, idxA, w, h, frameData[base][idx]);

			cellHits[i] = frameBounds(cellImages[idxA]);

		
			cellImages[idxC] = frameData[base][idx + 1];

			
			// The second variant is built with elements 6 and 9 temporarily set to the values of 7
			// and 10. They are then put back, so frameData ends up unchanged.
			frameData[base][idx][6] = origB;
			frameData[base][idx][9] = origD;

			cellImages[idxB] = buildFrameBuffer(base, idxB, w, h, frameData[base][idx]);

			// restore
			frameData[base][idx][6] = origA;
			frameData[base][idx][9] = origC;

			// The selected cell also picks the two menu animations selectedIndex*3+2 and
			// selectedIndex*3+1.
			if (i == selectedIndex) {
				menuItems[0].setAnimation(selectedIndex * 3 + 2, 1);
				menuItems[1].setAnimation(selectedIndex * 3 + 1, 1);
			}
		}

		
		// Cells from visibleCount up to activeCount reuse the entry before them. With visibleCount
		// 3 and activeCount 5, cells 3 and 4 both share cell 2's images.
		for (int i = visibleCount; i < activeCount; i++) {

			int idxA = i + 0;
			int idxB = i + activeCount;
			int idxC = i + 4 * activeCount;

			cellImages[idxA] = cellImages[idxA - 1];
			cellImages[idxC] = cellImages[idxC - 1];
			cellImages[idxB] = cellImages[idxB - 1];
		}
	}
	
	
	/**
	 * Wraps the name to the screen width less 20 pixels. Measuring it sets Sprite.textHeight,
	 * which is stored as offsetY, and a redraw is requested.
	 */
	private static void showLevelName(String name) {

		gameMode = 0;
		keyCode = -1;

		levelName = name;

		labelText = sprites[80].wrapText(levelName, GameEventSink.SCREEN_WIDTH - 20);
		sprites[80].measureText(labelText, null); 

		offsetY = Sprite.textHeight;

		needsRedraw = true;
	}

	
	/**
	 * layerB is a fade level from 0 to 300, and currentTab gives its direction: rising when
	 * positive, falling when negative, idle at zero. The method returns true only on the frame a
	 * fade ends. With layerB 290 and frameDelta 16 the level clamps to 300.
	 */
	private static boolean updateFade(boolean clear) {

	    // A pending gameState while idle starts a fade-out.
	    if (gameState != 0 && currentTab == 0) {
	        currentTab = -1;
	    }

	    if (currentTab > 0) {

	        layerB += frameDelta;
	        needsRedraw = true;

	        if (layerB > 300) {
	            layerB = 300;
	            currentTab = 0;
	            return true;
	        }

	    } else if (currentTab < 0) {

	        layerB -= frameDelta;
	        needsRedraw = true;

	        if (layerB <= 0) {

	            layerB = 0;
	            currentTab = 0;

	            // --- handle transitions ---
	            if (gameState == 4) {

	                setNextState(nextState);

	            } else if (gameState == 1) {

	                setNextState(4);

	            } else if (gameState == 2) {

	                paused = true;
	                currentTab = 1;

	            } else if (gameState == 3) {

	                paused = false;
	                currentTab = 1;
	            }

	            gameState = 0;
	            return true;
	        }
	    } 

	    return false;
	}
	
	
	/**
	 * All six offset pairs are zeroed first, so modes other than 6 and 20 leave zero offsets and
	 * scrollMode unchanged. amount must not exceed 6.
	 */
	private static void configureCells(int mode, int amount) {

		inputAccepted = false;

		for (int i = 0; i < 6; i++) {
			cellOffsets[i][0] = 0;
			cellOffsets[i][1] = 0;
		}

		switch (mode) {

		case 6:

			scrollMode = 3;

			for (int i = 0; i < amount; i++) {
				// X offsets grow by 100 per cell: cell 0 gets 700 and cell 1 gets 800.
				int value = (14 + (i << 1)) * 50;
				cellOffsets[i][0] = value;
			}
			break;

		case 20:

			scrollMode = 2;

			for (int i = 0; i < amount; i++) {
				// Y offsets are negative and shrink toward the last cell. With amount 3, cell 0
				// gets -700 and cell 2 gets -500.
				int value = -1 * ((8 + ((amount - i) << 1))) * 50;
				cellOffsets[i][1] = value;
			}
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * The entry byte stores bit modeId together with enableMask. In mode 0 the update is skipped
	 * when a sprite exists, value has no bits outside buildSlotMask, and enableMask adds no bits
	 * beyond the entry's bits above 2. In mode 1 an entry with bit 0 is cleared, and nothing is
	 * written when the sprite is missing.
	 */
	private static void setCellFlags(int targetIndex, int value, int modeId, int enableMask) {

		if (modeId == 0) {

			int flagA = value & ~buildSlotMask(targetIndex);
			boolean a = flagA != 0;

			int flagB = ~(entryFlags[targetIndex] & ~7) & enableMask;
			boolean b = flagB != 0;

			if (sprites[targetIndex] != null && !a && !b)
				return;

		} else if (modeId == 1) {

			if ((entryFlags[targetIndex] & 1) != 0)
				entryFlags[targetIndex] = 0;

			if (sprites[targetIndex] == null)
				return;
		}

		entryFlags[targetIndex] = (byte) ((1 << modeId) | enableMask);
		resourceFlags[targetIndex] = (short) value;
	}
	
	
	private static void prepareResource(String path) {
	    if (dataStream == null || path == null ||
	        path.compareTo(dataPath) != 0) {

	        // Mode 1 makes openStream load the path as a class resource.
	        loadMode = 1;

	        openDataStream(path, 0, null, 0);
	    }
	}
	
	
	/**
	 * Returns true only when musicOn is set, channel 1 is playing, and its sound is the id of
	 * SOUND_INFO entry 54 (index 162). Any exception gives false.
	 */
	public static boolean checkMusic(int arg1){
	    try {

	        if (musicOn) {

	            boolean hasAudio = Audio.isPlaying(1);

	            if (hasAudio) {

	                int value = Audio.getCurrentSound(1);

	                int keyIndex = 54 * 3;

	                if (value == Input.SOUND_INFO[keyIndex]) {
	                    return true;
	                }
	            }
	        }

	    } catch (Exception ignored) {
	    }

	    return false;
	}
	
	/**
	 * Replaces each command in frameData[layerIndex] with a new array holding the first 5 +
	 * mapItemType(type) values of its spriteDataCopy source. Each source must be at least that
	 * long.
	 */
	private static void copySpriteData(int layerIndex) {

	    int i = spriteDataCopy[layerIndex].length - 1;

	    while (i >= 0) {

	        int type = spriteDataCopy[layerIndex][i][0];
	        int size = 5 + mapItemType(type);

	        frameData[layerIndex][i] = new short[size];

	        int j = size - 1;

	        while (j >= 0) {
	            frameData[layerIndex][i][j] =
	                spriteDataCopy[layerIndex][i][j];
	            j--;
	        }

	        i--;
	    }
	}
	
	private static void startAudio(int id, int arg2) {
	    try {
	        // Does nothing unless autoSave is set. choiceFlag is true only when arg2 is 0, and
	        // counters[0] restarts at zero.
	        if (autoSave) {

	            choiceFlag = (arg2 == 0);

	            Audio.play(0, id, arg2, 100, 0);

	            counters[0] = 0;
	        }

	    } catch (Exception e) {
	        // If playing fails, it loads the sound from a fixed resource path and calls
	        // resetLevel. A second failure is ignored.
	        try {
	            // fallback resource load
	            Audio.loadSound("/4", id, true);

	            resetLevel();

	        } catch (Exception ignored) {
	        }
	    }
	}

	
	
	static final void ensureResource(String arg) {
		prepareResource(arg);
	}
	
	private static InputStream openStream(String path) {
	    InputStream stream = null;

	    // Mode 3 reads cachedBytes from readOffset to the end, and mode 1 loads a class resource.
	    // Any other mode returns null.
	    if (loadMode == 3) {

	        stream = new ByteArrayInputStream(
	            cachedBytes,
	            readOffset,
	            cachedBytes.length - readOffset
	        );

	    } else if (loadMode == 1) {

	        stream = loadResource("".getClass(), path);
	    }

	    return stream;
	}
	
	
	public static void setNextState(int state) {

		// Once nextState2 is 32, further requests are ignored. Otherwise the newest request
		// replaces any earlier one, and statePending marks it for pickup.
		if (nextState2 != 32) {
			nextState2 = state;
			statePending = true;
		}
	}
	
	
	
	private static void setPointerState(int index, int value) {

	    pointerState[index] = value;

	    // Slot 0 is also mirrored into pendingKeyA.
	    if (index == 0) {
	        pendingKeyA = value;
	    }
	}
	
	
	    /**
	     * Copies commands dstIndex .. dstIndex+count-1 of frameData[srcIndex] and draws each copy
	     * with delta added to element 6 (40 with delta 10 becomes 50). The stored commands stay
	     * unchanged.
	     */
	    private static void copyFrames(int count, int srcIndex, int dstIndex, int delta) {
	        for (int i = 0; i < count; i++) {

	            int sourceCmd = i + dstIndex;

	            int len = frameData[srcIndex][sourceCmd].length;
	            short[] cloned = new short[len];

	            for (int j = 0; j < len; j++) {
	                cloned[j] = frameData[srcIndex][sourceCmd][j];
	            }

	            // extra offset inline
	            if (delta != 0) {
	                cloned[6] += delta;
	            }

	            drawFrameObject(cloned, 0, 0);
	        }
	    }
	    
	    
	/**
	 * Element 0 is the command type, and null or unknown entries are skipped. Types 201 and 202
	 * take position from elements 2 and 3 and size from elements 5 and 6.
	 */
	private static void drawFrameCommands(int layer) {
	    int len = frameData[layer].length;

	    for (int i = 0; i < len; i++) {
	        if (frameData[layer][i] == null) continue;

	        short[] cmd = frameData[layer][i];
	        int type = cmd[0];

	        switch (type) {
	        case 201: {
	            int px = cmd[2];
	            int py = cmd[3];
	            int pw = cmd[5];
	            int ph = cmd[6];

	            // Opaque colour from the red, green and blue bytes in elements 7 to 9.
	            int color = ((cmd[7] & 0xFF) << 16 |
	                         (cmd[8] & 0xFF) << 8 |
	                         (cmd[9] & 0xFF)) ;

	            graphics.setColor(color);
	            fillClipRect(graphics, px, py, pw, ph);
	            break;
	        }

	        case 202: {
	            int px = cmd[2];
	            int py = cmd[3];
	            int pw = cmd[5];
	            int ph = cmd[6];

	            int r = cmd[8] & 0xFF;
	            int g = cmd[9] & 0xFF;
	            int b = cmd[10] & 0xFF;
	            int a = cmd[7] & 0xFF;

	            // Alpha comes from element 7. With alpha 0x80 and red 0xFF the colour is
	            // 0x80FF0000. Alpha 0 draws nothing, 0xFF draws directly, and any other alpha
	            // tiles a buffer filled with that colour through drawClipped.
	            int color = (r << 16) | (a << 24) | (g << 8) | b;

	            if (a == 0)
	                break;
	            if (a == 0xFF) {
	                graphics.setColor(color);
	                drawRectColored(graphics, px, py, pw, ph);
	            } else {
	                initBuffer(color);
	                drawClipped(graphics, px, py, pw, ph);
	            }
	            break;
	        }

	        case 205:
	            drawSprite(cmd, 0, 0);
	            break;

	        case 206:
	            drawTiles();
	            break;

	        case 208:
	            drawTiles();
	            break;

	        default:
	            break;
	        }
	    }
	}
	
}
