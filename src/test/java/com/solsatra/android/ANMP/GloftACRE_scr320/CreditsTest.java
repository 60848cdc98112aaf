package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The last level's exit runs the credits before the results and, finished in the highest open mode,
// opens the next mode.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreditsTest {

    @Test
    public void theLastLevelsExitRunsTheCreditsAndOpensTheNextMode() throws Exception {
        // saved: modes up to 1 open, mode 1 reached the last level
        store("AC3_COMMON", new byte[] {1, 0, 1, 100, 0, 0, 8, 0, 8, 0, 1, 1, 1, 1, 0, 0, 0, 0});
        startToMenu();
        choose(39); // Select level
        waitFor(8);
        choose(26); // Normal
        waitFor(7);
        choose(48); // Level 9
        LevelEndTest.playToExit();
        waitFor(35);
        // the left soft key turns the credits' three pages: image, label 156, the version
        hold(KeyEvent.KEYCODE_MENU);
        hold(KeyEvent.KEYCODE_MENU);
        hold(KeyEvent.KEYCODE_MENU);
        waitFor(33);
        assertEquals(2, GameScreen.ac3Mode);
        assertEquals(2, stored("AC3_COMMON")[10]);
    }
}
