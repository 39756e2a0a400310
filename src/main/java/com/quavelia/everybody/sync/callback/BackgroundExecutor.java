/*
 * Runs Runnables off the caller's thread on two static pools shared by all callers:
 * executeParallel allows up to five overlapping tasks, executeSerial uses one thread.
 */
package com.quavelia.everybody.sync.callback;

import com.quavelia.everybody.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pools are created lazily; the class lock makes concurrent first calls share one pool.
 */
public class BackgroundExecutor {

    private static ExecutorService serialPool;
    private static ExecutorService parallelPool;

    public static synchronized void executeParallel(Runnable runnable) {
        if (parallelPool == null)
            parallelPool = Executors.newFixedThreadPool(5);

        try {
            // If execute throws, the error is logged and the task never runs.
            parallelPool.execute(runnable);
        } catch(Exception e) {
            Logger.logError(e);
        }
    }

    public static synchronized void executeSerial(Runnable runnable) {
        // With one thread, each serial task starts only after the previous one finishes, in
        // submission order.
        if (serialPool == null)
            serialPool = Executors.newFixedThreadPool(1);

        try {
            serialPool.execute(runnable);
        } catch(Exception e) {
            Logger.logError(e);
        }
    }
}
