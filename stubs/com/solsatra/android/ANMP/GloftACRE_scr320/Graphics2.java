package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Stand-in for the "more games" promotion module (an outside ad service that is not rebuilt).
 * It answers that a promotion is available and enabled, so the menus show their promo entries and
 * the last level's ending leads to the promo screen; that screen is a plain page, the text it is
 * handed on black, left at the first key or touch.
 */
final class Graphics2 {
    private static boolean enabled = true;
    private static String text;
    // A touch released on the promo screen leaves it, like a key.
    private static boolean touched;

    static void attach(Object activity, BaseCanvas canvas, int width, int height) {
        text = null;
        touched = false;
    }

    static boolean isAvailable() {
        return true;
    }

    static boolean isEnabled() {
        return true;
    }

    // The stand-in takes no text input, so key releases on its screen are handled as usual.
    static int getMode() {
        return -1;
    }

    static void showPending() {
        text = null;
    }

    static void showText(String message, int language) {
        text = message;
    }

    // Any key or touch leaves the promo screen.
    static boolean handleKey(int key) {
        boolean leave = key != 0 || touched;
        touched = false;
        return leave;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        if (enabled && text != null) {
            g.setColor(0xFFFFFF);
            g.drawString(text, ScreenSize.width >> 1, ScreenSize.height >> 1, 1 | 16);
        }
    }

    static void setEnabled(boolean value) {
        enabled = value;
    }

    static void pointerPressed(int x, int y) {
    }

    static void pointerReleased(int x, int y) {
        touched = true;
    }

    static void pointerDragged(int x, int y) {
    }

    // Draws the promo badge; the stand-in registers no hits on it.
    static boolean checkHit(Graphics g, Image badge, int x, int y, int anchor) {
        if (badge != null) {
            g.drawImage(badge, x, y, anchor);
        }
        return false;
    }
}
