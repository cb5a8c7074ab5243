/*
 * A bound service that gives clients an ISubAdService binder. Each requestAd call wraps
 * ResultPageAdManager's ad load in a Runnable and hands it to TaskRunner.execute.
 */
package com.tormerio.feature.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tormerio.aidl.ISubAdService;
import com.tormerio.feature.resultpage.ResultPageAdManager;

public class SubAdService extends Service {

    /**
     * The same binder instance is returned to every client that binds during the service's
     * lifetime.
     */
    private final ISubAdService.Stub binder = new ISubAdService.Stub() {
        @Override
        public void requestAd() {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    ResultPageAdManager.getInstance().loadAd();
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
