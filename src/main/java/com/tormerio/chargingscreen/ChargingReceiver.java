/*
 * Turns a tap on the charging notification into enabling the charging screen.
 */
package com.tormerio.chargingscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerio.chargingscreen.utils.ChargingPreferences;

/**
 * 充电相关广播接收器
 */
public class ChargingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // 开启充电屏Receiver
        if(action.equals("com.quatatro.charging.ac")) {
            ChargingPreferences.setChargingScreenEnabled(true);
            ChargingScreenManager.getInstance().onNotificationClicked();
        }
    }
}
