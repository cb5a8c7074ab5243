/*
 * Base for the store page fragments: onAttach requires the host context to implement StoreListener
 * and throws a RuntimeException otherwise. The cast host is kept in listener, which subclasses
 * hand to their adapters, and updateVisibility is an empty hook.
 */
package com.lantavel.colorcam.store.fragment;

import android.content.Context;

import com.tormerio.keyboardutils.ads.AdView;
import com.tormerio.keyboardutils.ads.NativeAdManager;
import com.lantavel.colorcam.fragment.VisibilityFragment;

public class BaseStoreFragment extends VisibilityFragment {

    protected StoreListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StoreListener) {
            listener = (StoreListener) context;
        } else {
            throw new RuntimeException("No instance of listener.");
        }
    }

    public void updateVisibility(){

    }

    public interface StoreListener {
        NativeAdManager getNativeAdManager();

        AdView getAdView();
    }
}
