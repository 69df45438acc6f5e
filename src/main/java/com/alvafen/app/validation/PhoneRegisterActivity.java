/*
 * Collects a country code and phone number, hands them to PhoneRegisterViewModel for validation
 * and a background registration request, and reacts to its replies through the PhoneRegisterView
 * callbacks. The country field is not typed into: tapping it opens PhoneCodeDialog_, and a
 * PhoneCodeEvent received while the activity is started supplies both the shown country and the
 * stored PhoneCode whose formatted code is sent. Callbacks may arrive on a worker thread, so each
 * one hops to the UI thread before toggling the spinner and then navigating or showing errors. The
 * secondary button skips to the dashboard, or logs out when phone verification is mandatory.
 */
package com.alvafen.app.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.bus.PhoneCodeEvent;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.PhoneCode;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;
import com.alvafen.util.KeyboardUtils;
import com.alvafen.util.ViewUtils;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * A screen that lets the user register a phone number for verification.
 */
@EActivity(R.layout.activity_phone_register)
public class PhoneRegisterActivity extends AviOnActivity implements PhoneRegisterView, Subscriber {

	/**
	 * Used as the log tag and as the fragment tag for the country-code dialog.
	 */
	private final String TAG = PhoneRegisterActivity.class.getName();

	@Bean
	protected LogoutRunner logoutRunner;

	@ViewById(R.id.subtitle)
	protected TextView subtitle;

	@ViewById(R.id.country_code)
	protected EditText mCountryCode;
	/**
	 * Set only by onEvent; while it is null, attemptRegisterPhone sends an empty code and
	 * validation flags the country field.
	 */
	private PhoneCode selectedPhoneCode;

	@ViewById(R.id.phone_number)
	protected EditText mPhoneNumber;

	@ViewById(R.id.verify)
	protected TextView mVerifyButton;

	@ViewById(R.id.logout_not_now)
	protected TextView mLogoutNotNowButton;

	@Bean
	protected AviOnSession session;

	@ViewById(R.id.phone_register_form)
	protected View mPhoneRegisterForm;

	@ViewById(R.id.phone_register_spinner)
	protected LinearLayout mPhoneRegisterSpinner;

	@Bean
	protected PhoneRegisterViewModel phoneRegisterViewModel;

