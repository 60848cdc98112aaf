/*
 * A fixed 480x320 game canvas whose own thread repeatedly calls updateFrame and renderFrame at a
 * paced interval until exitCode turns negative. Key and pointer callbacks only record input into
 * static counters and flags; render turns that input into per-frame snapshots and applyKeyAction
 * calls, applies any pending state switch through handleMessage, then runs either a paused
 * two-choice dialog or the normal handleMessage(1)/handleMessage(2) update and draw. startGame
 * must run first, because it allocates the key and pointer arrays that render and the callbacks
 * index. showNotify and hideNotify resume and suspend the loop through the initialized flag and
 * tell the rest of the game through handleMessage(4) and handleMessage(5).
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.util.Random;

public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    /**
     * Dialog choice: the paused dialog flips it between 0 and 1 with (mode + 1) % 2, exit handling
     * sets it to 1 or 2, and showNotify resets it to 0.
     */
    public static int mode;

    public static int activeId;

    /**
     * Current state id; a pending switch copies it into activeId and replaces it with nextState2,
     * and keyReleased tests it against ids 2, 5, 11, 34 and 36.
     */
    public static int cameraY;
    public static int frameCounter;
    public static boolean paused;

    /**
     * run loops only while this is zero or positive; any caught exception or the exit choice sets
     * it to -1 and ends the loop.
     */
    static int exitCode;

    public static boolean menuReady;
    private static boolean initPending;
    /**
     * Target state for the next switch; it is consumed once and reset to -1.
     */
    private static int nextState2;

    private static long lastTime;
    private static int loadProgress;

    public static boolean needsRedraw;

    static boolean initialized;
    /**
     * Milliseconds since the previous render, clamped to 0..1000.
     */
    static int frameDelta;

    private static boolean statePending;

    private static boolean flagA2;

    private static boolean flagB;

    private static int[] activeList2;

    private static int gameState;
    private static int gameMode;
    private static int keyCode;
    private static int offsetY;

    static int animOffset;

    /**
     * keyCounters holds one signed byte per key index: 0 idle, positive the frames held (capped at
     * 126), negative a release not yet consumed; keyStates is the per-frame copy of it.
     */
    private static byte[] keyStates;
    private static byte[] keyCounters;

    private static boolean hasOption;

    private static boolean autoSave;

    private static byte[][] buffers;
    private static MenuTouchController hud;

    /**
     * Holds the last released key code, which render compares against exitIndex; each state init
     * resets it to 0.
     */
    private static int frameCounter2;
    private static boolean dirty;
    private static boolean rendering;
    private static TextLoader localeStrings;

    private static boolean hidden;
    private static boolean audioDefaulted;

    public static Sprite[] sprites;
    private static String labelText;

    private static int fillColor;
    /**
     * 128 by 128 ARGB pixels, 16384 entries, filled with one color by initBuffer.
     */
    private static int[] pixels;
    private static ImageResource pixelImage;

    private static int pendingKeyA;

    private static int touchX;
    private static int touchY;
    private static int prevTouchX;
    private static int prevTouchY;
    private static boolean pressPending;
    private static boolean releasePending;
    private static boolean dragPending;

    private static long lastUpdate;
    private static int totalTime;
    private static int animTick2;
    private static int timer;

    static Random random;

    private static int pointerId;
    /**
     * Per-pointer slots for up to three pointers, indexed by the pointerId that handleCommand
     * sets.
     */
    private static int[] pointerX;
    private static int[] pointerY;
    private static int[] prevPointerX;
    private static int[] prevPointerY;
    private static int[] pointerState;
    private static int[] lastPointerX;
    private static int[] lastPointerY;
    private static boolean[] flagTable;
    private static boolean[] releaseFlags;
    private static boolean[] dragFlags;
    public static Graphics graphics = null;
    private static Graphics savedGraphics = null;
    private static Graphics canvasGraphics = null;

    static int screenWidth = 480;

    static int screenHeight = 320;
    /**
     * Target frame length in milliseconds, used by run when listStartIndex is negative.
     */
    private static int frameInterval = 66;
    /**
     * When zero or more this overrides pacing: 0 only yields, a positive value sleeps that many
     * milliseconds.
     */
    private static int listStartIndex = -1;
    /**
     * Number of key slots; indexes 18 and above are turned into one-frame presses by render.
     */
    private static int keyCount = 24;

    private static boolean frameHandled;

    private static int cursorX;
    private static int cursorY;
    private static boolean cursorVisible;

    private static int animTimer;

    public static final int[] defaultMenu;
    private static int[] levelTableB;

    static Sprite[] spriteSheets;

    static int[][] cellHits;

    private static short[][] frameData2;

    private static int pendingKey;

    private static int currentSound;

    static int cursorIndexAlt;
    private static boolean flagB2;
    private static boolean introShown;
    /**
     * Key code that, on release, triggers the back or exit handling.
     */
    private static int exitIndex = -7;
    /**
     * Time the previous paced sleep ended, used by run to subtract the frame's work time from the
     * sleep.
     */
    private long nextFrameTime;

    public static void initBuffer(int fillFlag) {
        // Rebuilding is skipped when the color is unchanged and an image already exists.
        if (fillFlag == fillColor && pixelImage != null) return;

        fillColor = fillFlag;
        // Reuses the sprite pixel buffer when one is set, otherwise allocates a buffer of 16384
        // entries.
        if ((pixels = Sprite.pixelBuffer) == null) {
            pixels = new int[16384];
        }
        int pixelCount = 16384;
        while (pixelCount > 0) {
            pixels[--pixelCount] = fillFlag;
        }
        pixelImage = ImageResource.createRGBImage(pixels, 128, 128, true);
    }

    @Override
    public final void sizeChanged(final int width, final int height) {
        // The stored size stays 480x320 whatever size is reported; the rectangle is drawn in color
        // 0 in both orientations so either axis order is covered.
        this.screenWidth = 480;
        this.screenHeight = 320;
        GameScreen.graphics.setColor(0);
        drawRectColored(GameScreen.graphics, 0, 0, width, height);
        drawRectColored(GameScreen.graphics, 0, 0, height, width);
    }

    @Override
    public final void handleCommand(final ItemKey itemKey) {
        // The "GLSetPointer" command selects which pointer slot the next pointer callbacks write;
        // every other command goes to the superclass.
        if (itemKey.getName() == "GLSetPointer") {
            GameScreen.pointerId = itemKey.getValue();
        } else {
            super.handleCommand(itemKey);
        }
    }

    protected final void startLoading() {
        // Acts only while the loop is suspended; clearing initialized lets run call updateFrame
        // and renderFrame again.
        if (!GameScreen.initialized) {
            return;
        }
        // All timing bases restart at now, so the first frameDelta after resuming measures from
        // this call rather than from the suspension.
        final long currentTimeMillis = System.currentTimeMillis();
        GameScreen.lastTime = currentTimeMillis;
        GameScreen.lastUpdate = currentTimeMillis;
        this.nextFrameTime = currentTimeMillis;
        GameScreen.initialized = false;
        detachListener();
        GameScreen.dirty = true;
        // updateFrame is called here only when no render is in progress, so it never overlaps a
        // render.
        if (!GameScreen.rendering) {
            updateFrame();
        }
        clearBuffers();
    }

    protected final void startGame() {
        // Proceeds only when exitCode is negative; setting it to 0 before the thread starts makes
        // any later call return here.
        if (GameScreen.exitCode >= 0) {
            return;
        }
        this.screenWidth = 480;
        this.screenHeight = 320;
        GameScreen.keyStates = new byte[GameScreen.keyCount];
        GameScreen.keyCounters = new byte[GameScreen.keyCount];
        GameScreen.pendingKeyA = 0;
        // Pointer arrays are allocated once and reused, but their states are cleared on every
        // start.
        if (GameScreen.flagTable == null) {
            GameScreen.pointerX = new int[3];
            GameScreen.pointerY = new int[3];
            GameScreen.prevPointerX = new int[3];
            GameScreen.prevPointerY = new int[3];
            GameScreen.lastPointerX = new int[3];
            GameScreen.lastPointerY = new int[3];
            GameScreen.pointerState = new int[3];
            GameScreen.flagTable = new boolean[3];
            GameScreen.releaseFlags = new boolean[3];
            GameScreen.dragFlags = new boolean[3];
        }
        for (int i = 0; i < 3; ++i) {
            GameScreen.pointerState[i] = 0;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // Random is created on the first start and reseeded with the current time on later starts.
        if (GameScreen.random == null) {
            GameScreen.random = new Random(currentTimeMillis);
        } else {
            GameScreen.random.setSeed(currentTimeMillis);
        }
        GameScreen.exitCode = 0;
        new Thread(this).start();
    }

    @Override
    public final void render(final Graphics graphics) {
        canvasGraphics = graphics;

        // Skipped while suspended or when a render is already running; canvasGraphics is still
        // recorded first.
        if (initialized || rendering) return;
        rendering = true;

        // Key input processing loop
        for (int i = 0; i < keyCount; i++) {
            // The snapshot is taken before the counter moves, so a release shows as negative for
            // one frame and then becomes 0, while a held key counts up to 126, which still fits in
            // a byte.
            keyStates[i] = keyCounters[i];
            if (keyCounters[i] == 0) continue;
            if (keyCounters[i] < 0) {
                keyCounters[i] = 0;
            } else if (keyCounters[i] < 126) {
                keyCounters[i]++;
                // Slots 18 and up are negated right after counting, so they report a press for one
                // frame and a release on the next: counter 1 becomes 2 and then -2, and the next
                // frame reads -2 and resets it to 0.
                if (i >= 18) {
                    keyCounters[i] = (byte)(-keyCounters[i]);
                }
            }
        }

        // The timer counts down by frameDelta and clears buffers on every frame while positive;
        // Integer.MAX_VALUE never counts down.
        if (timer > 0) {
            if (timer != Integer.MAX_VALUE) {
                timer -= frameDelta;
            }
            clearBuffers();
        }

        switch (pendingKeyA) {
            case 1:
                applyKeyAction(0, 4);
                break;
            case 2:
                applyKeyAction(0, 0);
                break;
        }

        for (int i = 0; i < 3; i++) {
            switch (pointerState[i]) {
                case 2:
                    applyKeyAction(i, 0);
                    break;
                case 1:
                    applyKeyAction(i, 4);
                    break;
            }
            // The previous position is taken from last frame's stored position before this frame's
            // events overwrite it.
            prevPointerX[i] = lastPointerX[i];
            prevPointerY[i] = lastPointerY[i];
        }

        // Only one single-touch event is handled per frame, in the order press, release, drag; a
        // release also drops a pending drag, and an event that loses out waits for the next frame.
        if (pressPending) {
            applyKeyAction(0, 1);
            pressPending = false;
        } else if (releasePending) {
            applyKeyAction(0, 2);
            releasePending = false;
            dragPending = false;
        } else if (dragPending) {
            applyKeyAction(0, 3);
            dragPending = false;
        }

        prevTouchX = touchX;
        prevTouchY = touchY;

        // Each pointer slot uses the same press, release, drag order as the single-touch flags.
        for (int i = 0; i < 3; i++) {
            if (flagTable[i]) {
                applyKeyAction(i, 1);
                flagTable[i] = false;
            } else if (releaseFlags[i]) {
                applyKeyAction(i, 2);
                releaseFlags[i] = false;
                dragFlags[i] = false;
            } else if (dragFlags[i]) {
                applyKeyAction(i, 3);
                dragFlags[i] = false;
            }
            lastPointerX[i] = pointerX[i];
            lastPointerY[i] = pointerY[i];
        }

        lastTime = System.currentTimeMillis();
        // Example: lastUpdate 1000 and now 1066 give 66 ms; a clock going back gives 0, and a
        // five-second stall is capped at 1000.
        if ((frameDelta = (int)(lastTime - lastUpdate)) < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastUpdate = lastTime;
        totalTime += frameDelta;
        animTick2++;

        int handleMI;
        try {
            GameScreen.savedGraphics = graphics;
            GameScreen.graphics = graphics;
            new StringBuffer().append("s_stateCurrent === ").append(cameraY).toString();

            // The leaving state gets handleMessage(3) before cameraY changes, and initPending
            // makes the new state get handleMessage(0) in this same frame.
            if (statePending) {
                handleMessage(3);
                statePending = false;
                initPending = true;
                activeId = cameraY;
                cameraY = nextState2;
                nextState2 = -1;
            }

            if (initPending) {
                initPending = false;
                frameCounter = 0;
                loadProgress = 0;
                cellHits = null;
                frameCounter2 = 0;
                handleMessage(0);
            }

            if (hud != null) {
                hud.update();
            }

            if (paused) {
                // The paused dialog reads a single pressed key this frame and acts on it.
                handleMI = findPressedKey();

                // In the two-choice dialog, keys 2, 14, 1 and 8 move the selection between the
                // choices and request a redraw.
                if (gameMode == 1) {
                    if (handleMI == 2 || handleMI == 14 || handleMI == 1 || handleMI == 8) {
                        mode = (mode + 1) % 2;
                        needsRedraw = true;
                        handleKey(23);
                    }
                }

                boolean skipResume = false;
                // Keys 5 and 11 confirm; with keyCode 18 and mode 1 this stops the loop, and
                // otherwise gameState 3 is set with animTimer 47.
                if (handleMI == 5 || handleMI == 11) {
                    if (keyCode != 10) {
                        handleKey(24);
                    }
                    if (keyCode == 18 && mode == 1) {
                        exitCode = -1;
                        skipResume = true;
                    } else {
                        animTimer = 47;
                        gameState = 3;
                        flagA2 = true;
                    }
                }

                if (!skipResume) {
                    // A release of the exitIndex key picks the outcome from keyCode; frameCounter2
                    // is reset so it fires only once.
                    if (frameCounter2 == exitIndex) {
                        if (keyCode == 18) {
                            exitCode = -1;
                            skipResume = true;
                        } else if (keyCode == 72) {
                            mode = 1;
                            gameState = 3;
                            flagA2 = true;
                        } else if (keyCode == 136) {
                            mode = 2;
                            gameState = 3;
                            flagA2 = true;
                            flagB = true;
                        } else {
                            mode = 2;
                            gameState = 3;
                            flagA2 = true;
                        }
                        frameCounter2 = 0;
                    }
                }

                if (!skipResume && gameMode == 1 && hasOption && handleMI == 19) {
                    handleKey(45);
                    flagA2 = true;
                    gameState = 3;
                    mode = 2;
                }

                if (!skipResume) {
                    updateLevel(true);
                }

                // If this frame's handling unpaused the game, the resumed state is updated at once
                // instead of one frame later.
                if (!paused) {
                    clearBuffers();
                    handleMessage(1);
                }
            } else {
                handleMessage(1);
            }

            frameCounter++;
            loadProgress += frameDelta;

            frameHandled = false;
            Audio.update();

            if (paused) {
                // Once drawn, needsRedraw is set again at the end, so the dialog keeps being
                // redrawn on every paused frame.
                if (needsRedraw || dirty) {
                    handleMessage(2);
                    int actualW = GameScreen.screenWidth;
                    int actualH = GameScreen.screenHeight;
                    drawClipRect(GameScreen.graphics, 0, 0, actualW, actualH);

                    int footerY = GameEventSink.DIALOG_CENTER_Y;
                    int popupH = offsetY + 32;

                    if (gameMode == 0) {
                        setTextStyle(0x7);
                        // The palette of sprite 80 is switched to 0 only for the label and then
                        // restored.
                        int savedSprJ80 = sprites[80].getPalette();
                        sprites[80].setPalette(0);
                        sprites[80].drawString(GameScreen.graphics, labelText, GameScreen.screenWidth >> 1, footerY, 3, 0, labelText.length());
                        sprites[80].setPalette(savedSprJ80);
                    } else if (gameMode == 1) {
                        popupH += 96;
                        setTextStyle(0x7);
                        // Example: with offsetY 0, popupH is 128, so popupY is footerY - 64 + 16 =
                        // footerY - 48 and the label sits 15 pixels lower.
                        int popupY = footerY - (popupH >> 1) + 0x10 + (offsetY >> 1);
                        sprites[80].setPalette(0);
                        sprites[80].drawString(GameScreen.graphics, labelText, GameScreen.screenWidth >> 1, popupY + 15, 3, 0, labelText.length());

                        int[] activeList = activeList2;
                        int savedAnimOffset = animOffset;
                        // The highlighted slot is (mode + 1) % 2: mode 0 highlights slot 1 and
                        // mode 1 highlights slot 0.
                        int curLevel = (mode + 1) % 2;
                        for (int li = 0; li < 2; li++) {
                            int yOffset;

                            // The highlighted slot uses the alternate layout entry
                            int dataIdx;
                            if (curLevel == li) {
                                yOffset = li + 8;
                                dataIdx = li + 2;
                            } else {
                                yOffset = li + 8;
                                dataIdx = li;
                            }

                            // Row fields used: 5 is the sprite sheet, 6 the frame (-1 draws
                            // nothing), 9 the palette (negative keeps the current one), and 2 and
                            // 3 the position.
                            short fi5 = frameData2[dataIdx][5];
                            short fi6 = frameData2[dataIdx][6];
                            short fi9 = frameData2[dataIdx][9];

                            Sprite sp = spriteSheets[fi5];
                            if (sp != null) {
                                int savedSprJ = sp.getPalette();
                                if (fi9 >= 0) {
                                    sp.setPalette(fi9);
                                }

                                if (fi6 > -1) {
                                    sp.paintFrame(GameScreen.graphics, fi6, frameData2[dataIdx][2], frameData2[dataIdx][3], 0, 0, 0);
                                }

                                sp.setPalette(savedSprJ);
                            }

                            // The highlighted slot also gets frame 123 of sheet 1, drawn 40 pixels
                            // left of the entry.
                            if (curLevel == li) {
                                spriteSheets[1].paintFrame(GameScreen.graphics, 123, frameData2[dataIdx][2] - 40, frameData2[dataIdx][3], 0, 0, 0);
                            }

                            // Labels use rows 8 and 9, and only the low 28 bits of each list value
                            // are passed.
                            drawLabel(activeList[li] & 0xFFFFFFF, savedAnimOffset, frameData2[yOffset], 0, 0);
                        }
                    }

                    if (menuReady) {
                        drawOverlay();
                    } else {
                        // The cursor fields are saved, set according to gameMode and hasOption for
                        // the overlay, then written back after it is drawn.
                        int prevCur = cursorX;
                        int prevCurY = cursorY;
                        boolean prevCurVis = cursorVisible;
                        if (gameMode == 1) {
                            if (hasOption) {
                                setCursor(2, 0, true);
                            } else {
                                setCursor(-1, 0, true);
                            }
                        } else {
                            setCursor(-1, 1, true);
                        }
                        drawOverlay();
                        setCursor(prevCurY, prevCur, prevCurVis);
                    }
                    needsRedraw = true;
                }
            } else {
                handleMessage(2);
                if (!flagB2) {
                    drawOverlay();
                }
            }
        } catch (Exception e) {
            // Any failure in update or drawing ends the loop; rendering is still cleared below so
            // this render always releases its guard.
            GameScreen.exitCode = -1;
        }

        rendering = false;
        canvasGraphics = null;
    }

    @Override
    protected final void keyPressed(final int key) {
        // keyCounters is null before startGame and after the loop ends, so key events are ignored
        // then.
        final byte lookupByte = lookupByte(key);
        if (GameScreen.keyCounters == null) {
            return;
        }
        // A key already held ignores repeats; a release not yet consumed is cleared first, so a
        // new press always starts at 1.
        if (GameScreen.keyCounters[lookupByte] > 0) {
            return;
        }
        if (GameScreen.keyCounters[lookupByte] < 0) {
            GameScreen.keyCounters[lookupByte] = 0;
        }
        if (GameScreen.keyCounters[lookupByte] < 126) {
            final byte[] keyCounters = GameScreen.keyCounters;
            final int index = lookupByte;
            ++keyCounters[index];
        }
    }

    @Override
    protected final void pointerPressed(final int x, final int y) {
        // Pointer 0 also feeds the single-touch fields, and hud receives every pointer event, so
        // hud must be set before pointer input arrives.
        final int pointerId = GameScreen.pointerId;
        if (pointerId == 0) {
            GameScreen.touchX = x;
            GameScreen.touchY = y;
        }
        GameScreen.pointerX[pointerId] = x;
        GameScreen.pointerY[pointerId] = y;
        GameScreen.flagTable[pointerId] = true;
        if (pointerId == 0) {
            GameScreen.pressPending = true;
        }
        hud.onPointerPressed(x, y);
    }

    @Override
    protected final void keyReleased(final int key) {
        // In state 36, releases are ignored entirely while Painter reports status 0.
        if (cameraY == 36 && Painter.getStatus() == 0) {
            return;
        }
        GameScreen.frameCounter2 = key;
        // In these states a release of the exitIndex key calls the back listener at once instead
        // of waiting for render.
        if (cameraY == 2 || cameraY == 34 || cameraY == 5 || (cameraY == 11 && audioDefaulted && !introShown)) {
            if (GameScreen.frameCounter2 == exitIndex) {
                ResourceIds.backListener.onBack();
            }
        }
        final byte lookupByte = lookupByte(key);
        if (GameScreen.keyCounters == null) {
            return;
        }
        // Only a held key is marked as released; negating it keeps the hold count for render's
        // one-frame release snapshot.
        if (GameScreen.keyCounters[lookupByte] <= 0) {
            return;
        }
        final byte[] keyCounters = GameScreen.keyCounters;
        final int index = lookupByte;
        keyCounters[index] = (byte) (-keyCounters[index]);
    }

    @Override
    protected final void pointerReleased(final int x, final int y) {
        final int pointerId = GameScreen.pointerId;
        if (pointerId == 0) {
            GameScreen.touchX = x;
            GameScreen.touchY = y;
        }
        GameScreen.pointerX[pointerId] = x;
        GameScreen.pointerY[pointerId] = y;
        GameScreen.releaseFlags[pointerId] = true;
        if (pointerId == 0) {
            GameScreen.releasePending = true;
        }
        hud.onPointerReleased(x, y);
    }

    @Override
    protected final void pointerDragged(final int x, final int y) {
        final int pointerId = GameScreen.pointerId;
        if (pointerId == 0) {
            GameScreen.touchX = x;
            GameScreen.touchY = y;
        }
        GameScreen.pointerX[pointerId] = x;
        GameScreen.pointerY[pointerId] = y;
        GameScreen.dragFlags[pointerId] = true;
        if (pointerId == 0) {
            GameScreen.dragPending = true;
        }
        hud.onPointerDragged(x, y);
    }

    @Override
    public final void run() {
        try {
            detachListener();
            GameScreen.rendering = false;
            // While suspended the thread only sleeps 1 ms and keeps nextFrameTime from running
            // ahead of the clock.
            while (GameScreen.exitCode >= 0) {
                if (!GameScreen.initialized) {
                    updateFrame();
                    renderFrame();

                    GameScreen.dirty = false;
                    final long nextFrameTime = System.currentTimeMillis();
                    // Sleep time is frameInterval minus the work time since the last sleep ended:
                    // work of 20 ms gives a 46 ms sleep, and work of 80 ms gives the 1 ms minimum.
                    this.nextFrameTime = Math.min(this.nextFrameTime, nextFrameTime);
                    if (GameScreen.listStartIndex >= 0) {
                        if (GameScreen.listStartIndex == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(GameScreen.listStartIndex);
                        }
                    } else {
                        Thread.sleep(Math.max(1L, GameScreen.frameInterval - (nextFrameTime - this.nextFrameTime)));
                    }
                    this.nextFrameTime = System.currentTimeMillis();
                } else {
                    this.nextFrameTime = Math.min(this.nextFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception ex) {
            GameScreen.exitCode = -1;
        }
        // Clearing the key arrays makes later key callbacks return early once the loop has ended.
        GameScreen.keyStates = null;
        GameScreen.keyCounters = null;
        GameScreen.buffers = null;

        localeStrings.release();
    }

    @Override
    public final void showNotify() {
        // Resumes the loop before the rest of the game gets handleMessage(4).
        this.startLoading();
        GameScreen.hidden = true;
        if (GameScreen.cameraY == 27) {
            this.setState(20);
        }
        // A two-choice dialog that was open is reset to its first choice.
        if (GameScreen.paused && GameScreen.gameMode == 1) {
            GameScreen.mode = 0;
        }
        handleMessage(4);
        // A pendingKey of zero or more is passed to setPendingFlag again as set.
        if (GameScreen.pendingKey >= 0) {
            this.setPendingFlag(GameScreen.pendingKey, true);
        }
    }

    @Override
    public final void hideNotify() {
        try {
            // When autoSave is set and audio channel 0 is playing, its sound id is kept in
            // currentSound; audio exceptions are swallowed so shutdownOnce and handleMessage(5)
            // still run.
            if (GameScreen.autoSave && Audio.isPlaying(0)) {
                GameScreen.currentSound = Audio.getCurrentSound(0);
            }
        } catch (Exception ex) {
        }
        this.shutdownOnce();
        handleMessage(5);
    }
}
