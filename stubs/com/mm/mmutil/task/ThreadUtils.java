// Stand-in for the outside utility library's ThreadUtils: runs tasks on background worker threads.
// Each type (the project passes 2) has its own pool of daemon threads.
package com.mm.mmutil.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final Map<Integer, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static void execute(int type, Runnable task) {
        POOLS.computeIfAbsent(type, t -> Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ThreadUtils-" + t);
            thread.setDaemon(true);
            return thread;
        })).execute(task);
    }
}
