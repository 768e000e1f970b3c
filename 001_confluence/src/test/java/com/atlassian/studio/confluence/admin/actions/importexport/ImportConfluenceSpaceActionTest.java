package com.atlassian.studio.confluence.admin.actions.importexport;

import static org.junit.Assert.*;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.bamboo.BambooApplicationType;
import com.atlassian.applinks.api.application.bamboo.BambooProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.confluence.importexport.ChainedImportedObjectPreProcessor;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.importexport.impl.ExportDescriptor;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedObject;
import com.atlassian.confluence.importexport.xmlimport.model.ImportedProperty;
import com.atlassian.confluence.importexport.xmlimport.model.PrimitiveProperty;
import com.atlassian.confluence.importexport.xmlimport.model.ReferenceProperty;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.setup.settings.ConfluenceFlavour;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.upgrade.BuildNumber;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.ondemand.internal.api.access.HostedProduct;
import com.atlassian.ondemand.internal.api.license.LicenseManager;
import com.atlassian.ondemand.internal.api.license.OnDemandLicense;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.studio.common.appstatus.AppLinksMaintainer;
import com.atlassian.studio.common.appstatus.AppStatusService;
import com.atlassian.studio.confluence.importexport.GroupMappingBuilder;
import com.atlassian.studio.confluence.importexport.ImportSpaceVersionMismatchEvent;
import com.atlassian.studio.host.common.ThemeProperties;
import com.atlassian.xwork.FileUploadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.applinks.RemoteApplicationServer;

public class ImportConfluenceSpaceActionTest {
    private static final String SPACE = "<object class=\"Space\" package=\"com.atlassian.confluence.spaces\"><id name=\"id\">1</id>"
            + "<property name=\"key\">DOCS</property><property name=\"name\">Docs</property></object>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RemoteApplicationServer tracker, review, build;
    private final ApplicationLinkService links = new ApplicationLinkService();
    private final TypeAccessor types = new TypeAccessor();
    private final SpaceManager spaceManager = new SpaceManager();
    private final ImportExportManager importExportManager = new ImportExportManager(spaceManager);
    private final LicenseManager licenseManager = new LicenseManager();
    private final MutatingEntityLinkService entityLinks = new MutatingEntityLinkService();
    private final EventPublisher eventPublisher = new EventPublisher();
    private final ConfluenceIndexManager indexManager = new ConfluenceIndexManager();
    private final LongRunningTaskManager taskManager = new LongRunningTaskManager();
    private final DarkFeatureManager darkFeatures = new DarkFeatureManager();
    private final SettingsManager settingsManager = new SettingsManager();
    private final List<Object> events = new ArrayList<>();
    private final ImportConfluenceSpaceAction action = new ImportConfluenceSpaceAction();

    public ImportConfluenceSpaceActionTest() throws Exception {
        tracker = new RemoteApplicationServer("[{\"key\":\"TEAM\",\"name\":\"Team\"},{\"key\":\"OPS\",\"name\":\"Ops\"}]");
        review = new RemoteApplicationServer("[]");
        build = new RemoteApplicationServer("[]");
    }

