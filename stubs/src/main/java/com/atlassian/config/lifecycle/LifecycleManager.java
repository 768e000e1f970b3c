// Stand-in for the host's lifecycle manager: startUp starts every registered LifecycleAware item.
package com.atlassian.config.lifecycle;

import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;

public class LifecycleManager {
    private final List<LifecycleAware> items = new CopyOnWriteArrayList<>();
    private final AtomicInteger startUps = new AtomicInteger();

    public void register(LifecycleAware item) {
        items.add(item);
    }

    /**
     * Ignores the servlet context, which the host's manager passes on to its lifecycle items.
     */
    public void startUp(ServletContext servletContext) {
        startUps.incrementAndGet();
        for (LifecycleAware item : items) {
            item.onStart();
        }
    }

    public int getStartUpCount() {
        return startUps.get();
    }
}
