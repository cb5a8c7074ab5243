/*
 * Settings screen with a single locker on/off switch. onCreate seeds the switch from
 * LockerEnabledPrefs, and a tap anywhere on the cell is forwarded to the switch. Each check change
 * writes the new value back to the prefs and logs an analytics event with type "On" or "Off".
 */
package com.quatatro.lockscreen;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.quatatro.lockscreen.common.ToolbarActivity;
import com.tormerio.feature.common.ViewUtils;
import com.tormerio.keyboardutils.R;
import com.kc.analytics.AnalyticsTracker;

public class LockerSettingsActivity extends ToolbarActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private View lockerCell;
    private SwitchCompat lockerSwitch;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_locker_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.locker_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockerCell = ViewUtils.findView(this, R.id.locker_enabled_cell);
        lockerSwitch = (SwitchCompat) ViewUtils.findView(this, R.id.locker_enabled_button);
        // The state is set before the listener is attached, so seeding the switch does not write
        // the pref or log an event.
        lockerSwitch.setChecked(LockerEnabledPrefs.isLockerEnabled());

        lockerCell.setOnClickListener(this);
        lockerSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == lockerCell) {
            // performClick toggles the switch, which fires onCheckedChanged, so taps on the cell
            // and on the switch share one write path.
            lockerSwitch.performClick();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton == lockerSwitch) {
            LockerEnabledPrefs.setLockerEnabled(isChecked);
            AnalyticsTracker.logEvent("LauncherSettings_LockerSettings_Locker_Clicked", "type", isChecked ? "On" : "Off");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
