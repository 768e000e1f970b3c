// Stand-in for the wiki host's import context: where the export lies, who imports it, and the hooks of the import.
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.user.ConfluenceUser;

import java.net.URL;
import java.util.Collections;
import java.util.List;

public abstract class ImportContext {
    /** Called with each entity the import creates; true when it handled the entity. */
    public interface EntityPostProcessor {
        boolean process(Object entity);
    }

    private final URL zipUrl;
    private final ConfluenceUser user;
    private ImportedObjectPreProcessor preProcessor;
    private EntityPostProcessor postProcessor;
    private List<PostImportTask> postImportTasks = Collections.emptyList();
    private boolean deleteWorkingFile = true;
    private boolean rebuildIndex;
    private String spaceKeyOfSpaceImport;
    private String defaultUsersGroup;

    protected ImportContext(URL zipUrl, ConfluenceUser user) {
        this.zipUrl = zipUrl;
        this.user = user;
    }

    public URL getZipUrl() { return zipUrl; }
    public ConfluenceUser getUser() { return user; }
    public ImportedObjectPreProcessor getPreProcessor() { return preProcessor; }
    public void setPreProcessor(ImportedObjectPreProcessor preProcessor) { this.preProcessor = preProcessor; }
    public EntityPostProcessor getPostProcessor() { return postProcessor; }
    public void setPostProcessor(EntityPostProcessor postProcessor) { this.postProcessor = postProcessor; }
    public List<PostImportTask> getPostImportTasks() { return postImportTasks; }
    public void setPostImportTasks(List<PostImportTask> postImportTasks) { this.postImportTasks = postImportTasks; }
    public boolean isDeleteWorkingFile() { return deleteWorkingFile; }
    public void setDeleteWorkingFile(boolean deleteWorkingFile) { this.deleteWorkingFile = deleteWorkingFile; }
    public boolean isRebuildIndex() { return rebuildIndex; }
    public void setRebuildIndex(boolean rebuildIndex) { this.rebuildIndex = rebuildIndex; }
    public String getSpaceKeyOfSpaceImport() { return spaceKeyOfSpaceImport; }
    public void setSpaceKeyOfSpaceImport(String spaceKeyOfSpaceImport) { this.spaceKeyOfSpaceImport = spaceKeyOfSpaceImport; }
    public String getDefaultUsersGroup() { return defaultUsersGroup; }
    public void setDefaultUsersGroup(String defaultUsersGroup) { this.defaultUsersGroup = defaultUsersGroup; }
}
