package com.solsatra.android.ANMP.GloftACRE_scr320;

// Test helper: starts GameActivity as Android does, waits for game states and frames, presses
// keys on the game's view, reads the game's fields and its record stores.

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

final class GameDriver {
    static final int UP = KeyEvent.KEYCODE_DPAD_UP;
    static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
    static final int BACK = KeyEvent.KEYCODE_BACK;

    // Starts the game and goes on from the title to the main menu, its rows in place.
    static ActivityController<GameActivity> startToMenu() throws Exception {
        // Robolectric's media player knows no sound by itself: every sound gets a length.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(5);
        press(OK);
        waitFor(6);
        frames(25);
        return controller;
    }

    // Waits until the game is in the state (at most a minute).
    static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.screenId != state && GameScreen.exitCode >= 0 && System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals("state", state, GameScreen.screenId);
        frames(3);
    }

    // Lets the game run n frames.
    static void frames(int n) throws Exception {
        int end = ((Integer) get("animTick")) + n;
        while ((Integer) get("animTick") < end && GameScreen.exitCode >= 0) {
            idle();
        }
    }

    // Taps a key on the game's view (pressed and released within a frame), then lets the game
    // run a few frames.
    static void press(int code) throws Exception {
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(3);
    }

    // A key held for two frames, as a finger does.
    static void hold(int code) throws Exception {
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(2);
        SceneManager.layout.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(8);
    }

    // OK through the screens before a level (choices, results, loading, its opening words) until
    // the level plays.
    static void play() throws Exception {
        for (int i = 0; i < 100 && GameScreen.screenId != 27; i++) {
            hold(OK);
        }
        waitFor(27);
    }

    // The pause key opens the menu; once its rows have slid in, a direction key selects the first.
    static void pause() throws Exception {
        press(KeyEvent.KEYCODE_MENU);
        waitFor(20);
        frames(20);
        press(DOWN);
    }

    // Moves the menu cursor down to the entry with that label id and confirms it.
    static void choose(int label) throws Exception {
        for (int i = 0; i < 12 && entry() != label; i++) {
            press(DOWN);
        }
        assertEquals("menu entry", label, entry());
        press(OK);
    }

    // The label id of the selected menu entry.
    static int entry() throws Exception {
        return ((int[]) get("indexTable"))[GameScreen.selectedIndex] & 0xFFFFFFF;
    }

    // A pixel of the screen as last shown.
    static int pixel(int x, int y) throws Exception {
        Field shown = BaseCanvas.class.getDeclaredField("frontBuffer");
        shown.setAccessible(true);
        return ((Bitmap) shown.get(SceneManager.layout)).getPixel(x, y);
    }

    // Reads and sets static fields of GameScreen.
    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Calls a static method of GameScreen by its name and argument count.
    static Object call(String name, Object... args) throws Exception {
        Method[] methods = GameScreen.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Writes record 1 of a record store before the game starts.
    static void store(String name, byte[] record) throws Exception {
        Resources.setContext(RuntimeEnvironment.getApplication());
        MusicPlayer store = MusicPlayer.open(name, true);
        store.add(record, 0, record.length);
        store.close();
    }

    // Record 1 of a record store as the game left it.
    static byte[] stored(String name) throws Exception {
        MusicPlayer store = MusicPlayer.open(name, false);
        byte[] record = store.read(1);
        store.close();
        return record;
    }

    private static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }
}
