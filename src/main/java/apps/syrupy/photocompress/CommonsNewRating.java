package apps.syrupy.photocompress;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks for a rating through the in-app review flow. Rating counts as done once the flow has ended
 * or could not be had, so it is asked once.
 */
public class CommonsNewRating {
    public static void askRatingNew(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (request.isSuccessful()) {
                manager.launchReviewFlow(activity, request.getResult()).addOnCompleteListener(
                        flow -> Commons.Companion.disableRatingFromCompletionCount(activity.getApplicationContext()));
            } else {
                Commons.Companion.disableRatingFromCompletionCount(activity.getApplicationContext());
            }
        });
    }
}
