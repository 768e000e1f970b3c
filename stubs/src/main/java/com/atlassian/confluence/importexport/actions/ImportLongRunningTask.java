// Stand-in for the wiki host's import task: runs the import, re-indexes when the context asks, then publishes ImportFinishedEvent.
package com.atlassian.confluence.importexport.actions;

import com.atlassian.confluence.event.events.admin.ImportFinishedEvent;
import com.atlassian.confluence.importexport.ImportContext;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.search.lucene.ConfluenceIndexManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventPublisher;

public class ImportLongRunningTask implements LongRunningTask {
    private final EventPublisher eventPublisher;
    private final ConfluenceIndexManager indexManager;
    private final ImportExportManager importExportManager;
    private final ImportContext context;
    private volatile boolean complete;
    private volatile boolean successful;
    private volatile String status = "Waiting";

    public ImportLongRunningTask(EventPublisher eventPublisher, ConfluenceIndexManager indexManager,
            ImportExportManager importExportManager, ImportContext context, ConfluenceUser user) {
        this.eventPublisher = eventPublisher;
        this.indexManager = indexManager;
        this.importExportManager = importExportManager;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            status = "Importing";
            importExportManager.doImport(context);
            if (context.isRebuildIndex()) {
                status = "Rebuilding the index";
                indexManager.reIndex();
            }
            eventPublisher.publish(new ImportFinishedEvent(this, context));
            successful = true;
            status = "Import complete";
        } catch (Exception e) {
            status = "Import failed: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause().getMessage() + ")");
        } finally {
            complete = true;
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String getCurrentStatus() {
        return status;
    }
}
