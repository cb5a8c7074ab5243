/*
 * Parses the current_observation object of a weather JSON reply into typed fields. Each numeric
 * value is checked with WeatherRanges and replaced by UNSET_VALUE when it is missing or out of
 * range, and the sunrise and sunset times come from the sibling sun_phase object. If
 * current_observation is absent, the constructor logs an error and returns, leaving every field at
 * its Java default. After construction, mergeFrom can replace the temperature and the condition
 * with values from an hourly forecast.
 */
package com.tormerio.weather;

import static com.tormerio.weather.WeatherResponse.UNSET_VALUE;

import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.weather.WeatherResponse.WeatherCondition;
import com.tormerio.weather.WeatherResponse.WindDirection;

public class CurrentWeather {

    /**
     * Taken from the icon name; it may come out UNKNOWN, and mergeFrom then fills it from a
     * forecast.
     */
    private WeatherCondition condition;

    private int tempF;
    private int tempC;
    private String windDir;
    private WindDirection windDirection;
    private double windKph;
    private double windMph;
    private double visibilityKm;
    private double visibilityMi;
    /**
     * These four stay 0 when sun_phase or its sub-object is missing, but become UNSET_VALUE when
     * the object is present and its values fail the check.
     */
    private int sunriseHour;
    private int sunriseMinute;
    private int sunsetHour;
    private int sunsetMinute;
    private int feelsLikeF;
    private int feelsLikeC;

    private double humidity;
    private Date observationTime;
    private Date localTime;

    private String description;
    private String city;

    public WeatherCondition getCondition() {
        return condition;
    }

    public int getTempC() {
        return tempC;
    }

    public int getTempF() {
        return tempF;
    }

    public double getWindMph() {
        return windMph;
    }

