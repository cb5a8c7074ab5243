package com.tormerio.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.notification.NotificationCenter;

/**
 * Follows the system battery broadcasts and tells the charging state. A change of state is posted
 * on the NotificationCenter as CHARGING_STATE_CHANGED.
 */
public class BatteryMonitor {

    public static final String CHARGING_STATE_CHANGED = "com.tormerio.chargingscreen.SYSTEM_BATTERY_CHARGING_STATE_CHANGED";

    public enum ChargingState {
        STATE_DISCHARGING,
        /** Plugged in, below 80%. */
        STATE_CHARGING_SPEED,
        /** Plugged in, 80% to 99%. */
        STATE_CHARGING_CONTINUOUS,
        /** Plugged in at 100%, topping up until the system reports full. */
        STATE_CHARGING_TRICKLE,
        STATE_CHARGING_FULL
    }

    private static BatteryMonitor instance;

    private ChargingState chargingState = ChargingState.STATE_DISCHARGING;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    public static synchronized BatteryMonitor getInstance() {
        if (instance == null) {
            // Set before the first state is posted, as its observers ask for the monitor.
            instance = new BatteryMonitor();
            instance.start();
        }
        return instance;
    }

    private void start() {
        // ACTION_BATTERY_CHANGED is sticky: registering returns the last one at once.
        Intent lastBattery = AppContext.getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (lastBattery != null) {
            update(lastBattery);
        }
    }

    private void update(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int batteryLevel = level * 100 / scale;
        boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        ChargingState state;
        if (!plugged) {
            state = ChargingState.STATE_DISCHARGING;
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            state = ChargingState.STATE_CHARGING_FULL;
        } else if (batteryLevel >= 100) {
            state = ChargingState.STATE_CHARGING_TRICKLE;
        } else if (batteryLevel >= 80) {
            state = ChargingState.STATE_CHARGING_CONTINUOUS;
        } else {
            state = ChargingState.STATE_CHARGING_SPEED;
        }
        if (state != chargingState) {
            chargingState = state;
            NotificationCenter.sendNotification(CHARGING_STATE_CHANGED);
        }
    }

    public ChargingState getChargingState() {
        return chargingState;
    }

    public boolean isCharging() {
        return chargingState != ChargingState.STATE_DISCHARGING;
    }
}
