package com.solsatra.android.ANMP.GloftACRE_scr320;

public final class GameScreen extends BaseCanvas
    implements Screen, ActorTable, Updatable, Drawable, Runnable, Pausable, LevelData, CommandListener {

    private static int storedValue;
    public static int pendingScene;
    public static int screenId;
    public static boolean palInverted;
    public static int mapWidth;
    public static int clockTicks;
    private static boolean flagEnabled;
    public static int levelIndex;
    private static byte[][][] levelTiles;
    private static short[] levelIds;
    /**
     * Per-script frame counter; a negative value means the script is not running.
     */
    private static short[] keyTimers;
    /**
     * Per script and track, the current read offset into that track's bytes.
     */
    private static int[][] levelTileCounts;
    public static boolean scriptsPaused;
    public static boolean skipping;
    /**
     * -1 means no script to chain; -2 blocks chaining requests from opcode 101.
     */
    private static int nextScript;
    public static int activeScript;
    private static boolean restartPrompt;
    public static int inputCooldown_works;
    private static int trackedCount;
    private static String[] stringTable;
    private static int[] indexTable;
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int[] sizeTable;
    private static int[] flagTable;
    private static int[] countTable;
    private static int[] orderTable;
    private static int[] stateTable;
    private static int[] timerTable;
    private static byte[] byteTable;
    public static int counterValue;
    public static int indexValue;
    public static int offsetValue;
    public static byte[] sharedBytes;
    private static int[] slotTable;
    private static int cachedValue;
    private static boolean skipRequested;
    /**
     * Used as twenty wait slots with fields 0 to 8; field 0 is -1 when a slot is free.
     */
    private static int[][] waitEntries;
    private static int game_id;
    private static int count;
    private static GameEngine[] trackedActors;
    /**
     * Parallel to trackedActors: the track index each tracked actor is bound to.
     */
    private static int[] hintColumns;

    private static void updateScripts() {
        GameEngine.cameraVX = 0;
        GameEngine.cameraVY = 0;
        GameEngine pendingActor = null;
        if (skipRequested && isKeyDown(19)) {
            skipping = true;
            updateStates();
        }
        for (int script = 0; script < levelIds.length; script++) {
            if (keyTimers[script] >= 0) {
                byte[][] tracks = levelTiles[script];
                short frame = keyTimers[script];
                if (!scriptsPaused) {
                    // Post-increment: this frame acts on the counter value before the step, so a
                    // script starting at 0 processes frame 0 first. While scriptsPaused the
                    // counter holds still.
                    frame = keyTimers[script]++;
                }
                // Stays 1 only if every track has reached its end; a paused script, or any track
                // with records left, clears it. A type 2 track whose actor is not found is skipped
                // and does not hold the script open.
                int finished = 1;
                for (int track = 0; track < tracks.length; track++) {
                    GameEngine actor = null;
                    byte[] data = tracks[track];
                    // The last two bytes of each track hold its restart offset, so a read offset
                    // at or past length - 2 means the track is exhausted. Its bound actor is
                    // released instead of being run.
                    if (levelTileCounts[script][track] >= data.length - 2) {
                        releaseTrack(track);
                    } else {
                        // first byte tells what the track drives: 1 camera, 2 actor by id, 3 actor bound to this track
                        byte target = data[0];
                        resolveActor: switch (target) {
                            case 2:
                                actor = GameEngine.findActor((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                                if (actor == null) {
                                    // Skips the whole track for this frame without advancing its
                                    // offset, so it resumes once the actor can be found.
                                    continue;
                                }
                                break;
                            case 3:
                                {
                                    // The key packs the signed 16-bit id into the upper half, then
                                    // script and track in one byte each. E.g. id 5, script 2,
                                    // track 1 gives 327680 + 512 + 1 = 328193. Script or track
                                    // indexes above 255 would spill into the neighbouring field.
                                    int key = ((short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8)) << 16) + (script << 8) + track;
                                    for (int slot = 0; slot < trackedCount; slot++) {
                                        if (trackedActors[slot] != null && trackedActors[slot].trackKey == key) {
                                            actor = trackedActors[slot];
                                            break resolveActor;
                                        }
                                    }
                                    actor = null;
                                    break;
                                }
                            default:
                                break;
                        }
                        // Each resolved actor is put under script control every frame but entered
                        // in trackedActors only once. hintColumns keeps the track index at the
                        // same slot so releaseTrack can find it. When all count slots are full the
                        // actor stays controlled but untracked.
                        register: {
                            if (actor != null) {
                                actor.setControlled(true);
                                actor.setFlag(65536);
                                for (int slot = 0; slot < trackedCount; slot++) {
                                    if (trackedActors[slot] == actor) {
                                        break register;
                                    }
                                }
                                if (trackedCount < count) {
                                    hintColumns[trackedCount] = track;
                                    trackedActors[trackedCount++] = actor;
                                }
                            }
                        }
                        // A paused script keeps its actors and offsets untouched and counts as
                        // unfinished, so it is never torn down while paused.
                        if (scriptsPaused) {
                            finished = 0;
                        } else {
                            int offset = levelTileCounts[script][track];
                            short zoomEnd = -1;
                            // Record layout at the read offset: a 16-bit little-endian key frame,
                            // one command-count byte, then that many commands, each an opcode byte
                            // followed by its arguments.
                            short keyFrame = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                            int countPos = offset + 2;
                            byte commandCount = data[countPos];
                            short zoomTarget = 0;
                            int targetY = 0;
                            int targetX = 0;
                            int pos = countPos + 1;
                            short moveEnd = -1;
                            for (int command = 0; command < commandCount; command++) {
                                int argPos = pos + 1;
                                byte opcode = data[pos];
                                // Opcodes from 100 up are one-shot events. Their argument length
                                // comes from the size table and they fire only on the exact key
                                // frame, yet pos always moves past them so later commands stay
                                // aligned.
                                if (opcode >= 100) {
                                    int argSize = getArgumentSize(opcode);
                                    if (frame == keyFrame) {
                                        switch (opcode) {
                                            case 101:
                                                {
                                                    short scriptId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    // A nextScript of -2 blocks chaining: the request
                                                    // becomes -1 instead of a script index.
                                                    if (nextScript != -2) {
                                                        nextScript = findLevelIndex(scriptId);
                                                        break;
                                                    }
                                                    nextScript = -1;
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    int sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int paramPos = argPos + 2;
                                                    int low = data[paramPos] & 0xff;
                                                    short param = (short) (((data[paramPos + 1] & 0xff) << 8) + low);
                                                    // Raw sound ids above 10 are shifted down by two:
                                                    // raw 13 becomes 11 and plays as a sound, raw 14
                                                    // becomes 12 and plays as music. Negative ids are
                                                    // control codes for channels 0 and 1 and event 41.
                                                    if (sound > 10) {
                                                        sound -= 2;
                                                    }
                                                    if (sound < 0) {
                                                        if (sound == -1) {
                                                            playChannel(0);
                                                            break;
                                                        }
                                                        if (sound == -2) {
                                                            playChannel(1);
                                                            break;
                                                        }
                                                        if (sound == -3) {
                                                            queueEvent(41);
                                                        }
                                                        break;
                                                    }
                                                    if (sound > 11) {
                                                        // Music changes are suppressed while skipping; plain
                                                        // sound effects still play.
                                                        if (!skipping) {
                                                            playEffect(sound);
                                                        }
                                                        break;
                                                    }
                                                    playMusicTrack(sound, param);
                                                    break;
                                                }
                                            case 103:
                                                initSlots();
                                                break;
                                            case 104:
                                                {
                                                    short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int secondPos = argPos + 2;
                                                    short second = (short) ((data[secondPos] & 0xff) + ((data[secondPos + 1] & 0xff) << 8));
                                                    int flagPos = secondPos + 2;
                                                    if (!skipping) {
                                                        // The event state flag is true when the fifth
                                                        // argument byte is 0.
                                                        GameEngine.setEventState(first, second, (data[flagPos] & 0xff) == 0);
                                                    }
                                                    break;
                                                }
                                            case 105:
                                                {
                                                    short mode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    palInverted = false;
                                                    // Only mode 2 inverts the palette; every other mode
                                                    // resets it to normal.
                                                    if (mode != 1 && mode == 2) {
                                                        palInverted = true;
                                                    }
                                                    int firstPos = argPos + 2;
                                                    short first = (short) ((data[firstPos] & 0xff) + ((data[firstPos + 1] & 0xff) << 8));
                                                    int lastPos = firstPos + 2;
                                                    int low = data[lastPos] & 0xff;
                                                    short last = (short) (((data[lastPos + 1] & 0xff) << 8) + low);
                                                    // Text loads only when not skipping, and the scene
                                                    // is requested only if loadTextRange reports
                                                    // success.
                                                    if (!skipping && loadChoicesFromTable(0, levelIndex + 1, first, last)) {
                                                        switchState(28);
                                                    }
                                                    break;
                                                }
                                            case 106:
                                                {
                                                    short arg1 = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int arg2Pos = argPos + 2;
                                                    short arg2 = (short) ((data[arg2Pos] & 0xff) + ((data[arg2Pos + 1] & 0xff) << 8));
                                                    int arg3Pos = arg2Pos + 2;
                                                    short arg3 = (short) ((data[arg3Pos] & 0xff) + ((data[arg3Pos + 1] & 0xff) << 8));
                                                    int arg4Pos = arg3Pos + 2;
                                                    int low = data[arg4Pos] & 0xff;
                                                    // Relies on the track having resolved an actor, that
                                                    // is, a type 2 or 3 track.
                                                    actor.startPath(arg1, arg2, arg3, (short) (((data[arg4Pos + 1] & 0xff) << 8) + low), actor);
                                                    break;
                                                }
                                            case 107:
                                                {
                                                    // queue a wait entry checked by updateDialogWaits
                                                    short waitScriptId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int typePos = argPos + 2;
                                                    short waitType = (short) ((data[typePos] & 0xff) + ((data[typePos + 1] & 0xff) << 8));
                                                    int keyPos = typePos + 2;
                                                    int keyIndex = (data[keyPos] & 0xff) + ((data[keyPos + 1] & 0xff) << 8)
                                                            + ((data[keyPos + 2] & 0xff) << 16)
                                                            + ((data[keyPos + 3] & 0xff) << 24);
                                                    int durationPos = keyPos + 4;
                                                    short duration = (short) ((data[durationPos] & 0xff) + ((data[durationPos + 1] & 0xff) << 8));
                                                    int modePos = durationPos + 2;
                                                    int promptMode = (data[modePos] & 0xff) + ((data[modePos + 1] & 0xff) << 8)
                                                            + ((data[modePos + 2] & 0xff) << 16)
                                                            + ((data[modePos + 3] & 0xff) << 24);
                                                    int offsetXPos = modePos + 4;
                                                    int promptOffsetX = (data[offsetXPos] & 0xff) + ((data[offsetXPos + 1] & 0xff) << 8)
                                                            + ((data[offsetXPos + 2] & 0xff) << 16)
                                                            + ((data[offsetXPos + 3] & 0xff) << 24);
                                                    int offsetYPos = offsetXPos + 4;
                                                    int lowBytes = (data[offsetYPos] & 0xff) + ((data[offsetYPos + 1] & 0xff) << 8)
                                                            + ((data[offsetYPos + 2] & 0xff) << 16);
                                                    int promptOffsetY = ((data[offsetYPos + 3] & 0xff) << 24) + lowBytes;
                                                    // Takes the first free slot of the 20, free meaning
                                                    // field 0 is -1; with no slot free the wait is
                                                    // dropped. Fields: 0 script to chain, 1 wait type, 2
                                                    // key index, 3 duration, 4 prompt mode, 5 and 6
                                                    // prompt offsets, 7 start frame, 8 owning script.
                                                    for (int entry = 0; entry < 20; entry++) {
                                                        if (waitEntries[entry][0] == -1) {
                                                            waitEntries[entry][0] = waitScriptId;
                                                            waitEntries[entry][1] = waitType;
                                                            waitEntries[entry][2] = keyIndex;
                                                            waitEntries[entry][3] = duration;
                                                            waitEntries[entry][4] = promptMode;
                                                            waitEntries[entry][5] = promptOffsetX;
                                                            waitEntries[entry][6] = promptOffsetY;
                                                            waitEntries[entry][7] = GameEngine.frameCount;
                                                            waitEntries[entry][8] = script;
                                                            // A duration of -1 never times out; its owning
                                                            // script is kept in game_id.
                                                            if (duration == -1) {
                                                                game_id = script;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 110:
                                                {
                                                    short targetId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int param1Pos = argPos + 2;
                                                    short param1 = (short) ((data[param1Pos] & 0xff) + ((data[param1Pos + 1] & 0xff) << 8));
                                                    int param2Pos = param1Pos + 2;
                                                    short param2 = (short) ((data[param2Pos] & 0xff) + ((data[param2Pos + 1] & 0xff) << 8));
                                                    int param3Pos = param2Pos + 2;
                                                    short param3 = (short) ((data[param3Pos] & 0xff) + ((data[param3Pos + 1] & 0xff) << 8));
                                                    int param4 = data[param3Pos + 2] & 0xff;
                                                    GameEngine spawned = GameEngine.spawn(-8, GameEngine.cameraX, GameEngine.cameraY);
                                                    // The spawned actor's params are widened to ten
                                                    // entries, keeping the existing ones and putting the
                                                    // four arguments in 6 to 9. arraycopy throws if the
                                                    // spawned params hold more than ten.
                                                    int[] params = new int[10];
                                                    System.arraycopy(spawned.params, 0, params, 0, spawned.params.length);
                                                    params[6] = param1;
                                                    params[7] = param2;
                                                    params[8] = param3;
                                                    params[9] = param4;
                                                    spawned.params = params;
                                                    spawned.targets = new GameEngine[1];
                                                    spawned.targets[0] = GameEngine.findActor(targetId);
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short removeId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    GameEngine removed;
                                                    // Ids of zero or below are ignored rather than
                                                    // looked up.
                                                    if (removeId > 0) {
                                                        removed = GameEngine.findActor(removeId);
                                                    } else {
                                                        removed = null;
                                                    }
                                                    if (removed != null) {
                                                        removed.destroy();
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    pos = argPos + argSize;
                                } else {
                                    switch (opcode) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 31:
                                        case 41:
                                            {
                                                short argX = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                int yPos = argPos + 2;
                                                short argY = (short) ((data[yPos] & 0xff) + ((data[yPos + 1] & 0xff) << 8));
                                                pos = yPos + 2;
                                                // The position target is taken only up to and
                                                // including the key frame; after that the record is
                                                // left behind.
                                                if (frame <= keyFrame) {
                                                    if (opcode == 21) {
                                                        // For opcode 21 a negative coordinate keeps the
                                                        // actor's current value on that axis.
                                                        if (argX < 0) {
                                                            targetX = actor.x;
                                                        } else {
                                                            targetX = argX;
                                                        }
                                                        if (argY < 0) {
                                                            targetY = actor.y;
                                                        } else {
                                                            targetY = argY;
                                                        }
                                                    } else {
                                                        targetY = argY;
                                                        targetX = argX;
                                                    }
                                                    if (opcode == 12) {
                                                        // Opcode 12 coordinates are shifted by the screen
                                                        // offset before use.
                                                        targetX -= Screen.halfDoubleWidth;
                                                        targetY -= Screen.halfDoubleHeight;
                                                    }
                                                    if (opcode == 11 || opcode == 12) {
                                                        if (frame == keyFrame) {
                                                            GameEngine.clearCameraTarget();
                                                        }
                                                        // Camera moves are clamped so the view stays inside
                                                        // the map: x within 0 to mapWidth - VIEW_WIDTH, y
                                                        // within 0 to clockTicks - VIEW_HEIGHT.
                                                        if (targetX < 0) {
                                                            targetX = 0;
                                                        } else if (targetX > mapWidth - Screen.screenWidth) {
                                                            targetX = mapWidth - Screen.screenWidth;
                                                        }
                                                        if (targetY < 0) {
                                                            targetY = 0;
                                                        } else if (targetY > clockTicks - Screen.screenHeight) {
                                                            targetY = clockTicks - Screen.screenHeight;
                                                        }
                                                    }
                                                    moveEnd = keyFrame;
                                                }
                                                // On a type 3 track, a record at key frame 0 places
                                                // the actor at once on the first frame instead of
                                                // moving it.
                                                if (target == 3 && frame == 0 && keyFrame == 0) {
                                                    actor.setPosition(argX, argY);
                                                    actor.syncPosition();
                                                }
                                                break;
                                            }
                                        case 22:
                                        case 32:
                                        case 42:
                                            if (keyFrame <= frame) {
                                                int animation = data[argPos];
                                                if (opcode == 22) {
                                                    animation = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                }
                                                // One-byte animation ids are read signed, so adding
                                                // 256 maps e.g. -56 back to 200.
                                                if (animation < 0) {
                                                    animation += 256;
                                                }
                                                actor.setAnim(animation);
                                            }
                                            if (opcode == 22) {
                                                pos = argPos + 2;
                                                break;
                                            }
                                            pos = argPos + 1;
                                            break;
                                        case 23:
                                        case 43:
                                            // Flags for 23/43 and 24/44 are a 32-bit little-endian
                                            // mask. The offset advances once the key frame is
                                            // reached, so each mask is applied once.
                                            if (keyFrame <= frame) {
                                                actor.setFlag((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)
                                                        + ((data[argPos + 2] & 0xff) << 16) + ((data[argPos + 3] & 0xff) << 24));
                                            }
                                            pos = argPos + 4;
                                            break;
                                        case 24:
                                        case 44:
                                            if (keyFrame <= frame) {
                                                actor.clearFlags((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)
                                                        + ((data[argPos + 2] & 0xff) << 16) + ((data[argPos + 3] & 0xff) << 24));
                                            }
                                            pos = argPos + 4;
                                            break;
                                        case 25:
                                            {
                                                short zoom = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                pos = argPos + 2;
                                                if (frame <= keyFrame) {
                                                    zoomTarget = zoom;
                                                    zoomEnd = keyFrame;
                                                }
                                                break;
                                            }
                                        case 34:
                                        case 35:
                                        case 36:
                                            pendingActor = GameEngine.findActor((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            // falls through
                                        case 37:
                                        case 38:
                                        case 39:
                                            {
                                                // Argument count cycles 1, 2, 3: 34 and 37 take one
                                                // 16-bit value, 35 and 38 two, 36 and 39 three. 34
                                                // to 36 also read a leading actor id first, so 36
                                                // spans 8 argument bytes.
                                                int argCount = (opcode - 34) % 3 + 1;
                                                if (argCount >= 1) {
                                                    argPos += 2;
                                                }
                                                if (argCount >= 2) {
                                                    argPos += 2;
                                                }
                                                if (argCount >= 3) {
                                                    pos = argPos + 2;
                                                } else {
                                                    pos = argPos;
                                                }
                                                if (pendingActor != null) {
                                                    // Only on the key frame, and only for an actor of
                                                    // type 35, is action 1 set. The reference is dropped
                                                    // afterwards so it never carries over to the next
                                                    // command.
                                                    if (keyFrame == frame && pendingActor.typeId == 35) {
                                                        pendingActor.setAction(1);
                                                    }
                                                    pendingActor = null;
                                                }
                                                break;
                                            }
                                        case 99:
                                            {
                                                short linkId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                int arg1Pos = argPos + 2;
                                                short arg1 = (short) ((data[arg1Pos] & 0xff) + ((data[arg1Pos + 1] & 0xff) << 8));
                                                int arg2Pos = arg1Pos + 2;
                                                short arg2 = (short) ((data[arg2Pos] & 0xff) + ((data[arg2Pos + 1] & 0xff) << 8));
                                                int arg3Pos = arg2Pos + 2;
                                                short arg3 = (short) ((data[arg3Pos] & 0xff) + ((data[arg3Pos + 1] & 0xff) << 8));
                                                pos = arg3Pos + 2;
                                                GameEngine linked = GameEngine.findActor(linkId);
                                                if (frame == keyFrame) {
                                                    GameEngine.linkActor(linked, arg1, arg2, arg3);
                                                }
                                                break;
                                            }
                                        default:
                                            // An opcode below 100 not listed here is taken to have
                                            // no arguments, so only its opcode byte is skipped.
                                            pos = argPos;
                                            break;
                                    }
                                }
                            }
                            // The offset moves to the next record once the key frame is reached or
                            // passed. Before that, the same record is read again next frame, which
                            // is what lets movement and zoom interpolate over several frames.
                            if (keyFrame == frame) {
                                levelTileCounts[script][track] = pos;
                            } else if (keyFrame < frame) {
                                levelTileCounts[script][track] = pos;
                            }
                            finished = levelTileCounts[script][track] < data.length - 2 ? 0 : finished;
                            if (moveEnd >= 0) {
                                if (target == 1) {
                                    // Each frame covers an equal share of the remaining distance.
                                    // On the key frame the divisor is 1, so the target is hit
                                    // exactly. E.g. camera x 100, target 160, moveEnd 10, frame 7:
                                    // 60/4 = 15, then 15 again on frames 8, 9 and 10, ending at
                                    // 160.
                                    GameEngine.cameraVX = (targetX - GameEngine.cameraX) / (moveEnd - frame + 1);
                                    GameEngine.cameraX += GameEngine.cameraVX;
                                    GameEngine.cameraVY = (targetY - GameEngine.cameraY) / (moveEnd - frame + 1);
                                    GameEngine.cameraY += GameEngine.cameraVY;
                                    // Camera velocity is reset to 0 at the start of every call, so
                                    // it holds only this frame's step.
                                    GameEngine.updateCamera(GameEngine.cameraX, GameEngine.cameraY, 0, 3);
                                } else if (actor != null) {
                                    actor.setPosition(actor.x + (targetX - actor.x) / (moveEnd - frame + 1), actor.y + (targetY - actor.y) / (moveEnd - frame + 1));
                                }
                            }
                            if (zoomEnd >= 0 && actor != null) {
                                // Zoom eases the same way and lands on zoomTarget at zoomEnd.
                                actor.setZoom(actor.getZoom() + (zoomTarget - actor.getZoom()) / (zoomEnd - frame + 1));
                            }
                        }
                    }
                }
                if (finished != 0) {
                    // inputCooldown_works is saved before destroyActor and pressKey and put back
                    // only if it was non-zero.
                    int savedAction = inputCooldown_works;
                    closeLevel(script);
                    // A finished script chains only when nextScript is set and not skipping. Its
                    // tracks are then rewound so the script can run again.
                    if (nextScript >= 0 && !skipping) {
                        showMessage(nextScript, false, false, true);
                        if (savedAction != 0) {
                            inputCooldown_works = savedAction;
                        }
                        // rewind every track to the start offset stored in its last two bytes
                        byte[][] restartTracks = levelTiles[script];
                        for (int track = 0; track < restartTracks.length; track++) {
                            byte[] data = restartTracks[track];
                            int[] offsets = levelTileCounts[script];
                            int low = data[data.length - 2] & 0xff;
                            // The restart offset is 16-bit little-endian, with the high byte last.
                            offsets[track] = ((data[data.length - 1] & 0xff) << 8) + low;
                        }
                        nextScript = -1;
                    }
                }
                // Waits are checked every frame, including the frame a script finishes.
                updateDialogWaits(script);
            }
        }
    }

    /**
     * Checks the waits owned by script and acts on the first one that completes in this call.
     * Other completed entries are handled on a later frame.
     */
    private static void updateDialogWaits(int script) {
        int entry = 0;
        int done = 0;
        for (; entry < 20; entry++) {
            if (waitEntries[entry][8] == script && waitEntries[entry][0] != -1) {
                // Active while fewer than duration frames have passed since the start frame, or
                // forever when duration is -1. E.g. start 100, duration 30: active on frames 100
                // to 129.
                int active = (GameEngine.frameCount - waitEntries[entry][7] < waitEntries[entry][3] ? 1 : 0) | (waitEntries[entry][3] == -1 ? 1 : 0);
                int promptMode = waitEntries[entry][4];
                switch (waitEntries[entry][1]) {
                    case 0:
                        {
                            GameEngine player = GameEngine.player;
                            if (active != 0) {
                                // The prompt is built only on the frame the wait was queued.
                                // Prompt modes 0, 3 and 4 show one; any other mode clears it. Mode
                                // 3 places it at the player plus the stored offsets. Mode 4 places
                                // it at the actor whose id is in field 5, shifted down by field 6.
                                if (waitEntries[entry][7] == GameEngine.frameCount) {
                                    int duration = waitEntries[entry][3];
                                    if (duration == -1) {
                                        duration = -1;
                                    }
                                    if (promptMode != 0 && 3 != promptMode && 4 != promptMode) {
                                        player.setPrompt(null);
                                    } else {
                                        player.setPrompt(player.createPrompt(waitEntries[entry][2], duration));
                                        if (3 == promptMode) {
                                            player.getPrompt().setPosition(player.x + waitEntries[entry][5], player.y + waitEntries[entry][6]);
                                        } else if (4 == promptMode) {
                                            GameEngine anchor = GameEngine.findActor(waitEntries[entry][5]);
                                            player.getPrompt().setPosition(anchor.x, anchor.y + waitEntries[entry][6]);
                                        }
                                    }
                                } else {
                                    if (restartPrompt && player.getPrompt() != null) {
                                        player.getPrompt().rewind();
                                    }
                                    if (3 == promptMode) {
                                        player.getPrompt().setPosition(player.x + waitEntries[entry][5], player.y + waitEntries[entry][6]);
                                    } else if (4 == promptMode) {
                                        GameEngine anchor = GameEngine.findActor(waitEntries[entry][5]);
                                        player.getPrompt().setPosition(anchor.x, anchor.y + waitEntries[entry][6]);
                                    }
                                    player.updatePrompt();
                                }
                                // Field 2 is a bit index into the key mask; e.g. 4 tests mask 16.
                                if (GameEngine.isKeyPressed(1 << waitEntries[entry][2], false)) {
                                    if (player.getPrompt() != null) {
                                        player.confirmPrompt();
                                        done = 1;
                                        break;
                                    }
                                    done = 1;
                                }
                                break;
                            }
                            // Once the wait expires the prompt is hidden but the wait does not
                            // complete; a type 0 wait only completes by key press.
                            if (player.getPrompt() != null) {
                                player.hidePrompt();
                            }
                            break;
                        }
                    case 2:
                        // Type 2 is a plain timer that completes when its duration runs out; other
                        // types never complete here.
                        if (active == 0) {
                            done = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            if (done != 0) {
                break;
            }
        }
        if (done != 0) {
            // Indexes of 0 or below count as no chain, so level index 0 can never be started from
            // a wait.
            if ((nextScript = findLevelIndex(waitEntries[entry][0])) <= 0) {
                nextScript = -1;
            }
            clearTimers(waitEntries[entry][8], false);
            if (game_id > 0) {
                game_id = -1;
            }
            // With flag 1 set, scripts run again at once inside this call while levels are active
            // and level still equals script; this re-enters updateScripts.
            if (GameEngine.checkFlag(1)) {
                while (hasActiveLevels() && activeScript == script) {
                    updateScripts();
                }
            }
        }
    }

    /**
     * Valid only for opcodes 100 and above; 101 reads entry 1 of the table.
     */
    private static int getArgumentSize(int opcode) {
        return Drawable.sequence[opcode - 100];
    }

    /**
     * Releases the first tracked actor bound to this track index. Slots are matched by track index
     * only, not by script, and at most one actor is released per call.
     */
    private static void releaseTrack(int track) {
        for (int slot = 0; slot < trackedCount; slot++) {
            if (hintColumns[slot] == track) {
                // Clears the flag set when the actor was registered.
                trackedActors[slot].clearFlags(65536);
                if (trackedActors[slot] == GameEngine.cameraTarget) {
                    GameEngine.clearCameraTarget();
                }
                // -86065491 marks an actor without a saved state
                if (trackedActors[slot].animState != -86065491) {
                    boolean hadFlag = trackedActors[slot].hasFlag(4194304);
                    // The saved state carries mode data in its upper 16 bits and a value in its
                    // lower 16, passed separately.
                    trackedActors[slot].setAnimState(trackedActors[slot].getAnim(), trackedActors[slot].animState & ~0xffff, trackedActors[slot].animState & 0xffff);
                    if (trackedActors[slot] == GameEngine.player) {
                        // If the player held flag 4194304 before the restore, it is taken off its
                        // platform and raised by its foot offset, and its counter drops by one.
                        if (hadFlag) {
                            trackedActors[slot].setPlatform(-1);
                            int footOffset = trackedActors[slot].getFootOffset();
                            trackedActors[slot].setY(trackedActors[slot].y - footOffset);
                            trackedActors[slot].syncPosition();
                            trackedActors[slot].sprite.setFrame(trackedActors[slot].sprite.animFrame - 1);
                        }
                        trackedActors[slot].resetState();
                        if (GameEngine.player.state == 65536 || GameEngine.player.state == 131072) {
                            trackedActors[slot].changeState(65536, 0);
                        }
                    }
                } else if (trackedActors[slot] == GameEngine.player && (GameEngine.player.state == 65536 || GameEngine.player.state == 131072) && screenId != 34) {
                    trackedActors[slot].setPlatform(-1);
                    int footOffset = trackedActors[slot].getFootOffset();
                    trackedActors[slot].setY(trackedActors[slot].y - footOffset);
                    trackedActors[slot].syncPosition();
                    if (GameEngine.player.state == 65536) {
                        trackedActors[slot].changeState(65536, 0);
                    } else {
                        trackedActors[slot].changeState(131072, 204);
                        trackedActors[slot].setVelocity(0, 1024);
                    }
                } else if (trackedActors[slot] == GameEngine.player && GameEngine.player.state == 589824) {
                    GameEngine.player.setAction(901);
                }
                // close the gap left by the released entry
                for (; slot < trackedCount; slot++) {
                    // At count - 1, the last array slot, there is no next entry to copy, so the
                    // slot is nulled instead.
                    if (slot == count - 1) {
                        trackedActors[slot] = null;
                        hintColumns[slot] = 0;
                        break;
                    }
                    trackedActors[slot] = trackedActors[slot + 1];
                    hintColumns[slot] = hintColumns[slot + 1];
                }
                trackedCount--;
                // Exactly one entry is removed; the vacated end slot is nulled.
                trackedActors[trackedCount] = null;
                return;
            }
        }
    }
}
