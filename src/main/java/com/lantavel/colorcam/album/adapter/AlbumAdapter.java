/*
 * Backs the album grid: each row shows one album's first photo as a square thumbnail with the
 * album's name and photo count, all fetched from MediaController by position at bind time.
 * ItemList maps adapter positions to albums, allows one placeholder row at selectedIndex that
 * renders the adView, and keeps the list of selected AlbumItems. The adapter registers itself as
 * each holder's click target, updates the selection in select mode, then forwards the click to the
 * outer listeners.
 */
package com.lantavel.colorcam.album.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.keyboardutils.adview.HalfScreenAdView;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.fragment.AlbumPickerFragment;
import com.lantavel.colorcam.album.listener.PositionClickListener;
import com.lantavel.colorcam.album.listener.PositionLongClickListener;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.album.media.ImageLoader;
import com.lantavel.colorcam.album.media.MediaController;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PositionClickListener, PositionLongClickListener {

    private final int thumbnailSize;
    private ItemList items;
    private boolean selectMode;
    private PositionClickListener itemClickListener;
    private PositionLongClickListener itemLongClickListener;
    private HalfScreenAdView adView;

    public AlbumAdapter() {
        int screenWidth = AlbumPickerFragment.itemWidth;
        // Thumbnails are one dp wider than the picker's item width; for example, an itemWidth of
        // 360 with dpToPx(1.0F) returning 3 gives 363 px.
        thumbnailSize = screenWidth + DisplayUtils.getInstance().dpToPx(1.0F);
        items = new ItemList();
    }

    @Override
    public int getItemViewType(int i) {
        // Type 2 is the placeholder row and type 1 a photo row; positions at or past the count
        // fall back to type 1.
        return items != null && i < items.getCount() && items.getItemAt(i).placeholder ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (i) {
            case 1:
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.album_item_album, viewGroup, false);
                return new PhotoViewHolder(view);
            default:
                // The placeholder row uses the single adView field as its item view and gets no
                // binding in onBindViewHolder.
                return new RecyclerView.ViewHolder(adView) {
                };
        }
    }

    public void setOnItemClickListener(PositionClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(PositionLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * Leaving select mode empties the selection, so entering it again starts with nothing
     * selected.
     */
    public void setSelectMode(boolean select) {
        selectMode = select;
        if (!selectMode) {
            items.clearItems();
        }
    }

    /**
     * Returns the live list itself, so later toggling or clearing changes what callers already
     * hold.
     */
    public List<AlbumItem> getSelectedItems() {
        return items.getItems();
    }

    @Override
    public void onItemClick(View view, int position) {
        AlbumItem item = items.getItemAt(position);
        // The selection changes before forwarding, so getSelectedItems called inside the outer
        // listener already reflects this click.
        if (selectMode) {
            items.toggleItem(item);
        }
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, position);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        AlbumItem item = items.getItemAt(position);
        // A long press outside select mode pre-selects the pressed album; the adapter does not
        // change selectMode here, and setSelectMode(true) keeps the item because only leaving
        // select mode clears.
        if (!selectMode) {
            items.addItem(item);
        }
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(view, position);
        }
    }

    public void clearSelection() {
        if (selectMode) {
            items.clearSelected();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            AlbumItem item = items.getItemAt(position);
            PhotoViewHolder viewHolder = ((PhotoViewHolder) holder);
            viewHolder.bind(item);
            viewHolder.setClickListener(this);
            viewHolder.setLongClickListener(this);
            if (selectMode) {
                viewHolder.selectImage.setVisibility(View.VISIBLE);
                // contains relies on AlbumItem.equals, because getItemAt builds a new AlbumItem on
                // every call; albums match by path.
                if (items.getItems().contains(item)) {
                    viewHolder.selectImage.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                    viewHolder.maskView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.selectImage.setImageResource(R.drawable.ic_radio_button_unchecked_white_24dp);
                    viewHolder.maskView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.selectImage.setVisibility(View.GONE);
                viewHolder.maskView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The album's first-photo id serves as the row id, and 0 for the placeholder.
        return items.getItemAt(position).getTimestamp();
    }

    public AlbumItem getAlbumItem(int position) {
        return items.getItemAt(position);
    }

    public void removeTempItem() {
        // The index is read before the reset because notifyItemRemoved needs the old placeholder
        // position; with no placeholder nothing is notified.
        int index = items.selectedIndex;
        items.resetSelectedIndex();
        if (index >= 0) {
            notifyItemRemoved(index);
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView contentImage;

        private TextView nameText;

        private ImageView selectImage;

        private TextView countText;

        private PositionClickListener clickListener;

        private PositionLongClickListener longClickListener;

        private int albumId;

        private View maskView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // Giving the item, image and mask the same thumbnailSize makes every cell square and
            // equally wide, whatever sizes the layout file sets.
            itemView.getLayoutParams().width = thumbnailSize;

            contentImage = (ImageView) itemView.findViewById(R.id.iv_album_content_image);
            contentImage.getLayoutParams().width = thumbnailSize;
            contentImage.getLayoutParams().height = thumbnailSize;
            contentImage.requestLayout();

            selectImage = (ImageView) itemView.findViewById(R.id.iv_select);
            maskView = itemView.findViewById(R.id.v_mask);
            maskView.getLayoutParams().width = thumbnailSize;
            maskView.getLayoutParams().height = thumbnailSize;

            nameText = (TextView) itemView.findViewById(R.id.tv_album_name);
            countText = (TextView) itemView.findViewById(R.id.tv_photo_count);
        }

        public void bind(AlbumItem item) {
            if (!item.placeholder) {
                MediaController.MediaItem firstPhoto = MediaController.getInstance().getFirstPhoto(item.path);
                // albumId starts at 0 and remembers the first-photo id last loaded, so rebinding a
                // holder to the same album skips clearing and reloading; for a new album the old
                // picture is cleared first so it is not shown while the new one loads.
                if (albumId != firstPhoto.id) {
                    albumId = firstPhoto.id;
                    contentImage.setImageDrawable(null);
                    ImageLoader.getInstance().load(contentImage, firstPhoto.path, firstPhoto.video, firstPhoto.orientation, thumbnailSize, thumbnailSize);
                }
                nameText.setText(MediaController.getInstance().getAlbumName(item.path));
                countText.setText("(" + MediaController.getInstance().getPhotoCount(item.path) + ")");
            }
        }

        void setClickListener(PositionClickListener positionClickListener) {
            this.clickListener = positionClickListener;
        }

        void setLongClickListener(PositionLongClickListener positionLongClickListener) {
            this.longClickListener = positionLongClickListener;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION when the holder's row has been removed but the
            // layout has not yet updated; such taps are ignored.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (longClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                longClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Always consumes the long press, so the platform does not also deliver a click for
            // the same touch.
            return true;
        }
    }

    private class ItemList {
        List<AlbumItem> items = new ArrayList<>();
        int selectedIndex = -1;

        AlbumItem getItemAt(int position) {
            AlbumItem item;
            // With selectedIndex at -1 no position matches, and positions map straight to album
            // indexes.
            if (position == selectedIndex) {
                item = AlbumItem.createPlaceholder();
            } else {
                // Positions after the placeholder shift back by one; e.g. with selectedIndex 3,
                // position 3 is the placeholder, position 2 is album 2 and position 5 is album 4.
                int mediaIndex = (selectedIndex != -1 && position > selectedIndex) ? position - 1 : position;
                String albumId = MediaController.getInstance().getAlbumIdAt(mediaIndex);
                item = AlbumItem.fromPath(albumId);
            }
            return item;
        }

        void toggleItem(AlbumItem item) {
            if (items.contains(item)) {
                removeItem(item);
            } else {
                addItem(item);
            }
        }

        void addItem(AlbumItem item) {
            items.add(item);
        }

        void removeItem(AlbumItem item) {
            items.remove(item);
        }

        void clearSelected() {
            items.clear();
        }

        void clearItems() {
            items.clear();
        }

        void resetSelectedIndex() {
            selectedIndex = -1;
        }

        List<AlbumItem> getItems() {
            return items;
        }

        int getCount() {
            int mediaCount = MediaController.getInstance().getAlbumCount();
            // The album count plus one while a placeholder is inserted; e.g. 10 albums with
            // selectedIndex 3 give 11 rows.
            return mediaCount + (selectedIndex == -1 ? 0 : 1);
        }
    }

    public static class AlbumItem {

        private boolean placeholder;
        private String path;

        private static AlbumItem createPlaceholder() {
            AlbumItem item = new AlbumItem();
            item.placeholder = true;
            return item;
        }

        private static AlbumItem fromPath(String path) {
            AlbumItem item = new AlbumItem();
            item.path = path;
            return item;
        }

        private long getTimestamp() {
            if (placeholder) {
                return 0;
            }
            MediaController.MediaItem firstPhoto = MediaController.getInstance().getFirstPhoto(path);
            return firstPhoto.id;
        }

        public String getPath() {
            return path;
        }

        /**
         * Two placeholders are equal, two albums are equal when their paths match, and a
         * placeholder never equals an album; this lets list lookups find a selected album from a
         * freshly built item.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof AlbumItem) {
                if (((AlbumItem) o).placeholder && placeholder) {
                    return true;
                }

                if (!((AlbumItem) o).placeholder && !placeholder) {
                    return ((AlbumItem) o).path.equals(path);
                }
            }
            return false;
        }
    }
}
