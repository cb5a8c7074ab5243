/*
 * Shows one album's media as a four-column grid and handles taps according to the current mode. In
 * select mode the selection kept by the adapter is reported to the base class's selectionListener.
 * In collage mode photos are toggled into the AlbumActivity's shared selection, up to nine.
 * Otherwise the tapped item opens through AlbumActivity. A long press or onApply enters select
 * mode, and the selection can then be locked with PhotoLockUtils or removed from the
 * MediaController store. While started, the fragment listens to MediaController and empties its
 * adapter when its own album is reported changed.
 */
package com.lantavel.colorcam.album.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.dialog.ProgressAdDialog;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.activity.AlbumActivity;
import com.lantavel.colorcam.album.adapter.PhotoGridAdapter;
import com.lantavel.colorcam.album.listener.PositionClickListener;
import com.lantavel.colorcam.album.listener.PositionLongClickListener;
import com.lantavel.colorcam.album.media.AlbumSpacingDecoration;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.lantavel.colorcam.album.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoPickerFragment extends AlbumBaseFragment
		implements PositionClickListener, PositionLongClickListener, MediaController.MediaChangeListener {

	/**
	 * Read once, when the class loads, from the application context, so every instance shares this
	 * value and AppContext.getContext() must already work at that point.
	 */
	private static final int gridSpacing = (int) AppContext.getContext().getResources()
			.getDimension(R.dimen.album_grid_item_spacing);
	/**
	 * Four cells share the screen width minus three gaps. For example, a width of 1080 and a
	 * spacing of 8 give (1080 - 24) / 4 = 264; integer division drops any remainder.
	 */
	public static final int itemSize = (DisplayUtils.screenWidth - gridSpacing * 3) / 4;

	protected String albumId;

	protected boolean selectMode;

	protected PhotoGridAdapter photoAdapter;
	private GridLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The fragment must be created with an arguments bundle, or this line throws. A missing
		// key only leaves albumId null.
		albumId = getArguments().getString("album_id");
	}

	@Override
	public void onViewCreated(View w, Bundle savedInstanceState) {
		super.onViewCreated(w, savedInstanceState);
		MediaController.getInstance().addListener(this);
	}

	@Override
	public void onAlbumsChanged(List<String> updateAlbums) {
		// photoAdapter is null until onCreateView has run. Only a change to this fragment's own
		// album empties the adapter and redraws the grid.
		if (photoAdapter != null && updateAlbums.contains(albumId)) {
			photoAdapter.clear();
			photoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View w = inflater.inflate(R.layout.album_fragment_photo_picker, container, false);
		initRecyclerView(w);
		return w;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop removes the listener, so a return from the background registers it again.
		MediaController.getInstance().addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		MediaController.getInstance().removeListener(this);
	}

	protected void initRecyclerView(View w) {
		recyclerView = (RecyclerView) w.findViewById(R.id.recyclerView);
		layoutManager = new GridLayoutManager(getContext(), 4);
		// The adapter's view type doubles as the number of columns a cell spans: 1 is one cell and
		// 4 is a full row. This lookup runs at layout time, after photoAdapter has been assigned
		// below.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return photoAdapter.getViewType(position);
			}
		});
		// The adapter survives view recreation, keeping its items and selection. Its picking mode,
		// collage flag and listeners are fixed by the modes in effect when it is first built.
		if (photoAdapter == null) {
			photoAdapter = new PhotoGridAdapter(4, null, isCollagePhotosMode());
			photoAdapter.setHasStableIds(true);
			photoAdapter.setPickingEnabled(selectOnePhotoMode);
			photoAdapter.setItemClickListener(this);
			photoAdapter.setItemLongClickListener(this);
		}
		// Rebound on every view creation to the activity's shared selected-photo list. The host
		// activity must be an AlbumActivity, or the cast throws.
		photoAdapter.setSource(albumId, ((AlbumActivity) getActivity()).getSelectedPhotos());

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(photoAdapter);
		recyclerView.addItemDecoration(new AlbumSpacingDecoration(gridSpacing, 4));
		recyclerView.setItemAnimator(null);
	}

	@Override
	public void onItemClick(View v, int position) {
		// The adapter keeps the selection itself. Here an empty selection ends select mode;
		// otherwise the tapped cell is redrawn and the listener gets the new selection.
		if (selectMode) {
			if (photoAdapter.getSelectedItems().isEmpty()) {
				exitSelectMode();
			} else {
				photoAdapter.notifyItemChanged(position);
				notifySelectionChanged();
			}
		} else if (isCollagePhotosMode()) {
			MediaItem item = photoAdapter.getItem(position);
            // Collage picking ignores videos and items whose info is not loaded yet.
            if (item.hasInfo() && !item.getInfo().video) {

				AlbumActivity albumActivity = (AlbumActivity) getActivity();
				List<MediaItem> selectedPhotos = albumActivity.getSelectedPhotos();

				if (!selectedPhotos.contains(item)) {
					// With nine photos already chosen, a tenth tap leaves the item unchecked and
					// shows the limit message, which is also formatted with 9.
					if (selectedPhotos.size() >= 9) {
						item.checked = false;
						Toast.makeText(AppContext.getContext(), AppContext.getContext().getString(R.string.collage_photos_beyond_limit,
								9), Toast.LENGTH_SHORT).show();

					} else {
                        item.checked = true;
						photoAdapter.notifyItemChanged(position);
                        albumActivity.addSelectedPhoto(item);
					}
				} else {
					item.checked = false;
					photoAdapter.notifyItemChanged(position);
                    albumActivity.removeSelectedPhoto(item);
				}
			}
		} else {
			MediaItem item = photoAdapter.getItem(position);
			if (item.hasInfo()) {
				// The item's rowIndex is passed on as the index to start loading from.
				openPhoto(item, item.rowIndex);
			}
		}
	}

	private void openPhoto(MediaItem item, int loadingIndex) {
		Activity activity = getActivity();
		// Taps that arrive after the fragment is detached or while the activity is finishing are
		// dropped.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		((AlbumActivity) activity).onPhotoClicked(item, loadingIndex, albumId);
	}

	@Override
	public void onItemLongClick(View v, int position) {
		// Long presses only start select mode in the plain browsing mode.
		if (selectOnePhotoMode) {
			return;
		}
		if (isCollagePhotosMode()) {
			return;
		}
		if (selectMode) {
			return;
		}
		com.tormerio.keyboardutils.utils.EventReporter.report("Defuse");
		if (selectMode) {
			return;
		}
		enterSelectMode();
	}

	@Override
	public boolean hideIfNeeded() {
		if (selectMode) {
			exitSelectMode();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onApply() {
		if (!selectMode) {
			enterSelectMode();
		}
		return true;
	}

	@Override
	public void onTabReselected() {
		List<MediaItem> selectItems = photoAdapter.getSelectedItems();
		// The finish callback clears the selection whatever its reset and cancel flags say, so
		// select mode ends after a lock attempt that finishes.
		PhotoLockUtils.lockPhotos(getActivity(), selectItems, new ProgressAdDialog.OnFinishListener() {
			@Override
			public void onFinish(boolean reset, boolean cancel) {
				resetSelection();
			}
		});
	}

	@Override
	public void hide() {
		super.hide();
		if (selectMode) {
			exitSelectMode();
		}
	}

	@Override
	public void confirmSelection() {
		// Adapter items wrap MediaController.MediaItem records; the store works on those records,
		// so each one is unwrapped through getInfo.
		List<MediaController.MediaItem> itemList = new ArrayList<>(photoAdapter.getSelectedItems().size());
		for (MediaItem item : photoAdapter.getSelectedItems()) {
			itemList.add(item.getInfo());
		}
		MediaController.getInstance().removePhotosFromStore(itemList);
	}

	@Override
	public void clearSelection() {
		resetSelection();
	}

	protected void resetSelection() {
		photoAdapter.clearSelection();
		if (selectMode) {
			exitSelectMode();
		}
	}

	/**
	 * Switches every cell into selection display and redraws the whole grid, then reports the
	 * current selection.
	 */
	public void enterSelectMode() {
		photoAdapter.setSelectMode(true);
		photoAdapter.notifyDataSetChanged();
		notifySelectionChanged();
		selectMode = true;
	}

	protected void exitSelectMode() {
		photoAdapter.setSelectMode(false);
		photoAdapter.notifyDataSetChanged();
		notifySelectionChanged();
		selectMode = false;
	}

	private void notifySelectionChanged() {
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(photoAdapter.getSelectedItems());
		}
	}

	@Override
	public void onFilterChanged(MediaItem mediaItem) {
		if (photoAdapter != null) {
			// Only selected items are redrawn on a filter change, and an index of -1 from indexOf
			// is skipped.
			if (photoAdapter.getSelectedItems().contains(mediaItem)) {
				int index = photoAdapter.indexOf(mediaItem);
				if (index >= 0) {
					photoAdapter.notifyItemChanged(index);
				}
			}
		}
	}
}
