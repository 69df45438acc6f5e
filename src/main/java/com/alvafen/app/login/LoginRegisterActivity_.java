/*
 * Extends the login/register activity to bind its views, inject its collaborators and move
 * selected callbacks onto the right thread. onCreate assigns the session, interceptors, view model
 * and REST client, then sets the layout. Each setContentView variant fires onViewChanged, which
 * looks up views, attaches click handlers and calls afterViews. UI callbacks are reposted to the
 * main thread, while session creation, user creation and loginFinished run on BackgroundExecutor.
 * IntentBuilder_ builds the Intent that launches this activity from a Context or from either kind
 * of fragment.
 */
package com.alvafen.app.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.rest.LoginInterceptor_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginRegisterActivity_
    extends LoginRegisterActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered during init_. Each setContentView override notifies this
     * instance directly, so onViewChanged still fires after the global notifier has been restored.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance notifier is current only while init_ and the parent's onCreate run, so the
        // registerOnViewChangedListener call in init_ lands on it. The previous notifier is put
        // back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Dependencies are assigned before super.onCreate, so the parent's onCreate can already
        // use the view model, session and REST client.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers onViewChanged through the override below, which binds
        // the views and then calls afterViews.
        setContentView(R.layout.activity_login);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong target type fails with a ClassCastException only where the
        // caller assigns the result.
        return ((T) findViewById(id));
    }

    /**
     * Assigns every injected field before initAuth runs, so initAuth can use the interceptors,
     * session, view model and REST client. LoginRegisterViewModel_.getInstance_ builds a fresh
     * view model on each call.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        authInterceptor = MyAuthInterceptor_.getInstance_(this);
        interceptor = LoginInterceptor_.getInstance_(this);
        session = AviOnSession_.getInstance_(this);
        viewModel = LoginRegisterViewModel_.getInstance_(this);
        myRestClient = new RestAPI_(this);
        initAuth();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry points for starting this activity. The fragment variants use the fragment's activity
     * as the context and keep the fragment, so startForResult can deliver the result to it.
     */
    public static LoginRegisterActivity_.IntentBuilder_ intent(Context context) {
        return new LoginRegisterActivity_.IntentBuilder_(context);
    }

    public static LoginRegisterActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new LoginRegisterActivity_.IntentBuilder_(fragment);
    }

    public static LoginRegisterActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new LoginRegisterActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout yields null. Only the three click targets below are
        // null-checked; the other fields are simply left null.
        mLoginFormView = hasViews.internalFindViewById(R.id.login_form);
        mLoginStatusView = hasViews.internalFindViewById(R.id.login_status);
        mLoginStatusMessageView = ((TextView) hasViews.internalFindViewById(R.id.login_status_message));
        mLoginFormContainerView = ((RelativeLayout) hasViews.internalFindViewById(R.id.login_form_container));
        signInTextView = ((TextView) hasViews.internalFindViewById(R.id.sign_in_button));
        signUpTextView = ((TextView) hasViews.internalFindViewById(R.id.sign_up_link));
        logo = ((ImageView) hasViews.internalFindViewById(R.id.logo));
        peak = ((ImageView) hasViews.internalFindViewById(R.id.peak));
        mEmailView = ((EditText) hasViews.internalFindViewById(R.id.email));
        passwordComponent = ((PasswordEditText) hasViews.internalFindViewById(R.id.password));
        mFirstNameView = ((EditText) hasViews.internalFindViewById(R.id.first_name));
        mLastNameView = ((EditText) hasViews.internalFindViewById(R.id.last_name));
        mEmailViewContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.email_container));
        mPasswordViewContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.pass_container));
        mFirstNameViewContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.first_name_container));
        mLastNameViewContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.last_name_container));
        city = ((ImageView) hasViews.internalFindViewById(R.id.city));
        marketingCheck = ((SwitchCompat) hasViews.internalFindViewById(R.id.chk_marketing_opt_in));
        marketingCheckContainer = hasViews.internalFindViewById(R.id.chk_marketing_opt_in_container);
        termsConditionsText = ((TextView) hasViews.internalFindViewById(R.id.terms_check));
        termsConditionsCheck = ((SwitchCompat) hasViews.internalFindViewById(R.id.terms_and_condition_switch));
        forgotPassword = ((TextView) hasViews.internalFindViewById(R.id.forgot_link));
        // Clicks on sign-in, sign-up and forgot-password delegate to loginClick, registerClick and
        // forgotClick.
        if (signInTextView!= null) {
            signInTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View viewArg) {
                    LoginRegisterActivity_.this.loginClick();
                }

            }
            );
        }
        if (signUpTextView!= null) {
            signUpTextView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View viewArg) {
                    LoginRegisterActivity_.this.registerClick();
                }

            }
            );
        }
        if (forgotPassword!= null) {
            forgotPassword.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View viewArg) {
                    LoginRegisterActivity_.this.forgotClick();
                }

            }
            );
        }
        // Called last, so afterViews sees every field bound and every listener attached.
        afterViews();
    }

    @Override
    public void onLoginError() {
        // This override and the other UI overrides below post the parent's implementation to the
        // main thread with zero delay, so they can be called from background threads. The call
        // returns before the queued work runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginRegisterActivity_.super.onLoginError();
            }

        }
        , 0L);
    }

    @Override
    public void onLoginGettingInfoError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginRegisterActivity_.super.onLoginGettingInfoError();
            }

        }
        , 0L);
    }

    /**
     * message is final so the queued Runnable can capture it.
     */
    @Override
    void showMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginRegisterActivity_.super.showMessage(message);
            }

        }
        , 0L);
    }

    @Override
    public void unexpectedLoginError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginRegisterActivity_.super.unexpectedLoginError();
            }

        }
        , 0L);
    }

    @Override
    void publishProgress(final boolean show) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginRegisterActivity_.super.publishProgress(show);
            }

        }
        , 0L);
    }

    @Override
    void userCreated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginRegisterActivity_.super.userCreated();
            }

        }
        , 0L);
    }

    @Override
    public void unexpectedRegisterError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginRegisterActivity_.super.unexpectedRegisterError();
            }

        }
        , 0L);
    }

    @Override
    protected void loginFinished() {
        // Runs the parent's loginFinished on a background thread. Any Throwable goes to the
        // default uncaught-exception handler instead of escaping execute().
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginRegisterActivity_.super.loginFinished();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void createSessionOnBackground() {
        // Follows the same background pattern as loginFinished, so the parent's
        // createSessionOnBackground must reach views only through the main-thread overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginRegisterActivity_.super.createSessionOnBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void createUserOnBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginRegisterActivity_.super.createUserOnBackground();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch Intent; the intent and lastOptions fields come from ActivityIntentBuilder.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginRegisterActivity_.IntentBuilder_>
    {

        /**
         * At most one of these is set, depending on which constructor ran. Both stay null with the
         * Context constructor.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoginRegisterActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // getActivity() is read at construction, so the fragment needs to be attached when the
            // builder is created.
            super(fragment.getActivity(), LoginRegisterActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LoginRegisterActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launch target is chosen in this order: support fragment, framework fragment,
            // Activity context, then any other Context. The support-fragment path passes no
            // options. A non-Activity context starts the activity without a request code, so no
            // result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context),intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context, not the fragment.
            return new PostActivityStarter(context);
        }

    }

}
