/*
 * Builds the post-call alert overlay, filling one inflated layout with the contact, time or
 * duration, and wiring the call-back and send-message buttons. The constructor copies the call
 * info, reads the shared CallConfig, and picks the missed-call or call-ended path. It then
 * registers a HomeKeyWatcher and reports the view as shown. Buttons, the home and recents keys,
 * outside touches and ad clicks all end in onAction, which unregisters the watcher and releases
 * the ad; except for ACTIVITY_DESTROY, it also stamps the show time and posts the
 * FINISH_CALL_IDLE_ALERT_ACTIVITY notification. A screen on/off receiver lives between attach and
 * detach and keeps screenOff current, which loadAdIfAllowed checks before building the ad view.
 */
package com.bravoria.call.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.HomeKeyWatcher;
import com.bravoria.call.R;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.bravoria.call.core.CallConfig;
import com.bravoria.call.manager.CallManager;
import com.bravoria.call.utils.DailyEventCounter;
import com.bravoria.utils.CommonUtils;
import com.bravoria.utils.IntentUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class CallIdleAlertView extends BaseAlertView{
    private Context context;
    private int callType;
    private String phoneNumber;
    private String contactName;
    /**
     * Number of missed calls from this caller; above 1 it is appended to the missed-call title in
     * parentheses.
     */
    private int missedCount;
    /**
     * Call length in seconds, read by showCallEnded only when callTime is 0.
     */
    private int duration;
    private String hintText;
    /**
     * Shared CallManager config that supplies the idle-alert settings, placement, icon and the
     * analytics callback every handler reports to.
     */
    private final CallConfig alertConfig;
    /**
     * Card view from the inflated layout; touches outside it can close the alert, see
     * onTouchEvent.
     */
    private View container;
    /**
     * Set the first time the ad listener reports a shown ad, so onAdShown is logged at most once;
     * also passed to onScreenStateChanged on detach.
     */
    private boolean adShown;
    /**
     * Kept current by screenReceiver while attached; loadAdIfAllowed skips loading while it is
     * true.
     */
    private boolean screenOff;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Static, so it is shared by all instances and overwritten by each constructor with the
     * current config's placement.
     */
    private static String adPlacementId;
    /**
     * Host for the ad view, found in the inflated layout; releaseAd empties it and drops the
     * reference.
     */
    private FrameLayout adContainer;
    /**
     * Built lazily by loadAd, which creates it only while it is null; releaseAd destroys it and
     * resets it to null.
     */
    net.vallara.ads.expressad.ExpressAdView adView;
    private Typeface typeface;

    /**
     * Copies screen off/on broadcasts into screenOff; any other action leaves it unchanged.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOff = false;
            }
        }
    };

    /**
     * Registers or unregisters screenReceiver on the context from AppContext rather than this
     * view's context. Unregistering swallows any exception, such as the IllegalArgumentException
     * Android throws for a receiver that is not registered, so a detach without a matching
     * registration does not crash.
     */
    void setScreenReceiverEnabled(boolean enabled) {
        if (!enabled) {
            try {
                com.tormerio.app.framework.AppContext.getContext().unregisterReceiver(screenReceiver);
            } catch (Exception ignored) {
            }
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            com.tormerio.app.framework.AppContext.getContext().registerReceiver(screenReceiver, intentFilter);
        }
    }

    /**
     * Both layout paths inflate into this view, so every findViewById below must run after them.
     * The home key watcher registered here must later be unregistered, which onAction and
     * onDetachedFromWindow both do.
     */
    public CallIdleAlertView(Context context, CallIdleAlertActivity.CallInfo result) {
        super(context);
        this.context = context;

        callType = result.callType;
        phoneNumber = result.phoneNumber;
        contactName = result.contactName;
        duration = result.duration;
        hintText = result.hintText;
        missedCount = result.missedCount;

        alertConfig = CallManager.getInstance().getConfig();
        adPlacementId = alertConfig.getIdleAlertConfig().getPlacement();
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINCond-Bold.otf");

        // Falls back to the number before either layout is built, so titles and labels show the
        // number for unknown contacts.
        if(TextUtils.isEmpty(contactName)){
            contactName = phoneNumber;
        }
        // Type 2 gets the missed-call layout; any other value gets the call-ended one.
        if(callType == 2){
            showMissedCall(phoneNumber, result.callTime);
        }else{
            showCallEnded(phoneNumber, result.callTime);
        }
        container = findViewById(R.id.alert_call_container);

        ImageView closeBtn = (ImageView) findViewById(R.id.alert_close_btn);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onAction(Action.CLOSE);
            }
        });

        ImageView appName = (ImageView) findViewById(R.id.customize_app_name);
        // A resource id of 0 means no icon is configured, so the view is hidden rather than left
        // blank.
        int appNameRes = alertConfig.getIdleAlertConfig().getIconResId();
        if(appNameRes != 0){
            appName.setImageResource(appNameRes);
        }else{
            appName.setVisibility(GONE);
        }
        homeKeyWatcher = new HomeKeyWatcher(this.context.getApplicationContext());
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeKey() {
                onAction(Action.HOME);
            }

            @Override
            public void onRecentApps() {
                onAction(Action.RECENTS);
            }
        });
        homeKeyWatcher.register();
        alertConfig.getIdleAlertAnalytics().onCallFinishedShown(callType, CommonUtils.readFlag(com.tormerio.app.framework.AppContext.getContext(), false));
    }

    /**
     * Fills the shared layout for a missed call: a red title with the contact, a missed-calls
     * label, a clock time and the action buttons. The time shown is the moment the alert is built,
     * for example "3:07 PM" from the pattern h:mm aa.
     */
    private void showMissedCall(final String number, long callTime) {
        LayoutInflater.from(context).inflate(R.layout.acb_phone_alert_end_call_n, this);

        TextView title = (TextView) findViewById(R.id.alert_main_text);
        title.setTextColor(getContext().getResources().getColor(R.color.acb_phone_alert_miss_call_red));
        TextView contact = (TextView) findViewById(R.id.alert_call_hint1);
        TextView time = (TextView) findViewById(R.id.alert_call_hint2);
        FrameLayout callBackBtn = (FrameLayout) findViewById(R.id.alert_callback_btn);

        ImageView missCallImage = (ImageView) findViewById(R.id.acb_action_call_image);
        missCallImage.setImageResource(R.drawable.acb_alert_miss_call_image);

        callBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+number));
                // ACTION_CALL places the call directly, which needs the CALL_PHONE permission;
                // NEW_TASK lets startActivity launch it even when context is not an Activity.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
                // Id 10 is what CallFinishedAnalytics logs as a call-back click; onAction then
                // closes the alert.
                alertConfig.getIdleAlertAnalytics().onButtonClicked(10,callType);
                onAction(Action.CALL_BACK);
            }
        });
        adContainer = (FrameLayout) findViewById(R.id.alert_ad_container);

        if (!TextUtils.isEmpty(contactName)) {
            String titleText = contactName;
            // Example: contact "Home" with 3 missed calls gives "Home(3)"; the first span covers 0
            // to 4, the second 5 to 6, which is just the digit inside the parentheses.
            if(missedCount > 1){
                titleText = contactName + "(" + missedCount +")";
            }
            CustomTypefaceSpan span = new CustomTypefaceSpan("", typeface);
            SpannableStringBuilder ss = new SpannableStringBuilder(titleText);
            ss.setSpan(span, 0, contactName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if(missedCount > 1){
                CustomTypefaceSpan smallSpan = new CustomTypefaceSpan("", typeface);
                ss.setSpan(smallSpan, contactName.length() + 1, contactName.length() + 1 + String.valueOf(missedCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            title.setText(ss);
        }
        contact.setText(context.getString(R.string.acb_alert_call_missed_calls));
        contact.setTextColor(getContext().getResources().getColor(R.color.acb_phone_call_missed_call_text_color));
        Date date = new Date();
        // No locale is passed, so the default locale decides the AM/PM text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm aa");
        time.setText(simpleDateFormat.format(date));

        setupSendMessage();

        TextView hintView = (TextView) findViewById(R.id.alert_call_hint3);
        // Optional extra line, hidden when no hint text came with the call info.
        if (!TextUtils.isEmpty(hintText)) {
            hintView.setVisibility(VISIBLE);
            hintView.setText(hintText);
        } else {
            hintView.setVisibility(GONE);
        }
    }

    /**
     * Fills the shared layout for a finished call. The main text shows the duration as hh:mm:ss,
     * or, for calls under 30 seconds, the contact name, with the current time on the second hint
     * line.
     */
    private void showCallEnded(final String number, long callTime) {
        LayoutInflater.from(context).inflate(R.layout.acb_phone_alert_end_call_n, this);

        TextView title = (TextView) findViewById(R.id.alert_call_hint1);
        TextView contact = (TextView) findViewById(R.id.alert_call_hint2);
        TextView time ;

        title.setText(context.getString(R.string.acb_alert_call_call_ended));
        FrameLayout callBackBtn = (FrameLayout) findViewById(R.id.alert_callback_btn);

        callBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+number));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
                onAction(Action.CALL_BACK);
                alertConfig.getIdleAlertAnalytics().onButtonClicked(10,callType);
            }
        });
        adContainer = (FrameLayout) findViewById(R.id.alert_ad_container);
        setupSendMessage();
        // Fall back to the stored duration (in seconds) when no call time was given
        if (callTime == 0) {
            callTime = duration * 1000;
        }
        String timeText = "00:00";
        if (callTime != 0) {
            // Example: 3725000 ms is 3725 s, so minute 62 and second 5, then hour 1 and minute 2,
            // giving "01:02:05"; a stored duration of 45 gives 45000 ms and "00:00:45".
            int callTimeSecond = (int) callTime / 1000;
            int minute = callTimeSecond / 60;
            int second = callTimeSecond % 60;
            int hour = minute / 60;
            minute = minute % 60;
            timeText = String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second);
        }

        TextView timeView = (TextView) findViewById(R.id.alert_main_text);
        timeView.setTypeface(typeface);
        // Calls shorter than 30 seconds show the contact instead of the duration
        if(callTime < 30 * 1000){
            timeView.setText(contactName);
            // This is the same hint2 view that contact refers to, so here the clock time takes
            // that line instead of the name.
            time = (TextView) findViewById(R.id.alert_call_hint2);
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm aa");
            time.setText(simpleDateFormat.format(date));
        }else{
            timeView.setText(timeText);
            // Normally non-empty here, since the constructor substitutes the number.
            if(!TextUtils.isEmpty(contactName)){
                contact.setText(contactName);
            }
        }

        TextView hintView = (TextView) findViewById(R.id.alert_call_hint3);
        if(!TextUtils.isEmpty(hintText)){
            hintView.setVisibility(VISIBLE);
            hintView.setText(hintText);
        }else{
            hintView.setVisibility(GONE);
        }
    }

    /**
     * Wires alert_action_btn to open an SMS compose screen for phoneNumber,
     * labelled send message. Its analytics id is 11.
     */
    private void setupSendMessage(){
        View addToContact = findViewById(R.id.alert_action_btn);
        TextView addToContactText = (TextView) findViewById(R.id.add_to_contact_txt);
        addToContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + phoneNumber));// Data with the SMS protocol specified
                // Hands the intent to IntentUtils.startActivity; onAction then closes the alert,
                // and id 11 is logged, which CallFinishedAnalytics files under its contact-click
                // event.
                IntentUtils.startActivity(getContext(), intent);
                onAction(Action.MESSAGE);
                alertConfig.getIdleAlertAnalytics().onButtonClicked(11,callType);
            }
        });
            addToContactText.setText(R.string.acb_alert_call_send_message);
    }

    /**
     * Maps call types to analytics labels: 1 gives out, 2 in_fail, 3 in_suc; any other value,
     * including 0, gives an empty string.
     */
    private String getCallTypeStr(){
        String callTypeStr = "";
        switch (callType){
            case 1:
                callTypeStr = "out";
                break;
            case 2:
                callTypeStr = "in_fail";
                break;
            case 3:
                callTypeStr = "in_suc";
                break;
        }

        return callTypeStr;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the unregister in onDetachedFromWindow, so the receiver lives only while the
        // view is attached.
        setScreenReceiverEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detach releases the receiver and the watcher even when no action closed the alert first,
        // then reports whether an ad was shown.
        setScreenReceiverEnabled(false);
        homeKeyWatcher.unregister();
        alertConfig.getIdleAlertAnalytics().onScreenStateChanged(adShown);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside-touch closing stays off unless the remote config flag is true. Only ACTION_DOWN
        // outside container counts, and returning true consumes the event.
        if (com.tormerio.commons.config.HSConfig.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "CallAssistantCloseByClickOutside"})
                && event.getAction() == MotionEvent.ACTION_DOWN
                && !CommonUtils.isTouchInside(container, event)) {
            onAction(Action.TOUCH_OUTSIDE);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onAction(Action action) {
        // Every action first drops the home key listener and the ad, then reports the action.
        homeKeyWatcher.unregister();
        releaseAd();
        alertConfig.getIdleAlertAnalytics().onAction(action);
        // ACTIVITY_DESTROY only cleans up and logs; all other actions stamp the last show time and
        // post the finish notification.
        if (Action.ACTIVITY_DESTROY != action) {
            com.tormerio.commons.utils.Preferences.getDefault().putLong("PREFS_ALERT_MISS_CALL_LAST_SHOW_TIME", System.currentTimeMillis());
            com.tormerio.commons.notification.NotificationCenter.sendNotification("FINISH_CALL_IDLE_ALERT_ACTIVITY");
        }
    }

    private void loadAd(Context context) {
        // Builds the ad at most once per view; later calls do nothing while adView is set.
        if (adView == null) {
            adView = new net.vallara.ads.expressad.ExpressAdView(context, adPlacementId);
            // The big ad card layout and its ad view ids go to setCustomLayout below.
            net.vallara.ads.base.ContainerView.a_2 config = new net.vallara.ads.base.ContainerView.a_2(R.layout.acb_phone_alert_ad_card_big);
            config.b(R.id.ad_call_to_action);
            config.c(R.id.ad_conner);
            config.a(R.id.ad_title);
            config.f(R.id.ad_subtitle);
            config.d(R.id.ad_icon);
            config.e(R.id.ad_cover_img);
            adView.setCustomLayout(config);
            adView.setAutoSwitchAd(3);
            // The a override logs an ad click and closes the alert with CLICK_AD; the b override
            // logs onAdShown only the first time, guarded by adShown.
            adView.setExpressAdViewListener(new net.vallara.ads.expressad.ExpressAdView.ExpressAdViewListener() {
                @Override
                public void a(net.vallara.ads.expressad.ExpressAdView expressAdView) {
                    alertConfig.getIdleAlertAnalytics().onAdClicked(callType);
                    onAction(Action.CLICK_AD);
                }

                @Override
                public void b(net.vallara.ads.expressad.ExpressAdView expressAdView) {
                    if (!adShown) {
                        alertConfig.getIdleAlertAnalytics().onAdShown(callType);
                        adShown = true;
                    }
                }
            });
            // The a override makes adContainer visible and adds the ad view to fill it, centred at
            // the top; the b override does nothing.
            adView.a(new net.vallara.ads.expressad.ExpressAdView.e() {
                @Override
                public void a(net.vallara.ads.expressad.ExpressAdView adView) {
                    adContainer.setVisibility(VISIBLE);
                    CallIdleAlertView.this.adView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    adContainer.addView(adView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }

                @Override
                public void b(net.vallara.ads.expressad.ExpressAdView adView) {

                }
            });
        }
    }

    @Override
    public void loadAdIfAllowed() {
        // Ads load only when the config allows them and the screen was not last reported off.
        if (alertConfig.getIdleAlertConfig().isAdEnabled() && !screenOff) {
            loadAd(context);
        }
    }

    /**
     * Removes the ad from its container before destroying it; both references are nulled, so a
     * repeat call does nothing.
     */
    private void releaseAd() {
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Default analytics callback: logs each event with the call type label and passes daily show
     * counts for the alert and its ad to DailyEventCounter; onScreenStateChanged and onAction do
     * nothing.
     */
    public static class CallFinishedAnalytics implements AnalyticsCallback {
        @Override
        public void onCallFinishedShown(int callType, boolean adShown) {
            com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_Shown", "callType", callTypeName(callType));
            DailyEventCounter.count("acb_phone_alert_show_count_file_name", "acb_phone_call_finish_time_stamp", "acb_phone_call_finish_count", "CallFinished_View_Daily_Shown");
        }

        @Override
        public void onAdClicked(int callType) {
            com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_AD_Clicked", "callType", callTypeName(callType));
        }

        @Override
        public void onAdShown(int callType) {
            com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_AD_Shown", "callType", callTypeName(callType));
            DailyEventCounter.count("acb_phone_alert_show_count_file_name", "acb_phone_call_finish_ad_time_stamp", "acb_phone_call_finish_ad_count", "CallFinished_View_AD_Daily_Shown");
        }

        @Override
        public void onButtonClicked(int btnId, int callType) {
            // 10 is the call-back button; every other id, such as 11 from send message, logs the
            // contact-click event.
            if (btnId == 10) {
                com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_CallBack_Clicked", "callType", callTypeName(callType));
            } else {
                com.tormerio.app.analytics.EventLogger.logEvent("CallFinished_View_Contact_Click", "callType", callTypeName(callType));
            }
        }

        @Override
        public void onScreenStateChanged(boolean screenOff) {

        }

        @Override
        public void onAction(Action action) {

        }

        /**
         * Same mapping as getCallTypeStr; its label goes with every event logged here.
         */
        protected static String callTypeName(int callType) {
            String callTypeStr = "";
            switch (callType){
                case 1:
                    callTypeStr = "out";
                    break;
                case 2:
                    callTypeStr = "in_fail";
                    break;
                case 3:
                    callTypeStr = "in_suc";
                    break;
            }

            return callTypeStr;
        }
    }

    /**
     * Partial provider that reads the ad switch and the per-call-type switches from remote config,
     * each defaulting to false; subclasses supply getIconResId, where 0 hides the icon.
     */
    public static abstract class AlertConfig implements AlertConfigProvider {

        public static int TYPE_OUTGOING = 1;
        public static int TYPE_INCOMING = 0;

        @Override
        public boolean isAdEnabled() {
            return com.tormerio.commons.config.HSConfig.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowAds"});
        }

        @Override
        public String getPlacement() {
            return CallManager.getIdleAlertAdPlacement();
        }

        @Override
        public boolean isCallTypeEnabled(int callType) {
            // Type 1 reads the outgoing flag and 3 the incoming one; any other type, including 2,
            // reads the failed-incoming flag.
            if (callType == 1) {
                return com.tormerio.commons.config.HSConfig.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowWhenOutgoingCall"});
            } else if (callType == 3){
                return com.tormerio.commons.config.HSConfig.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowWhenIncomingCall"});
            } else {
                return com.tormerio.commons.config.HSConfig.getBoolean(false, new String[]{"Application", "ScreenFlash", "CallAssistant", "ShowWhenIncomingFailedCall"});
            }
        }
    }

    public interface AlertConfigProvider {

        boolean isAdEnabled();

        boolean isCallTypeEnabled(int type);

        String getPlacement();

        int getIconResId();
    }

    /**
     * onCallFinishedShown comes from the constructor, onButtonClicked with ids 10 and 11, ad shown
     * and clicked from the ad listener, onAction on every action, and onScreenStateChanged on
     * detach with the adShown value.
     */
    public interface AnalyticsCallback {
        void onAction(Action action);
        void onAdShown(int callType);

        void onAdClicked(int callType);

        void onButtonClicked(int btnId, int callType);

        void onCallFinishedShown(int callType, boolean adShown);


        void onScreenStateChanged(boolean screenOff);
    }
}
