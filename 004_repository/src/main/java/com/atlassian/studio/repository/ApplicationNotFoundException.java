package com.atlassian.studio.repository;

import com.atlassian.applinks.Application;

/**
* This exception is thrown when an operation can not be completed by a remote application because it is not installed
*/
public class ApplicationNotFoundException extends Exception
{
    private final Application application;

    public ApplicationNotFoundException(Application application)
    {
        // The display name becomes the message, so a null application fails here with a
        // NullPointerException.
        super(application.getDisplayName());
        this.application = application;
    }

    public Application getApplication()
    {
        return application;
    }
}
