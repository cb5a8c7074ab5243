/*
 * Parses a full weather query JSON into current conditions, a list of daily forecasts and a list
 * of hourly forecasts, and keeps the raw JSON for re-serialising. The constructor walks the object
 * in a fixed order. An API error throws ResponseException; otherwise location and current
 * conditions are read, then the daily and hourly arrays become ForecastDay and HourlyForecast
 * objects. When the config entry allows, the first hourly entry is merged into the current
 * conditions. The nested enums turn icon names, condition texts and wind direction names into enum
 * values, falling back to UNKNOWN or null.
 */
package com.tormerio.weather;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;

public final class WeatherResponse {
    private static final String CLASS_TAG = WeatherResponse.class.getSimpleName();
    private static final String PARSE_TAG = CLASS_TAG + '.' + "ResponseParse";

    /**
     * Marker for a value that was missing or out of range. HourlyForecast uses it both as the
     * optInt default and as the replacement for values that fail a range check.
     */
    public static int UNSET_VALUE = -999;

    private CurrentWeather currentCondition;
    private String locationName;
    private String timeZone;
    /**
     * These lists start empty and are never reassigned, so early returns leave them empty and the
     * getters never return null for them.
     */
    private List<ForecastDay> dailyForecasts = new ArrayList<>(10);
    private List<HourlyForecast> hourlyForecasts = new ArrayList<>(24);

    private JSONObject rawJson;

    /**
     * Throws only when the response carries an error object. Every other gap (null input, a
     * missing location, forecast or array) is logged and tolerated, leaving the matching fields
     * null or the lists empty.
     */
    public WeatherResponse(JSONObject jsonObject) throws ResponseException {
        // Assigned before the null check, so a failed query still gives toJsonString a defined
        // result: an empty string.
        rawJson = jsonObject;
        if (jsonObject == null) {
            Logger.d(PARSE_TAG, "Data is null, query may have failed");
            return;
        }

        // The error check runs before any parsing, so an error response yields no partial object.
        // The exception carries the error's description, or an empty string when none is given.
        JSONObject responseObj = jsonObject.optJSONObject("response");
        if (responseObj != null) {
            JSONObject errorObj = responseObj.optJSONObject("error");
            if (errorObj != null) {
                String description = errorObj.optString("description");
                throw new ResponseException(description);
            }
        }

        JSONObject locationObj = jsonObject.optJSONObject("location");
        if (locationObj != null) {
            // optString gives an empty string when "l" or "tz_long" is missing, whereas a missing
            // location object leaves both fields null.
            locationName = locationObj.optString("l");
            timeZone = locationObj.optString("tz_long");
        }

        // Built from the whole top-level object rather than a sub-object, and before the forecast
        // checks, so current conditions exist even when no forecast is present.
        currentCondition = new CurrentWeather(jsonObject);

        // Each of these early returns also skips the hourly array below. Hourly forecasts are
        // therefore parsed only when forecast.simpleforecast.forecastday exists.
        JSONObject forecastObj = jsonObject.optJSONObject("forecast");
        if (forecastObj == null) {
            Logger.d(PARSE_TAG, "No forecast found in weather query response");
            return;
        }
        JSONObject simpleForecastObj = forecastObj.optJSONObject("simpleforecast");
        if (simpleForecastObj == null) {
            Logger.d(PARSE_TAG, "No simpleforecast found under forecast object");
            return;
        }
        JSONArray dailyForecastArray = simpleForecastObj.optJSONArray("forecastday");
        if (dailyForecastArray == null) {
            Logger.d(PARSE_TAG, "No forecastday found under simpleforecast object");
            return;
        }

        int length = dailyForecastArray.length();
        Logger.i(PARSE_TAG, "Daily forecast contains " + length + " items");
        // Elements are parsed in array order, so index 0 is the first day as sent. A non-object
        // element reaches ForecastDay as null from optJSONObject.
        for (int i = 0; i < length; ++i) {
            JSONObject forecastDayObj = dailyForecastArray.optJSONObject(i);
            ForecastDay forecastDay = new ForecastDay(forecastDayObj);
            this.dailyForecasts.add(forecastDay);
        }

        JSONArray hourlyForecastArray = jsonObject.optJSONArray("hourly_forecast");
        if (hourlyForecastArray == null) {
            Logger.d(PARSE_TAG, "No forecastday found under simpleforecast object");
        } else {
            // Array order is kept here too, which the merge below relies on when it takes element
            // 0.
            for (int i = 0; i < hourlyForecastArray.length(); ++i) {
                JSONObject hourlyFocastObj = hourlyForecastArray.optJSONObject(i);
                HourlyForecast hourlyForecast = new HourlyForecast(hourlyFocastObj);
                this.hourlyForecasts.add(hourlyForecast);
            }
        }

        // Post-processing is controlled by the libWeather/ResultPostProcessingEnabled config
        // entry. It is skipped when there are no hourly entries, since it needs one to merge from.
        if (HSConfig.getBoolean(true, new String[]{"libWeather", "ResultPostProcessingEnabled"})) {
            if (!hourlyForecasts.isEmpty()) {
                // bit 1: temperature replaced, bit 2: condition replaced
                int mergeInfo = currentCondition.mergeFrom(hourlyForecasts.get(0));
                // mergeFrom returns a bit set, so both flags can be on at once. For example, 3
                // means both the temperature and the condition were taken from the hourly entry.
                if ((mergeInfo & 1) != 0) {
                    Logger.d(CLASS_TAG, "Temperature inconsistency detected, use most recent hourly forecast temperature as current temperature");
                }
                if ((mergeInfo & 2) != 0) {
                    Logger.d(CLASS_TAG, "Unknown Current condition, use most recent hourly forecast condition as current condition");
                }
            }
        }
    }

