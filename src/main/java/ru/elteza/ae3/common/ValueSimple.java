package ru.elteza.ae3.common;

/** A value that is already there.
 * @param <T> the type of the value */
public final class ValueSimple<T> implements Value<T> {
	private final T value;

	/** @param value the value held */
	public ValueSimple(final T value) {
		this.value = value;
	}

	@Override
	public T baseValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return String.valueOf(this.value);
	}
}
