/*
 * A caller creates a Locator, calls fetchLocation with a source and a listener, and reads
 * getLocation, getCity and getCountry from the callbacks. A cached location or an early error
 * reports onLocationFinished on the caller's thread. Live updates, the timeout and the geography
 * result arrive on the main thread. Place names come from the platform Geocoder on a worker thread
 * and are stored on the main thread before onGeographyFinished.
 */
package com.tormerio.commons.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * One location lookup in two steps: the coordinates (onLocationFinished), then the city and country
 * for them (onGeographyFinished, always called after the first step). DEVICE asks the system's
 * LocationManager: its newest last-known fix, or else the next fix within 30 s. The IP source
 * (a geolocation web service) is not available in this build and always fails.
 */
public class Locator {

    public enum Source {
        DEVICE, IP, NO_VALUE;

        /** The name stored for this source; valueOf reads it back. */
        public String getValue() {
            return name();
        }
    }

    public interface Listener {
        void onLocationFinished(boolean success, Locator locator);

        void onGeographyFinished(boolean success, Locator locator);
    }

    private static final long DEVICE_TIMEOUT_MS = 30 * 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location location;
    private String city = "";
    private String country = "";

    public Locator(Context context) {
        this.context = context.getApplicationContext();
    }

    public Location getLocation() {
        return location;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Each path ends in one onLocationFinished followed by one onGeographyFinished. Non-device
     * sources report both failures on the caller's thread before this returns.
     */
    public void fetchLocation(Source source, final Listener listener) {
        if (source != Source.DEVICE) {
            listener.onLocationFinished(false, this);
            listener.onGeographyFinished(false, this);
            return;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Picks the most recent last-known location across enabled providers; e.g. a
            // 10-minute-old network reading beats a 2-hour-old GPS one. Without location
            // permission a SecurityException is thrown, which is reported as no location.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
        } catch (SecurityException e) {
            onDeviceLocation(null, listener);
            return;
        }
        if (best != null) {
            onDeviceLocation(best, listener);
            return;
        }
        final LocationListener updateListener = new LocationListener() {
            // Several providers and the timeout can all call in; the flag lets only the first
            // through.
            boolean done;

            @Override
            public void onLocationChanged(Location fix) {
                if (!done) {
                    done = true;
                    manager.removeUpdates(this);
                    // Cancels the pending timeout, and with it every callback queued on this
                    // Locator's handler.
                    handler.removeCallbacksAndMessages(null);
                    onDeviceLocation(fix, listener);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            List<String> providers = manager.getProviders(true);
            if (providers.isEmpty()) {
                onDeviceLocation(null, listener);
                return;
            }
            for (String provider : providers) {
                // Zero minimum time and distance ask for the first reading at once. Callbacks run
                // on the main looper, like the timeout, so done needs no lock.
                manager.requestLocationUpdates(provider, 0, 0, updateListener, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // Drops any providers registered before the failure.
            manager.removeUpdates(updateListener);
            onDeviceLocation(null, listener);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(updateListener);
                // After 30 s with no reading, a null goes through the guarded listener and is
                // reported as failure.
                updateListener.onLocationChanged((Location) null);
            }
        }, DEVICE_TIMEOUT_MS);
    }

    private void onDeviceLocation(Location fix, final Listener listener) {
        // Each fetch overwrites the stored location, with null on failure.
        location = fix;
        listener.onLocationFinished(fix != null, this);
        if (fix == null || !Geocoder.isPresent()) {
            listener.onGeographyFinished(false, this);
            return;
        }
        // The geocoder may ask a server, so it runs off the main thread; the answer comes back
        // on it.
        final double latitude = fix.getLatitude();
        final double longitude = fix.getLongitude();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    // Locale.ENGLISH gives English place names whatever the device language; only
                    // one address is requested.
                    List<Address> addresses = new Geocoder(context, Locale.ENGLISH).getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                final Address found = address;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            // A missing locality or country name becomes ""; when no address is
                            // found, city and country keep their earlier values.
                            city = found.getLocality() == null ? "" : found.getLocality();
                            country = found.getCountryName() == null ? "" : found.getCountryName();
                        }
                        listener.onGeographyFinished(found != null, Locator.this);
                    }
                });
            }
        }, "Locator").start();
    }
}
