/*
 * Holds one constant table of twelve ints, laid out in pairs.
 */
package com.solsatra.android.ANMP.GloftACRE_scr480;

// Constant index table.
interface BitmapFont
{
    int[] INDEX =
    {
        6, 2,
        4, 0,
        5, 6,
        8, 22,
        26, 12,
        9, 2
    };
}
