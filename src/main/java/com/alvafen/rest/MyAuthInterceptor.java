/*
 * Singleton interceptor that reads the current user's credentials on every request and adds an
 * Authorization header. It then logs the headers, with that header masked, and the URI before
 * executing the request.
 */
package com.alvafen.rest;

import android.util.Log;

import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;

import java.io.IOException;
import java.util.Date;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Interceptor for adding authentication token to the header of each request.
 */
@EBean(scope = EBean.Scope.Singleton)
public class MyAuthInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
                                        final ClientHttpRequestExecution execution) throws IOException {
        // Credentials are read for each request, so a newly stored token takes effect on the next
        // call.
        final Credentials creds = User.getInstance().getCredentials();

        // The auth token is sent only while the expiration date lies in the future; a missing or
        // past date sends the refresh token. For example, a date one minute ago gives
        // "RefreshToken <refresh token>".
        if(creds.getExpirationDate() != null && creds.getExpirationDate().after(new Date())) {
            request.getHeaders().add("Authorization", "Token " + creds.getAuthenticationToken());
        } else {
            request.getHeaders().add("Authorization", "RefreshToken " + creds.getRefreshToken());
        }

        // keep the token out of the log
        HttpHeaders loggedHeaders = new HttpHeaders();
        // Copying into a separate HttpHeaders lets the log show a masked value while the request
        // keeps the real header.
        loggedHeaders.putAll(request.getHeaders());
        loggedHeaders.set("Authorization", "<hidden>");
        Log.i("HEADER", loggedHeaders.toString());
        Log.i("API", request.getURI().toString());

        return execution.execute(request, body);
    }
}
