// Stand-in for the code-review host's review manager: every review in memory.
package com.cenqua.crucible.model.managers;

import com.cenqua.crucible.model.Review;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReviewManager {
    private static final List<Review> reviews = new CopyOnWriteArrayList<>();

    public static List<Review> getReviews() {
        return new ArrayList<>(reviews);
    }

    /** Stores the review and adds it to its project. */
    public static void addReview(Review review) {
        reviews.add(review);
        review.getProject().addReview(review);
    }
}
