// Stand-in for the entity engine's GenericValue: one entity row as named fields.
package org.ofbiz.core.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public GenericValue(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Keeps any name; the entity engine throws for unknown fields.
     */
    public void set(String name, Object value) {
        fields.put(name, value);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }
}
