/*
 * Runs the application as a message-driven state machine: handleMessage switches on currentState
 * and applies one message to that state's branch, so boot, staged loading, the loading-bar screen,
 * the fading title, the menus, the sound and tab screens, the pause screens and the scrolling
 * version text all share one set of static fields. A state changes either at once through
 * goToState, or by setting nextState and requestCount and then starting a timed transition (phase
 * 2, delay 700), whose target is later handed to drawText. Menus decide what to do from the text
 * id in the low 28 bits of the selected cellFlags entry, and save their cursor in their own slot
 * of cursorIndex when they are left. Init messages must come before update and paint, because the
 * init branches allocate the arrays and sprites that the later branches dereference.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class GameState extends BaseScreen implements GameEventSink, KeyListener, DesignSize, Input, Paintable, Tickable, Runnable, GameData {
    private static boolean[] flagTable;
    /**
     * Target state of a pending transition. State 4 moves to it once its list finishes and then
     * sets it back to -1. The value 34 makes state 4 skip its scrolling text box and its wait for
     * a confirm key.
     */
    public static int nextState;
    /**
     * Reused by more than one state: in state 4 it is the list step shown by the progress bar, and
     * in state 31 it is the y position of the scrolling text.
     */
    public static int progressPos;
    /**
     * Index into cellFlags of the highlighted menu entry. After every init it is reset to 0,
     * except in states 12, 11 and 23.
     */
    public static int selectedIndex;
    /**
     * Set together with selectedIndex when a menu opens or restores its cursor: 0 in state 20, and
     * selectedIndex minus 3 when the main menu restores a saved index above 3.
     */
    public static int clipHeight;
    public static int mode;
    public static int previousState;
    /**
     * Chooses which branch of handleMessage handles each message.
     */
    public static int currentState;
    public static int frameCounter;
    public static boolean hasBlood;
    public static boolean paused;
    static int cellFlag;
    public static boolean confirmFlag;
    public static boolean musicOn;
    /**
     * Alpha used by the fading stages of state 5. Each update adds 34, so a stage ends after 8
     * updates (34 × 7 = 238 is below 255, 34 × 8 = 272 is not).
     */
    static int fadeAlpha;
    /**
     * Step list walked by state 4. Its length sets the scale of the progress bar. When it is
     * levelTableA or levelTableB, state 4 also shows the scrolling text box and waits for a
     * confirm key.
     */
    public static int[] activeList;
    /**
     * Animated object drawn under the text box in state 4. It is built from spriteSheets[11] and
     * nulled when state 4 is left.
     */
    public static Audio currentMenu;
    public static int levelIndex2;
    private static int nextState2;
    /**
     * Compared against fixed thresholds (1000, 3000, 4000, 6000, 6100 and 11000) in state 2 to
     * decide which loading stage runs and which message is shown.
     */
    private static int loadProgress;
    private static int listLength;
    private static int idleFrames;
    public static boolean dirty;
    static int frameDelta;
    private static short[] resourceFlags;
    private static byte[] entryFlags;
    private static byte[] flagBits;
    private static boolean flagA2;
    public static byte[] saveBuffer;
    /**
     * Number of sub-steps the progress bar splits one list step into. It is only used while
     * listScrollable is set and the value is above zero.
     */
    private static int subStepCount;
    /**
     * Kind of pending menu request. 4 means a transition to nextState is running, and while it
     * runs the menus replace the pressed key with -1. 2 means a dialog is open and phase becomes
     * 3. 1 is used when a game is started or continued.
     */
    private static int requestCount;
    /**
     * Chooses which settings list state 12 shows: 1 selects the sound and music choices, 2 selects
     * the flagC choice, and 4 only changes the title.
     */
    private static int menuVariant;
    /**
     * Together with mode, tells the menus which dialog was answered when flagA2 is set. For
     * example, 63 with mode 1 in state 10 clears the buffers, and 72 with mode 1 in state 20 goes
     * back to the main menu.
     */
    private static int keyCode;
    private static boolean listActive;
    /**
     * Phase of the current menu: 2 while a transition runs, and 3 when a dialog has been opened.
     * drawText is only called when advanceSlide succeeds during phase 3.
     */
    private static int phase;
    private static int delay;
    private static boolean listDone;
    private static boolean listScrollable;
    /**
     * Result of wrapText for labelText. Element 0 is used as the line count when text heights are
     * worked out.
     */
    private static short[] textWidths;
    private static ImageResource[] imageSet;
    private static boolean commandRequested;
    private static Audio[] menuItems;
    private static boolean inputAccepted;
    private static boolean soundOn;
    private static int currentTab;
    /**
     * Compared with exitRequested on every update of state 28, which returns to state 27 once the
     * two are equal.
     */
    private static int exitRequested2;
    private static int exitRequested;
    private static boolean flagC;
    private static StringBuffer logBuffer;
    /**
     * Vertical offset of the text in the level text box of state 4, measured from y = 103 inside a
     * 155-pixel-high clip.
     */
    private static int logOffset;
    private static ScreenLayout screenLayout;
    private static int frameCounter2;
    private static boolean needsRedraw;
    private static MidletInfo midletInfo;
    /**
     * Sub-stage counter reused by more than one state: in state 2 it picks what the loading screen
     * draws (0, 1 or 2), and in state 5 it steps through stages 0 to 4.
     */
    private static int listStartIndex;
    /**
     * Language chosen from the device locale during loading. It is applied and saved if the
     * language setup has already been done.
     */
    private static int savedLanguage;
    private static int languageId;
    private static boolean hidden;
    private static boolean audioDefaulted;
    public static Sprite[] sprites;
    private static String labelText;
    private static int cursorX;
    private static int cursorY;
    private static boolean hasBonus;
    static GameState instance;
    public static Graphics graphics = null;
    /**
     * Logical screen size (480 × 320) used for clears, centring and text wrapping, and passed to
     * Painter.attach.
     */
    static int screenWidth = 480;
    static int screenHeight = 320;
    /**
     * -1 while no loading list is shown, and 1 while state 4 is active.
     */
    private static int listMode = -1;
    private static int animTimer;
    private static int[] levelTableA;
    public static final int[] menuLoadSequence;
    private static int[] levelTableB;
    private static int[] menuSlotsA;
    private static int[] keyCodes;
    private static int[] menuSlotsC;
    private static int[] menuSlotsD;
    private static int[] menuSlotsB;
    private static int[] menuSlotsE;
    /**
     * Saved cursor position for each menu, indexed by a per-menu slot: 0 for the main menu, 3 for
     * state 10, 4 for state 20 and 16 for state 13. Slots 2 and 15 are set to 0 when new flows
     * start.
     */
    private static int[] cursorIndex;
    /**
     * Entries of the current menu. The low 28 bits of each entry hold its text id, which the menus
     * use as the action key.
     */
    private static int[] cellFlags;
    public static int activeChannel;
    public static boolean dataChanged;
    public static boolean loadFromSave;
    public static int selectedOption;
    public static int activeOption;
    public static boolean resumeGame;
    static short[][][] frameData;
    private static short[][][] frameOffsets;
    static Sprite[] spriteSheets;
    private static short[][] imagesPixelData;
    static int[][] gridData;
    private static short[][] deltas;
    private static Audio[] effectPlayers;
    private static boolean imagesReady;
    /**
     * Audio id that was playing on channel 0 when state 28 opened the pause menu, or -1 after it
     * has been handed to applyChoice.
     */
    private static int cursor;
    private static boolean choiceFlag;
    private static boolean promptPending;
    private static boolean reloadPending;
    private static boolean canContinue;
    private static boolean restoreCursor;
    static int deltaTime;
    static int offsetY;
    private static int tabCount;
    private static boolean helpShown;
    private static int pauseTimer;
    private static boolean pausedFlag;
    private static boolean introShown;
    private static boolean returnToMenu;
    /**
     * Value of frameCounter2 that the menus treat like a back key press. They set frameCounter2
     * back to 0 after acting on it.
     */
    private static int exitIndex = -7;
    private static int keyBack;
    private static Actor activeActor;

    // Message ids: 0 init, 1 update, 2 paint, 3 leave, 4 and 5 notifications.
    private void handleMessage(int messageId) {
        // All of the state handling runs inside this try block, so an exception ends the handling
        // of this one message and is not passed on to the caller.
        try {
            switch (currentState) {
                case 1:
                    // Boot state: allocates the shared sprite arrays (89 sprites and flags, 47
                    // flag bytes, 2 images) that later states index into, and resets the sound
                    // flags.
                    if (messageId == 0) {
                        imageSet = new ImageResource[2];
                        sprites = new Sprite[89];
                        entryFlags = new byte[89];
                        resourceFlags = new short[89];
                        flagBits = new byte[47];
                        musicOn = false;
                        flagC = false;
                        hidden = false;
                    }
                    // The boot state does nothing on update except move straight on to staged
                    // loading.
                    if (messageId == 1) {
                        goToState(2);
                    }
                    if (messageId == 4) {
                        hidden = false;
                    }
                    if (messageId == 5) {
                        hidden = true;
                    }
                    break;
                case 2:
                    if (messageId == 0) {
                        // Loads the sprite used by the loading screen itself, then creates empty
                        // tables of 40 frame entries and 12 sprite sheets. The null checks in the
                        // update branch rely on these tables starting empty.
                        loadBlock("/5");
                        if (sprites[79] == null) {
                            sprites[79] = loadSprite(0, 1, true, true);
                        }
                        resetLevel();
                        frameData = new short[40][][];
                        frameOffsets = new short[40][][];
                        for (int i = 0; i < 40; i++) {
                            frameData[i] = null;
                            frameOffsets[i] = null;
                        }
                        spriteSheets = new Sprite[12];
                        for (int i = 0; i < 12; i++) {
                            spriteSheets[i] = null;
                        }
                        imagesPixelData = null;
                        deltas = null;
                        effectPlayers = null;
                        imagesReady = false;
                        dirty = true;
                    }
                    if (messageId == 1) {
                        // Each loading stage is guarded both by a threshold and by a table slot
                        // that is still null, so it keeps running only while that slot stays
                        // empty. This stage reads the HAS-BLOOD property (hasBlood becomes true
                        // only when it equals "0", and stays false when it is missing), loads the
                        // config, data and score, and loads the listed sprite data entries.
                        if (loadProgress > 4000 && frameData[0] == null) {
                            String flag = midletInfo.getProperty("HAS-BLOOD");
                            if (flag != null) {
                                hasBlood = flag.compareTo("0") == 0;
                            } else {
                                hasBlood = false;
                            }
                            loadConfig();
                            loadDataBuffer();
                            loadScore();
                            loadResources("/1", 1, 0);
                            Actor.initStatics();
                            Actor.initPlayers();
                            loadBlock("/10");
                            loadSpriteData(0, false);
                            loadSpriteData(1, false);
                            loadSpriteData(2, false);
                            loadSpriteData(4, false);
                            loadSpriteData(3, false);
                            loadSpriteData(5, false);
                            loadSpriteData(6, false);
                            loadSpriteData(7, false);
                            loadSpriteData(8, false);
                            loadSpriteData(9, false);
                            loadSpriteData(10, false);
                            loadSpriteData(11, false);
                            loadSpriteData(12, false);
                            loadSpriteData(23, false);
                            loadSpriteData(24, false);
                            loadSpriteData(13, false);
                            loadSpriteData(14, false);
                            loadSpriteData(15, false);
                            loadSpriteData(16, false);
                            loadSpriteData(17, false);
                            loadSpriteData(18, false);
                            loadSpriteData(19, false);
                            loadSpriteData(20, false);
                            loadSpriteData(21, false);
                            loadSpriteData(22, false);
                            loadSpriteData(25, false);
                            resetLevel();
                        }
                        // Later stage: builds the image slots, sets up 47 audio entries at volume
                        // 100 and prepares each one, creates imageSet[0] from the bytes of block
                        // "/6", and then attaches the painter using the logical screen size.
                        if (loadProgress > 6100 && spriteSheets[11] == null) {
                            loadBlock("/9");
                            initImageSlots();
                            resetLevel();
                            loadResourceBlocks("/0");
                            Audio.init(47);
                            Audio.setVolume(100);
                            for (int i = 0; i < 47; i++) {
                                prepareSprite(i, 0);
                                isAssetReady(i);
                            }
                            loadBlock("/6");
                            byte[] bytes = readByteArray(0);
                            imageSet[0] = ImageResource.createImage(bytes, 0, bytes.length);
                            resetLevel();
                            Painter.attach(GameActivity.activity, instance, GameState.screenWidth, GameState.screenHeight);
                        }
                        // First stage to pass its threshold: loads spriteSheets[1] and the font
                        // sprite 80 with its character widths, and then the menu and guild strings
                        // for the current languageId.
                        if (loadProgress > 1000 && spriteSheets[1] == null) {
                            loadBlock("/9");
                            if (sprites[1] == null) {
                                spriteSheets[1] = loadSprite(1, 1, true, false);
                            }
                            resetLevel();
                            animTimer = 46;
                            loadBlock("/2");
                            if (sprites[80] == null) {
                                sprites[80] = createSprite(0, 127, 0, 0, true, false, false, false, true);
                            }
                            short[] widths = (short[]) readSpriteArray(1);
                            sprites[80].setCharWidths(widths);
                            resetLevel();
                            loadConfig();
                            String pak = getLanguagePack(languageId);
                            loadMenuStrings(pak, 0);
                            loadGuildStrings(pak, 10);
                            // Maps the first two letters of the device locale, upper-cased, to a
                            // languageId: EN is 0, FR 1, DE 2, ES 3, IT 4, and both BR and PT are
                            // 5. Any other locale leaves languageId unchanged and clears
                            // introShown.
                            if (audioDefaulted) {
                                String language = getLocale().substring(0, 2).toUpperCase();
                                if (language.compareTo("EN") == 0) {
                                    languageId = 0;
                                } else if (language.compareTo("FR") == 0) {
                                    languageId = 1;
                                } else if (language.compareTo("DE") == 0) {
                                    languageId = 2;
                                } else if (language.compareTo("ES") == 0) {
                                    languageId = 3;
                                } else if (language.compareTo("IT") == 0) {
                                    languageId = 4;
                                } else if (language.compareTo("BR") == 0) {
                                    languageId = 5;
                                } else if (language.compareTo("PT") == 0) {
                                    languageId = 5;
                                } else {
                                    introShown = false;
                                }
                                savedLanguage = languageId;
                            }
                        }
                        // At the end of loading: if the language setup is still pending and no
                        // locale matched, it goes to state 11. If it is pending but a locale
                        // matched, it reloads the strings in savedLanguage, turns sound and music
                        // on, saves, and goes to state 3. Otherwise it goes straight to state 3.
                        if (loadProgress > 11000) {
                            if (audioDefaulted && !introShown) {
                                goToState(11);
                            } else if (audioDefaulted && introShown) {
                                String pak = getLanguagePack(savedLanguage);
                                loadMenuStrings(pak, 0);
                                loadGuildStrings(pak, 10);
                                soundOn = true;
                                musicOn = true;
                                languageId = savedLanguage;
                                saveCommonData();
                                goToState(3);
                            } else {
                                goToState(3);
                            }
                        } else if (loadProgress > 6000) {
                            listStartIndex = 2;
                            labelText = getText(166);
                            textWidths = sprites[80].wrapText(labelText, GameState.screenWidth - 20, false);
                        } else if (loadProgress > 3000) {
                            listStartIndex = 1;
                            labelText = getText(165);
                            textWidths = sprites[80].wrapText(labelText, GameState.screenWidth - 20, false);
                        }
                    }
                    // Repaints only when something changed: it clears to black, then draws the
                    // logo frame for stage 0, logo frame 1 with text two-thirds of the way down
                    // for stage 1, or the text alone centred for stage 2.
                    if (messageId == 2 && (dirty || needsRedraw)) {
                        graphics.setColor(0xFF000000);
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        fillRect(graphics, 0, 0, width, height);
                        if (listStartIndex == 0) {
                            sprites[79].drawFrame(graphics, 0, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 0, 0, 0);
                        } else if (listStartIndex == 1) {
                            sprites[79].drawFrame(graphics, 1, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 0, 0, 0);
                            sprites[80].drawWrappedText(graphics, labelText, textWidths, DesignSize.CENTER_X, (DesignSize.HEIGHT << 1) / 3, 0, 999, 17, -1);
                        } else if (listStartIndex == 2) {
                            sprites[80].drawWrappedText(graphics, labelText, textWidths, DesignSize.CENTER_X, DesignSize.CENTER_Y, 0, 999, 3, -1);
                        }
                    }
                    if (messageId == 3) {
                        // Releases the loading-screen sprite when state 2 is left, because no
                        // later state uses slot 79.
                        sprites[79] = null;
                    }
                    break;
                case 3:
                    updateMainMenu(messageId);
                    break;
                case 4:
                    if (messageId == 0) {
                        // Loading-bar state: starts the list at step 0. For a level list
                        // (levelTableA or levelTableB) whose target is not 34 it also wraps the
                        // level's text (id levelIndex2 + 84) to 430 pixels and builds the animated
                        // object at x = half the width, y = 70.
                        setCursor(-1, -1, false);
                        listDone = false;
                        listActive = true;
                        progressPos = 0;
                        listLength = activeList.length;
                        listScrollable = false;
                        resetLayers();
                        listMode = 1;
                        if (nextState != 34 && (activeList == levelTableA || activeList == levelTableB)) {
                            labelText = getText(levelIndex2 + 84);
                            textWidths = sprites[80].wrapText(labelText, 430, false);
                            logBuffer = new StringBuffer();
                            logOffset = 0;
                            Audio result = new Audio(spriteSheets[11], 0, 0);
                            currentMenu = result;
                            result.posX = DesignSize.WIDTH >> 1;
                            result.posY = 70;
                            currentMenu.setAnim(0, -1);
                            Sprite font = sprites[80];
                            short lines = textWidths[0];
                            // Text height is the line height times the number of lines, plus the
                            // spacing between lines. For example, 8 lines of height 18 with
                            // spacing 2 give 144 + 14 = 158, which is more than the 155-pixel box,
                            // so the text starts scrolling from the bottom edge.
                            int lineBlock = font.getLineHeight() * lines;
                            if (font.getLineSpacing() * (lines - 1) + lineBlock > 155) {
                                logOffset = 155;
                            }
                        }
                    }
                    if (messageId == 3) {
                        // Clears the list and text state so that the next entry into state 4
                        // starts fresh.
                        listMode = -1;
                        activeList = null;
                        logOffset = 0;
                        logBuffer = null;
                        currentMenu = null;
                    }
                    if (messageId == 1) {
                        if (nextState != 34 && (activeList == levelTableA || activeList == levelTableB)) {
                            Sprite font = sprites[80];
                            short lines = textWidths[0];
                            int lineBlock = font.getLineHeight() * lines;
                            int textHeight = font.getLineSpacing() * (lines - 1) + lineBlock;
                            // long text scrolls upwards and starts over from below
                            if (textHeight > 155) {
                                // The text moves up 2 pixels per update. For example, a 200-pixel
                                // text starting at 155 reaches -200 after about 178 updates and
                                // then restarts at 155.
                                if (logOffset <= -textHeight) {
                                    logOffset = 155;
                                } else {
                                    logOffset -= 2;
                                }
                            }
                            currentMenu.update(frameDelta);
                        }
                        // updateLoading advances the list until it sets listDone. The transition
                        // check below only runs once that has happened.
                        if (!listDone) {
                            updateLoading();
                        }
                        if (listDone) {
                            int key = findPressedKey();
                            // A level list with a target other than 34 waits for confirm key 5 or
                            // 11. Any other list continues at once. Clearing listActive and
                            // nextState makes sure the transition happens only once.
                            if ((activeList != levelTableA && activeList != levelTableB || key == 5 || key == 11 || nextState == 34) && listActive && listDone) {
                                goToState(nextState);
                                listActive = false;
                                nextState = -1;
                            }
                            // Once loading is done, the object switches from its first animation
                            // to its second one, one time only.
                            if (currentMenu != null && (activeList == levelTableA || activeList == levelTableB) && currentMenu.animIndex == 0) {
                                currentMenu.setAnim(1, -1);
                            }
                        }
                    }
                    if (messageId == 2) {
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        setClip(graphics, 0, 0, width, height);
                        spriteSheets[1].drawFrame(graphics, 119, 0, 0, 0, 0, 0);
                        if (logBuffer != null && nextState != 34 && (activeList == levelTableA || activeList == levelTableB) && labelText != null && textWidths != null) {
                            // The level text is drawn inside the 430 × 155 box that starts at (25,
                            // 103), centred on x = 240, shifted by logOffset. The font palette is
                            // saved first and restored afterwards.
                            setClip(graphics, 25, 103, 430, 155);
                            int oldPalette = sprites[80].getPalette();
                            sprites[80].setPalette(2);
                            sprites[80].drawWrappedText(graphics, labelText, textWidths, 240, logOffset + 103, 0, 999, 17, -1);
                            String prompt;
                            if (listDone) {
                                prompt = getText(83);
                            } else {
                                prompt = getText(115);
                            }
                            int length = prompt.length();
                            // The highlighted character moves one place per frame. For example,
                            // with a 10-character prompt and frameCounter 23 the highlight is
                            // character 3: characters 0 to 2 come first, then the \0 marker,
                            // character 3, the \2 marker and the rest of the prompt.
                            int highlight = frameCounter % length;
                            int fullWidth = DesignSize.WIDTH;
                            int fullHeight = DesignSize.HEIGHT;
                            setClip(graphics, 0, 0, fullWidth, fullHeight);
                            // one character at a time is drawn with another palette
                            logBuffer.delete(0, logBuffer.length());
                            logBuffer.append(prompt.substring(0, highlight)).append("\\0").append(prompt.substring(highlight, highlight + 1)).append("\\2")
                                    .append(prompt.substring(highlight + 1));
                            sprites[80].drawString(graphics, logBuffer.toString(), DesignSize.WIDTH >> 1, DesignSize.PROMPT_Y, 33);
                            sprites[80].setPalette(oldPalette);
                            currentMenu.draw();
                        }
                        if (!listDone) {
                            int barX = DesignSize.PROGRESS_X;
                            int barY = KeyListener.PROGRESS_Y;
                            if (spriteSheets[1] != null) {
                                spriteSheets[1].drawFrame(graphics, 67, barX, barY, 0, 0, 0);
                            }
                            int barWidth;
                            // With sub-steps, the bar grows smoothly toward the next step. For
                            // example, with listLength 5, progressPos 1, subStepCount 4 and
                            // idleFrames 1: the step runs from 172 to 258, each sub-step is (258 -
                            // 172) / 4 = 21, so the width is 172 + 2 × 21 = 214.
                            if (listScrollable && subStepCount > 0) {
                                int nextStep = progressPos + 2 < listLength ? progressPos + 2 : listLength;
                                int stepStart = (progressPos + 1) * 430 / listLength;
                                barWidth = nextStep * 430 / listLength;
                                int stepSize = (barWidth - stepStart) / subStepCount;
                                int stepBase = (progressPos + 1) * 430 / listLength;
                                int partial = stepSize * (idleFrames + 1) + stepBase;
                                if (partial <= barWidth) {
                                    barWidth = partial;
                                }
                            } else {
                                // Without sub-steps the width jumps by whole steps. For example,
                                // step 1 of a 5-step list gives 2 × 430 / 5 = 172 pixels.
                                barWidth = (progressPos + 1) * 430 / listLength;
                            }
                            // The width is capped at the 430-pixel track. Frame 68 is then drawn
                            // 10 pixels before the end of the filled part.
                            if (barWidth > 430) {
                                barWidth = 430;
                            }
                            graphics.setColor(16777215);
                            fillRect(graphics, barX + 1, barY + 1, barWidth - 2, 5);
                            if (spriteSheets[1] != null) {
                                spriteSheets[1].drawFrame(graphics, 68, barX + (barWidth - 10), barY, 0, 0, 0);
                            }
                        }
                    }
                    break;
                case 5:
                    if (messageId == 0) {
                        setCursor(-1, -1, false);
                        // Title screen that fades: it starts at stage 0 with the cursor at column
                        // 1, row 0.
                        cursorX = 1;
                        cursorY = 0;
                        listStartIndex = 0;
                        selectTab(0, true);
                    }
                    if (messageId == 1) {
                        int key = findPressedKey();
                        // Keys 18, 5 and 11 ask to go to the main menu (state 6) from any stage of
                        // this screen.
                        if (key == 18 || key == 5 || key == 11) {
                            goToState(6);
                        }
                        // The stages run in the order 0, 1, 2, 4, 3. Stage 0 waits for confirm key
                        // 5 or 11, and every later stage ends after 8 updates of fadeAlpha. Stage
                        // 3 then holds the alpha at 255 and enters state 6.
                        if (listStartIndex == 0) {
                            int pressed = findPressedKey();
                            if (pressed == 5 || pressed == 11) {
                                listStartIndex = 1;
                                fadeAlpha = 0;
                            }
                        } else if (listStartIndex == 1) {
                            if ((fadeAlpha += 34) >= 255) {
                                fadeAlpha = 0;
                                listStartIndex = 2;
                            }
                        } else if (listStartIndex == 2) {
                            if ((fadeAlpha += 34) >= 255) {
                                listStartIndex = 4;
                                fadeAlpha = 0;
                            }
                        } else if (listStartIndex == 3) {
                            if ((fadeAlpha += 34) >= 255) {
                                fadeAlpha = 255;
                                goToState(6);
                            }
                        } else if (listStartIndex == 4 && (fadeAlpha += 34) >= 255) {
                            listStartIndex = 3;
                            fadeAlpha = 0;
                        }
                    }
                    if (messageId == 2) {
                        if (listStartIndex == 0) {
                            spriteSheets[10].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                            // The prompt is drawn only while bit 0x200 of the millisecond clock is
                            // set, so it blinks on and off every 512 ms.
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                showEffect(83, 0, 1, 0, 0);
                            }
                        } else if (listStartIndex == 1) {
                            spriteSheets[10].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                            // The overlay is white with fadeAlpha as its alpha byte. For example,
                            // fadeAlpha 136 gives 0x88FFFFFF.
                            int color = fadeAlpha << 24 | 0xffffff;
                            fillOverlay(0, 0, DesignSize.WIDTH, DesignSize.HEIGHT, color, color, 16);
                        } else if (listStartIndex == 2) {
                            graphics.setColor(16777215);
                            int width = DesignSize.WIDTH;
                            int height = DesignSize.HEIGHT;
                            fillRect(graphics, 0, 0, width, height);
                            spriteSheets[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                        } else if (listStartIndex == 3) {
                            spriteSheets[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            spriteSheets[1].drawFrame(graphics, 119, 0, 0, 0, 0, 0);
                        } else if (listStartIndex == 4) {
                            spriteSheets[1].drawFrame(graphics, 120, 0, 0, 0, 0, 0);
                            spriteSheets[1].drawFrame(graphics, 119, 0, 0, 0, 0, 0);
                        }
                        // While Actor.displayStage is 2 or less, the whole screen is covered in
                        // black after the stage has been drawn.
                        if (Actor.displayStage <= 2) {
                            graphics.setColor(0);
                            graphics.fillRectangle(0, 0, DesignSize.WIDTH, DesignSize.HEIGHT);
                        }
                    }
                    if (messageId == 3) {
                        spriteSheets[10] = null;
                    }
                    break;
                case 6:
                    if (messageId == 0) {
                        // Main menu init: fills the menu from keyCodes and resets the game-start
                        // fields. The two link entries (53 and 160) are replaced or removed
                        // depending on the painter's link settings, entry 93 is replaced by 69
                        // when dataChanged is set, and entry 135 is removed when no record exists.
                        setItems(0, keyCodes, 5);
                        setCursor(2, 0, false);
                        cursorX = 1;
                        cursorY = 0;
                        dirty = true;
                        levelIndex2 = 0;
                        saveBuffer = null;
                        canContinue = false;
                        loadFromSave = false;
                        resumeGame = false;
                        if (reloadPending) {
                            selectTab(0, true);
                        }
                        reloadPending = false;
                        if (Painter.isPrimaryLinkEnabled()) {
                            replaceSlotValue(53, 1610612789);
                        } else {
                            removeEntry(53, true);
                        }
                        if (!Painter.isSecondaryLinkEnabled()) {
                            removeEntry(160, true);
                        } else {
                            replaceSlotValue(160, 536871072);
                        }
                        if (dataChanged) {
                            replaceSlotValue(93, 69);
                        }
                        spriteSheets[10] = null;
                        restoreCursor = true;
                        loadBlock("/8");
                        if (sprites[54] == null) {
                            sprites[54] = createSprite(54, 1, 0, 0, true, false, false, false, true);
                        }
                        if (sprites[24] == null) {
                            sprites[24] = createSprite(24, 1, 0, 0, true, false, false, false, true);
                        }
                        resetLevel();
                        if (!hasAnyRecord()) {
                            removeEntry(135, true);
                        }
                        prepareMenu(6, 4);
                        refreshMenuAlt(6, 4);
                    }
                    if (messageId == 3) {
                        // On leave, saves the main-menu cursor and loads into slot 21 the sprite
                        // for the current language. languageId 0 to 5 map to sprite ids 21, 19,
                        // 13, 10, 11 and 12, and any other value leaves slot 21 as it was.
                        cursorIndex[0] = selectedIndex;
                        loadBlock("/8");
                        switch (languageId) {
                            case 0:
                                sprites[21] = createSprite(21, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 1:
                                sprites[21] = createSprite(19, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 2:
                                sprites[21] = createSprite(13, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 3:
                                sprites[21] = createSprite(10, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 4:
                                sprites[21] = createSprite(11, 1, 0, 0, true, false, false, false, true);
                                break;
                            case 5:
                                sprites[21] = createSprite(12, 1, 0, 0, true, false, false, false, true);
                                break;
                            default:
                                break;
                        }
                        resetLevel();
                    }
                    if (messageId == 1) {
                        if (!helpShown) {
                            if (restoreCursor) {
                                // Restores the saved cursor only while the current selection is 0
                                // and the saved value is not 0. A saved index above 3 also scrolls
                                // the list, so a saved 6 gives a clipHeight of 3.
                                if ((selectedIndex == 0 || cursorIndex[0] == 0) && cursorIndex[0] != 0 && (selectedIndex = cursorIndex[0]) > 3) {
                                    clipHeight = selectedIndex - 4 + 1;
                                }
                                restoreCursor = false;
                            }
                        } else {
                            helpShown = false;
                        }
                        // flagA2 reports that a dialog was answered. The menu is rebuilt unless
                        // the answer was keyCode 18 with mode 1.
                        if (flagA2) {
                            flagA2 = false;
                            cursorY = 0;
                            cursorX = 1;
                            if (keyCode != 18 || mode != 1) {
                                refreshMenuAlt(6, 4);
                            }
                        } else {
                            handleMenuInput(4);
                            if (checkKeySequences() && requestCount == 2) {
                                phase = 3;
                            }
                            saveCursor();
                            int key = findPressedKey();
                            // While a transition is pending (requestCount 4), the pressed key is
                            // replaced by -1, so the menu ignores further input.
                            if (requestCount == 4) {
                                key = -1;
                            }
                            if ((key == 5 || key == 11) && inputAccepted) {
                                promptPending = false;
                                handleKey(24);
                                animTimer = 47;
                                // the low 28 bits of a menu entry hold its text id
                                if ((cellFlags[selectedIndex] & 0xfffffff) == 52) {
                                    requestCount = 4;
                                    nextState = 8;
                                    cursorIndex[15] = 0;
                                    canContinue = true;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 93) {
                                    // New game: the target is state 27, reached through the
                                    // loading list levelTableA from level 0, with a fresh 64-byte
                                    // Actor.saveState and channel 0.
                                    canContinue = true;
                                    loadFromSave = true;
                                    requestCount = 1;
                                    nextState = 27;
                                    activeList = levelTableA;
                                    levelIndex2 = 0;
                                    Actor.saveState = new byte[64];
                                    activeChannel = 0;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 69) {
                                    requestCount = 1;
                                    nextState = 27;
                                    activeList = levelTableA;
                                    byte[] bytes = readResource("AC3_COMMON");
                                    byte level;
                                    // The save record is used only if it has at least 18 bytes and
                                    // its first byte is 1. Byte 13 gives the channel and byte 6
                                    // gives the level. Otherwise an error is shown and both
                                    // default to 0.
                                    if (bytes != null && bytes.length >= 18 && bytes[0] == 1) {
                                        activeChannel = bytes[13];
                                        level = bytes[6];
                                    } else {
                                        audioDefaulted = true;
                                        showError();
                                        activeChannel = 0;
                                        level = 0;
                                    }
                                    levelIndex2 = level;
                                    resumeGame = true;
                                    cursorIndex[2] = 0;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 39) {
                                    requestCount = 4;
                                    nextState = 8;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) != 53 && (cellFlags[selectedIndex] & 0xfffffff) != 54
                                        && (cellFlags[selectedIndex] & 0xfffffff) != 159) {
                                    if ((cellFlags[selectedIndex] & 0xfffffff) == 160) {
                                        returnToMenu = true;
                                        requestCount = 4;
                                        nextState = 36;
                                        commandRequested = true;
                                        saveCommonData();
                                    } else if ((cellFlags[selectedIndex] & 0xfffffff) == 55) {
                                        requestCount = 4;
                                        nextState = 10;
                                        cursorIndex[3] = 0;
                                    } else if ((cellFlags[selectedIndex] & 0xfffffff) == 135) {
                                        requestCount = 4;
                                        nextState = 24;
                                    } else if ((cellFlags[selectedIndex] & 0xfffffff) == 100) {
                                        requestCount = 4;
                                        nextState = 16;
                                    } else if ((cellFlags[selectedIndex] & 0xfffffff) == 56) {
                                        requestCount = 4;
                                        nextState = 13;
                                    } else if ((cellFlags[selectedIndex] & 0xfffffff) == 58) {
                                        requestCount = 4;
                                        nextState = 31;
                                    }
                                } else {
                                    returnToMenu = false;
                                    requestCount = 4;
                                    nextState = 36;
                                    commandRequested = true;
                                    saveCommonData();
                                }
                                // Only a dialog request (2) switches to phase 3. Every other
                                // choice starts a transition lasting 700 before nextState is used.
                                if (requestCount == 2) {
                                    phase = 3;
                                } else {
                                    startTransition();
                                    phase = 2;
                                    delay = 700;
                                }
                            }
                            // The back key (19), or a frame counter equal to exitIndex, opens
                            // dialog 18 and switches to phase 3.
                            if ((frameCounter2 == exitIndex || key == 19 && inputAccepted) && promptPending) {
                                promptPending = true;
                                showDialog(18, 0, true);
                                frameCounter2 = 0;
                                phase = 3;
                            }
                        }
                        // The pending request and target are passed to drawText once the slide has
                        // advanced while in phase 3. The menu is marked dirty on every update, so
                        // it repaints every frame.
                        if (advanceSlide(frameDelta)) {
                            dirty = true;
                            if (phase == 3) {
                                drawText(requestCount, nextState, activeList);
                            }
                        }
                        dirty = true;
                    }
                    if (messageId == 2) {
                        // hasBonus forces one repaint and is then cleared. Without a change or a
                        // pending redraw, the paint stops here.
                        if (hasBonus) {
                            dirty = true;
                            hasBonus = false;
                        }
                        if (!dirty && !needsRedraw) {
                            break;
                        }
                        setLayer(1);
                        drawTextSimple(getText(38), 1, 1, 0, 0);
                        updateSprites();
                        if (!paused) {
                            flushLayers();
                        }
                        dirty = false;
                    }
                    break;
                case 7:
                    updateList(messageId);
                    break;
                case 8:
                    updateMenu2(messageId);
                    break;
                case 10:
                    if (messageId == 0) {
                        // Options menu: shows at most 5 rows. For example, a list of 4 entries
                        // gives 4 rows and a list of 6 entries gives 5.
                        setItems(3, menuSlotsB, 6);
                        setCursor(2, 0, false);
                        cursorX = 1;
                        cursorY = 0;
                        dirty = true;
                        levelIndex2 = 0;
                        resetCounters();
                        refreshMenuAlt(25, menuSlotsB.length > 4 ? 5 : menuSlotsB.length);
                    }
                    if (messageId == 3) {
                        cursorIndex[3] = selectedIndex;
                    }
                    if (messageId == 1) {
                        if (flagA2) {
                            flagA2 = false;
                            cursorY = 0;
                            cursorX = 1;
                            // Answer to dialog 63: keyCode 63 with mode 1 clears the buffers and
                            // saves. Any other answer clears confirmFlag. In both cases the menu
                            // is rebuilt.
                            if (keyCode == 63 && mode == 1) {
                                clearBuffers();
                                saveCommonData();
                                refreshMenuAlt(25, menuSlotsB.length > 4 ? 5 : menuSlotsB.length);
                            } else {
                                confirmFlag = false;
                                refreshMenuAlt(25, menuSlotsB.length > 4 ? 5 : menuSlotsB.length);
                            }
                        } else {
                            saveCursor();
                            int key = findPressedKey();
                            if (requestCount == 4) {
                                key = -1;
                                frameCounter2 = 0;
                            }
                            if (key != 5 && key != 11) {
                                // Back (key 19 or the exitIndex frame) drops gridData and returns
                                // to the main menu through a transition.
                                if (key == 19 || frameCounter2 == exitIndex) {
                                    gridData = null;
                                    handleKey(45);
                                    requestCount = 4;
                                    nextState = 6;
                                    frameCounter2 = 0;
                                }
                            } else {
                                handleKey(24);
                                animTimer = 47;
                                // Id 61 opens confirm dialog 63. Ids 11, 12 and 62 open state 12
                                // with variants 1, 4 and 2, and id 173 goes to state 11.
                                if ((cellFlags[selectedIndex] & 0xfffffff) == 61) {
                                    requestCount = 2;
                                    showDialog(63, 0, true);
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 11) {
                                    requestCount = 4;
                                    nextState = 12;
                                    menuVariant = 1;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 12) {
                                    requestCount = 4;
                                    nextState = 12;
                                    menuVariant = 4;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 62) {
                                    requestCount = 4;
                                    nextState = 12;
                                    menuVariant = 2;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 173) {
                                    requestCount = 4;
                                    nextState = 11;
                                }
                                if (requestCount == 2) {
                                    phase = 3;
                                } else {
                                    startTransition();
                                    phase = 2;
                                    delay = 700;
                                }
                            }
                        }
                        handleMenuBits(true);
                        dirty = true;
                    }
                    if (messageId == 2 && (dirty || needsRedraw)) {
                        setLayer(1);
                        drawTextSimple(getText(55), 1, 1, 0, 0);
                        updateSprites();
                        if (!paused) {
                            flushLayers();
                        }
                        dirty = false;
                    }
                    break;
                case 11:
                    updateScreen(messageId);
                    break;
                case 12:
                    if (messageId == 0) {
                        setItems(-1, menuSlotsE, 5);
                        // Preselects the entry that matches the current sound state: 0 when both
                        // are on, 1 for music only, 2 for sound only and 3 when both are off. This
                        // is why the init reset of selectedIndex after the switch skips state 12.
                        if (musicOn && soundOn) {
                            selectedIndex = 0;
                        } else if (soundOn) {
                            selectedIndex = 2;
                        } else if (musicOn) {
                            selectedIndex = 1;
                        } else {
                            selectedIndex = 3;
                        }
                        setCursor(2, 0, false);
                        cursorX = 1;
                        cursorY = 0;
                        dirty = true;
                        refreshMenuAlt(21, cellFlags.length);
                        resetCounters();
                        if (menuVariant == 1) {
                            if (musicOn && soundOn) {
                                selectedIndex = 0;
                            } else if (soundOn) {
                                selectedIndex = 2;
                            } else if (musicOn) {
                                selectedIndex = 1;
                            } else {
                                selectedIndex = 3;
                            }
                        } else if (menuVariant == 2) {
                            // Variant 2 preselects entry 0 when flagC is set and entry 1 when it
                            // is not.
                            if (!flagC) {
                                selectedIndex = 1;
                            } else if (flagC) {
                                selectedIndex = 0;
                            }
                        }
                    }
                    if (messageId == 1) {
                        saveCursor();
                        int key = findPressedKey();
                        if (requestCount == 4) {
                            key = -1;
                        }
                        // Back (key 19 or the exitIndex frame) goes to phase 2 with target state
                        // 10, without calling startTransition.
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || frameCounter2 == exitIndex) {
                                handleKey(45);
                                phase = 2;
                                delay = 700;
                                requestCount = 4;
                                nextState = 10;
                                frameCounter2 = 0;
                            }
                        } else {
                            // Id 163 turns both sound and music on, 164 keeps music only, 12 keeps
                            // sound only and 14 turns both off. Each choice is saved, and then the
                            // menu returns to state 10 through a transition.
                            if ((cellFlags[selectedIndex] & 0xfffffff) == 163) {
                                musicOn = true;
                                handleKey(24);
                                soundOn = true;
                                saveCommonData();
                                selectTab(0, true);
                            } else if ((cellFlags[selectedIndex] & 0xfffffff) == 164) {
                                updateFlags(0);
                                soundOn = false;
                                musicOn = true;
                                saveCommonData();
                                handleKey(24);
                            } else if ((cellFlags[selectedIndex] & 0xfffffff) == 12) {
                                updateFlags(1);
                                musicOn = false;
                                soundOn = true;
                                saveCommonData();
                                selectTab(0, true);
                            } else if ((cellFlags[selectedIndex] & 0xfffffff) == 14) {
                                updateFlags(1);
                                updateFlags(2);
                                musicOn = false;
                                updateFlags(0);
                                soundOn = false;
                                saveCommonData();
                            }
                            requestCount = 4;
                            nextState = 10;
                            startTransition();
                            phase = 2;
                            delay = 700;
                        }
                        if (advanceSlide(frameDelta)) {
                            dirty = true;
                            if (phase == 3) {
                                drawText(requestCount, nextState, activeList);
                            }
                        }
                        dirty = true;
                    }
                    if (messageId == 2 && (dirty || needsRedraw)) {
                        int titleId = -1;
                        // The title text follows menuVariant: 1 gives 11, 2 gives 62 and 4 gives
                        // 12. Any other value passes -1.
                        switch (menuVariant) {
                            case 1:
                                titleId = 11;
                                break;
                            case 2:
                                titleId = 62;
                                break;
                            case 4:
                                titleId = 12;
                                break;
                            default:
                                break;
                        }
                        setLayer(1);
                        showEffect(titleId, 1, 1, 0, 0);
                        updateSprites();
                        if (!paused) {
                            flushLayers();
                        }
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        setClip(graphics, 0, 0, width, height);
                        dirty = false;
                    }
                    break;
                case 13:
                    if (messageId == 0) {
                        // Help menu: id 117 opens the tab pages (state 14) and id 57 opens state
                        // 15. Back returns to the main menu.
                        setItems(16, menuSlotsC, 5);
                        setCursor(2, 0, false);
                        cursorX = 1;
                        cursorY = 0;
                        dirty = true;
                        refreshMenuAlt(22, menuSlotsC.length);
                        resetCounters();
                    }
                    if (messageId == 3) {
                        cursorIndex[16] = selectedIndex;
                    }
                    if (messageId == 1) {
                        saveCursor();
                        int key = findPressedKey();
                        if (requestCount == 4) {
                            key = -1;
                            frameCounter2 = 0;
                        }
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19 || frameCounter2 == exitIndex) {
                                handleKey(45);
                                requestCount = 4;
                                nextState = 6;
                            }
                        } else {
                            handleKey(24);
                            animTimer = 47;
                            if ((cellFlags[selectedIndex] & 0xfffffff) == 117) {
                                requestCount = 4;
                                nextState = 14;
                            }
                            if ((cellFlags[selectedIndex] & 0xfffffff) == 57) {
                                requestCount = 4;
                                nextState = 15;
                            }
                        }
                        handleMenuBits(true);
                        dirty = true;
                    }
                    if (messageId == 2 && (dirty || needsRedraw)) {
                        setLayer(1);
                        drawTextSimple(getText(56), 1, 1, 0, 0);
                        updateSprites();
                        if (!paused) {
                            flushLayers();
                        }
                        dirty = false;
                    }
                    break;
                case 14:
                    if (messageId == 0) {
                        setCursor(2, -1, false);
                        cursorX = 1;
                        cursorY = 0;
                        currentTab = 0;
                        dirty = true;
                        // Builds two animated objects (animations 35 and 36) from spriteSheets[1],
                        // used when the page is drawn.
                        menuItems[0] = new Audio(spriteSheets[1], 0, 0);
                        menuItems[0].setAnim(35, -1);
                        menuItems[1] = new Audio(spriteSheets[1], 0, 0);
                        menuItems[1].setAnim(36, -1);
                    }
                    if (messageId == 1) {
                        int key = findPressedKey();
                        if (requestCount == 4) {
                            key = -1;
                            frameCounter2 = 0;
                        }
                        // Keys 3 and 10 step one page back and keys 4 and 12 step one page
                        // forward, wrapping around. For example, with tabCount 7, stepping forward
                        // from page 6 gives page 0 and stepping back from page 0 gives page 6.
                        if (key != 3 && key != 10) {
                            if (key != 4 && key != 12) {
                                if (key == 19 || frameCounter2 == exitIndex) {
                                    handleKey(45);
                                    requestCount = 4;
                                    nextState = 13;
                                }
                            } else {
                                handleKey(23);
                                if (++currentTab > tabCount - 1) {
                                    currentTab = 0;
                                }
                            }
                        } else {
                            handleKey(23);
                            if (--currentTab < 0) {
                                currentTab = tabCount - 1;
                            }
                        }
                        handleMenuBits(true);
                        dirty = true;
                    }
                    if (messageId == 2 && (dirty || needsRedraw)) {
                        spriteSheets[1].drawFrame(graphics, 119, 0, 0, 0, 0, 0);
                        setLayer(23);
                        drawLabel(117, 23, frameData[23][6], 0, 0);
                        // Page 5 uses text 121, page 6 uses text 125, and every other page uses
                        // 109 plus the page, so page 2 shows text 111. The number printed is the
                        // page plus 1.
                        if (currentTab == 5) {
                            drawLabel(121, 23, frameData[23][5], 0, 0);
                        } else if (currentTab == 6) {
                            drawLabel(125, 23, frameData[23][5], 0, 0);
                        } else {
                            drawLabel(currentTab + 109, 23, frameData[23][5], 0, 0);
                        }
                        drawLabelString(new StringBuffer().append("").append(currentTab + 1).toString(), frameData[23][8], 0, 0, -1);
                        screenLayout.drawElement(graphics, 4);
                        screenLayout.drawElement(graphics, 6);
                        // The page stays dirty after painting, so it is redrawn every frame.
                        dirty = true;
                    }
                    break;
                case 15:
                    updateOptionsMenu(messageId);
                    break;
                case 16:
                    updateExtrasMenu(messageId);
                    break;
                case 17:
                    updateSettingsMenu(messageId);
                    break;
                case 18:
                    updateLoaderScreen(messageId);
                    break;
                case 19:
                    updateMenu(messageId);
                    break;
                case 20:
                    if (messageId == 0) {
                        // Pause menu: the layers are reset unless it is opened from state 27 or
                        // 28, in which case only flag 0 is updated. The paused scene is drawn at
                        // once.
                        setItems(4, menuSlotsD, 5);
                        setCursor(2, 0, false);
                        cursorX = 1;
                        cursorY = 0;
                        selectedIndex = 0;
                        clipHeight = 0;
                        dirty = true;
                        prepareMenu(20, 6);
                        refreshMenuAlt(10, 6);
                        if (previousState != 27 && previousState != 28) {
                            resetLayers();
                        } else {
                            updateFlags(0);
                        }
                        drawPauseScreen();
                    }
                    if (messageId == 3) {
                        cursorIndex[4] = selectedIndex;
                    }
                    if (messageId == 1) {
                        if (flagA2) {
                            flagA2 = false;
                            cursorY = 0;
                            cursorX = 1;
                            // Dialog answers with mode 1: 72 runs menuLoadSequence through state 4
                            // back to the main menu, 18 sets cellFlag to -1, and 73 resets the
                            // tabs. Each of these leaves the switch early, so dirty is not set on
                            // that update.
                            if (keyCode == 72 && mode == 1) {
                                activeList = menuLoadSequence;
                                nextState = 6;
                                gridData = null;
                                goToState(4);
                                break;
                            }
                            if (keyCode == 18 && mode == 1) {
                                cellFlag = -1;
                                gridData = null;
                                break;
                            }
                            if (keyCode == 73 && mode == 1) {
                                selectedOption = 0;
                                resetTabs(false);
                                break;
                            }
                            refreshMenuAlt(10, 6);
                        } else {
                            handleMenuInput(6);
                            saveCursor();
                            int key = findPressedKey();
                            if (requestCount == 4) {
                                key = -1;
                            }
                            if (key != 18 && key != 5 && key != 11 || !inputAccepted) {
                                if (key == 19) {
                                    handleKey(45);
                                    requestCount = 4;
                                    // Resuming returns to state 28 if the menu was opened from
                                    // there (pausedFlag), and to state 27 otherwise.
                                    if (pausedFlag) {
                                        nextState = 28;
                                    } else {
                                        nextState = 27;
                                    }
                                }
                            } else {
                                handleKey(24);
                                animTimer = 47;
                                // Id 70 resumes. Ids 11, 56 and 71 go to states 23, 17 and 22. Id
                                // 38 opens dialog 72 and sets helpShown, and id 60 opens dialog
                                // 18.
                                if ((cellFlags[selectedIndex] & 0xfffffff) == 70) {
                                    requestCount = 4;
                                    if (pausedFlag) {
                                        nextState = 28;
                                    } else {
                                        nextState = 27;
                                    }
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 11) {
                                    requestCount = 4;
                                    nextState = 23;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 56) {
                                    requestCount = 4;
                                    nextState = 17;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 38) {
                                    requestCount = 2;
                                    showDialog(72, 0, true);
                                    helpShown = true;
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 60) {
                                    requestCount = 2;
                                    showDialog(18, 0, true);
                                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 71) {
                                    requestCount = 4;
                                    nextState = 22;
                                }
                            }
                            // The exitIndex frame opens dialog 72 and the keyBack frame resumes
                            // the game. The frame counter is cleared after it has been checked.
                            if (inputAccepted) {
                                if (frameCounter2 == exitIndex) {
                                    requestCount = 2;
                                    showDialog(72, 0, true);
                                } else if (frameCounter2 == keyBack) {
                                    requestCount = 4;
                                    if (pausedFlag) {
                                        nextState = 28;
                                    } else {
                                        nextState = 27;
                                    }
                                }
                                frameCounter2 = 0;
                            }
                            handleMenuBits(true);
                        }
                        dirty = true;
                    }
                    if (messageId == 2 && (dirty || needsRedraw)) {
                        Actor.drawScene(0);
                        renderHud(67);
                        dirty = false;
                    }
                    break;
                case 21:
                    handleSplash(messageId);
                    break;
                case 22:
                    updateBonusMenu(messageId);
                    break;
                case 23:
                    updateBonus(messageId);
                    break;
                case 24:
                    handleStartMenu(messageId);
                    break;
                case 25:
                    handleCreditsPhase(messageId);
                    break;
                case 26:
                    handleSettingsPhase(messageId);
                    break;
                case 27:
                    runGameState(messageId);
                    break;
                case 28:
                    if (messageId == 0) {
                        // A controlled actor in input state 458752 sends this state straight on to
                        // state 32, keeping the exit counters in step.
                        if (Actor.controlled.inputState == 458752) {
                            exitRequested2 = exitRequested;
                            goToState(32);
                            break;
                        }
                        setCursor(5, -2, false);
                        dirty = true;
                        // When coming back from the pause menu, the audio id saved in cursor is
                        // handed to applyChoice, which also gets 0 or 1 depending on choiceFlag.
                        // Both fields are then cleared so the choice is applied only once.
                        if (previousState == 20 && cursor >= 0) {
                            applyChoice(cursor, choiceFlag ? 0 : 1);
                            cursor = -1;
                            choiceFlag = false;
                        }
                        Actor.pauseTicks = 0;
                        pausedFlag = false;
                    }
                    if (messageId == 3) {
                        pauseTimer = 0;
                        dirty = false;
                        leavePause();
                        // pausedFlag is kept only when leaving for the pause menu, so that the
                        // menu can resume back into state 28.
                        if (nextState2 != 20) {
                            pausedFlag = false;
                        }
                    }
                    // Notification 4 opens the pause menu, and notification 5 only restarts the
                    // pause timer at 10.
                    if (messageId == 4) {
                        pauseTimer = 10;
                        pausedFlag = true;
                        goToState(20);
                    }
                    if (messageId == 5) {
                        pauseTimer = 10;
                    }
                    if (messageId == 1) {
                        // Key 18, or a frame counter equal to exitIndex or keyBack, opens the
                        // pause menu. The audio id playing on channel 0 is saved first, if sound
                        // is on. Otherwise the confirm keys advance the tab.
                        if (!isKeyDown(18) && frameCounter2 != exitIndex && frameCounter2 != keyBack) {
                            if (isKeyDown(11) || isKeyDown(5)) {
                                handleKey(24);
                                advanceTab();
                            }
                        } else {
                            pausedFlag = true;
                            try {
                                if (soundOn && Audio.isPlaying(0)) {
                                    cursor = Audio.getPlayingId(0);
                                }
                            } catch (Exception ignored) {}
                            handleKey(24);
                            goToState(20);
                        }
                        // Key 19 returns to gameplay at once. The update also returns as soon as
                        // exitRequested2 equals exitRequested.
                        if (isKeyDown(19)) {
                            exitRequested2 = exitRequested;
                            goToState(27);
                            leavePause();
                            break;
                        }
                        if (exitRequested2 == exitRequested) {
                            goToState(27);
                        }
                    }
                    if (messageId == 2) {
                        dirty = true;
                        if (1 == 0 && !needsRedraw) {
                            break;
                        }
                        Actor.drawScene(0);
                        drawPauseScreen();
                    }
                    break;
                case 29:
                    updateMenuState(messageId);
                    break;
                case 31:
                    if (messageId == 0) {
                        setCursor(2, -1, false);
                        // Scrolling text screen: the text starts 32 pixels above the bottom edge,
                        // at y = 288.
                        progressPos = GameState.screenHeight - 32;
                    }
                    if (messageId == 1) {
                        if (findLastFlag() == 19 || frameCounter2 == exitIndex) {
                            handleKey(45);
                            goToState(6);
                        }
                        // The scroll speed is 4 pixels per update when isUnlocked(11) or
                        // isUnlocked(5) is true, and 2 otherwise.
                        int speed = !isUnlocked(11) && !isUnlocked(5) ? 2 : 4;
                        int lineHeight = sprites[80].getLineHeight() + sprites[80].getLineSpacing() + 1;
                        // scroll upwards until the whole text has left the screen, then start again
                        if (progressPos > -lineHeight * textWidths[0]) {
                            progressPos -= speed;
                        } else {
                            progressPos = GameState.screenHeight - 32;
                        }
                    }
                    if (messageId == 2) {
                        graphics.setColor(0);
                        int width = GameState.screenWidth;
                        int height = GameState.screenHeight;
                        fillRect(graphics, 0, 0, width, height);
                        // Text 74 is filled in with the MIDlet-Version property and wrapped again
                        // on every paint, then drawn centred with palette 1 before the old palette
                        // is restored.
                        labelText = formatMessage(labelText = getText(74), new String[]{midletInfo.getProperty("MIDlet-Version")});
                        textWidths = sprites[80].wrapText(labelText, GameState.screenWidth - 20, false);
                        int oldPalette = sprites[80].getPalette();
                        sprites[80].setPalette(1);
                        sprites[80].drawWrappedText(graphics, labelText, textWidths, GameState.screenWidth >> 1, progressPos, 0, 999, 17, -1);
                        sprites[80].setPalette(oldPalette);
                    }
                    break;
                case 32:
                    handleRecordState(messageId);
                    break;
                case 33:
                    runPhase(messageId);
                    break;
                case 34:
                    handleIntro(messageId);
                    break;
                case 35:
                    runLoadingPhase(messageId);
                    break;
                case 36:
                    handleCommand(messageId);
                    break;
                case 37:
                    handleHud(messageId);
                    break;
                default:
                    {
                        new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
                                .append(messageId);
                        break;
                    }
            }
            // Shared init work after the state's own init: most states start their cursor at 0.
            // States 12, 11 and 23 are skipped because they choose their own starting index, and
            // every state except 6 gets promptPending set.
            if (messageId == 0) {
                if (currentState != 12 && currentState != 11 && currentState != 23) {
                    selectedIndex = 0;
                }
                if (currentState != 6) {
                    promptPending = true;
                }
            }
        } catch (Exception e1) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[")
                    .append(currentState).append("]");
        }
    }
}
