/*
 * Maps event names to listener lists and delivers events either on the calling thread (dispatch)
 * or on the main thread (postEventOnMain). For the main-thread path, a worker-thread caller is
 * blocked until delivery ends. The outer map is guarded by its own monitor, and each ListenerList
 * is guarded by itself. A list is copied before callbacks run, so listeners may add or remove
 * listeners without changing the round in progress. removeListener drops lists that become empty.
 */
package com.tormerio.commons.event;

import android.os.Handler;
import android.os.Looper;

import net.vallara.common.utils.Logger;
import com.tormerio.commons.storage.StorageBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventManager {
    /**
     * Package-visible so that HandlerEventListener can use it as its default post target.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Do not visit this map directly
    private final HashMap<String, ListenerList> listenersByEvent = new HashMap<>();

    public boolean hasNoListeners() {
        synchronized (listenersByEvent) {
            return listenersByEvent.isEmpty();
        }
    }

    /**
     * Null listeners are ignored, and a listener already on this event's list is not added twice.
     * The same listener can still be registered under several events.
     */
    public void addListener(String event, EventListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (listenersByEvent) {
            ListenerList listeners = listenersByEvent.get(event);

            if (listeners == null) {
                listeners = new ListenerList();
                listenersByEvent.put(event, listeners);
            }

            listeners.add(listener);
        }
    }

    /**
     * Removes the listener from every event, not just one. Lists left empty are dropped, so
     * hasNoListeners sees the change.
     */
    public void removeListener(EventListener listener) {
        synchronized (listenersByEvent) {
            Iterator<Map.Entry<String, ListenerList>> it = listenersByEvent.entrySet().iterator();
            while (it.hasNext()) {
                ListenerList list = it.next().getValue();
                list.remove(listener);
                if (list.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * HandlerEventListener calls this to skip a delivery whose listener was unregistered after the
     * post.
     */
    boolean containsListener(String event, EventListener listener) {
        synchronized (listenersByEvent) {
            ListenerList listenerList = listenersByEvent.get(event);
            return listenerList != null && listenerList.contains(listener);
        }
    }

    public void triggerEvent(String event) {
        dispatch(event, null);
    }

    public void dispatch(String event, StorageBase eventInfo) {
        // Logs every event, including those with no listeners.
        Logger.logMessage(event + " " + eventInfo);

        ListenerList listenerList;

        // Only the lookup holds the map lock; callbacks run outside it. A list removed from the
        // map after this lookup still receives this dispatch.
        synchronized (listenersByEvent) {
            listenerList = listenersByEvent.get(event);
        }

        if (listenerList != null) {
            listenerList.dispatch(event, eventInfo);
        }
    }

    /**
     * Can be called in worker thread
     * */
    public void postEvent(String event) {
        postEventOnMain(event, null);
    }

    /**
     * Can be called in worker thread
     * */
    public void postEventOnMain(final String event, final StorageBase eventInfo) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dispatch(event, eventInfo);
            }
        });
    }

    /**
     * On the main thread the runnable runs inline. On other threads it is posted to the main
     * looper and the caller waits until it signals.
     */
    private void runOnMainThread(final Runnable runnable) {
        // 在主线程中，则直接在主线程执行
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
            return;
        }

        // 在主线程中执行Runnable，阻塞直至执行完毕。
        final Object lock = new Object();
        // The lock is taken before posting and released only by wait(), so the main thread's
        // notify cannot happen before the caller starts waiting.
        synchronized (lock) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                lock.wait();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Protects a list, which optimizes for reentrancy.
    private class ListenerList {
        // Guarded by this.
        private final List<EventListener> listeners = new ArrayList<>();

        boolean isEmpty() {
            return listeners.isEmpty();
        }

        void add(EventListener listener) {
            synchronized (this) {
                // Duplicates are detected with equals, so an equal listener is kept only once.
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }

        boolean remove(EventListener listener) {
            synchronized (this) {
                return listeners.remove(listener);
            }
        }

        boolean contains(EventListener listener) {
            synchronized (this) {
                return listeners.contains(listener);
            }
        }

        void dispatch(String id, StorageBase eventInfo) {
            EventListener[] snapshot;

            // The snapshot is copied under the lock and iterated outside it. A listener that
            // removes itself or others mid-dispatch does not stop the rest of this round.
            synchronized (this) {
                snapshot = new EventListener[listeners.size()];
                listeners.toArray(snapshot);
            }

            for (EventListener listener : snapshot) {
                listener.onEvent(id, eventInfo);
            }
        }
    }
}
