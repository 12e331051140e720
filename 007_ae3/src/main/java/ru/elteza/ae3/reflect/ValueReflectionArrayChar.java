/*
 * Converts between Java char arrays and strings. Character sequences, native strings and most
 * other values turn into their characters, and native arrays are copied one element at a time
 * through convertAnyNativeToChar. In the other direction a char[] becomes a native string, not an
 * array, and null becomes NULL. Undefined and null inputs give a null array. The checks treat only
 * char[] as a perfect Java match, and any CharSequence or native string as possible.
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

/** no self subclasses */
final class ValueReflectionArrayChar extends ValueReflectionPrimitiveAbstract<char[]> {
	/** @param object
	 * @return char value */
	private static final char convertAnyNativeToChar(final BaseObject object) {

		assert object != null : "NULL java value!";
		// Only one-character sequences map directly; longer or empty ones fall through to the
		// numeric and other checks.
		if (object instanceof CharSequence) {
			final CharSequence string = (CharSequence) object;
			if (string.length() == 1) {
				return string.charAt(0);
			}
		}
		if (object.baseIsPrimitiveInteger()) {
			// The cast keeps the low 16 bits: 65 gives 'A', and so does 65601, since 65601 − 65536
			// = 65.
			final char value = (char) object.baseToJavaInteger();
			return value;
		}
		final Object base = object.baseValue();
		if (base == null) {
			// An element with no base value becomes the zero character.
			return 0;
		}
		final Class<?> cls = base.getClass();
		if (cls == Character.TYPE || cls == Character.class) {
			return ((Character) base).charValue();
		}
		// Values that match no earlier case fall back to the general converter, with zero as
		// default.
		return Convert.Any.toChar(object, (char) 0);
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
	public final char[] convertAnyJavaToJava(final Object object) {

		if (object == null) {
			return null;
		}
		if (object instanceof char[]) {
			return (char[]) object;
		}
		// Any CharSequence is copied into a fresh array of its characters.
		if (object instanceof CharSequence) {
			return ((CharSequence) object).toString().toCharArray();
		}
		if (object instanceof Value<?>) {
			final Value<?> value = ((Value<?>) object);
			final Object baseValue = value.baseValue();
			if (baseValue != null && baseValue != object) {
				if (baseValue instanceof char[]) {
					return (char[]) baseValue;
				}
				if (baseValue instanceof CharSequence) {
					return ((CharSequence) baseValue).toString().toCharArray();
				}
				if (baseValue instanceof Value<?>) {
					return this.convertAnyJavaToJava(baseValue);
				}
			}
		}
		// Other objects use their toString characters, so Integer 42 gives {'4', '2'}; only
		// UNDEFINED gives null.
		return object == BaseObject.UNDEFINED
				? null
				: object.toString().toCharArray();
	}

	@Override
	public char[] convertAnyNativeToJava(final BaseObject object) {

		assert object != null : "NULL java value!";
		final Object base = object.baseValue();
		if (base instanceof char[]) {
			return (char[]) base;
		}
		if (base instanceof CharSequence) {
			return ((CharSequence) base).toString().toCharArray();
		}
		// A native array of length n becomes char[n], with each element converted by
		// convertAnyNativeToChar and missing slots read as BaseObject.NULL.
		final BaseArray array = object.baseArray();
		if (array != null) {
			final int size = array.length();
			final char[] contents = new char[size];
			for (int i = 0; i < size; ++i) {
				contents[i] = ValueReflectionArrayChar.convertAnyNativeToChar(array.baseGet(i, BaseObject.NULL));
			}
			return contents;
		}
		// Remaining values other than UNDEFINED and NULL become the characters of their Java
		// string form.
		return object == BaseObject.UNDEFINED || object == BaseObject.NULL
				? null
				: object.baseToJavaString().toCharArray();
	}

	@Override
	public BaseObject convertAnyNativeToNative(final BaseObject object) {

		assert object != null : "NULL java value!";
		final Object base = object.baseValue();
		// Values not wrapping a char[] are turned into their native string form.
		return base instanceof char[]
				? object
				: object.baseToString();
	}

	@Override
	public BaseObject convertJavaToAnyNative(final char[] object) {

		// The array comes back as a native string, so {'h', 'i'} gives "hi".
		return object != null
				? Base.forString(new String(object))
				: BaseObject.NULL;
	}

	@Override
	public ExecStateCode convertJavaToCtxResult(final ExecProcess ctx, final char[] object, final ResultHandler store) {

		return object != null
				? store.execReturnString(ctx, new String(object))
				: store.execReturnNull(ctx);
	}

	@Override
	public Class<char[]> getJavaClass() {

		return char[].class;
	}

	public String getTypeName() {

		return "char[]";
	}

	public boolean isAnyJavaToJavaPerfect(final Object object) {

		return object instanceof char[];
	}

	public boolean isAnyJavaToJavaPossible(final Object object) {

		// Any CharSequence can be converted, by copying its characters.
		return object instanceof CharSequence;
	}

	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {

		return false;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {

		// Native strings count as convertible, matching the CharSequence handling in
		// convertAnyNativeToJava.
		return object.baseIsPrimitiveString();
	}

	@Override
	public String toString() {

		return "[Class char[]]";
	}
}
