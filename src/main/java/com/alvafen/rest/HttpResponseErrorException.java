/*
 * Spring status-code exception that also carries the parsed server error body, so a caller
 * catching it can read both the HTTP status and the server's error details.
 */
package com.alvafen.rest;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class HttpResponseErrorException extends HttpStatusCodeException {
    private ServerErrorResponse error;

    public HttpResponseErrorException(HttpStatus status, ServerErrorResponse error) {
        super(status);
        this.error = error;
    }

    public ServerErrorResponse getError(){
        return error;
    }
}
