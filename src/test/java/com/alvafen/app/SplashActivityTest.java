/*
 * Checks where the splash screen sends the user for each session state. With no current user it
 * opens login. A signed-in user goes to email validation, then phone registration, then the
 * dashboard, as each verification stops being mandatory. route starts a fresh splash and polls the
 * application for the next activity it started, and signIn installs a current user whose
 * credentials carry the chosen verification levels.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.app.validation.PhoneRegisterActivity_;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;
import com.alvafen.rest.CreateSessionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withoutASessionTheSplashOpensTheLogin() throws Exception {
        // Clears any user an earlier test left behind.
        User.setCurrentUser(null);
        assertEquals(LoginRegisterActivity_.class.getName(), route());
    }

    @Test
    public void aSignedInUserGoesToValidationUntilVerifiedThenToTheDashboard() throws Exception {
        // With both verifications mandatory, email validation comes first.
        signIn(Credentials.Verification.MANDATORY, Credentials.Verification.MANDATORY);
        assertEquals(EmailValidationActivity_.class.getName(), route());

        // Each signIn replaces the current user, and route starts a new splash for it.
        signIn(Credentials.Verification.NO, Credentials.Verification.MANDATORY);
        assertEquals(PhoneRegisterActivity_.class.getName(), route());

        signIn(Credentials.Verification.NO, Credentials.Verification.NO);
        assertEquals(DashboardActivity_.class.getName(), route());
    }

    /**
     * Starts the splash and waits for the screen its background start opens.
     */
    private String route() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity_.class).create().start();
        // Polls every 50 ms for up to 15 seconds. Idling the main looper runs work the splash
        // posted, and getNextStartedActivity takes the next queued intent.
        long end = System.currentTimeMillis() + 15000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Fails instead of returning null when nothing started within the limit.
        assertNotNull("the splash opened no screen", next);
        return next.getComponent().getClassName();
    }

    private static void signIn(Credentials.Verification email, Credentials.Verification phone) {
        CreateSessionResponse.Credentials credentials = new CreateSessionResponse().new Credentials();
        credentials.setAuthToken("token");
        credentials.setExpirationDate("2030-01-01T00:00:00+0000");
        credentials.setEmailVerification(email);
        credentials.setPhoneVerification(phone);
        User user = User.getNewUser();
        user.updateCredentials(credentials);
        User.setCurrentUser(user);
    }
}
