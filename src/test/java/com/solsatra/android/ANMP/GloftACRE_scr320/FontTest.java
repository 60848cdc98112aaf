package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The sprite engine on the game's own packs, loaded as the game loads them: a frame drawn from
// its modules, plain and flipped, and text wrapped to a width with the bitmap font.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {
    private static final int GREY = 0xFF808080;

    @Before
    public void packs() {
        Resources.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aFrameIsDrawnFromItsModulesAndFlipped() throws Exception {
        // the logo, as the logo screen loads it: frame 0 is a 160x72 blue box with a yellow border
        call("loadTextSet", "/5");
        Font logo = (Font) call("createSimpleSprite", 0, 1, true, true);
        call("finishLoad");
        Bitmap plain = draw(logo, 0);
        assertEquals(GREY, plain.getPixel(79, 120));
        assertEquals(0xFFF0B400, plain.getPixel(80, 120));
        assertEquals(0xFF1E3C78, plain.getPixel(81, 120));
        assertEquals(0xFFF0B400, plain.getPixel(239, 120));
        assertEquals(GREY, plain.getPixel(240, 120));
        assertEquals(GREY, plain.getPixel(160, 83));
        assertEquals(0xFFF0B400, plain.getPixel(160, 84));

        // flipped in x about the point it is drawn at: column 160 + d shows column 159 - d
        Bitmap flipped = draw(logo, 1);
        int asymmetric = 0;
        for (int y = 84; y < 156; y++) {
            for (int d = 0; d < 80; d++) {
                assertEquals(plain.getPixel(159 - d, y), flipped.getPixel(160 + d, y));
                if (plain.getPixel(159 - d, y) != plain.getPixel(160 + d, y)) {
                    asymmetric++;
                }
            }
        }
        assertTrue(asymmetric > 0);
    }

    @Test
    public void textWrapsIntoLinesNoWiderThanTheWidth() throws Exception {
        // the font and the texts as the start loads them
        call("loadTextSet", "/2");
        Font font = (Font) call("createSprite", 0, 127, 0, 0, true, false, false, false, true);
        font.setFrames((short[]) call("readObject", 1));
        call("finishLoad");
        call("loadMenuStrings", "/EN", 0);
        String text = GameScreen.getLabel(165);

        short[] lines = font.wrapText(text, 100, false);
        assertTrue(lines[0] > 2);
        int at = 0;
        for (int k = 0; k < lines[0]; k++) {
            int end = lines[1 + k * 3];
            int start = lines[2 + k * 3];
            // lines follow each other, split at single spaces, each within the width
            assertEquals(at, start);
            assertTrue(lines[3 + k * 3] <= 100);
            assertEquals(lines[3 + k * 3], width(font, text.substring(start, end)));
            // and the next word would not have fitted
            if (k + 1 < lines[0]) {
                String next = text.substring(end + 1).split(" ")[0];
                assertTrue(width(font, text.substring(start, end) + " " + next) > 100);
            }
            at = end + 1;
        }
        assertEquals(text.length() + 1, at);

        // a word wider than the width stays whole, unless words may be split
        assertEquals(1, font.wrapText("placeholder", 30, false)[0]);
        short[] split = font.wrapText("placeholder", 30, true);
        assertEquals(3, split[0]);
        assertTrue(split[3] <= 30 && split[6] <= 30 && split[9] <= 30);
    }

    private static int width(Font font, String text) {
        return font.wrapText(text, Integer.MAX_VALUE, false)[3];
    }

    private static Bitmap draw(Font sprite, int flags) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(bitmap);
        g.setColor(GREY);
        g.fillRect(0, 0, 320, 240);
        sprite.drawFrame(g, 0, 160, 120, flags, 0, 0);
        return bitmap;
    }
}
