/*
 * Checks that ExpressAdManager loads ads only for placements it has activated. After the SDK is
 * initialized and two placements are activated, a load for one of them goes through and fails with
 * no fill, while a load for a name never activated is refused.
 */
package net.vallara.ads.expressad;

import com.tormerio.app.framework.AppContext;

import net.vallara.VallaRaSdk;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.common.utils.AdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ExpressAdManagerTest {

    private static String load(String placement) {
        final List<String> answers = new ArrayList<>();
        // The listener must have answered once by the time load returns; a later or second answer
        // fails the size check.
        new PlacementLoader(placement).load(1, new PlacementLoader.LoadListener() {
            @Override
            public void onLoaded(PlacementLoader loader, List<ExpressAd> ads) {
                answers.add("loaded " + ads.size());
            }

            @Override
            public void onError(PlacementLoader loader, AdError error) {
                answers.add(error.toString());
            }
        });
        assertEquals(1, answers.size());
        // Returns the loaded count or the error's text.
        return answers.get(0);
    }

    @Test
    public void activatedPlacementLoadsThroughTheNetwork_otherIsRefused() {
        // The SDK is set up on the test's application before any placement is activated.
        VallaRaSdk.getInstance().init(RuntimeEnvironment.getApplication());
        ExpressAdManager.getInstance().activatePlacements("Cable", "HeadPage");

        // Each load call is a separate load; the first supplies the failure message and the second
        // the text that is checked.
        assertTrue(load("Cable"), load("Cable").contains("No fill"));
        assertTrue(load("NeverActivated"), load("NeverActivated").contains("not activated"));
    }
}
