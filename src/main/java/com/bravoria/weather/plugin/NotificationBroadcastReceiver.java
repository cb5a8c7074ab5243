/*
 * Reports notification cancel, click and show broadcasts to analytics; a click also opens the
 * weather activity, and any other action is ignored.
 */
package com.bravoria.weather.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("weather_notification_cancelled".equals(action)){
            WeatherAnalytics.reportNotificationCancel(context);
        } else if("weather_notification_clicked".equals(action)){
            WeatherAnalytics.reportNotificationClick(context);

            NotificationScheduler.startWeatherActivity(context);
        } else if("weather_notification_showed".equals(action)){
            WeatherAnalytics.reportNotificationPush(context);
        }
    }
}
