/*
 * Tests RemoveAdsManager and IapManager against BillingStandIn. By default nothing is owned and a
 * purchase workflow ends canceled. A purchase signed with the key set under libIAP/Verify/ByDevice
 * is found owned, verified and announced with NOTIFICATION_REMOVEADS_PURCHASED, while a purchase
 * the configured key cannot verify is never owned. Results arrive asynchronously, so waitFor polls
 * while idling the main looper, and queryOwned wraps one ownership workflow as a blocking call;
 * setUp and tearDown reset billing, the config key and the saved purchases between tests.
 */
package com.tormerio.keyboardutils.purchase;

import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingStandIn;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.data.DataBundle;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.iap.IapManager;
import com.tormerio.iap.support.IapStore;
import com.tormerio.iap.workflow.model.WorkflowResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class RemoveAdsManagerTest {

    /**
     * Holds the names of the notifications the observer saw, in order; JUnit makes a new test
     * instance for each test, so the list starts empty each time.
     */
    private final List<String> notifications = new ArrayList<>();
    private final NotificationObserver observer = new NotificationObserver() {
        @Override
        public void onReceive(String name, DataBundle data) {
            notifications.add(name);
        }
    };

    @Before
    public void setUp() {
        BillingStandIn.install();
        // The observer is registered before the test body runs, so a purchase notification sent
        // during a check is not missed.
        NotificationCenter.addObserver(RemoveAdsManager.NOTIFICATION_REMOVEADS_PURCHASED, observer);
    }

    @After
    public void tearDown() {
        // Undoes each test's changes: the observer, the purchases held by BillingStandIn, the
        // signature key put into the config and the owned products saved by IapStore.
        NotificationCenter.removeObserver(observer);
        BillingStandIn.clear();
        HSConfig.getMap("libIAP", "Verify", "ByDevice").put("SignatureKey", "");
        IapStore.saveOwnedProducts(null);
    }

    /** Waits, running the main looper, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s from now; once it passes, fail() throws and ends the wait.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the looper is idled, so a condition that is already true
        // returns at once.
        while (!condition.call()) {
            // Idling runs the callbacks posted to the main looper, which is where delivered
            // results land.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short sleep gives work on other threads time between polls.
            Thread.sleep(5);
        }
    }

    /** Runs one ownership query over the stand-in and gives the product ids it found owned. */
    static List<String> queryOwned() throws Exception {
        final List<List<String>> found = new ArrayList<>();
        // runTask with 0 and false runs the ownership query; the callback reports either the owned
        // purchases or, on error, null.
        IapManager.getInstance().runTask(0, false, new IapManager.WorkflowCallback() {
            @Override
            public void onWorkflowResult(WorkflowResult result) {
                found.add(result.getOwnedPurchases());
            }

            @Override
            public void onWorkflowError(int errorCode, String errorDesc) {
                found.add(null);
            }
        }, null);
        waitFor(() -> !found.isEmpty());
        // Only the first answer is used; a null here means the workflow errored, and any
        // comparison with a list then fails.
        return found.get(0);
    }

    @Test
    public void unpaidByDefault_purchaseEndsCanceledAndAdsStay() throws Exception {
        assertFalse(RemoveAdsManager.getInstance().isAdsRemoved());
        assertEquals(new ArrayList<String>(), queryOwned());

        final List<String> outcome = new ArrayList<>();
        // Runs workflow 3 for remove_ads; each callback records which outcome fired, with the code
        // for failure and cancel.
        IapManager.getInstance().startWorkflow(3, "remove_ads", new IapManager.PurchaseCallback() {
            public void onResult(String productId, JSONObject resultInfo) { outcome.add("result"); }
            public void onSuccess(String productId) { outcome.add("success"); }
            public void onFailure(String productId, int code, String desc) { outcome.add("failure " + code); }
            public void onCancel(String productId, int code, String desc) { outcome.add("cancel " + code); }
        });
        waitFor(() -> !outcome.isEmpty());
        // The workflow ends in onCancel with code 1, not in success or failure.
        assertEquals("cancel 1", outcome.get(0));

        // Starts the manager's own purchase path, which is expected to leave the ads in place.
        RemoveAdsManager.getInstance().purchaseRemoveAds();
        // Its answer is dropped; the call only waits for one more round trip to BillingStandIn
        // before the state is checked.
        queryOwned();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RemoveAdsManager.getInstance().isRemoveAdsPurchased());
        assertTrue(notifications.isEmpty());
    }

    @Test
    public void signedPurchaseOfTest_isOwnedVerifiedAndAnnounced() throws Exception {
        // A fresh RSA pair: the public half goes into the config as Base64 with NO_WRAP, on a
        // single line, and the private half signs the purchase.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        HSConfig.getMap("libIAP", "Verify", "ByDevice").put("SignatureKey",
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        BillingStandIn.buy("remove_ads", "token-1", keys.getPrivate());

        // The first check answers from the cache and refreshes it from the store.
        assertFalse(RemoveAdsManager.getInstance().isRemoveAdsPurchased());
        // The refresh finishes later and announces the purchase with the notification.
        waitFor(() -> !notifications.isEmpty());
        assertEquals(RemoveAdsManager.NOTIFICATION_REMOVEADS_PURCHASED, notifications.get(0));
        // After the refresh, ads count as removed.
        assertTrue(RemoveAdsManager.getInstance().isAdsRemoved());
    }

    @Test
    public void purchaseNotSignedWithTheConfiguredKey_isNotOwned() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair storeKeys = generator.generateKeyPair();
        // Signed with storeKeys, whose public half is never configured.
        BillingStandIn.buy("remove_ads", "token-2", storeKeys.getPrivate());

        // No key configured: nothing verifies.
        assertEquals(new ArrayList<String>(), queryOwned());

        // A key other than the signer's: the signature does not verify.
        HSConfig.getMap("libIAP", "Verify", "ByDevice").put("SignatureKey",
                Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        // Still nothing is owned with a key other than the signer's.
        assertEquals(new ArrayList<String>(), queryOwned());
        shadowOf(Looper.getMainLooper()).idle();
        // Neither failed check may remove ads or announce a purchase.
        assertFalse(RemoveAdsManager.getInstance().isAdsRemoved());
        assertTrue(notifications.isEmpty());
    }
}
