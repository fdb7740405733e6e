package com.mivorio.dev653868.app1073537;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start and stop, to make a view blink.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that finds the timer stopped posts nothing more. This ends the chain even
            // when the task itself called stop, since the repost below still runs once.
            if (BlinkTimer.this.running) {
                BlinkTimer.this.task.run();
                BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts ticking; a timer already running keeps its pace. */
    public void start() {
        if (!this.running) {
            this.running = true;
            // The first run comes one interval after start, not at once.
            this.handler.postDelayed(this.tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
