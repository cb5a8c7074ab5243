package com.tormerio.feature.event;

/**
 * Runs one event at a time; a handler finishes the current event when it is done with it.
 */
public class EventManager {

    public static class Event {
        public int state;
    }

    private static final EventManager INSTANCE = new EventManager();

    private Event currentEvent;

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void finishEvent() {
        currentEvent = null;
    }
}
