// Stand-in for the code-review host's notification that a review moved to a state (by name).
package com.cenqua.crucible.notification;

import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Review;

import java.util.Date;

public class StateNotification extends Notification {
    private final String state;

    public StateNotification(Review review, Principal actioner, Date createDate, String state) {
        super(review, actioner, createDate);
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
