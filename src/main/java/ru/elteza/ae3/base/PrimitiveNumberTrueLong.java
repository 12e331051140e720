package ru.elteza.ae3.base;

/** A primitive number that is an integer beyond 32 bits, interned through its cache entry. */
final class PrimitiveNumberTrueLong extends BasePrimitiveNumber {
	private static final long serialVersionUID = 1L;

	private final CELongWeak entry;

	PrimitiveNumberTrueLong(final CELongWeak entry) {
		this.entry = entry;
	}

	@Override
	public boolean baseIsPrimitiveInteger() {
		return true;
	}

	@Override
	public double doubleValue() {
		return this.entry.value;
	}

	@Override
	public int intValue() {
		return (int) this.entry.value;
	}

	@Override
	public long longValue() {
		return this.entry.value;
	}
}
