package com.alvafen.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Phone registration body; the server reports errors under country_code and phone_number.
 */
public class CreatePhone {

    @Expose
    @SerializedName("country_code")
    private String countryCode;

    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;

    public CreatePhone(String countryCode, String phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }
}
