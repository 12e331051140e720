/*
 * Splits the receiver into an array of strings. The separator is either a regular expression or
 * any other value used as literal text. execCallImpl chooses a helper by receiver type. Primitive
 * strings and non-string values go to execCallString, and other CharSequence receivers go to
 * execCallSequence as a Java String. Both helpers run the same loop: each separator found pushes
 * the text before it, or the empty string when that text is empty, and the first failed search
 * pushes the remaining tail. With no separator, the receiver's string value is wrapped whole in a
 * BaseNativeArray.
 */
package ru.elteza.ae3.ecma.string.prototype;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArrayDynamic;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeArray;
import ru.elteza.ae3.base.BaseNativeString;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseRegExp;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/**
 * Function String.prototype.split(separator, limit)
 */
public final class BaseFunctionStringSplit extends BaseFunctionAbstract implements ExecCallableFull {

	/**
	 * Java-string variant of execCallString. From the 101st piece on, it pushes each piece as a
	 * new BaseNativeString instead of going through Base.forString.
	 */
	private static final void execCallSequence(final ExecProcess ctx,
			final BaseObject separator,
			final BaseArrayDynamic<CharSequence> result,
			final String string) {

		final int length = string.length();
		// An empty input yields exactly one empty element, whatever the separator is.
		if (length == 0) {
			result.baseDefaultPush(BaseString.EMPTY);
			return;
		}
		// The limit is argument index 1, defaulting to Integer.MAX_VALUE. Each loop pass uses one
		// unit of it. When it runs out, the loop exits without pushing the tail: "a,b,c" with
		// limit 2 gives ["a","b"]. A limit of zero or less leaves the array empty.
		final int limit = Base.getInt(ctx, 1, Integer.MAX_VALUE);
		if (separator instanceof BaseRegExp) {
			final BaseRegExp re = (BaseRegExp) separator;
			final Pattern pattern = re.basePattern();
			final Matcher matcher = pattern.matcher(string);

			int prev = 0;
			int count = 0;
			for (int left = limit; left > 0; --left) {
				// A separator at the very end leaves prev == length, so an empty last element is
				// pushed: "a," gives ["a",""].
				if (!matcher.find()) {
					if (length > prev) {
						result.baseDefaultPush(
								++count > 100
										? new BaseNativeString(string.substring(prev, length))
										: Base.forString(string.substring(prev, length)));
					} else {
						result.baseDefaultPush(BaseString.EMPTY);
					}
					return;
				}
				final int pos = matcher.start();
				// A separator at the start, or two adjacent separators, produce an empty element.
				if (pos > prev) {
					result.baseDefaultPush(
							++count > 100
									? new BaseNativeString(string.substring(prev, pos))
									: Base.forString(string.substring(prev, pos)));
				} else {
					result.baseDefaultPush(BaseString.EMPTY);
				}
				prev = matcher.end();
			}
		} else {
			final Object separatorObject = separator.baseValue();
			final String search = separatorObject.toString();
			int prev = 0;
			int count = 0;

			for (int left = limit; left > 0; --left) {
				// an empty separator splits into single characters
				final int pos = search.isEmpty()
						? prev + 1 < length
								? prev + 1
								: -1
						: string.indexOf(search, prev);
				// With an empty separator on "abc": pos 1 pushes "a", pos 2 pushes "b". Then
				// prev+1 reaches 3, so pos is -1 and the tail "c" is pushed.
				if (pos == -1) {
					if (length > prev) {
						result.baseDefaultPush(
								++count > 100
										? new BaseNativeString(string.substring(prev, length))
										: Base.forString(string.substring(prev, length)));
					} else {
						result.baseDefaultPush(BaseString.EMPTY);
					}

					return;
				}
				if (pos > prev) {
					result.baseDefaultPush(
							++count > 100
									? new BaseNativeString(string.substring(prev, pos))
									: Base.forString(string.substring(prev, pos)));
				} else {
					result.baseDefaultPush(BaseString.EMPTY);
				}
				// prev skips the whole separator. With an empty separator it lands on pos, so the
				// next piece starts one character later.
				prev = pos + search.length();
			}
		}
	}

