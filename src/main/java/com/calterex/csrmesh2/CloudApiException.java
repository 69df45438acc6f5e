package com.calterex.csrmesh2;

/**
 * CloudApiException extends RuntimeException and is thrown when a call to the
 * cloud API fails.
 */
public class CloudApiException extends RuntimeException {

    /**
     * @param message Message from the exception.
     */
    public CloudApiException(final String message) {
        // Keeps only the message text; callers pass the ApiException message, not its cause.
        super(message);
    }
}
