package ru.elteza.ae3.reflect;

import java.util.Comparator;

import ru.elteza.ae3.base.BaseObject;

/** Orders the methods of one name in which they are tried for a call: the ones with the more
 * specific parameter types first, then the ones with the higher preference. */
final class MethodReflectedComparator implements Comparator<MethodReflected> {
	/** the comparator */
	static final MethodReflectedComparator INSTANCE = new MethodReflectedComparator();

	/** @param cls a parameter type
	 * @return its weight: the more values it takes, the heavier */
	static int weight(final Class<?> cls) {
		if (cls == boolean.class || cls == Boolean.class) {
			return 1;
		}
		if (cls == int.class || cls == Integer.class) {
			return 2;
		}
		if (cls == long.class || cls == Long.class) {
			return 3;
		}
		if (cls == double.class || cls == Double.class) {
			return 4;
		}
		if (cls.isPrimitive() || cls == Character.class || Number.class.isAssignableFrom(cls)) {
			return 5;
		}
		if (cls == String.class) {
			return 6;
		}
		if (cls == Object.class) {
			return 64;
		}
		if (BaseObject.class.isAssignableFrom(cls)) {
			return 32;
		}
		return cls.isInterface()
			? 16
			: 8;
	}

	@Override
	public int compare(final MethodReflected o1, final MethodReflected o2) {
		final int weight = Integer.compare(o1.getArgumentCompareWeight(), o2.getArgumentCompareWeight());
		return weight != 0
			? weight
			: Integer.compare(o2.getPreference(), o1.getPreference());
	}
}
