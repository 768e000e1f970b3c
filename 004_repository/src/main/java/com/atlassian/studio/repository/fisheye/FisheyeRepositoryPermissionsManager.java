/*
 * Declares the write side of repository visibility: a project key plus read-only and read-write
 * group lists go in. A missing repository, an unmapped application or a failed exchange comes back
 * as a checked exception.
 */
package com.atlassian.studio.repository.fisheye;

import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.studio.repository.ApplicationCommunicationException;
import com.atlassian.studio.repository.ApplicationNotFoundException;
import com.atlassian.studio.repository.RepositoryNotFoundException;
import com.atlassian.studio.repository.RepositoryPermissions;

/**
 * Sets the groups that may see a project's repository in FishEye.
 */
public interface FisheyeRepositoryPermissionsManager
{
  void setPermissions(String projectKey, RepositoryPermissions permissions)
    throws RepositoryNotFoundException, ApplicationNotFoundException, ApplicationCommunicationException, ResponseException;
}
