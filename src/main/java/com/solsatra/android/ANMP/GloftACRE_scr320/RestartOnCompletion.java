/*
 * When playback ends, sets the owner's restartPosition to 300 and rewinds the MediaPlayer to the
 * start.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.media.MediaPlayer;

class RestartOnCompletion implements MediaPlayer.OnCompletionListener {

    final SoundPlayer owner;

    RestartOnCompletion(SoundPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        this.owner.restartPosition = 300;
        player.seekTo(0);
    }
}
