package com.db4o.config;

/**
 * Stands in for db4o (com.db4o.config.ObjectField): the settings of a field of a stored class.
 */
public class ObjectField {

	boolean indexed;

	ObjectField() {

		// made by ObjectClass
	}

	/**
	 * @param indexed
	 *            true to look up equal values of the field in an index
	 */
	public void indexed(final boolean indexed) {

		this.indexed = indexed;
	}
}
