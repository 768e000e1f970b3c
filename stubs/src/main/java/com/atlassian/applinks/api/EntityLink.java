// Stand-in for the application-links API's EntityLink: a link to one entity (by key and type) of a linked application.
package com.atlassian.applinks.api;

/**
 * A concrete class with a public constructor here, whereas the API's EntityLink is an interface.
 */
public class EntityLink {
    private final ApplicationLink applicationLink;
    private final EntityType type;
    private final String key;
    private final String name;
    private final boolean primary;

    public EntityLink(ApplicationLink applicationLink, EntityType type, String key, String name, boolean primary) {
        this.applicationLink = applicationLink;
        this.type = type;
        this.key = key;
        this.name = name;
        this.primary = primary;
    }

    public ApplicationLink getApplicationLink() {
        return applicationLink;
    }

    public EntityType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override
    public String toString() {
        return type + " " + key + " (" + name + ") on " + applicationLink.getName() + (primary ? ", primary" : "");
    }
}
