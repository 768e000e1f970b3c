/*
 * Declares one write operation that sends a repository's security configuration, read as
 * characters from a Reader, to the remote application by repository key.
 */
package com.atlassian.studio.repository.fisheye;

import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.studio.repository.ApplicationNotFoundException;

import java.io.Reader;

/**
 * Writes a repository's security configuration to FishEye.
 */
public interface FisheyeRepositoryPermissionsAccessor
{
  void writeRepositoryAuthFileData(String repositoryKey, Reader data) throws ApplicationNotFoundException, ResponseException;
}