    public CurrentWeather getCurrentCondition() {
        return currentCondition;
    }

    /**
     * Returns the live list, not a copy, so callers that modify it change this response.
     */
    public List<ForecastDay> getDailyForecasts() {
        return dailyForecasts;
    }

    public List<HourlyForecast> getHourlyForecasts() {
        return hourlyForecasts;
    }

    /**
     * Serialises the stored object as it is now, or returns an empty string when the constructor
     * got null.
     */
    public String toJsonString() {
        return rawJson != null ? rawJson.toString() : "";
    }

    @Override
    public String toString() {
        return "Current condition: " + currentCondition + ", daily forecasts: " + dailyForecasts + ", hourly forecasts: " + hourlyForecasts;
    }

    /**
     * Condition values that parsers resolve from icon names or display texts. Several, such as
     * WINDY or OVERCAST, have no icon and are reached only through text.
     */
    public enum WeatherCondition {
        UNKNOWN,
        SUNNY,
        MOSTLY_SUNNY,
        PARTLY_SUNNY,
        CLOUDY,
        MOSTLY_CLOUDY,
        PARTLY_CLOUDY,
        RAIN,
        CHANCE_OF_RAIN,
        RAIN_SHOWER,
        SNOW,
        CHANCE_OF_SNOW,
        SNOW_SHOWER,
        STORM,
        CHANCE_OF_STORM,
        THUNDERSTORM,
        CHANCE_OF_THUNDERSTORM,
        SCATTERED_THUNDERSTORM,
        FLURRIES,
        CHANCE_OF_FLURRY,
        SLEET,
        CHANCE_OF_SLEET,
        DRIZZLE,
        CHANCE_OF_DRIZZLE,
        FROZEN_MIX,
        CHANCE_OF_FROZEN_MIX,
        HAZY,
        SMOKE,
        FOG,
        DUST,
        ICY,
        MIST,
        FAIR,
        CLEAR,
        WINDY,
        HOT,
        WARM,
        COLD,
        RAIN_SNOW,
        OVERCAST,
        ;

        /**
         * Keys are display texts matched exactly and case-sensitively, so "sunny" does not map to
         * SUNNY.
         */
        static HashMap<String, WeatherCondition> conditionsByText = new HashMap<String, WeatherCondition>();
        /**
         * Maps icon names to display texts that are keys in conditionsByText, so an icon resolves
         * in two lookups. A value here that is not a key there would make fromText yield UNKNOWN.
         */
        static HashMap<String, String> textsByIcon;

