/*
 * Turns a weather condition into one of six display groups (sunny, cloudy, rain, snow,
 * thunderstorm, overcast) and from that into a label, notification drawables, a color and an
 * in-app icon. hasSupportedWeather decides from the first daily forecast whether a notification is
 * worth showing. buildNotification then renders a single ForecastDay into a custom RemoteViews
 * notification, taking its name, background and small icon from the mapping methods.
 * bindWeatherView colors an in-app view from the current condition instead. The five mapping
 * methods share the static forcedWeather override, and each falls back to its sunny result for
 * conditions it does not list.
 */
package com.bravoria.weather.plugin;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.tormerio.commons.utils.Logger;

public class WeatherNotificationHelper {

    /**
     * Only the condition of the first daily forecast is checked. A null response or an empty
     * forecast list returns false before the debug check, so even a debug build gets false there.
     * Otherwise debugging forces true: an unlisted condition yields false in release but true
     * while Logger.isDebugging() holds.
     */
    public static boolean hasSupportedWeather(com.tormerio.weather.WeatherResponse weatherResponse) {
        boolean supportedNotification;

        if (weatherResponse == null || weatherResponse.getDailyForecasts().size() == 0) {
            return false;
        }

        // The accepted conditions are exactly the ones the mapping methods translate, so anything
        // accepted here gets its own picture rather than the sunny fallback.
        switch (weatherResponse.getDailyForecasts().get(0).getCondition()) {
            case SUNNY:
            case MOSTLY_SUNNY:
            case PARTLY_SUNNY:
            case WARM:
            case CLEAR:
            case CLOUDY:
            case MOSTLY_CLOUDY:
            case PARTLY_CLOUDY:
            case DRIZZLE:
            case RAIN:
            case CHANCE_OF_RAIN:
            case RAIN_SHOWER:
            case STORM:
            case CHANCE_OF_STORM:
            case FLURRIES:
            case CHANCE_OF_FLURRY:
            case SNOW:
            case CHANCE_OF_SNOW:
            case SNOW_SHOWER:
            case THUNDERSTORM:
            case CHANCE_OF_THUNDERSTORM:
            case SCATTERED_THUNDERSTORM:
            case OVERCAST:
                supportedNotification = true;
                break;
            default:
                supportedNotification = false;
        }

        // The log is written before the debug override is applied, so it records the real support
        // result.
        WeatherLog.log("Weather " + weatherResponse.getDailyForecasts().get(0).getCondition().name()
                + " support : " + supportedNotification);
        return Logger.isDebugging() || supportedNotification;
    }

    // When set, overrides the condition passed to the mapping methods below.
    @Deprecated
    private static com.tormerio.weather.WeatherResponse.WeatherCondition forcedWeather;

    /**
     * The returned label is shown in the notification and is also compared with "Cloudy" in
     * buildNotification to choose dark text, so renaming that label changes the text color. A null
     * condition with no forced value throws a NullPointerException from the switch.
     */
    public static String getWeatherName(com.tormerio.weather.WeatherResponse.WeatherCondition weatherCondition) {
        com.tormerio.weather.WeatherResponse.WeatherCondition weather = weatherCondition;
        if (forcedWeather != null) {
            weather = forcedWeather;
        }
        String weatherName = "Sunny";
        switch (weather) {
            case SUNNY:
            case MOSTLY_SUNNY:
            case PARTLY_SUNNY:
            case WARM:
            case CLEAR:
                weatherName = "Sunny";
                break;
            case CLOUDY:
            case MOSTLY_CLOUDY:
            case PARTLY_CLOUDY:
                weatherName = "Cloudy";
                break;
            case DRIZZLE:
            case RAIN:
            case CHANCE_OF_RAIN:
            case RAIN_SHOWER:
            case STORM:
            case CHANCE_OF_STORM:
            // Flurries are grouped with rain rather than snow, here and in every other mapping
            // method.
            case FLURRIES:
            case CHANCE_OF_FLURRY:
                weatherName = "Rainning";
                break;
            case SNOW:
            case CHANCE_OF_SNOW:
            case SNOW_SHOWER:
                weatherName = "Snow";
                break;
            case THUNDERSTORM:
            case CHANCE_OF_THUNDERSTORM:
            case SCATTERED_THUNDERSTORM:
                weatherName = "Thunderstorm";
                break;
            case OVERCAST:
                weatherName = "Overcast";
                break;
        }
        WeatherLog.log("WeatherName: " + weatherName);
        return weatherName;
    }

