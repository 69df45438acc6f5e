/*
 * Singleton interceptor that adds a "Connection: Close" header to each request, logs the full
 * header set and the URI at info level, and then executes the request.
 */
package com.alvafen.rest;

import android.util.Log;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@EBean(scope = EBean.Scope.Singleton)
public class LoginInterceptor implements ClientHttpRequestInterceptor {

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {

        // Asks for the connection to be closed after this response instead of being kept alive for
        // reuse.
        request.getHeaders().add("Connection", "Close");

		Log.i("HEADER", request.getHeaders().toString());
		Log.i("API", request.getURI().toString());

		return execution.execute(request, body);
	}

}
