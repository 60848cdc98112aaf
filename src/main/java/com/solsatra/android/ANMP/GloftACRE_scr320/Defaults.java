/*
 * Declares an empty class with no fields or methods.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

class Defaults {
}
