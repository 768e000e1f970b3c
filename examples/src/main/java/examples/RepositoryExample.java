/*
 * Runs one repository-permission job (get, set, sync, upgrade, remove or location) against a host
 * assembled in memory, then prints the resulting authz file and the state of each FishEye
 * repository. main first registers the app links, projects and SAL components in the static
 * ManagerFactory and ComponentLocator registries, and only then builds the Subversion, FishEye and
 * delegating managers and registers those too. The job runs inside a try-with-resources block, so
 * the FisheyeAdminServer is closed after the final printout or when a job throws.
 */
package examples;

import com.atlassian.applinks.AppLinksManager;
import com.atlassian.applinks.Application;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.studio.repository.DelegatingRepositoryPermissionsManagerImpl;
import com.atlassian.studio.repository.RepositoryPermissions;
import com.atlassian.studio.repository.RepositoryPermissionsManager;
import com.atlassian.studio.repository.fisheye.FisheyeAdminApiHelper;
import com.atlassian.studio.repository.fisheye.FisheyeRepositoryPermissionsAccessorImpl;
import com.atlassian.studio.repository.fisheye.FisheyeRepositoryPermissionsManager;
import com.atlassian.studio.repository.fisheye.FisheyeRepositoryPermissionsManagerImpl;
import com.atlassian.studio.repository.svn.DummySvnRepositoryPermissionsAccessor;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsAccessor;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsAccessorImpl;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsManager;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsManagerImpl;
import com.atlassian.studio.repository.upgrade.UpgradeTo_v001;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import stubs.fisheye.FisheyeAdminServer;

/**
 * Repository permissions as the issue tracker runs them.
 * Arguments: AUTHZ_FILE|dummy FISHEYE_REPOS JOB ARGS..., FISHEYE_REPOS a comma list of the repositories the FishEye
 * stand-in holds (running), JOB one of: get KEY... | set KEY READ_ONLY_GROUPS READ_WRITE_GROUPS (comma lists, - for
 * none) | sync KEY... | upgrade KEY... | remove KEY | location [NEW_AUTHZ_FILE].
 * The FishEye admin password is read from studio.properties in studio.home (examples/data/004 when not set).
 */
public class RepositoryExample
{
  public static void main(String[] args) throws Exception
  {
    // configure() attaches a console appender to the root logger; the level is set afterwards so
    // that DEBUG output is dropped.
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);
    // The default studio.home must be in place before adminPassword() reads it, and that call
    // comes before the server is created.
    if (System.getProperty("studio.home") == null)
    {
      System.setProperty("studio.home", "examples/data/004");
    }
    // With fewer than three arguments this throws ArrayIndexOutOfBoundsException before anything
    // is set up.
    String job = args[2];
    // For "set TEAM dev,qa -", keys starts as [TEAM, dev,qa, -]; it is copied into a new list so
    // that it can be narrowed below.
    List<String> keys = new ArrayList<>(Arrays.asList(args).subList(3, args.length));
    if (job.equals("set") || job.equals("location"))
    {
      // set and location use at most one key, so the group lists or the new path are not turned
      // into projects by the loop below. [TEAM, dev,qa, -] becomes [TEAM], and an empty list stays
      // empty because min(1, 0) is 0.
      keys = keys.subList(0, Math.min(1, keys.size()));
    }