        static {
            conditionsByText.put("Unknown", UNKNOWN);
            conditionsByText.put("Sunny", SUNNY);
            conditionsByText.put("Mostly Sunny", MOSTLY_SUNNY);
            conditionsByText.put("Partly Sunny", PARTLY_SUNNY);
            conditionsByText.put("Cloudy", CLOUDY);
            conditionsByText.put("Mostly Cloudy", MOSTLY_CLOUDY);
            conditionsByText.put("Partly Cloudy", PARTLY_CLOUDY);
            conditionsByText.put("Rain", RAIN);
            conditionsByText.put("Chance Of Rain", CHANCE_OF_RAIN);
            conditionsByText.put("Rain Shower", RAIN_SHOWER);
            conditionsByText.put("Snow", SNOW);
            conditionsByText.put("Chance Of Snow", CHANCE_OF_SNOW);
            conditionsByText.put("Snow Shower", SNOW_SHOWER);
            conditionsByText.put("Storm", STORM);
            conditionsByText.put("Chance Of Storm", CHANCE_OF_STORM);
            conditionsByText.put("Thunderstorm", THUNDERSTORM);
            conditionsByText.put("Chance Of Thunderstorm", CHANCE_OF_THUNDERSTORM);
            conditionsByText.put("Scattered Thunderstorm", SCATTERED_THUNDERSTORM);
            conditionsByText.put("Flurries", FLURRIES);
            conditionsByText.put("Chance Of Flurries", CHANCE_OF_FLURRY);
            conditionsByText.put("Sleet", SLEET);
            conditionsByText.put("Chance Of Sleet", CHANCE_OF_SLEET);
            conditionsByText.put("Drizzle", DRIZZLE);
            conditionsByText.put("Chance Of Drizzle", CHANCE_OF_DRIZZLE);
            conditionsByText.put("Frozen Mix", FROZEN_MIX);
            conditionsByText.put("Chance Of Frozen Mix", CHANCE_OF_FROZEN_MIX);
            conditionsByText.put("Hazy", HAZY);
            conditionsByText.put("Smoke", SMOKE);
            conditionsByText.put("Fog", FOG);
            conditionsByText.put("Dust", DUST);
            conditionsByText.put("Icy", ICY);
            conditionsByText.put("Mist", MIST);
            conditionsByText.put("Fair", FAIR);
            conditionsByText.put("Clear", CLEAR);
            conditionsByText.put("Windy", WINDY);
            conditionsByText.put("Hot", HOT);
            conditionsByText.put("Warm", WARM);
            conditionsByText.put("Cold", COLD);
            conditionsByText.put("Rain Snow", RAIN_SNOW);
            conditionsByText.put("Overcast", OVERCAST);

            textsByIcon = new HashMap<String, String>();
            textsByIcon.put("chanceflurries", "Chance Of Flurries");
            textsByIcon.put("chancerain", "Chance Of Rain");
            textsByIcon.put("chancesleet", "Chance Of Sleet");
            textsByIcon.put("chancesnow", "Chance Of Snow");
            textsByIcon.put("chancetstorms", "Chance Of Thunderstorm");
            textsByIcon.put("clear", "Clear");
            textsByIcon.put("cloudy", "Cloudy");
            textsByIcon.put("flurries", "Flurries");
            textsByIcon.put("fog", "Fog");
            textsByIcon.put("hazy", "Hazy");
            textsByIcon.put("mostlycloudy", "Mostly Cloudy");
            textsByIcon.put("mostlysunny", "Mostly Sunny");
            textsByIcon.put("partlycloudy", "Partly Cloudy");
            textsByIcon.put("partlysunny", "Partly Sunny");
            textsByIcon.put("rain", "Rain");
            textsByIcon.put("sleet", "Sleet");
            textsByIcon.put("snow", "Snow");
            textsByIcon.put("sunny", "Sunny");
            textsByIcon.put("tstorms", "Thunderstorm");
            textsByIcon.put("unknown", "Unknown");
        }