    /**
     * Returns the drawable used as the background of the notification's root layout, so it has to
     * match the text colors buildNotification picks.
     */
    private static int getNotificationImage(com.tormerio.weather.WeatherResponse.WeatherCondition weatherCondition) {
        int image = R.mipmap.notification_sunshine;
        com.tormerio.weather.WeatherResponse.WeatherCondition weather = weatherCondition;
        if(forcedWeather != null) {
            weather = forcedWeather;
        }
        switch (weather) {
            case SUNNY:
            case MOSTLY_SUNNY:
            case PARTLY_SUNNY:
            case WARM:
            case CLEAR:
                image = R.mipmap.notification_sunshine;
                break;
            case CLOUDY:
            case MOSTLY_CLOUDY:
            case PARTLY_CLOUDY:
                image = R.mipmap.notification_cloudy;
                break;
            case DRIZZLE:
            case RAIN:
            case CHANCE_OF_RAIN:
            case RAIN_SHOWER:
            case STORM:
            case CHANCE_OF_STORM:
            case FLURRIES:
            case CHANCE_OF_FLURRY:
                image = R.mipmap.notification_rain;
                break;
            case SNOW:
            case CHANCE_OF_SNOW:
            case SNOW_SHOWER:
                image = R.mipmap.notification_snow;
                break;
            case THUNDERSTORM:
            case CHANCE_OF_THUNDERSTORM:
            case SCATTERED_THUNDERSTORM:
                image = R.mipmap.notification_thunderstorm;
                break;
            case OVERCAST:
                image = R.mipmap.notification_overcast;
                break;
        }
        return image;
    }

    /**
     * Returns the small status-bar icon. It uses the same grouping as the background, so the icon
     * and the picture always agree.
     */
    public static int getNotificationIcon(com.tormerio.weather.WeatherResponse.WeatherCondition weatherCondition) {
        int icon = R.mipmap.notification_icon_sunshine;
        com.tormerio.weather.WeatherResponse.WeatherCondition weather = weatherCondition;
        if(forcedWeather != null) {
            weather = forcedWeather;
        }
        switch (weather) {
            case SUNNY:
            case MOSTLY_SUNNY:
            case PARTLY_SUNNY:
            case WARM:
            case CLEAR:
                icon = R.mipmap.notification_icon_sunshine;
                break;
            case CLOUDY:
            case MOSTLY_CLOUDY:
            case PARTLY_CLOUDY:
                icon = R.mipmap.notification_icon_cloudy;
                break;
            case DRIZZLE:
            case RAIN:
            case CHANCE_OF_RAIN:
            case RAIN_SHOWER:
            case STORM:
            case CHANCE_OF_STORM:
            case FLURRIES:
            case CHANCE_OF_FLURRY:
                icon = R.mipmap.notification_icon_rain;
                break;
            case SNOW:
            case CHANCE_OF_SNOW:
            case SNOW_SHOWER:
                icon = R.mipmap.notification_icon_snow;
                break;
            case THUNDERSTORM:
            case CHANCE_OF_THUNDERSTORM:
            case SCATTERED_THUNDERSTORM:
                icon = R.mipmap.notification_icon_thunderstorm;
                break;
            case OVERCAST:
                icon = R.mipmap.notification_icon_overcast;
                break;
        }
        return icon;
    }

