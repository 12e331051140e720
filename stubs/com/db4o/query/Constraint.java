package com.db4o.query;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

/**
 * Stands in for db4o (com.db4o.query.Constraint): a constraint on the value of a field. Alone it
 * asks for equality; greater, smaller and equal combine, and not negates.
 */
public class Constraint {

	/**
	 * Compares by compareTo, byte arrays unsigned, other objects field by field; NULL is least.
	 */
	@SuppressWarnings("unchecked")
	public static int compare(final Object a, final Object b) {

		if (a == b) {
			return 0;
		}
		if (a == null || b == null) {
			return a == null
					? -1
					: 1;
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		if (a instanceof byte[]) {
			return Arrays.compareUnsigned((byte[]) a, (byte[]) b);
		}
		for (Class<?> c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (final Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					final int result;
					try {
						result = Constraint.compare(field.get(a), field.get(b));
					} catch (final IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
					if (result != 0) {
						return result;
					}
				}
			}
		}
		return 0;
	}

	private final Object value;

	private boolean greater;

	private boolean smaller;

	private boolean equal;

	private boolean not;

	Constraint(final Object value) {

		this.value = value;
	}

	/**
	 * @return this constraint, matching equal values too
	 */
	public Constraint equal() {

		this.equal = true;
		return this;
	}

	/**
	 * @return this constraint, matching greater values
	 */
	public Constraint greater() {

		this.greater = true;
		return this;
	}

	/**
	 * @return true when it asks for equality only
	 */
	public boolean isEquality() {

		return !this.greater && !this.smaller && !this.not;
	}

	/**
	 * @param actual
	 *            the value of the field
	 * @return true when the value matches
	 */
	public boolean matches(final Object actual) {

		if (!this.greater && !this.smaller) {
			return Objects.equals(actual, this.value) != this.not;
		}
		final int compare = Constraint.compare(actual, this.value);
		return (this.greater && compare > 0 || this.smaller && compare < 0 || this.equal && compare == 0) != this.not;
	}

	/**
	 * @return this constraint, negated
	 */
	public Constraint not() {

		this.not = true;
		return this;
	}

	/**
	 * @return this constraint, matching smaller values
	 */
	public Constraint smaller() {

		this.smaller = true;
		return this;
	}

	/**
	 * @return the value constrained to
	 */
	public Object value() {

		return this.value;
	}
}
