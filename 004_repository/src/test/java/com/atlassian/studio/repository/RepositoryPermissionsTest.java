/*
 * Exercises the repository permission managers end to end, against a local admin server and a
 * temporary authz file. Before each test, setUp writes the authz file and studio.properties under
 * a temporary studio home. It also maps keys ABC and DEF for both SVN and FISHEYE and registers
 * every collaborator in the static ComponentLocator, so managers built here and managers found
 * through the locator share one state. The tests expect the FISHEYE security to be written before
 * the SVN section, system-administrators to be dropped on read, and root-section groups to act as
 * defaults that a project section can override.
 */
package com.atlassian.studio.repository;

import com.atlassian.applinks.AppLinksManager;
import com.atlassian.applinks.Application;
import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.studio.repository.fisheye.FisheyeAdminApiHelper;
import com.atlassian.studio.repository.fisheye.FisheyeRepositoryPermissionsAccessorImpl;
import com.atlassian.studio.repository.fisheye.FisheyeRepositoryPermissionsManager;
import com.atlassian.studio.repository.fisheye.FisheyeRepositoryPermissionsManagerImpl;
import com.atlassian.studio.repository.svn.DummySvnRepositoryPermissionsAccessor;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsAccessorImpl;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsManager;
import com.atlassian.studio.repository.svn.SvnRepositoryPermissionsManagerImpl;
import com.atlassian.studio.repository.upgrade.UpgradeTo_v001;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.fisheye.FisheyeAdminServer;

import static org.junit.Assert.*;

public class RepositoryPermissionsTest
{
  /**
   * Fixture authz: the root section grants system-administrators rw and users r, and an [/ABC]
   * section grants dev rw. DEF has no section of its own.
   */
  private static final String AUTHZ = "[groups]\ndev = alice\n\n[/]\n@system-administrators = rw\n@users = r\n\n[/ABC]\n@dev = rw\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private FisheyeAdminServer fisheye;
  /**
   * Kept in a field so a test can shorten its socket timeout; setUp registers this same instance
   * in the locator.
   */
  private RequestFactory<?> requestFactory = new RequestFactory<>();
  private File authz;
  private SvnRepositoryPermissionsAccessorImpl svnAccessor = new SvnRepositoryPermissionsAccessorImpl();
  private SvnRepositoryPermissionsManager svnManager = new SvnRepositoryPermissionsManagerImpl(svnAccessor);
  /**
   * Created before setUp registers the SVN and FISHEYE managers in ComponentLocator, so it must
   * find them there at call time rather than at construction.
   */
  private DelegatingRepositoryPermissionsManagerImpl manager = new DelegatingRepositoryPermissionsManagerImpl();

  @Before
  public void setUp() throws Exception
  {
    // studioProperties writes the same password so calls authenticate; a test can rewrite it later
    // to force a 401.
    fisheye = new FisheyeAdminServer("secret");
    fisheye.addRepository("ABC");
    studioProperties("secret");
    // studio.home points at the temporary folder, where studioProperties has just written
    // studio.properties.
    System.setProperty("studio.home", tmp.getRoot().getPath());
    AppLinksManager appLinks = new AppLinksManager();
    appLinks.setPrimaryRemoteUrl(Application.SVN, "http://127.0.0.1/svn");
    appLinks.setPrimaryRemoteUrl(Application.FISHEYE, fisheye.getBaseUrl());
    // DEF is mapped for both applications but the server only holds ABC, which gives the
    // missing-repository case; XYZ is left unmapped.
    for (String key : Arrays.asList("ABC", "DEF"))
    {
      appLinks.addKeyAssociation(Application.SVN, key, key);
      appLinks.addKeyAssociation(Application.FISHEYE, key, key);
    }
    ComponentLocator.setComponent(AppLinksManager.class, appLinks);
    ComponentLocator.setComponent(PluginSettingsFactory.class, new PluginSettingsFactory());
    ComponentLocator.setComponent(RequestFactory.class, requestFactory);
    ComponentLocator.setComponent(I18nResolver.class, new I18nResolver());
    authz = tmp.newFile("authz");
    write(AUTHZ);
    // The accessor is pointed at the temporary authz file, so every read and write in these tests
    // goes there.
    svnAccessor.setAuthFileLocation(authz.getPath());
    ComponentLocator.setComponent(SvnRepositoryPermissionsManager.class, svnManager);
    ComponentLocator.setComponent(FisheyeRepositoryPermissionsManager.class,
      new FisheyeRepositoryPermissionsManagerImpl(new FisheyeRepositoryPermissionsAccessorImpl(appLinks)));
    ComponentLocator.setComponent(RepositoryPermissionsManager.class, manager);
  }

  @After
  public void tearDown()
  {
    fisheye.close();
    // ComponentLocator entries are not cleared here; the next setUp overwrites them.
    System.clearProperty("studio.home");
  }

