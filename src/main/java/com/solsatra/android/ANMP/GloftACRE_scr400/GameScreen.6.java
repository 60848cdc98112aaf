/*
 * Holds the shared static state and helpers of a game screen that loads resources, parses text and
 * animation tables, and draws menus and overlays. Resource loaders call openResource first.
 * readChunkLength then looks a chunk up in chunkIndex, picks its segment by chunkSize, skips
 * forward from bytesRead and consumes the chunk's header byte, after which openChunkStream or
 * loadChunkData read the body from resourceStream. Parsed tables (menuStrings, animationData,
 * offsetTable, actorFlags) and saved data (scoreData, guildData) stay in static fields for later
 * lookups. Drawing helpers share screenGraphics, the sprites and spriteSheets arrays and the
 * layoutData rows, and computeMenuOffset eases layout positions by transitionTimer and difficulty.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import java.io.IOException;
import java.io.InputStream;

/**
 * Nearly every member is static, so all instances share one set of the fields below.
 */
public final class GameScreen extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
    static int loadStep;
    public static Cursor activeMenu;
    public static int currentState;
    public static int textMode;
    public static int subState;
    /**
     * Set by pauseGame and cleared by resumeGame; while set, hasPendingInput reports true.
     */
    public static boolean levelDirty;
    static int animationTick;
    public static boolean needsRedraw;
    static boolean cursorsInitialized;
    public static boolean overlayHidden;
    private static int difficulty;
    private static int transitionTimer;
    static int lastByte;
    /**
     * Read from index keyCount - 1 downwards; an entry equal to 1 marks a scene for
     * findLastFlaggedScene.
     */
    private static byte[] sceneFlags;
    /**
     * One entry per animation, created by initAnimations; any entry of zero or more makes
     * hasPendingInput return true.
     */
    private static short[] actorFlags;
    /**
     * Per-animation 16-bit id read little-endian from the animation table.
     */
    private static short[] animIndexTable;
    /**
     * Bits 0 and 1 are tested by findNextFlaggedIndex; bit 5 (value 32) lets buildSpriteFlagMask
     * count cached palettes too.
     */
    private static byte[] flagsByte;
    private static byte[] resourceFlags;
    /**
     * Indexed [animation][sequence]; each block is the raw sequence bytes followed by two bytes
     * holding the frames offset, low byte first.
     */
    private static byte[][][] animationData;
    private static String statusText;
    /**
     * Offset of the frame data inside each sequence block, the same value appended to the block in
     * animationData.
     */
    private static int[][] offsetTable;
    private static boolean inDrawMode;
    public static Sprite[] sprites;
    private static String resourceName;
    private static int chunkCounter;
    private static int chunkSize;
    /**
     * Absolute start offsets of chunks; entry n + 1 marks where chunk n ends, so the table needs
     * one entry past the last chunk.
     */
    private static int[] chunkIndex;
    private static InputStream currentStream;
    /**
     * Position already consumed in the open segment; readChunkLength skips forward relative to it
     * and leaves it just past the header byte.
     */
    private static int bytesRead;
    /**
     * True when the chunk header byte met the 127 threshold in readChunkLength.
     */
    private static boolean streamFlag;
    private static InputStream resourceStream;
    public static Graphics screenGraphics = null;
    static int screenWidth = 400;
    static int screenHeight = 240;
    /**
     * Number of sceneFlags entries that findLastFlaggedScene scans.
     */
    private static int keyCount = 24;
    private static int bytesRead2;
    static int spriteFlags;
    static int[][] configTable;
    /**
     * Only its low five bits are cleared, by processSpriteFlag.
     */
    private static int dirtyMask;
    private static int lastMenuState;
    private static int lastState;
    private static boolean animTick2;
    private static int bannerStep;
    public static final int[] colorTable;
    private static String[] menuStrings;
    private static byte[] scoreData;
    public static int highlightIndex;
    public static int activeIndex;
    public static byte[] guildData;
    static short[][][] layoutData;
    static Sprite[] spriteSheets;
    private static Cursor[] animCursors;
    static int colorValue;
    private static boolean overlaySuppressed;
    private static int scrollValue;
    public static int originX;
    public static int originY;

    // Dims the screen and, for a valid text id, draws it as a title bar.
    private void drawDimmedOverlay(int titleId) {
        // The game scene is redrawn first so the dimming rectangle lies over the current frame.
        renderGame();
        setColor(-1342177280);
        fillColorRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        if(titleId > -1) {
            setColor(-1996554240);
            fillColorRect(screenGraphics, 0, 13, screenWidth, 30);
            // Sprite 77's palette is saved and restored around the title so other users of that
            // font see no change.
            int palette = sprites[77].getPalette();
            sprites[77].setPalette(0);
            // The title is centred horizontally and placed 18 pixels below the top margin, inside
            // the band filled just above.
            sprites[77].drawString(screenGraphics, getString(titleId), screenWidth >> 1, Listener.TOP_MARGIN + 10 + 8, 3);
            sprites[77].setPalette(palette);
        }
        // Returning to sub-state 0 clears the suppression, so the full-canvas fill below runs
        // again.
        if(subState == 0) {
            overlaySuppressed = false;
        }
        // With neither flag set, the whole canvas is filled with the current colour and the frame
        // is presented.
        if(!overlayHidden && !overlaySuppressed) {
            int width = Frame.CANVAS_WIDTH;
            int height = Frame.CANVAS_HEIGHT;
            fillCanvasRect(screenGraphics, 0, 0, width, height);
            presentFrame();
        }
    }

    /**
     * Returns the first index from the given start up to 82 whose flag byte has bit 0 or 1 set, or
     * -1; a start of 83 or more returns -1 at once. With flags[5] = 0 and flags[6] = 2, a start of
     * 5 gives 6.
     */
    private static int findNextFlaggedIndex(int index) {
        for(; index < 83; ++index) {
            if((flagsByte[index] & 3) != 0) {
                return index;
            }
        }

        return -1;
    }

    /**
     * inDrawMode is cleared when the level flag is set or when nothing is pending, but left as it
     * is when an actor entry makes the result true; a null actorFlags counts as nothing pending.
     */
    public static boolean hasPendingInput() {
        if(levelDirty) {
            inDrawMode = false;
            return true;
        }
        if(actorFlags != null) {
            for(int i = 0; i < actorFlags.length; ++i) {
                if(actorFlags[i] >= 0) {
                    return true;
                }
            }
        }
        inDrawMode = false;
        return false;
    }

    /**
     * Bit i of the result is set for each of palettes 0 to 15 the sprite has, so palettes 0 and 2
     * give 5; a missing sprite gives 0.
     */
    private static int buildSpriteFlagMask(int index) {
        int result = 0;
        if(sprites[index] == null) {
            result = 0;
        }
        else {
            for(int i = 0; i < 16; ++i) {
                if(sprites[index].hasPalette(i) || (flagsByte[index] & 32) != 0 && sprites[index].hasCachedPalette(i)) {
                    result |= 1 << i;
                }
            }
        }

        return result;
    }

    public static void pauseGame() {
        levelDirty = true;
    }

    /**
     * Scans downward, so the highest flagged index wins; -1 when none of the keyCount entries
     * equals 1.
     */
    public static int findLastFlaggedScene() {
        int i = keyCount;
        while(--i >= 0) {
            if(sceneFlags[i] == 1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same scan as findNextFlaggedIndex but over 47 entries, accepting any non-zero flag.
     */
    private static int findNextMatchingIndex(int index) {
        for(; index < 47; ++index) {
            if(resourceFlags[index] != 0) {
                return index;
            }
        }

        return -1;
    }

    private static int getKeyPriority(int keyCode) {
        // Codes 204 and 206 keep this starting value of 10, while any code outside 201 to 210 gets
        // 0; for example 203 gives 12 and 208 gives 1.
        int priority = 10;
        switch(keyCode) {
            case 201:
                priority = 7;
                break;
            case 202:
                priority = 8;
                break;
            case 203:
                priority = 12;
                break;
            case 204:
            case 206:
                break;
            case 205:
                priority = 13;
                break;
            case 207:
                priority = 13;
                break;
            case 208:
                priority = 1;
                break;
            case 209:
                priority = 14;
                break;
            case 210:
                priority = 14;
                break;
            default:
                priority = 0;
                break;
        }

        return priority;
    }

    // Byte length of an animation command whose code is 100 or above.
    private static int getExtendedCommandSize(int command) {
        // Codes start at 100, so code 103 reads COMMAND_SIZES[3].
        return Effect.COMMAND_SIZES[command - 100];
    }

    // Seeks the resource stream to the start of a chunk and returns its length.
    private static int readChunkLength(int chunkId) {
        int chunkStart = chunkIndex[chunkId];
        // The one byte left out of the length is the header byte read below; chunkIndex values 100
        // and 150 give a length of 49.
        int chunkLength = chunkIndex[chunkId + 1] - chunkStart - 1;
        int chunkNr = 0;

        try {
            // Turns the absolute offset into a segment number and an offset inside it: with
            // chunkSize 1000, offset 2500 becomes segment 2 at 500. The test is strict, so an
            // offset equal to chunkSize stays in segment 0.
            while(chunkStart > chunkSize) {
                chunkStart -= chunkSize;
                ++chunkNr;
            }

            InputStream is = openSegment(resourceName, chunkNr, null, 0);
            is.available();
            // Streams can only skip forward, so when the current position is already past the
            // target the segment is closed and opened again.
            if(bytesRead > chunkStart) {
                closeStream();
                is = openSegment(resourceName, chunkNr, null, 0);
            }

            is.skip(chunkStart - bytesRead);
            // The read value is cast to byte first, so it lies in -128 to 127 and the test only
            // holds for a header of exactly 127, which leaves lastByte at 0 and sets streamFlag.
            if((lastByte = (byte)is.read()) >= 127) {
                lastByte -= 127;
                streamFlag = true;
            }
            else {
                streamFlag = false;
            }
            // Records the position just after the header so later reads and skips count from
            // there.
            bytesRead = chunkStart + 1;
        } catch(Throwable e) {
        }

        // Any failure while positioning is ignored; the length from the index is returned
        // regardless.
        return chunkLength;
    }

    private static int openChunkStream(int chunkId) {
        // Positions the stream at the chunk body, then caps the length at what the stream reports
        // available; if available() throws, the cap is 0.
        int size = readChunkLength(chunkId);
        int available = 0;
        currentStream = resourceStream;
        try {
            available = resourceStream.available();
        } catch(Throwable e) {
        }

        return size > available ? available : size;
    }

    public static void resumeGame() {
        levelDirty = false;
    }

    /**
     * State 0 sets up the cursor and text, state 1 advances it on input, state 2 draws it and
     * state 3 drops it, so state 0 must run before 1 and 2.
     */
    private void updateMenuState(int state) {
        if(state == 0) {
            setScrollState(-1, 4, false);
            needsRedraw = true;
            (activeMenu = new Cursor(sprites[53], 0, 0)).setAnimation(0, 1);
            setInputMask(32);
            // The text is wrapped to a width of 168 using the font in sprites[77].
            statusText = sprites[77].wrapText(getString(152), 168);
        }

        if(state == 1) {
            int key = getPressedKey();
            // Key codes 18, 5 and 11 all count as confirm.
            boolean confirmed = key == 18 || key == 5 || key == 11;
            // The cursor plays animation 0 once, then loops animation 1 until confirm, then plays
            // 2 once, and requests action 27 only after 2 has finished.
            if(activeMenu.currentAnim == 0 && activeMenu.isAnimationDone()) {
                activeMenu.setAnimation(1, -1);
            }
            else if(activeMenu.currentAnim == 1 && confirmed) {
                activeMenu.setAnimation(2, 1);
            }
            else if(activeMenu.currentAnim == 2 && activeMenu.isAnimationDone()) {
                requestAction(27);
            }

            needsRedraw = true;
        }

        if(state == 2) {
            GameApp.setMode(0);
            renderGame();
            if(activeMenu != null) {
                activeMenu.draw();
                // Sheet 23 is drawn with animation currentAnim + 39, so its animations 39 to 41
                // follow cursor animations 0 to 2, using the cursor's current frame at (0, 66).
                sprites[23].drawAnimFrame(screenGraphics, activeMenu.currentAnim + 39, activeMenu.currentFrame, 0, 66, 0, 0, 0);
                // The cursor advances after it is drawn, so each frame shows the state from the
                // previous update.
                activeMenu.update(animationTick);
                if(activeMenu.currentAnim == 1) {
                    // blinking prompt
                    if((System.currentTimeMillis() & 0x200L) != 0L) {
                        int palette = sprites[77].getPalette();
                        sprites[77].setPalette(4);
                        sprites[77].drawString(screenGraphics, getString(83), Frame.CANVAS_WIDTH >> 1, 150, 1);
                        sprites[77].setPalette(palette);
                    }
                    // Line breaks are computed each frame at width 161 for the same string.
                    short[] lineBreaks = sprites[77].computeLineBreaks(getString(152), 161, true);
                    sprites[77].drawWrappedString(screenGraphics, getString(152), lineBreaks, 200, 80, 0, 3, 17, -1);
                }
            }
        }

        if(state == 3) {
            // After this the drawing branch only renders the scene, because it needs a non-null
            // cursor.
            activeMenu = null;
        }
    }

    protected static void initCursors() {
        // The flag makes Cursor.initStatics run only once however often this is called.
        if(!cursorsInitialized) {
            cursorsInitialized = true;
            Cursor.initStatics();
        }
    }

    private static void loadScores() {
        scoreData = null;
        if((scoreData = readResourceBytes("AC3_SCORE")) == null) {
            // No saved scores yields 27 records of 3 bytes, each a short of -1 followed by a byte
            // of -1.
            scoreData = new byte[81];
            for(int i = 0; i < scoreData.length; i += 3) {
                writeShort(scoreData, i, (short) -1);
                writeByte(scoreData, i + 2, (byte) -1);
            }
        }
    }

    private static void loadGuild() {
        guildData = null;
        if((guildData = readResourceBytes("AC3_GUILD")) == null) {
            // No saved guild data yields 264 zero bytes.
            guildData = new byte[264];
        }
    }

    private static void loadSpriteSheets() {
        // Sheets 9, 7, 6 and 8 are reloaded on every call; sheet 1 is reused with its cache
        // cleared; the rest load only while still null.
        spriteSheets[9] = loadSpriteSheet(9, 1, true, true);
        if(spriteSheets[1] == null) {
            spriteSheets[1] = loadSpriteSheet(1, 1, true, false);
        }
        else {
            spriteSheets[1].clearCache(0, 0, -1, -1);
        }
        if(spriteSheets[2] == null) {
            spriteSheets[2] = loadSpriteSheet(2, 1, true, true);
        }
        if(spriteSheets[3] == null) {
            spriteSheets[3] = loadSpriteSheet(3, 1, true, true);
        }
        if(spriteSheets[4] == null) {
            spriteSheets[4] = loadSpriteSheet(4, 1, true, true);
        }
        if(spriteSheets[5] == null) {
            spriteSheets[5] = loadSpriteSheet(5, 1, true, true);
        }
        if(spriteSheets[10] == null) {
            spriteSheets[10] = loadSpriteSheet(10, 1, true, true);
        }
        if(spriteSheets[11] == null) {
            spriteSheets[11] = loadSpriteSheet(11, 1, false, false);
        }
        spriteSheets[7] = loadSpriteSheet(7, 1, true, true);
        // Sheet 6 is the only one loaded with 3 as its second argument.
        spriteSheets[6] = loadSpriteSheet(6, 3, true, true);
        spriteSheets[8] = loadSpriteSheet(8, 1, true, true);
    }

    private static void resetTransition() {
        // With both at zero, computeMenuOffset runs in its mode-0 branch.
        transitionTimer = 0;
        difficulty = 0;
    }

    static byte readByteAt(byte[] buffer, int offset) {
        return buffer[offset];
    }

    private static int readCountedByte(InputStream is) throws IOException {
        int result = is.read();
        // Only real bytes are counted; the end-of-stream value -1 leaves bytesRead2 unchanged.
        if(result >= 0) {
            ++bytesRead2;
        }

        return result;
    }

    private static void setScrollState(int state, int menuState, boolean refresh) {
        GameScreen.lastMenuState = menuState;
        GameScreen.lastState = state;
        GameScreen.animTick2 = refresh;
        // The test can never hold, so the method only records the three values.
        if(bannerStep != -1 && bannerStep == -1) {
        }
    }

    private static void drawLayoutLabelById(int textId, int unused1, short[] layout, int unused2, int unused3) {
        // The three int arguments are ignored; the label is drawn at zero offset with the layout's
        // own palette, since -1 selects layout[8].
        drawLayoutLabel(getString(textId), layout, 0, 0, -1);
    }

    static final void processSpriteFlag(int index, boolean refresh) {
        // Index 0 only raises configTable[0][3] to at least 2, unless that entry is already 3, in
        // which case index 0 takes the bit-clearing path instead.
        if(index == 0 && configTable[0][3] != 3) {
            if(configTable[0][3] < 2) {
                configTable[0][3] = 2;
            }
        }
        else {
            spriteFlags &= ~(1 << index);
            // The 0x1f mask limits dirtyMask clearing to indices 0 to 4; index 3, for example,
            // clears bit value 8 in both masks.
            if((1 << index & 0x1f) != 0) {
                dirtyMask &= ~(1 << index);
            }
        }

        // The sprite is refreshed only on request, after the flag changes.
        if(refresh) {
            refreshSprite(index);
        }
    }

    static final void fillCanvasRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static final void drawCanvasRect(Graphics graphics, int x, int y, int w, int h, int op, int param) {
        graphics.drawRect(x, y, w, h, op, param);
    }

    // Draws an anti-aliased line whose alpha runs from one end value to the other.
    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2) {
        int dX = x2 - x1;
        int dY = y2 - y1;
        // Steps along the longer axis: x-major when |dx| > |dy|, otherwise y-major, which includes
        // equal spans and a single point.
        if((dX < 0 ? -dX : dX) > (dY < 0 ? -dY : dY)) {
            int endAlpha;
            int startX;
            int endY;
            // Endpoints are ordered so the loop always runs from smaller to larger x, with alphas
            // and y swapped to match.
            if(x2 < x1) {
                endAlpha = alpha1;
                startX = x2;
                endY = y1;
            }
            else {
                startX = x1;
                endAlpha = alpha2;
                x1 = x2;
                endY = y2;
                alpha2 = alpha1;
                y2 = y1;
            }
            // from here x1 is the end x, y2 the start y and alpha2 the start alpha
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int stepY;
            if(spanX != 0) {
                // The slope is 16.16 fixed point: spanY 3 over spanX 6 gives 32768, half a pixel
                // per column.
                stepY = (spanY << 16) / spanX;
            }
            else {
                stepY = 0;
            }
            // The start already includes one step, so the first column drawn sits one step past
            // the start y.
            int posY = (y2 << 16) + 0 + stepY;
            int stepAlpha;
            if(spanX != 0) {
                // Alpha also steps in 16.16; going from 255 to 0 over 255 columns steps by -65536,
                // one unit per column.
                stepAlpha = (endAlpha - alpha2 << 16) / spanX;
            }
            else {
                stepAlpha = 0;
            }
            int[] buffer = Sprite.getTempBuffer((int[]) null);
            int alpha = alpha2 << 16;
            int x;
            // Columns are clamped to the clip, and the skipped columns below advance y and alpha
            // so the visible part keeps the same gradient.
            if(startX > graphics.getClipX()) {
                x = startX;
            }
            else {
                x = graphics.getClipX();
            }
            if(x1 >= graphics.getClipX() + graphics.getClipWidth()) {
                x1 = graphics.getClipX() + graphics.getClipWidth();
            }
            int skipped = x - startX;
            int curY = posY + stepY * skipped;
            int curAlpha = alpha + skipped * stepAlpha;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();
            boolean drawn = false;
            for(; x < x1; ++x) {
                int pixelY = curY >> 16;
                // Along an x-major line y moves one way, so once drawing has started a row outside
                // the clip means the rest is outside too and the method returns.
                if(pixelY >= clipTop && pixelY < clipBottom) {
                    drawn = true;
                    int fraction = 0xffff & curY;
                    // The two rows share alpha by the sub-pixel fraction; masking keeps bits 24 to
                    // 31 of weight times the 16.16 alpha, about weight × alpha / 256, so weight
                    // 128 with alpha 255 gives 127.
                    buffer[0] = (65535 - fraction >> 8) * curAlpha & ~0xffffff | color;
                    buffer[1] = (fraction >> 8) * curAlpha & ~0xffffff | color;
                    // The pair is passed as a block 1 wide and 2 high at (x, pixelY).
                    drawRgb(graphics, buffer, 0, 1, x, pixelY, 1, 2, true, true, 0, -1, true);
                    curY += stepY;
                    curAlpha += stepAlpha;
                }
                else {
                    curY += stepY;
                    curAlpha += stepAlpha;
                    if(drawn) {
                        return;
                    }
                }
            }
        }
        else {
            int endAlpha;
            int startX;
            int endY;
            // Same ordering as the x-major case, but by y, so the loop runs downward.
            if(y2 < y1) {
                endAlpha = alpha1;
                startX = x2;
                endY = y1;
            }
            else {
                startX = x1;
                endAlpha = alpha2;
                x1 = x2;
                endY = y2;
                alpha2 = alpha1;
                y2 = y1;
            }
            // from here x1 is the end x, y2 the start y and alpha2 the start alpha
            int spanX = x1 - startX;
            int spanY = endY - y2;
            int stepX;
            if(spanY != 0) {
                stepX = (spanX << 16) / spanY;
            }
            else {
                stepX = 0;
            }
            // The start x already includes one step, as in the x-major case.
            int posX = (startX << 16) + 0 + stepX;
            int stepAlpha;
            if(spanY != 0) {
                stepAlpha = (endAlpha - alpha2 << 16) / spanY;
            }
            else {
                stepAlpha = 0;
            }
            int alpha = alpha2 << 16;
            // This branch fills the shared Sprite.lineBuffer instead of a temporary buffer.
            int[] lineBuffer = Sprite.lineBuffer;
            int y;
            if(y2 > graphics.getClipY()) {
                y = y2;
            }
            else {
                y = graphics.getClipY();
            }
            // Rows stop at the clip bottom; rows above the clip are skipped with x and alpha
            // advanced to match.
            if(endY >= graphics.getClipY() + graphics.getClipHeight()) {
                endY = graphics.getClipY() + graphics.getClipHeight();
            }
            int skipped = y - y2;
            int curX = posX + stepX * skipped;
            int curAlpha = alpha + skipped * stepAlpha;
            int clipRight = graphics.getClipX() + graphics.getClipWidth();
            int clipLeft = graphics.getClipX();
            boolean drawn = false;
            for(; y < endY; ++y) {
                int pixelX = curX >> 16;
                if(pixelX >= clipLeft && pixelX < clipRight) {
                    drawn = true;
                    int fraction = 0xffff & curX;
                    // Here the weights split alpha between the left and right pixels of the row.
                    lineBuffer[0] = (65535 - fraction >> 8) * curAlpha & ~0xffffff | color;
                    lineBuffer[1] = (fraction >> 8) * curAlpha & ~0xffffff | color;
                    // The pair is passed as a block 2 wide and 1 high at (pixelX, y).
                    drawRgb(graphics, lineBuffer, 0, 2, pixelX, y, 2, 1, true, true, 0, -1, true);
                    curX += stepX;
                    curAlpha += stepAlpha;
                }
                else {
                    curX += stepX;
                    curAlpha += stepAlpha;
                    if(drawn) {
                        return;
                    }
                }
            }
        }
    }

    // Reads the table of menu strings stored as UTF-8 with cumulative end offsets.
    private static void loadMenuStrings(String fileName, int unused) {
        openResource(fileName);
        // Positions the stream at chunk 0 before the header and counts are read.
        openChunkStream(0);
        readHeaderValue();
        int textCount = readInt();
        new StringBuffer().append("LoadMenuString textCount=").append(textCount);
        menuStrings = new String[textCount];
        // Offsets are end positions: offsets {3, 8} make string 0 bytes 0 to 2 and string 1 bytes
        // 3 to 7.
        int[] offsets = new int[textCount];
        for(int i = 0; i < textCount; ++i) {
            offsets[i] = readInt();
        }
        // textCount must be at least 1, since offsets[textCount - 1] gives the total byte count.
        int size = offsets[textCount - 1];
        byte[] data = new byte[size];
        readBytes(data, 0, size);
        // Resources are released once the bytes are in memory; decoding needs only data.
        releaseResources();
        int i = 0;
        // A decoding exception ends the loop and leaves that entry and all later ones null.
        while(i < textCount) {
            try {
                if(i == 0) {
                    menuStrings[i] = new String(data, 0, offsets[i], "UTF-8");
                }
                else {
                    menuStrings[i] = new String(data, offsets[i - 1], offsets[i] - offsets[i - 1], "UTF-8");
                }
                ++i;
                continue;
            } catch(Exception e) {
            }
            break;
        }
    }

    private static void drawPopupText(String text, int unused1, int layoutIndex, int unused2, int unused3, int unused4) {
        // Row 19 of layoutData holds the popup layouts; the four int arguments are ignored.
        drawLayoutText(text, layoutData[19][layoutIndex], 0, 0, 0);
    }

    private static void drawLayoutLabel(String text, short[] layout, int x, int y, int palette) {
        // layout[12] is the easing delay and layout[13], layout[14] the offsets it scales; the
        // result is added to layout[2], layout[3].
        int[] offset = computeMenuOffset(layout[12], layout[13], layout[14], x, y);
        int posX = offset[0];
        int posY = offset[1];
        short anchor = layout[9];
        // A negative palette argument falls back to layout[8].
        drawText(text, posX + layout[2], layout[3] + posY, layout[5], layout[6], layout[10], anchor, palette < 0 ? (int) layout[8] : palette);
    }

    // Splits the animation table into one byte block per sequence; each block ends with its data offset.
    private static void initAnimations(byte[] data) {
        // Null data changes nothing, leaving the previous tables and actorFlags in place.
        if(data != null) {
            short count = (short) data[0];
            animationData = new byte[count][][];
            animIndexTable = new short[count];
            offsetTable = new int[count][];
            int pos = 0 + 1;
            for(int anim = 0; anim < count; ++anim) {
                // Each animation starts with a little-endian id, then a sequence count byte
                // followed by two bytes that are skipped.
                animIndexTable[anim] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                byte sequenceCount = data[pos];
                animationData[anim] = new byte[sequenceCount][];
                offsetTable[anim] = new int[sequenceCount];
                pos = pos + 1 + 2;
                int sequence = 0;
                while(sequence < sequenceCount) {
                    byte type = data[pos];
                    // Each sequence has a type byte and one more byte; types 2 and 3 carry two
                    // extra bytes before the little-endian frame count.
                    int framesStart = pos + 1 + 1;
                    switch(type) {
                        case 2:
                            framesStart += 2;
                            break;
                        case 3:
                            framesStart += 2;
                            break;
                        default:
                            break;
                    }
                    short frameCount = (short) ((data[framesStart] & 0xff) + ((data[framesStart + 1] & 0xff) << 8));
                    framesStart += 2;
                    int end = framesStart;
                    for(int frame = 0; frame < frameCount; ++frame) {
                        // Each frame has two bytes, then a command count byte, then that many
                        // commands whose sizes decide where the next frame begins.
                        end += 2;
                        byte commandCount = data[end];
                        ++end;
                        for(int c = 0; c < commandCount; ++c) {
                            int next = end + 1;
                            byte command = data[end];
                            if(command >= 100) {
                                end = getExtendedCommandSize(command) + next;
                            }
                            else {
                                switch(command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        end = next + 2 + 2;
                                        break;
                                    case 22:
                                        end = next + 2;
                                        break;
                                    case 23:
                                    case 24:
                                    case 43:
                                    case 44:
                                        end = next + 4;
                                        break;
                                    case 25:
                                        end = next + 2;
                                        break;
                                    case 32:
                                    case 42:
                                        end = next + 1;
                                        break;
                                    case 34:
                                    case 35:
                                    case 36:
                                        // Codes 34, 35 and 36 take 4, 6 and 8 bytes.
                                        end = ((command - 34) % 3 + 1 << 1) + 2 + next;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        // Codes 37, 38 and 39 take 2, 4 and 6 bytes, the same
                                        // pattern without the extra 2.
                                        end = ((command - 34) % 3 + 1 << 1) + next;
                                        break;
                                    case 99:
                                        end = next + 8;
                                        break;
                                    default:
                                        end = next;
                                        break;
                                }
                            }
                        }
                    }
                    // The block covers the sequence from its type byte through its last command.
                    int length = end - pos;
                    animationData[anim][sequence] = new byte[length + 2];
                    // The frame offset is 4, or 6 for types 2 and 3; it is stored both here and as
                    // the two trailing bytes, so an offset of 6 appends bytes 6 and 0.
                    offsetTable[anim][sequence] = framesStart - pos;
                    System.arraycopy(data, pos, animationData[anim][sequence], 0, length);
                    animationData[anim][sequence][length] = (byte) offsetTable[anim][sequence];
                    animationData[anim][sequence][length + 1] = (byte) (offsetTable[anim][sequence] >> 8);
                    ++sequence;
                    pos = end;
                }
            }
            // One flag per animation is created fresh, then resetAnimations runs on the new
            // tables.
            actorFlags = new short[count];
            resetAnimations();
        }
    }

    // Multiplies destination colours by the source colours (saturating) and sets the given alpha.
    private static final void blendPixels(int[] src, int srcOffset, int srcIndex, int rowStep, int[] dst, int row, int rowIncrement, int rowEnd, int width, int pixelStep,
            int alpha) {
        // Only the low 8 bits of alpha are used, placed in the top byte of every output pixel.
        int alphaBits = (alpha & 0xff) << 24;
        int dstIndex = 0;
        // The loop ends only when row equals rowEnd exactly, so rowIncrement must reach it without
        // stepping past.
        while(row != rowEnd) {
            int srcPos = srcOffset + srcIndex;
            // Counting down to 0 inclusive writes width + 1 pixels per row, and dstIndex is never
            // reset, so the output rows lie back to back.
            for(int i = width; i >= 0; --i) {
                int srcPixel = src[srcPos];
                int dstPixel = dst[dstIndex];
                int srcGreen = srcPixel >> 8 & 0xff;
                int srcBlue = srcPixel & 0xff;
                int dstRed = dstPixel >> 16 & 0xff;
                int dstGreen = dstPixel >> 8 & 0xff;
                int dstBlue = dstPixel & 0xff;
                // Each channel becomes dst + src × dst / 64, capped at 255: src 64 doubles dst 100
                // to 200, src 128 caps it at 255, and src 0 leaves it unchanged.
                int red = ((srcPixel >> 16 & 0xff) * dstRed >> 6) + dstRed;
                if(red > 255) {
                    red = 255;
                }
                int green = (srcGreen * dstGreen >> 6) + dstGreen;
                if(green > 255) {
                    green = 255;
                }
                int blue = (srcBlue * dstBlue >> 6) + dstBlue;
                if(blue > 255) {
                    blue = 255;
                }
                // The source alpha is dropped; only the given alpha is written.
                dst[dstIndex] = blue | (red << 16 | alphaBits | green << 8);
                srcPos += pixelStep;
                ++dstIndex;
            }
            row += rowIncrement;
            srcOffset += rowStep;
        }
    }

    private static void drawLayoutSprite(short[] layout, int unused1, int unused2) {
        short sheet = layout[5];
        short frame = layout[6];
        short cursorIndex = layout[17];
        short delay = layout[14];
        short offsetX = layout[15];
        short offsetY = layout[16];
        Sprite sprite = spriteSheets[sheet];
        // A missing sheet draws nothing.
        if(sprite != null) {
            int[] offset = computeMenuOffset(delay, offsetX, offsetY, 0, 0);
            int x = offset[0];
            int y = offset[1];
            int palette = sprite.getPalette();
            // The layout palette from layout[8] is applied only when layout[9] is 1, and the
            // previous palette is restored afterwards.
            if(layout[9] == 1) {
                sprite.setPalette(layout[8]);
            }
            // A cursor with an active animation is moved to the eased position and drawn in place
            // of the frame; otherwise frame 255 means nothing is drawn.
            if(cursorIndex >= 0 && animCursors[cursorIndex].currentAnim >= 0) {
                Cursor cursor = animCursors[cursorIndex];
                int cursorX = layout[2] + x;
                int cursorY = layout[3] + y;
                cursor.posX = cursorX;
                cursor.posY = cursorY;
                animCursors[cursorIndex].draw();
            }
            else if(frame != 255) {
                sprite.drawFrame(screenGraphics, frame, layout[2] + x, layout[3] + y, 0, 0, 0);
            }
            sprite.setPalette(palette);
        }
    }

    // rect holds left, top, right, bottom
    static final boolean overlapsRect(int[] rect, int left, int top, int right, int bottom) {
        // Edges are inclusive, so rectangles that only touch count as overlapping: with rect {0,
        // 0, 10, 10}, a left of 10 still overlaps.
        return rect[2] < left ? false : rect[0] > right ? false : rect[3] < top ? false : rect[1] <= bottom;
    }

    private static byte[] loadChunkData(String fileName, int chunkId, boolean flag) {
        openResource(fileName);
        int left;
        int pos;
        int available;
        InputStream is;
        byte[] data;
        try {
            // readChunkLength positions the stream and consumes the header byte, so the array
            // holds only the chunk body.
            left = readChunkLength(chunkId);
            is = GameScreen.resourceStream;
            available = is.available();
            data = new byte[left];
            pos = 0;
        } catch(Throwable e) {
            // A failure during setup returns null; failures while reading return the array as
            // filled so far.
            return null;
        }

        while(left > 0) {
            try {
                // Each read is capped at the bytes the current segment reports available.
                int count = readStream(is, data, pos, Math.min(left, available));
                pos += count;
                bytesRead += count;
                left -= count;
                // When bytes remain and the read did not report -1, the chunk continues in the
                // next segment.
                if(left != 0 && count != -1) {
                    is = openSegment(fileName, chunkCounter + 1, null, 0);
                    available = is.available();
                    continue;
                }
            } catch(Throwable e) {
            }
            // Reached when nothing is left, when the read reported -1, or after an exception.
            break;
        }

        return data;
    }

    // Eases an offset in or out over the menu transition.
    private static int[] computeMenuOffset(int delay, int offsetX, int offsetY, int x, int y) {
        // Easing applies in modes 0 and 2, or in any mode while the timer is 0; otherwise x and y
        // come back unchanged.
        if(difficulty == 0 || difficulty == 2 || transitionTimer == 0) {
            int elapsed = 700 - transitionTimer;
            if(difficulty == 0) {
                elapsed += delay;
            }
            // One step per 20 ms of elapsed time; mode 0 adds the delay before dividing, mode 2
            // subtracts it.
            int step = (difficulty == 2 ? elapsed - delay : elapsed) * 50 / 1000;
            if(step >= 0) {
                int remaining = 0;
                int total = 0;
                // total is always 630, the sum of 1 to 35, and remaining sums from max(step, 1) to
                // 35, so the applied share grows slowly at first.
                for(int i = 1; i <= 35; ++i) {
                    total += i;
                    if(i >= step) {
                        remaining += i;
                    }
                }
                // With timer 500, mode 0 and delay 0, step is 10 and the share is 45 / 630, so an
                // offset of 140 moves x by 10; step 36 or more gives the full offset, and a
                // negative step gives none.
                x = (total - remaining) * offsetX / total + 0 + x;
                y = (total - remaining) * offsetY / total + 0 + y;
            }
        }

        return new int[]{x, y};
    }

    private static int[] getSpriteBounds(short[] info) {
        // The result is x, y, width and height; spriteSheets[info[5]] must be loaded, since it is
        // used without a check.
        int[] array = new int[4];
        short sheet = info[5];
        short frame = info[6];
        short x = info[2];
        short y = info[3];
        Sprite sprite = spriteSheets[sheet];
        // Frames with modules use the first frame rectangle moved by the layout position; others
        // convert corner bounds into width and height.
        if(sprite.getFrameModuleCount(frame) > 0) {
            int[] rect = new int[4];
            sprite.getFrameRect(frame, 0, rect, 0);
            array[0] = rect[0] + x;
            array[1] = rect[1] + y;
            array[2] = rect[2];
            array[3] = rect[3];
        }
        else {
            int[] bounds = new int[4];
            sprite.getFrameBounds(bounds, frame, x, y, 0, false);
            array[0] = bounds[0];
            array[1] = bounds[1];
            array[2] = bounds[2] - bounds[0];
            array[3] = bounds[3] - bounds[1];
        }

        return array;
    }
}
