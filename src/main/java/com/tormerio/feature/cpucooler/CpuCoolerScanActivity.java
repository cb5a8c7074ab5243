/*
 * Drives one screen through three phases: scanning, a checkable list of the apps found, and
 * cooling. onCreate starts the twinkle and sweep animations, preloads the result-page ad and asks
 * MemoryCleanManager to scan; the answer arrives through onCleaned, which builds the list. The
 * cool button gathers the checked apps, hides the list and, once the snowflake animation ends,
 * asks the manager to clean them; the second onCleaned then opens the result page. The cooling
 * flag tells the two onCleaned calls apart, and onError puts the list back.
 */
package com.tormerio.feature.cpucooler;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.device.clean.memory.HSAppMemory;
import com.tormerio.device.clean.memory.MemoryCleanManager;
import com.tormerio.feature.cpucooler.list.CpuHeaderItem;
import com.tormerio.feature.cpucooler.list.CpuSubItem;
import com.tormerio.feature.cpucooler.view.CircleView;
import com.tormerio.feature.cpucooler.view.CpuScanTwinkleView;
import com.tormerio.feature.cpucooler.view.SnowView;
import com.tormerio.feature.resultpage.ResultPageActivity;
import com.tormerio.feature.resultpage.ResultPageAdManager;
import com.tormerio.keyboardutils.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * CPU cooler: scans the running apps while the scan ring sweeps, lists them under one header with a
 * three-state checkbox (all checked at first), closes the checked ones while the snowflake grows
 * and opens the result page.
 */
public class CpuCoolerScanActivity extends BaseAppCompatActivity implements MemoryCleanManager.ScanListener {

    /**
     * Length of the scan ring's sweep, passed to animateSweep with no end callback, so the scan's
     * progress does not wait for it.
     */
    private static final long SCAN_SWEEP_DURATION = 1500;
    private static final long COOL_DURATION = 1500;

    /**
     * Scanned apps by package name, in scan order. cool() maps each checked row back to its app
     * through this map.
     */
    private final Map<String, HSAppMemory> apps = new LinkedHashMap<>();
    private CpuHeaderItem header;
    private Button coolButton;
    private CpuScanTwinkleView twinkleView;
    /**
     * Set by cool() and cleared by onError. While it is set, onCleaned is taken as the end of
     * cooling rather than as the scan result.
     */
    private boolean cooling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpu_cooler_scan_activity);
        setTitle(R.string.cpu_cooler_title);
        coolButton = (Button) findViewById(R.id.cpu_cool_btn);
        coolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cool();
            }
        });
        twinkleView = (CpuScanTwinkleView) findViewById(R.id.cpu_scan_twinkle);
        twinkleView.startTwinkling();
        ((CircleView) findViewById(R.id.cpu_scan_circle)).animateSweep(SCAN_SWEEP_DURATION, null);
        // The ad loads during the scan and the cooling, so ResultPageActivity can pick it up later
        // through getLoadedAd.
        ResultPageAdManager.getInstance().loadAd();
        MemoryCleanManager.getInstance().scan(this);
    }

    private void showList(List<HSAppMemory> list) {
        twinkleView.stopTwinkling();
        findViewById(R.id.cpu_scan_fl).setVisibility(View.GONE);
        findViewById(R.id.cpu_list_ll).setVisibility(View.VISIBLE);
        // The header reports whether its selection is empty, and the cool button is disabled
        // whenever it is.
        header = new CpuHeaderItem(new CpuHeaderItem.HeaderCheckListener() {
            @Override
            public void onCheckChanged(boolean isEmpty) {
                coolButton.setEnabled(!isEmpty);
            }
        });
        PackageManager pm = getPackageManager();
        for (HSAppMemory app : list) {
            apps.put(app.getPackageName(), app);
            CpuSubItem subItem;
            // An app whose package can no longer be found still gets a row, showing its package
            // name as the label and no icon.
            try {
                ApplicationInfo info = pm.getApplicationInfo(app.getPackageName(), 0);
                subItem = new CpuSubItem(app.getPackageName(), pm.getApplicationLabel(info).toString(), pm.getApplicationIcon(info));
            } catch (PackageManager.NameNotFoundException e) {
                subItem = new CpuSubItem(app.getPackageName(), app.getPackageName(), null);
            }
            subItem.setHeader(header);
            header.addSubItem(subItem);
        }
        // Runs after all rows are added, so the header's three-state checkbox reflects every row.
        header.updateHeaderCheckState();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cpu_app_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FlexibleAdapter<>(Collections.singletonList(header)));
    }

    private void cool() {
        final List<HSAppMemory> chosen = new ArrayList<>();
        // Only checked rows are collected; each is looked up in apps to get its scanned entry.
        for (CpuSubItem subItem : header.getSubItems()) {
            if (subItem.isChecked()) {
                chosen.add(apps.get(subItem.name));
            }
        }
        cooling = true;
        // The button is disabled at once, so a second tap cannot start another clean while the
        // snowflake grows.
        coolButton.setEnabled(false);
        findViewById(R.id.cpu_list_ll).setVisibility(View.GONE);
        ((SnowView) findViewById(R.id.cpu_snow)).animateGrow(COOL_DURATION, new Runnable() {
            @Override
            public void run() {
                // The clean starts only when the snowflake animation ends, COOL_DURATION ms after
                // the tap. Its result comes back to onCleaned with cooling set.
                MemoryCleanManager.getInstance().clean(chosen, CpuCoolerScanActivity.this);
            }
        });
    }

    @Override
    public void onCleaned(List<HSAppMemory> list, long cleanedMemory) {
        if (cooling) {
            // The title is formatted with the number of apps the clean reports. With three apps
            // cleaned, 3 goes into the string.
            startActivity(ResultPageActivity.newIntent(this, ResultPageActivity.RESULT_CPU_COOLER,
                    getString(R.string.cpu_cooler_result_title, list.size())));
            finish();
        } else {
            // Not cooling, so this call carries the scan's result.
            showList(list);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // A failed scan or clean returns to the list view. The button is re-enabled only if a list
        // was built; header is still null when the scan itself failed.
        cooling = false;
        findViewById(R.id.cpu_snow).setVisibility(View.GONE);
        findViewById(R.id.cpu_list_ll).setVisibility(View.VISIBLE);
        coolButton.setEnabled(header != null);
    }

    @Override
    public void onItemProcessed(int what, int total, HSAppMemory item) {
    }

    @Override
    public void onStarted() {
    }
}
