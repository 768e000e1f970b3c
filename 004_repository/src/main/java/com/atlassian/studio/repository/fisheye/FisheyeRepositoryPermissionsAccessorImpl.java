/*
 * Sends a repository's security configuration to the Fisheye server linked as the primary FISHEYE
 * application. On each write it resolves that server's base URL through the application-links
 * manager and reads the admin password from studio.properties. It then hands both, with the data,
 * to FisheyeAdminApiHelper, which issues the authenticated PUT. Nothing is cached, so a changed
 * link or properties file takes effect on the next write.
 */
package com.atlassian.studio.repository.fisheye;

import com.atlassian.applinks.AppLinksManager;
import com.atlassian.applinks.Application;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.studio.repository.ApplicationNotFoundException;
import com.opensymphony.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FisheyeRepositoryPermissionsAccessorImpl implements FisheyeRepositoryPermissionsAccessor
{
  private static final Logger log = Logger.getLogger(FisheyeRepositoryPermissionsAccessorImpl.class);
  private final AppLinksManager appLinksManager;

  public FisheyeRepositoryPermissionsAccessorImpl(AppLinksManager appLinksManager)
  {
    this.appLinksManager = appLinksManager;
  }

  /**
   * For the specified repositoryKey, write data as its security configuration.
   *
   * @throws ApplicationNotFoundException
   * @throws ResponseException
   */
  public void writeRepositoryAuthFileData(String repositoryKey, Reader data) throws ApplicationNotFoundException, ResponseException
  {
    // Arguments are evaluated left to right, so a missing link raises ApplicationNotFoundException
    // before the properties file is read. The helper reads the data to its end.
    FisheyeAdminApiHelper.writeSecurityConfig(getFisheyeBaseUrl(), getMagicAdminPassword(), repositoryKey, data);
  }

  /**
   * Get the base URL for the JIRA Studio Fisheye instance.
   *
   * @return base URL of the Fisheye instance
   *
   * @throws ApplicationNotFoundException if the Fisheye instance could not be found
   */
  private String getFisheyeBaseUrl() throws ApplicationNotFoundException
  {
    String baseUrl = this.appLinksManager.getPrimaryRemoteUrl(Application.FISHEYE);

    // A null URL means no primary Fisheye link is configured; failing here keeps the text "null"
    // from being prefixed to the admin API path.
    if (baseUrl == null)
    {
      throw new ApplicationNotFoundException(Application.FISHEYE);
    }

    return baseUrl;
  }
  
  /**
   * @return the fisheye admin password from the STUDIO_HOME/studio.properties file
   */
  private String getMagicAdminPassword()
  {
    String studioHome = System.getProperty("studio.home");
    // System properties act as defaults, so a JVM-level applinks.fisheye.admin.password is used
    // when the file is missing or lacks the key; values loaded from the file override them.
    Properties studioProperties = new Properties(System.getProperties());
    if (studioHome != null)
    {
      File studioHomeDir = new File(studioHome);
      
      if (studioHomeDir.exists() && studioHomeDir.canRead())
      {
        File studioPropertiesFile = new File(studioHomeDir, "studio.properties");
        
        if (studioPropertiesFile.exists() && studioPropertiesFile.canRead())
        {
          // A read failure is only logged; the method still goes on to the password check below,
          // which decides whether to fail.
          try (FileInputStream in = new FileInputStream(studioPropertiesFile))
          {
            studioProperties.load(in);
          }
          catch (IOException ioe)
          {
            log.fatal("Error occured loading studio properties from " + studioPropertiesFile.getAbsolutePath());
          }
        }
        else
        {
          log.fatal("Can not find studio properties file at " + studioPropertiesFile.getAbsolutePath());
        }
      }
      else
      {
        log.fatal("Can not find studio home directory at " + studioHomeDir.getAbsolutePath());
      }
    }
    else
    {
      log.fatal("Can not load properties because studio.home is not set");
    }
    
    String password = studioProperties.getProperty("applinks.fisheye.admin.password", null);
    
    // Whichever lookup step above failed, a missing or unset password ends here with
    // IllegalStateException rather than sending a request without credentials.
    if (!TextUtils.stringSet(password))
    {
      throw new IllegalStateException("FishEye admin password not set");
    }
    
    return password;
  }

}
