/*
 * Shows the stickers of one live sticker group in a three-column grid; the group comes from the
 * fragment arguments set by newInstance. While the view exists, downloadListener is registered on
 * each sticker's download task. It finds the changed sticker by name and notifies that grid item
 * with a payload: the progress value, -1 on failure or cancel, or 101 on success. Selecting a
 * sticker sends it to MainActivity, and show and hide attach and detach the host listener on the
 * adapter.
 */
package com.lantavel.colorcam.store.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.livesticker.LiveSticker;
import com.lantavel.colorcam.livesticker.LiveStickerGroup;
import com.lantavel.colorcam.store.adapter.LiveStickerAdapter;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;

public class LiveStickerListFragment extends BaseStoreFragment implements LiveStickerAdapter.LiveStickerListener {

    private RecyclerView recyclerView;
    private LiveStickerAdapter adapter;
    private LiveStickerGroup group;

    /**
     * Use this factory: it stores the group under "live_sticker_group", which onCreate(Bundle) reads
     * back.
     */
    public static LiveStickerListFragment newInstance(LiveStickerGroup liveStickerGroup) {
        LiveStickerListFragment liveStickerFragment = new LiveStickerListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("live_sticker_group", liveStickerGroup);
        liveStickerFragment.setArguments(bundle);
        return liveStickerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only through newInstance; without it, group.getStickers() in onCreateView fails.
        group = getArguments().getParcelable("live_sticker_group");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.recyclerView = (RecyclerView) inflater
                .inflate(R.layout.fragment_live_sticker_store, container, false);
        onApply();
        // One registration per sticker task. The loop in onDestroyView() removes exactly these registrations,
        // so both loops must walk the same list.
        for (LiveSticker liveSticker : group.getStickers()) {
            FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forLiveSticker(liveSticker.getName()), downloadListener);
        }
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        for (LiveSticker liveSticker : group.getStickers()) {
            FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forLiveSticker(liveSticker.getName()), downloadListener);
        }
        super.onDestroyView();
    }

    private void onApply() {
        // Three columns; the adapter gets the same sticker list that the download callbacks
        // search, so a list index found there refers to the same sticker in the adapter.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new LiveStickerAdapter(getActivity(), this, group.getStickers());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStickerSelected(LiveSticker sticker) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("apply_store_item", sticker);
        // If MainActivity already exists in the task, the activities above it are finished, so the
        // user returns to it with the sticker rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void show() {
        super.show();
        // Must follow onCreateView, where the adapter is created.
        adapter.setListener(listener);
        adapter.refreshAd();
    }

    @Override
    public void hide() {
        super.hide();
        adapter.setListener(null);
    }

    FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile filterDownloadTask) {

        }

        @Override
        public void onProgress(StickerFile filterDownloadTask, float progress) {
            // Linear search by name: the first match wins and later duplicates are not notified.
            // List index i goes through toAdapterPosition before notifying, and the progress is
            // autoboxed to a Float payload, unlike the Integer -1 and 101 used by the other
            // events.
            for (int i = 0; i < group.getStickers().size(); i ++) {
                if(TextUtils.equals(group.getStickers().get(i).getName(), filterDownloadTask.getName())) {
                    adapter.notifyItemChanged(adapter.toAdapterPosition(i), progress);
                    break;
                }
            }
        }

        @Override
        public void onSizeReceived(StickerFile filterDownloadTask, long totalSize) {

        }

        @Override
        public void onFailed(StickerFile filterDownloadTask) {
            for (int i = 0; i < group.getStickers().size(); i ++) {
                if(TextUtils.equals(group.getStickers().get(i).getName(), filterDownloadTask.getName())) {
                    // For stickers [a, b, c], a failed task named "b" matches i = 1 and item
                    // toAdapterPosition(1) gets payload -1; a task whose name matches no sticker
                    // changes nothing.
                    adapter.notifyItemChanged(adapter.toAdapterPosition(i), -1);
                    break;
                }
            }
        }

        @Override
        public void onSucceeded(StickerFile filterDownloadTask) {
            for (int i = 0; i < group.getStickers().size(); i ++) {
                if(TextUtils.equals(group.getStickers().get(i).getName(), filterDownloadTask.getName())) {
                    // Success sends 101 through the same lookup; cancel below sends -1 like
                    // failure.
                    adapter.notifyItemChanged(adapter.toAdapterPosition(i), 101);
                    break;
                }
            }
        }

        @Override
        public void onCancelled(StickerFile filterDownloadTask) {
            for (int i = 0; i < group.getStickers().size(); i ++) {
                if(TextUtils.equals(group.getStickers().get(i).getName(), filterDownloadTask.getName())) {
                    adapter.notifyItemChanged(adapter.toAdapterPosition(i), -1);
                    break;
                }
            }
        }
    };

}
