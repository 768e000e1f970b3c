/*
 * Tests TenantSetup.acceptTenant against in-memory Confluence collaborators that each test
 * inspects afterwards. setUp writes studio.properties into a temp home named by studio.home and
 * registers the settings manager and three Crowd upgrade tasks in ContainerManager. It also adds
 * an event listener and a lifecycle listener that append to steps, as the tasks do, so tests can
 * check both the end state and the order of steps. A ServletContext proxy serves files from a temp
 * webapp folder, where demoZip puts demo content.
 */
package com.atlassian.studio.confluence.startup;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.config.ApplicationConfiguration;
import com.atlassian.config.bootstrap.AtlassianBootstrapManager;
import com.atlassian.config.lifecycle.LifecycleManager;
import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.impl.tenant.TenantFlags;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.SetupCompleteEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.tenant.SystemTenant;
import com.atlassian.confluence.tenant.TenantGate;
import com.atlassian.confluence.tenant.TenantRegistry;
import com.atlassian.confluence.upgrade.UpgradeManager;
import com.atlassian.confluence.upgrade.UpgradeTask;
import com.atlassian.confluence.vcache.VCacheRequestContextOperations;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.SplitStartupPluginSystemLifecycle;
import com.atlassian.plugin.osgi.hostcomponents.ComponentRegistrar;
import com.atlassian.plugins.landlord.spi.LandlordRequests;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.studio.host.common.DataSetupException;
import com.atlassian.tenancy.api.Tenant;
import com.atlassian.tenancy.api.TenantAccessor;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.wiki.HostTransactionManager;

import static org.junit.Assert.*;

public class TenantSetupTest {
    /**
     * setUp registers a task under each name that appends the name and whether the registry
     * already holds a tenant; the full run expects them in this order.
     */
    private static final String[] CROWD_TASKS = {"embeddedCrowdInitUpgradeTask",
            "atlassianUserToEmbeddedCrowdConfigurationUpgradeTask", "embeddedCrowdSynchronisationUpgradeTask"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ApplicationConfiguration config = new ApplicationConfiguration();
    private final TenantRegistry registry = new TenantRegistry();
    private final SettingsManager settingsManager = new SettingsManager();
    private final DarkFeaturesManager darkFeatures = new DarkFeaturesManager();
    private final CrowdService crowd = new CrowdService();
    private final SpacePermissionManager permissions = new SpacePermissionManager();
    private final PluginController plugins = new PluginController();
    private final SpaceManager spaces = new SpaceManager();
    private final ConfluenceIndexManager index = new ConfluenceIndexManager();
    private final ConfluenceSidManager sid = new ConfluenceSidManager();
    private final BandanaManager bandana = new BandanaManager();
    private final HostTransactionManager tx = new HostTransactionManager();
    private final UpgradeManager upgrades = new UpgradeManager();
    /**
     * The late plugin startup is expected to enable late.plugin, and the hold test expects it to
     * run exactly once.
     */
    private final SplitStartupPluginSystemLifecycle pluginLifecycle = new SplitStartupPluginSystemLifecycle(plugins, "late.plugin");
    private final EventPublisher events = new EventPublisher();
    private final LifecycleManager lifecycle = new LifecycleManager();
    private final LicenseService licence = new LicenseService();
    private final VCacheRequestContextOperations vcache = new VCacheRequestContextOperations();
    /**
     * A concurrent-safe list, because in secondConcurrentCallIsRefused the tasks append from the
     * thread running the first accept.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();
    /**
     * accept changes the JVM default zone; tearDown restores this one.
     */
    private TimeZone savedZone;
    private File home;
    private File webapp;
    private TenantSetup setup;

    public class Recorder {
        @EventListener
        public void onSetupComplete(SetupCompleteEvent event) {
            steps.add("event");
        }
    }

    @Before
    public void setUp() throws IOException {
        savedZone = TimeZone.getDefault();
        home = tmp.newFolder("home");
        webapp = tmp.newFolder("webapp");
        // The assertions trace back to these values: h2 should give the H2 hibernate dialect, the
        // base URL becomes the global base URL and the context path /wiki, and "initial" is
        // installed unless a studio.license file exists.
        Files.writeString(new File(home, "studio.properties").toPath(), "studio.database.type=h2\n"
                + "studio.confluence.baseurl=http://wiki.test/wiki\nstudio.initial.license=initial\n");
        System.setProperty("studio.home", home.getPath());
        BootstrapUtils.setBootstrapManager(new AtlassianBootstrapManager(config));
        // This is the name DefaultTimeZoneHack.apply looks up; the hold test expects the zone
        // stored in these settings to become the JVM default.
        ContainerManager.registerComponent("settingsManager", settingsManager);
        for (String name : CROWD_TASKS) {
            // The check is evaluated when the task runs, so tenanted=true shows the tenant was
            // registered before the Crowd tasks.
            ContainerManager.registerComponent(name, (UpgradeTask) () -> steps.add(name + " tenanted=" + !registry.isRegistryVacant()));
        }
        events.register(new Recorder());
        // Records, at the moment the lifecycle starts, whether setup is complete, whether the
        // tenant gate is open and whether a VCache request context is active; the normal and held
        // paths expect different values.
        lifecycle.register(new LifecycleAware() {
            public void onStart() {
                steps.add("lifecycle complete=" + config.isSetupComplete() + " gate=" + TenantGate.isOpen() + " vcache="
                        + vcache.isInRequestContext());
            }

            public void onStop() {
            }
        });
        setup = new TenantSetup(registry, new TenantAccessor(registry), settingsManager, darkFeatures, crowd, permissions,
                plugins, new ImportExportManager(spaces), index, spaces, sid, bandana, tx, upgrades,
                new SystemTenant("t1", registry), pluginLifecycle, events, lifecycle, licence, vcache);
        // Every call is answered as a resource lookup: the first argument is taken as a path under
        // webapp, and a URL comes back only if that file exists, otherwise null, so without
        // demoZip there is no demo content.
        setup.setServletContext((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, args) -> {
                    File file = new File(webapp, (String) args[0]);
                    return file.exists() ? file.toURI().toURL() : null;
                }));
    }

