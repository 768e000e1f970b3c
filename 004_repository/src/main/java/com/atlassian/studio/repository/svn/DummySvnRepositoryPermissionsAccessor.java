/*
 * Keeps Subversion authz text in memory instead of in a file, starting with a root section that
 * gives the system-administrators group rw. Each write replaces the whole text, and later reads
 * return it.
 */
package com.atlassian.studio.repository.svn;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

public class DummySvnRepositoryPermissionsAccessor implements SvnRepositoryPermissionsAccessor
{
  private String inMemoryFile = "[/]\n@system-administrators = rw\n";

  public Reader getRepositoryAuthFileData() throws IOException
  {
    return new StringReader(inMemoryFile);
  }

  public void writeRepositoryAuthFileData(Reader data) throws IOException
  {
    StringWriter writer = new StringWriter();
    char[] buf = new char[1024];
    int charsRead = 0;
    while ((charsRead = data.read(buf)) != -1)
    {
      writer.write(buf, 0, charsRead);
    }
    inMemoryFile = writer.toString();
  }

  /**
   * No file backs this store, so the location is null and setAuthFileLocation ignores its
   * argument.
   */
  public String getSvnAuthFileLocation()
  {
    return null;
  }

  public void setAuthFileLocation(String svnAuthFileLocation)
  {
  }
}
