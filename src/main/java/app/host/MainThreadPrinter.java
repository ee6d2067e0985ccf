/*
 * Runs tasks on the Android main thread through one shared instance. getInstance creates that
 * instance lazily under a class lock, and post creates a Handler bound to the main Looper on first
 * use, then queues the task on it.
 */
package app.host;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadPrinter {

    public static volatile MainThreadPrinter instance;

    public final HandlerHolder state = new HandlerHolder();

    public static final class HandlerHolder {
        public final Object lock = new Object();
        public volatile Handler handler;
    }

    // Lazily creates the main-thread handler, then posts the task to it
    public final void post(Runnable task) {
        // Double-checked under state.lock so that concurrent first posts create only one Handler;
        // the volatile field makes the finished Handler visible to other threads.
        if (state.handler == null) {
            synchronized (state.lock) {
                if (state.handler == null) {
                    state.handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        state.handler.post(task);
    }


    public static MainThreadPrinter getInstance() {

        // Reading the volatile field once into a local keeps the common path to a single volatile
        // read with no locking.
        MainThreadPrinter result = instance;

        if (result != null) {
            return result;
        }

        synchronized (MainThreadPrinter.class) {
            if (instance == null) {
                instance = new MainThreadPrinter();
            }
            return instance;
        }
    }

}
