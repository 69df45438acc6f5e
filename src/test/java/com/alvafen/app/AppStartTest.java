package com.alvafen.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alvafen.AppHarness;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.app.validation.PhoneRegisterActivity_;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import standin.cloud.CloudStandIn;

/**
 * The app's start as a new user meets it: the manifest's Application, then the launcher
 * SplashActivity_, against the cloud stand-in. The README's start command runs this class and
 * leaves the screen reached in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void cloud() throws IOException {
        cloud = AppHarness.cloud();
    }

    @After
    public void reset() {
        cloud.setEmailVerification("no");
        cloud.setPhoneVerification("no");
        AppHarness.reset();
    }

    @Test
    public void freshInstallOpensTheSignIn() throws IOException {
        Activity screen = AppHarness.start();
        AppHarness.savePng(screen, "start");
        assertEquals(LoginRegisterActivity_.class, screen.getClass());
    }

    /** A session stored by an earlier sign-in: the next start goes straight to the dashboard. */
    @Test
    public void storedSessionOpensTheDashboard() throws IOException {
        AppHarness.account("bo@example.org", "lights123", 501);
        AppHarness.signIn("bo@example.org", "lights123");
        AppHarness.savePng(AppHarness.start(), "dashboard");
        assertEquals(DashboardActivity_.class, AppHarness.opened.get(0));
    }

    /** A new account that must validate its email is held there at every start. */
    @Test
    public void signUpThatNeedsEmailValidationStartsThere() {
        cloud.setEmailVerification("mandatory");
        assertEquals(EmailValidationActivity_.class, AppHarness.signUp("cy@example.org", "lights123").getClass());
        assertEquals(EmailValidationActivity_.class, AppHarness.start().getClass());
    }

    /** Likewise for a phone the account must still register. */
    @Test
    public void signUpThatNeedsPhoneValidationStartsThere() {
        cloud.setPhoneVerification("mandatory");
        assertEquals(PhoneRegisterActivity_.class, AppHarness.signUp("di@example.org", "lights123").getClass());
        assertEquals(PhoneRegisterActivity_.class, AppHarness.start().getClass());
    }
}
