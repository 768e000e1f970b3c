// Stand-in for the wiki host's import/export failure.
package com.atlassian.confluence.importexport;

public class ImportExportException extends Exception {
    public ImportExportException(String message) {
        super(message);
    }

    public ImportExportException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportExportException(Throwable cause) {
        super(cause);
    }
}
