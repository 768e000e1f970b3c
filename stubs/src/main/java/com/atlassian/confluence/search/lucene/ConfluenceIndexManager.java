// Stand-in for the wiki host's search index: counts the re-index runs.
package com.atlassian.confluence.search.lucene;

import java.util.concurrent.atomic.AtomicInteger;

public class ConfluenceIndexManager {
    private final AtomicInteger reIndexCount = new AtomicInteger();

    public void reIndex() {
        reIndexCount.incrementAndGet();
    }

    public int getReIndexCount() {
        return reIndexCount.get();
    }
}
