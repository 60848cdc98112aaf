package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * The display of the activity (the J2ME Display role): which canvas is current, shown as the
 * activity's content view.
 */
public class SceneManager {
    // The current canvas; ContentViewUpdater shows its view.
    static BaseCanvas layout;
    final BaseActivity activity;

    private SceneManager(BaseActivity activity) {
        this.activity = activity;
    }

    public static SceneManager create(BaseActivity activity) {
        return new SceneManager(activity);
    }

    public BaseCanvas getCurrent() {
        return layout;
    }

    // May be called from any thread: the content view is changed on the UI thread.
    public void setCurrent(BaseCanvas canvas) {
        layout = canvas;
        activity.runOnUiThread(new ContentViewUpdater(this));
    }
}
