/*
 * When playback completes, sets the owner's replayDelay to 300 and rewinds the player to the
 * start, without restarting it here.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import android.media.MediaPlayer;

class MusicCompletionListener implements MediaPlayer.OnCompletionListener {
  MusicCompletionListener(final SoundPlayer owner) {
    this.owner = owner;
  }
  
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    this.owner.replayDelay = 300;
    mp.seekTo(0);
  }
  
  final SoundPlayer owner;
}