    /**
     * Builds the view, fills in the date, weather and temperatures, picks the text color, then
     * attaches tap and dismiss broadcasts to NotificationBroadcastReceiver. It expects a non-null
     * context and forecast.
     */
    public static Notification buildNotification(Context context, com.tormerio.weather.ForecastDay forecast, boolean isTomorrow) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(NotificationScheduler.getInstance().getStyle());

        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_weather);

        // The sunshine background set here is replaced below by the condition-based background.
        notificationView.setInt(R.id.rl_notification, "setBackgroundResource", R.mipmap.notification_sunshine);


        if (isTomorrow) {
            notificationView.setTextViewText(R.id.tv_date, "Tomorrow");
        } else {
            notificationView.setTextViewText(R.id.tv_date, "Today");
        }

        String weatherName = getWeatherName(forecast.getCondition());
        notificationView.setInt(R.id.rl_notification, "setBackgroundResource", getNotificationImage(forecast.getCondition()));
        notificationView.setTextViewText(R.id.tv_weather_name, weatherName);
        // Fahrenheit is used outside China and Celsius inside it, with only a degree sign appended
        // and no unit letter.
        if (!WeatherLocation.isInChina()) {
            notificationView.setTextViewText(R.id.tv_temperature_low, forecast.getLowTempF() + "°");
            notificationView.setTextViewText(R.id.tv_temperature_high, forecast.getHighTempF() + "°");
        } else {
            notificationView.setTextViewText(R.id.tv_temperature_low, forecast.getLowTempC() + "°");
            notificationView.setTextViewText(R.id.tv_temperature_high, forecast.getHighTempC() + "°");
        }
        // The cloudy background needs dark text and the others need light text. For example,
        // MOSTLY_CLOUDY maps to "Cloudy" and gets black text, while RAIN maps to "Rainning" and
        // gets white text.
        if ("Cloudy".equals(weatherName)) {
            notificationView.setTextColor(R.id.tv_temperature_low, Color.BLACK);
            notificationView.setTextColor(R.id.tv_temperature_high, Color.BLACK);
            notificationView.setTextColor(R.id.tv_bolangxian, Color.BLACK);
            notificationView.setTextColor(R.id.tv_weather_name, Color.BLACK);
            notificationView.setTextColor(R.id.tv_date, Color.BLACK);
        } else {
            notificationView.setTextColor(R.id.tv_temperature_low, Color.WHITE);
            notificationView.setTextColor(R.id.tv_temperature_high, Color.WHITE);
            notificationView.setTextColor(R.id.tv_bolangxian, Color.WHITE);
            notificationView.setTextColor(R.id.tv_weather_name, Color.WHITE);
            notificationView.setTextColor(R.id.tv_date, Color.WHITE);
        }
        Intent clickIntent = new Intent(context, NotificationBroadcastReceiver.class);
        clickIntent.setPackage(context.getPackageName());
        clickIntent.setAction("weather_notification_clicked");
        // Both the click and the delete PendingIntent use request code 0. They stay separate only
        // because their actions differ. FLAG_UPDATE_CURRENT reuses any existing click intent for
        // the same action.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setSmallIcon(WeatherNotificationHelper.getNotificationIcon(forecast.getCondition()));
        notificationBuilder.setContent(notificationView);
        // With auto-cancel set, tapping fires the click broadcast and also removes the
        // notification.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(clickPendingIntent);

        Intent cancelIntent = new Intent(context, NotificationBroadcastReceiver.class);
        clickIntent.setPackage(context.getPackageName());
        cancelIntent.setAction("weather_notification_cancelled");
        // FLAG_ONE_SHOT lets this dismiss broadcast be sent only once.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setDeleteIntent(cancelPendingIntent);

        return notificationBuilder.build();
    }

    /**
     * Returns a color resource ID, not an ARGB value, so callers must resolve it through
     * Resources.getColor, as bindWeatherView does.
     */
    private static int getWeatherColor(com.tormerio.weather.WeatherResponse.WeatherCondition weatherCondition) {
        int color = R.color.weather_sunshine;
        com.tormerio.weather.WeatherResponse.WeatherCondition weather = weatherCondition;
        if(forcedWeather != null) {
            weather = forcedWeather;
        }
        switch (weather) {
            case SUNNY:
            case MOSTLY_SUNNY:
            case PARTLY_SUNNY:
            case WARM:
            case CLEAR:
                color = R.color.weather_sunshine;
                break;
            case CLOUDY:
            case MOSTLY_CLOUDY:
            case PARTLY_CLOUDY:
                color = R.color.weather_cloudy;
                break;
            case DRIZZLE:
            case RAIN:
            case CHANCE_OF_RAIN:
            case RAIN_SHOWER:
            case STORM:
            case CHANCE_OF_STORM:
            case FLURRIES:
            case CHANCE_OF_FLURRY:
                color = R.color.weather_rain;
                break;
            case SNOW:
            case CHANCE_OF_SNOW:
            case SNOW_SHOWER:
                color = R.color.weather_snow;
                break;
            case THUNDERSTORM:
            case CHANCE_OF_THUNDERSTORM:
            case SCATTERED_THUNDERSTORM:
                color = R.color.weather_thunderstorm;
                break;
            case OVERCAST:
                color = R.color.weather_overcast;
                break;
        }
        return color;
    }

    /**
     * Returns the larger in-app weather picture, which is a different mipmap set from the
     * notification icons.
     */
    private static int getWeatherIcon(com.tormerio.weather.WeatherResponse.WeatherCondition weatherCondition) {
        int icon = R.mipmap.weather_sunshine;
        com.tormerio.weather.WeatherResponse.WeatherCondition weather = weatherCondition;
        if(forcedWeather != null) {
            weather = forcedWeather;
        }
        switch (weather) {
            case SUNNY:
            case MOSTLY_SUNNY:
            case PARTLY_SUNNY:
            case WARM:
            case CLEAR:
                icon = R.mipmap.weather_sunshine;
                break;
            case CLOUDY:
            case MOSTLY_CLOUDY:
            case PARTLY_CLOUDY:
                icon = R.mipmap.weather_cloudy;
                break;
            case DRIZZLE:
            case RAIN:
            case CHANCE_OF_RAIN:
            case RAIN_SHOWER:
            case STORM:
            case CHANCE_OF_STORM:
            case FLURRIES:
            case CHANCE_OF_FLURRY:
                icon = R.mipmap.weather_rain;
                break;
            case SNOW:
            case CHANCE_OF_SNOW:
            case SNOW_SHOWER:
                icon = R.mipmap.weather_snow;
                break;
            case THUNDERSTORM:
            case CHANCE_OF_THUNDERSTORM:
            case SCATTERED_THUNDERSTORM:
                icon = R.mipmap.weather_thunderstorm;
                break;
            case OVERCAST:
                icon = R.mipmap.weather_overcast;
                break;
        }
        return icon;
    }

    /**
     * Uses the current condition rather than a daily forecast. A null response leaves the view
     * unchanged. contentView must contain ll_weather_ad and iv_weather, or the calls on the
     * looked-up views fail.
     */
    public static void bindWeatherView(View contentView, com.tormerio.weather.WeatherResponse weatherResponse) {
        if ( weatherResponse != null ) {
            View layoutWeather = contentView.findViewById(R.id.ll_weather_ad);
            layoutWeather.setBackgroundColor(contentView.getContext().getResources().getColor(WeatherNotificationHelper.getWeatherColor(weatherResponse.getCurrentCondition().getCondition())));
            ImageView ivWeather = (ImageView) contentView.findViewById(R.id.iv_weather);
            ivWeather.setImageResource(WeatherNotificationHelper.getWeatherIcon(weatherResponse.getCurrentCondition().getCondition()));
        }
    }
}
