/*
 * JAXB root wrapper that marshals a list of activity items as a CrucibleActivityItems element
 * holding one CrucibleActivityItem element per item.
 */
package com.atlassian.studio.streams.crucible;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CrucibleActivityItems")
public class CrucibleActivityItems {

    private List<CrucibleActivityItem> activityItems;

    /**
     * JAXB needs a no-argument constructor; this one starts with an empty list.
     */
    public CrucibleActivityItems() {
        this(new ArrayList<CrucibleActivityItem>());
    }

    public CrucibleActivityItems(List<CrucibleActivityItem> activityItems) {
        // The list is stored as given, not copied, so the servlet's subList view is marshalled
        // directly.
        this.activityItems = activityItems;
    }

    @XmlElement(name = "CrucibleActivityItem")
    public List<CrucibleActivityItem> getActivityItems() {
        return activityItems;
    }

    public void setActivityItems(List<CrucibleActivityItem> activityItems) {
        this.activityItems = activityItems;
    }
}
