/*
 * Shows or hides a view with the platform fade animation, skipping null views and views already in
 * the target visibility so repeated calls don't replay it.
 */
package com.brivalor.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

public abstract class AnimUtil {

    public static void fadeIn(Context context, View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void fadeOut(Context context, View view) {
        // An INVISIBLE view still fades out and ends up GONE.
        if (view != null && view.getVisibility() != View.GONE) {
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            view.setVisibility(View.GONE);
        }
    }
}
