// Stand-in for the wiki host's UnexpectedImportZipFileContents: the file is not an export zip with a descriptor.
package com.atlassian.confluence.importexport.impl;

import com.atlassian.confluence.importexport.ImportExportException;

public class UnexpectedImportZipFileContents extends ImportExportException {
    public UnexpectedImportZipFileContents(String message) {
        super(message);
    }
}
