/*
 * Returns the shared serializer for each persisted type, using the application instance as the
 * context. Manager.save and Manager.load get their serializer from here. Five types are handled:
 * User, Products, Locations, Events and AppData.
 */
package com.alvafen.persistence;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.rating.AppData;
import com.alvafen.app.rating.AppDataSerializer_;
import com.alvafen.domain.Locations;
import com.alvafen.domain.User;
import com.alvafen.radar.Events;
import com.alvafen.radar.RadarSerializer_;
import com.alvafen.rest.Products;

import org.androidannotations.annotations.EBean;

@EBean
public class SerializerLocator {

	/**
	 * Gets the serializer for the specific clazz.
	 *
	 * @param <T> the generic type
	 * @param clazz the clazz
	 * @return the serializer, or null if none matches the clazz
	 */
	@SuppressWarnings("unchecked")
	public static <T> Serializer<T> getSerializerFor(final Class<T> clazz) {
		Serializer<T> serializer =null;
		// Matching uses exact class equality, so a subclass gets null; the unchecked cast holds
		// because each branch pairs a class with the serializer for that class.
		if (clazz.equals(User.class)) {
			serializer = (Serializer<T>) UserSerializer_.getInstance_(AviOnApplication.getInstance());
		} else if (clazz.equals(Products.class)) {
			serializer = (Serializer<T>) ProductsSerializer_.getInstance_(AviOnApplication.getInstance());
		} else if (clazz.equals(Locations.class)) {
			serializer = (Serializer<T>) LocationsSerializer_.getInstance_(AviOnApplication.getInstance());
		}
        else if (clazz.equals(Events.class)) {
            serializer = (Serializer<T>) RadarSerializer_.getInstance_(AviOnApplication.getInstance());
        }
		else if (clazz.equals(AppData.class)) {
			serializer = (Serializer<T>) AppDataSerializer_.getInstance_(AviOnApplication.getInstance());
		}

		return serializer;
	}
}
