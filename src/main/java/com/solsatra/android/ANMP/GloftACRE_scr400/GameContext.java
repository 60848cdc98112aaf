/*
 * Keeps the static Android Context and the screen geometry, and opens resources by path.
 * setContext must run before init or getResourceAsStream, because both use the stored context.
 * When the display is larger than the design area, init computes offsets that centre the design
 * area, and touch handling reads them through isOffsetApplied. getResourceAsStream first looks for
 * a packaged drawable and otherwise opens the file from the assets.
 */
package com.solsatra.android.ANMP.GloftACRE_scr400;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class GameContext
{
  private static Context context = null;
  private static int orientation = -1;
  private static boolean offsetApplied = false;
  public static int offsetX = 0;
  public static int offsetY = 0;
  public static int pendingOrientation = -1;
  public static String resourcePrefix = "";
  public static int designWidth = 800;
  public static int designHeight = 480;
  public static int screenWidth = -1;
  public static int screenHeight = -1;
  
  public static boolean isOffsetApplied()
  {
    return offsetApplied;
  }
  
  // Centers the design area on displays larger than it.
  public static void init(int designWidth, int designHeight)
  {
    GameContext.designWidth = designWidth;
    GameContext.designHeight = designHeight;
    WindowManager wm = (WindowManager)getContext().getSystemService("window");
    Display display = wm.getDefaultDisplay();
    orientation = display.getOrientation();
    
    // Example for orientation 0: an 854x480 display with an 800x480 design gives offsetX =
    // (854-800)>>1 = 27, and offsetY stays 0 because 480 is not greater than 480.
    if (orientation == 0)
    {
      int scrW = display.getWidth();
      int scrH = display.getHeight();
      if (scrW > designWidth)
      {
        offsetX = (scrW - designWidth) >> 1;
        offsetApplied = true;
      }
      if (scrH > designHeight)
      {
        offsetY = (scrH - designHeight) >> 1;
        offsetApplied = true;
      }
      screenWidth = scrW;
      screenHeight = scrH;
      return;
    }
    // Orientation 1 swaps the design sides before comparing them with the display.
    if (orientation == 1)
    {
      int scrW = display.getWidth();
      int scrH = display.getHeight();
      if (scrW > designHeight)
      {
        offsetX = (scrW - designHeight) >> 1;
        offsetApplied = true;
      }
      if (scrH > designWidth)
      {
        offsetY = (scrH - designWidth) >> 1;
        offsetApplied = true;
      }
      screenWidth = scrW;
      screenHeight = scrH;
      return;
    }
    // Any other orientation leaves the offsets unchanged and records a screen size of zero.
    screenWidth = 0;
    screenHeight = 0;
  }
  
  public static Context getContext()
  {
    return context;
  }
  
  // Prefers a packaged drawable named "res_<basename>", falling back to the assets.
  public static final InputStream getResourceAsStream(String path)
  {
    String finalPath = resourcePrefix + path;
    if (finalPath.startsWith("/")) finalPath = finalPath.substring(1);
    // Example: prefix "" and path "/img/Font.PNG" give finalPath "img/Font.PNG", base "font" and
    // resName "img/res_font".
    String base = finalPath.substring(finalPath.lastIndexOf('/') + 1).toLowerCase();
    int dot = base.indexOf('.');
    if (dot != -1) base = base.substring(0, dot);
    String resName = finalPath.substring(0, finalPath.lastIndexOf('/') + 1) + "res_" + base;
    // getIdentifier returns 0 when no drawable matches, which sends the lookup on to the assets.
    int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    InputStream is;
    if (resId != 0)
    {
      is = context.getResources().openRawResource(resId);
      if (is != null) return is;
    }
    AssetManager assets = context.getAssets();
    try
    {
      return assets.open(finalPath);
    }
    catch (IOException e) {}
    // An asset that cannot be opened gives null instead of an exception, so callers must check the
    // result.
    return null;
  }
  
  public static void setContext(Context ctx)
  {
    context = ctx;
  }
}
