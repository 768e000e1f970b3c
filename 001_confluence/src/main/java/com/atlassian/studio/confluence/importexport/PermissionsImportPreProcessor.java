/*
 * Renames groups in imported space and content permissions. For SpacePermission and
 * ContentPermission objects, any group or groupName primitive property whose value is a key of
 * groupMapping is replaced with the mapped name. The property's name and type are kept, and values
 * missing from the mapping stay as they are.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionsImportPreProcessor extends AbstractPrimitivePropertyImportPreProcessor {
    private Map<String,String> groupMapping = new HashMap<String,String>();

    public PermissionsImportPreProcessor(Map<String,String> groupMapping) {
        // The caller's map replaces the empty default and is used as given, not copied.
        this.groupMapping = groupMapping;
    }

    protected PrimitiveProperty updateProperty(PrimitiveProperty permission) {
        // A lookup miss returns the original property object, so the base class puts the same
        // property back. With a mapping from confluence-administrators to administrators, a group
        // value of confluence-administrators becomes administrators.
        String mappedValue = groupMapping.get(permission.getValue());
        if (mappedValue != null) {
            return new PrimitiveProperty(permission.getName(), permission.getType(), mappedValue);
        } else {
            return permission;
        }
    }

    @Override
    public boolean handles(ImportedObject importedObject) {
        String className = importedObject.getClassName();

        return "com.atlassian.confluence.security".equals(importedObject.getPackageName()) &&
                ("SpacePermission".equals(className) || "ContentPermission".equals(className));
    }

    @Override
    protected List<String> getPropertyNames() {
        return ImmutableList.of("group","groupName");
    }
}
