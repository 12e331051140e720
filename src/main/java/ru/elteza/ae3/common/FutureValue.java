package ru.elteza.ae3.common;

/** A value that may not be there yet: {@link #baseValue()} waits for it.
 * @param <T> the type of the value */
public interface FutureValue<T> extends Value<T> {
	/** @return true when the value is there or has failed */
	boolean isDone();

	/** @return true when the value failed */
	boolean isFailed();
}
