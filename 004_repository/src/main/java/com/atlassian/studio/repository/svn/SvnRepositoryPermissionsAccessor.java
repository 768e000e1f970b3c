/*
 * Contract for reading and replacing the whole Subversion authz text, and for getting or setting
 * where that text is stored.
 */
package com.atlassian.studio.repository.svn;

import java.io.IOException;
import java.io.Reader;

public interface SvnRepositoryPermissionsAccessor
{
  Reader getRepositoryAuthFileData() throws IOException;

  void writeRepositoryAuthFileData(Reader data) throws IOException;

  String getSvnAuthFileLocation();

  void setAuthFileLocation(String svnAuthFileLocation);
}
