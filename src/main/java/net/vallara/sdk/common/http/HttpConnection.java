package net.vallara.sdk.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.connection.HttpRequest;
import com.tormerio.commons.connection.RequestStatus;

import net.vallara.service.error.ServiceError;

import org.json.JSONObject;

/**
 * One HTTP exchange with a JSON body and a JSON-object response, run by the framework's
 * HttpRequest on its own thread. The listener is called on the Looper of the thread that called
 * start(): onSuccess for a 2xx response whose body is a JSON object, otherwise onFailure.
 */
public class HttpConnection {

    /**
     * Code of a 2xx response whose body is not a JSON object, as the service client uses for data
     * errors.
     */
    private static final int ERROR_DATA = 1;

    public interface Listener {
        void onSuccess(JSONObject response);

        void onFailure(ServiceError error);
    }

    private final HttpRequest request;
    private Listener listener;

    public HttpConnection(Context context, String url, HttpRequest.Method method, JSONObject params) {
        request = new HttpRequest(url, method, params);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            request.execute();
            handler.post(this::notifyListener);
        }, "HttpConnection").start();
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        int code = request.getResponseCode();
        if (request.getStatus() != RequestStatus.State.Finished || code < 200 || code >= 300) {
            // The code is -1 when no response arrived.
            listener.onFailure(new ServiceError(code, request.getMessage()));
            return;
        }
        JSONObject response = request.getJsonResponse();
        if (response == null) {
            listener.onFailure(new ServiceError(ERROR_DATA, "DataError"));
        } else {
            listener.onSuccess(response);
        }
    }
}
