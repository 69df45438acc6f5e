/*
 * Concrete subclass that carries out the wiring the annotations on ChangeEmailActivity call for:
 * it obtains the application and view model, binds views and the change button, and routes the
 * UI-thread methods through UiThreadExecutor. In onCreate, init_ runs before super.onCreate while
 * this instance's notifier is current, so afterInject hands the activity to the view model first.
 * setContentView then fires onViewChanged, which looks up the views and calls afterViews.
 * IntentBuilder_ builds an Intent for this class from a Context or either kind of Fragment and
 * starts it, for a result where the caller allows.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.common.PasswordEditText;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChangeEmailActivity_
    extends ChangeEmailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered while it is the current notifier and calls them each time a
     * content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current so that registerOnViewChangedListener in init_
        // attaches to it; the previous one is put back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after injection fires onViewChanged, so views are bound only once the
        // view model exists.
        setContentView(R.layout.activity_change_email);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type decides T, so a view of the wrong type fails
        // with a ClassCastException at the assignment in onViewChanged.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity so that the notifier calls onViewChanged after a content view is
        // set.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        // Each activity instance gets a new view model with this activity as its context;
        // afterInject then makes the activity its view.
        viewModel = ChangeEmailViewModel_.getInstance_(this);
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each of the three setContentView overloads notifies, so views are bound whichever one is
        // used.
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
     * Starting points for opening this screen; wrong() in EmailValidationActivity uses the Context
     * form.
     */
    public static ChangeEmailActivity_.IntentBuilder_ intent(Context context) {
        return new ChangeEmailActivity_.IntentBuilder_(context);
    }

    public static ChangeEmailActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ChangeEmailActivity_.IntentBuilder_(fragment);
    }

    public static ChangeEmailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ChangeEmailActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id that is missing from the layout, so the field then
        // stays null.
        mEmailView = ((EditText) hasViews.internalFindViewById(R.id.new_email));
        mPasswordViewContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.pass_container));
        mPasswordView = ((PasswordEditText) hasViews.internalFindViewById(R.id.password));
        View view_change = hasViews.internalFindViewById(R.id.change);
        // The click listener is attached only when the layout has a view with id change; it runs
        // change(), the same path as the keyboard's Done action.
        if (view_change!= null) {
            view_change.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ChangeEmailActivity_.this.change();
                }

            }
            );
        }
        // afterViews runs last, once every field it uses has been assigned.
        afterViews();
    }

    @Override
    public void publishProgress(final int messageTitle, final int messageDescription) {
        // Each UI-thread override wraps the superclass call in a task for UiThreadExecutor with no
        // delay, so it runs on the main thread whatever thread made the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.publishProgress(messageTitle, messageDescription);
            }
        }
        , 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.unpublishProgress();
            }
        }
        , 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.openLogin();
            }
        }
        , 0L);
    }

    @Override
    public void showMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.showMessage(message);
            }
        }
        , 0L);
    }

    @Override
    public void onChangeEmailError() {
        // The view model calls the four ChangeEmailView callbacks from its background request,
        // which is why they are dispatched here before touching views, toasts or finish.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.onChangeEmailError();
            }
        }
        , 0L);
    }

    @Override
    public void onChangeEmailSuccess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.onChangeEmailSuccess();
            }
        }
        , 0L);
    }

    @Override
    public void onChangeEmailStart() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.onChangeEmailStart();
            }
        }
        , 0L);
    }

    @Override
    public void onUnexpectedError() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ChangeEmailActivity_.super.onUnexpectedError();
            }
        }
        , 0L);
    }

    /**
     * Builds the Intent for ChangeEmailActivity_ and remembers a fragment, if one was given, so
     * that a result is delivered to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ChangeEmailActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ChangeEmailActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity supplies the context; the fragment itself is kept for
            // startForResult.
            super(fragment.getActivity(), ChangeEmailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ChangeEmailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is tried first, then the platform fragment, then an Activity
            // context; a context that is not an Activity cannot receive a result, so it falls back
            // to startActivity and the request code is ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned PostActivityStarter is built on the same context.
            return new PostActivityStarter(context);
        }

    }

}
