// Stand-in for the code-review host's notification of a new reply.
package com.cenqua.crucible.notification;

import com.cenqua.crucible.model.Comment;
import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Review;

import java.util.Date;

public class ReplyNotification extends Notification {
    private final Comment reply;

    public ReplyNotification(Review review, Principal actioner, Date createDate, Comment reply) {
        super(review, actioner, createDate);
        this.reply = reply;
    }

    public Comment getReply() {
        return reply;
    }
}
