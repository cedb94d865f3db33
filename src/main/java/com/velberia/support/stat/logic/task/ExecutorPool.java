/*
 * Runs the SDK's background work on one thread, so tasks never overlap and run in the order given.
 */
package com.velberia.support.stat.logic.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the SDK's disk and network work, run in order.
 */
public class ExecutorPool {
    /**
     * The thread is created on first use and never shut down here; if a task throws, that thread
     * dies and a new one runs the next task.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ExecutorPool() {
    }

    /**
     * @throws java.util.concurrent.RejectedExecutionException when the pool cannot take the task
     */
    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