    public CurrentWeather(JSONObject json) {
        JSONObject conditions = json.optJSONObject("current_observation");
        // Returning early leaves condition and the strings null and every number 0.
        if (conditions == null) {
            Logger.error("Weather.ResponseParse", "No current_observation found in weather query response");
            return;
        }
        description = conditions.optString("weather");
        condition = WeatherCondition.fromIcon(conditions.optString("icon"));

        // A missing or non-numeric key yields UNSET_VALUE, and a value that fails the range check
        // is replaced by it.
        tempF = conditions.optInt("temp_f", UNSET_VALUE);
        if (!WeatherRanges.isValidTempF(tempF)) {
            tempF = UNSET_VALUE;
        }
        tempC = conditions.optInt("temp_c", UNSET_VALUE);
        if (!WeatherRanges.isValidTempC(tempC)) {
            tempC = UNSET_VALUE;
        }

        windDir = conditions.optString("wind_dir");
        // The direction is parsed first because the wind speed checks take it as an argument.
        windDirection = WindDirection.fromName(windDir);
        windKph = conditions.optDouble("wind_kph", UNSET_VALUE);
        if (!WeatherRanges.isValidWindSpeedKph(windKph, windDirection)) {
            windKph = UNSET_VALUE;
        }
        windMph = conditions.optDouble("wind_mph", UNSET_VALUE);
        if (!WeatherRanges.isValidWindSpeedKph(windMph, windDirection)) {
            windMph = UNSET_VALUE;
        }

        visibilityKm = conditions.optDouble("visibility_km", UNSET_VALUE);
        visibilityMi = conditions.optDouble("visibility_mi", UNSET_VALUE);
        // Each unit is checked on its own, so one visibility can stay set while the other is
        // cleared.
        if (!WeatherRanges.isValidIndex200(visibilityKm))
            visibilityKm = UNSET_VALUE;
        if (!WeatherRanges.isValidIndex200(visibilityMi))
            visibilityMi = UNSET_VALUE;

        // sun_phase is read from the top-level object, not from current_observation.
        JSONObject sunPhase = json.optJSONObject("sun_phase");
        if (sunPhase != null) {
            JSONObject duration = sunPhase.optJSONObject("sunrise");
            if (duration != null) {
                sunriseHour = duration.optInt("hour", UNSET_VALUE);
                sunriseMinute = duration.optInt("minute", UNSET_VALUE);
                // Hour and minute are cleared together, so a time that is only half valid is never
                // kept.
                if (!WeatherRanges.isValidAmTime(sunriseHour, sunriseMinute)) {
                    sunriseHour = UNSET_VALUE;
                    sunriseMinute = UNSET_VALUE;
                }
            }
            duration = sunPhase.optJSONObject("sunset");
            if (duration != null) {
                sunsetHour = duration.optInt("hour", UNSET_VALUE);
                sunsetMinute = duration.optInt("minute", UNSET_VALUE);
                if (!WeatherRanges.isValidPmTime(sunsetHour, sunsetMinute)) {
                    sunsetHour = UNSET_VALUE;
                    sunsetMinute = UNSET_VALUE;
                }
            }
        }

        feelsLikeF = conditions.optInt("feelslike_f", UNSET_VALUE);
        if (!WeatherRanges.isValidTempF(feelsLikeF)) {
            feelsLikeF = UNSET_VALUE;
        }
        feelsLikeC = conditions.optInt("feelslike_c", UNSET_VALUE);
        if (!WeatherRanges.isValidTempC(feelsLikeC)) {
            feelsLikeC = UNSET_VALUE;
        }

        CharSequence humidityText = conditions.optString("relative_humidity");
        // The reply carries humidity as text such as "65%", so the sign is stripped, leaving "65",
        // which parses to 65.0.
        humidityText = TextUtils.replace(humidityText, new String[]{"%"}, new String[]{""});
        try {
            // A missing key gives an empty string, and so UNSET_VALUE; non-numeric text falls into
            // the catch below.
            humidity = TextUtils.isEmpty(humidityText) ? UNSET_VALUE : Double.parseDouble(humidityText.toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            humidity = UNSET_VALUE;
        }

        if (!WeatherRanges.isValidPercentage(humidity)) {
            humidity = UNSET_VALUE;
        }

        JSONObject location = conditions.optJSONObject("display_location");
        if (location != null) {
            city = location.optString("city");
        }

        // The epoch values are in seconds and are scaled to milliseconds: 1500000000 becomes
        // 1500000000000. A missing key gives 0, so the Date is the Unix epoch.
        localTime = new Date((long) (conditions.optDouble("local_epoch", 0) * 1000));
        observationTime = new Date((long) (conditions.optDouble("observation_epoch", 0) * 1000));
    }

    /*
     * Takes the temperature from the hourly forecast when it differs from the current one by more
     * than the configured threshold, and the condition when the current one is unknown.
     * Returns a bit mask: 1 when the temperature was replaced, 2 when the condition was replaced.
     */
    int mergeFrom(HourlyForecast forecast) {
        int promote = 0;
        int newTemp = forecast.getTempC();
        // The threshold comes from the libWeather/TemperatureConsistencyThreshold setting and
        // defaults to 3.0 degrees.
        float tempDiffThreshold = HSConfig.getFloat(3.0f, "libWeather", "TemperatureConsistencyThreshold");

        // Only Celsius is compared, with a strict greater-than: current 20 and forecast 24 differ
        // by 4 and replace the temperature, while a difference of exactly 3 does not.
        if (Math.abs(newTemp - getTempC()) > tempDiffThreshold) {
            tempC = forecast.getTempC();
            // Fahrenheit is copied together with Celsius so the two units stay consistent.
            tempF = forecast.getTempF();
            promote |= 1;
        }
        if (condition == WeatherCondition.UNKNOWN) {
            condition = forecast.getCondition();
            // When both the temperature and the condition are replaced, the mask is 3.
            promote |= 2;
        }
        return promote;
    }

    @Override
    public String toString() {
        return "Condition: " + condition + " desc: " + description + " celsius: " + tempC;
    }
}
