/*
 * Fixes marker positions from the screen size when the interface is initialised. markerGap is
 * (H-20)-(H-60)-10-20 = 10 for any height H.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

abstract interface Marker
{
  public static final int markerRight = GameState.screenWidth - 20;
  public static final int markerBottomOffset60 = GameState.screenHeight - 60;
  public static final int markerBottomOffset20 = GameState.screenHeight - 20;
  public static final int markerGap = markerBottomOffset20 - markerBottomOffset60 - 10 - 20;
  public static final int markerRightOffset30 = GameState.screenWidth - 30;
  public static final int markerCenterY = GameState.screenHeight >> 1;
}
