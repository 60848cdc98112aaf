/*
 * GameState runs the game's screens as one state machine. handleStateMessage picks a branch from
 * currentState and reacts to a message id. Boot state 1 allocates storage. Boot state 2 loads
 * resources on elapsed-time thresholds and then hands over to state 3 or to language select 11.
 * Menu states record a destination in nextState, transitionType and loadingSteps, and an
 * update-driven transition then commits it through applyTransition. Loading state 4 walks
 * loadingSteps one step per update before it moves to nextState. Every state shares the static
 * fields below, so a value set in one state's enter or update is read by the next state.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

/**
 * The class is a single instance (kept in instance) with almost all of its data in static fields,
 * so every state branch reads and writes the same globals, with no per-state objects.
 */
public final class GameState extends BaseCanvas implements Marker, ScreenPos, GameLayout, Renderable, Input, Runnable, Effect, CommandHandler {
    /**
     * Read by the pause menu's enter code to tell whether it was opened from gameplay states 27 or
     * 28; only there does it stop just sound 0 rather than all sounds.
     */
    public static int previousState;
    public static int currentState;
    /**
     * Taken modulo the prompt length on the loading screen to choose which character of the prompt
     * is highlighted on each frame.
     */
    public static int frameCounter;
    public static boolean hasBlood;
    /**
     * Fade level from 0 to 255 for the title screen; it rises 34 per update, so each fade phase
     * takes 8 updates (7 × 34 = 238, 8 × 34 = 272).
     */
    static int fadeAlpha;
    /**
     * Loading state 4 compares this by identity with gameLoadSteps and resumeLoadSteps to decide
     * whether to show level text; its length becomes stepCount, so it must be set before state 4
     * is entered.
     */
    public static int[] loadingSteps;
    public static Actor loadingIndicator;
    public static int levelIndex;
    /**
     * Destination for a transition or for the end of loading; loading state 4 sets it back to -1
     * once it has changed to it.
     */
    public static int nextState;
    /**
     * Has two uses: the index of the current loading step in state 4, and the vertical pixel
     * offset of the scrolling credits text in state 31.
     */
    public static int progress;
    /**
     * Index into menuItemIds of the highlighted row; the generic enter code sets it to 0 in most
     * states.
     */
    public static int selectedItem;
    public static int firstVisibleItem;
    public static int dialogResult;
    static int frameDelta;
    public static boolean needsRedraw;
    public static boolean messageShown;
    static int runStatus;
    public static boolean progressReset;
    public static boolean soundEnabled;
    /**
     * Values seen here are 1, 2 and 4. With 2, a dialog was opened and the phase jumps straight to
     * 3. With 4, menu key input is discarded while it holds.
     */
    private static int transitionType;
    private static int settingsPage;
    private static int dialogId;
    /**
     * Phase 2 means a transition is running. When updateTransition reports a change and the phase
     * is 3, applyTransition commits nextState.
     */
    private static int transitionPhase;
    private static int transitionDuration;
    private static boolean canLeaveLoading;
    private static boolean loadingDone;
    private static int targetState;
    private static int elapsedTime;
    private static int stepCount;
    private static int subStep;
    private static int subStepCount;
    /**
     * Output of wrapText; element 0 is read as the number of wrapped lines when text height is
     * computed.
     */
    private static short[] textLines;
    private static short[] spriteIds;
    private static byte[] spriteFlags;
    private static byte[] soundFlags;
    private static boolean hasSubSteps;
    private static boolean dialogClosed;
    public static byte[] savedData;
    private static GameImage[] images;
    private static boolean menuReady;
    private static boolean musicEnabled;
    private static boolean extraOptionEnabled;
    private static StringBuffer blinkText;
    private static int textScrollY;
    private static String currentText;
    private static int menuAnimStep;
    private static int menuAnimTimer;
    private static boolean redrawRequested;
    private static int touchedArea;
    private static boolean forcePaint;
    private static int pauseChoice;
    private static int resumeChoice;
    private static int introPhase;
    private static int detectedLanguage;
    private static int language;
    private static boolean shown;
    private static boolean firstLaunch;
    /**
     * Sprite slots sized 83 in boot state 1. Slot 76 holds the splash, 77 the font for all wrapped
     * text, 20 a language-specific sprite, and 53 and 23 are loaded by the main menu.
     */
    public static GameSprite[] sprites;
    private static AppDescriptor appDescriptor;
    static GameState instance;
    public static GraphicsContext screenGraphics = null;
    /**
     * Logical screen size, 400 by 240; the boot text wraps to screenWidth - 20, which is 380
     * pixels.
     */
    static int screenWidth = 400;
    static int screenHeight = 240;
    /**
     * 1 while loading state 4 is active and -1 otherwise; loading's enter and leave code set it.
     */
    private static int loadingState = -1;
    static int[][] effectParams;
    private static int lastResourceId;
    private static int[] gameLoadSteps;
    public static final int[] menuLoadSteps;
    private static int[] resumeLoadSteps;
    private static int[] auxTable;
    private static int[] mainMenuItems;
    private static int[] helpMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    private static int[] soundMenuItems;
    /**
     * Remembered row per menu. The indices written here are 0 for the main menu, 3 for options, 4
     * for pause, 16 and 17 for the two help menus, and 2 and 15 are cleared when certain items are
     * chosen.
     */
    private static int[] savedSelections;
    /**
     * Ids of the rows in the current menu. Handlers mask each with 0xfffffff before comparing,
     * because the top bits carry flags.
     */
    private static int[] menuItemIds;
    public static int savedIndex;
    public static int progressIndex;
    public static boolean extraItemEnabled;
    public static boolean newGameStarted;
    public static int gameResult;
    public static int savedOffset;
    public static int savedCount;
    public static int savedFlags;
    public static boolean continuing;
    static short[][][] textLayouts;
    private static short[][][] altTextLayouts;
    static GameSprite[] uiSprites;
    private static short[][] layoutRects;
    static int[][] menuLayout;
    private static short[][] layoutData;
    private static Actor[] uiActors;
    private static boolean layoutReady;
    private static int resumeSound;
    private static boolean resumeSoundFlag;
    private static boolean quitPromptAllowed;
    private static boolean startMusicOnMenu;
    private static boolean gameStarting;
    private static boolean restoreSelection;
    static int stateTimer;
    static int cursorX;
    static int cursorY;
    static int cursorDepth;
    private static boolean skipSelectionRestore;
    /**
     * Set to 10 by messages 4 and 5 in state 28 and back to 0 when that state is left.
     */
    private static int pauseDelay;
    /**
     * True when the pause menu (state 20) was opened from state 28, so that resuming returns to 28
     * instead of 27.
     */
    private static boolean fromPauseMenu;
    private static boolean localeKnown;
    private static boolean alternateEntry;
    private static int backArea;
    private static int resumeArea;
    private static GameWorld world;

