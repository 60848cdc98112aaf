package com.solsatra.android.ANMP.GloftACRE_scr320;
import java.util.Random;

/**
 * All fields are static, so every instance shares one set of screen state.
 */
public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    private static boolean canSelect;
    public static int gameMode;
    private static int transitionPhase;
    private static int transitionTimer;
    public static int selectionValue;
    public static int selectionCount;
    private static int pendingAction;
    public static boolean soundEnabled;
    private static boolean actionPending;
    private static boolean inputLocked;
    private static int gameMode;
    public static int choiceMode;
    public static int screenId;
    private static int[] cooldowns;
    private static int[] levelFlags;
    private static Actor[] actorSlots2;
    private static boolean ac3Bonus;
    private static int currentIndex;
    private static int goalProgress;
    private static int savedFocus;
    private static int lastCursorIdx;
    private static int savedScroll;
    private static boolean dirty;
    private static int menuState;
    private static int actionStep;
    public static boolean needsRedraw;
    private static int[] menuIds;
    private static StateTable hud;
    private static int cursorX;
    public static boolean paintPending;
    public static int commandIndex;
    private static boolean isInited;
    private static boolean ctrlHeld;
    public static Font[] sprites2;
    static int frameDelta;
    private static byte[] keyDownCounts;
    private static byte[] keyHeldState;
    static Random random;
    static int exitCode;
    public static int animTick2;
    private static int fadeLevel;
    private static int[] pointerX2;
    private static int[] pointerY2;
    private static int[] pointerPressX;
    private static int[] pointerPressY;
    private static int[] pointerIds;
    private static int[] pointerReleaseTime;
    private static int[] pointerLastTime;
    private static boolean[] pointerDown;
    private static boolean[] pointerMoved;
    private static boolean[] draggedFlags;
    public static int[] activeTable;
    public static int activeCount;
    public static int selectedIndex;
    private static boolean inputEnabled;

    // i: 0 = init, 1 = update, 2 = draw, 3 = release
    private static void itemSelectScreen(int i) {
        if (i == 0) {
            inputLocked = false;
            setMode(2, -1, true);
            menuState = 1;
            actionStep = 0;
            lastHighlight = -1;

            loadGuild();

            actorSlots2 = new Actor[2];
            actorSlots2[0] = new Actor(sprites[1], 0, 0);
            actorSlots2[0].setAnimation(32, -1);
            actorSlots2[1] = new Actor(sprites[1], 0, 0);
            actorSlots2[1].setAnimation(36, -1);

            // Each item pair gets four words: [0] id, [1] byte at record offset 4 plus the placed
            // bit, [2] short at offset 5, [3] byte at offset 7. A row with id 0 is absent. A row
            // is free when its id is non-zero and word 3 is 0. For example, 44 table entries give
            // 22 rows and 88 ints.
            cooldowns = new int[LevelData.itemTable.length / 2 << 2];
            // Five slots of four words each, in the same layout as a cooldowns row.
            levelFlags = new int[20];

            {
                int itemCount = LevelData.itemTable.length;
                int i2 = 0;
                // levelData is read as 8-byte records, leaving its last 24 bytes out. A record
                // matches a pair when its id equals first + ((second - 1) << 10). Pair (5, 3)
                // gives 5 + 2048 = 2053. Only the first matching pair takes the record.
                while (i2 < levelData.length - 24) {
                    int entryId = read(levelData, i2);
                    if (entryId != 0) {
                        for (int i4 = 0; i4 < itemCount; i4 += 2) {
                            if (entryId == LevelData.itemTable[i4] + ((LevelData.itemTable[i4 + 1] - 1) << 10)) {
                                cooldowns[(i4 / 2) << 2] = read(levelData, i2);
                                cooldowns[((i4 / 2) << 2) + 1] = levelData[i2 + 4];
                                cooldowns[((i4 / 2) << 2) + 2] = readShort(levelData, i2 + 5);
                                cooldowns[((i4 / 2) << 2) + 3] = levelData[i2 + 7];
                                break;
                            }
                        }
                    }
                    i2 += 8;
                }
            }


            if (sprites[2] == null) {
                sprites[2] = createSimpleSprite(2, 1, true, true);
            }
            resetScroll();
            initTables();
            cursorOnSlot = false;
            savedFocus = 0;
            bonusC = -1;
            lastCursorIdx = 0;
            savedScroll = 0;
            lastCursorIdx = 0;
        }
        if (i == 3) {
            if (actorSlots2 != null) {
                actorSlots2 = null;
            }
            barCurrent = 0;
            barTarget = 0;
        }
        if (i == 1) {
            boolean introRunning = false;
            // The first ten ticks count as an intro, and input handling below is skipped. The text
            // range loads once, at tick 10, if assets are not ready.
            if (animTick2 <= 10) {
                needsRedraw = true;
                if (animTick2 == 10 && !assetsReady) {
                    loadTextRangeLocal(0, 10298, 10298);
                    fillDone = true;
                }
                introRunning = true;
            }
            int[] items = cooldowns;
            int itemRow = (items.length / 4) - 1;
            boolean hasFreeItem = false;
            while (true) {
                if (itemRow < 0) {
                    hasFreeItem = false;
                    break;
                }
                // An item is free when its id is non-zero and word 3 is 0.
                if (items[itemRow << 2] != 0 && items[(itemRow << 2) + 3] == 0) {
                    hasFreeItem = true;
                    break;
                }
                itemRow--;
            }
            int resetValue = 0;
            // While loading, the frame returns here, so no cursor or selection handling runs until
            // currentIndex reaches goalProgress.
            if (fillDone && !assetsReady) {
                setMode(-1, 1, true);
                if (isStateActive(11) || isStateActive(18) || isStateActive(5)) {
                    queueEvent(24);
                    advanceLevelCursor();
                }
                if (currentIndex == goalProgress) {
                    assetsReady = true;
                    inputLocked = false;
                    setMode(2, -1, true);
                    saveCommonSettings();
                }
                needsRedraw = true;
                return;
            }

            int prevCursor = 0;
            if (!cursorOnSlot) {
                prevCursor = bonusA2;
            } else {
                prevCursor = bonusC;
            }
            int selectionState = findPressedKey();
            boolean onSlot = cursorOnSlot;
            int actionCode = findNegativeIndex();
            int lastFree = -1;
            int firstFree = -1;
            int oldCursor = -1;
            int scroll;
            int rowCount;
            if (onSlot) {
                oldCursor = bonusC;
                scroll = bonusD;
                rowCount = cooldowns.length / 4;
            } else {
                oldCursor = bonusA2;
                scroll = bonusB2;
                rowCount = levelFlags.length / 4;
            }

            // lastFree and firstFree stay -1 when no row is free. They are read only when the
            // cursor is in the cooldowns list (onSlot).
            for (int row = rowCount - 1; row >= 0; row--) {
                if (cooldowns[row << 2] != 0 && cooldowns[(row << 2) + 3] == 0) {
                    lastFree = row;
                    break;
                }
            }
            for (int row = 0; row < rowCount; row++) {
                if (cooldowns[row << 2] != 0 && cooldowns[(row << 2) + 3] == 0) {
                    firstFree = row;
                    break;
                }
            }
            int newCursor;
            if (actionCode == 3 || actionCode == 10) { // move cursor up
                queueEvent(23);
                newCursor = oldCursor;
                while (true) {
                    --newCursor;
                    // The window shows 5 rows and scroll follows the cursor. At the top the cursor
                    // clamps to firstFree instead of wrapping. In the cooldowns list only free
                    // rows stop it.
                    if (newCursor < scroll) {
                        scroll--;
                    }
                    if (newCursor < 0) {
                        if (onSlot) {
                            scroll = firstFree;
                            newCursor = firstFree;
                        } else {
                            newCursor = 0;
                            scroll = 0;
                        }
                    }
                    if (!onSlot || cooldowns[newCursor << 2] != 0 && cooldowns[(newCursor << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            } else {
                newCursor = oldCursor;
            }

            if (actionCode == 4 || actionCode == 12) { // move cursor down
                queueEvent(23);
                while (true) {
                    ++newCursor;
                    if (newCursor > scroll + 5 - 1) {
                        scroll++;
                    }
                    // Past the end, the cursor clamps to lastFree, with scroll putting it on the
                    // bottom row: lastFree 21 gives scroll 17. The five-slot panel clamps to row 4
                    // with scroll 0.
                    if (newCursor == rowCount) {
                        if (onSlot) {
                            if (lastFree - 5 < 0) {
                                scroll = 0;
                            } else {
                                scroll = lastFree - 5 + 1;
                            }
                            newCursor = lastFree;
                        } else {
                            newCursor = rowCount - 1;
                            if (rowCount - 5 < 0) {
                                scroll = 0;
                            } else {
                                scroll = rowCount - 5;
                            }
                        }
                    }
                    if (!onSlot || cooldowns[newCursor << 2] != 0 && cooldowns[(newCursor << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            }

            if (oldCursor != newCursor) {
                if ((!onSlot && newCursor == scroll) || (onSlot && newCursor == firstFree)) {
                    actorSlots2[1].setAnimation(36, -1);
                } else if ((onSlot || newCursor != rowCount - 1) && (!onSlot || newCursor != lastFree)) {
                    actorSlots2[1].setAnimation(37, -1);
                } else {
                    actorSlots2[1].setAnimation(35, -1);
                }
            }
            if (onSlot) {
                bonusC = newCursor;
                bonusD = scroll;
            } else {
                bonusA2 = newCursor;
                bonusB2 = scroll;
            }
            // Word 0 of each slot is its id, and any non-zero id means something is equipped.
            int emptyValue = 0;
            int hasEquipped = 0;
            int slot = 0;
            int slotLength = levelFlags.length;
            while (true) {
                if (slot >= slotLength) {
                    hasEquipped = emptyValue;
                    break;
                }
                if (levelFlags[slot] != 0) {
                    hasEquipped = 1;
                    break;
                }
                slot += 4;
            }
            int nextAction = findNegativeIndex();
            if (!introRunning && nextAction == 18 && hasFreeItem && hasEquipped != 0) {
                queueEvent(24);
                openMenu(148, resetValue, false);
                soundEnabled = true;
                inputLocked = false;
                menuState = 1;
                actionStep = resetValue;
            }
            if (actionPending) {
                actionPending = false;
                if (choiceMode == 1) {
                    if (hasEquipped != 0) {
                        pendingAction = 4;
                        activeCount = 26;
                        if (pendingAction == 2) {
                            transitionPhase = 3;
                        } else {
                            transitionPhase = 2;
                            transitionTimer = 700;
                        }
                    }
                } else {
                    inputLocked = false;
                }
            }
            // A cursor move sets an offset of ±27, negative when moving down. It shrinks by 9 each
            // frame, including this one, so it reads -18, -9, 0.
            if (cursorOnSlot || prevCursor == bonusA2) {
                if (cursorOnSlot && prevCursor != bonusC) {
                    if (prevCursor < bonusC) {
                        highlightSlot = -27;
                    } else {
                        highlightSlot = 27;
                    }
                }
            } else if (prevCursor < bonusA2) {
                highlightSlot = -27;
            } else {
                highlightSlot = 27;
            }
            if (highlightSlot < 0) {
                highlightSlot += 9;
            } else if (highlightSlot > 0) {
                highlightSlot -= 9;
            }

            if (!introRunning) {
                // selectionState 19 or the idleLimit key acts as back. From the list it returns
                // the cursor to the slots. From the slots it leaves for screen 24 and resets both
                // cursors.
                if (selectionState != 19 && cursorX != idleLimit) {
                    if (selectionState == 5 || selectionState == 11) {
                        if (cursorOnSlot) {
                            // cooldown 10 blocks a new placement until the effect finishes.
                            if (cooldown == 0) {
                                cooldown = 10;
                                int itemOffset = bonusC << 2;
                                int slotOffset = bonusA2 << 2;
                                int slotItem = levelFlags[slotOffset];
                                // 0x40000000 marks an item that is already placed in a slot
                                if (cooldowns[itemOffset] != 0 && cooldowns[itemOffset + 3] == 0 && (cooldowns[itemOffset + 1] & 1073741824) != 1073741824) {
                                    if (slotItem != 0) {
                                        // The item being replaced is found by its id and its
                                        // placed bit is cleared, so it can be placed again.
                                        for (int k = 0; k < cooldowns.length; k += 4) {
                                            if (slotItem == cooldowns[k]) {
                                                cooldowns[k + 1] &= -1073741825;
                                            }
                                        }
                                    }

                                    // Word 1 is copied into the slot before it gets the placed
                                    // bit, so the slot's copy never carries the bit. Swapping the
                                    // two steps would put the flag into levelFlags.
                                    for (int k = 0; k < 4; ++k) {
                                        levelFlags[slotOffset + k] = cooldowns[itemOffset + k];
                                        if (k == 1) {
                                            cooldowns[itemOffset + k] |= 1073741824;
                                        }
                                    }
                                }
                                // Focus and scroll are saved so re-entering the list starts where
                                // it was left.
                                savedFocus = bonusC;
                                savedScroll = bonusD;
                                bonusC = -1;
                                actorSlots2[0].setAnimation(32, -1);
                                cursorOnSlot = false;
                                inputLocked = false;
                                if (lastCursorIdx == 4) {
                                    actorSlots2[1].setAnimation(35, -1);
                                } else if (lastCursorIdx == 0) {
                                    actorSlots2[1].setAnimation(36, -1);
                                } else {
                                    actorSlots2[1].setAnimation(37, -1);
                                }
                                setMode(2, 1, true);
                                queueEvent(24);
                            }
                        } else {
                            if (hasFreeItem) {
                                cooldown = 10;
                                bonusC = bonusD;
                                actorSlots2[0].setAnimation(33, -1);
                                cursorOnSlot = true;
                                queueEvent(24);
                                lastCursorIdx = bonusA2;
                                int next = savedFocus;
                                // skip to the next item that exists and is free
                                if (cooldowns[next << 2] == 0 || cooldowns[(next << 2) + 3] != 0) {
                                    do {
                                        if (++next == 22) {
                                            next = 0;
                                        }
                                    } while (cooldowns[next << 2] == 0 || cooldowns[(next << 2) + 3] != 0);
                                }
                                int candidate = next;
                                bonusC = candidate;
                                // When the new focus is within one page of 5 rows of the saved
                                // focus, the old scroll is kept. Otherwise the scroll pages to
                                // show it: focus 12 gives scroll 10, and anything above 16 pins
                                // scroll at 17, so rows 17..21 fill the last page.
                                if (Math.abs(candidate - savedFocus) < 5) {
                                    bonusD = savedScroll;
                                } else if (bonusC < 5) {
                                    bonusD = 0;
                                } else if (bonusC > 16) {
                                    bonusD = 17;
                                } else {
                                    bonusD = candidate / 5 * 5;
                                }
                                // The free rows after bonusC, wrapping round, decide the arrow
                                // animation. It is 30 when bonusC is the only free row and 35 when
                                // the next free row wraps to an earlier index.
                                do {
                                    if (++candidate == 22) {
                                        candidate = 0;
                                    }
                                } while (cooldowns[candidate << 2] == 0 || cooldowns[(candidate << 2) + 3] != 0);
                                if (bonusC == candidate) {
                                    actorSlots2[1].setAnimation(30, -1);
                                } else {
                                    if (bonusC > candidate) {
                                        actorSlots2[1].setAnimation(35, -1);
                                    } else {
                                        do {
                                            if (++candidate == 22) {
                                                candidate = 0;
                                            }
                                        } while (cooldowns[candidate << 2] == 0 || cooldowns[(candidate << 2) + 3] != 0);
                                        if (bonusC > candidate) {
                                            actorSlots2[1].setAnimation(37, -1);
                                        } else {
                                            actorSlots2[1].setAnimation(36, -1);
                                        }
                                    }
                                }
                            }
                            inputLocked = false;
                        }
                    }
                } else {
                    queueEvent(45);
                    if (!cursorOnSlot) {
                        pendingAction = 4;
                        activeCount = 24;
                        bonusA2 = 0;
                        bonusB2 = 0;
                        bonusC = -1;
                        bonusD = 0;
                        barCurrent = 0;
                        barTarget = 0;
                        if (pendingAction == 2) {
                            transitionPhase = 3;
                        } else {
                            transitionPhase = 2;
                            transitionTimer = 700;
                        }
                    } else {
                        cooldown = 10;
                        savedFocus = bonusC;
                        savedScroll = bonusD;
                        cursorOnSlot = false;
                        inputLocked = false;
                        bonusC = -1;
                        actorSlots2[0].setAnimation(32, -1);
                        if (lastCursorIdx == 4) {
                            actorSlots2[1].setAnimation(35, -1);
                        } else if (lastCursorIdx == 0) {
                            actorSlots2[1].setAnimation(36, -1);
                        } else {
                            actorSlots2[1].setAnimation(37, -1);
                        }
                    }
                    // Clearing cursorX consumes the key so the next frame does not act on it
                    // again.
                    cursorX = 0;
                }
            }

            if (cooldown > 0) {
                --cooldown;
            }

            int percent = computeCompletionPercent();
            // The bar eases toward the completion percent by 3 per frame. For a target of 10 it
            // goes 3, 6, 9, 10. barTarget below steps by 5.
            if (barCurrent < percent) {
                barCurrent += 3;
                if (barCurrent > percent) {
                    barCurrent = percent;
                }
            } else if (barCurrent > percent) {
                barCurrent -= 3;
                if (barCurrent < percent) {
                    barCurrent = percent;
                }
            }

            int itemIndex = 0;
            // bonusC is -1 outside the list, and row 0 is used then.
            if (bonusC > 0) {
                itemIndex = bonusC;
            }
            int[] info = computeSlotInfo(cooldowns[(itemIndex << 2) + 2]);
            int ratio = 0;
            // ratio is the percentage of info[2] over info[1]: 10 of 40 gives 25.
            if (info[2] != 0) {
                ratio = info[2] * 100 / info[1];
            }
            if (barTarget < ratio) {
                barTarget += 5;
                if (barTarget > ratio) {
                    barTarget = ratio;
                }
            } else if (barTarget > ratio) {
                barTarget -= 5;
                if (barTarget < ratio) {
                    barTarget = ratio;
                }
            }

            actorSlots2[0].update(frameDelta);
            actorSlots2[1].update(frameDelta);
            boolean dialogDone = updateDialogTimer(frameDelta);
            updateScene(true);
            if (dialogDone) {
                needsRedraw = true;
                if (transitionPhase == 3) {
                    applyState(pendingAction, activeCount, activeTable);
                }
            }
            needsRedraw = true;
        }
        if (i == 2) {  // draw
            int width = Screen.screenWidth;
            int height = Screen.screenHeight;
            setClip(graphics, 0, 0, width, height);
            drawFrame(1, 9, 0, 0);
            drawFrame(3, 9, 22, 0);
            drawFrame(6, 9, 1);
            drawFrame(LevelData.levelTable[levelRow][levelCol << 2], 9, 7, 0);
            drawPanel(levelFlags, 9, 12, bonusA2, true, false, cursorOnSlot == false, 0);
            drawCharacters(cooldowns, 9, 17, bonusC, bonusD, 5, true, true, cursorOnSlot, 1);
            // transitionTimer 700 gives alpha 255 and 350 gives 127. Below 255 the labels are
            // drawn with fade entry 12 set.
            int alpha = transitionTimer * 255 / 700;
            if (alpha < 255) {
                setDirtyFlag(12, false);
                fadeTable[12][1] = alpha;
            }
            // The font palette is saved and restored so later draws with this font keep their
            // colours.
            int palette = sprites2[77].getPalette();
            sprites2[77].setPalette(tileMap[9][26][8]);
            sprites2[77].drawString(graphics, getLabel(tileMap[9][26][18]), tileMap[9][26][2], tileMap[9][26][3], 20);
            sprites2[77].setPalette(tileMap[9][27][8]);
            sprites2[77].drawString(graphics, getLabel(tileMap[9][27][18]), tileMap[9][27][2], tileMap[9][27][3], 20);
            sprites2[77].setPalette(palette);
            if (alpha < 255) {
                clearDirtyFlag(12, false);
            }
            // cooldown counts the 10 frames of the move effect. Scale runs 100, 120 .. 180 for
            // cooldown 10..6, peaks at 200 at 5, then falls to 120 at 1. Fade runs 255 at 10, 0 at
            // 5 and 204 at 1.
            if (cooldown > 0) {
                int scale = 0;
                if (cooldown > 5) {
                    scale = Math.abs(10 - cooldown) * 100 / 5 + 100;
                } else {
                    scale = Math.abs(cooldown) * 100 / 5 + 100;
                }
                setDirtyFlag(13, false);
                fadeTable[13][1] = scale;
                int fade = Math.abs(5 - cooldown) * 255 / 5;
                fadeTable[13][2] = fade;
                int targetRow = 0;
                int sourceRow = 0;

                if (cursorOnSlot) {
                    sourceRow = bonusA2 + 12;
                    // List rows sit at tileMap row 17 + (index - scroll) and slots at 12 + slot.
                    // Item 8 with scroll 5 is row 20.
                    targetRow = bonusC + 17 - bonusD;
                } else {
                    targetRow = bonusA2 + 12;
                    sourceRow = savedFocus + 17 - savedScroll;
                }

                {
                    short sourceX = tileMap[9][sourceRow][2];
                    // Shifting by half the growth of a 27x29 frame keeps it centred. At scale 200
                    // the shift is 27 >> 1 = 13.
                    int sourceLeft = sourceX - ((scale - 100) * 27 / 100 >> 1);
                    short sourceY = tileMap[9][sourceRow][3];
                    int sourceTop = sourceY - ((scale - 100) * 29 / 100 >> 1);
                    short targetX = tileMap[9][targetRow][2];
                    int targetLeft = targetX - ((scale - 100) * 27 / 100 >> 1);
                    short targetY = tileMap[9][targetRow][3];
                    int targetTop = targetY - ((scale - 100) * 29 / 100 >> 1);
                    // The frame is drawn at the source row for the first half of the effect and at
                    // the target row from cooldown 5 down.
                    if (cooldown > 5) {
                        sprites[1].drawFrame(graphics, 90, sourceLeft, sourceTop, 0, 0, 0);
                    } else {
                        sprites[1].drawFrame(graphics, 90, targetLeft, targetTop, 0, 0, 0);
                    }
                }
                clearDirtyFlag(13, false);
            }

            graphics.setColor(16777215);  // 111111111111111111111111
            {
                // barCurrent 0..100 maps to 210 pixels, so 50 gives 105. The cap frame sits one
                // pixel past the bar's end.
                int barWidth = barCurrent * 210 / 100;
                fillRect(graphics, 1, 77, barWidth, 5);
            }
            if (barCurrent != 0) {
                sprites[1].drawFrame(graphics, 100, barCurrent * 210 / 100 + 1, 77, 0, 0, 0);
            }
            if (cursorOnSlot && cooldowns[bonusC << 2] != 0) {
                drawFrame(1, 9, 25, 0);
                {
                    // barTarget 0..100 maps to 195 pixels.
                    int slotBarWidth = barTarget * 195 / 100;
                    fillRect(graphics, 23, 280, slotBarWidth, 6);
                }
            }
            if (cursorOnSlot) {
                hud.draw(graphics, 4);
                hud.draw(graphics, 6);
            }
            if (fillDone && !assetsReady) {
                graphics.setColor(0);
                int fullWidth = screenWidth;
                int fullHeight = screenHeight;
                fillRect(graphics, 0, 0, fullWidth, fullHeight);
                drawLevelList();
            }
            needsRedraw = false;

        }
    }

    @Override
    public final void pauseGame() {
        // A failure while reading actor state is swallowed so suspension always runs.
        try {
            if (ac3Bonus && SoundManager.isChannelPlaying(0)) {
                bankIndex = SoundManager.getCurrentSound(0);
            }
        } catch (Exception e) {}
        initOnce();
        handleMessage(5);
    }

    @Override
    public final void resumeGame() {
        resume();
        isInited = true;
        // Screen 27 is not resumed directly; screen 20 is shown instead.
        if (screenId == 27) {
            switchState(20);
        }
        if (soundEnabled && gameMode == 1) {
            choiceMode = 0;
        }
        handleMessage(4);
        if (loopingMusicId >= 0) {
            setMusicTrack(loopingMusicId, true);
        }
    }

    @Override
    protected final void keyPressed(int key) {
        new StringBuffer().append("----------keyPressed--------").append(cursorX).toString();
        // cachedX latches while idleLimit or cachedHeight is down, so no presses are recorded
        // until that key is released.
        if (!cachedX) {
            if (key == idleLimit || key == cachedHeight) {
                cachedX = true;
            }
            byte index = keyToIndex(key);
            // keyHeldState is positive while a key is held and negated on release. A press counts
            // only when the key is not already held, so repeats do not raise it. A leftover
            // negative value is cleared first.
            if (keyHeldState != null && keyHeldState[index] <= 0) {
                if (keyHeldState[index] < 0) {
                    keyHeldState[index] = 0;
                }
                if (keyHeldState[index] < 126) {
                    ++keyHeldState[index];
                }
            }
        }
    }

    @Override
    protected final void keyReleased(int key) {
        new StringBuffer().append("----------keyReleased--------").append(cursorX).toString();
        if (key == idleLimit || key == cachedHeight) {
            cachedX = false;
        }
        // This returns before the state is negated, so on this screen in mode 0 the key stays
        // marked as held.
        if (screenId == 36 && Graphics2.getMode() == 0) {
            return;
        }

        cursorX = key;
        // && binds tighter than ||, so ctrlHeld applies only to screen 11.
        if (screenId == 2 || screenId == 34 || screenId == 5
                || screenId == 11 && ctrlHeld) {
            if (cursorX == idleLimit) {
                GameActivity.instance.handleKey();
            }
        }

        byte keyIndex = keyToIndex(key);
        if (keyHeldState != null && keyHeldState[keyIndex] > 0) {
            keyHeldState[keyIndex] = (byte) -keyHeldState[keyIndex];
        }
        new StringBuffer().append("-----eeee-----keyReleased--------").append(cursorX).toString();
    }

    public static Graphics graphics = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int keyBufferSize = 24;
    static int[][] fadeTable;
    private static String[] textLines;
    private static byte[] bitmapData;
    private static int currentLevel;
    private static String[] labels;
    private static String[] messages;
    private static int[] defaultIds;
    private static int[] slotTable;
    private static int[] columnHeights;
    private static int[] rowOffsets;
    private static int[] itemCosts;
    private static int[] itemValues;
    private static int[] itemOrder;
    private static int activeTrack;
    public static byte[] levelData;
    static short[][][] tileMap;
    static Font[] sprites;
    private static int lastHighlight;
    private static int loopingMusicId;
    private static int bankIndex;
    static int levelRow;
    static int levelCol;
    static boolean inputLocked;
    public static boolean assetsReady;
    private static boolean fillDone;
    static boolean cursorOnSlot;
    static int bonusA2;
    static int bonusB2;
    static int bonusC;
    static int bonusD;
    private static byte highlightSlot;
    private static int barCurrent;
    private static int barTarget;
    private static int cooldown;
    private static int idleLimit;
    private static int cachedHeight;
    private static boolean cachedX;

    protected final void start2() {
        // exitCode2 is set to 0 before the thread starts, so later calls do not start a second
        // thread.
        if (exitCode < 0) {
            screenWidth = 320;
            screenHeight = 240;
            int size = keyBufferSize;
            keyDownCounts = new byte[size];
            keyHeldState = new byte[size];
            fadeLevel = 0;
            // Arrays for 5 touch points are allocated only once, but ids are reset on every start.
            if (pointerDown == null) {
                pointerX2 = new int[5];
                pointerY2 = new int[5];
                pointerPressX = new int[5];
                pointerPressY = new int[5];
                pointerReleaseTime = new int[5];
                pointerLastTime = new int[5];
                pointerIds = new int[5];
                pointerDown = new boolean[5];
                pointerMoved = new boolean[5];
                draggedFlags = new boolean[5];
            }

            for (int p = 0; p < 5; ++p) {
                pointerIds[p] = 0;
            }
            long now = System.currentTimeMillis();
            // The generator is reseeded with the clock on each start.
            if (random == null) {
                random = new Random(now);
            } else {
                random.setSeed(now);
            }
            exitCode = 0;
            new Thread(this).start();
        }
    }
}
