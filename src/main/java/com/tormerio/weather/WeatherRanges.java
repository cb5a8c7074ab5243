/*
 * Holds static range checks that parsers use to decide whether a parsed weather value is kept or
 * replaced by UNSET_VALUE. Bounds are inclusive unless a comparison shows otherwise.
 */
package com.tormerio.weather;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class WeatherRanges {
    public static boolean isValidTempC(int temp) {
        return -93 <= temp && temp <= 68;
    }

    public static boolean isValidTempF(int temp) {
        return -136 <= temp && temp <= 154;
    }

    /**
     * The order check applies only when both values are in range. Low 20 with high 10 fails, while
     * low -999 with high 10 passes because the low is already out of range.
     */
    public static boolean isValidLowHighC(int lowC, int highC) {
        return lowC <= highC || !isValidTempC(lowC) || !isValidTempC(highC);
    }

    public static boolean isValidLowHighF(int lowF, int highF) {
        return lowF <= highF || !isValidTempF(lowF) || !isValidTempF(highF);
    }

    /**
     * A zero speed counts as valid only when there is no wind direction. Any positive speed up to
     * the limit is valid regardless of direction.
     */
    public static boolean isValidWindSpeedKph(double speed, WeatherResponse.WindDirection windDir) {
        return windDir == null && speed == 0 || speed > 0 && speed <= 253;
    }

    public static boolean isValidGustSpeedKph(double gust, WeatherResponse.WindDirection windDir) {
        return windDir == null && gust == 0 || gust > 0 && gust <= 408;
    }

    public static boolean isValidIndex200(double index) {
        return 0 <= index && index <= 200;
    }

    public static boolean isValidPercentage(double perc) {
        return 0 <= perc && perc <= 100;
    }

    public static boolean isValidAmTime(int hour, int min) {
        return 0 <= hour && hour < 12 && 0 <= min && min < 60;
    }

    public static boolean isValidPmTime(int hour, int min) {
        return 12 <= hour && hour < 24 && 0 <= min && min < 60;
    }

    @SuppressLint("DefaultLocale")
    public static boolean isValidMonthDay(int month, int day) {
        // Year 2000 is a leap year, so 2/29 passes. Strict parsing rejects 4/31 or 13/1 by
        // throwing ParseException, which yields false.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        simpleDateFormat.setLenient(false);
        try {
            String date = String.format("2000/%d/%d", month, day);
            simpleDateFormat.parse(date);
            return true;
        } catch (ParseException e) {
            // ignore
        }
        return false;
    }

    public static boolean isValidHour(int hour) {
        return 0 <= hour && hour < 24;
    }
}
