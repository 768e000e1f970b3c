// Stand-in for the wiki host's page base class.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class AbstractPage extends SpaceContentEntityObject {
}
