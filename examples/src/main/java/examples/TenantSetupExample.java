/*
 * Builds the wiki host's components, passes all of them to TenantSetup's constructor, and calls
 * acceptTenant for "tenant-1" three times before calling removeTenant once. The arguments are
 * parsed first: flags enable a dark feature, set the hold system property or add crowd groups, and
 * every other argument becomes a key=value entry in the provision map. After the first
 * acceptTenant, main reads back what each shared component holds (licence, configuration,
 * settings, permissions, plug-in states, spaces, server id, installation date). The later calls
 * print only the pending-upgrade flag and the start-up counters, so any work that repeats becomes
 * visible.
 */
package examples;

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
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.studio.confluence.startup.TenantSetup;
import com.atlassian.tenancy.api.TenantAccessor;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jetty.servlet.ServletContextHandler;
import stubs.wiki.HostTransactionManager;

/**
 * The wiki host's part for TenantSetup: builds the stand-in host, lets a landlord accept a tenant, prints what set-up
 * left behind, then accepts again (the already-set-up path).
 * Arguments: webapp-folder studio-home [--uum] [--hold] [--groups=a,b] [provision key=value ...]
 */
public class TenantSetupExample {
    /**
     * Registered with the EventPublisher below. It prints the class of whatever object published
     * SetupCompleteEvent.
     */
    public static class Events {
        @EventListener
        public void onSetupComplete(SetupCompleteEvent event) {
            System.out.println("event: SetupCompleteEvent from " + event.getSource().getClass().getName());
        }
    }

    public static void main(String[] args) throws Exception {
        // studio.home is made absolute and set before any component is created.
        System.setProperty("studio.home", new File(args[1]).getAbsolutePath());
        DarkFeaturesManager darkFeaturesManager = new DarkFeaturesManager();
        CrowdService crowdService = new CrowdService();
        Map<String, String> provision = new LinkedHashMap<>();
        // Arguments from index 2 on are read in order. The LinkedHashMap keeps the provision
        // entries in the order given, and a repeated key keeps its last value.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--uum")) {
                darkFeaturesManager.enableSiteFeature("unified.usermanagement");
            } else if (args[i].equals("--hold")) {
                System.setProperty(TenantFlags.HOLD_PROPERTY, "true");
            } else if (args[i].startsWith("--groups=")) {
                // 9 is the length of "--groups=", so "--groups=dev,ops" adds the groups dev and
                // ops.
                for (String group : args[i].substring(9).split(",")) {
                    crowdService.addGroup(new ImmutableGroup(group));
                }
            } else {
                // The split is at the first '=': "a=b=c" gives key a and value "b=c". An argument
                // with no '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
                provision.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
        }

        ApplicationConfiguration applicationConfig = new ApplicationConfiguration();
        AtlassianBootstrapManager bootstrapManager = new AtlassianBootstrapManager(applicationConfig);
        // The bootstrap manager is published through the static BootstrapUtils, while
        // applicationConfig is kept here so the saved configuration can be printed afterwards.
        BootstrapUtils.setBootstrapManager(bootstrapManager);
        TenantRegistry tenantRegistry = new TenantRegistry();
        SettingsManager settingsManager = new SettingsManager();
        SpacePermissionManager spacePermissionManager = new SpacePermissionManager();
        PluginController pluginController = new PluginController();
        SpaceManager spaceManager = new SpaceManager();
        ConfluenceIndexManager indexManager = new ConfluenceIndexManager();
        ConfluenceSidManager sidManager = new ConfluenceSidManager();
        BandanaManager bandanaManager = new BandanaManager();
        HostTransactionManager transactionManager = new HostTransactionManager();
        UpgradeManager upgradeManager = new UpgradeManager();
        // This host task prints when run; needUpgrade() is printed after each acceptTenant to show
        // whether it remains pending.
        upgradeManager.addUpgradeTask(() -> System.out.println("host upgrade task ran"));
        SystemTenant systemTenant = new SystemTenant("system-tenant", tenantRegistry);
        SplitStartupPluginSystemLifecycle pluginLifecycle = new SplitStartupPluginSystemLifecycle(pluginController,
                "com.example.tenanted-plugin");
        EventPublisher eventPublisher = new EventPublisher();
        eventPublisher.register(new Events());
        VCacheRequestContextOperations vCache = new VCacheRequestContextOperations();
        LifecycleManager lifecycleManager = new LifecycleManager();
        // At start-up the item reports whether TenantGate is open and whether the VCache request
        // context is active at that moment.
        lifecycleManager.register(new LifecycleAware() {
            public void onStart() {
                System.out.println("lifecycle item started: tenant gate open=" + TenantGate.isOpen()
                        + ", in cache request context=" + vCache.isInRequestContext());
            }

            public void onStop() {
            }
        });
        LicenseService licenseService = new LicenseService();
        ContainerManager.registerComponent("settingsManager", settingsManager);
        // Three no-op upgrade tasks are registered in ContainerManager under fixed bean names, and
        // each prints its own name when run. Every loop pass captures its own name.
        for (String name : new String[] {"embeddedCrowdInitUpgradeTask", "atlassianUserToEmbeddedCrowdConfigurationUpgradeTask",
                "embeddedCrowdSynchronisationUpgradeTask"}) {
            ContainerManager.registerComponent(name, (UpgradeTask) () -> System.out.println("upgrade task ran: " + name));
        }

