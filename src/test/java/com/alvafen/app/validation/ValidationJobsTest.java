/*
 * Drives email validation, logout and phone registration through the app's screens via AppHarness,
 * against a shared cloud object that records each outgoing email and SMS in a per-address outbox.
 * Each test sets the cloud's verification modes before signing in or up, then follows the Activity
 * each harness click returns. After every test the changes service's sync is stopped and the
 * harness reset.
 */
package com.alvafen.app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.rest.CreateUser;
import com.alvafen.rest.RestAPI_;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStandIn;

/** Email and phone validation and logout, each from the app's start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ValidationJobsTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void cloud() throws Exception {
        cloud = AppHarness.cloud();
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

    /** An account made on the server, then signed in from the start (a returning user). */
    private static Activity signInExisting(String email) {
        // The account is created directly through the REST client, not the sign-up screen, so the
        // test starts as a returning user; every account here uses the password lights123 that the
        // sign-in below types.
        CreateUser user = new CreateUser();
        user.setEmail(email);
        user.setPassword("lights123");
        user.setFirstName("Eva");
        user.setLastName("Sanz");
        new RestAPI_(RuntimeEnvironment.getApplication()).createUser(user);
        Activity screen = AppHarness.signIn(email, "lights123");
        // UserManager saves the user 100 ms later (a delayed main-looper post); its USER_SAVED ends the sign-in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppHarness.idle();
        // When no new screen was started, the sign-in screen itself is returned, so a caller's
        // instanceof check fails with that screen's name in its message.
        Activity next = AppHarness.next();
        return next == null ? screen : next;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not on the screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void resendTheValidationEmailThenChangeTheEmail() {
        // With mandatory email verification, sign-in lands on the validation screen and one mail
        // is already in the outbox.
        cloud.setEmailVerification("mandatory");
        Activity validation = signInExisting("j7.eva@example.org");
        assertTrue(validation.toString(), validation instanceof EmailValidationActivity_);
        assertEquals(1, cloud.getOutbox("j7.eva@example.org").size());

        assertEquals("Send the email again", text(validation, R.id.send));
        assertEquals("Wrong email? Change it", text(validation, R.id.wrong));
        AppHarness.click(validation, R.id.send);
        // Each resend adds one mail, so the count goes from 1 to 2.
        assertEquals(2, cloud.getOutbox("j7.eva@example.org").size());
        assertEquals("Email sent", text(validation, R.id.title));

        Activity change = AppHarness.click(validation, R.id.wrong);
        assertTrue(change.toString(), change instanceof ChangeEmailActivity_);
        AppHarness.type(change, R.id.new_email, "j7.eva.sanz@example.org");
        AppHarness.type(change, R.id.password, "lights123");
        AppHarness.click(change, R.id.change);
        assertTrue(change.isFinishing());
        assertTrue(cloud.getOutbox("j7.eva.sanz@example.org").get(2).startsWith("Mail to j7.eva.sanz@example.org"));
        // After the change the title goes from Email sent back to Welcome, and the logout text
        // names the new address.
        assertEquals("Welcome", text(validation, R.id.title));
        // the screen names the address the mail went to
        assertEquals(validation.getString(R.string.not_user_logout, "j7.eva.sanz@example.org"), text(validation, R.id.logout_not_now));
        // A resend now names the new address in the detail text.
        AppHarness.click(validation, R.id.send);
        assertEquals(validation.getString(R.string.email_validation_email_sent_detail, "j7.eva.sanz@example.org"),
                text(validation, R.id.main_text));
    }

    @Test
    public void logOutBackToSignIn() {
        cloud.setEmailVerification("mandatory");
        Activity validation = signInExisting("j7.leo@example.org");
        // The sign-in screen finished; on a phone its onPause clears this flag, Robolectric never pauses it.
        com.alvafen.app.AviOnApplication.getInstance().setOnLogin(false);
        Activity login = AppHarness.click(validation, R.id.logout_not_now);
        assertTrue(login.toString(), login instanceof LoginRegisterActivity_);
    }

    @Test
    public void registerAPhoneWithACountryFromTheListThenValidateThePin() throws Exception {
        // No email check and a mandatory phone check make sign-up lead straight to phone
        // registration.
        cloud.setEmailVerification("no");
        cloud.setPhoneVerification("mandatory");
        Activity register = AppHarness.signUp("j7.mia@example.org", "lights123");
        assertTrue(register.toString(), register instanceof PhoneRegisterActivity_);
        assertEquals(register.getString(R.string.phone_register_hint_country),
                ((android.widget.EditText) register.findViewById(R.id.country_code)).getHint().toString());

        // The tap opens the country picker as a dialog fragment tagged with the
        // PhoneRegisterActivity class name.
        AppHarness.click(register, R.id.country_code);
        DialogFragment dialog = (DialogFragment) register.getFragmentManager()
                .findFragmentByTag(PhoneRegisterActivity.class.getName());
        assertNotNull(dialog);
        ((SearchView) dialog.getView().findViewById(R.id.search)).setQuery("ortug", false);
        ListView list = dialog.getView().findViewById(android.R.id.list);
        // The search filters asynchronously: up to 400 rounds of 5 ms (about 2 s) idle the main
        // looper until one row, Portugal, remains. If it never narrows, the click below still
        // picks row 0.
        for (int i = 0; i < 400 && list.getCount() != 1; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null view at position 0 selects the first row; the idle lets the dialog hand the
        // choice back to the register screen.
        list.performItemClick(null, 0, 0);
        AppHarness.idle();
        assertEquals("Portugal", text(register, R.id.country_code));

        AppHarness.type(register, R.id.phone_number, "912345678");
        assertEquals("Verify", text(register, R.id.verify));
        Activity validation = AppHarness.click(register, R.id.verify);
        assertTrue(validation.toString(), validation instanceof PhoneValidationActivity_);
        List<String> outbox = cloud.getOutbox("j7.mia@example.org");
        // The last outbox entry is the SMS; the +351 prefix confirms that the country picked above
        // was used, and the group captures the PIN digits so they can be typed.
        Matcher sms = Pattern.compile("SMS to \\+351 912345678: your code is (\\d+)").matcher(outbox.get(outbox.size() - 1));
        assertTrue(outbox.toString(), sms.matches());
        assertEquals("We sent you a code by SMS.", text(validation, R.id.subtitle));

        // The leading x keeps the token from matching the sent code, so the click returns the same
        // screen and the field shows an error.
        AppHarness.type(validation, R.id.token, "x" + sms.group(1));
        assertEquals(validation, AppHarness.click(validation, R.id.done_button));
        assertNotNull(((TextView) validation.findViewById(R.id.token)).getError());

        // The dashboard that follows is left unbuilt: its fragments poll in the background for ever.
        AppHarness.type(validation, R.id.token, sms.group(1));
        // A plain performClick followed by reading only the started intent, since the dashboard is
        // never built.
        validation.findViewById(R.id.done_button).performClick();
        AppHarness.idle();
        assertEquals(DashboardActivity_.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(validation.isFinishing());
    }
}
