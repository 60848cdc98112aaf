/*
 * Turns pointer events into key presses and list selections for the game's menus and play screens,
 * keeping its state in one lazily created instance plus static fields that other code reads. The
 * pointer callbacks only record the latest coordinates and an action code (1 from
 * onPointerPressed, 0 from onPointerDragged, 2 from onPointerReleased, -1 for none), and update
 * consumes them. On each call, update first releases keys tapped during the previous update. It
 * then rebuilds buttons, list hit boxes and regions when the mapped state, screen type or
 * GameState.cl changes. Next it runs the branch for the current state, which hit-tests buttons
 * (updateButtons), list boxes (handleSwipe) and regions (updateRegions). Keys leave through
 * pressKey and releaseKey to the shared GameState, and in state 27 a held direction key is derived
 * from where a touch sits relative to the centre of a square swipe pad region.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class MenuTouchController implements GameCanvas {
    /**
     * Created by the first getInstance call; every later call returns this same object.
     */
    private static MenuTouchController instance;
    /**
     * Receiver of every forwarded key event, through state.c on press and state.d on release;
     * static so the static pressKey and releaseKey can reach it, and assigned only by the
     * constructor.
     */
    private static GameState state;
    /**
     * Set by onPointerPressed when a touch lands beyond (385, 215) while GameState.gm is 27;
     * nothing in this class clears it again.
     */
    public static boolean quitTapped = false;
    /**
     * Initialised when the class loads and refreshed at the same moment quitTapped is set.
     */
    public static long lastTouchTime = System.currentTimeMillis();

    /**
     * Equals DesignSize.fc - 75; it is the vertical centre of the swipe pad region built in update
     * state 27 and the y origin that computeSwipeCode measures from.
     */
    public static final int layoutBase = DesignSize.fc - 100 + 25;
    // key codes for the twelve swipe directions
    private static int[] directionCodes = {0x36, 0x39, 0x38, 0x38, 0x37, 0x34, 0x34, 0x31, 0x32, 0x32, 0x33, 0x36,};
    /**
     * Used as the y of the swipe pad centre: computeSwipeCode subtracts it from touchDownY, while
     * the x centre there is the constant 80.
     */
    private static int baseX = layoutBase;

    /**
     * True only after update state 27 has laid out its buttons and the swipe pad; it gates the
     * direction-key logic at the end of update and releaseSelectedTouch, and every rebuild clears
     * it.
     */
    public static boolean buttonsReady = false;
    /**
     * Direction key computed from the latest swipe position, or -1; other code reads it through
     * getPendingButton.
     */
    private static int pendingButton = -1;
    /**
     * Direction key currently held down by the swipe pad, or -1; kept so it can be released when
     * the direction changes or the pad stops being touched.
     */
    private static int activeButton = -1;
    /**
     * 0 selects the held-key swipe behaviour at the end of update; any other value makes
     * releaseSelectedTouch send a one-shot tap instead.
     */
    private static int buttonMode = -1;
    private static boolean overlayShown = false;

    /**
     * True between pressKey and releaseKey of the special code -9998, which only button 14
     * carries.
     */
    public static boolean softKeyPressed = false;

    /**
     * Number of 5-int records used in hitBoxes; addHitBox stops adding at 20, the array's
     * capacity.
     */
    private int entryCount;
    /**
     * Box chosen by the last select action (0 or 2) in handleSwipe, or -1; a later action 1 only
     * activates when it lands on this same box.
     */
    private int hitIndex;
    private int selection;
    private TouchEntry pendingEntry;

    /**
     * Mapped state (getMenuMode), screen type and GameState.cl seen on the previous update; any
     * difference among the three triggers a full rebuild of the touch layout.
     */
    private int lastState = -1;
    private int lastMode = -1;
    private int lastLayout = -1;

    /**
     * True only during the update in which a rebuild happened; each branch of update's switch uses
     * it to run its one-time setup.
     */
    private boolean stateChanged = true;

    /**
     * One flag per buttons row, set by markButtonPressed for keys pressed as a single tap that
     * must be released on the next update.
     */
    private boolean[] buttonPressed = new boolean[15];

    /**
     * Tells updatePressStates that at least one buttonPressed flag is set, so the release loop can
     * be skipped otherwise.
     */
    private boolean needsRelease = false;

    /**
     * Per-state input handling runs only while this is negative; clearTouch sets it to -1, and an
     * update without a rebuild counts it down while it is still 0 or more.
     */
    private int delay = 0;

    private boolean layoutPending = false;

    /**
     * Set when the screen type or GameState.cl changes but not when only the mapped state does; it
     * makes the rebuild reload list hit boxes from GameState.gr.
     */
    private boolean needsTouchInit = false;

    // per button: x, y, w, h, key code, state, type, unused
    private int[][] buttons = {{-1, -1, -1, -1, 48, 0, 0, 0},
        {-1, -1, -1, -1, 49, 0, 0, 0},
        {-1, -1, -1, -1, 50, 0, 0, 0},
        {-1, -1, -1, -1, 51, 0, 0, 0},
        {-1, -1, -1, -1, 52, 0, 0, 0},
        {-1, -1, -1, -1, 53, 0, 0, 0},
        {-1, -1, -1, -1, 54, 0, 0, 0},
        {-1, -1, -1, -1, 55, 0, 0, 0},
        {-1, -1, -1, -1, 56, 0, 0, 0},
        {-1, -1, -1, -1, 57, 0, 0, 0},
        {-1, -1, -1, -1, 35, 0, 0, 0},
        {-1, -1, -1, -1, 42, 0, 0, 0},

        {-1, -1, -1, -1, -6, 0, 0, 0},
        {-1, -1, -1, -1, -7, 0, 0, 0},
        {-1, -1, -1, -1, -9998, 0, 0, 0}

    };
    // per button: frame, x, y, flags used when drawing
    private int[][] buttonFrames = {{-1, -1, -1, 0},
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
     * Layout handed to drawButton for each button; null makes drawButton skip that button.
     * setButton fills it and each rebuild empties it.
     */
    private GameLayout[] buttonImages = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    /**
     * Touch y when a scroll drag began on a type-0 button under GameState.gm 31, or -1;
     * scrollDelta is the clamped offset from it.
     */
    private int dragStartY = -1;
    private int scrollDelta = 0;
    /**
     * Button drawn with its alternate frame while focusTimer is positive; setFocusedButton sets
     * the timer to 1 and updateButtons counts it down first, so the highlight lasts only until the
     * next updateButtons call.
     */
    private int focusedButton = -1;
    private int focusTimer = 0;

    // hit boxes of 5 ints each: x, y, w, h, action
    private int[] hitBoxes = new int[100];
    // regions of 6 ints each: id, x, y, w, h, flags
    private int[] regions = new int[120];
    /**
     * Number of 6-int records in regions, at most 20; findRegion needs these records sorted
     * ascending by id.
     */
    private int regionCount = 0;

    /**
     * Action seen by the previous updateRegions call; lets the -1 case clear the touched bits once
     * after a touch ends instead of on every idle update.
     */
    private int lastTouchMode = -9999;
    /**
     * Copied from the pending touch by each updateRegions call while regions exist;
     * computeSwipeCode reads these, so the direction follows the latest drag position rather than
     * the first contact.
     */
    private int touchDownX = -9999;
    private int touchDownY = -9999;
    /**
     * Index in regions (position, not id) of the region touched by this update's action 0 or 2;
     * updateRegions resets it to -1 on each call.
     */
    private int hitId = -1;
    /**
     * hitId from the previous update; when the two differ and this one was valid, update calls
     * releaseSelectedTouch.
     */
    private int prevHitId = -1;
    /**
     * Id (not index) of the region hit by an action 1, or -1; update passes it on through
     * releaseSelectedTouch and resets it.
     */
    private int releasedId = -1;
    private TouchEntry[] entries = new TouchEntry[20];
    private int reservedIndex = -1;
    private int baseSelection = -9999;
    private int cursorBase = -9999;
    private int menuIndex = -1;
    private int menuBase = -9999;
    private int menuBaseAlt = -9999;
    private boolean resetPending = false;
    private int[] extraFlags = {0, 0, 0, 0};
    private int[] extraValues = {0, 0, 0, 0};
    private boolean leftSoftKeyVisible = false;
    private boolean rightSoftKeyVisible = false;

    /**
     * Pending touch action: -1 none, 0 from onPointerDragged, 1 from onPointerPressed, 2 from
     * onPointerReleased. touchX and touchY hold -9999 while nothing is pending.
     */
    private int touchAction = -1;
    private int touchX;
    private int touchY;

    /**
     * Returns -1 whenever no swipe direction has been computed or releaseSelectedTouch has just
     * cleared it.
     */
    public static int getPendingButton() {
        return pendingButton;
    }

    /**
     * Private so the only instance comes from getInstance; it stores the GameState in the static
     * field and marks the touch position as absent with -9999.
     */
    private MenuTouchController(GameState gameState) {
        state = gameState;
        touchX = -9999;
        touchY = -9999;
    }

    /**
     * Runs the list hit-box logic on whatever touch is pending; the branches of update that call
     * it ignore the returned index.
     */
    private int handleTouch() {
        return handleSwipe(touchX, touchY, touchAction);
    }

    /**
     * Finds the first hit box containing (x, y) and applies the action: 0 or 2 selects that box, 1
     * activates it only if it was the box selected before, and any other action just reports the
     * index. Returns the box index, or -1 when nothing is hit or the action is -1.
     */
    private int handleSwipe(int x, int y, int action) {
        if (action != -1) {
            int index = 0;
            int offset = 0;
            while (true) {
                // Scanning past the last stored box means no hit; index -1 then falls through to
                // the deselect handling after the switch.
                if (index >= entryCount) {
                    index = -1;
                    break;
                }
                int boxX = hitBoxes[offset];
                int boxY = hitBoxes[offset + 1];
                int boxW = hitBoxes[offset + 2];
                int boxH = hitBoxes[offset + 3];
                offset += 5;
                // Left and top edges are inside, right and bottom edges are not: a box at x 10
                // with width 20 takes x 10 through 29.
                if (x >= boxX && y >= boxY && x < boxX + boxW && y < boxY + boxH) {
                    break;
                }
                index++;
            }
            if (index >= 0) {
                switch (action) {
                    // Select: remember the box and write index plus a base value into the
                    // GameState field the current flags pick, without firing any key.
                    case 0:
                    case 2:
                        hitIndex = index;
                        // With GameState.cA only two outcomes exist: box 0 writes 1 to bX and any
                        // other box writes 0.
                        if (GameState.cA) {
                            GameState.bX = index == 0 ? 1 : 0;
                        } else if (GameState.gm == 24) {
                            if (GameState.cR) {
                                GameState.cs = GameState.dw + index;
                            } else {
                                // cS is raised only when cm actually changes: with cm equal to dt
                                // + 1, touching box 3 sets cm to dt + 3 and raises cS, while
                                // touching box 1 again does not.
                                if (GameState.cm != GameState.dt + index) {
                                    GameState.cS = true;
                                }
                                GameState.cm = GameState.dt + index;
                            }
                        } else if (GameState.gm == 25 && !GameState.cA) {
                            if (GameState.cX) {
                                GameState.y = GameState.z + index;
                            } else {
                                GameState.w = GameState.x + index;
                            }
                        } else {
                            GameState.bV = GameState.bW + index;
                        }
                        GameState.dl = true;
                        return index;
                    // Activate: fires only when the same box was selected first, so a touch that
                    // is selected on one box and then arrives on another box just clears the
                    // pending touch.
                    case 1:
                        if (hitIndex == index) {
                            int boxX = hitBoxes[index * 5];
                            int boxY = hitBoxes[index * 5 + 1];
                            int boxW = hitBoxes[index * 5 + 2];
                            int boxH = hitBoxes[index * 5 + 3];
                            // The position is checked again with strict bounds on all four edges,
                            // so a touch exactly on a box's left or top edge can select it but
                            // does not activate it.
                            if (touchX > boxX && touchY > boxY && touchX < boxX + boxW && touchY < boxY + boxH) {
                                if (GameState.cA) {
                                    GameState.bX = index == 0 ? 1 : 0;
                                } else if (GameState.gm == 24) {
                                    if (GameState.cR) {
                                        GameState.cs = GameState.dw + index;
                                    } else {
                                        GameState.cm = GameState.dt + index;
                                    }
                                } else if (GameState.gm == 25 && !GameState.cA) {
                                    if (GameState.cX) {
                                        GameState.y = GameState.z + index;
                                    } else {
                                        GameState.w = GameState.x + index;
                                    }
                                } else {
                                    GameState.bV = GameState.bW + index;
                                }
                                // Fires the box's stored key, which addHitBox writes as 53 for
                                // every box; markButtonPressed then finds button 5, the row whose
                                // key code is 53, so updatePressStates releases it on the next
                                // update.
                                pressKey(hitBoxes[index * 5 + 4]);
                                markButtonPressed(hitBoxes[index * 5 + 4]);
                            }
                        } else {
                            // A different box drops the pending touch and sets delay to -1 without
                            // firing anything.
                            clearTouch();
                        }
                        GameState.dl = true;
                        return index;
                    default:
                        return index;
                }
            }
            // Touch outside every box after a selection: hitIndex becomes -1, and for GameState.gm
            // 17, 20, 21, 22 or 23 with cA false, bV is set to -1 as well.
            if (hitIndex >= 0) {
                hitIndex = index;
                if (!GameState.cA && (GameState.gm == 20 || GameState.gm == 21 || GameState.gm == 22
                    || GameState.gm == 17 || GameState.gm == 23)) {
                    GameState.bV = -1;
                    return index;
                }
            }
            return index;
        }
        return -1;
    }

    /**
     * Maps the touchDown position, taken relative to (80, baseX), to one of twelve direction
     * codes, or -1 inside a dead zone. Each quadrant is folded onto positive major and minor
     * distances with a base index of 0, 3, 6 or 9, then split into three bands by the squared
     * ratio minor/major in 8.8 fixed point.
     */
    private int computeSwipeCode() {
        int dx = (touchDownX - 80);
        int dy = (touchDownY - baseX);

        int major, minor, dir, outIndex;
        // Both negative uses base 6; only dx negative uses base 3 with major along y; only dy
        // negative uses base 9 with major along -y; otherwise base 0 with major along x.
        if ((dx < 0) && (dy < 0)) {
            major = -dx;
            minor = -dy;
            dir = 6;
        } else if (dx < 0) {
            major = dy;
            minor = -dx;
            dir = 3;
        } else if (dy < 0) {
            major = -dy;
            minor = dx;
            dir = 9;
        } else {
            major = dx;
            minor = dy;
            dir = 0;
        }

        // Dead zone: both distances under 20 gives -1, for example a touch at (95, baseX + 10),
        // where major is 15 and minor is 10.
        if ((major < 20) && (minor < 20)) {
            return -1;
        }

        int outCode;
        // major can be 0 here only when minor is at least 20, so the steepest band is taken
        // without dividing.
        if (major == 0) {
            outIndex = dir + 2;
            outCode = directionCodes[outIndex];
        } else {
            // slopeSq approximates (minor/major)² × 256. For dx 100, dy 30: slope = 7680 / 100 =
            // 76 and slopeSq = 5776 >> 8 = 22, at most 85, so index 0. For dx -30, dy -40: major
            // 30, minor 40, slope = 10240 / 30 = 341, slopeSq = 116281 >> 8 = 454, between 85 and
            // 768, so index 7.
            int slope = (minor << 8) / major;
            int slopeSq = slope * slope >> 8;
            // 85 / 256 and 768 / 256 put the ratio bounds near 0.58 and 1.73, so each quadrant
            // splits into three bands of about 30 degrees.
            if (slopeSq <= 85) {
                outIndex = dir;
                outCode = directionCodes[outIndex];
            } else if (slopeSq <= 768) {
                outIndex = dir + 1;
                outCode = directionCodes[outIndex];
            } else {
                outIndex = dir + 2;
                outCode = directionCodes[outIndex];
            }
        }

        return outCode;
    }

    /**
     * Folds several GameState.gm values into one shared state for update's switch: 10 becomes 6;
     * 17, 20 and 21 become 20; 14, 18 and 19 become 15; every other value passes through
     * unchanged.
     */
    private static int getMenuMode() {
        if (GameState.gm == 10) {
            return 6;
        }
        if ((GameState.gm == 20) || (GameState.gm == 21) || (GameState.gm == 17)) {
            return 20;
        }
        if ((GameState.gm == 14) || (GameState.gm == 18) || (GameState.gm == 19)) {
            return 15;
        }
        return GameState.gm;
    }

    /**
     * Replaces the hit-box list with the first count rows of boxes, each read as x, y, w, h, and
     * clears hitIndex so no earlier selection can be activated. A count of -1 from getMenuCount
     * adds nothing, and rows past the twentieth are dropped by addHitBox.
     */
    private void addHitBoxes(int count, int[][] boxes) {
        resetHitBoxes();
        int i = 0;
        while (i < count) {
            addHitBox(boxes[i][0], boxes[i][1],
                boxes[i][2], boxes[i][3], 53);
            i++;
        }
        hitIndex = -1;
    }

    /**
     * Only records which soft keys should appear; updateSoftKeys turns the two flags into buttons
     * 12 and 13.
     */
    private void setSoftKeys(boolean leftVisible, boolean rightVisible) {
        leftSoftKeyVisible = leftVisible;
        rightSoftKeyVisible = rightVisible;
    }

    private void setFocusedButton(int index) {
        focusedButton = index;
        focusTimer = 1;
    }

    /**
     * Appends one 5-int record while fewer than 20 are stored; the action slot is written as 53
     * whatever action is passed in.
     */
    private void addHitBox(int x, int y, int w, int h, int action) {
        if (entryCount < 20) {
            this.hitBoxes[(this.entryCount * 5)] =
                x;
            this.hitBoxes[(this.entryCount * 5 + 1)] =
                y;
            this.hitBoxes[(this.entryCount * 5 + 2)] =
                w;
            this.hitBoxes[(this.entryCount * 5 + 3)] =
                h;
            this.hitBoxes[(this.entryCount * 5 + 4)] = 53;
            entryCount++;
        }
    }

    /**
     * Binary search over the id in the first slot of each region record, with count as the
     * exclusive upper end of the range. Returns the record index on a match and -1 once the range
     * is empty, so records must already be sorted by id, as update state 27 arranges.
     */
    private int findRegion(int id) {
        int count = this.regionCount;
        int low = 0;
        int mid;
        while (count > low) {
            mid = (count - low >> 1) + low;
            int value = this.regions[mid * 6];
            if (id > value) {
                low = mid;
                continue;
            }
            if (id >= value) {
                return mid;
            }
            count = mid;
        }
        return -1;
    }

    /**
     * Second half of a tap: releases each key that markButtonPressed queued during the previous
     * update and clears its flag. When a key is released, the pending touch action is dropped too,
     * so that touch is not processed again in this update.
     */
    private void updatePressStates() {
        int i;
        if (needsRelease) {
            needsRelease = false;
            i = 0;
            while (i < 15) {
                if (this.buttonPressed[i]) {
                    releaseKey(this.buttons[i][4]);
                    touchAction = -1;

                    this.buttonPressed[i] = false;
                }
                i++;
            }
        }
    }

    /**
     * Hands the button's layout its stored frame, x, y and flags, or frame + 1 when the button is
     * held (state 2) or is the enabled focused button while focusTimer is positive. Buttons
     * without a layout are skipped, whatever their state.
     */
    public final void drawButton(ClipRegion region, int index) {
        if (buttonImages[index] != null) {
            boolean i = this.buttons[index][5] == 2;
            if (!i) {
                if ((index == this.focusedButton)
                    && (this.buttons[index][5] == 1)
                    && (this.focusTimer > 0)) {
                    i = true;
                }
            }
            if (!i) {
                this.buttonImages[index]
                    .a(region, buttonFrames[index][0], buttonFrames[index][1],
                        buttonFrames[index][2], buttonFrames[index][3], 0, 0);
            } else {
                this.buttonImages[index]
                    .a(region, buttonFrames[index][0] + 1, buttonFrames[index][1],
                        buttonFrames[index][2], buttonFrames[index][3], 0, 0);
            }
        }
    }

    /**
     * Stores the hit rectangle, marks the button enabled and idle (state 1) and sets its type from
     * param. Buttons 4 and 6 are widened by 10 on each side, so x 100 with width 40 becomes x 90
     * with width 60.
     */
    public final void setButtonRect(int index, int x, int y, int w, int h, int param) {
        if ((index == 4) || (index == 6)) {
            this.buttons[index][0] = (x - 10);
        } else {
            this.buttons[index][0] = x;
        }
        this.buttons[index][1] = y;
        if ((index == 4) || (index == 6)) {
            this.buttons[index][2] = (w + 20);
        } else {
            this.buttons[index][2] = w;
        }
        this.buttons[index][3] = h;
        this.buttons[index][5] = 1;
        this.buttons[index][6] = param;
    }

    /**
     * Forwards the key code to state.c; the special code -9998 instead sets softKeyPressed and
     * forwards 49 or 51, chosen by ScreenPos.bA.ac().
     */
    private static void pressKey(int key) {
        if (key != -9998) {
            state.c(key);
        } else {
            softKeyPressed = true;
            if (ScreenPos.bA.ac()) {
                state.c(49);
            } else {
                state.c(51);
            }
        }
    }

    /**
     * Mirror of pressKey through state.d; for -9998 it chooses between 49 and 51 again, so it
     * releases the code that was pressed only if ScreenPos.bA.ac() gives the same answer as at
     * press time.
     */
    private static void releaseKey(int key) {
        if (key != -9998) {
            state.d(key);
        } else {
            softKeyPressed = false;
            if (ScreenPos.bA.ac()) {
                state.d(49);
            } else {
                state.d(51);
            }
        }
    }

    /**
     * Records the touch as action 2 and runs list hit-testing at once, so a list box is selected
     * before the next update; update's branches then see the same action again. Under GameState.gm
     * 36 the raw coordinates go only to Closeable.m.
     */
    void onPointerReleased(int x, int y) {


        if (GameState.gm == 36) {
            Closeable.m(x, y);
            return;
        }


        int[] point = makePoint(x, y);
        int i = point[0];
        int j = point[1];

        this.touchX = i;
        this.touchY = j;
        this.touchAction = 2;

        handleSwipe(this.touchX, this.touchY, this.touchAction);
    }

    /**
     * Only records the position with action 0; all processing waits for update. Under GameState.gm
     * 36 the coordinates go only to Closeable.h.
     */
    void onPointerDragged(int x, int y) {

        if (GameState.gm == 36) {
            Closeable.h(x, y);
            return;
        }

        int[] point = makePoint(x, y);
        int i = point[0];
        int j = point[1];

        this.touchX = i;
        this.touchY = j;
        this.touchAction = 0;
    }

    /**
     * Records action 1 for update to handle. The corner test uses the raw coordinates and needs
     * GameState.gm 27; under gm 36 the touch goes only to Closeable.g.
     */
    void onPointerPressed(int x, int y) {

        if (x > 385 && y > 215 && GameState.gm == 27) {
            quitTapped = true;
            lastTouchTime = System.currentTimeMillis();
        }

        if (GameState.gm == 36) {
            Closeable.g(x, y);
            return;
        }
        int[] point = makePoint(x, y);
        int i = point[0];
        int j = point[1];

        this.touchX = i;
        this.touchY = j;
        this.touchAction = 1;
    }

    /**
     * The GameState argument is used only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static MenuTouchController getInstance(GameState gameState) {
        if (instance == null) {
            instance = new MenuTouchController(gameState);
        }
        return instance;
    }

    /**
     * Strict test: points on any edge are outside, so a region at x 0 with width 360 accepts x 1
     * through 359.
     */
    private static boolean isPointInside(int x, int y, int i2, int j2, int k2, int l2) {
        return (x > i2) && (y > j2) && (x < i2 + k2) && (y < j2 + l2);
    }

    /**
     * Returns the coordinates unchanged in a new two-element array.
     */
    private static int[] makePoint(int x, int y) {
        return new int[]{x, y};
    }

    /**
     * Runs in a fixed order: release the previous update's tapped keys, detect a change and
     * rebuild, run the branch for lastState, then drive the swipe-pad direction key. Releasing
     * first means a key tapped in the last update goes up before any new press can happen.
     */
    public final void update() {
        boolean changed = false;


        this.updatePressStates();


        // The rebuild key has three parts; a change in screen type or GameState.cl also asks for
        // list hit boxes to be reloaded, while a change of mapped state alone does not.
        int i = getMenuMode();
        int screenType = getScreenType();
        int j = GameState.cl;


        if ((i != lastState) || (j != lastLayout) || (screenType != lastMode)) {
            lastState = i;
            if (lastLayout != j) {
                needsTouchInit = true;
                lastLayout = j;
            }
            if (lastMode != screenType) {
                needsTouchInit = true;
                lastMode = screenType;
            }
            changed = true;
        } else {
            changed = false;
        }

        stateChanged = changed;

        if (stateChanged) {
            // Rebuild: drop the pending touch (which also sets delay to -1), empty the hit boxes
            // and regions, and zero every button column except the key code in column 4, leaving
            // each button hidden, of type 0 and without a layout.
            clearTouch();
            resetHitBoxes();
            int k;
            for (k = 0; k < buttons.length; k++) {
                buttonImages[k] = null;

                for (int m = 0; m < buttons[k].length; m++) {
                    if (m != 4) {
                        buttons[k][m] = 0;
                    }
                }
            }
            this.regionCount = 0;
            this.selection = 0;
            this.pendingEntry = null;

            GameState.aN();

            // Soft keys start hidden and each branch below turns on the ones it needs.
            softKeyPressed = false;
            setSoftKeys(false, false);

            for (k = 0; k < buttons.length; k++) {
                hideButton(k);
            }

            resetPending = false;
            this.baseSelection = -1;
            this.cursorBase = -1;
            this.menuIndex = -1;
            this.menuBase = -1;
            this.menuBaseAlt = -1;

            // Swipe-pad handling stays off until state 27 sets this flag again during its setup.
            buttonsReady = false;

            if (needsTouchInit) {
                StringBuffer sb = new StringBuffer();
                sb.append("init touch for menu: ").append(getMenuCount()).toString();
                // GameState.gr supplies one x, y, w, h row per list entry; getMenuCount gives -1
                // when it is null, which adds no boxes.
                addHitBoxes(getMenuCount(), GameState.gr);
                needsTouchInit = false;
            }
        } else if (this.delay >= 0) {
            // Without a rebuild, delay counts down while it is 0 or more, so the branches below
            // wait until it reaches -1.
            this.delay -= 1;
        }

        // Each branch does its setup only on the rebuild update, then, once delay is negative,
        // hit-tests its buttons, lists and regions. The closing prevHitId and releasedId checks
        // turn a region touch that moved off or got an action 1 into a releaseSelectedTouch call.
        switch (lastState) {
            case 3:
                if (stateChanged) {
                    layoutPending = false;
                    // No soft key flag is turned on here, so updateSoftKeys keeps buttons 12 and
                    // 13 hidden.
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 4:
                if (stateChanged) {
                    layoutPending = false;
                    // Button 5 becomes a type-0 button spanning from (0, 0) with size
                    // DesignSize.fb × DesignSize.fc and no layout, so a touch action 0 or 2
                    // anywhere in it holds key 53 until an action 1 arrives; handleTouch is not
                    // called, so list boxes are ignored in this state.
                    setButtonRect(5, 0, 0, DesignSize.fb, DesignSize.fc, 0);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 5:
                if (stateChanged) {
                    layoutPending = false;
                    // Same setup and input handling as state 4.
                    setButtonRect(5, 0, 0, DesignSize.fb, DesignSize.fc, 0);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 6:
                if (stateChanged) {
                    layoutPending = false;
                    // cA without cI hides both soft keys, cI shows only the left one, and
                    // otherwise only the right one is shown.
                    if (GameState.cA && !GameState.cI) {
                        setSoftKeys(false, false);
                    } else if (GameState.cI) {
                        setSoftKeys(true, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    // Buttons 2 and 8 take frames 19 and 21 of GameState.gS[6] as tap buttons; the
                    // gm test leaves them out when state 6 was reached through gm 10, which
                    // getMenuMode maps here.
                    if (!GameState.cA && GameState.gm != 10) {
                        setButton(2, GameState.gS[6], 19, DesignSize.fy, 115, 0, 1);
                        setButton(8, GameState.gS[6], 21, DesignSize.fz, 317, 0, 1);
                    }
                    updateSoftKeys();
                }
                if (delay < 0) {
                    // This state refreshes the soft keys on every update, not only on the rebuild.
                    updateSoftKeys();
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 7:
                if (stateChanged) {
                    layoutPending = false;
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    // Unlike state 6, both buttons use DesignSize.fz as their x and are placed
                    // whatever cA is.
                    setButton(2, GameState.gS[6], 19, DesignSize.fz, 115, 0, 1);
                    setButton(8, GameState.gS[6], 21, DesignSize.fz, 317, 0, 1);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 8:
                if (stateChanged) {
                    layoutPending = false;
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 11:
                if (stateChanged) {
                    layoutPending = false;
                    // When GameState.bw is 2 the soft-key flags stay as the rebuild left them, so
                    // updateSoftKeys hides both, and bV is set to -1.
                    if (GameState.bw != 2) {
                        if (GameState.cA) {
                            setSoftKeys(false, false);
                        } else {
                            setSoftKeys(false, true);
                        }
                        updateSoftKeys();
                    } else {
                        GameState.bV = -1;
                    }
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 12:
                if (stateChanged) {
                    layoutPending = false;
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 13:
                if (stateChanged) {
                    layoutPending = false;
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 15:
                if (stateChanged) {
                    layoutPending = false;
                    if (!GameState.cA) {
                        setSoftKeys(false, true);
                    } else {
                        setSoftKeys(false, false);
                    }
                    updateSoftKeys();
                    // Buttons 4 and 6 take their images from GameState.gQ row 23, columns 9 and
                    // 10, as tap buttons; setButtonRect then widens both by 10 on each side.
                    placeButton(4, 23, 9, 1);
                    placeButton(6, 23, 10, 1);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 16:
                if (stateChanged) {
                    layoutPending = false;
                    if (!GameState.cA) {
                        setSoftKeys(false, true);
                    } else {
                        setSoftKeys(false, false);
                    }
                    updateSoftKeys();
                    // Same as state 15 with GameState.gQ row 24, columns 6 and 7.
                    placeButton(4, 24, 6, 1);
                    placeButton(6, 24, 7, 1);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 20:
                if (stateChanged) {
                    layoutPending = false;
                    // When cA is false and gm is 20 itself, neither soft key is turned on; gm 17
                    // and 21, also mapped to state 20, get the right one.
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else if (GameState.gm != 20) {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    // bV starts at -1, the same value handleSwipe writes in these gm values when a
                    // touch leaves every box.
                    GameState.bV = -1;
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 21:
                if (stateChanged) {
                    layoutPending = false;
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    GameState.bV = -1;
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 22:
                if (stateChanged) {
                    layoutPending = false;
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    GameState.bV = -1;
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 23:
                if (stateChanged) {
                    layoutPending = false;
                    if (GameState.cA) {
                        setSoftKeys(false, false);
                    } else {
                        setSoftKeys(false, true);
                    }
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 24:
                if (stateChanged) {
                    layoutPending = false;
                    // Hit boxes are emptied here and refilled by updateBonusMenu on the first
                    // update that finds GameState.cT false.
                    resetHitBoxes();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateBonusMenu();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 25:
                if (stateChanged) {
                    layoutPending = false;
                    // Hit boxes are emptied here and refilled by updateFrontEnd on the first
                    // update that finds GameState.cT false.
                    resetHitBoxes();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateFrontEnd();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 26:
                if (stateChanged) {
                    layoutPending = false;
                    // Only the right soft key is shown; no list boxes or regions are processed in
                    // this state.
                    setSoftKeys(false, true);
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 27:
                if (stateChanged) {
                    layoutPending = false;
                    int type = getScreenType();
                    // Swipe state starts clear, and buttonMode 0 selects the held-key behaviour at
                    // the end of update.
                    buttonsReady = false;
                    pendingButton = -1;
                    activeButton = -1;
                    buttonMode = 0;
                    overlayShown = false;

                    // The pad is 360 × 360 at x -100, so its centre is at x -100 + 180 = 80 and y
                    // padY + 180 = layoutBase, the same point computeSwipeCode measures from.
                    int padY = layoutBase - 100 - 80;

                    // reuse the swipe pad region (id 10000), else a free one, else append
                    int k = 0;
                    int n = 0;
                    // First look for a record that already carries id 10000, so that record is
                    // reused.
                    while (true) {
                        if (k >= this.regionCount) {
                            k = -1;
                            break;
                        }
                        if (this.regions[n] == 10000) {
                            break;
                        }
                        n += 6;
                        k++;
                    }
                    // Next take the first record whose bit 0x1 is clear, which this code treats as
                    // a free slot.
                    if (k == -1) {
                        n = 0;
                        for (int m = 0; m < this.regionCount; m++) {
                            if ((this.regions[(n + 5)] & 0x1) == 0) {
                                k = m;
                                break;
                            }
                            n += 6;
                        }
                    }
                    // Otherwise append, unless all 20 records are taken, in which case no pad
                    // record is written.
                    if (k == -1 && this.regionCount < 20) {
                        k = this.regionCount;
                        this.regionCount += 1;
                    }
                    if (k >= 0) {
                        n = k * 6;
                        this.regions[n] = 10000;
                        this.regions[(n + 1)] = -100;
                        this.regions[(n + 2)] = padY;
                        this.regions[(n + 3)] = 360;
                        this.regions[(n + 4)] = 360;
                        // Flags 3 sets bits 0x1 and 0x2, both of which updateRegions needs before
                        // a region can be hit; bit 0x4 is added while the region is touched.
                        this.regions[(n + 5)] = 3;
                    }

                    // keep regions sorted by id for findRegion
                    int[] temp = new int[6];
                    // Exchange sort: each record is compared with every later one and swapped when
                    // its id is larger, leaving ids ascending.
                    n = 0;
                    for (int i2 = 0; i2 < this.regionCount - 1; i2++) {
                        int i3 = n + 6;
                        for (int i4 = i2 + 1; i4 < this.regionCount; i4++) {
                            if (this.regions[n] > this.regions[i3]) {
                                System.arraycopy(this.regions, n, temp, 0, 6);
                                System.arraycopy(this.regions, i3, this.regions, n, 6);
                                System.arraycopy(temp, 0, this.regions, i3, 6);
                            }
                            i3 += 6;
                        }
                        n += 6;
                    }

                    // From here on the direction-key logic at the end of update and
                    // releaseSelectedTouch are active.
                    buttonsReady = true;
                    if (1 != 0) {
                        if (type != 9) {
                            // Button 5 uses GameState.gQ row 14, column 5 on screen type 9 and
                            // column 1 otherwise, as a type-0 button that acts while held.
                            placeButton(5, 14, 1, 0);
                        } else {
                            placeButton(5, 14, 5, 0);
                        }
                        // Button 14 carries the special code -9998; it is left out on screen types
                        // 9 and 10 and when GameState.cw is 2 or 6.
                        if (type != 9 && type != 10 && GameState.cw != 2 && GameState.cw != 6) {
                            placeButton(14, 14, 2, 0);
                        }
                    }
                    // Types 9, 10, 12 and 4 show only the left soft key; types 7, 8 and 11 show
                    // both and place button 13 from row 14, column 4, because updateSoftKeys
                    // leaves button 13 alone under gm 27. Type 10 adds button 0 from row 14,
                    // column 3, and type 12 adds button 0 from frame 19 of GameState.gS[6].
                    if (type == 9) {
                        setSoftKeys(true, false);
                    } else if (type == 10) {
                        setSoftKeys(true, false);
                        if (buttonsReady) {
                            placeButton(0, 14, 3, 0);
                        }
                    } else if (type == 7) {
                        setSoftKeys(true, true);
                        placeButton(13, 14, 4, 1);
                    } else if (type == 8) {
                        setSoftKeys(true, true);
                        placeButton(13, 14, 4, 1);
                    } else if (type == 11) {
                        setSoftKeys(true, true);
                        placeButton(13, 14, 4, 1);
                    } else if (type == 12) {
                        setSoftKeys(true, false);
                        setButton(0, GameState.gS[6], 19, 0, 0, 0, 1);
                    } else if (type == 4) {
                        setSoftKeys(true, false);
                    }
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    // On screen type 12, button 0's hit area is replaced on each update by a 100 ×
                    // 100 square at (DesignSize.fb - 100, DesignSize.fc - 100); its drawing
                    // position in buttonFrames stays as setButton stored it.
                    if (getScreenType() == 12) {
                        int x = DesignSize.fb - 100;
                        int y = DesignSize.fc - 100;
                        buttons[0][0] = x;
                        buttons[0][1] = y;
                        buttons[0][2] = 100;
                        buttons[0][3] = 100;
                    }
                    updateButtons();
                    // updateRegions only marks the pad as touched; the direction key itself is
                    // handled after the switch.
                    updateRegions();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 28:
                if (stateChanged) {
                    layoutPending = false;
                    // Both soft keys plus a type-0 button 5 filling the whole area; regions are
                    // hit-tested but list boxes are not.
                    setSoftKeys(true, true);
                    updateSoftKeys();
                    setButtonRect(5, 0, 0, DesignSize.fb, DesignSize.fc, 0);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    updateRegions();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 29:
                if (stateChanged) {
                    layoutPending = false;
                    // Whole-area button 5 only; no soft keys, list boxes or regions.
                    setButtonRect(5, 0, 0, DesignSize.fb, DesignSize.fc, 0);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 31:
                if (stateChanged) {
                    layoutPending = false;
                    setSoftKeys(false, true);
                    updateSoftKeys();
                    // Button 2 fills the whole area as type 0; state 31 is reached only with
                    // GameState.gm 31, so updateButtons treats it as a scroll strip that moves
                    // GameState.bT instead of holding key 50.
                    setButtonRect(2, 0, 0, DesignSize.fb, DesignSize.fc, 0);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    updateRegions();
                    updateSlots();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 32:
                if (stateChanged) {
                    layoutPending = false;
                    setSoftKeys(false, false);
                    updateSoftKeys();
                    // Reloads list hit boxes from GameState.gr on entry even when the rebuild did
                    // not, since that reload only happens on a screen-type or GameState.cl change.
                    addHitBoxes(getMenuCount(), GameState.gr);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 33:
                if (stateChanged) {
                    layoutPending = false;
                    if (!GameState.cA) {
                        setSoftKeys(true, false);
                    } else {
                        setSoftKeys(false, false);
                    }
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 35:
                if (stateChanged) {
                    layoutPending = false;
                    setSoftKeys(true, false);
                    updateSoftKeys();
                    // Same layout as state 31 but with the left soft key; GameState.gm is 35 here,
                    // so the whole-area button 2 holds its key instead of scrolling.
                    setButtonRect(2, 0, 0, DesignSize.fb, DesignSize.fc, 0);
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    handleTouch();
                    updateRegions();
                    updateSlots();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            case 37:
                if (stateChanged) {
                    layoutPending = false;
                    // Both soft keys; buttons and regions are hit-tested but list boxes are not.
                    setSoftKeys(true, true);
                    updateSoftKeys();
                    updateSoftKeys();
                }
                if (delay < 0) {
                    updateButtons();
                    updateRegions();
                    if (prevHitId != hitId) {
                        if (prevHitId >= 0) {
                            releaseSelectedTouch();
                        }
                        prevHitId = hitId;
                    }
                    if (releasedId >= 0) {
                        releaseSelectedTouch();
                        releasedId = -1;
                    }
                }
                break;
            default:
                break;
        }

        // hold the direction key while the swipe pad region is touched
        if (buttonsReady && buttonsReady && buttonMode == 0) {
            // While the pad's 0x4 bit is set the key follows the touch: a new direction releases
            // the old key before pressing the new one, and moving into the dead zone releases the
            // key without pressing another. Without the bit set, both remembered keys are released
            // and cleared.
            int region = findRegion(10000);
            if (region >= 0 && (this.regions[region * 6 + 5] & 4) != 0) {
                pendingButton = computeSwipeCode();
                if (activeButton != pendingButton) {
                    if (activeButton >= 0) {
                        releaseKey(activeButton);
                        activeButton = -1;
                    }
                    if (pendingButton >= 0) {
                        activeButton = pendingButton;
                        pressKey(pendingButton);
                    }
                }
            } else {
                if (pendingButton >= 0) {
                    releaseKey(pendingButton);
                }
                if (activeButton >= 0) {
                    releaseKey(activeButton);
                }
                pendingButton = -1;
                activeButton = -1;
            }
        }
    }

    /**
     * Returns -1 rather than 0 when GameState.gr is null; addHitBoxes adds nothing in either case.
     */
    private static int getMenuCount() {
        return GameState.gr != null ? GameState.gr.length : -1;
    }

    /**
     * Empties the list by count only; old records stay in hitBoxes but are ignored past
     * entryCount.
     */
    private void resetHitBoxes() {
        this.entryCount = 0;
        this.hitIndex = -1;
    }

    /**
     * Hit-tests enabled buttons from the highest index down, so a later row wins where buttons
     * overlap, and blocked lets only the first matching button take the touch. Bounds include all
     * four edges. It works on a copy of the action, so clearTouch inside the loop does not change
     * what the remaining buttons see unless localAction is cleared as well.
     */
    private void updateButtons() {
        int localX = this.touchX;
        int localY = this.touchY;
        int localAction = this.touchAction;

        // Counts the focus highlight down before any new touch can set it again.
        if (this.focusTimer > 0) {
            this.focusTimer -= 1;
            if (this.focusTimer == 0) {
                this.focusedButton = -1;
            }
        }

        // With no pending touch nothing changes, so a held type-0 key stays down until a touch
        // action arrives that ends it.
        if ((localAction != -1)) {
            boolean blocked = false;

            for (int i = this.buttons.length - 1; i >= 0; i--) {

                int type = this.buttons[i][6];

                boolean enabled = this.buttons[i][5] > 0;


                if (enabled) {

                    switch (type) {

                        case 0:

                            // Type 0 holds its key: action 0 or 2 inside presses it once (state 2
                            // stops repeats), action 1 inside releases it and consumes the touch,
                            // and a touch outside releases a held key and sets the button idle.
                            if (GameState.gm != 31) {
                                if (!blocked && ((localX >= this.buttons[i][0])) && ((localX <= this.buttons[i][0] + this.buttons[i][2])) && ((localY >= this.buttons[i][1])) && ((localY <= this.buttons[i][1] + this.buttons[i][3]))) {
                                    if (localAction == 1) {
                                        releaseKey(this.buttons[i][4]);
                                        this.buttons[i][5] = 1;
                                        clearTouch();
                                        localAction = -1;
                                        blocked = true;
                                    } else if ((localAction == 2) || (localAction == 0)) {
                                        if (this.buttons[i][5] != 2) {
                                            pressKey(this.buttons[i][4]);
                                        }
                                        setFocusedButton(i);
                                        this.buttons[i][5] = 2;
                                        blocked = true;
                                    } else {
                                        blocked = true;
                                    }
                                } else {
                                    if (this.buttons[i][5] == 2) {
                                        releaseKey(this.buttons[i][4]);
                                    }
                                    this.buttons[i][5] = 1;
                                }
                            } else if (!blocked && ((localX >= this.buttons[i][0])) && ((localX <= this.buttons[i][0] + this.buttons[i][2])) && ((localY >= this.buttons[i][1])) && ((localY <= this.buttons[i][1] + this.buttons[i][3]))) {
                                if (localAction == 1) {
                                    this.scrollDelta = 0;
                                    this.dragStartY = -1;
                                    clearTouch();
                                    localAction = -1;
                                    blocked = true;
                                } else if (localAction == 2) {
                                    this.dragStartY = this.touchY;
                                    blocked = true;
                                } else {
                                    if (localAction == 0) {
                                        if (this.dragStartY != -1) {
                                            this.scrollDelta = this.touchY - this.dragStartY;
                                        }
                                        if (this.scrollDelta > 0) {
                                            this.scrollDelta = (this.scrollDelta > 10 ? 10 : this.scrollDelta);
                                        } else {
                                            this.scrollDelta = (this.scrollDelta < -10 ? -10 : this.scrollDelta);
                                        }
                                        GameState.bT += this.scrollDelta;
                                    }
                                    blocked = true;
                                }
                            }

                            break;
                        case 1:

                            // Type 1 fires once on action 1 inside: the key is pressed now and,
                            // through markButtonPressed, released on the next update; action 0 or
                            // 2 inside only shows it held and focused.
                            if (!blocked
                                && (localX >= this.buttons[i][0])
                                && (localX <= this.buttons[i][0] + this.buttons[i][2])
                                && (localY >= this.buttons[i][1])
                                && (localY <= this.buttons[i][1] + this.buttons[i][3])) {
                                if (localAction == 1) {
                                    pressKey(this.buttons[i][4]);
                                    clearTouch();
                                    this.buttons[i][5] = 1;
                                    markButtonPressed(this.buttons[i][4]);
                                    setFocusedButton(i);
                                    blocked = true;
                                } else if ((localAction == 2)
                                    || (localAction == 0)) {
                                    setFocusedButton(i);
                                    this.buttons[i][5] = 2;
                                    blocked = true;
                                } else {
                                    blocked = true;
                                }
                            } else {
                                this.buttons[i][5] = 1;
                            }
                            break;

                        case 2:

                            // Type 2 fires on action 2 inside; because localAction is still 2
                            // after clearTouch, the following check also sets the held state 2 and
                            // focus.
                            if (!blocked
                                && (localX >= this.buttons[i][0])
                                && (localX <= this.buttons[i][0]
                                + this.buttons[i][2])
                                && (localY >= this.buttons[i][1])
                                && (localY <= this.buttons[i][1]
                                + this.buttons[i][3])) {
                                if (localAction == 2) {
                                    pressKey(this.buttons[i][4]);
                                    clearTouch();
                                    markButtonPressed(this.buttons[i][4]);
                                    this.buttons[i][5] = 1;
                                }
                                if ((localAction == 2)
                                    || (localAction == 0)) {
                                    setFocusedButton(i);
                                    this.buttons[i][5] = 2;
                                    blocked = true;
                                } else {
                                    blocked = true;
                                }
                            } else {
                                this.buttons[i][5] = 1;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hit-tests regions whose flags have both 0x1 and 0x2 set, in sorted order with strict bounds,
     * and keeps the touched bit 0x4 up to date. With no regions it returns before touching
     * touchDownX, touchDownY or hitId.
     */
    private void updateRegions() {
        int localX = this.touchX;
        int localY = this.touchY;
        int localAction = this.touchAction;

        if (this.regionCount == 0) {
            return;
        }

        // The latest touch position feeds computeSwipeCode; with no pending touch both values
        // become -9999.
        this.touchDownX = localX;
        this.touchDownY = localY;

        this.hitId = -1;
        this.releasedId = -1;

        switch (localAction) {

            case -1:
                // lastTouchMode makes this clearing loop run once after a touch ends, not on every
                // idle update.
                if (lastTouchMode != -1) {
                    lastTouchMode = -1;
                    int offset = 0;
                    for (int i = 0; i < this.regionCount; i++) {
                        this.regions[(offset + 5)] &= 0xFFFFFFFB;
                        offset += 6;
                    }

                }
                break;

            case 2:
            case 0:
                lastTouchMode = localAction;
                int offset = 0;
                boolean selected = false;
                for (int i = 0; i < this.regionCount; i++) {


                    // Only the first matching region gets bit 0x4 and every other usable region
                    // has it cleared, so at most one region is marked touched.
                    if (((this.regions[(offset + 5)] & 0x1) != 0) && ((this.regions[(offset + 5)] & 0x2) != 0)) {
                        int rx = this.regions[(offset + 1)];
                        int ry = this.regions[(offset + 2)];
                        int rw = this.regions[(offset + 3)];
                        int rh = this.regions[(offset + 4)];

                        if ((!selected) && (!selected) && (isPointInside(localX, localY, rx, ry, rw, rh))) {
                            this.regions[(offset + 5)] |= 0x4;
                            selected = true;
                            this.hitId = i;
                        } else {
                            this.regions[(offset + 5)] &= 0xFFFFFFFB;
                        }

                    }

                    offset += 6;
                }

                break;

            case 1:
                lastTouchMode = localAction;
                offset = 0;

                for (int i = 0; i < this.regionCount; i++) {


                    // Records the id of the first usable region containing the point; the 0x4 bit
                    // is then cleared on every record, matched or not.
                    if ((this.releasedId < 0) && ((this.regions[(offset + 5)] & 0x1) != 0)
                        && ((this.regions[(offset + 5)] & 0x2) != 0)
                        && isPointInside(localX, localY,
                            this.regions[(offset + 1)],
                            this.regions[(offset + 2)],
                            this.regions[(offset + 3)],
                            this.regions[(offset + 4)])) {
                        this.releasedId = this.regions[offset];
                    }


                    this.regions[(offset + 5)] &= 0xFFFFFFFB;

                    offset += 6;
                }


                // The touch is consumed only when a region matched, leaving it pending for other
                // handling otherwise.
                if (this.releasedId >= 0) {
                    clearTouch();
                }
                break;

            default:
                break;
        }
    }

    private void updateSlots() {
        int localX = this.touchX;
        int localY = this.touchY;
        int localAction = this.touchAction;
    }

    /**
     * Marks the touch as consumed with -9999 coordinates and action -1, and sets delay to -1 so
     * the per-state handling is not held back.
     */
    private void clearTouch() {
        this.touchX = -9999;
        this.touchY = -9999;
        this.touchAction = -1;
        this.delay = -1;
    }

    /**
     * The left soft key is button 12, from GameState.gQ row 14, column 0 under gm 27, 28 and 29,
     * else row 19, column 1. The right one is button 13, from row 19, column 4 under gm 28 and 29,
     * else column 0 with frame 52 under gm 6. Under gm 27 button 13 is neither placed nor hidden
     * here.
     */
    private void updateSoftKeys() {
        if (leftSoftKeyVisible) {
            if ((GameState.gm == 27) || (GameState.gm == 28) || (GameState.gm == 29)) {
                placeButton(12, 14, 0, 1);
            } else {
                placeButton(12, 19, 1, 1);
            }
        } else {
            hideButton(12);
        }
        if (rightSoftKeyVisible) {
            if (GameState.gm != 27) {
                if ((GameState.gm == 28) || (GameState.gm == 29)) {
                    placeButton(13, 19, 4, 1);
                } else {
                    placeButton(13, 19, 0, 1);
                    if (GameState.gm == 6) {
                        buttonFrames[13][0] = 52;
                    }
                }
            }
        } else {
            hideButton(13);
        }
    }

    /**
     * Lays out the gm 24 screen once for each time GameState.cT is found false, then sets cT;
     * buttons and list boxes are hit-tested on every call, whatever cT is.
     */
    private void updateBonusMenu() {
        if (GameState.gm == 24) {
            if (GameState.cU) {
                setSoftKeys(false, true);
                updateSoftKeys();
                if (GameState.cR) {
                    if (!GameState.cT) {
                        resetHitBoxes();
                        setButton(2, GameState.gS[6], 9, DesignSize.fb >> 1, 55, 0, 1);
                        setButton(8, GameState.gS[6], 11, DesignSize.fb >> 1, 280, 0, 1);
                        short index;
                        index = GameState.gQ[8][7][2];
                        // Five boxes share the x from gQ[8][7][2] and take their y from rows 7 to
                        // 11, so handleSwipe box index 0 to 4 maps to cs = dw + 0 to 4.
                        for (int i = 0; i < 5; i++) {
                            addDefaultHitBox(index, GameState.gQ[8][(i + 7)][3], 320, 30);
                        }
                        GameState.cT = true;
                    }
                } else if (!GameState.cT) {
                    hideButton(2);
                    hideButton(8);
                    hideButton(5);
                    hideButton(5);
                    resetHitBoxes();
                    for (int i = 0; i < 3; i++) {
                        short index = GameState.gQ[8][(i + 4)][3];
                        // Each box is centred on its point: a point at (200, 150) gives a box from
                        // (140, 90) with width and height 120.
                        addDefaultHitBox(GameState.gQ[8][(i + 4)][2] - 60, index - 60, 120, 120);
                    }
                    GameState.cT = true;
                }
            } else if (!GameState.cT) {
                // Without cU the whole area becomes button 5, a type-0 hold button, and no list
                // boxes are added.
                setButtonRect(5, 0, 0, DesignSize.fb, DesignSize.fc, 0);
                GameState.cT = true;
            }
        }
        updateButtons();
        handleTouch();
    }

    /**
     * Derives the hit rectangle for a frame of layout placed at (x, y), then stores the layout,
     * frame and position for drawButton. When layout.ag(frame) is positive the rectangle is an
     * offset and size from layout.a(frame, 0, ...), moved by (x, y); otherwise layout.a fills
     * left, top, right and bottom, and width and height come from subtraction. mode becomes the
     * button type.
     */
    private void setButton(int index, GameLayout layout, int frame, int x, int y, int param, int mode) {
        int[] area = new int[4];
        layout.a(area, frame, x, y, 0, false);
        if (layout.ag(frame) > 0) {
            int[] frameData = new int[4];
            layout.a(frame, 0, frameData, 0);
            area[0] = (frameData[0] + x);
            area[1] = (frameData[1] + y);
            area[2] = frameData[2];
            area[3] = frameData[3];
        } else {
            int[] frameData = new int[4];
            layout.a(frameData, frame, x, y, 0, false);
            area[0] = frameData[0];
            area[1] = frameData[1];
            area[2] = (frameData[2] - frameData[0]);
            area[3] = (frameData[3] - frameData[1]);
        }
        setButtonRect(index, area[0], area[1], area[2], area[3], mode);
        buttonImages[index] = layout;
        buttonFrames[index][0] = frame;
        buttonFrames[index][1] = x;
        buttonFrames[index][2] = y;
        buttonFrames[index][3] = 0;

    }

    /**
     * Only removes the button from hit-testing by setting state 0; drawButton still gets it while
     * its layout is set, and setButtonRect or setButton enables it again.
     */
    private void hideButton(int index) {
        buttons[index][5] = 0;
    }

    private void addDefaultHitBox(int x, int y, int w, int h) {
        addHitBox(x, y, w, h, 53);
    }

    /**
     * Lays out the gm 25 screen once for each time GameState.cT is false. Without cV the whole
     * area is button 5; with cV and not cA, both soft keys and five 66 × 66 boxes in a row are
     * added; with cA, only the left soft key and boxes from GameState.gr are added.
     */
    private void updateFrontEnd() {
        int i;
        if (!GameState.cT) {
            if (!GameState.cV) {
                setButtonRect(5, 0, 0, DesignSize.fb, DesignSize.fc, 0);
            } else if (!GameState.cA) {
                hideButton(5);

                resetHitBoxes();
                setSoftKeys(true, true);
                updateSoftKeys();
                if (!GameState.cX) {
                    // All five boxes share the y of the first row and take x from each row;
                    // handleSwipe then maps box i to w = x + i, or, with cX, the row-17 boxes to y
                    // = z + i.
                    short index = GameState.gQ[9][12][3];
                    for (i = 0; i < 5; i++) {
                        addDefaultHitBox(GameState.gQ[9][(i + 12)][2], index, 66, 66);
                    }
                    hideButton(4);
                    hideButton(6);
                } else {
                    short index = GameState.gQ[9][17][3];
                    for (i = 0; i < 5; i++) {
                        addDefaultHitBox(GameState.gQ[9][(i + 17)][2], index, 66, 66);
                    }
                    // With cX, buttons 4 and 6 take frames 15 and 13 of GameState.gS[6] as tap
                    // buttons, widened by setButtonRect.
                    setButton(4, GameState.gS[6], 15, 35, 220, 0, 1);
                    setButton(6, GameState.gS[6], 13, DesignSize.fA, 220, 0, 1);
                }
            } else {
                resetHitBoxes();
                setSoftKeys(true, false);
                updateSoftKeys();
                addHitBoxes(getMenuCount(), GameState.gr);
            }
            GameState.cT = true;
        }
        updateButtons();
        handleTouch();
    }

    /**
     * Second part of the rebuild key. For gm 3, 6, 10, 13 and 33 it gives 0 when cA is set without
     * cI, 1 with cI, otherwise 2 for gm 10 and 3 for the rest. Values other than gm 27 give 1 for
     * gm 21, 0 for gm 17 and 20, and 4 otherwise.
     */
    private int getScreenType() {
        if ((GameState.gm == 3) || (GameState.gm == 6) || (GameState.gm == 10) || GameState.gm == 33 || GameState.gm == 13) {
            return GameState.cA && !GameState.cI ? 0
                : (GameState.cI ? 1
                : (GameState.gm == 10 ? 2 : 3));
        } else if (GameState.gm == 27) {
            // For gm 27 the checks run in a fixed priority: ci 720896 gives 9, ci 917504 gives 10,
            // the ScreenPos.dw bit 0x800 with bg() and a positive ce[6] gives 12, the two s() flag
            // tests give 7 and 8, a positive ce[5] gives 11, and 4 is returned otherwise.
            if (ScreenPos.bA.ci == 720896) {
                return 9;
            }
            if (ScreenPos.bA.ci == 917504) {
                return 10;
            }

            return ((ScreenPos.dw & 0x800) != 0)
                    && (ScreenPos.bA.bg())
                    && (ScreenPos.bA.ce[6] > 0) ? 12 : (ScreenPos.bA.s(
                    134217728) ? 7 : (ScreenPos.bA.s(16777216) ? 8 : (ScreenPos.bA.ce[5] > 0 ? 11 : (ScreenPos.bA.ci == 917504 ?

                    ((ScreenPos.bL[0].s(1073741824)) ? 14 : 4)
                    : 4))));
        }
         else

        {
            return getMenuMode() == 20 ? (GameState.gm == 21 ? 1 : 0) : 4;
        }

    }

    /**
     * Called when the touched region changes or a region gets an action 1. With buttonMode other
     * than 0 it turns the current swipe position into a one-shot direction tap released on the
     * next update; while buttonsReady holds, pendingButton ends up -1 either way.
     */
    private void releaseSelectedTouch() {
        if (buttonsReady) {
            if (buttonMode != 0) {
                pendingButton = computeSwipeCode();
                if (pendingButton >= 0) {
                    MenuTouchController.pressKey(pendingButton);
                    markButtonPressed(pendingButton);
                }
            }
            pendingButton = -1;
        }
    }

    /**
     * Queues the first button whose key code matches for release on the next update. A code
     * carried by no button queues nothing, so updatePressStates does not release that press.
     */
    private void markButtonPressed(int keyCode) {

        int i;

        for (i = 0; i < 15; i++) {

            if (this.buttons[i][4] != keyCode) {
                continue;
            }

            needsRelease = true;
            this.buttonPressed[i] = true;
            break;

        }

    }

    /**
     * Reads a button's image index (slot 5), frame (slot 6) and position (slots 2 and 3) from
     * GameState.gQ[row][col] and places it through setButton with the given type.
     */
    private void placeButton(int idx, int row, int col, int mode) {
        short imageIndex = GameState.gQ[row][col][5];
        short imageRow = GameState.gQ[row][col][6];
        short area1 = GameState.gQ[row][col][2];
        short area2 = GameState.gQ[row][col][3];

        GameLayout layout = GameState.gS[imageIndex];

        setButton(idx, layout, imageRow, area1, area2, 0, mode);
    }
}
