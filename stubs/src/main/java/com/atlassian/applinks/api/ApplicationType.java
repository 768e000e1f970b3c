// Stand-in for the application-links API's ApplicationType: the kind of a linked application, with its type id.
package com.atlassian.applinks.api;

import com.atlassian.applinks.spi.application.TypeId;

public abstract class ApplicationType {
    private final TypeId typeId;

    protected ApplicationType(String typeId) {
        this.typeId = new TypeId(typeId);
    }

    public TypeId getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return typeId.get();
    }
}
