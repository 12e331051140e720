package ru.elteza.ae3.base;

import java.util.List;

/** An array that is also a Java list.
 * @param <T> the element type */
public interface BaseList<T> extends BaseArrayAdvanced<T>, List<T> {
	@Override
	T get(int index);
}
