package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Sprite and bitmap-font engine: palette-indexed modules composed into frames and animations,
 * drawn through Graphics in any of the sprite's palettes; a font is a sprite whose frames are glyphs.
 *
 * Sprite entry (little-endian, read by load):
 *   u16 moduleCount; per module: u16 width, u16 height, width*height u8 palette indices (rows)
 *   u16 frameCount;  per frame:  u8 partCount, per part: u16 module, s16 x, s16 y, u8 flags;
 *                                u8 rectCount, per rect: s16 x, s16 y, u16 width, u16 height
 *   u16 animCount;   per anim:   u8 stepCount, per step: u16 frame, u16 duration (ms), s16 x, s16 y, u8 flags
 *   u8 paletteCount, u16 colourCount; per palette: colourCount u32 ARGB (alpha 0 = transparent)
 * Flags: 1 = flip x, 2 = flip y, 4 = quarter turn clockwise, applied in that order.
 * Glyph table (setFrames): short[] {line height, line spacing, then per char: code, frame or -1, advance}.
 * In text, a backslash and a digit switch to that palette; '\n' breaks the line.
 */
public final class Font {
    public static int lastTextWidth;
    public static int lastTextHeight;
    public static int textLineCount;
    // scratch pixels shared with the effect code of GameScreen
    public static int[] sharedPixels = new int[4096];
    // right and bottom edge of the clip, read by the effect code during a module draw
    public static int clipLimitX;
    public static int clipLimitY;

