package ru.elteza.ae3.base.reflected;

import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.ReflectionDisable;

/** A Java class as a script object: its prototype is the reflection of the class, so its static
 * members and its enum constants are read on it. */
@ReflectionDisable
public final class BaseReflectedClass extends BaseReflected<Class<?>, Class<?>> {
	/** @param value the class */
	public BaseReflectedClass(final Class<?> value) {
		super(value, ImplementReflect.basePrototypeForJavaClass(value, false));
	}
}
