/*
 * Tests LicenseVerifier against a MockWebServer whose /license URL is written to the
 * selvorix.license.url system property before each test and removed after it. verify must throw
 * before it calls back or sends a request. Check must POST the form-encoded key and package name
 * and return the body unchanged. Check must return null when nothing listens on the configured
 * port.
 */
package com.selvorix.core.system.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selvorix.SelvoRixCore;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {
    /**
     * A canned body that the Check test compares character for character with Check's return
     * value.
     */
    private static final String REFUSAL = "{\"status\":\"refused\",\"message\":\"unknown key\"}";

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        System.setProperty("selvorix.license.url", server.url("/license").toString());
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("selvorix.license.url");
        server.shutdown();
    }

    @Test
    public void verifyRefusesBeforeAnyRequestWhenTheIntegrityCheckFails() {
        AtomicBoolean called = new AtomicBoolean();
        assertThrows(SecurityException.class,
                () -> LicenseVerifier.verify("ABCD-1234", (success, message) -> called.set(true)));
        // Runs every task posted to the main looper, so any callback posted there would have run
        // before called is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(called.get());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void checkPostsTheKeyAndPackageAndReturnsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody(REFUSAL));

        // The key holds a space, &, +, a non-ASCII letter and /, so each encoding case reaches the
        // body.
        String answer = new LicenseVerifier().Check(SelvoRixCore.getContext(), "AB C&D+é/1");

        assertEquals(REFUSAL, answer);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/license", request.getPath());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        // Expected encoding: space becomes %20 rather than +, & becomes %26, + becomes %2B, é
        // becomes its UTF-8 bytes %C3%A9, and / becomes %2F.
        assertEquals("license_key=AB%20C%26D%2B%C3%A9%2F1&package_name="
                + SelvoRixCore.getContext().getPackageName(), request.getBody().readUtf8());
    }

    @Test
    public void checkReturnsNullWhenNothingListens() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port, and closing the socket at once leaves nothing
        // listening there, so Check's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("selvorix.license.url", "http://localhost:" + port + "/");

        assertNull(new LicenseVerifier().Check(SelvoRixCore.getContext(), "ABCD-1234"));
    }
}
