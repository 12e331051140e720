package ru.elteza.ae3.common;

/** Something that holds a value.
 * @param <T> the type of the value */
public interface Value<T> {
	/** @return the value held */
	T baseValue();
}
