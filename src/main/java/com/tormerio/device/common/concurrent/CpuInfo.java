package com.tormerio.device.common.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CpuInfo {

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** A pool of the given number of threads with an unbounded queue; idle threads end after 30 s. */
    public static ThreadPoolExecutor createThreadPool(int threads) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
