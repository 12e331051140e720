/*
 * Generic wrapper that holds an arbitrary Java value with a caller-supplied prototype, and always
 * reports its class as "Reflected".
 */
package ru.elteza.ae3.base.reflected;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.reflect.ReflectionDisable;

/**
 * @param <T>
 *            The type of this object value
 */
@ReflectionDisable
public class BaseReflectedObject<T>
		extends
			BaseReflected<T, T> {
	public BaseReflectedObject(final T value, final BaseObject prototype) {
		super(value, prototype);
	}
	
	@Override
	public final String baseClass() {
		return "Reflected";
	}
}
