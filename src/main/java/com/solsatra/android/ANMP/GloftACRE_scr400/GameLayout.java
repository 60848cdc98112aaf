/*
 * Derives layout constants from DesignSize and the screen size once, when the interface is
 * initialised, so later changes to DesignSize or GameState.screenWidth do not reach them.
 * centeredLeft and rightEdge20 keep whatever screen width held at that moment.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public abstract interface GameLayout {
  public static final int computedBase = computeBase();

  static int computeBase() {
    int base = 33;
    // Shifting 33 left by one doubles it, so computedBase is 66.
    base <<= 1;
    return base;
  }

  public static final int width = DesignSize.width;
  public static final int height = DesignSize.height;
  public static final int halfWidth = width >> 1;
  public static final int halfHeight = height >> 1;
  public static final int designWidth = width;
  public static final int designHeight = height;
  public static final int wideWidth = designWidth;
  public static final int wideHeight = designHeight;
  public static final int halfWideWidth = wideWidth >> 1;
  public static final int halfWideHeight = wideHeight >> 1;
  /**
   * With the default width of 400, threeFifthsWidth is 240 and twoFifthsWidth is 160, and with
   * height 240, threeQuartersHeight is 720>>2 = 180.
   */
  public static final int threeFifthsWidth = width * 3 / 5;
  public static final int twoFifthsWidth = (width << 1) / 5;
  public static final int threeQuartersHeight = height * 3 >> 2;
  public static final int[] colors = { 16777215, 15793920, 0 };
  public static final int[] sizes = { 1024, 896, 640 };
  public static final int innerWidth = width - 40;
  public static final int innerHeight = height - 40;
  public static final int lowerHeight = height - 260;
  public static final int[] palette = { -16777216, -65536, -1 };
  /**
   * With the default width, this is (400-40)/3 = 120.
   */
  public static final int thirdInnerWidth = (width - 40) / 3;
  public static final int fullWidth = width;
  public static final int halfHeightCopy = halfHeight;
  public static final int centeredLeft = (GameState.screenWidth - 215) >> 1;
  public static final int centerX = width >> 1;
  public static final int halfWidthAlt = width >> 1;
  public static final int rightEdge20 = GameState.screenWidth - 20;
}
