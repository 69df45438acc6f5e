/*
 * Checks the server repeatedly until the current user's email or phone, whichever verificationType
 * names, no longer needs verification, then calls the view's onValidationSuccess. afterInject must
 * run first: it creates the Handler that schedules checks and sets the REST client's auth
 * interceptor and error handler. Each check refreshes and saves the user's credentials, then
 * either reports success or queues the next check POLL_INTERVAL_MS later. pausePolling and
 * resumePolling stop and restart the cycle under this object's lock.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.os.Handler;

import com.alvafen.app.changes.ChangesExecutor_;
import com.alvafen.app.common.ViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.FetchUserResponse;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@EBean
public class ValidationViewModel<V extends ValidationView> extends ViewModel{

    /**
     * 10000 ms, a 10 second gap between the end of one check and the start of the next.
     */
    private static final int POLL_INTERVAL_MS = 10000;
    private static String TAG = "ValidationViewModel";

    private Handler pollHandler;
    private volatile boolean pollingPaused;
    /**
     * Runs on the Handler's thread; in the subclasses checkIfValidated only queues a background
     * task, so the network call leaves that thread.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            checkIfValidated();
        }
    };

    //Context
    @RootContext
    public Context context;

    @RestService
    protected RestAPI myRestClient;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    public V view;

    private VerificationType verificationType;

    @AfterInject
    protected void afterInject() {

        // The Handler binds to the looper of the thread running afterInject, so that thread must
        // have a looper; queued checks run there.
        pollHandler = new Handler();

        RestTemplate rest = myRestClient.getRestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
        interceptors.add(authInterceptor);
        // Replaces any interceptors on the template with only the auth interceptor.
        rest.setInterceptors(interceptors);
        rest.setErrorHandler(new ResponseErrorHandler());
    }

    @Background
    public void checkIfValidated() {
        try {

            FetchUserResponse fetchUserResponse = myRestClient.fetchUser();

            if (fetchUserResponse.getCredentials() != null) {
                CreateSessionResponse.Credentials credentials = fetchUserResponse.getCredentials();
                User user = session.getUser();
                user.updateCredentials(credentials);
                User.setCurrentUser(user);
                UserManager.saveCurrentUser();
            }

            // && binds tighter than ||, so this reads as (EMAIL and email done) or (PHONE and
            // phone done). With verificationType unset, neither holds and polling continues.
            if(VerificationType.EMAIL.equals(verificationType) && !session.getUser().needEmailVerification() ||
                    VerificationType.PHONE.equals(verificationType) && !session.getUser().needPhoneVerification()) {
                AviOnLogger.i(TAG, verificationType + " verified!");
                view.onValidationSuccess();
            } else {
                continuePolling();
            }

        } catch (HttpResponseErrorException e) {
            if (e.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                AviOnLogger.e(TAG, "User unauthorized");
                ChangesExecutor_.getInstance_(context).updateCredentials();
            }
            continuePolling();
        } catch (ResourceAccessException ex) {
            continuePolling();
        } catch (Exception ex) {
            continuePolling();
        }
    }

    private void continuePolling(){
        // Each completed check queues at most one further run of the same runnable, unless paused.
        synchronized (this) {
            if (pollingPaused) {
                return;
            }
            // Removing before posting leaves a single pending run even when resumePolling's
            // immediate check and a queued check finish close together.
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        }
    }

    public void resumePolling() {
        synchronized (this) {
            pollingPaused = false;
        }
        checkIfValidated();
    }

    /**
     * Once this returns, no queued check runs, and a check already in flight finds the flag set
     * and queues nothing.
     */
    public void pausePolling() {
        synchronized (this) {
            pollingPaused = true;
            pollHandler.removeCallbacksAndMessages(null);
        }
    }

    public boolean needPhoneVerification() {
        return session.getUser().needPhoneVerification();
    }

    public void setVerificationType(VerificationType verificationType) {
        this.verificationType = verificationType;
    }

    public enum VerificationType {
        EMAIL, PHONE
    }
}
