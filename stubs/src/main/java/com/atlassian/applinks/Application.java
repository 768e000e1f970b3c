// Stand-in for the issue tracker's application-link Application: the linked application kinds.
package com.atlassian.applinks;

public enum Application {
    JIRA("JIRA"), SVN("Subversion"), FISHEYE("FishEye");

    private final String displayName;

    Application(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
