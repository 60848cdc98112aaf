/*
 * Collects layout constants for a 480 by 320 design size, plus values derived from it by halving,
 * fractions and fixed margins. Most fields are computed from WIDTH and HEIGHT, so changing those
 * initializers shifts them all. TOP_OFFSET and BOTTOM_OFFSET instead use whatever
 * GameState.canvasHeight holds when this interface is initialized.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

// Design-width and design-height constants used for layout calculation.
public interface DesignSize
{
    /**
     * The three base sizes come from static methods rather than literals, so they are not
     * compile-time constants and are not copied into other classes' compiled code.
     */
    int ROW_HEIGHT = initRowHeight();
    static int initRowHeight() { return 66; }

    int WIDTH = initWidth();
    static int initWidth() { return 480; }

    int HEIGHT = initHeight();
    static int initHeight() { return 320; }

    /**
     * Shifting right by one halves the value: 480 gives 240 and 320 gives 160.
     */
    int HALF_WIDTH = DesignSize.WIDTH >> 1;
    int HALF_HEIGHT = DesignSize.HEIGHT >> 1;

    int SCREEN_WIDTH = DesignSize.WIDTH;
    int SCREEN_HEIGHT = DesignSize.HEIGHT;
    int LAYOUT_WIDTH = DesignSize.SCREEN_WIDTH;
    int LAYOUT_HEIGHT = DesignSize.SCREEN_HEIGHT;
    int LAYOUT_HALF_WIDTH = DesignSize.LAYOUT_WIDTH >> 1;
    int LAYOUT_HALF_HEIGHT = DesignSize.LAYOUT_HEIGHT >> 1;
    /**
     * Multiplying before dividing keeps precision: 480*3/5 is 288 and 480*2/5 is 192.
     */
    int THREE_FIFTHS_WIDTH = DesignSize.WIDTH * 3 / 5;
    int TWO_FIFTHS_WIDTH = DesignSize.WIDTH * 2 / 5;

    // Colors: white, yellow, black
    int[] COLORS_A = { 16777215, 15793920, 0 };
    int[] SIZES = { 896, 640, 384 };

    /**
     * These margins work out to 397, 237, 60 and 280.
     */
    int WIDTH_MINUS_83 = DesignSize.WIDTH - 83;
    int HEIGHT_MINUS_83 = DesignSize.HEIGHT - 83;
    int HEIGHT_MINUS_260 = DesignSize.HEIGHT - 260;
    int HEIGHT_MINUS_40 = DesignSize.HEIGHT - 40;

    // Opaque colors: black, red, white
    int[] COLORS_B = { -16777216, -65536, -1 };
    /**
     * Integer division drops the remainder: (480-56)/3 is 424/3, giving 141.
     */
    int SPACING = (DesignSize.WIDTH - 56) / 3;

    int WIDTH_C = DesignSize.WIDTH;
    int HALF_HEIGHT_C = DesignSize.HALF_HEIGHT;
    // Half of the canvas height minus 430
    int TOP_OFFSET = GameState.canvasHeight - 430 >> 1;

    int HALF_WIDTH_C = DesignSize.WIDTH >> 1;
    int HALF_WIDTH_D = DesignSize.WIDTH >> 1;
    // Canvas height minus 35
    int BOTTOM_OFFSET = (GameState.canvasHeight - 35);
}
