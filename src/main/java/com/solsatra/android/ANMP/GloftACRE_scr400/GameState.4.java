/*
 * Works out which of 76 sprite slots a level script needs, loads them in quarter batches, runs
 * several menu screens, tracks five key sequences and stores settings, scores and progress in
 * named records. The static fields are the shared state: findKeyPress reads keyStates and feeds
 * both the menus and checkCheatCodes, saveBuffer holds the score entries, and compressedTable
 * holds 8-byte records. Each menu handler is called with subType 0 to set up, 1 to handle input
 * and 2 to draw. Phase 0 has to run before phase 2, because it is what sets the cursor position
 * and creates the cursorSprites entries.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import java.io.InputStream;

public final class GameState extends BaseCanvas implements Listener, Updatable, Frame, Drawable, Input, Runnable, Effect, CommandListener {
    public static int gameMode;
    public static int[] levelTable;
    public static int bankId;
    public static int nextState;
    public static int activeIndex;
    public static boolean needsRedraw;
    public static boolean audioReady;
    public static boolean comboToggleA;
    /**
     * The value 4 blocks input in every menu handler. A menu sets it to 4 when it exits, so keys
     * pressed during the exit fade are ignored.
     */
    private static int menuState;
    private static int scrollMode;
    private static int transitionTimer;
    private static int slideMode;
    private static byte[] initScript;
    /**
     * An entry is negative while its key is pressed. findKeyPress scans the first keyCount
     * entries.
     */
    private static byte[] keyStates;
    private static int comboIndexB;
    private static int comboIndexC;
    private static int comboIndexD;
    public static byte[] actorData;
    private static int comboIndexE;
    private static boolean blinkDisabled;
    private static Cursor[] cursorSprites;
    private static int menuCursorA;
    private static int menuCursorB;
    private static int menuCursorC;
    private static boolean allDone;
    private static boolean soundEnabled;
    private static boolean flagD;
    private static int comboIndexA;
    private static int subState;
    private static int subCounter;
    private static Hud hud;
    private static int deathCounter;
    private static boolean forceRedraw;
    private static int dataVersion;
    private static boolean audioReset;
    public static Sprite[] sprites;
    private static InputStream dataStream;
    private static int bytesRead;
    /**
     * Lookup table for sqrt. Every branch of sqrt builds an index below 256.
     */
    private static int[] sqrtTable;
    private static int currentPointer;
    public static Graphics screenGraphics = null;
    private static int keyCount = 24;
    public static final int[] unlockedLevelTable;
    private static int[] levelTypes;
    /**
     * One mark per sprite slot, 76 in all. After buildUsedSlots finishes, a 1 means the slot is
     * needed and has no sprite yet, which is the list loadSlotBatch works through.
     */
    private static int[] usedSlots;
    public static int[] channelVolumes;
    public static int audioChannel;
    public static int audioChannel2;
    public static boolean hasProgress;
    /**
     * 81 bytes hold 27 entries of three bytes: a short score, then a byte medal, with -1 marking
     * an empty entry. updateStatsMenu shows 9 entries per page, so there are three pages of 27
     * bytes.
     */
    private static byte[] saveBuffer;
    /**
     * Records of 8 bytes each. Bytes 0 to 3 are read as an int and byte 7 is an active flag. The
     * record scans stop 24 bytes before the end of the table.
     */
    public static byte[] compressedTable;
    static short[][][] frameData;
    static Sprite[] spriteSheets;
    /**
     * Each row holds two values that updateSlide moves toward 0: column 1 rises and column 0
     * falls.
     */
    private static int[][] scoreTable;
    private static int[] comboKeysB;
    private static int[] comboKeysC;
    private static int[] comboKeysD;
    private static int[] comboKeysE;
    private static int[] comboKeysA;
    private static boolean toggleB;
    public static boolean comboToggleB;
    public static boolean comboDone;
    static int animStep;
    public static boolean flagE;
    public static boolean flagF;
    public static boolean bonusCollected;
    private static int menuSizeA;
    private static int menuSizeB;
    private static int menuSizeC;
    /**
     * Every menu handler treats deathCounter equal to this value as an exit, exactly as if key 19
     * had been pressed.
     */
    private static int idleLimit = -7;

    /**
     * Walks initScript, marks the slots its records refer to, adds slots that are always required,
     * and finally clears the marks of slots that already hold a sprite.
     */
    private static void buildUsedSlots() {
        for (int i = 0; i < 76; i++) {
            usedSlots[i] = 0;
        }
        int pos = 0;
        while (pos < initScript.length) {
            int opcode = initScript[pos] & 255;
            pos++;
            // Record layout: an opcode byte, six skipped bytes, an argument-count byte, then that
            // many shorts. For an opcode at position p, the count is at p+7, the arguments start
            // at p+8, and the next record starts at p+8+2*count.
            int pos2 = pos + 6;
            int argCount = initScript[pos2] & 255;
            short behavArg = 0;
            short personArg = 0;
            short typeArg = -1;
            pos = pos2 + 1;
            short monsterArg = 0;
            short heroArg = 0;
            // Arguments are numbered from 3, so a == 6 is the fourth short. For opcode 40,
            // argument 13 is not read, but pos still moves past it.
            for (int a = 3; a < argCount + 3; a++) {
                if (opcode != 40 || a != 13) {
                    if (opcode == 26) {
                        if (a == 6) {
                            typeArg = readShortAt(initScript, pos);
                        }
                    } else if (opcode == 38) {
                        if (a == 11) {
                            personArg = readShortAt(initScript, pos);
                        }
                    } else if (opcode == 55) {
                        if (a == 6) {
                            behavArg = readShortAt(initScript, pos);
                        }
                    } else if (opcode == 85) {
                        if (a == 6) {
                            heroArg = readShortAt(initScript, pos);
                        }
                    } else if (opcode == 59 && a == 7) {
                        monsterArg = readShortAt(initScript, pos);
                    }
                }
                pos += 2;
            }
            // A record marks a slot through the table for its opcode only when the argument it
            // read is in range. For opcode 38 that means a positive argument, which marks slot 5.
            if (opcode == 26 && typeArg >= 0) {
                usedSlots[Data.slotMapA[typeArg]] = 1;
                continue;
            }
            if (opcode == 55 && behavArg >= 0) {
                usedSlots[Data.slotMapB[behavArg]] = 1;
                continue;
            }
            if (opcode == 38 && personArg > 0) {
                usedSlots[5] = 1;
                continue;
            }
            if (opcode == 85) {
                usedSlots[Data.slotMapC[heroArg]] = 1;
                continue;
            }
            if (opcode == 59) {
                if (monsterArg == 0) {
                    usedSlots[Drawable.drawSlots[opcode]] = 1;
                    continue;
                }
                usedSlots[72] = 1;
                continue;
            }
            // Any other opcode covered by Drawable.drawSlots marks its mapped slot. Opcodes 48,
            // 83, 81, 50 and 44 also mark one or two extra slots.
            if (opcode < Drawable.drawSlots.length && Drawable.drawSlots[opcode] != -1) {
                usedSlots[Drawable.drawSlots[opcode]] = 1;
                if (opcode == 48) {
                    usedSlots[44] = 1;
                    continue;
                }
                if (opcode == 83) {
                    usedSlots[44] = 1;
                    usedSlots[70] = 1;
                    continue;
                }
                if (opcode == 81) {
                    usedSlots[60] = 1;
                    continue;
                }
                if (opcode == 50 || opcode == 44) {
                    usedSlots[66] = 1;
                }
            }
        }
        // Slots the script never marked but that hold a sprite are passed to setFlags. This runs
        // before the forced marks below, so forced slots are never passed here.
        for (int i2 = 0; i2 < 76; i2++) {
            if (usedSlots[i2] == 0 && sprites[i2] != null) {
                setFlags(i2, 65535, 1, 0);
            }
        }
        // These slots are needed in every level whatever the script contains. Level type 2 adds
        // slots 43, 38 and 50.
        usedSlots[20] = 1;
        usedSlots[6] = 1;
        usedSlots[45] = 1;
        usedSlots[28] = 1;
        usedSlots[21] = 1;
        usedSlots[5] = 1;
        usedSlots[21] = 1;
        usedSlots[22] = 1;
        usedSlots[23] = 1;
        usedSlots[25] = 1;
        usedSlots[75] = 1;
        usedSlots[33] = 1;
        usedSlots[32] = usedSlots[33];
        usedSlots[53] = 1;
        usedSlots[59] = 1;
        if (levelTypes[bankId] == 2) {
            usedSlots[43] = 1;
            usedSlots[38] = 1;
            usedSlots[50] = 1;
        }
        processSpriteQueue();
        // Slots that already have a sprite are cleared here, so only the slots still to be loaded
        // remain marked.
        for (int opcode2 = 0; opcode2 < 76; opcode2++) {
            if (usedSlots[opcode2] == 1 && sprites[opcode2] != null) {
                usedSlots[opcode2] = 0;
            }
        }
    }

    /**
     * Main menu handler. Phase 0 resets the cursor and builds the two cursor sprites, phase 1
     * moves the cursor or exits toward state 13, and phase 2 redraws the screen.
     */
    private static void updateMainMenu(int subType) {
        if (subType == 0) {
            setScrollState(2, -1, false);
            subState = 1;
            subCounter = 0;
            menuCursorA = 0;
            needsRedraw = true;
            cursorSprites[0] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[0].setFrame(35, -1);
            cursorSprites[1] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[1].setFrame(36, -1);
        }
        if (subType == 1) {
            int key = findKeyPress();
            if (menuState == 4) {
                key = -1;
            }
            // The cursor wraps at both ends. With menuSizeA of 7, moving back from 0 lands on 6
            // and moving on from 6 lands on 0.
            if (key == 3 || key == 10) {
                playSound(23);
                menuCursorA--;
                if (menuCursorA < 0) {
                    menuCursorA = menuSizeA - 1;
                }
            } else if (key == 4 || key == 12) {
                playSound(23);
                menuCursorA++;
                if (menuCursorA > menuSizeA - 1) {
                    menuCursorA = 0;
                }
            } else if (key == 19 || deathCounter == idleLimit) {
                playSound(45);
                menuState = 4;
                nextState = 13;
                deathCounter = 0;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (subType == 2 && (needsRedraw || forceRedraw)) {
            spriteSheets[1].draw(screenGraphics, 120, 0, 0, 0, 0, 0);
            drawObjects(23);
            // Picks the label for the cursor position: positions 0 to 4 use labels 109 to 113,
            // position 5 uses 121 and position 6 uses 125.
            drawShortLabel(117, 23, frameData[23][6], 0, 0);
            if (menuCursorA == 5) {
                drawShortLabel(121, 23, frameData[23][5], 0, 0);
            } else if (menuCursorA == 6) {
                drawShortLabel(125, 23, frameData[23][5], 0, 0);
            } else {
                drawShortLabel(menuCursorA + 109, 23, frameData[23][5], 0, 0);
            }
            // Shows the cursor position counted from 1.
            drawSpriteText(new StringBuffer().append("").append(menuCursorA + 1).toString(), frameData[23][8], 0, 0, -1);
            hud.draw(screenGraphics, 4);
            hud.draw(screenGraphics, 6);
            // needsRedraw is set again after drawing, so every phase-2 call repaints.
            needsRedraw = true;
        }
    }

    /**
     * Writes the common record first, then fills a new 81-byte buffer with 27 empty entries (score
     * -1, medal -1) and stores it with saveScore.
     */
    private static void resetSaveBuffer() {
        saveCommonData();
        saveBuffer = null;
        saveBuffer = new byte[81];
        for (int nib = 0; nib < saveBuffer.length; nib += 3) {
            writeShort(saveBuffer, nib, (short) -1);
            writeByte(saveBuffer, nib + 2, (byte) -1);
        }
        saveScore();
    }

    /**
     * Same three-phase protocol as the main menu, using menuCursorB and label 57. Cursor 6 shows
     * label 119, any other position shows 102 plus the cursor, and exit leads to state 13.
     */
    private static void updateGuildMenu(int subType) {
        if (subType == 0) {
            setScrollState(2, -1, false);
            subState = 1;
            subCounter = 0;
            menuCursorB = 0;
            needsRedraw = true;
            cursorSprites[0] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[0].setFrame(35, -1);
            cursorSprites[1] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[1].setFrame(36, -1);
        }
        if (subType == 1) {
            int key = findKeyPress();
            if (menuState == 4) {
                key = -1;
            }
            if (key == 3 || key == 10) {
                playSound(23);
                menuCursorB--;
                if (menuCursorB < 0) {
                    menuCursorB = menuSizeB - 1;
                }
            } else if (key == 4 || key == 12) {
                playSound(23);
                menuCursorB++;
                if (menuCursorB > menuSizeB - 1) {
                    menuCursorB = 0;
                }
            } else if (key == 19 || deathCounter == idleLimit) {
                playSound(45);
                menuState = 4;
                nextState = 13;
                deathCounter = 0;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (subType == 2 && (needsRedraw || forceRedraw)) {
            spriteSheets[1].draw(screenGraphics, 120, 0, 0, 0, 0, 0);
            drawObjects(23);
            drawShortLabel(57, 23, frameData[23][6], 0, 0);
            if (menuCursorB == 6) {
                drawShortLabel(119, 23, frameData[23][5], 0, 0);
            } else {
                drawShortLabel(menuCursorB + 102, 23, frameData[23][5], 0, 0);
            }
            drawSpriteText(new StringBuffer().append("").append(menuCursorB + 1).toString(), frameData[23][8], 0, 0, -1);
            hud.draw(screenGraphics, 4);
            hud.draw(screenGraphics, 6);
            needsRedraw = true;
        }
    }

    public static void saveRecords() {
        saveRecord("AC3_RECORD", Data.recordBuffer);
    }

    // Loads one quarter of the 76 used sprite slots
    private static void loadSlotBatch(int quarter) {
        // 76/4 is 19, so quarters 0 to 2 cover slots 0–18, 19–37 and 38–56. Quarter 3 runs to 76
        // so that slots 57–75 are all included.
        for (int slot = quarter * 76 / 4; slot < (quarter == 3 ? 76 : (quarter + 1) * 76 / 4); slot++) {
            if (usedSlots[slot] != 0) {
                switch (slot) {
                    case 0:
                    case 8:
                    case 17:
                    case 38:
                    case 41:
                    case 42:
                    case 44:
                    case 46:
                    case 51:
                    case 68:
                    case 69:
                        // The listed slots get 136 as the last argument. Slot 0 outside banks 3
                        // and 7, and slot 41 in bank 5, also get 4 instead of 1. Slot 48 gets 2 in
                        // bank 6. Every other slot gets 1, 0 and 24.
                        if (slot == 0 && bankId != 3 && bankId != 7) {
                            setFlags(slot, 4, 0, 136);
                            break;
                        }
                        if (slot == 41 && bankId == 5) {
                            setFlags(slot, 4, 0, 136);
                            break;
                        }
                        setFlags(slot, 1, 0, 136);
                        break;
                    case 48:
                        if (bankId == 6) {
                            setFlags(slot, 2, 0, 24);
                            break;
                        }
                        setFlags(slot, 1, 0, 24);
                        break;
                    default:
                        setFlags(slot, 1, 0, 24);
                        break;
                }
            }
        }
    }

    // Returns the highest key index currently pressed, or -1
    private static int findKeyPress() {
        int key = keyCount;
        // Because the scan runs from the top, the highest index wins when several keys are down.
        // With keys 4 and 12 both pressed, 12 is returned.
        while (--key >= 0) {
            if (keyStates[key] < 0) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Mode 0 counts transitionTimer up to 700 and then switches to mode 1. Mode 2 counts it down
     * to 0 and then switches to mode 3. The result is true while counting and in mode 3, and false
     * otherwise.
     */
    private static boolean updateTransition(int step) {
        boolean done;
        if (scrollMode == 0) {
            // Example: with the timer at 650 and a step of 100, the sum of 750 is clamped to 700
            // and the mode becomes 1. This call still returns true.
            if ((transitionTimer += step) >= 700) {
                transitionTimer = 700;
                scrollMode = 1;
            }
            done = true;
        } else if (scrollMode == 2) {
            if ((transitionTimer -= step) <= 0) {
                transitionTimer = 0;
                scrollMode = 3;
            }
            done = true;
        } else {
            done = scrollMode == 3;
        }
        return done;
    }

    private static int readStreamByte() {
        int value = 0;
        try {
            // InputStream.read gives -1 at end of stream. An exception leaves the value at 0, and
            // either way the byte is counted in bytesRead.
            value = dataStream.read();
        } catch (Exception e) {}
        bytesRead++;
        return value;
    }

    // Little-endian 32-bit value from the data stream
    private static int readStreamInt() {
        // Operands are evaluated left to right, so the first byte read is the lowest. Reading 01
        // 02 00 00 gives 0x0201, which is 513.
        return readStreamByte() & 0xff | (readStreamByte() & 0xff) << 8 | ((readStreamByte() & 0xff) << 16 | (readStreamByte() & 0xff) << 24);
    }

    // Integer square root using a lookup table
    static int sqrt(int value) {
        // Each branch shifts the input right by an even amount 2k and shifts the lookup result by
        // k−4: left when that is positive, right when it is negative. This keeps every index below
        // 256. For example, 65536 takes sqrtTable[64] << 1. Negative input returns 0.
        return value >= 65536
                ? value >= 16777216
                ? value >= 268435456 ? value >= 1073741824 ? sqrtTable[value >> 24] << 8 : sqrtTable[value >> 22] << 7
                : value >= 67108864 ? sqrtTable[value >> 20] << 6 : sqrtTable[value >> 18] << 5
                : value >= 1048576 ? value >= 4194304 ? sqrtTable[value >> 16] << 4 : sqrtTable[value >> 14] << 3
                : value >= 262144 ? sqrtTable[value >> 12] << 2 : sqrtTable[value >> 10] << 1
                : value >= 256
                ? value >= 4096 ? value >= 16384 ? sqrtTable[value >> 8] : sqrtTable[value >> 6] >> 1
                : value >= 1024 ? sqrtTable[value >> 4] >> 2 : sqrtTable[value >> 2] >> 3 : value >= 0 ? sqrtTable[value] >> 4 : 0;
    }

    protected static int Pointer_GetNumPointers() {
        return 3;
    }

    protected static void Pointer_SetCurrentPointer(int pointer) {
        currentPointer = pointer;
    }

    /**
     * Steps each of the first count rows toward 0: mode 2 adds 100 to column 1 and mode 3
     * subtracts 50 from column 0. The result is true once a call moves nothing. allDone then stays
     * true and later calls return true at once. Any other mode finishes on its first call.
     */
    private static boolean updateSlide(int count) {
        boolean done;
        if (allDone) {
            done = true;
        } else {
            int moved;
            switch (slideMode) {
                case 2:
                    moved = 0;
                    for (int i = 0; i < count; i++) {
                        if (scoreTable[i][1] < 0) {
                            // Example: -250 becomes -150, then -50, then 0 after clamping 50 back
                            // to 0. The fourth call moves nothing and reports done.
                            scoreTable[i][1] += 100;
                            if (scoreTable[i][1] > 0) {
                                scoreTable[i][1] = 0;
                            }
                            moved = 1;
                        }
                    }
                    break;
                case 3:
                    moved = 0;
                    for (int i = 0; i < count; i++) {
                        if (scoreTable[i][0] > 0) {
                            scoreTable[i][0] -= 50;
                            if (scoreTable[i][0] < 0) {
                                scoreTable[i][0] = 0;
                            }
                            moved = 1;
                        }
                    }
                    break;
                default:
                    moved = 0;
                    break;
            }
            if (moved == 0) {
                allDone = true;
            }
            done = allDone;
        }
        return done;
    }

    // Tracks the cheat key sequences; returns true when one completes
    private static boolean checkCheatCodes() {
        // Each sequence keeps its own position. A matching key advances it, any other key sends it
        // back to 0, and no key (-1) keeps its progress. A completed sequence returns at once, so
        // the sequences checked after it are not advanced in that call.
        int key = findKeyPress();
        if (key == comboKeysA[comboIndexA]) {
            if (++comboIndexA == comboKeysA.length) {
                comboIndexA = 0;
                comboDone = true;
                return true;
            }
        } else if (key != -1) {
            comboIndexA = 0;
        }
        // Sequence B can advance only in gameMode 6. In other modes, a key that would match counts
        // as a wrong key and resets the sequence.
        if (key == comboKeysB[comboIndexB] && gameMode == 6) {
            if (++comboIndexB == comboKeysB.length) {
                comboIndexB = 0;
                menuState = 2;
                showMessage(getString(65));
                toggleB = !toggleB;
                return true;
            }
        } else if (key != -1) {
            comboIndexB = 0;
        }
        if (key == comboKeysC[comboIndexC]) {
            if (++comboIndexC == comboKeysC.length) {
                comboIndexC = 0;
                comboToggleA = !comboToggleA;
                return true;
            }
        } else if (key != -1) {
            comboIndexC = 0;
        }
        if (key == comboKeysD[comboIndexD]) {
            if (++comboIndexD == comboKeysD.length) {
                comboIndexD = 0;
                // Completing sequence D: clears and saves the record buffer below bank 8, raises
                // the volume entry for audioChannel2 to bankId+1 (at most 8), unlocks the next
                // level, and clears the active byte of records that are in use. It then saves the
                // guild table and calls enterState(4).
                if (bankId < 8) {
                    for (int i = 0; i < Data.recordBuffer.length; i++) {
                        Data.recordBuffer[i] = 0;
                    }
                    saveRecords();
                }
                if (channelVolumes[audioChannel2] <= bankId) {
                    channelVolumes[audioChannel2] = bankId + 1 > 8 ? 8 : bankId + 1;
                }
                hasProgress = true;
                unlockLevel(bankId < 8 ? bankId + 1 : 8);
                levelTable = unlockedLevelTable;
                nextState = 33;
                actorData = null;
                // Only records whose first int is nonzero lose their active byte. The last 24
                // bytes are not scanned.
                for (int i = 0; i < compressedTable.length - 24; i += 8) {
                    int record = readIntAt(compressedTable, i);
                    int active = compressedTable[i + 7] != 0 ? 1 : 0;
                    if (record != 0 && active != 0) {
                        writeByte(compressedTable, i + 7, (byte) 0);
                    }
                }
                saveGuildData();
                enterState(4);
                return true;
            }
        } else if (key != -1) {
            comboIndexD = 0;
        }
        if (key == comboKeysE[comboIndexE]) {
            if (++comboIndexE == comboKeysE.length) {
                comboIndexE = 0;
                comboToggleB = !comboToggleB;
                return true;
            }
        } else if (key != -1) {
            comboIndexE = 0;
        }
        return false;
    }

    private static void saveCommonData() {
        // Starts from the stored record, so bytes not written below (4, 5, 6 and 13) keep their
        // stored values. A new record defaults bytes 6 to 9 to 0 and byte 10 to 1; an existing
        // one takes the channel volumes and audio channel in bytes 7 to 10.
        byte[] data = readResourceBytes("AC3_COMMON");
        if (data == null) {
            data = new byte[18];
            data[7] = 0;
            data[8] = 0;
            data[9] = 0;
            data[6] = 0;
            data[10] = 1;
        } else {
            data[7] = (byte) channelVolumes[0];
            data[8] = (byte) channelVolumes[1];
            data[9] = (byte) channelVolumes[2];
            data[10] = (byte) audioChannel;
        }
        // Byte 0 is the marker that loadCommonData checks for 1. The remaining bytes hold the
        // flags and cursor mode.
        data[0] = 1;
        data[1] = (byte) dataVersion;
        data[12] = (byte) (soundEnabled ? 1 : 0);
        data[2] = (byte) (audioReady ? 1 : 0);
        data[3] = (byte) Cursor.cursorMode;
        data[17] = (byte) (blinkDisabled ? 1 : 0);
        data[11] = hasProgress ? (byte) 1 : (byte) 0;
        data[14] = (byte) (flagE ? 1 : 0);
        data[15] = (byte) (flagF ? 1 : 0);
        data[16] = (byte) (bonusCollected ? 1 : 0);
        saveRecord("AC3_COMMON", data);
    }

    /**
     * Stats screen on the three-phase protocol. menuCursorC selects a page of 9 score entries, and
     * exit leads to state 6.
     */
    private static void updateStatsMenu(int subType) {
        if (subType == 0) {
            setScrollState(2, -1, false);
            subState = 1;
            subCounter = 0;
            needsRedraw = true;
            menuCursorC = 0;
            cursorSprites[0] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[0].setFrame(35, -1);
            cursorSprites[1] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[1].setFrame(36, -1);
        }
        if (subType == 1) {
            int key = findKeyPress();
            if (menuState == 4) {
                key = -1;
            }
            if (key == 3 || key == 10) {
                playSound(23);
                menuCursorC--;
                if (menuCursorC < 0) {
                    menuCursorC = menuSizeC - 1;
                }
            } else if (key == 4 || key == 12) {
                playSound(23);
                menuCursorC++;
                if (menuCursorC > menuSizeC - 1) {
                    menuCursorC = 0;
                }
            } else if (key == 19 || deathCounter == idleLimit) {
                playSound(45);
                menuState = 4;
                nextState = 6;
                deathCounter = 0;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (subType == 2 && (needsRedraw || forceRedraw)) {
            spriteSheets[1].draw(screenGraphics, 120, 0, 0, 0, 0, 0);
            drawObjects(24);
            drawShortLabel(menuCursorC + 25, 24, frameData[24][5], 0, 0);
            drawShortLabel(120, 24, frameData[24][8], 0, 0);
            drawShortLabel(101, 24, frameData[24][9], 0, 0);
            drawShortLabel(82, 24, frameData[24][10], 0, 0);
            // These fixed frameData values set the placement arguments for drawAlignedText. Every
            // row uses the same values.
            short realLinkA = frameData[24][9][2];
            short realLinkB = frameData[24][10][2];
            short palColourLinkA = frameData[24][9][5];
            short palColourLinkB = frameData[24][9][6];
            short palColourLinkC = frameData[24][10][5];
            short palColourLinkD = frameData[24][10][6];
            short imagLinkA = frameData[24][11][10];
            short imagLinkB = frameData[24][11][9];
            short imagLinkC = frameData[24][11][8];
            // Each page spans 27 bytes of saveBuffer, so page 1 starts at entry 9, byte 27.
            int startPos = menuCursorC * 27;
            for (int a = 0; a < 9; a++) {
                drawShortLabel(a + 40, 24, frameData[24][a + 11], 0, 0);
                short imageLink = frameData[24][a + 11][3];
                short score = readShortAt(saveBuffer, (a * 3) + startPos);
                byte medal = saveBuffer[(a * 3) + startPos + 2];
                // An entry counts as empty when either its score or its medal is -1. Both columns
                // then show "-".
                if (score == -1 || medal == -1) {
                    drawAlignedText("-", realLinkA, imageLink, palColourLinkA, palColourLinkB, imagLinkA, imagLinkB, imagLinkC);
                    drawAlignedText("-", realLinkB, imageLink, palColourLinkC, palColourLinkD, imagLinkA, imagLinkB, imagLinkC);
                } else {
                    String scoreString = new StringBuffer().append("").append(score).toString();
                    // Scores of 1000 or more get string 122 inserted after the first digit, so
                    // 1234 shows as "1", then the separator, then "234".
                    if (score >= 1000) {
                        if (getString(122) != null) {
                            scoreString = new StringBuffer().append(scoreString.substring(0, 1)).append(getString(122)).append(scoreString.substring(1, 4)).toString();
                        }
                    }
                    // Medal 5 shows as "S". Any other value counts down from 'E' (69): 0 gives E,
                    // 1 gives D and 4 gives A.
                    String medalString = medal == 5 ? "S" : new StringBuffer().append("").append((char) (69 - medal)).toString();
                    drawAlignedText(scoreString, realLinkA, imageLink, palColourLinkA, palColourLinkB, imagLinkA, imagLinkB, imagLinkC);
                    drawAlignedText(medalString, realLinkB, imageLink, palColourLinkC, palColourLinkD, imagLinkA, imagLinkB, imagLinkC);
                }
            }
            hud.draw(screenGraphics, 4);
            hud.draw(screenGraphics, 6);
            needsRedraw = true;
        }
    }

    /**
     * A missing record, one shorter than 18 bytes, or one whose byte 0 is not 1 sets audioReset
     * and rebuilds both the common record and the score buffer through resetSaveBuffer. Otherwise
     * each field is read from the byte that saveCommonData writes.
     */
    private static void loadCommonData() {
        byte[] data = readResourceBytes("AC3_COMMON");
        if (data == null || data.length < 18 || data[0] != 1) {
            audioReset = true;
            resetSaveBuffer();
            return;
        }
        dataVersion = data[1];
        audioReady = data[2] == 1;
        soundEnabled = data[12] == 1;
        blinkDisabled = data[17] == 1;
        // flagD comes from byte 4, which saveCommonData keeps as stored rather than rewriting.
        flagD = data[4] == 1;
        hasProgress = data[11] > 0;
        channelVolumes[0] = data[7];
        channelVolumes[1] = data[8];
        channelVolumes[2] = data[9];
        audioChannel = data[10];
        flagE = data[14] == 1;
        flagF = data[15] == 1;
        bonusCollected = data[16] == 1;
        try {
            // If Cursor.setMode throws, the exception is swallowed and the cursor mode is left as
            // it was.
            Cursor.setMode(data[3]);
        } catch (Exception e) {
        }
    }

    /**
     * Works like updateGuildMenu but draws no background and exits toward state 17. It shares
     * menuCursorB, so entering either screen resets the other's cursor.
     */
    private static void updateSettingsMenu(int subType) {
        if (subType == 0) {
            setScrollState(2, -1, false);
            subState = 1;
            subCounter = 0;
            menuCursorB = 0;
            needsRedraw = true;
            cursorSprites[0] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[0].setFrame(35, -1);
            cursorSprites[1] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[1].setFrame(36, -1);
        }
        if (subType == 1) {
            int key = findKeyPress();
            if (menuState == 4) {
                key = -1;
            }
            if (key == 3 || key == 10) {
                playSound(23);
                menuCursorB--;
                if (menuCursorB < 0) {
                    menuCursorB = menuSizeB - 1;
                }
            } else if (key == 4 || key == 12) {
                playSound(23);
                menuCursorB++;
                if (menuCursorB > menuSizeB - 1) {
                    menuCursorB = 0;
                }
            } else if (key == 19 || deathCounter == idleLimit) {
                playSound(45);
                menuState = 4;
                nextState = 17;
                deathCounter = 0;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (subType == 2 && (needsRedraw || forceRedraw)) {
            drawObjects(23);
            drawShortLabel(57, 23, frameData[23][6], 0, 0);
            if (menuCursorB == 6) {
                drawShortLabel(119, 23, frameData[23][5], 0, 0);
            } else {
                drawShortLabel(menuCursorB + 102, 23, frameData[23][5], 0, 0);
            }
            drawSpriteText(new StringBuffer().append("").append(menuCursorB + 1).toString(), frameData[23][8], 0, 0, -1);
            hud.draw(screenGraphics, 4);
            hud.draw(screenGraphics, 6);
            needsRedraw = true;
        }
    }

    static boolean hasSavedRecords() {
        // Returns true as soon as any 8-byte record has a nonzero first int. The last 24 bytes are
        // not checked, and a table with no records returns false.
        for (int a = 0; a < compressedTable.length - 24; a += 8) {
            if (readIntAt(compressedTable, a) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the progress fields and buffers before saving the score, common and guild records, so
     * the stored data matches the cleared state. It then resets the bank and channel, clears and
     * saves the record buffer, and finally calls resetGameData.
     */
    private static void resetProgress() {
        hasProgress = false;
        channelVolumes[0] = 0;
        channelVolumes[1] = 0;
        channelVolumes[2] = 0;
        audioChannel = 1;
        flagE = false;
        flagF = false;
        bonusCollected = false;
        for (int a = 0; a < saveBuffer.length; a += 3) {
            writeShort(saveBuffer, a, (short) -1);
            writeByte(saveBuffer, a + 2, (byte) -1);
        }
        for (int a2 = 0; a2 < compressedTable.length; a2++) {
            compressedTable[a2] = 0;
        }
        saveScore();
        saveCommonData();
        saveGuildData();
        bankId = 0;
        audioChannel2 = 0;
        for (int a3 = 0; a3 < Data.recordBuffer.length; a3++) {
            Data.recordBuffer[a3] = 0;
        }
        saveRecords();
        resetGameData();
    }

    /**
     * Works like updateMainMenu but draws no background and exits toward state 17. It shares
     * menuCursorA with the main menu.
     */
    private static void updateOptionsMenu(int subType) {
        if (subType == 0) {
            setScrollState(2, -1, false);
            subState = 1;
            subCounter = 0;
            menuCursorA = 0;
            needsRedraw = true;
            cursorSprites[0] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[0].setFrame(35, -1);
            cursorSprites[1] = new Cursor(spriteSheets[1], 0, 0);
            cursorSprites[1].setFrame(36, -1);
        }
        if (subType == 1) {
            int key = findKeyPress();
            if (menuState == 4) {
                key = -1;
            }
            if (key == 3 || key == 10) {
                playSound(23);
                menuCursorA--;
                if (menuCursorA < 0) {
                    menuCursorA = menuSizeA - 1;
                }
            } else if (key == 4 || key == 12) {
                playSound(23);
                menuCursorA++;
                if (menuCursorA > menuSizeA - 1) {
                    menuCursorA = 0;
                }
            } else if (key == 19 || deathCounter == idleLimit) {
                playSound(45);
                menuState = 4;
                nextState = 17;
                deathCounter = 0;
            }
            updateFade(true);
            needsRedraw = true;
        }
        if (subType == 2 && (needsRedraw || forceRedraw)) {
            drawObjects(23);
            drawShortLabel(117, 23, frameData[23][6], 0, 0);
            if (menuCursorA == 5) {
                drawShortLabel(121, 23, frameData[23][5], 0, 0);
            } else if (menuCursorA == 6) {
                drawShortLabel(125, 23, frameData[23][5], 0, 0);
            } else {
                drawShortLabel(menuCursorA + 109, 23, frameData[23][5], 0, 0);
            }
            drawSpriteText(new StringBuffer().append("").append(menuCursorA + 1).toString(), frameData[23][8], 0, 0, -1);
            hud.draw(screenGraphics, 4);
            hud.draw(screenGraphics, 6);
            needsRedraw = true;
        }
    }

    public static void saveActorData() {
        saveRecord("AC3_ACTOR", actorData);
    }

    static String getPackedText(int a, int b) {
        // Puts a in the bits above the low 10 and b in the low 10 bits, so b must stay below 1024.
        // For example, a=2 and b=5 give 2053.
        return getString((a << 10) | b);
    }

    public static void saveGuildData() {
        saveRecord("AC3_GUILD", compressedTable);
    }
}
