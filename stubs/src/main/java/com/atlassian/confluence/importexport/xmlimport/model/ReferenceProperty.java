// Stand-in for the wiki host's reference property: points at another imported object by class and id.
package com.atlassian.confluence.importexport.xmlimport.model;

public class ReferenceProperty extends ImportedProperty {
    private final String packageName;
    private final String className;
    private final String id;

    public ReferenceProperty(String name, String packageName, String className, String id) {
        super(name);
        this.packageName = packageName;
        this.className = className;
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return getName() + "->" + className + "#" + id;
    }
}
