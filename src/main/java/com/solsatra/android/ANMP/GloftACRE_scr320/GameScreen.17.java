package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable,
        Runnable, Pausable, LevelData, CommandListener {

    private static boolean stateFlag;
    private static byte[] byteTable;
    public static int sceneId;
    private static int phase;
    private static int phaseTimer;
    public static int selectedIndex;
    public static int scrollOffset;
    private static int slotCount;
    private static int visibleRows;
    private static int pendingAction;
    public static boolean overlayHidden;
    private static boolean actionPending;
    private static boolean optionFlag;
    private static int lastKey;
    public static int choiceMode;
    public static byte[] saveData;
    public static int counter;
    private static int[] cooldowns;
    private static int[] levelFlags;
    private static Actor[] actorSlots2;
    private static int currentIndex;
    private static int goalProgress;
    private static boolean drawFlag;
    private static int menuState;
    private static int actionStep;
    public static boolean needsRedraw;
    private static boolean dirty;
    private static int[] colorCache;
    public static int levelIndex;
    private static StateTable hud;
    private static int cursorX;
    public static int tickCount;
    public static Font[] sprites2;
    static int frameDelta;
    static int exitCode;
    private static boolean forceRedraw;
    public static int[] activeTable;
    public static int activeCount;
    public static int screenX;
    private static int screenY;
    private static boolean layoutFlag;
    public static Graphics graphics = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int bgmTrack;
    private static int[] itemTable;
    public static final int[] colorPalette;
    private static String[] labels;
    static int bankIndex;
    private static int textIndex;
    private static String[] highTextTable;
    private static String[] helpLabels;
    private static int[] menuIds;
    private static int[] hintIndex;
    private static int[] defaultIds;
    private static int[] columnHeights;
    private static int[] indexTable;
    private static int actorCursor;
    public static int[] ac3Levels;
    public static int ac3Mode;
    public static int ac3Channel;
    public static boolean ac3Active;
    static short[][][] tileMap;
    static Font[] sprites;
    private static short[][] labelRows;
    private static Actor[] actorSlots;
    private static int cursorIndex;
    private static boolean hasLayers;
    private static boolean skipIntro;
    private static boolean canAdvance;
    private static boolean hasChoice;
    private static boolean seenTutorial;
    static boolean flipped;
    static int levelRow;
    static int levelCol;
    static int listOffset;
    static int bestLevel;
    private static boolean choiceMade;
    private static int fillLevel;
    static boolean scrolling;
    static boolean introDone;
    public static boolean flagOne;
    public static boolean assetsReady;
    private static boolean fillDone;
    static int bonusA2;
    static int bonusB2;
    static int bonusC;
    static int bonusD;
    private static int barCurrent;
    private static int barTarget;
    private static int idleLimit;

    /**
     * Handles one step for this screen: cmd 0 sets it up, 1 runs input and timers, 2 paints, and 3
     * stores selectedIndex into columnHeights[15]. The checks are independent ifs, so each call
     * runs only the branch matching cmd.
     */
    private static void updateMenu(int cmd) {
        if (cmd == 0) {
            setList(15, menuIds, 5);
            setMode(2, 0, true);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            levelIndex = 0;
            resetScroll();
            if (!skipIntro) {
                int i = 0;
                // Entries after index ac3Mode are removed, so with ac3Mode 2 only entries 0 to 2
                // remain and slotCount becomes 3.
                while (i < menuIds.length) {
                    if (i > ac3Mode) {
                        removeListEntry(menuIds[i], true);
                    }
                    i++;
                }
                slotCount = ac3Mode + 1;
            }
            initAnimation(22, 3);
        }
        if (cmd == 3) {
            columnHeights[15] = selectedIndex;
        }
        if (cmd == 1) {
            if (actionPending) {
                actionPending = false;
                actionStep = 0;
                menuState = 1;
                // 123 and 127 are the two layers that showLayer may open below; a confirmed answer
                // to either starts scene 4 on the selected channel.
                if ((lastKey == 123 || lastKey == 127) && choiceMode == 1) {
                    activeCount = 27;
                    activeTable = itemTable;
                    levelIndex = 0;
                    GameEngine.records = new byte[64];
                    ac3Channel = selectedIndex;
                    overlayHidden = false;
                    // Only key 123 clears the channel's level and the scratch bytes and saves them
                    // before the scene change; 127 keeps the saved progress.
                    if (lastKey == 123) {
                        ac3Levels[ac3Channel] = 0;
                        levelIndex = 0;
                        saveProgress();
                        int j = 0;
                        while (j < GameEngine.records.length) {
                            GameEngine.records[j] = 0;
                            j++;
                        }
                        saveRecords();
                        saveCommonSettings();
                    }
                    switchState(4);
                    return;
                }
                selectedIndex = -1;
                initAnimation(22, 3);
            } else {
                checkCheatCode();
                updateCursor();
                int action = findNegativeIndex();
                // While pendingAction is 4, input is ignored. Resetting cursorX stops the idle
                // check below from firing during that wait.
                if (pendingAction == 4) {
                    action = -1;
                    cursorX = 0;
                }
                // Actions 18, 5 and 11 confirm the selection; 19, or cursorX reaching idleLimit,
                // leaves the screen.
                if (action == 18 || action == 5 || action == 11) {
                    queueEvent(24);
                    bgmTrack = 47;
                    if (hasChoice) {
                        if (ac3Active) {
                            pendingAction = 2;
                            openMenu(levelIndex >= 0 ? 123 : 127, 0, true);
                        } else {
                            pendingAction = 1;
                            activeCount = 27;
                            activeTable = itemTable;
                            levelIndex = 0;
                            GameEngine.records = new byte[64];
                            ac3Channel = selectedIndex;
                        }
                    } else {
                        pendingAction = 4;
                        activeCount = 7;
                        ac3Channel = selectedIndex;
                    }
                    // pendingAction 2 goes straight to phase 3; any other value waits in phase 2
                    // with a timer of 700 first.
                    if (pendingAction == 2) {
                        phase = 3;
                    } else {
                        cursorIndex = selectedIndex;
                        phase = 2;
                        phaseTimer = 700;
                    }
                } else if (action == 19 || cursorX == idleLimit) {
                    queueEvent(45);
                    switchState(6);
                }
            }
            if (updateDialogTimer(frameDelta)) {
                needsRedraw = true;
                // applyState runs only once the dialog timer reports a change while in phase 3.
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            // This is set on every update, so cmd 2 repaints every frame whether or not anything
            // changed.
            needsRedraw = true;
        }
        if (cmd == 2 && (needsRedraw || forceRedraw)) {
            int screenWid = Screen.screenWidth;
            int screenHei = Screen.screenHeight;
            setClip(graphics, 0, 0, screenWid, screenHei);
            applySetting(1);
            drawTextCentered(getLabel(29), 1, 1, 0, 0);
            redrawScreen();
            if (!overlayHidden) {
                drawSoftKeys();
            }
            needsRedraw = false;
        }
    }

    /**
     * Returns phase and phaseTimer to 0, so no dialog step is left running.
     */
    private static void resetScroll() {
        phaseTimer = 0;
        phase = 0;
    }

    private static void updateShop(int cmd) {
        if (cmd == 0) {
            setList(1, hintIndex, 5);
            setMode(2, 0, true);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            levelIndex = 0;
            resetScroll();
            if (!skipIntro) {
                int i = 0;
                while (i < hintIndex.length) {
                    // Entries after the current channel's level are removed, so only levels up to
                    // ac3Levels[ac3Channel] stay selectable.
                    if (i > ac3Levels[ac3Channel]) {
                        removeListEntry(hintIndex[i], true);
                    }
                    i++;
                }
            }
            initAnimation(6, 4);
        }
        if (cmd == 3) {
            columnHeights[1] = 0;
        }
        if (cmd == 1) {
            if (actionPending) {
                actionPending = false;
                actionStep = 0;
                menuState = 1;
                if (lastKey == 18 && choiceMode == 1) {
                    exitCode = -1;
                    return;
                }
            } else {
                checkCheatCode();
                updateCursor();
                int action = findNegativeIndex();
                if (pendingAction == 4) {
                    action = -1;
                }
                if (action == 18 || action == 5 || action == 11) {
                    queueEvent(24);
                    bgmTrack = 47;
                    pendingAction = 1;
                    activeCount = 27;
                    activeTable = itemTable;
                    // The level number is the entry value minus 40, so an entry of 43 gives
                    // levelIndex 3.
                    levelIndex = indexTable[selectedIndex] - 40;
                    GameEngine.records = new byte[64];
                    if (pendingAction == 2) {
                        phase = 3;
                    } else {
                        cursorIndex = selectedIndex;
                        phase = 2;
                        phaseTimer = 700;
                    }
                } else if (action == 19 || cursorX == idleLimit) {
                    queueEvent(45);
                    switchState(8);
                }
            }
            if (updateDialogTimer(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            needsRedraw = true;
        }
        if (cmd == 2) {
            // A dirty flag from elsewhere turns into one forced repaint and is then cleared.
            if (dirty) {
                needsRedraw = true;
                dirty = false;
            }
            if (needsRedraw || forceRedraw) {
                applySetting(1);
                drawTextCentered(getLabel(39), 1, 1, 0, 0);
                redrawScreen();
                if (!overlayHidden) {
                    drawSoftKeys();
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Moves the selection in the plain list and advances the row actors. Navigation runs only
     * while cursorIndex is negative; saveCursor locks it.
     */
    private static void updateCursor() {
        int prevIndex = selectedIndex;
        if (cursorIndex < 0) {
            int action = findNegativeIndex();
            if (action == 1 || action == 8) {
                queueEvent(23);
                // entries with the high bit set are disabled and skipped
                do {
                    // At least one entry must lack the high bit, or these do-while loops never
                    // end.
                    selectedIndex--;
                    if (selectedIndex < scrollOffset) {
                        scrollOffset--;
                    }
                    if (selectedIndex < 0) {
                        // Wrapping to the last entry scrolls so that it is on the last visible
                        // row. With slotCount 7 and visibleRows 5, scrollOffset becomes 2; with
                        // fewer entries than rows it stays 0.
                        selectedIndex = slotCount - 1;
                        scrollOffset = slotCount - visibleRows < 0 ? 0 : slotCount - visibleRows;
                    }
                } while ((indexTable[selectedIndex] & 0x80000000) == 0x80000000);
                needsRedraw = true;
            }
            if (action == 2 || action == 14) {
                queueEvent(23);
                do {
                    selectedIndex++;
                    if (selectedIndex > scrollOffset + visibleRows - 1) {
                        scrollOffset++;
                    }
                    // Moving past the last entry wraps to the top and resets the scroll.
                    if (selectedIndex == slotCount) {
                        selectedIndex = 0;
                        scrollOffset = 0;
                    }
                } while ((indexTable[selectedIndex] & 0x80000000) == 0x80000000);
                needsRedraw = true;
            }
        }
        if (hasLayers) {
            int count = slotCount;
            int curIndex = selectedIndex;
            int row = 0;
            // The number of drawn rows is the smaller of slotCount and visibleRows.
            while (row < (count < visibleRows ? count : visibleRows)) {
                // Actor 0 plays anim row*3+2 on the row being left and actor 1 plays row*3+1 on
                // the row entered. For row 2 these are anims 8 and 7.
                if (row == prevIndex - scrollOffset) {
                    actorSlots2[0].setAnimation(row * 3 + 2, 1);
                    actorSlots2[0].animFrame = 0;
                    actorSlots2[0].animStep = 0;
                }
                if (row == curIndex - scrollOffset) {
                    actorSlots2[1].setAnimation(row * 3 + 1, 1);
                    actorSlots2[1].animFrame = 0;
                    actorSlots2[1].animStep = 0;
                }
                actorSlots2[0].update(frameDelta);
                actorSlots2[1].update(frameDelta);
                // Layered rows use every other actor slot: row 0 uses slot 0, row 1 slot 2, and so
                // on.
                int actorIndex = row << 1;
                if (actorSlots[actorIndex] != null) {
                    if (prevIndex != curIndex && (row == prevIndex || row == curIndex)) {
                        initSprite(actorIndex, labelRows[actorIndex]);
                    }
                    actorSlots[actorIndex].update(frameDelta);
                }
                row++;
            }
        } else {
            int[] table = indexTable;
            int count = slotCount;
            int visible = visibleRows;
            int scroll = scrollOffset;
            int curIndex = selectedIndex;
            int row = 0;
            while (row < (count < visible ? count : visible)) {
                // Positions wrap modulo count, so the window can run past the end of the list.
                int pos = (scroll + row) % count;
                // selected entries use the second block of actors, disabled ones the third
                int actorIndex;
                // The selected check comes first, so a selected entry never uses the disabled
                // block. With count 5 and pos 3, the slots are 3 (normal), 8 (selected) and 13
                // (disabled).
                if (curIndex == pos) {
                    actorIndex = pos + count;
                } else if ((table[pos] & 0x80000000) == 0x80000000) {
                    actorIndex = (count << 1) + pos;
                } else {
                    actorIndex = pos + 0;
                }
                if (actorSlots[actorIndex] != null) {
                    if (prevIndex != curIndex && (pos == prevIndex || pos == curIndex)) {
                        initSprite(actorIndex, labelRows[actorIndex]);
                    }
                    actorSlots[actorIndex].update(frameDelta);
                }
                row++;
            }
        }
    }

    /**
     * Runs the two-level list. The menu row shows 3 entries, and confirming opens the item row of
     * that entry with 5 visible entries. A fill band opens and closes around the list as the view
     * changes.
     */
    private static void updateLevelSelect2(int cmd) {
        if (cmd == 0) {
            introDone = false;
            setMode(2, 1, true);
            if (sceneId == 33 && !seenTutorial) {
                seenTutorial = true;
            }
            menuState = 1;
            actionStep = 0;
            cursorIndex = -1;
            initActors();
            resetScroll();
            // Scene 25 drops the cooldown, flag and actor arrays and empties the bar before
            // entering.
            if (sceneId == 25) {
                cooldowns = null;
                levelFlags = null;
                actorSlots2 = null;
                barCurrent = 0;
                barTarget = 0;
            }
            bonusA2 = 0;
            bonusB2 = 0;
            bonusC = -1;
            bonusD = 0;
            colorCache = new int[50];
            fillDone = false;
            if (sprites2[53] == null || sprites2[23] == null) {
                // Sprites 53 and 23 are loaded only when missing and when flagOne and assetsReady
                // are not both set.
                if (!flagOne || !assetsReady) {
                    loadTextSet("/8");
                    if (sprites2[53] == null) {
                        sprites2[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
                    }
                    if (sprites2[23] == null) {
                        sprites2[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
                    }
                    finishLoad();
                }
            }
        }
        if (cmd == 3) {
            fillLevel = 0;
            fillDone = false;
        }
        if (cmd == 1) {
            int action = findNegativeIndex();
            if (pendingAction == 4) {
                action = -1;
                cursorX = 0;
            }
            // Input is handled only once the fill band is fully open.
            if (fillLevel >= 100) {
                if (!flagOne) {
                    setMode(-1, 1, true);
                    if (isStateActive(11) || isStateActive(18) || isStateActive(5)) {
                        queueEvent(24);
                        bgmTrack = 47;
                        advanceLevelCursor();
                    }
                    // The intro part ends when currentIndex reaches goalProgress; flagOne is then
                    // set and saved so it is not shown again.
                    if (currentIndex == goalProgress) {
                        flagOne = true;
                        introDone = false;
                        setMode(2, 1, true);
                        saveCommonSettings();
                    }
                } else {
                    boolean isFlipped = flipped;
                    int navAction = findNegativeIndex();
                    int span;
                    short[] row;
                    int rowLength;
                    int scroll;
                    int cursor;
                    // flipped selects the item row, moved with actions 1/8 and 2/14. Otherwise the
                    // menu row is used, moved with 3/10 and 4/12.
                    if (isFlipped) {
                        cursor = levelCol;
                        scroll = bestLevel;
                        span = 5;
                        rowLength = LevelData.resourceIdGroups[levelRow].length;
                        row = LevelData.resourceIdGroups[levelRow];
                    } else {
                        cursor = levelRow;
                        scroll = listOffset;
                        span = 3;
                        rowLength = LevelData.resourceIds.length;
                        row = LevelData.resourceIds;
                    }
                    if ((isFlipped && (navAction == 1 || navAction == 8))
                            || (!isFlipped && (navAction == 3 || navAction == 10))) {
                        queueEvent(23);
                        if (!isFlipped) {
                            scrolling = true;
                        }
                        // The row holds shorts, which widen with sign, so the high-bit test is
                        // true exactly for negative entries.
                        do {
                            cursor--;
                            if (cursor < scroll) {
                                scroll--;
                            }
                            // Unlike the plain list, this row clamps at its ends instead of
                            // wrapping. The first and last entries must not be negative, or the
                            // loop repeats on them forever.
                            if (cursor < 0) {
                                cursor = 0;
                                scroll = 0;
                            }
                        } while ((row[cursor] & 0x80000000) == 0x80000000);
                        needsRedraw = true;
                    }
                    if ((isFlipped && (navAction == 2 || navAction == 14))
                            || (!isFlipped && (navAction == 4 || navAction == 12))) {
                        queueEvent(23);
                        if (!isFlipped) {
                            scrolling = true;
                        }
                        do {
                            cursor++;
                            if (cursor > scroll + span - 1) {
                                scroll++;
                            }
                            if (cursor == rowLength) {
                                cursor = rowLength - 1;
                                // At the end, the scroll shows the last span entries: 8 entries
                                // with span 5 give a scroll of 3.
                                scroll = rowLength - span < 0 ? 0 : rowLength - span;
                            }
                        } while ((row[cursor] & 0x80000000) == 0x80000000);
                        needsRedraw = true;
                    }
                    if (isFlipped) {
                        levelCol = cursor;
                        bestLevel = scroll;
                    } else {
                        levelRow = cursor;
                        listOffset = scroll;
                    }
                    if (scrolling && !isFlipped) {
                        actorSlots[2].setAnimation(levelRow + 5, -1);
                    }
                    if (action == 19 || cursorX == idleLimit) {
                        queueEvent(45);
                        cursorX = 0;
                        // Backing out of the item row returns to the menu row and restarts the
                        // fill. Backing out of the menu row leaves the screen.
                        if (flipped) {
                            flipped = false;
                            introDone = false;
                            cursorX = 0;
                            levelCol = -1;
                            phaseTimer = 700;
                            phase = 2;
                            choiceMade = false;
                            fillLevel = 0;
                            actorSlots[0].setAnimation(0, -1);
                        } else {
                            if (seenTutorial) {
                                seenTutorial = false;
                                if (canAdvance) {
                                    advanceStage();
                                } else {
                                    pendingAction = 1;
                                    activeTable = colorPalette;
                                    activeCount = 6;
                                    saveData = null;
                                }
                            } else if (canAdvance) {
                                advanceStage();
                            } else {
                                pendingAction = 4;
                                activeCount = 6;
                            }
                            if (pendingAction == 2) {
                                phase = 3;
                            } else {
                                phase = 2;
                                phaseTimer = 700;
                            }
                            choiceMade = true;
                        }
                    } else if (action == 18 || action == 5 || action == 11) {
                        queueEvent(24);
                        bgmTrack = 47;
                        if (flipped) {
                            pendingAction = 4;
                            activeCount = 25;
                            choiceMade = true;
                            if (pendingAction == 2) {
                                phase = 3;
                            } else {
                                phase = 2;
                                phaseTimer = 700;
                            }
                        } else {
                            // Confirming in the menu row opens its item row with the cursor on the
                            // first visible column. Setting scrolling closes the band first.
                            phaseTimer = 0;
                            phase = 0;
                            flipped = true;
                            introDone = false;
                            levelCol = bestLevel;
                            choiceMade = false;
                            actorSlots[0].setAnimation(1, -1);
                            scrolling = true;
                        }
                    }
                }
            }
            // The band closes by 30 per update while scrolling. Otherwise it opens by 30 unless
            // phase is 2: 0, 30, 60, 90, then 120, which is clamped to 100.
            if (scrolling) {
                fillLevel -= 30;
                if (fillLevel < 0) {
                    fillLevel = 0;
                    scrolling = false;
                }
            } else if (fillLevel <= 100 && phase != 2) {
                fillLevel += 30;
                if (fillLevel > 100) {
                    bgmTrack = 46;
                    fillLevel = 100;
                    // At 100 the open branch still runs every update and clamps again; fillDone
                    // keeps the effect to one play per opening.
                    if (!fillDone) {
                        loadTextRangeLocal(0, 10297, 10297);
                        fillDone = true;
                    }
                }
            }
            if (!flipped) {
                actorSlots[2].update(frameDelta);
            } else {
                actorSlots[1].update(frameDelta);
            }
            if (flipped && phaseTimer == 700 && actorSlots[0].currentAnim == 1) {
                actorSlots[0].setAnimation(2, -1);
            }
            actorSlots[0].update(frameDelta);
            updateScene(true);
            if (updateDialogTimer(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            needsRedraw = true;
        }
        if (cmd == 2) {
            // The draw calls read phase and phaseTimer, so they are forced to 3 and 700 until a
            // choice is made, then restored so update logic sees the real values.
            int savedPhase = phase;
            int savedPhaseTimer = phaseTimer;
            if (!choiceMade) {
                phase = 3;
                phaseTimer = 700;
            }
            drawFrame(1, 8, 0, 0);
            if (!flipped) {
                sprites[1].drawFrame(graphics, 132, 0, 0, 0, 0, 0);
                drawRow(LevelData.resourceIds, 8, 4, levelRow, listOffset, 3, true, 0);
            }
            if (flipped) {
                drawTile(tileMap[8][22], 0, 0);
                drawFrame(1, 8, 2);
            } else {
                drawFrame(2, 8, 22, 0);
                drawFrame(2, 8, 1);
            }
            phase = savedPhase;
            phaseTimer = savedPhaseTimer;
            if ((!flipped && phase != 2) || activeCount == 6 || scrolling) {
                // The band is centred on y 185: its top is 135 + (100 - fillLevel) / 2. A
                // fillLevel of 60 spans 155 to 215; 100 spans 135 to 235.
                setClip(graphics, 0, (100 - fillLevel >> 1) + 135, screenWidth, fillLevel + 1);
                graphics.setColor(0);
                drawLine(graphics, 0, (100 - fillLevel >> 1) + 135, screenWidth, (100 - fillLevel >> 1) + 135);
                drawLine(graphics, 0, (fillLevel + 100 >> 1) + 135, screenWidth, (fillLevel + 100 >> 1) + 135);
                setFillColor(1342177280);
                drawFilled2(graphics, 0, (100 - fillLevel >> 1) + 135, screenWidth, fillLevel);
                if (!scrolling) {
                    drawFrame(1, 8, 3);
                }
                setClip(graphics, 0, 0, screenWidth, screenHeight);
                if ((flipped || phase == 2) && activeCount != 6 && scrolling) {
                    phaseTimer = 0;
                }
                if (fillLevel >= 100 && !flagOne) {
                    graphics.setColor(0);
                    fillRect(graphics, 0, 0, screenWidth, screenHeight);
                    drawLevelList();
                }
            } else {
                if (!flipped) {
                    drawFrame(1, 8, 0, 0);
                }
                drawRow(LevelData.resourceIdGroups[levelRow], 8, 7, levelCol, bestLevel, 5, true, 1);
                short[] row = LevelData.resourceIdGroups[levelRow];
                int cursor = levelCol;
                int scroll = bestLevel;
                int rowLength = row.length;
                int i = 0;
                // Up to 5 item columns are drawn, with indices wrapping modulo the row length.
                while (i < (rowLength < 5 ? rowLength : 5)) {
                    int index = (scroll + i) % rowLength;
                    int frame = i + 12;
                    short bright;
                    short selected;
                    if (cursor == index) {
                        // Only the cursor column takes the highlight values from the frame; -1
                        // means no override, and a bright value of 255 is also left alone.
                        bright = tileMap[8][frame][17];
                        selected = tileMap[8][frame][15];
                    } else {
                        selected = -1;
                        bright = -1;
                    }
                    // The column equal to cursorIndex is not drawn here.
                    if (cursorIndex != index) {
                        // The frame is copied so the highlight overrides never change tileMap.
                        short[] frameData = new short[tileMap[8][frame].length];
                        int k = 0;
                        while (k < frameData.length) {
                            frameData[k] = tileMap[8][frame][k];
                            k++;
                        }
                        if (selected > -1) {
                            frameData[8] = selected;
                        }
                        if (bright > -1 && bright != 255) {
                            frameData[7] = bright;
                        }
                        sprites2[77].prepareText(getLabel(row[index] & 0xfffffff), null);
                        if ((short) Font.lastTextWidth < frameData[5]) {
                            drawLayoutFrame(row[index] & 0xfffffff, 8, frameData, 0, 0);
                        } else if (cursor == index) {
                            drawItem(row[index] & 0xfffffff, 8, frameData, 0, 0, true);
                        } else {
                            drawItem(row[index] & 0xfffffff, 8, frameData, 0, 0, false);
                        }
                    }
                    i++;
                }
                drawRow(LevelData.resourceIdGroups[levelRow], 8, 17, levelCol, bestLevel, 5, false, -1);
                // Region 2 is painted unless the cursor is on the first column; region 8 is
                // painted while levelCol is below 7.
                if (levelCol > 0) {
                    hud.draw(graphics, 2);
                }
                if (levelCol < 7) {
                    hud.draw(graphics, 8);
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * A non-negative cursorIndex stops navigation in updateCursor and keeps the matching item
     * column from being drawn.
     */
    private static void saveCursor() {
        cursorIndex = selectedIndex;
    }

}
