package com.mobixess.jodb.query.api;

/**
 * Stands in for JODB (com.mobixess.jodb.query.api.ObjectSet): the results of a query, over the
 * db4o stand-in's results.
 *
 * @param <T>
 *            the type of the results
 */
public class ObjectSet<T> {

	private final com.db4o.ObjectSet<T> results;

	/**
	 * @param results
	 */
	public ObjectSet(final com.db4o.ObjectSet<T> results) {

		this.results = results;
	}

	/**
	 * @return true while results are left
	 */
	public boolean hasNext() {

		return this.results.hasNext();
	}

	/**
	 * @return true when there are no results
	 */
	public boolean isEmpty() {

		return this.results.isEmpty();
	}

	/**
	 * @return the next result
	 */
	public T next() {

		return this.results.next();
	}

	/**
	 * @return the number of results
	 */
	public int size() {

		return this.results.size();
	}
}
