/*
 * Holds a fixed int for the integer cache and answers every Number accessor and comparison from
 * it, while subclasses supply the matching primitive through getPrimitive.
 */
package ru.elteza.ae3.base;

/** An integer cache entry. */
abstract class CEInteger extends CacheNumber {
	private static final long serialVersionUID = 1L;

	final int value;

	CEInteger(final int value) {
		this.value = value;
	}

	@Override
	public final int compareTo(final Number o) {
		// The comparison is done in doubles so that any Number subtype can be compared, and each
		// int converts exactly.
		return Double.compare(this.value, o.doubleValue());
	}

	@Override
	public final double doubleValue() {
		return this.value;
	}

	@Override
	public final float floatValue() {
		return this.value;
	}

	@Override
	abstract PrimitiveNumberTrueInteger getPrimitive();

	@Override
	public final int intValue() {
		return this.value;
	}

	@Override
	public final long longValue() {
		return this.value;
	}

	@Override
	public final String toString() {
		return String.valueOf(this.value);
	}
}
