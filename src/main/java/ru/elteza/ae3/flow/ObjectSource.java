package ru.elteza.ae3.flow;

/** Gives objects one by one.
 * @param <T> the type of the objects */
public interface ObjectSource<T> {
	/** A source that has nothing */
	ObjectSource<?> NUL_SOURCE = () -> null;

	/** @return the next object, null when there is none */
	T next();
}
