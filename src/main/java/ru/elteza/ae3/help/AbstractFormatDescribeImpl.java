package ru.elteza.ae3.help;

import ru.elteza.ae3.base.BaseObject;

/** What an implementation behind {@link Format.Describe} gives. */
public abstract class AbstractFormatDescribeImpl {
	/** Appends the description of the value: its own when it gives one, else its text.
	 *
	 * @param builder where to
	 * @param o the value
	 * @param ident what each line starts with
	 * @param scalec the nesting level of the value
	 * @param depth how deep the value is
	 * @param levels how deep values are written
	 * @return builder */
	abstract StringBuilder toDescription(StringBuilder builder, BaseObject o, String ident, int scalec, int depth, int levels);

	/** Appends the value as indented ECMAScript-like source for debugging.
	 *
	 * @param builder where to
	 * @param o the value
	 * @param ident what each line starts with
	 * @param scalec the nesting level of the value
	 * @param depth how deep the value is
	 * @param levels how deep values are written
	 * @return builder */
	abstract StringBuilder toEcmaSource(StringBuilder builder, BaseObject o, String ident, int scalec, int depth, int levels);
}
