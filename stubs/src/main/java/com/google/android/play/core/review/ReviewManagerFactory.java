// Stand-in for the Play Core library class of the same name (the library can't be had here).
// The review flow request completes at once with a ReviewInfo.
package com.google.android.play.core.review;

import android.content.Context;
import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return () -> new Task<>(new ReviewInfo());
    }
}
