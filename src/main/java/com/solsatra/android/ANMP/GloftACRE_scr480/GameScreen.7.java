/*
 * Runs a level-results and selection-list screen. runPhase dispatches on a step code: step 0
 * scores the finished level, merges the result with the stored best and saves it; step 1 handles
 * input and animation; step 2 draws; steps 3 and 4 clear state. drawCells moves the list cursor
 * and refreshes cell animations. drawTiles and drawGridItems paint the cells from itemLayouts
 * slots. All of them share static state: selectedIndex, clipHeight (first visible row),
 * activeCount, visibleCount, cellFlags and bonusTimer.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int itemCursor;
    public static int selectedIndex;
    public static int clipHeight;
    public static int state;
    public static int activeId;
    public static int activeSubId;
    public static boolean pauseChoice;
    public static int[] activeList;
    public static int levelIndex2;
    public static boolean needsRedraw;
    static int frameDelta;
    /**
     * Only bit 0 of each of the first 47 entries is read here, by countFlagged.
     */
    private static byte[] flagBits;
    private static boolean isFile;
    private static boolean initNpcSlots;
    public static byte[] codeLookup;
    private static int activeCount;
    private static int visibleCount;
    private static int gameState;
    private static int msgDuration;
    private static int phase;
    private static int pauseDelay;
    private static byte[] button2Buffer;
    private static byte[] button1Buffer;
    private static ImageAsset[] imageSet;
    private static boolean effectsMuted;
    private static Audio[] menuItems;
    private static int starCount;
    private static Audio overlaySprite;
    private static int listState;
    private static boolean deferredState;
    public static Sprite[] sprites;
    private static int currentTab;
    private static int layerB;
    private static boolean hasBonus;
    public static DrawContext graphics = null;
    /**
     * Number of entries zeroed in each button buffer by clearBuffers.
     */
    private static int keyCount = 24;
    static int[][] colorTable;
    /**
     * One word per list entry. Bit 31 makes the cursor skip the entry and picks its dimmed slots.
     * Bits 30 and 29 change its label frame, and bit 30 also draws imageSet[0] beside it. Only the
     * low 28 bits are passed to drawLabel.
     */
    private static int[] cellFlags;
    public static int activeChannel;
    /**
     * Score records are 27 bytes per channel and 3 bytes per level (a short score, then a star
     * byte), so each channel holds nine records.
     */
    private static byte[] scoreBytes;
    public static int animFrame;
    public static int bonusA;
    public static int livesLeft;
    public static int bonusC;
    public static int bonusD;
    static short[][][] frameData;
    static Sprite[] spriteSheets;
    /**
     * Per-slot layout arrays: index 2 and 3 hold a position, 5 a sprite sheet, 6 a frame, 7 and 8
     * animation values, and 9 a palette.
     */
    private static short[][] itemLayouts;
    static int[][] cellHits;
    private static int animTick;
    private static Audio[] itemAnims;
    /**
     * Holds a saved cursor index, or -1 when none is saved. While it is -1, drawCells accepts
     * up/down keys; otherwise the saved cell's label is hidden and its animation plays.
     */
    private static int bonusTimer;
    static int animOffset;
    private static int tileSet;
    private static boolean gridLayout;
    private static int[][] cellOffsets;
    static int viewWidth;
    static int viewDepth;
    /**
     * Five entries per level: thresholds for bonusA, bonusD, bonusC, time in seconds, and
     * livesLeft.
     */
    private static int[] levelTable;

    /**
     * Each step value matches exactly one of the separate if blocks, so a call runs a single
     * phase: 0 set up, 1 update, 2 draw, 3 release the overlay, 4 settle deferred state.
     */
    private static void runPhase(int step) {
        int delta;
        if(step == 0) {
            setCursor(-1, 4, false);
            setChoice(7, false);
            GameScreen.activeList = null;
            GameScreen.currentTab = 1;
            GameScreen.layerB = 0;
            GameScreen.needsRedraw = true;
            GameScreen.bonusTimer = -1;
            GameScreen.menuItems = new Audio[2];
            GameScreen.menuItems[0] = new Audio(GameScreen.spriteSheets[1], 0, 0);
            GameScreen.menuItems[0].setAnimation(32, -1);
            GameScreen.menuItems[1] = new Audio(GameScreen.spriteSheets[1], 0, 0);
            GameScreen.menuItems[1].setAnimation(36, -1);
            initSprites();
            resetCounters();
            // Lives adjust the base score by 500 each, relative to 6. For example, livesLeft 2
            // gives +2000, and livesLeft 12 gives -3000, which is clamped to -2500.
            delta = (6 - livesLeft) * 500;
            delta = delta < -2500 ? -2500 : delta;
            // animFrame is treated as milliseconds; the whole seconds are capped at 1000 before
            // they are subtracted.
            int _animFrame = animFrame/1000;
            _animFrame = _animFrame > 1000 ? 1000 : _animFrame;
            // Example: livesLeft 4, bonusA 3, bonusD 2, bonusC 10 and animFrame 45000 give 1000 +
            // 300 + 200 + 150 - 45 = 1605. The result is then kept within 1000..9999.
            int income = delta + ((bonusA*100) + (bonusD*100) + (bonusC*15) - _animFrame);
            if(income < 1000) {
                income = 1000;
            } else if(income > 9999) {
                income = 9999;
            }
            starCount = 0;
            // The row for levelIndex2 starts at levelIndex2*5; level 2 reads entries 10 to 14.
            int star_bonusA = levelTable[(levelIndex2*5)];
            int star_bonusD = levelTable[(levelIndex2*5)+1];
            int star_bonusC = levelTable[(levelIndex2*5)+2];
            int star_animFrame = levelTable[(levelIndex2*5)+3];
            int star_livesLeft = levelTable[(levelIndex2*5)+4];
            // bonusA and bonusC must exceed their thresholds, bonusD must match exactly, and
            // elapsed seconds must be below the limit. Each test adds one star.
            if (bonusA > star_bonusA) { ++starCount; }
            if (bonusD == star_bonusD) { ++starCount; }
            if (bonusC > star_bonusC) { ++starCount; }
            if ((animFrame/1000) < star_animFrame) { ++starCount; }
            // An exact lives match adds a star. Otherwise the lives gap caps the total: within 3
            // of the threshold at most 3 stars, within 6 at most 2, within 9 at most 1, and beyond
            // that 0. For example, threshold 1 and livesLeft 5 caps the total at 2. Fewer lives
            // than the threshold also falls into the first cap.
            if (livesLeft == star_livesLeft) { ++starCount; }
            else if (livesLeft <= (star_livesLeft+3)) {
                if (starCount > 3) { starCount = 3; }
            }
            else if (livesLeft <= (star_livesLeft+6)) {
                if (starCount > 2) { starCount = 2; }
            }
            else if (livesLeft <= (star_livesLeft+9)) {
                if (starCount > 1) { starCount = 1; }
            }
            else {
                starCount = 0;
            }

            // Animation 53 - starCount picks the rating graphic: 5 stars gives 48 and 0 stars
            // gives 53. Frame and timer are reset so it starts from the beginning. It is built
            // before the merge below, so it shows this run's stars.
            overlaySprite = new Audio(GameScreen.spriteSheets[1], 0, 0);
            overlaySprite.setAnimation(53 - starCount, 1);
            overlaySprite.frameIndex = 0;
            overlaySprite.frameTimer = 0;
            // Example: activeChannel 1 and levelIndex2 2 give offset 33. The score is at 33..34
            // and the stars at 35.
            short prev_div = readShort(scoreBytes, (GameScreen.activeChannel * 27) + (levelIndex2 * 3));
            byte prev_stars = scoreBytes[(GameScreen.activeChannel * 27) + (levelIndex2 * 3) + 2];
            // A higher stored score replaces both the new score and the new stars. An equal score
            // keeps the larger star count. A lower stored score is overwritten by this run.
            if(prev_div > income) {
                income = prev_div;
                starCount = prev_stars;
            } 
            else if(prev_div == income) {
                if(prev_stars > starCount) {
                    starCount = prev_stars;
                }
            }
            writeShort(scoreBytes, (GameScreen.activeChannel * 27) + (levelIndex2 * 3), (short)income);
            writeByte(scoreBytes, (GameScreen.activeChannel * 27) + (levelIndex2 * 3) + 2, (byte)starCount);
            // Both fields are written before saving, so the saved record always pairs a score with
            // its star count.
            saveScore();
            GameScreen.codeLookup = null;
            showMessage("/8");
            // Sprites 54 and 24 are created only when absent, so repeated setups reuse them.
            if(GameScreen.sprites[54] == null) {
                GameScreen.sprites[54] = createWidgetEx(54, 1, 0, 0, true, false, false, false, true);
            }
            if(GameScreen.sprites[24] == null) {
                GameScreen.sprites[24] = createWidgetEx(24, 1, 0, 0, true, false, false, false, true);
            }
            resetLevel();
        }
        if(step == 3) {
            overlaySprite = null;
        }
        if(step == 1) {
            // isFile is cleared as soon as it is seen, so this branch runs once. Each matching
            // case returns before input handling for that frame; if none matches, the normal
            // update continues.
            if(GameScreen.isFile) {
                GameScreen.isFile = false;
                if(GameScreen.msgDuration == 0) {
                    resetState();
                    return;
                }
                if(GameScreen.state == 1) {
                    changeState(24);
                    return;
                }
                if(GameScreen.state == 0 || GameScreen.initNpcSlots) {
                    resetState();
                    GameScreen.initNpcSlots = false;
                    return;
                }
            }
            int anyKey = findPressedKey();
            // Confirm keys (codes 11, 18 or 5) count only after pauseDelay has reached 700.
            // resetCounters sets pauseDelay back to 0 during setup.
            if ((GameScreen.pauseDelay >= 700) && (anyKey == 11 || anyKey == 18 || anyKey == 5)) {
                handleKey(24);
                // For activeId 35 on channel 1, a level name is set and pauseChoice is raised.
                // Step 4 turns pauseChoice into state 1 when msgDuration is 1.
                if(GameScreen.activeId == 35) {
                    if (GameScreen.activeChannel == 1) {
                        setLevelName(getString(96));
                        GameScreen.pauseChoice = true;
                    } else {
                        resetState();
                    }
                } else if(!hasAnyRecord()) {
                    resetState();
                } else {
                    startLevel(136, 1, false);
                }
            }

            menuItems[0].update(GameScreen.frameDelta);
            menuItems[1].update(GameScreen.frameDelta);
            // delta is reused as a flag: it is 1 when advanceSlide reports progress. That flag
            // triggers an item refresh while phase is 3.
            delta = GameScreen.advanceSlide(GameScreen.frameDelta) ? 1 : 0;
            GameScreen.applyFrame(true);
            if(delta != 0) {
                GameScreen.needsRedraw = true;
                if(GameScreen.phase == 3) {
                    setItems(gameState, itemCursor, activeList);
                }
            }
            GameScreen.needsRedraw = true;
        }
        if(step == 2) {
            drawPanel(1 << 1, 4*3, 0, 0);
            drawPanel(3 << 1, 4*3, 2, 0);
            drawHudLines(13, 12, 8);
            // The star overlay animates and paints only at the same pauseDelay value of 700 that
            // unlocks input.
            if(GameScreen.pauseDelay == 700) {
                GameScreen.overlaySprite.update(GameScreen.frameDelta);
                GameScreen.overlaySprite.paint();
            }
        }
        if(step == 4) {
            // Step 4 runs after step 1 may have set pauseChoice, which is where that choice
            // becomes a state change.
            GameScreen.deferredState = false;
            if(GameScreen.pauseChoice && GameScreen.msgDuration == 1) {
                GameScreen.state = 1;
            }
        }
    }

    /**
     * Zeroing pauseDelay relocks the confirm keys in step 1. Zeroing phase stops the phase-3 item
     * refresh.
     */
    private static void resetCounters() {
        pauseDelay = 0;
        phase = 0;
    }

    /**
     * The previous cursor index is kept in a local variable before the keys move the cursor.
     * Comparing old and new later limits layout rebuilds to the two cells that changed.
     */
    private static void drawCells() {
        int i = 0;
        int selectedIndex = GameScreen.selectedIndex;
        if(GameScreen.bonusTimer < 0) {
            int anyKey = findPressedKey();
            // Keys 1 or 8 move the cursor up, and entries with bit 31 set are stepped over. Moving
            // above the window scrolls clipHeight. Wrapping past 0 jumps to the last entry and
            // scrolls to the end: activeCount 10 and visibleCount 4 give selectedIndex 9 and
            // clipHeight 6. The loop needs at least one entry with bit 31 clear in order to stop.
            if (anyKey == 1 || anyKey == 8) {
                handleKey(23);
                do {
                    --GameScreen.selectedIndex;
                    if (GameScreen.selectedIndex < GameScreen.clipHeight) {
                        --GameScreen.clipHeight;
                    }
                    if (GameScreen.selectedIndex < 0) {
                        GameScreen.selectedIndex = GameScreen.activeCount - 1;
                        GameScreen.clipHeight = GameScreen.activeCount - GameScreen.visibleCount < 0 ? 0 : GameScreen.activeCount - GameScreen.visibleCount;
                    }
                } while((GameScreen.cellFlags[GameScreen.selectedIndex] & 0x80000000) == 0x80000000);
                GameScreen.needsRedraw = true;
            }
            // Keys 2 or 14 move the cursor down, scrolling when the cursor passes the last visible
            // row. Wrapping at activeCount resets both selectedIndex and clipHeight to 0.
            if (anyKey == 2 || anyKey == 14) {
                handleKey(23);
                do {
                    ++GameScreen.selectedIndex;
                    if (GameScreen.selectedIndex > GameScreen.clipHeight + GameScreen.visibleCount - 1) {
                        ++GameScreen.clipHeight;
                    }
                    if (GameScreen.selectedIndex == GameScreen.activeCount) {
                        GameScreen.selectedIndex = 0;
                        GameScreen.clipHeight = 0;
                    }
                } while((GameScreen.cellFlags[GameScreen.selectedIndex] & 0x80000000) == 0x80000000);
                GameScreen.needsRedraw = true;
            }
        }
        // In grid layout each visible row j owns two fixed slots, 2j and 2j+1. menuItems[0] takes
        // animation 3j+2 for the row that held the old cursor, and menuItems[1] takes 3j+1 for the
        // row that now holds it.
        if (GameScreen.gridLayout) {
            int activeCount = GameScreen.activeCount;
            int newIndex = GameScreen.selectedIndex;
            int shown = activeCount < GameScreen.visibleCount ? activeCount : GameScreen.visibleCount;
            for (int j = 0; j < shown; ++j) {
                if (j == selectedIndex - GameScreen.clipHeight) {
                    GameScreen.menuItems[0].setAnimation(j * 3 + 2, 1);
                    GameScreen.menuItems[0].frameIndex = 0;
                    GameScreen.menuItems[0].frameTimer = 0;
                }
                if (j == newIndex - GameScreen.clipHeight) {
                    GameScreen.menuItems[1].setAnimation(j * 3 + 1, 1);
                    GameScreen.menuItems[1].frameIndex = 0;
                    GameScreen.menuItems[1].frameTimer = 0;
                }
                GameScreen.menuItems[0].update(GameScreen.frameDelta);
                GameScreen.menuItems[1].update(GameScreen.frameDelta);
                int k = j << 1;
                if(GameScreen.itemAnims[k] != null) {
                    // A slot is rebuilt only when the cursor moved this call. In this branch the
                    // row number j is compared with the old and new list indices.
                    if(selectedIndex != newIndex) {
                        if (j == selectedIndex || j == newIndex) {
                            createSpriteSlot(k, GameScreen.itemLayouts[k]);
                        }
                    }
                    GameScreen.itemAnims[k].update(GameScreen.frameDelta);
                }
            }
        } else {
            // Slots are grouped by state: item for normal, count+item for the cursor entry, and
            // 2*count+item for entries with bit 31. For example, with count 6, entry 2 uses slot
            // 2, 8 or 14.
            final int[] flags = GameScreen.cellFlags;
            final int count = GameScreen.activeCount;
            final int visibleCount = GameScreen.visibleCount;
            final int clipHeight = GameScreen.clipHeight;
            final int newIndex = GameScreen.selectedIndex;
            for (int shown = count < visibleCount ? count : visibleCount; i < shown; ++i) {
                // The modulo keeps the window's entries inside the list, even when clipHeight plus
                // the row passes the end.
                final int item = (clipHeight + i) % count;
                int slot;
                if(newIndex == item) {
                    slot = item + count;
                } else if((flags[item] & 0x80000000) == 0x80000000) {
                    slot = (count << 1) + item;
                } else {
                    slot = 0 + item;
                }
                if (GameScreen.itemAnims[slot] != null) {
                    if(selectedIndex != newIndex) {
                        if (item == selectedIndex || item == newIndex) {
                            createSpriteSlot(slot, GameScreen.itemLayouts[slot]);
                        }
                    }
                    GameScreen.itemAnims[slot].update(GameScreen.frameDelta);
                }
            }
        }
    }

    /**
     * Calls updateResource on each flagged index in turn and stops at the first false result. It
     * returns true only when that failure came before the final flagged index. For flagged 3 and
     * 7, a failure at 3 returns true; a failure at 7, or no failure, returns false.
     */
    private static boolean scanForMatch() {
        int flaggedIndex = findNextFlagged(0);
        boolean lastItem = flaggedIndex == -1;
        while (lastItem == false) {
            boolean stop = lastItem || !updateResource(flaggedIndex);
            flaggedIndex = findNextFlagged(flaggedIndex+1);
            lastItem = stop || flaggedIndex == -1;
        }
        return flaggedIndex >= 0;
    }

    private static void saveCursor() {
        // A saved index of 0 or more freezes navigation in drawCells and hides that entry's label.
        // It also starts the animTick count in drawGridItems.
        GameScreen.bonusTimer = GameScreen.selectedIndex;
    }

    private static void updateSprites() {
        for(int i = 0; i < GameScreen.menuItems.length; ++i) {
            GameScreen.menuItems[i].paint();
        }
    }

    /**
     * Grid layout reads frame overrides from frameData row 2j+1 of the animOffset table. The
     * cursor entry uses columns 10, 15 and 13; entries with bit 31 use 11 and 16; other entries
     * use 14. Stored layouts are copied before being changed, so itemLayouts keeps its base
     * values.
     */
    private static void drawTiles() {
        if (GameScreen.gridLayout) {
            final int[] flags = GameScreen.cellFlags;
            final int animOffset = GameScreen.animOffset;
            final int selectedIndex = GameScreen.selectedIndex;
            final int activeCount = GameScreen.activeCount;
            for (int j = 0; j < (activeCount < GameScreen.visibleCount ? activeCount : GameScreen.visibleCount); ++j) {
                int item = (GameScreen.clipHeight + j) % activeCount;
                int iconSlot = j << 1;
                int labelSlot = (j << 1) + 1;
                if (GameScreen.itemLayouts[iconSlot] != null) {
                    int labelAnim;
                    int labelFrame;
                    int iconFrame;
                    if (selectedIndex == item) {
                        final int frameRow = ((j << 1) + 1);
                        iconFrame = frameData[animOffset][frameRow][10];
                        labelFrame = frameData[animOffset][frameRow][15];
                        labelAnim = frameData[animOffset][frameRow][13];
                    } else if((flags[item] & 0x80000000) == 0x80000000) {
                        iconFrame = frameData[animOffset][(j << 1) + 1][11];
                        labelFrame = frameData[animOffset][(j << 1) + 1][16];
                        labelAnim = -1;
                    } else {
                        labelFrame = frameData[animOffset][(j << 1) + 1][14];
                        iconFrame = -1;
                        labelAnim = -1;
                    }
                    // Bit 30 or bit 29 replaces the label frame with column 17, whatever the
                    // cursor state.
                    if((flags[item] & 0x40000000) == 1073741824 || (flags[item] & 0x20000000) == 536870912) {
                        labelFrame = frameData[animOffset][(j << 1) + 1][17];
                    }
                    final short[] iconLayout = new short[GameScreen.itemLayouts[iconSlot].length];
                    for(int k = 0; k < GameScreen.itemLayouts[iconSlot].length; ++k) {
                        iconLayout[k] = GameScreen.itemLayouts[iconSlot][k];
                    }
                    if(iconFrame > -1) {
                        iconLayout[8] = (short)iconFrame;
                    }
                    GameScreen.drawSprite(iconLayout, 0, 0);
                    // In grid layout the saved cursor is compared with the row number j, not with
                    // the list index.
                    if (GameScreen.bonusTimer != j) {
                        final short[] labelLayout = new short[GameScreen.itemLayouts[labelSlot].length];
                        for (int k = 0; k < GameScreen.itemLayouts[labelSlot].length; ++k) {
                            labelLayout[k] = GameScreen.itemLayouts[labelSlot][k];
                        }
                        if (labelFrame > -1) {
                            labelLayout[8] = (short)labelFrame;
                        }
                        if (labelAnim > -1) {
                            labelLayout[7] = (short)labelAnim;
                        }
                        drawLabel(flags[item] & 0xFFFFFFF, animOffset, labelLayout, 0, 0);
                    }
                    // For bit-30 entries, imageSet[0] is drawn relative to the icon's position,
                    // and the draw result is kept in hasBonus.
                    if ((flags[item] & 0x40000000) == 1073741824) {
                        GameScreen.hasBonus = Painter.drawImage(GameScreen.graphics, GameScreen.imageSet[0], iconLayout[2] + iconLayout[15] - 3, iconLayout[3] + iconLayout[16] + 4, 24);
                    }
                }
            }
        } else {
            // List layout uses six slot groups of activeCount each. Icons use 0 (normal), 1
            // (cursor) and 2 (bit 31); labels use 3, 4 and 5. For example, count 4 with the cursor
            // on entry 1 gives icon slot 5 and label slot 17.
            final int[] flags = GameScreen.cellFlags;
            final int animOffset = GameScreen.animOffset;
            final int tileSet = GameScreen.tileSet;
            final int selectedIndex = GameScreen.selectedIndex;
            final int activeCount = GameScreen.activeCount;
            final int clipHeight = GameScreen.clipHeight;
            final int visibleCount = GameScreen.visibleCount;
            final short itemSize = frameData[animOffset][tileSet][9];
            final short itemSpacing = frameData[animOffset][tileSet][10];
            for (int l = 0, shown = activeCount < visibleCount ? activeCount : visibleCount; l < shown; ++l) {
                int item = (clipHeight + l) % activeCount;
                // The whole column is shifted up by one item pitch for each scrolled row. Size 40,
                // spacing 8 and clipHeight 2 give -96.
                final int scrollY = -((itemSize + itemSpacing) * clipHeight);
                int iconSlot;
                int labelSlot;
                if (selectedIndex == item) {
                    iconSlot = item + activeCount;
                    labelSlot = (activeCount << 2) + item;
                } else if((flags[item] & 0x80000000) == 0x80000000) {
                    iconSlot = (activeCount << 1) + item;
                    labelSlot = activeCount * 5 + item;
                } else {
                    iconSlot = 0 + item;
                    labelSlot = activeCount * 3 + item;
                }
                GameScreen.drawSprite(GameScreen.itemLayouts[iconSlot], 0, scrollY);
                if (GameScreen.bonusTimer != item) {
                    drawLabel(flags[item] & 0xFFFFFFF, animOffset, GameScreen.itemLayouts[labelSlot], 0, scrollY);
                }
            }
        }
    }

    public static void clearBuffers() {
        // Both buffers must exist; then the first keyCount bytes of each are zeroed.
        if(GameScreen.button2Buffer != null && GameScreen.button1Buffer != null) {
            for(int i = 0; i < GameScreen.keyCount; ++i) {
                GameScreen.button2Buffer[i] = 0;
                GameScreen.button1Buffer[i] = 0;
            }
        }
    }

    /**
     * A value of 100 at colorTable[13][1] means width and height are stored separately at [3] and
     * [4]. Any other value is used for both, so 48 gives a 48 by 48 slot.
     */
    static final int getSlotWidth() {
        final int n = GameScreen.colorTable[13][1];
        return n == 100 ? GameScreen.colorTable[13][3] : n;
    }

    static final int getSlotHeight() {
        final int n = GameScreen.colorTable[13][1];
        return n == 100 ? GameScreen.colorTable[13][4] : n;
    }

    /**
     * Counts how many of the first 47 flag bytes have bit 0 set.
     */
    private static int countFlagged() {
        int quantity = 0;
        for (int i = 0; i < 47; i++) {
            if((flagBits[i] & (1 << 0)) != 0) {
                quantity++;
            }
        }
        return (quantity);
    }

    /**
     * Draws cells into the hit rectangles from cellHits ([0] x, [1] y, [2] width, [3] height),
     * shifted by cellOffsets per row. When visibleCount is not positive, shown is not positive and
     * nothing is drawn. Rows with no rectangle, or beyond cellHits, are skipped.
     */
    private static void drawGridItems() {
        int i = 0;
        final int[] flags = GameScreen.cellFlags;
        final int animOffset = GameScreen.animOffset;
        final int selectedIndex = GameScreen.selectedIndex;
        final int activeCount = GameScreen.activeCount;
        final int clipHeight = GameScreen.clipHeight;
        int shown;
        if ((shown = GameScreen.visibleCount) > 0) {
            i = clipHeight;
        }
        if(GameScreen.cellHits != null) {
            for (int j = 0; j < shown; ++j) {
                int k = (j + i) % activeCount;
                int iconSlot;
                int labelSlot;
                int selected;
                if (selectedIndex == k) {
                    iconSlot = k + activeCount;
                    // Label slots use the 4*activeCount group here whether or not the entry holds
                    // the cursor.
                    labelSlot = (activeCount << 2) + k;
                    selected = 1;
                } else {
                    iconSlot = k + 0;
                    labelSlot = (activeCount << 2) + k;
                    selected = 0;
                }
                if(j < GameScreen.cellHits.length) {
                    if(GameScreen.cellHits[j] != null) {
                        final int halfWidth = GameScreen.cellHits[j][2] / 2;
                        final int halfHeight = GameScreen.cellHits[j][3] / 2;
                        // The layout's own x/y is subtracted and half the rectangle added, so the
                        // label is positioned relative to the rectangle's centre rather than its
                        // stored coordinates.
                        final int baseX = GameScreen.cellHits[j][0] - GameScreen.itemLayouts[iconSlot][2] + halfWidth;
                        final int baseY = GameScreen.cellHits[j][1] - GameScreen.itemLayouts[iconSlot][3] + halfHeight;
                        final short[] layout = GameScreen.itemLayouts[iconSlot];
                        final int[] hit = GameScreen.cellHits[j];
                        final int offsetX = GameScreen.cellOffsets[j][0];
                        final int offsetY = GameScreen.cellOffsets[j][1];
                        final short sheet = layout[5];
                        final short frame = layout[6];
                        final short anim = layout[8];
                        final short palette = layout[9];
                        final int left = hit[0 + 0];
                        final int centerX = hit[2] / 2 + left;
                        final int centerY = hit[1] + hit[3] / 2;
                        final Sprite sprite;
                        if ((sprite = GameScreen.spriteSheets[sheet]) != null) {
                            final int oldPalette;
                            int lastFrame = -1;
                            // The sheet's palette is saved and restored after painting, so a
                            // per-slot palette does not leak into other draws of the same sheet.
                            oldPalette = sprite.getPalette();
                            if (palette >= 0) {
                                sprite.setPalette(palette);
                            }
                            if (anim > -1) {
                                lastFrame = sprite.getFrameCount(anim) - 1;
                            }
                            // The selected item plays its animation up to the last frame while the cursor is held
                            if(GameScreen.bonusTimer > -1) {
                                if(selected != 0) {
                                    if(anim > -1) {
                                        // animTick is clamped to the last frame, so the animation
                                        // holds its final frame: with 6 frames, tick 9 paints
                                        // frame 5.
                                        sprite.paintAnimFrame(GameScreen.graphics, anim, GameScreen.animTick > lastFrame ? lastFrame : GameScreen.animTick, offsetX + centerX, offsetY + centerY, 0, 0, 0);
                                    }
                                    else {
                                        if(frame > -1) {
                                            sprite.paintFrame(GameScreen.graphics, frame, centerX + offsetX, centerY + offsetY, 0, 0, 0);
                                        }
                                    }
                                }
                                else {
                                    if(frame > -1) {
                                        sprite.paintFrame(GameScreen.graphics, frame, centerX+offsetX, centerY+offsetY, 0, 0, 0);
                                    }
                                }
                            }
                            else {
                                if(frame > -1) {
                                    sprite.paintFrame(GameScreen.graphics, frame, centerX+offsetX, centerY+offsetY, 0, 0, 0);
                                }
                            }
                            sprite.setPalette(oldPalette);
                        }
                        final int drawX = baseX+GameScreen.cellOffsets[j][0];
                        final int drawY = baseY+GameScreen.cellOffsets[j][1];
                        int savedFrame = Integer.MIN_VALUE;
                        // Bits 30 or 29 force label frame 4 for this draw only. Integer.MIN_VALUE
                        // can never be a short value, so it safely marks that nothing was saved.
                        if ((flags[k] & 0x40000000) == 1073741824 || (flags[k] & 0x20000000) == 536870912) {
                            savedFrame = GameScreen.itemLayouts[labelSlot][8];
                            GameScreen.itemLayouts[labelSlot][8] = 4;
                        }
                        drawLabel(flags[k] & 0xFFFFFFF, animOffset, GameScreen.itemLayouts[labelSlot], drawX, drawY);
                        if(savedFrame != Integer.MIN_VALUE) {
                            GameScreen.itemLayouts[labelSlot][8] = (short)savedFrame;
                        }
                        if (!GameScreen.effectsMuted && (flags[k] & 0x40000000) == 1073741824) {
                            // Bit 9 of the clock toggles every 512 ms, so the marker blinks on and
                            // off in equal halves.
                            if ((System.currentTimeMillis() & 512L) != 0x0L) {
                                drawImageAligned(GameScreen.graphics, GameScreen.imageSet[0], drawX + GameScreen.itemLayouts[labelSlot][2] + 8, drawY + GameScreen.itemLayouts[labelSlot][3] + 8, 24, true);
                            }
                        }
                    }
                }
            }
            // animTick advances once per call while a cursor is saved. That is what drives the
            // clamped frame above.
            if(GameScreen.bonusTimer > -1) {
                ++GameScreen.animTick;
            }
        }
    }

    /**
     * Sends notifyAudio for channels 0, 1 and 2 in turn.
     */
    private static void resetLayers() {
        notifyAudio(0);
        notifyAudio(1);
        notifyAudio(2);
    }
}
