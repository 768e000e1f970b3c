// Stand-in for the application-links API's type of the build server.
package com.atlassian.applinks.api.application.bamboo;

import com.atlassian.applinks.api.ApplicationType;

public class BambooApplicationType extends ApplicationType {
    public BambooApplicationType() {
        super("bamboo");
    }
}
