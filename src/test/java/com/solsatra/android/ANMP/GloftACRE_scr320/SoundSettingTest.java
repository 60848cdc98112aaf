package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Options -> Sound: the saved choice is read at the start, a new choice is saved to AC3_COMMON.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundSettingTest {

    @Test
    public void soundChoiceIsReadAtStartAndSaved() throws Exception {
        // saved before: sound effects off, music on
        store("AC3_COMMON", new byte[] {1, 0, 0, 100, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0});
        startToMenu();
        choose(55); // Options
        waitFor(10);
        choose(11); // Sound
        waitFor(12);
        // the list opens on the saved choice
        assertEquals(12, entry()); // Music only

        press(UP);
        assertEquals(164, entry()); // Sound effects only
        press(OK);
        waitFor(10);
        byte[] saved = stored("AC3_COMMON");
        assertEquals(1, saved[2]);
        assertEquals(0, saved[12]);
    }
}
