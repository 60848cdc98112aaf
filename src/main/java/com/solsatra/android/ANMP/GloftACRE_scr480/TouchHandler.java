/*
 * Turns Android MotionEvents into pointer calls on a GameCanvas and, when painted, draws a marker
 * and a coordinate readout for the first pointer. onTouchEvent scales event coordinates by
 * GameCanvas.SCALE_X and SCALE_Y. For each pointer it reports, it first invokes the reflected
 * callback on the canvas with that pointer's ID, then calls pointerPressed, pointerDragged or
 * pointerReleased. The touchX, touchY and touchState arrays are indexed by pointer ID and sized to
 * GameCanvas.MAX_POINTERS; onTouchEvent fills them and paint reads slot 0.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

import android.view.MotionEvent;

import java.lang.reflect.Method;

// Handles touch input events by delegating them to the GameCanvas callback.
class TouchHandler implements BaseGameCanvas
{
    /**
     * Target of every reflected callback invocation and receiver of every pointer call.
     */
    final GameCanvas canvas;   // The canvas receiving touch events
    /**
     * Invoked with the canvas as its target and one Integer argument, so it must accept that
     * receiver and a single int or Integer parameter; otherwise invoke throws and invokeCallback
     * drops the exception.
     */
    Method callback;           // Reflected callback method (invoked with pointer ID)

    /**
     * Null until the first onTouchEvent; paint tests only touchX because all three arrays are
     * created together.
     */
    private float[] touchX;    // Per-pointer X coordinates
    private float[] touchY;    // Per-pointer Y coordinates
    /**
     * ACTION_UP treats any value other than 1 as a slot that still needs a release call.
     */
    private int[] touchState;  // Per-pointer touch state: 0=pressed, 1=released, 2=dragged

    // Creates a handler for the given canvas.
    public TouchHandler(GameCanvas canvas, Method callback)
    {
        this.canvas = canvas;
        this.callback = callback;
    }

    /**
     * Draws nothing until a touch event has created the arrays, and always shows slot 0, whichever
     * pointer changed last. The original clip is saved first and restored at the end, so later
     * drawing is not confined to the cursor box or the overlay.
     */
    @Override
    public void paint(ClipRegion clip)
    {
        if (touchX != null)
        {
            // Choose color based on first pointer's last touch state
            switch (touchState[0])
            {
                // Colors are RGB ints: 255 (0x0000FF) is blue for pressed, 0xFF0000 is red for
                // released and 0x00FF00 is green for dragged; any other state keeps the current
                // color.
                default:
                    break;
                case 0:
                    clip.setColor(255);
                    break;
                case 1:
                    clip.setColor(16711680);
                    break;
                case 2:
                    clip.setColor(65280);
                    break;
            }
            // Save current clip
            int clipX = clip.getClipX();
            int clipY = clip.getClipY();
            int clipWidth = clip.getClipWidth();
            int clipHeight = clip.getClipHeight();

            // Draw touch cursor circle at the first pointer's position
            clip.setClip((int)this.touchX[0] - 11, (int)this.touchY[0] - 11, 22, 22);
            // Draws a 20-pixel circle centered on the point; for example, a touch at (100, 50)
            // draws in the box from (90, 40), inside the clip box from (89, 39).
            clip.drawArc((int)this.touchX[0] - 10, (int)this.touchY[0] - 10, 20, 20, 0, 360);

            // Draw center dot
            clip.setColor(0);
            // The color stays 0 for the fifteen overlay stripes drawn below, at y = 0, 2, ..., 28.
            clip.fillRect((int)this.touchX[0] - 1, (int)this.touchY[0] - 1, 2, 2);

            // Draw debug overlay in top-left corner
            clip.setClip(0, 0, 101, 31);

            // Draw horizontal lines as the overlay background
            for (int n = 0; n < 30; n += 2)
                clip.drawLine(0, n, 100, n);

            // Draw touch coordinate readouts
            clip.setColor(16777215);
            // Prints the scaled float values, for example "TSX: 120.5"; it shows -1.0 while slot 0
            // has never been touched.
            clip.drawString("TSX: " + this.touchX[0], 1, 1, 0);
            clip.drawString("TSY: " + this.touchY[0], 1, 15, 0);

            // Restore original clip
            clip.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Invokes the reflected callback with the given pointer ID.
    public void invokeCallback(int pointerId)
    {
        // Every exception, whether from reflection, a null callback or the called method, is
        // caught and dropped, so the pointer call that follows still runs.
        try
        {
            // The ID is boxed because Method.invoke takes its arguments through an Object varargs
            // parameter.
            this.callback.invoke(this.canvas, new Integer(pointerId));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Each handled pointer gets the callback with its ID first and then its press, drag or release
     * call, so the callback always runs before the matching canvas call.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Lazy-init touch tracking arrays with default values
        if (this.touchX == null)
        {
            // Created on the first event rather than in the constructor, so paint shows nothing
            // before any touch.
            this.touchX = new float[GameCanvas.MAX_POINTERS];
            this.touchY = new float[GameCanvas.MAX_POINTERS];
            this.touchState = new int[GameCanvas.MAX_POINTERS];
            for (int i = 0; i < GameCanvas.MAX_POINTERS; i++)
            {
                this.touchX[i] = -1.0F;
                this.touchY[i] = -1.0F;
                this.touchState[i] = 1; // All pointers start as "released"
            }
        }

        // getActionMasked strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // their case labels whatever pointer index they carry.
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // Pointer IDs index the arrays directly, so every branch checks them against MAX_POINTERS;
        // an ID at or above it is skipped, not clamped.
        int pointerId = event.getPointerId(actionIndex);
        int pointerCount = event.getPointerCount();

        // Scaled coordinates for the primary pointer
        float x = event.getX(actionIndex) * GameCanvas.SCALE_X;
        // Only the action pointer's coordinates are computed here; the loops read the other
        // pointers' coordinates by index. For example, with a SCALE_X of 0.5 a raw x of 300
        // becomes 150.
        float y = event.getY(actionIndex) * GameCanvas.SCALE_Y;
        int index;
        int otherId;
        float otherX;
        float otherY;

        switch (action)
        {
            default:
                break;

            // Any extra pointers in the event are also reported as presses; the loop skips
            // actionIndex so the first pointer is not pressed twice.
            case MotionEvent.ACTION_DOWN:
                // Handle primary pointer press
                if (pointerId < GameCanvas.MAX_POINTERS)
                {
                    invokeCallback(pointerId);
                    // Coordinates are truncated toward zero for the canvas, but stored unrounded
                    // for paint and for later releases.
                    this.canvas.pointerPressed((int)x, (int)y);
                    this.touchX[pointerId] = x;
                    this.touchY[pointerId] = y;
                    this.touchState[pointerId] = 0; // Pressed
                }
                // Handle any additional simultaneous pointers
                if (pointerCount > 1)
                {
                    index = 0;
                    while (index < pointerCount)
                    {
                        // Skip the pointer already handled above
                        if (index != actionIndex && event.getPointerId(index) < GameCanvas.MAX_POINTERS)
                        {
                            otherId = event.getPointerId(index);
                            otherX = event.getX(index) * GameCanvas.SCALE_X;
                            otherY = event.getY(index) * GameCanvas.SCALE_Y;
                            invokeCallback(otherId);
                            this.canvas.pointerPressed((int)otherX, (int)otherY);
                            this.touchX[otherId] = otherX;
                            this.touchY[otherId] = otherY;
                            this.touchState[otherId] = 0; // Pressed
                        }
                        index += 1;
                    }
                }
                break;

            // The pointer at actionIndex is dragged here and every other in-range pointer in the
            // event in the loop, so each reported pointer gets exactly one drag call.
            case MotionEvent.ACTION_MOVE:
                // Handle primary pointer drag
                if (pointerId < GameCanvas.MAX_POINTERS)
                {
                    invokeCallback(pointerId);
                    this.canvas.pointerDragged((int)x, (int)y);
                    this.touchX[pointerId] = x;
                    this.touchY[pointerId] = y;
                    this.touchState[pointerId] = 2; // Dragged
                }
                // Handle any additional dragged pointers
                if (pointerCount > 1)
                {
                    index = 0;
                    while (index < pointerCount)
                    {
                        if (index != actionIndex && event.getPointerId(index) < GameCanvas.MAX_POINTERS)
                        {
                            otherId = event.getPointerId(index);
                            otherX = event.getX(index) * GameCanvas.SCALE_X;
                            otherY = event.getY(index) * GameCanvas.SCALE_Y;
                            invokeCallback(otherId);
                            this.canvas.pointerDragged((int)otherX, (int)otherY);
                            this.touchX[otherId] = otherX;
                            this.touchY[otherId] = otherY;
                            this.touchState[otherId] = 2; // Dragged
                        }
                        index += 1;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Handle primary pointer release
                if (pointerId < GameCanvas.MAX_POINTERS)
                {
                    invokeCallback(pointerId);
                    // Releases use the last stored position for that ID, not the event's x and y,
                    // so the release lands where the last press or drag was recorded.
                    this.canvas.pointerReleased((int)this.touchX[pointerId], (int)this.touchY[pointerId]);
                    this.touchState[pointerId] = 1; // Released
                }
                // Release all other active pointers
                if (pointerCount > 1)
                {
                    // Walks the slots rather than the event's pointers and releases every slot
                    // other than pointerId that is still pressed or dragged; for example, if slots
                    // 0 and 1 are pressed and ID 0 lifts, slot 1 also gets a release.
                    index = 0;
                    while (index < GameCanvas.MAX_POINTERS)
                    {
                        if (index != pointerId && this.touchState[index] != 1)
                        {
                            invokeCallback(index);
                            this.canvas.pointerReleased((int)this.touchX[index], (int)this.touchY[index]);
                            this.touchState[index] = 1; // Released
                        }
                        index += 1;
                    }
                }
                break;

            // The new pointer is pressed, and every other pointer in the event is reported as
            // dragged at its current position, so the canvas sees one press plus one drag per
            // finger already down.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Handle the new pointer's press
                if (pointerId < GameCanvas.MAX_POINTERS)
                {
                    invokeCallback(pointerId);
                    this.canvas.pointerPressed((int)x, (int)y);
                    this.touchX[pointerId] = x;
                    this.touchY[pointerId] = y;
                    this.touchState[pointerId] = 0; // Pressed
                }
                // Report the other pointers as dragged
                index = 0;
                while (index < pointerCount)
                {
                    if (index != actionIndex && event.getPointerId(index) < GameCanvas.MAX_POINTERS)
                    {
                        otherId = event.getPointerId(index);
                        otherX = event.getX(index) * GameCanvas.SCALE_X;
                        otherY = event.getY(index) * GameCanvas.SCALE_Y;
                        invokeCallback(otherId);
                        this.canvas.pointerDragged((int)otherX, (int)otherY);
                        this.touchX[otherId] = otherX;
                        this.touchY[otherId] = otherY;
                        this.touchState[otherId] = 2; // Dragged
                    }
                    index += 1;
                }
                break;

            // The lifted pointer is released at its stored position, and the loop excludes it by
            // actionIndex, so only the remaining pointers get a drag at their current event
            // coordinates.
            case MotionEvent.ACTION_POINTER_UP:
                // Handle the lifted pointer's release
                if (pointerId < GameCanvas.MAX_POINTERS)
                {
                    invokeCallback(pointerId);
                    this.canvas.pointerReleased((int)this.touchX[pointerId], (int)this.touchY[pointerId]);
                    this.touchState[pointerId] = 1; // Released
                }
                // Report the remaining pointers as dragged
                index = 0;
                while (index < pointerCount)
                {
                    if (index != actionIndex && event.getPointerId(index) < GameCanvas.MAX_POINTERS)
                    {
                        otherId = event.getPointerId(index);
                        otherX = event.getX(index) * GameCanvas.SCALE_X;
                        otherY = event.getY(index) * GameCanvas.SCALE_Y;
                        invokeCallback(otherId);
                        this.canvas.pointerDragged((int)otherX, (int)otherY);
                        this.touchX[otherId] = otherX;
                        this.touchY[otherId] = otherY;
                        this.touchState[otherId] = 2; // Dragged
                    }
                    index += 1;
                }
                break;
        }
        // Returns true even for actions that no case handles.
        return true;
    }
}
