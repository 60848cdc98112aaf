/*
 * PlayerException subclass with a no-argument and a String constructor.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public class NetworkException extends PlayerException {

    public NetworkException() {
    }

    public NetworkException(String message) {
    }
}
