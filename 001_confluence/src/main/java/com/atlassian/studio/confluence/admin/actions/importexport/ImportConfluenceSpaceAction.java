/*
 * Imports one Confluence space from a backup zip, which is either uploaded with the request or
 * named from a restore folder set by a theme property. execute picks the file source. doImport
 * reads the export descriptor, requires a space export whose build number is in range and whose
 * target key is free, then builds an import context with a chain of preprocessors and post-import
 * tasks. It starts that context as a long-running task and keeps its id in taskId, so getTask can
 * poll it later. When projectKey is set, the new space takes the project key, and an extra
 * post-import task adds application links; buildJiraProjectKeyMap fetches Jira projects over the
 * application link. Collaborators arrive through setters and must be set before execute runs,
 * since they are dereferenced without checks.
 */
package com.atlassian.studio.confluence.admin.actions.importexport;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.ChainedImportedObjectPreProcessor;
import com.atlassian.confluence.importexport.DefaultImportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.importexport.ImportedObjectPreProcessor;
import com.atlassian.confluence.importexport.PostImportTask;
import com.atlassian.confluence.importexport.actions.ImportLongRunningTask;
import com.atlassian.confluence.importexport.impl.ExportDescriptor;
import com.atlassian.confluence.importexport.impl.UnexpectedImportZipFileContents;
import com.atlassian.confluence.importexport.xmlimport.BackupImporter;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.upgrade.BuildNumber;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.studio.common.appstatus.AppLinksMaintainer;
import com.atlassian.studio.common.appstatus.AppStatusService;
import com.atlassian.studio.confluence.importexport.AddOutgoingApplicationLinksPostImportTask;
import com.atlassian.studio.confluence.importexport.AddStudioAdminPermissionsToSpacePostImportTask;
import com.atlassian.studio.confluence.importexport.BandanaContextImportPreProcessor;
import com.atlassian.studio.confluence.importexport.BlackListContentPropertyPreProcessor;
import com.atlassian.studio.confluence.importexport.GroupMappingBuilder;
import com.atlassian.studio.confluence.importexport.ImportSpaceVersionMismatchEvent;
import com.atlassian.studio.confluence.importexport.PermissionsImportPreProcessor;
import com.atlassian.studio.confluence.importexport.SilentlyIgnoreDecoratorsSpaceImportPreProcessor;
import com.atlassian.studio.confluence.importexport.SpaceImportPreProcessor;
import com.atlassian.studio.confluence.importexport.SpaceTypeImportPreProcessor;
import com.atlassian.studio.confluence.importexport.ValidateScopeSpaceImportPreProcessor;
import com.atlassian.studio.host.common.ThemeProperties;
import com.atlassian.xwork.FileUploadUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportConfluenceSpaceAction extends ConfluenceActionSupport {
    private static final Logger log = LoggerFactory.getLogger(ImportConfluenceSpaceAction.class);

    /**
     * Appended to the Jira link's RPC URL in retrieveProjectsFromJira to list projects.
     */
    protected final static String REST_PATH = "/rest/api/latest/project";
    /**
     * Theme property naming the restore folder; getFilesInRestoreFolder and
     * getRestoreFileFromFileSystem both read it with a null default.
     */
    static public final String WEBDAV_DIRECTORY_KEY = "studio.webdav.directory";

    private AppLinksMaintainer appLinksMaintainer;
    private AppStatusService appStatusService;
    private SpaceManager spaceManager;
    private ImportExportManager importExportManager;
    private GroupMappingBuilder groupMappingBuilder;

    /**
     * When not blank, the import links to this project: it becomes the new space key, and
     * getPostImportTasks adds the outgoing application links task.
     */
    private String projectKey;
    // The spaceKey of the newly created space. It takes the project key when linking to a project, otherwise
    // the original space key.
    private String newSpaceKey;

    /**
     * File name inside the restore folder, consulted by execute only when nothing was uploaded.
     */
    private String localFileName;

    /**
     * Set by doImport when the task starts, or rebuilt from its string form by setTaskId on a
     * later request; getTaskId and getTask need one of the two first.
     */
    private LongRunningTaskId taskId;
    private LongRunningTaskManager longRunningTaskManager;
    private EventPublisher eventPublisher;
    private ConfluenceIndexManager indexManager;
    private ThemeProperties themeProperties;

    private MutatingEntityLinkService mutatingEntityLinkService;
    private TypeAccessor typeAccessor;
    private ApplicationProperties applicationProperties;

    /**
     * Shows the import form without doing any work.
     */
    public String doDefault() {
        return INPUT;
    }

    /**
     * An uploaded file takes precedence over localFileName; every failure path adds an action
     * error and returns ERROR.
     */
    public String execute() {
        File restoreFile;

        try {
            // A null result means nothing was uploaded, which sends control to the localFileName
            // branch below.
            restoreFile = FileUploadUtils.getSingleFile();
        } catch (FileUploadUtils.FileUploadException e) {
            addActionError(getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.file.upload.error", Lists.newArrayList(e.getMessage())));
            return ERROR;
        }

        if (restoreFile != null) {
            // we got a file uploaded in a tmp form
            return doImport(restoreFile);
        } else if (StringUtils.isNotEmpty(getLocalFileName())) {
            // we dont have an uploaded file, but got a localFileName
            try {
                // Throws ImportExportException when the property is unset, the folder is missing,
                // or the name is not a regular file inside the folder; the message reuses the
                // upload-error text.
                return doImport(getRestoreFileFromFileSystem());                    // backup file on filesystem
            } catch (ImportExportException e) {
                addActionError(getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.file.upload.error", Lists.newArrayList(e.getMessage())));
                return ERROR;
            }
        } else {
            addActionError(getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.no.file.error"));
            return ERROR;
        }
    }

    private String doImport(File uploadFile) {
        // Decides both the new space key and whether the application-link post-import task is
        // added.
        final boolean linkToProject = StringUtils.isNotBlank(projectKey);

        ExportDescriptor exportDescriptor;
        final String oldSpaceKey;
        try {
            // Any descriptor problem is reported as an action error and stops the import before
            // any task starts.
            exportDescriptor = ExportDescriptor.getExportDescriptor(uploadFile);

            if (!exportDescriptor.isSpaceImport()) {
                addActionError(getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.space.only.error"));
                return ERROR;
            }

            oldSpaceKey = exportDescriptor.getSpaceKey();
            // For example, projectKey "ABC" with an export of space "DOC" gives newSpaceKey "ABC";
            // a blank projectKey keeps "DOC".
            newSpaceKey = linkToProject ? projectKey : oldSpaceKey;

            // validateBuildNumber adds its own action error, so only the return is needed here.
            if (!validateBuildNumber(exportDescriptor)) {
                return ERROR;
            }
            // Refuses a target key that already exists, so the import never writes into an
            // existing space.
            if (spaceManager.getSpace(newSpaceKey) != null) {
                addActionError(getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.space.exists.error", Lists.newArrayList(newSpaceKey)));
                return ERROR;
            }
        } catch (UnexpectedImportZipFileContents unexpectedImportZipFileContents) {
            // The message is HTML-encoded because it is shown as an action error; other
            // ImportExportException messages are added as they are.
            addActionError(HtmlUtil.htmlEncode(unexpectedImportZipFileContents.getMessage()));
            return ERROR;
        } catch (ImportExportException e) {
            addActionError(e.getMessage());
            return ERROR;
        }

        final DefaultImportContext importContext = new DefaultImportContext(uploadFile.getAbsolutePath(), getAuthenticatedUser());
        // Keeps the working file after the import, so a restore-folder file stays available to
        // pick again.
        importContext.setDeleteWorkingFile(false);
        importContext.setSpaceKeyOfSpaceImport(newSpaceKey);
        // The index is rebuilt as part of the import task.
        importContext.setRebuildIndex(true);
        // The same source default group also feeds the group mapping in
        // buildPermissionImportPreprocessor.
        importContext.setDefaultUsersGroup(exportDescriptor.getDefaultUserGroup());
        // Preprocessors run in list order on each imported object.
        importContext.setPreProcessor(new ChainedImportedObjectPreProcessor(buildStudioPreProcessorList(oldSpaceKey, newSpaceKey, exportDescriptor)));
        // getPostImportTasks reads the newSpaceKey and projectKey fields, so newSpaceKey must
        // already be set, as it is above.
        importContext.setPostImportTasks(getPostImportTasks());

        // The task runs under the authenticated user, and the same user is used to start it and to
        // look it up in getTask.
        final ImportLongRunningTask longRunningTask = new ImportLongRunningTask(eventPublisher, indexManager, importExportManager, importContext, importContext.getUser());
        taskId = longRunningTaskManager.startLongRunningTask(importContext.getUser(), longRunningTask);
        return SUCCESS;
    }

    /**
     * Accepts build numbers from the manager's oldest allowed build through the running build,
     * both inclusive. For example, with a minimum of 5000 and a current build of 8000, 4999 and
     * 8001 are rejected while 5000 and 8000 pass. A missing build number is rejected without
     * publishing an event.
     */
    boolean validateBuildNumber(ExportDescriptor exportDescriptor) {
        BuildNumber minBuildNumber = importExportManager.getOldestSpaceImportAllowed();
        BuildNumber exportBuildNumber = exportDescriptor.getBuildNumber();
        BuildNumber currentBuildNumber = new BuildNumber(GeneralUtil.getBuildNumber());
        if (exportBuildNumber == null) {
            addActionError(getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.space.version.error"));
            log.error("Tried to import a space export with no build number");
            return false;
        }
        else if(exportBuildNumber.compareTo(minBuildNumber) < 0 || exportBuildNumber.compareTo(currentBuildNumber) > 0) {
            addActionError(getText("com.atlassian.studio.confluence.admin.actions.importexport.spaceimport.space.version.error"));
            log.error("Tried to import a space export with build number {}. Confluence (build number = {}) " +
                    "will only accept space imports >= {} until current.",
                    exportBuildNumber, currentBuildNumber, minBuildNumber);
            // Only an out-of-range build number publishes the mismatch event, carrying the export
            // and current build numbers as strings.
            eventPublisher.publish(new ImportSpaceVersionMismatchEvent(this, exportBuildNumber.toString(), currentBuildNumber.toString()));

            return false;
        }
        return true;
    }

    /**
     * The admin-permissions task is always present; the application-links task is added only when
     * a project key is given. The returned list is immutable.
     */
    private List<PostImportTask> getPostImportTasks() {
        ImmutableList.Builder<PostImportTask> builder = ImmutableList.builder();
        builder.add(new AddStudioAdminPermissionsToSpacePostImportTask(newSpaceKey, spaceManager));
        if (StringUtils.isNotBlank(projectKey)) {
            builder.add(new AddOutgoingApplicationLinksPostImportTask(appStatusService, appLinksMaintainer, mutatingEntityLinkService, typeAccessor, projectKey, applicationProperties));
        }
        return builder.build();
    }

    /**
     * Builds the list of preprocessors that is passed to the import process. The order of the preprocessors
     * in the list is the order in which they are chained.
     * @param oldSpaceKey The key of the space being imported
     * @param newSpaceKey The key of the space that the old one is being imported into
     * @param exportDescriptor The export descriptor that allows us to get metadata from the backup file
     * @return A list of preprocessors to pass into the import
     */
    protected List<ImportedObjectPreProcessor> buildStudioPreProcessorList(String oldSpaceKey, String newSpaceKey, ExportDescriptor exportDescriptor) {
        List<ImportedObjectPreProcessor> preProcessorList = Lists.newArrayList();

        // Always first in the chain, whatever the target key.
        preProcessorList.add(new SilentlyIgnoreDecoratorsSpaceImportPreProcessor());
        // Space key rewriting only applies when there is a target space key
        if (!newSpaceKey.isEmpty()) {
            // Rewrites stored context data from the old space key to the new one before the space
            // itself is rekeyed.
            preProcessorList.add(new BandanaContextImportPreProcessor(oldSpaceKey, newSpaceKey));
            preProcessorList.add(new SpaceImportPreProcessor(newSpaceKey));
            preProcessorList.add(new SpaceTypeImportPreProcessor());
        }

        // Now we add preprocessors customized for Studio
        preProcessorList.add(buildPermissionImportPreprocessor(exportDescriptor));

        // Receives newSpaceKey even when it is empty.
        preProcessorList.add(new ValidateScopeSpaceImportPreProcessor(newSpaceKey));

        // Drops the FILESTORE_ID content property from imported content
        preProcessorList.add(new BlackListContentPropertyPreProcessor("FILESTORE_ID"));

        return preProcessorList;
    }

    //This method will construct a permissions preprocessor object with the mappings for the source space group -> target space by doing
    //the following:
    // - Using the exportDescriptor, extract the default source space group
    // - Build the group mapping from it with the group mapping builder
    private PermissionsImportPreProcessor buildPermissionImportPreprocessor(ExportDescriptor exportDescriptor){
        //Get the default source group name from the descriptor
        String sourceDefaultUserGroup = exportDescriptor.getDefaultUserGroup();
        // The builder derives the whole source-group to target-group map from the single default
        // group in the backup.
        Map<String, String> groupMapping = groupMappingBuilder.build(sourceDefaultUserGroup);
        return new PermissionsImportPreProcessor(groupMapping);
    }

    protected JSONArray retrieveProjectsFromJira() {
        // Looks up the Jira link among the on-demand application links; with none, the project map
        // ends up empty.
        ApplicationLink jiraLink = appLinksMaintainer.getOndemandApplicationLinks().get(JiraApplicationType.class);
        if (jiraLink == null) {
            log.error("Could not find an application link to JIRA");
            return new JSONArray();
        }

        // get our project list
        final String projectsRestUrl = jiraLink.getRpcUrl() + REST_PATH;

        try {
            // Requests are made as the current user; CredentialsRequiredException is thrown when
            // impersonation is not permitted.
            ApplicationLinkRequestFactory authenticatedRequestFactory = jiraLink.createImpersonatingAuthenticatedRequestFactory();

            Request request = authenticatedRequestFactory.createRequest(Request.MethodType.GET, projectsRestUrl);
            // The response body must be a JSON array. Every failure is logged and yields an empty
            // array, so callers cannot tell an error from having no projects.
            return new JSONArray(request.execute());
        } catch (ResponseException re) {
            log.error("Could not pull projects from JIRA. You can link your space to your project manually.", re);
            return new JSONArray();
        } catch (JSONException e) {
            log.error("Could not process the project list from JIRA. You can link your space to your project manually.", e);
            return new JSONArray();
        } catch (CredentialsRequiredException e) {
            log.error("Impersonation not allowed", e);
            return new JSONArray();
        }
    }

    /**
     * Maps each Jira project key to its name; if a key repeats, the later entry overwrites the
     * earlier one.
     */
    public Map<String, String> buildJiraProjectKeyMap() {
        // Maps a JIRA project key to a project name.
        final Map<String, String> jiraProjects = new HashMap<>();

        JSONArray projects = retrieveProjectsFromJira();

        // store the project key and name
        for (int i = 0; i < projects.length(); i++) {

            try {
                JSONObject project = projects.getJSONObject(i);
                jiraProjects.put(project.getString("key"), project.getString("name"));
            } catch (JSONException e) {
                log.error("Could not process project from JIRA. You can link your space to your project manually.", e);
                // Unlike retrieveProjectsFromJira, a malformed entry aborts the whole map with an
                // unchecked exception instead of returning an empty result.
                throw new RuntimeException(e);
            }
        }

        return jiraProjects;
    }

    /**
     * Lists only regular files in the restore folder, newest first. An unset property or a missing
     * folder both give an empty list; only the missing folder is logged.
     */
    public List<File> getFilesInRestoreFolder() {
        List<File> files = new ArrayList<File> ();
        final String webdavDirectory = themeProperties.getProperty(WEBDAV_DIRECTORY_KEY, null);
        if (webdavDirectory == null) {
            return Lists.newArrayList();
        }

        File restoreDirectory = new File(webdavDirectory);

        if (restoreDirectory.isDirectory()) {
            files = Arrays.asList(restoreDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File file) {
                    return file.isFile();
                }
            }));
        } else {
            log.error("Couldn't find restore directory [" + restoreDirectory + "].");
        }

        if (!files.isEmpty()) {
            // Sorts ascending by modification time and then reverses. For example, files modified
            // at 10 and 20 end up as [20, 10], and files with equal times come out in the reverse
            // of their listed order.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(final File o1, final File o2) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                }
            });
            Collections.reverse(files);
        }

        return files;

    }

    /**
     * Resolves localFileName against the restore folder. Each failure becomes an
     * ImportExportException whose message execute shows to the user.
     */
    protected File getRestoreFileFromFileSystem() throws ImportExportException {
        final String webdavDirectory = themeProperties.getProperty(WEBDAV_DIRECTORY_KEY, null);
        if (webdavDirectory == null) {
            throw new ImportExportException("Webdav dir property not set.");
        }

        File restoreDirectory = new File(webdavDirectory);

        if (restoreDirectory.isDirectory()) {
            // The name is resolved relative to the folder, and the containment check below decides
            // whether the result is usable.
            File localRestoreFile = new File(restoreDirectory, getLocalFileName());

            // A localFileName that leaves the restore folder gets the same "does not exist" error
            // as a missing file. Only regular files pass, not subfolders. The name is HTML-encoded
            // because the message is shown as an action error.
            if (isInsideDirectory(restoreDirectory, localRestoreFile) && localRestoreFile.exists() && localRestoreFile.isFile()) {
                return localRestoreFile;
            } else {
                throw new ImportExportException(HtmlUtil.htmlEncode(getLocalFileName()) + " does not exist in your restore directory.");
            }
        } else {
            throw new ImportExportException("Restore directory doesn't exist. You need to create a directory called 'restore' in your Confluence home folder and then copy your restore file there");
        }
    }

    /**
     * Compares absolute, normalized paths by whole name elements. With folder "restore", the name
     * "../x.zip" normalizes to a sibling and fails, and "sub/../a.zip" becomes "restore/a.zip" and
     * passes. A sibling folder "restore2" does not count as inside. A name that resolves to the
     * folder itself, such as ".", is rejected.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        Path base = directory.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    public void setProjectKey(String key) {
        this.projectKey = key;
    }

    public String getNewSpaceKey() {
        return newSpaceKey;
    }

    /**
     * Any value set from the request is overwritten by doImport before it is used.
     */
    public void setNewSpaceKey(String newSpaceKey) {
        this.newSpaceKey = newSpaceKey;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setImportExportManager(ImportExportManager importExportManager) {
        this.importExportManager = importExportManager;
    }

    public void setAppStatusService(AppStatusService appStatusService) {
        this.appStatusService = appStatusService;
    }

    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setIndexManager(ConfluenceIndexManager indexManager) {
        this.indexManager = indexManager;
    }

    public String getTaskId() {
        // Returns the string form that setTaskId parses back on a later request.
        return taskId.toString();
    }

    public void setTaskId(String taskId) {
        this.taskId = LongRunningTaskId.valueOf(taskId);
    }

    public LongRunningTask getTask() {
        // Looks up the task by the current user and the stored id to report its progress.
        return longRunningTaskManager.getLongRunningTask(getAuthenticatedUser(), taskId);
    }

    public void setThemeProperties(ThemeProperties themeProperties) {
        this.themeProperties = themeProperties;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public String getMinimumSpaceImportVersion() {
        // Reads the BackupImporter constant, not the manager value that validateBuildNumber checks
        // against.
        return BackupImporter.MINIMUM_SPACE_IMPORT_BUILD_NUMBER.getVersion();
    }

    public void setGroupMappingBuilder(GroupMappingBuilder groupMappingBuilder){
        this.groupMappingBuilder = groupMappingBuilder;
    }

    public void setTypeAccessor(final TypeAccessor typeAccessor) {
        this.typeAccessor = typeAccessor;
    }

    public void setMutatingEntityLinkService(final MutatingEntityLinkService mutatingEntityLinkService) {
        this.mutatingEntityLinkService = mutatingEntityLinkService;
    }

    public void setApplicationProperties(final ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public void setAppLinksMaintainer(final AppLinksMaintainer appLinksMaintainer) {
        this.appLinksMaintainer = appLinksMaintainer;
    }
}
