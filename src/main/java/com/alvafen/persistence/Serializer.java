package com.alvafen.persistence;

/**
 * Represents an object that can serialize to and from {@link String}.
 *
 * @param <T> the specific type of object for which the serialization is being done.
 */
public interface Serializer<T> {

    /**
     * Deserializes the supplied {@link String} and returns a corresponding instance of {@code <T>}.
     *
     * @param preference the serialized value
     * @return the deserialized instance
     */
    T deserialize(String preference);

    /**
     * Serializes the supplied instance of {@code <T>} to {@link String}.
     *
     * @param t
     *            the instance to serialize
     * @return the string
     */
    String serialize(T t);
}
