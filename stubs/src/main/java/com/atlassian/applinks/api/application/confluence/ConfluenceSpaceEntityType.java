// Stand-in for the application-links API's entity type of the wiki host's spaces.
package com.atlassian.applinks.api.application.confluence;

import com.atlassian.applinks.api.EntityType;

public class ConfluenceSpaceEntityType extends EntityType {
    public ConfluenceSpaceEntityType() {
        super("confluence.space", ConfluenceApplicationType.class);
    }
}
