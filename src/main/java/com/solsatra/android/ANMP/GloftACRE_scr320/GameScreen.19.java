package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas
    implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener
{
    public static int sceneId;
    public static int focusedLevel;
    private static int pendingAction;
    public static boolean soundEnabled;
    private static boolean actionPending;
    private static boolean canSelect;
    private static int[] activeIds;
    private static int gameMode;
    private static int lastKey;
    public static int choiceMode;
    private static boolean dialogFlag;
    private static int frameTimer;
    public static int screenId;
    private static int pendingScene;
    public static int clockTicks;
    private static int frameDrawCount;
    private static boolean stateChanged;
    private static int actionStep;
    public static boolean needsRedraw;
    private static boolean inputGate;
    private static int[] tileIndices;
    public static int selectedIndex;
    private static StateTable hud;
    private static int cursorX;
    public static boolean soundOn;
    public static int currentLevel;
    public static Font[] sprites2;
    private static String currentText;
    private static boolean needsInit;
    static int frameDelta;
    private static long lastTime;
    private static int totalTime;
    private static int animTick;
    private static byte[] keyDownCounts;
    private static byte[] keyHeldState;
    private static int timeLeft;
    static boolean suspended;
    static int exitCode;
    private static long currentTime;
    private static boolean forceRedraw;
    private static boolean inTick;
    private static BaseActivity appDescriptor;
    public static int animTick2;
    private static int fadeLevel;
    private static int pointerX;
    private static int pointerY;
    private static int lastPointerX;
    private static int lastPointerY;
    private static boolean pressPending;
    private static boolean releasePending;
    private static boolean dragPending;
    private static int activePointer;
    private static int[] pointerX2;
    private static int[] pointerY2;
    private static int[] pointerPressX;
    private static int[] pointerPressY;
    private static int[] pointerIds;
    private static int[] pointerReleaseTime;
    private static byte[][] dataBlocks;
    private static int elapsedTicks;
    private static int[] pointerLastTime;
    private static boolean[] pointerDown;
    private static boolean[] pointerMoved;
    private static boolean[] draggedFlags;
    public static Graphics graphics = null;
    private static Graphics currentGraphics = null;
    private static Graphics paintGraphics = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int frameLimitMs = 66;
    private static int lastKey2 = -1;
    private static int keyBufferSize = 24;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean softKeysFlag;
    private static int bgmTrack;
    private static String[] labels;
    private static int[] indexMap;
    private static int[] indexTable;
    private static int[] columnHeights;
    public static int ac3Channel;
    public static int deathCount;
    static Font[] sprites;
    static int[][] tileOffsets;
    private static short[][] buttonLayouts;
    static int activeFrame;
    private static boolean inputConsumed;
    private static boolean confirmed;
    private static int idleLimit;
    private static boolean inputBlocked;
    private static int mapWidth;
    private long lastFrameTime;

