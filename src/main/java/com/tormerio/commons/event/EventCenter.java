package com.tormerio.commons.event;

/**
 * The app-wide event bus: one EventManager behind static calls.
 */
public class EventCenter {
    /**
     * One manager serves every event and observer for the life of the process.
     */
    private static final EventManager manager = new EventManager();

    public static void addObserver(String event, EventListener listener) {
        manager.addListener(event, listener);
    }

    public static void removeObserver(EventListener listener) {
        manager.removeListener(listener);
    }

    /**
     * Dispatches on the main thread; from a worker thread it waits until the observers have run.
     */
    public static void postEvent(String event) {
        manager.postEvent(event);
    }
}
