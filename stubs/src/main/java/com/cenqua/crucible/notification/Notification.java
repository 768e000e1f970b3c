// Stand-in for the code-review host's review notification: id, when, who and which review.
package com.cenqua.crucible.notification;

import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Review;

import java.util.Date;

public class Notification {
    private Integer id;
    private final Review review;
    private final Principal actioner;
    private final Date createDate;

    public Notification(Review review, Principal actioner, Date createDate) {
        this.review = review;
        this.actioner = actioner;
        this.createDate = createDate;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public Principal getActioner() {
        return actioner;
    }

    public Date getCreateDate() {
        return createDate;
    }
}
