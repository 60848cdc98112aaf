/*
 * Declares an empty package-private class that has no members.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

class EmptyHolder {}
