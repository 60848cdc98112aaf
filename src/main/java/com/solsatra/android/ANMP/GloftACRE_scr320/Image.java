package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * J2ME-style image over an Android bitmap: decoded from PNG bytes or built from ARGB pixels.
 */
public class Image {
    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Decodes length bytes of image data (PNG) starting at offset.
    public static Image createImage(byte[] data, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        return new Image(bitmap);
    }

    // width x height ARGB pixels, row after row; without processAlpha every pixel is opaque.
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        int[] pixels = rgb;
        if (!processAlpha) {
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = rgb[i] | 0xFF000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new Image(bitmap);
    }

    // Copies the ARGB pixels of a width x height area into rgb, rows scanlength apart.
    public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
    }
}
