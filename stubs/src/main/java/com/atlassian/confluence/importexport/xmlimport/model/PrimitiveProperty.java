// Stand-in for the wiki host's primitive imported property: name, type and text value.
package com.atlassian.confluence.importexport.xmlimport.model;

public class PrimitiveProperty extends ImportedProperty {
    private final String type;
    private final String value;

    public PrimitiveProperty(String name, String type, String value) {
        super(name);
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getName() + "=" + value;
    }
}
