/*
 * Converts reviews and review notifications into CrucibleActivityItem objects for the feed. The
 * Review overload yields a created item, while the Notification overload picks an action from the
 * notification's runtime type and fills the shared fields through the private three-argument
 * helper. Notification kinds it does not map, and state changes other than review or closed, give
 * null, which ActivityFeed drops.
 */
package com.atlassian.studio.streams.crucible;

import com.atlassian.studio.streams.crucible.CrucibleActivityItem.Action;
import com.cenqua.crucible.model.Review;
import com.cenqua.crucible.model.State;
import com.cenqua.crucible.model.managers.StateManager;
import com.cenqua.crucible.notification.AllCompletedNotification;
import com.cenqua.crucible.notification.AllNoLongerCompletedNotification;
import com.cenqua.crucible.notification.CommentNotification;
import com.cenqua.crucible.notification.CompletedNotification;
import com.cenqua.crucible.notification.Notification;
import com.cenqua.crucible.notification.ReplyNotification;
import com.cenqua.crucible.notification.StateNotification;
import com.cenqua.crucible.notification.UncompletedNotification;

class CrucibleActivityItemFactory {

    static CrucibleActivityItem createActivityItem(Review review) {
        if (review == null)
            return null;

        CrucibleActivityItem item = new CrucibleActivityItem();
        item.setTimestamp(review.getCreateDate());
        // A review with no creator gets a null person instead of failing.
        item.setPerson(review.getCreator() != null ? review.getCreator().getUserName() : null);
        item.setAction(Action.created);
        item.setReviewKey(review.getPermaId());
        // The review's name is carried in the comment field of a created item.
        item.setComment(review.getName());
        return item;
    }

    static CrucibleActivityItem createActivityItem(Notification notification) {
        // The instanceof checks run in order and the first match wins; comments and replies both
        // map to commented and carry their message text.
        if (notification instanceof CommentNotification)
            return createActivityItem(notification, Action.commented, ((CommentNotification) notification).getComment().getMessage());
        else if (notification instanceof ReplyNotification)
            return createActivityItem(notification, Action.commented, ((ReplyNotification) notification).getReply().getMessage());
        else if (notification instanceof CompletedNotification || notification instanceof AllCompletedNotification)
            return createActivityItem(notification, Action.completed, null);
        else if (notification instanceof UncompletedNotification || notification instanceof AllNoLongerCompletedNotification)
            return createActivityItem(notification, Action.uncompleted, null);
        else if (notification instanceof StateNotification)
            return newReviewStateChangedActivity((StateNotification) notification);

        return null;
    }

    private static CrucibleActivityItem newReviewStateChangedActivity(StateNotification notification) {
        // The notification's state name is looked up in StateManager; a review state maps to
        // approved, a closed state to closed, and any other state to null.
        State state = StateManager.INSTANCE.getStateByName(notification.getState());
        if (state.isReviewState())
            return createActivityItem(notification, Action.approved, null);
        else if (state.isClosedState())
            return createActivityItem(notification, Action.closed, null);

        return null;
    }

    /**
     * Timestamp, person and review key come from the notification, its actioner and its review;
     * comment is null for every action except commented.
     */
    private static CrucibleActivityItem createActivityItem(Notification notification, Action action, String comment) {
        CrucibleActivityItem item = new CrucibleActivityItem();
        item.setTimestamp(notification.getCreateDate());
        item.setPerson(notification.getActioner().getUserName());
        item.setAction(action);
        item.setReviewKey(notification.getReview().getPermaId());
        item.setComment(comment);
        return item;
    }

}
