/*
 * Converts between Java boolean arrays and native values. A native value wrapping a boolean[]
 * yields that array, and any native array is copied element by element using each item's Java
 * boolean form. A Java boolean[] goes back out wrapped in BaseReflectedArrayJavaBoolean, and a
 * null array becomes BaseObject.NULL. Inputs that fit no case give null instead of an exception.
 * The compatibility checks report a perfect Java match only for boolean[] and a possible native
 * match only when the base value is already a boolean[].
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.reflected.BaseReflectedArrayJavaBoolean;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** no self subclasses */
final class ValueReflectionArrayBoolean extends ValueReflectionPrimitiveAbstract<boolean[]> {
	/** @param object
	 * @return boolean value */
	private static final boolean convertAnyNativeToBoolean(final BaseObject object) {

		assert object != null : "NULL java value!";
		// The conversion rule for each element is entirely that of baseToJavaBoolean.
		return object.baseToJavaBoolean();
	}

	@Override
	public String baseClass() {

		return "boolean[]";
	}

	@Override
	public BaseObject basePrototype() {

		return BaseArray.PROTOTYPE;
	}

	@Override
	public Class<boolean[]> baseValue() {

		return boolean[].class;
	}

	@Override
	public final boolean[] convertAnyJavaToJava(final Object object) {

		if (object == null) {
			return null;
		}
		if (object instanceof boolean[]) {
			return (boolean[]) object;
		}
		if (object instanceof Value<?>) {
			final Value<?> value = ((Value<?>) object);
			final Object baseValue = value.baseValue();
			// A base value equal to the object itself ends the unwrapping.
			if (baseValue != null && baseValue != object) {
				if (baseValue instanceof boolean[]) {
					return (boolean[]) baseValue;
				}
				if (baseValue instanceof Value<?>) {
					return this.convertAnyJavaToJava(baseValue);
				}
			}
		}
		// Anything else, including non-Value objects and broken chains, yields null rather than
		// throwing.
		return null;
	}

	@Override
	public boolean[] convertAnyNativeToJava(final BaseObject object) {

		assert object != null : "NULL java value!";
		final Object base = object.baseValue();
		if (base instanceof boolean[]) {
			return (boolean[]) base;
		}
		// A native array of length n gives a new boolean[n]; missing slots are read as
		// BaseObject.NULL before conversion.
		final BaseArray array = object.baseArray();
		if (array != null) {
			final int size = array.length();
			final boolean[] contents = new boolean[size];
			for (int i = 0; i < size; ++i) {
				contents[i] = ValueReflectionArrayBoolean.convertAnyNativeToBoolean(array.baseGet(i, BaseObject.NULL));
			}
			return contents;
		}
		// A value that is neither a wrapped boolean[] nor an array yields null.
		return null;
	}

	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject object) {

		assert object != null : "NULL java value!";
		final Object base = object.baseValue();
		// Only a value that already wraps a boolean[] passes unchanged; all others give null.
		return base instanceof boolean[]
				? object
				: null;
	}

	@Override
	public BaseObject convertJavaToAnyNative(final boolean[] object) {

		return object != null
				? new BaseReflectedArrayJavaBoolean(object)
				: BaseObject.NULL;
	}

	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final boolean[] object, final ResultHandler store) {

		// Same result as convertJavaToAnyNative, handed to the result store.
		return store.execReturn(ctx, object != null
				? new BaseReflectedArrayJavaBoolean(object)
				: BaseObject.NULL);
	}

	@Override
	public Class<boolean[]> getJavaClass() {

		return boolean[].class;
	}

	public String getTypeName() {

		return "boolean[]";
	}

	public boolean isAnyJavaToJavaPerfect(final Object object) {

		return object instanceof boolean[];
	}

	public boolean isAnyJavaToJavaPossible(final Object object) {

		// No Java value other than a boolean[] counts as convertible.
		return false;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {

		return false;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {

		// True only for wrapped boolean[], although convertAnyNativeToJava also copies native
		// arrays.
		return object.baseValue() instanceof boolean[];
	}

	@Override
	public String toString() {

		return "[Class boolean[]]";
	}
}
