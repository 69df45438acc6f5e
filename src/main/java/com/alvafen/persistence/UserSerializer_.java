/*
 * Keeps one lazily created UserSerializer_ that holds the application context rather than the
 * context passed in. During construction the current OnViewChangedNotifier is swapped for null and
 * restored afterwards, so init_ runs with no notifier set.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserSerializer_
        extends UserSerializer {

    private static UserSerializer_ instance_;
    private Context context_;

    private UserSerializer_(Context context) {
        context_ = context;
    }

    public static UserSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
