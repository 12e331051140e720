/*
 * A number held as a double, with the integer views made by Java casts.
 */
package ru.elteza.ae3.base;

/** A primitive number that is not a 64-bit integer. */
final class PrimitiveNumberDouble extends BasePrimitiveNumber {
	private static final long serialVersionUID = 1L;

	private final double value;

	PrimitiveNumberDouble(final double value) {
		this.value = value;
	}

	@Override
	public double doubleValue() {
		return this.value;
	}

	@Override
	public int intValue() {
		// The cast truncates toward zero and clamps at the int range: 2.9 gives 2, -2.9 gives -2,
		// NaN gives 0 and 1e20 gives Integer.MAX_VALUE.
		return (int) this.value;
	}

	@Override
	public long longValue() {
		return (long) this.value;
	}
}
