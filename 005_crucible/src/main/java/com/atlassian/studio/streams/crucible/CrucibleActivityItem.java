/*
 * Holds one activity feed entry as a JAXB bean, with elements written in propOrder sequence:
 * timestamp, person, action, reviewKey, comment. Natural ordering compares timestamps only, oldest
 * first, so two entries at the same instant compare equal. A null timestamp on either side throws
 * NullPointerException.
 */
package com.atlassian.studio.streams.crucible;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * One entry of the activity feed; ordered by timestamp.
 */
@XmlType(propOrder = {"timestamp", "person", "action", "reviewKey", "comment"})
public class CrucibleActivityItem implements Comparable<CrucibleActivityItem> {

    // Lower-case constants whose names double as the action text of an entry, such as closed or
    // commented.
    public enum Action { created, commented, completed, uncompleted, approved, closed }

    private Date timestamp;
    private String person;
    private Action action;
    private String reviewKey;
    private String comment;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getReviewKey() {
        return reviewKey;
    }

    public void setReviewKey(String reviewKey) {
        this.reviewKey = reviewKey;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int compareTo(CrucibleActivityItem other) {
        return timestamp.compareTo(other.timestamp);
    }
}
