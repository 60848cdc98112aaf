/*
 * Runs the game's screens and in-game HUD from one class whose static fields hold the shared menu,
 * dialog, banner, save and timing state. Each screen handler takes a phase number: 0 sets up, 1
 * updates, 2 paints, and 4 or 5 resume or pause. On the gameplay screen, phase 1 calls tickWorld
 * and then advances the typed dialog, and phase 2 calls paintGame. paintGame draws the actors,
 * HUD, banner, letterbox bars and touch buttons in that order, so later layers cover earlier ones.
 * Progress, scores and guild data are byte arrays kept in named records through loadRecord and
 * saveRecord.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

/**
 * Shared canvas for the whole game; nearly all of its state is static, so each screen handler
 * reads and changes the same fields.
 */
public final class GameState extends BaseCanvas
		implements GameEventSink, Input, Drawable, Display2, Paintable, Tickable, Runnable, GameData {

	public static int menuId;
	public static int bannerX;
	public static int selectedItem;
	public static int soundChoice;
	public static int previousState;
	public static int stageType;
	public static int frameCounter;
	public static boolean soundAsked;
	public static boolean soundOn;
	public static boolean helpShown;
	/**
	 * Alpha of the black fade drawn over the game, raised by 85 each painted frame once the fade
	 * starts.
	 */
	static int fadeAlpha;
	public static int[] menuItems;
	/**
	 * Height the letterbox bars move toward; any value above zero also hides the HUD in paintGame.
	 */
	public static int letterboxTarget;
	public static int sceneIndex;
	public static boolean shakeDisabled;
	public static boolean busyFlag;
	/**
	 * Time added per tick; it is subtracted from the banner and message timers and added to
	 * elapsedTime.
	 */
	static int frameDelta;
	private static byte[] spriteFlags;
	private static byte[] unlockFlags;
	private static boolean settingsChanged;
	public static byte[] actorData;
	private static int menuPage;
	private static int soundAnswer;
	private static int settingIndex;
	private static short[] textWidths;
	private static boolean resumeOnInterrupt;
	/**
	 * Index into lines of the dialog line now being typed; the dialog closes once it reaches
	 * lineCount.
	 */
	private static int currentCount;
	private static int lineCount;
	private static TouchControls touchControls;
	private static int keyCode;
	private static Audio menuLayer;
	private static boolean touchPause;
	private static AppProperties localeStrings;
	/**
	 * Credits stage: 0 scrolls the image, 1 scrolls text 156, and 2 scrolls the version text.
	 */
	private static int exitRequested2;
	private static int pendingFlag;
	private static boolean worldPaused;
	/**
	 * Current letterbox bar height, stepped toward letterboxTarget by at most 20 per frame.
	 */
	private static int letterboxHeight;
	private static int eventIndex;
	private static boolean isPaused;
	private static boolean forceSound;
	public static Sprite[] sprites;
	private static String labelText;
	private static int menuCursor;
	private static int menuScroll;
	private static int tick;
	private static int[] sqrtTable;
	public static Graphics graphics = null;
	static int screenWidth = 480;
	static int screenHeight = 320;
	private static int[] mainMenuItems;
	private static int[] eventTable;
	private static int[] sceneTypes;
	static int scrollY;
	private static int actorState;
	public static int[] objectiveCounts;
	public static int chapter;
	public static int playMode;
	public static boolean gameStarted;
	private static byte[] scoreData;
	public static int elapsedTime;
	public static int killCount;
	public static int deaths;
	public static int comboCount;
	public static int coinCount;
	public static boolean loadSavedGame;
	public static byte[] guildData;
	static short[][][] frameData;
	static Sprite[] spriteSheets;
	private static Audio[] cellSprites;
	private static int resumeLevel;
	private static boolean resumeFlag;
	static boolean altIcon;
	static int iconOffset;
	static int delayTicks;
	static int displayFlags;
	public static boolean hintOneShown;
	public static boolean hintTwoShown;
	public static boolean hintThreeShown;
	static int offsetX;
	static int offsetY;
	private static boolean musicStarted;
	public static boolean levelDone;
	private static boolean dialogPinned;
	public static boolean dialogOpen;
	private static int textDelay;
	private static String[] lines;
	private static int[] lineKeyB;
	/**
	 * Only element 0 is used: the first wrapped line of the page now shown.
	 */
	private static int[] lineFlagA;
	/**
	 * Only element 0 is used: the typed position, raised by 3 per tick until it reaches the page's
	 * end value.
	 */
	private static int[] lineFlagB;
	private static boolean holdTimerOnInput;
	private static int pendingEvent;
	private static Actor[] activeSprites;
	private static int keyBack;
	/**
	 * Compared with keyCode in gameplayScreen as one more pause trigger, alongside keyBack.
	 */
	private static int exitIndex = -7;
	private static Actor currentObject;
	private static int healthBarX;
	private static int scoreX;
	private static int scoreY;
	public static boolean hideHudOnce;
	/**
	 * Countdown for the sliding banner: above 3300 it slides in, from 3300 down to 300 it holds,
	 * and below 300 it slides out.
	 */
	public static int bannerTimer;
	public static String bannerText;
	public static boolean pendingDialog;
	public static String dialogText;
	public static int messageTimer;
	/**
	 * Advances 7 per frame while the message shows; setting it to -86065491 marks that no message
	 * is running.
	 */
	public static int messageX;

	/**
	 * Paints one gameplay frame in layers: actors, fade, one-off object, HUD, timer gauge, dialog,
	 * banner, pending dialog, letterbox, touch pad, blinking message and pinned dialog.
	 */
	private void paintGame() {
		int width = GameState.screenWidth;
		int height = GameState.screenHeight;
		setClip(GameState.graphics, 0, 0, width, height);
		Actor.renderAll();
		// With steps of 85, alpha goes 85, 170, 255 over three frames, and then the state changes
		// to 32.
		if (Actor.player.state == 458752) {
			int color = fadeAlpha << 24;
			fillGradient(0, 0, Drawable.WIDTH, Drawable.HEIGHT, color, color, 16);
			if ((fadeAlpha += 85) >= 255) {
				fadeAlpha = 255;
				setState(32);
			}
		}
		// currentObject is painted for a single frame only, and skipped if it carries flag 32 or
		// 4096; it is cleared either way.
		Actor object = GameState.currentObject;
		if (object != null) {
			if (object.hasFlag(32) || object.hasFlag(4096)) {
				GameState.currentObject = null;
			} else {
				GameState.currentObject.paint(14, -1, -1);
			}
			GameState.currentObject = null;
		}
		// Remember the font palette so each recoloured number can restore it afterwards.
		int palette = sprites[80].getPalette();
		if (!pendingDialog && letterboxTarget <= 0 && !hideHudOnce) {
			int shakeY;
			int shakeX;
			// While hitTimer runs on stage type 27, the whole HUD is jittered by a random offset
			// unless shaking is disabled.
			if (Actor.hitTimer > 0 && stageType == 27 && !shakeDisabled) {
				shakeY = randomRange(-3, 4);
				shakeX = randomRange(-3, 4);
			} else {
				shakeY = 0;
				shakeX = 0;
			}
			menuLayer.draw();
			// On odd hitTimer values the hit frame 102 replaces the normal frames, so the HUD
			// flickers.
			if (Actor.hitTimer > 0 && (Actor.hitTimer & 1) != 0 && stageType == 27 && !shakeDisabled) {
				sprites[24].paintFrame(GameState.graphics, 102, shakeX, shakeY, 0, 0, 0);
			} else {
				sprites[24].paintFrame(GameState.graphics, 103, shakeX, shakeY, 0, 0, 0);
				if (sceneIndex != 3 && sceneIndex != 7) {
					sprites[23].paintFrame(GameState.graphics, 3, shakeX, shakeY, 0, 0, 0);
				} else {
					sprites[23].paintFrame(GameState.graphics, 2, shakeX, shakeY, 0, 0, 0);
				}
			}
			// The health container frame comes from max health in units of 64, halved, minus one;
			// for example, max 640 gives 10, then 5, then frame 4.
			sprites[24].paintAnimFrame(GameState.graphics, 51, (Actor.player.getMaxHealth() / 64 >> 1) - 1, shakeX, shakeY, 0, 0, 0);
			// Each bar frame stands for two health units of 64 each; even health 4 draws frame 1.
			int health = Actor.player.getHealth() / 64;
			if (health > 0) {
				if ((health & 1) == 0) {
					sprites[24].paintAnimFrame(GameState.graphics, 23, (health >> 1) - 1, shakeX, shakeY, 0, 0, 0);
				} else {
					// an odd value draws the last segment partly clipped
					int clipX = healthBarX + shakeX;
					// For odd health the next frame up is drawn and clipped to half a segment;
					// health 5 gives 2*19+9+1 = 48 pixels plus shakeX, drawing frame 2.
					int clipWidth = health / 2 * 19 + 9 + 1 + shakeX;
					int clipHeight = Drawable.HEIGHT;
					setClip(GameState.graphics, clipX, 0, clipWidth, clipHeight);
					sprites[24].paintAnimFrame(GameState.graphics, 23, health >> 1, shakeX, shakeY, 0, 0, 0);
					int fullWidth = Drawable.WIDTH;
					int fullHeight = Drawable.HEIGHT;
					setClip(GameState.graphics, 0, 0, fullWidth, fullHeight);
				}
			}
			sprites[80].setPalette(5);
			// Player stat 1 is drawn in base 10 with palette 5.
			sprites[80].drawNumber(GameState.graphics, Actor.player.stats[1], 10, 0, scoreX, scoreY, 0, true);
			sprites[80].setPalette(palette);
			// The guild counter and its effects appear only when world flag 0x800 is set, the
			// player is active, stat 6 is positive and any guild entry exists.
			if ((Actor.worldFlags & 0x800) != 0 && Actor.player.isActive() && Actor.player.stats[6] > 0 && hasGuildEntries()) {
				if (stageType != 28) {
					Actor.spawnEffect(24, 33, Actor.cameraX + 150, Actor.cameraY + 250, 0, -1);
				}
				if ((Actor.worldFlags & 0x1000) == 0) {
					Actor.spawnEffect(21, 122, Actor.player.x, Actor.player.y - 110, 0, -1);
				}
				sprites[80].setPalette(2);
				sprites[80].drawNumber(GameState.graphics, Actor.player.stats[6], 10, 0, Drawable.WIDTH - 40, Drawable.HEIGHT - 40, 0, true);
				sprites[80].setPalette(palette);
			}
			Actor.player.paint(14, -1, -1);
			// In play mode 2 the remaining lives (2 - deaths) are drawn four times at diagonal
			// offsets in palette 2, then once in the centre with the saved palette, which gives an
			// outline.
			if (playMode == 2) {
				sprites[80].setPalette(2);
				sprites[80].drawString(GameState.graphics, "X", 44, 41, 0);
				sprites[80].drawNumber(GameState.graphics, 2 - deaths, 10, 0, 60, 42, 0, true);
				sprites[80].drawNumber(GameState.graphics, 2 - deaths, 10, 0, 60, 40, 0, true);
				sprites[80].drawNumber(GameState.graphics, 2 - deaths, 10, 0, 58, 42, 0, true);
				sprites[80].drawNumber(GameState.graphics, 2 - deaths, 10, 0, 58, 40, 0, true);
				sprites[80].setPalette(palette);
				sprites[80].drawNumber(GameState.graphics, 2 - deaths, 10, 0, 59, 41, 0, true);
			}
		}
		// Scene type 2 shows a timer gauge from stat 7; 999 and zero or below hide it, and below
		// 150 the icon animates.
		if (sceneTypes[sceneIndex] == 2) {
			int timeLeft = Actor.player.stats[7];
			if (timeLeft > 0 && timeLeft != 999) {
				if (timeLeft < 150) {
					sprites[24].paintFrame(GameState.graphics, sprites[24].getAnimFrame(5, tick % sprites[24].getAnimLength(5)), 13, 190, 0, 0, 0);
				} else {
					sprites[24].paintFrame(GameState.graphics, sprites[24].getAnimFrame(3, 0), 13, 190, 0, 0, 0);
				}
				// The marker y is (600 - t) * 116 / 600 + 74, so t = 600 gives 74, t = 300 gives
				// 132 and t = 0 gives 190.
				sprites[24].paintFrame(GameState.graphics, sprites[24].getAnimFrame(4, 0), 3, (600 - timeLeft) * 116 / 600 + 74, 0, 0, 0);
			}
			if (Actor.player.stats[25] > 0) {
				Actor.spawnEffect(24, 48, Actor.cameraX, Actor.cameraY, 0, -1);
			}
		}
		// Reset every frame, so hideHudOnce suppresses the HUD for just one paint.
		hideHudOnce = false;
		if (dialogOpen) {
			drawDialog();
		}
		// Any exception while measuring or drawing the banner is swallowed, and that frame's
		// banner is skipped.
		if (bannerTimer > 0 && bannerText != null && Actor.player.action != 13) {
			try {
				sprites[80].measureString(bannerText, null);
				int slide = Sprite.stringWidth + 10;
				if (bannerTimer >= 3300) {
					fillGradient(0, 260, Drawable.WIDTH, Drawable.BAR_HEIGHT, 0, -16777216, 32);
					// At bannerTimer 3600 the offset is -slide, fully off the left edge; at 3300
					// it is 0.
					int offset = -((bannerTimer - 3300) * slide / 300);
					sprites[80].drawString(GameState.graphics, bannerText, offset + 20, 280, 0);
					GameState.graphics.setColor(16777215);
					int lineWidth = Sprite.stringWidth + 20 + 10;
					fillRect(GameState.graphics, offset, 295, lineWidth, 2);
				} else if (bannerTimer >= 300) {
					fillGradient(0, 260, Drawable.WIDTH, Drawable.BAR_HEIGHT, 0, -16777216, 32);
					sprites[80].drawString(GameState.graphics, bannerText, 20, 280, 0);
					GameState.graphics.setColor(16777215);
					int lineWidth = Sprite.stringWidth + 20 + 10;
					fillRect(GameState.graphics, 0, 295, lineWidth, 2);
				} else {
					// While sliding out, the bar also sinks: at bannerTimer 0 its y is BAR_HEIGHT
					// + 260, and the text offset reaches -slide.
					fillGradient(0, Drawable.BAR_HEIGHT * (300 - bannerTimer) / 300 + 260, Drawable.WIDTH, Drawable.BAR_HEIGHT, 0, -16777216, 32);
					int offset = -slide * (300 - bannerTimer) / 300;
					sprites[80].drawString(GameState.graphics, bannerText, offset + 20, 280, 0);
					GameState.graphics.setColor(16777215);
					int lineWidth = Sprite.stringWidth + 20 + 10;
					fillRect(GameState.graphics, offset, 295, lineWidth, 2);
				}
				bannerTimer -= frameDelta;
			} catch (Exception ignored) {}
		}
		// A pending dialog is drawn for this one frame and then cleared; it must be set again to
		// stay visible.
		if (pendingDialog) {
			pendingDialog = false;
			try {
				Sprite font = sprites[80];
				short[] wrap = font.wrapText(dialogText, 220, true);
				fillGradient(0, 0, Drawable.WIDTH, 110, -16777216, 0, 32);
				font.drawWrappedText(GameState.graphics, dialogText, wrap, 10, 10, 0, 999, 20, -1);
			} catch (Exception ignored) {}
		}
		if (letterboxTarget > 0) {
			// The bar height steps by 20 and then snaps; from 0 toward 50 it goes 20, 40, 50.
			if (letterboxTarget != GameState.letterboxHeight) {
				int diff = letterboxTarget - GameState.letterboxHeight;
				if (diff > -20 && diff < 20) {
					GameState.letterboxHeight = letterboxTarget;
				} else {
					GameState.letterboxHeight = (diff > 0 ? 20 : -20) + GameState.letterboxHeight;
				}
			}
			int fullWidth = Drawable.WIDTH;
			int fullHeight = Drawable.HEIGHT;
			setClip(GameState.graphics, 0, 0, fullWidth, fullHeight);
			if (GameState.letterboxHeight > 0) {
				GameState.graphics.setColor(0);
				int viewWidth = Drawable.VIEW_WIDTH;
				int barHeight = GameState.letterboxHeight;
				fillRect(GameState.graphics, 0, 0, viewWidth, barHeight);
				int bottomY = Drawable.VIEW_HEIGHT - GameState.letterboxHeight;
				int bottomWidth = Drawable.VIEW_WIDTH;
				int bottomHeight = GameState.letterboxHeight;
				fillRect(GameState.graphics, 0, bottomY, bottomWidth, bottomHeight);
				// The thin edge lines are drawn only while each bar covers at most half the screen
				// height.
				if (GameState.letterboxHeight <= Drawable.HEIGHT >> 1) {
					GameState.graphics.setColor(9221549);
					int topEdge = GameState.letterboxHeight;
					int topEdgeWidth = Drawable.VIEW_WIDTH;
					fillRect(GameState.graphics, 0, topEdge, topEdgeWidth, 1);
					int bottomEdge = Drawable.VIEW_HEIGHT - GameState.letterboxHeight;
					int bottomEdgeWidth = Drawable.VIEW_WIDTH;
					fillRect(GameState.graphics, 0, bottomEdge, bottomEdgeWidth, 1);
				}
			}
		}
		if (!dialogOpen) {
			Graphics canvas = GameState.graphics;
			if (TouchControls.visible) {
				int button = TouchControls.getPressedButton();
				if (button != -1) {
					Sprite sheet = spriteSheets[7];
					// The touch pad frame is derived from the pressed button id; frame 0 is used
					// when no button is pressed.
					button++;
					sheet.paintFrame(canvas, button - 49, 80, TouchControls.offsetY, 0, 0, 0);
				} else {
					spriteSheets[7].paintFrame(canvas, 0, 80, TouchControls.offsetY, 0, 0, 0);
				}
				touchControls.paintButton(canvas, 5);
				touchControls.paintButton(canvas, 14);
				touchControls.paintButton(canvas, 0);
			}
		}
		// The message blinks by skipping every fifth frame, and it stops once messageX crosses the
		// screen width, even if messageTimer remains.
		if (messageX != -86065491 && messageTimer > 0) {
			if (frameCounter % 5 != 0) {
				int previousPalette = sprites[80].getPalette();
				sprites[80].setPalette(4);
				sprites[80].drawString(GameState.graphics, getText(94), Drawable.CENTER_X, 60, 17);
				sprites[80].setPalette(previousPalette);
			}
			if ((messageX += 7) >= Drawable.WIDTH) {
				messageX = -86065491;
			}
			messageTimer -= frameDelta;
		}
		// When the dialog is pinned or on stage type 28, the dialog box is drawn as long as lines
		// remain, not only while dialogOpen is set.
		if ((dialogPinned || stageType == 28) && currentCount != lineCount) {
			drawDialog();
		}
	}

	/**
	 * Credits run in three stages, each scrolling upward from screenHeight - 32; pressing key 18
	 * jumps to the next stage, and after stage 2 the state changes to 33.
	 */
	private static void creditsScreen(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, 5, false);
			bannerX = GameState.screenHeight - 32;
			exitRequested2 = 0;
		}
		if (phase == 1) {
			if (getPressedKey() == 18) {
				if (exitRequested2 == 0) {
					labelText = getText(156);
					textWidths = sprites[80].wrapText(labelText, GameState.screenWidth - 20, false);
					bannerX = GameState.screenHeight - 32;
					exitRequested2 = 1;
					handleKey(24);
				} else if (exitRequested2 == 1) {
					labelText = formatMessage(labelText = getText(74), new String[]{localeStrings.getProperty("MIDlet-Version")});
					textWidths = sprites[80].wrapText(labelText, GameState.screenWidth - 20, false);
					bannerX = GameState.screenHeight - 32;
					exitRequested2 = 2;
					handleKey(24);
				} else {
					setState(33);
					handleKey(24);
				}
			}
			// Holding key 11 or 5 doubles the scroll speed from 2 to 4 pixels per tick.
			int speed = !isKeyHeld(11) && !isKeyHeld(5) ? 2 : 4;
			// Stop points per stage: 60 for the image, -260 for text 156 and -3060 for the version
			// text; reaching one moves to the next stage.
			if (exitRequested2 == 1 && bannerX > -260 || exitRequested2 == 0 && bannerX > 60 || exitRequested2 == 2 && bannerX > -3060) {
				bannerX -= speed;
			} else if (exitRequested2 == 0) {
				labelText = getText(156);
				textWidths = sprites[80].wrapText(labelText, GameState.screenWidth - 20, false);
				bannerX = GameState.screenHeight - 32;
				exitRequested2 = 1;
			} else if (exitRequested2 == 1) {
				labelText = formatMessage(labelText = getText(74), new String[]{localeStrings.getProperty("MIDlet-Version")});
				textWidths = sprites[80].wrapText(labelText, GameState.screenWidth - 20, false);
				bannerX = GameState.screenHeight - 32;
				exitRequested2 = 2;
			} else {
				setState(33);
			}
		}
		if (phase == 2) {
			graphics.setColor(0);
			int width = GameState.screenWidth;
			int height = GameState.screenHeight;
			fillRect(graphics, 0, 0, width, height);
			if (exitRequested2 == 0) {
				// The image's y is clamped at 133, so it stops there while bannerX keeps falling
				// to 60.
				spriteSheets[5].paintFrame(graphics, 0, 57, bannerX < 133 ? 133 : bannerX, 0, 0, 0);
			} else {
				int palette = sprites[80].getPalette();
				sprites[80].setPalette(1);
				sprites[80].lineSpacing = 10;
				sprites[80].drawWrappedText(graphics, labelText, textWidths, GameState.screenWidth >> 1, bannerX, 0, 999, 17, -1);
				sprites[80].resetLineSpacing();
				sprites[80].setPalette(palette);
			}
			// Gradients over the lower half and the top eighth shade the scrolling content at the
			// screen edges.
			fillGradient(0, GameState.screenHeight >> 1, GameState.screenWidth, GameState.screenHeight >> 1, -16777216, 0, 16);
			fillGradient(0, 0, GameState.screenWidth, GameState.screenHeight >> 3, -16777216, 0, 32);
		}
	}

	/**
	 * Runs one world tick: script input runs first; otherwise a pending event pauses the world and
	 * fires once, with pendingFlag applied once and then reset to -1.
	 */
	private void tickWorld() {
		Actor.prepareFrame();
		checkKeySequences();
		Actor.frameCount++;
		if (hasPendingInput()) {
			update();
		} else if (!worldPaused && pendingEvent > 0) {
			worldPaused = true;
			triggerEvent(pendingEvent);
			if (pendingFlag >= 0) {
				updateTM(pendingFlag, false, false, true);
				pendingFlag = -1;
			}
		}
		// Showing help forces the world to pause and the time scale to zero.
		if (helpShown) {
			worldPaused = true;
			Actor.setTimeScale(0);
		}
		if (!worldPaused) {
			Actor.updateAll();
			menuLayer.update(frameDelta);
		} else {
			Actor.setTimeScale(0);
			Actor.updatePaused();
		}
		// When busyFlag is set, all pending input is drained within this tick instead of one step
		// per tick.
		if (busyFlag) {
			while (hasPendingInput() && busyFlag) {
				update();
			}
			busyFlag = false;
		}
	}

	/**
	 * Builds five animation players: the first three from sheet 3 and the last two from sheet 1;
	 * the first one's animation depends on altIcon, and the third is shifted by iconOffset.
	 */
	private static void initMenuAnimations() {
		cellSprites = null;
		int count = (cellSprites = new Audio[5]).length;
		for (int index = 0; index < count; index++) {
			if (index < 3) {
				cellSprites[index] = new Audio(spriteSheets[3], 0, 0);
			} else {
				cellSprites[index] = new Audio(spriteSheets[1], 0, 0);
			}
		}
		if (!altIcon) {
			cellSprites[0].setAnimation(0, -1);
		} else {
			cellSprites[0].setAnimation(2, -1);
		}
		cellSprites[1].setAnimation(13, -1);
		cellSprites[2].setAnimation(iconOffset + 5, -1);
		cellSprites[3].setAnimation(40, -1);
		cellSprites[4].setAnimation(42, -1);
		// Overwrites two entries of layout 8 in frameData; initLevel-style layout data in
		// frameData is changed in place.
		frameData[8][24][17] = 3;
		frameData[8][25][17] = 4;
	}

	/**
	 * Phase 1 goes straight to state 4 with the main menu items, after applying a changed sound
	 * choice from setting 10; forceSound overrides that choice.
	 */
	private static void titleScreen(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, -1, false);
			menuCursor = 1;
			menuScroll = 0;
		}
		if (phase == 1) {
			if (settingsChanged) {
				settingsChanged = false;
				if (settingIndex == 10) {
					if (soundChoice == 1) {
						soundOn = true;
						resumeOnInterrupt = true;
					} else {
						soundOn = false;
						resumeOnInterrupt = false;
					}
				}
			}
			if (forceSound) {
				soundOn = true;
				resumeOnInterrupt = true;
			}
			menuPage = 1;
			menuId = 34;
			menuItems = mainMenuItems;
			setState(4);
			sceneIndex = 9;
		}
		if (phase == 2) {
			drawLayout(frameData[0][0], 0, 0);
		}
		if (phase == 4) {
			isPaused = false;
			// On resume, a yes answer to the sound question sets soundChoice to 1.
			if (soundAsked && soundAnswer == 1) {
				soundChoice = 1;
			}
		}
	}

	/**
	 * Wipes all progress: hints, objectives, score slots and guild data are reset and saved, and a
	 * zeroed record is rebuilt through initRecord and applyRecord.
	 */
	private static void resetGameData() {
		gameStarted = false;
		objectiveCounts[0] = 0;
		objectiveCounts[1] = 0;
		objectiveCounts[2] = 0;
		chapter = 1;
		hintOneShown = false;
		hintTwoShown = false;
		hintThreeShown = false;
		// Each score slot is 3 bytes, a short and a byte, both set to -1 as the empty marker.
		for (int offset = 0; offset < scoreData.length; offset += 3) {
			writeShort(scoreData, offset, (short) -1);
			writeByte(scoreData, offset + 2, (byte) -1);
		}
		for (int index = 0; index < guildData.length; index++) {
			guildData[index] = 0;
		}
		saveScores();
		resetInventory();
		saveGuildData();
		sceneIndex = 0;
		playMode = 0;
		for (int index = 0; index < Actor.recordData.length; index++) {
			Actor.recordData[index] = 0;
		}
		initRecord();
		applyRecord();
	}

	// Integer square root from a table that holds 16 * sqrt(n).
	static int sqrt(int value) {
		// Each branch shifts the input by an even amount so the table index stays within 0 to 255,
		// then shifts the result back by half that amount. For example, 65536 >> 10 = 64; table
		// value 128, shifted left by 1, gives 256. Negative input returns 0.
		return value >= 65536
				? value >= 16777216
				? value >= 268435456 ? value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7
				: value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5
				: value >= 1048576 ? value >= 4194304 ? sqrtTable[value >> 16] << 4 : sqrtTable[value >> 14] << 3
				: value >= 262144 ? sqrtTable[value >> 12] << 2 : sqrtTable[value >> 10] << 1
				: value >= 256
				? value >= 4096 ? value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1
				: value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3 : value >= 0 ? sqrtTable[value] >> 4 : 0;
	}

	// Phase 0 sets up, 1 updates, 2 paints, 4 and 5 resume and pause.
	private void gameplayScreen(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, -2, false);
			// Arriving from state 4 starts a fresh level: the level is released, counters are
			// zeroed and the scene is loaded before initLevel.
			if (previousState == 4) {
				spriteSheets[11] = null;
				releaseLevel();
				for (int index = 0; index < activeSprites.length; index++) {
					activeSprites[index] = null;
				}
				eventIndex = 0;
				elapsedTime = 0;
				killCount = 0;
				deaths = 0;
				comboCount = 0;
				coinCount = 0;
				letterboxTarget = 0;
				resumeLevel = -1;
				resumeFlag = false;
				loadScene(Display2.SCENE_IDS[sceneIndex], sceneTypes[sceneIndex] == 2);
				initLevel();
			}
			menuItems = null;
			if (loadSavedGame) {
				// A saved record that is missing or whose first int is zero is replaced by an
				// empty 64-byte record.
				if ((Actor.recordData = loadRecord("AC3_RECORD")) != null && readInt(Actor.recordData, 0) != 0) {
					actorData = loadRecord("AC3_ACTOR");
					loadActor(true);
				} else {
					Actor.recordData = new byte[64];
				}
				loadSavedGame = false;
			} else if (previousState == 4) {
				Actor.recordData = new byte[64];
				initRecord();
				applyRecord();
			}
			levelDone = false;
			// A stored resumeLevel takes priority over a restart; resumeFlag chooses argument 0
			// rather than 1.
			if (resumeLevel >= 0) {
				startLevel(resumeLevel, resumeFlag ? 0 : 1);
				resumeLevel = -1;
				resumeFlag = false;
			} else if (previousState == 32) {
				if (previousState == 32) {
					restartLevel(0);
				}
				if (sceneTypes[sceneIndex] == 2) {
					loadScene(Display2.SCENE_IDS[sceneIndex], sceneTypes[sceneIndex] == 2);
				}
			}
		}
		if (phase == 1) {
			// Game time is frozen while input is pending, but only when holdTimerOnInput is set.
			if (!hasPendingInput() || !holdTimerOnInput) {
				elapsedTime += frameDelta;
			}
			tickWorld();
			if (dialogOpen) {
				Sprite font = sprites[80];
				String line = lines[currentCount];
				// A page shows 3 wrapped lines, or 6 when the line's key is 6.
				int pageLines = 3;
				if (lineKeyB[currentCount] == 6) {
					pageLines = 6;
				}
				if (line != null) {
					short[] wrap = font.wrapText(line, 360, false);
					short total = wrap[0];
					// wrap[0] is the line count, and each line owns three entries; the entry at
					// line * 3 + 1 marks the end of the last line on the page. With 5 lines and a
					// page of 3 starting at 0, wrap[7] is used.
					short pageEnd = total > lineFlagA[0] + pageLines ? wrap[(lineFlagA[0] + pageLines - 1) * 3 + 1] : wrap[(total - 1) * 3 + 1];
					if (lineFlagB[0] < pageEnd) {
						lineFlagB[0] += 3;
					} else if (++textDelay > 20) {
						if (lineFlagA[0] < total - pageLines) {
							lineFlagA[0] = lineFlagA[0] + pageLines;
							lineFlagB[0] = 0;
						} else {
							lineFlagB[0] = 0;
							lineFlagA[0] = 0;
							currentCount++;
						}
						if (currentCount >= lineCount) {
							dialogOpen = false;
						}
						textDelay = 0;
					}
				}
			}
			int key = getLastKey();
			// Keys 19 and 18, a touch pause, the back key or exitIndex pause the game, unless the
			// level is done.
			if (!levelDone && (key == 19 || key == 18 || touchPause && !isPaused || keyCode == keyBack || keyCode == exitIndex)) {
				// A touch consumed in the last 500 ms cancels the pause request and clears the
				// flag, so one tap does not both act and pause.
				if (TouchControls.touchHandled || System.currentTimeMillis() - TouchControls.lastTouchTime < 500L) {
					TouchControls.touchHandled = false;
					return;
				}
				TouchControls.touchHandled = false;
				isPaused = true;
				try {
					if (resumeOnInterrupt && Audio.hasRecord(0)) {
						resumeLevel = Audio.readRecord(0);
					}
				} catch (Exception ignored) {}
				handleKey(24);
				setState(20);
			}
		}
		if (phase == 2) {
			// The first two frames paint black, until the world has ticked a few times.
			if (Actor.frameCount > 2) {
				paintGame();
			} else {
				graphics.setColor(0);
				int width = Drawable.WIDTH;
				int height = Drawable.HEIGHT;
				fillRect(graphics, 0, 0, width, height);
			}
		}
		if (phase == 4) {
			isPaused = false;
		}
		if (phase == 5) {
			isPaused = true;
		}
	}

	/**
	 * Reports whether any 8-byte guild entry has a non-zero first word; the last 24 bytes are not
	 * scanned.
	 */
	static boolean hasGuildEntries() {
		boolean found;
		for (int offset = 0; offset < guildData.length - 24; offset += 8) {
			if (readWord(guildData, offset) != 0) {
				found = true;
				return found;
			}
		}
		found = false;
		return found;
	}

	private static void saveScores() {
		saveRecord("AC3_SCORE", scoreData);
	}

	/**
	 * Covers the current screen with a translucent dark layer and, for textId above -1, a title
	 * bar with that text. It starts the menu music when the sound question was not asked and the
	 * music is not marked as started.
	 */
	private static void drawPauseOverlay(int textId) {
		int width = GameState.screenWidth;
		int height = GameState.screenHeight;
		fillRect(graphics, 0, 0, width, height);
		setAlphaColor(-805306368);
		fillAlphaRect(graphics, 0, 0, GameState.screenWidth, GameState.screenHeight);
		if (textId > -1) {
			setAlphaColor(-1996554240);
			fillAlphaRect(graphics, 0, 10, GameState.screenWidth, 60);
			int palette = sprites[80].getPalette();
			sprites[80].setPalette(0);
			sprites[80].drawString(graphics, getText(textId), GameState.screenWidth >> 1, 41, 3);
			sprites[80].setPalette(palette);
		}
		// Choosing no sound clears musicStarted, so the next overlay will call playMenuMusic again
		// when soundAsked is false.
		if (soundChoice == 0) {
			musicStarted = false;
		}
		if (!soundAsked && !musicStarted) {
			playMenuMusic();
		}
	}

	// Copies the red channel into green and blue.
	static final int redToGray(int color) {
		int red = color >> 16 & 0xff & 0xff;
		// Keeps the alpha and red bits and copies red into green and blue; 0x80FF2030 becomes
		// 0x80FFFFFF.
		return red | (~0xffff & color | red << 8);
	}

	public static void saveActorData() {
		saveRecord("AC3_ACTOR", actorData);
	}

	/**
	 * Returns the first sprite index from index up to 88 whose flag bits 0 or 1 are set, or -1;
	 * passing the last result plus one walks every flagged sprite.
	 */
	private static int nextFlaggedSprite(int index) {
		for (; index < 89; index++) {
			if ((spriteFlags[index] & 3) != 0) {
				return index;
			}
		}
		index = -1;
		return index;
	}

	/**
	 * Builds a 16-bit mask with one bit per palette that is ready, or that is cached when the
	 * sprite has flag 0x20; a null sprite gives 0.
	 */
	private static int getPaletteMask(int index) {
		int mask = 0;
		if (sprites[index] == null) {
			mask = 0;
		} else {
			for (int palette = 0; palette < 16; palette++) {
				if (sprites[index].isPaletteReady(palette) || (spriteFlags[index] & 0x20) != 0 && sprites[index].isPaletteCached(palette)) {
					mask |= 1 << palette;
				}
			}
		}
		return mask;
	}

	public static void saveGuildData() {
		saveRecord("AC3_GUILD", guildData);
	}

	/**
	 * Returns the first index from index up to 46 with a non-zero unlock flag, or -1 if there is
	 * none.
	 */
	private static int nextUnlocked(int index) {
		for (; index < 47; index++) {
			if (unlockFlags[index] != 0) {
				return index;
			}
		}
		index = -1;
		return index;
	}

	static void clearActorData() {
		for (int index = 0; index < actorData.length; index++) {
			actorData[index] = 0;
		}
		actorState = 147;
	}

	/**
	 * Maps ids 201 to 210 to icon frames; 204 and 206 keep the starting value 10, and any other id
	 * gives 0.
	 */
	private static int iconForId(int id) {
		int icon = 10;
		switch (id) {
			case 201:
				icon = 7;
				break;
			case 202:
				icon = 8;
				break;
			case 203:
				icon = 12;
				break;
			case 204:
			case 206:
				break;
			case 205:
				icon = 13;
				break;
			case 207:
				icon = 13;
				break;
			case 208:
				icon = 1;
				break;
			case 209:
				icon = 14;
				break;
			case 210:
				icon = 14;
				break;
			default:
				icon = 0;
				break;
		}
		return icon;
	}

	private static void loadScores() {
		scoreData = null;
		// With no saved record, 81 bytes are created as 27 empty 3-byte slots, matching the layout
		// that resetGameData writes.
		if ((scoreData = loadRecord("AC3_SCORE")) == null) {
			scoreData = new byte[81];
			for (int offset = 0; offset < scoreData.length; offset += 3) {
				writeShort(scoreData, offset, (short) -1);
				writeByte(scoreData, offset + 2, (byte) -1);
			}
		}
	}
}
