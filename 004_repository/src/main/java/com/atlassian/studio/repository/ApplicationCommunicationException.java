/*
 * Records which remote Application a failed network or other communication was with: each
 * constructor stores the application and hands any message or cause to the ResponseException
 * constructor, and getApplication returns it.
 */
package com.atlassian.studio.repository;

import com.atlassian.applinks.Application;
import com.atlassian.sal.api.net.ResponseException;

/**
 * This is thrown when a network or other communications exception occurs when trying to talk to a remote application.
 */
public class ApplicationCommunicationException extends ResponseException
{
    /**
     * Assigned once in every constructor and never checked, so it holds whatever the caller
     * passed, including null.
     */
    private final Application application;

    public ApplicationCommunicationException(Application application)
    {
        this.application = application;
    }

    public ApplicationCommunicationException(Application application, String s)
    {
        super(s);
        this.application = application;
    }

    public ApplicationCommunicationException(Application application, String s, Throwable throwable)
    {
        super(s, throwable);
        this.application = application;
    }

    public ApplicationCommunicationException(Application application, Throwable throwable)
    {
        super(throwable);
        this.application = application;
    }

    public Application getApplication()
    {
        return application;
    }
}
