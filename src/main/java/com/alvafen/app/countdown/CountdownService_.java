/*
 * Subclass of CountdownService that fills its session and notifications-manager fields when the
 * service is created, and offers builders for the intent that starts it from a context, a platform
 * fragment or a support fragment.
 */
package com.alvafen.app.countdown;

import android.app.Fragment;
import android.content.Context;

import com.alvafen.app.AviOnNotificationsManager_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class CountdownService_ extends CountdownService {

    @Override
    public void onCreate() {
        // The beans are injected before CountdownService.onCreate, which reads the session.
        init_();
        super.onCreate();
    }

    private void init_() {
        // Both lookups use the service itself as their context.
        session = AviOnSession_.getInstance_(this);
        aviOnNotificationsManager = AviOnNotificationsManager_.getInstance_(this);
    }

    public static CountdownService_.IntentBuilder_ intent(Context context) {
        return new CountdownService_.IntentBuilder_(context);
    }

    public static CountdownService_.IntentBuilder_ intent(Fragment fragment) {
        return new CountdownService_.IntentBuilder_(fragment);
    }

    public static CountdownService_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CountdownService_.IntentBuilder_(supportFragment);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<CountdownService_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        /**
         * Names CountdownService_ as the target class, so the service that starts is this subclass
         * and its init_ runs.
         */
        public IntentBuilder_(Context context) {
            super(context, CountdownService_.class);
        }

        /**
         * Takes its context from fragment.getActivity(), so the fragment must be attached to an
         * activity when this is called.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CountdownService_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CountdownService_.class);
            fragmentSupport_ = fragment;
        }

    }

}
