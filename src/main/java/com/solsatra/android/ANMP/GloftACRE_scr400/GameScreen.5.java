/*
 * Runs the in-game screen of a state-driven canvas. Each screen handler takes a phase argument: 0
 * sets up, 1 updates, 2 draws, and 4 or 5 set the pause-shown flag. Handlers move between screens
 * through setState. During play, gameplayScreen phase 1 advances the clock, calls updateGame to
 * run queued events, scripts and actor updates, pages through dialog text, and opens the pause
 * state on a key. Phase 2 calls drawGame, which paints the world and then layers the HUD, timer
 * gauge, dialog, subtitles, message, letterbox bars and banner. Nearly all state sits in static
 * fields shared by these methods. The rest covers a scrolling credits screen, a start screen that
 * applies the music option, and score and actor-save helpers.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

/**
 * Every field is static, so all screen state lives at class level and is shared by every method
 * and instance.
 */
public final class GameScreen extends BaseCanvas implements Listener, Updatable, ScreenMetrics, Renderable, Input, Runnable, Effect, CommandHandler {
    public static int gameMode;
    public static int missionId;
    public static int frameCounter;
    public static boolean optionFlag;
    /**
     * Alpha of the full-screen fade shown while the player is in state 458752; it rises by 85 per
     * frame and is capped at 255.
     */
    static int fadeLevel;
    public static int[] activeTable;
    /**
     * Height the letterbox bars move toward; any value above zero also suppresses the HUD in
     * drawGame.
     */
    public static int letterboxTarget;
    public static int stageIndex;
    public static int returnScreen;
    public static int creditsY;
    public static int cursorX;
    public static int cursorY;
    public static int optionValue;
    public static boolean shakeDisabled;
    /**
     * Elapsed time per frame, added to playTime and subtracted from subtitleTimer and bannerTimer.
     */
    static int frameDelta;
    /**
     * When set, updateGame runs queued events until the queue is empty or this flag is cleared,
     * then clears it.
     */
    public static boolean flushEvents;
    public static boolean optionUnlocked;
    static int overlayFlags;
    public static boolean musicEnabled;
    public static boolean freezeWorld;
    private static int menuState;
    private static int pendingOption;
    private static int menuIndex;
    private static short[] creditsLines;
    private static boolean optionChanged;
    public static byte[] actorSave;
    private static boolean musicActive;
    private static int[] scorePatches;
    private static String creditsText;
    private static int loadStep;
    private static int loadCounter;
    private static Hud hud;
    private static int pressedKey;
    private static AnimPlayer hudAnim;
    private static boolean pauseRequested;
    private static int dialogIndex;
    private static int dialogCount;
    private static int creditsPhase;
    private static int pendingEvent;
    private static boolean worldHalted;
    /**
     * Height of the letterbox bars as drawn now, stepped toward letterboxTarget by drawGame.
     */
    private static int letterboxHeight;
    private static int levelTimer;
    private static boolean pauseShown;
    private static boolean forceMusic;
    public static Sprite[] sprites;
    private static AppDescriptor appDescriptor;
    /**
     * Selects the frame of the low-timer warning animation, taken modulo that animation's frame
     * count.
     */
    private static int warningFrame;
    public static GameGraphics graphics = null;
    static int screenWidth = 400;
    static int screenHeight = 240;
    private static int[] defaultTable;
    private static int[] stageTypes;
    static int screenParam;
    /**
     * Set to 147 whenever clearActorSave zeroes actorSave.
     */
    private static int actorSaveMarker;
    public static int hudMode;
    private static byte[] scoreData;
    public static int playTime;
    public static int levelScore;
    public static int livesLost;
    public static int levelKills;
    public static int levelPickups;
    public static boolean loadSavedGame;
    public static byte[] recordTable;
    static short[][][] tileMaps;
    static Sprite[] uiSprites;
    private static AnimPlayer[] uiAnims;
    private static int savedMusic;
    private static boolean savedMusicFlag;
    static boolean altIcon;
    static int weaponIndex;
    static int eventTimer;
    static int eventFlags;
    static int tickRate;
    public static boolean pauseBlocked;
    private static boolean dialogForced;
    public static boolean dialogActive;
    private static int dialogWait;
    private static String[] dialogTexts;
    private static int[] dialogPortraits;
    private static int[] dialogStyles;
    /**
     * Only element 0 is used: the first wrapped line of the dialog page on screen.
     */
    private static int[] dialogLineStart;
    /**
     * Only element 0 is used: how many characters of the current page are revealed; 0 restarts the
     * reveal.
     */
    private static int[] dialogCharsShown;
    private static boolean pauseTimerInEvents;
    private static int pendingScript;
    private static Actor[] actors;
    private static int pauseKey;
    private static int menuKey;
    private static Actor highlightActor;
    public static boolean specialReady;
    private static int healthClipX;
    private static int counterX;
    private static int counterY;
    /**
     * Skips the HUD block of drawGame for one frame; drawGame clears it after that block.
     */
    public static boolean hideHudOnce;
    /**
     * Counts down by frameDelta while the subtitle bar is drawn; its value picks the slide-in,
     * hold and slide-out stages.
     */
    public static int subtitleTimer;
    public static String subtitleText;
    public static boolean messagePending;
    public static String messageText;
    /**
     * Counts down by frameDelta; the banner is drawn only while it is positive.
     */
    public static int bannerTimer;
    /**
     * Advanced 7 pixels per frame while the banner shows; drawGame also stops the banner once this
     * reaches the screen width.
     */
    public static int bannerX;

