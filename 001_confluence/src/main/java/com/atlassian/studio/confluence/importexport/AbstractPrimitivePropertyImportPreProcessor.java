/*
 * Base for import pre-processors that rewrite named primitive properties. handles decides which
 * objects reach process. process copies the object's property list, picks the primitive properties
 * whose names appear in getPropertyNames and swaps each for the subclass's updateProperty result.
 * It then builds a new ImportedObject with the same class, package and composite id.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.ImportedObjectPreProcessor;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedProperty;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPrimitivePropertyImportPreProcessor implements ImportedObjectPreProcessor {

    /**
     * Collects the primitive properties whose name is in propertyNames, keyed by name.
     * Non-primitive properties are skipped, and if two properties share a name the later one wins.
     */
    protected Map<String, PrimitiveProperty> propertiesMatchingNames(List<ImportedProperty> properties, List<String> propertyNames) {
        Map<String, PrimitiveProperty> propertyNamesMap = new HashMap<String, PrimitiveProperty>();
        for (ImportedProperty property : properties) {
            if (property instanceof PrimitiveProperty && propertyNames.contains(property.getName())) {
                propertyNamesMap.put(property.getName(), (PrimitiveProperty) property);
            }
        }
        return propertyNamesMap;
    }

    public ImportedObject process(ImportedObject object) {
        // Works on a copy, so the incoming object's own property list is left as it was.
        List<ImportedProperty> processedProperties = Lists.newArrayList(object.getProperties());
        Map<String, PrimitiveProperty> propertiesToProcess = propertiesMatchingNames(processedProperties, getPropertyNames());

        for (PrimitiveProperty property : propertiesToProcess.values()) {
            // Removing and then adding moves each rewritten property to the end of the list, so
            // property order can change.
            processedProperties.remove(property);
            processedProperties.add(updateProperty(property));
        }

        return new ImportedObject(object.getClassName(), object.getPackageName(), processedProperties, object.getCompositeId());
    }

    protected abstract List<String> getPropertyNames();
    protected abstract PrimitiveProperty updateProperty(PrimitiveProperty primitiveProperty);

    public abstract boolean handles(ImportedObject object);
}
