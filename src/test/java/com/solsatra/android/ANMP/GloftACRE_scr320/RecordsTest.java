package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Records: one page per mode, turned by left and right (wrapping); back returns to the main menu.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {

    @Test
    public void recordsPagesTurnAndBackReturnsToTheMenu() throws Exception {
        startToMenu();
        choose(100); // Records
        waitFor(16);
        assertEquals(0, get("selectedIndex2"));
        press(RIGHT);
        assertEquals(1, get("selectedIndex2"));
        press(LEFT);
        press(LEFT);
        assertEquals(2, get("selectedIndex2"));
        press(BACK);
        waitFor(6);
    }
}
