// Stand-in for the application-links SPI's TypeAccessor: the known application types and each one's enabled entity types.
package com.atlassian.applinks.spi.util;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Filled only through addApplicationType and enableEntityType here, whereas the SPI's TypeAccessor
 * is an interface the host implements.
 */
public class TypeAccessor {
    private final Map<Class<? extends ApplicationType>, ApplicationType> applicationTypes = new LinkedHashMap<>();
    private final Map<Class<? extends EntityType>, EntityType> enabledEntityTypes = new LinkedHashMap<>();

    public void addApplicationType(ApplicationType type) {
        applicationTypes.put(type.getClass(), type);
    }

    public void enableEntityType(EntityType type) {
        enabledEntityTypes.put(type.getClass(), type);
    }

    @SuppressWarnings("unchecked")
    public <T extends ApplicationType> T getApplicationType(Class<T> type) {
        return (T) applicationTypes.get(type);
    }

    public Iterable<EntityType> getEnabledEntityTypesForApplicationType(ApplicationType type) {
        List<EntityType> result = new ArrayList<>();
        for (EntityType entityType : enabledEntityTypes.values()) {
            if (type != null && entityType.getApplicationType() == type.getClass()) {
                result.add(entityType);
            }
        }
        return result;
    }
}
