/*
 * Feeds a RecyclerView photo grid for one folder, building its rows lazily from MediaController.
 * Whenever a position past the loaded rows is asked for, photos are fetched in order and a
 * date-section title row is added each time the section changes. The inner ItemList owns the
 * loaded rows, the header indexes and the selection list. Every adapter callback resolves its
 * position through ItemList.getItemAt and hands the item to the DelegateAdapter, which creates and
 * binds the view. Clicks come back from PhotoDelegate into onItemClick and onItemLongClick, which
 * update the selection before calling the outside listeners.
 */
package com.lantavel.colorcam.album.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.framework.AppContext;
import com.tormerio.keyboardutils.ads.NativeAdView;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.DelegateAdapter;
import com.lantavel.colorcam.album.adapter.item.NativeAdDelegate;
import com.lantavel.colorcam.album.adapter.item.PhotoDelegate;
import com.lantavel.colorcam.album.adapter.item.TitleDelegate;
import com.lantavel.colorcam.album.fragment.PhotoPickerFragment;
import com.lantavel.colorcam.album.listener.PositionClickListener;
import com.lantavel.colorcam.album.listener.PositionLongClickListener;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.model.MediaItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements PositionClickListener, PositionLongClickListener {
    /**
     * Cell edge length in pixels: the fragment's item size plus a 1dp gap. It is static, so
     * PhotoDelegate can read it when sizing cells, and each new adapter overwrites it.
     */
    public static int itemSize;

    /**
     * Routes view creation, binding and view types to the photo, title and, when present, ad
     * delegates, based on the MediaItem at each position.
     */
    private DelegateAdapter<MediaItem> delegates;

    private ItemList items = new ItemList();
    /**
     * Position of an extra placeholder row, or -1 for none. Positions after it are shifted down by
     * one when mapped onto displayItems, and getCount adds one row for it.
     */
    private int headerPosition = -1;

    /**
     * selectMode shows checkboxes and lets taps toggle selection. singleSelect lets taps toggle
     * non-video photos without select mode. pickingEnabled only blocks the long-press selection.
     */
    private boolean selectMode;
    private boolean pickingEnabled;
    private boolean singleSelect;

    private PositionClickListener itemClickListener;
    private PositionLongClickListener itemLongClickListener;

    /**
     * The photo delegate reports its clicks back to this adapter, so selection is updated here
     * before the outside listeners are called.
     */
    public PhotoGridAdapter(int viewType, NativeAdView adView, boolean singleSelect) {
        int gap = DisplayUtils.getInstance().dpToPx(1.0F);
        this.singleSelect = singleSelect;
        itemSize = PhotoPickerFragment.itemSize + gap;

        delegates = new DelegateAdapter<>();
        PhotoDelegate photoDelegate = new PhotoDelegate();
        photoDelegate.setItemClickListener(this);
        photoDelegate.setItemLongClickListener(this);

        delegates.addDelegate(photoDelegate)
                .addDelegate(new TitleDelegate(viewType));
        // The ad delegate is registered only when an ad view is given, so without one no ad rows
        // can be created or bound.
        if (adView != null) {
            NativeAdDelegate nativeAdDelegate = new NativeAdDelegate(viewType);
            nativeAdDelegate.setAdView(adView);

            delegates.addDelegate(nativeAdDelegate);
        }
    }

    /**
     * folderName is the key passed to MediaController when counting and fetching photos. Any
     * loaded photo that equals an entry of photos is marked selected when getItemAt reaches it.
     */
    public void setSource(String folderName, List<MediaItem> photos) {
        items.folderName = folderName;
        items.photos = photos;
    }

    public void setPickingEnabled(boolean pickingEnabled) {
        this.pickingEnabled = pickingEnabled;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegates.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Selection flags are passed on each bind, so a change of mode shows up as soon as rows
        // are rebound.
        delegates.onBindViewHolder(items.getItemAt(position), holder, Collections.<Object>emptyList(), selectMode, singleSelect);
    }

    @Override
    public long getItemId(int position) {
        return items.getItemAt(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return delegates.getItemViewType(items.getItemAt(position));
    }

    @Override
    public int getItemCount() {
        return items.getCount();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        delegates.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        delegates.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        delegates.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return delegates.onFailedToRecycleView(holder);
    }


    /**
     * Asks the delegates for the view type of the item at this position; separate from
     * getItemViewType, which goes through the RecyclerView delegate lookup.
     */
    public int getViewType(int position) {
        return delegates.getViewType(items.getItemAt(position));
    }

    public void setItemClickListener(PositionClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(PositionLongClickListener listener) {
        itemLongClickListener = listener;
    }

    @Override
    public void onItemClick(View v, int position) {
        MediaItem item = items.getItemAt(position);
        if (item != null) {
            // Ads are never toggled. In single-select mode videos are not toggled, and only the
            // tapped item changes, so earlier selections stay until cleared.
            if (!item.isAd() && (selectMode || (singleSelect && !item.getInfo().video))) {
                items.toggleSelection(item);
            }

            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position);
            }
        }
    }

    /**
     * Uses ItemList.positionOf, which also unchecks the found item and removes it from the
     * selection.
     */
    public int indexOf(MediaItem item) {
        return items.positionOf(item);
    }

    @Override
    public void onItemLongClick(View v, int position) {
        MediaItem item = items.getItemAt(position);
        if (item != null) {
            // A long press selects the item only when no selection mode is active and picking is
            // off. The listener is called either way.
            if (!item.isAd() && !selectMode && !singleSelect && !pickingEnabled) {
                items.select(item);
            }

            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, position);
            }
        }
    }

    /**
     * Returns the live selection list held by ItemList, not a copy.
     */
    public List<MediaItem> getSelectedItems() {
        return items.getSelected();
    }

    public MediaItem getItem(int position) {
        return items.getItemAt(position);
    }

    /**
     * Leaving select mode unchecks every selected item and empties the selection.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;

        if (!this.selectMode) {
            items.resetSelection();
        }
    }

    /**
     * Has no effect unless select mode is on.
     */
    public void clearSelection() {
        if (selectMode) {
            items.clearSelection();
        }
    }

    /**
     * Drops the loaded rows and headers so they are fetched again. The selection list and the
     * source list are kept.
     */
    public void clear() {
        items.clear();
    }

    /**
     * displayItems holds photos and section titles in display order. headerIndexes holds the
     * displayItems index of each title, so displayItems.size() minus headerIndexes.size() is the
     * number of photos loaded so far.
     */
    private class ItemList {
        private List<MediaItem> displayItems = new ArrayList<>();
        private List<MediaItem> selectedItems = new ArrayList<>();
        private List<Integer> headerIndexes = new ArrayList<>();
        private List<MediaItem> photos;
        private String folderName;

        private Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * The row returned for headerPosition; one shared instance.
         */
        private final MediaItem placeholder = new MediaItem(true);

        /**
         * Maps an adapter position to a row, loading more photos from MediaController on demand.
         * Returns null when the position lies past the last photo the controller can supply.
         */
        MediaItem getItemAt(final int position) {
            MediaItem item;
            if (position == headerPosition) {
                item = placeholder;
            } else {
                int pos = position;
                // Positions after the placeholder row are one higher than their displayItems
                // index.
                if (headerPosition != -1 && position > headerPosition) {
                    pos -= 1;
                }

                if (pos < displayItems.size()) {
                    item = displayItems.get(pos);
                    if (photos != null && photos.contains(item)) {
                        select(item);
                    }
                } else {
                    // Loads photos one at a time until the requested index exists. It stops early
                    // when getPhotoAt returns null.
                    while (pos >= displayItems.size()) {
                        // Index of the next photo in the folder. For example, with 12 rows and 2
                        // titles loaded, the next photo fetched is photo 10.
                        int index = displayItems.size() - headerIndexes.size();
                        MediaController.MediaItem photo = MediaController.getInstance().getPhotoAt(folderName, index);
                        if (photo != null) {
                            // The last title's text, read back through getPath, or null before the
                            // first title.
                            String prevSection = headerIndexes.isEmpty() ? null : displayItems.get(headerIndexes.get(headerIndexes.size() - 1)).getPath();
                            String currentSection = getSectionTitle(photo.dateTaken);
                            // The first photo always gets a title. Later photos get a new title
                            // only when their section differs, and a null section never starts
                            // one.
                            if (prevSection == null || (currentSection != null && !currentSection.equals(prevSection))) {
                                // getCount is read before the title is added to headerIndexes, so
                                // this is the row count before the insert.
                                final int headerPosition = getCount();
                                headerIndexes.add(displayItems.size());
                                displayItems.add(new MediaItem(currentSection));
                                // Posted to the main looper so the insert notification runs after
                                // the current call returns. getItemAt runs inside binding and
                                // view-type lookups, where RecyclerView does not accept change
                                // notifications.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyItemInserted(headerPosition);
                                    }
                                });
                            }

                            item = new MediaItem(photo);
                            // Offset of the photo within its section. For example, if the last
                            // title sits at index 10 and the photo will be stored at index 13,
                            // colIndex is 13 - 10 - 1 = 2.
                            item.colIndex = displayItems.size() - headerIndexes.get(headerIndexes.size() - 1) - 1;
                            item.rowIndex = index;
                            displayItems.add(item);
                        } else {
                            break;
                        }
                    }

                    // Checked again because the loop may have stopped on a null photo before
                    // reaching pos.
                    if (pos < displayItems.size()) {
                        item = displayItems.get(pos);
                        if (photos != null && photos.contains(item)) {
                            select(item);
                        }
                    } else {
                        return null;
                    }
                }
            }
            return item;
        }

        /**
         * Groups by date relative to now: another year gives the year number; the same day gives
         * "today"; the same week gives "this week"; the same month gives "this month"; otherwise
         * the month name.
         */
        private String getSectionTitle(long time) {
            Calendar today = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(time);

            int currentYear = today.get(Calendar.YEAR);
            int yearTaken = date.get(Calendar.YEAR);
            if (currentYear != yearTaken) {
                return String.valueOf(yearTaken);

            } else if (today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                return AppContext.getInstance().getResources().getString(R.string.date_section_today);

            } else if (today.get(Calendar.WEEK_OF_YEAR) == date.get(Calendar.WEEK_OF_YEAR)) {
                return AppContext.getInstance().getResources().getString(R.string.date_section_this_week);

            } else if (today.get(Calendar.MONTH) == date.get(Calendar.MONTH)) {
                return AppContext.getInstance().getResources().getString(R.string.date_section_this_month);

            } else {
                int month = date.get(Calendar.MONTH);
                switch (month) {
                    case Calendar.JANUARY:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_january);
                    case Calendar.FEBRUARY:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_february);
                    case Calendar.MARCH:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_march);
                    case Calendar.APRIL:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_april);
                    case Calendar.MAY:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_may);
                    case Calendar.JUNE:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_june);
                    case Calendar.JULY:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_july);
                    case Calendar.AUGUST:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_august);
                    case Calendar.SEPTEMBER:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_september);
                    case Calendar.OCTOBER:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_october);
                    case Calendar.NOVEMBER:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_november);
                    case Calendar.DECEMBER:
                        return AppContext.getInstance().getResources().getString(R.string.date_section_december);
                }
            }
            return null;
        }

        /**
         * headerPosition is the adapter's field, reset here together with the loaded rows.
         */
        void clear() {
            displayItems.clear();
            headerIndexes.clear();
            headerPosition = -1;
        }

        /**
         * Flips checked and keeps selectedItems in step with it.
         */
        void toggleSelection(MediaItem photo) {
            photo.checked = !photo.checked;
            if (photo.checked) {
                items.select(photo);
            } else {
                items.deselect(photo);
            }
        }

        /**
         * The contains check keeps duplicates out when getItemAt preselects the same item on every
         * lookup.
         */
        void select(MediaItem item) {
            item.checked = true;
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        }


        void deselect(MediaItem item) {
            item.checked = false;
            selectedItems.remove(item);
        }

        /**
         * Scans the loaded rows by equals. A match is deselected, and one is added to its index
         * when it lies at or after the placeholder row. Unloaded photos are not found, so the
         * result is -1.
         */
        int positionOf(MediaItem photo) {
            int pos = 0;
            while(pos < displayItems.size()) {
                MediaItem item = displayItems.get(pos);
                if (item.equals(photo)) {
                    deselect(item);
                    if (headerPosition < 0 || pos < headerPosition) {
                        break;
                    } else { // plus placeholder
                        return ++pos;
                    }
                } else {
                    pos++;
                }
            }

            return pos >= displayItems.size() ? -1 : pos;
        }

        void clearSelection() {
            for (MediaItem selected : selectedItems) {
                selected.checked = false;
            }

            selectedItems.clear();
        }

        void resetSelection() {
            for (MediaItem selected : selectedItems) {
                selected.checked = false;
            }

            selectedItems.clear();
        }

        List<MediaItem> getSelected() {
            return selectedItems;
        }

        /**
         * The total uses the controller's full photo count but only the titles found so far. It
         * grows as scrolling finds new sections, which is why new titles trigger
         * notifyItemInserted. It is 0 when the folder has no photos.
         */
        int getCount() {
            int count = MediaController.getInstance().getPhotoCount(folderName);
            if (count != 0) {
                return headerIndexes.size() + count + (headerPosition == -1 ? 0 : 1);
            }
            return 0;
        }
    }
}
