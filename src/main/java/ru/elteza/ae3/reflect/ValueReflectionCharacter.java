package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;

/** Converts script values to a Java char, a primitive or a box: a one-character string, or a
 * character code; undefined and null give null, or 0 for the primitive. */
final class ValueReflectionCharacter extends ValueReflectionPrimitiveAbstract<Character> {
	private final Class<Character> cls;

	/** @param cls char or Character */
	ValueReflectionCharacter(final Class<Character> cls) {
		this.cls = cls;
	}

	@Override
	public Character convertAnyNativeToJava(final BaseObject object) {
		final Object value = object.baseValue();
		if (value == null) {
			return this.cls.isPrimitive()
				? Character.valueOf((char) 0)
				: null;
		}
		if (value instanceof Character) {
			return (Character) value;
		}
		if (value instanceof CharSequence && ((CharSequence) value).length() == 1) {
			return Character.valueOf(((CharSequence) value).charAt(0));
		}
		if (value instanceof Number) {
			return Character.valueOf((char) ((Number) value).intValue());
		}
		throw new IllegalArgumentException("cannot convert from: '" + value + "' to " + this.cls.getName());
	}

	@Override
	public Class<Character> getJavaClass() {
		return this.cls;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		final Object value = object.baseValue();
		return value instanceof Character || value instanceof CharSequence && ((CharSequence) value).length() == 1;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		final Object value = object.baseValue();
		return value == null || value instanceof Number || this.isAnyNativeToJavaPerfect(object);
	}
}
