/*
 * Singleton holder that builds the interceptor once from the application context; init_ has
 * nothing to assign because the interceptor declares no injected fields.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyAuthInterceptor_
    extends MyAuthInterceptor
{

    private Context context_;
    private static MyAuthInterceptor_ instance_;

    private MyAuthInterceptor_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call's context is used; the notifier is set to null while the instance is
     * built and restored afterwards.
     */
    public static MyAuthInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MyAuthInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
