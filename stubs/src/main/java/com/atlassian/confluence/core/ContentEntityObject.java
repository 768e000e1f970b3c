// Stand-in for the wiki host's content base class: a titled entity.
package com.atlassian.confluence.core;

public class ContentEntityObject extends ConfluenceEntityObject {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
