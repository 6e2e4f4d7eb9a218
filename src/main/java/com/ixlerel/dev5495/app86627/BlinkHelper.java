/*
 * Repeats a task on the main looper by reposting itself. start() clears any pending run and posts
 * one at once, each run() calls the task and schedules the next one 500 ms later, and stop() drops
 * the pending post.
 */
package com.ixlerel.dev5495.app86627;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every 500 ms from start() until stop(); the screens use it to
 * blink the current-time view.
 */
public class BlinkHelper implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkHelper(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Without this, a second start() would add a second chain of posts and the task would run
        // twice as often.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, 500);
    }
}
