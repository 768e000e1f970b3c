/*
 * Runs the space import action end to end against in-memory collaborators and three stub HTTP
 * servers that stand in for the linked tracker, review and build applications. Each test builds
 * zip exports in a temporary folder, starts the import through execute, polls the long-running
 * task until it finishes, then checks the space, its permissions, the reindex count, the published
 * events, the entity links and the requests each stub received. Flavour, current user, uploaded
 * file, restore-directory property and build number are static, so setUp puts them in place before
 * each test and tearDown resets most of them.
 */
package com.atlassian.studio.confluence.admin.actions.importexport;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static org.junit.Assert.*;

import com.atlassian.applinks.api.*;
import com.atlassian.applinks.api.application.bamboo.*;
import com.atlassian.applinks.api.application.fecru.*;
import com.atlassian.applinks.api.application.jira.*;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.confluence.importexport.*;
import com.atlassian.confluence.importexport.impl.ExportDescriptor;
import com.atlassian.confluence.importexport.xmlimport.BackupImporter;
import com.atlassian.confluence.importexport.xmlimport.model.*;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.setup.settings.*;
import com.atlassian.confluence.spaces.*;
import com.atlassian.confluence.upgrade.BuildNumber;
import com.atlassian.confluence.user.*;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.ondemand.internal.api.access.HostedProduct;
import com.atlassian.ondemand.internal.api.license.*;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.studio.common.appstatus.*;
import com.atlassian.studio.confluence.importexport.*;
import com.atlassian.studio.host.common.ThemeProperties;
import com.atlassian.xwork.FileUploadUtils;

import java.io.*;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import stubs.applinks.RemoteApplicationServer;

public class ImportConfluenceSpaceActionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every stub made through server() is kept here so that tearDown can close it, including stubs
     * that tests make on the fly.
     */
    private final List<RemoteApplicationServer> servers = new ArrayList<>();
    /**
     * The tracker stub lists two projects, TEAM and OPS; review and build list none. Because these
     * field initialisers call server(), the constructor must declare Exception.
     */
    private final RemoteApplicationServer tracker = server("[{\"key\":\"TEAM\",\"name\":\"Team\"},{\"key\":\"OPS\",\"name\":\"Ops\"}]");
    private final RemoteApplicationServer review = server("[]");
    private final RemoteApplicationServer build = server("[]");
    private final ApplicationLinkService links = new ApplicationLinkService();
    private final TypeAccessor types = new TypeAccessor();
    private final SpaceManager spaceManager = new SpaceManager();
    private final LicenseManager licenseManager = new LicenseManager();
    private final MutatingEntityLinkService entityLinks = new MutatingEntityLinkService();
    private final ConfluenceIndexManager indexManager = new ConfluenceIndexManager();
    private final LongRunningTaskManager taskManager = new LongRunningTaskManager();
    private final SettingsManager settingsManager = new SettingsManager();
    private final Recorder recorder = new Recorder();
    /**
     * Alias for the recorder's list, so tests read published events in publish order.
     */
    private final List<Object> events = recorder.events;
    private final ImportConfluenceSpaceAction action = new ImportConfluenceSpaceAction();

    /**
     * Listening for Object captures every event the action's publisher sends, not just import
     * events.
     */
    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @EventListener
        public void on(Object event) {
            events.add(event);
        }
    }

    /**
     * Empty, but it has to declare Exception because the stub-server field initialisers can throw
     * it.
     */
    public ImportConfluenceSpaceActionTest() throws Exception {
    }

    /**
     * Adds the new stub to the close list and returns that same stub, which is the last one added.
     */
    private RemoteApplicationServer server(String projects) throws Exception {
        servers.add(new RemoteApplicationServer(projects));
        return servers.get(servers.size() - 1);
    }

    /**
     * Links all three applications, licenses tracker and review but not build, and logs in the
     * user importer. It also sets the current build to 8000 and the oldest importable space export
     * to 7000. Each test gets a freshly wired action with these collaborators.
     */
    @Before
    public void setUp() {
        link(links, new JiraApplicationType(), new JiraProjectEntityType(), tracker.getBaseUrl());
        link(links, new FishEyeCrucibleApplicationType(), new FishEyeCrucibleProjectEntityType(), review.getBaseUrl());
        link(links, new BambooApplicationType(), new BambooProjectEntityType(), build.getBaseUrl());
        // Because build is unlicensed by default, tests expect no request to reach the build stub
        // unless they call license(true).
        license(false);
        // Together with the 7000 minimum below, only exports from 7000 to 8000 should import;
        // refusesBadUploads probes 6999 and 8001.
        GeneralUtil.setBuildNumber("8000");
        ConfluenceFlavour.setSelected(ConfluenceFlavour.ALACARTE);
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("importer"));
        FileUploadUtils.setSingleFile(null);
        ImportExportManager importExportManager = new ImportExportManager(spaceManager);
        importExportManager.setOldestSpaceImportAllowed(new BuildNumber("7000"));
        EventPublisher eventPublisher = new EventPublisher();
        eventPublisher.register(recorder);
        action.setSpaceManager(spaceManager);
        action.setImportExportManager(importExportManager);
        action.setAppStatusService(new AppStatusService(licenseManager));
        action.setAppLinksMaintainer(new AppLinksMaintainer(links));
        action.setLongRunningTaskManager(taskManager);
        action.setEventPublisher(eventPublisher);
        action.setIndexManager(indexManager);
        action.setThemeProperties(new ThemeProperties());
        action.setGroupMappingBuilder(new GroupMappingBuilder(settingsManager, new DarkFeatureManager()));
        action.setTypeAccessor(types);
        action.setMutatingEntityLinkService(entityLinks);
        action.setApplicationProperties(new ApplicationProperties("http://wiki.test"));
    }

    /**
     * Replaces the whole licence. Tracker and review are always enabled, and build is enabled only
     * when asked.
     */
    private void license(boolean buildServer) {
        licenseManager.setOnDemandLicense(new OnDemandLicense().addProductLicense(HostedProduct.JIRA, true)
                .addProductLicense(HostedProduct.FISHEYE, true).addProductLicense(HostedProduct.BAMBOO, buildServer));
    }

    /**
     * Registers the type and its entity type with the shared type accessor before adding the link.
     * This means links made in trackerAt's fresh services resolve through the same accessor. The
     * link's name is the type's toString.
     */
    private void link(ApplicationLinkService service, ApplicationType type, EntityType entityType, URI url) {
        types.addApplicationType(type);
        types.enableEntityType(entityType);
        service.addApplicationLink(new ApplicationLink(type, type.toString(), url));
    }

    /**
     * Closes every stub and clears the restore-directory property, upload, user and flavour, so
     * later tests start without them.
     */
    @After
    public void tearDown() {
        servers.forEach(RemoteApplicationServer::close);
        System.clearProperty(ImportConfluenceSpaceAction.WEBDAV_DIRECTORY_KEY);
        FileUploadUtils.setSingleFile(null);
        AuthenticatedUserThreadLocal.set(null);
        ConfluenceFlavour.setSelected(null);
    }

    /**
     * Writes a zip with an optional exportDescriptor.properties and an entities.xml whose objects
     * are wrapped in a single root element. Passing a null descriptor gives an archive with no
     * descriptor at all.
     */
    private File zip(String name, String descriptor, String entities) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (descriptor != null) {
                out.putNextEntry(new ZipEntry("exportDescriptor.properties"));
                out.write(descriptor.getBytes(StandardCharsets.UTF_8));
            }
            out.putNextEntry(new ZipEntry("entities.xml"));
            out.write(("<a>" + entities + "</a>").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Builds a one-space export for key DOCS: a Space object with id 1, a Home page whose space
     * reference points at id 1, and a PersistentDecorator. The caller supplies the whole
     * buildNumber line, so a test can leave it out.
     */
    private File export(String buildNumber) throws Exception {
        String space = "class=\"Space\" package=\"com.atlassian.confluence.spaces\"";
        return zip("export.zip", "exportType=space\nspaceKey=DOCS\n" + buildNumber, "<object " + space + "><id>1</id><property name=\"key\">DOCS"
                + "</property></object><object class=\"Page\" package=\"com.atlassian.confluence.pages\"><property name=\"title\">Home</property>"
                + "<property name=\"space\" " + space + "><id>1</id></property></object>"
                + "<object class=\"PersistentDecorator\" package=\"com.atlassian.confluence.core\"/>");
    }

    /**
     * The task is read back through a second action that shares only the task manager and task id.
     * This works because the thread-local user is still importer, who started it. Polling stops
     * after 500 rounds of 10 ms, about 5 seconds, and a failure message shows the task's status
     * text.
     */
    private void startAndAwait() throws Exception {
        assertEquals("success", action.execute());
        ImportConfluenceSpaceAction progress = new ImportConfluenceSpaceAction();
        progress.setLongRunningTaskManager(taskManager);
        progress.setTaskId(action.getTaskId());
        var task = progress.getTask();
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        assertTrue(task.getCurrentStatus(), task.isSuccessful());
    }

    /**
     * Imports an uploaded build 7500 export under project key TEAM. The space takes the project
     * key, importer gets the view and set-permissions rights, the index is rebuilt once, and
     * ImportFinishedEvent is published first. Entity links go to tracker project TEAM and review
     * project CR-TEAM, each with a request to its server, while the unlicensed build server is
     * left alone.
     */
    @Test
    public void importsUploadedExportUnderProjectKeyAndLinksIt() throws Exception {
        FileUploadUtils.setSingleFile(export("buildNumber=7500"));
        action.setProjectKey("TEAM");
        startAndAwait();
        assertEquals("[SETSPACEPERMISSIONS on TEAM to user importer, VIEWSPACE on TEAM to user importer]",
                spaceManager.getSpace("TEAM").getPermissions().toString());
        assertEquals(1, indexManager.getReIndexCount());
        assertTrue(events.get(0) instanceof ImportFinishedEvent);
        // Entity links are keyed by entity type name and space key.
        var made = entityLinks.getEntityLinks().get("ConfluenceSpaceEntityType:TEAM");
        assertEquals("[TEAM, CR-TEAM]", made.stream().map(EntityLink::getKey).toList().toString());
        // Each stub records a request as text that starts with the method and path.
        assertTrue(tracker.getReceived().get(0).startsWith("PUT /rest/applinks/1.0/entitylink/jira.project/TEAM "));
        assertTrue(review.getReceived().get(0).contains("/fecru.project/CR-TEAM"));
        assertEquals(emptyList(), build.getReceived());
        // With another user logged in the task is not returned, so tasks are tied to the user who
        // started them.
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("other"));
        assertNull(action.getTask());
        BackupImporter.MINIMUM_SPACE_IMPORT_BUILD_NUMBER = new BuildNumber("7000");
        assertEquals("7000", action.getMinimumSpaceImportVersion());
    }

    /**
     * With the restore-directory property set, a name that climbs out of the folder, a subfolder
     * and a missing file are each refused; only a file directly inside imports. Error text escapes
     * HTML in the given name, as in the <i> case.
     */
    @Test
    public void importsFromRestoreFolderOnlyInsideIt() throws Exception {
        File restore = tmp.newFolder("restore");
        Files.copy(export("buildNumber=7500").toPath(), new File(restore, "docs.zip").toPath());
        new File(restore, "sub").mkdir();
        System.setProperty(ImportConfluenceSpaceAction.WEBDAV_DIRECTORY_KEY, restore.getPath());
        // Errors pile up across the three calls: index 0 is the path that climbs out, 1 the
        // subfolder, 2 the missing file.
        for (String name : new String[] {"../export.zip", "sub", "<i>missing.zip"}) {
            action.setLocalFileName(name);
            assertEquals("error", action.execute());
        }
        assertEquals("The space export could not be read: ../export.zip does not exist in your restore directory.", action.getActionErrors().get(0));
        assertEquals("The space export could not be read: &lt;i&gt;missing.zip does not exist in your restore directory.", action.getActionErrors().get(2));
        action.setLocalFileName("docs.zip");
        startAndAwait();
        assertNotNull(spaceManager.getSpace("DOCS"));
        // With no project key set, the space keeps its exported key DOCS and no entity links are
        // made.
        assertTrue(entityLinks.getEntityLinks().isEmpty());
    }

    /**
     * Without the property the list is empty. With it, only regular files are listed, newest
     * first, and the dir subfolder is left out.
     */
    @Test
    public void listsRestoreFolderNewestFirst() throws Exception {
        assertTrue(action.getFilesInRestoreFolder().isEmpty());
        File restore = tmp.newFolder("restore");
        System.setProperty(ImportConfluenceSpaceAction.WEBDAV_DIRECTORY_KEY, restore.getPath());
        long now = System.currentTimeMillis();
        for (String name : new String[] {"b", "a", "c"}) {
            new File(restore, name).createNewFile();
            // Each file is made 100000 ms older than the one before, so b is newest, then a, then
            // c.
            new File(restore, name).setLastModified(now -= 100000);
        }
        new File(restore, "dir").mkdir();
        assertEquals(asList(new File(restore, "b"), new File(restore, "a"), new File(restore, "c")), action.getFilesInRestoreFolder());
    }

    /**
     * The project map comes from the linked tracker's JSON list and maps key to name. A body that
     * is not JSON, an unreachable server or no tracker link at all gives an empty map. An entry
     * without a key throws instead.
     */
    @Test
    public void projectMapFromTrackerEmptyWithoutLinkOrOnFailure() throws Exception {
        // Copying into a TreeMap sorts the keys, so the string form is stable whatever the
        // action's map order.
        assertEquals("{OPS=Ops, TEAM=Team}", new TreeMap<>(action.buildJiraProjectKeyMap()).toString());
        assertEquals(emptyMap(), trackerAt(server("not json").getBaseUrl()).buildJiraProjectKeyMap());
        // Nothing listens on port 1 of the loopback address here, so this exercises a failed
        // connection rather than a bad response.
        assertEquals(emptyMap(), trackerAt(URI.create("http://127.0.0.1:1")).buildJiraProjectKeyMap());
        try {
            trackerAt(server("[{\"name\":\"No key\"}]").getBaseUrl()).buildJiraProjectKeyMap();
            fail();
        } catch (RuntimeException expected) {
        }
        action.setAppLinksMaintainer(new AppLinksMaintainer(new ApplicationLinkService()));
        assertEquals(emptyMap(), action.buildJiraProjectKeyMap());
    }

    /**
     * Replaces the action's links with a single tracker link at the given URL and returns the same
     * action. Later calls in that test therefore see only this link.
     */
    private ImportConfluenceSpaceAction trackerAt(URI url) {
        ApplicationLinkService service = new ApplicationLinkService();
        link(service, new JiraApplicationType(), new JiraProjectEntityType(), url);
        action.setAppLinksMaintainer(new AppLinksMaintainer(service));
        return action;
    }

    /**
     * With the tracker stub answering entity-link requests with 200, the import still keeps
     * exactly one local entity link for space R&D. The tracker request body carries the key
     * XML-escaped as R&amp;D.
     */
    @Test
    public void linkBackRefusedKeepsLocalLinkUnlinkedAppsSkippedBodyEscaped() throws Exception {
        tracker.setEntityLinkStatus(200);
        // Leaves only the tracker linked, so review and build get no request even though
        // license(true) enables build.
        trackerAt(tracker.getBaseUrl());
        license(true);
        FileUploadUtils.setSingleFile(export("buildNumber=7500"));
        action.setProjectKey("R&D");
        startAndAwait();
        assertEquals(1, entityLinks.getEntityLinks().get("ConfluenceSpaceEntityType:R&D").size());
        assertTrue(tracker.getReceived().get(0).contains("<key>R&amp;D</key><name>R&amp;D</name>"));
        assertEquals(emptyList(), review.getReceived());
        assertEquals(emptyList(), build.getReceived());
    }

    /**
     * Walks through each refusal in turn: nothing chosen, an upload error, a zip without a
     * descriptor, a whole-site export, a missing or out-of-range build number, and a space key
     * already taken.
     */
    @Test
    public void refusesBadUploads() throws Exception {
        assertError("Upload a space export or name one from the restore folder.");
        FileUploadUtils.setUploadError(new FileUploadUtils.FileUploadException("too big"));
        assertError("The space export could not be read: too big");
        FileUploadUtils.setSingleFile(zip("a&b.zip", null, ""));
        // The file name is HTML-escaped in the message: a&b.zip becomes a&amp;b.zip inside escaped
        // angle brackets.
        assertError("&lt;a&amp;b.zip&gt; holds no exportDescriptor.properties");
        FileUploadUtils.setSingleFile(zip("site.zip", "exportType=all\n", ""));
        assertError("The file is not a space export. Only a single space can be imported here.");
        // 6999 is below the 7000 minimum and 8001 above the current 8000, and a missing build
        // number is refused with the same message.
        for (String number : new String[] {"", "buildNumber=6999", "buildNumber=8001"}) {
            FileUploadUtils.setSingleFile(export(number));
            assertError(action.getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.space.version.error"));
        }
        // The three version refusals publish two events; the second reports export build 8001
        // against current build 8000.
        assertEquals(2, events.size());
        var mismatch = (ImportSpaceVersionMismatchEvent) events.get(1);
        assertEquals("8001/8000", mismatch.getExportBuildNumber() + "/" + mismatch.getCurrentBuildNumber());
        // Build 8000 equals the current build and passes the version check, so the only remaining
        // refusal is the existing TEAM space.
        spaceManager.saveSpace(new Space("TEAM"));
        FileUploadUtils.setSingleFile(export("buildNumber=8000"));
        action.setProjectKey("TEAM");
        assertError("A space with the key TEAM already exists.");
    }

    /**
     * The action keeps errors across executes, so earlier ones are cleared first; the call must
     * then give exactly this one error.
     */
    private void assertError(String error) {
        action.getActionErrors().clear();
        assertEquals("error", action.execute());
        assertEquals(asList(error), action.getActionErrors());
    }

    /**
     * Feeds single objects through the chain built for renaming space OLD to NEW. The space key is
     * renamed and its type forced to global. Bandana records move only when their context is OLD.
     * Prefixed group names lose the confluence- prefix in space and content permissions.
     * Decorators, FILESTORE_ID properties and nameless content properties are dropped as null,
     * while other content properties pass.
     */
    @Test
    public void preProcessorChainRules() {
        var chain = new ChainedImportedObjectPreProcessor(action.buildStudioPreProcessorList("OLD", "NEW", new ExportDescriptor(new Properties())));
        assertEquals("[key=NEW, spaceType=global]", chain.process(object("spaces.Space", "key", "OLD", "spaceType", "personal")).getProperties().toString());
        assertEquals("[context=NEW]", chain.process(object("setup.bandana.ConfluenceBandanaRecord", "context", "OLD")).getProperties().toString());
        assertEquals("[context=X]", chain.process(object("setup.bandana.ConfluenceBandanaRecord", "context", "X")).getProperties().toString());
        var permission = object("security.SpacePermission", "type", "VIEWSPACE", "group", "confluence-users");
        permission.getProperties().add(new ReferenceProperty("space", "com.atlassian.confluence.spaces", "Space", "1"));
        // A space permission that has both a group and a space reference is kept, with
        // confluence-users rewritten to users.
        assertEquals("group=users", chain.process(permission).getProperties().get(2).toString());
        assertEquals("[groupName=administrators]", chain.process(object("security.ContentPermission", "groupName", "confluence-administrators")).getProperties().toString());
        assertNull(chain.process(object("core.PersistentDecorator")));
        assertNull(chain.process(object("content.ContentProperty", "name", "FILESTORE_ID")));
        assertNull(chain.process(object("content.ContentProperty")));
        assertNotNull(chain.process(object("content.ContentProperty", "name", "width")));
        // These are rejected with an exception rather than dropped: a space permission with
        // neither group nor space reference, a permission of a global type, and attachment data.
        for (ImportedObject refused : asList(object("security.SpacePermission", "type", "VIEWSPACE"),
                object("security.SpacePermission", "type", "ADMINISTRATECONFLUENCE"), object("pages.AttachmentData"))) {
            try {
                chain.process(refused);
                fail(refused.toString());
            } catch (RuntimeException expected) {
            }
        }
    }

    /**
     * Names are relative to com.atlassian.confluence, so spaces.Space gives class Space in package
     * com.atlassian.confluence.spaces. The varargs alternate name and value, each stored as a
     * string primitive. An odd count makes the loop read past the end of the array and throw.
     */
    private static ImportedObject object(String name, String... nameValues) {
        List<ImportedProperty> properties = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            properties.add(new PrimitiveProperty(nameValues[i], "string", nameValues[i + 1]));
        }
        int dot = name.lastIndexOf('.');
        return new ImportedObject(name.substring(dot + 1), "com.atlassian.confluence." + name.substring(0, dot), properties, Collections.emptySet());
    }

    /**
     * In ALACARTE with the dark feature off, the two prefixed groups map to users and
     * administrators. With unified.usermanagement on, the given old group maps to the default
     * users group staff. In STANDALONE, confluence-users maps to staff even without the feature.
     */
    @Test
    public void groupMappingFollowsFlavourAndDarkFeature() {
        settingsManager.getGlobalSettings().setDefaultUsersGroup("staff");
        DarkFeatureManager darkFeatures = new DarkFeatureManager();
        var builder = new GroupMappingBuilder(settingsManager, darkFeatures);
        var mapping = builder.build(null);
        assertEquals("users/administrators", mapping.get("confluence-users") + "/" + mapping.get("confluence-administrators"));
        darkFeatures.enableFeatureForAllUsers("unified.usermanagement");
        assertEquals("staff", builder.build("old-users").get("old-users"));
        ConfluenceFlavour.setSelected(ConfluenceFlavour.STANDALONE);
        assertEquals("staff", new GroupMappingBuilder(settingsManager, new DarkFeatureManager()).build(null).get("confluence-users"));
    }
}
