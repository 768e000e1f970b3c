// Stand-in for the code-review host's application configuration: holds the user manager.
package com.cenqua.fisheye;

import com.cenqua.fisheye.user.UserManager;

public class AppConfig {
    private static final AppConfig config = new AppConfig();

    private final UserManager userManager = new UserManager();

    public static AppConfig getsConfig() {
        return config;
    }

    public UserManager getUserManager() {
        return userManager;
    }
}
