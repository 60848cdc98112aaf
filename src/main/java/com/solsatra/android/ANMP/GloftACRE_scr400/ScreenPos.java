/*
 * Fixes the screen's centre X and a Y 16 above the bottom when initialised.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

abstract interface ScreenPos
{
  public static final int centerX = GameState.screenWidth >> 1;
  public static final int bottomY = GameState.screenHeight - 16;
}
