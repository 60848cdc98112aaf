/*
 * Checks the game's tracking ping end to end. A fake device id is set and a loopback HTTP server
 * is started that records each query string sent to /redir/hdloading.php and answers 200. The
 * tracking.server property is pointed at that server before GameActivity starts. The test then
 * checks the single query's fields, waits for the disabled flag, and confirms that a further ping
 * run adds no query.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

import static org.junit.Assert.assertNull;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The tracking ping from the start, against a local server that tracking.server points at: the
// game pings once with its values, and the answer 200 stores the flag that stops further pings.
@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest {
    /**
     * Filled by the server's handler thread and read by the test thread; the blocking poll lets
     * the test wait for the ping.
     */
    private final LinkedBlockingQueue<String> queries = new LinkedBlockingQueue<String>();

    @Test
    public void theStartPingsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The expected query below carries this same id as udid.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        // Port 0 lets the system pick a free port, which is read back when building the property.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/redir/hdloading.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().getRawQuery());
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("tracking.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Robolectric.buildActivity(GameActivity.class).setup();

            String query = queries.poll(30, TimeUnit.SECONDS);
            assertTrue(query, query.matches("game=ACRE&.*&ver=2\\.1&.*&udid=356938035643809&g_ver=1\\.0\\.0&line_number=00&2D=1&carrier=ANMP"));
            // The ping thread stores the flag once the answer is in.
            long end = System.currentTimeMillis() + 30000;
            // The flag is set on another thread, so this polls every 10 ms for up to 30 s.
            while (!AdTracker.isTrackingDisabled() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertTrue(AdTracker.isTrackingDisabled());
            new ServerPingTask().run();
            // A poll with no timeout returns null at once if no query is queued.
            assertNull(queries.poll());
        } finally {
            // Cleared in finally so the property cannot leak into other tests, even on failure.
            System.clearProperty("tracking.server");
            server.stop(0);
        }
    }
}
