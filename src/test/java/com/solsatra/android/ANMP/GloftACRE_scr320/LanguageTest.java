/*
 * Uses the shared driver's helpers and follows each choose with a waitFor on the screen id it
 * should reach, so the label and the saved byte are read only once the game is back on screen 10.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Options -> Language: the chosen language's strings replace the labels and the choice is saved.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageTest {

    @Test
    public void languageChoiceSwitchesTheStringsAndIsSaved() throws Exception {
        startToMenu();
        assertEquals("Options", GameScreen.getLabel(55));
        choose(55); // Options
        waitFor(10);
        choose(173); // Language
        waitFor(11);
        choose(175); // Francais
        waitFor(10);
        assertEquals("FR Options", GameScreen.getLabel(55));
        // After choosing Francais, byte 1 of the stored AC3_COMMON record reads 1.
        assertEquals(1, stored("AC3_COMMON")[1]);
    }
}
