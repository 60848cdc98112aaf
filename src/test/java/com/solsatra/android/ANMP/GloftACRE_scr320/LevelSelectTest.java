package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Select level: the modes and then the levels offered are those the saved progress unlocked.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelSelectTest {

    @Test
    public void modeAndLevelSelectShowTheUnlockedOnes() throws Exception {
        // saved: modes up to 1 unlocked, mode 1 reached level 3 (the fourth)
        store("AC3_COMMON", new byte[] {1, 0, 1, 100, 0, 0, 0, 0, 3, 0, 1, 1, 1, 1, 0, 0, 0, 0});
        startToMenu();
        choose(39); // Select level
        waitFor(8);
        assertEquals(2, get("slotCount"));
        choose(26); // Normal
        waitFor(7);
        assertEquals(4, get("slotCount"));
        assertEquals(1, get("ac3Channel"));
    }
}
