package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Each screen handler takes a step: 0 enters, 1 updates, 2 draws, 3 drops per-screen actors, and
 * 4, where handled, re-enables input and restores choiceMode.
 */
public final class GameScreen extends BaseCanvas
implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {

    private static boolean paused;
    public static boolean soundOn;
    private static byte[] mapTiles;
    private static short[] shortBuffer;
    public static int screenId;
    private static int phase;
    private static int elapsedTicks;
    public static int selectedIndex;
    public static int sceneId;
    private static int pendingAction;
    private static int actorCursor;
    public static boolean soundEnabled;
    private static boolean actionPending;
    private static boolean canSelect;
    private static int gameMode;
    private static int lastKey;
    public static int choiceMode;
    public static byte[] saveData;
    public static int screenId;
    private static int[] levelFlags;
    private static Actor[] actorSlots2;
    public static boolean featureEnabled;
    private static boolean ac3Bonus;
    private static int currentIndex;
    public static Actor creditsFont;
    private static int bonusCount;
    private static Actor resultPanel;
    private static int exitRequested;
    static int fadeAlpha;
    private static byte[] frameData;
    private static boolean bonusActive;
    private static int menuState;
    private static int actionStep;
    private static short[] textWidths;
    public static boolean needsRedraw;
    private static int[] itemCount;
    public static int levelIndex;
    private static boolean isVibrationOn;
    private static int cursorX;
    private static Actor currentSprite;
    public static boolean optionToggled;
    public static int scrollOffset;
    private static int cachedDepth;
    private static boolean inputLocked;
    private static boolean ctrlHeld;
    public static Font[] sprites2;
    private static String currentText;
    static int frameDelta;
    private static boolean forceRedraw;
    private static BaseActivity appDescriptor;
    public static int animTick2;
    public static int[] activeTable;
    public static int activeCount;
    public static int commandIndex;
    private static int lastIndex;
    public static Graphics graphics = null;
    static int baseWidth = 320;
    static int baseHeight = 240;
    static int[][] fadeTable;
    private static int[] itemTable;
    public static final int[] colorPalette;
    private static String[] labels;
    private static int[] menuSetC;
    private static int[] keyStates;
    private static int commandLimit;
    private static int languageIndex;
    private static int actorCursor;
    private static String[] helpLabels;
    private static String[] hudLabels;
    private static String[] highTextTable;
    private static int[] optionsMenuItems;
    private static int[] colorCache;
    private static int[] columnHeights;
    private static int[] indexTable;
    private static int holdCounter;
    public static int ac3Channel;
    private static byte[] progressData;
    public static int elapsed;
    public static int comboCount;
    public static int deathCount;
    public static int bonusA;
    public static int bonusB;
    public static byte[] levelData;
    static short[][][] tileMap;
    static Font[] sprites;
    static int[][] tileOffsets;
    private static short[][] frameTable;
    private static int cursorIndex;
    static int levelRow;
    static int levelCol;
    private static String[] levelNames;
    private static int[] glyphCodes;
    private static int[] glyphSizes;
    private static int[] choiceCounts;
    private static int[] choiceIndexes;
    private static int[] difficultyThresholds;
    private static int idleLimit;
    private static int dataOffset;

    // Percentage of the level's collectable goal reached, capped at 100.
    private static int computeCompletionPercent() {
        int collected = 0;
        // levelFlags is read in records of four ints: a positive first int marks the record as
        // collected, and the third holds the item id.
        for (int i = 0; i < levelFlags.length; i += 4) {
            if (levelFlags[i] > 0) {
                collected += computeSlotInfo(levelFlags[i + 2])[0] + 1;
            }
        }
        // Each counted flag adds its item's first info value plus one, and the goal is the first
        // target entry times 5 plus the fourth. With entries 4 and 10 the goal is 30, so 15
        // collected gives 50. Both entries must not be zero, or the division throws
        // ArithmeticException.
        int percent = collected * 100 / (LevelData.levelTable[levelRow][levelCol << 2] * 5 + LevelData.levelTable[levelRow][(levelCol << 2) + 3]);
        return percent > 100 ? 100 : percent;
    }

