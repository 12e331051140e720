package ru.elteza.ae3.base;

/** A primitive string over a Java string. */
final class PrimitiveString extends BasePrimitiveString {
	private final String value;

	PrimitiveString(final String value) {
		this.value = value;
	}

	@Override
	public String baseValue() {
		return this.value;
	}
}
