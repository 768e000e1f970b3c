// Stand-in for the code-review host's review permission check: viewing is granted by the review's project.
package com.cenqua.crucible.tags;

import com.cenqua.crucible.model.Principal;
import com.cenqua.crucible.model.Project;
import com.cenqua.crucible.model.Review;

public class ReviewUtil {
    public static boolean principalCanDoReviewAction(Principal principal, String action, Review review) {
        if (!"action:viewReview".equals(action) || review == null)
            return false;
        Project project = review.getProject();
        if (principal == null || principal instanceof Principal.Anonymous)
            return project.isAllowAnonymous();
        return project.isAllowAnonymous() || project.isViewer(principal.getUserName());
    }
}
