/*
 * Refreshes weather on a polling action and posts a single-day forecast notification, or cancels
 * it on a cancel action. onStartCommand dispatches by intent action. The QUERY_WEATHER path starts
 * a WeatherQuery and schedules the next run at once, without waiting for the result. A successful
 * result is stored in weather and passed to showNotification, which picks the day and announces
 * the posting by broadcast to NotificationBroadcastReceiver.
 */
package com.bravoria.weather.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

public class AcbWeatherNotificationService extends Service {
    private WeatherQuery weatherFetcher;
    private com.tormerio.weather.WeatherResponse weather;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions do nothing. START_NOT_STICKY means the system does not restart the service
        // with a null intent after killing it.
        if ("com.bravoria.weather.services.PollingService.QUERY_WEATHER".equals(intent.getAction())) {
            refreshWeather();

            NotificationScheduler.getInstance().scheduleNextNotification(this);
        } else if ("com.bravoria.weather.services.PollingService.CANCEL".equals(intent.getAction())) {
            cancelNotification();
        }

        return Service.START_NOT_STICKY;
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // This id, 125, must match the one used in showNotification.
        nm.cancel(125);
    }

    private void showNotification() {
        Notification notification = null;

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        Calendar instance = Calendar.getInstance();
        int timeOfDay = instance.get(Calendar.HOUR_OF_DAY);
        // From 18:00 the notification shows the next day (index 1, flag true) and is skipped when
        // fewer than two days exist. Earlier it shows today (index 0, flag false), which needs at
        // least one day.
        if (timeOfDay >= 18 && timeOfDay < 24) {
             //In the evening
            if (weather.getDailyForecasts().size() >= 2) {
                notification = WeatherNotificationHelper.buildNotification(this, weather.getDailyForecasts().get(1), true);
            }
        } else {
            notification = WeatherNotificationHelper.buildNotification(this, weather.getDailyForecasts().get(0), false);
        }

        if (notification != null) {
            nm.notify(125, notification);

            // An explicit, package-limited broadcast, which the receiver reports as a push.
            Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
            intent.setPackage(getPackageName());
            intent.setAction("weather_notification_showed");
            sendBroadcast(intent);
        }
    }

    public void refreshWeather() {
        if (weatherFetcher != null) {
            weatherFetcher.cancelQuery();
        }

        WeatherLocation.getInstance().requestLocation(this);
        weatherFetcher = new WeatherQuery(this, new WeatherQuery.QueryCallback() {
            @Override
            public void onResult(boolean result, com.tormerio.weather.WeatherResponse weatherResponse) {
                if (result) {
                    // The field is assigned before showNotification runs, because showNotification
                    // reads the field rather than taking a parameter.
                    weather = weatherResponse;
                    showNotification();
                }
            }
        });

        weatherFetcher.queryWeather();
    }

    @Override
    public void onDestroy() {
        if (weatherFetcher != null) {
            weatherFetcher.cancelQuery();
        }

        super.onDestroy();
    }
}
