/*
 * Playback contract: close, state query, start, stop, pause, resume, seek and speed.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public interface PlayerControl {
    void close();

    int getState();

    void start();

    void stop();

    void pause();

    void resume();

    long seekPosition(long position);

    void setSpeed(int speed);
}
