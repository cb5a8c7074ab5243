/*
 * Fetches current weather for the stored coordinates once per instance and hands the result to a
 * callback, falling back to weather cached earlier the same day. A supported live result is cached
 * with its record time and then delivered. A failed or unsupported result, or missing coordinates,
 * reads the cache instead. Each outcome is also reported to WeatherAnalytics, and cancelQuery
 * stops later callbacks.
 */
package com.bravoria.weather.plugin;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.tormerio.commons.utils.Preferences;
import com.tormerio.weather.WeatherCallback;
import com.tormerio.weather.WeatherResponse;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class WeatherQuery {

    private Context context;
    private com.tormerio.weather.WeatherQuery request;
    private QueryCallback callback;

    private long startTime;

    WeatherQuery(Context context, QueryCallback callback) {
        // Only the application context is kept, so the instance does not hold the caller's
        // context, such as an Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    void queryWeather() {

        // 避免对一个实例进行多次查询
        if (request != null) {
            return;
        }
        // startTime is the base for the durations passed to reportQuerySuccess and
        // reportQueryFail.
        startTime = System.currentTimeMillis();
        WeatherAnalytics.reportQueryStart();

        Pair<Double, Double> coordinate = WeatherLocation.getCoordinates();
        if (coordinate != null) {
            WeatherLog.log("AcbWeatherActivity - queryWeather : " + coordinate.first + "-" + coordinate.second + " : " + WeatherLocation.getCity() + " - " + WeatherLocation.getCountry());

            request = new com.tormerio.weather.WeatherQuery(coordinate.first, coordinate.second, new WeatherCallback() {
                @Override
                public void onResult(boolean success, WeatherResponse result) {
                    if (success) {
                        // Only supported results are cached, so the cache never holds a result
                        // that hasSupportedWeather rejected.
                        if (WeatherNotificationHelper.hasSupportedWeather(result)) {
                            cacheWeather(result);
                        } else {
                            loadCachedWeather("UnsupportedWeather");
                            WeatherLog.log("不支持当前天气!");
                        }
                    } else {
                        loadCachedWeather("QueryWeather");
                        WeatherLog.log("AcbWeatherActivity - queryWeather: 请求天气失败！");
                    }
                }
            });
            request.start();
        } else {
            // Without coordinates no request is made and request stays null, so a later call on
            // this instance can try again.
            loadCachedWeather("GetLocation");
        }
    }

    void cancelQuery() {
        if (request != null) {
            request.cancel();
        }
        // With the callback dropped, a result that arrives after cancel is still reported to
        // analytics but not delivered.
        this.callback = null;
    }

    /**
     * reason labels the failure event, which is sent only when the cache cannot be used either.
     */
    private void loadCachedWeather(String reason) {
        String responseStr = getStorage().getString("weather", "");
        if (TextUtils.isEmpty(responseStr)) {
            notifyFailure(reason);
        } else {
            try {
                JSONObject weatherObj = new JSONObject(responseStr);
                JSONObject responseObj = weatherObj.getJSONObject("weather_result");
                long recordTime = weatherObj.getLong("record_time");
                WeatherResponse cachedWeather = new WeatherResponse(responseObj);
                //判断本地数据是否是同一天的天气数据
                Calendar nowCal = Calendar.getInstance();
                Calendar recordCal = Calendar.getInstance();
                recordCal.setTimeInMillis(recordTime);
                // The cache is used only if it was recorded on the same calendar day: a record
                // from 23:50 read at 00:10 the next day fails, while one from 07:00 read at 22:00
                // is used.
                if (nowCal.get(Calendar.YEAR) == recordCal.get(Calendar.YEAR) && nowCal.get(Calendar.MONTH) == recordCal.get(Calendar.MONTH) && nowCal.get(Calendar.DAY_OF_MONTH) == recordCal.get(Calendar.DAY_OF_MONTH)) {
                    notifySuccess(cachedWeather);
                } else {
                    notifyFailure(reason);
                }
            } catch (WeatherResponse.ResponseException | JSONException e) {
                notifyFailure(reason);
            }
        }
    }

    private void cacheWeather(WeatherResponse response) {
        try {
            JSONObject cachedWeatherObj = new JSONObject();
            JSONObject responseObj = new JSONObject(response.toJsonString());
            cachedWeatherObj.put("weather_result", responseObj);
            cachedWeatherObj.put("record_time", System.currentTimeMillis());
            // If serialising fails, the cache keeps its old value, but the live response is still
            // delivered below.
            getStorage().putString("weather", cachedWeatherObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifySuccess(response);
    }

    private Preferences getStorage() {
        return Preferences.getInstance(context, "com.bravoria.weather.plugin.weather");
    }

    private void notifySuccess(WeatherResponse response) {
        WeatherAnalytics.reportQuerySuccess(System.currentTimeMillis() - startTime);
        if (callback != null) {
            callback.onResult(true, response);
        }
    }

    private void notifyFailure(String reason) {
        WeatherAnalytics.reportQueryFail(reason, System.currentTimeMillis() - startTime);
        if (callback != null) {
            callback.onResult(false, null);
        }
    }

    interface QueryCallback {
        void onResult(boolean success, WeatherResponse result);
    }
}
