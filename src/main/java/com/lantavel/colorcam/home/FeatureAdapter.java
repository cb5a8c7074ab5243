/*
 * Shows the home screen's "hot feature" tiles, each tied to a feature key from 0 to 8 by the
 * itemOrder array. For each bound position, that key picks the remote image URL (buildImageUrl),
 * the title string and, in horizontal style, a category label. A tap on the image turns the key
 * into a feature code through dispatchClick and passes it to the PositionListener. The
 * home_use_horizontal_hot_feature resource flag, read once in the constructor, switches on endless
 * scrolling (Integer.MAX_VALUE items with positions wrapped by modulo), the "Sax_" image prefix, a
 * loading placeholder, the category text and image sizing in the view holder.
 */
package com.lantavel.colorcam.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.tormerio.app.framework.AppContext;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.listener.PositionListener;
import com.lantavel.colorcam.utils.ConfigValueUtils;

class FeatureAdapter extends RecyclerView.Adapter {
    private PositionListener listener;

    private boolean horizontalStyle;
    /**
     * Keys in display order, read through onBindViewHolder's wrapped position. The constructor
     * overwrites index 0, so the order in effect is 5, 8, 0, 1, 2, 3.
     */
    private int[] itemOrder = new int[]{4, 8, 0, 1, 2, 3};
    /**
     * Base URL for tile images: the remote content download URL plus "edit/". buildImageUrl
     * appends a file name to it.
     */
    private String imageDir;
    /**
     * Width given by the caller. The view holder sizes the image from it in horizontal style only.
     */
    private int itemWidth;
    /**
     * Memory and disk caching with EXACTLY scaling. In horizontal style the constructor replaces
     * this with a copy that also shows a stub image while loading.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .build();

    FeatureAdapter(PositionListener listener, int width) {
        super();
        this.listener = listener;
        imageDir = ConfigValueUtils.getRemoteContentDownloadUrl() + "edit/";
        itemWidth = width;
        horizontalStyle = AppContext.getContext().getResources().getBoolean(R.bool.home_use_horizontal_hot_feature);
        if (horizontalStyle) {
            // cloneFrom keeps the cache and scale settings and only adds the loading placeholder.
            imageOptions = new DisplayImageOptions.Builder().cloneFrom(imageOptions)
                    .showImageOnLoading(R.drawable.home_stub_img)
                    .build();
        }
        // Index 0 becomes key 5, so the first tile uses key 5 and not key 4.
        itemOrder[0] = 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.home_hot_feature_item, null);
        return new FeatureViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Wraps the adapter position into itemOrder. In horizontal style, position 7 becomes 7 % 6
        // = 1, which is key 8. In the other style the count is 6, so the value does not change.
        position = position % itemOrder.length;
        FeatureViewHolder h = (FeatureViewHolder) holder;
        TextView title = h.title;
        ImageView image = h.image;

        // An unknown key would give an empty URL. Every key in itemOrder has a file name in
        // buildImageUrl.
        ImageLoader.getInstance().displayImage(buildImageUrl(itemOrder[position]), new ImageViewAware(image), imageOptions);
        // The wrapped index is copied to a final local so the click lambda can capture it. The key
        // is looked up again when the click happens.
        final int p = position;
        image.setOnClickListener(v -> dispatchClick(itemOrder[p]));
        switch (itemOrder[position]) {
            case 0:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_male_abs));
                break;
            case 1:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_female_abs));
                break;
            case 2:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_hair_color));
                break;
            case 3:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_pupil));
                break;
            case 4:
                title.setText(AppContext.getContext().getString(R.string.beauty_face_lift));
                break;
            case 5:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_slim));
                break;
            case 6:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_lipstick));
                break;
            case 7:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_acne));
                break;
            case 8:
                title.setText(AppContext.getContext().getString(R.string.photo_beauty_swell));
                break;
            default:
                break;
        }

        // category is only found in the holder in horizontal style. It stays null otherwise, which
        // is why it is only used inside this check.
        TextView category = h.category;
        if (horizontalStyle) {
            // Keys 0, 1, 5 and 8 get the body editor label. Every other key, including unknown
            // ones, gets the beauty editor label.
            switch (itemOrder[position]) {
                case 0:
                case 1:
                case 5:
                case 8:
                    category.setText(R.string.home_body_editor);
                    break;
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    category.setText(R.string.home_beauty_editor);
                    break;
                default:
                    category.setText(R.string.home_beauty_editor);
            }
        }
    }

    /**
     * Turns a feature key into the code passed to onFeatureClicked. Keys 6 and 7 send nothing.
     */
    private void dispatchClick(int position) {
        // With a null listener, taps do nothing. Example: key 5 sends code 12 and key 8 sends 13,
        // which HomeFragment.onFeatureClicked logs as "slim" and "sexy".
        if (listener != null) {
            switch (position) {

                case 0://Male Abs
                    listener.onFeatureClicked(2);
                    break;
                case 8:
                    listener.onFeatureClicked(13);
                    break;
                case 1://Female Abs
                    listener.onFeatureClicked(3);
                    break;
                case 5:
                    listener.onFeatureClicked(12);
                    break;
                case 2:
                    listener.onFeatureClicked(4);
                    break;
                case 3:
                    listener.onFeatureClicked(5);
                    break;
                case 4:
                    listener.onFeatureClicked(8);
                    break;
                default:
            }
        }
    }

    @Override
    public int getItemCount() {
        // In horizontal style the list looks endless because onBindViewHolder wraps each position
        // back into the six keys.
        return horizontalStyle ? Integer.MAX_VALUE : itemOrder.length;
    }

    /**
     * Maps a key to its image file under imageDir. In horizontal style the name gets a "Sax_"
     * prefix, so key 2 gives imageDir + "Sax_home_hair_dye.jpg". Keys outside 0 to 8 give "".
     */
    private String buildImageUrl(int key) {
        String url;
        String dir = imageDir;
        if (horizontalStyle) {
            dir = imageDir + "Sax_";
        }
        switch (key) {
            case 0:
                url = dir + "home_male_abs.jpg";
                break;
            case 1:
                url = dir + "home_female_abs.jpg";
                break;
            case 2:
                url = dir + "home_hair_dye.jpg";
                break;
            case 3:
                url = dir + "home_pupil.jpg";
                break;
            case 4:
                url = dir + "home_facelift.jpg";
                break;
            case 5:
                url = dir + "home_slim.jpg";
                break;
            case 6:
                url = dir + "home_lipstick.jpg";
                break;
            case 7:
                url = dir + "home_concealer.jpg";
                break;
            case 8:
                url = dir + "home_sexy.jpg";
                break;
            default:
                url = "";
        }
        return url;
    }

    /**
     * Keeps the tile's views. In horizontal style it also finds the category text and fixes the
     * image size from itemWidth.
     */
    private class FeatureViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView category;
        ImageView image;

        FeatureViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.home_hot_feature_item_iv);
            title = (TextView) view.findViewById(R.id.home_hot_feature_item_tv);
            if (horizontalStyle) {
                category = (TextView) view.findViewById(R.id.category_textview);
                // The image is 92.5% of the item width, and its height is a fixed fraction of that
                // width. For itemWidth 400 the width is 370 and the height is (int)(370 ×
                // 0.5873684) = 217.
                int width = (int) (itemWidth * 0.925f);
                image.getLayoutParams().width = width;
                image.getLayoutParams().height = (int) (width * 0.5873684f);
            }
        }
    }
}
