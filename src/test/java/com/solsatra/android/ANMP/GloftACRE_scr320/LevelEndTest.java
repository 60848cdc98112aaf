package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        play();
        assertEquals(1, GameScreen.levelIndex);
        // pause -> Main menu -> Yes
        pause();
        choose(38);
        press(DOWN);
        press(OK);
        waitFor(6);
        int[] entries = (int[]) get("indexTable");
        boolean offered = false;
        for (int i = 0; i < entries.length; i++) {
            offered |= (entries[i] & 0xFFFFFFF) == 69;
        }
        assertTrue("Continue offered", offered);
    }

    // Waits for play, then puts the player on the level's exit door.
    static void playToExit() throws Exception {
        play();
        for (GameEngine obj = GameEngine.objectLists[0]; obj != null; obj = obj.next) {
            if (obj.typeId == 4) {
                GameEngine.player.setPosition(obj.x, obj.y);
            }
        }
    }
}
