/*
 * Declares an empty public interface that has no members.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public abstract interface Marker2
{
}
