// Stand-in for the wiki host's imported object: one <object> of an export's entities.xml.
package com.atlassian.confluence.importexport.xmlimport.model;

import java.util.List;
import java.util.Set;

public class ImportedObject {
    private final String className;
    private final String packageName;
    private final List<ImportedProperty> properties;
    private final Set<PrimitiveProperty> compositeId;

    public ImportedObject(String className, String packageName, List<ImportedProperty> properties, Set<PrimitiveProperty> compositeId) {
        this.className = className;
        this.packageName = packageName;
        this.properties = properties;
        this.compositeId = compositeId;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<ImportedProperty> getProperties() {
        return properties;
    }

    public Set<PrimitiveProperty> getCompositeId() {
        return compositeId;
    }

    /** The value of the first primitive property of that name, or null. */
    public String getStringProperty(String name) {
        for (ImportedProperty property : properties) {
            if (property instanceof PrimitiveProperty && name.equals(property.getName())) {
                return ((PrimitiveProperty) property).getValue();
            }
        }
        return null;
    }

    public ReferenceProperty getReferenceProperty(String name) {
        for (ImportedProperty property : properties) {
            if (property instanceof ReferenceProperty && name.equals(property.getName())) {
                return (ReferenceProperty) property;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return packageName + "." + className + properties;
    }
}