        TenantSetup tenantSetup = new TenantSetup(tenantRegistry, new TenantAccessor(tenantRegistry), settingsManager,
                darkFeaturesManager, crowdService, spacePermissionManager, pluginController,
                new ImportExportManager(spaceManager), indexManager, spaceManager, sidManager, bandanaManager,
                transactionManager, upgradeManager, systemTenant, pluginLifecycle, eventPublisher, lifecycleManager,
                licenseService, vCache);
        // The servlet context's resource base is the webapp folder from args[0], and it is given
        // to TenantSetup before provide() and acceptTenant.
        ServletContextHandler webapp = new ServletContextHandler();
        webapp.setResourceBase(args[0]);
        tenantSetup.setServletContext(webapp.getServletContext());
        ComponentRegistrar registrar = new ComponentRegistrar();
        // provide() fills the registrar, and only the names of the registered host components are
        // printed.
        tenantSetup.provide(registrar);
        System.out.println("host components: " + registrar.getComponents().keySet());

        tenantSetup.acceptTenant("tenant-1", provision);

        System.out.println("licence: " + licenseService.getInstalledLicense());
        System.out.println("saved configuration: " + applicationConfig.getSavedConfiguration());
        System.out.println("settings: " + settingsManager.getGlobalSettings());
        System.out.println("JVM default time zone: " + TimeZone.getDefault().getID());
        System.out.println("groups: " + crowdService.getGroups());
        // Permissions are grouped by place and type, with the groups collected into a sorted set.
        // For example, two grants of one type on space TEAM for groups b and a print as "space
        // TEAM <type> -> [a, b]", and the TreeMap keeps these lines sorted.
        Map<String, TreeSet<String>> grants = new TreeMap<>();
        for (SpacePermission permission : spacePermissionManager.getAllPermissions()) {
            // A permission without a space is reported as site-wide.
            String where = permission.getSpace() == null ? "site" : "space " + permission.getSpace().getKey();
            grants.computeIfAbsent(where + " " + permission.getType(), k -> new TreeSet<>()).add(permission.getGroup());
        }
        // The count is taken before grouping, so it can exceed the number of lines printed below.
        System.out.println(spacePermissionManager.getAllPermissions().size() + " permissions:");
        grants.forEach((grant, groups) -> System.out.println("  " + grant + " -> " + groups));
        System.out.println("plug-in states: " + pluginController.getPluginStates());
        for (Space space : spaceManager.getAllSpaces()) {
            // toInstant() prints the dates in UTC, so this output does not depend on the default
            // time zone printed above.
            System.out.println("space: " + space + " modified " + space.getLastModificationDate().toInstant());
            space.getPages().forEach(page -> System.out.println("  page: " + page.getTitle() + " modified "
                    + page.getLastModificationDate().toInstant()));
        }
        System.out.println("re-indexed: " + indexManager.getReIndexCount());
        System.out.println("set-up complete: " + bootstrapManager.isSetupComplete() + ", server id: " + sidManager.getSid());
        System.out.println("installation date: "
                + bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, "confluence.server.installation.date"));
        System.out.println("global description present: " + (settingsManager.getGlobalDescription() != null)
                + " (transactions committed: "
                + transactionManager.getCommitCount() + ")");
        System.out.println("upgrade pending: " + upgradeManager.needUpgrade());
        printStarts(tenantSetup, lifecycleManager, pluginLifecycle);

        // Calls 2 and 3 reuse the same tenant id and provision map, so only the already-set-up
        // path should run.
        for (int call = 2; call <= 3; call++) {
            tenantSetup.acceptTenant("tenant-1", provision);
            System.out.println("after acceptTenant call " + call + ": upgrade pending " + upgradeManager.needUpgrade());
            printStarts(tenantSetup, lifecycleManager, pluginLifecycle);
        }
        // Only UnsupportedOperationException is caught here; any other exception from removeTenant
        // ends main.
        try {
            tenantSetup.removeTenant("tenant-1");
        } catch (UnsupportedOperationException e) {
            System.out.println("removeTenant refused: " + e.getMessage());
        }
    }

    /**
     * Prints the lifecycle start-up count, the late plug-in start-up count and TenantSetup's
     * current tenants.
     */
    private static void printStarts(TenantSetup tenantSetup, LifecycleManager lifecycleManager,
            SplitStartupPluginSystemLifecycle pluginLifecycle) {
        System.out.println("lifecycle start-ups: " + lifecycleManager.getStartUpCount() + ", late plug-in start-ups: "
                + pluginLifecycle.getLateStartupCount() + ", tenants: " + tenantSetup.getTenants());
    }
}
