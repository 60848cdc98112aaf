package com.solsatra.android.ANMP.GloftACRE_scr480;

// ResourceException subtype; the message argument is ignored.
public class ErrorException extends ResourceException
{
    public ErrorException()
    {
    }

    /**
     * The string is dropped; only the implicit no-argument super constructor runs.
     */
    public ErrorException(String s)
    {
    }
}
