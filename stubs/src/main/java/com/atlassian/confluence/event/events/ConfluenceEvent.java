// Stand-in for the wiki host's base event: the object that raised it.
package com.atlassian.confluence.event.events;

public class ConfluenceEvent {
    private final Object source;

    public ConfluenceEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
