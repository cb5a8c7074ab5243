/*
 * Holds one request and its outcome (status, response code, status message and body text), which
 * the getters expose after execute returns. HttpConnection runs execute on a worker thread and
 * reads the results on the main thread. cancel can arrive from another thread at any time, so the
 * shared state is volatile, and execute only moves the status on from Running.
 */
package com.tormerio.commons.connection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One synchronous HTTP exchange over HttpURLConnection. A JSON body, when given, is sent as
 * "application/json" (HttpURLConnection sends a request with a body as POST). The exchange is
 * Finished when a response arrived (whatever its code) and Failed when none did.
 */
public class HttpRequest {

    public enum Method {
        GET, POST, PUT, DELETE
    }

    private static final int TIMEOUT_MS = 30000;

    private final String url;
    private final Method method;
    private final JSONObject body;

    private volatile RequestStatus.State status = RequestStatus.State.Init;
    private volatile HttpURLConnection connection;
    /**
     * Stays -1 when no response arrived, e.g. after a connect timeout.
     */
    private int responseCode = -1;
    private String message = "";
    private String responseBody;

    public HttpRequest(String url, Method method, JSONObject body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public void execute() {
        // The check and the move to Running share cancel's lock, so a request canceled before it
        // starts never opens a connection.
        synchronized (this) {
            if (status == RequestStatus.State.Canceled) {
                return;
            }
            status = RequestStatus.State.Running;
        }
        try {
            // Published in the volatile field before any network work, so cancel can disconnect it
            // while it connects or reads.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            responseCode = connection.getResponseCode();
            message = connection.getResponseMessage();
            // Responses of 400 and above carry their body in the error stream, which can be null;
            // the body is then left null.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBody = in == null ? null : read(in);
            // Only Running moves on, so a cancel that came in during the exchange stays Canceled
            // even after a full response.
            if (status == RequestStatus.State.Running) {
                status = RequestStatus.State.Finished;
            }
        } catch (IOException | RuntimeException e) {
            message = String.valueOf(e.getMessage());
            // A disconnect from cancel usually lands here as an IOException, and the status then
            // stays Canceled.
            if (status == RequestStatus.State.Running) {
                status = RequestStatus.State.Failed;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Stops the exchange; a request that has not finished ends as Canceled. */
    public void cancel() {
        synchronized (this) {
            status = RequestStatus.State.Canceled;
        }
        // Read once into a local because execute may assign the field concurrently. When it is
        // still null, execute runs on but ends Canceled.
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public RequestStatus.State getStatus() {
        return status;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    /** The response body as JSON, or null when there is none or it is no JSON object. */
    public JSONObject getJsonResponse() {
        if (responseBody == null) {
            return null;
        }
        try {
            // Parsed anew on each call; an empty body or a JSON array gives null.
            return new JSONObject(responseBody);
        } catch (JSONException e) {
            return null;
        }
    }
}
