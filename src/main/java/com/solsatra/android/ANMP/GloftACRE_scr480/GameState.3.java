/*
 * Static game state and helper routines shared by the menu screens, input handling, resource
 * loading and text drawing. Every field is static, so the methods talk to each other through
 * shared fields rather than arguments: findPressedKey scans keyStates and feeds the two menu
 * screens and checkKeySequences, and the readers advance readCount and reuse the stream cached in
 * dataStream. Both menu screens are driven by one phase argument and expect phase 0 (set up)
 * before phases 1 (input) and 2 (draw). Byte helpers read and write little-endian values,
 * openDataStream parses an offset table, and readArray decodes self-describing arrays from a
 * stream. lineIntersect, formatMessage and the label drawers are standalone utilities that leave
 * results in fields or on the graphics clip.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import java.io.InputStream;

/**
 * All members are static, so this one class holds the game's global state and every caller sees
 * and changes the same values.
 */
public final class GameState extends BaseCanvas implements GameEventSink, Drawable, Display2, Input, Paintable, Tickable, Runnable, GameData {
    public static int nextState;
    public static int levelIndex;
    public static int selectedIndex;
    public static int clipHeight;
    public static int cameraX;
    public static int cameraY;
    public static boolean musicOn;
    public static boolean optionFlagA;
    /**
     * Indexed by levelIndex, and compared by reference, not by contents, against levelTableA and
     * levelTableB in createWidgetEx; checkKeySequences points it at defaultMenu.
     */
    public static int[] activeList;
    public static int currentTrigger;
    public static int idleTicks;
    public static int levelIndex2;
    public static boolean needsRedraw;
    /**
     * hitX and hitY hold the crossing point written by lineIntersect, and are only updated when it
     * returns 1.
     */
    static int hitX;
    static int hitY;
    /**
     * The five sequence counters are cross-named: konamiIndexA tracks keySeqB, B tracks keySeqD, C
     * tracks keySeqE, D tracks keySeqC and E tracks keySeqA; each goes back to 0 on a wrong key or
     * on completion.
     */
    private static int konamiIndexA;
    private static int konamiIndexB;
    private static int konamiIndexC;
    public static byte[] saveBuffer;
    private static int konamiIndexD;
    private static int activeCount;
    private static int visibleCount;
    private static int gameState;
    private static short entryCount;
    /**
     * A negative entry marks a pressed key; findPressedKey scans only the first keyCount entries.
     */
    private static byte[] keyStates;
    /**
     * One cooldown per trigger; setSelection zeroes the entry of the trigger it selects.
     */
    private static short[] cooldowns;
    private static byte[] cachedBytes;
    private static boolean effectsMuted;
    private static Audio[] menuIcons;
    private static boolean autoSave;
    private static int altMenuIndex;
    private static int duckMenuIndex;
    private static boolean flagC;
    private static int konamiIndexE;
    /**
     * Horizontal scroll offsets, one per slot named in layout[1], kept between calls by
     * drawLabelEx.
     */
    private static int[] offsets;
    private static MenuWidget menuWidget;
    private static int menuTimer;
    private static boolean forceRedraw;
    private static int pendingIndex;
    private static boolean busyFlag;
    private static int languageId;
    private static boolean audioDefaulted;
    public static GameLayout[] layouts;
    private static int menuCursorX;
    private static int menuCursorY;
    /**
     * readCount counts bytes consumed through readByte; openDataStream starts it at the first
     * table offset for chunk 0 and at 0 for other chunks.
     */
    private static int readOffset;
    private static int readCount;
    /**
     * Cached open stream; dataPath and chunkIndex identify what it holds so openDataStream can
     * reuse it.
     */
    private static InputStream dataStream;
    private static boolean streamMarkable;
    private static String dataPath;
    private static int chunkIndex;
    private static int chunkSize;
    /**
     * Offset table read from the start of chunk 0, one int per entry, entryCount entries.
     */
    private static int[] dataCache;
    private static String dataKey;
    private static InputStream inputStream;
    public static Graphics graphics = null;
    /**
     * Number of keyStates slots that findPressedKey scans.
     */
    private static int keyCount = 24;
    /**
     * activeMask collects every bit set by setFlag; dirtyFlags only bits 0 to 4.
     */
    static int activeMask;
    private static int dirtyFlags;
    private static int[] levelTableA;
    public static final int[] defaultMenu;
    private static int[] levelTableB;
    private static int[] levelTableC;
    private static int[] levelTableD;
    /**
     * Saved selection per list id, read by setItems when a list is shown again.
     */
    private static int[] cursorIndex;
    /**
     * Receives the items copied by setItems, so it must be at least as long as any list passed
     * there.
     */
    private static int[] cellFlags;
    /**
     * Progress per channel, capped at 8 where checkKeySequences raises it.
     */
    public static int[] channelLevels;
    public static int bonusCount;
    public static int activeChannel;
    public static boolean dataChanged;
    public static byte[] dataBuffer;
    static short[][][] frameData;
    static GameLayout[] spriteSheets;
    private static Audio[] cellSprites;
    private static int[] counters;
    private static boolean flagD;
    private static int[] keySeqB;
    private static int[] keySeqD;
    private static int[] keySeqE;
    private static int[] keySeqC;
    private static int[] keySeqA;
    private static boolean flagE;
    public static boolean optionFlagB;
    public static boolean seqSolved;
    static int deltaTicks;
    public static boolean featureA;
    public static boolean actorLoaded;
    public static boolean featureC;
    private static int altMenuCount;
    private static int duckMenuCount;
    private static boolean hasSaveData;
    private static boolean loading;
    /**
     * When menuTimer equals this value, the menus take the same exit as key 19.
     */
    private static int menuTimeout;
    private static ScreenPos activeScreenPos;

