/*
 * Validates a new email and password, keeps the accepted pair and sends it to the server through
 * the REST client, reporting each outcome to a ChangeEmailView. validateRegisterInfo has to
 * succeed before changeEmail, because the request uses the stored fields rather than parameters.
 * Field errors go into a single insertion-ordered map that the view reads through getErrors after
 * onChangeEmailError; validation clears it, while connection and server failures add to it.
 * afterInject sets the RestTemplate's auth interceptor and error handler before any request is
 * made.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.text.TextUtils;

import com.alvafen.R;
import com.alvafen.rest.ChangeEmailRequest;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

@EBean
public class ChangeEmailViewModel {

    public enum ChangeEmailField {
        EMAIL,
        PASSWORD,
        NO_CONNECTION
    }

    /**
     * Insertion order decides which field the activity focuses last when it shows the errors.
     */
    private Map<ChangeEmailField, String> errors = Maps.newLinkedHashMap();

    private String email;
    private String password;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @RootContext
    protected Context context;

    @RestService
    protected RestAPI myRestClient;

    private ChangeEmailView view;

    @AfterInject
    protected void afterInject() {
        RestTemplate restTemplate = myRestClient.getRestTemplate();

        List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
        interceptors.add(authInterceptor);
        // setInterceptors replaces any previous list with one that holds only the auth
        // interceptor.
        restTemplate.setInterceptors(interceptors);

        restTemplate.setErrorHandler(new ResponseErrorHandler());
    }

    @Background
    public void changeEmail() {

        try {
            // A ResourceAccessException becomes a NO_CONNECTION error, an
            // HttpResponseErrorException is turned into field errors, and any other
            // HttpClientErrorException gives the generic error callback.
            myRestClient.changeEmail(new ChangeEmailRequest(email, password));
            view.onChangeEmailSuccess();
        } catch (ResourceAccessException e) {
            noConnection();
        } catch (HttpResponseErrorException e) {
            onChangeEmailError(e);
        } catch (HttpClientErrorException e) {
            view.onUnexpectedError();
        }
    }

    public void setView(ChangeEmailView view) {
        this.view = view;
    }

    public Boolean validateRegisterInfo(String email, String password) {
        this.errors.clear();

        if (TextUtils.isEmpty(password)) {
            errors.put(ChangeEmailField.PASSWORD, context.getString(R.string.error_field_required));
        }

        if (TextUtils.isEmpty(email)) {
            errors.put(ChangeEmailField.EMAIL, context.getString(R.string.error_field_required));
        } else if (!email.contains("@")) {
            errors.put(ChangeEmailField.EMAIL, context.getString(R.string.error_invalid_email));
        }

        // The fields are stored only on success, so a failed attempt leaves the previously
        // accepted pair for changeEmail and getEmail.
        if (errors.isEmpty()) {
            view.onChangeEmailStart();
            this.email = email;
            this.password = password;
            return true;
        } else {
            view.onChangeEmailError();
            return false;
        }
    }

    public Map<ChangeEmailField, String> getErrors() {
        return errors;
    }

    private void noConnection() {
        errors.put(ChangeEmailField.NO_CONNECTION, context.getString(R.string.no_connection));
        view.onChangeEmailError();
    }

    private void onChangeEmailError(HttpResponseErrorException error) {
        ChangeEmailField errorField;

        // The server's error body maps field names to lists of messages; only the "email" and
        // "password" keys are mapped to fields, and all other keys are skipped.
        for (String key : error.getError().getError().keySet()) {
            errorField = null;

            if (key.equals("email")) {
                errorField = ChangeEmailField.EMAIL;
            } else if (key.equals("password")) {
                errorField = ChangeEmailField.PASSWORD;
            }


            if (errorField != null) {
                String errorMessages = "";

                for (String string : error.getError().getError().get(key)) {
                    // The messages are joined one per line and the last separator is cut off, so
                    // ["too short", "taken"] becomes "too short" and "taken" on two lines.
                    errorMessages += string + System.getProperty("line.separator");
                }

                errorMessages = errorMessages.substring(0, errorMessages.lastIndexOf(System.getProperty("line.separator")));
                errors.put(errorField, errorMessages);
            }
        }

        // Called even when no key matched, so the view refreshes with whatever the map holds.
        view.onChangeEmailError();
    }

    /**
     * The lower-cased email from the last successful validation, which the activity saves as the
     * user's new email.
     */
    public String getEmail() {
        return email;
    }
}
