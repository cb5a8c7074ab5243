/*
 * Base class for one request. connect creates a Handler on the calling thread and passes this
 * object to ConnectionManager. deliverResult and deliverError then post onResult and onError back
 * to that Handler, so callbacks run on the thread that called connect. Subclasses supply the URL,
 * parameters, response parser and cache key.
 */
package net.vallara.service;

import android.os.Handler;

import net.vallara.service.error.ServiceError;

import org.json.JSONObject;

/**
 * Connection to the server. Not accessed directly; subclasses describe the concrete request.
 */

abstract class ServerConnection {

    private Handler handler;

    protected ServerConnection() {
    }

    public void connect() {

        // A non-null handler marks the connection as already started, so repeated connect calls
        // send nothing more. new Handler() needs a Looper on the calling thread.
        if (handler == null) {

            handler = new Handler();
            ConnectionManager.INSTANCE.request(this);
        }
    }

    protected abstract String getUrl();

    protected abstract JSONObject getParams();

    protected abstract ServiceResult parseResponse(JSONObject response);

    protected abstract void onResult(ServiceResult response);

    protected abstract void onError(ServiceError error);

    protected abstract String getCacheKey();

    String getBaseUrl() {
        return com.tormerio.commons.config.HSConfig.optString("https://service.vallara.net", "libService", "Domain");
    }

    void deliverResult(final ServiceResult result) {

        // The handler is set here because connect assigns it before queueing the request.
        handler.post(new Runnable() {
            @Override
            public void run() {

                onResult(result);
            }
        });
    }

    void deliverError(final ServiceError error) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });
    }

}
