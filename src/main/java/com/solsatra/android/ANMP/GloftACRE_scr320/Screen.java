/*
 * Layout constants read once from ScreenSize when the interface initializes, so later changes to
 * ScreenSize do not move them. With the default 320 by 240: centerX 160, panelWidth 192,
 * panelOffset 128 + 40 = 168, itemWidth 280 / 3 = 93.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public interface Screen {

    int screenWidth = ScreenSize.width;
    int screenHeight = ScreenSize.height;
    int centerX = screenWidth >> 1;
    int centerY = screenHeight >> 1;
    int fullWidth = screenWidth;
    int fullHeight = screenHeight;
    int doubleWidth = fullWidth;
    int doubleHeight = fullHeight;
    int halfDoubleWidth = doubleWidth >> 1;
    int halfDoubleHeight = doubleHeight >> 1;
    int gapSize = computeGapSize();
    int panelWidth = screenWidth * 3 / 5;
    int panelOffset = (screenWidth << 1) / 5 + 40;
    int[] gradientColors = {16777215, 15793920, 0};
    int[] speeds = {896, 640, 384};
    int contentWidth = screenWidth - 40;
    int contentHeight = screenHeight - 40;
    int bottomY = screenHeight - 20 - 240;
    int[] colorPalette = {-16777216, -65536, -1};
    int itemWidth = (screenWidth - 40) / 3;
    int maxX = screenWidth;
    int maxCenterY = centerY;
    /**
     * Reads GameScreen's width rather than ScreenSize, and subtracts 215 before halving because -
     * binds tighter than >>.
     */
    int buttonX = GameScreen.screenWidth - 215 >> 1;
    int upArrowX = screenWidth >> 1;
    int downArrowX = screenWidth >> 1;
    int bottomMargin = GameScreen.screenWidth - 20;

    static int computeGapSize() {
        return 66;
    }
}
