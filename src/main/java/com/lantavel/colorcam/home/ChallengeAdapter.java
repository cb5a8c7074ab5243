/*
 * Shows the home screen's challenge entry card and opens the challenge screen when the card is
 * tapped. The card image URL is read from the config path Application/Home/Challenge/entryUrl and
 * loaded through Universal Image Loader into the card's image view. The card becomes tappable only
 * once the image has finished loading. A tap logs an analytics event and then starts
 * ChallengeActivity.
 */
package com.lantavel.colorcam.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tormerio.commons.config.HSConfig;
import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ChallengeAdapter extends BaseRecyclerAdapter<TabId> {

    /**
     * Images are cached in memory and on disk and are scaled down to exactly the target view size,
     * so repeated binds can be served from cache.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .build();

    /**
     * Claims only tab entries whose id is CHALLENGE, so this adapter builds just the challenge
     * card.
     */
    @Override
    protected boolean isForViewType(TabId item) {
        return item.getId() == TabId.CHALLENGE;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_challenge, parent, false);
        // The holder is an empty anonymous subclass because RecyclerView.ViewHolder is abstract;
        // every view lookup goes through itemView at bind time.
        return new RecyclerView.ViewHolder(itemView) {};
    }

    @Override
    protected void bindViewHolder(TabId tab, final RecyclerView.ViewHolder holder, List<Object> payloads, boolean viewVisibility, boolean pageSelected) {
        final ImageView challengeImageView = holder.itemView.findViewById(R.id.home_challenge_rounded_iv);
        // Each bind starts a new load into the same image view; apart from completion, the
        // listener's callbacks do nothing.
        ImageLoader.getInstance().displayImage(HSConfig.optString("", new String[]{"Application", "Home", "Challenge", "entryUrl"}), new ImageViewAware(challengeImageView), displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedBitmap) {
                // The click listener is attached to the loaded view only on success, so while the
                // image is loading, or after a failed or cancelled load, a tap does nothing unless
                // an earlier bind already attached one.
                loadedView.setOnClickListener(v -> openChallenge(v.getContext()));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * The context comes from the tapped view, so the adapter keeps no Activity reference; the
     * click is logged before the launch.
     */
    private void openChallenge(Context context) {
        AnalyticsTracker.logEvent("home_challenge_clicked");
        Intent intent = new Intent(context, ChallengeActivity.class);
        intent.putExtra("challenge_activity_entry_from", "home_click");
        context.startActivity(intent);
    }
}
