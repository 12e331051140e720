/*
 * Implements RegExp called as a function: the pattern source and the flag letters become a
 * compiled Java Pattern plus a separate global flag. A bad flag or a bad pattern becomes a script
 * syntax error.
 */
package ru.elteza.ae3.ecma.regexp;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeSyntaxError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseRegExp;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Function RegExp(pattern[, flags]) */
public final class BaseFunctionRegExpConstructor extends BaseFunctionAbstract implements ExecCallableBoth.NativeEX {
	/** Makes a regular expression of the pattern, a string or a regular expression, with the flags
	 * g (global), i (ignore case) and m (multiline).
	 *
	 * @throws BaseNativeSyntaxError on a bad pattern or flag */
	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		final BaseObject pattern = arguments.baseGet(0, BaseObject.UNDEFINED);
		final BaseObject flags = arguments.baseGet(1, BaseObject.UNDEFINED);
		// With no flags, a regular expression is copied from its compiled pattern and its global
		// flag, so its Java flags carry over unchanged.
		if (pattern instanceof BaseRegExp && flags == BaseObject.UNDEFINED) {
			return new BaseRegExp(((BaseRegExp) pattern).basePattern(), ((BaseRegExp) pattern).baseGlobalFlag());
		}
		// When flags are given, a regular expression gives only its source text, so its old flags
		// are replaced; a missing pattern becomes the empty non-capturing group, which matches the
		// empty string at any position.
		final String source = pattern instanceof BaseRegExp
			? ((BaseRegExp) pattern).basePattern().pattern()
			: pattern == BaseObject.UNDEFINED
				? "(?:)"
				: pattern.baseToJavaString();
		boolean global = false;
		int javaFlags = 0;
		// Flags are read one letter at a time, and repeats are accepted, so "gg" acts as "g".
		for (final char flag : (flags == BaseObject.UNDEFINED
			? ""
			: flags.baseToJavaString()).toCharArray()) {
			switch (flag) {
				case 'g' :
					// Global has no Java flag; it is kept beside the pattern in the result
					// instead.
					global = true;
					break;
				case 'i' :
					// UNICODE_CASE makes case-insensitive matching apply beyond ASCII letters.
					javaFlags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
					break;
				case 'm' :
					// MULTILINE lets ^ and $ match at line breaks inside the text, not only at its
					// ends.
					javaFlags |= Pattern.MULTILINE;
					break;
				default :
					throw new BaseNativeSyntaxError("Invalid regular expression flag: " + flag);
			}
		}
		try {
			// The source is compiled with Java pattern syntax, so the errors reported are those of
			// Java's pattern syntax.
			return new BaseRegExp(Pattern.compile(source, javaFlags), global);
		} catch (final PatternSyntaxException e) {
			throw new BaseNativeSyntaxError("Invalid regular expression: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return "[Function built-in RegExp constructor]";
	}
}
