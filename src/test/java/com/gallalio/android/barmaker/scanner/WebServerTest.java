/*
 * Tests the built-in HTTP server on port 8080 end to end through the scan-to-PC screen, and
 * directly through WebServer and HttpRequest. get goes through HttpURLConnection and fails on any
 * status but 200. send writes raw request bytes over a socket and reads until the server closes
 * it. portFree waits until 8080 can be bound again, so the tests that run a server start and end
 * with the port released. The server holds the latest scan as JSON at a polling path that the
 * served page embeds, and that path answers empty until a scan arrives.
 */
package com.gallalio.android.barmaker.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.gallalio.android.barmaker.BarMakerActivity;
import com.gallalio.ssaobjia.R;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        // Any status but 200 fails the test, so get is only used on paths that must succeed.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** Sends the raw request text and reads the whole answer. */
    private static String send(String request) throws Exception {
        try (Socket socket = new Socket("localhost", 8080)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            // Reading to the end of the stream blocks until the server closes the connection, so
            // each answer is complete.
            return IOUtils.toString(socket.getInputStream(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits until port 8080 can be bound: a closed server socket lets go of it only once its accept
     * thread wakes. Returns false if it stays taken.
     */
    public static boolean portFree() throws Exception {
        // Binding a probe and closing it at once proves the port is free, and an IOException means
        // it is still bound.
        Callable<Boolean> free = () -> {
            try (ServerSocket probe = new ServerSocket(8080)) {
                return true;
            } catch (java.io.IOException busy) {
                return false;
            }
        };
        ScannerActivityTest.waitFor(free);
        // The last probe's outcome is the answer, whether or not the wait saw the port come free.
        return free.call();
    }

    @Test
    public void scanToPcServesPageAndLastScanUntilDestroyed() throws Exception {
        ScannerActivityTest.prepareCamera();
        // The scanner's server binds 8080 itself, so a leftover listener would break this test.
        assertTrue(portFree());
        BarMakerActivity launcher = Robolectric.setupActivity(BarMakerActivity.class);
        launcher.onContextItemSelected(new RoboMenuItem(108));
        // The intent the launcher started is replayed so the scanner gets the same extras as in
        // the app.
        ActivityController<ScannerActivity> controller =
                Robolectric.buildActivity(ScannerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        ScannerActivity scanner = controller.get();
        try {
            TextView prompt = (TextView) scanner.findViewById(R.id.server_view);
            assertEquals(View.VISIBLE, prompt.getVisibility());
            assertTrue(prompt.getText().toString().matches("Open http://.*:8080 in a browser"));

            String page = get("/");
            assertTrue(page.contains("<title>" + scanner.getString(R.string.app_name) + "</title>"));
            // No "%%" marker may be left, so every template placeholder in the page must have been
            // filled.
            assertFalse(page.contains("%%"));
            // The poll path is taken from the page's own script, so the test follows whatever path
            // the page asks for.
            Matcher poll = Pattern.compile("xhr.open\\('GET', '([^']*)'").matcher(page);
            assertTrue(poll.find());
            assertEquals("", get(poll.group(1)));

            ScannerActivityTest.feed(ScannerActivityTest.startCamera(scanner), "http://example.com/pc");
            // The scan reaches the server on its own schedule, so the path is polled until its
            // body is no longer empty.
            ScannerActivityTest.waitFor(() -> get(poll.group(1)).length() > 0);
            JSONObject scan = new JSONObject(get(poll.group(1)));
            assertEquals("http://example.com/pc", scan.getString("content"));
            assertEquals("QR_CODE", scan.getString("format"));
            assertEquals("URI", scan.getString("type"));
            // In this mode a scan is served to the browser and does not finish the activity.
            assertFalse(scanner.isFinishing());
        } finally {
            // Destroying the activity in finally releases the server even when an assertion fails,
            // which the port check after it relies on.
            controller.pause().stop().destroy();
        }
        assertTrue(portFree());
    }

    @Test
    public void httpRequestReadsMethodPathAndPolicyRequest() {
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(
                "get /Scan.json?t=1 HTTP/1.1\r\nHost: x:8080\r\n\r\n".getBytes()));
        request.parseRequest();
        assertEquals("GET", request.method);
        assertEquals("/Scan.json?t=1", request.path);

        // A NUL-terminated policy request sets policyRequest and leaves the path empty.
        request = new HttpRequest(new ByteArrayInputStream("<policy-file-request/>\0".getBytes()));
        request.parseRequest();
        assertTrue(request.policyRequest);
        assertEquals("", request.path);

        // A request line with a method but no path yields an empty method as well as an empty
        // path.
        request = new HttpRequest(new ByteArrayInputStream("GET\r\n\r\n".getBytes()));
        request.parseRequest();
        assertEquals("", request.method);
        assertEquals("", request.path);
    }

    @Test
    public void assetsAreServedByPathAndUnknownPathsGet404Page() throws Exception {
        // Registering the html mapping lets the asset answer carry a text/html Content-Type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html");
        WebServer server = new WebServer(RuntimeEnvironment.getApplication());
        assertTrue(server.startServer());
        try {
            server.setScanData("{\"content\":\"x\"}");
            // The scan path matches in any letter case, and the body after the blank line is
            // exactly the text given to setScanData.
            assertTrue(send("GET /SCAN.JSON HTTP/1.0\r\n\r\n").endsWith("\r\n\r\n{\"content\":\"x\"}"));
            assertTrue(send("GET /Main.html HTTP/1.0\r\n\r\n").contains("<title>BarMaker</title>"));

            // The query string is dropped before the asset lookup, and a plain asset is sent as
            // stored, with its %%BODY%% marker kept.
            String asset = send("GET /empty.html?x=1 HTTP/1.0\r\n\r\n");
            assertTrue(asset.startsWith("HTTP/1.0 200 OK\r\n"));
            assertTrue(asset.contains("Content-Type: text/html\r\n") && asset.contains("%%BODY%%"));

            String notFound = IOUtils.toString(RuntimeEnvironment.getApplication().getAssets().open("www/404.html"),
                    StandardCharsets.UTF_8);
            // Asset lookup is exact: an unknown name, the right name in other letter case, or a
            // name in the wrong folder each get a 404 status with the 404.html asset as body.
            for (String path : new String[]{"/nothing.html", "/EMPTY.HTML", "/css/empty.html"}) {
                String answer = send("GET " + path + " HTTP/1.0\r\n\r\n");
                assertTrue(path, answer.startsWith("HTTP/1.0 404 NOT FOUND\r\n"));
                assertTrue(path, answer.contains(notFound));
            }
            // A policy request gets no bytes back before the connection closes.
            assertEquals("", send("<policy-file-request/>\0"));
        } finally {
            server.stopServer();
        }
    }
}
