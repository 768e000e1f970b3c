// Stand-in for the wiki host's post-import task: runs once the import's objects are stored.
package com.atlassian.confluence.importexport;

public interface PostImportTask {
    void execute(ImportContext context) throws ImportExportException;
}
