/*
 * Lets the user type a phone verification code and submit it, and also watches the server for the
 * phone becoming verified. Submitting stores the text in PhoneValidationViewModel and runs its
 * validatePhone off the main thread. The view model answers through the PhoneValidationView
 * callbacks, which switch to the main thread to toggle the spinner, show errors or move on.
 * Between onResumeFragments and onPause the same view model polls the server and calls
 * onValidationSuccess once the user no longer needs phone verification. Both success paths and the
 * skip button end in saveUserAndGotoDashboard, which persists the user and replaces this screen
 * with the dashboard.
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
import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;
import com.alvafen.util.KeyboardUtils;
import com.alvafen.util.ViewUtils;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_phone_validation)
public class PhoneValidationActivity extends AviOnActivity implements PhoneValidationView {

    private final String TAG = PhoneValidationActivity.class.getName();

    // UI references
    @ViewById(R.id.phone_validation_spinner)
    protected LinearLayout mPhoneValidationSpinner;
    @ViewById(R.id.phone_validation_form)
    protected LinearLayout mPhoneValidationForm;
    @ViewById(R.id.token)
    protected EditText mToken;
    @ViewById(R.id.done_button)
    protected TextView mDoneButton;
    @ViewById(R.id.not_now_button)
    protected TextView mLogoutNotNowButton;
    @ViewById
    protected TextView title, subtitle;
    /**
     * afterInject calls setView and setVerificationType on it before any view exists, so later
     * polling already knows to check the phone state and which screen to call back.
     */
    @Bean
    protected PhoneValidationViewModel phoneValidationViewModel;
    @Bean
    protected AviOnSession session;
    @Bean
    protected LogoutRunner logoutRunner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Polling runs only while the screen is in front: resuming clears the pause flag and checks at
     * once, and onPause below cancels any queued check.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        phoneValidationViewModel.resumePolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        phoneValidationViewModel.pausePolling();
    }

    @AfterViews
    public void afterViews(){

        FontUtils.applyFont(FontUtils.Fonts.LIGHT, title, subtitle, mToken);
        ViewUtils.customHint(mToken, getString(R.string.phone_validation_hint_code));

        // Submits on an editor action id equal to R.id.done_button or on IME_NULL, which a
        // hardware Enter key reports; other actions return false so the default handling still
        // applies.
        mToken.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.done_button || id == EditorInfo.IME_NULL) {
                    attemptVerifyPhone();
                    return true;
                }
                return false;
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptVerifyPhone();
            }
        });

        mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUserAndGotoDashboard();
            }
        });

        // When verification is mandatory the same button becomes a logout button. Setting a new
        // click listener replaces the skip listener above, so this check must stay after it.
        if (User.getInstance().getCredentials().isPhoneMandatoryVerification()) {
            mLogoutNotNowButton.setText(R.string.logout);
            mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AviOnLogger.d(TAG, "Logging out");
                    logoutRunner.logout(true);
                }
            });
        }
    }

    /**
     * Runs before afterViews, so the view model already has its callback target by the time the
     * user can first submit.
     */
    @AfterInject
    public void afterInject() {
        phoneValidationViewModel.setView(this);
        phoneValidationViewModel.setVerificationType(ValidationViewModel.VerificationType.PHONE);
    }

    /**
     * An empty token is not rejected here: validatePhone rejects it and reports it as a TOKEN
     * error.
     */
    protected void attemptVerifyPhone() {
        // Reset errors.
        mToken.setError(null);

        // Store values at the time of the verification attempt.
        String token = mToken.getText().toString();

        phoneValidationViewModel.setToken(token);

        KeyboardUtils.dismissKeyboard(this, mToken);

        validateTokenInBackground();
    }

    /**
     * The view model's validatePhone posts the real work as a further background task.
     */
    @Background
    protected void validateTokenInBackground() {
        phoneValidationViewModel.validatePhone();
    }

    /**
     * The view model calls these callbacks from a background thread, so each one posts its UI work
     * with runOnUiThread.
     */
    @Override
    public void onStartPhoneValidation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(true);
            }
        });
    }

    /**
     * Marks the phone verified on the shared user before saveUserAndGotoDashboard persists it.
     */
    @Override
    public void onPhoneValidated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(false);
                /* Saving the user changes and start the application */
                User.getInstance().getCredentials().setPhoneVerified(true);
                saveUserAndGotoDashboard();
            }
        });
    }

    @Override
    public void onPhoneValidationError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(false);
                processErrors();
            }
        });
    }

    /**
     * Runs on the main thread after validatePhone has filled the error map, and shows nothing
     * while the app is in the background. A TOKEN entry becomes the inline error on the code field
     * and takes focus. A NO_CONNECTION entry becomes a short toast and leaves field null, so no
     * inline error is set.
     */
    private void processErrors() {
        Map<PhoneValidationViewModel.PhoneValidationField, String> errors = phoneValidationViewModel.getErrors();
        if(AviOnApplication.getInstance().isOnBackground()) return;
        for(PhoneValidationViewModel.PhoneValidationField key : errors.keySet()){
            TextView field = null;
            switch(key){
                case TOKEN:
                    field = mToken;
                    break;
                case NO_CONNECTION:
                    Toast.makeText(PhoneValidationActivity.this, errors.get(key), Toast.LENGTH_SHORT).show();
                    break;
            }
            if(field != null){
                TextView errorField = field;
                errorField.setError(errors.get(key));
                errorField.requestFocus();
            }
        }
    }

    /**
     * Hides the spinner and shows a generic error toast; the typed code stays in the field so the
     * user can retry.
     */
    @Override
    public void onUnexpectedError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInProgress(false);
                Toast.makeText(PhoneValidationActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reached from the polling in ValidationViewModel once the phone no longer needs verification;
     * the subclass posts the call to the main thread.
     */
    @Override
    @UiThread
    public void onValidationSuccess() {
        saveUserAndGotoDashboard();
    }

    /**
     * Every exit except logout ends here. It marks phone verification as NO, saves the user,
     * starts the session services, then opens the dashboard with FLAG_ACTIVITY_CLEAR_TOP, which
     * closes any activities above an existing dashboard in the task, and finishes this screen.
     */
    private void saveUserAndGotoDashboard(){
        User.getInstance().getCredentials().setPhoneVerification(Credentials.Verification.NO);
        UserManager.saveCurrentUser();
        session.initializeServices();
        DashboardActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        finish();
    }

    /**
     * Shows the progress UI and hides the validation form, or the reverse.
     */
    private void setInProgress(final boolean inProgress) {
        // Cross-fades the spinner and the form. The incoming view is shown before its fade-in, and
        // the outgoing view is hidden only when the animation ends, so it stays drawn until alpha 0.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Each animate() call starts from the view's current alpha, so a reversal begun mid-fade
        // continues from where the view is.
        if (inProgress) mPhoneValidationSpinner.setVisibility(View.VISIBLE);
        mPhoneValidationSpinner.animate().setDuration(shortAnimTime).alpha(
                inProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPhoneValidationSpinner.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            }
        });

        if (!inProgress) mPhoneValidationForm.setVisibility(View.VISIBLE);
        mPhoneValidationForm.animate().setDuration(shortAnimTime).alpha(
                inProgress ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPhoneValidationForm.setVisibility(inProgress ? View.GONE : View.VISIBLE);
            }
        });
    }

}
