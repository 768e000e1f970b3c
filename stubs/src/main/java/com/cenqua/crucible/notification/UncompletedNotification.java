// Stand-in for the code-review host's notification of kind "Uncompleted".
package com.cenqua.crucible.notification;

import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Review;

import java.util.Date;

public class UncompletedNotification extends Notification {
    public UncompletedNotification(Review review, Principal actioner, Date createDate) {
        super(review, actioner, createDate);
    }
}
