/*
 * Declares an exception subtype of ResourceException with no-argument and message constructors.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public class PrimaryScene
  extends ResourceException
{
  public PrimaryScene(String message) {}
  
  public PrimaryScene()
  {
  }
}
