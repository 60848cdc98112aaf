package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays one sound held in memory (e.g. WAV bytes) through an Android MediaPlayer, with the J2ME
 * player states and loop count.
 */
public class SoundPlayer implements PlayerControl, MediaPlayer.OnSeekCompleteListener {
    // The J2ME player state that getState returns: CLOSED 0, UNREALIZED 100, REALIZED 200,
    // PREFETCHED 300, STARTED 400. RestartOnCompletion sets it back to 300 at the end.
    int restartPosition;
    private final MediaPlayer player;
    private int loopCount = 1;
    private int loopsLeft;
    private boolean paused;
    // Playback rate in thousandths of a percent (J2ME RateControl): 100000 is normal speed.
    private int rate = 100000;

    /**
     * Prepares the sound for playing. A sound the platform cannot read throws here (IOException,
     * or IllegalArgumentException/IllegalStateException from MediaPlayer).
     */
    public SoundPlayer(byte[] data) throws IOException {
        player = new MediaPlayer();
        player.setDataSource(new ByteSource(data));
        player.setOnCompletionListener(new RestartOnCompletion(this));
        player.setOnSeekCompleteListener(this);
        player.prepare();
        // Ready to start at once: PREFETCHED.
        restartPosition = 300;
    }

    public void close() {
        player.release();
        restartPosition = 0;
    }

    public int getState() {
        return restartPosition;
    }

    // Plays from the current position; the loop count starts again.
    public void start() {
        if (restartPosition != 400) {
            loopsLeft = loopCount;
            paused = false;
            player.start();
            restartPosition = 400;
            applyRate();
        }
    }

    // Stops and rewinds, so the next start plays from the beginning.
    public void stop() {
        if (restartPosition == 400) {
            player.pause();
        }
        loopsLeft = 0;
        paused = false;
        player.seekTo(0);
        restartPosition = 300;
    }

    // Stops where it is; resume goes on from there.
    public void pause() {
        if (restartPosition == 400) {
            player.pause();
            paused = true;
            restartPosition = 300;
        }
    }

    // Goes on after pause, and only then.
    public void resume() {
        if (paused) {
            paused = false;
            player.start();
            restartPosition = 400;
            applyRate();
        }
    }

    // Position in microseconds, as in J2ME; returns the position set.
    public long seekPosition(long position) {
        int millis = (int) (position / 1000);
        player.seekTo(millis);
        return (long) millis * 1000;
    }

    // Speed in thousandths of a percent: 100000 plays at normal speed, 50000 at half.
    public void setSpeed(int speed) {
        rate = speed;
        if (restartPosition == 400) {
            applyRate();
        }
    }

    // How many times start plays the sound; -1 repeats until stopped.
    public void setLoopCount(int count) {
        loopCount = count;
        player.setLooping(count == -1);
    }

    // Volume in percent, 0 to 100.
    public void setVolume(int percent) {
        float level = percent / 100f;
        player.setVolume(level, level);
    }

    // After RestartOnCompletion has rewound a finished sound, it plays again while loops remain.
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (restartPosition == 300 && !paused && loopsLeft > 1) {
            loopsLeft--;
            player.start();
            restartPosition = 400;
        }
    }

    // Applied only while playing, since a rate set on a stopped MediaPlayer starts it.
    private void applyRate() {
        if (rate != 100000 || player.getPlaybackParams().getSpeed() != 1f) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate / 100000f));
        }
    }

    // The sound bytes as a MediaPlayer data source.
    private static final class ByteSource extends MediaDataSource {
        private final byte[] data;

        ByteSource(byte[] data) {
            this.data = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            if (position >= data.length) {
                return -1;
            }
            int count = (int) Math.min(size, data.length - position);
            System.arraycopy(data, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public long getSize() {
            return data.length;
        }

        @Override
        public void close() {
        }
    }
}