	/**
	 * Same algorithm as execCallSequence, but the pieces are substrings of the primitive string
	 * itself.
	 */
	private static final void execCallString(final ExecProcess ctx,
			final BaseObject separator,
			final BaseArrayDynamic<CharSequence> result,
			final BasePrimitiveString string) {

		final int length = string.length();
		// Here the empty receiver itself is pushed as the single element.
		if (length == 0) {
			result.baseDefaultPush(string);
			return;
		}
		final int limit = Base.getInt(ctx, 1, Integer.MAX_VALUE);
		if (separator instanceof BaseRegExp) {
			final BaseRegExp re = (BaseRegExp) separator;
			final Pattern pattern = re.basePattern();
			final Matcher matcher = pattern.matcher(string);

			int prev = 0;
			for (int left = limit; left > 0; --left) {
				if (!matcher.find()) {
					if (length > prev) {
						result.baseDefaultPush(string.substring(prev, length));
					} else {
						result.baseDefaultPush(BaseString.EMPTY);
					}
					return;
				}
				final int pos = matcher.start();
				if (pos > prev) {
					result.baseDefaultPush(string.substring(prev, pos));
				} else {
					result.baseDefaultPush(BaseString.EMPTY);
				}
				prev = matcher.end();
			}
		} else {
			final Object separatorObject = separator.baseValue();
			final String search = separatorObject.toString();
			int prev = 0;

			for (int left = limit; left > 0; --left) {
				// an empty separator splits into single characters
				final int pos = search.isEmpty()
						? prev + 1 < length
								? prev + 1
								: -1
						: string.indexOf(search, prev);
				if (pos == -1) {
					if (length > prev) {
						result.baseDefaultPush(string.substring(prev, length));
					} else {
						result.baseDefaultPush(BaseString.EMPTY);
					}
					return;
				}
				if (pos > prev) {
					result.baseDefaultPush(string.substring(prev, pos));
				} else {
					result.baseDefaultPush(BaseString.EMPTY);
				}
				prev = pos + search.length();
			}
		}
	}

	@Override
	public int execArgumentsAcceptable() {

		return 2;
	}

	@Override
	public final int execArgumentsDeclared() {

		return 2;
	}

	@Override
	public int execArgumentsMinimal() {

		// Zero is the minimum because a missing separator returns the whole string.
		return 0;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {

		final BaseObject object = ctx.rb4CT;
		// The separator is argument index 0. UNDEFINED stands for both a missing and an explicitly
		// undefined separator.
		final BaseObject separator = ctx.baseGetFirst(BaseObject.UNDEFINED);
		if (separator == BaseObject.UNDEFINED) {
			return ctx.vmSetCallResult(new BaseNativeArray(object.baseToString()));
		}
		final BaseArrayDynamic<CharSequence> result = BaseObject.createArray();
		if (object instanceof BasePrimitiveString) {
			final BasePrimitiveString string = (BasePrimitiveString) object;
			BaseFunctionStringSplit.execCallString(ctx, separator, result, string);
		} else if (object instanceof CharSequence) {
			BaseFunctionStringSplit.execCallSequence(ctx, separator, result, object.toString());
		} else {
			final BasePrimitiveString string = object.baseToString();
			BaseFunctionStringSplit.execCallString(ctx, separator, result, string);
		}
		return ctx.vmSetCallResult((BaseObject) result);
	}

	@Override
	public boolean execIsConstant() {

		return true;
	}

	@Override
	public Class<? extends BaseNativeArray> execResultClassJava() {

		return BaseNativeArray.class;
	}

	@Override
	public String toString() {

		return "[Function built-in String.prototype.split([separator|regexp[, limit]])]";
	}
}