    /**
     * Paints one gameplay frame in layers, so later steps land on top of earlier ones: world,
     * fade, highlighted actor, HUD, timer gauge, dialog, subtitle, message, letterbox, HUD panel,
     * banner, then any forced dialog.
     */
    private void drawGame() {
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        // Resets the clip to the whole screen, since later HUD steps narrow it.
        setClip(GameScreen.graphics, 0, 0, width, height);
        Actor.renderWorld();
        // Each frame draws black at the current alpha and then adds 85. Starting from 0 the frames
        // draw 0, 85 and 170; the third addition reaches 255, which is clamped and switches to
        // state 32.
        if (Actor.player.state == 458752) {
            int alpha = fadeLevel << 24;
            fillGradient(0, 0, ScreenMetrics.WIDTH, ScreenMetrics.HEIGHT, alpha, alpha, 16);
            if ((fadeLevel += 85) >= 255) {
                fadeLevel = 255;
                setState(32);
            }
        }
        // The highlighted actor is drawn for one frame only and then cleared, so it must be set
        // again every frame to stay visible. It is dropped without drawing when it carries flag 32
        // or 4096.
        Actor highlight = GameScreen.highlightActor;
        if (highlight != null) {
            if (highlight.hasFlag(32) || highlight.hasFlag(4096)) {
                GameScreen.highlightActor = null;
            }
            if (GameScreen.highlightActor != null) {
                GameScreen.highlightActor.draw(14, -1, -1);
            }
            GameScreen.highlightActor = null;
        }
        // Saved so every temporary palette change on the font sprite below can be undone.
        int palette = sprites[77].getPalette();
        // The HUD is hidden while a message is pending, while letterbox bars are wanted, or for
        // the one frame hideHudOnce asks.
        if (!messagePending && letterboxTarget <= 0 && !hideHudOnce) {
            int shakeY;
            int shakeX;
            // HUD shake applies only in mission 27 while Actor.shakeTimer is positive and shaking
            // is not disabled; both axes get an offset from randomRange(-3, 4).
            if (Actor.shakeTimer > 0 && missionId == 27 && !shakeDisabled) {
                shakeY = randomRange(-3, 4);
                shakeX = randomRange(-3, 4);
            } else {
                shakeY = 0;
                shakeX = 0;
            }
            hudAnim.applyTransform();
            // On odd shake-timer values frame 108 replaces frame 109 and the sprites[22] frame is
            // skipped, so the panel flickers while shaking.
            if (Actor.shakeTimer > 0 && (Actor.shakeTimer & 1) != 0 && missionId == 27 && !shakeDisabled) {
                sprites[23].paintFrame(GameScreen.graphics, 108, shakeX, shakeY, 0, 0, 0);
            } else {
                sprites[23].paintFrame(GameScreen.graphics, 109, shakeX, shakeY, 0, 0, 0);
                // Stages 3 and 7 use frame 2 of sprites[22]; every other stage uses frame 3.
                if (stageIndex != 3 && stageIndex != 7) {
                    sprites[22].paintFrame(GameScreen.graphics, 3, shakeX, shakeY, 0, 0, 0);
                } else {
                    sprites[22].paintFrame(GameScreen.graphics, 2, shakeX, shakeY, 0, 0, 0);
                }
            }
            // Health is counted in units of 64, two units per container, and frame k of animation
            // 49 shows k+1 empty containers. A maximum of 384 gives 6 units, 3 containers, frame
            // 2.
            sprites[23].paintAnimFrame(GameScreen.graphics, 49, (Actor.player.getMaxHealth() / 64 >> 1) - 1, shakeX, shakeY, 0, 0, 0);
            int health = Actor.player.getHealth() / 64;
            if (health > 0) {
                if ((health & 1) == 0) {
                    // An even health value fills whole containers. Health 4 gives frame 1, which
                    // shows two full containers.
                    sprites[23].paintAnimFrame(GameScreen.graphics, 21, (health >> 1) - 1, shakeX, shakeY, 0, 0, 0);
                } else {
                    // an odd value shows the last container clipped to half
                    int clipX = healthClipX + shakeX;
                    // Each full container takes 11 pixels, plus 8. Health 5 gives 5/2 = 2, so the
                    // width is 2*11+8 = 30. Frame 5>>1 = 2 (three containers) is drawn, and the
                    // clip cuts the third in half.
                    int clipWidth = health / 2 * 11 + 5 + 3;
                    setClip(GameScreen.graphics, clipX, 0, clipWidth, ScreenMetrics.HEIGHT);
                    sprites[23].paintAnimFrame(GameScreen.graphics, 21, health >> 1, shakeX, shakeY, 0, 0, 0);
                    // Restores the full-screen clip so the rest of the frame is not cut.
                    setClip(GameScreen.graphics, 0, 0, ScreenMetrics.WIDTH, ScreenMetrics.HEIGHT);
                }
            }
            sprites[77].setPalette(5);
            // Draws player stat 1 in palette 5 at the counter position, then restores the saved
            // palette.
            sprites[77].drawNumber(GameScreen.graphics, Actor.player.stats[1], 10, 0, counterX, counterY, 0, true);
            sprites[77].setPalette(palette);
            // specialReady is recomputed every frame. It is true only while world flag 0x800 is
            // set, the player is armed, stat 6 is positive and isSpecialAvailable agrees.
            if ((Actor.worldFlags & 0x800) != 0 && Actor.player.isArmed() && Actor.player.stats[6] > 0 && isSpecialAvailable()) {
                specialReady = true;
                // Mission 28 omits the corner icon and its stat-6 count.
                if (missionId != 28) {
                    Actor.spawnEffect(23, 31, Actor.cameraX + 355, Actor.cameraY + 195, 0, -1);
                }
                // The marker above the player appears only while world flag 0x1000 is clear.
                if ((Actor.worldFlags & 0x1000) == 0) {
                    Actor.spawnEffect(20, 135, Actor.player.posX, Actor.player.posY - 110, 0, -1);
                }
                sprites[77].setPalette(2);
                if (missionId != 28) {
                    sprites[77].drawNumber(GameScreen.graphics, Actor.player.stats[6], 10, 0, 350, 214, 0, true);
                }
                sprites[77].setPalette(palette);
            } else {
                specialReady = false;
            }
            // The player is drawn again here, after the HUD layers, so it sits on top of them.
            Actor.player.draw(14, -1, -1);
            // In HUD mode 2 the count is 2 - livesLost. It is drawn four times at diagonal
            // one-pixel offsets in palette 2, then once in the middle in the original palette,
            // which outlines the digits.
            if (hudMode == 2) {
                sprites[77].setPalette(2);
                sprites[77].drawString(GameScreen.graphics, "X", 44, 41, 0);
                sprites[77].drawNumber(GameScreen.graphics, 2 - livesLost, 10, 0, 60, 42, 0, true);
                sprites[77].drawNumber(GameScreen.graphics, 2 - livesLost, 10, 0, 60, 40, 0, true);
                sprites[77].drawNumber(GameScreen.graphics, 2 - livesLost, 10, 0, 58, 42, 0, true);
                sprites[77].drawNumber(GameScreen.graphics, 2 - livesLost, 10, 0, 58, 40, 0, true);
                sprites[77].setPalette(palette);
                sprites[77].drawNumber(GameScreen.graphics, 2 - livesLost, 10, 0, 59, 41, 0, true);
            }
        }
        // Stage type 2 draws a timer gauge from player stat 7, which is hidden when the stat is 0
        // or 999. Below 150 the gauge uses the animated warning frames; otherwise it shows a still
        // frame.
        if (stageTypes[stageIndex] == 2) {
            int timer = Actor.player.stats[7];
            if (timer > 0 && timer != 999) {
                if (timer < 150) {
                    sprites[23].paintModule(GameScreen.graphics, sprites[23].getFrameId(5, warningFrame % sprites[23].getFrameCount(5)), 12, 142, 0, overlayFlags);
                } else {
                    sprites[23].paintModule(GameScreen.graphics, sprites[23].getFrameId(3, 0), 12, 142, 0, overlayFlags);
                }
                // The marker's y runs from 52 to 142 as the timer falls: 600 gives 52, 300 gives
                // 52+45 = 97, and 0 gives 142.
                sprites[23].paintModule(GameScreen.graphics, sprites[23].getFrameId(4, 0), 7, (600 - timer) * 90 / 600 + 52, 0, overlayFlags);
            }
            // While player stat 25 is positive, an effect is spawned at the camera origin every
            // frame.
            if (Actor.player.stats[25] > 0) {
                Actor.spawnEffect(23, 46, Actor.cameraX, Actor.cameraY, 0, -1);
            }
        }
        hideHudOnce = false;
        if (dialogActive) {
            drawDialog();
        }
        // The subtitle bar is skipped while the player's action is 13. The timer keeps its value
        // meanwhile, because it only counts down inside this block.
        if (subtitleTimer > 0 && subtitleText != null && Actor.player.action != 13) {
            try {
                sprites[77].measureText(subtitleText, null);
                // Distance the text slides, taken from the width measured for the current
                // subtitle.
                int slideWidth = Sprite.measuredWidth + 10;
                // Above 3300 the text slides in from the left. With slideWidth 110 and timer 3450,
                // the offset is -(150*110/300) = -55; it reaches 0 at 3300.
                if (subtitleTimer >= 3300) {
                    fillGradient(0, 260, ScreenMetrics.WIDTH, ScreenMetrics.BAR_HEIGHT, 0, -16777216, 32);
                    int offset = -((subtitleTimer - 3300) * slideWidth / 300);
                    sprites[77].drawString(GameScreen.graphics, subtitleText, offset + 20, 280, 0);
                    GameScreen.graphics.setColor(16777215);
                    int lineWidth = Sprite.measuredWidth + 20 + 10;
                    fillRect(GameScreen.graphics, offset, 295, lineWidth, 2);
                } else if (subtitleTimer >= 300) {
                    fillGradient(0, 260, ScreenMetrics.WIDTH, ScreenMetrics.BAR_HEIGHT, 0, -16777216, 32);
                    sprites[77].drawString(GameScreen.graphics, subtitleText, 20, 280, 0);
                    GameScreen.graphics.setColor(16777215);
                    int lineWidth = Sprite.measuredWidth + 20 + 10;
                    fillRect(GameScreen.graphics, 0, 295, lineWidth, 2);
                } else {
                    // Below 300 the bar drops out of view and the text slides left. At timer 150
                    // both have moved half way: the bar by half of BAR_HEIGHT and the text by half
                    // of slideWidth.
                    fillGradient(0, ScreenMetrics.BAR_HEIGHT * (300 - subtitleTimer) / 300 + 260, ScreenMetrics.WIDTH, ScreenMetrics.BAR_HEIGHT, 0, -16777216, 32);
                    int offset = -slideWidth * (300 - subtitleTimer) / 300;
                    sprites[77].drawString(GameScreen.graphics, subtitleText, offset + 20, 280, 0);
                    GameScreen.graphics.setColor(16777215);
                    int lineWidth = Sprite.measuredWidth + 20 + 10;
                    fillRect(GameScreen.graphics, offset, 295, lineWidth, 2);
                }
                // Any exception from measuring or drawing is ignored, so the rest of the frame
                // still draws.
                subtitleTimer -= frameDelta;
            } catch (Exception e) {}
        }
        // The message is shown for a single frame because its flag is cleared at once; it must be
        // posted again each frame to stay. It wraps at 220 pixels over a 110-pixel gradient at the
        // top.
        if (messagePending) {
            messagePending = false;
            try {
                Sprite font = sprites[77];
                short[] lines = font.wrapText(messageText, 220, true);
                fillGradient(0, 0, ScreenMetrics.WIDTH, 110, -16777216, 0, 32);
                font.drawWrappedText(GameScreen.graphics, messageText, lines, 10, 10, 0, 999, 20, -1);
            } catch (Exception e) {}
        }
        if (letterboxTarget > 0) {
            // the bars move toward the target height by at most 20 pixels a frame
            if (letterboxTarget != letterboxHeight) {
                // Starting at height 0 with target 50, the bars go to 20, then 40. The remaining
                // difference of 10 is under 20, so they snap to 50.
                int diff = letterboxTarget - letterboxHeight;
                if (diff > -20 && diff < 20) {
                    letterboxHeight = letterboxTarget;
                } else {
                    letterboxHeight = (diff > 0 ? 20 : -20) + letterboxHeight;
                }
            }
            // The bars are moved and drawn only while the target is positive, over a full-screen
            // clip.
            setClip(GameScreen.graphics, 0, 0, ScreenMetrics.WIDTH, ScreenMetrics.HEIGHT);
            if (letterboxHeight > 0) {
                GameScreen.graphics.setColor(0);
                fillRect(GameScreen.graphics, 0, 0, ScreenMetrics.VIEW_WIDTH, letterboxHeight);
                fillRect(GameScreen.graphics, 0, ScreenMetrics.VIEW_BOTTOM - letterboxHeight, ScreenMetrics.VIEW_WIDTH, letterboxHeight);
                // A one-pixel coloured edge is added at the inner side of each bar only while a
                // bar is no taller than half the screen.
                if (letterboxHeight <= ScreenMetrics.HEIGHT >> 1) {
                    GameScreen.graphics.setColor(9221549);
                    fillRect(GameScreen.graphics, 0, letterboxHeight, ScreenMetrics.VIEW_WIDTH, 1);
                    fillRect(GameScreen.graphics, 0, ScreenMetrics.VIEW_BOTTOM - letterboxHeight, ScreenMetrics.VIEW_WIDTH, 1);
                }
            }
        }
        GameGraphics gfx = GameScreen.graphics;
        // With the HUD panel visible and no dialog running, selection -1 shows frame 4; any other
        // selection s shows frame s - 49.
        if (Hud.visible) {
            int selection = Hud.getSelection();
            if (!dialogActive) {
                if (selection != -1) {
                    Sprite icons = uiSprites[7];
                    selection += 0;
                    icons.paintFrame(gfx, selection - 49, 70, Hud.offsetY, 0, 0, 0);
                } else {
                    uiSprites[7].paintFrame(gfx, 4, 70, Hud.offsetY, 0, 0, 0);
                }
                // Element 5 uses frame 23 in mission 27 on stages 2 and 6, and frame 9 everywhere
                // else.
                if (missionId == 27 && (stageIndex == 2 || stageIndex == 6)) {
                    hud.setElementFrame(5, 23);
                } else {
                    hud.setElementFrame(5, 9);
                }
                hud.drawElement(gfx, 5);
                hud.drawElement(gfx, 14);
            }
        }
        // Element 0 is drawn every frame, whether or not the panel is visible.
        hud.drawElement(gfx, 0);
        // -86065491 marks the banner as finished
        if (bannerX != -86065491 && bannerTimer > 0) {
            // The banner text is skipped whenever frameCounter is a multiple of 5, which makes it
            // blink.
            if (frameCounter % 5 != 0) {
                int previousPalette = sprites[77].getPalette();
                sprites[77].setPalette(4);
                sprites[77].drawString(GameScreen.graphics, getText(94), ScreenMetrics.CENTER_X, 60, 17);
                sprites[77].setPalette(previousPalette);
            }
            // The banner ends once bannerX reaches the screen width or bannerTimer runs out,
            // whichever happens first.
            if ((bannerX += 7) >= ScreenMetrics.WIDTH) {
                bannerX = -86065491;
            }
            bannerTimer -= frameDelta;
        }
        // Dialog also draws here when forced or in mission 28, even while dialogActive is false,
        // as long as entries remain before dialogCount.
        if ((dialogForced || missionId == 28) && dialogIndex != dialogCount && !dialogActive) {
            drawDialog();
        }
    }

