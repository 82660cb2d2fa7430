/*
 * Runs a Runnable once after a delay on an Android Handler. The public start always passes
 * repeating as false to schedule. cancel sets a flag and removes the pending callback, and the
 * posted task checks that flag before running the action.
 */
package net.vallara.common.timer;

import android.os.Handler;

public class HandlerTimer {
    private boolean repeating;
    private long repeatInterval;
    private long initialDelay;
    private boolean cancelled;
    private Handler handler;
    private Runnable task;
    
    
    public HandlerTimer() {
        
    }
    
    public void cancel() {
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(task);
        }
        task = null;
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, and the action runs on that thread.
     */
    public void start(final Runnable action, int delay) {
        schedule(delay, 0, false, new Handler(), action);
    }
    
    private void schedule(int delay, int repeatDelay, boolean repeating, final Handler handler, final Runnable action) {
        this.repeatInterval = repeatDelay;
        this.initialDelay = delay;
        this.repeating = repeating;
        this.handler = handler;
        // Clearing the flag lets a timer that was cancelled be started again.
        cancelled = false;
        task = new Runnable() {
            @Override
            public void run() {
                // This check stops the action from running after cancel, even if removeCallbacks
                // did not catch a posting that was already dequeued.
                if (cancelled || task == null) {
                    return;
                }
                
                action.run();
                // Reads the timer's current state, not the values captured at scheduling time
                if (HandlerTimer.this.repeating) {
                    HandlerTimer.this.handler.postDelayed(task, repeatInterval);
                }
            }
        };
        handler.postDelayed(task, this.initialDelay);
    }
}
