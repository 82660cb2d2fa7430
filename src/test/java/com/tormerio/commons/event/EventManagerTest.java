/*
 * Checks event dispatch in two parts. EventCenter delivers to observers of the posted name on the
 * main thread, even when the post comes from another thread. EventManager applies listener changes
 * made during a dispatch only from the next dispatch on.
 */
package com.tormerio.commons.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Records the listener's name and the thread it ran on.
     */
    private EventListener named(final String name) {
        return (event, info) -> calls.add(name + ":" + Thread.currentThread().getName());
    }

    @Test
    public void centerDispatchesOnMainAlsoFromWorker() throws Exception {
        EventListener a = named("a");
        EventCenter.addObserver("t.E", a);
        EventCenter.postEvent("t.E");
        EventCenter.postEvent("t.Other");
        Thread worker = new Thread(() -> EventCenter.postEvent("t.E"));
        worker.start();
        // Delivery happens on the main thread, so the main looper is idled while waiting for the
        // worker, for up to 250 rounds of 20 ms.
        for (int i = 0; i < 250 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        assertFalse(worker.isAlive());
        String main = "a:" + Thread.currentThread().getName();
        // Two calls, both on the main thread; t.Other has no observer, and the worker's post
        // arrived on main.
        assertEquals(List.of(main, main), calls);
        EventCenter.removeObserver(a);
        EventCenter.postEvent("t.E");
        assertEquals(2, calls.size());
    }

    @Test
    public void changesDuringDispatchApplyFromNextOne() {
        EventManager m = new EventManager();
        EventListener b = named("b"), c = named("c");
        EventListener[] a = new EventListener[1];
        a[0] = (event, info) -> {
            calls.add("a");
            // While E is being dispatched, listener a removes itself and adds c.
            m.removeListener(a[0]);
            m.addListener("E", c);
        };
        m.addListener("E", a[0]);
        m.addListener("E", b);
        // Adding b a second time does not register it twice, as the first count of 2 shows.
        m.addListener("E", b);
        m.triggerEvent("E");
        // The first dispatch runs a and b once each; a's removal and c's addition take effect from
        // the second dispatch.
        assertEquals(2, calls.size());
        calls.clear();
        m.triggerEvent("E");
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).startsWith("b") && calls.get(1).startsWith("c"));
        // After b and c are removed, no listener remains, since a already removed itself.
        m.removeListener(b);
        assertFalse(m.hasNoListeners());
        m.removeListener(c);
        assertTrue(m.hasNoListeners());
    }
}
