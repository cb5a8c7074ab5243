/*
 * Shows one sticker group as a five-column grid page and keeps each cell in step with download
 * events. The group comes from the arguments bundle, and the listeners come from the parent
 * fragment in onCreate; onCreateView builds the adapter with both and registers one download
 * listener per sticker. Each download callback maps a sticker name back to its adapter position
 * and posts a change payload there, and onDestroyView unregisters them. A selection that arrives
 * before the adapter exists is kept in the arguments and applied in onResume.
 */
package com.lantavel.colorcam.livesticker;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.listener.ApplyListener;
import com.lantavel.colorcam.listener.LiveStickerListener;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;

public class LiveStickerDetailFragment extends Fragment {
    private LiveStickerGroup stickerGroup;
    /**
     * Null until onCreateView runs; setSelectedSticker uses this to choose between applying a
     * selection now and keeping it in the arguments.
     */
    private LiveStickerAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Also called from onSucceeded, which null-checks it because the parent may not implement the
     * interface and onDestroy clears it.
     */
    private LiveStickerListener listener;
    private ApplyListener detailListener;

    /**
     * The group is stored under "live_sticker_group", and onCreate(Bundle) reads it back from that same
     * key.
     */
    public static LiveStickerDetailFragment newInstance(LiveStickerGroup stickerGroup) {
        LiveStickerDetailFragment fragment = new LiveStickerDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("live_sticker_group", stickerGroup);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on construction through newInstance; getArguments() returns null for a fragment
        // built without arguments, and this line would then throw.
        stickerGroup = getArguments().getParcelable("live_sticker_group");
        // Each listener is set only if getParentFragment() implements that interface; otherwise it stays null and
        // the adapter receives null.
        if (getParentFragment() instanceof LiveStickerListener) {
            listener = (LiveStickerListener) getParentFragment();
        }
        if (getParentFragment() instanceof ApplyListener) {
            detailListener = (ApplyListener) getParentFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_sticker, container, false);

        Resources res = AppContext.getContext().getResources();
        float margin = res.getDimension(R.dimen.live_sticker_rv_margin);
        float stickerMargin = res.getDimension(R.dimen.sticker_store_sticker_item_margin);
        // Width of one cell: the screen width minus both side margins, split five ways, minus the
        // item margin on each side. For example, with a 1080 px width, margin 16 and item margin
        // 4: (1080 - 32) / 5 - 8 = 201.6, truncated to 201.
        int stickerWidth = (int) ((res.getDisplayMetrics().widthPixels - margin * 2) / 5 - stickerMargin * 2);
        // These params are non-null only because the view was inflated against a non-null
        // container; the height is written into them before the view is attached.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Makes the page two and a half cells tall plus two spacings. With the numbers above and
        // spacing 8: 16 + 502.5 + 16 = 534.5, truncated to 534 px.
        lp.height = (int) (margin + stickerWidth * 2.5f + res.getDimension(R.dimen.sticker_grid_item_spacing) * 2);
        // Has to match the 5 used to divide the width above, or the cell size and the column count
        // disagree.
        int spanCount = 5;

        recyclerView = (RecyclerView) view.findViewById(R.id.live_sticker_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        adapter = new LiveStickerAdapter(stickerGroup.getStickers(), listener, detailListener, getActivity());
        recyclerView.setAdapter(adapter);
        // The item count is fixed into the decoration here, so its last-row index describes the
        // list as it is at this moment.
        recyclerView.addItemDecoration(new SpacingItemDecoration(spanCount, stickerGroup.getStickers().size()));
        // One listener per sticker, keyed by its download key; onDestroyView() must remove it with the same
        // keys.
        for (LiveSticker sticker : stickerGroup.getStickers()) {
            FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forLiveSticker(sticker.getName()), stickerListener);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LiveSticker justDownloadedLiveSticker = getArguments().getParcelable("live_sticker_selected");
        if (justDownloadedLiveSticker != null) {
            setSelectedSticker(justDownloadedLiveSticker);
            // Cleared after use so that a later resume does not apply the same sticker again.
            getArguments().putParcelable("live_sticker_selected", null);
        }
    }

    @Override
    public void onDestroyView() {
        for (LiveSticker sticker : stickerGroup.getStickers()) {
            FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forLiveSticker(sticker.getName()), stickerListener);
        }
        super.onDestroyView();
    }

