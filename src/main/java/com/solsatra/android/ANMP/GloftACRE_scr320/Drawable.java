/*
 * Interface holding one shared constant array of twelve ints.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

interface Drawable {

    int[] sequence = {6, 2, 4, 0, 5, 6, 8, 22, 26, 12, 9, 2};
}
