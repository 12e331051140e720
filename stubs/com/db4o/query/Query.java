package com.db4o.query;

import com.db4o.ObjectSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stands in for db4o (com.db4o.query.Query): a query on the objects of a container. The root
 * takes the class; each descend names a field and takes the constraints on its value and the
 * order.
 */
public class Query {

	private final Function<Query, ObjectSet<Object>> executor;

	private final String field;

	private final List<Query> children = new ArrayList<>();

	private final List<Constraint> constraints = new ArrayList<>();

	private Class<?> type;

	private int order;

	/**
	 * @param executor
	 *            runs the query
	 * @param field
	 *            the field of a descend, NULL for the root
	 */
	public Query(final Function<Query, ObjectSet<Object>> executor, final String field) {

		this.executor = executor;
		this.field = field;
	}

	/**
	 * @return the descends
	 */
	public List<Query> children() {

		return this.children;
	}

	/**
	 * @param constraint
	 *            a class, on the root; a value of the field, on a descend
	 * @return the constraint
	 */
	public Constraint constrain(final Object constraint) {

		final Constraint result = new Constraint(constraint);
		if (this.field == null && constraint instanceof Class) {
			this.type = (Class<?>) constraint;
		} else {
			this.constraints.add(result);
		}
		return result;
	}

	/**
	 * @return the constraints on the field
	 */
	public List<Constraint> constraints() {

		return this.constraints;
	}

	/**
	 * @return 1 when the results come in ascending order of the field, -1 in descending, 0 in
	 *         none
	 */
	public int order() {

		return this.order;
	}

	/**
	 * @param name
	 *            a field of the objects
	 * @return a query on the field
	 */
	public Query descend(final String name) {

		final Query result = new Query(this.executor, name);
		this.children.add(result);
		return result;
	}

	/**
	 * @return the objects that match
	 */
	public ObjectSet<Object> execute() {

		return this.executor.apply(this);
	}

	/**
	 * @return the field of a descend, NULL for the root
	 */
	public String field() {

		return this.field;
	}

	/**
	 * @return this query
	 */
	public Query orderAscending() {

		this.order = 1;
		return this;
	}

	/**
	 * @return this query
	 */
	public Query orderDescending() {

		this.order = -1;
		return this;
	}

	/**
	 * @return the class the objects must be of, NULL for any
	 */
	public Class<?> type() {

		return this.type;
	}
}
