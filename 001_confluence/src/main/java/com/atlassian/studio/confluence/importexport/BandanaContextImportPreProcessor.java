/*
 * Moves Bandana records from one context key to another during import. Only records whose context
 * property equals oldKey are accepted. Their context property is then replaced by one holding
 * newKey, with the same name and type.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BandanaContextImportPreProcessor extends AbstractBandanaImportPreProcessor {
    private final String oldKey;
    private String newKey;

    public BandanaContextImportPreProcessor(String oldKey, String newKey) {
        this.oldKey = oldKey;
        this.newKey = newKey;
    }

    @Override
    protected boolean isTargetObject(ImportedObject importedObject) {
        // Reuses the name-matching helper to pull the context property out of the object's
        // properties.
        PrimitiveProperty context = propertiesMatchingNames(importedObject.getProperties(), ImmutableList.of("context")).get("context");
        // equals on the stored value means a record matches only when its context is exactly
        // oldKey, case included.
        return context.getValue().equals(oldKey);
    }

    @Override
    protected PrimitiveProperty updateProperty(PrimitiveProperty bandanaContext) {
        return new PrimitiveProperty(bandanaContext.getName(), bandanaContext.getType(), newKey);
    }

    @Override
    protected List<String> getPropertyNames() {
        return ImmutableList.of("context");
    }
}