  @Test
  public void getMergesRootEntriesWithoutSystemAdministrators() throws Exception
  {
    // Root-section groups appear in each project's result: ABC gets users read-only from [/] and
    // dev read-write from its own section. system-administrators from [/] is left out of both
    // lists.
    assertEquals(perms(Collections.singletonList("users"), Collections.singletonList("dev")), manager.getPermissions("ABC"));
    assertEquals(perms(Collections.singletonList("users"), Collections.<String>emptyList()), manager.getPermissions("DEF"));
    try
    {
      // XYZ has no SVN key association, so the failure names the SVN application.
      manager.getPermissions("XYZ");
      fail();
    }
    catch (ApplicationNotFoundException e)
    {
      assertEquals(Application.SVN, e.getApplication());
    }
  }

  @Test
  public void setWritesFisheyeThenNormalisedSvnSection() throws Exception
  {
    manager.setPermissions("ABC", perms(Arrays.asList("qa", "system-administrators"), Collections.singletonList("dev")));

    // The FISHEYE security lists each group from both lists once, in name order: dev, qa,
    // system-administrators.
    assertEquals("<security>\n   <required-groups>\n      <group name=\"dev\"/>\n      <group name=\"qa\"/>\n"
      + "      <group name=\"system-administrators\"/>\n   </required-groups>\n</security>\n", fisheye.getSecurity("ABC").trim() + "\n");
    // The SVN section gets qa as r and dev as rw. system-administrators, already rw at the root,
    // is not written, and users gets an empty grant so the root read no longer applies to ABC.
    assertEquals("[groups]\ndev = alice\n\n[/]\n@system-administrators = rw\n@users = r\n\n[/ABC]\n@qa = r\n@dev = rw\n@users =\n", read(authz));
    // The previous file content is kept beside it under a .bak suffix.
    assertEquals(AUTHZ, read(new File(authz.getPath() + ".bak")));
    // Reading back shows that the empty users entry removed the root default and that
    // system-administrators is filtered out again.
    assertEquals(perms(Collections.singletonList("qa"), Collections.singletonList("dev")), manager.getPermissions("ABC"));
  }

  @Test
  public void getReadsTheSectionSetWritesWhenSvnKeyDiffers() throws Exception
  {
    // GHI uses a different SVN key (ghi-repo) and the existing FISHEYE repository ABC, so the
    // section name comes from the SVN mapping, not from the project key.
    AppLinksManager appLinks = ComponentLocator.getComponent(AppLinksManager.class);
    appLinks.addKeyAssociation(Application.SVN, "GHI", "ghi-repo");
    appLinks.addKeyAssociation(Application.FISHEYE, "GHI", "ABC");
    manager.setPermissions("GHI", perms(Collections.singletonList("qa"), Collections.<String>emptyList()));
    assertTrue(read(authz).contains("[/ghi-repo]\n@qa = r\n"));
    assertEquals(perms(Collections.singletonList("qa"), Collections.<String>emptyList()), manager.getPermissions("GHI"));
  }

  @Test
  public void setFailsOnFisheyeErrorsBeforeTouchingSvn() throws Exception
  {
    try
    {
      // DEF is mapped but absent on the server; the exception message is the project key.
      manager.setPermissions("DEF", perms(Collections.singletonList("qa"), Collections.<String>emptyList()));
      fail();
    }
    catch (RepositoryNotFoundException e)
    {
      assertEquals("DEF", e.getMessage());
    }
    // studio.properties is read again on each call, so changing the password here makes the next
    // request fail with 401.
    studioProperties("wrong");
    try
    {
      manager.setPermissions("ABC", perms(Collections.singletonList("qa"), Collections.<String>emptyList()));
      fail();
    }
    catch (ApplicationCommunicationException e)
    {
      assertEquals(Application.FISHEYE, e.getApplication());
      assertTrue(e.getMessage(), e.getMessage().contains("(401)"));
    }
    // Neither failure changed the authz file: the SVN write only happens after the FISHEYE write
    // succeeds.
    assertEquals(AUTHZ, read(authz));
  }

  @Test
  public void svnRejectsUnknownPermissionAndUserPrincipal() throws Exception
  {
    // An unknown permission string and a grant to a user instead of an @group both make reading
    // the section fail.
    for (String entry : Arrays.asList("@dev = rwx", "alice = r"))
    {
      write("[/ABC]\n" + entry + "\n");
      try
      {
        manager.getPermissions("ABC");
        fail(entry);
      }
      catch (IllegalStateException expected)
      {
      }
    }
  }

  @Test
  public void syncCopiesSvnToFisheyeSkippingMissingAndUnmapped() throws Exception
  {
    // DEF (absent on the server) and XYZ (unmapped) are passed over without an exception, and ABC
    // after them is still synchronised.
    manager.synchroniseProjectPermissions(Arrays.asList("DEF", "XYZ", "ABC"));
    // The FISHEYE copy includes the root default users as well as the section's dev.
    assertTrue(fisheye.getSecurity("ABC").contains("<group name=\"dev\"/>"));
    assertTrue(fisheye.getSecurity("ABC").contains("<group name=\"users\"/>"));
  }

