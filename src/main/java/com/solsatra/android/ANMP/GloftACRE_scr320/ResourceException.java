/*
 * PlayerException subclass with a no-argument and a String constructor.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public class ResourceException extends PlayerException {

    public ResourceException() {
    }

    public ResourceException(String message) {
    }
}
