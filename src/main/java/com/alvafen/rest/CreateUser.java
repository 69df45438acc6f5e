/*
 * Collects sign-up details through setters for Gson to serialize. Only the email has a getter, so
 * it is the one value callers can read back afterwards.
 */
package com.alvafen.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sign-up request body. The JSON names are the field keys the server reports errors under
 * (email, password, first_name, last_name).
 */
public class CreateUser {

    @Expose
    private String email;

    @Expose
    private String password;

    /**
     * The two name fields use snake_case JSON keys, so a server error reported under first_name or
     * last_name maps back to these fields.
     */
    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    /**
     * Being a primitive, this is sent as false unless setMartketingOptIn(true) was called; it is
     * never omitted as null.
     */
    @Expose
    @SerializedName("marketing_emails")
    private boolean martketingOptIn;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMartketingOptIn(boolean martketingOptIn) {
        this.martketingOptIn = martketingOptIn;
    }
}
