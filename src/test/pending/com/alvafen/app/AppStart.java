package com.alvafen.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.domain.User;
import com.alvafen.rest.CreateUser;
import com.alvafen.rest.CreateUserResponse;
import com.alvafen.rest.RestAPI_;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudStandIn;

/**
 * Starts the app as a phone would: the manifest's Application, then the launcher SplashActivity_,
 * against the cloud stand-in, and saves the screen reached as target/screen.png.
 * Run with: mvn -B test -Dtest=AppStart -Dapp.start=fresh (a new install, which reaches the login)
 * or -Dapp.start=session (an account signed up first, so the splash goes on with its session).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        Assume.assumeNotNull(System.getProperty("app.start"));
        // Before the Application is made, so every RestAPI_ and RadarAPI_ reaches the stand-in.
        cloud = CloudStandIn.start();
        System.setProperty("alvafen.server.url", cloud.getUrl());
        System.setProperty("alvafen.radar.url", cloud.getUrl());
    }

    @AfterClass
    public static void stopCloud() {
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void start() throws Exception {
        if ("session".equals(System.getProperty("app.start"))) {
            signUp("user@example.com", "password1");
        }

        // Robolectric hands a bound connection no binder unless told which service answers; the
        // screens bind the countdown service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CountdownService_.class),
                Robolectric.setupService(CountdownService_.class).onBind(null));

        Robolectric.buildActivity(SplashActivity_.class).setup();
        Intent next = waitForNextScreen();
        assertNotNull("the splash opened no screen", next);
        System.out.println("Screen reached: " + next.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(screen.getWindow().getDecorView(), new File("target/screen.png"));
    }

    /**
     * Signs up as the app's sign-up does: the account service's answer goes to the changes service,
     * which stores the session.
     */
    private void signUp(String email, String password) throws Exception {
        ChangesService_ changesService = Robolectric.setupService(ChangesService_.class);
        changesService.onStartCommand(null, 0, 1);

        CreateUser user = new CreateUser();
        user.setEmail(email);
        user.setPassword(password);
        user.setFirstName("New");
        user.setLastName("User");
        CreateUserResponse response = new RestAPI_(RuntimeEnvironment.getApplication()).createUser(user);
        changesService.updateModel(response, email);

        long end = System.currentTimeMillis() + 20000;
        while (!User.isAuthenticated() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent waitForNextScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    private static void save(View view, File file) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
