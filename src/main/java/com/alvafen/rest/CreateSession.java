/*
 * Holds sign-in credentials set through setters before the body is serialized. Only the email can
 * be read back; the password has a setter but no getter.
 */
package com.alvafen.rest;

import com.google.gson.annotations.Expose;

/**
 * Sign-in request body: the account's email and password.
 */
public class CreateSession {

    @Expose
    private String email;

    @Expose
    private String password;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
