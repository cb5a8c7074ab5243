/*
 * Gives SelectableItemHost default behavior: clearSelection does nothing, an event matches when
 * its state equals getSelectionState(), and handling an event only calls finishEvent on the
 * EventManager singleton.
 */
package com.tormerio.feature.common;

import com.tormerio.feature.event.EventManager;

public abstract class BaseListener implements SelectableItemHost {

    @Override
    public void clearSelection() {

    }

    @Override
    public boolean matchesEvent(EventManager.Event event) {
        return event.state == getSelectionState();
    }

    @Override
    public void onEvent(EventManager.Event event) {
        EventManager.getInstance().finishEvent();
    }
}
