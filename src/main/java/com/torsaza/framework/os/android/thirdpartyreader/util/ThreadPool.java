package com.torsaza.framework.os.android.thirdpartyreader.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared worker pool of the third-party reader requests.
 */
public class ThreadPool {
    private static final int POOL_SIZE = 4;
    private static ExecutorService _executorService = null;

    private ThreadPool() {
    }

    public static synchronized ExecutorService getExecutorServiceInstance() {
        // Created on the first call; a pool that was shut down is replaced.
        if (_executorService == null || _executorService.isShutdown()) {
            _executorService = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ThirdPartyReader-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return _executorService;
    }
}
