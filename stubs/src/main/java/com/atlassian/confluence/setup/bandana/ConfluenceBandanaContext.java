// Stand-in for the wiki host's settings-store context; GLOBAL_CONTEXT is the site-wide one.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    @Override
    public String toString() {
        return "global";
    }
}
