/*
 * Wraps one push-notification token string that is set at construction.
 */
package com.alvafen.app;

public class FCMToken {

    private String token;

    public FCMToken(String token) {
        this.token = token;
    }
}
