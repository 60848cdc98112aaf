package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// A level's exit keeps the progress: the next level opens and the main menu offers Continue.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelEndTest {

    @Test
    public void theFirstLevelsExitOpensTheNextLevelAndContinue() throws Exception {
        startToMenu();
        choose(93); // New game
        playToExit();
        waitFor(33);
        assertEquals(1, stored("AC3_COMMON")[7]);
        for (int i = 0; i < 100 && GameScreen.screenId != 27; i++) {
            hold(OK);
        }
        waitFor(27);
        assertEquals(1, GameScreen.levelIndex);
        // pause -> Main menu -> Yes
        hold(KeyEvent.KEYCODE_MENU);
        waitFor(20);
        hold(DOWN);
        choose(38);
        hold(DOWN);
        hold(OK);
        waitFor(6);
        int[] entries = (int[]) get("indexTable");
        boolean offered = false;
        for (int i = 0; i < entries.length; i++) {
            offered |= (entries[i] & 0xFFFFFFF) == 69;
        }
        assertTrue("Continue offered", offered);
    }

    // Waits for play (the start of a level and its messages confirmed), then puts the player on the level's exit door.
    static void playToExit() throws Exception {
        for (int i = 0; i < 100 && GameScreen.screenId != 27; i++) {
            hold(OK);
        }
        waitFor(27);
        for (GameEngine obj = GameEngine.objectLists[0]; obj != null; obj = obj.next) {
            if (obj.typeId == 4) {
                GameEngine.player.setPosition(obj.x, obj.y);
            }
        }
    }
}
