package com.db4o.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for db4o (com.db4o.config.ObjectClass): the settings of a stored class.
 */
public class ObjectClass {

	final Map<String, ObjectField> fields = new HashMap<>();

	ObjectClass() {

		// made by Configuration
	}

	/**
	 * Not used by the stand-in: objects are always made without a constructor.
	 *
	 * @param callConstructor
	 */
	public void callConstructor(final boolean callConstructor) {

		// nothing to set
	}

	/**
	 * Not used by the stand-in: it keeps no index of classes.
	 *
	 * @param indexed
	 */
	public void indexed(final boolean indexed) {

		// nothing to set
	}

	/**
	 * @param name
	 * @return the settings of the field
	 */
	public ObjectField objectField(final String name) {

		return this.fields.computeIfAbsent(name, k -> new ObjectField());
	}
}
