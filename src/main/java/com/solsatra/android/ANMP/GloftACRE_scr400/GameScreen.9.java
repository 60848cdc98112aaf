/*
 * Static helpers of a game canvas. They build per-row sprite records for a selectable list out of
 * frame data, draw frame-data objects and text rows whose text is filled from live game values,
 * and run a timed fade whose end dispatches a queued action. They also wrap sound calls so audio
 * exceptions are swallowed, read and write the saved common record through an archive, and turn a
 * vector into an angle using a lazily built ramp table. Every field is static and shared between
 * these methods. copyTiles fills frameData from frameBuffer, and initSegments, drawObjects and
 * drawTextRows then read it.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

public final class GameScreen extends BaseCanvas implements Listener, Updatable, ScreenInfo, Renderable, Input, Runnable, Effects, LevelData
{

    /**
     * Builds the list rows for segment i, with j rows visible. Each built row stores three records
     * in segmentData: slot row, slot listSize + row and slot (listSize << 2) + row. For example,
     * with listSize 3, row 1 uses slots 1, 4 and 13.
     */
    private static void initSegments(int i, int j)
    {
        // -1 matches no row, so drawTextRows draws every row until skippedRow is set again.
        skippedRow = -1;
        animFrame = 0;
        setSelectMode = true;
        currentSegment = i;
        visibleRows = j;
        // The two cursor players are created only on the first call and are reused afterwards.
        if(cursorSprites == null)
        {
            cursorSprites = new AnimationPlayer[2];
            cursorSprites[0] = new AnimationPlayer(spriteSheets[1], 0, 0);
            cursorSprites[1] = new AnimationPlayer(spriteSheets[1], 0, 0);
        }
        // The number of rows built is the smaller of visibleRows and listSize.
        int k = visibleRows <= listSize ? visibleRows : listSize;
        collisionMap = new int[k][];
        // actorSprites gets four entries per slot flag, and segmentData gets eight, because the
        // slot indices below reach (listSize << 2) + row.
        int l = slotFlags.length << 2;
        int j1 = l + (slotFlags.length << 2);
        actorSprites = new AnimationPlayer[l];
        segmentData = new short[j1][];
        for(int k1 = 0; k1 < k; k1++)
        {
            int i1;
            // Row k1 reads the record at odd index 2*k1+1, so row 0 uses record 1 and row 2 uses
            // record 5. The loop stops at the first missing record, which leaves the remaining
            // collisionMap entries null.
            if((i1 = (k1 << 1) + 1) >= frameData[i].length || frameData[i][i1] == null)
                break;
            short word0 = frameData[i][i1][6];
            short word1 = frameData[i][i1][7];
            short word4 = frameData[i][i1][9];
            short word5 = frameData[i][i1][10];
            short word2 = frameData[i][i1][2];
            short word3 = frameData[i][i1][3];
            int l1 = k1 + 0;
            int l2 = (listSize << 2) + k1;
            // The first record uses the unmodified frame words, with words 2 and 3 as position,
            // and its bounds become the row's collision rectangle.
            short aword0[] = createSpriteRecord(i, l1, word2, word3, frameData[i][i1]);
            segmentData[l1] = aword0;
            collisionMap[k1] = getSpriteBounds(aword0);
            // The record that follows the odd one is stored as it is, for example at slot 13 for
            // row 1 when listSize is 3.
            short aword1[] = frameData[i][i1 + 1];
            segmentData[l2] = aword1;
            int i2 = listSize + k1;
            // the second record is built from the alternate values at 7 and 10
            frameData[i][i1][6] = word1;
            frameData[i][i1][9] = word5;
            aword0 = createSpriteRecord(i, i2, word2, word3, frameData[i][i1]);
            segmentData[i2] = aword0;
            // Restores words 6 and 9 so the shared frameData record keeps its primary values;
            // otherwise a later call would start from the alternate ones.
            frameData[i][i1][6] = word0;
            frameData[i][i1][9] = word4;
            // For the selected row, the two cursors get animations 3*sel+2 and 3*sel+1; selection
            // 2 gives 8 and 7.
            if(k1 == selectedIndex)
            {
                cursorSprites[0].setAnimation(selectedIndex * 3 + 2, 1);
                cursorSprites[1].setAnimation(selectedIndex * 3 + 1, 1);
            }
        }

        // rows past the visible ones repeat the previous records
        for(int l1 = visibleRows; l1 < listSize; l1++)
        {
            int i2 = l1 + 0;
            int k2 = (listSize << 2) + l1;
            int l2 = listSize + l1;
            // Copying from slot-1 in ascending order carries the last built row's records forward
            // into every hidden row.
            segmentData[i2] = segmentData[i2 - 1];
            segmentData[k2] = segmentData[k2 - 1];
            segmentData[l2] = segmentData[l2 - 1];
        }

    }

    /**
     * Lays out the name through sprites[77], wrapped to the text width minus 20, and frameCounter
     * takes the wrapped line count that GameSprite records. totalScore -1 keeps onStateChange from
     * treating this text as message 19, 73 or 134.
     */
    private static void startLevel(String s)
    {
        totalLevels = 0;
        totalScore = -1;
        currentLevelName = s;
        currentLabel = sprites[77].wrapText(currentLevelName, Listener.textWidth - 20);
        sprites[77].layoutText(currentLabel, null);
        frameCounter = GameSprite.wrappedLineCount;
        needsRedraw = true;
    }

    /**
     * True only when audio is ready, channel 1 is playing and its current sound equals
     * soundTable[162]; any exception yields false.
     */
    public static boolean isLicensed(int i)
    {
        boolean flag = false;
        try
        {
            if(audioReady)
            {
                boolean flag1 = AnimationPlayer.isPlaying(1);
                int j = flag1 ? AnimationPlayer.getCurrentSound(1) : 1;
                flag = flag1 && j == Input.soundTable[162];
            }
        }
        catch(Exception exception) { }
        return flag;
    }

    /**
     * Moves sceneTimer between 0 and 300 by animTick2 per call: a positive currentScene fades up
     * and a negative one fades down. Returns true only on the call that finishes a fade.
     */
    private static boolean updateFade(boolean flag)
    {
        // A pending state with no fade running forces a fade-down, so that the state's action runs
        // when the fade ends.
        if(currentState != 0 && currentScene == 0)
            currentScene = -1;
        if(currentScene > 0)
        {
            sceneTimer += animTick2;
            needsRedraw = true;
            if(sceneTimer > 300)
            {
                sceneTimer = 300;
                currentScene = 0;
                return true;
            }
        } else
        if(currentScene < 0)
        {
            sceneTimer -= animTick2;
            needsRedraw = true;
            if(sceneTimer <= 0)
            {
                sceneTimer = 0;
                currentScene = 0;
                // At the end of a fade-down, state 4 queues nextState and state 1 queues action 4.
                // States 2 and 3 set exitRequested to true and false and start a fade-up.
                // Resetting currentState to 0 afterwards makes each action run once.
                if(currentState == 4)
                    requestAction(nextState);
                else
                if(currentState == 1)
                    requestAction(4);
                else
                if(currentState == 2)
                {
                    exitRequested = true;
                    currentScene = 1;
                } else
                if(currentState == 3)
                {
                    exitRequested = false;
                    currentScene = 1;
                }
                currentState = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Gives each record 5 + getKeyPriority(word 0) words copied from frameBuffer into new arrays,
     * walking backwards; if getKeyPriority returns 6, words 0 to 10 are copied. Later edits to
     * frameData records therefore leave frameBuffer untouched.
     */
    private static void copyTiles(int i)
    {
        for(int j = frameBuffer[i].length - 1; j >= 0; j--)
        {
            int k = 5 + getKeyPriority(frameBuffer[i][j][0]);
            frameData[i][j] = new short[k];
            for(int l = k - 1; l >= 0; l--)
                frameData[i][j][l] = frameBuffer[i][j][l];

        }

    }

    /**
     * Clears both columns of all six score rows, then fills the first j rows for layout types 6
     * and 20. Any other type leaves the table zeroed and currentLayout unchanged.
     */
    private static void setLayout(int i, int j)
    {
        layoutDone = false;
        for(int k = 0; k < 6; k++)
        {
            scoreTable[k][0] = 0;
            scoreTable[k][1] = 0;
        }

        switch(i)
        {
        case 6: // '\006'
            currentLayout = 3;
            for(int l = 0; l < j; l++)
                scoreTable[l][0] = 50 * ((l << 1) + 14);

            break;

        case 20: // '\024'
            currentLayout = 2;
            for(int i1 = 0; i1 < j; i1++)
                scoreTable[i1][1] = ((j - i1 << 1) + 4) * -1 * 100;

            break;
        }
    }

    /**
     * Reopens only when no stream exists, the name is null or the name differs from resourceName.
     * loadStage 1 makes getResourceStream open the resource by name.
     */
    private static void openResource(String s)
    {
        if(resourceStream == null || s == null || s.compareTo(resourceName) != 0)
        {
            loadStage = 1;
            openSegment(s, 0, null, 0);
        }
    }

    /**
     * Once dispatchCode is 32, every further request is ignored; before that, the latest request
     * replaces any earlier one still pending.
     */
    public static void requestAction(int i)
    {
        if(dispatchCode != 32)
        {
            dispatchCode = i;
            dispatchPending = true;
        }
    }

    /**
     * Plays sound i on channel 0 with mode j, sets flagToggle when j is 0 and resets channel 0's
     * counter. On failure it tries a reload and a resource release, and ignores any further error.
     */
    private static void sendSoundCommand(int i, int j)
    {
        try
        {
            if(musicReady)
            {
                flagToggle = j == 0;
                AnimationPlayer.play(0, i, j, 100, 0);
                flagCounters[0] = 0;
            }
        }
        catch(Exception exception)
        {
            try
            {
                AnimationPlayer.load("/4", i, true);
                releaseResources();
            }
            catch(Exception exception1) { }
        }
    }

    static final void openNamedResource(String s)
    {
        openResource(s);
    }

    /**
     * Stage 3 reads archiveBytes from archiveOffset to the end, and stage 1 opens the named
     * resource. Any other stage returns null.
     */
    private static InputStream getResourceStream(String s)
    {
        Object obj = null;
        if(loadStage == 3)
            obj = new ByteArrayInputStream(archiveBytes, archiveOffset, archiveBytes.length - archiveOffset);
        else
        if(loadStage != 2)
            if(loadStage == 1)
                obj = openStream("".getClass(), s);
        return ((InputStream) (obj));
    }

    // 201: solid rectangle, 202: rectangle with an alpha value
    private static void drawObjects(int i)
    {
        // Records are drawn in array order, so later ones paint over earlier ones; null records
        // are skipped, and 206 and 208 both draw the list items.
        for(int j = 0; j < frameData[i].length; j++)
            if(frameData[i][j] != null)
            {
                short aword0[] = frameData[i][j];
                switch(aword0[0])
                {
                default:
                    break;

                case 205: // '\315'
                    drawActorPart(aword0, 0, 0);
                    break;

                case 206: // '\316'
                    renderListItems();
                    break;

                case 208: // '\320'
                    renderListItems();
                    break;

                case 201: // '\311'
                {
                    short word0 = aword0[2];
                    short word2 = aword0[3];
                    short word5 = aword0[5];
                    short word7 = aword0[6];
                    int j1 = aword0[7] & 0xff;
                    int i2 = aword0[8] & 0xff;
                    int j2 = aword0[9] & 0xff;
                    // Words 7, 8 and 9 are masked to 0..255 and packed as 0xRRGGBB; 255, 128, 0
                    // gives 0xFF8000.
                    int k2 = j2 | (j1 << 16 | i2 << 8);
                    screenGraphics.setColor(k2);
                    fillClip(screenGraphics, word0, word2, word5, word7);
                    break;
                }

                case 202: // '\312'
                {
                    short word1 = aword0[2];
                    short word3 = aword0[3];
                    short word6 = aword0[5];
                    short word8 = aword0[6];
                    int k1 = aword0[8] & 0xff;
                    int l1 = aword0[9] & 0xff;
                    int i2 = aword0[10] & 0xff;
                    int j2 = aword0[7] & 0xff;
                    // Word 7 is alpha and words 8 to 10 are RGB, so alpha 128 with pure red packs
                    // to 0x80FF0000. Alpha 0 draws nothing, 255 does a solid fill, and anything
                    // else goes through setPalette and drawTiled.
                    int l2 = j2 << 24 | (k1 << 16 | l1 << 8) | i2;
                    if(j2 != 0)
                        if(j2 == 255)
                        {
                            screenGraphics.setColor(l2);
                            fillClip(screenGraphics, word1, word3, word6, word8);
                        } else
                        {
                            setPalette(l2);
                            drawTiled(screenGraphics, word1, word3, word6, word8);
                        }
                    break;
                }
                }
            }

    }

    /**
     * Slot 0 is also mirrored into selectedValue.
     */
    private static void setSlot(int i, int j)
    {
        slotValues[i] = j;
        if(i == 0)
            selectedValue = j;
    }

    /**
     * Draws i rows, starting at record k of segment j. Word 18 of a record is a string id when it
     * is 0 or more; a negative value selects a computed text. j1, when set, replaces word 8 of the
     * drawn copy.
     */
    private static void drawTextRows(int i, int j, int k)
    {
        for(int l = 0; l < i; l++)
        {
            String s = "";
            StringBuffer stringbuffer = null;
            int j1 = -1;
            int i1 = l + k;
            short k1 = frameData[j][i1][18];
            if(k1 > -1)
            {
                s = getString(k1);
                j1 = -1;
            } else
            {
                switch(k1)
                {
                case -13: // '\363'
                    // Formats elapsed time as mm:ss with zero padding: 125000 ms gives 02:05.
                    // Minutes are not capped at 99.
                    int l1 = elapsedMs / 60 / 1000;
                    int i2 = elapsedMs / 1000 % 60;
                    stringbuffer = new StringBuffer();
                    stringbuffer.append(l1 >= 10 ? "" : "0");
                    stringbuffer.append(l1);
                    stringbuffer.append(":");
                    stringbuffer.append(i2 >= 10 ? "" : "0");
                    stringbuffer.append(i2);
                    s = stringbuffer.toString();
                    j1 = -1;
                    break;

                case -14: // '\362'
                    // The score base is (6 - bgIndex)*500, floored at -2500, and elapsed seconds
                    // are capped at 1000. With bgIndex 6, choiceIndex 3, flags 2, type 4 and 200
                    // s, the sum is 0+300+200+60-200 = 360, which the clamp raises to 1000.
                    int j2 = (6 - bgIndex) * 500;
                    if(j2 < -2500)
                        j2 = -2500;
                    int k2 = elapsedMs / 1000;
                    if(k2 > 1000)
                        k2 = 1000;
                    int l2 = j2 + (choiceIndex * 100 + backgroundFlags * 100 + backgroundType * 15 - k2);
                    if(l2 < 1000)
                        l2 = 1000;
                    else
                    if(l2 > 9999)
                        l2 = 9999;
                    s = (new StringBuffer()).append(l2).append("").toString();
                    // Inserts text 122 after the first digit, so 1234 becomes "1", then the text,
                    // then "234".
                    if(getString(122) != null && l2 >= 1000)
                    {
                        s = (new StringBuffer()).append(s.substring(0, 1)).append(getString(122)).append(s.substring(1, 4)).toString();
                        j1 = -1;
                    } else
                    {
                        j1 = -1;
                    }
                    break;

                case -6: // '\372'
                    // animTick % 23 / 4 gives 0..5, and Math.abs keeps negative ticks in range, so
                    // the index always falls inside the six-entry table.
                    int i3 = Math.abs(animTick % 23 / 4);
                    byte abyte0[] = {
                        0, 5, 6, 1, 5, 6
                    };
                    j1 = abyte0[i3];
                    if(currentMenu == 24)
                        s = !hardMode ? getString(145) : getString(146);
                    if(currentMenu == 25)
                        s = getString(147);
                    break;

                case -8: // '\370'
                    // Counts 0 to 100 show text 149, the count and text 141, and set
                    // progressShown; 105 and 110 show fixed texts. Other values leave the text
                    // empty.
                    if(bulletCount >= 0 && bulletCount <= 100)
                    {
                        progressShown = true;
                        s = (new StringBuffer()).append(getString(149)).append(" ").append(bulletCount).append(getString(141)).toString();
                        j1 = -1;
                    } else
                    if(bulletCount == 105)
                    {
                        progressShown = false;
                        s = getString(150);
                        j1 = -1;
                    } else
                    if(bulletCount == 110)
                    {
                        progressShown = false;
                        s = getString(151);
                        j1 = -1;
                    }
                    break;

                case -2: // '\376'
                    s = getString(LevelData.groupTextIds[currentGroup] + 1);
                    j1 = -1;
                    break;

                case -1: // '\377'
                    s = getString(LevelData.groupTextIds[currentGroup]);
                    j1 = -1;
                    break;

                case -12: // '\364'
                    s = (new StringBuffer()).append(backgroundType).append("").toString();
                    j1 = -1;
                    break;

                case -11: // '\365'
                    s = (new StringBuffer()).append(choiceIndex).append("").toString();
                    j1 = -1;
                    break;

                case -10: // '\366'
                    s = (new StringBuffer()).append(bgIndex).append("").toString();
                    j1 = -1;
                    break;

                case -9: // '\367'
                    s = (new StringBuffer()).append(backgroundFlags).append("").toString();
                    j1 = -1;
                    break;

                case -7: // '\371'
                    // The remaining target is entry animStep*4+2 of the group's counts minus
                    // lastIndex; animStep 1 reads entry 6.
                    s = (new StringBuffer()).append(LevelData.targetCounts[currentGroup][(animStep << 2) + 2] - lastIndex).append(" ").append(getString(139)).toString();
                    j1 = -1;
                    break;

                case -5: // '\373'
                    s = getString(LevelData.objectiveTextIds[currentGroup][animStep]);
                    j1 = -1;
                    break;

                case -4: // '\374'
                    // cellGrid holds four ints per row. Without a cursor on the grid, without a
                    // grid, or with a zero first int in that row, the text stays empty. Word 2 of
                    // the row is the value that is compared with the thresholds.
                    if(!cursorOnGrid || cellGrid == null || cellGrid[cursorRow << 2] == 0)
                        break;
                    int j3 = cellGrid[(cursorRow << 2) + 2];
                    int ai1[] = getLevelBounds(j3);
                    if(ai1[0] >= LevelData.levelThresholds.length - 1)
                    {
                        s = getString(144);
                        j1 = -1;
                        break;
                    }
                    // When the ratio ai1[2]*100/ai1[1] is non-zero, the remaining amount is scaled
                    // by barValueB*100/ratio/100. With remaining 50, ratio 50 and barValueB 2,
                    // that gives 50*4/100 = 2.
                    if(ai1[2] * 100 / ai1[1] != 0)
                    {
                        s = (new StringBuffer()).append((LevelData.levelThresholds[ai1[0] + 1] - j3) * (barValueB * 100 / (ai1[2] * 100 / ai1[1])) / 100).append(getString(142)).append(ai1[0] + 2).toString();
                        j1 = -1;
                        break;
                    }
                    s = (new StringBuffer()).append(LevelData.levelThresholds[ai1[0] + 1] - j3).append(getString(142)).append(ai1[0] + 2).toString();
                    j1 = -1;
                    break;

                case -3: // '\375'
                    s = (new StringBuffer()).append(barValueA).append(getString(141)).toString();
                    j1 = -1;
                    break;
                }
            }
            // Draws a copy of the record, so the word 8 override never changes frameData.
            if(skippedRow != l)
            {
                int k3 = frameData[j][i1].length;
                short aword0[] = new short[k3];
                for(int i4 = 0; i4 < k3; i4++)
                    aword0[i4] = frameData[j][i1][i4];

                if(j1 > -1)
                    aword0[8] = (short)j1;
                // Code -1 draws an animated icon from sheet 11 for currentGroup, centred in the
                // record's rectangle, with frame animTick modulo the frame count. A sheet with no
                // frames draws nothing, and the text computed for -1 is not drawn.
                if(k1 == -1)
                {
                    int j4 = currentGroup + 0;
                    int k4 = aword0[2] + aword0[5] / 2;
                    int l4 = aword0[3] + aword0[6] / 2;
                    int i5 = spriteSheets[11].getFrameCount(j4);
                    int j5 = i5;
                    if(j5 != 0)
                    {
                        int k5 = animTick % i5;
                        spriteSheets[11].drawFrame(screenGraphics, j4, k5, k4, l4, 0, 0, 0);
                    }
                } else
                if(l == 0 && currentMenu == 33)
                    drawSpriteText(s, aword0, 0, -5, aword0[8]);
                else
                if(l == 0 && currentMenu == 25)
                    drawSpriteText(s, aword0, 0, 3, aword0[8]);
                else
                    drawSpriteText(s, aword0, 0, 0, aword0[8]);
            }
        }

    }

    /**
     * Stores i, capped at 8, in byte 6; the active channel's volume, capped at 8, in byte 7 +
     * audioChannel2; and the two channel indices in bytes 13 and 10.
     */
    public static void saveCommonData(int i)
    {
        byte abyte0[] = readResourceBytes("AC3_COMMON");
        // rebuild the record when it is missing or has an unexpected layout
        if(abyte0 == null || abyte0.length < 18 || abyte0[0] != 1)
        {
            saveReset = true;
            createDefaultSave();
            // Reads the record again so the writes below go into the freshly created default
            // layout.
            abyte0 = readResourceBytes("AC3_COMMON");
        }
        abyte0[6] = (byte)i;
        if(abyte0[6] > 8)
            abyte0[6] = 8;
        // Without progress, the active channel's stored volume is forced to 0.
        if(!hasProgress)
            abyte0[audioChannel2 + 7] = 0;
        else
            abyte0[audioChannel2 + 7] = (byte)channelVolumes[audioChannel2];
        if(abyte0[audioChannel2 + 7] > 8)
            abyte0[audioChannel2 + 7] = 8;
        abyte0[13] = (byte)audioChannel2;
        abyte0[10] = (byte)audioChannel;
        writeRecord("AC3_COMMON", abyte0);
    }

    /**
     * Loads the table once. It holds a count byte, then for each entry a length byte and that many
     * bytes. currentStream is swapped because readByte and readFully read from it, and it is
     * restored so a caller's stream continues afterwards.
     */
    private static void loadDataTable(String s)
    {
        if(lookupTable == null)
        {
            InputStream inputstream = currentStream;
            currentStream = getResourceStream(s);
            int i = readByte();
            lookupTable = new byte[i][];
            for(int j = 0; j < i; j++)
            {
                int k = readByte();
                lookupTable[j] = new byte[k];
                readFully(lookupTable[j], 0, k);
            }

            try
            {
                currentStream.close();
            }
            catch(Exception exception) { }
            currentStream = inputstream;
        }
    }

    /**
     * k of -1 loads nothing and returns false. Otherwise lineCount is max(l, k) - k + 1, so k 10
     * with l 14 loads 5 lines, and l below k loads 1.
     */
    public static boolean loadTextRange(int i, int j, int k, int l)
    {
        boolean flag = false;
        if(k != -1)
        {
            lineCount = (l >= k ? l : k) - k + 1;
            for(int i1 = 0; i1 < lineCount; i1++)
            {
                // two leading digits, then the text
                String s = getPackedText(j, k + i1);
                // Subtracting 48, the code of '0', turns the digit '3' into 3.
                labelKinds[i1] = s.charAt(0) - 48;
                labelDigits[i1] = s.charAt(1) - 48;
                labelKeys[i1] = s.substring(2, s.length()).trim();
            }

            // Resets the line pointer and both scroll and character-progress counters so display
            // of the new text starts from the beginning.
            lineIndex = 0;
            for(int j1 = 0; j1 < 2; j1++)
            {
                charProgress[j1] = 0;
                scrollPos[j1] = 0;
            }

            flag = true;
        }
        return flag;
    }

    /**
     * soundTable holds three ints per sound, so sound 5 reads entries 15, 16 and 17: an entry that
     * must not be negative, the channel, and a priority. Nothing plays while menu 4 is active.
     */
    public static void playSound(int i)
    {
        (new StringBuffer()).append("play sound.................").append(i).toString();
        if(Input.soundTable[i * 3] >= 0 && currentMenu != 4)
        {
            int j = Input.soundTable[i * 3 + 1];
            try
            {
                // A busy channel 1 falls back to channel 2.
                if(j == 1 && (musicChannelBusy || AnimationPlayer.isPlaying(j)))
                    j = 2;
                // Starts when the channel is idle, or when the sound's priority value is below the
                // channel's counter.
                boolean flag = !AnimationPlayer.isPlaying(j) || Input.soundTable[i * 3 + 2] < flagCounters[j];
                if(flag)
                    startSound(j, i, false);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Only the first matching entry among the first listSize flags is replaced.
     */
    private static void replaceSlot(int i, int j)
    {
        for(int k = 0; k < listSize; k++)
            if(slotFlags[k] == i)
            {
                slotFlags[k] = j;
                break;
            }

    }

    private static void loadArchive(String s)
    {
        archive = DataFile.open(s, true);
    }

    /**
     * Plays only ids below 46 on channel 1 and resets that channel's counter.
     */
    public static void sendControl(int i)
    {
        try
        {
            if(i < 46 && audioReady)
            {
                AnimationPlayer.play(1, i, 1, 100, 2);
                flagCounters[1] = 0;
            }
        }
        catch(Exception exception) { }
    }

    private static byte[] readBytes(String s)
    {
        return readResourceBytes(s);
    }

    /**
     * With j greater than i, returns a value in [i, j): for i 3, j 7 and a draw of 10, 10 % 4 + 3
     * = 5. Equal bounds return j unchanged.
     */
    static int randomInRange(int i, int j)
    {
        if(j != i)
        {
            int k = random.nextInt();
            if(k < 0)
                k = -k;
            j = (k % (j - i)) + i;
        }
        return j;
    }

    /**
     * Handles event codes 0 to 5: 0 starts the exit sequence, 1 consumes a pending message or
     * advances the fade, 2 draws a dark overlay, 3 resumes, and 4 and 5 clear and set suspended.
     */
    private static void onStateChange(int i)
    {
        if(i == 0)
        {
            currentState = 2;
            if(audioChannel2 == 2 && bgIndex >= 2)
            {
                // Same layout as startLevel, but totalScore 19 lets event 1 recognise this message
                // later.
                totalLevels = 0;
                totalScore = 19;
                currentLevelName = getString(19);
                currentLabel = sprites[77].wrapText(currentLevelName, Listener.textWidth - 20);
                sprites[77].layoutText(currentLabel, null);
                frameCounter = GameSprite.wrappedLineCount;
                needsRedraw = true;
            } else
            if(inPause)
                startTrack(134, 1, false);
            else
                startTrack(73, 1, false);
            currentScene = 0;
            markerIndex = -1;
            flagToggle = false;
            selectItem(6, false);
        }
        if(i == 1)
            if(messagePending)
            {
                messagePending = false;
                // totalScore holds the id of the message shown. For 73 and 134, a bannerTimer of 0
                // or 2 queues action 4 with nextState 6 and returns early, while 1 advances
                // bgIndex and restores state.
                if(totalScore == 73 || totalScore == 134)
                {
                    if(bannerTimer == 0 || bannerTimer == 2)
                    {
                        activeTable = colorTable;
                        nextState = 6;
                        requestAction(4);
                        return;
                    }
                    if(bannerTimer == 1)
                    {
                        resumePending = true;
                        bgIndex++;
                        restoreState(true);
                    }
                }
                if(totalScore == 19)
                {
                    activeTable = colorTable;
                    nextState = 6;
                    requestAction(4);
                    return;
                }
            } else
            {
                updateFade(true);
            }
        if(i == 2 && (needsRedraw || redrawRequested))
        {
            Data.selectLayer(0);
            try
            {
                if(camX == 27 || camX == 28)
                {
                    Data.resetClip();
                    // 0xb0000000 is black with alpha 0xb0, drawn over the whole screen only when
                    // camX is 27 or 28.
                    setPalette(0xb0000000);
                    drawTiled(screenGraphics, 0, 0, ScreenInfo.width, ScreenInfo.height);
                }
            }
            catch(Exception exception) { }
        }
        if(i == 3)
        {
            inPause = false;
            resetLayers();
            markerIndex = -1;
            flagToggle = false;
            if(resumePending)
            {
                resumePending = false;
                if(bankId == 2 || bankId == 6)
                    selectItem(4, true);
            }
        }
        if(i == 4)
        {
            suspended = false;
            // bannerTimer becomes 1 only when an exit was requested and totalLevels is 1.
            if(exitRequested && totalLevels == 1)
                bannerTimer = 1;
        }
        if(i == 5)
            suspended = true;
    }

    /**
     * Returns record 1 of the archive, or null when it has no records or opening raises
     * ResourceException; releaseMedia runs on both paths.
     */
    private static byte[] readResourceBytes(String s)
    {
        byte abyte0[] = null;
        try
        {
            loadArchive(s);
            abyte0 = archive.getRecordCount() <= 0 ? null : archive.getRecord(1);
        }
        catch(ResourceException resourceexception) { }
        releaseMedia();
        return abyte0;
    }

    // angle of the vector (i, j), looked up in a table built on first use
    static int computeGradient(int i, int j)
    {
        // The table has rampSize + 1 entries, 257 by default. While rampSize is positive only the
        // first branch applies: entry 0 is 0, and entry k is findIndex(0, quarterAngle, k), since
        // rampSize*k/size equals k.
        if(rampTable == null)
        {
            rampTable = new int[rampSize + 1];
            for(int k = 0; k < rampSize + 1; k++)
            {
                int size = rampSize;
                rampTable[k] = size > 0 ? k > 0 ? findIndex(0, quarterAngle, (rampSize * k) / size) : k == 0 ? 0 : findIndex(threeQuarterAngle, fullAngle, (rampSize * k) / size)
                    : size == 0 ? k > 0 ? quarterAngle : k == 0 ? 0 : threeQuarterAngle
                    : k > 0 ? findIndex(quarterAngle, halfAngle, (rampSize * k) / size) : k == 0 ? halfAngle : findIndex(halfAngle, threeQuarterAngle, (rampSize * k) / size);
            }

        }
        int l = 0;
        // On the axes, j above 0 gives quarterAngle, j below 0 gives threeQuarterAngle, and (0, 0)
        // gives 0.
        if(i == 0)
            l = j <= 0 ? j != 0 ? threeQuarterAngle : 0 : quarterAngle;
        else
        if(i > 0)
        {
            if(j >= 0)
            {
                // The smaller component over the larger, times rampSize, indexes the table, and
                // symmetry folds the octant. For (10, 5) the index is 128; for (5, 10) the result
                // is quarterAngle minus entry 128.
                if(i >= j)
                {
                    int i1 = (rampSize * j) / i;
                    l = rampTable[i1];
                } else
                {
                    int j1 = (rampSize * i) / j;
                    l = quarterAngle - rampTable[j1];
                }
            } else
            {
                // Below the x axis, the angle is measured back from fullAngle, or forward from
                // threeQuarterAngle when the y component dominates.
                int k1 = -j;
                if(i >= k1)
                {
                    int l1 = (k1 * rampSize) / i;
                    l = fullAngle - rampTable[l1];
                } else
                {
                    int i2 = (rampSize * i) / k1;
                    l = rampTable[i2] + threeQuarterAngle;
                }
            }
        } else
        {
            // For negative x, angles are folded around halfAngle, with quarterAngle and
            // threeQuarterAngle used as offsets when y dominates.
            int i1 = -i;
            if(j >= 0)
            {
                if(i1 >= j)
                {
                    int j1 = (rampSize * j) / i1;
                    l = halfAngle - rampTable[j1];
                } else
                {
                    int k1 = (i1 * rampSize) / j;
                    l = rampTable[k1] + quarterAngle;
                }
            } else
            {
                int l1 = -j;
                if(i1 >= l1)
                {
                    int i2 = (l1 * rampSize) / i1;
                    l = rampTable[i2] + halfAngle;
                } else
                {
                    int j2 = (i1 * rampSize) / l1;
                    l = threeQuarterAngle - rampTable[j2];
                }
            }
        }
        return l;
    }

    /**
     * Stops channel i. Channels 1 and 2 require audio to be ready and channel 0 requires music;
     * stopping channel 0 also clears activeIndex.
     */
    public static void sendPlayEvent(int i)
    {
        try
        {
            if(audioReady && (i == 1 || i == 2) || musicReady && i == 0)
            {
                if(i == 0)
                    activeIndex = -1;
                AnimationPlayer.stop(i);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Tiles are stored row by row, so width 10 and cell (3, 2) read index 23. Any cell outside the
     * grid reads as 20.
     */
    public static int tileAt(int i, int j)
    {
        return i < 0 || j < 0 || i >= gridWidth || j >= gridHeight ? 20 : tileMap[gridWidth * j + i];
    }

    /**
     * Stored as bytes, so only positive values count as set.
     */
    public static boolean isFlagSet(int i)
    {
        return itemFlags[i] > 0;
    }

    public static int camX;
    public static int currentMenu;
    public static int animTick;
    public static int activeTable[];
    public static int bankId;
    public static int nextState;
    public static int selectedIndex;
    public static int optionValue;
    public static int bannerTimer;
    static int animTick2;
    public static boolean needsRedraw;
    public static boolean exitRequested;
    public static boolean audioReady;
    private static int listSize;
    private static int visibleRows;
    /**
     * Pending state that updateFade acts on when a fade-down ends; 0 means none.
     */
    private static int currentState;
    private static int totalLevels;
    /**
     * Id of the message shown by the exit sequence, or -1 for a level name.
     */
    private static int totalScore;
    private static int frameCounter;
    private static int currentLayout;
    private static boolean dispatchPending;
    /**
     * Latest requested action; the value 32 blocks further requests.
     */
    private static int dispatchCode;
    private static byte tileMap[];
    private static byte itemFlags[];
    private static byte archiveBytes[];
    private static boolean messagePending;
    private static String currentLevelName;
    private static AnimationPlayer cursorSprites[];
    private static boolean layoutDone;
    private static boolean musicReady;
    /**
     * Four ints per grid row, read at offsets 0 and 2.
     */
    private static int cellGrid[];
    private static String currentLabel;
    /**
     * Sign gives the fade direction: positive fades up, negative fades down, 0 is idle.
     */
    private static int currentScene;
    /**
     * Fade progress from 0 to 300.
     */
    private static int sceneTimer;
    private static boolean redrawRequested;
    private static int lineIndex;
    private static int lineCount;
    private static int gridWidth;
    private static int gridHeight;
    private static boolean suspended;
    private static boolean saveReset;
    public static GameSprite sprites[];
    private static String resourceName;
    private static InputStream currentStream;
    /**
     * Chooses the source for getResourceStream: 1 by name, 3 from archiveBytes.
     */
    private static int loadStage;
    private static int archiveOffset;
    private static byte lookupTable[][];
    private static DataFile archive;
    static Random random;
    private static int rampTable[];
    private static InputStream resourceStream;
    private static int selectedValue;
    private static int slotValues[];
    public static GraphicsContext screenGraphics = null;
    /**
     * Scale of the ratio index into rampTable.
     */
    private static int rampSize = 256;
    static final int quarterAngle = GameState.TRIG_QUARTER;
    static final int halfAngle = GameState.TRIG_HALF;
    static final int threeQuarterAngle = GameState.TRIG_THREE_QUARTER;
    static final int fullAngle = GameState.TRIG_FULL;
    public static final int colorTable[] = GameState.colorPalette;
    private static int slotFlags[];
    public static int channelVolumes[];
    public static int audioChannel;
    public static int audioChannel2;
    public static boolean hasProgress;
    public static int elapsedMs;
    public static int choiceIndex;
    public static int bgIndex;
    public static int backgroundType;
    public static int backgroundFlags;
    /**
     * Frame records per segment: word 0 is the type, words 2, 3, 5 and 6 the rectangle, and word
     * 18 the text id or code for text rows.
     */
    static short frameData[][][];
    private static short frameBuffer[][][];
    static GameSprite spriteSheets[];
    /**
     * Per-row records at offsets 0, listSize and listSize*4 from the row index.
     */
    private static short segmentData[][];
    static int collisionMap[][];
    private static int animFrame;
    private static AnimationPlayer actorSprites[];
    /**
     * Row index that drawTextRows leaves undrawn; -1 draws all rows.
     */
    private static int skippedRow;
    static int currentSegment;
    private static boolean setSelectMode;
    private static int scoreTable[][];
    /**
     * Per-channel counters reset when a sound starts and compared against sound priorities.
     */
    private static int flagCounters[];
    private static int activeIndex;
    private static boolean musicChannelBusy;
    private static int markerIndex;
    private static boolean flagToggle;
    static boolean inPause;
    private static boolean resumePending;
    static boolean hardMode;
    static int currentGroup;
    static int animStep;
    static boolean cursorOnGrid;
    static int cursorColumn;
    static int cursorRow;
    private static int barValueA;
    private static int barValueB;
    private static byte bulletCount;
    private static int lastIndex;
    private static boolean progressShown;
    private static String labelKeys[];
    private static int labelKinds[];
    private static int labelDigits[];
    private static int scrollPos[];
    private static int charProgress[];
    private static int indexValue;
}
