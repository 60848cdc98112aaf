package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.util.Random;

public final class GameScreen extends BaseCanvas implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {
    private static boolean holdActive;
    private static int holdTimer;
    private static byte[] byteTableQ;
    public static int screenId;
    private static int phase;
    private static int phaseTimer;
    public static int selectedIndex;
    public static int focusIndex;
    private static int pendingAction;
    public static boolean soundEnabled;
    private static boolean actionPending;
    private static boolean overlayVisible;
    private static int gameMode;
    private static int lastKey;
    private static String currentScene;
    public static int choiceMode;
    private static int frameTimer;
    private static boolean busy2;
    public static byte[] saveData;
    public static int screenId;
    private static boolean canSelect2;
    private static int scrollMode;
    public static boolean soundOn;
    private static boolean ac3Bonus;
    private static boolean ac3Loop;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] mapTiles;
    private static boolean drawPending;
    private static int menuState;
    private static int actionStep;
    public static boolean needsRedraw;
    public static int levelIndex;
    private static boolean isVibrationOn;
    private static int cursorX;
    private static int languageIndex;
    private static boolean inputLocked;
    private static boolean ctrlHeld;
    public static Font[] sprites2;
    private static String currentText;
    static Random random;
    private static int[] angleTable;
    private static boolean forceRedraw;
    private static int fadeLevel;
    private static int[] pointerIds;
    public static int[] activeTable;
    public static int activeCount;
    private static int tickCount;
    public static Graphics graphics = null;
    private static int angleSteps = 256;
    static final int ANGLE_QUARTER;
    static final int ANGLE_HALF;
    static final int ANGLE_THREE_QUARTERS;
    static final int ANGLE_FULL;
    public static final int[] colorPalette;
    private static String[] stringTable;
    private static int[] valueTable;
    private static int[] sizeTable;
    private static byte[] dataBuffer;
    private static byte[] tempBuffer;
    private static String[] hudLabels;
    private static String[] highTextTable;
    private static String[] helpLabels;
    private static int[] menuIds2;
    private static int[] columnHeights;
    private static int[] indexTable;
    private static int actorCursor;
    public static int[] ac3Levels;
    public static int ac3Mode;
    public static int ac3Channel;
    public static boolean ac3Active;
    private static byte[] progressData;
    public static int bonusValue;
    public static int deathCount;
    public static byte[] levelData;
    static short[][][] tileMap;
    private static short[][][] rawLayouts;
    static Font[] sprites;
    static int[][] tileOffsets;
    private static int[][] scrollBounds;
    private static int[] channelLimits;
    private static int activeTrack;
    private static boolean guildActive;
    private static int bankIndex;
    private static boolean pendingFlag;
    static boolean inSubmenu;
    private static boolean rewardPending;
    public static boolean flagOne;
    public static boolean assetsReady;
    public static boolean flagThree;
    private static int idleLimit;

    /**
     * Walks the loaded indices through findNextLoaded. It stops at the first index whose checkLoad
     * fails, or when findNextLoaded returns -1. The result is true only if the index reached after
     * the stop is non-negative.
     */
    private static boolean hasValidRecord() {
        int i = findNextLoaded(0);
        boolean valid = i == -1;
        while (!valid) {
            boolean failed = valid || !checkLoad(i);
            i++;
            i = findNextLoaded(i);
            valid = failed || i == -1;
        }
        return i >= 0;
    }

    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 47; i++) {
            // Only bit 0 of the first 47 flags counts as unlocked.
            if ((byteTableQ[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Coordinates outside the map return 20 instead of reading the array. Rows are mapWidth long,
     * so with width 10, (3, 2) reads index 23.
     */
    public static int getIndex(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 20;
        }
        return mapTiles[(mapWidth * y) + x];
    }

    // Ids below 181 are common texts, ids from 10240 on are high texts, the rest are offset by the current level.
    public static String getLabel(int i) {
        if (i < 181) {
            return hudLabels[i];
        }
        if (i >= 10240) {
            return highTextTable[i - 10240];
        }
        String[] strArr = helpLabels;
        int i2 = 0;
        // For example, with levelIndex 2, id 3080 maps to helpLabels[8]. A level outside 0..8
        // leaves the offset at 0.
        switch (levelIndex) {
            case 0:
                i2 = 1024;
                break;
            case 1:
                i2 = 2048;
                break;
            case 2:
                i2 = 3072;
                break;
            case 3:
                i2 = 4096;
                break;
            case 4:
                i2 = 5120;
                break;
            case 5:
                i2 = 6144;
                break;
            case 6:
                i2 = 7168;
                break;
            case 7:
                i2 = 8192;
                break;
            case 8:
                i2 = 9216;
                break;
        }
        return strArr[i - i2];
    }

    /**
     * Settings are written first so that AC3_COMMON exists with header byte 1 before callers
     * reread it. The 81 bytes form 27 three-byte records (a short then a byte), and -1 marks a
     * record as empty.
     */
    private static void resetScoreData() {
        saveCommonSettings();
        progressData = null;
        progressData = new byte[81];
        for (int i = 0; i < progressData.length; i += 3) {
            writeShort(progressData, i, (short) -1);
            writeByte(progressData, i + 2, (byte) -1);
        }
        saveScore();
    }

    /**
     * Layout of AC3_COMMON: 0 header (1), 1 language, 2 sound, 3 volume, 4 ac3Loop, 5 music, 6
     * level, 7 to 9 per-channel level, 10 mode, 11 active, 12 bonus, 13 channel, 14 to 16 flags,
     * 17 busy2. A missing, short or wrongly headed file is rebuilt by resetScoreData before the
     * reread.
     */
    public static void saveProgress(int i) {
        byte[] readFileBytes = readFileBytes("AC3_COMMON");
        if (readFileBytes == null || readFileBytes.length < 18 || readFileBytes[0] != (byte) 1) {
            ctrlHeld = true;
            resetScoreData();
            readFileBytes = readFileBytes("AC3_COMMON");
        }
        readFileBytes[6] = (byte) i;
        if (readFileBytes[6] > (byte) 8) {
            readFileBytes[6] = (byte) 8;
        }
        if (ac3Active) {
            // Bytes 7, 8 and 9 hold channels 0 to 2, so ac3Channel must stay within 0..2. Each
            // stored level is capped at 8.
            readFileBytes[ac3Channel + 7] = (byte) ac3Levels[ac3Channel];
        } else {
            readFileBytes[ac3Channel + 7] = (byte) 0;
        }
        if (readFileBytes[ac3Channel + 7] > (byte) 8) {
            readFileBytes[ac3Channel + 7] = (byte) 8;
        }
        readFileBytes[13] = (byte) ac3Channel;
        readFileBytes[10] = (byte) ac3Mode;
        saveData("AC3_COMMON", readFileBytes);
    }

    /**
     * When the bounds differ, the result falls in [i, i2). For example, (3, 7) yields 3 to 6.
     * Equal bounds return that bound without drawing a number.
     */
    static int getOffset(int i, int i2) {
        if (i2 != i) {
            int nextInt = random.nextInt();
            if (nextInt < 0) {
                nextInt = -nextInt;
            }
            i2 = (nextInt % (i2 - i)) + i;
        }
        return i2;
    }

    private static void saveCommonSettings() {
        byte[] readFileBytes = readFileBytes("AC3_COMMON");
        if (readFileBytes == null) {
            readFileBytes = new byte[18];
            readFileBytes[7] = (byte) 0;
            readFileBytes[8] = (byte) 0;
            readFileBytes[9] = (byte) 0;
            readFileBytes[6] = (byte) 0;
            readFileBytes[10] = (byte) 1;
        }
        readFileBytes[0] = (byte) 1;
        readFileBytes[1] = (byte) languageIndex;
        readFileBytes[5] = (byte) (isVibrationOn ? 1 : 0);
        readFileBytes[12] = (byte) (ac3Bonus ? 1 : 0);
        readFileBytes[2] = (byte) (soundOn ? 1 : 0);
        readFileBytes[3] = (byte) SoundManager.volumeLevel;
        readFileBytes[17] = (byte) (busy2 ? 1 : 0);
        readFileBytes[4] = (byte) (ac3Loop ? 1 : 0);
        readFileBytes[11] = ac3Active ? (byte) 1 : (byte) 0;
        readFileBytes[14] = (byte) (flagOne ? 1 : 0);
        readFileBytes[15] = (byte) (assetsReady ? 1 : 0);
        readFileBytes[16] = (byte) (flagThree ? 1 : 0);
        saveData("AC3_COMMON", readFileBytes);
    }

    /**
     * Copies every command row of page i, last to first, keeping five leading shorts plus the
     * opcode's argument count. For example, opcode 203 keeps 17 shorts, and an unknown opcode
     * keeps 5. The source rows must be at least that long.
     */
    private static void initLayout(int i) {
        for (int length = rawLayouts[i].length - 1; length >= 0; length--) {
            int argCount = getArgCount(rawLayouts[i][length][0]) + 5;
            tileMap[i][length] = new short[argCount];
            for (int i2 = argCount - 1; i2 >= 0; i2--) {
                tileMap[i][length][i2] = rawLayouts[i][length][i2];
            }
        }
    }

    private static int getArgCount(int i) {
        switch (i) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
            case 206:
                return 10;
            case 205:
                return 13;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 14;
            case 210:
                return 14;
            default:
                return 0;
        }
    }

    // Returns the direction of (i, i2) as an angle, using a lookup table filled on first use.
    static int angleOf(int i, int i2) {
        if (angleTable == null) {
            angleTable = new int[(angleSteps + 1)];
            for (int i4 = 0; i4 < angleSteps + 1; i4++) {
                // With angleSteps at 256, only this branch runs, and (angleSteps * i4) /
                // angleSteps is just i4. The table holds 257 entries because a ratio of exactly 1
                // indexes slot 256.
                if (angleSteps > 0) {
                    angleTable[i4] = i4 > 0 ? interpolate(0, ANGLE_QUARTER, (angleSteps * i4) / angleSteps) : i4 == 0 ? 0 : interpolate(ANGLE_THREE_QUARTERS, ANGLE_FULL, (angleSteps * i4) / angleSteps);
                } else if (angleSteps == 0) {
                    angleTable[i4] = i4 > 0 ? ANGLE_QUARTER : i4 == 0 ? 0 : ANGLE_THREE_QUARTERS;
                } else {
                    angleTable[i4] = i4 > 0 ? interpolate(ANGLE_QUARTER, ANGLE_HALF, (angleSteps * i4) / angleSteps) : i4 == 0 ? ANGLE_HALF : interpolate(ANGLE_HALF, ANGLE_THREE_QUARTERS, (angleSteps * i4) / angleSteps);
                }
            }
        }
        int i5;
        if (i == 0) {
            i5 = i2 > 0 ? ANGLE_QUARTER : i2 == 0 ? 0 : ANGLE_THREE_QUARTERS;
        } else if (i > 0) {
            if (i2 >= 0) {
                i5 = i >= i2 ? angleTable[(angleSteps * i2) / i] : ANGLE_QUARTER - angleTable[(angleSteps * i) / i2];
            } else {
                i2 = -i2;
                i5 = i >= i2 ? ANGLE_FULL - angleTable[(i2 * angleSteps) / i] : ANGLE_THREE_QUARTERS + angleTable[(angleSteps * i) / i2];
            }
        } else {
            i = -i;
            if (i2 >= 0) {
                i5 = i >= i2 ? ANGLE_HALF - angleTable[(angleSteps * i2) / i] : ANGLE_QUARTER + angleTable[(i * angleSteps) / i2];
            } else {
                i2 = -i2;
                i5 = i >= i2 ? ANGLE_HALF + angleTable[(i2 * angleSteps) / i] : ANGLE_THREE_QUARTERS - angleTable[(i * angleSteps) / i2];
            }
        }
        return i5;
    }

    private static void clearBuffers2() {
        byte[] readFileBytes = readFileBytes("AC3_COMMON");
        // A missing, short or wrongly headed file writes fresh defaults and returns, so the fields
        // keep their current values. The channel byte 13 is not read back here.
        if (readFileBytes == null || readFileBytes.length < 18 || readFileBytes[0] != (byte) 1) {
            ctrlHeld = true;
            resetScoreData();
            return;
        }
        languageIndex = readFileBytes[1];
        isVibrationOn = readFileBytes[5] == (byte) 1;
        soundOn = readFileBytes[2] == (byte) 1;
        ac3Bonus = readFileBytes[12] == (byte) 1;
        busy2 = readFileBytes[17] == (byte) 1;
        ac3Loop = readFileBytes[4] == (byte) 1;
        ac3Active = readFileBytes[11] > (byte) 0;
        ac3Levels[0] = readFileBytes[7];
        ac3Levels[1] = readFileBytes[8];
        ac3Levels[2] = readFileBytes[9];
        ac3Mode = readFileBytes[10];
        flagOne = readFileBytes[14] == (byte) 1;
        assetsReady = readFileBytes[15] == (byte) 1;
        flagThree = readFileBytes[16] == (byte) 1;
        // A volume the sound layer rejects is ignored so the rest of the settings still apply.
        try {
            SoundManager.setVolumeLevel(readFileBytes[3]);
        } catch (Exception e) {
        }
    }

    /**
     * Same as saveProgress(int) but uses the current level and also writes the active byte 11.
     */
    public static void saveProgress() {
        byte[] readFileBytes = readFileBytes("AC3_COMMON");
        if (readFileBytes == null || readFileBytes.length < 18 || readFileBytes[0] != (byte) 1) {
            ctrlHeld = true;
            resetScoreData();
            readFileBytes = readFileBytes("AC3_COMMON");
        }
        readFileBytes[6] = (byte) levelIndex;
        if (readFileBytes[6] > (byte) 8) {
            readFileBytes[6] = (byte) 8;
        }
        if (ac3Active) {
            readFileBytes[ac3Channel + 7] = (byte) ac3Levels[ac3Channel];
        } else {
            readFileBytes[ac3Channel + 7] = (byte) 0;
        }
        if (readFileBytes[ac3Channel + 7] > (byte) 8) {
            readFileBytes[ac3Channel + 7] = (byte) 8;
        }
        readFileBytes[13] = (byte) ac3Channel;
        readFileBytes[10] = (byte) ac3Mode;
        readFileBytes[11] = ac3Active ? (byte) 1 : (byte) 0;
        saveData("AC3_COMMON", readFileBytes);
    }

    private static void applySetting(int i) {
        for (int i2 = 0; i2 < tileMap[i].length; i2++) {
            if (tileMap[i][i2] != null) {
                short[] sArr = tileMap[i][i2];
                switch (sArr[0]) {
                    case 201:
                        // Shorts 7, 8 and 9 are red, green and blue. For example, 255, 128, 0
                        // gives 0xFF8000.
                        graphics.setColor((sArr[9] & 0xff) | (((sArr[7] & 0xff) << 16) | ((sArr[8] & 0xff) << 8)));
                        fillRect(graphics, sArr[2], sArr[3], sArr[5], sArr[6]);
                        break;
                    case 202:
                        // Alpha 0 draws nothing, alpha 255 draws an opaque border, and any other
                        // value uses a translucent fill.
                        int alpha = sArr[7] & 0xff;
                        int color = ((sArr[8] & 0xff) << 16) | (alpha << 24) | ((sArr[9] & 0xff) << 8) | (sArr[10] & 0xff);
                        if (alpha != 0) {
                            if (alpha == 255) {
                                graphics.setColor(color);
                                fillRect(graphics, sArr[2], sArr[3], sArr[5], sArr[6]);
                                break;
                            }
                            setFillColor(color);
                            drawFilled2(graphics, sArr[2], sArr[3], sArr[5], sArr[6]);
                        }
                        break;
                    case 205:
                        drawSpriteParts(sArr, 0, 0);
                        break;
                    case 206:
                    case 208:
                        drawSprites();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void applyPair(int i, int i2) {
        pointerIds[i] = i2;
        // Slot 0 also drives the fade level.
        if (i == 0) {
            fadeLevel = i2;
        }
    }

    /**
     * Level and channel are reset before saveRecords and saveProgress, so the stored progress
     * points at level 0, channel 0.
     */
    private static void resetAll() {
        ac3Active = false;
        ac3Levels[0] = 0;
        ac3Levels[1] = 0;
        ac3Levels[2] = 0;
        ac3Mode = 1;
        flagOne = false;
        assetsReady = false;
        flagThree = false;
        for (int i = 0; i < progressData.length; i += 3) {
            writeShort(progressData, i, (short) -1);
            writeByte(progressData, i + 2, (byte) -1);
        }
        for (int i2 = 0; i2 < levelData.length; i2++) {
            levelData[i2] = (byte) 0;
        }
        saveScore();
        saveCommonSettings();
        saveGuild();
        levelIndex = 0;
        ac3Channel = 0;
        for (int i3 = 0; i3 < GameEngine.records.length; i3++) {
            GameEngine.records[i3] = 0;
        }
        saveRecords();
        saveProgress();
    }

    /**
     * Phase 0 counts up by i to 700 and then enters phase 1; phase 2 counts down to 0 and then
     * enters phase 3. The method returns false only in phase 1 or any other unlisted phase.
     */
    private static boolean updateDialogTimer(int i) {
        if (phase == 0) {
            phaseTimer += i;
            if (phaseTimer >= 700) {
                phaseTimer = 700;
                phase = 1;
            }
            return true;
        } else if (phase != 2) {
            return phase == 3;
        } else {
            phaseTimer -= i;
            if (phaseTimer <= 0) {
                phaseTimer = 0;
                phase = 3;
            }
            return true;
        }
    }

    public static void saveRecords() {
        saveData("AC3_RECORD", GameEngine.records);
    }

    /**
     * The argument is the number of rows to move. Mode 2 raises negative offsets in column 1 by 25
     * toward 0, and mode 3 lowers positive offsets in column 0 by 25. For example, -60 becomes
     * -35, then -10, then 0.
     */
    private static boolean updateScrollCounters(int i) {
        if (canSelect2) {
            return true;
        }
        boolean zero;
        switch (scrollMode) {
            case 2:
                zero = false;
                for (int i2 = 0; i2 < i; i2++) {
                    if (scrollBounds[i2][1] < 0) {
                        int[] iArr = scrollBounds[i2];
                        iArr[1] = iArr[1] + 25;
                        if (scrollBounds[i2][1] > 0) {
                            scrollBounds[i2][1] = 0;
                        }
                        zero = true;
                    }
                }
                break;
            case 3:
                zero = false;
                for (int i3 = 0; i3 < i; i3++) {
                    if (scrollBounds[i3][0] > 0) {
                        int[] iArr2 = scrollBounds[i3];
                        iArr2[0] = iArr2[0] - 25;
                        if (scrollBounds[i3][0] < 0) {
                            scrollBounds[i3][0] = 0;
                        }
                        zero = true;
                    }
                }
                break;
            default:
                zero = false;
                break;
        }
        // canSelect2 latches once nothing moved, and later calls return true at once until it is
        // cleared elsewhere.
        if (!zero) {
            canSelect2 = true;
        }
        return canSelect2;
    }

    public static void saveActors() {
        saveData("AC3_ACTOR", saveData);
    }

    public static void queueEvent(int i) {
        // soundInfo holds three entries per event: a negative first entry disables the event, the
        // second is the channel, and the third is compared against channelLimits. Screen 4 plays
        // no events.
        if (ActorTable.transitionTable[i * 3] < 0 || screenId == 4) {
            return;
        }
        int i2 = ActorTable.transitionTable[(i * 3) + 1];
        try {
            // Channel 1 is moved to channel 2 while the guild flag is set or channel 1 is already
            // busy.
            if (i2 == 1) {
                if (guildActive || SoundManager.isChannelPlaying(i2)) {
                    i2 = 2;
                }
            }
            // An event plays when its channel is idle, or when its third entry is below that
            // channel's limit.
            if (!SoundManager.isChannelPlaying(i2) || ActorTable.transitionTable[(i * 3) + 2] < channelLimits[i2]) {
                playSound(i2, i, false);
            }
        } catch (Exception e) {
        }
    }

    private static void saveScore() {
        saveData("AC3_SCORE", progressData);
    }

    public static void playEffect(int i) {
        try {
            if (i < 46 && soundOn) {
                SoundManager.play(1, i, 1, 100, 2);
                // A limit of 0 means queueEvent cuts into this channel only for events with a
                // negative third entry.
                channelLimits[1] = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing file yields 27 empty records in memory only; nothing is written until saveScore.
     */
    private static void loadScore() {
        progressData = null;
        progressData = readFileBytes("AC3_SCORE");
        if (progressData == null) {
            progressData = new byte[81];
            for (int i = 0; i < progressData.length; i += 3) {
                writeShort(progressData, i, (short) -1);
                writeByte(progressData, i + 2, (byte) -1);
            }
        }
    }

    public static void playChannel(int i) {
        try {
            // Channels 1 and 2 stop only while sound is on, and channel 0 only while ac3Bonus is
            // set. Stopping channel 0 also clears the active track to -1.
            if ((soundOn && (i == 1 || i == 2)) || (ac3Bonus && i == 0)) {
                if (i == 0) {
                    activeTrack = -1;
                }
                SoundManager.stopSound(i);
            }
        } catch (Exception e) {
        }
    }

    public static void saveGuild() {
        saveData("AC3_GUILD", levelData);
    }

    public static boolean isSoundPlaying(int i) {
        try {
            if (soundOn) {
                // Checks channel 1 against soundInfo[162], the first of event 54's three entries.
                return SoundManager.isChannelPlaying(1) && SoundManager.getCurrentSound(1) == ActorTable.transitionTable[162];
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static void loadGuild() {
        levelData = null;
        levelData = readFileBytes("AC3_GUILD");
        if (levelData == null) {
            // Without a stored file the guild data starts as 264 zero bytes.
            levelData = new byte[264];
        }
    }

    private static void handleScreenState(int i) {
        if (i == 0) {
            pendingAction = 2;
            // On channel 2 after two or more deaths, label 19 is shown as text instead of a menu.
            // It is wrapped 20 pixels narrower than the screen.
            if (ac3Channel == 2 && deathCount >= 2) {
                gameMode = 0;
                lastKey = 19;
                currentScene = getLabel(19);
                currentText = sprites2[77].wrapText(currentScene, Screen.screenWidth - 20);
                sprites2[77].prepareText(currentText, null);
                frameTimer = Font.textLineCount;
                needsRedraw = true;
            } else if (inSubmenu) {
                openMenu(134, 1, false);
            } else {
                openMenu(73, 1, false);
            }
            menuState = 0;
            bankIndex = -1;
            pendingFlag = false;
            setMusicTrack(6, false);
        }
        if (i == 1) {
            if (actionPending) {
                actionPending = false;
                // Choices 0 and 2 on menu 73 or 134 go to scene 4 with the default table. Choice 1
                // counts one more death and reruns the scene loop.
                if ((lastKey == 73 || lastKey == 134) && (choiceMode == 0 || choiceMode == 2)) {
                    activeTable = colorPalette;
                    activeCount = 6;
                    switchState(4);
                    return;
                } else if ((lastKey == 73 || lastKey == 134) && choiceMode == 1) {
                    rewardPending = true;
                    deathCount++;
                    runSceneLoop(true);
                }
                if (lastKey == 19) {
                    activeTable = colorPalette;
                    activeCount = 6;
                    switchState(4);
                    return;
                }
            } else {
                updateScene(true);
            }
        }
        if (i == 2 && (needsRedraw || forceRedraw)) {
            GameEngine.redraw(0);
        }
        if (i == 3) {
            inSubmenu = false;
            initSlots();
            bankIndex = -1;
            pendingFlag = false;
            if (rewardPending) {
                rewardPending = false;
                if (levelIndex == 2 || levelIndex == 6) {
                    setMusicTrack(4, true);
                }
            }
        }
        if (i == 4) {
            inputLocked = false;
            if (soundEnabled && gameMode == 1) {
                choiceMode = 1;
            }
        }
        if (i == 5) {
            inputLocked = true;
        }
    }

    /**
     * Besides zeroing the data, this sets the write cursor back to 147.
     */
    static void clearActors() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = (byte) 0;
        }
        actorCursor = 147;
    }

    private void handleUiState(int i) {
        if (i == 0) {
            setList(5, menuIds2, 5);
            setMode(2, 0, false);
            menuState = 1;
            actionStep = 0;
            needsRedraw = true;
            initAnimation(20, 2);
        }
        if (i == 3) {
            columnHeights[3] = selectedIndex;
        }
        if (i == 1) {
            if (actionPending) {
                actionPending = false;
                actionStep = 0;
                menuState = 1;
                if (lastKey == 130 && choiceMode == 1) {
                    tileOffsets = null;
                    runSceneLoop(true);
                    return;
                } else if (lastKey != 131 || choiceMode != 1) {
                    selectedIndex = -1;
                    initAnimation(20, 2);
                } else {
                    // Confirming menu 131 wipes the records. deathCount is cleared only after
                    // runSceneLoop returns.
                    for (int i2 = 0; i2 < GameEngine.records.length; i2++) {
                        GameEngine.records[i2] = 0;
                    }
                    runSceneLoop(false);
                    deathCount = 0;
                    return;
                }
            } else {
                updateCursor();
                int result = findNegativeIndex();
                if (result == 18 || result == 5 || result == 11) {
                    queueEvent(24);
                    // Only the low 28 bits of the entry are compared, so flags in the top bits do
                    // not change which menu opens.
                    if ((indexTable[selectedIndex] & 0xfffffff) == 128) {
                        pendingAction = 2;
                        openMenu(130, 0, true);
                    } else if ((indexTable[selectedIndex] & 0xfffffff) == 129) {
                        pendingAction = 2;
                        openMenu(131, 0, true);
                    }
                } else if (result == 19 || cursorX == idleLimit) {
                    queueEvent(45);
                    pendingAction = 4;
                    activeCount = 20;
                    cursorX = 0;
                }
            }
            updateScene(true);
            needsRedraw = true;
        }
        if (i == 2 && (needsRedraw || forceRedraw)) {
            GameEngine.redraw(0);
            drawProgress(132);
            needsRedraw = false;
        }
    }

    private static void loadSprites() {
        // Sprites 9, 7, 6 and 8 are rebuilt on every call. The others are built only when missing,
        // and sprite 1 is rewound instead.
        sprites[9] = createSimpleSprite(9, 1, true, true);
        if (sprites[1] == null) {
            sprites[1] = createSimpleSprite(1, 1, true, false);
        } else {
            sprites[1].createPalette(0, 0, -1, -1);
        }
        if (sprites[2] == null) {
            sprites[2] = createSimpleSprite(2, 1, true, true);
        }
        if (sprites[3] == null) {
            sprites[3] = createSimpleSprite(3, 1, true, true);
        }
        if (sprites[4] == null) {
            sprites[4] = createSimpleSprite(4, 1, true, true);
        }
        if (sprites[5] == null) {
            sprites[5] = createSimpleSprite(5, 1, true, true);
        }
        if (sprites[10] == null) {
            sprites[10] = createSimpleSprite(10, 1, true, true);
        }
        if (sprites[11] == null) {
            sprites[11] = createSimpleSprite(11, 1, false, false);
        }
        sprites[7] = createSimpleSprite(7, 1, true, true);
        sprites[6] = createSimpleSprite(6, 3, true, true);
        sprites[8] = createSimpleSprite(8, 1, true, true);
    }
}
