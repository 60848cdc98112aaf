package com.solsatra.android.ANMP.GloftACRE_scr480;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

// Provides global access to application context and screen dimension info.
@SuppressWarnings("deprecation")
public class GameContext
{
    private static Context mContext = null;     // Application context reference
    private static int orientation = -1;        // Cached screen orientation
    private static boolean offsetApplied = false; // Whether screen offset has been applied
    public static int offsetX = 0;              // Horizontal screen offset for centering
    public static int offsetY = 0;              // Vertical screen offset for centering
    public static int tag = -1;
    public static String resourcePrefix = "";   // Prefix path for resource lookups
    public static int designWidth = 800;        // Design reference width
    public static int designHeight = 480;       // Design reference height
    /**
     * Both stay -1 until initScreen runs.
     */
    public static int screenWidth = -1;         // Actual screen width after initScreen()
    public static int screenHeight = -1;        // Actual screen height after initScreen()

    // Returns true if a screen offset was applied because the display is larger than the design size.
    public static boolean isOffsetApplied()
    {
        return offsetApplied;
    }

    // Initializes the screen dimensions and offset relative to the design
    // reference resolution.
    public static void initScreen(int designWidth, int designHeight)
    {
        // Store the design reference size for use by other systems
        GameContext.designWidth = designWidth;
        GameContext.designHeight = designHeight;

        // Query the default display and its current orientation
        Display display = ((WindowManager)getContext().getSystemService("window")).getDefaultDisplay();
        // getOrientation returns the rotation, where 0 is Surface.ROTATION_0 and 1 is ROTATION_90.
        orientation = display.getOrientation();

        // For rotations 2 and 3, width and height stay 0 and are stored that way. The offsets and
        // offsetApplied are only ever set here, so a later call on a display that fits keeps the
        // earlier values.
        int width = 0;
        int height = 0;

        if (orientation == 0)
        {
            // Natural rotation: measure the display, compute offsets
            width = display.getWidth();
            height = display.getHeight();

            // If device is wider than design, center horizontally
            if (width > designWidth)
            {
                // Shift binds looser than minus, so this is (width - designWidth) / 2; a width of
                // 854 against 800 gives 27.
                offsetX = width - designWidth >> 1;
                offsetApplied = true;
            }

            // If device is taller than design, center vertically
            if (height > designHeight)
            {
                offsetY = height - designHeight >> 1;
                offsetApplied = true;
            }
        }
        else if (orientation == 1)
        {
            // Rotated: swap width/height logic
            width = display.getWidth();
            height = display.getHeight();

            // If device is wider than design height, center horizontally
            if (width > designHeight)
            {
                // At 90 degrees the design axes swap, so the screen width is compared against
                // designHeight.
                offsetX = width - designHeight >> 1;
                offsetApplied = true;
            }

            // If device is taller than design width, center vertically
            if (height > designWidth)
            {
                offsetY = height - designWidth >> 1;
                offsetApplied = true;
            }
        }

        // Store actual screen dimensions for use by other systems
        screenWidth = width;
        screenHeight = height;
    }

    // Returns the stored application context.
    public static Context getContext()
    {
        // Null until setContext is called; initScreen and getResourceAsStream dereference it.
        return mContext;
    }

    // Loads a resource as an InputStream from raw resources or assets.
    // "/data/image.png" → looks for the resource "data/res_image" first,
    // then falls back to the asset "data/image.png".
    public static final InputStream getResourceAsStream(String name)
    {
        // Prepend the resourcePrefix to build the full asset path
        String path = resourcePrefix + name;

        // Strip leading "/"
        if (path.startsWith("/"))
            path = path.substring(1);

        // Extract just the filename from the full path
        String resName = path.substring(1 + path.lastIndexOf('/'));

        // Convert filename to lowercase for resource matching
        resName = resName.toLowerCase();

        // Strip the file extension
        int dot = resName.indexOf('.');
        // Cuts at the first dot, so "a.b.png" becomes "a".
        if (dot != -1)
            resName = resName.substring(0, dot);

        // Build resource name: "{path}res_{name}"
        String dir = path.substring(0, 1 + path.lastIndexOf('/'));
        // A name with no '/' gets no directory part, because lastIndexOf returns -1.
        resName = dir + "res_" + resName;

        Context context = getContext();

        // Try to find the resource by name in the app's resources
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());

        // getIdentifier returns 0 when no such resource exists; the lookup uses the "drawable"
        // type for every kind of file.
        if (resId != 0)
        {
            // Resource found — return it as an InputStream
            InputStream stream = context.getResources().openRawResource(resId);
            if (stream != null)
                return stream;
        }

        // Fallback: try to open the path as an asset
        try
        {
            // Assets are opened by the full path, with its extension and original case, unlike the
            // resource lookup.
            AssetManager assets = context.getAssets();
            // A missing asset throws IOException and ends in the null return, so callers must
            // handle null.
            InputStream assetStream = assets.open(path);
            return assetStream;
        }
        catch (IOException e)
        {
        }

        // Nothing found — return null
        return null;
    }

    // Stores the application context for later retrieval.
    public static void setContext(Context context)
    {
        mContext = context;
    }
}
