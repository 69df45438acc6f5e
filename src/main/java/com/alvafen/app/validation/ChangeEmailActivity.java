/*
 * Lets the user enter a new email and password, validates them through ChangeEmailViewModel and,
 * after the server accepts them, stores the new address and announces the change. The activity
 * registers itself as the view model's ChangeEmailView in afterInject, so validation and the
 * background request report back through onChangeEmailStart, onChangeEmailError,
 * onChangeEmailSuccess and onUnexpectedError, each marked to run on the UI thread. Those callbacks
 * carry no data: showErrors reads the view model's shared error map, so the map has to be filled
 * before onChangeEmailError fires. The email is lower-cased before validation, and the view model
 * keeps the accepted pair for the request.
 */
package com.alvafen.app.validation;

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
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.bus.EmailChangedEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;
import com.alvafen.util.KeyboardUtils;

import java.util.Locale;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_change_email)
public class ChangeEmailActivity extends AviOnActivity implements ChangeEmailView {

    private final String TAG = ChangeEmailActivity.class.getName();
    /**
     * In this class it only posts the EmailChangedEvent that EmailValidationActivity handles in
     * its onEvent.
     */
    private EventManager eventManager = new EventManager();

    @ViewById(R.id.new_email)
    protected EditText mEmailView;

    @ViewById(R.id.password)
    protected PasswordEditText mPasswordView;

    @ViewById(R.id.pass_container)
    protected LinearLayout mPasswordViewContainer;

    @Bean
    protected ChangeEmailViewModel viewModel;

    @AfterInject
    public void afterInject() {
        // Has to happen before any click reaches change(), because validateRegisterInfo calls back
        // into the view straight away.
        viewModel.setView(this);
    }

    @AfterViews
    public void afterViews() {
        FontUtils.applyFont(mEmailView, FontUtils.Fonts.LIGHT);

        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint shows only while the field is unfocused and is restored from the string
                // resource each time focus leaves.
                if (hasFocus)
                    mEmailView.setHint("");
                else
                    mEmailView.setHint(getString(R.string.change_email_field));
            }
        });

        mPasswordViewContainer.setBackgroundResource(R.drawable.flat_edit_text_bottom_bg);
        FontUtils.applyFont(FontUtils.Fonts.LIGHT, mPasswordView.getPasswordEditText());

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done on the password keyboard submits like the change button; returning true
                // consumes the action, and any other action falls through to default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    change();
                    return true;
                }
                return false;
            }
        });
    }

    @Click
    public void change() {
        String email = mEmailView.getText().toString().toLowerCase(Locale.ROOT);
        String password = mPasswordView.getText().toString();

        // validateRegisterInfo calls onChangeEmailStart or onChangeEmailError itself; the boolean
        // only gates the request and the keyboard dismissal, and changeEmail relies on the email
        // and password stored by this successful call.
        if (viewModel.validateRegisterInfo(email, password)) {
            viewModel.changeEmail();
            KeyboardUtils.dismissKeyboard(this, mEmailView);
        }
    }

    @UiThread
    @Override
    public void onChangeEmailError() {
        showErrors();
    }

    @UiThread
    @Override
    public void onChangeEmailSuccess() {
        // getEmail returns the lower-cased address accepted by the last successful validation; the
        // in-memory user is updated before saveCurrentUser is called, and the event is posted
        // before finish.
        User.getInstance().setEmail(viewModel.getEmail());
        UserManager.saveLastUserEmail(viewModel.getEmail());
        UserManager.saveCurrentUser();

        eventManager.post(new EmailChangedEvent());
        finish();
    }

    @UiThread
    @Override
    public void onChangeEmailStart() {
        showMessage(R.string.please_wait);
    }

    @UiThread
    @Override
    public void onUnexpectedError() {
        Toast.makeText(this, getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    private void showErrors() {
        Map<ChangeEmailViewModel.ChangeEmailField, String> errors = viewModel.getErrors();

        // While the app is in the background the errors are not shown, neither as field errors nor
        // as toasts.
        if (AviOnApplication.getInstance().isOnBackground()) {
            return;
        }

        // The map keeps insertion order: with an empty email and an empty password, validation
        // adds PASSWORD then EMAIL, so both fields get an error and the email field ends with
        // focus.
        for (ChangeEmailViewModel.ChangeEmailField field : errors.keySet()) {

            EditText editText = null;

            switch (field) {
                case EMAIL:
                    editText = mEmailView;
                    break;
                case PASSWORD:
                    // The error goes on the inner EditText of the password widget, the one that
                    // holds the text.
                    editText = mPasswordView.getPasswordEditText();
                    break;
                case NO_CONNECTION:
                    Toast.makeText(this, errors.get(field), Toast.LENGTH_SHORT).show();
                    break;
            }

            if (editText != null) {
                editText.setError(errors.get(field));
                editText.requestFocus();
            }
        }
    }
}
