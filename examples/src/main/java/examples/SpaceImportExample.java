/*
 * Drives ImportConfluenceSpaceAction end to end on a single export zip. main first sets static
 * host state (build numbers, restore-folder system property, flavour, licence and current user),
 * then links three RemoteApplicationServer instances, and passes every collaborator to the action
 * through setters before calling execute(). On success, a second action shares only the
 * LongRunningTaskManager and the task id; it polls the task until it completes, and then the
 * spaces, kept objects, entity links and each server's received requests are printed. The three
 * servers are closed by try-with-resources whether the import succeeds or returns early.
 */
package examples;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.EntityType;
import com.atlassian.applinks.api.application.bamboo.BambooApplicationType;
import com.atlassian.applinks.api.application.bamboo.BambooProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleApplicationType;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.importexport.xmlimport.BackupImporter;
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
import com.atlassian.event.api.EventPublisher;
import com.atlassian.ondemand.internal.api.access.HostedProduct;
import com.atlassian.ondemand.internal.api.license.LicenseManager;
import com.atlassian.ondemand.internal.api.license.OnDemandLicense;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.studio.common.appstatus.AppLinksMaintainer;
import com.atlassian.studio.common.appstatus.AppStatusService;
import com.atlassian.studio.confluence.admin.actions.importexport.ImportConfluenceSpaceAction;
import com.atlassian.studio.confluence.importexport.GroupMappingBuilder;
import com.atlassian.studio.host.common.ThemeProperties;
import com.atlassian.xwork.FileUploadUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubs.applinks.RemoteApplicationServer;

/**
 * Imports a space export with the admin action: args {@code <export.zip> [projectKey] [--local]}. With --local the
 * zip is named from the restore folder (its own folder) instead of being uploaded. The linked issue tracker,
 * code-review and build servers are stand-in HTTP servers; the build server's product is disabled in the licence.
 */
