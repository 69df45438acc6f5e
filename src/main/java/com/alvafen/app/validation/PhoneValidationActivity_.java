/*
 * Subclass of PhoneValidationActivity that supplies what its annotations ask for: it creates the
 * beans, binds the views, runs several inherited methods on the right thread and offers an intent
 * builder. In onCreate, dependencies are built and afterInject runs before the parent's onCreate.
 * Views are looked up only when setContentView fires the view-changed notifier, which then calls
 * afterViews. Main-thread methods are posted through UiThreadExecutor, and the background method
 * runs through BackgroundExecutor, with any throwable forwarded to the default uncaught-exception
 * handler.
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
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.session.LogoutRunner_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhoneValidationActivity_ extends PhoneValidationActivity
    implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes this activity's notifier the current one during init_, so the static
		// registerOnViewChangedListener call there attaches to it; the previous notifier is put
		// back afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Setting the layout triggers onViewChanged, so views are bound and afterViews runs only
		// after injection and the parent's onCreate have finished.
		setContentView(R.layout.activity_phone_validation);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	/**
	 * getInstance_ builds a new view model on each call, so this activity gets its own.
	 * afterInject runs last because it uses the view model assigned just above.
	 */
	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		aviOnApplication = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(this);
		phoneValidationViewModel = PhoneValidationViewModel_.getInstance_(this);
		logoutRunner = LogoutRunner_.getInstance_(this);
		afterInject();
	}

	/**
	 * Each setContentView overload notifies the listeners, so views get bound whichever overload
	 * is used.
	 */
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
	 * Entry points for starting this screen from a context, a platform fragment or a support
	 * fragment; the fragment forms let a result go back to that fragment.
	 */
	public static PhoneValidationActivity_.IntentBuilder_ intent(Context context) {
		return new PhoneValidationActivity_.IntentBuilder_(context);
	}

	public static PhoneValidationActivity_.IntentBuilder_ intent(Fragment fragment) {
		return new PhoneValidationActivity_.IntentBuilder_(fragment);
	}

	public static PhoneValidationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
		return new PhoneValidationActivity_.IntentBuilder_(supportFragment);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		title = ((TextView) hasViews.internalFindViewById(R.id.title));
		subtitle = ((TextView) hasViews.internalFindViewById(R.id.subtitle));
		mToken = ((EditText) hasViews.internalFindViewById(R.id.token));
		mDoneButton = ((TextView) hasViews.internalFindViewById(R.id.done_button));
		mLogoutNotNowButton = ((TextView) hasViews.internalFindViewById(R.id.not_now_button));
		mPhoneValidationForm = ((LinearLayout) hasViews.internalFindViewById(R.id.phone_validation_form));
		mPhoneValidationSpinner = ((LinearLayout) hasViews.internalFindViewById(R.id.phone_validation_spinner));
		afterViews();
	}

	/**
	 * These overrides post the inherited call to the main thread with no delay, so callers on
	 * background threads can use them.
	 */
	@Override
	public void publishProgress(final int titleId, final int messageId) {
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				PhoneValidationActivity_.super.publishProgress(titleId, messageId);
			}
		}, 0L);
	}

	@Override
	public void unpublishProgress() {
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				PhoneValidationActivity_.super.unpublishProgress();
			}
		}, 0L);
	}

	@Override
	public void openLogin() {
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				PhoneValidationActivity_.super.openLogin();
			}
		}, 0L);
	}

	@Override
	public void showMessage(final int messageId) {
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				PhoneValidationActivity_.super.showMessage(messageId);
			}
		}, 0L);
	}

	/**
	 * Lets ValidationViewModel call this from a background polling task, while the navigation in
	 * the parent still runs on the main thread.
	 */
	@Override
	public void onValidationSuccess() {
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				PhoneValidationActivity_.super.onValidationSuccess();
			}
		}, 0L);
	}

	/**
	 * Runs the parent's body as a background task and passes any throwable to the thread's default
	 * uncaught-exception handler.
	 */
	@Override
	protected void validateTokenInBackground() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

			@Override
			public void execute() {
				try {
					PhoneValidationActivity_.super.validateTokenInBackground();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),e);
                }
				
			}
		});
	}

	@SuppressWarnings("hiding")
	public static class IntentBuilder_
	    extends ActivityIntentBuilder<PhoneValidationActivity_.IntentBuilder_> {

		private Fragment fragment_;
		private android.support.v4.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, PhoneValidationActivity_.class);
		}

		/**
		 * The fragment's activity serves as the context, and the fragment is kept so
		 * startForResult can deliver the result to it.
		 */
		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), PhoneValidationActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(), PhoneValidationActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			if (fragmentSupport_!= null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (fragment_!= null) {
					fragment_.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if (context instanceof Activity) {
						Activity activity = ((Activity) context);
						ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
					} else {
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}

	}

}
