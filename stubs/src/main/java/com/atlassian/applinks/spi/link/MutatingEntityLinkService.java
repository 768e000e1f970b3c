// Stand-in for the application-links SPI's MutatingEntityLinkService: keeps the entity links added to local entities.
package com.atlassian.applinks.spi.link;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MutatingEntityLinkService {
    private final EntityLinkBuilderFactory builderFactory = new EntityLinkBuilderFactory();
    private final Map<String, List<EntityLink>> links = new LinkedHashMap<>();

    public EntityLinkBuilderFactory getEntityLinkBuilderFactory() {
        return builderFactory;
    }

    /** Adds the link to the local entity and returns it. */
    public synchronized EntityLink addEntityLink(String localKey, Class<? extends EntityType> localType, EntityLink link) {
        links.computeIfAbsent(localType.getSimpleName() + ":" + localKey, k -> new ArrayList<>()).add(link);
        return link;
    }

    /** The links added so far, by local entity ("type:key"). */
    public synchronized Map<String, List<EntityLink>> getEntityLinks() {
        return new LinkedHashMap<>(links);
    }
}
