package com.mobixess.jodb.soda.api;

/**
 * Stands in for JODB (com.mobixess.jodb.soda.api.Constraint): a constraint on the value of a
 * field, over the db4o stand-in's constraint.
 */
public class Constraint {

	private final com.db4o.query.Constraint constraint;

	Constraint(final com.db4o.query.Constraint constraint) {

		this.constraint = constraint;
	}

	/**
	 * @return this constraint, matching greater values
	 */
	public Constraint greater() {

		this.constraint.greater();
		return this;
	}

	/**
	 * @return this constraint, negated
	 */
	public Constraint not() {

		this.constraint.not();
		return this;
	}

	/**
	 * @return this constraint, matching smaller values
	 */
	public Constraint smaller() {

		this.constraint.smaller();
		return this;
	}
}
