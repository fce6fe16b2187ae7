// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.pending.PendingRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The data layer's one background thread.
 */
public final class WorkerThread {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "datalayer-worker");
        t.setDaemon(true);
        return t;
    });

    private WorkerThread() {
    }

    public static void post(final Runnable task) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.w("WorkerThread", "task failed: " + e);
            }
        });
    }

    /**
     * Sends every queued pending request again.
     */
    public static void appToForeground() {
        post(PendingRequest::sendAll);
    }
}
