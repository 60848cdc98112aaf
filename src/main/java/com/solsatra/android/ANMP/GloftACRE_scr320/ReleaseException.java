package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Thrown when a record store that is not open is closed (J2ME RecordStoreNotOpenException).
 */
public class ReleaseException extends PlayerException {

    public ReleaseException() {
    }
}
