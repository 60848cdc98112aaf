/*
 * Declares a checked exception type with no-argument and message constructors.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public class GameException
  extends Exception
{
  public GameException(String message) {}
  
  public GameException()
  {
  }
}
