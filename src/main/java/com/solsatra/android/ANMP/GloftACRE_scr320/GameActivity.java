package com.solsatra.android.ANMP.GloftACRE_scr320;

// Main game activity, singleton instance of the game
public class GameActivity extends BaseActivity
{
    /**
     * Static, so it outlives this activity object; a later activity instance reuses it instead of
     * creating a new one.
     */
    private static GameScreen gameState; // Static reference to the running game state
    private boolean initialized;        // Flag to ensure one-time initialization

    public static GameActivity instance; // Singleton instance of the activity

    // Assigns this activity to the static instance reference
    private void setInstance()
    {
        GameActivity.instance = this;
    }

    // Sets the instance once, creates and starts the game state on first call, then updates it.
    @Override
    public final void onStart()
    {
        super.onStart();
        // Ensure instance is set only once
        if (this.initialized != true)
        {
            // instance is assigned on this object's first onStart only; a newer activity object
            // replaces it on its own first start.
            this.initialized = true;
            this.setInstance();
        }

        // Initialize game state if not already done
        if (gameState == null)
        {
            // Create a new GameState, passing this activity and the object from SceneManager
            gameState = new GameScreen(this, SceneManager.create(this));
            // Start the game state
            gameState.start2();
        }

        // Update the game state
        gameState.resume();
    }

    // Pauses the game screen.
    @Override
    public final void onStop()
    {
        super.onStop();
        // The static reference is left set, so the next onStart skips creation and only calls
        // resume().
        gameState.pauseGame();
    }
}
