package com.lantavel.colorcam.adapter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantavel.colorcam.album.media.ImageLoader;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.tormerio.keyboardutils.ads.NativeAdView;

/**
 * Pages of the photo viewer: one photo (opened by URI) or every photo of one album, read from
 * MediaController. One native ad page may sit among them; its position is adPosition (-1 for
 * none) and its item is a stand-in marked checked. A photo counts as loading while its page has
 * not shown its picture yet.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    public interface PagerPhotoListener {
        void toggleBars();
    }

    public interface PagerDataListener {
        void onPhotoLoadStarted(MediaController.MediaItem entry);

        void onPhotoLoaded(MediaController.MediaItem entry);
    }

    private String albumId;
    private MediaController.MediaItem currentItem;
    private NativeAdView adView;
    private final MediaController.MediaItem adItem = new MediaController.MediaItem();
    private int adPosition = -1;
    private PagerPhotoListener photoListener;
    private PagerDataListener dataListener;

    public PhotoPagerAdapter(MediaController.MediaItem item) {
        this.currentItem = item;
        adItem.checked = true;
    }

    public PhotoPagerAdapter(String albumId) {
        this.albumId = albumId;
        adItem.checked = true;
    }

    public void setPhotoListener(PagerPhotoListener photoListener) {
        this.photoListener = photoListener;
    }

    public void setDataListener(PagerDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void attachToPager(ViewPager pager) {
        // The neighbours of the current page are kept ready, so a swipe shows a loaded photo.
        pager.setOffscreenPageLimit(1);
    }

    /**
     * The album on show, or null when a single photo was opened.
     */
    public String getCurrentPath() {
        return albumId;
    }

    public MediaController.MediaItem getCurrentItem() {
        return currentItem;
    }

    public void clearCurrentItem() {
        currentItem = null;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public void reloadData() {
        notifyDataSetChanged();
    }

    /**
     * The ad becomes the page at position, after the photos before it.
     */
    public void addAdAt(int position, NativeAdView adView) {
        this.adView = adView;
        adPosition = Math.min(position, getPhotoCount());
        notifyDataSetChanged();
    }

    private boolean hasAd() {
        return adView != null && adPosition != -1;
    }

    private int getPhotoCount() {
        if (albumId == null) {
            return currentItem == null ? 0 : 1;
        }
        return MediaController.getInstance().getPhotoCount(albumId);
    }

    @Override
    public int getCount() {
        return getPhotoCount() + (hasAd() ? 1 : 0);
    }

    /**
     * The item on the page, the ad's stand-in on the ad page, or null past the end.
     */
    public MediaController.MediaItem getItem(int position) {
        if (hasAd()) {
            if (position == adPosition) {
                return adItem;
            }
            if (position > adPosition) {
                position--;
            }
        }
        if (position < 0 || position >= getPhotoCount()) {
            return null;
        }
        return albumId == null ? currentItem : MediaController.getInstance().getPhotoAt(albumId, position);
    }

    /**
     * The media URI of the photo on the page; null for the ad page and for private photos, which
     * have left the media store.
     */
    public Uri getUriAt(int position) {
        MediaController.MediaItem item = getItem(position);
        if (item == null || item == adItem || item.privateItem) {
            return null;
        }
        return item.getUri();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt on every data change, since photos and the ad page move.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final MediaController.MediaItem item = getItem(position);
        if (item == adItem) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView);
            return adView;
        }
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoListener != null) {
                    photoListener.toggleBars();
                }
            }
        });
        container.addView(imageView);
        if (item != null) {
            loadPhoto(item, imageView);
        }
        return imageView;
    }

    private void loadPhoto(final MediaController.MediaItem item, ImageView imageView) {
        if (dataListener != null) {
            dataListener.onPhotoLoadStarted(item);
        }
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        if (item.privateItem && !item.video) {
            new PhotoLockUtils.LoadImageTask(item.getPath(), imageView, new ImageSize(metrics.widthPixels, metrics.heightPixels, item.orientation),
                    new PhotoLockUtils.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                            if (bitmap != null && dataListener != null) {
                                dataListener.onPhotoLoaded(item);
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ImageLoader.getInstance().load(imageView, item.getPath(), item.video, item.orientation, metrics.widthPixels, metrics.heightPixels,
                    new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap, ImageView view, String path) {
                            view.setImageBitmap(bitmap);
                            if (dataListener != null) {
                                dataListener.onPhotoLoaded(item);
                            }
                        }
                    });
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