    // Phase 0 sets the menu up, phase 1 handles input, phase 2 draws it.
    private static void updateDuckMenu(int phase) {
        // Setup resets the cursor and selection and builds two icon sprites from sheet 1, with
        // frames 35 and 36.
        if (phase == 0) {
            setCursor(2, -1, false);
            menuCursorX = 1;
            menuCursorY = 0;
            duckMenuIndex = 0;
            needsRedraw = true;
            menuIcons[0] = new Audio(spriteSheets[1], 0, 0);
            menuIcons[0].setFrame(35, -1);
            menuIcons[1] = new Audio(spriteSheets[1], 0, 0);
            menuIcons[1].setFrame(36, -1);
        }
        if (phase == 1) {
            int key = findPressedKey();
            // While gameState is 4 an exit is already under way, so input is dropped and the timer
            // is held at 0, which stops a second exit.
            if (gameState == 4) {
                menuTimer = 0;
                key = -1;
            }
            // Keys 3 or 10 step back and wrap to the last entry; keys 4 or 12 step forward and
            // wrap to 0. With duckMenuCount 7 and index 6, a forward step gives 0.
            if (key != 3 && key != 10) {
                if (key != 4 && key != 12) {
                    // Exit happens on key 19 or on timeout: sound/key action 45, then gameState 4
                    // and nextState 17.
                    if (key == 19 || menuTimer == menuTimeout) {
                        handleKey(45);
                        gameState = 4;
                        nextState = 17;
                    }
                } else {
                    handleKey(23);
                    if (++duckMenuIndex > duckMenuCount - 1) {
                        duckMenuIndex = 0;
                    }
                }
            } else {
                handleKey(23);
                if (--duckMenuIndex < 0) {
                    duckMenuIndex = duckMenuCount - 1;
                }
            }
            // Runs after every input phase, even with no key, so the HUD and the next draw phase
            // always refresh.
            refreshHud(true);
            needsRedraw = true;
        }
        // Drawing happens only when something marked the screen dirty or a redraw is forced.
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            drawMenuFrame(23);
            drawTextLabel(57, 23, frameData[23][6], 0, 0);
            // Entry 6 has its own label (119); entries 0 to 5 use labels 102 to 107.
            if (duckMenuIndex == 6) {
                drawTextLabel(119, 23, frameData[23][5], 0, 0);
            } else {
                drawTextLabel(duckMenuIndex + 102, 23, frameData[23][5], 0, 0);
            }
            // The page number is shown 1-based, so index 0 displays "1".
            drawSpriteText("" + (duckMenuIndex + 1), frameData[23][8], 0, 0, -1);
            menuWidget.draw(graphics, 4);
            menuWidget.draw(graphics, 6);
            needsRedraw = true;
        }
    }

    /**
     * Scans from the highest index down, so when several keys are pressed the highest index wins;
     * -1 means none.
     */
    private static int findPressedKey() {
        int key = keyCount;
        while (--key >= 0) {
            if (keyStates[key] >= 0) continue;
            return key;
        }
        return -1;
    }

    /**
     * A read exception leaves the value at 0 and end of stream passes -1 through; in both cases
     * readCount still goes up by one.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = inputStream.read();
        }
        catch (Exception exception) {
        }
        ++readCount;
        return value;
    }

    /**
     * Bytes arrive low first: 0x01, 0x02, 0x00, 0x00 gives 0x0201 = 513. A -1 from the end of the
     * stream becomes 0xFF in its position.
     */
    private static int readLittleEndianInt() {
        return (readByte() & 0xFF) << 0 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
    }

    // Phase 0 sets the menu up, phase 1 handles input, phase 2 draws it.
    private static void updateMenuAlt(int phase) {
        // Same flow as updateDuckMenu, but it uses altMenuIndex and altMenuCount and a different
        // label set.
        if (phase == 0) {
            setCursor(2, -1, false);
            menuCursorX = 1;
            menuCursorY = 0;
            altMenuIndex = 0;
            needsRedraw = true;
            menuIcons[0] = new Audio(spriteSheets[1], 0, 0);
            menuIcons[0].setFrame(35, -1);
            menuIcons[1] = new Audio(spriteSheets[1], 0, 0);
            menuIcons[1].setFrame(36, -1);
        }
        if (phase == 1) {
            int key = findPressedKey();
            if (gameState == 4) {
                menuTimer = 0;
                key = -1;
            }
            if (key != 3 && key != 10) {
                if (key != 4 && key != 12) {
                    if (key == 19 || menuTimer == menuTimeout) {
                        handleKey(45);
                        gameState = 4;
                        nextState = 17;
                    }
                } else {
                    handleKey(23);
                    if (++altMenuIndex > altMenuCount - 1) {
                        altMenuIndex = 0;
                    }
                }
            } else {
                handleKey(23);
                if (--altMenuIndex < 0) {
                    altMenuIndex = altMenuCount - 1;
                }
            }
            refreshHud(true);
            needsRedraw = true;
        }
        if (phase == 2 && (needsRedraw || forceRedraw)) {
            drawMenuFrame(23);
            drawTextLabel(117, 23, frameData[23][6], 0, 0);
            // Entries 5 and 6 map to labels 121 and 125; entries 0 to 4 use labels 109 to 113.
            if (altMenuIndex == 5) {
                drawTextLabel(121, 23, frameData[23][5], 0, 0);
            } else if (altMenuIndex == 6) {
                drawTextLabel(125, 23, frameData[23][5], 0, 0);
            } else {
                drawTextLabel(altMenuIndex + 109, 23, frameData[23][5], 0, 0);
            }
            drawSpriteText("" + (altMenuIndex + 1), frameData[23][8], 0, 0, -1);
            menuWidget.draw(graphics, 4);
            menuWidget.draw(graphics, 6);
            needsRedraw = true;
        }
    }

    /**
     * The group goes into the bits above the low 10, so group 2, index 5 gives id 2053; an index
     * of 1024 or more would run into the group bits.
     */
    static String lookupText(int group, int index) {
        return getString(group << 10 | index);
    }

    /**
     * Every sequence advances on its own from the same key. No key (-1) keeps progress, any other
     * wrong key resets it, and the first sequence to complete returns true before the later ones
     * are checked.
     */
    private static boolean checkKeySequences() {
        int key = findPressedKey();
        if (key == keySeqA[konamiIndexE]) {
            if (++konamiIndexE == keySeqA.length) {
                konamiIndexE = 0;
                seqSolved = true;
                return true;
            }
        } else if (key != -1) {
            konamiIndexE = 0;
        }
        // Completing keySeqB sets gameState 2, shows string 65 as the level name and toggles
        // flagE.
        if (key == keySeqB[konamiIndexA]) {
            if (++konamiIndexA == keySeqB.length) {
                konamiIndexA = 0;
                gameState = 2;
                setLevelName(getString(65));
                flagE = !flagE;
                return true;
            }
        } else if (key != -1) {
            konamiIndexA = 0;
        }
        // keySeqD and keySeqC each only toggle an option flag.
        if (key == keySeqD[konamiIndexB]) {
            if (++konamiIndexB == keySeqD.length) {
                konamiIndexB = 0;
                optionFlagA = !optionFlagA;
                return true;
            }
        } else if (key != -1) {
            konamiIndexB = 0;
        }
        if (key == keySeqE[konamiIndexC]) {
            if (++konamiIndexC == keySeqE.length) {
                konamiIndexC = 0;
                // Below level 8 the ScreenPos buffer is zeroed before saveRecordData writes it.
                if (levelIndex2 < 8) {
                    for (int i = 0; i < ScreenPos.buffer.length; ++i) {
                        ScreenPos.buffer[i] = 0;
                    }
                    saveRecordData();
                }
                // Raises, never lowers, the active channel's progress to the next level, capped at
                // 8. With levelIndex2 3, a stored 2 becomes 4, while a stored 5 stays 5.
                if (channelLevels[activeChannel] <= levelIndex2) {
                    channelLevels[activeChannel] = levelIndex2 + 1 > 8 ? 8 : levelIndex2 + 1;
                }
                GameState.dataChanged = true;
                GameState.saveSettings(levelIndex2 < 8 ? levelIndex2 + 1 : 8);
                GameState.activeList = defaultMenu;
                GameState.nextState = 33;
                GameState.saveBuffer = null;
                // Walks dataBuffer in 8-byte records, leaving the final 24 bytes alone, and clears
                // byte 7 of each record whose leading int is nonzero.
                for (int offset = 0; offset < GameState.dataBuffer.length - 24; offset += 8) {
                    int value = GameState.readInt(GameState.dataBuffer, offset);
                    boolean flagged = GameState.dataBuffer[offset + 7] != 0;
                    if (value != 0 && flagged) {
                        GameState.writeByte(GameState.dataBuffer, offset + 7, (byte)0);
                    }
                }
                // Saves before changeState(4), so the switched state sees the updated records.
                GameState.saveGuild();
                GameState.changeState(4);
                return true;
            }
        } else if (key != -1) {
            konamiIndexC = 0;
        }
        if (key == keySeqC[konamiIndexD]) {
            if (++konamiIndexD == keySeqC.length) {
                konamiIndexD = 0;
                optionFlagB = !optionFlagB;
                return true;
            }
        } else if (key != -1) {
            konamiIndexD = 0;
        }
        return false;
    }

    private static void loadConfig() {
        byte[] config = readResourceBytes("AC3_COMMON");
        // The record is used only if it has at least 18 bytes and byte 0 equals 1; otherwise
        // defaults are applied and audioDefaulted is set.
        if (config != null && config.length >= 18 && config[0] == 1) {
            languageId = config[1];
            musicOn = config[2] == 1;
            autoSave = config[12] == 1;
            effectsMuted = config[17] == 1;
            flagC = config[4] == 1;
            dataChanged = config[11] > 0;
            channelLevels[0] = config[7];
            channelLevels[1] = config[8];
            channelLevels[2] = config[9];
            bonusCount = config[10];
            featureA = config[14] == 1;
            actorLoaded = config[15] == 1;
            featureC = config[16] == 1;
            // A failure in Audio.setMode is swallowed so the values already read stay applied.
            try {
                Audio.setMode(config[3]);
            }
            catch (Exception exception) {}
        } else {
            audioDefaulted = true;
            applyDefaults();
        }
    }

    // Tests segment (x1,y1)-(x2,y2) against (x3,y3)-(x4,y4); on a hit the point is stored in hitX/hitY.
    // Returns 1 on a hit, 0 on a miss and -1 for parallel segments.
    static int lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // First rejects on x extents: after the swap, minX and x2 hold segment A's smallest and
        // largest x. Segment B's range is ordered by the sign of dxB, which is x3 - x4.
        long dxA = x2 - x1;
        long dxB = x3 - x4;
        int minX;
        if (dxA < 0L) {
            minX = x2;
            x2 = x1;
        } else {
            minX = x1;
        }
        if (dxB > 0L) {
            if (x2 < x4 || x3 < minX) {
                return 0;
            }
        } else if (x2 < x3 || x4 < minX) {
            return 0;
        }
        // Same test on y; afterwards maxY and y2 hold segment A's largest and smallest y.
        long dyA = y2 - y1;
        long dyB = y3 - y4;
        int maxY;
        if (dyA < 0L) {
            maxY = y1;
        } else {
            maxY = y2;
            y2 = y1;
        }
        if (dyB > 0L) {
            if (maxY < y4 || y3 < y2) {
                return 0;
            }
        } else if (maxY < y3 || y4 < y2) {
            return 0;
        }
        // numeratorA/denominator and numeratorB/denominator are the positions along A and B. Each
        // must lie in 0..1, checked by sign-aware comparisons without dividing. Example:
        // (0,0)-(10,10) against (0,10)-(10,0) gives numeratorA -100, numeratorB -100 and
        // denominator -200, so both positions are 0.5.
        long diffX = x1 - x3;
        long diffY = y1 - y3;
        long numeratorA = dyB * diffX - dxB * diffY;
        long denominator = dxB * dyA - dyB * dxA;
        if (denominator > 0L) {
            if (numeratorA < 0L || numeratorA > denominator) {
                return 0;
            }
        } else if (numeratorA > 0L || numeratorA < denominator) {
            return 0;
        }
        long numeratorB = diffY * dxA - diffX * dyA;
        if (denominator > 0L) {
            if (numeratorB < 0L || numeratorB > denominator) {
                return 0;
            }
        } else if (numeratorB > 0L || numeratorB < denominator) {
            return 0;
        }
        int result;
        // With a zero denominator the checks above pass only when both numerators are also 0, that
        // is, collinear segments; parallel segments that are not collinear already returned 0.
        if (denominator == 0L) {
            result = -1;
        } else {
            long offsetX = numeratorA * dxA;
            long baseX = x1;
            // Adds half the denominator with the quotient's sign, so the division rounds to
            // nearest. In the example, offsetX -1000 plus -100, divided by -200, gives 5, so the
            // hit is (5,5). Long arithmetic keeps the products of int coordinates from
            // overflowing.
            hitX = (int)((offsetX + ((offsetX ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator + baseX);
            long offsetY = numeratorA * dyA;
            hitY = (int)(y1 + (offsetY + ((offsetY ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
            result = 1;
        }
        return result;
    }

    /**
     * Returns the count actually read, which may be fewer than length, or -1 at end of stream or
     * on any exception.
     */
    private static int readInto(InputStream stream, byte[] buffer, int offset, int length) {
        int count = -1;
        try {
            count = stream.read(buffer, offset, length);
        }
        catch (Exception exception) {
        }
        return count;
    }

    /**
     * The writers return the next free offset so calls can be chained.
     */
    static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset] = value;
        return offset + 1;
    }

    /**
     * Low byte first: 0x1234 stores 0x34 then 0x12 and returns offset + 2.
     */
    static int writeShort(byte[] buffer, int offset, short value) {
        int next = offset + 1;
        buffer[offset] = (byte)(value >>> 0 & 0xFF);
        buffer[next] = (byte)(value >>> 8 & 0xFF);
        return ++next;
    }

    /**
     * Consumes 8 bytes: an unsigned byte, three shorts read through readShortAt, and a final
     * unsigned byte. header needs at least 5 entries.
     */
    private static int readHeader(byte[] data, int offset, short[] header) {
        header[0] = (short)(data[offset] & 0xFF);
        offset++;
        header[1] = GameState.readShortAt(data, offset);
        offset += 2;
        header[2] = GameState.readShortAt(data, offset);
        offset += 2;
        header[3] = GameState.readShortAt(data, offset);
        offset += 2;
        header[4] = (short)(data[offset] & 0xFF);
        return offset + 1;
    }

    private static GameLayout createWidgetEx(int resourceId, int layerMask, int offsetX, int offsetY, boolean withLayers, boolean loop, boolean flipH, boolean flipV, boolean alphaPalette) {
        GameLayout gameLayout = new GameLayout();
        gameLayout.setData(GameState.readResource(resourceId), 0);
        // flipH takes precedence; flipV is applied only when flipH is false.
        if (flipH) {
            gameLayout.setFlipH(true);
        } else if (flipV) {
            gameLayout.setFlipV(true);
        }
        // Each set bit of layerMask adds the layer with that bit's index, and only when withLayers
        // is true; mask 5 adds layers 0 and 2.
        int bit = 0;
        while (layerMask >> bit != 0) {
            int next = bit + 1;
            if ((layerMask >> bit & 1) != 0 && withLayers) {
                gameLayout.addLayer(next - 1, 0, -1, -1);
            }
            bit = next;
        }
        // Resource 6 is never set to loop.
        if (withLayers && loop && resourceId != 6) {
            gameLayout.setLoop(true);
        }
        // Keeps only the top 8 bits of each colour and clears the RGB bits. The result is
        // installed as palette 3 for resource 0 and as palette 1 for every other resource.
        if (alphaPalette) {
            int[] colors = (int[])gameLayout.getData(0);
            int[] alphaOnly = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                alphaOnly[i] = colors[i] & ~0xffffff;
            }
            if (resourceId == 0) {
                gameLayout.setPalette(3, alphaOnly);
            } else {
                gameLayout.setPalette(1, alphaOnly);
            }
        }
        // Level-specific adjustments apply only when the active list is table A or B and the
        // current entry is 140 or 53.
        if ((activeList == GameState.levelTableA || activeList == GameState.levelTableB) && (GameState.activeList[GameState.levelIndex] == 140 || GameState.activeList[GameState.levelIndex] == 53)) {
            if (resourceId == 24) {
                GameState.collectIds(gameLayout, 51, 0);
                GameState.collectIds(gameLayout, 23, 0);
            }
            if (resourceId == 65) {
                GameState.collectIds(gameLayout, 2, 0);
            }
            if (resourceId == 5) {
                GameState.collectIds(gameLayout, 126, 0);
            }
            if (resourceId == 32 && levelIndex2 == 0) {
                gameLayout.setCell(0, 15, 15, false);
                gameLayout.setCell(0, 16, 16, false);
                gameLayout.setCell(0, 17, 17, false);
            }
        }
        return gameLayout;
    }

    /**
     * No offset, no flips and no alpha palette.
     */
    private static GameLayout createWidget(int resourceId, int layerMask, boolean withLayers, boolean loop) {
        return GameState.createWidgetEx(resourceId, layerMask, 0, 0, withLayers, loop, false, false, false);
    }

    /**
     * Loads the resource by name through GameContext.
     */
    public static final InputStream loadResource(Class owner, String name) {
        return GameContext.getResourceAsStream(name);
    }

    /**
     * Each call clears cachedBytes and readOffset, even when the cached stream is reused.
     */
    private static InputStream openDataStream(String key, int chunk, byte[] buffer, int offset) {
        GameState.dataKey = key;
        GameState.cachedBytes = null;
        GameState.readOffset = 0;
        if (GameState.dataStream != null) {
            // The same key and chunk reuse the open stream as is. The same key with another chunk
            // closes it; a different key resets it.
            if (key != null && key.compareTo(GameState.dataPath) == 0) {
                if (GameState.chunkIndex == chunk) {
                    return GameState.dataStream;
                }
                GameState.closeStream();
            } else {
                GameState.resetStream();
            }
        }
        if (GameState.dataStream == null) {
            try {
                String path;
                // Chunks above 0 live in separate files: key "data" with chunk 2 opens "data.2".
                if (chunk > 0) {
                    path = key + "." + chunk;
                } else {
                    path = key;
                }
                InputStream stream = openStream(path);
                GameState.chunkIndex = chunk;
                GameState.streamMarkable = stream.markSupported();
                // Chunk 0 starts with a 2-byte little-endian entry count followed by one 4-byte
                // little-endian offset per entry. readCount begins at the first entry's offset,
                // matching the position the offsets count from.
                if (chunk == 0) {
                    GameState.dataPath = path;
                    GameState.chunkSize = stream.available();
                    int count = (stream.read() & 255) + ((stream.read() & 255) << 8);
                    GameState.entryCount = (short)count;
                    stream.available();
                    GameState.dataCache = new int[count];
                    for (int i = 0; i < count; i++) {
                        int entryOffset = (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                        GameState.dataCache[i] = entryOffset;
                    }
                    GameState.readCount = GameState.dataCache[0];
                } else {
                    GameState.readCount = 0;
                }
                GameState.dataStream = stream;
            }
            catch (Throwable throwable) {
            }
        }
        return GameState.dataStream;
    }

    // Header byte: low 3 bits select byte/short/int or nested arrays, bit 3 a 16-bit count,
    // the high nibble the stored element size.
    private static Object readArray(InputStream stream) {
        // Example header 0x1A: elementSize 1, bit 3 set so the count is 16-bit, kind 2, giving an
        // int array filled from signed 16-bit values.
        Object result;
        try {
            int header = GameState.readCountedByte(stream);
            int elementSize = header >> 4;
            int kind = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = GameState.readShort(stream);
            } else {
                count = GameState.readCountedByte(stream);
            }
            switch (kind) {
                case 0: {
                    byte[] bytes = new byte[count];
                    result = bytes;
                    for (int i = 0; i < count; i++) {
                        bytes[i] = (byte)GameState.readCountedByte(stream);
                    }
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    result = shorts;
                    // An elementSize of 0 stores one byte per element, sign-extended through the
                    // byte cast.
                    if (elementSize == 0) {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (byte)GameState.readCountedByte(stream);
                        }
                        break;
                    }
                    for (int i = 0; i < count; i++) {
                        shorts[i] = (short)GameState.readShort(stream);
                    }
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    result = ints;
                    if (elementSize == 0) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (byte)GameState.readCountedByte(stream);
                        }
                        break;
                    }
                    if (elementSize == 1) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (short)GameState.readShort(stream);
                        }
                        break;
                    }
                    for (int i = 0; i < count; i++) {
                        ints[i] = GameState.readCountedByte(stream) & 0xff | (GameState.readCountedByte(stream) & 0xff) << 8
                                | ((GameState.readCountedByte(stream) & 0xff) << 16 | (GameState.readCountedByte(stream) & 0xff) << 24);
                    }
                    break;
                }
                // Kinds 3 to 7 build nested arrays whose element type comes from kind & 3.
                // elementSize 2 gives one nesting level, anything else two, and each element is
                // decoded by a recursive call.
                default: {
                    Object[] arrays;
                    switch (kind & 3) {
                        case 0:
                            if (elementSize == 2) {
                                arrays = new byte[count][];
                            } else {
                                arrays = new byte[count][][];
                            }
                            break;
                        case 1:
                            if (elementSize == 2) {
                                arrays = new short[count][];
                            } else {
                                arrays = new short[count][][];
                            }
                            break;
                        default:
                            if (elementSize == 2) {
                                arrays = new int[count][];
                            } else {
                                arrays = new int[count][][];
                            }
                            break;
                    }
                    result = arrays;
                    for (int i = 0; i < count; i++) {
                        arrays[i] = GameState.readArray(stream);
                    }
                    break;
                }
            }
        }
        catch (Exception exception) {
            result = null;
        }
        return result;
    }

    // Replaces each "%sN" in the pattern with args[N].
    private static String formatMessage(String pattern, String[] args) {
        // 37 is '%' and 48 is '0'. Example: "Lv %s0/%s1" with {"3","8"} gives "Lv 3/8".
        int pos = 0;
        String result = "";
        if (pattern.indexOf(37) < 0) {
            result = pattern;
        } else {
            int start = 0;
            do {
                int argIndex = -1;
                if ((pos = pattern.indexOf(37, pos)) < 0 || pos == pattern.length() - 1) {
                    result = result + pattern.substring(start);
                    pos = -1;
                    continue;
                }
                // A '%' not followed by 's' and a digit stays in the text, because start is not
                // moved past it.
                if (pattern.charAt(pos + 1) != 's') {
                    ++pos;
                    continue;
                }
                if (pos + 2 < pattern.length()) {
                    // Only one digit is read, so "%s12" inserts args[1] followed by a literal "2".
                    argIndex = pattern.charAt(pos + 2) - 48;
                }
                if (argIndex < 0 || argIndex > 9) {
                    ++pos;
                    continue;
                }
                result = result + pattern.substring(start, pos) + args[argIndex];
                start = pos + 3;
                pos = start;
            } while (pos >= 0);
        }
        return result;
    }

    public static void playSound(int channel, int soundId, boolean loop) {
        // keyTable holds three ints per sound. Entry 0 is the track and must be non-negative, and
        // entry 2 is passed to startTrack and recorded in counters for the channel.
        if (Input.keyTable[soundId * 3] >= 0) {
            try {
                if (GameState.musicOn) {
                    if (channel == 1) {
                        GameState.flagD = true;
                    }
                    // A looping request passes 0, a one-shot passes 1. Nothing plays while musicOn
                    // is false.
                    Audio.startTrack(channel, Input.keyTable[soundId * 3], loop ? 0 : 1, 100, Input.keyTable[soundId * 3 + 2]);
                    GameState.counters[channel] = Input.keyTable[soundId * 3 + 2];
                }
            }
            catch (Exception exception) {
                try {
                    // If starting the track throws, the sound is reloaded from "/4" and the level
                    // is reset; any failure there is ignored.
                    Audio.loadSound("/4", Input.keyTable[soundId * 3], true);
                    GameState.resetLevel();
                }
                catch (Exception ignored) {}
            }
        }
    }

    private static void drawLabel(int textId, int group, short[] layout, int x, int y) {
        String label = getString(textId);
        drawSpriteLabel(label, layout, x, y, -1);
    }

    // Draws a text clipped to its box; with scroll set, text wider than the box scrolls left.
    private static void drawLabelEx(int textId, int group, short[] layout, int x, int y, boolean scroll) {
        // Layout fields: [1] scroll slot, [2] and [3] offset from the computed origin, [5] box
        // width, [6] box height, [8] text style, where a negative value keeps the current style.
        String text = getString(textId);
        short scrollSlot = layout[1];
        short boxWidth = layout[5];
        short boxHeight = layout[6];
        short style = layout[8];
        int[] origin = GameState.computeOffset(layout[12], layout[13], layout[14], 0, 0);
        int left = origin[0] + layout[2];
        int top = origin[1] + layout[3];
        int savedClipX = getClipX(graphics);
        int savedClipY = getClipY(graphics);
        int savedClipWidth = getClipWidth(graphics);
        int savedClipHeight = getClipHeight(graphics);
        // The clip height is the font's slot height plus slot width, not the box height.
        int lineHeight = layouts[80].getSlotHeight() + layouts[80].getSlotWidth();
        GameState.drawClipRect(graphics, left, top, boxWidth, lineHeight);
        layouts[80].setText(text, null);
        // The text width is read from GameLayout.frameTicks after setText, so setText must come
        // first.
        short textWidth = (short)GameLayout.frameTicks;
        if (scroll) {
            if (textWidth > layout[5]) {
                // Moves 2 pixels per call and wraps to 0 once the text is fully off the left. With
                // width 150 the offset runs 0, -2, ..., -152, then back to 0.
                GameState.offsets[scrollSlot] -= 2;
                if (GameState.offsets[scrollSlot] < -textWidth) {
                    GameState.offsets[scrollSlot] = 0;
                }
            }
        } else {
            GameState.offsets[scrollSlot] = 0;
        }
        // The text is placed at the vertical middle of the box with anchor 6.
        int textY = top + boxHeight / 2;
        int textX = left + GameState.offsets[scrollSlot];
        int savedStyle = layouts[80].countFlagged();
        if (style >= 0) {
            layouts[80].setStyle(style);
        }
        layouts[80].drawText(graphics, text, textX, textY, 6);
        // Restores the font style and the caller's clip so later drawing is unaffected.
        layouts[80].setStyle(savedStyle);
        GameState.drawClipRect(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    static final void setFlag(int index, boolean value) {
        // Java masks shift counts to 5 bits, so index 33 sets the same bit as index 1.
        GameState.activeMask |= 1 << index;
        // Only indices whose bit lies in 0 to 4 also mark dirtyFlags.
        if ((1 << index & 31) != 0) {
            GameState.dirtyFlags |= 1 << index;
        }
    }

    public static void setSelection(int trigger, boolean saveData, boolean idle, boolean loadingState) {
        // A negative trigger leaves all state unchanged.
        if (trigger >= 0) {
            ScreenPos.offset = 0;
            GameState.hasSaveData = saveData;
            GameState.loading = loadingState;
            if (busyFlag) {
                ScreenPos.owner.reset();
            }
            if (saveData || idle) {
                idleTicks = 30;
            }
            GameState.cooldowns[trigger] = 0;
            // Choosing a trigger other than the pending one marks the pending index -2.
            if (GameState.pendingIndex >= 0 && trigger != GameState.pendingIndex) {
                GameState.pendingIndex = -2;
            }
            // The cursor mode depends on save data first, then on cameraY being 34.
            if (GameState.hasSaveData) {
                GameState.setCursor(5, -2, false);
            } else if (GameState.cameraY == 34) {
                GameState.setCursor(-1, -1, false);
            } else {
                GameState.setCursor(-1, -2, false);
            }
            GameState.currentTrigger = trigger;
        }
    }

    private static void setItems(int listId, int[] items, int visible) {
        GameState.activeCount = items.length;
        int i = 0;
        // Copies into cellFlags instead of keeping the caller's array.
        while (i < GameState.activeCount) {
            GameState.cellFlags[i] = items[i];
            ++i;
        }
        GameState.clipHeight = 0;
        GameState.visibleCount = visible;
        // A negative listId starts at 0; otherwise the saved cursor is restored and reset to 0 if
        // it is past the end.
        GameState.selectedIndex = listId < 0 ? 0 : GameState.cursorIndex[listId];
        if (GameState.selectedIndex >= GameState.activeCount) {
            GameState.selectedIndex = 0;
        }
        // Scrolls so the selection sits in the last visible slot: with 4 visible and selection 6,
        // clipHeight becomes 3.
        if (GameState.selectedIndex > GameState.visibleCount - 1) {
            GameState.clipHeight = GameState.selectedIndex - (GameState.visibleCount - 1);
        }
    }

    private static void createSpriteSlot(int slot, short[] layout) {
        // The sheet comes from layout[5]; the frame from layout[7] is applied only when it is 0 or
        // more.
        GameState.cellSprites[slot] = new Audio(GameState.spriteSheets[layout[5]], 0, 0);
        if (layout[7] > -1) {
            GameState.cellSprites[slot].setFrame(layout[7], -1);
        }
    }
}