    /**
     * A single instance is registered under every sticker key, so removeListener needs this same
     * reference. Its callbacks use recyclerView and adapter, which are set in onCreateView.
     */
    private FilterDownloadManager.FilterDownloadListener stickerListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile stickerFile) {
            String stickerName = stickerFile.getName();
            // Only the first sticker with a matching name is updated. While the list scrolls or
            // isComputingLayout() is true, the event is dropped, not deferred; the other callbacks follow the same
            // rule.
            for (int i = 0; i < stickerGroup.getStickers().size(); i++) {
                if (TextUtils.equals(stickerGroup.getStickers().get(i).getName(), stickerName) && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                    // Posts payload 1 for that position instead of a full rebind, so the adapter
                    // can update that cell alone.
                    adapter.notifyItemChanged(i, 1);
                    break;
                }
            }
        }

        @Override
        public void onSizeReceived(StickerFile stickerFile, long size) {
        }

        @Override
        public void onProgress(StickerFile stickerFile, float progress) {
            String stickerName = stickerFile.getName();
            for (int i = 0; i < stickerGroup.getStickers().size(); i++) {
                if (TextUtils.equals(stickerGroup.getStickers().get(i).getName(), stickerName) && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                    adapter.notifyItemChanged(i, 1);
                    break;
                }
            }
        }

        @Override
        public void onFailed(StickerFile stickerFile) {
            String stickerName = stickerFile.getName();
            for (int i = 0; i < stickerGroup.getStickers().size(); i++) {
                if (TextUtils.equals(stickerGroup.getStickers().get(i).getName(), stickerName) && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                    // Failure and cancellation both post payload -1 for the matching cell.
                    adapter.notifyItemChanged(i, -1);
                    break;
                }
            }
        }

        @Override
        public void onCancelled(StickerFile stickerFile) {
            String stickerName = stickerFile.getName();
            for (int i = 0; i < stickerGroup.getStickers().size(); i++) {
                if (TextUtils.equals(stickerGroup.getStickers().get(i).getName(), stickerName) && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                    adapter.notifyItemChanged(i, -1);
                    break;
                }
            }
        }

        @Override
        public void onSucceeded(StickerFile stickerFile) {
            String stickerName = stickerFile.getName();
            for (int i = 0; i < stickerGroup.getStickers().size(); i++) {
                if (TextUtils.equals(stickerGroup.getStickers().get(i).getName(), stickerName) && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.isComputingLayout()) {
                    // When the finished sticker matches the adapter's clicked name, it is selected
                    // and reported to the listener. Any other finished sticker only has its cell
                    // changed with payload 101.
                    if (TextUtils.equals(stickerName, adapter.getClickedName())) {
                        adapter.selectSticker(stickerGroup.getStickers().get(i));
                        if (listener != null) {
                            listener.onLiveStickerChosen(stickerGroup.getStickers().get(i));
                        }
                    } else {
                        adapter.notifyItemChanged(i, 101);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Leaves no gap above the first row, adds spacing above every other row, and gives the last
     * row a separate bottom inset.
     */
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private int spanCount = 1;
        private int lastRowIndex;
        private int lastRowSpacing;

        SpacingItemDecoration(int spanCount, int size) {
            this.spacing = (int) AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_grid_item_spacing);
            this.spanCount = spanCount;
            //item row index start from 0
            lastRowIndex = size % spanCount == 0 ? size / spanCount - 1 : size / spanCount;
            lastRowSpacing = (int) AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.sticker_last_row_spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The row is the layout position divided by the column count. A NO_POSITION of -1
            // gives -1 / 5 = 0 in Java, so that view is treated as the first row.
            if (parent.getChildLayoutPosition(view) / spanCount == 0) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
            // Only the last row gets a bottom inset; the other rows keep the bottom value already
            // in outRect.
            if (parent.getChildLayoutPosition(view) / spanCount == lastRowIndex) {
                outRect.bottom = lastRowSpacing;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the references taken from getParentFragment() in onCreate(Bundle), so callbacks after this point see
        // null.
        listener = null;
        detailListener = null;
        super.onDestroy();
    }

    /**
     * Without an adapter, the sticker is kept under "live_sticker_selected" for onResume(); a null
     * sticker is then ignored.
     */
    public void setSelectedSticker(LiveSticker liveSticker) {
        if (adapter != null) {
            // A sticker that is neither downloaded nor already downloading is only queued for
            // download here and is not selected yet.
            if (liveSticker != null && (!liveSticker.isDownloaded() && !FilterDownloadUtils.isDownloading(FilterDownloadUtils.forLiveSticker(liveSticker.getName())))) {
                FilterDownloadUtils.requestDownload(getActivity(), FilterDownloadUtils.forLiveSticker(liveSticker.getName()), null, null, "camera",false);
            } else {
                // Reached for a downloaded sticker, a sticker whose download is already running,
                // or null.
                adapter.selectSticker(liveSticker);
            }
            // Runs after either branch, so the whole grid is rebound.
            adapter.refreshAll();
        } else {
            if (liveSticker != null) {
                getArguments().putParcelable("live_sticker_selected", liveSticker);
                Logger.debug("LiveStickerDetailFragment", "setSelectedLiveSticker set liveSticker to parcelable");
            } else {
                Logger.debug("LiveStickerDetailFragment", "setSelectedLiveSticker do nothing");
            }
        }
    }
}
