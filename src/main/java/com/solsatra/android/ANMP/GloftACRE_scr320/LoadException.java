/*
 * Checked exception with a no-argument and a String constructor.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public class LoadException extends Exception {
    public LoadException() {
    }

    public LoadException(String message) {
    }
}
