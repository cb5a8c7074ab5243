/*
 * Keeps the last known coordinates, country and city in memory and as JSON in a preferences file,
 * and refreshes them from device location with an IP-based fallback. loadLocation must run first:
 * it restores the saved values and opens the storage that saveLocation writes to. requestLocation
 * uses the device locator when a location permission is granted, and goes straight to the IP
 * locator otherwise. Each locator reports coordinates first and geography second, and every result
 * goes through saveLocation, which never replaces a device-sourced location with an IP one.
 */
package com.bravoria.weather.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.commons.location.Locator;
import com.tormerio.commons.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherLocation {

    private static volatile WeatherLocation instance;

    private double latitude;
    private double longitude;
    private String country;
    private String city;

    private Preferences storage;
    /**
     * Where the current coordinates came from; NO_VALUE until a location is loaded or saved, and
     * used to rank device results over IP results.
     */
    private Locator.Source source = Locator.Source.NO_VALUE;

    private Locator deviceLocator;
    private Locator ipLocator;

    /**
     * Set once a locator's geography callback has run; read only to label failures in
     * getCoordinates.
     */
    private boolean deviceDone = false;
    private boolean ipDone = false;

    private WeatherLocation() {
    }

    public static WeatherLocation getInstance() {
        if (instance == null) {
            synchronized (WeatherLocation.class) {
                if (instance == null) {
                    instance = new WeatherLocation();
                }
            }
        }
        return instance;
    }

    public void loadLocation(Context context) {
        // Assigning storage here is what lets saveLocation persist later, so this must run before
        // any location request.
        storage = Preferences.getInstance(context, "com.bravoria.weather.plugin.location");
        String locationStr = storage.getString("location", "");
        if (!TextUtils.isEmpty(locationStr)) {
            // A malformed string throws in the JSONObject constructor before any field is
            // assigned, so the previous values stay; missing keys fall back to 0 or empty.
            try {
                JSONObject locationObj = new JSONObject(locationStr);
                latitude = locationObj.optDouble("lat", 0);
                longitude = locationObj.optDouble("lon", 0);
                city = locationObj.optString("city", "");
                country = locationObj.optString("country", "");
                source = Locator.Source.valueOf(locationObj.optString("source", Locator.Source.NO_VALUE.getValue()));
            } catch (JSONException e) {
            }
        }
    }

    private void saveLocation(Location location, String country, String city, Locator.Source source) {

        // A null location is ignored, and an IP fix never overwrites a device fix, while a device
        // fix may overwrite an IP one.
        if (location == null || (this.source == Locator.Source.DEVICE && source == Locator.Source.IP)) {
            return;
        }

        WeatherLocation.getInstance().latitude = location.getLatitude();
        WeatherLocation.getInstance().longitude = location.getLongitude();
        this.source = source;
        // An empty city or country, as passed by the coordinates-only callbacks, keeps the
        // previous name instead of clearing it.
        if (!TextUtils.isEmpty(city)) {
            WeatherLocation.getInstance().city = city;
        }
        if (!TextUtils.isEmpty(country)) {
            WeatherLocation.getInstance().country = country;
        }

        JSONObject locationObj = new JSONObject();
        try {
            locationObj.put("lat", latitude);
            locationObj.put("lon", longitude);
            if (!TextUtils.isEmpty(this.city)) {
                locationObj.put("city", this.city);
            }
            if (!TextUtils.isEmpty(this.country)) {
                locationObj.put("country", this.country);
            }
            locationObj.put("source", this.source.toString());
            locationObj.put("record_time", System.currentTimeMillis());
            storage.putString("location", locationObj.toString());
        } catch (JSONException e) {
        }
    }

    static Pair<Double, Double> getCoordinates() {
        Pair<Double, Double> coordinates = null;

        // A latitude or longitude equal to 0 counts as unset and gives null. The failure event
        // lists the lookups that have not finished, e.g. "fail_DeviceNotDone_IPNotDone".
        if (WeatherLocation.getInstance().latitude != 0 && WeatherLocation.getInstance().longitude != 0) {
            coordinates = new Pair<>(WeatherLocation.getInstance().latitude, WeatherLocation.getInstance().longitude);
            EventLogger.logEvent("Weather_GetLocation", "result", "success_" + WeatherLocation.getInstance().source);
        } else {
            EventLogger.logEvent("Weather_GetLocation", "result", "fail" + (WeatherLocation.getInstance().deviceDone ? "" : "_DeviceNotDone") + (WeatherLocation.getInstance().ipDone ? "" : "_IPNotDone"));
        }
        return coordinates;
    }

    static String getCountry() {
        return WeatherLocation.getInstance().country;
    }

    static String getCity() {
        return WeatherLocation.getInstance().city;
    }

    static boolean isInChina() {
        String country = WeatherLocation.getInstance().country;
        // The match ignores case, so "China" and "CHINA" both match; an empty country gives false.
        return !TextUtils.isEmpty(country) && country.equalsIgnoreCase("china");
    }

    void requestLocation(final Context context) {

        // On Android M and later, with neither fine nor coarse permission granted, device location
        // is skipped and IP location is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            WeatherAnalytics.reportLocationFailed("No Location Permission");
            requestIpLocation(context);
        } else {
            // A non-null locator means a device request is still running, so a second call during
            // it does nothing.
            if (deviceLocator == null) {
                deviceLocator = new Locator(context);

                EventLogger.logEvent("Weather_Location_Device", "Behavior", "Start");
                deviceLocator.fetchLocation(Locator.Source.DEVICE, new Locator.Listener() {
                    boolean located = false;

                    @Override
                    public void onLocationFinished(boolean success, Locator locator) {
                        // located is kept so the later geography callback knows whether
                        // coordinates were obtained.
                        located = success;
                        if (located) {
                            WeatherLocation.this.saveLocation(locator.getLocation(), "", "", Locator.Source.DEVICE);
                        }
                        EventLogger.logEvent("Weather_Location_Device", "Behavior", "Location_" + (success ? "Success" : "Fail"));
                    }

                    @Override
                    public void onGeographyFinished(boolean success, Locator locator) {
                        if (located && success) {
                            // Saves again with country and city from the same locator filled in.
                            WeatherLocation.this.saveLocation(locator.getLocation(), locator.getCountry(), locator.getCity(), Locator.Source.DEVICE);
                        }
                        EventLogger.logEvent("Weather_Location_Device", "Behavior", "Geo_" + (success ? "Success" : "Fail"));

                        deviceDone = true;
                        // Cleared only after geography finishes, so a new device request is
                        // possible only from then on.
                        deviceLocator = null;

                        //定位失败
                        if (!located) {
                            requestIpLocation(context);
                        }
                    }
                });
            }
        }
    }

    private void requestIpLocation(Context context) {
        // Same guard as the device locator: while an IP request is running, further calls do
        // nothing.
        if (ipLocator == null) {
            ipLocator = new Locator(context);
            EventLogger.logEvent("Weather_Location_IP", "Behavior", "Start");

            ipLocator.fetchLocation(Locator.Source.IP, new Locator.Listener() {
                boolean located = false;

                @Override
                public void onLocationFinished(boolean success, Locator locator) {
                    located = success;
                    if (located) {
                        WeatherLocation.this.saveLocation(locator.getLocation(), "", "", Locator.Source.IP);
                    }
                    EventLogger.logEvent("Weather_Location_IP", "Behavior", "Location_" + (success ? "Success" : "Fail"));
                }

                @Override
                public void onGeographyFinished(boolean success, Locator locator) {
                    if (located && success) {
                        WeatherLocation.this.saveLocation(locator.getLocation(), locator.getCountry(), locator.getCity(), Locator.Source.IP);
                    }
                    EventLogger.logEvent("Weather_Location_IP", "Behavior", "Geo_" + (success ? "Success" : "Fail"));

                    ipLocator = null;
                    // No further fallback follows; a failed IP lookup leaves the previous values
                    // in place.
                    ipDone = true;
                }
            });
        }

    }
}
