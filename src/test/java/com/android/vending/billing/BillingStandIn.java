package com.android.vending.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test access to the billing stand-in: makes the Play billing service resolvable and bindable
 * under Robolectric, and records (and signs) purchases. Only tests use it.
 */
public class BillingStandIn {

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static IInAppBillingService service;

    /** Makes the stand-in answer the billing bind intent, as Play would. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(BIND_ACTION).setPackage("com.android.vending");
        ComponentName play = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play, new IntentFilter(BIND_ACTION));
        IBinder binder = Robolectric.setupService(InAppBillingService.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, play, binder);
        service = IInAppBillingService.Stub.asInterface(binder);
    }

    /** Records a bought product, and signs its purchase data with the given key. */
    public static void buy(String productId, String token, PrivateKey signingKey)
            throws RemoteException, GeneralSecurityException {
        InAppBillingService.testOwnedProducts.put(productId, token);
        ArrayList<String> purchases = service.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(),
                "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        for (String data : purchases) {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            InAppBillingService.testSignatures.put(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        }
    }

    /** Back to unpaid. */
    public static void clear() {
        InAppBillingService.testOwnedProducts.clear();
        InAppBillingService.testSignatures.clear();
    }
}
