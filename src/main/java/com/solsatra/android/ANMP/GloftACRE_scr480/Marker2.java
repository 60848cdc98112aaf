/*
 * Holds constant tables shared as interface fields: three rows of level data, base IDs with
 * matching ID groups, a flat list read in pairs, and ascending thresholds.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

// Constant data tables.
public interface Marker2
{
    // Three rows of 32 values, laid out in groups of four.
    short[][] LEVEL_TABLE =
    {
        {
            1,100,75,-4,  1,120,100,-1,  1,120,150,0,  1,200,175,1,
            1,200,200,2,  2,250,200,-2,   2,250,220,-1, 2,300,250,0
        },
        {
            2,7,250,1,    2,7,250,2,    3,7,275,-2,  3,7,275,-1,
            3,7,300,0,    3,7,300,1,    3,7,310,2,   4,7,320,-2
        },
        {
            4,7,350,-1,   4,7,360,0,    4,7,370,1,   5,7,375,-2,
            5,7,400,-1,   5,7,400,0,    5,7,450,2,   5,7,450,4
        }
    };

    /**
     * Each group in ID_GROUPS starts two above the base ID at the same index and runs through
     * eight consecutive values; for example, 10240 pairs with 10242 to 10249.
     */
    short[] BASE_IDS = { 10240, 10253, 10266 };

    // Three groups of eight IDs.
    short[][] ID_GROUPS =
    {
        {10242,10243,10244,10245,10246,10247,10248,10249},
        {10255,10256,10257,10258,10259,10260,10261,10262},
        {10268,10269,10270,10271,10272,10273,10274,10275}
    };

    /**
     * Twenty-two pairs, in which the second value of each pair never decreases along the list and
     * runs from 1 up to 9.
     */
    int[] ENTRIES =
    {
        513,1,436,2,
        430,2,453,4,
        456,4,353,4,
        628,5,630,5,
        633,5,67,6,
        20,6,29,6,
        55,6,154,6,
        68,6,169,6,
        999,7,720,8,
        204,8,294,8,
        16,9,70,9
    };

    /**
     * Five ascending values starting at 0.
     */
    short[] THRESHOLDS =
    {
        0,150,330,726,1600
    };
}
