/*
 * Robolectric tests of License, LicenseRequest and UnlockCode against the app's own
 * SharedPreferences. setUp first clears the static state those classes keep, then sets License up,
 * so each test begins as a fresh install. record reads a stored record back as text, which shows
 * what was written whether or not it verifies. send fires a LicenseRequest and pumps the main
 * looper until onResponse has run, so each server answer can be checked as a status code. The
 * server address comes from the videocoach.license.server system property, which each test points
 * at the server it starts.
 */
package com.pellevex.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.pellevex.stubs.LicenseServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** License, LicenseRequest and UnlockCode with the code's own placeholder secrets: no key is set. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LicenseServer licenseServer;
    private HttpServer server;

    /** The classes set up once per process; each test sets them up again on its own storage. */
    static void forgetSetUp() throws Exception {
        // Each pair is a class and the name of one of its static fields; getDeclaredField finds
        // private fields too, and set with a null owner works only because these fields are
        // static.
        for (Object[] field : new Object[][] { { License.class, "appName" }, { UnlockCode.class, "appName" },
                { SignedStorage.class, "preferences" } }) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The "key;value" part of the record stored under the key, null when there is none. */
    static String record(String key) {
        String raw = RuntimeEnvironment.getApplication().getSharedPreferences(SignedStorage.PREFS_FILE_NAME, 0)
                .getString(key, null);
        // A stored value starts with the Base64 of "key;value" and may have more parts after a
        // ';'; since the Base64 alphabet has no ';', split(";")[0] is exactly the encoded record.
        return raw == null ? null : new String(Base64.decode(raw.split(";")[0], Base64.NO_WRAP));
    }

    @Before
    public void setUp() throws Exception {
        forgetSetUp();
        // Every test starts with License set up once on empty storage, so a second setUp in a test
        // plays the next session on the same storage.
        License.setUp(app, "videocoach", "YOUR_LICENSE_KEY", 20);
    }

    @After
    public void tearDown() {
        if (licenseServer != null)
            licenseServer.stop();
        if (server != null)
            server.stop(0);
    }

    @Test
    public void freshInstallNeedsARequestAndEverySessionForcesOne() {
        // After only the first setUp, the status is request-needed and the expiry reads as 0.
        assertEquals(LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED, License.getLicenseStatus());
        assertEquals(0, License.getLicenseExpiry());
        License.setUp(app, "videocoach", "YOUR_LICENSE_KEY", 20);
        // Unsigned, the count reads back as its default, above the maximum: the count restarts
        // at 1 and a request is forced, session after session.
        assertEquals(SignedStorage.KEY_LICENSE_NB_SESSIONS_SERVER_REQ + ";1",
                record(SignedStorage.KEY_LICENSE_NB_SESSIONS_SERVER_REQ));
        // The local status is kept as a record of its own, whose value is the request-needed
        // status code.
        assertEquals(SignedStorage.KEY_LICENSE_LOCAL_STATUS + ";" + LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED,
                record(SignedStorage.KEY_LICENSE_LOCAL_STATUS));
        assertEquals(LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED, License.getLicenseStatus());
        // UnlockCode set up on the same app, with nothing stored for it, reports not validated.
        UnlockCode.setUp(app, "videocoach", "YOUR_UNLOCK_CODE_SECRET");
        assertFalse(UnlockCode.isUnlockCodeValidated());
    }

    @Test
    public void requestRefusedByTheServerOrUnverifiedOrUnsent() throws Exception {
        // LicenseServer(0) takes a free port, and start's return value is used as that port in the
        // server address; its answer comes back as authentication failed.
        licenseServer = new LicenseServer(0);
        System.setProperty("videocoach.license.server", "http://127.0.0.1:" + licenseServer.start());
        assertEquals(LicenseRequest.STATUS_AUTHENTICATION_FAILED, send());

        // A valid licence for a year, answered with another nonce
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request on this path gets status 0, the license ID echoed back, an end date d of
        // now plus 31536000 s (365 × 86400, one year) and n set to now, all in Unix seconds.
        server.createContext("/api/videocoach/license.php", exchange -> {
            long now = System.currentTimeMillis() / 1000;
            byte[] body = ("{\"s\":0,\"i\":\"" + License.getLicenseID() + "\",\"d\":" + (now + 31536000) + ",\"n\":"
                    + now + ",\"r\":\"other\",\"h\":\"\"}").getBytes();
            // A positive length makes HttpServer send a fixed Content-Length, so the body must be
            // written in full before the stream closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("videocoach.license.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // Although the answer has status 0 and the right ID, no end date is stored and the status
        // stays request-needed.
        assertEquals(LicenseRequest.STATUS_AUTHENTICATION_FAILED, send());
        assertNull(record(SignedStorage.KEY_LICENSE_END_DATE));
        assertEquals(LicenseRequest.STATUS_LICENSE_REQUEST_NEEDED, License.getLicenseStatus());

        server.stop(0);
        server = null; // no server
        // Nothing listens on that port any more, so the request cannot connect and reports a
        // network error.
        assertEquals(LicenseRequest.STATUS_NETWORK_ERROR, send());
    }

    private int send() throws InterruptedException {
        // A one-element array lets the anonymous subclass hand its result out; null means no
        // answer yet.
        final Integer[] status = { null };
        new LicenseRequest() {
            @Override
            protected void onResponse(int answer) {
                status[0] = answer;
            }
        }.send();
        // Polls for up to 20 s, idling the main looper each round so callbacks queued on it can
        // run; on a timeout status[0] is still null and unboxing it on return throws a
        // NullPointerException.
        for (long end = System.currentTimeMillis() + 20000; status[0] == null && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status[0];
    }
}
