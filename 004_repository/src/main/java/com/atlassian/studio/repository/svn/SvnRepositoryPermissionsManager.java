/*
 * Contract for reading, replacing and removing the Subversion group permissions of the repository
 * path named by a project key, expressed as read-only and read-write group lists.
 */
package com.atlassian.studio.repository.svn;

import com.atlassian.studio.repository.ApplicationCommunicationException;
import com.atlassian.studio.repository.ApplicationNotFoundException;
import com.atlassian.studio.repository.RepositoryNotFoundException;
import com.atlassian.studio.repository.RepositoryPermissions;

public interface SvnRepositoryPermissionsManager
{
  void removePermissions(String projectKey);

  RepositoryPermissions getPermissions(String projectKey) throws ApplicationNotFoundException;

  void setPermissions(String projectKey, RepositoryPermissions permissions) throws ApplicationNotFoundException, RepositoryNotFoundException, ApplicationCommunicationException;
}
