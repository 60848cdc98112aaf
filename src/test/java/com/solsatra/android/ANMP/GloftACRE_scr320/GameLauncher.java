package com.solsatra.android.ANMP.GloftACRE_scr320;

// Runs the game in Robolectric for a number of frames, feeds it keys and touches, and writes what
// the screen shows to PNG files (the README gives the command). Not a test: surefire skips it.

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Arguments: frames:N (frames to run, default 300), out:DIR (default target/shots), png@F (write
 * the screen after frame F to DIR/frame-F.png), key:NAME@F (press the Android key KEYCODE_NAME at
 * frame F and release it at F+1, or hold it from F to G with @F-G), touch:X,Y@F (touch the game
 * point X,Y at frame F, lift at F+1, or at G with @F-G).
 * A frame is one tick of the game thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader, so the arguments travel
        // as a property; under Maven they are given as -Dlauncher.args=... (exec.args would also
        // reach the aapt step of the build).
        if (args.length > 0) {
            System.setProperty("launcher.args", String.join(" ", args));
        }
        Result result = new JUnitCore().run(GameLauncher.class);
        for (int i = 0; i < result.getFailures().size(); i++) {
            System.out.println(result.getFailures().get(i).getTrace());
        }
        // The game thread runs until the application ends, so the launcher ends the JVM.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        int frames = 300;
        File out = new File("target/shots");
        ArrayList<String[]> events = new ArrayList<String[]>();
        String[] args = System.getProperty("launcher.args", "").trim().split("\\s+");
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("frames:")) {
                frames = Integer.parseInt(arg.substring(7));
            } else if (arg.startsWith("out:")) {
                out = new File(arg.substring(4));
            } else if (arg.indexOf('@') > 0) {
                int at = arg.indexOf('@');
                String[] when = arg.substring(at + 1).split("-");
                int frame = Integer.parseInt(when[0]);
                String what = arg.substring(0, at);
                if (what.startsWith("key:") || what.startsWith("touch:")) {
                    // the release at frame G of @F-G, else one frame after the press
                    events.add(new String[] {"" + frame, "down", what});
                    events.add(new String[] {when.length > 1 ? when[1] : "" + (frame + 1), "up", what});
                } else {
                    events.add(new String[] {"" + frame, "png", what});
                }
            }
        }
        out.mkdirs();

        // Robolectric's media player knows no sound by itself: every sound gets a length.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
        // The device's part: the phone-state permission granted and a device id, which the
        // tracking ping sends (AdTracker.init).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Robolectric.buildActivity(GameActivity.class).setup();
        Field tick = GameScreen.class.getDeclaredField("animTick");
        tick.setAccessible(true);
        Field shown = BaseCanvas.class.getDeclaredField("frontBuffer");
        shown.setAccessible(true);

        int last = -1;
        int state = -1;
        while (last < frames && GameScreen.exitCode >= 0) {
            shadowOf(Looper.getMainLooper()).idle();
            int frame = tick.getInt(null);
            if (frame != last) {
                last = frame;
                if (GameScreen.screenId != state) {
                    state = GameScreen.screenId;
                    System.out.println("frame " + frame + ": state " + state);
                }
                for (int i = 0; i < events.size(); i++) {
                    String[] e = events.get(i);
                    int due = Integer.parseInt(e[0]);
                    if (e[1].equals("png") && due < frame) {
                        // The frame shown is the last one finished, the one before `frame`.
                        write((Bitmap) shown.get(SceneManager.layout), new File(out, "frame-" + due + ".png"));
                        events.remove(i--);
                    } else if (!e[1].equals("png") && due <= frame) {
                        send(SceneManager.layout.view, e[1].equals("down"), e[2]);
                        events.remove(i--);
                    }
                }
            }
            Thread.sleep(1);
        }
        System.out.println("ended at frame " + last + " in state " + GameScreen.screenId);
    }

    private static void write(Bitmap screen, File file) throws Exception {
        Bitmap copy;
        synchronized (screen) {
            copy = screen.copy(Bitmap.Config.ARGB_8888, false);
        }
        FileOutputStream stream = new FileOutputStream(file);
        copy.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("wrote " + file);
    }

    // Hands a key or a touch to the view on screen, as Android would.
    private static void send(View view, boolean down, String what) {
        if (what.startsWith("key:")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + what.substring(4));
            view.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code));
        } else {
            String[] xy = what.substring(6).split(",");
            // game pixels -> view pixels
            float x = Integer.parseInt(xy[0]) / BaseCanvas.scaleX;
            float y = Integer.parseInt(xy[1]) / BaseCanvas.scaleY;
            long now = SystemClock.uptimeMillis();
            MotionEvent touch = MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y, 0);
            view.dispatchTouchEvent(touch);
            touch.recycle();
        }
    }
}
