package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Touch in play: the pad walks the player, also after the finger passed its centre, and more
// fingers than the game follows are ignored.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {

    // the pad's centre, in game pixels
    static final int PAD_X = 60;
    static final int PAD_Y = Screen.screenHeight - 60;

    @Test
    public void thePadWalksAfterItsDeadZoneAndExtraFingersAreIgnored() throws Exception {
        startToMenu();
        choose(93); // New game
        play();
        touch(MotionEvent.ACTION_DOWN, 1, PAD_X, PAD_Y);
        touch(MotionEvent.ACTION_MOVE, 1, PAD_X + 60, PAD_Y);
        frames(10);
        // into the dead zone and back to the right
        touch(MotionEvent.ACTION_MOVE, 1, PAD_X + 2, PAD_Y);
        frames(5);
        int x = GameEngine.player.x;
        touch(MotionEvent.ACTION_MOVE, 1, PAD_X + 60, PAD_Y);
        frames(10);
        assertTrue("walks right again", GameEngine.player.x > x);

        // six fingers on the screen, the game follows five
        touch(MotionEvent.ACTION_MOVE, 6, PAD_X + 60, PAD_Y);
        frames(5);
        assertTrue("still running", GameScreen.exitCode >= 0);
        assertEquals(27, GameScreen.screenId);
    }

    // A touch event with that many fingers, ids 0 up, the first at (x, y) and the others beside it.
    static void touch(int action, int fingers, int x, int y) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = (x + 20 * i) / BaseCanvas.scaleX;
            places[i].y = y / BaseCanvas.scaleY;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, fingers, ids, places, 0, 0, 1, 1, 0, 0, 0, 0);
        SceneManager.layout.view.dispatchTouchEvent(event);
        event.recycle();
    }
}
