package com.solsatra.android.ANMP.GloftACRE_scr320;

// The game world and its objects (player, partner, enemies, items, doors, zones): their update by
// keys and behaviour, collision with the map, the camera, drawing and checkpoint saves.
final class GameEngine {

    /*
     * Level objects come from the level records (GameScreen.parseLevelData): params = {id, x, y,
     * start anim, flags, flags2, type params from index 6}. Positions are in pixels, x at the
     * centre and y at the feet of the object's box; velocities are 1/256 pixel per frame.
     * Map cells (GameScreen.getIndex, 20x20 pixels): 0 empty, 2 platform (solid from above),
     * 3 hazard, any other value solid (outside the map reads 20).
     */

    // animState value of an object with no saved state
    private static final int NO_STATE = -86065491;

    // state: behaviour id in the upper 16 bits
    private static final int STATE_STAND = 1 << 16;
    private static final int STATE_AIR = 2 << 16;
    private static final int STATE_DEAD = 7 << 16;
    private static final int STATE_SCRIPTED = 9 << 16;

    // stateFlags bits
    private static final int FLAG_ON = 1;
    private static final int FLAG_DESTROYED = 32;
    private static final int FLAG_DISABLED = 4096;
    private static final int FLAG_NOT_SAVED = 8192;
    private static final int FLAG_SCRIPTED = 65536;
    private static final int FLAG_ATTACHED = 2097152;

    // hudFlags bits
    private static final int HUD_SPECIAL = 2048;
    private static final int HUD_SPECIAL_USED = 4096;

    // key masks over GameScreen key indexes: jump '2', '1', '3' and up (the touch pad's upper
    // sectors and its jump button send '1' to '3'), left '4' and left, right '6' and right,
    // strike '5' and centre, special '0' (the touch key shown while the special is ready)
    private static final int KEY_JUMP = 1 << 1 | 1 << 7 | 1 << 8 | 1 << 9;
    private static final int KEY_LEFT = 1 << 3 | 1 << 10;
    private static final int KEY_RIGHT = 1 << 4 | 1 << 12;
    private static final int KEY_FIRE = 1 << 5 | 1 << 11;
    private static final int KEY_SPECIAL = 1 << 6;

    // draw layers (posZ); prompts are drawn over the HUD
    private static final int LAYER_BACK = 0;
    private static final int LAYER_OBJECTS = 1;
    private static final int LAYER_FRONT = 2;
    private static final int LAYER_HUD = 14;

    // object sprite animations
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_WALK = 1;
    private static final int ANIM_AIR = 2;
    private static final int ANIM_ATTACK = 3;
    private static final int ANIM_HURT = 4;
    private static final int ANIM_DIE = 5;
    private static final int ANIM_SPECIAL = 6;
    private static final int ANIM_SLASH = 30;
    private static final int ANIM_SPARK = 24;
    private static final int ANIM_PROMPT = 100;

    // sounds played through GameScreen.playEffect
    private static final int SOUND_HIT = 12;
    private static final int SOUND_HURT = 14;
    private static final int SOUND_PICKUP = 15;
    private static final int SOUND_JUMP = 16;
    private static final int SOUND_BREAK = 17;

    private static final int TILE = 20;
    private static final int GRAVITY = 384;
    private static final int MAX_FALL = 3072;
    private static final int WALK_SPEED = 1024;
    private static final int JUMP_SPEED = -3072;
    private static final int ENEMY_SPEED = 512;
    private static final int CONTACT_DAMAGE = 64;
    private static final int ATTACK_FRAMES = 6;
    private static final int HURT_FRAMES = 16;
    private static final int CAMERA_LIFT = 28;

    // kinds of behaviour
    private static final int DECOR = 0;
    private static final int START = 1;
    private static final int ENEMY = 2;
    private static final int PICKUP = 3;
    private static final int CRATE = 4;
    private static final int DOOR = 5;
    private static final int PLATFORM = 6;
    private static final int TRIGGER = 7;
    private static final int CHECKPOINT = 8;
    private static final int EXIT = 9;
    private static final int HAZARD = 10;
    private static final int SWITCH = 11;
    private static final int NPC = 12;
    private static final int PLAYER = 13;
    private static final int PARTNER = 14;
    private static final int SLASH = 15;
    private static final int SPARK = 16;
    private static final int EFFECT = 17;
    private static final int PROMPT = 18;

    // per kind: box width, box height, hit points, solid, draw layer
    private static final short[][] KINDS = {
        {20, 20, 1, 0, LAYER_BACK},        // DECOR
        {16, 36, 1, 0, LAYER_BACK},        // START
        {20, 32, 3, 0, LAYER_OBJECTS},     // ENEMY
        {14, 14, 1, 0, LAYER_OBJECTS},     // PICKUP
        {20, 20, 2, 1, LAYER_BACK},        // CRATE
        {20, 60, 1, 1, LAYER_BACK},        // DOOR
        {40, 10, 1, 1, LAYER_BACK},        // PLATFORM
        {20, 40, 1, 0, LAYER_BACK},        // TRIGGER
        {20, 40, 1, 0, LAYER_BACK},        // CHECKPOINT
        {20, 40, 1, 0, LAYER_BACK},        // EXIT
        {20, 20, 1, 0, LAYER_BACK},        // HAZARD
        {20, 20, 1, 0, LAYER_BACK},        // SWITCH
        {16, 36, 1, 0, LAYER_OBJECTS},     // NPC
        {16, 36, 640, 0, LAYER_OBJECTS},   // PLAYER
        {16, 36, 320, 0, LAYER_OBJECTS},   // PARTNER
        {30, 20, 1, 0, LAYER_FRONT},       // SLASH
        {20, 20, 1, 0, LAYER_FRONT},       // SPARK
        {20, 20, 1, 0, LAYER_FRONT},       // EFFECT
        {20, 20, 1, 0, LAYER_HUD},         // PROMPT
    };

    // behaviour of each level object type (0..86)
    private static final byte[] TYPE_KINDS = {
        START, ENEMY, TRIGGER, CHECKPOINT, EXIT, ENEMY, DECOR, DECOR, DECOR, PICKUP,        // 0-9
        PICKUP, HAZARD, PICKUP, TRIGGER, TRIGGER, DECOR, ENEMY, SWITCH, HAZARD, TRIGGER,    // 10-19
        DECOR, TRIGGER, PICKUP, PICKUP, ENEMY, ENEMY, DECOR, DECOR, TRIGGER, SWITCH,        // 20-29
        PICKUP, DECOR, PICKUP, HAZARD, DECOR, DOOR, ENEMY, DECOR, CRATE, DECOR,             // 30-39
        ENEMY, ENEMY, PLATFORM, TRIGGER, DECOR, DECOR, DECOR, DECOR, ENEMY, PICKUP,         // 40-49
        DECOR, DECOR, NPC, DECOR, ENEMY, PICKUP, DECOR, TRIGGER, ENEMY, ENEMY,              // 50-59
        DECOR, DECOR, DECOR, ENEMY, ENEMY, DECOR, ENEMY, ENEMY, DECOR, TRIGGER,             // 60-69
        PICKUP, DECOR, DECOR, ENEMY, DECOR, DECOR, DECOR, ENEMY, ENEMY, ENEMY,              // 70-79
        DECOR, PLATFORM, ENEMY, ENEMY, DECOR, ENEMY, DECOR,                                 // 80-86
    };

