/*
 * Checks imported space permission objects. handles selects objects whose package and simple class
 * name both equal those of SpacePermission. validate then requires a permission type from the
 * generic space permission set and a property named space. The type is checked first, so an object
 * failing both reports the type error.
 */
package com.atlassian.studio.confluence.importexport.entityvalidation;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedProperty;
import com.atlassian.confluence.importexport.xmlimport.model.ReferenceProperty;
import com.atlassian.confluence.security.SpacePermission;

public class SpacePermissionValidator implements Validator
{
    private final String spaceKey;
    private static final String TYPE_PROPERTY = "type";
    private static final String SPACE_PROPERTY = "space";
    private static final String SPACE_PERMISSION_CLASS_NAME = SpacePermission.class.getSimpleName();
    private static final String SPACE_PERMISSION_PACKAGE_NAME = SpacePermission.class.getPackage().getName();

    public SpacePermissionValidator(String spaceKey)
    {
        this.spaceKey = spaceKey;
    }

    @Override
    public boolean handles(ImportedObject object)
    {
        // Both parts are compared, so a class of the same simple name in another package is not
        // handled.
        return SPACE_PERMISSION_CLASS_NAME.equals(object.getClassName()) && SPACE_PERMISSION_PACKAGE_NAME.equals(object.getPackageName());
    }

    @Override
    public void validate(ImportedObject object) throws ValidationException
    {
        String permissionType = object.getStringProperty(TYPE_PROPERTY);

        if (!SpacePermission.GENERIC_SPACE_PERMISSIONS.contains(permissionType))
        {
            throw new ValidationException("Permission type not allowed: " + permissionType);
        }

        // Only the first property named space counts, and the cast assumes it is a
        // ReferenceProperty.
        ReferenceProperty space = (ReferenceProperty) getFirstPropertyByName(SPACE_PROPERTY, object);

        if (space == null)
        {
            throw new ValidationException("Permission must be scoped to a space.");
        }
    }

    private static ImportedProperty getFirstPropertyByName(String name, ImportedObject object)
    {
        for (ImportedProperty property : object.getProperties())
        {
            if (name.equals(property.getName()))
            {
                return property;
            }
        }

        // Null means no property had the name, which validate turns into a ValidationException.
        return null;
    }
}
