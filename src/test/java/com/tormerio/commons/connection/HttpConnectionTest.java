/*
 * Exercises the HTTP client against a local JDK HttpServer that is created again for each test on
 * a free loopback port. One test sends a synchronous HttpRequest whose JSON body is echoed back.
 * Another sends a request to a port with no listener, which must end Failed. The last runs two
 * JsonConnections asynchronously and delivers their listener callbacks by pumping Robolectric's
 * main looper. The /echo context gives a 200 envelope, and /missing gives a 404 with no body.
 */
package com.tormerio.commons.connection;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.utils.ErrorInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port. It is read back after start into base, so no
        // fixed port is needed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request's method and JSON body back inside a meta/data envelope.
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = ("{\"meta\":{\"code\":200},\"method\":\"" + exchange.getRequestMethod()
                    + "\",\"data\":" + body + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 tells HttpServer there is no response body, and close ends the
            // exchange because no body stream is written.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A zero delay closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void postedJsonComesBackAsTheResponse() throws Exception {
        HttpRequest request = new HttpRequest(base + "/echo", HttpRequest.Method.POST, new JSONObject().put("app_id", 12));
        request.execute();
        assertEquals(RequestStatus.State.Finished, request.getStatus());
        assertEquals(200, request.getResponseCode());
        assertEquals("POST", request.getJsonResponse().getString("method"));
        assertEquals(12, request.getJsonResponse().getJSONObject("data").getInt("app_id"));
    }

    @Test
    public void noServerFailsTheRequest() {
        // Port 1 on loopback normally has no listener, so the connect fails, the state is Failed
        // and there is no parsed body.
        HttpRequest request = new HttpRequest("http://127.0.0.1:1/echo", HttpRequest.Method.POST, new JSONObject());
        request.execute();
        assertEquals(RequestStatus.State.Failed, request.getStatus());
        assertNull(request.getJsonResponse());
    }

    @Test
    public void asyncListenerHearsSuccessAndHttpErrorsOnTheMainThread() throws Exception {
        List<String> results = new ArrayList<>();
        HttpConnection.OnConnectionFinishedListener listener = new HttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(HttpConnection connection) {
                // The echo puts the request body under data. Getting "x" back therefore depends on
                // JsonConnection sending its JSON in the body even for GET.
                results.add("ok:" + connection.getBodyJSON().optJSONObject("data").optString("q"));
            }

            @Override
            public void onConnectionFailed(HttpConnection connection, ErrorInfo error) {
                results.add("failed");
            }
        };
        JsonConnection ok = new JsonConnection(base + "/echo", HttpRequest.Method.GET, new JSONObject().put("q", "x"));
        ok.setConnectionFinishedListener(listener);
        ok.startAsync();
        // The 404 reply is expected to reach onConnectionFailed, so an HTTP error status counts as
        // a failure, not a finish.
        JsonConnection missing = new JsonConnection(base + "/missing", HttpRequest.Method.GET, null);
        missing.setConnectionFinishedListener(listener);
        missing.startAsync();
        // Each pass sleeps so the network work can progress, then idles the main looper to deliver
        // any queued callbacks. At most 100 passes of 50 ms bound the wait at about 5 s.
        for (int i = 0; i < 100 && results.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The two requests can complete in either order, so sorting gives a stable comparison,
        // with "failed" before "ok:x".
        results.sort(null);
        assertEquals("[failed, ok:x]", results.toString());
    }
}
