/*
 * Asks the user to verify their email, choosing one of several layouts from the user's
 * credentials, the isNewUser extra and whether a mail was already sent from this screen.
 * validationFlow makes that choice after the views are bound and again when an EmailChangedEvent
 * reports an email changed on ChangeEmailActivity. The view model polls for verification only
 * while the activity is resumed and reports through EmailValidationView callbacks; on success, or
 * when the user skips the optional flow, the screen moves on to phone validation or the dashboard
 * and finishes. emailSent is kept in the saved instance state, so a recreated screen still shows
 * the sent message.
 */
package com.alvafen.app.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.bus.EmailChangedEvent;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.email_activity_validation)
public class EmailValidationActivity extends AviOnActivity implements EmailValidationView, Subscriber {

    private final String TAG = EmailValidationActivity.class.getName();

    @Bean
    protected LogoutRunner logoutRunner;

    @Bean
    protected EmailValidationViewModel viewModel;

    @Bean
    protected AviOnSession session;

    @ViewById
    protected TextView title;

    @ViewById(R.id.main_text)
    protected TextView mainText;

    @ViewById
    protected TextView send;

    @ViewById(R.id.progress_status)
    protected View mProgressStatusView;

    @ViewById
    protected View container;

    @ViewById
    protected TextView wrong;

    @ViewById(R.id.logout_not_now)
    protected TextView logoutNotNow;

    /**
     * Registered in onCreate and unregistered in onDestroy, so onEvent can arrive for the whole
     * life of the activity.
     */
    private EventManager eventManager = new EventManager();

    /**
     * The address shown in the texts and used for resending; it is read in onCreate and again in
     * onEvent.
     */
    private String userEmail;

    /**
     * Taken from the launching intent; it stays false when the extra is absent.
     */
    @Extra
    protected boolean isNewUser = false;

    @InstanceState
    protected boolean emailSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userEmail = User.getInstance().getEmail();
        eventManager.register(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Polling runs only between onResumeFragments and onPause, so nothing is checked while the
        // screen is hidden.
        viewModel.resumePolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.pausePolling();
    }

    @AfterInject
    public void afterInject() {
        viewModel.setView(this);
        // Tells the shared validation view model that this screen checks the email, not the phone.
        viewModel.setVerificationType(ValidationViewModel.VerificationType.EMAIL);
    }

    @AfterViews
    public void afterViews() {
        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
        FontUtils.applyFont(mainText, FontUtils.Fonts.LIGHT);

        validationFlow();

        // Set on the in-memory credentials after the first choice, so the new-user first screen is
        // picked at most once per user object.
        User.getInstance().getCredentials().setEmailMandatoryVerificationAlreadyShowed(true);
    }


    @UiThread
    protected void setEmailSentScreen() {
        title.setText(R.string.email_validation_email_sent);
        mainText.setText(getString(R.string.email_validation_email_sent_detail, userEmail));
        send.setVisibility(View.INVISIBLE);
        wrong.setVisibility(View.INVISIBLE);
        logoutNotNow.setVisibility(View.INVISIBLE);
    }

    protected void validationFlow() {
        // The checks run in order and the first match wins, emailSent above all; for a new user
        // with mandatory verification, the first pass shows the screen with no buttons, and a
        // later pass, after afterViews has set the flag, shows the returning screen with resend,
        // wrong-email and logout.
        if (emailSent) {
            setEmailSentScreen();
        } else if (isNewUser && User.getInstance().getCredentials().isEmailMandatoryVerification() && !User.getInstance().getCredentials().isEmailMandatoryVerificationAlreadyShowed()) {
            setNewUserMandatoryFirstScreen();
        } else if (isNewUser && User.getInstance().getCredentials().isEmailMandatoryVerification() && User.getInstance().getCredentials().isEmailMandatoryVerificationAlreadyShowed()) {
            setNewUserMandatoryReturningScreen();
        } else if (User.getInstance().getCredentials().isEmailMandatoryVerification()) {
            setMandatoryScreen();
        } else {
            setOptionalScreen();
        }
    }

    @UiThread
    protected void setNewUserMandatoryFirstScreen() {
        title.setText(R.string.welcome);
        mainText.setText(getString(R.string.security_email_sent));
        send.setVisibility(View.INVISIBLE);
        wrong.setVisibility(View.INVISIBLE);
        logoutNotNow.setVisibility(View.INVISIBLE);
    }