  @Test
  public void syncRetriesAfterReadTimeOut() throws Exception
  {
    // With a 300 ms read timeout and the server told to delay its answers, the first attempt times
    // out, so qa only arrives if the sync retries.
    requestFactory.setSoTimeout(300);
    fisheye.delayAnswers(1, 1000);
    // The file is replaced by a bare [/ABC] section, so qa can only come from this content.
    write("[/ABC]\n@qa = r\n");
    manager.synchroniseProjectPermissions(Collections.singletonList("ABC"));
    assertTrue(fisheye.getSecurity("ABC").contains("<group name=\"qa\"/>"));
  }

  @Test
  public void upgradeTaskSyncsEveryProjectAndReportsFailure() throws Exception
  {
    ProjectManager projects = new ProjectManager();
    projects.createProject("ABC", "Alpha");
    ManagerFactory.setProjectManager(projects);
    // A successful upgrade returns null rather than an empty collection.
    assertNull(new UpgradeTo_v001().doUpgrade());
    assertTrue(fisheye.getSecurity("ABC").contains("<group name=\"dev\"/>"));

    // With the wrong password the upgrade does not throw: it returns messages, the first keyed
    // upgrade.failed and carrying the 401 status text as its first argument.
    studioProperties("wrong");
    Collection<Message> messages = new UpgradeTo_v001().doUpgrade();
    Message message = messages.iterator().next();
    assertEquals("upgrade.failed", message.getKey());
    assertTrue(message.getArguments()[0].toString().contains("(401)"));
  }

  @Test
  public void queueRefusesCallerWhenFull() throws Exception
  {
    // A separate manager built with its own constructor arguments, so the limit under test applies
    // to it alone.
    DelegatingRepositoryPermissionsManagerImpl small = new DelegatingRepositoryPermissionsManagerImpl(1, 100);
    fisheye.delayAnswers(1, 1500);
    Thread busy = new Thread(() -> {
      try
      {
        small.setPermissions("ABC", perms(Collections.singletonList("qa"), Collections.<String>emptyList()));
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
    busy.start();
    // The pause lets the background setPermissions start and wait on the delayed server before the
    // second call is made.
    Thread.sleep(400);
    try
    {
      // The second call is refused while the first still occupies the manager, and the error names
      // the JIRA application.
      small.getPermissions("ABC");
      fail();
    }
    catch (ApplicationCommunicationException e)
    {
      assertEquals(Application.JIRA, e.getApplication());
    }
    // join waits for the background write, so tearDown does not close the server under it.
    busy.join();
  }

  @Test
  public void removeSvnSectionAndStopThenDeleteFisheyeRepository() throws Exception
  {
    // Removing drops the [/ABC] header and its entries; the groups and root sections stay as they
    // were.
    svnManager.removePermissions("ABC");
    assertEquals("[groups]\ndev = alice\n\n[/]\n@system-administrators = rw\n@users = r\n\n", read(authz));

    FisheyeAdminApiHelper.removeRepository(fisheye.getBaseUrl(), "secret", "ABC");
    assertFalse(fisheye.hasRepository("ABC"));
  }

  @Test
  public void authFileLocationAndInMemoryAccessor() throws Exception
  {
    // A fresh PluginSettingsFactory holds no stored location, so the accessor falls back to its
    // default instead of the path set in setUp.
    ComponentLocator.setComponent(PluginSettingsFactory.class, new PluginSettingsFactory());
    assertEquals(SvnRepositoryPermissionsAccessorImpl.DEFAULT_CONFIG_FILE_LOCATION, svnAccessor.getSvnAuthFileLocation());

    SvnRepositoryPermissionsManager dummy = new SvnRepositoryPermissionsManagerImpl(new DummySvnRepositoryPermissionsAccessor());
    // The in-memory accessor goes through the same manager rules: system-administrators given
    // read-write is not returned on read.
    dummy.setPermissions("ABC", perms(Collections.singletonList("qa"), Collections.singletonList("system-administrators")));
    assertEquals(perms(Collections.singletonList("qa"), Collections.<String>emptyList()), dummy.getPermissions("ABC"));
  }

  private static RepositoryPermissions perms(List<String> readOnly, List<String> readWrite)
  {
    // Read-only groups come first and read-write groups second.
    return new RepositoryPermissions(readOnly, readWrite);
  }

  private void studioProperties(String password) throws Exception
  {
    // Overwrites studio.properties in the studio home with only the admin password entry.
    Files.writeString(new File(tmp.getRoot(), "studio.properties").toPath(), "applinks.fisheye.admin.password=" + password + "\n");
  }

  private void write(String content) throws Exception
  {
    // Replaces the whole authz file, so a test sees only this content.
    Files.writeString(authz.toPath(), content);
  }

  private static String read(File file) throws Exception
  {
    return Files.readString(file.toPath());
  }
}
