// Stand-in for the application-links API's type of the issue tracker.
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.ApplicationType;

public class JiraApplicationType extends ApplicationType {
    public JiraApplicationType() {
        super("jira");
    }
}
