package com.tormerio.iap;

import com.android.vending.billing.BillingStandIn;
import com.tormerio.app.framework.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.tormerio.keyboardutils.purchase.RemoveAdsManagerTest.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * The billing support probe runs once, when IapManager is first made, so this test has a class
 * loader of its own (instrumentedPackages sets it apart) in which IapManager is still unmade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, instrumentedPackages = "com.tormerio.iap")
public class IapManagerTest {

    @Test
    public void probeAtStart_findsBillingSupportedAndTellsTheStateListener() throws Exception {
        BillingStandIn.install();
        final List<List<Boolean>> states = new ArrayList<>();
        IapManager.getInstance().setStateListener(new IapManager.StateListener() {
            @Override
            public void onStateChanged(boolean isAvailable, boolean isInAppSupported, boolean isSubSupported, boolean isSubUpdateSupported) {
                states.add(Arrays.asList(isAvailable, isInAppSupported, isSubSupported, isSubUpdateSupported));
            }
        });
        waitFor(() -> !states.isEmpty());
        assertEquals(Arrays.asList(true, true, true, true), states.get(0));
    }
}
