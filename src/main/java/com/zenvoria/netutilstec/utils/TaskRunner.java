/*
 * Keeps one lazily created cached thread pool in a static field. initialize creates it under the
 * class lock, and execute calls initialize before every submit, so a task never meets a null
 * executor. The cached pool reuses idle threads and adds a new daemon thread, named TaskRunner,
 * when none is idle, so tasks run concurrently with no queue bound.
 */
package com.zenvoria.netutilstec.utils;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the main thread on one shared pool. initialize may be called before every
 * submit; only the first call creates the pool.
 */
public final class TaskRunner {

    private static volatile ExecutorService executor;

    private TaskRunner() {
    }

    public static synchronized void initialize(Context context) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "TaskRunner");
                // Daemon threads do not keep the process alive once the app is gone.
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public static void execute(Runnable task) {
        initialize(null);
        executor.execute(task);
    }
}
