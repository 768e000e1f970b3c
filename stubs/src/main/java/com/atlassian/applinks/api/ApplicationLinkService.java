// Stand-in for the application-links API's link service: the host's application links in memory; the first link of a type is its primary.
package com.atlassian.applinks.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationLinkService {
    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();

    public void addApplicationLink(ApplicationLink link) {
        link.setPrimary(getPrimaryApplicationLink(link.getType().getClass()) == null);
        links.add(link);
    }

    public Iterable<ApplicationLink> getApplicationLinks() {
        return links;
    }

    public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type) {
        for (ApplicationLink link : links) {
            if (link.isPrimary() && type.isInstance(link.getType())) {
                return link;
            }
        }
        return null;
    }
}
