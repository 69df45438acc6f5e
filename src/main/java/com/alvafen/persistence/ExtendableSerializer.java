/*
 * Base Gson serializer that builds a fresh Gson on each call, limited to @Expose fields, and lets
 * subclasses add settings through extendBuilder. It serializes src to text, then reparses it into
 * a tree that addExtraProperties can change before it is returned.
 */
package com.alvafen.persistence;

import com.alvafen.app.logger.AviOnLogger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ConcurrentModificationException;

abstract public class ExtendableSerializer<T> implements JsonSerializer<T> {

    @Override
    public JsonElement serialize(T src, Type typeOfT, JsonSerializationContext context) {
        JsonElement returnValue = null;
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            // The inner Gson ignores the outer context, so adapters reach it only if they are
            // added here.
            extendBuilder(builder);
            JsonParser jsonParser = new JsonParser();
            returnValue = jsonParser.parse(builder.create().toJson(src));
            addExtraProperties(returnValue, src, context);
        } catch (ConcurrentModificationException e) {
            AviOnLogger.e(TAG, "Error on gson lib");
            // Logged, then rethrown; other exceptions pass through unlogged.
            throw e;
        }
        return returnValue;
    }

    abstract protected void addExtraProperties(JsonElement element, T src, JsonSerializationContext context);

    protected void extendBuilder(GsonBuilder builder) {

    }

    private static String TAG = "ExtendableSerializer";
}
