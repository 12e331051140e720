/*
 * Maps every script value to a Java null and every Java result back to undefined, for void or Void
 * types.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseObject;

/** The result of a method that returns nothing: undefined. */
final class ValueReflectionVoid extends ValueReflectionPrimitiveAbstract<Void> {
	private final Class<Void> cls;

	/** @param cls void or Void */
	ValueReflectionVoid(final Class<Void> cls) {
		this.cls = cls;
	}

	@Override
	public Void convertAnyNativeToJava(final BaseObject object) {
		// Nothing can be passed as void, so any input gives null.
		return null;
	}

	@Override
	public BaseObject convertJavaToAnyNative(final Void object) {
		return BaseObject.UNDEFINED;
	}

	@Override
	public Class<Void> getJavaClass() {
		return this.cls;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		// Only undefined is a perfect match, though every value is accepted.
		return object == BaseObject.UNDEFINED;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		return true;
	}
}
