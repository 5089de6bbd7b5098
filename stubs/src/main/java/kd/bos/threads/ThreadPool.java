// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** A named pool of real threads. */
public class ThreadPool {
    private final String name;
    private final ExecutorService executor;

    public ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public void close() {
        executor.shutdown();
    }
}
