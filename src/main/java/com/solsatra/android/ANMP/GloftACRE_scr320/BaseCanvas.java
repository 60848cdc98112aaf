package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The game canvas (the J2ME Canvas role): frames are painted into a 320x240 back buffer on the
 * game thread and shown scaled by an Android view; keys and touches from the view are queued
 * and handed to the game thread.
 */
public abstract class BaseCanvas {
    // Factors from view pixels to game pixels, used by ReflectTouchHandler.
    static float scaleX = 1;
    static float scaleY = 1;
    // Touch points that are passed on, as many as the subclass's Pointer_GetNumPointers gives.
    static int maxPointers = 1;

    // The view that shows the canvas; it is the activity's content view while this canvas is current.
    View view;
    private final Bitmap backBuffer;
    // The last finished frame, which the view draws.
    private final Bitmap frontBuffer;
    private final Canvas frontCanvas;
    private final TouchHandler touchHandler;
    // KeyEvents and MotionEvents from the UI thread, delivered by tickInput.
    private final ArrayList<Object> events = new ArrayList<Object>();
    private volatile boolean shown;

    protected BaseCanvas() {
        backBuffer = Bitmap.createBitmap(ScreenSize.width, ScreenSize.height, Bitmap.Config.ARGB_8888);
        frontBuffer = Bitmap.createBitmap(ScreenSize.width, ScreenSize.height, Bitmap.Config.ARGB_8888);
        frontCanvas = new Canvas(frontBuffer);
        // The subclass names its pointer count and takes the id of each touch point before its
        // pointer events; without them only one pointer is passed on.
        Method setPointer = null;
        try {
            Method count = getClass().getDeclaredMethod("Pointer_GetNumPointers");
            count.setAccessible(true);
            maxPointers = ((Integer) count.invoke(null)).intValue();
            setPointer = getClass().getDeclaredMethod("Pointer_SetCurrentPointer", Integer.TYPE);
            setPointer.setAccessible(true);
        } catch (Exception e) {
            maxPointers = 1;
        }
        touchHandler = new ReflectTouchHandler(this, setPointer);
        view = new CanvasView(Resources.getContext());
    }

    // repaint + serviceRepaints: paints one frame on the calling thread, then shows it.
    public void tickClock() {
        renderFrame(new Graphics(backBuffer));
        synchronized (frontBuffer) {
            frontCanvas.drawBitmap(backBuffer, 0, 0, null);
        }
        view.postInvalidate();
    }

    // Hands the queued keys and touches to the key and pointer methods, on the calling thread.
    public void tickInput() {
        if (shown) {
            shown = false;
            resumeGame();
        }
        Object[] pending;
        synchronized (events) {
            pending = events.toArray();
            events.clear();
        }
        for (int i = 0; i < pending.length; i++) {
            if (pending[i] instanceof KeyEvent) {
                KeyEvent key = (KeyEvent) pending[i];
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    keyPressed(gameKey(key.getKeyCode()));
                } else {
                    keyReleased(gameKey(key.getKeyCode()));
                }
            } else {
                MotionEvent touch = (MotionEvent) pending[i];
                touchHandler.onTouchEvent(touch);
                touch.recycle();
            }
        }
    }

    /**
     * J2ME key codes: digits '0'-'9', '*' and '#' by their characters, MENU as the left soft key
     * -6 and BACK as the right soft key -7 (the game's back action). The D-pad keeps its Android
     * codes 19-23, which the game maps itself. Other keys give 0 and stay with Android.
     */
    static int gameKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return '0' + keyCode - KeyEvent.KEYCODE_0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:
                return '*';
            case KeyEvent.KEYCODE_POUND:
                return '#';
            case KeyEvent.KEYCODE_MENU:
                return -6;
            case KeyEvent.KEYCODE_BACK:
                return -7;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return keyCode;
        }
        return 0;
    }

    // In full screen mode the system status bar is hidden.
    public void setFullScreenMode(final boolean mode) {
        view.post(new Runnable() {
            public void run() {
                view.setSystemUiVisibility(mode ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
            }
        });
    }

    // Paints one frame (J2ME paint).
    public abstract void renderFrame(Graphics g);

    protected abstract void keyPressed(int keyCode);

    protected abstract void keyReleased(int keyCode);

    protected abstract void pointerPressed(int x, int y);

    protected abstract void pointerReleased(int x, int y);

    protected abstract void pointerDragged(int x, int y);

    // The canvas is shown again (J2ME showNotify); called by tickInput.
    public abstract void resumeGame();

    // The canvas is hidden (J2ME hideNotify); the activity calls it when it stops.
    public abstract void pauseGame();

    // J2ME sizeChanged: the game area stays 320x240 whatever the view's size, so it is not sent.
    public void keyReleased(int width, int height) {
    }

    // A command for the canvas (J2ME commandAction); the canvas itself takes none.
    public void handleEvent(GameEvent event) {
    }

    // Shows the last frame scaled to its size and queues the input it gets.
    private final class CanvasView extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect bounds = new Rect();

        CanvasView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            requestFocus();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            scaleX = (float) ScreenSize.width / width;
            scaleY = (float) ScreenSize.height / height;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            bounds.set(0, 0, getWidth(), getHeight());
            synchronized (frontBuffer) {
                canvas.drawBitmap(frontBuffer, null, bounds, paint);
            }
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                shown = true;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (gameKey(keyCode) == 0) {
                return super.onKeyDown(keyCode, event);
            }
            // Held keys repeat on Android; the game counts how long a key is held itself. Soft
            // keys are passed on when released (below).
            if (event.getRepeatCount() == 0 && gameKey(keyCode) > 0) {
                queue(event);
            }
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (gameKey(keyCode) == 0) {
                return super.onKeyUp(keyCode, event);
            }
            // The game acts on a soft key while it is down and takes its release for a second
            // soft key (a dialog's answer): a soft key reaches it as a press and release at once.
            if (gameKey(keyCode) < 0) {
                queue(KeyEvent.changeAction(event, KeyEvent.ACTION_DOWN));
            }
            queue(event);
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The event is reused by Android after this call, so a copy is queued.
            queue(MotionEvent.obtain(event));
            return true;
        }

        private void queue(Object event) {
            synchronized (events) {
                events.add(event);
            }
        }
    }
}
