package com.solsatra.android.ANMP.GloftACRE_scr480;

// Runnable that switches the activity's content view
// to the game state's view.
class ContentViewRunnable implements Runnable
{
    final SceneManager sceneManager; // reference to the scene manager instance

    ContentViewRunnable(SceneManager sceneManager)
    {
        this.sceneManager = sceneManager;
    }

    /**
     * Activity.setContentView must be called on the UI thread, so post this Runnable there rather
     * than running it directly.
     */
    @Override
    public void run()
    {
        // Set the content view of the activity to the game state's view
        sceneManager.activity.setContentView(SceneManager.gameState.view);

        // Update the activity's current state to reflect the new game state
        sceneManager.activity.currentState = SceneManager.gameState;
    }
}
