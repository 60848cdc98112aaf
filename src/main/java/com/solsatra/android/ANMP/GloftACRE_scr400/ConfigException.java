/*
 * Declares a checked exception type that carries no fields and adds no behaviour.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public class ConfigException
  extends Exception
{}
