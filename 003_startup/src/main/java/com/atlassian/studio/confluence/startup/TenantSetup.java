/*
 * Provisions one tenant into an untenanted Confluence instance when the landlord calls
 * acceptTenant, and registers itself with OSGi plugins as the LandlordRequests host component.
 * acceptTenant runs tenantSetup under a non-blocking lock. The calling thread hands a fixed
 * sequence of timed steps to a one-thread executor and waits for it to finish: license,
 * datasource, base URL and timezone, embedded crowd, groups, permissions, plugin defaults, demo
 * import, tenanted plugins, finalisation, event, lifecycle items. If bootstrap already reports
 * setup complete, that sequence is skipped; with the hold flag set, the second such call runs only
 * the upgrade and late startup. setServletContext must run before acceptTenant, because the demo
 * import and lifecycle startup read the servlet context.
 */
package com.atlassian.studio.confluence.startup;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.config.ApplicationConfiguration;
import com.atlassian.config.ConfigurationException;
import com.atlassian.config.bootstrap.AtlassianBootstrapManager;
import com.atlassian.config.bootstrap.BootstrapException;
import com.atlassian.config.db.DatabaseDetails;
import com.atlassian.config.lifecycle.LifecycleManager;
import com.atlassian.config.setup.SetupPersister;
import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.impl.tenant.TenantFlags;
import com.atlassian.confluence.importexport.DefaultImportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.SetupCompleteEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.setup.settings.GlobalDescription;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.tenant.SystemTenant;
import com.atlassian.confluence.tenant.TenantGate;
import com.atlassian.confluence.tenant.TenantRegistry;
import com.atlassian.confluence.upgrade.UpgradeException;
import com.atlassian.confluence.upgrade.UpgradeManager;
import com.atlassian.confluence.upgrade.UpgradeTask;
import com.atlassian.confluence.util.logging.LoggingContext;
import com.atlassian.confluence.vcache.VCacheRequestContextOperations;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.impl.ImmutableGroup;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.johnson.JohnsonEventContainer;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.SplitStartupPluginSystemLifecycle;
import com.atlassian.plugin.osgi.hostcomponents.ComponentRegistrar;
import com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider;
import com.atlassian.plugins.landlord.spi.LandlordRequestException;
import com.atlassian.plugins.landlord.spi.LandlordRequests;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.studio.host.common.DataSetupException;
import com.atlassian.studio.host.common.OnDemandGroup;
import com.atlassian.studio.host.common.initialdata.InitialDataService;
import com.atlassian.studio.host.common.initialdata.InitialDataServiceImpl;
import com.atlassian.tenancy.api.TenantAccessor;
import com.atlassian.util.concurrent.ThreadFactories;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.ServletContextAware;

/**
 * Sets up Confluence for a newly accepted tenant:
 * <p>
 *
 * - install the supplied license
 *
 * - bootstrap the datasource
 *
 * - set base URL and timezone
 *
 * - set up embedded crowd, groups and permissions
 *
 * - import the demo site
 *
 * - start the tenanted plugins and finalise setup
 *
 */
public class TenantSetup implements LandlordRequests, ServletContextAware, HostComponentProvider {
    /**
     * Key looked up in the provision properties; when present, its value becomes the default
     * timezone id, and when absent the timezone setting is left as it is.
     */
    public static final String TIMEZONE_PROPERTY = "timezone";

    private static final Logger log = LoggerFactory.getLogger(TenantSetup.class);

    /**
     * JNDI name handed to bootstrapDatasource together with the dialect derived from the tenant's
     * database type.
     */
    private static final String DATASOURCE_NAME = "java:comp/env/jdbc/DefaultDS";

    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, used as the attachment size limit in finaliseSetup;
     * the 100L literal keeps the product in long arithmetic.
     */
    private static final long SIZE_100MB = 100L * 1024 * 1024;

    private final TenantRegistry tenantRegistry;
    private final TenantAccessor tenantAccessor;

