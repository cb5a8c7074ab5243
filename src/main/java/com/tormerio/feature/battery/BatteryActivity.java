/*
 * Starts a scan through the shared memory clean manager in onCreate, then lists the found apps by
 * label. onCleaned answers both the scan and the later clean, and the cleaning flag tells them
 * apart. After an empty scan the button stays enabled, so a tap leads straight to the
 * already-optimal result.
 */
package com.tormerio.feature.battery;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.clean.memory.MemoryCleanManager;
import com.tormerio.feature.resultpage.ResultPageActivity;
import com.tormerio.feature.resultpage.ResultPageAdManager;
import com.tormerio.keyboardutils.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Battery saver: scans the running apps that drain the battery, stops them all and opens the
 * battery result page with the time gained (an estimate of 3 minutes per stopped app). With no
 * such app running the result page says the battery is already optimal.
 */
public class BatteryActivity extends BaseAppCompatActivity implements MemoryCleanManager.ScanListener {

    static final int MINUTES_PER_APP = 3;

    private final List<HSAppMemory> apps = new ArrayList<>();
    private TextView statusView;
    private Button actionButton;
    /**
     * True from the start of a clean until its error; while false, onCleaned is taken as a scan
     * result.
     */
    private boolean cleaning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_app_list_activity);
        setTitle(R.string.battery_title);
        statusView = (TextView) findViewById(R.id.clean_status_tv);
        actionButton = (Button) findViewById(R.id.clean_action_btn);
        actionButton.setText(R.string.battery_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optimize();
            }
        });
        ResultPageAdManager.getInstance().loadAd();
        MemoryCleanManager.getInstance().scan(this);
    }

    private void optimize() {
        actionButton.setEnabled(false);
        // With nothing found, no clean is run. The result page opens with zero stopped apps,
        // marked as already optimal.
        if (apps.isEmpty()) {
            showResult(0);
            return;
        }
        cleaning = true;
        // A copy is passed, so the list the manager works on stays apart from the field that a
        // scan result clears and refills.
        MemoryCleanManager.getInstance().clean(new ArrayList<>(apps), this);
    }

    private void showResult(int stoppedApps) {
        // For 25 stopped apps this gives 75 minutes, sent as hour text "1" and minute text "15".
        // For 0 apps both texts are "0".
        int minutes = stoppedApps * MINUTES_PER_APP;
        Intent intent = ResultPageActivity.newIntent(this, ResultPageActivity.RESULT_BATTERY,
                getString(R.string.battery_result_title, stoppedApps))
                .putExtra(ResultPageActivity.EXTRA_ALREADY_OPTIMAL, stoppedApps == 0)
                .putExtra(ResultPageActivity.EXTRA_HOUR_TEXT, String.valueOf(minutes / 60))
                .putExtra(ResultPageActivity.EXTRA_MINUTE_TEXT, String.valueOf(minutes % 60));
        startActivity(intent);
        // Finishing this screen means going back from the result page does not return to it.
        finish();
    }

    @Override
    public void onCleaned(List<HSAppMemory> list, long cleanedMemory) {
        if (cleaning) {
            // The result counts the apps reported as cleaned, not the number that was scanned.
            showResult(list.size());
            return;
        }
        apps.clear();
        apps.addAll(list);
        List<CharSequence> labels = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (HSAppMemory app : list) {
            try {
                // An app uninstalled since the scan has no label, so it is listed by its package
                // name.
                labels.add(pm.getApplicationLabel(pm.getApplicationInfo(app.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                labels.add(app.getPackageName());
            }
        }
        ((ListView) findViewById(R.id.clean_app_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        statusView.setText(getString(R.string.battery_scan_result, list.size()));
        actionButton.setEnabled(true);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // Clearing the flag makes the next onCleaned count as a scan again, and the re-enabled
        // button lets the user try once more.
        cleaning = false;
        statusView.setText(getString(R.string.clean_failed, errCode, errMsg));
        actionButton.setEnabled(true);
    }

    @Override
    public void onItemProcessed(int what, int total, HSAppMemory item) {
    }

    @Override
    public void onStarted() {
    }
}
