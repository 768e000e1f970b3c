// Stand-in for the host's concurrency utilities: thread factories naming their threads.
package com.atlassian.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactories {
    public static ThreadFactory namedThreadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> new Thread(task, name + ":thread-" + count.incrementAndGet());
    }
}
