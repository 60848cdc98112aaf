/*
 * Static state and screen logic for a menu-driven game: handlers take a step code (0 sets a screen
 * up, 1 reacts to input, 2 draws, 3 stores or resets the cursor), and onEvent uses codes 0 to 5 in
 * a similar way. The handlers talk through shared static fields: flagA2 and keyCode carry the
 * result of a confirmation prompt back into step 1, gameState, nextState, phase and delay drive
 * the slide before startTransition, and needsRedraw or dirty gate step 2. The rest loads saved
 * records and packed resource blocks, plays sounds, builds HUD text from score counters, looks up
 * map tiles and angles, and unloads layers.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.io.InputStream;
import java.util.Random;

public final class GameScreen extends BaseCanvas implements GameEventSink, Renderable, Display2, Input, Paintable, Tickable, Runnable, GameData {
	public static int nextState;
	public static int selectedIndex;
	public static int mode;
	public static int activeId;
	public static int currentScreen;
	public static int frameCounter;
	public static boolean paused;
	static int requestedAction;
	public static boolean musicOn;
	public static int[] activeList;
	public static int currentTrigger;
	public static int layersInUse;
	public static int levelOffset;
	public static boolean needsRedraw;
	static int transitionId;
	private static short[] entryIds;
	private static boolean flagA2;
	private static int activeCount;
	private static int gameState;
	private static int gameMode;
	private static int keyCode;
	private static int offsetY;
	private static int phase;
	private static int delay;
	private static byte[] resourceBuf;
	private static byte[] itemStates;
	private static short[] layerStates;
	private static String labelText;
	private static boolean autoSave;
	private static byte[][] buffers;
	private static byte[][][] layerData;
	private static int currentCount;
	private static int lineCount;
	private static int[] cellData;
	private static int frameCounter2;
	private static boolean dirty;
	private static int positionUpdated;
	private static int mapWidth2;
	private static int mapHeight2;
	private static int[][] layerOffsets;
	private static int pendingCount;
	private static int auxState;
	private static boolean hidden;
	private static boolean audioDefaulted;
	public static GameSprite[] sprites;
	private static String wrappedText;
	private static int currentTab;
	private static int layerB;
	private static boolean hasBonus;
	private static Resource player;
	static Random random;
	private static int[] curveTable;
	private static InputStream inputStream;
	public static GameGraphics graphics = null;
	/**
	 * Number of table steps in computeCurveValue; the table holds curveSize + 1 entries so an
	 * index equal to curveSize is valid.
	 */
	private static int curveSize = 256;
	static final int colorHigh;
	static final int colorMid;
	static final int colorLow;
	static final int colorLowest;
	private static int inputDelay;
	private static int[] levelTableA;
	public static final int[] defaultMenu;
	private static int[] baseList;
	private static int[] levelIds;
	private static int[] stageIds;
	private static int[] menuList;
	private static int[] cursorIndex;
	private static int[] cellFlags;
	public static int[] cornerInsets;
	public static int bonusCount;
	public static int activeChannel;
	public static boolean dataChanged;
	public static int animFrame;
	public static int bonusA;
	public static int livesLeft;
	public static int bonusC;
	public static int bonusD;
	static short[][][] frameData;
	static GameSprite[] spriteSheets;
	static int[][] cellHits;
	/**
	 * Index of the HUD line that drawHudLines skips; the menu handlers set it to the chosen entry
	 * before the slide.
	 */
	private static int bonusTimer;
	private static int[] counters;
	private static int pendingKey;
	private static boolean flagD;
	private static int cursor;
	private static boolean choiceFlag;
	static boolean ready;
	private static boolean flagE;
	private static boolean canContinue;
	static boolean altMessage;
	static int selection;
	static int cellY;
	static boolean canAssign;
	static int cursorW;
	static int cursorX;
	static int cursorIndexAlt;
	private static int displayedBonus;
	private static int displayedProgress;
	private static byte messageCode;
	private static int barProgress;
	private static boolean flagB2;
	private static String[] lines;
	private static int[] lineKeyA;
	private static int[] lineKeyB;
	private static int[] lineFlagA;
	private static int[] lineFlagB;
	private static boolean keepLayerData;
	private static int[] pendingIds;
	/**
	 * Compared with frameCounter2 in the menu handlers, where a match acts like the back key.
	 */
	private static int exitIndex = -7;

	// Tiles outside the map read as 20.
	public static int tileAt(int x, int y) {
		// The map is stored row by row, so with mapWidth2 10 the tile (3, 2) is resourceBuf[23].
		return (x >= 0 && y >= 0 && x < mapWidth2 && y < mapHeight2) ? (int) resourceBuf[(mapWidth2 * y) + x] : 20;
	}

	private void updateScreen2(int option) {
		// Setup step: loads five items from menuList, resets the tabs and opens screen 20.
		if (option == 0) {
			setItems(5, menuList, 5);
			setCursor(2, 0, false);
			currentTab = 1;
			layerB = 0;
			needsRedraw = true;
			openScreen(20, 2);
		}
		if (option == 3) {
			cursorIndex[3] = selectedIndex;
		}
		if (option == 1) {
			// flagA2 marks a finished confirmation prompt; keyCode 130 and 131 match the prompt
			// ids that startLevel receives in the input branch below.
			if (flagA2) {
				flagA2 = false;
				layerB = 0;
				currentTab = 1;
				if (keyCode == 130 && mode == 1) {
					cellHits = null;
					applyChoice(true);
					return;
				} else if (keyCode == 131 && mode == 1) {
					// Prompt 131 clears every actor flag and sets livesLeft to 0 after
					// applyChoice(false).
					for (int i = 0; i < Actor.flags.length; i++)
						Actor.flags[i] = 0;
					applyChoice(false);
					livesLeft = 0;
					return;
				} else {
					selectedIndex = 0;
					openScreen(20, 2);
				}
			} else {
				drawCells();
				int key = findPressedKey();
				// Keys 18, 5 and 11 confirm; the low 28 bits of the chosen cell's flags decide
				// which prompt opens, and other values do nothing.
				if (key == 18 || key == 5 || key == 11) {
					handleKey(24);
					if ((cellFlags[selectedIndex] & 0xfffffff) == 128) {
						gameState = 2;
						startLevel(130, 0, true);
					} else if ((cellFlags[selectedIndex] & 0xfffffff) == 129) {
						gameState = 2;
						startLevel(131, 0, true);
					}
				} else if (key == 19 || frameCounter2 == exitIndex) {
					handleKey(45);
					gameState = 4;
					nextState = 20;
					frameCounter2 = 0;
				}
			}
			refresh(true);
			needsRedraw = true;
		}

		if (option == 2 && (needsRedraw || dirty)) {
			Actor.drawBackground(0);
			drawMessageBox(132);
			needsRedraw = false;
		}
	}
	public static void notifyAudio(int op) {
		try {
			// Ops 1 and 2 stop audio only while music is on; op 0 stops it only when autoSave is
			// set, and also clears pendingKey. Audio errors are ignored.
			if (musicOn && (op == 1 || op == 2) || autoSave && op == 0) {
				if (op == 0)
					pendingKey = -1;
				Audio.stop(op);
			}
		} catch (Exception e) {}
	}

	public static void restoreSave(Actor obj) {
		storeEntry(obj.id, obj.attributes[7], obj.attributes[6]);
	}

	public static void handleKey(int id) {
		// eventSounds holds three values per id: a value that must be non-negative for the sound
		// to play, a channel and a priority, so id 24 reads entries 72, 73 and 74. Screen 4 plays
		// no sounds.
		if (Input.eventSounds[id * 3] >= 0 && currentScreen != 4) {
			int slot = Input.eventSounds[id * 3 + 1];
			try {
				// Channel 1 moves to channel 2 when flagD is set or channel 1 is already busy.
				if (slot == 1) {
					if (flagD || Audio.isPlaying(slot))
						slot = 2;
				}
				// A busy channel is interrupted only when this sound's priority value is below
				// that channel's counter.
				if (!Audio.isPlaying(slot) || Input.eventSounds[id * 3 + 2] < counters[slot])
					playSound(slot, id, false);
			} catch (Exception e){}
		}
	}
	private static byte[] readResource(String name) {
		return readResourceBytes(name);
	}

	static int randomInRange(int min, int max) {
		// For min < max the result lies in min to max - 1: min 2, max 5 gives |n| % 3 + 2, so 2, 3
		// or 4. Equal bounds return that bound.
		if (max != min) {
			int n = random.nextInt();
			max = (n < 0 ? -n : n) % (max - min) + min;
		}
		return max;
	}

	public static void playTrack(int id) {
		try {
			// Track ids from 46 upward are ignored; counters[1] is reset so handleKey compares
			// later sounds on channel 1 against 0.
			if (id < 46 && musicOn) {
				Audio.play(1, id, 1, 100, 2);
				counters[1] = 0;
			}
		} catch (Exception e) {}
	}

	private static byte[] readResourceBytes(String name) {
		byte[] result = null;
		try {
			openResource(name);
			// Only record 1 is read; an empty record store gives null, as does a
			// ResourceException, and closeMenu runs in both cases.
			result = player.getRecordCount() > 0 ? player.getRecord(1) : null;
		} catch (ResourceException e) {}
		closeMenu();
		return result;
	}

	// Looks up the angle of the vector (value, range) from a table built on first use.
	static int computeCurveValue(int value, int range) {
		// The table is filled on first call only, so colorHigh, colorLow and colorLowest must be
		// set before any call.
		if (curveTable == null) {
			curveTable = new int[curveSize + 1];
			for (int i = 0; i < curveSize + 1; i++) {
				curveTable[i] = curveSize > 0 ? (i > 0 ? interpolate(0, colorHigh, curveSize * i / curveSize) : (i == 0 ? 0 : interpolate(colorLow, colorLowest, curveSize * i / curveSize))) : (curveSize == 0 ? (i > 0 ? colorHigh : (i == 0 ? 0 : colorLow)) : (i > 0 ? interpolate(colorHigh, colorMid, curveSize * i / curveSize) : (i == 0 ? colorMid : interpolate(colorMid, colorLow, curveSize * i / curveSize))));
			}
		}
		int result;
		// value 0 is answered without the table, by the sign of range alone.
		if (value == 0) {
			result = (range) > 0 ? colorHigh : ((range) == 0 ? 0 : colorLow);
		} else if (value > 0) {
			if (range >= 0) {
				if (value >= range) {
					int idx = curveSize * range / value;
					result = curveTable[idx];
				} else {
					int idx = curveSize * value / range;
					result = colorHigh - curveTable[idx];
				}
			} else if (value >= -(range)) {
				int idx = (-(range)) * curveSize / value;
				result = colorLowest - curveTable[idx];
			} else {
				int idx = curveSize * value / -(range);
				result = curveTable[idx] + colorLow;
			}
		} else if (range >= 0) {
			if (-1 * value >= range) {
				int idx = curveSize * range / (-1 * value);
				result = colorMid - curveTable[idx];
			} else {
				int idx = ( -1 * value) * curveSize / range;
				result = curveTable[idx] + colorHigh;
			}
		} else if (-1 * value >= -(range)) {
			int idx = (-(range)) * curveSize / (-1 * value);
			result = curveTable[idx] + colorMid;
		} else {
			int idx = ( -1 * value) * curveSize / (-(range));
			result = colorLow - curveTable[idx];
		}
		return result;
	}

	private static void drawHudLines(int bank, int frame, int line) {
		// Draws bank lines of frame frame starting at row line; column 18 of each row picks the
		// text, with ids of 0 or more read from the text table and negative ids filled from game
		// counters below.
		for (int i = 0; i < bank; i++) {
			int idx = i + line;
			short align = -1;
			short specialId = frameData[frame][idx][18];
			String text = "";
			if (specialId > -1) {
				text = getText(specialId);
			} else {
				switch (specialId) {
					case -14:
						// Score: a = (6 - livesLeft) * 500, not below -2500, plus the bonuses,
						// minus animFrame / 1000 capped at 1000, then clamped to 1000..9999. For
						// livesLeft 4, bonusA 10, bonusD 0, bonusC 20 and animFrame 90000: 1000 +
						// 1000 + 300 - 90 = 2210.
						int a = (6 - livesLeft) * 500;
						if (a < -2500)
							a = -2500;
						int b = animFrame / 1000;
						if (b > 1000)
							b = 1000;
						int score = a + (bonusA * 100 + bonusD * 100 + bonusC * 15 - b);
						if (score < 1000) {
							score = 1000;
						} else if (score > 9999) {
							score = 9999;
						}
						text = score + "";
						if (getText(122) != null && score >= 1000)
							text = text.substring(0, 1) + getText(122) + text.substring(1, 4);
						break;
					case -13:
						// animFrame / 1000 is counted as seconds: 754000 gives minutes 12 and
						// seconds 34, shown as "12:34" with leading zeros below 10.
						int mm = (animFrame / 60 / 1000);
						int ss = (animFrame / 1000 % 60);
						text = ((mm < 10 ? "0" : "") + mm + ":") + ((ss < 10 ? "0" : "") + ss);
						break;
					case -12:
						text = bonusC + "";
						break;
					case -11:
						text = bonusA + "";
						break;
					case -10:
						text = livesLeft + "";
						break;
					case -9:
						text = bonusD + "";
						break;
					case -8:
						// Codes 0 to 100 show a numeric message and set flagB2; 105 and 110 show
						// fixed texts and clear it; any other code leaves the text empty.
						if (messageCode >= 0 && messageCode <= 100) {
							flagB2 = true;
							text = getText(149) + " " + messageCode + getText(141);
						} else if (messageCode == 105) {
							flagB2 = false;
							text = getText(150);
						} else if (messageCode == 110) {
							flagB2 = false;
							text = getText(151);
						}
						break;
					case -7:
						text = (GameData.stageInfo[selection][(cellY << 2) + 2] - barProgress) + " " + getText(139);
						break;
					case -6:
						// frameCounter % 23 / 4 runs from 0 to 5, so the alignment cycles through
						// the six-entry table as frames advance.
						int sign = Math.abs(frameCounter % 23 / 4);
						align = (short) new byte[]{0, 5, 6, 1, 5, 6}[sign];
						if (currentScreen == 24)
							text = !altMessage ? getText(145) : getText(146);
						if (currentScreen == 25)
							text = getText(147);
						break;
					case -5:
						text = getText(GameData.stageNameIds[selection][cellY]);
						break;
					case -4:
						// Shows how far the cursor's value is from the next threshold in
						// levelThresholds, scaled by displayedProgress when the segment ratio is
						// non-zero; the top segment shows text 144 instead.
						if (canAssign && cellData != null && cellData[cursorIndexAlt << 2] != 0) {
							int val = cellData[(cursorIndexAlt << 2) + 2];
							int[] segment = findSegment(val);
							if (segment[0] < GameData.levelThresholds.length - 1) {
								if (segment[2] * 100 / segment[1] != 0) {
									text = (GameData.levelThresholds[segment[0] + 1] - val) * (displayedProgress * 100 / (segment[2] * 100 / segment[1])) / 100 + getText(142) + (segment[0] + 2);
								} else {
									text = (GameData.levelThresholds[segment[0] + 1] - val) + getText(142) + (segment[0] + 2);
								}
							} else {
								text = getText(144);
								align = -1;
							}
						}
						break;
					case -3:
						text = displayedBonus + getText(141);
						break;
					case -2:
						text = getText(GameData.zoneTextIds[selection] + 1);
						break;
					case -1:
						text = getText(GameData.zoneTextIds[selection]);
						break;
				}
			}
			// The row is copied so the alignment override does not change the shared frameData.
			if (bonusTimer != i) {
				int size = frameData[frame][idx].length;
				short[] same = new short[size];
				for (int j = 0; j < size; j++) {
					same[j] = frameData[frame][idx][j];
				}
				if (align > -1)
					same[8] = align;
				// Id -1 draws the animated sprite for selection from sheet 9, centred in the row's
				// rectangle (x at 2, y at 3, width at 5, height at 6), instead of text; a sheet
				// with no frames draws nothing.
				if (specialId == -1) {
					int anim = selection + 0;
					int centerX = same[2] + same[5] / 2;
					int centerY = same[3] + same[6] / 2;
					int frameCount = spriteSheets[9].getFrameCount(anim);
					if (frameCount != 0) {
						int animIndex = frameCounter % frameCount;
						spriteSheets[9].paintFrame(graphics, anim, animIndex, centerX, centerY, 0, 0, 0);
					}
				} else {
					drawSpriteText(text, same, 0, 0, same[8]);
				}
			}
		}
	}

	private static void loadResourceBlocks(String path) {
		// Blocks load once; later calls keep the first result. The shared inputStream is swapped
		// because readByte and readBytes are called while it points at the new stream, and it is
		// put back afterwards.
		if (buffers == null) {
			InputStream backup = inputStream;
			inputStream = openStream(path);
			// Layout is a block count, then for each block a size followed by that many bytes.
			int firstByte = readByte();
			buffers = new byte[firstByte][];
			for (int i = 0; i < firstByte; i++) {
				int blockSize = readByte();
				buffers[i] = new byte[blockSize];
				readBytes(buffers[i], 0, blockSize);
			}
			try {
				inputStream.close();
			} catch (Exception e) {}
			inputStream = backup;
		}
	}

	public static boolean loadMessage(int messageId, int tagStart, int textStart, int textEnd) {
		// A textStart of -1 means there is no message, and the line buffers are left untouched.
		if (textStart == -1)
			return false;
		// The range is inclusive, so textStart 10 and textEnd 12 give three lines; a textEnd
		// before textStart gives one line.
		lineCount = (textEnd < textStart ? textStart : textEnd) - textStart + 1;
		for (int i = 0; i < lineCount; i++) {
			String str = lookupText(tagStart, textStart + i);
			// The first two characters of each line are digit markers.
			lineKeyA[i] = str.charAt(0) - '0';
			lineKeyB[i] = str.charAt(1) - '0';
			lines[i] = str.substring(2, str.length()).trim();
		}
		currentCount = 0;
		for (int i = 0; i < 2; i++) {
			lineFlagB[i] = 0;
			lineFlagA[i] = 0;
		}
		return true;
	}

	private static void replaceSlotValue(int oldSlotValue, int newSlotValue) {
		// Only the first match among the first activeCount cells is replaced.
		for (int i = 0; i < activeCount; i++) {
			if (cellFlags[i] == oldSlotValue) {
				cellFlags[i] = newSlotValue;
				break;
			}
		}
	}

	public static void saveSettings(int param) {
		byte data[] = readResourceBytes("AC3_COMMON");
		// A missing record, one shorter than 18 bytes, or one whose first byte is not 1 is rebuilt
		// by initDefaults and read again.
		if (data == null || data.length < 18 || data[0] != 1) {
			audioDefaulted = true;
			initDefaults();
			data = readResourceBytes("AC3_COMMON");
		}
		// Byte 6 holds param, byte 7 + activeChannel the channel's progress (0 unless
		// dataChanged), byte 13 the channel and byte 10 bonusCount; the first two are capped at 8.
		data[6] = (byte) param;
		if (data[6] > 8) {
			data[6] = 8;
		}
		if (!dataChanged) {
			data[activeChannel + 7] = 0;
		} else {
			data[activeChannel + 7] = (byte) cornerInsets[activeChannel];
		}
		if (data[activeChannel + 7] > 8) {
			data[activeChannel + 7] = 8;
		}
		data[13] = (byte) activeChannel;
		data[10] = (byte) bonusCount;
		saveRecord("AC3_COMMON", data);
	}

	private static void openResource(String path) {
		player = Resource.open(path, true);
	}

	private static void onEvent(int eventId) {
		if (eventId == 0) {
			gameState = 2;
			// With channel 2 and at least two lives, a wrapped text prompt is prepared and keyCode
			// is set to 19; otherwise a prompt opens through startLevel, 134 if ready and 73 if
			// not.
			if (activeChannel == 2 && livesLeft >= 2) {
				gameMode = 0;
				keyCode = 19;
				labelText = getText(19);
				wrappedText = sprites[80].wrapText(labelText, GameEventSink.textAreaWidth - 20);
				sprites[80].layoutText(wrappedText, null);
				offsetY = GameSprite.textHeight;
				needsRedraw = true;
			} else {
				if(ready){
					startLevel(134,1, false);
				} else {
					startLevel(73,1, false);
				}
			}
			currentTab = 0;
			cursor = -1;
			choiceFlag = false;
			switchState(6, false);
		}
		if (eventId == 1) {
			if (flagA2) {
				flagA2 = false;
				// Prompts 73 and 134 return to the default menu in modes 0 and 2; in mode 1 they
				// add a life, apply the choice and then fall through to the keyCode 19 check.
				if(keyCode == 73 || keyCode == 134){
					if(mode == 0 || mode == 2){
						activeList = defaultMenu;
						nextState = 6;
						goTo(4);
						return;
					}
					if (mode == 1){
						livesLeft++;
						applyChoice(true);
					}
				}
				if(keyCode == 19){
					activeList = defaultMenu;
					nextState = 6;
					goTo(4);
					return;
				}
			} else {
				refresh(true);
			}
		}
		if (eventId == 2 && (needsRedraw || dirty)) {
			Actor.drawBackground(0);
			try {
				// Screens 27 and 28 draw all actors and then an overlay across the whole canvas.
				if (activeId == 27 || activeId == 28) {
					Actor.drawAll();
					initBuffer(-805306368);
					drawOverlay(graphics, 0, 0, Display2.canvasWidth, Display2.canvasHeight);
				}
			} catch (Exception e) {}
		}
		if (eventId == 3) {
			ready = false;
			resetLayers();
			cursor = -1;
			choiceFlag = false;
		}

		if (eventId == 4) {
			hidden = false;
			// Showing the screen again while paused in gameMode 1 restores mode 1.
			if (paused && gameMode == 1) {
				mode = 1;
			}
		}
		if (eventId == 5) {
			hidden = true;
		}
	}

	private static void updateMenu2(int option) {
		if (option == 0) {
			setItems(15, levelIds, 5);
			setCursor(2, 0, true);
			currentTab = 1;
			layerB = 0;
			needsRedraw = true;
			levelOffset = 0;
			resetScroll();
			// Unless flagE is set, entries after bonusCount are removed: bonusCount 2 keeps
			// entries 0 to 2 and sets activeCount to 3.
			if (!flagE) {
				for (int i = 0; i < levelIds.length; i++) {
					if (i > bonusCount) {
						removeEntry(levelIds[i], true);
					}
				}
				activeCount = bonusCount + 1;
			}
			openScreen(22, 3);
		}
		if (option == 3) {
			cursorIndex[15] = selectedIndex;
		}
		if (option == 1) {
			if (flagA2) {
				flagA2 = false;
				layerB = 0;
				currentTab = 1;
				// Prompt 123 starts the chosen channel afresh, zeroing its progress, clearing the
				// actor flags and saving all records; prompt 127 keeps saved progress. Both go on
				// to state 27.
				if ((keyCode == 123 || keyCode == 127) && mode == 1) {
					nextState = 27;
					activeList = levelTableA;
					levelOffset = 0;
					Actor.flags = new byte[64];
					activeChannel = selectedIndex;
					paused = false;
					if (keyCode == 123) {
						cornerInsets[activeChannel] = 0;
						levelOffset = 0;
						saveAudioSettings();
						for (int i = 0; i < Actor.flags.length; i++)
							Actor.flags[i] = 0;
						saveRecordData();
						saveCommonData();
					}
					goTo(4);
					return;
				} else {
					selectedIndex = -1;
					openScreen(22, 3);
				}
			} else {
				checkKeySequences();
				drawCells();
				int key = findPressedKey();
				// gameState 4 means leaving has begun, so key presses are ignored.
				if(gameState == 4 ){
					key = -1;
				}
				if (key == 18 || key == 5 || key == 11) {
					handleKey(24);
					inputDelay = 47;
					// A channel with saved data asks first (prompt 123 or 127); one without goes
					// straight to state 27; when canContinue is false it moves to state 7.
					if(canContinue){
						if(dataChanged){
							gameState = 2;
							startLevel(levelOffset >= 0 ? 123 : 127, 0, true);
						} else {
							gameState = 1;
							nextState = 27;
							activeList = levelTableA;
							levelOffset = 0;
							Actor.flags = new byte[64];
							activeChannel = selectedIndex;
						}
					} else {
						gameState = 4;
						nextState = 7;
						activeChannel = selectedIndex;
					}

					// gameState 2 waits for a prompt in phase 3; other states run a 700 delay
					// slide in phase 2.
					if (gameState == 2) {
						phase = 3;
					} else {
						bonusTimer = selectedIndex;
						phase = 2;
						delay = 700;
					}
				} else if (key == 19 || frameCounter2 == exitIndex) {
					handleKey(45);
					goTo(6);
				}
			}
			// When the slide finishes, phase 3 hands gameState, nextState and activeList to
			// startTransition.
			if (advanceSlide(transitionId)) {
				needsRedraw = true;
				if (phase == 3)
					startTransition(gameState, nextState, activeList);
			}
			needsRedraw = true;
		}
		if (option == 2) {
			if (needsRedraw || dirty) {
				setupFrame(1);
				drawTextSimple(getText(29), 1, 1, 0, 0);
				drawMenuItems();
				if (!paused) {
					drawSoftKeys();
				}
				needsRedraw = false;
			}
		}
	}

	private static void updateList(int option) {
		if (option == 0) {
			setItems(1, stageIds, 5);
			setCursor(2, 0, true);
			currentTab = 1;
			layerB = 0;
			needsRedraw = true;
			levelOffset = 0;
			resetScroll();
			// Stages after the channel's saved progress are removed unless flagE is set.
			if (!flagE) {
				for (int i = 0; i < stageIds.length; i++) {
					if (i > cornerInsets[activeChannel]) {
						removeEntry(stageIds[i], true);
					}
				}
			}
			openScreen(6, 4);
		}
		if (option == 3) {
			cursorIndex[1] = 0;
		}
		if (option == 1) {
			if (flagA2) {
				flagA2 = false;
				layerB = 0;
				currentTab = 1;
				if (keyCode == 18 && mode == 1) {
					requestedAction = -1;
					return;
				}
			} else {
				checkKeySequences();
				drawCells();
				int key = findPressedKey();
				if(gameState == 4){
					key = -1;
				}
				if (key == 5 || key == 11) {
					handleKey(24);
					inputDelay = 47;

					gameState = 1;
					nextState = 27;
					activeList = levelTableA;
					// Stage cells are numbered from 40, so a cell flag of 43 gives levelOffset 3.
					levelOffset = cellFlags[selectedIndex] - 40;
					Actor.flags = new byte[64];

					// gameState was set to 1 just above, so the phase 2 slide is the branch taken
					// here.
					if (gameState == 2) {
						phase = 3;
					} else {
						bonusTimer = selectedIndex;
						phase = 2;
						delay = 700;
					}
				} else if (key == 19 || frameCounter2 == exitIndex) {
					handleKey(45);
					goTo(8);
				}
			}
			if (advanceSlide(transitionId)) {
				needsRedraw = true;
				if (phase == 3)
					startTransition(gameState, nextState, activeList);
			}
			needsRedraw = true;
		}
		if (option == 2) {
			if (hasBonus) {
				needsRedraw = true;
				hasBonus = false;
			}
			if (needsRedraw || dirty) {
				setupFrame(1);
				drawTextSimple(getText(39), 1, 1, 0, 0);
				drawMenuItems();
				if (!paused) {
					drawSoftKeys();
				}
				needsRedraw = false;
			}
		}
	}

	public static boolean hasItem(int id) {
		// Any positive state counts as owned; isItemActive needs exactly 1.
		return itemStates[id] > 0;
	}

	public static boolean isItemActive(int id) {
		return itemStates[id] == 1;
	}

	public static int findEntry(int id) {
		// Linear scan; the first matching index is returned, and -1 when none match.
		for (int i = 0; i < entryIds.length; i++) {
			if (entryIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public static void unloadLayer(int layer) {
		// -2 marks the layer as unloading; layersInUse drops to 0 only when no layer has a state
		// of 0 or more.
		layerStates[layer] = -2;
		boolean allFree = true;
		for (int i = 0; i < layerStates.length; i++) {
			if (layerStates[i] >= 0) {
				allFree = false;
			}
		}
		if (allFree) {
			layersInUse = 0;
		}
		setEntryState(layer, true);
		// The loop ends only when unloadPending lowers pendingCount, and it unloads the most
		// recent id first.
		while (pendingCount > 0) {
			unloadPending(pendingIds[pendingCount - 1]);
		}
		pendingCount = 0;
		// Unless keepLayerData is set, each block's start offset is read again from its last two
		// bytes, so every block needs at least two: bytes 0x34 then 0x12 give 0x1234, which is
		// 4660.
		if (!keepLayerData) {
			layerStates[layer] = -1;
			byte[][] blocks = layerData[layer];
			for (int i = 0; i < blocks.length; i++) {
				byte[] block = blocks[i];
				int[] offsets = layerOffsets[layer];
				// The last two bytes of each block hold a little-endian 16-bit value.
				int low = block[block.length - 2] & 0xff;
				offsets[i] = ((block[block.length - 1] & 0xff) << 8) + low;
			}
		}
		setCursor(-1, -2, false);
		currentTrigger = -1;
		Actor.setMode(1);
		// Screen 34 also moves the audio position to the actor's coordinates and sets
		// positionUpdated.
		if (currentScreen == 34) {
			positionUpdated = 1;
			Audio.setPosition(0, Actor.posX, Actor.posY);
		}
	}
}
