package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// About: the version text from the app's properties shows; back returns to the main menu.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {

    @Test
    public void aboutShowsTheVersionAndBackReturns() throws Exception {
        startToMenu();
        choose(58); // About
        waitFor(31);
        // the text is formatted anew on each draw: read it between draws
        Object text = null;
        for (int i = 0; i < 5 && !"Version 1.0.0".equals(text); i++) {
            frames(1);
            text = get("currentText");
        }
        assertEquals("Version 1.0.0", text);
        press(BACK);
        waitFor(6);
    }
}
