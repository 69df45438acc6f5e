package com.alvafen.persistence;

import com.alvafen.util.SharedPreferencesUtils;

import java.util.ConcurrentModificationException;

/**
 * Persists one object per type in shared preferences under clazz.toString(), e.g. "class
 * com.alvafen.rest.Products". The serializer comes from SerializerLocator.
 */
public abstract class Manager<T> {

	/** The persisted type; its name is used as the preference key. */
	private Class<T> clazz;

	/**
	 * Instantiates a new manager.
	 *
	 * @param clazz
	 *            the persisted type
	 */
	protected Manager(final Class<T> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Serializes the object and persists it.
	 *
	 * @param object
	 *            the object
	 */
	public synchronized void save(final T object) {
		// Only save is synchronized; load and remove are not.
		Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
		try {
			SharedPreferencesUtils.savePreference(clazz.toString(), serializer.serialize(object));
		} catch (ConcurrentModificationException e) {
			// Changed by another thread while written: the stored copy stays until the next save.
		}
	}

	/**
	 * Retrieves the persisted object and unserializes it.
	 *
	 * @return the object
	 */
	public T load() {
		String value = SharedPreferencesUtils.loadPreference(clazz.toString());
		Serializer<T> serializer = SerializerLocator.getSerializerFor(clazz);
		return serializer.deserialize(value);
	}

	/**
	 *  Removes the persisted object
	 */
	public void remove() {
		SharedPreferencesUtils.removePreference(clazz.toString());
	}

}
