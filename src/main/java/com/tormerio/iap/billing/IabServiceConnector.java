/*
 * Binds to a service through the app context and reports connect and disconnect to one callback on
 * a chosen handler's thread. bind starts the binding; onServiceConnected links a death recipient,
 * stores the binder and calls notifyConnected. An explicit unbind, a system disconnect and binder
 * death all end in notifyDisconnected. The shared connected flag and binder field tie these paths
 * together.
 */
package com.tormerio.iap.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tormerio.app.framework.AppFramework;
import net.vallara.common.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class IabServiceConnector {
    public interface Callback {
        void onDisconnected();

        void onConnected(IBinder binder);
    }

    /**
     * Changed only by compareAndSet, so each connect and each disconnect is reported once, even
     * when unbind, service disconnect and binder death overlap.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private Callback callback;
    private Handler handler;
    private IBinder binder;

    public void bind(Intent intent, Callback callback) {
        bind(intent, callback, null);
    }

    public void bind(Intent intent, Callback callback, Handler handler) {
        this.callback = callback;
        // A null handler is replaced by one on the caller's looper, or on the main looper.
        this.handler = IabUtils.ensureHandler(handler);
        if (connected.get() && binder != null) {
            notifyConnected();
        } else {
            AppFramework.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        try {
            // unbindService runs only after a binder was received, but the disconnect notice below
            // is attempted either way.
            if (serviceConnection != null && binder != null) {
                AppFramework.getContext().unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("LibIAP", "err:" + e.getMessage());
        }
        // Outside the try, so the callback is still told about the disconnect when unbinding
        // throws.
        notifyDisconnected();
    }

    private void notifyConnected() {
        if (connected.compareAndSet(false, true)) {
            // Calls the callback inline when already on the handler's thread; otherwise posts it
            // there.
            if (handler.getLooper() == Looper.myLooper()) {
                if (callback != null) {
                    callback.onConnected(binder);
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onConnected(binder);
                        }
                    }
                });
            }
        }
    }

    private void notifyDisconnected() {
        if (connected.compareAndSet(true, false)) {
            try {
                // A failing unlink is ignored so that the binder is still cleared and the callback
                // still runs.
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Exception e) {
            }
            // With the binder cleared, a later bind goes through bindService again.
            binder = null;
            if (handler.getLooper() == Looper.myLooper()) {
                if (callback != null) {
                    callback.onDisconnected();
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDisconnected();
                        }
                    }
                });
            }
        }
    }

    /**
     * Covers a service process that dies without a normal disconnect; the log records which thread
     * delivered the event.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Logger.log("LibIAP", "service died, thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Linking comes before storing the binder: if the service is already dead, this
                // throws, the binder is not kept and no connect callback is sent.
                service.linkToDeath(deathRecipient, 0);
                binder = service;
                notifyConnected();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("LibIAP", "err:" + e);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Logger.log("LibIAP", "ComponentName:" + name + " thread:" + Thread.currentThread().getName());

            notifyDisconnected();
        }
    };
}
