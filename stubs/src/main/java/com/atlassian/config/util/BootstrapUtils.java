// Stand-in for the host's bootstrap utilities: holds the bootstrap manager the host set.
package com.atlassian.config.util;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

public class BootstrapUtils {
    private static volatile AtlassianBootstrapManager bootstrapManager;

    public static AtlassianBootstrapManager getBootstrapManager() {
        return bootstrapManager;
    }

    public static void setBootstrapManager(AtlassianBootstrapManager manager) {
        bootstrapManager = manager;
    }
}
