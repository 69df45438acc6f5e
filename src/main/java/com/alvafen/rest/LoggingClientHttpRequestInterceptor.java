/*
 * Spring interceptor that logs each request before it runs and its response afterwards through
 * AviOnLogger, masking auth_token and refresh_token string values in any logged body. Request
 * bodies are logged when the content type is text, xml or json. Response bodies are logged only
 * when the response is also the buffering wrapper, because reading an unbuffered body would use up
 * the stream the caller still needs. Otherwise the response line gives the content length and type
 * instead of the body.
 */
package com.alvafen.rest;

import android.util.Xml;

import com.alvafen.app.logger.AviOnLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Pattern;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class LoggingClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final String TAG = "LoggingClientHttpRequestInterceptor";
    /**
     * Matches a quoted auth_token or refresh_token key followed by a quoted string value, allowing
     * escaped characters inside that value.
     */
    private static final Pattern TOKEN_FIELD =
            Pattern.compile("\"(auth_token|refresh_token)\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"");
    /**
     * Lets the buffering hint be logged at most once per instance; volatile so a flag set on one
     * thread is seen by others.
     */
    private volatile boolean loggedMissingBuffering;

    private static String hideTokens(String text) {
        // $1 keeps the matched key name, so {"auth_token": "abc"} becomes
        // {"auth_token":"<hidden>"}.
        return TOKEN_FIELD.matcher(text).replaceAll("\"$1\":\"<hidden>\"");
    }

    @Override public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                                  ClientHttpRequestExecution execution) throws IOException {

        logRequest(request, body);

        // The response is returned as received; logging does not replace it.
        ClientHttpResponse response = execution.execute(request, body);

        logResponse(request, response);

        return response;
    }

    protected void logRequest(HttpRequest request, byte[] body) {
        StringBuilder builder = new StringBuilder();
        builder.append("Sending ").append(request.getMethod()).append(" request to ").append(request.getURI());
        // Empty bodies, for example on a GET, and non-text content types are left out of the log.
        if (body.length > 0 && hasTextBody(request.getHeaders())) {
            // Decoded with the charset declared in the request's content type, or UTF-8 if none is
            // usable.
            String bodyString = new String(body, determineCharset(request.getHeaders()));
            builder.append(": [").append(hideTokens(bodyString)).append("]");
        }
        AviOnLogger.d(TAG, builder.toString());
    }

    protected void logResponse(HttpRequest request, ClientHttpResponse response) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("Received \"").append(response.getRawStatusCode()).append(" ")
                    .append(response.getStatusText()).append("\" response for ")
                    .append(request.getMethod()).append(" request to ").append(request.getURI());

            HttpHeaders headers = response.getHeaders();
            long contentLength = headers.getContentLength();
            // A length of 0 means no body, so only the status line is logged; -1 means the length
            // header is absent.
            if (contentLength != 0) {
                // A buffered body can be read here and again by the caller; any other response
                // body is never touched.
                if (hasTextBody(headers) && isBuffered(response)) {
                    String body = inputStreamToString(response.getBody());
                    builder.append(": [").append(hideTokens(body)).append("]");
                } else {
                    if (contentLength == -1) {
                        builder.append(" with content of unknown length");
                    } else {
                        builder.append(" with content of length ").append(contentLength);
                    }
                    MediaType contentType = headers.getContentType();
                    if (contentType != null) {
                        builder.append(" and content type ").append(contentType);
                    } else {
                        builder.append(" and unknown context type");
                    }
                }
            }
            AviOnLogger.d(TAG, builder.toString());
        } catch (IOException e) {
            AviOnLogger.e(TAG, "Failed to log response for " + request.getMethod() + " request to "
                                    + request.getURI());
        }
    }

    protected boolean hasTextBody(HttpHeaders headers) {
        MediaType contentType = headers.getContentType();
        if (contentType == null) {
            return false;
        }
        String subtype = contentType.getSubtype();
        // For example, text/plain, application/json and application/xml count as text;
        // application/octet-stream does not.
        return "text".equals(contentType.getType()) || "xml".equals(subtype) || "json".equals(subtype);
    }

    protected Charset determineCharset(HttpHeaders headers) {
        MediaType contentType = headers.getContentType();
        if (contentType != null) {
            try {
                // getCharSet throws when the named charset is unsupported; that case falls through
                // to UTF-8, the same as a missing charset parameter.
                Charset charset = contentType.getCharSet();
                if (charset != null) {
                    return charset;
                }
            } catch (UnsupportedCharsetException e) {
                // ignore
            }
        }
        return StandardCharsets.UTF_8;

    }

    protected boolean isBuffered(ClientHttpResponse response) {
        // Buffering is detected by the exact runtime class name, so any other class, including a
        // subclass, counts as unbuffered.
        boolean buffered =
                "org.springframework.http.client.BufferingClientHttpResponseWrapper".equals(response.getClass()
                        .getName());
        if (!buffered && !loggedMissingBuffering) {
            AviOnLogger.d( TAG,
                    "Can't log HTTP response bodies, as you haven't configured the RestTemplate with a BufferingClientHttpRequestFactory");
            loggedMissingBuffering = true;
        }
        return buffered;
    }

    /**
     * Reads the stream to its end in 1 KB chunks and decodes the bytes as UTF-8, whatever charset
     * the response declares; the stream is not closed here.
     */
    public String inputStreamToString(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            for (int length; (length = inputStream.read(buffer)) != -1;) {
                result.write(buffer, 0, length);
            }
            return result.toString(Xml.Encoding.UTF_8.name());
        }
    }
}