    @Override
    public final void renderFrame(Graphics target) {
        // Kept only while this frame runs and reset to null at the end, so it is non-null only
        // inside a tick.
        paintGraphics = target;
        // The inTick guard stops a second call from re-entering while a frame is still in
        // progress. A suspended screen skips the whole frame, including the input bookkeeping.
        if (!suspended && !inTick) {
            inTick = true;
            // Advance the per-key hold counters; keys from index 18 on are flipped negative
            int index;
            for(index = 0; index < keyBufferSize; ++index) {
                // keyDownCounts gets the value from before this frame's advance. For index 20 held
                // at 1, it sees 1, then -2, then 0. Counts stop at 126 so the byte cannot wrap
                // past 127.
                keyDownCounts[index] = keyHeldState[index];
                if (keyHeldState[index] != 0) {
                    if (keyHeldState[index] < 0) {
                        keyHeldState[index] = 0;
                    } else if (keyHeldState[index] < 126) {
                        ++keyHeldState[index];
                        if (index >= 18) {
                            keyHeldState[index] = (byte)(-keyHeldState[index]);
                        }
                    }
                }
            }
            if (timeLeft > 0) {
                // Integer.MAX_VALUE marks a timer that never counts down, but updateStates still
                // runs every frame.
                if (timeLeft != Integer.MAX_VALUE) {
                    timeLeft -= frameDelta;
                }

                updateStates();
            }

            switch (fadeLevel) {
                case 1:
                    applyPair(0, 4);
                    break;
                case 2:
                    applyPair(0, 0);
                    break;
            }

            for(index = 0; index < 5; ++index) {
                switch (pointerIds[index]) {
                    case 1:
                        applyPair(index, 4);
                        break;
                    case 2:
                        applyPair(index, 0);
                }

                // This copy must run before the second pointer loop overwrites pointerReleaseTime.
                // pointerPressX/Y therefore hold the position from one frame earlier.
                pointerPressX[index] = pointerReleaseTime[index];
                pointerPressY[index] = pointerLastTime[index];
            }

            // Pointer 0 reports at most one event per frame, in the order press, then release,
            // then drag. A release also drops any pending drag.
            if (pressPending) {
                applyPair(0, 1);
                pressPending = false;
            } else if (releasePending) {
                applyPair(0, 2);
                releasePending = false;
                dragPending = false;
            } else if (dragPending) {
                applyPair(0, 3);
                dragPending = false;
            }

            lastPointerX = pointerX;
            lastPointerY = pointerY;

            int pointer;
            // Only slots 0–4 are drained, so pointer callbacks must write to indices in that
            // range.
            for(pointer = 0; pointer < 5; ++pointer) {
                if (pointerDown[pointer]) {
                    applyPair(pointer, 1);
                    pointerDown[pointer] = false;
                } else if (pointerMoved[pointer]) {
                    applyPair(pointer, 2);
                    pointerMoved[pointer] = false;
                    draggedFlags[pointer] = false;
                } else if (draggedFlags[pointer]) {
                    applyPair(pointer, 3);
                    draggedFlags[pointer] = false;
                }

                pointerReleaseTime[pointer] = pointerX2[pointer];
                pointerLastTime[pointer] = pointerY2[pointer];
            }

            currentTime = System.currentTimeMillis();
            // The delta is clamped to 0..1000 ms so a clock going backwards or a long stall cannot
            // jump the timers. A 5 s stall counts as 1000.
            frameDelta = (int)(currentTime - lastTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            lastTime = currentTime;
            totalTime += frameDelta;
            ++animTick;

            try {
                currentGraphics = target;
                graphics = target;
                // The scene swap runs before init. sceneId receives the outgoing screenId, and
                // setting needsInit makes handleMessage(0) run in this same frame.
                if (stateChanged) {
                    handleMessage(3);
                    stateChanged = false;
                    needsInit = true;
                    sceneId = screenId;
                    screenId = pendingScene;
                    pendingScene = -1;
                }

                if (needsInit) {
                    needsInit = false;
                    animTick2 = 0;
                    elapsedTicks = 0;
                    tileOffsets = null;
                    cursorX = 0;
                    handleMessage(0);
                }

                if (hud != null) {
                    hud.update();
                }

                if (soundEnabled) {
                    int key = findNegativeIndex();
                    // In mode 1 these keys flip choiceMode between 0 and 1.
                    if (gameMode == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                        choiceMode = (choiceMode + 1) % 2;
                        needsRedraw = true;
                        queueEvent(23);
                    }

                    // Breaking out after setting exitCode skips updateScene. The run loop then
                    // ends once exitCode is negative.
                    selection: {
                        if (key == 18 || key == 5 || key == 11) {
                            if (lastKey != 10) {
                                queueEvent(24);
                            }

                            if (lastKey == 18 && choiceMode == 1) {
                                exitCode = -1;
                                break selection;
                            }

                            bgmTrack = 47;
                            pendingAction = 3;
                            actionPending = true;
                        }

                        if (cursorX == idleLimit) {
                            if (lastKey == 18) {
                                exitCode = -1;
                                break selection;
                            }

                            if (lastKey == 72) {
                                choiceMode = 1;
                                pendingAction = 3;
                                actionPending = true;
                            } else if (lastKey == 136) {
                                choiceMode = 2;
                                pendingAction = 3;
                                actionPending = true;
                                canSelect = true;
                            } else {
                                choiceMode = 2;
                                pendingAction = 3;
                                actionPending = true;
                            }

                            cursorX = 0;
                        }

                        if (gameMode == 1 && dialogFlag && key == 19) {
                            queueEvent(45);
                            actionPending = true;
                            pendingAction = 3;
                            choiceMode = 2;
                        }

                        updateScene(true);
                    }

                    // soundEnabled was true on entry, so this runs only if a call above cleared it
                    // during this frame.
                    if (!soundEnabled) {
                        updateStates();
                        handleMessage(1);
                    }
                } else {
                    handleMessage(1);
                }

                ++animTick2;
                elapsedTicks += frameDelta;
                inputConsumed = false;
                SoundManager.onFrame();
                if (needsRedraw || forceRedraw) {
                    graphics.setColor(0);
                    int width = screenWidth;
                    int height = screenHeight;
                    fillRect(graphics, 0, 0, width, height);
                }

                if (soundEnabled) {
                    if (needsRedraw || forceRedraw) {
                        handleMessage(2);
                        // The bar is centred horizontally, and the shift applies to the whole
                        // difference. With actionStep 150 at width 320, barWidth is 160 and barX
                        // is (320 - 160) / 2 = 80.
                        int barWidth = actionStep * screenWidth / 300;
                        int barX = screenWidth - barWidth >> 1;
                        int height = screenHeight;
                        fillRect(graphics, barX, 0, barWidth, height);
                        int textY = Updatable.halfHeight;
                        int blockHeight = frameTimer + 32;
                        if (gameMode == 0) {
                            applySetting(7);
                            int palette = sprites2[77].getPalette();
                            sprites2[77].setPalette(0);
                            sprites2[77].drawSubstring(graphics, currentText, screenWidth >> 1, textY, 3, 0, currentText.length());
                            sprites2[77].setPalette(palette);
                            // Bit 9 of the clock flips every 512 ms, which makes the hint blink.
                            if (ac3Channel == 2 && deathCount >= 2 && (System.currentTimeMillis() & 512L) != 0L) {
                                sprites2[77].drawString(graphics, getLabel(83), Screen.screenWidth >> 1, textY + (sprites2[77].getGlyphWidth() << 1), 1);
                            }
                        } else if (gameMode == 1) {
                            blockHeight += 96;
                            applySetting(7);
                            int textTop = textY - (blockHeight >> 1) + 16 + (frameTimer >> 1);
                            sprites2[77].setPalette(0);
                            sprites2[77].drawSubstring(graphics, currentText, screenWidth >> 1, textTop + 15, 3, 0, currentText.length());
                            int[] ids = activeIds;
                            int frame = activeFrame;
                            // choiceMode 0 highlights slot 1, and choiceMode 1 or 2 highlights
                            // slot 0 or 1 respectively.
                            int highlighted = (choiceMode + 1) % 2;

                            for(int slot = 0; slot < 2; ++slot) {
                                int labelRow;
                                int iconRow;
                                if (highlighted == slot) {
                                    labelRow = slot + 8;
                                    iconRow = slot + 2;
                                } else {
                                    labelRow = slot + 8;
                                    iconRow = slot;
                                }

                                // In a frameData row, index 5 is the sprite, 6 the frame and 9 the
                                // palette, with 2 and 3 used as the draw position. A frame of -1
                                // draws nothing, and a negative palette keeps the sprite's current
                                // one.
                                short[] row = buttonLayouts[iconRow];
                                short spriteIndex = row[5];
                                short frameIndex = row[6];
                                short spritePalette = row[9];
                                Font sprite = sprites[spriteIndex];
                                if (sprite != null) {
                                    int savedPalette = sprite.getPalette();
                                    if (spritePalette >= 0) {
                                        sprite.setPalette(spritePalette);
                                    }

                                    if (frameIndex > -1) {
                                        sprite.drawFrame(graphics, frameIndex, row[2], row[3], 0, 0, 0);
                                    }

                                    // The palette is restored so later draws with the same sprite
                                    // are unaffected.
                                    sprite.setPalette(savedPalette);
                                }

                                if (highlighted == slot) {
                                    sprites[1].drawFrame(graphics, 125, buttonLayouts[iconRow][2] - 40, buttonLayouts[iconRow][3], 0, 0, 0);
                                }

                                // The mask keeps the low 28 bits of the id.
                                drawLabel(ids[slot] & 268435455, frame, buttonLayouts[labelRow], 0, 0);
                            }
                        }

                        // These are captured before the temporary drawItem calls and passed back
                        // afterwards, so the overlay does not leave its own settings behind.
                        int savedMenu = leftSoftKey;
                        int savedSub = rightSoftKey;
                        boolean savedFlag = softKeysFlag;
                        if (gameMode == 1) {
                            if (dialogFlag) {
                                setMode(2, 0, true);
                            } else {
                                setMode(-1, 0, true);
                            }
                        } else {
                            setMode(-1, 1, true);
                        }

                        drawScreen();
                        setMode(savedSub, savedMenu, savedFlag);
                        needsRedraw = true;
                    }
                } else {
                    handleMessage(2);
                    if (!confirmed) {
                        drawScreen();
                    }
                }
            } catch (Exception e) {
                // Any failure while drawing ends the game loop rather than retrying the frame.
                exitCode = -1;
            }

            inTick = false;
            paintGraphics = null;
        }
    }

    @Override
    public final void handleEvent(GameEvent event) {
        // This event selects which pointer slot the following pointer callbacks write to.
        if (event.getLabel() == "GLSetPointer") {
            activePointer = event.getId();
        } else {
            super.handleEvent(event);
        }
    }

    protected final void resume() {
        if (suspended) {
            // All timestamps are reset so the first frame after resuming sees a delta near zero
            // rather than the time spent suspended.
            currentTime = lastTime = lastFrameTime = System.currentTimeMillis();
            suspended = false;
            initEngine();
            forceRedraw = true;
            // tickClock is skipped when a frame is already in progress.
            if (!inTick) {
                tickClock();
            }

            updateStates();
        }
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        // While inputBlocked is set, pointer events are dropped rather than queued.
        if (!inputBlocked) {
            int pointer = activePointer;
            // Pointer 0 is also mirrored into the single-pointer fields and flags that renderFrame
            // handles first.
            if (pointer == 0) {
                pointerX = x;
                pointerY = y;
            }

            pointerX2[pointer] = x;
            pointerY2[pointer] = y;
            // In the next frame, pointerMoved produces applyPair(pointer, 2) and cancels any
            // pending drag for this slot.
            pointerMoved[pointer] = true;
            if (pointer == 0) {
                releasePending = true;
            }

            hud.onPointerPressed(x, y);
        }
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        if (!inputBlocked) {
            int pointer = activePointer;
            if (pointer == 0) {
                pointerX = x;
                pointerY = y;
            }

            pointerX2[pointer] = x;
            pointerY2[pointer] = y;
            // In the next frame, pointerDown produces applyPair(pointer, 1).
            pointerDown[pointer] = true;
            if (pointer == 0) {
                pressPending = true;
            }

            hud.onPointerDragged(x, y);
        }
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        if (!inputBlocked) {
            int pointer = activePointer;
            if (pointer == 0) {
                pointerX = x;
                pointerY = y;
            }

            pointerX2[pointer] = x;
            pointerY2[pointer] = y;
            // In the next frame this produces applyPair(pointer, 3), unless a down or move flag
            // for the slot takes precedence.
            draggedFlags[pointer] = true;
            if (pointer == 0) {
                dragPending = true;
            }

            hud.onPointerDrag(x, y);
        }
    }

    @Override
    public final void keyReleased(int keyCode, int gameAction) {
    }

    @Override
    public final void run() {
        try {
            initEngine();
            inTick = false;

            // The loop runs until something sets exitCode negative, either an exception or an exit
            // chosen in renderFrame.
            while(exitCode >= 0) {
                if (!suspended) {
                    tickClock();
                    tickInput();
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Clamping lastFrameTime to now keeps a clock that went backwards from
                    // producing a huge sleep.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    // A fixed sleep overrides the frame limit; zero only yields
                    if (lastKey2 >= 0) {
                        if (lastKey2 == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastKey2);
                        }
                    } else {
                        // The sleep is the frame budget minus the time since the last frame ended,
                        // but at least 1 ms. A 20 ms frame sleeps 66 - 20 = 46 ms.
                        Thread.sleep(Math.max(1L, (long)frameLimitMs - (now - lastFrameTime)));
                    }

                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While suspended, the loop polls every millisecond and keeps lastFrameTime
                    // from lying in the future.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            exitCode = -1;
        }

        // Cleanup runs once, after the loop ends for any reason, before the application is shut
        // down.
        keyDownCounts = null;
        keyHeldState = null;
        dataBlocks = null;
        System.gc();
        appDescriptor.shutdown();
    }
}
