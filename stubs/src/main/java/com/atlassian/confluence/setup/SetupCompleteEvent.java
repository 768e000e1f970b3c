// Stand-in for the wiki host's event published once set-up is complete.
package com.atlassian.confluence.setup;

public class SetupCompleteEvent {
    private final Object source;

    public SetupCompleteEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
