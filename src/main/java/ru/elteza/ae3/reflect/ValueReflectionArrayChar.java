/*
 * Converts between char[] and native values, with strings as the main counterpart. Char arrays
 * pass through, strings become their characters, native arrays are copied with each element turned
 * into one char, and any other value except UNDEFINED and NULL becomes the characters of its
 * string form. Toward native, a char[] becomes a string rather than an array wrapper, and null
 * becomes NULL.
 */
package ru.elteza.ae3.reflect;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.help.Convert;

final class ValueReflectionArrayChar extends ValueReflectionPrimitiveAbstract<char[]> {
	
	/**
	 * Picks one char for an array element. A one-character string gives that character, and an
	 * integer primitive is narrowed by cast, so 65 gives 'A' and 65601 also gives 'A' because only
	 * the low 16 bits remain. A missing base value gives 0, and other non-Character values go
	 * through Convert.Any.toChar with 0 as the default.
	 */
	private static final char convertAnyNativeToChar(final BaseObject value) {

		assert value != null : "NULL java value!";
		if (value instanceof CharSequence seq) {
			// Longer or empty strings fall through to the numeric and generic rules.
			if (seq.length() == 1) {
				return seq.charAt(0);
			}
		}
		if (value.baseIsPrimitiveInteger()) {
			return (char) value.baseToJavaInteger();
		}
		final Object v = value.baseValue();
		if (v == null) {
			return 0;
		}
		final Class<?> cls = v.getClass();
		if (cls != char.class && cls != Character.class) {
			return Convert.Any.toChar(value, (char) 0);
		}
		return ((Character) v).charValue();
	}
	
	@Override
	public String baseClass() {
		
		return "char[]";
	}
	
	@Override
	public BaseObject basePrototype() {

		return BaseArray.PROTOTYPE;
	}

	@Override
	public Class<char[]> baseValue() {

		return char[].class;
	}
	
	@Override
	public final char[] convertAnyJavaToJava(final Object value) {

		if (value == null) {
			return null;
		}
		if (value instanceof char[]) {
			return (char[]) value;
		}
		// Strings are copied; for example, "abc" becomes a new char[3].
		if (value instanceof CharSequence) {
			return ((CharSequence) value).toString().toCharArray();
		}
		if (value instanceof Value<?>) {
			final Object v = ((Value<?>) value).baseValue();
			if (v != null && v != value) {
				if (v instanceof char[]) {
					return (char[]) v;
				}
				if (v instanceof CharSequence) {
					return ((CharSequence) v).toString().toCharArray();
				}
				if (v instanceof Value<?>) {
					return this.convertAnyJavaToJava(v);
				}
			}
		}
		// UNDEFINED and NULL give null. Any other object becomes the characters of its toString().
		if (value == BaseObject.UNDEFINED || value == BaseObject.NULL) {
			return null;
		}
		return value.toString().toCharArray();
	}

	@Override
	public char[] convertAnyNativeToJava(final BaseObject value) {

		assert value != null : "NULL java value!";
		final Object v = value.baseValue();
		if (v instanceof char[]) {
			return (char[]) v;
		}
		// Text-backed values are converted to their characters before the array view is consulted,
		// so they never reach the element copy.
		if (v instanceof CharSequence) {
			return ((CharSequence) v).toString().toCharArray();
		}
		final BaseArray array = value.baseArray();
		if (array != null) {
			final int length = array.length();
			final char[] result = new char[length];
			for (int i = 0; i < length; ++i) {
				result[i] = ValueReflectionArrayChar.convertAnyNativeToChar(array.baseGet(i, BaseObject.NULL));
			}
			return result;
		}
		// UNDEFINED and NULL give null, while any other native becomes the characters of its string form.
		if (value == BaseObject.UNDEFINED || value == BaseObject.NULL) {
			return null;
		}
		return value.baseToJavaString().toCharArray();
	}
	
	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject value) {

		assert value != null : "NULL java value!";
		// Anything not already char[] is turned into its native string form, matching the
		// char[]-to-string direction below.
		return value.baseValue() instanceof char[]
				? value
				: value.baseToString();
	}
	
	@Override
	public BaseObject convertJavaToAnyNative(final char[] value) {

		return value != null
				? Base.forString(new String(value))
				: BaseObject.NULL;
	}
	
	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final char[] value, final ResultHandler store) {
		
		return value != null
				? store.execReturnString(ctx, new String(value))
				: store.execReturnNull(ctx);
	}

	@Override
	public Class<char[]> getJavaClass() {
		
		return char[].class;
	}
	
	public String getTypeName() {

		return "char[]";
	}

	public boolean isAnyJavaToJavaPerfect(final Object value) {

		return value instanceof char[];
	}
	
	public boolean isAnyJavaToJavaPossible(final Object value) {

		// Any CharSequence counts as convertible, since its characters can be copied out.
		return value instanceof CharSequence;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject value) {

		return false;
	}
	
	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject value) {
		
		// Only primitive strings are reported possible, though arrays and other values are
		// converted as well.
		return value.baseIsPrimitiveString();
	}
	
	@Override
	public String toString() {
		
		return "[Class char[]]";
	}
}
