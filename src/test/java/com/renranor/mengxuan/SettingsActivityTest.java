/*
 * Checks SettingsActivity's save and connection-test buttons under Robolectric. Save is judged by
 * the value written under "server_url" in "app_config" and by whether the screen finishes. The
 * connection test is judged by the button's disabled "testing" state and the toast it ends with.
 * The server side is a local HttpServer answering 503, and a port where nothing listens.
 */
package com.renranor.mengxuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * JUnit makes a new test instance per method, so each test gets a freshly set-up activity.
     */
    private final SettingsActivity activity =
            Robolectric.buildActivity(SettingsActivity.class).setup().get();

    private void type(String address) {
        ((EditText) activity.findViewById(R.id.serverUrlInput)).setText(address);
    }

    private String saved() {
        return activity.getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("server_url", null);
    }

    @Test
    public void saveNormalizesStoresAndFinishes() {
        type(" example.org ");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("http://example.org/", saved());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyAddressIsRefusedAndTheScreenStays() {
        type("   ");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(activity.getString(R.string.server_url_empty), ShadowToast.getTextOfLatestToast());
        // null means nothing was written to the preferences.
        assertNull(saved());
        assertFalse(activity.isFinishing());
    }

    /** Clicks btnTest and returns the toast that reports the answer. */
    private String testConnection(String address) throws InterruptedException {
        type(address);
        Button button = activity.findViewById(R.id.btnTest);
        button.performClick();
        // The button is disabled and relabelled at once. It is re-enabled only when the result is
        // posted back to the main looper.
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(R.string.testing), button.getText().toString());
        // Polls up to 500 times at 20 ms, about 10 s, idling the main looper each time so the
        // posted result can run.
        for (int i = 0; i < 500 && !button.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.btn_test), button.getText().toString());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void testConnectionReportsTheHttpStatusOfALiveServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any reply means the server is live. A length of -1 sends no body, and the status is
            // reported as "HTTP 503" after the ok prefix.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            // The address has no scheme, so the test also covers the same normalization before the
            // request.
            String toast = testConnection("127.0.0.1:" + server.getAddress().getPort());
            assertEquals(activity.getString(R.string.test_ok_prefix) + " HTTP 503", toast);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void testConnectionReportsFailureWhereNothingListens() throws Exception {
        int port;
        // Binds a free loopback port and then closes it, leaving a port where nothing listens, so
        // the request fails.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String toast = testConnection("http://127.0.0.1:" + port);
        assertTrue(toast, toast.startsWith(activity.getString(R.string.test_fail_prefix)));
    }
}
