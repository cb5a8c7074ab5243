/*
 * Lists three feature screens and opens the one tapped. The class array is both the list data and
 * the launch table, so a row's position picks the class at the same index.
 */
package com.lantavel.colorcam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.feature.battery.BatteryActivity;
import com.tormerio.feature.boost.plus.BoostPlusActivity;
import com.tormerio.feature.cpucooler.CpuCoolerScanActivity;

public class DebugActivity extends BaseAppCompatActivity {
    /**
     * ArrayAdapter shows each entry through its toString, so rows read as full class names. Adding
     * a class here adds a row and makes it launchable with no other change.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private Class[] activityClasses = new Class[] {
            BatteryActivity.class,
            BoostPlusActivity.class,
            CpuCoolerScanActivity.class
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position comes from the adapter built over this same array, so it is always a valid
            // index.
            Intent intent = new Intent(DebugActivity.this, activityClasses[position]);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, activityClasses));
        listView.setOnItemClickListener(itemClickListener);
    }
}
