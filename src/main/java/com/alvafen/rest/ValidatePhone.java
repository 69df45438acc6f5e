/*
 * Request body carrying one token, named "token" when Gson serializes it.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

public class ValidatePhone {

    @SerializedName(value="token")
    private String token;

    public ValidatePhone(String token)
    {
        this.token = token;
    }

}
