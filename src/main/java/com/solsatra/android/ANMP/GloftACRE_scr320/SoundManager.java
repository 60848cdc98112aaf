package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's sounds: a pool of sounds by id (pack "/4" holds one WAV file per entry) played on
 * three channels, each channel playing one sound at a time.
 */
final class SoundManager {

    private static final int CHANNELS = 3;
    private static final int STARTED = 400;

    // Master volume in percent; it scales the volume each play asks for.
    static int volumeLevel = 100;

    // Per sound id: the bytes until a player is made from them, then the player.
    private static byte[][] soundData;
    private static SoundPlayer[] players;

    // Per channel: the sound id on it (-1 for none), and the volume and priority it was played
    // with.
    private static final int[] channelSound = {-1, -1, -1};
    private static final int[] channelVolume = new int[CHANNELS];
    private static final int[] channelPriority = new int[CHANNELS];

    // Stops every channel, leaving all three free.
    static void initialize() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            stopSound(ch);
        }
    }

    // Room for sound ids 0 .. count-1, none loaded.
    static void allocatePool(int count) {
        soundData = new byte[count][];
        players = new SoundPlayer[count];
    }

    static void setVolumeLevel(int level) {
        volumeLevel = level;
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (channelSound[ch] >= 0) {
                players[channelSound[ch]].setVolume(channelVolume[ch] * level / 100);
            }
        }
    }

    /**
     * Loads sound id from entry id of a pack (read here the way the game reads packs: LE u16 entry
     * count, that many LE u32 offsets, then the entries; an entry starts with one flag byte).
     */
    static void load(String pack, int id, boolean prefetch) throws Exception {
        loadFromBytes(readEntry(pack, id), 0, id, prefetch);
    }

    /**
     * Makes data sound id. The format is 0 (WAV, the one format SoundPlayer plays) in every call.
     * With prefetch the player is made now, otherwise at the first play. The sound counts as loaded
     * even when the platform refuses the bytes; its play then throws.
     */
    static void loadFromBytes(byte[] data, int format, int id, boolean prefetch) throws Exception {
        unload(id);
        soundData[id] = data;
        if (prefetch) {
            players[id] = new SoundPlayer(data);
            soundData[id] = null;
        }
    }

    static boolean isLoaded(int id) {
        return soundData[id] != null || players[id] != null;
    }

    static void unload(int id) {
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (channelSound[ch] == id) {
                channelSound[ch] = -1;
            }
        }
        if (players[id] != null) {
            players[id].close();
            players[id] = null;
        }
        soundData[id] = null;
    }

    /**
     * Plays sound id on a channel, loops times (0 repeats until stopped), at volume percent. A
     * channel still playing a sound of higher priority (lower value) keeps it. Throws when the
     * sound is not loaded or the platform cannot play it.
     */
    static void play(int channel, int id, int loops, int volume, int priority) throws Exception {
        if (isChannelPlaying(channel) && priority > channelPriority[channel]) {
            return;
        }
        stopSound(channel);
        if (players[id] == null) {
            if (soundData[id] == null) {
                throw new IllegalStateException("sound " + id + " not loaded");
            }
            players[id] = new SoundPlayer(soundData[id]);
            soundData[id] = null;
        }
        // One player per sound: a channel still holding this sound loses it.
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (channelSound[ch] == id) {
                channelSound[ch] = -1;
            }
        }
        SoundPlayer player = players[id];
        player.stop();
        player.setLoopCount(loops == 0 ? -1 : loops);
        player.setVolume(volume * volumeLevel / 100);
        player.start();
        channelSound[channel] = id;
        channelVolume[channel] = volume;
        channelPriority[channel] = priority;
    }

    static void stopSound(int channel) {
        if (channelSound[channel] >= 0) {
            players[channelSound[channel]].stop();
            channelSound[channel] = -1;
        }
    }

    static boolean isChannelPlaying(int channel) {
        return channelSound[channel] >= 0 && players[channelSound[channel]].getState() == STARTED;
    }

    // The sound id last played on the channel, -1 once it has ended or been stopped.
    static int getCurrentSound(int channel) {
        return channelSound[channel];
    }

    // Run once a frame: a channel whose sound has ended is free again.
    static void onFrame() {
        for (int ch = 0; ch < CHANNELS; ch++) {
            if (channelSound[ch] >= 0 && players[channelSound[ch]].getState() != STARTED) {
                channelSound[ch] = -1;
            }
        }
    }

    // The bytes of one entry of a pack, without its flag byte.
    private static byte[] readEntry(String pack, int entry) throws IOException {
        InputStream in = Resources.getResourceAsStream(pack);
        try {
            int count = readByte(in) | readByte(in) << 8;
            int[] offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = readByte(in) | readByte(in) << 8 | readByte(in) << 16 | readByte(in) << 24;
            }
            // The entries start right after the offsets, at offsets[0].
            long skip = offsets[entry] - offsets[0] + 1;
            while (skip > 0) {
                long skipped = in.skip(skip);
                if (skipped > 0) {
                    skip -= skipped;
                } else {
                    readByte(in);
                    skip--;
                }
            }
            byte[] data = new byte[offsets[entry + 1] - offsets[entry] - 1];
            int done = 0;
            while (done < data.length) {
                int read = in.read(data, done, data.length - done);
                if (read < 0) {
                    throw new EOFException(pack);
                }
                done += read;
            }
            return data;
        } finally {
            in.close();
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
