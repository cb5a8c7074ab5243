/*
 * Sticker store page: a two-column grid of the sticker groups from StickerManager's config list.
 * Tapping a group opens StoreStickerDetailActivity. The adapter's download action routes by
 * "entry_from" the same way the detail activity does: 1 to EditPhotoActivity, 0 or 2 to the album.
 * While the view exists, downloadListener is registered on each group's download task and turns
 * progress, failure, cancel and success into payload notifications for the matching grid item.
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

import com.kc.analytics.AnalyticsTracker;
import com.lantavel.colorcam.EditPhotoActivity;
import com.lantavel.colorcam.MainActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.beautysticker.StickerFile;
import com.lantavel.colorcam.sticker.StickerGroup;
import com.lantavel.colorcam.sticker.StickerManager;
import com.lantavel.colorcam.store.adapter.StickerAdapter;
import com.lantavel.colorcam.store.activity.StoreStickerDetailActivity;
import com.lantavel.colorcam.utils.FilterDownloadManager;
import com.lantavel.colorcam.utils.FilterDownloadUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerStoreFragment extends BaseStoreFragment implements StickerAdapter.StickerListener {

    /**
     * Starts empty and is replaced by the manager's list in onCreate(Bundle). The adapter and both
     * listener loops use whichever list is held here.
     */
    private List<StickerGroup> stickerGroups = new ArrayList<>();

    private RecyclerView recyclerView;
    private StickerAdapter adapter;

    @Override
    public void onGroupSelected(StickerGroup stickerGroup) {
        // "entry_from" defaults to 0 if absent and is forwarded so the detail screen can route its
        // apply action the same way.
        int entryFrom = getArguments().getInt("entry_from");
        Intent intent = new Intent(getActivity(), StoreStickerDetailActivity.class);
        intent.putExtra("from", "store");
        intent.putExtra("sticker_group_bundle", stickerGroup);
        intent.putExtra("entry_from", entryFrom);
        startActivity(intent);
    }

    @Override
    public void onGroupDownload(StickerGroup stickerGroup) {
        int entryFrom = getArguments().getInt("entry_from");
        if (entryFrom == 1) {
            openApplyTarget(entryFrom, stickerGroup);
        } else if (entryFrom == 2 || entryFrom == 0) {
            openAlbum(stickerGroup);
        }
    }

    private void openApplyTarget(int entryFrom, StickerGroup stickerGroup) {
        Class<?> cls = getApplyTargetClass(entryFrom);
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("apply_store_item", stickerGroup);
        intent.setAction("com.lantavel.colorcam.open.camera");
        // CLEAR_TOP finishes the activities above an existing instance of the target in the task,
        // this store's activity included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private Class<?> getApplyTargetClass(int entryFrom) {
        // 1 maps to EditPhotoActivity and everything else to MainActivity; onGroupDownload only
        // passes 1, so the result here is EditPhotoActivity.
        return entryFrom == 0 ?
                MainActivity.class : (entryFrom == 1 ?
                EditPhotoActivity.class : MainActivity.class);
    }

    /**
     * Started without requesting a result, so nothing returns to this fragment.
     */
    private void openAlbum(StickerGroup stickerGroup) {
        Intent intent = new Intent(getActivity(), AlbumActivity.class);
        intent.putExtra("apply_store_item", stickerGroup);
        intent.putExtra("intent_extra_album_select_a_photo", true);
        intent.putExtra("intent_extra_album_select_a_photo_should_return_data", false);
        intent.putExtra("intent_extra_album_from_key", "intent_extra_album_from_home");
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stickerGroups = StickerManager.getInstance().getConfigGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_sticker_store, container, false);
        onApply();
        // One registration per group task. onDestroyView() removes them by walking stickerGroups again, so
        // that list must not be replaced between the two loops.
        for (StickerGroup stickerGroup : stickerGroups) {
            FilterDownloadManager.getInstance().addListener(FilterDownloadUtils.forSticker(stickerGroup.getName()), downloadListener);
        }
        return recyclerView;
    }

    private void onApply() {
        adapter = new StickerAdapter(getActivity(), this, stickerGroups);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void show() {
        // Must follow onCreateView, which creates the adapter.
        super.show();
        AnalyticsTracker.logEvent("stickerStorePageShowed");
        // The adapter holds the host listener only between show and hide; hide clears it.
        adapter.setListener(listener);
        adapter.refreshAd();
    }

    @Override
    public void hide() {
        super.hide();
        adapter.setListener(null);
    }

    @Override
    public void onDestroyView() {
        // Keys are rebuilt with forSticker from each name, as in the registration loop, so each
        // removeListener matches an addListener made in onCreateView.
        for (StickerGroup stickerGroup : stickerGroups) {
            FilterDownloadManager.getInstance().removeListener(FilterDownloadUtils.forSticker(stickerGroup.getName()), downloadListener);
        }
        super.onDestroyView();
    }

    FilterDownloadManager.FilterDownloadListener downloadListener = new FilterDownloadManager.FilterDownloadListener() {
        @Override
        public void onStarted(StickerFile filterDownloadTask) {

        }

        @Override
        public void onProgress(StickerFile filterDownloadTask, float progress) {
            // Finds the group by name with a linear scan, and the first match is notified before
            // the loop stops. The list index is mapped with toAdapterPosition, and the progress
            // goes out as a Float payload.
            for (int i = 0; i < stickerGroups.size(); i++) {
                if (TextUtils.equals(stickerGroups.get(i).getName(), filterDownloadTask.getName())) {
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
            for (int i = 0; i < stickerGroups.size(); i++) {
                if (TextUtils.equals(stickerGroups.get(i).getName(), filterDownloadTask.getName())) {
                    // With groups [a, b, c], a failed task named "c" matches i = 2, so item
                    // toAdapterPosition(2) is notified with Integer -1; cancel sends the same -1.
                    adapter.notifyItemChanged(adapter.toAdapterPosition(i), -1);
                    break;
                }
            }
        }

        @Override
        public void onSucceeded(StickerFile filterDownloadTask) {
            for (int i = 0; i < stickerGroups.size(); i++) {
                if (TextUtils.equals(stickerGroups.get(i).getName(), filterDownloadTask.getName())) {
                    // Success sends 101 through the same lookup.
                    adapter.notifyItemChanged(adapter.toAdapterPosition(i), 101);
                    break;
                }
            }
        }

        @Override
        public void onCancelled(StickerFile filterDownloadTask) {
            for (int i = 0; i < stickerGroups.size(); i++) {
                if (TextUtils.equals(stickerGroups.get(i).getName(), filterDownloadTask.getName())) {
                    adapter.notifyItemChanged(adapter.toAdapterPosition(i), -1);
                    break;
                }
            }
        }
    };

}
