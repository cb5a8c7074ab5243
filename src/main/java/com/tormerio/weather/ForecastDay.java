/*
 * Parses one day of a forecast JSON into a condition, low and high temperatures in both units, a
 * precipitation chance and a date. The condition comes from the icon name and falls back to the
 * conditions text when the icon gives UNKNOWN. Each temperature is range-checked on its own, then
 * the low and high of each unit are checked as a pair, and values that fail become UNSET_VALUE.
 */
package com.tormerio.weather;

import static com.tormerio.weather.WeatherResponse.UNSET_VALUE;

import org.json.JSONObject;

import com.tormerio.weather.WeatherResponse.WeatherCondition;

public class ForecastDay {
    protected WeatherCondition condition;
    protected String conditionText;
    protected int lowTempF;
    protected int highTempF;
    protected int lowTempC;
    protected int highTempC;
    protected int precipChance;
    protected int month;
    protected int day;
    protected String weekday;

    public WeatherCondition getCondition() {
        return condition;
    }

    public int getHighTempC() {
        return highTempC;
    }

    public int getHighTempF() {
        return highTempF;
    }

    public int getLowTempC() {
        return lowTempC;
    }

    public int getLowTempF() {
        return lowTempF;
    }

    public int getPrecipChance() {
        return precipChance;
    }

    public String getWeekday() {
        return weekday;
    }

    public ForecastDay(JSONObject json) {
        condition = WeatherCondition.fromIcon(json.optString("icon"));
        conditionText = json.optString("conditions");
        if (condition == WeatherCondition.UNKNOWN)
            condition = WeatherCondition.fromText(conditionText);

        JSONObject object = json.optJSONObject("low");
        // Without a low or high object those fields stay 0, and the pair checks below still run on
        // them.
        if (object != null) {
            lowTempC = object.optInt("celsius", UNSET_VALUE);
            if (!WeatherRanges.isValidTempC(lowTempC)) {
                lowTempC = UNSET_VALUE;
            }
            lowTempF = object.optInt("fahrenheit", UNSET_VALUE);
            if (!WeatherRanges.isValidTempF(lowTempF)) {
                lowTempF = UNSET_VALUE;
            }
        }

        object = json.optJSONObject("high");
        if (object != null) {
            highTempC = object.optInt("celsius", UNSET_VALUE);
            if (!WeatherRanges.isValidTempC(highTempC)) {
                highTempC = UNSET_VALUE;
            }
            highTempF = object.optInt("fahrenheit", UNSET_VALUE);
            if (!WeatherRanges.isValidTempF(highTempF)) {
                highTempF = UNSET_VALUE;
            }
        }

        // The pair check runs after the single checks and clears both values of a unit together.
        // Celsius and Fahrenheit are checked separately, so one unit can survive while the other
        // is cleared.
        if (!WeatherRanges.isValidLowHighC(lowTempC, highTempC)) {
            lowTempC = UNSET_VALUE;
            highTempC = UNSET_VALUE;
        }

        if (!WeatherRanges.isValidLowHighF(lowTempF, highTempF)) {
            lowTempF = UNSET_VALUE;
            highTempF = UNSET_VALUE;
        }

        // "pop" holds the precipitation chance; a missing key gives UNSET_VALUE.
        precipChance = json.optInt("pop", UNSET_VALUE);
        if (!WeatherRanges.isValidPercentage(precipChance)) {
            precipChance = UNSET_VALUE;
        }

        JSONObject weekdayObj = json.optJSONObject("date");
        if (weekdayObj != null) {
            month = weekdayObj.optInt("month", UNSET_VALUE);
            day = weekdayObj.optInt("day", UNSET_VALUE);
            // Month and day are cleared as a pair, while weekday is read whatever that check
            // decides and is empty when the key is absent.
            if (!WeatherRanges.isValidMonthDay(month, day)) {
                month = UNSET_VALUE;
                day = UNSET_VALUE;
            }
            weekday = weekdayObj.optString("weekday");
        }
    }

    @Override
    public String toString() {
        return "Condition: " + condition + " desc: " + conditionText + " lowTempC: " + lowTempC + " lowTempF: " + lowTempF;
    }
}
