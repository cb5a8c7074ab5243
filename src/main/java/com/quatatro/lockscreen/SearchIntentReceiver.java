/*
 * Opens search URLs delivered by broadcast. broadcastSearch sends a "com.kc.search" intent,
 * limited to this app's package, with the URL in the "search_url" extra. onReceive opens that URL
 * in a Custom Tab, and if launching throws it starts BrowserActivity with the same extra instead.
 */
package com.quatatro.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.tormerio.app.framework.AppContext;

/**
 * 外部搜索的跳转广播接收器
 */
public class SearchIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if ("com.kc.search".equals(intent.getAction())) {
            try {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // Activity.
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                customTabsIntent.launchUrl(context, Uri.parse(getSearchUrl(intent)));
            } catch (Exception e) {
                // Any exception from building or launching the Custom Tab leads to this in-app
                // fallback.
                Intent browserIntent = new Intent(context, BrowserActivity.class);
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.putExtra("search_url", getSearchUrl(intent));
                context.startActivity(browserIntent);
            }
        }
    }

    private String getSearchUrl(Intent intent) {
        if (intent.hasExtra("search_url")) {
            return intent.getStringExtra("search_url");
        } else {
            // Without the extra, a fixed default URL is opened.
            return "http://www.google.com/";
        }
    }

    public static void broadcastSearch(String url) {
        Intent broadcastIntent = new Intent("com.kc.search");
        // setPackage limits delivery to receivers in this app, so the URL reaches only this
        // package's SearchIntentReceiver.
        broadcastIntent.setPackage(AppContext.getContext().getPackageName());
        broadcastIntent.putExtra("search_url", url);
        AppContext.getContext().sendBroadcast(broadcastIntent);
    }
}
