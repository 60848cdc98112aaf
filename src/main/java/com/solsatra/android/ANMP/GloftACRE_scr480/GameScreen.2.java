/*
 * Runs a two-level menu screen: a main list and a per-entry sub-list, driven by handleState in
 * stage order enter, update and paint. The update stage moves a cursor through GameData lists and
 * skips disabled entries. It grows or shrinks a horizontal band through fadeLevel and decides when
 * to open or close the sub-menu or hand off to another state. The paint stage reads the same
 * static cursors (baseOffset/comboCount for the main list, cellY/inputMask for the sub-list) and
 * phase/delay to draw tiles, labels and the band. isAssetReady loads or unloads an audio id
 * according to its flag bits in flagBits.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int nextState;
    public static int activeId;
    public static int frameCounter;
    public static int[] activeList;
    static int dataOffset;
    public static boolean needsRedraw;
    static int frameDelta;
    private static byte[] flagBits;
    public static byte[] saveBuffer;
    /**
     * Next-state kind passed to handleEvent; the update stage sets it to 1 or 4, and 4 makes
     * findLastFlag's result ignored on later updates.
     */
    private static int gameState;
    private static int phase;
    private static int delay;
    private static Audio[] menuItems;
    private static int currentCount;
    private static int lineCount;
    private static int[] cellData;
    private static int[] flags;
    private static int[] offsets;
    private static IconSet arrowIcons;
    private static int frameCounter2;
    public static Sprite[] sprites;
    private static int layerA;
    private static int layerB;
    public static Graphics graphics = null;
    static int screenWidth = 480;
    static int screenHeight = 320;
    static int[][] colorTable;
    private static int animTimer;
    public static final int[] defaultMenu;
    private static int[] valueTable;
    static short[][][] frameData;
    static Sprite[] spriteSheets;
    private static Audio[] cellSprites;
    private static int bonusTimer;
    private static boolean exitRequested;
    private static boolean pendingLoad;
    static boolean subMenuOpen;
    static int baseOffset;
    static int cellY;
    static int comboCount;
    static int inputMask;
    private static boolean transitioning;
    /**
     * Band openness from 0 to 100; input is only read once it reaches 100, and painting derives
     * the band's y and height from it.
     */
    private static int fadeLevel;
    static boolean menuChanged;
    static boolean inputLocked;
    public static boolean assetsLoaded;
    public static boolean actorLoaded;
    private static boolean finishing;
    static int cursorIndex3;
    static int offsetY2;
    static int cursorIndexAlt;
    static int hoverDepth;
    private static int displayedBonus;
    private static int displayedProgress;
    /**
     * Compared against frameCounter2; a match takes the same path as flag 19.
     */
    private static int exitIndex = -7;

    // Stages: 0 = enter, 3 = reset fade, 1 = update, 2 = paint
    private static void handleState(int stage) {
        if (stage == 0) {
            inputLocked = false;
            setCursor(2, 1, true);
            if (activeId == 33 && !pendingLoad) {
                pendingLoad = true;
            }
            layerA = 1;
            layerB = 0;
            bonusTimer = -1;
            initSprites();
            resetCounters();
            if (activeId == 25) {
                cellData = null;
                flags = null;
                menuItems = null;
                displayedBonus = 0;
                displayedProgress = 0;
            }
            cursorIndex3 = 0;
            offsetY2 = 0;
            cursorIndexAlt = -1;
            hoverDepth = 0;
            // Fresh 50-entry array on every enter, so earlier contents never carry over.
            offsets = new int[50];
            finishing = false;
            // Widgets 54 and 24 are rebuilt only when one is missing and at least one of
            // assetsLoaded or actorLoaded is still false; each is created only if null, so an
            // existing one is kept.
            if ((sprites[54] == null || sprites[24] == null) && (!assetsLoaded || !actorLoaded)) {
                loadLevelData("/8");
                if (sprites[54] == null) {
                    sprites[54] = createWidgetEx(54, 1, 0, 0, true, false, false, false, true);
                }
                if (sprites[24] == null) {
                    sprites[24] = createWidgetEx(24, 1, 0, 0, true, false, false, false, true);
                }
                resetLevel();
            }
        }
        if (stage == 3) {
            fadeLevel = 0;
            finishing = false;
        }
        if (stage == 1) {
            // gameState 4 forces -1 so no selection or back action fires while a hand-off is under
            // way.
            int lastFlag = findLastFlag();
            if (gameState == 4) {
                lastFlag = -1;
                frameCounter2 = 0;
            }
            // Input waits until the band is fully open; before assets finish, selection keys only
            // play the key sound and reset the HUD.
            if (fadeLevel >= 100) {
                if (!assetsLoaded) {
                    setCursor(-1, 1, true);
                    if (isCompleted(11) || isCompleted(18) || isCompleted(5)) {
                        handleKey(24);
                        animTimer = 47;
                        resetHud();
                    }
                    // Loading is done when currentCount catches up with lineCount, which unlocks
                    // input and saves common data once.
                    if (currentCount == lineCount) {
                        assetsLoaded = true;
                        inputLocked = false;
                        setCursor(2, 1, true);
                        saveCommonData();
                    }
                } else {
                    boolean inSubMenu = subMenuOpen;
                    int key = findPressedKey();
                    int visibleRows;
                    short[] menuData;
                    int length;
                    int top;
                    int cursor;
                    if (inSubMenu) {
                        cursor = cellY;
                        top = inputMask;
                        visibleRows = 5;
                        length = GameData.subMenuItems[baseOffset].length;
                        menuData = GameData.subMenuItems[baseOffset];
                    } else {
                        cursor = baseOffset;
                        top = comboCount;
                        visibleRows = 3;
                        length = GameData.mainMenuItems.length;
                        menuData = GameData.mainMenuItems;
                    }
                    // Up uses keys 1/8 in the sub-menu but 3/10 in the main menu.
                    if (inSubMenu && (key == 1 || key == 8) || !inSubMenu && (key == 3 || key == 10)) {
                        handleKey(23);
                        if (!inSubMenu) {
                            menuChanged = true;
                        }
                        // skip entries whose top bit is set
                        do {
                            // Stepping above the window top scrolls the window up one row; below 0
                            // both clamp to 0. menuData is short[], so sign extension makes the
                            // 0x80000000 test true exactly when the entry is negative, and such
                            // entries are stepped over.
                            if (--cursor < top) {
                                top--;
                            }
                            if (cursor < 0) {
                                cursor = 0;
                                top = 0;
                            }
                        } while ((menuData[cursor] & 0x80000000) == 0x80000000);
                        needsRedraw = true;
                    }
                    if (inSubMenu && (key == 2 || key == 14) || !inSubMenu && (key == 4 || key == 12)) {
                        handleKey(23);
                        if (!inSubMenu) {
                            menuChanged = true;
                        }
                        // Moving down scrolls the window when the cursor passes its last visible
                        // row. Example: length 7, visibleRows 5, top 2, cursor 6: cursor becomes 7
                        // and top 3, then both clamp back to cursor 6 and top 7-5=2.
                        do {
                            cursor++;
                            if (cursor > (top + visibleRows) - 1) {
                                top++;
                            }
                            if (cursor == length) {
                                cursor = length - 1;
                                // A list shorter than the window gives a negative difference, so
                                // top is pinned to 0.
                                top = length - visibleRows >= 0 ? length - visibleRows : 0;
                            }
                        } while ((menuData[cursor] & 0x80000000) == 0x80000000);
                        needsRedraw = true;
                    }
                    // The local cursor and top are written back to whichever pair of statics the
                    // active list owns.
                    if (inSubMenu) {
                        cellY = cursor;
                        inputMask = top;
                    } else {
                        baseOffset = cursor;
                        comboCount = top;
                    }
                    if (menuChanged && !inSubMenu) {
                        // Main-menu animations start at index 5, one per main entry.
                        cellSprites[2].setAnimation(baseOffset + 5, -1);
                    }
                    if (lastFlag != 19 && frameCounter2 != exitIndex) {
                        // Flags 18, 5 and 11 select: inside the sub-menu they start a hand-off to
                        // state 25, otherwise they open the sub-menu at its saved top row.
                        if (lastFlag == 18 || lastFlag == 5 || lastFlag == 11) {
                            handleKey(24);
                            animTimer = 47;
                            if (subMenuOpen) {
                                gameState = 4;
                                nextState = 25;
                                transitioning = true;
                                if (gameState == 2) {
                                    phase = 3;
                                } else {
                                    phase = 2;
                                    delay = 700;
                                }
                            } else {
                                delay = 0;
                                phase = 0;
                                subMenuOpen = true;
                                inputLocked = false;
                                cellY = inputMask;
                                transitioning = false;
                                cellSprites[0].setAnimation(1, -1);
                                menuChanged = true;
                            }
                        }
                    } else {
                        // Back path: it closes an open sub-menu and restarts the band from 0. At
                        // the main level it either exits to the menu or hands off to state 6.
                        handleKey(45);
                        frameCounter2 = 0;
                        if (subMenuOpen) {
                            subMenuOpen = false;
                            inputLocked = false;
                            frameCounter2 = 0;
                            cellY = -1;
                            delay = 700;
                            phase = 2;
                            transitioning = false;
                            fadeLevel = 0;
                            cellSprites[0].setAnimation(0, -1);
                        } else {
                            // pendingLoad is set on enter only for activeId 33 and is consumed
                            // here once, switching activeList to defaultMenu and dropping
                            // saveBuffer.
                            if (pendingLoad) {
                                pendingLoad = false;
                                if (exitRequested) {
                                    exitToMenu();
                                } else {
                                    gameState = 1;
                                    activeList = defaultMenu;
                                    nextState = 6;
                                    saveBuffer = null;
                                }
                            } else if (exitRequested) {
                                exitToMenu();
                            } else {
                                gameState = 4;
                                nextState = 6;
                            }
                            if (gameState == 2) {
                                phase = 3;
                            } else {
                                phase = 2;
                                delay = 700;
                            }
                            transitioning = true;
                        }
                    }
                }
            }
            // When menuChanged is set the band closes by 30 per update and clears the flag at 0.
            // Otherwise it opens by 30 unless phase is 2. Example: 0, 30, 60, 90, then 120 clamps
            // to 100 on the fourth update. finishing keeps triggerEvent to one call even though
            // the clamp repeats each update.
            if (menuChanged) {
                if ((fadeLevel -= 30) < 0) {
                    fadeLevel = 0;
                    menuChanged = false;
                }
            } else if (fadeLevel <= 100 && phase != 2 && (fadeLevel += 30) > 100) {
                animTimer = 46;
                fadeLevel = 100;
                if (!finishing) {
                    triggerEvent(0, 10297, 10297);
                    finishing = true;
                }
            }
            // Only the animation of the visible list advances; cellSprites[0] always advances
            // below.
            if (!subMenuOpen) {
                cellSprites[2].update(frameDelta);
            } else {
                cellSprites[1].update(frameDelta);
            }
            // Once the sub-menu settles with delay 700, the opening animation 1 is followed by
            // animation 2.
            if (subMenuOpen && delay == 700 && cellSprites[0].currentAnimation == 1) {
                cellSprites[0].setAnimation(2, -1);
            }
            cellSprites[0].update(frameDelta);
            checkReady(true);
            // handleEvent runs only after the slide reports completion in phase 3, so the hand-off
            // waits for the transition to finish.
            if (advanceSlide(frameDelta)) {
                needsRedraw = true;
                if (phase == 3) {
                    handleEvent(gameState, nextState, activeList);
                }
            }
            // Redraw is requested on every update regardless of the slide result.
            needsRedraw = true;
        }
        if (stage == 2) {
            // Without a transition, drawing is done as if phase were 3 with delay 700; the real
            // values are restored afterwards so update logic is unaffected.
            int savedPhase = phase;
            int savedDelay = delay;
            if (!transitioning) {
                phase = 3;
                delay = 700;
            }
            loadSpriteLayer(1, 8, 0, 0);
            if (!subMenuOpen) {
                spriteSheets[1].drawFrame(graphics, 118, 0, 0, 0, 0, 0);
                drawTiles(GameData.mainMenuItems, 8, 4, baseOffset, comboCount, 3, true, 0);
            }
            if (subMenuOpen) {
                drawPanel(frameData[8][22], 0, 0);
                drawHudLines(1, 8, 2);
            } else {
                loadSpriteLayer(2, 8, 22, 0);
                drawHudLines(2, 8, 1);
            }
            phase = savedPhase;
            delay = savedDelay;
            if (!subMenuOpen && phase != 2 || nextState == 6 || menuChanged) {
                // The band is centred near y=235. With fadeLevel 100 the shaded area starts at 170
                // with height 130; with fadeLevel 0 it starts at 220 with height 30.
                drawClipRect(graphics, 0, (100 - fadeLevel >> 1) + 210 - 25, screenWidth, fadeLevel + 1 + 15);
                drawClipRect(graphics, 0, (100 - fadeLevel >> 1) + 210 - 40, screenWidth, fadeLevel + 1 + 30);
                graphics.setColor(0);
                fillRectColored(graphics, 0, (100 - fadeLevel >> 1) + 210 - 40, screenWidth, (100 - fadeLevel >> 1) + 210 - 40);
                fillRectColored(graphics, 0, (fadeLevel + 100 >> 1) + 210 + 30, screenWidth, (fadeLevel + 100 >> 1) + 210 + 30);
                setFillColor(1342177280);
                fillRectShaded(graphics, 0, (100 - fadeLevel >> 1) + 210 - 40, screenWidth, fadeLevel + 30);
                if (!menuChanged) {
                    drawHudLines(1, 8, 3);
                }
                // Restores the full-screen clip before anything else is drawn.
                drawClipRect(graphics, 0, 0, screenWidth, screenHeight);
                if ((subMenuOpen || phase == 2) && nextState != 6 && menuChanged) {
                    delay = 0;
                }
                // A fully open band with assets still loading is covered by a black screen and the
                // overlay.
                if (fadeLevel >= 100 && !assetsLoaded) {
                    graphics.setColor(0);
                    drawRectColored(graphics, 0, 0, screenWidth, screenHeight);
                    drawOverlay();
                }
            } else {
                if (!subMenuOpen) {
                    loadSpriteLayer(1, 8, 0, 0);
                }
                drawTiles(GameData.subMenuItems[baseOffset], 8, 7, cellY, inputMask, 5, true, 1);
                short[] menuData = GameData.subMenuItems[baseOffset];
                int cursor = cellY;
                int top = inputMask;
                int length = menuData.length;
                // At most five rows are drawn, and indexes wrap modulo length. Example: top 3 and
                // length 6 give rows 3, 4, 5, 0, 1.
                for (int row = 0; row < (length < 5 ? length : 5); row++) {
                    int index = (top + row) % length;
                    int layerId = row + 12;
                    short xOffset;
                    short width;
                    // Only the selected row takes fields 17 and 15 of its layer as x offset and
                    // width; -1 marks no override.
                    if (cursor == index) {
                        xOffset = frameData[8][layerId][17];
                        width = frameData[8][layerId][15];
                    } else {
                        width = -1;
                        xOffset = -1;
                    }
                    // The row whose index equals bonusTimer is left out; enter sets bonusTimer to
                    // -1, so no row is hidden then.
                    if (bonusTimer != index) {
                        int dataLength = frameData[8][layerId].length;
                        // Overrides go into a copy, so the shared frameData layer stays intact for
                        // later frames.
                        short[] renderData = new short[dataLength];
                        for (int i = 0; i < dataLength; i++) {
                            renderData[i] = frameData[8][layerId][i];
                        }
                        if (width > -1) {
                            renderData[8] = width;
                        }
                        // 255 in field 17 means the layer's own x value is kept.
                        if (xOffset > -1 && xOffset != 255) {
                            renderData[7] = xOffset;
                        }
                        // setText is called first so that Sprite.textWidth reflects this label.
                        // Text narrower than field 5 is drawn directly; wider text goes through
                        // drawLabelEx, which is told whether the row is selected.
                        sprites[80].setText(lookupName(menuData[index] & 0xfffffff), null);
                        if ((short) Sprite.textWidth < renderData[5]) {
                            drawSpriteAt(menuData[index] & 0xfffffff, 8, renderData, 0, 0);
                        } else if (cursor == index) {
                            drawLabelEx(menuData[index] & 0xfffffff, 8, renderData, 0, 0, true);
                        } else {
                            drawLabelEx(menuData[index] & 0xfffffff, 8, renderData, 0, 0, false);
                        }
                    }
                }
                drawTiles(GameData.subMenuItems[baseOffset], 8, 17, cellY, inputMask, 5, false, -1);
                // Icon 2 is drawn when the cursor is past the first row, and icon 8 while cellY is
                // below the constant 7, whatever the list length.
                if (cellY > 0) {
                    arrowIcons.draw(graphics, 2);
                }
                if (cellY < 7) {
                    arrowIcons.draw(graphics, 8);
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * Returns true when the id needs no work, was already loaded, or was just unloaded. A load
     * attempt returns false even on success, so callers retry and get true once Audio reports the
     * id loaded. Example: flag 5 loads the id and becomes 4 (& -2 clears bit 0); the next call
     * still matches mask 5, sees it loaded and returns true. Exceptions are swallowed, leaving the
     * flag unchanged for the next try. Id 19 also loads id 46 from the "/4" pack data first.
     */
    private static boolean isAssetReady(int id) {
        boolean ready;
        if (flagBits[id] == 0) {
            ready = true;
        } else if ((flagBits[id] & 5) != 0) {
            if (Audio.isLoaded(id)) {
                ready = true;
            } else {
                try {
                    if (id == 19) {
                        loadLevelData("/4");
                        Audio.load(readResource(19), dataOffset, 46, false);
                        flagBits[46] = (byte)(flagBits[46] & -2);
                    }
                    Audio.loadFromPack("/4", id, true);
                    flagBits[id] = (byte)(flagBits[id] & -2);
                } catch (Exception e) {}
                ready = false;
            }
        } else if ((flagBits[id] & 10) != 0) {
            if (!Audio.isLoaded(id)) {
                ready = true;
            } else {
                try {
                    Audio.unload(id);
                } catch (Exception e) {}
                ready = true;
            }
        } else {
            ready = false;
        }
        return ready;
    }

    /**
     * Writes one value into entries 1, 3 and 4 of colorTable row 13, leaving the other entries of
     * that row as they were.
     */
    static final void resetPalette(int value) {
        colorTable[13][1] = value;
        colorTable[13][3] = value;
        colorTable[13][4] = value;
    }
}
