package com.solsatra.android.ANMP.GloftACRE_scr480;

/**
 * Interface fields are static final, fixed from GameState's canvas size when first read; later
 * changes are not seen.
 */
interface KeyListener
{
    // Half of the canvas height
    int halfHeight = GameState.canvasHeight >> 1;

    // Canvas width minus 28
    int rightMargin = GameState.canvasWidth - 28;
}
