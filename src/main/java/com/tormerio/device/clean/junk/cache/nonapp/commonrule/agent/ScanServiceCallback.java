/*
 * Starts the scan once the service binding connects, passing the three start arguments through
 * unchanged. A binding that arrives after the agent stopped is simply released. A remote exception
 * or a disconnect ends the scan as error code 4 or 5.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import android.os.IBinder;

import com.tormerio.device.clean.junk.IJunkService;
import com.tormerio.iap.support.ServiceBinder;

import java.util.List;

class ScanServiceCallback implements ServiceBinder.BinderListener {
    final CacheScanAgent agent;
    final ServiceBinder connector;
    /**
     * flag, paths and limit hold start's isQuickScan, requestGroups and scanPeriod, in that order.
     */
    final boolean flag;
    final List paths;
    final long limit;

    ScanServiceCallback(CacheScanAgent agent, ServiceBinder connector, boolean flag, List paths, long limit) {
        this.agent = agent;
        this.connector = connector;
        this.flag = flag;
        this.paths = paths;
        this.limit = limit;
    }

    @Override
    public void onConnected(IBinder service) {
        if (!agent.running.get()) {
            connector.unbind();
        } else {
            try {
                // Stored on the agent before the remote call, so it is set even if that call
                // throws.
                agent.scanListener = new ScanServiceListener(this);
                IJunkService.Stub.asInterface(service).scanCommonFileCaches(flag, paths, limit, agent.scanListener);
            } catch (Exception e) {
                agent.notifyError(4, e.getMessage());
                connector.unbind();
            }
        }
    }

    @Override
    public void onDisconnected() {
        agent.notifyError(5, "Service Disconnected");
        connector.unbind();
    }
}
