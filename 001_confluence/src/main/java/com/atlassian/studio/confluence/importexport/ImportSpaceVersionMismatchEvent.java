/*
 * An event carrying two build numbers for a space import: the build recorded in the export and the
 * build of the running instance. It only stores these values, passing the source on to
 * ConfluenceEvent.
 */
package com.atlassian.studio.confluence.importexport;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ImportSpaceVersionMismatchEvent extends ConfluenceEvent
{
    private String exportBuildNumber;
    private String currentBuildNumber;

    public ImportSpaceVersionMismatchEvent(Object source, String exportBuildNumber, String currentBuildNumber)
    {
        super(source);
        this.exportBuildNumber = exportBuildNumber;
        this.currentBuildNumber = currentBuildNumber;
    }

    public String getExportBuildNumber()
    {
        return exportBuildNumber;
    }

    public String getCurrentBuildNumber()
    {
        return currentBuildNumber;
    }
}
