// Stand-in for the host's long-running task: a Runnable that reports its progress.
package com.atlassian.core.task.longrunning;

public interface LongRunningTask extends Runnable {
    boolean isComplete();

    boolean isSuccessful();

    String getCurrentStatus();
}
