/*
 * Repeats the task on the main looper: start() schedules the first run half a second later, each
 * run schedules the next, and stop() removes the pending run.
 */
package com.evletix.duetomadella.populer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Reposts itself after the task, so runs are spaced by the task's own time plus the interval.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing first means a second start() restarts the wait instead of running two chains at
        // double rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
