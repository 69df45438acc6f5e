/*
 * Creates one FavoriteManager on first request, bound to the application context, and returns that
 * same instance on every later call.
 */
package com.alvafen.app.favorites;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FavoriteManager_
    extends FavoriteManager
{

    private Context context_;
    private static FavoriteManager_ instance_;

    private FavoriteManager_(Context context) {
        context_ = context;
    }

    public static FavoriteManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the instance is built and init_
            // runs, then put back.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FavoriteManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
