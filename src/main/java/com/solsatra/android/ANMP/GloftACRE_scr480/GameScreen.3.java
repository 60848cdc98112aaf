/*
 * Runs several game screens as phase handlers that are called with a step: 0 sets up, 1 reads
 * input and advances logic each frame, 2 draws, and 3 (where handled) tears down. The handlers
 * share static state. gameState and nextState pick the screen to go to next. phase and delay drive
 * advanceSlide, which moves delay between 0 and 700 to slide a panel in or out. On the game
 * screen, phaseType steps through a bar animation from 0 to 4. buildItemFlags reads the level data
 * to mark which of the 79 item slots are still to be loaded, and drawItemSlots draws them in
 * quarters. The save routines write an 18-byte common record, an 81-byte score table and the actor
 * record through saveRecord.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

// This file shows part of the GameScreen class: the phase handlers for the game, level list,
// score and result screens, the slot loading pass and the save routines.
// Members used here, declared elsewhere:
//   static int sin(int value)
//   private static int findPressedKey()
//   private static Sprite createWidget(int id, int type, boolean flagA, boolean flagB)
//   private static Sprite createWidgetEx(int id, int type, int x, int y, boolean a, boolean b, boolean c, boolean d, boolean e)
//   private static void setCursor(int x, int y, boolean visible)
//   private static void resetLevel()
//   private static void resetCounters()
//   private static void drawCells()
//   private static void patchData()
//   public static void saveGuild()
//   private static void saveScore()
//   private static void drawMenuScreen(int id)
//   private static void flushFrame()
//   private static void resetFlags()
//   private static void releaseActors()
//   private static int computeBonusLimit()
//   public static String getString(int id)
//   static final void drawClipRect(Graphics g, int x, int y, int w, int h)
//   private static void drawSpriteAt(int x, int y, short[] data, int w, int h)
//   static int readInt(byte[] data, int offset)
//   static short readShort(byte[] data, int offset)
//   static int writeByte(byte[] data, int offset, byte value)
//   static int writeShort(byte[] data, int offset, short value)
//   private static boolean applyBonus(int a, int b, int c)
//   private static void setVisible(int cellLayer, int visibleCount)
//   private static boolean updateSlots(boolean flag)
//   private static void openResource(String name)
//   private static void drawSlot(int a, int b, int c, int d)
//   private static void drawPanel(int a, int b, int c, int d)
//   private static void drawHeader(int id)
//   private static void drawHudLines(int a, int b, int c)
//   public static void handleKey(int key)
//   static int randomInRange(int min, int max)
//   private static byte[] readResourceBytes(String name)
//   public static boolean isCompleted(int id)
//   setItems(int id, int[] items, int count)
//   startTransition(int state, int next, int[] items)
//   drawSpriteFramesSimple(int[] flags, int x, int y, int z, boolean a, boolean b, boolean c, int d)
//   drawText(String text, short a, short b, short c, short d, short e, short f, short g)
//   drawSpriteText(String text, short[] data, int x, int y, int z)
//   saveRecord(String name, byte[] data)
public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, DesignSize, Input, Paintable, Tickable, Runnable, GameData {
    /**
     * The handlers set this together with gameState = 4. handleGamePhase passes both to
     * startTransition once advanceSlide reports phase 3.
     */
    public static int nextState;
    public static int selectedIndex;
    public static int activeId;
    public static int frameCounter;
    public static boolean musicOn;
    public static int[] activeList;
    public static Audio currentMenu;
    public static int levelIndex2;
    private static int loadProgress;
    public static boolean needsRedraw;
    static int frameDelta;
    private static int gameState;
    /**
     * Slide phase used by advanceSlide: 0 sliding in, 1 fully shown, 2 sliding out, 3 done.
     */
    private static int phase;
    /**
     * Slide position, kept between 0 and 700 by advanceSlide. 700 is fully shown.
     */
    private static int delay;
    private static int scrollMode;
    private static byte[] levelData;
    private static boolean effectsMuted;
    private static Audio[] menuItems;
    private static boolean inputAccepted;
    private static boolean autoSave;
    private static int cursorIndex2;
    private static int scoreCursor;
    private static int currentCount;
    private static int lineCount;
    private static boolean flagC;
    /**
     * Read in groups of four ints. Entry j marks the group active, and entry j + 2 gets the points
     * added during the bar fill of phaseType 4.
     */
    private static int[] flags;
    private static MenuTouchController hud;
    private static int frameCounter2;
    private static boolean dirty;
    private static int languageId;
    private static boolean audioDefaulted;
    public static Sprite[] sprites;
    private static int currentTab;
    private static int layerB;
    private static int pointerId;
    public static Graphics graphics = null;
    static final int colorHigh;
    private static int animTimer;
    private static int[] levelFlags;
    private static int[] cachedBuffer;
    private static int[] defaultSlots;
    private static int[] cursorIndex;
    private static int[] cellFlags;
    public static int[] channelLevels;
    public static int bonusCount;
    public static int activeChannel;
    public static boolean dataChanged;
    /**
     * Holds 81 bytes: 27 entries of a 2-byte score followed by a 1-byte rank. The score screen
     * shows 9 entries per page, so there are three pages.
     */
    private static byte[] scoreBytes;
    public static byte[] dataBuffer;
    static short[][][] frameData;
    static Sprite[] spriteSheets;
    private static int[][] cellOffsets;
    static boolean flagA;
    static int baseVariation;
    static int floorIndex;
    public static boolean featureA;
    public static boolean actorLoaded;
    public static boolean featureC;
    private static boolean finishing;
    static int hoverDepth;
    /**
     * Values 0..100 are a percentage shown as a bar. 110 and 105 are the two outcomes picked once
     * the percentage passes 100.
     */
    private static byte messageCode;
    /**
     * Step of the game-screen bar animation. 0 is idle, 1 widens the bar, 2 waits for the
     * slide-out, 3 waits for the slide-in, and 4 fills the stage progress.
     */
    private static byte phaseType;
    private static int barWidth;
    private static int barProgress;
    private static boolean resultDone;
    private static int cursorCount;
    private static int scoreCount;
    /**
     * Compared against frameCounter2 to act as the back key (19) in the screen handlers.
     */
    private static int exitIndex = -7;

    private static void handleGamePhase(int step) {

        // The sheets and widgets are created only when their entry is null, so entering again
        // reuses those that step 3 did not clear.
        if (step == 0) {
            setCursor(-1, -1, true);
            openResource("/9");
            if (spriteSheets[4] == null) {
                spriteSheets[4] = createWidget(4, 1, true, true);
            }

            if (spriteSheets[5] == null) {
                spriteSheets[5] = createWidget(5, 1, true, true);
            }

            resetLevel();
            resetCounters();
            finishing = false;
            resultDone = false;
            // Without featureC, two more widgets are loaded from resource "/8" and resetLevel runs
            // again after they exist.
            if (!featureC) {
                openResource("/8");
                if (sprites[54] == null) {
                    sprites[54] = createWidgetEx(54, 1, 0, 0, true, false, false, false, true);
                }
                if (sprites[24] == null) {
                    sprites[24] = createWidgetEx(24, 1, 0, 0, true, false, false, false, true);
                }

                resetLevel();
            }

        }
        // Clearing sheets 4 and 5 makes the next step 0 create them again. The bar state is zeroed
        // so the next entry starts from phaseType 0, and the data is saved before leaving.
        if (step == 3) {
            spriteSheets[4] = null;
            spriteSheets[5] = null;
            phaseType = 0;
            barWidth = 0;
            barProgress = 0;
            patchData();
            saveGuild();
            currentMenu = null;
        }
        if (step == 1) {
            int key = findPressedKey();
            // While finishing, only this block runs: it watches for a confirm key and waits for
            // currentCount to reach lineCount, then returns before the normal frame logic.
            if (finishing) {
                setCursor(-1, 1, true);
                if (isCompleted(11) || isCompleted(18) || isCompleted(5)) {
                    handleKey(24);
                    resetFlags();
                }
                if (currentCount == lineCount) {
                    finishing = false;
                    setCursor(2, -1, true);
                }
                needsRedraw = true;
                return;
            }

            // Maps loadProgress to a percentage in steps of 50. For example, 3200 gives (3200 -
            // 700) / 50 = 50. Values of 5750 and above give more than 100.
            int ratio = (loadProgress - 700) / 50;
            // Back key, or the exit trigger once the percentage has passed 100, starts the
            // slide-out toward state 24.
            if (key == 19 || (frameCounter2 == exitIndex && ratio > 100)) {
                handleKey(45);
                flagA = false;
                gameState = 4;
                nextState = 24;
                if (gameState == 2) {
                    phase = 3;
                } else {
                    // Starting from delay 700 makes advanceSlide count down from fully shown
                    // toward phase 3.
                    phase = 2;
                    delay = 700;
                }
            }
            // Up to 100 the percentage is stored as the message code for the bar drawing in step
            // 2.
            if (ratio <= 100) {
                messageCode = (byte) ratio;
            } else if (messageCode != 110 && messageCode != 105) {
                // The larger the value computeBonusLimit returns, the smaller the range of rolls
                // that pick 110.
                if (randomInRange(0, 100) <= 100 - computeBonusLimit()) {
                    handleKey(53);
                    messageCode = 110;
                } else {
                    handleKey(32);
                    messageCode = 105;
                    phase = 2;
                    delay = 700;
                    // Marks this floor in dataBuffer, with 8 entries per variation starting at
                    // 240. For example, baseVariation 2 and floorIndex 3 set index 16 + 240 + 3 =
                    // 259.
                    dataBuffer[(baseVariation << 3) + 240 + floorIndex] = 1;
                }
                setCursor(2, -1, true);
            }
            // The bar widens by 60 per frame and is capped at 205: 60, 120, 180, then 205 on the
            // fourth frame. After frameCounter exceeds 20 the slide-out starts and phaseType
            // becomes 2.
            if (phaseType == 1) {
                if ((barWidth += 60) > 205) {
                    barWidth = 205;
                    if (frameCounter > 20) {
                        phaseType = 2;
                        phase = 2;
                        delay = 700;
                    }
                }
            }
            // Waits until the slide-in has brought delay back to 700 before the progress fill
            // starts.
            if (phaseType == 3 && delay == 700) {
                phaseType = 4;
                frameCounter = 0;
            }
            // Adds 5 to barProgress for each active group in flags, and 5 to that group's entry j
            // + 2, until the stage limit is reached. Overshoot is taken back from the last group.
            // With limit 12 and barProgress 10, the next step gives 15, so the group gets 12 - 15
            // + 5 = 2 and barProgress becomes 12.
            if (phaseType == 4) {
                // stageTable keeps four entries per floor in each variation row. The entry at
                // offset 2 is the progress limit, and offset 0 is the panel drawn in step 2.
                short limit = GameData.stageTable[baseVariation][(floorIndex << 2) + 2];
                int flagCount = flags.length;
                for (int j = 0; j < flagCount; j += 4) {
                    if (flags[j] != 0) {
                        if ((barProgress += 5) >= limit) {
                            int[] flagArr = flags;
                            j += 2;
                            flagArr[j] += limit - barProgress + 5;
                            barProgress = limit;
                            break;
                        }
                        flags[j + 2] += 5;
                    }
                }
                // resultDone, cleared in step 0, keeps this save-and-count block to one run per
                // entry.
                if (barProgress >= GameData.stageTable[baseVariation][(floorIndex << 2) + 2] && !resultDone) {
                    patchData();
                    saveGuild();
                    int total = 0;
                    // Walks dataBuffer in 8-byte records, stopping 24 bytes before its end. A
                    // record counts when its first int is nonzero. Its level is one more than the
                    // highest index of rankThresholds that the short at offset 5 reaches, or 0 if
                    // it reaches none, and the levels are summed.
                    for (int off = 0; off < dataBuffer.length - 24; off += 8) {
                        if (readInt(dataBuffer, off) != 0) {
                            short code = readShort(dataBuffer, off + 5);
                            int levelCount = GameData.rankThresholds.length;
                            int level = 0;
                            for (int li = 0; li < levelCount; li++) {
                                if (code >= GameData.rankThresholds[li]) {
                                    level = li + 1;
                                }
                            }
                            total += level;
                        }
                    }
                    // A total of 50 or more switches featureC on once and writes it to the common
                    // record. It also enters the finishing state and sets HUD button 5 to cover
                    // the whole screen.
                    if (total >= 50 && !featureC && !finishing) {
                        featureC = true;
                        saveCommonData();
                        finishing = true;
                        applyBonus(0, 157, 157);
                        if (hud != null) {
                            hud.setButton(5, 0, 0, DesignSize.SCREEN_WIDTH, DesignSize.SCREEN_HEIGHT, 0);
                        }
                    }
                    resultDone = true;
                }
            }
            // phase is saved before advanceSlide so the tests below can catch the frame on which a
            // slide-out ends.
            int savedPhase = phase;
            boolean advanced = advanceSlide(frameDelta);
            updateSlots(true);
            if (advanced) {
                needsRedraw = true;
                if (phase == 3) {
                    startTransition(gameState, nextState, activeList);
                }
            }
            // The end of the first slide-out starts the bar widening. The end of the second
            // (phaseType 2) resets phase and delay so the panel slides back in from 0.
            if (savedPhase == 2 && phase != 2 && phaseType == 0) {
                phaseType = 1;
                frameCounter = 0;
            }
            if (savedPhase == 2 && phase != 2 && phaseType == 2) {
                phaseType = 3;
                phase = 0;
                delay = 0;
            }
            needsRedraw = true;
        }
        // The fixed panels are drawn with phase 3 and delay 700 set, then the real slide values
        // are restored.
        if (step == 2) {
            int savedPhase = phase;
            int savedDelay = delay;
            phase = 3;
            delay = 700;
            drawPanel(1, 8, 0, 0);
            drawPanel(2, 9, 22, 0);
            drawHudLines(4, 9, 1);
            drawPanel(GameData.stageTable[baseVariation][floorIndex << 2], 9, 7, 0);
            drawHudLines(1, 11, 0);
            drawPanel(1, 11, 6, 0);
            if (messageCode == 105) {
                drawPanel(1, 11, 6, 2);
            }
            phase = savedPhase;
            delay = savedDelay;
            // The bar's left and top edges come from entries 2 and 3 of frame 11, item 6.
            short barLeft = frameData[11][6][2];
            short barTop = frameData[11][6][3];
            // Outside phaseType 2, the bar and result panels below are also drawn with phase 3 and
            // delay 700.
            if (phaseType != 2) {
                savedPhase = phase;
                savedDelay = delay;
                phase = 3;
                delay = 700;
            }
            // The bar is shown by clipping to messageCode * 205 / 100 pixels, for example 50 gives
            // 102, then the full-screen clip is restored.
            if (messageCode <= 100) {
                int barLen = messageCode * 205 / 100;
                drawClipRect(graphics, barLeft, barTop, barLen, 110);
                drawPanel(1, 11, 6, 1);
                int screenW = DesignSize.SCREEN_WIDTH;
                int screenH = DesignSize.SCREEN_HEIGHT;
                drawClipRect(graphics, 0, 0, screenW, screenH);
            } else if (messageCode == 110) {
                drawPanel(1, 11, 6, 3);
                drawPanel(1, 11, 8, 0);
            } else if (messageCode == 105 && phaseType != 0) {
                if (phaseType == 3 || phaseType == 4) {
                    delay = 0;
                }
                int barX = DesignSize.SCREEN_CENTER_X - barWidth / 2;
                int barW = barWidth;
                int fullH = DesignSize.SCREEN_HEIGHT;
                drawClipRect(graphics, barX, 0, barW, fullH);
                drawPanel(1, 11, 7, 0);
                int screenW = DesignSize.SCREEN_WIDTH;
                int screenH = DesignSize.SCREEN_HEIGHT;
                drawClipRect(graphics, 0, 0, screenW, screenH);
            }
            phase = savedPhase;
            delay = savedDelay;
            // The flag frames are skipped for code 110. For code 105 they are drawn only during
            // the fill phases or while phaseType is 0 and delay is nonzero.
            if ((messageCode != 105 || (phaseType == 0 && delay != 0)
                    || phaseType == 3 || phaseType == 4) && messageCode != 110) {
                drawSpriteFramesSimple(flags, 11, 1, -1, true, false, false, 2);
            }
            if (finishing) {
                flushFrame();
            }
            needsRedraw = false;
        }
    }

    private static void handleLevelListPhase(int step) {
        if (step == 0) {
            setCursor(2, -1, false);
            layerB = 0;
            currentTab = 1;
            cursorIndex2 = 0;
            needsRedraw = true;
            menuItems[0] = new Audio(spriteSheets[1], 0, 0);
            menuItems[0].setFrame(35, -1);
            menuItems[1] = new Audio(spriteSheets[1], 0, 0);
            menuItems[1].setFrame(36, -1);
        }
        if (step == 1) {
            int key = findPressedKey();
            // During a transition (gameState 4) input is dropped and frameCounter2 is zeroed, so
            // the exit trigger cannot fire again.
            if (gameState == 4) {
                frameCounter2 = 0;
                key = -1;
            }
            // Keys 3 and 10 move back and keys 4 and 12 move forward, wrapping over cursorCount
            // entries: from 0, back goes to cursorCount - 1.
            if (key == 3 || key == 10) {
                handleKey(23);
                if (--cursorIndex2 < 0) {
                    cursorIndex2 = cursorCount - 1;
                }
            } else if (key == 4 || key == 12) {
                handleKey(23);
                if (++cursorIndex2 > cursorCount - 1) {
                    cursorIndex2 = 0;
                }
            } else if (key == 19 || frameCounter2 == exitIndex) {
                handleKey(45);
                gameState = 4;
                nextState = 13;
            }
            updateSlots(true);
            needsRedraw = true;
        }
        if (step == 2 && (needsRedraw || dirty)) {
            spriteSheets[1].draw(graphics, 119, 0, 0, 0, 0, 0);
            drawHeader(23);
            drawSpriteAt(57, 23, frameData[23][6], 0, 0);
            // Entry 6 uses sprite 119. Any other entry uses sprite 102 plus its index.
            if (cursorIndex2 == 6) {
                drawSpriteAt(119, 23, frameData[23][5], 0, 0);
            } else {
                drawSpriteAt(cursorIndex2 + 102, 23, frameData[23][5], 0, 0);
            }
            // Shows the entry as a 1-based number, so cursorIndex2 0 prints "1".
            drawSpriteText(new StringBuffer().append("").append(cursorIndex2 + 1).toString(), frameData[23][8], 0, 0, -1);
            hud.drawButton(graphics, 4);
            hud.drawButton(graphics, 6);
            // Leaving needsRedraw true makes step 2 draw this screen on every frame.
            needsRedraw = true;
        }
    }

    private static void handleScorePhase(int step) {
        if (step == 0) {
            setCursor(2, -1, false);
            currentTab = 1;
            layerB = 0;
            needsRedraw = true;
            scoreCursor = 0;
            menuItems[0] = new Audio(spriteSheets[1], 0, 0);
            menuItems[0].setFrame(35, -1);
            menuItems[1] = new Audio(spriteSheets[1], 0, 0);
            menuItems[1].setFrame(36, -1);
        }
        if (step == 1) {
            int key = findPressedKey();
            if (gameState == 4) {
                key = -1;
                frameCounter2 = 0;
            }
            // Same wrapping as the level list, over scoreCount pages.
            if (key == 3 || key == 10) {
                handleKey(23);
                if (--scoreCursor < 0) {
                    scoreCursor = scoreCount - 1;
                }
            } else if (key == 4 || key == 12) {
                handleKey(23);
                if (++scoreCursor > scoreCount - 1) {
                    scoreCursor = 0;
                }
            } else if (key == 19 || frameCounter2 == exitIndex) {
                handleKey(45);
                gameState = 4;
                nextState = 6;
            }
            updateSlots(true);
            needsRedraw = true;
        }
        if (step == 2 && (needsRedraw || dirty)) {
            spriteSheets[1].draw(graphics, 119, 0, 0, 0, 0, 0);
            drawHeader(24);
            drawSpriteAt(scoreCursor + 25, 24, frameData[24][5], 0, 0);
            drawSpriteAt(120, 24, frameData[24][8], 0, 0);
            drawSpriteAt(101, 24, frameData[24][9], 0, 0);
            drawSpriteAt(82, 24, frameData[24][10], 0, 0);
            short rankX = frameData[24][9][2];
            short scoreX = frameData[24][10][2];
            short rankY = frameData[24][9][5];
            short rankH = frameData[24][9][6];
            short scoreY = frameData[24][10][5];
            short scoreH = frameData[24][10][6];
            short nameA = frameData[24][11][10];
            short nameB = frameData[24][11][9];
            short nameC = frameData[24][11][8];
            // Each page covers 27 bytes of scoreBytes. For page 1, row 2 the entry is at 2 * 3 +
            // 27 = 33.
            int baseIdx = scoreCursor * 27;
            for (int row = 0; row < 9; row++) {
                drawSpriteAt(row + 40, 24, frameData[24][row + 11], 0, 0);
                short rowW = frameData[24][row + 11][3];
                short score = readShort(scoreBytes, row * 3 + baseIdx);
                byte rank = scoreBytes[row * 3 + baseIdx + 2];
                // A score or rank of -1 marks an empty entry, as written by initScoreBytes, and is
                // shown as dashes.
                if (score != -1 && rank != -1) {
                    String scoreText = new StringBuffer().append("").append(score).toString();
                    // Scores of 1000 or more get string 122, when present, inserted after the
                    // first digit: 1234 becomes "1" + separator + "234".
                    drawText(score >= 1000 && getString(122) != null ? new StringBuffer().append(scoreText.substring(0, 1)).append(getString(122)).append(scoreText.substring(1, 4)).toString() : scoreText,
                            rankX, rowW, rankY, rankH, nameA, nameB, nameC);
                    // Rank 5 shows "S". Other ranks count back from 'E' (code 69): 0 gives 'E', 1
                    // gives 'D', 4 gives 'A'.
                    drawText(rank == 5 ? "S" : new StringBuffer().append("").append((char) (69 - rank)).toString(),
                            scoreX, rowW, scoreY, scoreH, nameA, nameB, nameC);
                } else {
                    drawText("-", rankX, rowW, rankY, rankH, nameA, nameB, nameC);
                    drawText("-", scoreX, rowW, scoreY, scoreH, nameA, nameB, nameC);
                }
            }
            hud.drawButton(graphics, 4);
            hud.drawButton(graphics, 6);
            needsRedraw = true;
        }
    }

    private void handleResultPhase(int step) {
        if (step == 0) {
            setItems(16, defaultSlots, 5);
            setCursor(2, 0, false);
            currentTab = 1;
            layerB = 0;
            needsRedraw = true;
            setVisible(22, defaultSlots.length);
        }
        if (step == 3) {
            // Step 3 stores the selected cell in cursorIndex entry 17.
            cursorIndex[17] = selectedIndex;
        }
        if (step == 1) {
            drawCells();
            int key = findPressedKey();
            if (gameState == 4) {
                key = -1;
                frameCounter2 = 0;
            }
            // Confirm keys act on the selected cell. Its flags, with the top four bits masked off,
            // choose state 18 for 117 and state 19 for 57. Other cells only play the key sound and
            // set animTimer.
            if (key == 18 || key == 5 || key == 11) {
                handleKey(24);
                animTimer = 47;
                if ((cellFlags[selectedIndex] & 0xFFFFFFF) == 117) {
                    gameState = 4;
                    nextState = 18;
                }
                if ((cellFlags[selectedIndex] & 0xFFFFFFF) == 57) {
                    gameState = 4;
                    nextState = 19;
                }
            } else if (key == 19 || frameCounter2 == exitIndex) {
                handleKey(45);
                gameState = 4;
                nextState = 20;
            }
            updateSlots(true);
            needsRedraw = true;
        }
        if (step == 2 && (needsRedraw || dirty)) {
            Actor.initBuffer(0);
            drawMenuScreen(56);
            needsRedraw = false;
        }
    }

    // Draws one quarter of the 79 item slots.
    private static void drawItemSlots(int part) {
        // Splits 79 slots with integer division: part 0 covers 0-18, part 1 19-38, part 2 39-58,
        // and part 3 59-78, taking the remainder.
        for (int slot = part * 79 / 4; slot < (part == 3 ? 79 : (part + 1) * 79 / 4); slot++) {
            if (cachedBuffer[slot] != 0) {
                // Only slots marked in cachedBuffer by buildItemFlags are drawn. The listed slots
                // use 136 as the last argument and every other slot uses 24.
                switch (slot) {
                    case 0:
                    case 9:
                    case 18:
                    case 39:
                    case 42:
                    case 43:
                    case 45:
                    case 47:
                    case 52:
                    case 70:
                    case 71:
                        // Slot 0 uses variant 3 outside levels 3 and 7. Slot 42 uses variant 4 in
                        // level 5. Slot 49 uses variant 2 in level 6.
                        if (slot == 0 && levelIndex2 != 3 && levelIndex2 != 7) {
                            drawSlot(slot, 3, 0, 136);
                            break;
                        } else if (slot == 42 && levelIndex2 == 5) {
                            drawSlot(slot, 4, 0, 136);
                            break;
                        } else {
                            drawSlot(slot, 1, 0, 136);
                            break;
                        }
                    case 49:
                        if (levelIndex2 == 6) {
                            drawSlot(slot, 2, 0, 24);
                            break;
                        } else {
                            drawSlot(slot, 1, 0, 24);
                            break;
                        }
                    default:
                        drawSlot(slot, 1, 0, 24);
                        break;
                }
            }
        }
    }

    // Phase 0 slides in, phase 2 slides out; returns true while sliding or once fully out.
    private static boolean advanceSlide(int step) {
        // Phase 1 returns false, so a caller sees no change while the panel sits fully shown. With
        // step 100 and delay 650, delay caps at 700 and phase becomes 1.
        boolean result;
        if (phase == 0) {
            if ((delay += step) >= 700) {
                delay = 700;
                phase = 1;
            }
            result = true;
        } else if (phase == 2) {
            if ((delay -= step) <= 0) {
                delay = 0;
                phase = 3;
            }
            result = true;
        } else {
            result = phase == 3;
        }
        return result;
    }

    public static void saveAudioSettings() {
        byte[] data = readResourceBytes("AC3_COMMON");
        // A missing or short record, or one whose byte 0 is not 1, is rebuilt through
        // initScoreBytes and read again. That also resets the score table.
        if (data == null || data.length < 18 || data[0] != 1) {
            audioDefaulted = true;
            initScoreBytes();
            data = readResourceBytes("AC3_COMMON");
        }
        // Byte 6 stores levelIndex2 capped at 8.
        data[6] = (byte) levelIndex2;
        if (data[6] > 8) {
            data[6] = 8;
        }
        // Byte activeChannel + 7 stores that channel's level, also capped at 8, only when
        // dataChanged is set. Otherwise it stores 0.
        if (!dataChanged) {
            data[activeChannel + 7] = 0;
        } else {
            data[activeChannel + 7] = (byte) channelLevels[activeChannel];
        }
        if (data[activeChannel + 7] > 8) {
            data[activeChannel + 7] = 8;
        }
        data[13] = (byte) activeChannel;
        data[10] = (byte) bonusCount;
        data[11] = dataChanged ? (byte) 1 : (byte) 0;
        saveRecord("AC3_COMMON", data);
    }

    protected static int Pointer_GetNumPointers() {
        // Always reports three pointers.
        return 3;
    }

    /**
     * Only records the id. Other code reads pointerId to know which pointer is being handled.
     */
    protected static void Pointer_SetCurrentPointer(int pointerId) {
        GameScreen.pointerId = pointerId;
    }

    /**
     * Returns sin(colorHigh - value) divided by sin(value) in fixed point scaled by 256. When
     * sin(value) is 0 it returns Integer.MAX_VALUE instead of dividing.
     */
    static int computeRatio(int value) {
        int sinA = sin(value);
        if (sinA == 0) {
            return Integer.MAX_VALUE;
        }
        return (sin(colorHigh - value) << 8) / sinA;
    }

    // Marks the item slots that the level data needs and releases the ones it does not.
    private static void buildItemFlags() {
        // The marks are rebuilt from scratch on every call.
        for (int slot = 0; slot < 79; slot++) {
            cachedBuffer[slot] = 0;
        }
        // Each record is a code byte, six skipped bytes, a count byte and then count 2-byte fields
        // numbered from 3. A record with count 4 therefore spans 1 + 6 + 1 + 8 = 16 bytes.
        int pos = 0;
        while (pos < levelData.length) {
            int code = levelData[pos] & 0xFF;
            pos++;
            int end = pos + 2 + 2 + 2;
            int count = levelData[end] & 0xFF;
            short slotRef = 0;
            short pairRef = 0;
            short idxRef = -1;
            pos = end + 1;
            short typeRef = 0;
            short refB = 0;
            for (int k = 3; k < count + 3; k++) {
                // Every field advances pos by 2, including those that are not read, such as field
                // 13 of code 40, so the walk stays aligned with the next record.
                if (code == 40 && k == 13) {
                    // field 13 of code 40 is skipped
                } else if (code == 26 && k == 6) {
                    idxRef = readShort(levelData, pos);
                } else if (code == 38 && k == 11) {
                    pairRef = readShort(levelData, pos);
                } else if (code == 55 && k == 6) {
                    slotRef = readShort(levelData, pos);
                } else if (code == 85 && k == 6) {
                    refB = readShort(levelData, pos);
                } else if (code == 59 && k == 7) {
                    typeRef = readShort(levelData, pos);
                }
                pos += 2;
            }
            // Some codes map a read reference through an Actor slot table. Code 38 marks slot 5
            // only when its reference is positive. Code 59 marks slot 75 unless its type is 0.
            if (code == 26 && idxRef >= 0) {
                cachedBuffer[Actor.actorSlotIds[idxRef]] = 1;
            } else if (code == 55 && slotRef >= 0) {
                cachedBuffer[Actor.propSlotIds[slotRef]] = 1;
            } else if (code == 38 && pairRef > 0) {
                cachedBuffer[5] = 1;
            } else if (code == 85) {
                cachedBuffer[Actor.effectSlotIds[refB]] = 1;
            } else if (code == 59) {
                if (typeRef == 0) {
                    cachedBuffer[Paintable.eventSlots[code]] = 1;
                } else {
                    cachedBuffer[75] = 1;
                }
            } else if (code < Paintable.eventSlots.length && Paintable.eventSlots[code] != -1) {
                cachedBuffer[Paintable.eventSlots[code]] = 1;
                if (code == 48) {
                    cachedBuffer[45] = 1;
                } else if (code == 83) {
                    cachedBuffer[45] = 1;
                    cachedBuffer[72] = 1;
                } else if (code == 39) {
                    cachedBuffer[53] = 1;
                } else if (code == 81) {
                    cachedBuffer[62] = 1;
                } else if (code == 50 || code == 44) {
                    cachedBuffer[68] = 1;
                }
            }
        }
        if (levelIndex2 == 9) {
            cachedBuffer[53] = 1;
        }
        // Slots that the level does not need but that already hold a sprite are passed to drawSlot
        // with 65535 and 1.
        for (int slot = 0; slot < 79; slot++) {
            if (cachedBuffer[slot] == 0 && sprites[slot] != null) {
                drawSlot(slot, 65535, 1, 0);
            }
        }
        // These slots are marked after the pass above, so they are never handed to it.
        cachedBuffer[21] = 1;
        cachedBuffer[6] = 1;
        cachedBuffer[46] = 1;
        cachedBuffer[29] = 1;
        cachedBuffer[22] = 1;
        cachedBuffer[5] = 1;
        cachedBuffer[22] = 1;
        cachedBuffer[23] = 1;
        cachedBuffer[24] = 1;
        cachedBuffer[26] = 1;
        cachedBuffer[78] = 1;
        cachedBuffer[34] = 1;
        cachedBuffer[33] = cachedBuffer[34];
        cachedBuffer[54] = 1;
        cachedBuffer[61] = 1;
        // Levels whose levelFlags entry is 2 also need slots 44, 39, 51 and 53.
        if (levelFlags[levelIndex2] == 2) {
            cachedBuffer[44] = 1;
            cachedBuffer[39] = 1;
            cachedBuffer[51] = 1;
            cachedBuffer[53] = 1;
        }
        releaseActors();
        // A marked slot that already has a sprite is cleared, so cachedBuffer ends up listing only
        // the slots still to load, which drawItemSlots then draws.
        for (int slot = 0; slot < 79; slot++) {
            if (cachedBuffer[slot] == 1 && sprites[slot] != null) {
                cachedBuffer[slot] = 0;
            }
        }
    }

    private static void initScoreBytes() {
        // The common record is written first, so a later read finds it valid.
        saveCommonData();
        scoreBytes = null;
        scoreBytes = new byte[81];
        // Fills all 27 entries with score -1 and rank -1, the empty marker that the score screen
        // shows as dashes.
        for (int offset = 0; offset < scoreBytes.length; offset += 3) {
            writeShort(scoreBytes, offset, (short) -1);
            writeByte(scoreBytes, offset + 2, (byte) -1);
        }
        saveScore();
    }

    private static boolean stepScroll(int count) {
        boolean result;
        // Once accepted, the scroll stays finished until inputAccepted is cleared elsewhere.
        if (inputAccepted) {
            result = true;
        } else {
            int changed;
            // Mode 2 moves negative y offsets up by 50 toward 0, and mode 3 moves positive x
            // offsets down by 50 toward 0. For example, -120 goes to -70, then -20, then 0
            // (clamped), and the next call finds nothing to move and returns true.
            switch (scrollMode) {
                case 2:
                    changed = 0;
                    for (int j = 0; j < count; j++) {
                        if (cellOffsets[j][1] < 0) {
                            cellOffsets[j][1] += 50;
                            if (cellOffsets[j][1] > 0) {
                                cellOffsets[j][1] = 0;
                            }
                            changed = 1;
                        }
                    }
                    break;
                case 3:
                    changed = 0;
                    for (int j = 0; j < count; j++) {
                        if (cellOffsets[j][0] > 0) {
                            cellOffsets[j][0] -= 50;
                            if (cellOffsets[j][0] < 0) {
                                cellOffsets[j][0] = 0;
                            }
                            changed = 1;
                        }
                    }
                    break;
                default:
                    changed = 0;
                    break;
            }
            // A pass that moved nothing, including any other mode, ends the scroll.
            if (changed == 0) {
                inputAccepted = true;
            }
            result = inputAccepted;
        }
        return result;
    }

    private static void saveCommonData() {
        byte[] data = readResourceBytes("AC3_COMMON");
        // A new 18-byte record, also used when the stored one is shorter, starts with bytes 6-9
        // at 0 and byte 10 at 1. An existing record keeps bytes 5-10 and 13.
        if (data == null || data.length < 18) {
            data = new byte[18];
            data[7] = 0;
            data[8] = 0;
            data[9] = 0;
            data[6] = 0;
            data[10] = 1;
        }
        // Byte 0 set to 1 marks the record valid, which saveAudioSettings checks. The other bytes
        // hold the current settings flags.
        data[0] = 1;
        data[1] = (byte) languageId;
        data[12] = (byte) (autoSave ? 1 : 0);
        data[2] = (byte) (musicOn ? 1 : 0);
        data[3] = (byte) Audio.volumeLevel;
        data[17] = (byte) (effectsMuted ? 1 : 0);
        data[4] = (byte) (flagC ? 1 : 0);
        data[11] = dataChanged ? (byte) 1 : (byte) 0;
        data[14] = (byte) (featureA ? 1 : 0);
        data[15] = (byte) (actorLoaded ? 1 : 0);
        data[16] = (byte) (featureC ? 1 : 0);
        saveRecord("AC3_COMMON", data);
    }

    public static void saveRecordData() {
        // Writes Actor.recordData under the "AC3_RECORD" name.
        saveRecord("AC3_RECORD", Actor.recordData);
    }
}