    private void updateInfoScreen(int v) {

        if (v == 0) {
            setMode(-1, 4, false);
            needsRedraw = true;
            creditsFont = new Actor(sprites2[53], 0, 0);
            creditsFont.setAnimation(0, 1);
            queueEvent(32);
            currentText = sprites2[77].wrapText(getLabel(152), 168);
        }

        if (v == 1) {
            int state = findNegativeIndex();
            boolean confirmed = (state == 18 || state == 5 || state == 11);

            // Animation 0 plays once, 1 loops until a confirm key, and 2 plays once before moving
            // to screen 27.
            if (creditsFont.currentAnim == 0 && creditsFont.isAnimationDone()) {
                creditsFont.setAnimation(1, -1);
            } else if (creditsFont.currentAnim == 1 && confirmed) {
                creditsFont.setAnimation(2, 1);
            } else if (creditsFont.currentAnim == 2 && creditsFont.isAnimationDone()) {
                switchState(27);
            }

            needsRedraw = true;
        }

        if (v == 2) {
            GameEngine.updateLayers(0);
            drawGame();

            if (creditsFont != null) {
                creditsFont.paint();
                sprites2[23].drawAnimationFrame(graphics, creditsFont.currentAnim + 39, creditsFont.animFrame, 0, 66, 0, 0, 0);
                creditsFont.update(frameDelta);

                if (creditsFont.currentAnim == 1) {
                    // blink the prompt
                    if ((System.currentTimeMillis() & 0x200L) != 0) {
                        // The palette is saved and restored, so later text in font 77 keeps its
                        // own colours.
                        int save = sprites2[77].getPalette();
                        sprites2[77].setPalette(4);
                        sprites2[77].drawString(graphics, getLabel(83), Screen.screenWidth >> 1, 150, 1);
                        sprites2[77].setPalette(save);
                    }
                    short[] lines = sprites2[77].wrapText(getLabel(152), 161, true);
                    sprites2[77].drawString(graphics, getLabel(152), lines, 184, 80, 0, 3, 17, -1);
                }
            }
        }

        if (v == 3) {
            creditsFont = null;
        }

    }

