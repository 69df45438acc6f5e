/*
 * Subclass of EmailValidationViewModel that fills its dependencies from a Context and runs its
 * background methods on BackgroundExecutor. getInstance_ builds a new instance on every call.
 * init_ wires the application, session, location service, auth interceptor, context and a fresh
 * RestAPI_ client, then calls afterInject. The two overridden methods queue the base
 * implementation and forward any Throwable to the default uncaught exception handler.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Only the exception path calls the failure callback; a normal return from the client always
 * reports success.
 */
public final class EmailValidationViewModel_ extends EmailValidationViewModel {

    private Context context_;

    private EmailValidationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static EmailValidationViewModel_ getInstance_(Context context) {
        return new EmailValidationViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        context = context_;
        myRestClient = new RestAPI_(context_);
        afterInject();
    }

    /**
     * Points the bean at a new context and reruns init_, which replaces every injected field,
     * including the REST client.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void checkIfValidated() {
        // Empty id, zero delay and empty serial: the task is queued at once and is not serialized
        // with other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    EmailValidationViewModel_.super.checkIfValidated();
                } catch (Throwable e) {
                    // The caller has already returned, so errors cannot reach it; they go to the
                    // default handler on the worker thread instead.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void resendValidationEmail(final String email) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    EmailValidationViewModel_.super.resendValidationEmail(email);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
