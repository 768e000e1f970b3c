// Stand-in for the application-links API's EntityType: a kind of entity (project, space) of an application type.
package com.atlassian.applinks.api;

import com.atlassian.applinks.spi.application.TypeId;

public abstract class EntityType {
    private final TypeId typeId;
    private final Class<? extends ApplicationType> applicationType;

    protected EntityType(String typeId, Class<? extends ApplicationType> applicationType) {
        this.typeId = new TypeId(typeId);
        this.applicationType = applicationType;
    }

    public TypeId getTypeId() {
        return typeId;
    }

    public Class<? extends ApplicationType> getApplicationType() {
        return applicationType;
    }

    @Override
    public String toString() {
        return typeId.get();
    }
}
