package com.solsatra.android.ANMP.GloftACRE_scr480;

// Empty marker interface.
public interface Marker
{
}