    @Before
    public void setUp() {
        link(new JiraApplicationType(), new JiraProjectEntityType(), tracker);
        link(new FishEyeCrucibleApplicationType(), new FishEyeCrucibleProjectEntityType(), review);
        link(new BambooApplicationType(), new BambooProjectEntityType(), build);
        licenseManager.setOnDemandLicense(new OnDemandLicense().addProductLicense(HostedProduct.JIRA, true)
                .addProductLicense(HostedProduct.FISHEYE, true).addProductLicense(HostedProduct.BAMBOO, false));
        GeneralUtil.setBuildNumber("8000");
        importExportManager.setOldestSpaceImportAllowed(new BuildNumber("7000"));
        ConfluenceFlavour.setSelected(ConfluenceFlavour.ALACARTE);
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("importer"));
        FileUploadUtils.setSingleFile(null);
        eventPublisher.register(new Object() {
            @EventListener
            public void on(Object event) {
                events.add(event);
            }
        });
        action.setSpaceManager(spaceManager);
        action.setImportExportManager(importExportManager);
        action.setAppStatusService(new AppStatusService(licenseManager));
        action.setAppLinksMaintainer(new AppLinksMaintainer(links));
        action.setLongRunningTaskManager(taskManager);
        action.setEventPublisher(eventPublisher);
        action.setIndexManager(indexManager);
        action.setThemeProperties(new ThemeProperties());
        action.setGroupMappingBuilder(new GroupMappingBuilder(settingsManager, darkFeatures));
        action.setTypeAccessor(types);
        action.setMutatingEntityLinkService(entityLinks);
        action.setApplicationProperties(new ApplicationProperties("http://wiki.test"));
    }

    private void link(ApplicationType type, EntityType entityType, RemoteApplicationServer server) {
        types.addApplicationType(type);
        types.enableEntityType(entityType);
        links.addApplicationLink(new ApplicationLink(type, type.toString(), server.getBaseUrl(), "sys", "pw"));
    }

    @After
    public void tearDown() {
        tracker.close();
        review.close();
        build.close();
        System.clearProperty(ImportConfluenceSpaceAction.WEBDAV_DIRECTORY_KEY);
        FileUploadUtils.setSingleFile(null);
        AuthenticatedUserThreadLocal.set(null);
        ConfluenceFlavour.setSelected(null);
    }

    private File zip(String name, String descriptor, String entities) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (descriptor != null) {
                out.putNextEntry(new ZipEntry("exportDescriptor.properties"));
                out.write(descriptor.getBytes(StandardCharsets.UTF_8));
            }
            out.putNextEntry(new ZipEntry("entities.xml"));
            out.write(("<hibernate-generic>" + entities + "</hibernate-generic>").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private File export(String buildNumber) throws Exception {
        return zip("export.zip", "exportType=space\nspaceKey=DOCS\n" + buildNumber, SPACE
                + "<object class=\"Page\" package=\"com.atlassian.confluence.pages\"><property name=\"title\">Home</property>"
                + "<property name=\"space\" class=\"Space\" package=\"com.atlassian.confluence.spaces\"><id>1</id></property></object>"
                + "<object class=\"PersistentDecorator\" package=\"com.atlassian.confluence.core\"/>");
    }

    private LongRunningTask await() throws Exception {
        ImportConfluenceSpaceAction progress = new ImportConfluenceSpaceAction();
        progress.setLongRunningTaskManager(taskManager);
        progress.setTaskId(action.getTaskId());
        LongRunningTask task = progress.getTask();
        for (int i = 0; i < 500 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        assertTrue(task.getCurrentStatus(), task.isSuccessful());
        return task;
    }

    @Test
    public void importsUploadedExportUnderProjectKeyAndLinksIt() throws Exception {
        FileUploadUtils.setSingleFile(export("buildNumber=7500"));
        action.setProjectKey("TEAM");
        assertEquals("success", action.execute());
        await();
        Space space = spaceManager.getSpace("TEAM");
        assertEquals("Home", space.getPages().get(0).getTitle());
        assertEquals("[SETSPACEPERMISSIONS on TEAM to user importer, VIEWSPACE on TEAM to user importer]", space.getPermissions().toString());
        assertEquals(1, indexManager.getReIndexCount());
        assertTrue(events.get(events.size() - 1) instanceof ImportFinishedEvent);
        List<EntityLink> made = entityLinks.getEntityLinks().get("ConfluenceSpaceEntityType:TEAM");
        assertEquals(Arrays.asList("TEAM", "CR-TEAM"), Arrays.asList(made.get(0).getKey(), made.get(1).getKey()));
        assertEquals(2, made.size());
        assertTrue(tracker.getReceived().get(0).startsWith("PUT /rest/applinks/1.0/entitylink/jira.project/TEAM (sys)"));
        assertTrue(review.getReceived().get(0).contains("/fecru.project/CR-TEAM"));
        assertEquals(Collections.emptyList(), build.getReceived());
    }

    @Test
    public void importsFromRestoreFolderOnlyInsideIt() throws Exception {
        File restore = tmp.newFolder("restore");
        export("buildNumber=7500").renameTo(new File(restore, "docs.zip"));
        new File(restore, "sub").mkdir();
        System.setProperty(ImportConfluenceSpaceAction.WEBDAV_DIRECTORY_KEY, restore.getPath());
        for (String name : new String[] {"../export.zip", "sub", "missing.zip"}) {
            action.setLocalFileName(name);
            assertEquals("error", action.execute());
        }
        assertEquals("The space export could not be read: ../export.zip does not exist in your restore directory.", action.getActionErrors().get(0));
        action.setLocalFileName("docs.zip");
        assertEquals("success", action.execute());
        await();
        assertNotNull(spaceManager.getSpace("DOCS"));
        assertTrue(entityLinks.getEntityLinks().isEmpty());
    }

    @Test
    public void listsRestoreFolderNewestFirst() throws Exception {
        assertTrue(action.getFilesInRestoreFolder().isEmpty());
        File restore = tmp.newFolder("restore");
        System.setProperty(ImportConfluenceSpaceAction.WEBDAV_DIRECTORY_KEY, restore.getPath());
        long now = System.currentTimeMillis();
        for (String name : new String[] {"b", "a", "c"}) {
            new File(restore, name).createNewFile();
            new File(restore, name).setLastModified(now -= 100000);
        }
        new File(restore, "dir").mkdir();
        assertEquals(Arrays.asList(new File(restore, "b"), new File(restore, "a"), new File(restore, "c")), action.getFilesInRestoreFolder());
    }

    @Test
    public void projectMapFromTrackerEmptyWithoutLinkOrOnFailure() throws Exception {
        assertEquals("{OPS=Ops, TEAM=Team}", new java.util.TreeMap<>(action.buildJiraProjectKeyMap()).toString());
        try (RemoteApplicationServer bad = new RemoteApplicationServer("not json");
             RemoteApplicationServer keyless = new RemoteApplicationServer("[{\"name\":\"No key\"}]")) {
            assertEquals(Collections.emptyMap(), actionLinkedTo(bad.getBaseUrl().toString()).buildJiraProjectKeyMap());
            assertEquals(Collections.emptyMap(), actionLinkedTo("http://127.0.0.1:1").buildJiraProjectKeyMap());
            try {
                actionLinkedTo(keyless.getBaseUrl().toString()).buildJiraProjectKeyMap();
                fail();
            } catch (RuntimeException expected) {
            }
        }
        action.setAppLinksMaintainer(new AppLinksMaintainer(new ApplicationLinkService()));
        assertEquals(Collections.emptyMap(), action.buildJiraProjectKeyMap());
    }

    private ImportConfluenceSpaceAction actionLinkedTo(String url) {
        ApplicationLinkService service = new ApplicationLinkService();
        service.addApplicationLink(new ApplicationLink(new JiraApplicationType(), "t", java.net.URI.create(url), "sys", "pw"));
        ImportConfluenceSpaceAction other = new ImportConfluenceSpaceAction();
        other.setAppLinksMaintainer(new AppLinksMaintainer(service));
        return other;
    }

    @Test
    public void linkBackRefusedKeepsLocalLinkAndBodyIsEscaped() throws Exception {
        tracker.setEntityLinkStatus(200);
        FileUploadUtils.setSingleFile(export("buildNumber=7500"));
        action.setProjectKey("R&D");
        assertEquals("success", action.execute());
        await();
        assertEquals(2, entityLinks.getEntityLinks().get("ConfluenceSpaceEntityType:R&D").size());
        assertTrue(tracker.getReceived().get(0).contains("<key>R&amp;D</key><name>R&amp;D</name>"));
        assertTrue(review.getReceived().get(0).contains("<key>R&amp;D</key><name>CR-R&amp;D</name>"));
    }

    @Test
    public void taskIsFoundByIdOnlyByItsStarter() throws Exception {
        FileUploadUtils.setSingleFile(export("buildNumber=7500"));
        action.execute();
        await();
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("other"));
        assertNull(action.getTask());
        assertEquals("0", action.getMinimumSpaceImportVersion());
    }

    @Test
    public void refusesBadUploads() throws Exception {
        assertError("Upload a space export or name one from the restore folder.");
        FileUploadUtils.setUploadError(new FileUploadUtils.FileUploadException("too big"));
        assertError("The space export could not be read: too big");
        FileUploadUtils.setSingleFile(zip("a&b.zip", null, ""));
        assertError("&lt;a&amp;b.zip&gt; holds no exportDescriptor.properties");
        FileUploadUtils.setSingleFile(zip("site.zip", "exportType=all\n", ""));
        assertError("The file is not a space export. Only a single space can be imported here.");
        String versionError = "The space export was made by a version that cannot be imported here. Check the minimum importable version.";
        for (String number : new String[] {"", "buildNumber=6999", "buildNumber=8001"}) {
            FileUploadUtils.setSingleFile(export(number));
            assertError(versionError);
        }
        assertEquals(2, events.size());
        ImportSpaceVersionMismatchEvent mismatch = (ImportSpaceVersionMismatchEvent) events.get(1);
        assertEquals("8001/8000", mismatch.getExportBuildNumber() + "/" + mismatch.getCurrentBuildNumber());
        spaceManager.saveSpace(new Space("TEAM"));
        FileUploadUtils.setSingleFile(export("buildNumber=8000"));
        action.setProjectKey("TEAM");
        assertError("A space with the key TEAM already exists.");
    }

    private void assertError(String error) {
        action.getActionErrors().clear();
        assertEquals("error", action.execute());
        assertEquals(Collections.singletonList(error), action.getActionErrors());
    }

    @Test
    public void preProcessorChainRules() {
        ExportDescriptor descriptor = new ExportDescriptor(new Properties());
        ChainedImportedObjectPreProcessor chain = new ChainedImportedObjectPreProcessor(action.buildStudioPreProcessorList("OLD", "NEW", descriptor));
        assertEquals("[key=NEW, spaceType=global]", chain.process(object("spaces", "Space", "key", "OLD", "spaceType", "personal")).getProperties().toString());
        assertEquals("[context=NEW]", chain.process(object("setup.bandana", "ConfluenceBandanaRecord", "context", "OLD")).getProperties().toString());
        assertEquals("[context=X]", chain.process(object("setup.bandana", "ConfluenceBandanaRecord", "context", "X")).getProperties().toString());
        ImportedObject permission = object("security", "SpacePermission", "type", "VIEWSPACE", "group", "confluence-users");
        permission.getProperties().add(new ReferenceProperty("space", "com.atlassian.confluence.spaces", "Space", "1"));
        assertEquals("group=users", chain.process(permission).getProperties().get(2).toString());
        assertEquals("[groupName=administrators]", chain.process(object("security", "ContentPermission", "groupName", "confluence-administrators")).getProperties().toString());
        assertNull(chain.process(object("core", "PersistentDecorator")));
        assertNull(chain.process(object("content", "ContentProperty", "name", "FILESTORE_ID")));
        assertNull(chain.process(object("content", "ContentProperty")));
        assertNotNull(chain.process(object("content", "ContentProperty", "name", "width")));
        for (ImportedObject refused : Arrays.asList(object("security", "SpacePermission", "type", "VIEWSPACE"),
                object("security", "SpacePermission", "type", "ADMINISTRATECONFLUENCE"), object("pages", "AttachmentData"))) {
            try {
                chain.process(refused);
                fail(refused.toString());
            } catch (RuntimeException expected) {
            }
        }
    }

    private static ImportedObject object(String pkg, String cls, String... nameValues) {
        List<ImportedProperty> properties = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            properties.add(new PrimitiveProperty(nameValues[i], "string", nameValues[i + 1]));
        }
        return new ImportedObject(cls, "com.atlassian.confluence." + pkg, properties, Collections.emptySet());
    }

    @Test
    public void groupMappingFollowsFlavourAndDarkFeature() {
        settingsManager.getGlobalSettings().setDefaultUsersGroup("staff");
        GroupMappingBuilder builder = new GroupMappingBuilder(settingsManager, darkFeatures);
        Map<String, String> mapping = builder.build(null);
        assertEquals("users/administrators", mapping.get("confluence-users") + "/" + mapping.get("confluence-administrators"));
        darkFeatures.enableFeatureForAllUsers("unified.usermanagement");
        assertEquals("staff", builder.build("old-users").get("old-users"));
        ConfluenceFlavour.setSelected(ConfluenceFlavour.STANDALONE);
        assertEquals("staff", new GroupMappingBuilder(settingsManager, new DarkFeatureManager()).build(null).get("confluence-users"));
    }
}