    // sprite of a type 26 prop, 55 pickup and 85 enemy by its variant (type param 6)
    static final short[] propSprites = {31, 34, 49, 58, 75};
    static final short[] pickupSprites = {5, 5, 5, 5, 5};
    static final short[] enemySprites = {8, 13, 34, 42, 58};

    static GameEngine player;
    static GameEngine partner;
    static boolean hasPartner;
    static GameEngine cameraTarget;
    // list heads: 0 the live objects in update order, 1 level objects created and not committed
    static GameEngine[] objectLists = new GameEngine[2];
    // objects of each draw layer in view, gathered by redraw
    static GameEngine[] backLayers;
    static GameEngine[] objectLayers;
    static GameEngine[] frontLayers;
    // {left, top, right, bottom} scratch for box tests
    static int[] rectBuffer;
    // AC3_RECORD: 0 saved mark, 2 player x, 4 player y, 6 player posZ, 10 player flipped
    static byte[] records = new byte[64];
    static int cameraX;
    static int cameraY;
    static int cameraVX;
    static int cameraVY;
    static int frameCount;
    // World frames since the last script was started (GameScreen.showMessage resets it).
    static int messageTicks;
    static int shakeTimer;
    static int hudFlags;
    // action keys pressed in the last few frames, kept for chaining attacks
    static int lastAction;

    // 0 camera held, 1 eases after its target, 3 jumps to its target once
    private static int cameraMode = 3;
    private static int timeScale = 1;
    private static int keysHeld;
    private static int keysPressed;
    private static int actionAge;
    private static int comboHits;
    private static int comboTimer;
    private static int timerClock;
    // params of the last created object of each type
    private static int[][] typeEntries = new int[87][];

    int typeId;
    int x;
    int y;
    int posZ;
    int[] spawnData;
    // object variables, saved with mask 8 (type param 17 of them)
    int[] params;
    GameEngine[] targets;
    GameEngine next;
    // object linked to this one by linkActor; it sits just before this one in the list
    GameEngine attached;
    Actor sprite;
    int state;
    int animState = NO_STATE;
    int stateFlags;
    int stateFlags2;
    int hitPoints;
    int[] stats;
    int actionId;
    int trackKey = -1;
    // box in pixels << 8
    int boundX1;
    int boundY1;
    int boundX2;
    int boundY2;
    // move: x by moveX >> 16 and y by moveY pixels over moveDuration frames, with an arc of moveZ
    int moveX;
    int moveY;
    int moveZ;
    int moveTimer;
    int moveDuration;

    private int kind;
    private Font font;
    private int boxWidth;
    private int boxHeight;
    private int maxHitPoints;
    private int zoom = 100;
    private boolean flipped;
    private boolean onGround;
    private int vx;
    private int vy;
    private int fracX;
    private int fracY;
    private int hurtTimer;
    private int attackTimer;
    // player: milliseconds without control after changeState; prompts: the world frame they end
    // (-1 never); effects: frames left
    private int stateTimer;
    private int linkX;
    private int linkY;
    private GameEngine platform;
    private GameEngine prompt;

    private GameEngine(int type, int[] data, int kind) {
        typeId = type;
        spawnData = data;
        this.kind = kind;
        posZ = KINDS[kind][4];
        maxHitPoints = kind == ENEMY && param(data, 8) > 0 ? param(data, 8) : KINDS[kind][2];
        if (kind == PLAYER) {
            stats = new int[26];
        }
        setSprite(spriteOf(type, data));
    }

    // Allocates the draw lists and the scratch box.
    static void initLayers() {
        backLayers = new GameEngine[64];
        objectLayers = new GameEngine[64];
        frontLayers = new GameEngine[64];
        rectBuffer = new int[4];
    }

    // Empties the draw lists and puts the camera back at the origin.
    static void resetLayers() {
        for (int i = 0; i < backLayers.length; i++) {
            backLayers[i] = null;
            objectLayers[i] = null;
            frontLayers[i] = null;
        }
        cameraX = 0;
        cameraY = 0;
        cameraVX = 0;
        cameraVY = 0;
        cameraMode = 3;
    }

    // Removes every object: the world is empty until the next level is built.
    static void resetLevel() {
        objectLists[0] = null;
        objectLists[1] = null;
        player = null;
        partner = null;
        cameraTarget = null;
        hudFlags = 0;
        shakeTimer = 0;
        comboHits = 0;
        comboTimer = 0;
        cameraMode = 3;
    }

    // A runtime object (players, attack effects, scripted effects): never saved.
    static GameEngine spawn(int type, int[] args) {
        int[] data = new int[args.length];
        System.arraycopy(args, 0, data, 0, args.length);
        data[4] |= FLAG_NOT_SAVED;
        GameEngine obj = new GameEngine(type, data, kindOf(type));
        if (obj.kind == EFFECT) {
            obj.params = data;
        }
        obj.reset();
        append(0, obj);
        if (obj.kind == PLAYER) {
            player = obj;
            cameraTarget = obj;
        }
        return obj;
    }

    static GameEngine spawn(int type, int x, int y) {
        return spawn(type, new int[] {-1, x, y, -1, 0, 0});
    }

    // Starts a new batch of level objects.
    static void resetObjects() {
        objectLists[1] = null;
        for (int i = 0; i < typeEntries.length; i++) {
            typeEntries[i] = null;
        }
    }

    // A level object from its record; it joins the world on commitObjects.
    static void createObject(int type, int[] params) {
        typeEntries[type] = params;
        GameEngine obj = new GameEngine(type, params, TYPE_KINDS[type]);
        int vars = getTypeParam(type, 17);
        if (vars > 0) {
            obj.params = new int[vars];
        }
        append(1, obj);
    }

    // Param index of the last record of type, 0 when it has none.
    static int getTypeParam(int type, int index) {
        int[] entry = typeEntries[type];
        return entry != null && index < entry.length ? entry[index] : 0;
    }

    // Moves the created objects into list, then links them by id and puts them in place.
    static void commitObjects(int list) {
        GameEngine obj = objectLists[1];
        objectLists[1] = null;
        while (obj != null) {
            GameEngine following = obj.next;
            obj.next = null;
            append(list, obj);
            obj = following;
        }
        for (obj = objectLists[list]; obj != null; obj = obj.next) {
            if (obj.kind == SWITCH) {
                GameEngine target = findActor(param(obj.spawnData, 6));
                obj.targets = target != null ? new GameEngine[] {target} : null;
            } else if (obj.kind == NPC) {
                obj.trackKey = (obj.spawnData[0] << 16) + param(obj.spawnData, 6);
            }
            if (!obj.hasFlag(FLAG_NOT_SAVED)) {
                obj.reset();
            }
        }
        startTimer();
    }

