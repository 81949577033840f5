package io.dcloud.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a background thread or on the main looper.
 */
public class RunnableUtils {
    /**
     * Unbounded cached pool: threads are created on demand and reused while idle.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public static void postBG(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public static void postUI(Runnable runnable) {
        // Builds a new Handler on the main looper each call, so this can be called from any
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
