/*
 * Turns pointer events into the key presses and list selections that GameScreen reads, through one
 * shared instance from getInstance. The pointer callbacks only record a position and an action
 * code: 2 for touch-down, 0 for move, 1 for lift. Each update call then does the work in order. It
 * releases keys tapped in the previous call. If the screen group, layout type or activeFrame
 * changed, it clears and rebuilds the touch layout. It then runs the handler for the current
 * group. Fixed slots in regions send key codes through pressKey and releaseKey, list rectangles in
 * touchRegions move GameScreen's selection fields, and the sorted hitRects table drives a virtual
 * direction pad; screen 36 bypasses all of this and forwards events to Graphics2.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class StateTable implements Updatable {

    /**
     * Set once in the static block to screenHeight minus 60, so Screen.screenHeight must already
     * hold its final value when this class is first loaded; it also fixes the pad centre
     * dragBaseY.
     */
    public static final int menuBaseY;

    /**
     * Created by the first getInstance call; later calls return it and ignore their argument.
     */
    private static StateTable instance;

    /**
     * Last grouped screen id from getMenuType seen by update; the constructor starts it at -1 so
     * the first update normally counts as a change.
     */
    private int prevState;

    /**
     * Last layout type from getLayoutType; a change here, unlike a change of prevState alone, also
     * sets needsInit.
     */
    private int prevSubState;

    /**
     * Last GameScreen.activeFrame seen by update; a change sets needsInit so the list is rebuilt
     * from tileOffsets.
     */
    private int prevLevel;

    /**
     * True only for the update call that detected a change; each group case uses it to run its
     * one-time setup.
     */
    private boolean stateChanged = true;

    /**
     * Per fixed slot, marks a key that activateRegion queued for release at the start of the next
     * update.
     */
    private boolean[] regionPressed = new boolean[15];

    /**
     * Set together with regionPressed so update scans the 15 flags only when something is queued.
     */
    private boolean pendingRelease = false;

    /**
     * The per-group processing in update runs only while this is negative; clearTouch sets it to
     * -1, and update counts it down while it is zero or more.
     */
    private int transitionDelay = 0;

    private boolean stateEntered = false;

    /**
     * Set when activeFrame or the layout type changed; update then rebuilds the list from
     * GameScreen.tileOffsets and clears the flag.
     */
    private boolean needsInit = false;

    /**
     * Number of entries in touchRegions, from 0 to 20; resetRegionList drops them all by setting
     * it to 0.
     */
    private int regionCount;

    /**
     * List entry under the last touch-down or move, or -1; handleTouch selects only on a lift that
     * lands in this same entry.
     */
    private int hitIndex;

    private boolean dirty;

    private int resetCounter;

    private Pausable overlay;

    // Per region: x, y, width, height, key code, state, touch type, unused
    private int[][] regions = new int[][]{
        {-1, -1, -1, -1, 0x30, 0, 0, 0},
        {-1, -1, -1, -1, 0x31, 0, 0, 0},
        {-1, -1, -1, -1, 0x32, 0, 0, 0},
        {-1, -1, -1, -1, 0x33, 0, 0, 0},
        {-1, -1, -1, -1, 0x34, 0, 0, 0},
        {-1, -1, -1, -1, 0x35, 0, 0, 0},
        {-1, -1, -1, -1, 0x36, 0, 0, 0},
        {-1, -1, -1, -1, 0x37, 0, 0, 0},
        {-1, -1, -1, -1, 0x38, 0, 0, 0},
        {-1, -1, -1, -1, 0x39, 0, 0, 0},
        {-1, -1, -1, -1, 0x23, 0, 0, 0},
        {-1, -1, -1, -1, 0x2A, 0, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0, 0},
        {-1, -1, -1, -1, -7, 0, 0, 0},
        {-1, -1, -1, -1, -9998, 0, 0, 0}
    };

    /**
     * Per fixed slot: frame id, x, y and a last value passed through to drawFrame, written by
     * setupRegion and read by draw; bindKeys may replace the frame id afterwards.
     */
    private int[][] regionLayout = new int[][]{
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0},
        {-1, -1, -1, 0}
    };

    /**
     * Sprite source per fixed slot; a null entry makes draw skip the slot, and every state change
     * sets all of them back to null.
     */
    private Font[] regionSprites = new Font[]{
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    };

    /**
     * Pointer y, not x, at the touch-down on screen 31, or -1 when no drag is in progress; moves
     * measure dragDelta from it.
     */
    private int dragStartX = -1;

    /**
     * Distance moved since dragStartX, clamped to -10..10 before it is added to
     * GameScreen.textScrollY.
     */
    private int dragDelta = 0;

    /**
     * Slot last passed to setPressed; with pressTimer it keeps a tapped slot drawn as pressed
     * until the next processRegions call.
     */
    private int pressedIndex = -1;

    private int pressTimer = 0;

    /**
     * List entries of five ints each: x, y, width, height and the key sent on selection, for at
     * most 20 entries.
     */
    private int[] touchRegions = new int[100];

    // Per entry: id, x, y, width, height, flags
    private int[] hitRects = new int[120];

    /**
     * Number of entries in hitRects, at most 20; findHitIndex searches only this prefix.
     */
    private int hitCount = 0;

    /**
     * Last action handled by processHitRects; -1 means the 4 bit is already clear on every entry,
     * so the clearing is not repeated while no event arrives.
     */
    private int touchState = -9999;

    /**
     * Pointer position copied by processHitRects; computeHoverKey reads it as the finger position
     * relative to the pad.
     */
    private int touchX = -9999;

    private int touchY = -9999;

    /**
     * Slot index in hitRects of the entry marked with the 4 bit in this update, or -1; update
     * compares it with lastHitTarget to see the finger leave an entry.
     */
    private int hitTarget = -1;

    private int lastHitTarget = -1;

    /**
     * Id of the enabled entry that a lift landed in, or -1; update calls releaseHoverKey and
     * resets it.
     */
    private int pendingHit = -1;

    private Pausable[] buttons = new Pausable[20];

    private int focusIndex = -1;

    private int menuX = -9999;

    private int menuY = -9999;

    private int menuFocus = -1;

    private int layoutX = -9999;

    private int layoutY = -9999;

    private boolean layoutDone = false;

    private int[] padding = new int[]{0, 0, 0, 0};

    private int[] bounds = new int[]{0, 0, 0, 0};

    /**
     * When true, addSoftKeyRegions builds the left soft key in slot 12; when false it disables
     * that slot.
     */
    private boolean softLeftEnabled = false;

    /**
     * Same for the right soft key in slot 13.
     */
    private boolean softRightEnabled = false;

    /**
     * Action of the last pointer event not yet consumed: 2 touch-down, 0 move, 1 lift, -1 none.
     * clearTouch sets -1 so handlers later in the same update ignore the event.
     */
    private int pointerAction = -1;

    /**
     * True while the direction pad of group 27 is set up; every state change resets it, and the
     * pad code at the end of update runs only while it is true.
     */
    public static boolean dragActive;

    /**
     * Twelve key codes, three per quadrant of the pad, indexed by computeHoverKey as a quadrant
     * base of 0, 3, 6 or 9 plus a sector of 0 to 2.
     */
    private static int[] angleIndex;

    /**
     * Pad centre y, equal to menuBaseY; the pad centre x is the constant 60 in computeHoverKey.
     */
    private static int dragBaseY;

    /**
     * Pad mode: update tracks held directions only when it is 0, and releaseHoverKey taps a
     * direction only when it is not 0. It starts at -1, and case 27 sets it to 0.
     */
    private static int touchMode;

    private static boolean pendingSelect;

    /**
     * Direction key the pad last computed, or -1.
     */
    private static int hoverIndex;

    /**
     * Direction key the pad is holding down, released when the finger moves to another sector or
     * leaves the pad.
     */
    private static int lastHover;

    /**
     * True between pressKey and releaseKey of the special code -9998.
     */
    public static boolean softKeyLocked;

    /**
     * Screen that receives every keyPressed and keyReleased call; set by the constructor, so only
     * the first getInstance argument is used.
     */
    private static GameScreen gameState;

    /**
     * Last pointer position, reset to -9999 by clearTouch.
     */
    private int pointerX;

    private int pointerY;

    /**
     * Private so that getInstance is the only way to create the shared instance.
     */
    private StateTable(GameScreen screen) {
        prevState = -1;
        prevSubState = -1;
        prevLevel = -1;

        gameState = screen;
        pointerX = -9999;
        pointerY = -9999;
    }

    public static StateTable getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new StateTable(screen);
        }
        return instance;
    }

    /**
     * Derives a slot's touch box from a sprite frame and binds the frame for drawing. When the
     * frame defines at least one rect, rect 0, offset by posX and posY, is used as x, y, width and
     * height. Otherwise getFrameBounds gives corners that are turned into a width and height, so
     * bounds (10, 20, 50, 40) become a box at (10, 20), 40 wide and 20 high. pressFlag becomes the
     * slot's touch type in setRegionBounds, which may still pad or shift the box.
     */
    private void setupRegion(int index, Font font, int sprite, int posX, int posY, int flag, int pressFlag) {
        final int[] rect = new int[4];
        font.getFrameBounds(rect, sprite, posX, posY, 0, false);
        if (font.getFrameRectCount(sprite) > 0) {
            final int[] bounds = new int[4];
            font.getFrameRect(sprite, 0, bounds, 0);
            rect[0] = bounds[0] + posX;
            rect[1] = bounds[1] + posY;
            rect[2] = bounds[2];
            rect[3] = bounds[3];
        } else {
            final int[] bounds = new int[4];
            font.getFrameBounds(bounds, sprite, posX, posY, 0, false);
            rect[0] = bounds[0];
            rect[1] = bounds[1];
            rect[2] = bounds[2] - bounds[0];
            rect[3] = bounds[3] - bounds[1];
        }
        setRegionBounds(index, rect[0], rect[1], rect[2], rect[3], pressFlag);
        regionSprites[index] = font;
        regionLayout[index][0] = sprite;
        regionLayout[index][1] = posX;
        regionLayout[index][2] = posY;
        regionLayout[index][3] = 0;
    }

    /**
     * Replaces the list with count entries, taking x, y, width and height from the first four ints
     * of each defs row. A negative count, as getMenuCount gives when tileOffsets is null, leaves
     * the list empty.
     */
    private void rebuildRegions(int count, int[][] defs) {
        resetRegionList();
        for (int idx = 0; idx < count; ++idx) {
            addRegion(defs[idx][0], defs[idx][1], defs[idx][2], defs[idx][3], 0x35);
        }
        hitIndex = -1;
    }

    private static int[] makePoint(int x, int y) {
        return new int[]{x, y};
    }

    /**
     * Only records the two flags; addSoftKeyRegions must run afterwards for the slots to change.
     */
    private void setSoftKeys(boolean off, boolean occ) {
        softLeftEnabled = off;
        softRightEnabled = occ;
    }

    /**
     * The argument is a key code, not a slot index. The method finds the first fixed slot with
     * that code and queues its key for release at the start of the next update, so a tap holds the
     * key down for one update. If no slot has the code, nothing queues its release.
     */
    private void activateRegion(int index) {
        for (int i = 0; i < 15; ++i) {
            if (regions[i][4] == index) {
                pendingRelease = true;
                regionPressed[i] = true;
                break;
            }
        }
    }

    /**
     * Sets the slot state to 0, so processRegions skips the slot; the box and the sprite stay as
     * they were.
     */
    private void resetRegion(int index) {
        regions[index][5] = 0;
    }

    /**
     * Slot states: 0 off, 1 enabled, 2 held by the current touch. A slot counts as pressed while
     * held, or for the one processRegions pass after setPressed when a tap has already returned it
     * to state 1.
     */
    private boolean isRegionActive(int index) {
        return regions[index][5] == 2
                   || (index == pressedIndex && regions[index][5] == 1 && pressTimer > 0);
    }

    /**
     * A pressTimer of 1 lasts until the next processRegions call, which counts it down to 0 and
     * clears pressedIndex.
     */
    private void setPressed(int sprite) {
        pressedIndex = sprite;
        pressTimer = 1;
    }

    /**
     * Binary search over the id field, every sixth int, of the first hitCount entries, which case
     * 27 keeps sorted in ascending order. Returns the slot index on a match, and -1 once the range
     * is empty, as with hitCount 0. Example: a single entry with id 10000 gives lo 0, hi 1, mid 0
     * and a match at slot 0.
     */
    private int findHitIndex(int target) {
        int lo = 0;
        int hi = hitCount;
        while (hi > lo) {
            final int mid = lo + ((hi - lo) >> 1);
            final int id = hitRects[mid * 6];
            if (target > id) {
                lo = mid;
            } else if (target < id) {
                hi = mid;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Sends a key press to the screen. The code -9998, held by slot 14, is not sent as itself: it
     * sets softKeyLocked and presses 49 when the player is ready, 51 otherwise.
     */
    private static void pressKey(int keyCode) {
        if (keyCode != -9998) {
            gameState.keyPressed(keyCode);
        } else {
            softKeyLocked = true;
            if (GameEngine.player.isReady()) {
                gameState.keyPressed(49);
            } else {
                gameState.keyPressed(51);
            }
        }
    }

    /**
     * Mirror of pressKey. isReady is checked again here, so the code released for -9998 follows
     * the player's state at release time.
     */
    private static void releaseKey(int keyCode) {
        if (keyCode != -9998) {
            gameState.keyReleased(keyCode);
        } else {
            softKeyLocked = false;
            if (GameEngine.player.isReady()) {
                gameState.keyReleased(49);
            } else {
                gameState.keyReleased(51);
            }
        }
    }

    /**
     * Touch layout for screen 24, built once per entry through GameScreen.introDone and processed
     * on every call. Before challengeIntroSeen, slot 5 covers the whole screen. After it, with
     * flipped set, slots 2 and 8 and five list rows of 220 by 25 are built. Without flipped, those
     * slots and slot 5 are disabled and three 120 by 120 boxes are centred on map points. Fixed
     * slots are processed before the list, so a lift they consume does not also select a row.
     */
    private void updateGameScreen() {
        if (GameScreen.screenId == 24) {
            if (GameScreen.challengeIntroSeen) {
                setSoftKeys(false, true);
                addSoftKeyRegions();
                if (GameScreen.flipped) {
                    if (!GameScreen.introDone) {
                        resetRegionList();
                        setupRegion(2, GameScreen.sprites[6], 9, Screen.screenWidth >> 1, 92, 0, 1);
                        setupRegion(8, GameScreen.sprites[6], 11, Screen.screenWidth >> 1, 225, 0, 1);
                        // All five rows share the x of tileMap page 8 entry 7 and take their y
                        // from entries 7 to 11; row i then selects levelCol = bestLevel + i in
                        // handleTouch.
                        final short offset = GameScreen.tileMap[8][7][2];
                        for (int idx = 0; idx < 5; ++idx) {
                            addRect(offset, GameScreen.tileMap[8][idx + 7][3], 220, 25);
                        }
                        GameScreen.introDone = true;
                    }
                } else if (!GameScreen.introDone) {
                    resetRegion(2);
                    resetRegion(8);
                    resetRegion(5);
                    resetRegion(5);
                    resetRegionList();
                    // Each box is centred on the point of page 8 entries 4 to 6; a centre of (160,
                    // 200) gives a box starting at (100, 140), 120 wide and 120 high.
                    for (int idx = 0; idx < 3; ++idx) {
                        short posY = GameScreen.tileMap[8][idx + 4][3];
                        addRect(GameScreen.tileMap[8][idx + 4][2] - 0x3c, posY - 60, 0x78, 0x78);
                    }
                    GameScreen.introDone = true;
                }
            } else if (!GameScreen.introDone) {
                // Until the intro has been seen, the whole screen acts as a held-key slot of type
                // 0.
                setRegionBounds(5, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                GameScreen.introDone = true;
            }
        }
        processRegions();
        updateRegions();
    }

    /**
     * Touch layout for screen 25, built once per entry through introDone. Before
     * itemSelectIntroSeen, slot 5 covers the whole screen. With no modal dialog, both soft keys
     * and a row of five 35 by 35 boxes are built, from page 9 entries 12 to 16, or from entries 17
     * to 21 plus slots 4 and 6 when cursorOnSlot is set. With a modal dialog, only the left soft
     * key and the list from tileOffsets are used.
     */
    private void updateMenuScreen() {
        if (!GameScreen.introDone) {
            if (!GameScreen.itemSelectIntroSeen) {
                setRegionBounds(5, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
            } else if (!GameScreen.modalDialogOpen) {
                resetRegion(5);
                resetRegionList();
                setSoftKeys(true, true);
                addSoftKeyRegions();
                if (!GameScreen.cursorOnSlot) {
                    // Every box takes its y from the first entry of the row; only the x comes from
                    // each entry.
                    final short posY = GameScreen.tileMap[9][12][3];
                    for (int idx = 0; idx < 5; ++idx) {
                        addRect(GameScreen.tileMap[9][idx + 12][2], posY, 0x23, 0x23);
                    }
                    resetRegion(4);
                    resetRegion(6);
                } else {
                    final short posY = GameScreen.tileMap[9][17][3];
                    for (int idx = 0; idx < 5; ++idx) {
                        addRect(GameScreen.tileMap[9][idx + 17][2], posY, 0x23, 0x23);
                    }
                    setupRegion(4, GameScreen.sprites[6], 15, 20, 185, 0, 1);
                    // setRegionBounds adds 15 pixels of padding on each side of slots 4 and 6.
                    setupRegion(6, GameScreen.sprites[6], 13, Screen.bottomMargin, 185, 0, 1);
                }
            } else {
                resetRegionList();
                setSoftKeys(true, false);
                addSoftKeyRegions();
                rebuildRegions(getMenuCount(), GameScreen.tileOffsets);
            }
            GameScreen.introDone = true;
        }
        processRegions();
        updateRegions();
    }

    /**
     * Marks the current pointer event as consumed: handlers that run later in the same update read
     * pointerAction -1 and ignore it, and transitionDelay -1 keeps the per-group processing
     * enabled.
     */
    private void clearTouch() {
        pointerX = -9999;
        pointerY = -9999;
        pointerAction = -1;
        transitionDelay = -1;
    }

    /**
     * Applies the current pointer event to the enabled fixed slots from slot 14 down to slot 0, so
     * a higher slot wins where boxes overlap; handled stops later slots from taking the same
     * event. Hit tests include the box edges. Type 0 holds the key while the finger stays inside
     * and releases it on lift or when the finger slides off. Type 1 taps the key on lift, and type
     * 2 taps it on touch-down. On screen 31, type 0 slots scroll text instead of sending keys.
     */
    private void processRegions() {
        int tx,
            ty,
            action,
            i,
            type,
            handled;
        boolean regionActive;

        tx = pointerX;
        ty = pointerY;
        action = pointerAction;
        // This runs even when there is no pointer event, so a highlight from setPressed lasts
        // exactly one call.
        if (pressTimer > 0) {
            --pressTimer;
            if (pressTimer == 0) {
                pressedIndex = -1;
            }
        }
        if (action != -1) {
            handled = 0;
            for (i = regions.length - 1; i >= 0; --i) {
                type = regions[i][6];
                regionActive = regions[i][5] > 0;
                if (regionActive) {
                    switch (type) {
                        case 0:
                            if (GameScreen.screenId != 31) {
                                // A touch-down or move inside sends the key only if the slot was
                                // not already held, so a finger moving within the box does not
                                // repeat the press.
                                if (handled == 0
                                        && tx >= regions[i][0]
                                        && tx <= regions[i][0] + regions[i][2]
                                        && ty >= regions[i][1]
                                        && ty <= regions[i][1] + regions[i][3]) {
                                    // A lift inside releases the held key, leaves the slot enabled
                                    // and consumes the event.
                                    if (action == 1) {
                                        releaseKey(regions[i][4]);
                                        regions[i][5] = 1;
                                        clearTouch();
                                        action = -1;
                                    } else if (action == 2 || action == 0) {
                                        if (regions[i][5] != 2) {
                                            pressKey(regions[i][4]);
                                        }
                                        setPressed(i);
                                        regions[i][5] = 2;
                                    }
                                    handled = 1;
                                } else {
                                    // A touch outside a held slot releases its key, so sliding off
                                    // lets the key go before the lift.
                                    if (regions[i][5] == 2) {
                                        releaseKey(regions[i][4]);
                                    }
                                    regions[i][5] = 1;
                                }
                            } else if (handled == 0
                                    && tx >= regions[i][0]
                                    && tx <= regions[i][0] + regions[i][2]
                                    && ty >= regions[i][1]
                                    && ty <= regions[i][1] + regions[i][3]) {
                                // Vertical drag scrolls the command list
                                if (action == 1) {
                                    dragDelta = 0;
                                    dragStartX = -1;
                                    clearTouch();
                                    action = -1;
                                } else if (action == 2) {
                                    // The touch-down records the start y. A move with no recorded
                                    // start leaves dragDelta at its old value, which a lift resets
                                    // to 0.
                                    dragStartX = pointerY;
                                } else if (action == 0) {
                                    if (dragStartX != -1) {
                                        dragDelta = pointerY - dragStartX;
                                    }
                                    // Clamps each event to the range -10 to 10. Example: a start
                                    // at y = 100 and the pointer now at y = 135 give 35, and 10 is
                                    // added to textScrollY.
                                    if (dragDelta > 0) {
                                        dragDelta = (dragDelta > 10 ? 10 : dragDelta);
                                    } else {
                                        dragDelta = (dragDelta < -10 ? -10 : dragDelta);
                                    }
                                    GameScreen.textScrollY += dragDelta;
                                }
                                handled = 1;
                            }
                            break;
                        case 1:
                            if (handled == 0
                                    && tx >= regions[i][0]
                                    && tx <= regions[i][0] + regions[i][2]
                                    && ty >= regions[i][1]
                                    && ty <= regions[i][1] + regions[i][3]) {
                                // Type 1 presses on lift and queues the release through
                                // activateRegion, so the key is down for one update; setPressed
                                // keeps the press visible for the next draw.
                                if (action == 1) {
                                    pressKey(regions[i][4]);
                                    clearTouch();
                                    regions[i][5] = 1;
                                    activateRegion(regions[i][4]);
                                    setPressed(i);
                                } else if (action == 2 || action == 0) {
                                    setPressed(i);
                                    regions[i][5] = 2;
                                }
                                handled = 1;
                            } else {
                                regions[i][5] = 1;
                            }
                            break;
                        case 2:
                            if (handled == 0
                                    && tx >= regions[i][0]
                                    && tx <= regions[i][0] + regions[i][2]
                                    && ty >= regions[i][1]
                                    && ty <= regions[i][1] + regions[i][3]) {
                                // Type 2 fires on touch-down. The local action is still 2 after
                                // clearTouch, so the next block also marks the slot as held for
                                // drawing.
                                if (action == 2) {
                                    pressKey(regions[i][4]);
                                    clearTouch();
                                    activateRegion(regions[i][4]);
                                    regions[i][5] = 1;
                                }
                                if (action == 2 || action == 0) {
                                    setPressed(i);
                                    regions[i][5] = 2;
                                }
                                handled = 1;
                            } else {
                                regions[i][5] = 1;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every list entry and the tracked entry; the fixed slots in regions are not touched.
     */
    private void resetRegionList() {
        regionCount = 0;
        hitIndex = -1;
    }

    /**
     * Runs the list with the stored event. If processRegions has already consumed the event,
     * pointerAction is -1 and handleTouch returns at once.
     */
    private int updateRegions() {
        return handleTouch(pointerX, pointerY, pointerAction);
    }

    /**
     * Applies the pointer event to the hitRects table, looking only at entries whose flags have
     * both the 1 and 2 bits set, with strict hit tests. Touch-down and move mark at most one entry
     * with the 4 bit and store its slot in hitTarget. A lift clears the 4 bit everywhere, stores
     * the id of the first entry that contains the point in pendingHit, and consumes the event if
     * an entry matched. With no event, the 4 bit is cleared once.
     */
    private void processHitRects() {
        int tx,
            ty,
            action,
            i,
            j,
            rx,
            ry,
            rw,
            rh;
        boolean hitFound;

        tx = pointerX;
        ty = pointerY;
        action = pointerAction;
        // With no entries, touchX, touchY, hitTarget and pendingHit keep their previous values.
        if (hitCount == 0) {
            return;
        }
        touchX = tx;
        touchY = ty;
        hitTarget = -1;
        pendingHit = -1;
        switch (action) {
            case -1:
                if (touchState != -1) {
                    touchState = -1;
                    for (i = 0, j = 0; i < hitCount; ++i) {
                        hitRects[j + 5] &= ~4;
                        j += 6;
                    }
                }
                break;
            case 1:
                touchState = action;
                for (i = 0, j = 0; i < hitCount; ++i) {
                    // Only the first matching entry is taken, but the loop runs to the end so
                    // every entry loses the 4 bit.
                    if (pendingHit < 0) {
                        if ((hitRects[j + 5] & 1) != 0 && (hitRects[j + 5] & 2) != 0) {
                            rx = hitRects[j + 1];
                            ry = hitRects[j + 2];
                            rw = hitRects[j + 3];
                            rh = hitRects[j + 4];
                            if (pointInRect(tx, ty, rx, ry, rw, rh)) {
                                pendingHit = hitRects[j];
                            }
                        }
                    }
                    hitRects[j + 5] &= ~4;
                    j += 6;
                }
                if (pendingHit >= 0) {
                    clearTouch();
                }
                break;
            case 0:
            case 2:
                touchState = action;
                for (i = 0, j = 0, hitFound = false; i < hitCount; ++i) {
                    if ((hitRects[j + 5] & 1) != 0 && (hitRects[j + 5] & 2) != 0) {
                        rx = hitRects[j + 1];
                        ry = hitRects[j + 2];
                        rw = hitRects[j + 3];
                        rh = hitRects[j + 4];
                        // Once one entry is hit, hitFound clears bit 4 on every later overlapping entry,
                        // so at most one entry is marked.
                        if (hitFound || !pointInRect(tx, ty, rx, ry, rw, rh)) {
                            hitRects[j + 5] &= ~4;
                        } else {
                            hitRects[j + 5] |= 4;
                            hitFound = true;
                            hitTarget = i;
                        }
                    }
                    j += 6;
                }
                break;
        }
    }

    /**
     * Reads the pointer fields into locals and changes no state.
     */
    private void processNothing() {
        int tx,
            ty,
            action;

        tx = pointerX;
        ty = pointerY;
        action = pointerAction;
    }

    /**
     * Builds or disables the soft-key slots from the flags set by setSoftKeys, reading position
     * and frame from tileMap. The left key uses slot 12, from page 14 entry 0 on screens 27 to 29
     * and from page 19 entry 1 elsewhere. The right key uses slot 13, from page 19 entry 4 on
     * screens 28 and 29 and entry 0 elsewhere. Both are type 1, so they tap on lift, and a second
     * call rebuilds the same slots.
     */
    private void addSoftKeyRegions() {
        if (softLeftEnabled) {
            if (GameScreen.screenId == 27 || GameScreen.screenId == 28 || GameScreen.screenId == 29) {
                addRegionFromTable(12, 14, 0, 1);
            } else {
                addRegionFromTable(12, 19, 1, 1);
            }
        } else {
            resetRegion(12);
        }
        if (softRightEnabled) {
            if (GameScreen.screenId == 27) {
                // On screen 27 slot 13 is left as it is, neither rebuilt nor disabled; case 27
                // builds it itself for the layouts that need it.
                return;
            }
            if (GameScreen.screenId == 28 || GameScreen.screenId == 29) {
                addRegionFromTable(13, 19, 4, 1);
            } else {
                addRegionFromTable(13, 19, 0, 1);
                if (GameScreen.screenId == 6) {
                    // On screen 6 the frame drawn for slot 13 becomes frame 56; its touch box
                    // stays the same.
                    bindKeys(13, 56);
                }
            }
        } else {
            resetRegion(13);
        }
    }

    /**
     * Runs when the finger leaves a hitRects entry or lifts inside one. With the pad set up and
     * touchMode not 0, the direction under the last touch is tapped: pressed now, released at the
     * start of the next update. Whenever the pad is set up, hoverIndex ends as -1; otherwise
     * nothing happens.
     */
    private void releaseHoverKey() {
        if (dragActive) {
            if (touchMode != 0) {
                hoverIndex = computeHoverKey();
                if (hoverIndex >= 0) {
                    pressKey(hoverIndex);
                    activateRegion(hoverIndex);
                }
            }
            hoverIndex = -1;
        }
    }

    // Maps the touch offset from the pad centre to a direction key, by quadrant and slope
    private int computeHoverKey() {
        int eY,
            eX,
            att,
            dX,
            dY,
            ratio,
            key;

        // Offsets are measured from the pad centre (60, dragBaseY), with y growing downwards as on
        // the screen.
        eY = touchY;
        eX = touchX;
        dY = eY - dragBaseY;
        eX -= 60;
        // Each quadrant is rotated into the one where both offsets are zero or more, and att
        // records the source quadrant as a base index of 0, 3, 6 or 9. Example: eX -30, dY -30
        // become dX 30, dY 30 with att 6.
        if (eX < 0 && dY < 0) {
            dX = -eX;
            dY = -dY;
            att = 6;
        } else if (eX < 0) {
            dX = dY;
            dY = -eX;
            att = 3;
        } else if (dY < 0) {
            dX = -dY;
            dY = eX;
            att = 9;
        } else {
            dX = eX;
            att = 0;
        }
        // Dead zone: when both rotated offsets are under 20 pixels, no key is chosen.
        if (dX < 20 && dY < 20) {
            key = -1;
        } else if (dX != 0) {
            // ratio is the squared slope dY/dX in 8.8 fixed point. 85 is about one third and 768
            // is three, the squared tangents of 30 and 60 degrees, so each quadrant splits into
            // three 30-degree sectors. Example: dX 40, dY 20 give 128, then 64, which is at most
            // 85, so sector 0. For dX 30, dY 30 the result is 256, so sector 1, which with att 6
            // is angleIndex[7].
            ratio = (dY << 8) / dX;
            ratio = (ratio * ratio) >> 8;
            if (ratio <= 85) {
                key = angleIndex[att];
            } else if (ratio <= 768) {
                key = angleIndex[att + 1];
            } else {
                key = angleIndex[att + 2];
            }
        } else {
            // dX of 0 with dY of 20 or more lies on the rotated y axis, the third sector; this
            // branch also avoids dividing by zero.
            key = angleIndex[att + 2];
        }
        return key;
    }

    /**
     * Direction key last computed by the pad, or -1 once the finger leaves it.
     */
    public static int getHoverKey() {
        return hoverIndex;
    }

    /**
     * Folds screen ids into the groups that update switches on. 10 maps to 6; 17, 20 and 21 map to
     * 20; 14, 18 and 19 map to 15; every other id maps to itself. Example: screen 18 runs case 15.
     */
    private static int getMenuType() {
        return (
            GameScreen.screenId == 10 ? 6
            : (GameScreen.screenId == 20 || GameScreen.screenId == 21 || GameScreen.screenId == 17
               ? 20 : (GameScreen.screenId == 14 || GameScreen.screenId == 18 || GameScreen.screenId == 19 ? 15 : GameScreen.screenId))
        );
    }

    /**
     * Picks a sub-layout that update compares alongside the screen group, so a change rebuilds the
     * list even on the same screen. On screen 27 the result also chooses which buttons case 27
     * adds.
     */
    private int getLayoutType() {
        int result;

        // Screens 3, 6, 10, 33 and 13 give 0 when modalDialogOpen is true, otherwise 2 for screen 10
        // and 3 for the rest. For screen 27 the checks below run in order and the first match
        // wins.
        if (GameScreen.screenId != 3 && GameScreen.screenId != 6 && GameScreen.screenId != 10 && GameScreen.screenId != 33 && GameScreen.screenId != 13) {
            if (GameScreen.screenId == 27) {
                if (GameEngine.player.state == 720896) {
                    result = 9;
                } else if (GameEngine.player.state == 917504) {
                    result = 10;
                } else if ((GameEngine.hudFlags & 2048) != 0 && GameEngine.player.isReady() && GameEngine.player.stats[6] > 0) {
                    result = 12;
                } else if (GameEngine.player.hasFlag(134217728)) {
                    result = 7;
                } else if (GameEngine.player.hasFlag(16777216)) {
                    result = 8;
                } else if (GameEngine.player.stats[5] > 0) {
                    result = 11;
                } else if (GameEngine.player.state == 917504 && GameEngine.objectLists[0].hasFlag(1073741824)) {
                    result = 14;
                } else {
                    result = 4;
                }
            } else if (getMenuType() == 20) {
                // Screens 17 and 20 give 0 and screen 21 gives 1, so switching between 20 and 21
                // keeps the group but still counts as a change.
                result = (GameScreen.screenId == 21 ? 1 : 0);
            } else {
                result = 4;
            }
        } else {
            if (GameScreen.modalDialogOpen) {
                result = 0;
            } else {
                result = (GameScreen.screenId == 10 ? 2 : 3);
            }
        }
        return result;
    }

    /**
     * Length of tileOffsets, or -1 when it is null, in which case rebuildRegions builds no
     * entries.
     */
    private static int getMenuCount() {
        return (GameScreen.tileOffsets != null ? GameScreen.tileOffsets.length : -1);
    }

    /**
     * Strict test: a point on any edge misses. For a box at (0, 0) of 10 by 10, the points (0, 5)
     * and (10, 5) miss and (5, 5) hits. processRegions uses inclusive edges instead.
     */
    private static boolean pointInRect(int px, int py, int bx, int by, int bw, int bh) {
        return px > bx
        && py > by
        && px < bx + bw
        && py < by + bh;
    }

    /**
     * Appends one list entry at a stride of five ints; once 20 entries exist, further calls are
     * dropped. The fifth field, the key sent on selection, is written as 0x35.
     */
    private void addRegion(int x, int y, int w, int h, int type) {
        if (regionCount < 20) {
            final int pos = regionCount * 5;
            touchRegions[pos] = x;
            touchRegions[pos + 1] = y;
            touchRegions[pos + 2] = w;
            touchRegions[pos + 3] = h;
            touchRegions[pos + 4] = 0x35;
            ++regionCount;
        }
    }

    private void addRect(int x, int y, int w, int h) {
        addRegion(x, y, w, h, 0x35);
    }

    /**
     * Reads a slot's layout from tileMap[page][entry]: field 5 picks the sprite in
     * GameScreen.sprites, field 6 the frame, and fields 2 and 3 the position.
     */
    private void addRegionFromTable(int index, int page, int entry, int pressFlag) {
        final short spriteId = GameScreen.tileMap[page][entry][5];
        final short frameId = GameScreen.tileMap[page][entry][6];
        final short posX = GameScreen.tileMap[page][entry][2];
        final short posY = GameScreen.tileMap[page][entry][3];
        setupRegion(index, GameScreen.sprites[spriteId], frameId, posX, posY, 0, pressFlag);
    }

    /**
     * Finds the first list entry that contains (x, y), with the left and top edges inside and the
     * right and bottom edges outside, and applies the action. Touch-down and move record the entry
     * in hitIndex and move the highlight at once. A lift selects only when it lands in the entry
     * last tracked; it then sets the selection again and taps the entry's key. Returns the entry
     * index, or -1 for no entry or no event.
     */
    private int handleTouch(int x, int y, int action) {
        int tx,
            ty,
            i,
            j,
            x1,
            y1,
            w,
            h;

        if (action == -1) {
            return -1;
        }
        for (i = 0, j = 0; i < regionCount; ++i) {
            x1 = touchRegions[j];
            y1 = touchRegions[j + 1];
            w = touchRegions[j + 2];
            h = touchRegions[j + 3];
            j += 5;
            if (x >= x1 && y >= y1 && x < x1 + w && y < y1 + h) {
                break;
            }
        }
        if (i >= regionCount) {
            i = -1;
        }
        if (i >= 0) {
            switch (action) {
                case 1:
                    // A lift in an entry other than the tracked one is consumed without selecting
                    // anything.
                    if (hitIndex != i) {
                        clearTouch();
                    } else {
                        tx = touchRegions[i * 5];
                        ty = touchRegions[i * 5 + 1];
                        w = touchRegions[i * 5 + 2];
                        h = touchRegions[i * 5 + 3];
                        // This interior test is strict and uses the stored pointer, so a lift
                        // exactly on the entry's left or top edge is found by the search above but
                        // does not select.
                        if (pointerX > tx && pointerY > ty && pointerX < tx + w && pointerY < ty + h) {
                            // The field that moves depends on the screen. With a modal dialog,
                            // entry 0 gives choiceMode 1 and any other entry gives 0. Screen 24
                            // moves levelCol or levelRow, and screen 25 moves bonusC or bonusA2.
                            // Other screens set selectedIndex = scrollOffset + i, so an offset of
                            // 3 and entry 2 give 5.
                            if (GameScreen.modalDialogOpen) {
                                GameScreen.choiceMode = (i == 0 ? 1 : 0);
                            } else if (GameScreen.screenId == 24) {
                                if (GameScreen.flipped) {
                                    GameScreen.levelCol = GameScreen.bestLevel + i;
                                } else {
                                    GameScreen.levelRow = GameScreen.listOffset + i;
                                }
                            } else if (GameScreen.screenId == 25 && !GameScreen.modalDialogOpen) {
                                if (GameScreen.cursorOnSlot) {
                                    GameScreen.bonusC = GameScreen.bonusD + i;
                                } else {
                                    GameScreen.bonusA2 = GameScreen.bonusB2 + i;
                                }
                            } else {
                                GameScreen.selectedIndex = GameScreen.scrollOffset + i;
                            }
                            pressKey(touchRegions[i * 5 + 4]);
                            // The entry key 0x35 matches slot 5 in the regions table, which
                            // activateRegion queues for release in the next update.
                            activateRegion(touchRegions[i * 5 + 4]);
                        }
                    }
                    GameScreen.needsRedraw = true;
                    break;
                case 0:
                case 2:
                    hitIndex = i;
                    if (GameScreen.modalDialogOpen) {
                        GameScreen.choiceMode = (i == 0 ? 1 : 0);
                    } else if (GameScreen.screenId == 24) {
                        if (GameScreen.flipped) {
                            GameScreen.levelCol = GameScreen.bestLevel + i;
                        } else {
                            // Moving the highlight to a different row also sets
                            // GameScreen.scrolling.
                            if (GameScreen.levelRow != GameScreen.listOffset + i) {
                                GameScreen.scrolling = true;
                            }
                            GameScreen.levelRow = GameScreen.listOffset + i;
                        }
                    } else if (GameScreen.screenId == 25 && !GameScreen.modalDialogOpen) {
                        if (GameScreen.cursorOnSlot) {
                            GameScreen.bonusC = GameScreen.bonusD + i;
                        } else {
                            GameScreen.bonusA2 = GameScreen.bonusB2 + i;
                        }
                    } else {
                        GameScreen.selectedIndex = GameScreen.scrollOffset + i;
                    }
                    GameScreen.needsRedraw = true;
                    break;
            }
        } else {
            // Leaving all entries after tracking one resets hitIndex to -1, so a later lift cannot
            // select. On the listed screens it also clears the highlight when modalDialogOpen is
            // false.
            if (hitIndex >= 0) {
                hitIndex = i;
                if (!GameScreen.modalDialogOpen) {
                    if (GameScreen.screenId == 20
                            || GameScreen.screenId == 21
                            || GameScreen.screenId == 22
                            || GameScreen.screenId == 17
                            || GameScreen.screenId == 23) {
                        GameScreen.selectedIndex = -1;
                    }
                }
            }
        }
        return i;
    }

    /**
     * Draws one fixed slot with its bound frame. While isRegionActive holds, the next frame, id
     * plus 1, is drawn to show the press. The upward y shifts of 20, 60 and 5 pixels for screen 24
     * slots 8 and 2 and screen 6 slot 8 go with the changes setRegionBounds makes to those touch
     * boxes. Slots with no sprite are skipped.
     */
    public final void draw(Graphics g, int index) {
        if (regionSprites[index] == null) {
            return;
        }
        if (GameScreen.screenId == 24 && index == 8) {
            if (!isRegionActive(index)) {
                regionSprites[index].drawFrame(g, regionLayout[index][0], regionLayout[index][1], regionLayout[index][2] - 20, regionLayout[index][3], 0, 0);
            } else {
                regionSprites[index].drawFrame(g, regionLayout[index][0] + 1, regionLayout[index][1], regionLayout[index][2] - 20, regionLayout[index][3], 0, 0);
            }
        } else if (GameScreen.screenId == 24 && index == 2) {
            if (!isRegionActive(index)) {
                regionSprites[index].drawFrame(g, regionLayout[index][0], regionLayout[index][1], regionLayout[index][2] - 60, regionLayout[index][3], 0, 0);
            } else {
                regionSprites[index].drawFrame(g, regionLayout[index][0] + 1, regionLayout[index][1], regionLayout[index][2] - 60, regionLayout[index][3], 0, 0);
            }
        } else if (GameScreen.screenId == 6 && index == 8) {
            if (!isRegionActive(index)) {
                regionSprites[index].drawFrame(g, regionLayout[index][0], regionLayout[index][1], regionLayout[index][2] - 5, regionLayout[index][3], 0, 0);
            } else {
                regionSprites[index].drawFrame(g, regionLayout[index][0] + 1, regionLayout[index][1], regionLayout[index][2] - 5, regionLayout[index][3], 0, 0);
            }
        } else if (!isRegionActive(index)) {
            regionSprites[index].drawFrame(g, regionLayout[index][0], regionLayout[index][1], regionLayout[index][2], regionLayout[index][3], 0, 0);
        } else {
            regionSprites[index].drawFrame(g, regionLayout[index][0] + 1, regionLayout[index][1], regionLayout[index][2], regionLayout[index][3], 0, 0);
        }
    }

    /**
     * Records a touch-down (action 2) and runs the list at once, so hitIndex and the highlight
     * follow the finger before update runs. On screen 36 the event goes to
     * Graphics2.pointerPressed instead.
     */
    final void onPointerDragged(int x, int y) {
        if (GameScreen.screenId == 36) {
            Graphics2.pointerPressed(x, y);
        } else {
            final int[] pt = makePoint(x, y);
            pointerX = pt[0];
            pointerY = pt[1];
            pointerAction = 2;
            handleTouch(pointerX, pointerY, pointerAction);
        }
    }

    /**
     * Records a lift (action 1) for update to handle; on screen 36 it is forwarded as
     * Graphics2.pointerReleased.
     */
    final void onPointerPressed(int x, int y) {
        if (GameScreen.screenId == 36) {
            Graphics2.pointerReleased(x, y);
        } else {
            final int[] pt = makePoint(x, y);
            pointerX = pt[0];
            pointerY = pt[1];
            pointerAction = 1;
        }
    }

    /**
     * Records a move (action 0) for update to handle; on screen 36 it is forwarded as
     * Graphics2.pointerDragged.
     */
    final void onPointerDrag(int x, int y) {
        if (GameScreen.screenId == 36) {
            Graphics2.pointerDragged(x, y);
        } else {
            final int[] pt = makePoint(x, y);
            pointerX = pt[0];
            pointerY = pt[1];
            pointerAction = 0;
        }
    }

    /**
     * Replaces the frame id that draw uses for the slot; the touch box and key code stay the same.
     */
    public final void bindKeys(int index, int x) {
        regionLayout[index][0] = x;
    }

    /**
     * Enables a fixed slot with the given box and touch type, and the first matching case adjusts
     * the box. On screen 24, slot 8 moves up 20 and slot 2 up 60; on screen 6, slot 8 grows 5 on
     * each side. Slots 4 and 6 grow 15 on each side, so a 40 by 40 box at (20, 185) becomes 70 by
     * 70 at (5, 170). On screen 28, other slots widen 20 to the right; elsewhere slot 13 grows 10
     * on each side.
     */
    public final void setRegionBounds(int index, int x, int y, int w, int h, int pressed) {
        if (GameScreen.screenId == 24 && index == 8) {
            regions[index][0] = x;
            regions[index][1] = y - 20;
            regions[index][2] = w;
            regions[index][3] = h;
            regions[index][5] = 1;
            regions[index][6] = pressed;
        } else if (GameScreen.screenId == 6 && index == 8) {
            regions[index][0] = x - 5;
            regions[index][1] = y - 5;
            regions[index][2] = w + 10;
            regions[index][3] = h + 10;
            regions[index][5] = 1;
            regions[index][6] = pressed;
        } else if (GameScreen.screenId == 24 && index == 2) {
            regions[index][0] = x;
            regions[index][1] = y - 60;
            regions[index][2] = w;
            regions[index][3] = h;
            regions[index][5] = 1;
            regions[index][6] = pressed;
        } else if (index == 4 || index == 6) {
            regions[index][0] = x - 15;
            regions[index][1] = y - 15;
            regions[index][2] = w + 30;
            regions[index][3] = h + 30;
            regions[index][5] = 1;
            regions[index][6] = pressed;
        } else if (GameScreen.screenId == 28) {
            regions[index][0] = x;
            regions[index][1] = y;
            regions[index][2] = w + 20;
            regions[index][3] = h;
            regions[index][5] = 1;
            regions[index][6] = pressed;
        } else if (index == 13) {
            regions[index][0] = x - 10;
            regions[index][1] = y - 10;
            regions[index][2] = w + 20;
            regions[index][3] = h + 20;
            regions[index][5] = 1;
            regions[index][6] = pressed;
        } else {
            regions[index][0] = x;
            regions[index][1] = y;
            regions[index][2] = w;
            regions[index][3] = h;
            regions[index][5] = 1;
            regions[index][6] = pressed;
        }
    }

    /**
     * Runs one step of touch handling; the pointer callbacks only record events, and nothing acts
     * on them here until this runs. Keys tapped in the previous step are released first. Next, a
     * change of screen group, layout type or activeFrame clears every slot, list entry and
     * hitRects entry and resets GameScreen states. The case for the current group then builds its
     * slots on the first step and processes the event on every step, and last the direction pad
     * presses or releases keys.
     */
    public final void update() {
        int menu,
            level,
            sub;
        boolean diff, flag2;

        // Releasing here, one update after activateRegion, puts a tap's press and release in
        // separate steps. pointerAction is set to -1 so that the lift behind the tap, which
        // handleTouch leaves in place, is not handled again.
        if (pendingRelease) {
            pendingRelease = false;
            for (int idx = 0; idx < 15; ++idx) {
                if (regionPressed[idx]) {
                    releaseKey(regions[idx][4]);
                    pointerAction = -1;
                    regionPressed[idx] = false;
                }
            }
        }
        menu = getMenuType();
        sub = getLayoutType();
        level = GameScreen.activeFrame;
        // Only a change of activeFrame or layout type sets needsInit; a change of screen group
        // alone resets everything without rebuilding the list from tileOffsets.
        diff = (menu != prevState || level != prevLevel
                || sub != prevSubState);
        if (diff) {
            prevState = menu;
            if (prevLevel != level) {
                needsInit = true;
                prevLevel = level;
            }
            if (sub != prevSubState) {
                needsInit = true;
                prevSubState = sub;
            }
        }
        stateChanged = diff;
        if (stateChanged) {
            clearTouch();
            resetRegionList();
            int idx = 0;
            // Every field of each slot except the key code (field 4) is zeroed, so each slot is
            // off with an empty box, while the codes that activateRegion looks up remain.
            while (idx < regions.length) {
                regionSprites[idx] = null;
                int field = 0;
                while (field < regions[idx].length) {
                    if (field != 4) {
                        regions[idx][field] = 0;
                    }
                    ++field;
                }
                ++idx;
            }
            hitCount = 0;
            resetCounter = 0;
            overlay = null;
            GameScreen.updateStates();
            softKeyLocked = false;
            setSoftKeys(false, false);
            idx = 0;
            while (idx < regions.length) {
                resetRegion(idx);
                ++idx;
            }
            layoutDone = false;
            menuX = -1;
            menuY = -1;
            menuFocus = -1;
            layoutX = -1;
            layoutY = -1;
            dragActive = false;
            // The list rebuilt here can still be dropped by the group case below; cases 24 and 25
            // call resetRegionList on their first step.
            if (needsInit) {
                rebuildRegions(getMenuCount(), GameScreen.tileOffsets);
                needsInit = false;
            }
        } else if (transitionDelay >= 0) {
            --transitionDelay;
        }
        // Cases are keyed by the group from getMenuType, not the raw screen id. Cases that run
        // both processRegions and updateRegions run them in that order: a lift consumed by a fixed
        // slot sets pointerAction to -1, so it does not also select a list entry.
        switch (prevState) {
            case 8:  // 0x8
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    // When the finger leaves a hitRects entry, or lifts inside one,
                    // releaseHoverKey gets a chance to tap the pad direction; lastHitTarget then
                    // follows hitTarget.
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 13:  // 0xd
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 6:  // 0x6
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    // Screen 10, which shares this group, and an open modal dialog get no slots 2
                    // and 8.
                    if (!GameScreen.modalDialogOpen && GameScreen.screenId != 10) {
                        setupRegion(2, GameScreen.sprites[6], 19, Screen.upArrowX, 67, 0, 1);
                        setupRegion(8, GameScreen.sprites[6], 21, Screen.downArrowX, 230, 0, 1);
                    }
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    // In this group the soft keys are rebuilt on every step, before the event is
                    // processed.
                    addSoftKeyRegions();
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 3:  // 0x3
                if (stateChanged) {
                    stateEntered = false;
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 4:  // 0x4
                if (stateChanged) {
                    stateEntered = false;
                    // Slot 5 covers the whole screen as a held-key slot of type 0.
                    setRegionBounds(5, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    // Groups 4, 5, 26 and 29 have no list step; only the fixed slots take the
                    // event.
                    processRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 5:  // 0x5
                if (stateChanged) {
                    stateEntered = false;
                    setRegionBounds(5, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 7: // 0x7
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    setupRegion(2, GameScreen.sprites[6], 19, Screen.upArrowX, 67, 0, 1);
                    setupRegion(8, GameScreen.sprites[6], 21, Screen.downArrowX, 230, 0, 1);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 15: // 0xf
                if (stateChanged) {
                    stateEntered = false;
                    if (!GameScreen.modalDialogOpen) {
                        setSoftKeys(false, true);
                    } else {
                        setSoftKeys(false, false);
                    }
                    addSoftKeyRegions();
                    // In this group slots 4 and 6 come from page 23 entries 9 and 10; in group 16
                    // they come from page 24 entries 6 and 7. In both groups they tap on lift.
                    addRegionFromTable(4, 23, 9, 1);
                    addRegionFromTable(6, 23, 10, 1);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 16: // 0x10
                if (stateChanged) {
                    stateEntered = false;
                    if (!GameScreen.modalDialogOpen) {
                        setSoftKeys(false, true);
                    } else {
                        setSoftKeys(false, false);
                    }
                    addSoftKeyRegions();
                    addRegionFromTable(4, 24, 6, 1);
                    addRegionFromTable(6, 24, 7, 1);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 24: // 0x18
                if (stateChanged) {
                    stateEntered = false;
                    resetRegionList();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    // Screen 24 builds its layout inside updateGameScreen, which also processes
                    // the event.
                    updateGameScreen();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 25: // 0x19
                if (stateChanged) {
                    stateEntered = false;
                    resetRegionList();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    // Screen 25 builds its layout inside updateMenuScreen, which also processes
                    // the event.
                    updateMenuScreen();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 12: // 0xc
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 22: // 0x16
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    // The selection is cleared on entry, so nothing is highlighted until a list
                    // entry is touched.
                    GameScreen.selectedIndex = -1;
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 21: // 0x15
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    GameScreen.selectedIndex = -1;
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 11: // 0xb
                if (stateChanged) {
                    stateEntered = false;
                    // Scene 2 gets only a cleared selection from this block; addSoftKeyRegions
                    // still runs, with both flags left off by the reset, so both soft-key slots
                    // stay disabled.
                    if (GameScreen.sceneId != 2) {
                        if (GameScreen.modalDialogOpen) {
                            setSoftKeys(false, false);
                        } else {
                            setSoftKeys(false, true);
                        }
                        addSoftKeyRegions();
                    } else {
                        GameScreen.selectedIndex = -1;
                    }
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 23: // 0x17
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 31: // 0x1f
                if (stateChanged) {
                    stateEntered = false;
                    setSoftKeys(false, true);
                    addSoftKeyRegions();
                    // Slot 2 covers the whole screen with type 0; on screen 31, processRegions
                    // turns a drag on it into text scrolling instead of a key.
                    setRegionBounds(2, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    // Group 31 feeds the event to the fixed slots, the list and hitRects, in that
                    // order; each later handler sees -1 if an earlier one consumed the event.
                    processHitRects();
                    processNothing();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 32: // 0x20
                if (stateChanged) {
                    stateEntered = false;
                    setSoftKeys(false, false);
                    addSoftKeyRegions();
                    // Depending on ac3Channel and deathCount, touches go either to slot 5, which
                    // holds its key over the whole screen, or to the list rebuilt from
                    // tileOffsets.
                    if (GameScreen.ac3Channel == 2 && GameScreen.deathCount >= 2) {
                        setRegionBounds(5, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    } else {
                        rebuildRegions(getMenuCount(), GameScreen.tileOffsets);
                    }
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 37: // 0x25
                if (stateChanged) {
                    stateEntered = false;
                    setSoftKeys(true, true);
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    processHitRects();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 35: // 0x23
                if (stateChanged) {
                    stateEntered = false;
                    setSoftKeys(true, false);
                    addSoftKeyRegions();
                    // The full-screen slot 2 sends its key here, because the scrolling behaviour
                    // of processRegions applies only to screen 31.
                    setRegionBounds(2, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    processHitRects();
                    processNothing();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 33: // 0x21
                if (stateChanged) {
                    stateEntered = false;
                    // The left soft key is offered unless a modal dialog is open; on scene 35 with
                    // ac3Channel 1 it is offered even with the dialog open.
                    if (GameScreen.modalDialogOpen && (GameScreen.sceneId != 35 || GameScreen.ac3Channel != 1)) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(true, false);
                    }
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 26: // 0x1a
                if (stateChanged) {
                    stateEntered = false;
                    setSoftKeys(false, true);
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 27: // 0x1b
                if (stateChanged) {
                    stateEntered = false;
                    // menu is reused to hold the layout type, which selects the buttons added
                    // below.
                    menu = getLayoutType();
                    dragActive = false;
                    hoverIndex = -1;
                    lastHover = -1;
                    touchMode = 0;
                    pendingSelect = false;
                    // sub becomes screenHeight minus 200, the top of a 280 by 280 pad square at x
                    // -80. Its centre, (60, screenHeight - 60), is the point computeHoverKey
                    // measures from. With a 320-pixel screen, the square spans y 120 to 400 and is
                    // centred at 260.
                    sub = menuBaseY - 60 - 80;
                    // Reuse the pad entry if present, else a free slot, else append one
                    int idx = 0;
                    int j = 0;
                    while (true) {
                        if (idx >= hitCount) {
                            idx = -1;
                            break;
                        }
                        if (hitRects[j] == 10000) {
                            break;
                        }
                        j += 6;
                        ++idx;
                    }
                    if (idx == -1) {
                        j = 0;
                        for (int i = 0; i < hitCount; ++i) {
                            if ((hitRects[j + 5] & 1) == 0) {
                                idx = i;
                                break;
                            }
                            j += 6;
                        }
                    }
                    // A new entry is appended only while fewer than 20 exist.
                    if (idx == -1 && hitCount < 20) {
                        idx = hitCount;
                        ++hitCount;
                    }
                    if (idx >= 0) {
                        j = idx * 6;
                        hitRects[j] = 10000;
                        hitRects[j + 1] = -80;
                        hitRects[j + 2] = sub;
                        hitRects[j + 3] = 280;
                        hitRects[j + 4] = 280;
                        // Flags 3 set the 1 and 2 bits, so processHitRects tests the pad.
                        hitRects[j + 5] = 3;
                    }
                    // Keep the entries sorted by id for findHitIndex
                    final int[] temp = new int[6];
                    j = 0;
                    for (int swapPass = 0; swapPass < hitCount - 1; ++swapPass) {
                        int idx2 = j + 6;
                        for (int i = swapPass + 1; i < hitCount; ++i) {
                            if (hitRects[j] > hitRects[idx2]) {
                                System.arraycopy(hitRects, j, temp, 0, 6);
                                System.arraycopy(hitRects, idx2, hitRects, j, 6);
                                System.arraycopy(temp, 0, hitRects, idx2, 6);
                            }
                            idx2 += 6;
                        }
                        j += 6;
                    }
                    dragActive = true;
                    // Slot 5 is always built here, type 0, from page 14 entry 1. Slot 14 is added
                    // except in layouts 9 and 10 and on levels 2 and 6; its key -9998 becomes 49
                    // or 51 in pressKey.
                    addRegionFromTable(5, 14, 1, 0);
                    if (menu != 9 && menu != 10 && GameScreen.levelIndex != 2 && GameScreen.levelIndex != 6) {
                        addRegionFromTable(14, 14, 2, 0);
                    }
                    // The layout type chooses the soft keys and extra slots. Layouts 7, 8 and 11
                    // build slot 13 from page 14 entry 4 here, because addSoftKeyRegions leaves
                    // slot 13 alone on screen 27.
                    if (menu == 9) {
                        setSoftKeys(true, false);
                    } else if (menu == 10) {
                        setSoftKeys(true, false);
                        addRegionFromTable(0, 14, 3, 0);
                    } else if (menu == 7) {
                        setSoftKeys(true, true);
                        addRegionFromTable(13, 14, 4, 1);
                    } else if (menu == 8) {
                        setSoftKeys(true, true);
                        addRegionFromTable(13, 14, 4, 1);
                    } else if (menu == 11) {
                        setSoftKeys(true, true);
                        addRegionFromTable(13, 14, 4, 1);
                    } else if (menu == 12) {
                        setSoftKeys(true, false);
                        setupRegion(0, GameScreen.sprites[6], 19, 0, 0, 0, 1);
                    } else if (menu == 4) {
                        setSoftKeys(true, false);
                    }
                    addSoftKeyRegions();
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    // In layout 12, slot 0 is moved on every step to a 100 by 100 square in the
                    // bottom-right corner, replacing the box from its sprite; on a 480 by 320
                    // screen it spans x 380 to 480 and y 220 to 320.
                    if (getLayoutType() == 12) {
                        int cornerX = Screen.screenWidth - 100;
                        int cornerY = Screen.screenHeight - 100;
                        regions[0][0] = cornerX;
                        regions[0][1] = cornerY;
                        regions[0][2] = 100;
                        regions[0][3] = 100;
                    }
                    processRegions();
                    // This group has no list step. After the fixed slots, processHitRects sets the
                    // 4 bit on the pad entry while the finger is inside it.
                    processHitRects();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 20: // 0x14
                if (stateChanged) {
                    stateEntered = false;
                    if (GameScreen.modalDialogOpen) {
                        setSoftKeys(false, false);
                    } else if (GameScreen.screenId != 20) {
                        setSoftKeys(false, true);
                    }
                    addSoftKeyRegions();
                    GameScreen.selectedIndex = -1;
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    updateRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 28: // 0x1c
                if (stateChanged) {
                    stateEntered = false;
                    setSoftKeys(true, true);
                    addSoftKeyRegions();
                    // Here the whole-screen slot 5 is type 1, so it taps its key on lift instead
                    // of holding it.
                    setRegionBounds(5, 0, 0, Screen.screenWidth, Screen.screenHeight, 1);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    processHitRects();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
            case 29: // 0x1d
                if (stateChanged) {
                    stateEntered = false;
                    setRegionBounds(5, 0, 0, Screen.screenWidth, Screen.screenHeight, 0);
                    addSoftKeyRegions();
                }
                if (transitionDelay < 0) {
                    processRegions();
                    if (lastHitTarget != hitTarget) {
                        if (lastHitTarget >= 0) {
                            releaseHoverKey();
                        }
                        lastHitTarget = hitTarget;
                    }
                    if (pendingHit >= 0) {
                        releaseHoverKey();
                        pendingHit = -1;
                    }
                }
                break;
        }
        // Direction pad: while the finger is inside the pad entry, the key for its sector is held
        // down. Moving to another sector releases the old key before pressing the new one in the
        // same step. Leaving the pad or lifting releases whatever is held. This part runs only
        // with the pad set up, no menu open and touchMode 0.
        if (dragActive && !GameScreen.menuOpen && dragActive && touchMode == 0) {
            int hit = findHitIndex(10000);
            flag2 = (hit >= 0 && (hitRects[hit * 6 + 5] & 4) != 0);
            if (flag2) {
                // Example: sliding from the sector of angleIndex[0] to that of angleIndex[1]
                // releases the first code and presses the second. Moving into the dead zone gives
                // -1, which releases the held key and presses nothing.
                hoverIndex = computeHoverKey();
                if (lastHover != hoverIndex) {
                    if (lastHover >= 0) {
                        releaseKey(lastHover);
                        lastHover = -1;
                    }
                    if (hoverIndex >= 0) {
                        lastHover = hoverIndex;
                        pressKey(hoverIndex);
                    }
                }
            } else {
                if (hoverIndex >= 0) {
                    releaseKey(hoverIndex);
                }
                if (lastHover >= 0) {
                    releaseKey(lastHover);
                }
                hoverIndex = -1;
                lastHover = -1;
            }
        }
        dirty = false;
    }

    static {
        // menuBaseY and the pad centre are fixed here from Screen.screenHeight, so a later change
        // of screen height does not move the pad. touchMode starts at -1, which keeps pad tracking
        // off until case 27 sets it to 0.
        menuBaseY = Screen.screenHeight - 60;
        angleIndex = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
        dragBaseY = StateTable.menuBaseY;
        dragActive = false;
        touchMode = -1;
        hoverIndex = -1;
        lastHover = -1;
        pendingSelect = false;
        softKeyLocked = false;
    }
}