    @After
    public void tearDown() {
        System.clearProperty("studio.home");
        // Cleared because the hold test sets it, and later tests would otherwise take the held
        // path.
        System.clearProperty(TenantFlags.HOLD_PROPERTY);
        TimeZone.setDefault(savedZone);
    }

    /**
     * Writes the zip where the servlet-context proxy resolves it. entities.xml holds a Space with
     * key ds and id 1 and a Page titled Home pointing at space id 1, so the import yields space ds
     * with one page.
     */
    private void demoZip() throws IOException {
        File zip = new File(webapp, "WEB-INF/classes/com/atlassian/confluence/setup/demo-site.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("entities.xml"));
            out.write(("<hibernate-generic><object class='Space' package='p'><id>1</id><property name='key'>ds</property>"
                    + "</object><object class='Page' package='p'><id>2</id><property name='title'>Home</property>"
                    + "<property name='space' class='Space'><id>1</id></property></object></hibernate-generic>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A null space selects the global permissions, since spaces are compared by identity; names
     * are sorted so the assertions ignore grant order.
     */
    private List<String> grants(Space space, String type) {
        return permissions.getAllPermissions().stream().filter(p -> p.getSpace() == space && p.getType().equals(type))
                .map(SpacePermission::getGroup).sorted().collect(Collectors.toList());
    }

    /**
     * The AssertionError from fail escapes the RuntimeException catch. Otherwise the causal chain
     * is searched, starting with the thrown exception itself, for the first instance of type; the
     * original is rethrown if none matches, and the found exception's message must contain
     * message.
     */
    private static void assertFails(Class<?> type, String message, Runnable call) {
        try {
            call.run();
            fail("no " + type.getSimpleName());
        } catch (RuntimeException e) {
            Throwable cause = Throwables.getCausalChain(e).stream().filter(type::isInstance).findFirst().orElseThrow(() -> e);
            assertTrue(cause.getMessage(), cause.getMessage().contains(message));
        }
    }

    private void accept() {
        try {
            setup.acceptTenant("tenant", Map.of("timezone", "Asia/Tokyo"));
        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones such as DataSetupException, so accept fits Runnable and FutureTask while
            // assertFails can still find the cause.
            throw Throwables.propagate(e);
        }
    }

    @Test
    public void acceptTenantRunsEveryStepInOrder() throws Exception {
        demoZip();
        long start = System.currentTimeMillis();
        accept();

        assertEquals("initial", licence.getInstalledLicense());
        Map<String, Object> saved = config.getSavedConfiguration();
        assertEquals("org.hibernate.dialect.H2Dialect", saved.get("hibernate.dialect"));
        // setupComplete must be the Boolean true but hibernate.setup the string "true", because
        // list equality compares types too.
        assertEquals(Arrays.asList(true, "complete", "/wiki", "true"), Arrays.asList(saved.get("setupComplete"),
                saved.get("setupStep"), saved.get("confluence.webapp.context.path"), saved.get("hibernate.setup")));
        Settings settings = settingsManager.getGlobalSettings();
        assertEquals("http://wiki.test/wiki", settings.getBaseUrl());
        assertEquals("Asia/Tokyo", settings.getDefaultTimezoneId());
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertTrue(settings.isAllowRemoteApi() && !settings.isBackupDaily());
        // Expected order: the Crowd tasks with a tenant already registered, then the event, then
        // the lifecycle start with setup complete, gate open and a VCache request context.
        assertEquals(Arrays.asList(CROWD_TASKS[0] + " tenanted=true", CROWD_TASKS[1] + " tenanted=true",
                CROWD_TASKS[2] + " tenanted=true", "event", "lifecycle complete=true gate=true vcache=true"), steps);
        assertTrue(crowd.getGroups().isEmpty());
        assertEquals(Arrays.asList("administrators", "system-administrators", "users"), grants(null, "USECONFLUENCE"));
        // 14 global grants plus 39 for the demo space; without the zip there are only the 14.
        assertEquals(14 + 39, permissions.getAllPermissions().size());
        assertEquals("{com.balsamiq.confluence.plugins.mockups=false, late.plugin=true, lucidchart-app=false, "
                + "org.swift.confluence.table=false}", plugins.getPluginStates().toString());
        Space ds = spaces.getSpace("ds");
        assertEquals(Arrays.asList("administrators", "system-administrators", "users"), grants(ds, "VIEWSPACE"));
        assertEquals(Collections.singletonList("system-administrators"), grants(ds, "EXPORTSPACE"));
        // The zip carries no dates, so a date at or after start means the import stamped the
        // space, and its page must be no older than the space.
        assertTrue(ds.getLastModificationDate().getTime() >= start);
        assertFalse(ds.getPages().get(0).getLastModificationDate().before(ds.getLastModificationDate()));
        assertEquals(1, index.getReIndexCount());
        assertTrue(sid.isSidSet());
        assertNotNull(bandana.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "confluence.server.installation.date"));
        assertNotNull(settingsManager.getGlobalDescription());
    }

    @Test
    public void tenantsAreListedRemovalRefusedAndHostComponentRegistered() throws Exception {
        // getTenants is empty before accept and lists the tenant's name t1 after it.
        assertEquals(Collections.emptyList(), setup.getTenants());
        accept();
        assertEquals(Collections.singletonList("t1"), setup.getTenants());
        try {
            setup.removeTenant("t1");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        ComponentRegistrar registrar = new ComponentRegistrar();
        setup.provide(registrar);
        assertSame(setup, registrar.getComponents().get(LandlordRequests.class));
    }

    @Test
    public void licenceFileWinsOverInitialData() throws Exception {
        Files.writeString(new File(home, "studio.license").toPath(), "from file");
        accept();
        assertEquals("from file", licence.getInstalledLicense());
    }

    @Test
    public void userManagementPicksFreeUsersGroupAndGrantsSiteAdmins() throws Exception {
        darkFeatures.enableSiteFeature("unified.usermanagement");
        // With confluence-users and access-confluence taken, users-confluence is expected to be
        // created, made the default users group and granted use and view rights, with site-admins
        // added to the global use and admin grants.
        crowd.addGroup(new ImmutableGroup("confluence-users"));
        crowd.addGroup(new ImmutableGroup("access-confluence"));
        demoZip();
        accept();
        assertNotNull(crowd.getGroup("users-confluence"));
        assertEquals("users-confluence", settingsManager.getGlobalSettings().getDefaultUsersGroup());
        assertEquals(Arrays.asList("administrators", "site-admins", "system-administrators", "users-confluence"),
                grants(null, "USECONFLUENCE"));
        assertEquals(Arrays.asList("administrators", "site-admins", "system-administrators"),
                grants(null, "ADMINISTRATECONFLUENCE"));
        assertTrue(grants(spaces.getSpace("ds"), "VIEWSPACE").contains("users-confluence"));
    }

    @Test
    public void usersGroupSearchFailsWhenEveryNameIsTaken() {
        darkFeatures.enableSiteFeature("unified.usermanagement");
        // Five named candidates plus confluence-users-1 to confluence-users-99, 104 names in all,
        // are taken, so the search is expected to run out.
        for (String name : Arrays.asList("confluence-users", "access-confluence", "users-confluence",
                "atlassian-users-confluence", "licensed-confluence")) {
            crowd.addGroup(new ImmutableGroup(name));
        }
        for (int i = 1; i < 100; i++) {
            crowd.addGroup(new ImmutableGroup("confluence-users-" + i));
        }
        assertFails(RuntimeException.class, "Failed to find an available users group", this::accept);
    }

    @Test
    public void missingDemoZipSkipsOnlyTheDemoContent() {
        accept();
        // Only the demo content is skipped: no space, no reindex, just the 14 global permissions,
        // and setup still completes.
        assertTrue(spaces.getAllSpaces().isEmpty());
        assertEquals(0, index.getReIndexCount());
        assertEquals(14, permissions.getAllPermissions().size());
        assertTrue(config.isSetupComplete());
    }

    @Test
    public void secondConcurrentCallIsRefused() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Replaces the first Crowd task with one that signals entry and then blocks, holding the
        // first accept inside setup while the main thread tries a second one; the 10-second waits
        // bound a hang.
        ContainerManager.registerComponent(CROWD_TASKS[0], (UpgradeTask) () -> {
            entered.countDown();
            release.await(10, TimeUnit.SECONDS);
        });
        FutureTask<Void> first = new FutureTask<>(this::accept, null);
        new Thread(first).start();
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        assertFails(IllegalStateException.class, "already in tenant setup", this::accept);
        release.countDown();
        first.get(10, TimeUnit.SECONDS);
        assertTrue(config.isSetupComplete());
    }

    @Test
    public void alreadyTenantedRegistryIsRefused() {
        // A tenant already in the registry must stop accept before any step runs, as the
        // uninstalled license shows.
        registry.addTenant(new Tenant("other"));
        assertFails(IllegalStateException.class, "already tenanted", this::accept);
        assertNull(licence.getInstalledLicense());
    }

    @Test
    public void holdFlagFinishesStartUpOnTheSecondCallOnly() {
        config.setSetupComplete(true);
        Settings settings = new Settings();
        settings.setDefaultTimezoneId("America/Lima");
        settingsManager.updateGlobalSettings(settings);
        upgrades.addUpgradeTask(() -> steps.add("upgrade"));
        accept();
        accept();
        // Without the hold property, accepts on a set-up instance do nothing: no step runs and no
        // tenant is added.
        assertTrue(steps.isEmpty() && registry.isRegistryVacant());

        // With the property set, the first accept still does nothing, and the second runs the
        // pending upgrade and then starts the lifecycle with the gate closed and no VCache
        // context.
        System.setProperty(TenantFlags.HOLD_PROPERTY, "true");
        accept();
        assertTrue(steps.isEmpty());
        accept();
        assertEquals(Arrays.asList("upgrade", "lifecycle complete=true gate=false vcache=false"), steps);
        assertFalse(registry.isRegistryVacant());
        // The zone comes from the stored settings, not from the Asia/Tokyo parameter, and a
        // further accept must not start the lifecycle again.
        assertEquals("America/Lima", TimeZone.getDefault().getID());
        assertEquals(1, pluginLifecycle.getLateStartupCount());
        accept();
        assertEquals(1, lifecycle.getStartUpCount());
        assertNull(licence.getInstalledLicense());
    }

    @Test
    public void failingStepIsWrappedAndStopsTheRest() {
        // The second Crowd task throws, so only the first records a step, setup stays incomplete,
        // the lifecycle never starts, and the failure must surface as a DataSetupException
        // carrying the task's message.
        ContainerManager.registerComponent(CROWD_TASKS[1], (UpgradeTask) () -> {
            throw new IllegalStateException("directory down");
        });
        assertFails(DataSetupException.class, "directory down", this::accept);
        assertEquals(Collections.singletonList(CROWD_TASKS[0] + " tenanted=true"), steps);
        assertFalse(config.isSetupComplete());
        assertEquals(0, lifecycle.getStartUpCount());
        // the lock is released: the next call gets past it, to the registry the failed call filled
        assertFails(IllegalStateException.class, "already tenanted", this::accept);
    }
}
