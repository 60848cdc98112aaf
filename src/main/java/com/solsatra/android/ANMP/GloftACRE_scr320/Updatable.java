/*
 * Margins and offsets measured in from GameScreen's width and height, fixed when the interface
 * initializes.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

interface Updatable {

    int rightMargin = GameScreen.screenWidth - 20;
    int topOffset = GameScreen.screenHeight - 60;
    int bottomOffset = GameScreen.screenHeight - 55;
    int leftOffset = GameScreen.screenWidth - 30;
    int halfHeight = GameScreen.screenHeight >> 1;
}
