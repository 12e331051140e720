package ru.elteza.ae3.ecma;

import ru.elteza.ae3.base.BaseObject;

/** What an implementation behind {@link Ecma} gives. */
public abstract class AbstractEcmaImpl {
	/** Fills an empty global object with the standard global objects.
	 *
	 * @param global the global object */
	public abstract void setupGlobalObject(BaseObject global);

	/** Appends the value as readable ECMAScript source, one member a line.
	 *
	 * @param result where to
	 * @param script the value
	 * @param level the indentation level
	 * @param limit how many nesting levels are written, negative for all
	 * @return result */
	public abstract StringBuilder toEcmaSource(StringBuilder result, BaseObject script, int level, int limit);

	/** Appends the value as ECMAScript source on one line.
	 *
	 * @param result where to
	 * @param script the value
	 * @return result */
	public abstract StringBuilder toEcmaSourceCompact(StringBuilder result, BaseObject script);
}
