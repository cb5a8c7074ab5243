/*
 * Handles taps on local notifications. It logs the entry and the click, maps the "actionType"
 * extra to an internal code, and then either turns on a feature preference or opens screens. Most
 * screen paths start MainActivity first and then a target activity over it, using the "name" extra
 * to find the sticker group, filter group or live sticker to show. An unknown action type maps to
 * -1, which no case handles, so nothing opens.
 */
package com.lantavel.colorcam.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quatatro.lockscreen.LockerEnabledPrefs;
import com.tormerio.app.framework.AppContext;
import com.tormerio.chargingscreen.utils.ChargingPreferences;
import com.tormerio.feature.zodiac.ZodiacHelper;
import com.tormerio.keyboardutils.notification.LocalNotificationManager;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.engine.filter.FilterManager;
import com.lantavel.colorcam.home.ChallengeActivity;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.livesticker.LiveStickerManager;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.sticker.StickerManager;
import com.lantavel.colorcam.store.activity.StoreFilterDetailActivity;
import com.lantavel.colorcam.store.activity.StoreStickerDetailActivity;

import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsTracker.logEvent("camera_opened", "entry", "push_entry");

        // Base launch intent reused by most branches. NEW_TASK is required because a receiver's
        // context has no activity task.
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LocalNotificationManager.logNotificationClicked(intent.getStringExtra("actionType"), intent.getStringExtra("name"));
        String actionType = intent.getStringExtra("actionType");
        int actionId;
        // For example, "Filter" maps to 6 and opens the filter detail page, while "Charging" maps
        // to 0 and only enables the charging screen.
        switch (actionType) {
            case "TakePhoto":
                actionId = 2;
                break;
            case "EditPhoto":
                actionId = 3;
                break;
            case "Sticker":
                actionId = 4;
                break;
            case "Challenge":
                actionId = 5;
                break;
            case "Filter":
                actionId = 6;
                break;
            case "LiveSticker":
                actionId = 7;
                break;
            case "Zodiac":
                actionId = 8;
                break;
            case "ScreenLocker":
                actionId = 1;
                break;
            case "Charging":
                actionId = 0;
                break;
            default:
                actionId = -1;
        }
        switch (actionId) {
            // The charging and locker codes only change preferences and open no screen; the locker
            // branch also shows a toast.
            case 0:
                ChargingPreferences.setChargingScreenEnabled(true);
                break;
            case 1: {
                LockerEnabledPrefs.setLockerEnabled(true);
                Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(R.string.screen_locker_enable_alert_toast), Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                Intent goToCameraIntent = new Intent(context, MainActivity.class);
                goToCameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Uses its own intent rather than i, carrying a camera action.
                goToCameraIntent.setAction("com.lantavel.colorcam.open.camera");
                context.startActivity(goToCameraIntent);
                break;
            }
            case 3: {
                // MainActivity starts first so that the album picker opens above it.
                context.startActivity(i);
                Intent albumIntent = new Intent(context, AlbumActivity.class);
                // Picker mode with no data returned, tagged as coming from a notification.
                albumIntent.putExtra("intent_extra_album_select_a_photo", true);
                albumIntent.putExtra("intent_extra_album_select_a_photo_should_return_data", false);
                albumIntent.putExtra("intent_extra_album_from_key", "notification");
                albumIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(albumIntent);
                break;
            }
            case 4: {
                // Opens the detail page, with auto-download, for the first group whose name equals
                // the "name" extra. If no group matches, nothing starts.
                List<StickerGroup> stickerGroups = StickerManager.getInstance().getConfigGroups();
                for (StickerGroup group : stickerGroups) {
                    if (group.getName().equals(intent.getStringExtra("name"))) {
                        context.startActivity(i);
                        Intent in2 = new Intent(context, StoreStickerDetailActivity.class);
                        in2.putExtra("sticker_group_bundle", group);
                        in2.putExtra("from", "push");
                        in2.putExtra("autoDownload", true);
                        in2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(in2);
                        break;
                    }
                }
                break;
            }
            case 5: {
                context.startActivity(i);
                Intent in6 = new Intent(context, ChallengeActivity.class);
                in6.putExtra("challenge_activity_entry_from", "push_click");
                in6.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(in6);
                break;
            }
            case 6: {
                // Searches every filter in every group. On a name match it passes the whole group,
                // not the single FilterInfo, to the detail screen.
                List<FilterGroup> filterTypes = FilterManager.getFilterGroups();
                for (FilterGroup group : filterTypes) {
                    for (FilterInfo info : group.getFilters()) {
                        if (info.getName().equals(intent.getStringExtra("name"))) {
                            context.startActivity(i);
                            Intent in3 = new Intent(context, StoreFilterDetailActivity.class);
                            in3.putExtra("filter_info_bundle", group);
                            in3.putExtra("from", "push");
                            in3.putExtra("autoDownload", true);
                            in3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(in3);
                            break;
                        }
                    }
                }
                break;
            }
            case 7: {
                // The matched live sticker is put on the MainActivity intent itself; without a
                // match no activity starts.
                List<LiveSticker> liveStickers = LiveStickerManager.getInstance().getStickers();
                for (LiveSticker sticker : liveStickers) {
                    if (TextUtils.equals(sticker.getName(), intent.getStringExtra("name"))) {
                        i.putExtra("intent_extra_notification_item",sticker);
                        context.startActivity(i);
                        break;
                    }

                }

                break;
            }
            case 8: {
                // -1 marks that no zodiac sign has been chosen.
                if (ZodiacHelper.hasSelectedZodiac()) {
                    i.putExtra("zodiac_index_number", ZodiacHelper.getSelectedZodiac().getIndex());
                } else {
                    i.putExtra("zodiac_index_number", -1);
                }
                context.startActivity(i);
                break;
            }
        }
    }
}
