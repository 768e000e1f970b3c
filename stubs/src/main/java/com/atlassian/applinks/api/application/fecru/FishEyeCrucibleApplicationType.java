// Stand-in for the application-links API's type of the repository browser and code-review server.
package com.atlassian.applinks.api.application.fecru;

import com.atlassian.applinks.api.ApplicationType;

public class FishEyeCrucibleApplicationType extends ApplicationType {
    public FishEyeCrucibleApplicationType() {
        super("fecru");
    }
}
