/*
 * Builds one hourly forecast entry from a JSON object. It reads the condition, both temperatures,
 * the precipitation chance and the hour, and replaces each numeric value that fails its
 * WeatherRanges check with UNSET_VALUE. WeatherResponse creates one per element of its hourly
 * array and may merge the first one into the current conditions.
 */
package com.tormerio.weather;

import org.json.JSONObject;

import static com.tormerio.weather.WeatherResponse.UNSET_VALUE;
import static com.tormerio.weather.WeatherRanges.isValidHour;
import static com.tormerio.weather.WeatherRanges.isValidPercentage;
import static com.tormerio.weather.WeatherRanges.isValidTempC;
import static com.tormerio.weather.WeatherRanges.isValidTempF;

public class HourlyForecast {
    protected WeatherResponse.WeatherCondition condition;
    @SuppressWarnings("CanBeFinal")
    protected String conditionText;
    protected int tempC;
    protected int tempF;
    protected int precipChance;
    protected int hour;

    public WeatherResponse.WeatherCondition getCondition() {
        return condition;
    }

    public int getTempC() {
        return tempC;
    }

    public int getTempF() {
        return tempF;
    }

    /**
     * The icon is tried first because it maps through a fixed table. Only when that yields UNKNOWN
     * is the free "condition" text matched, and a text with no exact, case-sensitive match also
     * gives UNKNOWN.
     */
    public HourlyForecast(JSONObject jsonObject) {
        condition = WeatherResponse.WeatherCondition.fromIcon(jsonObject.optString("icon"));
        conditionText = jsonObject.optString("condition");
        if (condition == WeatherResponse.WeatherCondition.UNKNOWN) {
            condition = WeatherResponse.WeatherCondition.fromText(conditionText);
        }

        // If "temp" is absent, tempC and tempF keep the int default of 0, not UNSET_VALUE. A value
        // that is present but out of range, such as 70 for metric, becomes UNSET_VALUE.
        JSONObject temp = jsonObject.optJSONObject("temp");
        if (temp != null) {
            tempC = temp.optInt("metric", UNSET_VALUE);
            if (!isValidTempC(tempC)) {
                tempC = UNSET_VALUE;
            }
            tempF = temp.optInt("english", UNSET_VALUE);
            if (!isValidTempF(tempF)) {
                tempF = UNSET_VALUE;
            }
        }

        // A value outside 0-100, for example 101, is replaced by UNSET_VALUE.
        precipChance = jsonObject.optInt("pop", UNSET_VALUE);
        if (!isValidPercentage(precipChance)) {
            precipChance = UNSET_VALUE;
        }

        // Same pattern for the hour: a missing key gives -999, which fails the check, and 24 or
        // above is also replaced by UNSET_VALUE.
        JSONObject fcttime = jsonObject.optJSONObject("FCTTIME");
        if (fcttime != null) {
            hour = fcttime.optInt("hour", UNSET_VALUE);
            if (!isValidHour(hour)) {
                hour = UNSET_VALUE;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Condition: ");
        sb.append(condition);
        sb.append(" desc: ");
        sb.append(conditionText);
        sb.append(" tempC: ");
        sb.append(tempC);
        sb.append(" tempF: ");
        sb.append(tempF);
        return sb.toString();
    }
}
