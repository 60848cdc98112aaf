/*
 * Runs the scripted sequences each frame and handles the command codes for a menu screen and a
 * text screen. updateScript goes through every running script, one counter per script in
 * cooldowns. For each line of the script it reads the block at the offset stored in blockOffsets,
 * which moves actors or the camera, sets actions, scale and rotation, and fires one-shot events.
 * When every line of a script has been read to its end, the script is finished, and a pending
 * scene jump can restart it from offsets stored in its own data. handleCommand and updateHud
 * branch on one command number: 0 sets things up, 1 reads input and 2 paints.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

public final class GameState extends BaseCanvas implements GameEventSink, Renderable, Display2, Input, Paintable, Tickable, Runnable, GameData
{
    private static boolean[] flagTable;
    public static int nextState;
    public static int selectedIndex;
    public static int cameraY;
    public static int frameCounter;
    public static int activeId;
    public static int pendingState;
    public static boolean resumeFlag;
    public static int mapWidth;
    public static int mapHeight;
    public static int idleTicks;
    public static int levelIndex2;
    public static boolean dialogOpen;
    public static boolean inputLocked2;
    public static boolean needsRedraw;
    private static short[] codes;
    /**
     * Frame counter for each script, indexed like scriptData; a negative value means the script is
     * not running and updateScript skips it.
     */
    private static short[] cooldowns;
    private static short[] textWidths;
    /**
     * Script data indexed by script, then by line. Each line is one byte array holding a type
     * byte, blocks of commands and, in its last two bytes, a restart offset.
     */
    private static byte[][][] scriptData;
    private static HudLayer hud;
    private static int frameCounter2;
    private static boolean dirty;
    private static DisplayManager listener;
    /**
     * Read offset for each script and line into its scriptData array; it moves forward one block
     * at a time as frames reach each block's frame.
     */
    private static int[][] blockOffsets;
    /**
     * Scene index requested by opcode 101: -1 means none, and -2 stops opcode 101 from choosing
     * one.
     */
    private static int pendingIndex;
    private static int activeCount2;
    private static int languageId;
    public static AnimSprite[] sprites;
    private static String labelText;
    public static GameGraphics graphics = null;
    private static int[] indexTable;
    private static int[] valueTable;
    static int bannerX;
    private static int[] keyCodes;
    private static int[] cursorIndex;
    public static int[] channelLevels;
    private static boolean exitRequested;
    static int offsetX;
    static int offsetY;
    static int hoverDepth;
    private static boolean hasSaveData;
    /**
     * Up to 20 effect rows of at least nine ints each; a row is free while its column 0 is -1.
     */
    private static int[][] activeEffects;
    private static int actorCursor;
    private static int actorSlotCount;
    /**
     * Actors that scripts have touched, with the line index that added each one kept at the same
     * position in activeIndices; activeCount2 entries are in use and actorSlotCount is the limit.
     */
    private static Actor[] activeSprites;
    private static int[] activeIndices;
    private static boolean returnToMenu;
    /**
     * Compared against frameCounter2 in handleCommand; when they are equal, command 1 switches
     * state even if the menu key is not consumed.
     */
    private static int exitIndex = -7;

    /**
     * Maps language indexes 0 to 5 to a path suffix, and any other value, negative ones included,
     * to "/EN".
     */
    private static String localeSuffix(int language) {
        new StringBuffer().append("=================================================").append(language).toString();
        String suffix;
        switch(language) {
        case 0:
            suffix = "/EN";
            break;
        case 1:
            suffix = "/FR";
            break;
        case 2:
            suffix = "/DE";
            break;
        case 3:
            suffix = "/ES";
            break;
        case 4:
            suffix = "/IT";
            break;
        case 5:
            suffix = "/BR";
            break;
        default:
            suffix = "/EN";
            break;
        }

        return suffix;
    }

    /**
     * Runs one frame of every active script. Type 1 lines drive the camera, type 2 lines drive an
     * existing actor found by id, and type 3 lines drive an actor keyed to this script and line.
     * Each block is read as a frame number, a command count and commands. Moves and rotations are
     * spread evenly over the frames left before the block's frame.
     */
    private static void updateScript() {
        // Cleared every frame, so the deltas stay zero unless a type 1 line moves the camera
        // during this pass.
        Actor.cameraDeltaX = 0;
        Actor.cameraDeltaY = 0;
        Actor linkedActor = null;
        // Once this lock is set it suppresses track playback, actor relations, messages and the
        // scene jump after a script finishes.
        if(hasSaveData && isFlagSet(19)) {
            inputLocked2 = true;
            clearBuffers();
        }

        for(int scriptIndex = 0; scriptIndex < codes.length; ++scriptIndex) {
            if(cooldowns[scriptIndex] >= 0) {
                byte[][] lines = scriptData[scriptIndex];
                short frame = cooldowns[scriptIndex];
                if(!dialogOpen) {
                    // Post-increment: frame gets the value before the bump, so a counter that
                    // starts at 0 runs frame 0 first. While a dialog is open the counter stays
                    // frozen.
                    frame = cooldowns[scriptIndex]++;
                }

                // Stays true only when no dialog is open and every line that is processed has been
                // read to its end.
                boolean finished = true;

                for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                    Actor actor = null;
                    byte[] line = lines[lineIndex];
                    // The last two bytes of a line hold its restart offset, so an offset at
                    // length-2 or beyond means the line has been read to its end.
                    if(blockOffsets[scriptIndex][lineIndex] >= line.length - 2) {
                        removeActor(lineIndex);
                    } else {
                        // The line type comes from byte 0; for types 2 and 3, bytes 2 and 3 hold a
                        // little-endian 16-bit actor id.
                        byte lineType = line[0];
                        switch(lineType) {
                        case 2:
                            actor = Actor.findById((line[2] & 255) + ((line[3] & 255) << 8));
                            if(actor == null) {
                                // A type 2 line whose actor is missing is skipped entirely, so it
                                // neither advances nor clears finished.
                                continue;
                            }
                            break;
                        case 3:
                            // actors created by a script line are keyed by id, script and line
                            int key = ((short)((line[2] & 255) + ((line[3] & 255) << 8)) << 16) + (scriptIndex << 8) + lineIndex;

                            for(int slot = 0; slot < activeCount2; ++slot) {
                                if(activeSprites[slot] != null && activeSprites[slot].scriptKey == key) {
                                    actor = activeSprites[slot];
                                    break;
                                }
                            }
                        }

                        if(actor != null) {
                            // Every actor a line uses is reactivated, and its X scale is reset to
                            // 65536 before the commands run, so only a scale command in the
                            // current block changes it this frame.
                            actor.setActive(true);
                            actor.setScaleX(65536);
                            boolean listed = false;

                            // The linear search stops the same actor from being listed twice when
                            // several lines drive it.
                            for(int slot = 0; slot < activeCount2; ++slot) {
                                if(activeSprites[slot] == actor) {
                                    listed = true;
                                    break;
                                }
                            }

                            // Once all actorSlotCount slots are used, further actors are not
                            // listed but are still driven by their lines.
                            if(!listed && activeCount2 < actorSlotCount) {
                                activeIndices[activeCount2] = lineIndex;
                                activeSprites[activeCount2++] = actor;
                            }
                        }

                        // With a dialog open no commands run, and the script cannot finish during
                        // that frame.
                        if(dialogOpen) {
                            finished = false;
                        } else {
                            int offset = blockOffsets[scriptIndex][lineIndex];
                            // -1 marks that no move or rotation target was set in this block.
                            short rotationFrame = -1;
                            short moveFrame = -1;
                            short rotationTarget = 0;
                            int targetX = 0;
                            int targetY = 0;
                            // A block starts with its two-byte little-endian frame number, then
                            // one byte with the command count. Each command is an opcode byte
                            // followed by its arguments.
                            short lineFrame = (short)((line[offset] & 255) + ((line[offset + 1] & 255) << 8));
                            int pos = offset + 2;
                            byte commandCount = line[pos];
                            int cursor = ++pos;

                            for(int command = 0; command < commandCount; ++command) {
                                int argStart = cursor + 1;
                                byte opcode = line[cursor];
                                // Opcode bytes are signed, so this branch covers 100 to 127. Their
                                // argument sizes come from mapOpcode, which lets the cursor step
                                // over them on frames where they do not fire.
                                if(opcode >= 100) {
                                    // commands from 100 up only run on their own frame
                                    int argLength = mapOpcode(opcode);
                                    if(frame == lineFrame) {
                                        switch(opcode) {
                                        case 101: {
                                            short sceneId = (short)((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8));
                                            // A blocked request (-2) becomes -1, which opens the
                                            // way for the next 101 command to look up a scene.
                                            if(pendingIndex != -2) {
                                                pendingIndex = indexOf(sceneId);
                                            } else {
                                                pendingIndex = -1;
                                            }
                                            break;
                                        }
                                        case 102: {
                                            // Values above 10 are shifted down by two, so a raw 12
                                            // becomes 10 and goes to applySetting, while a raw 14
                                            // becomes 12 and plays track 12. Raw -1 and -2 notify
                                            // audio, -3 sends key 41, and other negatives do
                                            // nothing.
                                            int setting = (short)((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8));
                                            int valuePos = argStart + 2;
                                            short value = (short)((line[valuePos] & 255) + ((line[valuePos + 1] & 255) << 8));
                                            if(setting > 10) {
                                                setting -= 2;
                                            }

                                            if(setting < 0) {
                                                if(setting == -1) {
                                                    notifyAudio(0);
                                                } else if(setting == -2) {
                                                    notifyAudio(1);
                                                } else if(setting == -3) {
                                                    handleKey(41);
                                                }
                                            } else if(setting > 11) {
                                                if(!inputLocked2) {
                                                    playTrack(setting);
                                                }
                                            } else {
                                                applySetting(setting, value);
                                            }
                                            break;
                                        }
                                        case 103:
                                            resetLayers();
                                            break;
                                        case 104: {
                                            int argPos = argStart;
                                            short firstId = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short secondId = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            byte flag = line[argPos];
                                            if(!inputLocked2) {
                                                Actor.setRelation(firstId, secondId, flag == 0);
                                            }
                                            break;
                                        }
                                        case 105: {
                                            int argPos = argStart;
                                            short mode = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            // Mode 2 sets the resume flag and every other mode
                                            // clears it, even when the message below is not shown.
                                            resumeFlag = false;
                                            switch(mode) {
                                            case 1:
                                            default:
                                                break;
                                            case 2:
                                                resumeFlag = true;
                                            }

                                            argPos += 2;
                                            short messageId = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short messageArg = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            // Messages are looked up for level levelIndex2 + 1,
                                            // and state 28 is entered only when the load succeeds.
                                            if(!inputLocked2 && loadMessage(0, levelIndex2 + 1, messageId, messageArg)) {
                                                changeState(28);
                                            }
                                            break;
                                        }
                                        case 106: {
                                            int argPos = argStart;
                                            short sequenceA = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short sequenceB = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short sequenceC = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short sequenceD = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            // Plays four sequence ids on the actor that owns this
                                            // line, and passes that actor again as the last
                                            // argument.
                                            actor.playSequence(sequenceA, sequenceB, sequenceC, sequenceD, actor);
                                            break;
                                        }
                                        case 107: {
                                            int argPos = argStart;
                                            short effectKind = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short effectParam = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            // 32-bit values are read in little-endian order. In
                                            // total the arguments take 2+2+4+2+4+4+4 = 22 bytes.
                                            int effectStartValue = (line[argPos] & 255) + ((line[argPos + 1] & 255) << 8) + ((line[argPos + 2] & 255) << 16) + ((line[argPos + 3] & 255) << 24);
                                            argPos += 4;
                                            short effectLink = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            int effectDeltaValue = (line[argPos] & 255) + ((line[argPos + 1] & 255) << 8) + ((line[argPos + 2] & 255) << 16) + ((line[argPos + 3] & 255) << 24);
                                            argPos += 4;
                                            int effectEndValue = (line[argPos] & 255) + ((line[argPos + 1] & 255) << 8) + ((line[argPos + 2] & 255) << 16) + ((line[argPos + 3] & 255) << 24);
                                            argPos += 4;
                                            int effectExtraValue = (line[argPos] & 255) + ((line[argPos + 1] & 255) << 8) + ((line[argPos + 2] & 255) << 16) + ((line[argPos + 3] & 255) << 24);

                                            // store the effect in the first free slot
                                            for(int slot = 0; slot < 20; ++slot) {
                                                if(activeEffects[slot][0] == -1) {
                                                    activeEffects[slot][0] = effectKind;
                                                    activeEffects[slot][1] = effectParam;
                                                    activeEffects[slot][2] = effectStartValue;
                                                    activeEffects[slot][3] = effectLink;
                                                    activeEffects[slot][4] = effectDeltaValue;
                                                    activeEffects[slot][5] = effectEndValue;
                                                    activeEffects[slot][6] = effectExtraValue;
                                                    activeEffects[slot][7] = Actor.frameTick;
                                                    activeEffects[slot][8] = scriptIndex;
                                                    // A link of -1 records this script in actorCursor.
                                                    if(effectLink == -1) {
                                                        actorCursor = scriptIndex;
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 110: {
                                            int argPos = argStart;
                                            short followedId = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short paramA = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short paramB = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            short paramC = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                            argPos += 2;
                                            int paramD = line[argPos] & 255;
                                            // The new actor of type -8 is created at the camera
                                            // position. Its params array is extended to ten
                                            // entries, and the four arguments fill entries 6 to 9.
                                            Actor created = Actor.create(-8, Actor.cameraX, Actor.cameraY);
                                            int[] params = new int[10];
                                            System.arraycopy(created.params, 0, params, 0, created.params.length);
                                            params[6] = paramA;
                                            params[7] = paramB;
                                            params[8] = paramC;
                                            params[9] = paramD;
                                            created.params = params;
                                            created.targets = new Actor[1];
                                            // Its only target is the actor found by id, which can
                                            // be null when no actor has that id.
                                            created.targets[0] = Actor.findById(followedId);
                                            break;
                                        }
                                        case 111: {
                                            short removedId = (short)((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8));
                                            Actor removed;
                                            // Ids of zero or below skip the lookup, so nothing is
                                            // destroyed.
                                            if(removedId > 0) {
                                                removed = Actor.findById(removedId);
                                            } else {
                                                removed = null;
                                            }

                                            if(removed != null) {
                                                removed.destroy();
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                        }
                                    }

                                    // The cursor always moves past the arguments, whether or not
                                    // this is the command's frame.
                                    cursor = argStart + argLength;
                                } else {
                                    switch(opcode) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        short baseX = (short)((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8));
                                        cursor = argStart + 2;
                                        int baseY;
                                        // Y is signed except on level 6, where it is read unsigned
                                        // (0 to 65535), so a stored 40000 stays positive there.
                                        if(levelIndex2 != 6) {
                                            short signedY = (short)((line[cursor] & 255) + ((line[cursor + 1] & 255) << 8));
                                            cursor += 2;
                                            baseY = signedY;
                                        } else {
                                            baseY = (line[cursor] & 255) + ((line[cursor + 1] & 255) << 8);
                                            cursor += 2;
                                        }

                                        // A target is set only until the block's frame has passed;
                                        // later frames only read past the arguments.
                                        if(frame <= lineFrame) {
                                            if(opcode == 21) {
                                                // negative coordinates keep the actor's current position
                                                if(baseX < 0) {
                                                    targetX = actor.posX;
                                                } else {
                                                    targetX = baseX;
                                                }

                                                if(baseY < 0) {
                                                    targetY = actor.posY;
                                                } else {
                                                    targetY = baseY;
                                                }
                                            } else {
                                                targetY = baseY;
                                                targetX = baseX;
                                            }

                                            // Opcode 12 coordinates are shifted by the view offset
                                            // before clamping.
                                            if(opcode == 12) {
                                                targetX -= Display2.viewOffsetX;
                                                targetY -= Display2.viewOffsetY;
                                            }

                                            if(opcode == 11 || opcode == 12) {
                                                if(frame == lineFrame) {
                                                    Actor.resetCamera();
                                                }

                                                // Clamping keeps the camera inside the map: with
                                                // mapWidth 800 and viewWidth 480, targetX is capped
                                                // at 320.
                                                if(targetX < 0) {
                                                    targetX = 0;
                                                } else if(targetX > mapWidth - Display2.viewWidth) {
                                                    targetX = mapWidth - Display2.viewWidth;
                                                }

                                                if(targetY < 0) {
                                                    targetY = 0;
                                                } else if(targetY > mapHeight - Display2.viewHeight) {
                                                    targetY = mapHeight - Display2.viewHeight;
                                                }
                                            }

                                            moveFrame = lineFrame;
                                        }

                                        // On frame 0, a type 3 actor whose block is also for frame
                                        // 0 is placed at once, using the raw coordinates.
                                        if(lineType == 3 && frame == 0 && lineFrame == 0) {
                                            actor.setPosition(baseX, baseY);
                                            actor.commitPosition();
                                        }
                                        break;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        if(lineFrame <= frame) {
                                            int action = line[argStart];
                                            if(opcode == 22) {
                                                action = (short)((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8));
                                            }

                                            // Adding 256 to a negative value turns a one-byte 200,
                                            // read as -56, back into 200, and turns a two-byte -1
                                            // into 255.
                                            if(action < 0) {
                                                action += 256;
                                            }

                                            actor.setAction(action);
                                        }

                                        // Opcode 22 takes a two-byte argument; opcodes 32 and 42
                                        // take a single byte.
                                        if(opcode == 22) {
                                            cursor = argStart + 2;
                                        } else {
                                            cursor = argStart + 1;
                                        }
                                        break;
                                    case 23:
                                    case 43:
                                        if(lineFrame <= frame) {
                                            // Takes a 32-bit little-endian value, so four bytes
                                            // are skipped.
                                            actor.setScaleX((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8) + ((line[argStart + 2] & 255) << 16) + ((line[argStart + 3] & 255) << 24));
                                        }

                                        cursor = argStart + 4;
                                        break;
                                    case 24:
                                    case 44:
                                        if(lineFrame <= frame) {
                                            actor.setScaleY((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8) + ((line[argStart + 2] & 255) << 16) + ((line[argStart + 3] & 255) << 24));
                                        }

                                        cursor = argStart + 4;
                                        break;
                                    case 25: {
                                        short rotation = (short)((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8));
                                        cursor = argStart + 2;
                                        if(frame <= lineFrame) {
                                            // The rotation target is kept and spread over the
                                            // frames up to lineFrame after the command loop.
                                            rotationTarget = rotation;
                                            rotationFrame = lineFrame;
                                        }
                                        break;
                                    }
                                    case 34:
                                    case 35:
                                    case 36:
                                        // Opcodes 34 to 36 first read a two-byte actor id, then
                                        // fall through and handle their arguments like 37 to 39.
                                        linkedActor = Actor.findById((line[argStart] & 255) + ((line[argStart + 1] & 255) << 8));
                                        argStart += 2;
                                    case 37:
                                    case 38:
                                    case 39: {
                                        // (opcode - 34) % 3 + 1 gives one to three two-byte
                                        // arguments: 34 and 37 give 1, 35 and 38 give 2, 36 and 39
                                        // give 3. Opcode 36 therefore uses 2 + 6 = 8 bytes.
                                        int argCount = (opcode - 34) % 3 + 1;
                                        if(argCount >= 1) {
                                            argStart += 2;
                                        }

                                        if(argCount >= 2) {
                                            argStart += 2;
                                        }

                                        if(argCount >= 3) {
                                            cursor = argStart + 2;
                                        } else {
                                            cursor = argStart;
                                        }

                                        // On its exact frame a linked actor of type 35 is set to
                                        // state 1. The link is cleared right away, so it never
                                        // carries over to a later command.
                                        if(linkedActor != null) {
                                            if(lineFrame == frame && linkedActor.type == 35) {
                                                linkedActor.setState(1);
                                            }

                                            linkedActor = null;
                                        }
                                        break;
                                    }
                                    case 99: {
                                        int argPos = argStart;
                                        short movedId = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                        argPos += 2;
                                        short moveA = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                        argPos += 2;
                                        short moveB = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                        argPos += 2;
                                        short moveC = (short)((line[argPos] & 255) + ((line[argPos + 1] & 255) << 8));
                                        cursor = argPos + 2;
                                        Actor moved = Actor.findById(movedId);
                                        // All four values are always read, but the move happens
                                        // only on the exact frame.
                                        if(frame == lineFrame) {
                                            Actor.moveActor(moved, moveA, moveB, moveC);
                                        }
                                        break;
                                    }
                                    default:
                                        // An opcode below 100 that is not listed here is treated
                                        // as having no arguments.
                                        cursor = argStart;
                                        break;
                                    }
                                }
                            }

                            // Both branches store the same offset: the block is consumed once its
                            // frame is reached. Before that, the same block is read again each
                            // frame so that moves keep their target.
                            if(lineFrame == frame) {
                                blockOffsets[scriptIndex][lineIndex] = cursor;
                            } else if(lineFrame < frame) {
                                blockOffsets[scriptIndex][lineIndex] = cursor;
                            }

                            // A line counts as done only when its offset has reached its trailing
                            // restart offset.
                            finished = finished && blockOffsets[scriptIndex][lineIndex] >= line.length - 2;
                            // step towards the target spread over the frames left
                            if(moveFrame >= 0) {
                                if(lineType == 1) {
                                    // The remaining distance is divided by the frames left,
                                    // counting this one. At frame 7 with target frame 10 and 100
                                    // units to go, the step is 100/4 = 25. On the last frame the
                                    // divisor is 1, so the target is reached exactly.
                                    Actor.cameraDeltaX = (targetX - Actor.cameraX) / (moveFrame - frame + 1);
                                    Actor.cameraX += Actor.cameraDeltaX;
                                    Actor.cameraDeltaY = (targetY - Actor.cameraY) / (moveFrame - frame + 1);
                                    Actor.cameraY += Actor.cameraDeltaY;
                                    Actor.moveCamera(Actor.cameraX, Actor.cameraY, 0, 3);
                                } else if(actor != null) {
                                    actor.setPosition(actor.posX + (targetX - actor.posX) / (moveFrame - frame + 1), actor.posY + (targetY - actor.posY) / (moveFrame - frame + 1));
                                }
                            }

                            if(rotationFrame >= 0 && actor != null) {
                                // Rotation uses the same division by the frames left, so it also
                                // lands on rotationTarget at rotationFrame.
                                actor.setRotation(actor.getRotation() + (rotationTarget - actor.getRotation()) / (rotationFrame - frame + 1));
                            }
                        }
                    }
                }

                if(finished) {
                    // idleTicks is saved before finishScript and setSelection run. It is restored
                    // afterwards only when it was nonzero.
                    int savedIdleTicks = idleTicks;
                    finishScript(scriptIndex);
                    if(pendingIndex >= 0 && !inputLocked2) {
                        setSelection(pendingIndex, false, false, true);
                        if(savedIdleTicks != 0) {
                            idleTicks = savedIdleTicks;
                        }

                        // reset each line to the offset stored in its last two bytes
                        byte[][] restartLines = scriptData[scriptIndex];

                        for(int lineIndex = 0; lineIndex < restartLines.length; ++lineIndex) {
                            byte[] line = restartLines[lineIndex];
                            int low = line[line.length - 2] & 255;
                            // The restart offset is the line's last two bytes in little-endian
                            // order: 0x10 followed by 0x00 gives 16.
                            blockOffsets[scriptIndex][lineIndex] = ((line[line.length - 1] & 255) << 8) + low;
                        }

                        // The request is cleared after one restart, so a later script does not
                        // jump again.
                        pendingIndex = -1;
                    }
                }

                // Called for every running script on every frame, whether or not it finished.
                initGameState(scriptIndex);
            }
        }

    }

    /**
     * Branches on a command number. 0 sets up the menu, or closes it when returnToMenu is set. 1
     * turns the pressed key into a menu key. 2 paints the menu. 4 hides it, while 3 and 5 show it.
     */
    private static void handleCommand(int command) {
        if(command == 0) {
            setCursor(-1, -1, false);
            resetLayers();
            exitRequested = true;
            if(returnToMenu) {
                returnToMenu = false;
                MenuScreen.close();
            } else {
                MenuScreen.open(getString(167), languageId);
            }
        }

        if(command == 1) {
            byte menuKey = 0;
            // Two key codes share each menu key (1 and 8 both give 21). Keys that are not listed
            // give 0.
            switch(findPressedKey()) {
            case 1:
            case 8:
                menuKey = 21;
                break;
            case 2:
            case 14:
                menuKey = 32;
                break;
            case 3:
            case 10:
                menuKey = 23;
                break;
            case 4:
            case 12:
                menuKey = 24;
                break;
            case 5:
            case 11:
                menuKey = 25;
                break;
            case 19:
                menuKey = 26;
            }
            // State 6 follows when the menu consumes the key, or when frameCounter2 equals
            // exitIndex.
            if(MenuScreen.processKey(menuKey) || frameCounter2 == exitIndex)
            {
                changeState(6);
            }
        }
        if(command == 2) {
            MenuScreen.paint(graphics);
        }
        if(command == 4) {
            MenuScreen.setVisible(false);
        }

        if(command == 5) {
            MenuScreen.setVisible(true);
        }
        if(command == 3) {
            MenuScreen.setVisible(true);
        }
    }

    /**
     * Layer 2 is drawn before layer 8, and grid items are drawn last, so later drawing covers
     * earlier drawing.
     */
    private static void flushLayers() {
        hud.drawLayer(graphics, 2);
        hud.drawLayer(graphics, 8);
        drawGridItems();
    }

    /**
     * Text screen handler. 0 loads string 124 and wraps it. 1 waits for flag 18 and then moves to
     * state 36. 2 paints the wrapped text on a full-screen fill.
     */
    private static void updateHud(int command) {
        if(command == 0) {
            setCursor(-1, 1, true);
            labelText = getString(124);
            // Text is wrapped to 20 pixels less than the screen width; the widths are kept for
            // drawWrappedText.
            textWidths = sprites[80].wrapText(labelText, Display2.screenWidth - 20, false);
            needsRedraw = true;
        }

        if(command == 1) {
            if(findLastFlag() == 18) {
                // Looks for key code 53. If it is not present, cursorIndex[0] keeps its old value
                // before the decrement below.
                for(int keyIndex = 0; keyIndex < keyCodes.length; ++keyIndex) {
                    if(keyCodes[keyIndex] == 53) {
                        cursorIndex[0] = keyIndex;
                        break;
                    }
                }

                if(!hasAnyRecord()) {
                    cursorIndex[0]--;
                }

                changeState(36);
                handleKey(24);
            }
        }

        if(command == 2 && (needsRedraw || dirty)) {
            // A set dirty flag also sets needsRedraw, so later paints keep drawing; this branch
            // never clears either flag.
            if(dirty) {
                needsRedraw = true;
            }

            // The screen is filled with colour 0 first, so the text is drawn over a cleared
            // background.
            graphics.setColor(0);
            int width = Display2.screenWidth;
            int height = Display2.screenHeight;
            drawRectColored(graphics, 0, 0, width, height);
            sprites[80].setPalette(0);
            sprites[80].drawWrappedText(graphics, labelText, textWidths, Display2.textAnchorX, Display2.textAnchorY, 0, -1, 3, -1);
        }

    }

    /**
     * Switches to full screen and makes this canvas current on the listener when it is not already
     * current. With no listener, only the full-screen mode changes.
     */
    private void detachListener() {
        setFullScreen(true);
        if(listener != null && listener.getCurrent() != this) {
            listener.setCurrent(this);
        }
    }
}
