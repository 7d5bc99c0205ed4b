/* Stand-in for the RuStore SDK, which no registry serves here: only the members the app calls. */
package ru.rustore.sdk.review;

import android.content.Context;

public final class RuStoreReviewManagerFactory {
    public static final RuStoreReviewManagerFactory INSTANCE = new RuStoreReviewManagerFactory();

    public RuStoreReviewManager create(Context context) { return new RuStoreReviewManager(); }
}
