package com.android.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a fixed pool of background threads.
 */
public class AsyncExecutor {

    private final ExecutorService pool;

    public AsyncExecutor(int threads) {
        // Tasks beyond the thread count wait in the pool's queue; threads must be at least 1 or
        // this throws.
        pool = Executors.newFixedThreadPool(threads);
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
