package com.solsatra.android.ANMP.GloftACRE_scr320;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Anchors, transforms, translation and clip of Graphics, checked on real pixels.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int BLACK = 0xFF000000;

    @Test
    public void anchorsPlaceImagesAndTheClipCutsThem() {
        Bitmap target = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(target);
        g.fillRect(0, 0, 40, 40);
        // A 4x2 image: left half red, right half blue.
        Image image = Image.createRGBImage(new int[] {RED, RED, BLUE, BLUE, RED, RED, BLUE, BLUE}, 4, 2, false);

        // HCENTER | VCENTER at (20, 20) puts the top left corner at (18, 19).
        g.drawImage(image, 20, 20, 1 | 2);
        assertEquals(BLACK, target.getPixel(17, 19));
        assertEquals(RED, target.getPixel(18, 19));
        assertEquals(BLUE, target.getPixel(21, 20));
        assertEquals(BLACK, target.getPixel(22, 20));

        // RIGHT | BOTTOM after translate(5, 5): the image ends just before (35, 35).
        g.translate(5, 5);
        g.drawImage(image, 30, 30, 8 | 32);
        assertEquals(BLUE, target.getPixel(34, 34));
        assertEquals(RED, target.getPixel(31, 33));
        assertEquals(BLACK, target.getPixel(35, 34));

        // Mirrored (transform 2) the blue half comes first.
        g.translate(-5, -5);
        g.drawRegion(image, 0, 0, 4, 2, 2, 0, 0, 16 | 4);
        assertEquals(BLUE, target.getPixel(0, 0));
        assertEquals(RED, target.getPixel(3, 1));

        // Only the clipped part of a fill is drawn, and the clip reads back relative to the origin.
        g.translate(2, 2);
        g.setClip(8, 8, 4, 4);
        assertEquals(8, g.getClipX());
        assertEquals(4, g.getClipWidth());
        g.setColor(0x80FFFFFF);
        g.fillRect(0, 0, 40, 40);
        assertEquals(0xFFFFFFFF, target.getPixel(10, 10));
        assertEquals(0xFFFFFFFF, target.getPixel(13, 13));
        assertEquals(BLACK, target.getPixel(14, 14));
        assertEquals(BLACK, target.getPixel(9, 9));
    }
}
