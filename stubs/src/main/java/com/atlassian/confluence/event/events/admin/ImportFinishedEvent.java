// Stand-in for the wiki host's event published when an import has finished.
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.importexport.ImportContext;

public class ImportFinishedEvent {
    private final Object source;
    private final ImportContext importContext;

    public ImportFinishedEvent(Object source, ImportContext importContext) {
        this.source = source;
        this.importContext = importContext;
    }

    public Object getSource() {
        return source;
    }

    public ImportContext getImportContext() {
        return importContext;
    }
}
