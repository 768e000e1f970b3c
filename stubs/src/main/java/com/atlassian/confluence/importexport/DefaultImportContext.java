// Stand-in for the wiki host's import context, made from the export's URL or file path.
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.user.ConfluenceUser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DefaultImportContext extends ImportContext {
    public DefaultImportContext(URL zipUrl, ConfluenceUser user) {
        super(zipUrl, user);
    }

    public DefaultImportContext(String zipPath, ConfluenceUser user) {
        super(toUrl(zipPath), user);
    }

    private static URL toUrl(String path) {
        try {
            return new File(path).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(path, e);
        }
    }
}
