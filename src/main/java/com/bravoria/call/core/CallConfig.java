package com.bravoria.call.core;

import android.content.Context;
import android.content.Intent;

import com.bravoria.call.views.CallIdleAlertView;
import com.bravoria.notification.NotificationAccessGuideAlertActivity;
import com.bravoria.utils.IntentUtils;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;

/**
 * What the host app tells the call assistant: the post-call card's switches and analytics, what a
 * tap on a message does, and how the notification-access guide looks. The app passes a subclass
 * to CallConfigManager.init; these are the defaults.
 */
public class CallConfig {

    /**
     * Switches come from remote config (see CallIdleAlertView.AlertConfig); no app-name icon.
     */
    public CallIdleAlertView.AlertConfigProvider getIdleAlertConfig() {
        return new CallIdleAlertView.AlertConfig() {
            @Override
            public int getIconResId() {
                return 0;
            }
        };
    }

    public CallIdleAlertView.AnalyticsCallback getIdleAlertAnalytics() {
        return new CallIdleAlertView.CallFinishedAnalytics();
    }

    /**
     * A tap on a message opens the default messaging app.
     */
    public NotificationHandler getNotificationHandler() {
        return new NotificationHandler() {
            @Override
            public void onMessageClick() {
                Context context = AppContext.getContext();
                IntentUtils.startActivity(context, Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING));
            }
        };
    }

    public NotificationAccessGuideAlertActivity.GuideConfig getNotificationGuideConfig() {
        return new NotificationAccessGuideAlertActivity.GuideConfig();
    }

    public boolean isDebugMode() {
        return Logger.isDebugging();
    }

    public interface NotificationHandler {
        void onMessageClick();
    }
}
