/*
 * Shows a tappable remove-ads image that starts the purchase flow, or stays gone if
 * RemoveAdsManager already reports the purchase when the view is built. While not purchased, a
 * notification observer is registered only while the view is attached to a window. When the
 * remove-ads purchase notification is posted, the observer hides the button and unregisters
 * itself.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.keyboardutils.purchase.RemoveAdsManager;
import com.lantavel.colorcam.R;

public class RemoveAdsButton extends AppCompatImageView {

    public RemoveAdsButton(Context context) {
        super(context);
        setupView();
    }

    public RemoveAdsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public RemoveAdsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView();
    }

    private void setupView() {
        // The purchase state is read once, at construction; a purchase completed later is caught
        // only through the notification observer below.
        if (RemoveAdsManager.getInstance().isRemoveAdsPurchased()) {
            setVisibility(GONE);
        } else {
            setImageResource(R.drawable.ic_remove_ads);
            setVisibility(View.VISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemoveAdsManager.getInstance().purchaseRemoveAds();
                }
            });

            // Hides the button once the purchase notification arrives
            final NotificationObserver purchaseListener = new NotificationObserver() {
                @Override
                public void onReceive(String notificationName, DataBundle bundle) {
                    setVisibility(View.GONE);
                    NotificationCenter.removeObserver(this);
                }
            };
            // Tying registration to attach and detach stops the observer from holding this view
            // after it leaves the window, and registers it again if the view is reattached.
            addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    NotificationCenter.addObserver("NOTIFICATION_REMOVEADS_PURCHASED", purchaseListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    NotificationCenter.removeObserver(purchaseListener);
                }
            });

        }
    }
}
