// Stand-in for the wiki host's GeneralUtil: the running instance's build number, set by the host.
package com.atlassian.confluence.util;

public class GeneralUtil {
    private static volatile String buildNumber;

    public static String getBuildNumber() {
        return buildNumber;
    }

    public static void setBuildNumber(String number) {
        buildNumber = number;
    }
}
