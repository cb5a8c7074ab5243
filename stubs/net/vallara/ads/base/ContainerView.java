// Stand-in for the ad network's native ad container view and its view binder a_2 (the ad network
// can't be had here): no ad is ever bound, so the container stays empty.
package net.vallara.ads.base;

import android.content.Context;
import android.widget.FrameLayout;

public class ContainerView extends FrameLayout {

    /**
     * Names the layout of a custom ad card and the ids of its parts.
     */
    public static class a_2 {
        final int layoutId;
        int titleId;
        int callToActionId;
        int choicesId;
        int iconId;
        int coverImageId;
        int subtitleId;

        public a_2(int layoutId) {
            this.layoutId = layoutId;
        }

        public void a(int titleId) {
            this.titleId = titleId;
        }

        public void b(int callToActionId) {
            this.callToActionId = callToActionId;
        }

        public void c(int choicesId) {
            this.choicesId = choicesId;
        }

        public void d(int iconId) {
            this.iconId = iconId;
        }

        public void e(int coverImageId) {
            this.coverImageId = coverImageId;
        }

        public void f(int subtitleId) {
            this.subtitleId = subtitleId;
        }
    }

    private final AdPrimaryView adPrimaryView;

    public ContainerView(Context context) {
        super(context);
        adPrimaryView = new AdPrimaryView(context);
        addView(adPrimaryView);
    }

    public AdPrimaryView getAdPrimaryView() {
        return adPrimaryView;
    }
}
