// Stand-in for the issue tracker's static ManagerFactory: hands out the host's managers.
package com.atlassian.jira;

import com.atlassian.jira.project.ProjectManager;

public class ManagerFactory {
    private static ProjectManager projectManager = new ProjectManager();

    public static ProjectManager getProjectManager() {
        return projectManager;
    }

    public static void setProjectManager(ProjectManager manager) {
        projectManager = manager;
    }
}