        /**
         * Example: "chancetstorms" gives "Chance Of Thunderstorm", then CHANCE_OF_THUNDERSTORM. A
         * null or unlisted icon finds no text and returns UNKNOWN at once.
         */
        static WeatherCondition fromIcon(String icon) {
            String text = textsByIcon.get(icon);
            if (TextUtils.isEmpty(text)) {
                return UNKNOWN;
            }
            return fromText(text);
        }

        /**
         * Never returns null: a null or unlisted text falls back to UNKNOWN.
         */
        static WeatherCondition fromText(String text) {
            WeatherCondition weatherCondition = conditionsByText.get(text);
            return weatherCondition == null ? UNKNOWN : weatherCondition;
        }

    }

    /**
     * Sixteen compass points, resolved through a lookup table rather than valueOf so that long
     * names map too.
     */
    public enum WindDirection {
        N,
        E,
        S,
        W,
        NE,
        SE,
        NW,
        SW,
        NNE,
        ENE,
        SSE,
        ESE,
        NNW,
        WNW,
        SSW,
        WSW;

        /**
         * Accepts both abbreviations and long names, 32 keys in all, each pointing to its
         * direction.
         */
        static Map<String, WindDirection> directionsByName = new HashMap<>(16);
        /**
         * Reverse table giving each direction its long name, matching the long-name keys above.
         */
        static HashMap<WindDirection, String> namesByDirection = new HashMap<WindDirection, String>(16);

        static {
            directionsByName.put("N", N);
            directionsByName.put("E", E);
            directionsByName.put("S", S);
            directionsByName.put("W", W);
            directionsByName.put("NE", NE);
            directionsByName.put("SE", SE);
            directionsByName.put("NW", NW);
            directionsByName.put("SW", SW);
            directionsByName.put("NNE", NNE);
            directionsByName.put("ENE", ENE);
            directionsByName.put("SSE", SSE);
            directionsByName.put("ESE", ESE);
            directionsByName.put("NNW", NNW);
            directionsByName.put("WNW", WNW);
            directionsByName.put("SSW", SSW);
            directionsByName.put("WSW", WSW);

            directionsByName.put("North", N);
            directionsByName.put("East", E);
            directionsByName.put("South", S);
            directionsByName.put("West", W);
            directionsByName.put("Northeast", NE);
            directionsByName.put("Southeast", SE);
            directionsByName.put("Northwest", NW);
            directionsByName.put("Southwest", SW);
            directionsByName.put("North-northeast", NNE);
            directionsByName.put("East-northeast", ENE);
            directionsByName.put("South-southeast", SSE);
            directionsByName.put("East-southeast", ESE);
            directionsByName.put("North-northwest", NNW);
            directionsByName.put("West-northwest", WNW);
            directionsByName.put("South-southwest", SSW);
            directionsByName.put("West-southwest", WSW);

            namesByDirection.put(N, "North");
            namesByDirection.put(E, "East");
            namesByDirection.put(S, "South");
            namesByDirection.put(W, "West");
            namesByDirection.put(NE, "Northeast");
            namesByDirection.put(SE, "Southeast");
            namesByDirection.put(NW, "Northwest");
            namesByDirection.put(SW, "Southwest");
            namesByDirection.put(NNE, "North-northeast");
            namesByDirection.put(ENE, "East-northeast");
            namesByDirection.put(SSE, "South-southeast");
            namesByDirection.put(ESE, "East-southeast");
            namesByDirection.put(NNW, "North-northwest");
            namesByDirection.put(WNW, "West-northwest");
            namesByDirection.put(SSW, "South-southwest");
            namesByDirection.put(WSW, "West-southwest");
        }

        /**
         * Unlike the WeatherCondition lookups, an unlisted, differently cased or null name returns
         * null rather than a fallback value, so callers must handle null.
         */
        public static WindDirection fromName(String dirName) {
            return directionsByName.get(dirName);
        }
    }

    /**
     * Thrown by the WeatherResponse constructor when the response reports an error; the message is
     * that error's description.
     */
    public static class ResponseException extends Exception {

        public ResponseException(String description) {
            super(description);
        }

    }
}
