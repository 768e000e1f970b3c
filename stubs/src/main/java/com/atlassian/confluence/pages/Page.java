// Stand-in for the wiki host's page.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
    @Override
    public String toString() {
        return "Page(" + getTitle() + ", " + getLastModificationDate() + ")";
    }
}
