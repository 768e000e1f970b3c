// Stand-in for the wiki host's imported property: a named value of an imported object.
package com.atlassian.confluence.importexport.xmlimport.model;

public abstract class ImportedProperty {
    private final String name;

    protected ImportedProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
