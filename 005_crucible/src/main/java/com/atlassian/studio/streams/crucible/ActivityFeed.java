/*
 * Builds a per-user feed of recent review activity by merging review-creation items with items
 * derived from the newest notifications, optionally limited to one project. getRecentActivity
 * checks the project key and count, pulls reviews through getReviews and notifications through
 * getLatestNotifications, and turns each into an item via CrucibleActivityItemFactory. It drops
 * items the user may not view, according to userCanView, then orders and truncates the merged
 * list. The ProjectManager must be injected, by autowiring or setProjectManager, before
 * getRecentActivity is called.
 */
package com.atlassian.studio.streams.crucible;

import com.cenqua.crucible.hibernate.HibernateUtil;
import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Project;
import com.cenqua.crucible.model.Review;
import com.cenqua.crucible.model.managers.ProjectManager;
import com.cenqua.crucible.model.managers.ReviewManager;
import com.cenqua.crucible.notification.Notification;
import com.cenqua.crucible.tags.ReviewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;

public class ActivityFeed {

    /**
     * Inclusive bounds on numEntries; for example 0 or 101 is rejected with
     * IllegalArgumentException.
     */
    private static final int MIN_ENTRIES = 1;
    private static final int MAX_ENTRIES = 100;

    @Autowired
    private ProjectManager projectManager;

    /**
     * Return a list of recent Crucible activity items visible to the given user.
     * @param user the authenticated user
     * @param projectKey optional filter to restrict the activity to a particular project
     * @param numEntries how many items to return
     * @return a list of at most numEntries CrucibleActivityItems.  The list may be smaller if there are no more entries.
     */
    public List<CrucibleActivityItem> getRecentActivity(Principal user, String projectKey, final int numEntries) {
        assert user != null;
        // The project is looked up before validation; a non-null key matching no project is
        // rejected, while a null key leaves project null so the later steps cover all projects.
        Project project = projectManager.getProjectByKey(projectKey);
        if (projectKey != null && project == null)
            throw new IllegalArgumentException("Unknown projectKey: " + projectKey);
        if (numEntries < MIN_ENTRIES || numEntries > MAX_ENTRIES)
            throw new IllegalArgumentException("numEntries must be between " + MIN_ENTRIES + " and " + MAX_ENTRIES + " but was " + numEntries);

        List<CrucibleActivityItem> activity = new ArrayList<CrucibleActivityItem>();
        // Every review of the project, or of all projects, becomes a created item; their number is
        // not limited here, only after sorting.
        for (Review review : nullToEmpty(getReviews(project))) {
            CrucibleActivityItem reviewCreated = CrucibleActivityItemFactory.createActivityItem(review);
            if (reviewCreated != null && userCanView(user, review))
                activity.add(reviewCreated);
        }

        // Notifications are capped at numEntries in the query itself; null results from the
        // factory, meaning unsupported notification kinds, are skipped just like reviews the user
        // cannot view.
        for (Notification notification : nullToEmpty(getLatestNotifications(project, numEntries))) {
            CrucibleActivityItem reviewChanged = CrucibleActivityItemFactory.createActivityItem(notification);
            if (reviewChanged != null && userCanView(user, notification.getReview()))
                activity.add(reviewChanged);
        }

        // Sorting by the items' natural order and then reversing yields the reverse of that order;
        // subList keeps the first numEntries, so 150 merged items with numEntries 20 give items 0
        // to 19, while 5 items give all 5, and the result is a view backed by activity.
        Collections.sort(activity);
        Collections.reverse(activity);
        return activity.subList(0, Math.min(activity.size(), numEntries));
    }

    /**
     * Queries NotificationStore newest id first, adding the project condition and binding its
     * parameter only when a project is given, and returns at most limit rows.
     */
    public List<Notification> getLatestNotifications(Project project, int limit) {
        Query q = HibernateUtil.currentSession().createQuery(
                "from NotificationStore note " +
                (project != null ? "where note.review.project = :project " : "") +
                "order by note.id desc");
        q.setMaxResults(limit);
        if (project != null)
            q.setEntity("project", project);
        return (List<Notification>) q.list();
    }

    protected boolean userCanView(Principal user, Review review) {
        // Visibility is decided by the action:viewReview permission check for this principal on
        // the review.
        return ReviewUtil.principalCanDoReviewAction(user, "action:viewReview", review);
    }

    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    /**
     * Lets the loops treat a null collection from either source as empty instead of throwing
     * NullPointerException.
     */
    private static <T> Collection<T> nullToEmpty(Collection<T> collection) {
        if (collection == null)
            return Collections.emptySet();
        else
            return collection;
    }

    /**
     * With no project, reviews come from ReviewManager across all projects.
     */
    private Collection<Review> getReviews(Project project) {
        return project != null ? project.getReviews() : ReviewManager.getReviews();
    }

}
