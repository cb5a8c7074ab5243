/*
 * WeatherQuery passes a null response with every false result.
 */
package com.tormerio.weather;

public interface WeatherCallback {
    void onResult(boolean success, WeatherResponse response);
}
