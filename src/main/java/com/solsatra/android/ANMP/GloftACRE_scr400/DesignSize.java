/*
 * Holds the design resolution, 400 by 240, as mutable static fields.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

final class DesignSize
{
  public static int width = 400;
  public static int height = 240;
}
