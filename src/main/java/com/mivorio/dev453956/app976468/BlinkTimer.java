/*
 * Repeats a caller's tick on the main thread every 500 ms: the constructor wraps the tick in a
 * runnable that reposts itself after each run, and start and stop add or remove that one runnable
 * on the handler.
 */
package com.mivorio.dev453956.app976468;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second while started; the screens blink a view with it. */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Posting again after each tick keeps the chain going until stop removes it; the
                // first tick comes 500 ms after start, not at once.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** Starts ticking; a second call restarts the loop instead of adding another. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Stops ticking; safe when not started. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
