// Stand-in for the code-review host's project manager: the projects in memory, by key.
package com.cenqua.crucible.model.managers;

import com.cenqua.crucible.model.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectManager {
    private final Map<String, Project> projects = new ConcurrentHashMap<>();

    public Project getProjectByKey(String key) {
        return key == null ? null : projects.get(key);
    }

    public void addProject(Project project) {
        projects.put(project.getKey(), project);
    }
}
