/*
 * Two constants from GameScreen: half the width, and the height less 16.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

interface Pausable {

    int halfWidth = GameScreen.screenWidth >> 1;
    int bottomHeight = GameScreen.screenHeight - 16;
}
