package com.oblavan.android_util.classes;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the runnable on the main thread, first delay milliseconds after start(), then every period
 * milliseconds until cancel(). Calling start() again restarts from the delay.
 */
public class RepeatTask {
    private Handler handler;
    private Runnable runnable;
    private long delay;
    private long period;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (RepeatTask.this) {
                // A cancel() that came from another thread after this tick was taken off the
                // queue stops it here.
                if (!running) {
                    return;
                }
                // The next tick is queued before the run, so a cancel() from inside the runnable
                // removes it.
                handler.postDelayed(this, period);
            }
            runnable.run();
        }
    };

    public RepeatTask(Runnable runnable, long delay, long period) {
        this.runnable = runnable;
        this.delay = delay;
        this.period = period;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void start() {
        running = true;
        // Only one tick is ever queued, so repeated starts do not run the task more often.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delay);
    }

    public synchronized void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
