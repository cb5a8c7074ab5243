/*
 * Sends a GET request for weather data to the server set in config, either by coordinates or by
 * keyword, and turns the reply into a WeatherResponse. start builds the connection and runs it
 * asynchronously, and cancel stops the running one. Each outcome reaches the callback exactly
 * once: true with the parsed response, or false with null. Failures are missing config, a missing
 * body, an error field, missing data, a parse exception or a connection failure, and each of these
 * except missing config is also logged as an analytics event.
 */
package com.tormerio.weather;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HttpConnection;
import com.tormerio.commons.connection.JsonConnection;
import com.tormerio.commons.connection.HttpRequest;
import com.tormerio.commons.utils.ErrorInfo;
import com.tormerio.commons.utils.Logger;

import net.vallara.common.analytics.Analytics;

public class WeatherQuery {
    private static final String TAG = WeatherQuery.class.getName();

    private double latitude;
    private double longitude;
    private String keyword;
    private WeatherCallback callback;

    /**
     * Holds the running connection so that cancel can stop it; it is set only once startAsync has
     * been called.
     */
    private JsonConnection request;

    public WeatherQuery(double latitude, double longitude, WeatherCallback callback) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.callback = callback;
    }

    public void start() {
        JsonConnection r = createConnection();
        // createConnection returns null when the domain or app id config is empty. start then calls
        // back with success false and a null response.
        if (r != null) {
            r.startAsync();
            request = r;
        } else {
            // This failure path calls the callback synchronously on the caller's thread, unlike
            // the network outcomes.
            callback.onResult(false, null);
        }
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
            // Cleared so that a second cancel, or a cancel before start, does nothing.
            request = null;
        }
    }

    private JsonConnection createConnection() {
        JsonConnection r = null;
        // An empty default means a missing setting is caught by the isEmpty check below.
        String domain = HSConfig.getString("", new String[]{"libCommons", "Domain"});
        if (domain.isEmpty()) {
            Logger.error(TAG, "Server domain is not properly configured at \"libCommons\", \"Domain\"");
            return r;
        }
        String app_id = HSConfig.getString("", new String[]{"libCommons", "AppID"});
        if (app_id.isEmpty()) {
            Logger.error(TAG, "App ID is not properly configured at \"libCommons\", \"AppID\"");
            return r;
        }
        // A domain D with app id 12 gives D + "/app12/weather/query".
        String url = domain + "/app" + app_id + "/weather/query";
        r = new JsonConnection(url, HttpRequest.Method.GET, createRequestBody());
        r.setConnectionFinishedListener(new HttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(HttpConnection connector) {
                Logger.info(TAG, "Query finished");
                JSONObject resp = connector.getBodyJSON();
                if (resp == null) {
                    Logger.error(TAG, "Weather query failed, connection response does not contain a body");
                    Analytics.logEvent("WeatherQueryFailed", "Result", "no response body");
                    callback.onResult(false, null);
                } else {
                    JSONObject response = resp.optJSONObject("response");
                    // A missing "response" object, or one without an error field, counts as no
                    // error, since optString returns an empty string for an absent key.
                    String error = response == null ? null : response.optString("error");
                    if (!TextUtils.isEmpty(error)) {
                        Logger.error(TAG, "Weather query failed with error: " + error);
                        Analytics.logEvent("WeatherQueryFailed", "Result", error);
                        callback.onResult(false, null);
                    } else {
                        // "data" is read from the top-level body, as a sibling of "response".
                        JSONObject data = resp.optJSONObject("data");
                        if (data == null) {
                            Logger.error(TAG, "Weather query failed, \"data\" does not exist");
                            Analytics.logEvent("WeatherQueryFailed", "Result", "response no data");
                            callback.onResult(false, null);
                        } else {
                            try {
                                // Parsing may throw ResponseException, which is reported below as
                                // a failure.
                                WeatherResponse weatherResponse = new WeatherResponse(data);
                                callback.onResult(true, weatherResponse);
                            } catch (WeatherResponse.ResponseException e) {
                                e.printStackTrace();
                                Analytics.logEvent("WeatherQueryFailed", "Result", "response parse exception");
                                callback.onResult(false, null);
                            }
                        }
                    }
                }
            }

            @Override
            public void onConnectionFailed(HttpConnection connector, ErrorInfo error) {
                Logger.info(TAG, "Weather query failed" + error);
                // A null ErrorInfo is logged as "no error info".
                Analytics.logEvent("WeatherQueryFailed", "Result", error == null ? "no error info" : error.getMessage());
                callback.onResult(false, null);
            }
        });
        return r;
    }

    private JSONObject createRequestBody() {
        JSONObject body = new JSONObject();
        try {
            // A non-empty keyword takes the place of the coordinates in the request.
            if (!TextUtils.isEmpty(keyword)) {
                body.put("keyword", keyword);
            } else {
                // Locale.US keeps the decimal point a '.', so the text parses as a JSON array;
                // four decimals turn 37.77493 into 37.7749.
                body.put("location", new JSONArray(String.format(
                        Locale.US, "[%.4f,%.4f]", latitude, longitude)));
            }
            // The app id is read here as an integer, while the URL above uses the string form of
            // the same setting.
            body.put("app_id", Integer.valueOf(HSConfig.getInteger("libCommons", "AppID")));
            body.put("bundle_id", AppContext.getContext().getPackageName());
            // The timestamp is in seconds, not milliseconds.
            body.put("request_ts", System.currentTimeMillis() / 1000L);
            body.put("lang", getLanguage());
        } catch (JSONException e) {
            // On a JSONException the body keeps whatever keys were already put, and the request is
            // still built with it.
            e.printStackTrace();
        }
        return body;
    }

    String getLanguage() {
        return "EN";
    }
}
