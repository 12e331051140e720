package com.db4o;

import java.util.Iterator;
import java.util.List;

/**
 * Stands in for db4o (com.db4o.ObjectSet): the results of a query, read in turn.
 *
 * @param <T>
 *            the type of the results
 */
public class ObjectSet<T> {

	private final List<T> results;

	private final Iterator<T> iterator;

	ObjectSet(final List<T> results) {

		this.results = results;
		this.iterator = results.iterator();
	}

	/**
	 * @return true while results are left
	 */
	public boolean hasNext() {

		return this.iterator.hasNext();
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

		return this.iterator.next();
	}

	/**
	 * @return the number of results
	 */
	public int size() {

		return this.results.size();
	}
}