public class SpaceImportExample {
    public static void main(String[] args) throws Exception {
        List<String> argList = Arrays.asList(args);
        // --local may appear at any position. It is filtered out so that the zip path and the
        // optional project key stay positional: "--local export.zip TEAM" leaves [export.zip,
        // TEAM].
        boolean local = argList.contains("--local");
        List<String> rest = argList.stream().filter(a -> !a.equals("--local")).toList();
        // getAbsoluteFile() guarantees a parent folder. new File("export.zip").getParent() is
        // null, and System.setProperty would then throw NullPointerException.
        File zip = new File(rest.get(0)).getAbsoluteFile();
        // The project key stays null when only the zip is given.
        String projectKey = rest.size() > 1 ? rest.get(1) : null;

        // The host: build numbers, restore folder, flavour, licence, user.
        GeneralUtil.setBuildNumber("8703");
        // The importer's static minimum and the manager's oldest allowed build are both set to
        // "7000", below the "8703" set as the host build number just above.
        BackupImporter.MINIMUM_SPACE_IMPORT_BUILD_NUMBER = new BuildNumber("7000");
        // The restore folder is the zip's own folder, so the --local branch can name the file by
        // getName() alone.
        System.setProperty(ImportConfluenceSpaceAction.WEBDAV_DIRECTORY_KEY, zip.getParent());
        ConfluenceFlavour.setSelected(ConfluenceFlavour.ALACARTE);
        LicenseManager licenseManager = new LicenseManager();
        // Bamboo is licensed as false, while Confluence, Jira and FishEye are true.
        licenseManager.setOnDemandLicense(new OnDemandLicense().addProductLicense(HostedProduct.CONFLUENCE, true)
                .addProductLicense(HostedProduct.JIRA, true).addProductLicense(HostedProduct.FISHEYE, true)
                .addProductLicense(HostedProduct.BAMBOO, false));
        // The admin user is set in a thread-local, so it applies only to this thread.
        AuthenticatedUserThreadLocal.set(new ConfluenceUser("admin"));

        // The tracker serves these two projects as JSON; the review and build servers serve empty
        // arrays.
        String projects = "[{\"key\":\"TEAM\",\"name\":\"Team project\"},{\"key\":\"OPS\",\"name\":\"Operations\"}]";
        try (RemoteApplicationServer tracker = new RemoteApplicationServer(projects);
             RemoteApplicationServer review = new RemoteApplicationServer("[]");
             RemoteApplicationServer build = new RemoteApplicationServer("[]")) {
            ApplicationLinkService linkService = new ApplicationLinkService();
            TypeAccessor typeAccessor = new TypeAccessor();
            link(linkService, typeAccessor, new JiraApplicationType(), new JiraProjectEntityType(), "tracker", tracker);
            link(linkService, typeAccessor, new FishEyeCrucibleApplicationType(), new FishEyeCrucibleProjectEntityType(), "review", review);
            link(linkService, typeAccessor, new BambooApplicationType(), new BambooProjectEntityType(), "build", build);

            // The same SpaceManager goes to both the ImportExportManager and the action, so the
            // spaces printed at the end are the ones the import produced.
            SpaceManager spaceManager = new SpaceManager();
            ImportExportManager importExportManager = new ImportExportManager(spaceManager);
            importExportManager.setOldestSpaceImportAllowed(new BuildNumber("7000"));
            // The task manager is kept in a variable because the progress action below must share
            // it to find the task by id.
            LongRunningTaskManager taskManager = new LongRunningTaskManager();
            // The entity link service is kept so that the links created by the import can be
            // printed afterwards.
            MutatingEntityLinkService entityLinkService = new MutatingEntityLinkService();

            ImportConfluenceSpaceAction action = new ImportConfluenceSpaceAction();
            action.setSpaceManager(spaceManager);
            action.setImportExportManager(importExportManager);
            action.setAppStatusService(new AppStatusService(licenseManager));
            action.setAppLinksMaintainer(new AppLinksMaintainer(linkService));
            action.setLongRunningTaskManager(taskManager);
            action.setEventPublisher(new EventPublisher());
            action.setIndexManager(new ConfluenceIndexManager());
            action.setThemeProperties(new ThemeProperties());
            action.setGroupMappingBuilder(new GroupMappingBuilder(new SettingsManager(), new DarkFeatureManager()));
            action.setTypeAccessor(typeAccessor);
            action.setMutatingEntityLinkService(entityLinkService);
            action.setApplicationProperties(new ApplicationProperties("http://127.0.0.1:8090/wiki"));

            System.out.println("Restore folder: " + action.getFilesInRestoreFolder());
            System.out.println("Linked projects: " + action.buildJiraProjectKeyMap());
            System.out.println("Minimum importable version: " + action.getMinimumSpaceImportVersion());

            // In local mode the uploaded file is cleared to null and the action is given only a
            // name inside the restore folder. Otherwise the zip is set as the single uploaded
            // file.
            if (local) {
                FileUploadUtils.setSingleFile(null);
                action.setLocalFileName(zip.getName());
            } else {
                FileUploadUtils.setSingleFile(zip);
            }
            action.setProjectKey(projectKey);
            String result = action.execute();
            System.out.println("Result: " + result + ", errors: " + action.getActionErrors());
            // On any result other than SUCCESS the method returns at once; the try block still
            // closes all three servers.
            if (!ImportConfluenceSpaceAction.SUCCESS.equals(result)) {
                return;
            }

            // The progress page: a new action that follows the task by its id.
            ImportConfluenceSpaceAction progress = new ImportConfluenceSpaceAction();
            progress.setLongRunningTaskManager(taskManager);
            progress.setTaskId(action.getTaskId());
            LongRunningTask task = progress.getTask();
            // Polls every 20 ms with no timeout, so a task that never completes blocks main
            // indefinitely.
            while (!task.isComplete()) {
                Thread.sleep(20);
            }
            System.out.println("Task " + progress.getTaskId() + ": " + task.getCurrentStatus());

            for (Space space : spaceManager.getAllSpaces()) {
                System.out.println(space + " pages " + space.getPages() + " permissions " + space.getPermissions());
            }
            System.out.println("Kept objects: " + importExportManager.getKeptObjects());
            System.out.println("Entity links: " + entityLinkService.getEntityLinks());
            for (RemoteApplicationServer server : Arrays.asList(tracker, review, build)) {
                System.out.println("Received by " + server.getBaseUrl() + ": " + server.getReceived());
            }
        }
    }

    /**
     * Registers the application type and enables its entity type before adding a link named name
     * that points at the server's base URL.
     */
    private static void link(ApplicationLinkService links, TypeAccessor types, ApplicationType type, EntityType entityType,
            String name, RemoteApplicationServer server) {
        types.addApplicationType(type);
        types.enableEntityType(entityType);
        links.addApplicationLink(new ApplicationLink(type, name, server.getBaseUrl()));
    }
}
