package com.solsatra.android.ANMP.GloftACRE_scr480;

// Empty marker class with no fields or methods.
class EmptyHolder
{
}
