package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;

/** Converts script values to a Java string, as ToString does; undefined and null give null.
 *
 * @param <J> String or CharSequence */
final class ValueReflectionString<J extends CharSequence> extends ValueReflectionPrimitiveAbstract<J> {
	private final Class<J> cls;

	/** @param cls String or CharSequence */
	ValueReflectionString(final Class<J> cls) {
		this.cls = cls;
	}

	@SuppressWarnings("unchecked")
	@Override
	public J convertAnyNativeToJava(final BaseObject object) {
		return object == BaseObject.UNDEFINED || object == BaseObject.NULL
			? null
			: (J) object.baseToJavaString();
	}

	@Override
	public Class<J> getJavaClass() {
		return this.cls;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		return object.baseValue() instanceof CharSequence;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		return true;
	}
}
