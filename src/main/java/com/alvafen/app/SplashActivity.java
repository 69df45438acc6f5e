/*
 * Splash screen that starts session initialization on a background thread and stays visible for at
 * least MIN_SPLASH_TIME milliseconds. It then routes to email verification, phone verification,
 * the dashboard, or a forced logout, depending on session and user state. The isActive flag is
 * cleared when the app goes to the background or back is pressed, and it stops the routing once
 * the user has left. The status receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.alvafen.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.validation.EmailValidationActivity_;
import com.alvafen.app.validation.PhoneRegisterActivity_;
import com.alvafen.domain.User;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_splash)
public class SplashActivity extends Activity {

    private final String TAG = SplashActivity.class.getName();

    /**
     * Set in afterInject and read on the background thread that runs initialize.
     */
    private volatile long start;
    private boolean isActive = true;
    private static final int MIN_SPLASH_TIME = 2000;

    @Bean
    protected AviOnSession session;

    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status other than BACKGROUND, including a missing extra that reads as null, is
            // ignored.
            AviOnLifecycleHandler.AppStatus status = (AviOnLifecycleHandler.AppStatus)intent.getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);

            AviOnLogger.i(TAG, "statusChangedReceiver: " + status);
            if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(status)) {
                isActive = false;
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(this).registerReceiver(statusChangedReceiver, new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED) );
    }

    /**
     * Runs during injection, before this class's onCreate body; records the start time, then hands
     * off to initialize.
     */
    @AfterInject
    public void afterInject() {
        start = System.currentTimeMillis();
        initialize();
    }

    @Background
    protected void initialize() {
        // trigger session initialization
        this.session.initialize();

        // we want to show the splash screen for minimum time
        long minutes = System.currentTimeMillis() - start;
        // The elapsed value is in milliseconds; for example, if initialization takes 500 ms, delta
        // is 1500 and the thread sleeps until 2000 ms have passed since start.
        if (minutes < MIN_SPLASH_TIME) {
            long delta = MIN_SPLASH_TIME - minutes;
            waitToStart(delta);
        }

        if (isActive) {
            if (this.session.isAuthenticated()) {
                // If authenticated but not ready, waits one further fixed 2000 ms and then
                // proceeds without checking readiness again.
                if (!this.session.isReady()) {
                    AviOnLogger.i(TAG, "session was not ready");
                    waitToStart(MIN_SPLASH_TIME);
                }

                // Email verification takes precedence over phone verification; the dashboard is
                // reached only when neither is needed.
                if (User.getInstance().needEmailVerification()) {
                    gotoValidateEmail();
                } else if (User.getInstance().needPhoneVerification()) {
                    gotoPhoneVerification();
                } else {
                    gotoDashboard();
                }
            } else {
                AviOnApplication.getInstance().forceLogout();
            }
        }
        // Finishes in every case, including when isActive was cleared, so the splash does not stay
        // behind the next screen.
        finish();
    }

    private void waitToStart(long delta) {
        try {
            Thread.sleep(delta);
        } catch (InterruptedException e) {
            // An interrupted sleep returns early; this clears the thread's interrupt flag and
            // routing continues.
            Thread.interrupted();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the target in the
     * task.
     */
    private void gotoDashboard() {
        DashboardActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start();
    }

    private void gotoValidateEmail() {
        EmailValidationActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start();
    }

    private void gotoPhoneVerification() {
        PhoneRegisterActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start();
    }

    @Override
    public void onBackPressed() {
        isActive = false;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusChangedReceiver);

        super.onDestroy();
    }

}
