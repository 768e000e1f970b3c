// Stand-in for the application-links API's ApplicationId: the id of one application.
package com.atlassian.applinks.api;

public class ApplicationId {
    private final String id;

    public ApplicationId(String id) {
        this.id = id;
    }

    public String get() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
