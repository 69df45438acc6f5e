/*
 * Concrete ChangeEmailViewModel that supplies its dependencies itself and runs changeEmail off the
 * main thread. The constructor, and rebind with a new context, both set the context, obtain the
 * auth interceptor, create a new REST client and then call afterInject to configure it.
 * getInstance_ returns a new object on every call. changeEmail is queued on BackgroundExecutor,
 * and any Throwable it throws goes to the default uncaught-exception handler.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class ChangeEmailViewModel_
    extends ChangeEmailViewModel
{

    private Context context_;

    private ChangeEmailViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ChangeEmailViewModel_ getInstance_(Context context) {
        return new ChangeEmailViewModel_(context);
    }

    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        context = context_;
        myRestClient = new RestAPI_(context_);
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void changeEmail() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ChangeEmailViewModel_ .super.changeEmail();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
