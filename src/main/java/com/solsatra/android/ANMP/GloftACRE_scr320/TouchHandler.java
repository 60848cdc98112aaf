/*
 * Pairs touch-event handling with an overlay draw step.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.view.MotionEvent;

interface TouchHandler {

    void draw(Graphics g);

    boolean onTouchEvent(MotionEvent evt);
}