    @UiThread
    protected void setNewUserMandatoryReturningScreen() {
        title.setText(R.string.welcome);
        mainText.setText(getString(R.string.security_email_sent));
        send.setVisibility(View.VISIBLE);
        wrong.setVisibility(View.VISIBLE);
        logoutNotNow.setVisibility(View.VISIBLE);
        logoutNotNow.setText(getString(R.string.not_user_logout, userEmail));
    }

    @UiThread
    protected void setMandatoryScreen() {
        title.setText(R.string.welcome);
        mainText.setText(getString(R.string.security_email_sent));
        send.setVisibility(View.VISIBLE);
        wrong.setVisibility(View.VISIBLE);
        logoutNotNow.setVisibility(View.VISIBLE);
        logoutNotNow.setText(getString(R.string.not_user_logout, userEmail));
    }

    @UiThread
    protected void setOptionalScreen() {
        title.setText(R.string.be_secure);
        mainText.setText(R.string.secure_account);
        // In the optional layout the last button reads "not now", and logoutNotNow() makes the
        // same isEmailMandatoryVerification check to skip instead of logging out.
        send.setText(R.string.send_verification_mail);
        logoutNotNow.setText(R.string.not_now);
        send.setVisibility(View.VISIBLE);
        wrong.setVisibility(View.VISIBLE);
        logoutNotNow.setVisibility(View.VISIBLE);
    }


    @UiThread
    @Override
    public void onValidationSuccess() {
        // The next screen depends only on whether phone verification is still needed.
        checkForPhoneValidationFlow();
    }

    @UiThread
    @Override
    public void onValidationEmailResentSuccess() {
        // Saved as instance state, so after recreation validationFlow goes straight to the sent
        // screen.
        emailSent = true;
        setEmailSentScreen();
        showProgress(false);
    }

    @UiThread
    @Override
    public void onValidationEmailResentFail() {
        // Progress is hidden in both resend outcomes so the form is usable again.
        showMessage(R.string.resend_email_error);
        showProgress(false);
    }

    @Click
    public void send() {
        // The mail goes to the current userEmail; the progress overlay covers the form until one
        // of the two resend callbacks arrives.
        viewModel.resendValidationEmail(userEmail);
        showProgress(true);
    }

    private void showProgress(final boolean show) {
        // The platform's short animation time, used for both halves of the cross-fade.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The progress view and the form cross-fade. The incoming view is shown first; the
        // faded-out one is hidden when the animation ends, so it stops taking touches. setListener replaces the previous
        // listener, so a quick reversal ends in the latest state.
        if (show) mProgressStatusView.setVisibility(View.VISIBLE);
        mProgressStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        if (!show) container.setVisibility(View.VISIBLE);
        container.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Click
    public void wrong() {
        // A successful change on that screen posts EmailChangedEvent, which onEvent here handles
        // to redraw with the new address.
        ChangeEmailActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    @Click(R.id.logout_not_now)
    public void logoutNotNow() {
        // When the credentials are null the mandatory branch is taken, which logs out.
        if (User.getInstance().getCredentials() != null && !User.getInstance().getCredentials().isEmailMandatoryVerification()){
            // Optional flow
            User.getInstance().getCredentials().setEmailVerification(Credentials.Verification.NO);
            // The choice is recorded as NO and saved before the screen moves on.
            UserManager.saveCurrentUser();
            checkForPhoneValidationFlow();
        } else {
            // Mandatory flow
            AviOnLogger.d(TAG, "Logging out");
            logoutRunner.logout(true);
        }

    }

    private void checkForPhoneValidationFlow() {
        // Both targets are started with CLEAR_TOP and this activity finishes, so Back does not
        // return here.
        if (viewModel.needPhoneVerification()) {
            gotoPhoneValidation();
        } else {
            gotoDashboard();
        }
    }

    private void gotoDashboard() {
        // Services are initialized before the dashboard opens.
        session.initializeServices();

        DashboardActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        finish();
    }

    private void gotoPhoneValidation() {
        PhoneRegisterActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        finish();
    }

    public void onEvent(EmailChangedEvent event) {
        // A changed email needs a new verification mail, so the "sent" state is cleared and the
        // screen is chosen again, naming the new address.
        userEmail = User.getInstance().getEmail();
        emailSent = false;
        validationFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with register in onCreate so that events stop reaching a destroyed activity.
        eventManager.unregister(this);
    }
}
