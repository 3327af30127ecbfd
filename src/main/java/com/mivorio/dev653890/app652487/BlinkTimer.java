/*
 * Calls the given toggle on the main thread every 500 ms. Each tick reposts itself after it runs,
 * so the beat goes on until stop removes the pending tick.
 */
package com.mivorio.dev653890.app652487;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle on the main thread every half second from start() until stop(). */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts blinking, or restarts the beat when already running. */
    void start() {
        // Removing any queued tick first keeps only one tick in the queue, so repeated starts
        // don't double the rate; the first toggle comes a full interval after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
