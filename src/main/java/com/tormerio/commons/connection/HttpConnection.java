package com.tormerio.commons.connection;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.utils.ErrorInfo;

import org.json.JSONObject;

/**
 * An HTTP exchange run on a background thread; its listener is called on the main thread: with
 * onConnectionFinished for a 2xx response, otherwise with onConnectionFailed. A canceled
 * connection calls no listener.
 */
public class HttpConnection {

    public interface OnConnectionFinishedListener {
        void onConnectionFinished(HttpConnection connection);

        void onConnectionFailed(HttpConnection connection, ErrorInfo error);
    }

    private final HttpRequest request;
    private OnConnectionFinishedListener listener;

    public HttpConnection(String url, HttpRequest.Method method, JSONObject body) {
        request = new HttpRequest(url, method, body);
    }

    public void setConnectionFinishedListener(OnConnectionFinishedListener listener) {
        this.listener = listener;
    }

    public void startAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            request.execute();
            handler.post(this::notifyListener);
        }, "HttpConnection").start();
    }

    private void notifyListener() {
        if (listener == null || request.getStatus() == RequestStatus.State.Canceled) {
            return;
        }
        int code = request.getResponseCode();
        if (request.getStatus() == RequestStatus.State.Finished && code >= 200 && code < 300) {
            listener.onConnectionFinished(this);
        } else {
            listener.onConnectionFailed(this, new ErrorInfo(code, request.getMessage()));
        }
    }

    public void cancel() {
        request.cancel();
    }

    /** The response body as JSON, or null. */
    public JSONObject getBodyJSON() {
        return request.getJsonResponse();
    }
}
