/*
 * Turns Android touch events into press, drag and release calls on a TouchSurface, and keeps the
 * last scaled position and state of each pointer id below MAX_POINTERS. Each coordinate has
 * GameContext's centring offset removed and is then scaled by SCALE_X or SCALE_Y. Before each
 * owner call, notifyPointer passes the pointer id to the reflective callback. Once any event has
 * arrived, draw overlays a marker and the coordinate text for pointer 0.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class TouchHandler implements BaseGameCanvas {
  final TouchSurface owner;
  /**
   * Per-pointer state is 0 pressed, 1 released or 2 dragging; the three arrays are created on the
   * first touch event.
   */
  private int[] touchState;
  Method callback;
  private float[] touchX;
  private float[] touchY;

  public TouchHandler(TouchSurface owner, Method callback)
  {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void draw(ClipRegion region)
  {
    // The arrays do not exist until the first touch event, so there is nothing to draw.
    if (touchX == null) {
      return;
    }
    // The colour follows pointer 0's state, with a different colour for each state.
    switch (touchState[0]) {
    case 0:
      region.setColor(255);
      break;
    case 1:
      region.setColor(16711680);
      break;
    case 2:
      region.setColor(65280);
    }

    // The caller's clip is saved here and restored at the end, so later drawing is not cut off.
    int clipX = region.clipX();
    int clipY = region.clipY();
    int clipW = region.clipWidth();
    int clipH = region.clipHeight();
    int drawX = (int)touchX[0] - 10;
    int drawY = (int)touchY[0] - 10;

    // A 22-pixel clip fits the 20-pixel circle around the touch point, with one pixel to spare on
    // each side.
    region.setClip(drawX - 1, drawY - 1, 22, 22);
    region.drawArc(drawX, drawY, 20, 20, 0, 360);
    region.setColor(0);
    region.fillRect(drawX + 9, drawY + 9, 2, 2);

    // Draws every other row of a 101 by 31 box behind the two lines of coordinate text.
    region.setClip(0, 0, 101, 31);
    for (int r = 0; r < 30; r += 2)
      region.drawLine(0, r, 100, r);
    region.setColor(16777215);
    region.drawString("TSX: " + touchX[0], 1, 1, 0);
    region.drawString("TSY: " + touchY[0], 1, 15, 0);

    region.setClip(clipX, clipY, clipW, clipH);
  }

  public void notifyPointer(int id)
  {
    try {
      // Exceptions from the reflective call are swallowed, so event handling goes on.
      callback.invoke(owner, new Integer(id));
    }
    catch (Exception ex) {
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // On first use, every pointer starts at -1,-1 in the released state.
    if (touchX == null) {
      touchX = new float[TouchSurface.MAX_POINTERS];
      touchY = new float[TouchSurface.MAX_POINTERS];
      touchState = new int[TouchSurface.MAX_POINTERS];
      for (int i = 0; i < TouchSurface.MAX_POINTERS; i++) {
        touchX[i] = -1.0F;
        touchY[i] = -1.0F;
        touchState[i] = 1;
      }
    }
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    int pid = event.getPointerId(index);
    int pointerCount = event.getPointerCount();

    // Offsets stay 0 unless init centred the design area, and then raw coordinates go straight
    // into scaling.
    int offsetX = 0;
    int offsetY = 0;
    if (GameContext.isOffsetApplied()) {
      offsetX = GameContext.offsetX;
      offsetY = GameContext.offsetY;
    }

    // Example: with offsetX 27 and SCALE_X 1, a raw x of 127 becomes 100.
    float sx = (event.getX(index) - offsetX) * TouchSurface.SCALE_X;
    float sy = (event.getY(index) - offsetY) * TouchSurface.SCALE_Y;

    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        // Ids at or above MAX_POINTERS are skipped because they would index past the arrays.
        if (pid < TouchSurface.MAX_POINTERS) {
          notifyPointer(pid);
          owner.onPress((int) sx, (int) sy);
          touchX[pid] = sx;
          touchY[pid] = sy;
          touchState[pid] = 0;
        }

        // Any other pointers in the event are also reported as presses at their current positions.
        if (pointerCount > 1) {
          for (int i = 0; i < pointerCount; i++) {
            if (i != index && event.getPointerId(i) < TouchSurface.MAX_POINTERS) {
              int otherId = event.getPointerId(i);
              float otherX = (event.getX(i) - offsetX) * TouchSurface.SCALE_X;
              float otherY = (event.getY(i) - offsetY) * TouchSurface.SCALE_Y;
              notifyPointer(otherId);
              owner.onPress((int) otherX, (int) otherY);
              touchX[otherId] = otherX;
              touchY[otherId] = otherY;
              touchState[otherId] = 0;
            }
          }
        }
        break;
      }
      // Every pointer in the event that has a tracked id is moved to its new position with state
      // 2.
      case MotionEvent.ACTION_MOVE: {
        if (pid < TouchSurface.MAX_POINTERS) {
          notifyPointer(pid);
          owner.onDrag((int) sx, (int) sy);
          touchX[pid] = sx;
          touchY[pid] = sy;
          touchState[pid] = 2;
        }

        if (pointerCount > 1) {
          for (int i = 0; i < pointerCount; i++) {
            if (i != index && event.getPointerId(i) < TouchSurface.MAX_POINTERS) {
              int otherId = event.getPointerId(i);
              float otherX = (event.getX(i) - offsetX) * TouchSurface.SCALE_X;
              float otherY = (event.getY(i) - offsetY) * TouchSurface.SCALE_Y;
              notifyPointer(otherId);
              owner.onDrag((int) otherX, (int) otherY);
              touchX[otherId] = otherX;
              touchY[otherId] = otherY;
              touchState[otherId] = 2;
            }
          }
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        if (pid < TouchSurface.MAX_POINTERS) {
          notifyPointer(pid);
          // The release uses the stored position, not the event's, so it matches the last press or
          // drag.
          owner.onRelease((int) touchX[pid], (int) touchY[pid]);
          touchState[pid] = 1;
        }

        // This loop walks the stored ids instead of the event's pointers and releases any that are
        // still down.
        if (pointerCount > 1) {
          for (int i = 0; i < TouchSurface.MAX_POINTERS; i++) {
            if (i != pid && touchState[i] != 1) {
              notifyPointer(i);
              owner.onRelease((int) touchX[i], (int) touchY[i]);
              touchState[i] = 1;
            }
          }
        }
        break;
      }
      // The new pointer is pressed, while pointers that are already down are reported as drags.
      case MotionEvent.ACTION_POINTER_DOWN: {
        if (pid < TouchSurface.MAX_POINTERS) {
          notifyPointer(pid);
          owner.onPress((int) sx, (int) sy);
          touchX[pid] = sx;
          touchY[pid] = sy;
          touchState[pid] = 0;
        }

        for (int i = 0; i < pointerCount; i++) {
          if (i != index && event.getPointerId(i) < TouchSurface.MAX_POINTERS) {
            int otherId = event.getPointerId(i);
            float otherX = (event.getX(i) - offsetX) * TouchSurface.SCALE_X;
            float otherY = (event.getY(i) - offsetY) * TouchSurface.SCALE_Y;
            notifyPointer(otherId);
            owner.onDrag((int) otherX, (int) otherY);
            touchX[otherId] = otherX;
            touchY[otherId] = otherY;
            touchState[otherId] = 2;
          }
        }
        break;
      }
      // The lifted pointer is released at its stored position, and the remaining pointers are
      // reported as drags at their current positions.
      case MotionEvent.ACTION_POINTER_UP: {
        if (pid < TouchSurface.MAX_POINTERS) {
          notifyPointer(pid);
          owner.onRelease((int) touchX[pid], (int) touchY[pid]);
          touchState[pid] = 1;
        }

        for (int i = 0; i < pointerCount; i++) {
          if (i != index && event.getPointerId(i) < TouchSurface.MAX_POINTERS) {
            int otherId = event.getPointerId(i);
            float otherX = (event.getX(i) - offsetX) * TouchSurface.SCALE_X;
            float otherY = (event.getY(i) - offsetY) * TouchSurface.SCALE_Y;
            notifyPointer(otherId);
            owner.onDrag((int) otherX, (int) otherY);
            touchX[otherId] = otherX;
            touchY[otherId] = otherY;
            touchState[otherId] = 2;
          }
        }
        break;
      }
    }
    // Every event is consumed, whatever its action.
    return true;
  }
}
