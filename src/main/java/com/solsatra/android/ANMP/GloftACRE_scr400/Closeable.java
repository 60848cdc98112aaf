/*
 * Holds one constant table of int values, shared through an interface field.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

abstract interface Closeable
{
  public static final int[] values = { 6, 2, 4, 0, 5, 6, 8, 22, 26, 12, 9, 2 };
}
