/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.review;

import ru.rustore.sdk.core.tasks.Task;
import ru.rustore.sdk.review.model.ReviewInfo;

/** The review flow succeeds unless a test set a failure with setFailure. */
public final class RuStoreReviewManager {
    private static Throwable failure;
    private static int launched;

    /** For tests: the error later requests fail with; null to succeed. */
    public static void setFailure(Throwable error) { failure = error; }

    /** For tests: how many review flows were launched. */
    public static int launched() { return launched; }

    public Task<ReviewInfo> requestReviewFlow() {
        return failure != null ? Task.failure(failure) : Task.success(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(ReviewInfo info) {
        launched++;
        return Task.success(null);
    }
}
