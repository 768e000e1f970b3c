/*
 * Turns each imported Space into a global space by replacing its spaceType primitive property with
 * the value global. It handles the same Space objects as the key-rewriting processor and touches
 * only that one property.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class SpaceTypeImportPreProcessor extends AbstractPrimitivePropertyImportPreProcessor {
    @Override
    protected List<String> getPropertyNames() {
        return ImmutableList.of("spaceType");
    }

    @Override
    protected PrimitiveProperty updateProperty(PrimitiveProperty primitiveProperty) {
        // A Space without a spaceType property keeps its properties as they were, since the base
        // class only replaces names it finds.
        return new PrimitiveProperty(primitiveProperty.getName(), primitiveProperty.getType(), "global");
    }

    @Override
    public boolean handles(ImportedObject importedObject) {
        return "com.atlassian.confluence.spaces".equals(importedObject.getPackageName()) &&
                "Space".equals(importedObject.getClassName());
    }
}
