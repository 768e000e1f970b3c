/*
 * Runs every imported object through a fixed pair of validators. One checks space permissions
 * against the new key; the other checks for entities that cannot be imported. Each validator
 * decides for itself whether it applies. The first ValidationException stops the import as a
 * RuntimeException, and objects that pass are returned unchanged.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.importexport.ImportedObjectPreProcessor;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.studio.confluence.importexport.entityvalidation.NotImportableEntitiesValidator;
import com.atlassian.studio.confluence.importexport.entityvalidation.SpacePermissionValidator;
import com.atlassian.studio.confluence.importexport.entityvalidation.ValidationException;
import com.atlassian.studio.confluence.importexport.entityvalidation.Validator;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Validates that the import actions do not manipulate anything outside
 * the scope of the space being imported.
 */
public class ValidateScopeSpaceImportPreProcessor implements ImportedObjectPreProcessor
{

    private final String newKey;
    private final List<Validator> validators;

    public ValidateScopeSpaceImportPreProcessor(String newKey) {
        this.newKey = newKey;
        // The permission validator runs first, so it is its failure that gets reported when both
        // would reject an object.
        this.validators = Lists.newArrayList(
                new SpacePermissionValidator(newKey),
                new NotImportableEntitiesValidator()
        );
    }

    public boolean handles(ImportedObject importedObject) {
        // Accepts all objects so each one reaches the validators, which do their own filtering.
        return true;
    }

    public ImportedObject process(ImportedObject importedObject) {
        for(Validator validator : validators) {
            if(validator.handles(importedObject)) {
                try {
                    validator.validate(importedObject);
                } catch(ValidationException validationException) {
                    // Turned into an unchecked exception because process declares none. The
                    // validation exception is kept as the cause.
                    throw new RuntimeException("The scope of the import extends outside of the space.", validationException);
                }
            }
        }

        // Validation never changes or drops an object.
        return importedObject;
    }

}
