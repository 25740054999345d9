package com.ftcomm.www.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDKs' shared background threads for network and file work.
 */
public class FtThreadPoolUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
