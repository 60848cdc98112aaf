/*
 * Calls the MusicPlayer record store directly, with no activity started, after handing the
 * application context to Resources. The test adds two records, overwrites the first, closes the
 * store, and checks that a fresh open sees both.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The record store's rules: ids from 1, write replaces, records survive close and open.
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Test
    public void recordsKeepTheirIdsAcrossCloseAndOpen() throws Exception {
        Resources.setContext(RuntimeEnvironment.getApplication());
        MusicPlayer store = MusicPlayer.open("AC3_TEST", true);
        assertEquals(0, store.size());
        // The arguments are data, offset and length, so only {1, 2} is stored; the write below
        // replaces it with three bytes.
        assertEquals(1, store.add(new byte[] {9, 1, 2, 9}, 1, 2));
        assertEquals(2, store.add(new byte[] {3}, 0, 1));
        store.write(1, new byte[] {7, 8, 9}, 0, 3);
        store.close();

        MusicPlayer reopened = MusicPlayer.open("AC3_TEST", false);
        assertEquals(2, reopened.size());
        assertArrayEquals(new byte[] {7, 8, 9}, reopened.read(1));
        assertArrayEquals(new byte[] {3}, reopened.read(2));
        reopened.close();
    }
}
