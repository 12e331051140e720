/*
 * Computes the substring between two indices. Each index is clamped into [0, length], and the pair
 * is swapped when given in reverse, so (4,1) behaves like (1,4). Three entry points repeat this
 * computation. callNJ2 returns a script value, callSJ2 returns a Java String, and execCallPrepare
 * delivers the value through a ResultHandler. Each returns the receiver or its string value when
 * the range covers everything, and the shared empty string when the range is empty. Only otherwise
 * does it build a new string. Receivers that are not CharSequence are converted with baseToString
 * first.
 */
package ru.elteza.ae3.ecma.string.prototype;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.exec.ExecCallableBase;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * Function String.prototype.substring(start, end)
 */
public final class BaseFunctionStringSubstring extends BaseFunctionAbstract
		implements
			ExecCallableBase.ExecStore2,
			ExecCallableJava.NativeJ2 {

	/**
	 * Has three branches: primitive string, any other CharSequence, and everything else converted
	 * through baseToString.
	 */
	@Override
	public BaseObject callNJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {

		if (instance instanceof BasePrimitiveString) {
			final BasePrimitiveString string = (BasePrimitiveString) instance;
			final int length = string.length();

			final int start = argument1.baseToJavaInteger();
			// The end defaults to the length only when the argument is the UNDEFINED object
			// itself.
			final int end = argument2 != BaseObject.UNDEFINED
					? argument2.baseToJavaInteger()
					: length;

			// For length 5, start -3 and end 9 clamp to 0 and 5, so the receiver is returned
			// unchanged. Start 4 and end 1 give from 1 and to 4.
			final int min = Math.min(Math.max(start, 0), length);
			final int max = Math.min(Math.max(end, 0), length);
			final int from = Math.min(min, max);
			final int to = Math.max(min, max);

			if (from == 0 && to == length) {
				return instance;
			}
			if (from == to) {
				return BaseString.EMPTY;
			}
			return string.substring(from, to);
		}
		if (instance instanceof CharSequence) {
			final CharSequence string = (CharSequence) instance;
			final int length = string.length();

			final int start = argument1.baseToJavaInteger();
			final int end = argument2 != BaseObject.UNDEFINED
					? argument2.baseToJavaInteger()
					: length;

			final int min = Math.min(Math.max(start, 0), length);
			final int max = Math.min(Math.max(end, 0), length);
			final int from = Math.min(min, max);
			final int to = Math.max(min, max);

			if (from == 0 && to == length) {
				return instance;
			}
			if (from == to) {
				return BaseString.EMPTY;
			}
			// A CharSequence that is not a primitive string is copied through subSequence and
			// wrapped with Base.forString.
			return Base.forString(string.subSequence(from, to).toString());
		}
		final BasePrimitiveString string = instance.baseToString();
		final int length = string.length();

		final int start = argument1.baseToJavaInteger();
		final int end = argument2 != BaseObject.UNDEFINED
				? argument2.baseToJavaInteger()
				: length;

		final int min = Math.min(Math.max(start, 0), length);
		final int max = Math.min(Math.max(end, 0), length);
		final int from = Math.min(min, max);
		final int to = Math.max(min, max);

		if (from == 0 && to == length) {
			return string;
		}
		if (from == to) {
			return BaseString.EMPTY;
		}
		return string.substring(from, to);
	}

	@Override
	public String callSJ2(final BaseObject instance, final BaseObject argument1, final BaseObject argument2) {

		// A CharSequence is handled directly. Anything else is converted and handled by one
		// recursive call, which takes this branch when the converted value is a CharSequence.
		if (instance instanceof CharSequence) {
			final CharSequence string = (CharSequence) instance;
			final int length = string.length();

			final int start = argument1.baseToJavaInteger();
			final int end = argument2 != BaseObject.UNDEFINED
					? argument2.baseToJavaInteger()
					: length;

			final int min = Math.min(Math.max(start, 0), length);
			final int max = Math.min(Math.max(end, 0), length);
			final int from = Math.min(min, max);
			final int to = Math.max(min, max);

			if (from == 0 && to == length) {
				return string.toString();
			}
			if (from == to) {
				return BaseString.EMPTY.stringValue();
			}
			return string.subSequence(from, to).toString();
		}
		return this.callSJ2(instance.baseToString(), argument1, argument2);
	}

	/**
	 * Only start is required, and a missing end means the string's length.
	 */
	@Override
	public int execArgumentsMinimal() {

		return 1;
	}

	/**
	 * Unchanged or empty results go through store.execReturn as objects. A newly cut piece goes
	 * through execReturnString as a Java String.
	 */
	@Override
	public ExecStateCode execCallPrepare(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store,
			final boolean inline,
			final BaseObject argument1,
			final BaseObject argument2) {

		if (instance instanceof CharSequence) {
			final CharSequence string = (CharSequence) instance;
			final int length = string.length();

			final int start = argument1.baseToJavaInteger();
			final int end = argument2 != BaseObject.UNDEFINED
					? argument2.baseToJavaInteger()
					: length;

			final int min = Math.min(Math.max(start, 0), length);
			final int max = Math.min(Math.max(end, 0), length);
			final int from = Math.min(min, max);
			final int to = Math.max(min, max);

			if (from == 0 && to == length) {
				return store.execReturn(ctx, instance);
			}
			if (from == to) {
				return store.execReturn(ctx, BaseString.EMPTY);
			}
			return store.execReturnString(ctx, string.subSequence(from, to).toString());
		}
		final BasePrimitiveString string = instance.baseToString();
		final int length = string.length();

		final int start = argument1.baseToJavaInteger();
		final int end = argument2 != BaseObject.UNDEFINED
				? argument2.baseToJavaInteger()
				: length;

		final int min = Math.min(Math.max(start, 0), length);
		final int max = Math.min(Math.max(end, 0), length);
		final int from = Math.min(min, max);
		final int to = Math.max(min, max);

		if (from == 0 && to == length) {
			return store.execReturn(ctx, string);
		}
		if (from == to) {
			return store.execReturn(ctx, BaseString.EMPTY);
		}
		// The cut is taken from the Java String form of the converted receiver.
		return store.execReturnString(ctx, string.toString().substring(from, to));
	}

	@Override
	public boolean execIsConstant() {

		return true;
	}

	@Override
	public Class<? extends BasePrimitiveString> execResultClassJava() {

		return BasePrimitiveString.class;
	}

	@Override
	public String toString() {

		return "[Function built-in String.prototype.substring(start[, end])]";
	}
}
