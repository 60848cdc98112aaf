/*
 * Collects device, locale, carrier and game details into static fields, fills them into a URL
 * template, and sends one GET ping on a background thread. The result is kept in a store named
 * rmsGLTracking. init must run before any ping, because fillTemplate passes these fields to
 * String.replace, which throws on a null replacement. ServerPingTask checks isTrackingDisabled
 * first. Once a 200 reply is stored as 1, later pings skip the network, while a stored 0 lets them
 * retry.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Locale;

public class AdTracker {
    static String deviceModel;
    static String carrier;
    static String firmwareVersion;
    static String country;
    static String deviceId;
    static String language;
    /**
     * Milliseconds given to setConnectTimeout in ServerPingTask, so 1500 waits at most 1.5 seconds
     * to connect.
     */
    static int connectTimeout = 1500;
    public static boolean enabled = false;
    static String lineNumber;
    private static String gameId = "";
    private static String gameVersion = "";
    private static String igpVersion = "2.1";
    /**
     * fillTemplate replaces each #NAME# placeholder, and the tracking.server property can replace
     * the scheme and host.
     */
    static String serverUrlTemplate = "http://ads.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&udid=#ID#&g_ver=#VERSION#&line_number=#LINE_NUMBER#&2D=1&carrier=#CARRIER#";

    public AdTracker() {
    }

    /**
     * Both telephony values can be null, so they fall back to "" and "00" to keep fillTemplate's
     * replace calls from failing.
     */
    public static void init(BaseActivity descriptor, TelephonyManager manager) {
        deviceId = manager.getDeviceId();
        if (deviceId == null) {
            deviceId = "";
        }
        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
        deviceModel = Build.MODEL;
        firmwareVersion = Build.VERSION.RELEASE;
        carrier = BaseActivity.carrier;
        gameId = BaseActivity.gameId;
        gameVersion = BaseActivity.VERSION;
        igpVersion = BaseActivity.igpVersion;

        lineNumber = manager.getLine1Number();
        if (lineNumber == null) {
            lineNumber = "00";
        }

    }

    /**
     * Returns at once; each call starts its own thread running ServerPingTask.
     */
    public static void startPingAsync(int mode) {
        (new Thread(new ServerPingTask())).start();
    }

    public static void ping() {
        startPingAsync(2);
    }

    // True once a successful ping has been stored in the tracking record.
    public static boolean isTrackingDisabled() {
        boolean result = false;

        try {
            // Any exception, including a failed read, leaves the result false, so the ping goes
            // ahead.
            MusicPlayer store = MusicPlayer.open("rmsGLTracking", true);
            if (store.size() > 0) {
                byte[] data = store.read(1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                if (input.readInt() == 1) {
                    result = true;
                } else {
                    result = false;
                }

                input.close();
            }

            store.close();
        } catch (Exception e) {
        }

        return result;
    }

    static String fillTemplate(String template) {
        // The system property tracking.server ("scheme://host:port") takes the place of the
        // template's scheme and host, so the ping can reach a server on this machine.
        String server = System.getProperty("tracking.server");
        if (server != null) {
            template = server + template.replaceFirst("^[a-z]+://[^/]*", "");
        }
        // The final replace drops spaces from every filled value, so a model "Nexus One" is sent
        // as "NexusOne".
        return template.replace("#GAME#", gameId).replace("#COUNTRY#", country).replace("#LANG#", language).replace("#VERSION#", gameVersion).replace("#DEVICE#", deviceModel).replace("#FIRMWARE#", firmwareVersion).replace("#ID#", deviceId).replace("#IGP_VERSION#", igpVersion).replace("#LINE_NUMBER#", lineNumber).replace("#CARRIER#", carrier).replace(" ", "");
    }

    static void log(String message) {
    }

    /**
     * Stores 1 or 0 as a four-byte int, overwriting record 1 if the store has records and adding
     * one otherwise. Returns true only if every step finishes without an exception.
     */
    public static boolean saveTrackingFlag(boolean value) {
        boolean saved = false;

        try {
            int flag = value ? 1 : 0;
            MusicPlayer store = MusicPlayer.open("rmsGLTracking", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(flag);
            byte[] data = bytes.toByteArray();
            if (store.size() > 0) {
                store.write(1, data, 0, data.length);
            } else {
                store.add(data, 0, data.length);
            }

            store.close();
            bytes.close();
            output.close();
            saved = true;
        } catch (Exception e) {
        }

        return saved;
    }
}
