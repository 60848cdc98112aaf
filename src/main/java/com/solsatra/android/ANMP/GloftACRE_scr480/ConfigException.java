package com.solsatra.android.ANMP.GloftACRE_scr480;

// Checked exception without a message.
public class ConfigException extends Exception
{
}
