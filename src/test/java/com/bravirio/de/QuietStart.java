package com.bravirio.de;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts each test on a quiet main looper: the app's background tasks from the test before
 * finish first, and what they posted for an application that is gone is dropped instead of
 * running while Robolectric builds the next one. An uncaught exception in a worker thread is printed:
 * Mixpanel's crash handler, which the app installs, ends the JVM when no handler stood before it.
 */
public class QuietStart implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("Uncaught in " + thread.getName());
                e.printStackTrace();
            });
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (Looper.getMainLooper() != null) {
            shadowOf(Looper.getMainLooper().getQueue()).reset();
        }
    }
}
