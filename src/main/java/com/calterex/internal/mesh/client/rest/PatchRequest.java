package com.calterex.internal.mesh.client.rest;

import org.apache.http.client.methods.HttpPost;

/**
 * HttpPost variant that sends its request with the PATCH method.
 */

public class PatchRequest extends HttpPost {

    public PatchRequest(String url) {
        super(url);
    }
    @Override
    public String getMethod() {
        return "PATCH";
    }
}
