/*
 * Collects the primary application link for each application type from the link service, keyed by
 * the runtime class of the link's type, so callers can look up a linked application by its type
 * class.
 */
package com.atlassian.studio.common.appstatus;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the instance's application links to the other hosted applications.
 */
public class AppLinksMaintainer {
    private final ApplicationLinkService applicationLinkService;

    public AppLinksMaintainer(ApplicationLinkService applicationLinkService) {
        this.applicationLinkService = applicationLinkService;
    }

    /**
     * The primary application link of each linked application type.
     */
    public Map<Class<? extends ApplicationType>, ApplicationLink> getOndemandApplicationLinks() {
        Map<Class<? extends ApplicationType>, ApplicationLink> links = new HashMap<>();
        for (ApplicationLink link : applicationLinkService.getApplicationLinks()) {
            if (link.isPrimary()) {
                // Links that are not primary are skipped; if two primary links share a type class,
                // the one iterated last replaces the earlier.
                links.put(link.getType().getClass(), link);
            }
        }
        return links;
    }
}
