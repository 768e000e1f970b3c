// Stand-in for the wiki host's BackupImporter: the oldest build whose space exports it imports, set by the host.
package com.atlassian.confluence.importexport.xmlimport;

import com.atlassian.confluence.upgrade.BuildNumber;

public class BackupImporter {
    public static volatile BuildNumber MINIMUM_SPACE_IMPORT_BUILD_NUMBER = new BuildNumber("0");
}
