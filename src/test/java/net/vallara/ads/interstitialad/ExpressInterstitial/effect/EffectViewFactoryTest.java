/*
 * Builds an express interstitial effect view around an ExpressAd whose createAdView always returns
 * one known View. It then checks that the view lands inside the effect's content_view, that the
 * close button finishes the hosting activity, and that EffectType.fromName falls back to EXPRESS_1
 * for an unknown name.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.effect;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tormerio.app.framework.AppContext;

import net.vallara.ads.R;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class EffectViewFactoryTest {

    @Test
    public void effectViewHoldsTheAdAndItsCloseButtonFinishesTheScreen() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final View adView = new View(activity);
        // The ad returns the same adView every time, so its parent shows where the factory put it.
        ExpressInterstitialContent content = new ExpressInterstitialContent(new ExpressAd() {
            @Override
            public View createAdView(Context context) {
                return adView;
            }
        });
        FrameLayout root = new FrameLayout(activity);

        // createEffectView takes the activity, the root layout, the effect type and the content to
        // show.
        View effect = EffectViewFactory.createEffectView(activity, root,
                EffectViewFactory.EffectType.fromName("EXPRESS_2"), content);

        ViewGroup contentView = (ViewGroup) effect.findViewById(R.id.content_view);
        // assertSame checks for the exact parent instance, not an equal view.
        assertSame(contentView, adView.getParent());
        // The close button finishes the activity that was passed in.
        effect.findViewById(R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
        // An unknown effect name falls back to the first effect.
        assertEquals(EffectViewFactory.EffectType.EXPRESS_1, EffectViewFactory.EffectType.fromName("sparkle"));
    }
}
