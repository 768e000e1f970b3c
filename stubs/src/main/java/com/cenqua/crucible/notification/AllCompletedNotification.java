// Stand-in for the code-review host's notification of kind "AllCompleted".
package com.cenqua.crucible.notification;

import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Review;

import java.util.Date;

public class AllCompletedNotification extends Notification {
    public AllCompletedNotification(Review review, Principal actioner, Date createDate) {
        super(review, actioner, createDate);
    }
}
