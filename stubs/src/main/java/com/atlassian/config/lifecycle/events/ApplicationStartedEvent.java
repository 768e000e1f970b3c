// Stand-in for the host's event published once the application has started.
package com.atlassian.config.lifecycle.events;

public class ApplicationStartedEvent {
    private final Object source;

    public ApplicationStartedEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
