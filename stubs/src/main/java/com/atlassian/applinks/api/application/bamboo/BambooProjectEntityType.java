// Stand-in for the application-links API's entity type of the build server's projects.
package com.atlassian.applinks.api.application.bamboo;

import com.atlassian.applinks.api.EntityType;

public class BambooProjectEntityType extends EntityType {
    public BambooProjectEntityType() {
        super("bamboo.project", BambooApplicationType.class);
    }
}
