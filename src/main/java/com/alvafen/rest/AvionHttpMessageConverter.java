/*
 * Gson-based message converter whose Gson adds a Date adapter and an enum adapter for Capability,
 * with one shared Gson instance reused by every converter.
 */
package com.alvafen.rest;

import com.alvafen.domain.Capability;
import com.alvafen.persistence.EnumUnderscoreToCamelAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * Message converter for SpringAndroid REST
 * (Replaces {@link org.springframework.http.converter.json.GsonHttpMessageConverter})
 */
public class AvionHttpMessageConverter extends GsonHttpMessageConverter {

    private static Gson DEFAULT_GSON;

    /**
     * Builds the Gson on the first call and returns that same instance afterwards; the Date
     * adapter comes from a plain Gson, so dates keep its default format.
     */
    public static Gson getDefaultGson() {
        if (DEFAULT_GSON == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new Gson().getAdapter(Date.class));
            builder.registerTypeAdapter(Capability.class, new EnumUnderscoreToCamelAdapter());
            DEFAULT_GSON = builder.create();
        }
        return DEFAULT_GSON;
    }

    public AvionHttpMessageConverter() {
        super();
        // Replaces the superclass's own Gson with the shared, configured one.
        setGson(getDefaultGson());
    }
}
