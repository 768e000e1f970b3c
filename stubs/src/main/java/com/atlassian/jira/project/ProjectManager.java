// Stand-in for the issue tracker's ProjectManager: the projects, kept in memory.
package com.atlassian.jira.project;

import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectManager {
    private final List<GenericValue> projects = new ArrayList<>();

    public Collection<GenericValue> getProjects() {
        return new ArrayList<>(projects);
    }

    public GenericValue createProject(String key, String name) {
        GenericValue project = new GenericValue("Project");
        project.set("key", key);
        project.set("name", name);
        projects.add(project);
        return project;
    }
}
