/*
 * A 32-bit integer number that holds no value of its own but reads it from its cache entry each
 * time; every view widens that int, so none loses precision.
 */
package ru.elteza.ae3.base;

/** A primitive number that is a 32-bit integer, interned through its cache entry. */
final class PrimitiveNumberTrueInteger extends BasePrimitiveNumber {
	private static final long serialVersionUID = 1L;

	private final CEInteger entry;

	PrimitiveNumberTrueInteger(final CEInteger entry) {
		this.entry = entry;
	}

	@Override
	public boolean baseIsPrimitiveInteger() {
		return true;
	}

	@Override
	public int baseToJavaInteger() {
		// The entry's int is the only copy of the value; the double and long views widen it
		// exactly, so 7 gives 7.0 and 7L.
		return this.entry.value;
	}

	@Override
	public String baseToJavaString() {
		return String.valueOf(this.entry.value);
	}

	@Override
	public double doubleValue() {
		return this.entry.value;
	}

	@Override
	public int intValue() {
		return this.entry.value;
	}

	@Override
	public long longValue() {
		return this.entry.value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.entry.value);
	}
}
