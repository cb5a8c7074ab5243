/*
 * Creates and binds the square photo cells of the album grid for items that carry media info. Each
 * cell is sized from PhotoGridAdapter.itemSize. On bind it loads a thumbnail, shows the check icon
 * and mask according to selectMode, singleSelect and the item's checked flag, and shows a video
 * badge for videos. Its view holders report clicks and long clicks with their adapter position to
 * the listeners set on this delegate, which PhotoGridAdapter sets to itself.
 */
package com.lantavel.colorcam.album.adapter.item;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.adapter.BaseRecyclerAdapter;
import com.lantavel.colorcam.album.adapter.PhotoGridAdapter;
import com.lantavel.colorcam.album.listener.PositionClickListener;
import com.lantavel.colorcam.album.listener.PositionLongClickListener;
import com.lantavel.colorcam.album.media.ImageLoader;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.lantavel.colorcam.album.model.MediaItem;

import java.util.List;

public final class PhotoDelegate extends BaseRecyclerAdapter<MediaItem> {
    /**
     * Grey fill shown while a thumbnail loads; one instance is shared by all cells.
     */
    private static final Drawable placeholderDrawable = new ColorDrawable(Color.parseColor("#ffadadad"));

    private PositionClickListener itemClickListener;
    private PositionLongClickListener itemLongClickListener;

    @Override
    protected boolean isForViewType(MediaItem item) {
        return item.hasInfo();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return new PhotoViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item_photo, parent, false));
    }

    @Override
    protected void bindViewHolder(MediaItem item, RecyclerView.ViewHolder holder, List<Object> payloads, boolean selectMode, boolean singleSelect) {
        MediaController.MediaItem photo = item.getInfo();

        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        photoViewHolder.bindPhoto(photo);
        // Listeners are copied into the holder on every bind, so changing them here reaches a
        // holder the next time it is bound.
        photoViewHolder.setItemClickListener(itemClickListener);
        photoViewHolder.setItemLongClickListener(itemLongClickListener);

        // In select mode every cell shows a check icon: blue and masked when checked, an empty
        // circle otherwise. In single-select mode only checked cells show the icon and mask.
        // Otherwise both are hidden.
        if (selectMode) {
            photoViewHolder.selectIcon.setVisibility(View.VISIBLE);
            if (item.checked) {
                photoViewHolder.selectIcon.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                photoViewHolder.maskView.setVisibility(View.VISIBLE);
            } else {
                photoViewHolder.selectIcon.setImageResource(R.drawable.ic_radio_button_unchecked_white_24dp);
                photoViewHolder.maskView.setVisibility(View.GONE);
            }
        } else if(singleSelect) {
            if (item.checked) {
                photoViewHolder.selectIcon.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                photoViewHolder.selectIcon.setVisibility(View.VISIBLE);
                photoViewHolder.maskView.setVisibility(View.VISIBLE);
            } else {
                photoViewHolder.selectIcon.setVisibility(View.GONE);
                photoViewHolder.maskView.setVisibility(View.GONE);
            }
        } else {
            photoViewHolder.selectIcon.setVisibility(View.GONE);
            photoViewHolder.maskView.setVisibility(View.GONE);
        }

        if (photo.video) {
            photoViewHolder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            photoViewHolder.videoIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Remembers the id of the photo it shows, so rebinding the same photo after a scroll does not
     * reload the thumbnail.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private PositionClickListener itemClickListener;
        private PositionLongClickListener itemLongClickListener;

        private ImageView thumbnailView;
        private ImageView selectIcon;
        private ImageView videoIcon;
        private View maskView;

        private int boundPhotoId;

        PhotoViewHolder(View root) {
            super(root);

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);

            // Makes the cell a square of the adapter's item size, overriding the size set by the
            // layout.
            root.getLayoutParams().width = PhotoGridAdapter.itemSize;
            root.getLayoutParams().height = PhotoGridAdapter.itemSize;

            thumbnailView = (ImageView) root.findViewById(R.id.iv_album_content_image);

            selectIcon = (ImageView) root.findViewById(R.id.iv_photo_select);
            maskView = root.findViewById(R.id.v_mask);
            videoIcon = (ImageView) root.findViewById(R.id.iv_video);
            // The video badge is half the cell's edge.
            videoIcon.getLayoutParams().width = PhotoGridAdapter.itemSize / 2;
            videoIcon.getLayoutParams().height = PhotoGridAdapter.itemSize / 2;
            videoIcon.requestLayout();
        }

        public void bindPhoto(MediaController.MediaItem photo) {
            // A new id clears the cell to the placeholder first, so a recycled cell does not show
            // the previous photo while the new one loads.
            if (boundPhotoId != photo.id) {
                boundPhotoId = photo.id;
                thumbnailView.setImageDrawable(placeholderDrawable);
                String path = photo.getPath();
                // Decodes at half the cell size and passes the photo's orientation.
                ImageSize imageSize = new ImageSize(PhotoGridAdapter.itemSize / 2, PhotoGridAdapter.itemSize / 2, photo.orientation);
                // Private photos load through PhotoLockUtils on the thread pool. Private videos
                // and all other items go through the shared ImageLoader.
                if (photo.privateItem && !photo.video) {
                    new PhotoLockUtils.LoadImageTask(path, thumbnailView, imageSize)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    ImageLoader.getInstance().load(thumbnailView, path, photo.video, photo.orientation, 300, 300);
                }
            }
        }

        void setItemClickListener(PositionClickListener listener) {
            itemClickListener = listener;
        }

        void setItemLongClickListener(PositionLongClickListener listener) {
            itemLongClickListener = listener;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION while the adapter is updating;
            // such a click is dropped.
            if (itemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        /**
         * Returning true consumes the long press, so Android does not also deliver a click for the
         * same touch.
         */
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                itemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            return true;
        }
    }

    public void setItemClickListener(PositionClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(PositionLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

}
