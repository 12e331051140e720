package ru.elteza.ae3.base;

/** An array that can be changed.
 * @param <T> the element type of Java list views */
public interface BaseArrayAdvanced<T> extends BaseArrayDynamic<T> {
	// nothing more
}
