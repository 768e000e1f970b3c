/*
 * Contract for import checks: handles selects objects to check, and validate rejects one by
 * throwing ValidationException.
 */
package com.atlassian.studio.confluence.importexport.entityvalidation;

import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;

public interface Validator
{
    boolean handles(ImportedObject object);

    void validate(ImportedObject object) throws ValidationException;
}
