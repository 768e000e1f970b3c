// Stand-in for the wiki host's persistent entity base: an id and a last modification date.
package com.atlassian.confluence.core;

import java.util.Date;

public class ConfluenceEntityObject {
    private long id;
    private Date lastModificationDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }
}
