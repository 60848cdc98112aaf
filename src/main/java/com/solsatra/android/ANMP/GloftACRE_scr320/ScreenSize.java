/*
 * Static screen size, defaulting to 320 by 240, read by Screen.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

final class ScreenSize {

    public static int width = 320;
    public static int height = 240;
}
