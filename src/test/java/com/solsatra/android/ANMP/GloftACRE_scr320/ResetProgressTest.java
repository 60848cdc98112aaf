package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Options -> Reset progress, confirmed: the saved progress and the best scores are cleared.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResetProgressTest {

    @Test
    public void resetClearsTheSavedProgress() throws Exception {
        // saved: game going on at level 6, modes up to 2 at levels 5, 3 and 2; one best score
        store("AC3_COMMON", new byte[] {1, 0, 1, 100, 0, 0, 5, 5, 3, 2, 2, 1, 1, 0, 1, 0, 0, 0});
        byte[] scores = new byte[81];
        Arrays.fill(scores, (byte) -1);
        store("AC3_SCORE", Arrays.copyOf(new byte[] {(byte) 0xD2, 4, 3}, 81));
        startToMenu();
        choose(55); // Options
        waitFor(10);
        choose(61); // Reset progress
        // the dialog: down moves to "Yes"
        press(DOWN);
        press(OK);
        frames(10);

        byte[] common = stored("AC3_COMMON");
        assertEquals(0, common[6] | common[7] | common[8] | common[9] | common[11]);
        assertEquals(1, common[10]);
        assertArrayEquals(scores, stored("AC3_SCORE"));
    }
}
