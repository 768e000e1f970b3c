// Stand-in for the wiki host's logging context: runs a task with a key in the slf4j MDC.
package com.atlassian.confluence.util.logging;

import org.slf4j.MDC;

public class LoggingContext {
    public static void executeWithContext(String key, Object value, Runnable task) {
        String previous = MDC.get(key);
        MDC.put(key, String.valueOf(value));
        try {
            task.run();
        } finally {
            if (previous == null) {
                MDC.remove(key);
            } else {
                MDC.put(key, previous);
            }
        }
    }
}