	/**
	 * Registered in onStart and unregistered in onStop, so PhoneCodeEvent is delivered only while
	 * the activity is started.
	 */
	private EventManager eventManager = new EventManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	public void afterViews() {
		// Apply fonts
		FontUtils.applyFont(FontUtils.Fonts.LIGHT, subtitle, mCountryCode, mPhoneNumber);
		ViewUtils.customHint(mCountryCode, getString(R.string.phone_register_hint_country));
		ViewUtils.customHint(mPhoneNumber, getString(R.string.phone_register_verify));

		mPhoneNumber
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
												  KeyEvent keyEvent) {
						// Treats the verify action id or IME_NULL (the Enter key) as a submit;
						// returning false leaves other actions to default handling.
						if (id == R.id.verify || id == EditorInfo.IME_NULL) {
							attemptRegisterPhone();
							return true;
						}
						return false;
					}
				});

		mVerifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRegisterPhone();
			}
		});

		mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeyboardUtils.dismissKeyboard(PhoneRegisterActivity.this, mCountryCode);
				gotoDashboard();
			}
		});


		// use as logout button when needed
		final Credentials credentials = User.getInstance().getCredentials();
		// When verification is mandatory the same button becomes a logout; setOnClickListener
		// replaces the skip listener set above, so the dashboard cannot be reached from this
		// button.
		if (credentials.isPhoneMandatoryVerification()) {
			mLogoutNotNowButton.setText(R.string.logout);
			mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AviOnLogger.d(TAG, "Logging out");
					logoutRunner.logout(true);
				}
			});
		}

		mCountryCode.requestFocus();
	}

	@Click(R.id.country_code)
	protected void codeClick() {
		PhoneCodeDialog_.builder()
				.selectedCountry(mCountryCode.getText().toString())
				.build()
				.show(getFragmentManager(), TAG);
	}

	@AfterInject
	public void afterInject() {
		// Runs before the views are bound, so the view model has its callback target before any
		// user action can reach it.
		phoneRegisterViewModel.setView(this);
	}

	/**
	 * Clears old field errors, then validates; on failure the view model itself calls
	 * onPhoneRegisterError, which shows the new errors. Example: picked code "34" and typed
	 * "612-345-678" pass and are sent as "+34" and "612345678".
	 */
	public void attemptRegisterPhone() {
		// Reset errors.
		mCountryCode.setError(null);
		mPhoneNumber.setError(null);

		// Store values at the time of the registration attempt.
		String code = "";
		if (selectedPhoneCode != null)
			code = selectedPhoneCode.getFormattedCode();
		String phoneNumber = mPhoneNumber.getText().toString();

		if (phoneRegisterViewModel.validatePhoneInfo(code, phoneNumber)) {
			KeyboardUtils.dismissKeyboard(this, mCountryCode);
			registerPhoneInBackground();
		}
	}

	/**
	 * The subclass runs this on a background executor; the outcome comes back only through the
	 * PhoneRegisterView callbacks.
	 */
	@Background
	protected void registerPhoneInBackground() {
		phoneRegisterViewModel.createPhone();
	}

	//-------------------------------------- VIEW CALLBACK RESPONSES ---------------------------------------
	/**
	 * Callback received when a phone registration process is started
	 */
	@Override
	public void onPhoneRegisterStarted() {

		// Posted to the UI thread because createPhone calls this from a worker thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setInProgress(true);
			}
		});
	}

	/**
	 * Callback received when a phone registration process is properly ended
	 */
	@Override
	public void onPhoneRegisterEnded(final boolean validationRequired) {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setInProgress(false);

				// validationRequired carries the server's isCountryCodeValid flag: true opens
				// PhoneValidationActivity, false goes to the dashboard, which records the phone as
				// unverified.
				if (validationRequired) {
					gotoPhoneValidation();
				} else {
					gotoDashboard();
				}
			}
		});
	}

	/**
	 * Callback received when a phone registration process fails. Shows the errors collected by the
	 * view model.
	 */
	@Override
	public void onPhoneRegisterError() {

		// Also reached synchronously from validatePhoneInfo on the UI thread, where runOnUiThread
		// runs the task at once.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setInProgress(false);

				processErrors();
			}
		});
	}

	@Override
	public void onUnexpectedError() {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setInProgress(false);
				Toast.makeText(PhoneRegisterActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	//------------------------------------ END VIEW CALLBACK RESPONSES -------------------------------------

	private void processErrors() {

		final Map<PhoneRegisterViewModel.PhoneRegisterField, String> errors = phoneRegisterViewModel.getErrors();

		// Avoid showing errors while in background
		if (AviOnApplication.getInstance().isOnBackground()) {
			return;
		}

		// The map keeps insertion order, so when both fields fail, the phone number, added last,
		// ends up with focus. NO_CONNECTION shows a toast instead, and any other key, such as
		// CANNOT_VERIFY, shows nothing.
		for (PhoneRegisterViewModel.PhoneRegisterField key : errors.keySet()) {
			EditText field = null;
			switch (key) {
				case COUNTRY_CODE: {
					field = mCountryCode;
					break;
				}
				case PHONE_NUMBER: {
					field = mPhoneNumber;
					break;
				}
				case NO_CONNECTION:
					Toast.makeText(PhoneRegisterActivity.this, errors.get(key), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}

			if (field != null) {
				field.setError(errors.get(key));
				field.requestFocus();
			}
		}
	}

	/**
	 * Shared by the skip button and a registration that needs no validation; the user is saved and
	 * session services started before the dashboard opens.
	 */
	private void gotoDashboard() {
		// mark the phone as not verified
		User.getInstance().getCredentials().setPhoneVerification(Credentials.Verification.NO);
		UserManager.saveCurrentUser();
		session.initializeServices();

		// start dashboard
		DashboardActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
		finish();
	}

	private void gotoPhoneValidation() {
		PhoneValidationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
		finish();
	}

	private void setInProgress(final boolean inProgress) {
		// Cross-fades spinner and form over the platform short animation time. The view being
		// shown is made visible before its fade-in, while the hidden one turns GONE only when its
		// fade-out ends.
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		if (inProgress) mPhoneRegisterSpinner.setVisibility(View.VISIBLE);
		mPhoneRegisterSpinner.animate().setDuration(shortAnimTime).alpha(
				inProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mPhoneRegisterSpinner.setVisibility(inProgress ? View.VISIBLE : View.GONE);
			}
		});

		if (!inProgress) mPhoneRegisterForm.setVisibility(View.VISIBLE);
		mPhoneRegisterForm.animate().setDuration(shortAnimTime).alpha(
				inProgress ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mPhoneRegisterForm.setVisibility(inProgress ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		eventManager.register(this);
	}

	@Override
	protected void onStop() {
		eventManager.unregister(this);
		super.onStop();
	}

	/**
	 * Only the country name is shown in the field; the whole PhoneCode is kept for its formatted
	 * code at submit time.
	 */
	public void onEvent(PhoneCodeEvent event) {
		mCountryCode.setText(event.getPhoneCode().getCountry());
		selectedPhoneCode = event.getPhoneCode();
	}
}
