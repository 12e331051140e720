package ru.elteza.ae3.json;

import ru.elteza.ae3.base.BaseObject;

/** What an implementation behind {@link Json} gives. */
public abstract class AbstractJsonImpl {
	/** Appends the value as readable JSON, one member a line.
	 *
	 * @param builder where to
	 * @param value the value
	 * @param ident the indentation level
	 * @param limit how many nesting levels are written, negative for all
	 * @return builder */
	public abstract StringBuilder toJsonSource(StringBuilder builder, BaseObject value, int ident, int limit);

	/** Appends the value as JSON on one line.
	 *
	 * @param builder where to
	 * @param value the value
	 * @return builder */
	public abstract StringBuilder toJsonSourceCompact(StringBuilder builder, BaseObject value);
}
