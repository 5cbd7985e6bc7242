/*
 * Wraps one ThreadPoolExecutor with an unbounded queue; idle threads, core ones included, end
 * after keepAliveMillis.
 */
package com.belvinor.bluetooth.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Worker pool for short blocking Bluetooth calls such as starting a scan.
 */
public class ThreadPool {
    private final ThreadPoolExecutor executor;

    public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveMillis) {
        // With an unbounded queue the executor never starts more than corePoolSize threads;
        // further tasks wait in the queue.
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveMillis,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        // Needs keepAliveMillis greater than 0, otherwise ThreadPoolExecutor throws
        // IllegalArgumentException.
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
