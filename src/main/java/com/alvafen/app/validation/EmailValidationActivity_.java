/*
 * Subclass of EmailValidationActivity that fills its injected fields, intent extras and saved
 * state, binds its views and click handlers, and moves screen and result callbacks onto the main
 * thread. onCreate injects dependencies and extras before the base onCreate runs. Setting the
 * content view then fires onViewChanged, which looks up the views, attaches listeners to send,
 * wrong and logoutNotNow, and calls afterViews. Callbacks such as onValidationSuccess post the
 * base implementation through UiThreadExecutor, so background work can call them. The nested
 * IntentBuilder_ builds the launching intent and stores isNewUser under the key that injectExtras_
 * reads back.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmailValidationActivity_ extends com.alvafen.app.validation.EmailValidationActivity implements HasViews, OnViewChangedListener {

    /**
     * Extra key shared by IntentBuilder_.isNewUser, which writes it, and injectExtras_, which
     * reads it.
     */
    public final static String IS_NEW_USER_EXTRA = "isNewUser";
    /**
     * Gathers this activity as an OnViewChangedListener during init_ and notifies it each time a
     * content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so that registerOnViewChangedListener in
        // init_ registers on it; the previous notifier is put back right after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate so that viewModel, session, logoutRunner and
        // isNewUser are already set when the base onCreate uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the notifier swap is undone; the override below still notifies
        // onViewChangedNotifier_, so views are bound and afterViews runs at this point.
        setContentView(R.layout.email_activity_validation);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type decides T, so a wrong type fails with
        // ClassCastException where the result is used.
        return ((T) (findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        logoutRunner = LogoutRunner_.getInstance_(this);
        viewModel = EmailValidationViewModel_.getInstance_(this);
        // Extras are read first, then saved state, so isNewUser and a restored emailSent are both
        // in place before afterInject runs.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView variant notifies listeners after the layout is set, so the lookups
        // in onViewChanged see the new view hierarchy.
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

    public static EmailValidationActivity_.IntentBuilder_ intent(Context context) {
        return new EmailValidationActivity_.IntentBuilder_(context);
    }

    public static EmailValidationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new EmailValidationActivity_.IntentBuilder_(fragment);
    }

    public static EmailValidationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EmailValidationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null, and the null checks below then skip
        // that click listener.
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        mainText = ((TextView) hasViews.internalFindViewById(R.id.main_text));
        send = ((TextView) hasViews.internalFindViewById(R.id.send));
        wrong = ((TextView) hasViews.internalFindViewById(R.id.wrong));
        logoutNotNow = ((TextView) hasViews.internalFindViewById(R.id.logout_not_now));
        mProgressStatusView = hasViews.internalFindViewById(R.id.progress_status);
        container = hasViews.internalFindViewById(R.id.container);
        if (send != null) {
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EmailValidationActivity_.this.send();
                }

            });
        }
        if (wrong != null) {
            wrong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EmailValidationActivity_.this.wrong();
                }

            });
        }
        if (logoutNotNow != null) {
            logoutNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EmailValidationActivity_.this.logoutNotNow();
                }

            });
        }
        // Runs only after every lookup and listener is in place, and again on each later
        // setContentView call.
        afterViews();
    }

    private void injectExtras_() {
        // isNewUser keeps its current value when there are no extras or the key is absent; only a
        // present key overwrites it.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(IS_NEW_USER_EXTRA)) {
                isNewUser = extras_.getBoolean(IS_NEW_USER_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras so that isNewUser follows the replacement intent and not only the intent
        // that created the activity.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key "emailSent", which restoreSavedInstanceState_ reads back.
        outState.putBoolean("emailSent", emailSent);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first launch has no saved bundle, so emailSent keeps its field default.
        if (savedInstanceState == null) {
            return;
        }
        // Bundle.getBoolean yields false when the key is absent.
        emailSent = savedInstanceState.getBoolean("emailSent");
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Hands the base call to the main thread through UiThreadExecutor with an empty id and
        // zero delay, so background code can call it. The final parameters let the Runnable
        // capture the resource ids. The overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.publishProgress(titleResId, msgResId);
            }

        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.unpublishProgress();
            }

        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.openLogin();
            }

        }, 0);
    }

    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.showMessage(messageId);
            }

        }, 0);
    }

    protected void setEmailSentScreen() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.setEmailSentScreen();
            }

        }, 0);
    }

    protected void setNewUserMandatoryFirstScreen() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.setNewUserMandatoryFirstScreen();
            }

        }, 0);
    }

    protected void setNewUserMandatoryReturningScreen() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.setNewUserMandatoryReturningScreen();
            }

        }, 0);
    }

    protected void setMandatoryScreen() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.setMandatoryScreen();
            }

        }, 0);
    }

    protected void setOptionalScreen() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.setOptionalScreen();
            }

        }, 0);
    }

    public void onValidationSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.onValidationSuccess();
            }

        }, 0);
    }

    public void onValidationEmailResentSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.onValidationEmailResentSuccess();
            }

        }, 0);
    }

    public void onValidationEmailResentFail() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                EmailValidationActivity_.super.onValidationEmailResentFail();
            }

        }, 0);
    }

    /**
     * Fluent builder for the intent that opens EmailValidationActivity_. The intent, context and
     * lastOptions fields it uses come from ActivityIntentBuilder.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<EmailValidationActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EmailValidationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // A fragment builder uses the fragment's host activity as its context, so the fragment
            // must be attached when the builder is made.
            super(fragment.getActivity(), EmailValidationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EmailValidationActivity_.class);
            fragmentSupport_ = fragment;
        }

        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is picked in this order: support fragment, platform fragment, then an
            // Activity context. The result returns to whichever of these started the activity.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the
                        // activity is started plainly and requestCode is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public EmailValidationActivity_.IntentBuilder_ isNewUser(boolean isNewUser) {
            // Example: intent(context).isNewUser(true).startForResult(1) stores true under
            // "isNewUser", and injectExtras_ copies it into the new activity's isNewUser field.
            return super.extra(IS_NEW_USER_EXTRA, isNewUser);
        }

    }

}
