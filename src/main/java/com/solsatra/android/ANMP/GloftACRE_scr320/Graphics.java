package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * J2ME-style drawing context over an Android bitmap: a colour, a translated origin, a clip
 * rectangle, and anchor points for images and text.
 */
public class Graphics {
    // Anchor bits, as in J2ME.
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 32;
    private static final int BASELINE = 64;

    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final Paint imagePaint = new Paint();
    private final int baseSave;
    private int translateX;
    private int translateY;
    // The clip in bitmap coordinates (not translated).
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    // A context over the whole bitmap: origin 0,0, clip = the bitmap, colour black.
    Graphics(Bitmap target) {
        canvas = new Canvas(target);
        baseSave = canvas.save();
        paint.setAntiAlias(false);
        setColor(0);
        setClip(0, 0, target.getWidth(), target.getHeight());
    }

    // J2ME colours are opaque 0xRRGGBB; a top byte is ignored.
    public void setColor(int rgb) {
        paint.setColor(0xFF000000 | rgb);
    }

    public void translate(int x, int y) {
        translateX += x;
        translateY += y;
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    // Clip values are relative to the current origin.
    public int getClipX() {
        return clipX - translateX;
    }

    public int getClipY() {
        return clipY - translateY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public void setClip(int x, int y, int width, int height) {
        clipX = x + translateX;
        clipY = y + translateY;
        clipWidth = Math.max(width, 0);
        clipHeight = Math.max(height, 0);
        canvas.restoreToCount(baseSave);
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
    }

    // Intersects the clip with the rectangle.
    public void clipRect(int x, int y, int width, int height) {
        int left = Math.max(clipX, x + translateX);
        int top = Math.max(clipY, y + translateY);
        int right = Math.min(clipX + clipWidth, x + translateX + width);
        int bottom = Math.min(clipY + clipHeight, y + translateY + height);
        setClip(left - translateX, top - translateY, right - left, bottom - top);
    }

    public void fillRect(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        x += translateX;
        y += translateY;
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    // The outline covers width + 1 by height + 1 pixels.
    public void drawRect(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            return;
        }
        fillRect(x, y, width + 1, 1);
        fillRect(x, y + height, width + 1, 1);
        fillRect(x, y + 1, 1, height - 1);
        fillRect(x + width, y + 1, 1, height - 1);
    }

    // Both end points are drawn.
    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        float ax = x1 + translateX + 0.5f;
        float ay = y1 + translateY + 0.5f;
        float bx = x2 + translateX + 0.5f;
        float by = y2 + translateY + 0.5f;
        canvas.drawLine(ax, ay, bx, by, paint);
        canvas.drawPoint(ax, ay, paint);
        canvas.drawPoint(bx, by, paint);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path path = new Path();
        path.moveTo(x1 + translateX, y1 + translateY);
        path.lineTo(x2 + translateX, y2 + translateY);
        path.lineTo(x3 + translateX, y3 + translateY);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    // J2ME angles are in degrees, 0 at three o'clock, counter-clockwise; Android's run clockwise.
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        x += translateX;
        y += translateY;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, paint);
    }

    // The outline covers width + 1 by height + 1 pixels, like drawRect.
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        float left = x + translateX + 0.5f;
        float top = y + translateY + 0.5f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        canvas.drawArc(new RectF(left, top, left + width, top + height), -startAngle, -arcAngle, false, paint);
    }

    // Anchor 0 means TOP | LEFT; text is placed by its TOP, BASELINE or BOTTOM.
    public void drawString(String text, int x, int y, int anchor) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = (int) Math.ceil(paint.measureText(text));
        int left = alignX(x, width, anchor);
        int baseline;
        if ((anchor & BASELINE) != 0) {
            baseline = y;
        } else if ((anchor & BOTTOM) != 0) {
            baseline = y - metrics.descent;
        } else {
            baseline = y - metrics.ascent;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, left + translateX, baseline + translateY, paint);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        drawRegion(image, 0, 0, image.bitmap.getWidth(), image.bitmap.getHeight(), 0, x, y, anchor);
    }

    /**
     * Draws a width x height part of the image turned by a J2ME Sprite transform: 0 none,
     * 1 mirror + rot180, 2 mirror, 3 rot180, 4 mirror + rot270, 5 rot90, 6 rot270,
     * 7 mirror + rot90 (rotations clockwise). The anchor applies to the turned size.
     */
    public void drawRegion(Image source, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        // Where a point (u, v) of the region lands: (a*u + b*v + c, d*u + e*v + f).
        float a = 1, b = 0, c = 0, d = 0, e = 1, f = 0;
        int destWidth = width;
        int destHeight = height;
        switch (transform) {
            case 1:
                e = -1;
                f = height;
                break;
            case 2:
                a = -1;
                c = width;
                break;
            case 3:
                a = -1;
                c = width;
                e = -1;
                f = height;
                break;
            case 4:
                a = 0;
                b = 1;
                d = 1;
                e = 0;
                break;
            case 5:
                a = 0;
                b = -1;
                c = height;
                d = 1;
                e = 0;
                break;
            case 6:
                a = 0;
                b = 1;
                d = -1;
                e = 0;
                f = width;
                break;
            case 7:
                a = 0;
                b = -1;
                c = height;
                d = -1;
                e = 0;
                f = width;
                break;
        }
        if (transform >= 4) {
            destWidth = height;
            destHeight = width;
        }
        int left = alignX(xDest, destWidth, anchor) + translateX;
        int top = alignY(yDest, destHeight, anchor) + translateY;
        Matrix turn = new Matrix();
        turn.setValues(new float[] {a, b, c, d, e, f, 0, 0, 1});
        Matrix matrix = new Matrix();
        matrix.setTranslate(-xSrc, -ySrc);
        matrix.postConcat(turn);
        matrix.postTranslate(left, top);
        canvas.save();
        canvas.clipRect(left, top, left + destWidth, top + destHeight);
        canvas.drawBitmap(source.bitmap, matrix, imagePaint);
        canvas.restore();
    }

    /**
     * Draws width x height ARGB pixels read from rgb at offset, rows scanlength apart (may be
     * negative). Without processAlpha every pixel is drawn opaque.
     */
    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Bitmap pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (processAlpha) {
            pixels.setPixels(rgb, offset, scanlength, 0, 0, width, height);
        } else {
            int[] row = new int[width];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    row[i] = rgb[offset + j * scanlength + i] | 0xFF000000;
                }
                pixels.setPixels(row, 0, width, 0, j, width, 1);
            }
        }
        canvas.drawBitmap(pixels, x + translateX, y + translateY, imagePaint);
    }

    private static int alignX(int x, int width, int anchor) {
        if ((anchor & HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private static int alignY(int y, int height, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }
}
