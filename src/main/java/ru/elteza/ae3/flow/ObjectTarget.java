package ru.elteza.ae3.flow;

/** Takes objects one by one.
 * @param <T> the type of the objects */
public interface ObjectTarget<T> {
	/** @param object the object
	 * @return false when the target takes no more objects */
	boolean absorb(T object);

	/** @return the class of the objects it takes */
	Class<? extends T> accepts();
}
