package com.mivorio.dev603083.app597129;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval ms on the main thread while running is true. The owner starts it
 * by posting runnable and setting running, and stops it by removing runnable and clearing running.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so clearing running (even inside the action)
                // stops the next post; a run already executing still finishes.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
