/*
 * Gson response body for a phone-creation call, holding whether the server accepted the country
 * code; it stays false when the key is absent.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

public class CreatePhoneResponse {
    @SerializedName("valid_country_code")
    private boolean countryCodeValid;

    public boolean isCountryCodeValid() {
        return countryCodeValid;
    }
}