    private static void updateCreditsScreen(int action) {

        if (action == 0) {
            setMode(-1, 5, false);
            commandIndex = baseHeight - 32;
            exitRequested = 0;
        }

        if (action == 1) {
            int x;

            // Key 18 skips straight to the next stage, or leaves from the last one.
            if (findNegativeIndex() == 18) {
                if (exitRequested == 0) {
                    currentText = getLabel(156);
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    commandIndex = baseHeight - 32;
                    exitRequested = 1;
                    queueEvent(24);
                } else if (exitRequested == 1) {
                    // The version shown is the descriptor's MIDlet-Version property, put into
                    // label 74.
                    currentText = formatString(currentText = getLabel(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    commandIndex = baseHeight - 32;
                    exitRequested = 2;
                    queueEvent(24);
                } else {
                    switchState(33);
                    queueEvent(24);
                }
            }

            // Holding key 11 or 5 doubles the scroll speed from 2 to 4 pixels per frame.
            if (isKeyDown(11) || isKeyDown(5)) {
                x = 4;
            } else {
                x = 2;
            }

            // Credits run in three stages. Stage 0 ends at y 60, stage 1 at -260, stage 2 once the
            // text has scrolled 23 pixels per wrapped line. Each stage restarts at baseHeight -
            // 32.
            if ((exitRequested == 1 && commandIndex <= -260) || (exitRequested == 0 && commandIndex <= 60) || (exitRequested == 2 && commandIndex <= -23 * textWidths[0])) {
                if (exitRequested == 0) {
                    currentText = getLabel(156);
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    commandIndex = baseHeight - 32;
                    exitRequested = 1;
                } else if (exitRequested == 1) {
                    currentText = formatString(currentText = getLabel(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                    textWidths = sprites2[77].wrapText(currentText, baseWidth - 20, false);
                    commandIndex = baseHeight - 32;
                    exitRequested = 2;
                } else {
                    switchState(33);
                }
            } else {
                commandIndex -= x;
            }
        }

        if (action == 2) {
            int maxX = Screen.screenWidth;
            int maxY = Screen.screenHeight;

            setClip(graphics, 0, 0, maxX, maxY);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, baseWidth, baseHeight);

            if (exitRequested == 0) {
                // Below 133 the stage 0 image stays fixed at y 103, and only the counter keeps
                // moving.
                sprites[5].drawFrame(graphics, 0, 97, commandIndex < 133 ? 103 : commandIndex, 0, 0, 0);
            } else {
                int save = sprites2[77].getPalette();
                sprites2[77].setPalette(1);
                sprites2[77].lineSpacing = 10;
                sprites2[77].drawString(graphics, currentText, textWidths, baseWidth >> 1, commandIndex, 0, 999, 17, -1);
                sprites2[77].resetLineSpacing();
                sprites2[77].setPalette(save);
            }

            // The gradients darken the bottom half and the top eighth (30 pixels at 240 high) over
            // the scrolling text.
            fillGradient(0, baseHeight >> 1, baseWidth, baseHeight >> 1, 0xff000000, 0x00000000, 16);
            fillGradient(0, 0, baseWidth, baseHeight >> 3, 0xff000000, 0x00000000, 32);

        }
    }

    private static void drawLevelList() {

        Graphics gr = graphics;
        Font font = sprites2[77];
        String text = levelNames[currentIndex];

        if (text != null) {
            int levelType = glyphSizes[currentIndex];

            if (levelType == 6) {
                setFillColor(-1358954496);
                drawFilled2(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                int frameCount = sprites2[53].getFrameCount(3);
                int frame = animTick2 % frameCount;
                sprites2[53].drawAnimationFrame(graphics, 3, frame, 0, 0, 0, 0, 0);
                sprites2[53].drawAnimationFrame(graphics, 3, frame, 0, 195, 0, 0, 0);
                int overlayFrameCount = sprites2[23].getFrameCount(51);
                int overlayFrame = animTick2 % overlayFrameCount;
                sprites2[23].drawAnimationFrame(graphics, 51, overlayFrame, 0, 0, 0, 0, 0);
                if (screenId == 26) {
                    sprites2[77].drawString(graphics, getLabel(162), 135, 68, 0);
                } else {
                    sprites2[77].drawString(graphics, getLabel(161), 135, 68, 0);
                }
            } else if (currentIndex > 0 && ((levelType < 2 && glyphSizes[currentIndex - 1] >= 2) || (levelType >= 2 && glyphSizes[currentIndex - 1] < 2)) && levelType < 4) {
                // the speaker changed: keep the previous entry on screen as well
                Graphics prevGr = graphics;
                Font prevFont = sprites2[77];
                String prevText = levelNames[currentIndex - 1];
                if (prevText != null) {
                    short[] prevLines = prevFont.wrapText(prevText, 220, false);
                    int prevAnim = glyphCodes[currentIndex - 1];
                    int prevType = glyphSizes[currentIndex - 1];
                    int portraitX;
                    int textX;
                    // Even types put the portrait on the left and the text on its right. Odd types
                    // mirror this.
                    if (prevType % 2 == 0) {
                        portraitX = 45;
                        textX = 92;
                    } else {
                        portraitX = 275;
                        textX = 10;
                    }

                    int portraitY;
                    int textY;
                    int line;
                    if (prevType < 2) {
                        portraitY = 110;
                        sprites2[22].drawFrame(graphics, 1, 0, 45, 0, 0, 0);
                        textY = 50;
                        line = 0;
                    } else {
                        portraitY = 196;
                        sprites2[22].drawFrame(graphics, 1, 0, 130, 0, 0, 0);
                        textY = 110;
                        line = 0;
                    }
                    // skip to the last page of three lines
                    for (; line < prevLines[0] - 3; line += 3) {
                    }
                    prevFont.drawString(prevGr, prevText, prevLines, textX, textY + 30, line, 3, 20, -1);
                    prevFont.resetLineSpacing();
                    prevFont.endText();
                    sprites2[25].drawAnimationFrame(graphics, prevAnim, animTick2 % sprites2[25].getFrameCount(prevAnim), portraitX, portraitY, 0, 0, 0);
                }
            }

            int wrapWidth = 220;
            int linesPerPage;
            if (levelType == 6) {
                wrapWidth = 270;
                linesPerPage = 8;
            } else if (levelType >= 4) {
                wrapWidth = 300;
                linesPerPage = 3;
            } else {
                linesPerPage = 3;
            }

            short[] lines = font.wrapText(text, wrapWidth, false);

            short lineCount = lines[0];
            // lines[0] is the line count, and each line takes three shorts from index 1. The
            // reveal counter stops at the entry kept at k*3+1 for the last visible line k of the
            // page.
            short pageEnd = lineCount > choiceCounts[0] + linesPerPage ? lines[(choiceCounts[0] + linesPerPage - 1) * 3 + 1] : lines[(lineCount - 1) * 3 + 1];
            // The reveal counter grows by one per drawn frame, on screens 24 to 28 only.
            if ((screenId == 28 || screenId == 27 || screenId == 24 || screenId == 25 || screenId == 26) && choiceIndexes[0] < pageEnd) {
                choiceIndexes[0]++;
            }

            int anim = glyphCodes[currentIndex];
            int portraitX;
            int textX;
            if (levelType == 6) {
                portraitX = 0;
                textX = 25;
            } else if (levelType != 4 && levelType != 5) {
                if (levelType % 2 == 0) {
                    portraitX = 45;
                    textX = 92;
                } else {
                    portraitX = 275;
                    textX = 10;
                }
            } else {
                textX = Screen.screenWidth >> 1;
                portraitX = 0;
            }

            int portraitY;
            int textY;
            if (levelType == 6) {
                portraitY = 0;
                textY = 70;
            } else if (levelType >= 2 && levelType != 4) {
                textY = levelType == 5 ? 156 : 110;
                sprites2[22].drawFrame(graphics, 1, 0, 130, 0, 0, 0);
                portraitY = 196;
            } else {
                textY = levelType == 4 ? 80 : 50;
                sprites2[22].drawFrame(graphics, 1, 0, 45, 0, 0, 0);
                portraitY = 110;
            }

            if ((screenId == 28 || screenId == 24 || screenId == 25) && (System.currentTimeMillis() & 0x200L) != 0) {
                if (levelType >= 2 && levelType != 4) {
                    font.drawString(graphics, getLabel(83), Screen.screenWidth >> 1, 217, 1);
                } else {
                    font.drawString(graphics, getLabel(83), Screen.screenWidth >> 1, 217, 1);
                }
            }
            if (levelType >= 4 && levelType != 6) {
                if (levelType == 6) {
                    font.drawString(gr, text, lines, textX, textY - 30, choiceCounts[0], linesPerPage, 20, choiceIndexes[0]);
                } else {
                    font.drawString(gr, text, lines, textX, textY, choiceCounts[0], linesPerPage, 3, choiceIndexes[0]);
                }
            } else {
                font.drawString(gr, text, lines, textX, textY + 30, choiceCounts[0], linesPerPage, 20, choiceIndexes[0]);
            }
            font.resetLineSpacing();
            font.endText();
            // Types 4 to 6 draw no portrait.
            if (levelType < 4) {
                sprites2[25].drawAnimationFrame(graphics, anim, animTick2 % sprites2[25].getFrameCount(anim), portraitX, portraitY, 0, 0, 0);
            }
        }

    }

    private static void advanceLevelCursor() {

        Font font = sprites2[77];
        String text = levelNames[currentIndex];
        int levelType = glyphSizes[currentIndex];
        int wrapWidth = 220;
        int linesPerPage;
        if (levelType == 6) {
            wrapWidth = 270;
            linesPerPage = 8;
        } else if (levelType >= 4) {
            wrapWidth = 300;
            linesPerPage = 3;
        } else {
            linesPerPage = 3;
        }
        short[] lines = font.wrapText(text, wrapWidth, false);
        short lineCount = lines[0];
        int pageLength;
        if (lineCount > choiceCounts[0] + linesPerPage) {
            pageLength = lines[(choiceCounts[0] + linesPerPage - 1) * 3 + 1] - (choiceCounts[0] < linesPerPage ? 0 : lines[(choiceCounts[0] - 1) * 3 + 1]);
        } else if (lineCount <= linesPerPage) {
            pageLength = lines[(lineCount - 1) * 3 + 1];
        } else {
            pageLength = lines[(lineCount - 1) * 3 + 1] - (lineCount % linesPerPage == 0 ? lines[(lineCount - linesPerPage - 1) * 3 + 1] : lines[(lineCount / linesPerPage * linesPerPage - 1) * 3 + 1]);
        }
        // The first press reveals the whole page. The next press turns the page, or on the last
        // page moves to the next entry.
        if (choiceCounts[0] < lineCount - linesPerPage) {
            if (choiceIndexes[0] >= pageLength) {
                choiceCounts[0] = choiceCounts[0] + linesPerPage;
                choiceIndexes[0] = 0;
            } else {
                choiceIndexes[0] = pageLength;
            }
        } else if (choiceIndexes[0] >= pageLength) {
            // This resets the page start and reveal counter, so the next entry opens at its first
            // line, hidden.
            currentIndex++;
            choiceCounts[0] = 0;
            choiceIndexes[0] = 0;
        } else {
            choiceIndexes[0] = pageLength;
        }

    }

    private static void advanceStage() {
        // Level 8 is the last. After it the menu table depends on Graphics2 support (37 entries,
        // else 6). Otherwise the next level index is set before returning to screen 4.
        if (levelIndex == 8) {
            activeTable = colorPalette;
            if (Graphics2.isAvailable()) {
                activeCount = 37;
            } else {
                activeCount = 6;
            }
            saveData = null;
            switchState(4);
        } else {
            activeTable = menuSetC;
            activeCount = 27;

            ++levelIndex;
            saveData = null;
            switchState(4);
        }
    }


    private static void syncLevelFlags() {
        int capacity = levelFlags.length;
        int len = levelData.length;

        for (int i = 0; i < capacity; i += 4) {
            // levelData holds 8-byte records whose first field is an id, and the last 24 bytes are
            // never scanned. Only the first record matching each flag id is written: the flag's
            // third int at offset 5 and 1 at offset 7.
            for (int j = 0; j < (len - 24); j += 8) {
                if (levelFlags[i] == (read(levelData, j))) {
                    writeShort(levelData, j + 5, (short) levelFlags[i + 2]);
                    writeByte(levelData, j + 7, (byte) 1);
                    break;
                }
            }
        }
    }

    private void updateLevelSelect(int count) {
        if (count == 0) {
            setList(3, optionsMenuItems, 5);
            removeListEntry(61, true);
            setMode(2, 0, false);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            initAnimation(13, 3);
        }
        if (count == 3) {
            columnHeights[3] = selectedIndex;
        }
        if (count == 1) {
            updateCursor();
            int state = findNegativeIndex();
            // Once an action is queued, further confirm keys are ignored until the screen changes.
            if (pendingAction == 4) {
                state = -1;
            }
            if (state == 18 || state == 5 || state == 11) {
                queueEvent(24);

                // Only the low 28 bits of the entry identify the item. The top four bits are
                // masked off.
                if ((indexTable[selectedIndex] & 0xfffffff) == 11) {
                    pendingAction = 4;
                    activeCount = 23;
                    actorCursor = 1;
                } else if ((indexTable[selectedIndex] & 0xfffffff) == 12) {
                    pendingAction = 4;
                    activeCount = 23;
                    actorCursor = 4;
                } else if ((indexTable[selectedIndex] & 0xfffffff) == 62) {
                    pendingAction = 4;
                    activeCount = 23;
                    actorCursor = 2;
                }
            } else if (state == 19 || cursorX == idleLimit) {
                queueEvent(45);
                pendingAction = 4;
                activeCount = 20;
            }

            updateScene(true);
            GameEngine.updateLayers(0);

            needsRedraw = true;
        }

        if (count == 2) {
            if (needsRedraw || forceRedraw) {
                drawProgress(55);
                needsRedraw = false;
            }
        }
    }

    private static void prepareStartScreen(int v) {
        if (v == 0) {
            setMode(-1, -1, false);
            menuState = 1;
            actionStep = 0;
        }

        if (v == 1) {
            if (actionPending) {
                actionPending = false;
                if (lastKey == 10) {
                    if (choiceMode == 1) {
                        featureEnabled = true;
                        ac3Bonus = true;
                    } else {
                        featureEnabled = false;
                        ac3Bonus = false;
                    }
                }
            }

            featureEnabled = true;
            ac3Bonus = true;
            pendingAction = 1;
            activeCount = 34;
            activeTable = itemTable;
            switchState(4);

            levelIndex = 9;
        }
        if (v == 2) {
            drawTile(tileMap[0][0], 0, 0);
        }
        if (v == 4) {
            inputLocked = false;
            if (soundEnabled && gameMode == 1) {
                choiceMode = 1;
            }
        }
    }

    private void updateSplashScreen(int step) {

        if (step == 0) {
            setMode(-1, -1, false);
            if (ctrlHeld) {
                isVibrationOn = true;
                featureEnabled = true;
                ac3Bonus = true;
                saveCommonSettings();
            } else {
                clearBuffers2();
                isVibrationOn = true;
            }

            menuState = 1;
            actionStep = 0;
            exitRequested = 0;

            loadTextSet("/9");
            // Sprite 9 must be loaded inside the pack open/finish pair. Step 2 draws it during the
            // last fade.
            sprites[9] = createSimpleSprite(9, 1, true, true);
            finishLoad();
        }

        if (step == 1) {
            if (exitRequested == 0) {
                updateFrame();
                fadeAlpha = 255;
            } else if (exitRequested == 1) {
                // At 17 per frame the first fade lasts 15 frames from 255. The second, at 34,
                // lasts 8.
                if ((fadeAlpha -= 17) <= 0) {
                    setMusicTrack(0, true);
                    exitRequested = 2;
                    fadeAlpha = 255;
                }
            } else if (exitRequested == 2 && (fadeAlpha -= 34) <= 0) {
                // Teardown runs only once the second fade ends. The screen switch comes first,
                // then every engine layer and slot is dropped, and the assets are released.
                fadeAlpha = 0;
                switchState(5);
                clearFlags();
                GameEngine.resetLevel();
                GameEngine.player = null;
                GameEngine.partner = null;
                GameEngine.cameraTarget = null;
                for (int i = 0; i < GameEngine.objectLayers.length; i++) {
                    GameEngine.objectLayers[i] = null;
                }
                for (int i = 0; i < GameEngine.frontLayers.length; i++) {
                    GameEngine.frontLayers[i] = null;
                }
                for (int i = 0; i < GameEngine.backLayers.length; i++) {
                    GameEngine.backLayers[i] = null;
                }
                TileLayer.releaseType(0);
                TileLayer.releaseType(1);
                releaseExtraSprites();
                frameData = null;
                updateActionPending();
                flushSprites();
            }
            setMode(-1, -1, false);
        }

        if (step == 2) {
            int scrX = baseWidth;
            int scrY = baseHeight;
            setClip(graphics, 0, 0, scrX, scrY);
            if (exitRequested == 0) {
                GameEngine.redraw(0);
            } else if (exitRequested == 1) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
                setDirtyFlag(13, true);
                fadeTable[13][2] = fadeAlpha;
                GameEngine.player.render(1,-1,-1);
                clearDirtyFlag(13, true);
            } else if (exitRequested == 2) {
                sprites[9].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                // White overlay whose alpha follows fadeAlpha, so the splash frame fades in from
                // white.
                int color = (fadeAlpha << 24) | 0xffffff;
                fillGradient(0, 0, Screen.screenWidth, Screen.screenHeight, color, color, 16);
            }
            // While the engine has not passed load stage 2, the frame is covered in black.
            if (GameEngine.frameCount <= 2) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight);
            }
        }
    }

    private static void updateResultScreen(int step) {
        if (step == 0) {
            setMode(-1, 4, false);
            setMusicTrack(7, false);
            activeTable = null;
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            cursorIndex = -1;

            actorSlots2 = new Actor[2];
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(32, -1);

            actorSlots2[1] = new Actor(sprites[1], 0, 0);
            actorSlots2[1].setAnimation(36, -1);
            initActors();
            resetScroll();
            // Each death below six adds 500 points and each one above six takes 500 away, floored
            // at -2500 (eleven or more deaths). Example: 2 deaths, 10 combos, bonusB 3, bonusA 20
            // and 120 s give 2000 + 1000 + 300 + 300 - 120 = 3480.
            int bonus = 6 - deathCount;
            bonus *= 500;
            if (bonus < -2500) {
                bonus = -2500;
            }
            int seconds = elapsed / 1000;
            // The time penalty is one point per second, capped at 1000.
            int penalty = seconds > 1000 ? 1000 : seconds;
            int score = bonus + (100 * comboCount + 100 * bonusB + 15 * bonusA - penalty);

            // The stored score always lies in 1000..9999, so it fits the short written below.
            if (score < 1000) {
                score = 1000;
            } else if (score > 9999) {
                score = 9999;
            }

            bonusCount = 0;

            // Each level owns five thresholds: combos, exact bonusB, bonusA, seconds and deaths.
            // Each criterion met adds one to the rating, up to five.
            int d = difficultyThresholds[levelIndex * 5];
            int f = difficultyThresholds[levelIndex * 5 + 1];
            int g = difficultyThresholds[levelIndex * 5 + 2];
            int h = difficultyThresholds[levelIndex * 5 + 3];
            int c = difficultyThresholds[levelIndex * 5 + 4];

            if (comboCount > d) {
                ++bonusCount;
            }
            if (bonusB == f) {
                ++bonusCount;
            }
            if (bonusA > g) {
                ++bonusCount;
            }
            if ((elapsed / 1000) < h) {
                ++bonusCount;
            }
            // Only the exact death target adds a point. Up to 3 deaths away, the rating is capped
            // at 3; up to 6 away, at 2; up to 9 away, at 1; beyond that it is 0. Fewer deaths than
            // the target also fall under the cap of 3.
            if (deathCount == c) {
                ++bonusCount;
            } else if (deathCount <= c + 3) {
                if (bonusCount > 3) {
                    bonusCount = 3;
                }
            } else if (deathCount <= c + 6) {
                if (bonusCount > 2) {
                    bonusCount = 2;
                }
            } else if (deathCount <= c + 9) {
                if (bonusCount > 1) {
                    bonusCount = 1;
                }
            } else {
                bonusCount = 0;
            }

            resultPanel = new Actor(sprites[1], 0, 0);
            // The panel animation is chosen from this run's rating before the stored best is
            // merged in. The frame drawn at step 2 uses the merged value.
            resultPanel.setAnimation(53 - bonusCount, 1);
            resultPanel.posX = 0;
            resultPanel.posY = 0;

            // keep the best score and rating stored for this level
            short oldPts = readShort(progressData, ac3Channel * 27 + levelIndex * 3);
            byte oldBonus = progressData[ac3Channel * 27 + levelIndex * 3 + 2];
            if (oldPts > score) {
                bonusCount = oldBonus;
                score = oldPts;
            } else if (oldPts == score && oldBonus > bonusCount) {
                bonusCount = oldBonus;
            }
            writeShort(progressData, ac3Channel * 27 + levelIndex * 3, (short) score);
            writeByte(progressData, ac3Channel * 27 + levelIndex * 3 + 2, (byte) bonusCount);
            saveScore();
            saveData = null;
            loadTextSet("/8");
            // Each sprite is created only if an earlier screen has not already loaded it.
            if (sprites2[53] == null) {
                sprites2[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
            }
            if (sprites2[23] == null) {
                sprites2[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
            }
            finishLoad();
        }

        if (step == 3) {
            resultPanel = null;
        }

        if (step == 1) {

            if (actionPending) {
                actionPending = false;
                if (gameMode == 0) {
                    advanceStage();
                    return;
                } else if (choiceMode == 1) {
                    switchState(24);
                    return;
                } else if (choiceMode == 0 || canSelect) {
                    advanceStage();
                    canSelect = false;
                    return;
                }
            }
            int state = findNegativeIndex();
            // Confirm is ignored for the first 700 units of screen time, so a held key cannot skip
            // the result.
            if (elapsedTicks >= 700 && (state == 11 || state == 18 || state == 5)) {
                queueEvent(24);
                // On screen 35 with channel 1 a scene is loaded instead of moving on.
                if (screenId == 35) {
                    if (ac3Channel == 1) {
                        loadScene(getLabel(96));
                        soundEnabled = true;
                    } else {
                        advanceStage();
                    }
                } else if (!hasUnlockedLevel()) {
                    advanceStage();
                } else {
                    openMenu(136, 1, false);
                }
            }

            actorSlots2[0].update(frameDelta);
            actorSlots2[1].update(frameDelta);
            boolean changed = updateDialogTimer(frameDelta);
            updateScene(true);

            if (changed) {
                needsRedraw = true;
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }

            needsRedraw = true;
        }

        if (step == 2) {
            int maxX = Screen.screenWidth;
            int maxY = Screen.screenHeight;
            setClip(graphics, 0, 0, maxX, maxY);
            drawFrame(2, 12, 0, 0);
            drawFrame(6, 12, 2, 0);
            drawFrame(13, 12, 8);
            try {
                sprites[1].drawFrame(graphics, bonusCount + 126, 100, 210, 0, 0, 0);
            } catch (Exception e) {
                new StringBuffer().append("------").append(e).toString();
            }
        }

        if (step == 4) {
            inputLocked = false;
            if (soundEnabled && gameMode == 1) {
                choiceMode = 1;
            }
        }

    }

    static boolean hasUnlockedLevel() {
        boolean levelunlocked = false;
        // Same 8-byte record layout as syncLevelFlags. Any record whose count field is non-zero is
        // enough.
        for (int i = 0; i < levelData.length - 24; i += 8) {
            if (read(levelData, i) != 0) {
                levelunlocked = true;
                break;
            }
        }
        return levelunlocked;
    }

    /**
     * Returns null when the property is absent or reading it throws.
     */
    private static String getLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception ex) {
        }
        new StringBuffer().append("lang.................").append(locale).toString();
        return locale;
    }
}
