/*
 * Builds the framed view for an express interstitial. The chosen effect supplies a layout, the
 * ad's own view goes into that layout's content area, and an optional close button finishes the
 * hosting activity. EffectType maps each effect to its layout resource and turns a name into an
 * effect without regard to case, falling back to EXPRESS_1.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.effect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import net.vallara.ads.R;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialContent;

public class EffectViewFactory {
    public static View createEffectView(final Activity activity, ViewGroup root, EffectType effectType, ExpressInterstitialContent content) {
        // The layout is inflated against root only to get its layout params; passing false leaves
        // it to the caller to attach the returned view.
        ViewGroup effectView = (ViewGroup) LayoutInflater.from(activity).inflate(effectType.getLayoutRes(), root, false);

        View adView = content.getAd().createAdView(activity);
        // Every effect layout must contain content_view, or this lookup yields null and addView
        // throws.
        ViewGroup container = (ViewGroup) effectView.findViewById(R.id.content_view);
        container.addView(adView);

        TextView closeBtn = (TextView) effectView.findViewById(R.id.close_btn);
        // A layout need not have a close button; when it has one, a tap finishes the activity
        // showing the ad.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        return effectView;
    }

    public enum EffectType {
        EXPRESS_1(R.layout.acb_express_interstitial_effect_1),
        EXPRESS_2(R.layout.acb_express_interstitial_effect_2);

        /**
         * The keys are lower-cased constant names, so lookups in fromName ignore case.
         */
        private final static HashMap<String, EffectType> byName;

        static {
            byName = new HashMap<>();
            for (EffectType effectType : EffectType.values()) {
                byName.put(effectType.toString().toLowerCase(), effectType);
            }
        }

        private int layoutRes;

        EffectType(int res) {
            this.layoutRes = res;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        /**
         * For example, "Express_2" becomes "express_2" and returns EXPRESS_2, and an unknown name
         * returns EXPRESS_1. A null name throws on toLowerCase.
         */
        public static EffectType fromName(String name) {
            EffectType effectType = byName.get(name.toLowerCase());
            if (effectType == null) {
                return EXPRESS_1;
            }
            return effectType;
        }
    }
}
