package com.solsatra.android.ANMP.GloftACRE_scr320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The tracking job against a local server: one answer 200 stores the flag that stops further pings.
@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest {
    private String query;

    @Test
    public void aSuccessfulPingDisablesTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources.setContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("356938035643809");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                query = exchange.getRequestURI().getRawQuery();
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            AdTracker.serverUrlTemplate = "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/redir/hdloading.php?game=#GAME#&ver=#IGP_VERSION#&udid=#ID#&g_ver=#VERSION#&line_number=#LINE_NUMBER#&carrier=#CARRIER#";
            AdTracker.init(null, phone);
            assertFalse(AdTracker.isTrackingDisabled());

            new ServerPingTask().run();

            assertEquals("game=ACRE&ver=2.1&udid=356938035643809&g_ver=1.0.0&line_number=00&carrier=ANMP", query);
            assertTrue(AdTracker.isTrackingDisabled());
        } finally {
            server.stop(0);
        }
    }
}
