// Stand-in for the code-review host's project: key, its reviews, who may view them.
package com.cenqua.crucible.model;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Project {
    private final String key;
    private final List<Review> reviews = new CopyOnWriteArrayList<>();
    private final Set<String> viewers = ConcurrentHashMap.newKeySet();
    private boolean allowAnonymous;

    public Project(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void addReview(Review review) {
        reviews.add(review);
    }

    public boolean isViewer(String userName) {
        return userName != null && viewers.contains(userName);
    }

    public void addViewer(String userName) {
        viewers.add(userName);
    }

    public boolean isAllowAnonymous() {
        return allowAnonymous;
    }

    public void setAllowAnonymous(boolean allowAnonymous) {
        this.allowAnonymous = allowAnonymous;
    }

    public String toString() {
        return key;
    }
}
