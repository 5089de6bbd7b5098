// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            RequestContext rc = RequestContext.get();
            Thread t = new Thread(() -> {
                RequestContext.set(rc);
                r.run();
            }, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, Executors.newFixedThreadPool(size, factory(name)));
    }
}
