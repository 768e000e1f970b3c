// Stand-in for the wiki host's tenant gate: a task wrapped by open() runs with the gate open on its thread.
package com.atlassian.confluence.tenant;

import java.util.concurrent.Callable;

public class TenantGate {
    private static final ThreadLocal<Boolean> OPEN = ThreadLocal.withInitial(() -> false);

    public static <T> Callable<T> open(Callable<T> task) {
        return () -> {
            boolean wasOpen = OPEN.get();
            OPEN.set(true);
            try {
                return task.call();
            } finally {
                OPEN.set(wasOpen);
            }
        };
    }

    public static boolean isOpen() {
        return OPEN.get();
    }
}
