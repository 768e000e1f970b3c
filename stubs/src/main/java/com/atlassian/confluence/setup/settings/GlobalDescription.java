// Stand-in for the wiki host's site description entity.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.core.ConfluenceEntityObject;

public class GlobalDescription extends ConfluenceEntityObject {
}
