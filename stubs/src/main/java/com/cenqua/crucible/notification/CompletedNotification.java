// Stand-in for the code-review host's notification of kind "Completed".
package com.cenqua.crucible.notification;

import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Review;

import java.util.Date;

public class CompletedNotification extends Notification {
    public CompletedNotification(Review review, Principal actioner, Date createDate) {
        super(review, actioner, createDate);
    }
}
