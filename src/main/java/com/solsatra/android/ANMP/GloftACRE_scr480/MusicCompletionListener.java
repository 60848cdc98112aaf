package com.solsatra.android.ANMP.GloftACRE_scr480;

import android.media.MediaPlayer;

// Listener that rewinds the track when playback completes.
class MusicCompletionListener implements MediaPlayer.OnCompletionListener
{
    final SoundManager soundManager; // reference to game sound manager

    MusicCompletionListener(SoundManager soundManager)
    {
        this.soundManager = soundManager;
    }

    /**
     * Seeking to 0 only rewinds; playback itself is not restarted by this listener.
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        // Set the restart delay
        this.soundManager.restartDelay = 300;
        // Seek back to the beginning of the track
        player.seekTo(0);
    }
}
