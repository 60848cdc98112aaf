package com.solsatra.android.ANMP.GloftACRE_scr480;

// Checked exception used by the game; the message argument is ignored.
public class GameException extends Exception
{
    /**
     * Messages are discarded: both constructors call super(), so getMessage() returns null.
     */
    public GameException()
    {
    }

    public GameException(String s)
    {
    }
}
