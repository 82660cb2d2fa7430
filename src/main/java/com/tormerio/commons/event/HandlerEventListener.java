package com.tormerio.commons.event;

import android.os.Handler;

import com.tormerio.commons.storage.StorageBase;

// Posts the event to the handler (or the main thread) and delivers it only if the listener is still registered
class HandlerEventListener
implements EventListener
{
    Handler handler;
    String eventName;
    EventListener listener;
    EventManager manager;

    @Override
    public void onEvent(String event, final StorageBase eventInfo)
    {
        Handler postHandler = this.handler;
        if (postHandler == null)
            postHandler = EventManager.mainHandler;
        postHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The check happens at delivery time, so a listener removed after the post gets
                // nothing.
                if (HandlerEventListener.this.manager.containsListener(HandlerEventListener.this.eventName, HandlerEventListener.this.listener))
                    HandlerEventListener.this.listener.onEvent(HandlerEventListener.this.eventName, eventInfo);
            }
        });
    }
}
