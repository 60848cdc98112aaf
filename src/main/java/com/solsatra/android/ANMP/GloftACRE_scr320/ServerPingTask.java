/*
 * Runs the tracking ping off the calling thread. Unless a stored flag shows a past success, it
 * builds the URL, sends a GET and stores whether the reply was 200. On any exception nothing is
 * stored: a missing host is only logged and other errors print a stack trace. The next ping
 * therefore tries again.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class ServerPingTask implements Runnable {
    public ServerPingTask() {
    }

    public void run() {
        try {
            if (!AdTracker.isTrackingDisabled()) {
                String serverUrl = AdTracker.fillTemplate(AdTracker.serverUrlTemplate);
                AdTracker.log("serverURL " + serverUrl);
                HttpURLConnection connection = (HttpURLConnection)(new URL(serverUrl)).openConnection();
                try {
                    connection.setConnectTimeout(AdTracker.connectTimeout);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Connection", "close");
                    int responseCode = connection.getResponseCode();
                    AdTracker.saveTrackingFlag(responseCode == 200);
                    AdTracker.log("response: " + responseCode);
                } finally {
                    // Runs even when getResponseCode throws.
                    connection.disconnect();
                }
            }
        } catch (UnknownHostException e) {
            AdTracker.log("No internet avaliable");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
