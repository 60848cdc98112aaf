/*
 * Shows SceneManager.layout's view in the owner's activity and records that layout as the current
 * one.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

class ContentViewUpdater implements Runnable {

    final SceneManager outer;

    ContentViewUpdater(SceneManager outer) {
        this.outer = outer;
    }

    public void run() {
        this.outer.activity.setContentView(SceneManager.layout.view);
        this.outer.activity.currentLayout = SceneManager.layout;
    }
}
