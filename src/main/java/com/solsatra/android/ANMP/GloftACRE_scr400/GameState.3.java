/*
 * Keeps the game's shared static state and runs four jobs on it: loading and unloading sprite
 * slots by their flag bits, table-based integer trigonometry, a two-level list menu (categories,
 * then the items of one category) with an opening band animation, and saving sound and profile
 * settings to the "AC3_COMMON" record. handleListMenu is driven by phase: 0 resets the menu state
 * and loads sprites 53 and 23 if needed, 1 reads input and advances animations, 2 paints. Update
 * and paint share categoryIndex, itemIndex, the scroll fields, openProgress, menuAnimState and
 * menuAnimTimer, so phase 1 must run before phase 2 for a frame to show the latest selection.
 * Leaving the menu only records transitionType, targetState and targetArgs; startTransition is
 * called later, once stepTransition reports progress while menuAnimState is 3.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

/**
 * All state is kept in static fields, so every method here reads and writes the same single copy.
 */
public final class GameState extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
    /**
     * Compared against 33 and 25 when the list menu is initialized, to decide whether entry came
     * from a menu and whether cached positions are dropped.
     */
    public static int currentState;
    public static int previousState;
    /**
     * Arguments handed to startTransition; set to defaultTargetArgs when the top-level menu backs
     * out to state 6.
     */
    public static int[] targetArgs;
    /**
     * Written to byte 6 of the common record, capped at 8; values 0 and 1 also choose palette 5 or
     * 7 for sprite slot 31 after it loads.
     */
    public static int volumeLevel;
    /**
     * Destination of the pending transition: 25 when leaving the item list, 6 when leaving the
     * category list; painting also checks it against 6.
     */
    public static int targetState;
    public static int menuValue;
    static int frameTime;
    public static boolean repaintNeeded;
    /**
     * While it is 4, menu input is ignored in the update phase.
     */
    private static int transitionType;
    /**
     * Value 2 means a closing animation timed from 700; value 3 makes the update phase call
     * startTransition once stepTransition returns true.
     */
    private static int menuAnimState;
    private static int menuAnimTimer;
    /**
     * A negative value marks the entry at that index as disabled.
     */
    private static byte[] entryStates;
    /**
     * Per-slot bit mask of palettes, bit i for palette i; a mask of all 16 bits set on unload
     * releases the whole sprite.
     */
    private static short[] spritePalettes;
    /**
     * Per-slot request bits: 1 load, 2 unload, 4 report ready; 8, 0x10, 0x20 and 0x80 are load
     * options.
     */
    private static byte[] spriteFlags;
    public static byte[] pendingData;
    private static Cursor[] extraCursors;
    private static int[] cachedX;
    private static int[] cachedY;
    private static int menuStep;
    private static int menuSubStep;
    /**
     * Fresh 50-int buffer allocated on every menu initialization.
     */
    private static int[] menuBuffer;
    private static BitmapFont arrowFont;
    /**
     * The menu takes its back path when this equals backTarget or the action is 19.
     */
    private static int backCounter;
    /**
     * The menu counts as loaded once this equals loadTotal.
     */
    private static int loadedCount;
    private static int loadTotal;
    private static boolean commonDataReset;
    public static Sprite[] sprites;
    /**
     * Covers angles 0 through ANGLE_90 inclusive; cos mirrors the other three quarters onto it.
     */
    private static int[] cosTable;
    public static Graphics graphics = null;
    static int screenWidth = 400;
    static int screenHeight = 240;
    static final int ANGLE_90 = TRIG_QUARTER;
    static final int ANGLE_180 = TRIG_HALF;
    static final int ANGLE_270 = TRIG_THREE_QUARTER;
    static final int ANGLE_360 = TRIG_FULL;
    /**
     * Set to 47 on confirm or back input and to 46 when the menu finishes opening; handleAction
     * consumes it.
     */
    private static int nextAction;
    private static int[] actionData;
    public static final int[] defaultTargetArgs;
    public static int[] profileLevels;
    public static int profileOption;
    public static int selectedProfile;
    public static boolean profileActive;
    public static int loadStep;
    static short[][][] layouts;
    static Sprite[] uiSprites;
    private static Cursor[] menuCursors;
    /**
     * Item index that is skipped when rows are painted; -1 hides nothing.
     */
    private static int hiddenEntry;
    /**
     * Flat array of {sprite id, cacheImages, cacheMirrored} triples that override a slot's flag
     * bits.
     */
    private static int[] spriteOptions;
    /**
     * When set, backing out of the top-level menu calls resumeGame instead of starting a
     * transition.
     */
    private static boolean returnToGame;
    private static boolean enteredFromMenu;
    static boolean inSubMenu;
    static int categoryIndex;
    static int itemIndex;
    static int categoryScroll;
    static int itemScroll;
    private static boolean menuLeaving;
    /**
     * Height of the opening band, 0 to 100; rises 30 per update while opening and falls 30 while
     * switching.
     */
    private static int openProgress;
    /**
     * Set when the category selection moves or a category is entered; the band then closes to 0
     * before it opens again.
     */
    static boolean switching;
    static boolean itemConfirmed;
    public static boolean menuLoaded;
    public static boolean assetsReady;
    private static boolean openEffectPlayed;
    static int dragX;
    static int dragY;
    static int dragIndex;
    static int dragOffset;
    private static int cachedCount;
    private static int cachedOffset;
    private static int menuTicks;
    private static int backTarget;

    // Returns {index of the highest threshold reached, span to the next threshold, progress within it}
    private static int[] getThresholdProgress(int value) {
        int[] result = new int[3];
        int count = CommandListener.THRESHOLDS.length;
        int index = 0;
        // Every threshold is checked and the last one not above value wins, so with ascending
        // thresholds this is the highest reached; a value below all of them still gives index 0.
        // With thresholds {0, 100, 250} and value 180 the result is {1, 150, 80}.
        for (int i = 0; i < count; i++) {
            if (value >= CommandListener.THRESHOLDS[i]) {
                index = i;
            }
        }
        result[0] = index;
        if (index < count - 1) {
            result[1] = CommandListener.THRESHOLDS[index + 1] - CommandListener.THRESHOLDS[index];
            result[2] = value - CommandListener.THRESHOLDS[index];
        } else {
            // At the last threshold there is no next span, so a fixed 18 of 18 is reported, which
            // reads as full progress.
            result[2] = 18;
            result[1] = 18;
        }
        return result;
    }

    public static boolean isEntryDisabled(int index) {
        return entryStates[index] < 0;
    }

    // Handles the load (bit 1) and unload (bit 2) requests of a sprite slot
    private static boolean updateSpriteSlot(int id) {
        // The load branch returns false once it has loaded, and also when the sprite is already
        // present; only slot 40 reports true here, and it loads nothing.
        if ((spriteFlags[id] & 1) != 0) {
            if (id == 40) {
                return true;
            }
            if (sprites[id] == null) {
                boolean cacheImages = (spriteFlags[id] & 8) != 0;
                boolean cacheMirrored = (spriteFlags[id] & 0x10) != 0;
                boolean lazyLoad = (spriteFlags[id] & 0x20) != 0;
                boolean keepRaw = (spriteFlags[id] & 0x80) != 0;
                // These four slots are loaded as persistent, and slots 8 and 0 get fixed palettes
                // 3 and 7 in place of the requested mask.
                boolean persistent = id == 0 || id == 8 || id == 69 || id == 41;
                if (id == 8) {
                    spritePalettes[id] = 3;
                }
                if (id == 0) {
                    spritePalettes[id] = 7;
                }
                // spriteOptions holds triples of {sprite id, cacheImages, cacheMirrored}
                int option = 0;
                // Linear search over the triples; option ends as -1 when the id is absent, and a
                // match replaces the cache settings taken from flag bits 8 and 0x10.
                while (true) {
                    if (option >= spriteOptions.length / 3) {
                        option = -1;
                        break;
                    }
                    if (spriteOptions[option * 3] == id) {
                        break;
                    }
                    option++;
                }
                if (option > -1) {
                    cacheImages = spriteOptions[option * 3 + 1] == 1;
                    cacheMirrored = spriteOptions[option * 3 + 2] == 1;
                }
                sprites[id] = loadSprite(id, spritePalettes[id], 0, 0, cacheImages, cacheMirrored, lazyLoad, keepRaw, persistent);
                // Clearing bits 0 to 2 ends the load request so the next call does not load the
                // slot again.
                spriteFlags[id] &= ~7;
                // The per-slot adjustments below run only for slots that have an entry in
                // spriteOptions.
                if (option > -1) {
                    switch (id) {
                        case 31:
                            // Volume level 0 applies palette 5 and level 1 applies palette 7 to
                            // the freshly loaded sprite; both paths end by returning false.
                            if (volumeLevel == 0) {
                                setSpritePalette(sprites[31], 5, 0);
                            }
                            if (volumeLevel == 1) {
                                setSpritePalette(sprites[31], 7, 0);
                                return false;
                            }
                            break;
                        case 35:
                            sprites[35].cacheModules(0, 13, 14, false);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        } else {
            if ((spriteFlags[id] & 2) != 0) {
                // A full 0xFFFF mask frees the sprite and clears all its flags. Otherwise only
                // palettes both requested and loaded are released and the sprite stays: a mask of
                // 0b0110 with loaded 0b0011 releases palette 1 alone.
                if ((spritePalettes[id] & 0xffff) == 65535) {
                    sprites[id].release();
                    sprites[id] = null;
                    spriteFlags[id] = 0;
                } else {
                    int loaded = getLoadedPalettes(id);
                    for (int i = 0; i < 16; i++) {
                        if ((spritePalettes[id] & loaded & 1 << i) != 0) {
                            sprites[id].releasePalette(i, -1);
                        }
                    }
                    spriteFlags[id] &= ~2;
                }
                // The palette mask is zeroed in both unload cases, and the unload reports true.
                spritePalettes[id] = 0;
                return true;
            }
            // With no load or unload bit set, bit 4 alone makes the slot report true.
            if ((spriteFlags[id] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    // Table cosine; the table covers one quarter turn and the other quarters are mirrored
    static int cos(int angle) {
        // Cosine is even, so the sign is dropped first; the mask then folds the angle into one
        // turn when ANGLE_360 is a power of two. For angle -(ANGLE_180 + 10), reduced is ANGLE_180
        // + 10, which takes the third branch and returns -cosTable[10].
        int reduced = (angle < 0 ? -angle : angle) & ANGLE_360 - 1;
        int value;
        if (reduced <= ANGLE_90) {
            value = cosTable[reduced];
        } else if (reduced < ANGLE_180) {
            // Second quarter: mirrored about ANGLE_180, with the sign flipped.
            int mirrored = ANGLE_180 - reduced;
            value = -cosTable[mirrored];
        } else if (reduced <= ANGLE_270) {
            // Third quarter: shifted back by ANGLE_180, with the sign flipped.
            int mirrored = reduced - ANGLE_180;
            value = -cosTable[mirrored];
        } else {
            // Fourth quarter: mirrored about ANGLE_360, keeping the sign.
            int mirrored = ANGLE_360 - reduced;
            value = cosTable[mirrored];
        }
        return value;
    }

    // Tangent with 8 fractional bits
    static int tan(int angle) {
        int cosine = cos(angle);
        // Sine is obtained as cos(ANGLE_90 - angle) and shifted left 8 before the division, so
        // that where sine equals cosine the result is 256; a zero cosine returns Integer.MAX_VALUE
        // instead of dividing.
        return cosine == 0 ? Integer.MAX_VALUE : (cos(ANGLE_90 - angle) << 8) / cosine;
    }

    // Phase 0 initializes the menu, 3 restarts its opening, 1 updates it and 2 paints it
    private static void handleListMenu(int phase) {
        if (phase == 0) {
            itemConfirmed = false;
            setSoftKeys(2, 1, true);
            // Entering in state 33 marks the menu as opened from another menu, which later changes
            // where backing out from the category list goes.
            if (currentState == 33 && !enteredFromMenu) {
                enteredFromMenu = true;
            }
            menuStep = 1;
            menuSubStep = 0;
            hiddenEntry = -1;
            resetKeys();
            resetTouches();
            // State 25 drops the cached positions and cursors, so they are rebuilt from scratch.
            if (currentState == 25) {
                cachedX = null;
                cachedY = null;
                extraCursors = null;
                cachedCount = 0;
                cachedOffset = 0;
            }
            dragX = 0;
            dragY = 0;
            dragIndex = -1;
            dragOffset = 0;
            menuBuffer = new int[50];
            openEffectPlayed = false;
            // Sprites 53 and 23 are loaded from pack "/8" only while one is missing and the menu
            // is not both loaded and ready; finishLoading closes the pack work.
            if ((sprites[53] == null || sprites[23] == null) && (!menuLoaded || !assetsReady)) {
                openPack("/8");
                if (sprites[53] == null) {
                    sprites[53] = loadSprite(53, 1, 0, 0, true, false, false, false, true);
                }
                if (sprites[23] == null) {
                    sprites[23] = loadSprite(23, 1, 0, 0, true, false, false, false, true);
                }
                finishLoading();
            }
        }
        // Restarting the opening puts the band back at height 0 and lets the open effect play
        // again.
        if (phase == 3) {
            openProgress = 0;
            openEffectPlayed = false;
        }
        if (phase == 1) {
            int action = getPressedAction();
            if (transitionType == 4) {
                action = -1;
            }
            // Input is handled only once the band is fully open; until loadedCount reaches
            // loadTotal, only keys 11, 18 and 5 act, and they set action 47 and run it at once.
            if (openProgress >= 100) {
                if (!menuLoaded) {
                    setSoftKeys(-1, 1, true);
                    if (wasPressed(11) || wasPressed(18) || wasPressed(5)) {
                        playSound(24);
                        nextAction = 47;
                        handleAction();
                    }
                    if (loadedCount == loadTotal) {
                        menuLoaded = true;
                        itemConfirmed = false;
                        setSoftKeys(2, 1, true);
                        onMenuLoaded();
                    }
                } else {
                    boolean sub = GameState.inSubMenu;
                    int key = getNavigationKey();
                    int visible;
                    short[] entries;
                    int count;
                    int scroll;
                    int selected;
                    // The item list shows 5 rows of the current category and the category list
                    // shows 3; the two levels also use different key codes for up and down.
                    if (sub) {
                        selected = GameState.itemIndex;
                        scroll = GameState.itemScroll;
                        visible = 5;
                        count = CommandListener.CATEGORY_ITEMS[categoryIndex].length;
                        entries = CommandListener.CATEGORY_ITEMS[categoryIndex];
                    } else {
                        selected = categoryIndex;
                        scroll = categoryScroll;
                        visible = 3;
                        count = CommandListener.CATEGORIES.length;
                        entries = CommandListener.CATEGORIES;
                    }
                    if (sub && (key == 1 || key == 8) || !sub && (key == 3 || key == 10)) {
                        playSound(23);
                        if (!sub) {
                            switching = true;
                        }
                        // Entries with the top bit set are skipped
                        do {
                            if (--selected < scroll) {
                                scroll--;
                            }
                            if (selected < 0) {
                                selected = 0;
                                scroll = 0;
                            }
                        } while ((entries[selected] & 0x80000000) == Integer.MIN_VALUE);
                        repaintNeeded = true;
                    }
                    if (sub && (key == 2 || key == 14) || !sub && (key == 4 || key == 12)) {
                        playSound(23);
                        if (!sub) {
                            switching = true;
                        }
                        // Stepping down: the scroll moves when the selection passes the last
                        // visible row. Running off the end clamps it; with 8 items and 5 visible,
                        // the selection becomes 7 and the scroll 3.
                        do {
                            selected++;
                            if (selected > scroll + visible - 1) {
                                scroll++;
                            }
                            if (selected == count) {
                                selected = count - 1;
                                scroll = count - visible < 0 ? 0 : count - visible;
                            }
                        } while ((entries[selected] & 0x80000000) == Integer.MIN_VALUE);
                        repaintNeeded = true;
                    }
                    // The shared index and scroll are written back only after both directions have
                    // run, so the paint phase sees the final values.
                    if (sub) {
                        GameState.itemIndex = selected;
                        GameState.itemScroll = scroll;
                    } else {
                        categoryIndex = selected;
                        categoryScroll = scroll;
                    }
                    if (switching && !sub) {
                        // The category cursor plays animation categoryIndex + 5, one animation per
                        // category.
                        menuCursors[2].setAnimation(categoryIndex + 5, -1);
                    }
                    // Action 19, or backCounter reaching backTarget, takes the back path;
                    // otherwise actions 18, 5 and 11 confirm.
                    if (action != 19 && backCounter != backTarget) {
                        if (action == 18 || action == 5 || action == 11) {
                            playSound(24);
                            nextAction = 47;
                            // Confirming inside a category starts a closing animation toward state
                            // 25 with transition type 4.
                            if (GameState.inSubMenu) {
                                transitionType = 4;
                                targetState = 25;
                                menuLeaving = true;
                                if (transitionType == 2) {
                                    GameState.menuAnimState = 3;
                                } else {
                                    GameState.menuAnimState = 2;
                                    GameState.menuAnimTimer = 700;
                                }
                            } else {
                                GameState.menuAnimTimer = 0;
                                GameState.menuAnimState = 0;
                                GameState.inSubMenu = true;
                                itemConfirmed = false;
                                // Entering a category selects the first visible row, since the
                                // index is set to the saved item scroll.
                                GameState.itemIndex = GameState.itemScroll;
                                menuLeaving = false;
                                menuCursors[0].setAnimation(1, -1);
                                switching = true;
                            }
                        }
                    } else {
                        playSound(45);
                        backCounter = 0;
                        // Back from the item list returns to the category list and restarts the
                        // opening band at 0.
                        if (GameState.inSubMenu) {
                            GameState.inSubMenu = false;
                            itemConfirmed = false;
                            backCounter = 0;
                            GameState.itemIndex = -1;
                            GameState.menuAnimTimer = 700;
                            GameState.menuAnimState = 2;
                            menuLeaving = false;
                            openProgress = 0;
                            menuCursors[0].setAnimation(0, -1);
                        } else {
                            // Back from the category list either resumes the game or heads for
                            // state 6: with transition 1 and the default arguments when opened
                            // from another menu, otherwise with transition 4.
                            if (enteredFromMenu) {
                                enteredFromMenu = false;
                                if (returnToGame) {
                                    resumeGame();
                                } else {
                                    transitionType = 1;
                                    targetArgs = defaultTargetArgs;
                                    targetState = 6;
                                    pendingData = null;
                                }
                            } else if (returnToGame) {
                                resumeGame();
                            } else {
                                transitionType = 4;
                                targetState = 6;
                            }
                            if (transitionType == 2) {
                                GameState.menuAnimState = 3;
                            } else {
                                GameState.menuAnimState = 2;
                                GameState.menuAnimTimer = 700;
                            }
                            menuLeaving = true;
                        }
                    }
                }
            }
            // While switching, the band closes 30 per frame and switching ends at 0. Otherwise it
            // opens 0, 30, 60, 90, then 120, which clamps to 100. Since 100 still passes the test,
            // later frames add 30 and clamp again, setting nextAction to 46 each time, while the
            // flag keeps the effect to a single play.
            if (switching) {
                if ((openProgress -= 30) < 0) {
                    openProgress = 0;
                    switching = false;
                }
            } else if (openProgress <= 100 && GameState.menuAnimState != 2 && (openProgress += 30) > 100) {
                nextAction = 46;
                openProgress = 100;
                if (!openEffectPlayed) {
                    playEffect(0, 10297, 10297);
                    openEffectPlayed = true;
                }
            }
            if (!GameState.inSubMenu) {
                menuCursors[2].update(frameTime);
            } else {
                menuCursors[1].update(frameTime);
            }
            // Once the item list's timer has reached 700 while cursor 0 is still in animation 1,
            // it moves on to animation 2.
            if (GameState.inSubMenu && GameState.menuAnimTimer == 700 && menuCursors[0].currentAnimation == 1) {
                menuCursors[0].setAnimation(2, -1);
            }
            menuCursors[0].update(frameTime);
            handleTouch(true);
            // The transition starts only when stepTransition reports progress and the closing
            // animation has reached state 3.
            if (stepTransition(frameTime)) {
                repaintNeeded = true;
                if (GameState.menuAnimState == 3) {
                    startTransition(transitionType, targetState, targetArgs);
                }
            }
            repaintNeeded = true;
        }
        if (phase == 2) {
            // When the menu is not leaving, the animation state is forced to settled values while
            // painting and restored afterwards, so the layouts paint fully in place.
            int savedAnimState = GameState.menuAnimState;
            int savedAnimTimer = GameState.menuAnimTimer;
            if (!menuLeaving) {
                GameState.menuAnimState = 3;
                GameState.menuAnimTimer = 700;
            }
            paintLayout(1, 8, 0, 0);
            if (!GameState.inSubMenu) {
                uiSprites[1].paintFrame(graphics, 124, 0, 0, 0, 0, 0);
                paintList(CommandListener.CATEGORIES, 8, 4, categoryIndex, categoryScroll, 3, true, 0);
            }
            if (GameState.inSubMenu) {
                paintElement(layouts[8][22], 0, 0);
                paintLayoutPart(1, 8, 2);
            } else {
                paintLayout(2, 8, 22, 0);
                paintLayoutPart(2, 8, 1);
            }
            GameState.menuAnimState = savedAnimState;
            GameState.menuAnimTimer = savedAnimTimer;
            if (!GameState.inSubMenu && GameState.menuAnimState != 2 || targetState == 6 || switching) {
                // Opening band grows from the middle of the panel as openProgress rises
                int clipY = (100 - openProgress >> 1) + 135;
                int clipWidth = GameState.screenWidth;
                int clipHeight = openProgress + 1;
                setClip(graphics, 0, clipY, clipWidth, clipHeight);
                graphics.setColor(0);
                int topY = (100 - openProgress >> 1) + 135;
                int topWidth = GameState.screenWidth;
                int topEndY = (100 - openProgress >> 1) + 135;
                drawLine(graphics, 0, topY, topWidth, topEndY);
                int bottomY = (openProgress + 100 >> 1) + 135;
                int bottomWidth = GameState.screenWidth;
                int bottomEndY = (openProgress + 100 >> 1) + 135;
                drawLine(graphics, 0, bottomY, bottomWidth, bottomEndY);
                setFillColor(1342177280);
                fillTranslucentRect(graphics, 0, (100 - openProgress >> 1) + 135, GameState.screenWidth, openProgress);
                if (!switching) {
                    paintLayoutPart(1, 8, 3);
                }
                int fullWidth = GameState.screenWidth;
                int fullHeight = GameState.screenHeight;
                setClip(graphics, 0, 0, fullWidth, fullHeight);
                // While switching, the timer is reset to 0 except when the menu is heading for
                // state 6.
                if ((GameState.inSubMenu || GameState.menuAnimState == 2) && targetState != 6 && switching) {
                    GameState.menuAnimTimer = 0;
                }
                // A fully open menu that is still loading covers the screen in black and shows the
                // loading display instead.
                if (openProgress >= 100 && !menuLoaded) {
                    graphics.setColor(0);
                    int screenW = GameState.screenWidth;
                    int screenH = GameState.screenHeight;
                    fillRect(graphics, 0, 0, screenW, screenH);
                    paintLoading();
                }
            } else {
                // Item rows are painted in three layers: the list at layout 7, each row's text,
                // then the list again at layout 17 on top.
                paintList(CommandListener.CATEGORY_ITEMS[categoryIndex], 8, 7, GameState.itemIndex, GameState.itemScroll, 5, true, 1);
                short[] items = CommandListener.CATEGORY_ITEMS[categoryIndex];
                int selected = GameState.itemIndex;
                int scroll = GameState.itemScroll;
                int count = items.length;
                // At most 5 rows are painted, and the entry index wraps modulo the item count.
                for (int row = 0; row < (count < 5 ? count : 5); row++) {
                    int entry = (scroll + row) % count;
                    int layoutIndex = row + 12;
                    short selectedStyle;
                    short selectedColor;
                    // The selected row takes its color from slot 15 and its style from slot 17 of
                    // its row layout; other rows use -1, which means no override.
                    if (selected == entry) {
                        selectedStyle = layouts[8][layoutIndex][17];
                        selectedColor = layouts[8][layoutIndex][15];
                    } else {
                        selectedColor = -1;
                        selectedStyle = -1;
                    }
                    if (hiddenEntry != entry) {
                        int layoutLength = layouts[8][layoutIndex].length;
                        // The row layout is copied first, so the overrides do not change the
                        // shared layout table.
                        short[] layout = new short[layoutLength];
                        for (int i = 0; i < layoutLength; i++) {
                            layout[i] = layouts[8][layoutIndex][i];
                        }
                        if (selectedColor > -1) {
                            layout[8] = selectedColor;
                        }
                        // A style of 255 leaves the layout's own style in place.
                        if (selectedStyle > -1 && selectedStyle != 255) {
                            layout[7] = selectedStyle;
                        }
                        // Text that does not fit the slot is painted scrolling
                        sprites[77].measureText(getString(items[entry] & 0xfffffff), null);
                        if ((short) Sprite.textWidth < layout[5]) {
                            paintTextItem(items[entry] & 0xfffffff, 8, layout, 0, 0);
                        } else if (selected == entry) {
                            paintScrollingItem(items[entry] & 0xfffffff, 8, layout, 0, 0, true);
                        } else {
                            paintScrollingItem(items[entry] & 0xfffffff, 8, layout, 0, 0, false);
                        }
                    }
                }
                paintList(CommandListener.CATEGORY_ITEMS[categoryIndex], 8, 17, GameState.itemIndex, GameState.itemScroll, 5, false, -1);
                // Arrow 2 is drawn when the item index is above 0, and arrow 8 while it is below
                // 7.
                if (GameState.itemIndex > 0) {
                    arrowFont.drawArrow(graphics, 2);
                }
                if (GameState.itemIndex < 7) {
                    arrowFont.drawArrow(graphics, 8);
                }
            }
            // Painting clears the flag that the update phase sets.
            repaintNeeded = false;
        }
    }

    /**
     * Reads the common record and rebuilds it via saveCommonData when it is missing, shorter than
     * 18 bytes or does not start with 1, then overwrites the sound and profile bytes and writes
     * the whole buffer back.
     */
    public static void saveSoundSettings() {
        byte[] buf = readRecord("AC3_COMMON");
        if (buf == null || buf.length < 18 || buf[0] != 1) {
            commonDataReset = true;
            saveCommonData();
            buf = readRecord("AC3_COMMON");
        }
        // Byte 6 holds the volume, capped at 8.
        buf[6] = (byte) volumeLevel;
        if (buf[6] > 8) {
            buf[6] = 8;
        }
        // Each profile's level sits at byte 7 plus its index, capped at 8; an inactive profile
        // stores 0.
        if (!profileActive) {
            buf[selectedProfile + 7] = 0;
        } else {
            buf[selectedProfile + 7] = (byte) profileLevels[selectedProfile];
        }
        if (buf[selectedProfile + 7] > 8) {
            buf[selectedProfile + 7] = 8;
        }
        // Byte 13 holds the selected profile, byte 10 the profile option, and byte 11 the active
        // flag as 0 or 1.
        buf[13] = (byte) selectedProfile;
        buf[10] = (byte) profileOption;
        buf[11] = profileActive ? (byte) 1 : (byte) 0;
        writeRecord("AC3_COMMON", buf);
    }
}
