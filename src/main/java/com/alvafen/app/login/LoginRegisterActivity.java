/*
 * Drives the combined sign-in and sign-up screen: a single form switches between login mode and
 * register mode, validates input through the view model and then starts session or user creation
 * on a background thread. The visibility of the marketing opt-in container is the mode flag.
 * Results come back either as LoginRegisterView callbacks or as local broadcasts that receivers
 * registered just before each request turn into those callbacks. On success, verificationFlow
 * opens email verification, phone verification or the dashboard and closes this activity.
 */
package com.alvafen.app.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.app.validation.PhoneRegisterActivity_;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.LoginInterceptor;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.util.FontUtils;
import com.alvafen.util.KeyboardUtils;
import com.alvafen.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.activity_login)
public class LoginRegisterActivity extends AppCompatActivity implements LoginRegisterView {

    /**
     * Validates the form, holds the per-field error maps read by showLoginErrors and
     * showRegisterErrors, and runs the session and user requests. Its results reach this activity
     * through the LoginRegisterView methods.
     */
    @Bean
    protected LoginRegisterViewModel viewModel;

    /**
     * The only interceptor installed on the REST template in initAuth.
     */
    @Bean
    protected LoginInterceptor interceptor;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @Bean
    protected AviOnSession session;

    /**
     * REST client whose underlying RestTemplate gets its interceptor list replaced in initAuth.
     */
    @RestService
    protected RestAPI myRestClient;

    // UI references.
    @ViewById(R.id.email)
    protected EditText mEmailView;

    @ViewById(R.id.password)
    protected PasswordEditText passwordComponent;

    @ViewById(R.id.first_name)
    protected EditText mFirstNameView;

    @ViewById(R.id.last_name)
    protected EditText mLastNameView;

    @ViewById(R.id.email_container)
    protected LinearLayout mEmailViewContainer;

    @ViewById(R.id.pass_container)
    protected LinearLayout mPasswordViewContainer;

    @ViewById(R.id.first_name_container)
    protected LinearLayout mFirstNameViewContainer;

    @ViewById(R.id.last_name_container)
    protected LinearLayout mLastNameViewContainer;

    @ViewById(R.id.chk_marketing_opt_in)
    protected SwitchCompat marketingCheck;

    /**
     * Acts as the screen's mode flag. It is GONE in login mode and VISIBLE in register mode, and
     * loginClick and registerClick read it to decide between submitting and switching modes.
     */
    @ViewById(R.id.chk_marketing_opt_in_container)
    protected View marketingCheckContainer;

    @ViewById(R.id.login_form_container)
    protected RelativeLayout mLoginFormContainerView;

    @ViewById(R.id.terms_and_condition_switch)
    protected SwitchCompat termsConditionsCheck;

    @ViewById(R.id.terms_check)
    protected TextView termsConditionsText;

    @ViewById(R.id.login_form)
    protected View mLoginFormView;

    @ViewById(R.id.login_status)
    protected View mLoginStatusView;

    @ViewById(R.id.login_status_message)
    protected TextView mLoginStatusMessageView;

    @ViewById(R.id.sign_in_button)
    protected TextView signInTextView;

    @ViewById(R.id.sign_up_link)
    protected TextView signUpTextView;

    @ViewById(R.id.forgot_link)
    protected TextView forgotPassword;

    /**
     * Decorative images that loginClick and registerClick reposition through their RelativeLayout
     * params when the mode changes.
     */
    @ViewById
    protected ImageView city;

    @ViewById
    protected ImageView peak;

    @ViewById
    protected ImageView logo;

    private static String TAG = "LoginRegisterActivity";

    protected ProgressDialog progressDialog;

