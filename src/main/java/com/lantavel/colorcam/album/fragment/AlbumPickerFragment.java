/*
 * Shows albums as a three-column grid backed by AlbumAdapter, and lets a long press or onApply
 * switch it into a select mode for deleting albums. Outside select mode a tap hands the album to
 * the ItemSelectListener found at attach time. In select mode taps redraw the tile and report the
 * adapter's selection through the inherited SelectionListener, and confirmSelection passes the
 * selected album paths to MediaController.deleteAlbums. The selectMode flag and the adapter's
 * select mode are switched together by updateVisibility and exitSelectionMode, and the fragment
 * listens to MediaController from onViewCreated until onDestroyView, redrawing the grid when
 * albums change.
 */
package com.lantavel.colorcam.album.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.adapter.AlbumAdapter;
import com.lantavel.colorcam.album.adapter.AlbumAdapter.AlbumItem;
import com.lantavel.colorcam.album.listener.ItemSelectListener;
import com.lantavel.colorcam.album.listener.PositionClickListener;
import com.lantavel.colorcam.album.listener.PositionLongClickListener;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.GridSpacingDecoration;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.MediaController.MediaChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示很多相册的Fragment
 */
public class AlbumPickerFragment extends AlbumBaseFragment implements PositionClickListener, PositionLongClickListener, MediaChangeListener {
    /**
     * Read once when the class loads. itemWidth splits the screen width, less two gaps, into three
     * columns: a 1080-pixel screen with 12-pixel spacing gives (1080 - 24) / 3 = 352.
     */
    private static int gridSpacing = (int) AppContext.getContext().getResources().getDimension(R.dimen.album_grid_item_spacing);
    public static int itemWidth = (DisplayUtils.screenWidth - 2 * gridSpacing) / 3;

    private AlbumAdapter adapter;
    private ItemSelectListener listener;
    private int lastClickedPosition;
    private boolean selectMode;

    /**
     * Only the remove-ads event name is acted on, making the adapter drop its temporary item; the
     * observer is removed from NotificationCenter in onDestroyView.
     */
    private NotificationObserver removeAdsObserver = new NotificationObserver() {
        @Override
        public void onReceive(String s, DataBundle bundle) {
            if ("NOTIFICATION_REMOVEADS_PURCHASED".equals(s)) {
                adapter.removeTempItem();
            }
        }
    };

    /**
     * The listener comes from getParentFragment() when that is non-null, otherwise from the context path; if
     * neither implements ItemSelectListener, attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof ItemSelectListener) {
                this.listener = (ItemSelectListener) getParentFragment();
            } else {
                throw new RuntimeException("No instance of listener.");
            }
        } else if (context instanceof ItemSelectListener) {
            this.listener = (ItemSelectListener) getContext();
        } else {
            throw new RuntimeException("No instance of listener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 给MediaController添加监听器, 以便相册更新时通知更新界面
        MediaController.getInstance().addListener(this);
    }

    /**
     * Redraws the whole grid; removedAlbums is not looked at.
     */
    @Override
    public void onAlbumsChanged(List<String> removedAlbums) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.album_fragment_album_picker, container, false);
        initRecyclerView(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        NotificationCenter.removeObserver(removeAdsObserver);

        MediaController.getInstance().removeListener(this);
    }

    /**
     * The grid layout and the spacing decoration both use 3 columns, matching itemWidth. Stable
     * ids let the RecyclerView match views to items across notifyDataSetChanged, and removing the
     * item animator makes selection redraws immediate.
     */
    private void initRecyclerView(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new AlbumAdapter();
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingDecoration(gridSpacing, 3));
        recyclerView.setItemAnimator(null);
    }

    /**
     * In select mode, a click that leaves nothing selected exits select mode. Otherwise the tile
     * is redrawn and the selection is reported. Outside select mode, the position is remembered so
     * onHiddenChanged(boolean) can redraw that tile later.
     */
    @Override
    public void onItemClick(View itemView, int adapterPosition) {
        if (selectMode) {
            List<AlbumItem> selectedAlbumItems = adapter.getSelectedItems();
            if (selectedAlbumItems.isEmpty()) {
                exitSelectionMode();
            } else {
                adapter.notifyItemChanged(adapterPosition);
                notifySelectionChanged();
            }
        } else {
            lastClickedPosition = adapterPosition;
            if (listener != null) {
                listener.onItemSelected(adapter.getAlbumItem(adapterPosition));
            }
        }
    }

    @Override
    public void onItemLongClick(View itemView, int adapterPosition) {
        // A long press enters select mode only when browsing plainly: not while picking collage
        // photos, not when picking one photo, and not when select mode is already on.
        if (!isCollagePhotosMode() && !selectOnePhotoMode && !selectMode) {
            updateVisibility();
        }
    }

    /**
     * Turns select mode on: a full redraw so every tile can show its selection state, then a
     * report of the current selection, which may be empty.
     */
    public void updateVisibility() {
        adapter.setSelectMode(true);
        adapter.notifyDataSetChanged();
        notifySelectionChanged();
        selectMode = true;
    }

    /**
     * Reverse of updateVisibility, also reporting the selection; clearSelection calls
     * adapter.clearSelection before it.
     */
    private void exitSelectionMode() {
        adapter.setSelectMode(false);
        adapter.notifyDataSetChanged();
        notifySelectionChanged();
        selectMode = false;
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(adapter.getSelectedItems());
        }
    }

    /**
     * Redraws only the tile at lastClickedPosition, the album last opened from this grid; it is 0
     * until a tile is tapped outside select mode.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        adapter.notifyItemChanged(lastClickedPosition);
    }

    /**
     * Applying enters select mode if it is not already on, and returns true in both cases.
     */
    @Override
    public boolean onApply() {
        if (!selectMode) {
            updateVisibility();
        }
        return true;
    }

    /**
     * Back handling: if select mode is on, leaves it and returns true; otherwise returns false and
     * changes nothing.
     */
    @Override
    public boolean hideIfNeeded() {
        boolean hided = false;

        if (selectMode) {
            exitSelectionMode();
            hided = true;
        }

        return hided;
    }

    /**
     * Hiding the fragment also leaves select mode, which reports the selection once more.
     */
    @Override
    public void hide() {
        super.hide();
        if (selectMode) {
            exitSelectionMode();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Deletes the selected albums through MediaController; it does not leave select mode or clear
     * the selection itself.
     */
    @Override
    public void confirmSelection() {
        List<AlbumItem> selectedList = adapter.getSelectedItems();
        List<String> albumIdList = new ArrayList<>();
        for (AlbumItem albumItem : selectedList) {
            // An album's path serves as its id for deleteAlbums.
            albumIdList.add(albumItem.getPath());
        }
        MediaController.getInstance().deleteAlbums(albumIdList);
    }

    /**
     * The adapter's selection is cleared first, so the report sent by exitSelectionMode is of the
     * cleared state.
     */
    @Override
    public void clearSelection() {
        adapter.clearSelection();
        if (selectMode) {
            exitSelectionMode();
        }
    }
}
