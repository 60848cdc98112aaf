package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Main menu -> More games opens the promo screen; a key returns to the main menu.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoTest {

    @Test
    public void moreGamesOpensThePromoScreenAndAKeyReturns() throws Exception {
        startToMenu();
        choose(53); // More games
        waitFor(36);
        press(OK);
        waitFor(6);
    }
}
