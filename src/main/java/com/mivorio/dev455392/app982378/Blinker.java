/*
 * Repeats a given Runnable on the main thread: start posts a loop that runs the tick and reposts
 * itself, and stop removes the pending post.
 */
package com.mivorio.dev455392.app982378;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread at once and then every half second until stopped. Starting
 * again restarts the ticks.
 */
public class Blinker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick leaves about 500 ms between the end of one tick and the
            // start of the next.
            handler.postDelayed(this, 500);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a second start from running two loops at once.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
