/*
 * Shows one store filter group as a vertical list and ties each filter's card to the shared
 * download manager. onCreate reads the group and the entry point from the intent, registers one
 * download listener per filter key, and may start downloads at once. onDestroy removes the same
 * registrations, so both loops must build the keys the same way. Download callbacks find the
 * filter by name and redraw its card with a payload. Apply on a card opens the camera, the editor
 * or the album, chosen by entry_from.
 */
package com.lantavel.colorcam.store.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.EditPhotoActivity;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.engine.filter.FilterGroup;
import com.lantavel.colorcam.engine.filter.FilterInfo;
import com.lantavel.colorcam.store.adapter.FilterAdapter;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;
import com.tormerio.app.framework.activity.BaseAppCompatActivity;

/**
 * One filter group of the store: its title and its filters, each downloaded and applied from its
 * card. Extras: "filter_info_bundle" (the FilterGroup, required), "from", "entry_from" (0 camera,
 * 1 editor, 2 home: where Apply goes) and "autoDownload" (download the group's filters at once).
 */
public class StoreFilterDetailActivity extends BaseAppCompatActivity implements FilterAdapter.FilterListener {

    /**
     * Set in onCreate before the adapter and listeners are created; notifyFilter and onDestroy
     * read it later.
     */
    private FilterGroup filterGroup;
    /**
     * Defaults to 0 when the extra is absent, so Apply then returns to the camera.
     */
    private int entryFrom;
    private FilterAdapter adapter;

    /**
     * Download events of the group's filters redraw their cards: the progress, then 101 (done) or
     * -1 (failed, cancelled), the payloads FilterStoreAdapter reads.
     */
    private final FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile file) {
        }

        @Override
        public void onProgress(StickerFile file, float progress) {
            // The progress goes out as the payload, so only that card redraws its progress.
            notifyFilter(file, progress);
        }

        @Override
        public void onSizeReceived(StickerFile file, long totalSize) {
        }

        @Override
        public void onSucceeded(StickerFile file) {
            notifyFilter(file, 101);
        }

        @Override
        public void onFailed(StickerFile file) {
            notifyFilter(file, -1);
        }

        @Override
        public void onCancelled(StickerFile file) {
            notifyFilter(file, -1);
        }
    };

    /**
     * Finds the group's filter whose name matches the downloaded file and redraws only that card;
     * if no name matches, nothing is redrawn.
     */
    private void notifyFilter(StickerFile file, Object payload) {
        // i is the filter's index in the group's list, not the adapter position, so it is mapped
        // through toAdapterPosition below.
        for (int i = 0; i < filterGroup.getFilters().size(); i++) {
            if (filterGroup.getFilters().get(i).getName().equals(file.getName())) {
                // Passing a payload lets the adapter do a partial bind of the card instead of a
                // full rebind.
                adapter.notifyItemChanged(adapter.toAdapterPosition(i), payload);
                // Only the first filter with a matching name is redrawn.
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterGroup = getIntent().getParcelableExtra("filter_info_bundle");
        entryFrom = getIntent().getIntExtra("entry_from", 0);
        // filterGroup.getName() is called here, so the filter_info_bundle extra must be present.
        AnalyticsTracker.logEvent("filter_detail_showed", "from", getIntent().getStringExtra("from"), "name", filterGroup.getName());
        setContentView(R.layout.activity_store_filter_detail);

        adapter = new FilterAdapter(this, this);
        // The group is set on the adapter before it is attached to the list, so the first layout
        // already shows the filters.
        adapter.setGroup(filterGroup);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.store_filter_detail_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.store_filter_detail_back_btn).setOnClickListener(v -> finish());

        // Listeners are registered before any auto download is requested, so the first callbacks
        // of those downloads reach this screen.
        for (FilterInfo info : filterGroup.getFilters()) {
            FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forFilter(info.getName()), downloadListener);
        }
        // Only filters that are not downloaded yet are requested, each tagged with the source
        // "push".
        if (getIntent().getBooleanExtra("autoDownload", false)) {
            for (FilterInfo info : filterGroup.getFilters()) {
                if (!info.isDownloaded()) {
                    FilterDownloadUtils.requestDownload(this, FilterDownloadUtils.forFilter(info.getName()), null, null, "push", true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes each registration made in onCreate; the anonymous listener holds a reference to
        // this activity, so leaving it registered would keep the activity alive after it is
        // destroyed.
        for (FilterInfo info : filterGroup.getFilters()) {
            FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forFilter(info.getName()), downloadListener);
        }
        super.onDestroy();
    }

    /**
     * 1 while the store was opened from the editor.
     */
    @Override
    public int getSelectedPosition() {
        // Returns entry_from unchanged, so the adapter also gets 0 or 2.
        return entryFrom;
    }

    @Override
    public void onFilterSelected(FilterInfo info) {
    }

    /**
     * Apply of a downloaded filter: back to the camera (0), the editor (1), or the album to pick
     * a photo for it (home, 2).
     */
    @Override
    public void onFilterDownload(FilterInfo info) {
        Intent intent;
        // Entries 0 and 1 return to a screen that may already be open; CLEAR_TOP brings that
        // activity forward and closes the activities above it. Any other value, 2 included, opens
        // the album instead.
        if (entryFrom == 1 || entryFrom == 0) {
            intent = new Intent(this, entryFrom == 1 ? EditPhotoActivity.class : MainActivity.class);
            intent.setAction("com.lantavel.colorcam.open.camera");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, AlbumActivity.class);
            intent.putExtra("intent_extra_album_select_a_photo", true);
            intent.putExtra("intent_extra_album_select_a_photo_should_return_data", false);
            intent.putExtra("intent_extra_album_from_key", "intent_extra_album_from_home");
        }
        // Whichever screen opens gets the filter under apply_store_item.
        intent.putExtra("apply_store_item", info);
        AnalyticsTracker.logEvent("store_filter_applied", "name", info.getName());
        startActivity(intent);
    }
}
