package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Failure of a record store or a sound player (the J2ME RecordStoreException and MediaException
 * roles).
 */
public class PlayerException extends Exception {

    public PlayerException() {
    }

    public PlayerException(String message) {
        super(message);
    }
}
