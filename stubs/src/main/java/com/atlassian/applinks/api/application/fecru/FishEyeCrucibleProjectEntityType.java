// Stand-in for the application-links API's entity type of the code-review server's projects.
package com.atlassian.applinks.api.application.fecru;

import com.atlassian.applinks.api.EntityType;

public class FishEyeCrucibleProjectEntityType extends EntityType {
    public FishEyeCrucibleProjectEntityType() {
        super("fecru.project", FishEyeCrucibleApplicationType.class);
    }
}
