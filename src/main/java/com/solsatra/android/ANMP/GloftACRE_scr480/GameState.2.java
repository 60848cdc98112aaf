/*
 * Runs one selection screen that fills five slots from a list of entries, plus the resource
 * loading and sine lookup that screen draws on. setState is called with 0 to build the screen,
 * then with 1 to update and 2 to draw each frame, and with 3 to tear it down. State 0 decodes
 * dataBuffer records into cellData. State 1 moves a cursor either over the five slots or over the
 * entry list, and copies the chosen entry into the current slot. State 2 draws both the slots and
 * the list, two eased bars and a ten-frame swap animation. All of this state is static and shared
 * between the states.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

/**
 * 游戏主类：资源加载、正弦查表以及选择界面的更新与绘制。
 */
public final class GameState extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int nextState;
    public static int mode;
    public static int statusValue;
    public static int frameCounter;
    public static boolean paused;
    public static int[] activeList;
    public static boolean needsRedraw;
    static int frameDelta;
    /**
     * Per-id 16-bit frame mask read by updateResource: all bits set releases the whole sprite,
     * otherwise only the set bits' frames are cleared.
     */
    private static short[] resourceFlags;
    /**
     * Per-id request bits for updateResource: bit 0 load, bit 1 release, bit 2 busy, and bits 3,
     * 4, 5 and 7 are load options.
     */
    private static byte[] entryFlags;
    private static boolean flagA2;
    private static int gameState;
    private static int phase;
    private static int delay;
    /**
     * Read by isFlagged, which treats a negative byte (high bit set) as flagged.
     */
    private static byte[] keyStates;
    public static Graphics graphics = null;
    /**
     * Two animations: index 0 toggles between frame 32 (slot mode) and 33 (list mode), and index 1
     * shows frames 30, 35, 36 or 37 depending on where the cursor sits.
     */
    private static Audio[] menuItems;
    private static int currentCount;
    private static int lineCount;
    /**
     * Four ints per entry, copied from a dataBuffer record: key, a byte field whose bit 30 marks
     * the entry as already placed in a slot, a short fed to findSegment, and a byte that must be 0
     * for the entry to be selectable.
     */
    private static int[] cellData;
    /**
     * Five slots of four ints each, with the same layout as a cellData entry; a slot is empty when
     * its first int is 0.
     */
    private static int[] flags;
    /**
     * cursorRow and savedColumn remember the list cursor and list top when the list closes, so the
     * next opening can restore them.
     */
    private static int cursorRow;
    /**
     * Slot index that was current when the list opened; it chooses menuItems[1]'s frame when the
     * list closes.
     */
    private static int lastColumn;
    private static int savedColumn;
    private static MenuTouchController hud;
    private static int frameCounter2;
    private static int languageId;
    public static Sprite[] sprites;
    private static int currentTab;
    private static int layerB;
    private static int[] indexTable;
    static int screenWidth = 480;
    static int screenHeight = 320;
    static final int colorHigh;
    static final int colorMid;
    static final int colorLow;
    static final int colorLowest;
    static int[][] colorTable;
    public static byte[] dataBuffer;
    static short[][][] frameData;
    static Sprite[] spriteSheets;
    private static int activeEntry;
    private static int animFrame2;
    private static int[] resourceTable;
    static int baseOffset;
    static int cellY;
    static boolean inputLocked;
    public static boolean actorLoaded;
    private static boolean finishing;
    static boolean hasLevelStats;
    /**
     * cursorIndex3 and offsetY2 are the slot cursor and its top row; cursorIndexAlt and hoverDepth
     * are the list cursor and its top row, with cursorIndexAlt at -1 while the list is closed.
     */
    static int cursorIndex3;
    static int offsetY2;
    static int cursorIndexAlt;
    static int hoverDepth;
    private static byte bonusValue;
    private static int displayedBonus;
    private static int displayedProgress;
    /**
     * Counts down from 10 once per update; the draw step uses it to animate an entry moving
     * between list and slot, and input is ignored while it is non-zero in list mode.
     */
    private static int cooldown;
    private static int exitIndex = -7;

    /**
     * 在分段表 slopes 中查找 value 所在的段。
     * 返回 int[3]：{段索引, 段长度, 段内偏移}；处于最后一段时长度与偏移均为 74。
     */
    private static int[] findSegment(int value) {
        // index ends as the last i with value >= slopes[i]; if value is below slopes[0] it stays 0
        // and the offset comes out negative.
        int index = 0;
        int length = slopes.length;

        for (int i = 0; i < length; i++) {
            if (value >= slopes[i]) {
                index = i;
            }
        }

        int[] result = new int[3];
        result[0] = index;

        // Example with slopes {0, 10, 30}: value 15 gives {1, 20, 5}, and the caller turns this
        // into 5 * 100 / 20 = 25 percent; value 40 lands in the last segment and gives 74/74,
        // which is 100 percent.
        if (index < length - 1) {
            result[1] = slopes[index + 1] - slopes[index];
            result[2] = value - slopes[index];
        } else {
            result[1] = 74;
            result[2] = 74;
        }

        return result;
    }

    /**
     * keyStates[index] 为负时返回 true。
     */
    public static boolean isFlagged(int index) {
        return keyStates[index] < 0;
    }

    /**
     * 按 entryFlags[id] 处理资源：
     * bit0 置位且 sprites[id] 为空时加载 sprite（id==41 直接返回 true），加载后返回 false；
     * bit1 置位时释放整个 sprite（resourceFlags 全为 1）或只清除标记的帧，返回 true；
     * bit2 置位时返回 true。
     */
    private static boolean updateResource(int id) {
        // A successful load falls through to the final return false, because the caller gets true
        // only for a skipped, released or busy entry.
        if ((entryFlags[id] & 1) != 0) {
            if (id == 41) {
                return true;
            }
            if (sprites[id] == null) {
                boolean looping = (entryFlags[id] & 8) != 0;
                boolean oneShot = (entryFlags[id] & 16) != 0;
                boolean flag3 = (entryFlags[id] & 32) != 0;
                boolean flag4 = (entryFlags[id] & 128) != 0;
                // isSpecial and the looping, oneShot, flag3 and flag4 options are passed straight
                // to loadSprite; the table match below can override looping and oneShot.
                boolean isSpecial = (id == 0 || id == 9 || id == 70 || id == 42);

                if (id == 0) {
                    resourceFlags[id] = 7;
                }

                int found = -1;

                // resourceTable 每 3 项一组：{id, looping, oneShot}
                for (int i = 0; i < resourceTable.length / 3; i++) {
                    if (resourceTable[i * 3] == id) {
                        found = i;
                        break;
                    }
                }

                if (found > -1) {
                    looping = resourceTable[found * 3 + 1] == 1;
                    oneShot = resourceTable[found * 3 + 2] == 1;
                }

                sprites[id] = loadSprite(id, resourceFlags[id], 0, 0, looping, oneShot, flag3, flag4, isSpecial);
                // Clearing bits 0 to 2 means a later call with no new request reaches none of the
                // branches and returns false.
                entryFlags[id] &= 0xF8;

                if (found > -1) {
                    animFrame2 = 0;

                    // Only id 2 needs extra setup after a table-listed load: four of its
                    // animations are prefilled at frames 0, 12, 28 and 20.
                    switch (id) {
                        case 2:
                            prefillAnim(sprites[id], 0, 0);
                            prefillAnim(sprites[id], 12, 0);
                            prefillAnim(sprites[id], 28, 0);
                            prefillAnim(sprites[id], 20, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if ((entryFlags[id] & 2) != 0) {
            // sprites[id] must already be loaded here, since release and setFrame are called on
            // it. A mask with all 16 bits set frees the whole sprite and clears every request bit.
            if ((resourceFlags[id] & 0xFFFF) == 0xFFFF) {
                sprites[id].release();
                sprites[id] = null;
                entryFlags[id] = 0;
            } else {
                // Only frames whose bit is set both in resourceFlags and in buildSlotMask's result
                // are cleared; for example a mask of 0x0005 clears frames 0 and 2.
                int mask = buildSlotMask(id);

                for (int i = 0; i < 16; i++) {
                    if ((resourceFlags[id] & mask & 1 << i) != 0) {
                        sprites[id].setFrame(i, -1);
                    }
                }

                // -3 is ~2, so only the release bit is cleared and the sprite stays loaded.
                entryFlags[id] &= -3;
            }

            // Both release paths consume the frame mask, so a later release request has to set it
            // again.
            resourceFlags[id] = 0;
            return true;
        } else if ((entryFlags[id] & 4) != 0) {
            return true;
        }

        return false;
    }

    /**
     * 定点正弦：按象限把角度映射到 indexTable 中的四分之一周期表。
     */
    static int sin(int angle) {
        int sin = angle < 0 ? -angle : angle;
        // Masking with colorLowest - 1 equals taking the angle modulo colorLowest only when
        // colorLowest is a power of two.
        int value = sin & (colorLowest - 1);

        // indexTable holds one quarter period; the other three ranges reflect the index back into
        // 0..colorHigh and choose the sign, so indexTable needs at least colorHigh + 1 entries.
        if (value <= colorHigh) {
            sin = indexTable[value];
        } else if (value < colorMid) {
            int index = colorMid - value;
            sin = -indexTable[index];
        } else if (value <= colorLow) {
            int index = value - colorMid;
            sin = -indexTable[index];
        } else {
            int index = colorLowest - value;
            sin = indexTable[index];
        }

        return sin;
    }

    /**
     * 选择界面的状态处理。
     *
     * <ul>
     *   <li>{@code 0} — 初始化：创建菜单动画并从 dataBuffer 填充 cellData</li>
     *   <li>{@code 3} — 释放菜单动画并复位显示值</li>
     *   <li>{@code 1} — 每帧更新：处理按键、光标移动与条目选择</li>
     *   <li>{@code 2} — 绘制界面</li>
     * </ul>
     */
    private static void setState(int state) {
        if (state == 0) {
            inputLocked = false;
            // Input is unlocked and the cursor reset before anything is loaded, so the first
            // update frame starts in slot mode.
            setCursor(2, -1, true);
            currentTab = 1;
            layerB = 0;
            activeEntry = -1;
            loadDataBuffer();
            menuItems = new Audio[2];
            menuItems[0] = new Audio(spriteSheets[1], 0, 0);
            menuItems[0].setFrame(32, -1);
            menuItems[1] = new Audio(spriteSheets[1], 0, 0);
            menuItems[1].setFrame(36, -1);
            // Four ints per pair: pairs holds two values per entry, so a pairs length of 44 gives
            // 22 entries and 88 ints.
            cellData = new int[pairs.length / 2 << 2];
            flags = new int[20];
            int pairCount = pairs.length;

            // dataBuffer 每 8 字节一条记录：int 键、byte、short、byte
            for (int offset = 0; offset < dataBuffer.length - 24; offset += 8) {
                int key = readInt(dataBuffer, offset);
                if (key != 0) {
                    for (int i = 0; i < pairCount; i += 2) {
                        // The record key must equal first + (second - 1) << 10 for some pair; for
                        // the pair {5, 3} that is 5 + 2048 = 2053. Entries with no matching record
                        // stay all zero and count as empty.
                        if (key == pairs[i] + (pairs[i + 1] - 1 << 10)) {
                            cellData[i / 2 << 2] = readInt(dataBuffer, offset);
                            cellData[(i / 2 << 2) + 1] = dataBuffer[offset + 4];
                            cellData[(i / 2 << 2) + 2] = readShort(dataBuffer, offset + 5);
                            cellData[(i / 2 << 2) + 3] = dataBuffer[offset + 7];
                            break;
                        }
                    }
                }
            }

            // spriteSheets[2] is loaded lazily, only once, and kept across openings.
            if (spriteSheets[2] == null) {
                spriteSheets[2] = loadSpriteSheet(2, 1, true, true);
            }

            resetCounters();
            initTables();
            hasLevelStats = false;
            cursorRow = 0;
            cursorIndexAlt = -1;
            lastColumn = 0;
            savedColumn = 0;
            lastColumn = 0;
        }

        // Zeroing the displayed values makes both bars grow again from zero the next time the
        // screen opens.
        if (state == 3) {
            if (menuItems != null) {
                menuItems = null;
            }

            displayedBonus = 0;
            displayedProgress = 0;
        }

        if (state == 1) {
            int inIntro = 0;
            // The first ten frames only force redraws; inIntro blocks confirming and the start key
            // until they are over.
            if (frameCounter <= 10) {
                needsRedraw = true;
                // At exactly frame 10, if the actor is not yet loaded, the screen switches to the
                // finishing wait handled below.
                if (frameCounter == 10 && !actorLoaded) {
                    tryEvent(0, 10298, 10298);
                    finishing = true;
                }

                inIntro = 1;
            }

            // 是否存在可选条目（非空且未锁定）
            boolean hasAvailable = false;
            // An entry is selectable when its key is non-zero and its field 3 is 0; the same test
            // recurs throughout this method.
            for (int i = cellData.length / 4 - 1; i >= 0; --i) {
                if (cellData[i << 2] != 0 && cellData[(i << 2) + 3] == 0) {
                    hasAvailable = true;
                    break;
                }
            }

            // While finishing, the rest of the update is skipped each frame until currentCount
            // reaches lineCount; then the actor is marked loaded, common data is saved and normal
            // input resumes.
            if (finishing && !actorLoaded) {
                setCursor(-1, 1, true);
                if (isCompleted(11) || isCompleted(18) || isCompleted(5)) {
                    handleKey(24);
                    resetMenu();
                }

                if (currentCount == lineCount) {
                    actorLoaded = true;
                    inputLocked = false;
                    setCursor(2, -1, true);
                    saveCommonData();
                }

                needsRedraw = true;
                return;
            }

            // previous is compared with the cursor after movement to choose the direction of
            // bonusValue's kick.
            int previous;
            if (!hasLevelStats) {
                previous = cursorIndex3;
            } else {
                previous = cursorIndexAlt;
            }

            int lastFlag = findLastFlag();
            boolean listMode = hasLevelStats;
            int key = findPressedKey();
            int lastAvailable = -1;
            int firstAvailable = -1;
            int cursor;
            int count;
            int top;
            // listMode walks cellData with a five-row window at hoverDepth; slot mode walks the
            // five slots with offsetY2 as the top row.
            if (listMode) {
                cursor = cursorIndexAlt;
                top = hoverDepth;
                count = cellData.length / 4;
            } else {
                cursor = cursorIndex3;
                top = offsetY2;
                count = flags.length / 4;
            }

            // lastAvailable and firstAvailable stay -1 when none of the first count entries is
            // selectable.
            for (int i = count - 1; i >= 0; --i) {
                if (cellData[i << 2] != 0 && cellData[(i << 2) + 3] == 0) {
                    lastAvailable = i;
                    break;
                }
            }

            for (int i = 0; i < count; ++i) {
                if (cellData[i << 2] != 0 && cellData[(i << 2) + 3] == 0) {
                    firstAvailable = i;
                    break;
                }
            }

            int target = cursor;
            // Moving up decrements the target and scrolls the window when the target passes the
            // top. In list mode it keeps going over unselectable entries, so from 4 with entry 3
            // locked it stops at 2. Going below 0 clamps to firstAvailable, or to slot 0.
            if (key == 3 || key == 10) {
                handleKey(23);
                while (true) {
                    if (--target < top) {
                        --top;
                    }

                    if (target < 0) {
                        if (listMode) {
                            top = firstAvailable;
                            target = firstAvailable;
                        } else {
                            target = 0;
                            top = 0;
                        }
                    }

                    if (!listMode || cellData[target << 2] != 0 && cellData[(target << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            }

            // Moving down scrolls once the target passes the fifth visible row. Past the end the
            // list clamps to lastAvailable and puts it on the bottom row: lastAvailable 8 gives
            // top 4, showing rows 4 to 8. The slots clamp to count - 1 with top max(count - 5, 0).
            if (key == 4 || key == 12) {
                handleKey(23);
                while (true) {
                    ++target;
                    if (target > top + 5 - 1) {
                        ++top;
                    }

                    if (target == count) {
                        if (listMode) {
                            if (lastAvailable - 5 < 0) {
                                top = 0;
                            } else {
                                top = lastAvailable - 5 + 1;
                            }

                            target = lastAvailable;
                        } else {
                            target = count - 1;
                            top = count - 5 < 0 ? 0 : count - 5;
                        }
                    }

                    if (!listMode || cellData[target << 2] != 0 && cellData[(target << 2) + 3] == 0) {
                        needsRedraw = true;
                        break;
                    }
                }
            }

            // menuItems[1] shows frame 36 at the first position, 35 at the last, and 37 elsewhere;
            // it changes only when the cursor moved.
            if (cursor != target) {
                if (!listMode && target == top || listMode && target == firstAvailable) {
                    menuItems[1].setFrame(36, -1);
                } else if (!listMode && target == count - 1 || listMode && target == lastAvailable) {
                    menuItems[1].setFrame(35, -1);
                } else {
                    menuItems[1].setFrame(37, -1);
                }
            }

            if (listMode) {
                cursorIndexAlt = target;
                hoverDepth = top;
            } else {
                cursorIndex3 = target;
                offsetY2 = top;
            }

            int pressed = findPressedKey();
            boolean hasFlags = false;
            int flagCount = flags.length;

            // A slot counts as filled when its first int is non-zero; the step of 4 reads only
            // that int of each slot.
            for (int i = 0; i < flagCount; i += 4) {
                if (flags[i] != 0) {
                    hasFlags = true;
                    break;
                }
            }

            // The start key begins a level only after the intro, with at least one selectable
            // entry and at least one filled slot.
            if (inIntro == 0 && pressed == 18 && hasAvailable && hasFlags) {
                handleKey(24);
                startLevel(148, 0, false);
                paused = true;
                inputLocked = false;
                currentTab = 1;
                layerB = 0;
            }

            // flagA2 is consumed once. In mode 1 with a filled slot it requests a move to state 26
            // with a 700-unit delay.
            if (flagA2) {
                flagA2 = false;
                inputLocked = false;
                if (mode == 1 && hasFlags) {
                    gameState = 4;
                    nextState = 26;
                    if (gameState == 2) {
                        phase = 3;
                    } else {
                        phase = 2;
                        delay = 700;
                    }
                }
            }

            // A move kicks bonusValue to -108 going down or 108 going up, and the step below eases
            // it back by 9 per frame, reaching 0 after 12 frames.
            if (!hasLevelStats && previous != cursorIndex3) {
                if (previous < cursorIndex3) {
                    bonusValue = -108;
                } else {
                    bonusValue = 108;
                }
            } else if (hasLevelStats && previous != cursorIndexAlt) {
                if (previous < cursorIndexAlt) {
                    bonusValue = -108;
                } else {
                    bonusValue = 108;
                }
            }

            if (bonusValue < 0) {
                bonusValue += 9;
            } else if (bonusValue > 0) {
                bonusValue -= 9;
            }

            if (inIntro == 0) {
                // Apart from lastFlag 19 or frameCounter2 equal to exitIndex, which take the back
                // path, lastFlag 5 or 11 confirms.
                if (lastFlag != 19 && frameCounter2 != exitIndex) {
                    if (lastFlag == 5 || lastFlag == 11) {
                        if (hasLevelStats) {
                            // In list mode, confirming works only once the previous swap animation
                            // has finished.
                            if (cooldown == 0) {
                                cooldown = 10;
                                int cellIndex = cursorIndexAlt << 2;
                                int flagIndex = cursorIndex3 << 2;
                                int previousId = flags[flagIndex];
                                // 把选中的条目放入当前槽位，并把它标记为已使用
                                if (cellData[cellIndex] != 0 && cellData[cellIndex + 3] == 0 && (cellData[cellIndex + 1] & 0x40000000) != 1073741824) {
                                    // The entry being replaced is freed by clearing bit 30 on
                                    // every cellData entry with the same key.
                                    if (previousId != 0) {
                                        for (int i = 0; i < cellData.length; i += 4) {
                                            if (previousId == cellData[i]) {
                                                cellData[i + 1] &= 0xbfffffff;
                                            }
                                        }
                                    }

                                    // Field 1 is copied into the slot before bit 30 is set on the
                                    // list entry, so the slot copy never carries the placed bit.
                                    for (int i = 0; i < 4; i++) {
                                        flags[flagIndex + i] = cellData[cellIndex + i];
                                        if (i == 1) {
                                            cellData[cellIndex + i] |= 0x40000000;
                                        }
                                    }
                                }

                                // Remembering the cursor and top lets the next opening start near
                                // this row; setting cursorIndexAlt to -1 marks the list as closed.
                                cursorRow = cursorIndexAlt;
                                savedColumn = hoverDepth;
                                cursorIndexAlt = -1;
                                menuItems[0].setFrame(32, -1);
                                hasLevelStats = false;
                                inputLocked = false;
                                if (lastColumn == 4) {
                                    menuItems[1].setFrame(35, -1);
                                } else if (lastColumn == 0) {
                                    menuItems[1].setFrame(36, -1);
                                } else {
                                    menuItems[1].setFrame(37, -1);
                                }

                                setCursor(2, 1, true);
                                handleKey(24);
                            }
                        } else {
                            // Opening the list needs a selectable entry. lastColumn records the
                            // slot being filled, and cooldown 10 starts the animation from slot to
                            // list.
                            if (hasAvailable) {
                                cooldown = 10;
                                cursorIndexAlt = hoverDepth;
                                menuItems[0].setFrame(33, -1);
                                hasLevelStats = true;
                                handleKey(24);
                                lastColumn = cursorIndex3;
                                int next = cursorRow;
                                // 从上次位置起找到下一个可选条目（共 22 项循环）
                                if (cellData[next << 2] == 0 || cellData[(next << 2) + 3] != 0) {
                                    do {
                                        if (++next == 22) {
                                            next = 0;
                                        }
                                    } while (cellData[next << 2] == 0 || cellData[(next << 2) + 3] != 0);
                                }

                                cursorIndexAlt = next;
                                // The window keeps the remembered top when the new row is within 5
                                // of the old one. Otherwise rows below 5 use top 0, rows above 16
                                // use top 17 (showing 17 to 21), and the rest use their page
                                // start: row 12 gives top 10.
                                if (Math.abs(next - cursorRow) < 5) {
                                    hoverDepth = savedColumn;
                                } else if (cursorIndexAlt < 5) {
                                    hoverDepth = 0;
                                } else if (cursorIndexAlt > 16) {
                                    hoverDepth = 17;
                                } else {
                                    hoverDepth = next / 5 * 5;
                                }

                                // The next selectable entry after the cursor sets the arrow frame.
                                // Wrapping back to the cursor itself means only one entry is
                                // selectable (frame 30), and landing below it means the cursor is
                                // the last one (frame 35).
                                do {
                                    if (++next == 22) {
                                        next = 0;
                                    }
                                } while (cellData[next << 2] == 0 || cellData[(next << 2) + 3] != 0);

                                if (cursorIndexAlt == next) {
                                    menuItems[1].setFrame(30, -1);
                                } else if (cursorIndexAlt > next) {
                                    menuItems[1].setFrame(35, -1);
                                } else {
                                    // Otherwise one more step decides: if it wraps below the
                                    // cursor the frame is 37, else 36.
                                    do {
                                        if (++next == 22) {
                                            next = 0;
                                        }
                                    } while (cellData[next << 2] == 0 || cellData[(next << 2) + 3] != 0);

                                    if (cursorIndexAlt > next) {
                                        menuItems[1].setFrame(37, -1);
                                    } else {
                                        menuItems[1].setFrame(36, -1);
                                    }
                                }
                            }

                            inputLocked = false;
                        }
                    }
                } else {
                    // Back from slot mode leaves the screen for state 24, resetting both cursors
                    // and both bars so the next visit starts fresh.
                    handleKey(45);
                    if (!hasLevelStats) {
                        gameState = 4;
                        nextState = 24;
                        cursorIndex3 = 0;
                        offsetY2 = 0;
                        cursorIndexAlt = -1;
                        hoverDepth = 0;
                        displayedBonus = 0;
                        displayedProgress = 0;
                        if (gameState == 2) {
                            phase = 3;
                        } else {
                            phase = 2;
                            delay = 700;
                        }
                    } else {
                        // Back from list mode closes the list without placing anything but still
                        // starts the swap animation and keeps the list position for the next
                        // opening.
                        cooldown = 10;
                        cursorRow = cursorIndexAlt;
                        savedColumn = hoverDepth;
                        hasLevelStats = false;
                        inputLocked = false;
                        frameCounter2 = 0;
                        cursorIndexAlt = -1;
                        menuItems[0].setFrame(32, -1);
                        if (lastColumn == 4) {
                            menuItems[1].setFrame(35, -1);
                        } else if (lastColumn == 0) {
                            menuItems[1].setFrame(36, -1);
                        } else {
                            menuItems[1].setFrame(37, -1);
                        }
                    }
                }
            }

            if (cooldown > 0) {
                --cooldown;
            }

            // The bar eases 3 per frame and clamps so it never overshoots: from 10 toward 14 it
            // shows 13, then 14.
            int bonusTarget = targetBonus();
            if (displayedBonus < bonusTarget) {
                displayedBonus += 3;
                if (displayedBonus > bonusTarget) {
                    displayedBonus = bonusTarget;
                }
            } else if (displayedBonus > bonusTarget) {
                displayedBonus -= 3;
                if (displayedBonus < bonusTarget) {
                    displayedBonus = bonusTarget;
                }
            }

            // When the list is closed (cursorIndexAlt -1), entry 0 supplies the progress value.
            int selected = 0;
            if (cursorIndexAlt > 0) {
                selected = cursorIndexAlt;
            }

            int[] segment = findSegment(cellData[(selected << 2) + 2]);
            int progress = 0;
            // A zero offset leaves progress at 0 without dividing; the displayed value then eases
            // toward it by 5 per frame.
            if (segment[2] != 0) {
                progress = segment[2] * 100 / segment[1];
            }

            if (displayedProgress < progress) {
                displayedProgress += 5;
                if (displayedProgress > progress) {
                    displayedProgress = progress;
                }
            } else if (displayedProgress > progress) {
                displayedProgress -= 5;
                if (displayedProgress < progress) {
                    displayedProgress = progress;
                }
            }

            menuItems[0].advance(frameDelta);
            menuItems[1].advance(frameDelta);
            // The transition requested earlier is dispatched only when the slide finishes and
            // phase is 3.
            boolean slideDone = advanceSlide(frameDelta);
            refreshLayout(true);
            if (slideDone) {
                needsRedraw = true;
                if (phase == 3) {
                    handleEvent(gameState, nextState, activeList);
                }
            }

            // Update always requests a redraw; the draw step clears the flag again.
            needsRedraw = true;
        }

        if (state == 2) {
            drawSlot(1, 9, 0, 0);
            drawSlot(3, 9, 22, 0);
            drawHudLines(6, 9, 1);
            drawSlot(cellFrames[baseOffset][cellY << 2], 9, 7, 0);
            // The slots and the list each receive a flag for whether their mode is active, so
            // exactly one of the two is passed true. The list is drawn five rows tall from
            // hoverDepth.
            drawSpriteFramesSimple(flags, 9, 12, cursorIndex3, true, false, !hasLevelStats, 0);
            drawSpriteFrames(cellData, 9, 17, cursorIndexAlt, hoverDepth, 5, true, true, hasLevelStats, 1);
            // delay 700 gives alpha 255 and 350 gives 127; only below 255 is color slot 12
            // switched on around the two sprites, and it is switched off again after them.
            int alpha = delay * 255 / 700;
            if (alpha < 255) {
                setFlag(12, false);
                colorTable[12][1] = alpha;
            }

            // sprites[80] is shared, so its animation is saved and restored around the two paints.
            // Row [8] of each frameData entry selects the animation and [2] and [3] give the
            // position.
            int savedAnim = sprites[80].getAnim();
            sprites[80].setAnim(frameData[9][26][8]);
            sprites[80].paint(graphics, bonusBase(frameData[9][26][18]), frameData[9][26][2], frameData[9][26][3], 20);
            sprites[80].setAnim(frameData[9][27][8]);
            sprites[80].paint(graphics, bonusBase(frameData[9][27][18]), frameData[9][27][2], frameData[9][27][3], 20);
            sprites[80].setAnim(savedAnim);
            if (alpha < 255) {
                clearFlag(12, false);
            }

            if (cooldown > 0) {
                int scale;
                // The scale runs 100, 120 up to 180 over cooldown 10 to 6, then 200 falling to 120
                // over 5 to 1. The fade is |5 - cooldown| * 255 / 5: 255 at cooldown 10, 0 at 5
                // and 204 at 1.
                if (cooldown > 5) {
                    scale = Math.abs(10 - cooldown) * 100 / 5 + 100;
                } else {
                    scale = Math.abs(cooldown) * 100 / 5 + 100;
                }

                setFlag(13, false);
                colorTable[13][1] = scale;
                int fade = Math.abs(5 - cooldown) * 255 / 5;
                colorTable[13][2] = fade;
                int fromSlot;
                int toSlot;
                // frameData rows 12 to 16 are the slots and rows from 17 are the visible list
                // rows, so a list index is offset by its window top. The path runs slot to list
                // after opening and list to slot after closing.
                if (hasLevelStats) {
                    fromSlot = cursorIndex3 + 12;
                    toSlot = cursorIndexAlt + 17 - hoverDepth;
                } else {
                    toSlot = cursorIndex3 + 12;
                    fromSlot = cursorRow + 17 - savedColumn;
                }

                short fromX = frameData[9][fromSlot][2];
                short fromY = frameData[9][fromSlot][3];
                short toX = frameData[9][toSlot][2];
                short toY = frameData[9][toSlot][3];
                // Half of the growth of a 108-pixel frame is subtracted to keep it centered: scale
                // 200 moves it up and left by 54.
                int fromDrawX = fromX - ((scale - 100) * 108 / 100 >> 1);
                int fromDrawY = fromY - ((scale - 100) * 108 / 100 >> 1);
                int toDrawX = toX - ((scale - 100) * 108 / 100 >> 1);
                int toDrawY = toY - ((scale - 100) * 108 / 100 >> 1);
                // The first five frames draw the moving entry at its source and the last five at
                // its destination.
                if (cooldown > 5) {
                    spriteSheets[1].drawFrame(graphics, 90, fromDrawX, fromDrawY, 0, 0, 0);
                } else {
                    spriteSheets[1].drawFrame(graphics, 90, toDrawX, toDrawY, 0, 0, 0);
                }

                clearFlag(13, false);
            }

            graphics.setColor(16777215);
            // 100 percent is 272 pixels wide; the marker frame sits at the bar's right end and is
            // drawn only when the bar is non-empty.
            int barWidth = displayedBonus * 272 / 100;
            drawRectColored(graphics, 0, 82, barWidth, 7);
            if (displayedBonus != 0) {
                spriteSheets[1].drawFrame(graphics, 100, displayedBonus * 272 / 100 + 0, 82, 0, 0, 0);
            }

            // The progress bar is drawn only while the list cursor is on a non-empty entry, at 537
            // pixels for 100 percent.
            if (hasLevelStats && cellData[cursorIndexAlt << 2] != 0) {
                drawSlot(1, 9, 25, 0);
                int progressWidth = displayedProgress * 537 / 100;
                drawRectColored(graphics, 122, 426, progressWidth, 12);
            }

            if (hasLevelStats) {
                hud.drawButton(graphics, 4);
                hud.drawButton(graphics, 6);
            }

            // While finishing, a full black screen covers everything drawn above before
            // finishLevel runs.
            if (finishing && !actorLoaded) {
                graphics.setColor(0);
                drawRectColored(graphics, 0, 0, screenWidth, screenHeight);
                finishLevel();
            }

            needsRedraw = false;
        }

    }
}
