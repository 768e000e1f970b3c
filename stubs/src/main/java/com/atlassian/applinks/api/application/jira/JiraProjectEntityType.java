// Stand-in for the application-links API's entity type of the issue tracker's projects.
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.EntityType;

public class JiraProjectEntityType extends EntityType {
    public JiraProjectEntityType() {
        super("jira.project", JiraApplicationType.class);
    }
}
