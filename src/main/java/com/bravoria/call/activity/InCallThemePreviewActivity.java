package com.bravoria.call.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.bravoria.call.CallAssistantSettings;
import com.bravoria.call.R;

/**
 * The call assistant's settings page (opened from the app's settings): the switch for the card
 * shown after each call.
 */
public class InCallThemePreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acb_phone_call_assistant_settings);
        CompoundButton toggle = (CompoundButton) findViewById(R.id.call_assistant_switch);
        toggle.setChecked(CallAssistantSettings.isCallAssistantEnabled());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CallAssistantSettings.setCallAssistantEnabled(isChecked);
            }
        });
    }
}
