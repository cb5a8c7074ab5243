package com.bravoria.weather.plugin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.weather.WeatherServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class AcbWeatherNotificationServiceTest {

    private static final double LAT = 48.8566;
    private static final double LON = 2.3522;

    private WeatherServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = WeatherServer.start(0);
        HSConfig.getMap("libCommons").put("Domain", server.getUrl());
        app = RuntimeEnvironment.getApplication();
        // The device knows where it is.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // The plugin's start, as Application.onCreate does it.
        NotificationScheduler.getInstance().init(app, android.R.drawable.ic_dialog_info);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alarmStartsTheServiceThatPostsTheServersForecastForTheDevicePlace() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull("the weather alarm is armed", alarm);
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AcbWeatherNotificationService.class.getName(), start.getComponent().getClassName());

        Robolectric.buildService(AcbWeatherNotificationService.class, start).create().startCommand(0, 1);
        Notification notification = awaitNotification();

        // Before 18:00 the notification shows today's forecast, later tomorrow's.
        boolean evening = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 18;
        JSONObject day = WeatherServer.forecast(LAT, LON, System.currentTimeMillis() / 1000)
                .getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday")
                .getJSONObject(evening ? 1 : 0);
        View content = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals(evening ? "Tomorrow" : "Today", text(content, R.id.tv_date));
        assertEquals(day.getJSONObject("low").getInt("fahrenheit") + "°", text(content, R.id.tv_temperature_low));
        assertEquals(day.getJSONObject("high").getInt("fahrenheit") + "°", text(content, R.id.tv_temperature_high));
        assertTrue(text(content, R.id.tv_weather_name).matches("Sunny|Cloudy|Rainning|Snow|Thunderstorm|Overcast"));
    }

    @Test
    public void tappingTheNotificationOpensTheWeatherScreenWithCurrentWeatherAndForecast() throws Exception {
        Intent query = new Intent(app, AcbWeatherNotificationService.class)
                .setAction("com.bravoria.weather.services.PollingService.QUERY_WEATHER");
        Robolectric.buildService(AcbWeatherNotificationService.class, query).create().startCommand(0, 1);
        Notification notification = awaitNotification();

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("weather_notification_clicked", tap.getAction());
        new NotificationBroadcastReceiver().onReceive(app, tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AcbWeatherActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<AcbWeatherActivity> controller = Robolectric.buildActivity(AcbWeatherActivity.class, opened).setup();
        AcbWeatherActivity activity = controller.get();
        for (int i = 0; i < 500 && activity.findViewById(R.id.ll_weather).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_weather).getVisibility());
        JSONObject current = WeatherServer.forecast(LAT, LON, System.currentTimeMillis() / 1000).getJSONObject("current_observation");
        assertEquals(current.getInt("temp_f") + "°", text(activity.findViewById(R.id.rfl_content), R.id.tv_temperature));
        assertEquals("F", text(activity.findViewById(R.id.rfl_content), R.id.tv_F_C));
        android.support.v7.widget.RecyclerView forecast = activity.findViewById(R.id.rv_forecast);
        assertEquals(5, forecast.getAdapter().getItemCount());
    }

    private Notification awaitNotification() throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 500 && shadowOf(manager).getNotification(125) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification notification = shadowOf(manager).getNotification(125);
        assertNotNull("the weather notification is posted", notification);
        return notification;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
