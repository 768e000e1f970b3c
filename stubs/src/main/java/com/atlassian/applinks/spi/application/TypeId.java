// Stand-in for the application-links SPI's TypeId: the text id of an application or entity type.
package com.atlassian.applinks.spi.application;

import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;

public class TypeId {
    private final String id;

    public TypeId(String id) {
        this.id = id;
    }

    /** The id of an ApplicationType or EntityType. */
    public static TypeId getTypeId(Object type) {
        return type instanceof EntityType ? ((EntityType) type).getTypeId() : ((ApplicationType) type).getTypeId();
    }

    public String get() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
