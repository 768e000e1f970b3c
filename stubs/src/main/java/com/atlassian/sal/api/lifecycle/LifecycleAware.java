// Stand-in for SAL's LifecycleAware: a component that the host starts once it is up and stops when it goes down.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
