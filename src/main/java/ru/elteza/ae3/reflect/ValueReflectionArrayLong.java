/*
 * Converts between long[] and native values. A base value already of type long[] passes through,
 * and other non-string natives with an array view are copied with each element turned into a long;
 * everything else yields null. Toward native, arrays are wrapped in BaseReflectedArrayJavaLong and
 * a null array becomes BaseObject.NULL.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.reflected.BaseReflectedArrayJavaLong;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.help.Convert;

final class ValueReflectionArrayLong extends ValueReflectionPrimitiveAbstract<long[]> {

	/**
	 * Turns one element into a long. A Number value uses longValue, a missing base value gives 0,
	 * a Number base value uses longValue (a Double 2.5 gives 2), and anything else goes through
	 * Convert.Any.toLong with 0 as the default. Testing for null before Number gives the same
	 * outcome as the reverse order, since null is never a Number.
	 */
	private static final long convertAnyNativeToLong(final BaseObject value) {

		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		assert value != null : "NULL java value!";
		final Object v = value.baseValue();
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return Convert.Any.toLong(value, 0L);
	}

	@Override
	public String baseClass() {

		return "long[]";
	}

	@Override
	public BaseObject basePrototype() {

		return BaseArray.PROTOTYPE;
	}

	@Override
	public Class<long[]> baseValue() {

		return long[].class;
	}

	@Override
	public final long[] convertAnyJavaToJava(final Object value) {

		if (value == null) {
			return null;
		}
		if (value instanceof long[]) {
			return (long[]) value;
		}
		if (value instanceof Value<?>) {
			final Object v = ((Value<?>) value).baseValue();
			// The v != value test keeps a self-returning Value from recursing forever.
			if (v != null && v != value) {
				if (v instanceof long[]) {
					return (long[]) v;
				}
				if (v instanceof Value<?>) {
					return this.convertAnyJavaToJava(v);
				}
			}
		}
		// Plain Java values that neither are nor wrap a long[] give null rather than an exception.
		return null;
	}

	@Override
	public long[] convertAnyNativeToJava(final BaseObject value) {

		assert value != null : "NULL java value!";
		final Object v = value.baseValue();
		if (v instanceof long[]) {
			return (long[]) v;
		}
		// CharSequence values skip the element copy and end as null.
		if (!(value instanceof CharSequence)) {
			final BaseArray array = value.baseArray();
			if (array != null) {
				final int length = array.length();
				final long[] result = new long[length];
				for (int i = 0; i < length; ++i) {
					// Missing elements come in as BaseObject.NULL through baseGet's default.
					result[i] = ValueReflectionArrayLong.convertAnyNativeToLong(array.baseGet(i, BaseObject.NULL));
				}
				return result;
			}
		}
		return null;
	}

	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject value) {

		assert value != null : "NULL java value!";
		// Anything not already backed by long[] gives null.
		return value.baseValue() instanceof long[]
				? value
				: null;
	}

	@Override
	public BaseObject convertJavaToAnyNative(final long[] value) {

		return value != null
				? new BaseReflectedArrayJavaLong(value)
				: BaseObject.NULL;
	}

	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final long[] value, final ResultHandler store) {

		return store.execReturn(ctx, value != null
				? new BaseReflectedArrayJavaLong(value)
				: BaseObject.NULL);
	}

	@Override
	public Class<long[]> getJavaClass() {

		return long[].class;
	}

	public String getTypeName() {

		return "long[]";
	}

	public boolean isAnyJavaToJavaPerfect(final Object value) {

		return value instanceof long[];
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

		// Reported possible only for an existing long[] base value, though convertAnyNativeToJava
		// also copies array-like values.
		return value.baseValue() instanceof long[];
	}

	@Override
	public String toString() {

		return "[Class long[]]";
	}
}
