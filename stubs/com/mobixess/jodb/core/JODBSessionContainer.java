package com.mobixess.jodb.core;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.config.Configuration;
import com.mobixess.jodb.query.api.ObjectSet;
import com.mobixess.jodb.soda.api.Query;

import java.io.File;

/**
 * Stands in for JODB (com.mobixess.jodb.core.JODBSessionContainer): a session over a database
 * file. It keeps its objects in the db4o stand-in's object container (stubs/com/db4o), which reads
 * the file on open and writes it on commit and close.
 */
public class JODBSessionContainer {

	private final Configuration configuration = Db4o.newConfiguration();

	private final ObjectContainer container;

	JODBSessionContainer(final File file) {

		this.container = Db4o.openFile(this.configuration, file.getAbsolutePath());
	}

	/**
	 * Commits and closes.
	 */
	public void close() {

		this.container.close();
	}

	/**
	 * Writes the objects to the file.
	 */
	public void commit() {

		this.container.commit();
	}

	/**
	 * @param type
	 * @param field
	 *            a field of the class
	 * @param indexed
	 *            true to look up equal values of the field in an index
	 */
	public void configureIndex(final Class<?> type, final String field, final boolean indexed) {

		this.configuration.objectClass(type).objectField(field).indexed(indexed);
	}

	/**
	 * @param object
	 *            a stored object, forgotten
	 */
	public void delete(final Object object) {

		this.container.delete(object);
	}

	/**
	 * @param example
	 *            fields that are not NULL, zero or false must match
	 * @return the stored objects of the example's class that match
	 */
	public ObjectSet<Object> get(final Object example) {

		return new ObjectSet<>(this.container.queryByExample(example));
	}

	/**
	 * @return a new query
	 */
	public Query query() {

		return new Query(this.container.query());
	}

	/**
	 * @param object
	 *            stored, or updated when stored already
	 */
	public void set(final Object object) {

		this.container.store(object);
	}
}
