/*
 * Singleton interceptor that runs each request first and then logs the whole response body, with
 * token values masked. stringOf marks the body stream before reading and resets it afterwards, so
 * the body can be read again when the response is converted. This relies on the stream supporting
 * mark and reset.
 */
package com.alvafen.rest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@EBean(scope = EBean.Scope.Singleton)
public class LoggingInterceptor implements ClientHttpRequestInterceptor {

    private static final Pattern TOKEN_FIELD =
            Pattern.compile("\"(auth_token|refresh_token)\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"");

    private static String hideTokens(String text) {
        return TOKEN_FIELD.matcher(text).replaceAll("\"$1\":\"<hidden>\"");
    }

    @Override
    public ClientHttpResponse intercept(final HttpRequest request, final byte[] body,
                                        final ClientHttpRequestExecution execution) throws IOException {


        final ClientHttpResponse response = execution.execute(request, body);
        // readLine strips line breaks, so the logged body is joined into one line.
        Log.d("REST RESPONSE", hideTokens(stringOf(response.getBody())));

        return response;
    }

    public static String stringOf(InputStream stream) {
        // Integer.MAX_VALUE as the read limit keeps the mark valid however long the body is.
        stream.mark(Integer.MAX_VALUE);

        final BufferedReader br = new BufferedReader(new InputStreamReader(stream));

        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        // An IOException ends the loop, and the text read up to that point is returned.
        try {
            while ((inputStr = br.readLine()) != null)
                responseStrBuilder.append(inputStr);
        } catch (IOException e) {
        }

        try {
            // Rewinds to the mark so the next reader sees the body from its start; a failing reset
            // is ignored.
            stream.reset();
        } catch (IOException e) {
        }

        return responseStrBuilder.toString();
    }
}
