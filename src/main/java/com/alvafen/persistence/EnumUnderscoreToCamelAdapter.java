/*
 * Gson adapter that maps enum constants named in UpperCamel to UPPER_UNDERSCORE strings and back,
 * so the constant LightBulb is written as "LIGHT_BULB".
 */
package com.alvafen.persistence;

import com.google.common.base.CaseFormat;
import com.google.common.base.Enums;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EnumUnderscoreToCamelAdapter implements JsonDeserializer<Enum>, JsonSerializer<Enum> {
    @Override
    public JsonElement serialize(Enum src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, src.name()));
    }

    @SuppressWarnings("unchecked")
    @Override
    public Enum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Parameterized and other non-Class types end at null.
        if (typeOfT instanceof Class) {
            Class clazz = (Class) typeOfT;
            if (clazz.isEnum()) {
                // The JSON string is converted back to UpperCamel before lookup. A name with no
                // matching constant gives null instead of throwing.
                return (Enum) Enums
                        .getIfPresent(clazz, CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, json.getAsString()))
                        .orNull();
            }
        }
        return null;
    }
}
