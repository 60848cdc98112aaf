/*
 * When run, puts the game state's loading view on the scene's activity and then records that state
 * as the activity's current one.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

class ContentViewRunnable
  implements Runnable
{
  ContentViewRunnable(SceneManager scene)
  {
    this.scene = scene;
  }
  
  @Override
  public void run()
  {
    this.scene.activity.setContentView(SceneManager.gameState.loadingView);
    this.scene.activity.currentState = SceneManager.gameState;
  }
  
  final SceneManager scene;
}