    /**
     * Steps the game by one frame. When an event is queued, one event runs per frame. Otherwise a
     * pending script starts once, halts the world and fires pendingEvent, if any, then resets
     * pendingEvent to -1 so it fires only once.
     */
    private void updateGame() {
        Actor.beginUpdate();
        updateControls();
        Actor.frameCount++;
        if (hasPendingEvents()) {
            runNextEvent();
        } else if (!worldHalted && pendingScript > 0) {
            worldHalted = true;
            startScript(pendingScript);
            if (pendingEvent >= 0) {
                triggerEvent(pendingEvent, false, false, true);
                pendingEvent = -1;
            }
        }
        // freezeWorld halts the world again on every frame it is set. Nothing in this method
        // clears worldHalted.
        if (freezeWorld) {
            worldHalted = true;
            Actor.holdAll(0);
        }
        // A running world updates every actor and the HUD animation. A halted world only holds
        // actors and updates the held ones.
        if (!worldHalted) {
            Actor.updateAll();
            hudAnim.update(frameDelta);
        } else {
            Actor.holdAll(0);
            Actor.updateHeld();
        }
        if (flushEvents) {
            // The loop also stops if an event clears flushEvents while it runs.
            while (hasPendingEvents() && flushEvents) {
                runNextEvent();
            }
            flushEvents = false;
        }
    }