    private final SettingsManager settingsManager;
    private final DarkFeaturesManager darkFeaturesManager;
    private final CrowdService crowdService;
    private final SpacePermissionManager spacePermissionManager;
    private final PluginController pluginController;

    private final ImportExportManager importExportManager;
    private final ConfluenceIndexManager indexManager;
    private final SpaceManager spaceManager;
    private final ConfluenceSidManager sidManager;
    private final BandanaManager bandanaManager;
    private final PlatformTransactionManager platformTransactionManager;

    private final UpgradeManager upgradeManager;

    /**
     * Marked as arrived on both setup paths: after the basic settings in a fresh setup, and before
     * the upgrade on the second held call.
     */
    private final SystemTenant systemTenant;

    /**
     * lateStartup is called on both paths to start the tenanted plugins, in each case after the
     * tenant data it needs is in place.
     */
    private final SplitStartupPluginSystemLifecycle splitStartupPluginSystemLifecycle;

    private final EventPublisher eventPublisher;
    private final LifecycleManager lifecycleManager;

    private final LicenseService licenseService;

    private final VCacheRequestContextOperations vCacheRequestContextOperations;

    /**
     * Injected by the container through setServletContext and read later by the setup thread for
     * the demo import and lifecycle startup; it stays null until injection.
     */
    private ServletContext servletContext;

    /**
     * Taken with tryLock, so a concurrent acceptTenant fails at once with IllegalStateException
     * instead of queueing a second setup; released in tenantSetup's finally block.
     */
    private final Lock setupLock = new ReentrantLock();

