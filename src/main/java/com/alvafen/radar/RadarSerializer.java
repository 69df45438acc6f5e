/*
 * Converts Events to JSON and back with Gson, limited to @Expose fields, so within Events only the
 * events list is written or read.
 */
package com.alvafen.radar;

import com.alvafen.persistence.Serializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class RadarSerializer implements Serializer<Events> {
    @Override
    public String serialize(Events object) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        return builder.create().toJson(object);
    }

    @Override
    public Events deserialize(String serializedObject) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        Events deserialized = null;
        // A null input returns null without reaching Gson, and each call builds its own Gson
        // instance with the same @Expose-only rule used by serialize.
        if (serializedObject != null) {
            deserialized = gson.fromJson(serializedObject, Events.class);
        }

        return deserialized;
    }
}
