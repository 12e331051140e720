/*
 * Converts between boolean[] and native values. A base value that is already boolean[] passes
 * through, and other non-string natives with an array view are copied element by element through
 * each element's Java boolean form; everything else yields null. Toward native, arrays are wrapped
 * in BaseReflectedArrayJavaBoolean and a null array becomes BaseObject.NULL.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.reflected.BaseReflectedArrayJavaBoolean;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class ValueReflectionArrayBoolean extends ValueReflectionPrimitiveAbstract<boolean[]> {
	
	private static final boolean convertAnyNativeToBoolean(final BaseObject value) {

		assert value != null : "NULL java value!";
		return value.baseToJavaBoolean();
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
	public final boolean[] convertAnyJavaToJava(final Object value) {

		if (value == null) {
			return null;
		}
		if (value instanceof boolean[]) {
			return (boolean[]) value;
		}
		if (value instanceof Value<?>) {
			final Object v = ((Value<?>) value).baseValue();
			// The v != value test keeps a self-returning Value from recursing forever; nested
			// wrappers are unwrapped one level per call.
			if (v != null && v != value) {
				if (v instanceof boolean[]) {
					return (boolean[]) v;
				}
				if (v instanceof Value<?>) {
					return this.convertAnyJavaToJava(v);
				}
			}
		}
		// Values that neither are nor wrap a boolean[] give null rather than an exception.
		return null;
	}
	
	@Override
	public boolean[] convertAnyNativeToJava(final BaseObject value) {

		assert value != null : "NULL java value!";
		final Object v = value.baseValue();
		if (v instanceof boolean[]) {
			return (boolean[]) v;
		}
		// CharSequence values skip the element copy entirely and end as null.
		if (!(value instanceof CharSequence)) {
			final BaseArray array = value.baseArray();
			if (array != null) {
				final int length = array.length();
				final boolean[] result = new boolean[length];
				for (int i = 0; i < length; ++i) {
					// Missing elements are read as BaseObject.NULL through baseGet's default.
					result[i] = ValueReflectionArrayBoolean.convertAnyNativeToBoolean(array.baseGet(i, BaseObject.NULL));
				}
				return result;
			}
		}
		return null;
	}
	
	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject value) {

		assert value != null : "NULL java value!";
		// Only a value already backed by boolean[] survives; any other gives null.
		return value.baseValue() instanceof boolean[]
				? value
				: null;
	}
	
	@Override
	public BaseObject convertJavaToAnyNative(final boolean[] value) {

		return value != null
				? new BaseReflectedArrayJavaBoolean(value)
				: BaseObject.NULL;
	}
	
	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final boolean[] value, final ResultHandler store) {
		
		return store.execReturn(ctx, value != null
				? new BaseReflectedArrayJavaBoolean(value)
				: BaseObject.NULL);
	}

	@Override
	public Class<boolean[]> getJavaClass() {
		
		return boolean[].class;
	}
	
	public String getTypeName() {

		return "boolean[]";
	}

	public boolean isAnyJavaToJavaPerfect(final Object value) {

		return value instanceof boolean[];
	}
	
	public boolean isAnyJavaToJavaPossible(final Object value) {

		// Nothing other than a boolean[] itself is reported convertible from plain Java.
		return false;
	}
	
	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject value) {

		return false;
	}
	
	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject value) {
		
		// Only an existing boolean[] base value is reported possible, although
		// convertAnyNativeToJava also copies array-like values.
		return value.baseValue() instanceof boolean[];
	}
	
	@Override
	public String toString() {
		
		return "[Class boolean[]]";
	}
}
