package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;

/** Converts script values to a Java boolean, a primitive or a box, as ToBoolean does; undefined
 * and null give null for the box. */
final class ValueReflectionBoolean extends ValueReflectionPrimitiveAbstract<Boolean> {
	private final Class<Boolean> cls;

	/** @param cls boolean or Boolean */
	ValueReflectionBoolean(final Class<Boolean> cls) {
		this.cls = cls;
	}

	@Override
	public Boolean convertAnyNativeToJava(final BaseObject object) {
		return object.baseValue() == null && !this.cls.isPrimitive()
			? null
			: Boolean.valueOf(object.baseToJavaBoolean());
	}

	@Override
	public Class<Boolean> getJavaClass() {
		return this.cls;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		return object.baseValue() instanceof Boolean;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		return true;
	}
}
