/*
 * Holds the app Context and screen geometry as statics. setViewport compares the display with the
 * design size and records centring offsets and a letterbox flag, which ReflectTouchHandler
 * subtracts from touch positions. getResourceAsStream opens a file as a drawable resource first,
 * then as an asset. setContext must be called before either, since both read mContext.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class Resources {
    private static Context mContext = null;
    private static int orientation = -1;
    private static boolean letterboxed = false;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int pendingOrientation = -1;
    public static String resourcePrefix = "";
    public static int designWidth = 800;
    public static int designHeight = 480;
    public static int screenWidth = -1;
    public static int screenHeight = -1;

    /**
     * In orientation 1 the design sides are swapped before comparing, and any other orientation
     * sets screenWidth and screenHeight to 0. For example, an 854 by 480 display with an 800 by
     * 480 design in orientation 0 gives offsetX (854 - 800) >> 1 = 27, since >> binds after the
     * subtraction.
     */
    public static void setViewport(int viewWidth, int viewHeight) {
        designWidth = viewWidth;
        designHeight = viewHeight;
        // "window" names the WindowManager service; this needs the Context from setContext.
        Display display = ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay();
        orientation = display.getOrientation();
        int width;
        int height;
        if (orientation == 0) {
            width = display.getWidth();
            height = display.getHeight();
            if (width > viewWidth) {
                offsetX = width - viewWidth >> 1;
                letterboxed = true;
            }

            if (height > viewHeight) {
                offsetY = height - viewHeight >> 1;
                letterboxed = true;
            }
        } else if (orientation == 1) {
            width = display.getWidth();
            height = display.getHeight();
            if (width > viewHeight) {
                offsetX = width - viewHeight >> 1;
                letterboxed = true;
            }

            if (height > viewWidth) {
                offsetY = height - viewWidth >> 1;
                letterboxed = true;
            }
        } else {
            height = 0;
            width = 0;
        }

        screenWidth = width;
        screenHeight = height;
    }

    public static boolean isLetterboxed() {
        return letterboxed;
    }

    public static Context getContext() {
        return mContext;
    }

    // Looks for a drawable resource named "res_<file>" first, then falls back to the assets.
    public static final InputStream getResourceAsStream(String fileName) {
        String path = resourcePrefix + fileName;
        InputStream stream = null;
        // Asset paths are relative, so a leading slash is dropped.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // For example, with an empty prefix, "/img/Font.PNG" gives base "font.png", and the
        // drawable lookup is "img/res_font". Only the base is lowercased, and it is cut at its
        // first dot, so "a.b.c" gives "a".
        String baseFile = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        int dotIndex = baseFile.indexOf('.');
        String name;
        if (dotIndex != -1) {
            name = baseFile.substring(0, dotIndex);
        } else {
            name = baseFile;
        }

        name = path.substring(0, path.lastIndexOf('/') + 1) + "res_" + name;
        int resId = mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
        if (resId != 0) {
            stream = mContext.getResources().openRawResource(resId);
            if (stream != null) {
                return stream;
            }
        }

        AssetManager assets = mContext.getAssets();
        stream = null;

        // Returns null if the asset cannot be opened, so callers must check.
        try {
            stream = assets.open(path);
        } catch (IOException e) {
        }

        return stream;
    }

    public static void setContext(Context context) {
        mContext = context;
    }
}
