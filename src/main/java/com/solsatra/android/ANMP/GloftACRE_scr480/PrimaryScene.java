package com.solsatra.android.ANMP.GloftACRE_scr480;

// ResourceException subtype; the message argument is ignored.
public class PrimaryScene extends ResourceException
{
    public PrimaryScene()
    {
    }

    /**
     * The string is dropped; only the implicit no-argument super constructor runs.
     */
    public PrimaryScene(String s)
    {
    }
}
