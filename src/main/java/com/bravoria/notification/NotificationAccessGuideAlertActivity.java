package com.bravoria.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bravoria.call.R;
import com.tormerio.app.framework.AppContext;

/**
 * Asks for notification access (needed to group WhatsApp messages). Enable opens the system's
 * notification-listener settings with the guide popup over them; coming back hides the popup.
 */
public class NotificationAccessGuideAlertActivity extends Activity {

    static final int REQUEST_NOTIFICATION_ACCESS = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.acb_phone_notification_access_guide);

        findViewById(R.id.guide_enable_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationAccessHelper.openNotificationAccessSettings(NotificationAccessGuideAlertActivity.this, REQUEST_NOTIFICATION_ACCESS);
                NotificationPopupManager.getInstance().show(NotificationAccessGuideAlertActivity.this,
                        getString(R.string.acb_phone_notification_access_guide_popup));
            }
        });
        findViewById(R.id.guide_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NOTIFICATION_ACCESS) {
            NotificationPopupManager.getInstance().hide();
            finish();
        }
    }

    /**
     * How the guide popup looks: at the bottom of the screen, with the app's icon and name and a
     * playing animation.
     */
    public static class GuideConfig {

        public boolean isBottomStyle() {
            return true;
        }

        public int getAppIconRes() {
            return AppContext.getContext().getApplicationInfo().icon;
        }

        public CharSequence getAppName() {
            return AppContext.getContext().getApplicationInfo().loadLabel(AppContext.getContext().getPackageManager());
        }

        public boolean isAnimated() {
            return true;
        }
    }
}
