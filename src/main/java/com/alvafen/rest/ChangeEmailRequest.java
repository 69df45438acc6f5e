package com.alvafen.rest;

import com.google.gson.annotations.Expose;

/**
 * New email together with the current password; errors come back under email and password.
 */
public class ChangeEmailRequest {

    @Expose
    private String email;

    @Expose
    private String password;

    public ChangeEmailRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
