// Stand-in for the host's start-up error container: the problems reported while starting.
package com.atlassian.johnson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JohnsonEventContainer {
    private static final JohnsonEventContainer INSTANCE = new JohnsonEventContainer();
    private final List<String> events = new CopyOnWriteArrayList<>();

    public static JohnsonEventContainer getInstance() {
        return INSTANCE;
    }

    public void addEvent(String description) {
        events.add(description);
    }

    public List<String> getEvents() {
        return events;
    }
}
