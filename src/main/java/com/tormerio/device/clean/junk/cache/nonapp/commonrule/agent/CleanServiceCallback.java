/*
 * Bridges the service binding to a clean request: once connected, it starts cleaning the given
 * files with a CleanServiceListener, and any remote exception or disconnect becomes an agent
 * error.
 */
package com.tormerio.device.clean.junk.cache.nonapp.commonrule.agent;

import android.os.IBinder;

import com.tormerio.device.clean.junk.IJunkService;
import com.tormerio.iap.support.ServiceBinder;

import java.util.List;

class CleanServiceCallback implements ServiceBinder.BinderListener {
    final CacheCleanAgent agent;
    final ServiceBinder connector;
    final List files;

    CleanServiceCallback(CacheCleanAgent agent, ServiceBinder connector, List files) {
        this.agent = agent;
        this.connector = connector;
        this.files = files;
    }

    @Override
    public void onConnected(IBinder service) {
        // The agent may have stopped before the binding completed; in that case nothing is sent
        // and the binding is released.
        if (!agent.running.get()) {
            connector.unbind();
        } else {
            try {
                IJunkService.Stub.asInterface(service).cleanCommonFileCaches(files, new CleanServiceListener(this));
            } catch (Exception e) {
                agent.notifyError(4, e.getMessage());
                connector.unbind();
            }
        }
    }

    @Override
    public void onDisconnected() {
        // Code 5 reaches the listener only while the run is live; after a finish or an error,
        // notifyError posts nothing.
        agent.notifyError(5, "Service Disconnected");
        connector.unbind();
    }
}
