/*
 * Builds a LoginRegisterViewModel bound to a Context, assigning its REST client, interceptor,
 * notifications manager and context.
 */
package com.alvafen.app.login;

import android.content.Context;

import com.alvafen.app.AviOnNotificationsManager_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

public final class LoginRegisterViewModel_
    extends LoginRegisterViewModel
{

    private Context context_;

    private LoginRegisterViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new instance on every call, so each caller holds its own view model and error
     * maps.
     */
    public static LoginRegisterViewModel_ getInstance_(Context context) {
        return new LoginRegisterViewModel_(context);
    }

    /**
     * afterInject runs last because it configures myRestClient.
     */
    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        aviOnNotificationsManager = AviOnNotificationsManager_.getInstance_(context_);
        context = context_;
        myRestClient = new RestAPI_(context_);
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
