/*
 * Turns Android MotionEvents into press, drag and release calls on a BaseCanvas, handing the
 * pointer id to a reflected Method before each call. Positions have the letterbox offsets from
 * Resources subtracted and are then scaled by BaseCanvas.scaleX and scaleY. Per-pointer arrays
 * hold each id's last position and state. They are created on the first event, so draw paints
 * nothing before any touch. draw shows a marker and a coordinate readout for pointer 0 only.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class ReflectTouchHandler implements TouchHandler {

    final BaseCanvas target;
    /**
     * Invoked on target with one Integer argument.
     */
    Method callback;
    /**
     * Indexed by pointer id, not by the pointer's index within the event; ids at or above
     * maxPointers are never stored.
     */
    private float[] touchX;
    private float[] touchY;
    /**
     * 0 after a press, 1 after a release, 2 after a drag.
     */
    private int[] touchState;

    public ReflectTouchHandler(BaseCanvas target, Method callback) {
        this.target = target;
        this.callback = callback;
    }

    // Passes the pointer id to the reflected callback before the event is dispatched.
    public void notifyPointer(int pointerId) {
        // Any failure of invoke, including an exception thrown inside the callback, is swallowed,
        // so the canvas call that follows still happens.
        try {
            this.callback.invoke(this.target, new Integer(pointerId));
        } catch (Exception e) {
        }

    }

    @Override
    public void draw(Graphics g) {
        if (this.touchX != null) {
            // One colour per state of pointer 0; any other state keeps the current colour.
            switch (this.touchState[0]) {
                case 0:
                    g.setColor(255);
                    break;
                case 1:
                    g.setColor(16711680);
                    break;
                case 2:
                    g.setColor(65280);
            }

            // The clip is saved here and restored at the end, because the marker and the readout
            // each narrow it first.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // A 22-pixel square centred on the touch is one pixel wider on each side than the
            // 20-pixel circle, so the circle's edge is not cut.
            g.setClip((int) this.touchX[0] - 11, (int) this.touchY[0] - 11, 22, 22);
            g.drawArc((int) this.touchX[0] - 10, (int) this.touchY[0] - 10, 20, 20, 0, 360);
            g.setColor(0);
            g.fillRect((int) this.touchX[0] - 1, (int) this.touchY[0] - 1, 2, 2);
            // Readout panel: a 101 by 31 clip at the top left, lines in colour 0 on even rows 0 to
            // 28, then two text lines at y 1 and 15.
            g.setClip(0, 0, 101, 31);

            for (int y = 0; y < 30; y += 2) {
                g.drawLine(0, y, 100, y);
            }

            g.setColor(16777215);
            g.drawString("TSX: " + this.touchX[0], 1, 1, 0);
            g.drawString("TSY: " + this.touchY[0], 1, 15, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every slot starts at (-1, -1) in state 1, so a release of a never-pressed pointer
        // reports (-1, -1).
        if (this.touchX == null) {
            this.touchX = new float[BaseCanvas.maxPointers];
            this.touchY = new float[BaseCanvas.maxPointers];
            this.touchState = new int[BaseCanvas.maxPointers];

            for (int i = 0; i < BaseCanvas.maxPointers; ++i) {
                this.touchX[i] = -1.0F;
                this.touchY[i] = -1.0F;
                this.touchState[i] = 1;
            }
        }

        // Masked codes follow MotionEvent: 0 down, 1 up, 2 move, 5 pointer down, 6 pointer up.
        // Others, such as 3 for cancel, change nothing.
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        int pointerCount = event.getPointerCount();
        int offsetX = 0;
        int offsetY = 0;
        // The offsets are nonzero only after Resources.setViewport found the display larger than
        // the design size.
        if (Resources.isLetterboxed()) {
            offsetX = Resources.offsetX;
            offsetY = Resources.offsetY;
        }

        // For example, with offsetX 40, raw x 440 and scaleX 0.5, x becomes (440 - 40) * 0.5 =
        // 200.
        float x = (event.getX(actionIndex) - (float) offsetX) * BaseCanvas.scaleX;
        float y = (event.getY(actionIndex) - (float) offsetY) * BaseCanvas.scaleY;
        int i;
        int otherId;
        float otherX;
        float otherY;
        switch (action) {
            case 0:
                // Ids at or above maxPointers are skipped, since they would index past the arrays.
                if (pointerId < BaseCanvas.maxPointers) {
                    this.notifyPointer(pointerId);
                    this.target.pointerPressed((int) x, (int) y);
                    this.touchX[pointerId] = x;
                    this.touchY[pointerId] = y;
                    this.touchState[pointerId] = 0;
                }

                // If the down event already reports several pointers, each other one is pressed at
                // its own scaled position.
                if (pointerCount > 1) {
                    for (i = 0; i < pointerCount; ++i) {
                        if (i != actionIndex && event.getPointerId(i) < BaseCanvas.maxPointers) {
                            otherId = event.getPointerId(i);
                            otherX = (event.getX(i) - (float) offsetX) * BaseCanvas.scaleX;
                            otherY = (event.getY(i) - (float) offsetY) * BaseCanvas.scaleY;
                            this.notifyPointer(otherId);
                            this.target.pointerPressed((int) otherX, (int) otherY);
                            this.touchX[otherId] = otherX;
                            this.touchY[otherId] = otherY;
                            this.touchState[otherId] = 0;
                        }
                    }
                }
                break;
            // Releases use the stored last position rather than the event's, so the canvas gets
            // the point it last saw for that pointer.
            case 1:
                if (pointerId < BaseCanvas.maxPointers) {
                    this.notifyPointer(pointerId);
                    this.target.pointerReleased((int) this.touchX[pointerId], (int) this.touchY[pointerId]);
                    this.touchState[pointerId] = 1;
                }

                // This loop walks all stored slots rather than the event's pointers, releasing any
                // not yet in state 1 so none is left pressed or dragging.
                if (pointerCount > 1) {
                    for (i = 0; i < BaseCanvas.maxPointers; ++i) {
                        if (i != pointerId && this.touchState[i] != 1) {
                            this.notifyPointer(i);
                            this.target.pointerReleased((int) this.touchX[i], (int) this.touchY[i]);
                            this.touchState[i] = 1;
                        }
                    }
                }
                break;
            // A move carries every pointer and its action index is 0, so index 0 is handled first
            // and the loop covers the rest.
            case 2:
                if (pointerId < BaseCanvas.maxPointers) {
                    this.notifyPointer(pointerId);
                    this.target.pointerDragged((int) x, (int) y);
                    this.touchX[pointerId] = x;
                    this.touchY[pointerId] = y;
                    this.touchState[pointerId] = 2;
                }

                if (pointerCount > 1) {
                    for (i = 0; i < pointerCount; ++i) {
                        if (i != actionIndex && event.getPointerId(i) < BaseCanvas.maxPointers) {
                            otherId = event.getPointerId(i);
                            otherX = (event.getX(i) - (float) offsetX) * BaseCanvas.scaleX;
                            otherY = (event.getY(i) - (float) offsetY) * BaseCanvas.scaleY;
                            this.notifyPointer(otherId);
                            this.target.pointerDragged((int) otherX, (int) otherY);
                            this.touchX[otherId] = otherX;
                            this.touchY[otherId] = otherY;
                            this.touchState[otherId] = 2;
                        }
                    }
                }
                break;
            // A new finger is pressed, and each other finger is reported as a drag at its current
            // position.
            case 5:
                if (pointerId < BaseCanvas.maxPointers) {
                    this.notifyPointer(pointerId);
                    this.target.pointerPressed((int) x, (int) y);
                    this.touchX[pointerId] = x;
                    this.touchY[pointerId] = y;
                    this.touchState[pointerId] = 0;
                }

                for (i = 0; i < pointerCount; ++i) {
                    if (i != actionIndex && event.getPointerId(i) < BaseCanvas.maxPointers) {
                        otherId = event.getPointerId(i);
                        otherX = (event.getX(i) - (float) offsetX) * BaseCanvas.scaleX;
                        otherY = (event.getY(i) - (float) offsetY) * BaseCanvas.scaleY;
                        this.notifyPointer(otherId);
                        this.target.pointerDragged((int) otherX, (int) otherY);
                        this.touchX[otherId] = otherX;
                        this.touchY[otherId] = otherY;
                        this.touchState[otherId] = 2;
                    }
                }
                break;
            // The lifting finger is released at its stored position; the fingers still down get
            // drags, skipping the lifting one by its action index.
            case 6:
                if (pointerId < BaseCanvas.maxPointers) {
                    this.notifyPointer(pointerId);
                    this.target.pointerReleased((int) this.touchX[pointerId], (int) this.touchY[pointerId]);
                    this.touchState[pointerId] = 1;
                }

                for (i = 0; i < pointerCount; ++i) {
                    if (i != actionIndex && event.getPointerId(i) < BaseCanvas.maxPointers) {
                        otherId = event.getPointerId(i);
                        otherX = (event.getX(i) - (float) offsetX) * BaseCanvas.scaleX;
                        otherY = (event.getY(i) - (float) offsetY) * BaseCanvas.scaleY;
                        this.notifyPointer(otherId);
                        this.target.pointerDragged((int) otherX, (int) otherY);
                        this.touchX[otherId] = otherX;
                        this.touchY[otherId] = otherY;
                        this.touchState[otherId] = 2;
                    }
                }
        }

        // Returning true for every action keeps the later events of the gesture coming to this
        // handler.
        return true;
    }
}
