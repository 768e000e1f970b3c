/*
 * Maps a project's read-only and read-write groups onto the Subversion authz section
 * "/<projectKey>" and back. Each call loads the whole authz text through the accessor into a new
 * SvnAuthManager and edits it in memory. Set and remove then serialise the result and write it
 * back through the accessor. Reading merges root entries into the path entries, and writing
 * revokes on the path any root grant the path does not set. This class never reports or writes a
 * per-path entry for the system-administrators group.
 */
package com.atlassian.studio.repository.svn;

import com.atlassian.applinks.AppLinksManager;
import com.atlassian.applinks.Application;
import com.atlassian.applinks.KeyAssociations;
import com.atlassian.devsuite.svnauth.SvnAuthManager;
import com.atlassian.devsuite.svnauth.SvnAuthManagerImpl;
import com.atlassian.jira.util.IOUtil;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.studio.repository.ApplicationCommunicationException;
import com.atlassian.studio.repository.ApplicationNotFoundException;
import com.atlassian.studio.repository.RepositoryNotFoundException;
import com.atlassian.studio.repository.RepositoryPermissions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SvnRepositoryPermissionsManagerImpl implements SvnRepositoryPermissionsManager
{
  private static final Logger log = Logger.getLogger(SvnRepositoryPermissionsManagerImpl.class);
  private final SvnRepositoryPermissionsAccessor repositoryPermissionsAccessor;
  private static final String READ_ONLY = "r";
  private static final String READ_WRITE = "rw";
  private static final String NONE = "";
  private static final String GROUP_MARKER = "@";

  public SvnRepositoryPermissionsManagerImpl(SvnRepositoryPermissionsAccessor permissionsAccessor)
  {
    repositoryPermissionsAccessor = permissionsAccessor;
  }

  public RepositoryPermissions getPermissions(String projectKey) throws ApplicationNotFoundException
  {
    // Fails with ApplicationNotFoundException when no primary SVN link exists, before the authz
    // text is loaded.
    checkPrimarySubversionNotNull();
    try
    {
      // projectKey is already the SVN key, so the path is built as setPermissions and
      // removePermissions build it.
      String svnPath = "/" + projectKey;
      SvnAuthManager authManager = getAuthManager();
      Map<String,String> rootPerms = authManager.getPermissions(null, "/");
      Map<String,String> perms = authManager.getPermissions(null, svnPath);
      if (perms == null)
      {
        perms = new HashMap<String,String>();
      }
      // Root entries fill in principals the path does not name: root {@a=r, @b=rw} and path
      // {@b=""} merge to {@a=r, @b=""}, which is reported as read-only group a only.
      if (rootPerms != null)
      {
        perms = mergePermissions(rootPerms, perms);
      }
      List<String> readOnlyGroups = new ArrayList<String>();
      List<String> readWriteGroups = new ArrayList<String>();
      populatePermissionsFromMap(perms, readOnlyGroups, readWriteGroups);
      return new RepositoryPermissions(readOnlyGroups, readWriteGroups);
     }
    catch (IOException e)
    {
      throw new RuntimeException("Unable to read repository permissions file", e);
    }
  }

  /**
   * Child entries win, and parent entries are added only for principals the child lacks. The
   * result is a new map, and neither input map is changed.
   */
  private Map<String, String> mergePermissions(Map<String, String> parentPermissions, Map<String, String> childPermissions)
  {
    Map<String,String> mergedPermissions = new HashMap<String,String>(childPermissions);
    for (Map.Entry<String, String> entry : parentPermissions.entrySet())
    {
      if (!mergedPermissions.containsKey(entry.getKey()))
      {
        mergedPermissions.put(entry.getKey(), entry.getValue());
      }
    }
    return mergedPermissions;
  }

  private void checkPrimarySubversionNotNull() throws ApplicationNotFoundException
  {
    if (getSvnBaseUrl() == null)
    {
      throw new ApplicationNotFoundException(Application.SVN);
    }
  }

  protected String getSvnPathForJiraProject(String jiraProjectKey) throws ApplicationNotFoundException
  {
    AppLinksManager alm = ComponentLocator.getComponent(AppLinksManager.class);
    KeyAssociations associations = alm.getKeyAssociations(Application.SVN, jiraProjectKey);
    if (associations.getPrimary() != null)
    {
      return "/" + associations.getPrimary().getRemoteKey();
    }
    throw new ApplicationNotFoundException(Application.SVN);
  }

  /**
   * Null when no primary SVN link is configured; checkPrimarySubversionNotNull relies on that.
   */
  protected String getSvnBaseUrl()
  {
    AppLinksManager alm = ComponentLocator.getComponent(AppLinksManager.class);
    return alm.getPrimaryRemoteUrl(Application.SVN);
  }

  public void setPermissions(String projectKey, RepositoryPermissions permissions) throws ApplicationNotFoundException, RepositoryNotFoundException, ApplicationCommunicationException
  {
    checkPrimarySubversionNotNull();
    String svnPath = "/" + projectKey;
    try
    {
      // Loaded fresh through the accessor, so the edits start from the current stored contents.
      SvnAuthManager authManager = getAuthManager();
      // remove old permissions since we are going to add them all again
      authManager.removeSection(null, svnPath);
      // add read and read-write permissions
      addPermissions(authManager, permissions.getReadOnlyGroups(), svnPath, READ_ONLY);
      addPermissions(authManager, permissions.getReadWriteGroups(), svnPath, READ_WRITE);
      // revoke on this path the root permissions it does not set itself
      normalisePermissions(authManager, svnPath);
      // Reached only when every edit succeeded; if an earlier step throws, the stored authz text
      // is left unchanged.
      writeNewPermissions(authManager);
    }
    catch (IOException e)
    {
      throw new RuntimeException("Unable to access repository permissions file", e);
    }

  }

  private void normalisePermissions(SvnAuthManager authManager, String path)
  {
    Map<String,String> rootPerms = authManager.getPermissions(null, "/");
    if (rootPerms == null)
    {
      // no root permissions so no work to do
      return;
    }
    Map<String,String> pathPerms = authManager.getPermissions(null, path);
    // A path with no section receives a revoke entry for every non-admin root principal.
    if (pathPerms == null)
      pathPerms = Collections.emptyMap();
    for (Map.Entry<String,String> entry : rootPerms.entrySet())
    {
      if (!"@system-administrators".equals(entry.getKey()) && !pathPerms.containsKey(entry.getKey()))
      {
        authManager.setPermisions(null, path, entry.getKey(), NONE);
      }
    }

  }

  /**
   * Unlike get and set, this does not check for an SVN link, and it rewrites the authz text after
   * removeSection whatever that call found.
   */
  public void removePermissions(String projectKey)
  {
    try
    {
      SvnAuthManager authManager = getAuthManager();
      authManager.removeSection(null, "/" + projectKey);
      writeNewPermissions(authManager);
    }
    catch (IOException e)
    {
      throw new RuntimeException("Unable to access repository permissions file", e);
    }
  }

  /**
   * Serialises the whole in-memory configuration to text, logs it at debug level, then replaces
   * the stored contents through the accessor in one write.
   */
  private void writeNewPermissions(SvnAuthManager authManager) throws IOException
  {
    StringWriter writer = new StringWriter();
    try
    {
      authManager.save(new BufferedWriter(writer));
      if (log.isDebugEnabled())
      {
        log.debug("----------- START: SVN permissions---------------------------- ");
        log.debug(writer.toString());
        log.debug("----------- END: SVN permissions---------------------------- ");
      }
      repositoryPermissionsAccessor.writeRepositoryAuthFileData(new StringReader(writer.toString()));
    }
    finally
    {
      IOUtil.shutdownWriter(writer);
    }
  }

  private void addPermissions(SvnAuthManager authManager, Collection<String> names, String path, String permission)
  {
    for (String group : names)
    {
      // Note: system administrators by definition must have permission
      if (!"system-administrators".equals(group))
      {
        authManager.setPermisions(null, path, GROUP_MARKER + group, permission);
      }
    }
  }

  /**
   * The reader is closed even when load throws; the returned manager holds the parsed
   * configuration.
   */
  private SvnAuthManager getAuthManager() throws IOException
  {
    Reader reader = null;
    try
    {
      reader = repositoryPermissionsAccessor.getRepositoryAuthFileData();
      SvnAuthManager authManager = new SvnAuthManagerImpl();
      authManager.load((new BufferedReader(reader)));
      return authManager;
    }
    finally
    {
      IOUtil.shutdownReader(reader);
    }
  }

  private void populatePermissionsFromMap(Map<String, String> perms, List<String> readOnlyGroups, List<String> readWriteGroups)
  {
    for (Map.Entry<String, String> entry : perms.entrySet())
    {
      String principal = entry.getKey();
      String permission = entry.getValue();
      // Note: system administrators by definition must have permission
      if ("@system-administrators".equals(principal))
      {
        continue;
      }
      if (isGroupPrincipal(principal))
      {
        if (READ_ONLY.equals(permission))
        {
          readOnlyGroups.add(principal.substring(GROUP_MARKER.length()));
        }
        else if (READ_WRITE.equals(permission))
        {
          readWriteGroups.add(principal.substring(GROUP_MARKER.length()));
        }
        else if (!NONE.equals(permission))
        {
          throw new IllegalStateException("Unknown subversion permission: " + permission);
        }
      }
      else
      {
        throw new IllegalStateException("User level permissions not yet supported in studio subversion");
      }
    }
  }

  private boolean isGroupPrincipal(String principal)
  {
    // Checks only the first character, so "@dev" is a group principal and "alice" is not.
    return principal.substring(0, GROUP_MARKER.length()).equals(GROUP_MARKER);
  }

}
