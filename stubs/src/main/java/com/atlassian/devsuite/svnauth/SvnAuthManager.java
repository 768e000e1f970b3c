// Stand-in for the svn authz file manager's interface: sections of principal = permission entries.
package com.atlassian.devsuite.svnauth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

public interface SvnAuthManager {
    void load(BufferedReader reader) throws IOException;

    void save(BufferedWriter writer) throws IOException;

    /** The entries of section [repository:path] ([path] when repository is null), or null when there is none. */
    Map<String, String> getPermissions(String repository, String path);

    void setPermisions(String repository, String path, String principal, String permission);

    void removeSection(String repository, String path);
}
