package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

// Back on the main menu asks whether to quit: "No" stays in the menu, "Yes" ends the game.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest {

    @Test
    public void quitDialogYesEndsTheGame() throws Exception {
        ActivityController<GameActivity> controller = startToMenu();
        // back, held over several frames as a person presses it, opens dialog 18 with "No" selected
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, BACK));
        frames(4);
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, BACK));
        frames(4);
        assertEquals(18, get("lastKey"));
        press(OK);
        frames(20);
        assertEquals(6, GameScreen.screenId);
        assertTrue(GameScreen.exitCode >= 0);

        // down moves to "Yes"
        press(BACK);
        press(DOWN);
        press(OK);
        long end = System.currentTimeMillis() + 10000;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(GameScreen.exitCode < 0);
        assertTrue(controller.get().isFinishing());
    }
}
