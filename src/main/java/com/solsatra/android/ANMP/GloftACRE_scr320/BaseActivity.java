package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Base of the game activity and the game's app descriptor (the MIDlet role): application
 * properties, shutdown, the back-key handler and the values the tracking ping sends.
 */
public class BaseActivity extends Activity {
    // Values for the tracking URL (AdTracker.init); VERSION matches MIDlet-Version in the manifest.
    static final String carrier = "ANMP";
    static final String gameId = "ACRE";
    static final String VERSION = "1.0.0";
    static final String igpVersion = "2.1";

    // The canvas whose view is the content view, set by ContentViewUpdater.
    BaseCanvas currentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources opens the game's packs through this context.
        Resources.setContext(this);
        // The game reads the device language as the J2ME property microedition.locale ("en_US").
        System.setProperty("microedition.locale", Locale.getDefault().toString());
        // One tracking ping per launch, not again when the activity is recreated.
        if (savedInstanceState == null) {
            // Tracking is optional: a device that refuses the phone values must not stop the game.
            try {
                AdTracker.init(this, (TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                AdTracker.ping();
            } catch (Exception e) {
            }
        }
    }

    // An application property from the manifest's meta-data, or null when it is not set.
    public String getAppProperty(String key) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // aapt stores values such as "0" as numbers, so every value is read back as text.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return info.metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    // Called by the game thread once its loop has ended: the application closes.
    public void shutdown() {
        finish();
    }

    // The back key on the logo, intro, title and language screens: the platform's back action.
    public void handleKey() {
        runOnUiThread(new Runnable() {
            public void run() {
                onBackPressed();
            }
        });
    }
}
