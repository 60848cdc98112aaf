package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    public static boolean modeFlag;
    public static int sceneId;
    public static int currentOption;
    private static int pendingAction;
    private static int stateTimer;
    public static int resultValue;
    public static byte[] saveData;
    public static int screenId;
    private static int seqPos4;
    private static Actor[] actorSlots2;
    private static boolean ac3Bonus;
    private static boolean readyFlag;
    private static int scriptPos;
    private static int seqPos2;
    private static int seqPos3;
    private static int seqPos1;
    public static boolean quitRequested;
    private static int currentIndex;
    private static int goalProgress;
    public static Actor focusedActor;
    static int overlayAlpha;
    private static int loadIndex;
    private static int selectedSlot;
    private static int optionIndex;
    private static int selectedIndex2;
    private static boolean loadedFlag;
    private static int menuState;
    private static int actionStep;
    public static boolean needsRedraw;
    private static int[] valueTable;
    public static int levelIndex;
    private static StateTable hud;
    private static int cursorX;
    private static Actor currentSprite;
    public static boolean inGame;
    public static boolean soundOn2;
    private static int pendingAction2;
    private static boolean paused;
    public static int fadeTimer;
    private static int fadeAlpha;
    private static int trackedCount;
    private static boolean inputLocked;
    public static Font[] sprites2;
    static int frameDelta;
    private static int animTick;
    static int animOffset;
    private static boolean hasOverlay;
    public static int animTick2;
    public static int[] activeTable;
    public static int activeCount;
    public static Graphics graphics = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    public static final int[] colorPalette;
    private static String[] stringTable;
    private static int[] colOffsets;
    private static byte[] byteBuffer;
    private static int scrollIndex;
    static int gameMode;
    private static int listTop;
    private static int listIndex;
    private static String[] labelTable;
    private static int[] actionTable;
    private static int[] flagTable;
    private static int[] offsetTable;
    private static int[] indexStack;
    private static int progressValue;
    public static int[] ac3Levels;
    public static int choiceMode;
    public static boolean ac3Active;
    public static boolean optionFlag;
    private static byte[] progressData;
    public static int elapsed;
    public static int comboCount;
    public static int deathCount;
    public static int bonusA;
    public static int bonusB;
    public static boolean isBusy;
    public static byte[] levelData;
    static short[][][] tileMap;
    static Font[] sprites;
    static int[][] rectTable;
    private static Actor[] actorSlots;
    private static int bankIndex;
    private static boolean pendingFlag;
    private static int[] keySeqA;
    private static int[] keySeqB;
    private static int[] bankTable;
    private static int[] keySeqD;
    private static int[] keySeqE;
    private static boolean skipIntro;
    public static boolean bloodEnabled;
    public static boolean sequenceDone;
    static boolean flipped;
    static int levelRow;
    static int levelBonus;
    private static int slotTotal;
    private static int slotCount2;
    private static int scrollOffset2;
    public static boolean hideMenu;
    private static boolean autoScroll;
    public static boolean menuOpen;
    private static int textTimer;
    private static String[] levelNames;
    private static int[] glyphSizes;
    private static int[] choiceCounts;
    private static int[] choiceIndexes;
    private static boolean timerHeld;
    private static int lastLevel;
    private static GameEngine[] trackedActors;
    private static int idleLimit;
    private static int cachedHeight = -6;
    private static GameEngine popup;
    private static int healthClipX;
    private static int dirtyFlag;
    private static int hudTop;
    public static boolean exitRequested2;
    public static int toastTimer;
    public static String toastText;
    public static boolean hasBanner;
    public static String bannerText;
    public static int flashTimer;
    public static int flashColor;

    private void drawGame() {
        int width = screenWidth;
        int height = screenHeight;
        setClip(graphics, 0, 0, width, height);
        GameEngine.redraw(0);

        if (GameEngine.player.state == 458752) {
            // The overlay value goes into the alpha byte of the ARGB colour. Starting from 0, it
            // steps 85, 170, 255, so scene 32 is requested on the third frame.
            int rgb2 = overlayAlpha << 24;
            fillGradient(0, 0, Screen.screenWidth, Screen.screenHeight, rgb2, rgb2, 16);
            int i = overlayAlpha + 85;
            overlayAlpha = i;
            if (i >= 255) {
                overlayAlpha = 255;
                switchState(32);
            }
        }

        // The popup is drawn for a single frame and is always cleared after rendering. It has to
        // be set again every frame to stay visible.
        GameEngine shownPopup = popup;
        if (shownPopup != null) {
            if (shownPopup.hasFlag(32) || shownPopup.hasFlag(4096)) {
                popup = null;
            }
            shownPopup.render(14, -1, -1);
            popup = null;
        }
        // The font palette is saved so that every palette change below can be undone.
        int originalColor = sprites2[77].getPalette();
        // The HUD is hidden during a banner, a fade, or a frame with exitRequested2 set. That flag
        // is cleared below, so it hides the HUD for one frame only.
        if (!hasBanner && fadeTimer <= 0 && !exitRequested2) {
            int offsetY = 0;
            int offsetX = 0;
            // Shake the HUD while the screen shake is running
            if (GameEngine.shakeTimer > 0 && screenId == 27 && !inGame) {
                offsetY = getOffset(-3, 4);
                offsetX = getOffset(-3, 4);
            }

            currentSprite.paint();
            // While shaking, odd shakeTimer values swap in frame 108, which makes the HUD blink.
            if (GameEngine.shakeTimer <= 0 || (GameEngine.shakeTimer & 1) == 0 || screenId != 27 || inGame) {
                sprites2[23].drawFrame(graphics, 109, offsetX, offsetY, 0, 0, 0);
                if (levelIndex != 3 && levelIndex != 7) {
                    sprites2[22].drawFrame(graphics, 3, offsetX, offsetY, 0, 0, 0);
                } else {
                    sprites2[22].drawFrame(graphics, 2, offsetX, offsetY, 0, 0, 0);
                }
            } else {
                sprites2[23].drawFrame(graphics, 108, offsetX, offsetY, 0, 0, 0);
            }
            // Health is counted in units of 64, and each drawn bar segment covers two units. A max
            // health of 640 is 10 units, which is 5 segments, so 4 is passed.
            sprites2[23].drawAnimationFrame(graphics, 49, (GameEngine.player.getMaxHealth() / 64 >> 1) - 1, offsetX, offsetY, 0, 0, 0);
            int healthUnits = GameEngine.player.hitPoints / 64;
            if (healthUnits > 0) {
                if ((healthUnits & 1) == 0) {
                    sprites2[23].drawAnimationFrame(graphics, 21, (healthUnits >> 1) - 1, offsetX, offsetY, 0, 0, 0);
                } else {
                    // An odd unit count clips the last bar segment to half its width
                    int clipX = healthClipX + offsetX;
                    // Segments are 11 px apart. The clip keeps half of the extra segment drawn
                    // below. For 5 units the width is 2 * 11 + 6 = 28, plus the shake offset.
                    int clipWidth = healthUnits / 2 * 11 + 5 + 1 + offsetX;
                    int clipHeight = Screen.screenHeight;
                    setClip(graphics, clipX, 0, clipWidth, clipHeight);
                    sprites2[23].drawAnimationFrame(graphics, 21, healthUnits >> 1, offsetX, offsetY, 0, 0, 0);
                    // The full view clip is restored so that later HUD drawing is not cut off.
                    setClip(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                }
            }

            sprites2[77].setPalette(5);
            sprites2[77].drawNumber(graphics, GameEngine.player.stats[1], 10, 0, dirtyFlag, hudTop, 0, true);
            sprites2[77].setPalette(originalColor);
            if ((GameEngine.hudFlags & 2048) != 0 && GameEngine.player.isReady() && GameEngine.player.stats[6] > 0 && hasUnlockedLevel()) {
                if (screenId != 28) {
                    GameEngine.drawEffect(23, 31, GameEngine.cameraX + 270, GameEngine.cameraY + 180, 0, -1);
                }
                if ((GameEngine.hudFlags & 4096) == 0) {
                    GameEngine.drawEffect(20, 135, GameEngine.player.x, GameEngine.player.y - 110, 0, -1);
                }
                sprites2[77].setPalette(2);
                sprites2[77].setPalette(originalColor);
                sprites2[77].drawNumber(graphics, GameEngine.player.stats[6], 10, 0, Screen.screenWidth - 40, Screen.screenHeight - 40, 0, true);
            }

            GameEngine.player.render(14, -1, -1);
            // The remaining count, 2 - deathCount, is drawn at the four diagonal 1-px offsets
            // around (59, 41) in palette 2. It is then drawn at the centre in the original
            // palette, which gives an outlined number.
            if (choiceMode == 2) {
                sprites2[77].setPalette(2);
                sprites2[77].drawString(graphics, "X", 44, 41, 0);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 60, 42, 0, true);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 60, 40, 0, true);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 58, 42, 0, true);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 58, 40, 0, true);
                sprites2[77].setPalette(originalColor);
                sprites2[77].drawNumber(graphics, 2 - deathCount, 10, 0, 59, 41, 0, true);
            }
        }
        if (colOffsets[levelIndex] == 2) {
            int i5 = GameEngine.player.stats[7];
            if (i5 > 0 && i5 != 999) {
                if (i5 < 150) {
                    Font timerFont = sprites2[23];
                    timerFont.drawModule(graphics, timerFont.getFrameModule(5, animTick % sprites2[23].getFrameCount(5)), 12, 142, 0, animOffset);
                } else {
                    Font timerFont2 = sprites2[23];
                    timerFont2.drawModule(graphics, timerFont2.getFrameModule(3, 0), 12, 142, 0, animOffset);
                }
                // The gauge y follows the remaining value. 600 gives 52, 300 gives 97 and 0 gives
                // 142. Below 150 the icon animates, and 999 hides the timer.
                sprites2[23].drawModule(graphics, sprites2[23].getFrameModule(4, 0), 7, (600 - i5) * 90 / 600 + 52, 0, animOffset);
            }
            if (GameEngine.player.stats[25] > 0) {
                GameEngine.drawEffect(23, 46, GameEngine.cameraX, GameEngine.cameraY, 0, -1);
            }
        }
        exitRequested2 = false;
        if (menuOpen) {
            drawLevelList();
        }
        if (toastTimer > 0 && toastText != null && GameEngine.player.actionId != 13) {
            try {
                sprites2[77].prepareText(toastText, null);
                // The slide distance is the text width plus 10.
                int lineHeight = Font.lastTextWidth + 10;
                int headerY = 260;
                // The toast slides in, stays, then slides out
                if (toastTimer >= 3300) {
                    // toastTimer counts down by frameDelta. From 3600 to 3300 the text slides in
                    // from x = -distance to 0. It stays still down to 300, then slides back out
                    // while the background drops.
                    fillGradient(0, headerY, Screen.screenWidth, Screen.gapSize, 0, -16777216, 32);
                    int toastX = -((toastTimer - 3300) * lineHeight / 300);
                    sprites2[77].drawString(graphics, toastText, toastX + 20, 280, 0);
                    graphics.setColor(16777215);
                    int lineWidth = Font.lastTextWidth + 20 + 10;
                    fillRect(graphics, toastX, 295, lineWidth, 2);
                } else if (toastTimer >= 300) {
                    fillGradient(0, headerY, Screen.screenWidth, Screen.gapSize, 0, -16777216, 32);
                    sprites2[77].drawString(graphics, toastText, 20, 280, 0);
                    graphics.setColor(16777215);
                    int lineWidth2 = Font.lastTextWidth + 20 + 10;
                    fillRect(graphics, 0, 295, lineWidth2, 2);
                } else {
                    fillGradient(0, Screen.gapSize * (300 - toastTimer) / 300 + headerY, Screen.screenWidth, Screen.gapSize, 0, -16777216, 32);
                    // For example, at toastTimer 150 the text sits half the distance off screen.
                    int toastX2 = -lineHeight * (300 - toastTimer) / 300;
                    sprites2[77].drawString(graphics, toastText, toastX2 + 20, 280, 0);
                    graphics.setColor(16777215);
                    int lineWidth3 = Font.lastTextWidth + 20 + 10;
                    fillRect(graphics, toastX2, 295, lineWidth3, 2);
                }
                toastTimer -= frameDelta;
            } catch (Exception e) {
            }
        }

        // The banner is cleared before it is drawn, so it shows for one frame unless it is set
        // again. The text wraps at 220 px.
        if (hasBanner) {
            hasBanner = false;
            try {
                Font font2 = sprites2[77];
                short[] param = font2.wrapText(bannerText, 220, true);
                fillGradient(0, 0, Screen.screenWidth, 110, -16777216, 0, 32);
                font2.drawString(graphics, bannerText, param, 10, 10, 0, 999, 20, -1);
            } catch (Exception e2) {
            }
        }
        if (fadeTimer > 0) {
            // fadeAlpha moves toward fadeTimer by at most 20 per frame, and a gap under 20 snaps
            // to the target. Going from 0 to 100 takes 5 frames.
            if (fadeTimer != fadeAlpha) {
                int diff = fadeTimer - fadeAlpha;
                if (diff <= -20 || diff >= 20) {
                    fadeAlpha += diff > 0 ? 20 : -20;
                } else {
                    fadeAlpha = fadeTimer;
                }
            }
            int width2 = Screen.screenWidth;
            int height2 = Screen.screenHeight;
            setClip(graphics, 0, 0, width2, height2);
            if (fadeAlpha > 0) {
                graphics.setColor(0);
                int i6 = Screen.screenWidth;
                int offset = fadeAlpha;
                // Black bars of height fadeAlpha cover the top and bottom. An edge line is added
                // only while the bars are no taller than half the view.
                fillRect(graphics, 0, 0, i6, offset);
                fillRect(graphics, 0, Screen.screenHeight - fadeAlpha, Screen.screenWidth, fadeAlpha);
                if (fadeAlpha <= (Screen.screenHeight >> 1)) {
                    graphics.setColor(9221549);
                    fillRect(graphics, 0, fadeAlpha, Screen.screenWidth, 1);
                    fillRect(graphics, 0, Screen.screenHeight - fadeAlpha, Screen.screenWidth, 1);
                }
            }
        }

        if (StateTable.dragActive) {
            int pressed = StateTable.getHoverKey();
            if (!menuOpen) {
                if (pressed != -1) {
                    // The pressed frame number is offset by 49. -1 means nothing is pressed, and
                    // frame 4 is shown instead.
                    sprites[7].drawFrame(graphics, pressed - 49, 60, StateTable.menuBaseY, 0, 0, 0);
                } else {
                    sprites[7].drawFrame(graphics, 4, 60, StateTable.menuBaseY, 0, 0, 0);
                }
            }
            if (screenId == 27 && (levelIndex == 2 || levelIndex == 6)) {
                hud.bindKeys(5, 13);
            } else {
                hud.bindKeys(5, 9);
                hud.bindKeys(14, 15);
            }
            hud.draw(graphics, 14);
            hud.draw(graphics, 5);
        }

        hud.draw(graphics, 0);
        // flashColor acts as a moving counter: it advances 7 per frame until it reaches the view
        // width. Then it takes the value checked above, which stops this block.
        if (flashColor != -86065491 && flashTimer > 0) {
            // The label is hidden on ticks divisible by 5, which makes it flicker.
            if (animTick2 % 5 != 0) {
                int test = sprites2[77].getPalette();
                sprites2[77].setPalette(4);
                sprites2[77].drawString(graphics, getLabel(94), Screen.centerX, 60, 17);
                sprites2[77].setPalette(test);
            }
            int test2 = flashColor + 7;
            flashColor = test2;
            if (test2 >= Screen.screenWidth) {
                flashColor = -86065491;
            }
            flashTimer -= frameDelta;
        }
        // The list keeps drawing until currentIndex reaches goalProgress.
        if ((autoScroll || screenId == 28) && currentIndex != goalProgress) {
            drawLevelList();
        }
    }

    /**
     * screen selects the phase: 0 sets up, 1 handles input, 2 draws. The other menu screens follow
     * the same pattern.
     */
    private static void runMenuScreen(int screen) {

        if (screen == 0) {
            setMode(2, -1, false);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;

            selectedIndex2 = 0;
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(35, -1);

            actorSlots2[1] = new Actor(sprites[1], 0, 0);

            actorSlots2[1].setAnimation(36, -1);
        }

        if (screen == 1) {
            // Once pendingAction is 4, input is ignored and cursorX is reset, so a confirmed
            // choice is not processed twice.
            int key = findNegativeIndex();
            if (pendingAction == 4) {
                key = -1;
                cursorX = 0;
            }

            // Keys 3/10 move back and keys 4/12 move forward, both wrapping around the page count.
            if (key == 3 || key == 10) {
                queueEvent(23);
                selectedIndex2--;
                if (selectedIndex2 < 0) {
                    selectedIndex2 = scrollOffset2 - 1;
                }
            } else if (key == 4 || key == 12) {
                queueEvent(23);
                selectedIndex2++;
                if (selectedIndex2 > scrollOffset2 - 1) {
                    selectedIndex2 = 0;
                }
            } else if (key == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 6;
            }

            updateScene(true);
            needsRedraw = true;
        }

        if (screen == 2 && (needsRedraw || hasOverlay)) {
            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
            applySetting(24);
            drawLayoutFrame(selectedIndex2 + 25, 24, tileMap[24][5], 0, 0);

            drawLayoutFrame(120, 24, tileMap[24][8], 0, 0);
            drawLayoutFrame(101, 24, tileMap[24][9], 0, 0);
            drawLayoutFrame(82, 24, tileMap[24][10], 0, 0);

            short tmp = tileMap[24][9][2];
            short tmp2 = tileMap[24][10][2];
            short tmp3 = tileMap[24][9][5];
            short tmp4 = tileMap[24][9][6];
            short tmp5 = tileMap[24][10][5];
            short tmp6 = tileMap[24][10][6];
            short tmp7 = tileMap[24][11][10];
            short tmp8 = tileMap[24][11][9];
            short tmp9 = tileMap[24][11][8];

            // Each page holds 9 records of 3 bytes: a score and a rank
            int p1 = selectedIndex2 * 27;
            for (int i = 0; i < 9; i++) {
                drawLayoutFrame(40 + i, 24, tileMap[24][11 + i], 0, 0);
                short tmpY = tileMap[24][11 + i][3];
                short highValue = readShort(progressData, p1 + (i * 3));
                byte highLevel = progressData[p1 + (i * 3) + 2];
                // -1 in either field marks an empty record, which is shown as "-".
                if (highValue == -1 || highLevel == -1) {
                    drawLayoutText("-", tmp, tmpY, tmp3, tmp4, tmp7, tmp8, tmp9);
                    drawLayoutText("-", tmp2, tmpY, tmp5, tmp6, tmp7, tmp8, tmp9);
                } else {
                    String str1 = "" + ((int) highValue);
                    if (highValue >= 1000 && getLabel(122) != null) {
                        // The separator label goes after the first digit, so 1234 becomes "1" +
                        // separator + "234".
                        str1 = str1.substring(0, 1) + getLabel(122) + str1.substring(1, 4);
                    }
                    drawLayoutText(str1, tmp, tmpY, tmp3, tmp4, tmp7, tmp8, tmp9);
                    // Rank 5 shows "S". Any other rank counts back from 'E': 0 gives E, 1 gives D,
                    // 4 gives A.
                    drawLayoutText(highLevel == 5 ? "S" : "" + ((char) (69 - ((int) highLevel))), tmp2, tmpY, tmp5, tmp6, tmp7, tmp8, tmp9);
                }
            }
            hud.draw(graphics, 4);
            hud.draw(graphics, 6);
            // Leaving needsRedraw set makes this page redraw every frame.
            needsRedraw = true;
        }
    }

    // Starts the pending level event: the script with that id.
    private static void startEvent(int id) {
        showMessage(findLevelIndex(id), false, false, true);
    }

    // Leaving the in-game dialogue lets the world run again.
    private static void stopAnimation() {
        paused = false;
    }

    private void updateFrame() {
        GameEngine.beginFrame();
        // Key sequences are checked every frame, before the world updates.
        checkCheatCode();
        GameEngine.frameCount++;
        if (hasActiveLevels()) {
            updateScripts();
        } else if (!paused && lastLevel > 0) {
            paused = true;
            startEvent(lastLevel);
            if (pendingAction2 >= 0) {
                showMessage(pendingAction2, false, false, true);
                pendingAction2 = -1;
            }
        }
        // quitRequested forces the pause and stops time every frame while it is set.
        if (quitRequested) {
            paused = true;
            GameEngine.setTimeScale(0);
        }
        if (!paused) {
            GameEngine.updateWorld();
            currentSprite.update(frameDelta);
        } else {
            GameEngine.setTimeScale(0);
            GameEngine.updatePaused();
        }
        // soundOn2 drains every pending event within this frame, then clears itself.
        if (soundOn2) {
            while (hasActiveLevels() && soundOn2) {
                updateScripts();
            }
            soundOn2 = false;
        }
    }

    private static void runOptionsScreen(int screen) {
        if (screen == 0) {
            setMode(2, -1, false);
            menuState = 1;
            actionStep = 0;
            optionIndex = 0;
            needsRedraw = true;
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(35, -1);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);

            actorSlots2[1].setAnimation(36, -1);
        }
        if (screen == 1) {
            int key = findNegativeIndex();
            if (pendingAction == 4) {
                cursorX = 0;
                key = -1;
            }
            // Here keys 3/10 move forward and 4/12 move back, the reverse of the page screen.
            if (key == 3 || key == 10) {
                queueEvent(23);
                optionIndex++;
                if (optionIndex > slotCount2 - 1) {
                    optionIndex = 0;
                }
            } else if (key == 4 || key == 12) {
                queueEvent(23);
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = slotCount2 - 1;
                }
            } else if (key == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 17;
            }
            updateScene(true);
            needsRedraw = true;
        }
        if (screen == 2 && (needsRedraw || hasOverlay)) {
            applySetting(23);
            drawLayoutFrame(57, 23, tileMap[23][6], 0, 0);
            // Option 6 uses frame 119 instead of following the 102 + index run.
            if (optionIndex == 6) {
                drawLayoutFrame(119, 23, tileMap[23][5], 0, 0);
            } else {
                drawLayoutFrame(optionIndex + 102, 23, tileMap[23][5], 0, 0);
            }

            // The number is shown 1-based.
            drawString("" + (optionIndex + 1), tileMap[23][8], 0, 0, -1);

            hud.draw(graphics, 4);
            hud.draw(graphics, 6);
            needsRedraw = true;
        }
    }

    private static void runSlotScreen(int screen) {
        if (screen == 0) {
            setMode(2, -1, false);
            menuState = 1;
            actionStep = 0;
            selectedSlot = 0;
            needsRedraw = true;
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(35, -1);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);

            actorSlots2[1].setAnimation(36, -1);
        }
        if (screen == 1) {
            int key = findNegativeIndex();
            if (pendingAction == 4) {
                cursorX = 0;
                key = -1;
            }
            if (key == 3 || key == 10) {
                queueEvent(23);
                selectedSlot++;
                if (selectedSlot > slotTotal - 1) {
                    selectedSlot = 0;
                }
            } else if (key == 4 || key == 12) {
                queueEvent(23);
                selectedSlot--;
                if (selectedSlot < 0) {
                    selectedSlot = slotTotal - 1;
                }
            } else if (key == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 17;
            }
            updateScene(true);
            needsRedraw = true;
        }
        if (screen == 2 && (needsRedraw || hasOverlay)) {
            applySetting(23);
            drawLayoutFrame(117, 23, tileMap[23][6], 0, 0);
            // Slots 5 and 6 use frames 121 and 125 instead of following the 109 + index run.
            if (selectedSlot == 5) {
                drawLayoutFrame(121, 23, tileMap[23][5], 0, 0);
            } else if (selectedSlot == 6) {
                drawLayoutFrame(125, 23, tileMap[23][5], 0, 0);
            } else {
                drawLayoutFrame(selectedSlot + 109, 23, tileMap[23][5], 0, 0);
            }

            drawString("" + (selectedSlot + 1), tileMap[23][8], 0, 0, -1);

            hud.draw(graphics, 4);
            hud.draw(graphics, 6);
            needsRedraw = true;
        }
    }

    // Matches the pressed key against the cheat key sequences
    private static boolean checkCheatCode() {
        int key = findNegativeIndex();

        // Each sequence keeps its own position. A matching key advances it, and any other key
        // resets it to 0. A key that breaks a sequence is not counted as a fresh start, even if it
        // equals that sequence's first key. No key (-1) keeps the progress.
        if (key == keySeqE[seqPos4]) {
            seqPos4++;
            // Only one sequence can complete per call because each completion returns. A key that
            // completes one sequence is not checked against the later ones.
            if (seqPos4 == keySeqE.length) {
                seqPos4 = 0;
                sequenceDone = true;
                return true;
            }
        } else if (key != -1) {
            seqPos4 = 0;
        }

        if (key == keySeqA[scriptPos]) {
            scriptPos++;
            if (scriptPos == keySeqA.length) {
                scriptPos = 0;
                pendingAction = 2;
                loadScene(getLabel(65));
                skipIntro = !skipIntro;
                return true;
            }
        } else if (key != -1) {
            scriptPos = 0;
        }

        if (key == keySeqB[seqPos2]) {
            seqPos2++;
            if (seqPos2 == keySeqB.length) {
                seqPos2 = 0;
                quitRequested = !quitRequested;
                return true;
            }
        } else if (key != -1) {
            seqPos2 = 0;
        }

        if (key == bankTable[seqPos3]) {
            seqPos3++;
            if (seqPos3 == bankTable.length) {
                seqPos3 = 0;

                if (levelIndex < 8) {
                    for (int i = 0; i < GameEngine.records.length; i++) {
                        GameEngine.records[i] = 0;
                    }
                    saveRecords();
                }

                // This raises the unlocked level for choiceMode to levelIndex + 1, capped at 8.
                // For example, levelIndex 3 gives 4, and levelIndex 8 stays 8. A value already
                // above levelIndex is left as it is.
                if (ac3Levels[choiceMode] <= levelIndex) {
                    ac3Levels[choiceMode] = levelIndex + 1 <= 8 ? levelIndex + 1 : 8;
                }

                ac3Active = true;
                saveProgress(levelIndex < 8 ? levelIndex + 1 : 8);
                activeTable = colorPalette;
                activeCount = 33;
                saveData = null;

                // levelData is read as 8-byte records, leaving out the last 24 bytes. Byte 7 of a
                // record is cleared only when its count is non-zero and the byte is set.
                for (int i = 0; i < levelData.length - 24; i += 8) {
                    int count = read(levelData, i);
                    boolean flagged = levelData[i + 7] != 0;
                    if (count != 0 && flagged) {
                        writeByte(levelData, i + 7, (byte) 0);
                    }
                }
                saveGuild();
                switchState(4);
                return true;
            }
        } else if (key != -1) {
            seqPos3 = 0;
        }

        if (key == keySeqD[seqPos1]) {
            seqPos1++;
            if (seqPos1 == keySeqD.length) {
                seqPos1 = 0;
                bloodEnabled = !bloodEnabled;
                return true;
            }
        } else if (key != -1) {
            seqPos1 = 0;
        }

        return false;
    }

    private static void initActors() {
        Actor actor2;
        actorSlots = null;
        actorSlots = new Actor[5];

        int length = actorSlots.length;
        for (int i = 0; i < length; i++) {
            // Slots 0 to 2 use sprite set 3, and slots 3 and 4 use set 1.
            if (i < 3) {
                actor2 = new Actor(sprites[3], 0, 0);
            } else {
                actor2 = new Actor(sprites[1], 0, 0);
            }
            actorSlots[i] = actor2;
        }
        if (!flipped) {
            actorSlots[0].setAnimation(0, -1);
        } else {
            actorSlots[0].setAnimation(2, -1);
        }
        actorSlots[1].setAnimation(13, -1);
        actorSlots[2].setAnimation(levelRow + 5, -1);
        actorSlots[3].setAnimation(40, -1);
        actorSlots[4].setAnimation(42, -1);

        // These two layout cells in set 8 are overwritten every time the actors are built.
        tileMap[8][24][17] = 3;
        tileMap[8][25][17] = 4;
    }

    private void runGameScreen(int state) {
        if (state == 0) {
            setMode(-1, -2, false);
            // Scene 4 is a fresh start: fonts, counters, the fade and the saved sound index are
            // all reset.
            if (sceneId == 4) {
                sprites[10] = null;

                clearActors();
                int length = trackedActors.length;
                for (int i = 0; i < length; i++) {
                    trackedActors[i] = null;
                }
                trackedCount = 0;
                elapsed = 0;
                comboCount = 0;
                deathCount = 0;
                bonusA = 0;
                bonusB = 0;
                fadeTimer = 0;
                bankIndex = -1;
                pendingFlag = false;
                setMusicTrack(ActorTable.codes[levelIndex], colOffsets[levelIndex] == 2);

                updateStates();
            }
            activeTable = null;
            if (isBusy) {
                byte[] bArr = readFileBytes("AC3_RECORD");
                GameEngine.records = bArr;
                boolean canLoop = false;
                // A missing record file, or one whose first short is 0, starts fresh with 64 empty
                // bytes. Otherwise the saved actor data is loaded and the scene loop is run.
                // isBusy ends false on both paths.
                if (bArr == null || readShort(bArr, 0) == 0) {
                    GameEngine.records = new byte[64];
                } else {
                    saveData = readFileBytes("AC3_ACTOR");
                    runSceneLoop(true);
                }
                isBusy = canLoop;
            } else if (sceneId == 4) {
                GameEngine.records = new byte[64];
                saveRecords();
                saveProgress();
            }
            hideMenu = false;
            // bankIndex is taken from the playing sound when leaving for scene 20. Here it resumes
            // that sound once and is then reset. A fresh start (sceneId 4) sets it to -1 first, so
            // nothing resumes.
            if (bankIndex >= 0) {
                playMusicTrack(bankIndex, pendingFlag ? 0 : 1);
                bankIndex = -1;
                pendingFlag = false;
            }
        }
        if (state == 1) {
            // elapsed stops only while levels are active and timerHeld is set.
            if (!hasActiveLevels() || !timerHeld) {
                elapsed += frameDelta;
            }
            updateFrame();
            if (menuOpen) {
                Font messageFont = sprites2[77];
                String pageText = levelNames[currentIndex];
                int heightValue = glyphSizes[currentIndex];
                int linesPerPage = 3;
                // Texts with glyph size 6 show 8 lines per page, and all others show 3.
                if (heightValue == 6) {
                    linesPerPage = 8;
                }
                if (pageText != null) {
                    short[] pageHeightData = messageFont.wrapText(pageText, 220, false);
                    int totalHeight = pageHeightData[0];
                    // wrapText returns the line count in slot 0, then three shorts per line; the
                    // second short of a line is the target for the reveal counter. The target is
                    // the last line on the page, or the last line of the text when the page is the
                    // final one.
                    int targetHeight = totalHeight > choiceCounts[0] + linesPerPage ? pageHeightData[((linesPerPage + choiceCounts[0]) - 1) * 3 + 1] : pageHeightData[(totalHeight - 1) * 3 + 1];
                    // The text is revealed 3 units per frame. Once the page is fully shown, it
                    // waits until textTimer passes 20, which takes 21 frames, before turning the
                    // page.
                    if (choiceIndexes[0] < targetHeight) {
                        choiceIndexes[0] = choiceIndexes[0] + 3;
                    } else if (++textTimer > 20) {
                        // Turn to the next page of the text, or to the next text
                        if (choiceCounts[0] < totalHeight - linesPerPage) {
                            choiceCounts[0] = choiceCounts[0] + linesPerPage;
                            choiceIndexes[0] = 0;
                        } else {
                            choiceIndexes[0] = 0;
                            choiceCounts[0] = 0;
                            currentIndex++;
                        }
                        // The list closes once currentIndex reaches goalProgress. levelNames is
                        // never read past that point.
                        if (currentIndex >= goalProgress) {
                            menuOpen = false;
                        }
                        textTimer = 0;
                    }
                }
            }
            int key = findNegativeIndex();
            // These triggers open scene 20: key 18, an overlay tap while input is unlocked, or
            // cursorX matching idleLimit or cachedHeight. inputLocked blocks repeats until state 4
            // clears it.
            if (!hideMenu && (key == 18 || (hasOverlay && !inputLocked) || cursorX == idleLimit || cursorX == cachedHeight)) {
                inputLocked = true;
                try {
                    if (ac3Bonus && SoundManager.isChannelPlaying(0)) {
                        bankIndex = SoundManager.getCurrentSound(0);
                    }
                } catch (Exception e) {
                }
                queueEvent(24);
                switchState(20);
            }
        }
        if (state == 2) {
            // For the first two frames the view is filled black instead of the game.
            if (GameEngine.frameCount > 2) {
                drawGame();
            } else {
                graphics.setColor(0);
                int width = Screen.screenWidth;
                int height = Screen.screenHeight;
                fillRect(graphics, 0, 0, width, height);
            }
        }
        if (state == 4) {
            inputLocked = false;
        }
        if (state == 5) {
            inputLocked = true;
        }
    }
}
