package com.tormerio.feature.common;

import com.tormerio.feature.event.EventManager;

/**
 * A host that handles the events of EventManager whose state matches its selection state.
 */
public interface SelectableItemHost {

    void clearSelection();

    int getSelectionState();

    boolean matchesEvent(EventManager.Event event);

    void onEvent(EventManager.Event event);
}
