package com.atlassian.studio.confluence.importexport.entityvalidation;

/**
 * An imported object failed a Validator.
 */
public class ValidationException extends Exception
{
    public ValidationException(String message)
    {
        super(message);
    }
}
