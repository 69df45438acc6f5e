/*
 * Singleton holder that builds the interceptor once from the application context; init_ has
 * nothing to assign because the interceptor declares no injected fields.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoggingInterceptor_
    extends LoggingInterceptor
{

    private Context context_;
    private static LoggingInterceptor_ instance_;

    private LoggingInterceptor_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call's context is used; the notifier is set to null while the instance is
     * built and restored afterwards.
     */
    public static LoggingInterceptor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LoggingInterceptor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
