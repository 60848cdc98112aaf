package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    private static boolean isActive;
    public static int screenId;
    private static int remapCount;
    private static int menuIndex;
    private static int menuCount;
    public static boolean soundEnabled;
    private static int[] activeIds;
    private static int gameMode;
    private static int lastKey;
    private static String currentScene;
    public static int choiceMode;
    private static boolean dialogFlag;
    private static int frameTimer;
    public static int screenId;
    private static int[] cooldowns;
    private static boolean needsRefresh;
    public static boolean needsRedraw;
    private static int dialogScroll;
    public static Font[] sprites2;
    private static String currentText;
    public static int frameCounter;
    public static Graphics graphics = null;
    private static int[] dialogKeys;
    private static int[] indexTable;
    public static int elapsed;
    public static int comboCount;
    public static int deathCount;
    public static int bonusA;
    public static int bonusB;
    static short[][][] tileMap;
    private static short[][][] rawLayouts;
    static Font[] sprites;
    static int[][] buttonRects;
    private static short[][] buttonLayouts;
    private static int skippedElement;
    static int activeFrame;
    private static boolean dialogActive;
    static boolean altLabel;
    static int levelRow;
    static int levelCol;
    static boolean cursorOnSlot;
    static int bonusC;
    private static int barCurrent;
    private static int barTarget;
    private static byte level;
    private static int barAccum;
    private static boolean loadInProgress;

    /**
     * Changes only the first match among the first remapCount ids. If there is no match, nothing
     * changes.
     */
    private static void markDirty(int fromId, int toId) {
        for (int index = 0; index < remapCount; index++) {
            if (indexTable[index] == fromId) {
                indexTable[index] = toId;
                break;
            }
        }
    }

    /**
     * Draws count elements of one layout, starting at start. Field 18 of each element is a string
     * id, or a negative code for a value built here.
     */
    private static void drawFrame(int count, int layoutId, int start) {
        for (int index = 0; index < count; index++) {
            int element = index + start;
            short palette = -1;
            short textId = tileMap[layoutId][element][18];
            String text = "";
            if (textId > -1) {
                text = getString(textId);
                palette = -1;
            } else {
                // negative ids stand for values filled in at runtime
                switch (textId) {
                    case -14:
                        {
                            // Finishing place is worth 500 points per place above sixth, so place
                            // 2 gives 2000 and place 6 gives 0. Places past eleventh are clamped
                            // at -2500.
                            int positionBonus = (6 - deathCount) * 500;
                            if (positionBonus < -2500) {
                                positionBonus = -2500;
                            }
                            // One point is taken off per whole second of race time, capped at
                            // 1000. For example, 95500 ms costs 95.
                            int timePenalty = elapsed / 1000;
                            if (timePenalty > 1000) {
                                timePenalty = 1000;
                            }
                            // Place 2 with 3 bonuses, 1 trick and 20 points in 95500 ms scores
                            // 2000 + 300 + 100 + 300 - 95 = 2605.
                            int score = positionBonus + (comboCount * 100 + bonusB * 100 + bonusA * 15 - timePenalty);
                            // The clamp keeps the score at exactly four digits, which the
                            // substring(1, 4) below depends on.
                            if (score < 1000) {
                                score = 1000;
                            } else if (score > 9999) {
                                score = 9999;
                            }
                            text = new StringBuffer().append(score).append("").toString();
                            // insert the thousands separator
                            if (getString(122) != null && score >= 1000) {
                                // The first digit, the separator string, then the last three
                                // digits, so 2605 becomes "2" + separator + "605".
                                text = new StringBuffer().append(text.substring(0, 1)).append(getString(122))
                                        .append(text.substring(1, 4)).toString();
                                palette = -1;
                                break;
                            }
                            palette = -1;
                            break;
                        }
                    case -13:
                        {
                            // For example, 125400 ms gives minutes 2 and seconds 5, shown as
                            // "02:05". Minutes past 99 print with three digits.
                            int minutes = elapsed / 60 / 1000;
                            int seconds = elapsed / 1000 % 60;
                            text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":")
                                    .append(seconds < 10 ? "0" : "").append(seconds).toString();
                            palette = -1;
                            break;
                        }
                    case -12:
                        text = new StringBuffer().append(bonusA).append("").toString();
                        palette = -1;
                        break;
                    case -11:
                        text = new StringBuffer().append(comboCount).append("").toString();
                        palette = -1;
                        break;
                    case -10:
                        text = new StringBuffer().append(deathCount).append("").toString();
                        palette = -1;
                        break;
                    case -9:
                        text = new StringBuffer().append(bonusB).append("").toString();
                        palette = -1;
                        break;
                    case -8:
                        // A byte status from 0 to 100 is a percentage and marks loading as
                        // running. 105 and 110 end it with different texts. Any other value leaves
                        // the text empty and loadInProgress unchanged.
                        if (level >= 0 && level <= 100) {
                            loadInProgress = true;
                            text = new StringBuffer().append(getString(149)).append(" ").append(level).append(getString(141)).toString();
                            palette = -1;
                            break;
                        }
                        if (level == 105) {
                            loadInProgress = false;
                            text = getString(150);
                            palette = -1;
                            break;
                        }
                        if (level == 110) {
                            loadInProgress = false;
                            text = getString(151);
                            palette = -1;
                        }
                        break;
                    case -7:
                        // EVENT_PARAMS keeps four ints per event, and slot 2 of the current event
                        // minus eventProgress is the count still needed.
                        text = new StringBuffer().append(LevelData.levelTable[levelRow][(levelCol << 2) + 2] - barAccum).append(" ").append(getString(139))
                                .toString();
                        palette = -1;
                        break;
                    case -6:
                        {
                            // blinking palette cycle
                            int abs = Math.abs(frameCounter % 23 / 4);
                            palette = (short) (new byte[]{0, 5, 6, 1, 5, 6})[abs];
                            // On any screen other than 24 or 25 only the palette changes and the
                            // text stays empty.
                            if (screenId == 24) {
                                text = !altLabel ? getString(145) : getString(146);
                            }
                            if (screenId == 25) {
                                text = getString(147);
                            }
                            break;
                        }
                    case -5:
                        text = getString(LevelData.resourceIdGroups[levelRow][levelCol]);
                        palette = -1;
                        break;
                    case -4:
                        // profileData holds four ints per profile. Slot 0 must be nonzero for the
                        // profile to count, and slot 2 is its xp. If any check fails, the text
                        // stays empty.
                        if (cursorOnSlot && cooldowns != null && cooldowns[bonusC << 2] != 0) {
                            int xp = cooldowns[(bonusC << 2) + 2];
                            int[] levelInfo = computeSlotInfo(xp);
                            // At the last level there is no next threshold, so string 144 is shown
                            // instead of an xp gap.
                            if (levelInfo[0] < LevelData.thresholds.length - 1) {
                                // levelInfo[1] must be nonzero here. When the percentage rounds
                                // down to 0, the scaled form would divide by zero, so the plain
                                // gap is shown.
                                if (levelInfo[2] * 100 / levelInfo[1] != 0) {
                                    // The gap is scaled by xpRate over the percentage. For
                                    // example, a gap of 1000 with xpRate 50 and 25 percent gives
                                    // 50*100/25 = 200, and 1000*200/100 = 2000. levelInfo[0] + 2
                                    // is the next level's index plus one.
                                    text = new StringBuffer()
                                            .append((LevelData.thresholds[levelInfo[0] + 1] - xp) * (barTarget * 100 / (levelInfo[2] * 100 / levelInfo[1])) / 100)
                                            .append(getString(142)).append(levelInfo[0] + 2).toString();
                                    palette = -1;
                                    break;
                                }
                                text = new StringBuffer().append(LevelData.thresholds[levelInfo[0] + 1] - xp).append(getString(142)).append(levelInfo[0] + 2)
                                        .toString();
                                palette = -1;
                                break;
                            }
                            text = getString(144);
                            palette = -1;
                        }
                        break;
                    case -3:
                        text = new StringBuffer().append(barCurrent).append(getString(141)).toString();
                        palette = -1;
                        break;
                    case -2:
                        text = getString(LevelData.resourceIds[levelRow] + 1);
                        palette = -1;
                        break;
                    case -1:
                        text = getString(LevelData.resourceIds[levelRow]);
                        palette = -1;
                        break;
                    default:
                        break;
                }
            }
            // skippedElement is compared with the position within this call, not with the element
            // index, so -1 skips nothing.
            if (skippedElement != index) {
                int length = tileMap[layoutId][element].length;
                // Works on a copy so the palette override never writes into the stored layout.
                short[] entry = new short[length];
                for (int field = 0; field < length; field++) {
                    entry[field] = tileMap[layoutId][element][field];
                }
                if (palette > -1) {
                    entry[8] = palette;
                }
                // Code -1 draws the series animation centred on the element's box instead of text.
                // Field 5 is the width and field 6 the height.
                if (textId == -1) {
                    // draw the animated series icon centred in the element
                    int anim = levelRow + 0;
                    int x = entry[2] + entry[5] / 2;
                    int y = entry[3] + entry[6] / 2;
                    int frameCount = sprites[11].getFrameCount(anim);
                    if (frameCount != 0) {
                        int frame = frameCounter % frameCount;
                        sprites[11].drawAnimationFrame(graphics, anim, frame, x, y, 0, 0, 0);
                    }
                } else {
                    drawString(text, entry, 0, 0, entry[8]);
                }
            }
        }
    }

    /**
     * Copies each element so the extra height applies to this draw only and never builds up in the
     * stored layout.
     */
    private static void drawFrame(int count, int layoutId, int start, int extraHeight) {
        for (int index = 0; index < count; index++) {
            int element = index + start;
            int length = tileMap[layoutId][element].length;
            short[] entry = new short[length];
            for (int field = 0; field < length; field++) {
                entry[field] = tileMap[layoutId][element][field];
            }
            if (extraHeight != 0) {
                entry[6] += extraHeight;
            }
            drawTile(entry, 0, 0);
        }
    }

    /**
     * The text is wrapped to the screen width minus 20 before it is measured. lastTextHeight is a
     * shared static, so it must be read right after prepareText.
     */
    private static void openMenu(int textId, int type, boolean flag) {
        gameMode = 1;
        dialogFlag = flag;
        lastKey = textId;
        currentScene = getString(textId);
        choiceMode = type;
        currentText = sprites2[77].wrapText(currentScene, Screen.screenWidth - 20);
        sprites2[77].prepareText(currentText, null);
        frameTimer = Font.lastTextHeight;
        needsRedraw = true;
        dialogScroll = 0;
        int[] keys = dialogKeys;
        skippedElement = -1;
        dialogActive = true;
        activeFrame = 7;
        activeIds = keys;
        buttonRects = new int[2][];
        int[] ids = indexTable;
        int length = ids.length;
        // The size is twice idMap.length. Slots up to 9 are written below, so idMap must hold at
        // least five ids.
        buttonLayouts = new short[ids.length + length][];
        for (int button = 0; button < 2; button++) {
            // Buttons come from rows 1 and 3 of layout 7. The row after each is stored at slot
            // button + 8, and the pressed variant at button + 2.
            int row = (button << 1) + 1;
            // A missing row stops the loop, leaving that button's slots and rect null.
            if (row >= tileMap[7].length || tileMap[7][row] == null) {
                break;
            }
            short savedField6 = tileMap[7][row][6];
            short altField6 = tileMap[7][row][7];
            short savedField9 = tileMap[7][row][9];
            short altField9 = tileMap[7][row][10];
            short x = tileMap[7][row][2];
            short y = tileMap[7][row][3];
            short[] normal = buildSpriteData(7, button, x, y, tileMap[7][row]);
            buttonLayouts[button] = normal;
            buttonRects[button] = buildSpriteBounds(normal);
            short[] next = tileMap[7][row + 1];
            buttonLayouts[button + 8] = next;
            int pressedIndex = button + 2;
            // build the pressed variant from the alternate fields, then restore them
            tileMap[7][row][6] = altField6;
            tileMap[7][row][9] = altField9;
            short[] pressed = buildSpriteData(7, pressedIndex, x, y, tileMap[7][row]);
            buttonLayouts[pressedIndex] = pressed;
            tileMap[7][row][6] = savedField6;
            tileMap[7][row][9] = savedField9;
        }
        // Set only after every button layout and rect exists.
        soundEnabled = true;
    }

    private static void drawLayoutFrame(int textId, int unusedA, short[] entry, int unusedB, int unusedC) {
        drawString(getString(textId), entry, 0, 0, -1);
    }

    /**
     * A cached layout is only re-initialised. Otherwise the resource is parsed into rawLayouts and
     * the loading screen, if asked for, covers the parse.
     */
    private static void setSlotEnabled(int layoutId, boolean showLoading) {
        if (tileMap[layoutId] != null) {
            initLayout(layoutId);
        } else {
            if (showLoading) {
                loadTextSet("/10");
            }
            byte[] data = loadBytes(layoutId);
            // first pass: count the elements; each has an 8-byte header and a body sized by its type
            int count = 0;
            int bodySize;
            for (int offset = 0; offset < data.length; offset += bodySize) {
                count++;
                int type = data[offset] & 0xff;
                offset += 8;
                switch (type) {
                    case 201:
                        bodySize = 9;
                        break;
                    case 202:
                        bodySize = 10;
                        break;
                    case 203:
                        bodySize = 14;
                        break;
                    case 204:
                        bodySize = 15;
                        break;
                    case 205:
                        bodySize = 18;
                        break;
                    case 206:
                        bodySize = 12;
                        break;
                    case 207:
                        bodySize = 13;
                        break;
                    case 208:
                        bodySize = 1;
                        break;
                    case 209:
                        bodySize = 20;
                        break;
                    case 210:
                        bodySize = 20;
                        break;
                    default:
                        bodySize = 0;
                        break;
                }
            }
            rawLayouts[layoutId] = new short[count][];
            // Only the outer array is made here, and its rows stay null.
            tileMap[layoutId] = new short[count][];
            int offset = 0;
            for (int index = 0; index < count; index++) {
                int type = data[offset] & 0xff;
                // Each row is the five header fields plus the type's field count. getFieldCount
                // must cover the highest index written for that type, such as 18 for 209 and 210.
                int size = getArgCount(type) + 5;
                rawLayouts[layoutId][index] = new short[size];
                switch (type) {
                    case 201:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            // Plain bytes are read as unsigned, 0..255.
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 202:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 203:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[14] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[15] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[16] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 204:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = readShort(data, pos);
                            pos += 2;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    case 205:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[6] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            entry[15] = readShort(data, pos);
                            pos += 2;
                            entry[16] = readShort(data, pos);
                            // Field 17 has no bytes in the data and is always -1.
                            entry[17] = -1;
                            // the last two bytes of the body are skipped
                            offset = pos + 2 + 2;
                            break;
                        }
                    case 206:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = readShort(data, pos);
                            pos += 2;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[14] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 207:
                        {
                            // signed bytes
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            // These are sign-extended, -128..127, unlike the other types.
                            entry[5] = (short) data[pos];
                            pos++;
                            entry[6] = (short) data[pos];
                            pos++;
                            entry[7] = (short) data[pos];
                            pos++;
                            entry[8] = (short) data[pos];
                            pos++;
                            entry[9] = (short) data[pos];
                            pos++;
                            entry[10] = (short) data[pos];
                            pos++;
                            entry[11] = (short) data[pos];
                            pos++;
                            entry[12] = (short) data[pos];
                            pos++;
                            entry[13] = (short) data[pos];
                            pos++;
                            entry[14] = (short) data[pos];
                            pos++;
                            entry[15] = (short) data[pos];
                            pos++;
                            entry[16] = (short) data[pos];
                            pos++;
                            entry[17] = (short) data[pos];
                            offset = pos + 1;
                            break;
                        }
                    case 208:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            offset = pos + 1;
                            break;
                        }
                    case 209:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = readShort(data, pos);
                            pos += 2;
                            entry[6] = readShort(data, pos);
                            pos += 2;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = readShort(data, pos);
                            pos += 2;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            // fields 15 to 18 are read one byte apart
                            entry[15] = readShort(data, pos);
                            // Each read takes two bytes but advances one, so fields 15 to 18
                            // overlap and together use five bytes.
                            pos++;
                            entry[16] = readShort(data, pos);
                            pos++;
                            entry[17] = readShort(data, pos);
                            pos++;
                            entry[18] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    case 210:
                        {
                            short[] entry = rawLayouts[layoutId][index];
                            int pos = readHeader(data, offset, entry);
                            entry[5] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[6] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[7] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[8] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[9] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[10] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[11] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[12] = (short) (data[pos] & 0xff);
                            pos++;
                            entry[13] = readShort(data, pos);
                            pos += 2;
                            entry[14] = readShort(data, pos);
                            pos += 2;
                            entry[15] = readShort(data, pos);
                            pos += 2;
                            entry[16] = readShort(data, pos);
                            entry[17] = -1;
                            // Two bytes are skipped before field 18.
                            pos += 2 + 2;
                            entry[18] = readShort(data, pos);
                            offset = pos + 2;
                            break;
                        }
                    default:
                        break;
                }
            }
            // Runs on both paths, and only after every row is parsed.
            initLayout(layoutId);
            if (showLoading) {
                finishLoad();
            }
        }
    }
}
