package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;

/** Converts script values to a Java Object: a number to an Integer, a Long or a Double, a string to
 * a String, a boolean to a Boolean, undefined and null to null, a reflected value to what it
 * holds, and other objects to themselves. */
final class ValueReflectionObject extends ValueReflectionPrimitiveAbstract<Object> {
	@Override
	public Object convertAnyNativeToJava(final BaseObject object) {
		if (object.baseIsPrimitiveNumber()) {
			final double value = object.baseToNumber().doubleValue();
			if (value == (int) value) {
				return Integer.valueOf((int) value);
			}
			if (value == (long) value) {
				return Long.valueOf((long) value);
			}
			return Double.valueOf(value);
		}
		return object.baseValue();
	}

	@Override
	public Class<Object> getJavaClass() {
		return Object.class;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		return true;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		return true;
	}
}
