// Stand-in for the wiki host's cache request context: runs an action inside a request context on this thread.
package com.atlassian.confluence.vcache;

import java.util.concurrent.atomic.AtomicInteger;

public class VCacheRequestContextOperations {
    @FunctionalInterface
    public interface Action<T, X extends Throwable> {
        T perform() throws X;
    }

    private final ThreadLocal<Boolean> inContext = ThreadLocal.withInitial(() -> false);
    private final AtomicInteger contexts = new AtomicInteger();

    public <T, X extends Throwable> T doInRequestContext(Action<T, X> action) throws X {
        boolean outer = inContext.get();
        if (!outer) {
            contexts.incrementAndGet();
        }
        inContext.set(true);
        try {
            return action.perform();
        } finally {
            inContext.set(outer);
        }
    }

    public boolean isInRequestContext() {
        return inContext.get();
    }

    public int getContextCount() {
        return contexts.get();
    }
}
