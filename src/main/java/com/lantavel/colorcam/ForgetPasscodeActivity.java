/*
 * Shows a passcode-recovery notice. The action bar gets up navigation and a title, the info text
 * names the email passed in the intent, and the confirm button closes the screen.
 */
package com.lantavel.colorcam;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.lantavel.colorcam.utils.ButtonBackgrounds;

public class ForgetPasscodeActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_passcode);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.forget_passcode_title));
        }
        String email = getIntent().getStringExtra("email");
        // With a missing or empty "email" extra, the layout's own text is kept.
        if (!TextUtils.isEmpty(email)) {
            ((TextView) findViewById(R.id.forget_pwd_info)).setText(getString(R.string.forget_passcode_info, email));
        }
        // Ripple background in an opaque blue, rounded by the shared corner radius.
        findViewById(R.id.confirm).setBackgroundDrawable(ButtonBackgrounds.createRipple(0xFF157EFB,
                getResources().getDimension(R.dimen.corner_radius)));
    }

    /**
     * Only finishes the activity, returning to the previous screen.
     */
    public void confirm(View v) {
        finish();
    }
}
