package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;

/** Java classes for scripts: their prototypes, the converters of their values, descriptions. */
public final class Reflect {
	/** @param cls any Java class
	 * @return its prototype: its public members as properties, its constructor as 'constructor' */
	public static BaseObject classToBasePrototype(final Class<?> cls) {
		return ImplementReflect.basePrototypeForJavaClass(cls, true);
	}

	/** @param constructor a constructor
	 * @return its description */
	public static String describeConstructor(final Constructor<?> constructor) {
		return constructor.toString();
	}

	/** @param field a field
	 * @return its description */
	public static String describeField(final Field field) {
		return field.toString();
	}

	/** @param cls any Java class
	 * @return its name */
	public static String getClassString(final Class<?> cls) {
		return cls.getName();
	}

	/** @param cls any Java class
	 * @return the converter of its values */
	public static ControlType<?, ? extends BaseObject> getConverter(final Class<?> cls) {
		return ImplementReflect.basePrototypeForJavaClass(cls, false);
	}

	/** @param value a number
	 * @return the number boxed */
	public static Long getLong(final long value) {
		return Long.valueOf(value);
	}

	/** @param method a method
	 * @param parameters its parameter types
	 * @return its name and parameter types: the same for a method and its override */
	public static String methodParametersKey(final Method method, final Class<?>[] parameters) {
		final StringBuilder builder = new StringBuilder(method.getName()).append('(');
		for (int i = 0; i < parameters.length; ++i) {
			if (i > 0) {
				builder.append(',');
			}
			builder.append(parameters[i].getName());
		}
		return builder.append(')').toString();
	}

	private Reflect() {
		// static
	}
}
