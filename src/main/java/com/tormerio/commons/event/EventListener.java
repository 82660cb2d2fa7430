/*
 * Callback that receives an event name and its optional StorageBase payload.
 */
package com.tormerio.commons.event;

import com.tormerio.commons.storage.StorageBase;

public interface EventListener {
    abstract void onEvent(String event, StorageBase eventInfo);
}
