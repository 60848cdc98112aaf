package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.call;
import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The world on a map set as the level loader sets it: the player falls, lands and walks against
// walls; a checkpoint save and its restore put the objects back as they were.
@RunWith(RobolectricTestRunner.class)
public class WorldTest {
    // key indexes of the right and left arrows in GameScreen's key counts
    private static final int RIGHT = 12;
    private static final int LEFT = 10;
    private byte[] keys;

    @Before
    public void world() throws Exception {
        Resources.setContext(RuntimeEnvironment.getApplication());
        // 16 x 6 cells of 20 pixels: a floor in row 5, a wall in column 12, a platform cell
        // (solid from above only) at column 2, row 3
        byte[] cells = new byte[16 * 6];
        for (int c = 0; c < 16; c++) {
            cells[5 * 16 + c] = 1;
        }
        for (int r = 0; r < 5; r++) {
            cells[r * 16 + 12] = 1;
        }
        cells[3 * 16 + 2] = 2;
        // the map as loadMapResources sets it, the sprite table as state 1 makes it (no sprite
        // loaded), the key counts the world reads
        set("mapWidth", 16);
        GameScreen.mapHeight = 6;
        set("mapTiles", cells);
        set("sprites2", new Font[83]);
        keys = new byte[24];
        set("keyDownCounts", keys);
        GameScreen.frameDelta = 66;
        GameEngine.initLayers();
        GameEngine.resetLevel();
        GameEngine.records = new byte[64];
    }

    @Test
    public void thePlayerLandsAndStopsAtWalls() throws Exception {
        GameEngine player = GameEngine.spawn(500, new int[] {-10, 50, 0, -1, 768, 0});
        frames(30);
        // on the platform cell, falling from above
        assertEquals(60, player.y);
        assertEquals(50, player.x);

        keys[RIGHT] = 1;
        frames(80);
        // off the platform onto the floor, and against the wall: its box ends at the wall
        assertEquals(100, player.y);
        assertEquals(240 - 8, player.x);

        keys[RIGHT] = 0;
        keys[LEFT] = 1;
        frames(80);
        // under the platform cell and on to the map's edge, which is solid
        assertEquals(100, player.y);
        assertEquals(8, player.x);
    }

    @Test
    public void aCheckpointRestoreGivesBackTheSavedObjects() throws Exception {
        // as runSceneLoop starts a level: effects and the player, then the level's objects
        int[] args = {-10, 0, 0, -1, 768, 0};
        GameEngine.spawn(503, args);
        GameEngine.spawn(501, args);
        GameEngine player = GameEngine.spawn(500, args);
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        // start (0), moving platform (42), crate (38), checkpoint zone (3); the zone comes last
        // so that the frame that saves has moved every object before the save
        record(level, 0, 1, 30, 100, -1, 0, 0);
        record(level, 42, 3, 120, 40, -1, 0, 0, 60, 0, 30);
        record(level, 38, 4, 200, 100, -1, 0, 0);
        record(level, 3, 2, 100, 100, -1, 0, 0);
        call("parseLevelData", (Object) level.toByteArray());
        GameEngine crate = GameEngine.findActor(4);
        crate.setAction(1);

        // the player walks into the checkpoint, which saves
        keys[RIGHT] = 1;
        ArrayList<int[]> saved = null;
        for (int i = 0; i < 100 && saved == null; i++) {
            frames(1);
            if (GameEngine.records[0] != 0) {
                saved = state();
            }
        }
        assertTrue(saved != null);
        frames(20);
        assertTrue(player.x > saved.get(0)[0]);

        call("runSceneLoop", true);
        ArrayList<int[]> restored = state();
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(Arrays.toString(saved.get(i)), Arrays.toString(restored.get(i)));
        }
        assertTrue(crate.isDisabled());
    }

    // What a save keeps: the player's place, each level object's place, flags and motion.
    private static ArrayList<int[]> state() {
        ArrayList<int[]> list = new ArrayList<int[]>();
        GameEngine p = GameEngine.player;
        list.add(new int[] {p.x, p.y});
        for (GameEngine obj = GameEngine.objectLists[0]; obj != null; obj = obj.next) {
            if (obj != p && obj.typeId < 500) {
                list.add(new int[] {obj.typeId, obj.x, obj.y, obj.stateFlags, obj.moveX, obj.moveY, obj.moveTimer});
            }
        }
        return list;
    }

    // A level object record: type, id, x, y, then its params (anim, flags, flags2, type params).
    private static void record(ByteArrayOutputStream out, int type, int... values) {
        out.write(type);
        for (int i = 0; i < values.length; i++) {
            if (i == 3) {
                out.write(values.length - 3);
            }
            out.write(values[i]);
            out.write(values[i] >> 8);
        }
    }

    // World frames as the gameplay state runs them.
    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameEngine.beginFrame();
            GameEngine.updateWorld();
        }
    }
}
