package com.atlassian.studio.repository;

import java.util.Collection;

/**
 * Used to set and retrieve the repository permissions from the corresponding source control repositories
 */
public interface RepositoryPermissionsManager
{
    /**
     * A group name shared by implementations as one constant.
     */
    static final String IGNORE_SYSADMIN_GROUP = "system-administrators";

    /**
     * Gets the permissions for this repository for all groups.
     * @param projectKey the project key
     * @return the permissions for the repository
     * @throws ApplicationNotFoundException if the remote applications are missing (FE, SVN)
     * @throws ApplicationCommunicationException if there is a network problem communicating with the remote applications
     */
    RepositoryPermissions getPermissions(String projectKey) throws ApplicationNotFoundException, ApplicationCommunicationException;

    /**
     * Set the read only or read/write permissions on a repository. The repository must exist.
     * @param projectKey the project key
     * @param repositoryPermissions the permissions to set
     * @throws ApplicationNotFoundException if the remote applications are missing (FE, SVN)
     * @throws RepositoryNotFoundException if the repository could not be found
     * @throws ApplicationCommunicationException if there is a network problem communicating with the remote applications
     */
    void setPermissions(String projectKey, RepositoryPermissions repositoryPermissions) throws ApplicationNotFoundException, RepositoryNotFoundException, ApplicationCommunicationException;

    /**
     * Synchronises the permissions for a number of repositories
     * @throws ApplicationNotFoundException if the remote applications are missing (FE, SVN)
     * @throws ApplicationCommunicationException if there is a network problem communicating with the remote applications
     */
    void synchroniseProjectPermissions(Collection<String> projectKeys) throws RepositoryNotFoundException, ApplicationNotFoundException, ApplicationCommunicationException;
}
