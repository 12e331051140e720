/*
 * Implements the global parseFloat: the argument's text, with white space stripped from both ends,
 * is matched from its start against a decimal pattern, and the matched prefix becomes a double.
 */
package ru.elteza.ae3.ecma.global;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecCallableBoth;

/** Function parseFloat(string) */
public final class BaseFunctionGlobalParseFloat extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
	/**
	 * An optional sign, then either Infinity or digits with an optional point and an optional
	 * exponent; "1e5x" matches "1e5", but "1e" matches only "1" because an exponent needs a digit.
	 */
	private static final Pattern DECIMAL = Pattern.compile("[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)");

	/** Reads the longest decimal number the text starts with, after white space; NaN when it
	 * starts with none. */
	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject string) {
		final Matcher matcher = BaseFunctionGlobalParseFloat.DECIMAL.matcher(string.baseToJavaString().strip());
		// lookingAt anchors at the start of the text but not at its end, so "3.5px" yields 3.5,
		// while "px" yields NaN.
		if (!matcher.lookingAt()) {
			return BasePrimitiveNumber.NAN;
		}
		final String number = matcher.group();
		// The sign of an Infinity match sits in its first character; every other match, such as
		// "5." or ".5", is a form Double.parseDouble accepts.
		return Base.forDouble(number.endsWith("Infinity")
			? number.charAt(0) == '-'
				? Double.NEGATIVE_INFINITY
				: Double.POSITIVE_INFINITY
			: Double.parseDouble(number));
	}

	@Override
	public String toString() {
		return "[Function built-in global parseFloat(string)]";
	}
}
