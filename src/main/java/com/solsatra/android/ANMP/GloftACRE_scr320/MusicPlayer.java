package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A named record store (the J2ME RecordStore role), kept as a file in the app's private files:
 * records are byte arrays with ids from 1, and every change is written at once.
 */
public class MusicPlayer {
    private final File file;
    private final ArrayList<byte[]> records = new ArrayList<byte[]>();
    private boolean open = true;

    private MusicPlayer(File file) {
        this.file = file;
    }

    // Opens the store of that name; a missing store is created only when create is true.
    public static MusicPlayer open(String name, boolean create) throws PlayerException {
        MusicPlayer store = new MusicPlayer(new File(Resources.getContext().getFilesDir(), name + ".rms"));
        try {
            if (store.file.exists()) {
                DataInputStream input = new DataInputStream(new FileInputStream(store.file));
                try {
                    int count = input.readInt();
                    for (int i = 0; i < count; i++) {
                        byte[] data = new byte[input.readInt()];
                        input.readFully(data);
                        store.records.add(data);
                    }
                } finally {
                    input.close();
                }
            } else if (create) {
                store.save();
            } else {
                throw new PlayerException("no record store " + name);
            }
        } catch (IOException e) {
            throw new PlayerException(e.toString());
        }
        return store;
    }

    // The number of records.
    public int size() {
        return records.size();
    }

    // A copy of record id, or null when the record holds no data.
    public byte[] read(int id) throws PlayerException {
        byte[] data = records.get(checkId(id) - 1);
        if (data.length == 0) {
            return null;
        }
        return data.clone();
    }

    // Replaces record id with length bytes of data from offset.
    public void write(int id, byte[] data, int offset, int length) throws PlayerException {
        records.set(checkId(id) - 1, copy(data, offset, length));
        save();
    }

    // Adds a record of length bytes of data from offset and returns its id.
    public int add(byte[] data, int offset, int length) throws PlayerException {
        records.add(copy(data, offset, length));
        save();
        return records.size();
    }

    public void close() throws ReleaseException {
        if (!open) {
            throw new ReleaseException();
        }
        open = false;
    }

    private int checkId(int id) throws PlayerException {
        if (id < 1 || id > records.size()) {
            throw new PlayerException("no record " + id);
        }
        return id;
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] record = new byte[length];
        if (length > 0) {
            System.arraycopy(data, offset, record, 0, length);
        }
        return record;
    }

    // File layout: record count, then per record its length and bytes.
    private void save() throws PlayerException {
        try {
            DataOutputStream output = new DataOutputStream(new FileOutputStream(file));
            try {
                output.writeInt(records.size());
                for (int i = 0; i < records.size(); i++) {
                    output.writeInt(records.get(i).length);
                    output.write(records.get(i));
                }
            } finally {
                output.close();
            }
        } catch (IOException e) {
            throw new PlayerException(e.toString());
        }
    }
}