    // engine flags -> Graphics.drawRegion (J2ME Sprite) transforms
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};
    // effectFlags bits handled by GameScreen.drawScaled
    private static final int EFFECTS = 0x7660;
    private static int[] decodeBuffer = new int[0];
    private static int[] turnBuffer = new int[0];

    public int moduleCount;
    private int[] moduleWidths;
    private int[] moduleHeights;
    private byte[][] modulePixels;
    // four ints per part: module, x, y, flags
    private int[][] frameParts;
    // four ints per rect: x, y, width, height
    private int[][] frameRects;
    // five ints per step: frame, duration, x, y, flags
    private int[][] animSteps;
    private int[][] palettes = new int[16][];
    private int[][][] paletteRgb = new int[16][][];
    private Image[][] paletteImages = new Image[16][];
    private Image[][] frameImages = new Image[16][];
    private boolean cacheImages;
    private boolean grayscale;
    private boolean highlighted;
    private int palette;
    private int basePalette;

    private short[] glyphFrames;
    private short[] glyphWidths;
    private int lineHeight;
    private int defaultLineSpacing;
    public int lineSpacing;

    public void load(byte[] data, int offset) {
        int p = offset;
        moduleCount = u16(data, p);
        p += 2;
        moduleWidths = new int[moduleCount];
        moduleHeights = new int[moduleCount];
        modulePixels = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; m++) {
            int w = u16(data, p);
            int h = u16(data, p + 2);
            p += 4;
            moduleWidths[m] = w;
            moduleHeights[m] = h;
            modulePixels[m] = new byte[w * h];
            System.arraycopy(data, p, modulePixels[m], 0, w * h);
            p += w * h;
        }
        int frameCount = u16(data, p);
        p += 2;
        frameParts = new int[frameCount][];
        frameRects = new int[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int n = data[p++] & 0xff;
            int[] parts = new int[n * 4];
            for (int k = 0; k < n * 4; k += 4) {
                parts[k] = u16(data, p);
                parts[k + 1] = (short) u16(data, p + 2);
                parts[k + 2] = (short) u16(data, p + 4);
                parts[k + 3] = data[p + 6] & 7;
                p += 7;
            }
            frameParts[f] = parts;
            n = data[p++] & 0xff;
            int[] rects = new int[n * 4];
            for (int k = 0; k < n * 4; k += 4) {
                rects[k] = (short) u16(data, p);
                rects[k + 1] = (short) u16(data, p + 2);
                rects[k + 2] = u16(data, p + 4);
                rects[k + 3] = u16(data, p + 6);
                p += 8;
            }
            frameRects[f] = rects;
        }
        int animCount = u16(data, p);
        p += 2;
        animSteps = new int[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = data[p++] & 0xff;
            int[] steps = new int[n * 5];
            for (int k = 0; k < n * 5; k += 5) {
                steps[k] = u16(data, p);
                steps[k + 1] = u16(data, p + 2);
                steps[k + 2] = (short) u16(data, p + 4);
                steps[k + 3] = (short) u16(data, p + 6);
                steps[k + 4] = data[p + 8] & 7;
                p += 9;
            }
            animSteps[a] = steps;
        }
        int count = data[p] & 0xff;
        int colours = u16(data, p + 1);
        p += 3;
        for (int i = 0; i < count; i++) {
            palettes[i] = readColours(data, p, colours);
            p += colours * 4;
        }
    }

    private static int u16(byte[] data, int p) {
        return (data[p] & 0xff) | (data[p + 1] & 0xff) << 8;
    }

    private static int[] readColours(byte[] data, int p, int count) {
        int[] colours = new int[count];
        for (int i = 0; i < count; i++, p += 4) {
            colours[i] = (data[p] & 0xff) | (data[p + 1] & 0xff) << 8 | (data[p + 2] & 0xff) << 16 | (data[p + 3] & 0xff) << 24;
        }
        return colours;
    }

    public void release() {
        moduleCount = 0;
        moduleWidths = null;
        moduleHeights = null;
        modulePixels = null;
        frameParts = null;
        frameRects = null;
        animSteps = null;
        for (int i = 0; i < 16; i++) {
            palettes[i] = null;
            paletteRgb[i] = null;
            paletteImages[i] = null;
            frameImages[i] = null;
        }
    }

    // ---- palettes

    public void setGrayscale(boolean on) {
        grayscale = on;
    }

    public void setHighlighted(boolean on) {
        highlighted = on;
    }

    // The colours palette pal is drawn with, after the grayscale or highlight filter.
    private int[] colours(int pal) {
        int[] c = palettes[pal];
        if (!grayscale && !highlighted) {
            return c;
        }
        int[] out = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            int r = c[i] >> 16 & 0xff;
            int g = c[i] >> 8 & 0xff;
            int b = c[i] & 0xff;
            if (grayscale) {
                r = g = b = r * 77 + g * 150 + b * 29 >> 8;
            } else {
                // halfway to white
                r += 255 - r >> 1;
                g += 255 - g >> 1;
                b += 255 - b >> 1;
            }
            out[i] = c[i] & 0xff000000 | r << 16 | g << 8 | b;
        }
        return out;
    }

    // Builds the ARGB pixels of modules first..last (-1 = last module) in palette pal, taking the
    // colours of palette source (-1 = pal itself).
    public void createPalette(int pal, int first, int last, int source) {
        if (last < 0) {
            last = moduleCount - 1;
        }
        int[] c = colours(source < 0 ? pal : source);
        if (paletteRgb[pal] == null) {
            paletteRgb[pal] = new int[moduleCount][];
        }
        for (int m = first; m <= last; m++) {
            int[] rgb = new int[modulePixels[m].length];
            decode(m, c, rgb);
            paletteRgb[pal][m] = rgb;
            if (paletteImages[pal] != null) {
                paletteImages[pal][m] = null;
            }
        }
        if (cacheImages) {
            makeImages(pal);
        }
    }

    private void decode(int m, int[] c, int[] out) {
        byte[] pixels = modulePixels[m];
        for (int i = pixels.length; --i >= 0; ) {
            out[i] = c[pixels[i] & 0xff];
        }
    }

    // Turns every built module of palette pal into an Image.
    private void makeImages(int pal) {
        int[][] rgb = paletteRgb[pal];
        if (paletteImages[pal] == null) {
            paletteImages[pal] = new Image[moduleCount];
        }
        for (int m = 0; m < moduleCount; m++) {
            if (rgb[m] != null && paletteImages[pal][m] == null) {
                paletteImages[pal][m] = Image.createRGBImage(rgb[m], moduleWidths[m], moduleHeights[m], true);
            }
        }
    }

    public void setCacheImages(boolean on) {
        cacheImages = on;
        if (on) {
            for (int pal = 0; pal < 16; pal++) {
                if (paletteRgb[pal] != null) {
                    makeImages(pal);
                }
            }
        }
    }

    // Keeps palette pal as images, building its modules first if needed.
    public void cachePalette(int pal) {
        if (paletteRgb[pal] == null) {
            createPalette(pal, 0, -1, -1);
        }
        makeImages(pal);
    }

    // Frees what palette pal has built: one module, or everything with module -1.
    public void unloadPalette(int pal, int module) {
        if (module < 0) {
            paletteRgb[pal] = null;
            paletteImages[pal] = null;
            frameImages[pal] = null;
            return;
        }
        if (paletteRgb[pal] != null) {
            paletteRgb[pal][module] = null;
        }
        if (paletteImages[pal] != null) {
            paletteImages[pal][module] = null;
        }
    }

    public boolean hasPalette(int pal) {
        return paletteRgb[pal] != null;
    }

    public boolean hasCachedPalette(int pal) {
        return paletteImages[pal] != null || frameImages[pal] != null;
    }

    // Colours of palette pal given as u32 ARGB little-endian values.
    public void loadPalette(int pal, byte[] data) {
        setPalette(pal, readColours(data, 0, data.length / 4));
    }

    public int[] getPalette(int pal) {
        return palettes[pal];
    }

    // Replaces the colours of palette pal and rebuilds whatever that palette had built.
    public void setPalette(int pal, int[] colours) {
        palettes[pal] = colours;
        int[][] rgb = paletteRgb[pal];
        if (rgb != null) {
            boolean images = paletteImages[pal] != null;
            paletteImages[pal] = null;
            int[] c = colours(pal);
            for (int m = 0; m < moduleCount; m++) {
                if (rgb[m] != null) {
                    decode(m, c, rgb[m]);
                }
            }
            if (images) {
                makeImages(pal);
            }
        }
        Image[] frames = frameImages[pal];
        if (frames != null) {
            for (int f = 0; f < frames.length; f++) {
                if (frames[f] != null) {
                    cacheFrames(pal, f, f, true);
                }
            }
        }
    }

    public int getPalette() {
        return palette;
    }

    public void setPalette(int pal) {
        palette = pal;
        basePalette = pal;
    }

    // ---- frames and animations

    public int getFrameCount(int anim) {
        return animSteps[anim].length / 5;
    }

    // Milliseconds the step stays on screen.
    public int getFrameDuration(int anim, int step) {
        return animSteps[anim][step * 5 + 1];
    }

    public int getFrameId(int anim, int step) {
        return animSteps[anim][step * 5];
    }

    public int getFrameModule(int frame, int index) {
        return frameParts[frame][index * 4];
    }

    public int getFrameRectCount(int frame) {
        return frameRects[frame].length / 4;
    }

    // out = x, y, width, height of rect index of the frame, turned by flags.
    public void getFrameRect(int frame, int index, int[] out, int flags) {
        int[] r = frameRects[frame];
        int k = index * 4;
        out[0] = r[k];
        out[1] = r[k + 1];
        out[2] = r[k] + r[k + 2];
        out[3] = r[k + 1] + r[k + 3];
        turnRect(flags, out);
        out[2] -= out[0];
        out[3] -= out[1];
    }

    // out = left, top, right, bottom of the frame drawn at x, y; with add, joined to what out holds.
    public void getFrameBounds(int[] out, int frame, int x, int y, int flags, boolean add) {
        int[] r = new int[4];
        frameBox(frame, r);
        turnRect(flags, r);
        r[0] += x;
        r[1] += y;
        r[2] += x;
        r[3] += y;
        if (add) {
            out[0] = Math.min(out[0], r[0]);
            out[1] = Math.min(out[1], r[1]);
            out[2] = Math.max(out[2], r[2]);
            out[3] = Math.max(out[3], r[3]);
        } else {
            System.arraycopy(r, 0, out, 0, 4);
        }
    }

    // out = x, y, width, height of step `step` of the animation drawn at x, y.
    public void getAnimRect(int[] out, int anim, int step, int x, int y, int flags) {
        int[] s = animSteps[anim];
        int k = step * 5;
        frameBox(s[k], out);
        turnRect(compose(flags, s[k + 4]), out);
        int[] at = {s[k + 2], s[k + 3], s[k + 2], s[k + 3]};
        turnRect(flags, at);
        out[2] -= out[0];
        out[3] -= out[1];
        out[0] += x + at[0];
        out[1] += y + at[1];
    }

    // Left, top, right, bottom of the frame's modules, untransformed.
    private void frameBox(int frame, int[] box) {
        int[] parts = frameParts[frame];
        if (parts.length == 0) {
            box[0] = box[1] = box[2] = box[3] = 0;
            return;
        }
        box[0] = box[1] = Integer.MAX_VALUE;
        box[2] = box[3] = Integer.MIN_VALUE;
        for (int k = 0; k < parts.length; k += 4) {
            int m = parts[k];
            boolean turned = (parts[k + 3] & 4) != 0;
            int w = turned ? moduleHeights[m] : moduleWidths[m];
            int h = turned ? moduleWidths[m] : moduleHeights[m];
            box[0] = Math.min(box[0], parts[k + 1]);
            box[1] = Math.min(box[1], parts[k + 2]);
            box[2] = Math.max(box[2], parts[k + 1] + w);
            box[3] = Math.max(box[3], parts[k + 2] + h);
        }
    }

    // Applies the flags to a left, top, right, bottom rect around the origin.
    private static void turnRect(int flags, int[] r) {
        int t;
        if ((flags & 1) != 0) {
            t = r[0];
            r[0] = -r[2];
            r[2] = -t;
        }
        if ((flags & 2) != 0) {
            t = r[1];
            r[1] = -r[3];
            r[3] = -t;
        }
        if ((flags & 4) != 0) {
            t = r[0];
            int right = r[2];
            r[0] = -r[3];
            r[2] = -r[1];
            r[1] = t;
            r[3] = right;
        }
    }

    // Flags of `inner` followed by `outer`.
    private static int compose(int outer, int inner) {
        int fx = outer & 1;
        int fy = outer >> 1 & 1;
        if ((inner & 4) != 0) {
            // a flip applied after a quarter turn flips the other axis before it
            int t = fx;
            fx = fy;
            fy = t;
        }
        int flips = (fy << 1 | fx) ^ inner & 3;
        if ((outer & inner & 4) != 0) {
            // two quarter turns make a half turn
            flips ^= 3;
        }
        return (outer ^ inner) & 4 | flips;
    }

    // Draws the frame with the frame-space point hx, hy at x, y.
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        int[] at = {-hx, -hy, -hx, -hy};
        turnRect(flags, at);
        putFrame(g, frame, x + at[0], y + at[1], flags);
    }

    public void drawAnimationFrame(Graphics g, int anim, int step, int x, int y, int flags, int hx, int hy) {
        int[] s = animSteps[anim];
        int k = step * 5;
        int[] at = {s[k + 2] - hx, s[k + 3] - hy, s[k + 2] - hx, s[k + 3] - hy};
        turnRect(flags, at);
        putFrame(g, s[k], x + at[0], y + at[1], compose(flags, s[k + 4]));
    }

    private void putFrame(Graphics g, int frame, int x, int y, int flags) {
        Image[] cached = frameImages[palette];
        if (cached != null && cached[frame] != null && (GameScreen.effectFlags & EFFECTS) == 0) {
            int[] box = new int[4];
            frameBox(frame, box);
            int w = box[2] - box[0];
            int h = box[3] - box[1];
            turnRect(flags, box);
            g.drawRegion(cached[frame], 0, 0, w, h, TRANSFORMS[flags], x + box[0], y + box[1], 20);
            return;
        }
        int[] parts = frameParts[frame];
        int[] r = new int[4];
        for (int k = 0; k < parts.length; k += 4) {
            int m = parts[k];
            boolean turned = (parts[k + 3] & 4) != 0;
            r[0] = parts[k + 1];
            r[1] = parts[k + 2];
            r[2] = r[0] + (turned ? moduleHeights[m] : moduleWidths[m]);
            r[3] = r[1] + (turned ? moduleWidths[m] : moduleHeights[m]);
            turnRect(flags, r);
            putModule(g, m, x + r[0], y + r[1], compose(flags, parts[k + 3]));
        }
    }

    // Anchor as in Graphics (1 hcenter, 2 vcenter, 8 right, 32 bottom); 0 is top left.
    public void drawModule(Graphics g, int module, int x, int y, int flags, int anchor) {
        int w = (flags & 4) != 0 ? moduleHeights[module] : moduleWidths[module];
        int h = (flags & 4) != 0 ? moduleWidths[module] : moduleHeights[module];
        if ((anchor & 1) != 0) {
            x -= w >> 1;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        if ((anchor & 2) != 0) {
            y -= h >> 1;
        } else if ((anchor & 32) != 0) {
            y -= h;
        }
        putModule(g, module, x, y, flags);
    }

    // Draws the module turned by flags with its top left corner at x, y.
    private void putModule(Graphics g, int m, int x, int y, int flags) {
        int w = moduleWidths[m];
        int h = moduleHeights[m];
        Image[] images = paletteImages[palette];
        if ((GameScreen.effectFlags & EFFECTS) == 0 && images != null && images[m] != null) {
            g.drawRegion(images[m], 0, 0, w, h, TRANSFORMS[flags], x, y, 20);
            return;
        }
        int[] rgb = moduleRgb(palette, m);
        if ((flags & 4) != 0) {
            w = h;
            h = moduleWidths[m];
        }
        if (flags != 0) {
            if (turnBuffer.length < w * h) {
                turnBuffer = new int[w * h];
            }
            rgb = transformPixels(rgb, w, h, flags, turnBuffer);
        }
        if ((GameScreen.effectFlags & EFFECTS) != 0) {
            clipLimitX = g.getClipX() + g.getClipWidth();
            clipLimitY = g.getClipY() + g.getClipHeight();
            int[] out = GameScreen.drawScaled(g, rgb, x, y, w, h, 0, true, true);
            if (out != null) {
                g.drawRGB(out, 0, GameScreen.lastWidth, x, y, GameScreen.lastWidth, GameScreen.lastHeight, GameScreen.hasAlpha);
            }
            return;
        }
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    // The module's pixels in palette pal: the built ones, or decoded into scratch.
    private int[] moduleRgb(int pal, int m) {
        int[][] rgb = paletteRgb[pal];
        if (rgb != null && rgb[m] != null) {
            return rgb[m];
        }
        if (decodeBuffer.length < modulePixels[m].length) {
            decodeBuffer = new int[modulePixels[m].length];
        }
        decode(m, colours(pal), decodeBuffer);
        return decodeBuffer;
    }

    // Renders frames first..last (-1 = last frame) of palette pal into images; rebuild redoes
    // frames already cached.
    public void cacheFrames(int pal, int first, int last, boolean rebuild) {
        if (last < 0) {
            last = frameParts.length - 1;
        }
        if (frameImages[pal] == null) {
            frameImages[pal] = new Image[frameParts.length];
        }
        int[] box = new int[4];
        for (int f = first; f <= last; f++) {
            if (frameImages[pal][f] != null && !rebuild) {
                continue;
            }
            frameBox(f, box);
            int w = box[2] - box[0];
            int h = box[3] - box[1];
            if (w <= 0 || h <= 0) {
                continue;
            }
            int[] out = new int[w * h];
            int[] parts = frameParts[f];
            for (int k = 0; k < parts.length; k += 4) {
                int m = parts[k];
                int flags = parts[k + 3];
                int mw = (flags & 4) != 0 ? moduleHeights[m] : moduleWidths[m];
                int mh = (flags & 4) != 0 ? moduleWidths[m] : moduleHeights[m];
                int[] src = transformPixels(moduleRgb(pal, m), mw, mh, flags, null);
                int at = (parts[k + 2] - box[1]) * w + parts[k + 1] - box[0];
                for (int row = 0; row < mh; row++) {
                    for (int col = 0; col < mw; col++) {
                        int c = src[row * mw + col];
                        if (c >>> 24 != 0) {
                            out[at + row * w + col] = c;
                        }
                    }
                }
            }
            frameImages[pal][f] = Image.createRGBImage(out, w, h, true);
        }
    }

    // ---- pixel buffers

    // The given buffer, or the shared one when null.
    public static int[] getPixelBuffer(int[] buffer) {
        return buffer != null ? buffer : sharedPixels;
    }

    // A buffer of at least width * height pixels that is not src.
    public static int[] getPixelBuffer(int[] src, int width, int height) {
        int[] buffer = sharedPixels;
        if (buffer == src || buffer.length < width * height) {
            buffer = new int[width * height];
            if (src != sharedPixels) {
                sharedPixels = buffer;
            }
        }
        return buffer;
    }

    public static void fillBuffer(int[] pixels) {
        for (int i = pixels.length; --i >= 0; ) {
            pixels[i] = 0;
        }
    }

    // Returns src turned by flags into a width x height result (the source is height x width
    // when flags has 4), written into dst when it is large enough.
    public static int[] transformPixels(int[] src, int width, int height, int flags, int[] dst) {
        if (flags == 0) {
            return src;
        }
        if (dst == null || dst.length < width * height) {
            dst = new int[width * height];
        }
        int sw = (flags & 4) != 0 ? height : width;
        int sh = (flags & 4) != 0 ? width : height;
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = (flags & 4) != 0 ? y : x;
                int b = (flags & 4) != 0 ? sh - 1 - x : y;
                if ((flags & 1) != 0) {
                    a = sw - 1 - a;
                }
                if ((flags & 2) != 0) {
                    b = sh - 1 - b;
                }
                dst[i++] = src[b * sw + a];
            }
        }
        return dst;
    }

    public static byte[] transformPixels(byte[] src, int width, int height, int flags, byte[] dst) {
        if (flags == 0) {
            return src;
        }
        if (dst == null || dst.length < width * height) {
            dst = new byte[width * height];
        }
        int sw = (flags & 4) != 0 ? height : width;
        int sh = (flags & 4) != 0 ? width : height;
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = (flags & 4) != 0 ? y : x;
                int b = (flags & 4) != 0 ? sh - 1 - x : y;
                if ((flags & 1) != 0) {
                    a = sw - 1 - a;
                }
                if ((flags & 2) != 0) {
                    b = sh - 1 - b;
                }
                dst[i++] = src[b * sw + a];
            }
        }
        return dst;
    }

    // ---- text

    public void setFrames(short[] table) {
        lineHeight = table[0];
        defaultLineSpacing = table[1];
        lineSpacing = defaultLineSpacing;
        int max = 0;
        for (int i = 2; i + 2 < table.length; i += 3) {
            max = Math.max(max, table[i] & 0xffff);
        }
        glyphFrames = new short[max + 1];
        glyphWidths = new short[max + 1];
        for (int c = 0; c <= max; c++) {
            glyphFrames[c] = -1;
        }
        for (int i = 2; i + 2 < table.length; i += 3) {
            glyphFrames[table[i] & 0xffff] = table[i + 1];
            glyphWidths[table[i] & 0xffff] = table[i + 2];
        }
    }

    // Height of a line of text.
    public int getGlyphWidth() {
        return lineHeight;
    }

    // Gap between two lines of text.
    public int getGlyphHeight() {
        return lineSpacing;
    }

    public void resetLineSpacing() {
        lineSpacing = defaultLineSpacing;
    }

    // Back to the palette set before the escapes of the text drawn since.
    public void endText() {
        palette = basePalette;
    }

    private int charWidth(char c) {
        return c < glyphWidths.length ? glyphWidths[c] : 0;
    }

    private static boolean isEscape(String text, int pos, int end) {
        return text.charAt(pos) == '\\' && pos + 1 < end && text.charAt(pos + 1) >= '0' && text.charAt(pos + 1) <= '9';
    }

    // Line table of text[start, end): {count, then per line: end, start, width}. Lines break at
    // '\n' and, past width pixels, at the last space (or inside a word with splitWords).
    private short[] breakLines(String text, int start, int end, int width, boolean splitWords) {
        short[] lines = new short[1 + 3 * (end - start + 1)];
        int count = 0;
        int lineStart = start;
        int lineWidth = 0;
        int spaceAt = -1;
        int spaceWidth = 0;
        for (int i = start; i <= end; i++) {
            char c = i < end ? text.charAt(i) : '\n';
            if (c == '\n') {
                count = addLine(lines, count, i, lineStart, lineWidth);
                lineStart = i + 1;
                lineWidth = 0;
                spaceAt = -1;
                continue;
            }
            if (isEscape(text, i, end)) {
                i++;
                continue;
            }
            int w = charWidth(c);
            if (lineWidth + w > width && i > lineStart) {
                if (c == ' ') {
                    count = addLine(lines, count, i, lineStart, lineWidth);
                    lineStart = i + 1;
                    lineWidth = 0;
                    spaceAt = -1;
                    continue;
                }
                if (spaceAt >= 0) {
                    count = addLine(lines, count, spaceAt, lineStart, spaceWidth);
                    lineStart = spaceAt + 1;
                    lineWidth = measure(text, lineStart, i);
                    spaceAt = -1;
                }
                if (lineWidth + w > width && i > lineStart && splitWords) {
                    count = addLine(lines, count, i, lineStart, lineWidth);
                    lineStart = i;
                    lineWidth = 0;
                }
            }
            if (c == ' ') {
                spaceAt = i;
                spaceWidth = lineWidth;
            }
            lineWidth += w;
        }
        lines[0] = (short) count;
        short[] result = new short[1 + 3 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    private static int addLine(short[] lines, int count, int end, int start, int width) {
        lines[1 + count * 3] = (short) end;
        lines[2 + count * 3] = (short) start;
        lines[3 + count * 3] = (short) width;
        return count + 1;
    }

    private int measure(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(text, i, end)) {
                i++;
            } else {
                width += charWidth(text.charAt(i));
            }
        }
        return width;
    }

    public short[] wrapText(String text, int width, boolean splitWords) {
        return breakLines(text, 0, text.length(), width, splitWords);
    }

    // The text with '\n' where it wraps into width pixels.
    public String wrapText(String text, int width) {
        short[] lines = wrapText(text, width, false);
        StringBuffer out = new StringBuffer();
        for (int k = 0; k < lines[0]; k++) {
            if (k > 0) {
                out.append('\n');
            }
            out.append(text.substring(lines[2 + k * 3], lines[1 + k * 3]));
        }
        return out.toString();
    }

    // Measures the text (split at '\n' when lines is null) into lastTextWidth, lastTextHeight and
    // textLineCount.
    public void prepareText(String text, short[] lines) {
        if (lines == null) {
            lines = breakLines(text, 0, text.length(), Integer.MAX_VALUE, false);
        }
        int count = lines[0];
        int width = 0;
        for (int k = 0; k < count; k++) {
            width = Math.max(width, lines[3 + k * 3]);
        }
        textLineCount = count;
        lastTextWidth = width;
        lastTextHeight = count > 0 ? count * lineHeight + (count - 1) * lineSpacing : 0;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawSubstring(g, text, x, y, anchor, 0, text.length());
    }

    public void drawSubstring(Graphics g, String text, int x, int y, int anchor, int start, int end) {
        drawString(g, text, breakLines(text, start, end, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
    }

    // Draws lines first.. of a wrapText table (count -1 = all), at most maxChars characters from
    // the start of the first one (-1 = all). The anchor places the block, and each line in it.
    public void drawString(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int maxChars) {
        int last = lines[0];
        if (count >= 0 && first + count < last) {
            last = first + count;
        }
        if (first >= last) {
            return;
        }
        int shown = last - first;
        int height = shown * lineHeight + (shown - 1) * lineSpacing;
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 32) != 0) {
            y -= height;
        }
        int limit = maxChars < 0 ? text.length() : lines[2 + first * 3] + maxChars;
        for (int k = first; k < last; k++) {
            int end = lines[1 + k * 3];
            int start = lines[2 + k * 3];
            int width = lines[3 + k * 3];
            int lineX = x;
            if ((anchor & 1) != 0) {
                lineX -= width >> 1;
            } else if ((anchor & 8) != 0) {
                lineX -= width;
            }
            for (int i = start; i < end && i < limit; i++) {
                char c = text.charAt(i);
                if (isEscape(text, i, end)) {
                    palette = text.charAt(++i) - '0';
                    continue;
                }
                if (c < glyphFrames.length && glyphFrames[c] >= 0) {
                    putFrame(g, glyphFrames[c], lineX, y, 0);
                }
                lineX += charWidth(c);
            }
            y += lineHeight + lineSpacing;
        }
    }

    // Draws the last `digits` decimal digits of value, spacing pixels apart, without its leading
    // zeros when skipZeros is set.
    public void drawNumber(Graphics g, int value, int digits, int spacing, int x, int y, int anchor, boolean skipZeros) {
        char[] chars = new char[digits + 1];
        int v = Math.abs(value);
        for (int i = digits; i > 0; i--) {
            chars[i] = (char) ('0' + v % 10);
            v /= 10;
        }
        int first = 1;
        while (skipZeros && first < digits && chars[first] == '0') {
            first++;
        }
        if (value < 0) {
            chars[--first] = '-';
        }
        int width = (digits - first) * spacing;
        for (int i = first; i <= digits; i++) {
            width += charWidth(chars[i]);
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & 32) != 0) {
            y -= lineHeight;
        }
        for (int i = first; i <= digits; i++) {
            char c = chars[i];
            if (c < glyphFrames.length && glyphFrames[c] >= 0) {
                putFrame(g, glyphFrames[c], x, y, 0);
            }
            x += charWidth(c) + spacing;
        }
    }
}
