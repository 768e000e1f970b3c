/*
 * Removes decorator objects from a space import. Any object whose full class name matches
 * PersistentDecorator is handled, logged as a warning with its details, and dropped, so the rest
 * of the import can still succeed.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.core.PersistentDecorator;
import com.atlassian.confluence.importexport.ImportedObjectPreProcessor;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SilentlyIgnoreDecoratorsSpaceImportPreProcessor implements ImportedObjectPreProcessor
{
    private static final Logger log = LoggerFactory.getLogger(SilentlyIgnoreDecoratorsSpaceImportPreProcessor.class);
    private static final String DECORATOR_CANONICAL_NAME = PersistentDecorator.class.getCanonicalName();

    public boolean handles(ImportedObject importedObject)
    {
        // Package and class name are joined with a dot because ImportedObject keeps them apart,
        // while the canonical name holds both.
        return DECORATOR_CANONICAL_NAME.equals(importedObject.getPackageName() + "." + importedObject.getClassName());
    }

    public ImportedObject process(ImportedObject importedObject)
    {
        log.warn("A decorator was silently ignored. The import will be marked as successful. It is not possible to import decorators using the Space Importer. If required, use the backup/restore feature as a System Administrator. Details of the decorator: " + importedObject.toString());
        // Null drops the object instead of failing the import.
        return null;
    }
}
