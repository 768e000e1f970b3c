package com.atlassian.studio.repository;

import com.atlassian.sal.api.net.ResponseException;

/**
 * This is thrown when an operation can not be completed because the repository cannot be found on the remote application
 */
public class RepositoryNotFoundException extends ResponseException
{
    public RepositoryNotFoundException(String repositoryKey)
    {
        // The repository key becomes the message and is the only detail kept.
        super(repositoryKey);
    }
}
