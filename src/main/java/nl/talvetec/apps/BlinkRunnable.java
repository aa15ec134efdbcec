/*
 * Calls a runnable on the main thread every 500 ms from start() until stop(); the running flag
 * keeps start() from scheduling twice, and run() reposts itself only while running.
 */
package nl.talvetec.apps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given runnable every half second between start and stop, on the main thread.
 */
class BlinkRunnable implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    BlinkRunnable(Runnable blink) {
        this.blink = blink;
    }

    void start() {
        if (!running) {
            running = true;
            // The first blink comes one interval after start(), not at once.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