    // Drops the objects made at run time and the per-frame state; level objects stay.
    static void clearAll() {
        GameEngine prev = null;
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if (obj.hasFlag(FLAG_NOT_SAVED) && obj.typeId < 500) {
                if (prev == null) {
                    objectLists[0] = obj.next;
                } else {
                    prev.next = obj.next;
                }
            } else {
                obj.prompt = null;
                prev = obj;
            }
        }
        cameraTarget = player;
        resetInput(0);
        shakeTimer = 0;
        comboHits = 0;
        comboTimer = 0;
        timeScale = 1;
    }

    // Puts every object back as it was when the level started.
    static void resetAll() {
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            obj.reset();
        }
        startTimer();
    }

    static GameEngine findActor(int id) {
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if (obj.spawnData[0] == id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Opcode 99: obj rides the object with id parentId at offset dx, dy (parentId 0 or less
     * unlinks it). The rider is moved just before its parent in the list, flagged 2097152 and
     * set again from its parent by refresh after a restore.
     */
    static void linkActor(GameEngine obj, int parentId, int dx, int dy) {
        if (obj == null) {
            return;
        }
        if (obj.targets != null && obj.targets[0] != null && obj.targets[0].attached == obj) {
            obj.targets[0].attached = null;
        }
        GameEngine parent = parentId > 0 ? findActor(parentId) : null;
        if (parent == null) {
            obj.clearFlags(FLAG_ATTACHED);
            obj.targets = null;
            return;
        }
        obj.targets = new GameEngine[] {parent};
        obj.linkX = dx;
        obj.linkY = dy;
        obj.setFlag(FLAG_ATTACHED);
        parent.attached = obj;
        unlink(obj);
        GameEngine prev = null;
        for (GameEngine o = objectLists[0]; o != parent; o = o.next) {
            prev = o;
        }
        obj.next = parent;
        if (prev == null) {
            objectLists[0] = obj;
        } else {
            prev.next = obj;
        }
        obj.refresh();
    }

    // Sets this rider from its parent again: position, facing and whether it is shown.
    void refresh() {
        GameEngine parent = targets[0];
        flipped = parent.flipped;
        setPosition(parent.x + (flipped ? -linkX : linkX), parent.y + linkY);
        syncPosition();
        if (parent.isDisabled()) {
            setFlag(FLAG_DISABLED);
        } else {
            clearFlags(FLAG_DISABLED);
        }
    }

    // Opcode 104: sets (or clears) the world flags lowBits | highBits << 16.
    static void setEventState(int lowBits, int highBits, boolean set) {
        int mask = (lowBits & 0xffff) | highBits << 16;
        if (set) {
            hudFlags |= mask;
        } else {
            hudFlags &= ~mask;
        }
    }

    private static void append(int list, GameEngine obj) {
        if (objectLists[list] == null) {
            objectLists[list] = obj;
            return;
        }
        GameEngine last = objectLists[list];
        while (last.next != null) {
            last = last.next;
        }
        last.next = obj;
    }

    private static void unlink(GameEngine obj) {
        GameEngine prev = null;
        for (GameEngine o = objectLists[0]; o != null; o = o.next) {
            if (o == obj) {
                if (prev == null) {
                    objectLists[0] = o.next;
                } else {
                    prev.next = o.next;
                }
                o.next = null;
                return;
            }
            prev = o;
        }
    }

    private static int kindOf(int type) {
        if (type >= 0 && type < TYPE_KINDS.length) {
            return TYPE_KINDS[type];
        }
        switch (type) {
            case 500:
                return PLAYER;
            case 501:
                return SLASH;
            case 503:
                return SPARK;
            case 520:
                return PARTNER;
            default:
                return EFFECT;
        }
    }

    private static int spriteOf(int type, int[] data) {
        switch (type) {
            case 26:
                return propSprites[param(data, 6)];
            case 55:
                return pickupSprites[param(data, 6)];
            case 85:
                return enemySprites[param(data, 6)];
            case 59:
                return param(data, 7) != 0 ? 72 : CommandListener.spriteForType[59];
            case 500:
                return 0;
            case 501:
                return 21;
            case 503:
                return 20;
            case 520:
                return 43;
            default:
                return type >= 0 && type < CommandListener.spriteForType.length
                        ? CommandListener.spriteForType[type] : -1;
        }
    }

    private static int param(int[] data, int index) {
        return index < data.length ? data[index] : 0;
    }

    private void setSprite(int id) {
        font = id >= 0 ? GameScreen.sprites2[id] : null;
        sprite = font != null ? new Actor(font, 0, 0) : null;
    }

    // Back to the state of the level's start.
    private void reset() {
        x = spawnData[1];
        y = spawnData[2];
        // a rider keeps its mark: writeObjectState skipped it, so a restore must skip it too
        stateFlags = spawnData[4] | stateFlags & FLAG_ATTACHED;
        stateFlags2 = spawnData[5];
        hitPoints = maxHitPoints;
        state = kind == PLAYER || kind == PARTNER ? STATE_STAND : 0;
        animState = NO_STATE;
        actionId = 0;
        flipped = false;
        onGround = false;
        platform = null;
        prompt = null;
        vx = 0;
        vy = 0;
        hurtTimer = 0;
        attackTimer = 0;
        zoom = 100;
        moveX = 0;
        moveY = 0;
        moveZ = 0;
        moveTimer = 0;
        moveDuration = 0;
        if (params != null && kind != EFFECT) {
            for (int i = 0; i < params.length; i++) {
                params[i] = 0;
            }
        }
        if (stats != null) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
            }
        }
        setAnim(spawnData[3]);
        resetBounds();
        if (kind == START && player != null) {
            player.setPosition(x, y);
            player.syncPosition();
            // the partner of an escort level starts just behind the player
            if (hasPartner && partner != null) {
                partner.setPosition(x - 24, y);
                partner.syncPosition();
            }
        } else if (kind == PLATFORM) {
            moveDuration = param(spawnData, 8) > 0 ? param(spawnData, 8) : 40;
            startMove(param(spawnData, 6) << 16, param(spawnData, 7));
        }
    }

    // The level timer of the escort levels (those with a partner) counts down from 600.
    private static void startTimer() {
        if (player != null) {
            player.stats[7] = hasPartner ? 600 : 0;
        }
        timerClock = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    // Moves the box (pixels << 8) to the position; zoom scales it.
    void syncPosition() {
        int half = boxWidth * zoom / 200;
        boundX1 = x - half << 8;
        boundX2 = x + half << 8;
        boundY1 = y - boxHeight * zoom / 100 << 8;
        boundY2 = y << 8;
    }

    // Box size of the kind (zones take theirs from type params 6 and 7), moved to the position.
    void resetBounds() {
        boxWidth = KINDS[kind][0];
        boxHeight = KINDS[kind][1];
        if (kind >= TRIGGER && kind <= HAZARD && param(spawnData, 6) > 0) {
            boxWidth = param(spawnData, 6);
            boxHeight = param(spawnData, 7);
        }
        syncPosition();
    }

    int getFootOffset() {
        return boundY2 - boundY1 >> 8;
    }

    void setZoom(int zoom) {
        this.zoom = zoom;
        syncPosition();
    }

    int getZoom() {
        return zoom;
    }

    boolean hasFlag(int flag) {
        return (stateFlags & flag) != 0;
    }

    void setFlag(int flags) {
        stateFlags |= flags;
    }

    void clearFlags(int flags) {
        stateFlags &= ~flags;
    }

    boolean isDisabled() {
        return hasFlag(FLAG_DISABLED);
    }

    // Removed from the world at the end of the frame.
    void destroy() {
        setFlag(FLAG_DESTROYED);
        if (cameraTarget == this) {
            cameraTarget = null;
        }
    }

    // Loops anim; -1 is the object's usual animation.
    void setAnim(int anim) {
        if (sprite != null) {
            sprite.setAnimation(anim >= 0 ? anim : baseAnim(), -1);
        }
    }

    int getAnim() {
        return sprite != null ? sprite.currentAnim : -1;
    }

    // Plays anim and takes the state stateHigh | stateLow; the saved state is used up.
    void setAnimState(int anim, int stateHigh, int stateLow) {
        setAnim(anim);
        state = stateHigh | stateLow;
        animState = NO_STATE;
    }

    /**
     * Starts the object after a restore: event -2 enables it by changeState(newState, timer)
     * (newState -1: its usual state), -3 leaves it disabled. The player also gets back the
     * health, counters and world flags saved with the checkpoint.
     */
    void setState(int event, int newState, int timer) {
        if (event == -3) {
            setFlag(FLAG_DISABLED);
            state = 0;
            return;
        }
        if (kind == PLAYER) {
            byte[] data = GameScreen.saveData;
            hitPoints = GameScreen.readShort(data, 0);
            for (int i = 0; i < stats.length; i++) {
                stats[i] = GameScreen.readShort(data, 2 + (i << 1));
            }
            hudFlags = GameScreen.readShort(data, 54) & 0xffff | GameScreen.readShort(data, 56) << 16;
        } else if (kind == PARTNER && player != null) {
            setPosition(player.x - (player.flipped ? -24 : 24), player.y);
        }
        if (newState < 0) {
            newState = kind == PLAYER || kind == PARTNER ? STATE_STAND : 0;
        }
        changeState(newState, timer < 0 ? 0 : timer);
        if (sprite != null && kind == SWITCH) {
            setAnim(hasFlag(FLAG_ON) ? 1 : 0);
        } else if (kind == PLATFORM && moveDuration > 0) {
            // a save of type 81 keeps only the move: the place follows from the spawn point and
            // the move's progress (the return leg starts at the far end)
            x = spawnData[1] + (int) ((moveX < 0 ? -(long) moveX : 0) + (long) moveX * moveTimer / moveDuration >> 16);
            y = spawnData[2] + (moveY < 0 ? -moveY : 0) + moveY * moveTimer / moveDuration;
        }
        syncPosition();
    }

    // Enters state with its animation; the player then has no control for timer milliseconds.
    void changeState(int state, int timer) {
        this.state = state;
        stateTimer = timer;
        if (state == STATE_STAND) {
            setAnim(ANIM_IDLE);
        } else if (state == STATE_AIR) {
            onGround = false;
            setAnim(ANIM_AIR);
        }
    }

    // Stops all motion and any action under way.
    void resetState() {
        vx = 0;
        vy = 0;
        fracX = 0;
        fracY = 0;
        hurtTimer = 0;
        attackTimer = 0;
        actionId = 0;
        onGround = false;
    }

    void setVelocity(int vx, int vy) {
        this.vx = vx;
        this.vy = vy;
    }

    // Stands the object on the object with that id; -1 takes it off.
    void setPlatform(int id) {
        platform = id >= 0 ? findActor(id) : null;
        onGround = platform != null;
    }

    /**
     * Player: 901 hands control back after a script, 10-12 are the combo attacks and 13 the
     * special. Other objects: 1 activates them (doors open, switches turn on, crates break).
     */
    void setAction(int action) {
        actionId = action;
        if (kind == PLAYER) {
            if (action == 901) {
                actionId = 0;
                resetState();
                changeState(STATE_STAND, 0);
            } else if (action >= 10 && action <= 13) {
                attackTimer = ATTACK_FRAMES;
                vx = 0;
                // combo steps 10, 11, 12 play animations 3, 7, 8
                playOnce(action == 13 ? ANIM_SPECIAL : action == 10 ? ANIM_ATTACK : action - 4);
            }
            return;
        }
        if (action != 1 || isDisabled()) {
            return;
        }
        switch (kind) {
            case DOOR:
            case CRATE:
                state = STATE_DEAD;
                playOnce(1);
                GameScreen.playEffect(SOUND_BREAK);
                if (kind == CRATE) {
                    for (int i = param(spawnData, 11); i > 0; i--) {
                        GameEngine item = spawn(55, new int[] {-1, x + (i << 3) - 12, y - 10, -1, 0, 0, 1});
                        item.vy = -1024;
                    }
                }
                break;
            case SWITCH:
                setFlag(FLAG_ON);
                setAnim(1);
                if (targets != null) {
                    targets[0].setAction(1);
                }
                break;
            default:
                playOnce(1);
                break;
        }
    }

    // Takes the object over for a script; its state is kept in animState until released.
    void setControlled(boolean on) {
        if (on) {
            if (!hasFlag(FLAG_SCRIPTED)) {
                animState = state;
                vx = 0;
                if (kind == PLAYER) {
                    attackTimer = 0;
                    state = STATE_SCRIPTED;
                }
            }
            setFlag(FLAG_SCRIPTED);
        } else {
            clearFlags(FLAG_SCRIPTED);
        }
    }

    // Opcode 106: moves to origin's position + dx, dy over frames, in a jump of height hop.
    void startPath(int dx, int dy, int frames, int hop, GameEngine origin) {
        moveDuration = frames > 0 ? frames : 1;
        moveZ = hop;
        flipped = origin.x + dx < x;
        startMove(origin.x + dx - x << 16, origin.y + dy - y);
        setAnim(hop != 0 ? ANIM_AIR : ANIM_WALK);
    }

    void startMove(int moveX, int moveY) {
        this.moveX = moveX;
        this.moveY = moveY;
        moveTimer = 0;
    }

    private void playOnce(int anim) {
        if (sprite != null) {
            sprite.setAnimation(anim, 1);
            sprite.setFrame(0);
        }
    }

    // Pickups show their variant's animation, the rest their idle one.
    private int baseAnim() {
        return kind == PICKUP ? param(spawnData, 6) : ANIM_IDLE;
    }

    int getMaxHealth() {
        return maxHitPoints;
    }

    // True while the player can start an action (used for the special move).
    boolean isReady() {
        return (state == STATE_STAND || state == STATE_AIR) && attackTimer == 0 && hurtTimer == 0;
    }

    private void hurt(int damage, GameEngine from) {
        if (hurtTimer > 0 || state == STATE_DEAD || isDisabled()) {
            return;
        }
        hitPoints -= damage;
        hurtTimer = HURT_FRAMES;
        attackTimer = 0;
        actionId = 0;
        // pushed away from the source; spikes (the object itself) throw it straight up
        vx = from == this ? 0 : from.x < x ? 768 : -768;
        if (kind == PLAYER || kind == PARTNER) {
            // spikes throw the player up and out of their pit
            vy = from == this ? JUMP_SPEED : -1536;
            shakeTimer = 8;
            GameScreen.playEffect(SOUND_HURT);
            if (kind == PARTNER) {
                player.stats[25] = 20;
            }
        } else {
            GameScreen.playEffect(SOUND_HIT);
        }
        if (hitPoints <= 0) {
            die();
            if (kind == ENEMY) {
                GameScreen.bonusA++;
            } else if (kind == PARTNER) {
                player.die();
            }
        } else {
            playOnce(ANIM_HURT);
        }
    }

    private void die() {
        hitPoints = 0;
        vx = 0;
        state = STATE_DEAD;
        playOnce(ANIM_DIE);
    }

    // Prompts: key hints a script wait shows over the HUD.

    // A prompt for key that lasts duration world frames (-1: until hidden), as long as the wait
    // that shows it.
    GameEngine createPrompt(int key, int duration) {
        GameEngine p = new GameEngine(-1, new int[] {-1, x, y, -1, FLAG_NOT_SAVED, 0}, PROMPT);
        p.setSprite(20);
        p.reset();
        p.setAnim(ANIM_PROMPT + key);
        p.stateTimer = duration < 0 ? -1 : frameCount + duration;
        return p;
    }

    void setPrompt(GameEngine p) {
        prompt = p;
    }

    GameEngine getPrompt() {
        return prompt;
    }

    // Runs the prompt's animation; a timed prompt goes at the world frame its time is up.
    void updatePrompt() {
        if (prompt == null) {
            return;
        }
        if (prompt.sprite != null) {
            prompt.sprite.update(GameScreen.frameDelta);
        }
        if (prompt.stateTimer >= 0 && frameCount >= prompt.stateTimer) {
            prompt = null;
        }
    }

    // The key was pressed: a spark marks the prompt's place and the prompt goes.
    void confirmPrompt() {
        spark(prompt.x, prompt.y);
        prompt = null;
    }

    void hidePrompt() {
        prompt = null;
    }

    // Restarts the animation (prompts).
    void rewind() {
        if (sprite != null) {
            sprite.setFrame(0);
        }
    }

    // Reads the keys for this frame and sets normal time.
    static void beginFrame() {
        timeScale = 1;
        keysHeld = 0;
        keysPressed = 0;
        for (int i = 0; i < 24; i++) {
            if (GameScreen.isKeyDown(i)) {
                keysHeld |= 1 << i;
            }
            if (GameScreen.isStateActive(i)) {
                keysPressed |= 1 << i;
            }
        }
        int actions = keysPressed & (KEY_FIRE | KEY_SPECIAL);
        if (actions != 0) {
            lastAction = actions;
            actionAge = 0;
        } else if (++actionAge > 4) {
            lastAction = 0;
        }
    }

    // Any key of mask pressed this frame, or held when held is true.
    static boolean isKeyPressed(int mask, boolean held) {
        return ((held ? keysHeld : keysPressed) & mask) != 0;
    }

    // Forgets the keys read so far, except those of keep.
    static void resetInput(int keep) {
        keysHeld &= keep;
        keysPressed &= keep;
        lastAction &= keep;
    }

    static void setTimeScale(int scale) {
        timeScale = scale;
    }

    static void updateWorld() {
        int elapsed = GameScreen.frameDelta * timeScale;
        messageTicks++;
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            obj.update(elapsed);
        }
        if (comboTimer > 0 && --comboTimer == 0) {
            comboHits = 0;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (player != null) {
            updateTimer(elapsed);
        }
        endFrame();
    }

    // While the world is stopped only objects under script control and effects go on.
    static void updatePaused() {
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if (obj.hasFlag(FLAG_SCRIPTED | FLAG_ATTACHED) || obj.kind == EFFECT) {
                obj.update(GameScreen.frameDelta);
            } else if (obj.sprite != null) {
                obj.sprite.update(GameScreen.frameDelta * timeScale);
            }
        }
        endFrame();
    }

    private static void endFrame() {
        GameEngine prev = null;
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if (obj.hasFlag(FLAG_DESTROYED)) {
                if (prev == null) {
                    objectLists[0] = obj.next;
                } else {
                    prev.next = obj.next;
                }
            } else {
                prev = obj;
            }
        }
        followCamera();
    }

    // Escort levels: one timer unit per 100 ms; at 0 the player has failed.
    private static void updateTimer(int elapsed) {
        int[] stats = player.stats;
        if (stats[25] > 0) {
            stats[25]--;
        }
        if (stats[7] <= 0 || stats[7] == 999 || player.state == STATE_DEAD) {
            return;
        }
        timerClock += elapsed;
        while (timerClock >= 100 && stats[7] > 0) {
            timerClock -= 100;
            stats[7]--;
        }
        if (stats[7] == 0) {
            player.die();
        }
    }

    private void update(int elapsed) {
        if (hasFlag(FLAG_DESTROYED)) {
            return;
        }
        if (hasFlag(FLAG_ATTACHED) && targets != null) {
            refresh();
        } else if (isDisabled()) {
            return;
        } else if (hasFlag(FLAG_SCRIPTED)) {
            runMove();
        } else {
            switch (kind) {
                case PLAYER:
                    updatePlayer();
                    break;
                case PARTNER:
                    updatePartner();
                    break;
                case ENEMY:
                    updateEnemy();
                    break;
                case PICKUP:
                    fall();
                    if (touches(player)) {
                        collect();
                    }
                    break;
                case NPC:
                    fall();
                    break;
                case DOOR:
                case CRATE:
                    if (state == STATE_DEAD && (sprite == null || sprite.isAnimationDone())) {
                        setFlag(FLAG_DISABLED);
                    } else if (kind == DOOR && state != STATE_DEAD && param(spawnData, 6) == 1
                            && player.stats[5] > 0 && player.near(this, 4)) {
                        player.stats[5]--;
                        setAction(1);
                    }
                    break;
                case TRIGGER:
                case CHECKPOINT:
                case EXIT:
                    if (touches(player) && player.state != STATE_DEAD) {
                        enter();
                    }
                    break;
                case HAZARD:
                    if (touches(player)) {
                        player.hurt(CONTACT_DAMAGE, this);
                    }
                    break;
                case SLASH:
                    flipped = player.flipped;
                    setPosition(player.x + (flipped ? -20 : 20), player.y - 10);
                    if (player.attackTimer == ATTACK_FRAMES) {
                        playOnce(ANIM_SLASH + player.actionId - 10);
                    }
                    break;
                case EFFECT:
                    updateEffect();
                    break;
                default:
                    break;
            }
            runMove();
        }
        syncPosition();
        if (sprite != null) {
            sprite.update(elapsed);
        }
    }

    private void updatePlayer() {
        if (state == STATE_DEAD) {
            return;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (attackTimer > 0 && --attackTimer == 0) {
            actionId = 0;
        }
        if (stateTimer > 0) {
            stateTimer -= GameScreen.frameDelta;
        } else if (hurtTimer < HURT_FRAMES / 2) {
            int dir = isKeyPressed(KEY_LEFT, true) ? -1 : isKeyPressed(KEY_RIGHT, true) ? 1 : 0;
            if (attackTimer == 0) {
                vx = dir * WALK_SPEED;
                if (dir != 0) {
                    flipped = dir < 0;
                }
                if (isKeyPressed(KEY_JUMP, false) && onGround) {
                    vy = JUMP_SPEED;
                    onGround = false;
                    platform = null;
                    GameScreen.playEffect(SOUND_JUMP);
                }
            }
            // an attack key pressed near the end of an attack chains the next one
            if ((lastAction & KEY_SPECIAL) != 0 && isReady() && stats[6] > 0) {
                stats[6]--;
                hudFlags |= HUD_SPECIAL_USED;
                lastAction = 0;
                setAction(13);
            } else if ((lastAction & KEY_FIRE) != 0 && attackTimer <= 2 && actionId != 13) {
                lastAction = 0;
                setAction(attackTimer > 0 && actionId < 12 ? actionId + 1 : 10);
            }
        }
        if (attackTimer == ATTACK_FRAMES / 2) {
            strike();
        }
        fall();
        collideObjects();
        if (hazardUnder()) {
            hurt(CONTACT_DAMAGE, this);
        }
        if (hitPoints > 0 && attackTimer == 0 && hurtTimer < HURT_FRAMES / 2) {
            state = onGround ? STATE_STAND : STATE_AIR;
            setAnim(!onGround ? ANIM_AIR : vx != 0 ? ANIM_WALK : ANIM_IDLE);
        }
    }

    // The attack box in front of the player hits enemies, crates and switches.
    private void strike() {
        int reach = actionId == 13 ? 40 : 26;
        int left = flipped ? x - reach : x;
        int top = y - boxHeight;
        int damage = actionId == 13 ? 3 : 1;
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if ((obj.kind == ENEMY || obj.kind == CRATE || obj.kind == SWITCH) && !obj.isDisabled()
                    && obj.state != STATE_DEAD && !obj.hasFlag(FLAG_SCRIPTED)) {
                obj.box();
                if (GameScreen.overlaps(rectBuffer, left, top, left + reach, y)) {
                    if (obj.kind == ENEMY) {
                        obj.hurt(damage, this);
                        countHit();
                    } else if (obj.kind == CRATE) {
                        if (--obj.hitPoints <= 0) {
                            obj.setAction(1);
                        }
                    } else if (!obj.hasFlag(FLAG_ON)) {
                        obj.setAction(1);
                    }
                    spark(obj.x, obj.y - (obj.boxHeight >> 1));
                }
            }
        }
    }

    // Three hits with less than 15 frames between them count as one combo.
    private static void countHit() {
        comboHits = comboTimer > 0 ? comboHits + 1 : 1;
        comboTimer = 15;
        if (comboHits == 3) {
            GameScreen.comboCount++;
        }
    }

    private static void spark(int x, int y) {
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if (obj.kind == SPARK) {
                obj.setPosition(x, y);
                obj.playOnce(ANIM_SPARK);
                return;
            }
        }
    }

    private void collect() {
        int variant = param(spawnData, 6);
        int[] stats = player.stats;
        switch (variant) {
            case 0:
                player.hitPoints = Math.min(player.maxHitPoints, player.hitPoints + 128);
                break;
            case 2:
                stats[6]++;
                hudFlags |= HUD_SPECIAL;
                break;
            case 3:
                stats[5]++;
                break;
            case 4:
                GameScreen.bonusB++;
                // the bonus item joins the records that the challenges list (LevelData.itemTable)
                GameScreen.addRecord(spawnData[0], 0, 0);
                break;
            default:
                stats[1]++;
                break;
        }
        GameScreen.playEffect(SOUND_PICKUP);
        if (hasFlag(FLAG_NOT_SAVED)) {
            destroy();
        } else {
            setFlag(FLAG_DISABLED);
        }
    }

    // The player walked into a zone.
    private void enter() {
        setFlag(FLAG_DISABLED);
        if (kind == TRIGGER) {
            // type param 8 the script, 9 how it runs: 1 a cut-scene (bars, skip key), 2 delayed
            int script = GameScreen.findLevelIndex(param(spawnData, 8));
            int mode = param(spawnData, 9);
            if (script >= 0) {
                GameScreen.showMessage(script, (mode & 1) != 0, (mode & 2) != 0, true);
            }
        } else if (kind == CHECKPOINT) {
            saveCheckpoint();
        } else {
            // level done: the next start is not a continue from this level's checkpoint
            for (int i = 0; i < records.length; i++) {
                records[i] = 0;
            }
            GameScreen.saveRecords();
            // as the level-skip code does: the next level of the mode opens and the progress is
            // saved; the last level finished in the highest open mode opens the next mode
            int level = GameScreen.levelIndex;
            int mode = GameScreen.ac3Channel;
            if (GameScreen.ac3Levels[mode] <= level) {
                GameScreen.ac3Levels[mode] = level + 1 <= 8 ? level + 1 : 8;
            }
            if (level == 8 && mode == GameScreen.ac3Mode && GameScreen.ac3Mode < 2) {
                GameScreen.ac3Mode++;
            }
            GameScreen.ac3Active = true;
            GameScreen.saveProgress(level < 8 ? level + 1 : 8);
            // the items sent to challenges are free again, and the bonus items found are saved
            // with them
            byte[] guild = GameScreen.levelData;
            for (int i = 0; i < guild.length - 24; i += 8) {
                if (GameScreen.read(guild, i) != 0) {
                    guild[i + 7] = 0;
                }
            }
            GameScreen.saveGuild();
            // the last level's exit runs the credits, which end in the results
            GameScreen.switchState(level == 8 ? 35 : 33);
        }
    }

    /**
     * Checkpoint save. records: the player's place (read by runSceneLoop). The object save
     * (GameScreen.saveData): bytes 0-57 the player's health, counters and the world flags, as
     * shorts; from 147 each object as writeObjectState writes it.
     */
    private static void saveCheckpoint() {
        GameScreen.writeShort(records, 0, (short) 1);
        GameScreen.writeShort(records, 2, (short) player.x);
        GameScreen.writeShort(records, 4, (short) player.y);
        GameScreen.writeShort(records, 6, (short) player.posZ);
        GameScreen.writeShort(records, 10, (short) (player.flipped ? 1 : 0));
        GameScreen.clearActors();
        byte[] data = GameScreen.saveData;
        GameScreen.writeShort(data, 0, (short) player.hitPoints);
        for (int i = 0; i < player.stats.length; i++) {
            GameScreen.writeShort(data, 2 + (i << 1), (short) player.stats[i]);
        }
        GameScreen.writeShort(data, 54, (short) hudFlags);
        GameScreen.writeShort(data, 56, (short) (hudFlags >> 16));
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            GameScreen.writeObjectState(obj);
        }
        GameScreen.saveRecords();
        GameScreen.saveActors();
    }

    private void updatePartner() {
        if (state == STATE_DEAD) {
            return;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        } else {
            int dx = player.x - x;
            if (dx > 200 || dx < -200) {
                setPosition(player.x, player.y);
                vy = 0;
            }
            vx = dx > 32 ? WALK_SPEED : dx < -32 ? -WALK_SPEED : 0;
            if (vx != 0) {
                flipped = vx < 0;
            }
        }
        fall();
        setAnim(!onGround ? ANIM_AIR : vx != 0 ? ANIM_WALK : ANIM_IDLE);
    }

    // Walks its range around the start (type param 7), goes for the player when close.
    private void updateEnemy() {
        if (state == STATE_DEAD) {
            if (sprite == null || sprite.isAnimationDone()) {
                setFlag(FLAG_DISABLED);
            }
            return;
        }
        if (hurtTimer > 0) {
            hurtTimer--;
            vx = vx * 3 / 4;
        } else {
            int range = param(spawnData, 7) > 0 ? param(spawnData, 7) : 60;
            int dx = player.x - x;
            int dir = flipped ? -1 : 1;
            int dy = player.y - y;
            if (dx > -100 && dx < 100 && dy > -40 && dy < 40 && player.state != STATE_DEAD) {
                dir = dx < 0 ? -1 : 1;
            } else if (x <= spawnData[1] - range) {
                dir = 1;
            } else if (x >= spawnData[1] + range) {
                dir = -1;
            }
            vx = dir * ENEMY_SPEED;
            flipped = dir < 0;
            setAnim(ANIM_WALK);
        }
        int before = x;
        fall();
        if (vx != 0 && x == before && hurtTimer == 0) {
            flipped = !flipped;
        }
        if (touches(player)) {
            player.hurt(CONTACT_DAMAGE, this);
        }
        if (partner != null && hasPartner && touches(partner)) {
            partner.hurt(CONTACT_DAMAGE, this);
        }
    }

    // Opcode 110 effect: sprite params[6], animation params[7], for params[8] frames (0: until
    // the animation ends), at its target when it has one.
    private void updateEffect() {
        if (font == null && stateTimer == 0) {
            setSprite(params[6]);
            playOnce(params[7]);
            stateTimer = params[8];
        }
        if (targets != null && targets[0] != null) {
            setPosition(targets[0].x, targets[0].y);
        }
        if (stateTimer > 0 ? --stateTimer == 0 : sprite == null || sprite.isAnimationDone()) {
            destroy();
        }
    }

    // Steps the move started by startMove; platforms go back and forth and carry the player.
    private void runMove() {
        if (moveDuration <= 0 || moveTimer >= moveDuration) {
            return;
        }
        int t = moveTimer;
        int d = moveDuration;
        int dx = (int) ((long) moveX * (t + 1) / d >> 16) - (int) ((long) moveX * t / d >> 16);
        int dy = moveY * (t + 1) / d - moveY * t / d;
        dy -= 4 * moveZ * (t + 1) * (d - t - 1) / (d * d) - 4 * moveZ * t * (d - t) / (d * d);
        x += dx;
        y += dy;
        if (kind == PLATFORM && player != null && player.platform == this) {
            player.x += dx;
            player.y += dy;
        }
        if (++moveTimer == moveDuration) {
            if (kind == PLATFORM) {
                startMove(-moveX, -moveY);
            } else if (sprite != null && moveZ != 0) {
                setAnim(ANIM_IDLE);
            }
        }
    }

    // Gravity and movement against the map's solid cells.
    private void fall() {
        vy += GRAVITY;
        if (vy > MAX_FALL) {
            vy = MAX_FALL;
        }
        int half = boxWidth >> 1;
        fracX += vx;
        int dx = fracX >> 8;
        fracX &= 255;
        if (dx != 0) {
            int nx = x + dx;
            int col = Math.floorDiv(dx > 0 ? nx + half - 1 : nx - half, TILE);
            for (int row = Math.floorDiv(y - boxHeight, TILE); row <= Math.floorDiv(y - 1, TILE); row++) {
                if (solid(col, row)) {
                    nx = dx > 0 ? col * TILE - half : (col + 1) * TILE + half;
                    fracX = 0;
                    break;
                }
            }
            x = nx;
        }
        fracY += vy;
        int dy = fracY >> 8;
        fracY &= 255;
        int first = Math.floorDiv(x - half, TILE);
        int last = Math.floorDiv(x + half - 1, TILE);
        if (dy > 0) {
            int ny = y + dy;
            int row = Math.floorDiv(ny - 1, TILE);
            if (row > Math.floorDiv(y - 1, TILE)) {
                for (int col = first; col <= last; col++) {
                    int cell = GameScreen.getIndex(col, row);
                    if (cell == 2 || solid(col, row)) {
                        ny = row * TILE;
                        vy = 0;
                        fracY = 0;
                        break;
                    }
                }
            }
            y = ny;
        } else if (dy < 0) {
            int ny = y + dy;
            int row = Math.floorDiv(ny - boxHeight, TILE);
            if (row < Math.floorDiv(y - boxHeight, TILE)) {
                for (int col = first; col <= last; col++) {
                    if (solid(col, row)) {
                        ny = (row + 1) * TILE + boxHeight;
                        vy = 0;
                        fracY = 0;
                        break;
                    }
                }
            }
            y = ny;
        }
        onGround = false;
        if (vy >= 0 && Math.floorMod(y, TILE) == 0) {
            int row = Math.floorDiv(y, TILE);
            for (int col = first; col <= last; col++) {
                if (GameScreen.getIndex(col, row) == 2 || solid(col, row)) {
                    onGround = true;
                    vy = 0;
                    break;
                }
            }
        }
    }

    private static boolean solid(int col, int row) {
        int cell = GameScreen.getIndex(col, row);
        return cell != 0 && cell != 2 && cell != 3;
    }

    private boolean hazardUnder() {
        int half = boxWidth >> 1;
        for (int col = Math.floorDiv(x - half, TILE); col <= Math.floorDiv(x + half - 1, TILE); col++) {
            if (GameScreen.getIndex(col, Math.floorDiv(y - 1, TILE)) == 3) {
                return true;
            }
        }
        return false;
    }

    // The player against solid objects: lands on their top, is pushed out of their sides.
    private void collideObjects() {
        int half = boxWidth >> 1;
        platform = null;
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if (KINDS[obj.kind][3] == 0 || obj.isDisabled() || obj.hasFlag(FLAG_DESTROYED)) {
                continue;
            }
            obj.syncPosition();
            if (!touches(obj)) {
                continue;
            }
            int top = obj.boundY1 >> 8;
            if (vy >= 0 && y - (vy >> 8) - 1 <= top) {
                y = top;
                vy = 0;
                fracY = 0;
                onGround = true;
                platform = obj;
            } else if (obj.kind != PLATFORM) {
                x = x < obj.x ? (obj.boundX1 >> 8) - half : (obj.boundX2 >> 8) + half;
                vx = 0;
            }
        }
    }

    private boolean touches(GameEngine other) {
        if (other == null || other.isDisabled()) {
            return false;
        }
        syncPosition();
        box();
        return GameScreen.overlaps(rectBuffer, other.boundX1 >> 8, other.boundY1 >> 8, other.boundX2 >> 8,
                other.boundY2 >> 8);
    }

    // Within gap pixels of the other's box.
    private boolean near(GameEngine other, int gap) {
        box();
        return GameScreen.overlaps(rectBuffer, (other.boundX1 >> 8) - gap, other.boundY1 >> 8,
                (other.boundX2 >> 8) + gap, other.boundY2 >> 8);
    }

    // This object's box in pixels into rectBuffer.
    private void box() {
        rectBuffer[0] = boundX1 >> 8;
        rectBuffer[1] = boundY1 >> 8;
        rectBuffer[2] = boundX2 >> 8;
        rectBuffer[3] = boundY2 >> 8;
    }

    // 1 eases after the target, 3 jumps to it once and then eases; 0 holds the camera.
    static void setCameraMode(int mode) {
        cameraMode = mode;
        if (mode != 0 && cameraTarget == null) {
            cameraTarget = player;
        }
    }

    static boolean checkFlag(int mode) {
        return cameraMode == mode;
    }

    static void clearCameraTarget() {
        cameraTarget = null;
    }

    // Puts the view's top left at x, y - offsetY; clamp bit 1 keeps x, bit 2 keeps y in the map
    // (cachedData x clockTicks pixels).
    static void updateCamera(int x, int y, int offsetY, int clamp) {
        cameraX = x;
        cameraY = y - offsetY;
        if ((clamp & 1) != 0) {
            cameraX = Math.max(0, Math.min(cameraX, GameScreen.cachedData - Screen.screenWidth));
        }
        if ((clamp & 2) != 0) {
            cameraY = Math.max(0, Math.min(cameraY, GameScreen.clockTicks - Screen.screenHeight));
        }
        updateLayers(0);
    }

    // Centres the view on x, y - offsetY.
    static void centerCamera(int x, int y, int offsetY, int clamp) {
        updateCamera(x - (Screen.screenWidth >> 1), y - (Screen.screenHeight >> 1), offsetY, clamp);
    }

    private static void followCamera() {
        if (cameraTarget == null || cameraMode == 0) {
            return;
        }
        int oldX = cameraX;
        int oldY = cameraY;
        int x = cameraTarget.x - (Screen.screenWidth >> 1);
        int y = cameraTarget.y - (Screen.screenHeight >> 1);
        if (cameraMode == 3) {
            cameraMode = 1;
            updateCamera(x, y, CAMERA_LIFT, 3);
        } else {
            updateCamera(oldX + ease(x - oldX), oldY + ease(y - CAMERA_LIFT - oldY), 0, 3);
        }
        cameraVX = cameraX - oldX;
        cameraVY = cameraY - oldY;
    }

    // A quarter of the way, the whole way when that is under a pixel.
    private static int ease(int distance) {
        return distance / 4 != 0 ? distance / 4 : distance;
    }

    // Puts tile layer slot under the camera.
    static void updateLayers(int slot) {
        TileLayer.centerOn(slot, cameraX + (Screen.screenWidth >> 1), cameraY + (Screen.screenHeight >> 1));
    }

    // Draws tile layer slot and the objects in view, back to front.
    static void redraw(int slot) {
        TileLayer.draw(GameScreen.graphics, slot);
        int backCount = 0;
        int objectCount = 0;
        int frontCount = 0;
        int left = cameraX - 64;
        int right = cameraX + Screen.screenWidth + 64;
        for (GameEngine obj = objectLists[0]; obj != null; obj = obj.next) {
            if (obj.sprite == null || obj.isDisabled() || obj.x < left || obj.x > right) {
                continue;
            }
            if (obj.posZ == LAYER_BACK && backCount < backLayers.length) {
                backLayers[backCount++] = obj;
            } else if (obj.posZ == LAYER_OBJECTS && objectCount < objectLayers.length) {
                objectLayers[objectCount++] = obj;
            } else if (obj.posZ == LAYER_FRONT && frontCount < frontLayers.length) {
                frontLayers[frontCount++] = obj;
            }
        }
        drawList(backLayers, backCount, LAYER_BACK);
        drawList(objectLayers, objectCount, LAYER_OBJECTS);
        drawList(frontLayers, frontCount, LAYER_FRONT);
    }

    private static void drawList(GameEngine[] list, int count, int layer) {
        for (int i = 0; i < count; i++) {
            list[i].render(layer, -1, -1);
            list[i] = null;
        }
    }

    /**
     * Draws this object if it is on draw layer layer (14: over the HUD), and on layer 14 also
     * its prompt; at screen point x, y, or where it stands when x is -1.
     */
    void render(int layer, int x, int y) {
        if (layer == LAYER_HUD && prompt != null) {
            prompt.render(LAYER_HUD, -1, -1);
        }
        // the start marker only gives the player its place
        if (layer != posZ || sprite == null || isDisabled() || hasFlag(FLAG_DESTROYED) || kind == START) {
            return;
        }
        // blinking while hurt; attack effects only while they play
        if (hurtTimer > 0 && (hurtTimer & 1) != 0 && kind == PLAYER
                || kind == SLASH && player.attackTimer == 0 || kind == SPARK && sprite.isAnimationDone()) {
            return;
        }
        if (x == -1) {
            x = this.x - cameraX;
            y = this.y - cameraY;
        }
        // drawing flag 1 flips the frame horizontally
        font.drawAnimationFrame(GameScreen.graphics, sprite.currentAnim, sprite.animFrame, x, y,
                flipped ? 1 : 0, 0, 0);
    }

    // One frame of an animation of sprite id at world point x, y (frame -1: by the frame count).
    static void drawEffect(int id, int anim, int x, int y, int flags, int frame) {
        Font effect = GameScreen.sprites2[id];
        if (effect == null) {
            return;
        }
        int frames = effect.getFrameCount(anim);
        if (frames > 0) {
            effect.drawAnimationFrame(GameScreen.graphics, anim, frame >= 0 ? frame : frameCount % frames,
                    x - cameraX, y - cameraY, flags, 0, 0);
        }
    }
}
