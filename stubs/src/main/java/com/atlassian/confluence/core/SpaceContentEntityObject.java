// Stand-in for the wiki host's content that lives in a space.
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

public class SpaceContentEntityObject extends ContentEntityObject {
    private Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }
}