    /**
     * Fade durations in milliseconds for the name fields and marketing container. Each mode switch
     * gives one name container the long time and the other the extra-long time, so the two fields
     * fade in a staggered way.
     */
    private static int ANIMATION_EXTRA_LONG_TIME = 900;
    private static int ANIMATION_LONG_TIME = 500;
    /**
     * Registered in createSessionOnBackground for SESSION_UPDATED. Any such broadcast is treated
     * as a successful login.
     */
    private BroadcastReceiver sessionBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onLoginSuccess();
        }
    };

    /**
     * Registered alongside the success receiver for GETTING_INFO_ERROR. It routes the failure to
     * onLoginGettingInfoError, which runs on the UI thread.
     */
    private BroadcastReceiver sessionErrorBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onLoginGettingInfoError();
        }
    };

    /**
     * Registered in createUserOnBackground for USER_UPDATED. userCreated then decides success or
     * failure from the authentication state.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            userCreated();
        }
    };

    /**
     * Runs on a background thread and enters the post-login routing as an existing user, so email
     * verification is started with isNewUser false.
     */
    @Background
    protected void loginFinished(){

        verificationFlow(false);
    }

    /**
     * Routes the signed-in user, with email verification checked first. If needEmailVerification
     * is true, the phone check is not reached on this pass. If neither verification is needed,
     * services are initialised and the dashboard opens. Push registration is requested in every
     * branch.
     */
    protected void verificationFlow(boolean isNewUser) {
        viewModel.registerPushNotifications();
        if(User.getInstance().needEmailVerification()){
            // Records that the mandatory email prompt has been shown before that screen is opened.
            User.getInstance().getCredentials().setEmailMandatoryVerificationAlreadyShowed(true);
            EmailValidationActivity_.intent(LoginRegisterActivity.this).isNewUser(isNewUser).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();

        }else if (User.getInstance().needPhoneVerification()) {
            PhoneRegisterActivity_.intent(LoginRegisterActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        } else {
            // Services are initialised only on the dashboard path. The verification screens are
            // opened without them.
            session.initializeServices();
            DashboardActivity_.intent(LoginRegisterActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();

        }
        // This screen is finished after every branch, so back navigation from the next screen does
        // not return to the login form.
        finish();
    }

    /**
     * setInterceptors takes the new list as the whole set. A template configured this way sends
     * requests through the login interceptor only.
     */
    @AfterInject
    void initAuth() {
        final RestTemplate restTemplate = myRestClient.getRestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        interceptors.add(interceptor);
        restTemplate.setInterceptors(interceptors);
    }

    /**
     * Replaces whatever viewModel holds with the instance from
     * LoginRegisterViewModel_.getInstance_. It attaches this activity as the view so validation
     * and request results can call back into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = LoginRegisterViewModel_.getInstance_(this);
        viewModel.setView(this);

    }

    /**
     * Wires the form once the views are bound. It pre-fills the last saved email, maps keyboard
     * actions to submit, and sets fonts and hints. It also restricts layout animations to size
     * changes.
     */
    @SuppressWarnings("unchecked")
    @AfterViews
    protected void afterViews() {
        // Lets taps on link spans in the terms text open their targets instead of being plain
        // text.
        termsConditionsText.setMovementMethod(LinkMovementMethod.getInstance());
        // Restore the last user email
        mEmailView.setText(UserManager.getLastUserEmail());

        // Set up the login form.
        passwordComponent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Done action on the password field submits a login, whatever mode
                // the form shows.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLastNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits a registration either on the action id R.id.login or on IME_NULL, which
                // is what a hardware Enter key reports.
                if (id == com.alvafen.R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        // The marketing opt-in always starts unchecked. attemptRegister later copies its state
        // into the view model.
        marketingCheck.setChecked(false);
        mEmailViewContainer.setBackgroundResource(com.alvafen.R.drawable.flat_edit_text_bottom_bg);

        termsConditionsCheck.setMovementMethod(LinkMovementMethod.getInstance());
        // Re-styles the switch's link spans so they show in the main colour without an underline.
        stripUnderlines(termsConditionsCheck);

        LayoutTransition layoutTransition = mLoginFormContainerView.getLayoutTransition();
        // Only CHANGING is enabled among the four transition types adjusted here. The container
        // animates size changes from the mode switch, while views appearing and their siblings'
        // reactions to appear and disappear are not animated.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        // Applies the light font to both mode labels, every input (including the inner password
        // EditText) and the two switches and terms text.
        FontUtils.applyFont(FontUtils.Fonts.LIGHT, signInTextView, signUpTextView,
                mEmailView, passwordComponent.getPasswordEditText(), mFirstNameView, mLastNameView,
                termsConditionsCheck, termsConditionsText, marketingCheck);
        ViewUtils.customHint(mEmailView,getString(R.string.prompt_email));
        ViewUtils.customHint(passwordComponent.getPasswordEditText(),getString(R.string.prompt_password));
        ViewUtils.customHint(mFirstNameView,getString(R.string.first_name));
        ViewUtils.customHint(mLastNameView,getString(R.string.last_name));



    }



    /**
     * In login mode this submits the form. Otherwise it switches the screen into login mode by
     * swapping the label colours, moving the form, images and forgot link, and hiding the name
     * fields and opt-in.
     */
    @Click(com.alvafen.R.id.sign_in_button)
    void loginClick() {
        resetErrors();
        // GONE means the form already shows login mode, so this click is a submit, not a switch.
        if (marketingCheckContainer.getVisibility() == View.GONE) {
            // Validate fields
            attemptLogin();
        } else {
            signInTextView.setTextColor(getResources().getColor(R.color.white));
            signUpTextView.setTextColor(getResources().getColor(R.color.main));

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    mLoginFormContainerView.getLayoutParams();
            // Only the top margin is set. The other three margins are reset to zero.
            layoutParams.setMargins(0, (int) getResources().getDimension(com.alvafen.R.dimen.login_form_container_margin), 0, 0);
            mLoginFormContainerView.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)
                    peak.getLayoutParams();
            // addRule replaces any earlier anchor for the same verb, so repeated mode switches
            // move the peak image rather than piling up rules. It ends up below the password
            // container and aligned with the sign-in label.
            layoutParams2.addRule(RelativeLayout.BELOW, com.alvafen.R.id.pass_container);
            layoutParams2.addRule(RelativeLayout.ALIGN_START, com.alvafen.R.id.sign_in_button);
            layoutParams2.setMargins((int) getResources().getDimension(com.alvafen.R.dimen.login_peak_start_margin), 0, 0, 0);
            peak.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams)
                    city.getLayoutParams();
            // Login mode removes the bottom margin that register mode gives the city image.
            layoutParams3.setMargins(0,0,0,0);
            city.setLayoutParams(layoutParams3);

            RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams)
                    logo.getLayoutParams();
            layoutParams5.setMargins(0,(int) getResources().getDimension(com.alvafen.R.dimen.login_logo_top_margin),0,0);
            logo.setLayoutParams(layoutParams5);
            ViewUtils.customHint(mEmailView,getString(R.string.prompt_email));
            mPasswordViewContainer.setBackgroundColor(getResources().getColor(R.color.white));
            // Each name field and the opt-in fade toward alpha 0 and are set GONE. Setting the
            // opt-in container GONE is what puts the screen back into login mode.
            mFirstNameViewContainer.animate()
                    .alpha(0f)
                    .setDuration(ANIMATION_EXTRA_LONG_TIME)
                    .start();
            mFirstNameViewContainer.setVisibility(View.GONE);
            mLastNameViewContainer.animate()
                    .alpha(0f)
                    .setDuration(ANIMATION_LONG_TIME)
                    .start();
            mLastNameViewContainer.setVisibility(View.GONE);
            marketingCheckContainer.animate()
                    .alpha(0f)
                    .setDuration(ANIMATION_LONG_TIME)
                    .start();
            marketingCheckContainer.setVisibility(View.GONE);
            // Sets the forgot link's login-mode bottom margin. registerClick replaces it with the
            // register-mode dimension.
            RelativeLayout.LayoutParams paramForget = (RelativeLayout.LayoutParams) forgotPassword.getLayoutParams();
            paramForget.setMargins(0,0,0,(int) getResources().getDimension(com.alvafen.R.dimen.login_forgot_bottom_margin));
            forgotPassword.setLayoutParams(paramForget);
        }

    }

    /**
     * In register mode this submits only if the terms switch is on, and otherwise shows the terms
     * dialog. In login mode it switches to register mode by showing and fading in the name fields
     * and opt-in, and moving the layout to the register dimensions.
     */
    @Click(com.alvafen.R.id.sign_up_link)
    void registerClick() {
        resetErrors();
        // VISIBLE means register mode is already showing, so this click is a submit attempt.
        if (marketingCheckContainer.getVisibility() == View.VISIBLE) {
            // Validate fields
            if (termsConditionsCheck.isChecked()) {
                attemptRegister();
            } else {
                showTermsAndConditionMsg();
            }
        } else {

            signUpTextView.setTextColor(getResources().getColor(R.color.white));
            signInTextView.setTextColor(getResources().getColor(R.color.main));



            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLoginFormContainerView.getLayoutParams();
            layoutParams.setMargins(0, (int) getResources().getDimension(com.alvafen.R.dimen.register_form_container_margin), 0, 0);
            mLoginFormContainerView.setLayoutParams(layoutParams);


            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) peak.getLayoutParams();
            // Anchors the peak image below the last-name field and aligned with the sign-up label,
            // replacing the login-mode anchors set in loginClick.
            layoutParams2.addRule(RelativeLayout.BELOW, com.alvafen.R.id.last_name_container);
            layoutParams2.addRule(RelativeLayout.ALIGN_START, com.alvafen.R.id.sign_up_link);
            layoutParams2.setMargins((int) getResources().getDimension(com.alvafen.R.dimen.register_peak_start_margin), 0, 0, 0);
            peak.setLayoutParams(layoutParams2);

            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) city.getLayoutParams();
            // Register mode gives the city image a bottom margin, which loginClick later resets to
            // zero.
            layoutParams3.setMargins(0,0,0,(int) getResources().getDimension(com.alvafen.R.dimen.register_under_screen_bottom_margin));
            city.setLayoutParams(layoutParams3);

            RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) logo.getLayoutParams();
            layoutParams5.setMargins(0,(int) getResources().getDimension(com.alvafen.R.dimen.register_logo_top_margin),0,0);
            logo.setLayoutParams(layoutParams5);
            ViewUtils.customHint(mEmailView,getString(R.string.prompt_valid_email));
            mPasswordViewContainer.setBackgroundResource(com.alvafen.R.drawable.flat_edit_text_bottom_bg);
            // Each container is made VISIBLE before its alpha animates to 1, because a GONE view
            // is not drawn however its alpha changes.
            mFirstNameViewContainer.setVisibility(View.VISIBLE);
            mFirstNameViewContainer.animate()
                    .alpha(1f)
                    .setDuration(ANIMATION_LONG_TIME)
                    .start();
            mLastNameViewContainer.setVisibility(View.VISIBLE);
            mLastNameViewContainer.animate()
                    .alpha(1f)
                    .setDuration(ANIMATION_EXTRA_LONG_TIME)
                    .start();
            marketingCheckContainer.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams paramForget = (RelativeLayout.LayoutParams) forgotPassword.getLayoutParams();
            paramForget.setMargins(0,0,0,(int) getResources().getDimension(com.alvafen.R.dimen.register_under_screen_bottom_margin));
            forgotPassword.setLayoutParams(paramForget);
        }
    }

    /**
     * Tells the user that the terms must be accepted before registering. Its single button has an
     * empty handler, so it only closes the dialog.
     */
    private void showTermsAndConditionMsg() {
        CustomDialogBuilder alertDialogBuilder = new CustomDialogBuilder(this);
        // set title
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("");
        // set dialog message
        alertDialog.setMessage(getString(R.string.agree_terms_conditions));

        // The positive button needs a listener only to exist. Pressing it dismisses the dialog and
        // nothing else happens.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // show it
        alertDialog.show();
    }

    /**
     * Opens the password-recovery page with ACTION_VIEW, leaving the choice of browser to the
     * system.
     */
    @Click(com.alvafen.R.id.forgot_link)
    void forgotClick(){
        Uri uri = Uri.parse("https://myaccount.vendor.example/forgot");
        // The alternative recovery address is used only when isHaloBranding() returns true.
        if (AviOnApplication.isHaloBranding()) {
            uri = Uri.parse("https://myaccount.partner.example/forgot");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Reset errors.
        resetErrors();

        if(viewModel.checkCredentials(mEmailView.getText().toString().toLowerCase(Locale.ROOT), passwordComponent.getText())){

            createSessionOnBackground();
        }
    }

    /**
     * Clears the error marker on all four inputs so stale messages from a previous attempt or the
     * other mode do not stay visible.
     */
    public void resetErrors() {
        // Reset errors.
        mEmailView.setError(null);
        passwordComponent.setError(null);
        mFirstNameView.setError(null);
        mLastNameView.setError(null);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Cross-fades the status view and the form. The incoming view is shown first; the outgoing
        // one is hidden in onAnimationEnd, so both stay laid out while fading. Each call replaces the listener left by the previous
        // one.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // With show true, the status view fades in over the short system duration while the form
        // fades out and becomes GONE. With false, the opposite happens.
        if (show) mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        if (!show) mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

    }

    /**
     * Turns the view model's login error map into UI feedback. EMAIL and PASSWORD errors are
     * marked on their fields, while connection and dialog errors become a toast or a dialog. An
     * empty map produces the generic account-error toast instead.
     */
    private void showLoginErrors() {

        final Map<LoginRegisterViewModel.LoginField, String> loginErrors = viewModel.getLoginErrors();
        // An empty map still means the attempt failed, so the else branch shows a generic account
        // error rather than showing nothing.
        if(loginErrors.keySet().size()!=0) {
            for (LoginRegisterViewModel.LoginField key : loginErrors.keySet()) {
                EditText editText = null;

                switch (key) {
                    case EMAIL:
                        editText = mEmailView;
                        break;

                    case PASSWORD:
                        editText = passwordComponent.getPasswordEditText();
                        break;

                    // A missing connection has no field to mark, so its message is shown as a
                    // short toast.
                    case NO_CONNECTION:
                        Toast.makeText(this, loginErrors.get(key), Toast.LENGTH_SHORT).show();
                        break;
                    // The dialog is shown through runOnUiThread because the builder may be created
                    // off the main thread.
                    case DIALOG:
                        final AlertDialog.Builder builder = new CustomDialogBuilder(getThisContext());
                        builder.setMessage(loginErrors.get(key));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                builder.show();
                            }
                        });
                        // falls through
                    default:
                        Toast.makeText(this, "Error getting account info.", Toast.LENGTH_SHORT).show();
                        break;
                }


                // Only field errors set editText. Each one takes focus in turn, so the field whose
                // key is iterated last ends up focused.
                if (editText != null) {
                    editText.setError(loginErrors.get(key));
                    editText.requestFocus();
                }
            }
        }else
            Toast.makeText(this,getResources().getString(com.alvafen.R.string.login_error_account), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoginValidationError() {
        showLoginErrors();
    }

    /**
     * Hides the keyboard and swaps the form for the "signing in" status view before the session
     * request runs.
     */
    @Override
    public void onLoginStart() {
        KeyboardUtils.dismissKeyboard(this, mEmailView);

        mLoginStatusMessageView.setText(com.alvafen.R.string.login_progress_signing_in);
        showProgress(true);
    }

    @UiThread
    @Override
    public void onLoginError() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionBroadcastReceiver);

        showProgress(false);
        showLoginErrors();

    }

    /**
     * Reached from the GETTING_INFO_ERROR broadcast. It removes that receiver before restoring the
     * form and showing errors.
     */
    @UiThread
    @Override
    public void onLoginGettingInfoError() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionErrorBroadcastReceiver);

        showProgress(false);
        showLoginErrors();

    }

    /**
     * Removes both session receivers so a later broadcast cannot repeat the success path. It then
     * stores the email for the next visit and routes the user on.
     */
    @Override
    public void onLoginSuccess() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionErrorBroadcastReceiver);
        publishProgress(false);
        // Saves the field text as typed, so the pre-filled email keeps the user's casing even
        // though the lowercased value was sent.
        UserManager.saveLastUserEmail(mEmailView.getText().toString());
        loginFinished();
    }

    /**
     * Runs on a background thread so the session request does not block the UI.
     */
    @Background
    void createSessionOnBackground() {
        publishProgress(true);

        // Both receivers are registered before createSession is called, so a result broadcast sent
        // during that call is already being listened for.
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionBroadcastReceiver, new IntentFilter(ChangesService.SESSION_UPDATED));
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionErrorBroadcastReceiver, new IntentFilter(ChangesService.GETTING_INFO_ERROR));
        viewModel.createSession();
    }

    /**
     * Posts a short toast to the main thread, so callers may use it from any thread.
     */
    @UiThread
    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the failure, restores the form and shows a generic error toast. It runs on the UI
     * thread.
     */
    @UiThread
    @Override
    public void unexpectedLoginError() {
        Log.d(TAG, "unexpected login error");

        showProgress(false);
        Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts only when a dialog reference already exists. True replaces it with a newly shown
     * indeterminate dialog, and false dismisses the current one. While the field is null, neither
     * branch runs.
     */
    @UiThread
    void publishProgress(final boolean state) {
        if (progressDialog != null) {
            if (state)
                progressDialog = ProgressDialog.show(LoginRegisterActivity.this, "Loading", "Processing please wait...", true);
            else
                progressDialog.dismiss();
        }
    }

    /**
     * Wraps the base context with the Calligraphy context wrapper so views inflated by this
     * activity pick up its configured fonts.
     */
    @Override
    protected void attachBaseContext(Context newBase)  {
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Validates the four register fields, again with the email lowercased using Locale.ROOT. Only
     * on success is the opt-in state handed to the view model and the user created in the
     * background. On failure, the view model reports through onRegisterValidationError.
     */
    public void attemptRegister() {
        // Reset errors.
        resetErrors();

        if (viewModel.validateRegisterInfo(mEmailView.getText().toString().toLowerCase(Locale.ROOT), passwordComponent.getText(),
                mFirstNameView.getText().toString(), mLastNameView.getText().toString())) {
            viewModel.setMarketingOptIn(marketingCheck.isChecked());
            createUserOnBackground();
        }
    }

    @Override
    public void onRegisterValidationError() {
        showRegisterErrors();
    }

    @UiThread
    @Override
    public void unexpectedRegisterError() {
        Log.d(TAG, "unexpected register error");
        showProgress(false);
        Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps the view work in runOnUiThread because it is called from userCreated and may be called
     * from other threads.
     */
    @Override
    public void onRegisterError() {
        runOnUiThread(new Runnable() {
            public void run() {
                showProgress(false);
                showRegisterErrors();
            }
        });
    }

    /**
     * Stores the email held by the view model, not the raw field text. It then enters the
     * verification routing as a new user.
     */
    @Override
    public void onRegisterSuccess() {
        UserManager.saveLastUserEmail(viewModel.getEmail());

        verificationFlow(true);
    }

    /**
     * Registers the USER_UPDATED receiver before createUser so the result broadcast cannot arrive
     * before anyone is listening.
     */
    @Background
    void createUserOnBackground() {
        // Register to changes receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                userUpdateReceiver, new IntentFilter(ChangesService.USER_UPDATED));

        AviOnLogger.i(TAG, "Create user on server");
        viewModel.createUser();
    }


    /**
     * Handles the user-update broadcast on the UI thread. It stops listening so a later update is
     * not handled twice, then treats an authenticated user as a successful registration and
     * anything else as an error.
     */
    @UiThread
    void userCreated() {
        // Unregister changes receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userUpdateReceiver);

        // Check authentication
        if (User.isAuthenticated()) {
            onRegisterSuccess();
        } else {
            onRegisterError();
        }
    }

    /**
     * Maps register errors to fields, a toast or a dialog, like showLoginErrors but also covering
     * the two name fields. Unlike the login version, an empty map shows nothing.
     */
    private void showRegisterErrors() {
        final Map<LoginRegisterViewModel.RegisterField, String> registerErrors = viewModel.getRegisterErrors();

        // Returns early while the application reports it is in the background, so no toast or
        // dialog appears from behind another app.
        if (AviOnApplication.getInstance().isOnBackground()) {
            return;
        }

        for (LoginRegisterViewModel.RegisterField key : registerErrors.keySet()) {
            EditText editText = null;

            switch (key) {
                case EMAIL:
                    editText = mEmailView;
                    break;
                case PASSWORD:
                    editText = passwordComponent.getPasswordEditText();
                    break;
                case FIRSTNAME:
                    editText = mFirstNameView;
                    break;
                case LASTNAME:
                    editText = mLastNameView;
                    break;
                case NO_CONNECTION:
                    Toast.makeText(this, registerErrors.get(key), Toast.LENGTH_SHORT).show();
                    break;
                case DIALOG:
                    final AlertDialog.Builder builder = new CustomDialogBuilder(getThisContext());
                    builder.setMessage(registerErrors.get(key));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            builder.show();
                        }
                    });
                    break;
                default:
                    break;
            }


            // Marks the field and focuses it. As with login, the last field key iterated keeps the
            // focus.
            if (editText != null) {
                editText.setError(registerErrors.get(key));
                editText.requestFocus();
            }
        }

    }

    /**
     * Hides the keyboard and shows the status view with the "signing up" message while the user is
     * created.
     */
    @Override
    public void onRegisterStart() {
        KeyboardUtils.dismissKeyboard(this, mEmailView);

        mLoginStatusMessageView.setText(com.alvafen.R.string.login_progress_signing_up);
        showProgress(true);
    }

    /**
     * Copies the text into a SpannableString and replaces each URLSpan with a URLSpanNoUnderline
     * over the same range and URL. For example, a link covering characters 11 to 16 is removed and
     * re-added at 11 to 16. Text with no links is set back unchanged.
     */
    protected void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // The URL is read from the old span after removeSpan, which only detaches the span
            // from the text and leaves the span object itself usable.
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    /**
     * A URL span drawn in the main colour without an underline. It is an inner class because it
     * reads the activity's resources for that colour.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        /**
         * Calls the superclass first to get the default link styling, then overrides the colour
         * and turns the underline off.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(com.alvafen.R.color.main));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Marks the application as showing the login screen while this activity is in the foreground.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AviOnApplication.getInstance().setOnLogin(true);
    }

    /**
     * Clears the application's login-screen flag whenever this activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AviOnApplication.getInstance().setOnLogin(false);
    }

    /**
     * Returns the activity itself as a Context for the dialog builders.
     */
    private Context getThisContext() {
        return this;
    }
}
