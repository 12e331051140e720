package com.mobixess.jodb.soda.api;

import com.mobixess.jodb.query.api.ObjectSet;

/**
 * Stands in for JODB (com.mobixess.jodb.soda.api.Query): a query, over the db4o stand-in's query.
 */
public class Query {

	private final com.db4o.query.Query query;

	/**
	 * @param query
	 */
	public Query(final com.db4o.query.Query query) {

		this.query = query;
	}

	/**
	 * @param constraint
	 *            a class, on the root; a value of the field, on a descend
	 * @return the constraint
	 */
	public Constraint constrain(final Object constraint) {

		return new Constraint(this.query.constrain(constraint));
	}

	/**
	 * @param name
	 *            a field of the objects
	 * @return a query on the field
	 */
	public Query descend(final String name) {

		return new Query(this.query.descend(name));
	}

	/**
	 * @return the objects that match
	 */
	public ObjectSet<Object> execute() {

		return new ObjectSet<>(this.query.execute());
	}

	/**
	 * @return this query, its results in ascending order
	 */
	public Query orderAscending() {

		this.query.orderAscending();
		return this;
	}

	/**
	 * @return this query, its results in descending order
	 */
	public Query orderDescending() {

		this.query.orderDescending();
		return this;
	}
}
