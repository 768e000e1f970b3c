/*
 * Reads and replaces the Subversion authz file whose path is kept in global plugin settings,
 * falling back to a fixed default path. A write streams the new text to a temp file in the same
 * directory and copies the current file to a .bak file. It then deletes the current file and
 * renames the temp file into its place.
 */
package com.atlassian.studio.repository.svn;

import com.atlassian.core.util.FileUtils;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;

public class SvnRepositoryPermissionsAccessorImpl implements SvnRepositoryPermissionsAccessor
{
  private static final Logger log = Logger.getLogger(SvnRepositoryPermissionsAccessorImpl.class);
  public static final String DEFAULT_CONFIG_FILE_LOCATION = "/data/jirastudio/svn/root/conf/authz";
  private static final String SVN_AUTH_FILE_KEY = "com.atlassian.studio.repository.svn-auth-file-location";

  public Reader getRepositoryAuthFileData() throws IOException
  {
    // The caller owns the returned reader and must close it.
    return new FileReader(getSvnAuthFileLocation());
  }

  public void writeRepositoryAuthFileData(Reader data) throws IOException
  {
    File currentFile = new File(getSvnAuthFileLocation());
    // The temp file sits beside the target so the later rename stays within one directory; the
    // suffix has no dot, so generated names end directly in "txt".
    File tempFile = File.createTempFile("repository-permissions", "txt", currentFile.getParentFile());
    FileWriter out = new FileWriter(tempFile);
    try
    {
      try
      {
        char[] buf = new char[1024];
        int charsRead;
        while ((charsRead = data.read(buf)) >= 0)
        {
          out.write(buf, 0, charsRead);
        }
      }
      finally
      {
        out.close();
      }

      // Save old file as a backup
      File backupFile = new File(getSvnAuthFileLocation() + ".bak");
      if (backupFile.exists())
      {
        backupFile.delete();
      }
      // The copy runs before the current file is deleted, so the previous contents survive in the
      // .bak file if the rename below fails.
      FileUtils.copyFile(currentFile, backupFile);

      // Do the save of the new file, deleting the old file before moving the temp file into place
      log.debug("Saving auth file to " + getSvnAuthFileLocation());
      if (currentFile.exists())
      {
        currentFile.delete();
      }
      // renameTo signals failure only by returning false, so that result is turned into an
      // IOException here.
      if (!tempFile.renameTo(currentFile))
      {
        throw new IOException("Unable to move temp config file " + tempFile.getCanonicalPath() + " into correct location " + currentFile.getCanonicalPath());
      }
    }
    finally
    {
      // Cleans up the temp file when any step above threw; after a successful rename the temp path
      // no longer exists.
      if (tempFile.exists())
      {
        tempFile.delete();
      }
    }
  }

  public String getSvnAuthFileLocation()
  {
    PluginSettings settings = getGlobalSettings();
    String configuredFilePath = (String) settings.get(SVN_AUTH_FILE_KEY);
    // An unset setting means the default path; setAuthFileLocation stores the value this method
    // reads back.
    return configuredFilePath == null ? DEFAULT_CONFIG_FILE_LOCATION : configuredFilePath;
  }

  public void setAuthFileLocation(String svnAuthFileLocation)
  {
    PluginSettings settings = getGlobalSettings();
    settings.put(SVN_AUTH_FILE_KEY, svnAuthFileLocation);
  }

  private PluginSettings getGlobalSettings()
  {
    PluginSettingsFactory settingsFactory = ComponentLocator.getComponent(PluginSettingsFactory.class);
    return settingsFactory.createGlobalSettings();
  }
}
