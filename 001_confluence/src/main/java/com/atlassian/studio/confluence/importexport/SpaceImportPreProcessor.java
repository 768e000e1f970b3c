/*
 * Gives an imported space a new key. For Space objects, the key primitive property is replaced
 * with one holding newKey, keeping its name and type. Other properties pass through the base class
 * unchanged.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class SpaceImportPreProcessor extends AbstractPrimitivePropertyImportPreProcessor {

    private String newKey;

    public SpaceImportPreProcessor(String newKey){
        this.newKey = newKey;
    }

    @Override
    public boolean handles(ImportedObject importedObject) {   
        return "com.atlassian.confluence.spaces".equals(importedObject.getPackageName()) &&
                "Space".equals(importedObject.getClassName());
    }

    @Override
    protected PrimitiveProperty updateProperty(PrimitiveProperty spaceKey) {
        // The old key value is ignored, so every handled Space gets the same newKey whatever it
        // had before.
        return new PrimitiveProperty(spaceKey.getName(), spaceKey.getType(), newKey);
    }

    @Override
    protected List<String> getPropertyNames() {
        return ImmutableList.of("key");
    }
}
