/*
 * Offers two ways to ask for a rating: a RateApp dialog with the DialogTheme window animation, and
 * the Play in-app review flow. showInAppReview finishes the activity once the flow completes or
 * the request fails. Both methods catch errors and only log them.
 */
package com.ellevio.dialog;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.calbera.utils.Logger;

public class Rate {

    public static void showDialogAppReview(Context context) {
        try {
            final RateApp rateApp = new RateApp(context);
            // The window can be null, so the animation is set only when one exists.
            if (rateApp.getWindow() != null) {
                rateApp.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
            }
            rateApp.show();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public static void showInAppReview(Activity activity) {
        try {
            final ReviewManager manager = ReviewManagerFactory.create(activity);
            final Task<ReviewInfo> request = manager.requestReviewFlow();

            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    final ReviewInfo reviewInfo = task.getResult();
                    final Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    // Completion fires whether or not a review was shown, and the activity
                    // finishes either way.
                    flow.addOnCompleteListener(task2 -> {
                        activity.finish();
                    });
                } else {
                    activity.finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
