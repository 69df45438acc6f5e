/*
 * Performs the injection, view binding and threading that PhoneRegisterActivity declares by
 * annotations, and offers an intent builder for launching it. onCreate installs its own
 * OnViewChangedNotifier, injects beans and calls afterInject, then restores the previous notifier.
 * setContentView then fires onViewChanged, which binds the views, wires the country-field click
 * and calls afterViews, so afterInject always runs before afterViews. Methods meant for the UI
 * thread are posted through UiThreadExecutor, and registerPhoneInBackground runs on
 * BackgroundExecutor.
 */
package com.alvafen.app.validation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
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

public final class PhoneRegisterActivity_ extends PhoneRegisterActivity
		implements HasViews, OnViewChangedListener {

	private final OnViewChangedNotifier onViewChangedNotifier_ =
			new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The notifier is swapped in only around injection, so beans created in init_ register
		// their view-change listeners with this activity's notifier.
		OnViewChangedNotifier previousNotifier =
				OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		// Inflating after super.onCreate means the overridden setContentView triggers
		// onViewChanged once setup is done.
		setContentView(R.layout.activity_phone_register);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast: a wrong view type fails with ClassCastException at the caller's
		// assignment.
		return (T) findViewById(id);
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		aviOnApplication = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(this);
		// getInstance_ builds a new view model on each call, so this activity owns its own
		// instance.
		phoneRegisterViewModel = PhoneRegisterViewModel_.getInstance_(this);
		logoutRunner = LogoutRunner_.getInstance_(this);
		// afterInject hands this activity to the view model as its callback target.
		afterInject();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every setContentView overload notifies listeners, so view fields are rebound whenever
		// the content is replaced.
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

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A missing id yields null; the country click listener is attached only when that view
		// exists, but afterViews runs regardless.
		subtitle = ((TextView) hasViews.internalFindViewById(R.id.subtitle));
		mCountryCode = ((EditText) hasViews.internalFindViewById(R.id.country_code));
		mPhoneNumber = ((EditText) hasViews.internalFindViewById(R.id.phone_number));
		mVerifyButton = ((TextView) hasViews.internalFindViewById(R.id.verify));
		mLogoutNotNowButton = ((TextView) hasViews.internalFindViewById(R.id.logout_not_now));
		mPhoneRegisterForm = hasViews.internalFindViewById(R.id.phone_register_form);
		mPhoneRegisterSpinner = ((LinearLayout) hasViews.internalFindViewById(R.id.phone_register_spinner));
		if (mCountryCode != null) {
			mCountryCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					codeClick();
				}
			});
		}
		afterViews();
	}

	@Override
	public void publishProgress(final int titleResId, final int msgResId) {
		// Posted with zero delay, so it runs on the main thread even when called from a worker.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.publishProgress(titleResId, msgResId);
			}
		}, 0L);
	}

	@Override
	public void unpublishProgress() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.unpublishProgress();
			}
		}, 0L);
	}

	@Override
	public void openLogin() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.openLogin();
			}
		}, 0L);
	}

	@Override
	public void showMessage(final int messageId) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PhoneRegisterActivity_.super.showMessage(messageId);
			}
		}, 0L);
	}

	@Override
	protected void registerPhoneInBackground() {
		// Throwables from the network path are forwarded to the default uncaught exception handler
		// on the worker thread.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					PhoneRegisterActivity_.super.registerPhoneInBackground();
				} catch(Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

		private Fragment fragment_;
		private android.support.v4.app.Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			super(context, PhoneRegisterActivity_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), PhoneRegisterActivity_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(), PhoneRegisterActivity_.class);
			fragmentSupport_ = fragment;
		}

		@Override
		public PostActivityStarter startForResult(int requestCode) {
			// Prefers the support fragment, then the framework fragment, then an Activity context
			// so a result can return; a plain Context only starts the activity. The
			// support-fragment path does not pass lastOptions.
			if (fragmentSupport_ != null) {
				fragmentSupport_.startActivityForResult(intent, requestCode);
			} else {
				if (fragment_ != null) {
					fragment_.startActivityForResult(intent, requestCode, lastOptions);
				} else {
					if (context instanceof Activity) {
						android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
					} else {
						context.startActivity(intent, lastOptions);
					}
				}
			}
			return new PostActivityStarter(context);
		}

	}
}
