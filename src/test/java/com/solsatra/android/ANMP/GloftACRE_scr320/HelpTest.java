package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Help -> How to play: the page keys turn the pages (wrapping), back returns to the help menu.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    @Test
    public void helpPagesTurnAndBackReturnsToTheHelpMenu() throws Exception {
        startToMenu();
        choose(56); // Help
        waitFor(13);
        choose(117); // How to play
        waitFor(14);
        assertEquals(0, get("selectedSlot"));
        // right turns to the next page, left to the one before
        press(RIGHT);
        assertEquals(1, get("selectedSlot"));
        press(LEFT);
        press(LEFT);
        assertEquals(6, get("selectedSlot"));
        press(BACK);
        waitFor(13);
    }
}
