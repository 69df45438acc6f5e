/*
 * Singleton holder that creates the factory once from the application context and copies that
 * context into the inherited field read by prepareConnection.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnRequestFactory_ extends AviOnRequestFactory {
    private Context context_;
    private static AviOnRequestFactory_ instance_;

    private AviOnRequestFactory_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call's context is used; later calls return the same instance. The notifier is
     * set to null while the instance is built and then restored.
     */
    public static AviOnRequestFactory_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AviOnRequestFactory_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
