/*
 * Memory boost screen built on the shared memory clean manager. The scan started in onCreate
 * arrives through onCleaned, which fills apps and a multiple-choice list in the same order, so a
 * list position is also an index into apps. A tap on the button cleans the checked apps. The
 * cleaning flag marks the next onCleaned as the clean's result, which opens the result page titled
 * with the freed size.
 */
package com.tormerio.feature.boost.plus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Formatter;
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
 * Memory boost: scans the running apps, lists them (all chosen), cleans the chosen ones and opens
 * the result page with the memory freed.
 */
public class BoostPlusActivity extends BaseAppCompatActivity implements MemoryCleanManager.ScanListener {

    private final List<HSAppMemory> apps = new ArrayList<>();
    private TextView statusView;
    private ListView listView;
    private Button actionButton;
    /**
     * Set when a clean starts and cleared on error; while false, onCleaned is read as a scan
     * result.
     */
    private boolean cleaning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean_app_list_activity);
        setTitle(R.string.boost_title);
        statusView = (TextView) findViewById(R.id.clean_status_tv);
        listView = (ListView) findViewById(R.id.clean_app_list);
        actionButton = (Button) findViewById(R.id.clean_action_btn);
        actionButton.setText(R.string.boost_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clean();
            }
        });
        ResultPageAdManager.getInstance().loadAd();
        MemoryCleanManager.getInstance().scan(this);
    }

    private void clean() {
        List<HSAppMemory> chosen = new ArrayList<>();
        // Positions match because the adapter's labels were built, in order, from the same list
        // that was copied into apps.
        for (int i = 0; i < apps.size(); i++) {
            if (listView.isItemChecked(i)) {
                chosen.add(apps.get(i));
            }
        }
        cleaning = true;
        actionButton.setEnabled(false);
        MemoryCleanManager.getInstance().clean(chosen, this);
    }

    @Override
    public void onCleaned(List<HSAppMemory> list, long cleanedMemory) {
        if (cleaning) {
            startActivity(ResultPageActivity.newIntent(this, ResultPageActivity.RESULT_BOOST,
                    getString(R.string.boost_result_title, Formatter.formatFileSize(this, cleanedMemory))));
            finish();
            return;
        }
        apps.clear();
        apps.addAll(list);
        List<CharSequence> labels = new ArrayList<>();
        for (HSAppMemory app : list) {
            labels.add(appLabel(app.getPackageName()));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < labels.size(); i++) {
            // Every app starts checked, so a single tap cleans all the apps found.
            listView.setItemChecked(i, true);
        }
        // The status shows the number of apps found and the memory size reported with the scan.
        statusView.setText(getString(R.string.clean_scan_result, list.size(), Formatter.formatFileSize(this, cleanedMemory)));
        // With no apps found the button stays disabled, as there is nothing to clean.
        actionButton.setEnabled(!list.isEmpty());
    }

    @Override
    public void onError(int errCode, String errMsg) {
        cleaning = false;
        statusView.setText(getString(R.string.clean_failed, errCode, errMsg));
        // The button comes back only when a scan has found apps, so a failed clean can be tried
        // again on the same list.
        actionButton.setEnabled(!apps.isEmpty());
    }

    @Override
    public void onItemProcessed(int what, int total, HSAppMemory item) {
    }

    @Override
    public void onStarted() {
    }

    private CharSequence appLabel(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is no longer installed is shown by its package name.
            return packageName;
        }
    }
}