    /**
     * Rebuilds the five UI animation players: slots 0 to 2 use uiSprites[3] and slots 3 and 4 use
     * uiSprites[1], so both sprites must be loaded first. Slot 0 picks animation 0 or 2 by
     * altIcon. Slot 2 follows the weapon, so weaponIndex 2 gives animation 7. The method also
     * writes tiles 3 and 4 into tileMap 8.
     */
    private static void createUiAnimations() {
        uiAnims = null;
        int count = (uiAnims = new AnimPlayer[5]).length;
        for (int index = 0; index < count; index++) {
            if (index < 3) {
                uiAnims[index] = new AnimPlayer(uiSprites[3], 0, 0);
            } else {
                uiAnims[index] = new AnimPlayer(uiSprites[1], 0, 0);
            }
        }
        if (!altIcon) {
            uiAnims[0].setAnimation(0, -1);
        } else {
            uiAnims[0].setAnimation(2, -1);
        }
        uiAnims[1].setAnimation(13, -1);
        uiAnims[2].setAnimation(weaponIndex + 5, -1);
        uiAnims[3].setAnimation(40, -1);
        uiAnims[4].setAnimation(42, -1);
        tileMaps[8][24][17] = 3;
        tileMaps[8][25][17] = 4;
    }

    /**
     * scorePatches holds groups of four ints: an id and, at position +2, a value; the other two
     * entries are not read here. For each group, the scan looks for the first 8-byte record in
     * recordTable whose id matches, stopping 24 bytes before the end. It writes the value as a
     * short at byte 5 and the byte 1 at byte 7. A match at offset 16 writes bytes 21 to 22 and
     * sets byte 23.
     */
    private static void applyScorePatches() {
        int patchLength = scorePatches.length;
        int recordLength = recordTable.length;
        // patches come in groups of four; records are eight bytes long
        for (int patch = 0; patch < patchLength; patch += 4) {
            for (int offset = 0; offset < recordLength - 24; offset += 8) {
                if (scorePatches[patch] == readRecordId(recordTable, offset)) {
                    writeShort(recordTable, offset + 5, (short) scorePatches[patch + 2]);
                    // Moves the offset to the record's last byte for the flag write; the break
                    // that follows ends the scan, so only the first match is changed.
                    offset += 7;
                    writeByte(recordTable, offset, (byte) 1);
                    break;
                }
            }
        }
    }

