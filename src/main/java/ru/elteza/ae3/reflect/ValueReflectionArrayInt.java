/*
 * Converts between int[] and native values. A base value already of type int[] passes through, and
 * other non-string natives with an array view are copied with each element turned into an int;
 * everything else yields null. Toward native, arrays are wrapped in BaseReflectedArrayJavaInt and
 * a null array becomes BaseObject.NULL.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.reflected.BaseReflectedArrayJavaInt;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.help.Convert;

final class ValueReflectionArrayInt extends ValueReflectionPrimitiveAbstract<int[]> {
	
	/**
	 * Turns one element into an int. A value that is itself a Number, or whose base value is a
	 * Number, uses intValue, so a Double 3.9 gives 3. A missing base value gives 0, and anything
	 * else goes through Convert.Any.toInt with 0 as the default.
	 */
	private static final int convertAnyNativeToInt(final BaseObject value) {

		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		assert value != null : "NULL java value!";
		final Object v = value.baseValue();
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v == null) {
			return 0;
		}
		return Convert.Any.toInt(value, 0);
	}
	
	@Override
	public String baseClass() {
		
		return "int[]";
	}
	
	@Override
	public BaseObject basePrototype() {

		return BaseArray.PROTOTYPE;
	}

	@Override
	public Class<int[]> baseValue() {

		return int[].class;
	}
	
	@Override
	public final int[] convertAnyJavaToJava(final Object value) {

		if (value == null) {
			return null;
		}
		if (value instanceof int[]) {
			return (int[]) value;
		}
		if (value instanceof Value<?>) {
			final Object v = ((Value<?>) value).baseValue();
			// The v != value test keeps a self-returning Value from recursing forever.
			if (v != null && v != value) {
				if (v instanceof int[]) {
					return (int[]) v;
				}
				if (v instanceof Value<?>) {
					return this.convertAnyJavaToJava(v);
				}
			}
		}
		// Plain Java values that neither are nor wrap an int[] give null rather than an exception.
		return null;
	}
	
	@Override
	public int[] convertAnyNativeToJava(final BaseObject value) {

		assert value != null : "NULL java value!";
		final Object v = value.baseValue();
		if (v instanceof int[]) {
			return (int[]) v;
		}
		if (!(value instanceof CharSequence)) {
			final BaseArray array = value.baseArray();
			if (array != null) {
				final int length = array.length();
				final int[] result = new int[length];
				for (int i = 0; i < length; ++i) {
					// Missing elements come in as BaseObject.NULL through baseGet's default.
					result[i] = ValueReflectionArrayInt.convertAnyNativeToInt(array.baseGet(i, BaseObject.NULL));
				}
				return result;
			}
		}
		// Strings and values without an array view both end here as null.
		return null;
	}
	
	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject value) {

		assert value != null : "NULL java value!";
		// Anything not already backed by int[] gives null.
		return value.baseValue() instanceof int[]
				? value
				: null;
	}
	
	@Override
	public BaseObject convertJavaToAnyNative(final int[] value) {

		return value != null
				? new BaseReflectedArrayJavaInt(value)
				: BaseObject.NULL;
	}
	
	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final int[] value, final ResultHandler store) {
		
		return store.execReturn(ctx, value != null
				? new BaseReflectedArrayJavaInt(value)
				: BaseObject.NULL);
	}

	@Override
	public Class<int[]> getJavaClass() {
		
		return int[].class;
	}
	
	public String getTypeName() {

		return "int[]";
	}

	public boolean isAnyJavaToJavaPerfect(final Object value) {

		return value instanceof int[];
	}
	
	public boolean isAnyJavaToJavaPossible(final Object value) {

		return false;
	}
	
	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject value) {

		return false;
	}
	
	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject value) {
		
		// Reported possible only for an existing int[] base value, though convertAnyNativeToJava
		// also copies array-like values.
		return value.baseValue() instanceof int[];
	}
	
	@Override
	public String toString() {
		
		return "[Class int[]]";
	}
}
