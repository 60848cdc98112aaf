package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    private static boolean needsSync;
    private static boolean keyMatches;
    private static int frameCounter2;
    private static int frameCounter;
    public static boolean bloodEnabled;
    private static byte[] byteTable;
    private static short[] glyphWidths;
    private static byte[] byteTableQ;
    public static int sceneId;
    private static int phase;
    private static int phaseTimer;
    public static int selectedIndex;
    public static int scrollOffset;
    private static int pendingAction;
    private static int actorCursor;
    public static boolean skipSoftKeys;
    private static boolean pendingStart;
    private static int lastKey;
    public static int choiceMode;
    public static boolean stayOnScreen;
    private static boolean bonusActive2;
    public static byte[] saveData;
    public static int screenId;
    private static StringBuffer scrollText;
    private static int textOffset;
    private static boolean canSelect2;
    public static boolean soundOn;
    private static boolean ac3Bonus;
    private static boolean isVibrationOn;
    private static int pendingScene;
    private static int currentIndex;
    private static int goalProgress;
    public static Actor creditsFont;
    private static int screenStep;
    static int fadeAlpha;
    private static int savedLanguage;
    private static boolean stateFlag;
    private static int menuState;
    private static int actionStep;
    private static short[] textWidths;
    public static boolean needsRedraw;
    private static boolean dirtyFlagSet;
    private static int[] auxTable;
    public static int levelIndex;
    private static int cursorX;
    public static boolean optionFlag;
    public static int optionValue;
    private static int auxValue;
    private static int languageIndex;
    private static boolean isInited;
    private static boolean firstLaunch;
    private static Image[] imageArray;
    public static Font[] sprites2;
    private static String currentText;
    static int frameDelta;
    static GameScreen instance;
    static int pendingEntry;
    private static boolean forceRedraw;
    private static BaseActivity appDescriptor;
    public static int animTick2;
    private static int elapsedTicks;
    public static int[] activeTable;
    public static int activeCount;
    public static int commandIndex;
    private static int commandLimit;
    private static boolean dirty;
    public static Graphics graphics = null;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static int lastKey2 = -1;
    static int[][] fadeTable;
    private static int bgmTrack;
    private static int[] itemTable;
    public static final int[] colorPalette;
    private static String[] stringTable;
    private static int[] menuSetC;
    private static int[] indexList;
    private static byte[] byteBuffer;
    private static int counter;
    static int stateValue;
    private static int timerValue;
    private static int limitValue;
    private static int offsetValue;
    private static String[] menuLabels;
    private static String[] itemLabels;
    private static String[] hintLabels;
    private static int[] layoutTable;
    private static int[] menuItemsB;
    private static int[] offsetTable;
    private static int[] slotD;
    private static int[] hintSlots;
    private static int[] vibrationMenuItems;
    private static int[] valueTable;
    private static int[] optionsMenuItems;
    private static int[] menuItemsA;
    private static int[] lookupTable;
    private static int[] columnHeights;
    private static int[] indexTable;
    private static int tickCount;
    public static int savedProgress;
    public static boolean ac3Active;
    public static boolean newGameSelected;
    public static int elapsed;
    public static int bonusValue;
    public static boolean continueSelected;
    static short[][][] tileMap;
    private static short[][][] rawLayouts;
    static Font[] sprites;
    private static short[][] frameTable;
    static int[][] menuLayout;
    private static short[][] frameTableAlt;
    private static Actor[] actorSlots2;
    private static int waitCounter;
    private static boolean hasData;
    private static int bankIndex;
    private static boolean pendingFlag;
    private static int textureSize;
    private static boolean menuLocked;
    private static boolean forceLayout;
    private static boolean hasChoice;
    private static boolean hasPendingHit;
    private static int pendingKey;
    private static boolean skipNextUpdate;
    private static int bgmPos;
    private static boolean autoScroll;
    private static boolean languageSupported;
    private static boolean menuActive;
    private static int queueSize;
    private static GameEngine[] engines;
    private static boolean isHelpOpen;
    private static int idleLimit;
    private static int cachedHeight;
    private static int drawCount;
    public static int effectLevel;

    // Drives the current screen state: message 0 enters it, 1 updates it, 2 draws it and 3 leaves it.
    private void handleMessage(int msg) {
        // Any exception thrown by a state handler is swallowed here. The message is then lost, and
        // for message 0 the cursor and menuLocked bookkeeping at the end of the method is skipped.
        try {
            switch (screenId) {
                case 1:
                    if (msg == 0) {
                        // 83 font slots with matching flag and descriptor arrays, plus 47 slot
                        // flags for the 47-actor pool set up later.
                        imageArray = new Image[2];
                        sprites2 = new Font[83];
                        byteTable = new byte[83];
                        glyphWidths = new short[83];
                        byteTableQ = new byte[47];
                        soundOn = false;
                        isVibrationOn = false;
                        isInited = false;
                    }
                    // State 1 only allocates the shared tables and hands over to state 2 on its
                    // first update.
                    if (msg == 1) {
                        switchState(2);
                    }
                    // Messages 4 and 5 only toggle isInited here, cleared by 4 and set by 5.
                    if (msg == 4) {
                        isInited = false;
                    }
                    if (msg == 5) {
                        isInited = true;
                    }
                    break;
                case 2:
                    if (msg == 0) {
                        loadTextSet("/5");
                        if (sprites2[76] == null) {
                            sprites2[76] = createSimpleSprite(0, 1, true, true);
                        }
                        finishLoad();
                        tileMap = new short[40][][];
                        rawLayouts = new short[40][][];
                        for (int i = 0; i < 40; i++) {
                            tileMap[i] = null;
                            rawLayouts[i] = null;
                        }
                        sprites = new Font[12];
                        for (int i = 0; i < 12; i++) {
                            sprites[i] = null;
                        }
                        frameTable = null;
                        frameTableAlt = null;
                        actorSlots2 = null;
                        hasData = false;
                        // One textureSize by textureSize buffer is reused, and it is refilled
                        // before each of the three fillPixels calls. A textureSize of 64 allocates
                        // 4096 ints.
                        int[] pixels = new int[textureSize * textureSize];
                        for (int i = 0; i < textureSize * textureSize; i++) {
                            pixels[i] = 1342177280;
                        }
                        Image.createRGBImage(pixels, textureSize, textureSize, true);
                        for (int i = 0; i < textureSize * textureSize; i++) {
                            pixels[i] = -1778384896;
                        }
                        Image.createRGBImage(pixels, textureSize, textureSize, true);
                        for (int i = 0; i < textureSize * textureSize; i++) {
                            pixels[i] = -301989888;
                        }
                        Image.createRGBImage(pixels, textureSize, textureSize, true);
                        needsRedraw = true;
                    }
                    if (msg == 1) {
                        // Each timed block is guarded by a resource still being null, so it runs
                        // once even though this update repeats every frame. The blocks are tested
                        // in the order 4000, 6100, 1000, not by time.
                        if (elapsedTicks > 4000 && tileMap[0] == null) {
                            String flag = appDescriptor.getAppProperty("HAS-BLOOD");
                            if (flag != null) {
                                // bloodEnabled is true only when the attribute is exactly "0". A
                                // missing attribute leaves it false.
                                bloodEnabled = flag.compareTo("0") == 0;
                            } else {
                                bloodEnabled = false;
                            }
                            clearBuffers2();
                            loadGuild();
                            loadScore();
                            loadIndexTables("/1", 1, 0);
                            GameEngine.initLayers();
                            GameEngine.resetLayers();
                            loadTextSet("/10");
                            // Slots 0 to 25 are each disabled exactly once. The call order is not
                            // numeric, and it is kept as it stands.
                            setSlotEnabled(0, false);
                            setSlotEnabled(1, false);
                            setSlotEnabled(2, false);
                            setSlotEnabled(4, false);
                            setSlotEnabled(3, false);
                            setSlotEnabled(5, false);
                            setSlotEnabled(6, false);
                            setSlotEnabled(7, false);
                            setSlotEnabled(8, false);
                            setSlotEnabled(9, false);
                            setSlotEnabled(10, false);
                            setSlotEnabled(11, false);
                            setSlotEnabled(12, false);
                            setSlotEnabled(23, false);
                            setSlotEnabled(24, false);
                            setSlotEnabled(13, false);
                            setSlotEnabled(14, false);
                            setSlotEnabled(15, false);
                            setSlotEnabled(16, false);
                            setSlotEnabled(17, false);
                            setSlotEnabled(18, false);
                            setSlotEnabled(19, false);
                            setSlotEnabled(20, false);
                            setSlotEnabled(21, false);
                            setSlotEnabled(22, false);
                            setSlotEnabled(25, false);
                            finishLoad();
                        }
                        if (elapsedTicks > 6100 && sprites[10] == null) {
                            loadTextSet("/9");
                            loadSprites();
                            finishLoad();
                            loadDataBlocks("/0");
                            SoundManager.allocatePool(47);
                            SoundManager.setVolumeLevel(100);
                            // The bound 47 must match the pool size set just above and the 47
                            // entries of slotFlags.
                            for (int i = 0; i < 47; i++) {
                                markVisited(i, 0);
                                checkLoad(i);
                            }
                            loadTextSet("/6");
                            byte[] data = loadBytes(0);
                            // imageArray[0] is decoded from the raw bytes of entry 0 of resource
                            // "/6". The resource is closed afterwards by finishLoad.
                            imageArray[0] = Image.createImage(data, 0, data.length);
                            finishLoad();
                            Graphics2.attach(GameActivity.instance, instance, screenWidth, screenHeight);
                        }
                        // This block fills sprites[1], which the loading and menu screens draw
                        // from. It also loads the strings for the current languageIndex before any
                        // locale check.
                        if (elapsedTicks > 1000 && sprites[1] == null) {
                            loadTextSet("/9");
                            if (sprites2[1] == null) {
                                sprites[1] = createSimpleSprite(1, 1, true, false);
                            }
                            finishLoad();
                            bgmTrack = 46;
                            loadTextSet("/2");
                            if (sprites2[77] == null) {
                                sprites2[77] = createSprite(0, 127, 0, 0, true, false, false, false, true);
                            }
                            short[] frames = (short[]) readObject(1);
                            sprites2[77].setFrames(frames);
                            finishLoad();
                            clearBuffers2();
                            String text = getLanguageSuffix(languageIndex);
                            loadMenuStrings(text, 0);
                            loadStrings(text, 10);
                            // The locale is only checked on first launch. Later launches keep the
                            // saved languageIndex.
                            if (firstLaunch) {
                                // Only the first two letters of the locale are compared, in upper
                                // case. A locale shorter than two characters throws here and the
                                // outer catch ends this update.
                                String lang = getLocale().substring(0, 2).toUpperCase();
                                if (lang.compareTo("EN") == 0) {
                                    languageIndex = 0;
                                } else if (lang.compareTo("FR") == 0) {
                                    languageIndex = 1;
                                } else if (lang.compareTo("DE") == 0) {
                                    languageIndex = 2;
                                } else if (lang.compareTo("ES") == 0) {
                                    languageIndex = 3;
                                } else if (lang.compareTo("IT") == 0) {
                                    languageIndex = 4;
                                } else if (lang.compareTo("BR") == 0) {
                                    languageIndex = 5;
                                } else if (lang.compareTo("PT") == 0) {
                                    languageIndex = 5;
                                } else {
                                    // For an unmatched locale languageIndex stays as it was, and
                                    // savedLanguage below copies that value.
                                    languageSupported = false;
                                }
                                savedLanguage = languageIndex;
                            }
                        }
                        // The largest threshold is tested first, so only the latest stage applies.
                        // The text stages are 3000 for label 165 and 6000 for label 166, and the
                        // screen leaves after 11000. Text is rewrapped on every update inside each
                        // window.
                        if (elapsedTicks > 11000) {
                            // An unsupported locale on first launch goes to state 11 instead of
                            // the main flow, and nothing is saved.
                            if (firstLaunch && !languageSupported) {
                                switchState(11);
                            } else if (firstLaunch && languageSupported) {
                                // Strings were loaded earlier with the old languageIndex, so they
                                // are reloaded for savedLanguage before the choice is stored.
                                String text = getLanguageSuffix(savedLanguage);
                                loadMenuStrings(text, 0);
                                loadStrings(text, 10);
                                languageIndex = savedLanguage;
                                saveCommonSettings();
                                switchState(3);
                            } else {
                                switchState(3);
                            }
                        } else if (elapsedTicks > 6000) {
                            screenStep = 2;
                            currentText = getLabel(166);
                            textWidths = sprites2[77].wrapText(currentText, screenWidth - 20, false);
                        } else if (elapsedTicks > 3000) {
                            screenStep = 1;
                            currentText = getLabel(165);
                            textWidths = sprites2[77].wrapText(currentText, screenWidth - 20, false);
                        }
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        graphics.setColor(-16777216);
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        fillRect(graphics, 0, 0, viewW, viewH);
                        if (screenStep == 0) {
                            // Drawn at the screen centre, which is (160, 120) at the default
                            // 320x240.
                            sprites2[76].drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        } else if (screenStep == 1) {
                            sprites2[76].drawFrame(graphics, 1, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                            // The text sits at two-thirds of the canvas height, which is 160 for a
                            // height of 240.
                            sprites2[77].drawString(graphics, currentText, textWidths, Screen.centerX, (Screen.screenHeight << 1) / 3, 0, 999, 17, -1);
                        } else if (screenStep == 2) {
                            sprites2[77].drawString(graphics, currentText, textWidths, Screen.centerX, Screen.centerY, 0, 999, 3, -1);
                        }
                    }
                    if (msg == 3) {
                        // The splash sprite is only needed by state 2 and is released when that
                        // state is left.
                        sprites2[76] = null;
                    }
                    break;
                case 3:
                    prepareStartScreen(msg);
                    break;
                case 4:
                    if (msg == 0) {
                        setMode(-1, -1, false);
                        needsSync = false;
                        dirty = true;
                        loadStep = 0;
                        // activeTable must not be empty. commandLimit is its length and is divided
                        // by when the progress bar is drawn.
                        commandLimit = activeTable.length;
                        keyMatches = false;
                        initSlots();
                        lastKey2 = 1;
                        // The scrolling description only appears when the load target is not state
                        // 34 and the table is itemTable or menuSetC. These same three checks guard
                        // the update and draw below.
                        if (activeCount != 34 && (activeTable == itemTable || activeTable == menuSetC)) {
                            currentText = getLabel(levelIndex + 84);
                            textWidths = sprites2[77].wrapText(currentText, 272, false);
                            scrollText = new StringBuffer();
                            textOffset = 0;
                            Actor actor = new Actor(sprites[10], 0, 0);
                            creditsFont = actor;
                            actor.posX = Screen.screenWidth >> 1;
                            actor.posY = 50;
                            creditsFont.setAnimation(0, -1);
                            Font font = sprites2[77];
                            // textWidths[0] holds the line count from wrapText. The block height
                            // is line count times glyph width plus (count - 1) times glyph height.
                            // For example 8 lines, width 10 and height 4 give 80 + 28 = 108, which
                            // fits the 110-pixel box.
                            short lineCount = textWidths[0];
                            int span = font.getGlyphWidth() * lineCount;
                            // Text taller than the 110-pixel box starts just below it and scrolls
                            // up.
                            if (font.getGlyphHeight() * (lineCount - 1) + span > 110) {
                                textOffset = 110;
                            }
                        }
                    }
                    if (msg == 3) {
                        lastKey2 = -1;
                        activeTable = null;
                        textOffset = 0;
                        scrollText = null;
                        creditsFont = null;
                    }
                    if (msg == 1) {
                        if (activeCount != 34 && (activeTable == itemTable || activeTable == menuSetC)) {
                            Font font = sprites2[77];
                            short lineCount = textWidths[0];
                            int span = font.getGlyphWidth() * lineCount;
                            int total = font.getGlyphHeight() * (lineCount - 1) + span;
                            if (total > 110) {
                                // Moving 2 pixels per update, the text wraps back to 110 once its
                                // whole height has passed the top. A 150-pixel block restarts
                                // after offset -150.
                                if (textOffset <= -total) {
                                    textOffset = 110;
                                } else {
                                    textOffset -= 2;
                                }
                            }
                            creditsFont.update(frameDelta);
                        }
                        if (!needsSync) {
                            resetGame();
                        }
                        if (needsSync) {
                            int action = findNegativeIndex();
                            // For the description screens the load waits for a confirm key (5 or
                            // 11). Other tables, and target 34, switch as soon as loading is
                            // synced.
                            if ((activeTable != itemTable && activeTable != menuSetC || action == 5 || action == 11 || activeCount == 34) && dirty && needsSync) {
                                switchState(activeCount);
                                // dirty and activeCount = -1 make the switch happen only once.
                                dirty = false;
                                activeCount = -1;
                            }
                            if (creditsFont != null && (activeTable == itemTable || activeTable == menuSetC) && creditsFont.currentAnim == 0) {
                                creditsFont.setAnimation(1, -1);
                            }
                        }
                    }
                    if (msg == 2) {
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        setClip(graphics, 0, 0, viewW, viewH);
                        sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                        if (scrollText != null && activeCount != 34 && (activeTable == itemTable || activeTable == menuSetC) && currentText != null && textWidths != null) {
                            setClip(graphics, 25, 80, 272, 110);
                            int savedColor = sprites2[77].getPalette();
                            sprites2[77].setPalette(2);
                            sprites2[77].drawString(graphics, currentText, textWidths, 161, textOffset + 80, 0, 999, 17, -1);
                            String text;
                            if (needsSync) {
                                text = getLabel(83);
                            } else {
                                text = getLabel(115);
                            }
                            int length = text.length();
                            // The one character at animTick2 % length is wrapped between "\\0" and
                            // "\\2", so the marked character walks along the label. An empty label
                            // makes the modulo throw.
                            int pos = animTick2 % length;
                            int canvasW = Screen.screenWidth;
                            int canvasH = Screen.screenHeight;
                            setClip(graphics, 0, 0, canvasW, canvasH);
                            scrollText.delete(0, scrollText.length());
                            // With a five-character label "abcde" and animTick2 12, pos is 2 and
                            // the string is "ab" + "\\0" + "c" + "\\2" + "de".
                            scrollText.append(text.substring(0, pos)).append("\\0").append(text.substring(pos, pos + 1)).append("\\2")
                                    .append(text.substring(pos + 1));
                            sprites2[77].drawString(graphics, scrollText.toString(), Screen.screenWidth >> 1, 220, 33);
                            sprites2[77].setPalette(savedColor);
                            creditsFont.paint();
                        }
                        if (!needsSync) {
                            int menuX = Screen.buttonX;
                            int menuY = Pausable.bottomHeight;
                            if (sprites[1] != null) {
                                sprites[1].drawFrame(graphics, 67, menuX, menuY, 0, 0, 0);
                            }
                            int barWidth;
                            // The bar is 215 pixels long. While frame steps run it grows from step
                            // commandIndex+1 toward the next step. With commandLimit 10,
                            // commandIndex 3, frameCounter 4 and frameCounter2 1: start 86, target
                            // 107, step 5, width 96.
                            if (keyMatches && frameCounter > 0) {
                                int end = loadStep + 2 < commandLimit ? loadStep + 2 : commandLimit;
                                int start = (loadStep + 1) * 215 / commandLimit;
                                barWidth = end * 215 / commandLimit;
                                int step = (barWidth - start) / frameCounter;
                                int base = (loadStep + 1) * 215 / commandLimit;
                                int pos = step * (frameCounter2 + 1) + base;
                                if (pos <= barWidth) {
                                    barWidth = pos;
                                }
                            } else {
                                barWidth = (loadStep + 1) * 215 / commandLimit;
                            }
                            // The width is capped at 215, because the last step can still produce
                            // a larger value.
                            if (barWidth > 215) {
                                barWidth = 215;
                            }
                            graphics.setColor(16777215);
                            fillRect(graphics, menuX + 1, menuY + 1, barWidth - 2, 2);
                            if (sprites[1] != null) {
                                sprites[1].drawFrame(graphics, 68, menuX + (barWidth - 10), menuY, 0, 0, 0);
                            }
                        }
                    }
                    break;
                case 5:
                    if (msg == 0) {
                        firstLaunch = false;
                        setMode(-1, -1, false);
                        menuState = 1;
                        actionStep = 0;
                        screenStep = 0;
                        setMusicTrack(0, true);
                    }
                    if (msg == 1) {
                        int action = findNegativeIndex();
                        // Confirm or action 18 skips the whole fade and goes straight to the main
                        // menu.
                        if (action == 18 || action == 5 || action == 11) {
                            switchState(6);
                        }
                        if (screenStep == 0) {
                            int action2 = findNegativeIndex();
                            if (action2 == 5 || action2 == 11) {
                                screenStep = 1;
                                fadeAlpha = 0;
                            }
                        } else if (screenStep == 1) {
                            // fadeAlpha rises by 34 per update and passes 255 after 8 updates (34
                            // × 8 = 272).
                            if ((fadeAlpha += 34) >= 255) {
                                fadeAlpha = 0;
                                screenStep = 2;
                            }
                        } else if (screenStep == 2) {
                            if ((fadeAlpha += 34) >= 255) {
                                screenStep = 4;
                                fadeAlpha = 0;
                            }
                        } else if (screenStep == 3) {
                            switchState(6);
                        } else if (screenStep == 4 && (fadeAlpha += 34) >= 255) {
                            screenStep = 3;
                            fadeAlpha = 0;
                        }
                    }
                    if (msg == 2) {
                        if (screenStep == 0) {
                            sprites[9].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                            // Bit 0x200 of the millisecond clock flips every 512 ms, which makes
                            // the prompt blink.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawSpriteAt(getLabel(83), tileMap[0][1], 0, 0, -1);
                            }
                        } else if (screenStep == 1) {
                            sprites[9].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                            // fadeAlpha goes in the top byte as alpha over white. A value of 136
                            // gives 0x88FFFFFF.
                            int color = fadeAlpha << 24 | 0xffffff;
                            fillGradient(0, 0, Screen.screenWidth, Screen.screenHeight, color, color, 16);
                        } else if (screenStep == 2) {
                            graphics.setColor(16777215);
                            int canvasW = Screen.screenWidth;
                            int canvasH = Screen.screenHeight;
                            fillRect(graphics, 0, 0, canvasW, canvasH);
                            setDirtyFlag(13, true);
                            int fade = fadeAlpha;
                            fadeTable[13][2] = fade;
                            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            clearDirtyFlag(13, true);
                        } else if (screenStep == 3) {
                            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            setDirtyFlag(13, true);
                            int fade = fadeAlpha;
                            fadeTable[13][2] = fade;
                            clearDirtyFlag(13, true);
                        } else if (screenStep == 4) {
                            sprites[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            setDirtyFlag(13, true);
                            int fade = fadeAlpha;
                            fadeTable[13][2] = fade;
                            clearDirtyFlag(13, true);
                        }
                        // At engine stage 2 or below the whole canvas is filled over everything
                        // drawn above.
                        if (GameEngine.frameCount <= 2) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        }
                    }
                    if (msg == 3) {
                        // The title image is only needed by this state. The main menu clears it as
                        // well on entry.
                        sprites[9] = null;
                    }
                    break;
                case 6:
                    if (msg == 0) {
                        setList(0, menuItemsB, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        levelIndex = 0;
                        saveData = null;
                        hasChoice = false;
                        newGameSelected = false;
                        continueSelected = false;
                        if (forceLayout) {
                            setMusicTrack(0, true);
                            forceLayout = false;
                        }
                        switch (Graphics2.isAvailable() ? 0 : -1) {
                            case -1:
                                removeListEntry(53, true);
                                break;
                            default:
                                // 1610612789 leaves 53 in its low 28 bits, so the 0xfffffff masks
                                // below still match entry 53. Likewise 536871072 leaves 160. Only
                                // the upper four bits differ from a plain entry.
                                markDirty(53, 1610612789);
                                break;
                        }
                        if (!Graphics2.isEnabled()) {
                            removeListEntry(160, true);
                        } else {
                            markDirty(160, 536871072);
                        }
                        if (ac3Active) {
                            markDirty(93, 69);
                        }
                        sprites[9] = null;
                        hasPendingHit = true;
                        loadTextSet("/8");
                        if (sprites2[53] == null) {
                            sprites2[53] = createSprite(53, 1, 0, 0, true, false, false, false, true);
                        }
                        if (sprites2[23] == null) {
                            sprites2[23] = createSprite(23, 1, 0, 0, true, false, false, false, true);
                        }
                        finishLoad();
                        if (!hasUnlockedLevel()) {
                            removeListEntry(135, true);
                        }
                        addPoints(6, 4);
                        initAnimation(6, 4);
                    }
                    if (msg == 3) {
                        // Each menu keeps its cursor in its own columnHeights slot: state 6 in
                        // slot 0, 10 in 3, 13 in 16, 17 in 17 and 20 in 4.
                        columnHeights[0] = selectedIndex;
                    }
                    if (msg == 1) {
                        // skipNextUpdate is set when dialog 72 opens from state 20. It delays the
                        // cursor restore by one update, and the flag is cleared instead.
                        if (!skipNextUpdate) {
                            if (hasPendingHit) {
                                // The condition reduces to: the cursor is still 0 and a nonzero
                                // cursor was saved on leaving. The assignment inside restores that
                                // cursor. With four visible rows, a saved index of 6 gives
                                // scrollOffset 3, so rows 3 to 6 are shown and the cursor sits on
                                // the last one.
                                if ((selectedIndex == 0 || columnHeights[0] == 0) && columnHeights[0] != 0 && (selectedIndex = columnHeights[0]) > 3) {
                                    scrollOffset = selectedIndex - 4 + 1;
                                }
                                hasPendingHit = false;
                            }
                        } else {
                            skipNextUpdate = false;
                        }
                        if (pendingStart) {
                            pendingStart = false;
                            actionStep = 0;
                            menuState = 1;
                            if (lastKey != 18 || choiceMode != 1) {
                                initAnimation(6, 4);
                            }
                        } else {
                            updateScrollCounters(4);
                            if (checkCheatCode() && pendingAction == 2) {
                                phase = 3;
                            }
                            updateCursor();
                            int action = findNegativeIndex();
                            // pendingAction 4 means a transition is already counting down.
                            // Dropping input here stops a second selection from overwriting
                            // activeCount during the 700 delay.
                            if (pendingAction == 4) {
                                action = -1;
                            }
                            // Confirming clears menuLocked, so the quit branch below cannot fire
                            // in the same update or later in this state.
                            if ((action == 18 || action == 5 || action == 11) && canSelect2) {
                                menuLocked = false;
                                queueEvent(24);
                                bgmTrack = 47;
                                // Entries are compared on their low 28 bits only, so any flag bits
                                // set through markDirty never change which entry matches.
                                if ((indexTable[selectedIndex] & 0xfffffff) == 52) {
                                    pendingAction = 4;
                                    activeCount = 8;
                                    // Zeroing slot 15 makes the next screen open with its cursor
                                    // at the top.
                                    columnHeights[15] = 0;
                                    hasChoice = true;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 93) {
                                    hasChoice = true;
                                    newGameSelected = true;
                                    pendingAction = 1;
                                    activeCount = 27;
                                    activeTable = itemTable;
                                    levelIndex = 0;
                                    // New game starts from a fresh 64-byte save buffer with
                                    // progress 0. Any stored record is left untouched.
                                    GameEngine.records = new byte[64];
                                    savedProgress = 0;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 69) {
                                    pendingAction = 1;
                                    activeCount = 27;
                                    activeTable = itemTable;
                                    byte[] ac3Data = readFileBytes("AC3_COMMON");
                                    byte level;
                                    // The record is accepted only if it has at least 18 bytes and
                                    // byte 0 is 1. Progress is read from byte 13 and the level
                                    // from byte 6. A missing, short or mismatched record is
                                    // handled as a first launch with a reset score, progress 0 and
                                    // level 0.
                                    if (ac3Data != null && ac3Data.length >= 18 && ac3Data[0] == 1) {
                                        savedProgress = ac3Data[13];
                                        level = ac3Data[6];
                                    } else {
                                        firstLaunch = true;
                                        resetScoreData();
                                        savedProgress = 0;
                                        level = 0;
                                    }
                                    levelIndex = level;
                                    continueSelected = true;
                                    columnHeights[2] = 0;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 39) {
                                    pendingAction = 4;
                                    activeCount = 8;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) != 53 && (indexTable[selectedIndex] & 0xfffffff) != 54
                                        && (indexTable[selectedIndex] & 0xfffffff) != 159) {
                                    if ((indexTable[selectedIndex] & 0xfffffff) == 160) {
                                        isHelpOpen = true;
                                        pendingAction = 4;
                                        activeCount = 36;
                                        bonusActive2 = true;
                                        saveCommonSettings();
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 55) {
                                        pendingAction = 4;
                                        activeCount = 10;
                                        // Slot 3 is where state 10 saves its cursor, so the
                                        // options menu always opens at the top from here.
                                        columnHeights[3] = 0;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 135) {
                                        pendingAction = 4;
                                        activeCount = 24;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 100) {
                                        pendingAction = 4;
                                        activeCount = 16;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 56) {
                                        pendingAction = 4;
                                        activeCount = 13;
                                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 58) {
                                        pendingAction = 4;
                                        activeCount = 31;
                                    }
                                } else {
                                    isHelpOpen = false;
                                    pendingAction = 4;
                                    activeCount = 36;
                                    bonusActive2 = true;
                                    saveCommonSettings();
                                }
                                // A dialog choice (pendingAction 2) goes to phase 3 at once. Every
                                // other choice stores the cursor and waits 700 time units in phase
                                // 2 before leaving.
                                if (pendingAction == 2) {
                                    phase = 3;
                                } else {
                                    saveCursor();
                                    phase = 2;
                                    phaseTimer = 700;
                                }
                            }
                            // Either back (action 19, when canSelect2 is set) or cursorX reaching
                            // idleLimit opens dialog 18. Both only work while menuLocked is still
                            // set. cursorX is zeroed so the match is used once.
                            if ((cursorX == idleLimit || action == 19 && canSelect2) && menuLocked) {
                                menuLocked = true;
                                openMenu(18, 0, true);
                                cursorX = 0;
                                phase = 3;
                            }
                        }
                        // The switch only happens once the dialog timer reports a change and phase
                        // has reached 3. enterState then receives the pendingAction, activeCount
                        // and activeTable set above.
                        if (updateDialogTimer(frameDelta)) {
                            needsRedraw = true;
                            if (phase == 3) {
                                applyState(pendingAction, activeCount, activeTable);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (msg == 2) {
                        if (dirtyFlagSet) {
                            needsRedraw = true;
                            dirtyFlagSet = false;
                        }
                        if (!needsRedraw && !forceRedraw) {
                            break;
                        }
                        applySetting(1);
                        drawTextCentered(getLabel(38), 1, 1, 0, 0);
                        redrawScreen();
                        if (!skipSoftKeys) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 7:
                    updateShop(msg);
                    break;
                case 8:
                    updateMenu(msg);
                    break;
                case 10:
                    if (msg == 0) {
                        setList(3, optionsMenuItems, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        levelIndex = 0;
                        resetScroll();
                        // At most four rows are animated, even when the options list is longer.
                        initAnimation(25, optionsMenuItems.length > 4 ? 4 : optionsMenuItems.length);
                    }
                    if (msg == 3) {
                        columnHeights[3] = selectedIndex;
                    }
                    if (msg == 1) {
                        if (pendingStart) {
                            pendingStart = false;
                            actionStep = 0;
                            menuState = 1;
                            // Only a confirmed dialog 63 resets everything. Any other answer just
                            // restarts the row animation.
                            if (lastKey == 63 && choiceMode == 1) {
                                resetAll();
                                saveCommonSettings();
                                initAnimation(25, optionsMenuItems.length > 4 ? 4 : optionsMenuItems.length);
                            } else {
                                stayOnScreen = false;
                                initAnimation(25, optionsMenuItems.length > 4 ? 4 : optionsMenuItems.length);
                            }
                        } else {
                            updateCursor();
                            int action = findNegativeIndex();
                            if (pendingAction == 4) {
                                action = -1;
                                cursorX = 0;
                            }
                            if (action != 18 && action != 5 && action != 11) {
                                // Back, or cursorX reaching idleLimit, returns to the main menu
                                // unless soft keys are hidden.
                                if ((action == 19 || cursorX == idleLimit) && !skipSoftKeys) {
                                    menuLayout = null;
                                    queueEvent(45);
                                    pendingAction = 4;
                                    activeCount = 6;
                                }
                            } else {
                                queueEvent(24);
                                bgmTrack = 47;
                                if ((indexTable[selectedIndex] & 0xfffffff) == 61) {
                                    pendingAction = 2;
                                    openMenu(63, 0, true);
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 11) {
                                    // actorCursor chooses the list and title for state 12: 1 for
                                    // sound, 4 for music and 2 for vibration.
                                    pendingAction = 4;
                                    activeCount = 12;
                                    actorCursor = 1;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 12) {
                                    pendingAction = 4;
                                    activeCount = 12;
                                    actorCursor = 4;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 62) {
                                    pendingAction = 4;
                                    activeCount = 12;
                                    actorCursor = 2;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 173) {
                                    pendingAction = 4;
                                    activeCount = 11;
                                }
                                if (pendingAction == 2) {
                                    phase = 3;
                                } else {
                                    saveCursor();
                                    phase = 2;
                                    phaseTimer = 700;
                                }
                            }
                        }
                        updateScene(true);
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        applySetting(1);
                        drawTextCentered(getLabel(55), 1, 1, 0, 0);
                        redrawScreen();
                        if (!skipSoftKeys) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 11:
                    updateLanguageMenuStep(msg);
                    break;
                case 12:
                    if (msg == 0) {
                        if (actorCursor == 2) {
                            setList(-1, vibrationMenuItems, 5);
                        } else {
                            setList(-1, menuItemsA, 5);
                        }
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        initAnimation(21, indexTable.length);
                        resetScroll();
                        // The cursor starts on the row that matches the current setting. Both on
                        // gives 0, sound only 1, music only 2 and neither 3. For vibration, on
                        // gives 0 and off gives 1.
                        if (actorCursor == 1) {
                            if (soundOn && ac3Bonus) {
                                selectedIndex = 0;
                            } else if (ac3Bonus) {
                                selectedIndex = 2;
                            } else if (soundOn) {
                                selectedIndex = 1;
                            } else {
                                selectedIndex = 3;
                            }
                        } else if (actorCursor == 2) {
                            if (!isVibrationOn) {
                                selectedIndex = 1;
                            } else if (isVibrationOn) {
                                selectedIndex = 0;
                            }
                        }
                    }
                    if (msg == 1) {
                        updateCursor();
                        int action = findNegativeIndex();
                        if (pendingAction == 4) {
                            action = -1;
                        }
                        if (action != 18 && action != 5 && action != 11) {
                            if (action == 19 || cursorX == idleLimit) {
                                queueEvent(45);
                                phase = 2;
                                phaseTimer = 700;
                                pendingAction = 4;
                                activeCount = 10;
                                cursorX = 0;
                            }
                        } else {
                            // In the vibration list entry 14 means vibration off. This test must
                            // come before the plain entry 14 below, which mutes all sound.
                            if ((indexTable[selectedIndex] & 0xfffffff) == 14 && actorCursor == 2) {
                                isVibrationOn = false;
                                saveCommonSettings();
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 13 && actorCursor == 2) {
                                isVibrationOn = true;
                                saveCommonSettings();
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 163) {
                                soundOn = true;
                                queueEvent(24);
                                ac3Bonus = true;
                                saveCommonSettings();
                                setMusicTrack(0, true);
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 164) {
                                playChannel(0);
                                ac3Bonus = false;
                                soundOn = true;
                                saveCommonSettings();
                                queueEvent(24);
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 12) {
                                playChannel(1);
                                soundOn = false;
                                ac3Bonus = true;
                                if (1 != 0) {
                                    setMusicTrack(0, true);
                                }
                                saveCommonSettings();
                            } else if ((indexTable[selectedIndex] & 0xfffffff) == 14) {
                                playChannel(1);
                                playChannel(2);
                                soundOn = false;
                                playChannel(0);
                                ac3Bonus = false;
                                saveCommonSettings();
                            }
                            // Every confirm, including one that matches no entry, returns to
                            // options (state 10) after the 700 delay.
                            pendingAction = 4;
                            activeCount = 10;
                            saveCursor();
                            phase = 2;
                            phaseTimer = 700;
                        }
                        if (updateDialogTimer(frameDelta)) {
                            needsRedraw = true;
                            if (phase == 3) {
                                applyState(pendingAction, activeCount, activeTable);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        int cmd = -1;
                        switch (actorCursor) {
                            case 1:
                                {
                                    cmd = 11;
                                    new StringBuffer().append("--------MENU_SOUND---------").append(11).toString();
                                    break;
                                }
                            case 2:
                                {
                                    cmd = 62;
                                    new StringBuffer().append("--------MENU_VIBRATION---------").append(62).toString();
                                    break;
                                }
                            case 4:
                                {
                                    cmd = 12;
                                    new StringBuffer().append("--------MENU_MUSIC---------").append(12).toString();
                                    break;
                                }
                            default:
                                break;
                        }
                        pendingKey = cmd;
                        applySetting(1);
                        drawTextCentered(getLabel(11), 1, 1, 0, 0);
                        redrawScreen();
                        if (!skipSoftKeys) {
                            drawSoftKeys();
                        }
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        setClip(graphics, 0, 0, viewW, viewH);
                        needsRedraw = false;
                    }
                    break;
                case 13:
                    if (msg == 0) {
                        setList(16, slotD, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        initAnimation(22, slotD.length);
                        resetScroll();
                    }
                    if (msg == 3) {
                        columnHeights[16] = selectedIndex;
                    }
                    if (msg == 1) {
                        updateCursor();
                        int action = findNegativeIndex();
                        if (pendingAction == 4) {
                            action = -1;
                            cursorX = 0;
                        }
                        if (action != 18 && action != 5 && action != 11) {
                            if (action == 19 || cursorX == idleLimit) {
                                queueEvent(45);
                                pendingAction = 4;
                                activeCount = 6;
                            }
                        } else {
                            queueEvent(24);
                            bgmTrack = 47;
                            // Entries 117 and 57 are separate tests. An entry can only match one
                            // of them.
                            if ((indexTable[selectedIndex] & 0xfffffff) == 117) {
                                pendingAction = 4;
                                activeCount = 14;
                            }
                            if ((indexTable[selectedIndex] & 0xfffffff) == 57) {
                                pendingAction = 4;
                                activeCount = 15;
                            }
                        }
                        updateScene(true);
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        applySetting(1);
                        drawTextCentered(getLabel(56), 1, 1, 0, 0);
                        redrawScreen();
                        if (!skipSoftKeys) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 14:
                    updateMenuState(msg);
                    break;
                case 15:
                    updateSlotMenu(msg);
                    break;
                case 16:
                    runMenuScreen(msg);
                    break;
                case 17:
                    if (msg == 0) {
                        setList(16, slotD, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        needsRedraw = true;
                        initAnimation(22, slotD.length);
                    }
                    if (msg == 3) {
                        columnHeights[17] = selectedIndex;
                    }
                    if (msg == 1) {
                        updateCursor();
                        int action = findNegativeIndex();
                        if (pendingAction == 4) {
                            action = -1;
                            cursorX = 0;
                        }
                        if (action != 18 && action != 5 && action != 11) {
                            // This copy of the menu is reached from the pause flow, so back
                            // returns to state 20 and not the main menu.
                            if (action == 19 || cursorX == idleLimit) {
                                queueEvent(45);
                                pendingAction = 4;
                                activeCount = 20;
                            }
                        } else {
                            queueEvent(24);
                            bgmTrack = 47;
                            if ((indexTable[selectedIndex] & 0xfffffff) == 117) {
                                pendingAction = 4;
                                activeCount = 18;
                            }
                            if ((indexTable[selectedIndex] & 0xfffffff) == 57) {
                                pendingAction = 4;
                                activeCount = 19;
                            }
                        }
                        updateScene(true);
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        GameEngine.resetInput(0);
                        drawProgress(56);
                        needsRedraw = false;
                    }
                    break;
                case 18:
                    runSlotScreen(msg);
                    break;
                case 19:
                    runOptionsScreen(msg);
                    break;
                case 20:
                    if (msg == 0) {
                        setList(4, hintSlots, 5);
                        setMode(2, 0, false);
                        menuState = 1;
                        actionStep = 0;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        needsRedraw = true;
                        addPoints(20, 6);
                        initAnimation(10, 6);
                        // For scenes 27 and 28 the pause menu stops sound 0 instead of calling
                        // initSlots.
                        if (sceneId != 27 && sceneId != 28) {
                            initSlots();
                        } else {
                            playChannel(0);
                        }
                        drawGame();
                    }
                    if (msg == 3) {
                        columnHeights[4] = selectedIndex;
                    }
                    if (msg == 1) {
                        if (pendingStart) {
                            pendingStart = false;
                            actionStep = 0;
                            menuState = 1;
                            // These dialog results break out of the case. That skips needsRedraw
                            // and the row animation for this update.
                            if (lastKey == 72 && choiceMode == 1) {
                                // Confirming dialog 72 goes through the loading state toward the
                                // main menu with menuReturnTable.
                                activeTable = colorPalette;
                                activeCount = 6;
                                menuLayout = null;
                                switchState(4);
                                break;
                            }
                            if (lastKey == 18 && choiceMode == 1) {
                                pendingEntry = -1;
                                menuLayout = null;
                                break;
                            }
                            if (lastKey == 73 && choiceMode == 1) {
                                menuLayout = null;
                                elapsed = 0;
                                runSceneLoop(false);
                                break;
                            }
                            initAnimation(10, 6);
                        } else {
                            updateScrollCounters(6);
                            updateCursor();
                            int action = findNegativeIndex();
                            if (pendingAction == 4) {
                                action = -1;
                            }
                            // Confirm is ignored while canSelect2 is false, but back (19) still
                            // works.
                            if (action != 18 && action != 5 && action != 11 || !canSelect2) {
                                if (action == 19) {
                                    queueEvent(45);
                                    pendingAction = 4;
                                    // autoScroll records whether pausing came from state 28, so
                                    // resuming goes back to 28 instead of 27.
                                    if (autoScroll) {
                                        activeCount = 28;
                                    } else {
                                        activeCount = 27;
                                    }
                                }
                            } else {
                                queueEvent(24);
                                bgmTrack = 47;
                                if ((indexTable[selectedIndex] & 0xfffffff) == 70) {
                                    pendingAction = 4;
                                    if (autoScroll) {
                                        activeCount = 28;
                                    } else {
                                        activeCount = 27;
                                    }
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 11) {
                                    pendingAction = 4;
                                    activeCount = 23;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 56) {
                                    pendingAction = 4;
                                    activeCount = 17;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 38) {
                                    pendingAction = 2;
                                    openMenu(72, 0, true);
                                    skipNextUpdate = true;
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 60) {
                                    pendingAction = 2;
                                    openMenu(18, 0, true);
                                } else if ((indexTable[selectedIndex] & 0xfffffff) == 71) {
                                    pendingAction = 4;
                                    activeCount = 22;
                                }
                            }
                            // cursorX equal to idleLimit opens dialog 72 like entry 38. Equal to
                            // cachedHeight it resumes like entry 70. It is then zeroed so each
                            // match acts once.
                            if (canSelect2) {
                                if (cursorX == idleLimit) {
                                    pendingAction = 2;
                                    openMenu(72, 0, true);
                                } else if (cursorX == cachedHeight) {
                                    pendingAction = 4;
                                    if (autoScroll) {
                                        activeCount = 28;
                                    } else {
                                        activeCount = 27;
                                    }
                                }
                                cursorX = 0;
                            }
                            updateScene(true);
                        }
                        needsRedraw = true;
                    }
                    if (msg == 2 && (needsRedraw || forceRedraw)) {
                        GameEngine.resetInput(0);
                        int viewW = Screen.screenWidth;
                        int viewH = Screen.screenHeight;
                        setClip(graphics, 0, 0, viewW, viewH);
                        drawProgress(67);
                        needsRedraw = false;
                    }
                    break;
                case 21:
                    updateLevelSelect(msg);
                    break;
                case 22:
                    handleUiState(msg);
                    break;
                case 23:
                    updateIntroStep(msg);
                    break;
                case 24:
                    updateLevelSelect2(msg);
                    break;
                case 25:
                    itemSelectScreen(msg);
                    break;
                case 26:
                    updateState(msg);
                    break;
                case 27:
                    runGameScreen(msg);
                    break;
                case 28:
                    if (msg == 0) {
                        // A keyCode of 458752 on entry skips this state. currentIndex is set to
                        // goalProgress and the state goes on to 32.
                        if (GameEngine.player.state == 458752) {
                            currentIndex = goalProgress;
                            switchState(32);
                            break;
                        }
                        setMode(5, -2, false);
                        needsRedraw = true;
                        GameEngine.lastAction = 0;
                        autoScroll = false;
                        // A sound bank held over from pausing is played once on return and then
                        // cleared. pendingFlag selects the second argument.
                        if (bankIndex >= 0) {
                            playMusicTrack(bankIndex, pendingFlag ? 0 : 1);
                            bankIndex = -1;
                            pendingFlag = false;
                        }
                    }
                    if (msg == 3) {
                        bgmPos = 0;
                        needsRedraw = false;
                        stopAnimation();
                        // autoScroll survives leaving only when the next scene is the pause menu.
                        if (pendingScene != 20) {
                            autoScroll = false;
                        }
                    }
                    // Message 4 pauses into state 20 with autoScroll set, so resuming comes back
                    // here.
                    if (msg == 4) {
                        bgmPos = 10;
                        autoScroll = true;
                        switchState(20);
                    }
                    if (msg == 5) {
                        bgmPos = 10;
                    }
                    if (msg == 1) {
                        // Item 18, or cursorX matching either hotspot, pauses. Otherwise items 11
                        // or 5 advance the current line.
                        if (!isStateReady(18) && cursorX != idleLimit && cursorX != cachedHeight) {
                            if (isStateReady(11) || isStateReady(5)) {
                                queueEvent(24);
                                advanceLevelCursor();
                            }
                        } else {
                            // A pending sound is saved so it can be replayed on resume. Failures
                            // are ignored so pausing still goes ahead.
                            try {
                                if (ac3Bonus && SoundManager.isChannelPlaying(0)) {
                                    bankIndex = SoundManager.getCurrentSound(0);
                                }
                            } catch (Exception err) {
                            }
                            autoScroll = true;
                            queueEvent(24);
                            switchState(20);
                        }
                        // Item 19 skips to the end: currentIndex jumps to goalProgress and play
                        // moves to state 27.
                        if (isStateReady(19)) {
                            currentIndex = goalProgress;
                            switchState(27);
                            stopAnimation();
                            break;
                        }
                        // Once the lines reach goalProgress, play continues in state 27.
                        if (currentIndex == goalProgress) {
                            switchState(27);
                        }
                    }
                    if (msg == 2) {
                        needsRedraw = true;
                        if (1 == 0 && !forceRedraw) {
                            break;
                        }
                        GameEngine.resetInput(0);
                        drawGame();
                    }
                    break;
                case 29:
                    updateInfoScreen(msg);
                    break;
                case 31:
                    if (msg == 0) {
                        setMode(2, -1, false);
                        // commandIndex holds the scroll y here, starting 32 pixels above the
                        // bottom (208 at a height of 240).
                        commandIndex = screenHeight - 32;
                    }
                    if (msg == 1) {
                        if (findNegativeIndex() == 19 || cursorX == idleLimit) {
                            queueEvent(45);
                            switchState(6);
                        }
                        // Holding key 11 or 5 doubles the scroll speed from 2 to 4 pixels per
                        // update.
                        int step = !isKeyDown(11) && !isKeyDown(5) ? 2 : 4;
                        int height = sprites2[77].getGlyphWidth() + sprites2[77].getGlyphHeight() + 1;
                        // A line is glyph width plus glyph height plus 1 pixel tall. Scrolling
                        // restarts once the whole block is above the top. With 20 lines of 15
                        // pixels that happens below -300.
                        if (commandIndex > -height * textWidths[0]) {
                            commandIndex -= step;
                        } else {
                            commandIndex = screenHeight - 32;
                        }
                    }
                    if (msg == 2) {
                        graphics.setColor(0);
                        int viewW = screenWidth;
                        int viewH = screenHeight;
                        fillRect(graphics, 0, 0, viewW, viewH);
                        // The version from the application descriptor is put into label 74, and
                        // the text is rewrapped on every draw.
                        currentText = formatString(currentText = getLabel(74), new String[]{appDescriptor.getAppProperty("MIDlet-Version")});
                        textWidths = sprites2[77].wrapText(currentText, screenWidth - 20, false);
                        int savedColor = sprites2[77].getPalette();
                        sprites2[77].setPalette(1);
                        sprites2[77].drawString(graphics, currentText, textWidths, screenWidth >> 1, commandIndex, 0, 999, 17, -1);
                        sprites2[77].setPalette(savedColor);
                        fillGradient(0, screenHeight >> 1, screenWidth, screenHeight >> 1, -16777216, 0, 16);
                        fillGradient(0, 0, screenWidth, screenHeight / 3, 0, -16777216, 16);
                    }
                    break;
                case 32:
                    handleScreenState(msg);
                    break;
                case 33:
                    updateResultScreen(msg);
                    break;
                case 34:
                    updateSplashScreen(msg);
                    break;
                case 35:
                    updateCreditsScreen(msg);
                    break;
                case 36:
                    updateDialogStep(msg);
                    break;
                case 37:
                    updateTextScreenStep(msg);
                    break;
                // An unknown state does nothing for any message.
                default:
                    {
                        new StringBuffer().append("State [").append(screenId).append("] is undefined. Message sent was: ")
                                .append(msg);
                        break;
                    }
            }
            // This runs after the case body, so any selectedIndex a state sets while entering is
            // overwritten, except in the states exempted below. Case 6 puts its saved cursor back
            // on its first update for this reason, not while entering.
            if (msg == 0) {
                // States 12, 11 and 23 choose their own cursor on entry. Case 12 picks the row
                // that matches the current sound or vibration setting, and resetting it here would
                // undo that.
                if (screenId != 12 && screenId != 11 && screenId != 23) {
                    selectedIndex = 0;
                }
                // Entering any state other than 6 sets menuLocked again. Inside state 6 only a
                // confirm changes it, clearing it, so there the quit prompt is reachable only
                // before the first confirm.
                if (screenId != 6) {
                    menuLocked = true;
                }
            }
        } catch (Exception err) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(msg).append("] and stateID[")
                    .append(screenId).append("]");
        }
    }
}
