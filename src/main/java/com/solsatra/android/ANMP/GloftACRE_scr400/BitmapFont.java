/*
 * Turns touch-screen pointer events into key presses for a key-driven game, choosing a touch
 * layout for each game screen. The pointer callbacks only store the latest position and action (2
 * press, 0 drag, 1 release), and the per-frame update() compares the current mode, sub-state and
 * level with the last ones, rebuilds the layout when they differ, then runs the stored pointer
 * through three layers: buttons that press and release key codes, list regions that set GameState
 * selection indices, and slots used by an on-screen direction pad. Keys sent as one-shot taps are
 * recorded and released at the start of the next update(), so update() must run every frame.
 * Layout state lives in one lazily built instance, while the pad's keys and several flags are
 * static and read by other classes.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public final class BitmapFont implements Marker {
	/**
	 * Set by handleButtons when a button took the current touch; update() uses it to keep the
	 * direction pad off that touch, then clears it at the end of every frame.
	 */
	private static boolean handledTouch;
	private static BitmapFont instance = null; // singleton
	/**
	 * Receives every key press and release; it is set by the constructor, so pressKey and
	 * releaseKey need getInstance() to have run first.
	 */
	private static GameState gameState = null; 
	/**
	 * Screen y 70 pixels above the bottom; the direction pad is centred on this height (through
	 * baseY) and the case-27 pad slot is laid out around it.
	 */
	public static final int panelBottom;
	/**
	 * Key codes returned by findAngleSlot: three per quadrant, indexed by the quadrant base 0, 3,
	 * 6 or 9 plus 0, 1 or 2 for the angle band.
	 */
	private static int[] angleBands;
	private static int baseY;
	public static boolean menuActive;
	/**
	 * Direction key the pad is computing this frame, or -1; getHover() exposes it.
	 */
	private static int hoverSlot;
	/**
	 * Direction key currently held down, kept so that the old key can be released when the drag
	 * direction changes.
	 */
	private static int hoverSlot2;
	/**
	 * The pad block in update() acts only when this is 0, while commitHover() presses a key only
	 * when it is not; case 27 sets it to 0.
	 */
	private static int hoverMid;
	private static boolean hoverLast;
	/**
	 * True while the -9998 button holds its mapped key; cleared on release and on every layout
	 * change.
	 */
	public static boolean softHeld;
	private int selected;
	private int regionCount;
	/**
	 * Index of the list region pressed or dragged over, or -1; a release fires only when it lands
	 * on this same region.
	 */
	private int hitRegion;
	private Marker2 activeMarker;
	/**
	 * Mode, sub-state and level seen by the previous update(); the -1 starting values force a
	 * layout build on the first frame.
	 */
	private int lastMode = -1, lastSubState = -1, lastLevel = -1;
	private boolean modeChanged = true;
	/**
	 * One flag per button row, set by markPending for keys sent as taps; update() releases those
	 * keys at the start of the next frame.
	 */
	private boolean[] pendingFlags = new boolean[15];
	private boolean hasPendingFlags = false;

	/**
	 * Frames to skip before touch handling; each mode handles touches only while this is below 0,
	 * and clearPointer() sets it to -1.
	 */
	private int settleFrames = 0;
	private boolean layoutDirty = false;

	private boolean levelChanged = false;
	/**
	 * One row per button: x, y, width, height, key code, state (0 off, 1 idle, 2 held), behaviour
	 * type and a spare. Only the key code survives a layout change, and rows are scanned from last
	 * to first, so the higher index wins where buttons overlap.
	 */
	private int[][] buttons;
	/**
	 * Per button: sprite frame, x, y and a last value handed to paintFrame; draw() adds 1 to the
	 * frame while the button looks pressed.
	 */
	private int[][] buttonSrc;
	private KeyListener[] buttonImages;
	/**
	 * Per-frame scroll step in state 31, clamped to -10..10 and added to GameState.scrollOffset.
	 */
	private int scrollAnchor;
	private int scrollDelta; // y where the current scroll drag started
	/**
	 * Frames left to draw focusedButton as pressed; setFocus sets 1, and the next handleButtons
	 * call counts it to 0 and clears the focus.
	 */
	private int focusFrames;
	private int focusedButton;
	/**
	 * Up to 20 list regions of five ints each: x, y, width, height, key code.
	 */
	private int[] regions;
	/**
	 * Up to 20 slots of six ints each: id, x, y, width, height, flags. Bits 0 and 1 must both be
	 * set for a slot to react, and bit 2 marks the slot under the pointer. Case 27 keeps the
	 * entries sorted by id for findSlot().
	 */
	private int[] slots;
	private int slotCount;
	/**
	 * Pointer action handleSlots last acted on; it lets an idle pointer clear the pressed bits
	 * just once instead of every frame.
	 */
	private int dragState;
	/**
	 * Pointer position copied by handleSlots; findAngleSlot measures the pad offset from it.
	 */
	private int savedX;
	private int savedY;
	/**
	 * Index of the slot under a pressed or dragged pointer this frame, or -1.
	 */
	private int hitSlot;
	private int prevHitSlot;
	/**
	 * Id, not index, of the slot a release landed on; update() consumes it in the same frame.
	 */
	private int pendingSlot;
	private Marker2[] markers;
	private int selectedIndex;
	private int itemBase,itemBaseAlt,cursorA,cursorB,cursorC;
	private boolean cursorFlag;
	private int[] cornerA,cornerB;
	private boolean leftEnabled,rightEnabled;
	/**
	 * Last pointer action: 2 press, 0 drag, 1 release, -1 none. It persists across frames until
	 * clearPointer or a tap release clears it, so a held drag is handled again every frame.
	 */
	private int pointerAction;
	private int pointerX;
	private int pointerY;

	static {
		handledTouch = false;
		// Example: a 320-pixel-high screen puts this at 250.
		panelBottom = GameLayout.screenHeight - 50 - 20;
		BitmapFont.angleBands = new int[] {
			54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54
		};
		BitmapFont.baseY = BitmapFont.panelBottom;
		BitmapFont.menuActive = false;
		BitmapFont.hoverSlot = -1;
		BitmapFont.hoverSlot2 = -1;
		BitmapFont.hoverMid = -1;
		BitmapFont.hoverLast = false;
		BitmapFont.softHeld = false;
	}

	private BitmapFont(final GameState gd) {
		this.lastMode = -1;
		this.lastSubState = -1;
		this.lastLevel = -1;
		this.modeChanged = true;
		this.pendingFlags = new boolean[15];
		this.hasPendingFlags = false;
		this.settleFrames = 0;
		this.layoutDirty = false;
		this.levelChanged = false;
		// Every button starts disabled with only its key code filled in; those codes decide what
		// pressKey and releaseKey send and which row markPending flags.
		this.buttons = new int[][] {
			{
				-1, -1, -1, -1, 48, 0, 0, 0
			}, {
				-1, -1, -1, -1, 49, 0, 0, 0
			}, {
				-1, -1, -1, -1, 50, 0, 0, 0
			}, {
				-1, -1, -1, -1, 51, 0, 0, 0
			}, {
				-1, -1, -1, -1, 52, 0, 0, 0
			}, {
				-1, -1, -1, -1, 53, 0, 0, 0
			}, {
				-1, -1, -1, -1, 54, 0, 0, 0
			}, {
				-1, -1, -1, -1, 55, 0, 0, 0
			}, {
				-1, -1, -1, -1, 56, 0, 0, 0
			}, {
				-1, -1, -1, -1, 57, 0, 0, 0
			}, {
				-1, -1, -1, -1, 35, 0, 0, 0
			}, {
				-1, -1, -1, -1, 42, 0, 0, 0
			}, {
				-1, -1, -1, -1, -6, 0, 0, 0
			}, {
				-1, -1, -1, -1, -7, 0, 0, 0
			}, {
				-1, -1, -1, -1, -9998, 0, 0, 0
			}
		};
		this.buttonSrc = new int[][] {
			{
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}, {
				-1, -1, -1, 0
			}
		};
		this.buttonImages = new KeyListener[] {
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null
		};
		// -1 means no scroll drag has started yet.
		this.scrollDelta = -1;
		this.focusFrames = 0;
		this.focusedButton = -1;
		this.regions = new int[100];
		this.slots = new int[120];
		this.slotCount = 0;
		// -9999 differs from the idle action -1, so the first idle frame in handleSlots still
		// clears the pressed bits.
		this.dragState = -9999;
		this.savedX = -9999;
		this.savedY = -9999;
		this.hitSlot = -1;
		this.prevHitSlot = -1;
		this.pendingSlot = -1;
		this.markers = new Marker2[20];
		this.selectedIndex = -1;
		this.itemBase = -9999;
		this.itemBaseAlt = -9999;
		this.cursorA = -1;
		this.cursorB = -9999;
		this.cursorC = -9999;
		this.cursorFlag = false;
		this.cornerA = new int[] {
			0, 0, 0, 0
		};
		this.cornerB = new int[] {
			0, 0, 0, 0
		};
		this.leftEnabled = false;
		this.rightEnabled = false;
		this.pointerAction = -1;
		// Stored statically so the static key helpers can reach it; GameState objects passed to
		// later getInstance calls are ignored.
		BitmapFont.gameState = gd;
		this.pointerX = -9999;
		this.pointerY = -9999;
	}

	/**
	 * Builds the state-24 touch layout while GameState.touchReady is false and then sets it true,
	 * so the layout is built once until that flag is cleared; buttons and list regions are handled
	 * on every call.
	 */
	private void updateMode24() {
		if (GameState.currentState == 24) {
			if (GameState.selectionShown) {
				this.setSoftKeys(false, true);
				this.updateSoftKeyLayout();
				if (GameState.secondaryList) {
					if (!GameState.touchReady) {
						this.resetButtons();
						this.setSlotImage(2, GameState.sprites[6], 9, (GameLayout.screenWidth >> 1) - 6, 35, 0, 1);
						this.setSlotImage(8, GameState.sprites[6], 11, (GameLayout.screenWidth >> 1) - 6, 200, 0, 1);
						// Secondary list: five 220 by 25 rows sharing the x of layout entry 7,
						// each taking its y from entries 7 to 11.
						final short y = GameState.layouts[8][7][2];
						for (int i = 0; i < 5; ++i) {
							this.addRegion(y, GameState.layouts[8][i + 7][3], 220, 25);
						}
						GameState.touchReady = true;
					}
				} else if (!GameState.touchReady) {
					// The primary view drops the scroll arrows and the full-screen button 5 before
					// adding its own regions.
					this.clearButton(2);
					this.clearButton(8);
					this.clearButton(5);
					this.clearButton(5);
					this.resetButtons();
					for (int j = 0; j < 3; ++j) {
						// Three 120 by 120 regions centred on layout points 4 to 6; a point at
						// (100, 150) gives a region spanning x 40..160 and y 90..210.
						final short x = GameState.layouts[8][j + 4][3];
						this.addRegion(GameState.layouts[8][j + 4][2] - 60, x - 60, 120, 120);
					}
					GameState.touchReady = true;
				}
			}
			else if (!GameState.touchReady) {
				// Before a selection is shown, the whole screen is a single hold button on row 5.
				this.setButton(5, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
				GameState.touchReady = true;
			}
		}
		this.handleButtons();
		this.processPointer();
	}

	/**
	 * Number of menu rectangles, or -1 when there are none; setButtonRegions then adds no region
	 * at all.
	 */
	private static int menuCount() {
		return (GameState.menuRects != null) ? GameState.menuRects.length : -1;
	}

	/**
	 * Same build-once pattern for state 25: a full-screen button until the options show, then a
	 * row of five 35 by 35 regions for one of two option rows, or the menu rectangles while a
	 * confirm dialog is up.
	 */
	private void updateMode25() {
		if (!GameState.touchReady) {
			if (!GameState.optionsShown) {
				this.setButton(5, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
			}
			else if (!GameState.confirmDialog) {
				this.clearButton(5);
				this.resetButtons();
				this.setSoftKeys(true, true);
				this.updateSoftKeyLayout();
				// The first row uses layout entries 12 to 16 and hides the side arrows; the second
				// uses entries 17 to 21 and shows them on buttons 4 and 6, which setButton widens.
				if (!GameState.secondaryRow) {
					final short y = GameState.layouts[9][12][3];
					for (int i = 0; i < 5; ++i) {
						this.addRegion(GameState.layouts[9][i + 12][2], y, 35, 35);
					}
					this.clearButton(4);
					this.clearButton(6);
				}
				else {
					final short n = GameState.layouts[9][17][3];
					for (int j = 0; j < 5; ++j) {
						this.addRegion(GameState.layouts[9][j + 17][2], n, 35, 35);
					}
					this.setSlotImage(4, GameState.sprites[6], 15, 20, 185, 0, 1);
					this.setSlotImage(6, GameState.sprites[6], 13, GameLayout.rightArrowX, 185, 0, 1);
				}
			}
			else {
				this.resetButtons();
				this.setSoftKeys(false, false);
				this.updateSoftKeyLayout();
				this.setButtonRegions(menuCount(), GameState.menuRects);
			}
			GameState.touchReady = true;
		}
		this.handleButtons();
		this.processPointer();
	}

	/**
	 * Forgets the stored pointer so no later handler acts on it again, and sets settleFrames to -1
	 * so touch handling is not held back.
	 */
	private void clearPointer() {
		this.pointerX = -9999;
		this.pointerY = -9999;
		this.pointerAction = -1;
		this.settleFrames = -1;
	}

	/**
	 * Creates the shared instance on the first call; the GameState given then receives every key
	 * event afterwards.
	 */
	public static BitmapFont getInstance(final GameState gd) {
		if (BitmapFont.instance == null) {
			BitmapFont.instance = new BitmapFont(gd);
		}
		return BitmapFont.instance;
	}

	/**
	 * Turns a sprite frame into button n: the hit box is the frame's first module offset by (n3,
	 * n4) when the frame has modules, otherwise the frame's bounding rectangle converted from
	 * corners to width and height. The sprite, frame and position are kept for draw().
	 */
	private void setSlotImage(final int n, final KeyListener m, final int n2, final int n3, final int n4, final int n5, final int type) {
		final int[] a = new int[4];
		m.getFrameRect(a, n2, n3, n4, 0, false);
		if (m.getFrameModuleCount(n2) > 0) {
			final int[] a2 = new int[4];
			m.getModuleRect(n2, 0, a2, 0);
			a[0] = a2[0] + n3;
			a[1] = a2[1] + n4;
			a[2] = a2[2];
			a[3] = a2[3];
		}
		else {
			final int[] a3 = new int[4];
			m.getFrameRect(a3, n2, n3, n4, 0, false);
			a[0] = a3[0];
			a[1] = a3[1];
			// Example: corners (10, 20) and (50, 45) give a 40 by 25 box.
			a[2] = a3[2] - a3[0];
			a[3] = a3[3] - a3[1];
		}
		this.setButton(n, a[0], a[1], a[2], a[3], type);
		this.buttonImages[n] = m;
		this.buttonSrc[n][0] = n2;
		this.buttonSrc[n][1] = n3;
		this.buttonSrc[n][2] = n4;
		this.buttonSrc[n][3] = 0;
	}

	/**
	 * Replaces all list regions with the first n rectangles of array and clears the highlight;
	 * each stored region carries key 53.
	 */
	private void setButtonRegions(final int n, final int[][] array) {
		this.resetButtons();
		for (int i = 0; i < n; ++i) {
			this.addRegionWithType(array[i][0], array[i][1], array[i][2], array[i][3], 53);
		}
		this.hitRegion = -1;
	}

	/**
	 * Only records which soft keys to show; updateSoftKeyLayout must run afterwards to place or
	 * disable buttons 12 and 13.
	 */
	private void setSoftKeys(final boolean b, final boolean b2) {
		this.leftEnabled = b;
		this.rightEnabled = b2;
	}

	/**
	 * Runs the list-region hit test on the stored pointer.
	 */
	private int processPointer() {
		return this.hitTest(this.pointerX, this.pointerY, this.pointerAction);
	}

	// Maps the drag offset from the pad centre to a direction key; -1 inside the dead zone.
	private int findAngleSlot() {
		// Offsets are measured from the pad centre (70, baseY).
		final int n = this.savedY - BitmapFont.baseY;
		final int n2 = this.savedX - 70;

		int key;
		int baseMag;
		int otherMag;
		int divisor;
		// Negative x and y give base 6, negative x alone 3, negative y alone 9, neither 0. baseMag
		// and otherMag are swapped and negated per quadrant so the three bands follow the same
		// turning order in each.
		if (n2 < 0 && n < 0) {
			key = 6;
			baseMag = -n2;
			otherMag = -n;
		}
		else {
			if (n2 < 0) {
				key = 3;
				baseMag = n;
				otherMag = -n2;
			}
			else if (n < 0) {
				key = 9;
				baseMag = -n;
				otherMag = n2;
			}
			else {
				key = 0;
				baseMag = n2;
				otherMag = n;
			}
		}

		// Dead zone: when both magnitudes are under 20 pixels no key is chosen.
		if (baseMag < 20 && otherMag < 20) {
			return -1;
		}
		// An offset lying purely along the other axis takes the third band without dividing by
		// zero.
		if (baseMag == 0) {
			return BitmapFont.angleBands[key + 2];
		}

		// otherMag/baseMag in 8.8 fixed point, squared back to 8.8: 85 is about 0.33 and 768 is
		// 3.0, the squares of tan 30 and tan 60 degrees. Example: offset (30, 10) gives 2560/30 =
		// 85, squared 7225 >> 8 = 28, so angleBands[0].
		divisor = (otherMag << 8) / baseMag;
		int squared = divisor * divisor >> 8;
		if (squared <= 85) {
			return BitmapFont.angleBands[key];
		}
		else {
			return squared > 768 ? BitmapFont.angleBands[key + 2] : BitmapFont.angleBands[key + 1];
		}
	}

	/**
	 * Folds game states into layout modes: 10 uses mode 6, states 17, 20 and 21 share mode 20,
	 * states 14, 18 and 19 share mode 15, and every other state is its own mode.
	 */
	private static int currentMode() {
		return (GameState.currentState == 10) ? 6 : ((GameState.currentState != 20 && GameState.currentState != 21 && GameState.currentState != 17) ? ((GameState.currentState != 14 && GameState.currentState != 18 && GameState.currentState != 19) ? GameState.currentState : 15) : 20);
	}

	/**
	 * Hit-tests the stored pointer against enabled buttons, last row first, so one button at most
	 * takes a touch. Type 0 holds its key while the pointer is on it (press on touch or drag,
	 * release on lift or when the pointer slides off), type 1 sends a tap on release and type 2
	 * sends a tap on press; taps are queued through markPending and released by the next update().
	 */
	private void handleButtons() {
		final int x = this.pointerX;
		final int y = this.pointerY;
		int action = this.pointerAction;

		// Focus lasts from one call to the next: setFocus sets 1, so the pressed look stays until
		// this decrement on the following call.
		if (this.focusFrames > 0) {
			--this.focusFrames;
			if (this.focusFrames == 0) {
				this.focusedButton = -1;
			}
		}

		if (action != -1) {
			boolean hit = false;
			for (int k = this.buttons.length - 1; k >= 0; --k) {
				final int i = this.buttons[k][6];
				// State 0 means disabled; such rows never take a touch.
				if (this.buttons[k][5] > 0) {
					switch (i) {
						case 0: {
							if (GameState.currentState != 31) {
								// Only the first matching button, the highest index, sees the
								// touch; rows checked later treat it as a miss.
								if (!hit && x >= this.buttons[k][0] && x <= this.buttons[k][0] + this.buttons[k][2] && y >= this.buttons[k][1] && y <= this.buttons[k][1] + this.buttons[k][3]) {
									// Lift: release the held key and drop the pointer; action
									// becomes -1, so the remaining rows only reset their state.
									if (action == 1) {
										releaseKey(this.buttons[k][4]);
										this.buttons[k][5] = 1;
										this.clearPointer();
										action = -1;
										hit = true;
										continue;
									}
									if (action != 2 && action != 0) {
										break;
									}
									// Press only on the first frame; later drag frames over the
									// same button keep the key held without sending it again.
									if (this.buttons[k][5] != 2) {
										pressKey(this.buttons[k][4]);
									}
									this.setFocus(k);
									this.buttons[k][5] = 2;
									hit = true;
									continue;
								}
								// Pointer is elsewhere or another button took it: release a held
								// key so it cannot stay stuck down.
								if (this.buttons[k][5] == 2) {
									releaseKey(this.buttons[k][4]);
								}
								this.buttons[k][5] = 1;
								continue;
							}
							// In state 31 the button works as a vertical scroll strip.
							if (!hit && x >= this.buttons[k][0] && x <= this.buttons[k][0] + this.buttons[k][2] && y >= this.buttons[k][1] && y <= this.buttons[k][1] + this.buttons[k][3]) {
								// Lift ends the scroll and zeroes the step.
								if (action == 1) {
									this.scrollAnchor = 0;
									this.scrollDelta = -1;
									this.clearPointer();
									action = -1;
									hit = true;
									continue;
								}
								// Touch records the y where the scroll drag began.
								if (action == 2) {
									this.scrollDelta = this.pointerY;
									hit = true;
									continue;
								}
								// Each drag frame steps by the whole distance from the start,
								// clamped to 10. Example: start 100 and pointer at 130 give 30,
								// clamped to 10, so scrollOffset grows by 10 on every frame the
								// drag lasts.
								if (action == 0) {
									if (this.scrollDelta != -1) {
										this.scrollAnchor = this.pointerY - this.scrollDelta;
									}
									if (this.scrollAnchor > 0) {
										this.scrollAnchor = ((this.scrollAnchor > 10) ? 10 : this.scrollAnchor);
									}
									else {
										this.scrollAnchor = ((this.scrollAnchor < -10) ? -10 : this.scrollAnchor);
									}
									GameState.scrollOffset += this.scrollAnchor;
								}
								break;
							}
							continue;
						}
						case 1: {
							if (!hit && x >= this.buttons[k][0] && x <= this.buttons[k][0] + this.buttons[k][2] && y >= this.buttons[k][1] && y <= this.buttons[k][1] + this.buttons[k][3]) {
								// Tap on lift: the key is pressed now and released by the next
								// update() through markPending.
								if (action == 1) {
									pressKey(this.buttons[k][4]);
									this.clearPointer();
									this.buttons[k][5] = 1;
									this.markPending(this.buttons[k][4]);
									this.setFocus(k);
									hit = true;
									continue;
								}
								if (action != 2 && action != 0) {
									break;
								}
								this.setFocus(k);
								this.buttons[k][5] = 2;
								hit = true;
								continue;
							}
							// Pointer not on this button: stop drawing it pressed; a type-1 button
							// sends no key here.
							this.buttons[k][5] = 1;
							continue;
						}
						case 2: {
							if (!hit && x >= this.buttons[k][0] && x <= this.buttons[k][0] + this.buttons[k][2] && y >= this.buttons[k][1] && y <= this.buttons[k][1] + this.buttons[k][3]) {
								// Fires on touch-down and queues the release; the code below then
								// shows the button pressed.
								if (action == 2) {
									pressKey(this.buttons[k][4]);
									this.clearPointer();
									this.markPending(this.buttons[k][4]);
									this.buttons[k][5] = 1;
								}
								if (action != 2 && action != 0) {
									break;
								}
								this.setFocus(k);
								this.buttons[k][5] = 2;
								hit = true;
								continue;
							}
							this.buttons[k][5] = 1;
							continue;
						}
						default: {
							continue;
						}
					}
					// Leaving the switch counts the touch as handled.
					hit = true;
				}
			}
			// Read by update() to keep the direction pad off a touch a button already used.
			BitmapFont.handledTouch = hit;
		}
	}

	/**
	 * Empties the list regions and clears the highlighted one; button rows are left as they are.
	 */
	private void resetButtons() {
		this.regionCount = 0;
		this.hitRegion = -1;
	}

	/**
	 * Hit-tests the stored pointer against active slots, recording the result in flag bit 2,
	 * hitSlot and pendingSlot for update() to act on, and copies the pointer into savedX/savedY
	 * for the pad direction. With no slots it returns at once and leaves the previous hitSlot in
	 * place.
	 */
	private void handleSlots() {
		final int x = this.pointerX;
		final int y = this.pointerY;
		final int action = this.pointerAction;
		if (this.slotCount == 0) {
			return;
		}
		this.savedX = x;
		this.savedY = y;
		this.hitSlot = -1;
		this.pendingSlot = -1;

		switch (action) {
			default: {
				break;
			}
			case 1: {
				this.dragState = action;
				for (int i = 0, j = 0; i < this.slotCount; ++i, j += 6) {
					// A release over an active slot records that slot's id; only the first match
					// counts.
					if (this.pendingSlot < 0 && (this.slots[j + 5] & 0x1) != 0x0 && (this.slots[j + 5] & 0x2) != 0x0 && inside(x, y, this.slots[j + 1], this.slots[j + 2], this.slots[j + 3], this.slots[j + 4])) {
						this.pendingSlot = this.slots[j + 0];
					}
					final int[] slots = this.slots;
					final int k = j + 5;
					// Lifting clears every slot's pressed bit, matched or not.
					slots[k] &= 0xFFFFFFFB;
				}
				if (this.pendingSlot >= 0) {
					// The slot used the release, so no later handler sees it.
					this.clearPointer();
				}
				break;
			}
			case 0:
			case 2: {
				this.dragState = action;
				boolean hitFound = false;
				for (int i = 0, j = 0; i < this.slotCount; ++i, j += 6) {
					if ((this.slots[j + 5] & 0x1) != 0x0 && (this.slots[j + 5] & 0x2) != 0x0) {
						final int slotX = this.slots[j + 1];
						final int slotY = this.slots[j + 2];
						final int slotW = this.slots[j + 3];
						final int slotH = this.slots[j + 4];
						// The first active slot under the pointer becomes pressed and every other
						// active slot loses the bit, so one slot at most is pressed.
						if (!hitFound && !hitFound && inside(x, y, slotX, slotY, slotW, slotH)) {
							this.slots[j + 5] |= 0x4;
							hitFound = true;
							this.hitSlot = i;
						}
						else {
							final int[] slots2 = this.slots;
							final int n = j + 5;
							slots2[n] &= 0xFFFFFFFB;
						}
					}
				}
				break;
			}
			case -1: {
				// With no pointer the bits are cleared once; dragState stays -1 until a new action
				// arrives.
				if (this.dragState == -1) {
					break;
				}
				this.dragState = -1;
				for (int i = 0, j = 0; i < this.slotCount; ++i, j += 6) {
					final int[] slots3 = this.slots;
					final int n2 = j + 5;
					slots3[n2] &= 0xFFFFFFFB;
				}
				break;
			}
		}
	}

	/**
	 * Direction key the pad is currently computing, or -1.
	 */
	public static int getHover() {
		return BitmapFont.hoverSlot;
	}

	private void updateUnused() {
		final int x = this.pointerX;
		final int y = this.pointerY;
		final int action = this.pointerAction;
	}

	/**
	 * Places buttons 12 (left) and 13 (right) from layout table 14 or 19 depending on the state,
	 * or disables them when their soft key is off. In state 27 the right key is left untouched,
	 * and in state 6 it shows frame 56 instead of its layout frame.
	 */
	private void updateSoftKeyLayout() {
		if (this.leftEnabled) {
			if (GameState.currentState == 27 || GameState.currentState == 28 || GameState.currentState == 29) {
				this.placeButton(12, 14, 0, 1);
			}
			else {
				this.placeButton(12, 19, 1, 1);
			}
		}
		else {
			this.clearButton(12);
		}
		if (this.rightEnabled) {
			if (GameState.currentState == 27) {
				// nothing
			}
			else if (GameState.currentState == 28 || GameState.currentState == 29) {
				this.placeButton(13, 19, 4, 1);
			}
			else {
				this.placeButton(13, 19, 0, 1);
				if (GameState.currentState == 6) {
					this.setButtonSrc(13, 56);
				}
			}
		}
		else {
			this.clearButton(13);
		}
	}

	/**
	 * Called when the pressed slot changes or a release lands on a slot. While the pad is active
	 * and hoverMid is not 0 it taps the direction under savedX/savedY once; whenever the pad is
	 * active it resets hoverSlot to -1.
	 */
	private void commitHover() {
		if (BitmapFont.menuActive) {
			if (BitmapFont.hoverMid != 0 && (BitmapFont.hoverSlot = this.findAngleSlot()) >= 0) {
				pressKey(BitmapFont.hoverSlot);
				this.markPending(BitmapFont.hoverSlot);
			}
			BitmapFont.hoverSlot = -1;
		}
	}

	/**
	 * Sub-state that, with the mode and level, decides when update() rebuilds the layout. States
	 * 3, 6, 10, 13 and 33 give 0 for a confirm dialog, 1 for an info dialog, 2 for state 10 and 3
	 * otherwise; state 27 picks a code from the player's state, flags and counters in the order
	 * written; mode 20 gives 1 for state 21 and 0 otherwise; any other state gives 4.
	 */
	private int computeSubState() {
		return (GameState.currentState != 3 && GameState.currentState != 6 && GameState.currentState != 10 && GameState.currentState != 33 && GameState.currentState != 13) 
				? ((GameState.currentState == 27) ? ((GameCanvas.player.stateCode == 720896) ? 9 
						: ((GameCanvas.player.stateCode == 917504) ? 10 
								: (((GameCanvas.stateFlags & 0x800) != 0x0 && GameCanvas.player.isReady() && GameCanvas.player.counters[6] > 0) ? 12 
										: (GameCanvas.player.hasFlag(134217728) ? 7 
												: (GameCanvas.player.hasFlag(16777216) ? 8 
														: ((GameCanvas.player.counters[5] > 0) ? 11 
																: ((GameCanvas.player.stateCode == 917504 && GameCanvas.vehicles[0].hasFlag(1073741824)) ? 14 : 4)))))))
						: ((currentMode() == 20) ? ((GameState.currentState == 21) ? 1 : 0) : 4))
				: ((GameState.confirmDialog && !GameState.infoDialog) ? 0 : (GameState.infoDialog ? 1 : ((GameState.currentState == 10) ? 2 : 3)));
	}

	/**
	 * Finds the first list region containing (x, y), right and bottom edges excluded, turning
	 * press or drag into a highlighted selection and a release on the highlighted region into a
	 * tap of that region's key. The selected index is the screen's first visible item plus the
	 * region index, written to the GameState field that fits the current dialog or state. Returns
	 * the region index or -1.
	 */
	private int hitTest(final int x, final int y, final int action) {
		if (action == -1) {
			return -1;
		}
		int hitIdx = -1;
		for (int i = 0, j = 0; i < this.regionCount; ++i, j += 5) {
			final int rx = this.regions[j + 0];
			final int ry = this.regions[j + 1];
			final int rw = this.regions[j + 2];
			final int rh = this.regions[j + 3];
			if (x >= rx && y >= ry && x < rx + rw && y < ry + rh) {
				hitIdx = i;
				break;
			}
		}
		if (hitIdx >= 0) {
			switch (action) {
				default: {
					return hitIdx;
				}
				case 1: {
					// A release fires only when it ends on the region that was pressed; otherwise
					// the pointer is dropped and nothing is sent.
					if (this.hitRegion == hitIdx) {
						final int j = hitIdx * 5;
						final int rx = this.regions[j + 0];
						final int ry = this.regions[j + 1];
						final int rw = this.regions[j + 2];
						final int rh = this.regions[j + 3];
						if (this.pointerX > rx && this.pointerY > ry && this.pointerX < rx + rw && this.pointerY < ry + rh) {
							if (GameState.confirmDialog) {
								// Region 0 maps to confirm choice 1 and any other region to choice
								// 0.
								GameState.confirmChoice = (hitIdx == 0) ? 1 : 0;
							}
							else if (GameState.currentState == 24) {
								if (GameState.secondaryList) {
									GameState.secondarySelection = GameState.secondaryFirst + hitIdx;
								}
								else {
									// Example: with primaryFirst 3, a release on region 1 selects
									// item 4.
									GameState.primarySelection = GameState.primaryFirst + hitIdx;
								}
							}
							else if (GameState.currentState == 25 && !GameState.confirmDialog) {
								if (GameState.secondaryRow) {
									GameState.altOptionSelection = GameState.altOptionFirst + hitIdx;
								}
								else {
									GameState.optionSelection = GameState.optionFirst + hitIdx;
								}
							}
							else {
								GameState.menuSelection = GameState.menuFirst + hitIdx;
							}
							pressKey(this.regions[j + 4]);
							this.markPending(this.regions[j + 4]);
						}
					}
					else {
						this.clearPointer();
					}
					GameState.selectionTouched = true;
					return hitIdx;
				}
				case 2:
				case 0: {
					this.hitRegion = hitIdx;
					if (GameState.confirmDialog) {
						GameState.confirmChoice = (hitIdx == 0) ? 1 : 0;
					}
					else if (GameState.currentState == 24) {
						if (GameState.secondaryList) {
							GameState.secondarySelection = GameState.secondaryFirst + hitIdx;
						}
						else {
							// selectionChanged is raised only when a press or drag moves the
							// primary selection to a different item.
							if (GameState.primarySelection != GameState.primaryFirst + hitIdx) {
								GameState.selectionChanged = true;
							}
							GameState.primarySelection = GameState.primaryFirst + hitIdx;
						}
					}
					else if (GameState.currentState == 25 && !GameState.confirmDialog) {
						if (GameState.secondaryRow) {
							GameState.altOptionSelection = GameState.altOptionFirst + hitIdx;
						}
						else {
							GameState.optionSelection = GameState.optionFirst + hitIdx;
						}
					}
					else {
						GameState.menuSelection = GameState.menuFirst + hitIdx;
					}
					GameState.selectionTouched = true;
					return hitIdx;
				}
			}
		}
		// The pointer left every region: drop the highlighted one.
		if (this.hitRegion >= 0) {
			this.hitRegion = hitIdx;
			// On these menu screens, leaving every region also clears the menu selection unless a
			// confirm dialog is up.
			if (!GameState.confirmDialog && (GameState.currentState == 20 || GameState.currentState == 21 || GameState.currentState == 22 || GameState.currentState == 17 || GameState.currentState == 23)) {
				GameState.menuSelection = -1;
				return hitIdx;
			}
		}
		return hitIdx;
	}

	private void addRegion(final int x, final int y, final int w, final int h) {
		this.addRegionWithType(x, y, w, h, 53);
	}

	/**
	 * Appends a region while fewer than 20 exist; further regions are dropped without notice. The
	 * stored key is always 53.
	 */
	private void addRegionWithType(final int x, final int y, final int w, final int h, final int type) {
		if (this.regionCount < 20) {
			final int n = this.regionCount * 5;
			this.regions[n + 0] = x;
			this.regions[n + 1] = y;
			this.regions[n + 2] = w;
			this.regions[n + 3] = h;
			this.regions[n + 4] = 53;
			++this.regionCount;
		}
	}

	/**
	 * Reads a layout entry (index 2 x, 3 y, 5 sprite, 6 frame) and builds button n from that
	 * sprite frame.
	 */
	private void placeButton(final int n, final int n2, final int n3, final int type) {
		final short n4 = GameState.layouts[n2][n3][5];
		final short n5 = GameState.layouts[n2][n3][6];
		final short n6 = GameState.layouts[n2][n3][2];
		final short x2 = GameState.layouts[n2][n3][3];
		this.setSlotImage(n, GameState.sprites[n4], n5, n6, x2, 0, type);
	}

	/**
	 * Strict containment: points on the rectangle's border count as outside.
	 */
	private static boolean inside(final int x, final int y, final int rx, final int ry, final int rw, final int rh) {
		return x > rx && y > ry && x < rx + rw && y < ry + rh;
	}

	/**
	 * Flags the first button row bound to key so update() releases it next frame; if no row
	 * carries that key, no release is queued.
	 */
	private void markPending(final int key) {
		for (int i = 0; i < 15; ++i) {
			if (this.buttons[i][4] == key) {
				this.hasPendingFlags = true;
				this.pendingFlags[i] = true;
				break;
			}
		}
	}

	private void clearButton(final int n) {
		this.buttons[n][5] = 0;
	}

	/**
	 * Shows the button as pressed until the next handleButtons call.
	 */
	private void setFocus(final int focusIndex) {
		this.focusedButton = focusIndex;
		this.focusFrames = 1;
	}

	/**
	 * -9998 is a virtual key that sets softHeld and sends 49 or 51 depending on
	 * GameCanvas.player.isOnLeft(); every other code goes straight to keyPressed.
	 */
	private static void pressKey(final int n) {
		if (n != -9998) {
			BitmapFont.gameState.keyPressed(n);
		}
		else {
			BitmapFont.softHeld = true;
			if (GameCanvas.player.isOnLeft()) {
				BitmapFont.gameState.keyPressed(49);
			}
			else {
				BitmapFont.gameState.keyPressed(51);
			}
		}
	}

	/**
	 * Mirror of pressKey, choosing 49 or 51 from the player's side at release time.
	 */
	private static void releaseKey(final int n) {
		if (n != -9998) {
			BitmapFont.gameState.keyReleased(n);
		}
		else {
			BitmapFont.softHeld = false;
			if (GameCanvas.player.isOnLeft()) {
				BitmapFont.gameState.keyReleased(49);
			}
			else {
				BitmapFont.gameState.keyReleased(51);
			}
		}
	}

	/**
	 * Binary search over slot ids, which case 27 keeps in ascending order; returns the slot index
	 * or -1.
	 */
	private int findSlot(final int n) {
		int i = 0;
		int slotCount = this.slotCount;
		while (slotCount > i) {
			final int n2 = (slotCount - i >> 1) + i;
			final int n3 = this.slots[n2 * 6];
			if (n > n3) {
				i = n2;
			}
			else {
				if (n >= n3) {
					return n2;
				}
				slotCount = n2;
			}
		}
		return -1;
	}

	private static int[] pair(final int x, final int y) {
		return new int[] {
			x, y
		};
	}

	/**
	 * Per-frame driver: releases last frame's tap keys, rebuilds the layout when mode, sub-state
	 * or level changed, runs the current mode's handlers, then drives the direction pad. Each mode
	 * case builds its buttons only on the frame of a change and skips handling while settleFrames
	 * is 0 or more, and each ends with the same hover-commit steps.
	 */
	public final void update() {
		// Tap keys pressed last frame are released first, so a tap lasts one frame; the pointer
		// action is dropped along with them.
		if (this.hasPendingFlags) {
			this.hasPendingFlags = false;
			for (int i = 0; i < 15; ++i) {
				if (this.pendingFlags[i]) {
					releaseKey(this.buttons[i][4]);
					this.pointerAction = -1;
					this.pendingFlags[i] = false;
				}
			}
		}
		final int currentMode = currentMode();
		final int computeSubState = this.computeSubState();
		final int level = GameState.level;
		boolean b;
		// levelChanged is raised for a new level or sub-state but not for a mode change alone, and
		// only then are the list regions rebuilt from GameState.menuRects.
		if (currentMode != this.lastMode || level != this.lastLevel || computeSubState != this.lastSubState) {
			this.lastMode = currentMode;
			if (this.lastLevel != level) {
				this.levelChanged = true;
				this.lastLevel = level;
			}
			if (computeSubState != this.lastSubState) {
				this.levelChanged = true;
				this.lastSubState = computeSubState;
			}
			b = true;
		}
		else {
			b = false;
		}
		this.modeChanged = b;
		if (this.modeChanged) {
			this.clearPointer();
			this.resetButtons();
			// Wipe every button except column 4, the key code that markPending and the key helpers
			// rely on.
			for (int j = 0; j < this.buttons.length; ++j) {
				this.buttonImages[j] = null;
				for (int k = 0; k < this.buttons[j].length; ++k) {
					if (k != 4) {
						this.buttons[j][k] = 0;
					}
				}
			}
			// Emptying the slots also removes the pad slot; case 27 adds it back.
			this.slotCount = 0;
			this.selected = 0;
			this.activeMarker = null;
			GameState.resetTouchInput();
			BitmapFont.softHeld = false;
			this.setSoftKeys(false, false);
			for (int l = 0; l < this.buttons.length; ++l) {
				this.clearButton(l);
			}
			this.cursorFlag = false;
			this.itemBase = -1;
			this.itemBaseAlt = -1;
			this.cursorA = -1;
			this.cursorB = -1;
			this.cursorC = -1;
			// The pad stays off until case 27 turns it on again.
			BitmapFont.menuActive = false;
			if (this.levelChanged) {
				new StringBuffer().append("init touch for menu: ").append(menuCount()).toString();
				this.setButtonRegions(menuCount(), GameState.menuRects);
				this.levelChanged = false;
			}
		}
		else if (this.settleFrames >= 0) {
			// Counts down skip frames; from 0 this reaches -1, after which the mode handlers run.
			--this.settleFrames;
		}
		switch (this.lastMode) {
			case 3: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				// Moving off a pressed slot onto another or onto none commits the previous one; a
				// release on a slot commits as well.
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 4: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					// Whole-screen hold button; this mode does not process list regions.
					this.setButton(5, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 5: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setButton(5, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 6: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					// Confirm dialog: no soft keys; info dialog: left only; otherwise right only.
					if (GameState.confirmDialog && !GameState.infoDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						if (GameState.infoDialog) {
							this.setSoftKeys(true, false);
						}
						else {
							this.setSoftKeys(false, true);
						}
					}
					this.updateSoftKeyLayout();
					// Scroll arrows appear only for state 6 without a dialog, since mode 6 also
					// covers state 10.
					if (!GameState.confirmDialog && GameState.currentState != 10) {
						this.setSlotImage(2, GameState.sprites[6], 19, GameLayout.upArrowX, 67, 0, 1);
						this.setSlotImage(8, GameState.sprites[6], 21, GameLayout.downArrowX, 230, 0, 1);
					}
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.updateSoftKeyLayout();
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 7: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(false, true);
					}
					this.updateSoftKeyLayout();
					this.setSlotImage(2, GameState.sprites[6], 19, GameLayout.downArrowX, 67, 0, 1);
					this.setSlotImage(8, GameState.sprites[6], 21, GameLayout.downArrowX, 230, 0, 1);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 8: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(false, true);
					}
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 11: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					// Arriving from state 2 sets no soft keys and starts with the menu selection
					// cleared.
					if (GameState.previousState != 2) {
						if (GameState.confirmDialog) {
							this.setSoftKeys(false, false);
						}
						else {
							this.setSoftKeys(false, true);
						}
						this.updateSoftKeyLayout();
					}
					else {
						GameState.menuSelection = -1;
					}
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 12: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(false, true);
					}
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 13: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(false, true);
					}
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 15: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (!GameState.confirmDialog) {
						this.setSoftKeys(false, true);
					}
					else {
						this.setSoftKeys(false, false);
					}
					this.updateSoftKeyLayout();
					// Side buttons 4 and 6 come from layout table 23, widened by setButton.
					this.placeButton(4, 23, 9, 1);
					this.placeButton(6, 23, 10, 1);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 16: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (!GameState.confirmDialog) {
						this.setSoftKeys(false, true);
					}
					else {
						this.setSoftKeys(false, false);
					}
					this.updateSoftKeyLayout();
					this.placeButton(4, 24, 6, 1);
					this.placeButton(6, 24, 7, 1);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 20: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						// In state 20 itself the right soft key stays off.
						if (GameState.currentState != 20) {
							this.setSoftKeys(false, true);
						}
					}
					this.updateSoftKeyLayout();
					// No menu item is selected until the user touches one.
					GameState.menuSelection = -1;
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 21: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(false, true);
					}
					this.updateSoftKeyLayout();
					GameState.menuSelection = -1;
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 22: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(false, true);
					}
					this.updateSoftKeyLayout();
					GameState.menuSelection = -1;
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 23: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					if (GameState.confirmDialog) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(false, true);
					}
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 24: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					// Regions are cleared here; updateMode24 rebuilds them only while
					// GameState.touchReady is false.
					this.resetButtons();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.updateMode24();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 25: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.resetButtons();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.updateMode25();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 26: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setSoftKeys(false, true);
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 27: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					final int computeSubState2 = this.computeSubState();
					BitmapFont.menuActive = false;
					BitmapFont.hoverSlot = -1;
					BitmapFont.hoverSlot2 = -1;
					BitmapFont.hoverMid = 0;
					BitmapFont.hoverLast = false;
					// Pad slot: a square around the pad centre (70, panelBottom), 20 pixels larger
					// than sprite frame 4 on each side. Example: a 100-pixel-wide frame gives x 0
					// and width 140.
					final int n = 70 - GameState.sprites[7].getFrameWidth(4) / 2 - 20;
					final int n2 = BitmapFont.panelBottom - GameState.sprites[7].getFrameHeight(4) / 2 - 20;
					final int n3 = GameState.sprites[7].getFrameWidth(4) + 40;
					final int n4 = GameState.sprites[7].getFrameHeight(4) + 40;
					int i = -1;
					int n5 = 0;
					// Reuse the pad's slot (id 10000), else the first slot with bit 0 clear, else
					// append while fewer than 20 exist.
					for (int j = 0; j < this.slotCount; ++j, n5 += 6) {
						if (this.slots[n5 + 0] == 10000) {
							i = j;
							break;
						}
					}
					if (i == -1) {
						int n6 = 0;
						for (int k = 0; k < this.slotCount; ++k, n6 += 6) {
							if ((this.slots[n6 + 5] & 0x1) == 0x0) {
								i = k;
								break;
							}
						}
					}
					if (i == -1 && this.slotCount < 20) {
						i = this.slotCount++;
					}
					if (i >= 0) {
						final int n7 = i * 6;
						this.slots[n7 + 0] = 10000;
						this.slots[n7 + 1] = n;
						this.slots[n7 + 2] = n2;
						this.slots[n7 + 3] = n3;
						this.slots[n7 + 4] = n4;
						// Flags 3 make the slot active; bit 2 is left for handleSlots to set.
						this.slots[n7 + 5] = 3;
					}
					// Keep the slots sorted by id for findSlot().
					final int[] array = new int[6];
					int n8 = 0;
					for (int l = 0; l < this.slotCount - 1; ++l, n8 += 6) {
						int n9 = n8 + 6;
						for (int n10 = l + 1; n10 < this.slotCount; ++n10, n9 += 6) {
							if (this.slots[n8 + 0] > this.slots[n9 + 0]) {
								System.arraycopy(this.slots, n8, array, 0, 6);
								System.arraycopy(this.slots, n9, this.slots, n8, 6);
								System.arraycopy(array, 0, this.slots, n9, 6);
							}
						}
					}
					BitmapFont.menuActive = true;
					if (1 != 0) {
						// Button 5 and, outside sub-states 9 and 10 and game modes 2 and 6, the
						// -9998 button 14 become hold buttons from layout table 14.
						this.placeButton(5, 14, 1, 0);
						if (computeSubState2 != 9 && computeSubState2 != 10 && GameState.gameMode != 2 && GameState.gameMode != 6) {
							this.placeButton(14, 14, 2, 0);
						}
					}
					// The sub-state picks soft keys and extras: 10 adds button 0, 7, 8 and 11 add
					// right key 13, and 12 adds button 0 from frame 19.
					if (computeSubState2 == 9) {
						this.setSoftKeys(true, false);
					}
					else if (computeSubState2 == 10) {
						this.setSoftKeys(true, false);
						this.placeButton(0, 14, 3, 0);
					}
					else if (computeSubState2 == 7) {
						this.setSoftKeys(true, true);
						this.placeButton(13, 14, 4, 1);
					}
					else if (computeSubState2 == 8) {
						this.setSoftKeys(true, true);
						this.placeButton(13, 14, 4, 1);
					}
					else if (computeSubState2 == 11) {
						this.setSoftKeys(true, true);
						this.placeButton(13, 14, 4, 1);
					}
					else if (computeSubState2 == 12) {
						this.setSoftKeys(true, false);
						this.setSlotImage(0, GameState.sprites[6], 19, 0, 0, 0, 1);
					}
					else if (computeSubState2 == 4) {
						this.setSoftKeys(true, false);
					}
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				// In sub-state 12 button 0 is moved every frame to a 100 by 100 square in the
				// bottom-right corner; on a 480 by 320 screen that is x 380, y 220.
				if (this.computeSubState() == 12) {
					final int x3 = GameLayout.screenWidth - 100;
					final int y2 = GameLayout.screenHeight - 100;
					this.buttons[0][0] = x3;
					this.buttons[0][1] = y2;
					this.buttons[0][2] = 100;
					this.buttons[0][3] = 100;
				}
				this.handleButtons();
				// Slots run after buttons, so handledTouch already tells the pad block whether a
				// button took the touch.
				this.handleSlots();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 28: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setSoftKeys(true, true);
					this.updateSoftKeyLayout();
					// Whole-screen button of type 1: a tap anywhere sends button 5's key on
					// release.
					this.setButton(5, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 1);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.handleSlots();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 29: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setButton(5, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 31: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setSoftKeys(false, true);
					this.updateSoftKeyLayout();
					// Whole-screen button 2 of type 0, which handleButtons treats as a scroll
					// strip while the state is 31.
					this.setButton(2, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				this.handleSlots();
				this.updateUnused();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 32: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setSoftKeys(false, false);
					this.updateSoftKeyLayout();
					// Sub-menu 2 from step 2 on takes any touch; otherwise the menu rectangles
					// become regions.
					if (GameState.subMenu == 2 && GameState.subMenuStep >= 2) {
						this.setButton(5, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
					}
					else {
						this.setButtonRegions(menuCount(), GameState.menuRects);
					}
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 33: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					// Left soft key unless a confirm dialog is up, except for a confirm dialog
					// reached from state 35 in sub-menu 1.
					if (GameState.confirmDialog && (GameState.previousState != 35 || GameState.subMenu != 1)) {
						this.setSoftKeys(false, false);
					}
					else {
						this.setSoftKeys(true, false);
					}
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 35: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setSoftKeys(true, false);
					this.updateSoftKeyLayout();
					// Same full-screen button 2 as case 31, but outside state 31 it acts as an
					// ordinary hold button.
					this.setButton(2, 0, 0, GameLayout.screenWidth, GameLayout.screenHeight, 0);
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.processPointer();
				this.handleSlots();
				this.updateUnused();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
			case 37: {
				if (this.modeChanged) {
					this.layoutDirty = false;
					this.setSoftKeys(true, true);
					this.updateSoftKeyLayout();
					this.updateSoftKeyLayout();
				}
				if (this.settleFrames >= 0) {
					break;
				}
				this.handleButtons();
				this.handleSlots();
				if (this.prevHitSlot != this.hitSlot) {
					if (this.prevHitSlot >= 0) {
						this.commitHover();
					}
					this.prevHitSlot = this.hitSlot;
				}
				if (this.pendingSlot >= 0) {
					this.commitHover();
					this.pendingSlot = -1;
				}
				break;
			}
		}
		// Direction pad: hold the key for the current drag direction, release it when it changes.
		if (BitmapFont.menuActive && !GameState.stopped && !BitmapFont.handledTouch && BitmapFont.menuActive && BitmapFont.hoverMid == 0) {
			// Acts only while the pad slot has its pressed bit set; otherwise any held direction
			// is released.
			final int slot = this.findSlot(10000);
			final boolean b2 = slot >= 0 && (this.slots[slot * 6 + 5] & 0x4) != 0x0;
			if (b2) {
				BitmapFont.hoverSlot = this.findAngleSlot();
				// A new direction releases the old key before pressing the new one, so one
				// direction key at most is held; -1 from the dead zone releases without pressing.
				if (BitmapFont.hoverSlot2 != BitmapFont.hoverSlot) {
					if (BitmapFont.hoverSlot2 >= 0) {
						releaseKey(BitmapFont.hoverSlot2);
					}
					BitmapFont.hoverSlot2 = BitmapFont.hoverSlot;
					if (BitmapFont.hoverSlot >= 0) {
						pressKey(BitmapFont.hoverSlot);
					}
				}
			}
			else {
				if (BitmapFont.hoverSlot >= 0) {
					releaseKey(BitmapFont.hoverSlot);
				}
				if (BitmapFont.hoverSlot2 >= 0) {
					releaseKey(BitmapFont.hoverSlot2);
				}
				BitmapFont.hoverSlot = -1;
				BitmapFont.hoverSlot2 = -1;
			}
		}
		// Reset so the next frame's buttons decide afresh.
		BitmapFont.handledTouch = false;
	}

	/**
	 * Paints the button's sprite frame, using the next frame while it is held or focused; buttons
	 * without an image draw nothing.
	 */
	public final void draw(ClipRegion clip, int key) {
		final KeyListener ki = this.buttonImages[key];
		if (ki != null) {
			boolean keyState = this.buttons[key][5] == 2 || (key == this.focusedButton && this.buttons[key][5] == 1 && this.focusFrames > 0);
			if (keyState) {
				ki.paintFrame(clip, this.buttonSrc[key][0] + 1, this.buttonSrc[key][1], this.buttonSrc[key][2], this.buttonSrc[key][3], 0, 0);
			}
			else {
				ki.paintFrame(clip, this.buttonSrc[key][0], this.buttonSrc[key][1], this.buttonSrc[key][2], this.buttonSrc[key][3], 0, 0);
			}
		}
	}

	/**
	 * Enables button n with the given rectangle and type. Buttons 4 and 6 get 15 extra pixels on
	 * each side: x 20 with width 30 becomes x 5 with width 60.
	 */
	public final void setButton(final int n, final int n2, final int n3, final int n4, final int n5, final int type) {
		if (n != 4 && n != 6) {
			this.buttons[n][0] = n2;
			this.buttons[n][1] = n3;
			this.buttons[n][2] = n4;
			this.buttons[n][3] = n5;
			this.buttons[n][5] = 1;
			this.buttons[n][6] = type;
		}
		else {
			this.buttons[n][0] = n2 - 15;
			this.buttons[n][1] = n3;
			this.buttons[n][2] = n4 + 30;
			this.buttons[n][3] = n5;
			this.buttons[n][5] = 1;
			this.buttons[n][6] = type;
		}
	}

	/**
	 * Changes only the sprite frame draw() uses, not the hit box.
	 */
	public final void setButtonSrc(final int n, final int n2) {
		this.buttonSrc[n][0] = n2;
	}

	/**
	 * In state 36 touches go to Drawable instead. Otherwise the press is stored and list regions
	 * are hit-tested at once, so the highlight is set before the next update().
	 */
	final void onPointerPressed(final int x, final int y) {
		if (GameState.currentState == 36) {
			Drawable.pointerPressed(x, y);
		}
		else {
			final int[] pair = pair(x, y);
			this.pointerX = pair[0];
			this.pointerY = pair[1];
			this.pointerAction = 2;
			this.hitTest(this.pointerX, this.pointerY, this.pointerAction);
		}
	}

	/**
	 * Stores the position only; all handling waits for update().
	 */
	final void onPointerDragged(final int x, final int y) {
		if (GameState.currentState == 36) {
			Drawable.pointerDragged(x, y);
		}
		else {
			final int[] pair = pair(x, y);
			this.pointerX = pair[0];
			this.pointerY = pair[1];
			this.pointerAction = 0;
		}
	}

	/**
	 * Stores the release; update() turns it into taps or key releases on its next run.
	 */
	final void onPointerReleased(final int x, final int y) {
		if (GameState.currentState == 36) {
			Drawable.pointerReleased(x, y);
		}
		else {
			final int[] pair = pair(x, y);
			this.pointerX = pair[0];
			this.pointerY = pair[1];
			this.pointerAction = 1;
		}
	}
}
