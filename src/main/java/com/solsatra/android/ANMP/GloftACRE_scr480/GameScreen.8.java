/*
 * Runs a game screen's dialogue, menus and level flow on shared static state, plus helpers for
 * reading little-endian data and filling gradients. Dialogue lines live in parallel arrays indexed
 * by currentCount: drawTopPanel paints the current line a character at a time through the reveal
 * counter lineFlagB[0], and advanceTextLine completes the page, turns it or moves to the next
 * line. Both must therefore compute the same wrap width and page size. The step handlers take a
 * step code where 0 sets up, 1 reacts to input or advances, and 2 paints; they hand control on by
 * writing nextState and gameState. Level data arrives through readResource, which loadLevelHeader
 * turns into layers and a map size, while getString picks a string table by id range and by the
 * current level.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every field is static, so the static helpers and the instance step handlers all read and write
 * one shared set of screen state.
 */
public final class GameScreen extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int nextState;
    public static int selectedIndex;
    public static int activeId;
    public static int cameraY;
    public static int frameCounter;
    public static boolean hasBlood;
    public static boolean musicOn;
    static int fadeAlpha;
    public static int[] activeList;
    public static int mapWidth;
    public static int mapHeight;
    public static int idleTicks;
    public static int levelIndex2;
    public static boolean dialogOpen;
    public static boolean needsRedraw;
    private static short[] codes;
    public static byte[] saveBuffer;
    /**
     * The value 4 makes both menu handlers ignore input by forcing the pressed key to -1.
     */
    private static int gameState;
    /**
     * Set by the result menu to 1, 4 or 2, depending on which cell was confirmed.
     */
    private static int resultKind;
    private static byte[] resourceBuf;
    private static short[] cooldowns;
    private static boolean autoSave;
    /**
     * Indexed by code slot, then by block; resetWorld reads the last two bytes of each block into
     * blockOffsets.
     */
    private static byte[][][] scriptData;
    private static int currentCount;
    /**
     * Read in groups of four ints; computeProgress uses the first int of a group as an active test
     * and the third as a segment id.
     */
    private static int[] flags;
    private static MenuTouchController hud;
    private static int frameCounter2;
    private static boolean dirty;
    private static int exitRequested2;
    private static int mapWidth2;
    private static int mapHeight2;
    /**
     * Parallel to scriptData: blockOffsets[i][j] is filled from the tail of scriptData[i][j].
     */
    private static int[][] blockOffsets;
    private static int pendingIndex;
    private static int languageId;
    public static Sprite[] sprites;
    private static int currentTab;
    private static int layerB;
    private static int readCount;
    private static InputStream inputStream;
    public static Graphics graphics = null;
    /**
     * Default surface size, passed to Audio.setup and to the clip rectangle of the level-exit
     * screen.
     */
    static int screenWidth = 480;
    static int screenHeight = 320;
    private static int cursorX;
    private static int cursorY;
    public static final int[] defaultMenu;
    private static int[] levelTableB;
    private static byte[] spriteIds;
    static int bannerX;
    private static String[] menuStrings;
    private static String[] guildStrings;
    private static String[] levelStrings;
    private static int[] cachedBuffer;
    private static int[] menuItems;
    private static int[] menuItemsAlt;
    private static int[] cursorIndex;
    private static int[] cellFlags;
    public static int bonusCount;
    public static int activeChannel;
    public static int animFrame;
    static Sprite[] spriteSheets;
    private static boolean exitRequested;
    static int baseOffset;
    static int cellY;
    static int cursorIndex3;
    static int offsetY2;
    static int cursorIndexAlt;
    /**
     * Dialogue text per line; lineKeyA holds the portrait animation for the line and lineKeyB its
     * layout kind (0 to 6).
     */
    private static String[] lines;
    private static int[] lineKeyA;
    private static int[] lineKeyB;
    /**
     * Only element 0 is used: it holds the first wrapped line of the visible page, and
     * lineFlagB[0] holds the reveal counter.
     */
    private static int[] lineFlagA;
    private static int[] lineFlagB;
    /**
     * Twenty rows are cleared by resetWorld, which marks slots 0 and 8 of each row with -1.
     */
    private static int[][] activeEffects;
    private static int actorCursor;
    private static Actor[] activeSprites;
    /**
     * Compared with frameCounter2 in both menu handlers as a second way to trigger the back
     * action.
     */
    private static int exitIndex = -7;
    private static Actor currentObject;

    /**
     * Paints the current dialogue line. Kind 6 is a full-screen card, and kinds 4 and 5 are
     * centred captions with no portrait. Kinds below 4 are boxed lines with a portrait from
     * sprites[26]: kinds 0 and 1 sit in the upper box and kinds 2 and 3 in the lower box. When the
     * speaker changes side, the previous line is repainted in its own box so that both stay
     * visible.
     */
    private static void drawTopPanel() {
        Graphics graphics = GameScreen.graphics;
        Sprite textSprite = sprites[80];
        String text = lines[currentCount];
        if (text != null) {
            int kind = lineKeyB[currentCount];
            // Full-screen card: the buffer is cleared, the sprites[54] animation is drawn at x 0
            // and x 300 to span the width, and the title string depends on whether cameraY is 26.
            if (kind == 6) {
                initBuffer(-1358954496);
                drawRegionAt(GameScreen.graphics, 0, 0, Display2.VIEW_WIDTH, Display2.VIEW_HEIGHT);
                int frames = sprites[54].getFrameCount(3);
                int frameIndex = frameCounter % frames;
                sprites[54].paintAnimFrame(GameScreen.graphics, 3, frameIndex, 0, 0, 0, 0, 0);
                sprites[54].paintAnimFrame(GameScreen.graphics, 3, frameIndex, 0, 300, 0, 0, 0);
                int frames1 = sprites[24].getFrameCount(52);
                int frameIndex1 = frameCounter % frames1;
                sprites[24].paintAnimFrame(GameScreen.graphics, 52, frameIndex1, 0, 0, 0, 0, 0);
                if (cameraY == 26) {
                    sprites[80].drawString(GameScreen.graphics, getString(162), 195, 83, 0);
                } else {
                    sprites[80].drawString(GameScreen.graphics, getString(161), 195, 83, 0);
                }
            } else if (currentCount > 0 && (kind < 2 && lineKeyB[currentCount - 1] >= 2 || kind >= 2 && lineKeyB[currentCount - 1] < 2) && kind < 4) {
                Graphics graphics1 = GameScreen.graphics;
                Sprite textSprite2 = sprites[80];
                String prevText = lines[currentCount - 1];
                if (prevText != null) {
                    short[] layout = textSprite2.wrapText(prevText, 360, false);
                    int prevKey = lineKeyA[currentCount - 1];
                    int prevY;
                    int prevX;
                    int iconY;
                    // Kinds below 2 use the upper box (text y 51, portrait y 140); the others use
                    // the lower box (text y 214, portrait y 335).
                    if (lineKeyB[currentCount - 1] < 2) {
                        prevY = 140;
                        sprites[23].paintFrame(GameScreen.graphics, 1, 0, 45, 0, 0, 0);
                        iconY = 51;
                        prevX = 0;
                    } else {
                        prevY = 335;
                        sprites[23].paintFrame(GameScreen.graphics, 1, 0, 200, 0, 0, 0);
                        iconY = 214;
                        prevX = 0;
                    }
                    // Steps prevX by 3 to the start of the last page of the previous text. With 7
                    // wrapped lines it stops at 6, with 6 lines at 3, and with 3 lines it stays at
                    // 0.
                    for (; prevX < layout[0] - 3; prevX += 3) {}
                    textSprite2.drawWrappedText(graphics1, prevText, layout, 92, iconY, prevX, 3, 20, -1);
                    textSprite2.restorePalette();
                    textSprite2.restoreClip();
                    sprites[26].paintAnimFrame(GameScreen.graphics, prevKey, frameCounter % sprites[26].getFrameCount(prevKey), 17, prevY, 0, 0, 0);
                }
            }
            // Wrap width and page height by kind: kind 6 is 380 wide with 6 lines, kinds 4 and 5
            // are 450 wide with 3 lines, and the rest are 360 wide with 3 lines. advanceTextLine
            // repeats this choice.
            int width = 360;
            int linesPerPage;
            if (kind == 6) {
                width = 380;
                linesPerPage = 6;
            } else if (kind >= 4) {
                width = 450;
                linesPerPage = 3;
            } else {
                linesPerPage = 3;
            }
            // layout[0] is the wrapped line count, and layout[n*3+1] is read as the end position
            // of wrapped line n.
            short[] layout = textSprite.wrapText(text, width, false);
            short lineCount = layout[0];
            short limit = lineCount > lineFlagA[0] + linesPerPage ? layout[(lineFlagA[0] + linesPerPage - 1) * 3 + 1] : layout[(lineCount - 1) * 3 + 1];
            // The reveal counter grows by one character per call, only in states 24 to 28, and
            // stops at the page limit.
            if ((cameraY == 28 || cameraY == 27 || cameraY == 24 || cameraY == 25 || cameraY == 26) && lineFlagB[0] < limit) {
                lineFlagB[0]++;
            }
            int keyA = lineKeyA[currentCount];
            int iconX;
            int textX;
            if (kind == 6) {
                iconX = 0;
                textX = 60;
            } else if (kind != 4 && kind != 5) {
                int parity = kind % 2;
                iconX = 45;
                textX = 92;
            } else {
                // Kinds 4 and 5 centre the text at half the view width and show no portrait.
                textX = Display2.VIEW_WIDTH >> 1;
                iconX = 0;
            }
            int iconY;
            int textY;
            if (kind == 6) {
                iconY = 0;
                textY = 175;
            } else if (kind >= 2 && kind != 4) {
                textY = kind == 5 ? 243 : 214;
                sprites[23].paintFrame(GameScreen.graphics, 1, 0, 200, 0, 0, 0);
                iconY = 335;
            } else {
                textY = kind == 4 ? 80 : 51;
                sprites[23].paintFrame(GameScreen.graphics, 1, 0, 45, 0, 0, 0);
                iconY = 140;
            }
            // Bit 0x200 of the clock flips every 512 ms, so string 83 blinks under the box in
            // states 24, 25 and 28.
            if ((cameraY == 28 || cameraY == 24 || cameraY == 25) && (System.currentTimeMillis() & 0x200L) != 0L) {
                if (kind >= 2 && kind != 4) {
                    textSprite.drawString(GameScreen.graphics, getString(83), Display2.VIEW_WIDTH >> 1, 296, 1);
                } else {
                    textSprite.drawString(GameScreen.graphics, getString(83), Display2.VIEW_WIDTH >> 1, 141, 1);
                }
            }
            // Kinds below 4 use anchor 20, kind 6 is lifted 30 pixels, and kinds 4 and 5 use
            // anchor 3. Each call passes the reveal counter, so only the revealed characters
            // appear.
            if (kind < 4) {
                textSprite.drawWrappedText(graphics, text, layout, textX, textY, lineFlagA[0], linesPerPage, 20, lineFlagB[0]);
            } else if (kind == 6) {
                textSprite.drawWrappedText(graphics, text, layout, textX, textY - 30, lineFlagA[0], linesPerPage, 20, lineFlagB[0]);
            } else {
                textSprite.drawWrappedText(graphics, text, layout, textX, textY, lineFlagA[0], linesPerPage, 3, lineFlagB[0]);
            }
            // Resets the sprite's palette and clip after the wrapped draw, as is done after the
            // previous-line draw.
            textSprite.restorePalette();
            textSprite.restoreClip();
            if (kind < 4) {
                sprites[26].paintAnimFrame(GameScreen.graphics, keyA, frameCounter % sprites[26].getFrameCount(keyA), iconX - 28, iconY, 0, 0, 0);
            }
        }
    }

    /**
     * Walks the slots from findNextSlot(0) and stops at the first slot whose asset is not ready,
     * or when no slot follows. Because slot is advanced before the stop test, the result is true
     * only when another slot exists after the stopping one. If there are no slots at all, it
     * returns false at once.
     */
    private static boolean hasUnlockedSlot() {
        int slot = findNextSlot(0);
        int done = slot == -1 ? 1 : 0;
        while (done == 0) {
            int ok = done == 0 && isAssetReady(slot) ? 0 : 1;
            slot++;
            slot = findNextSlot(slot);
            if (ok == 0 && slot != -1) {
                done = 0;
                continue;
            }
            done = 1;
        }
        return slot >= 0;
    }

    /**
     * Handles a press on dialogue. If the current page is still revealing, it is shown in full at
     * once. Otherwise the view moves to the next page, or, on the last page, to the next line with
     * both counters reset.
     */
    private static void advanceTextLine() {
        Sprite textSprite = sprites[80];
        String text = lines[currentCount];
        int kind = lineKeyB[currentCount];
        int width = 360;
        int linesPerPage;
        if (kind == 6) {
            width = 380;
            linesPerPage = 6;
        } else if (kind >= 4) {
            width = 450;
            linesPerPage = 3;
        } else {
            linesPerPage = 3;
        }
        short[] layout = textSprite.wrapText(text, width, false);
        short lineCount = layout[0];
        int lineEnd;
        if (lineCount > lineFlagA[0] + linesPerPage) {
            lineEnd = layout[(lineFlagA[0] + linesPerPage - 1) * 3 + 1] - (lineFlagA[0] < linesPerPage ? (short) 0 : layout[(lineFlagA[0] - 1) * 3 + 1]);
        } else if (lineCount <= linesPerPage) {
            lineEnd = layout[(lineCount - 1) * 3 + 1];
        } else {
            lineEnd = layout[(lineCount - 1) * 3 + 1] - (lineCount % linesPerPage == 0 ? layout[(lineCount - linesPerPage - 1) * 3 + 1] : layout[(lineCount / linesPerPage * linesPerPage - 1) * 3 + 1]);
        }
        // Pages remain while the page start is below lineCount minus linesPerPage.
        if (lineFlagA[0] < lineCount - linesPerPage) {
            if (lineFlagB[0] >= lineEnd) {
                lineFlagA[0] = lineFlagA[0] + linesPerPage;
                lineFlagB[0] = 0;
            } else {
                lineFlagB[0] = lineEnd;
            }
        } else if (lineFlagB[0] >= lineEnd) {
            currentCount++;
            lineFlagA[0] = 0;
            lineFlagB[0] = 0;
        } else {
            lineFlagB[0] = lineEnd;
        }
    }

    /**
     * After level index 8, returns to the default menu, going to state 37 when Painter is enabled
     * and to state 6 otherwise. Any other level advances levelIndex2 and goes to state 27 with
     * levelTableB. Both paths drop saveBuffer and request state 4.
     */
    private static void selectLevelScreen() {
        if (levelIndex2 == 8) {
            activeList = defaultMenu;
            if (Painter.isEnabled()) {
                nextState = 37;
            } else {
                nextState = 6;
            }
            saveBuffer = null;
            setNextState2(4);
        } else {
            activeList = levelTableB;
            nextState = 27;
            levelIndex2++;
            saveBuffer = null;
            setNextState2(4);
        }
    }

    private static void loadLevelHeader() {
        // The tile size of 28 matches the multiplier used below to turn the tile counts into pixel
        // sizes.
        Audio.setup(screenWidth, screenHeight, 28, 28);
        // Levels 2 and 6 load layer 0 through loadLayerWithMode; the others use loadLayer.
        if (levelIndex2 != 2 && levelIndex2 != 6) {
            Audio.loadLayer(0, readResource(4), readResource(2), null, sprites[84], false, 16, 0, 0);
        } else {
            Audio.loadLayerWithMode(0, readResource(4), readResource(2), null, sprites[84], 0, 16, 0, 0);
        }
        Audio.loadLayer(1, readResource(7), readResource(5), null, sprites[85], false, 16, 0, 0);
        // Layer 3 loads only when the level's fourth sprite id is set; for level 2 the index is (2
        // << 2) + 3 = 11.
        if (spriteIds[(levelIndex2 << 2) + 3] != -1) {
            Audio.loadLayer(3, readResource(13), readResource(11), null, sprites[86], false, 16, 0, 0);
        }
        // The header holds little-endian tile counts, width at offset 0 and height at offset 2; 40
        // tiles across gives a map 1120 pixels wide.
        byte[] header = readResource(10);
        mapWidth2 = readShortAt(header, 0);
        mapHeight2 = readShortAt(header, 2);
        mapWidth = mapWidth2 * 28;
        mapHeight = mapHeight2 * 28;
        resourceBuf = readResource(8);
        // Bytes equal to -1 in this resource are rewritten as 0 before use.
        for (int i = 0; i < resourceBuf.length; i++) {
            if (resourceBuf[i] == -1) {
                resourceBuf[i] = 0;
            }
        }
    }

    private static Object readObject(int resourceId) {
        return readArray(new ByteArrayInputStream(readResource(resourceId)));
    }

    /**
     * Adds the first segment value plus one for each active flag group and divides by a stage
     * target of five times one entry plus another entry. For example, a total of 30 with entries
     * 10 and 10 gives 30 * 100 / 60 = 50. The result is capped at 100, and a zero target sum would
     * throw ArithmeticException.
     */
    private static int computeProgress() {
        int total = 0;
        for (int j = 0; j < flags.length; j += 4) {
            if (flags[j] > 0) {
                total += findSegment(flags[j + 2])[0] + 1;
            }
        }
        int percent = total * 100 / (GameData.STAGE_TARGETS[baseOffset][cellY << 2] * 5 + GameData.STAGE_TARGETS[baseOffset][(cellY << 2) + 3]);
        return percent > 100 ? 100 : percent;
    }

    // Ids below 181 are menu strings, ids from 10240 on are shared strings,
    // the rest belong to the table of the current level.
    public static String getString(int index) {
        String result;
        if (index < 181) {
            result = menuStrings[index];
        } else if (index >= 10240) {
            result = guildStrings[index - 10240];
        } else {
            // Each level owns a block of 1024 ids starting at (levelIndex2 + 1) * 1024, so in
            // level 2 the id 3075 reads levelStrings[3]. Any other level keeps offset 0.
            int offset = 0;
            switch (levelIndex2) {
                case 0:
                    offset = 1024;
                    break;
                case 1:
                    offset = 2048;
                    break;
                case 2:
                    offset = 3072;
                    break;
                case 3:
                    offset = 4096;
                    break;
                case 4:
                    offset = 5120;
                    break;
                case 5:
                    offset = 6144;
                    break;
                case 6:
                    offset = 7168;
                    break;
                case 7:
                    offset = 8192;
                    break;
                case 8:
                    offset = 9216;
                    break;
                default:
                    break;
            }
            result = levelStrings[index - offset];
        }
        return result;
    }

    /**
     * Draws HUD buttons 12 and 13 unless their cursor value is -1, and only once the text sprite
     * has loaded. The labels appear only in states 28 and 29, and the first label also needs a
     * non-negative id.
     */
    private static void drawHud() {
        if (sprites != null && sprites[80] != null) {
            if (cursorX != -1) {
                hud.drawButton(graphics, 12);
                if (cursorX >= 0 && (cameraY == 28 || cameraY == 29)) {
                    drawTextAt(getString(cursorX), 19, 3, 0, 0, 0);
                }
            }
            if (cursorY != -1) {
                hud.drawButton(graphics, 13);
                if (cameraY == 28 || cameraY == 29) {
                    drawTextAt(getString(cursorY), 19, 5, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Level-exit sequence, in phases held in exitRequested2. In phase 0 the world keeps ticking.
     * In phase 1 the screen fades out, then a choice is made. In phase 2 a white overlay on widget
     * 10 fades, and then the level is torn down. Step 0 loads script "/9", builds that widget and
     * prepares the level.
     */
    private void handleStep(int step) {
        if (step == 0) {
            setCursor(-1, -1, false);
            currentTab = 1;
            layerB = 0;
            exitRequested2 = 0;
            loadScript("/9");
            spriteSheets[10] = createWidget(10, 1, true, true);
            prepareLevel();
        }
        if (step == 1) {
            if (exitRequested2 == 0) {
                exitRequested = true;
                // After frame 83, an overlay actor is created once and then kept at the view
                // origin each tick.
                if (frameCounter > 83) {
                    if (Actor.overlay == null) {
                        Actor.overlay = Actor.create(-17, 0, 0, 16, 0, sprites[53]);
                    }
                    Actor.overlay.posX = Actor.viewX + Display2.ORIGIN_X;
                    Actor.overlay.posY = Actor.viewY + Display2.ORIGIN_Y;
                    Actor.overlay.update();
                }
                tickWorld();
                // Alpha is held at 255 during play so that the next phase starts its fade from
                // full.
                fadeAlpha = 255;
            } else if (exitRequested2 == 1) {
                // Subtracting 17 from 255 reaches 0 after exactly 15 ticks.
                if ((fadeAlpha -= 17) <= 0) {
                    setChoice(0, true);
                    exitRequested2 = 2;
                    fadeAlpha = 255;
                }
            } else if (exitRequested2 == 2 && (fadeAlpha -= 34) <= 0) {
                fadeAlpha = 0;
                setNextState2(5);
                resetLevel();
                Actor.clearAll();
                Actor.player = null;
                Actor.companion = null;
                Actor.focused = null;
                // Clears the actor, prop and effect slots, releases audio layers 0 to 4, and drops
                // the sprite bank and level bytes so that nothing from the level survives the
                // state change.
                for (int idx = 0; idx < Actor.actorList.length; idx++) {
                    Actor.actorList[idx] = null;
                }
                for (int idx = 0; idx < Actor.propList.length; idx++) {
                    Actor.propList[idx] = null;
                }
                for (int idx = 0; idx < Actor.effectList.length; idx++) {
                    Actor.effectList[idx] = null;
                }
                Audio.release(0);
                Audio.release(1);
                Audio.release(2);
                Audio.release(3);
                Audio.release(4);
                unloadSpriteBank();
                resourceBuf = null;
                initEntryFlags();
                releaseActors();
            }
            setCursor(-1, -1, false);
        }
        if (step == 2) {
            int screenWidth = GameScreen.screenWidth;
            int screenHeight = GameScreen.screenHeight;
            drawClipRect(graphics, 0, 0, screenWidth, screenHeight);
            if (exitRequested2 == 0) {
                Actor.paintAll();
            } else if (exitRequested2 == 1) {
                graphics.setColor(0);
                int displayWidth = Display2.VIEW_WIDTH;
                int displayHeight = Display2.VIEW_HEIGHT;
                drawRectColored(graphics, 0, 0, displayWidth, displayHeight);
                Actor.player.paint(true);
            } else if (exitRequested2 == 2) {
                spriteSheets[10].paintFrame(graphics, 0, 0, 0, 0, 0, 0);
                // White with the current alpha; since both gradient colours are equal, mode 16
                // gives a flat veil that thins as fadeAlpha falls.
                int color = fadeAlpha << 24 | 0xffffff;
                drawGradientRect(0, 0, Display2.VIEW_WIDTH, Display2.VIEW_HEIGHT, color, color, 16);
            }
            // While the actor load step is 2 or lower, a black fill hides whatever was painted.
            if (Actor.loadStep <= 2) {
                graphics.setColor(0);
                int displayWidth = Display2.VIEW_WIDTH;
                int displayHeight = Display2.VIEW_HEIGHT;
                drawRectColored(graphics, 0, 0, displayWidth, displayHeight);
            }
        }
    }

    /**
     * Clears the dialogue, idle and cooldown state, rebuilds every block offset from the script
     * bytes, and frees the 20 effect slots. codes must not be longer than scriptData or
     * blockOffsets.
     */
    private static void resetWorld() {
        dialogOpen = false;
        pendingIndex = -1;
        idleTicks = 0;
        if (cooldowns != null) {
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = -1;
            }
        }
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                byte[][] layer = scriptData[i];
                for (int j = 0; j < layer.length; j++) {
                    byte[] row = layer[j];
                    int[] offsets = blockOffsets[i];
                    // The last two bytes of each block hold a little-endian offset.
                    int low = row[row.length - 2] & 0xff;
                    // For example, a block ending in 0x10, 0x02 gives 0x0210, which is 528.
                    offsets[j] = ((row[row.length - 1] & 0xff) << 8) + low;
                }
            }
        }
        actorCursor = -1;
        for (int i = 0; i < 20; i++) {
            activeEffects[i][0] = -1;
            activeEffects[i][8] = -1;
        }
    }

    /**
     * Result menu over menuItems. Step 3 stores the selection in cursorIndex[3]. In step 1, key 19
     * or the exitIndex match goes back to state 20, while keys 18, 5 or 11 confirm. Confirming
     * cell 11, 12 or 62 goes to state 23 with resultKind 1, 4 or 2.
     */
    private void handleResultStep(int step) {
        if (step == 0) {
            setItems(3, menuItems, 5);
            removeEntry(61, true);
            setCursor(2, 0, false);
            currentTab = 1;
            layerB = 0;
            needsRedraw = true;
            setVisibleCount(13, 3);
        }
        if (step == 3) {
            cursorIndex[3] = selectedIndex;
        }
        if (step == 1) {
            drawCells();
            int pressed = findPressedKey();
            if (gameState == 4) {
                pressed = -1;
            }
            if (pressed != 18 && pressed != 5 && pressed != 11) {
                if (pressed == 19 || frameCounter2 == exitIndex) {
                    handleKey(45);
                    gameState = 4;
                    nextState = 20;
                }
            } else {
                handleKey(24);
                // The mask keeps the low 28 bits of the cell entry, the cell id, and drops the top
                // four bits.
                if ((cellFlags[selectedIndex] & 0xfffffff) == 11) {
                    gameState = 4;
                    nextState = 23;
                    resultKind = 1;
                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 12) {
                    gameState = 4;
                    nextState = 23;
                    resultKind = 4;
                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 62) {
                    gameState = 4;
                    nextState = 23;
                    resultKind = 2;
                }
            }
            applyRequest(true);
            Actor.clearInput(0);
            // Because step 1 always sets needsRedraw, step 2 repaints the box after every update.
            needsRedraw = true;
        }
        if (step == 2 && (needsRedraw || dirty)) {
            drawMessageBox(55);
            needsRedraw = false;
        }
    }

    /**
     * Options menu over two toggles. The start selection maps music and autosave on to 0, autosave
     * only to 2, music only to 1 and neither to 3. Confirming cell 163, 164, 12 or 14 sets the
     * pair, notifies audio and saves. Any confirm returns to state 20.
     */
    private void handleOptionsStep(int step) {
        if (step == 0) {
            setItems(-1, menuItemsAlt, 5);
            if (musicOn && autoSave) {
                selectedIndex = 0;
            } else if (autoSave) {
                selectedIndex = 2;
            } else if (musicOn) {
                selectedIndex = 1;
            } else {
                selectedIndex = 3;
            }
            setCursor(2, 0, false);
            currentTab = 1;
            layerB = 0;
            needsRedraw = true;
            setVisibleCount(21, cellFlags.length);
        }
        if (step == 1) {
            drawCells();
            int pressed = findPressedKey();
            if (gameState == 4) {
                pressed = -1;
            }
            if (pressed != 18 && pressed != 5 && pressed != 11) {
                if (pressed == 19 || frameCounter2 == exitIndex) {
                    handleKey(45);
                    gameState = 4;
                    nextState = 20;
                    frameCounter2 = 0;
                }
            } else {
                if ((cellFlags[selectedIndex] & 0xfffffff) == 163) {
                    musicOn = true;
                    autoSave = true;
                    handleKey(24);
                    saveCommonData();
                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 164) {
                    notifyAudio(0);
                    autoSave = false;
                    musicOn = true;
                    saveCommonData();
                    handleKey(24);
                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 12) {
                    // musicOn is true during handleKey(24) and is set false afterwards, so the
                    // saved setting has music off and autosave on.
                    notifyAudio(1);
                    notifyAudio(2);
                    autoSave = true;
                    musicOn = true;
                    handleKey(24);
                    musicOn = false;
                    saveCommonData();
                } else if ((cellFlags[selectedIndex] & 0xfffffff) == 14) {
                    notifyAudio(1);
                    notifyAudio(2);
                    musicOn = false;
                    notifyAudio(0);
                    autoSave = false;
                    saveCommonData();
                }
                gameState = 4;
                nextState = 20;
            }
            applyRequest(true);
            Actor.clearInput(0);
            needsRedraw = true;
        }
        if (step == 2 && (needsRedraw || dirty)) {
            drawMessageBox(11);
            needsRedraw = false;
        }
    }

    static final int getClipSize(Graphics gfx) {
        // While sprites draw into a pixel target, its clip size is used instead of the one from
        // the graphics object.
        return Sprite.targetPixels != null ? Sprite.targetClipSize : gfx.getClipSize();
    }

    private static int readUnsignedShort(InputStream stream) throws IOException {
        // Low byte first: reading 0x34 then 0x12 gives 0x1234, which is 4660.
        return readCountedByte(stream) & 0xff | (readCountedByte(stream) & 0xff) << 8;
    }

    // Fills bytes from the current input stream; stops quietly on a read error.
    private static int readBytes(byte[] bytes, int offset, int length) {
        int done = 0;
        int remaining = length;
        // Loops because one read may return fewer bytes than requested.
        while (remaining > 0) {
            try {
                int read = inputStream.read(bytes, done, remaining);
                remaining -= read;
                done += read;
                continue;
            } catch (Exception ex) {}
            break;
        }
        readCount += length;
        return length;
    }

    static short readShortAt(byte[] bytes, int offset) {
        // Little-endian and signed: 0xFF, 0xFF gives -1, and 0x20, 0x00 gives 32.
        int low = bytes[offset] & 0xff;
        return (short) ((bytes[offset + 1] & 0xff) << 8 | low);
    }

    // Fills a rectangle with a gradient between two ARGB colours; the mode picks the direction.
    public static void drawGradientRect(int x, int y, int w, int h, int colorA, int colorB, int mode) {
        int span;
        int count;
        // Modes 16 and 32 vary the colour down the height and draw in vertical strips. Modes 4 and
        // 8 vary it across the width and draw in horizontal bands.
        if (mode != 16 && mode != 32) {
            count = h;
            span = w;
        } else {
            count = w;
            span = h;
        }
        // Modes 8 and 32 swap the colours, so the gradient runs the other way. Mode 16 goes from
        // colorB at the top to colorA at the bottom, and mode 4 from colorB on the left to colorA
        // on the right.
        if (mode != 4 && mode != 16) {
            int tmp = colorB;
            colorB = colorA;
            colorA = tmp;
        }
        int[] pixels = Sprite.getPixelBuffer((int[]) null);
        int perLine;
        // The number of lines limited by the shared pixel buffer: with 4096 pixels and a span of
        // 320, 12 lines fit, so a 480-wide vertical gradient is drawn as 40 strips.
        if (count < pixels.length / span) {
            perLine = count;
        } else {
            perLine = pixels.length / span;
        }
        int a1 = colorB >>> 24;
        int r1 = colorB >> 16 & 0xff;
        int g1 = colorB >> 8 & 0xff;
        int b1 = colorB & 0xff;
        int r2 = colorA >> 16 & 0xff;
        int g2 = colorA >> 8 & 0xff;
        int b2 = colorA & 0xff;
        span--;
        // Channels step in 16.16 fixed point across span - 1 intervals; red going from 0 to 200
        // over 11 pixels steps by 200 * 65536 / 10, which is 20 per pixel.
        int deltaA = ((colorA >>> 24) - a1 << 16) / span;
        int deltaR = (r2 - r1 << 16) / span;
        int deltaG = (g2 - g1 << 16) / span;
        int deltaB = (b2 - b1 << 16) / span;
        int steps = span + 1;
        int accA = a1 << 16;
        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;
        int pixelStep;
        int lineStep;
        if (mode != 4 && mode != 8) {
            pixelStep = 1;
            lineStep = 0;
        } else {
            // Each colour fills one column of perLine pixels spaced w apart, and then the index
            // steps back to the top of the next column.
            lineStep = -(w * perLine) + 1;
            pixelStep = w;
        }
        int index = 0;
        int row = 0;
        while (row < steps) {
            int remaining = perLine;
            while (--remaining >= 0) {
                pixels[index] = colorB;
                index += pixelStep;
            }
            accA += deltaA;
            accR += deltaR;
            accG += deltaG;
            accB += deltaB;
            row++;
            // Rebuilds ARGB from the integer parts: alpha moves to the top byte, red is already at
            // bits 16-23, and green and blue shift down to bits 8-15 and 0-7.
            colorB = accA << 8 & ~0xffffff | 0xff0000 & accR | accG >> 8 & 0xff00 | accB >> 16 & 0xff;
            index += lineStep;
        }
        if (mode != 4 && mode != 8) {
            if (mode == 16 || mode == 32) {
                while (count > 0) {
                    drawPixels(graphics, pixels, 0, perLine, x, y, perLine < count ? perLine : count, h, true, true, 0, -1, true);
                    count -= perLine;
                    x += perLine;
                }
            }
        } else {
            while (count > 0) {
                drawPixels(graphics, pixels, 0, w, x, y, w, perLine < count ? perLine : count, true, true, 0, -1, true);
                count -= perLine;
                y += perLine;
            }
        }
    }
}
