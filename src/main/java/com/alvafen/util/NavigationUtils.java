package com.alvafen.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

/**
 * Goes up to an activity's parent.
 */
public class NavigationUtils {

    /**
     * Goes to the parent the manifest names for the activity; without one, the activity finishes
     * and the screen below it shows.
     */
    public static void navigateParent(Activity activity) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null) {
            activity.finish();
        } else {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }
}