    /**
     * Scrolling credits in three pages: page 0 is an image, page 1 is text 156, and page 2 is text
     * 74 filled with the application's MIDlet-Version property. A page advances when it scrolls
     * past its limit or when key 18 is polled. Leaving page 2 switches to state 33.
     */
    private static void creditsScreen(int phase) {
        if (phase == 0) {
            setSoftKeys(-1, 5, false);
            // Each page starts 32 pixels above the bottom edge, which is y 208 on the default
            // 240-pixel screen.
            creditsY = GameScreen.screenHeight - 32;
            creditsPhase = 0;
        }
        if (phase == 1) {
            if (pollKey() == 18) {
                if (creditsPhase == 0) {
                    creditsText = getText(156);
                    creditsLines = sprites[77].wrapText(creditsText, GameScreen.screenWidth - 20, false);
                    creditsY = GameScreen.screenHeight - 32;
                    creditsPhase = 1;
                    playSound(24);
                } else if (creditsPhase == 1) {
                    creditsText = formatText(creditsText = getText(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                    creditsLines = sprites[77].wrapText(creditsText, GameScreen.screenWidth - 20, false);
                    creditsY = GameScreen.screenHeight - 32;
                    creditsPhase = 2;
                    playSound(24);
                } else {
                    setState(33);
                    playSound(24);
                }
            }
            // Holding key 11 or key 5 doubles the scroll speed from 2 to 4 pixels per frame.
            int speed = !isKeyDown(11) && !isKeyDown(5) ? 2 : 4;
            // Scroll limits: page 0 stops at y 60, page 1 at -260, and page 2 at minus 23 times
            // its line count, so ten lines give -230. At speed 2, page 1 takes (208+260)/2 = 234
            // frames.
            if (creditsPhase == 1 && creditsY > -260 || creditsPhase == 0 && creditsY > 60 || creditsPhase == 2 && creditsY > creditsLines[0] * -23) {
                creditsY -= speed;
            } else if (creditsPhase == 0) {
                creditsText = getText(156);
                creditsLines = sprites[77].wrapText(creditsText, GameScreen.screenWidth - 20, false);
                creditsY = GameScreen.screenHeight - 32;
                creditsPhase = 1;
            } else if (creditsPhase == 1) {
                creditsText = formatText(creditsText = getText(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                creditsLines = sprites[77].wrapText(creditsText, GameScreen.screenWidth - 20, false);
                creditsY = GameScreen.screenHeight - 32;
                creditsPhase = 2;
            } else {
                setState(33);
            }
        }
        if (phase == 2) {
            setClip(graphics, 0, 0, ScreenMetrics.WIDTH, ScreenMetrics.HEIGHT);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (creditsPhase == 0) {
                // The image's y is kept at no less than 93, so it settles while creditsY keeps
                // falling toward 60.
                uiSprites[5].paintFrame(graphics, 0, 137, creditsY < 93 ? 93 : creditsY, 0, 0, 0);
            } else {
                int palette = sprites[77].getPalette();
                sprites[77].setPalette(1);
                sprites[77].lineSpacing = 10;
                // Text is centred on the screen with anchor 17, using a line spacing of 10 that
                // resetSpacing undoes afterwards.
                sprites[77].drawWrappedText(graphics, creditsText, creditsLines, GameScreen.screenWidth >> 1, creditsY, 0, 999, 17, -1);
                sprites[77].resetSpacing();
                sprites[77].setPalette(palette);
            }
            // Gradients over the bottom half and top eighth fade the text at the edges.
            fillGradient(0, GameScreen.screenHeight >> 1, GameScreen.screenWidth, GameScreen.screenHeight >> 1, -16777216, 0, 16);
            fillGradient(0, 0, GameScreen.screenWidth, GameScreen.screenHeight >> 3, -16777216, 0, 32);
        }
    }

    /**
     * Phase 1 applies the music choice and then switches to state 4. When menu item 10 was
     * changed, optionValue 1 turns music on and any other value turns it off. forceMusic overrides
     * this by turning music on and applying it.
     */
    private static void startGameScreen(int phase) {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            loadStep = 1;
            loadCounter = 0;
        }
        if (phase == 1) {
            if (optionChanged) {
                optionChanged = false;
                if (menuIndex == 10) {
                    if (optionValue == 1) {
                        musicEnabled = true;
                        musicActive = true;
                    } else {
                        musicEnabled = false;
                        musicActive = false;
                    }
                }
            }
            if (forceMusic) {
                musicEnabled = true;
                musicActive = true;
                applyMusicSetting();
            }
            menuState = 1;
            returnScreen = 34;
            activeTable = defaultTable;
            setState(4);
            stageIndex = 9;
        }
        if (phase == 2) {
            // Phase 2 prepares the first tile map at origin 0, 0.
            prepareTiles(tileMaps[0][0], 0, 0);
        }
        if (phase == 4) {
            pauseShown = false;
            // Phase 4 sets optionValue back to 1 when the option is unlocked and pendingOption is
            // 1.
            if (optionUnlocked && pendingOption == 1) {
                optionValue = 1;
            }
        }
    }

    /**
     * Draws dialog entry dialogIndex according to its style. Style 6 is a full-screen panel of 8
     * lines, 330 pixels wide. Styles 4 and 5 are centred text without a portrait. Styles 0 to 3
     * are portrait boxes: even styles put the portrait on the left and odd ones on the right, and
     * styles below 2 use the top box while 2 and 3 use the bottom. A null text draws nothing.
     */
    private static void drawDialog() {
        GameGraphics gfx = GameScreen.graphics;
        Sprite font = sprites[77];
        String text = dialogTexts[dialogIndex];
        if (text != null) {
            int style = dialogStyles[dialogIndex];
            if (style == 6) {
                // Style 6 dims the whole screen, then animates a border at y 0 and y 190 and an
                // icon, all stepped by frameCounter.
                setFillColor(-1342177280);
                fillAlphaRect(GameScreen.graphics, 0, 0, ScreenMetrics.WIDTH, ScreenMetrics.HEIGHT);
                int borderFrames = sprites[53].getFrameCount(3);
                int borderFrame = frameCounter % borderFrames;
                sprites[53].paintAnimFrame(GameScreen.graphics, 3, borderFrame, 0, 0, 0, 0, 0);
                sprites[53].paintAnimFrame(GameScreen.graphics, 3, borderFrame, 0, 190, 0, 0, 0);
                int iconFrames = sprites[23].getFrameCount(51);
                int iconFrame = frameCounter % iconFrames;
                sprites[23].paintAnimFrame(GameScreen.graphics, 51, iconFrame, 0, 0, 0, 0, 0);
                // Mission 26 titles the panel with text 162; every other mission uses 161.
                if (missionId == 26) {
                    sprites[77].drawString(GameScreen.graphics, getText(162), 150, 38, 0);
                } else {
                    sprites[77].drawString(GameScreen.graphics, getText(161), 150, 38, 0);
                }
            } else if (dialogIndex > 0 && (style < 2 && dialogStyles[dialogIndex - 1] >= 2 || style >= 2 && dialogStyles[dialogIndex - 1] < 2) && style < 4) {
                // the previous line stays visible when the speaker's box is on the other side
                GameGraphics previousGfx = GameScreen.graphics;
                Sprite previousFont = sprites[77];
                String previousText = dialogTexts[dialogIndex - 1];
                if (previousText != null) {
                    short[] lines = previousFont.wrapText(previousText, 300, false);
                    int portrait = dialogPortraits[dialogIndex - 1];
                    int previousStyle = dialogStyles[dialogIndex - 1];
                    int portraitX;
                    int textX;
                    if (previousStyle % 2 == 0) {
                        portraitX = 35;
                        textX = 92;
                    } else {
                        portraitX = 350;
                        textX = 10;
                    }
                    int portraitY;
                    int textY;
                    int firstLine;
                    if (previousStyle < 2) {
                        portraitY = 100;
                        sprites[22].paintFrame(GameScreen.graphics, 1, 0, 43, 0, 0, 0);
                        textY = 50;
                        firstLine = 0;
                    } else {
                        portraitY = 188;
                        sprites[22].paintFrame(GameScreen.graphics, 1, 0, 130, 0, 0, 0);
                        textY = 140;
                        firstLine = 0;
                    }
                    // start at the last page of three lines
                    for (; firstLine < lines[0] - 3; firstLine += 3) {}
                    previousFont.drawWrappedText(previousGfx, previousText, lines, textX, textY, firstLine, 3, 20, -1);
                    previousFont.resetSpacing();
                    previousFont.endText();
                    sprites[25].paintAnimFrame(GameScreen.graphics, portrait, frameCounter % sprites[25].getFrameCount(portrait), portraitX, portraitY, 0, 0, 0);
                }
            }
            int wrapWidth = 300;
            int linesPerPage;
            if (style == 6) {
                wrapWidth = 330;
                linesPerPage = 8;
            } else if (style >= 4) {
                wrapWidth = 300;
                linesPerPage = 3;
            } else {
                linesPerPage = 3;
            }
            // wrapText returns the line count at index 0 and three shorts per line after it. The
            // short at 3k+1 of the page's last line k is the reveal limit.
            short[] lines = font.wrapText(text, wrapWidth, false);
            short lineCount = lines[0];
            // For a 5-line text on the first page with 3 lines per page, k is 2 and the limit is
            // lines[7]. For a 2-line text, k is 1 and the limit is lines[4].
            short pageEnd = lineCount > dialogLineStart[0] + linesPerPage ? lines[(dialogLineStart[0] + linesPerPage - 1) * 3 + 1] : lines[(lineCount - 1) * 3 + 1];
            // In missions 24 to 28 drawing reveals one more character per frame, on top of the 3
            // per frame added by gameplayScreen.
            if ((missionId == 28 || missionId == 27 || missionId == 24 || missionId == 25 || missionId == 26) && dialogCharsShown[0] < pageEnd) {
                dialogCharsShown[0]++;
            }
            int portrait = dialogPortraits[dialogIndex];
            int portraitX;
            int textX;
            if (style == 6) {
                portraitX = 0;
                textX = 35;
            } else if (style != 4 && style != 5) {
                if (style % 2 == 0) {
                    portraitX = 35;
                    textX = 92;
                } else {
                    portraitX = 350;
                    textX = 10;
                }
            } else {
                textX = ScreenMetrics.WIDTH >> 1;
                portraitX = 0;
            }
            int portraitY;
            int textY;
            if (style == 6) {
                portraitY = 0;
                textY = 70;
            } else if (style >= 2 && style != 4) {
                textY = style == 5 ? 156 : 140;
                sprites[22].paintFrame(GameScreen.graphics, 1, 0, 130, 0, 0, 0);
                portraitY = 188;
            } else {
                textY = style == 4 ? 80 : 50;
                sprites[22].paintFrame(GameScreen.graphics, 1, 0, 43, 0, 0, 0);
                portraitY = 100;
            }
            // The prompt (text 83) blinks on bit 0x200 of the system clock, so it switches every
            // 512 ms, in missions 24, 25 and 28. It sits at y 190 for the bottom box and 103 for
            // the top.
            if ((missionId == 28 || missionId == 24 || missionId == 25) && (System.currentTimeMillis() & 0x200L) != 0L) {
                if (style >= 2 && style != 4) {
                    font.drawString(GameScreen.graphics, getText(83), ScreenMetrics.WIDTH >> 1, 190, 1);
                } else {
                    font.drawString(GameScreen.graphics, getText(83), ScreenMetrics.WIDTH >> 1, 103, 1);
                }
            }
            // Styles 4 and 5 use anchor 3; other styles use anchor 20. Only dialogCharsShown[0]
            // characters of the page are drawn.
            if (style >= 4 && style != 6) {
                font.drawWrappedText(gfx, text, lines, textX, textY, dialogLineStart[0], linesPerPage, 3, dialogCharsShown[0]);
            } else {
                font.drawWrappedText(gfx, text, lines, textX, textY, dialogLineStart[0], linesPerPage, 20, dialogCharsShown[0]);
            }
            font.resetSpacing();
            font.endText();
            // Portraits are drawn only for the box styles below 4, animated by frameCounter modulo
            // the portrait's frame count.
            if (style < 4) {
                sprites[25].paintAnimFrame(GameScreen.graphics, portrait, frameCounter % sprites[25].getFrameCount(portrait), portraitX, portraitY, 0, 0, 0);
            }
        }
    }

    /**
     * Zeroes every byte of actorSave and resets the marker; actorSave must already be allocated.
     */
    static void clearActorSave() {
        for (int index = 0; index < actorSave.length; index++) {
            actorSave[index] = 0;
        }
        actorSaveMarker = 147;
    }

    // Copies the red channel into green and blue, keeping alpha and red.
    static final int spreadRedChannel(int color) {
        // For 0x80123456, red is 0x12; keeping 0x80120000 and adding 0x1200 and 0x12 gives
        // 0x80121212.
        int red = color >> 16 & 0xff & 0xff;
        return red | (~0xffff & color | red << 8);
    }

    /**
     * Persists scoreData under the record name AC3_SCORE.
     */
    private static void saveScores() {
        saveRecord("AC3_SCORE", scoreData);
    }

    /**
     * Handler for the gameplay state. Phase 0 loads or resumes a stage; phase 1 advances the game,
     * pages the dialog and checks for pause; phase 2 draws; phases 4 and 5 clear and set
     * pauseShown.
     */
    private void gameplayScreen(int phase) {
        if (phase == 0) {
            setSoftKeys(-1, -2, false);
            // Game mode 4 starts the stage afresh. It clears the level data, actors, per-level
            // counters, letterbox and saved music, then loads the stage named by
            // STAGE_IDS[stageIndex]. The flag passed to loadStage is true only for stage type 2,
            // the type that draws the timer gauge.
            if (gameMode == 4) {
                uiSprites[10] = null;
                clearLevelData();
                for (int index = 0; index < actors.length; index++) {
                    actors[index] = null;
                }
                levelTimer = 0;
                playTime = 0;
                levelScore = 0;
                livesLost = 0;
                levelKills = 0;
                levelPickups = 0;
                letterboxTarget = 0;
                savedMusic = -1;
                savedMusicFlag = false;
                loadStage(Input.STAGE_IDS[stageIndex], stageTypes[stageIndex] == 2);
                initStage();
            }
            activeTable = null;
            if (loadSavedGame) {
                // A stored AC3_RECORD whose first value is nonzero restores actors from AC3_ACTOR.
                // If there is no record or that value is 0, a blank 64-byte record is used. The
                // flag is then cleared, so loading happens only once.
                if ((Actor.recordData = loadRecord("AC3_RECORD")) != null && readRecordValue(Actor.recordData, 0) != 0) {
                    actorSave = loadRecord("AC3_ACTOR");
                    restoreActors(true);
                } else {
                    Actor.recordData = new byte[64];
                }
                loadSavedGame = false;
            } else if (gameMode == 4) {
                Actor.recordData = new byte[64];
                resetProgress();
                resetActors();
            }
            pauseBlocked = false;
            // Resumes the track remembered when pause opened; savedMusicFlag picks 0 instead of 1
            // as the second argument. Both values are then cleared so the track is not replayed.
            if (savedMusic >= 0) {
                playMusic(savedMusic, savedMusicFlag ? 0 : 1);
                savedMusic = -1;
                savedMusicFlag = false;
            }
        }
        if (phase == 1) {
            // Play time keeps counting during events unless pauseTimerInEvents is set.
            if (!hasPendingEvents() || !pauseTimerInEvents) {
                playTime += frameDelta;
            }
            updateGame();
            // Reveals 3 characters per frame up to the page limit, then waits until dialogWait
            // passes 20, which is 21 frames. After that it turns to the next page or the next
            // entry. With 7 lines, the page start goes 0, 3, 6; at 6 no further page fits, so
            // dialogIndex advances. Dialog ends when dialogIndex reaches dialogCount.
            if (dialogActive) {
                Sprite font = sprites[77];
                String text = dialogTexts[dialogIndex];
                int linesPerPage = 3;
                if (dialogStyles[dialogIndex] == 6) {
                    linesPerPage = 8;
                }
                if (text != null) {
                    short[] lines = font.wrapText(text, dialogStyles[dialogIndex] == 6 ? 330 : 300, false);
                    short lineCount = lines[0];
                    short pageEnd = lineCount > dialogLineStart[0] + linesPerPage ? lines[(dialogLineStart[0] + linesPerPage - 1) * 3 + 1] : lines[(lineCount - 1) * 3 + 1];
                    if (dialogCharsShown[0] < pageEnd) {
                        dialogCharsShown[0] += 3;
                    } else if (++dialogWait > 20) {
                        if (dialogLineStart[0] < lineCount - linesPerPage) {
                            dialogLineStart[0] = dialogLineStart[0] + linesPerPage;
                            dialogCharsShown[0] = 0;
                        } else {
                            dialogCharsShown[0] = 0;
                            dialogLineStart[0] = 0;
                            dialogIndex++;
                        }
                        if (dialogIndex >= dialogCount) {
                            dialogActive = false;
                        }
                        dialogWait = 0;
                    }
                }
            }
            int key = getKeyEvent();
            // Pause opens only when not blocked, on key 18, on a pending pause request not yet
            // shown, or when pressedKey matches the pause or menu key. The playing track on
            // channel 0 is saved first so phase 0 can resume it, and any exception while reading
            // it is ignored.
            if (!pauseBlocked && (key == 18 || pauseRequested && !pauseShown || pressedKey == pauseKey || pressedKey == menuKey)) {
                pauseShown = true;
                try {
                    if (musicActive && AnimPlayer.isPlaying(0)) {
                        savedMusic = AnimPlayer.getTrack(0);
                    }
                } catch (Exception e) {}
                playSound(24);
                setState(20);
            }
        }
        if (phase == 2) {
            // Until Actor.frameCount passes 2, the screen is filled black instead of drawing the
            // world.
            if (Actor.frameCount > 2) {
                drawGame();
            } else {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, ScreenMetrics.WIDTH, ScreenMetrics.HEIGHT);
            }
        }
        if (phase == 4) {
            pauseShown = false;
        }
        if (phase == 5) {
            pauseShown = true;
        }
    }

    /**
     * Sets the flag that makes updateGame hold actors instead of updating them; it stays set until
     * another method clears it.
     */
    public static void haltWorld() {
        worldHalted = true;
    }
}
