/*
 * Holds two constant int tables, glyphs and extras, for code in this package. The references are
 * final, but any package code can still change their elements.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

abstract interface GlyphData
{
  public static final int[] glyphs = { 11, 0, 0, 1, 0, 0, 6, 0, 0, 2, 0, 0, 7, 0, 0, 3, 0, 0, 5, 0, 0, 4, 0, 0, 0, 0, 0, 9, 0, 0, 13, 2, 1, -1, 2, 3, 27, 2, 2, 24, 2, 2, 16, 2, 1, 16, 1, 8, 17, 1, 6, 12, 1, 6, 34, 1, 8, 19, 1, 6, 23, 1, 8, 22, 1, 6, 21, 1, 6, 14, 1, 7, 15, 1, 6, 18, 1, 8, 28, 1, 8, 30, 1, 8, 33, 1, 7, 19, 1, 8, 20, 1, 6, 25, 2, 2, 26, 1, 6, 29, 1, 6, 20, 1, 7, 32, 1, 7, 35, 1, 6, 27, 1, 7, 22, 2, 1, 17, 1, 8, 36, 1, 7, 18, 2, 3, 31, 1, 8, 46, 2, 0, -1, 0, 0, 37, 1, 7, 38, 2, 3, -1, 1, 3, 39, 1, 8, -1, 2, 3, 40, 1, 8, -1, 1, 3, 41, 1, 1, 42, 1, 7, 43, 2, 2, 44, 2, 1, 1, 0, 1 };
  public static final int[] extras = { 1, 56, 4, 2, 1, 3, 4, 56, 2 };
}
