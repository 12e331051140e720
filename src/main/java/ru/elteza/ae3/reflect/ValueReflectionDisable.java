package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;

/** The reflection of a class marked {@link ReflectionDisable}: it gives no members to scripts and
 * converts only values that are of the class or hold one.
 *
 * @param <J> the class */
final class ValueReflectionDisable<J> extends ValueReflectionPrimitiveAbstract<J> {
	/** the class */
	final Class<J> cls;

	/** @param cls the class */
	ValueReflectionDisable(final Class<J> cls) {
		this.cls = cls;
	}

	@Override
	public J convertAnyNativeToJava(final BaseObject object) {
		if (this.cls.isInstance(object)) {
			return this.cls.cast(object);
		}
		final Object value = object.baseValue();
		if (value == null || this.cls.isInstance(value)) {
			return this.cls.cast(value);
		}
		throw new IllegalArgumentException("cannot convert from: " + value.getClass().getName() + " to " + this.cls.getName());
	}

	@Override
	public Class<J> getJavaClass() {
		return this.cls;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		return this.cls.isInstance(object) || this.cls.isInstance(object.baseValue());
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		return object.baseValue() == null || this.isAnyNativeToJavaPerfect(object);
	}
}
