/*
 * Background service that hosts the lock screen when the overlay path is not used. onCreate sets
 * up the manager and its controller and obtains a keyguard lock. onStartCommand returns
 * START_STICKY, so the system recreates the service after killing it. onDestroy starts it again
 * through the same package-scoped action intent that LockScreenHelper uses. Binding is not
 * offered, because onBind returns null.
 */
package com.welrovan;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import com.tormerio.app.framework.AppContext;

public class LockScreenService extends Service {

    private static final String TAG = LockScreenService.class.getSimpleName();

    private boolean started;

    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate() {
        super.onCreate();
        LockScreenManager.init(this);
        LockScreenManager.getInstance().createComponent();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("KeyguardLock");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startService(createServiceIntent());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
        }
        return START_STICKY;
    }

    public static Intent createServiceIntent() {
        Intent intent = new Intent();
        // From Lollipop, implicit service intents must name a package or startService throws;
        // setPackage meets that rule.
        intent.setAction("com.tormerio.keyboard.LockScreenService");
        intent.setPackage(AppContext.getInstance().getPackageName());
        return intent;
    }

}