    // Message ids: 0 enter, 1 update, 2 paint, 3 leave.
    private void handleStateMessage(int message) {
        // Every state branch runs inside this try. An exception from any handler ends the message
        // early and is absorbed by the catch at the end, leaving currentState unchanged for the
        // next message.
        try {
            // States with long handlers hand off to helper methods. Ids with no case here, such as
            // 9 and 30, fall through to the default branch.
            switch (currentState) {
                // Boot state: enter allocates shared storage, and the first update moves on to
                // state 2.
                case 1:
                    if (message == 0) {
                        // Eighty-three sprite slots with parallel flag and id arrays, and 47 sound
                        // flags to match the 47 sounds that state 2 loads.
                        images = new GameImage[2];
                        sprites = new GameSprite[83];
                        spriteFlags = new byte[83];
                        spriteIds = new short[83];
                        soundFlags = new byte[47];
                        soundEnabled = false;
                        extraOptionEnabled = false;
                        shown = false;
                        language = 0;
                    }
                    if (message == 1) {
                        changeState(2);
                    }
                    // In this state, messages 4 and 5 only switch the shown flag off and on.
                    if (message == 4) {
                        shown = false;
                    }
                    if (message == 5) {
                        shown = true;
                    }
                    break;
                // Timed boot. Each update compares elapsedTime against thresholds, and every load
                // block is guarded by the slot it fills, so it runs once even though its threshold
                // stays exceeded on later updates. The blocks are written in the order 4000, 6100,
                // 1000 ms, so if the first update already sees a large elapsedTime, the
                // later-threshold loads run before the font block within that call.
                case 2:
                    if (message == 0) {
                        // Each pack read is bracketed by openPack and closePack, and reads between
                        // them come from that pack. The splash sprite is created only if slot 76
                        // is empty, so re-entering does not reload it.
                        openPack("/5");
                        if (sprites[76] == null) {
                            sprites[76] = createSimpleSprite(0, 1, true, true);
                        }
                        closePack();
                        // Clears all 40 layout slots. textLayouts[0] being null is the guard for
                        // the 4000 ms block, so this reset makes that block run again.
                        textLayouts = new short[40][][];
                        altTextLayouts = new short[40][][];
                        for (int i = 0; i < 40; i++) {
                            textLayouts[i] = null;
                            altTextLayouts[i] = null;
                        }
                        // uiSprites[1] guards the 1000 ms block and uiSprites[10] guards the 6100
                        // ms block, so clearing all 12 slots re-arms both.
                        uiSprites = new GameSprite[12];
                        for (int i = 0; i < 12; i++) {
                            uiSprites[i] = null;
                        }
                        layoutRects = null;
                        layoutData = null;
                        uiActors = null;
                        layoutReady = false;
                        // needsRedraw set here is never cleared by this state's paint branch, so
                        // the boot screen is repainted on every paint message.
                        needsRedraw = true;
                        firstLaunch = false;
                    }
                    if (message == 1) {
                        // After 4 s the text tables and layouts are built. hasBlood is true only
                        // when the HAS-BLOOD property is exactly "0"; with "1", any other value,
                        // or no property it is false.
                        if (elapsedTime > 4000 && textLayouts[0] == null) {
                            String bloodSetting = appDescriptor.getProperty("HAS-BLOOD");
                            if (bloodSetting != null) {
                                hasBlood = bloodSetting.compareTo("0") == 0;
                            } else {
                                hasBlood = false;
                            }
                            // Text, game and menu tables are set up before the world resources and
                            // layouts are loaded, because the later loads follow them in this
                            // fixed order.
                            initTextData();
                            initGameTables();
                            initMenuTables();
                            loadPackData("/1", 1, 0);
                            GameWorld.loadResources();
                            GameWorld.initResources();
                            openPack("/10");
                            // Loads layouts 0 to 25, all from the pack opened just above. Index 4
                            // comes before 3, and 23 and 24 come between 12 and 13.
                            loadTextLayout(0, false);
                            loadTextLayout(1, false);
                            loadTextLayout(2, false);
                            loadTextLayout(4, false);
                            loadTextLayout(3, false);
                            loadTextLayout(5, false);
                            loadTextLayout(6, false);
                            loadTextLayout(7, false);
                            loadTextLayout(8, false);
                            loadTextLayout(9, false);
                            loadTextLayout(10, false);
                            loadTextLayout(11, false);
                            loadTextLayout(12, false);
                            loadTextLayout(23, false);
                            loadTextLayout(24, false);
                            loadTextLayout(13, false);
                            loadTextLayout(14, false);
                            loadTextLayout(15, false);
                            loadTextLayout(16, false);
                            loadTextLayout(17, false);
                            loadTextLayout(18, false);
                            loadTextLayout(19, false);
                            loadTextLayout(20, false);
                            loadTextLayout(21, false);
                            loadTextLayout(22, false);
                            loadTextLayout(25, false);
                            closePack();
                        }
                        // After 6.1 s it loads the UI sprites, the sound pack and all 47 sounds,
                        // then image 1, and finally passes the screen size to PlatformHooks.init.
                        if (elapsedTime > 6100 && uiSprites[10] == null) {
                            openPack("/9");
                            loadUiSprites();
                            closePack();
                            loadSoundPack("/0");
                            Actor.initSounds(47);
                            Actor.setVolume(100);
                            // Each sound's state is set to 0 before that sound is loaded.
                            for (int i = 0; i < 47; i++) {
                                setSoundState(i, 0);
                                loadSound(i);
                            }
                            openPack("/6");
                            byte[] data = readPackBytes(1);
                            // Builds the image from the whole byte array read from entry 1 of the
                            // pack.
                            images[1] = GameImage.createImage(data, 0, data.length);
                            closePack();
                            PlatformHooks.init(LayoutData.DEFAULT_LAYOUT, instance, GameState.screenWidth, GameState.screenHeight);
                        }
                        // After 1 s it loads the UI sprite and the font. The uiSprites[1] guard
                        // ensures this happens once, even though the wrapped-text phases later in
                        // this update need the font on every update after 3 s.
                        if (elapsedTime > 1000 && uiSprites[1] == null) {
                            openPack("/9");
                            if (sprites[1] == null) {
                                uiSprites[1] = createSimpleSprite(1, 1, true, false);
                            }
                            closePack();
                            // lastResourceId is recorded as 46 here; choosing a menu item later
                            // sets it to 47.
                            lastResourceId = 46;
                            openPack("/2");
                            if (sprites[77] == null) {
                                // The font is loaded only if slot 77 is empty, but its char map is
                                // read and applied every time this block runs, while the pack is
                                // still open.
                                sprites[77] = loadSprite(0, 127, 0, 0, true, false, false, false, true);
                            }
                            short[] charMap = (short[]) readObjectResource(1);
                            sprites[77].setCharMap(charMap);
                            closePack();
                            initTextData();
                            // The text banks are loaded first for the current language (0 from
                            // boot state 1), so the boot texts can be shown before any locale
                            // detection.
                            String languagePack = getLanguagePack(language);
                            loadTextBank(languagePack, 0);
                            loadExtraTextBank(languagePack, 10);
                            if (firstLaunch) {
                                // Only on firstLaunch: the first two letters of the locale,
                                // upper-cased, select a language. EN gives 0, FR 1, DE 2, ES 3, IT
                                // 4, and both BR and PT give 5; "fr_FR" becomes "FR" and so 1. Any
                                // other code sets localeKnown false and leaves language as it was.
                                String localeCode = getLocale().substring(0, 2).toUpperCase();
                                if (localeCode.compareTo("EN") == 0) {
                                    language = 0;
                                } else if (localeCode.compareTo("FR") == 0) {
                                    language = 1;
                                } else if (localeCode.compareTo("DE") == 0) {
                                    language = 2;
                                } else if (localeCode.compareTo("ES") == 0) {
                                    language = 3;
                                } else if (localeCode.compareTo("IT") == 0) {
                                    language = 4;
                                } else if (localeCode.compareTo("BR") == 0) {
                                    language = 5;
                                } else if (localeCode.compareTo("PT") == 0) {
                                    language = 5;
                                } else {
                                    localeKnown = false;
                                }
                                // Kept so the 11 s branch can apply the detected language again
                                // and reload the text banks for it.
                                detectedLanguage = language;
                                new StringBuffer()
                                        .append("locale..........................................................")
                                        .append(language).toString();
                            }
                        }
                        // After 11 s the boot ends. A first launch with an unknown locale goes to
                        // language select 11; a first launch with a known locale reloads the text
                        // for detectedLanguage and goes to 3; anything else goes straight to 3.
                        // The else-if chain means only one text phase runs per update.
                        if (elapsedTime > 11000) {
                            if (firstLaunch && !localeKnown) {
                                changeState(11);
                            } else if (firstLaunch && localeKnown) {
                                String languagePack = getLanguagePack(language = detectedLanguage);
                                loadTextBank(languagePack, 0);
                                loadExtraTextBank(languagePack, 10);
                                changeState(3);
                            } else {
                                changeState(3);
                            }
                        } else if (elapsedTime > 6000) {
                            // After 6 s the second boot text is shown alone. It is wrapped again
                            // on every update to 380 pixels wide, which is screenWidth minus 20.
                            introPhase = 2;
                            currentText = getText(166);
                            textLines = sprites[77].wrapText(currentText, GameState.screenWidth - 20, false);
                        } else if (elapsedTime > 3000) {
                            // Between 3 and 6 s the first boot text is shown below the splash;
                            // introPhase 1 selects that layout in paint.
                            introPhase = 1;
                            currentText = getText(165);
                            textLines = sprites[77].wrapText(currentText, GameState.screenWidth - 20, false);
                        }
                    }
                    // -16777216 is 0xFF000000, opaque black, and it fills the whole screen before
                    // the current phase is drawn.
                    if (message == 2 && (needsRedraw || forcePaint)) {
                        screenGraphics.setColor(-16777216);
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        fillArea(screenGraphics, 0, 0, width, height);
                        // Phase 0 draws splash frame 0 at the screen centre (200, 120). Phase 1
                        // draws frame 1 with text at two thirds of the layout height. Phase 2
                        // draws text only, centred, with a different anchor value.
                        if (introPhase == 0) {
                            sprites[76].paintFrame(screenGraphics, 0, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 0, 0, 0);
                        } else if (introPhase == 1) {
                            sprites[76].paintFrame(screenGraphics, 1, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 0, 0, 0);
                            sprites[77].drawWrappedText(screenGraphics, currentText, textLines, GameLayout.CENTER_X, (GameLayout.SCREEN_HEIGHT << 1) / 3, 0, 999, 17, -1);
                        } else if (introPhase == 2) {
                            sprites[77].drawWrappedText(screenGraphics, currentText, textLines, GameLayout.CENTER_X, GameLayout.CENTER_Y, 0, 999, 3, -1);
                        }
                    }
                    // Frees splash slot 76; state 2's enter code recreates it if it is null.
                    if (message == 3) {
                        sprites[76] = null;
                    }
                    break;
                case 3:
                    handleState3(message);
                    break;
                // Loading screen: each update runs one step of loadingSteps until loadingDone,
                // with an optional scrolling level text and a bar that tracks progress.
                case 4:
                    if (message == 0) {
                        // Soft keys are hidden and every sound is stopped while loading. stepCount
                        // comes from the array chosen by the caller, so a null loadingSteps would
                        // throw here.
                        setSoftKeys(-1, -1, false);
                        loadingDone = false;
                        canLeaveLoading = true;
                        progress = 0;
                        stepCount = loadingSteps.length;
                        hasSubSteps = false;
                        stopAllSounds();
                        loadingState = 1;
                        // Level text is shown only for the two game step lists and never when
                        // heading to state 34. Its id is levelIndex + 84, so level 2 shows text
                        // 86, wrapped to 300 pixels. The indicator is centred horizontally at y =
                        // 42.
                        if (GameState.nextState != 34 && (loadingSteps == gameLoadSteps || loadingSteps == resumeLoadSteps)) {
                            currentText = getText(levelIndex + 84);
                            textLines = sprites[77].wrapText(currentText, 300, false);
                            blinkText = new StringBuffer();
                            textScrollY = 0;
                            Actor indicator = new Actor(uiSprites[10], 0, 0);
                            loadingIndicator = indicator;
                            indicator.x = GameLayout.SCREEN_WIDTH >> 1;
                            indicator.y = 42;
                            loadingIndicator.setAnimation(0, -1);
                            GameSprite font = sprites[77];
                            short lineCount = textLines[0];
                            int linesHeight = font.getLineHeight() * lineCount;
                            // Text taller than the 200-pixel box starts scrolled to y = 200, just
                            // below the box. The height is lineHeight × n + spacing × (n - 1):
                            // with 16 and 2 over 12 lines that gives 192 + 22 = 214, so it
                            // scrolls.
                            if (font.getLineSpacing() * (lineCount - 1) + linesHeight > 200) {
                                textScrollY = 200;
                            }
                        }
                    }
                    // Leaving drops every loading reference, so the next entry must supply a fresh
                    // loadingSteps.
                    if (message == 3) {
                        loadingState = -1;
                        loadingSteps = null;
                        textScrollY = 0;
                        blinkText = null;
                        loadingIndicator = null;
                    }
                    if (message == 1) {
                        // The same height formula as on enter decides whether the text scrolls. It
                        // moves up 2 pixels per update and wraps back to 200 once it is completely
                        // above the box: with a height of 214 that takes 207 updates.
                        if (GameState.nextState != 34 && (loadingSteps == gameLoadSteps || loadingSteps == resumeLoadSteps)) {
                            GameSprite font = sprites[77];
                            short lineCount = textLines[0];
                            int linesHeight = font.getLineHeight() * lineCount;
                            int textHeight = font.getLineSpacing() * (lineCount - 1) + linesHeight;
                            if (textHeight > 200) {
                                if (textScrollY <= -textHeight) {
                                    textScrollY = 200;
                                } else {
                                    textScrollY -= 2;
                                }
                            }
                            loadingIndicator.update(frameDelta);
                        }
                        // loadingDone is tested again straight after the step, so the exit check
                        // can run in the same update that finishes loading.
                        if (!loadingDone) {
                            loadNextStep();
                        }
                        if (loadingDone) {
                            int key = getPressedKey();
                            // Loading for a menu leaves as soon as it is done. Loading with level
                            // text waits for key 5 or 11 unless the target is state 34. Clearing
                            // canLeaveLoading stops a second changeState, and nextState is reset
                            // to -1 once used.
                            if ((loadingSteps != gameLoadSteps && loadingSteps != resumeLoadSteps || key == 5 || key == 11 || GameState.nextState == 34) && canLeaveLoading && loadingDone) {
                                changeState(GameState.nextState);
                                canLeaveLoading = false;
                                GameState.nextState = -1;
                            }
                            // Once loading is done, the indicator switches from animation 0 to 1,
                            // a single time.
                            if (loadingIndicator != null && (loadingSteps == gameLoadSteps || loadingSteps == resumeLoadSteps) && loadingIndicator.animation == 0) {
                                loadingIndicator.setAnimation(1, -1);
                            }
                        }
                    }
                    if (message == 2) {
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        // Frame 120 of uiSprites[1] is the full-screen backdrop, drawn under both
                        // the text and the bar.
                        setClip(screenGraphics, 0, 0, width, height);
                        uiSprites[1].paintFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                        if (blinkText != null && GameState.nextState != 34 && (loadingSteps == gameLoadSteps || loadingSteps == resumeLoadSteps) && currentText != null && textLines != null) {
                            // The level text is clipped to a 300 × 200 box at (50, 63) and drawn
                            // from x = 200 at textScrollY + 68, using palette 2, with the caller's
                            // palette restored afterwards.
                            setClip(screenGraphics, 50, 63, 300, 200);
                            int palette = sprites[77].getPalette();
                            sprites[77].setPalette(2);
                            sprites[77].drawWrappedText(screenGraphics, currentText, textLines, 200, textScrollY + 63 + 5, 0, 999, 17, -1);
                            String prompt;
                            // Text 83 is shown once loading is done, and text 115 while it is
                            // still running.
                            if (loadingDone) {
                                prompt = getText(83);
                            } else {
                                prompt = getText(115);
                            }
                            int length = prompt.length();
                            // Index of the highlighted character. For a 10-character prompt at
                            // frameCounter 23 it is 3, so the string is built from characters 0 to
                            // 2, a marker, character 3, a marker, and then the rest.
                            int highlight = frameCounter % length;
                            int layoutWidth = GameLayout.SCREEN_WIDTH;
                            int layoutHeight = GameLayout.SCREEN_HEIGHT;
                            // The clip is reset to the full layout before the prompt is drawn at y
                            // = 215, below the text box.
                            setClip(screenGraphics, 0, 0, layoutWidth, layoutHeight);
                            // Highlights one character of the prompt, moving with the frame counter
                            blinkText.delete(0, blinkText.length());
                            blinkText.append(prompt.substring(0, highlight)).append("\\0").append(prompt.substring(highlight, highlight + 1)).append("\\2")
                                    .append(prompt.substring(highlight + 1));
                            sprites[77].drawString(screenGraphics, blinkText.toString(), GameLayout.SCREEN_WIDTH >> 1, 215, 33);
                            sprites[77].setPalette(palette);
                            loadingIndicator.paint();
                        }
                        // The bar is 215 pixels at most. Without sub-steps its width is (progress
                        // + 1) × 215 / stepCount: with stepCount 5 and progress 1, that is 2 × 215
                        // / 5 = 86.
                        if (!loadingDone) {
                            int barX = GameLayout.LOADING_BAR_X;
                            int barY = ScreenPos.LOADING_BAR_Y;
                            if (uiSprites[1] != null) {
                                uiSprites[1].paintFrame(screenGraphics, 67, barX, barY, 0, 0, 0);
                            }
                            int barWidth;
                            // With sub-steps the bar advances inside the span from step progress +
                            // 1 to min(progress + 2, stepCount). With stepCount 5, progress 1 and
                            // subStepCount 4, the span is 86 to 129, each sub-step is 43 / 4 = 10
                            // pixels, and sub-step 0 gives 96; the result never passes the span's
                            // end.
                            if (hasSubSteps && subStepCount > 0) {
                                int nextStep = progress + 2 < stepCount ? progress + 2 : stepCount;
                                int stepStart = (progress + 1) * 215 / stepCount;
                                barWidth = nextStep * 215 / stepCount;
                                int subWidth = (barWidth - stepStart) / subStepCount;
                                int stepOffset = (progress + 1) * 215 / stepCount;
                                int subProgress = subWidth * (subStep + 1) + stepOffset;
                                if (subProgress <= barWidth) {
                                    barWidth = subProgress;
                                }
                            } else {
                                barWidth = (progress + 1) * 215 / stepCount;
                            }
                            if (barWidth > 215) {
                                barWidth = 215;
                            }
                            screenGraphics.setColor(16777215);
                            // The white fill is inset by 1 pixel and is 2 pixels tall. The end
                            // cap, frame 68, is drawn 10 pixels before the bar's right edge.
                            fillArea(screenGraphics, barX + 1, barY + 1, barWidth - 2, 2);
                            if (uiSprites[1] != null) {
                                uiSprites[1].paintFrame(screenGraphics, 68, barX + (barWidth - 10), barY, 0, 0, 0);
                            }
                        }
                    }
                    break;
                // Title screen: it waits for a key, then runs the fade phases in the order 0, 1,
                // 2, 4, 3 before reaching the main menu.
                case 5:
                    if (message == 0) {
                        setSoftKeys(-1, -1, false);
                        menuAnimStep = 1;
                        menuAnimTimer = 0;
                        introPhase = 0;
                        playMusic(0, true);
                    }
                    if (message == 1) {
                        int key = getPressedKey();
                        // Keys 18, 5 or 11 request the main menu straight away, independent of how
                        // far the fade sequence has got.
                        if (key == 18 || key == 5 || key == 11) {
                            changeState(6);
                        }
                        if (introPhase == 0) {
                            int pressed = getPressedKey();
                            if (pressed == 5 || pressed == 11) {
                                introPhase = 1;
                                GameState.fadeAlpha = 0;
                            }
                        } else if (introPhase == 1) {
                            // Each phase adds 34 per update and moves on once fadeAlpha reaches
                            // 255. Phase 3 holds fadeAlpha at 255 and then changes to state 6.
                            if ((GameState.fadeAlpha += 34) >= 255) {
                                GameState.fadeAlpha = 0;
                                introPhase = 2;
                            }
                        } else if (introPhase == 2) {
                            if ((GameState.fadeAlpha += 34) >= 255) {
                                introPhase = 4;
                                GameState.fadeAlpha = 0;
                            }
                        } else if (introPhase == 3) {
                            if ((GameState.fadeAlpha += 34) >= 255) {
                                GameState.fadeAlpha = 255;
                                changeState(6);
                            }
                        } else if (introPhase == 4 && (GameState.fadeAlpha += 34) >= 255) {
                            introPhase = 3;
                            GameState.fadeAlpha = 0;
                        }
                    }
                    if (message == 2) {
                        if (introPhase == 0) {
                            uiSprites[9].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            // The prompt blinks on bit 0x200 of the clock, about every 512 ms.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawLayoutText(getText(83), textLayouts[0][1], 0, 0, -1);
                            }
                        } else if (introPhase == 1) {
                            uiSprites[9].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            // fadeAlpha goes into the top byte over white: an alpha of 136 gives
                            // 0x88FFFFFF, so the white grows more opaque with each update.
                            int color = GameState.fadeAlpha << 24 | 0xffffff;
                            fillGradient(0, 0, GameLayout.SCREEN_WIDTH, GameLayout.SCREEN_HEIGHT, color, color, 16);
                        } else if (introPhase == 2) {
                            screenGraphics.setColor(16777215);
                            int layoutWidth = GameLayout.SCREEN_WIDTH;
                            int layoutHeight = GameLayout.SCREEN_HEIGHT;
                            fillArea(screenGraphics, 0, 0, layoutWidth, layoutHeight);
                            // Phases 2 to 4 put fadeAlpha into effectParams[13][2] between
                            // beginEffect and endEffect. They differ in whether frame 120 is
                            // painted inside the effect, before it, or both.
                            beginEffect(13, true);
                            int alpha = GameState.fadeAlpha;
                            effectParams[13][2] = alpha;
                            uiSprites[1].paintFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                            endEffect(13, true);
                        } else if (introPhase == 3) {
                            uiSprites[1].paintFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                            uiSprites[1].paintFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                            beginEffect(13, true);
                            int alpha = GameState.fadeAlpha;
                            effectParams[13][2] = alpha;
                            endEffect(13, true);
                        } else if (introPhase == 4) {
                            uiSprites[1].paintFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                            beginEffect(13, true);
                            int alpha = GameState.fadeAlpha;
                            effectParams[13][2] = alpha;
                            uiSprites[1].paintFrame(screenGraphics, 120, 0, 0, 0, 0, 0);
                            endEffect(13, true);
                        }
                        // While GameWorld.introFrame is 2 or less, the whole screen is covered in
                        // black after all the phase drawing.
                        if (GameWorld.introFrame <= 2) {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRectangle(0, 0, GameLayout.SCREEN_WIDTH, GameLayout.SCREEN_HEIGHT);
                        }
                    }
                    if (message == 3) {
                        uiSprites[9] = null;
                    }
                    break;
                // Main menu: each item id selects a destination state, a dialog, or a loading list
                // for a new or continued game.
                case 6:
                    if (message == 0) {
                        // The first argument matches the savedSelections index that this state
                        // writes on leave (0). Options, help and pause follow the same pairing
                        // with 3, 16 and 4.
                        setupMenu(0, mainMenuItems, 5);
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTimer = 0;
                        needsRedraw = true;
                        levelIndex = 0;
                        savedData = null;
                        gameStarting = false;
                        newGameStarted = false;
                        continuing = false;
                        if (startMusicOnMenu) {
                            playMusic(0, true);
                        }
                        startMusicOnMenu = false;
                        // When the option is available, item 53 is replaced with 1610612789;
                        // masked with 0xfffffff that is still 53, so only its flag bits change.
                        // Item 160 follows the same pattern.
                        switch (PlatformHooks.isOptionAvailable() ? 0 : -1) {
                            case -1:
                                hideMenuItem(53, true);
                                break;
                            default:
                                setMenuItem(53, 1610612789);
                                break;
                        }
                        if (!PlatformHooks.isExtraOptionAvailable()) {
                            hideMenuItem(160, true);
                        } else {
                            setMenuItem(160, 536871072);
                        }
                        // When extraItemEnabled, item 93 becomes 69, the id whose selection reads
                        // the saved record and sets continuing.
                        if (extraItemEnabled) {
                            setMenuItem(93, 69);
                        }
                        uiSprites[9] = null;
                        // Makes the first update restore the remembered row once;
                        // skipSelectionRestore can cancel that for one update.
                        restoreSelection = true;
                        openPack("/8");
                        if (sprites[53] == null) {
                            sprites[53] = loadSprite(53, 1, 0, 0, true, false, false, false, true);
                        }
                        if (sprites[23] == null) {
                            sprites[23] = loadSprite(23, 1, 0, 0, true, false, false, false, true);
                        }
                        closePack();
                        if (!hasExtraFeature()) {
                            hideMenuItem(135, true);
                        }
                        // The main menu shows 4 rows at a time.
                        initMenuScroll(6, 4);
                        layoutMenu(6, 4);
                    }
                    // On leave, the row is saved and slot 20 is loaded from a pack entry that
                    // depends on the language: 0 uses 20, 1 uses 18, 2 uses 12, 3 uses 9, 4 uses
                    // 10 and 5 uses 11. Any other value leaves slot 20 untouched.
                    if (message == 3) {
                        savedSelections[0] = selectedItem;
                        openPack("/8");
                        switch (language) {
                            case 0:
                                sprites[20] = loadSprite(20, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 1:
                                sprites[20] = loadSprite(18, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 2:
                                sprites[20] = loadSprite(12, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 3:
                                sprites[20] = loadSprite(9, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 4:
                                sprites[20] = loadSprite(10, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 5:
                                sprites[20] = loadSprite(11, 1, 0, 0, true, false, false, false, true);
                                break;
                            default:
                                break;
                        }
                        closePack();
                    }
                    if (message == 1) {
                        if (!skipSelectionRestore) {
                            if (restoreSelection) {
                                // The saved row is restored only when it is nonzero and the
                                // current row is 0. A row above 3 scrolls so that it is the last
                                // of 4 visible rows: saved row 5 gives firstVisibleItem 2.
                                if ((selectedItem == 0 || savedSelections[0] == 0) && savedSelections[0] != 0 && (selectedItem = savedSelections[0]) > 3) {
                                    firstVisibleItem = selectedItem - 4 + 1;
                                }
                                restoreSelection = false;
                            }
                        } else {
                            skipSelectionRestore = false;
                        }
                        // Runs once after a dialog closes. The menu is laid out again unless
                        // dialog 18 was answered with 1, and the menu animation restarts.
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuAnimTimer = 0;
                            menuAnimStep = 1;
                            if (dialogId != 18 || dialogResult != 1) {
                                layoutMenu(6, 4);
                            }
                        } else {
                            animateMenu(4);
                            // A dialog opened under transitionType 2 moves the phase to 3, so the
                            // pending transition is applied.
                            if (isDialogOpen() && transitionType == 2) {
                                transitionPhase = 3;
                            }
                            updateMenuInput();
                            int key = getPressedKey();
                            // While transitionType is 4, any pressed key is discarded, so a second
                            // selection cannot start during a running transition.
                            if (transitionType == 4) {
                                key = -1;
                            }
                            if ((key == 18 || key == 5 || key == 11) && menuReady) {
                                quitPromptAllowed = false;
                                playSound(24);
                                lastResourceId = 47;
                                // Menu item ids carry flags in the top bits
                                if ((menuItemIds[selectedItem] & 0xfffffff) == 52) {
                                    // Item 52 goes to state 8 and clears savedSelections[15].
                                    transitionType = 4;
                                    GameState.nextState = 8;
                                    savedSelections[15] = 0;
                                    gameStarting = true;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 93) {
                                    // New game: level 0, progress 0, a fresh 64-byte save buffer,
                                    // and the level-text loading list before state 27.
                                    gameStarting = true;
                                    newGameStarted = true;
                                    transitionType = 1;
                                    GameState.nextState = 27;
                                    loadingSteps = gameLoadSteps;
                                    levelIndex = 0;
                                    GameWorld.saveBuffer = new byte[64];
                                    progressIndex = 0;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 69) {
                                    // Continue: the saved record counts only if it holds at least
                                    // 18 bytes and byte 0 is 1. Then byte 13 gives progressIndex
                                    // and byte 6 the level, so a 3 there starts loading text 87.
                                    // Otherwise the save data is reset and play starts at level 0
                                    // with firstLaunch set.
                                    transitionType = 1;
                                    GameState.nextState = 27;
                                    loadingSteps = gameLoadSteps;
                                    byte[] data = loadRecord("AC3_COMMON");
                                    byte savedLevel;
                                    if (data != null && data.length >= 18 && data[0] == 1) {
                                        progressIndex = data[13];
                                        savedLevel = data[6];
                                    } else {
                                        firstLaunch = true;
                                        resetSaveData();
                                        progressIndex = 0;
                                        savedLevel = 0;
                                    }
                                    levelIndex = savedLevel;
                                    continuing = true;
                                    savedSelections[2] = 0;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 39) {
                                    transitionType = 4;
                                    GameState.nextState = 8;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) != 53 && (menuItemIds[selectedItem] & 0xfffffff) != 54
                                        && (menuItemIds[selectedItem] & 0xfffffff) != 159) {
                                    if ((menuItemIds[selectedItem] & 0xfffffff) == 160) {
                                        alternateEntry = true;
                                        transitionType = 4;
                                        GameState.nextState = 36;
                                    } else if ((menuItemIds[selectedItem] & 0xfffffff) == 55) {
                                        // The remaining ids go to options 10 (its saved row
                                        // cleared), 24, 16, help 13, credits 31, or the dialog 18
                                        // with transitionType 2.
                                        transitionType = 4;
                                        GameState.nextState = 10;
                                        savedSelections[3] = 0;
                                    } else if ((menuItemIds[selectedItem] & 0xfffffff) == 135) {
                                        transitionType = 4;
                                        GameState.nextState = 24;
                                    } else if ((menuItemIds[selectedItem] & 0xfffffff) == 100) {
                                        transitionType = 4;
                                        GameState.nextState = 16;
                                    } else if ((menuItemIds[selectedItem] & 0xfffffff) == 56) {
                                        transitionType = 4;
                                        GameState.nextState = 13;
                                    } else if ((menuItemIds[selectedItem] & 0xfffffff) == 58) {
                                        transitionType = 4;
                                        GameState.nextState = 31;
                                    } else if ((menuItemIds[selectedItem] & 0xfffffff) == 60) {
                                        transitionType = 2;
                                        showDialog(18, 0, true);
                                    }
                                } else {
                                    alternateEntry = false;
                                    transitionType = 4;
                                    GameState.nextState = 36;
                                }
                                // A dialog selection moves straight to phase 3. Every other
                                // selection starts a 700 ms transition at phase 2, which
                                // updateTransition advances.
                                if (transitionType == 2) {
                                    transitionPhase = 3;
                                } else {
                                    startTransition();
                                    transitionPhase = 2;
                                    transitionDuration = 700;
                                }
                            }
                            // A confirm earlier in this same update clears quitPromptAllowed, so
                            // one update cannot both select an item and open the quit dialog.
                            if ((touchedArea == backArea || key == 19) && menuReady && quitPromptAllowed) {
                                quitPromptAllowed = true;
                                showDialog(18, 0, true);
                                touchedArea = 0;
                                transitionPhase = 3;
                            }
                        }
                        // When the transition reports a change and has reached phase 3,
                        // applyTransition switches to nextState, passing loadingSteps for the
                        // loading screen.
                        if (updateTransition(frameDelta)) {
                            needsRedraw = true;
                            if (transitionPhase == 3) {
                                applyTransition(transitionType, GameState.nextState, loadingSteps);
                            }
                        }
                        // needsRedraw is set on every update, so the main menu repaints every
                        // frame whatever the transition result.
                        needsRedraw = true;
                    }
                    if (message == 2) {
                        // A redrawRequested from elsewhere is folded into needsRedraw and cleared
                        // before the paint check.
                        if (redrawRequested) {
                            needsRedraw = true;
                            redrawRequested = false;
                        }
                        if (!needsRedraw && !forcePaint) {
                            break;
                        }
                        int layoutWidth = GameLayout.SCREEN_WIDTH;
                        int layoutHeight = GameLayout.SCREEN_HEIGHT;
                        setClip(screenGraphics, 0, 0, layoutWidth, layoutHeight);
                        drawBackground(1);
                        drawTitle(getText(38), 1, 1, 0, 0);
                        drawMenu();
                        if (!messageShown) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 7:
                    handleState7(message);
                    break;
                case 8:
                    handleState8(message);
                    break;
                // Options menu: reset progress through a confirmation dialog, or go to sound
                // settings, page 4 of settings, or language select.
                case 10:
                    if (message == 0) {
                        setupMenu(3, optionsMenuItems, 6);
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTimer = 0;
                        needsRedraw = true;
                        levelIndex = 0;
                        restoreMenuSelection();
                        // The visible row count is the item count capped at 5: 3 items give 3
                        // rows, and 7 give 5.
                        layoutMenu(25, optionsMenuItems.length > 4 ? 5 : optionsMenuItems.length);
                    }
                    if (message == 3) {
                        savedSelections[3] = selectedItem;
                    }
                    if (message == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuAnimTimer = 0;
                            menuAnimStep = 1;
                            // Dialog 63 answered with 1 resets progress, saves settings, shows
                            // message 64 and drops the menu layout. Any other answer just lays the
                            // menu out again.
                            if (dialogId == 63 && dialogResult == 1) {
                                resetProgress();
                                saveSettings();
                                showMessage(getText(64));
                                progressReset = true;
                                menuLayout = null;
                                messageShown = true;
                            } else {
                                progressReset = false;
                                layoutMenu(25, optionsMenuItems.length > 4 ? 5 : optionsMenuItems.length);
                            }
                        } else {
                            updateMenuInput();
                            int key = getPressedKey();
                            if (transitionType == 4) {
                                key = -1;
                            }
                            // Back (key 19 or the back area) returns to the main menu with sound
                            // 45 and drops the menu layout.
                            if (key != 18 && key != 5 && key != 11) {
                                if (key == 19 || touchedArea == backArea) {
                                    menuLayout = null;
                                    playSound(45);
                                    transitionType = 4;
                                    GameState.nextState = 6;
                                    touchedArea = 0;
                                }
                            } else {
                                playSound(24);
                                lastResourceId = 47;
                                if ((menuItemIds[selectedItem] & 0xfffffff) == 61) {
                                    transitionType = 2;
                                    showDialog(63, 0, true);
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 11) {
                                    transitionType = 4;
                                    GameState.nextState = 12;
                                    // settingsPage tells state 12 which selection rule to apply: 1
                                    // for sound and music flags; state 12 also handles 2, and 4
                                    // keeps the restored row.
                                    settingsPage = 1;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 12) {
                                    transitionType = 4;
                                    GameState.nextState = 12;
                                    settingsPage = 4;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 173) {
                                    transitionType = 4;
                                    GameState.nextState = 11;
                                }
                                if (transitionType == 2) {
                                    transitionPhase = 3;
                                } else {
                                    startTransition();
                                    transitionPhase = 2;
                                    transitionDuration = 700;
                                }
                            }
                        }
                        // The menu is refreshed and redrawn on every update, including the update
                        // in which a dialog result is handled.
                        refreshMenu(true);
                        needsRedraw = true;
                    }
                    if (message == 2 && (needsRedraw || forcePaint)) {
                        int layoutWidth = GameLayout.SCREEN_WIDTH;
                        int layoutHeight = GameLayout.SCREEN_HEIGHT;
                        setClip(screenGraphics, 0, 0, layoutWidth, layoutHeight);
                        drawBackground(1);
                        drawTitle(getText(55), 1, 1, 0, 0);
                        drawMenu();
                        if (!messageShown) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 11:
                    updateLanguageSelect(message);
                    break;
                // Sound settings: four items set soundEnabled and musicEnabled in combination,
                // save them, and return to options.
                case 12:
                    if (message == 0) {
                        setupMenu(-1, soundMenuItems, 5);
                        // Flags map to rows: both on is row 0, sound only 1, music only 2, neither
                        // 3.
                        if (soundEnabled && musicEnabled) {
                            selectedItem = 0;
                        } else if (musicEnabled) {
                            selectedItem = 2;
                        } else if (soundEnabled) {
                            selectedItem = 1;
                        } else {
                            selectedItem = 3;
                        }
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTimer = 0;
                        needsRedraw = true;
                        layoutMenu(21, menuItemIds.length);
                        restoreMenuSelection();
                        // The row is worked out again after restoreMenuSelection. On page 1 it
                        // follows the flags; on page 2 it follows extraOptionEnabled (off is 1, on
                        // is 0); on other pages the restored row is kept.
                        if (settingsPage == 1) {
                            if (soundEnabled && musicEnabled) {
                                selectedItem = 0;
                            } else if (musicEnabled) {
                                selectedItem = 2;
                            } else if (soundEnabled) {
                                selectedItem = 1;
                            } else {
                                selectedItem = 3;
                            }
                        } else if (settingsPage == 2) {
                            if (!extraOptionEnabled) {
                                selectedItem = 1;
                            } else if (extraOptionEnabled) {
                                selectedItem = 0;
                            }
                        }
                    }
                    if (message == 1) {
                        updateMenuInput();
                        int key = getPressedKey();
                        if (transitionType == 4) {
                            key = -1;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            // Back sets up a 700 ms transition to options without calling
                            // startTransition.
                            if (key == 19 || touchedArea == backArea) {
                                playSound(45);
                                transitionPhase = 2;
                                transitionDuration = 700;
                                transitionType = 4;
                                GameState.nextState = 10;
                                touchedArea = 0;
                            }
                        } else {
                            // The click sound is requested only in the two branches that leave
                            // sound on, and after soundEnabled is set. Every branch saves settings
                            // before leaving.
                            if ((menuItemIds[selectedItem] & 0xfffffff) == 163) {
                                soundEnabled = true;
                                playSound(24);
                                musicEnabled = true;
                                saveSettings();
                                playMusic(0, true);
                            } else if ((menuItemIds[selectedItem] & 0xfffffff) == 164) {
                                stopSound(0);
                                musicEnabled = false;
                                soundEnabled = true;
                                saveSettings();
                                playSound(24);
                            } else if ((menuItemIds[selectedItem] & 0xfffffff) == 12) {
                                stopSound(1);
                                soundEnabled = false;
                                musicEnabled = true;
                                if (1 != 0) {
                                    playMusic(0, true);
                                }
                                saveSettings();
                            } else if ((menuItemIds[selectedItem] & 0xfffffff) == 14) {
                                stopSound(1);
                                stopSound(2);
                                soundEnabled = false;
                                stopSound(0);
                                musicEnabled = false;
                                saveSettings();
                            }
                            // Any confirm returns to options with a transition, whichever id was
                            // selected.
                            transitionType = 4;
                            GameState.nextState = 10;
                            startTransition();
                            transitionPhase = 2;
                            transitionDuration = 700;
                        }
                        if (updateTransition(frameDelta)) {
                            needsRedraw = true;
                            if (transitionPhase == 3) {
                                applyTransition(transitionType, GameState.nextState, loadingSteps);
                            }
                        }
                        needsRedraw = true;
                    }
                    if (message == 2 && (needsRedraw || forcePaint)) {
                        drawBackground(1);
                        drawTitle(getText(11), 1, 1, 0, 0);
                        drawMenu();
                        if (!messageShown) {
                            drawSoftKeys();
                        }
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        // The full-screen clip is restored after drawing, so whatever paints next
                        // starts unclipped.
                        setClip(screenGraphics, 0, 0, width, height);
                        needsRedraw = false;
                    }
                    break;
                // Help menu from the main menu: ids 117 and 57 open states 14 and 15, and back
                // returns to 6.
                case 13:
                    if (message == 0) {
                        setupMenu(16, helpMenuItems, 5);
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTimer = 0;
                        needsRedraw = true;
                        layoutMenu(22, helpMenuItems.length);
                        restoreMenuSelection();
                    }
                    if (message == 3) {
                        savedSelections[16] = selectedItem;
                    }
                    if (message == 1) {
                        updateMenuInput();
                        int key = getPressedKey();
                        if (transitionType == 4) {
                            key = -1;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || touchedArea == backArea) {
                                playSound(45);
                                transitionType = 4;
                                GameState.nextState = 6;
                                touchedArea = 0;
                            }
                        } else {
                            playSound(24);
                            lastResourceId = 47;
                            // Two separate checks rather than else-if; only one can match, because
                            // the masked id has a single value.
                            if ((menuItemIds[selectedItem] & 0xfffffff) == 117) {
                                transitionType = 4;
                                GameState.nextState = 14;
                            }
                            if ((menuItemIds[selectedItem] & 0xfffffff) == 57) {
                                transitionType = 4;
                                GameState.nextState = 15;
                            }
                        }
                        refreshMenu(true);
                        needsRedraw = true;
                    }
                    if (message == 2 && (needsRedraw || forcePaint)) {
                        drawBackground(1);
                        drawTitle(getText(56), 1, 1, 0, 0);
                        drawMenu();
                        if (!messageShown) {
                            drawSoftKeys();
                        }
                        needsRedraw = false;
                    }
                    break;
                case 14:
                    handleState14(message);
                    break;
                case 15:
                    handleState15(message);
                    break;
                case 16:
                    handleState16(message);
                    break;
                // Help reached from the pause menu. It uses the same items and layout as state 13,
                // but leads to states 18 and 19, returns to pause menu 20, and draws over the game
                // world.
                case 17:
                    if (message == 0) {
                        setupMenu(16, helpMenuItems, 5);
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTimer = 0;
                        needsRedraw = true;
                        layoutMenu(22, helpMenuItems.length);
                    }
                    if (message == 3) {
                        // Saved in slot 17, not 16. Enter here does not call restoreMenuSelection.
                        savedSelections[17] = selectedItem;
                    }
                    if (message == 1) {
                        updateMenuInput();
                        int key = getPressedKey();
                        if (transitionType == 4) {
                            key = -1;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || touchedArea == backArea) {
                                playSound(45);
                                transitionType = 4;
                                GameState.nextState = 20;
                                touchedArea = 0;
                            }
                        } else {
                            playSound(24);
                            lastResourceId = 47;
                            if ((menuItemIds[selectedItem] & 0xfffffff) == 117) {
                                transitionType = 4;
                                GameState.nextState = 18;
                            }
                            if ((menuItemIds[selectedItem] & 0xfffffff) == 57) {
                                transitionType = 4;
                                GameState.nextState = 19;
                            }
                        }
                        refreshMenu(true);
                        needsRedraw = true;
                    }
                    if (message == 2 && (needsRedraw || forcePaint)) {
                        GameWorld.render(0);
                        drawOverlayMenu(56);
                        needsRedraw = false;
                    }
                    break;
                case 18:
                    handleState18(message);
                    break;
                case 19:
                    handleState19(message);
                    break;
                // Pause menu: resume, sound settings, help, quit to the menu, quit the
                // application, or state 22, drawn over the game world.
                case 20:
                    if (message == 0) {
                        setupMenu(4, pauseMenuItems, 5);
                        setSoftKeys(2, 0, false);
                        menuAnimStep = 1;
                        menuAnimTimer = 0;
                        selectedItem = 0;
                        firstVisibleItem = 0;
                        needsRedraw = true;
                        initMenuScroll(20, 6);
                        layoutMenu(10, 6);
                        // Coming from gameplay states 27 or 28, only sound 0 is stopped; from
                        // anywhere else, all sounds stop.
                        if (previousState != 27 && previousState != 28) {
                            stopAllSounds();
                        } else {
                            stopSound(0);
                        }
                        drawPauseScreen();
                    }
                    if (message == 3) {
                        savedSelections[4] = selectedItem;
                    }
                    if (message == 1) {
                        if (dialogClosed) {
                            dialogClosed = false;
                            menuAnimTimer = 0;
                            menuAnimStep = 1;
                            // Each accepted dialog exits with break, which skips the re-layout and
                            // the needsRedraw at the end of this update. Dialog 72 loads the menu
                            // list towards state 6, dialog 18 sets runStatus to -1, and dialog 73
                            // calls beginGame(false).
                            if (dialogId == 72 && dialogResult == 1) {
                                loadingSteps = menuLoadSteps;
                                GameState.nextState = 6;
                                menuLayout = null;
                                changeState(4);
                                break;
                            }
                            if (dialogId == 18 && dialogResult == 1) {
                                runStatus = -1;
                                menuLayout = null;
                                break;
                            }
                            if (dialogId == 73 && dialogResult == 1) {
                                menuLayout = null;
                                gameResult = 0;
                                beginGame(false);
                                break;
                            }
                            layoutMenu(10, 6);
                        } else {
                            animateMenu(6);
                            updateMenuInput();
                            int key = getPressedKey();
                            if (transitionType == 4) {
                                key = -1;
                                touchedArea = 0;
                            }
                            if (key != 18 && key != 5 && key != 11 || !menuReady) {
                                // Key 19 resumes to 28 when this menu was opened from state 28,
                                // and to 27 otherwise.
                                if (key == 19) {
                                    playSound(45);
                                    transitionType = 4;
                                    if (fromPauseMenu) {
                                        GameState.nextState = 28;
                                    } else {
                                        GameState.nextState = 27;
                                    }
                                }
                            } else {
                                playSound(24);
                                lastResourceId = 47;
                                // Ids: 70 resumes, 11 goes to sound settings 23, 56 to in-game
                                // help 17, 38 asks dialog 72 and skips the next selection restore,
                                // 60 asks dialog 18, and 71 goes to 22.
                                if ((menuItemIds[selectedItem] & 0xfffffff) == 70) {
                                    transitionType = 4;
                                    if (fromPauseMenu) {
                                        GameState.nextState = 28;
                                    } else {
                                        GameState.nextState = 27;
                                    }
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 11) {
                                    transitionType = 4;
                                    GameState.nextState = 23;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 56) {
                                    transitionType = 4;
                                    GameState.nextState = 17;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 38) {
                                    transitionType = 2;
                                    showDialog(72, 0, true);
                                    skipSelectionRestore = true;
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 60) {
                                    transitionType = 2;
                                    showDialog(18, 0, true);
                                } else if ((menuItemIds[selectedItem] & 0xfffffff) == 71) {
                                    transitionType = 4;
                                    GameState.nextState = 22;
                                }
                            }
                            // Touch areas: back asks the same dialog as id 38, and resume behaves
                            // like id 70.
                            if (menuReady) {
                                if (touchedArea == backArea) {
                                    transitionType = 2;
                                    showDialog(72, 0, true);
                                } else if (touchedArea == resumeArea) {
                                    transitionType = 4;
                                    if (fromPauseMenu) {
                                        GameState.nextState = 28;
                                    } else {
                                        GameState.nextState = 27;
                                    }
                                }
                            }
                            refreshMenu(true);
                        }
                        needsRedraw = true;
                    }
                    if (message == 2 && (needsRedraw || forcePaint)) {
                        GameWorld.render(0);
                        int layoutWidth = GameLayout.SCREEN_WIDTH;
                        int layoutHeight = GameLayout.SCREEN_HEIGHT;
                        setClip(screenGraphics, 0, 0, layoutWidth, layoutHeight);
                        drawOverlayMenu(67);
                        needsRedraw = false;
                    }
                    break;
                case 21:
                    handleState21(message);
                    break;
                case 22:
                    handleState22(message);
                    break;
                case 23:
                    updateGameSoundSettings(message);
                    break;
                case 24:
                    handleState24(message);
                    break;
                case 25:
                    handleState25(message);
                    break;
                case 26:
                    handleState26(message);
                    break;
                case 27:
                    updateGame(message);
                    break;
                // Pause overlay during play: it resumes stored music on entry, hands off to the
                // pause menu, and returns to gameplay 27 once pauseChoice equals resumeChoice.
                case 28:
                    if (message == 0) {
                        // For one specific gameStatus value, entry skips the overlay and goes
                        // straight to state 32 with pauseChoice set to resumeChoice.
                        if (GameWorld.current.gameStatus == 458752) {
                            pauseChoice = resumeChoice;
                            changeState(32);
                            break;
                        }
                        setSoftKeys(5, -2, false);
                        needsRedraw = true;
                        GameWorld.pauseTicks = 0;
                        fromPauseMenu = false;
                        // A track remembered when the pause menu was opened is restarted, with
                        // argument 0 when resumeSoundFlag is set and 1 otherwise, and then
                        // forgotten.
                        if (resumeSound >= 0) {
                            playTrack(resumeSound, resumeSoundFlag ? 0 : 1);
                            resumeSound = -1;
                            resumeSoundFlag = false;
                        }
                    }
                    if (message == 3) {
                        pauseDelay = 0;
                        needsRedraw = false;
                        releasePause();
                        // fromPauseMenu survives leaving only when the target is the pause menu,
                        // so that the menu knows to return here.
                        if (targetState != 20) {
                            fromPauseMenu = false;
                        }
                    }
                    // Message 4 opens the pause menu and marks it as coming from here; message 5
                    // only sets the delay.
                    if (message == 4) {
                        pauseDelay = 10;
                        fromPauseMenu = true;
                        changeState(20);
                    }
                    if (message == 5) {
                        pauseDelay = 10;
                    }
                    if (message == 1) {
                        // Key 18 or a touch on the back or resume area remembers the playing track
                        // (when music is on) before the pause menu opens. Errors from the sound
                        // query are ignored.
                        if (!isKeyPressed(18) && touchedArea != backArea && touchedArea != resumeArea) {
                            if (isKeyPressed(11) || isKeyPressed(5)) {
                                playSound(24);
                                selectPauseItem();
                            }
                        } else {
                            try {
                                if (musicEnabled && Actor.isSoundPlaying(0)) {
                                    resumeSound = Actor.getPlayingSound(0);
                                }
                            } catch (Exception e) {}
                            fromPauseMenu = true;
                            playSound(24);
                            changeState(20);
                        }
                        // Key 19 resumes play at once and releases the pause, ending the update.
                        if (isKeyPressed(19)) {
                            pauseChoice = resumeChoice;
                            changeState(27);
                            releasePause();
                            break;
                        }
                        // A pause selection that set pauseChoice to resumeChoice resumes play in
                        // this same update.
                        if (pauseChoice == resumeChoice) {
                            changeState(27);
                        }
                    }
                    if (message == 2) {
                        // Paint always renders the world and the pause screen, whatever
                        // needsRedraw was.
                        needsRedraw = true;
                        if (1 == 0 && !forcePaint) {
                            break;
                        }
                        GameWorld.render(0);
                        drawPauseScreen();
                    }
                    break;
                case 29:
                    handleState29(message);
                    break;
                // Credits: text 74 with the MIDlet-Version property filled in scrolls upward over
                // black, looping until back is pressed.
                case 31:
                    if (message == 0) {
                        stopAllSounds();
                        setSoftKeys(2, -1, false);
                        // progress holds the text's y position here, starting at screenHeight -
                        // 32, which is 208.
                        progress = GameState.screenHeight - 32;
                    }
                    if (message == 1) {
                        if (getReleasedKey() == 19 || touchedArea == backArea) {
                            playSound(45);
                            changeState(6);
                        }
                        // Scrolls 2 pixels per update, or 4 while key 11 or 5 is held. It restarts
                        // once y reaches -(lineHeight + spacing + 1) × lines: with 16 and 2 over
                        // 30 lines that is -570, reached after 389 updates at speed 2.
                        int speed = !isKeyHeld(11) && !isKeyHeld(5) ? 2 : 4;
                        int lineHeight = sprites[77].getLineHeight() + sprites[77].getLineSpacing() + 1;
                        if (progress > -lineHeight * textLines[0]) {
                            progress -= speed;
                        } else {
                            progress = GameState.screenHeight - 32;
                        }
                    }
                    if (message == 2) {
                        screenGraphics.setColor(0);
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        fillArea(screenGraphics, 0, 0, width, height);
                        // The text is formatted and wrapped again on every paint, to 380 pixels
                        // wide, with palette 1 that is restored afterwards.
                        currentText = formatText(currentText = getText(74), new String[]{appDescriptor.getProperty("MIDlet-Version")});
                        textLines = sprites[77].wrapText(currentText, GameState.screenWidth - 20, false);
                        int palette = sprites[77].getPalette();
                        sprites[77].setPalette(1);
                        sprites[77].drawWrappedText(screenGraphics, currentText, textLines, GameState.screenWidth >> 1, progress, 0, 999, 17, -1);
                        sprites[77].setPalette(palette);
                        // Gradients between opaque black (-16777216, 0xFF000000) and 0 shade the
                        // bottom half and the top third over the text.
                        fillGradient(0, GameState.screenHeight >> 1, GameState.screenWidth, GameState.screenHeight >> 1, -16777216, 0, 16);
                        fillGradient(0, 0, GameState.screenWidth, GameState.screenHeight / 3, 0, -16777216, 16);
                    }
                    // Leaving the credits restarts music only when musicEnabled, because enter
                    // stopped all sounds.
                    if (message == 3 && musicEnabled) {
                        playMusic(0, true);
                    }
                    break;
                case 32:
                    handleState32(message);
                    break;
                case 33:
                    handleState33(message);
                    break;
                case 34:
                    handleState34(message);
                    break;
                case 35:
                    handleState35(message);
                    break;
                case 36:
                    handleState36(message);
                    break;
                case 37:
                    handleState37(message);
                    break;
                default:
                    {
                        // An undefined state builds a message string and changes nothing.
                        new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
                                .append(message);
                        break;
                    }
            }
            // Runs after each state's own enter code. In every state but 12, 11 and 23,
            // selectedItem is 0 when the first update begins; the main menu restores its saved row
            // in that update. Every state except 6 re-enables the quit prompt.
            if (message == 0) {
                if (currentState != 12 && currentState != 11 && currentState != 23) {
                    selectedItem = 0;
                }
                if (currentState != 6) {
                    quitPromptAllowed = true;
                }
            }
        } catch (Exception e) {
            // The exception is turned into a message that is not shown or rethrown, so the state
            // machine carries on at the next message.
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(currentState).append("]");
        }
    }
}
