package com.solsatra.android.ANMP.GloftACRE_scr320;

// The game started as Android starts it runs through logo, loading, intro and title to the main
// menu, and a key moves the menu's selection.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest {

    @Test
    public void startReachesTheMainMenuWhereKeysMoveTheSelection() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();

        // the title shows its picture (not a black screen) and waits for a key
        waitForState(5, 60000);
        for (int i = 0; i < 40; i++) {
            idle();
        }
        Field shown = BaseCanvas.class.getDeclaredField("frontBuffer");
        shown.setAccessible(true);
        assertTrue(((Bitmap) shown.get(SceneManager.layout)).getPixel(10, 200) != Color.BLACK);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        waitForState(6, 10000);

        // the menu opens on its first item once its rows have slid in; down moves to the second
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(0, GameScreen.selectedIndex);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        end = System.currentTimeMillis() + 5000;
        while (GameScreen.selectedIndex == 0 && System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(1, GameScreen.selectedIndex);
        assertEquals(6, GameScreen.screenId);

        // the game loop is suspended, as when Android stops the activity
        controller.pause().stop();
    }

    private static void waitForState(int state, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (GameScreen.screenId != state && System.currentTimeMillis() < end && GameScreen.exitCode >= 0) {
            idle();
        }
        assertTrue("state " + GameScreen.screenId + " instead of " + state, GameScreen.screenId == state);
    }

    private static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    // A key pressed and, a few frames later, released on the game's view.
    private static void press(int code) throws Exception {
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        for (int i = 0; i < 40; i++) {
            idle();
        }
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
