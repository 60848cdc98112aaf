/*
 * Runs a scrolling selection list and a level results screen on one static canvas, plus helpers
 * that rewrite ARGB pixel arrays. Each pixel helper fills a destination array and sets hasAlpha
 * when its output may hold translucent pixels. updateList moves selectedIndex and scrollOffset
 * over slotFlags and restarts actor animations. paintList and paintGrid draw the same entries from
 * segmentData, choosing a normal, selected or locked variant for each entry. handleResultsState is
 * driven by a phase number: phase 0 scores the run, merges the result with the stored best and
 * allocates cursors and ratingAnimation. Phases 1 and 2 use those objects, so phase 0 must run
 * first.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

/**
 * Every field and method shown is static, so one set of list, cursor and result state serves the
 * whole canvas.
 */
public final class GameScreen extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
    public static int currentState;
    public static int stateData;
    /**
     * Cleared in results phase 0, then handed to applyResult when advanceTimers reports a finished
     * run while resultMode is 3.
     */
    public static int[] resultData;
    public static int levelIndex;
    public static int resultIndex;
    /**
     * Index into slotFlags of the highlighted entry. updateList keeps it inside the window that
     * starts at scrollOffset and holds visibleRows entries.
     */
    public static int selectedIndex;
    public static int scrollOffset;
    /**
     * Checked on a leave request in results phase 1: 1 switches to state 24, and 0 returns to the
     * menu; phase 4 sets it to 1 when a message was shown in return mode 1.
     */
    public static int exitAction;
    static int animTick2;
    public static boolean needsRedraw;
    /**
     * Set by the pixel helpers whenever their output may contain pixels that are not fully opaque.
     */
    static boolean hasAlpha;
    public static boolean messageShown;
    /**
     * Number of entries in slotFlags in use. It also sizes each block of slots in segmentData and
     * actorSprites in list mode.
     */
    private static int listSize;
    private static int visibleRows;
    private static int resultKey;
    private static int returnMode;
    private static int resultMode;
    /**
     * Results input is accepted only from 700 upward, and the rating animation is painted only
     * when it equals exactly 700.
     */
    private static int stateTimer;
    /**
     * Only the low bit of each of the first 47 bytes is read, by countUnlocked.
     */
    private static byte[] unlockFlags;
    private static boolean leaveRequested;
    public static byte[] resourceData;
    private static BitmapFont[] fonts;
    private static boolean forceExit;
    private static boolean blinkDisabled;
    /**
     * Index 0 animates the row that lost the selection and index 1 the row that gained it; both
     * are created in results phase 0.
     */
    private static SpriteAnimation[] cursors;
    private static int resultStep;
    private static int resultCounter;
    private static boolean labelDrawn;
    private static int rating;
    private static SpriteAnimation ratingAnimation;
    private static boolean screenActive;
    public static Sprite[] sprites;
    public static Graphics screenGraphics = null;
    /**
     * Row 10 holds the highlight band settings for buildHighlightMask, and row 13 holds the layout
     * size read by getLayoutWidth and getLayoutHeight.
     */
    static int[][] layoutParams;
    public static final int[] valueTable;
    // high bits of each entry are state flags, the low 28 bits the item id
    private static int[] slotFlags;
    public static int modeIndex;
    /**
     * Best results, 27 bytes per mode: 3 bytes per level, a short score followed by a rating byte.
     */
    private static byte[] recordData;
    public static int playTimeMs;
    public static int bonusCount;
    public static int mistakeCount;
    public static int chainCount;
    public static int collectedCount;
    static short[][][] layoutTemplates;
    static Sprite[] spriteSheets;
    /**
     * Drawing commands indexed by slot. Index 2 and 3 hold a position, 5 a sheet, 6 a frame, 7 an
     * animation, 8 a frame or animation override and 9 a palette.
     */
    private static short[][] segmentData;
    static int[][] itemRects;
    /**
     * Frame counter for the confirmed entry's animation in paintGrid; it grows once per paint
     * while an entry is confirmed.
     */
    private static int highlightFrame;
    private static SpriteAnimation[] actorSprites;
    /**
     * -1 while nothing is confirmed. Otherwise updateList ignores navigation keys and paintList
     * skips the label of this entry.
     */
    private static int confirmedIndex;
    static int layoutIndex;
    private static int layoutRow;
    private static boolean gridMode;
    private static int[][] itemOffsets;
    static int zOrder;
    /**
     * Five values per level, in order: bonus, collected, chain, seconds and mistakes, compared
     * against the run in results phase 0.
     */
    private static int[] levelTargets;
    private static int itemState;

    // Builds an alpha band (parameters from layout row 10) over the opaque pixels read from the screen
    private static final int[] buildHighlightMask(Graphics graphics, int[] source, int[] dest, int x, int y, int width, int height, boolean scaleByAlpha) {
        // Band settings: [1] start column, [2] width, [3] RGB color, [4] a flag for a centered
        // screen position, [5] the alpha bit depth.
        int bandStart = layoutParams[10][1];
        int bandWidth = layoutParams[10][2];
        int color = layoutParams[10][3] & 0xffffff;
        int shift = layoutParams[10][5];
        // With a shift of 8 this gives 255; the distance term is scaled by the same shift so alpha
        // falls to about 0 at the band edge.
        int maxAlpha = (1 << shift) - 1;
        // Turns an absolute screen center into a start column inside the region. For example,
        // start 100, x 60 and width 40 give 100 - 60 - 20 = 20, so the center lands at column 40,
        // which is screen x 100.
        if (layoutParams[10][4] != 0) {
            bandStart = bandStart - x - (bandWidth >> 1);
        }
        // Reads the region from the screen into source, one int per pixel in row order; both
        // arrays need at least width * height entries.
        getRGB(graphics, source, 0, width, x, y, width, height, true);
        int center = (bandWidth >> 1) + bandStart;
        if (!scaleByAlpha) {
            int index = 0;
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int alpha = 0;
                    // Only columns strictly inside the band get alpha, and only where the screen
                    // pixel has a nonzero alpha byte; every other pixel gets the color at alpha 0.
                    if (column > bandStart && column < bandStart + bandWidth && (source[index] & ~0xffffff) != 0) {
                        int distance = column - center;
                        if (distance < 0) {
                            distance = -distance;
                        }
                        // Alpha falls linearly with distance from the center. With shift 8 and
                        // width 40 (half 20), distance 0 gives 255 - (-1 / 20) = 255, and distance
                        // 10 gives 255 - 2559 / 20 = 128.
                        alpha = maxAlpha - ((distance << shift) - 1) / (bandWidth >> 1);
                    }
                    dest[index] = (alpha & 0xff) << 24 | color;
                    index++;
                }
            }
        } else {
            int index = 0;
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int alpha = 0;
                    if (column > bandStart && column < bandStart + bandWidth && (source[index] & ~0xffffff) != 0) {
                        int distance = column - center;
                        if (distance < 0) {
                            distance = -distance;
                        }
                        // Same falloff without the -1; this alpha is then weighted by the screen
                        // pixel's own alpha.
                        alpha = maxAlpha - (distance << shift) / (bandWidth >> 1);
                    }
                    // For example, band alpha 128 over a source alpha of 255 gives 128 * 255 >> 8
                    // = 127.
                    dest[index] = (alpha * (source[index] >>> 24) >> 8 & 0xff) << 24 | color;
                    index++;
                }
            }
        }
        hasAlpha = true;
        return dest;
    }

    /**
     * Expands one byte per pixel into ARGB through palette, reading each index as unsigned 0..255.
     * The buffer from allocBuffer must hold at least indices.length entries, and palette must
     * cover every index used.
     */
    private static final int[] applyPalette(byte[] indices, int[] palette, int[] buffer) {
        int[] pixels = Sprite.allocBuffer(buffer);
        int index = indices.length;
        while (--index >= 0) {
            pixels[index] = palette[indices[index] & 0xff];
        }
        return pixels;
    }

    // Replaces every non-transparent pixel with the given color
    private static final int[] fillOpaque(int[] source, int[] dest, int count, int color) {
        // Walks from count - 1 down to 0; a count of 0 leaves dest untouched. Any pixel with a
        // nonzero alpha byte takes the color, including its alpha, and fully transparent pixels
        // are copied unchanged.
        while (count > 0) {
            count--;
            if ((source[count] & ~0xffffff) != 0) {
                dest[count] = color;
                continue;
            }
            dest[count] = source[count];
        }
        // hasAlpha is set only when the fill color is not fully opaque.
        if ((color & ~0xffffff) != 0xff000000) {
            hasAlpha = true;
        }
        return dest;
    }

    // Turns pixels grey from their red channel; a negative alpha keeps the source alpha
    private static final int[] desaturate(int[] source, int[] dest, int count, int blend, int alpha, boolean colorKey, boolean scaleAlpha) {
        // In this branch the source alpha byte is kept and hasAlpha is left as it is.
        if (alpha < 0) {
            if (blend <= 0) {
                while (count != 0) {
                    count--;
                    int pixel = source[count];
                    int red = pixel >> 16 & 0xff;
                    dest[count] = pixel & ~0xffff | red << 8 | red;
                }
            } else {
                // At 255 or more no pixel changes, and the source array itself is returned, not
                // dest.
                if (blend >= 255) {
                    return source;
                }
                while (count != 0) {
                    count--;
                    int pixel = source[count];
                    int red = pixel >> 16 & 0xff;
                    dest[count] = pixel & ~0xffff;
                    // Green and blue move toward red by the blend fraction. With red 200, green
                    // 100 and blend 128: (100 - 200) * 128 >> 8 = -50, plus 200 gives 150.
                    dest[count] = ((((pixel >> 8 & 0xff) - red) * blend >> 8) + red & 0xff) << 8 | dest[count];
                    dest[count] = (((pixel & 0xff) - red) * blend >> 8) + red & 0xff | dest[count];
                }
            }
        } else {
            hasAlpha = true;
            // scaleAlpha is tested before colorKey, so colorKey has no effect when both are true.
            // Here the new alpha is source alpha * alpha >> 8.
            if (scaleAlpha) {
                while (count != 0) {
                    count--;
                    int red = source[count] >> 16 & 0xff;
                    dest[count] = red | (((source[count] >>> 24) * alpha >> 8 & 0xff) << 24 | red << 16 | red << 8);
                }
            } else if (colorKey) {
                int alphaBits = alpha << 24;
                while (count != 0) {
                    count--;
                    int pixel = source[count];
                    // magenta is the transparent key color
                    if ((pixel & 0xff00ff) != 0xff00ff) {
                        int red = pixel >> 16 & 0xff;
                        dest[count] = red | (red << 16 | alphaBits | red << 8);
                        continue;
                    }
                    dest[count] = 0;
                }
            } else {
                int alphaBits = alpha << 24;
                while (count != 0) {
                    count--;
                    int red = source[count] >> 16 & 0xff;
                    dest[count] = red | (red << 16 | alphaBits | red << 8);
                }
            }
        }
        return dest;
    }

    /**
     * Rewrites the alpha of count pixels. Alpha is first clamped to 0..255, so 300 acts as 255 and
     * -5 as 0. scaleAlpha multiplies the existing alpha; otherwise the fixed value replaces it.
     * keepTransparent keeps fully transparent pixels at 0. scaleAlpha is tested first and wins
     * over keepTransparent.
     */
    private static final int[] setAlpha(int[] source, int[] dest, int count, int alpha, boolean keepTransparent, boolean scaleAlpha) {
        int clamped = 255;
        if (alpha < 0) {
            clamped = 0;
        } else if (alpha <= 255) {
            clamped = alpha;
        }
        int value = clamped & 0xff;
        if (scaleAlpha) {
            while (count > 0) {
                count--;
                int sourceAlpha = source[count] >>> 24;
                if (sourceAlpha != 0) {
                    // Source alpha 128 with value 255 gives 128 * 255 >> 8 = 127, so full strength
                    // slightly lowers alpha.
                    dest[count] = (sourceAlpha * value >> 8 & 0xff) << 24 | source[count] & 0xffffff;
                    continue;
                }
                dest[count] = 0;
            }
        } else if (keepTransparent) {
            int alphaBits = value << 24;
            while (count > 0) {
                count--;
                if ((source[count] & ~0xffffff) != 0) {
                    dest[count] = source[count] & 0xffffff | alphaBits;
                    continue;
                }
                dest[count] = 0;
            }
        } else {
            int alphaBits = value << 24;
            while (count > 0) {
                count--;
                dest[count] = source[count] & 0xffffff | alphaBits;
            }
        }
        hasAlpha = true;
        return dest;
    }

    /**
     * Builds an opcode 205 command of getCommandLength(205) + 5 shorts: type and position in 1..3,
     * the length in 4, template entries 5..10 copied, 11 set to 1, 12..16 zeroed and value in 17.
     * Index 17 is written, so the length must be at least 13, and template needs at least 11
     * entries.
     */
    private static short[] buildCommand(int type, int value, int x, int y, short[] template) {
        int length = getCommandLength(205);
        short[] command = new short[length + 5];
        command[0] = 205;
        command[1] = (short) type;
        command[2] = (short) x;
        command[3] = (short) y;
        command[4] = (short) length;
        command[5] = template[5];
        command[6] = template[6];
        command[7] = template[7];
        command[8] = template[8];
        command[9] = template[9];
        command[10] = template[10];
        command[11] = 1;
        command[12] = 0;
        command[13] = 0;
        command[14] = 0;
        command[15] = 0;
        command[16] = 0;
        command[17] = (short) value;
        return command;
    }

    /**
     * Walks entries through findNextEntry, where -1 means there are none left. entry moves to the
     * next one before the loop tests the readiness result, so the walk stops just past the first
     * entry isEntryReady rejects. It returns true only when such an entry is followed by another
     * one; if every entry is ready, or the rejected one is the last, the result is false.
     */
    private static boolean hasPendingEntry() {
        int entry = findNextEntry(0);
        boolean done = entry == -1;
        while (!done) {
            boolean ready = isEntryReady(entry);
            entry++;
            entry = findNextEntry(entry);
            done = !ready || entry == -1;
        }
        return entry >= 0;
    }

    private static void updateList() {
        int row = 0;
        int previousSelection = GameScreen.selectedIndex;
        // Navigation is read only while nothing is confirmed; once confirmSelection runs, only
        // animations advance.
        if (confirmedIndex < 0) {
            int key = pollKey();
            // Keys 1 and 8 move the selection toward index 0. The do-while skips every entry whose
            // top flag bit is set, so it relies on at least one entry without that bit.
            if (key == 1 || key == 8) {
                playSound(23);
                // skip locked entries
                do {
                    if (--GameScreen.selectedIndex < GameScreen.scrollOffset) {
                        GameScreen.scrollOffset--;
                    }
                    // Wrapping past 0 selects the last entry and scrolls to the last full window.
                    // With 10 entries and 4 rows this gives selection 9 and scrollOffset 6,
                    // clamped at 0 when the list is shorter than the window.
                    if (GameScreen.selectedIndex < 0) {
                        GameScreen.selectedIndex = GameScreen.listSize - 1;
                        GameScreen.scrollOffset = GameScreen.listSize - GameScreen.visibleRows < 0 ? 0 : GameScreen.listSize - GameScreen.visibleRows;
                    }
                } while ((GameScreen.slotFlags[GameScreen.selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
            }
            // Keys 2 and 14 move toward the end, scrolling by one row when the selection leaves
            // the window, and wrap to entry 0 with scrollOffset 0.
            if (key == 2 || key == 14) {
                playSound(23);
                do {
                    if (++GameScreen.selectedIndex > GameScreen.scrollOffset + GameScreen.visibleRows - 1) {
                        GameScreen.scrollOffset++;
                    }
                    if (GameScreen.selectedIndex == GameScreen.listSize) {
                        GameScreen.selectedIndex = 0;
                        GameScreen.scrollOffset = 0;
                    }
                } while ((GameScreen.slotFlags[GameScreen.selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
            }
        }
        // In grid mode, cursor animations and actor slots are indexed by visible row, not by
        // entry, and actor slots use even indices, row * 2.
        if (gridMode) {
            int count = GameScreen.listSize;
            int selection = GameScreen.selectedIndex;
            for (int visibleRow = 0; visibleRow < (count < GameScreen.visibleRows ? count : GameScreen.visibleRows); visibleRow++) {
                if (visibleRow == previousSelection - GameScreen.scrollOffset) {
                    // The row that lost the selection plays animation row * 3 + 2 on cursor 0, and
                    // the row that gained it plays row * 3 + 1 on cursor 1.
                    cursors[0].setAnimation(visibleRow * 3 + 2, 1);
                    SpriteAnimation cursor = cursors[0];
                    cursor.offsetX = 0;
                    cursor.offsetY = 0;
                }
                if (visibleRow == selection - GameScreen.scrollOffset) {
                    cursors[1].setAnimation(visibleRow * 3 + 1, 1);
                    SpriteAnimation cursor = cursors[1];
                    cursor.offsetX = 0;
                    cursor.offsetY = 0;
                }
                // Both cursors are updated inside the row loop, so they advance once per visible
                // row on every call.
                cursors[0].update(animTick2);
                cursors[1].update(animTick2);
                int slot = visibleRow << 1;
                if (actorSprites[slot] != null) {
                    // Actors restart from their segment only for the two rows whose selection
                    // state changed this call.
                    if (previousSelection != selection && (visibleRow == previousSelection - GameScreen.scrollOffset || visibleRow == selection - GameScreen.scrollOffset)) {
                        initActor(slot, segmentData[slot]);
                    }
                    actorSprites[slot].update(animTick2);
                }
            }
        } else {
            int[] flags = GameScreen.slotFlags;
            int count = GameScreen.listSize;
            int rows = GameScreen.visibleRows;
            int offset = GameScreen.scrollOffset;
            int selection = GameScreen.selectedIndex;
            for (; row < (count < rows ? count : rows); row++) {
                // In list mode, slots come in blocks of listSize: entries 0..n-1 normal, n..2n-1
                // selected, 2n..3n-1 locked. With 8 entries, selected entry 3 uses slot 11 and
                // locked entry 3 uses slot 19. Selection wins over the locked bit.
                int entry = (offset + row) % count;
                int slot;
                if (selection == entry) {
                    slot = entry + count;
                } else if ((flags[entry] & 0x80000000) == Integer.MIN_VALUE) {
                    slot = (count << 1) + entry;
                } else {
                    slot = entry;
                }
                if (actorSprites[slot] != null) {
                    if (previousSelection != selection && (entry == previousSelection || entry == selection)) {
                        initActor(slot, segmentData[slot]);
                    }
                    actorSprites[slot].update(animTick2);
                }
            }
        }
    }

    // phase 0 init, 1 update, 2 paint, 3 release, 4 leave
    private static void handleResultsState(int phase) {
        // Phase 0 must run before phases 1 to 3, since it creates cursors and ratingAnimation,
        // which those phases dereference.
        if (phase == 0) {
            setSoftKeys(-1, 4, false);
            setScreenMode(7, false);
            resultData = null;
            resultStep = 1;
            resultCounter = 0;
            needsRedraw = true;
            confirmedIndex = -1;
            cursors = new SpriteAnimation[2];
            cursors[0] = new SpriteAnimation(spriteSheets[1], 0, 0);
            cursors[0].setAnimation(32, -1);
            cursors[1] = new SpriteAnimation(spriteSheets[1], 0, 0);
            cursors[1].setAnimation(36, -1);
            clearKeys();
            prepareResults();
            // Mistakes add (6 - mistakes) * 500, floored at -2500, so 11 or more mistakes all
            // count as -2500. Time costs one point per second, capped at 1000. For example, 2
            // mistakes, 3 bonuses, 10 collected, 20 chains and 95 s give 2000 + 300 + 1000 + 300 -
            // 95 = 3505, clamped to 1000..9999.
            int mistakeBonus = (6 - mistakeCount) * 500;
            int clampedBonus = mistakeBonus < -2500 ? -2500 : mistakeBonus;
            int seconds = playTimeMs / 1000;
            int timePenalty = seconds > 1000 ? 1000 : seconds;
            int score = clampedBonus + (bonusCount * 100 + collectedCount * 100 + chainCount * 15 - timePenalty);
            if (score < 1000) {
                score = 1000;
            } else if (score > 9999) {
                score = 9999;
            }
            // Rating ranges from 0 to 5. One point each is given for beating the bonus and chain
            // targets, exactly matching the collect target and finishing in fewer seconds than the
            // time target.
            rating = 0;
            int bonusTarget = levelTargets[levelIndex * 5];
            int collectTarget = levelTargets[levelIndex * 5 + 1];
            int chainTarget = levelTargets[levelIndex * 5 + 2];
            int timeTarget = levelTargets[levelIndex * 5 + 3];
            int mistakeTarget = levelTargets[levelIndex * 5 + 4];
            if (bonusCount > bonusTarget) {
                rating++;
            }
            if (collectedCount == collectTarget) {
                rating++;
            }
            if (chainCount > chainTarget) {
                rating++;
            }
            if (playTimeMs / 1000 < timeTarget) {
                rating++;
            }
            // Exactly the mistake target earns a point. Any other count, including fewer, caps the
            // rating: within target + 3 at 3, within + 6 at 2, within + 9 at 1, and beyond that it
            // is 0.
            if (mistakeCount == mistakeTarget) {
                rating++;
            } else if (mistakeCount <= mistakeTarget + 3) {
                if (rating > 3) {
                    rating = 3;
                }
            } else if (mistakeCount <= mistakeTarget + 6) {
                if (rating > 2) {
                    rating = 2;
                }
            } else if (mistakeCount <= mistakeTarget + 9) {
                if (rating > 1) {
                    rating = 1;
                }
            } else {
                rating = 0;
            }
            GameScreen.ratingAnimation = new SpriteAnimation(spriteSheets[1], 0, 0);
            // Ratings 0..5 pick animations 53 down to 48. It is set before the record merge below,
            // so it shows this run's rating, not the stored best.
            GameScreen.ratingAnimation.setAnimation(53 - rating, 1);
            SpriteAnimation animation = GameScreen.ratingAnimation;
            animation.offsetX = 0;
            animation.offsetY = 0;
            // keep the best stored score and rating of this level
            short storedScore = readShortAt(recordData, modeIndex * 27 + levelIndex * 3);
            // The record offset is mode * 27 + level * 3; mode 1, level 4 gives 39, with the
            // rating byte at 41.
            byte storedRating = recordData[modeIndex * 27 + levelIndex * 3 + 2];
            // A higher stored score replaces both score and rating. On a tie, the higher rating is
            // kept, and the merged pair is written back and saved.
            if (storedScore > score) {
                rating = storedRating;
                score = storedScore;
            } else if (storedScore == score && storedRating > rating) {
                rating = storedRating;
            }
            writeShort(recordData, modeIndex * 27 + levelIndex * 3, (short) score);
            writeByte(recordData, modeIndex * 27 + levelIndex * 3 + 2, (byte) rating);
            saveRecords();
            resourceData = null;
            loadResource("/8");
            // Sprites 53 and 23 are created only when absent, so a repeated phase 0 reuses them.
            if (sprites[53] == null) {
                sprites[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
            }
            if (sprites[23] == null) {
                sprites[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
            }
            buildMenuLayout();
        }
        if (phase == 3) {
            GameScreen.ratingAnimation = null;
        }
        if (phase == 1) {
            // A leave request is consumed here. Return mode 0 always goes to the menu; otherwise
            // exitAction decides, and forceExit also sends the player to the menu. If none of
            // these match, the normal update runs.
            if (leaveRequested) {
                leaveRequested = false;
                if (returnMode == 0) {
                    returnToMenu();
                    return;
                }
                if (exitAction == 1) {
                    changeState(24);
                    return;
                }
                if (exitAction == 0 || forceExit) {
                    returnToMenu();
                    forceExit = false;
                    return;
                }
            }
            int key = pollKey();
            // Confirm keys 11, 18 and 5 are ignored until stateTimer reaches 700.
            if (stateTimer >= 700 && (key == 11 || key == 18 || key == 5)) {
                playSound(24);
                // In state 35, mode 1 shows text 96 and sets messageShown, which phase 4 turns
                // into exitAction 1. Other states go to the menu, or prompt with text 136 when
                // canContinue allows it.
                if (currentState == 35) {
                    if (modeIndex == 1) {
                        showMessage(getText(96));
                        messageShown = true;
                    } else {
                        returnToMenu();
                    }
                } else if (!canContinue()) {
                    returnToMenu();
                } else {
                    showPrompt(136, 1, false);
                }
            }
            cursors[0].update(animTick2);
            cursors[1].update(animTick2);
            // When the timers finish in result mode 3, the pending result is applied with
            // resultKey and resultIndex.
            boolean finished = advanceTimers(animTick2);
            refreshScreen(true);
            if (finished) {
                needsRedraw = true;
                if (resultMode == 3) {
                    applyResult(resultKey, resultIndex, resultData);
                }
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            int width = Frame.screenWidth;
            int height = Frame.screenHeight;
            drawBackground(screenGraphics, 0, 0, width, height);
            drawPanel(2, 12, 0, 0);
            drawPanel(6, 12, 2, 0);
            drawSoftKeys(13, 12, 8);
            // The rating only appears at exactly 700, so a timer that skips past that value never
            // shows it.
            if (stateTimer == 700) {
                GameScreen.ratingAnimation.update(animTick2);
                GameScreen.ratingAnimation.paint();
            }
        }
        if (phase == 4) {
            screenActive = false;
            // Stores exitAction 1, the value the leave check in phase 1 maps to state 24.
            if (messageShown && returnMode == 1) {
                exitAction = 1;
            }
        }
    }

    /**
     * Freezes list navigation and marks the current entry for the confirm animation in paintGrid
     * and for label skipping in paintList.
     */
    private static void confirmSelection() {
        confirmedIndex = selectedIndex;
    }

    /**
     * Requires cursors to be allocated, which results phase 0 does.
     */
    private static void paintCursors() {
        for (int index = 0; index < cursors.length; index++) {
            cursors[index].paint();
        }
    }

    private static void paintList() {
        // In grid mode, segments are indexed by visible row: frame at row * 2, label at row * 2 +
        // 1, and template row row * 2 + 1. Flags are still read by list entry.
        if (gridMode) {
            int[] flags = GameScreen.slotFlags;
            int layout = GameScreen.layoutIndex;
            int selection = GameScreen.selectedIndex;
            int count = GameScreen.listSize;
            for (int row = 0; row < (count < GameScreen.visibleRows ? count : GameScreen.visibleRows); row++) {
                int entry = (GameScreen.scrollOffset + row) % count;
                int frameSlot = row << 1;
                int labelSlot = (row << 1) + 1;
                if (segmentData[frameSlot] != null) {
                    int templateRow = (row << 1) + 1;
                    short labelFrame;
                    short frameOverride;
                    short labelAnimation;
                    // Template columns by state: selected uses frame override 10, label frame 15
                    // and label animation 13; locked uses frame override 11 and label frame 16;
                    // normal uses only label frame 14. A value of -1 means no override.
                    if (selection == entry) {
                        frameOverride = layoutTemplates[layout][templateRow][10];
                        labelFrame = layoutTemplates[layout][templateRow][15];
                        labelAnimation = layoutTemplates[layout][templateRow][13];
                    } else if ((flags[entry] & 0x80000000) == Integer.MIN_VALUE) {
                        frameOverride = layoutTemplates[layout][templateRow][11];
                        labelFrame = layoutTemplates[layout][templateRow][16];
                        labelAnimation = -1;
                    } else {
                        labelFrame = layoutTemplates[layout][templateRow][14];
                        frameOverride = -1;
                        labelAnimation = -1;
                    }
                    // Either of the two new-entry bits replaces the label frame with template
                    // column 17, whatever the selection state.
                    if ((flags[entry] & 0x40000000) == 0x40000000 || (flags[entry] & 0x20000000) == 0x20000000) {
                        labelFrame = layoutTemplates[layout][templateRow][17];
                    }
                    // The segment is copied before overriding, so segmentData keeps its original
                    // frame for the next paint.
                    short[] frame = new short[segmentData[frameSlot].length];
                    for (int index = 0; index < segmentData[frameSlot].length; index++) {
                        frame[index] = segmentData[frameSlot][index];
                    }
                    if (frameOverride > -1) {
                        frame[8] = frameOverride;
                    }
                    drawSegment(frame, 0, 0);
                    if (confirmedIndex != entry) {
                        short[] label = new short[segmentData[labelSlot].length];
                        for (int index = 0; index < segmentData[labelSlot].length; index++) {
                            label[index] = segmentData[labelSlot][index];
                        }
                        if (labelFrame > -1) {
                            label[8] = labelFrame;
                        }
                        if (labelAnimation > -1) {
                            label[7] = labelAnimation;
                        }
                        // The low 28 bits of the flags give the item id passed to drawSlot.
                        drawSlot(flags[entry] & 0xfffffff, layout, label, 0, 0);
                    }
                    if ((flags[entry] & 0x40000000) == 0x40000000) {
                        // The text is placed at the frame position plus offsets 15 and 16 of the
                        // frame, nudged 3 left and 4 down, and drawString's result is kept in
                        // labelDrawn.
                        labelDrawn = TextLayout.drawString(screenGraphics, fonts[1], frame[2] + frame[15] - 3, frame[3] + frame[16] + 4, 24);
                    }
                }
            }
        } else {
            int[] flags = GameScreen.slotFlags;
            int layout = GameScreen.layoutIndex;
            int templateRow = GameScreen.layoutRow;
            int selection = GameScreen.selectedIndex;
            int count = GameScreen.listSize;
            int offset = GameScreen.scrollOffset;
            int rows = GameScreen.visibleRows;
            short rowHeight = layoutTemplates[layout][templateRow][9];
            short rowGap = layoutTemplates[layout][templateRow][10];
            for (int row = 0; row < (count < rows ? count : rows); row++) {
                int entry = (offset + row) % count;
                // Moves every row up by offset pitches. With height 30, gap 4 and offset 2, the
                // shift is -68.
                int shiftY = -((rowHeight + rowGap) * offset);
                int frameSlot;
                int labelSlot;
                // Labels use blocks 3 to 5 of listSize slots. With 8 entries, entry 3 has label 35
                // when selected, 43 when locked and 27 otherwise.
                if (selection == entry) {
                    frameSlot = entry + count;
                    labelSlot = (count << 2) + entry;
                } else if ((flags[entry] & 0x80000000) == Integer.MIN_VALUE) {
                    frameSlot = (count << 1) + entry;
                    labelSlot = count * 5 + entry;
                } else {
                    frameSlot = entry;
                    labelSlot = count * 3 + entry;
                }
                drawSegment(segmentData[frameSlot], 0, shiftY);
                if (confirmedIndex != entry) {
                    drawSlot(flags[entry] & 0xfffffff, layout, segmentData[labelSlot], 0, shiftY);
                }
            }
        }
    }

    /**
     * Column 1 of layout row 13 is the size for both axes, unless it is 100. In that case, columns
     * 3 and 4 supply the width and height, so 100 itself can never be returned from column 1.
     */
    static final int getLayoutWidth() {
        int value = layoutParams[13][1];
        return value == 100 ? layoutParams[13][3] : value;
    }

    static final int getLayoutHeight() {
        int value = layoutParams[13][1];
        return value == 100 ? layoutParams[13][4] : value;
    }

    /**
     * unlockFlags must hold at least 47 entries; only bit 0 of each is counted.
     */
    private static int countUnlocked() {
        int count = 0;
        for (int index = 0; index < 47; index++) {
            if ((unlockFlags[index] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws each visible row centered in its itemRects rectangle plus itemOffsets. Selected and
     * normal rows use different frame slots but the same label slot, listSize * 4 + entry. Locked
     * entries get no separate frame here.
     */
    private static void paintGrid() {
        int[] flags = GameScreen.slotFlags;
        int layout = GameScreen.layoutIndex;
        int selection = GameScreen.selectedIndex;
        int count = GameScreen.listSize;
        int offset = GameScreen.scrollOffset;
        int rows = GameScreen.visibleRows;
        if (itemRects != null) {
            // All visibleRows rows are drawn without a limit to listSize, and rows with no
            // rectangle are skipped.
            for (int row = 0; row < rows; row++) {
                int entry = (offset + row) % count;
                int frameSlot;
                int labelSlot;
                int selected;
                if (selection == entry) {
                    frameSlot = entry + count;
                    labelSlot = (count << 2) + entry;
                    selected = 1;
                } else {
                    frameSlot = entry;
                    labelSlot = (count << 2) + entry;
                    selected = 0;
                }
                if (row < itemRects.length && itemRects[row] != null) {
                    int halfWidth = itemRects[row][2] / 2;
                    int halfHeight = itemRects[row][3] / 2;
                    // Shifts the label segment so its own stored position maps to the rectangle's
                    // center.
                    int labelX = itemRects[row][0] - segmentData[frameSlot][2] + halfWidth;
                    int labelY = itemRects[row][1] - segmentData[frameSlot][3] + halfHeight;
                    short[] frame = segmentData[frameSlot];
                    int[] rect = itemRects[row];
                    int offsetX = itemOffsets[row][0];
                    int offsetY = itemOffsets[row][1];
                    short sheetIndex = frame[5];
                    short frameIndex = frame[6];
                    short animationIndex = frame[8];
                    short paletteIndex = frame[9];
                    int left = rect[0];
                    int centerX = rect[2] / 2 + left;
                    int centerY = rect[1] + rect[3] / 2;
                    Sprite sheet = spriteSheets[sheetIndex];
                    if (sheet != null) {
                        // The sheet palette is switched only for this frame and restored
                        // afterward, since the sheet is shared.
                        int previousPalette = sheet.getPalette();
                        if (paletteIndex >= 0) {
                            sheet.setPalette(paletteIndex);
                        }
                        int lastFrame = -1;
                        if (animationIndex > -1) {
                            lastFrame = sheet.getFrameCount(animationIndex) - 1;
                        }
                        // The confirmed entry plays its animation up to highlightFrame and then
                        // holds the last frame; other rows show the static frame at index 6.
                        if (confirmedIndex > -1 && selected != 0 && animationIndex > -1) {
                            Graphics graphics = GameScreen.screenGraphics;
                            if (highlightFrame <= lastFrame) {
                                lastFrame = highlightFrame;
                            }
                            sheet.paintAnimationFrame(graphics, animationIndex, lastFrame, offsetX + centerX, offsetY + centerY, 0, 0, 0);
                        } else if (frameIndex > -1) {
                            sheet.paintFrame(GameScreen.screenGraphics, frameIndex, centerX + offsetX, centerY + offsetY, 0, 0, 0);
                        }
                        sheet.setPalette(previousPalette);
                    }
                    int labelPosX = labelX + itemOffsets[row][0];
                    int labelPosY = labelY + itemOffsets[row][1];
                    short savedFrame = -1;
                    // For new entries the label frame is temporarily set to 4 in segmentData and
                    // restored after drawSlot.
                    if ((flags[entry] & 0x40000000) == 0x40000000 || (flags[entry] & 0x20000000) == 0x20000000) {
                        savedFrame = segmentData[labelSlot][8];
                        segmentData[labelSlot][8] = 4;
                    }
                    drawSlot(flags[entry] & 0xfffffff, layout, segmentData[labelSlot], labelPosX, labelPosY);
                    if (savedFrame != -1) {
                        segmentData[labelSlot][8] = savedFrame;
                    }
                    // blinking marker for new entries
                    if ((flags[entry] & 0x40000000) == 0x40000000 && (System.currentTimeMillis() & 0x200L) != 0L && !blinkDisabled) {
                        drawText(GameScreen.screenGraphics, fonts[1], labelPosX + segmentData[labelSlot][2], labelPosY + segmentData[labelSlot][3] + 3, 24, true);
                    }
                }
            }
            // Advances the confirm animation by one frame per paint.
            if (confirmedIndex > -1) {
                highlightFrame++;
            }
        }
    }

    /**
     * Stops sound channels 0, 1 and 2.
     */
    private static void stopAllChannels() {
        stopChannel(0);
        stopChannel(1);
        stopChannel(2);
    }
}
