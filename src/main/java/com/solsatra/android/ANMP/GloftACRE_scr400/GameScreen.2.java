/*
 * Static helpers for a game canvas that share state through class fields. intersectSegments tests
 * two line segments for a crossing and leaves the rounded crossing point in hitX and hitY.
 * openSegment and readObject read resource archives and nested typed arrays, and the write and
 * read helpers pack little-endian values. createSprite picks frames or palettes to pre-cache from
 * activeTable, bestScore, bankId, hitBoxes and tileData. The remaining helpers format text, draw
 * labels that scroll, change scenes, set up scroll lists and draw gradients, frames, triangles and
 * clipped RGB blocks.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;
import java.io.InputStream;

public final class GameScreen extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {

    /**
     * Read by changeScene, where a value of 34 selects the scroll state (-1, -1) instead of (-1,
     * -2) when input is not locked.
     */
    public static int camY;
    static int fadeAlpha;
    /**
     * createSprite compares this table by identity with baseModeFlags, codeTableB, codeTableC and
     * scriptTable, and reads its entry at index bestScore to choose a caching rule.
     */
    public static int[] activeTable;
    public static int activeSprite;
    public static int fadeTimer;
    /**
     * Matched against column 3 of hitBoxes rows in createSprite; a bankId of 9 also turns off the
     * rows whose column 3 is -1.
     */
    public static int bankId;
    public static int nextState;
    public static int bestScore;
    public static int selectedIndex;
    public static int scrollOffset;
    /**
     * Set by intersectSegments on a return of 1; a return of 0 or -1 leaves the old value in
     * place.
     */
    static int hitX;
    static int hitY;
    public static boolean audioReady;
    private static int listSize;
    private static int visibleRows;
    private static short tableSize;
    private static byte[] archiveBytes;
    private static short[] actorFlags;
    /**
     * Horizontal text offsets indexed by actor[1], kept between calls so that drawAnimatedLabel
     * can move a label a little further each frame.
     */
    private static int[] historyBuf;
    private static int activeIndex2;
    private static boolean inDrawMode;
    public static Sprite[] sprites;
    private static String resourceName;
    private static int chunkCounter;
    private static int chunkSize;
    /**
     * One 32-bit offset per entry, read from the header of a chunk-0 archive; its first value
     * seeds bytesRead.
     */
    private static int[] chunkIndex;
    private static String resourceBase;
    private static int archiveOffset;
    private static int bytesRead;
    private static InputStream resourceStream;
    private static boolean resourceMarkable;
    public static Graphics screenGraphics = null;
    private static Graphics clipGraphics = null;
    static int dirtyFlags;
    private static int dirtyMask;
    private static int[] scriptTable;
    private static int[] baseModeFlags;
    private static int[] codeTableB;
    private static int[] codeTableC;
    private static int[] levelTypes;
    private static int[] menuValues;
    /**
     * setScrollList copies list items into this array without resizing it, so it must be at least
     * as long as any list passed in.
     */
    private static int[] slotFlags;
    public static int choiceIndex;
    public static int bgIndex;
    public static int backgroundFlags;
    static Sprite[] spriteSheets;
    private static Cursor[] actorSprites;
    /**
     * For each channel, the third soundTable value of the last sound started on that channel.
     */
    private static int[] flagCounters;
    private static boolean hasBonus;
    static int holdTimer;
    private static boolean inputLocked;
    private static boolean quitRequested2;
    private static int actionIndex;
    private static Data activeGame;
    /**
     * createSprite reads each row as sprite id, first frame, last frame and bank; a bank of -1
     * matches whatever bankId holds, except 9.
     */
    private static short[][] hitBoxes;
    /**
     * createSprite reads each row as sprite id, first frame and last frame, with no bank column.
     */
    private static byte[][] tileData;

    // Intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4) and stores the rounded point in hitX/hitY.
    // Returns 1 on a hit, 0 when the segments miss, -1 when they are collinear.
    static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    // The two range tests below reject a pair whose x or y extents do not overlap, before any
    // multiplying. adjX1 ends up as the larger x of the first segment and minX1 as the smaller;
    // adjY1 and maxY1 work the same way on y.
    long dx1;
    long dx2;
    long adjX1;
    long minX1;
    long dy1;
    long dy2;
    long adjY1;
    long maxY1;
    long adjAX;
    long adjAY;
    long numA;
    long denom;
    long numB;
      dx1 = x2 - x1;
      if(dx1 < 0L) {
        adjX1 = x1;
        minX1 = x2;
      } else {
        adjX1 = x2;
        minX1 = x1;
      }
      // dx2 runs from x4 to x3, the opposite way to dx1, so a positive dx2 means x3 is the larger
      // x of the second segment.
      dx2 = x3 - x4;
      if(dx2 > 0L) {
        if(adjX1 < x4 || x3 < minX1) {
          return 0;
        }
      } else if(adjX1 < x3 || x4 < minX1) {
        return 0;
      }

      dy1 = y2 - y1;
      if(dy1 < 0L) {
        adjY1 = y1;
        maxY1 = y2;
      } else {
        adjY1 = y2;
        maxY1 = y1;
      }
      dy2 = y3 - y4;
      if(dy2 > 0L) {
        if(adjY1 < y4 || y3 < maxY1) {
          return 0;
        }
      } else if(adjY1 < y3 || y4 < maxY1) {
        return 0;
      }

      // numA/denom is where the hit falls along the first segment and numB/denom where it falls
      // along the second. Each must lie between 0 and denom, in either order when denom is
      // negative, which keeps the hit inside both segments without dividing.
      adjAX = x1 - x3;
      adjAY = y1 - y3;
      numA = dy2 * adjAX - dx2 * adjAY;
      denom = dx2 * dy1 - dy2 * dx1;
      if(denom > 0L) {
        if(numA < 0L || numA > denom) {
          return 0;
        }
      } else if(numA > 0L || numA < denom) {
        return 0;
      }

      numB = adjAY * dx1 - adjAX * dy1;
      if(denom > 0L) {
        if(numB < 0L || numB > denom) {
          return 0;
        }
      } else if(numB > 0L || numB < denom) {
        return 0;
      }

      // Parallel segments have denom 0. They get this far only when numA and numB are also 0,
      // because any other value fails the sign tests above; that leaves only the collinear case.
      if(denom == 0L) {
        return -1;
      }

      // Adding half of denom with the sign of the quotient rounds half away from zero. Example:
      // (0,0)-(4,4) against (0,4)-(4,0) gives numA -16 and denom -32; numA*dx1 is -64, -16 is
      // added to give -80, and -80/-32 truncates to 2, so the hit is (2,2).
      hitX = (int)((numA * dx1 + ((numA * dx1 ^ denom) < 0L?-denom >> 1:denom >> 1)) / denom + x1);
      hitY = (int)(y1 + (numA * dy1 + ((numA * dy1 ^ denom) < 0L?-denom >> 1:denom >> 1)) / denom);
      return 1;
    }

    /**
     * A thrown exception reads as -1, the same value read returns at end of stream, so callers
     * cannot tell the two cases apart.
     */
    private static int readStream(InputStream stream, byte[] buffer, int offset, int length) {
        int count;
        try {
            count = stream.read(buffer, offset, length);
        } catch (Exception e) {
            count = -1;
        }
        return count;
    }

    /**
     * Returns the next free offset, so several writes can be chained by passing each result on.
     */
    static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    /**
     * Writes the low byte first (little-endian) and returns offset + 2. Example: 0x1234 at offset
     * 0 stores 0x34 then 0x12 and returns 2.
     */
    static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte)value;
        buffer[offset++] = (byte)(value >>> 8);
        return offset;
    }

    /**
     * Reads 8 bytes into out[0..4]: an unsigned byte, three values through readShortAt and another
     * unsigned byte. out needs five slots, and the method returns offset + 8.
     */
    private static int readShorts(byte[] data, int offset, short[] out) {
        out[0] = (short)(data[offset++] & 255);
        out[1] = readShortAt(data, offset);
        offset += 2;
        out[2] = readShortAt(data, offset);
        offset += 2;
        out[3] = readShortAt(data, offset);
        offset += 2;
        out[4] = (short)(data[offset++] & 255);
        return offset;
    }

    /**
     * Loads the sprite data for id and pre-caches its palettes. A sprite listed in hitBoxes or
     * tileData for the current mode has only the listed frames cached; any other sprite has whole
     * palettes cached when cache is set. cacheImages takes priority over cacheRgb.
     */
    private static Sprite createSprite(int id, int palettes, int extra1, int extra2, boolean cache, boolean discard, boolean cacheImages, boolean cacheRgb, boolean darken) {
      Sprite sprite;
        boolean found = false;
        // checks whether the current mode table defines frame ranges for this sprite
        search:
        {
            // Sprites can be listed only for scriptTable at value 41 (through tileData), or for
            // baseModeFlags or codeTableC at values 140 and 53 (through hitBoxes) or 48 (through
            // tileData).
            if(GameScreen.activeTable != GameScreen.baseModeFlags && GameScreen.activeTable != GameScreen.codeTableC) {
                if(GameScreen.activeTable == GameScreen.scriptTable
                && GameScreen.activeTable[GameScreen.bestScore] == 41) {
                    for(int i = 0; i < GameScreen.tileData.length; ++i) {
                        if(GameScreen.tileData[i][0] == id) {
                            found = true;
                            break search;
                        }
                    }
                }
            } else {
                if(GameScreen.activeTable[GameScreen.bestScore] == 140 || GameScreen.activeTable[GameScreen.bestScore] == 53) {
                    for(int i = 0; i < GameScreen.hitBoxes.length; ++i) {
                        if(GameScreen.hitBoxes[i][3] == -1 && GameScreen.hitBoxes[i][0] == id) {
                            found = true;
                            break search;
                        }

                        if(GameScreen.hitBoxes[i][3] == GameScreen.bankId && GameScreen.hitBoxes[i][0] == id) {
                            found = true;
                            break search;
                        }
                    }
                }

                if(GameScreen.activeTable[GameScreen.bestScore] == 48) {
                    for(int i = 0; i < GameScreen.tileData.length; ++i) {
                        if(GameScreen.tileData[i][0] == id) {
                            found = true;
                            break search;
                        }
                    }
                }
            }
        }

        boolean customRanges;
        // For a listed sprite, discard is forced on and frame ranges replace whole-palette
        // caching, except when darken is set.
        if(found && !darken) {
            discard = true;
            customRanges = true;
        } else {
            customRanges = false;
        }

        sprite = new Sprite();
        sprite.loadData(GameScreen.loadBytes(id), 0);
        if(cacheImages) {
            sprite.setCacheImages(true);
        } else if(cacheRgb) {
            sprite.setCacheRgb(true);
        }

        // Each set bit of palettes stands for one palette, and the loop stops after the highest
        // set bit. Example: palettes 5 (binary 101) handles palettes 0 and 2.
        for(int x = 0; palettes >> x != 0; ++x) {
            if((palettes >> x & 1) != 0) {
                if(customRanges) {
                    if(GameScreen.activeTable == GameScreen.baseModeFlags || GameScreen.activeTable == GameScreen.codeTableC || GameScreen.activeTable == GameScreen.codeTableB) {
                        if(GameScreen.activeTable[GameScreen.bestScore] == 140 || GameScreen.activeTable[GameScreen.bestScore] == 53) {
                            for(int i = 0; i < GameScreen.hitBoxes.length; ++i) {
                                // When bankId is 9, a row with bank -1 fails this test and also
                                // the next one, so only rows naming bank 9 are cached.
                                if(GameScreen.hitBoxes[i][3] == -1 && GameScreen.hitBoxes[i][0] == id && GameScreen.bankId != 9) {
                                    short i1 = GameScreen.hitBoxes[i][1];
                                    short i2 = GameScreen.hitBoxes[i][2];
                                    // A range whose two ends are equal is cached as a single
                                    // frame.
                                    if(i1 == i2) {
                                        sprite.cacheFrame(x, i1, -1);
                                    } else {
                                        sprite.cacheFrameRange(x, i1, i2, -1);
                                    }
                                } else if(GameScreen.hitBoxes[i][3] == GameScreen.bankId && GameScreen.hitBoxes[i][0] == id) {
                                    short i1 = GameScreen.hitBoxes[i][1];
                                    short i2 = GameScreen.hitBoxes[i][2];
                                    if(i1 == i2) {
                                        sprite.cacheFrame(x, i1, -1);
                                    } else {
                                        sprite.cacheFrameRange(x, i1, i2, -1);
                                    }
                                }
                            }
                        }

                        if(GameScreen.activeTable[GameScreen.bestScore] == 48) {
                            for(int i = 0; i < GameScreen.tileData.length; ++i) {
                                if(GameScreen.tileData[i][0] == id) {
                                    short i1 = (short)GameScreen.tileData[i][1];
                                    short i2 = (short)GameScreen.tileData[i][2];
                                    if(i1 == i2) {
                                        sprite.cacheFrame(x, i1, -1);
                                    } else {
                                        sprite.cacheFrameRange(x, i1, i2, -1);
                                    }
                                }
                            }
                        }
                    }
                } else if(cache) {
                    // Sprites 37 and 73 get RGB palette caching under baseModeFlags or codeTableC,
                    // and ordinary palette caching otherwise.
                    if(id == 37 || id == 73) {
                        if(GameScreen.activeTable == GameScreen.baseModeFlags || GameScreen.activeTable == GameScreen.codeTableC) {
                            sprite.cachePaletteRgb(x, 0, 0, false);
                        } else {
                            sprite.cachePalette(x, 0, -1, -1);
                        }
                    } else {
                        sprite.cachePalette(x, 0, -1, -1);
                    }
                }
            }
        }

        // Sprite 6 never discards its source, even when caching asks for it.
        if((cache || customRanges) && discard && id != 6) {
            sprite.setDiscardSource(true);
        }

        if(darken) {
            // keep only the alpha channel of each palette colour
            int[] palette = (int[])sprite.getPalette(0);
            int[] newPal=new int[palette.length];

            for(int n = 0; n < palette.length; ++n) {
                // The shift binds tighter than &, so the mask is 0xff00 << 16, which is
                // 0xff000000.
                newPal[n] = palette[n] & '\uff00' << 16;
            }

            // The darkened copy of palette 0 goes into slot 3 for sprite 0 and into slot 1 for
            // every other sprite.
            if(id == 0) {
                sprite.setPalette(3, newPal);
            } else {
                sprite.setPalette(1, newPal);
            }
        }

        return sprite;
    }
    /**
     * Creates a sprite with no image or RGB caching and no darkening.
     */
    private static Sprite createSimpleSprite(int id, int palettes, boolean cache, boolean discard) {
        return createSprite(id, palettes, 0, 0, cache, discard, false, false, false);
    }

    public static final InputStream openResource(Class cl, String path) {
        return GameContext.getResourceAsStream(path);
    }

    /**
     * Opens chunk `chunk` of archive `name` and keeps it in resourceStream. A repeat call with the
     * same name and chunk returns the open stream without reading anything.
     */
    private static InputStream openSegment(String name, int chunk, byte[] buffer, int offset) {
        GameScreen.resourceBase = name;
        archiveBytes = null;
        archiveOffset = 0;
        String s;
        int count;
        if(resourceStream != null) {
            // The same archive with another chunk closes only the stream; a different archive
            // resets all stream state.
            if(name != null && name.compareTo(resourceName) == 0) {
                if(chunkCounter == chunk) {
                    return resourceStream;
                }

                closeStream();
            } else {
                resetStreams();
            }
        }

        if(resourceStream == null) {
            try {
                // Chunks after the first are separate resources named with a suffix; for example
                // "map" and chunk 2 open "map.2".
                if(chunk > 0) {
                    s = name + "." + chunk;
                } else {
                    s = name;
                }

                InputStream inputStream = getResourceStream(s);
                chunkCounter = chunk;
                resourceMarkable = inputStream.markSupported();
                if(chunk == 0) {
                    resourceName = s;
                    // The size is taken before the header is read, so it includes the header
                    // bytes.
                    chunkSize = inputStream.available();

                    // header: entry count followed by little-endian 32-bit offsets
                    count = (inputStream.read() & 255) + ((inputStream.read() & 255) << 8);
                    tableSize = (short)count;
                    inputStream.available();
                    chunkIndex = new int[count];

                    for(int i = 0; i < count; ++i) {
                        int entry = (inputStream.read() & 255) + ((inputStream.read() & 255) << 8) + ((inputStream.read() & 255) << 16) + ((inputStream.read() & 255) << 24);
                        chunkIndex[i] = entry;
                    }

                    // When count is 0, this index throws and the catch below swallows it, so the
                    // stream is not kept. Any other failure also leaves resourceStream without a
                    // new stream.
                    bytesRead = chunkIndex[0];
                } else {
                    bytesRead = 0;
                }

                resourceStream = inputStream;
            } catch(Throwable e) {
            }
        }

        return resourceStream;
    }

    // Header byte: high nibble gives element size or nesting, bit 3 a 16-bit length, the low bits the array type.
    private static Object readObject(InputStream stream) {
        // Reads one typed array, or a nested array whose elements are read by calling this method
        // again. For any exception at this level the result is null.
        Object object;
        try {
            int b = readCountedByte(stream);
            int count = b >> 4;
            int type = b & 7;
            int size = ((b & 8) != 0)? readUnsignedShort(stream): readCountedByte(stream);

            int i;
            switch (type) {
                case 0:
                    byte[] subA = new byte[size];
                    object = subA;
                    for(i = 0; i < size; ++i) {
                        subA[i] = (byte)readCountedByte(stream);
                    }
                    break;
                case 1:
                    short[] subB = new short[size];
                    object = subB;

                    // With count 0, each element is a single byte sign-extended by the cast, so
                    // byte 0xFF becomes -1.
                    if(count == 0) {
                        for(int i1 = 0; i1 < size; ++i1) {
                            subB[i1] = (byte)readCountedByte(stream);
                        }
                    } else {
                        for(int i1 = 0; i1 < size; ++i1) {
                            subB[i1]=(short)readUnsignedShort(stream);
                        }
                    }
                    break;
                case 2:
                    int[] subC = new int[size];
                    object = subC;
                    if(count == 0) {
                        for(int i1 = 0; i1 < size; ++i1) {
                            subC[i1] = (byte)readCountedByte(stream);
                        }
                    } else if(count == 1) {
                        for(int i1 = 0; i1 < size; ++i1) {
                            subC[i1] = (short)readUnsignedShort(stream);
                        }
                    } else {
                        for(int i1 = 0; i1 < size; ++i1) {
                            // With count 2 or more, each int is read as four bytes, low byte
                            // first.
                            subC[i1] = readCountedByte(stream) & 255 | (readCountedByte(stream) & 255) << 8 | (readCountedByte(stream) & 255) << 16 | (readCountedByte(stream) & 255) << 24;
                        }
                    }
                    break;
                default:
                    // Types 3 to 7 describe nested arrays: type 4 gives byte arrays, type 5 short
                    // arrays, and types 3, 6 and 7 int arrays. count 2 gives two levels and any
                    // other count three. Example: header 0x25 gives short[][].
                    switch (type & 3) {
                        case 0:
                            if(count == 2) {
                                byte[][] sub1 = new byte[size][];
                                object = sub1;
                            } else {
                                byte[][][] sub2 = new byte[size][][];
                                object = sub2;
                            }
                            break;
                        case 1:
                            if(count == 2) {
                                short[][] sub1 = new short[size][];
                                object = sub1;
                            } else {
                                short[][][] sub2 = new short[size][][];
                                object = sub2;
                            }
                            break;
                        default:
                            if(count == 2) {
                                int[][] sub1 = new int[size][];
                                object = sub1;
                            } else {
                                int[][][] sub2 = new int[size][][];
                                object = sub2;
                            }
                            break;
                    }

                    // If a nested call fails, only that element is null and the outer read goes
                    // on, but the stream position may then be off for the elements after it.
                    for(i = 0; i < size; ++i) {
                        ((Object[])object)[i] = readObject(stream);
                    }
                    break;
            }
        } catch (Exception e) {
            object = null;
        }
        return object;
    }

    // Replaces "%s0".."%s9" with the matching argument.
    private static String formatString(String text, String[] args) {
        // Example: "Score %s0 pts" with args {"12"} copies "Score ", appends "12", jumps past
        // "%s0", and then copies " pts" when no further '%' is found.
        String s = "";
        int p = 0;
        int start = 0;
        int i2;

        if(text.indexOf('%') >= 0) {
        do {
            p = text.indexOf('%', p);
            // A '%' as the last character, or no further '%', copies the rest of the text and ends
            // the loop. "%x", or "%s" followed by something other than a digit, stays in the text
            // as written.
            if (p >= 0 && p != text.length() - 1) {
                if (text.charAt(p + 1) == 's') {
                    if (p + 2 < text.length()) {
                        i2 = text.charAt(p + 2) - 48;
                    } else {
                        i2 = -1;
                    }

                    if (i2 < 0 || i2 > 9) {
                        ++p;
                    } else {
                        s += text.substring(start, p);
                        // args must have an entry for every digit used in the text, or this index
                        // throws.
                        s = s + args[i2];
                        p += 3;
                        start = p;
                    }
                } else {
                    ++p;
                }
            } else {
                s += text.substring(start);
                p = -1;
            }
        } while(p >= 0);
    } else {
        s = text;
    }
        return s;
    }

    /**
     * Input.soundTable holds three ints per sound: a track id (negative means nothing is played),
     * an unused middle value here, and a value passed to playTrack and stored in flagCounters.
     * Nothing is played until audioReady is true.
     */
    public static void playSound(int channel, int index, boolean loop) {
        new StringBuffer().append("play sound.................").append(index).toString();
        if(Input.soundTable[index * 3] >= 0) {
            try {
                if(audioReady) {
                    if(channel == 1) {
                        hasBonus = true;
                    }

                    // A looping sound passes 0 and a one-shot sound passes 1, with 100 as the
                    // fourth argument.
                    Cursor.playTrack(channel, Input.soundTable[index * 3], loop?0:1, 100, Input.soundTable[index * 3 + 2]);
                    flagCounters[channel] = Input.soundTable[index * 3 + 2];
                }
            } catch (Exception e) {
                // After a failed play, the track is loaded from "/4" and releaseResources runs;
                // errors in this fallback are ignored.
                try {
                    Cursor.loadTrack("/4", Input.soundTable[index * 3], true);
                    releaseResources();
                } catch (Exception e1) {
                }
            }
        }
    }

    private static void drawLabel(int id, int unused, short[] actor, int index, int idx) {
        drawSpriteAt(getString(id), actor, index, idx, -1);
    }

    /**
     * Draws string id inside a box set by the actor: menu offsets from actor[12..14] plus actor[2]
     * and actor[3] give the corner, actor[5] the width, actor[6] the height and actor[8] an
     * optional palette.
     */
    private static void drawAnimatedLabel(int id, int unused, short[] actor, int index, int idx, boolean scroll) {
        String s = getString(id);
        short i1 = actor[1];
        short i2 = actor[5];
        short i3 = actor[6];
        short i4 = actor[8];
        int[] offsets = computeMenuOffset(actor[12], actor[13], actor[14], 0, 0);
        int i6 = offsets[0];
        int i7 = offsets[1];
        int i8 = i6 + actor[2];
        int i9 = i7 + actor[3];
        int i10 = screenGraphics.getClipX();
        int i11 = screenGraphics.getClipY();
        int i12 = screenGraphics.getClipWidth();
        int i13 = screenGraphics.getClipHeight();
        int i14 = sprites[77].getLineHeight() + sprites[77].getLineSpacing();
        fillCanvasRect(screenGraphics, i8, i9, i2, i14);
        sprites[77].measureString(s, null);
        short i16 = (short)Sprite.lastTextWidth;
        // text wider than the box scrolls to the left
        if(scroll) {
            // Example: 100-pixel text in a 60-pixel box moves 2 pixels left per call and goes back
            // to 0 once the offset drops below -100, so one cycle takes 51 calls.
            if(i16 > actor[5]) {
                historyBuf[i1] -= 2;
                if(historyBuf[i1] < -i16) {
                    historyBuf[i1] = 0;
                }
            }
        } else {
            historyBuf[i1] = 0;
        }

        // Moves the baseline to the vertical middle of the box.
        i9 += i3 / 2;
        int i15 = historyBuf[i1] + i8;
        // The font's palette is saved and put back, so a palette override in actor[8] does not
        // carry over to later text.
        int i17 = sprites[77].getCurrentPalette();
        if(i4 >= 0) {
            sprites[77].setCurrentPalette(i4);
        }

        sprites[77].drawString(screenGraphics, s, i15, i9, 6);
        sprites[77].setCurrentPalette(i17);
        // Reuses the clip x, y, width and height read before drawing.
        fillCanvasRect(screenGraphics, i10, i11, i12, i13);
    }

    static final void setDirtyFlag(int index, boolean reset) {
        // An index of 32 or more wraps, since Java uses only the low five bits of an int shift
        // count.
        // 2559 covers bits 0 to 8 and 11, and -2560 is its complement: setting any bit of that
        // group first clears the whole group, so only the new bit remains set.
        if((1 << index & 2559) != 0) {
            dirtyFlags &= -2560;
        }
        dirtyFlags |= 1 << index;

        // Bits 0 to 4 also build up in dirtyMask, which this method never clears, unlike the group
        // clearing on dirtyFlags.
        if((1 << index & 31) != 0) {
            dirtyMask |= 1 << index;
        }

        // Example: index 3 while bit 11 is set clears bit 11, sets bit 3 in both fields and, when
        // reset is true, calls setSpriteDefaults(3).
        if(reset) {
            setSpriteDefaults(index);
        }
    }

    /**
     * A negative id is ignored. Otherwise the scene timer restarts, the flags are stored, the
     * scroll state is chosen, and activeSprite is updated last.
     */
    public static void changeScene(int id, boolean moveCamera, boolean animate, boolean mute) {
        if(id >= 0) {
            Data.stateTimer = 0;
            inputLocked = moveCamera;
            quitRequested2 = mute;
            if(inDrawMode) {
                Data.instance.reset();
            }

            if(moveCamera || animate) {
                // A 30-tick fade runs when the camera moves or the change is animated.
                fadeTimer = 30;
            }

            actorFlags[id] = 0;

            // A remembered index that belongs to another scene is set to -2.
            if(activeIndex2 >= 0 && id != activeIndex2) {
                activeIndex2 = -2;
            }

            if(inputLocked) {
                setScrollState(5, -2, false);
            } else if(camY == 34) {
                setScrollState(-1, -1, false);
            } else {
                setScrollState(-1, -2, false);
            }

            activeSprite = id;
        }
    }

    /**
     * Example: 10 items, 4 rows and a saved start of 6 select item 6 and set scrollOffset to 3, so
     * rows 3 to 6 are shown and the selection sits on the last visible row.
     */
    private static void setScrollList(int menu, int[] items, int rows) {
        listSize = items.length;

        for(int i = 0; i < listSize; i++) {
            slotFlags[i] = items[i];
        }

        scrollOffset = 0;
        visibleRows = rows;

        // A negative menu starts at 0; otherwise the saved start for that menu comes from
        // menuValues.
        int start = (menu < 0)?0:menuValues[menu];

        selectedIndex = start;
        // A start at or beyond listSize resets to 0.
        if(start >= listSize) {
            selectedIndex = 0;
        }

        if(selectedIndex > visibleRows - 1) {
            scrollOffset = selectedIndex - (visibleRows - 1);
        }
    }

    /**
     * actor[5] chooses the sprite sheet; actor[7] chooses a starting animation, and -1 or lower
     * keeps the cursor's default.
     */
    private static void initActor(int index, short[] actor) {
        actorSprites[index] = new Cursor(spriteSheets[actor[5]], 0, 0);
        if(actor[7] > -1) {
            actorSprites[index].setAnimation(actor[7], -1);
        }
    }
    static final void drawBox(Graphics g,int x,int y,int w,int h) {
        g.fillRect(x,y,w,h);
    }
    // colour holds the alpha in its top byte
    static void drawFrame(Graphics g, int x, int y, int w, int h, int c) {
        // Example: colour 0x80FF0000 splits into alpha 128 and colour 0xFF0000; the unsigned shift
        // keeps the alpha in 0..255.
        int a = c >>> 24;
        c = c & 16777215;
        drawLine(g, x + 1, y, x + w, y, c, a, a);
        drawLine(g, x, y, x, y + h, c, a, a);
        drawLine(g, x + w, y + h, x + w, y, c, a, a);
        drawLine(g, x + w + 1, y + h, x, y + h, c, a, a);
    }
    /**
     * Fills the triangle with corners (x1,y1), (x2,y2) and (w,h); the last two arguments are a
     * point, not a size.
     */
    static final void drawRect(Graphics g,int x1,int y1,int x2,int y2,int w,int h) {
        g.fillTriangle(x1,y1,x2,y2,w,h);
    }
    // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
    public static void drawGradient(Graphics g, int x1, int y1, int width, int height, int color1, int color2, int direction) {
        // Each channel is stepped in 16.16 fixed point, one step per column or row, with the span
        // minus one as divisor. The span in the gradient's direction must be at least two pixels,
        // and any other direction value draws nothing.
        int r1 = color1 >> 16 & 255;
        int g1 = color1 >> 8 & 255;
        int b1 = color1 & 255;
        int dr = (color2 >> 16 & 255) - r1;
        int dg = (color2 >> 8 & 255) - g1;
        int db = (color2 & 255) - b1;
        int x2 = x1 + width - 1;
        int y2 = y1 + height - 1;
        int r = r1 << 16;
        int gr = g1 << 16;
        int b = b1 << 16;
        int k;
        int k2;
        int k3;
        int i;

        // Example: width 5, red going from 0 to 255, gives a step of 255*65536/4, and the columns
        // get red values 0, 63, 127, 191 and 255 from the right edge leftward.
        if(direction == 4) {
            int k1 = (x2 - x1);
            k3 = (dr << 16) / k1;
            k = (dg << 16) / k1;
            k2 = (db << 16) / k1;
            for(i = x2; i >= x1; --i) {
                // Shifting right and then left drops the fraction, so each channel keeps only its
                // integer part.
                g.setColor((r >> 16 << 16) | (gr >> 16 << 8) | (b >> 16));
                drawPlainLine(g, i, y1, i, y2);
                r += k3;
                gr += k;
                b += k2;
            }
        } else if(direction == 8) {
            k = (x2 - x1);
            k2 = (dr << 16) / k;
            k3 = (dg << 16) / k;
            k = (db << 16) / k;

            for(i = x1; i <= x2; ++i) {
                g.setColor((r >> 16 << 16) | (gr >> 16 << 8) | (b >> 16));
                drawPlainLine(g, i, y1, i, y2);
                r += k2;
                gr += k3;
                b += k;
            }
        } else if(direction == 16) {
            int k1 = (y2 - y1);
            k2 = dr << 16;
            k3 = k2 / k1;
            int k4 = dg << 16;
            k = k4 / k1;
            int k5 = db << 16;
            k2 = k5 / k1;

            for(i = y2; i >= y1; --i) {
                g.setColor((r >> 16 << 16) | (gr >> 16 << 8) | (b >> 16));
                drawPlainLine(g, x1, i, x2, i);
                r += k3;
                gr += k;
                b += k2;
            }
        } else if(direction == 32) {
            k = (y2 - y1);
            k2 = (dr << 16) / k;
            k3 = (dg << 16) / k;
            k = (db << 16) / k;

            for(i = y1; i <= y2; ++i) {
                g.setColor((r >> 16 << 16) | (gr >> 16 << 8) | (b >> 16));
                drawPlainLine(g, x1, i, x2, i);
                r += k2;
                gr += k3;
                b += k;
            }
        }

    }

    // Draws an RGB block; on the clip buffer it is clipped to clipWidth x clipHeight first.
    private static void drawClipped(Graphics g, int clipWidth, int clipHeight, int[] data, int scanlength, int off, int row, int x, int y, int w, int h, boolean processAlpha) {
        // Draws in absolute coordinates by removing the translation and putting it back on both
        // return paths. Only clipGraphics is trimmed to clipWidth by clipHeight; any other
        // graphics gets the block unchanged.
        int p = g.getTranslateX();
        int q = g.getTranslateY();

        g.translate(-p, -q);
        int id = x + p;
        int ih = y + q;
        // row selects the first source row, so drawing starts row * scanlength entries after off.
        int oib = off + row * scanlength;

        if(g == clipGraphics) {
            if(id >= clipWidth
            || id + w <= 0
            || ih >= clipHeight
            || ih + h <= 0) {
                g.translate(p, q);
                return;
            }

            // Example: id -3 and width 10 skip 3 source pixels, leaving width 7 drawn from x 0. A
            // negative ih likewise skips -ih source rows of scanlength entries each.
            if(id <= 0) {
                oib -= id;
                w += id;
                id = 0;
            }

            if(id + w >= clipWidth) {
                w = clipWidth - id;
            }

            if(ih + h >= clipHeight) {
                h = clipHeight - ih;
            }
            if ( ih <= 0 ) {
                h += ih;
                oib -= scanlength * ih;
                ih = 0;
            }
        }
        g.drawRGB(data, oib, scanlength, id, ih, w, h, processAlpha);
        g.translate(p, q);
    }

    /**
     * Any exception from drawImage is swallowed, so a failed draw just skips the image.
     */
    static final void drawPixelsTo(Graphics g, ImageBuilder img, int x, int y, int w, boolean mirror) {
        try {
            g.drawImage(img, x, y, w);
        } catch (Exception e) {
        }
    }

    /**
     * Forwards to drawTransformedTile with the trailing options fixed to 0, -1 and true.
     */
    private static final void drawPixels(Graphics g, int[] data, int offset, int w, int x, int y, int h, int depth, boolean mirror) {
        drawTransformedTile(g, data, 0, w, x, y, h, depth, mirror, true, 0, -1, true);
    }
}
