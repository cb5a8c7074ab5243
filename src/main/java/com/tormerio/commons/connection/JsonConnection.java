package com.tormerio.commons.connection;

import org.json.JSONObject;

/** An HttpConnection that sends a JSON body. */
public class JsonConnection extends HttpConnection {

    public JsonConnection(String url, HttpRequest.Method method, JSONObject body) {
        super(url, method, body);
    }
}
