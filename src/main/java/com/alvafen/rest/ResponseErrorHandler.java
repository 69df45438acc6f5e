/*
 * Plugs into Spring's RestTemplate error handling. A status outside 200–299 counts as an error;
 * the handler then reads the body, parses it with Gson and throws HttpResponseErrorException
 * carrying the parsed error. An empty, unparsable or error-less body ends in RestClientException
 * instead.
 */
package com.alvafen.rest;

import android.util.Log;

import com.alvafen.util.StringUtils;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClientException;

public class ResponseErrorHandler implements org.springframework.web.client.ResponseErrorHandler {

	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException {
		int statusCode = response.getRawStatusCode();
		// For example, 204 passes, while 199 and 304 are errors.
		return statusCode < 200 || statusCode >= 300;
	}

	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		final String body = CharStreams.toString(new InputStreamReader(response.getBody()));
		if (StringUtils.isNullOrEmpty(body)) {
			Log.e(ResponseErrorHandler.class.getSimpleName(),
					"Empty body with status: " + response.getStatusText());
			// unknownError always throws, so an empty body never reaches the parsing below.
			unknownError();
		}

		ServerErrorResponse serverErrorResponse = null;
		Gson gson = new GsonBuilder().create();
		try {
			serverErrorResponse = gson.fromJson(body, ServerErrorResponse.class);
		} catch (Exception e) {
			unknownError();
		}
		// Past this check the response is non-null and has an error, which is what the exception
		// below carries.
		if (serverErrorResponse == null || serverErrorResponse.getError() == null) {
			unknownError();
		}
		throw new HttpResponseErrorException(response.getStatusCode(), serverErrorResponse);
	}

	private void unknownError() {
		throw new RestClientException("Unknown error");
	}

}
