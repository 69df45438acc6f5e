/*
 * Turns a User into JSON and back with Gson, reading and writing only @Expose fields. Both
 * directions build the same configuration, with the default Gson Date adapter and
 * EnumUnderscoreToCamelAdapter for Capability, so serialize output reads back through deserialize.
 */
package com.alvafen.persistence;

import com.alvafen.domain.Capability;
import com.alvafen.domain.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UserSerializer implements Serializer<User> {

    public UserSerializer() {
    }

    @Override
    public String serialize(User object) {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(Date.class, new Gson().getAdapter(Date.class));
        builder.registerTypeAdapter(Capability.class, new EnumUnderscoreToCamelAdapter());
        return builder.create().toJson(object);
    }

    @Override
    public User deserialize(String serializedObject) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.registerTypeAdapter(Date.class, new Gson().getAdapter(Date.class));
        gsonBuilder.registerTypeAdapter(Capability.class, new EnumUnderscoreToCamelAdapter());
        Gson gson = gsonBuilder.create();

        User deserialized = null;
        // A null input returns null without calling Gson; a new builder is configured on every
        // call, in both directions.
        if (serializedObject != null) {
            deserialized = gson.fromJson(serializedObject, User.class);
        }

        return deserialized;
    }
}
