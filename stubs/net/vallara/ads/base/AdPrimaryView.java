// Stand-in for the ad network's primary (image) view of a native ad (the ad network can't be had
// here): it holds an empty image view.
package net.vallara.ads.base;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdPrimaryView extends FrameLayout {

    private final ImageView normalImageView;

    public AdPrimaryView(Context context) {
        super(context);
        normalImageView = new ImageView(context);
        addView(normalImageView);
    }

    public ImageView getNormalImageView() {
        return normalImageView;
    }
}
