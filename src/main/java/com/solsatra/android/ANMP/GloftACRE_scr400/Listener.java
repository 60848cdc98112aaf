/*
 * Holds constant lookup tables as interface fields: three short tables of 32 values each, three
 * starting values with matching rows of eight, an int list of 22 pairs and an ascending list of
 * five shorts.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public abstract interface Listener
{
  public static final short[][] tables = {
    { 1, 100, 75, -4, 1, 120, 100, -1, 1, 120, 150, 0, 1, 200, 175, 1, 1, 200, 200, 2, 2, 250, 200, -2, 2, 250, 220, -1, 2, 300, 250, 0 },
    { 2, 7, 250, 1, 2, 7, 250, 2, 3, 7, 275, -2, 3, 7, 275, -1, 3, 7, 300, 0, 3, 7, 300, 1, 3, 7, 310, 2, 4, 7, 320, -2 },
    { 4, 7, 350, -1, 4, 7, 360, 0, 4, 7, 370, 1, 5, 7, 375, -2, 5, 7, 400, -1, 5, 7, 400, 0, 5, 7, 450, 2, 5, 7, 450, 4 } };
  public static final short[] firsts = { 10240, 10253, 10266 };
  /**
   * Each row holds eight consecutive values that start two above the matching firsts entry, so
   * 10240 leads to 10242 through 10249.
   */
  public static final short[][] rows = { { 10242, 10243, 10244, 10245, 10246, 10247, 10248, 10249 }, { 10255, 10256, 10257, 10258, 10259, 10260, 10261, 10262 }, { 10268, 10269, 10270, 10271, 10272, 10273, 10274, 10275 } };
  /**
   * The values come in pairs, and the second member of each pair never decreases, running from 1
   * to 9.
   */
  public static final int[] entries = { 513, 1, 436, 2, 430, 2, 453, 4, 456, 4, 353, 4, 628, 5, 630, 5, 633, 5, 67, 6, 20, 6, 29, 6, 55, 6, 154, 6, 68, 6, 169, 6, 999, 7, 720, 8, 204, 8, 294, 8, 16, 9, 70, 9 };
  public static final short[] levels = { 0, 150, 330, 726, 1600 };
}
