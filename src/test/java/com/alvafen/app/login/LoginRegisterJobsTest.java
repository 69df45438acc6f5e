package com.alvafen.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.rest.CreateUser;
import com.alvafen.rest.RestAPI_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/** Sign-up, sign-in and forgot password, each from the app's start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterJobsTest {

    /**
     * Shared by every test in the class; its outbox shows which emails were sent.
     */
    private static CloudStandIn cloud;

    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
    }

    @org.junit.Before
    public void emailVerification() {
        // Set again before each test, so the validation screen is where every successful flow
        // ends.
        cloud.setEmailVerification("mandatory");
    }

    @org.junit.AfterClass
    public static void leaveTheJvmAsFound() {
        // The harness sets this for the whole JVM; later classes not using it expect Robolectric's default.
        System.clearProperty("robolectric.bindRealServices");
    }

    @After
    public void reset() {
        // The bound changes service syncs on its own timer, which would outlive this test.
        if (com.alvafen.app.AviOnApplication.getInstance().getChangesService() != null) {
            com.alvafen.app.AviOnApplication.getInstance().getChangesService().stopSyncAndAbort();
        }
        AppHarness.reset();
    }

    /**
     * Returns the error of a plain EditText directly; any other view is cast to PasswordEditText
     * and its inner EditText's error is read, so other view types fail the cast.
     */
    private static CharSequence error(Activity screen, int id) {
        android.view.View field = screen.findViewById(id);
        return field instanceof EditText ? ((EditText) field).getError()
                : ((PasswordEditText) screen.findViewById(id)).getPasswordEditText().getError();
    }

    @Test
    public void signUpShowsFieldErrorsThenCreatesTheAccount() {
        Activity login = AppHarness.start();
        AppHarness.click(login, R.id.sign_up_link);
        // An address with no @, which triggers the invalid-email error.
        AppHarness.type(login, R.id.email, "ana.example.org");
        AppHarness.type(login, R.id.password, "lights123");
        ((android.widget.Checkable) login.findViewById(R.id.terms_and_condition_switch)).setChecked(true);
        // With errors present, clicking sign-up stays on the login screen, which click returns as
        // the same activity.
        assertEquals(login, AppHarness.click(login, R.id.sign_up_link));
        assertEquals("This email address is invalid", error(login, R.id.email).toString());
        // lights123 passes validation, so the password field shows no error.
        assertNull(error(login, R.id.password));
        assertEquals("This field is required", error(login, R.id.first_name).toString());
        assertEquals("This field is required", error(login, R.id.last_name).toString());
        // No account was created, so no email went to the address used later.
        assertTrue(cloud.getOutbox("j7.ana@example.org").isEmpty());

        AppHarness.type(login, R.id.email, "j7.ana@example.org");
        AppHarness.type(login, R.id.first_name, "Ana");
        AppHarness.type(login, R.id.last_name, "Diaz");
        Activity next = AppHarness.click(login, R.id.sign_up_link);
        assertTrue(next.toString(), next instanceof EmailValidationActivity_);
        // The first email holds a confirm link with a token, which shows that the account was
        // created.
        assertTrue(cloud.getOutbox("j7.ana@example.org").get(0).contains("/user/confirm?token="));
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsIn() {
        // The account is created directly through the REST client, not through the login screen.
        CreateUser user = new CreateUser();
        user.setEmail("j7.ben@example.org");
        user.setPassword("lights123");
        user.setFirstName("Ben");
        user.setLastName("Ruiz");
        new RestAPI_(RuntimeEnvironment.getApplication()).createUser(user);

        Activity login = AppHarness.start();
        // Both fields empty: each shows the required error and nothing is sent.
        AppHarness.type(login, R.id.email, "");
        AppHarness.type(login, R.id.password, "");
        AppHarness.click(login, R.id.sign_in_button);
        assertEquals("This field is required", error(login, R.id.email).toString());
        assertEquals("This field is required", error(login, R.id.password).toString());

        AppHarness.type(login, R.id.email, "j7.ben@example.org");
        AppHarness.type(login, R.id.password, "lights124");
        // A wrong password keeps the login screen and puts the error on the password field.
        assertEquals(login, AppHarness.click(login, R.id.sign_in_button));
        assertEquals("Invalid email or password", error(login, R.id.password).toString());

        AppHarness.type(login, R.id.password, "lights123");
        Activity next = AppHarness.click(login, R.id.sign_in_button);
        // UserManager saves the user 100 ms later (a delayed main-looper post); its USER_SAVED ends the sign-in.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        AppHarness.idle();
        // The validation screen may come from the click itself or, after the delayed save, from
        // the harness's queue; whichever is found is checked.
        Activity later = next == login ? AppHarness.next() : null;
        next = later == null ? next : later;
        assertTrue(next.toString(), next instanceof EmailValidationActivity_);
    }

    @Test
    public void forgotPasswordOpensTheAccountSite() {
        Activity login = AppHarness.start();
        login.findViewById(R.id.forgot_link).performClick();
        // Forgot password starts no screen of the app; it starts an intent, taken here from the
        // application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // BuildConfig.FLAVOR_branding is "halo": the partner's account site.
        assertEquals("https://myaccount.partner.example/forgot", opened.getDataString());
    }
}
