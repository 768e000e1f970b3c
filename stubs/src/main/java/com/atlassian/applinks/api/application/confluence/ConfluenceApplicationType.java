// Stand-in for the application-links API's type of the wiki host.
package com.atlassian.applinks.api.application.confluence;

import com.atlassian.applinks.api.ApplicationType;

public class ConfluenceApplicationType extends ApplicationType {
    public ConfluenceApplicationType() {
        super("confluence");
    }
}
