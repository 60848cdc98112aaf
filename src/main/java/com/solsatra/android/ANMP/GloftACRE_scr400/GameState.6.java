/*
 * Runs keyframed scripts and two screen states on static state shared across the game. runScript
 * advances every active script one tick per call. For each track it finds the driven actor, runs
 * the byte-coded commands of the current chunk, moves the read offset once the chunk's key tick is
 * reached, and moves the camera, actor or depth a fraction of the way toward its target. When
 * every track of a script is spent, the script is unloaded, may change scene and rewinds.
 * drawState runs a two-stage fade-out and tears the level down, updateState2 drives a scrolling
 * menu, and loadAssets makes this canvas the owner's current one.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public final class GameState extends BaseCanvas
    implements Listener, Updatable, DisplayConstants, Renderable, Input, Runnable, EffectHandler, CommandHandler
{
    public static int originX;
    public static int originY;
    public static int originZ;
    /**
     * Fade level from 0 to 255. drawState counts it down and uses it as the alpha of config entry
     * 13 and of the white overlay.
     */
    static int fadeAlpha;
    public static int[] eventTable;
    public static int levelWidth;
    public static int levelHeight;
    public static int stateTimer;
    public static int fadeTimer;
    public static int bankId;
    public static int nextState;
    public static int stateParam;
    public static int selectedIndex;
    public static int selectionOffset;
    public static int selectionTotal;
    /**
     * While set, runScript neither advances script ticks nor runs track commands, and it marks no
     * script as finished.
     */
    public static boolean scriptFrozen;
    /**
     * Set by runScript when key 19 is held while inputLocked. It suppresses sound effects above
     * 11, layer animations, text loading and the scene change at script end, but not the other
     * commands.
     */
    public static boolean skipScript;
    public static boolean needsRedraw;
    public static boolean loadAlternate;
    private static int menuState;
    private static int menuSub;
    private static byte[] saveBuffer2;
    /**
     * Per-script tick counter read by runScript. A negative entry leaves that script idle;
     * otherwise it holds the current tick and grows by one on each unfrozen pass.
     */
    private static short[] typeflags;
    private static short[] animIndexTable;
    /**
     * Indexed by script, then track. Byte 0 of a track is its type and bytes 2 and 3 an id. Keyed
     * chunks follow, and the last two bytes hold the offset the track rewinds to.
     */
    private static byte[][][] animationData;
    private static int subState;
    private static int subCounter;
    private static Hud hud;
    private static int deathCounter;
    private static boolean forceRedraw;
    private static int stepIndex;
    /**
     * Read offset of the current chunk for each script and track. A track is spent once its offset
     * reaches its length minus two.
     */
    private static int[][] chunkOffsets;
    /**
     * Scene index to switch to when a script finishes. -1 means none. -2 makes the next command
     * 101 reset it to -1 instead of looking up a new index.
     */
    private static int activeIndex2;
    /**
     * Number of filled entries in actors and actorIndex, capped by maxActors.
     */
    private static int activeCount;
    private static SceneManager owner;
    public static GraphicsContext screenGraphics = null;
    static int sceneWidth = 400;
    static int sceneHeight = 240;
    static int[][] configTable;
    static int menuBase;
    private static int[] menuItems;
    private static int[] menuValues;
    private static int[] slotFlags;
    public static int[] paramTable;
    public static int cursorX;
    public static int cursorY;
    public static int cursorMode;
    static SpriteSheet[] spriteSheets;
    private static boolean busy;
    static int loadStep;
    static int scrollStepX;
    static int scrollStepY;
    private static boolean inputLocked;
    /**
     * Queue of 20 spawn requests, each a row of 9 ints. A row whose first entry is -1 is free.
     */
    private static int[][] slotTable;
    /**
     * Index of the last script that queued a spawn whose animation field was -1.
     */
    private static int actionIndex;
    private static int maxActors;
    /**
     * Actors touched by running scripts, found by identity when registering and by scriptId for
     * type 3 tracks.
     */
    private static Actor[] actors;
    /**
     * Track index that first registered the actor at the same position in actors.
     */
    private static int[] actorIndex;
    /**
     * Value of deathCounter at which the menu in updateState2 leaves to state 20, as key 19 does.
     */
    private static int idleLimit = -7;
    private static Actor focusActor;

    /**
     * Called once per tick. Each script with a non-negative counter runs its tracks, then
     * processEvents. Commands 100 and up take their argument length from getTableEntry. Other
     * commands have fixed layouts, so an unknown opcode below 100 is read as taking no arguments,
     * and every later byte of the chunk is then misread.
     */
    private static void runScript()
    {
        // Cleared first, so only a camera track that moves on this tick leaves nonzero steps
        // behind.
        Actor.cameraStepX = 0;
        Actor.cameraStepY = 0;
        Actor pendingActor = null;
        // Skipping only raises skipScript and clears item buffers; the scripts still run, with
        // their side effects reduced.
        if (inputLocked && isKeyDown(19)) {
            skipScript = true;
            clearItemBuffers();
        }
        // The loop bound comes from animIndexTable, so typeflags, animationData and chunkOffsets
        // must each have at least that many entries.
        for (int script = 0; script < animIndexTable.length; script++) {
            if (typeflags[script] >= 0) {
                byte[][] tracks = animationData[script];
                short tick = typeflags[script];
                if (!scriptFrozen) {
                    // Post-increment: tick keeps the value before the step, so the first unfrozen
                    // pass runs tick 0.
                    tick = typeflags[script]++;
                }
                // Starts true and is cleared by any track still holding chunks, or by a frozen
                // script.
                int finished = 1;
                for (int track = 0; track < tracks.length; track++) {
                    Actor actor = null;
                    byte[] data = tracks[track];
                    // A spent track has its displayable removed on every later tick until the
                    // script finishes.
                    if (chunkOffsets[script][track] >= data.length - 2) {
                        removeDisplayable(track);
                    } else {
                        byte trackType = data[0];
                        // Resolve the actor this track drives
                        findActor: switch (trackType) {
                            case 2:
                                // Type 2 tracks name their actor by a little-endian 16-bit id in
                                // bytes 2 and 3.
                                actor = Actor.findById((data[2] & 0xff) + ((data[3] & 0xff) << 8));
                                if (actor == null) {
                                    // Skips the whole track and leaves finished alone, so a track
                                    // whose actor cannot be found never holds its script open.
                                    continue;
                                }
                                break;
                            case 3:
                                {
                                    // Type 3 tracks match actors by a key built from the id, the
                                    // script and the track. For example, id 5, script 2 and track
                                    // 3 give 5*65536 + 2*256 + 3 = 328195.
                                    int key = ((short) ((data[2] & 0xff) + ((data[3] & 0xff) << 8)) << 16) + (script << 8) + track;
                                    for (int n = 0; n < activeCount; n++) {
                                        if (actors[n] != null && actors[n].scriptId == key) {
                                            actor = actors[n];
                                            break findActor;
                                        }
                                    }
                                    actor = null;
                                    break;
                                }
                            default:
                                break;
                        }
                        register: {
                            // Every found actor is made visible and given scale 65536 on each
                            // tick, before the chunk's commands run. It is added to the list once,
                            // and silently left out when the list is full.
                            if (actor != null) {
                                actor.setVisible(true);
                                actor.setScale(65536);
                                for (int n = 0; n < activeCount; n++) {
                                    if (actors[n] == actor) {
                                        break register;
                                    }
                                }
                                if (activeCount < maxActors) {
                                    actorIndex[activeCount] = track;
                                    actors[activeCount++] = actor;
                                }
                            }
                        }
                        // Frozen scripts keep their tracks alive but run no commands and keep
                        // their offsets.
                        if (scriptFrozen) {
                            finished = 0;
                        } else {
                            int offset = chunkOffsets[script][track];
                            short depthEndTick = -1;
                            // Chunk header: a little-endian 16-bit key tick, then a one-byte
                            // command count. Each command is one opcode byte followed by its
                            // arguments.
                            short keyTick = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                            int countPos = offset + 2;
                            byte commandCount = data[countPos];
                            short targetDepth = 0;
                            int targetY = 0;
                            int targetX = 0;
                            int pos = countPos + 1;
                            short moveEndTick = -1;
                            // Every command is parsed on every tick so that pos reaches the end of
                            // the chunk, but each command applies only in its own tick window.
                            for (int c = 0; c < commandCount; c++) {
                                int argPos = pos + 1;
                                byte command = data[pos];
                                if (command >= 100) {
                                    // Commands from 100 up only run on their exact key tick
                                    int argLength = getTableEntry(command);
                                    if (tick == keyTick) {
                                        switch (command) {
                                            case 101:
                                                {
                                                    short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    // A value of -2 blocks one lookup: it becomes -1 and
                                                    // the target is ignored.
                                                    if (activeIndex2 != -2) {
                                                        activeIndex2 = indexOfValue(target);
                                                        break;
                                                    }
                                                    activeIndex2 = -1;
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    short soundId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    new StringBuffer()
                                                            .append("SOUNDIDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD")
                                                            .append(soundId).toString();
                                                    int paramPos = argPos + 2;
                                                    int paramLow = data[paramPos] & 0xff;
                                                    short soundParam = (short) (((data[paramPos + 1] & 0xff) << 8) + paramLow);
                                                    // Negative ids are fixed actions: -1 and -2 send
                                                    // play events 0 and 1, -3 plays sound 41, and other
                                                    // negative ids do nothing.
                                                    if (soundId < 0) {
                                                        if (soundId == -1) {
                                                            sendPlayEvent(0);
                                                            break;
                                                        }
                                                        if (soundId == -2) {
                                                            sendPlayEvent(1);
                                                            break;
                                                        }
                                                        if (soundId == -3) {
                                                            playSound(41);
                                                        }
                                                        break;
                                                    }
                                                    // Ids above 11 play as sound effects, and only when
                                                    // not skipping. Ids 0 to 11 go to sendSoundCommand
                                                    // with the following 16-bit parameter, even while
                                                    // skipping.
                                                    if (soundId > 11) {
                                                        if (!skipScript) {
                                                            new StringBuffer()
                                                                    .append("SOUNDDDDDDDDDDD__________________")
                                                                    .append(soundId).toString();
                                                            playSoundEffect(soundId);
                                                        }
                                                        break;
                                                    }
                                                    new StringBuffer().append("SOUNDDDDDDDDDDD=================1")
                                                            .append(soundId).toString();
                                                    sendSoundCommand(soundId, soundParam);
                                                    break;
                                                }
                                            case 103:
                                                resetLayers();
                                                break;
                                            case 104:
                                                {
                                                    short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int secondPos = argPos + 2;
                                                    short second = (short) ((data[secondPos] & 0xff) + ((data[secondPos + 1] & 0xff) << 8));
                                                    int flagPos = secondPos + 2;
                                                    if (!skipScript) {
                                                        // The flag byte selects the third argument: zero
                                                        // passes true, any other value false.
                                                        Actor.setLayerAnimation(first, second, (data[flagPos] & 0xff) == 0);
                                                    }
                                                    break;
                                                }
                                            case 105:
                                                {
                                                    short mode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    // loadAlternate is cleared on each command 105 and
                                                    // set only for mode 2.
                                                    loadAlternate = false;
                                                    if (mode != 1 && mode == 2) {
                                                        loadAlternate = true;
                                                    }
                                                    int fromPos = argPos + 2;
                                                    short from = (short) ((data[fromPos] & 0xff) + ((data[fromPos + 1] & 0xff) << 8));
                                                    int toPos = fromPos + 2;
                                                    int toLow = data[toPos] & 0xff;
                                                    short to = (short) (((data[toPos + 1] & 0xff) << 8) + toLow);
                                                    // Text is loaded from bank bankId + 1 over the range
                                                    // from..to. Action 28 is requested only when
                                                    // loadTextRange returns true.
                                                    if (!skipScript && loadTextRange(0, bankId + 1, from, to)) {
                                                        requestAction(28);
                                                    }
                                                    break;
                                                }
                                            case 106:
                                                {
                                                    short first = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int secondPos = argPos + 2;
                                                    short second = (short) ((data[secondPos] & 0xff) + ((data[secondPos + 1] & 0xff) << 8));
                                                    int thirdPos = secondPos + 2;
                                                    short third = (short) ((data[thirdPos] & 0xff) + ((data[thirdPos + 1] & 0xff) << 8));
                                                    int fourthPos = thirdPos + 2;
                                                    int fourthLow = data[fourthPos] & 0xff;
                                                    // Uses the track's own actor, so command 106 needs a
                                                    // track whose actor was found.
                                                    actor.linkTo(first, second, third, (short) (((data[fourthPos + 1] & 0xff) << 8) + fourthLow), actor);
                                                    break;
                                                }
                                            case 107:
                                                {
                                                    short spawnType = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int ownerPos = argPos + 2;
                                                    short spawnOwner = (short) ((data[ownerPos] & 0xff) + ((data[ownerPos + 1] & 0xff) << 8));
                                                    int flagsPos = ownerPos + 2;
                                                    // Fields, in order: type and owner (16 bits each),
                                                    // flags (32), animation (16), x, y and direction (32
                                                    // each), all little-endian, 20 argument bytes in
                                                    // all.
                                                    int spawnFlags = (data[flagsPos] & 0xff) + ((data[flagsPos + 1] & 0xff) << 8)
                                                            + ((data[flagsPos + 2] & 0xff) << 16)
                                                            + ((data[flagsPos + 3] & 0xff) << 24);
                                                    int animPos = flagsPos + 4;
                                                    short spawnAnim = (short) ((data[animPos] & 0xff) + ((data[animPos + 1] & 0xff) << 8));
                                                    int xPos = animPos + 2;
                                                    int spawnX = (data[xPos] & 0xff) + ((data[xPos + 1] & 0xff) << 8)
                                                            + ((data[xPos + 2] & 0xff) << 16)
                                                            + ((data[xPos + 3] & 0xff) << 24);
                                                    int yPos = xPos + 4;
                                                    int spawnY = (data[yPos] & 0xff) + ((data[yPos + 1] & 0xff) << 8)
                                                            + ((data[yPos + 2] & 0xff) << 16)
                                                            + ((data[yPos + 3] & 0xff) << 24);
                                                    int directionPos = yPos + 4;
                                                    int directionLow = (data[directionPos] & 0xff) + ((data[directionPos + 1] & 0xff) << 8)
                                                            + ((data[directionPos + 2] & 0xff) << 16);
                                                    int spawnDirection = ((data[directionPos + 3] & 0xff) << 24) + directionLow;
                                                    // Queue the spawn in the first free slot
                                                    for (int slot = 0; slot < 20; slot++) {
                                                        if (slotTable[slot][0] == -1) {
                                                            slotTable[slot][0] = spawnType;
                                                            slotTable[slot][1] = spawnOwner;
                                                            slotTable[slot][2] = spawnFlags;
                                                            slotTable[slot][3] = spawnAnim;
                                                            slotTable[slot][4] = spawnX;
                                                            slotTable[slot][5] = spawnY;
                                                            slotTable[slot][6] = spawnDirection;
                                                            // The row also records the current frame index and
                                                            // the script that queued it.
                                                            slotTable[slot][7] = Actor.frameIndex;
                                                            slotTable[slot][8] = script;
                                                            if (spawnAnim == -1) {
                                                                GameState.actionIndex = script;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 110:
                                                {
                                                    short targetId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    int firstPos = argPos + 2;
                                                    short first = (short) ((data[firstPos] & 0xff) + ((data[firstPos + 1] & 0xff) << 8));
                                                    int secondPos = firstPos + 2;
                                                    short second = (short) ((data[secondPos] & 0xff) + ((data[secondPos + 1] & 0xff) << 8));
                                                    int thirdPos = secondPos + 2;
                                                    short third = (short) ((data[thirdPos] & 0xff) + ((data[thirdPos + 1] & 0xff) << 8));
                                                    int fourth = data[thirdPos + 2] & 0xff;
                                                    // Spawns a type -8 actor at the camera position. Its
                                                    // params are widened to 10 entries, with slots 6 to
                                                    // 9 taken from the command, so the spawned actor
                                                    // must have at most 10 params for the copy to fit.
                                                    Actor spawned = Actor.spawn(-8, Actor.cameraX, Actor.cameraY);
                                                    int[] params = new int[10];
                                                    System.arraycopy(spawned.params, 0, params, 0, spawned.params.length);
                                                    params[6] = first;
                                                    params[7] = second;
                                                    params[8] = third;
                                                    params[9] = fourth;
                                                    spawned.params = params;
                                                    // Its single target is the actor with the given id,
                                                    // which may be null if none exists.
                                                    spawned.targets = new Actor[1];
                                                    spawned.targets[0] = Actor.findById(targetId);
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short targetId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                    Actor target;
                                                    // Only positive ids are looked up. A missing or
                                                    // non-positive target triggers nothing.
                                                    if (targetId > 0) {
                                                        target = Actor.findById(targetId);
                                                    } else {
                                                        target = null;
                                                    }
                                                    if (target != null) {
                                                        target.trigger();
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    pos = argPos + argLength;
                                } else {
                                    switch (command) {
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
                                                // Moves interpolate while tick is at or before the
                                                // key tick, recording the target and end tick for
                                                // the stepping code below.
                                                if (tick <= keyTick) {
                                                    // Command 21 reads the track's actor, so it needs a
                                                    // resolved actor when an argument is negative.
                                                    if (command == 21) {
                                                        // Negative coordinates keep the actor's current position
                                                        if (argX < 0) {
                                                            targetX = actor.posX;
                                                        } else {
                                                            targetX = argX;
                                                        }
                                                        if (argY < 0) {
                                                            targetY = actor.posY;
                                                        } else {
                                                            targetY = argY;
                                                        }
                                                    } else {
                                                        targetY = argY;
                                                        targetX = argX;
                                                    }
                                                    if (command == 12) {
                                                        // Command 12 gives coordinates relative to the
                                                        // camera offset, converted here into the camera's
                                                        // own position.
                                                        targetX -= DisplayConstants.CAMERA_OFFSET_X;
                                                        targetY -= DisplayConstants.CAMERA_OFFSET_Y;
                                                    }
                                                    // Camera targets are clamped so the view stays
                                                    // inside the level. For example, with levelWidth
                                                    // 1000 and a view width of 400, x 700 becomes 600
                                                    // and x -5 becomes 0.
                                                    if (command == 11 || command == 12) {
                                                        if (tick == keyTick) {
                                                            Actor.resetCamera();
                                                        }
                                                        if (targetX < 0) {
                                                            targetX = 0;
                                                        } else if (targetX > levelWidth - DisplayConstants.CAMERA_W) {
                                                            targetX = levelWidth - DisplayConstants.CAMERA_W;
                                                        }
                                                        if (targetY < 0) {
                                                            targetY = 0;
                                                        } else if (targetY > levelHeight - DisplayConstants.CAMERA_H) {
                                                            targetY = levelHeight - DisplayConstants.CAMERA_H;
                                                        }
                                                    }
                                                    moveEndTick = keyTick;
                                                }
                                                // A type 3 track whose first chunk is keyed at tick
                                                // 0 places its actor there directly on the first
                                                // tick.
                                                if (trackType == 3 && tick == 0 && keyTick == 0) {
                                                    actor.setPosition(argX, argY);
                                                    actor.commitPosition();
                                                }
                                                break;
                                            }
                                        case 22:
                                        case 32:
                                        case 42:
                                            // Animation, scale and rotation commands apply on the
                                            // key tick and on any later tick that reads the same
                                            // chunk.
                                            if (keyTick <= tick) {
                                                int anim = data[argPos];
                                                if (command == 22) {
                                                    anim = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                }
                                                // Negative values are taken as unsigned bytes: a
                                                // byte of -56 selects animation 200. For command 22,
                                                // a 16-bit -1 gives 255.
                                                if (anim < 0) {
                                                    anim += 256;
                                                }
                                                actor.setAnimation(anim);
                                            }
                                            if (command == 22) {
                                                pos = argPos + 2;
                                                break;
                                            }
                                            pos = argPos + 1;
                                            break;
                                        case 23:
                                        case 43:
                                            if (keyTick <= tick) {
                                                actor.setScale((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)
                                                        + ((data[argPos + 2] & 0xff) << 16) + ((data[argPos + 3] & 0xff) << 24));
                                            }
                                            pos = argPos + 4;
                                            break;
                                        case 24:
                                        case 44:
                                            if (keyTick <= tick) {
                                                actor.setRotation((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)
                                                        + ((data[argPos + 2] & 0xff) << 16) + ((data[argPos + 3] & 0xff) << 24));
                                            }
                                            pos = argPos + 4;
                                            break;
                                        case 25:
                                            {
                                                short depth = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                pos = argPos + 2;
                                                // Depth targets follow the same window as moves and
                                                // are stepped by the depth code after the command
                                                // loop.
                                                if (tick <= keyTick) {
                                                    targetDepth = depth;
                                                    depthEndTick = keyTick;
                                                }
                                                break;
                                            }
                                        case 34:
                                        case 35:
                                        case 36:
                                            // Commands 34 to 36 start with an actor id and then
                                            // fall through to share the argument skipping of 37 to
                                            // 39.
                                            pendingActor = Actor.findById((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                        case 37:
                                        case 38:
                                        case 39:
                                            {
                                                // These commands carry one to three 16-bit arguments
                                                int argCount = (command - 34) % 3 + 1;
                                                // argCount is 1, 2 or 3 for 34/37, 35/38 and 36/39.
                                                // For example, 36 reads an id plus three arguments,
                                                // 8 bytes, and 37 reads one, 2 bytes.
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
                                                // Only a type 35 actor reacts, switching to state 1
                                                // on the key tick. The pending actor is cleared
                                                // either way, so it never carries over to another
                                                // command.
                                                if (pendingActor != null) {
                                                    if (keyTick == tick && pendingActor.typeId == 35) {
                                                        pendingActor.setState(1);
                                                    }
                                                    pendingActor = null;
                                                }
                                                break;
                                            }
                                        case 99:
                                            {
                                                short targetId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                int firstPos = argPos + 2;
                                                short first = (short) ((data[firstPos] & 0xff) + ((data[firstPos + 1] & 0xff) << 8));
                                                int secondPos = firstPos + 2;
                                                short second = (short) ((data[secondPos] & 0xff) + ((data[secondPos + 1] & 0xff) << 8));
                                                int thirdPos = secondPos + 2;
                                                short third = (short) ((data[thirdPos] & 0xff) + ((data[thirdPos + 1] & 0xff) << 8));
                                                pos = thirdPos + 2;
                                                // The actor is looked up on every tick, but the
                                                // animation is applied only on the key tick.
                                                Actor otherActor = Actor.findById(targetId);
                                                if (tick == keyTick) {
                                                    Actor.applyAnimation(otherActor, first, second, third);
                                                }
                                                break;
                                            }
                                        default:
                                            // Opcodes without a case take no argument bytes.
                                            pos = argPos;
                                            break;
                                    }
                                }
                            }
                            // The offset moves past this chunk only once the key tick is reached
                            // or passed. Until then the same chunk is read again on each tick.
                            if (keyTick == tick) {
                                chunkOffsets[script][track] = pos;
                            } else if (keyTick < tick) {
                                chunkOffsets[script][track] = pos;
                            }
                            // Any track still short of its last two bytes keeps the script
                            // running.
                            finished = chunkOffsets[script][track] < data.length - 2 ? 0 : finished;
                            // Step the camera or the actor towards the target of the pending move
                            if (moveEndTick >= 0) {
                                if (trackType == 1) {
                                    // Each step divides the remaining distance by the ticks left,
                                    // including this one, so the last step lands exactly. For
                                    // example, from 0 to 100 with key tick 4 at tick 0: 100/5 =
                                    // 20, then 80/4 = 20, and at tick 4, 20/1 = 20.
                                    Actor.cameraStepX = (targetX - Actor.cameraX) / (moveEndTick - tick + 1);
                                    Actor.cameraX += Actor.cameraStepX;
                                    Actor.cameraStepY = (targetY - Actor.cameraY) / (moveEndTick - tick + 1);
                                    Actor.cameraY += Actor.cameraStepY;
                                    Actor.moveCamera(Actor.cameraX, Actor.cameraY, 0, 3);
                                } else if (actor != null) {
                                    // Non-camera tracks step their actor's position the same way.
                                    // A track with no resolved actor is not moved.
                                    actor.setPosition(actor.posX + (targetX - actor.posX) / (moveEndTick - tick + 1), actor.posY + (targetY - actor.posY) / (moveEndTick - tick + 1));
                                }
                            }
                            if (depthEndTick >= 0 && actor != null) {
                                // Depth steps use the same remaining-ticks division, ending at
                                // depthEndTick.
                                actor.setDepth(actor.getDepth() + (targetDepth - actor.getDepth()) / (depthEndTick - tick + 1));
                            }
                        }
                    }
                }
                // A finished script is unloaded whether or not a scene change is pending.
                if (finished != 0) {
                    // The fade timer from before unloadLevel is reapplied after changeScene, but
                    // only when it was nonzero.
                    int savedFadeTimer = GameState.fadeTimer;
                    unloadLevel(script);
                    if (activeIndex2 >= 0 && !skipScript) {
                        // The scene change and rewind run only when a target scene is set and the
                        // script was not skipped.
                        changeScene(activeIndex2, false, false, true);
                        if (savedFadeTimer != 0) {
                            GameState.fadeTimer = savedFadeTimer;
                        }
                        // Rewind each track to the offset stored in its last two bytes
                        byte[][] resetTracks = animationData[script];
                        for (int track = 0; track < resetTracks.length; track++) {
                            byte[] trackData = resetTracks[track];
                            int[] offsets = chunkOffsets[script];
                            int low = trackData[trackData.length - 2] & 0xff;
                            // The rewind offset is little-endian. For example, final bytes 0x10
                            // and 0x01 give 0x0110 = 272.
                            offsets[track] = ((trackData[trackData.length - 1] & 0xff) << 8) + low;
                        }
                        // Cleared so the next finished script changes scene only if a new command
                        // 101 sets a target.
                        activeIndex2 = -1;
                    }
                }
                // Runs for every active script on every call, frozen or finished ones included.
                processEvents(script);
            }
        }
    }

    /**
     * Clears the screen, draws HUD layers 2 then 8, and draws sprites last so they appear above
     * the HUD.
     */
    private static void drawFrame()
    {
        int curW = DisplayConstants.SCREEN_W;
        int curH = DisplayConstants.SCREEN_H;
        fillCanvasRect(screenGraphics, 0, 0, curW, curH);
        hud.drawLayer(screenGraphics, 2);
        hud.drawLayer(screenGraphics, 8);
        renderSprites();
    }

    /**
     * Handles one of three phases of the fade-out screen, chosen by stateNum: 0 sets it up, 1
     * advances the fade and finally tears down the level, and 2 draws the phase selected by
     * stepIndex.
     */
    private void drawState(int stateNum)
    {
        if (stateNum == 0)
        {
            setScrollState(-1, -1, false);
            subState = 1;
            subCounter = 0;
            stepIndex = 0;
            // Image 9 is loaded and turned into sprite sheet 9 here, because phase 2 of the
            // drawing step draws that sheet.
            openResource("/9");
            spriteSheets[9] = createSimpleSprite(9, 1, true, true);
            releaseResources();
        }

        if (stateNum == 1)
        {
            // Step 0 only runs the game update and primes the fade at full alpha. It does not
            // advance stepIndex.
            if (stepIndex == 0)
            {
                busy = true;
                updateGame();
                GameState.fadeAlpha = 255;
            } else
            if (stepIndex == 1)
            {
                // Dropping 17 per call takes 15 calls to go from 255 to 0, after which step 2
                // restarts the fade at 255.
                if ((GameState.fadeAlpha -= 17) <= 0)
                {
                    selectItem(0, true);
                    stepIndex = 2;
                    GameState.fadeAlpha = 255;
                }
            } else
            if (stepIndex == 2 && (GameState.fadeAlpha -= 34) <= 0)
            {
                // Teardown order: release the level and actors, drop the three layers and every
                // sprite, animation and effect slot, stop sound channels 0 and 1, then release
                // sheets, buffers and tile flags.
                GameState.fadeAlpha = 0;
                requestAction(5);
                releaseLevel();
                Actor.resetActors();
                Actor.primaryLayer = null;
                Actor.secondaryLayer = null;
                Actor.backgroundLayer = null;
                for (int i = 0; i < Actor.spriteSlots.length; i++)
                    Actor.spriteSlots[i] = null;
                for (int i = 0; i < Actor.animSlots.length; i++)
                    Actor.animSlots[i] = null;
                for (int i = 0; i < Actor.effectSlots.length; i++)
                    Actor.effectSlots[i] = null;
                SoundBank.stop(0);
                SoundBank.stop(1);
                releaseSpriteSheets();
                saveBuffer2 = null;
                clearTileFlags();
                processSpriteQueue();
            }
            setScrollState(-1, -1, false);
        }

        if (stateNum == 2)
        {
            // Clears the scene area, which is 400 by 240 unless these fields are changed.
            int sceneW = GameState.sceneWidth;
            int sceneH = GameState.sceneHeight;
            fillCanvasRect(screenGraphics, 0, 0, sceneW, sceneH);

            if (stepIndex == 0)
            {
                Actor.renderScene();
            }
            else if (stepIndex == 1)
            {
                screenGraphics.setColor(0);
                int curW = DisplayConstants.SCREEN_W;
                int curH = DisplayConstants.SCREEN_H;
                setClip(screenGraphics, 0, 0, curW, curH);
                setDirtyFlag(13, true);
                int alpha = GameState.fadeAlpha;
                // Config entry 13 is marked dirty and given the current fade alpha just for this
                // refresh of the primary layer, so step 1 needs that layer to still be set.
                configTable[13][2] = alpha;
                Actor.primaryLayer.refresh(true);
                clearDirtyFlag(13, true);
            }
            else if (stepIndex == 2)
            {
                spriteSheets[9].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
                // White overlay whose alpha follows the fade
                int color = GameState.fadeAlpha << 24 | 0xffffff;
                // The fade alpha is moved into the top byte. At 255 the overlay is solid white
                // over sheet 9, and at 0 it is transparent.
                drawScaledImage(0, 0, DisplayConstants.SCREEN_W, DisplayConstants.SCREEN_H, color, color, 16);
            }

            // During the first frames, indexes 0 to 2, the clip is reset to the full screen with
            // the colour set to 0.
            if (Actor.frameIndex <= 2)
            {
                screenGraphics.setColor(0);
                int curW = DisplayConstants.SCREEN_W;
                int curH = DisplayConstants.SCREEN_H;
                setClip(screenGraphics, 0, 0, curW, curH);
            }
        }
    }

    /**
     * Drives the scrolling menu, chosen by stateNum: 0 sets up the list, 1 handles input and
     * fading, 2 redraws the title bar, and 3 stores the current selection.
     */
    private void updateState2(int stateNum)
    {
        if (stateNum == 0)
        {
            // The list is built from menuItems with item 61 removed, and redraw is requested at
            // once.
            setScrollList(3, menuItems, 5);
            removeItem(61, true);
            setScrollState(2, 0, false);
            subState = 1;
            subCounter = 0;
            needsRedraw = true;
            initSegments(13, 3);
        }

        if (stateNum == 3)
        {
            // Keeps the selected index in menuValues[3] for later use.
            menuValues[3] = selectedIndex;
        }

        if (stateNum == 1)
        {
            scrollAndRender();

            int keypress = findKeyPress();

            // Once menuState is 4 the menu is leaving, so input is ignored and deathCounter is
            // held at 0.
            if (menuState == 4)
            {
                keypress = -1;
                deathCounter = 0;
            }

            // Keys 18, 5 and 11 confirm the selection. Key 19, or deathCounter reaching idleLimit,
            // leaves to state 20.
            if (keypress != 18 && keypress != 5 && keypress != 11)
            {
                if (keypress == 19 || deathCounter == idleLimit)
                {
                    playSound(45);
                    menuState = 4;
                    nextState = 20;
                }
            }
            else
            {
                playSound(24);
                // Only the low 28 bits of the slot flags are compared, so bits in the top four do
                // not affect the match. Values 11 and 12 both lead to state 23, with menuSub 1 or
                // 4. Other values only play sound 24.
                if ((slotFlags[selectedIndex] & 0xfffffff) == 11)
                {
                    menuState = 4;
                    nextState = 23;
                    menuSub = 1;
                }
                else if ((slotFlags[selectedIndex] & 0xfffffff) == 12)
                {
                    menuState = 4;
                    nextState = 23;
                    menuSub = 4;
                }
            }
            // Fade and actor updates run on every update call, and needsRedraw is set each time,
            // so phase 2 redraws the title bar every frame.
            updateFade(true);
            Actor.advance(0);
            needsRedraw = true;
        }

        // The title bar is redrawn only when a redraw was requested or forced, and the request is
        // then cleared.
        if (stateNum == 2 && (needsRedraw || forceRedraw))
        {
            drawTitleBar(55);
            needsRedraw = false;
        }
    }

    /**
     * Activates this canvas and, if it has an owner, makes it the owner's current one unless it
     * already is.
     */
    private void loadAssets()
    {
        setActive(true);
        if (owner != null && owner.getCurrent() != this)
            owner.setCurrent(this);
    }
}
