package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread again and again, once per period, between start and stop.
 */
public class PeriodicRunner {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private long periodMillis;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task is rescheduled only after it returns, so runs never overlap and a slow task
            // delays the next one. If the task throws, the chain ends.
            handler.postDelayed(this, periodMillis);
        }
    };

    public PeriodicRunner(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task after each period until stop; a second start restarts the timing.
     */
    public void start(long periodMillis) {
        // Removing a pending tick first keeps two chains from running at once.
        stop();
        this.periodMillis = periodMillis;
        // The first run comes one period after start, not at once.
        handler.postDelayed(tick, periodMillis);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
