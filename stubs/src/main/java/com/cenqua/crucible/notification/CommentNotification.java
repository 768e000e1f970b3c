// Stand-in for the code-review host's notification of a new comment.
package com.cenqua.crucible.notification;

import com.cenqua.crucible.model.Comment;
import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Review;

import java.util.Date;

public class CommentNotification extends Notification {
    private final Comment comment;

    public CommentNotification(Review review, Principal actioner, Date createDate, Comment comment) {
        super(review, actioner, createDate);
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}
