/*
 * Builds one notification that offers to enable the charging screen and reposts it on each
 * charging-state change from BatteryMonitor. The constructor prepares the layout, a broadcast
 * PendingIntent to ChargingReceiver and the Notification, then subscribes an observer.
 * updateNotification posts under id 19349 only while the charging screen is disabled, so once a
 * tap enables it through ChargingReceiver, later updates stop posting.
 */
package com.tormerio.chargingscreen.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.tormerio.app.framework.AppContext;
import com.tormerio.battery.BatteryMonitor;
import com.tormerio.chargingscreen.ChargingReceiver;
import com.tormerio.chargingscreen.ChargingScreenManager;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.utils.Logger;
import com.tormerio.keyboardutils.R;

/**
 * 充电屏Notification
 */
public class ChargingNotification {
	private NotificationManager notificationManager;
	private RemoteViews remoteViews;
	private Notification notification;

    /**
     * Each CHARGING_STATE_CHANGED event lands here and reposts the notification with fresh text.
     */
    private NotificationObserver updateListener = new NotificationObserver() {
        @Override
        public void onReceive(String s, DataBundle hsNotificationEvent) {
            Logger.e("notifaction update received");
            updateNotification();
        }
    };

	public ChargingNotification() {
		notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notifyIntent = new Intent(AppContext.getContext(), ChargingReceiver.class);
        notifyIntent.setAction("com.quatatro.charging.ac");
        // Request code 1000 and this action pair with ChargingReceiver's action check.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContext.getContext(),1000,notifyIntent, PendingIntent.FLAG_IMMUTABLE);

        remoteViews = new RemoteViews(AppContext.getContext().getPackageName(), R.layout.charging_module_notification_charging);
        // Both the whole layout and the enable text send the same broadcast.
        remoteViews.setOnClickPendingIntent(R.id.root_view, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.tv_enable, pendingIntent);
        int androidVersion = Build.VERSION.SDK_INT;
        int priority = androidVersion >= Build.VERSION_CODES.JELLY_BEAN ? 2 : 16;
        // Auto-cancel removes the notification once it is tapped.
        notification = new NotificationCompat.Builder(AppContext.getContext())
                .setOngoing(false)
                .setSmallIcon(R.mipmap.charging_module_notify_charging_small_icon)
                .setPriority(priority)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(0L)
                .setAutoCancel(true)
                .build();

        // Registration happens once per constructed instance; from then on each charging-state
        // change calls updateNotification.
        NotificationCenter.addObserver(BatteryMonitor.CHARGING_STATE_CHANGED, updateListener);

    }

	public void cancelNotification() {
		// Must match the id updateNotification posts under.
		notificationManager.cancel(19349);
	}

    public void updateNotification() {
        // Posting is skipped once the user has enabled the charging screen, and on every KitKat
        // (API 19) device.
        if(!ChargingPreferences.isChargingScreenEnabled() && Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            final int notifyId = 19349;
            String speedText = getChargingStateText();
            // An empty text means the charging state matched no switch case, and nothing is posted
            // then.
            if (!TextUtils.isEmpty(speedText)) {
                remoteViews.setTextViewText(R.id.txt_title, speedText);
                String tips = AppContext.getContext().getResources().getString(R.string.enable_charging_detail);
                remoteViews.setTextViewText(R.id.txt_left_time_indicator, tips);
                try {
                    notificationManager.notify(notifyId, notification);
                    // The manager hears about a shown notification only when notify returned
                    // without throwing.
                    ChargingScreenManager.getInstance().onNotificationShown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取充电状态的文本
     * @return 充电状态的文本
     */
    public static String getChargingStateText() {
        Context context = AppContext.getContext();
        String chargeStateText = "";
        // Discharging maps to the unknown-state text, the three charging modes share one connected
        // title, and full uses the finished text; any other state returns the empty string.
        switch (BatteryMonitor.getInstance().getChargingState()) {
            case STATE_DISCHARGING:
                chargeStateText = context.getResources().getString(R.string.charging_module_charging_state_unknown);
                break;
            case STATE_CHARGING_SPEED:
            case STATE_CHARGING_CONTINUOUS:
            case STATE_CHARGING_TRICKLE:
                chargeStateText = context.getResources().getString(R.string.charger_connected_title_disabled);
                break;
            case STATE_CHARGING_FULL:
                chargeStateText = context.getResources().getString(R.string.charging_module_charging_state_finish);
                break;
        }

        return chargeStateText;
    }
}
