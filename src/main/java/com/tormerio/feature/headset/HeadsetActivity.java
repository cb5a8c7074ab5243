package com.tormerio.feature.headset;

import android.os.Bundle;
import android.view.View;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.tormerio.keyboardutils.R;

/** The screen HeadsetPlugMonitor opens when a headset is plugged in; its button closes it. */
public class HeadsetActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.headset_activity);
        findViewById(R.id.headset_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