    /**
     * Core size 0 and maximum 1 with an unbounded queue: the executor starts one thread for a
     * submitted task, runs tasks strictly one at a time, and lets the thread end as soon as it is
     * idle, since keep-alive is 0.
     */
    private final ExecutorService setup = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            ThreadFactories.namedThreadFactory("setup"));

    /**
     * Counts only the calls that find setup already complete while the hold flag is on; the
     * instant-up work runs just when the count reaches exactly 2, so the first call and the third
     * and later calls do nothing.
     */
    private final AtomicInteger tenantSetupCount;

    /**
     * All collaborators are injected; the only state built here is the setup counter, which starts
     * at 0.
     */
    public TenantSetup(
            final TenantRegistry tenantRegistry,
            final TenantAccessor tenantAccessor,
            final SettingsManager settingsManager,
            final DarkFeaturesManager darkFeaturesManager,
            final CrowdService crowdService,
            final SpacePermissionManager spacePermissionManager,
            final PluginController pluginController,
            final ImportExportManager importExportManager,
            final ConfluenceIndexManager indexManager,
            final SpaceManager spaceManager,
            final ConfluenceSidManager sidManager,
            final BandanaManager bandanaManager,
            final PlatformTransactionManager platformTransactionManager,
            final UpgradeManager upgradeManager,
            final SystemTenant systemTenant,
            final SplitStartupPluginSystemLifecycle splitStartupPluginSystemLifecycle,
            final EventPublisher eventPublisher,
            final LifecycleManager lifecycleManager,
            final LicenseService licenseService,
            final VCacheRequestContextOperations vCacheRequestContextOperations) {
        this.tenantRegistry = tenantRegistry;
        this.tenantAccessor = tenantAccessor;
        this.settingsManager = settingsManager;
        this.darkFeaturesManager = darkFeaturesManager;
        this.crowdService = crowdService;
        this.spacePermissionManager = spacePermissionManager;
        this.pluginController = pluginController;
        this.importExportManager = importExportManager;
        this.indexManager = indexManager;
        this.spaceManager = spaceManager;
        this.sidManager = sidManager;
        this.bandanaManager = bandanaManager;
        this.platformTransactionManager = platformTransactionManager;
        this.upgradeManager = upgradeManager;
        this.systemTenant = systemTenant;
        this.splitStartupPluginSystemLifecycle = splitStartupPluginSystemLifecycle;
        this.eventPublisher = eventPublisher;
        this.lifecycleManager = lifecycleManager;
        this.licenseService = licenseService;
        this.vCacheRequestContextOperations = vCacheRequestContextOperations;
        tenantSetupCount = new AtomicInteger();
    }

    @Override
    public void acceptTenant(String tenant) throws LandlordRequestException {
        // An empty map means no timezone property, so the timezone step is skipped.
        acceptTenant(tenant, Collections.emptyMap());
    }

    @Override
    public void acceptTenant(String tenant, Map<String, String> provisionProperties) throws LandlordRequestException {
        // The tenant name is not passed on; the checked setup failures are rethrown unchecked by
        // Throwables.propagate, wrapped in a RuntimeException.
        try {
            tenantSetup(provisionProperties);
        } catch (BootstrapException | DataSetupException e) {
            Throwables.propagate(e);
        }
    }

    /**
     * Runs either the full first-time setup or the held second-call startup; all paths hold
     * setupLock while running and release it in finally, even when a step throws.
     */
    private void tenantSetup(final Map<String,String> provisionProperties) throws BootstrapException, DataSetupException {
        // Non-blocking: a second caller that arrives while a setup is running gets an exception
        // instead of waiting for the lock.
        if (!setupLock.tryLock()) {
            throw new IllegalStateException("Confluence is already in tenant setup");
        }
        try {
            if (BootstrapUtils.getBootstrapManager().isSetupComplete()) {
                // Setup has already been done; on the second call finish starting up
                // (upgrade, tenanted plugins and lifecycle items).
                if (TenantFlags.holdEvenWhenConfluenceSetup()) {
                    // incrementAndGet makes the check and the count one atomic step, so only one
                    // caller can observe the value 2.
                    final int numberOfSetupCalls = tenantSetupCount.incrementAndGet();
                    if (numberOfSetupCalls == 2) {
                        try {
                            // The timed callable is invoked directly on the calling thread, not on
                            // the setup executor. It is therefore not wrapped by TenantGate.open
                            // or the VCache request context the fresh path uses.
                            withTiming("InstantUp", () -> {
                                systemTenant.arrived();
                                try {
                                    // The upgrade runs after the tenant is marked arrived and
                                    // before the late plugin startup; an UpgradeException is
                                    // wrapped in DataSetupException and then rethrown unchecked by
                                    // the catch below.
                                    upgradeManager.upgrade(JohnsonEventContainer.getInstance());
                                } catch (UpgradeException e) {
                                    throw new DataSetupException(e);
                                }
                                DefaultTimeZoneHack.apply();
                                splitStartupPluginSystemLifecycle.lateStartup();
                                lifecycleManager.startUp(servletContext);
                                return null;
                            }).call();
                        } catch (Exception e) {
                            Throwables.propagate(e);
                        }
                    }
                }
                return;
            } else if ( !tenantRegistry.isRegistryVacant() ) {
                throw new IllegalStateException("Confluence is already tenanted");
            }

            // The step body is wrapped first in a VCache request context and then by
            // TenantGate.open. The result is submitted to the one-thread executor, and the future
            // is awaited below, so the call stays synchronous for the landlord.
            final Future<Void> tenanted = setup.submit(TenantGate.open(inVCacheContext(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // One instance per setup run; it supplies the derived data (studio home,
                    // database type, base URL) and the initial data (license) that the later steps
                    // read.
                    final InitialDataService initialDataService = new InitialDataServiceImpl();
                    log.info("Tenanted Confluence setup");

                    withTiming("Setup License", () -> {
                        final File licenseFile = new File(initialDataService.getDerivedData().getStudioHome(),
                            "studio.license");
                        // A readable studio.license file in the studio home wins. If the file is
                        // missing or unreadable, the license from the initial data descriptor is
                        // installed instead.
                        if (licenseFile.canRead()) {
                            licenseService.install(FileUtils.readFileToString(licenseFile));
                            log.info("sourced license from studio.license file");
                        } else {
                            licenseService.install(initialDataService.getInitialData().getLicense());
                            log.info("sourced license from initial data descriptor");
                        }
                        return null;
                    }).call();

                    // Runs before the settings, crowd, permission and import steps, which all
                    // persist data through the bootstrapped datasource.
                    withTiming("Setup Database", () -> {
                        setupDatabase(initialDataService);
                        return null;
                    }).call();

                    withTiming("Setup basic data", () -> {
                        setupBaseURL(initialDataService);
                        if (provisionProperties.containsKey(TIMEZONE_PROPERTY)) {
                            setupTimezone(provisionProperties.get(TIMEZONE_PROPERTY));
                        }

                        // The tenant is marked arrived only after the base URL and optional
                        // timezone are saved, and before crowd, groups and content are set up.
                        systemTenant.arrived();
                        return null;
                    }).call();

                    withTiming("Setup Embedded Crowd", () -> {
                        setupEmbeddedCrowdDetails();
                        return null;
                    }).call();

                    final String chosenUnifiedUserManagementUsersGroup
                        = withTiming("Create Confluence-specific groups", () -> {
                        // With unified user management on, the first free candidate group name is
                        // picked. Otherwise the fixed CONFLUENCE_USERS name is used, and
                        // createGroups only logs, because it creates nothing when the feature is
                        // off.
                        String chosenGroup = isUserManagementOn()
                            ? findAvailableUsersGroup()
                            : OnDemandGroup.CONFLUENCE_USERS.getName();
                        createGroups(chosenGroup);
                        // The default users group setting is written only when the chosen name
                        // came from findAvailableUsersGroup.
                        if (isUserManagementOn()) {
                            setDefaultGroup(chosenGroup);
                        }
                        createGroups(chosenGroup);   // Now what is this duplicate setup for again?
                        return chosenGroup;
                    }).call();

                    // The group chosen above is passed to both the global permissions and the demo
                    // space permissions, so both use the same users group.
                    withTiming("Setup permissions", () -> {
                        setupPermissions(chosenUnifiedUserManagementUsersGroup);
                        return null;
                    }).call();

                    withTiming("Setup default state for user installed plugins", () -> {
                        setDefaultStateForUserInstalledPlugins();
                        return null;
                    }).call();

                    withTiming("Setup demo content", () -> {
                        setupDemoContent(servletContext, chosenUnifiedUserManagementUsersGroup);
                        return null;
                    }).call();


                    // Tenanted plugins start only after the demo content is imported and indexed,
                    // and before finaliseSetup marks setup as complete.
                    withTiming("Load tenanted plugins", () -> {
                        splitStartupPluginSystemLifecycle.lateStartup();
                        return null;
                    }).call();

                    withTiming("Finalise setup", () -> {
                        finaliseSetup(initialDataService);
                        return null;
                    }).call();

                    // Inside this anonymous class, this refers to the Callable itself, so the
                    // event's source is that callable and not the TenantSetup instance.
                    withTiming("Publish SetupCompleteEvent", new Callable<Void>() {
                        public Void call() throws Exception {
                            eventPublisher.publish(new SetupCompleteEvent(this));
                            return null;
                        }
                    }).call();

                    // Lifecycle items start only after SetupCompleteEvent has been published,
                    // using the injected servlet context.
                    withTiming("Trigger LifecycleItems", () -> {
                        lifecycleManager.startUp(servletContext);
                        return null;
                    }).call();

                    // Runs last on the fresh path, after lifecycle startup; on the held path it
                    // runs before the late plugin startup.
                    DefaultTimeZoneHack.apply();

                    log.info("Tenanted Confluence is ready to serve");
                    return null;
                }
            })));
            try {
                // Blocks until the setup thread finishes. A failure in any step stops the
                // remaining steps, reaches here wrapped in an ExecutionException, and is rethrown
                // unchecked; the finally block still releases the lock.
                tenanted.get();
            }
            catch (Exception e)
            {
                Throwables.propagate(e);
            }
        } finally {
            setupLock.unlock();
        }
    }

    /**
     * Defers the work: the returned callable, when invoked, runs the task inside a VCache request
     * context on whichever thread invokes it, here the setup thread.
     */
    private Callable<Void> inVCacheContext(final Callable<Void> task) {
        return () -> vCacheRequestContextOperations.doInRequestContext(task::call);
    }

    private void setupTimezone(final String timeZoneId) {
        // Copies the global settings, changes one field and writes the copy back; setupBaseURL,
        // setDefaultGroup and finaliseSetup follow the same read, copy and update pattern.
        final Settings settings = new Settings(settingsManager.getGlobalSettings());
        settings.setDefaultTimezoneId(timeZoneId);
        settingsManager.updateGlobalSettings(settings);
    }

    private void setupDatabase(final InitialDataService initialDataService) throws BootstrapException {
        final DatabaseDetails dbDetails = new DatabaseDetails();
        // setupForDatabase fills in the details from the database type in the derived data, and
        // only the resulting dialect is passed to bootstrapDatasource.
        dbDetails.setupForDatabase(initialDataService.getDerivedData().getDatabaseType());
        BootstrapUtils.getBootstrapManager().bootstrapDatasource(DATASOURCE_NAME, dbDetails.getDialect());
    }

    /**
     * Builds a callable but does not run it, so each call site appends .call(). The elapsed
     * milliseconds are put in the logging context under "duration" for the log line. If the task
     * throws, nothing is logged and the exception passes straight to the caller.
     */
    private static <T> Callable<T> withTiming(final String message, final Callable<T> setupTask) {
        return () -> {
            final Stopwatch stopwatch = new Stopwatch().start();
            final T result = setupTask.call();
            stopwatch.stop();
            LoggingContext.executeWithContext("duration", stopwatch.elapsedMillis(),
                () -> log.info("{} took {}", message, stopwatch));
            return result;
        };
    }

    private void setupBaseURL(final InitialDataService initialDataService) {
        final Settings settings = new Settings(settingsManager.getGlobalSettings());
        settings.setBaseUrl(initialDataService.getDerivedData().getConfluenceBaseUrl());
        settingsManager.updateGlobalSettings(settings);
    }

    private void setupEmbeddedCrowdDetails() throws DataSetupException {
        // The three tasks are looked up by bean name from the container and cast to UpgradeTask.
        final UpgradeTask initUpgrade2127 = (UpgradeTask) ContainerManager.getComponent("embeddedCrowdInitUpgradeTask");
        final UpgradeTask atlasUserUpgrade2128 = (UpgradeTask) ContainerManager
            .getComponent("atlassianUserToEmbeddedCrowdConfigurationUpgradeTask");
        final UpgradeTask syncUpgrade2129 = (UpgradeTask) ContainerManager
            .getComponent("embeddedCrowdSynchronisationUpgradeTask");

        // They run in a fixed order: initialisation, configuration conversion, then
        // synchronisation. The first exception wraps into DataSetupException and skips the
        // remaining tasks.
        try {
            initUpgrade2127.doUpgrade();
            atlasUserUpgrade2128.doUpgrade();
            syncUpgrade2129.doUpgrade();
        } catch (final Exception e) {
            throw new DataSetupException(e);
        }
    }

    private boolean isUserManagementOn() {
        // Reads the dark feature for all users on each call; the setup path calls it several
        // times, and each call sees the current state.
        return darkFeaturesManager.getDarkFeaturesAllUsers().isFeatureEnabled("unified.usermanagement");
    }

    /**
     * Returns the first group name that crowd does not know yet, starting with the five fixed
     * candidates. For example, if all five and confluence-users-1 exist, the result is
     * confluence-users-2.
     */
    private String findAvailableUsersGroup() {
        List<String> groupNames = ImmutableList.of(
                "confluence-users",
                "access-confluence",
                "users-confluence",
                "atlassian-users-confluence",
                "licensed-confluence"
        );
        for (String groupName : groupNames) {
            if (crowdService.getGroup(groupName) == null) {
                log.info("chose group name: " + groupName);
                return groupName;
            }
        }
        // The loop tries confluence-users-1 to confluence-users-99; if all 104 names are taken,
        // setup fails with a RuntimeException.
        for (int i = 1; i < 100; i++) {
            String groupName = "confluence-users-" + i;
            if (crowdService.getGroup(groupName) == null) {
                log.info("chose group name: " + groupName);
                return groupName;
            }
        }
        throw new RuntimeException("Failed to find an available users group for Confluence.");
    }

    private void createGroups(String chosenGroup) throws DataSetupException {
        // Creates the group only when unified user management is on; otherwise only a log line is
        // written.
        if (isUserManagementOn()) {
            log.info("Unified User Management is ON. Creating the Confluence-specific groups...");
            createGroupIfNotFound(crowdService, chosenGroup);
        } else {
            log.info("Unified User Management is OFF.");
        }
    }

    /**
     * Looks the group up first and adds it only when missing, so repeated calls with the same name
     * add it once. Any failure in the lookup or the add is wrapped with the group name.
     */
    private void createGroupIfNotFound(CrowdService crowdService, String groupName) throws DataSetupException {
        try {
            Group group = crowdService.getGroup(groupName);
            if (group == null) {
                log.info("Group '" + groupName + "' does not exist. Creating one now.");
                Group template = new ImmutableGroup(groupName);
                crowdService.addGroup(template);
                log.info("Group '" + groupName + "' is added.");
            } else {
                log.info("Group '" + groupName + "' found. No need to create again.");
            }
        } catch (Exception e) {
            throw new DataSetupException("Unable to create initial group '" + groupName + "'.", e);
        }
    }

    private void setDefaultGroup(String groupName) {
        // Stores the chosen name as the default users group in the global settings.
        Settings settings = new Settings(settingsManager.getGlobalSettings());
        settings.setDefaultUsersGroup(groupName);
        settingsManager.updateGlobalSettings(settings);
    }

    /**
     * A null space makes these global permissions. The users group is the chosen group when user
     * management is on, otherwise the fixed USERS group. SYSTEMADMINISTRATOR goes only to system
     * admins, PERSONALSPACE only to users and admins, and ADMINISTRATECONFLUENCE only to admins
     * and system admins.
     */
    private void setupPermissions(String chosenGroup) {
        final String usersGroup = isUserManagementOn() ? chosenGroup : OnDemandGroup.USERS.getName();
        final String adminsGroup = OnDemandGroup.ADMINISTRATORS.getName();
        final String systemAdminsGroup = OnDemandGroup.SYSTEM_ADMINS.getName();

        spacePermissionManager.savePermission(new SpacePermission("USECONFLUENCE", null, usersGroup));
        spacePermissionManager.savePermission(new SpacePermission("USECONFLUENCE", null, adminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("USECONFLUENCE", null, systemAdminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("PERSONALSPACE", null, usersGroup));
        spacePermissionManager.savePermission(new SpacePermission("PERSONALSPACE", null, adminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("ADMINISTRATECONFLUENCE", null, adminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("ADMINISTRATECONFLUENCE", null, systemAdminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("SYSTEMADMINISTRATOR", null, systemAdminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("CREATESPACE", null, usersGroup));
        spacePermissionManager.savePermission(new SpacePermission("CREATESPACE", null, adminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("CREATESPACE", null, systemAdminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("UPDATEUSERSTATUS", null, usersGroup));
        spacePermissionManager.savePermission(new SpacePermission("UPDATEUSERSTATUS", null, adminsGroup));
        spacePermissionManager.savePermission(new SpacePermission("UPDATEUSERSTATUS", null, systemAdminsGroup));

        // With user management on, the crowd admins group additionally gets USECONFLUENCE and
        // ADMINISTRATECONFLUENCE, and no other global permission.
        if (isUserManagementOn()) {
            String siteAdminsGroup = OnDemandGroup.CROWD_ADMINS.getName();
            log.info("Unified User Management is ON. Granting ADMIN permission to the '" + siteAdminsGroup + "' group...");
            spacePermissionManager.savePermission(new SpacePermission("USECONFLUENCE", null, siteAdminsGroup));
            spacePermissionManager.savePermission(new SpacePermission("ADMINISTRATECONFLUENCE", null, siteAdminsGroup));
        }

    }

    /**
     * Disables three plugins by their plugin keys, so they start out disabled on the new tenant.
     */
    private void setDefaultStateForUserInstalledPlugins() {
        pluginController.disablePlugin("com.balsamiq.confluence.plugins.mockups");
        pluginController.disablePlugin("lucidchart-app");
        pluginController.disablePlugin("org.swift.confluence.table");
    }

    /**
     * Imports the demo site, grants its space permissions and reindexes. A missing archive only
     * logs a warning, so setup continues without demo content.
     */
    private void setupDemoContent(ServletContext servletContext, final String chosenGroup) throws DataSetupException {
        final URL demoSiteZipUrl = getDemoSiteUrl(servletContext);
        if (demoSiteZipUrl == null) {
            log.warn("Could not find demo-site.zip on the classpath.");
            // don't fail the setup just because demo content is missing
            return;
        }
        // The context is built from the archive URL with a null second argument.
        DefaultImportContext ctx = new DefaultImportContext(demoSiteZipUrl, null);

        // bump the modification dates of the imported entities: pages get the current date,
        // all other entities the date the import started

        final Date importStart = new Date();
        // Applies only to ConfluenceEntityObject instances and returns true for them, false for
        // anything else. Each page gets the time at which it is processed, while other entities
        // all get importStart, so every page is at least as recent as any other imported entity.
        ctx.setPostProcessor(obj -> {
            if (obj instanceof ConfluenceEntityObject) {
                ConfluenceEntityObject entityObject = (ConfluenceEntityObject) obj;
                if (entityObject instanceof Page) {
                    entityObject.setLastModificationDate(new Date());
                } else {
                    // the oldest date of the import, so all later changes are considered more recent
                    entityObject.setLastModificationDate(importStart);
                }
                return true;
            }
            return false;
        });

        try {
            // The order matters: the demo space must exist after the import before its permissions
            // are saved, and reindexing runs last so the index holds the imported content with
            // those permissions. Only ImportExportException is wrapped here.
            importExportManager.doImport(ctx);
            setupDemoContentPermissions(chosenGroup);
            indexManager.reIndex();
        }
        catch (final ImportExportException e) {
            throw new DataSetupException("Could not import demo-site.zip: ", e);
        }
    }

    /**
     * Looks up the archive under WEB-INF through the servlet context; the servlet API returns null
     * when nothing is at that path, and setupDemoContent then skips the import.
     */
    private URL getDemoSiteUrl(ServletContext servletContext)
    {
        try
        {
            return servletContext.getResource("/WEB-INF/classes/com/atlassian/confluence/setup/demo-site.zip");
        }
        catch (MalformedURLException e)
        {
            // fall back to the classpath
            return ClassLoaderUtils.getResource("com/atlassian/confluence/setup/demo-site.zip", SetupPersister.class);
        }
    }

    /**
     * Grants permissions on the space with key "ds", which the demo import is expected to have
     * created. The users group is chosen the same way as in setupPermissions.
     */
    private void setupDemoContentPermissions(String chosenGroup) {
        final String usersGroup = isUserManagementOn() ? chosenGroup : OnDemandGroup.USERS.getName();
        final String adminsGroup = OnDemandGroup.ADMINISTRATORS.getName();
        final String systemAdminsGroup = OnDemandGroup.SYSTEM_ADMINS.getName();

        final Space demoSpace = spaceManager.getSpace("ds");

        // Twelve permissions times three groups gives 36 saved permissions for this space.
        savePermission(spacePermissionManager, demoSpace, new String[] { "VIEWSPACE", "EDITSPACE", "EXPORTPAGE", "SETPAGEPERMISSIONS",
            "REMOVEPAGE", "EDITBLOG", "REMOVEBLOG", "COMMENT", "REMOVECOMMENT", "CREATEATTACHMENT", "REMOVEATTACHMENT", "REMOVEMAIL" },
            usersGroup, adminsGroup, systemAdminsGroup);

        // EXPORTSPACE goes only to system admins, and SETSPACEPERMISSIONS only to admins and
        // system admins.
        savePermission(spacePermissionManager, demoSpace, new String[] { "EXPORTSPACE" }, systemAdminsGroup);
        savePermission(spacePermissionManager, demoSpace, new String[] { "SETSPACEPERMISSIONS" }, adminsGroup, systemAdminsGroup);
    }

    /**
     * Marks setup complete in both the bootstrap manager and the application config, each saved
     * before moving on. The context path is set to /wiki, and a server ID is created only when
     * none is set. A ConfigurationException wraps into DataSetupException before any settings
     * below are written.
     */
    private void finaliseSetup(final InitialDataService dataService) throws DataSetupException {
        final AtlassianBootstrapManager bootstrapManager = BootstrapUtils.getBootstrapManager();
        bootstrapManager.setSetupComplete(true);
        bootstrapManager.setProperty("hibernate.setup", "true");
        try
        {
            bootstrapManager.save();
            final ApplicationConfiguration applicationConfig = bootstrapManager.getApplicationConfig();
            applicationConfig.setSetupComplete(true);
            applicationConfig.setCurrentSetupStep("complete");
            applicationConfig.setProperty("confluence.webapp.context.path", "/wiki");
            applicationConfig.save();

            if (!sidManager.isSidSet()) {
                sidManager.initSid();
            }
        }
        catch (ConfigurationException ce)
        {
            throw new DataSetupException("Error saving configuration", ce);
        }

        // Records the moment of finalisation as the installation date in the global Bandana
        // context.
        bandanaManager.setValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "confluence.server.installation.date", new Date());

        Settings settings = new Settings(settingsManager.getGlobalSettings());
        settings.setAllowRemoteApi(true);   // enable Remote API / XML-RPC by default
        settings.setGzippingResponse(false);
        settings.setDenyPublicSignup(true);

        settings.setAllowRemoteApiAnonymous(false); // disable remote API for anonymous users
        settings.setBackupDaily(false);

        // With SIZE_100MB, attachments are limited to 104,857,600 bytes.
        settings.setAttachmentMaxSize(SIZE_100MB);

        settingsManager.updateGlobalSettings(settings);

        /*
         * Persist a new GlobalDescription if there is none yet.
         */
        TransactionTemplate txTemplate = new TransactionTemplate(platformTransactionManager);
        // The null check and the save share one transaction template, so a global description is
        // created only when none is stored.
        txTemplate.execute(status -> {
            if (settingsManager.getGlobalDescription() == null)
            {
                settingsManager.updateGlobalDescription(new GlobalDescription());
            }
            return null;
        });

        upgradeManager.needUpgrade();
    }


    /**
     * Saves one space-scoped permission for each pair of permission and group; for example, two
     * permissions and three groups give six saves, and an empty group list saves nothing.
     */
    private void savePermission(SpacePermissionManager spacePermissionManager, Space space, String[] permissions, String...groups) {
        for (String permission : permissions) {
            for(String group : groups) {
                spacePermissionManager.savePermission(new SpacePermission(permission, space, group));
            }
        }
    }

    @Override
    public void removeTenant(String tenant) throws LandlordRequestException {
        throw new UnsupportedOperationException("Dehydration is not implemented");
    }

    @Override
    public List<String> getTenants() {
        // Copies the available tenants into a list; Lists.transform returns a lazy view, so each
        // toString runs when that element is read.
        return Lists.transform(Lists.newArrayList(tenantAccessor.getAvailableTenants()),
                tenant -> tenant.toString());
    }

    @Override
    public void setServletContext(final ServletContext servletContext) {
        // Called by the container; it must happen before acceptTenant, because setup reads this
        // field on the setup thread.
        this.servletContext = servletContext;
    }

    public void provide(final ComponentRegistrar registrar) {
        // Publishes this instance to OSGi plugins as the LandlordRequests host component.
        registrar.register(LandlordRequests.class).forInstance(this);
    }

}
