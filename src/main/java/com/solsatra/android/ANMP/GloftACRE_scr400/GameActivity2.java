/*
 * On each resume, builds one shared GameState the first time it is needed and then ticks it; on
 * pause, calls the static GameState.shutdown.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

public class GameActivity2
  extends BaseActivity
{
  private boolean initialized;
  private static GameState gameState;
  public static GameActivity2 current;
  
  private void markCurrent()
  {
    current = this;
  }
  
  @Override
  public final void onResume()
  {
    if (!this.initialized) {
      this.initialized = true;
      markCurrent();
    }
    // gameState is static, so it outlives this activity instance and is built here only while it
    // is still null.
    if (gameState == null)
    {
      SceneManager sceneManager = SceneManager.create(this);
      gameState = new GameState(this, sceneManager);
      gameState.init();
    }
    gameState.tick();
  }
  
  @Override
  public final void onPause()
  {
    GameState.shutdown();
  }
}
