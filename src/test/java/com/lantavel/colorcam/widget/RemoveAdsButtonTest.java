/*
 * Checks that a RemoveAdsButton that is visible before ownership is known hides itself once the
 * store reports a signed remove_ads purchase. Each run generates a new RSA key pair. Its public
 * half is stored Base64-encoded as the libIAP device-verification key, and its private half signs
 * the purchase, so the two match. tearDown resets the billing setup, the key entry and the saved
 * owned products so later tests begin with nothing owned.
 */
package com.lantavel.colorcam.widget;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.iap.support.IapStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static com.tormerio.keyboardutils.purchase.RemoveAdsManagerTest.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class RemoveAdsButtonTest {

    @After
    public void tearDown() {
        BillingStandIn.clear();
        HSConfig.getMap("libIAP", "Verify", "ByDevice").put("SignatureKey", "");
        IapStore.saveOwnedProducts(null);
    }

    @Test
    public void purchaseFoundByTheStore_hidesTheShownButton() throws Exception {
        BillingStandIn.install();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        HSConfig.getMap("libIAP", "Verify", "ByDevice").put("SignatureKey",
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // The key is configured before the purchase is made and before the button exists, so the
        // store's check can use it when it answers.
        BillingStandIn.buy("remove_ads", "token-3", keys.getPrivate());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RemoveAdsButton button = new RemoveAdsButton(activity);
        activity.setContentView(button);
        // Not known owned yet: shown; the store's answer then arrives as the purchase event.
        assertEquals(View.VISIBLE, button.getVisibility());
        // The hide is awaited with waitFor rather than asserted at once, because the store's
        // answer comes after the button is attached.
        waitFor(() -> button.getVisibility() == View.GONE);
    }
}
