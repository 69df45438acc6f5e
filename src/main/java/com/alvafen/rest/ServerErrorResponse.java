package com.alvafen.rest;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;

/**
 * Error body of a refused request: each key (a field name such as email, or auth) lists its
 * messages.
 */
public class ServerErrorResponse {

    @Expose
    private Map<String, List<String>> error;

    public Map<String, List<String>> getError() {
        return error;
    }

    public boolean hasError(String key) {
        return error != null && error.containsKey(key);
    }

    public List<String> getErrors(String key) {
        return error.get(key);
    }
}
