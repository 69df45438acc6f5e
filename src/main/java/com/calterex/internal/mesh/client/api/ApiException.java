package com.calterex.internal.mesh.client.api;

/**
 * Exception raised by the api calls.
 */
public class ApiException extends Exception
{
    /**
     * The status code.
     */
    int code = 0;
    /**
     * The message that explains the exception.
     */
    String message = null;

    /**
     * Constructs a default exception.
     */
    public ApiException() {}

    /**
     * Constructs an exception with the provided code and message.
     * @param code the status code.
     * @param message the message that explains the exception.
     */
    public ApiException (int code, String message) {
        // Code and message are kept in this class's own fields rather than passed to the
        // superclass.
        this.code = code;
        this.message = message;
    }

    /**
     * Get the message that explains the exception.
     * @return the message
     */
    @Override
    public String getMessage() {
        // Returns only the field set by the two-argument constructor, so an exception made with
        // the default constructor reports a null message.
        return message;
    }
}
