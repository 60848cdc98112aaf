/*
 * Marker interface with no members.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public interface Tag {
}
