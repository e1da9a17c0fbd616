/*
 * Runs a task on the main looper every half second: each tick runs the task, then posts itself
 * again, and stop() removes the pending tick.
 */
package com.mivorio.dev614087.app987769;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), to blink a label.
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting this same instance lets stop() cancel the whole chain with one
                // removeCallbacks call.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts blinking; does nothing while already blinking. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        // Clearing the flag lets a later start() post the tick again.
        running = false;
        handler.removeCallbacks(tick);
    }
}
