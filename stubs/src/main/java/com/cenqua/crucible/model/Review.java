// Stand-in for the code-review host's review.
package com.cenqua.crucible.model;

import java.util.Date;

public class Review {
    private final String permaId;
    private final String name;
    private final Project project;
    private final Principal creator;
    private final Date createDate;

    public Review(String permaId, String name, Project project, Principal creator, Date createDate) {
        this.permaId = permaId;
        this.name = name;
        this.project = project;
        this.creator = creator;
        this.createDate = createDate;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getName() {
        return name;
    }

    public Project getProject() {
        return project;
    }

    public Principal getCreator() {
        return creator;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
