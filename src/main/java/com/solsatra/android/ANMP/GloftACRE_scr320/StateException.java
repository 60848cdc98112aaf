/*
 * Checked exception with only a no-argument constructor.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public class StateException extends Exception {

    public StateException() {
    }
}
