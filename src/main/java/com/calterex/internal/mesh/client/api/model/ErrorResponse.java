package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The error response bean.
 */
public class ErrorResponse {

    /**
     * The status code.
     */
    private Integer statusCode = null;

    /**
     * The list of errors.
     */
    private List<Object> errors = new ArrayList<Object>();


    @Override
    public String toString() {
        // errors starts as an empty list and statusCode as null, so defaults print "[]" and
        // "null".
        return "class ErrorResponse {\n" +
                "  status_code: " + this.statusCode + "\n" +
                "  errors: " + this.errors + "\n" +
                "}\n";
    }
}
