/*
 * Narrows the shared property-rewriting import step to Bandana records, so that the inherited
 * process rewrites only records a subclass chooses. An object is handled only when its package and
 * class name match the Bandana record type and the subclass's isTargetObject also accepts it.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;

import java.util.List;

public abstract class AbstractBandanaImportPreProcessor extends AbstractPrimitivePropertyImportPreProcessor {
    @Override
    protected abstract List<String> getPropertyNames();
    @Override
    protected abstract PrimitiveProperty updateProperty(PrimitiveProperty property);

    @Override
    public boolean handles(ImportedObject importedObject) {
        // The name checks run first, so isTargetObject is only reached for Bandana records.
        return "com.atlassian.confluence.setup.bandana".equals(importedObject.getPackageName()) &&
                "ConfluenceBandanaRecord".equals(importedObject.getClassName()) &&
                isTargetObject(importedObject);
    }

    protected abstract boolean isTargetObject(ImportedObject importedObject);
}