    // The host: FishEye, the links to it and to Subversion, SAL components, projects
    String password = adminPassword();
    try (FisheyeAdminServer fisheye = new FisheyeAdminServer(password))
    {
      // The isEmpty check is needed because "".split(",") yields one empty string, which would
      // register a repository with an empty name.
      List<String> repositories = args[1].isEmpty() ? Collections.<String>emptyList() : Arrays.asList(args[1].split(","));
      repositories.forEach(fisheye::addRepository);
      AppLinksManager appLinks = new AppLinksManager();
      appLinks.setPrimaryRemoteUrl(Application.FISHEYE, fisheye.getBaseUrl());
      // The Subversion URL is fixed on loopback, while FishEye's comes from the running server.
      appLinks.setPrimaryRemoteUrl(Application.SVN, "http://127.0.0.1/svn");
      ProjectManager projects = new ProjectManager();
      for (String key : keys)
      {
        // Each key is linked to the same key in both applications and is created as a project, so
        // every job sees a consistent project.
        appLinks.addKeyAssociation(Application.SVN, key, key);
        appLinks.addKeyAssociation(Application.FISHEYE, key, key);
        projects.createProject(key, "Project " + key);
      }
      ManagerFactory.setProjectManager(projects);
      ComponentLocator.setComponent(AppLinksManager.class, appLinks);
      ComponentLocator.setComponent(PluginSettingsFactory.class, new PluginSettingsFactory());
      ComponentLocator.setComponent(RequestFactory.class, new RequestFactory<>());
      ComponentLocator.setComponent(I18nResolver.class, new I18nResolver());

      // The plug-in's components
      SvnRepositoryPermissionsAccessor svnAccessor;
      // The literal "dummy" selects the dummy accessor. Any other value is treated as an authz
      // file path and made absolute.
      if (args[0].equals("dummy"))
      {
        svnAccessor = new DummySvnRepositoryPermissionsAccessor();
      }
      else
      {
        svnAccessor = new SvnRepositoryPermissionsAccessorImpl();
        svnAccessor.setAuthFileLocation(new File(args[0]).getAbsolutePath());
      }
      SvnRepositoryPermissionsManager svnManager = new SvnRepositoryPermissionsManagerImpl(svnAccessor);
      FisheyeRepositoryPermissionsManager fisheyeManager =
        new FisheyeRepositoryPermissionsManagerImpl(new FisheyeRepositoryPermissionsAccessorImpl(appLinks));
      DelegatingRepositoryPermissionsManagerImpl manager = new DelegatingRepositoryPermissionsManagerImpl();
      ComponentLocator.setComponent(SvnRepositoryPermissionsManager.class, svnManager);
      ComponentLocator.setComponent(FisheyeRepositoryPermissionsManager.class, fisheyeManager);
      ComponentLocator.setComponent(RepositoryPermissionsManager.class, manager);

      switch (job)
      {
        case "get":
          for (String key : keys)
          {
            System.out.println(key + ": " + manager.getPermissions(key));
          }
          break;
        case "set":
          // The group lists are read from args[4] and args[5], not from keys, and "-" stands for
          // no groups. If either argument is missing, this throws ArrayIndexOutOfBoundsException.
          manager.setPermissions(keys.get(0), new RepositoryPermissions(groups(args[4]), groups(args[5])));
          break;
        case "sync":
          // sync receives every key given, unlike set, remove and location.
          manager.synchroniseProjectPermissions(keys);
          break;
        case "upgrade":
          System.out.println("upgrade messages: " + new UpgradeTo_v001().doUpgrade());
          break;
        case "remove":
          // Removal goes first through the Subversion manager and then through the FishEye admin
          // API with the admin password. keys.get(0) throws if no key was given.
          svnManager.removePermissions(keys.get(0));
          FisheyeAdminApiHelper.removeRepository(fisheye.getBaseUrl(), password, keys.get(0));
          break;
        case "location":
          System.out.println("authz file: " + svnAccessor.getSvnAuthFileLocation());
          if (!keys.isEmpty())
          {
            svnAccessor.setAuthFileLocation(new File(keys.get(0)).getAbsolutePath());
            System.out.println("authz file now: " + svnAccessor.getSvnAuthFileLocation());
          }
          break;
        default:
          // An unknown job throws after the whole set-up has run, so nothing further is printed.
          throw new IllegalArgumentException("Unknown job " + job);
      }

      // This printout runs after every job that succeeds, including get.
      System.out.println("--- authz file " + svnAccessor.getSvnAuthFileLocation() + " ---");
      try (BufferedReader reader = new BufferedReader(svnAccessor.getRepositoryAuthFileData()))
      {
        reader.lines().forEach(System.out::println);
      }
      System.out.println("--- FishEye stand-in ---");
      // The loop walks the repository names from the arguments, not the server's current list, so
      // any that were removed show as "removed".
      for (String repository : repositories)
      {
        System.out.println(repository + ": " + (fisheye.hasRepository(repository)
          ? fisheye.getState(repository) + ", security: " + fisheye.getSecurity(repository) : "removed"));
      }
    }
  }

  private static List<String> groups(String list)
  {
    // "-" gives an empty list, and "dev,qa" gives [dev, qa].
    return list.equals("-") ? Collections.<String>emptyList() : Arrays.asList(list.split(","));
  }

  /** The password FishEye was provisioned with, from the same studio.properties. */
  private static String adminPassword() throws Exception
  {
    // The system properties act as defaults, so a -D value is used when the file is missing or
    // lacks the key. A value in the file overrides it, and the result is "" when neither has one.
    Properties properties = new Properties(System.getProperties());
    File file = new File(System.getProperty("studio.home"), "studio.properties");
    if (file.exists())
    {
      try (InputStream in = new FileInputStream(file))
      {
        properties.load(in);
      }
    }
    return properties.getProperty("applinks.fisheye.admin.password", "");
  }
}
