/*
 * Deduplicates and caches server requests for ServerConnection objects. Each call to request is
 * posted to one background thread, which checks the connection's cache key against a result cache,
 * then against a map of requests already in flight, and only then starts a POST HttpConnection.
 * When the server answers with a "data" object and a "meta" code of 200, the first connection
 * parses the response, the result is cached and every waiting connection receives it; any other
 * outcome sends one error to all of them. Results and errors go back through deliverResult and
 * deliverError, which hand them to each connection's own thread.
 */
package net.vallara.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.sdk.common.AppContext;
import net.vallara.sdk.common.http.HttpConnection;
import com.tormerio.commons.connection.HttpRequest;
import net.vallara.sdk.common.log.Logger;
import net.vallara.service.error.ServiceError;

import org.json.JSONObject;

/**
 * Manages the connections to the server and processes requests.
 */

class ConnectionManager {

    /**
     * One shared instance, so the cache and the in-flight map are shared by every connection in
     * the process.
     */
    static final ConnectionManager INSTANCE = new ConnectionManager();

    /**
     * Handler for the "AcbService" background thread. Tasks posted by request run there one at a
     * time, so two requests never run their cache and pending checks at the same moment.
     */
    private Handler handler;
    /**
     * Maps a cache key to the connections waiting on the single HTTP request in flight for that
     * key. The URL, parameters and parser come from the first connection in the list.
     */
    private Map<String, ArrayList<ServerConnection>> pendingRequests = new HashMap<>();
    private LruCache<String, ServiceResult> cache;

    private ConnectionManager() {

        // Capacity 100 with every entry sized 1 by entrySize, so at most 100 results are kept. For
        // example, storing a 101st distinct key evicts the least recently used result.
        this.cache = new LruCache<String, ServiceResult>(100) {
            @Override
            protected int sizeOf(String key, ServiceResult value) {
                return entrySize(key, value);
            }

            protected int entrySize(String cacheKey, ServiceResult value) {
                return 1;
            }
        };

        // The thread must be started before getLooper, otherwise no looper exists for the Handler.
        HandlerThread thread = new HandlerThread("AcbService");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }


    void request(final ServerConnection connection) {

        // The context is read on the caller's thread before posting, then used for logging and for
        // the HTTP request.
        final Context context = AppContext.getContext();

        handler.post(new Runnable() {

            @Override
            public void run() {

                final String cacheKey = connection.getCacheKey();
                ServiceResult object = cache.get(cacheKey);
                if (object != null) {
                    Logger.log(context, "ServerAPIConnection - from cache, key=" + cacheKey + " object=" + object);
                    connection.deliverResult(object);
                } else {

                    // A request for this key is already running, so the connection is only queued
                    // and no second POST is sent.
                    ArrayList<ServerConnection> arr = pendingRequests.get(cacheKey);
                    if (arr != null) {
                        Logger.log(context, "ServerAPIConnection - attached, key=" + cacheKey);
                        arr.add(connection);
                    } else {

                        // The list is registered before the request starts, so later callers with
                        // the same key attach to it.
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(connection);
                        pendingRequests.put(cacheKey, arrayList);

                        String url = connection.getUrl();
                        JSONObject params = connection.getParams();

                        Logger.log(context, "ServerAPIConnection - start, key=" + cacheKey + " url=" + url + "\nparameter=" + params);

                        HttpConnection request = new HttpConnection(context, url, HttpRequest.Method.POST, params);

                        request.setListener(new HttpConnection.Listener() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                Logger.log(context, "ServerAPIConnection - success, key=" + cacheKey + ", response=" + response);
                                JSONObject data = response.optJSONObject("data");
                                JSONObject meta = response.optJSONObject("meta");
                                // For example, a response with meta code 500, or one with no
                                // "data" object, fails every waiter with code 1 "DataError" and
                                // caches nothing.
                                if (data != null && meta != null && meta.optInt("code") == 200) {
                                    // All waiting connections receive this same result object,
                                    // even though only the starting connection's parseResponse
                                    // produced it.
                                    ServiceResult object = connection.parseResponse(data);
                                    cache.put(cacheKey, object);
                                    Logger.log(context, "ServerAPIConnection - object created, key=" + cacheKey + " object=" + object);


                                    ArrayList requests = pendingRequests.get(cacheKey);
                                    if (requests != null) {
                                        for (Object o : requests) {
                                            ServerConnection conn = (ServerConnection) o;
                                            conn.deliverResult(object);
                                        }
                                    }
                                    // Clearing the key ends the sharing window, so later requests
                                    // for this key are served from the cache instead.
                                    pendingRequests.remove(cacheKey);
                                } else {
                                    Logger.log(context, "ServerAPIConnection - data error");
                                    notifyFailure(new ServiceError(1, "DataError"));
                                }
                            }

                            @Override
                            public void onFailure(ServiceError error) {
                                Logger.log(context, "ServerAPIConnection - failure, key=" + cacheKey + ", error=" + error);
                                notifyFailure(error);
                            }

                            // Gives the same error to every waiting connection and removes the
                            // key. Nothing is cached, so the next request for this key goes to the
                            // server again.
                            private void notifyFailure(ServiceError error) {

                                ArrayList requests = pendingRequests.get(cacheKey);
                                if (requests != null) {
                                    for (Object o : requests) {
                                        ServerConnection conn = (ServerConnection) o;
                                        conn.deliverError(error);
                                    }
                                }
                                pendingRequests.remove(cacheKey);
                            }
                        });

                        request.start();
                    }
                }
            }
        });
    }
}
